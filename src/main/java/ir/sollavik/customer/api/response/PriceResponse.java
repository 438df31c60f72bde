/*
 * Maps a reply whose data object carries one each_price value as a string, which callers must
 * parse before using it as an amount.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class PriceResponse extends BaseResponse {

    @SerializedName("data")
    private PriceData data;

    public PriceData getData() {
        return data;
    }

    public class PriceData {

        @SerializedName("each_price")
        private String eachPrice;

        public String getEachPrice() {
            return eachPrice;
        }
    }
}
