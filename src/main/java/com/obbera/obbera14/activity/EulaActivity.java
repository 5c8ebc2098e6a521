/*
 * Shows the licence text from the app's assets, and lets the user accept or decline it only after
 * the signed-in Facebook user has been checked against the server. onCreate loads the text and
 * then calls checkUserFacebookLogin, which asks the Graph API for the current user, stores its id
 * under USERID and starts LoginTask. LoginTask posts that id to the host's login script. The
 * accept and decline buttons get click listeners only when LoginTask reports success. A failed
 * login, decline and the back button all clear the online flag and the stored id and close the
 * session.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.obbera.obbera14.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaActivity extends FragmentActivity {

    /**
     * Preference key for the Facebook user id. It is reset to an empty string whenever login is
     * abandoned.
     */
    public static final String USERID = "USERID";

    private TextView eulaTextView;
    private Button acceptButton;
    private Button declineButton;

    private Session session;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private Typeface robotoFont;

    /**
     * Base URL read from resources in onCreate. LoginTask appends the script path to it.
     */
    public String HOST = "";

    /**
     * Set by the Graph callback before LoginTask starts, then read by LoginTask on its background
     * thread.
     */
    private String userId = "";
    /**
     * Stays empty if the asset cannot be read, and the text view then shows nothing.
     */
    private String eula = "";

    /*
     * Life-cycle events
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // One editor is kept and reused. Each put is followed by apply, so every change is written
        // out asynchronously on its own.
        editor = pref.edit();

        HOST = getString(R.string.hostaddress);
        // This same session object is used for the me request and is closed on decline, on back
        // and on a failed login.
        session = Session.getActiveSession();

        robotoFont = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Light.ttf");

        eulaTextView = (TextView) findViewById(R.id.eulatext);
        eulaTextView.setTypeface(robotoFont);
        
        try {
            InputStream is = getAssets().open("eula.txt");
            // The whole asset is read into a buffer sized by available(). An IOException leaves
            // eula empty instead of stopping the activity.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            // Decoded with the platform default charset.
            eula = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        eulaTextView.setText(eula);

        // The buttons get their labels here, but their listeners only in LoginTask.onPostExecute,
        // so taps before a successful login do nothing.
        acceptButton = (Button) findViewById(R.id.eulaacceptbutton);
        acceptButton.setText("Accept");
        acceptButton.setTypeface(robotoFont);

        declineButton = (Button) findViewById(R.id.euladeclinebutton);
        declineButton.setTypeface(robotoFont);
        declineButton.setText("Decline");

        // Called last, so the views that the callback and LoginTask touch are already bound.
        checkUserFacebookLogin();
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as decline and a failed login: the online flag is turned off, the stored id
        // cleared, and the session closed with its token cleared, so the next start needs a fresh
        // login.
        editor.putBoolean(getString(R.string.online), false).apply();
        editor.putString(USERID, "").apply();
        session.close();
        session.closeAndClearTokenInformation();

        super.onBackPressed();
    }

    /*
     * Facebook login
     */
    public void checkUserFacebookLogin() {
        Request request = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Results are ignored if the active session changed while the request was
                        // in flight, so a stale callback neither saves an id nor starts a login.
                        if (session == Session.getActiveSession()) {
                            if (user != null) {
                                userId = user.getId();

                                editor.putString(USERID, userId).apply();

                                // userId must already be set at this point, because doInBackground
                                // posts it.
                                new LoginTask().execute();
                            } else {
                                editor.putString(USERID, "").apply();
                                // no user: ends as a refused login does
                                new LoginTask().onPostExecute(null);
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    public class LoginTask extends AsyncTask<Void, Void, Void> {

        /**
         * Raw response body, which is then parsed as JSON.
         */
        protected String responseCode = "";
        protected List<NameValuePair> params;

        protected int timeoutConnection;
        protected int timeoutSocket;

        /**
         * Starts false and becomes true only when the reply has a "success" key and no "error"
         * key. A reply with neither key, a non-JSON body and a network error all count as failure.
         */
        protected boolean successfulLogin = false;

        protected double execTime;

        /**
         * Runs before doInBackground. It builds a fresh parameter list and sets timeouts in
         * milliseconds: 6 s to connect and 8 s to read.
         */
        protected void onPreExecute() {
            params = new ArrayList<NameValuePair>();

            timeoutConnection = 6000;
            timeoutSocket = 8000;

            execTime = 0;
        }

        protected Void doInBackground(Void... p) {
            try {
                // If HOST is H, the form body userid=<id> is posted to H/login.php.
                HttpPost httppost = new HttpPost(HOST + "/login.php");

                params.add(new BasicNameValuePair("userid", userId));
                httppost.setEntity(new UrlEncodedFormEntity(params));

                HttpParams httpParameters = new BasicHttpParams();

                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient httpclient = new DefaultHttpClient(
                        httpParameters);

                HttpResponse response = httpclient.execute(httppost);
                responseCode = EntityUtils.toString(response.getEntity());

                JSONObject responseObject = new JSONObject(responseCode);

                if (responseObject.has("error")) {
                    // Login failed.
                    successfulLogin = false;
                } else if (responseObject.has("success")) {
                    successfulLogin = true;
                }

                // Read only when present; otherwise it keeps the 0 set in onPreExecute.
                if (responseObject.has("exectime")) {
                    execTime = responseObject.getDouble("exectime");
                }
            } catch (MalformedURLException e) {
                successfulLogin = false;
                e.printStackTrace();
            } catch (IOException e) {
                successfulLogin = false;
                e.printStackTrace();
            } catch (JSONException e) {
                successfulLogin = false;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Public so the Graph callback can call it directly when there is no user, skipping the
         * background step. successfulLogin is then still false.
         */
        public void onPostExecute(Void v) {
            if (successfulLogin) {

                // Accept marks the user online and replaces this screen with DemoActivity. Calling
                // finish means back does not return to the licence.
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        editor.putBoolean(getString(R.string.online), true)
                                .apply();

                        Intent intent = new Intent(EulaActivity.this,
                                DemoActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.putBoolean(getString(R.string.online), false)
                                .apply();
                        editor.putString(USERID, "").apply();
                        session.close();
                        // Besides closing the session, this drops its cached token, so the same
                        // user must log in again.
                        session.closeAndClearTokenInformation();

                        finish();
                    }
                });
            } else {
                // On failure a long toast is shown, the same state as decline is reset, and the
                // activity finishes.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.loginfailed), Toast.LENGTH_LONG)
                        .show();

                editor.putBoolean(getString(R.string.online), false).apply();
                editor.putString(USERID, "").apply();
                session.close();
                session.closeAndClearTokenInformation();

                finish();
            }
        }
    }
}
