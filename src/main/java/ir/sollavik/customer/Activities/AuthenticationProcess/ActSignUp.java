/*
 * Collects a full name, a phone number, an optional email and an optional referrer code, and
 * registers a temporary user through the user service. On submit, validateInputs requires the name
 * and the phone. If a referrer code was typed, checkReferrer first asks the server whether that
 * code exists, and only a "200" reply goes on to submitSignUp; with no code, submitSignUp runs
 * directly. submitSignUp keeps the request it builds in submitProfileRequest, and the response
 * callback reads it again to open verification with the temporary id, or to open login with the
 * number when the server answers "500". onDestroy cancels whichever of the two calls is still
 * pending.
 */
package ir.sollavik.customer.Activities.AuthenticationProcess;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.Activities.ActSplash;
import ir.sollavik.customer.Activities.BaseActivity;
import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.ProfileRequest;
import ir.sollavik.customer.model.request.ReferralRequest;
import ir.sollavik.customer.api.response.IdResponse;
import ir.sollavik.customer.api.response.RateResponse;

/**
 * Serves as its own click listener for the submit button and the already-signed-up link, and as
 * its own focus listener for all four input fields, dispatching by view id.
 */
public class ActSignUp extends BaseActivity implements View.OnClickListener ,View.OnFocusChangeListener {

    private Button submitButton;
    private TextView alreadySignedUpLink;
    private ViewGroup rootLayout, referrerCodeLayout;
    private ImageView fullNameInputImageView, phoneInputImageView, emailInputImageView, presenterInputImageView;
    private EditText fullNameInputEditText, phoneInputEditText, emailInputEditText, presenterInputEditText;
    private TextInputLayout fullNameInputLayout, phoneInputLayout, emailInputLayout, presenterInputLayout;
    /**
     * The callbacks and calls for the referrer check and the registration are kept so that
     * onDestroy can cancel whichever request is still in flight.
     */
    private Callback<IdResponse> callbackSubmit;
    private Callback<RateResponse> callbackCheckReferrer;
    private Call<IdResponse> callSubmit;
    private Call<RateResponse> callCheckReferrer;

    /**
     * Null until the first submission. submitSignUp assigns it before enqueuing, and the response
     * callback, goToLogin's caller and goToVerifyPhone all read it later, so it must not be
     * replaced while a call is pending.
     */
    private ProfileRequest submitProfileRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Fonts are applied to views that bindViews looks up, so binding has to come first.
        bindViews();
        applyFonts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callbackSubmit != null) callbackSubmit = null;
        if (callbackCheckReferrer != null) callbackCheckReferrer = null;
        // Cancelled calls that come back through onFailure return at the isCanceled() check,
        // before any dialog or toast work.
        if (callSubmit != null) callSubmit.cancel();
        if (callCheckReferrer != null) callCheckReferrer.cancel();
    }

    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();

        fontApplier.applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
        Typeface yekanTypeFace = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName));
        submitButton.setTypeface(yekanTypeFace);
        // Each of the four hint layouts gets its own typeface, created from the same asset name.
        fullNameInputLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansMediumWithPostFixName)));
        phoneInputLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansMediumWithPostFixName)));
        emailInputLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansMediumWithPostFixName)));
        presenterInputLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansMediumWithPostFixName)));
    }

    private void bindViews() {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);

        submitButton = (Button) findViewById(R.id.btnSubmitSignUp);
        submitButton.setOnClickListener(this);

        fullNameInputEditText = (EditText) findViewById(R.id.edtUserFullName);
        phoneInputEditText = (EditText) findViewById(R.id.edtUserPhoneNumber);
        emailInputEditText = (EditText) findViewById(R.id.edtUserEmail);
        presenterInputEditText = (EditText) findViewById(R.id.edtUserPresenter);
        referrerCodeLayout = (ViewGroup) findViewById(R.id.lytUserReferrerCode);

        PrefsManager prefsManager = new PrefsManager(this);
        // The referrer row is shown only when the preference flag is on; while it is gone the user
        // cannot type a code into it, and the referrer check is then skipped unless the field
        // already has text.
        if (prefsManager.isReferrerCodeEnable())
            referrerCodeLayout.setVisibility(View.VISIBLE);
        else
            referrerCodeLayout.setVisibility(View.GONE);

        fullNameInputLayout = (TextInputLayout) findViewById(R.id.lytUserFullName);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.lytUserPhoneNumber);
        emailInputLayout = (TextInputLayout) findViewById(R.id.lytUserEmail);
        presenterInputLayout = (TextInputLayout) findViewById(R.id.lytUserPresenter);
        alreadySignedUpLink = (TextView) findViewById(R.id.txtAlreadySignedUp);
        alreadySignedUpLink.setOnClickListener(this);
        fullNameInputImageView = (ImageView) findViewById(R.id.imgUserFullName);
        phoneInputImageView = (ImageView) findViewById(R.id.imgUserPhoneNumber);
        emailInputImageView = (ImageView) findViewById(R.id.imgUserEmail);
        presenterInputImageView = (ImageView) findViewById(R.id.imgUserPresenter);

        fullNameInputEditText.setOnFocusChangeListener(this);
        phoneInputEditText.setOnFocusChangeListener(this);
        emailInputEditText.setOnFocusChangeListener(this);
        presenterInputEditText.setOnFocusChangeListener(this);
    }

    private boolean isPresenterEntered() {
        boolean entered = true;
        // Any non-empty text counts as entered, including text that is only spaces, and sends the
        // flow through checkReferrer.
        if (presenterInputEditText.getText().toString().length() != 0)
            entered = true;
        else
            entered = false;
        return entered;
    }

    private void submitSignUp() {
        final PrefsManager prefsManager = new PrefsManager(this);

        submitProfileRequest = new ProfileRequest();
        submitProfileRequest.setFullname(fullNameInputEditText.getText().toString());
        submitProfileRequest.setMobile(phoneInputEditText.getText().toString());
        // An empty email or referrer field is sent as an empty string rather than left unset on
        // the request.
        if (emailInputEditText.getText().toString().length() != 0)
            submitProfileRequest.setEmail(emailInputEditText.getText().toString());
        else submitProfileRequest.setEmail("");

        if (presenterInputEditText.getText().toString().length() != 0)
            submitProfileRequest.setReferrerCode(presenterInputEditText.getText().toString());
        else submitProfileRequest.setReferrerCode("");

        // The wait dialog is shown only while isVisible is set, but the response and failure paths
        // below dismiss it either way.
        if (isVisible) {
            pleaseWaitDialog.display();
        }
        // The phone number is stored in preferences before the request goes out, whatever the
        // outcome.
        prefsManager.setPhoneNumber(submitProfileRequest.getMobile());

        Call<IdResponse> call = new ApiFactory(ActSignUp.this).createUserService().registerTemp(submitProfileRequest);

        callbackSubmit = new Callback<IdResponse>() {
            @Override
            public void onResponse(Call<IdResponse> call, Response<IdResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    IdResponse signUpResponse = response.body();
                    G.log(activityName, "responseResult : " + signUpResponse.getResult());
                    // 200 opens verification with the id from the reply data parsed to an int, 403
                    // and 400 show the server message, and 500 sends the user to login with the
                    // number prefilled. Any other code only dismisses the dialog.
                    if (signUpResponse.getResult().equals("200"))
                        goToVerifyPhone(Integer.parseInt(signUpResponse.getData().getId()));
                    else if (signUpResponse.getResult().equals("403")) {
                        ToastHelper toastHelper = new ToastHelper();
                        toastHelper.showToast(ActSignUp.this, signUpResponse.getMessage());
                    } else if (signUpResponse.getResult().equals("400")) {
                        ToastHelper toastHelper = new ToastHelper();
                        toastHelper.showToast(ActSignUp.this, signUpResponse.getMessage());
                    } else if (signUpResponse.getResult().equals("500"))
                        goToLogin(submitProfileRequest.getMobile());
                } else {
                    // A non-2xx reply has no IdResponse body, so the error is parsed into a
                    // StatusResponse against the users base URL and its message is shown.
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActSignUp.this, getResources().getString(R.string.users_base_url));

                    G.log(activityName, "signUp not successful. message: type: "
                            + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message" + response.message());

                    ToastHelper toastHelper = new ToastHelper();
                    toastHelper.showToast(ActSignUp.this, statusResponse.getMessage());
                }

            }

            @Override
            public void onFailure(Call<IdResponse> call, Throwable t) {
                // A call cancelled in onDestroy stops here, so nothing touches a finished
                // activity.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                ToastHelper toastHelper = new ToastHelper();
                toastHelper.showToast(ActSignUp.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        callSubmit = call;
        call.enqueue(callbackSubmit);
    }

    private void checkReferrer(String referrerCode) {
        // Sends the typed code to the check-exists endpoint. Its callback is the gate between
        // validation and submitSignUp, so a sign-up with a code makes two requests in sequence.
        ReferralRequest checkReferrerRequest = new ReferralRequest();
        checkReferrerRequest.setReferrerCode(referrerCode);
        G.log(activityName, checkReferrerRequest.getReferrerCode());

        Call<RateResponse> call = new ApiFactory(ActSignUp.this).createUserService().checkCodeExists(checkReferrerRequest);

        callbackCheckReferrer = new Callback<RateResponse>() {
            @Override
            public void onResponse(Call<RateResponse> call, Response<RateResponse> response) {
                // No wait dialog is shown or dismissed for this check; submitSignUp shows its own
                // once a 200 reply arrives.
                if (response.isSuccessful()) {
                    RateResponse referrerResponse = response.body();
                    G.log(activityName, "responseResult : " + referrerResponse.getResult());
                    // Only 200 continues to registration. 400 and 403 show the server message and
                    // stop there, and other codes do nothing.
                    if (referrerResponse.getResult().equals("200")) {
                        submitSignUp();
                    } else if (referrerResponse.getResult().equals("400")) {
                        ToastHelper toastHelper = new ToastHelper();
                        toastHelper.showToast(ActSignUp.this, referrerResponse.getMessage());
                    } else if (referrerResponse.getResult().equals("403")) {
                        ToastHelper toastHelper = new ToastHelper();
                        toastHelper.showToast(ActSignUp.this, referrerResponse.getMessage());
                    }
                } else {
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActSignUp.this, getResources().getString(R.string.users_base_url));

                    G.log(activityName, "CheckReferrer not successful. message: type: "
                            + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message" + response.message());

                    ToastHelper toastHelper = new ToastHelper();
                    toastHelper.showToast(ActSignUp.this, statusResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<RateResponse> call, Throwable t) {
                // No dialog was shown for this call, so there is none to dismiss here; only the
                // network handling and the toast run.
                if (call.isCanceled()) return;
                showNetworkErrorIfNeeded();
                ToastHelper toastHelper = new ToastHelper();
                toastHelper.showToast(ActSignUp.this, getResources().getString(R.string.toastConnectionError));
            }
        };

        callCheckReferrer = call;
        call.enqueue(callbackCheckReferrer);
    }

    private void goToSplash() {
        Intent intent = new Intent(ActSignUp.this, ActSplash.class);
        startActivity(intent);
        finish();
    }

    private void goToLogin(String userPhoneNumber) {
        Intent intent = new Intent(ActSignUp.this, ActLogin.class);
        // A null number opens login with an empty field, and a non-null one becomes the extra that
        // ActLogin reads as prefilledPhoneNumber.
        if (userPhoneNumber != null)
            intent.putExtra(getResources().getString(R.string.userPhoneNumberExtra), userPhoneNumber);
        startActivity(intent);
        finish();
    }

    private boolean validateInputs() {
        // Checks the name first, then the phone, and shows a toast only for the first empty one,
        // so with both empty only the name toast appears. Email and referrer code are optional.
        boolean valid = false;

        if (fullNameInputEditText.getText().toString().length() == 0) {
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(this, getResources().getString(R.string.toastUserNameIsEmpty));

        } else if (phoneInputEditText.getText().toString().length() == 0) {
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(this, getResources().getString(R.string.toastPhoneNumberIsEmpty));
        } else
            valid = true;
        return valid;
    }

    /**
     * Passes the origin marker, the mobile number from the request sent, the temporary id as a
     * string, and the request itself, which a resend sends again.
     */
    private void goToVerifyPhone(int userTempId) {
        Intent intent = new Intent(ActSignUp.this, ActVerifyPhone.class);
        intent.putExtra(getResources().getString(R.string.activityCameFromExtra),
                getResources().getString(R.string.ActSignUp));
        intent.putExtra(getResources().getString(R.string.userPhoneNumberExtra), submitProfileRequest.getMobile());
        // The id arrives as a string, is parsed to an int in the callback and turned back into a
        // string here, so a reply id of "0042" reaches the extra as "42".
        intent.putExtra(getResources().getString(R.string.userTempIdExtra), String.valueOf(userTempId));
        intent.putExtra(getResources().getString(R.string.userProfileExtra), new Gson().toJson(submitProfileRequest));

        startActivity(intent);
        // Finishing here takes sign-up off the back stack.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitSignUp:
                // With a referrer code entered, submission waits on checkReferrer's reply; without
                // one it goes straight to submitSignUp.
                if (validateInputs()) {
                    if (isPresenterEntered())
                        checkReferrer(presenterInputEditText.getText().toString());
                    else
                        submitSignUp();
                }
                break;

            case R.id.txtAlreadySignedUp:
                // Null means the login screen opens with no number prefilled.
                goToLogin(null);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            int repeatCount = event.getRepeatCount();

            // first press, not a repeat from holding the button down
            if (repeatCount == 0) {
                // Back leads to the splash screen; goToSplash finishes this activity, and the
                // default handling still runs afterwards.
                goToSplash();
                return super.onKeyDown(keyCode, event);
            } else {
                // the button is held down: consume the repeated event
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each field switches its own icon and underline between the selected and plain drawables;
        // focus changes from any other view id are ignored.
        switch (v.getId()) {
            case R.id.edtUserFullName:
                if (hasFocus) {
                    fullNameInputImageView.setImageResource(R.drawable.ic_user_selected);
                    fullNameInputEditText.setBackgroundResource(R.drawable.btm_line_shape_green);
                } else {
                    fullNameInputImageView.setImageResource(R.drawable.ic_user);
                    fullNameInputEditText.setBackgroundResource(R.drawable.btm_line_shape_white);
                }
                break;
            case R.id.edtUserPhoneNumber:
                if (hasFocus) {
                    phoneInputImageView.setImageResource(R.drawable.ic_phone_selected);
                    phoneInputEditText.setBackgroundResource(R.drawable.btm_line_shape_green);
                } else {
                    phoneInputImageView.setImageResource(R.drawable.ic_phone);
                    phoneInputEditText.setBackgroundResource(R.drawable.btm_line_shape_white);
                }
                break;
            case R.id.edtUserEmail:
                if (hasFocus) {
                    emailInputImageView.setImageResource(R.drawable.ic_email_selected);
                    emailInputEditText.setBackgroundResource(R.drawable.btm_line_shape_green);
                } else {
                    emailInputImageView.setImageResource(R.drawable.ic_email);
                    emailInputEditText.setBackgroundResource(R.drawable.btm_line_shape_white);
                }
                break;
            case R.id.edtUserPresenter:
                if (hasFocus) {
                    presenterInputImageView.setImageResource(R.drawable.ic_user_presenter_selected);
                    presenterInputEditText.setBackgroundResource(R.drawable.btm_line_shape_green);
                } else {
                    presenterInputImageView.setImageResource(R.drawable.ic_user_presenter);
                    presenterInputEditText.setBackgroundResource(R.drawable.btm_line_shape_white);
                }
                break;
        }
    }
}
