/*
 * Follows the Share drawer entry from the map to ShareActivity. It checks that only friends
 * connected on the server are offered, that sharing first starts a login request for a result, and
 * that the post stored on the session names and tags the friend. Bea is befriended on the server,
 * while Cem is only a Facebook friend, so the spinner holds Bea alone.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.Session;
import com.obbera.obbera14.activity.MainActivity;
import com.obbera.obbera14.activity.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ShareTest extends AppTestBase {

    @Test
    public void postsAboutTheConnectedFriendTaggedWithTheirId() throws Exception {
        befriend("10", "20");
        Session session = signIn("10", "Anna", "20", "Bea", "30", "Cem");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Unlike the other drawer clicks, this one passes a real row built by the adapter.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        ShareActivity share = next(main, ShareActivity.class);
        settle();

        Spinner names = (Spinner) share.findViewById(R.id.friendnamespinner);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Bea", names.getAdapter().getItem(0));

        share.findViewById(R.id.sharebutton).performClick();
        // The share button starts an activity for a result with Session.LOGIN_REQUEST_CODE, and
        // the post goes out only after an OK result for it comes back.
        ShadowActivity.IntentForResult permission = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Session.LOGIN_REQUEST_CODE, permission.requestCode);
        shadowOf(share).receiveResult(permission.intent, Activity.RESULT_OK, new Intent());
        settle();

        List<Bundle> posts = session.getPosts();
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).getString("message").startsWith("I found Bea"));
        // The friend's Facebook id goes in the tags parameter, while the message text begins with
        // the friend's name.
        assertEquals("20", posts.get(0).getString("tags"));
        assertEquals("Successfully posted on your timeline.", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
    }
}
