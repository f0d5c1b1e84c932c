package de.alvitix.codebase.model.api;

/**
 * A card top-up to report with SetContactPayment. It is only sent, never parsed: amount is the
 * value credited to the card, taxAmount the fee paid on top, method the payment method (e.g.
 * "PayPal"). Amounts are plain decimal text with a dot.
 */
public class ContactPaymentInfo {

    private String amount;
    private String taxAmount;
    private String method;

    public ContactPaymentInfo(String amount, String taxAmount, String method) {
        this.amount = amount;
        this.taxAmount = taxAmount;
        this.method = method;
    }

    public String getAmount() {
        return amount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public String getMethod() {
        return method;
    }
}
