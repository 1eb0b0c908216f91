package ch.srf.bewegt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.connection.ConnectionController;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/**
 * Test helper: the backend stand-in as a rule; users, distances and groups at it by plain HTTP;
 * MainActivity opened on a tab for a stored user id; the texts of a list's rows.
 */
public final class Backend {

    private Backend() {
    }

    /** Rule: the stand-in on localhost:8765 per test, with ConnectionController's lists cleared. */
    public static final class Server extends ExternalResource {
        private BackendServer server;

        @Override
        protected void before() {
            server = BackendServer.start(8765);
            ConnectionController.cleanLists();
        }

        @Override
        protected void after() {
            stop();
        }

        /** The running stand-in. */
        public BackendServer get() {
            return server;
        }

        /** Stops the stand-in, as when the server can't be reached. */
        public void stop() {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    /** Sends a request to the stand-in and returns the body of its 2xx answer. */
    public static String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        assertTrue(method + " " + path + ": " + code, code / 100 == 2);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a user as doLogin does and uploads its distance in metres (if any). */
    public static long user(String name, String canton, long dm) throws Exception {
        long id = new JSONObject(call("GET", "users", null)).getLong("ui");
        call("PUT", "users/" + id, new JSONObject().put("name", name).put("ci", canton)
                .put("sex", "w").put("age", 1990).toString());
        if (dm > 0) {
            call("POST", "upload/" + id, "[{\"summary\":{\"dm\":" + dm + "}}]");
        }
        return id;
    }

    /** Creates a group whose creator is its first member; returns its id. */
    public static long group(long creator, String name) throws Exception {
        return new JSONObject(call("POST", "groups", new JSONObject().put("ui", creator)
                .put("name", name).toString())).getLong("gi");
    }

    /** The app's stored profile. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MySRFSavedData", Context.MODE_PRIVATE);
    }

    /** Stores the user id as the app's login does. */
    public static void login(long id) {
        prefs().edit().putLong("userIdKey", id).commit();
    }

    /** Opens MainActivity, clicks the tab with the given index and returns that tab's activity. */
    public static Activity open(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
        Hosted.await(() -> true);
        return main.getCurrentActivity();
    }

    /** The text of the view with the given id in each row of the list; "-" for rows without it. */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            texts.add(text == null ? "-" : text.getText().toString());
        }
        return texts;
    }
}
