/* Stand-in for Google Play services' GoogleApiClient: there is no Play services app to connect to,
   so connect() always succeeds: it posts onConnected(null) to the connection callbacks on the main
   thread, and isConnected() is true from then until disconnect(). */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private Runnable connecting;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting != null) return;
        connecting = new Runnable() {
            @Override
            public void run() {
                connecting = null;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        };
        handler.post(connecting);
    }

    public void disconnect() {
        if (connecting != null) handler.removeCallbacks(connecting);
        connecting = null;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, while the library calls it when the
         * connection to Google Play services is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity managingActivity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // The Api is ignored, and build accepts a builder with none, while the library's build
            // rejects a builder to which no API was added.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Kept for the signature only: the stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The client connects when the activity starts and disconnects when it stops. */
        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                                        OnConnectionFailedListener unresolvedConnectionFailedListener) {
            // The clientId is ignored, while the library throws IllegalStateException when the
            // activity already auto-manages a client with the same id.
            managingActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, callbacks);
            if (managingActivity != null) manage(managingActivity, client);
            return client;
        }

        private static void manage(final FragmentActivity activity, final GoogleApiClient client) {
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity a) {
                    if (a == activity) client.connect();
                }

                @Override
                public void onActivityStopped(Activity a) {
                    if (a == activity) client.disconnect();
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == activity) a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }
            });
        }
    }
}
