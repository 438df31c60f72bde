/*
 * Shows banner notifications inside the activity's lytNotification container through
 * NiftyNotificationView, all with one shared style. Two messages, the no-internet text and the
 * connection-error text, are throttled: each is shown at most once per 21 seconds across the whole
 * app. The timestamps for this throttling live in static fields of G, so every ToastHelper
 * instance shares them.
 */
package ir.sollavik.customer.Utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;

import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;

import ir.sollavik.customer.R;

public class ToastHelper {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Animation lasts 700 ms and display 1500 ms. The text area allows two centered lines in a
     * view 48 units high.
     */
    private Configuration toastStyle = new Configuration.Builder()
            .setAnimDuration(700L)
            .setDispalyDuration(1500L)
            .setBackgroundColor("#FFBDC3C7")
            .setTextColor("#FF444444")
            .setIconBackgroundColor("#FF313131")
            .setTextPadding(5)
            .setViewHeight(48)
            .setTextLines(2)
            .setTextGravity(Gravity.CENTER)
            .build();

    /**
     * Returns null when a throttled message is suppressed and this otherwise, including when
     * showing fails and the exception is only printed. Any other message is shown on every call.
     */
    public ToastHelper showToast(Activity activity, String message) {
        try {
            ViewGroup group = (ViewGroup) activity.findViewById(R.id.lytNotification);
            if (message.equals(activity.getResources().getString(R.string.toastNoInternetConnection))) {
                long time = System.currentTimeMillis();
                // The timestamp is updated only when the toast is shown, so the window runs from
                // the last one shown. For example, a toast shown at 0 ms blocks a repeat at 20,000
                // ms, which returns null, but one at 21,000 ms is shown.
                if (G.lastNoInternetToastTime != null &&
                        time - G.lastNoInternetToastTime < 21000)
                    return null;
                else
                    G.lastNoInternetToastTime = time;
            }
            if (message.equals(activity.getResources().getString(R.string.toastConnectionError))) {
                long time = System.currentTimeMillis();
                if (G.lastConnectionErrorToastTime != null &&
                        time - G.lastConnectionErrorToastTime < 21000)
                    return null;
                else
                    G.lastConnectionErrorToastTime = time;

            }
            // If the activity has no lytNotification view, group is null and getId() throws. The
            // catch below then prints the exception and nothing is shown.
            NiftyNotificationView.build(activity, message, Effects.thumbSlider,
                    group.getId(), toastStyle)
                    .setIcon(R.drawable.ic_logo_ipeyk_vertical_light)
                    .show();
            G.log(tag, "Toast from : " + activity.getClass().getSimpleName() + " - message : " + message);
        } catch (Exception e) {
            e.printStackTrace();
            G.log(tag, "Error showing Toast from : " + activity.getClass().getSimpleName() + " - message : " + message);
        }
        return this;
    }
}
