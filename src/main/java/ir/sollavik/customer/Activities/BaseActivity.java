/*
 * Base activity that sets a log tag from the class name, creates a please-wait dialog and tracks
 * visibility through onResume and onPause. It also shows a no-internet dialog only while the
 * activity is visible and not already showing one. The showing flag is cleared five seconds after
 * the dialog is dismissed, so checks made within that window do nothing. The first check is posted
 * from onCreate, so it runs after the activity has become visible.
 */
package ir.sollavik.customer.Activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.api.NetworkChecker;
import ir.sollavik.customer.dialog.NoInternetDialog;
import ir.sollavik.customer.dialog.PleaseWaitDialog;

public class BaseActivity extends AppCompatActivity {
    public String activityName;
    public String activityCameFrom = "";
    private NoInternetDialog networkDialog;
    public boolean isVisible;
    public PleaseWaitDialog pleaseWaitDialog;
    private boolean isNetworkDialogShowing = false;

    /**
     * Adds the fragment with the framework FragmentManager and commits without adding to the back
     * stack.
     */
    public void addFragment(Fragment fragment, int id) {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(id, fragment);
        ft.commit();
    }

    public void showNetworkErrorIfNeeded() {
        NetworkChecker networkChecker = new NetworkChecker();
        // Needs all three: the device is offline, no dialog is up or inside its five-second
        // cooldown, and the activity is resumed.
        if (!networkChecker.isConnected(this) && !isNetworkDialogShowing && isVisible) {

            NoInternetDialog.NoInternetListener noInternetListener = new NoInternetDialog.NoInternetListener() {
                @Override
                public void onWifi() {
                    // open wifi settings
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    G.log("HelperRetrofit ", "onWifiClicked");
                    // Drops the dialog reference once the user goes to Wi-Fi settings.
                    networkDialog = null;

                }

                @Override
                public void onMobileData() {
                    G.log("HelperRetrofit ", "onMobileDataClicked");
                    // Opens the system data-roaming settings through its raw action string.
                    startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
                    networkDialog = null;
                }

            };
            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The flag is cleared 5000 ms after dismissal, not at once, so a burst of
                    // failing calls does not reopen the dialog right away.
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isNetworkDialogShowing = false;
                        }
                    }, 5000);
                }
            };
            if (isVisible) {
                networkDialog = new NoInternetDialog(this, noInternetListener);
                networkDialog.setOnDismissListener(listener);
                networkDialog.display();
                isNetworkDialogShowing = true;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The simple class name, such as "ActSplash", is the tag for every log call in subclasses.
        activityName = this.getClass().getSimpleName();
        G.log(activityName, "--------------------------------------- onCreate of Activity : " + activityName);
        pleaseWaitDialog = new PleaseWaitDialog(this);
        // Posted, so that it runs once onResume has set isVisible.
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                showNetworkErrorIfNeeded();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, isVisible is false, which blocks showNetworkErrorIfNeeded from opening a
        // dialog.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }
}
