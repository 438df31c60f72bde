/*
 * Handles FCM token refreshes. The new token is saved in PrefsManager, where the verify screen
 * reads it into its requests, and it is then sent to the server's login check. Only when that
 * check returns "200" is a second request made to register the token. Every failure or other
 * result is only logged, and nothing is retried. Both callbacks are kept in fields that onDestroy
 * clears.
 */
package ir.sollavik.customer.FireBases;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.api.response.LoginCheckResponse;
import ir.sollavik.customer.api.response.FcmTokenResponse;
import ir.sollavik.customer.model.request.FcmTokenRequest;
import ir.sollavik.customer.model.request.PushTokenRequest;

public class SrvFireBaseInstanceId extends FirebaseInstanceIdService {

    private final String TAG = getClass().getSimpleName();
    private Callback<FcmTokenResponse> updateCallback;
    private Callback<LoginCheckResponse> checkCallback ;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The fresh token is read from the FirebaseInstanceId singleton, not passed in by the
        // callback.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        G.log(TAG, "Nordpost current Token refreshed");
        PrefsManager prefsManager = new PrefsManager(this);
        // The token is stored before any network call, so later verification requests carry it
        // even if the server update below fails.
        prefsManager.setFcmToken(refreshedToken);
        checkLogin(refreshedToken);
    }

    private void checkLogin(final String token){
        final FcmTokenRequest fcmTokenRequest = new FcmTokenRequest();
        fcmTokenRequest.setFcmToken(token);

        Call<LoginCheckResponse> call = new ApiFactory(this).
                                    createUserService().checkLogin(fcmTokenRequest);

        checkCallback = new Callback<LoginCheckResponse>() {
            @Override
            public void onResponse(Call<LoginCheckResponse> call, Response<LoginCheckResponse> response) {
                if (response.isSuccessful()){
                    LoginCheckResponse loginResponse = response.body();
                    G.log(TAG,"responseResult : " + loginResponse.getResult());
                    // Any result other than "200" ends the flow with only the result logged, and
                    // the token is not pushed.
                    if (loginResponse.getResult().equals("200")){
                        updateToken(token);
                    }
                }else {
                    // A non-2xx reply is decoded against the users base URL for the log line only.
                    StatusResponse errorBody = ApiHelper.parseError(response,
                            SrvFireBaseInstanceId.this,getResources().getString(R.string.users_base_url));
                    G.log(TAG,"CheckLogin not successful. message: type: " + errorBody.getResult()
                            + " description : "+ errorBody.getMessage()
                            + " message : " + response.message());
                }
            }
            @Override
            public void onFailure(Call<LoginCheckResponse> call, Throwable t) {
                G.log(TAG,"call failure! : "+ t.getMessage());
            }
        };
        call.enqueue(checkCallback);
    }

    private void updateToken(final String token) {
            PushTokenRequest pushTokenRequest = new PushTokenRequest();
            pushTokenRequest.setFcmToken(token);
            // This request is built with getBaseContext(), while checkLogin uses the service
            // itself.
            Call<FcmTokenResponse> call = new ApiFactory(getBaseContext()).
                                            createUserService().setFcmToken(pushTokenRequest);
            updateCallback = new Callback<FcmTokenResponse>() {
                @Override
                public void onResponse(Call<FcmTokenResponse> call,
                                       Response<FcmTokenResponse> response) {
                    if (response.isSuccessful()) {
                        FcmTokenResponse tokenResponse = response.body();
                        G.log(TAG, "responseResult : " + tokenResponse.getResult());
                        // A non-200 result in a successful reply only logs the result value.
                        if (tokenResponse.getResult().equals("200")) {
                            G.log(TAG, "Token updated");
                        }
                    } else {
                        StatusResponse errorBody = ApiHelper.parseError(response,
                                getBaseContext(),getResources().getString(R.string.users_base_url));
                        G.log(TAG, " update token not successful. message: type: " +
                                errorBody.getResult() +
                                " description : " + errorBody.getMessage() +
                                " message : " + response.message());
                    }
                }
                @Override
                public void onFailure(Call<FcmTokenResponse> call, Throwable t) {
                    G.log(TAG, "call failure! : " + t.getMessage());
                }
            };

            call.enqueue(updateCallback);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        updateCallback = null;
        checkCallback = null;
    }
}
