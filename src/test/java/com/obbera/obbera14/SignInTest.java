/*
 * Covers WelcomeActivity. A successful Facebook login result leads to the licence screen. A
 * cancelled login, or a session that closes before the profile arrives, leaves the login button
 * showing. A user who is already online goes straight to the map.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.obbera.obbera14.activity.EulaActivity;
import com.obbera.obbera14.activity.MainActivity;
import com.obbera.obbera14.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTestBase {

    @Test
    public void loginResultOpensTheLicenceWithItsText() {
        // An active session is set before the screen is built. The button then starts the login
        // activity for a result, and the test feeds that result back.
        Session.setActiveSession(new Session("10", "Anna"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View button = welcome.findViewById(R.id.login_button_fb);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowActivity.IntentForResult login = shadowOf(welcome).getNextStartedActivityForResult();
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        settle();
        EulaActivity eula = next(welcome, EulaActivity.class);
        String text = ((TextView) eula.findViewById(R.id.eulatext)).getText().toString();
        assertTrue(text, text.startsWith("End-User Licence Agreement"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void failedLoginShowsTheButtonAgain() {
        Session.setActiveSession(new Session("10", "Anna"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View button = welcome.findViewById(R.id.login_button_fb);
        button.performClick();
        Intent login = shadowOf(welcome).getNextStartedActivity();
        shadowOf(welcome).receiveResult(login, Activity.RESULT_CANCELED, new Intent());
        settle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        // online is read with default true, so the check passes only if the cancelled login stored
        // online as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(welcome).getBoolean("online", true));

        button.performClick(); // logged in, but the profile can't be had
        login = shadowOf(welcome).getNextStartedActivity();
        shadowOf(welcome).receiveResult(login, Activity.RESULT_OK, new Intent());
        // Closing the session after the OK result but before settle() makes the later me request,
        // answered on the main looper, find the session closed and fail.
        Session.getActiveSession().close();
        settle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void userAlreadyOnlineGoesStraightToTheMap() {
        // signIn leaves the user online (LicenceTest clears that flag itself), so the welcome
        // screen forwards to MainActivity at once.
        signIn("10", "Anna");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        next(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }
}
