/*
 * Tests the new-order screen under Robolectric against the backend that ApiFactory reaches. Each
 * test opens ActNewOrder, ActSearch or ActFinalizeOrder through the open helpers, drives it only
 * through tap, type, moveMap and back, and then lets AppHost run the looper until the expected
 * text, view state or next activity appears. setUp signs up a fresh user and stores its mobile
 * before any screen opens. Favourites and nearby couriers are seeded or read directly through the
 * ApiFactory services, and Backend.failNext makes a later call to a path answer with an error
 * status. The finished order is read back from the intent that starts ActFinalizeOrder and parsed
 * by order().
 */
package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ir.sollavik.customer.Activities.ActFinalizeOrder;
import ir.sollavik.customer.Activities.ActNewOrder;
import ir.sollavik.customer.Activities.ActSearch;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.fragment.DestinationAddressFragment;
import ir.sollavik.customer.fragment.LocationPickerFragment;
import ir.sollavik.customer.fragment.OriginAddressFragment;
import ir.sollavik.customer.model.map.MapLocation;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.order.OrderRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActNewOrder, ActSearch and the map and address-form fragments: jobs 1-5 and 10 of the new-order area. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    /**
     * These values also build the request paths through Java's double-to-string, so "origin_info/"
     * + LAT + "/" + LNG becomes origin_info/32.651426/51.668434, the same check the screen makes
     * at its start point.
     */
    private static final double LAT = 32.651426, LNG = 51.668434;   // where the map starts
    /**
     * openNew waits for this text in the origin bar, so it is what the backend resolves the start
     * point to. It is also the source address inside ORDER.
     */
    private static final String START = "اصفهان، حوالی سی و سه پل";
    /**
     * This is the address the screen shows once the map is moved to 32.6575, 51.6777, and it is
     * ORDER's destination address.
     */
    private static final String NAQSH = "اصفهان، حوالی میدان نقش جهان";
    /**
     * The server's refusal text for a point outside the service area. The outside-area test waits
     * for it to appear and then to disappear.
     */
    private static final String OUTSIDE = "این نقطه خارج از محدوده سرویس است";

    /**
     * The phone of the user signed up in setUp. The origin form is expected to show it by default,
     * and the order's source must carry it.
     */
    private String mobile;
    /**
     * Set by open. Every view lookup, tap, edit and map() reads from it, so none of them may run
     * before open.
     */
    private AppCompatActivity screen;

    @After
    public void settle() {
        AppHost.settle();
    }

    @Before
    public void setUp() throws IOException {
        // Permissions are granted first and the phone is stored before a test opens a screen,
        // because originIsChecked asserts that the origin form shows it.
        AppHost.grantPermissions();
        mobile = AppHost.signUp();
        new PrefsManager(AppHost.app()).setPhoneNumber(mobile);   // as the sign-up screens do
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void originIsCheckedByTheServerAndPickedUnderThePin() throws IOException {
        openNew();
        // The expected toast is built from the same origin_info call the screen makes. A count of
        // "0" means no toast, so the expected value is null, which is what ShadowToast returns
        // when none was shown. A count of "3" expects "3 " followed by the resource text.
        String count = new ApiFactory(AppHost.app()).createMapService()
                .fetchOriginInfo("origin_info/" + LAT + "/" + LNG).execute().body().getData().getDeliveriesCount();
        assertEquals("0".equals(count) ? null : count + " " + AppHost.string(R.string.toastNearbyDeliveriesCount),
                ShadowToast.getTextOfLatestToast());

        // Tapping the pin picks the point under it as the origin and opens the sheet on page 1,
        // the origin form, filled with START and the stored phone.
        tap(R.id.imgPointer);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(view(R.id.bottomSheet)).getState());
        assertEquals(1, ((ViewPager) view(R.id.pgrSheet)).getCurrentItem());
        assertEquals(START, field(true, R.id.edtAddress));
        assertEquals(mobile, field(true, R.id.edtAddressPhone));
        type(true, R.id.edtAddressName, "علی");
        // Submitting the origin locks it: the destination bar appears, while origin search is
        // hidden and the origin favourite button no longer takes clicks.
        tap(R.id.btnSubmitOrigin);
        assertTrue(view(R.id.lytDestinationAddressText).isShown());
        assertFalse(view(R.id.imgSearchOriginAddress).isShown());
        assertFalse(view(R.id.imgGetOriginFavoriteAddress).isClickable());
    }

    @Test
    public void bothEndsPickedAndFilledOpenTheFinalizeScreen() {
        openNew();
        pickOrigin();
        // The screen resolves the new point to an address asynchronously, which is why the next
        // line waits up to 3 s.
        moveMap(32.6575, 51.6777);
        AppHost.runUntil("the destination's address", 3000, () -> text(R.id.txtDestinationAddress).equals(NAQSH));
        tap(R.id.imgPointer);
        // Page 0 of the sheet is the destination form.
        assertEquals(0, ((ViewPager) view(R.id.pgrSheet)).getCurrentItem());
        type(false, R.id.edtAddressName, "مریم");
        type(false, R.id.edtAddressPhone, "09131112233");
        tap(R.id.btnSubmitDestination);

        // Submitting the destination starts ActFinalizeOrder. Its intent carries the order as
        // JSON.
        Activity finalize = AppHost.next(3000);
        OrderRequest order = order(finalize.getIntent());
        // The source latitude is LAT as text, "32.651426", and the destination latitude is the
        // camera target "32.6575". So the order keeps the picked coordinates, not anything derived
        // from the address.
        assertEquals(String.valueOf(LAT), order.getSource().getLat());
        assertEquals("علی", order.getSource().getName());
        assertEquals(mobile, order.getSource().getMobile());
        assertEquals("32.6575", order.getDestination().getLat());
        assertEquals("مریم", order.getDestination().getName());
        assertEquals("09131112233", order.getDestination().getMobile());
        assertTrue(AppHost.shows(finalize, START) && AppHost.shows(finalize, NAQSH));
    }

    @Test
    public void favouritesFillEitherEnd() throws IOException {
        // Both favourites are saved before the screen opens, so they are in its first favourites
        // list.
        favourite("خانه", "32.6575", "51.6777");
        favourite("محل کار", "32.6443", "51.667");
        openNew();

        tap(R.id.imgGetOriginFavoriteAddress);
        assertEquals(AppHost.string(R.string.choseOriginFavoriteTextView), text(R.id.txtFavoriteSheetHeader));
        chooseFavourite("خانه");
        // Choosing a favourite fills the form and the origin bar with its title, not with the
        // "title، نشانی" address that favourite() stored.
        AppHost.runUntil("the origin form", 2000, () -> "خانه".equals(field(true, R.id.edtAddress)));
        assertEquals("خانه", text(R.id.txtOriginAddress));
        tap(R.id.btnSubmitOrigin);

        tap(R.id.imgGetDestinationFavoriteAddress);
        assertEquals(AppHost.string(R.string.choseDestinationFavoriteTextView), text(R.id.txtFavoriteSheetHeader));
        chooseFavourite("محل کار");
        AppHost.runUntil("the destination form", 2000, () -> "محل کار".equals(field(false, R.id.edtAddress)));
        tap(R.id.btnSubmitDestination);

        // Each end carries the chosen favourite's latitude, and its title as the address.
        OrderRequest order = order(AppHost.next(3000).getIntent());
        assertEquals("32.6575", order.getSource().getLat());
        assertEquals("خانه", order.getSource().getAddress());
        assertEquals("32.6443", order.getDestination().getLat());
        assertEquals("محل کار", order.getDestination().getAddress());
    }

    @Test
    public void enteredAddressesAreSavedAsFavouritesUnderATitle() {
        openNew();
        tap(R.id.imgPointer);
        type(true, R.id.edtAddressName, "علی");
        tap(R.id.imgOriginBookmark);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Submitting with the title still empty leaves the dialog open.
        dialog.findViewById(R.id.btnSubmitAddressTitle).performClick();
        assertTrue(dialog.isShowing());
        saveUnder("دفتر");
        // After a successful save the bookmark icon switches to the selected drawable.
        assertEquals(R.drawable.ic_bookmark_selected, shadowOf(image(R.id.imgOriginBookmark).getDrawable()).getCreatedFromResId());

        tap(R.id.btnSubmitOrigin);
        // The map was not moved after the origin, so the destination under the pin resolves to
        // START as well.
        AppHost.runUntil("the destination's address", 2000, () -> field(false, R.id.edtAddress).equals(START));
        tap(R.id.imgPointer);
        type(false, R.id.edtAddressName, "مریم");
        type(false, R.id.edtAddressPhone, "09131112233");
        tap(R.id.imgDestinationBookmark);
        saveUnder("خانه مادر");
        assertEquals(R.drawable.ic_bookmark_selected, shadowOf(image(R.id.imgDestinationBookmark).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPlaceFoundByNameMovesTheMapThere() {
        openNew();
        tap(R.id.imgSearchOriginAddress);
        // The search icon starts ActSearch for a result. Robolectric only records that start, so
        // the intent is taken from the shadow and launched by hand.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ActSearch.class.getName(), request.getComponent().getClassName());
        Activity search = AppHost.launch(request);
        ((EditText) search.findViewById(R.id.search_et)).setText("میدان ونک");
        RecyclerView list = search.findViewById(R.id.list_search);
        // Typing triggers the search. The wait needs exactly one result row.
        AppHost.runUntil("the search result", 3000, () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.predictedRow).performClick();
        // Clicking the row sets the search screen's result and finishes it.
        AppHost.runUntil("the search screen to close", 2000, search::isFinishing);

        // The result is handed back to the new-order screen with the same request intent, as the
        // framework would. The origin bar then shows the place's address.
        shadowOf(screen).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHost.runUntil("the place's address", 3000, () -> text(R.id.txtOriginAddress).equals("تهران، حوالی میدان ونک"));
    }

    @Test
    public void couriersNearTheStartPointAreMarkedOnTheMap() throws IOException {
        // The expected markers come from the same nearby endpoint as "lat,lng" strings. The list
        // comparison needs the map's markers in the same order, and a marker list that is still
        // null counts as empty.
        List<String> near = new ArrayList<>();
        for (MapLocation m : new ApiFactory(AppHost.app()).createDeliveryService()
                .fetchNearbyDeliveries("nearby/" + LAT + "/" + LNG).execute().body().getData()) {
            near.add(m.getLat() + "," + m.getLng());
        }
        openNew();
        AppHost.runUntil("markers at " + near, 3000, () -> {
            List<String> shown = new ArrayList<>();
            for (MapLocation m : map().markers == null ? new ArrayList<MapLocation>() : map().markers) {
                shown.add(m.getLat() + "," + m.getLng());
            }
            return shown.equals(near);
        });
    }

    @Test
    public void backFromTheFinalizeScreenEditsTheAddressesAndGoesForwardAgain() {
        // The finalize screen is opened directly with ORDER. Its back button starts a new intent
        // and finishes itself.
        Activity finalize = AppHost.launch(new Intent(AppHost.app(), ActFinalizeOrder.class)
                .putExtra(AppHost.string(R.string.newOrderModelObjectExtra), ORDER));
        finalize.findViewById(R.id.imgBack).performClick();
        Intent back = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(finalize.isFinishing());
        // The intent started by the back button reopens ActNewOrder for editing. Both ends stay
        // locked, the destination form is on page 0, and both names come back from ORDER.
        open(back);
        assertFalse(view(R.id.imgGetOriginFavoriteAddress).isClickable());
        assertFalse(view(R.id.imgGetDestinationFavoriteAddress).isClickable());
        assertEquals(0, ((ViewPager) view(R.id.pgrSheet)).getCurrentItem());
        assertEquals("علی", field(true, R.id.edtAddressName));
        assertEquals("مریم", field(false, R.id.edtAddressName));

        type(false, R.id.edtAddressName, "مریم رضایی");
        tap(R.id.btnSubmitDestination);
        OrderRequest order = order(AppHost.next(3000).getIntent());
        // Only the edited name changes; the destination coordinates and the source are kept as
        // submitted.
        assertEquals("مریم رضایی", order.getDestination().getName());
        assertEquals("32.6575", order.getDestination().getLat());
        assertEquals("علی", order.getSource().getName());
    }

    // ---------------------------------------------------------------- branches

    @Test
    public void aPointOutsideTheServiceAreaIsRefusedWithTheServersMessage() throws Exception {
        openNew();
        // A point well outside the area the start point lies in, used here as one the server
        // refuses.
        moveMap(48.8566, 2.3522);
        AppHost.run(100);
        tap(R.id.imgPointer);   // before the server answered: the pick is rolled back with its message
        // While the pick is rolled back the pin is hidden and the origin bar stays empty.
        assertFalse(view(R.id.imgPointer).isShown());
        AppHost.runUntil("the server's message", 2000, () -> AppHost.shows(screen, OUTSIDE));
        assertEquals("", text(R.id.txtOriginAddress));
        AppHost.runUntil("the pin back", 2000, () -> view(R.id.imgPointer).isShown());

        // the point is checked again once the map is back; a tap on a refused point only tells why
        Field enabled = LocationPickerFragment.class.getDeclaredField("originEnabled");
        // originEnabled is private to the map fragment, so it is read by reflection. The wait ends
        // once the message is gone and the re-check has set it to false.
        enabled.setAccessible(true);
        AppHost.runUntil("the refusal", 5000, () -> !AppHost.shows(screen, OUTSIDE) && !getBoolean(enabled, map()));
        tap(R.id.imgPointer);
        AppHost.runUntil("the server's message", 1000, () -> AppHost.shows(screen, OUTSIDE));
        // A tap on a refused point changes nothing else: the pin stays shown and the origin
        // favourite stays usable.
        assertTrue(view(R.id.imgPointer).isShown());
        assertTrue(view(R.id.imgGetOriginFavoriteAddress).isClickable());
    }

    @Test
    public void addressFormsRefuseAShortOriginPhoneAndAnEndNotPickedYet() {
        openNew();
        // Submitting with no point picked only asks for the origin.
        tap(R.id.btnSubmitOrigin);
        AppHost.runUntil("ask for the origin", 1000, () -> AppHost.shows(screen, AppHost.string(R.string.toastSpecifyOrigin)));

        tap(R.id.imgPointer);
        // Four digits are refused as an origin phone, and the origin stays unlocked.
        type(true, R.id.edtAddressPhone, "0912");
        tap(R.id.btnSubmitOrigin);
        AppHost.runUntil("ask for the phone", 1000, () -> AppHost.shows(screen, AppHost.string(R.string.toastFillOriginAddressPhone)));
        assertTrue(view(R.id.imgGetOriginFavoriteAddress).isClickable());

        type(true, R.id.edtAddressPhone, mobile);
        tap(R.id.btnSubmitOrigin);
        // With the origin confirmed but no destination picked, the submit asks for the destination
        // and starts no activity.
        tap(R.id.btnSubmitDestination);
        AppHost.runUntil("ask for the destination", 1000, () -> AppHost.shows(screen, AppHost.string(R.string.toastSpecifyDestination)));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void aFavouriteNeedsTheFormsFieldsAPointAndTheServersConsent() {
        openNew();
        tap(R.id.imgOriginBookmark);
        // The bookmark checks come in a fixed order, each waited for by its own toast: the name
        // first, then a non-blank address, then a picked point.
        AppHost.runUntil("ask for the name", 1000, () -> AppHost.shows(screen, "لطفا نام مبدا را وارد کنید"));
        type(true, R.id.edtAddressName, "علی");
        type(true, R.id.edtAddress, "");
        tap(R.id.imgOriginBookmark);
        AppHost.runUntil("ask for the address", 1000, () -> AppHost.shows(screen, "لطفا آدرس مبدا را وارد کنید"));
        type(true, R.id.edtAddress, START);
        tap(R.id.imgOriginBookmark);
        AppHost.runUntil("ask for the origin", 1000, () -> AppHost.shows(screen, AppHost.string(R.string.toastSpecifyOrigin)));

        tap(R.id.imgPointer);
        tap(R.id.imgOriginBookmark);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAddressTitle)).setText("دفتر");
        // The next address/add call answers with status 400, so the dialog's submit must show the
        // server's error text.
        Backend.failNext("address/add", "400");
        dialog.findViewById(R.id.btnSubmitAddressTitle).performClick();
        AppHost.runUntil("the server's refusal", 2000, () -> AppHost.shows(screen, "خطای آزمایشی سرور"));
    }

    @Test
    public void aFavouritesListTheServerRefusedOffersARetry() throws IOException {
        favourite("خانه", "32.6575", "51.6777");
        // The first favourites list call answers with 403. The screen must show the retry view,
        // and clicking it must load the seeded favourite and hide the view.
        Backend.failNext("address/list", "403");
        openNew();
        View retry = view(R.id.lytNoDataGot);
        AppHost.runUntil("the retry view", 2000, retry::isShown);
        retry.performClick();
        AppHost.runUntil("the favourites", 3000, () -> favouriteRows().contains("خانه") && !retry.isShown());
    }

    @Test
    public void backKeyWalksTheStepsBack() {
        open(editIntent());
        // From the edit state each back press undoes one step: first the destination, which frees
        // its favourite button and brings the pin back.
        back();
        assertEquals("", text(R.id.txtDestinationAddress));
        assertTrue(view(R.id.imgGetDestinationFavoriteAddress).isClickable());
        AppHost.runUntil("the destination pointer", 1000, () -> view(R.id.imgPointer).isShown());

        // The second press clears the origin and returns the sheet to the origin form on page 1.
        back();
        assertEquals("", text(R.id.txtOriginAddress));
        assertTrue(view(R.id.imgGetOriginFavoriteAddress).isClickable());
        assertEquals(1, ((ViewPager) view(R.id.pgrSheet)).getCurrentItem());

        // With nothing left to undo, the third press finishes the screen.
        back();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOrderReopenedForEditingStaysAsSubmittedWhateverTheStartPointsCheckSays() throws IOException {
        // The check the screen would make for a destination at the start point. Refusing it must
        // not unlock or clear the restored destination.
        String startCheck = "destination_info/" + LAT + "/" + LNG;
        Backend.failNext(startCheck, "400");
        try {
            open(editIntent());
            AppHost.run(1000);
            assertFalse(view(R.id.imgGetDestinationFavoriteAddress).isClickable());
            assertEquals(NAQSH, text(R.id.txtDestinationAddress));
        } finally {
            // Whatever happens above, this calls the path directly so that a failure the screen
            // never used is taken up here.
            new ApiFactory(AppHost.app()).createMapService().fetchDestinationInfo(startCheck).execute();   // the refusal, if unused
        }
    }

    @Test
    public void searchClearButtonEmptiesTheList() {
        Activity search = AppHost.launch(ActSearch.class);
        ((EditText) search.findViewById(R.id.search_et)).setText("میدان");
        RecyclerView list = search.findViewById(R.id.list_search);
        // A one-word query gives more than one row, so an emptied list shows the clear button
        // worked.
        AppHost.runUntil("the search results", 3000, () -> list.getChildCount() > 1);
        search.findViewById(R.id.clear).performClick();
        AppHost.run(100);
        assertEquals("", ((EditText) search.findViewById(R.id.search_et)).getText().toString());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void searchWithoutMatchesEmptiesTheList() {
        Activity search = AppHost.launch(ActSearch.class);
        EditText input = search.findViewById(R.id.search_et);
        RecyclerView list = search.findViewById(R.id.list_search);
        input.setText("میدان ونک");
        AppHost.runUntil("the search result", 3000, () -> list.getChildCount() == 1);
        // The first word has five letters, so delete(5, 6) removes the single space between the
        // two words.
        input.getText().delete(5, 6); // no place is named without the space
        AppHost.runUntil("the empty list", 3000, () -> list.getChildCount() == 0);
    }

    @Test
    public void theMapLoadsOnceLocationIsAllowedAtTheFirstStart() {
        // With location denied the screen creates no map. Granting the permission it asked for
        // must load the map and resolve the start point.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(new Intent(AppHost.app(), ActNewOrder.class));
        assertNull(map().googleMap);
        AppHost.allowAsked(screen, Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.runUntil("the start point's address", 5000, () -> text(R.id.txtOriginAddress).equals(START));
    }

    // ---------------------------------------------------------------- helpers

    private static final String ORDER = "{\"source\":{\"lat\":\"" + LAT + "\",\"lng\":\"" + LNG + "\",\"address\":\"" + START
            + "\",\"mobile\":\"09121234567\",\"name\":\"علی\",\"number\":\"\",\"department\":\"\",\"type\":\"2\"},"
            + "\"destination\":{\"lat\":\"32.6575\",\"lng\":\"51.6777\",\"address\":\"" + NAQSH
            + "\",\"mobile\":\"09131112233\",\"name\":\"مریم\",\"number\":\"\",\"department\":\"\",\"type\":\"2\"}}";

    private Intent editIntent() {
        // Mimics ActFinalizeOrder sending the user back with ORDER and the no-reason extra, so the
        // screen starts with both ends already set.
        return new Intent(AppHost.app(), ActNewOrder.class)
                .putExtra(AppHost.string(R.string.activityCameFromExtra), AppHost.string(R.string.ActFinalizeOrder))
                .putExtra(AppHost.string(R.string.newOrderModelObjectExtra), ORDER)
                .putExtra(AppHost.string(R.string.cameBackReasonExtra), AppHost.string(R.string.cameBackNoReasonExtra));
    }

    /**
     * Creates ActNewOrder and lets its start-up and its 500 ms sheet set-up run. Unlike AppHost.launch it
     * doesn't hold the backend: a first (cold) creation of this screen can outlast OkHttp's 10 s read
     * timeout, and the start-up requests would fail.
     */
    private void open(Intent intent) {
        // setup() runs create, start and resume before the screen is kept in screen.
        screen = Robolectric.buildActivity(ActNewOrder.class, intent).setup().get();
        // 700 ms leaves room beyond the 500 ms set-up delay.
        AppHost.run(700);
    }

    private void openNew() {
        open(new Intent(AppHost.app(), ActNewOrder.class));
        // Tests that tap or move the map rely on this first answer, which can take up to 5 s.
        AppHost.runUntil("the start point's address", 5000, () -> text(R.id.txtOriginAddress).equals(START));
    }

    /** Picks the start point as the origin and confirms the form (phone from the prefs). */
    private void pickOrigin() {
        tap(R.id.imgPointer);
        type(true, R.id.edtAddressName, "علی");
        tap(R.id.btnSubmitOrigin);
        // Lets the switch to the destination step run before the caller moves the map.
        AppHost.run(500);
    }

    /** As the user drags the map: the camera moves, then goes idle. */
    private void moveMap(double lat, double lng) {
        // The zoom is fixed at 12. The screen answers asynchronously, so callers wait for the new
        // address afterwards.
        map().googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
    }

    /**
     * The address differs from the title so the tests can tell which one the screen uses.
     * Asserting "200" stops the test if seeding fails.
     */
    private void favourite(String title, String lat, String lng) throws IOException {
        AddressRequest a = new AddressRequest();
        a.setTitle(title);
        a.setAddress(title + "، نشانی");
        a.setName("نام " + title);
        a.setMobile("09130000000");
        a.setLat(lat);
        a.setLng(lng);
        assertEquals("200", new ApiFactory(AppHost.app()).createAddressService().addAddress(a).execute().body().getResult());
    }

    private void saveUnder(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAddressTitle)).setText(title);
        dialog.findViewById(R.id.btnSubmitAddressTitle).performClick();
        // A non-empty title closes the dialog at once. The save is then confirmed by the title
        // appearing in the favourites list.
        assertFalse(dialog.isShowing());
        AppHost.runUntil("the saved favourite in the list", 3000, () -> favouriteRows().contains(title));
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, in on-screen order.
     * chooseFavourite relies on that order to map a title to a child index.
     */
    private List<String> favouriteRows() {
        RecyclerView list = screen.findViewById(R.id.rclAddressList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtAddressTitle)).getText().toString());
        }
        return titles;
    }

    private void chooseFavourite(String title) {
        AppHost.runUntil("the favourite " + title, 3000, () -> favouriteRows().contains(title));
        View row = ((RecyclerView) screen.findViewById(R.id.rclAddressList)).getChildAt(favouriteRows().indexOf(title));
        // Rows need not be clickable themselves, so the click goes to the first clickable view
        // found in the row.
        firstClickable(row).performClick();
        // 600 ms lets the chosen favourite fill the form before the caller waits on it.
        AppHost.run(600);
    }

    /**
     * Searches depth-first, checking a view before its children. It returns null when nothing in
     * the tree is clickable.
     */
    private static View firstClickable(View v) {
        if (v.isClickable()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = firstClickable(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Turns the checked reflection exception into an AssertionError so the call can be used inside
     * a runUntil lambda.
     */
    private static boolean getBoolean(Field field, Object owner) {
        try {
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private LocationPickerFragment map() {
        // The map sits in the platform fragment manager, while the address forms are looked up in
        // the support manager in edit().
        return (LocationPickerFragment) screen.getFragmentManager().findFragmentById(R.id.mapContainer);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private ImageView image(int id) {
        return (ImageView) view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A click as a finger gives it: only on a shown, clickable view. */
    private void tap(int id) {
        View v = view(id);
        // The failure message names the view's resource entry, for example "tappable imgPointer".
        // Hidden or disabled views fail here instead of being clicked.
        assertTrue("tappable " + screen.getResources().getResourceEntryName(id), v.isShown() && v.isClickable());
        v.performClick();
        // 100 ms lets work posted by the click run before the next step.
        AppHost.run(100);
    }

    private void back() {
        // Sends only the key-down event and runs nothing afterwards, so callers check the effects
        // directly or wait for them.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private EditText edit(boolean origin, int id) {
        // The address forms are ViewPager pages, so they are found by type among the support
        // fragments. If the form has not been created, an AssertionError is thrown.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (origin ? f instanceof OriginAddressFragment : f instanceof DestinationAddressFragment) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no address form");
    }

    private String field(boolean origin, int id) {
        return edit(origin, id).getText().toString();
    }

    private void type(boolean origin, int id, String text) {
        edit(origin, id).setText(text);
    }

    private static OrderRequest order(Intent intent) {
        // Checks that the intent really targets ActFinalizeOrder before parsing its JSON extra
        // into an OrderRequest.
        assertEquals(ActFinalizeOrder.class.getName(), intent.getComponent().getClassName());
        return new Gson().fromJson(intent.getStringExtra(AppHost.string(R.string.newOrderModelObjectExtra)), OrderRequest.class);
    }
}
