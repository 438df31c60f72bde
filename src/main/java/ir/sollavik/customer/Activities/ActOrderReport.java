/*
 * Shows the details of one delivery order and, depending on how the screen was opened, lets the
 * user rate the courier, re-order a cancelled order or simply go back. onCreate reads the origin
 * and the order id from the intent extras, then bindViews finds the views, sets the state header,
 * starts the asynchronous details request and prepares the bottom sheet. When the request returns
 * a "200" result, bindOrderData fills the order fields and updateActionsForStatus adapts the
 * layouts and the submit label to reportType; any other outcome shows a tappable no-data layout
 * that retries the request. The submit button then runs the action for that type, and onDestroy
 * cancels both stored requests.
 */
package ir.sollavik.customer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.CustomEditText;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.RatingRequest;
import ir.sollavik.customer.model.request.order.OrderAddress;
import ir.sollavik.customer.model.request.order.OrderOptions;
import ir.sollavik.customer.model.request.order.OrderRequest;
import ir.sollavik.customer.model.request.order.PackageInfo;
import ir.sollavik.customer.model.request.order.SenderAddress;
import ir.sollavik.customer.api.response.OrderRateResponse;
import ir.sollavik.customer.api.response.delivery.DeliveryDetailsResponse;

import java.text.DecimalFormat;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActOrderReport extends BaseActivity implements View.OnClickListener
{
    private Button                        submitButton;
    private BottomSheetBehavior           bottomSheetBehavior;

    private View                          bottomSheet;

    private CustomEditText                commentInput;

    private ViewGroup                     rootLayout, noDataLayout, loadingLayout, insuranceLayout, deliveryScoreLayout,
            orderDeliveryLayout, signatureLayout     , paidCostLayout, discountLayout;

    private TextView                      orderCodeText, orderDateText, originAddressText, destinationAddressText,
            paymentTypeText, returnText, insuranceText, packagePriceText, orderCostText, discountAmountText,
            payedAmountText, deliveryNameText, deliveryNameBottomText, orderDescriptionText;

    private ImageView                     orderSignatureImage, orderStateImage;

    private CircleImageView               deliveryAvatar, deliveryAvatarBottom;

    /**
     * deliveryRatingBar displays the rate already stored for done orders, while deliveryRateInput
     * is the bar read when a rating is submitted.
     */
    private MaterialRatingBar             deliveryRatingBar, deliveryRateInput;

    /**
     * This becomes true once the details arrive with a "200" result. Until then onClick ignores the
     * submit button.
     */
    private boolean               dataLoaded    = false;

    /**
     * reportType starts at -1, which matches none of the three types. It stays there when there
     * are no extras or no origin, and then every per-type branch in this class is skipped.
     */
    private int                           reportType    = -1, canceledType = 1, completedType = 2, doneType = 3,
            historyPosition;

    private String                        orderId;

    private TextFormatter                 textFormatter;

    /**
     * The callbacks and calls are kept in fields so that onDestroy can cancel any request still in
     * flight.
     */
    private Callback<DeliveryDetailsResponse>           orderDetailsCallback;
    private Call<DeliveryDetailsResponse>               orderDetailsCall;

    private Callback<OrderRateResponse>                      rateCallback;
    private Call<OrderRateResponse>                          rateCall;

    /**
     * fetchOrderDetails replaces this on every successful HTTP response, whatever its result code;
     * bindOrderData, updateActionsForStatus and buildOrderModel read it and assume a "200"
     * payload.
     */
    private DeliveryDetailsResponse orderDetails;

    /**
     * Uses rootLayout and submitButton, so it must run after bindViews has found them, and
     * onCreate keeps that order. The button's typeface is set after the tree-wide pass, so it is
     * the one the button keeps.
     */
    private void applyFonts()
    {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));

        Typeface typeface = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.fontYekanName));
        submitButton.setTypeface(typeface);
    }

    /**
     * The work waits for the next global layout pass, when loadingLayout has real bounds, and the
     * listener removes itself at the end so that each call animates only once.
     */
    private void hideLoadingLayout()
    {
        loadingLayout.postInvalidate();

        loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The layout is made visible first so that the shrinking reveal plays on a shown
                // view; onAnimationEnd hides it again.
                loadingLayout.setVisibility(View.VISIBLE);

                try
                {
                    // The centre is a quarter of the summed edges. For left 0 and right 800, x is
                    // 200, and with a width of 800 the end radius takes max(200, 600) = 600 on
                    // that axis, so the circle still reaches the far corner.
                    int x = (loadingLayout.getLeft() + loadingLayout.getRight()) / 4;
                    int y = (loadingLayout.getTop() + loadingLayout.getBottom()) / 4;
                    int startRadius = 0;
                    float endRadius = (float) Math.hypot(Math.max(x, loadingLayout.getWidth() - x), Math.max(y, loadingLayout.getHeight() - y));

                    // Shrinks the reveal from the full radius down to zero, then hides the layout.
                    SupportAnimator anim = ViewAnimationUtils.createCircularReveal(loadingLayout, x, y, endRadius, startRadius);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(R.integer.circularRevealAnimationTimeSlow));
                    anim.addListener(new SupportAnimator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart() { }

                        @Override
                        public void onAnimationEnd()
                        {
                            loadingLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel() { }

                        @Override
                        public void onAnimationRepeat() { }
                    });

                    anim.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Must only run after a "200" result, because it dereferences getData().getOrder() without
     * null checks. textFormatter is created here and is also used by updateActionsForStatus, which
     * is why that method is called last.
     */
    private void bindOrderData()
    {
        textFormatter = new TextFormatter();

        hideLoadingLayout();
        noDataLayout.setVisibility(View.INVISIBLE);

        DecimalFormat format = new DecimalFormat("#,###");

        String orderCode = orderDetails.getData().getOrder().getCode();
        orderCodeText.setText(getResources().getString(R.string.serviceCodeTextView) + " " + orderCode);

        String orderTime = orderDetails.getData().getOrder().getShowTime();
        orderDateText.setText(textFormatter.format(orderTime));

        String originAddress = orderDetails.getData().getOrder().getSourceAddress();
        originAddressText.setText(textFormatter.format(originAddress));

        String destinationAddress = orderDetails.getData().getOrder().getDestinationAddress();
        destinationAddressText.setText(textFormatter.format(destinationAddress));

        String orderCost = orderDetails.getData().getOrder().getCost();
        // The cost string must parse as an int, otherwise parseInt throws and the rest of the
        // binding does not happen.
        String orderReadableCost = format.format(Integer.parseInt(orderCost)) + " " + getResources().getString(R.string.priceUnitTextView);
        orderCostText.setText(textFormatter.format(orderReadableCost));

        String discountAmount = "0";

        if(orderDetails.getData().getOrder().getGiftCardPrice() != null)
            discountAmount = orderDetails.getData().getOrder().getGiftCardPrice();

        String discountReadableAmount = format.format(Integer.parseInt(discountAmount)) + " " + getResources().getString(R.string.priceUnitTextView);
        discountAmountText.setText(textFormatter.format(discountReadableAmount));

        // A null gift-card price counts as "0". For example, cost "50000" with gift "5000" shows
        // 50,000, 5,000 and a payable 45,000 under the "#,###" grouping pattern.
        int payForOrder = Integer.parseInt(orderCost) - Integer.parseInt(discountAmount);
        String payForOrderReadableMoney = format.format(payForOrder) + " " + getResources().getString(R.string.priceUnitTextView);
        payedAmountText.setText(textFormatter.format(payForOrderReadableMoney));

        // Cash orders pick a label by payer, sender or receiver, and any other payer leaves
        // paymentTypeText unchanged. Credit orders always get the sender-credit label. A payment
        // type matching neither constant also leaves the text unchanged.
        if (orderDetails.getData().getOrder().getPaymentType().equals(getResources().getString(R.string.constPaymentTypeCache)))
        {
            if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedBySender)))
                paymentTypeText.setText(getResources().getString(R.string.paymentTypeTextView) + " " + getResources().getString(R.string.payTypeSenderCashTextView));
            else if (orderDetails.getData().getOrder().getWhoPayed().equals(getResources().getString(R.string.constPayedByReceiver)))
                paymentTypeText.setText(getResources().getString(R.string.paymentTypeTextView) + " " + getResources().getString(R.string.payTypeReceiverCashTextView));
        }
        else if (orderDetails.getData().getOrder().getPaymentType().equals(getResources().getString(R.string.constPaymentTypeCredit)))
            paymentTypeText.setText(getResources().getString(R.string.paymentTypeTextView) + " " + getResources().getString(R.string.payTypeSenderCreditTextView));

        // Any value other than the has-return constant is shown as no return.
        if (orderDetails.getData().getOrder().getHasReturn().equals(getResources().getString(R.string.constHasReturn)))
            returnText.setText(getResources().getString(R.string.returnTextView) + " " + getResources().getString(R.string.hasReturnTextView));
        else
            returnText.setText(getResources().getString(R.string.returnTextView) + " " + getResources().getString(R.string.hasNotReturnTextView));

        // Both branches show the first package's price, so packages must hold at least one entry.
        // Only the uninsured branch hides insuranceLayout.
        if (orderDetails.getData().getOrder().getHasInsurance().equals(getResources().getString(R.string.constHasInsurance)))
        {
            insuranceText.setText(getResources().getString(R.string.insuranceTextView) + " " + getResources()
                    .getString(R.string.hasInsuranceTextView));

            String packagePrice = orderDetails.getData().getPackages().get(0).getPrice();
            packagePriceText.setText(textFormatter.format(getResources().getString(R.string.packagePriceTextView) + " "
                    + format.format(Integer.parseInt(packagePrice)) + " " + getResources().getString(R.string.priceUnitTextView)));
        }
        else
        {
            insuranceText.setText(getResources().getString(R.string.insuranceTextView) + " " + getResources()
                    .getString(R.string.hasNotInsuranceTextView));

            String packagePrice = orderDetails.getData().getPackages().get(0).getPrice();
            packagePriceText.setText(textFormatter.format(getResources().getString(R.string.packagePriceTextView) + " "
                    + format.format(Integer.parseInt(packagePrice)) + " " + getResources().getString(R.string.priceUnitTextView)));

            insuranceLayout.setVisibility(View.GONE);
        }

        // The bottom-sheet name and avatar are filled for every report type, and the blue default
        // image is used both while loading and on error.
        String deliveryName = orderDetails.getData().getOrder().getDeliveriesFullname();
        deliveryNameBottomText.setText(textFormatter.format(getResources().getString(R.string.deliveryNamePrefixTextView) + " " + deliveryName));

        String imgUrl = orderDetails.getData().getOrder().getDeliveriesImageUrl();
        Picasso.with(this)
                .load(imgUrl)
                .placeholder(R.drawable.ic_default_user_profile_blue)
                .error(R.drawable.ic_default_user_profile_blue)
                .into(deliveryAvatarBottom);

        updateActionsForStatus();
    }

    /**
     * Adjusts layouts and the submit label per reportType, and with reportType -1 nothing changes.
     * Each label matches what onClick does for that type: rate opens the sheet, back leaves the
     * screen, re-order starts a new order.
     */
    private void updateActionsForStatus()
    {
        if (reportType == completedType)
        {
            String imageUrl = orderDetails.getData().getOrder().getSignatureImageUrl();
            Log.i("url", imageUrl);
            Picasso.with(this)
                    .load(imageUrl)
                    .into(orderSignatureImage);

            deliveryScoreLayout.setVisibility(View.GONE);
            submitButton.setText(
                    getResources().getString(R.string.rateButton));
            orderDeliveryLayout.setVisibility(View.VISIBLE);

            String deliveryName =
                    orderDetails.getData().getOrder().getDeliveriesFullname();
            deliveryNameText.setText(
                    textFormatter.format(getResources().getString(R.string.deliveryNamePrefixTextView) + " " + deliveryName));

            String imgUrl = orderDetails.getData().getOrder().getDeliveriesImageUrl();
            Picasso.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.ic_default_user_profile_green)
                    .error(R.drawable.ic_default_user_profile_green)
                    .into(deliveryAvatar);
        }
        else if (reportType == doneType)
        {
            String imageUrl = orderDetails.getData().getOrder().getSignatureImageUrl();
            Picasso.with(this).load(imageUrl).into(orderSignatureImage);
            Log.i("url", imageUrl);
            orderDeliveryLayout.
                    setVisibility(View.VISIBLE);
            submitButton.setText(getResources().getString(R.string.backButton)
            );

            // The score row is shown only when a rate exists, and that rate must parse as an int.
            if (orderDetails.getData().getOrder().getRate() != null)
            {
                deliveryScoreLayout.setVisibility(View.VISIBLE);
                deliveryRatingBar.setRating(Integer.parseInt(orderDetails.getData().getOrder().getRate()));
            }
            String deliveryName =
                    orderDetails.getData().getOrder().getDeliveriesFullname();
            deliveryNameText.setText(
                    textFormatter.format(getResources().
                            getString(R.string.deliveryNamePrefixTextView) + " " + deliveryName));

            String imgUrl = orderDetails.getData().getOrder().getDeliveriesImageUrl();

            Picasso.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.ic_default_user_profile_green)
                    .error(R.drawable.ic_default_user_profile_green)
                    .into(deliveryAvatar);
        }
        else if (reportType == canceledType)
        {
            // A cancelled order hides the signature, the score, the courier section and both the
            // discount and paid-cost rows.
            signatureLayout.setVisibility(View.GONE);
            deliveryScoreLayout.setVisibility(View.GONE);
            submitButton.setText(
                    getResources().getString(R.string.reOrderButton));
            orderDeliveryLayout.setVisibility(View.GONE);
            discountLayout.setVisibility(View.GONE);
            paidCostLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A peek height of 0 in the collapsed state keeps the sheet fully out of view until
     * expandBottomSheet runs. For completed orders only, the callback keeps the submit label in
     * step with the sheet: save-rate while expanded, rate while collapsed. This mirrors the two
     * steps onClick takes.
     */
    private void setupBottomSheet() {
        bottomSheet = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setPeekHeight(0);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onStateChanged(View bottomSheet, int newState)
                {
                    if (reportType == completedType)
                    {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED)
                        {
                            submitButton.
                                    setText(getResources().getString(R.string.saveRateButton));
                        }
                        else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                            submitButton.
                                    setText(getResources().getString(R.string.rateButton));
                        }
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset)
                {

                }
            });
        }

    private void expandBottomSheet()
    {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Leaves through onBackPressed, so whatever the activity does on back applies here too.
     */
    private void goBack()
    {
        onBackPressed();
    }

    /**
     * Any rating below one star, including an untouched zero, is rejected, and onClick then shows
     * a toast instead of sending.
     */
    private boolean isRatingValid()
    {
        return deliveryRateInput.getRating() >= 1;
    }

    /**
     * Needs loaded details, which onClick ensures through dataLoaded. The rebuilt request travels
     * as a Gson JSON string under the new-order extra, and finish() removes this screen, so going
     * back from the next screen does not return here.
     */
    private void reOrder()
    {
        Intent intent = new Intent(this, ActFinalizeOrder.class);
        Gson gson = new Gson();

        OrderRequest orderModel = buildOrderModel();
        intent.putExtra(getResources().getString(R.string.newOrderModelObjectExtra), gson.toJson(orderModel));

        startActivity(intent);
        finish();
        G.log(activityName, "reOrder");
    }

    /**
     * Sends the rating of the completed order and leaves the screen on a "200" result. The
     * please-wait dialog is shown only while isVisible is set, and it is dismissed on every
     * response and on any failure that was not a cancellation.
     */
    private void submitRate()
    {
        G.log(activityName, "sending rate .");
        if (isVisible)
            pleaseWaitDialog.display();

        final RatingRequest request = new RatingRequest();

        request.setOrders(
                orderId);
        // The rating is truncated to an int before sending, so 3.5 stars is sent as "3".
        request.setRate(
                String.valueOf((int) deliveryRateInput.getRating()));

        // An empty comment is not set on the request at all.
        if (commentInput.getText().toString().length() != 0)
            request.setRateComment(commentInput.getText().toString());

        Call<OrderRateResponse> call = new ApiFactory(this).createDeliveryService().addOrderRate(request);
        rateCallback = new Callback<OrderRateResponse>()
        {
            @Override
            public void onResponse(Call<OrderRateResponse> call, Response<OrderRateResponse> response)
            {
                pleaseWaitDialog.dismiss();

                if (response.isSuccessful())
                {
                    OrderRateResponse     rateResponse   = response.body();
                    G.log(activityName, "callAddRate responseResult : " + rateResponse.getResult());

                    // Only "200" leaves the screen. "400" and "403" show the server message, and
                    // any other result code only dismisses the dialog.
                    switch (rateResponse.getResult())
                    {
                        case "400":
                            new ToastHelper().showToast(ActOrderReport.this, rateResponse.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActOrderReport.this, rateResponse.getMessage());
                            break;
                        case "200":
                            G.log(activityName, "rate saved to server. rate : " + request.getRate() + "  comment : " + request.getRateComment());
                            goBack();
                            break;
                    }

                }
                else
                {
                    // This branch calls bindViews, which finds the views again, starts a new
                    // details request and rebuilds the bottom sheet before the toast is shown.
                    StatusResponse errorModel = ApiHelper.parseError(response, ActOrderReport.this, getResources()
                            .getString(R.string.delivery_base_url));
                    G.log(activityName, "callAddRate not successful. message: type: "
                            + errorModel.getResult() + " description : " + errorModel.getMessage() + " message : " + response
                            .message());
                    bindViews();
                    new ToastHelper().showToast(ActOrderReport.this, errorModel.getMessage());
                }
            }

            @Override
            public void onFailure(Call<OrderRateResponse> call, Throwable error)
            {
                // A call cancelled by onDestroy returns here before touching the dialog or any
                // view.
                if (call.isCanceled()) return;
                pleaseWaitDialog.dismiss();
                showNetworkErrorIfNeeded();

                G.log(activityName, "callAddRate failure! : " + error.getMessage());
                new ToastHelper().showToast(ActOrderReport.this, getResources().getString(R.string.toastConnectionError));
            }

        };
        rateCall = call;
        call.enqueue(rateCallback);
    }

    /**
     * Finds every view, wires the submit click and sets the state icon and description from
     * reportType, then starts the fetch. It runs from onCreate and again from submitRate's error
     * branch, and each run enqueues a new details request and replaces the stored call. Retrofit
     * delivers the response later on the main thread, so setupBottomSheet has already run by then.
     */
    public void bindViews()
    {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        noDataLayout = (ViewGroup) findViewById(R.id.lytNoData);
        loadingLayout = (ViewGroup) findViewById(R.id.lytLoading);
        insuranceLayout = (ViewGroup) findViewById(R.id.lytInsurance);
        deliveryScoreLayout = (ViewGroup) findViewById(R.id.lytDeliveryScoreGot);
        orderDeliveryLayout = (ViewGroup) findViewById(R.id.lytOrderDelivery);
        signatureLayout = (ViewGroup) findViewById(R.id.lytSignature);
        discountLayout = (ViewGroup) findViewById(R.id.lytDiscount);
        paidCostLayout = (ViewGroup) findViewById(R.id.lytPaidCost);

        orderCodeText = (TextView) findViewById(R.id.txtOrderCode);
        orderDateText = (TextView) findViewById(R.id.txtOrderDate);
        originAddressText = (TextView) findViewById(R.id.txtOriginAddress);
        destinationAddressText = (TextView) findViewById(R.id.txtDestinationAddress);
        paymentTypeText = (TextView) findViewById(R.id.txtPaymentType);
        returnText = (TextView) findViewById(R.id.txtHasReturn);
        insuranceText = (TextView) findViewById(R.id.txtHasInsurance);
        packagePriceText = (TextView) findViewById(R.id.txtPackagePrice);
        orderCostText = (TextView) findViewById(R.id.txtOrderCost);
        discountAmountText = (TextView) findViewById(R.id.txtDiscountAmount);
        payedAmountText = (TextView) findViewById(R.id.txtPayedForOrder);
        deliveryNameText = (TextView) findViewById(R.id.txtDeliveryName);
        deliveryNameBottomText = (TextView) findViewById(R.id.txtDeliveryNameBTSH);
        commentInput = (CustomEditText) findViewById(R.id.edtDeliveryComment);

        orderSignatureImage = (ImageView) findViewById(R.id.imgOrderSignature);

        orderDescriptionText = (TextView) findViewById(R.id.txtOrderDescription);
        orderStateImage = (ImageView) findViewById(R.id.imgOrderState);

        deliveryAvatar = (CircleImageView) findViewById(R.id.imgDeliveryAvatar);
        deliveryAvatarBottom = (CircleImageView) findViewById(R.id.imgDeliveryAvatarBTSH);

        deliveryRatingBar = (MaterialRatingBar) findViewById(R.id.ratDeliveryRate);
        deliveryRateInput = (MaterialRatingBar) findViewById(R.id.ratDeliveryGetRate);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        if (reportType == completedType)
        {
            orderStateImage.setImageResource(R.drawable.ic_successful_order);
            orderDescriptionText.setText(getResources().getString(R.string.orderCompletedDescriptionTextView));
        }
        else if (reportType == doneType)
        {
            orderStateImage.setImageResource(R.drawable.ic_successful_order);
            orderDescriptionText.setText(getResources().getString(R.string.orderDoneDescriptionTextView));
        }
        else if (reportType == canceledType)
        {
            orderDescriptionText.setText(getResources().getString(R.string.orderCanceledDescriptionTextView));
            orderStateImage.setImageResource(R.drawable.ic_unsuccessful_order);
        }

        fetchOrderDetails();
        setupBottomSheet();
    }

    /**
     * The request is asynchronous. bindOrderData runs only for a "200" result, and every other
     * outcome shows the no-data layout and leaves dataLoaded false.
     */
    public void fetchOrderDetails()
    {
        Call<DeliveryDetailsResponse> call = new ApiFactory(this).createOrderService().fetchOrderDetails(orderId);
        orderDetailsCallback = new Callback<DeliveryDetailsResponse>()
        {
            @Override
            public void onResponse(Call<DeliveryDetailsResponse> call, Response<DeliveryDetailsResponse> response)
            {
                // orderDetails is replaced on every successful HTTP response, even when the result
                // is not "200".
                if (response.isSuccessful())
                {
                    orderDetails = response.body();
                    G.log(activityName, "responseResult : " + orderDetails.getResult());

                    switch (orderDetails.getResult())
                    {
                        case "200":
                            dataLoaded = true;
                            G.log(activityName, "orderTime : " + orderDetails.getData().getOrder().getShowTime());
                            bindOrderData();
                            break;
                        case "400":
                            showNoDataLayout();
                            new ToastHelper().showToast(ActOrderReport.this, orderDetails.getMessage());
                            break;
                        case "403":
                        // "403" shares the default branch, so any unknown result code is handled
                        // the same way: no data plus the server message.
                        default:
                            showNoDataLayout();
                            new ToastHelper().showToast(ActOrderReport.this, orderDetails.getMessage());
                            break;
                    }
                }
                else
                {
                    StatusResponse errorModel = ApiHelper.parseError(response, ActOrderReport.this, getResources()
                            .getString(R.string.orders_base_url));
                    G.log(activityName, "getOrderDetails not successful. message: type: "
                            + errorModel.getResult() + " description : " + errorModel.getMessage() + " message : " + response
                            .message());
                    showNoDataLayout();
                    new ToastHelper().showToast(ActOrderReport.this, errorModel.getMessage());
                }
            }

            @Override
            public void onFailure(Call<DeliveryDetailsResponse> call, Throwable error)
            {
                if (call.isCanceled()) return;
                showNoDataLayout();
                showNetworkErrorIfNeeded();
                G.log(activityName, "call failure! : " + error.getMessage());
                new ToastHelper().showToast(ActOrderReport.this, getResources()
                                .getString(R.string.toastConnectionError));
            }
        };
        // Kept so that onDestroy can cancel the request.
        orderDetailsCall = call;
        call.enqueue(orderDetailsCallback);
    }

    /**
     * The no-data layout doubles as a retry button. A tap requests the details again and shows the
     * loading layout, which the next outcome hides through bindOrderData or this method. Each call
     * sets a new click listener in place of the previous one.
     */
    public void showNoDataLayout()
    {
        noDataLayout.setVisibility(View.VISIBLE);
        noDataLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fetchOrderDetails();
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
        hideLoadingLayout();
    }

    /**
     * Copies the source and destination address fields, the payer, comment, insurance, return and
     * payment options, and the first package into a new request. Cost, discount, rate and order
     * code are not copied. Requires a loaded "200" payload with at least one package.
     */
    public OrderRequest buildOrderModel()
    {
        OrderRequest newOrderModel = new OrderRequest();

        OrderAddress           destination     = new OrderAddress();
        destination.setAddress(orderDetails.getData().getOrder().getDestinationAddress());
        destination.setDepartment(orderDetails.getData().getOrder().getDestinationAddressDepartment());
        destination.setLat(orderDetails.getData().getOrder().getDestinationAddressLat());
        destination.setLng(orderDetails.getData().getOrder().getDestinationAddressLng());
        destination.setMobile(orderDetails.getData().getOrder().getDestinationAddressMobile());
        destination.setName(orderDetails.getData().getOrder().getDestinationAddressName());
        destination.setNumber(orderDetails.getData().getOrder().getDestinationAddressNumber());

        SenderAddress source          = new SenderAddress();
        source.setAddress(orderDetails.getData().getOrder().getSourceAddress());
        source.setDepartment(orderDetails.getData().getOrder().getSourceAddressDepartment());
        source.setLat(orderDetails.getData().getOrder().getSourceAddressLat());
        source.setLng(orderDetails.getData().getOrder().getSourceAddressLng());
        source.setMobile(orderDetails.getData().getOrder().getSourceAddressMobile());
        source.setName(orderDetails.getData().getOrder().getSourceAddressName());
        source.setNumber(orderDetails.getData().getOrder().getSourceAddressNumber());

        OrderOptions order    = new OrderOptions();
        order.setWhoPayed(orderDetails.getData().getOrder().getWhoPayed());
        order.setComment(orderDetails.getData().getOrder().getComment());
        order.setHasInsurance(orderDetails.getData().getOrder().getHasInsurance());
        order.setHasReturn(orderDetails.getData().getOrder().getHasReturn());
        order.setPaymentType(orderDetails.getData().getOrder().getPaymentType());

        PackageInfo pack         = new PackageInfo();
        pack.setDescription(orderDetails.getData().getPackages().get(0).getDescription());
        pack.setBreakable(orderDetails.getData().getPackages().get(0).getBreakable());
        pack.setPrice(orderDetails.getData().getPackages().get(0).getPrice());
        pack.setSize(orderDetails.getData().getPackages().get(0).getSize());
        pack.setType(orderDetails.getData().getPackages().get(0).getType());

        newOrderModel.setDestination(destination);
        newOrderModel.setSource(source);
        newOrderModel.setOrder(order);
        newOrderModel.setPackageInfo(pack);

        return newOrderModel;
    }

    /**
     * Only the submit button is handled, and it does nothing until dataLoaded is true. For
     * completed orders the first tap opens the collapsed sheet, and a tap while the sheet is open
     * validates and sends the rating. Canceled orders re-order, done orders go back, and
     * reportType -1 does nothing.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnSubmit:
                if (dataLoaded)
                {
                    G.log(activityName, "bottomSheetClicked.");
                    if (reportType == completedType)
                    {
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                            expandBottomSheet();
                        else
                        {
                            if (isRatingValid())
                                submitRate();
                            else
                                new ToastHelper().showToast(this, getResources().getString(R.string.toastRateDelivery));
                        }
                    }
                    else if (reportType == canceledType)
                        reOrder();
                    else if (reportType == doneType)
                        goBack();
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_report);

        // Without extras both reportType and orderId keep their defaults (-1 and null). Any origin
        // other than the done or canceled tab counts as completed, while a null origin leaves
        // reportType at -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            activityCameFrom = extras.getString(getResources().getString(R.string.activityCameFromExtra));
            if (activityCameFrom != null)
            {
                if (activityCameFrom.equals(getResources().getString(R.string.FrgTabHistoryDone)))
                {
                    reportType = doneType;
                    // historyPosition is read only for the done and canceled origins and keeps its
                    // default of 0 otherwise.
                    historyPosition = extras.getInt(getResources().getString(R.string.historyPositionExtra));
                }
                else if (activityCameFrom.equals(getResources().getString(R.string.FrgTabHistoryCanceled)))
                {
                    reportType = canceledType;
                    historyPosition = extras.getInt(getResources().getString(R.string.historyPositionExtra));
                }
                else
                    reportType = completedType;
            }

            // orderId is read whatever the origin, and a missing extra leaves it null. It is
            // passed as is to the details request and the rating request.
            orderId = extras.getString(getResources().getString(R.string.orderIdExtra));
        }

        // bindViews must come before applyFonts, which uses the views it finds.
        bindViews();
        applyFonts();
    }

    /**
     * Both stored calls are cancelled here, and any cancelled call that reaches onFailure returns
     * early through isCanceled without touching the UI.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        orderDetailsCallback = null;
        rateCallback = null;
        if (orderDetailsCall != null) orderDetailsCall.cancel();
        if (rateCall != null) rateCall.cancel();
    }

    /**
     * The back key is always consumed, and only its first press (repeat count 0) acts. For
     * completed orders it only collapses an expanded sheet and otherwise does nothing. Done and
     * canceled orders leave through goBack, and with reportType -1 the key is consumed with no
     * action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (event.getRepeatCount() <= 0)
            {
                if (reportType == completedType)
                {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                else if (reportType == doneType)
                {
                    goBack();
                }
                else if (reportType == canceledType)
                    goBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
