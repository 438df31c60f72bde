/*
 * Rating body with an order identifier, a rate and a free-text comment, all strings that default
 * to empty.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class RatingRequest {
    /**
     * The JSON key ends in an underscore, so renaming it changes the payload that is sent.
     */
    @SerializedName("orders_")
    private String orders = "";
    @SerializedName("rate")
    private String rate = "";
    @SerializedName("rate_comment")
    private String rateComment = "";

    public String getRate() {
        return rate;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public String getRateComment() {
        return rateComment;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setRateComment(String rateComment) {
        this.rateComment = rateComment;
    }
}
