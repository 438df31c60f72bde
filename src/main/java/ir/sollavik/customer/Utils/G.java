/*
 * Application class that starts the app's crash-reporting and analytics SDKs when the process
 * starts. It also holds static state shared across screens, such as the throttling timestamps that
 * ToastHelper reads and writes.
 */
package ir.sollavik.customer.Utils;

import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;
import ir.sollavik.customer.R;

public class G extends MultiDexApplication {

    /**
     * Created when the class loads and bound to the looper of the thread that loads it.
     */
    public static Handler handler = new Handler();
    public static Long lastNoInternetToastTime = 0l;
    public static Long lastConnectionErrorToastTime = 0l;
    public static boolean appReady;

    public static void log(String tag, String message) {
        // Logging is disabled.
    }

    @Override
    public void onCreate() {
        // SDK setup runs before super.onCreate(). The Appsee and Flurry keys come from string
        // resources.
        MultiDex.install(this);
        Fabric.with(this, new Crashlytics());
        Appsee.start(getString(R.string.com_appsee_apikey));
        new FlurryAgent.Builder().withLogEnabled(true).build(this, getResources().getString(R.string.flurryKey));
        super.onCreate();
    }
}
