/*
 * Maps a reply whose data object carries a single string id, with result and message inherited
 * from BaseResponse.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class DeliveryIdResponse extends BaseResponse {

    @SerializedName("data")
    private DeliveryIdData data;

    public DeliveryIdData getData() {
        return data;
    }

    public class DeliveryIdData {

        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
