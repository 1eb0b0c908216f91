/*
 * Tests the activity tab: bubbles for the user, the user's canton and the whole country show
 * distances and colours from server stats, a failed load shows an error popup whose dismissal
 * closes the tab and the main screen, and a power-saving warning appears until its
 * do-not-show-again box is ticked. Users are created on the backend rule's server, and
 * Backend.open(0) builds the tab inside MainActivity. Popups are rebuilt from the intents the tab
 * records and clicked directly, while colours and the animation are read straight from the views.
 */
package ch.srf.bewegt.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.custom.CustomPopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AktivitatFragmentTest {

    @Rule
    public final Backend.Server backend = new Backend.Server();

    @Test
    public void drawsUserCantonAndCountryBubblesFromServerStats() throws Exception {
        // Anna (BE) 12 km, Ben (ZH) 30 km, Cla (BE) 0 km: user score 0.4, canton score 0.2
        Backend.login(Backend.user("anna muster", "BE", 12345));
        // Ben and Cla only feed the averages: BE averages Anna and Cla, (12345 + 0) / 2 = 6172.5
        // m, shown as 6.2 km; the country averages all three, 42345 / 3 = 14115 m, shown as 14.1
        // km.
        Backend.user("Ben", "ZH", 30000);
        Backend.user("Cla", "BE", 0);
        Activity tab = Backend.open(0);
        // The country text is the one awaited, as the sign that all three bubbles are filled.
        Hosted.await(() -> text(tab, R.id.text2_shape_schweiz).length() > 0);

        // The name anna muster is shown capitalised with the surname cut to its initial: Anna M.
        assertEquals("Anna M.", text(tab, R.id.text_shape_person));
        // 12345 m is shown as 12.3 km.
        assertEquals("12.3 km", text(tab, R.id.text2_shape_person));
        assertEquals("BE", text(tab, R.id.text_shape_kanton));
        assertEquals("Ø 6.2 km", text(tab, R.id.text2_shape_kanton));
        assertEquals("Ø 14.1 km", text(tab, R.id.text2_shape_schweiz));

        // Colours sampled from the colour scale, keyed by score * 10
        assertNotEquals(MainActivity.getListColors().get(0), MainActivity.getListColors().get(10));
        // The keys fit each distance divided by the top one, 30000, times ten and rounded: 12345
        // gives 4.1, so 4; 6172.5 gives 2.06, so 2; 14115 gives 4.7, so 5.
        assertEquals(MainActivity.getListColors().get(4), bubble(tab, R.id.aktivitat_circle_person));
        assertEquals(MainActivity.getListColors().get(2), bubble(tab, R.id.aktivitat_circle_kanton));
        assertEquals(MainActivity.getListColors().get(5), bubble(tab, R.id.aktivitat_circle_schweiz));

        // The country bubble pops to 1.2 in 220 ms and is back at its size 80 ms later
        Animation pop = tab.findViewById(R.id.aktivitat_circle_schweiz).getAnimation();
        // initialize and a fixed start time let getTransformation sample the animation at exact
        // times without a running view.
        pop.initialize(100, 100, 100, 100);
        pop.setStartTime(0);
        assertEquals(1.2f, scale(pop, 220), 0.001f);
        assertEquals(1f, scale(pop, 300), 0.001f);
    }

    @Test
    public void failedLoadShowsErrorWhoseDismissClosesTheApp() {
        // No user 3 is created on the server, so the stats load fails.
        Backend.login(3); // unknown to the server
        Activity tab = Backend.open(0);
        Hosted.await(() -> shadowOf(tab).peekNextStartedActivity() != null);
        CustomPopup popup = popup(tab, R.string.aktivitaterror_title);
        popup.findViewById(R.id.joingruppe_cancel).performClick();
        // Dismissing the error with cancel closes both the tab and its MainActivity.
        assertTrue(tab.isFinishing());
        assertTrue(tab.getParent().isFinishing());
    }

    @Test
    public void powerSavingWarningUntilDoNotShowAgainIsTicked() throws Exception {
        Backend.login(Backend.user("Anna", "BE", 0));
        // In power-save mode the tab opens the warning popup before anything else.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIsPowerSaveMode(true);
        CustomPopup popup = popup(Backend.open(0), R.string.powersaving_title);
        popup.findViewById(R.id.joingruppe_cancel).performClick();
        // Cancel with the box unticked stores nothing, so the next open warns again.
        assertFalse(Backend.prefs().getBoolean(LoginActivity.POWERSAVING, false));

        popup = popup(Backend.open(0), R.string.powersaving_title);
        CheckBox doNotShowAgain = popup.findViewById(R.id.donowshowagain);
        assertEquals(View.VISIBLE, doNotShowAgain.getVisibility());
        doNotShowAgain.setChecked(true);
        popup.findViewById(R.id.joingruppe_cancel).performClick();
        // Cancel with the box ticked stores the POWERSAVING flag in the login preferences.
        assertTrue(Backend.prefs().getBoolean(LoginActivity.POWERSAVING, false));

        Activity tab = Backend.open(0);
        // Waits until the tab has shown its data, so any popup it would start has been recorded by
        // then; null proves that none was started.
        Hosted.await(() -> text(tab, R.id.text_shape_person).length() > 0);
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    /** The popup that the tab started, with the given title, as the user sees it. */
    private static CustomPopup popup(Activity tab, int title) {
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(tab.getString(title), intent.getStringExtra("popup_title"));
        return Robolectric.buildActivity(CustomPopup.class, intent).setup().get();
    }

    private static Integer bubble(Activity tab, int id) {
        // Bubbles are GradientDrawable backgrounds; the colour is read from their colour state
        // list's default.
        return ((GradientDrawable) tab.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private static float scale(Animation animation, long ms) {
        Transformation frame = new Transformation();
        // getTransformation fills frame with the animation's state ms after the start time set
        // above.
        animation.getTransformation(ms, frame);
        float[] matrix = new float[9];
        frame.getMatrix().getValues(matrix);
        // The bubble scales evenly, so the X scale from the matrix stands for its size.
        return matrix[Matrix.MSCALE_X];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
