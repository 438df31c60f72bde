/*
 * Lets the user review a delivery order that arrives as JSON, pick insurance, a return trip, a
 * payment type and a gift card, see the server's price, attach a recorded voice note, and submit
 * the order. Every option change goes through refreshPaymentUi. It greys out the request button,
 * starts a placeholder price animation and asks the map service for a new cost. showOrderCost then
 * re-enables ordering and, for credit payment, updatePaymentState decides whether the user's
 * credit covers the price. The credit, the gift card list and the cost load on separate
 * asynchronous calls, so orderCost, payableCost and userCredit start at -1 and each callback
 * checks what has already arrived. collectOrderData copies the widget state into orderModel before
 * it is submitted or serialized for another screen, and a failed submit falls back to a lookup by
 * the order's checksum.
 */
package ir.sollavik.customer.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import com.flurry.android.FlurryAgent;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FileEncoder;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.callback.OrderListener;
import ir.sollavik.customer.fragment.GiftCardFragment;
import ir.sollavik.customer.model.response.PriceQuote;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.ChecksumRequest;
import ir.sollavik.customer.model.request.CodeRequest;
import ir.sollavik.customer.model.request.DeliveryRequest;
import ir.sollavik.customer.model.request.order.DeviceInfo;
import ir.sollavik.customer.model.request.order.OrderOptions;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.PackageInfo;
import ir.sollavik.customer.api.response.ChecksumResponse;
import ir.sollavik.customer.api.response.GiftCardListResponse;
import ir.sollavik.customer.api.response.CostResponse;
import ir.sollavik.customer.api.response.DeliveryIdResponse;
import ir.sollavik.customer.api.response.PriceResponse;
import ir.sollavik.customer.api.response.UserPropertiesResponse;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Random;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Handles its own clicks in onClick, which tells views apart by id, so every view given this
 * listener in bindViews needs a case there.
 */
public class ActFinalizeOrder extends BaseActivity implements View.OnClickListener {

    /**
     * Base64 text of the last finished recording, or null before one exists. collectOrderData
     * copies it into each new OrderOptions, so the voice note survives later rebuilds of the
     * order.
     */
    private String voiceBase64 = null;
    private EditText descriptionEditText;
    private TextInputLayout descriptionLayout;
    private TextView creditDescriptionText;
    /**
     * Request code given to the recorder and matched in onActivityResult to recognise the
     * recorder's result.
     */
    private int recordRequestCode = 0;
    /**
     * paymentLayout holds the payment options and is open only while a cost is shown.
     * creditPaymentLayout holds the credit message and opens only for credit payment.
     * choosePriceLayout holds the insured value seek bar.
     */
    private ExpandableRelativeLayout paymentLayout, choosePriceLayout, creditPaymentLayout;
    private Button requestPeykButton;
    /**
     * insuranceSwitch and returnSwitch both change the quoted cost. payTypeSwitch checked means
     * credit payment and unchecked means cash. whoPaySwitch is read only for cash, where checked
     * means the receiver pays.
     */
    private SwitchButton insuranceSwitch, returnSwitch, payTypeSwitch, whoPaySwitch;
    private TextView originAddressText, destinationAddressText, userCreditText;
    private DiscreteSeekBar priceSeekBar;
    private ImageView voiceRecorderButton, backButton, giftBoxIcon, closeGiftCardButton, paymentDivider;
    private TextView increaseCreditText, packagePriceText, oldCostText, orderCostText, costUnitText;
    /**
     * The order being finalized: parsed from the intent extras, rebuilt by collectOrderData and
     * sent on as JSON to whichever screen opens next. bindViews reads it without a null check, so
     * the activity needs that extra.
     */
    private OrderRequest orderModel;
    private PackageInfo packageInfo;
    private int colorGreen;
    private ViewGroup rootLayout, discountContainer, whoPayLayout, giftCardLayout, giftCardContainer;
    private String voiceFilePath;
    private String voiceFolder;
    /**
     * Counts failed checksum lookups; fetchOrderCheckSum retries only while the count is below 4.
     */
    private int checkSumRetryCount = 0;
    /**
     * Options built by the most recent collectOrderData call, or null before the first call, a
     * case the gift card selection handler checks.
     */
    private OrderOptions orderDetails;
    /**
     * Set true only by a successful credit response and false on every failed one; the
     * non-discount path in showOrderCost calls updatePaymentState only when it is true, and the
     * discount path checks it inside its delayed task.
     */
    private boolean hasUserCredit;
    /**
     * -1 means not known yet. orderCost is the quoted price, payableCost the price after a gift
     * card discount, and userCredit the user's balance. payableCost stays -1 while no gift card
     * has been applied.
     */
    private int userCredit = -1, orderCost = -1, payableCost = -1;
    /**
     * onDestroy sets each of these callback fields to null.
     */
    private Callback<DeliveryIdResponse> submitOrderCallback;
    private Callback<UserPropertiesResponse> userCreditCallback;
    private Callback<CostResponse> orderCostCallback;
    /**
     * The newest cost request. A response whose call is not this one is ignored, so only the
     * latest set of options can set the displayed price.
     */
    private Call<CostResponse> orderCostCall;
    private Callback<GiftCardListResponse> giftCardListCallback;
    private Callback<PriceResponse> giftCardVerifyCallback;
    private BottomSheetBehavior giftCardSheetBehavior;
    private Callback<ChecksumResponse> checkSumCallback;
    /**
     * Gift card picked in the sheet. Nothing here sets it back to null, so once a card is chosen
     * every later cost display subtracts its value.
     */
    private PriceQuote selectedGiftCard;
    private View giftCardBottomSheetView;
    /**
     * Read by the counter thread in animateCostCounter, which keeps animating only while this is
     * true; showOrderCost sets it false.
     */
    private boolean isCalculatingCost;
    /**
     * Fragment in the bottom sheet that lists gift cards; it reports picks, reload requests and
     * typed codes through the listener built in createGiftCardView.
     */
    private GiftCardFragment giftCardSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalize_order);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityCameFrom = extras.getString(getResources().getString(R.string.activityCameFromExtra));
            // The order arrives as JSON under the newOrderModelObjectExtra key and is turned back
            // into an OrderRequest with Gson.
            orderModel = new Gson().fromJson(extras.getString(getResources().getString(R.string.newOrderModelObjectExtra)), OrderRequest.class);
            G.log(activityName, "newOrderRequest : " + extras.getString(getResources().getString(R.string.newOrderModelObjectExtra)));
            // Clears any gift card code carried over from another screen. selectedGiftCard always
            // starts null, so the first price shown has no discount until a card is picked here.
            if (orderModel.getOrder() != null)
                orderModel.getOrder().setGiftCardCode("");
        }

        // bindViews has to run first, because applyFonts and refreshPaymentUi both use the views
        // it finds; refreshPaymentUi then requests the first cost.
        bindViews();
        applyFonts();
        refreshPaymentUi();
    }

    /**
     * Collapses both payment panels and makes the request button grey and unclickable, so no order
     * can be sent while a cost is being recalculated. enableRequestButton, called from
     * showOrderCost, reverses the main part.
     */
    private void disableRequestButton() {
        paymentLayout.collapse();
        creditPaymentLayout.collapse();
        requestPeykButton.setBackgroundResource(R.drawable.btn_bg_gray);
        requestPeykButton.setClickable(false);
    }

    /**
     * Reopens only paymentLayout; the credit panel is reopened separately by updatePaymentState
     * when credit payment is chosen.
     */
    private void enableRequestButton() {
        paymentLayout.expand();
        requestPeykButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
        requestPeykButton.setClickable(true);
    }

    /**
     * Builds a cost request from the two coordinate pairs and the insurance and return switches,
     * then sends it to the map service. Each call replaces orderCostCall, so answers to earlier
     * calls are dropped. For example, insurance on with the seek bar at 5 sends price "5";
     * insurance off sends "0".
     */
    private void fetchOrderCost() {

        // Must be set before the counter starts, because the counter loop runs only while this
        // flag is true.
        isCalculatingCost = true;

        animateCostCounter();

        String hasInsurance, price, hasReturn;
        if (insuranceSwitch.isChecked()) {
            hasInsurance = getResources().getString(R.string.constHasInsurance);
            price = String.valueOf(priceSeekBar.getProgress());
        } else {
            hasInsurance = getResources().getString(R.string.constHasNotInsurance);
            price = "0";
        }
        if (returnSwitch.isChecked()) {
            hasReturn = getResources().getString(R.string.constHasReturn);
        } else {
            hasReturn = getResources().getString(R.string.constHasNotReturn);
        }

        DeliveryRequest requestCost = new DeliveryRequest();
        // Each point is sent as "lat,lng", so latitude 35.7 and longitude 51.4 become "35.7,51.4".
        requestCost.setOrigin(orderModel.getSource().getLat() + "," + orderModel.getSource().getLng());
        requestCost.setDestination(orderModel.getDestination().getLat() + "," + orderModel.getDestination().getLng());
        requestCost.setHasInsurance(hasInsurance);
        requestCost.setPrice(price);
        requestCost.setHasReturn(hasReturn);

        ApiFactory factory = new ApiFactory(this);
        Call<CostResponse> call = orderCostCall = factory.createMapService().calculatePrice(requestCost);

        orderCostCallback = new Callback<CostResponse>() {
            @Override
            public void onResponse(Call<CostResponse> call, final Response<CostResponse> response) {
                // Only the answer for the latest options counts; an older one arriving late is
                // dropped.
                if (call != orderCostCall)
                    return;
                if (response.isSuccessful()) {
                    CostResponse costResponse = response.body();

                    G.log(activityName, " orderFullCost responseResult : " + costResponse.getResult());
                    // Result codes arrive as strings. Any value other than the three listed does
                    // nothing, which leaves the request button disabled and the counter text as it
                    // was.
                    switch (costResponse.getResult()) {
                        case "200":
                            G.log(activityName, "orderFullCost: " + costResponse.getData().getCost());
                            // The cost must parse as a whole number. showOrderCost then stops the
                            // counter, stores the cost and re-enables ordering.
                            int cost = Integer.parseInt(costResponse.getData().getCost());
                            showOrderCost(cost);
                            break;
                        case "400":
                            new ToastHelper().showToast(ActFinalizeOrder.this, costResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActFinalizeOrder.this, costResponse.getMessage());
                            break;
                    }
                } else {

                    // A non-2xx reply has its error body parsed against the map service base URL,
                    // and that message is shown to the user.
                    StatusResponse errorResponse = ApiHelper.parseError(
                            response,
                            ActFinalizeOrder.this,
                            getResources().getString(R.string.map_base_url));

                    G.log(activityName, "orderFullCost not successful. message: type: " + errorResponse.getResult() +
                            " description : " + errorResponse.getMessage() + " message : " + response.message());

                    new ToastHelper().showToast(ActFinalizeOrder.this, errorResponse.getMessage());
                }
            }

            @Override
            public void onFailure(final Call<CostResponse> call, Throwable t) {
                // After a network failure the request button stays disabled until another option
                // change asks for a cost again.
                showNetworkErrorIfNeeded();
                G.log(activityName, " orderFullCost call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActFinalizeOrder.this, getResources().getString(R.string.toastConnectionError));
            }
        };

        call.enqueue(orderCostCallback);
    }

    // Shows changing placeholder prices while the real cost is being calculated
    private void animateCostCounter() {
        final DecimalFormat format = new DecimalFormat("#,###");
        final Random random = new Random();

        // Runs on its own thread. Each tick picks a number from 5,000 to 19,999 (nextInt(15000)
        // gives 0 to 14,999, plus 5,000) and passes the text change to G.handler rather than
        // touching the views from this thread. After 15 ticks of 200 ms, about three seconds, it
        // shows the please-wait text and ends, even if no cost has arrived.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // The loop also ends early once showOrderCost clears isCalculatingCost.
                while (isCalculatingCost) {
                    if (i < 15) {
                        final int randomCost = random.nextInt(15000) + 5000;

                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The "#,###" pattern groups thousands, so 12345 shows as
                                // "12,345".
                                orderCostText.setText("" + format.format(randomCost));
                                costUnitText.setVisibility(View.VISIBLE);
                            }
                        });

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        i++;
                    } else {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                orderCostText.setText(getResources().getString(R.string.pleaseWaite));
                                costUnitText.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * Finds views and attaches listeners, writes both addresses, restores switch states from an
     * order brought back from another screen, starts the credit request, gives the order a
     * checksum if it has none, and sets up the gift card sheet. Restoring a switch can fire its
     * listener, which calls refreshPaymentUi, so several cost requests may start here; only the
     * last one's answer is used.
     */
    private void bindViews() {

        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        whoPayLayout = (ViewGroup) findViewById(R.id.lytWhoPay);
        paymentDivider = (ImageView) findViewById(R.id.imgPaymentDivider);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        closeGiftCardButton = (ImageView) findViewById(R.id.imgCloseGiftCardBottomSheet);
        closeGiftCardButton.setOnClickListener(this);

        paymentLayout = (ExpandableRelativeLayout) findViewById(R.id.lytPayment);
        // toggle flips the layout's current open state; after this, disableRequestButton and
        // enableRequestButton set it explicitly.
        paymentLayout.toggle();
        paymentLayout = (ExpandableRelativeLayout) findViewById(R.id.lytPayment);

        choosePriceLayout = (ExpandableRelativeLayout) findViewById(R.id.lytChoseOrderPrice);

        creditPaymentLayout = (ExpandableRelativeLayout) findViewById(R.id.lytPayTypCredit);
        // The credit panel is flipped the same way; from then on updatePaymentState opens it and
        // disableRequestButton or the cash branch of payTypeSwitch closes it.
        creditPaymentLayout.toggle();
        creditDescriptionText = (TextView) findViewById(R.id.txtCreditDescription);

        insuranceSwitch = (SwitchButton) findViewById(R.id.swtInsurance);
        insuranceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                // Insurance changes the cost, so a new quote is requested before the price panel
                // opens or closes.
                refreshPaymentUi();

                if (isChecked) {
                    insuranceSwitch.setBackColorRes(R.color.colorGreen);
                    choosePriceLayout.expand();
                } else {
                    insuranceSwitch.setBackColorRes(R.color.colorGray);
                    insuranceSwitch.setThumbColorRes(R.color.colorWhite);
                    choosePriceLayout.collapse();
                }
            }
        });

        returnSwitch = (SwitchButton) findViewById(R.id.swtReturn);
        returnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                refreshPaymentUi();
                if (isChecked) {
                    returnSwitch.setBackColorRes(R.color.colorGreen);
                } else {
                    returnSwitch.setBackColorRes(R.color.colorGray);
                }
            }
        });
        payTypeSwitch = (SwitchButton) findViewById(R.id.swtPayType);
        payTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Checked means credit payment, so the stored amounts decide whether the button
                // can be used. Unchecked means cash: the credit panel closes, the who-pays choice
                // appears and the button is enabled directly.
                if (isChecked) {
                    updatePaymentState(payableCost, orderCost, userCredit);
                } else {
                    creditPaymentLayout.collapse();
                    whoPayLayout.setVisibility(View.VISIBLE);
                    paymentDivider.setVisibility(View.VISIBLE);
                    requestPeykButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
                    requestPeykButton.setClickable(true);
                }
            }
        });
        whoPaySwitch = (SwitchButton) findViewById(R.id.swtWhoPay);
        whoPaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The who-pays switch needs no work on change; collectOrderData reads its state.
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

            }
        });

        colorGreen = ContextCompat.getColor(this, R.color.colorGreen);

        voiceRecorderButton = (ImageView) findViewById(R.id.imgVoiceRecorder);
        voiceRecorderButton.setOnClickListener(this);

        discountContainer = (ViewGroup) findViewById(R.id.lytDiscount);
        discountContainer.setOnClickListener(this);

        giftBoxIcon = (ImageView) findViewById(R.id.ic_gift_box);

        requestPeykButton = (Button) findViewById(R.id.btnRequestPeyk);
        requestPeykButton.setOnClickListener(this);

        increaseCreditText = (TextView) findViewById(R.id.txtIncreaseCredit);
        increaseCreditText.setOnClickListener(this);

        descriptionEditText = (EditText) findViewById(R.id.edtOrderDescription);
        descriptionLayout = (TextInputLayout) findViewById(R.id.lytOrderDescription);
        originAddressText = (TextView) findViewById(R.id.txtOriginAddress);
        oldCostText = (TextView) findViewById(R.id.txtOldCost);
        // The strike-through flag is ORed into the existing paint flags so other flags are kept.
        // The old price then shows crossed out when a discount applies.
        oldCostText.setPaintFlags(oldCostText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        orderCostText = (TextView) findViewById(R.id.txtOrderCost);
        costUnitText = (TextView) findViewById(R.id.txtCostPriseUnit);

        packagePriceText = (TextView) findViewById(R.id.txtPackagePrice);
        DecimalFormat format = new DecimalFormat("#,###");
        // Before the seek bar moves, the label shows the default insured value from resources,
        // grouped the same way.
        packagePriceText.setText(format.format(getResources().getInteger(R.integer.insuranceDefaultValue)) + " " + getResources().getString(R.string.priceUnitTextView));

        destinationAddressText = (TextView) findViewById(R.id.txtDestinationAddress);
        userCreditText = (TextView) findViewById(R.id.txtUserCredit);
        priceSeekBar = (DiscreteSeekBar) findViewById(R.id.skbOrderPrice);
        priceSeekBar.setOnClickListener(this);

        // The bar's thumb label shows the full amount instead of the step, so progress 3 displays
        // as 300000.
        DiscreteSeekBar.NumericTransformer transformer = new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int i) {
                return i * 100000;
            }
        };

        priceSeekBar.setNumericTransformer(transformer);

        // onProgressChanged only rewrites the label. A new cost is requested in
        // onStopTrackingTouch, once the finger lifts, rather than at every step.
        priceSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
                DecimalFormat format = new DecimalFormat("#,###");
                packagePriceText.setText(format.format(i * 100000) + " " + getResources().getString(R.string.priceUnitTextView));
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                refreshPaymentUi();
            }
        });

        // Department and unit are appended only when present and non-empty, each after its label
        // string, giving for example the address, the department label, the department, the unit
        // label and the unit number.
        String sOriginAddress = orderModel.getSource().getAddress();
        if (orderModel.getSource().getDepartment() != null && !orderModel.getSource().getDepartment().equals("")) {
            sOriginAddress = sOriginAddress + " " + getResources().getString(R.string.departmentTextView) + " " + orderModel.getSource().getDepartment();
        }
        if (orderModel.getSource().getNumber() != null && !orderModel.getSource().getNumber().equals("")) {
            sOriginAddress = sOriginAddress + " " + getResources().getString(R.string.unitTextView) + " " + orderModel.getSource().getNumber();
        }
        originAddressText.setText(sOriginAddress);

        String sDestinationAddress = orderModel.getDestination().getAddress();
        if (orderModel.getDestination().getDepartment() != null && !orderModel.getDestination().getDepartment().equals("")) {
            sDestinationAddress = sDestinationAddress + " " + getResources().getString(R.string.departmentTextView) + " " + orderModel.getDestination().getDepartment();
        }
        if (orderModel.getDestination().getNumber() != null && !orderModel.getDestination().getNumber().equals("")) {
            sDestinationAddress = sDestinationAddress + " " + getResources().getString(R.string.unitTextView) + " " + orderModel.getDestination().getNumber();
        }
        destinationAddressText.setText(sDestinationAddress);

        // A non-null order means the user came back from another screen with options already
        // chosen, so the widgets are set to match them.
        if (orderModel.getOrder() != null) {

            if (orderModel.getOrder().getHasInsurance().equals(getResources().getString(R.string.constHasInsurance))) {
                insuranceSwitch.setChecked(true);

                // The stored price is what collectOrderData wrote, step times 100000. Dividing
                // gives the step back: 750000 becomes 7, because integer division drops the
                // remainder. A missing price, or one not above the default, uses step 3.
                if (orderModel.getPackageInfo().getPrice() != null && Integer.parseInt(orderModel.getPackageInfo().getPrice()) > getResources().getInteger(R.integer.insuranceDefaultValue)) {
                    priceSeekBar.setProgress(Integer.parseInt(orderModel.getPackageInfo().getPrice()) / 100000);
                } else {
                    priceSeekBar.setProgress(3);
                }

                G.log(activityName, "expanded");

                // The price panel is made visible and opened one second later rather than
                // immediately.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        choosePriceLayout.setVisibility(View.VISIBLE);
                        choosePriceLayout.expand();
                    }
                }, 1000);
            } else {
                insuranceSwitch.setChecked(false);

                priceSeekBar.setProgress(3);
            }
            if (orderModel.getOrder().getHasReturn().equals(getResources().getString(R.string.constHasReturn))) {
                returnSwitch.setChecked(true);
            } else {
                returnSwitch.setChecked(false);
            }
            // Only the stored cash value leaves the switch off; any other payment type restores
            // credit payment.
            if (orderModel.getOrder().getPaymentType().equals(getResources().getString(R.string.constPaymentTypeCache))) {
                payTypeSwitch.setChecked(false);
            } else {
                payTypeSwitch.setChecked(true);
            }
            // Only the stored sender value leaves the switch off; any other value restores
            // receiver pays.
            if (orderModel.getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedBySender))) {
                whoPaySwitch.setChecked(false);
            } else {
                whoPaySwitch.setChecked(true);
            }
            descriptionEditText.setText("" + orderModel.getOrder().getComment());

            G.log(activityName, "new order order is Not null");
        }

        // The credit request starts here. Its answer may arrive before or after the cost, and
        // applyUserCredit and showOrderCost handle either order.
        fetchUserCredit();

        // The recording target is the external storage root plus a folder name and a file name
        // taken from resources.
        voiceFolder = android.os.Environment.getExternalStorageDirectory() + getResources().getString(R.string.constIpeykVoiceFolder);
        voiceFilePath = voiceFolder + getResources().getString(R.string.constIpeykVoiceFileName);

        // A checksum is created only once per order, from the current time in milliseconds as
        // text. Because orderModel travels as JSON between screens, an order that already has one
        // keeps it, so every submit of the same order carries the same value and
        // fetchOrderCheckSum can find an order whose creation reply was lost.
        if (orderModel.getExtra() == null || orderModel.getExtra().getChecksum().equals("")) {
            String deviceName = android.os.Build.MODEL;
            Long tsLong = System.currentTimeMillis();
            DeviceInfo orderExt = new DeviceInfo();
            orderExt.setChecksum(String.valueOf(tsLong));
            orderExt.setDeviceName(deviceName);
            orderModel.setExtra(orderExt);
            G.log(activityName, "OrderExtras : checkSum : " + orderModel.getExtra().getChecksum() + "  deviceName: " + orderModel.getExtra().getDeviceName());
        }

        setupGiftCardSheet();
    }

    /**
     * A peek height of 0 together with the collapsed state keeps the sheet fully hidden until the
     * discount area is tapped. The gift card fragment is created and its first card load starts
     * straight away.
     */
    private void setupGiftCardSheet() {
        giftCardBottomSheetView = findViewById(R.id.bottomSheetGiftCard);
        giftCardSheetBehavior = BottomSheetBehavior.from(giftCardBottomSheetView);

        giftCardContainer = (ViewGroup) findViewById(R.id.lytGiftCardContainer);
        giftCardLayout = (ViewGroup) findViewById(R.id.lytGiftCard);

        giftCardSheetBehavior.setPeekHeight(0);

        giftCardSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        giftCardSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The sheet is not draggable: a drag opens it fully
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    giftCardSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        // createGiftCardView adds the fragment and sets its listener before loadGiftCards receives
        // it, so the fragment is ready when the response arrives.
        loadGiftCards(createGiftCardView());
    }

    private void expandGiftCardSheet() {
        giftCardSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void collapseGiftCardSheet() {
        giftCardSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Creates a selectable gift card fragment in the sheet's container and wires its three events:
     * reloading the card list, picking a card and submitting a typed code.
     */
    private GiftCardFragment createGiftCardView() {

        giftCardSheet = new GiftCardFragment();
        giftCardSheet.setSelectable(true);
        addFragment(giftCardSheet, R.id.lytGiftCardContainer);

        OrderListener giftCardListener = new OrderListener() {
            @Override
            public void onLoadGiftCards(GiftCardFragment sender, int index) {
                G.log(activityName, "onGetGiftCardList");
                loadGiftCards(sender);
            }

            @Override
            public void onGiftCardSelected(PriceQuote quote) {
                G.log(activityName, "onGiftCardSelected");
                ActFinalizeOrder.this.selectedGiftCard = quote;
                // orderDetails exists only after collectOrderData has run. If it has not run yet,
                // collectOrderData copies selectedGiftCard's code later anyway.
                if (orderDetails != null)
                    orderDetails.setGiftCardCode(quote.getCode());
                // If a cost is already known, the display is redone at once with the discount;
                // otherwise the next showOrderCost applies it.
                if (orderCost != -1)
                    showOrderCost(orderCost);

                // The sheet closes half a second after the pick.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        collapseGiftCardSheet();
                    }
                }, 500);
            }

            @Override
            public void onGiftCodeSubmitted(String giftCode) {
                G.log(activityName, "onNewGiftCodeSubmitted: " + giftCode);
                verifyGiftCard(giftCode);
            }
        };

        giftCardSheet.setListener(giftCardListener);

        return giftCardSheet;
    }

    /**
     * The font for the whole view tree under rootLayout is applied first. The request button and
     * the description field then get their own typefaces, which replace it on those two views.
     */
    private void applyFonts() {
        FontApplier applier = new FontApplier();
        applier.applyFont(this,
                rootLayout,
                getResources().getString(R.string.fontIranSansName));

        requestPeykButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontYekanName)));

        descriptionLayout.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontIranSansWithPostFixName)));

    }

    /**
     * Fetches the user's gift cards and tells sender to show them on "200", show an empty state on
     * "400", or offer a retry on "403", on an HTTP error and on a network failure. When sender is
     * null, the reply changes nothing on screen.
     */
    private void loadGiftCards(final GiftCardFragment sender) {
        ApiFactory factory = new ApiFactory(this);
        Call<GiftCardListResponse> call = factory.createGiftCardService().fetchGiftCards();

        giftCardListCallback = new Callback<GiftCardListResponse>() {
            @Override
            public void onResponse(Call<GiftCardListResponse> call, Response<GiftCardListResponse> response) {
                if (response.isSuccessful()) {
                    GiftCardListResponse responseResult = response.body();

                    G.log(activityName, "getGiftCardList responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult()) {
                        case "200":
                            G.log(activityName, "got gift card : size :" + responseResult.getData().size());
                            if (sender != null)
                                sender.showGiftCards(responseResult.getData());
                            break;
                        case "400":
                            if (sender != null)
                                sender.showEmpty();
                            break;
                        case "403":
                            if (sender != null)
                                sender.showRetry();
                            break;
                    }
                } else {

                    StatusResponse errorResponse = ApiHelper.parseError(
                            response,
                            ActFinalizeOrder.this,
                            getResources().getString(R.string.gift_card_base_url));

                    G.log(activityName, "getGiftCardList successful. message: type: " + errorResponse.getResult() +
                            " description : " + errorResponse.getMessage() + " message : " + response.message());

                    if (sender != null)
                        sender.showRetry();
                }
            }

            @Override
            public void onFailure(Call<GiftCardListResponse> call, Throwable t) {
                G.log(activityName, "getGiftCardList Not successful.");
                showNetworkErrorIfNeeded();
                if (sender != null)
                    sender.showRetry();
                showNetworkErrorIfNeeded();
            }
        };

        call.enqueue(giftCardListCallback);
    }

    /**
     * Sends a typed code to be checked. A "200" does not select the card: it puts the sheet into
     * its loading state and reloads the list, so the new card can then be picked from it. "400"
     * and "403" show the server's message.
     */
    private void verifyGiftCard(String code) {
        CodeRequest request = new CodeRequest();
        request.setCode(code);

        ApiFactory factory = new ApiFactory(this);
        Call<PriceResponse> call = factory.createGiftCardService().verify(request);

        giftCardVerifyCallback = new Callback<PriceResponse>() {
            @Override
            public void onResponse(Call<PriceResponse> call, Response<PriceResponse> response) {
                if (response.isSuccessful()) {
                    PriceResponse responseResult = response.body();

                    G.log(activityName, "getGiftCardList responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult()) {
                        case "200":
                            G.log(activityName, "got gift card : eachPrice :" + responseResult.getData().getEachPrice());

                            if (giftCardSheet != null) {
                                giftCardSheet.showLoading();
                                loadGiftCards(giftCardSheet);
                            }

                            new ToastHelper().showToast(ActFinalizeOrder.this, getResources().getString(R.string.toastGiftCardVerified));

                            break;
                        case "400":
                            // A wrong code shows the server's own message.
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                    }
                } else {

                    StatusResponse errorResponse = ApiHelper.parseError(
                            response,
                            ActFinalizeOrder.this,
                            getResources().getString(R.string.gift_card_base_url));

                    G.log(activityName, "getGiftCardList successful. message: type: " + errorResponse.getResult() +
                            " description : " + errorResponse.getMessage() + " message : " + response.message());
                    new ToastHelper().showToast(ActFinalizeOrder.this, errorResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<PriceResponse> call, Throwable t) {
                // A network failure here shows no toast of its own, only what
                // showNetworkErrorIfNeeded shows.
                showNetworkErrorIfNeeded();
                G.log(activityName, "getGiftCardList Not successful.");
            }
        };

        call.enqueue(giftCardVerifyCallback);
    }

    /**
     * Sends the current orderModel back to the new-order screen as JSON, together with a reason
     * extra, and finishes this screen. Callers run collectOrderData first so that the latest
     * switch states travel with the order.
     */
    private void goBackToNewOrder(String cameBackReason) {

        Intent goNewOrder = new Intent(this, ActNewOrder.class);
        goNewOrder.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActFinalizeOrder));
        String newOrderModelAsJson = new Gson().toJson(orderModel);
        goNewOrder.putExtra(getResources().getString(R.string.newOrderModelObjectExtra), newOrderModelAsJson);
        goNewOrder.putExtra(getResources().getString(R.string.cameBackReasonExtra), cameBackReason);
        startActivity(goNewOrder);
        finish();

    }

    /**
     * The request path is the propertiesUser string followed by "charge". On "200" applyUserCredit
     * stores the balance. Every failure path sets hasUserCredit false, so the credit check in
     * showOrderCost is skipped until a later success.
     */
    private void fetchUserCredit() {

        String urlAdditive = getResources().getString(R.string.propertiesUser) + "charge";

        ApiFactory factory = new ApiFactory(this);
        Call<UserPropertiesResponse> call = factory.createUserService().fetchUser(urlAdditive);

        userCreditCallback = new Callback<UserPropertiesResponse>() {
            @Override
            public void onResponse(Call<UserPropertiesResponse> call, Response<UserPropertiesResponse> response) {
                if (response.isSuccessful()) {
                    UserPropertiesResponse responseResult = response.body();
                    G.log(activityName, "responseResult : " + responseResult.getResult());

                    switch (responseResult.getResult()) {
                        case "200":
                            applyUserCredit(responseResult);

                            G.log(activityName, "userCredit: " + userCredit);
                            break;
                        case "400":
                            hasUserCredit = false;
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                        case "403":
                            hasUserCredit = false;
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                    }
                } else {

                    StatusResponse errorResponse = ApiHelper.parseError(
                            response,
                            ActFinalizeOrder.this,
                            getResources().getString(R.string.users_base_url));

                    G.log(activityName, "userCredit not successful. message: type: " +
                            errorResponse.getResult() + " description : " + errorResponse.getMessage() + " message : " + response.message());
                    hasUserCredit = false;
                    new ToastHelper().showToast(ActFinalizeOrder.this, errorResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<UserPropertiesResponse> call, Throwable t) {
                G.log(activityName, "call failure! : " + t.getMessage());
                showNetworkErrorIfNeeded();
                hasUserCredit = false;
                new ToastHelper().showToast(ActFinalizeOrder.this, getResources().getString(R.string.toastConnectionError));
            }
        };

        call.enqueue(userCreditCallback);
    }

    private void applyUserCredit(UserPropertiesResponse responseResult) {
        // The credit must parse as an int; "25000" is shown as "25,000" followed by the unit
        // label.
        userCredit = Integer.parseInt(responseResult.getData().getCredit());
        hasUserCredit = true;
        final DecimalFormat format = new DecimalFormat("#,###");
        userCreditText.setText(format.format(userCredit) + " " + getResources().getString(R.string.priceUnitTextView));
        // A credit that arrives after the cost is checked here; otherwise showOrderCost checks it.
        if (orderCost != -1)
            updatePaymentState(payableCost, orderCost, userCredit);
    }

    /**
     * Rebuilds the order options and package info from the widgets on every call, replacing what
     * orderModel held, and returns true in every case. With insurance on, the package price is the
     * step times 100000 (step 4 gives "400000"); with it off, the price stays unset. Cash payment
     * records who pays from whoPaySwitch, while credit payment always records the sender.
     */
    private boolean collectOrderData() {

        orderDetails = new OrderOptions();
        packageInfo = new PackageInfo();

        G.log(activityName, "Seek bar value : " + priceSeekBar.getProgress());

        // An empty description leaves the comment unset instead of storing an empty string.
        if (descriptionEditText.getText().toString().length() != 0)
            orderDetails.setComment(descriptionEditText.getText().toString());


        if (insuranceSwitch.isChecked()) {
            orderDetails.setHasInsurance(getResources().getString(R.string.constHasInsurance));
            packageInfo.setPrice(String.valueOf(priceSeekBar.getProgress() * 100000));
        } else {
            orderDetails.setHasInsurance(getResources().getString(R.string.constHasNotInsurance));
        }

        if (returnSwitch.isChecked())
            orderDetails.setHasReturn(getResources().getString(R.string.constHasReturn));
        else
            orderDetails.setHasReturn(getResources().getString(R.string.constHasNotReturn));

        if (!payTypeSwitch.isChecked()) {
            orderDetails.setPaymentType(getResources().getString(R.string.constPaymentTypeCache));
            if (!whoPaySwitch.isChecked()) {
                orderDetails.setWhoPayed(getResources().getString(R.string.constPayedBySender));
            } else {
                orderDetails.setWhoPayed(getResources().getString(R.string.constPayedByReceiver));
            }
        } else {
            orderDetails.setPaymentType(getResources().getString(R.string.constPaymentTypeCredit));
            orderDetails.setWhoPayed(getResources().getString(R.string.constPayedBySender));
        }

        // A gift card picked in the sheet puts its code into the new options; without one the code
        // stays unset.
        if (selectedGiftCard != null)
            orderDetails.setGiftCardCode(selectedGiftCard.getCode());

        orderModel.setOrder(orderDetails);

        orderModel.setPackageInfo(packageInfo);

        // The voice note is attached again because the freshly created OrderOptions does not carry
        // it.
        if (voiceBase64 != null && voiceBase64.length() != 0)
            orderModel.getOrder().setVoice(voiceBase64);

        return true;

    }

    /**
     * The three checks run in order and stop at the first missing permission, which is then
     * requested. Recording starts only when all three are granted, so the user has to tap again
     * after granting. The folder is created first because the recorder writes straight to
     * voiceFilePath; the result returns through onActivityResult with recordRequestCode.
     */
    private void startVoiceRecording() {

        if (checkStoragePermission() && checkRecordPermission() && checkWakeLockPermission()) {
            File folder = new File(voiceFolder);
            folder.mkdirs();

            AndroidAudioRecorder.with(this)
                    .setFilePath(voiceFilePath)
                    .setColor(colorGreen)
                    .setRequestCode(recordRequestCode)
                    .setSource(AudioSource.MIC)
                    .setChannel(AudioChannel.STEREO)
                    .setSampleRate(AudioSampleRate.HZ_48000)
                    .setAutoStart(true)
                    .setKeepDisplayOn(true)
                    .record();
        }
    }

    /**
     * Encodes the recorded file to Base64 and stores it on the order's options. The click handler
     * ran collectOrderData before recording started, so getOrder() is filled in by then. The copy
     * in voiceBase64 lets later collectOrderData calls keep the note.
     */
    private void onVoiceRecorded() {
        FileEncoder encoder = new FileEncoder();
        voiceBase64 = encoder.encodeFileToBase64(voiceFilePath);

        G.log(activityName, "encoded to base 64 : " + voiceBase64);

        if (orderModel != null)
            orderModel.getOrder().setVoice(voiceBase64);
        else {
            G.log(activityName, "newOrderRequest is null");
        }

        G.log(activityName, "the voice base64" + orderModel.getOrder().getVoice());
    }

    /**
     * Posts the whole orderModel; the wait dialog is shown only while the screen is visible. On
     * "200" the new order's id opens the search screen. On a network failure the dialog stays up
     * while fetchOrderCheckSum looks for the order by its checksum.
     */
    private void submitOrder() {

        if (isVisible)
            pleaseWaitDialog.display();

        ApiFactory factory = new ApiFactory(this);
        Call<DeliveryIdResponse> call = factory.createOrderService().createOrder(orderModel);

        submitOrderCallback = new Callback<DeliveryIdResponse>() {
            @Override
            public void onResponse(Call<DeliveryIdResponse> call, Response<DeliveryIdResponse> response) {
                // Any server reply, success or not, closes the wait dialog before its result is
                // handled.
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    DeliveryIdResponse responseResult = response.body();
                    G.log(activityName, "responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult()) {
                        case "200":
                            goToSearchPeyk(responseResult.getData().getId());
                            break;
                        case "400":
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActFinalizeOrder.this, responseResult.getMessage());
                            break;
                    }
                } else {

                    StatusResponse errorResponse = ApiHelper.parseError(
                            response, ActFinalizeOrder.this,
                            getResources().getString(R.string.orders_base_url));

                    G.log(activityName, "new Order not successful. message: type: " + errorResponse.getResult() +
                            " description : " + errorResponse.getMessage() + " message : " + response.message());
                    new ToastHelper().showToast(ActFinalizeOrder.this, errorResponse.getMessage());

                }
            }

            @Override
            public void onFailure(Call<DeliveryIdResponse> call, Throwable t) {
                // The order may have been created anyway: look it up by its checksum
                fetchOrderCheckSum(orderModel.getExtra().getChecksum());
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + t.getMessage());
                new ToastHelper().showToast(ActFinalizeOrder.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        call.enqueue(submitOrderCallback);

    }

    /**
     * Passes the order id to the search screen and finishes this one, so the back button does not
     * return here.
     */
    private void goToSearchPeyk(String orderId) {
        Intent goSearchPeyk = new Intent(this, ActSearchPeyk.class);
        goSearchPeyk.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActFinalizeOrder));
        goSearchPeyk.putExtra(getResources().getString(R.string.orderIdExtra), orderId);
        startActivity(goSearchPeyk);
        finish();
    }

    /**
     * Asks the order service whether an order with this checksum exists. "200" opens the search
     * screen with the found id; "400", "403" and HTTP errors only close the wait dialog. Network
     * failures retry: starting from 0, failures one to three each start another lookup and the
     * fourth closes the dialog, so at most four lookups run.
     */
    private void fetchOrderCheckSum(final String checkSum) {
        ChecksumRequest request = new ChecksumRequest();
        request.setChecksum(checkSum);

        ApiFactory factory = new ApiFactory(this);
        Call<ChecksumResponse> call = factory.createOrderService().validateChecksum(request);

        checkSumCallback = new Callback<ChecksumResponse>() {
            @Override
            public void onResponse(Call<ChecksumResponse> call, Response<ChecksumResponse> response) {
                pleaseWaitDialog.dismiss();
                if (response.isSuccessful()) {
                    ChecksumResponse responseResult = response.body();

                    G.log(activityName, "getOrderCheckSum responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult()) {
                        case "200":
                            G.log(activityName, "getOrderCheckSum id : " + responseResult.getData().getId()
                                    + "status : " + responseResult.getData().getStatus());

                            goToSearchPeyk(responseResult.getData().getId());
                            break;
                        case "400":
                            break;
                        case "403":
                            break;
                    }
                } else {

                    StatusResponse errorResponse = ApiHelper.parseError(
                            response, ActFinalizeOrder.this,
                            getResources().getString(R.string.orders_base_url));

                    G.log(activityName, "getOrderCheckSum successful. message: type: " +
                            errorResponse.getResult() + " description : " + errorResponse.getMessage()
                            + " message : " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ChecksumResponse> call, Throwable t) {

                checkSumRetryCount++;
                showNetworkErrorIfNeeded();
                if (checkSumRetryCount < 4) {
                    fetchOrderCheckSum(checkSum);
                } else {
                    pleaseWaitDialog.dismiss();
                }
                G.log(activityName, "getOrderCheckSum call failure! : " + t.getMessage());
            }
        };

        call.enqueue(checkSumCallback);

    }

    /**
     * Stops the counter, stores the quote and shows it 300 ms later, so the real value lands after
     * any number the counter thread posted just before the flag was cleared. With a gift card,
     * payableCost is the cost minus the card value: a cost of 12000 and a card of 5000 show 7,000
     * with 12,000 struck through, while a card of 15000 gives -3000 and the free-order text.
     */
    private void showOrderCost(final int cost) {
        enableRequestButton();

        isCalculatingCost = false;

        orderCost = cost;

        if (selectedGiftCard != null) {

            // payableCost is computed inside the delayed task, so the discounted credit check also
            // runs only after the delay.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    payableCost = orderCost - Integer.parseInt(selectedGiftCard.getEachPrice());

                    DecimalFormat format = new DecimalFormat("#,###");
                    orderCostText.setText("" + format.format(payableCost));
                    discountContainer.setBackgroundResource(R.drawable.btn_bg_gray_selector);
                    oldCostText.setVisibility(View.VISIBLE);
                    oldCostText.setText("" + format.format(orderCost));
                    costUnitText.setVisibility(View.VISIBLE);
                    requestPeykButton.setVisibility(View.VISIBLE);

                    if (payableCost <= 0) {
                        orderCostText.setText(getResources().getString(R.string.freeCostTextView));
                        costUnitText.setVisibility(View.INVISIBLE);
                    }

                    if (hasUserCredit)
                        updatePaymentState(payableCost, orderCost, userCredit);
                }
            }, 300);

        } else {

            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DecimalFormat format = new DecimalFormat("#,###");
                    orderCostText.setText("" + format.format(cost));
                    costUnitText.setVisibility(View.VISIBLE);
                    requestPeykButton.setVisibility(View.VISIBLE);
                }
            }, 300);

            // No card has been chosen on this path, so payableCost is still -1 and
            // updatePaymentState falls back to the full cost.
            if (hasUserCredit)
                updatePaymentState(payableCost, orderCost, userCredit);
        }

    }

    /**
     * Acts only when credit payment is selected: it opens the credit panel, hides the who-pays
     * choice, then works out whether the order is free and whether the credit is enough. The
     * parameters hide the fields of the same names. With a discount, a payable 8000 against a
     * credit of 5000 is not enough, and a payable of 0 or less is free. Without one, a cost of
     * 10000 against a credit of 10000 is enough, because the test is >=.
     */
    private void updatePaymentState(int payableCost, int orderCost, int userCredit) {

        boolean orderFree = false;
        boolean userHasEnoughCredit = false;
        boolean payByCredit = false;

        if (payTypeSwitch.isChecked()) {
            creditPaymentLayout.expand();
            whoPayLayout.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.INVISIBLE);
            payByCredit = true;
        }

        if (payByCredit) {
            // A payable cost of -1 means no gift card applied; the full cost counts then
            if (payableCost != -1) {
                if (payableCost <= 0) {
                    orderFree = true;
                    userHasEnoughCredit = true;
                } else {
                    userHasEnoughCredit = userCredit >= payableCost;
                    orderFree = false;
                }
                showPaymentStatus(userHasEnoughCredit, orderFree);
            } else {
                if (orderCost <= 0)
                    orderFree = true;
                userHasEnoughCredit = userCredit >= orderCost;
                showPaymentStatus(userHasEnoughCredit, orderFree);
            }
        }

    }

    /**
     * A free order and enough credit both get the blue message and an enabled button, with free
     * checked first. Only a shortfall shows the orange message, the increase-credit link and a
     * grey, unclickable button.
     */
    private void showPaymentStatus(boolean userHasEnoughCredit, boolean orderFree) {

        if (orderFree) {
            creditDescriptionText.setText(getResources().getString(R.string.orderIsFreeTextView));
            creditDescriptionText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlueAccent));
            increaseCreditText.setVisibility(View.INVISIBLE);
            requestPeykButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
            requestPeykButton.setClickable(true);
        } else {
            if (userHasEnoughCredit) {
                creditDescriptionText.setText(getResources().getString(R.string.youWillPayByCreditTextView));
                creditDescriptionText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlueAccent));
                increaseCreditText.setVisibility(View.INVISIBLE);
                requestPeykButton.setBackgroundResource(R.drawable.btn_bg_green_selector);
                requestPeykButton.setClickable(true);
            } else {
                creditDescriptionText.setText(getResources().getString(R.string.notEnoughCreditTextView));
                creditDescriptionText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOrangeLight));
                increaseCreditText.setVisibility(View.VISIBLE);
                requestPeykButton.setBackgroundResource(R.drawable.btn_bg_gray);
                requestPeykButton.setClickable(false);
            }
        }

    }

    /**
     * Records an analytics event, then hands the order JSON and the current credit as text to the
     * credit screen and finishes this one. The credit is sent as "-1" if it never loaded.
     */
    private void goToIncreaseCredit() {
        FlurryAgent.logEvent(getResources().getString(R.string.flurryActFinalizeOrderBtnIncreaseCredit), true);
        Intent goIncreaseCredit = new Intent(this, ActIncreaseCredit.class);
        goIncreaseCredit.putExtra(getResources().getString(R.string.activityCameFromExtra), getResources().getString(R.string.ActFinalizeOrder));
        String newOrderModelAsJson = new Gson().toJson(orderModel);
        G.log(activityName, "sendingOrder FromFinalize : " + newOrderModelAsJson);
        goIncreaseCredit.putExtra(getResources().getString(R.string.newOrderModelObjectExtra), newOrderModelAsJson);
        goIncreaseCredit.putExtra(getResources().getString(R.string.userCurrentCreditExtra), String.valueOf(userCredit));
        startActivity(goIncreaseCredit);
        finish();
    }

    /**
     * Below Build.VERSION_CODES.M, permissions are granted at install, so the method returns true.
     * From M up, a missing permission is requested with request code 1 and false is returned; the
     * request's outcome is not awaited here.
     */
    public boolean checkStoragePermission() {
        boolean permit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                G.log(activityName, "Permission is granted");
                permit = true;
            } else {
                G.log(activityName, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                permit = false;
            }
        } else {
            G.log(activityName, "Permission is granted");
            permit = true;
        }
        return permit;
    }

    /**
     * Same pattern as the storage check, for microphone access.
     */
    public boolean checkRecordPermission() {
        boolean permit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                G.log(activityName, "Permission is granted");
                permit = true;
            } else {
                G.log(activityName, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                permit = false;
            }
        } else {
            G.log(activityName, "Permission is granted");
            permit = true;
        }
        return permit;
    }

    /**
     * Same pattern again, for the wake lock permission.
     */
    public boolean checkWakeLockPermission() {
        boolean permit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                G.log(activityName, "Permission is granted");
                permit = true;
            } else {
                G.log(activityName, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK}, 1);
                permit = false;
            }
        } else {
            G.log(activityName, "Permission is granted");
            permit = true;
        }
        return permit;
    }

    /**
     * Shared entry point for option changes. Ordering is disabled first so the button cannot be
     * used with the old price while the new one loads.
     */
    public void refreshPaymentUi() {
        disableRequestButton();
        fetchOrderCost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the recorder's result is handled. RESULT_OK encodes the new file; a cancel keeps
        // any earlier voice note unchanged.
        if (requestCode == recordRequestCode) {
            if (resultCode == RESULT_OK) {
                G.log(activityName, " voice Recorded");
                onVoiceRecorded();
            } else if (resultCode == RESULT_CANCELED) {
                G.log(activityName, " voice not Recorded");
            }
        }
    }

    /**
     * Each branch that leaves the screen, records voice or opens the credit screen runs
     * collectOrderData first, so orderModel reflects the widgets. The request branch submits
     * whenever collectOrderData returns true, which it always does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRequestPeyk:
                if (collectOrderData()) {
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryActFinalizeOrderBtnRequestDelivery), true);
                    submitOrder();
                }
                break;
            case R.id.imgBack:
                collectOrderData();
                goBackToNewOrder(getResources().getString(R.string.cameBackNoReasonExtra));
                break;
            case R.id.imgCloseGiftCardBottomSheet:
                collapseGiftCardSheet();
                break;
            case R.id.imgVoiceRecorder:
                collectOrderData();
                startVoiceRecording();
                break;
            case R.id.lytDiscount:
                expandGiftCardSheet();
                break;
            // Tapping the seek bar also asks for a fresh cost, in addition to releasing it after a
            // drag.
            case R.id.skbOrderPrice:
                refreshPaymentUi();
                break;
            case R.id.txtIncreaseCredit:
                collectOrderData();
                goToIncreaseCredit();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // After the superclass call, the activity's references to its request callbacks are set to
        // null.
        super.onDestroy();

        submitOrderCallback = null;
        userCreditCallback = null;
        orderCostCallback = null;
        checkSumCallback = null;
        giftCardListCallback = null;
        giftCardVerifyCallback = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events from a held back key are swallowed. An open gift card sheet is closed
        // first; otherwise the order is collected and sent back to the new-order screen, after
        // which the event still reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() > 0)
                return true;

            if (giftCardSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                collapseGiftCardSheet();
                return true;
            }

            collectOrderData();
            goBackToNewOrder(getResources().getString(R.string.cameBackNoReasonExtra));
        }
        return super.onKeyDown(keyCode, event);
    }
}
