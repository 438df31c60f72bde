package ir.sollavik.customer.callback;

import ir.sollavik.customer.api.response.OrdersResponse;

/**
 * Position callbacks take a list index. The three OrdersResponse callbacks share one signature and
 * differ only by method.
 */
public interface ServiceListener {
    void onServiceSelected(OrdersResponse address, int type, String title);
    void onEditItem(int position);
    void onCancel();
    void onRemoveItem(int position);
    void onDeleteItem(int position);
    void onServiceAdded(OrdersResponse address, int type, String title);
    void onServiceChanged(OrdersResponse address, int type, String title);
}
