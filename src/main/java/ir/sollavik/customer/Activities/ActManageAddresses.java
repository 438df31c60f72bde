/*
 * Shows the user's saved addresses in a paged list fragment and lets them delete one or start
 * adding a new one. initViews creates the fragment, attaches its listener and requests page 0. The
 * fragment then asks for more pages and for deletions through that listener, which calls
 * loadAddresses and deleteAddress. Server replies return to the fragment as a page of addresses, a
 * retry state or the removal of a deleted id. Adding an address requires G.appReady; when it is
 * false, a dialog offers to open the Play Store page for the package named in resources. Pending
 * calls are kept in fields so that onDestroy can cancel them, and onRestart reloads from page 0.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.callback.ResponseCallback;
import ir.sollavik.customer.dialog.DeleteAddressDialog;
import ir.sollavik.customer.dialog.GooglePlayServiceDialog;
import ir.sollavik.customer.fragment.AddressListFragment;
import ir.sollavik.customer.model.AddressDetails;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.IdRequest;
import ir.sollavik.customer.api.response.FavoriteAddressesResponse;
import ir.sollavik.customer.api.response.DeleteAddressResponse;

public class ActManageAddresses extends BaseActivity implements View.OnClickListener {

    private ViewGroup rootLayout;
    private Button addButton;
    private ImageView backImage;
    /**
     * Page number for the first load. It stays 0 in this class, because later pages are requested
     * by the fragment with their own numbers.
     */
    private int pageIndex = 0;
    /**
     * The delete callback and onRestart also use this field, so showAddressList must have set it
     * before they run.
     */
    private AddressListFragment addressList;
    private Callback<FavoriteAddressesResponse> addressesCallback;
    private Callback<DeleteAddressResponse> deleteCallback;
    private Call<FavoriteAddressesResponse> addressesCall;
    private Call<DeleteAddressResponse> deleteCall;

    /**
     * The page number is appended to the getAllAddresses resource string to form the request
     * parameter; for example, page 2 gives that string followed by 2. The fragment and the page
     * are captured so the reply goes back to the fragment that asked, together with the same page
     * number.
     */
    private void loadAddresses(final AddressListFragment fragment, final int page) {
        String param = getResources().getString(R.string.getAllAddresses) + page;
        Call<FavoriteAddressesResponse> call = new ApiFactory(this).createAddressService().getAddressList(param);
        addressesCallback = new Callback<FavoriteAddressesResponse>() {
            @Override
            public void onResponse(Call<FavoriteAddressesResponse> call, Response<FavoriteAddressesResponse> response) {
                if (response.isSuccessful()) {
                    FavoriteAddressesResponse responseObject = response.body();
                    G.log(activityName, "getAllAddresses responseResult : " + responseObject.getResult());
                    // A 200 hands the addresses and page to the fragment, 403 and 400 both show
                    // retry, and any other code leaves the fragment unchanged.
                    switch (responseObject.getResult()) {
                        case "200":
                            if (fragment != null)fragment.showAddresses(responseObject.getData().getFavoriteAddresses(), page);
                            break;
                        case "403":
                            if (fragment != null)fragment.showRetry();
                            break;
                        case "400":
                            if (fragment != null)fragment.showRetry();
                            break;
                    }
                } else {
                    // When response.isSuccessful() is false, the fragment shows retry, and the status is
                    // built from ApiHelper with the address base URL.
                    StatusResponse statusObj = ApiHelper.parseError(response,ActManageAddresses.this, getResources().getString(R.string.address_base_url));
                    if (fragment != null)fragment.showRetry();
                    G.log(activityName, "getAllAddresses not successful. message: type: " + statusObj.getResult() + " description : " + statusObj.getMessage() + " message" + response.message());
                }
            }

            @Override
            public void onFailure(Call<FavoriteAddressesResponse> call, Throwable t) {
                // A call cancelled in onDestroy returns here before touching the fragment or
                // showing the network error.
                if (call.isCanceled()) return;
                showNetworkErrorIfNeeded();
                if (fragment != null)fragment.showRetry();
                G.log(activityName, "call getAllAddresses failure! : " + t.getMessage());
            }
        };
        // Each load replaces addressesCall, so onDestroy cancels only the most recent list
        // request.
        addressesCall = call;
        call.enqueue(addressesCallback);
    }

    /**
     * The captured id is the one removed from the list on success, so the list changes only after
     * the server confirms the delete.
     */
    private void deleteAddress(final String id) {
        IdRequest requestObj = new IdRequest();
        requestObj.setId(id);
        Call<DeleteAddressResponse> call = new ApiFactory(this).createAddressService().deleteAddress(requestObj);
        deleteCallback = new Callback<DeleteAddressResponse>() {
            @Override
            public void onResponse(Call<DeleteAddressResponse> call, Response<DeleteAddressResponse> response) {
                if (response.isSuccessful()) {
                    DeleteAddressResponse responseObject = response.body();
                    G.log(activityName, "callDeleteAddress responseResult : " + responseObject.getResult());
                    switch (responseObject.getResult()) {
                        case "200":
                            new ToastHelper().showToast(ActManageAddresses.this,getResources().getString(R.string.toastAddressDeleted));
                                // Removes the entry from the list locally instead of reloading the
                                // page.
                                if (addressList!=null)addressList.removeAddress(id);
                            break;
                        // A 403 or 400 is ignored: no toast is shown and the list is left as it
                        // was.
                        case "403":
                            break;
                        case "400":
                            break;
                    }
                } else {
                    // A non-successful response is only logged, so the user sees no message.
                    StatusResponse statusObj = ApiHelper.parseError(response,ActManageAddresses.this, getResources().getString(R.string.address_base_url));
                    G.log(activityName, "callDeleteAddress not successful. message: type: " + statusObj.getResult() + " description : " + statusObj.getMessage() + " message" + response.message());
                }
            }

            @Override
            public void onFailure(Call<DeleteAddressResponse> call, Throwable t) {
                // A cancelled delete returns without showing the network error.
                if (call.isCanceled()) return;
                showNetworkErrorIfNeeded();
                G.log(activityName, "call callDeleteAddress failure! : " + t.getMessage());
            }
        };
        // Kept so onDestroy can cancel the most recent delete request.
        deleteCall = call;
        call.enqueue(deleteCallback);
    }

    private void initViews() {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        addButton = (Button) findViewById(R.id.btnNewAddress);
        addButton.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        // showAddressList runs first so the fragment exists and becomes the target of the page 0
        // request.
        loadAddresses(showAddressList(), pageIndex);
    }

    private void applyFonts(){
        new FontApplier().applyFont(this,rootLayout,getResources().getString(R.string.fontIranSansName));
        addButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    /**
     * The fragment is added before its listener is set. onLoadAddresses loads the requested page,
     * and onAddressDeleted opens the delete confirmation for the given id.
     */
    private AddressListFragment showAddressList() {
        addressList = new AddressListFragment();
        addFragment(addressList, R.id.lytAddressContainer);
        ResponseCallback listener=new ResponseCallback() {
            @Override
            public void onAddressSelected(int shipmentId, String status,final AddressDetails address) {
                // Tapping an address only logs it on this screen.
                G.log(activityName, "Got click from item " + status);
            }

            @Override
            public void onLoadAddresses(AddressListFragment fragment,final int pageNumber) {
                G.log(activityName, " request new address List " + pageNumber);
                loadAddresses(fragment, pageNumber);
            }

            @Override
            public void onAddressDeleted(int errorType,final String id,AddressDetails client) {
                G.log(activityName, "request delete in ActManageAddresses");
                // The confirmation dialog appears only while isVisible; otherwise the delete
                // request is dropped without asking.
                if (isVisible) {
                    DeleteAddressDialog dialog=new DeleteAddressDialog(ActManageAddresses.this);
                    dialog.showWithListener(new DeleteAddressDialog.DeleteAddressListener() {
                        @Override
                        public void onYes() {
                            G.log(activityName, "delete address submitted ");
                            // The delete is sent only after the user confirms, using the id
                            // captured from the fragment.
                            deleteAddress(id);
                        }

                        @Override
                        public void onNo() {
                            G.log(activityName, "delete address not submitted ");
                        }
                    });
                }
            }
        };
        addressList.setListener(listener);
        addressList.enableEditing();
        return addressList;
    }

    private void onNewAddress() {
        // When G.appReady is false, the user is offered the Play Services dialog instead of the
        // add-address screen.
        if (G.appReady) {
            Intent intent = new Intent(this, ActAddFavoriteAddress.class);
            intent.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActAddFavoriteAddress));
            startActivity(intent);
        } else showPlayServicesDialog();
    }

    private void showPlayServicesDialog(){
        GooglePlayServiceDialog.GooglePlayServiceListener listener = new GooglePlayServiceDialog.GooglePlayServiceListener() {
            @Override
            public void onYes() {
                openPlayStorePage();
            }

            @Override
            public void onNo() {
                G.log(activityName, " Not ready to install gops");
            }
        };
        // The dialog is shown only while the activity is visible, so a tap made while the screen
        // is hidden has no effect.
        if (isVisible)new GooglePlayServiceDialog(this,listener) .showDialog();
    }

    private void openPlayStorePage() {
        String appPackageName = getResources().getString(R.string.googlePlayServicePackageName);
        // The market scheme is tried first. If no activity can handle it,
        // ActivityNotFoundException triggers the web store URL as a fallback.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnNewAddress:
                onNewAddress();
                break;
            case R.id.imgBack:
                onBackPressed();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_addresses);
        initViews();
        // applyFonts needs rootLayout and addButton, so it must run after initViews has looked
        // them up.
        applyFonts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from ActAddFavoriteAddress (or any other screen): reload from offset 0 so a newly
        // saved address shows up.
        loadAddresses(addressList, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback references and cancels both pending calls; their onFailure handlers
        // then return early on isCanceled.
        addressesCallback=null;
        deleteCallback=null;
        if (addressesCall != null) addressesCall.cancel();
        if (deleteCall != null) deleteCall.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The back key is fully consumed here: onBackPressed runs once per press and the
            // superclass never sees the event.
            if (event.getRepeatCount() > 0) return true;
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
