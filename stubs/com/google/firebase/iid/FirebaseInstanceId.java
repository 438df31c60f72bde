/* Stand-in for Firebase's FirebaseInstanceId: there is no Firebase server, so the token is made here,
   once, at random, and kept in SharedPreferences so that it stays the same. When it is first made,
   the app's instance-id service (the Service whose intent filter has the action
   com.google.firebase.INSTANCE_ID_EVENT, found through the PackageManager) is started with that
   action, so its onTokenRefresh runs, as the real SDK does when a token arrives. The context is the
   process's Application (android.app.ActivityThread.currentApplication()), the way the real SDK is
   initialised at process start without the app calling it. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(application());
        return instance;
    }

    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token != null) return token;
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        tellInstanceIdServices();
        return token;
    }

    private void tellInstanceIdServices() {
        Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
            } catch (IllegalStateException | SecurityException e) {
                Log.w("FirebaseInstanceId", "cannot start " + info.serviceInfo.name, e);
            }
        }
    }

    /** Shaped like an FCM registration token: an instance id, ':' and a long random part. */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] rest = new byte[100];
        random.nextBytes(id);
        random.nextBytes(rest);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(rest, flags);
    }

    private static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) throw new IllegalStateException("no Application in this process yet");
            return (Context) app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot find the Application", e);
        }
    }
}
