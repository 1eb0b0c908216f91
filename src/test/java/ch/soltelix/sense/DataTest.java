/*
 * Robolectric tests of the sensing library's storage and upload path, run against a local backend
 * server that the Backend.Server rule starts for each test. Rows written through Storage are
 * archived, posted when the service handles upload_action, and read back from the server's stats
 * for the user. setUp resets the library singletons before it registers a user, stores its id and
 * creates the service, so each test sees fresh state. Intents sent to the service are handled only
 * when a test hands them over with SensingTest.deliver, and Hosted.await waits for work done off
 * the test thread. Further tests cover the SQL builder, server config, factory reset and
 * power-saving detection.
 */
package ch.soltelix.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import ch.soltelix.sense.data.SQL;
import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.receiver.UploadAlarmReceiver;
import ch.soltelix.sense.sensing.SoltelixSenseConfig;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Starts the backend on localhost:8765 before each test and stops it after; Backend.user and
     * serverDistance both talk to it.
     */
    @Rule
    public final Backend.Server backend = new Backend.Server();
    private final Application app = RuntimeEnvironment.getApplication();
    private SoltelixSenseService service;
    private Storage storage;
    private long id;

    @Before
    public void setUp() throws Exception {
        // Must run before Storage.getStorage and the service setup, so that the singletons bind to
        // this test's application and not to an earlier one.
        SensingTest.resetLibrary();
        // A distance of 0 skips the upload in Backend.user, so the server total starts at 0 and
        // the later checks on 120 and 150 count only what this test sends.
        id = Backend.user("Anna", "ZH", 0);
        SoltelixSense.setID(app, id);
        storage = Storage.getStorage(app);
        service = Robolectric.setupService(SoltelixSenseService.class);
        // the device is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set by reflection so that code reading the
        // network's type name sees WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    private void walk(long meters) {
        // Inserts one motion row that carries the given metres twice among fixed values; for
        // walk(120) the builder test reads st, max(dm) and ss back as 120, 120 and 1.
        storage.insertSteps(1, 1, 2, meters, 5.4, meters, 2);
        // Waits until Storage reports data to archive, so the caller's upload or archive sees the
        // new row.
        Hosted.await(storage::isDataAvailableForArchiving);
    }

    /** The distance that the server holds for the user. */
    private long serverDistance() {
        try {
            // Reads total.user_dm from the user's stats. Any HTTP or JSON failure becomes an
            // AssertionError, so the lambdas given to Hosted.await can call this without a checked
            // exception.
            return new JSONObject(Backend.call("GET", "stats/" + id, null)).getJSONObject("total").getLong("user_dm");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void uploadPostsStoredDistanceClearsRowsAndAlarmUploadIsThrottled() {
        // The 120 m row is posted, the server total becomes 120, and both the upload queue and the
        // archive source end up empty.
        walk(120);
        SoltelixSense.upload(app);
        SensingTest.deliver(app, service);
        Hosted.await(() -> serverDistance() == 120);
        Hosted.await(() -> !storage.isDataAvailableForUpload());
        assertFalse(storage.isDataAvailableForArchiving());

        // within the minimum interval (15 s set by the app) the repeating alarm's upload waits
        walk(30);
        // The repeating upload alarm is found by its receiver class, and its interval must equal
        // the configured upload interval.
        ShadowAlarmManager.ScheduledAlarm alarm = SensingTest.alarmFor(app, UploadAlarmReceiver.class);
        assertEquals(SoltelixSense.getDataUploadInterval(app), alarm.getIntervalMs());
        // Firing the alarm and idling the main looper lets the receiver run, which queues
        // upload_action; the queue is only peeked, so the intent stays pending.
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("upload_action", shadowOf(app).peekNextStartedService().getAction());
        // This delivery hands the service both the pending upload_action and the stop. Because the
        // last upload is within the minimum interval, the 30 m stay local: the server still
        // reports 120 and the row waits for archiving.
        SoltelixSense.stopSensing(app);
        SensingTest.deliver(app, service);
        Hosted.await(() -> !SoltelixSenseStatus.isSensing(app));
        assertEquals(120, serverDistance());
        assertTrue(storage.isDataAvailableForArchiving());

        // With the minimum interval at 0 the next upload goes through and adds the 30 m: 120 + 30
        // = 150.
        SoltelixSense.setMinDataUploadInterval(app, 0);
        SoltelixSense.upload(app);
        SensingTest.deliver(app, service);
        Hosted.await(() -> serverDistance() == 150);
    }

    @Test
    public void archiveOverOneMegabyteIsSplitAndKeepsTheRest() throws Exception {
        // 150 raw captures of about 9.6 kB: the chunk is halved until 75 of them fit into one archive
        String capture = new JSONObject().put("acc", new String(new char[9600]).replace('\0', 'A')).toString();
        // 150 × about 9.6 kB is about 1.44 MB of walking_data; one halving gives 75 × about 9.6
        // kB, about 720 kB, which fits.
        for (int i = 0; i < 150; i++) {
            storage.insertJsonData("walking_data", capture);
        }
        walk(120);
        // The result is read straight after this call with no await, so the test relies on archive
        // having finished when it returns.
        storage.archive();
        JSONArray archives = new JSONArray(storage.getUploadableDataAsJsonString());
        // There is a single archive holding the 120 m summary and 75 captures; the other 75 stay
        // in tab_json for a later archive.
        assertEquals(1, archives.length());
        assertEquals(120, archives.getJSONObject(0).getJSONObject("summary").getLong("dm"));
        assertEquals(75, archives.getJSONObject(0).getJSONArray("walking_data").length());
        try (Cursor c = storage.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tab_json WHERE source = 'walking_data'", null)) {
            c.moveToFirst();
            assertEquals(75, c.getInt(0));
        }
    }

    @Test
    public void queryBuilderSeparatesSelectedColumnsFromLaterOnes() {
        walk(120);
        // Columns come back in the order of the calls: st, then max(dm), then ss.
        try (Cursor c = storage.getReadableDatabase().rawQuery(new SQL().select("st").max("dm").column("ss").from("tab_motion").build(), null)) {
            c.moveToFirst();
            assertEquals("120 120 1", c.getLong(0) + " " + c.getLong(1) + " " + c.getLong(2));
        }
    }

    @Test
    public void sensingReadsServerConfigAndStartsWifiScanning() throws Exception {
        // Every source is on from 8 to 20; the check on stop reads that 20 back from the
        // walking_location entry.
        JSONObject on = new JSONObject().put("enabled", true).put("start", 8).put("stop", 20);
        backend.get().setConfig(new JSONObject().put("walking_location", on).put("walking_parms", on)
                .put("walking_data", on).put("wifi_scanning", true));
        // Delivering the queued intents makes the service load this config; because wifi_scanning
        // is true it registers a receiver for scan results, which the await looks for.
        SensingTest.deliver(app, service);
        Hosted.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        SoltelixSenseConfig.Config config = SoltelixSenseConfig.getInstance(app).getWalkingLocationConfig();
        assertTrue(config.enabled);
        assertEquals(20, config.stop);

        // an error answer with its JSON body keeps the config
        SoltelixSense.setServerURL(app, "http://localhost:8765/missing/");
        // Called on the test thread with no await, so the check that follows reads the config as
        // it stands after this call returns.
        SoltelixSenseConfig.getInstance(app).getConfigFromServer();
        assertTrue(SoltelixSenseConfig.getInstance(app).getWalkingLocationConfig().enabled);
    }

    @Test
    public void factoryResetWipesDataAndRestartsSensing() throws Exception {
        // Sensing is started first so that the reset can be seen to stop it and start it again.
        SensingTest.deliver(app, service);
        Hosted.await(() -> SoltelixSenseStatus.isSensing(app));
        walk(50);
        SoltelixSense.putExtra(app, "ci", "ZH");
        // The extras come back as JSON that holds the new ci and also a vc of 16 that the test
        // never put.
        JSONObject extra = new JSONObject(SoltelixSense.getExtra(app));
        assertEquals("ZH", extra.getString("ci"));
        assertEquals(16, extra.getInt("vc"));
        // The step counter and logging are set here so that the reset can be seen to clear each of
        // them.
        SoltelixSenseStatus.incSteps(app, 10);
        Logging.getManager(app).enableLogging();

        SoltelixSense.factoryReset(app);
        assertFalse(storage.isDataAvailableForArchiving());
        assertEquals(0, SoltelixSense.getID(app));
        assertEquals("{}", SoltelixSense.getExtra(app));
        assertEquals(0, SoltelixSenseStatus.getSteps(app));
        assertFalse(SoltelixSenseStatus.isLogging(app));
        // getNextStartedService removes each intent it returns, so these two reads show the stop
        // comes before the start.
        assertEquals("stop_sensing_action", shadowOf(app).getNextStartedService().getAction());
        assertEquals("start_sensing_action", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void powerSavingFromSystemOrVendorSetting() {
        // With no setting present the result is false, and psm_switch "0" keeps it false. The
        // vendor flag "1" makes it true; with that flag back at "0", the system power-save mode
        // alone still makes it true.
        assertFalse(SoltelixSense.isPowerSavingModeEnabled(app));
        Settings.System.putString(app.getContentResolver(), "psm_switch", "0");
        assertFalse(SoltelixSense.isPowerSavingModeEnabled(app));
        Settings.System.putString(app.getContentResolver(), "com.sonymobile.superstamina.ENABLED", "1");
        assertTrue(SoltelixSense.isPowerSavingModeEnabled(app));
        Settings.System.putString(app.getContentResolver(), "com.sonymobile.superstamina.ENABLED", "0");
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertTrue(SoltelixSense.isPowerSavingModeEnabled(app));
    }
}
