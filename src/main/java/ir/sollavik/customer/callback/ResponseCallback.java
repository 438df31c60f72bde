package ir.sollavik.customer.callback;

import ir.sollavik.customer.fragment.AddressListFragment;
import ir.sollavik.customer.model.AddressDetails;

/**
 * The address list's events: an address tapped or its delete icon tapped (position, id and
 * details), and a reload or the next page asked for from an offset.
 */
public interface ResponseCallback {
    void onAddressSelected(int position, String id, AddressDetails addressDetails);
    void onLoadAddresses(AddressListFragment fragment, int offset);
    void onAddressDeleted(int position, String id, AddressDetails addressDetails);
}
