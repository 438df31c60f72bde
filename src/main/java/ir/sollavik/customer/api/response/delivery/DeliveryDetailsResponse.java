/*
 * Maps a reply whose data object bundles three parts: a DeliveryDetails record, a list of
 * OrderStatus entries and a list of PackageInfo entries.
 */
package ir.sollavik.customer.api.response.delivery;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.api.response.BaseResponse;
import ir.sollavik.customer.model.OrderStatus;
import ir.sollavik.customer.model.request.order.PackageInfo;

public class DeliveryDetailsResponse extends BaseResponse {

    @SerializedName("data")
    private DeliveryDetailsData data;

    public DeliveryDetailsData getData() {
        return data;
    }

    public class DeliveryDetailsData {

        @SerializedName("details")
        private DeliveryDetails details;

        @SerializedName("deliveries_status")
        private ArrayList<OrderStatus> deliveriesStatus;

        @SerializedName("packages")
        private ArrayList<PackageInfo> packages;

        /**
         * Named getOrder although it returns the details field, so callers reach DeliveryDetails
         * through this getter.
         */
        public DeliveryDetails getOrder() {
            return details;
        }

        /**
         * Returns the list read from deliveries_status under the name getLogs, and is null when
         * that key is absent.
         */
        public ArrayList<OrderStatus> getLogs() {
            return deliveriesStatus;
        }

        public ArrayList<PackageInfo> getPackages() {
            return packages;
        }
    }
}
