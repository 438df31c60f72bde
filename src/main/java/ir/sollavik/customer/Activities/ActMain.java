/*
 * Runs the customer's main screen: a four-page ViewPager driven by a custom bottom tab bar, a gift
 * icon, startup checks, and launches of the other screens. onCreate reads the launch extras and
 * calls initViews, which wires the tab bar, builds the pager and its adapter, and starts the
 * Google API client while G.appReady is false. It then fires the first Retrofit requests:
 * searching orders, user properties, support options and important messages, with the doing, done
 * and canceled order lists a second later. Each request keeps its Callback in a field and passes
 * results to fragments from TabPagerAdapter, to PrefsManager or to dialogs. When the
 * searching-order request gets 400 or 403, an error status or no connection, it calls checkRate,
 * which may open the report screen for an unrated order.
 */
package ir.sollavik.customer.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.adapter.TabPagerAdapter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.callback.ProfileListener;
import ir.sollavik.customer.callback.RefreshListener;
import ir.sollavik.customer.callback.ServiceListener;
import ir.sollavik.customer.dialog.GiftDialog;
import ir.sollavik.customer.dialog.GiftOrderedDialog;
import ir.sollavik.customer.dialog.GooglePlayServiceDialog;
import ir.sollavik.customer.dialog.ImportantMessageDialog;
import ir.sollavik.customer.fragment.CanceledHistoryFragment;
import ir.sollavik.customer.fragment.DoingOrdersFragment;
import ir.sollavik.customer.fragment.DoneOrdersFragment;
import ir.sollavik.customer.fragment.NewOrderFragment;
import ir.sollavik.customer.fragment.OrderHistoryFragment;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.MessageRequest;
import ir.sollavik.customer.api.response.OptionItem;
import ir.sollavik.customer.api.response.OptionsResponse;
import ir.sollavik.customer.api.response.DeliveryListResponse;
import ir.sollavik.customer.api.response.GiftResponse;
import ir.sollavik.customer.api.response.MessagesResponse;
import ir.sollavik.customer.api.response.OrdersResponse;
import ir.sollavik.customer.api.response.ResultResponse;
import ir.sollavik.customer.api.response.LogoutResponse;
import ir.sollavik.customer.api.response.UserPropertiesResponse;

/**
 * One onClick serves this class for the four tab-bar layouts and the gift image, all registered in
 * initViews.
 */
public class ActMain extends BaseActivity implements View.OnClickListener
{
    /**
     * Tab indices double as ViewPager page indices: selectTab passes them straight to
     * setCurrentItem, and the pager listener passes getCurrentItem back in. The pager's pages must
     * therefore sit in this order: 0 profile, 1 support, 2 income, 3 start service.
     */
    private final int startServiceTab = 3;
    private final int incomeTab = 2;
    private final int supportTab = 1;
    private final int profileTab = 0;

    /**
     * Created once in setupViewPager. Several callbacks below use it without a null check, so
     * setupViewPager must run before those requests are enqueued, which initViews arranges.
     */
    private TabPagerAdapter orderPagerAdapter;
    private ViewPager viewPager;

    /**
     * Built only when connectGoogleApi finds G.appReady false, so it can stay null for the whole
     * life of the activity; onDestroy checks for that.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Request code for the fine-location request; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int locationRequestCode = 101;
    private int selectedTab = -1;

    /**
     * This field and historyPosition are set only in onCreate, and only when the launch extras
     * name ActOrderReport as the origin.
     */
    private boolean doneOrCanceledExtra;
    private int historyPosition;
    /**
     * Last gift response with a successful HTTP status. onClick does nothing for the gift image
     * while this is null, and claimGift reads its title and description.
     */
    private GiftResponse giftInfo;
    /**
     * Each request method stores its Callback in one of these fields just before enqueueing.
     * onDestroy clears all of them except giftInfoCall and messageAckCall.
     */
    private Callback<GiftResponse> giftInfoCall;
    private Callback<DeliveryListResponse> checkRateCall;
    private Callback<MessagesResponse> importantMessagesCall;
    private Callback<ResultResponse> messageAckCall;
    private Callback<OrdersResponse> searchingOrdersCall, canceledOrdersCall;
    private Callback<OrdersResponse> doneOrdersCall, doingOrdersCall;
    private Callback<LogoutResponse> logOutCall;
    private Callback<OptionsResponse> supportTellsCall;
    private Callback<UserPropertiesResponse> userPropertiesCall;
    /**
     * Automatic retries left for checkRate after connection failures. The value is only ever
     * decremented, never reset, so every checkRate call in this activity's life shares at most
     * four retries in total.
     */
    private int retryCount = 4;

    /**
     * Hidden in onStart on every start. loadGiftInfo makes it visible again only after a result of
     * 200 with non-null data.
     */
    private GifImageView giftImage;

    private ImageView incomeImage;
    private ImageView userProfileImage;
    private ImageView supportImage;
    private ImageView startServiceImage;

    private TextView incomeText;
    private TextView userProfileText;
    private TextView supportText;
    private TextView startServiceText;

    private ViewGroup rootLayout;
    private ViewGroup incomeLayout;
    private ViewGroup userProfileLayout;
    private ViewGroup supportLayout;
    private ViewGroup startServiceLayout;

    /**
     * Asks the gift service whether a gift is on offer. A response has an effect only when the
     * HTTP status is successful, the data is non-null and the result is "200". Then the id and
     * title go to PrefsManager and the icon is shown and loaded. Every other outcome leaves the
     * icon as onStart left it, invisible.
     */
    private void loadGiftInfo()
    {
        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<GiftResponse> call = factory.createGiftService().checkGift();
        giftInfoCall = new Callback<GiftResponse>()
        {
            @Override
            public void onResponse(final Call<GiftResponse> call, Response<GiftResponse> response)
            {
                // An unsuccessful HTTP status is dropped without a call to ApiHelper.parseError,
                // unlike the other loaders in this class.
                if ( response.isSuccessful() )
                {
                    // Kept for any successful response, whatever its result code or data, before
                    // the checks below run.
                    giftInfo = response.body();

                    if( giftInfo.getData() != null )
                    {
                        // A switch on a String compares with equals, so a null result would throw
                        // NullPointerException here.
                        switch (giftInfo.getResult())
                        {
                            case "200":
                                // The id and title are each saved only when present, so a missing
                                // field keeps whatever PrefsManager held before. showShareDialog
                                // later reads the title back.
                                PrefsManager prefs = new PrefsManager(ActMain.this);
                                if( giftInfo.getData().getId() != null )
                                {
                                    prefs.setGiftId(giftInfo.getData().getId());
                                }
                                if( giftInfo.getData().getTitle() != null )
                                {
                                    prefs.setGiftTitle(giftInfo.getData().getTitle());
                                }

                                // The view and Glide work goes through runOnUiThread, so it runs
                                // on the UI thread whichever thread delivers this callback.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // String.replace changes every "https" in the icon URL to
                                        // "http", not only the scheme. A null icon gives an empty
                                        // string to Glide.
                                        String imageUrl = giftInfo.getData().getIcon() != null
                                                ? giftInfo.getData().getIcon().replace("https" , "http")
                                                : "";

                                        // The icon is shown before the image arrives, so the view
                                        // is visible while Glide is still loading.
                                        giftImage.setVisibility(View.VISIBLE);

                                        Glide
                                                .with(ActMain.this)
                                                .load(imageUrl)
                                                .listener(new RequestListener<Drawable>()
                                                {
                                                    // Returning false lets Glide handle the failure for
                                                    // the target in its usual way.
                                                    @Override
                                                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource)
                                                    {
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                                                    {
                                                        // When the drawable is ready, the GIF animation
                                                        // starts. If a NewOrderFragment instance exists, its
                                                        // animationView animation is cancelled.
                                                        giftImage.startAnimation();

                                                        if( NewOrderFragment.getInstance() != null )
                                                        {
                                                            NewOrderFragment.getInstance().animationView.cancelAnimation();
                                                        }
                                                        // Returning false still lets Glide set the drawable
                                                        // into giftImage.
                                                        return false;
                                                    }
                                                })
                                                .into(giftImage);
                                    }
                                });


                                break;
                            // Results 400, 403 and any other value are accepted with no action.
                            case "400":
                                break;
                            case "403":
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Connection failures are dropped with no retry and no message, so the icon stays
            // hidden until the next onStart.
            @Override
            public void onFailure(Call<GiftResponse> call, Throwable t)
            {
            }
        };
        call.enqueue(giftInfoCall);
    }

    /**
     * Fetches the orders the user has not rated yet. With result "200" and a non-empty list, only
     * the first order is opened in ActOrderReport. An error status goes to ApiHelper.parseError,
     * and a connection failure retries while retryCount allows.
     */
    private void checkRate()
    {
        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<DeliveryListResponse> call = factory.createUserService().fetchUnratedOrders();
        checkRateCall = new Callback<DeliveryListResponse>()
        {
            @Override
            public void onResponse(final Call<DeliveryListResponse> call, Response<DeliveryListResponse> response)
            {
                if ( response.isSuccessful() )
                {
                    // response.body() is used without a null check; the switch below dereferences
                    // its result.
                    DeliveryListResponse ordersResponse = response.body();
                    G.log(activityName , "checkRate responseResult : " + ordersResponse.getResult());
                    switch (ordersResponse.getResult())
                    {
                        case "200":

                            // An empty list opens nothing, so a user with no unrated orders stays
                            // on this screen.
                            if( ordersResponse.getData().size() > 0 )
                            {
                                openOrderReport(ordersResponse.getData().get(0).getId());
                            }

                            break;
                        case "400":

                            break;
                        case "403":

                            break;

                        default:
                            break;

                    }
                } else {
                    ApiHelper.parseError(response, ActMain.this , getResources().getString(R.string.users_base_url));
                }
            }

            @Override
            public void onFailure(Call<DeliveryListResponse> call, Throwable t)
            {
                // failure! server connection failed;
                showNetworkErrorIfNeeded();

                // Example: starting from 4, four failures in a row trigger four retries and the
                // fifth failure stops. A later checkRate call from loadOrders then gets no retries
                // at all.
                if( retryCount > 0 )
                {
                    retryCount--;
                    checkRate();
                }
            }
        };
        call.enqueue(checkRateCall);
    }

    /**
     * Repaints the tab bar for one tab: the chosen tab gets its _selected icon and colorGreen
     * text, the other three get the plain icon and colorWhite. goToPage true also moves the pager.
     * The pager listener passes false because the pager is already on that page. An index outside
     * 0–3 changes nothing.
     */
    private void selectTab(int position , boolean goToPage)
    {
        switch (position)
        {
            case startServiceTab : {
                startServiceImage.setImageResource(R.drawable.ic_request_delivery_selected);
                incomeImage.setImageResource(R.drawable.ic_reports);
                supportImage.setImageResource(R.drawable.ic_support);
                userProfileImage.setImageResource(R.drawable.ic_user_profile);

                startServiceText.setTextColor(ContextCompat.getColor(this , R.color.colorGreen));
                incomeText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                supportText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                userProfileText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));

                // setCurrentItem(int) scrolls smoothly once the pager has been laid out. When the
                // scroll settles, the listener calls selectTab again with goToPage false and
                // repaints the same tab once more.
                if( goToPage )
                {
                    viewPager.setCurrentItem(startServiceTab);
                }

                break;
            }
            case profileTab : {
                startServiceImage.setImageResource(R.drawable.ic_request_delivery);
                incomeImage.setImageResource(R.drawable.ic_reports);
                supportImage.setImageResource(R.drawable.ic_support);
                userProfileImage.setImageResource(R.drawable.ic_user_profile_selected);

                startServiceText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                incomeText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                supportText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                userProfileText.setTextColor(ContextCompat.getColor(this , R.color.colorGreen));

                if( goToPage )
                {
                    viewPager.setCurrentItem(profileTab);
                }

                break;
            }
            case supportTab : {
                startServiceImage.setImageResource(R.drawable.ic_request_delivery);
                incomeImage.setImageResource(R.drawable.ic_reports);
                supportImage.setImageResource(R.drawable.ic_support_selected);
                userProfileImage.setImageResource(R.drawable.ic_user_profile);

                startServiceText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                incomeText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                supportText.setTextColor(ContextCompat.getColor(this , R.color.colorGreen));
                userProfileText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));

                if( goToPage )
                {
                    viewPager.setCurrentItem(supportTab);
                }

                break;
            }
            case incomeTab : {
                startServiceImage.setImageResource(R.drawable.ic_request_delivery);
                incomeImage.setImageResource(R.drawable.ic_reports_selected);
                supportImage.setImageResource(R.drawable.ic_support);
                userProfileImage.setImageResource(R.drawable.ic_user_profile);

                startServiceText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                incomeText.setTextColor(ContextCompat.getColor(this , R.color.colorGreen));
                supportText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));
                userProfileText.setTextColor(ContextCompat.getColor(this , R.color.colorWhite));

                if( goToPage )
                {
                    viewPager.setCurrentItem(incomeTab);
                }

                break;
            }

            default:break;
        }
    }

    /**
     * Expects a data list with at least one entry, which loadImportantMessages checks; the log
     * reads entry 0. The dialog is built every time but displayed only while isVisible is true, so
     * a message that arrives while the screen is hidden is not shown.
     */
    private void showImportantMessage(MessagesResponse response)
    {
        G.log(activityName , "GetImportantMessage  Got : " + response.getData().get(0).getMessage() );

        ImportantMessageDialog.MessageListener listener = new ImportantMessageDialog.MessageListener()
        {
            @Override
            public void onSubmit(String messageId)
            {
                // Submitting the dialog acknowledges the message through sendMessageAck, using the
                // id the dialog passes back.
                sendMessageAck(messageId);
            }
        };
        ImportantMessageDialog dialog = new ImportantMessageDialog(this);
        if (isVisible) {
            dialog.display(listener, response);
        }
    }

    /**
     * Reports to the important-messages service that a message was seen. Apart from the log and
     * showNetworkErrorIfNeeded on a connection failure, no outcome changes anything here and
     * nothing is retried.
     */
    private void sendMessageAck(String id)
    {
        final MessageRequest request = new MessageRequest();
        request.setMessageId(id);

        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<ResultResponse> call = factory.createImportantMessagesService().acknowledgeMessage(request);
        messageAckCall = new Callback<ResultResponse>()
        {
            @Override
            public void onResponse(final Call<ResultResponse> call, Response<ResultResponse> response)
            {
                if ( response.isSuccessful() )
                {
                    ResultResponse responseResult = response.body();
                    // equals is called on the result, so a null result field would throw
                    // NullPointerException here.
                    if( responseResult.getResult().equals("200") )
                    {
                        G.log(activityName , "important message ack send successfully , message id : "
                                + request.getMessageId());
                    }
                } else {
                    StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                            getResources().getString(R.string.important_messages_url));
                    G.log(activityName , "getOptionSupportTell not successful. message: type: " + responseErr.getResult()
                            + " description : " + responseErr.getMessage() + "  response code : " + response.code() + " message : " + response.message() );
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t)
            {
                // failure! server connection failed;
                showNetworkErrorIfNeeded();
                G.log(activityName , "getOptionSupportTell call failure! : " + t.getMessage() );
            }
        };
        call.enqueue(messageAckCall);
    }

    /**
     * Called from the profile listener with the referrer code that the profile fragment supplies.
     */
    private void openFreeCredit(String referrerCode)
    {
        Intent intent = new Intent(ActMain.this , ActFreeCredit.class);
        intent.putExtra( getResources().getString(R.string.userReferrerCodeExtra) , referrerCode );
        startActivity(intent);
    }

    /**
     * Sends the credit to the top-up screen as a string, along with ActMain as the origin.
     */
    private void openIncreaseCredit(String userCurrentCredit)
    {
        Intent intent = new Intent(ActMain.this , ActIncreaseCredit.class);
        intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                getResources().getString(R.string.ActMain) );
        intent.putExtra( getResources().getString(R.string.userCurrentCreditExtra) , userCurrentCredit );
        startActivity(intent);
    }

    /**
     * Opens ActOrderReport for one order, tagged with ActMain as the origin. checkRate uses it for
     * the first unrated order.
     */
    private void openOrderReport(String orderId)
    {
        G.log(activityName , "had Unrated order : " + orderId );
        Intent intent = new Intent(ActMain.this , ActOrderReport.class);
        intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
        intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                getResources().getString(R.string.ActMain) );
        startActivity(intent);
    }

    /**
     * Resumes an order on ActSearchPeyk. The searching branch of loadOrders calls it with the
     * first order returned.
     */
    private void openSearchPeyk(String orderId)
    {
        Intent intent = new Intent(ActMain.this , ActSearchPeyk.class);
        intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                getResources().getString(R.string.ActMain) );
        intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
        startActivity(intent);
    }

    /**
     * Order matters here. Views are bound and listeners set first, then connectGoogleApi runs,
     * then setupViewPager creates orderPagerAdapter, which the later callbacks use without null
     * checks. Then selectTab marks the start-service tab and opens its page.
     */
    private void initViews()
    {
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        incomeLayout = (ViewGroup) findViewById(R.id.lytIncome);
        userProfileLayout = (ViewGroup) findViewById(R.id.lytUserProfile);
        supportLayout = (ViewGroup) findViewById(R.id.lytSupport);
        startServiceLayout = (ViewGroup) findViewById(R.id.lytStartService);

        incomeLayout.setOnClickListener(this);
        userProfileLayout.setOnClickListener(this);
        supportLayout.setOnClickListener(this);
        startServiceLayout.setOnClickListener(this);

        incomeImage = (ImageView) findViewById(R.id.imgIncome);
        userProfileImage = (ImageView) findViewById(R.id.imgUserProfile);
        supportImage = (ImageView) findViewById(R.id.imgSupport);
        startServiceImage = (ImageView) findViewById(R.id.imgStartService);
        giftImage = (GifImageView) findViewById(R.id.gift);

        incomeText = (TextView) findViewById(R.id.txtIncome);
        userProfileText = (TextView) findViewById(R.id.txtUserProfile);
        supportText = (TextView) findViewById(R.id.txtSupport);
        startServiceText = (TextView) findViewById(R.id.txtStartService);

        giftImage.setOnClickListener(this);

        connectGoogleApi();
        setupViewPager();
        selectTab(startServiceTab , true);

        // The three history lists are requested 1000 ms later through G.handler.postDelayed.
        // loadOrders looks up their fragments through the adapter at the moment it runs, and it
        // skips the UI updates for any fragment it cannot find.
        G.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeDoing) , 0);
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeDone) , 0);
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeCanceled) , 0);
            }
        } , 1000);

        // The searching request needs no fragment, so it runs at once. Its reply may open
        // ActSearchPeyk or lead to checkRate.
        loadOrders(getResources().getInteger(R.integer.orderHistoryTypeSearching) , 0);
        loadUserProperties();
        loadSupportTells();
        loadImportantMessages();

        // Runs last, so the font reaches the views already under rootLayout when it is called.
        applyFont();
    }

    /**
     * Builds and connects a location-services GoogleApiClient only while G.appReady is false. The
     * outcome is written back to G.appReady: true on connect, or false plus the Play Services
     * dialog on failure. checkLocationAndOrder and the gift click both read that flag, so until a
     * connection succeeds they show the dialog instead of going on.
     */
    private void connectGoogleApi()
    {
        if ( !G.appReady )
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            G.appReady = false;
                            showPlayServicesDialog();
                        }
                    })
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            G.appReady = true;
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
    }

    /**
     * Applies the font named by fontIranSansName to the view tree under rootLayout.
     */
    private void applyFont()
    {
        new FontApplier().applyFont(this , rootLayout , getResources().getString(R.string.fontIranSansName));
    }

    /**
     * Builds three listeners that route fragment actions back into this activity, creates the
     * adapter, and installs a page-change listener that keeps the tab bar in step with swipes.
     */
    private void setupViewPager()
    {
        // Profile actions: logout, credit top-up, addresses, free credit, gift cards, and a retry
        // that requests the user properties again after the fragment's error state.
        final ProfileListener profileListener = new ProfileListener()
        {
            @Override
            public void onLogOut()
            {
                logOut();
            }
            @Override
            public void onIncreaseCredit(String credit)
            {
                openIncreaseCredit(credit);
            }

            @Override
            public void onManageAddresses()
            {
                openAddresses();
            }
            @Override
            public void onFreeCredit(String referrerCode)
            {
                openFreeCredit(referrerCode);
            }
            @Override
            public void onGiftCards()
            {
                openGiftCards();
            }

            @Override
            public void onRetry()
            {
                loadUserProperties();
            }
        };
        // History actions: loading the doing, done or canceled orders for a given position,
        // starting a new order, and opening the right screen for a clicked order.
        final ServiceListener serviceListener = new ServiceListener()
        {
            @Override
            public void onNewOrder()
            {
                selectTab(startServiceTab , true);
            }

            @Override
            public void onLoadDoingOrders(int position)
            {
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeDoing)  , position);
            }

            @Override
            public void onDoingOrderClick(OrdersResponse responseResult, final int position, final String orderId)
            {
                // A deliveryId that is null or "0" counts as unassigned and goes back to
                // ActSearchPeyk; any other value goes to ActTrackPeyk. Both tag the doing-history
                // tab as the origin. The list lookup throws if position is outside the response's
                // order list.
                if( responseResult.getData().getOrders().get(position).getDeliveryId() == null
                        || responseResult.getData().getOrders().get(position).getDeliveryId().equals("0") )
                {
                    G.log(activityName , "clicked on doing : " + orderId + " no delivery assigned");
                    Intent intent = new Intent(ActMain.this , ActSearchPeyk.class);
                    intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
                    intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                            getResources().getString(R.string.FrgTabHistoryDoing) );
                    startActivity(intent);
                } else {
                    // The parsed deliveryId only feeds the log line. A value that is not a decimal
                    // integer makes Integer.parseInt throw NumberFormatException before any
                    // activity starts.
                    int deliveryId = Integer.parseInt(responseResult.getData().getOrders().get(position).getDeliveryId());
                    G.log(activityName , "clicked on doing : " + orderId + " delivery" + deliveryId +  "assigned");
                    Intent intent = new Intent(ActMain.this , ActTrackPeyk.class);
                    intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
                    intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                            getResources().getString(R.string.FrgTabHistoryDoing) );
                    startActivity(intent);
                }
            }

            @Override
            public void onLoadDoneOrders(int position)
            {
                loadOrders( getResources().getInteger(R.integer.orderHistoryTypeDone)  , position);
            }

            @Override
            public void onDoneOrderClick(OrdersResponse responseResult, int position, final String orderId)
            {
                G.log(activityName , "clicked on : " + orderId );
                Intent intent = new Intent(ActMain.this , ActOrderReport.class);
                intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
                intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                        getResources().getString(R.string.FrgTabHistoryDone) );
                // The clicked position travels as historyPositionExtra. onCreate reads the same
                // key back when the launching activity is ActOrderReport.
                intent.putExtra( getResources().getString(R.string.historyPositionExtra) , position );
                startActivity(intent);
            }

            @Override
            public void onLoadCanceledOrders(int position)
            {
                loadOrders( getResources().getInteger(R.integer.orderHistoryTypeCanceled)  , position);
            }

            @Override
            public void onCanceledOrderClick(OrdersResponse responseResult, int position, final String orderId)
            {
                G.log(activityName , "clicked on : " + orderId );
                Intent intent = new Intent(ActMain.this , ActOrderReport.class);
                intent.putExtra( getResources().getString(R.string.orderIdExtra) , orderId );
                intent.putExtra( getResources().getString(R.string.activityCameFromExtra) ,
                        getResources().getString(R.string.FrgTabHistoryCanceled) );
                // This is the same extra as for done orders; only the origin tag differs, naming
                // the canceled-history tab.
                intent.putExtra( getResources().getString(R.string.historyPositionExtra) , position );
                startActivity(intent);
            }
        };
        // Refresh starts the new-order flow and always stops the new-order page's loading indicator
        // after 2 s, whatever that flow does.
        final RefreshListener refreshListener = new RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                checkLocationAndOrder();

                G.handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        orderPagerAdapter.getNewOrderFragment().hideProgress();
                    }
                } , 2000);
            }
        };

        // The adapter is created now, but the three listeners are handed to it only 500 ms later
        // through G.handler.postDelayed.
        orderPagerAdapter = new TabPagerAdapter( getSupportFragmentManager() );
        G.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                orderPagerAdapter.setProfileListener(profileListener);
                orderPagerAdapter.setOrderHistoryListener(serviceListener);
                orderPagerAdapter.setNewOrderListener(refreshListener);

            }
        }, 500);

        viewPager = (ViewPager) findViewById(R.id.vpgMainFragments);
        viewPager.setAdapter(orderPagerAdapter);
        // The tab bar uses pages 0 to 3, so a limit of 4 keeps every page alive once it has been
        // created instead of destroying pages off-screen.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Only when the pager comes to rest (idle) is the tab bar resynced from its
                // current page. goToPage is false so the page is not set again.
                if( state == ViewPager.SCROLL_STATE_IDLE )
                {
                    selectTab(viewPager.getCurrentItem() , false);
                }
            }
        });
    }

    /**
     * Fetches key/value options and saves three of them into PrefsManager, matching each key
     * against a string resource: supportTellKey, shareTextKey and shareTextWithLinkKey. Other keys
     * are ignored, and results other than "200" change nothing.
     */
    private void loadSupportTells()
    {
        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<OptionsResponse> call = factory.createSupportService().fetchSupportOptions();
        supportTellsCall = new Callback<OptionsResponse>()
        {
            @Override
            public void onResponse(final Call<OptionsResponse> call, Response<OptionsResponse> response)
            {
                if ( response.isSuccessful() )
                {
                    OptionsResponse responseResult = response.body();
                    if( responseResult.getResult().equals("200") )
                    {
                        G.log(activityName , "supportTell Got : " + responseResult.getData().size() );

                        PrefsManager prefs = new PrefsManager(ActMain.this);
                        for ( OptionItem item : responseResult.getData() )
                        {
                            // equals is called on item.getKey(), so an option with a null key
                            // throws NullPointerException and stops the loop partway.
                            if( item.getKey().equals( getResources().getString(R.string.supportTellKey)) )
                            {
                                prefs.setSupportTell(item.getValue());
                            } else if( item.getKey().equals( getResources().getString(R.string.shareTextKey)) )
                            {
                                prefs.setShareText(item.getValue());
                            } else if( item.getKey().equals( getResources().getString(R.string.shareTextWithLinkKey)) )
                            {
                                prefs.setShareTextWithLink(item.getValue());
                            }
                        }
                    }
                } else {
                    StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                            getResources().getString(R.string.options_base_url));
                    G.log(activityName , "getOptionSupportTell not successful. message: type: " + responseErr.getResult()
                            + " description : " + responseErr.getMessage() + "  response code : " + response.code() + " message : " + response.message() );
                }
            }

            @Override
            public void onFailure(Call<OptionsResponse> call, Throwable t)
            {
                // failure! server connection failed;
                showNetworkErrorIfNeeded();
                G.log(activityName , "getOptionSupportTell call failure! : " + t.getMessage() );
            }
        };
        call.enqueue(supportTellsCall);
    }

    /**
     * Fetches important messages. A dialog is shown only for result "200" with a non-null,
     * non-empty list, and its submit sends the acknowledgement through sendMessageAck.
     */
    private void loadImportantMessages()
    {
        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<MessagesResponse> call = factory.createImportantMessagesService().fetchMessages();
        importantMessagesCall = new Callback<MessagesResponse>()
        {
            @Override
            public void onResponse(final Call<MessagesResponse> call, Response<MessagesResponse> response)
            {
                if ( response.isSuccessful() )
                {
                    MessagesResponse responseResult = response.body();

                    // The result is compared with equals, so a null result field would throw
                    // NullPointerException before the data check.
                    if( responseResult.getResult().equals("200") )
                    {
                        if( responseResult.getData() != null && responseResult.getData().size() > 0 )
                        {
                            showImportantMessage(responseResult);
                        }
                    }
                } else {
                    StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                            getResources().getString(R.string.important_messages_url));
                    G.log(activityName , "GetImportantMessage  not successful. message: type: " + responseErr.getResult()
                            + " description : " + responseErr.getMessage() + "  response code : " + response.code() + " message : " + response.message() );
                }
            }

            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable t)
            {
                // failure! server connection failed;
                showNetworkErrorIfNeeded();
                G.log(activityName , "GetImportantMessage  call failure! : " + t.getMessage() );
            }
        };
        call.enqueue(importantMessagesCall);
    }

    /**
     * Gate for starting a new order, checked in this order: fine-location permission first, then
     * G.appReady. Without permission it only asks, and onRequestPermissionsResult calls back in
     * here on a grant. With permission but no Google API connection, it shows the Play Services
     * dialog.
     */
    private void checkLocationAndOrder()
    {
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            if( G.appReady )
            {
                startActivity(new Intent(this , ActNewOrder.class));
            } else {
                showPlayServicesDialog();
            }
        }
    }

    /**
     * Offers the gift using the title and description stored in giftInfo. Choosing to get it opens
     * ActGetGift, and choosing not now does nothing. Nothing is shown while isVisible is false.
     */
    private void claimGift()
    {
        GiftDialog.GiftDialogListener listener = new GiftDialog.GiftDialogListener()
        {
            @Override
            public void onNotNow()
            {

            }

            @Override
            public void onGetGift()
            {
                startActivity(new Intent(ActMain.this , ActGetGift.class));
            }
        };
        if(isVisible)
        {
            GiftDialog dialog = new GiftDialog(ActMain.this , listener
                    , giftInfo.getData().getTitle()
                    , giftInfo.getData().getDescription());
            dialog.showDialog();
        }
    }

    /**
     * Asks whether to get Google Play Services: Yes opens its store page, and No stops the
     * new-order page's loading indicator. Nothing is shown while isVisible is false.
     */
    private void showPlayServicesDialog()
    {
        GooglePlayServiceDialog.GooglePlayServiceListener listener = new GooglePlayServiceDialog.GooglePlayServiceListener()
        {
            @Override
            public void onYes()
            {
                openPlayStore();
            }

            @Override
            public void onNo()
            {
                // Both checks are needed because the adapter, or its new-order fragment, may not
                // exist yet when this dialog is answered.
                if( orderPagerAdapter != null && orderPagerAdapter.getNewOrderFragment() != null )
                {
                    orderPagerAdapter.getNewOrderFragment().hideProgress();
                }
            }
        };
        if(isVisible)
        {
            GooglePlayServiceDialog dialog = new GooglePlayServiceDialog(ActMain.this , listener );
            dialog.showDialog();
        }
    }

    /**
     * Tries the store app's market URI first. It falls back to the web store page when no
     * installed activity handles that URI and ActivityNotFoundException is thrown.
     */
    private void openPlayStore()
    {
        String packageName = getResources().getString(R.string.googlePlayServicePackageName);
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
        catch (ActivityNotFoundException exception)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Opens address management; reached from the profile listener.
     */
    private void openAddresses()
    {
        startActivity(new Intent(this , ActManageAddresses.class));
    }

    /**
     * Opens gift-card management; reached from the profile listener.
     */
    private void openGiftCards()
    {
        startActivity(new Intent(this , ActManageGiftCards.class));
    }

    /**
     * Requests the listed user fields and passes the result to the profile fragment. Result 200
     * calls showProfile. Results 400 and 403, an error status and a connection failure call
     * showError and show a toast. Any other result leaves the fragment unchanged.
     */
    private void loadUserProperties()
    {
        // The requested fields are appended to the propertiesUser prefix as one comma-separated
        // list: charge, fullname, image_url, code and mobile.
        final String properties = getResources().getString(R.string.propertiesUser)
                + "charge,fullname,image_url,code,mobile";

        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<UserPropertiesResponse> call = factory.createUserService().fetchUser(properties);
        userPropertiesCall = new Callback<UserPropertiesResponse>()
        {
            @Override
            public void onResponse(final Call<UserPropertiesResponse> call, Response<UserPropertiesResponse> response)
            {
                if ( response.isSuccessful() )
                {
                    UserPropertiesResponse responseResult = response.body();
                    G.log(activityName , "responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult())
                    {
                        case "200":
                            // getProfileFragment is not null-checked here. The profile fragment
                            // must already exist when any of these branches runs.
                            orderPagerAdapter.getProfileFragment().showProfile(responseResult);
                            G.log(activityName , "userCredit: "+ responseResult.getData().getCredit() );
                            break;
                        case "400":
                            orderPagerAdapter.getProfileFragment().showError();
                            new ToastHelper().showToast(ActMain.this, responseResult.getMessage());
                            break;
                        case "403":
                            orderPagerAdapter.getProfileFragment().showError();
                            new ToastHelper().showToast(ActMain.this, responseResult.getMessage());
                            break;

                        default:
                            break;

                    }
                } else {
                    StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                            getResources().getString(R.string.users_base_url));
                    orderPagerAdapter.getProfileFragment().showError();
                    G.log(activityName , "userProperties not successful. message: type: " + responseErr.getResult()
                            + " description : " + responseErr.getMessage() + " message : " + response.message() );
                    new ToastHelper().showToast(ActMain.this, responseErr.getMessage());
                }
            }

            @Override
            public void onFailure(Call<UserPropertiesResponse> call, Throwable t)
            {
                orderPagerAdapter.getProfileFragment().showError();

                // failure! server connection failed;
                showNetworkErrorIfNeeded();
                G.log(activityName , "call failure! : " + t.getMessage() );
                new ToastHelper().showToast(ActMain.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        call.enqueue(userPropertiesCall);
    }

    /**
     * Logs the user out on the server. Only result 200 leaves the screen, through goToSplash.
     * Results 400 and 403 and an error status show a toast with the server message and stay. The
     * wait dialog is displayed only while visible.
     */
    private void logOut()
    {
        if( isVisible )
        {
            pleaseWaitDialog.display();
        }
        ApiFactory factory = new ApiFactory(ActMain.this);
        Call<LogoutResponse> call = factory.createUserService().logout();
        logOutCall = new Callback<LogoutResponse>()
        {
            @Override
            public void onResponse(final Call<LogoutResponse> call, Response<LogoutResponse> response)
            {
                // Both callbacks dismiss the wait dialog first, whether or not it was displayed.
                pleaseWaitDialog.dismiss();

                if ( response.isSuccessful() )
                {
                    LogoutResponse responseResult = response.body();
                    G.log(activityName , "responseResult : " + responseResult.getResult());
                    switch (responseResult.getResult())
                    {
                        case "200":
                            goToSplash();
                            break;
                        case "400":
                            new ToastHelper().showToast(ActMain.this, responseResult.getMessage());
                            break;
                        case "403":
                            new ToastHelper().showToast(ActMain.this, responseResult.getMessage());
                            break;

                        default:
                            break;

                    }
                } else {
                    StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                            getResources().getString(R.string.users_base_url));
                    G.log(activityName , "LogOut not successful. message: type: " + responseErr.getResult()
                            + " description : " + responseErr.getMessage() + " message : " + response.message() );
                    new ToastHelper().showToast(ActMain.this, responseErr.getMessage());
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable t)
            {
                pleaseWaitDialog.dismiss();

                // failure! server connection failed;
                showNetworkErrorIfNeeded();
                G.log(activityName , "call failure! : " + t.getMessage() );
                new ToastHelper().showToast(ActMain.this, getResources().getString(R.string.toastConnectionError));
            }
        };
        call.enqueue(logOutCall);
    }

    /**
     * finish() after starting ActSplash removes this screen from the back stack, so back from the
     * splash flow cannot return to this screen.
     */
    private void goToSplash()
    {
        startActivity(new Intent(ActMain.this , ActSplash.class));
        finish();
    }

    /**
     * Requests the orders of one type at a given position. type picks both the URL suffix and the
     * branch that handles the reply. position comes from the listeners and goes back to the
     * fragments on success. The URL is the getAllOrders prefix, position, a slash and type:
     * position 20 with type 7 gives the prefix followed by "20/7".
     */
    public void loadOrders(int type , final int position)
    {
        DoingOrdersFragment doingFragment = null;
        DoneOrdersFragment doneFragment = null;
        CanceledHistoryFragment canceledFragment = null;
        // The target fragments are looked up now, when the request is made, and captured as
        // finals. If the adapter or its orders fragment does not exist yet, the targets stay null
        // and the branch below only logs, skipping every UI update.
        if( orderPagerAdapter != null )
        {
            G.log(activityName , "adapter is not null");
            OrderHistoryFragment frgOrderHistory = orderPagerAdapter.getOrdersFragment();
            if( frgOrderHistory != null )
            {
                G.log(activityName , "frgOrderHistory is not null");
                doingFragment = frgOrderHistory.getDoingFragment();
                doneFragment = frgOrderHistory.getDoneFragment();
                canceledFragment = frgOrderHistory.getCanceledFragment();
            } else {
                G.log(activityName , "fragments are null");
            }
        } else {
            G.log(activityName , "fragments are null");
        }

        final CanceledHistoryFragment canceledTarget = canceledFragment;
        final DoingOrdersFragment doingTarget = doingFragment;
        final DoneOrdersFragment doneTarget = doneFragment;

        final int requestType = type;

        String url = getResources().getString(R.string.getAllOrders) + String.valueOf(position)
                + "/" + String.valueOf(type);
        // Only the literal type codes 2, 5, 6 and 7 start a request; any other value falls to
        // default and does nothing. Callers pass R.integer values, so those resources must resolve
        // to these codes for a request to be made.
        switch (type)
        {
            // Code 2 drives no fragment. A 200 with at least one order resumes the first order on
            // ActSearchPeyk. Results 400 and 403, an error status or a connection failure hand
            // over to checkRate. A 200 with an empty list does neither.
            case 2 : {
                ApiFactory factory = new ApiFactory(this);
                Call<OrdersResponse> call = factory.createOrderService().fetchOrders(url);
                searchingOrdersCall = new Callback<OrdersResponse>()
                {
                    @Override
                    public void onResponse(final Call<OrdersResponse> call, Response<OrdersResponse> response)
                    {
                        if ( response.isSuccessful() )
                        {
                            OrdersResponse ordersResponse = response.body();
                            G.log(activityName, "responseResult : " + ordersResponse.getResult());
                            switch (ordersResponse.getResult())
                            {
                                case "200":
                                    if( ordersResponse.getData().getOrders().size() > 0 )
                                    {
                                        openSearchPeyk(ordersResponse.getData().getOrders().get(0).getId());
                                    }
                                    break;
                                case "400":
                                    checkRate();
                                    break;
                                case "403":
                                    checkRate();
                                    break;

                                default:
                                    break;

                            }
                        } else {
                            StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                                    getResources().getString(R.string.orders_base_url));
                            G.log(activityName , requestType  + " not successful. message: type: " + responseErr.getResult()
                                    + " description : " + responseErr.getMessage() + " message : " + response.message() );
                            checkRate();
                        }
                    }

                    @Override
                    public void onFailure(Call<OrdersResponse> call, Throwable t)
                    {
                        // failure! server connection failed;
                        G.log(activityName , requestType  + " call failure! : " + t.getMessage() );
                        showNetworkErrorIfNeeded();

                        checkRate();
                    }
                };
                call.enqueue(searchingOrdersCall);
                break;
            }
            // Code 5 feeds canceledTarget. Result 200 passes the orders and position to
            // onOrdersLoaded, and 400 shows the empty state. Result 403, an error status or a
            // connection failure only end its refresh.
            case 5 : {
                ApiFactory factory = new ApiFactory(this);
                Call<OrdersResponse> call = factory.createOrderService().fetchOrders(url);
                canceledOrdersCall = new Callback<OrdersResponse>()
                {
                    @Override
                    public void onResponse(final Call<OrdersResponse> call, Response<OrdersResponse> response)
                    {
                        if ( response.isSuccessful() )
                        {
                            OrdersResponse ordersResponse = response.body();
                            G.log(activityName , "responseResult : " + ordersResponse.getResult());
                            switch (ordersResponse.getResult())
                            {
                                case "200":

                                    if( canceledTarget != null )
                                    {
                                        canceledTarget.onOrdersLoaded(ordersResponse , position);
                                    }

                                    // The size log checks the order list for null, but
                                    // onOrdersLoaded above already received the response either
                                    // way.
                                    if( ordersResponse.getData().getOrders() != null )
                                    {
                                        G.log(activityName , requestType  + " got successfully. length of array is : "
                                                + ordersResponse.getData().getOrders().size());
                                    }

                                    break;
                                case "400":

                                    if( canceledTarget != null )
                                    {
                                        canceledTarget.showEmpty();
                                    }
                                    break;
                                case "403":

                                    if( canceledTarget != null )
                                    {
                                        canceledTarget.onRefreshFinished();
                                    }

                                    break;
                                default:
                                    break;

                            }
                        } else {
                            StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                                    getResources().getString(R.string.orders_base_url));
                            G.log(activityName , requestType  + " not successful. message: type: " + responseErr.getResult()
                                    + " description : " + responseErr.getMessage() + " message : " + response.message() );

                            if( canceledTarget != null )
                            {
                                canceledTarget.onRefreshFinished();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OrdersResponse> call, Throwable t)
                    {
                        // failure! server connection failed;
                        G.log(activityName , requestType  + " call failure! : " + t.getMessage() );
                        showNetworkErrorIfNeeded();

                        if( canceledTarget != null )
                        {
                            canceledTarget.onRefreshFinished();
                        }
                    }
                };
                call.enqueue(canceledOrdersCall);
                break;
            }
            // Code 6 feeds doingTarget. Result 200 goes to onOrdersReceived with the position and
            // 400 goes to showEmpty. Result 403, an error status or a connection failure go to
            // showError.
            case 6 : {
                ApiFactory factory = new ApiFactory(this);
                Call<OrdersResponse> call = factory.createOrderService().fetchOrders(url);
                doingOrdersCall = new Callback<OrdersResponse>()
                {
                    @Override
                    public void onResponse(final Call<OrdersResponse> call, Response<OrdersResponse> response)
                    {
                        if ( response.isSuccessful() )
                        {
                            OrdersResponse ordersResponse = response.body();
                            G.log(activityName , "responseResult : " + ordersResponse.getResult());
                            switch (ordersResponse.getResult())
                            {
                                case "200":

                                    if( doingTarget != null )
                                    {
                                        doingTarget.onOrdersReceived(ordersResponse , position);
                                    }

                                    break;
                                case "400":

                                    if( doingTarget != null )
                                    {
                                        doingTarget.showEmpty();
                                    }
                                    break;
                                case "403":

                                    if( doingTarget != null )
                                    {
                                        doingTarget.showError();
                                    }
                                    break;

                                default:
                                    break;

                            }
                        } else {
                            StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                                    getResources().getString(R.string.orders_base_url));
                            G.log(activityName , requestType  + " not successful. message: type: " + responseErr.getResult()
                                    + " description : " + responseErr.getMessage() + " message : " + response.message() );

                            if( doingTarget != null )
                            {
                                doingTarget.showError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OrdersResponse> call, Throwable t)
                    {
                        // failure! server connection failed;
                        G.log(activityName , requestType  + " call failure! : " + t.getMessage() );
                        showNetworkErrorIfNeeded();

                        if( doingTarget != null )
                        {
                            doingTarget.showError();
                        }
                    }
                };
                call.enqueue(doingOrdersCall);
                break;
            }
            // Code 7 feeds doneTarget with the same mapping as code 6, plus a size log when the
            // order list is non-null.
            case 7 : {
                ApiFactory factory = new ApiFactory(this);
                Call<OrdersResponse> call = factory.createOrderService().fetchOrders(url);
                doneOrdersCall = new Callback<OrdersResponse>()
                {
                    @Override
                    public void onResponse(final Call<OrdersResponse> call, Response<OrdersResponse> response)
                    {
                        if ( response.isSuccessful() )
                        {
                            OrdersResponse ordersResponse = response.body();
                            G.log(activityName , "responseResult : " + ordersResponse.getResult());
                            switch (ordersResponse.getResult())
                            {
                                case "200":

                                    if( doneTarget != null )
                                    {
                                        doneTarget.onOrdersReceived(ordersResponse , position);
                                    }

                                    if( ordersResponse.getData().getOrders() != null )
                                    {
                                        G.log(activityName , requestType  + " got successfully. length of array is : "
                                                + ordersResponse.getData().getOrders().size());
                                    }

                                    break;
                                case "400":
                                    if( doneTarget != null )
                                    {
                                        doneTarget.showEmpty();
                                    }
                                    break;
                                case "403":
                                    if( doneTarget != null )
                                    {
                                        doneTarget.showError();
                                    }
                                    break;

                                default:
                                    break;

                            }
                        } else {
                            StatusResponse responseErr = ApiHelper.parseError(response, ActMain.this,
                                    getResources().getString(R.string.orders_base_url));
                            G.log(activityName , requestType  + " not successful. message: type: " + responseErr.getResult()
                                    + " description : " + responseErr.getMessage() + " message : " + response.message() );

                            if( doneTarget != null )
                            {
                                doneTarget.showError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OrdersResponse> call, Throwable t)
                    {
                        // failure! server connection failed;
                        G.log(activityName , requestType  + " call failure! : " + t.getMessage() );
                        showNetworkErrorIfNeeded();

                        if( doneTarget != null )
                        {
                            doneTarget.showError();
                        }
                    }
                };
                call.enqueue(doneOrdersCall);

                break;
            }

            default: break;
        }
    }

    /**
     * Shows GiftOrderedDialog with the gift title saved by loadGiftInfo and the given text as its
     * link. The gift click passes the gift's on-hold message here. Closing the dialog needs no
     * action, and nothing is shown while isVisible is false.
     */
    void showShareDialog(String link)
    {
        GiftOrderedDialog.GiftOrderedListener listener = new GiftOrderedDialog.GiftOrderedListener() {
            @Override
            public void onGotIt() {

            }
        };
        GiftOrderedDialog dialog = null;
        if (isVisible) {
            PrefsManager prefs = new PrefsManager(ActMain.this);
            dialog = new GiftOrderedDialog(ActMain.this, listener, prefs.getGiftTitle() , link);
            dialog.showDialog();
        }
    }

    /**
     * Asks for fine location. The answer comes back in onRequestPermissionsResult under
     * locationRequestCode, whether the request came from the new-order flow or from the gift
     * click.
     */
    public void requestLocationPermission(){
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
    }

    /**
     * Time of the previous back press in milliseconds, used for the double-press exit; 0 means
     * there has been none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Back first returns to the start-service tab from any other page. On that tab, a second press
     * within 2000 ms of the previous one finishes the activity; otherwise an exit-hint toast
     * appears.
     */
    @Override
    public void onBackPressed()
    {
        if( viewPager.getCurrentItem() != startServiceTab )
        {
            selectTab(startServiceTab , true);
        } else {
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                finish();
            } else {
                ToastHelper toastHelper = new ToastHelper();
                toastHelper.showToast(this, getResources().getString(R.string.toastExitAlert));
            }
        }

        // Updated on every press, including one that only switched tabs. Example: back at t=10,000
        // ms on the income tab switches to start service. Back again at 11,500 ms finds 10,000 +
        // 2000 > 11,500 and finishes without a toast.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * The tab layouts call selectTab with goToPage true. The gift image acts only after
     * loadGiftInfo has stored a response, and it runs the same permission and G.appReady checks as
     * checkLocationAndOrder before choosing a dialog.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.lytIncome: {
                selectTab(incomeTab, true);
                break;
            }
            case R.id.lytStartService: {
                selectTab(startServiceTab, true);
                break;
            }
            case R.id.lytSupport: {
                selectTab(supportTab, true);
                break;
            }
            case R.id.lytUserProfile: {
                selectTab(profileTab, true);
                break;
            }
            case R.id.gift: {
                if( giftInfo != null )
                {
                    int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        requestLocationPermission();
                    } else {
                        if( G.appReady )
                        {
                            // A status of 5 shows the share dialog with the on-hold message; any other
                            // status offers the gift claim dialog.
                            if( giftInfo.getData().getStatus() == 5 )
                            {
                                showShareDialog(giftInfo.getData().getOnholdMessage());
                            } else {
                                claimGift();
                            }
                        } else {
                            showPlayServicesDialog();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * setContentView must come before initViews, because initViews binds every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // When the extra is missing, "from start" is used; when there are no extras at all,
            // activityCameFrom keeps the value it already had.
            activityCameFrom = extras.getString( getResources().getString(R.string.activityCameFromExtra) , "from start");
            G.log(activityName , "came from :" + activityCameFrom );

            // The history extras are read only when the origin is ActOrderReport; otherwise the
            // two fields keep their defaults, false and 0.
            if( activityCameFrom.equals( getResources().getString(R.string.ActOrderReport)) )
            {
                doneOrCanceledExtra = extras.getBoolean(
                        getResources().getString(R.string.doneOrCanceledHistoryStateExtra) );
                historyPosition = extras.getInt( getResources().getString(R.string.historyPositionExtra) );
            }
        }

        initViews();
    }

    /**
     * Clearing these fields drops this activity's references only: calls already enqueued keep
     * their own callbacks and can still run afterwards. The Google client is disconnected only if
     * connectGoogleApi built one.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        supportTellsCall = null;
        logOutCall = null;
        canceledOrdersCall = null;
        searchingOrdersCall = null;
        doneOrdersCall = null;
        userPropertiesCall = null;
        doingOrdersCall = null;
        checkRateCall = null;
        importantMessagesCall = null;
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    /**
     * A new intent reaching this existing instance re-requests the doing, done and canceled lists
     * 1000 ms later through G.handler. Searching orders and user properties are not reloaded here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // activityCameFrom still holds the value read in onCreate; the new intent's extras are not read here.
        G.log(activityName , " new Intent came from :" + activityCameFrom );

        G.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeDoing) , 0);
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeDone) , 0);
                loadOrders(getResources().getInteger(R.integer.orderHistoryTypeCanceled) , 0);

            }
        } , 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Example: a grant re-enters checkLocationAndOrder, which opens ActNewOrder if G.appReady
        // is true or shows the Play Services dialog otherwise. A grant after the gift click's
        // request takes this same path to the new-order check, not the gift dialogs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant re-runs checkLocationAndOrder, so the original action continues. A denial, or an
        // empty result array from a cancelled request, only stops the new-order page's loading
        // indicator.
        if (requestCode == locationRequestCode) {
            if( grantResults.length > 0
                    && grantResults[0] ==  PackageManager.PERMISSION_GRANTED ) {
                checkLocationAndOrder();
            } else {
                if( orderPagerAdapter != null && orderPagerAdapter.getNewOrderFragment() != null )
                {
                    orderPagerAdapter.getNewOrderFragment().hideProgress();
                }
            }
        }
    }

    /**
     * Runs on every start, including returns from other screens. giftImage is already bound
     * because onCreate ran initViews first. The icon is hidden, fetched again, and reappears only
     * if the new response qualifies.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        giftImage.setVisibility(View.INVISIBLE);
        loadGiftInfo();
    }
}
