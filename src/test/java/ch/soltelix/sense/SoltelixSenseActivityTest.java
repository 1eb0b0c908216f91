/*
 * Robolectric tests of the status activity, which shows the step and distance counters, the
 * service and sensing state, and a tail of the default log filtered by a spinner. Its menu items
 * reset the counters, start and stop sensing, request an upload, and toggle and delete logs.
 */
package ch.soltelix.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Spinner;
import android.widget.TextView;

import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.srf.bewegt.Hosted;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoltelixSenseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoltelixSenseActivity activity;

    @Before
    public void setUp() {
        SensingTest.resetLibrary();
    }

    private String shown(int id) {
        // One second of main-looper time lets the activity's timed refresh redraw before the text
        // is read; every check goes through here.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountersAndFilteredLogTail() {
        SoltelixSenseStatus.incSteps(app, 1234);
        SoltelixSenseStatus.incDistanceOnFoot(app, 1500);
        Logging.getManager(app).enableLogging();
        FileLogger log = Logging.getDefaultLogger(app);
        log.info("DataUploadManager", "uploaded data.");
        log.info("StepDetector", "stopped moving");
        Hosted.await(() -> log.readLastNLines(2).contains("stopped moving"));

        activity = Robolectric.buildActivity(SoltelixSenseActivity.class).setup().get();
        assertEquals("1234", shown(R.id.steps));
        // 1500 m shows as 1.50, that is kilometres with two decimals.
        assertEquals("1.50", shown(R.id.distance_on_foot));
        // With no speed recorded, the field shows "-".
        assertEquals("-", shown(R.id.speed));
        assertTrue(shown(R.id.service).startsWith("service not running"));
        assertTrue(shown(R.id.view_info).contains("stopped moving"));

        ((Spinner) activity.findViewById(R.id.log_filter_spinner)).setSelection(7);
        log.info("DataUploadManager", "later");
        Hosted.await(() -> shown(R.id.view_info).contains("later"));
        assertTrue(shown(R.id.view_info).contains("uploaded data."));
        assertFalse(shown(R.id.view_info).contains("stopped moving"));
    }

    @Test
    public void menuItemsDoTheirWork() {
        SoltelixSenseService service = Robolectric.setupService(SoltelixSenseService.class);
        SoltelixSenseStatus.incSteps(app, 5);
        activity = Robolectric.buildActivity(SoltelixSenseActivity.class).setup().get();
        // Drains the start sent at launch, so that the next intent read is the one sent by the
        // upload item.
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's own start at launch
        }
        shadowOf(activity).clickMenuItem(R.id.reset);
        assertEquals("0", shown(R.id.steps));

        shadowOf(activity).clickMenuItem(R.id.start_sensing);
        SensingTest.deliver(app, service);
        Hosted.await(() -> SoltelixSenseStatus.isSensing(app) && shown(R.id.sensing).startsWith("sensing started"));
        // A second click on the same item stops sensing.
        shadowOf(activity).clickMenuItem(R.id.start_sensing);
        SensingTest.deliver(app, service);
        Hosted.await(() -> shown(R.id.sensing).startsWith("not sensing"));
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("upload_action", shadowOf(app).getNextStartedService().getAction());

        shadowOf(activity).clickMenuItem(R.id.start_logging);
        Logging.getDefaultLogger(app).info("T", "kept");
        File file = new File(app.getExternalFilesDir(null), "default.log");
        Hosted.await(() -> file.length() > 0);
        // The start_logging item toggles, so this second click turns logging off.
        shadowOf(activity).clickMenuItem(R.id.start_logging);
        assertFalse(SoltelixSenseStatus.isLogging(app));
        // Deleting the logs empties the file and then the log view.
        shadowOf(activity).clickMenuItem(R.id.delete_logs);
        Hosted.await(() -> file.length() == 0);
        Hosted.await(() -> shown(R.id.view_info).isEmpty());
    }
}
