/*
 * Supplies the three order-history tabs to a ViewPager through a FragmentPagerAdapter. The
 * constructor creates the canceled, done and in-progress fragments, and getItem returns those same
 * instances by index. setListener passes one ServiceListener to all three pages, and the getters
 * expose them to the host.
 */
package ir.sollavik.customer.adapter;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ir.sollavik.customer.callback.ServiceListener;
import ir.sollavik.customer.fragment.BaseFragment;
import ir.sollavik.customer.fragment.CanceledHistoryFragment;
import ir.sollavik.customer.fragment.DoingOrdersFragment;
import ir.sollavik.customer.fragment.DoneOrdersFragment;

public class OrderHistoryPagerAdapter extends FragmentPagerAdapter {
    private CanceledHistoryFragment firstPage;
    private DoneOrdersFragment secondPage;
    private DoingOrdersFragment thirdPage;

    public OrderHistoryPagerAdapter(FragmentManager fm) {
        super(fm);
        // Each page is built once here and reused. Index 0 returns the canceled page, 1 the done
        // page and 2 the in-progress page.
        firstPage = new CanceledHistoryFragment();
        secondPage = new DoneOrdersFragment();
        thirdPage = new DoingOrdersFragment();
    }

    @Override
    public Fragment getItem(int i) {
        BaseFragment baseFragment = null;
        switch (i) {
            case 0:
                baseFragment = firstPage;
                break;
            case 1:
                baseFragment = secondPage;
                break;
            case 2:
                baseFragment = thirdPage;
                break;
            // Any index other than 0, 1 or 2 falls back to the in-progress page.
            default:
                baseFragment = thirdPage;
        }
        return baseFragment;
    }

    /**
     * All three fields are set in the constructor and not reassigned in this class, so each page
     * receives the listener.
     */
    public void setListener(ServiceListener serviceListener) {
        if (firstPage != null)
            firstPage.setListener(serviceListener);
        if (secondPage != null)
            secondPage.setListener(serviceListener);
        if (thirdPage != null)
            thirdPage.setListener(serviceListener);
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the cases in getItem.
        return 3;
    }

    public CanceledHistoryFragment getFirstPage() {
        return firstPage;
    }

    public DoneOrdersFragment getSecondPage() {
        return secondPage;
    }

    public DoingOrdersFragment getThirdPage() {
        return thirdPage;
    }

}
