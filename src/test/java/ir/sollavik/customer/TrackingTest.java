/*
 * Tests the order's path after it is placed: courier search, tracking, cancelling with reasons,
 * the order report (rating, done, canceled) and pushes relayed through the messaging service.
 * Orders are placed straight through the app's API layer, which the helpers at the end wrap:
 * Isfahan has free couriers, Shiraz none. Every screen opened through open is kept in screens so
 * tearDown can destroy it, since search and tracking keep polling until onDestroy. Isfahan orders
 * are recorded so tearDown can cancel them or drive them to done, freeing the couriers for later
 * tests. Backend.failNext and holding Backend's class monitor steer single answers, and tests read
 * the server's state back to check the screens' effects.
 */
package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import ir.sollavik.customer.Activities.ActCancelReason;
import ir.sollavik.customer.Activities.ActFinalizeOrder;
import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.ActOrderReport;
import ir.sollavik.customer.Activities.ActSearchPeyk;
import ir.sollavik.customer.Activities.ActTrackPeyk;
import ir.sollavik.customer.FireBases.SrvFireBaseMessaging;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.response.delivery.DeliveryDetails;
import ir.sollavik.customer.api.service.OrderService;
import ir.sollavik.customer.fragment.MapOverviewFragment;
import ir.sollavik.customer.model.Order;
import ir.sollavik.customer.model.OrderStatus;
import ir.sollavik.customer.model.request.RatingRequest;
import ir.sollavik.customer.model.request.order.DeviceInfo;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.OrderOptions;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.PackageInfo;
import ir.sollavik.customer.model.request.order.SenderAddress;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static ir.sollavik.customer.AppHost.click;
import static ir.sollavik.customer.AppHost.run;
import static ir.sollavik.customer.AppHost.runUntil;
import static ir.sollavik.customer.AppHost.shows;
import static ir.sollavik.customer.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Courier search, tracking, cancel with reasons, the order report (rate, done, canceled) and the push relay. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Tests look for this text on screen to prove a refused call's server message reached the
     * user.
     */
    private static final String SERVER_FAILURE = "خطای آزمایشی سرور"; // the message of Backend.failNext answers

    /**
     * Filled by open before onCreate runs, so tearDown can destroy every screen a test opened,
     * even one that failed while being created.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Only orders near Isfahan can take a courier, so only they need freeing in tearDown. Shiraz
     * orders are never added.
     */
    private final List<String> isfahanOrders = new ArrayList<>();
    /**
     * G.appReady is global, so the value before the test is restored in tearDown.
     */
    private boolean wasReady;
    /**
     * Intent extra keys, read from resources in setUp because the screens read them the same way.
     */
    private String id, from;

    @Before
    public void setUp() throws IOException {
        AppHost.signUp();
        AppHost.grantPermissions();
        wasReady = G.appReady;
        G.appReady = true; // ActMain's GoogleApiClient does this on a device
        // The order's id travels under this key to every screen opened by these tests.
        id = s(R.string.orderIdExtra);
        // The screen that started another one is named under this key; search, tracking and report
        // each act on it.
        from = s(R.string.activityCameFromExtra);
    }

    /**
     * Finished activities keep polling (search and tracking stop only in onDestroy): destroy them all.
     * Then free the two couriers near Isfahan for the tests that follow.
     */
    @After
    public void tearDown() throws IOException {
        run(300); // answers on their way reach the screens that asked, not the next test
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                // Pause, stop and destroy run in this order because destroy is where the polling
                // stops.
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        G.appReady = wasReady;
        for (String order : isfahanOrders) {
            // cancel answers "200" when the server accepts the cancel. If it does not and the
            // order is not already listed as canceled, a courier has it, so the delivery is
            // finished instead to free him.
            if (!"200".equals(cancel(order)) && !listed(order, R.integer.orderHistoryTypeCanceled)) {
                finishDelivery(order);
            }
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void searchOpensTrackingOnceACourierTakesTheOrder() throws IOException {
        String order = isfahan(false);
        // Coming from ActFinalizeOrder, the search shows its swipe-to-cancel. The Isfahan
        // courier's assignment then opens tracking within 15 s and finishes the search.
        Activity search = open(ActSearchPeyk.class, from, s(R.string.ActFinalizeOrder), id, order);
        assertTrue(search.findViewById(R.id.sldCancelOrder).isShown());

        Activity track = next(15000);
        assertEquals(ActTrackPeyk.class, track.getClass());
        assertEquals(order, track.getIntent().getStringExtra(id));
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchWithNoCourierInRangeCancelsAtTheTimeLimitAndReordersOnRequest() throws IOException {
        String order = shiraz();
        Activity search = open(ActSearchPeyk.class, id, order);
        // Baseline count of receivers for the assignment push, compared again after the re-order
        // to catch a second registration.
        int listening = listeners(s(R.string.fcmDeliveryAssignmentExtra));
        View reOrder = search.findViewById(R.id.btnReOrder);
        // Back is consumed (true) but must not finish the search.
        assertTrue(back(search));
        assertFalse(search.isFinishing());

        // The 90 s limit runs on a real-time thread.
        long end = System.currentTimeMillis() + 110_000;
        while (!reOrder.isShown() && System.currentTimeMillis() < end) {
            run(50);
        }
        assertTrue("the re-order offer after the time limit", reOrder.isShown());
        assertFalse(search.findViewById(R.id.sldCancelOrder).isShown());
        // Reaching the limit cancels the order on the server, not only on screen.
        assertTrue(listed(order, R.integer.orderHistoryTypeCanceled));

        click(search, R.id.btnReOrder);
        runUntil("the search again", 5000, () -> !reOrder.isShown() && search.findViewById(R.id.sldCancelOrder).isShown());
        assertTrue(listed(order, R.integer.orderHistoryTypeSearching));
        // The re-order restarts the search on the same order. The receiver count must match the
        // baseline, so the search did not register a second listener.
        assertEquals("one listener for the assignment push", listening, listeners(s(R.string.fcmDeliveryAssignmentExtra)));
    }

    @Test
    public void swipeCancelsTheSearchAndReturnsToMain() throws IOException {
        String order = shiraz();
        Activity search = open(ActSearchPeyk.class, id, order);
        ((SwipeButton) search.findViewById(R.id.sldCancelOrder)).toggleState();
        assertEquals(ActMain.class.getName(), started(5000).getComponent().getClassName());
        assertTrue(search.isFinishing());
        assertTrue(listed(order, R.integer.orderHistoryTypeCanceled));
    }

    @Test
    public void trackingShowsCourierAndStatusLogUntilDeliveredThenOpensRating() throws IOException {
        String order = isfahan(false);
        assign(order);
        DeliveryDetails details = details(order);
        Activity track = open(ActTrackPeyk.class, id, order);
        // The courier's name, code and newest status come from the same order details the server
        // returns to these helpers.
        runUntil("the courier's name", 5000, () -> shows(track, details.getDeliveriesFullname()));
        assertTrue(shows(track, details.getCode()));
        assertTrue(shows(track, newest(order).getStatusText()));
        MapOverviewFragment map = (MapOverviewFragment) track.getFragmentManager().findFragmentById(R.id.mapContainer);
        // The map counts as centred when its camera target is within 1e-5 degrees of the courier's
        // position in the details.
        runUntil("the map on the courier", 3000, () -> map.googleMap != null && near(map.googleMap.getCameraPosition().target,
                details.getDeliveriesLat(), details.getDeliveriesLng()));

        // Polling must carry the order to delivered and start the report within 60 s. The
        // delivered status is read only after that, so it is the final one.
        Intent report = started(60000);
        String delivered = newest(order).getStatusText();
        run(500);
        assertTrue(shows(track, delivered));
        assertEquals(ActOrderReport.class.getName(), report.getComponent().getClassName());
        assertEquals(order, report.getStringExtra(id));
        assertEquals(s(R.string.ActTrackPeyk), report.getStringExtra(from));
        Activity rating = open(report);
        runUntil("the rate button", 5000, () -> shows(rating, s(R.string.rateButton)));
    }

    @Test
    public void cancelDuringTrackingAsksWhyWithTheServersReasons() throws IOException {
        String order = isfahan(false);
        assign(order);
        Activity track = open(ActTrackPeyk.class, id, order);
        runUntil("the cancel button", 5000, () -> track.findViewById(R.id.imgCancel).isShown());
        click(track, R.id.imgCancel);
        // The confirm dialog's "Yes" is what leads from tracking to the reasons screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();

        Activity reasons = next(5000);
        assertEquals(ActCancelReason.class, reasons.getClass());
        assertEquals(order, reasons.getIntent().getStringExtra(id));
        RecyclerView list = showReasons(reasons);
        // Reasons are fetched from the options service as a JSON string and parsed into an array.
        // Every title in it must be on screen.
        for (JsonElement reason : new JsonParser().parse(new ApiFactory(AppHost.app()).createOptionsService()
                .fetchCancelReasons().execute().body().getData().getValue()).getAsJsonArray()) {
            assertTrue(shows(reasons, reason.getAsJsonObject().get("title").getAsString()));
        }
        // Two rows are chosen to check that several reasons can be sent together. showReasons
        // guarantees at least three rows.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        click(reasons, R.id.btnSubmitReason);
        assertEquals(ActMain.class.getName(), started(5000).getComponent().getClassName());
        assertTrue(listed(order, R.integer.orderHistoryTypeCanceled));
    }

    @Test
    public void ratingAFinishedOrderSendsStarsAndCommentThenLeaves() throws IOException {
        String order = delivered();
        Activity report = open(ActOrderReport.class, from, s(R.string.ActMain), id, order);
        runUntil("the rate button", 5000, () -> shows(report, s(R.string.rateButton)));
        // The first press opens the rating sheet; the second, with stars and comment set, sends
        // them.
        click(report, R.id.btnSubmit);
        runUntil("the rating sheet", 2000, () -> shows(report, s(R.string.saveRateButton)));
        ((MaterialRatingBar) report.findViewById(R.id.ratDeliveryGetRate)).setRating(4);
        ((EditText) report.findViewById(R.id.edtDeliveryComment)).setText("خوش برخورد بود");
        click(report, R.id.btnSubmit);
        runUntil("the report to close", 5000, report::isFinishing);
        // The server must now hold the four stars given on screen.
        assertEquals("4", details(order).getRate());
    }

    @Test
    public void doneOrderShowsItsStoredRateAndGoesBack() throws IOException {
        String order = delivered();
        RatingRequest rate = new RatingRequest();
        rate.setOrders(order);
        rate.setRate("3");
        // A rate of 3 is stored directly, so the report opened from the done tab must show it
        // instead of asking for one.
        new ApiFactory(AppHost.app()).createDeliveryService().addOrderRate(rate).execute();
        DeliveryDetails details = details(order);
        Activity report = open(history(R.string.FrgTabHistoryDone, order));
        runUntil("the order", 5000, () -> shows(report, details.getCode()));
        assertTrue(shows(report, details.getDeliveriesFullname()));
        assertTrue(shows(report, s(R.string.backButton)));
        MaterialRatingBar stars = report.findViewById(R.id.ratDeliveryRate);
        assertTrue(stars.isShown());
        assertEquals(3f, stars.getRating(), 0f);
        // On a done order the button only goes back and finishes the report.
        click(report, R.id.btnSubmit);
        assertTrue(report.isFinishing());
    }

    @Test
    public void canceledOrderIsOrderedAgainThroughTheFinalizeScreen() throws IOException {
        String order = shiraz();
        // The order is canceled before the report opens, so the report comes from the canceled tab
        // and offers the re-order.
        cancel(order);
        Activity report = open(history(R.string.FrgTabHistoryCanceled, order));
        runUntil("the re-order button", 5000, () -> shows(report, s(R.string.reOrderButton)));
        assertTrue(shows(report, s(R.string.orderCanceledDescriptionTextView)));
        assertFalse(report.findViewById(R.id.lytOrderDelivery).isShown());

        click(report, R.id.btnSubmit);
        Activity finalize = next(2000);
        assertEquals(ActFinalizeOrder.class, finalize.getClass());
        assertTrue(report.isFinishing());
        // The finalize screen is filled with the canceled order's origin. Its request button
        // becomes clickable only once a price has loaded.
        assertTrue(shows(finalize, "شیراز، خیابان زند"));
        View request = finalize.findViewById(R.id.btnRequestPeyk);
        runUntil("the order price", 10000, request::isClickable);
        request.performClick();
        Activity search = next(5000);
        assertEquals(ActSearchPeyk.class, search.getClass());
        String again = search.getIntent().getStringExtra(id);
        // Requesting again places a new order with its own id, and that order must be searching.
        assertNotEquals(order, again);
        assertTrue(listed(again, R.integer.orderHistoryTypeSearching));
    }

    @Test
    public void pushesReachTheSearchAndTrackingScreens() throws IOException {
        String waiting = shiraz();
        open(ActSearchPeyk.class, id, waiting);
        // Result "2" with empty data is the assignment push. It opens tracking on the order the
        // search was waiting for.
        push("2", "{}");
        Intent track = started(1000);
        assertEquals(ActTrackPeyk.class.getName(), track.getComponent().getClassName());
        assertEquals(waiting, track.getStringExtra(id));

        // With a return trip the order goes on past delivery. Only status 7 ends tracking and
        // opens the report.
        String order = isfahan(true); // with return: delivery (status 5) is not the end, 7 is
        assign(order);
        String courier = details(order).getDeliveriesFullname();
        Activity tracking = open(ActTrackPeyk.class, id, order);
        runUntil("the courier's name", 5000, () -> shows(tracking, courier));
        run(2000); // the first poll's answer
        push("3", "{\"status\":\"5\",\"status_text\":\"بسته تحویل گیرنده شد\",\"show_time\":\"\",\"hm_time\":\"10:20\"}");
        run(500);
        assertTrue(shows(tracking, "بسته تحویل گیرنده شد"));
        // Status 5 updated the log on screen but started no activity.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        push("3", "{\"status\":\"7\",\"status_text\":\"مرسوله بازگشت\",\"show_time\":\"\",\"hm_time\":\"10:40\"}");
        Intent report = started(1000);
        assertEquals(ActOrderReport.class.getName(), report.getComponent().getClassName());
        assertEquals(s(R.string.ActTrackPeyk), report.getStringExtra(from));
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void searchCancelRefusedByTheServerKeepsTheScreenAndSaysWhy() throws IOException {
        String order = shiraz();
        Activity search = open(ActSearchPeyk.class, id, order);
        // Only the cancel call for this order fails, with 400. The search stays open, shows the
        // server's message and the order is still searching.
        Backend.failNext(s(R.string.cancelOrders) + order, "400");
        ((SwipeButton) search.findViewById(R.id.sldCancelOrder)).toggleState();
        runUntil("the server's message", 3000, () -> shows(search, SERVER_FAILURE));
        assertFalse(search.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(listed(order, R.integer.orderHistoryTypeSearching));
    }

    @Test
    public void trackingCancelNeedsYesAndIsOfferedOnlyUntilThePickup() throws IOException {
        String order = isfahan(false);
        assign(order);
        Activity track = open(ActTrackPeyk.class, id, order);
        View cancel = track.findViewById(R.id.imgCancel);
        runUntil("the cancel button", 5000, cancel::isShown);
        click(track, R.id.imgCancel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "No" closes the dialog, starts nothing and leaves the order uncanceled.
        dialog.findViewById(R.id.btnNo).performClick();
        run(1000);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(listed(order, R.integer.orderHistoryTypeCanceled));

        // Once polling reaches pickup (status 3) the cancel button goes away. Up to 15 s is
        // allowed for that.
        runUntil("the cancel button to go once the courier has the parcel", 15000, () -> !cancel.isShown());
        assertEquals("3", newest(order).getStatus());
    }

    @Test
    public void trackingBeforePlayServicesAreReadyGoesBackToMain() throws IOException {
        // Tracking started while the app is not ready hands straight back to ActMain, naming
        // itself in the from extra.
        G.appReady = false;
        open(ActTrackPeyk.class, id, shiraz());
        Intent main = started(1000);
        assertEquals(ActMain.class.getName(), main.getComponent().getClassName());
        assertEquals(s(R.string.ActTrackPeyk), main.getStringExtra(from));
    }

    @Test
    public void trackingRetriesTheOrderDetailsAfterAServerError() throws IOException {
        String order = shiraz();
        // The first request for this order's details answers 400. Tracking shows the no-data view
        // with the server's message, and tapping that view asks again and succeeds.
        Backend.failNext("orders/" + order, "400");
        Activity track = open(ActTrackPeyk.class, id, order);
        View noData = track.findViewById(R.id.lytNoData);
        runUntil("the no-data view", 3000, () -> noData.isShown() && shows(track, SERVER_FAILURE));
        noData.performClick();
        runUntil("the order's origin", 5000, () -> shows(track, "شیراز، خیابان زند"));
    }

    @Test
    public void cancelReasonsNeedAChoiceAndStayWhenTheServerRefuses() throws IOException {
        String order = shiraz();
        cancel(order);
        Activity reasons = open(ActCancelReason.class, id, order);
        RecyclerView list = showReasons(reasons);
        // Submitting with nothing chosen only shows the choose-one message.
        click(reasons, R.id.btnSubmitReason);
        runUntil("the choose-one message", 2000, () -> shows(reasons, s(R.string.toastChoseOne)));

        list.getChildAt(1).performClick();
        // Only this one submit is refused, so the screen stays with the message. The repeated
        // submit afterwards goes through to ActMain.
        Backend.failNext(s(R.string.setCancelReason) + order, "400");
        click(reasons, R.id.btnSubmitReason);
        runUntil("the server's message", 3000, () -> shows(reasons, SERVER_FAILURE));
        assertFalse(reasons.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        click(reasons, R.id.btnSubmitReason);
        assertEquals(ActMain.class.getName(), started(5000).getComponent().getClassName());
    }

    @Test
    public void ratingScreenRefusesToLeaveWithoutStars() throws IOException {
        String order = delivered();
        Activity report = open(ActOrderReport.class, from, s(R.string.ActTrackPeyk), id, order);
        runUntil("the rate button", 5000, () -> shows(report, s(R.string.rateButton)));
        // Saving the rating sheet with no stars shows a message instead of sending anything.
        click(report, R.id.btnSubmit);
        runUntil("the rating sheet", 2000, () -> shows(report, s(R.string.saveRateButton)));
        click(report, R.id.btnSubmit);
        runUntil("the rate-the-courier message", 2000, () -> shows(report, s(R.string.toastRateDelivery)));
        // The first back closes the rating sheet. The second is consumed without finishing the
        // report, and no rate reaches the server.
        assertTrue(back(report));
        runUntil("the sheet to close", 2000, () -> shows(report, s(R.string.rateButton)));
        assertTrue(back(report));
        run(500);
        assertFalse(report.isFinishing());
        assertNull(details(order).getRate());
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void aCheckedReasonStaysWithItsReasonWhenTheListScrolls() throws IOException {
        String order = shiraz();
        cancel(order);
        Activity reasons = open(ActCancelReason.class, id, order);
        RecyclerView list = showReasons(reasons);
        list.setItemViewCacheSize(0); // as in a longer list: a row scrolled off is reused at once
        // The first reason is checked and the list scrolled to its end. The last row, possibly a
        // reused view, must show the last reason unchecked.
        list.getChildAt(0).performClick();
        list.scrollBy(0, 10000);
        run(100);
        CheckedTextView last = (CheckedTextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("سایر موارد", last.getText().toString());
        assertFalse(last.isChecked());
    }

    @Test
    public void pushWithoutAResultIsDroppedAndTheNextOneArrives() throws IOException {
        open(ActSearchPeyk.class, id, shiraz());
        // A push with no result extra must start nothing. The next, valid push must still open
        // tracking.
        push(null, "{}");
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        push("2", "{}");
        assertEquals(ActTrackPeyk.class.getName(), started(1000).getComponent().getClassName());
    }

    @Test
    public void anEmptyListOfCancelReasonsStillAsksForOne() throws Exception {
        String order = shiraz();
        cancel(order);
        // The reasons Backend serves are cleared through reflection. The finally block puts them
        // back so later tests get them again.
        Field field = Backend.class.getDeclaredField("REASONS");   // the stand-in's reasons
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object> reasons = (List<Object>) field.get(null);
        List<Object> kept = new ArrayList<>(reasons);
        reasons.clear();
        try {
            Activity screen = open(ActCancelReason.class, id, order);
            // With an empty list the screen must still refuse to submit and show the choose-one
            // message.
            runUntil("the empty list", 5000, () -> screen.findViewById(R.id.rclCancelReasons).isShown());
            click(screen, R.id.btnSubmitReason);
            runUntil("the choose-one message", 2000, () -> shows(screen, s(R.string.toastChoseOne)));
        } finally {
            reasons.addAll(kept);
        }
    }

    @Test
    public void canceledOrderWhoseDetailsWereRefusedIsOrderedAgainOnlyOnceTheyLoad() throws IOException {
        String order = shiraz();
        cancel(order);
        // The report's details request is refused once. Until the retry loads them, the re-order
        // button starts nothing.
        Backend.failNext("orders/" + order, "400");
        Activity report = open(history(R.string.FrgTabHistoryCanceled, order));
        View noData = report.findViewById(R.id.lytNoData);
        runUntil("the no-data view", 3000, () -> noData.isShown() && shows(report, SERVER_FAILURE));
        click(report, R.id.btnSubmit);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        noData.performClick();
        runUntil("the re-order button", 5000, () -> shows(report, s(R.string.reOrderButton)));
        click(report, R.id.btnSubmit);
        assertEquals(ActFinalizeOrder.class.getName(), started(2000).getComponent().getClassName());
    }

    @Test
    public void trackingOpenedBeforeACourierIsPlacedFollowsHimWithNoMap() throws IOException {
        // Tracking opens before any courier is assigned. Assigning afterwards and waiting just
        // past the first poll must bring the polled status onto the screen.
        String order = isfahan(false);   // no courier yet: the details carry no courier position
        Activity track = open(ActTrackPeyk.class, id, order);
        runUntil("the order's origin", 5000, () -> shows(track, "اصفهان، میدان نقش جهان"));
        assign(order);
        run(10500);   // the first poll
        String status = newest(order).getStatusText();
        runUntil("the polled status", 2000, () -> shows(track, status));
    }

    @Test
    public void trackingLeftBeforeItsOrderArrivedLeavesNoPushListener() throws IOException {
        String order = isfahan(false);
        assign(order);
        // One intent serves both screens, so the second screen asks for the same order as the live
        // one.
        Intent intent = new Intent(AppHost.app(), ActTrackPeyk.class).putExtra(id, order);
        Activity live = open(intent);
        runUntil("the order's origin", 5000, () -> shows(live, "اصفهان، میدان نقش جهان"));
        // The live screen's receivers give the baseline. The second screen, destroyed before its
        // details answer, must add none.
        int listening = listeners(s(R.string.fcmDeliveryStatusExtra));
        ActivityController<ActTrackPeyk> left = Robolectric.buildActivity(ActTrackPeyk.class, intent);
        synchronized (Backend.class) {   // the order's details answer once the screen is gone
            left.setup().pause().stop().destroy();
        }
        run(1000);
        assertEquals(listening, listeners(s(R.string.fcmDeliveryStatusExtra)));
    }

    @Test
    public void trackingMapLoadsOnceLocationIsAllowed() throws IOException {
        // With location denied the map fragment exists but no map is loaded. Granting the
        // permission the activity asked for loads it within 3 s.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String order = isfahan(false);
        assign(order);
        Activity track = open(ActTrackPeyk.class, id, order);
        runUntil("the map's screen", 5000, () -> track.getFragmentManager().findFragmentById(R.id.mapContainer) != null);
        MapOverviewFragment map = (MapOverviewFragment) track.getFragmentManager().findFragmentById(R.id.mapContainer);
        run(500);
        assertNull(map.googleMap);
        AppHost.allowAsked(track, Manifest.permission.ACCESS_FINE_LOCATION);
        runUntil("the map", 3000, () -> map.googleMap != null);
    }

    // ------------------------------------------------------------------ helpers

    private static String s(int res) {
        return AppHost.string(res);
    }

    /**
     * As AppHost.launch, but keeps the controller so that tearDown can destroy the activity, and holds
     * the backend only while onCreate runs: the first layout of a big screen can take more than
     * OkHttp's 10 s read timeout on a busy machine, and the answers wait in the paused looper anyway.
     */
    private Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
            // Added before create, so tearDown destroys the screen even if create throws.
            screens.add(screen);
            synchronized (Backend.class) {
                screen.create();
            }
            // Backend is released before the remaining lifecycle steps, so answers to onCreate's
            // calls can arrive while the looper runs them.
            return screen.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            // Only reachable with a component naming no class in the app.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extras are key-value pairs. A lone trailing key is ignored: with three strings only the
     * first pair is put.
     */
    private Activity open(Class<? extends Activity> cls, String... extras) {
        Intent intent = new Intent(AppHost.app(), cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(intent);
    }

    /**
     * Builds the intent the history list would send: from names the tab, and position 0 is the
     * row.
     */
    private Intent history(int tab, String order) {
        return new Intent(AppHost.app(), ActOrderReport.class).putExtra(from, s(tab)).putExtra(id, order)
                .putExtra(s(R.string.historyPositionExtra), 0);
    }

    private Activity next(long ms) {
        // Waits for the next started intent, then opens it through open so it is tracked for
        // tearDown.
        return open(started(ms));
    }

    private static boolean back(Activity activity) {
        // True only when the key down is consumed, which the tests use to check that back was
        // handled without leaving.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static RecyclerView showReasons(Activity reasons) {
        RecyclerView list = reasons.findViewById(R.id.rclCancelReasons);
        // At least three rows are awaited because the tests click rows up to index 2.
        runUntil("the reasons", 5000, () -> list.isShown() && list.getChildCount() >= 3);
        return list;
    }

    /** How many receivers listen for the broadcast action in the app. */
    @SuppressWarnings("unchecked")
    private static int listeners(String action) {
        try {
            // The manager keeps a private map from action to receiver records. The size of an
            // action's list is its number of listeners, and no entry counts as 0.
            Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(AppHost.app()))).get(action);
            return records == null ? 0 : records.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A push as Firebase hands it to the app's messaging service. */
    private static void push(String result, String data) {
        // The messaging service gets the extras as Firebase would deliver them. Pumping 100 ms
        // lets the resulting broadcast reach the screens.
        AppHost.runService(new Intent(AppHost.app(), SrvFireBaseMessaging.class).putExtra("result", result).putExtra("data", data));
        run(100);
    }

    private static boolean near(LatLng at, String lat, String lng) {
        // Latitude and longitude arrive as strings and must each lie within 1e-5 degrees of the
        // map's target.
        return Math.abs(at.latitude - Double.parseDouble(lat)) < 1e-5 && Math.abs(at.longitude - Double.parseDouble(lng)) < 1e-5;
    }

    // ---- orders through the app's API layer

    private static OrderService orders() {
        return new ApiFactory(AppHost.app()).createOrderService();
    }

    private String isfahan(boolean withReturn) throws IOException {
        // Recorded before being returned, so tearDown frees the courier even if the test fails
        // later.
        isfahanOrders.add(order(32.6575, 51.6777, "اصفهان، میدان نقش جهان", 32.6443, 51.6670, withReturn));
        return isfahanOrders.get(isfahanOrders.size() - 1);
    }

    /** No courier works near Shiraz. */
    private static String shiraz() throws IOException {
        // Not recorded for tearDown: with no courier nearby there is none to free.
        return order(29.6100, 52.5400, "شیراز، خیابان زند", 29.6200, 52.5200, false);
    }

    /** Places an order as ActFinalizeOrder builds it (cash, paid by the sender). */
    private static String order(double lat, double lng, String address, double toLat, double toLng, boolean withReturn)
            throws IOException {
        SenderAddress source = new SenderAddress();
        source.setLat(String.valueOf(lat));
        source.setLng(String.valueOf(lng));
        source.setAddress(address);
        source.setMobile("09131234567");
        OrderAddress destination = new OrderAddress();
        destination.setLat(String.valueOf(toLat));
        destination.setLng(String.valueOf(toLng));
        destination.setAddress("مقصد");
        destination.setMobile("09137654321");
        OrderOptions options = new OrderOptions();
        options.setHasReturn(s(withReturn ? R.string.constHasReturn : R.string.constHasNotReturn));
        options.setHasInsurance(s(R.string.constHasNotInsurance));
        options.setPaymentType(s(R.string.constPaymentTypeCache));
        options.setWhoPayed(s(R.string.constPayedBySender));
        DeviceInfo device = new DeviceInfo();
        // nanoTime gives each placed order a different checksum.
        device.setChecksum(String.valueOf(System.nanoTime()));
        device.setDeviceName("robolectric");
        OrderRequest request = new OrderRequest();
        request.setSource(source);
        request.setDestination(destination);
        request.setOrder(options);
        request.setPackageInfo(new PackageInfo());
        request.setExtra(device);
        // Returns the new order's id from the create answer.
        return orders().createOrder(request).execute().body().getData().getId();
    }

    /** Asks whether a courier took the order, as the search screen does; the server assigns one then. */
    private static void assign(String order) throws IOException {
        // The server assigns a courier when asked, as for the search screen. "0" deliveries would
        // mean no free courier near Isfahan.
        assertNotEquals("a free courier near Isfahan", "0", orders().fetchOrderDeliveries(s(R.string.getPropertyOrders)
                + order + "/deliveries_").execute().body().getData().getDeliveries());
    }

    private static String cancel(String order) throws IOException {
        // Returns the server's result code, which tearDown compares with "200".
        return orders().cancelOrder(s(R.string.cancelOrders) + order).execute().body().getResult();
    }

    /** Polls the courier's position, as tracking does, until the order is done; the courier is free then. */
    private static void finishDelivery(String order) throws IOException {
        // At most eight polls, so an order that never reaches done cannot hang tearDown.
        for (int i = 0; i < 8 && !listed(order, R.integer.orderHistoryTypeDone); i++) {
            orders().fetchCurrentDeliveryInfo(s(R.string.currentDeliveryInfo) + order).execute();
        }
    }

    private String delivered() throws IOException {
        String order = isfahan(false);
        assign(order);
        finishDelivery(order);
        return order;
    }

    private static DeliveryDetails details(String order) throws IOException {
        return orders().fetchOrderDetails(order).execute().body().getData().getOrder();
    }

    /** The newest status of the order's log. */
    private static OrderStatus newest(String order) throws IOException {
        // The log's first entry is the newest status.
        return orders().fetchOrderDetails(order).execute().body().getData().getLogs().get(0);
    }

    private static boolean listed(String order, int type) throws IOException {
        // Asks for page 0 of the orders of the given history type. A null list counts as not
        // listed.
        List<Order> list = orders().fetchOrders(s(R.string.getAllOrders) + "0/"
                + AppHost.app().getResources().getInteger(type)).execute().body().getData().getOrders();
        return list != null && list.stream().anyMatch(o -> order.equals(o.getId()));
    }
}
