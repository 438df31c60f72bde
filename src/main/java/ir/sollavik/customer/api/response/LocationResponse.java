/*
 * Maps a reply whose data object pairs a position, given as lat and lng strings, with a list of
 * OrderStatus entries.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.OrderStatus;

public class LocationResponse extends BaseResponse {

    @SerializedName("data")
    private LocationData data;

    public LocationData getData() {
        return data;
    }

    public class LocationData {

        /**
         * Coordinates arrive as text, so parse both before using them as numbers.
         */
        @SerializedName("lat")
        private String lat;

        @SerializedName("lng")
        private String lng;

        /**
         * This list is null, not empty, when the delivery_statuses key is missing.
         */
        @SerializedName("delivery_statuses")
        private ArrayList<OrderStatus> deliveryStatuses;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        public ArrayList<OrderStatus> getDeliveryStatuses() {
            return deliveryStatuses;
        }
    }
}
