/*
 * Shows the user's pending friend requests one at a time and lets them accept or skip each one.
 * onCreate reads the ids passed in by the caller and then asks Facebook for the signed-in user's
 * friends. Only ids that also appear in that friend list are kept, with their names, in two
 * parallel lists that share one index. selectNotiFragment(index) shows a NotificationFragment for
 * one entry. Its buttons post the choice to the server, and on success the next index is shown,
 * until the list runs out and the activity returns to its caller. The fragment reads HOST, the
 * preferences and the font straight from this activity, so it only works when hosted here.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.obbera.obbera14.R;

import java.io.IOException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends ActionBarActivity {

	/**
	 * Base server URL, filled from the hostaddress resource in onCreate; UpdateFriendsTask appends
	 * the script path to it.
	 */
	public String HOST = "";
	
	private Bundle callerBundle;
	private Intent callerIntent;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private Typeface robotoFont;

	/**
	 * Static so the static nested fragment can read it; it must be set in onCreate before any
	 * fragment view is built.
	 */
	private static String wantToAddYou;
	/**
	 * Sent to the server as the "action" form value in decimal, so the server receives "0" for
	 * accept and "3" for ignore.
	 */
	private static final int ACCEPT = 0, IGNORE = 3;

	/**
	 * At first this holds the caller's ids; after the friends request it is replaced by the
	 * filtered list, whose index i matches pendingFriendNames index i.
	 */
	private ArrayList<String> pendingIds;
	private ArrayList<String> pendingFriendNames;

	private Session session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notifications);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.notifications);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();

		robotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		// Get strings
		wantToAddYou = getString(R.string.someoneaddedyou);

		// Get Bundle from caller activity - Contains pending friend requests.
		callerIntent = getIntent();
		callerBundle = callerIntent.getExtras();
		// Ids of users with pending requests, passed by the caller under the key notiids.
		pendingIds = callerBundle.getStringArrayList("notiids");
		
		pendingFriendNames = new ArrayList<String>();

		// REQUESTS SECTION START:
		HOST = getString(R.string.hostaddress);
		// The request runs asynchronously, so the loading panel stays visible until
		// selectNotiFragment or failedToLoad hides it.
		getFacebookFriendsData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			returnToMainActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The result intent carries an empty bundle; the caller only learns RESULT_OK.
	 */
	private void returnToMainActivity() {
		Bundle resultBundle = new Bundle();
		setResult(RESULT_OK, new Intent().putExtras(resultBundle));
		finish();
	}

	private void failedToLoad() {
		Toast.makeText(getApplicationContext(), getString(R.string.failedtoloadfriends), Toast.LENGTH_LONG).show();
		findViewById(R.id.loadingpanelnotis).setVisibility(View.GONE);
	}

	/**
	 * Fetches the Facebook friend list and narrows the pending ids to people who are friends, then
	 * shows the first request; with no open session it shows the load-failure toast instead.
	 */
	protected void getFacebookFriendsData() {
		session = Session.getActiveSession();
		if (session.isOpened()) {

			Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					final ArrayList<String> localFriendsList = new ArrayList<String>();
					try {
						GraphObject go = response.getGraphObject();
						if (go != null) {
							JSONObject jso = go.getInnerJSONObject();
							JSONArray arr = jso.getJSONArray("data");

							// The order comes from the Facebook response, not from the caller.
							// Example: caller ids [B, A, X] and friends A, B, C give pendingIds
							// [A, B] with their names; X is dropped.
							for (int i = 0; i < (arr.length()); i++) {
								JSONObject jso_inner = arr.getJSONObject(i);
								String actualFbFriendId = jso_inner.getString("id");
								String actualFbFriendName = jso_inner.getString("name");
								
								if (pendingIds.contains(actualFbFriendId)) {
									localFriendsList.add(actualFbFriendId);
									pendingFriendNames.add(actualFbFriendName);
								}
							}
							
							// From here on every index refers to the filtered list, which keeps it
							// aligned with pendingFriendNames.
							pendingIds.clear();
							pendingIds = localFriendsList;
							
							// If no pending id matched a friend, index 0 is already out of range
							// and the activity returns at once.
							selectNotiFragment(0);
						} else {
							failedToLoad();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			request.executeAsync();
		} else {
			failedToLoad();
		}
	}
	
	/**
	 * Shows the request at index, or finishes the activity once index reaches the list size. Each
	 * call replaces the previous fragment, so only one request is on screen at a time.
	 */
	private void selectNotiFragment(int index) {
		if (pendingIds.size() > index) {
			// Dynamically replace current notification fragment:
			Fragment notiFragment = new NotificationFragment();
			
			Bundle argsBundle = new Bundle();
			argsBundle.putInt("notiindex", index);
			argsBundle.putString("personid", pendingIds.get(index));
			argsBundle.putString("personname", pendingFriendNames.get(index));
			notiFragment.setArguments(argsBundle);
	
			getSupportFragmentManager().beginTransaction().replace(R.id.notifragmentlayout, notiFragment).commit();
			
			findViewById(R.id.loadingpanelnotis).setVisibility(View.GONE);
		} else {
			returnToMainActivity();
		}
	}

	/**
	 * Shows one pending request. Its id, name and position come from the arguments bundle set in
	 * selectNotiFragment.
	 */
	public static class NotificationFragment extends Fragment {

		private NotificationsActivity activity;
		private Bundle arguments;

		private int index;
		private String personId;
		private String personName;
		
		public NotificationFragment() {

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The cast ties this fragment to NotificationsActivity, whose fields it reads
			// directly.
			activity = (NotificationsActivity) getActivity();
			arguments = getArguments();
			index = arguments.getInt("notiindex");
			personId = arguments.getString("personid");
			personName = arguments.getString("personname");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_notification, container, false);

			// ProfilePicture
			ProfilePictureView picView = (ProfilePictureView) rootView.findViewById(R.id.notiprofilepicture);
			picView.setProfileId(personId);

			// AddedYouText
			TextView addedYou = (TextView) rootView.findViewById(R.id.addedyoutext);
			addedYou.setTypeface(activity.robotoFont);
			// The friend's name is shown in bold, followed by the localized "wants to add you"
			// text.
			addedYou.setText(Html.fromHtml("<b>" + personName + "</b> " + wantToAddYou));

			// Accept button:
			Button acceptButton = (Button) rootView.findViewById(R.id.acceptbutton);
			acceptButton.setTypeface(activity.robotoFont);
			acceptButton.setText(Html.fromHtml("<b>" + getString(R.string.accept) + "</b>"));
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts a new task; the screen advances only after the server
					// confirms.
					new UpdateFriendsTask(personId, ACCEPT).execute();
				}
			});

			// Not now button:
			Button notNowButton = (Button) rootView.findViewById(R.id.notnowbutton);
			notNowButton.setTypeface(activity.robotoFont);
			notNowButton.setText(Html.fromHtml("<b>" + getString(R.string.notnow) + "</b>"));
			notNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new UpdateFriendsTask(personId, IGNORE).execute();
				}
			});

			return rootView;
		}

		/**
		 * Posts userid, friendid and action as a form to update_friendlist.php. The reply counts
		 * as success only if its JSON has a "success" key and no "error" key.
		 */
		public class UpdateFriendsTask extends AsyncTask<Void, Void, Void> {

			protected boolean successfulUpdate;
			protected String responseCode = "";
			
			protected List<NameValuePair> params;
			protected int timeoutConnection;
			protected int timeoutSocket;

			protected double execTime;

			String action;
			String friendId;

			public UpdateFriendsTask(String paramFriendId, int paramAction) {
				// This stays false unless the reply explicitly reports success.
				successfulUpdate = false;
				
				action = Integer.toString(paramAction);
				friendId = paramFriendId;
			}

			@Override
			protected void onPreExecute() {
				params = new ArrayList<NameValuePair>();
				// Timeouts are in milliseconds: 6 s to connect and 8 s waiting for data.
				timeoutConnection = 6000;
				timeoutSocket = 8000;

				execTime = 0;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					HttpPost httppost = new HttpPost(activity.HOST + "/update_friendlist.php");
	
					// The user id is read from preferences under the key named by the userid
					// string resource, with an empty string when it is not set.
					params.add(new BasicNameValuePair("userid", activity.pref.getString(getString(R.string.userid),"")));
					params.add(new BasicNameValuePair("friendid", friendId));
					params.add(new BasicNameValuePair("action", action));
	
					httppost.setEntity(new UrlEncodedFormEntity(params));
	
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	
					HttpResponse response = httpclient.execute(httppost);
					responseCode = EntityUtils.toString(response.getEntity());
	
					JSONObject jsonmessage = new JSONObject(responseCode);
					// "error" wins over "success". A reply with neither key leaves the flag false.
					if (jsonmessage.has("error")) {
						successfulUpdate = false;
					} else if (jsonmessage.has("success")) {
						successfulUpdate = true;
					}
					if (jsonmessage.has("exectime")) {
						execTime = jsonmessage.getDouble("exectime");
					}
				} catch (MalformedURLException e) {
					successfulUpdate = false;
					e.printStackTrace();
				} catch (IOException e) {
					successfulUpdate = false;
					e.printStackTrace();
				} catch (JSONException e) {
					successfulUpdate = false;
					e.printStackTrace();
				}
	
				return null;
			}
	
			@Override
			public void onPostExecute(Void unused) {				
				// On failure the same request stays on screen so the user can retry; on success
				// the next index is shown.
				if (!successfulUpdate) {
					Toast.makeText(activity.getApplicationContext(), getString(R.string.connectionupdatefailed), Toast.LENGTH_LONG).show();
				} else {
					activity.selectNotiFragment(index + 1);
				}
			}
		}
	}
}
