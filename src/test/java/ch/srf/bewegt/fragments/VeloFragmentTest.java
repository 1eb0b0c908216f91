/*
 * Robolectric tests of the biking tab, run against the test backend with a user logged in. Each
 * test opens tab 4 as a VeloFragment and presses the record button. serve() then hands the queued
 * start intents to one SoltelixSenseService. fix() feeds GPS positions through the shadow
 * LocationManager. The tests check the status texts, the ride notification, the connection bar and
 * the best and last scores shown on the tab. setUp turns location and the GPS provider on before
 * each test, and single tests turn them off where they need to.
 */
package ch.srf.bewegt.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.sensing.SoltelixSenseService;
import ch.srf.bewegt.Backend;
import ch.srf.bewegt.Hosted;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.MainActivity;
import ch.srf.bewegt.custom.CustomPopup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VeloFragmentTest {
    @Rule
    public final Backend.Server backend = new Backend.Server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system LocationManager. Enabling it and simulating locations here is what the
     * fragment and the sensing service see.
     */
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Null until serve() meets the first started-service intent. It is then created once, and
     * every later intent goes to the same instance, as repeated startService calls reach one
     * running service.
     */
    private ServiceController<SoltelixSenseService> service;
    private VeloFragment velo;

    @Before
    public void setUp() throws Exception {
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Backend.login(Backend.user("Anna", "ZH", 0));
    }

    /** Hands the intents that the app started on to the service, as the system does. */
    private void serve() {
        // Drains every queued start intent; getNextStartedService consumes each and gives null
        // when none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(SoltelixSenseService.class, i).create();
            }
            service.get().onStartCommand(i, 0, 1);
        }
    }

    private void clickRecord() {
        velo.findViewById(R.id.velo_recordbutton).performClick();
        // In Robolectric a click only queues the service's start intent, so serve() must follow or
        // the ride never starts or stops.
        serve();
    }

    private void fix(double meters, int s) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111171 m, so fix(500, …) lies 500 m north of fix(0,
        // …) at 47°N 8.5°E. The test expects the sensed distance to be exactly that.
        l.setLatitude(47 + meters / 111171.0);
        l.setLongitude(8.5);
        l.setAccuracy(5);
        // s counts seconds, given as wall-clock milliseconds and elapsed-realtime nanoseconds;
        // fix(500, 120) is 120000 ms and 120·10⁹ ns, two minutes after fix(0, 0).
        l.setTime(s * 1000L);
        l.setElapsedRealtimeNanos(s * 1000000000L);
        gps.simulateLocation(l);
    }

    private String text(int id) {
        return ((TextView) velo.findViewById(id)).getText().toString();
    }

    private String notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification id 1 is posted, then reads its EXTRA_TEXT.
        Hosted.await(() -> shadowOf(nm).getNotification(1) != null);
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void startRide() {
        velo = (VeloFragment) Backend.open(4);
        assertEquals(View.GONE, velo.findViewById(R.id.connection_statusbar).getVisibility());
        clickRecord();
        // Fixes simulated before the recording has registered a GPS request would reach no
        // listener, so the test waits for that request first.
        Hosted.await(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("Aufzeichnung läuft", text(R.id.velo_status));
        assertEquals("Kein GPS-Signal", text(R.id.gps_statusbar_msg));
    }

    @Test
    public void rideShowsDistanceAndGpsAndEndSavesScores() {
        startRide();
        fix(0, 0);
        fix(500, 120);
        Hosted.await(() -> SoltelixSenseStatus.getCurrentBikingDistance(app) == 500);
        // Advances the main looper by one second so that UI updates posted with a delay run before
        // the texts are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Aktuell: 500 m", text(R.id.velo_last));
        assertEquals("Gutes GPS-Signal", text(R.id.gps_statusbar_msg));

        fix(1000, 240);
        Hosted.await(() -> SoltelixSenseStatus.getCurrentBikingDistance(app) == 1000);
        clickRecord();
        // Stopping the ride reports the distance with an apostrophe as the thousands separator:
        // 1000 m shows as "1'000 m".
        assertEquals("Du bist 1'000 m Velo gefahren.", notification());
        assertEquals("Keine Aufzeichnung", text(R.id.velo_status));
        assertEquals(View.INVISIBLE, velo.findViewById(R.id.gps_statusbar).getVisibility());

        // back on the tab, the scores that the ride's end saved
        MainActivity main = (MainActivity) velo.getParent();
        // Leaving for tab 0 and coming back to tab 4 makes the tab show the scores that the
        // backend stored at the ride's end.
        main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        Hosted.await(() -> true);
        assertEquals("Letzte Fahrt: 1'000 m", text(R.id.velo_last));
        assertEquals("Beste Fahrt: 1'000 m", text(R.id.velo_best));
    }

    @Test
    public void gpsTurnedOffDuringRideEndsIt() {
        startRide();
        // Both location and the GPS provider go off mid-ride. serve() then delivers whatever start
        // intents the app queued in reaction, and the test expects the ride to be ended with an
        // explanatory notification.
        gps.setLocationEnabled(false);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Hosted.await(() -> true);
        serve();
        assertEquals("Die Fahrt wurde beendet, weil keine Standortdaten mehr kamen.", notification());
        assertEquals(View.VISIBLE, velo.findViewById(R.id.connection_statusbar).getVisibility());
    }

    @Test
    public void gpsOffShowsPopupLeadingToLocationSettings() {
        // Only location is off here; the GPS provider stays enabled from setUp. That is enough for
        // the connection bar to show and for the record button to open the popup instead of
        // starting a ride.
        gps.setLocationEnabled(false);
        velo = (VeloFragment) Backend.open(4);
        assertEquals(View.VISIBLE, velo.findViewById(R.id.connection_statusbar).getVisibility());
        clickRecord();
        assertFalse(SoltelixSenseStatus.isBiking(app));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("GPS ausgeschaltet", popup.getStringExtra("popup_title"));
        // The popup is built from the intent the app started, so its OK button runs with the real
        // extras.
        CustomPopup dialog = Robolectric.buildActivity(CustomPopup.class, popup).setup().get();
        dialog.findViewById(R.id.joingruppe_ok).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The connection bar itself also leads to the location settings.
        velo.findViewById(R.id.connection_statusbar).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
