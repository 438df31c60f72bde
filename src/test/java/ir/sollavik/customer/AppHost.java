package ir.sollavik.customer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: starts the backend stand-in, runs the main looper while the
 * network answers, creates the activities and runs the services the app starts.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startBackend() {
        Backend.startIfNeeded();
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app (main looper, its clock, started services) for about ms milliseconds of its time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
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

    /** Runs the app until it starts an activity, then creates that one; fails after ms. */
    public static Activity next(long ms) {
        Intent[] started = new Intent[1];
        runUntil("an activity to start", ms, () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return launch(started[0]);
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
