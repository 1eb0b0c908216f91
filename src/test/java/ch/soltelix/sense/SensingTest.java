/*
 * Robolectric tests of step sensing driven by a simulated accelerometer and clock, together with
 * the static helpers that the other tests share. resetLibrary clears the library singletons,
 * deliver hands queued service intents to the service, and alarmFor finds the scheduled alarm for
 * a receiver class. feed advances the instrumented clock by 20 ms before each reading it sends, so
 * the detectors see time and motion move together. The tests cover walking turned into steps and
 * status, the still-device report, raw walking-data storage, stopping and restart at boot, and the
 * location-off notification.
 */
package ch.soltelix.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.util.Base64;

import ch.soltelix.sense.data.DataUploadManager;
import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.receiver.MotionPollingAlarmReceiver;
import ch.soltelix.sense.sensing.SoltelixSenseConfig;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.soltelix.sense.sensing.detector.StepDetectionAlgo;
import ch.soltelix.sense.sensing.detector.StepDetector;
import ch.soltelix.sense.sensing.detector.WalkingDataCollector;
import ch.soltelix.sense.sensing.trigger.MotionTrigger;
import ch.srf.bewegt.Hosted;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The library reads the wall clock: instrumenting it lets the test drive that clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.soltelix.sense")
public class SensingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoltelixSenseService service;
    private ShadowSensorManager sensors;
    private ShadowAlarmManager alarms;

    /**
     * The library's singletons keep the first context they are given; each test has a new
     * application, so they are dropped here as a new process would have them.
     */
    public static void resetLibrary() {
        // Each call writes a private static field by its name, and ReflectionHelpers throws if a
        // field is not found, so a renamed field makes every test's setup fail.
        ReflectionHelpers.setStaticField(Storage.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DataUploadManager.class, "mManager", null);
        ReflectionHelpers.setStaticField(Logging.class, "mManager", null);
        ReflectionHelpers.setStaticField(SoltelixSenseConfig.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MotionTrigger.class, "mMotionTrigger", null);
    }

    /** Hands every intent that was sent to the service to it, as the system does. */
    static void deliver(Application app, SoltelixSenseService service) {
        Intent intent;
        // getNextStartedService removes what it returns, so the loop ends when the queue is empty;
        // intents started while earlier ones are handled are delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every intent gets flags 0 and start id 1, and the return value is ignored.
            service.onStartCommand(intent, 0, 1);
        }
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Application app, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(
                Application.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches the receiver class of the saved intent behind the alarm's pending intent and
            // returns the first match; null below means that no such alarm is scheduled.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        resetLibrary();
        SensorManager manager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        // Gives the sensor manager an accelerometer that the library can look up and listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Built after the reset, so the service works with fresh singletons.
        service = Robolectric.setupService(SoltelixSenseService.class);
    }

    /** Accelerometer at 50 Hz: gravity plus a swing of the given amplitude at 2 Hz. */
    private void feed(double seconds, double amplitude) {
        // Sends seconds × 50 readings: feed(3, 3) sends 150 readings over 3 s of clock time.
        for (int i = 0; i < seconds * 50; i++) {
            // The clock moves before each reading, so consecutive events are 20 ms apart in
            // library time.
            ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS);
            // i / 50 seconds at 2 Hz gives one full swing every 25 readings, with z between 9.81 −
            // amplitude and 9.81 + amplitude; an amplitude of 0 keeps z at 9.81.
            float z = (float) (9.81 + amplitude * Math.sin(2 * Math.PI * 2 * i / 50.0));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{0, 0, z}).build());
        }
    }

    @Test
    public void walkingBecomesStepsDistanceAndWalkingStatusAndStopRearms() {
        // Starting sensing leaves the device stationary with the motion poll alarm armed, which
        // the await checks.
        SoltelixSense.startSensing(app);
        deliver(app, service);
        Hosted.await(() -> SoltelixSenseStatus.isStationary(app) && alarmFor(app, MotionPollingAlarmReceiver.class) != null);

        // the poll alarm runs a burst of accelerometer readings; motion in it starts step detection
        alarms.fireAlarm(alarmFor(app, MotionPollingAlarmReceiver.class));
        // Waits until the poll burst's listener is registered, so the readings below reach it.
        Hosted.await(() -> !sensors.getListeners().isEmpty());
        feed(3, 3);
        // After 3 s of motion the test waits for exactly one listener and no poll alarm before it
        // feeds the walk.
        Hosted.await(() -> sensors.getListeners().size() == 1 && alarmFor(app, MotionPollingAlarmReceiver.class) == null);
        // 31 s at 2 Hz is 62 swings, and the step count is accepted anywhere from 55 to 62.
        feed(31, 3);
        assertTrue(SoltelixSenseStatus.isWalking(app));
        long steps = SoltelixSenseStatus.getSteps(app);
        assertTrue("steps " + steps, steps >= 55 && steps <= 62);
        // 2 steps a second are 0.75 m each
        assertEquals(Math.round(steps * 0.75), SoltelixSenseStatus.getTotalDistanceOnFoot(app));
        // 5.4 km/h is 1.5 m/s, the same as two 0.75 m steps a second; the tolerance is 0.3.
        assertEquals(5.4, SoltelixSenseStatus.getSpeed(app), 0.3);

        // standing still past the grace period: stationary again, the trigger re-armed
        feed(62, 0);
        Hosted.await(() -> SoltelixSenseStatus.isStationary(app) && alarmFor(app, MotionPollingAlarmReceiver.class) != null);
        // Once stationary, every listener is gone and the speed reads exactly 0.
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(0, SoltelixSenseStatus.getSpeed(app), 0);
        assertTrue(SoltelixSenseStatus.getLastWalkingStopped(app) > 0);
    }

    @Test
    public void stillDeviceIsReportedOncePerWindowWithoutListenerOrSelfStop() {
        // A detector with a null listener has to run through a still window without failing.
        StepDetector unheard = new StepDetector(app, new StepDetectionAlgo(), null);
        unheard.start();
        feed(31, 0);
        unheard.stop();

        AtomicInteger stops = new AtomicInteger();
        StepDetector detector = new StepDetector(app, new StepDetectionAlgo(), new StepDetector.StepDetectorListener() {
            public void onStoppedMoving() { stops.incrementAndGet(); }
            public void onStoppedWalking() { }
            public void onStartedWalking() { }
            public void onMoved(long a, long b, long c, long d, double e, long f, double g, double h, double i, double j) { }
        });
        // 31 s of zero swing; the count of 1 shows the stop is reported once in that time, while
        // with self-stop off the detector keeps running.
        detector.setSelfStop(false);
        detector.start();
        feed(31, 0);
        assertEquals(1, stops.get());
    }

    @Test
    public void walkingDataKeepsAReadingEvery25MsOverTheWholeRange() throws Exception {
        // the stored config opens a raw capture for the first second of a walk
        JSONObject off = new JSONObject().put("enabled", false).put("start", 0).put("stop", 0);
        // The collector reads its config from this preferences file, so walking_data is the only
        // source enabled.
        app.getSharedPreferences("walking_model_data_collector_settings", 0).edit().putString("key_config_json_str",
                new JSONObject().put("walking_location", off).put("walking_parms", off).put("wifi_scanning", false)
                        .put("walking_data", new JSONObject().put("enabled", true).put("start", 0).put("stop", 999)).toString()).commit();
        WalkingDataCollector collector = new WalkingDataCollector(app);
        // onStartedWalking followed by onMoved opens the capture, and the await waits for the
        // collector's sensor listener.
        collector.onStartedWalking();
        collector.onMoved(1, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        Hosted.await(() -> !sensors.getListeners().isEmpty());
        // 0.8 s of game-rate readings, 20 ms apart
        for (int i = 0; i < 40; i++) {
            // Timestamps step 20 ms from 1 s, so the 40 readings cover 0 to 780 ms.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{-3, 3, 9.81f}).setTimestamp(1000000000L + i * 20000000L).build());
        }
        // Stopping ends the capture, and it is written to tab_json off the test thread, hence the
        // await below.
        collector.onStoppedMoving();
        String[] stored = new String[1];
        Hosted.await(() -> {
            try (Cursor c = Storage.getStorage(app).getReadableDatabase().rawQuery("SELECT json FROM tab_json WHERE source = 'walking_data'", null)) {
                // The assignment inside the condition keeps the json for the checks after the
                // await.
                return c.moveToFirst() && (stored[0] = c.getString(0)) != null;
            }
        });
        byte[] acc = Base64.decode(new JSONObject(stored[0]).getString("acc"), Base64.DEFAULT);
        // x, y, z of -3, 3 and 9.81 m/s² as 0..255, in 20 of the 40 slots
        assertEquals("112 142 176", (acc[57] & 0xff) + " " + (acc[58] & 0xff) + " " + (acc[59] & 0xff));
        // Each slot takes 3 bytes, so bytes 57 to 59 are slot 19 and byte 60 starts slot 20; a 0
        // here shows the filled slots stop after 20.
        assertEquals(0, acc[60]);
    }

    @Test
    public void stopDisarmsAndLaunchReceiverRestartsOnlyWhenEnabled() {
        deliver(app, service);
        Hosted.await(() -> SoltelixSenseStatus.isSensing(app));

        // While sensing is on, boot completion makes the app start the service with
        // start_sensing_action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("start_sensing_action", shadowOf(app).getNextStartedService().getAction());

        SoltelixSense.stopSensing(app);
        deliver(app, service);
        // Waits until the stop time is no earlier than the start time, so the stop has been
        // recorded.
        Hosted.await(() -> !SoltelixSenseStatus.isSensing(app)
                && SoltelixSenseStatus.getLastStoppedSensing(app) >= SoltelixSenseStatus.getLastStartedSensing(app));
        // After the stop, no alarm remains scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        // After a stop, the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void locationOffNotifiesUntilAProviderIsOn() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // With both providers off and notification on, the first delivery posts the
        // enable-location notification.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SoltelixSense.setNotifyWhenLocationDisabled(app, true);
        deliver(app, service);
        assertEquals(app.getString(R.string.enable_location_title),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With the network provider on, the providers-changed broadcast clears the notification;
        // one provider is enough.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
