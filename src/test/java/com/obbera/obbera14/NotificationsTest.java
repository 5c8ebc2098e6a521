/*
 * Checks the notification icon on MainActivity's toolbar and the friend-request screen of
 * NotificationsActivity against the server. A request posted beforehand turns the icon to
 * notif_trim after the map's first check, and tapping the icon resets it and opens the request.
 * Accept and not now then change the server's friend data in different ways. openRequest() builds
 * on startMapAndCheck(), which stores the map activity in main for later lookups.
 */
package com.obbera.obbera14;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.obbera.obbera14.activity.MainActivity;
import com.obbera.obbera14.activity.NotificationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class NotificationsTest extends AppTestBase {

    private MainActivity main;

    /** Starts the map and lets its first notifications check (4 s after start) run. */
    private Menu startMapAndCheck() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Five seconds of main-looper time passes the 4 s check. With less time the icon would
        // still be unchanged when the callers check it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
    }

    private int icon(Menu menu) {
        // getCreatedFromResId gives the drawable resource the icon was made from, so icons are
        // compared by resource id.
        return shadowOf(menu.findItem(R.id.notifications_menuitem).getIcon()).getCreatedFromResId();
    }

    private ActivityController<NotificationsActivity> openRequest(String name) {
        Menu menu = startMapAndCheck();
        assertEquals(R.drawable.notif_trim, icon(menu));
        menu.performIdentifierAction(R.id.notifications_menuitem, 0);
        assertEquals(R.drawable.nonotif_trim, icon(menu));
        ActivityController<NotificationsActivity> notis =
                Robolectric.buildActivity(NotificationsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        assertShows(notis.get(), name);
        return notis;
    }

    private static void assertShows(NotificationsActivity notis, String name) {
        String text = ((TextView) notis.findViewById(R.id.addedyoutext)).getText().toString();
        // Matching the name plus a space keeps a longer name that begins with it from passing.
        assertTrue(text, text.startsWith(name + " "));
    }

    @Test
    public void acceptedRequestMakesBothFriends() throws Exception {
        signIn("10", "Anna", "20", "Bella");
        post("/login.php", "userid", "10");
        post("/login.php", "userid", "20");
        // Both users log in on the server before user 20 sends user 10 a connection request.
        post("/request_connection.php", "userid", "20", "friendid", "10");
        NotificationsActivity notis = openRequest("Bella").get();
        notis.findViewById(R.id.acceptbutton).performClick();
        settle();
        assertTrue(notis.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notis).getResultCode());
        // Accepting creates the friendship both ways: each user's friend list holds the other's
        // id.
        assertTrue(post("/getfriends.php", "userid", "10").contains("\"friendid\":\"20\""));
        assertTrue(post("/getfriends.php", "userid", "20").contains("\"friendid\":\"10\""));
    }

    @Test
    public void notNowSetsTheRequestAside() throws Exception {
        signIn("10", "Anna", "20", "Bella");
        post("/login.php", "userid", "10");
        post("/login.php", "userid", "20");
        post("/request_connection.php", "userid", "20", "friendid", "10");
        NotificationsActivity notis = openRequest("Bella").recreate().get(); // as after a turn of the screen
        settle();
        assertShows(notis, "Bella");
        notis.findViewById(R.id.notnowbutton).performClick();
        settle();
        assertTrue(notis.isFinishing());
        // "Not now" makes no friendship; it leaves an ignoreid entry for 20 in the server's
        // notifications reply for user 10.
        assertEquals("{\"friendsarray\":[{\"ignoreid\":\"20\"}]}", post("/updatenotis.php", "userid", "10"));
    }

    @Test
    public void noRequestsShowsToast() {
        signIn("10", "Anna");
        Menu menu = startMapAndCheck();
        assertEquals(R.drawable.nonotif_trim, icon(menu));
        menu.performIdentifierAction(R.id.notifications_menuitem, 0);
        assertEquals(main.getString(R.string.nonotifications), ShadowToast.getTextOfLatestToast());
    }
}
