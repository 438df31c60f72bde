/*
 * Shows order history as three tabbed pages, canceled, done and doing, held in an
 * OrderHistoryPagerAdapter built on the child fragment manager and bound to a NavigationTabStrip.
 * A ServiceListener may be set before or after the view exists: it is stored and passed to the
 * adapter whenever one is present. The getters for the three pages return null until onCreateView
 * has created the adapter.
 */
package ir.sollavik.customer.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gigamole.navigationtabstrip.NavigationTabStrip;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.adapter.OrderHistoryPagerAdapter;
import ir.sollavik.customer.callback.ServiceListener;

public class OrderHistoryFragment extends NamedFragment {

    private ServiceListener historyListener;
    private OrderHistoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int selectedTab = -1;
    private ViewGroup rootLayout;

    private void setupTypefaces() {
        new FontApplier().applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
    }

    /**
     * Returns the adapter's first page, which matches the first tab title, canceled; it is null
     * before onCreateView.
     */
    public CanceledHistoryFragment getCanceledFragment() {
        return pagerAdapter != null ? pagerAdapter.getFirstPage() : null;
    }

    /**
     * Before onCreateView there is no adapter, so the listener is kept in historyListener and handed
     * to the pages when onCreateView builds the adapter.
     */
    public void setHistoryListener(ServiceListener listener) {
        historyListener = listener;
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }

    /**
     * Second page, under the done tab title; it is null before onCreateView.
     */
    public DoneOrdersFragment getDoneFragment() {
        return pagerAdapter != null ? pagerAdapter.getSecondPage() : null;
    }

    /**
     * Third page, under the doing tab title; it is null before onCreateView.
     */
    public DoingOrdersFragment getDoingFragment() {
        return pagerAdapter != null ? pagerAdapter.getThirdPage() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_order_history, container, false);
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The pages are nested in this fragment, and a recreated view gets the same pages back.
        if (pagerAdapter == null) pagerAdapter = new OrderHistoryPagerAdapter(getChildFragmentManager());
        // Hands over a listener that was set before the view existed.
        if (historyListener != null) pagerAdapter.setListener(historyListener);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 with three pages keeps every page attached whichever tab is shown.
        viewPager.setOffscreenPageLimit(2);

        NavigationTabStrip navigationTabStrip = (NavigationTabStrip) view.findViewById(R.id.ntsHistoryTab);
        // Title order must match the adapter's page order: canceled, done, doing.
        String[] titles = {getResources().getString(R.string.tabCanceledTextView),
                getResources().getString(R.string.tabDoneTextView),
                getResources().getString(R.string.tabDoingTextView)};
        navigationTabStrip.setTitles(titles);
        navigationTabStrip.setStripColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
        navigationTabStrip.setStripWeight(6);
        navigationTabStrip.setStripFactor(2);
        navigationTabStrip.setStripType(NavigationTabStrip.StripType.LINE);
        navigationTabStrip.setStripGravity(NavigationTabStrip.StripGravity.BOTTOM);
        navigationTabStrip.setTypeface(Typeface.createFromAsset(
                getActivity().getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));

        // Binds the strip to the pager and starts on index 2, the doing tab.
        navigationTabStrip.setViewPager(viewPager, 2);

        navigationTabStrip.setCornersRadius(3f);
        navigationTabStrip.setAnimationDuration(200);
        navigationTabStrip.setVerticalScrollbarPosition(0);

        // Applies the IranSans font to the whole root layout, after the tab strip has received its
        // own typeface.
        setupTypefaces();
        return view;
    }
}
