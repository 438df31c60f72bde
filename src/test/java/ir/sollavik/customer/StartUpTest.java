/*
 * Drives the splash screen's start-up chain under Robolectric, with Backend answering its calls.
 * setUp starts Backend and grants permissions, and sets the latest version to 0 so only tests that
 * raise it get the update dialog. tearDown settles pending work before resetting the version, so
 * one test's setting does not reach the next. Each test configures Backend first (a newer or
 * forced version, or a failure on the next matching call), then launches ActSplash. It then pumps
 * the looper with AppHost.runUntil until a view or dialog appears. awaitButtons marks the chain's
 * successful end: login and sign-up buttons shown, retry hidden.
 */
package ir.sollavik.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.ActSplash;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.dialog.UpdateAppDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up chain on the splash: version check, options, login check, retry. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() {
        AppHost.startBackend();
        AccountTest.warmUp();
        Backend.setLatestVersion(0, false);
        G.appReady = true;
        AppHost.grantPermissions();
    }

    @After
    public void tearDown() {
        // Settling first lets answers still in flight reach this test's screens before the version
        // is reset for the next test.
        AppHost.settle();
        Backend.setLatestVersion(0, false);
    }

    @Test
    public void splashStoresOptionsAndOffersLoginAndSignUpWhenLoggedOut() {
        Activity splash = AppHost.launch(ActSplash.class);
        awaitButtons(splash);
        PrefsManager prefs = new PrefsManager(splash);
        // These values reach the prefs only through the options call, so reading them proves the
        // chain got past that step while logged out.
        assertEquals("02188776655", prefs.getSupportTell());
        // The plain share text must have been replaced by the server's, must carry no URL, and the
        // with-link variant must end in the download path.
        assertNotEquals(AppHost.string(R.string.prefShareTextDefault), prefs.getShareText());
        assertFalse(prefs.getShareText().contains("http"));
        assertTrue(prefs.getShareTextWithLink().endsWith("/version/download"));
        assertTrue(prefs.isReferrerCodeEnable());
    }

    @Test
    public void splashOpensMainWhenLoggedIn() throws Exception {
        // Signing up first leaves a logged-in session, so the chain's login check sends the splash
        // on to ActMain within 15 s instead of showing the buttons.
        AppHost.signUp();
        AppHost.launch(ActSplash.class);
        assertEquals(ActMain.class, AppHost.next(15000).getClass());
    }

    @Test
    public void newerVersionOffersAnUpdateWhoseLaterGoesOn() {
        // Version 2 is above the app's own and not forced, so the dialog offers both choices and
        // the buttons stay hidden until "No" lets the chain go on.
        Backend.setLatestVersion(2, false);
        Activity splash = AppHost.launch(ActSplash.class);
        Dialog update = awaitUpdateDialog();
        assertTrue(update.findViewById(R.id.btnNo).isShown());
        assertFalse(splash.findViewById(R.id.lytButtonContainer).isShown());
        update.findViewById(R.id.btnNo).performClick();
        awaitButtons(splash);
    }

    @Test
    public void forcedUpdateOffersOnlyTheDownloadAndStopsTheChain() {
        // With the forced flag the dialog hides "No" and cannot be cancelled. Pumping another
        // second shows the chain does not go on behind it.
        Backend.setLatestVersion(2, true);
        Activity splash = AppHost.launch(ActSplash.class);
        Dialog update = awaitUpdateDialog();
        assertFalse(update.findViewById(R.id.btnNo).isShown());
        assertFalse(shadowOf(update).isCancelable());
        assertTrue(splash.findViewById(R.id.lytUpdateApp).isShown());
        AppHost.run(1000);
        assertFalse(splash.findViewById(R.id.lytButtonContainer).isShown());

        // "Yes" must open the download path through an ACTION_VIEW intent.
        update.findViewById(R.id.btnYes).performClick();
        Intent download = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/version/download"));
    }

    @Test
    public void failedVersionCheckShowsRetryWhichRestartsTheChain() {
        // Only the next call matching this path answers 400, so the retry after it succeeds and
        // the chain reaches the buttons.
        Backend.failNext("android_user", "400");
        Activity splash = AppHost.launch(ActSplash.class);
        AppHost.runUntil("the retry view", 15000, () -> splash.findViewById(R.id.lytRetry).isShown());
        assertFalse(splash.findViewById(R.id.lytButtonContainer).isShown());
        AppHost.click(splash, R.id.lytRetry);
        awaitButtons(splash);
    }

    @Test
    public void failedOptionsLoadShowsRetry() throws Exception {
        Backend.failNext("support_tel", "500");
        Activity splash = AppHost.launch(ActSplash.class);
        AppHost.runUntil("the retry view", 15000, () -> splash.findViewById(R.id.lytRetry).isShown());
        // The relay makes the options call fail on the network rather than with an HTTP status,
        // covering the second failure path. The paths check proves the retried call really went
        // out before the retry view counts.
        try (AccountTest.Relay relay = new AccountTest.Relay()) {
            relay.drop = "support_tel";                     // the options call fails on the network
            AppHost.click(splash, R.id.lytRetry);
            AppHost.runUntil("the retry view again", 15000,
                    () -> !relay.paths("support_tel").isEmpty() && splash.findViewById(R.id.lytRetry).isShown());
        }
        // The relay is closed here, so this retry reaches Backend normally and the chain can
        // finish.
        AppHost.click(splash, R.id.lytRetry);
        awaitButtons(splash);
    }

    @Test
    public void leavingTheSplashDropsItsPendingCall() throws Exception {
        AppHost.signUp();
        // Holding Backend's class monitor keeps the version check unanswered until the splash has
        // been destroyed. The five seconds after that must start no activity.
        synchronized (Backend.class) {                      // the version check is still unanswered
            Robolectric.buildActivity(ActSplash.class).setup().pause().stop().destroy();
        }
        AppHost.run(5000);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /**
     * Shared success check: the buttons must appear within 15 s and the retry view must be hidden
     * alongside them.
     */
    private static void awaitButtons(Activity splash) {
        AppHost.runUntil("the login and sign-up buttons", 15000,
                () -> splash.findViewById(R.id.lytButtonContainer).isShown());
        assertFalse(splash.findViewById(R.id.lytRetry).isShown());
    }

    private static Dialog awaitUpdateDialog() {
        // Checking the type and isShowing together keeps an older or dismissed dialog from being
        // taken for the update dialog.
        AppHost.runUntil("the update dialog", 15000, () -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
