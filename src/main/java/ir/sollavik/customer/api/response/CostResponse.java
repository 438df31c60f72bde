/*
 * Maps a reply whose data object holds cost as a string, so callers must parse it before doing any
 * arithmetic.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class CostResponse extends BaseResponse {

    @SerializedName("data")
    private CostData data;

    public CostData getData() {
        return data;
    }

    public class CostData {

        @SerializedName("cost")
        private String cost;

        public String getCost() {
            return cost;
        }
    }
}
