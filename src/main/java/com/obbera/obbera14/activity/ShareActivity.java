/*
 * Lets the user pick one of their app friends and post about them on their Facebook timeline.
 * onCreate starts GetFriendsTask, which asks getfriends.php for the user's friend and blocked ids.
 * On success, getFriendsData loads the Facebook friend list and adds to the spinner the names
 * whose ids the server returned. The post button first asks for the publish_actions permission.
 * The login flow's result arrives in onActivityResult, which calls postText once the permission is
 * granted. postText looks up the chosen name in the saved friend array to build the post, and a
 * successful post ends the activity.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.obbera.obbera14.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class ShareActivity extends ActionBarActivity {

	/**
	 * Base server URL, filled from the hostaddress resource in onCreate and used by
	 * GetFriendsTask.
	 */
	public String HOST = "";

	private Typeface robotoFont;

	/**
	 * Stays empty; it is only returned with RESULT_OK.
	 */
	private Bundle resultBundle;
	private Bundle callerBundle;

	private Intent callerIntent;

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private Spinner nameSpinner;
	private TextView couldYouFindFriends;
	private TextView shareToHelpOthers;

	private Button postButton;

	/**
	 * Backing list for friendNameAdapter; the spinner shows changes only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> friendNamesList;
	private ArrayAdapter<String> friendNameAdapter;

	/**
	 * The whole Facebook friends array, not only the names in the spinner; postText searches it by
	 * name to find the id to tag.
	 */
	private JSONArray friendArray;

	private Session session;
	private View.OnClickListener listener;
	/**
	 * The single publish permission asked for before posting and checked again in
	 * onActivityResult.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.share);

		pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();

		callerIntent = getIntent();
		callerBundle = callerIntent.getExtras();

		resultBundle = new Bundle();

		robotoFont = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		couldYouFindFriends = (TextView) findViewById(R.id.couldyoufindfriend);
		couldYouFindFriends.setTypeface(robotoFont);
		couldYouFindFriends.setText("Have you found your friend?");

		shareToHelpOthers = (TextView) findViewById(R.id.sharetohelpothers);
		shareToHelpOthers.setTypeface(robotoFont);
		shareToHelpOthers
				.setText("Share it on Facebook, so others can find theirs too!");

		friendNamesList = new ArrayList<String>();
		friendNameAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_text, friendNamesList);
		nameSpinner = (Spinner) findViewById(R.id.friendnamespinner);
		nameSpinner.setAdapter(friendNameAdapter);

		postButton = (Button) findViewById(R.id.sharebutton);
		postButton.setTypeface(robotoFont);
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap before any friend names are loaded does nothing.
				if (friendNamesList.size() > 0) {
					requestPostText();
				}
			}
		};
		postButton.setOnClickListener(listener);

		HOST = getString(R.string.hostaddress);
		// Starts the chain GetFriendsTask, then getFriendsData, which fills the spinner.
		new GetFriendsTask().execute();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The session has to process the result of the permission request before its permissions
		// are read below.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		session = Session.getActiveSession();
		// Posts only when every permission in PERMISSIONS has been granted; any activity result
		// delivered here triggers this check.
		if (isSubsetOf(PERMISSIONS, session.getPermissions())) {
			postText();
		}
	}

	public void returnToMainActivity() {
		setResult(RESULT_OK, new Intent().putExtras(resultBundle));
		finish();
	}

	/**
	 * Does not post by itself. It starts the publish-permission flow, and posting happens when its
	 * result reaches onActivityResult. With no active session nothing happens.
	 */
	private void requestPostText() {
		session = Session.getActiveSession();
		if (session != null) {

			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					ShareActivity.this, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Names are compared without regard to case, so a spinner value "anna" matches "Anna". If
	 * several friends share a name, each match overwrites the same keys, so the last one in the
	 * array wins.
	 */
	private void postText() {
		Bundle postParams = new Bundle();
		String selectedName = (String) nameSpinner.getSelectedItem();
		try {
			for (int i = 0; i < friendArray.length(); i++) {
				String name = friendArray.getJSONObject(i).getString("name");

				if (name.equalsIgnoreCase(selectedName)) {
					postParams.putString("message", "I found "
							+ friendArray.getJSONObject(i).getString("name")
							+ " on Sziget festival with FindR - Meet your friends.");
					postParams.putString("link", "https://app.example");
					postParams.putString("tags", friendArray.getJSONObject(i)
							.getString("id"));
					postParams.putString("place", "11406223974");
					postParams.putString("description",
							"A FindR egy olyan alkalmazás, amivel megtalálhatod barátaidat a Szigeten.");
				}
			}
		} catch (JSONException e1) {
			// Clears the parameters on a parse error so that no partly built post is sent.
			postParams.clear();
			e1.printStackTrace();
		}
		Request.Callback callback = new Request.Callback() {
			// Acts only when a graph object came back. An API error shows its message; otherwise
			// the activity returns to its caller and a success toast appears.
			public void onCompleted(Response response) {
				GraphObject go = response.getGraphObject();
				if (go != null) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT)
								.show();
					} else {
						returnToMainActivity();
						// The application context is used for the toast, so it still shows after
						// finish.
						Toast.makeText(getApplicationContext(), "Successfully posted on your timeline.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		Request request = new Request(session, "me/feed", postParams,
				HttpMethod.POST, callback);

		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * True when every element of subset is in superset; an empty subset is always a subset.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * paramFetchedMapInfo is keyed by the ids the server returned; blocked ids are keys too, with
	 * value 0, so their names are also listed. The timestamps are not used here.
	 */
	protected void getFriendsData(final Map<String, Long> paramFetchedMapInfo) {
		session = Session.getActiveSession();
		// With no open session nothing is loaded, and the post button stays inactive because the
		// list is empty.
		if (session.isOpened()) {
			Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							try {
								GraphObject go = response.getGraphObject();
								if (go != null) {
									JSONObject jso = go.getInnerJSONObject();
									friendArray = jso.getJSONArray("data");

									for (int i = 0; i < (friendArray.length()); i++) {
										JSONObject jso_inner = friendArray
												.getJSONObject(i);
										String actualFbFriendId = jso_inner
												.getString("id");
										String actualFbFriendName = jso_inner
												.getString("name");

										if (paramFetchedMapInfo
												.containsKey(actualFbFriendId)) {
											friendNamesList
													.add(actualFbFriendName);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Runs after a parse error too, so the adapter is always refreshed
								// and the first item selected.
								friendNameAdapter.notifyDataSetChanged();
								nameSpinner.setSelection(0);
							}
						}
					}).executeAsync();
		}
	}

	/**
	 * Fetches the user's friend and blocked ids from the server and, on success, hands them to
	 * getFriendsData.
	 */
	public class GetFriendsTask extends AsyncTask<Void, Void, Void> {
		protected boolean successfulRetrieve;
		protected String responseCode = "";

		protected List<NameValuePair> params;
		protected int timeoutConnection;
		protected int timeoutSocket;

		protected double execTime;

		/**
		 * Maps each id to its timestamp for friends and to 0 for blocked users.
		 */
		protected Map<String, Long> fetchedMapInfo;

		public GetFriendsTask() {
			successfulRetrieve = false;
			fetchedMapInfo = new HashMap<String, Long>();
		}

		@Override
		protected void onPreExecute() {
			params = new ArrayList<NameValuePair>();
			timeoutConnection = 6000;
			timeoutSocket = 8000;

			execTime = 0;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				HttpPost httppost = new HttpPost(HOST + "/getfriends.php");

				params.add(new BasicNameValuePair("userid", pref.getString(
						getString(R.string.userid), "")));
				httppost.setEntity(new UrlEncodedFormEntity(params));

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);

				HttpResponse response = httpclient.execute(httppost);
				responseCode = EntityUtils.toString(response.getEntity());

				JSONObject jsonmessage = new JSONObject(responseCode);
				if (jsonmessage.has("error")) {
					successfulRetrieve = false;
				} else if (jsonmessage.has("friendsarray")) {
					JSONArray friendsArray = jsonmessage
							.getJSONArray("friendsarray");
					fetchedMapInfo.clear();
					for (int i = 0; i < friendsArray.length(); i++) {
						JSONObject friendJSONObject = friendsArray
								.getJSONObject(i);
						if (friendJSONObject.has("friendid")) {
							fetchedMapInfo
									.put(friendJSONObject.getString("friendid"),
											friendJSONObject
													.getLong("timestamp"));
						} else if (friendJSONObject.has("blockedid")) {
							fetchedMapInfo.put(
									friendJSONObject.getString("blockedid"),
									0L);
						}
					}
					// Set even when the array is empty, in which case the spinner simply stays
					// empty.
					successfulRetrieve = true;
				}
				if (jsonmessage.has("exectime")) {
					execTime = jsonmessage.getDouble("exectime");
				}
			} catch (MalformedURLException e) {
				successfulRetrieve = false;
				e.printStackTrace();
			} catch (IOException e) {
				successfulRetrieve = false;
				e.printStackTrace();
			} catch (JSONException e) {
				successfulRetrieve = false;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			// On failure nothing is shown and the spinner stays empty.
			if (successfulRetrieve) {
				// successful retrieve:
				getFriendsData(fetchedMapInfo);
			}
		}
	}
}
