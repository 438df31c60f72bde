/*
 * Maps a reply whose data object holds one string id, with the same shape as DeliveryIdResponse
 * but kept as a separate type.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class IdResponse extends BaseResponse {

    @SerializedName("data")
    private IdData data;

    public IdData getData() {
        return data;
    }

    public class IdData {

        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
