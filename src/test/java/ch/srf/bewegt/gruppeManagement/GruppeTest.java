/*
 * Robolectric tests of the group tab's flows against the test backend: joining a public group,
 * joining a private group by password, creating a group and leaving one. Each test opens
 * MainActivity on the group tab and clicks through the activities that the app starts. The test
 * rebuilds each activity from the intent it pops with next(), and start() first checks that the
 * intent names the expected class. Results are checked in three places: the backend's member list
 * via members(), the SharedPreferences keys GROUPID and "groupPasswordKey", and the "gi" field of
 * SoltelixSense's extra JSON.
 */
package ch.srf.bewegt.gruppeManagement;

import static ch.srf.bewegt.Backend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.custom.CustomPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GruppeTest {

    @Rule
    public final Backend.Server backend = new Backend.Server();
    private ActivityController<MainActivity> main;
    /**
     * Preferences the app writes on joining or leaving; the tests read GROUPID and
     * "groupPasswordKey" from them.
     */
    private final SharedPreferences prefs = Backend.prefs();

    /** Users 1 (the app's), 2 and 3; Ben's public group 1 and Cla's private group 2 (password 1234). */
    @Before
    public void setUp() throws Exception {
        Backend.login(Backend.user("Anna", "BE", 0));
        Backend.user("Ben", "ZH", 0);
        Backend.user("Cla", "GR", 0);
        // "ui" names the creator, who counts as a member: after Anna joins, members(1) is [1, 2].
        call("POST", "groups", "{\"ui\":2,\"name\":\"Velofans\",\"info\":\"Wir fahren\"}");
        call("POST", "groups", "{\"ui\":3,\"name\":\"Geheim\",\"secret\":\"1234\"}");
    }

    @Test
    public void joinPublicGroupFromListThenTabShowsItsMembers() throws Exception {
        Activity tab = groupTab();
        // With no group stored, the action button carries the create label.
        assertEquals(tab.getString(R.string.tab_gruppe_create), text(tab, R.id.gruppe_action));
        Activity confirm = start(row(tab, "Velofans"), GruppeJoinConfirmation.class);
        assertEquals("<< Velofans >>", text(confirm, R.id.joingruppe_name));
        assertEquals("Wir fahren", text(confirm, R.id.joingruppe_desc));
        confirm.findViewById(R.id.joingruppe_ok).performClick();
        // The confirmation finishes once the join is done, so the checks below wait for that.
        Hosted.await(confirm::isFinishing);

        assertEquals("[1, 2]", members(1));
        assertEquals(1, prefs.getLong(LoginActivity.GROUPID, 0));
        // The sensing library's extra JSON carries the joined group's id.
        assertEquals(1, new JSONObject(SoltelixSense.getExtra(tab)).getLong("gi"));

        // Pausing and resuming makes the tab reload, now showing the group header, the config
        // label and a list of both members.
        main.pause().resume();
        Hosted.await(() -> tab.findViewById(R.id.gruppe_header).getVisibility() == View.VISIBLE);
        assertEquals("1. Velofans", text(tab, R.id.gruppe_name));
        assertEquals(tab.getString(R.string.tab_gruppe_config), text(tab, R.id.gruppe_action));
        assertEquals(2, ((ListView) tab.findViewById(R.id.gruppe_list)).getAdapter().getCount());
        tab.findViewById(R.id.gruppe_action).performClick();
        assertEquals(GruppeConfiguration.class.getName(), next(tab).getComponent().getClassName());
    }

    @Test
    public void privateGroupAsksForFourCharacterPasswordAndRejectsAWrongOne() throws Exception {
        Activity tab = groupTab();
        Activity confirm = start(row(tab, "Geheim"), GruppeJoinConfirmation.class);
        // For a private group, OK finishes the confirmation and starts the password screen instead
        // of joining.
        confirm.findViewById(R.id.joingruppe_ok).performClick();
        assertTrue(confirm.isFinishing());
        Activity password = start(next(confirm), GruppeInsertPassword.class);

        // Three characters fail the local check and only show a toast. "9999" passes that check,
        // but the backend rejects it, so membership stays [3] and no GROUPID is stored.
        enter(password, "123");
        assertEquals(tab.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        enter(password, "9999");
        // The wrong-password popup comes only after the backend call. peek leaves the intent
        // queued for next() on the following line.
        Hosted.await(() -> shadowOf(password).peekNextStartedActivity() != null);
        assertEquals(tab.getString(R.string.wrongpassword_title), next(password).getStringExtra("popup_title"));
        assertEquals("[3]", members(2));
        assertFalse(prefs.contains(LoginActivity.GROUPID));

        enter(password, "1234");
        Hosted.await(password::isFinishing);
        assertEquals("[1, 3]", members(2));
        assertEquals(2, prefs.getLong(LoginActivity.GROUPID, 0));
        assertEquals("1234", prefs.getString("groupPasswordKey", null));
    }

    @Test
    public void createGroupChecksNameAndPasswordThenStoresIt() throws Exception {
        Activity tab = groupTab();
        tab.findViewById(R.id.gruppe_action).performClick();
        Activity creator = start(next(tab), GruppeCreator.class);

        // "Bi" is rejected as a name, and a private group with a three-character password is
        // rejected too. Each rejection opens the validation popup. The padded " Bike " then
        // passes, and the later search finds it by "Bike".
        create(creator, "Bi", false, "");
        assertEquals(tab.getString(R.string.groupcreationvalidation_title), next(creator).getStringExtra("popup_title"));
        create(creator, "Bike", true, "123");
        assertEquals(tab.getString(R.string.groupcreationvalidation_title), next(creator).getStringExtra("popup_title"));
        create(creator, " Bike ", true, "4321");
        Hosted.await(creator::isFinishing);

        // "Bike" matches neither Velofans nor Geheim, so the first search result is the new group.
        JSONObject group = new JSONArray(call("GET", "ranking/group?search=Bike", null)).getJSONObject(0);
        assertEquals(1, group.getInt("private"));
        assertEquals("[1]", members(group.getLong("gi")));
        assertEquals(group.getLong("gi"), prefs.getLong(LoginActivity.GROUPID, 0));
        assertEquals("4321", prefs.getString("groupPasswordKey", null));
    }

    @Test
    public void leaveGroupThroughConfigurationAndPopupThenTabListsGroups() throws Exception {
        // Puts Anna into public group 1 directly on the backend. The next line writes matching
        // preferences, so the app starts as a member without the join UI. commit() writes
        // synchronously, before the activity reads them.
        call("PUT", "groups/1/user/1", "{\"secret\":\"\"}");
        prefs.edit().putLong(LoginActivity.GROUPID, 1).putString("groupPasswordKey", "").commit();
        Activity tab = groupTab();
        Hosted.await(() -> tab.findViewById(R.id.gruppe_header).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.gruppe_action).performClick();
        Activity config = start(next(tab), GruppeConfiguration.class);
        assertEquals(tab.getString(R.string.gruppe_public), text(config, R.id.gruppeconf_desc));

        // Leaving first asks for confirmation in a CustomPopup; only its OK performs the leave and
        // finishes the configuration.
        config.findViewById(R.id.leavegruppe_ok).performClick();
        Activity popup = start(next(config), CustomPopup.class);
        popup.findViewById(R.id.joingruppe_ok).performClick();
        Hosted.await(config::isFinishing);

        assertEquals("[2]", members(1));
        assertFalse(prefs.contains(LoginActivity.GROUPID));
        // After leaving, the extra's "gi" falls back to 0.
        assertEquals(0, new JSONObject(SoltelixSense.getExtra(tab)).getLong("gi"));
        main.pause().resume();
        // A row for Geheim being clickable shows that the tab lists groups again rather than one
        // group's members.
        start(row(tab, "Geheim"), GruppeJoinConfirmation.class);
        assertEquals(View.GONE, tab.findViewById(R.id.gruppe_header).getVisibility());
        assertEquals(tab.getString(R.string.tab_gruppe_create), text(tab, R.id.gruppe_action));
    }

    /** MainActivity with the group tab chosen as the user does. */
    private Activity groupTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tab index 1 is the group tab. getCurrentActivity returns the activity hosted in the
        // chosen tab.
        main.get().getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        return main.get().getCurrentActivity();
    }

    /** Clicks the shown row of the named group; returns the intent it sends. */
    private static Intent row(Activity tab, String name) {
        ListView list = tab.findViewById(R.id.gruppe_list);
        // One-element array, because the lambda below can't assign a local variable.
        View[] row = new View[1];
        // The list fills after loading, so the scan runs inside await until a row with the name
        // shows.
        Hosted.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView cell = list.getChildAt(i).findViewById(R.id.cell_name);
                // Rows without a cell_name view are skipped. If several rows match, the last one
                // wins.
                if (cell != null && name.equals(cell.getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        return next(tab);
    }

    private static void enter(Activity password, String text) {
        ((EditText) password.findViewById(R.id.password)).setText(text);
        password.findViewById(R.id.joingruppe_ok).performClick();
    }

    private static void create(Activity creator, String name, boolean secret, String password) {
        ((EditText) creator.findViewById(R.id.creategruppe_name)).setText(name);
        ((CheckBox) creator.findViewById(R.id.creategruppe_check)).setChecked(secret);
        ((EditText) creator.findViewById(R.id.creategruppe_password)).setText(password);
        creator.findViewById(R.id.creategruppe_ok).performClick();
    }

    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        // A click that opened the wrong screen fails here rather than in a later findViewById.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Consumes the intent: a second call gives the next started activity, or null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The member ids that the backend holds for a group, sorted. */
    private static String members(long gi) throws Exception {
        JSONArray users = new JSONObject(call("GET", "ranking/group/" + gi, null)).getJSONArray("user");
        long[] ids = new long[users.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = users.getJSONObject(i).getLong("ui");
        }
        // Sorting makes the result independent of the backend's listing order; Arrays.toString
        // gives e.g. "[1, 2]".
        Arrays.sort(ids);
        return Arrays.toString(ids);
    }
}
