/*
 * Base for the app's Robolectric tests. Each test gets the stubserver HTTP server on port 8714 and
 * a paused executor that AsyncTasks are routed through, so background work only runs when a test
 * calls settle. Helpers sign a user in through a Session, post setup requests straight to the
 * server, and build the next started activity. stopServer also clears the active session so that
 * it does not leak into the next test.
 */
package com.obbera.obbera14;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Scanner;

import stubserver.AppServer;

/** Runs each test with the server stand-in on the app's port and AsyncTasks run by settle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppServer server;
    protected PausedExecutorService executor;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(8714);
        executor = new PausedExecutorService();
        // Routes AsyncTask work into the paused executor, so requests queue until settle runs
        // them.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopServer() {
        server.stop();
        executor.shutdownNow();
        Session.setActiveSession(null);
    }

    /** Runs background tasks and the main looper until both are idle. */
    protected void settle() {
        // Loops because finished work can queue more: an onPostExecute may start another task, and
        // idling the looper may post new background work. The loop ends only after a pass that
        // runs nothing.
        do {
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** Waits for work on threads of their own (a list filter), running the main looper meanwhile. */
    protected void settleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls at most 200 times with 10 ms sleeps, about two seconds in all. If the condition
        // never holds it returns silently and leaves the assertion to the caller.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            settle();
        }
    }

    /** A Facebook stand-in session for the user, opened as after a successful login, set active. */
    protected Session signIn(String id, String name, String... friendIdsAndNames) {
        // The varargs are read in id, name pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Session session = new Session(id, name);
        for (int i = 0; i < friendIdsAndNames.length; i += 2)
            session.addFriend(friendIdsAndNames[i], friendIdsAndNames[i + 1]);
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        // Opening needs a host activity. Feeding back the login result as RESULT_OK then finishes
        // the opening.
        session.openForRead(host, Collections.<String>emptyList());
        session.onActivityResult(host, Session.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        Session.setActiveSession(session);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the login request
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USERID", id).putBoolean("online", true).apply();
        return session;
    }

    /** Posts to the server stand-in directly, to set up what other users did. */
    protected String post(String endpoint, String... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Builds a form body in which values are url-encoded and names are written as given.
        for (int i = 0; i < namesAndValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8714" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            // The \\A delimiter makes next() return the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Makes two users known to the server and friends. */
    protected void befriend(String a, String b) throws Exception {
        // Both users log in before the request is made, and the second user then answers it.
        post("/login.php", "userid", a);
        post("/login.php", "userid", b);
        post("/request_connection.php", "userid", a, "friendid", b);
        post("/update_friendlist.php", "userid", b, "friendid", a, "action", "0");
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Asserts the class of the next started activity, then creates that activity from the same
        // intent and takes it through setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
