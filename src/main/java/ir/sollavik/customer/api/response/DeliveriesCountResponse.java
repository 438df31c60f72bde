/*
 * Maps a reply whose data object carries a delivery count as a string, stored under the key
 * deliveries_.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class DeliveriesCountResponse extends BaseResponse {

    @SerializedName("data")
    private DeliveriesCountData data;

    public DeliveriesCountData getData() {
        return data;
    }

    public class DeliveriesCountData {

        /**
         * Gson matches this key exactly as written, trailing underscore included.
         */
        @SerializedName("deliveries_")
        private String deliveries;

        public String getDeliveries() {
            return deliveries;
        }

    }
}
