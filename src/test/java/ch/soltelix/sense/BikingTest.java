/*
 * The tests run a bike ride end to end under Robolectric. startRide calls SoltelixSense, hands the
 * started intents to a SoltelixSenseService built once, and waits for its GPS request. Then fix
 * feeds simulated locations, and awaitStatus waits for the reported distance and GPS status.
 * stopRide sends the stop, forwards that intent the same way, and returns the end notification's
 * text. After that each test checks the stored totals, the preferences and tab_track. setUp clears
 * storage and seeds a last ride of 300 and a best ride of 700.
 */
package ch.soltelix.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.srf.bewegt.Hosted;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BikingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager gps;
    /**
     * Built on the first started intent and reused afterwards, so the start and stop commands
     * reach the same service instance.
     */
    private ServiceController<SoltelixSenseService> service;

    @Before
    public void setUp() {
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location and the GPS provider are switched on so the service can request GPS updates.
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Clearing storage makes the track counts and totals start from zero in every test.
        Storage.getStorage(app).clearAllData();
        // earlier rides, as the bike tab stored them
        app.getSharedPreferences("MySRFSavedData", 0).edit().putLong("veloLastKey", 300).putLong("veloBestKey", 700).commit();
    }

    /** Hands the intents that the app started on to the service, as the system does. */
    private void serve() {
        // Drains every intent queued since the last call, including several from one start or
        // stop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(SoltelixSenseService.class, i).create();
            }
            service.get().onStartCommand(i, 0, 1);
        }
    }

    private void startRide() {
        SoltelixSense.startBiking(app);
        serve();
        // Fixes sent before the service has registered its GPS request would not reach it, so this
        // waits for the request first.
        Hosted.await(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(SoltelixSenseStatus.isBiking(app));
    }

    /** A fix the given meters north of the start, s seconds in. */
    private void fix(double meters, int s, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111171 m, so 1000 m north is about 0.008995 degrees
        // above 47.
        l.setLatitude(47 + meters / 111171.0);
        l.setLongitude(8.5);
        l.setAccuracy(accuracy);
        // Fix time and elapsed time both count s seconds from zero, so the gaps between fixes give
        // the speed.
        l.setTime(s * 1000L);
        l.setElapsedRealtimeNanos(s * 1000000000L);
        gps.simulateLocation(l);
    }

    private void awaitStatus(long distance, int gpsStatus) {
        // Waits until both values match at once, because the service updates them asynchronously.
        Hosted.await(() -> SoltelixSenseStatus.getCurrentBikingDistance(app) == distance
                && SoltelixSenseStatus.getBikingGpsStatus(app) == gpsStatus);
    }

    private String stopRide() {
        SoltelixSense.stopBiking(app);
        serve();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The end-of-ride text is read from notification id 1.
        Hosted.await(() -> shadowOf(nm).getNotification(1) != null);
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private long saved(String key) {
        // Returns -1 for a missing key, so a 0 result means 0 was actually stored.
        return app.getSharedPreferences("MySRFSavedData", 0).getLong(key, -1);
    }

    @Test
    public void rideGivesDistanceGpsStatusTrackAndPlainEnd() {
        startRide();
        fix(0, 0, 5);
        awaitStatus(0, SoltelixSenseStatus.GPS_STATUS_GOOD_FIX);
        fix(300, 60, 80);
        awaitStatus(0, SoltelixSenseStatus.GPS_STATUS_BAD_FIX);
        fix(400, 90, 5);
        fix(397, 91, 10);
        fix(1000, 180, 5);
        awaitStatus(1000, SoltelixSenseStatus.GPS_STATUS_GOOD_FIX);

        String text = stopRide();
        assertEquals("Du bist 1'000 m Velo gefahren.", text);
        assertEquals(1000, SoltelixSenseStatus.getTotalDistanceOnBike(app));
        assertTrue(SoltelixSenseStatus.isStationary(app));
        // The 1000 m ride beats the seeded best of 700 and replaces it.
        assertEquals(1000, saved("veloBestKey"));
        // one row a minute of riding, the bad fix and the jitter left out
        Hosted.await(() -> "2 1000".equals(tracks()));
    }

    private String tracks() {
        // Row count and summed dm of all stored track rows, in the form "count sum".
        try (Cursor c = Storage.getStorage(app).getReadableDatabase().rawQuery("SELECT COUNT(*), SUM(dm) FROM tab_track", null)) {
            c.moveToFirst();
            return c.getLong(0) + " " + c.getLong(1);
        }
    }

    @Test
    public void rideWithoutFixEndsWithNoLocationUpdates() {
        startRide();
        assertEquals("Die Fahrt wurde beendet, weil keine Standortdaten mehr kamen.", stopRide());
        // A ride with no fix overwrites the seeded last ride of 300 with 0.
        assertEquals(0, saved("veloLastKey"));
    }

    @Test
    public void rideFasterThanBikeIsCheated() {
        startRide();
        fix(0, 0, 5);
        fix(500, 10, 5);
        fix(4000, 60, 5);
        awaitStatus(4000, SoltelixSenseStatus.GPS_STATUS_GOOD_FIX);
        assertEquals("Die Fahrt war zu schnell für ein Velo und wird nicht gezählt.", stopRide());
        assertEquals(0, SoltelixSenseStatus.getTotalDistanceOnBike(app));
        assertEquals(0, saved("veloLastKey"));
        assertEquals(700, saved("veloBestKey"));
        // nothing of the ride is left to upload: a marker row queued after it is the only track
        Storage.getStorage(app).insertTrack(1, 1, 2, 1, 1);
        Hosted.await(() -> "1 1".equals(tracks()));
    }
}
