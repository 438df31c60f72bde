/*
 * Lets the user pick a delivery point for a gift on a map, has the server check that point,
 * collects contact details in a bottom sheet and sends the gift order. When the map fragment
 * reports a pick, loadDestinationInfo asks the server about the point, and a "200" result sets
 * addressConfirmed and expands the sheet. The submit button runs collectAddress and then
 * submitGiftOrder, and a "200" reply shows a dialog that closes the activity. addressConfirmed and
 * selectedLocation are the shared state that ties the map callbacks, the network callbacks, the
 * form and the back key together. The back key steps back through the screen: it collapses the
 * sheet first, then releases the confirmed point, and only then leaves.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.dialog.GiftOrderedDialog;
import ir.sollavik.customer.fragment.AddressPickerFragment;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.DestinationRequest;
import ir.sollavik.customer.api.response.AddressResponse;
import ir.sollavik.customer.api.response.BaseResponse;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.api.ApiFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for the four views registered in initViews, and onClick dispatches
 * on their view ids.
 */
public class ActGetGift extends BaseActivity implements View.OnClickListener {
    //region [Declarations]

    private ViewGroup rootLayout, pageSizeLayout, addressContainer, mapContainer, sheetMinHeightLayout, sheetScrollLayout;
    private TextView addressText;
    private ImageView backImage, searchImage, sheetScrollImage, titleImage;
    private Button submitButton;
    private EditText addressEdit, addressTitleEdit, phoneEdit, nameEdit, unitEdit, departmentEdit;
    private TextInputLayout addressLayout, addressTitleLayout, phoneLayout, nameLayout, unitLayout, departmentLayout;
    /**
     * Written by the pick listener, by each camera stop while nothing is confirmed, and by a
     * search result. Read when the form is collected.
     */
    private LatLng selectedLocation;
    private View bottomSheetView;
    /**
     * Becomes true only on a "200" destination result. It is cleared by refused points, failed
     * calls and the back key, and it gates both camera-stop geocoding and collectAddress.
     */
    private boolean addressConfirmed;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Each height is measured once by a self-removing global-layout listener in initBottomSheet
     * and stays zero until that listener has run.
     */
    private int submitHeight, addressContainerHeight, scrollHeight, pageSizeHeight, minSheetHeight;
    /**
     * Pairs the ActSearch launch in onClick with the check in onActivityResult.
     */
    private final int locationRequestCode = 200;
    private AddressPickerFragment mapFragment;
    /**
     * Both callbacks are held in fields only so onDestroy can drop them. The enqueued calls are
     * not cancelled there.
     */
    private Callback<AddressResponse> detailsCallback;
    private Callback<BaseResponse> giftOrderCallback;

    //endregion


    //region [GeocodeTask]

    public class GeocodeTask extends AsyncTask<Void, Void, List<Address>> {
        Geocoder geocoder;
        /**
         * Set by startGeocoding just before execute, and read on the background thread.
         */
        LatLng location;

        public GeocodeTask() {
            // Asks the geocoder for results in the "fa" locale, so the names written to the
            // address fields come back in that language.
            this.geocoder = new Geocoder(ActGetGift.this, new Locale("fa"));
        }

        /**
         * An AsyncTask can be executed only once, which is why each camera stop builds a new
         * GeocodeTask rather than reusing one.
         */
        private void startGeocoding(LatLng location) {
            this.location = location;
            this.execute();
        }

        protected List<Address> geocode(Void... params) {
            List<Address> addresses = null;

            try {
                // Asks for at most one result. On IOException, addresses stays null, and
                // displayAddress then leaves the fields as they are.
                addresses = this.geocoder.getFromLocation(this.location.latitude, this.location.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return addresses;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Address> doInBackground(Void[] objects) {
            return this.geocode(objects);
        }

        /**
         * Runs on the UI thread, which is what lets displayAddress write to the views.
         */
        protected void onPostExecute(List<Address> addresses) {
            displayAddress(addresses);
        }

        protected void displayAddress(List<Address> addresses) {
            super.onPostExecute(addresses);

            // A null or empty result list changes nothing on screen.
            if (addresses != null && !addresses.isEmpty()) {
                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String postalCode = addresses.get(0).getPostalCode();
                String knownName = addresses.get(0).getFeatureName();

                G.log(activityName, "address: " + address + " - city: " + city + " - state: " + state + " - country: " + country + " - postalCode: " + postalCode + " - knownName : " + knownName);

                String fullAddress;

                // Only the locality and the feature name are shown. A city "X" with a feature "Y"
                // gives "X، Y " (Arabic comma, trailing space), a city alone gives "X ", and when
                // both are missing the fields are cleared.
                if (city != null && knownName != null)
                    fullAddress = city + "، " + knownName + " ";
                else if (city != null)
                    fullAddress = city + " ";
                else if (knownName != null)
                    fullAddress = knownName + " ";
                else
                    fullAddress = "";

                addressText.setText(fullAddress);
                // The same text overwrites the editable address field too, so any typing there is
                // replaced on the next camera stop while the point is unconfirmed.
                addressEdit.setText(fullAddress);
            }
        }
    }

    //endregion


    //region [LoadDestinationInfo]

    private void loadDestinationInfo(LatLng location) {
        // creating url
        String service = getResources().getString(R.string.getDestinationDeliveriesInfo);
        // The coordinates are appended as path segments. For example, 35.7 and 51.4 give the
        // service string followed by "35.7/51.4".
        String url = service + String.valueOf(location.latitude) + "/" + String.valueOf(location.longitude);

        // make call
        Call<AddressResponse> call = new ApiFactory(this).createMapService().fetchDestinationInfo(url);


        detailsCallback = new Callback<AddressResponse>() {
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {

                if (response.isSuccessful()) {
                    AddressResponse responseResult = response.body();
                    // Result codes other than 200, 400, 401 and 403 change nothing, so
                    // addressConfirmed keeps whatever value it had.
                    switch (responseResult.getResult()) {
                        case "200":
                            // everything is ok
                            addressConfirmed = true;
                            // Hiding the search icon blocks starting a new search while the point
                            // is confirmed. The back key shows it again when it releases the
                            // point.
                            searchImage.setVisibility(View.INVISIBLE);
                            expandSheet();
                            break;

                        case "400":
                            resetAndShowError(responseResult);
                            G.log(activityName, responseResult.getMessage());
                            break;

                        case "401":
                            resetAndShowError(responseResult);
                            G.log(activityName, responseResult.getMessage());
                            break;

                        case "403":
                            resetAndShowError(responseResult);
                            G.log(activityName, responseResult.getMessage());
                            break;
                    }

                } else {
                    // Unlike onFailure, a non-2xx HTTP reply only shows a toast and leaves the
                    // confirmation flag untouched.
                    new ToastHelper().showToast(ActGetGift.this, getResources().getString(R.string.toastConnectionError));
                }
            }

            // A failed call clears the confirmation and brings the pointer back, as a refused point
            // does, and shows the connection error.
            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                G.log(activityName, "getDestinationDeliveriesInfo call failure! : " + t.getMessage());
                addressConfirmed = false;
                mapFragment.animateToSelected();
                new ToastHelper().showToast(ActGetGift.this, getResources().getString(R.string.toastConnectionError));
            }
        };

        call.enqueue(detailsCallback);

    }

    /**
     * Shared by the 400, 401 and 403 results. Clearing the flag makes camera stops geocode again
     * and makes collectAddress refuse to submit.
     */
    private void resetAndShowError(AddressResponse response) {
        addressConfirmed = false;
        mapFragment.animateToSelected();
        new ToastHelper().showToast(this, response.getMessage());
    }

    //endregion


    //region [SubmitGiftOrder]

    private void submitGiftOrder(AddressDetails addressDetails) {

        // The wait dialog opens only while visible, and every callback path dismisses it.
        if (isVisible)
            pleaseWaitDialog.display();

        // make addressDetails to addressRequest
        AddressRequest addressRequest = new AddressRequest();
        // collectAddress sets only lat, lng, address, name, mobile, department and number. Title,
        // type, comment and tel are copied as the AddressDetails object holds them.
        addressRequest.setTitle(addressDetails.getTitle());
        addressRequest.setAddress(addressDetails.getAddress());
        addressRequest.setName(addressDetails.getName());
        addressRequest.setType(addressDetails.getType());
        addressRequest.setLat(addressDetails.getLat());
        addressRequest.setLng(addressDetails.getLng());
        addressRequest.setMobile(addressDetails.getMobile());
        addressRequest.setDepartment(addressDetails.getDepartment());
        addressRequest.setNumber(addressDetails.getNumber());
        addressRequest.setComment(addressDetails.getComment());
        addressRequest.setTel(addressDetails.getTel());

        // create destinationRequest object
        DestinationRequest destinationRequest = new DestinationRequest();
        destinationRequest.setDestination(addressRequest);
        // The order is tied to the gift through the id stored in preferences, which this activity
        // only reads.
        destinationRequest.setId(new PrefsManager(this).getGiftId());

        // make call
        Call<BaseResponse> call = new ApiFactory(this).createGiftService().submitGiftOrder(destinationRequest);


        giftOrderCallback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The wait dialog is dismissed before any branching, so every response path closes
                // it.
                pleaseWaitDialog.dismiss();

                // handle response
                if (response.isSuccessful()) {

                    BaseResponse responseResult = response.body();
                    G.log(activityName, "callAddFavoriteAddress responseResult : " + responseResult.getResult());

                    switch (responseResult.getResult()) {
                        case "200":
                            // address added, show dialog that closes the activity
                            collapseSheet();
                            // The sheet collapses before the dialog opens. The activity finishes
                            // only when the dialog reports onGotIt.
                            showDialogAndFinish(responseResult.getMessage());
                            break;

                        case "400":
                            new ToastHelper().showToast(ActGetGift.this, responseResult.getMessage());
                            break;

                        // Results other than 200, 400 and 403 dismiss the wait dialog and show
                        // nothing.
                        case "403":
                            // show error message to user
                            new ToastHelper().showToast(ActGetGift.this, responseResult.getMessage());
                            break;
                    }

                } else {
                    new ToastHelper().showToast(ActGetGift.this, getResources().getString(R.string.toastConnectionError));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // The failure path closes the wait dialog too, before showing the error.
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();

                G.log(activityName, "callAddFavoriteAddress call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActGetGift.this, getResources().getString(R.string.toastConnectionError));

            }
        };

        call.enqueue(giftOrderCallback);
    }

    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up its views.
        setContentView(R.layout.activity_add_favorit_address);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detailsCallback = null;
        giftOrderCallback = null;
    }


    //region [InitViews]

    private void initViews() {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        pageSizeLayout = (ViewGroup) findViewById(R.id.lytPageSize);
        addressContainer = (ViewGroup) findViewById(R.id.lytAddressContainer);
        mapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        sheetMinHeightLayout = (ViewGroup) findViewById(R.id.lytBottomSheetMinHeight);
        sheetScrollLayout = (ViewGroup) findViewById(R.id.lytSheetScroll);
        // These four click registrations match the four cases handled in onClick.
        sheetScrollLayout.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.btnSubmitOrigin);
        submitButton.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        sheetScrollImage = (ImageView) findViewById(R.id.imgSheetScroll);
        searchImage = (ImageView) findViewById(R.id.imgSearchAddress);
        titleImage = (ImageView) findViewById(R.id.imgTitle);
        searchImage.setOnClickListener(this);
        addressText = (TextView) findViewById(R.id.txtAddress);
        addressTitleEdit = (EditText) findViewById(R.id.edtAddressTitle);
        addressEdit = (EditText) findViewById(R.id.edtAddress);
        phoneEdit = (EditText) findViewById(R.id.edtAddressPhone);
        nameEdit = (EditText) findViewById(R.id.edtAddressName);
        unitEdit = (EditText) findViewById(R.id.edtAddressUnit);
        departmentEdit = (EditText) findViewById(R.id.edtAddressDepartment);
        addressTitleLayout = (TextInputLayout) findViewById(R.id.lytAddressTitle);
        addressLayout = (TextInputLayout) findViewById(R.id.lytAddress);
        phoneLayout = (TextInputLayout) findViewById(R.id.lytAddressPhone);
        nameLayout = (TextInputLayout) findViewById(R.id.lytAddressName);
        unitLayout = (TextInputLayout) findViewById(R.id.lytAddressUnit);
        departmentLayout = (TextInputLayout) findViewById(R.id.lytAddressDepartment);

        // The phone field starts out with the number from preferences. clearFields also empties
        // it.
        phoneEdit.setText(new PrefsManager(this).getPhoneNumber());

        // Only the title edit and its icon are hidden. The title is never collected, yet its
        // layout still gets a typeface in applyFonts.
        addressTitleEdit.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);

        // initMap must run before initBottomSheet, because the delayed sheet setup calls
        // mapFragment, which initMap assigns.
        initMap();
        initBottomSheet();
        applyFonts();
    }

    private void initBottomSheet() {
        bottomSheetView = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any drag is turned into an expand, so the user cannot drag the sheet down. It
                // collapses only through the scroll bar, the back key or code.
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // The arrow icon follows the settled state: pointing down when expanded and up
                // when collapsed.
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        // Each of these listeners records one height on the first layout pass and then removes
        // itself, so later layout changes are not picked up.
        pageSizeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pageSizeHeight = pageSizeLayout.getHeight();
                pageSizeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        addressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                addressContainerHeight = addressContainer.getHeight();
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        submitButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                submitHeight = submitButton.getHeight();
                submitButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        sheetScrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollHeight = sheetScrollLayout.getHeight();
                sheetScrollLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        sheetMinHeightLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                minSheetHeight = sheetMinHeightLayout.getHeight();
                sheetMinHeightLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The sizing runs 300 ms after the minimum height is measured. The other heights
                // it reads are still zero if their listeners have not fired by then.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The peek height and the map's bottom margin both use the same measured
                        // minimum height.
                        bottomSheetBehavior.setPeekHeight(minSheetHeight);
                        mapFragment.setBottomMargin(minSheetHeight);

                        // set sheet height
                        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
                        // The sheet fills the page minus the address bar and the scroll bar. For
                        // example, 1800 - (200 + 100) gives 1500. A result of zero or less leaves
                        // the layout params unchanged.
                        layoutParams.height = pageSizeHeight - (addressContainerHeight + scrollHeight);
                        if (layoutParams.height > 0)
                            bottomSheetView.setLayoutParams(layoutParams);

                        // The sheet starts collapsed, so the map is visible first.
                        collapseSheet();
                    }
                }, 300);
            }
        });
    }

    private void collapseSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void expandSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void initMap() {

        // create address pick listener
        AddressPickerFragment.AddressPickListener addressPickListener = new AddressPickerFragment.AddressPickListener() {
            @Override
            public void onAddressPicked(LatLng location) {
                // The picked point is stored before the server check, so it is already set when
                // the "200" result confirms it.
                selectedLocation = location;
                loadDestinationInfo(location);
            }
        };

        // create map listener
        AddressPickerFragment.MapReadyListener mapReadyListener = new AddressPickerFragment.MapReadyListener() {
            @Override
            public void onMapReady() {
                // This listener is never removed. It runs on every layout pass, each time
                // re-measuring the minimum height and installing a fresh camera-idle listener.
                sheetMinHeightLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        minSheetHeight = sheetMinHeightLayout.getHeight();
                        mapFragment.setBottomMargin(minSheetHeight);

                        mapFragment.setCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                // Camera stops only geocode the point for display. They do not
                                // check it with the server, so they leave a confirmed point as
                                // it is until the back key releases it.
                                if (addressConfirmed) return;
                                // The camera target is taken as the new selected point, and a
                                // fresh task geocodes it for the labels.
                                selectedLocation = new LatLng(mapFragment.googleMap.getCameraPosition().target.latitude,
                                        mapFragment.googleMap.getCameraPosition().target.longitude);

                                new GeocodeTask().startGeocoding(selectedLocation);
                            }
                        });
                    }
                });
            }
        };

        // add fragment
        mapFragment = new AddressPickerFragment();
        // Both listeners are attached before the fragment is added.
        mapFragment.setPickListener(addressPickListener);
        mapFragment.setReadyListener(mapReadyListener);
        addFragment(mapFragment, R.id.mapContainer);
    }

    //endregion


    //region [ApplyFonts]

    private void applyFonts() {
        // The IranSans face is applied to the whole tree first. The setTypeface calls that follow
        // then override it for the button and the input layouts.
        new FontApplier().applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));

        submitButton.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontYekanName)));

        addressTitleLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontYekanName)));

        addressLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));

        phoneLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));

        nameLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));

        unitLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));

        departmentLayout.setTypeface(Typeface.createFromAsset(
                getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));

    }

    //endregion


    //region [ClearFields]

    private void clearFields() {
        // Used when the back key releases a confirmed point. The phone field is emptied too, so
        // the number taken from preferences is lost.
        addressEdit.setText("");
        phoneEdit.setText("");
        nameEdit.setText("");
        unitEdit.setText("");
        departmentEdit.setText("");
    }

    //endregion


    //region [SubmitAddress]

    private void submitAddress() {
        // A null result means validation already showed its own toast, so nothing is sent.
        AddressDetails addressDetails = collectAddress();
        if (addressDetails != null) {
            submitGiftOrder(addressDetails);
        }
    }

    private AddressDetails collectAddress() {
        AddressDetails addressDetails = null;
        // Without a confirmed point nothing is checked. With one, the address, name and phone are
        // checked in that order, and only the first empty field is marked: with both name and
        // phone empty, only the name shows an error.
        if (addressConfirmed && selectedLocation != null) {
            if (addressEdit.getText().toString().length() == 0) {
                addressEdit.setError("لطفا آدرس را وارد کنید");
                new ToastHelper().showToast(ActGetGift.this, "لطفا آدرس را وارد کنید");
            } else if (nameEdit.getText().toString().length() == 0) {
                nameEdit.setError("لطفا نام را وارد کنید");
                new ToastHelper().showToast(ActGetGift.this, "لطفا نام را وارد کنید");
            } else if (phoneEdit.getText().toString().length() == 0) {
                phoneEdit.setError("لطفا شماره تماس را وارد کنید");
                new ToastHelper().showToast(ActGetGift.this, "لطفا شماره تماس را وارد کنید");
            } else {
                addressDetails = new AddressDetails();
                // The coordinates are sent as strings made with String.valueOf.
                addressDetails.setLat(String.valueOf(selectedLocation.latitude));
                addressDetails.setLng(String.valueOf(selectedLocation.longitude));
                addressDetails.setAddress(addressEdit.getText().toString());
                addressDetails.setName(nameEdit.getText().toString());
                addressDetails.setMobile(phoneEdit.getText().toString());
                addressDetails.setDepartment(departmentEdit.getText().toString());
                addressDetails.setNumber(unitEdit.getText().toString());
            }
        } else {
            // Collapsing the sheet puts the map back in view so a point can be picked.
            new ToastHelper().showToast(ActGetGift.this, getResources().getString(R.string.toastSelectLocationForBookmark));
            collapseSheet();
        }

        return addressDetails;

    }

    //endregion

    void showDialogAndFinish(String message) {
        // The activity closes only when the user acknowledges the dialog.
        GiftOrderedDialog.GiftOrderedListener listener = new GiftOrderedDialog.GiftOrderedListener() {
            @Override
            public void onGotIt() {
                finish();
            }
        };

        // When the activity is not visible, no dialog is shown, so it stays open even though the
        // order succeeded.
        if (isVisible) {
            PrefsManager prefsManager = new PrefsManager(this);
            new GiftOrderedDialog(ActGetGift.this, listener, prefsManager.getGiftTitle(), message).showDialog();
        }
    }

    //region [On Activity Result]

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the ActSearch launch is handled.
        if (resultCode == RESULT_OK && requestCode == locationRequestCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // get lat, lng from data intent
                    Double lat = data.getDoubleExtra("lat", 0);
                    // A missing extra falls back to 0, so an intent without coordinates moves the
                    // map to (0, 0).
                    Double lng = data.getDoubleExtra("lng", 0);

                    LatLng latLng = new LatLng(lat, lng);
                    // The confirmation flag is not touched here. Since the search icon is hidden
                    // while confirmed, this runs only while unconfirmed, so the next camera stop
                    // re-geocodes the new target.
                    selectedLocation = latLng;

                    mapFragment.animateToLocation(latLng);
                }
            });
        }
    }

    //endregion


    //region [OnCLick]

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

            case R.id.lytSheetScroll:
                // A collapsed sheet expands, and an expanded or settling sheet collapses. Clicks
                // in any other state, such as dragging, are ignored. The icon is set right away
                // and set again by the state callback.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                    expandSheet();
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                        bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
                    collapseSheet();
                }
                break;

            case R.id.imgSearchAddress:
                startActivityForResult(new Intent(this, ActSearch.class), locationRequestCode);
                break;

            case R.id.btnSubmitOrigin:
                submitAddress();
                break;
        }

    }


    //endregion


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Repeat events from a held key are swallowed, so holding back cannot unwind several
            // steps at once.
            if (event.getRepeatCount() > 0)
                return true;
            else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                    bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                collapseSheet();
                return true;

            } else if (addressConfirmed) {
                clearFields();
                mapFragment.animateToSelected();
                addressConfirmed = false;
                searchImage.setVisibility(View.VISIBLE);
                return true;
            }

            // Only when the sheet is collapsed and no point is confirmed does the back key leave
            // the screen.
            onBackPressed();
            return true;
        }
        // Every key other than back gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
