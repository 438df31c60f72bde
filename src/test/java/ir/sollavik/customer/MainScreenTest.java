/*
 * Drives ActMain under Robolectric against the backend that ApiFactory's services reach. Each test
 * first builds its data over the API with the helpers at the bottom (place, withCourier, done,
 * canceled, gift offers), then launches the screen and checks what its tabs, lists, dialogs and
 * started intents show. setUp signs up, keeps the returned mobile and forces G.appReady to true.
 * tearDown settles pending work, restores the flag and cancels every id held in placed. The page
 * helper searches nested fragment managers so the history sub-tabs can be reached, and list and
 * started poll through AppHost until rows or intents appear.
 */
package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import ir.sollavik.customer.Activities.ActGetGift;
import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.ActNewOrder;
import ir.sollavik.customer.Activities.ActOrderReport;
import ir.sollavik.customer.Activities.ActSearchPeyk;
import ir.sollavik.customer.Activities.ActTrackPeyk;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.service.GiftService;
import ir.sollavik.customer.api.service.OrderService;
import ir.sollavik.customer.fragment.CanceledHistoryFragment;
import ir.sollavik.customer.fragment.DoingOrdersFragment;
import ir.sollavik.customer.fragment.DoneOrdersFragment;
import ir.sollavik.customer.fragment.NewOrderFragment;
import ir.sollavik.customer.fragment.OrderHistoryFragment;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.DestinationRequest;
import ir.sollavik.customer.model.request.order.DeviceInfo;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.OrderOptions;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.PackageInfo;
import ir.sollavik.customer.model.request.order.SenderAddress;

import static ir.sollavik.customer.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActMain and its tabs: order history, start-up hand-offs, gift offer, new order, tabs and back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Service points with couriers near them (Tehran, Isfahan); each order goes a few hundred metres. */
    private static final double[][] POINTS = {{35.7575, 51.4100}, {32.6575, 51.6777}};

    /**
     * Ids of every order place() created in this test. tearDown sends a cancel for each one
     * whatever its state, so orders left searching or carried do not hold couriers for later
     * tests.
     */
    private final List<String> placed = new ArrayList<>();
    /**
     * Value of G.appReady before setUp overwrote it, put back in tearDown so each test starts from
     * the same flag.
     */
    private boolean wasReady;
    /**
     * Mobile returned by AppHost.signUp. place() uses it for both sender and receiver, and the
     * gift tests offer their gift to it.
     */
    private String mobile;

    @Before
    public void setUp() throws IOException {
        // Saved before overwriting. playServicesNotConnectedOffersTheStoreOrUnlocks is the one
        // test that sets the flag false, and only then does the store dialog appear.
        wasReady = G.appReady;
        G.appReady = true;
        // Granted before any screen starts. refusedPermissionUnlocksTheButtonAndAGrantGoesOn
        // denies location afterwards to reach the refusal path.
        AppHost.grantPermissions();
        mobile = AppHost.signUp();
    }

    @After
    public void tearDown() throws IOException {
        // Runs before the flag is restored and the cancels are sent, so the screen's pending work
        // finishes under the same state the test used.
        AppHost.settle();
        G.appReady = wasReady;
        for (String id : placed) {   // frees the couriers of orders left running
            // The cancel path is a resource prefix plus the id, built the same way in canceled()
            // and withCourier().
            orders().cancelOrder(string(R.string.cancelOrders) + id).execute();
        }
    }

    // ------------------------------------------------------------------ J6 order history

    @Test
    public void historyTabListsDoneAndCanceledOrdersAndOpensTheReport() throws Exception {
        // Both orders exist on the server before ActMain starts, so its first load of each tab
        // already includes them.
        String done = done();
        String canceled = canceled();
        ActMain main = start();
        // lytIncome is the bottom-bar cell that moves the pager to page 2, which holds the history
        // tabs (see the bottom-bar test).
        AppHost.click(main, R.id.lytIncome);
        // Each list is awaited at exactly one row: the done and canceled orders created above.
        RecyclerView doneList = list(main, DoneOrdersFragment.class, R.id.rclDoneList, 1);
        RecyclerView canceledList = list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 1);
        assertTrue(AppHost.texts(doneList).contains(code(done)));
        assertTrue(AppHost.texts(canceledList).contains(code(canceled)));
        // Neither order is still running, so the doing tab shows its empty view instead of a list.
        assertTrue(shown(main, DoingOrdersFragment.class, R.id.lytNoOrder));

        tapRow(doneList, 0);
        // The intent must carry the done tab's came-from marker, the order id, and 0 as the
        // history position because row 0 was tapped.
        Intent report = started(ActOrderReport.class, R.string.FrgTabHistoryDone);
        assertEquals(done, report.getStringExtra(string(R.string.orderIdExtra)));
        assertEquals(0, report.getIntExtra(string(R.string.historyPositionExtra), -1));
        // The same intent is launched, and the report opened this way shows the done-order
        // description text.
        assertTrue(AppHost.shows(AppHost.launch(report), string(R.string.orderDoneDescriptionTextView)));
    }

    @Test
    public void tappedOrderOpensSearchTrackingOrCanceledReport() throws Exception {
        // withCourier runs first so its order takes a courier. The searching order is created
        // later and sorts above it.
        String tracked = withCourier();
        String searching = place(POINTS[0]);
        String canceled = canceled();
        ActMain main = start();
        // Two rows: the searching order and the tracked one. The canceled order appears only in
        // the canceled tab.
        RecyclerView doing = list(main, DoingOrdersFragment.class, R.id.rclDoingList, 2);

        tapRow(doing, 0);   // newest first: the searching order has no courier ("0")
        assertEquals(searching, started(ActSearchPeyk.class, R.string.FrgTabHistoryDoing)
                .getStringExtra(string(R.string.orderIdExtra)));
        // Row 1 is the older order, which has a courier, so tapping it opens the tracking screen
        // instead of the search screen.
        tapRow(doing, 1);
        assertEquals(tracked, started(ActTrackPeyk.class, R.string.FrgTabHistoryDoing)
                .getStringExtra(string(R.string.orderIdExtra)));
        // A canceled row opens the report with the canceled tab's marker, not the done tab's.
        tapRow(list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 1), 0);
        assertEquals(canceled, started(ActOrderReport.class, R.string.FrgTabHistoryCanceled)
                .getStringExtra(string(R.string.orderIdExtra)));
    }

    @Test
    public void pullToRefreshShowsTheNewListAndAFailedRefreshKeepsIt() throws Exception {
        // Only this one canceled order exists when the screen first loads.
        String first = canceled();
        ActMain main = start();
        RecyclerView rows = list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 1);
        // Created after the first load, so it shows up only once a refresh asks the server again.
        String second = canceled();
        // autoRefresh starts the pull-to-refresh without a gesture. The list is then awaited at
        // two rows.
        refreshLayout(main, CanceledHistoryFragment.class).autoRefresh();
        list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 2);
        // rows is still the same RecyclerView after the refresh, and the newest order comes first:
        // second at 0, first at 1.
        assertTrue(AppHost.texts(row(rows, 0)).contains(code(second)));
        assertTrue(AppHost.texts(row(rows, 1)).contains(code(first)));

        // The next call matching this path answers 403, so the refresh started below gets an
        // error.
        Backend.failNext("list/0/5", "403");
        MaterialRefreshLayout refresh = refreshLayout(main, CanceledHistoryFragment.class);
        refresh.autoRefresh();
        // Checked at once, before the looper delivers the failure, so the later wait shows that
        // the spinner stops rather than that it never started.
        assertTrue(spinning(refresh));
        AppHost.runUntil("the spinner to stop", 3000, () -> !spinning(refresh));
        // The failed refresh keeps the two rows held and does not switch to the retry view.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertFalse(shown(main, CanceledHistoryFragment.class, R.id.lytRetry));
    }

    @Test
    public void loadMoreAsksForTheOrdersAfterThoseHeld() throws Exception {
        List<String> all = new ArrayList<>();
        // 21 orders, each inserted at index 0 so that all is newest first, the same order the list
        // uses.
        for (int i = 0; i < 21; i++) {
            all.add(0, canceled());
        }
        ActMain main = start();
        // The first page holds 10 rows and each load-more adds up to 10, so the list goes 10, 20,
        // then 21 with the last, oldest order.
        list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 10);
        refreshLayout(main, CanceledHistoryFragment.class).autoRefreshLoadMore();
        list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 20);
        refreshLayout(main, CanceledHistoryFragment.class).autoRefreshLoadMore();
        RecyclerView rows = list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 21);
        // Position 20 is past the visible rows. Scrolling and running the looper let RecyclerView
        // bind a holder for it, so row() finds a view there.
        rows.scrollToPosition(20);
        AppHost.run(100);
        tapRow(rows, 20);
        // all.get(20) is the first order created. It can only appear if the third request asked
        // for orders after the 20 already held.
        assertEquals(all.get(20), started(ActOrderReport.class, R.string.FrgTabHistoryCanceled)
                .getStringExtra(string(R.string.orderIdExtra)));
    }

    @Test
    public void failedLoadShowsRetryWhichLoadsAgain() throws Exception {
        // A running order exists, but the first list request for it fails.
        String doing = place(POINTS[0]);
        // Makes the doing tab's first list call answer 403, so its retry view shows instead of the
        // list.
        Backend.failNext("list/0/6", "403");
        ActMain main = start();
        AppHost.runUntil("the retry view", 3000, () -> shown(main, DoingOrdersFragment.class, R.id.lytRetry));
        page(main, DoingOrdersFragment.class).getView().findViewById(R.id.lytRetry).performClick();
        // Checked straight after the click, before the looper runs, so the loading view must show
        // at once. The request that follows then fills the list and hides retry.
        assertTrue(shown(main, DoingOrdersFragment.class, R.id.lytLoadingOrders));
        RecyclerView rows = list(main, DoingOrdersFragment.class, R.id.rclDoingList, 1);
        assertTrue(AppHost.texts(rows).contains(code(doing)));
        assertFalse(shown(main, DoingOrdersFragment.class, R.id.lytRetry));
    }

    @Test
    public void emptyHistoryOffersANewOrderThroughTheNewOrderTab() {
        // No orders are created for this user, so all three history lists come back empty.
        ActMain main = start();
        AppHost.click(main, R.id.lytIncome);
        AppHost.runUntil("the empty views", 3000, () -> shown(main, DoingOrdersFragment.class, R.id.lytNoOrder)
                && shown(main, DoneOrdersFragment.class, R.id.lytNoOrder)
                && shown(main, CanceledHistoryFragment.class, R.id.lytNoOrder));
        // No gift was offered to this mobile, so the gift icon stays invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gift).getVisibility());   // no gift offered
        // The empty doing tab's own button moves the pager to page 3 and marks the start-service
        // cell as the selected one.
        page(main, DoingOrdersFragment.class).getView().findViewById(R.id.btnNewOrder).performClick();
        assertEquals(3, pager(main).getCurrentItem());
        assertMarked(main, R.id.lytStartService, R.id.imgStartService, R.drawable.ic_request_delivery_selected,
                R.id.txtStartService);
    }

    @Test
    public void historyTabViewRecreatedShowsItsPagesOrdersAndRefreshesAgain() throws Exception {
        // The codes are read before ActMain starts, so the wait below looks for text that is
        // already known.
        String done = code(done());
        String doing = code(place(POINTS[0]));
        String canceled = code(canceled());
        ActMain main = start();
        list(main, CanceledHistoryFragment.class, R.id.rclCanceledList, 1);
        // OrderHistoryFragment holds the three history tabs in its child manager. Detaching and
        // attaching it destroys and recreates its view and those tabs.
        Fragment history = page(main, OrderHistoryFragment.class);
        main.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        for (int type : new int[]{R.integer.orderHistoryTypeDoing, R.integer.orderHistoryTypeDone,
                R.integer.orderHistoryTypeCanceled}) {
            // Each tab's type comes from an integer resource read through getInteger and is passed
            // to loadOrders with 0 as the second argument.
            main.loadOrders(main.getResources().getInteger(type), 0);   // as on coming back (onNewIntent)
        }
        // All three orders show again, so the recreated tab views received the reloaded data.
        AppHost.runUntil("the orders in the recreated tabs", 3000,
                () -> AppHost.shows(main, doing) && AppHost.shows(main, done) && AppHost.shows(main, canceled));
        // Created after the recreation, so it only shows if the recreated canceled tab's refresh
        // still fetches from the server.
        String second = code(canceled());
        refreshLayout(main, CanceledHistoryFragment.class).autoRefresh();
        AppHost.runUntil("the refreshed list", 3000, () -> AppHost.shows(main, second));
    }

    // ------------------------------------------------------------------ J2, J3 start-up hand-offs

    @Test
    public void startUpResumesTheOrderStillSearching() throws Exception {
        // Only a searching order exists, and ActMain hands off to the search screen without any
        // tap.
        String searching = place(POINTS[0]);
        start();
        // The next activity the app starts, waited for up to 3000 ms.
        Activity search = AppHost.next(3000);
        assertEquals(ActSearchPeyk.class, search.getClass());
        assertEquals(searching, search.getIntent().getStringExtra(string(R.string.orderIdExtra)));
        // The came-from extra names ActMain, which is how the search screen knows where it was
        // opened from.
        assertEquals(string(R.string.ActMain),
                search.getIntent().getStringExtra(string(R.string.activityCameFromExtra)));
    }

    @Test
    public void startUpWithoutSearchingOrderOpensLastUnratedOrderForRating() throws Exception {
        // A done order and no searching one, so start-up opens the report for that order instead
        // of the search screen.
        String done = done();
        start();
        Activity report = AppHost.next(3000);
        assertEquals(ActOrderReport.class, report.getClass());
        assertEquals(done, report.getIntent().getStringExtra(string(R.string.orderIdExtra)));
        // The report shows the completed text used when rating, not the done text seen when opened
        // from the history tab.
        AppHost.runUntil("the rating-mode text", 3000,
                () -> AppHost.shows(report, string(R.string.orderCompletedDescriptionTextView)));
    }

    // ------------------------------------------------------------------ J9 gift

    @Test
    public void giftIconOffersTheGiftAndOpensTheClaimScreen() {
        // Offered through the backend before the screen starts, so ActMain's gift check at launch
        // finds it.
        Backend.offerGift(mobile, "هدیه آزمون", "یک بسته رایگان");
        ActMain main = start();
        // The icon only appears once the gift check has answered.
        AppHost.runUntil("the gift icon", 3000, () -> main.findViewById(R.id.gift).isShown());
        AppHost.click(main, R.id.gift);
        // The dialog shown by the click is the latest one. Its title and message must be the two
        // strings offered above.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("هدیه آزمون", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("یک بسته رایگان", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // getGift in the offer dialog opens ActGetGift.
        dialog.findViewById(R.id.getGift).performClick();
        assertEquals(ActGetGift.class, AppHost.next(1000).getClass());
    }

    @Test
    public void giftAlreadyOrderedShowsTheShareDialog() throws Exception {
        Backend.offerGift(mobile, "هدیه آزمون", "یک بسته رایگان");
        // The gift is claimed here through the API with a destination, so the server treats it as
        // ordered before the screen ever starts.
        GiftService gifts = new ApiFactory(AppHost.app()).createGiftService();
        AddressRequest to = new AddressRequest();
        to.setLat("35.7575");
        to.setLng("51.41");
        to.setAddress("میدان ونک");
        to.setName("گیرنده");
        to.setMobile(mobile);
        DestinationRequest request = new DestinationRequest();
        // The gift id comes from a first checkGift. A second call after submitGiftOrder returns
        // the on-hold message that the dialog must now show.
        request.setId(gifts.checkGift().execute().body().getData().getId());
        request.setDestination(to);
        gifts.submitGiftOrder(request).execute();
        String onHold = gifts.checkGift().execute().body().getData().getOnholdMessage();

        ActMain main = start();
        AppHost.runUntil("the gift icon", 3000, () -> main.findViewById(R.id.gift).isShown());
        AppHost.click(main, R.id.gift);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("هدیه آزمون", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The message is now the on-hold text rather than the offer text, while the title is
        // unchanged.
        assertEquals(onHold, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // gotit only closes the dialog. After 200 ms of looper time no activity has been started.
        dialog.findViewById(R.id.gotit).performClick();
        assertFalse(dialog.isShowing());
        AppHost.run(200);
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ J11 new order

    @Test
    public void newOrderButtonOpensTheNewOrderScreen() {
        ActMain main = start();
        AppHost.run(600);   // the page listeners arrive after 500 ms
        // Clicked after the 600 ms wait, so the button's listener is already in place when the
        // click lands.
        newOrderButton(main).performClick();
        assertEquals(ActNewOrder.class, AppHost.next(1000).getClass());
    }

    @Test
    public void refusedPermissionUnlocksTheButtonAndAGrantGoesOn() {
        // Denied after setUp granted everything, so the new-order click has to ask for location.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActMain main = start();
        AppHost.run(600);
        View button = newOrderButton(main);
        View progress = page(main, NewOrderFragment.class).getView().findViewById(R.id.prgRequestDelivery);
        button.performClick();
        // After the click the button is locked and the progress shows while the permission request
        // with code 101 is pending.
        assertFalse(button.isClickable());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The result is delivered by calling the callback directly. A denial unlocks the button,
        // hides the progress and starts nothing.
        main.onRequestPermissionsResult(101, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(button.isClickable());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // With 0 as cameFrom, started() reads only the intents already started and returns null
        // when none match.
        assertEquals(null, started(ActNewOrder.class, 0));

        // The second attempt is granted. Permissions are granted in the app before the result
        // arrives, so a fresh check by the screen also passes.
        button.performClick();
        AppHost.grantPermissions();
        main.onRequestPermissionsResult(101, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(started(ActNewOrder.class, 0) != null);
    }

    @Test
    public void playServicesNotConnectedOffersTheStoreOrUnlocks() {
        ActMain main = start();
        AppHost.run(600);
        // Turned off only after start and the listener wait. tearDown restores it.
        G.appReady = false;
        View button = newOrderButton(main);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // btnNo closes the dialog and unlocks the button, so the button can be pressed again
        // below.
        dialog.findViewById(R.id.btnNo).performClick();
        assertTrue(button.isClickable());

        button.performClick();
        dialog = ShadowDialog.getLatestDialog();
        // btnYes starts an ACTION_VIEW intent. Its data ends with the details query for the
        // package name held in resources.
        dialog.findViewById(R.id.btnYes).performClick();
        Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + string(R.string.googlePlayServicePackageName)));
    }

    // ------------------------------------------------------------------ J12 tabs and back

    @Test
    public void bottomBarSwitchesAndMarksTabsAndBackReturnsWarnsThenExits() throws Exception {
        ActMain main = start();
        // Pager pages are 0 profile, 1 support, 2 income and 3 start service, as these clicks and
        // the later back press show.
        AppHost.click(main, R.id.lytIncome);
        assertEquals(2, pager(main).getCurrentItem());
        assertMarked(main, R.id.lytIncome, R.id.imgIncome, R.drawable.ic_reports_selected, R.id.txtIncome);
        AppHost.click(main, R.id.lytSupport);
        assertEquals(1, pager(main).getCurrentItem());
        assertMarked(main, R.id.lytSupport, R.id.imgSupport, R.drawable.ic_support_selected, R.id.txtSupport);
        AppHost.click(main, R.id.lytUserProfile);
        assertEquals(0, pager(main).getCurrentItem());
        assertMarked(main, R.id.lytUserProfile, R.id.imgUserProfile, R.drawable.ic_user_profile_selected,
                R.id.txtUserProfile);


        // Back from a page other than 3 returns to page 3 and does not exit.
        main.onBackPressed();
        assertEquals(3, pager(main).getCurrentItem());
        assertMarked(main, R.id.lytStartService, R.id.imgStartService, R.drawable.ic_request_delivery_selected,
                R.id.txtStartService);
        Thread.sleep(2100);   // the exit check reads the real clock
        // The sleep puts this press more than 2 s after the previous one, so it only shows the
        // exit toast. The next press comes at once and finishes the activity.
        main.onBackPressed();
        assertTrue(AppHost.shows(main, string(R.string.toastExitAlert)));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static ActMain start() {
        // Cast because some tests call ActMain-only methods such as loadOrders.
        return (ActMain) AppHost.launch(ActMain.class);
    }

    private static OrderService orders() {
        // A new OrderService is built from the app context on each call.
        return new ApiFactory(AppHost.app()).createOrderService();
    }

    /** Places a cash order a few hundred metres from the point, as ActFinalizeOrder builds it. */
    private String place(double[] at) throws IOException {
        // Sender and receiver both use the signed-up mobile.
        SenderAddress from = new SenderAddress();
        from.setLat(String.valueOf(at[0]));
        from.setLng(String.valueOf(at[1]));
        from.setAddress("مبدا آزمون");
        from.setName("فرستنده");
        from.setMobile(mobile);
        OrderAddress to = new OrderAddress();
        // The destination is 0.003 degrees north and 0.003 east of the point.
        to.setLat(String.valueOf(at[0] + 0.003));
        to.setLng(String.valueOf(at[1] + 0.003));
        to.setAddress("مقصد آزمون");
        to.setName("گیرنده");
        to.setMobile(mobile);
        OrderOptions options = new OrderOptions();
        // The option values come from the app's own constant strings, so the request carries the
        // same values the app uses.
        options.setHasInsurance(string(R.string.constHasNotInsurance));
        options.setHasReturn(string(R.string.constHasNotReturn));
        options.setPaymentType(string(R.string.constPaymentTypeCache));
        options.setWhoPayed(string(R.string.constPayedBySender));
        DeviceInfo extra = new DeviceInfo();
        // nanoTime gives each order a different checksum during the run.
        extra.setChecksum(String.valueOf(System.nanoTime()));
        OrderRequest request = new OrderRequest();
        request.setSource(from);
        request.setDestination(to);
        request.setOrder(options);
        request.setPackageInfo(new PackageInfo());
        request.setExtra(extra);
        String id = orders().createOrder(request).execute().body().getData().getId();
        // The id is recorded before returning, so tearDown cancels it even if the test fails
        // later.
        placed.add(id);
        return id;
    }

    /** An order a courier has taken (the search screen's poll assigns the nearest free one). */
    private String withCourier() throws IOException {
        // Tries each point in turn. An order whose deliveries answer is anything but "0" has a
        // courier.
        for (double[] at : POINTS) {
            String id = place(at);
            if (!"0".equals(orders().fetchOrderDeliveries(string(R.string.getPropertyOrders) + id + "/deliveries_")
                    .execute().body().getData().getDeliveries())) {
                return id;
            }
            // Canceled at once so that a courier-less order does not stay searching. Its id stays
            // in placed, so tearDown cancels it again.
            orders().cancelOrder(string(R.string.cancelOrders) + id).execute();
        }
        // Reached only when the order at every point came back without a courier.
        throw new AssertionError("no free courier near the service points");
    }

    /** A delivered order: four tracking polls take it from the courier's start to the destination. */
    private String done() throws IOException {
        String id = withCourier();
        for (int i = 0; i < 4; i++) {
            // The answers are not read. Only the four calls themselves matter for moving the order
            // on.
            orders().fetchCurrentDeliveryInfo(string(R.string.currentDeliveryInfo) + id).execute();
        }
        return id;
    }

    private String canceled() throws IOException {
        // Always at the first point, so the order uses that area.
        String id = place(POINTS[0]);
        orders().cancelOrder(string(R.string.cancelOrders) + id).execute();
        return id;
    }

    /** The order's code as the list shows it. */
    private static String code(String id) throws IOException {
        String code = orders().fetchOrderDetails(id).execute().body().getData().getOrder().getCode();
        // Formatted with TextFormatter, the same way the rows are compared, so contains() on the
        // row texts can match.
        return new TextFormatter().format(code);
    }

    /** The first fragment of the class, looked up in the pages' own managers too (history tabs). */
    private static <T extends Fragment> T page(ActMain main, Class<T> cls) {
        // all grows while it is being walked: each added fragment's children are appended, giving
        // a breadth-first search. The index loop allows this, whereas a for-each over a list that
        // grows would throw ConcurrentModificationException.
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (cls.isInstance(all.get(i))) {
                return cls.cast(all.get(i));
            }
            // Only added fragments have their children searched.
            if (all.get(i).isAdded()) {
                all.addAll(all.get(i).getChildFragmentManager().getFragments());
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static boolean shown(ActMain main, Class<? extends Fragment> cls, int id) {
        // Only VISIBLE counts. INVISIBLE and GONE both give false.
        return page(main, cls).getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static MaterialRefreshLayout refreshLayout(ActMain main, Class<? extends Fragment> cls) {
        return page(main, cls).getView().findViewById(R.id.refreshLayout);
    }

    /** Whether the pull-to-refresh or load-more indicator shows. */
    private static boolean spinning(MaterialRefreshLayout refresh) {
        // Looks at direct children only, so a ProgressBar nested deeper is not seen.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ProgressBar && refresh.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the page's list is visible with n rows laid out, and returns it. */
    private static RecyclerView list(ActMain main, Class<? extends Fragment> cls, int id, int n) {
        // The view is looked up once, and the condition re-checks that same instance on each pass.
        RecyclerView rows = page(main, cls).getView().findViewById(id);
        // Needs exactly n items, so a list that overshoots n fails by timeout. childCount > 0
        // makes sure rows have been laid out before the caller taps them.
        AppHost.runUntil(n + " rows in " + cls.getSimpleName(), 3000, () -> shown(main, cls, R.id.lytOrdersList)
                && rows.getAdapter() != null && rows.getAdapter().getItemCount() == n && rows.getChildCount() > 0);
        return rows;
    }

    private static View row(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, and
        // this line then throws. That is why the load-more test scrolls first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapRow(RecyclerView rows, int position) {
        row(rows, position).findViewById(R.id.lytRoot).performClick();
    }

    /**
     * The started intent for the class with the came-from extra (cameFrom 0: any), skipping others
     * (start-up hand-offs, permission prompts); with cameFrom 0 only those started already, else null.
     */
    private static Intent started(Class<? extends Activity> cls, int cameFrom) {
        // A one-element array because the lambda can only capture effectively final locals but
        // must hand back the match.
        Intent[] hit = new Intent[1];
        BooleanSupplier found = () -> {
            Intent i;
            // Drains the started queue. Intents that do not match are dropped and cannot be found
            // by a later call.
            while ((i = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) && (cameFrom == 0
                        || string(cameFrom).equals(i.getStringExtra(string(R.string.activityCameFromExtra))))) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        };
        if (cameFrom == 0) {
            // With 0, there is a single pass and no waiting.
            found.getAsBoolean();
        } else {
            // runUntil repeats found, and each pass reads only the intents started since the
            // previous pass.
            AppHost.runUntil(cls.getSimpleName() + " to start", 2000, found);
        }
        return hit[0];
    }

    private static View newOrderButton(ActMain main) {
        return page(main, NewOrderFragment.class).getView().findViewById(R.id.btnNewOrder);
    }

    private static ViewPager pager(ActMain main) {
        return main.findViewById(R.id.vpgMainFragments);
    }

    /** The icon's resource; looked up in its bar cell, as a page reuses the profile icon's id. */
    private static int drawable(ActMain main, int cellId, int imageId) {
        ImageView icon = main.findViewById(cellId).findViewById(imageId);
        // The Robolectric shadow reports the resource id the drawable was created from, so it can
        // be compared with the selected-icon id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The tab's icon is its selected one and only its text is green. */
    private static void assertMarked(ActMain main, int cellId, int imageId, int selected, int textId) {
        assertEquals(selected, drawable(main, cellId, imageId));
        int green = ContextCompat.getColor(main, R.color.colorGreen);
        // Exactly the given text must be green, and the other three must not be.
        for (int t : new int[]{R.id.txtIncome, R.id.txtStartService, R.id.txtSupport, R.id.txtUserProfile}) {
            assertEquals(t == textId, ((TextView) main.findViewById(t)).getCurrentTextColor() == green);
        }
    }
}
