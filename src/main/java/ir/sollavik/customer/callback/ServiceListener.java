/*
 * Callbacks for order lists in three states (doing, done and canceled): a load request per state
 * with a position, a tap on an order giving the response, position and id, and a request for a new
 * order.
 */
package ir.sollavik.customer.callback;

import ir.sollavik.customer.api.response.OrdersResponse;

public interface ServiceListener {
    void onDoingOrderClick(OrdersResponse orders, int position, String orderId);
    void onLoadDoneOrders(int position);
    void onNewOrder();
    void onLoadDoingOrders(int position);
    void onLoadCanceledOrders(int position);
    void onCanceledOrderClick(OrdersResponse orders, int position, String orderId);
    void onDoneOrderClick(OrdersResponse orders, int position, String orderId);
}
