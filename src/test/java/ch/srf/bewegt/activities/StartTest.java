/*
 * Covers app start: ApplicationSRF configures the sensing library and push when it is created, the
 * splash screen routes by two stored preferences, and the terms button stores its flag. route
 * builds a SplashScreen, checks that nothing starts before its delay, then advances the main
 * looper 400 ms and returns the name of the screen it opened. No backend rule is used; the tests
 * read only preferences, resources and the sensing library's settings.
 */
package ch.srf.bewegt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.ApplicationSRF;
import ch.srf.bewegt.R;

import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric creates the application before each test, so ApplicationSRF's setup has already
     * run when the tests read its results.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationSetsUpPushAndSensing() throws Exception {
        assertTrue(app instanceof ApplicationSRF);
        assertEquals(app.getString(R.string.headerValue), SoltelixSense.getApiKey(app));
        // The upload URL is the configured base url resource followed by upload/0.
        assertEquals(app.getString(R.string.url) + "upload/0", SoltelixSense.getDataUploadUrl(app));
        assertEquals(15000L, SoltelixSense.getMinDataUploadInterval(app));
        // The sensing extra is a JSON string; the application fills vc, vn and uaid in it when it
        // starts.
        JSONObject extras = new JSONObject(SoltelixSense.getExtra(app));
        assertEquals(16, extras.getInt("vc"));
        assertEquals("1.0.6", extras.getString("vn"));
        assertEquals(UAirship.shared().getPushManager().getChannelId(), extras.getString("uaid"));
        // Sensing counts as enabled on a first start, so the app starts it.
        assertEquals("start_sensing_action", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void splashRoutesToTermsThenLoginThenMain() {
        // Each route call starts a fresh splash: with no flags it opens the terms, the terms flag
        // leads to login, and a stored user id as well leads to main.
        assertEquals(TermScreen.class.getName(), route());
        prefs().edit().putBoolean("term&ConditionKey", true).commit();
        assertEquals(LoginActivity.class.getName(), route());
        prefs().edit().putLong(LoginActivity.USERID, 7).commit();
        assertEquals(MainActivity.class.getName(), route());
    }

    @Test
    public void termsButtonStoresFlagAndOpensLogin() {
        TermScreen terms = Robolectric.buildActivity(TermScreen.class).setup().get();
        terms.findViewById(R.id.terms_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // The terms screen finishes itself, so back from login does not return to it.
        assertTrue(terms.isFinishing());
        // The next start goes past the terms.
        assertEquals(LoginActivity.class.getName(), route());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
    }

    /** Starts the launcher screen and returns the screen it opens after its delay. */
    private String route() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Nothing may start yet; the splash opens its next screen only after a delay.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        // Advancing the looper 400 ms runs the splash's delayed step.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
