/*
 * Tests the favourites tab: users and groups saved in the local SQLiteController show with their
 * server data in rank order, and a row's star deletes that favourite after a confirmation popup.
 * The list has a person section and a group section, each opened by a header row whose name reads
 * -, and the logged-in user is listed among persons without being saved. saved is the same
 * database the app reads, so the test seeds favourites and checks deletions through it. The list
 * fills asynchronously, so its rows are awaited through Backend.texts.
 */
package ch.srf.bewegt.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.custom.CustomPopup;
import ch.srf.bewegt.entities.RankCountryStats;
import ch.srf.bewegt.entities.RankGruppeStats;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.SQLiteController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritenFragmentTest {

    @Rule
    public final Backend.Server backend = new Backend.Server();
    private final SQLiteController saved = new SQLiteController(RuntimeEnvironment.getApplication());

    @Test
    public void showsFavouritesByRankAndStarDeletesThem() throws Exception {
        // Distances set the order Berta 3000, Anna 2000, Carla 1000; Dora is on the server but not
        // saved, so she must not be listed.
        long carla = Backend.user("Carla", "ZH", 1000);
        Backend.login(Backend.user("Anna", "BE", 2000));
        long berta = Backend.user("Berta", "ZH", 3000);
        Backend.user("Dora", "ZH", 500);
        // The group Treff belongs to Carla.
        long treff = Backend.group(carla, "Treff");
        saved.insertPerson(person(carla));
        saved.insertPerson(person(berta));
        saved.insertGroup(group(treff));

        Activity screen = Backend.open(3);
        ListView list = (ListView) screen.findViewById(R.id.favoriten_list);
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("-", "Berta", "Anna", "Carla", "-", "Treff")));
        // The first header's value is 4 in the app's number format, and four users exist on the
        // server, Dora included.
        assertEquals(DrawerManager.formatNumber(4) + " " + screen.getString(R.string.list_title_schweiz_value),
                Backend.texts(list, R.id.list_value).get(0));

        // Row 1 is Berta; the star in each row has the entry's id as its view id.
        confirmDelete(list, 1, berta);
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("-", "Anna", "Carla", "-", "Treff")));
        assertFalse(saved.isPerson(berta));
        assertTrue(saved.isPerson(carla));

        // With Berta gone, Treff has moved up to row 4.
        confirmDelete(list, 4, treff);
        // Once the last group is deleted, its header row disappears too.
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("-", "Anna", "Carla")));
        assertFalse(saved.isGroup(treff));
    }

    @Test
    public void failedLoadShowsErrorPopup() {
        Backend.login(1);
        // The server is stopped after login, so the tab's load fails.
        backend.stop();
        Backend.open(3);
        // Each poll consumes one recorded start from the application, so starts that are not the
        // error popup are skipped until it shows.
        Hosted.await(() -> {
            Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return popup != null && RuntimeEnvironment.getApplication().getString(R.string.error_msg)
                    .equals(popup.getStringExtra("popup_msg"));
        });
    }

    /** Clicks the star of the row and answers the delete warning with OK. */
    private static void confirmDelete(ListView list, int row, long id) {
        // getView binds a fresh row, in which the star is found by the entry's id cast to an int
        // view id.
        list.getAdapter().getView(row, null, list).findViewById((int) id).performClick();
        // The warning is read from the application's record, not from the list's activity.
        Intent warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(list.getContext().getString(R.string.delete_fav_title), warning.getStringExtra("popup_title"));
        Robolectric.buildActivity(CustomPopup.class, warning).setup().get()
                .findViewById(R.id.joingruppe_ok).performClick();
    }

    private static RankCountryStats person(long id) {
        RankCountryStats person = new RankCountryStats();
        person.setUserId(id);
        return person;
    }

    private static RankGruppeStats group(long id) {
        RankGruppeStats group = new RankGruppeStats();
        group.setGroupId(id);
        return group;
    }
}
