/*
 * Lets the customer pick a reason for cancelling an order and sends it to the server. onCreate
 * reads the order id from the intent. initViews then binds the layout, applies fonts and starts
 * loadReasons, which fetches the reason list asynchronously. On a "200" result, showReasons
 * rewrites the returned JSON string, parses it with Gson and fills the RecyclerView. The adapter's
 * listener stores the chosen reason in selectedReason, and the submit button posts it through
 * submitReason only after validateReason accepts it. onDestroy cancels whichever calls are still
 * pending.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.adapter.CancelReasonAdapter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.ItemListResponse;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.CancelRequest;
import ir.sollavik.customer.api.response.ReasonsResponse;
import ir.sollavik.customer.api.response.delivery.CancelReasonResponse;

public class ActCancelReason extends BaseActivity implements View.OnClickListener {

    private ViewGroup rootLayout, loadingLayout, reasonListLayout;
    private RecyclerView reasonsRecycler;
    private Button submitButton;
    /**
     * Starts empty and is replaced only by the adapter's selection callback. validateReason treats
     * the empty string as nothing chosen, so submit is blocked until the user picks a reason.
     */
    private String selectedReason = "";
    /**
     * Stays 0 when the activity starts without extras; submitReason appends it to the cancel URL.
     */
    private int orderId;
    private Callback<ReasonsResponse> reasonsCallback;
    private Callback<CancelReasonResponse> cancelCallback;
    /**
     * The live calls are kept so onDestroy can cancel them. Each callback's onFailure returns
     * early on a cancelled call, so it does not touch the finished screen.
     */
    private Call<ReasonsResponse> reasonsCall;
    private Call<CancelReasonResponse> cancelCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_reason);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The id arrives as a string extra keyed by a resource string, so "42" gives 42.
            // parseInt throws NumberFormatException if the text is not a whole number.
            orderId = Integer.parseInt(bundle.getString(getResources().getString(R.string.orderIdExtra)));
            G.log(activityName, "orderId : " + orderId);
        }
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmitReason:
                // Submission is attempted only after validateReason, which shows a toast and
                // returns false when no reason is chosen.
                if (validateReason()) {
                    submitReason();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reasonsCallback = null;
        cancelCallback = null;
        // Retrofit reports a cancelled enqueued call through onFailure, and the isCanceled check
        // at the top of each onFailure ignores it.
        if (reasonsCall != null) reasonsCall.cancel();
        if (cancelCall != null) cancelCall.cancel();
    }

    private void showReasons(ReasonsResponse response) {

        // Swaps the loading panel for the list, reversing the state initViews set before the
        // request.
        reasonListLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        // Each selection change overwrites selectedReason, so only the latest choice is submitted.
        CancelReasonAdapter.OnReasonSelectedListener listener = new CancelReasonAdapter.OnReasonSelectedListener() {
            @Override
            public void onSelectionChanged(String reason) {
                selectedReason = reason;
                G.log(activityName, "cancelReasons : " + selectedReason);
            }
        };

        // wrap the raw reasons array in an object so Gson can parse it
        String jsonString = response.getData().getValue()
                .replace("''", "")
                .replace("[{", "{\"array\":[{")
                .replace("}]", "}]}")
                .replace("[]", "{\"array\":[]}");

        // This logs the rewritten text. For example, [{"a":1},{"a":2}] becomes
        // {"array":[{"a":1},{"a":2}]}, and an empty list [] becomes {"array":[]}. Every "[{" and
        // "}]" is rewritten, so a nested array of objects inside an item is wrapped too.
        G.log(activityName, jsonString);
        Gson gson = new Gson();
        // Gson maps the rewritten object's array field into the response's item list, which the
        // size log and the adapter then read.
        ItemListResponse result = gson.fromJson(jsonString, ItemListResponse.class);

        // An empty reason list still gets its (empty) adapter.
        G.log(activityName, "ArraySize: " + result.getItems().size());

        CancelReasonAdapter adapter = new CancelReasonAdapter(this, result.getItems(), listener);
        RecyclerView.LayoutManager mLayoutManager;
        // LinearLayoutManager lays rows out vertically by default.
        mLayoutManager = new LinearLayoutManager(this);
        reasonsRecycler.setLayoutManager(mLayoutManager);
        reasonsRecycler.setItemAnimator(new DefaultItemAnimator());
        reasonsRecycler.setAdapter(adapter);
    }

    private void initViews() {

        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        reasonListLayout = (ViewGroup) findViewById(R.id.lytReasonList);
        // The list stays hidden and the loading panel shown until showReasons runs on a "200"
        // result. None of the error branches changes these visibilities.
        reasonListLayout.setVisibility(View.GONE);
        loadingLayout = (ViewGroup) findViewById(R.id.lytLoadingOrders);
        loadingLayout.setVisibility(View.VISIBLE);
        reasonsRecycler = (RecyclerView) findViewById(R.id.rclCancelReasons);
        submitButton = (Button) findViewById(R.id.btnSubmitReason);
        submitButton.setOnClickListener(this);

        // setupFont uses rootLayout and submitButton, so it must follow the lookups above;
        // loadReasons comes last so the views exist before any callback runs.
        setupFont();
        loadReasons();
    }

    private void setupFont() {
        // FontApplier gets the whole root layout and one font name, and the submit button is then
        // given a separate font loaded from assets.
        new FontApplier().applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
        submitButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    private void loadReasons() {
        final Call<ReasonsResponse> call = new ApiFactory(this).createOptionsService().fetchCancelReasons();
        reasonsCallback = new Callback<ReasonsResponse>() {
            @Override
            public void onResponse(Call<ReasonsResponse> call, Response<ReasonsResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    ReasonsResponse reasonsResponse = response.body();
                    G.log(activityName, "responseResult : " + reasonsResponse.getResult());

                    // The result is a string code inside the body. "200" shows the list, "400" and
                    // "403" toast the server message, and any other code only produces the log
                    // above.
                    switch (reasonsResponse.getResult()) {
                        case "200":
                            G.log(activityName, reasonsResponse.getData().getKey());
                            showReasons(reasonsResponse);
                            break;
                        case "400":
                            new ToastHelper().showToast(ActCancelReason.this, reasonsResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActCancelReason.this, reasonsResponse.getMessage());
                            break;
                    }

                } else {
                    // For non-2xx HTTP replies, the error body is parsed by ApiHelper with the
                    // options base URL, which matches the options service that made this call.
                    StatusResponse errorResponse = ApiHelper.parseError(response, ActCancelReason.this, getResources().getString(R.string.options_base_url));
                    G.log(activityName, "getCancelReasons not successful. message: type: " + errorResponse.getResult() + " description : " + errorResponse.getMessage() + " message" + response.message());
                    new ToastHelper().showToast(ActCancelReason.this, errorResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ReasonsResponse> call, Throwable t) {
                // A call cancelled in onDestroy ends here, and returning keeps it from dismissing
                // the dialog or toasting on a destroyed activity.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActCancelReason.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        // Stored before enqueue so that onDestroy can cancel it while the request is still
        // pending.
        reasonsCall = call;
        call.enqueue(reasonsCallback);
    }

    private void submitReason() {
        // Loading is shown only while the activity is visible. Every outcome below dismisses the
        // wait dialog.
        if (isVisible) pleaseWaitDialog.display();
        // The order id is appended to the path resource, so with id 57 the URL is that resource
        // string followed directly by 57.
        String cancelReasonUrl = getResources().getString(R.string.setCancelReason) + orderId;
        CancelRequest request = new CancelRequest();
        request.setReasons(selectedReason);
        // The order service's setCancelReason takes the full URL and a body holding the chosen
        // reason text.
        final Call<CancelReasonResponse> call = new ApiFactory(this).createOrderService().setCancelReason(cancelReasonUrl, request);
        cancelCallback = new Callback<CancelReasonResponse>() {
            @Override
            public void onResponse(Call<CancelReasonResponse> call, Response<CancelReasonResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    CancelReasonResponse emptyResponse = response.body();
                    G.log(activityName, "sendCancelReasons responseResult : " + emptyResponse.getResult());

                    // "200" means the cancel was recorded, so the user goes back to main. "400"
                    // and "403" toast the server message and leave this screen open for another
                    // try, and other codes only log.
                    switch (emptyResponse.getResult()) {
                        case "200":
                            goToMain();
                            break;
                        case "400":
                            new ToastHelper().showToast(ActCancelReason.this, emptyResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActCancelReason.this, emptyResponse.getMessage());
                            break;
                    }

                } else {
                    // Parsed with the orders base URL because this call goes through the order
                    // service.
                    StatusResponse errorResponse = ApiHelper.parseError(response, ActCancelReason.this, getResources().getString(R.string.orders_base_url));
                    G.log(activityName, "sendCancelReasons not successful. message: type: " + errorResponse.getResult() + " description : " + errorResponse.getMessage() + " message" + response.message());
                    new ToastHelper().showToast(ActCancelReason.this, errorResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<CancelReasonResponse> call, Throwable t) {
                // Same cancel guard as in loadReasons.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();
                G.log(activityName, "sendCancelReasons call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActCancelReason.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        cancelCall = call;
        call.enqueue(cancelCallback);
    }

    private boolean validateReason() {
        boolean result = true;
        // Only the empty string counts as no choice, so any reason the adapter reports passes.
        if (selectedReason.equals("")) {
            new ToastHelper().showToast(this, getResources().getString(R.string.toastChoseOne));
            result = false;
        }
        return result;
    }

    public void goToMain() {
        Intent goToMain = new Intent(this, ActMain.class);
        startActivity(goToMain);
        // finish removes this screen, so pressing back from main does not return to the cancel
        // form.
        finish();
    }
}
