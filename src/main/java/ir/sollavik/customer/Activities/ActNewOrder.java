/*
 * Activity that builds a delivery order in two map stages: the user first fixes an origin (sender)
 * point, then a destination point, and is then sent to ActFinalizeOrder with the order serialized
 * as JSON. The orderStep field drives the flow. Map callbacks from LocationPickerFragment, camera
 * listeners, the bottom-sheet forms of DetailPagerAdapter, the favorites sheet and the back key
 * each move it forward or back. Each chosen point is checked with a server request whose result
 * code either fixes the point or rolls the selection back. Meanwhile a Geocoder task and the
 * server reply race to fill the address text, guarded by the TextFilled, AutoFillEnabled and
 * FavoriteSelected flags. When reopened from ActFinalizeOrder, the saved order is restored from
 * the intent extras and the screen opens at the step named by the came-back reason.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.NonSwipeAbleViewPager;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.adapter.DetailPagerAdapter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.api.response.AddressResponse;
import ir.sollavik.customer.api.response.FavoriteAddressesResponse;
import ir.sollavik.customer.api.response.OriginDeliveriesResponse;
import ir.sollavik.customer.api.response.NearbyDeliveriesResponse;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.callback.AddressSelectionCallback;
import ir.sollavik.customer.callback.ResponseCallback;
import ir.sollavik.customer.callback.SelectionListener;
import ir.sollavik.customer.dialog.AddressTitleDialog;
import ir.sollavik.customer.fragment.AddressListFragment;
import ir.sollavik.customer.fragment.LocationPickerFragment;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.SenderAddress;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Uses members that are not declared here and so are inherited: activityCameFrom, activityName,
 * isVisible, pleaseWaitDialog, addFragment and showNetworkErrorIfNeeded. It implements
 * OnClickListener so that one onClick switch serves the back, favorite, search, close and
 * sheet-scroll views registered in initViews and bindViews.
 */
public class ActNewOrder extends BaseActivity implements View.OnClickListener {

    private ViewGroup rootLayout;
    private ImageView originFavoriteButton;
    private ImageView destinationFavoriteButton;
    private ImageView closeFavoriteButton;
    private ImageView backButton;
    private ImageView searchOriginButton;
    private ImageView searchDestinationButton;
    private ViewGroup addressContainer;
    private ViewGroup mapContainer;
    private View bottomSheetView;
    private ViewGroup bottomSheetMinHeightView, sheetScrollContainer;
    private View favoriteBottomSheetView;
    private ViewGroup pageSizeLayout, originAddressContainer;
    private ExpandableRelativeLayout destinationAddressLayout;
    private TextView originAddressText;
    private TextView destinationAddressText;
    private ImageView sheetScrollIcon;
    private TextView favoriteSheetHeader;
    /**
     * Map fragment created in initMap. Every map action (pickers, markers, camera listeners,
     * enabling points) goes through it, so it is null until initMap has run.
     */
    private LocationPickerFragment mapManager;
    private ViewPager sheetPager;
    /**
     * Adapter for the bottom-sheet pager. As the calls in this class use it, page 1 holds the
     * origin form and page 0 the destination form. That is why origin edits call setCurrentItem(1)
     * and destination edits call setCurrentItem(0).
     */
    private DetailPagerAdapter sheetAdapter;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetBehavior favoriteBottomSheetBehavior;
    /**
     * Holds the most recent geocoding task. A fresh GeocodeTask is created for each lookup because
     * an AsyncTask instance can be executed only once.
     */
    private GeocodeTask geocodeTask;

    /**
     * The favorites list shown in the favorite bottom sheet, kept so that a successful
     * addFavoriteAddress can reload its first page.
     */
    private AddressListFragment favoriteFragment;

    /**
     * Points captured by the camera-idle listeners or by a search result, and set to null when the
     * camera starts moving. The server callbacks compare them by reference with the point they
     * were requested for, so only the reply for the instance currently held marks the point fixed.
     */
    private LatLng originLatLng;
    private LatLng destinationLatLng;

    /**
     * Server message from the last rejected origin or destination check, emptied when the camera
     * starts moving. The point-selected callbacks toast it when the map reports a selection with
     * fromMap false.
     */
    private String originMessage;
    private String destinationMessage;

    /**
     * Read from the intent only when coming back from ActFinalizeOrder. onMapReady compares it
     * with equals, so on that path it must be non-null, and it picks a page only if it matches one
     * of the three came-back strings.
     */
    private String cameBackReason;

    /**
     * Pixel heights, each measured once by a global-layout listener in bindViews and combined
     * there to size the two bottom sheets. Each stays 0 until its view has been laid out.
     */
    private int bottomSheetMinSize, addressContainerHeight, pageSizeHeight, scrollIconHeight;

    private TextFormatter textFormatter;


    /**
     * stateDefault and stateNone are the neutral values of originState and destinationState; both
     * fields start at stateDefault.
     */
    private final int stateDefault = 1;

    private final int stateNone = 0;

    /**
     * Origin states use 101–103 and destination states 111–113. Moving applies while the camera is
     * in motion or a check is pending, fixed after a 200 reply for the current point, and rejected
     * after a 400, 401 or 403 reply.
     */
    private final int stateOriginMoving = 101;

    private final int stateOriginFixed = 102;

    private final int stateOriginRejected = 103;

    private final int stateDestinationMoving = 111;

    private final int stateDestinationFixed = 112;

    private final int stateDestinationRejected = 113;

    /**
     * Request codes for ActSearch, which let onActivityResult tell whether the picked location is
     * for the origin or the destination.
     */
    private final int requestCodeOrigin = 200;

    private final int requestCodeDestination = 201;

    /**
     * Steps of the order flow. The listeners compare with >= as well as ==, so the numeric order 2
     * < 3 < 4 < 5 < 6 matters: for example, onOriginSubmitted accepts any step from stepOriginSet
     * upward.
     */
    private final int stepSelectOrigin = 2;

    private final int stepOriginSet = 3;

    private final int stepSelectDestination = 4;

    private final int stepDestinationSet = 5;

    private final int stepOrderReady = 6;

    private int originState = stateDefault;

    private int destinationState = stateDefault;

    /**
     * Current step. It starts at origin selection and is moved by map selections, form
     * submissions, favorite picks, server rejections and the back key.
     */
    private int orderStep = stepSelectOrigin;

    /**
     * When false, a geocoder result no longer writes the address text for that side. A favorite
     * pick clears it, and stepping back with the back key sets it again.
     */
    private boolean originAutoFillEnabled = true, destinationAutoFillEnabled = true;

    /**
     * The order being built and later serialized for ActFinalizeOrder. The map selection callbacks
     * place originAddress and destinationAddress into it as source and destination. On return from
     * ActFinalizeOrder those two fields are set to the restored order's own source and
     * destination, so edits to them change the order directly.
     */
    private OrderRequest newOrder = new OrderRequest();
    private OrderAddress destinationAddress = new OrderAddress();
    private SenderAddress originAddress = new SenderAddress();

    /**
     * Which side a pick from the shared favorites sheet applies to. The origin or destination
     * favorite button sets it just before the sheet opens.
     */
    private boolean favoriteForOrigin = true;

    /**
     * These gate the camera listeners and the extra server checks in the point callbacks. Both
     * start true and nothing in this class changes them.
     */
    private boolean originAutoLoad = true, destinationAutoLoad = true;

    /**
     * Set when a server reply has filled the address text for that side, so that a later geocoder
     * result does not overwrite it. Cleared when the camera starts moving again.
     */
    private boolean originTextFilled = false, destinationTextFilled = false;

    /**
     * Set once a favorite is chosen for that side; after that, server replies no longer replace
     * the address text with their own address. No code in this class sets them back to false.
     */
    private boolean originFavoriteSelected = false, destinationFavoriteSelected = false;

    /**
     * Asks the delivery service for couriers around the given point and hands them to the map as
     * markers. The URL is the resource prefix followed by the latitude, a slash and the longitude;
     * for example, 1.5 and 2.25 give prefix + "1.5/2.25".
     */
    private void loadNearbyDeliveries(double latitude,double longitude){

        final String url = getResources().getString(R.string.getAllDeliveriesLatLng) + String.valueOf(latitude) + "/" + String.valueOf(longitude);

        G.log(activityName,"requestingDeliverLocations in " + url);

        ApiFactory apiFactory = new ApiFactory(this);
        Call<NearbyDeliveriesResponse> call = apiFactory.createDeliveryService().fetchNearbyDeliveries(url);

        // The callback is kept in a field so that onDestroy can drop the reference; each call
        // replaces the previous one.
        nearbyDeliveriesCallback = new Callback<NearbyDeliveriesResponse>() {
            @Override
            public void onResponse(Call<NearbyDeliveriesResponse> call, Response<NearbyDeliveriesResponse> response) {


                if(response.isSuccessful()){
                    NearbyDeliveriesResponse allDeliveriesResponse = response.body();

                    G.log(activityName,"responseResult : " + allDeliveriesResponse.getResult());
                    // The body carries its own result code as a string. Only "200" shows markers;
                    // "400" and "403" are just logged, and other codes are ignored.
                    switch (allDeliveriesResponse.getResult()) {
                        case "200":
                            if(mapManager != null){
                                mapManager.showDeliveryMarkers(allDeliveriesResponse.getData());
                            }
                            break;
                        case "400":
                            G.log(activityName,allDeliveriesResponse.getMessage());
                            break;
                        case "403":
                            G.log(activityName,allDeliveriesResponse.getMessage());
                            break;
                        default:

                            break;
                    }
                }else{
                    // For an HTTP error, ApiHelper parses the body into a StatusResponse that is
                    // only logged; the user sees nothing.
                    StatusResponse errorModel = ApiHelper.parseError(response,ActNewOrder.this,getResources().getString(R.string.delivery_base_url));
                    G.log(activityName,"requestingDeliverLocations not successful. message: type: " + errorModel.getResult() + " description : " + errorModel.getMessage() + " message" + response.message());
                }

            }

            @Override
            public void onFailure(Call<NearbyDeliveriesResponse> call, Throwable t) {
                G.log(activityName,"call failure! : " + t.getMessage());
            }
        };

        call.enqueue(nearbyDeliveriesCallback);

    }
    private Callback<NearbyDeliveriesResponse> nearbyDeliveriesCallback;

    /**
     * Checks a chosen origin with the map service. A "200" reply may fix the point, show the
     * nearby courier count, and fill the origin text and form from the server address. Replies
     * "400", "401" and "403" go to resetOriginSelection.
     */
    private void loadOriginDeliveries(final LatLng originLatLng, final AddressDetails addressDetails) {
        String url = getResources().getString(R.string.getOriginDeliveriesInfo) + String.valueOf(originLatLng.latitude) + "/" + String.valueOf(originLatLng.longitude);

        ApiFactory factory = new ApiFactory(this);
        Call<OriginDeliveriesResponse> call = factory.createMapService().fetchOriginInfo(url);

        originDeliveriesCallback = new Callback<OriginDeliveriesResponse>() {
            @Override
            public void onResponse(Call<OriginDeliveriesResponse> call, Response<OriginDeliveriesResponse> response) {

                if (response.isSuccessful()) {
                    OriginDeliveriesResponse originDeliveriesResponse = response.body();

                    G.log(activityName, "getOriginDeliveriesInfo responseResult : " + originDeliveriesResponse.getResult());
                    switch (originDeliveriesResponse.getResult()) {
                        case "200":
                            G.log(activityName, "origin nearby deliveries: " + originDeliveriesResponse.getData().getDeliveriesCount());
                            // Reference comparison with the field. A reply for a point the camera
                            // has since left (field nulled or replaced) does not mark the origin
                            // fixed or re-enable it on the map, although the text filling below
                            // still runs.
                            if (ActNewOrder.this.originLatLng != null && ActNewOrder.this.originLatLng == originLatLng) {
                                ActNewOrder.this.originState = stateOriginFixed;
                                sheetAdapter.enableOriginSubmit();
                                mapManager.setOriginEnabled(true);
                            }
                            // The count toast appears only when the server sets showNearbyCount to
                            // "1" and the count is not "0"; for example, count "3" gives a toast
                            // beginning with "3 ".
                            if (originDeliveriesResponse.getData().getShowNearbyCount().equals("1")) {
                                if(!originDeliveriesResponse.getData().getDeliveriesCount().equals("0")){
                                    Toast.makeText(ActNewOrder.this, originDeliveriesResponse.getData().getDeliveriesCount() + " " + getResources().getString(R.string.toastNearbyDeliveriesCount), Toast.LENGTH_SHORT).show();
                                }

                            }

                            // A non-empty server address wins over the geocoder. It sets
                            // originTextFilled so that a later geocoder result stays out, and it
                            // overwrites any geocoder text already shown. A chosen favorite keeps
                            // its own text.
                            if (originDeliveriesResponse.getData().getAddress() != null && !originDeliveriesResponse.getData().getAddress().equals("")) {
                                if (!originFavoriteSelected) {
                                    originTextFilled = true;
                                    originAddressText.setText(textFormatter.format(originDeliveriesResponse.getData().getAddress()));
                                    // The form gets a SenderAddress carrying only the address
                                    // line; the contact fields are passed as null.
                                    SenderAddress senderAddress = new SenderAddress();
                                    senderAddress.setAddress(originDeliveriesResponse.getData().getAddress());
                                    senderAddress.setMobile(null);
                                    senderAddress.setNumber(null);
                                    senderAddress.setDepartment(null);
                                    senderAddress.setName(null);
                                    sheetAdapter.showAddress(senderAddress);
                                }
                            }
                            sheetAdapter.enableOriginSubmit();
                            break;
                        case "400":
                            if (ActNewOrder.this.originLatLng != null && ActNewOrder.this.originLatLng == originLatLng) {

                            }
                            // All three error codes take the same path; the log line comes after
                            // the reset.
                            resetOriginSelection(originDeliveriesResponse);
                            G.log(activityName, originDeliveriesResponse.getMessage());
                            break;
                        case "401":
                            if (ActNewOrder.this.originLatLng != null && ActNewOrder.this.originLatLng == originLatLng) {

                            }
                            resetOriginSelection(originDeliveriesResponse);
                            G.log(activityName, originDeliveriesResponse.getMessage());
                            break;
                        case "403":
                            if (ActNewOrder.this.originLatLng != null && ActNewOrder.this.originLatLng == originLatLng) {

                            }
                            resetOriginSelection(originDeliveriesResponse);
                            G.log(activityName, originDeliveriesResponse.getMessage());
                            break;
                        default:

                            break;
                    }
                } else {
                    StatusResponse errorModel = ApiHelper.parseError(response, ActNewOrder.this, getResources().getString(R.string.map_base_url));
                    G.log(activityName, "getOriginDeliveriesInfo not successful. message: type: " + errorModel.getResult() + " description : " + errorModel.getMessage() + " message" + response.message());
                }

            }

            @Override
            public void onFailure(Call<OriginDeliveriesResponse> call, Throwable t) {
                G.log(activityName, "getOriginDeliveriesInfo call failure! : " + t.getMessage());
            }
        };

        call.enqueue(originDeliveriesCallback);
    }

    private Callback<OriginDeliveriesResponse> originDeliveriesCallback;

    /**
     * Destination counterpart of loadOriginDeliveries. It uses the map service's destination
     * endpoint and its fullAddress field, shows no courier-count toast, and sends errors to
     * resetDestinationSelection.
     */
    private void loadDestinationDeliveries(final LatLng destinationLatLng, final AddressDetails addressDetails) {
        String url = getResources().getString(R.string.getDestinationDeliveriesInfo) + String.valueOf(destinationLatLng.latitude) + "/" + String.valueOf(destinationLatLng.longitude);

        ApiFactory factory = new ApiFactory(this);
        Call<AddressResponse> call = factory.createMapService().fetchDestinationInfo(url);

        destinationDeliveriesCallback = new Callback<AddressResponse>() {
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {

                if (response.isSuccessful()) {
                    AddressResponse destinationAddressResponse = response.body();

                    G.log(activityName, "getDestinationDeliveriesInfo responseResult : " + destinationAddressResponse.getResult());
                    switch (destinationAddressResponse.getResult()) {
                        case "200":
                            // Same reference check as on the origin side: only the reply for the
                            // destination point currently held marks it fixed.
                            if (ActNewOrder.this.destinationLatLng != null && ActNewOrder.this.destinationLatLng == destinationLatLng) {
                                ActNewOrder.this.destinationState = stateDestinationFixed;
                                sheetAdapter.enableDestinationSubmit();
                                mapManager.setDestinationEnabled(true);
                            }
                            // Sets destinationTextFilled so that geocoder text cannot replace the
                            // server's full address. This is skipped if a destination favorite was
                            // already chosen.
                            if (destinationAddressResponse.getData().getFullAddress() != null && !destinationAddressResponse.getData().getFullAddress().equals("")) {
                                if (!destinationFavoriteSelected) {
                                    destinationTextFilled = true;
                                    destinationAddressText.setText(textFormatter.format(destinationAddressResponse.getData().getFullAddress()));
                                    // This local shadows the destinationAddress field, so the
                                    // order model is untouched and only the form receives the
                                    // address line.
                                    OrderAddress destinationAddress = new OrderAddress();
                                    destinationAddress.setAddress(destinationAddressResponse.getData().getFullAddress());
                                    destinationAddress.setMobile(null);
                                    destinationAddress.setNumber(null);
                                    destinationAddress.setDepartment(null);
                                    destinationAddress.setName(null);
                                    sheetAdapter.showAddress(destinationAddress);
                                }
                            }
                            sheetAdapter.enableDestinationSubmit();
                            break;
                        case "400":
                            if (ActNewOrder.this.destinationLatLng != null && ActNewOrder.this.destinationLatLng == destinationLatLng) {

                            }
                            resetDestinationSelection(destinationAddressResponse);
                            G.log(activityName, destinationAddressResponse.getMessage());
                            break;
                        case "401":
                            if (ActNewOrder.this.destinationLatLng != null && ActNewOrder.this.destinationLatLng == destinationLatLng) {

                            }
                            resetDestinationSelection(destinationAddressResponse);
                            G.log(activityName, destinationAddressResponse.getMessage());
                            break;
                        case "403":
                            if (ActNewOrder.this.destinationLatLng != null && ActNewOrder.this.destinationLatLng == destinationLatLng) {

                            }
                            resetDestinationSelection(destinationAddressResponse);
                            G.log(activityName, destinationAddressResponse.getMessage());
                            break;
                        default:

                            break;
                    }
                } else {
                    StatusResponse errorModel = ApiHelper.parseError(response, ActNewOrder.this, getResources().getString(R.string.map_base_url));
                    G.log(activityName, "getDestinationDeliveriesInfo not successful. message: type: " + errorModel.getResult() + " description : " + errorModel.getMessage() + " message" + response.message());
                }

            }

            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                G.log(activityName, "getDestinationDeliveriesInfo call failure! : " + t.getMessage());
            }
        };

        call.enqueue(destinationDeliveriesCallback);
    }

    private Callback<AddressResponse> destinationDeliveriesCallback;

    /**
     * Builds the screen. The formatter is created first because callbacks set up in bindViews
     * format text with it; then the views are bound and the map fragment is attached.
     */
    private void initViews() {

        textFormatter = new TextFormatter();

        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);

        pageSizeLayout = (ViewGroup) findViewById(R.id.lytPageSize);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        originAddressText = (TextView) findViewById(R.id.txtOriginAddress);
        destinationAddressText = (TextView) findViewById(R.id.txtDestinationAddress);

        // bindViews must run before initMap, because the map-ready callback uses the bottom sheet
        // views, the pager and the adapter that bindViews creates.
        bindViews();

        initMap();
    }

    /**
     * Applies the named font to every view under rootLayout, so it must run after initViews has
     * found rootLayout.
     */
    private void applyFont() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
    }

    /**
     * Finds the remaining views and wires the two bottom sheets. It also builds the sheet adapter
     * with the origin and destination form listeners, and registers one-shot layout listeners that
     * size the sheets once heights are known.
     */
    private void bindViews() {

        destinationFavoriteButton = (ImageView) findViewById(R.id.imgGetDestinationFavoriteAddress);
        destinationFavoriteButton.setOnClickListener(this);

        originFavoriteButton = (ImageView) findViewById(R.id.imgGetOriginFavoriteAddress);
        originFavoriteButton.setOnClickListener(this);

        searchOriginButton = (ImageView) findViewById(R.id.imgSearchOriginAddress);
        searchOriginButton.setOnClickListener(this);

        searchDestinationButton = (ImageView) findViewById(R.id.imgSearchDestinationAddress);
        searchDestinationButton.setOnClickListener(this);

        favoriteSheetHeader = (TextView) findViewById(R.id.txtFavoriteSheetHeader);

        closeFavoriteButton = (ImageView) findViewById(R.id.imgCloseFavoriteBottomSheet);
        closeFavoriteButton.setOnClickListener(this);

        addressContainer = (ViewGroup) findViewById(R.id.lytAddressContainer);

        originAddressContainer = (ViewGroup) findViewById(R.id.lytOriginAddressText);

        destinationAddressLayout = (ExpandableRelativeLayout) findViewById(R.id.lytDestinationAddressText);

        // activityCameFrom is compared with equals here and below, so it must be non-null by the time this
        // runs.
        if (activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {
            // When editing a finished order both points already exist, so the destination row is
            // shown from the start.
            destinationAddressLayout.setVisibility(View.VISIBLE);
        }

        mapContainer = (ViewGroup) findViewById(R.id.mapContainer);

        bottomSheetView = findViewById(R.id.bottomSheet);
        bottomSheetView.setOnClickListener(this);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        favoriteBottomSheetView = findViewById(R.id.favoriteBottomSheet);

        favoriteBottomSheetBehavior = BottomSheetBehavior.from(favoriteBottomSheetView);

        // A peek height of 0 makes the collapsed favorites sheet disappear completely; only the
        // favorite buttons open it.
        favoriteBottomSheetBehavior.setPeekHeight(0);

        // The favorites fragment is added and its first page (page 0) requested at once, so the
        // list is loading before a favorite button is tapped.
        loadAddressList(createFavoriteFragment(), 0);

        bottomSheetMinHeightView = (ViewGroup) findViewById(R.id.lytBottomSheetMinHeight);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any drag is turned into a full expand, so the user cannot drag the sheet down.
                // It collapses only through collapseSheet, called from the scroll handle, the back
                // key and the form handlers.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                // Keeps the handle icon pointing the way the next tap on the handle will move the
                // sheet.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetScrollIcon.setImageResource(R.drawable.ic_scroll_down_white);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollIcon.setImageResource(R.drawable.ic_scroll_up_white);
                }
            }
        });

        favoriteBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The favorites sheet likewise snaps open when dragged. It closes through its
                // close button, the back key or a pick.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    favoriteBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        sheetScrollContainer = (ViewGroup) findViewById(R.id.lytSheetScroll);
        sheetScrollContainer.setOnClickListener(this);

        sheetScrollIcon = (ImageView) findViewById(R.id.imgSheetScroll);

        // The pager is a NonSwipeAbleViewPager, and pages here change through setCurrentItem
        // calls.
        sheetPager = (NonSwipeAbleViewPager) findViewById(R.id.pgrSheet);

        // Listener for the origin form. onOriginSubmitted stores the form into the order and moves
        // on to destination selection; onAddressSelected saves the origin as a favorite after
        // asking for a title.
        final SelectionListener originListener = new SelectionListener() {
            @Override
            public void onOriginSubmitted(SenderAddress address) {
                // A submit is accepted only once an origin point exists (step 3 or later). Before
                // that, the sheet collapses and a toast asks the user to pick the origin.
                if (orderStep >= stepOriginSet) {
                    updateOriginModel(address);

                    // Switches to the destination page, even when an origin is being edited at a
                    // later step.
                    sheetPager.setCurrentItem(0);

                    // Only the first submission advances the flow. When editing a restored order
                    // the step is already stepDestinationSet, so the map stays as it is and only
                    // the texts update.
                    if(orderStep == stepOriginSet){

                        collapseSheet();

                        mapManager.showDestinationPicker();

                        enableDestinationMapListeners();

                        orderStep = stepSelectDestination;
                    }
                    // Shows the submitted origin in gray, locks the origin favorite button and
                    // hides the search button, so the origin is not changed again without the back
                    // key.
                    originAddressText.setTextColor(ContextCompat.getColor(ActNewOrder.this,R.color.colorGray));
                    originAddressText.setText(textFormatter.format(address.getAddress()));

                    originFavoriteButton.setImageResource(R.drawable.ic_origin_submitted);

                    searchOriginButton.setVisibility(View.GONE);

                    originFavoriteButton.setClickable(false);

                    // The destination row becomes visible and expands only now that the origin is
                    // set.
                    destinationAddressLayout.setVisibility(View.VISIBLE);
                    destinationAddressLayout.expand();

                }else{
                    collapseSheet();
                    new ToastHelper().showToast(ActNewOrder.this,getResources().getString(R.string.toastSpecifyOrigin));

                }

            }

            // A null address is ignored. Saving a favorite needs a chosen point because its
            // coordinates are taken from newOrder's source. The title dialog opens only while the
            // activity is visible; otherwise nothing is saved.
            @Override
            public void onAddressSelected(final AddressDetails addressDetails) {
                if (addressDetails != null) {
                    if (orderStep >= stepOriginSet) {
                        final AddressTitleDialog titleDialog = new AddressTitleDialog(ActNewOrder.this);
                        if (isVisible) {
                            titleDialog.showWithListener(new AddressTitleDialog.OnTitleSubmittedListener() {
                                @Override
                                public void onTitleSubmitted(String addressTitle) {
                                    addressDetails.setTitle(addressTitle);
                                    // The coordinates come from the order model, not from the
                                    // form.
                                    addressDetails.setLat(newOrder.getSource().getLat());
                                    addressDetails.setLng(newOrder.getSource().getLng());
                                    G.log(activityName, "addressGot - addressTitle: " + " " + addressTitle);
                                    addFavoriteAddress(addressDetails, true);
                                }
                            });
                        }
                    } else {
                        collapseSheet();

                        new ToastHelper().showToast(ActNewOrder.this,getResources().getString(R.string.toastSpecifyOrigin));
                    }
                }
            }
        };

        // Listener for the destination form. Submitting ends the flow by opening ActFinalizeOrder,
        // and onAddressSelected saves the destination as a favorite.
        final AddressSelectionCallback destinationListener = new AddressSelectionCallback() {
            @Override
            public void onAddressSelected(OrderAddress address) {
                G.log(activityName,"destinationAddressGot");
                // Requires stepDestinationSet or later, that is, a destination point must have
                // been chosen.
                if (orderStep >= stepDestinationSet) {
                    updateDestinationModel(address);
                    // Unlike the origin text, this text is set without the formatter.
                    destinationAddressText.setText(address.getAddress());
                    destinationFavoriteButton.setImageResource(R.drawable.ic_destination_submitted);
                    destinationFavoriteButton.setClickable(false);
                    searchDestinationButton.setVisibility(View.GONE);

                    // stepOrderReady is the last step; openFinalizeOrder then serializes newOrder
                    // and finishes this activity.
                    orderStep = stepOrderReady;

                    openFinalizeOrder();

                }else{
                    collapseSheet();
                    new ToastHelper().showToast(ActNewOrder.this,getResources().getString(R.string.toastSpecifyDestination));
                }
            }

            @Override
            public void onAddressSelected(final AddressDetails addressDetails) {
                if (addressDetails != null) {
                    if (orderStep >= stepDestinationSet) {
                        final AddressTitleDialog titleDialog = new AddressTitleDialog(ActNewOrder.this);
                        if (isVisible) {
                            titleDialog.showWithListener(new AddressTitleDialog.OnTitleSubmittedListener() {
                                @Override
                                public void onTitleSubmitted(String addressTitle) {
                                    addressDetails.setTitle(addressTitle);
                                    // The coordinates come from newOrder's destination, which was
                                    // set when the destination point was chosen.
                                    addressDetails.setLat(newOrder.getDestination().getLat());
                                    addressDetails.setLng(newOrder.getDestination().getLng());
                                    G.log(activityName, "addressGot - addressTitle: " + " " + addressTitle);
                                    addFavoriteAddress(addressDetails, false);
                                }
                            });
                        }
                    } else {
                        collapseSheet();

                        new ToastHelper().showToast(ActNewOrder.this,getResources().getString(R.string.toastSpecifyDestination));
                    }
                }
            }
        };


        // Return from ActFinalizeOrder: the restored order fills both address texts, and both
        // sides are shown as submitted.
        if (activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {

            sheetAdapter = new DetailPagerAdapter(getSupportFragmentManager());

            originAddressText.setText(textFormatter.format(newOrder.getSource().getAddress()));
            destinationAddressText.setText(textFormatter.format(newOrder.getDestination().getAddress()));

            destinationFavoriteButton.setImageResource(R.drawable.ic_destination_submitted);
            destinationFavoriteButton.setClickable(false);

            originFavoriteButton.setImageResource(R.drawable.ic_origin_submitted);

            searchOriginButton.setVisibility(View.GONE);
            searchDestinationButton.setVisibility(View.GONE);

            originFavoriteButton.setClickable(false);

            // Posted with a 500 ms delay on G.handler. setAdapter below runs first, so the adapter
            // is attached to the pager before it is handed both addresses and the two listeners.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    sheetAdapter.showAddress(newOrder.getSource());

                    sheetAdapter.showAddress(newOrder.getDestination());

                    sheetAdapter.setListener(destinationListener);

                    sheetAdapter.setListener(originListener);
                }
            },500);

        } else {
            sheetAdapter = new DetailPagerAdapter(getSupportFragmentManager());
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // New order: the origin form is prefilled only with the phone number stored by
                    // PrefsManager, and the other fields start null.
                    PrefsManager prefsManager = new PrefsManager(ActNewOrder.this);

                    SenderAddress userAddress = new SenderAddress();
                    userAddress.setAddress(null);
                    userAddress.setMobile(prefsManager.getPhoneNumber());
                    userAddress.setNumber(null);
                    userAddress.setDepartment(null);
                    userAddress.setName(null);

                    sheetAdapter.showAddress(userAddress);

                    sheetAdapter.setListener(destinationListener);

                    sheetAdapter.setListener(originListener);
                }
            },500);

        }

        // The adapter is attached now, while its content and listeners arrive in the delayed
        // runnables above.
        sheetPager.setAdapter(sheetAdapter);

        // Starts on page 1, the origin form.
        sheetPager.setCurrentItem(1);

        // These listeners measure views after the first layout and then remove themselves, so each
        // height is read once. The peek height makes the collapsed sheet show exactly the
        // minimum-height strip.
        bottomSheetMinHeightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomSheetMinSize = bottomSheetMinHeightView.getHeight();
                G.log(activityName, "bottomSheetMinSize : " + bottomSheetMinSize);
                bottomSheetBehavior.setPeekHeight(bottomSheetMinSize);
                bottomSheetMinHeightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        addressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                addressContainerHeight = addressContainer.getHeight();
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        pageSizeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pageSizeHeight = pageSizeLayout.getHeight();
                pageSizeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Sizes both sheets after measuring the scroll icon, using pageSizeHeight and
        // addressContainerHeight captured by the listeners above. If those are still 0, the
        // computed height is not positive and the guard leaves the layout unchanged.
        sheetScrollIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollIconHeight = sheetScrollIcon.getHeight();
                sheetScrollIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
                // The main sheet fills the page below the address container and the scroll icon;
                // for example, 1800 - (300 + 60) = 1440 pixels. The favorites sheet gets 1800 -
                // 300 = 1500, since it does not leave room for the scroll icon.
                params.height = pageSizeHeight - (addressContainerHeight + scrollIconHeight);
                if (params.height > 0) {
                    bottomSheetView.setLayoutParams(params);
                }

                CoordinatorLayout.LayoutParams favoriteParams = (CoordinatorLayout.LayoutParams) favoriteBottomSheetView.getLayoutParams();
                favoriteParams.height = pageSizeHeight - addressContainerHeight;
                if (favoriteParams.height > 0) {
                    favoriteBottomSheetView.setLayoutParams(favoriteParams);
                }

            }
        });

    }

    /**
     * Passes the whole order as JSON under the newOrderModelObjectExtra key, the same key onCreate
     * reads, and finishes this activity so it leaves the back stack.
     */
    private void openFinalizeOrder() {
        Intent intent = new Intent(ActNewOrder.this,ActFinalizeOrder.class);
        intent.putExtra(getResources().getString(R.string.newOrderModelObjectExtra),new Gson().toJson(newOrder));
        startActivity(intent);
        finish();
    }

    /**
     * Creates the map fragment with two listeners. Point selections fill the order and trigger
     * checks; map readiness starts the initial requests and either restores an edited order or
     * opens the origin picker.
     */
    private void initMap() {

        final LocationPickerFragment.OnPointSelectedListener pointListener = new LocationPickerFragment.OnPointSelectedListener() {
            @Override
            public void onOriginSelected(LatLng originPoint, boolean fromButton, boolean fromMap) {
                // When the fragment reports fromMap false, nothing is stored and the last
                // rejection message is toasted instead.
                if (fromMap) {
                    if (fromButton) {
                        sheetPager.setCurrentItem(1);
                    }

                    // Coordinates are stored as strings (for example, latitude 1.5 becomes "1.5"),
                    // and originAddress becomes the order's source.
                    originAddress.setLat(String.valueOf(originPoint.latitude));
                    originAddress.setLng(String.valueOf(originPoint.longitude));
                    newOrder.setSource(originAddress);
                    orderStep = stepOriginSet;

                    // Geocoding runs in the background. Its result fills the text only if no
                    // server address or favorite got there first.
                    geocodeTask = new GeocodeTask();
                    geocodeTask.startGeocoding(true, originPoint);

                    if (fromButton) {
                        expandSheet();
                    }

                    // If the camera-idle listener has already captured a point, it requests the
                    // check itself, so no second request is made here.
                    if (originAutoLoad) {
                        if (ActNewOrder.this.originLatLng == null) {
                            loadOriginDeliveries(originPoint, null);
                        }
                    }
                } else {
                    new ToastHelper().showToast(ActNewOrder.this,originMessage);
                }
            }

            @Override
            public void onDestinationSelected(final LatLng destinationPoint, boolean fromButton, boolean fromMap) {
                if (fromMap) {
                    // The destination side always switches to its page and expands the sheet,
                    // whatever fromButton says.
                    sheetPager.setCurrentItem(0);

                    destinationAddress.setLat(String.valueOf(destinationPoint.latitude));
                    destinationAddress.setLng(String.valueOf(destinationPoint.longitude));
                    newOrder.setDestination(destinationAddress);
                    orderStep = stepDestinationSet;

                    geocodeTask = new GeocodeTask();
                    geocodeTask.startGeocoding(false, destinationPoint);

                    if (destinationAutoLoad) {
                        if (ActNewOrder.this.destinationLatLng == null) {
                            loadDestinationDeliveries(destinationPoint, null);
                        }
                    }

                    expandSheet();
                } else {
                    new ToastHelper().showToast(ActNewOrder.this,destinationMessage);
                }
            }
        };

        // Runs when the map is ready. The layout listener here is never removed, so the map's
        // bottom margin follows the collapsed sheet height on every layout pass.
        final LocationPickerFragment.OnMapReadyListener mapReadyListener = new LocationPickerFragment.OnMapReadyListener() {
            @Override
            public void onMapReady() {
                bottomSheetMinHeightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomSheetMinSize = bottomSheetMinHeightView.getHeight();
                        mapManager.setBottomMargin(bottomSheetMinSize);
                    }
                });

                // All three startup requests use the same fixed coordinate, before any point is
                // chosen. An order reopened for editing has its points already, so only the
                // couriers are asked for: the other two answers would overwrite its addresses.
                loadNearbyDeliveries(32.651426,51.668434);

                if (!activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {
                    loadOriginDeliveries(new LatLng(32.651426, 51.668434), null);

                    loadDestinationDeliveries(new LatLng(32.651426, 51.668434), null);
                }

                if (activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {
                    // Both restored points are parsed from strings, so a missing or non-numeric
                    // lat or lng throws here.
                    LatLng newOrderOrigin = new LatLng(Double.parseDouble(newOrder.getSource().getLat()), Double.parseDouble(newOrder.getSource().getLng()));
                    LatLng newOrderDestination = new LatLng(Double.parseDouble(newOrder.getDestination().getLat()), Double.parseDouble(newOrder.getDestination().getLng()));

                    G.log(activityName, " newOrderOrigin lat :" + newOrderOrigin.latitude + "  newOrderOrigin lang : " + newOrderOrigin.longitude);

                    mapManager.setOriginLocation(newOrderOrigin, false);
                    mapManager.setDestinationLocation(newOrderDestination, false);
                    sheetPager.setCurrentItem(0);

                    // Each reason opens the matching page: origin edit shows page 1, destination
                    // edit page 0, and no reason just expands the sheet. Any other value leaves
                    // the sheet as it is.
                    if (cameBackReason.equals(getResources().getString(R.string.cameBackToEditOriginExtra))) {
                        returnToOriginEdit();
                    } else if (cameBackReason.equals(getResources().getString(R.string.cameBackToEditDestinationExtra))) {
                        returnToDestinationEdit();
                    }else if (cameBackReason.equals(getResources().getString(R.string.cameBackNoReasonExtra))) {
                        expandSheet();
                    }
                    sheetScrollIcon.setImageResource(R.drawable.ic_scroll_down_white);
                    // Setting stepDestinationSet lets both submit handlers pass their >= checks.
                    // Re-submitting the origin does not advance the flow, and submitting the
                    // destination opens ActFinalizeOrder again.
                    orderStep = stepDestinationSet;

                } else {
                    // Fresh order: the destination row is hidden, the origin picker is shown, and
                    // the camera listeners are armed for origin selection.
                    destinationAddressLayout.collapse();
                    mapManager.showOriginPicker();
                    enableOriginMapListeners();
                }
            }
        };

        // The listeners are set before the fragment is added, so they are in place when the map
        // calls back.
        mapManager = new LocationPickerFragment();

        mapManager.setPointSelectedListener(pointListener);

        mapManager.setMapReadyListener(mapReadyListener);

        addFragment(mapManager, R.id.mapContainer);

    }

    /**
     * Arms the camera listeners for origin selection. Both act only while orderStep is
     * stepSelectOrigin, so they do nothing once the flow has moved on.
     */
    private void enableOriginMapListeners() {
        if (originAutoLoad) {
            mapManager.setCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    if (orderStep == stepSelectOrigin) {

                        // Clearing the point makes any reply still in flight fail the reference
                        // check, and makes a pending delayed load below skip.
                        originLatLng = null;

                        originMessage = "";

                        originState = stateOriginMoving;

                        originDeliveriesCallback = null;

                        G.log(activityName, "Start Moving");

                        // The form and the filled flag are reset so the next geocoder or server
                        // result can fill them again.
                        sheetAdapter.clearOriginFields();

                        mapManager.setOriginEnabled(true);

                        originTextFilled = false;
                    }
                }
            });
            mapManager.setCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (orderStep == stepSelectOrigin) {

                        G.log(activityName, "stop Moving");

                        // The camera target at rest becomes the candidate origin.
                        originLatLng = mapManager.getCameraTarget();

                        originState = stateOriginMoving;

                        // The check and the geocoding wait 500 ms and run only if originLatLng is
                        // non-null, that is, if the camera has not started moving since. If it
                        // moved and stopped again within that time, both pending runnables use the
                        // newer point.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (originLatLng != null) {
                                    loadOriginDeliveries(originLatLng, null);
                                    G.log(activityName, "getting location info");
                                    geocodeTask = new GeocodeTask();
                                    // Geocodes the camera target as it is when the runnable runs,
                                    // which can differ from originLatLng if the camera has moved
                                    // since.
                                    geocodeTask.startGeocoding(true, mapManager.getCameraTarget());
                                }
                            }
                        }, 500);
                    }
                }
            });
        }
    }

    /**
     * Destination counterpart of enableOriginMapListeners. It acts only while orderStep is
     * stepSelectDestination and works on destinationLatLng, destinationMessage and the destination
     * form fields.
     */
    private void enableDestinationMapListeners() {
        if (destinationAutoLoad) {
            mapManager.setCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    if (orderStep == stepSelectDestination) {

                        destinationLatLng = null;

                        destinationMessage = "";

                        destinationState = stateDestinationMoving;

                        destinationDeliveriesCallback = null;

                        G.log(activityName, "destination Start Moving");

                        sheetAdapter.clearDestinationFields();

                        mapManager.setDestinationEnabled(true);

                        destinationTextFilled = false;
                    }
                }
            });
            mapManager.setCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (orderStep == stepSelectDestination) {

                        G.log(activityName, "destination stop Moving");

                        destinationLatLng = mapManager.getCameraTarget();

                        destinationState = stateDestinationMoving;

                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (destinationLatLng != null) {
                                    loadDestinationDeliveries(destinationLatLng, null);
                                    G.log(activityName, "destination getting location info");
                                    geocodeTask = new GeocodeTask();
                                    geocodeTask.startGeocoding(false, mapManager.getCameraTarget());
                                }
                            }
                        }, 500);
                    }
                }
            });
        }
    }

    /**
     * Used on return from ActFinalizeOrder to show the origin form (page 1) or the destination
     * form (page 0) with the sheet open.
     */
    private void returnToOriginEdit() {
        sheetPager.setCurrentItem(1);
        expandSheet();
    }

    private void returnToDestinationEdit() {
        sheetPager.setCurrentItem(0);
        expandSheet();
    }

    /**
     * Helpers that open and close the two sheets; the sheet callbacks in bindViews update the
     * handle icon when the state changes.
     */
    private void collapseSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapseFavoriteSheet() {
        favoriteBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void expandSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void expandFavoriteSheet() {
        favoriteBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Creates the favorites fragment, adds it to its container and wires its callbacks. A pick
     * closes the sheet and applies the address to the side chosen by favoriteForOrigin; a request
     * for more addresses loads the given page.
     */
    private AddressListFragment createFavoriteFragment() {
        favoriteFragment = new AddressListFragment();
        addFragment(favoriteFragment, R.id.lytFavoriteAddressContainer);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onAddressSelected(int requestId, String message, AddressDetails addressDetails) {
                collapseFavoriteSheet();
                // The FavoriteSelected flag is set before applying, so later server replies do not
                // replace the favorite's text.
                if (favoriteForOrigin) {
                    originFavoriteSelected = true;
                    applyOriginFavorite(addressDetails);
                } else {
                    destinationFavoriteSelected = true;
                    applyDestinationFavorite(addressDetails);
                }
            }

            @Override
            public void onAddressDeleted(int status, String message, AddressDetails addressDetails) {

            }

            // Paging: the fragment asks for a page, and loadAddressList hands the result back to
            // that same fragment.
            @Override
            public void onLoadAddresses(AddressListFragment addressListFragment, final int page) {
                G.log(activityName, " request new address List " + page);
                loadAddressList(addressListFragment, page);
            }
        };

        favoriteFragment.setListener(callback);
        return favoriteFragment;

    }

    /**
     * Applies a favorite as the origin. It copies the favorite's fields, shows its title, moves
     * the map to it, fills the origin form and marks the origin as set.
     */
    private void applyOriginFavorite(AddressDetails  resultAddress) {

        if (originAddress == null) {
            originAddress = new SenderAddress();
        }

        originAddress.setLat(resultAddress.getLat());
        originAddress.setLng(resultAddress.getLng());
        // The favorite's title, not its address line, becomes the origin address sent with the
        // order.
        originAddress.setAddress(resultAddress.getTitle());
        originAddress.setName(resultAddress.getName());
        originAddress.setMobile(resultAddress.getMobile());
        originAddress.setNumber(resultAddress.getNumber());
        originAddress.setDepartment(resultAddress.getDepartment());

        originAddressText.setText(textFormatter.format(resultAddress.getTitle()));

        // Stops geocoder results from overwriting the favorite's text.
        originAutoFillEnabled = false;

        // Lat and lng are stored as strings and parsed here, so a favorite without numeric
        // coordinates throws.
        LatLng favoriteLatLng = new LatLng(Double.parseDouble( originAddress.getLat()), Double.parseDouble( originAddress.getLng()));

        mapManager.animateToOrigin(favoriteLatLng);

        sheetAdapter.showAddress(originAddress);

        expandSheet();

        // stepOriginSet lets the origin form be submitted. Unlike the destination variant, the
        // origin buttons are locked only on submission.
        orderStep = stepOriginSet;

        originAddressText.setTextColor(ContextCompat.getColor(this, R.color.colorGray));
    }

    /**
     * Destination counterpart of applyOriginFavorite. It also locks the destination buttons as
     * submitted.
     */
    private void applyDestinationFavorite(AddressDetails  resultAddress) {

        if (destinationAddress == null) {
            destinationAddress = new OrderAddress();
        }

        // Same copy as on the origin side, including the title used as the address line.
        destinationAddress.setLat(resultAddress.getLat());
        destinationAddress.setLng(resultAddress.getLng());
        destinationAddress.setAddress(resultAddress.getTitle());
        destinationAddress.setName(resultAddress.getName());
        destinationAddress.setMobile(resultAddress.getMobile());
        destinationAddress.setNumber(resultAddress.getNumber());
        destinationAddress.setDepartment(resultAddress.getDepartment());

        destinationAddressText.setText(textFormatter.format(resultAddress.getTitle()));

        destinationAutoFillEnabled = false;

        LatLng favoriteLatLng = new LatLng(Double.parseDouble( destinationAddress.getLat()), Double.parseDouble( destinationAddress.getLng()));

        mapManager.animateToDestination(favoriteLatLng);

        sheetAdapter.showAddress(destinationAddress);

        sheetPager.setCurrentItem(0);

        expandSheet();

        // stepDestinationSet enables the destination submit that opens ActFinalizeOrder.
        orderStep = stepDestinationSet;

        destinationAddressText.setTextColor(ContextCompat.getColor(this, R.color.colorGray));
        destinationFavoriteButton.setImageResource(R.drawable.ic_destination_submitted);
        destinationFavoriteButton.setClickable(false);
        searchDestinationButton.setVisibility(View.GONE);
    }

    /**
     * Copies the text fields of the submitted origin form into the order's source. Coordinates are
     * not touched, because the map selection placed them there. Requires newOrder.getSource() to
     * return an object.
     */
    private void updateOriginModel(SenderAddress originAddress) {
        if (newOrder == null) {
            newOrder = new OrderRequest();
        }
        newOrder.getSource().setAddress(originAddress.getAddress());
        newOrder.getSource().setName(originAddress.getName());
        newOrder.getSource().setMobile(originAddress.getMobile());
        newOrder.getSource().setDepartment(originAddress.getDepartment());
        newOrder.getSource().setNumber(originAddress.getNumber());
    }

    /**
     * Destination counterpart of updateOriginModel, writing into newOrder's destination.
     */
    private void updateDestinationModel(OrderAddress destinationAddress) {
        if (newOrder == null) {
            newOrder = new OrderRequest();
        }
        newOrder.getDestination().setAddress(destinationAddress.getAddress());
        newOrder.getDestination().setName(destinationAddress.getName());
        newOrder.getDestination().setMobile(destinationAddress.getMobile());
        newOrder.getDestination().setDepartment(destinationAddress.getDepartment());
        newOrder.getDestination().setNumber(destinationAddress.getNumber());
    }

    /**
     * Handles a rejected origin: records the state and message and disables the origin on the map.
     * Only if the flow had already reached stepOriginSet is it rolled back to origin selection,
     * with the rejection toasted.
     */
    private void resetOriginSelection(OriginDeliveriesResponse response) {

        originState = stateOriginRejected;

        originMessage = response.getMessage();

        mapManager.setOriginEnabled(false);

        // At stepSelectOrigin the rejection stays quiet; its message waits in originMessage for
        // onOriginSelected to show when the map reports fromMap false.
        if (orderStep == stepOriginSet) {

            orderStep = stepSelectOrigin;

            destinationAddressLayout.collapse();

            mapManager.returnToOriginPicker();

            enableOriginMapListeners();

            originAddressText.setText("");

            originFavoriteButton.setImageResource(R.drawable.ic_address_favorite_blue);

            originFavoriteButton.setClickable(true);

            collapseSheet();

            new ToastHelper().showToast(this,response.getMessage());
        }

    }

    /**
     * Destination counterpart of resetOriginSelection; when it rolls back, it also shows the
     * destination search button again.
     */
    private void resetDestinationSelection(AddressResponse response) {

        destinationState = stateDestinationRejected;

        destinationMessage = response.getMessage();

        mapManager.setDestinationEnabled(false);

        if (orderStep == stepDestinationSet) {

            orderStep = stepSelectDestination;

            mapManager.returnToDestinationPicker();

            enableDestinationMapListeners();

            destinationAddressText.setText("");

            destinationFavoriteButton.setImageResource(R.drawable.ic_address_favorite_blue);

            destinationFavoriteButton.setClickable(true);

            searchDestinationButton.setVisibility(View.VISIBLE);

            collapseSheet();

            new ToastHelper().showToast(this,response.getMessage());
        }

    }

    /**
     * Fetches one page of saved addresses. The URL is the getAllAddresses prefix with the page
     * number appended; for example, page 2 gives prefix + "2".
     */
    private void loadAddressList(final AddressListFragment fragment, final int page) {

        String url = getResources().getString(R.string.getAllAddresses) + page;

        ApiFactory apiFactory = new ApiFactory(this);
        Call<FavoriteAddressesResponse> call = apiFactory.createAddressService().getAddressList(url);

        addressListCallback = new Callback<FavoriteAddressesResponse>() {
            @Override
            public void onResponse(Call<FavoriteAddressesResponse> call, Response<FavoriteAddressesResponse> response) {

                if (response.isSuccessful()) {
                    FavoriteAddressesResponse allFavorites = response.body();

                    G.log(activityName, "getAllAddresses responseResult : " + allFavorites.getResult());
                    switch (allFavorites.getResult()) {
                        // Result "200" hands the list and its page number to the fragment. "400",
                        // "403", an HTTP error and a network failure all show its retry state, and
                        // other codes leave it untouched.
                        case "200":
                            G.log(activityName, "getAllAddresses : number of Got Addresses" + allFavorites.getData().getFavoriteAddresses().size());

                            if (fragment != null) {
                                fragment.showAddresses(allFavorites.getData().getFavoriteAddresses(), page);
                            }

                            break;
                        case "400":
                            if (fragment != null) {
                                fragment.showRetry();
                            }

                            break;
                        case "403":
                            if (fragment != null) {
                                fragment.showRetry();
                            }

                            break;
                        default:

                            break;
                    }
                } else {

                    StatusResponse errorModel = ApiHelper.parseError(response, ActNewOrder.this, getResources().getString(R.string.address_base_url));

                    if (fragment != null) {
                        fragment.showRetry();
                    }

                    G.log(activityName, "getAllAddresses not successful. message: type: " + errorModel.getResult() + " description : " + errorModel.getMessage() + " message" + response.message());
                }

            }

            @Override
            public void onFailure(Call<FavoriteAddressesResponse> call, Throwable t) {
                // Only the failure path calls showNetworkErrorIfNeeded.
                showNetworkErrorIfNeeded();
                if (fragment != null) {
                    fragment.showRetry();
                }
                G.log(activityName, "call getAllAddresses failure! : " + t.getMessage());
            }
        };

        call.enqueue(addressListCallback);
    }

    private Callback<FavoriteAddressesResponse> addressListCallback;

    private Callback<StatusResponse> addFavoriteCallback;

    /**
     * Saves an address as a favorite. On success it marks that side as bookmarked in the form and
     * reloads the favorites list from its first page.
     */
    private void addFavoriteAddress(final AddressDetails favoriteAddress, final boolean isOrigin) {
        // The wait dialog is shown only while the activity is visible, but it is dismissed in
        // every callback.
        if (isVisible) {
            pleaseWaitDialog.display();
        }

        // Every field of the details is copied into the request; the caller has already set the
        // title and coordinates.
        AddressRequest addressRequest = new AddressRequest();
        addressRequest.setAddress(favoriteAddress.getAddress());
        addressRequest.setTitle(favoriteAddress.getTitle());
        addressRequest.setName(favoriteAddress.getName());
        addressRequest.setType(favoriteAddress.getType());
        addressRequest.setLat(favoriteAddress.getLat());
        addressRequest.setLng(favoriteAddress.getLng());
        addressRequest.setMobile(favoriteAddress.getMobile());
        addressRequest.setDepartment(favoriteAddress.getDepartment());
        addressRequest.setNumber(favoriteAddress.getNumber());
        addressRequest.setTel(favoriteAddress.getTel());
        addressRequest.setComment(favoriteAddress.getComment());

        ApiFactory apiFactory = new ApiFactory(ActNewOrder.this);
        Call<StatusResponse> call = apiFactory.createAddressService().addAddress(addressRequest);

        addFavoriteCallback = new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                pleaseWaitDialog.dismiss();

                if (response.isSuccessful()) {
                    StatusResponse favoritesStatus = response.body();

                    G.log(activityName, "callAddFavoriteAddress responseResult : " + favoritesStatus.getResult());
                    switch (favoritesStatus.getResult()) {
                        case "200":
                            if (sheetAdapter != null) {
                                if (isOrigin) {
                                    sheetAdapter.showOriginBookmarked();
                                } else {
                                    sheetAdapter.showDestinationBookmarked();
                                }
                            }
                            // Reloading page 0 puts the new favorite into the list.
                            if (favoriteFragment != null) {
                                loadAddressList(favoriteFragment, 0);
                            }
                            break;
                        // Result codes 400 and 403 show the server's message as a toast; an HTTP
                        // error shows the parsed message, and a network failure shows a connection
                        // toast.
                        case "400":
                            new ToastHelper().showToast(ActNewOrder.this,favoritesStatus.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActNewOrder.this,favoritesStatus.getMessage());
                            break;
                        default:

                            break;
                    }
                } else {
                    StatusResponse errorModel = ApiHelper.parseError(response, ActNewOrder.this, getResources().getString(R.string.address_base_url));
                    G.log(activityName, "callAddFavoriteAddress not successful. message: type: " + errorModel.getResult() + " description : " + errorModel.getMessage() + " message" + response.message());
                    new ToastHelper().showToast(ActNewOrder.this,errorModel.getMessage());
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "callAddFavoriteAddress call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActNewOrder.this,getResources().getString(R.string.toastConnectionError));
            }
        };

        call.enqueue(addFavoriteCallback);
    }

    /**
     * Handles the location picked in ActSearch, telling the sides apart by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Moves the map to the location picked in the search activity.
        if (resultCode == RESULT_OK && requestCode == requestCodeOrigin) {
            // onActivityResult already runs on the main thread, so runOnUiThread executes the
            // runnable at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Missing extras default to 0, giving a point at latitude 0.0 and longitude
                    // 0.0.
                    LatLng latLng = new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
                    originLatLng = latLng;
                    mapManager.animateToLocation(latLng);
                }
            });
        } else if (resultCode == RESULT_OK && requestCode == requestCodeDestination) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLng latLng = new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
                    destinationLatLng = latLng;
                    mapManager.animateToLocation(latLng);
                }
            });
        }
    }

    /**
     * Single click handler for the views registered in initViews and bindViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            // Both favorite buttons open the same sheet; favoriteForOrigin and the header text
            // tell the pick which side it is for. The analytics event is logged as a timed event.
            case R.id.imgGetOriginFavoriteAddress:
                FlurryAgent.logEvent(getResources().getString(R.string.flurryActNewOrderBtnOriginFavoriteAddress), true);
                favoriteForOrigin = true;
                favoriteSheetHeader.setText(getResources().getString(R.string.choseOriginFavoriteTextView));
                expandFavoriteSheet();
                G.log(activityName, "imgGetOriginFavorite");
                break;
            case R.id.imgGetDestinationFavoriteAddress:
                FlurryAgent.logEvent(getResources().getString(R.string.flurryActNewOrderBtnDestinationFavoriteAddress), true);
                favoriteForOrigin = false;
                favoriteSheetHeader.setText(getResources().getString(R.string.choseDestinationFavoriteTextView));
                expandFavoriteSheet();
                G.log(activityName, "imgGetDestinationFavorite");
                break;
            case R.id.imgCloseFavoriteBottomSheet:
                collapseFavoriteSheet();
                break;
            // The two search buttons open ActSearch with different request codes, which
            // onActivityResult uses to tell the sides apart.
            case R.id.imgSearchOriginAddress:
                Intent intent = new Intent(ActNewOrder.this, ActSearch.class);
                startActivityForResult(intent, requestCodeOrigin);
                break;
            case R.id.imgSearchDestinationAddress:
                Intent intent2 = new Intent(ActNewOrder.this, ActSearch.class);
                startActivityForResult(intent2, requestCodeDestination);
                break;
            // Toggles the main sheet; a sheet that is still settling is treated as expanded and
            // collapses.
            case R.id.lytSheetScroll:
                G.log(activityName, bottomSheetBehavior.getState() + "");
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollIcon.setImageResource(R.drawable.ic_scroll_down_white);
                    expandSheet();
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    sheetScrollIcon.setImageResource(R.drawable.ic_scroll_up_white);
                    collapseSheet();
                }
                break;
        }
    }


    /**
     * Reads the extras before building the views, because bindViews and the map-ready callback
     * depend on activityCameFrom, newOrder and cameBackReason.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            activityCameFrom = extras.getString(getResources().getString(R.string.activityCameFromExtra));
            if (activityCameFrom != null) {
                if (activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {
                    // Restores the order JSON stored under the newOrderModelObjectExtra key, the
                    // same key openFinalizeOrder writes.
                    newOrder = new Gson().fromJson(extras.getString(getResources().getString(R.string.newOrderModelObjectExtra)), OrderRequest.class);

                    cameBackReason = extras.getString(getResources().getString(R.string.cameBackReasonExtra));

                    G.log(activityName, "newOrderRequest : " + extras.getString(getResources().getString(R.string.newOrderModelObjectExtra)));

                    // Points the working address fields at the restored order's own objects, so
                    // map and favorite changes write straight into it.
                    originAddress = newOrder.getSource();
                    destinationAddress = newOrder.getDestination();

                }
            }
        }

        initViews();

        applyFont();
    }

    /**
     * Drops the stored callback references when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        addFavoriteCallback = null;
        addressListCallback = null;
        nearbyDeliveriesCallback = null;
        destinationDeliveriesCallback = null;
        originDeliveriesCallback = null;

    }

    /**
     * The back key steps the order flow back one stage instead of leaving. It returns true for the
     * back key, so the default handling is skipped; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first event of a press is acted on; repeat events while the key is held are
            // consumed without effect.
            if (event.getRepeatCount() <= 0) {
                // An open favorites sheet takes priority, and the press only closes it.
                if (favoriteBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || favoriteBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    collapseFavoriteSheet();
                } else {
                    // Otherwise the main sheet is collapsed if it is open, and the step is rolled
                    // back in the same press.
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                        collapseSheet();

                    }
                    // From stepOriginSet: return to origin selection, hide the destination row,
                    // reopen the origin picker and listeners, unlock the origin buttons and
                    // re-enable geocoder text.
                    if (orderStep == stepOriginSet) {

                        orderStep =  stepSelectOrigin;

                        destinationAddressLayout.collapse();

                        mapManager.returnToOriginPicker();

                        enableOriginMapListeners();

                        originAddressText.setText("");

                        originFavoriteButton.setImageResource(R.drawable.ic_address_favorite_blue);

                        originFavoriteButton.setClickable(true);

                        searchOriginButton.setVisibility(View.VISIBLE);

                        originAutoFillEnabled = true;

                        sheetAdapter.disableOriginSubmit();

                    }else if (orderStep == stepSelectDestination) {

                        // From stepSelectDestination the result is the same as from stepOriginSet,
                        // plus the pager switches back to the origin page.
                        orderStep =  stepSelectOrigin;

                        destinationAddressLayout.collapse();

                        mapManager.returnToOriginPicker();

                        enableOriginMapListeners();

                        originAddressText.setText("");

                        originFavoriteButton.setImageResource(R.drawable.ic_address_favorite_blue);

                        originFavoriteButton.setClickable(true);

                        searchOriginButton.setVisibility(View.VISIBLE);

                        sheetPager.setCurrentItem(1);

                        originAutoFillEnabled = true;

                        sheetAdapter.disableOriginSubmit();

                    }else if (orderStep == stepDestinationSet) {

                        // From stepDestinationSet: return to destination selection, unlock the
                        // destination buttons and reopen its picker; the origin stays set.
                        destinationAddressText.setText("");

                        orderStep = stepSelectDestination;

                        sheetPager.setCurrentItem(0);

                        destinationFavoriteButton.setImageResource(R.drawable.ic_address_favorite_orange);

                        destinationFavoriteButton.setClickable(true);

                        searchDestinationButton.setVisibility(View.VISIBLE);

                        mapManager.returnToDestinationPicker();

                        enableDestinationMapListeners();

                        destinationAddressText.setText("");

                        destinationAutoFillEnabled = true;

                        sheetAdapter.disableDestinationSubmit();

                    } else {
                        // At stepSelectOrigin and at stepOrderReady, the back key leaves through
                        // onBackPressed.
                        onBackPressed();
                    }
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Reverse-geocodes one point off the main thread and then, on the main thread, writes a short
     * address text for the origin or the destination. It does this only if no server address or
     * favorite already owns that text.
     */
    protected class GeocodeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Requests addresses in the Persian locale (language code fa); the Geocoder is created
         * together with the task.
         */
        Geocoder geocoder = new Geocoder(ActNewOrder.this, new Locale("fa"));
        List<Address> addresses = null;
        LatLng location;
        boolean isOrigin;

        /**
         * start geocoding for a given location
         *
         * @param location : LatLng
         */
        private void startGeocoding(boolean isOrigin, LatLng location) {
            // Stores the point and side, then starts the task. A second execute on the same
            // instance would throw, which is why each caller creates a new task.
            this.location = location;
            this.isOrigin = isOrigin;
            execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks for at most one result; on IOException, addresses stays null and
                // onPostExecute does nothing.
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only the first result is used; an empty or null list leaves the texts alone.
            if (addresses != null && addresses.size() > 0) {
                String postalCode = null, country = null, state = null, city = null;
                String address = addresses.get(0).getAddressLine(0);
                String address2 = addresses.get(0).getAddressLine(1);
                String address3 = addresses.get(0).getAddressLine(2);
                String address4 = addresses.get(0).getAddressLine(3);
                /*
                    Get city.
                 */
                city = addresses.get(0).getLocality();

                state = addresses.get(0).getAdminArea();

                country = addresses.get(0).getCountryName();

                postalCode = addresses.get(0).getPostalCode();

                String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL

                /*
                    Get addressLine.
                 */
                String addressLine = addresses.get(0).getAddressLine(addresses.get(0).getMaxAddressLineIndex());
                String adminArea = addresses.get(0).getAdminArea();
                String subAdminArea = addresses.get(0).getSubAdminArea();
                String locality = addresses.get(0).getLocality();
                String subLocality = addresses.get(0).getSubLocality();
                String premises = addresses.get(0).getPremises();
                String thoroughfare = addresses.get(0).getThoroughfare();

                // Most of the values read above only feed this log; the text built below uses just
                // city and knownName.
                G.log(activityName + "address", "\n address: " +
                        address + "\n  - state: " +
                        state + "\n  - country: " +
                        country + "\n  - knownName : " +
                        knownName + "\n  - addressLine : " +
                        addressLine + "\n  - adminArea : " +
                        adminArea + "\n  - subAdminArea : " +
                        subAdminArea + "\n  - subLocality : " +
                        subLocality + "\n  - locality : " +
                        locality + "\n  - premises : " +
                        premises + "\n  - thoroughfare : " +
                        thoroughfare
                );

                // Builds the text from the city and the feature name, each used only if
                // hasNoLatinLetters accepts it, joined by an Arabic comma. For example, city C and
                // name N give "C، N"; if N equals C the result is "C"; if C is rejected it is just
                // "N"; if both are rejected it stays empty.
                String addressText = "";

                if (city != null && hasNoLatinLetters(city)){
                    addressText += "" + city;
                }
                if (knownName != null && hasNoLatinLetters(knownName)){
                    if (addressText.length() != 0){
                        if (!addressText.equals(knownName)) {
                            addressText += "، " + knownName;
                        }
                    }else{
                        addressText += knownName;
                    }
                }

                // The text is applied only when auto-fill is on for that side and no server
                // address has filled it. In that case an empty addressText also replaces the shown
                // text.
                if (isOrigin) {
                    if (originAutoFillEnabled) {
                        if (!originTextFilled) {
                            originAddressText.setText(textFormatter.format(addressText));
                            SenderAddress senderAddress = new SenderAddress();
                            senderAddress.setAddress(addressText);
                            senderAddress.setMobile(null);
                            senderAddress.setNumber(null);
                            senderAddress.setDepartment(null);
                            senderAddress.setName(null);
                            sheetAdapter.showAddress(senderAddress);
                        }
                    }
                } else {
                    if (destinationAutoFillEnabled) {
                        if (!destinationTextFilled) {
                            destinationAddressText.setText(textFormatter.format(addressText));
                            // A new local OrderAddress shadows the field, so only the form sees
                            // this address.
                            OrderAddress destinationAddress = new OrderAddress();
                            destinationAddress.setAddress(addressText);
                            destinationAddress.setMobile(null);
                            destinationAddress.setNumber(null);
                            destinationAddress.setDepartment(null);
                            destinationAddress.setName(null);
                            sheetAdapter.showAddress(destinationAddress);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true when the text contains no lowercase ASCII letter a–z. Uppercase letters do not
     * match the pattern, so "ABC" passes while "Abc" is rejected.
     */
    private boolean hasNoLatinLetters(String text) {
        String pattern = ".*[a-z].*";
        return !text.matches(pattern);
    }
}
