/*
 * Collects a four-digit SMS code and sends it to the server, either to confirm a temporary sign-up
 * by its tempId or to verify a login by phone number, and opens the main screen when the result is
 * "200". The wait before another code may be requested is tracked by a start time saved in
 * PrefsManager. onCreate saves the current time, and each onResume restarts the countdown from the
 * saved time, so leaving and returning does not reset the wait. The canResend flag, set by the
 * countdown, gates the resend link. A resend repeats the original sign-up or login request, and
 * the back key and the change-phone link both return to the screen that opened this one.
 */
package ir.sollavik.customer.Activities.AuthenticationProcess;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.mukesh.OtpView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import flepsik.github.com.progress_ring.ProgressRingView;

import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.BaseActivity;
import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.CountdownTimer;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.api.response.BaseResponse;
import ir.sollavik.customer.api.response.IdResponse;
import ir.sollavik.customer.api.response.LoginResponse;
import ir.sollavik.customer.model.request.MobileRequest;
import ir.sollavik.customer.model.request.ProfileRequest;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.api.response.ConfirmResponse;
import ir.sollavik.customer.api.response.LoginVerifyResponse;
import ir.sollavik.customer.model.request.VerifyCodeRequest;
import ir.sollavik.customer.model.request.VerificationRequest;

/**
 * Screen for entering the SMS code. The flow depends on activityCameFrom, which names the screen that opened
 * this one: sign-up or login.
 */
public class ActVerifyPhone extends BaseActivity implements View.OnClickListener{

    private ViewGroup rootLayout;
    private OtpView otpView;
    private Button submitButton;
    private TextView changePhoneText,resendSmsText,timerText;
    private ProgressRingView timerRing;

    /**
     * profile is a JSON string that resendCode turns back into a ProfileRequest. tempId is sent by
     * submitSignUp and may be replaced by the id in a resend reply. phoneNumber is used by login,
     * resend and the saved prefs.
     */
    private String tempId,phoneNumber,profile;

    /**
     * Wait in seconds before a new code may be requested; it is both the countdown's full length
     * and the base of the remaining-time sum.
     */
    private final int resendDelay = 60;
    /**
     * Starts false, and it is true only after the countdown ends or when startTimer finds no time
     * left; onClick ignores the resend link while it is false.
     */
    private boolean canResend = false;
    /**
     * At most one countdown runs at a time, because startTimer and onDestroy stop the current one
     * before it is replaced or dropped.
     */
    private CountdownTimer timer;

    /**
     * These fields hold the last callback passed to enqueue; onDestroy sets both to null.
     */
    private Callback<LoginVerifyResponse> loginCallback;
    private Callback<ConfirmResponse> signUpCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // onClick and onChangePhone compare activityCameFrom only with the ActSignUp and ActLogin names.
            // Any other value makes submit and change-phone do nothing.
            activityCameFrom = bundle.getString(getResources().getString(R.string.activityCameFromExtra));
            if (activityCameFrom.equals(getResources().getString(R.string.ActSignUp))) {
                // tempId and profile are read only for sign-up; in the login flow they stay null.
                tempId = bundle.getString(getResources().getString(R.string.userTempIdExtra));
                profile = bundle.getString(getResources().getString(R.string.userProfileExtra));
            }
            phoneNumber = bundle.getString(getResources().getString(R.string.userPhoneNumberExtra));

            G.log(activityName, "came from :" + activityCameFrom + "   userTempID : " + tempId +
                    "   userPhoneNumber :  " + phoneNumber);
        }

        bindViews();
        applyFonts();
        // Saves the current time as the start of the wait. onResume runs next and reads this same
        // value back, so the countdown begins at the full 60 seconds.
        startTimer(System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginCallback = null;
        signUpCallback = null;
        // Stops the countdown so its listener no longer posts view updates for a destroyed screen.
        if (timer != null) timer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the stored start time instead of taking the current time. A screen that resumes 20
        // s after the code was sent shows 40 s left, not a fresh 60.
        startTimer(new PrefsManager(this).getVerifyStartTime());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmitVerifyCode:
                // A code shorter than four characters is ignored with no message; see
                // isOtpComplete.
                if (isOtpComplete()) {
                    if (activityCameFrom.equals(getResources().getString(R.string.ActSignUp))) {
                        submitSignUp();
                    } else if (activityCameFrom.equals(getResources().getString(R.string.ActLogin))) {
                        submitLogin();
                    }
                }
                break;
            case R.id.txtChangePhoneNumber:
                onChangePhone();
                break;
            case R.id.txtResendSms:
                // Taps during the countdown do nothing, because canResend is false until onFinish
                // sets it.
                if (canResend)
                    resendCode();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Repeat events from a held back key are consumed, so only the first press
                // navigates. After onChangePhone the event still goes to super.onKeyDown.
                if (event.getRepeatCount() > 0) {
                    return true;
                } else {
                    onChangePhone();
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isOtpComplete() {
        // Requires exactly four characters; the length is checked, but the characters are not
        // checked to be digits.
        return otpView.getOTP().length() == 4;
    }

    private void bindViews(){
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        otpView = (OtpView) findViewById(R.id.edtVerifyCode);
        submitButton = (Button) findViewById(R.id.btnSubmitVerifyCode);
        submitButton.setOnClickListener(this);
        changePhoneText = (TextView) findViewById(R.id.txtChangePhoneNumber);
        changePhoneText.setOnClickListener(this);
        resendSmsText = (TextView) findViewById(R.id.txtResendSms);
        resendSmsText.setOnClickListener(this);
        timerText = (TextView) findViewById(R.id.txtTimer);
        timerRing = (ProgressRingView) findViewById(R.id.cprTimer);
    }

    private void applyFonts(){
        new FontApplier().applyFont(this,rootLayout,getResources().getString(R.string.fontIranSansName));
        // The layout-wide IranSans font is applied first, so these two calls override it with
        // Yekan on the submit button and the timer text.
        submitButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
        timerText.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Saves the start time, then works out in whole seconds how much of resendDelay is left.
     * Example: started 45 s ago gives diff = 60 - 45 = 15, so the countdown runs 15 of 60 seconds.
     * At 60 s or more, diff <= 0 and resend is enabled at once. A countdown still running stops.
     */
    private void startTimer(long verifyStartTime) {
        // Without this stop, a second countdown (from onResume or a resend) would run alongside
        // the first and both would write to the ring and the timer text.
        if (timer != null) timer.stop();
        new PrefsManager(this).setVerifyStartTime(verifyStartTime);
        long startTimeInSeconds = verifyStartTime / 1000;
        // seconds left before a new code may be requested
        int diff = (int) (resendDelay - (System.currentTimeMillis() / 1000 - startTimeInSeconds));
        if (diff > 0) {
            // Gray marks the resend link as disabled while the wait lasts.
            resendSmsText.setTextColor(ContextCompat.getColor(this, R.color.colorGray));
            canResend = false;
            timer = new CountdownTimer();
            timer.setListener(new CountdownTimer.TimerListener() {
                @Override
                public void onTick(final int value,final String humanValue, final int ringValue) {
                    // The tick and finish callbacks touch views only inside runnables posted to
                    // G.handler.
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The ring takes a fraction, so a ringValue of 50 sets it to 0.5 and
                            // 100 fills it.
                            timerRing.setProgress((float) ringValue / 100);
                            timerText.setText(humanValue);
                        }
                    });
                }

                @Override
                public void onFinish() {
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resendSmsText.setTextColor(ContextCompat.getColor(ActVerifyPhone.this,R.color.colorGreen));
                            canResend = true;
                        }
                    });
                }
            }).start(resendDelay, diff);
        } else {
            // No time is left, for example when the code was sent more than 60 s ago, so the link
            // turns green and is enabled at once with no countdown.
            resendSmsText.setTextColor(ContextCompat.getColor(ActVerifyPhone.this,R.color.colorGreen));
            canResend = true;
        }
    }

    private void resendCode() {
        // The wait restarts first, so canResend is already false when the request goes out. A new
        // code is asked for as the first one was: by login in the login flow, and in the sign-up
        // flow by the same temporary sign-up, whose new id the code is then checked with.
        startTimer(System.currentTimeMillis());
        if (activityCameFrom.equals(getResources().getString(R.string.ActSignUp))) {
            new ApiFactory(this).createUserService().registerTemp(new Gson().fromJson(profile, ProfileRequest.class))
                    .enqueue(this.<IdResponse>resendCallback());
        } else {
            MobileRequest mobileRequest = new MobileRequest();
            mobileRequest.setMobile(phoneNumber);
            new ApiFactory(this).createUserService().login(mobileRequest).enqueue(this.<LoginResponse>resendCallback());
        }
    }

    /**
     * A result other than "200" shows the server message; a new sign-up id replaces the old one.
     */
    private <T extends BaseResponse> Callback<T> resendCallback() {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A non-2xx reply is decoded by ApiHelper.parseError against the users base URL,
                // and its message is shown.
                if (!response.isSuccessful())
                    new ToastHelper().showToast(ActVerifyPhone.this, ApiHelper.parseError(response,
                            ActVerifyPhone.this, getResources().getString(R.string.users_base_url)).getMessage());
                else if (!response.body().getResult().equals("200"))
                    new ToastHelper().showToast(ActVerifyPhone.this, response.body().getMessage());
                else if (response.body() instanceof IdResponse)
                    tempId = String.valueOf(Integer.parseInt(((IdResponse) response.body()).getData().getId()));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Both onFailure handlers here report a network problem through
                // showNetworkErrorIfNeeded and also show the connection-error toast.
                showNetworkErrorIfNeeded();
                new ToastHelper().showToast(ActVerifyPhone.this, getResources().getString(R.string.toastConnectionError));
            }
        };
    }

    private void goToMain(){
        Intent intent = new Intent(this,ActMain.class);
        startActivity(intent);
        // finish removes this screen, so back from the main screen does not return to code entry.
        finish();
    }

    private void submitLogin(){
        // The second argument true starts a timed Flurry event.
        FlurryAgent.logEvent(getResources().getString(R.string.flurryActVerifyBtnVerifyLogin),true);

        PrefsManager prefsManager = new PrefsManager(this);
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest();
        verifyCodeRequest.setMobile(phoneNumber);
        verifyCodeRequest.setVerifyCode(otpView.getOTP());
        // The FCM token saved by the token service is sent with the code.
        verifyCodeRequest.setFcmToken(prefsManager.getFcmToken());

        G.log(activityName, "userRequest - userPhoneNumber:  " + verifyCodeRequest.getMobile());

        // The dialog is shown only while the screen is visible, but both callbacks call dismiss
        // unconditionally.
        if (isVisible)
            pleaseWaitDialog.display();
        // The number is saved before the server answers, so it stays stored even when verification
        // fails.
        prefsManager.setPhoneNumber(verifyCodeRequest.getMobile());

        Call<LoginVerifyResponse> call = new ApiFactory(this).
                                createUserService().loginVerify(verifyCodeRequest);
        loginCallback = new Callback<LoginVerifyResponse>() {
            @Override
            public void onResponse(Call<LoginVerifyResponse> call, Response<LoginVerifyResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()){
                    //call isSuccessful
                    LoginVerifyResponse verifyLoginResponse = response.body();
                    G.log(activityName, "responseResult : " + verifyLoginResponse.getResult());
                    // Only "200" leaves the screen. "400" and "403" show the server message, and
                    // any other result closes the dialog with no message.
                    if (verifyLoginResponse.getResult().equals("200")){
                        goToMain();
                    } else if (verifyLoginResponse.getResult().equals("400")){
                        new ToastHelper().showToast(ActVerifyPhone.this,
                                verifyLoginResponse.getMessage());
                    } else if (verifyLoginResponse.getResult().equals("403")){
                        new ToastHelper().showToast(ActVerifyPhone.this,verifyLoginResponse.getMessage());
                    }
                } else {
                    // For a non-2xx reply the body is parsed from the error stream, and its
                    // message is both logged and shown.
                    StatusResponse errorBody = ApiHelper.parseError(response,
                            ActVerifyPhone.this,getResources().getString(R.string.users_base_url));
                    G.log(activityName, "Login verification not successful. message: type: " +
                            errorBody.getResult() +
                            " description : " + errorBody.getMessage() +
                            "  response code : " + response.code() +
                            " message : " + response.message());
                    new ToastHelper().showToast(ActVerifyPhone.this, errorBody.getMessage());
                }
            }
            @Override
            public void onFailure(Call<LoginVerifyResponse> call, Throwable t) {
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActVerifyPhone.this,
                        getResources().getString(R.string.toastConnectionError));
            }
        };

        call.enqueue(loginCallback);
    }

    private void submitSignUp(){
        FlurryAgent.logEvent(getResources().getString(R.string.flurryActVerifyBtnVerifySignUp),true);

        PrefsManager prefsManager = new PrefsManager(this);
        VerificationRequest verificationRequest = new VerificationRequest();
        // tempId is the sign-up id from the opening intent, or the newer one stored by a
        // successful resend.
        verificationRequest.setId(tempId);
        verificationRequest.setVerifyCode(otpView.getOTP());
        verificationRequest.setFcmToken(prefsManager.getFcmToken());

        G.log(activityName, "userRequest - userPhoneTempId:  " + verificationRequest.getId());

        if (isVisible)
            pleaseWaitDialog.display();

        Call<ConfirmResponse> call = new ApiFactory(this).
                                createUserService().register(verificationRequest);
        signUpCallback = new Callback<ConfirmResponse>() {
            @Override
            public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()){
                    //call isSuccessful
                    ConfirmResponse verificationResponse = response.body();
                    G.log(activityName, "responseResult : " + verificationResponse.getResult());
                    // Same result handling as login: "200" opens the main screen, "400" and "403"
                    // show the message, and other codes show nothing. Unlike login, no phone
                    // number is saved here.
                    if (verificationResponse.getResult().equals("200")){
                        goToMain();
                    } else if (verificationResponse.getResult().equals("400")){
                        new ToastHelper().showToast(ActVerifyPhone.this,
                                verificationResponse.getMessage());
                    } else if (verificationResponse.getResult().equals("403")){
                        new ToastHelper().showToast(ActVerifyPhone.this,
                                verificationResponse.getMessage());
                    }
                } else {
                    StatusResponse errorBody = ApiHelper.parseError(response,
                            ActVerifyPhone.this, getResources().getString(R.string.users_base_url));
                    G.log(activityName, "signUp not successful. message: type: " +
                            errorBody.getResult() +
                            " description : " + errorBody.getMessage() +
                            " message" + response.message());
                    new ToastHelper().showToast(ActVerifyPhone.this, errorBody.getMessage());
                }
            }
            @Override
            public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActVerifyPhone.this,
                        getResources().getString(R.string.toastConnectionError));
            }
        };
        call.enqueue(signUpCallback);
    }

    /**
     * Goes back to the screen named by activityCameFrom and closes this one; any other value does nothing.
     */
    private void onChangePhone() {
        if (activityCameFrom.equals(getResources().getString(R.string.ActLogin)))
            goToLogin();
        else if (activityCameFrom.equals(getResources().getString(R.string.ActSignUp)))
            goToSignUp();
    }

    private void goToLogin() {
        Intent intent = new Intent(this, ActLogin.class);
        startActivity(intent);
        finish();
    }

    private void goToSignUp() {
        Intent intent = new Intent(this, ActSignUp.class);
        startActivity(intent);
        finish();
    }
}
