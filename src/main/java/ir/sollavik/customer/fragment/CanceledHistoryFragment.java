/*
 * Shows the canceled-orders tab as one of four panels (loading, list, empty or retry), and the
 * show methods switch between them by visibility. Loading is requested through the inherited
 * listener with onLoadCanceledOrders(offset). The offset is 0 from pull-to-refresh or the retry
 * panel, and the inherited index from load-more. Results come back through onOrdersLoaded, and
 * onRefreshFinished ends a load. The orders field holds every page loaded so far and index holds
 * its size, so each load-more starts where the list ends.
 */
package ir.sollavik.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.adapter.OrderHistoryAdapter;
import ir.sollavik.customer.api.response.OrdersResponse;

public class CanceledHistoryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The five groups are looked up once in initViews; rootLayout serves only as the root that
     * applyFonts walks.
     */
    private ViewGroup rootLayout, loadingLayout, listLayout, emptyLayout, retryLayout;
    private RecyclerView ordersList;
    private OrderHistoryAdapter adapter;
    private MaterialRefreshLayout refreshLayout;
    /**
     * Replaced by each non-empty load at offset 0, with later pages appended to its order list; it
     * is null until the first such load.
     */
    private OrdersResponse orders;
    private int selectedPosition = -1;

    private void initViews(View view) {
        Button newOrderButton = (Button) view.findViewById(R.id.btnNewOrder);
        newOrderButton.setOnClickListener(this);
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        loadingLayout = (ViewGroup) view.findViewById(R.id.lytLoadingOrders);
        listLayout = (ViewGroup) view.findViewById(R.id.lytOrdersList);
        emptyLayout = (ViewGroup) view.findViewById(R.id.lytNoOrder);
        retryLayout = (ViewGroup) view.findViewById(R.id.lytRetry);
        retryLayout.setOnClickListener(this);
        ordersList = (RecyclerView) view.findViewById(R.id.rclCanceledList);
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.refreshLayout);
        // The view starts in the loading state until the first result or failure arrives.
        showLoading();
    }

    private void applyFonts() {
        if (getActivity() != null) {
            FontApplier applier = new FontApplier();
            applier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
        }
    }

    /**
     * INVISIBLE keeps the hidden panels' space in the layout, while the retry panel is GONE and
     * takes no space.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    /**
     * Switching to the list also rebuilds the adapter, so each successful load shows the orders
     * now held.
     */
    private void showList() {
        loadingLayout.setVisibility(View.INVISIBLE);
        listLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
        setupOrderList();
    }

    private void setupOrderList() {
        // The listener reads the orders field when clicked, so it passes the full list held at
        // that moment, not the list at creation.
        OrderHistoryAdapter.OnOrderClickListener orderClickListener = new OrderHistoryAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(int position, String trackingId) {
                if (listener != null) {
                    listener.onCanceledOrderClick(orders, position, trackingId);
                }
            }
        };
        // Without an attached activity no adapter is built, so the list keeps its earlier
        // contents.
        if (getActivity() != null) {
            // The adapter, layout manager and refresh listener are set up once per view. Later loads
            // swap in an adapter over the orders now held, keeping the scroll position.
            if (ordersList.getAdapter() == null) {
                adapter = new OrderHistoryAdapter(getActivity(), orders, orderClickListener);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                ordersList.setLayoutManager(mLayoutManager);
                ordersList.setItemAnimator(new DefaultItemAnimator());
                ordersList.setAdapter(adapter);

                // Pull-to-refresh reloads from offset 0 and replaces the list. Load-more asks from
                // index, the count already held, so 20 held orders request from offset 20.
                refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
                    @Override
                    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            listener.onLoadCanceledOrders(0);
                        }
                    }

                    @Override
                    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            listener.onLoadCanceledOrders(index);
                        }
                    }
                });
                if (selectedPosition != -1) {
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ordersList.scrollToPosition(selectedPosition);
                            selectedPosition = -1;
                        }
                    }, 200);
                }
            } else {
                ordersList.swapAdapter(adapter = new OrderHistoryAdapter(getActivity(), orders, orderClickListener), false);
            }
        }
    }

    /**
     * Ends both refresh animations whatever the outcome. If nothing has been loaded, the loading
     * panel gives way to the retry panel; a list already shown stays as it is.
     */
    public void onRefreshFinished() {
        if (getActivity() != null) {
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
            // The null test comes first, so getData is never called on a null orders here.
            if (orders == null || orders.getData().getOrders().size() == 0) {
                loadingLayout.setVisibility(View.INVISIBLE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * firstIndex 0 replaces orders, and any other value appends to them. A load at 0 with
     * results must come first, or orders is still null when appending.
     */
    public void onOrdersLoaded(OrdersResponse response, int firstIndex) {
        if (getActivity() != null) {
            // A page with orders is merged; a null or empty page leaves orders untouched.
            if (response.getData().getOrders() != null && response.getData().getOrders().size() != 0) {
                if (firstIndex == 0) {
                    orders = response;
                } else {
                    orders.getData().getOrders().addAll(response.getData().getOrders());
                }
                G.log(className, "canceledOrders size :" + orders.getData().getOrders().size());
                // index becomes the merged size, so 20 held plus 15 appended gives 35, which the
                // next load-more passes as its offset.
                index = orders.getData().getOrders().size();
                if (index == 0) {
                    showEmpty();
                } else {
                    showList();
                    // The animation matching the request is ended first; both animations are ended
                    // again below for every outcome.
                    if (firstIndex == 0)
                        refreshLayout.finishRefresh();
                    else
                        refreshLayout.finishRefreshLoadMore();
                }
            } else {
                // An empty page shows the empty panel only when index is 0; with orders already
                // held, an empty load-more keeps the list as it is.
                if (index == 0)
                    showEmpty();
            }
            // Ending both animations here covers the empty-page path as well as a page answering
            // either kind of request.
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
        }
    }

    public void showEmpty() {
        loadingLayout.setVisibility(View.INVISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the two views registered in initViews reach this switch.
        switch (v.getId()) {
            case R.id.btnNewOrder:
                if (listener != null) {
                    listener.onNewOrder();
                }
                break;
            case R.id.lytRetry:
                if (listener != null) {
                    // Retry reloads from offset 0 and returns to the loading panel; with no
                    // listener nothing happens and the retry panel stays.
                    listener.onLoadCanceledOrders(0);
                    showLoading();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_canceled_history, container, false);
        // initViews must run before applyFonts, which needs rootLayout to be set.
        initViews(view);
        applyFonts();
        return view;
    }
}
