/*
 * Callback for a submitted origin, given as a sender address, or for picked saved address details.
 */
package ir.sollavik.customer.callback;

import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.order.SenderAddress;

public interface SelectionListener {
    void onOriginSubmitted(SenderAddress originAddress);
    void onAddressSelected(AddressDetails addressDetails);
}
