/*
 * Shows the customer's completed orders in a pull-to-refresh list with load-more paging, switching
 * among loading, list, empty and retry views. The host feeds pages to onOrdersReceived, where a
 * firstIndex of 0 replaces the held response and any other value appends to it; the inherited
 * index then counts the orders held. Refresh and retry request offset 0 through
 * listener.onLoadDoneOrders, and load more requests offset index. The font is applied in
 * onCreateView after bindViews, because applyFont reads rootLayout, which bindViews sets.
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
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.adapter.OrderHistoryAdapter;
import ir.sollavik.customer.api.response.OrdersResponse;

public class DoneOrdersFragment extends BaseFragment implements View.OnClickListener {

    private ViewGroup loadingLayout;
    private ViewGroup noOrderLayout;
    private ViewGroup ordersListLayout;
    private ViewGroup rootLayout;
    private RecyclerView doneRecycler;
    private OrderHistoryAdapter adapter;
    private MaterialRefreshLayout refreshLayout;
    private ViewGroup retryLayout;
    /**
     * Null until the first non-empty page arrives; load-more pages are added to its order list in
     * place.
     */
    private OrdersResponse doneOrders;
    /**
     * -1 means no pending scroll. Any other value is scrolled to 200 ms after the list is first
     * set up and then reset to -1, so it applies once.
     */
    private int scrollPosition = -1;


    private void bindViews(View view) {
        ((Button) view.findViewById(R.id.btnNewOrder)).setOnClickListener(this);
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        loadingLayout = (ViewGroup) view.findViewById(R.id.lytLoadingOrders);
        ordersListLayout = (ViewGroup) view.findViewById(R.id.lytOrdersList);
        noOrderLayout = (ViewGroup) view.findViewById(R.id.lytNoOrder);
        retryLayout = (ViewGroup) view.findViewById(R.id.lytRetry);
        retryLayout.setOnClickListener(this);
        doneRecycler = (RecyclerView) view.findViewById(R.id.rclDoneList);
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.refreshLayout);
        // Leaves the fragment in the loading view until the host delivers a page or an error.
        showLoading();
    }

    private void applyFont() {
        if (getActivity() != null) {
            FontApplier fontApplier = new FontApplier();
            fontApplier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list and empty views' space in the layout, while GONE removes retry
        // from it.
        ordersListLayout.setVisibility(View.INVISIBLE);
        noOrderLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    private void showOrders() {
        loadingLayout.setVisibility(View.INVISIBLE);
        ordersListLayout.setVisibility(View.VISIBLE);
        noOrderLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
        // Each received page reruns setupList, which rebuilds the adapter over the whole held
        // response.
        setupList();
    }

    private void setupList() {
        // Created on each setup. It reads doneOrders at tap time, so it sees pages appended after
        // the adapter was built.
        OrderHistoryAdapter.OnOrderClickListener clickListener = new OrderHistoryAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(int pos, String orderId) {
                if (listener != null) {
                    listener.onDoneOrderClick(doneOrders, pos, orderId);
                }
            }
        };

        if (getActivity() != null) {
            // The adapter, layout manager and refresh listener are installed once per view. Later
            // calls swap in an adapter over the response now held, keeping the scroll position.
            if (doneRecycler.getAdapter() == null) {
                adapter = new OrderHistoryAdapter(getActivity(), doneOrders, clickListener);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                doneRecycler.setLayoutManager(layoutManager);
                doneRecycler.setItemAnimator(new DefaultItemAnimator());
                doneRecycler.setAdapter(adapter);
                refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
                    @Override
                    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            listener.onLoadDoneOrders(0);
                        }
                    }

                    @Override
                    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            // After two pages of 10, index is 20, so load more asks for offset 20.
                            listener.onLoadDoneOrders(index);
                        }
                    }
                });
                // Runs only on the first setup. The Runnable reads scrollPosition when it fires
                // 200 ms later and then clears it.
                if (scrollPosition != -1) {
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doneRecycler.scrollToPosition(scrollPosition);
                            scrollPosition = -1;
                        }
                    }, 200);
                }
            } else {
                // false keeps the existing item views for reuse instead of removing them.
                doneRecycler.swapAdapter(adapter = new OrderHistoryAdapter(getActivity(), doneOrders, clickListener), false);
            }
        }
    }

    /**
     * Stops both animations. Retry replaces the loading view only when nothing is held, so an
     * error during load more keeps the list visible.
     */
    public void showError() {
        if (getActivity() != null) {
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
            if (doneOrders == null || doneOrders.getData().getOrders().size() == 0) {
                loadingLayout.setVisibility(View.INVISIBLE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * firstIndex 0 replaces the held response, and any other value appends to it. A null or empty
     * page adds nothing: with index 0 the empty view is shown, otherwise the current list stays.
     * For example, with 30 held and an empty load-more page, index stays 30 and only the
     * animations stop.
     */
    public void onOrdersReceived(OrdersResponse ordersResponse, int firstIndex) {
        if (getActivity() != null) {
            if (ordersResponse.getData().getOrders() != null && ordersResponse.getData().getOrders().size() != 0) {
                if (firstIndex == 0) {
                    doneOrders = ordersResponse;
                } else {
                    doneOrders.getData().getOrders().addAll(ordersResponse.getData().getOrders());
                }
                G.log(className, "doneOrders size :" + doneOrders.getData().getOrders().size());
                // index is the offset passed to onLoadDoneOrders by the load-more callback (the number of
                // orders held).
                index = doneOrders.getData().getOrders().size();
                if (doneOrders.getData().getOrders().size() == 0) {
                    showEmpty();
                } else {
                    showOrders();
                    if (firstIndex == 0) {
                        refreshLayout.finishRefresh();
                    } else {
                        refreshLayout.finishRefreshLoadMore();
                    }
                }
            } else if (index == 0) {
                showEmpty();
            }
            // Runs on every path, including an empty page, so neither refresh indicator is left
            // spinning.
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
        }
    }


    /**
     * Does not clear doneOrders, so a later showOrders lists the held orders again.
     */
    public void showEmpty() {
        loadingLayout.setVisibility(View.INVISIBLE);
        ordersListLayout.setVisibility(View.INVISIBLE);
        noOrderLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewOrder:
                if (listener != null) {
                    listener.onNewOrder();
                }
                break;
            case R.id.lytRetry:
                // Retry needs a listener. Without one, the tap neither requests data nor shows the
                // loading view.
                if (listener != null) {
                    listener.onLoadDoneOrders(0);
                    showLoading();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_done_history, container, false);
        bindViews(view);
        // After bindViews, so rootLayout is set before the font pass walks it.
        applyFont();
        return view;
    }


}
