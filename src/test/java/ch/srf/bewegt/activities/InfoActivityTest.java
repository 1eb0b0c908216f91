/*
 * Exercises the info screen under Robolectric against the backend rule: the user id it shows, the
 * switch that starts and stops sensing, links that open a web view or the browser, the power-save
 * notice, and deleting the profile when the server succeeds and when it fails. setUp stores user
 * id 3 in the login preferences, so each activity built afterwards reads that id. Clicks are
 * checked through the intents Robolectric records rather than by launching screens. Popups and web
 * views are built as separate activities from those intents and driven directly, and the
 * asynchronous delete is awaited with Hosted.await.
 */
package ch.srf.bewegt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.helpers.SQLiteController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * The rule runs around each test; the delete tests depend on its server to answer the user and
     * stats requests.
     */
    @Rule
    public final Backend.Server backend = new Backend.Server();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // commit writes synchronously, so the id is stored before any activity built in the test
        // reads it.
        prefs.edit().putLong(LoginActivity.USERID, 3).commit();
    }

    @Test
    public void showsUserIdAndSwitchStartsAndStopsSensing() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("3", ((TextView) info.findViewById(R.id.conf_meineuserid)).getText().toString());
        // Drops services started while the screen was set up, so the next getNextStartedService
        // calls see only what the switch triggers.
        shadowOf(info.getApplication()).clearStartedServices();

        View sensing = info.findViewById(R.id.conf_meineswitch);
        // The first click turns sensing on, so a start action is expected; the second click turns
        // it off again.
        sensing.performClick();
        assertTrue(SoltelixSense.isEnabled(info));
        assertEquals("start_sensing_action", shadowOf(info.getApplication()).getNextStartedService().getAction());
        sensing.performClick();
        assertFalse(SoltelixSense.isEnabled(info));
        assertEquals("stop_sensing_action", shadowOf(info.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void pagesOpenInWebViewAndLogosInBrowser() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // pages and titles are parallel arrays: index i pairs a link with the title the web screen
        // must show for it.
        int[] pages = {R.id.info_faq, R.id.info_pp, R.id.info_impressum};
        int[] titles = {R.string.info_faq, R.string.info_pp, R.string.info_impressum};
        for (int i = 0; i < pages.length; i++) {
            Intent page = click(info, pages[i]);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // The recorded intent is replayed into a real WebViewActivity, so both its title and
            // the url extra it loads can be checked.
            Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(info.getString(titles[i]),
                    ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
            String url = shadowOf((WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl();
            assertEquals(page.getStringExtra("url"), url);
            assertTrue(url.startsWith("http://"));
        }
        // The two logos leave the app: they send a plain ACTION_VIEW intent with an http address
        // instead of opening the in-app web view.
        for (int logo : new int[]{R.id.info_logo, R.id.soltelix_logo}) {
            Intent browser = click(info, logo);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http", browser.getData().getScheme());
        }
    }

    @Test
    public void powerSavingNoticeShowsOnlyInPowerSavingMode() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.conf_powersaving).getVisibility());
        // The mode is changed after the screen was built, so the test calls refreshData by hand to
        // make the screen read it again.
        shadowOf((PowerManager) info.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        info.refreshData();
        assertEquals(View.VISIBLE, info.findViewById(R.id.conf_powersaving).getVisibility());
    }

    @Test
    public void deleteProfileRemovesUserEverywhereAndRestarts() throws Exception {
        // Creates user 3 on the server so the delete can succeed; the failure test below skips
        // this step and the delete fails.
        Backend.call("PUT", "users/3", "{\"name\":\"Anna\",\"ci\":\"BE\"}");
        // Seeds every store the delete must clear: the sensing id, the sensing extra and one
        // favourite row in the local database.
        SoltelixSense.setID(RuntimeEnvironment.getApplication(), 3);
        SoltelixSense.putExtra(RuntimeEnvironment.getApplication(), "ui", 3);
        RankCountryStats favourite = new RankCountryStats();
        favourite.setUserId(8);
        new SQLiteController(RuntimeEnvironment.getApplication()).insertPerson(favourite);

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        confirmDelete(info);
        // A finishing screen marks the end of the asynchronous delete, so the assertions below see
        // its final state.
        Hosted.await(() -> info.isFinishing());

        assertEquals(SplashScreen.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // A 404 shows that the server no longer holds stats for user 3.
        assertEquals(404, status("stats/3"));
        assertFalse(prefs.contains(LoginActivity.USERID));
        assertTrue(new SQLiteController(info).getAllPerson().isEmpty());
        assertEquals(0, SoltelixSense.getID(info));
        // The sensing extra is reset to an empty JSON object rather than removed.
        assertEquals("{}", SoltelixSense.getExtra(info));
    }

    @Test
    public void deleteFailureShowsPopupAndKeepsData() throws Exception {
        // The server does not know user 3.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        CustomPopup popup = confirmDelete(info);
        // The error popup is started from the warning popup, not from the info screen, so the wait
        // polls the popup's shadow.
        Hosted.await(() -> shadowOf(popup).peekNextStartedActivity() != null);

        assertEquals(info.getString(R.string.cleanprofileerror_title),
                shadowOf(popup).getNextStartedActivity().getStringExtra("popup_title"));
        // The stored id is still 3 and the screen stays open, so a failed delete leaves the local
        // profile untouched.
        assertEquals(3, prefs.getLong(LoginActivity.USERID, 0));
        assertFalse(info.isFinishing());
    }

    /** Opens the delete warning and answers it with OK. */
    private static CustomPopup confirmDelete(InfoActivity info) {
        // The delete button opens a CustomPopup warning; its title confirms that this warning
        // appeared and not another popup.
        Intent warning = click(info, R.id.cleanconfig);
        assertEquals(info.getString(R.string.cleanprofile_title), warning.getStringExtra("popup_title"));
        CustomPopup popup = Robolectric.buildActivity(CustomPopup.class, warning).setup().get();
        popup.findViewById(R.id.joingruppe_ok).performClick();
        return popup;
    }

    private static Intent click(Activity activity, int id) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the next
        // one or null; each click's result must be read before the next click.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int status(String path) throws Exception {
        // Asks the backend port directly, bypassing the app, and reads only the status code to
        // learn whether the resource still exists.
        return ((HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection()).getResponseCode();
    }
}
