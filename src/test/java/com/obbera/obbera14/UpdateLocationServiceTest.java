/*
 * Checks UpdateLocationService. After create() it waits for a GPS fix, sends it once as a local
 * broadcast under R.string.locationreceived with the Location in the LOCATION extra, and stops
 * itself. If no fix arrives within seven seconds, it sends the last known GPS location instead.
 * listen() registers a receiver before each test that collects every broadcast Location into the
 * broadcast list for the checks.
 */
package com.obbera.obbera14;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class UpdateLocationServiceTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<Location> broadcast = new ArrayList<Location>();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add((Location) intent.getParcelableExtra("LOCATION"));
            }
        }, new IntentFilter(app.getString(R.string.locationreceived)));
    }

    @Test
    public void broadcastsTheFirstGpsFixOnceAndStops() {
        UpdateLocationService service = Robolectric.buildService(UpdateLocationService.class).create().get();
        Location fix = gps(47.552, 19.055);
        shadowOf(locationManager).simulateLocation(fix);
        // Eight seconds is past the 7 s fallback, so a second broadcast would show up here if the
        // service had not stopped after the fix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, broadcast.size());
        assertEquals(fix, broadcast.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutAFixBroadcastsTheLastKnownOneAfterSevenSeconds() {
        Location last = gps(47.55, 19.05);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        UpdateLocationService service = Robolectric.buildService(UpdateLocationService.class).create().get();
        // At 6 s nothing has been sent; one more second reaches the 7 s fallback with the last
        // known location.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(broadcast.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, broadcast.size());
        assertEquals(last, broadcast.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Location gps(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
