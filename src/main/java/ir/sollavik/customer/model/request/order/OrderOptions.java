/*
 * Order settings nested in OrderRequest under "order", all strings: voice, discount code, a
 * deliveries value defaulting to "0", return and insurance flags, payment type, who pays,
 * signature owner, full name, gift card code and comment. Every other field defaults to an empty
 * string. discount_code, deliveries_, signature_owner and fullname have no accessors here, so they
 * are sent with their defaults unless Gson filled them; the gift card code is write-only.
 */
package ir.sollavik.customer.model.request.order;

import com.google.gson.annotations.SerializedName;

public class OrderOptions {
    @SerializedName("voice")
    private String voice = "";

    @SerializedName("discount_code")
    private String discountCode = "";

    /**
     * The key ends in an underscore, like orders_ in RatingRequest, and is sent exactly as
     * written.
     */
    @SerializedName("deliveries_")
    private String deliveries = "0";

    @SerializedName("has_return")
    private String hasReturn = "";

    @SerializedName("payment_type")
    private String paymentType = "";

    @SerializedName("who_payed")
    private String whoPayed = "";

    @SerializedName("signature_owner")
    private String signatureOwner = "";

    @SerializedName("fullname")
    private String fullname = "";

    @SerializedName("has_insurance")
    private String hasInsurance = "";

    @SerializedName("gift_card_code")
    private String giftCardCode = "";

    @SerializedName("comment")
    private String comment = "";

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getHasReturn() {
        return hasReturn;
    }

    public void setHasReturn(String hasReturn) {
        this.hasReturn = hasReturn;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getWhoPayed() {
        return whoPayed;
    }

    public void setWhoPayed(String whoPayed) {
        this.whoPayed = whoPayed;
    }

    public String getHasInsurance() {
        return hasInsurance;
    }

    public void setHasInsurance(String hasInsurance) {
        this.hasInsurance = hasInsurance;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGiftCardCode(String giftCardCode) {
        this.giftCardCode = giftCardCode;
    }
}
