/*
 * Shows live tracking for one delivery order. onCreate reads the order id, initViews binds the
 * views and queues one-time height measurements, and then fetchOrderDetails loads the order. A
 * "200" result runs showOrderDetails, which fills in the addresses, cost, courier card and status
 * log, starts the map and a 10-second delivery poll, and registers a local broadcast receiver for
 * pushed statuses. The poll (through applyDeliveryInfo) and the receiver both update the shared
 * deliveryLogs list, toggle the cancel button, and move to the order report when the latest status
 * matches the finish constant for the order's return mode. onDestroy clears isActive, which ends
 * the poll chain and blocks a late receiver registration.
 */
package ir.sollavik.customer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.adapter.DeliveryLogAdapter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.api.response.LocationResponse;
import ir.sollavik.customer.api.response.CancelOrderResponse;
import ir.sollavik.customer.api.response.delivery.DeliveryDetailsResponse;
import ir.sollavik.customer.dialog.CancelOrderDialog;
import ir.sollavik.customer.fragment.MapOverviewFragment;
import ir.sollavik.customer.model.OrderStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One onClick handles the back arrow, the cancel icon, the call-courier card and the bottom-sheet
 * toggle, dispatching on view id.
 */
public class ActTrackPeyk extends BaseActivity implements View.OnClickListener {

    /**
     * Root of the inflated layout; applyFont passes it to FontApplier so the font covers the views
     * inside it.
     */
    private ViewGroup rootLayout;

    private ImageView peykImage;

    /**
     * Gets its click listener only in showOrderDetails, so tapping it before the details load does
     * nothing.
     */
    private ViewGroup callDeliveryLayout;

    private TextView deliveryNameText;

    private TextView serviceCodeText;

    private ImageView sheetScrollImage;

    private ViewGroup sheetScrollLayout;

    private TextFormatter textFormatter;

    private ViewGroup noDataLayout;

    private ViewGroup loadingLayout;

    private ViewGroup topItemsLayout;

    private ViewGroup deliveryInfoLayout;

    /**
     * Built from bottomSheetView in initBottomSheet. The back key, the sheet toggle in onClick and
     * the state callback all read its state.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private View bottomSheetView;

    /**
     * Filled once by a global layout listener in initViews and stays 0 until the first layout
     * pass; the sheet height formula subtracts it.
     */
    private int topItemsHeight;

    /**
     * Map container height from its first layout pass; it is the total the sheet height is carved
     * out of.
     */
    private int mapHeight;

    private RecyclerView logsList;

    private DeliveryLogAdapter logsAdapter;

    private ImageView cancelImage;

    /**
     * Body of the last successful details response. showOrderDetails, showMap and callDelivery
     * read it and expect it to be set already.
     */
    private DeliveryDetailsResponse orderDetails;

    /**
     * Stays null until showOrderDetails builds it; the same object is later passed to unregister
     * in onDestroy.
     */
    private BroadcastReceiver deliveryStatusReceiver;

    private TextView destinationText;

    private TextView originText;

    private ViewGroup mapContainer;

    /**
     * Stays null when any coordinate fails to parse in showMap; the poll checks for null before
     * moving the marker.
     */
    private MapOverviewFragment deliveryMap;

    private TextView costText;

    private TextView whoPayText;

    /**
     * Set in showOrderDetails from the order's return flag; it chooses which finish status ends
     * the tracking screen.
     */
    private boolean hasReturn;

    /**
     * Kept newest first: the receiver inserts at index 0, and both finish checks read index 0 as
     * the current status.
     */
    private ArrayList<OrderStatus> deliveryLogs = new ArrayList<>();

    /**
     * Height of the delivery info block, used as the base of the bottom sheet's peek height.
     */
    private int deliveryInfoHeight;

    /**
     * Cleared only in onDestroy; the poll chain, the poll response handler and the receiver
     * registration all check it.
     */
    private boolean isActive = true;

    /**
     * Parsed from the intent extra in onCreate; stays 0 when the intent has no extras. It is
     * appended to every request URL.
     */
    private int orderId;

    private int sheetScrollHeight;

    /**
     * The three callback fields hold the objects passed to enqueue; onDestroy sets each to null.
     */
    private Callback<DeliveryDetailsResponse> orderDetailsCallback;

    private Callback<CancelOrderResponse> cancelOrderCallback;

    private Callback<LocationResponse> deliveryInfoCallback;

    /**
     * Passes the came-from marker and the order id as a string, then finishes so Back does not
     * return to this tracking screen.
     */
    private void openOrderReport() {
        Intent intent = new Intent(ActTrackPeyk.this, ActOrderReport.class);
        intent.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActTrackPeyk));
        intent.putExtra(getResources().getString(R.string.orderIdExtra), String.valueOf(orderId));
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes straight to super.
        if( (keyCode  == KeyEvent.KEYCODE_BACK)) {
            // Auto-repeat events from a held key fall through to return true, so only the first
            // press acts.
            if (event.getRepeatCount() > 0) {

            }
            else {
                // A settling sheet counts as open, so a back press during the sheet animation
                // collapses it instead of leaving.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    //if bottom sheet is open first we collapse it
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                else {
                    // openMainScreen starts the main activity and finishes this one; the event is
                    // still passed on to super.
                    openMainScreen();
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the change through G.handler instead of setting it inline; callers include network
     * callbacks and the broadcast receiver.
     */
    private void hideCancelButton() {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                cancelImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same posting pattern as hideCancelButton, making the cancel icon visible again.
     */
    private void showCancelButton() {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                cancelImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called only from the poll response, and only when isActive is set and the result code is
     * "200".
     */
    private void applyDeliveryInfo(LocationResponse response) {
        // A non-empty server copy replaces the whole list, and index 0 is read as the latest
        // status. The broadcast receiver's duplicate check reads this field, so later pushes are
        // compared against this new list.
        ArrayList<OrderStatus> logs = response.getData().getDeliveryStatuses();

        // An empty log list from the server changes nothing: the list, the adapter, the cancel
        // button and the finish check are all left as they were.
        if (logs.size() > 0) {
            // The adapter still holds the previous list object until the posted setItems below
            // runs.
            deliveryLogs = logs;
            //check if order is finished
            if (hasReturn && deliveryLogs.get(0).getStatus().equals(getResources().getString(R.string.constOrderFinishByReturn)))
                goToOrderReport();

            else if (!hasReturn && deliveryLogs.get(0).getStatus().equals(getResources().getString(R.string.constOrderFinishNonReturn)))
                goToOrderReport();

            // setItems is needed because deliveryLogs now points at a different list than the one
            // the adapter was built with; notifying alone would redraw the old list.
            G.handler.post(new Runnable() {
                @Override
                public void run() {
                    logsAdapter.setItems(deliveryLogs);
                    logsAdapter.notifyDataSetChanged();
                }
            });

            //check for showing or hiding cancel button
            if (deliveryLogs.size() == 0) {
                // Inside the non-empty check the list size is at least 1, so the decision rests on
                // the two branches below.
                showCancelButton();
            }
            else if (deliveryLogs.size() == 1 && !deliveryLogs.get(0).getStatus().equals("2")) {
                // Trace: one entry with status "3" hides the icon, while one entry with status "2"
                // matches no branch and leaves the icon as it was.
                hideCancelButton();
            }
            else if (deliveryLogs.size() > 1) {
               // Two or more status entries always hide the cancel icon.
               hideCancelButton();
            }
        }
    }

    /**
     * When G.appReady is false, nothing is bound and the user is sent to the main screen, which
     * finishes this activity.
     */
    private void initViews() {
        if(G.appReady) {
            rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
            loadingLayout = (ViewGroup) findViewById(R.id.lytLoading);
            noDataLayout = (ViewGroup) findViewById(R.id.lytNoData);
            peykImage = (ImageView) findViewById(R.id.imgPeykProfile);
            ImageView backImage = (ImageView) findViewById(R.id.imgBack);
            sheetScrollImage = (ImageView) findViewById(R.id.imgSheetScroll);
            sheetScrollLayout = (ViewGroup) findViewById(R.id.lytSheetScroll);

            // This activity is the listener; onClick tells the clicks apart by view id.
            sheetScrollLayout.setOnClickListener(this);

            cancelImage = (ImageView) findViewById(R.id.imgCancel);
            cancelImage.setOnClickListener(this);

            backImage.setOnClickListener(this);

            callDeliveryLayout = (ViewGroup) findViewById(R.id.lytCallDelivery);

            deliveryNameText = (TextView) findViewById(R.id.txtDeliveryName);
            serviceCodeText = (TextView) findViewById(R.id.txtServiceCode);
            destinationText = (TextView) findViewById(R.id.txtDestinationAddress);
            originText = (TextView) findViewById(R.id.txtOriginAddress);
            whoPayText = (TextView) findViewById(R.id.txtOrderWhoPay);
            costText = (TextView) findViewById(R.id.txtOrderCost);

            mapContainer = (ViewGroup) findViewById(R.id.mapContainer);

            topItemsLayout = (ViewGroup) findViewById(R.id.lytTopItems);
            deliveryInfoLayout = (ViewGroup) findViewById(R.id.lytDeliveryInfo);


            // Must run before the sheet-scroll listener below, which reads bottomSheetView and
            // resizes it.
            initBottomSheet();

            // Each of these listeners records one height on the first layout pass and then removes
            // itself, so later passes never overwrite the value.
            topItemsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    topItemsHeight = topItemsLayout.getHeight();
                    topItemsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapHeight = mapContainer.getHeight();
                    mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            deliveryInfoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    deliveryInfoHeight = deliveryInfoLayout.getHeight();
                    deliveryInfoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            sheetScrollImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sheetScrollHeight = sheetScrollImage.getHeight();
                    sheetScrollImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The sheet is sized here only if the top items and the map were already
                    // measured (nonzero); otherwise expandBottomSheet sets the height when the
                    // sheet is opened.
                    if (topItemsHeight != 0 && mapHeight != 0) {
                        CoordinatorLayout.LayoutParams bottomSheetParams =
                                (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();

                        // Example: map 1200 px, top items 300 px, scroll handle 60 px gives a
                        // sheet of 1200 - (300 + 60) = 840 px, so the open sheet stops below the
                        // top items and the handle.
                        bottomSheetParams.height = mapHeight - (topItemsHeight + sheetScrollHeight);
                        bottomSheetView.setLayoutParams(bottomSheetParams);
                    }
                }
            });

            // Applied after binding, with the font name taken from a string resource.
            applyFont();

            // The details request is sent last, after every view it fills has been bound.
            fetchOrderDetails();

        }
        else {
            openMainScreen();
        }
    }

    private void applyFont() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(this,this.rootLayout,getResources().getString(R.string.fontIranSansName));
    }

    /**
     * Binds the sheet, its behaviour and the log list. logsList is assigned after the callback is
     * set, but the callback only reads it when the sheet changes state.
     */
    private void initBottomSheet() {
        bottomSheetView = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Flips the handle arrow to match the sheet; the arrow also changes in onClick, so
                // either path keeps the icon in step.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                }
                else if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
                    //when collapsing scroll to top to show topItems
                    logsList.scrollToPosition(0);
                }
            }
        });

        // The list gets its adapter and layout manager only in showOrderDetails.
        logsList = (RecyclerView) findViewById(R.id.rclLogsList);
    }

    /**
     * Runs only after a "200" details response has been stored in orderDetails.
     */
    private void showOrderDetails() {
        textFormatter = new TextFormatter();

        // One second later the no-data view is hidden and revealLoading shrinks the loading view
        // away, giving the content time to fill first.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                noDataLayout.setVisibility(View.INVISIBLE);
                revealLoading();
            }
        },1000);

        topItemsLayout.setVisibility(View.VISIBLE);

        originText.setText(textFormatter.format(orderDetails.getData().getOrder().getSourceAddress()));
        destinationText.setText(textFormatter.format(orderDetails.getData().getOrder().getDestinationAddress()));

        // Groups digits by thousands, e.g. 50000 is shown as 50,000.
        DecimalFormat price_format = new DecimalFormat("#,###");

        // A null, empty or "0" gift card price means no discount, so the raw cost string is shown
        // as it came, without grouping.
        if (orderDetails.getData().getOrder().getGiftCardPrice() == null || orderDetails.getData().getOrder().getGiftCardPrice().equals("") || orderDetails.getData().getOrder().getGiftCardPrice().equals("0")) {
            costText.setText(getResources().getString(R.string.priceTextView) + " " + orderDetails.getData().getOrder().getCost() + " " + getResources().getString(R.string.priceUnitTextView));

            if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedBySender)))
                whoPayText.setText(getResources().getString(R.string.whoPayTextView) + " " + getResources().getString(R.string.senderTextView));
            else if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedByReceiver)))
                whoPayText.setText(getResources().getString(R.string.whoPayTextView) + " " + getResources().getString(R.string.receiverTextView));
        } else {
            // Example: cost "50000" with gift "20000" gives 30000, shown below without grouping.
            // Both strings go through parseInt, which throws on non-integer text and is not caught
            // here.
            int cost = Integer.parseInt(orderDetails.getData().getOrder().getCost()) - Integer.parseInt(orderDetails.getData().getOrder().getGiftCardPrice());
            // Example: gift "60000" on cost "50000" gives -10000, so the full 50,000 is shown
            // struck through and the payer line shows the free-cost text instead.
            if (cost <= 0) {
                costText.setText(getResources().getString(R.string.priceTextView) + " " + textFormatter.format(price_format.format(Integer.parseInt(orderDetails.getData().getOrder().getCost()))) + " " + getResources().getString(R.string.priceUnitTextView));
                costText.setPaintFlags(costText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                whoPayText.setText(getResources().getString(R.string.freeCostTextView));
            } else {
                costText.setText(getResources().getString(R.string.priceTextView) + " " + cost + " " + getResources().getString(R.string.priceUnitTextView));

                if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedBySender)))
                    whoPayText.setText(getResources().getString(R.string.whoPayTextView) + " " + getResources().getString(R.string.senderTextView));
                else if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedByReceiver)))
                    whoPayText.setText(getResources().getString(R.string.whoPayTextView) + " " + getResources().getString(R.string.receiverTextView));
            }
        }

        // showMap also starts the delivery poll, so each successful details load begins a poll
        // chain.
        showMap();

        bottomSheetView.setVisibility(View.VISIBLE);
        peykImage.setVisibility(View.VISIBLE);
        // Picasso shows the same default profile image while loading and when the image URL fails.
        Picasso.with(this).load(orderDetails.getData().getOrder().getDeliveriesImageUrl()).placeholder(R.drawable.ic_default_user_profile_green).error(R.drawable.ic_default_user_profile_green).into(peykImage);
        callDeliveryLayout.setOnClickListener(this);
        deliveryNameText.setText(textFormatter.format(orderDetails.getData().getOrder().getDeliveriesFullname()));
        serviceCodeText.setText(getResources().getString(R.string.serviceCodeTextView) + " " + orderDetails.getData().getOrder().getCode());

        // The adapter reports a measured height; the peek height is set to the delivery info
        // height plus that height plus 15 px, so the collapsed sheet shows the info block and the
        // first log row.
        DeliveryLogAdapter.OnHeightListener onHeightListener = new DeliveryLogAdapter.OnHeightListener() {
            @Override
            public void onHeightMeasured(int height) {
                G.log(activityName, "minSizeFixed");
                bottomSheetBehavior.setPeekHeight(deliveryInfoHeight + height + 15);
            }
        };

        //covert order logs to order status logs
        for (OrderStatus item : orderDetails.getData().getLogs()) {

            // The first log copied shows the cancel icon; each later copy hides it.
            if (deliveryLogs.size() == 0) {
                OrderStatus orderStatus = new OrderStatus();
                {
                    orderStatus.setShowTime(item.getShowTime());
                    orderStatus.setStatus(item.getStatus());
                    orderStatus.setStatusText(item.getStatusText());
                    orderStatus.setHmTime(item.getHmTime());
                    deliveryLogs.add(orderStatus);
                }

                showCancelButton();
            } else if (deliveryLogs.size() == 1 && !deliveryLogs.get(0).getStatus().equals("2")) {
                hideCancelButton();

                OrderStatus orderStatus = new OrderStatus();
                {
                    orderStatus.setShowTime(item.getShowTime());
                    orderStatus.setStatus(item.getStatus());
                    orderStatus.setStatusText(item.getStatusText());
                    orderStatus.setHmTime(item.getHmTime());
                    deliveryLogs.add(orderStatus);
                }
            }
            else if (deliveryLogs.size() > 1) {
                hideCancelButton();

                OrderStatus orderStatus = new OrderStatus();
                {
                    orderStatus.setShowTime(item.getShowTime());
                    orderStatus.setStatus(item.getStatus());
                    orderStatus.setStatusText(item.getStatusText());
                    orderStatus.setHmTime(item.getHmTime());
                    deliveryLogs.add(orderStatus);
                }
            }
        }

        // Compared against a string resource constant; any other value counts as no return.
        hasReturn = orderDetails.getData().getOrder().getHasReturn().equals(getResources().getString(R.string.constHasReturn));

        // The adapter is given the deliveryLogs list object itself, so the receiver's in-place
        // inserts reach it without setItems.
        logsAdapter = new DeliveryLogAdapter(this, deliveryLogs, onHeightListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        logsList.setLayoutManager(linearLayoutManager);
        logsList.setItemAnimator(new DefaultItemAnimator());
        logsList.setAdapter(logsAdapter);

        // The receiver captures this adapter instance; after applyDeliveryInfo swaps lists,
        // setItems keeps the same adapter pointed at the new list.
        final DeliveryLogAdapter adapter = logsAdapter;

        deliveryStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The pushed status arrives as JSON under the same extra key that is used as the
                // intent filter action, and Gson maps it onto OrderStatus.
                OrderStatus orderStatus = new Gson().fromJson(intent.getExtras().getString(getResources().getString(R.string.fcmDeliveryStatusExtra)), OrderStatus.class);

                // Every push hides the cancel icon, including duplicates that are dropped just
                // below.
                hideCancelButton();

                G.log(activityName, "Got New Delivery Status From FCM - status:" + orderStatus.getStatus() + "  status_text : " + orderStatus.getStatusText());

                //if we did not got status yet .ADD it
                for (OrderStatus status : deliveryLogs) {
                    // Duplicates are found by status string only; a repeated status with a
                    // different time or text is still ignored.
                    G.log(activityName, "checking logs : got log :" + orderStatus.getStatus() + " current logs : " + status.getStatus());
                    if (status.getStatus().equals(orderStatus.getStatus()))
                        return;
                }

                // Index 0 keeps the newest first, so the finish checks and the adapter's first row
                // both see the pushed status.
                deliveryLogs.add(0, orderStatus);
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                //check if order is finished
                if (hasReturn && orderStatus.getStatus().equals(getResources().getString(R.string.constOrderFinishByReturn)))
                    goToOrderReport();

               else if (!hasReturn && orderStatus.getStatus().equals(getResources().getString(R.string.constOrderFinishNonReturn)))
                    goToOrderReport();
            }
        };

        // The receiver is registered only once order details load successfully, and not when they
        // arrive after onDestroy, which would never unregister it. Until then
        // deliveryStatusReceiver stays null; onDestroy guards the unregister for that case.
        if (isActive)
            LocalBroadcastManager.getInstance(this).registerReceiver(deliveryStatusReceiver, new IntentFilter(getResources().getString(R.string.fcmDeliveryStatusExtra)));

    }

    /**
     * Runs the circular animation once, on the loading view's next layout pass.
     */
    private void revealLoading() {
        loadingLayout.postInvalidate();

        loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadingLayout.setVisibility(View.VISIBLE);
                try {
                    // The centre is a quarter of the sum of the bounds. Example: left 0, right
                    // 1080, top 0, bottom 1920 gives cx 270 and cy 480.
                    int cx = (loadingLayout.getLeft() + loadingLayout.getRight()) / 4;
                    int cy = (loadingLayout.getTop() + loadingLayout.getBottom()) / 4;

                    // The radius reaches the farthest corner from the centre. Continuing the
                    // example: hypot(max(270, 810), max(480, 1440)) = hypot(810, 1440), about 1652
                    // px.
                    float finalRadius = (float) Math.hypot(
                            Math.max(cx, loadingLayout.getWidth() - cx),
                            Math.max(cy, loadingLayout.getHeight() - cy)
                    );

                    // Animates from the full radius down to 0, so the loading view shrinks away,
                    // and onAnimationEnd hides it.
                    SupportAnimator anim = ViewAnimationUtils.createCircularReveal(loadingLayout, cx, cy, finalRadius, 0);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(R.integer.circularRevealAnimationTimeSlow));
                    anim.addListener(new SupportAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart() {

                        }

                        @Override
                        public void onAnimationEnd() {
                            loadingLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel() {

                        }

                        @Override
                        public void onAnimationRepeat() {

                        }
                    });
                    anim.start();
                } catch (Exception e) {
                    // Any error while building or starting the animation is only printed, leaving
                    // the loading view visible.
                    e.printStackTrace();
                }

                // Removed after its first run, whether or not the animation started, so later
                // layout passes do not replay it.
                loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Makes the map container visible, since fetchOrderDetails hid it before the request.
     */
    private void showMap() {
        mapContainer.setVisibility(View.VISIBLE);
        // Any unparsable coordinate skips creating the map fragment. Polling below still starts
        // either way; its answers then move no marker.
        try {
            // parseDouble throws on null or non-numeric text; the catch below absorbs that for all
            // three positions at once.
            LatLng start = new LatLng(Double.parseDouble(orderDetails.getData().getOrder().getSourceAddressLat()), Double.parseDouble(orderDetails.getData().getOrder().getSourceAddressLng()));
            LatLng end = new LatLng(Double.parseDouble(orderDetails.getData().getOrder().getDestinationAddressLat()), Double.parseDouble(orderDetails.getData().getOrder().getDestinationAddressLng()));
            LatLng delivery_pose = new LatLng(Double.parseDouble(orderDetails.getData().getOrder().getDeliveriesLat()), Double.parseDouble(orderDetails.getData().getOrder().getDeliveriesLng()));

            deliveryMap = new MapOverviewFragment();

            deliveryMap.setOriginLatLng(start);
            deliveryMap.setDestinationLatLng(end);
            deliveryMap.setDeliveryLatLng(delivery_pose);

            // The fragment is given all three positions before it is attached into mapContainer.
            addFragment(deliveryMap, R.id.mapContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * poll for delivery info
         */
        pollDeliveryInfo();
    }

    /**
     * Each call sends one location request and schedules the next call 10 seconds later, whatever
     * the outcome of that request.
     */
    private void pollDeliveryInfo() {
        //get delivery status
        String url = getResources().getString(R.string.currentDeliveryInfo) + orderId;
        // A new ApiFactory and service are created on every poll; the URL is a resource prefix
        // followed by the order id.
        Call<LocationResponse> call = new ApiFactory(this).createOrderService().fetchCurrentDeliveryInfo(url);

        deliveryInfoCallback = new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                if (response.isSuccessful()) {

                    LocationResponse deliveryInfoResponseResult = response.body();
                    G.log(activityName, "orderCurrentDeliveryInfo responseResult : " + deliveryInfoResponseResult.getResult());

                    // Only result "200" is used; other codes inside a successful HTTP response are
                    // logged above and otherwise ignored.
                    if (deliveryInfoResponseResult.getResult().equals("200")) {

                        LatLng location = new LatLng(Double.parseDouble(deliveryInfoResponseResult.getData().getLat()), Double.parseDouble(deliveryInfoResponseResult.getData().getLng()));

                        // Responses that arrive after onDestroy update neither the map nor the log
                        // list.
                        if (isActive) {
                            if (deliveryMap != null)
                                deliveryMap.showDeliveryMarker(location);
                            applyDeliveryInfo(deliveryInfoResponseResult);
                        }
                    }
                }
                else {
                    // An HTTP error is parsed and logged only; the screen stays as it is and the
                    // next poll still runs.
                    StatusResponse statusResponse = ApiHelper.parseError(response,ActTrackPeyk.this,getResources().getString(R.string.orders_base_url));

                    G.log(activityName, "orderCurrentDeliveryInfo not successful. message: type: " + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message : " + response
                            .message());
                }
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                // A failed request shows the network error if the base class decides to, and the
                // chain continues regardless.
                showNetworkErrorIfNeeded();
                G.log(activityName, "orderCurrentDeliveryInfo call failure! : " + t.getMessage());
            }
        };

        call.enqueue(deliveryInfoCallback);

        // The chain ends only when isActive is false at the moment the delayed task runs.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActive)
                    pollDeliveryInfo();
            }
        }, 10000);
    }

    /**
     * Tells the main screen where the user came from, then finishes this activity.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, ActMain.class);
        intent.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActTrackPeyk));
        startActivity(intent);
        finish();
    }

    private void callDelivery() {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The number is the zero string resource followed by the courier's mobile number from the
        // order.
        intent.setData(Uri.parse("tel:" + getResources().getString(R.string.zeroTextView) + orderDetails.getData().getOrder().getDeliveriesMobile()));
        startActivity(intent);
    }

    /**
     * The height is recomputed on every open, which also covers the case where the layout listener
     * skipped sizing because a height was still 0.
     */
    private void expandBottomSheet() {
        CoordinatorLayout.LayoutParams bottomSheetParams = (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
        bottomSheetParams.height = mapHeight - (topItemsHeight + sheetScrollHeight);

        bottomSheetView.setLayoutParams(bottomSheetParams);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void collapseBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void cancelOrder() {
        // The wait dialog is shown only when isVisible is set, but both callbacks dismiss it.
        if (isVisible)
            pleaseWaitDialog.display();

        String cancel_order_url = getResources().getString(R.string.cancelOrders) + orderId;
        // The cancel URL is a resource prefix followed by the order id.
        Call<CancelOrderResponse> cancelOrderCall=  new ApiFactory(this).createOrderService().cancelOrder(cancel_order_url);

       cancelOrderCallback = new Callback<CancelOrderResponse>() {
            @Override
            public void onResponse(Call<CancelOrderResponse> call, Response<CancelOrderResponse> response) {
                pleaseWaitDialog.dismiss();

                if (response.isSuccessful()) {

                    CancelOrderResponse cancelOrderResponse = response.body();

                    G.log(activityName, "responseResult : " + cancelOrderResponse.getResult());

                    // Result codes other than "200", "400" and "403" only show up in the log
                    // above.
                    switch (cancelOrderResponse.getResult()) {
                        case "200":
                            // Goes on to the cancel reason screen, which also finishes this
                            // activity.
                            openCancelReason();
                            break;
                        case "400":
                            new ToastHelper().showToast(ActTrackPeyk.this, cancelOrderResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActTrackPeyk.this, cancelOrderResponse.getMessage());
                            break;
                    }
                }
                else {
                    StatusResponse statusResponse = ApiHelper.parseError(response,ActTrackPeyk.this,getResources().getString(R.string.orders_base_url));
                    G.log(activityName, "cancelOrder not successful. message: type: " + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message : " + response.message());

                    // The server's parsed error message is shown to the user as a toast.
                    new ToastHelper().showToast(ActTrackPeyk.this, statusResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<CancelOrderResponse> call, Throwable t) {
                showNetworkErrorIfNeeded();

                pleaseWaitDialog.dismiss();
                G.log(activityName, "cancelOrderCall failure! : " + t.getMessage());

                // After a network failure a generic connection-error toast is shown in place of
                // any server message.
                new ToastHelper().showToast(ActTrackPeyk.this, getResources().getString(R.string.toastConnectionError));
            }
        };

       cancelOrderCall.enqueue(cancelOrderCallback);
    }

    /**
     * Passes the order id as a string and finishes, so Back from the reason screen does not return
     * here.
     */
    private void openCancelReason() {
        Intent intent = new Intent(ActTrackPeyk.this, ActCancelReason.class);
        intent.putExtra(getResources().getString(R.string.orderIdExtra), String.valueOf(orderId));
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                openMainScreen();
                break;
            case R.id.imgCancel:
                // Cancellation runs only after a positive answer in the dialog; a negative answer
                // does nothing.
                CancelOrderDialog.CancelOrderListener cancelOrderListener = new CancelOrderDialog.CancelOrderListener() {
                    @Override
                    public void onAnswered(boolean isChosePositive) {
                        if (isChosePositive) {
                            // Logs a timed Flurry event before sending the cancel request.
                            FlurryAgent.logEvent(getResources().getString(R.string.flurryActTrackBtnCancelOrder), true);
                            cancelOrder();

                        }
                    }
                };
                CancelOrderDialog cancelOrderDialog = new CancelOrderDialog(this);
                // The dialog is created every time but shown only when isVisible is set.
                if (isVisible)
                    cancelOrderDialog.showWithListener(cancelOrderListener);
                break;
            case R.id.lytCallDelivery:
                callDelivery();
                break;
            case R.id.lytSheetScroll:
                // Collapsed opens the sheet; expanded or settling closes it. Other states, such as
                // dragging, ignore the tap.
                if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                    expandBottomSheet();
                }
                else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
                    collapseBottomSheet();
                }
                break;
            // Any other view id is ignored.
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up view ids.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_peyk);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The order id travels as a string extra; parseInt throws if that string is missing or
            // non-numeric.
            orderId = Integer.parseInt(extras.getString(getResources().getString(R.string.orderIdExtra)));

            G.log(activityName, "orderId : " + orderId);
        }

       // Runs even without extras, in which case requests use order id 0.
       initViews();
    }

    /**
     * fetching order details
     */
    public void fetchOrderDetails() {

        // Hidden until showMap makes it visible again after a successful load.
        mapContainer.setVisibility(View.INVISIBLE);

        // Calling api
        Call<DeliveryDetailsResponse> orderDetailsCall = new ApiFactory(this).createOrderService().fetchOrderDetails(String.valueOf(orderId));

       // The callback is kept in a field so onDestroy can clear it.
       orderDetailsCallback = new Callback<DeliveryDetailsResponse>() {

           @Override
           public void onResponse(Call<DeliveryDetailsResponse> call, Response<DeliveryDetailsResponse> response) {
               if (response.isSuccessful()) {

                   // Stored before the switch because showOrderDetails and later handlers read it
                   // from the field.
                   orderDetails = response.body();

                   G.log(activityName, "getOrderDetails responseResult : " + orderDetails.getResult());

                   // Result codes other than "200" show the no-data view, whose tap retries, and
                   // the server's message.
                   switch (orderDetails.getResult()) {
                       case "200":

                           // Only this path fills the screen, starts polling and registers the
                           // receiver.
                           showOrderDetails();
                           break;
                       case "400":
                           showNoOrder();

                           new ToastHelper().showToast(ActTrackPeyk.this, orderDetails.getMessage());
                           break;
                       case "403":
                       default:
                           showNoOrder();
                           new ToastHelper().showToast(ActTrackPeyk.this, orderDetails.getMessage());
                           break;
                   }
               } else {
                   // An HTTP error is parsed, logged, and then handled like a failed lookup: the
                   // no-data view plus the server message.
                   StatusResponse statusResponse = ApiHelper.parseError(response,ActTrackPeyk.this,getResources().getString(R.string.orders_base_url));

                   G.log(activityName, "getOrderDetails not successful. message: type: " + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message : " + response.message());
                   showNoOrder();

                   new ToastHelper().showToast(ActTrackPeyk.this, statusResponse.getMessage());
               }
           }

           @Override
           public void onFailure(Call<DeliveryDetailsResponse> call, Throwable t) {
               // A network failure also leads to the no-data view, so a tap can retry.
               showNetworkErrorIfNeeded();

               G.log(activityName, "getOrderDetails call failure! : " + t.getMessage());
               showNoOrder();

               new ToastHelper().showToast(ActTrackPeyk.this, getResources().getString(R.string.toastConnectionError));
           }
       };

       orderDetailsCall.enqueue(orderDetailsCallback);
    }

    /**
     * Shows the no-data view and makes it a retry button.
     */
    public void showNoOrder() {
        noDataLayout.setVisibility(View.VISIBLE);
        // Each call replaces the previous listener. A tap sends the details request again and
        // shows the loading view until the response arrives.
        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchOrderDetails();
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });

        // Hides the loading view with the shrinking reveal while the no-data view stays visible.
        revealLoading();
    }

    /**
     * Shared finish path for both the poll and the receiver; openOrderReport finishes this
     * activity.
     */
    public void goToOrderReport() {
        openOrderReport();
    }

    @Override
    protected void onDestroy() {
        // The callback fields are cleared after super.onDestroy.
        super.onDestroy();
        orderDetailsCallback = null;
        cancelOrderCallback = null;
        deliveryInfoCallback = null;

        // Once false, the pending delayed poll stops rescheduling, poll responses are dropped, and
        // a late details response skips registering the receiver.
        isActive = false;

        try {
           // Any exception from unregistering is printed and not rethrown, so destruction always
           // completes.
           LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveryStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
