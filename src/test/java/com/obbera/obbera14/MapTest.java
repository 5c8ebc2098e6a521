/*
 * Runs MainActivity, the map screen, and checks its markers and camera limits, the tracking of a
 * place or friend, the compass arrow, the drawer, the location-sharing alarm, logout and the
 * connectivity receiver. startMain() keeps the ActivityController in a field so trackSecondStage()
 * can pause and resume that same activity after handing it a FindItActivity result. Positions
 * reach the activity through onSensorChanged, map.reportMyLocation or the locationreceived local
 * broadcast. Server state is prepared beforehand with befriend() and post().
 */
package com.obbera.obbera14;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obbera.obbera14.activity.FindItActivity;
import com.obbera.obbera14.activity.MainActivity;
import com.obbera.obbera14.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

public class MapTest extends AppTestBase {

    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Location sharing leaves or clears an alarm here; getNextScheduledAlarm() returning null
     * means nothing is scheduled.
     */
    private final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    /**
     * Set only by startMain(), so trackSecondStage() and any pause or resume must come after a
     * startMain() call.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity startMain() {
        // setup() takes the activity through create, start and resume until it is visible, all in
        // one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    private static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Returns the first marker with that title, or null if there is none. For titles shared by
     * several markers, such as "Toilet", only the first is checked.
     */
    private static Marker marker(MainActivity main, String title) {
        for (Marker marker : map(main).getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    /**
     * Clicks a drawer row with a null view, passing the position as the id too; ShareTest passes a
     * real row view instead.
     */
    private static void drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks place 4 ("Second Stage") as FindItActivity would hand it back, and returns to the map. */
    private void trackSecondStage(MainActivity main) {
        drawer(main, 0);
        Intent findIt = shadowOf(main).getNextStartedActivity();
        // TRACKINGTYPE 2 marks a place, while a friend uses 1 (see
        // trackedFriendsFreshPositionSetsTheDistanceAndMarker). The coordinates are what the
        // tracked marker and the camera use later.
        Intent result = new Intent().putExtra("TRACKINGTYPE", 2).putExtra("TRACKINGPLACEID", "4")
                .putExtra("TRACKINGPLACENAME", "Second Stage")
                .putExtra("TRACKINGPLACELAT", 47.555443).putExtra("TRACKINGPLACELON", 19.051195);
        // receiveResult runs onActivityResult. The pause and resume that follow let the resume
        // path run with the new target before the callers check the markers.
        shadowOf(main).receiveResult(findIt, Activity.RESULT_OK, result);
        controller.pause().resume();
        settle();
    }

    @Test
    public void mapShowsPlacesAndToiletsByZoomAndKeepsTheCameraOnTheIsland() {
        signIn("10", "Anna");
        MainActivity main = startMain();
        GoogleMap map = map(main);
        assertEquals(1 + 16 + 13, map.getMarkers().size());
        assertEquals(R.drawable.m1, marker(main, "Main Stage").getIconResourceId());
        assertEquals(R.drawable.tobaccoshop, marker(main, "Tobacco shop").getIconResourceId());
        assertEquals(R.drawable.redcross, marker(main, "First aid").getIconResourceId());
        Marker toilet = marker(main, "Toilet");
        // Toilets start hidden; one zoom-in step is not enough, and they show only after the
        // second.
        assertFalse(toilet.isVisible());
        main.findViewById(R.id.zoomin).performClick();
        assertFalse(toilet.isVisible());
        main.findViewById(R.id.zoomin).performClick();
        assertTrue(toilet.isVisible());
        for (int i = 0; i < 5; i++)
            main.findViewById(R.id.zoomout).performClick();
        // Two steps in and five out must end at zoom 14, so this number depends on both the step
        // size and any lower zoom limit; changing either changes the expected value.
        assertEquals(14f, map.getCameraPosition().zoom, 0.001);
        assertFalse(toilet.isVisible());

        // The target (47.60, 19.10) lies off the island. The activity moves the camera back, to
        // (47.56063, 19.06152), while keeping zoom 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.60, 19.10), 15));
        assertEquals(47.56063, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(19.06152, map.getCameraPosition().target.longitude, 1e-6);

        Marker stage = marker(main, "Main Stage");
        // clickMarker returns true because the click is handled: the camera zooms to 18 on the
        // marker and its info window opens.
        assertTrue(map.clickMarker(stage));
        assertEquals(18f, map.getCameraPosition().zoom, 0.001);
        assertEquals(stage.getPosition(), map.getCameraPosition().target);
        assertTrue(stage.isInfoWindowShown());
    }

    @Test
    public void trackedPlaceFadesTheOtherFixedPlacesAndTheNameMovesTheCameraToIt() {
        signIn("10", "Anna");
        MainActivity main = startMain();
        // With nothing tracked yet, tapping the tracking name opens FindItActivity to choose a
        // target.
        main.findViewById(R.id.trackingentityname).performClick();
        assertEquals(FindItActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        trackSecondStage(main);
        assertEquals("Second Stage", text(main, R.id.trackingentityname));
        // The tracked place keeps its normal icon m4, while the other fixed places switch to their
        // faded _f icons.
        assertEquals(R.drawable.m4, marker(main, "Second Stage").getIconResourceId());
        assertEquals(R.drawable.m1_f, marker(main, "Main Stage").getIconResourceId());
        // Marker 0 is the tracked one, placed at the coordinates from the FindItActivity result.
        Marker tracked = map(main).getMarkers().get(0);
        assertEquals(R.drawable.m4, tracked.getIconResourceId());
        assertEquals(new LatLng(47.555443, 19.051195), tracked.getPosition());

        // Once something is tracked, the same tap centres the camera on it instead of opening
        // FindItActivity.
        main.findViewById(R.id.trackingentityname).performClick();
        assertEquals(new LatLng(47.555443, 19.051195), map(main).getCameraPosition().target);
    }

    @Test
    public void compassTurnsTheArrowTowardsThePlaceAndTheMapUntilTheMapIsTouched() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Sharing is switched on in the preferences before start, so the activity starts with the
        // location service enabled.
        pref.edit().putBoolean("togglelocationservice", true).apply();
        signIn("10", "Anna");
        MainActivity main = startMain();
        trackSecondStage(main);
        for (int i = 0; i < 80; i++)
            turn(main, orientation, 90);
        float[] values = new float[9];
        ((ImageView) main.findViewById(R.id.overlay)).getImageMatrix().getValues(values);
        // The overlay's rotation is read back from its image matrix. For a rotation by θ, MSCALE_X
        // is cos θ and MSKEW_Y is sin θ, so atan2 gives θ back in degrees.
        double turned = Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        // The bearing from (47.552, 19.055) to the tracked place, worked out on flat latitude and
        // longitude differences. atan2(0.003805, -0.003443) is about 132°, and adding 180 gives
        // about 312°.
        double towards = Math.toDegrees(Math.atan2(19.055 - 19.051195, 47.552 - 47.555443)) + 180;
        // The arrow must equal that bearing minus the 90° heading: about 312 - 90 = 222°, within
        // half a degree. IEEEremainder folds the difference into ±180, so 222° and -138° count as
        // equal.
        assertEquals(0, Math.IEEEremainder(turned - (towards - 90), 360), 0.5);
        // The compass also turns the map, so the map's bearing follows the 90° azimuth.
        assertEquals(90f, map(main).getCameraPosition().bearing, 0.01);

        map(main).reportMyLocation(location(47.553, 19.056)); // with GPS on, the map follows us
        turn(main, orientation, 90);
        assertEquals(new LatLng(47.553, 19.056), map(main).getCameraPosition().target);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        map(main).reportMyLocation(location(47.554, 19.057));
        turn(main, orientation, 90);
        // With the GPS provider off, the new fix at (47.554, 19.057) no longer moves the camera,
        // which stays on the last followed point.
        assertEquals(new LatLng(47.553, 19.056), map(main).getCameraPosition().target);

        // A touch on the map layout stops the compass from turning the map, so the later 180°
        // reading leaves the bearing at 90.
        main.findViewById(R.id.maplayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        turn(main, orientation, 180);
        assertEquals(90f, map(main).getCameraPosition().bearing, 0.01);
    }

    private static void turn(MainActivity main, Sensor orientation, float azimuth) {
        // Sends a single orientation reading straight to onSensorChanged, with the azimuth in
        // values[0], pitch and roll at 0, and the current elapsed-realtime timestamp.
        main.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{azimuth, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    @Test
    public void drawerShowsTheUserAndItsEntriesAndBackClosesItFirst() {
        signIn("10", "Anna");
        MainActivity main = startMain();
        assertEquals("Anna", text(main, R.id.username));
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        // Entry 2 reads "Enable location" while sharing is off;
        // locationSharingTogglesTheAlarmAndTheBannerShowsOnce shows it changing to "Disable
        // location".
        String[] names = {"Find them", "Search friends", "Enable location", "Share", "Help", "Logout"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((DrawerListElement) list.getAdapter().getItem(i)).getName());

        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawer = main.findViewById(R.id.left_drawer_layout);
        drawerLayout.openDrawer(drawer);
        slide(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        // Back with the drawer open only closes the drawer; the activity does not finish.
        main.onBackPressed();
        slide(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertFalse(main.isFinishing());
    }

    /** Runs the drawer's slide, which moves on as the layout is drawn (Robolectric draws nothing). */
    private static void slide(DrawerLayout drawerLayout) {
        // Forty steps of 20 ms give 800 ms of main-looper time, with a computeScroll after each
        // step to move the drawer's scroll along.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
    }

    @Test
    public void locationSharingTogglesTheAlarmAndTheBannerShowsOnce() {
        signIn("10", "Anna");
        MainActivity main = startMain();
        View banner = main.findViewById(R.id.enablelocationlayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.findViewById(R.id.dialogenablelocationbutton).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Enabling sharing from the banner schedules an alarm; turning it off through drawer entry
        // 2 removes the alarm again.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Location sharing enabled", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        assertEquals("Disable location", ((DrawerListElement) list.getAdapter().getItem(2)).getName());

        drawer(main, 2);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Turning sharing off also clears the tracked target back to the prompt text.
        assertEquals("Choose a friend or place", text(main, R.id.trackingentityname));
        assertEquals("Enable location", ((DrawerListElement) list.getAdapter().getItem(2)).getName());

        // A second MainActivity still hides the banner, so the choice is remembered beyond the
        // first activity and the banner shows only once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.enablelocationlayout).getVisibility());
    }

    @Test
    public void trackedFriendsFreshPositionSetsTheDistanceAndMarker() throws Exception {
        befriend("10", "11");
        // Before the app starts, Bob (11) sends the server his position (47.5530, 19.0550), with
        // no friend id.
        post("/update_locations.php", "userid", "11", "lat", "47.5530", "lon", "19.0550", "friendid", "");
        signIn("10", "Anna", "11", "Bob");
        MainActivity main = startMain();
        // Entry 2 first turns sharing on, since it starts off; entry 0 then opens FindItActivity,
        // whose result picks Bob with TRACKINGTYPE 1.
        drawer(main, 2);
        drawer(main, 0);
        Intent result = new Intent().putExtra("TRACKINGTYPE", 1).putExtra("TRACKINGFRIENDID", "11")
                .putExtra("TRACKINGFRIENDNAME", "Bob");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertEquals("Bob", text(main, R.id.trackingentityname));

        broadcastPosition(main, 47.5520, 19.0550);
        // Our fix at 47.5520 lies 0.001° of latitude south of Bob. One degree of latitude is about
        // 111 km, so the distance shown is 111 m.
        assertEquals("111 m", text(main, R.id.distancetext));
        // The tracked marker is placed at Bob's position from the server, not at our own fix.
        assertEquals(new LatLng(47.5530, 19.0550), map(main).getMarkers().get(0).getPosition());
    }

    @Test
    public void afterARestartWithSharingOnPositionsStillReachTheServer() throws Exception {
        befriend("10", "11");
        // Sharing is on and Bob is tracked in the preferences before start, as a restart after an
        // earlier session would find them.
        pref.edit().putBoolean("togglelocationservice", true).putInt("TRACKINGTYPE", 1)
                .putString("TRACKINGFRIENDID", "11").putString("TRACKINGFRIENDNAME", "Bob").apply();
        signIn("10", "Anna", "11", "Bob");
        MainActivity main = startMain();
        broadcastPosition(main, 47.5520, 19.0550);
        // When Bob posts with friendid 10, the reply must hold 47.552, our broadcast fix. This
        // shows that the restarted activity sent the fix on to the server.
        assertTrue(post("/update_locations.php", "userid", "11", "lat", "47.553", "lon", "19.055", "friendid", "10")
                .contains("47.552"));
    }

    private void broadcastPosition(MainActivity main, double lat, double lon) {
        // Sends the same local broadcast the activity listens for, with the Location in the
        // LOCATION extra, then lets the queued work run.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("locationreceived").putExtra("LOCATION", location(lat, lon)));
        settle();
    }

    private static Location location(double lat, double lon) {
        // No time is set on this fix, unlike gps() in UpdateLocationServiceTest.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void logoutClearsEverythingAndReturnsToTheWelcomeScreen() {
        Session session = signIn("10", "Anna");
        MainActivity main = startMain();
        // Sharing is turned on before logout, so the check below shows that logout also cancels
        // the alarm.
        drawer(main, 2);
        drawer(main, 5);
        assertFalse(pref.contains("USERID"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(session.isOpened());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // With no active session at all, MainActivity itself sends the user to WelcomeActivity and
        // finishes.
        Session.setActiveSession(null);
        MainActivity noSession = startMain();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(noSession).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noSession.isFinishing());
    }

    @Test
    public void connectivityChangeAsksForTheNameAgain() {
        Session session = signIn("10", "Anna");
        MainActivity main = startMain();
        // The pause and resume come before counting, so a receiver registered again on resume but
        // never unregistered on pause would show as two.
        controller.pause().resume();
        int listening = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (receiver.getBroadcastReceiver() instanceof MainActivity.InternetConnectionReceiver)
                listening++;
        assertEquals(1, listening);
        // The session is closed before the connectivity broadcast, so the name asked for again
        // cannot come back and the name field shows the offline text.
        session.close();
        main.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals("No internet connection", text(main, R.id.username));
    }
}
