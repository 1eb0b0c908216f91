/*
 * Drives the registration form: a valid form registers a new user and stores the profile locally
 * and in the sensing library, invalid forms only show a validation popup, and a stopped server
 * shows an error popup. setUp builds a fresh LoginActivity before each test. fill types the text
 * fields and makes each choice in the CustomPickerPopup activity that a picker field starts.
 * Started screens are read from Robolectric's record of started activities, and the registration
 * request is awaited with Hosted.await until the login screen finishes.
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
import android.widget.EditText;
import android.widget.NumberPicker;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.custom.CustomPickerPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * serverFailureShowsLoginErrorPopup stops this rule's server to make the request fail; the
     * other tests need it running.
     */
    @Rule
    public final Backend.Server backend = new Backend.Server();
    private LoginActivity login;

    @Before
    public void setUp() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void goodFormRegistersUserStoresProfileAndOpensMain() throws Exception {
        // Each picker's choice is written back into its form field: canton value 25 shows as ZH,
        // and gender value 1 shows as Weiblich.
        fill("Anna", "anna@example.ch");
        assertEquals("ZH", text(R.id.loginscreen_kanton));
        assertEquals("1990", text(R.id.loginscreen_jahrpicker));
        assertEquals("Weiblich", text(R.id.loginscreen_gender));

        login.findViewById(R.id.loginscreen_ok).performClick();
        // Registration runs off the main thread; the login screen finishes once the user id is
        // back and MainActivity is started.
        Hosted.await(() -> login.isFinishing());

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
        long id = prefs.getLong(LoginActivity.USERID, 0);
        assertEquals("Anna", prefs.getString(LoginActivity.VORNAME, null));
        assertEquals("ZH", prefs.getString(LoginActivity.KANTON, null));
        assertEquals("1990", prefs.getString(LoginActivity.JAHR, null));
        // The same id reaches the sensing library, and its JSON extra carries the id under ui and
        // the canton under ci.
        assertEquals(id, SoltelixSense.getID(login));
        JSONObject extras = new JSONObject(SoltelixSense.getExtra(login));
        assertEquals(id, extras.getLong("ui"));
        assertEquals("ZH", extras.getString("ci"));
        assertEquals(0, extras.getInt("gi"));

        // Reads the first ranking entry back from the server to check what the request sent:
        // Weiblich arrives as w and the picked year 1990 as age 1990.
        JSONObject user = new JSONArray(Backend.call("GET", "ranking/user", null)).getJSONObject(0);
        assertEquals(id, user.getLong("ui"));
        assertEquals("Anna", user.getString("name"));
        assertEquals("ZH", user.getString("ci"));
        assertEquals("w", user.getString("sex"));
        assertEquals(1990, user.getInt("age"));
    }

    @Test
    public void badFormShowsValidationPopupAndSendsNothing() throws Exception {
        // No canton, year or gender picked yet.
        assertValidationPopup("Anna", "");
        // After fill every picker is set and the e-mail is empty, yet the two-letter name Al is
        // still rejected; on 261 the e-mail without a top-level domain is rejected.
        fill("Al", "");
        assertValidationPopup("Al", "");
        assertValidationPopup("Anna", "anna@example");
        // No user id was asked for.
        assertEquals(1, new JSONObject(Backend.call("GET", "users", null)).getLong("ui"));
    }

    @Test
    public void serverFailureShowsLoginErrorPopup() {
        // With the server down, the registration request fails instead of returning an id.
        backend.stop();
        fill("Anna", "");
        login.findViewById(R.id.loginscreen_ok).performClick();
        // The error popup is started asynchronously after the request fails, so the test waits
        // until a start is recorded.
        Hosted.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(login.getString(R.string.dologinerror_title),
                nextStarted().getStringExtra("popup_title"));
        assertFalse(login.isFinishing());
        // Nothing is stored when registration fails.
        assertFalse(login.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE)
                .contains(LoginActivity.USERID));
    }

    /**
     * Sets only the text fields and clicks OK, so picker values from earlier calls stay; it
     * consumes the validation popup's intent and checks that the screen stays open.
     */
    private void assertValidationPopup(String name, String email) {
        ((EditText) login.findViewById(R.id.loginscreen_vorname)).setText(name);
        ((EditText) login.findViewById(R.id.loginscreen_email)).setText(email);
        login.findViewById(R.id.loginscreen_ok).performClick();
        Intent popup = nextStarted();
        assertEquals(login.getString(R.string.loginvalidation_title), popup.getStringExtra("popup_title"));
        assertFalse(login.isFinishing());
    }

    /** Types name and e-mail, and picks canton ZH, year 1990 and the second gender in their pickers. */
    private void fill(String name, String email) {
        ((EditText) login.findViewById(R.id.loginscreen_vorname)).setText(name);
        ((EditText) login.findViewById(R.id.loginscreen_email)).setText(email);
        // These are raw NumberPicker values: position 25 in the canton list, the year itself, and
        // 1 for the second gender entry.
        pick(R.id.loginscreen_kanton, 25);
        pick(R.id.loginscreen_jahrpicker, 1990);
        pick(R.id.loginscreen_gender, 1);
    }

    private void pick(int field, int value) {
        login.findViewById(field).performClick();
        // The picker runs as its own activity, built from the intent the field just started, as it
        // would be on a device.
        Activity picker = Robolectric.buildActivity(CustomPickerPopup.class, nextStarted()).setup().get();
        ((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(value);
        picker.findViewById(R.id.numberpicker_ok).performClick();
        // The picker finishes only when OK accepts the value and hands it back to the form.
        assertTrue(picker.isFinishing());
    }

    private Intent nextStarted() {
        // Consumes the recorded intent, so repeated calls walk through the started activities in
        // order.
        return shadowOf(login).getNextStartedActivity();
    }

    private String text(int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }
}
