/*
 * Checks the add-friend search. The list shows Facebook friends who are known to the server but
 * not yet connected, a tap sends a friend request and marks the row Pending, and an empty list
 * shows the no-friends text instead. Each test opens the search screen from drawer row 1 of a
 * settled MainActivity, then settles again so the search's own requests have finished before
 * anything is read.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbera.obbera14.activity.FriendSearchActivity;
import com.obbera.obbera14.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendSearchTest extends AppTestBase {

    private FriendSearchActivity openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Row 1 of the drawer opens the search screen.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        FriendSearchActivity search = next(main, FriendSearchActivity.class);
        settle();
        return search;
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void unconnectedFriendIsAddedAndThenPending() throws Exception {
        signIn("10", "Anna", "20", "Bella", "30", "Cora");
        // User 30 is already a friend and user 20 has only logged in, so only user 20 is offered.
        befriend("10", "30");
        post("/login.php", "userid", "20");
        FriendSearchActivity search = openSearch();
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Bella", row(list, 0, R.id.friendname));
        assertEquals("Add friend", row(list, 0, R.id.friendstatus));

        // The row stays after the request, and only its status changes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        assertEquals(1, list.getCount());
        assertEquals("Pending", row(list, 0, R.id.friendstatus));
        assertEquals(View.GONE, search.findViewById(R.id.youhavenofacebookfriends).getVisibility());
    }

    @Test
    public void noFriendsToAddShowsTheText() throws Exception {
        signIn("10", "Anna", "30", "Cora");
        // The only Facebook friend is already connected, which leaves nothing to add.
        befriend("10", "30");
        FriendSearchActivity search = openSearch();
        assertEquals(0, ((ListView) search.findViewById(android.R.id.list)).getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.youhavenofacebookfriends).getVisibility());
    }
}
