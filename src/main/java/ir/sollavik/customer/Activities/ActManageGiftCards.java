/*
 * Lists the user's gift cards in a fragment and lets them redeem a new code. showGiftCardList
 * creates a non-selectable fragment with a listener, so the fragment's reload requests go to
 * loadGiftCards and submitted codes go to submitGiftCode. When a code is verified, the list is put
 * into its loading state and fetched again, while a 400 shows the server's message as a toast. The
 * callbacks are held in fields that onDestroy clears.
 */
package ir.sollavik.customer.Activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.callback.OrderListener;
import ir.sollavik.customer.fragment.GiftCardFragment;
import ir.sollavik.customer.model.response.PriceQuote;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.CodeRequest;
import ir.sollavik.customer.api.response.GiftCardListResponse;
import ir.sollavik.customer.api.response.PriceResponse;

public class ActManageGiftCards extends BaseActivity implements View.OnClickListener {

    private ImageView backImage;
    /**
     * Set by showGiftCardList, and used as the target of the reload after a code is verified.
     */
    private GiftCardFragment giftCardListFragment;
    private Callback<GiftCardListResponse> giftCardsCallback;
    private Callback<PriceResponse> verifyCallback;

    /**
     * Results go to the fragment passed in: 200 shows the cards, 400 shows the empty state, 403
     * shows retry, and other codes change nothing.
     */
    private void loadGiftCards(final GiftCardFragment fragment) {
        Call<GiftCardListResponse> call = new ApiFactory(this).createGiftCardService().fetchGiftCards();
        giftCardsCallback = new Callback<GiftCardListResponse>() {
            @Override
            public void onResponse(Call<GiftCardListResponse> call, Response<GiftCardListResponse> response) {
                if (response.isSuccessful()) {
                    GiftCardListResponse responseObject = response.body();
                    G.log(activityName, "getGiftCardList responseResult : " + responseObject.getResult());
                    switch (responseObject.getResult()) {
                        case "200":
                            G.log(activityName,"got gift card : size :"+responseObject.getData().size());
                            if (fragment != null)fragment.showGiftCards(responseObject.getData());
                            break;
                        case "400":
                            if (fragment != null)fragment.showEmpty();
                            break;
                        case "403":
                            if (fragment != null)fragment.showRetry();
                            break;
                    }
                } else {
                    // When response.isSuccessful() is false, the list shows retry, and the status comes from
                    // ApiHelper with the gift card base URL.
                    StatusResponse statusObj = ApiHelper.parseError(response,ActManageGiftCards.this, getResources().getString(R.string.gift_card_base_url));
                    G.log(activityName, "getGiftCardList successful. message: type: " + statusObj.getResult() + " description : " + statusObj.getMessage()+" message : "+response.message());
                    if (fragment != null)fragment.showRetry();
                }
            }

            @Override
            public void onFailure(Call<GiftCardListResponse> call, Throwable t) {
                // On a transport failure the list falls back to its retry state.
                G.log(activityName, "getGiftCardList Not successful.");
                showNetworkErrorIfNeeded();
                if (fragment != null)fragment.showRetry();
                showNetworkErrorIfNeeded();
            }
        };
        call.enqueue(giftCardsCallback);
    }

    /**
     * The code is sent as given. Only a 200 reply refreshes the list, and it also shows a verified
     * toast.
     */
    private void submitGiftCode(final String giftCode){
        CodeRequest requestObject = new CodeRequest();
        requestObject.setCode(giftCode);
        Call<PriceResponse> call = new ApiFactory(this).createGiftCardService().verify(requestObject);
        verifyCallback = new Callback<PriceResponse>() {
            @Override
            public void onResponse(Call<PriceResponse> call, Response<PriceResponse> response) {
                if (response.isSuccessful()) {
                    PriceResponse responseObject = response.body();
                    G.log(activityName, "getGiftCardList responseResult : " + responseObject.getResult());
                    switch (responseObject.getResult()) {
                        case "200":
                            // The returned price is only logged; nothing on screen uses it.
                            G.log(activityName,"got gift card : eachPrice :"+responseObject.getData().getEachPrice());
                            if (giftCardListFragment != null){
                                // The list shows its loading state first so the old cards are not
                                // shown while the new request runs.
                                giftCardListFragment.showLoading();
                                loadGiftCards(giftCardListFragment);
                            }
                            new ToastHelper().showToast(ActManageGiftCards.this,getResources().getString(R.string.toastGiftCardVerified));
                            break;
                        case "400":
                            // A 400 shows the server's message, while other codes do nothing.
                            new ToastHelper().showToast(ActManageGiftCards.this,responseObject.getMessage());
                            break;
                    }
                } else {
                    // A non-successful response is only logged, so the user gets no toast for it.
                    StatusResponse statusObj = ApiHelper.parseError(response,ActManageGiftCards.this, getResources().getString(R.string.gift_card_base_url));
                    G.log(activityName, "getGiftCardList successful. message: type: " + statusObj.getResult() + " description : " + statusObj.getMessage()+" message : "+response.message());
                }
            }

            @Override
            public void onFailure(Call<PriceResponse> call, Throwable t) {
                // A transport failure shows no toast of its own, apart from whatever
                // showNetworkErrorIfNeeded does.
                showNetworkErrorIfNeeded();
                G.log(activityName, "getGiftCardList Not successful.");
            }
        };
        call.enqueue(verifyCallback);
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        // showGiftCardList runs first so the fragment exists before the first request names it as
        // the target.
        loadGiftCards(showGiftCardList());
    }
    private GiftCardFragment showGiftCardList(){
        giftCardListFragment = new GiftCardFragment();
        giftCardListFragment.setSelectable(false);
        addFragment(giftCardListFragment, R.id.lytGiftCardContainer);
        // onLoadGiftCards reloads the list for the given fragment, and onGiftCodeSubmitted receives
        // a code to verify.
        OrderListener listener = new OrderListener() {
            @Override
            public void onLoadGiftCards(GiftCardFragment fragment,int promotion) {
                G.log(activityName,"onGetGiftCardList");
                loadGiftCards(fragment);
            }

            @Override
            public void onGiftCardSelected(PriceQuote quote) {

            }

            @Override
            public void onGiftCodeSubmitted(String giftCode) {
                G.log(activityName,"onNewGiftCodeSubmitted: "+giftCode);
                submitGiftCode(giftCode);
            }
        };
        giftCardListFragment.setListener(listener);
        return giftCardListFragment;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_gift_cards);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the references held by the fields are dropped here.
        giftCardsCallback=null;
        verifyCallback=null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The back key is consumed: repeats are ignored, and each press runs onBackPressed
            // once without reaching the superclass.
            if (event.getRepeatCount() > 0) return true;
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
