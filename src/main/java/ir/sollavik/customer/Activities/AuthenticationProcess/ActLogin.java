/*
 * Collects a phone number, sends it to the user service as a login request, and routes the user by
 * the string result code in the reply. A click on submit runs validatePhoneInput, which copies the
 * field text into userPhoneNumber; only then does submitLogin save the number to preferences and
 * enqueue the call. A "200" result opens phone verification with that number, and the other
 * handled codes show a toast. A number passed in the intent extras is prefilled into the field,
 * and onDestroy cancels the pending call held in callSubmit.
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
import ir.sollavik.customer.model.request.MobileRequest;
import ir.sollavik.customer.api.response.LoginResponse;

/**
 * Serves as its own click listener for the submit button and the sign-up link, and as its own
 * focus listener for the phone field, dispatching both by view id.
 */
public class ActLogin extends BaseActivity implements View.OnClickListener ,View.OnFocusChangeListener {

    private ViewGroup rootLayout;
    private Button submitButton;
    private TextView signUpLink;
    private EditText phoneInputEditText;
    private TextInputLayout phoneInputLayout;
    private ImageView phoneInputImageView;
    /**
     * Assigned only by validatePhoneInput when the field is non-empty, so it holds the text from
     * the last successful validation; submitLogin and goToVerifyPhone both read it.
     */
    private String userPhoneNumber;
    /**
     * Filled from the extras, for example when ActSignUp gets a "500" reply and opens this screen
     * with the number; bindViews shows it in the field.
     */
    private String prefilledPhoneNumber;
    /**
     * Held together with callSubmit so that onDestroy can drop the callback and cancel the request
     * if it is still in flight.
     */
    private Callback<LoginResponse> callbackSubmit;
    private Call<LoginResponse> callSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The extra has to be read before bindViews runs, because bindViews uses
        // prefilledPhoneNumber to fill the field; swapping the two steps would leave the field
        // empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString(getResources().getString(R.string.userPhoneNumberExtra)) != null)
                prefilledPhoneNumber = bundle.getString(getResources().getString(R.string.userPhoneNumberExtra));
        }

        // applyFonts dereferences rootLayout, submitButton and phoneInputLayout, so it must run
        // after they are bound.
        bindViews();
        applyFonts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callbackSubmit != null) callbackSubmit = null;
        // A cancelled call that reports back through onFailure hits the isCanceled() check there
        // and returns before it touches the dialog or shows a toast.
        if (callSubmit != null) callSubmit.cancel();
    }

    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        // The base typeface goes to the views under the root layout first; the button and the
        // phone field's floating hint are then overridden with two other asset fonts.
        fontApplier.applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));

        Typeface yekanTypeFace = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName));
        submitButton.setTypeface(yekanTypeFace);
        Typeface iranSansWithPostFixTypeFace = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName));
        phoneInputLayout.setTypeface(iranSansWithPostFixTypeFace);
    }

    private void bindViews() {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        submitButton = (Button) findViewById(R.id.btnLoginSubmit);
        submitButton.setOnClickListener(this);

        signUpLink = (TextView) findViewById(R.id.txtNotSignedUp);
        signUpLink.setOnClickListener(this);

        phoneInputImageView = (ImageView) findViewById(R.id.imgUserPhoneNumber);
        phoneInputEditText = (EditText) findViewById(R.id.edtUserPhoneNumber);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.lytUserPhoneNumber);
        phoneInputEditText.setOnFocusChangeListener(this);

        // Prefill happens only for a non-null, non-empty extra, and a toast tells the user the
        // number is already signed up.
        if(prefilledPhoneNumber != null)
            if(!prefilledPhoneNumber.equals("")) {
                ToastHelper toastHelper = new ToastHelper();
                toastHelper.showToast(ActLogin.this, getResources().getString(R.string.toastAlreadySignedUpDescription));
                phoneInputEditText.setText(prefilledPhoneNumber);
            }
    }

    private void submitLogin() {
        final PrefsManager prefsManager = new PrefsManager(this);
        MobileRequest mobileRequest = new MobileRequest();
        mobileRequest.setMobile(userPhoneNumber);

        // The loading indicator is shown only when isVisible is set, but every callback path calls
        // pleaseWaitDialog.dismiss().
        if (isVisible) {
            pleaseWaitDialog.display();
        }
        // The number is written to preferences before the request is sent, so it is stored even
        // when login then fails.
        prefsManager.setPhoneNumber(mobileRequest.getMobile());

        Call<LoginResponse> call = new ApiFactory(ActLogin.this).createUserService().login(mobileRequest);

        callbackSubmit = new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    G.log(activityName, "responseResult : " + loginResponse.getResult());
                    ToastHelper toastHelper;

                    // Codes are compared as strings. Any result other than 200, 404, 403 or 400
                    // falls through with no navigation and no toast, so the user stays on this
                    // screen with the dialog dismissed.
                    switch (loginResponse.getResult()) {

                        case "200":
                            goToVerifyPhone();
                            break;

                        // 404 shows a local message, while 403 and 400 show the message the server
                        // sent.
                        case "404":
                            toastHelper = new ToastHelper();
                            toastHelper.showToast(ActLogin.this, getResources().getString(R.string.toastNotRegisteredDescription));
                            break;

                        case "403":
                            toastHelper = new ToastHelper();
                            toastHelper.showToast(ActLogin.this, loginResponse.getMessage());
                            break;

                        case "400":
                            toastHelper = new ToastHelper();
                            toastHelper.showToast(ActLogin.this, loginResponse.getMessage());
                            break;
                    }

                } else {
                    pleaseWaitDialog.dismiss();
                    // A non-2xx reply carries no LoginResponse body, so ApiHelper parses the error
                    // against the users base URL into a StatusResponse, and that message is shown.
                    StatusResponse statusResponse = ApiHelper.parseError(response, ActLogin.this, getResources().getString(R.string.users_base_url));

                    G.log(activityName, "Login not successful. message: type: "
                            + statusResponse.getResult() + " description : " + statusResponse.getMessage() + " message : " + response.message());

                    ToastHelper toastHelper = new ToastHelper();
                    toastHelper.showToast(ActLogin.this, statusResponse.getMessage());
                }
            }
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // This is the path taken after onDestroy cancels the call: nothing touches the
                // dialog or the finished activity.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                ToastHelper toastHelper = new ToastHelper();
                toastHelper.showToast(ActLogin.this, getResources().getString(R.string.toastConnectionError));
            }
        };

        callSubmit = call;
        call.enqueue(callbackSubmit);
    }


    private void goToSignUp() {
        Intent intent = new Intent(ActLogin.this, ActSignUp.class);
        startActivity(intent);
        finish();
    }

    private void goToVerifyPhone() {
        Intent intent = new Intent(ActLogin.this, ActVerifyPhone.class);
        // Marking this screen as the origin tells the verification screen which flow it continues;
        // finish() takes login off the back stack.
        intent.putExtra(getResources().getString(R.string.activityCameFromExtra),
                getResources().getString(R.string.ActLogin));
        intent.putExtra(getResources().getString(R.string.userPhoneNumberExtra),
                userPhoneNumber);

        startActivity(intent);
        finish();
    }

    private void goToSplash() {
        Intent intent = new Intent(ActLogin.this, ActSplash.class);
        startActivity(intent);
        finish();
    }

    private boolean validatePhoneInput() {
        // Any non-empty text passes, with no format check; on empty input a toast is shown and
        // userPhoneNumber keeps its previous value.
        boolean valid = true;

        if (phoneInputEditText.getText().toString().length() == 0) {
            ToastHelper toastHelper = new ToastHelper();
            toastHelper.showToast(this, getResources().getString(R.string.toastPhoneNumberIsEmpty));

            valid = false;
        } else {
            userPhoneNumber = phoneInputEditText.getText().toString();
        }

        return valid;
    }

    //=================================== Override Methods ==============================================================
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLoginSubmit:
                // Validation must come first, because it is what fills userPhoneNumber for the
                // request.
                if(validatePhoneInput())
                    submitLogin();
                break;

            case R.id.txtNotSignedUp:
                goToSignUp();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            int repeatCount = event.getRepeatCount();

            // first press, not a repeat from holding the button down
            if (repeatCount == 0) {
                // Back leads to the splash screen instead of the previous activity; goToSplash
                // finishes this one, and the default handling still runs afterwards.
                goToSplash();
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtUserPhoneNumber:
                // Focus swaps the phone icon and the underline drawable to their selected
                // versions, and losing focus swaps them back.
                if (hasFocus) {
                    phoneInputImageView.setImageResource(R.drawable.ic_phone_selected);
                    phoneInputEditText.setBackgroundResource(R.drawable.btm_line_shape_green);
                } else {
                    phoneInputImageView.setImageResource(R.drawable.ic_phone);
                    phoneInputEditText.setBackgroundResource(R.drawable.btm_line_shape_white);
                }
                 break;
        }
    }
}
