package ir.sollavik.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import backend.Backend;
import ir.sollavik.customer.Activities.ActEditProfile;
import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.ActSplash;
import ir.sollavik.customer.Activities.AuthenticationProcess.ActLogin;
import ir.sollavik.customer.Activities.AuthenticationProcess.ActSignUp;
import ir.sollavik.customer.Activities.AuthenticationProcess.ActVerifyPhone;
import ir.sollavik.customer.Utils.CountdownTimer;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.api.ApiFactory;
import ir.sollavik.customer.dialog.ImportantMessageDialog;
import ir.sollavik.customer.dialog.LogOutSubmitDialog;
import ir.sollavik.customer.dialog.NoInternetDialog;
import ir.sollavik.customer.fragment.SupportFragment;
import ir.sollavik.customer.fragment.UserProfileFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import static ir.sollavik.customer.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in, the verify screen, profile, log out, support, important messages, push token, no-internet. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final long NET = 15000;
    private static final String WRONG_CODE = "کد تایید درست نیست";   // the server's message

    @After
    public void settle() {
        AppHost.settle();
    }

    @Before
    public void setUp() {
        AppHost.startBackend();
        warmUp();
        Backend.setLatestVersion(0, false);
        G.appReady = true;
        G.lastConnectionErrorToastTime = 0L;
        AppHost.grantPermissions();
    }

    // ------------------------------------------------------------------ sign up, log in

    @Test
    public void signUpWithTheTextedCodeOpensMain() throws Exception {
        AppHost.click(loggedOutSplash(), R.id.btnSignUp);
        Activity signUp = AppHost.next(1000);
        String mobile = freshMobile();
        type(signUp, R.id.edtUserFullName, "مریم آزمون");
        type(signUp, R.id.edtUserPhoneNumber, mobile);
        AppHost.click(signUp, R.id.btnSubmitSignUp);
        Activity verify = AppHost.next(NET);
        assertEquals(ActVerifyPhone.class, verify.getClass());
        assertEquals(string(R.string.ActSignUp), extra(verify, R.string.activityCameFromExtra));
        assertEquals(mobile, extra(verify, R.string.userPhoneNumberExtra));
        enterCode(verify, Backend.lastCode(mobile));
        assertEquals(ActMain.class, AppHost.next(NET).getClass());
        assertEquals("مریم آزمون", new ApiFactory(AppHost.app()).createUserService()
                .fetchUser(string(R.string.propertiesUser) + "fullname").execute().body().getData().getName());
    }

    @Test
    public void signUpAsksForNameThenPhoneAndSendsARegisteredMobileToLogin() throws Exception {
        String registered = AppHost.signUp();
        Activity signUp = AppHost.launch(ActSignUp.class);
        AppHost.click(signUp, R.id.btnSubmitSignUp);
        assertTrue(AppHost.shows(signUp, string(R.string.toastUserNameIsEmpty)));
        type(signUp, R.id.edtUserFullName, "آزمون");
        AppHost.click(signUp, R.id.btnSubmitSignUp);
        assertTrue(AppHost.shows(signUp, string(R.string.toastPhoneNumberIsEmpty)));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        type(signUp, R.id.edtUserPhoneNumber, registered);
        AppHost.click(signUp, R.id.btnSubmitSignUp);
        Activity login = AppHost.next(NET);
        assertEquals(ActLogin.class, login.getClass());
        assertEquals(registered, ((EditText) login.findViewById(R.id.edtUserPhoneNumber)).getText().toString());
        assertTrue(AppHost.shows(login, string(R.string.toastAlreadySignedUpDescription)));
    }

    @Test
    public void logInWithTheTextedCodeOpensMain() throws Exception {
        String mobile = AppHost.signUp();
        new ApiFactory(AppHost.app()).createUserService().logout().execute();
        AppHost.click(loggedOutSplash(), R.id.txtLogin);
        Activity login = AppHost.next(1000);
        type(login, R.id.edtUserPhoneNumber, mobile);
        AppHost.click(login, R.id.btnLoginSubmit);
        Activity verify = AppHost.next(NET);
        assertEquals(ActVerifyPhone.class, verify.getClass());
        assertEquals(string(R.string.ActLogin), extra(verify, R.string.activityCameFromExtra));
        assertEquals(mobile, extra(verify, R.string.userPhoneNumberExtra));
        enterCode(verify, Backend.lastCode(mobile));
        assertEquals(ActMain.class, AppHost.next(NET).getClass());
    }

    @Test
    public void logInRefusesEmptyAndUnknownPhonesAndAWrongCode() throws Exception {
        String mobile = AppHost.signUp();
        Activity login = AppHost.launch(ActLogin.class);
        AppHost.click(login, R.id.btnLoginSubmit);
        assertTrue(AppHost.shows(login, string(R.string.toastPhoneNumberIsEmpty)));
        type(login, R.id.edtUserPhoneNumber, freshMobile());
        AppHost.click(login, R.id.btnLoginSubmit);
        AppHost.runUntil("the not-registered toast", NET,
                () -> AppHost.shows(login, string(R.string.toastNotRegisteredDescription)));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        type(login, R.id.edtUserPhoneNumber, mobile);
        AppHost.click(login, R.id.btnLoginSubmit);
        Activity verify = AppHost.next(NET);
        enterCode(verify, Backend.lastCode(mobile).equals("1111") ? "2222" : "1111");
        AppHost.runUntil("the server's message", NET, () -> AppHost.shows(verify, WRONG_CODE));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ verify screen

    @Test
    public void changeNumberGoesBackToTheScreenItCameFrom() {
        for (Class<?> from : Arrays.asList(ActLogin.class, ActSignUp.class)) {
            Activity verify = AppHost.launch(ActVerifyPhone.class, string(R.string.activityCameFromExtra), from.getSimpleName(),
                    string(R.string.userPhoneNumberExtra), freshMobile(), string(R.string.userTempIdExtra), "1");
            AppHost.click(verify, R.id.txtChangePhoneNumber);
            assertEquals(from.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(verify.isFinishing());
        }
    }

    @Test
    public void resendWaitsForTheCountdownThenSendsAgain() throws Exception {
        String mobile = AppHost.signUp();
        String spent = Backend.lastCode(mobile);
        Activity verify = AppHost.launch(ActVerifyPhone.class, string(R.string.activityCameFromExtra), string(R.string.ActLogin),
                string(R.string.userPhoneNumberExtra), mobile);
        TextView timer = verify.findViewById(R.id.txtTimer);
        TextView resend = verify.findViewById(R.id.txtResendSms);
        int green = ContextCompat.getColor(verify, R.color.colorGreen);
        AppHost.runUntil("the countdown", NET, () -> timer.getText().toString().startsWith("00:5"));
        AppHost.click(verify, R.id.txtResendSms);
        AppHost.run(1000);
        assertEquals(spent, Backend.lastCode(mobile));

        // The countdown runs 60 s of real time on its own thread.
        long end = System.currentTimeMillis() + 75000;
        while (resend.getCurrentTextColor() != green && System.currentTimeMillis() < end) {
            AppHost.run(200);
        }
        AppHost.run(100);
        assertEquals("00:00", timer.getText().toString());
        try (Relay relay = new Relay()) {
            AppHost.click(verify, R.id.txtResendSms);
            AppHost.runUntil("a new code asked for", NET, () -> relay.paths("/users/login").contains("/users/login"));
        }
        AppHost.run(1000);
        assertTrue(timer.getText().toString().startsWith("00:5"));
        assertTrue(resend.getCurrentTextColor() != green);
        enterCode(verify, Backend.lastCode(mobile));        // signUp spent its code
        assertEquals(ActMain.class, AppHost.next(NET).getClass());
    }

    @Test
    public void countdownStoppedAndStartedAgainTicksOnOneThread() throws Exception {
        List<Thread> ticks = new CopyOnWriteArrayList<>();
        CountdownTimer timer = new CountdownTimer().setListener(new CountdownTimer.TimerListener() {
            @Override
            public void onTick(int remaining, String remainingText, int remainingPercent) {
                ticks.add(Thread.currentThread());
            }

            @Override
            public void onFinish() {
            }
        });
        timer.start(60, 60);
        while (ticks.isEmpty()) {
            Thread.sleep(10);
        }
        timer.stop();
        ticks.clear();
        timer.start(60, 60);
        Thread.sleep(2500);
        timer.stop();
        assertEquals(1, ticks.stream().distinct().count());
    }

    // ------------------------------------------------------------------ profile, log out, support

    @Test
    public void profileTabShowsTheUserFromTheServerAndOpensEditProfile() throws Exception {
        String mobile = AppHost.signUp();
        Backend.setCredit(mobile, 1500000);
        Activity main = AppHost.launch(ActMain.class);
        AppHost.click(main, R.id.lytUserProfile);
        View page = page(main, UserProfileFragment.class);
        TextFormatter persian = new TextFormatter();
        AppHost.runUntil("the user's name", NET, () -> text(page, R.id.txtUserName).equals("آزمون"));
        assertEquals(persian.format(mobile), text(page, R.id.txtUserPhoneNumber));
        assertEquals(persian.format("1,500,000 " + string(R.string.priceUnitTextView)), text(page, R.id.txtUserCredit));
        CircleImageView picture = page.findViewById(R.id.imgUserProfile);
        AppHost.runUntil("the picture", NET, () -> picture.getBorderColor() == ContextCompat.getColor(main, R.color.colorGreen));
        assertFalse(page.findViewById(R.id.lytNoData).isShown());

        page.findViewById(R.id.lytEditProfile).performClick();
        assertEquals(ActEditProfile.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileLoadFailureShowsRetryWhichReloads() throws Exception {
        AppHost.signUp();
        Backend.failNext("users/properties", "400");
        Activity main = AppHost.launch(ActMain.class);
        AppHost.click(main, R.id.lytUserProfile);
        View page = page(main, UserProfileFragment.class);
        AppHost.runUntil("the retry view", NET, () -> page.findViewById(R.id.lytNoData).isShown());
        assertTrue(AppHost.shows(main, "خطای آزمایشی سرور"));
        AppHost.run(600);                                   // the tiles' listener arrives after 500 ms
        page.findViewById(R.id.lytNoData).performClick();
        AppHost.runUntil("the user's name", NET, () -> text(page, R.id.txtUserName).equals("آزمون"));
    }

    @Test
    public void creditTilesDoNothingUntilTheProfileLoads() throws Exception {
        AppHost.signUp();
        Backend.failNext("users/properties", "400");
        Activity main = AppHost.launch(ActMain.class);
        View page = page(main, UserProfileFragment.class);
        AppHost.runUntil("the retry view", NET, () -> page.findViewById(R.id.lytNoData).isShown());
        AppHost.run(600);                                   // the tiles' listener arrives after 500 ms
        page.findViewById(R.id.lytIncreaseCredit).performClick();
        page.findViewById(R.id.lytFreeCredit).performClick();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void profileLeftBeforeItsPictureArrivesStillTakesIt() throws Exception {
        AppHost.signUp();
        Picasso.with(AppHost.app()).invalidate(string(R.string.users_base_url) + "avatar.gif");
        FragmentActivity main = (FragmentActivity) AppHost.launch(ActMain.class);
        View page = page(main, UserProfileFragment.class);
        AppHost.runUntil("the user's name", NET, () -> text(page, R.id.txtUserName).equals("آزمون"));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserProfileFragment) {
                main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
        CircleImageView picture = page.findViewById(R.id.imgUserProfile);
        AppHost.runUntil("the picture", NET, () -> picture.getBorderColor() == ContextCompat.getColor(main, R.color.colorGreen));
    }

    @Test
    public void logOutAfterItsConfirmReturnsToTheSplashWhichOffersTheButtons() throws Exception {
        AppHost.signUp();
        Activity main = AppHost.launch(ActMain.class);
        AppHost.click(main, R.id.lytUserProfile);
        AppHost.run(600);
        View logOut = page(main, UserProfileFragment.class).findViewById(R.id.btnLogOut);
        logOut.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof LogOutSubmitDialog);
        confirm.findViewById(R.id.btnNo).performClick();
        assertFalse(confirm.isShowing());
        AppHost.run(1000);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        logOut.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Activity splash = AppHost.next(NET);
        assertEquals(ActSplash.class, splash.getClass());
        AppHost.runUntil("the login and sign-up buttons", NET, () -> splash.findViewById(R.id.lytButtonContainer).isShown());
    }

    @Test
    public void supportTabShowsTheNumberFromTheServerAndDialsIt() throws Exception {
        AppHost.signUp();
        AppHost.launch(ActSplash.class);
        Activity main = AppHost.next(NET);
        AppHost.click(main, R.id.lytSupport);
        View page = page(main, SupportFragment.class);
        assertEquals(new TextFormatter().format("02188776655"), text(page, R.id.txtCallSupport));
        page.findViewById(R.id.btnCallSupport).performClick();
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188776655", dial.getDataString());
    }

    // ------------------------------------------------------------------ messages, push token, no internet

    @Test
    public void importantMessageShowsOnMainAndItsAcknowledgementReachesTheServer() throws Exception {
        AppHost.signUp();
        try (Relay relay = new Relay()) {
            // Answered by the relay: a message posted on the stand-in would show to every later user.
            relay.answerPath = "/messages/list";
            relay.answer = "{\"result\":\"200\",\"message\":\"\",\"data\":[{\"id\":\"4242\",\"message\":\"پیام مهم آزمون\"}]}";
            AppHost.launch(ActMain.class);
            AppHost.runUntil("the message", NET, () -> ShadowDialog.getLatestDialog() instanceof ImportantMessageDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("پیام مهم آزمون")));
            dialog.findViewById(R.id.btnSubmitMessage).performClick();
            assertFalse(dialog.isShowing());
            AppHost.runUntil("the acknowledgement", NET, () -> !relay.bodies("/messages/ack").isEmpty());
            assertEquals("4242", relay.bodies("/messages/ack").get(0).get("message_id").getAsString());
        }
    }

    @Test
    public void firstPushTokenReachesTheServerThroughTheInstanceIdService() throws Exception {
        AppHost.signUp();
        try (Relay relay = new Relay()) {
            Field instance = FirebaseInstanceId.class.getDeclaredField("instance");   // as on a fresh install
            instance.setAccessible(true);
            instance.set(null, null);
            String token = FirebaseInstanceId.getInstance().getToken();
            AppHost.runUntil("set_fcm_token", NET, () -> !relay.bodies("/users/set_fcm_token").isEmpty());
            assertEquals(Arrays.asList("/users/check_login", "/users/set_fcm_token"), relay.paths("/users/"));
            for (String call : relay.paths("/users/")) {
                assertEquals(token, relay.bodies(call).get(0).get("fcm_token").getAsString());
            }
            assertEquals(token, new PrefsManager(AppHost.app()).getFcmToken());
        }
    }

    @Test
    public void failedCallShowsTheNoInternetDialogOnlyWhenOffline() throws Exception {
        try (Relay relay = new Relay()) {
            relay.drop = "/users/check_login";
            Activity splash = AppHost.launch(ActSplash.class);
            AppHost.runUntil("the retry view", NET, () -> splash.findViewById(R.id.lytRetry).isShown());
            assertTrue(AppHost.shows(splash, string(R.string.toastConnectionError)));
            assertNull(ShadowDialog.getLatestDialog());

            ConnectivityManager network = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(network).setActiveNetworkInfo(null);
            AppHost.click(splash, R.id.lytRetry);
            AppHost.runUntil("the no-internet dialog", NET, () -> ShadowDialog.getLatestDialog() instanceof NoInternetDialog);
            assertEquals(2, relay.paths("/version/android_user").size());   // the retry restarted the chain
            ShadowDialog.getLatestDialog().findViewById(R.id.btnWifi).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        }
    }

    // ------------------------------------------------------------------ referrer field, resend in sign-up

    @Test
    public void signUpShowsTheReferrerCodeWhenTheServerEnablesIt() {
        AppHost.click(loggedOutSplash(), R.id.btnSignUp);
        Activity signUp = AppHost.next(1000);
        assertTrue(signUp.findViewById(R.id.lytUserReferrerCode).isShown());
    }

    @Test
    public void resendInTheSignUpFlowSignsUpAgainForANewCode() throws Exception {
        Activity signUp = AppHost.launch(ActSignUp.class);
        String mobile = freshMobile();
        type(signUp, R.id.edtUserFullName, "آزمون");
        type(signUp, R.id.edtUserPhoneNumber, mobile);
        AppHost.click(signUp, R.id.btnSubmitSignUp);
        ActivityController<ActVerifyPhone> verify = Robolectric.buildActivity(ActVerifyPhone.class, AppHost.started(NET)).setup();
        verify.pause();
        new PrefsManager(AppHost.app()).setVerifyStartTime(System.currentTimeMillis() - 61000);   // back a minute later
        verify.resume();
        try (Relay relay = new Relay()) {
            AppHost.click(verify.get(), R.id.txtResendSms);
            AppHost.runUntil("a new code asked for", NET, () -> !relay.paths("/users/register/temp").isEmpty());
        }
        AppHost.run(1000);
        enterCode(verify.get(), Backend.lastCode(mobile));
        assertEquals(ActMain.class, AppHost.next(NET).getClass());
    }

    // ------------------------------------------------------------------ helpers

    private static boolean warm;

    /**
     * AppHost.launch holds the backend while the activity is set up. The first set-up in a JVM loads
     * so many classes that on a busy machine it outlasts the app's 10 s read timeout: do it once
     * first (StartUpTest uses it too).
     */
    static void warmUp() {
        if (!warm) {
            Robolectric.buildActivity(ActEditProfile.class).setup();
            warm = true;
        }
    }

    private static String freshMobile() {
        return "0912" + ThreadLocalRandom.current().nextInt(1000000, 9999999);
    }

    private static Activity loggedOutSplash() {
        Activity splash = AppHost.launch(ActSplash.class);
        AppHost.runUntil("the login and sign-up buttons", NET, () -> splash.findViewById(R.id.lytButtonContainer).isShown());
        return splash;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void enterCode(Activity verify, String code) {
        ((EditText) ((ViewGroup) verify.findViewById(R.id.edtVerifyCode)).getChildAt(0)).setText(code);
        AppHost.click(verify, R.id.btnSubmitVerifyCode);
    }

    private static String extra(Activity activity, int name) {
        return activity.getIntent().getStringExtra(string(name));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static View page(Activity main, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A recording HTTP proxy in front of the backend stand-in, made the default ProxySelector (which
     * every OkHttpClient the app builds takes): it notes each call, can answer one path itself and
     * can drop the calls to a path as an unreachable server would.
     */
    static final class Relay implements HttpHandler, AutoCloseable {
        final List<String[]> calls = new CopyOnWriteArrayList<>();   // path, body
        volatile String drop = "\u0000", answerPath = "\u0000", answer;
        private final HttpServer server;
        private final ProxySelector previous = ProxySelector.getDefault();

        Relay() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "relay");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return proxy;
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }

        List<String> paths(String part) {
            return calls.stream().map(c -> c[0]).filter(p -> p.contains(part)).collect(Collectors.toList());
        }

        List<JsonObject> bodies(String part) {
            return calls.stream().filter(c -> c[0].contains(part))
                    .map(c -> new JsonParser().parse(c[1]).getAsJsonObject()).collect(Collectors.toList());
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            calls.add(new String[]{path, new String(body, StandardCharsets.UTF_8)});
            if (path.contains(drop)) {
                throw new IOException("unreachable");   // the connection closes without an answer
            }
            byte[] out;
            int code = 200;
            if (path.contains(answerPath)) {
                out = answer.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            } else {
                HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                c.setRequestMethod(ex.getRequestMethod());
                for (String h : new String[]{"Cookie", "Content-Type"}) {
                    if (ex.getRequestHeaders().containsKey(h)) {
                        c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
                    }
                }
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                code = c.getResponseCode();
                out = c.getInputStream().readAllBytes();
                for (String h : new String[]{"Set-Cookie", "Content-Type"}) {
                    if (c.getHeaderField(h) != null) {
                        ex.getResponseHeaders().add(h, c.getHeaderField(h));
                    }
                }
            }
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }

        @Override
        public void close() {
            ProxySelector.setDefault(previous);
            server.stop(0);
        }
    }
}
