/*
 * Shows three pages of instruction text with a page indicator, and a start button whose action
 * depends on how the activity was opened. When opened from the drawer, the button just finishes.
 * Otherwise the activity asks Facebook for the current user and stores the id in default
 * SharedPreferences. LoginTask then posts that id to the server's login.php. Success marks the
 * user online and arms the button to open MainActivity as a new task. Failure clears the stored
 * state, closes the Facebook session and finishes.
 */
package com.obbera.obbera14.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DemoActivity extends FragmentActivity {

	/**
	 * Server base URL read from a string resource in onCreate; LoginTask appends /login.php to it.
	 */
	public String HOST = "";
	private Button startButton;
	public static final String USERID = "USERID";
	/**
	 * Filled from the Facebook user in checkUserFacebookLogin and sent as the userid form field.
	 */
	private String userId = "";
	private Session session;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * The number of pages (wizard steps) to show in this demo.
	 */
	private static final int NUM_PAGES = 3;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private ImageView pageIndicator;
	private Typeface robotoFont;
	private Intent callerIntent;
	/**
	 * True only when the launching Intent carries the drawer extra set to true; a missing extra
	 * counts as false.
	 */
	private boolean calledFromDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = pref.edit();
		HOST = getString(R.string.hostaddress);
		session = Session.getActiveSession();
		callerIntent = getIntent();
		calledFromDrawer = false;
		if (callerIntent.hasExtra(getString(R.string.calledfromdrawer))) {
			if (!callerIntent.getBooleanExtra(getString(R.string.calledfromdrawer), false)) {
				calledFromDrawer = false;
			} else {
				calledFromDrawer = true;
			}
		}
		
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// pageIndicator is assigned a few lines below, but this callback only runs once the page
		// changes, after onCreate has finished.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Positions 0 to 2 match NUM_PAGES; any other value falls back to the first
				// indicator image.
				switch(position) {
				case 0:
					pageIndicator.setImageResource(R.drawable.page0);
					break;
				case 1:
					pageIndicator.setImageResource(R.drawable.page1);
					break;
				case 2:
					pageIndicator.setImageResource(R.drawable.page2);					
					break;
				default:
					pageIndicator.setImageResource(R.drawable.page0);
					break;
				}
			}});
	
		startButton = (Button) findViewById(R.id.startbutton);
		pageIndicator =  (ImageView) findViewById(R.id.pageindicator);
		robotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		// When not opened from the drawer, the start button has no listener until LoginTask
		// succeeds.
		if (!calledFromDrawer) {
			checkUserFacebookLogin();
		} else {
			// opened from the drawer menu
			startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		}
	}

	@Override
	public void onBackPressed() {
		// On the first page Back leaves the activity; on the login path it first opens
		// MainActivity as a fresh task, clearing the existing back stack. On later pages it steps
		// one page back instead.
		if (mPager.getCurrentItem() == 0) {
			if (!calledFromDrawer) {
				startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
			finish();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}
	
	
	public void checkUserFacebookLogin() {
		Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				// The reply is ignored if the active session changed while the request was in
				// flight.
				if (session == Session.getActiveSession()) {
					if (user != null) {
						userId = user.getId();
						editor.putString(USERID, userId).apply();
						// The id is saved before the server call, so preferences hold it while the
						// login is pending; LoginTask reads userId from the field, not from
						// preferences.
						new LoginTask().execute();
					} else {
						// With no user, onPostExecute is then called directly on a fresh task
						// whose successfulLogin is still false. This takes the failure branch:
						// toast, cleared preferences, closed session and finish.
						editor.putString(USERID, "").apply();
						// no user: ends as a refused login does
						new LoginTask().onPostExecute(null);
					}
				}
			}
		}).executeAsync();
	}
	
	public static class DemoSecondPageFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_demo_second_page, container, false);
			// The font comes from the hosting DemoActivity, so the cast fails if this fragment is
			// placed in any other activity.
			Typeface robotoFont = ((DemoActivity) getActivity()).robotoFont;
			// Show the demo content as text in TextViews.
			TextView fifthTextView = (TextView) rootView.findViewById(R.id.fifth);
			fifthTextView.setTypeface(robotoFont);
			// Html.fromHtml turns the b tags into bold text.
			fifthTextView.setText(Html.fromHtml("- Select <b>Find them!</b> to track a friend or a venue."));
			
			TextView sixthTextView = (TextView) rootView.findViewById(R.id.sixth);
			sixthTextView.setTypeface(robotoFont);
			sixthTextView.setText("- Click on the mark below, on the map, so your position sets in the middle, and the compass will be enable.");
			
			TextView seventhTextView = (TextView) rootView.findViewById(R.id.seventh);
			seventhTextView.setTypeface(robotoFont);
			seventhTextView.setText("- Turn GPS off, when you don’t want to be trackable so you can save battery.");
			
			return rootView;
		}
	}
	
	// Demo fragment
	public static class DemoFirstPageFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_demo_first_page, container, false);
			Typeface robotoFont = ((DemoActivity) getActivity()).robotoFont;
			// Show the demo content as text in TextViews.
			TextView firstTextView = (TextView) rootView.findViewById(R.id.first);
			firstTextView.setTypeface(robotoFont);
			firstTextView.setText("- Turn on mobile data.");
			
			TextView secondTextView = (TextView) rootView.findViewById(R.id.second);
			secondTextView.setTypeface(robotoFont);
			secondTextView.setText(Html.fromHtml("- Tap on <b>Connect friends</b> to send a request to your facebook friends, who have already logged in the app."));
			
			TextView thirdTextView = (TextView) rootView.findViewById(R.id.third);
			thirdTextView.setTypeface(robotoFont);
			thirdTextView.setText(Html.fromHtml("- For tracking friends or just being available turn on your GPS and <b>Enable location</b>. In order to be trackable leave these two functions on even if the app is closed."));
	
			TextView fourthTextView = (TextView) rootView.findViewById(R.id.fourth);
			fourthTextView.setTypeface(robotoFont);
			fourthTextView.setText(Html.fromHtml("- If you want to be unavailable just select <b>Disable location</b>."));
				
			return rootView;
		}
	}
	
	// Demo fragment
	public static class ScreenSlidePageFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_demo, container, false);
			Typeface robotoFont = ((DemoActivity) getActivity()).robotoFont;
			// Show the welcome text in a TextView.
			TextView dummytext = (TextView) rootView.findViewById(R.id.dummytext);
			dummytext.setTypeface(robotoFont);
			dummytext.setText(Html.fromHtml("Welcome to <b>FindR – Meet your friends on Sziget.</b> <br/>Have you lost track of your friends in the tumult of the bustling Sziget? Don’t worry, we got this. Just take the following steps."));
			return rootView;
		}
	}
	
	public class LoginTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Form fields for the POST, rebuilt in onPreExecute; the doInBackground parameter of the
		 * same name shadows this field, hence this.params there.
		 */
		protected List<NameValuePair> params;
		
		protected int timeoutConnection;
		protected int timeoutSocket;
		/**
		 * Server-reported execution time from the exectime key, left at 0 when that key is absent.
		 */
		protected double execTime;
		protected String responseCode = "";	
		/**
		 * Stays false unless the JSON reply has a success key and no error key. A reply with
		 * neither key, or any URL, IO or JSON failure, counts as failed.
		 */
		protected boolean successfulLogin = false;
		
		@Override
		protected void onPreExecute() {
			params = new ArrayList<NameValuePair>();
			// Both timeouts are in milliseconds: 6000 to connect and 8000 to wait for data.
			timeoutConnection = 6000;
			timeoutSocket = 8000;
			execTime = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Posts the single form-encoded field userid to HOST followed by /login.php.
				HttpPost httppost = new HttpPost(HOST + "/login.php");
				
					this.params.add(new BasicNameValuePair("userid", userId));
					httppost.setEntity(new UrlEncodedFormEntity(this.params));
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpResponse response = httpclient.execute(httppost);
					// The whole response body is kept as text and must parse as a JSON object, or
					// a JSONException marks the login failed.
					this.responseCode = EntityUtils.toString(response.getEntity());
					JSONObject responseObject =	new JSONObject(responseCode);
					if (responseObject.has("error") ) {
						successfulLogin = false;
					} else if (responseObject.has("success"))  {
						successfulLogin = true;
					}
					if (responseObject.has("exectime")) {
						execTime = responseObject.getDouble("exectime");
					}

			} catch (MalformedURLException e) {
				this.successfulLogin = false;
				e.printStackTrace();
			} catch (IOException e) {
				this.successfulLogin = false;
				e.printStackTrace();
			} catch (JSONException e) {
				this.successfulLogin = false;
				e.printStackTrace();
			}	
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, or directly from
			// checkUserFacebookLogin when Facebook returns no user.
			if (successfulLogin) {
				editor.putBoolean(getString(R.string.online), true).apply();
				// Success only arms the button; the user moves on by tapping it, which opens
				// MainActivity as a new task with the old one cleared.
				startButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(DemoActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
						DemoActivity.this.finish();
					}
				});
			} else {
				Toast.makeText(getApplicationContext(),getString(R.string.loginfailed),Toast.LENGTH_LONG).show();
				editor.putBoolean(getString(R.string.online), false).apply();
				editor.putString(USERID, "").apply();
				// log out of Facebook
				session.close();
				session.closeAndClearTokenInformation();
				DemoActivity.this.finish();
			}
		}
	}
		
	/**
	 * A simple pager adapter that represents the demo pages in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 and any unmatched position give the welcome page; 1 and 2 give the two
			// instruction pages. Each fragment gets its position under INDEX.
			Fragment fragment;
			if (position == 1) {
				fragment = new DemoFirstPageFragment();
				Bundle args = new Bundle();
				args.putInt("INDEX", position);
				fragment.setArguments(args);
			} else if (position == 2) {
				fragment = new DemoSecondPageFragment();
				Bundle args = new Bundle();
				args.putInt("INDEX", position);
				fragment.setArguments(args);
			} else {
				fragment = new ScreenSlidePageFragment();
				Bundle args = new Bundle();
				args.putInt("INDEX", position);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at NUM_PAGES, 3, so the pager only asks getItem for positions 0 to 2.
			return NUM_PAGES;
		}
	}
}
