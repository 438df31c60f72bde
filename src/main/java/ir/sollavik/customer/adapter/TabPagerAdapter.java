package ir.sollavik.customer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.sollavik.customer.callback.ProgressListener;
import ir.sollavik.customer.callback.RefreshListener;
import ir.sollavik.customer.callback.ServiceListener;
import ir.sollavik.customer.fragment.NewOrderFragment;
import ir.sollavik.customer.fragment.OrderHistoryFragment;
import ir.sollavik.customer.fragment.SupportFragment;
import ir.sollavik.customer.fragment.UserProfileFragment;

/**
 * Holds one instance of each tab fragment for the adapter's lifetime, so the send* and get*
 * methods reach the same objects getItem() hands out.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private NewOrderFragment accountFragment = new NewOrderFragment();
    private OrderHistoryFragment ordersFragment = new OrderHistoryFragment();
    private SupportFragment walletFragment = new SupportFragment();
    private UserProfileFragment historyFragment = new UserProfileFragment();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return historyFragment;
            case 1:
                return walletFragment;
            case 2:
                return ordersFragment;
            case 3:
                return accountFragment;
            default:
                return accountFragment;
        }
    }

    /**
     * Each send* method hands its listener to one fragment: screen to order history, filter to new
     * order, category to profile.
     */
    public void sendScreenEvent(ServiceListener listener) {
        if (ordersFragment != null)
            ordersFragment.setHistoryListener(listener);
    }

    public void sendFilterEvent(RefreshListener listener) {
        if (accountFragment != null)
            accountFragment.setNewOrderListener(listener);
    }

    public void sendCategoryEvent(ProgressListener listener) {
        if (historyFragment != null)
            historyFragment.setListener(listener);
    }


    @Override
    public int getCount() {
        // Must match the cases in getItem(): 4 tabs.
        return 4;
    }

    public UserProfileFragment getHistoryFragment() {
        if (historyFragment != null)
            return historyFragment;
        return null;
    }

    public OrderHistoryFragment getOrdersFragment() {
        if (ordersFragment != null)
            return ordersFragment;
        return null;
    }

    public NewOrderFragment getAccountFragment() {
        if (accountFragment != null)
            return accountFragment;
        return null;
    }


}
