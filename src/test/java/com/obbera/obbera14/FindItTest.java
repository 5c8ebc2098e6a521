/*
 * Drives the friend and place picker end to end. MainActivity opens it from the drawer, the test
 * acts on its lists, and the result is fed back to MainActivity, whose tracked name and map marker
 * are then checked. Other users' actions are set up with direct posts to the test server. Every
 * test signs in first, since the friend load needs an opened active session.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obbera.obbera14.activity.FindItActivity;
import com.obbera.obbera14.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FindItTest extends AppTestBase {

    private ActivityController<MainActivity> main;

    private FindItActivity openFindIt() {
        // main is built and settled only once per test, so a second call reuses the same
        // MainActivity.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            settle();
        }
        ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
        // Drawer row 0 opens the picker, and main is then paused and stopped as it would be when
        // covered by another screen.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        main.pause().stop();
        FindItActivity find = next(main.get(), FindItActivity.class);
        // Runs GetFriendsTask and the Facebook friends request that its onPostExecute starts.
        settle();
        return find;
    }

    /** The result goes back to the map as Android delivers it: before the map is resumed. */
    private void comeBack(Activity find) {
        assertTrue(find.isFinishing());
        shadowOf(main.get()).receiveResult(find.getIntent(), shadowOf(find).getResultCode(),
                shadowOf(find).getResultIntent());
        main.restart().resume();
        settle();
    }

    private String trackedName() {
        return ((TextView) main.get().findViewById(R.id.trackingentityname)).getText().toString();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps the row's popup icon and then the popup's item with that title. */
    private void popup(ListView friends, int row, String title) {
        // Popup items are MenuItems in a ListView matched by title, and an unknown title fails the
        // test.
        friends.getChildAt(row).findViewById(R.id.popupicon).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    @Test
    public void trackedFriendComesBackToTheMap() throws Exception {
        // The user has three Facebook friends, but only user 20 is befriended on the server. User
        // 30 only logs in, so just one row appears.
        signIn("10", "Anna", "20", "Bella", "30", "Cora");
        befriend("10", "20");
        post("/login.php", "userid", "30");
        FindItActivity find = openFindIt();
        ListView friends = (ListView) find.findViewById(R.id.friendlist);
        assertEquals(1, friends.getCount());
        assertEquals("Bella", text(friends, 0, R.id.friendname));
        assertEquals("ONLINE", text(friends, 0, R.id.friendstatus));
        popup(friends, 0, "Track friend");
        comeBack(find);
        assertEquals("Bella", trackedName());
    }

    @Test
    public void searchedPlaceIsTrackedUntilStopped() throws Exception {
        signIn("10", "Anna");
        FindItActivity find = openFindIt();
        final ListView places = (ListView) find.findViewById(android.R.id.list);
        ((EditText) find.findViewById(R.id.searchplace)).setText("blues");
        // The filter finishes on its own thread, so settle alone cannot wait for it.
        settleUntil(() -> places.getAdapter().getCount() == 1);
        assertEquals(1, places.getCount());
        places.performItemClick(places.getChildAt(0), 0, 0);
        comeBack(find);
        assertEquals("Blues Tent", trackedName());
        SupportMapFragment map = (SupportMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.map);
        // The marker sits at the searched place's stored coordinates.
        assertEquals(new LatLng(47.553763, 19.059911), map.getMap().getMarkers().get(0).getPosition());

        // The second visit reuses the same MainActivity, which is now tracking the place.
        find = openFindIt();
        find.findViewById(R.id.stoptrackingbutton).performClick();
        comeBack(find);
        // Stop returns TRACKING_NONE, so the map shows the choose prompt again.
        assertEquals(main.get().getString(R.string.choose), trackedName());
    }

    private String bellaAsksForAnna() throws Exception {
        // User 20 posts a location and asks for user 10's position. The answer shows whether the
        // block holds.
        return post("/update_locations.php", "userid", "20", "lat", "47.5", "lon", "19.0", "friendid", "10");
    }

    @Test
    public void blockedFriendCannotTrackUntilEnabled() throws Exception {
        signIn("10", "Anna", "20", "Bella");
        befriend("10", "20");
        // User 10 stores a position first, so that a later allowed lookup can return its latitude.
        post("/update_locations.php", "userid", "10", "lat", "47.55", "lon", "19.05", "friendid", "20");
        ListView friends = (ListView) openFindIt().findViewById(R.id.friendlist);
        popup(friends, 0, "Block friend");
        assertEquals("Bella cannot track you.", ShadowToast.getTextOfLatestToast());
        // The status reads BLOCKED only after HandleBlockingTask succeeds and its reload has run.
        assertEquals("BLOCKED", text(friends, 0, R.id.friendstatus));
        assertTrue(bellaAsksForAnna().contains("error"));

        popup(friends, 0, "Enable friend");
        assertEquals("Bella can track you.", ShadowToast.getTextOfLatestToast());
        assertEquals("ONLINE", text(friends, 0, R.id.friendstatus));
        assertTrue(bellaAsksForAnna().contains("\"lat\":47.55"));
    }

    @Test
    public void failedLoadShowsToast() {
        signIn("10", "Anna");
        // Setting main here makes openFindIt skip its first settle, so every queued request runs
        // after the server has stopped and GetFriendsTask fails with an IOException.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        server.stop();
        FindItActivity find = openFindIt();
        assertEquals(find.getString(R.string.failedtoloadfriends), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find.findViewById(R.id.loadingpanelfindit).getVisibility());
    }
}
