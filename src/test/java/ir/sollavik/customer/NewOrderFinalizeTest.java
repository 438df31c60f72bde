/*
 * Drives ActFinalizeOrder under Robolectric. open builds the screen from a Gson order JSON passed
 * as an extra, and each test uses the switches, seek bar, gift-card sheet or request button, then
 * compares the shown texts with answers fetched from the same backend through the app's own
 * ApiFactory services. Expected prices are never fixed numbers: serverCost asks the price endpoint
 * with the same options and formats the answer as the screen does. submit presses the request
 * button, waits for the courier-search intent and re-reads the order from the server with kept, so
 * the checks cover what was actually stored. Two tests hold the lock on Backend.class to keep a
 * request waiting past the app's read timeout.
 */
package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;
import ir.sollavik.customer.Activities.ActFinalizeOrder;
import ir.sollavik.customer.Activities.ActIncreaseCredit;
import ir.sollavik.customer.Activities.ActNewOrder;
import ir.sollavik.customer.Activities.ActSearchPeyk;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.response.CostResponse;
import ir.sollavik.customer.api.response.delivery.DeliveryDetails;
import ir.sollavik.customer.api.response.delivery.DeliveryDetailsResponse;
import ir.sollavik.customer.model.request.CodeRequest;
import ir.sollavik.customer.model.request.DeliveryRequest;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.OrderOptions;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.PackageInfo;
import ir.sollavik.customer.model.request.order.SenderAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order review screen (ActFinalizeOrder): price, gift card, credit, voice note and submit. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderFinalizeTest {

    /**
     * The same "lat,lng" strings serve the price requests whole and, once split, the order's
     * coordinates.
     */
    private static final String FROM = "32.6575,51.6777", TO = "32.6443,51.6670";   // Isfahan
    /**
     * Static so it lasts across test instances in the same JVM. open sets it after the first
     * warm-up build.
     */
    private static boolean warm;
    private String mobile;

    @After
    public void settle() {
        AppHost.settle();
    }

    @Before
    public void setUp() throws IOException {
        // A sign-up per test, so Backend.setCredit calls apply only to this test's user.
        mobile = AppHost.signUp();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void priceFollowsInsuranceReturnAndDeclaredValue() throws IOException {
        // With no options or package the screen starts from its defaults, which the first
        // expectation matches: no insurance, step 0, no return.
        Activity a = open(order(null, null));
        awaitCost(a);
        // Every expectation asks the server for the price with the same flags, so agreement is
        // tested rather than an amount.
        assertEquals(serverCost(false, 0, false), text(a, R.id.txtOrderCost));

        a.findViewById(R.id.swtReturn).performClick();
        awaitCost(a);
        assertEquals(serverCost(false, 0, true), text(a, R.id.txtOrderCost));

        a.findViewById(R.id.swtInsurance).performClick();
        awaitCost(a);
        // Turning insurance on also moves the declared-value step from 0 to 3, as the expected
        // price shows.
        assertEquals(serverCost(true, 3, true), text(a, R.id.txtOrderCost));

        SeekBar bar = a.findViewById(R.id.skbOrderPrice);
        // The listener is called around setProgress in the same order a real drag would call it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        // Step 50 shows as 5,000,000, so each step is 100,000. Step 12 gives the 1,200,000 seen in
        // the reopened-order test.
        assertTrue(text(a, R.id.txtPackagePrice).startsWith("5,000,000 "));
        awaitCost(a);
        assertEquals(serverCost(true, 50, true), text(a, R.id.txtOrderCost));
    }

    @Test
    public void giftCodeTypedThenPickedLowersThePrice() throws IOException {
        Activity a = open(order(null, null));
        awaitCost(a);
        // The price before any card is read first, to compute the expected discount.
        int cost = serverCostValue(false, 0, false);
        View row = addGiftCard(a, "gift5");
        assertTrue(((TextView) row.findViewById(R.id.txtGiftCardTitle)).getText().toString().contains("5000"));
        // Picking the row applies the card, and 600 ms lets the shown cost catch up.
        row.findViewById(R.id.lytGiftCardItems).performClick();
        AppHost.run(600);
        // The shown cost drops by 5000 and the old price moves to txtOldCost. A cost of 12000, for
        // example, would show 7,000 with 12,000 as the old cost.
        assertEquals(fmt(cost - 5000), text(a, R.id.txtOrderCost));
        assertEquals(fmt(cost), text(a, R.id.txtOldCost));
        // The server kept 5000 as the card's price on the submitted order.
        assertEquals("5000", submit(a).getGiftCardPrice());
    }

    @Test
    public void shortCreditOpensTopUpAndComingBackRereadsIt() {
        // 1000 is below this order's price, so paying by credit falls short.
        Backend.setCredit(mobile, 1000);
        Activity a = open(order(null, null));
        awaitCost(a);
        // Switching to credit expands the credit panel, shows the shortfall text and locks the
        // request button.
        a.findViewById(R.id.swtPayType).performClick();
        assertTrue(((ExpandableRelativeLayout) a.findViewById(R.id.lytPayTypCredit)).isExpanded());
        assertEquals(AppHost.string(R.string.notEnoughCreditTextView), text(a, R.id.txtCreditDescription));
        assertFalse(a.findViewById(R.id.btnRequestPeyk).isClickable());

        a.findViewById(R.id.txtIncreaseCredit).performClick();
        // Top-up opens ActIncreaseCredit and finishes this screen.
        Activity topUp = AppHost.next(3000);
        assertEquals(ActIncreaseCredit.class, topUp.getClass());
        assertTrue(a.isFinishing());
        Backend.setCredit(mobile, 50000);   // what a paid top-up does
        // Back from top-up starts a new ActFinalizeOrder. It reads the credit again and keeps
        // credit payment selected.
        topUp.findViewById(R.id.imgBack).performClick();

        Activity back = AppHost.next(3000);
        assertEquals(ActFinalizeOrder.class, back.getClass());
        awaitCost(back);
        assertEquals("50,000 " + AppHost.string(R.string.priceUnitTextView), text(back, R.id.txtUserCredit));
        assertTrue(((Checkable) back.findViewById(R.id.swtPayType)).isChecked());
        assertEquals(AppHost.string(R.string.youWillPayByCreditTextView), text(back, R.id.txtCreditDescription));
    }

    @Test
    public void gatewayReturnLinkReopensTheOrderStillShort() throws IOException {
        Backend.setCredit(mobile, 1000);
        Activity a = open(order(null, null));
        awaitCost(a);
        a.findViewById(R.id.swtPayType).performClick();
        a.findViewById(R.id.txtIncreaseCredit).performClick();
        // 30000 is entered and submitted. The intent started next carries a URL, whose page is
        // fetched over HTTP for its first href.
        Activity topUp = AppHost.next(3000);
        ((EditText) topUp.findViewById(R.id.edtCreditAmount)).setText("30000");
        topUp.findViewById(R.id.btnIncreaseCredit).performClick();
        String page;
        try (InputStream in = new URL(AppHost.started(10000).getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());

        // The return link is sent the way a browser would send it. Resolving it must land on
        // ActIncreaseCredit, so the app claims that link.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(browser, 0);
        assertEquals(ActIncreaseCredit.class.getName(), target.activityInfo.name);
        // Launched with the resolved class set explicitly.
        AppHost.launch(browser.setClassName(AppHost.app(), target.activityInfo.name));
        Activity back = AppHost.next(3000);
        assertEquals(ActFinalizeOrder.class, back.getClass());
        String extra = AppHost.string(R.string.newOrderModelObjectExtra);
        // The order JSON is handed on unchanged through the gateway round trip.
        assertEquals(topUp.getIntent().getStringExtra(extra), back.getIntent().getStringExtra(extra));
        AppHost.runUntil("the credit check", 5000,
                () -> text(back, R.id.txtCreditDescription).equals(AppHost.string(R.string.notEnoughCreditTextView)));
        assertEquals("1,000 " + AppHost.string(R.string.priceUnitTextView), text(back, R.id.txtUserCredit));
    }

    @Test
    public void recordedVoiceNoteTravelsWithTheOrder() throws IOException {
        // All permissions granted, so the click goes straight to the recorder. The permission test
        // below covers the missing cases.
        AppHost.grantPermissions();
        Activity a = open(order(null, null));
        awaitCost(a);
        a.findViewById(R.id.imgVoiceRecorder).performClick();
        ShadowActivity.IntentForResult recording = shadowOf(a).getNextStartedActivityForResult();
        // The recorder is built from the exact intent, and its result is fed back to the screen by
        // hand with receiveResult.
        Activity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, recording.intent).setup().get();
        shadowOf(a).receiveResult(recording.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        // The file named in the intent's filePath extra must hold more than 44 bytes.
        byte[] recorded = Files.readAllBytes(new File(recording.intent.getStringExtra("filePath")).toPath());
        assertTrue(recorded.length > 44);
        // The order handed back to ActNewOrder carries those exact bytes in base64 under
        // order.voice. The MIME decoder accepts line breaks in the text.
        assertArrayEquals(recorded, Base64.getMimeDecoder().decode(sentOrder(a).getAsJsonObject("order").get("voice").getAsString()));
    }

    @Test
    public void submitSendsTheOrderAndOpensCourierSearch() throws IOException {
        Activity a = open(order(null, null));
        awaitCost(a);
        a.findViewById(R.id.swtReturn).performClick();
        awaitCost(a);
        // Return is on, insurance stays off and who-pays is switched. The values read back below
        // are what the server stored for these choices.
        a.findViewById(R.id.swtWhoPay).performClick();
        ((EditText) a.findViewById(R.id.edtOrderDescription)).setText("زنگ نزنید");

        DeliveryDetails sent = submit(a);
        assertTrue(a.isFinishing());
        assertEquals("میدان نقش جهان", sent.getSourceAddress());
        assertEquals("09132222222", sent.getDestinationAddressMobile());
        assertEquals("1", sent.getHasReturn());
        assertEquals("2", sent.getHasInsurance());
        assertEquals("1", sent.getPaymentType());
        assertEquals("2", sent.getWhoPayed());
        assertEquals("زنگ نزنید", sent.getComment());
        // The stored cost equals the server's price for return only.
        assertEquals(serverCostValue(false, 0, true), Integer.parseInt(sent.getCost()));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void refusedCostShowsServerMessageAndNeverLooksLikeAPrice() throws IOException {
        // The destination latitude is replaced so the point falls outside the service area.
        String away = "20.6443";   // a destination outside the service area
        // "32.6443" occurs in the JSON only as the destination latitude, so replace changes only
        // that field.
        Activity a = open(order(null, null).replace(TO.split(",")[0], away));
        // The expected refusal is fetched from the server for the same outside destination.
        String refusal = costAnswer(away + "," + TO.split(",")[1], false, 0, false).getMessage();
        AppHost.runUntil("the server's refusal", 3000, () -> AppHost.shows(a, refusal));
        // the placeholder numbers run out into the wait text (the counter runs on real time)
        AppHost.runUntil("the wait text", 30000, () -> text(a, R.id.txtOrderCost).equals(AppHost.string(R.string.pleaseWaite)));
        // The request button stays locked.
        assertFalse(a.findViewById(R.id.btnRequestPeyk).isClickable());
    }

    @Test
    public void reopenedOrderKeepsItsOptionsButNotItsGiftCard() throws IOException {
        // Options as a reopened order carries them, gift card code included.
        OrderOptions options = new OrderOptions();
        options.setHasInsurance("1");
        options.setHasReturn("1");
        options.setPaymentType("1");
        options.setWhoPayed("2");
        options.setComment("طبقه دوم");
        options.setGiftCardCode("GIFT10");
        PackageInfo pack = new PackageInfo();
        // 1,250,000 shows as step 12 and 1,200,000, so the value is rounded down to whole 100,000
        // steps.
        pack.setPrice("1250000");
        Activity a = open(order(options, pack));
        awaitCost(a);
        assertEquals(12, ((SeekBar) a.findViewById(R.id.skbOrderPrice)).getProgress());
        assertTrue(text(a, R.id.txtPackagePrice).startsWith("1,200,000 "));
        assertEquals("طبقه دوم", text(a, R.id.edtOrderDescription));

        DeliveryDetails sent = submit(a);   // a kept card the user doesn't own would be refused
        assertEquals("1", sent.getHasInsurance());
        assertEquals("1", sent.getHasReturn());
        assertEquals("2", sent.getWhoPayed());
        // "0" means the reopened card was not applied.
        assertEquals("0", sent.getGiftCardPrice());
        // The stored cost uses step 12, not the 1,250,000 the order came with.
        assertEquals(serverCostValue(true, 12, true), Integer.parseInt(sent.getCost()));
    }

    @Test
    public void giftCardCodesChecksAndACardOverTheCostMakesTheOrderFree() throws IOException {
        // Zero credit, so only a free order can go by credit.
        Backend.setCredit(mobile, 0);
        Activity a = open(order(null, null));
        awaitCost(a);
        a.findViewById(R.id.lytDiscount).performClick();
        // An empty code gives a toast without asking the server.
        a.findViewById(R.id.btnSubmitGiftCode).performClick();
        assertTrue(AppHost.shows(a, AppHost.string(R.string.toastEnterGiftCardCode)));
        ((EditText) a.findViewById(R.id.edtGiftCardCode)).setText("NOGIFT");
        a.findViewById(R.id.btnSubmitGiftCode).performClick();
        // The expected refusal is fetched from the server for the same code.
        String refusal = verifyMessage("NOGIFT");
        AppHost.runUntil("the server's refusal", 3000, () -> AppHost.shows(a, refusal));

        // GIFT20 covers more than the price, so the cost reads as free and the price unit hides.
        addGiftCard(a, "GIFT20").findViewById(R.id.lytGiftCardItems).performClick();
        AppHost.run(600);
        assertEquals(AppHost.string(R.string.freeCostTextView), text(a, R.id.txtOrderCost));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txtCostPriseUnit).getVisibility());
        a.findViewById(R.id.swtPayType).performClick();   // no credit, but nothing to pay
        assertEquals(AppHost.string(R.string.orderIsFreeTextView), text(a, R.id.txtCreditDescription));
        DeliveryDetails sent = submit(a);
        // Values as the server stored them for a free order paid by credit.
        assertEquals("2", sent.getPaymentType());
        assertEquals("1", sent.getWhoPayed());
    }

    @Test
    public void eachNewPriceIsCheckedAgainstTheCreditAndCashNeedsNoCredit() throws IOException {
        // Credit equals exactly the basic price, so credit payment is enough at first.
        Backend.setCredit(mobile, serverCostValue(false, 0, false));
        Activity a = open(order(null, null));
        awaitCost(a);
        View whoPays = a.findViewById(R.id.lytWhoPay);
        a.findViewById(R.id.swtPayType).performClick();
        assertEquals(AppHost.string(R.string.youWillPayByCreditTextView), text(a, R.id.txtCreditDescription));
        // Paying by credit hides the who-pays row.
        assertEquals(View.INVISIBLE, whoPays.getVisibility());
        assertTrue(a.findViewById(R.id.btnRequestPeyk).isClickable());

        a.findViewById(R.id.swtReturn).performClick();   // the return trip costs more than the credit
        AppHost.runUntil("the credit check", 5000,
                () -> text(a, R.id.txtCreditDescription).equals(AppHost.string(R.string.notEnoughCreditTextView)));
        // An extra 500 ms lets the button state settle after the text changed.
        AppHost.run(500);
        assertFalse(a.findViewById(R.id.btnRequestPeyk).isClickable());
        assertTrue(a.findViewById(R.id.txtIncreaseCredit).isShown());

        // Back to cash: the panel collapses, who-pays returns and the button unlocks despite the
        // shortfall.
        a.findViewById(R.id.swtPayType).performClick();
        assertFalse(((ExpandableRelativeLayout) a.findViewById(R.id.lytPayTypCredit)).isExpanded());
        assertEquals(View.VISIBLE, whoPays.getVisibility());
        assertTrue(a.findViewById(R.id.btnRequestPeyk).isClickable());
    }

    @Test
    public void voiceRecorderAsksForEachMissingPermissionFirst() {
        // No grantPermissions here, so storage and audio are both missing.
        Activity a = open(order(null, null));
        awaitCost(a);
        a.findViewById(R.id.imgVoiceRecorder).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Only storage is granted, so the next click asks for audio alone.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.imgVoiceRecorder).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        ShadowActivity.IntentForResult started;
        // Drains the queue. Every entry must be a permission request without a component.
        while ((started = shadowOf(a).getNextStartedActivityForResult()) != null) {
            assertNull(started.intent.getComponent());   // permission requests only, no recorder
        }
    }

    @Test
    public void refusedSubmitClosesTheWaitDialogAndStays() {
        Activity a = open(order(null, null));
        awaitCost(a);
        // The next orders/new call fails with 400. The screen must show the server's message,
        // close the wait dialog and not move on.
        Backend.failNext("orders/new", "400");
        a.findViewById(R.id.btnRequestPeyk).performClick();
        AppHost.runUntil("the server's message", 3000, () -> AppHost.shows(a, "خطای آزمایشی سرور"));
        AppHost.run(1000);
        // The latest dialog is the wait dialog. No intent was started and the activity stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void orderWhoseAnswerWasLostIsFoundByItsChecksum() throws Exception {
        Activity a = open(order(null, null));
        awaitCost(a);
        // The server holds the request until the app's read timeout (10 s) gives up on the answer;
        // then it creates the order, as when the answer is lost on the way back.
        synchronized (Backend.class) {
            // Clicked while the lock is held. The loop then waits up to 20 s for the looper to
            // have work, meaning the app has reacted to the timeout.
            a.findViewById(R.id.btnRequestPeyk).performClick();
            AppHost.run(200);
            long end = System.currentTimeMillis() + 20000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
        Thread.sleep(300);   // the held request takes the backend first
        // The search screen got the id found by checksum, and the server holds an order with this
        // source address.
        assertEquals("میدان نقش جهان", kept(searchStarted()).getSourceAddress());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lostSubmitOfAnOrderNeverMadeClosesTheWaitDialog() throws Exception {
        Activity a = open(order(null, null));
        awaitCost(a);
        // The held request is refused, so the server never creates an order.
        Backend.failNext("orders/new", "400");   // the held request makes no order
        synchronized (Backend.class) {   // until the app's read timeout (10 s) gives up on it
            a.findViewById(R.id.btnRequestPeyk).performClick();
            // 11 s with the lock held is just past the 10 s read timeout.
            Thread.sleep(11000);
        }
        AppHost.run(1000);   // the lookup by checksum finds nothing
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** An order as ActNewOrder hands it on, with the options and package when reopened. */
    private static String order(OrderOptions options, PackageInfo pack) {
        SenderAddress source = new SenderAddress();
        // Fixed addresses and mobiles, so checks on the submitted order can compare against them.
        source.setLat(FROM.split(",")[0]);
        source.setLng(FROM.split(",")[1]);
        source.setAddress("میدان نقش جهان");
        source.setName("فرستنده");
        source.setMobile("09131111111");
        OrderAddress destination = new OrderAddress();
        destination.setLat(TO.split(",")[0]);
        destination.setLng(TO.split(",")[1]);
        destination.setAddress("سی و سه پل");
        destination.setName("گیرنده");
        destination.setMobile("09132222222");
        OrderRequest order = new OrderRequest();
        order.setSource(source);
        order.setDestination(destination);
        // Null options and package stay null, and Gson leaves null fields out of the JSON by
        // default.
        order.setOrder(options);
        order.setPackageInfo(pack);
        return new Gson().toJson(order);
    }

    private static Activity open(String orderJson) {
        // The order travels as a JSON string under the app's resource-named extra key.
        Intent intent = new Intent(AppHost.app(), ActFinalizeOrder.class)
                .putExtra(AppHost.string(R.string.newOrderModelObjectExtra), orderJson);
        if (!warm) {
            // The first screen in a JVM can take longer (42 s seen) than the app's 10 s read
            // timeout while AppHost.launch holds the backend: load it once outside that hold.
            warm = true;
            // Built, set up and destroyed outside AppHost.launch, only on the first call in the
            // JVM.
            Robolectric.buildActivity(ActFinalizeOrder.class, intent).setup().destroy();
        }
        return AppHost.launch(intent);
    }

    /** Waits for a cost to arrive (it enables the request button) and to be shown (300 ms later). */
    private static void awaitCost(Activity a) {
        // Waits for both the button to unlock and the credit text to appear.
        AppHost.runUntil("the cost and the credit", 5000,
                () -> a.findViewById(R.id.btnRequestPeyk).isClickable() && !text(a, R.id.txtUserCredit).isEmpty());
        // 500 ms covers the 300 ms display delay given above.
        AppHost.run(500);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String fmt(int amount) {
        // Groups thousands with commas: 12000 becomes "12,000".
        return new DecimalFormat("#,###").format(amount);
    }

    private static CostResponse costAnswer(String to, boolean insured, int step, boolean withReturn) throws IOException {
        DeliveryRequest request = new DeliveryRequest();
        request.setOrigin(FROM);
        request.setDestination(to);
        // Flags are sent as "1" for yes and "2" for no, matching the values these tests read back.
        request.setHasInsurance(insured ? "1" : "2");
        request.setPrice(String.valueOf(step));
        request.setHasReturn(withReturn ? "1" : "2");
        // body() is read without a status check. An unsuccessful answer gives null, and the
        // callers then throw.
        return new ApiFactory(AppHost.app()).createMapService().calculatePrice(request).execute().body();
    }

    private static int serverCostValue(boolean insured, int step, boolean withReturn) throws IOException {
        // data.cost is parsed as an int.
        return Integer.parseInt(costAnswer(TO, insured, step, withReturn).getData().getCost());
    }

    /** The cost the server gives for these options, as the screen formats it. */
    private static String serverCost(boolean insured, int step, boolean withReturn) throws IOException {
        return fmt(serverCostValue(insured, step, withReturn));
    }

    /** The server's answer to a gift code that adds nothing (a wrong one). */
    private static String verifyMessage(String code) throws IOException {
        CodeRequest request = new CodeRequest();
        request.setCode(code);
        return new ApiFactory(AppHost.app()).createGiftCardService().verify(request).execute().body().getMessage();
    }

    /** Types the code in the gift-card sheet and returns the card's row once it is listed. */
    private static View addGiftCard(Activity a, String code) {
        a.findViewById(R.id.lytDiscount).performClick();
        ((EditText) a.findViewById(R.id.edtGiftCardCode)).setText(code);
        a.findViewById(R.id.btnSubmitGiftCode).performClick();
        // Waits for the verified toast, then for the first row, which is returned. The code just
        // entered is expected to be the only card listed.
        AppHost.runUntil("the verified toast", 3000, () -> AppHost.shows(a, AppHost.string(R.string.toastGiftCardVerified)));
        RecyclerView list = a.findViewById(R.id.rclGiftCardList);
        AppHost.runUntil("the card's row", 3000, () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** The order as the screen holds it, read from the back button's hand-over. */
    private static com.google.gson.JsonObject sentOrder(Activity a) {
        a.findViewById(R.id.imgBack).performClick();
        // The back button hands the order JSON to ActNewOrder, and that intent is read from the
        // started queue.
        Intent back = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ActNewOrder.class.getName(), back.getComponent().getClassName());
        return new JsonParser().parse(back.getStringExtra(AppHost.string(R.string.newOrderModelObjectExtra))).getAsJsonObject();
    }

    /** Waits for the courier search to start; returns the order id it got. */
    private static String searchStarted() {
        // The next started intent, waited for up to 3000 ms, must be the courier search.
        Intent started = AppHost.started(3000);
        assertEquals(ActSearchPeyk.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(AppHost.string(R.string.orderIdExtra));
    }

    /** Submits the order and returns it as the server keeps it. */
    private static DeliveryDetails submit(Activity a) throws IOException {
        a.findViewById(R.id.btnRequestPeyk).performClick();
        return kept(searchStarted());
    }

    /** The order with this id as the server keeps it. */
    private static DeliveryDetails kept(String id) throws IOException {
        DeliveryDetailsResponse kept = new ApiFactory(AppHost.app()).createOrderService().fetchOrderDetails(id).execute().body();
        // The body's result must be "200" before its order is returned.
        assertEquals("200", kept.getResult());
        return kept.getData().getOrder();
    }
}
