/*
 * Entry screen. If the stored online flag is set it goes straight to MainActivity; otherwise it
 * shows a Facebook login button that asks for the user_friends permission. The login result
 * arrives in onActivityResult. With an open session it requests the current user and moves on to
 * EulaActivity. Otherwise it clears the online flag and shows the button again.
 */
package com.obbera.obbera14.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.obbera.obbera14.R;

/*
 * Welcome activity is where Facebook login works.
 */
public class WelcomeActivity extends Activity {

	public String HOST = "";
	
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

    private LoginButton loginButton;
    private Session session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A true online flag skips the login screen. finish() does not return, so the rest of
		// onCreate still runs.
		if (pref.getBoolean(getString(R.string.online), false)) {
			startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
			finish();
		}
		editor = pref.edit();

		HOST = getString(R.string.hostaddress);

		// Browse to welcome page.
		setContentView(R.layout.activity_welcome);

		// Facebook SDK:
		loginButton = (LoginButton) findViewById(R.id.login_button_fb);
	    loginButton.setReadPermissions("user_friends");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// hide button until FB session is found or not.
		loginButton.setVisibility(View.INVISIBLE);
	    
	    session = Session.getActiveSession();
	    // The result must be forwarded before isOpened is checked so that the session applies the
	    // login outcome.
	    session.onActivityResult(this, requestCode, resultCode, data);
	    
	    if (session.isOpened()) {
	    	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// Checking that the session is still the active one means a callback from a
					// replaced session does not move the user forward.
					if (session == Session.getActiveSession() && user != null) {
						startActivity(new Intent(WelcomeActivity.this, EulaActivity.class));
						finish();
					} else {
						loginButton.setVisibility(View.VISIBLE);
						// apply() writes the preference asynchronously; the false flag makes the
						// next launch show this screen again.
						editor.putBoolean(getString(R.string.online), false).apply();
						// show login button
					}
				}
			});
	    	request.executeAsync();
	    } else {
	    	// show login button.
	    	loginButton.setVisibility(View.VISIBLE);
	    	editor.putBoolean(getString(R.string.online), false).apply();
	    }
	}

}
