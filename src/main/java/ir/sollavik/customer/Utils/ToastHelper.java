package ir.sollavik.customer.Utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;

import ir.sollavik.customer.R;

public class ToastHelper {

    private final String tag = this.getClass().getSimpleName();
    private com.d.a.a.a.a_2 toastStyle = new com.d.a.a.a.a_2.a_3()
            .a(700L)
            .b(1500L)
            .b("#FFBDC3C7")
            .a("#FF444444")
            .c("#FF313131")
            .a(5)
            .b(Gravity.TOP)
            .d(2)
            .c(Gravity.CENTER)
            .a();

    /**
     * Returns null when throttling suppresses the toast. Otherwise it returns this, even if
     * showing failed, so chained calls must check for null.
     */
    public ToastHelper showToast(Activity activity, String message) {
        try {
            ViewGroup group = (ViewGroup) activity.findViewById(R.id.lytNotification);
            // Only these two exact message texts are throttled, to one of each per 21 s. Example:
            // shown at 100000 ms, suppressed at 115000, shown again at 121000.
            if (message.equals(activity.getResources().getString(R.string.toastNoInternetConnection))) {
                long time = System.currentTimeMillis();
                if (App.lastNoInternetToastTime != null &&
                        time - App.lastNoInternetToastTime < 21000)
                    return null;
                else
                    App.lastNoInternetToastTime = time;
            }
            if (message.equals(activity.getResources().getString(R.string.toastConnectionError))) {
                long time = System.currentTimeMillis();
                if (App.lastConnectionErrorToastTime != null &&
                        time - App.lastConnectionErrorToastTime < 21000)
                    return null;
                else
                    App.lastConnectionErrorToastTime = time;

            }
            com.d.a.a.a.d_2.a(activity, message, com.d.a.a.a.b_2.thumbSlider,
                    group.getId(), toastStyle)
                    .a(R.drawable.ic_logo_ipeyk_vertical_light)
                    .l();
            App.log(tag, "Toast from : " + activity.getClass().getSimpleName() + " - message : " + message);
        } catch (Exception e) {
            e.printStackTrace();
            App.log(tag, "Error showing Toast from : " + activity.getClass().getSimpleName() + " - message : " + message);
        }
        return this;
    }
}
