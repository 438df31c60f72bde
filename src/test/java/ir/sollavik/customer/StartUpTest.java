package ir.sollavik.customer;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import ir.sollavik.customer.Activities.ActMain;
import ir.sollavik.customer.Activities.ActSplash;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() {
        AppHost.startBackend();
        Backend.setLatestVersion(0, false);
    }

    @Test
    public void splashOffersLoginAndSignUpWhenLoggedOut() {
        Activity splash = AppHost.launch(ActSplash.class);
        AppHost.runUntil("the login and sign-up buttons", 5000,
                () -> splash.findViewById(R.id.lytButtonContainer).isShown());
    }

    @Test
    public void splashOpensMainWhenLoggedIn() throws Exception {
        AppHost.signUp();
        AppHost.launch(ActSplash.class);
        assertEquals(ActMain.class, AppHost.next(5000).getClass());
    }
}
