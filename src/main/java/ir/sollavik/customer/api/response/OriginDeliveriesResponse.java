/*
 * Gson model of the origin lookup that MapService.fetchOriginInfo returns. Its data object holds
 * the deliveries count, the show-nearby count and the full address, all as strings.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class OriginDeliveriesResponse extends BaseResponse {
    @SerializedName("data")
    private OriginDeliveriesData data;

    public OriginDeliveriesData getData() {
        return data;
    }

    public class OriginDeliveriesData {
        /**
         * Counts stay strings, so callers must parse them and handle null or non-numeric text.
         */
        @SerializedName("deliveries_count")
        private String deliveriesCount;

        @SerializedName("show_nearby_count")
        private String showNearbyCount;

        /**
         * The JSON key full_address is exposed as address.
         */
        @SerializedName("full_address")
        private String address;

        public String getDeliveriesCount() {
            return deliveriesCount;
        }

        public String getShowNearbyCount() {
            return showNearbyCount;
        }

        public String getAddress() {
            return address;
        }
    }
}
