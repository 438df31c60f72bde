package ir.sollavik.customer.callback;

import ir.sollavik.customer.fragment.AddressListFragment;
import ir.sollavik.customer.model.AddressDetails;

/**
 * Both result and error echo requestCode and the address details, so one listener can tell
 * requests apart.
 */
public interface ResponseCallback {
    void onResult(int requestCode, String result, AddressDetails addressDetails);
    void onShipmentUpdate(AddressListFragment result, int which);
    void onError(int requestCode, String error, AddressDetails addressDetails);
}
