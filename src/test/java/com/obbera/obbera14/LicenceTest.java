/*
 * Drives EulaActivity through its accept, decline, back and failed-login paths. Each test checks
 * the default shared preferences, the active Facebook session and which activity, if any, comes
 * next. Every test builds the screen with licence(), which leaves the user signed in at Facebook
 * but offline and without USERID, so the activity has to log in against the server first.
 * assertSignedOut gathers the checks that every refusal path must pass.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.obbera.obbera14.activity.DemoActivity;
import com.obbera.obbera14.activity.EulaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LicenceTest extends AppTestBase {

    /**
     * The app's default preferences, the same store the activity writes "online" and "USERID" to,
     * so the tests can read its results directly.
     */
    private final SharedPreferences pref =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Signed in at Facebook as after WelcomeActivity's login, not yet online or known by id. */
    private EulaActivity licence(String id) {
        signIn(id, "Anna");
        // apply() updates the in-memory values at once, so the activity built on the next line
        // already sees the user offline and without USERID.
        pref.edit().putBoolean("online", false).remove("USERID").apply();
        return Robolectric.buildActivity(EulaActivity.class).setup().get();
    }

    @Test
    public void acceptAfterTheServerLoginGoesOnlineToTheHelp() {
        EulaActivity eula = licence("10");
        eula.findViewById(R.id.eulaacceptbutton).performClick();
        // A click before settle() starts nothing. Only after the server login has stored USERID
        // "10" does a second click set online and open DemoActivity.
        assertNull(shadowOf(eula).getNextStartedActivity());
        settle();
        assertEquals("10", pref.getString("USERID", ""));
        eula.findViewById(R.id.eulaacceptbutton).performClick();
        assertTrue(pref.getBoolean("online", false));
        next(eula, DemoActivity.class);
        assertTrue(eula.isFinishing());
    }

    @Test
    public void declineOrBackSignsOut() {
        EulaActivity eula = licence("10");
        settle();
        eula.findViewById(R.id.euladeclinebutton).performClick();
        assertSignedOut(eula);

        eula = licence("10");
        eula.onBackPressed();
        assertSignedOut(eula);
    }

    @Test
    public void refusedLoginShowsToastAndSignsOut() {
        // An empty Facebook id is one the server login refuses.
        EulaActivity eula = licence("");
        settle();
        assertEquals(eula.getString(R.string.loginfailed), ShadowToast.getTextOfLatestToast());
        assertSignedOut(eula);

        ShadowToast.reset();
        signIn("10", "Anna").close(); // the session ended: the profile can't be had
        eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertEquals(eula.getString(R.string.loginfailed), ShadowToast.getTextOfLatestToast());
        assertSignedOut(eula);
    }

    /**
     * Checks each exit without a login. The defaults are picked to catch a missing key: online is
     * read with default true and USERID with default null, so the checks pass only if online was
     * stored as false and USERID as the empty string.
     */
    private void assertSignedOut(EulaActivity eula) {
        assertFalse(Session.getActiveSession().isOpened());
        assertFalse(pref.getBoolean("online", true));
        assertEquals("", pref.getString("USERID", null));
        assertTrue(eula.isFinishing());
        assertNull(shadowOf(eula).getNextStartedActivity());
    }
}
