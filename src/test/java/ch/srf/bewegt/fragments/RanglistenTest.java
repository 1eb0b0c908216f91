/*
 * Tests the rankings tab: lists of users, groups and cantons highlight the own row and let stars
 * add favourites, scrolling fetches further pages of fifty, search and cancel filter and restore
 * the list, swipe refresh reloads it, and a group search works after a failed first load. Requests
 * are counted from the app's log lines under tag SRF, which lets the paging test prove exactly one
 * request per page. A tab switch replaces the list view, so list(screen) is looked up again
 * afterwards, and the footer row shown while more pages may follow is left out of row counts.
 */
package ch.srf.bewegt.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.connection.ConnectionController;
import ch.srf.bewegt.helpers.SQLiteController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RanglistenTest {

    @Rule
    public final Backend.Server backend = new Backend.Server();

    @Test
    public void listsHighlightOwnRowsAndStarsReachFavourites() throws Exception {
        // Distances give the order Berta 3000, Anna 2000, Carla 1000; Treff belongs to Carla.
        long berta = Backend.user("Berta", "ZH", 3000);
        long anna = Backend.user("Anna", "BE", 2000);
        long carla = Backend.user("Carla", "ZH", 1000);
        long treff = Backend.group(carla, "Treff");
        Backend.login(anna);
        // groupIdKey holds the user's own group; Eigene is created for Anna and stored there, so
        // the group list marks it as own.
        Backend.prefs().edit().putLong("groupIdKey", Backend.group(anna, "Eigene")).commit();
        Activity screen = Backend.open(2);
        ListView list = list(screen);
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("Berta", "Anna", "Carla")));
        // Anna's row, row 1, must be the white one without a star.
        assertOwn(list, 1, true);
        assertCircles(list);
        SQLiteController favourites = new SQLiteController(screen);
        // Starring Carla twice toggles her off again, while Berta stays saved.
        star(list, 0);
        star(list, 2);
        star(list, 2);
        assertTrue(favourites.isPerson(berta));
        assertFalse(favourites.isPerson(carla));

        screen.findViewById(R.id.ranglisten_tab_gruppen).performClick();
        // The group list is a fresh view after the tab switch, so list(screen) is looked up again
        // on each poll.
        Hosted.await(() -> Backend.texts(list(screen), R.id.cell_name).equals(asList("Eigene", "Treff")));
        assertOwn(list(screen), 0, true);
        assertCircles(list(screen));
        star(list(screen), 1);
        assertTrue(favourites.isGroup(treff));

        // the own canton comes from the stats that the activity tab loaded
        Hosted.await(() -> ConnectionController.getLastStat() != null);
        screen.findViewById(R.id.ranglisten_tab_kantone).performClick();
        Hosted.await(() -> Backend.texts(list(screen), R.id.cell_name).equals(
                asList(screen.getString(R.string.kantone_be), screen.getString(R.string.kantone_zh))));
        assertOwn(list(screen), 0, false);
        // the lists share the search bar; only the shown one watches it, and none once it's left
        EditText search = (EditText) screen.findViewById(R.id.search_bar);
        // Exactly one text watcher, the canton list's, is left on the shared search bar.
        assertEquals(1, shadowOf(search).getWatchers().size());

        MainActivity main = (MainActivity) screen.getParent();
        main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        // Leaving the tab removes the last watcher.
        assertEquals(0, shadowOf(search).getWatchers().size());
        ListView favs = (ListView) main.getCurrentActivity().findViewById(R.id.favoriten_list);
        // Berta and Treff were starred here; Anna and Eigene are also listed, unstarred, as the
        // user's own entries.
        Hosted.await(() -> Backend.texts(favs, R.id.cell_name).equals(asList("-", "Berta", "Anna", "-", "Eigene", "Treff")));
        assertCircles(favs);
    }

    @Test
    public void scrollingLoadsPagesOfFiftyToTheEnd() throws Exception {
        // Makes 100 users with distances 0 to 9900 m, and the first 50 own a group each, so users
        // span two pages and groups fit one; the user logged in is U99, the farthest.
        long own = 0;
        for (int i = 0; i < 100; i++) {
            own = Backend.user("U" + i, "ZH", 100 * i);
            if (i < 50) {
                Backend.group(own, "G" + i);
            }
        }
        Backend.login(own);
        Activity screen = Backend.open(2);
        // The first page holds 50 rows.
        Hosted.await(() -> rows(list(screen)) == 50);
        scrollToEnd(list(screen), "RANKING USERS");
        assertEquals(100, rows(list(screen)));
        // U0 has distance 0, so it comes last among the 100.
        assertEquals("U0", Backend.texts(list(screen), R.id.cell_name).get(99));
        // the server holds no third page
        scrollToEnd(list(screen), "RANKING USERS");
        assertEquals(100, rows(list(screen)));

        screen.findViewById(R.id.ranglisten_tab_gruppen).performClick();
        Hosted.await(() -> rows(list(screen)) == 50);
        scrollToEnd(list(screen), "RANKING GRUPPE");
        // The 50 groups fit one page, so scrolling asks once and adds nothing.
        assertEquals(50, rows(list(screen)));
    }

    @Test
    public void searchCancelAndSwipeRefresh() throws Exception {
        Backend.login(Backend.user("Anna", "BE", 2000));
        Backend.user("Berta", "ZH", 3000);
        long carla = Backend.user("Carla", "ZH", 1000);
        Activity screen = Backend.open(2);
        ListView list = list(screen);
        // All three users are listed before searching.
        Hosted.await(() -> rows(list) == 3);

        EditText search = (EditText) screen.findViewById(R.id.search_bar);
        search.setText("ber");
        // The search is sent by the keyboard's search action, not while typing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("Berta")));
        screen.findViewById(R.id.cancel_button).performClick();
        // Cancel empties the search field and reloads the full list.
        assertEquals("", search.getText().toString());
        Hosted.await(() -> rows(list) == 3);

        // Uploads 5000 m for Carla, so after a reload she must lead ahead of Berta's 3000 m.
        Backend.call("POST", "upload/" + carla, "[{\"summary\":{\"dm\":5000}}]");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        swipeDown(swipe);
        // On a device the spinner's view animation ends in onRefresh; the host's animation runner
        // does not call View.onAnimationEnd, so the list's refresh listener is called here.
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.ranglisten_content)).onRefresh();
        // The reload has finished when Carla leads, and the spinner is off by then.
        Hosted.await(() -> Backend.texts(list, R.id.cell_name).equals(asList("Carla", "Berta", "Anna")));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchShowsGroupsWhenNoListCouldBeLoadedBefore() throws Exception {
        // The rule's server is stopped before the screen opens, so nothing can load.
        backend.stop();
        Activity screen = Backend.open(2);
        screen.findViewById(R.id.ranglisten_tab_gruppen).performClick();
        // the first block's request fails while the server is down, so no list is loaded
        Hosted.await(() -> requests("RANKING GRUPPE") > 0);
        // Gives the failed group request 500 ms to finish while the looper keeps running, so the
        // search later starts from a screen with no list.
        long end = System.currentTimeMillis() + 500;
        Hosted.await(() -> System.currentTimeMillis() > end);
        // The rule's server is stopped, so a server is started on the same port by hand; finally
        // stops it again.
        BackendServer server = BackendServer.start(8765);
        try {
            Backend.group(Backend.user("Carla", "ZH", 1000), "Treff");
            EditText search = (EditText) screen.findViewById(R.id.search_bar);
            search.setText("tre");
            // The search must load groups from the server, since no list was loaded before.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Hosted.await(() -> Backend.texts(list(screen), R.id.cell_name).equals(asList("Treff")));
        } finally {
            server.stop();
        }
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    private static int rows(ListView list) {
        // Leaves out the footer row that the list shows while more pages may follow.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** The own row is white and has no star; the others are darker. */
    private static void assertOwn(ListView list, int own, boolean stars) {
        for (int i = 0; i < rows(list); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The own row uses the white colour and every other row background_darker.
            int colour = list.getResources().getColor(i == own ? R.color.white : R.color.background_darker);
            assertEquals(colour, ((ColorDrawable) row.getBackground()).getColor());
            // When stars are checked, each row's star has the row position as view id and only the
            // own row's star is not visible.
            assertTrue(!stars || (i == own) == (row.findViewById(i).getVisibility() != View.VISIBLE));
        }
    }

    /** Each row's initials circle keeps the colour of its own score once the later rows are bound. */
    private static void assertCircles(ListView list) {
        List<GradientDrawable> circles = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // Rows without an initials circle are skipped.
        for (int i = 0; i < rows(list); i++) {
            View circle = list.getAdapter().getView(i, null, list).findViewById(R.id.cell_initname);
            if (circle != null) {
                circles.add((GradientDrawable) circle.getBackground());
                colours.add(circles.get(circles.size() - 1).getColor().getDefaultColor());
            }
        }
        // Colours are recorded as each row is bound and compared after all rows are bound; a
        // drawable that later rows change would fail here.
        for (int i = 0; i < circles.size(); i++) {
            assertEquals(colours.get(i).intValue(), circles.get(i).getColor().getDefaultColor());
        }
    }

    private static void star(ListView list, int row) {
        // getChildAt counts from the first visible row, so the position is shifted; the star's
        // view id is the row position.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(row).performClick();
    }

    /** Scrolls to the end of the list: exactly one request for the next page, then none. */
    private static void scrollToEnd(ListView list, String request) {
        long before = requests(request);
        // Selecting the last row scrolls the list to its end, which makes the list ask for the
        // next page.
        list.setSelection(rows(list) - 1);
        // The footer leaves once the page request has returned, with or without new rows.
        Hosted.await(() -> requests(request) > before && list.getFooterViewsCount() == 0);
        // Waits 300 ms more, so a second request for the same page would be counted before the
        // check.
        long end = System.currentTimeMillis() + 300;
        Hosted.await(() -> System.currentTimeMillis() > end);
        assertEquals(before + 1, requests(request));
    }

    private static long requests(String request) {
        // ShadowLog keeps the messages for the whole test, so the count only grows and callers
        // compare it with an earlier count.
        return ShadowLog.getLogsForTag("SRF").stream().filter(log -> log.msg.startsWith(request)).count();
    }

    /** Pulls the list down; the spinner shows. */
    private static void swipeDown(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up, 10 ms apart at x 50; y goes 10, 210, 410, 610, a pull of 600 px.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 50, 10 + i * 200, 0));
        }
        assertTrue(layout.isRefreshing());
    }
}
