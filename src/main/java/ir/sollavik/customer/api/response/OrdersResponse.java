/*
 * Maps a reply whose data object wraps an orders array of Order entries, so reaching the list
 * takes getData followed by getOrders.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.Order;

public class OrdersResponse extends BaseResponse {

    @SerializedName("data")
    private OrdersData data;

    public OrdersData getData() {
        return data;
    }

    public class OrdersData {

        @SerializedName("orders")
        private ArrayList<Order> orders;

        public ArrayList<Order> getOrders() {
            return orders;
        }
    }
}
