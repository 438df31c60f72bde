/*
 * Shows the waiting screen while a courier is sought for one order, and moves on as soon as one is
 * assigned. startSearching plays the animation, registers a local broadcast receiver, starts a
 * delivery poll every 10 seconds and starts a countdown. A poll or broadcast that finds a delivery
 * opens ActTrackPeyk. When the countdown ends, a final check cancels the order if there is still
 * no delivery and then shows the no-delivery panel, from which the user can reorder or go back.
 * The shared flag canRequest gates polling and navigation. It is cleared when the tracking screen
 * opens, when a cancel is sent or when the activity is destroyed, and reOrder sets it again.
 */
package ir.sollavik.customer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;

import com.flurry.android.FlurryAgent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.CountdownTimer;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.ApiHelper;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.api.response.ReorderResponse;
import ir.sollavik.customer.api.response.DeliveriesCountResponse;
import ir.sollavik.customer.api.response.CancelOrderResponse;

public class ActSearchPeyk extends BaseActivity implements View.OnClickListener {

  /**
   * Each callback lives in a field while its call is in flight. onDestroy sets all three to null.
   */
  private Callback<CancelOrderResponse> cancelCallback;

  private Callback<DeliveriesCountResponse> checkCallback;

  private Callback<ReorderResponse> reorderCallback;

  private ViewGroup rootLayout;

  private ViewGroup noDeliveryContainer;

  private ViewGroup animContainer;

  private ImageView backButton;

  private Button reOrderButton;

  private SwipeButton cancelSlider;

  private TextView descriptionText;

  /**
   * The back key leaves the screen only while this is true.
   */
  private boolean noDeliveryShown;

  private String orderId;

  private BroadcastReceiver deliveryReceiver;


  private LottieAnimationView searchAnimation;

  /**
   * Scheduled polls and openTrackScreen both read this flag when they run. Once it is false,
   * pending work does nothing.
   */
  private boolean canRequest = true;

  /**
   * startSearching replaces this timer on each run. onDestroy stops it, which depends on initViews
   * having run in onCreate.
   */
  private CountdownTimer searchTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_peyk);
    // If there are no extras, orderId stays null and cancelOrder sends nothing.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      activityCameFrom = bundle.getString(getResources()
              .getString(R.string.activityCameFromExtra));
      orderId = bundle.getString(getResources()
              .getString(R.string.orderIdExtra));
    }
    initViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stopping the timer prevents its onFinish from starting a final check after destruction.
    // Clearing canRequest makes polls that are already posted do nothing.
    searchTimer.stop();
    canRequest = false;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveryReceiver);
    cancelCallback = null;
    checkCallback = null;
    reorderCallback = null;
  }

  public void initViews() {
    rootLayout = findViewById(R.id.lytRoot);
    animContainer = findViewById(R.id.lytAnimContainer);
    noDeliveryContainer = findViewById(R.id.lytNoDeliveryContainer);
    backButton = findViewById(R.id.imgBack);
    backButton.setOnClickListener(this);
    reOrderButton = findViewById(R.id.btnReOrder);
    reOrderButton.setOnClickListener(this);
    descriptionText = findViewById(R.id.txtSearchDescription);
    cancelSlider = findViewById(R.id.sldCancelOrder);
    cancelSlider.setOnStateChangeListener(new OnStateChangeListener() {
      @Override
      public void onStateChange(boolean active) {
        G.log(activityName, "cancel slide complete");
        FlurryAgent.logEvent(getResources().getString(R.string.flurryActSearchSlideCancelOrder), true);
        // The active argument is ignored, so any state change cancels the order. On success,
        // cancelOrder(false) goes to the main screen instead of the no-delivery panel.
        cancelOrder(false);
      }
    });
    searchAnimation = findViewById(R.id.anmSearch);
    startSearching();
    setupFonts();
  }

  /**
   * The broadcast action comes from the fcmDeliveryAssignmentExtra resource. Registering also
   * starts the polling chain, so a broadcast and a poll can both report the assignment. A reorder
   * registers again, so the receiver it replaces is unregistered first.
   */
  private void registerDeliveryReceiver(String orderId) {
    if (deliveryReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveryReceiver);
    deliveryReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The track screen is opened from a task posted to G.handler. openTrackScreen's flag check
        // means a poll and a broadcast cannot both launch it.
        G.handler.post(new Runnable() {
          @Override
          public void run() {
            openTrackScreen(orderId);
          }
        });
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(deliveryReceiver, new IntentFilter(getResources()
            .getString(R.string.fcmDeliveryAssignmentExtra)));
    scheduleOrderCheck();
  }

  private void openTrackScreen(String orderId) {
    // The first caller clears canRequest before launching. A later broadcast or poll is then
    // ignored, as is any call after a cancel.
    if (canRequest) {
      Intent intent = new Intent(this, ActTrackPeyk.class);
      intent.putExtra(getResources().getString(R.string.orderIdExtra), orderId);
      canRequest = false;
      startActivity(intent);
      finish();
    }
  }

  /**
   * cancelIfEmpty is true only for the final check when the countdown ends. The next poll is
   * scheduled before this request is even sent, so while canRequest holds, checks follow every 10
   * seconds however long the responses take. The request path is the getPropertyOrders string,
   * then orderId, then "/deliveries_".
   */
  private void checkDeliveries(boolean cancelIfEmpty) {
    if (canRequest) {
      scheduleOrderCheck();
    }
    String path = getResources().getString(R.string.getPropertyOrders) + orderId + "/" +
            "deliveries_";
    Call<DeliveriesCountResponse> call = new ApiFactory(this).createOrderService().fetchOrderDeliveries
            (path);
    checkCallback = new Callback<DeliveriesCountResponse>() {
      @Override
      public void onResponse(Call<DeliveriesCountResponse> call,
                    Response<DeliveriesCountResponse> response) {
        // The wait dialog is dismissed here, although polls never display it themselves.
        pleaseWaitDialog.dismiss();
        if (response.isSuccessful()) {
          DeliveriesCountResponse resp = response.body();
          G.log(activityName, "responseResult : " + resp.getResult());
          // Result codes other than "200", "403" and "400" change nothing.
          switch (resp.getResult()) {
            case "200":
              G.log(activityName, "CheckOrderDeliveries result :" + resp.getData().getDeliveries());
              // The count is compared as text. Any value other than "0", such as "1", opens
              // tracking. "0" cancels the order only on the final check.
              if (!resp.getData().getDeliveries().equals("0")) {
                openTrackScreen(orderId);
              } else {
                if (cancelIfEmpty)
                  cancelOrder(true);
              }
              break;
            case "403":
              new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
              break;
            case "400":
              new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
              break;
          }
        } else {
          // For a non-2xx reply, ApiHelper.parseError turns the error body into a StatusResponse,
          // and its message is shown as a toast.
          StatusResponse error = ApiHelper.parseError(response
                  , ActSearchPeyk.this, getResources().getString(R.string.orders_base_url));
          G.log(activityName, "checkOrderDeliveries not successful. message: " + "type: " +
                  error.getResult() + " description : " + error.getMessage() + " message : " +
                  response.message());
          new ToastHelper().showToast(ActSearchPeyk.this, error.getMessage());
        }
      }

      @Override
      public void onFailure(Call<DeliveriesCountResponse> call, Throwable t) {
        // A failed request stops nothing. The poll already scheduled at the top of this method
        // still runs.
        pleaseWaitDialog.dismiss();
        showNetworkErrorIfNeeded();
        G.log(activityName, "checkOrderDeliveries failure! : " + t.getMessage());
        new ToastHelper().showToast(ActSearchPeyk.this, getResources().getString(R.string.toastConnectionError));
      }
    };
    call.enqueue(checkCallback);
  }

  private void cancelOrder(boolean showNoDelivery) {
    if (orderId != null) {
      // The dialog is displayed only while the screen is visible. Every outcome of the call
      // dismisses it.
      if (isVisible)
        pleaseWaitDialog.display();
      String path = getResources().getString(R.string.cancelOrders) + orderId;
      Call<CancelOrderResponse> call = new ApiFactory(this).createOrderService().cancelOrder(path);
      cancelCallback = new Callback<CancelOrderResponse>() {
        @Override
        public void onResponse(Call<CancelOrderResponse> call, Response<CancelOrderResponse> response) {
          pleaseWaitDialog.dismiss();
          if (response.isSuccessful()) {
            CancelOrderResponse resp = response.body();
            G.log(activityName, "responseResult : " + resp.getResult());
            switch (resp.getResult()) {
              case "200":
                // A cancel caused by the countdown shows the no-delivery panel. A cancel from the
                // slider returns to the main screen.
                if (showNoDelivery)
                  showNoDelivery();
                else
                  goToMain();
                break;
              case "403":
                new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
                break;
              case "400":
                new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
                break;
            }
          } else {
            StatusResponse error = ApiHelper.parseError(response
                    , ActSearchPeyk.this, getResources().getString(R.string.orders_base_url));
            G.log(activityName, "cancelOrder not successful. message: " + "type: " +
                    error.getResult() + " description : " + error.getMessage() + " message :" +
                    " " +
                    response.message());
            new ToastHelper().showToast(ActSearchPeyk.this, error.getMessage());
          }
        }

        @Override
        public void onFailure(Call<CancelOrderResponse> call, Throwable t) {
          pleaseWaitDialog.dismiss();
          showNetworkErrorIfNeeded();
          G.log(activityName, "cancelOrderCall failure! : " + t.getMessage());
          new ToastHelper().showToast(ActSearchPeyk.this, getResources().getString(R.string.toastConnectionError));
        }
      };
      call.enqueue(cancelCallback);
      // canRequest is cleared as soon as the cancel is enqueued, whatever its outcome. Pending
      // polls and broadcasts then stop acting until reOrder sets it again.
      canRequest = false;
    }
  }


  private void setupFonts() {
    new FontApplier().applyFont(this, rootLayout, getResources().getString
            (R.string.fontIranSansName));
    // The reorder button gets its own font after the tree-wide font has been applied to the root
    // layout.
    reOrderButton.setTypeface(Typeface.createFromAsset(getAssets(), getResources()
            .getString(R.string.fontYekanName)));
  }

  /**
   * Puts the screen back into its searching state. This runs when the activity opens and again
   * after a successful reorder, and each run registers the receiver again and creates a new timer.
   */
  private void startSearching() {
    startAnimation();
    registerDeliveryReceiver(orderId);
    noDeliveryContainer.setVisibility(View.INVISIBLE);
    reOrderButton.setVisibility(View.INVISIBLE);
    backButton.setVisibility(View.INVISIBLE);
    backButton.setClickable(false);
    noDeliveryShown = false;
    cancelSlider.setVisibility(View.VISIBLE);
    descriptionText.setVisibility(View.VISIBLE);
    searchTimer = new CountdownTimer();
    CountdownTimer.TimerListener listener = new CountdownTimer.TimerListener() {
      @Override
      public void onFinish() {
        // When the countdown ends, the last check runs with cancelIfEmpty true, so an order still
        // without a delivery is cancelled and the no-delivery panel appears.
        checkDeliveries(true);
      }

      @Override
      public void onTick(int second, String number, int progress) {
      }

    };
    searchTimer.setListener(listener);
    searchTimer.start(90, 90);
  }

  // polls the order's deliveries while requests are still allowed
  private void scheduleOrderCheck() {
    // canRequest is checked when the task runs, not when it is posted. Because checkDeliveries
    // calls this method again, each run posts the next one and the polls form a chain.
    G.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (canRequest) {
          G.log(activityName, "requesting : " + System.currentTimeMillis());
          checkDeliveries(false);
        }
      }
    }, 10000L);
  }

  private void goToMain() {
    // Unlike returnToMain, this passes no origin extra to the main screen.
    Intent intent = new Intent(ActSearchPeyk.this, ActMain.class);
    startActivity(intent);
    finish();
  }

  private void startAnimation() {
    animContainer.setVisibility(View.VISIBLE);
    searchAnimation.setAnimation("search_anim.json");
    searchAnimation.setImageAssetsFolder("images/");
    searchAnimation.loop(true);
    searchAnimation.playAnimation();
  }

  private void returnToMain() {
    Intent intent = new Intent(this, ActMain.class);
    // The main screen receives this activity's name under the activityCameFromExtra key.
    intent.putExtra(getResources()
                    .getString(R.string.activityCameFromExtra),
            getResources().getString(R.string.ActSearchPeyk));
    startActivity(intent);
    finish();
  }

  /**
   * noDeliveryShown turns true only here, when the no-delivery panel is shown. This is what lets the
   * back key leave.
   */
  private void showNoDelivery() {
    // The panel changes run as a task posted to G.handler, because showNoDelivery is called from a
    // network callback.
    G.handler.post(new Runnable() {
      @Override
      public void run() {
        animContainer.setVisibility(View.INVISIBLE);
        noDeliveryContainer.setVisibility(View.VISIBLE);
        reOrderButton.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.INVISIBLE);
        cancelSlider.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setClickable(true);
        noDeliveryShown = true;
      }
    });
  }

  /**
   * The countdown cancel left canRequest false. It is set true again 9900 ms after the tap. The
   * first poll of the new search runs 10000 ms after the reorder response arrives, so that poll is
   * always already allowed. A broadcast that arrives within those 9900 ms is ignored.
   */
  private void reOrder() {
    if (isVisible)
      pleaseWaitDialog.display();
    // allow requests again shortly before the next delivery check
    G.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        canRequest = true;
      }
    }, 9900L);
    String path = getResources().getString(R.string.reOrder) + orderId;
    Call<ReorderResponse> call = new ApiFactory(this).createOrderService().reorder(path);
    reorderCallback = new Callback<ReorderResponse>() {
      @Override
      public void onResponse(Call<ReorderResponse> call, Response<ReorderResponse> response) {
        pleaseWaitDialog.dismiss();
        if (response.isSuccessful()) {
          ReorderResponse resp = response.body();
          G.log(activityName, "reorder responseResult : " + resp.getResult());
          switch (resp.getResult()) {
            case "200":
              // A successful reorder restarts the whole search with the same orderId.
              startSearching();
              break;
            case "403":
              new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
              break;
            case "400":
              new ToastHelper().showToast(ActSearchPeyk.this, resp.getMessage());
              break;
          }
        } else {
          StatusResponse error = ApiHelper.parseError(response
                  , ActSearchPeyk.this, getResources().getString(R.string.orders_base_url));
          G.log(activityName, "reorder  not successful. message: " + "type: " +
                  error.getResult() + " description : " + error.getMessage() + " message : " +
                  response.message());
          new ToastHelper().showToast(ActSearchPeyk.this, error.getMessage());
        }
      }

      @Override
      public void onFailure(Call<ReorderResponse> call, Throwable t) {
        pleaseWaitDialog.dismiss();
        showNetworkErrorIfNeeded();
        G.log(activityName, "reorder failure! : " + t.getMessage());
        new ToastHelper().showToast(ActSearchPeyk.this, getResources().getString(R.string.toastConnectionError));
      }
    };
    call.enqueue(reorderCallback);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnReOrder:
        reOrder();
        break;
      case R.id.imgBack:
        returnToMain();
        break;

    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A first back press with no repeat calls returnToMain and then falls through to the default
    // handling. While the search is still running, every back press is consumed. Other keys go
    // straight to the default handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (event.getRepeatCount() == 0 && noDeliveryShown)
          returnToMain();
        else
          return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
