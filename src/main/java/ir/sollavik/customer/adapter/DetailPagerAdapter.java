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

    private OriginAddressFragment orderFragment = new OriginAddressFragment();
    private DestinationAddressFragment detailFragment = new DestinationAddressFragment();

    public DetailPagerAdapter(FragmentManager fm) {
        super(fm);
    }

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
     * The overloads pick the fragment by listener type: AddressSelectionCallback goes to
     * destination, SelectionListener to origin.
     */
    public void setListener(AddressSelectionCallback listener) {
        if (detailFragment != null)
            detailFragment.setListener(listener);
    }

    public void setListener(SelectionListener listener) {
        if (orderFragment != null)
            orderFragment.setListener(listener);
    }

    public void showAddress(OrderAddress orderAddress) {
        detailFragment.showAddress(orderAddress);
    }

    public void showAddress(SenderAddress senderAddress) {
        orderFragment.showAddress(senderAddress);
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Methods with Orders in the name act on the origin fragment, Detail on the destination.
     * refresh shows bookmarks, clear/show enable submit, clearOrderList/hide disable it, and
     * scroll clears fields.
     */
    public void refreshOrders() {
        if (orderFragment != null)
            orderFragment.showBookmarked();
    }

    public void refreshDetail() {
        if (detailFragment != null)
            detailFragment.showBookmarked();
    }

    public void clearOrders() {
        if (orderFragment != null)
            orderFragment.enableSubmit();
    }

    public void clearOrderList() {
        if (orderFragment != null)
            orderFragment.disableSubmit();
    }

    public void showDetail() {
        if (detailFragment != null)
            detailFragment.enableSubmit();
    }

    public void hideDetail() {
        if (detailFragment != null)
            detailFragment.disableSubmit();
    }

    public void scrollOrders() {
        if (orderFragment != null)
            orderFragment.clearFields();
    }

    public void scrollDetail() {
        if (detailFragment != null)
            detailFragment.clearFields();
    }
}
