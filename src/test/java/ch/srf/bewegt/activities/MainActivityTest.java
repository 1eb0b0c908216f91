/*
 * Checks the tabbed main screen: each tab hosts its own child activity and sets the title text and
 * the left and right title icons, the share icon sends either the loaded distance or an
 * invitation, the left icon opens the info screen, and back from a tab finishes the main screen
 * and clears the cached ranking. Backend.open returns a tab's activity, whose parent is the
 * MainActivity under test. Stats and rankings load asynchronously into ConnectionController's last
 * results, which the tests await before sharing.
 */
package ch.srf.bewegt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.fragments.AktivitatFragment;
import ch.srf.bewegt.fragments.FavoritenFragment;
import ch.srf.bewegt.fragments.GruppeFragment;
import ch.srf.bewegt.fragments.RanglistenFragment;
import ch.srf.bewegt.fragments.VeloFragment;
import ch.srf.bewegt.helpers.DrawerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Backend.Server backend = new Backend.Server();

    @Test
    public void eachTabStartsItsActivityAndSetsTitleAndIcons() throws Exception {
        // The distance is 0 because this test checks only titles and icons, not stats.
        Backend.login(Backend.user("Anna", "ZH", 0));
        MainActivity main = (MainActivity) Backend.open(0).getParent();
        Class<?>[] screens = {AktivitatFragment.class, GruppeFragment.class, RanglistenFragment.class,
                FavoritenFragment.class, VeloFragment.class};
        int[] titles = {R.string.aktivitat, R.string.gruppe2, R.string.ranglisten, R.string.favoriten, R.string.velo};
        // info and share icon per tab; the group tab keeps those of the tab before it
        int[][] icons = {{View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE}, {View.GONE, View.VISIBLE},
                {View.GONE, View.GONE}, {View.GONE, View.GONE}};
        for (int tab = 0; tab < screens.length; tab++) {
            // Clicking the tab's view is how a user switches; the TabHost then hosts that tab's
            // activity.
            main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
            // The condition is already true, so await only idles the main looper, running what the
            // tab click posted.
            Hosted.await(() -> true);
            Activity child = main.getCurrentActivity();
            assertEquals(screens[tab], child.getClass());
            // The child's parent must be the same MainActivity, so the title bar it changes
            // belongs to the screen under test.
            assertSame(main, child.getParent());
            assertEquals(main.getString(titles[tab]), text(main, R.id.title_text));
            // Column 0 holds the left info icon's visibility and column 1 the right share icon's.
            assertEquals(icons[tab][0], main.findViewById(R.id.left_title_icon).getVisibility());
            assertEquals(icons[tab][1], main.findViewById(R.id.right_title_icon).getVisibility());
        }
    }

    @Test
    public void shareSendsTheStatsAndInfoOpensInfoScreen() throws Exception {
        Backend.login(Backend.user("Anna", "ZH", 12500));
        MainActivity main = (MainActivity) Backend.open(0).getParent();
        // The share text is built from the stats, so it waits until ConnectionController holds
        // them.
        Hosted.await(() -> ConnectionController.getLastStat() != null);

        Intent send = share(main);
        // DrawerManager.convertMeterToKm formats 12500 m as the app does, and that value fills
        // both placeholders of share_stats.
        String km = DrawerManager.convertMeterToKm(12500);
        assertEquals(main.getString(R.string.share_stats, km, km), send.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.left_title_icon).performClick();
        assertEquals(InfoActivity.class.getName(),
                shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Opening the info screen also finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutStatsShareInvitesAndBackClearsLists() throws Exception {
        // The stored id is unknown to the server: no stats load.
        Backend.login(99);
        // Tab 2 is the rankings tab; its ranking load still completes for this unknown user,
        // setting the last rank stat.
        Activity rankings = Backend.open(2);
        MainActivity main = (MainActivity) rankings.getParent();
        Hosted.await(() -> ConnectionController.getLastRankStat() != null);
        // Drops the starts recorded while loading, so the next recorded start is the share
        // chooser.
        shadowOf(main.getApplication()).clearNextStartedActivities();

        assertEquals(main.getString(R.string.share_invite), share(main).getStringExtra(Intent.EXTRA_TEXT));

        // Back from a tab finishes the main screen and clears the cached ranking, so a later start
        // loads it anew.
        rankings.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(ConnectionController.getLastRankStat());
    }

    /** Clicks the share icon and returns the ACTION_SEND intent inside the chooser. */
    private static Intent share(MainActivity main) {
        // The app wraps its ACTION_SEND intent in a chooser; the inner intent travels in the
        // chooser's EXTRA_INTENT.
        main.findViewById(R.id.right_title_icon).performClick();
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
