/*
 * Runs a splash screen that makes three server calls in a fixed order: version check, then support
 * options, then login check. Each step starts the next one from its success callback. A newer
 * server version shows a forced or optional update dialog; choosing "later" on the optional one
 * resumes with the options step. The saved options are followed by a login check with the FCM
 * token, which opens the main screen on result 200 and otherwise shows login and sign-up buttons.
 * Network failures show a retry view that restarts from the version check, and pendingCall lets
 * onDestroy cancel whichever call is in flight.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.Activities.AuthenticationProcess.ActLogin;
import ir.sollavik.customer.Activities.AuthenticationProcess.ActSignUp;
import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.dialog.UpdateAppDialog;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.FcmTokenRequest;
import ir.sollavik.customer.api.response.OptionItem;
import ir.sollavik.customer.api.response.OptionsResponse;
import ir.sollavik.customer.api.response.LoginCheckResponse;
import ir.sollavik.customer.api.response.VersionResponse;

public class ActSplash extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener {

    /**
     * The show* helpers switch the visibility of the retry, loading and button layouts so that one
     * state is on screen at a time.
     */
    private ViewGroup layoutRetry;
    private ViewGroup layoutLoading;
    private ViewGroup layoutButtons;
    private ViewGroup layoutRoot;
    private ViewGroup layoutUpdateApp;
    private Button buttonSignUp;
    /**
     * Each step keeps its callback here. onDestroy cancels the pending call and then nulls the
     * login and version callbacks.
     */
    private Callback<LoginCheckResponse> loginCallback;
    private Callback<VersionResponse> versionCallback;
    private Callback<OptionsResponse> supportCallback;
    // The chain has one call out at a time; onDestroy cancels it.
    private Call<?> pendingCall;
    /**
     * Set in init from Firebase. It stays null when no token has been issued yet, and checkLogin
     * still sends its request with that null value.
     */
    private String fcmToken = null;

    /**
     * Hides loading, retry and buttons and leaves only the update layout. onLater is empty, so the
     * chain stops here and the user can only follow the download link.
     */
    private void showForceUpdate(final String url) {
        layoutUpdateApp.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.INVISIBLE);
        layoutRetry.setVisibility(View.INVISIBLE);
        layoutButtons.setVisibility(View.INVISIBLE);
        G.log(activityName, "User should update the app");
        new UpdateAppDialog(this).display(new UpdateAppDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                openUrl(url);
            }

            @Override
            public void onLater() {

            }
        },true);
    }

    /**
     * Hides loading while the dialog is up. onLater turns loading back on and goes on to
     * loadSupportOptions, so the version check is not repeated. onUpdate only opens the link and
     * does not continue the chain.
     */
    private void showOptionalUpdate(final String url) {
        layoutLoading.setVisibility(View.INVISIBLE);
        new UpdateAppDialog(this).display(new UpdateAppDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                openUrl(url);
            }

            @Override
            public void onLater() {
                layoutLoading.setVisibility(View.VISIBLE);
                loadSupportOptions();
            }
        },false);
    }
    /**
     * Hands the download URL to whatever app handles ACTION_VIEW. The splash stays open behind it.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void setupFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(this, layoutRoot, getResources().getString(R.string.fontIranSansName));
        buttonSignUp.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Last step of the chain, reached only from a 200 options response. The buttons are hidden so
     * they cannot be tapped while the request is in flight.
     */
    private void checkLogin() {
        showLoading();
        layoutButtons.setVisibility(View.INVISIBLE);

        FcmTokenRequest request = new FcmTokenRequest();
        request.setFcmToken(fcmToken);
        Call<LoginCheckResponse> call = new ApiFactory(this).createUserService().checkLogin(request);
        loginCallback = new Callback<LoginCheckResponse>() {
            @Override
            public void onResponse(Call<LoginCheckResponse> call, Response<LoginCheckResponse> response) {
                // When the HTTP status is not successful, the error is parsed against the users
                // base URL and the login and sign-up buttons are shown. The user can still sign in
                // even though this step failed.
                if (response.isSuccessful()) {
                    LoginCheckResponse loginResponse = response.body();
                    G.log(activityName, "responseResult : " + loginResponse.getResult());
                    switch (loginResponse.getResult()) {
                        // Result 200 means already logged in. 400, 403 and any other result code
                        // fall back to the login and sign-up buttons.
                        case "200":
                            goToMain();
                            break;
                        case "400":
                            showButtons();
                            break;
                        case "403":
                        default:
                            showButtons();
                            break;
                    }
                } else {
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActSplash.this,
                            getResources().getString(R.string.users_base_url));
                    G.log(activityName, "CheckLogin not successful. message: " +
                            "type: " + statusResponse.getResult() +
                            " description : " + statusResponse.getMessage() +
                            " message : " + response.message());
                    showButtons();
                }
            }

            @Override
            public void onFailure(Call<LoginCheckResponse> call, Throwable t) {
                // Calls cancelled by onDestroy end here, so no views are touched after the
                // activity is gone.
                if (call.isCanceled()) return;
                showNetworkErrorIfNeeded();
                showRetry();
                G.log(activityName, "call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActSplash.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        // Replaces the previous step's call, so onDestroy always cancels the latest one.
        pendingCall = call;
        call.enqueue(loginCallback);
    }

    /**
     * Retry is set to GONE, which frees its space. showRetry sets loading to INVISIBLE instead,
     * which keeps that space in the layout.
     */
    private void showLoading() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutRetry.setVisibility(View.GONE);
    }

    private void showRetry() {
        layoutLoading.setVisibility(View.INVISIBLE);
        layoutRetry.setVisibility(View.VISIBLE);
        layoutButtons.setVisibility(View.INVISIBLE);
    }

    private void showButtons() {
        layoutLoading.setVisibility(View.INVISIBLE);
        layoutRetry.setVisibility(View.GONE);
        layoutButtons.setVisibility(View.VISIBLE);
    }

    /**
     * finish() removes the splash, so Back from the next screen does not return to it. The login
     * and sign-up navigations below do the same.
     */
    private void goToMain() {
        startActivity(new Intent(this, ActMain.class));
        this.finish();
    }

    private void goToLogin() {
        startActivity(new Intent(this, ActLogin.class));
        this.finish();
    }

    private void goToSignUp() {
        startActivity(new Intent(this, ActSignUp.class));
        this.finish();
    }

    /**
     * First step of the chain, and also where the retry view restarts it. If the package lookup
     * throws NameNotFoundException, info stays null.
     */
    private void checkAppVersion() {
        showLoading();
        PackageInfo info = null;
        PackageManager manager = getPackageManager();
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 marks an unknown installed version. The comparison below then skips the update check
        // and goes straight to the options step.
        int appVersionCode = -1;
        if (info != null) appVersionCode = info.versionCode;

        if (info != null)
            G.log(activityName, "PackageName = " + info.packageName + " VersionCode = " + info.versionCode);
        Log.d("version", " VersionCode = " + info.versionCode);
        Call<VersionResponse> call = new ApiFactory(this).createVersionControlService().fetchVersion();
        final int finalAppVersionCode = appVersionCode;
        versionCallback = new Callback<VersionResponse>() {
            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                if (response.isSuccessful()) {
                    VersionResponse versionResponse = response.body();
                    G.log(activityName, "getCurrentVersion responseResult : " + versionResponse.getResult());
                    switch (versionResponse.getResult()) {
                        case "200":
                            G.log(activityName, "Current versionCode : " + versionResponse.getData().getCurrentVersion() +
                                    "\n appVersionCode: " + finalAppVersionCode +
                                    "\n force update : " + versionResponse.getData().getForceUpdate());
                            // Server version is a string parsed to int. Installed 12 with server
                            // "13" gives 13 > 12, so an update dialog is shown. Server "12" gives
                            // no update and the chain continues with options.
                            if (finalAppVersionCode != -1 && Integer.parseInt(versionResponse.getData().getCurrentVersion()) > finalAppVersionCode) {
                                // The forced dialog is used only when forceUpdate equals the
                                // forceToUpdate string resource. Any other value shows the
                                // optional dialog.
                                if (versionResponse.getData().getForceUpdate().equals(getResources().getString(R.string.forceToUpdate))) {
                                    showForceUpdate(versionResponse.getData().getDownloadUrl());
                                } else {
                                    showOptionalUpdate(versionResponse.getData().getDownloadUrl());
                                }
                            } else {
                                loadSupportOptions();
                            }
                            break;
                        case "400": // bad request
                            showRetry();
                            break;
                        // 401 has no body and falls through to the 403 handling, as any other
                        // result code does.
                        case "401":

                        case "403":
                        default:
                            showRetry();
                            break;
                    }
                } else {
                    // Non-successful HTTP statuses are parsed against the version control base
                    // URL, logged, and end in retry.
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActSplash.this,
                            getResources().getString(R.string.version_control_base_url));
                    G.log(activityName, " getCurrentVersion not successful. message: " +
                            "type: " + statusResponse.getResult() +
                            " description : " + statusResponse.getMessage() +
                            " message : " + response.message());
                    showRetry();
                }
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                // Shows the no-internet dialog only if the device is offline and no such dialog is
                // already up. The retry view and toast are shown in every case.
                showNetworkErrorIfNeeded();
                showRetry();
                G.log(activityName, "getCurrentVersion call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActSplash.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        pendingCall = call;
        call.enqueue(versionCallback);
    }

    /**
     * Stores the server-side options in preferences. checkLogin runs only after a 200 result; any
     * other outcome shows the retry view.
     */
    private void loadSupportOptions() {
        showLoading();
        Call<OptionsResponse> call = new ApiFactory(this).createSupportService().fetchSupportOptions();
        supportCallback = new Callback<OptionsResponse>() {
            @Override
            public void onResponse(Call<OptionsResponse> call, Response<OptionsResponse> response) {
                if (response.isSuccessful()) {
                    OptionsResponse supportResponse = response.body();
                    // Result codes are compared as strings, so only the exact text "200" counts as
                    // success.
                    if (supportResponse.getResult().equals("200")) {// success
                        G.log(activityName, "supportTell Got : " + supportResponse.getData().size());
                        PrefsManager prefs = new PrefsManager(ActSplash.this);
                        // Each item is matched by key against four string resources, and keys that
                        // match none are ignored. A repeated key calls the same setter again, so
                        // the later value wins.
                        for (OptionItem item : supportResponse.getData()) {
                            if (item.getKey().equals(getResources().getString(R.string.supportTellKey)))
                                prefs.setSupportTell(item.getValue());
                            else if (item.getKey().equals(getResources().getString(R.string.shareTextKey)))
                                prefs.setShareText(item.getValue());
                            else if (item.getKey().equals(getResources().getString(R.string.shareTextWithLinkKey)))
                                prefs.setShareTextWithLink(item.getValue());
                            else if (item.getKey().equals(getResources().getString(R.string.isReferrerCodeEnable)))
                                prefs.setReferrerCodeEnable(item.getValue());
                        }

                        // The login check is only reached through this branch. Every other outcome
                        // of this call shows retry.
                        checkLogin();
                    } else {
                        showRetry();
                    }
                } else {
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActSplash.this,
                            getResources().getString(R.string.options_base_url));
                    G.log(activityName, "getOptionSupportTell not successful. message: " +
                            "type: " + statusResponse.getResult() +
                            " description : " + statusResponse.getMessage() +
                            "  response code : " + response.code() +
                            " message : " + response.message());
                    showRetry();
                }
            }

            @Override
            public void onFailure(Call<OptionsResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                // Unlike the other two steps, a failure here shows no connection toast.
                showNetworkErrorIfNeeded();
                showRetry();
                G.log(activityName, "getOptionSupportTell call failure! : " + t.getMessage());
            }

        };
        pendingCall = call;
        call.enqueue(supportCallback);
    }

    /**
     * The views must be looked up before setupFonts and checkAppVersion run, since both touch
     * them. checkAppVersion comes last because it starts the network chain.
     */
    public void init() {
        layoutRoot = (ViewGroup) findViewById(R.id.lytRoot);
        layoutUpdateApp = (ViewGroup) findViewById(R.id.lytUpdateApp);

        // The token is read without waiting. It is stored in preferences only when present, so a
        // stored token is never overwritten with null.
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        // the token is used as a login credential, so only its presence is logged
        G.log(activityName, "Current FCM token available: " + (fcmToken != null));
        if(!(fcmToken == null)){
            PrefsManager prefsManager = new PrefsManager(this);
            prefsManager.setFcmToken(fcmToken);
        }
        //Init views
        layoutRetry = (ViewGroup) findViewById(R.id.lytRetry);
        layoutRetry.setOnClickListener(this);

        layoutLoading = (ViewGroup) findViewById(R.id.lytLoading);
        layoutButtons = (ViewGroup) findViewById(R.id.lytButtonContainer);
        TextView textViewLogin = (TextView) findViewById(R.id.txtLogin);
        textViewLogin.setOnClickListener(this);
        buttonSignUp = (Button) findViewById(R.id.btnSignUp);
        buttonSignUp.setOnClickListener(this);

        //Set Fonts
        setupFonts();
        //check for app update
        checkAppVersion();

    }

    @Override
    public void onClick(View view) {
        // Retry always restarts from the version check, whichever step failed.
        switch (view.getId()) {
            case R.id.lytRetry:
                checkAppVersion();
                break;
            case R.id.txtLogin:
                G.log(activityName, "btn login clicked !");
                goToLogin();
                break;
            case R.id.btnSignUp:
                G.log(activityName, "btn signUp clicked !");
                goToSignUp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // init runs after setContentView because its findViewById calls need the inflated layout.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit deliver onFailure with isCanceled() true. Each callback
        // returns early in that case.
        if (pendingCall != null) pendingCall.cancel();
        loginCallback = null;
        versionCallback = null;
    }
}
