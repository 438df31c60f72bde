/*
 * Lets the user pick a point on a map, fill a form about it and post it to the address service as
 * a saved address. The map fragment reports two kinds of events. Camera idles start a background
 * reverse geocode that prefills the address text. Explicit picks mark the location as selected and
 * expand the bottom sheet that holds the form. The sheet's peek and full heights come from view
 * heights measured after layout. Submitting validates the form into an AddressDetails, copies it
 * into an AddressRequest and enqueues a Retrofit call whose "200" result closes the screen. The
 * back key unwinds these states one at a time.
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
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.fragment.AddressPickerFragment;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.response.StatusResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ActAddFavoriteAddress extends BaseActivity implements View.OnClickListener {
    /**
     * The callback and the call are kept as fields so that onDestroy can drop the callback and
     * cancel the request if it is still running.
     */
    private Callback<StatusResponse> addressCallback;
    private Call<StatusResponse> addressCall;

    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheet;
    private ViewGroup bottomSheetMinHeightLayout;
    /**
     * Peek height of the sheet, read from the min-height layout. It is written both by the
     * one-shot listener in setupBottomSheet and by the listener registered once the map is ready.
     */
    private int minSheetHeight;
    private ImageView sheetScrollImage;
    private ViewGroup sheetScrollLayout;
    private ViewGroup rootLayout;
    private ViewGroup pageSizeLayout;
    private ViewGroup addressContainer;
    private ViewGroup mapContainer;
    private ImageView backImage;
    private ImageView searchImage;
    private TextView addressText;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText addressTitleEdit;
    private EditText unitEdit;
    private EditText departmentEdit;
    private Button submitButton;
    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout addressTitleLayout;
    private TextInputLayout unitLayout;
    private TextInputLayout departmentLayout;
    /**
     * These heights are recorded by one-shot global layout listeners and stay 0 until their first
     * layout pass. The sheet height formula in setupBottomSheet reads them.
     */
    private int pageSizeHeight;
    private int addressContainerHeight;
    private int submitButtonHeight;
    private int sheetScrollHeight;

    /**
     * Matched in onActivityResult to recognise the result of the search screen started from
     * onClick.
     */
    private final int locationRequestCode = 200;

    /**
     * Set to true only by an explicit pick on the map and reset by the back key.
     * validateAndBuildRequest requires both this flag and a non-null selectedLatLng.
     */
    private boolean locationSelected;
    /**
     * Overwritten on every camera idle and by a search result, so it follows the camera target and
     * not only explicit picks.
     */
    private LatLng selectedLatLng;
    private AddressPickerFragment mapController;

    /**
     * Copies each AddressDetails field one to one into the request. Type, Comment and Tel are
     * copied too, although validateAndBuildRequest does not set them.
     */
    private void sendFavoriteAddress(AddressDetails addressDetails) {
        // The wait dialog is shown only while the activity is visible, but both callbacks dismiss
        // it in either case.
        if (isVisible) pleaseWaitDialog.display();

        AddressRequest addressRequest = new AddressRequest();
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

        ApiFactory apiFactory = new ApiFactory(this);
        Call<StatusResponse> call = apiFactory.createAddressService().addAddress(addressRequest);
        addressCallback = new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Dismissed before the body is examined, so every branch below leaves the dialog
                // closed.
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    StatusResponse statusResponse = response.body();
                    G.log(activityName, "callAddFavoriteAddress responseResult : " + statusResponse.getResult());
                    // The result is a string code. A code other than "200", "400" or "403" matches
                    // no case and gives the user no feedback.
                    switch (statusResponse.getResult()) {
                        case "200":
                            new ToastHelper().showToast(ActAddFavoriteAddress.this, getResources().getString(R.string.toastAddressSaved));
                            // The 1200 ms delay keeps the saved toast on screen briefly before
                            // onBackPressed closes the activity.
                            G.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            }, 1200);
                            break;
                        case "400":
                            new ToastHelper().showToast(ActAddFavoriteAddress.this, statusResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActAddFavoriteAddress.this, statusResponse.getMessage());
                            break;
                    }
                } else {
                    // For a non-2xx response, ApiHelper.parseError builds a StatusResponse from
                    // the error using the address base URL string, and its message is shown as a
                    // toast.
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActAddFavoriteAddress.this, getResources().getString(R.string.address_base_url));
                    G.log(activityName, "callAddFavoriteAddress not successful. message: type: " + statusResponse.getResult() +
                                    " description : " + statusResponse.getMessage() + " message" + response.message());
                    new ToastHelper().showToast(ActAddFavoriteAddress.this, statusResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                // Cancelling from onDestroy also arrives here. Returning early skips the dialog
                // and toasts for a screen that is being destroyed.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "callAddFavoriteAddress call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActAddFavoriteAddress.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        // Kept so that onDestroy can cancel it.
        addressCall = call;
        call.enqueue(addressCallback);
    }

    /**
     * Binds views and click listeners and prefills the phone field, then calls setupMap,
     * setupBottomSheet and applyFonts in that order. The delayed runnable in setupBottomSheet
     * calls mapController, which setupMap creates first.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.lytRoot);
        pageSizeLayout = findViewById(R.id.lytPageSize);
        addressContainer = findViewById(R.id.lytAddressContainer);
        mapContainer = findViewById(R.id.mapContainer);
        bottomSheetMinHeightLayout = findViewById(R.id.lytBottomSheetMinHeight);
        sheetScrollLayout = findViewById(R.id.lytSheetScroll);
        sheetScrollLayout.setOnClickListener(this);
        submitButton = findViewById(R.id.btnSubmitOrigin);
        submitButton.setOnClickListener(this);
        backImage = findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        sheetScrollImage = findViewById(R.id.imgSheetScroll);
        searchImage = findViewById(R.id.imgSearchAddress);
        searchImage.setOnClickListener(this);

        addressText = findViewById(R.id.txtAddress);

        addressTitleEdit = findViewById(R.id.edtAddressTitle);
        addressEdit = findViewById(R.id.edtAddress);
        phoneEdit = findViewById(R.id.edtAddressPhone);
        nameEdit = findViewById(R.id.edtAddressName);
        unitEdit = findViewById(R.id.edtAddressUnit);
        departmentEdit = findViewById(R.id.edtAddressDepartment);

        addressTitleLayout = findViewById(R.id.lytAddressTitle);
        addressLayout = findViewById(R.id.lytAddress);
        phoneLayout = findViewById(R.id.lytAddressPhone);
        nameLayout = findViewById(R.id.lytAddressName);
        unitLayout = findViewById(R.id.lytAddressUnit);
        departmentLayout = findViewById(R.id.lytAddressDepartment);

        // Prefills the stored phone number, so the phone check in validateAndBuildRequest usually
        // passes without typing. clearFields empties it again.
        phoneEdit.setText(new PrefsManager(this).getPhoneNumber());

        setupMap();
       setupBottomSheet();
       applyFonts();
    }

    /**
     * Hooks sheet state changes to the handle icon, then sizes the sheet from measured heights
     * once layout has run.
     */
    private void setupBottomSheet() {
        // init the bottom sheet behavior
        bottomSheet = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheetView, float slideOffset) {

            }
            @Override
            public void onStateChanged(View bottomSheetView, int newState) {
                // When a drag starts, the state is forced to EXPANDED, so dragging opens the sheet
                // rather than leaving it between positions. Collapsing goes through the handle,
                // the back key or validation.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                // Keeps the handle arrow in step with the state: pointing down when expanded, up
                // when collapsed.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
                }
            }
        });

        // init on global layout listeners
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
                submitButtonHeight = submitButton.getHeight();
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        sheetScrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sheetScrollHeight = sheetScrollLayout.getHeight();
                sheetScrollLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // This listener drives the sizing. After the min-height layout is measured, it waits 300
        // ms and then applies the peek height, the map margin and the full height. A height not
        // yet recorded by then is read as 0.
        bottomSheetMinHeightLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                minSheetHeight = bottomSheetMinHeightLayout.getHeight();
                bottomSheetMinHeightLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior.setPeekHeight(minSheetHeight);
                        // Gives the map fragment the same value as the peek height, as its bottom
                        // margin.
                        mapController.setBottomMargin(minSheetHeight);

                        CoordinatorLayout.LayoutParams bottomSheetLayoutParam = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                        // Full height is page height minus the address container and handle
                        // heights. For example, 1800 - (300 + 100) = 1400. A result of 0 or less,
                        // such as when pageSizeHeight is still 0, leaves the layout params
                        // unchanged.
                        bottomSheetLayoutParam.height = pageSizeHeight - (addressContainerHeight + sheetScrollHeight);
                        if (bottomSheetLayoutParam.height > 0)
                            bottomSheet.setLayoutParams(bottomSheetLayoutParam);
                        // The sheet starts collapsed at the peek height.
                        collapseBottomSheet();
                    }
                }, 300);
            }
        });
    }

    private void collapseBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void expandBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Creates the map fragment with two listeners and attaches it to mapContainer. The pick
     * listener moves the screen into the selected state, and the ready listener wires camera idles
     * to reverse geocoding.
     */
    private void setupMap() {
        AddressPickerFragment.AddressPickListener addressPickListener = new AddressPickerFragment.AddressPickListener() {
            @Override
            public void onAddressPicked(LatLng latLng) {
                // An explicit pick is what makes the form submittable.
                locationSelected = true;
                selectedLatLng = latLng;
                // The search icon stays hidden while a location is selected. The back key makes it
                // visible again.
                searchImage.setVisibility(View.INVISIBLE);
                expandBottomSheet();
            }
        };

        AddressPickerFragment.MapReadyListener mapReadyListener = new AddressPickerFragment.MapReadyListener() {
            @Override
            public void onMapReady() {
                // Registered only after the map is ready and never removed. It therefore runs on
                // every layout pass of the min-height layout, each time re-reading the height,
                // resetting the map margin and replacing the camera idle listener.
                bottomSheetMinHeightLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        minSheetHeight = bottomSheetMinHeightLayout.getHeight();
                        mapController.setBottomMargin(minSheetHeight);
                        mapController.setCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override

                            public void onCameraIdle() {
                                // Each time the camera stops, its target becomes the current
                                // location. A new ReverseGeocodeTask is created for every idle
                                // because an AsyncTask can be executed only once.
                                selectedLatLng = new LatLng(mapController.googleMap.getCameraPosition().target.latitude, mapController.googleMap.getCameraPosition().target.longitude);

                                new ReverseGeocodeTask().start(selectedLatLng);
                            }
                        });
                    }
                });
            }
        };

        mapController = new AddressPickerFragment();
        mapController.setPickListener(addressPickListener);
        mapController.setReadyListener(mapReadyListener);
        addFragment(mapController, R.id.mapContainer);
    }

    /**
     * Applies the IranSans font to the whole view tree first. The per-view setTypeface calls come
     * afterwards, so for those views they replace the tree-wide font.
     */
    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
        submitButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
        addressTitleLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));

        addressLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
        phoneLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
        nameLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
        unitLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
        departmentLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
    }

    /**
     * Used by the back key when a selection is discarded. It also empties the phone field that
     * initViews prefilled.
     */
    private void clearFields() {
        addressTitleEdit.setText("");
        addressEdit.setText("");
        phoneEdit.setText("");
        nameEdit.setText("");
        unitEdit.setText("");
        departmentEdit.setText("");
    }

    /**
     * A null result from validation means nothing is sent. The user has already been told why.
     */
    private void submitForm() {
        AddressDetails addressDetails = validateAndBuildRequest();
        if (addressDetails != null) {
            this.sendFavoriteAddress(addressDetails);
        }
    }

    /**
     * Returns null unless a location is selected and title, address, name and phone are all
     * non-empty. Fields are checked in that order, and only the first empty one is flagged with an
     * error and a toast. Unit and department are optional and may be empty strings. Latitude and
     * longitude are stored as decimal strings, for example 35.7 becomes "35.7".
     */
    private AddressDetails validateAndBuildRequest() {

        AddressDetails addressDetails = null;
            if (locationSelected && selectedLatLng != null) {
                if (addressTitleEdit.getText().toString().length() == 0) {
                    addressTitleEdit.setError("لطفا عنوان آدرس را وارد کنید");
                    new ToastHelper().showToast(this, "لطفا عنوان آدرس را وارد کنید");
                } else if (addressEdit.getText().toString().length() == 0) {
                    addressEdit.setError("لطفا آدرس را وارد کنید");
                    new ToastHelper().showToast(this, "لطفا آدرس را وارد کنید");
                }
                else if (nameEdit.getText().toString().length() == 0) {
                    nameEdit.setError("لطفا نام را وارد کنید");
                    new ToastHelper().showToast(this, "لطفا نام را وارد کنید");
                } else if (phoneEdit.getText().toString().length() == 0) {
                    phoneEdit.setError("لطفا شماره تماس را وارد کنید");
                    new ToastHelper().showToast(this, "لطفا شماره تماس را وارد کنید");
                } else {
                    addressDetails = new AddressDetails();
                    addressDetails.setLat(String.valueOf(selectedLatLng.latitude));
                    addressDetails.setLng(String.valueOf(selectedLatLng.longitude));
                    addressDetails.setTitle(addressTitleEdit.getText().toString());
                    addressDetails.setAddress(addressEdit.getText().toString());
                    addressDetails.setName(nameEdit.getText().toString());
                    addressDetails.setMobile(phoneEdit.getText().toString());
                    addressDetails.setDepartment(departmentEdit.getText().toString());
                    addressDetails.setNumber(unitEdit.getText().toString());

                }
            }else{
                // Without a selection the sheet collapses so that the map becomes reachable for
                // picking.
                new ToastHelper().showToast(this, getResources().getString(R.string.toastSelectLocationForBookmark));
                collapseBottomSheet();
            }

            return addressDetails;

    }

    /**
     * Handles the search screen's result when it returns RESULT_OK with locationRequestCode.
     * Missing "lat" or "lng" extras default to 0, which gives LatLng(0, 0). It sets selectedLatLng
     * and places a marker but does not set locationSelected, so submitting still needs a pick on
     * the map.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == locationRequestCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Double lat = data.getDoubleExtra("lat", 0);
                    Double lng = data.getDoubleExtra("lng", 0);
                    LatLng location = new LatLng(lat, lng);
                    selectedLatLng = location;
                    mapController.placeMarker(location);
                }
            });
        }
    }

    /**
     * Routes taps on the handle, submit button, back icon and search icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lytSheetScroll:
                // The handle toggles the sheet. COLLAPSED expands it, and EXPANDED or SETTLING
                // collapses it. In any other state, such as DRAGGING, a tap does nothing.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_down_white);
                    expandBottomSheet();
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    sheetScrollImage.setImageResource(R.drawable.ic_scroll_up_white);
                    collapseBottomSheet();
                }
                break;
            case R.id.btnSubmitOrigin:
                submitForm();
                break;
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.imgSearchAddress:
                // Opens the search screen for a result, which arrives in onActivityResult.
                Intent intent = new Intent(ActAddFavoriteAddress.this, ActSearch.class);
                startActivityForResult(intent, locationRequestCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorit_address);
        initViews();
    }

    /**
     * Dropping the callback and cancelling the call keeps a late response from reaching this
     * activity. The cancellation itself ends in onFailure, where the isCanceled check returns
     * early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        addressCallback = null;
        if (addressCall != null) addressCall.cancel();
    }
    /**
     * Back unwinds in three stages. An open or settling sheet collapses. Otherwise a selected
     * location is discarded: fields are cleared, the map fragment's animateToSelected is called
     * and the search icon is shown. Otherwise the screen closes. Repeat events from a held key are
     * consumed, so one long press runs only one stage.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            if(event.getRepeatCount()>0) return true;
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                collapseBottomSheet();
                return true;
            }else if (locationSelected) {
                clearFields();
                mapController.animateToSelected();
                locationSelected = false;
                searchImage.setVisibility(View.VISIBLE);
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reverse geocodes one LatLng off the main thread and writes a short place text into the form.
     * doInBackground delegates to geocode, and onPostExecute, on the main thread, delegates to
     * showAddress. The Geocoder uses the "fa" locale, and each instance is meant to be used once
     * through start.
     */
    public class ReverseGeocodeTask extends AsyncTask {
        Geocoder geocoder;
        LatLng location;

        public ReverseGeocodeTask() {
            this.geocoder = new Geocoder(ActAddFavoriteAddress.this, new Locale("fa"));
        }

        /**
         * The location is passed through a field rather than through execute's parameters, so
         * execute gets an empty array.
         */
        private void start(LatLng latLng) {
            location = latLng;
            execute(new Void[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<Address> geocode(Void... params) {
            List<Address> addresses = null;

            try {
                // Asks for at most one result. An IOException is printed, and the null result is
                // skipped by showAddress.
                addresses = geocoder.getFromLocation(location.latitude, location.longitude,
                        1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return  addresses;
        }

        protected void showAddress(List<Address> addresses) {
            // Calls the base onPostExecute here because showAddress is reached from the override
            // below.
            super.onPostExecute(addresses);

            if (addresses != null && !addresses.isEmpty()) {
                String currentAddress = addresses.get(0).getAddressLine(0);
                String currentCity = addresses.get(0).getLocality();
                String currentState = addresses.get(0).getAdminArea();
                String currentCountry = addresses.get(0).getCountryName();
                String currentPostalCode = addresses.get(0).getPostalCode();
                String knownName = addresses.get(0).getFeatureName();

                G.log(activityName, "address: " + currentAddress + " - city: " + currentCity + " - state: " + currentState + " - country: " +
                        currentCountry + " - postalCode: " + currentPostalCode + " - knownName : " + knownName);
                // Builds the text from city and feature name only; the address line, state,
                // country and postal code are only logged. Both present gives city, an Arabic
                // comma (U+060C), a space and the name, for example "Tehran، Azadi ". With one
                // present, that one is used with a trailing space. With neither, an empty string
                // is written and clears both fields.
                String strAddress = "";
                if (currentCity != null && knownName != null) {
                    strAddress = currentCity + "\u060c " + knownName + " ";
                } else if (currentCity != null) {
                    strAddress = currentCity + " ";
                } else if (knownName != null) {
                    strAddress = knownName + " ";
                }

                // Overwrites both the label and the editable address field, so text typed into the
                // address field is replaced at the next camera idle.
                addressText.setText(strAddress);
                addressEdit.setText(strAddress);
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask types are bridged by casting to the typed geocode and showAddress
            // helpers.
            return geocode((Void[])params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showAddress((List<Address>)obj);
        }
    }

}
