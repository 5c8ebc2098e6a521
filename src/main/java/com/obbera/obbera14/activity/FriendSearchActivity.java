/*
 * Lists the user's Facebook friends who can be sent a connection request, and marks those that
 * already have one pending. GetFriendsTask posts the stored user id to the host's getfriends
 * script and splits the reply into pending ids and ids to hide (existing friends and blocked
 * users). It then hands both lists to getFriendsData, which fetches the Graph friend list, filters
 * and tags it, and refreshes the adapter. The list, adapter and views are static fields:
 * FriendSearchFragment creates them and the activity fills them. Tapping a row sends a request
 * through HandleRequestTask, and on success the whole fetch runs again.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.obbera.obbera14.R;
import com.obbera.obbera14.listadapter.FriendSearchAdapter;
import com.obbera.obbera14.trackableentity.FacebookFriend;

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

public class FriendSearchActivity extends ActionBarActivity {
	
	/**
	 * Static so that the static fragment and the activity share one list and one adapter.
	 */
	private static FriendSearchAdapter friendSearchAdapter;
	private static ArrayList<FacebookFriend> friendSearchList;
	private static Typeface robotoFont;
	/**
	 * Set in the fragment's onCreateView. HandleRequestTask refreshes only when this is non-null.
	 */
	private static ListView friendSearchListView;
	private static TextView youHaveNoFriends;
	
	private Session session;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	
	private Bundle callerBundle;
	private Intent callerIntent;
	
	/**
	 * Base URL from resources. Every task appends a script path to it.
	 */
	public String HOST = "";
	
	/*
	 * Life-cycle events
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendsearch);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.searchfriends);
		
		robotoFont = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();
		
		callerIntent = getIntent();
		callerBundle = callerIntent.getExtras();
		
		// The commit is asynchronous, so the list and adapter do not exist yet when onCreate
		// returns. They are needed only once the Graph callback runs.
		setupFragment();
		
		this.HOST = getString(R.string.hostaddress);
		
		// HOST must be set before this line, because doInBackground builds the URL from it.
		new GetFriendsTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The up button finishes with RESULT_OK and an empty extras bundle, so the caller gets a
		// result that carries no data.
		case android.R.id.home:
	    	Bundle b = new Bundle();
			Intent returningIntent = new Intent();
			returningIntent.putExtras(b);
			setResult(RESULT_OK, returningIntent);
			finish();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setupFragment() {
		FriendSearchFragment newFragment = new FriendSearchFragment();

		Bundle args = new Bundle();
		newFragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.friendsearchcontent, newFragment).commit();
	}
	
	/**
	 * Used for every load failure: it shows a toast and hides the loading panel, and leaves the
	 * list as it was.
	 */
	private void failedToLoad() {
		Toast.makeText(getApplicationContext(), getString(R.string.failedtoloadfriends), 
				Toast.LENGTH_LONG).show();
		findViewById(R.id.loadingpanelfriendsearch).setVisibility(View.GONE);
	}
	
	/**
	 * Called from GetFriendsTask.onPostExecute with the ids that task parsed. Example: pending
	 * [12], hidden [34], and Graph friends 12, 34 and 56 give two rows: 12 as PENDING and 56 as
	 * AVAILABLE.
	 */
	protected void getFriendsData(final ArrayList<String> paramFetchedPendingIds,
			final ArrayList<String> paramFetchedNotSearchableIds) {
		session = Session.getActiveSession();
		// With no open session, no Graph request is made and the failure path runs at once.
		if (session.isOpened()) {
			Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {

							// Cleared first so that a refresh after a request replaces the rows
							// instead of appending duplicates.
							friendSearchList.clear();

							try {
								GraphObject go = response.getGraphObject();
								// A response without a graph object is treated as a load failure.
								if (go != null) {
									JSONObject jso = go.getInnerJSONObject();
									JSONArray arr = jso.getJSONArray("data");

									for (int i = 0; i < arr.length(); i++) {
										JSONObject json_obj = arr.getJSONObject(i);

										String actualFbFriendId = json_obj
												.getString("id");
										String actualFbFriendName = json_obj
												.getString("name");
										
										// Ids the server marked as friends or blocked are dropped.
										// Everyone else is shown, as AVAILABLE unless a request is
										// pending.
										if (!paramFetchedNotSearchableIds.contains(actualFbFriendId)) {
											
											FacebookFriend.FacebookFriendState state = FacebookFriend.FacebookFriendState.AVAILABLE;
		
											if (paramFetchedPendingIds.contains(actualFbFriendId)) {
												// has pending request with this user
												// show pending indicator instead of request button
												// in list
												state = FacebookFriend.FacebookFriendState.PENDING;
											}
											
											friendSearchList.add(new FacebookFriend(
													actualFbFriendId,
													actualFbFriendName, state));
										}
									}
								} else {
									failedToLoad();
								}
							} catch (JSONException e) {
								// A malformed entry stops the loop and keeps the rows added so
								// far.
								e.printStackTrace();
							} finally {
								// The finally block runs on success, on missing data and on parse
								// errors alike. So the spinner is always hidden and the adapter
								// always told that the list changed.
								findViewById(R.id.loadingpanelfriendsearch)
										.setVisibility(View.GONE);

								friendSearchAdapter.notifyDataSetChanged();

								// The empty-state text appears when every friend was filtered out
								// or none came back.
								if (friendSearchList.size() == 0) {
									youHaveNoFriends.setVisibility(View.VISIBLE);
								}
							}
						}
					}).executeAsync();
		} else {
			failedToLoad();
		}
	}
	
	private void handleRequest(String friendId, int position) {
		
		new HandleRequestTask(friendId, position).execute();
		
	}
	
	/*
	 * Static inner classes
	 */
	public static class FriendSearchFragment extends ListFragment {

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			
			FriendSearchActivity act = (FriendSearchActivity) getActivity();
			// position indexes friendSearchList directly, because the adapter was built on that
			// same list.
			act.handleRequest(friendSearchList.get(position).getId(), position);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A new list and adapter are created each time the fragment is created. The activity's
			// callbacks then write into these static fields.
			friendSearchList = new ArrayList<FacebookFriend>();
			friendSearchAdapter = new FriendSearchAdapter((FriendSearchActivity) getActivity(),
					R.layout.listitem_friend, friendSearchList);
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			View rootView = inflater.inflate(R.layout.fragment_friendsearch,
					container, false);

			friendSearchListView = (ListView) rootView
					.findViewById(android.R.id.list);
			// The adapter already exists here, because onCreate runs before onCreateView.
			friendSearchListView.setAdapter(friendSearchAdapter);

			youHaveNoFriends = (TextView) rootView
					.findViewById(R.id.youhavenofacebookfriends);
			youHaveNoFriends.setVisibility(View.GONE);
			youHaveNoFriends.setTypeface(robotoFont);
			youHaveNoFriends.setText("You have no Facebook friends on FindR yet.");

			return rootView;
		}

	}
	
	/*
	 * Inner classes
	 */
	public class GetFriendsTask extends AsyncTask<Void, Void, Void> {

		protected String responseCode = "";
		protected List<NameValuePair> params;

		protected int timeoutConnection;
		protected int timeoutSocket;

		protected boolean successfulRetrieve = false;

		protected double execTime;
		
		/**
		 * Filled in doInBackground and read in onPostExecute. AsyncTask runs these two steps in
		 * that order.
		 */
		protected ArrayList<String> fetchedPendingIds = new ArrayList<String>();
		protected ArrayList<String> fetchedNotSearchableIds = new ArrayList<String>();

		protected void onPreExecute() {
			params = new ArrayList<NameValuePair>();

			timeoutConnection = 6000;
			timeoutSocket = 8000;

			execTime = 0;
		}

		protected Void doInBackground(Void... p) {
			try {
				HttpPost httppost = new HttpPost(HOST + "/getfriends.php");

				// Add parameters
				params.add(new BasicNameValuePair("userid", pref.getString(
						getString(R.string.userid), "")));
				httppost.setEntity(new UrlEncodedFormEntity(params));

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				responseCode = EntityUtils.toString(response.getEntity());

				JSONObject responseObject = new JSONObject(responseCode);

				// successfulRetrieve stays false when the reply has neither "error" nor
				// "friendsarray", so onPostExecute reports a failure.
				if (responseObject.has("error")) {
					// Request is valid but op failed
					successfulRetrieve = false;
				} else if (responseObject.has("friendsarray")) {
					JSONArray friendsArray = responseObject.getJSONArray("friendsarray");
					JSONObject friendJSONObject;

					fetchedPendingIds.clear();
					fetchedNotSearchableIds.clear();
					
					for (int i = 0; i < friendsArray.length(); i++) {
						friendJSONObject = friendsArray.getJSONObject(i);

						// Each entry is classified by the first key found, in the order pendingid,
						// friendid, blockedid; an entry with none of them is ignored. Example:
						// [{"pendingid":"12"},{"friendid":"34"},{"blockedid":"78"}] gives pending
						// [12] and hidden [34, 78].
						if (friendJSONObject.has("pendingid")) {
							fetchedPendingIds.add(
									friendJSONObject.getString("pendingid"));
						} else if (friendJSONObject.has("friendid")) {
							fetchedNotSearchableIds.add(
									friendJSONObject.getString("friendid"));
						} else if (friendJSONObject.has("blockedid")) {
							fetchedNotSearchableIds.add(
									friendJSONObject.getString("blockedid"));
						}
					}

					// Reached only after the whole array has been read. A JSONException partway
					// through goes to the catch instead, which sets the flag false.
					successfulRetrieve = true;
				}

				if (responseObject.has("exectime")) {
					execTime = responseObject.getDouble("exectime");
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

		/**
		 * On success the flow moves on to the Graph request, with the server's lists passed in as
		 * arguments.
		 */
		public void onPostExecute(Void v) {
			if (successfulRetrieve) {
				getFriendsData(fetchedPendingIds, fetchedNotSearchableIds);
			} else {
				failedToLoad();
			}
		}
	}
	
	/**
	 * Sends one connection request for friendId, keeping the position of the tapped row.
	 */
	public class HandleRequestTask extends AsyncTask<Void, Void, Void> {

		protected String responseCode = "";
		protected List<NameValuePair> params;

		protected int timeoutConnection;
		protected int timeoutSocket;

		protected boolean successfulRequest = false;

		protected double execTime;
		
		protected String friendId;
		protected int position;

		public HandleRequestTask(String paramFriendId, int paramPosition) {
			this.friendId = paramFriendId;
			this.position = paramPosition;
		}
		
		protected void onPreExecute() {
			params = new ArrayList<NameValuePair>();

			timeoutConnection = 6000;
			timeoutSocket = 8000;

			execTime = 0;
		}

		protected Void doInBackground(Void... p) {
			try {
				HttpPost httppost = new HttpPost(HOST + "/request_connection.php");

				// Add parameters
				params.add(new BasicNameValuePair("userid", pref.getString(
						getString(R.string.userid), "")));
				
				params.add(new BasicNameValuePair("friendid", friendId));
				
				httppost.setEntity(new UrlEncodedFormEntity(params));

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				responseCode = EntityUtils.toString(response.getEntity());

				JSONObject responseObject = new JSONObject(responseCode);

				// Same rule as the other tasks: success requires a "success" key and no "error"
				// key.
				if (responseObject.has("error")) {
					// Request is valid but op failed
					successfulRequest = false;
				} else if (responseObject.has("success")) {
					successfulRequest = true;
				}

				if (responseObject.has("exectime")) {
					execTime = responseObject.getDouble("exectime");
				}
			} catch (MalformedURLException e) {
				successfulRequest = false;
				e.printStackTrace();
			} catch (IOException e) {
				successfulRequest = false;
				e.printStackTrace();
			} catch (JSONException e) {
				successfulRequest = false;
				e.printStackTrace();
			}

			return null;
		}

		public void onPostExecute(Void v) {
			// A failed request changes nothing on screen and shows no message. Success refetches
			// both the server data and the Graph data, so the friend comes back marked PENDING.
			if (successfulRequest) {
				// refresh the data to prevent multiple requests of the same friend
				if (friendSearchListView != null) {
					new GetFriendsTask().execute();
				}
			}
		}
	}
	
}
