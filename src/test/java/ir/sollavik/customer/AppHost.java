package ir.sollavik.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import ir.sollavik.customer.Activities.ActEditProfile;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.api.service.UserService;
import ir.sollavik.customer.model.request.ProfileRequest;
import ir.sollavik.customer.model.request.VerificationRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: starts the backend stand-in, runs the main looper while the
 * network answers, creates the activities and runs the services the app starts.
 */
public final class AppHost {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean warm;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startBackend() {
        Backend.startIfNeeded();
    }

    /**
     * Creates, starts and resumes the activity the intent names. The backend stand-in answers
     * inside a lock on its class; holding it here lets the first layout run before any answer,
     * as on a device, where the network is slower than the first frame. The first screen of a run
     * loads the framework; a screen that calls no server does that first, outside the lock, so
     * that the app's calls don't time out while it waits.
     */
    public static Activity launch(Intent intent) {
        if (!warm) {
            warm = true;
            Robolectric.buildActivity(ActEditProfile.class).setup();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            synchronized (Backend.class) {
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity launch(Class<? extends Activity> cls, String... extras) {
        Intent intent = new Intent(app(), cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return launch(intent);
    }

    /** The string resource's value, e.g. an extra's name. */
    public static String string(int id) {
        return app().getString(id);
    }

    /**
     * Signs up a new user with a fresh mobile through the app's own API layer, so that its
     * session cookie is in the app's cookie jar; returns the mobile.
     */
    public static String signUp() throws IOException {
        startBackend();
        String mobile = "0912" + (1000000 + RANDOM.nextInt(8999999));
        ProfileRequest profile = new ProfileRequest();
        profile.setFullname("آزمون");
        profile.setMobile(mobile);
        profile.setEmail("");
        profile.setReferrerCode("");
        UserService users = new ApiFactory(app()).createUserService();
        VerificationRequest verification = new VerificationRequest();
        verification.setId(users.registerTemp(profile).execute().body().getData().getId());
        verification.setVerifyCode(Backend.lastCode(mobile));
        verification.setFcmToken("");
        users.register(verification).execute();
        return mobile;
    }

    /** Grants the permissions the app asks for. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
    }

    /**
     * The system's permission dialog answers "allow": the permission is granted and the answer goes
     * to whoever asked, a fragment (its request is started for a result) or else the activity.
     */
    public static void allowAsked(Activity activity, String permission) {
        shadowOf(app()).grantPermissions(permission);
        String[] asked = {permission};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog != null) {
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
        } else {
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        }
    }

    /** Clicks the view with the id in the activity. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Whether the text is shown anywhere in the activity (screen or toast bar). */
    public static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** Runs the app (main looper, its clock, started services) for about ms milliseconds of its time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Lets the answers still on their way reach the screens that asked, not the next test. */
    public static void settle() {
        run(300);
    }

    /** Runs the app until the condition holds, or fails after ms milliseconds of its time. */
    public static void runUntil(String what, long ms, BooleanSupplier condition) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Runs the app until it starts an activity and returns its intent; fails after ms. */
    public static Intent started(long ms) {
        Intent[] started = new Intent[1];
        runUntil("an activity to start", ms, () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the app until it starts an activity, then creates that one; fails after ms. */
    public static Activity next(long ms) {
        return launch(started(ms));
    }

    /** Follows the activities the app starts, for about ms, and returns the last one. */
    public static Activity follow(Activity current, long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app().getPackageName())) {
                current = launch(started);
            }
        }
        return current;
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            runService(service);
        }
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates the service the intent names and hands it the intent, as the system would. */
    public static void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
