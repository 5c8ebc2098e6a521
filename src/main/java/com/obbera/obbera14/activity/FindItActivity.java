/*
 * Screen where the user picks a friend or a place to track, and which hands the choice back to its
 * caller as the activity result. On creation it shows the place list fragment and starts
 * GetFriendsTask, which posts the user id to the server. On success, the server's map of friend
 * ids drives a Facebook friends request, and only friends present in both answers become rows.
 * HandleBlockingTask posts a block or enable change and, on success, reruns the whole load. Every
 * way out (the stop button, the up button and a place tap) goes through returnFromAdapter.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.model.LatLng;
import com.obbera.obbera14.R;
import com.obbera.obbera14.listadapter.FriendListAdapter;
import com.obbera.obbera14.listadapter.PlaceListAdapter;
import com.obbera.obbera14.trackableentity.Friend;
import com.obbera.obbera14.trackableentity.Place;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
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

public class FindItActivity extends ActionBarActivity {

	/**
	 * Static so the static PlacesListFragment can reach it. It is set in onCreate before the
	 * fragment transaction is committed, so it is loaded before the fragment builds its view.
	 */
	private static Typeface robotoFont;

	private FriendListAdapter friendListAdapter;
	/**
	 * Backs friendListAdapter. It is cleared and refilled in place, followed by
	 * notifyDataSetChanged, so the adapter keeps working on the same list object.
	 */
	private ArrayList<Friend> friendList;
	private ListView friendListView;

	private Session session;
	private SharedPreferences pref;

	/**
	 * Server base url. It stays empty until onCreate reads it from resources, and that must happen
	 * before any task builds a request path from it.
	 */
	public String HOST = "";

	/*
	 * Life-cycle events
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findit);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.findthem);

		robotoFont = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		friendList = new ArrayList<Friend>();
		friendListAdapter = new FriendListAdapter(this,
				R.layout.listitem_friend, friendList);
		friendListView = (ListView) findViewById(R.id.friendlist);
		friendListView.setAdapter(friendListAdapter);

		Button stopTrackingButton = (Button) findViewById(R.id.stoptrackingbutton);
		stopTrackingButton.setTypeface(robotoFont);
		// Stop asks for no tracking. Unlike the up button, this result carries an explicit
		// trackingtype.
		stopTrackingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt(getString(R.string.trackingtype), MainActivity.TRACKING_NONE);
				returnFromAdapter(bundle);
			}
		});

		getSupportFragmentManager().beginTransaction()
		.replace(R.id.placescontent, new PlacesListFragment()).commit();

		// Set before the task below starts, since doInBackground prefixes every request path with
		// HOST.
		this.HOST = getString(R.string.hostaddress);

		new GetFriendsTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns RESULT_OK with an empty bundle, so no trackingtype key reaches the
			// caller.
			returnFromAdapter(new Bundle());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Ends the screen with RESULT_OK and the given bundle as extras. The fragment's place taps
	 * come back through here too.
	 */
	public void returnFromAdapter(Bundle bundle) {
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}

	/**
	 * Used both when the server load fails and when the Facebook session or graph answer is
	 * missing. It also hides the loading panel so the spinner does not stay up after a failure.
	 */
	private void failedToLoad() {
		Toast.makeText(getApplicationContext(), getString(R.string.failedtoloadfriends),
				Toast.LENGTH_LONG).show();
		findViewById(R.id.loadingpanelfindit).setVisibility(View.GONE);
	}

	/**
	 * Called on the main thread from GetFriendsTask.onPostExecute. paramFetchedMapInfo maps each
	 * server-side friend id to a timestamp, or to 0 for blocked ids. For example, a server map
	 * {20: 123} with Facebook friends 20 and 30 gives one row, for 20, carrying 123.
	 */
	protected void getFriendsData(final Map<String, Long> paramFetchedMapInfo) {
		session = Session.getActiveSession();
		// Without an opened session no request is made and the failure toast is shown.
		if (session.isOpened()) {
			Request.newMyFriendsRequest(session,
					new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {

							// Cleared first so that a reload after a blocking change replaces the
							// rows instead of appending to them.
							friendList.clear();

							try {
								GraphObject go = response.getGraphObject();
								// A null graph object means no usable answer. The finally block
								// still hides the panel and refreshes the now empty list.
								if (go != null) {
									JSONArray arr = go.getInnerJSONObject().getJSONArray("data");

									for (int i = 0; i < arr.length(); i++) {
										JSONObject json_obj = arr.getJSONObject(i);
										String actualFbFriendId = json_obj.getString("id");

										// Facebook friends missing from the server's map are
										// skipped. Each kept friend starts at position 0,0 and
										// takes the map's value as its timestamp.
										if (paramFetchedMapInfo.containsKey(actualFbFriendId)) {
											friendList.add(new Friend(actualFbFriendId,
													new LatLng(0, 0), json_obj.getString("name"),
													paramFetchedMapInfo.get(actualFbFriendId)));
										}
									}
								} else {
									failedToLoad();
								}
							} catch (JSONException e) {
								// A malformed entry ends the loop, so the rows added before it
								// stay.
								e.printStackTrace();
							} finally {
								// Runs on every outcome of the callback, so the panel is hidden
								// and the adapter always sees the cleared or refilled list.
								findViewById(R.id.loadingpanelfindit).setVisibility(View.GONE);
								friendListAdapter.notifyDataSetChanged();
							}
						}
					}).executeAsync();
		} else {
			failedToLoad();
		}
	}

	/*
	 * Static inner classes
	 */
	public static class PlacesListFragment extends ListFragment {

		/**
		 * Assigned from MainActivity.placeList in onCreate, so it refers to that same list object.
		 * onListItemClick reads tapped positions from it.
		 */
		public static ArrayList<Place> placeList;

		private PlaceListAdapter placeListAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			placeList = MainActivity.placeList;
			// The cast requires the fragment to be hosted by FindItActivity, and onListItemClick
			// relies on the same.
			placeListAdapter = new PlaceListAdapter((FindItActivity) getActivity(),
					R.layout.listitem_place);
			setListAdapter(placeListAdapter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_places,
					container, false);

			EditText searchPlace = (EditText) rootView.findViewById(R.id.searchplace);
			searchPlace.setTypeface(robotoFont);
			searchPlace.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Filters on every keystroke. Android list filters run on a worker thread, so
					// the results reach the list later.
					placeListAdapter.getFilter().filter(s);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			return rootView;
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);

			// the filter replaces placeList, so the position points into the filtered list
			Place place = placeList.get(position);
			Bundle bundle = new Bundle();
			// The result carries the id, name and coordinates, so the caller can track the place
			// without looking it up again.
			bundle.putInt(getString(R.string.trackingtype), MainActivity.TRACKING_PLACE);
			bundle.putString(getString(R.string.trackingplaceid), place.getId());
			bundle.putString(getString(R.string.trackingplacename), place.getName());
			bundle.putDouble(getString(R.string.trackingplacelat), place.getPosition().latitude);
			bundle.putDouble(getString(R.string.trackingplacelon), place.getPosition().longitude);
			((FindItActivity) getActivity()).returnFromAdapter(bundle);
		}
	}

	/*
	 * Inner classes
	 */
	public class GetFriendsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts false and becomes true only when the answer has friendsarray and every entry
		 * parses. An error key, an answer with neither key, or any exception leaves it false.
		 */
		protected boolean successfulRetrieve;
		protected String responseCode = "";

		protected List<NameValuePair> params;
		/**
		 * Both timeouts are in milliseconds, set in onPreExecute: 6000 to connect and 8000 for
		 * socket reads.
		 */
		protected int timeoutConnection;
		protected int timeoutSocket;

		protected double execTime;

		/**
		 * Friend id to timestamp. It is filled in doInBackground and read on the main thread in
		 * onPostExecute.
		 */
		protected Map<String, Long> fetchedMapInfo;

		public GetFriendsTask() {
			successfulRetrieve = false;
			fetchedMapInfo = new HashMap<String, Long>();
		}

		@Override
		protected void onPreExecute() {
			// An AsyncTask instance runs only once, so each load is a new task whose params list
			// is built here, before the background step adds to it.
			params = new ArrayList<NameValuePair>();
			timeoutConnection = 6000;
			timeoutSocket = 8000;

			execTime = 0;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				HttpPost httppost = new HttpPost(HOST + "/getfriends.php");

				// Sends the stored user id, or an empty string when none is saved.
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
				// Despite its name, responseCode holds the whole response body, not an HTTP
				// status.
				responseCode = EntityUtils.toString(response.getEntity());

				JSONObject jsonmessage = new JSONObject(responseCode);
				if (jsonmessage.has("error")) {
					successfulRetrieve = false;
				} else if (jsonmessage.has("friendsarray")) {
					JSONArray friendsArray = jsonmessage
							.getJSONArray("friendsarray");
					// Cleared so that entries of an earlier parse cannot survive into this one.
					fetchedMapInfo.clear();
					for (int i = 0; i < friendsArray.length(); i++) {
						JSONObject friendJSONObject = friendsArray
								.getJSONObject(i);
						// Entries with friendid must also carry timestamp, otherwise getLong
						// throws and the whole load counts as failed. blockedid entries get 0 as
						// their value, and a duplicate id keeps the last value put.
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
					successfulRetrieve = true;
				}
				// exectime is read for error and success answers alike.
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
			if (successfulRetrieve) {
				// On success the map goes to getFriendsData, which fills the list from Facebook.
				// On failure only the toast is shown.
				getFriendsData(fetchedMapInfo);
			} else {
				failedToLoad();
			}
		}
	}

	/**
	 * Posts a block or enable change for one friend, with the mode sent as the action value. The
	 * server's answer decides whether the friends list is reloaded.
	 */
	public class HandleBlockingTask extends AsyncTask<Void, Void, Void> {

		protected String responseCode = "";
		protected List<NameValuePair> params;

		protected int timeoutConnection;
		protected int timeoutSocket;

		protected boolean successfulRequest = false;

		protected double execTime;

		protected String friendId;
		protected int mode;

		public HandleBlockingTask(String paramFriendId, int paramMode) {
			this.friendId = paramFriendId;
			this.mode = paramMode;
		}

		protected void onPreExecute() {
			params = new ArrayList<NameValuePair>();

			timeoutConnection = 6000;
			timeoutSocket = 8000;

			execTime = 0;
		}

		protected Void doInBackground(Void... p) {
			try {
				HttpPost httppost = new HttpPost(HOST + "/update_blocking.php");

				params.add(new BasicNameValuePair("userid", pref.getString(
						getString(R.string.userid), "")));
				params.add(new BasicNameValuePair("friendid", friendId));
				// mode goes out as a decimal string in the action field.
				params.add(new BasicNameValuePair("action", Integer.toString(mode)));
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

				// An answer with neither error nor success leaves successfulRequest at its
				// starting false.
				if (responseObject.has("error")) {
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

		/**
		 * A failed request shows nothing and leaves the rows as they were.
		 */
		public void onPostExecute(Void v) {
			if (successfulRequest) {
				// reload, so the friend's row shows its new state
				new GetFriendsTask().execute();
			}
		}
	}
}
