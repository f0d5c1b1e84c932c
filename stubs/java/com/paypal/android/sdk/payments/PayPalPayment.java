/*
 * Stand-in for the PayPal SDK's PayPalPayment: the invoice (amount, currency, description,
 * intent, items) handed to the PaymentActivity stand-in (Parcelable, for the Intent extra).
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Holds only amount, currency, description, intent and items, written to a Parcel in that order
 * and read back by createFromParcel; the amount travels as a plain decimal string, null staying
 * null.
 */
public final class PayPalPayment implements Parcelable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    private final BigDecimal amount;
    private final String currency;
    private final String shortDescription;
    private final String paymentIntent;
    private PayPalItem[] items;

    public PayPalPayment(BigDecimal amount, String currency, String shortDescription,
                         String paymentIntent) {
        this.amount = amount;
        this.currency = currency;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    public PayPalPayment items(PayPalItem[] items) {
        this.items = items;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(amount != null ? amount.toPlainString() : null);
        out.writeString(currency);
        out.writeString(shortDescription);
        out.writeString(paymentIntent);
        out.writeTypedArray(items, flags);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            String amount = in.readString();
            PayPalPayment p = new PayPalPayment(amount != null ? new BigDecimal(amount) : null,
                    in.readString(), in.readString(), in.readString());
            return p.items(in.createTypedArray(PayPalItem.CREATOR));
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
