package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ir.sollavik.customer.Activities.ActAddFavoriteAddress;
import ir.sollavik.customer.Activities.ActFreeCredit;
import ir.sollavik.customer.Activities.ActGetGift;
import ir.sollavik.customer.Activities.ActIncreaseCredit;
import ir.sollavik.customer.Activities.ActManageAddresses;
import ir.sollavik.customer.Activities.ActManageGiftCards;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.response.GiftResponse;
import ir.sollavik.customer.api.service.GiftService;
import ir.sollavik.customer.dialog.GiftOrderedDialog;
import ir.sollavik.customer.dialog.GooglePlayServiceDialog;
import ir.sollavik.customer.fragment.AddressPickerFragment;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.CodeRequest;
import ir.sollavik.customer.model.request.IdRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite addresses, gift cards, credit top-up, free credit and the gift claim. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressesAndGiftsTest {

    /**
     * The number AppHost.signUp returned; used as the mobile on saved addresses, as the phone
     * typed into forms, and as the key for Backend.setCredit and Backend.offerGift.
     */
    private String mobile;
    /**
     * Copy of the static G.appReady taken before the test. Three tests set the flag, and with
     * false the new-address button shows GooglePlayServiceDialog instead of opening the form, so a
     * leftover value would change later tests in the same JVM.
     */
    private boolean appReady;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with an account whose mobile later steps and
        // helpers need.
        mobile = AppHost.signUp();
        appReady = G.appReady;
    }

    @After
    public void tearDown() {
        // Settles AppHost first, then restores the flag once nothing from the test can still read
        // it.
        AppHost.settle();
        G.appReady = appReady;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void favouriteAddressesListSearchRefreshAndLoadMore() throws Exception {
        // Twelve addresses are two more than the ten rows the first page shows, which leaves
        // exactly two for load-more.
        for (int i = 1; i <= 12; i++) {
            save("A" + i);
        }
        Activity screen = AppHost.launch(ActManageAddresses.class);
        // A12 was saved last, so seeing it among the first ten rows proves newest-first order.
        AppHost.runUntil("the first page, newest first", 10000, () -> rows(screen) == 10 && shown(screen, "A12"));
        AppHost.runUntil("the loading cover to go", 4000, () -> !screen.findViewById(R.id.lytLoading).isShown());

        // Fires the refresh layout's load-more, which appends the remaining two rows: 10 + 2 = 12.
        refresher(screen).autoRefreshLoadMore();
        AppHost.runUntil("the next page appended", 10000, () -> rows(screen) == 12);

        type(screen, R.id.edtSearchAddress, "A1");
        // Search filters the rows already loaded. Of A1…A12, only A1, A10, A11 and A12 contain
        // "A1"; A2 to A9 do not.
        assertEquals(4, rows(screen));                                  // A1, A10, A11, A12
        type(screen, R.id.edtSearchAddress, "");
        assertEquals(12, rows(screen));

        // A pull-to-refresh reloads from the first page. The list drops back to 10 rows, with the
        // new newest address B among them.
        save("B");
        refresher(screen).autoRefresh();
        AppHost.runUntil("the first page again, with the new address", 10000,
                () -> rows(screen) == 10 && shown(screen, "B"));
    }

    @Test
    public void deleteAddressAfterConfirm() throws Exception {
        save("Home");
        save("Work");
        Activity screen = AppHost.launch(ActManageAddresses.class);
        AppHost.runUntil("both addresses", 10000, () -> shown(screen, "Home") && shown(screen, "Work"));

        // Uses the helper to tap the Work row's delete icon and confirm with yes.
        deleteRow(screen, "Work", R.id.btnYes);
        AppHost.runUntil("the deleted message", 10000,
                () -> AppHost.shows(screen, AppHost.string(R.string.toastAddressDeleted)));
        assertFalse(shown(screen, "Work"));
        assertTrue(shown(screen, "Home"));
        // Reads the server's list as well, so the row cannot simply have been hidden locally.
        assertEquals("[Home]", serverTitles().toString());
    }

    @Test
    public void addFavouriteAddressFromTheList() throws Exception {
        // Needed because with the flag false, btnNewAddress only shows the Play services dialog
        // (see addAddressChecks).
        G.appReady = true;
        AppHost.grantPermissions();
        // Built with keep rather than launch, because the list must later be paused, stopped and
        // restarted by hand.
        ActivityController<ActManageAddresses> list = keep(new Intent(AppHost.app(), ActManageAddresses.class));
        AppHost.runUntil("the empty list", 10000, () -> list.get().findViewById(R.id.lytNoAddress).isShown());

        AppHost.click(list.get(), R.id.btnNewAddress);
        Activity add = AppHost.next(2000);
        // Pauses and stops the list the way it would be when covered by the add screen, so the
        // later restart goes through a real return.
        list.pause().stop();
        assertEquals(ActAddFavoriteAddress.class, add.getClass());
        AppHost.run(1500);                                              // the map gets ready
        // Tapping the pointer picks the map's current centre as the address point.
        AppHost.click(add, R.id.imgPointer);
        type(add, R.id.edtAddressTitle, "محل کار");
        type(add, R.id.edtAddress, "میدان ونک");
        type(add, R.id.edtAddressName, "علی");
        type(add, R.id.edtAddressPhone, mobile);
        AppHost.click(add, R.id.btnSubmitOrigin);
        AppHost.runUntil("the saved message", 10000, () -> AppHost.shows(add, AppHost.string(R.string.toastAddressSaved)));
        AppHost.runUntil("the screen to close", 3000, add::isFinishing);

        // Returning to the list must reload it on its own, because the new address exists only on
        // the server until then.
        list.restart().start().resume();
        AppHost.runUntil("the new address in the list", 10000, () -> shown(list.get(), "محل کار"));
        AddressDetails saved = serverAddresses().get(0);
        assertEquals("میدان ونک", saved.getAddress());
        // Tolerance 0.01 lets the stored latitude differ slightly from the camera centre.
        assertEquals(32.65, Double.parseDouble(saved.getLat()), 0.01);  // the map's centre when picked
    }

    @Test
    public void giftCardsListAndRedeemCode() {
        Activity screen = AppHost.launch(ActManageGiftCards.class);
        AppHost.runUntil("the empty list", 10000, () -> screen.findViewById(R.id.lytNoGiftList).isShown());

        // An empty code is refused locally with a toast; WRONG is then refused by the server, and
        // GIFT10 adds a card worth 10000.
        AppHost.click(screen, R.id.btnSubmitGiftCode);
        assertTrue(AppHost.shows(screen, AppHost.string(R.string.toastEnterGiftCardCode)));
        redeem(screen, "WRONG");
        AppHost.runUntil("the server's refusal", 10000, () -> AppHost.shows(screen, "کد کارت هدیه درست نیست"));
        redeem(screen, "GIFT10");
        AppHost.runUntil("the card in the list", 10000, () -> AppHost.shows(screen, "10000")
                && AppHost.shows(screen, AppHost.string(R.string.toastGiftCardVerified)));
        assertFalse(screen.findViewById(R.id.lytNoGiftList).isShown());
    }

    @Test
    public void increaseCreditOpensTheGatewayAndCreditStaysUnpaid() throws Exception {
        // The server credit is set, but the screen shows the value from the userCurrentCreditExtra
        // extra, formatted as 1,500 in Persian digits.
        Backend.setCredit(mobile, 1500);
        Activity screen = AppHost.launch(ActIncreaseCredit.class,
                AppHost.string(R.string.activityCameFromExtra), AppHost.string(R.string.ActMain),
                AppHost.string(R.string.userCurrentCreditExtra), "1500");
        assertTrue(AppHost.shows(screen, fa("1,500")));

        type(screen, R.id.edtCreditAmount, "20000");
        AppHost.click(screen, R.id.btnIncreaseCredit);
        // Waits for the screen to start an activity; the gateway is opened as an ACTION_VIEW
        // intent for a browser.
        Intent browser = AppHost.started(10000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8765/transaction/start/\\w+/user"));
        // Opening the gateway page directly, with no payment made, gives the failed-payment page;
        // the credit then stays 1500 and the screen stays open.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("پرداخت انجام نشد"));
        }
        assertEquals("1500", new ApiFactory(AppHost.app()).createUserService()
                .fetchUser(AppHost.string(R.string.propertiesUser) + "charge").execute().body().getData().getCredit());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void freeCreditSharesTheReferralCode() {
        // Stores both share texts in prefs before launch; the plain one is only displayed, and the
        // linked one goes into every share.
        PrefsManager prefs = new PrefsManager(AppHost.app());                // as ActSplash stores the options
        prefs.setShareText("سولاویک را به دوستانتان معرفی کنید");
        String link = "با سولاویک بفرستید: http://127.0.0.1:8765/version/download";
        prefs.setShareTextWithLink(link);
        Activity screen = AppHost.launch(ActFreeCredit.class, AppHost.string(R.string.userReferrerCodeExtra), "REF123");
        assertTrue(AppHost.shows(screen, "سولاویک را به دوستانتان معرفی کنید"));
        // Expected share body: the linked text, a newline, the shareReferrerCode string, a space,
        // then REF123.
        String text = link + "\n" + AppHost.string(R.string.shareReferrerCode) + " REF123";

        AppHost.click(screen, R.id.imgShareMore);
        Intent more = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals(text, more.getStringExtra(Intent.EXTRA_TEXT));

        // SMS sharing uses ACTION_VIEW with the text in the sms_body extra, not EXTRA_TEXT.
        AppHost.click(screen, R.id.imgShareToSms);
        Intent sms = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(text, sms.getStringExtra("sms_body"));

        AppHost.click(screen, R.id.imgShareToMail);
        // Mail goes through a chooser, so the SENDTO mailto intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        // No Telegram package is installed here, so the screen only shows a toast and starts
        // nothing; freeCreditSharesToTelegramWhenInstalled covers the other branch.
        AppHost.click(screen, R.id.imgShareToTelegram);
        assertTrue(AppHost.shows(screen, AppHost.string(R.string.toastTelegramIsNotInstalled)));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // Lets the Telegram toast clear first, so the copied message is the one found.
        quiet(screen);
        AppHost.click(screen, R.id.lytUserReferrerCode);
        assertTrue(AppHost.shows(screen, AppHost.string(R.string.toastReferrerCodeCopied)));
        // Tapping the referrer code must put exactly REF123 on the clipboard, without the share
        // text.
        assertEquals("REF123", ((ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void claimGift() throws Exception {
        // The offer is created on the server and read back with checkGift, so the stored gift id
        // matches the server's.
        Backend.offerGift(mobile, "هدیه آزمون", "یک هدیه برای شما");
        GiftService gifts = new ApiFactory(AppHost.app()).createGiftService();
        GiftResponse offer = gifts.checkGift().execute().body();
        PrefsManager prefs = new PrefsManager(AppHost.app());               // as ActMain stores the offer
        prefs.setGiftId(offer.getData().getId());
        prefs.setGiftTitle(offer.getData().getTitle());
        AppHost.grantPermissions();
        Activity gift = AppHost.launch(ActGetGift.class);

        // Gives the map time to become ready before the pointer is tapped.
        AppHost.run(1500);                                              // the map gets ready
        AppHost.click(gift, R.id.imgPointer);
        // imgSearchAddress leaving VISIBLE is the signal that the server has finished checking the
        // picked point.
        AppHost.runUntil("the point checked by the server", 10000, () -> gift.findViewById(R.id.imgSearchAddress).getVisibility() != View.VISIBLE);
        type(gift, R.id.edtAddress, "سی و سه پل");
        type(gift, R.id.edtAddressName, "علی");
        type(gift, R.id.edtAddressPhone, mobile);
        AppHost.click(gift, R.id.btnSubmitOrigin);
        AppHost.runUntil("the gift-ordered dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof GiftOrderedDialog);
        Dialog ordered = ShadowDialog.getLatestDialog();
        // The dialog must show the gift title stored in prefs above.
        assertTrue(AppHost.texts(ordered.getWindow().getDecorView()).contains("هدیه آزمون"));
        ordered.findViewById(R.id.gotit).performClick();
        assertTrue(gift.isFinishing());
        // Checking the offer again returns status 5, which shows the claim reached the server.
        assertEquals(5, gifts.checkGift().execute().body().getData().getStatus());
    }

    // ------------------------------------------------------------------ branches

    /** Deleting: "no" sends nothing; after "yes" the address stays gone from search, and load-more goes on without a gap. */
    @Test
    public void deletedAddressStaysGoneAndPagingStaysInStep() throws Exception {
        for (int i = 1; i <= 12; i++) {
            save("A" + i);
        }
        Activity screen = AppHost.launch(ActManageAddresses.class);
        AppHost.runUntil("the first page", 10000, () -> rows(screen) == 10);

        // Answering no must send nothing: after half a second A12 is still on the server.
        deleteRow(screen, "A12", R.id.btnNo);
        AppHost.run(500);
        assertTrue(serverTitles().contains("A12"));

        deleteRow(screen, "A12", R.id.btnYes);
        // The first page had 10 rows, so deleting one leaves 9.
        AppHost.runUntil("the row gone", 10000, () -> rows(screen) == 9);
        type(screen, R.id.edtSearchAddress, "A12");
        // Searching for A12 finds nothing, so the deleted row is gone from the data search
        // filters, not just hidden.
        assertEquals(0, rows(screen));
        type(screen, R.id.edtSearchAddress, "");

        // The server now holds A11…A1, that is 11 addresses, with A11…A3 (9) shown. A plain offset
        // of 10 would return only A1 and skip A2; the 11 rows expected here prove the next page
        // starts right after what is shown.
        refresher(screen).autoRefreshLoadMore();
        AppHost.runUntil("the rest appended", 10000, () -> rows(screen) == 11);
        type(screen, R.id.edtSearchAddress, "A2");
        // With A12 gone, only A2 contains "A2", so exactly one row matches, and that row is the
        // one a gap would have lost.
        assertEquals(1, rows(screen));
    }

    /** Adding: Play services first, then a point, then title, address, name, phone in this order; the server's refusal of the point is shown. */
    @Test
    public void addAddressChecks() throws Exception {
        // With the flag false, the button must show the Play services dialog and start nothing.
        G.appReady = false;
        AppHost.grantPermissions();
        Activity list = AppHost.launch(ActManageAddresses.class);
        AppHost.click(list, R.id.btnNewAddress);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GooglePlayServiceDialog);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        G.appReady = true;
        Activity add = AppHost.launch(ActAddFavoriteAddress.class,
                AppHost.string(R.string.activityCameFromExtra), AppHost.string(R.string.ActAddFavoriteAddress));
        AppHost.run(1500);
        // Submitting before any point is picked is refused first, before any field is checked.
        submitRefused(add, AppHost.string(R.string.toastSelectLocationForBookmark));
        panMap(add, 0, 0);                                              // outside the service area
        AppHost.click(add, R.id.imgPointer);
        type(add, R.id.edtAddress, "میدان ونک");
        type(add, R.id.edtAddressPhone, mobile);
        // The address and phone are filled but the title and name are empty. The title message
        // appearing proves the title is checked before the name.
        submitRefused(add, "لطفا عنوان آدرس را وارد کنید");
        type(add, R.id.edtAddressTitle, "خانه");
        type(add, R.id.edtAddress, "");
        submitRefused(add, "لطفا آدرس را وارد کنید");
        type(add, R.id.edtAddress, "میدان ونک");
        submitRefused(add, "لطفا نام را وارد کنید");
        type(add, R.id.edtAddressName, "علی");
        type(add, R.id.edtAddressPhone, "");
        submitRefused(add, "لطفا شماره تماس را وارد کنید");
        // None of the refused submits reached the server.
        assertEquals(0, serverAddresses().size());

        type(add, R.id.edtAddressPhone, mobile);
        AppHost.click(add, R.id.btnSubmitOrigin);
        // With every field valid, the server's refusal of the point is shown. The screen stays
        // open and nothing is saved.
        AppHost.runUntil("the server's refusal", 10000, () -> AppHost.shows(add, "موقعیت آدرس درست نیست"));
        assertFalse(add.isFinishing());
        assertEquals(0, serverAddresses().size());
    }

    /** After a pull-to-refresh a redeemed code reloads the list and the loading cover goes away. */
    @Test
    public void redeemAfterRefreshUncoversTheList() throws Exception {
        Activity screen = giftCardsWithACard();
        refresher(screen).autoRefresh();
        // Waits for the pull-to-refresh spinner to stop, so the redeem below starts after the
        // refresh has fully ended.
        AppHost.runUntil("the refresh to end", 10000, () -> !spinning(refresher(screen)));
        redeem(screen, "GIFT5");
        AppHost.runUntil("the new card", 10000, () -> AppHost.shows(screen, "5000"));
        // After the reload triggered by the redeem, the loading cover must still go away.
        AppHost.runUntil("the loading cover to go", 4000, () -> !screen.findViewById(R.id.lytLoading).isShown());
    }

    /** Top-up: with no amount nothing is sent, a chosen toggle is used, an amount the server refuses gives its message. */
    @Test
    public void increaseCreditAmounts() {
        Activity screen = AppHost.launch(ActIncreaseCredit.class,
                AppHost.string(R.string.activityCameFromExtra), AppHost.string(R.string.ActMain),
                AppHost.string(R.string.userCurrentCreditExtra), "0");
        // With no amount and no toggle chosen, nothing is started within half a second.
        AppHost.click(screen, R.id.btnIncreaseCredit);
        AppHost.run(500);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // A tiny amount passes the local check but is refused by the server with its message.
        type(screen, R.id.edtCreditAmount, "10");
        AppHost.click(screen, R.id.btnIncreaseCredit);
        AppHost.runUntil("the server's refusal", 10000, () -> AppHost.shows(screen, "مبلغ درست نیست"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        type(screen, R.id.edtCreditAmount, "");
        ((android.view.ViewGroup) screen.findViewById(R.id.multiple_switches)).getChildAt(3).performClick();
        // The amount field is empty but the fourth toggle (index 3) was clicked just above, so the
        // gateway opens with the toggle's amount.
        AppHost.click(screen, R.id.btnIncreaseCredit);
        assertEquals(Intent.ACTION_VIEW, AppHost.started(10000).getAction());
    }

    /** Telegram installed: the text goes to a chooser limited to Telegram. */
    @Test
    public void freeCreditSharesToTelegramWhenInstalled() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Registers a package under Telegram's name with the shadow package manager, so the screen
        // takes the installed branch.
        shadowOf(AppHost.app().getPackageManager()).installPackage(telegram);
        Activity screen = AppHost.launch(ActFreeCredit.class, AppHost.string(R.string.userReferrerCodeExtra), "REF123");
        AppHost.click(screen, R.id.imgShareToTelegram);
        // The chooser wraps an intent restricted to the Telegram package, carrying text that ends
        // with the referrer code.
        Intent send = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.telegram.messenger", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("REF123"));
    }

    /** Gift claim: no checked point, a point outside the service area, then address, name, phone in this order. */
    @Test
    public void claimGiftChecks() {
        AppHost.grantPermissions();
        Activity gift = AppHost.launch(ActGetGift.class);
        AppHost.run(1500);
        // No offer is stored in prefs here; validation is still reached and refuses the missing
        // point first.
        submitRefused(gift, AppHost.string(R.string.toastSelectLocationForBookmark));

        // A point the server refuses does not count as picked: after the refusal the pointer
        // returns, and a full form is still refused for lacking a location.
        panMap(gift, 35.0, 40.0);
        AppHost.click(gift, R.id.imgPointer);
        AppHost.runUntil("the server's refusal", 10000, () -> AppHost.shows(gift, "این نقطه خارج از محدوده سرویس است"));
        AppHost.runUntil("the pointer back", 3000, () -> gift.findViewById(R.id.imgPointer).isShown());
        type(gift, R.id.edtAddress, "جایی");
        type(gift, R.id.edtAddressName, "علی");
        type(gift, R.id.edtAddressPhone, mobile);
        submitRefused(gift, AppHost.string(R.string.toastSelectLocationForBookmark));

        // This point is accepted by the server, so from here on only the field checks can refuse:
        // address, then name, then phone.
        panMap(gift, 32.65, 51.67);
        AppHost.click(gift, R.id.imgPointer);
        AppHost.runUntil("the point checked by the server", 10000, () -> gift.findViewById(R.id.imgSearchAddress).getVisibility() != View.VISIBLE);
        type(gift, R.id.edtAddress, "");
        submitRefused(gift, "لطفا آدرس را وارد کنید");
        type(gift, R.id.edtAddress, "سی و سه پل");
        type(gift, R.id.edtAddressName, "");
        submitRefused(gift, "لطفا نام را وارد کنید");
        type(gift, R.id.edtAddressName, "علی");
        type(gift, R.id.edtAddressPhone, "");
        submitRefused(gift, "لطفا شماره تماس را وارد کنید");
        // None of the refused submits led to the gift-ordered dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GiftOrderedDialog);
    }

    /** Gift claim: moving the map after the server checked the point sends the checked point. */
    @Test
    public void claimGiftSendsTheCheckedPointAfterTheMapMoves() throws Exception {
        Backend.offerGift(mobile, "هدیه آزمون", "یک هدیه برای شما");
        PrefsManager prefs = new PrefsManager(AppHost.app());               // as ActMain stores the offer
        prefs.setGiftId(new ApiFactory(AppHost.app()).createGiftService().checkGift().execute().body().getData().getId());
        AppHost.grantPermissions();
        Activity gift = AppHost.launch(ActGetGift.class);
        AppHost.run(1500);
        AppHost.click(gift, R.id.imgPointer);
        AppHost.runUntil("the point checked by the server", 10000, () -> gift.findViewById(R.id.imgSearchAddress).getVisibility() != View.VISIBLE);
        // Moves the map outside the service area after the check. The dialog still appears, so the
        // form sends the point the server checked, not the current centre.
        panMap(gift, 35.0, 40.0);                                       // outside the service area
        type(gift, R.id.edtAddress, "سی و سه پل");
        type(gift, R.id.edtAddressName, "علی");
        type(gift, R.id.edtAddressPhone, mobile);
        AppHost.click(gift, R.id.btnSubmitOrigin);
        AppHost.runUntil("the gift-ordered dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof GiftOrderedDialog);
    }

    /** One press of the back key is one step back. */
    @Test
    public void backKeyOnGiftCardsStepsBackOnce() {
        // Built directly rather than through AppHost.launch, so the subclass's back counter can be
        // read from the activity.
        BackCountingGiftCards screen = Robolectric.buildActivity(BackCountingGiftCards.class).setup().get();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A key down followed by a key up must call onBackPressed once, not once for each event.
        assertEquals(1, screen.backs);
    }

    public static class BackCountingGiftCards extends ActManageGiftCards {
        /**
         * Counts onBackPressed calls and then delegates, so the screen's own back handling still
         * runs.
         */
        int backs;

        @Override
        public void onBackPressed() {
            backs++;
            super.onBackPressed();
        }
    }

    /** Typing before the first page is ignored; a reload that comes back empty clears the list. */
    @Test
    public void searchBeforeTheListAndAnEmptyReload() throws Exception {
        save("Home");
        Activity screen = AppHost.launch(ActManageAddresses.class);
        // Typed before the first page arrives. "H" matches Home anyway, so this checks that early
        // typing does not stop the first load from showing.
        type(screen, R.id.edtSearchAddress, "H");
        AppHost.runUntil("the address", 10000, () -> shown(screen, "Home"));
        type(screen, R.id.edtSearchAddress, "");

        IdRequest id = new IdRequest();
        id.setId(serverAddresses().get(0).getId());
        // Deletes through the API, bypassing the screen, so only the refresh can learn that the
        // list is now empty.
        new ApiFactory(AppHost.app()).createAddressService().deleteAddress(id).execute();
        refresher(screen).autoRefresh();
        AppHost.runUntil("the no-address view", 10000, () -> screen.findViewById(R.id.lytNoAddress).isShown());
        assertFalse(shown(screen, "Home"));
        // 0 rather than -1 means the adapter is kept and its data is cleared, not dropped.
        assertEquals(0, rows(screen));
    }

    /** A refresh that failed, then a retry tap: the list that comes uncovers itself. */
    @Test
    public void retryAfterAFailedRefreshUncoversTheList() throws Exception {
        Activity screen = giftCardsWithACard();
        // The refresh runs into the failure set up on Backend and must show the lytNoDataGot retry
        // view.
        Backend.failNext("giftcard/list", "403");
        refresher(screen).autoRefresh();
        AppHost.runUntil("the retry view", 10000, () -> screen.findViewById(R.id.lytNoDataGot).isShown());
        // The loading cover must go away on the failure path too, and again after the retry
        // succeeds.
        AppHost.runUntil("the loading cover to go", 4000, () -> !screen.findViewById(R.id.lytLoading).isShown());
        AppHost.click(screen, R.id.lytNoDataGot);
        AppHost.runUntil("the list again", 10000, () -> !screen.findViewById(R.id.lytNoDataGot).isShown());
        AppHost.runUntil("the loading cover to go", 4000, () -> !screen.findViewById(R.id.lytLoading).isShown());
    }

    /** First start: the map loads once location is allowed, asks for updates (none known yet); leaving ends them. */
    @Test
    public void addressMapLoadsOnceAllowedAndLeavingEndsItsLocationUpdates() throws Exception {
        G.appReady = true;
        // With fine location denied, the picker must not create its map yet; googleMap stays null.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActAddFavoriteAddress> add = keep(new Intent(AppHost.app(), ActAddFavoriteAddress.class)
                .putExtra(AppHost.string(R.string.activityCameFromExtra), AppHost.string(R.string.ActAddFavoriteAddress)));
        AppHost.run(500);
        assertNull(((AddressPickerFragment) add.get().getFragmentManager().findFragmentById(R.id.mapContainer)).googleMap);
        // Grants the permission the activity asked for; the map then loads and asks for GPS
        // updates.
        AppHost.allowAsked(add.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
        AppHost.runUntil("the location updates", 3000, () -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        add.pause().stop().destroy();
        // After destroy, no GPS request remains, so leaving the screen ends its location updates.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The gift-card screen, once a card redeemed with the server shows. */
    private static Activity giftCardsWithACard() throws IOException {
        // Redeems GIFT10 through the API before launch, so the screen's first load already shows a
        // 10000 card.
        CodeRequest code = new CodeRequest();
        code.setCode("GIFT10");
        new ApiFactory(AppHost.app()).createGiftCardService().verify(code).execute();
        Activity screen = AppHost.launch(ActManageGiftCards.class);
        AppHost.runUntil("the card", 10000, () -> AppHost.shows(screen, "10000"));
        return screen;
    }

    /** Creates and resumes the activity, keeping its controller so it can be stopped and restarted. */
    private static <T extends Activity> ActivityController<T> keep(Intent intent) throws ClassNotFoundException {
        // Recovers the activity class from the intent's component so the controller can be typed;
        // the cast is unchecked.
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Creates and resumes the activity while holding the Backend.class monitor, so any other
        // code that synchronizes on that class waits until setup ends.
        synchronized (Backend.class) {
            return Robolectric.buildActivity(cls, intent).setup();
        }
    }

    /**
     * Saves an address straight through the API at 35.70, 51.40, with the given title and an
     * address of "خیابان " followed by the title.
     */
    private void save(String title) throws Exception {
        AddressRequest a = new AddressRequest();
        a.setLat("35.70");
        a.setLng("51.40");
        a.setAddress("خیابان " + title);
        a.setTitle(title);
        a.setTel("");
        a.setMobile(mobile);
        a.setDepartment("");
        a.setNumber("");
        a.setComment("");
        a.setName("نام");
        a.setType("2");
        // Fails the test at once unless the server answers result 200.
        assertEquals("200", new ApiFactory(AppHost.app()).createAddressService().addAddress(a).execute().body().getResult());
    }

    private static List<AddressDetails> serverAddresses() throws Exception {
        // Fetches only page 0. Callers check addresses that sit on it, such as the newest one,
        // A12.
        return new ApiFactory(AppHost.app()).createAddressService()
                .getAddressList(AppHost.string(R.string.getAllAddresses) + 0).execute().body().getData().getFavoriteAddresses();
    }

    private static List<String> serverTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (AddressDetails a : serverAddresses()) {
            titles.add(a.getTitle());
        }
        return titles;
    }

    private static String fa(String text) {
        return new TextFormatter().format(text);
    }

    /** Whether the text is shown as it is on screen (digits in Persian). */
    private static boolean shown(Activity activity, String text) {
        // Matches whole text values only, so "A1" is not found inside "A12".
        return AppHost.texts(activity.getWindow().getDecorView()).contains(fa(text));
    }

    private static int rows(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rclAddressList)).getAdapter();
        // Returns -1 before an adapter exists, so "not loaded yet" never equals an empty list's 0.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static MaterialRefreshLayout refresher(Activity activity) {
        return activity.findViewById(R.id.refreshLayout);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the delete icon of the row with the title, then the dialog's button. */
    private static void deleteRow(Activity activity, String title, int button) {
        // Scans only the rows currently attached to the RecyclerView and compares each title in
        // its Persian-digit form.
        RecyclerView list = activity.findViewById(R.id.rclAddressList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtAddressTitle)).getText().toString().equals(fa(title))) {
                row.findViewById(R.id.imgDelete).performClick();
                // The confirm dialog is the latest one opened by the delete icon; the chosen
                // button answers it.
                ShadowDialog.getLatestDialog().findViewById(button).performClick();
                return;
            }
        }
        // Thrown when no attached row carries the title.
        throw new AssertionError("no row " + title);
    }

    private static void redeem(Activity screen, String code) {
        // Clears any previous message before typing, so a later shows check cannot match an old
        // toast.
        quiet(screen);
        type(screen, R.id.edtGiftCardCode, code);
        AppHost.click(screen, R.id.btnSubmitGiftCode);
    }

    /** Submits the form and expects the message, nothing else happening. */
    private static void submitRefused(Activity screen, String message) {
        quiet(screen);
        AppHost.click(screen, R.id.btnSubmitOrigin);
        // Asserts straight after the click without polling. This suits local validation; the tests
        // wait for server refusals with runUntil instead.
        assertTrue(message, AppHost.shows(screen, message));
    }

    /** Waits until no message is shown. */
    private static void quiet(Activity screen) {
        // Fails after 5 s if lytNotification still holds any text.
        AppHost.runUntil("the previous message to go", 5000,
                () -> AppHost.texts(screen.findViewById(R.id.lytNotification)).isEmpty());
    }

    private static boolean spinning(MaterialRefreshLayout refresher) {
        // Treats the refresh as running while any direct ProgressBar child of the layout is
        // VISIBLE.
        for (int i = 0; i < refresher.getChildCount(); i++) {
            if (refresher.getChildAt(i) instanceof ProgressBar && refresher.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** The user drags the map until its centre is at the point. */
    private static void panMap(Activity screen, double lat, double lng) {
        AddressPickerFragment map = (AddressPickerFragment) screen.getFragmentManager().findFragmentById(R.id.mapContainer);
        // Moves the camera to the point at zoom 12, so the next pointer tap picks this centre.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12f));
        // Runs the looper for 300 ms so the map's camera change is handled before the next step.
        AppHost.run(300);
    }
}
