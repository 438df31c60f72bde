/*
 * Two-page FragmentPagerAdapter that holds one origin-address fragment and one destination-address
 * fragment, both created along with the adapter. Its forwarding methods therefore reach the same
 * instances that getItem() returns. Page 0 is the DestinationAddressFragment in detailFragment,
 * and page 1 is the OriginAddressFragment in orderFragment; any other position also returns the
 * origin fragment. setListener and showAddress are overloaded by argument type to pick the target
 * fragment.
 */
package ir.sollavik.customer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.sollavik.customer.callback.AddressSelectionCallback;
import ir.sollavik.customer.callback.SelectionListener;
import ir.sollavik.customer.fragment.DestinationAddressFragment;
import ir.sollavik.customer.fragment.OriginAddressFragment;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.SenderAddress;

public class DetailPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the OriginAddressFragment. The methods named with Origin act on this field.
     */
    private OriginAddressFragment orderFragment = new OriginAddressFragment();
    private DestinationAddressFragment detailFragment = new DestinationAddressFragment();

    public DetailPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Returning the stored instances keeps each page and its field the same object, so calls
     * forwarded through this adapter reach the fragment on screen.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return detailFragment;
            case 1:
                return orderFragment;
            default:
                return orderFragment;
        }
    }

    /**
     * An AddressSelectionCallback goes to the destination fragment, and a SelectionListener goes
     * to the origin fragment.
     */
    public void setListener(AddressSelectionCallback listener) {
        if (detailFragment != null)
            detailFragment.setListener(listener);
    }

    public void setListener(SelectionListener listener) {
        if (orderFragment != null)
            orderFragment.setListener(listener);
    }

    /**
     * An OrderAddress is shown on the destination page, and a SenderAddress on the origin page.
     */
    public void showAddress(OrderAddress orderAddress) {
        detailFragment.showAddress(orderAddress);
    }

    public void showAddress(SenderAddress senderAddress) {
        orderFragment.showAddress(senderAddress);
    }

    @Override
    public int getCount() {
        // Must match the pages that getItem() distinguishes.
        return 2;
    }

    /**
     * Each method below acts on the origin or the destination fragment, as its name says.
     */
    public void showOriginBookmarked() {
        if (orderFragment != null)
            orderFragment.showBookmarked();
    }

    public void showDestinationBookmarked() {
        if (detailFragment != null)
            detailFragment.showBookmarked();
    }

    public void enableOriginSubmit() {
        if (orderFragment != null)
            orderFragment.enableSubmit();
    }

    public void disableOriginSubmit() {
        if (orderFragment != null)
            orderFragment.disableSubmit();
    }

    public void enableDestinationSubmit() {
        if (detailFragment != null)
            detailFragment.enableSubmit();
    }

    public void disableDestinationSubmit() {
        if (detailFragment != null)
            detailFragment.disableSubmit();
    }

    public void clearOriginFields() {
        if (orderFragment != null)
            orderFragment.clearFields();
    }

    public void clearDestinationFields() {
        if (detailFragment != null)
            detailFragment.clearFields();
    }
}
