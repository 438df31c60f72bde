/*
 * Payment body with amount, discount code and type; only amount has a setter, so the discount
 * stays empty and type stays "user".
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class TransactionRequest {

    @SerializedName("amount")
    private String amount = "";

    @SerializedName("discount_code")
    private String discountCode = "";

    @SerializedName("type")
    private String type = "user";

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
