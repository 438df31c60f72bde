/*
 * Lets the user top up their credit, either by typing an amount or by picking one of four preset
 * amounts on a toggle switch. It asks the server to prepare a transaction, then opens the returned
 * token's payment page with an ACTION_VIEW intent. onCreate reads the current credit and the
 * caller name from the intent extras. The caller name is also written to PrefsManager so that
 * handleBack can route the user back later, and for a finalize-order caller the order string is
 * stored too. A launch whose caller extra equals the transaction URL string skips view setup and
 * goes straight to handleBack. The pending request is kept in a field so onDestroy can cancel it.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.CustomEditText;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.TransactionRequest;
import ir.sollavik.customer.api.response.TokenResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActIncreaseCredit extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the caller name and order string that onCreate writes and handleBack reads, so the
     * route back survives between launches of this screen.
     */
    private PrefsManager session;
    private ViewGroup rootLayout;
    private TextView userCreditText;
    private Button increaseButton;
    private ToggleSwitch amountSwitch;
    private TextInputLayout amountInputLayout;
    private CustomEditText amountInput;
    private ImageView backImage;
    /**
     * Credit as a decimal string taken from the intent extra. It stays empty when no value was
     * sent, and any non-empty value must parse as an int in initViews.
     */
    private String currentCredit = "";
    private TextFormatter priceFormatter;
    /**
     * The callback and the call are both kept in fields so that onDestroy can drop the callback
     * and cancel the request still in flight.
     */
    private Callback<TokenResponse> transactionCallback;
    private Call<TokenResponse> transactionCall;

    /**
     * The amount is sent as the string it arrives in, with no parsing here. Progress is shown only
     * while isVisible, but pleaseWaitDialog.dismiss runs on every outcome.
     */
    private void requestTransaction(String amount){
        if (isVisible) pleaseWaitDialog.display();
        TransactionRequest requestObject = new TransactionRequest();
        requestObject.setAmount(amount);

        // A new call is built on each request and replaces transactionCall, so onDestroy cancels
        // only the most recent one.
        Call<TokenResponse> call = new ApiFactory(this).createTransactionService().prepareTransaction(requestObject);
        transactionCallback = new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                //hide progress dialog
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    TokenResponse responseObject = response.body();
                    G.log(activityName, " prepare transaction responseResult : " + responseObject.getResult());
                    // The result is a string code in the response body. Codes other than the three
                    // below do nothing beyond the dialog dismissal above.
                    switch (responseObject.getResult()){
                        case "200":
                            //open payment page in browser
                            openPaymentPage(responseObject.getData().getToken());
                            break;
                        // Both 403 and 400 show the server's own message as a toast.
                        case "403":
                            new ToastHelper().showToast(ActIncreaseCredit.this,responseObject.getMessage());
                            break;
                        case "400":
                            new ToastHelper().showToast(ActIncreaseCredit.this,responseObject.getMessage());
                            break;
                    }
                } else {
                    pleaseWaitDialog.dismiss();
                    // When response.isSuccessful() is false, the status and message come from ApiHelper using
                    // the users base URL, and that message is shown as the toast.
                    StatusResponse statusObj = ApiHelper.parseError(response,ActIncreaseCredit.this, getResources().getString(R.string.users_base_url));
                    G.log(activityName, " prepare transaction not successful. message: type: " + statusObj.getResult() + " description : " + statusObj.getMessage()+" message : "+response.message());
                    new ToastHelper().showToast(ActIncreaseCredit.this,statusObj.getMessage());
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                // A call cancelled in onDestroy lands here and returns at once, so the dialog and
                // toasts of the destroyed activity are not touched.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, " prepare transaction call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActIncreaseCredit.this,getResources().getString(R.string.toastConnectionError));
            }
        };
        transactionCall = call;
        call.enqueue(transactionCallback);


    }

    private void openPaymentPage(String token) {
        // The token is URL-encoded and placed between the configured transaction URL prefix and a
        // fixed /user suffix. For example, token x/y gives the prefix followed by x%2Fy/user.
        String paymentUrl = getResources().getString(R.string.TransactionUrl)+Uri.encode(token)+"/user";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
        startActivity(intent);
    }

    /**
     * Reopens the finalize-order screen with the stored order string as an extra. It then finishes
     * this activity so it is removed from the back stack.
     */
    private void openFinalizeOrder(String orderObject) {
        G.log(activityName,"sending order Object: "+orderObject);
        Intent intent = new Intent(this, ActFinalizeOrder.class);
        intent.putExtra(getResources().getString(R.string.newOrderModelObjectExtra),orderObject);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        priceFormatter = new TextFormatter();
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        amountInput = (CustomEditText) findViewById(R.id.edtCreditAmount);
        amountInputLayout = (TextInputLayout) findViewById(R.id.lytCreditAmount);
        increaseButton = (Button) findViewById(R.id.btnIncreaseCredit);
        increaseButton.setOnClickListener(this);
        amountSwitch = (ToggleSwitch) findViewById(R.id.multiple_switches);
        // The label order fixes what each toggle position means in submitSelectedAmount: 0 is
        // amount50000, 1 is amount20000, 2 is amount10000 and 3 is amount5000. Both places must
        // keep the same order.
        ArrayList<String> array = new ArrayList<>();
        array.add(priceFormatter.format(getResources().getString(R.string.amount50000)) + " " + getResources().getString(R.string.priceUnitTextView));
        array.add(priceFormatter.format(getResources().getString(R.string.amount20000)) + " " + getResources().getString(R.string.priceUnitTextView));
        array.add(priceFormatter.format(getResources().getString(R.string.amount10000)) + " " + getResources().getString(R.string.priceUnitTextView));
        array.add(priceFormatter.format(getResources().getString(R.string.amount5000)) + " " + getResources().getString(R.string.priceUnitTextView));
        amountSwitch.setLabels(array);

        //credit text
        {G.log(activityName,"user current credit is "+currentCredit);
            userCreditText = (TextView) findViewById(R.id.txtUserCredit);
        // An empty credit clears the text. Otherwise the number is grouped in threes by
        // DecimalFormat in the default locale (1234567 becomes 1,234,567 in English) before the
        // whole line is passed through priceFormatter. Integer.parseInt throws on non-numeric text
        // or on values past the int range.
        if (!currentCredit.equals("")) {
            DecimalFormat myFormatter = new DecimalFormat("#,###");
            userCreditText.setText(priceFormatter.format(getResources().getString(R.string.yourCurrentCreditTextView) + " "
                    + myFormatter.format(Integer.parseInt(currentCredit)) + " " + getResources().getString(R.string.priceUnitTextView)));
        } else {
            userCreditText.setText("");
        }}
        // applyFonts uses rootLayout, increaseButton and amountInputLayout, so it must run after
        // they are looked up above.
        applyFonts();
    }

    private void applyFonts() {
        // FontApplier sets one font on the layout under rootLayout first. The button and the input
        // layout are then given their own typefaces, which are applied last.
        new FontApplier().applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
        increaseButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
        amountInputLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));
    }

    // returns to the screen this activity was opened from
    private void handleBack() {
        // The stored caller is read and then cleared, so each stored value drives only one return.
        // A caller matching neither branch leaves the screen open.
        String cameFrom = session.getActivityCameFromExtra();
        session.setActivityCameFromExtra("");
        if (cameFrom.equals(getResources().getString(R.string.ActMain))){
            onBackPressed();
        }else if(cameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))){
            String order = session.getNewOrderModelObject();
            openFinalizeOrder(order);
        }
    }

    /**
     * Maps the checked toggle position to the amount resource at the same position. A position
     * outside 0 to 3 sends no request.
     */
    public void submitSelectedAmount() {
        switch (amountSwitch.getCheckedTogglePosition()){
            case 0:
                requestTransaction(getResources().getString(R.string.amount50000));
                break;
            case 1:
                requestTransaction(getResources().getString(R.string.amount20000));
                break;
            case 2:
                requestTransaction(getResources().getString(R.string.amount10000));
                break;
            case 3:
                requestTransaction(getResources().getString(R.string.amount5000));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                handleBack();
                break;
            case R.id.btnIncreaseCredit:
                // Typed text takes priority over the toggle. Any non-empty text is sent as the
                // amount without checks here.
                if (amountInput.getText().toString().length() != 0) {
                    requestTransaction(amountInput.getText().toString());
                } else {
                    submitSelectedAmount();
                }
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_increase_credit);
        session = new PrefsManager(this);

        // With no extras none of the branches below run, so the views are never set up.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentCredit = extras.getString(getResources().getString(R.string.userCurrentCreditExtra),"");
            // A missing caller extra defaults to the transaction URL string, which selects the
            // last branch below.
            activityCameFrom = extras.getString(getResources().getString(R.string.activityCameFromExtra),getResources().getString(R.string.TransactionUrl));
            if (activityCameFrom.equals(getResources().getString(R.string.ActMain))) {
                G.log(activityName, "came from ActMain ");
                // Persisting the caller lets handleBack pick the route back, even on a later
                // launch that only carries the default.
                session.setActivityCameFromExtra(getResources().getString(R.string.ActMain));
                initViews();
            } else if (activityCameFrom.equals(getResources().getString(R.string.ActFinalizeOrder))) {
                G.log(activityName, "came from Finalize ");
                session.setActivityCameFromExtra(getResources().getString(R.string.ActFinalizeOrder));
                String orderObj = extras.getString(getResources().getString(R.string.newOrderModelObjectExtra));
                G.log(activityName, "got order Object fro finalize : "+orderObj);
                // The order string is saved so that handleBack can pass it back to the
                // finalize-order screen.
                session.setNewOrderModelObject(orderObj);
                initViews();
            }else if(activityCameFrom.equals(getResources().getString(R.string.TransactionUrl))) {
                // Uses the caller stored on an earlier launch to leave at once, without building
                // the views.
                handleBack();
                G.log(activityName, "came from TransactionUrl ");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit report onFailure with isCanceled true, and that case returns
        // early.
        transactionCallback=null;
        if (transactionCall != null) transactionCall.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Repeat events from a held back key are consumed, so handleBack runs once per press.
            if (event.getRepeatCount() > 0) return true;
            handleBack();
        }
        // The back event is not consumed here: after handleBack it still reaches the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
