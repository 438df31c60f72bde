/*
 * Callback for a chosen address, given either as an order address or as saved address details.
 */
package ir.sollavik.customer.callback;

import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.order.OrderAddress;

public interface AddressSelectionCallback {
    void onAddressSelected(OrderAddress orderAddress);
    void onAddressSelected(AddressDetails addressDetails);
}
