/*
 * Shows the customer's in-progress orders in a pull-to-refresh list that can load more pages,
 * switching among loading, list, empty and retry views. Pages arrive from outside through
 * onOrdersReceived: a firstIndex of 0 replaces the held response, and any other value appends its
 * orders, after which the inherited index records how many orders are held. Requests go back out
 * through listener.onLoadDoingOrders, with offset 0 for refresh or retry and index for load more.
 * onCreateView must run first, since every view method uses the fields bindViews sets.
 */
package ir.sollavik.customer.fragment;

import android.content.Context;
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

public class DoingOrdersFragment extends BaseFragment implements View.OnClickListener {

    private ViewGroup rootLayout;
    private ViewGroup loadingLayout;
    private ViewGroup noOrderLayout;
    private RecyclerView ordersRecycler;
    private ViewGroup ordersListLayout;
    private MaterialRefreshLayout refreshLayout;
    /**
     * Stays null until the first non-empty page arrives; later pages are appended to its order
     * list in place.
     */
    private OrdersResponse doingOrders;
    private OrderHistoryAdapter adapter;
    private ViewGroup retryLayout;

    /**
     * Ends in the loading state with the font already applied, so the loading view stays up until
     * the host delivers a page or an error.
     */
    private void bindViews(View view) {
        ((Button) view.findViewById(R.id.btnNewOrder)).setOnClickListener(this);

        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        loadingLayout = (ViewGroup) view.findViewById(R.id.lytLoadingOrders);
        ordersListLayout = (ViewGroup) view.findViewById(R.id.lytOrdersList);
        noOrderLayout = (ViewGroup) view.findViewById(R.id.lytNoOrder);
        retryLayout = (ViewGroup) view.findViewById(R.id.lytRetry);
        retryLayout.setOnClickListener(this);
        ordersRecycler = (RecyclerView) view.findViewById(R.id.rclDoingList);
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.refreshLayout);
        applyFont();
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
        // The list and empty views are INVISIBLE, so they keep their space in the layout, while
        // retry is GONE and takes none.
        ordersListLayout.setVisibility(View.INVISIBLE);
        noOrderLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    private void showOrders() {
        loadingLayout.setVisibility(View.INVISIBLE);
        ordersListLayout.setVisibility(View.VISIBLE);
        noOrderLayout.setVisibility(View.INVISIBLE);
        retryLayout.setVisibility(View.GONE);
        // Runs on every received page, so each page rebuilds the adapter over the whole held
        // response.
        setupList();
    }

    private void setupList() {
        // Built anew on each call. It reads doingOrders only when tapped, so it sees orders
        // appended after the adapter was made.
        OrderHistoryAdapter.OnOrderClickListener clickListener = new OrderHistoryAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(int pos, String orderId) {
                if (listener != null) {
                    listener.onDoingOrderClick(doingOrders, pos, orderId);
                }
            }
        };

        if (getActivity() != null) {
            // The adapter, layout manager and refresh listener are installed once per view. Later
            // calls swap in an adapter over the response now held, keeping the scroll position.
            if (ordersRecycler.getAdapter() == null) {
                adapter = new OrderHistoryAdapter(getActivity(), doingOrders, clickListener);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                ordersRecycler.setLayoutManager(layoutManager);
                ordersRecycler.setItemAnimator(new DefaultItemAnimator());
                ordersRecycler.setAdapter(adapter);

                refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
                    @Override
                    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            listener.onLoadDoingOrders(0);
                        }
                    }

                    @Override
                    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                        if (listener != null) {
                            // With 20 orders held, index is 20, so load more asks for the page
                            // starting at offset 20.
                            listener.onLoadDoingOrders(index);
                        }
                    }
                });
            } else {
                // Passing false leaves the current item views in place for reuse instead of
                // removing them.
                ordersRecycler.swapAdapter(adapter = new OrderHistoryAdapter(getActivity(), doingOrders, clickListener), false);
            }
        }

    }

    /**
     * Stops both refresh animations. If orders are already held, the list stays on screen;
     * otherwise the loading view is hidden and retry is shown.
     */
    public void showError() {
        if (getActivity() != null) {
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
            if (doingOrders == null || doingOrders.getData().getOrders().size() == 0) {
                loadingLayout.setVisibility(View.INVISIBLE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty page changes nothing held. With nothing held yet (index 0) it shows the
     * empty view; otherwise the list stays as it was. For example, with 20 held, a load-more page
     * of 0 orders leaves index at 20 and only stops the animations.
     */
    public void onOrdersReceived(OrdersResponse ordersResponse, int firstIndex) {
        if (getActivity() != null) {
            // The null check must come before size(), which would otherwise throw on a page with
            // no order list.
            if (ordersResponse.getData().getOrders() != null && ordersResponse.getData().getOrders().size() != 0) {
                if (firstIndex == 0) {
                    doingOrders = ordersResponse;
                } else {
                    doingOrders.getData().getOrders().addAll(ordersResponse.getData().getOrders());
                }
                G.log(className, "doingOrders size :" + doingOrders.getData().getOrders().size());
                // index is the offset passed to onLoadDoingOrders by the load-more callback (the number
                // of orders held), and it drives the empty check below.
                index = doingOrders.getData().getOrders().size();
                if (index == 0) {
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
            // Both animations are stopped on every path, including an empty page, so neither
            // indicator is left running.
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();
        }
    }

    /**
     * Leaves doingOrders and the adapter untouched, so the held orders reappear on the next
     * showOrders.
     */
    public void showEmpty() {
        loadingLayout.setVisibility(View.INVISIBLE);
        ordersListLayout.setVisibility(View.INVISIBLE);
        noOrderLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Both actions need the listener. Without it a tap does nothing, and the retry tap does
        // not even show the loading view.
        switch (v.getId()) {
            case R.id.btnNewOrder:
                if (listener != null) {
                    listener.onNewOrder();
                }
                break;
            case R.id.lytRetry:
                if (listener != null) {
                    listener.onLoadDoingOrders(0);
                    // Returns to the loading view until onOrdersReceived or showError changes it.
                    showLoading();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_doing_history, container, false);
        bindViews(view);
        return view;
    }


}
