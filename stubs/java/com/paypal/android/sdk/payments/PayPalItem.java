/*
 * Stand-in for the PayPal SDK's PayPalItem: one invoice line (name, quantity, price, currency,
 * SKU) of a PayPalPayment.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Holds one invoice line and round-trips it through a Parcel, with the price as a plain decimal
 * string; unlike the PayPal SDK's item, it offers no getters.
 */
public final class PayPalItem implements Parcelable {

    private final String name;
    private final Integer quantity;
    private final BigDecimal price;
    private final String currency;
    private final String sku;

    public PayPalItem(String name, Integer quantity, BigDecimal price, String currency, String sku) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.currency = currency;
        this.sku = sku;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeValue(quantity);
        out.writeString(price != null ? price.toPlainString() : null);
        out.writeString(currency);
        out.writeString(sku);
    }

    public static final Creator<PayPalItem> CREATOR = new Creator<PayPalItem>() {
        @Override
        public PayPalItem createFromParcel(Parcel in) {
            String name = in.readString();
            Integer quantity = (Integer) in.readValue(Integer.class.getClassLoader());
            String price = in.readString();
            return new PayPalItem(name, quantity, price != null ? new BigDecimal(price) : null,
                    in.readString(), in.readString());
        }

        @Override
        public PayPalItem[] newArray(int size) {
            return new PayPalItem[size];
        }
    };
}
