/*
 * Reports connectivity from the active network of the system ConnectivityManager. check runs the
 * same test and then calls its callback.
 */
package ir.sollavik.customer.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker {

    /**
     * Notified by check once the test has run.
     */
    public interface Callback {
        void onChecked();
    }

    public boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or an active network
        // that is not connected.
        return info != null && info.isConnected();
    }

    public void check(Context context, Callback callback) {
        isConnected(context);
        callback.onChecked();
    }
}
