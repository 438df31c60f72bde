/*
 * Four-tab FragmentPagerAdapter for the main screen. Position 0 is the user profile, 1 is support,
 * 2 is order history and 3 is the new-order tab, and any other position also returns the new-order
 * tab. Callers reach the history, new-order and profile tabs only through this adapter's listener
 * setters and getters, never through the pager itself.
 */
package ir.sollavik.customer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.sollavik.customer.callback.ProfileListener;
import ir.sollavik.customer.callback.RefreshListener;
import ir.sollavik.customer.callback.ServiceListener;
import ir.sollavik.customer.fragment.NewOrderFragment;
import ir.sollavik.customer.fragment.OrderHistoryFragment;
import ir.sollavik.customer.fragment.SupportFragment;
import ir.sollavik.customer.fragment.UserProfileFragment;

/**
 * Holds one instance of each tab fragment for the adapter's lifetime, so the set* and get*
 * methods reach the same objects getItem() hands out.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * All four fields are assigned only here and never reassigned, so the null checks in the
     * methods below are always true.
     */
    private NewOrderFragment newOrderFragment = new NewOrderFragment();
    private OrderHistoryFragment ordersFragment = new OrderHistoryFragment();
    private SupportFragment supportFragment = new SupportFragment();
    private UserProfileFragment profileFragment = new UserProfileFragment();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return profileFragment;
            case 1:
                return supportFragment;
            case 2:
                return ordersFragment;
            case 3:
                return newOrderFragment;
            default:
                return newOrderFragment;
        }
    }

    /**
     * Each set*Listener method hands its listener to the tab fragment it names.
     */
    public void setOrderHistoryListener(ServiceListener listener) {
        // Each tab takes its own listener type: the history tab a ServiceListener, the new-order
        // tab a RefreshListener and the profile tab a ProfileListener.
        if (ordersFragment != null)
            ordersFragment.setHistoryListener(listener);
    }

    public void setNewOrderListener(RefreshListener listener) {
        if (newOrderFragment != null)
            newOrderFragment.setNewOrderListener(listener);
    }

    public void setProfileListener(ProfileListener listener) {
        if (profileFragment != null)
            profileFragment.setListener(listener);
    }


    @Override
    public int getCount() {
        // Must match the cases in getItem(): 4 tabs.
        return 4;
    }

    /**
     * Each getter returns its field as is. The null fallback is never reached, since the field is
     * set at construction and never changed.
     */
    public UserProfileFragment getProfileFragment() {
        if (profileFragment != null)
            return profileFragment;
        return null;
    }

    public OrderHistoryFragment getOrdersFragment() {
        if (ordersFragment != null)
            return ordersFragment;
        return null;
    }

    public NewOrderFragment getNewOrderFragment() {
        if (newOrderFragment != null)
            return newOrderFragment;
        return null;
    }


}
