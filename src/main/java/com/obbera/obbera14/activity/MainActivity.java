/*
 * Main map screen: it draws fixed place, toilet and tracked-entity markers on a Google map clamped
 * to a small area, points a compass arrow at the tracked friend or place, and keeps a distance
 * label up to date. Tracking state (none, friend or place, with id, name and coordinates) lives in
 * default SharedPreferences, so it survives restarts and is read again by onCreate and addMarkers.
 * When location sharing is on, an AlarmManager repeatedly starts UpdateLocationService, whose
 * local broadcasts feed updateLocationReceiver, which posts our position via UpdateLocationTask
 * and receives the friend's position back. A Handler polls notifications every 30 seconds between
 * onStart and onStop, and the Facebook session supplies the user id that both tasks send.
 */
package com.obbera.obbera14.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.obbera.obbera14.DrawerListElement;
import com.obbera.obbera14.MapScreenLayout;
import com.obbera.obbera14.R;
import com.obbera.obbera14.UpdateLocationService;
import com.obbera.obbera14.listadapter.DrawerListAdapter;
import com.obbera.obbera14.trackableentity.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

public class MainActivity extends ActionBarActivity implements SensorEventListener, LocationListener {

    /**
     * Server base URL, read from a string resource in onCreate; both AsyncTasks append a script
     * path to it, so neither task may run before onCreate has set it.
     */
    public String HOST = "";
    /**
     * Drawer row positions; DrawerItemClickListener switches on the clicked position, so these
     * must match the order in which setupDrawerOptions adds the rows.
     */
    public final int FINDTHEM = 0;
    public final int SEARCHFRIENDS = 1;
    public final int TOGGLELOCATIONSERVICES = 2;
    public final int SHARE = 3;
    public final int HELP = 4;
    public final int LOGOUT = 5;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    public final int FINDTHEMREQUEST = 0;
    public final int FRIENDSEARCHREQUEST = 1;
    public final int NOTIFICATIONSREQUEST = 2;
    public final int SETTINGSREQUEST = 3;
    public final int SHAREREQUEST = 4;
    public final int DEMOREQUEST = 5;
    /**
     * Values stored under the trackingtype preference key; they select how the name label, arrow,
     * distance and markers behave.
     */
    public static final int TRACKING_NONE = 0;
    public static final int TRACKING_FRIEND = 1;
    public static final int TRACKING_PLACE = 2;
    /**
     * Set in the UpdateLocationTask constructor and cleared in its onPostExecute, so at most one
     * location upload is in flight; further broadcasts that arrive meanwhile only refresh the
     * tracker layout.
     */
    private static boolean updateLocationTaskRunning = false;
    /**
     * When true, rotateCompass also moves the camera to cameraCenter with the device azimuth as
     * bearing; any map touch, marker tap or name-label tap sets it false so the user's own panning
     * isn't overridden.
     */
    private static boolean compassEnabled = false;
    private static boolean cameraOutOfBounds = false;
    /**
     * Rectangle used to decide whether our own fix may recenter the camera and whether a friend's
     * position is worth animating to; it is wider than the clamp box in ifCameraOutOfBounds.
     */
    private static LatLngBounds bounds;
    private static Marker entityMarker;
    /**
     * Position of the tracked friend or place; (0, 0) means not known yet, and updateTrackerLayout
     * and rotateCompass both skip distance and direction while it holds that value.
     */
    private static LatLng entityLatLng;
    private static int actualEntityResourceId;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private DrawerLayout activityLayout;
    private LinearLayout drawerLayout;
    private ListView drawerList;
    private ArrayList<DrawerListElement> drawerElements;
    private DrawerListAdapter drawerListAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private ProfilePictureView userProfilePicture;
    private TextView userNameText;
    private TextView trackingEntityName;
    private TextView distanceText;
    private MapScreenLayout mapScreen;
    private TextView enableLocationText;
    private TextView enableLocationButtonText;
    private LinearLayout enableLocationHelpLayout;
    private LinearLayout enableLocationButton;
    private ImageView enableLocationClose;
    private Menu appMenu;
    private IntentFilter locationIntentFilter;
    private static GoogleMap map;
    private static CameraPosition cameraPosition;
    private static float zoom;
    public static ArrayList<Place> placeList;
    private ArrayList<Marker> toiletMarkers;
    private static LatLng ourLatLng;
    private static LatLng cameraCenter;
    private Intent serviceIntent;
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;
    private static boolean gpsEnabled = false;
    private static Session session;
    private String userName = "";
    private InternetConnectionReceiver internetConnectionReceiver;
    private static String friendId = "";
    /**
     * Ids fetched by the last UpdateNotificationsTask that parsed a friends array; a non-empty
     * list lets the menu item open NotificationsActivity, an empty one shows a toast instead.
     */
    private ArrayList<String> notiIds;
    private Typeface robotoFont;
    private Intent callerIntent;
    private Handler handler;
    private Runnable notificationsChecker;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private Sensor sensorOrientation;
    /**
     * Smoothed device heading in degrees, fed by onSensorChanged; it is kept between the calls so
     * the filter has a previous value.
     */
    private static float azimuth = 0f;
    private Matrix matrix;
    private ImageView zoomIn;
    private ImageView zoomOut;
    private ImageView arrowView;

    /**
     * Builds the views and listeners, restores the tracking label from preferences, starts the
     * location alarm if sharing was left on, loads the place list and refreshes the Facebook
     * session; the map itself is set up later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = pref.edit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.szigetmap));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        robotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        // Called before any view is bound; the method body is empty.
        showEnableLocationDialog();
        internetConnectionReceiver = new InternetConnectionReceiver();
        locationIntentFilter = new IntentFilter(getString(R.string.locationreceived));
        activityLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        userProfilePicture = (ProfilePictureView) findViewById(R.id.userprofilepicture);
        userNameText = (TextView) findViewById(R.id.username);
        userNameText.setTypeface(robotoFont);
        enableLocationHelpLayout = (LinearLayout) findViewById(R.id.enablelocationlayout);
        enableLocationHelpLayout.setVisibility(View.GONE);
        enableLocationButton = (LinearLayout) findViewById(R.id.dialogenablelocationbutton);
        enableLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches sharing on if it is currently off, because toggleLocationServices
                // flips whatever state is stored.
                if (!pref.getBoolean(getString(R.string.togglelocationservice), false)) {
                    toggleLocationServices();
                }
                enableLocationHelpLayout.setVisibility(View.GONE);
            }
        });
        enableLocationText = (TextView) findViewById(R.id.dialogenablelocation);
        enableLocationText.setTypeface(robotoFont);
        enableLocationText.setText("Tap for enable tracking feature.");
        enableLocationButtonText = (TextView) findViewById(R.id.dialogdraweritemname);
        enableLocationButtonText.setText("Enable location");
        enableLocationButtonText.setTypeface(robotoFont);
        enableLocationClose = (ImageView) findViewById(R.id.enablelocationclose);
        enableLocationClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableLocationHelpLayout.setVisibility(View.GONE);
            }
        });
        userProfilePicture.setDrawingCacheEnabled(true);
        // Default tracked-entity icon; addMarkers replaces it only when a place is being tracked.
        actualEntityResourceId = R.drawable.circle;
        drawerElements = new ArrayList<DrawerListElement>();
        drawerListAdapter = new DrawerListAdapter(this, R.layout.listitem_drawer, drawerElements);
        drawerList.setAdapter(drawerListAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The drawer toggle sets the action bar title to the app name while the drawer is open and
        // back to the map title when it closes.
        drawerToggle = new ActionBarDrawerToggle(this, activityLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(getString(R.string.szigetmap));
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                userProfilePicture.getDrawingCache();
                getSupportActionBar().setTitle(R.string.app_name);
            }
        };
        activityLayout.setDrawerListener(drawerToggle);
        callerIntent = getIntent();
        notiIds = new ArrayList<String>();
        handler = new Handler();
        // Reschedules itself after each run, giving a 30 second poll that lasts until onStop
        // removes the callback; onStart posts the first run after 4 seconds.
        notificationsChecker = new Runnable() {
            @Override
            public void run() {
                (new UpdateNotificationsTask()).execute();
                handler.postDelayed(notificationsChecker, 30000);
            }
        };
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        zoomIn = (ImageView) findViewById(R.id.zoomin);
        zoomOut = (ImageView) findViewById(R.id.zoomout);
        arrowView = (ImageView) findViewById(R.id.overlay);
        matrix = new Matrix();
        trackingEntityName = (TextView) findViewById(R.id.trackingentityname);
        trackingEntityName.setTypeface(robotoFont);
        trackingEntityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tracked name opens the picker when nothing is tracked, otherwise it
                // stops compass follow and animates to the entity; for a friend it does so only if
                // the last known position lies inside bounds.
                if (pref.contains(getString(R.string.trackingtype))) {
                    switch (pref.getInt(getString(R.string.trackingtype), TRACKING_NONE)) {
                        case TRACKING_NONE:
                            startFindItActivity();
                            break;
                        case TRACKING_FRIEND:
                            compassEnabled = false;
                            if (bounds.contains(entityLatLng))
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(entityLatLng, zoom));
                            break;
                        case TRACKING_PLACE:
                            compassEnabled = false;
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(entityLatLng, zoom));
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        distanceText = (TextView) findViewById(R.id.distancetext);
        distanceText.setTypeface(robotoFont);
        mapScreen = (MapScreenLayout) findViewById(R.id.maplayout);
        mapScreen.setTouchListener(new MapScreenLayout.mapTouchListener() {
            @Override
            public void mapTouched() {
                compassEnabled = false;
            }
        });
        // Starting camera target and our position until the first real fix arrives; entityLatLng
        // and cameraCenter start at the (0, 0) "unknown" value.
        ourLatLng = new LatLng(47.552, 19.055);
        entityLatLng = new LatLng(0, 0);
        cameraCenter = new LatLng(0, 0);
        zoom = 14.9f;
        bounds = new LatLngBounds(new LatLng(47.545093, 19.045886), new LatLng(47.561718, 19.063653));
        // Restores the label for the saved tracking type; only a place also restores coordinates
        // here, while a friend's position must be fetched again by UpdateLocationTask.
        if (pref.contains(getString(R.string.trackingtype))) {
            switch (pref.getInt(getString(R.string.trackingtype), TRACKING_NONE)) {
                case TRACKING_NONE:
                    friendId = "";
                    trackingEntityName.setText(getString(R.string.choose));
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                case TRACKING_FRIEND:
                    friendId = pref.getString(getString(R.string.trackingfriendid), "");
                    String friendName = pref.getString(getString(R.string.trackingfriendname), "");
                    trackingEntityName.setText(friendName);
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                case TRACKING_PLACE:
                    friendId = "";
                    String placeName = pref.getString(getString(R.string.trackingplacename), "");
                    float lat = pref.getFloat(getString(R.string.trackingplacelat), 0);
                    float lon = pref.getFloat(getString(R.string.trackingplacelon), 0);
                    entityLatLng = new LatLng(lat, lon);
                    trackingEntityName.setText(placeName);
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                default:
                    break;
            }
        } else {
            editor.putInt(getString(R.string.trackingtype), TRACKING_NONE).apply();
        }
        serviceIntent = new Intent(this, UpdateLocationService.class);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and flags 0, so toggleLocationServices and logoutFromFindR can cancel
        // this same PendingIntent.
        alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);
        if (pref.getBoolean(getString(R.string.togglelocationservice), false)) {
            // With RTC_WAKEUP the trigger time is an absolute wall-clock value; 10 seconds after
            // the epoch is already past, so the first start happens at once and then repeats about
            // every 8 seconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 10 * 1000, 8 * 1000, alarmPendingIntent);
            LocalBroadcastManager.getInstance(this).registerReceiver(updateLocationReceiver, locationIntentFilter);
        }
        HOST = getString(R.string.hostaddress);
        // May be null if the asset can't be read or parsed, and addMarkers iterates this list.
        placeList = getPlacesJSON();
        // The enable-location hint is shown once only, and only while sharing is off; the flag is
        // saved straight away so it stays hidden on later launches.
        if (!pref.getBoolean(getString(R.string.togglelocationservice), false) && !pref.getBoolean("enablelocationhelpseen", false)) {
            enableLocationHelpLayout.setVisibility(View.VISIBLE);
            editor.putBoolean("enablelocationhelpseen", true).apply();
        }
        refreshFacebookSession();
    }

    /**
     * Posts the first notification poll after 4 seconds and makes the compass overlay a square as
     * wide as the display.
     */
    @Override
    public void onStart() {
        super.onStart();
        handler.postDelayed(notificationsChecker, 4000);
        Display display = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams params = arrowView.getLayoutParams();
        params.width = display.getWidth();
        params.height = params.width;
    }

    /**
     * setUpMap runs on every resume and, through addMarkers, clears and redraws all markers, so
     * tracking changes made in onActivityResult, which runs before onResume, show up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpMap();
        registerReceiver(internetConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Rebuilding the drawer also syncs the my-location layer and compass follow with the
        // stored sharing flag.
        setupDrawerOptions();
        sensorManager.registerListener(this, sensorOrientation, SensorManager.SENSOR_DELAY_UI);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Registering this activity for GPS updates is what makes onProviderEnabled and
        // onProviderDisabled keep gpsEnabled current while the screen is visible.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 0, this);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one zoom level around cameraCenter; the camera listener then updates zoom
                // and toilet visibility again.
                if (zoom <= map.getMaxZoomLevel()) {
                    zoom++;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, zoom));
                }
                renderToilets();
            }
        });
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom 14 is the floor, matching the clamp in the camera change listener; at or
                // below it the value is just pinned to 14.
                if (zoom > 14) {
                    zoom--;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, zoom));
                } else
                    zoom = 14;
                renderToilets();
            }
        });
    }

    /**
     * Undoes the three registrations made in onResume; the location alarm and the local receiver
     * stay active, so they keep running while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this, sensorOrientation);
        locationManager.removeUpdates(this);
        unregisterReceiver(internetConnectionReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(notificationsChecker);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        appMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The drawer toggle gets the first chance at the item; the notifications item resets its icon
     * to the no-notification variant before it opens the list or shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.notifications_menuitem:
                appMenu.findItem(R.id.notifications_menuitem).setIcon(R.drawable.nonotif_trim);
                if (notiIds.size() > 0) {
                    startNotificationsActivity();
                } else {
                    Toast.makeText(this, R.string.nonotifications, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Smooths the orientation sensor's heading with an exponential filter of weight 0.8 on the old
     * value, then redraws the arrow.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // The previous pass can leave azimuth negative, as in the example below, so it is
            // brought back into 0..360 before comparing.
            if (azimuth < 0)
                azimuth += 360;
            float actualAzimuth = event.values[0];
            float difference = actualAzimuth - azimuth;
            // low-pass filter, unwrapping across the 0/360 boundary
            if (difference < -180) {
                actualAzimuth += 360;
                azimuth = 0.8f * azimuth + (1 - 0.8f) * actualAzimuth;
                azimuth -= 360;
            } else if (difference > 180) {
                actualAzimuth -= 360;
                azimuth = 0.8f * azimuth + (1 - 0.8f) * actualAzimuth;
            } else {
                azimuth = 0.8f * azimuth + (1 - 0.8f) * actualAzimuth;
            }
            rotateCompass(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Back closes an open drawer first, and leaves the activity only when it is already closed.
     */
    @Override
    public void onBackPressed() {
        if (activityLayout.isDrawerOpen(drawerLayout)) {
            activityLayout.closeDrawer(drawerLayout);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the bundled places_json asset and builds one Place per entry of its places array,
     * using number as the id and title for both name fields; any read or JSON error returns null
     * instead of a partial list.
     */
    public ArrayList<Place> getPlacesJSON() {
        ArrayList<Place> results;
        try {
            results = new ArrayList<Place>();
            InputStream is = getAssets().open("places_json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
            JSONObject fullObject = new JSONObject(json);
            JSONArray placesArray = fullObject.getJSONArray("places");
            for (int i = 0; i < placesArray.length(); i++) {
                JSONObject object = placesArray.getJSONObject(i);
                results.add(new Place(object.getString("number"), new LatLng(object.getDouble("lat"), object.getDouble("lon")), object.getString("title"), object.getString("title")));
            }
        } catch (IOException e) {
            e.printStackTrace();
            results = null;
        } catch (JSONException e) {
            e.printStackTrace();
            results = null;
        }
        return results;
    }

    /**
     * Asks the Graph API for the current user asynchronously; on success it shows the name and
     * picture and stores the user id that the server tasks send, and with no active session it
     * shows a toast and logs out.
     */
    public void refreshFacebookSession() {
        if (Session.getActiveSession() != null) {
            session = Session.getActiveSession();
            Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // Ignores the answer if the active session was replaced while the request was
                    // in flight.
                    if (session == Session.getActiveSession()) {
                        if (user != null) {
                            String userId = user.getId();
                            userName = user.getName();
                            userNameText.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(userName) + "</b>"));
                            userProfilePicture.setProfileId(userId);
                            editor.putString(getString(R.string.userid), userId).apply();
                        } else {
                            editor.putString(getString(R.string.userid), "").apply();
                            userNameText.setText(Html.fromHtml("<b>" + getString(R.string.nointernet) + "</b>"));
                        }
                    }
                }
            });
            meRequest.executeAsync();
        } else {
            Toast.makeText(getApplicationContext(), "Facebook session expired. Please log in again.", Toast.LENGTH_LONG).show();
            logoutFromFindR();
        }
    }

    /**
     * Rebuilds the drawer rows in the fixed order the position constants expect; only the third
     * row changes, showing connect or disconnect according to the stored sharing flag.
     */
    private void setupDrawerOptions() {
        drawerElements.clear();
        drawerElements.add(new DrawerListElement(R.drawable.finditicon, getString(R.string.findthem)));
        drawerElements.add(new DrawerListElement(R.drawable.searchfriendsicon, getString(R.string.searchfriends)));
        if (pref.getBoolean(getString(R.string.togglelocationservice), false)) {
            drawerElements.add(new DrawerListElement(R.drawable.disablelocationserviceicon, getString(R.string.disconnect)));
            if (map != null)
                map.setMyLocationEnabled(true);
            compassEnabled = true;
        } else {
            drawerElements.add(new DrawerListElement(R.drawable.enablelocationserviceicon, getString(R.string.connect)));
            if (map != null)
                map.setMyLocationEnabled(false);
            compassEnabled = false;
        }
        drawerElements.add(new DrawerListElement(R.drawable.shareicon, getString(R.string.share)));
        drawerElements.add(new DrawerListElement(R.drawable.helpicon, getString(R.string.help)));
        drawerElements.add(new DrawerListElement(R.drawable.logouticon, getString(R.string.logout)));
        drawerListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the distance to the tracked entity in metres or whole kilometres, with a colour from
     * green down to red, and moves the entity marker; it needs entityMarker, which addMarkers
     * creates.
     */
    public void updateTrackerLayout() {
        if (pref.getInt(getString(R.string.trackingtype), TRACKING_NONE) != TRACKING_NONE) {
            if (entityLatLng.latitude != 0 && entityLatLng.longitude != 0) {
                int dist = (int) distance(ourLatLng, entityLatLng);
                // Integer division gives whole kilometres, so 2500 m shows as "2 km".
                if (dist < 1000)
                    distanceText.setText(dist + " m");
                else
                    distanceText.setText(dist / 1000 + " km");
                float hue;
                // Hue runs from 120 (green) at 0 m down to 0 (red) at 500 m, for example 250 m
                // gives 120 - 60 = 60 (yellow); anything farther is red.
                if (dist > 500) {
                    hue = 0f;
                } else {
                    hue = 120 - 0.24f * dist;
                }
                float[] hsv = new float[]{hue, 0.9f, 0.9f};
                distanceText.setTextColor(Color.HSVToColor(hsv));
            } else {
                distanceText.setText("-");
                distanceText.setTextColor(Color.BLACK);
            }
            entityMarker.setPosition(entityLatLng);
        }
    }

    /**
     * Great-circle distance in metres by the haversine formula: a is the squared half-chord, c the
     * central angle in radians.
     */
    public double distance(LatLng ourPos, LatLng friendPos) {
        double lat_a = ourPos.latitude;
        double lng_a = ourPos.longitude;
        double lat_b = friendPos.latitude;
        double lng_b = friendPos.longitude;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) * Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // earth radius in miles, converted to meters
        double distance = 3958.75 * c * 1609;
        return distance;
    }

    /**
     * Rotates the arrow so it points at the tracked entity relative to the device heading, scales
     * the needle drawable to fill the view, and, while compass follow is on, turns the camera to
     * the same heading.
     */
    public void rotateCompass(float azimuth) {
        int compassNeedleWidth = arrowView.getDrawable().getBounds().width();
        int compassNeedleHeight = arrowView.getDrawable().getBounds().height();
        int compassViewWidth = arrowView.getWidth();
        int compassViewHeight = arrowView.getHeight();
        float direction = 0f;
        if (pref.getInt(getString(R.string.trackingtype), TRACKING_NONE) != TRACKING_NONE) {
            if (entityLatLng.latitude != 0 && entityLatLng.longitude != 0) {
                float ourLat = (float) ourLatLng.latitude;
                float ourLng = (float) ourLatLng.longitude;
                float entityLat = (float) entityLatLng.latitude;
                float entityLng = (float) entityLatLng.longitude;
                // Flat bearing from us to the entity with no latitude correction: atan2 of the
                // longitude and latitude differences from the entity to us, plus 180 to reverse
                // it, gives degrees clockwise from north in 0..360.
                direction = (float) Math.toDegrees(Math.atan2((ourLng - entityLng), (ourLat - entityLat))) + 180f;
                if (direction < 0)
                    direction = 360f - direction;
            }
        }
        arrowView.setScaleType(ImageView.ScaleType.MATRIX);
        // Rotation is about the needle's centre in drawable coordinates and is applied before
        // scaling; with no target, direction stays 0, so the arrow just counters the device
        // heading and points north.
        matrix.setRotate(direction - azimuth, compassNeedleWidth / 2, compassNeedleHeight / 2);
        matrix.postScale((float) compassViewWidth / (float) compassNeedleWidth, (float) compassViewHeight / (float) compassNeedleHeight);
        arrowView.setImageMatrix(matrix);
        if (compassEnabled && map != null)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(cameraCenter).zoom(zoom).bearing(azimuth).build()));
    }

    private void showEnableLocationDialog() {
    }

    /**
     * Fetches the map from the fragment; if it isn't available yet nothing is set up and map stays
     * null, which the null checks in setupDrawerOptions and rotateCompass allow for.
     */
    private void setUpMap() {
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (map != null) {
            addMarkers();
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    cameraPosition = position;
                    cameraCenter = cameraPosition.target;
                    zoom = cameraPosition.zoom;
                    if (zoom < 14) {
                        zoom = 14;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, zoom));
                    }
                    ifCameraOutOfBounds(cameraPosition);
                    renderToilets();
                }
            });
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    compassEnabled = true;
                    map.getUiSettings().setCompassEnabled(true);
                    // Returning false lets the map also run its default my-location centring.
                    return false;
                }
            });
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    compassEnabled = false;
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(marker.getPosition()).zoom(18).build()));
                    marker.showInfoWindow();
                    // Returning true consumes the tap, so the map's default behaviour doesn't
                    // compete with this zoom-18 animation and explicit info window.
                    return true;
                }
            });
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Map fixes are used only while the GPS provider is on; in compass follow they
                    // move cameraCenter only when inside bounds, and rotateCompass then moves the
                    // camera there.
                    if (gpsEnabled) {
                        ourLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        if (compassEnabled) {
                            if (bounds.contains(ourLatLng)) {
                                cameraCenter = ourLatLng;
                            }
                        }
                    }
                }
            });
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ourLatLng, zoom));
        }
    }

    /**
     * Toilet markers are shown only at zoom 16 or closer.
     */
    private void renderToilets() {
        if (zoom >= 16) {
            for (int i = 0; i < toiletMarkers.size(); i++)
                toiletMarkers.get(i).setVisible(true);
        } else {
            for (int i = 0; i < toiletMarkers.size(); i++)
                toiletMarkers.get(i).setVisible(false);
        }
    }

    /**
     * Clears the map and redraws the tracked-entity marker, the listed fixed places and the
     * toilets; because clear removes every marker, entityMarker and toiletMarkers must be created
     * again here each time.
     */
    private void addMarkers() {
        map.clear();
        String id = "";
        int type = pref.getInt(getString(R.string.trackingtype), TRACKING_NONE);
        // Precondition: when a place is tracked, trackingplaceid must hold an integer string. Ids
        // below 56 use a drawable named "m" plus the id, 56 and 57 share one icon and the rest
        // another.
        if (type == TRACKING_PLACE) {
            id = pref.getString(getString(R.string.trackingplaceid), "");
            if (Integer.parseInt(id) < 56) {
                actualEntityResourceId = getResources().getIdentifier("m" + id.toLowerCase(Locale.getDefault()), "drawable", getPackageName());
            } else if (Integer.parseInt(id) < 58) {
                actualEntityResourceId = R.drawable.tobaccoshop;
            } else {
                actualEntityResourceId = R.drawable.redcross;
            }
        }
        entityMarker = map.addMarker(new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(actualEntityResourceId)).visible(true).position(entityLatLng));

        // Only places whose numeric id is in this set get a marker; all place ids must parse as
        // integers.
        ArrayList<Integer> fixPlaceIds = new ArrayList<Integer>();
        fixPlaceIds.add(1);
        fixPlaceIds.add(4);
        fixPlaceIds.add(6);
        fixPlaceIds.add(14);
        fixPlaceIds.add(16);
        fixPlaceIds.add(23);
        fixPlaceIds.add(26);
        fixPlaceIds.add(27);
        fixPlaceIds.add(30);
        fixPlaceIds.add(43);
        fixPlaceIds.add(47);
        fixPlaceIds.add(48);
        fixPlaceIds.add(53);
        fixPlaceIds.add(56);
        fixPlaceIds.add(57);
        fixPlaceIds.add(58);
        for (int i = 0; i < placeList.size(); i++) {
            Place actualPlace = placeList.get(i);
            if (fixPlaceIds.contains(Integer.parseInt(actualPlace.getId()))) {
                int iconBitmapId;
                int realId = Integer.parseInt(actualPlace.getId());
                if (realId < 56) {
                    // While a place is tracked, the tracked one keeps its normal icon and the
                    // other ids below 56 use the "_f" variant of theirs; with no place tracked all
                    // use the normal icon.
                    if (actualPlace.getId().equalsIgnoreCase(id)) {
                        iconBitmapId = getResources().getIdentifier("m" + actualPlace.getId().toLowerCase(Locale.getDefault()), "drawable", getPackageName());
                    } else {
                        if (type == TRACKING_PLACE)
                            iconBitmapId = getResources().getIdentifier("m" + actualPlace.getId().toLowerCase(Locale.getDefault()) + "_f", "drawable", getPackageName());
                        else
                            iconBitmapId = getResources().getIdentifier("m" + actualPlace.getId().toLowerCase(Locale.getDefault()), "drawable", getPackageName());
                    }
                } else if (realId < 58) {
                    iconBitmapId = R.drawable.tobaccoshop;
                } else {
                    iconBitmapId = R.drawable.redcross;
                }
                map.addMarker(new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(iconBitmapId)).visible(true).position(actualPlace.getPosition()).title(actualPlace.getName()));
            }
        }
        toiletMarkers = new ArrayList<Marker>();
        toiletMarkers.clear();
        ArrayList<LatLng> toiletPositions = new ArrayList<LatLng>();
        toiletPositions.add(new LatLng(47.558674, 19.059927));
        toiletPositions.add(new LatLng(47.557346, 19.057535));
        toiletPositions.add(new LatLng(47.556723, 19.058892));
        toiletPositions.add(new LatLng(47.555757, 19.054107));
        toiletPositions.add(new LatLng(47.554871, 19.057975));
        toiletPositions.add(new LatLng(47.554225, 19.053640));
        toiletPositions.add(new LatLng(47.553172, 19.053683));
        toiletPositions.add(new LatLng(47.553711, 19.057197));
        toiletPositions.add(new LatLng(47.554269, 19.055550));
        toiletPositions.add(new LatLng(47.552904, 19.056290));
        toiletPositions.add(new LatLng(47.551586, 19.051554));
        toiletPositions.add(new LatLng(47.551159, 19.052868));
        toiletPositions.add(new LatLng(47.550912, 19.053823));
        // Toilet markers start with the visibility renderToilets would give them at the current
        // zoom.
        boolean zoomIsBigEnough = false;
        if (zoom >= 16)
            zoomIsBigEnough = true;
        for (int i = 0; i < toiletPositions.size(); i++) {
            toiletMarkers.add(map.addMarker(new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.toilet)).visible(zoomIsBigEnough).position(toiletPositions.get(i)).title(getString(R.string.toilet))));
        }
    }

    /**
     * Keeps the camera target inside a fixed box by clamping each coordinate that is out of range
     * and moving the camera there; returns whether it had to move.
     */
    public boolean ifCameraOutOfBounds(CameraPosition position) {
        boolean changedCamera = false;
        double neededCenterLatitude = position.target.latitude;
        double neededCenterLongitude = position.target.longitude;
        if (position.target.latitude > 47.560635) {
            changedCamera = true;
            // The clamp value sits just inside the threshold, so the camera change this move
            // triggers doesn't clamp again: a target at latitude 47.57 is moved to 47.56063, which
            // is below 47.560635.
            neededCenterLatitude = 47.56063;
        } else if (position.target.latitude < 47.545450) {
            changedCamera = true;
            neededCenterLatitude = 47.54546;
        }
        if (position.target.longitude < 19.048552) {
            changedCamera = true;
            neededCenterLongitude = 19.04854;
        } else if (position.target.longitude > 19.061515) {
            changedCamera = true;
            neededCenterLongitude = 19.06152;
        }
        if (changedCamera) {
            cameraCenter = new LatLng(neededCenterLatitude, neededCenterLongitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, zoom));
        }
        return changedCamera;
    }

    /**
     * Closes the drawer, then acts on the row position, which lines up with the constants because
     * setupDrawerOptions always adds the six rows in the same order.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activityLayout.closeDrawer(drawerLayout);
            switch (position) {
                case FINDTHEM:
                    startFindItActivity();
                    break;
                case SEARCHFRIENDS:
                    startFriendSearchActivity();
                    break;
                case TOGGLELOCATIONSERVICES:
                    toggleLocationServices();
                    break;
                case SHARE:
                    startShareActivity();
                    break;
                case HELP:
                    startDemoActivity();
                    break;
                case LOGOUT:
                    logoutFromFindR();
                    break;
                default:
                    break;
            }
        }
    }

    private void startFindItActivity() {
        Bundle findItBundle = new Bundle();
        startActivityForResult(new Intent(this, FindItActivity.class).putExtras(findItBundle), FINDTHEMREQUEST);
    }

    private void startFriendSearchActivity() {
        Bundle friendSearchBundle = new Bundle();
        startActivityForResult(new Intent(this, FriendSearchActivity.class).putExtras(friendSearchBundle), FRIENDSEARCHREQUEST);
    }

    private void startShareActivity() {
        Bundle shareBundle = new Bundle();
        startActivityForResult(new Intent(this, ShareActivity.class).putExtras(shareBundle), SHAREREQUEST);
    }

    /**
     * The extra tells DemoActivity it was opened from the drawer.
     */
    private void startDemoActivity() {
        Bundle demoBundle = new Bundle();
        demoBundle.putBoolean(getString(R.string.calledfromdrawer), true);
        startActivityForResult(new Intent(this, DemoActivity.class).putExtras(demoBundle), DEMOREQUEST);
    }

    /**
     * Flips location sharing based on the stored flag. Turning it off also drops any tracking,
     * stops the alarm and receiver, and redraws markers with the entity hidden; turning it on
     * starts the alarm at once with a 5 second repeat.
     */
    private void toggleLocationServices() {
        if (pref.getBoolean(getString(R.string.togglelocationservice), false)) {
            // Edits the drawer row in place by its position, so the list must already have been
            // built by setupDrawerOptions.
            drawerElements.get(TOGGLELOCATIONSERVICES).setIconResource(R.drawable.enablelocationserviceicon);
            drawerElements.get(TOGGLELOCATIONSERVICES).setName(getString(R.string.connect));
            friendId = "";
            editor.putInt(getString(R.string.trackingtype), TRACKING_NONE).apply();
            trackingEntityName.setText(getString(R.string.choose));
            distanceText.setText("-");
            distanceText.setTextColor(Color.BLACK);
            alarmManager.cancel(alarmPendingIntent);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateLocationReceiver);
            Toast.makeText(getApplicationContext(), getString(R.string.disconnected), Toast.LENGTH_LONG).show();
            editor.putBoolean(getString(R.string.togglelocationservice), false).apply();
            map.setMyLocationEnabled(false);
            compassEnabled = false;
            addMarkers();
            entityMarker.setVisible(false);
        } else {
            drawerElements.get(TOGGLELOCATIONSERVICES).setIconResource(R.drawable.disablelocationserviceicon);
            drawerElements.get(TOGGLELOCATIONSERVICES).setName(getString(R.string.disconnect));
            map.setMyLocationEnabled(true);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 100, 5 * 1000, alarmPendingIntent);
            LocalBroadcastManager.getInstance(this).registerReceiver(updateLocationReceiver, locationIntentFilter);
            Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_LONG).show();
            editor.putBoolean(getString(R.string.togglelocationservice), true).apply();
        }
        drawerListAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the current notification ids and the stored user id to NotificationsActivity.
     */
    private void startNotificationsActivity() {
        Bundle notificationsBundle = new Bundle();
        notificationsBundle.putStringArrayList("notiids", notiIds);
        notificationsBundle.putString("userid", pref.getString(getString(R.string.userid), ""));
        startActivityForResult(new Intent(this, NotificationsActivity.class).putExtras(notificationsBundle), NOTIFICATIONSREQUEST);
    }

    /**
     * Applies the choice from FindItActivity: it stores the new tracking type and its fields in
     * preferences, clears the keys of the other type, and resets the label and distance; markers
     * are redrawn in the following onResume.
     */
    private void returnFromFindIt(Intent data) {
        Bundle resultBundle = data.getExtras();
        if (resultBundle.containsKey(getString(R.string.trackingtype))) {
            switch (resultBundle.getInt(getString(R.string.trackingtype))) {
                case TRACKING_NONE:
                    friendId = "";
                    editor.putInt(getString(R.string.trackingtype), TRACKING_NONE).apply();
                    editor.putString(getString(R.string.trackingfriendid), "").apply();
                    editor.putString(getString(R.string.trackingfriendname), "").apply();
                    editor.putString(getString(R.string.trackingplaceid), "").apply();
                    editor.putString(getString(R.string.trackingplacename), "").apply();
                    editor.putFloat(getString(R.string.trackingplacelat), 0).apply();
                    editor.putFloat(getString(R.string.trackingplacelon), 0).apply();
                    entityLatLng = new LatLng(0, 0);
                    trackingEntityName.setText(getString(R.string.choose));
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                case TRACKING_FRIEND:
                    editor.putInt(getString(R.string.trackingtype), TRACKING_FRIEND).apply();
                    friendId = resultBundle.getString(getString(R.string.trackingfriendid));
                    editor.putString(getString(R.string.trackingfriendid), friendId).apply();
                    String friendName = resultBundle.getString(getString(R.string.trackingfriendname));
                    editor.putString(getString(R.string.trackingfriendname), friendName).apply();
                    editor.putString(getString(R.string.trackingplaceid), "").apply();
                    editor.putString(getString(R.string.trackingplacename), "").apply();
                    editor.putFloat(getString(R.string.trackingplacelat), 0).apply();
                    editor.putFloat(getString(R.string.trackingplacelon), 0).apply();
                    // A friend's position isn't known until UpdateLocationTask gets a fresh fix
                    // back, so it starts at the (0, 0) "unknown" value.
                    entityLatLng = new LatLng(0, 0);
                    actualEntityResourceId = R.drawable.circle;
                    trackingEntityName.setText(friendName);
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                case TRACKING_PLACE:
                    editor.putInt(getString(R.string.trackingtype), TRACKING_PLACE).apply();
                    String placeId = resultBundle.getString(getString(R.string.trackingplaceid));
                    editor.putString(getString(R.string.trackingplaceid), placeId).apply();
                    String placeName = resultBundle.getString(getString(R.string.trackingplacename));
                    editor.putString(getString(R.string.trackingplacename), placeName).apply();
                    double lat = resultBundle.getDouble(getString(R.string.trackingplacelat));
                    // Coordinates are saved as floats; near latitude 47 a float step is about 4e-6
                    // degrees, well under a metre.
                    editor.putFloat(getString(R.string.trackingplacelat), (float) lat).apply();
                    double lon = resultBundle.getDouble(getString(R.string.trackingplacelon));
                    editor.putFloat(getString(R.string.trackingplacelon), (float) lon).apply();
                    entityLatLng = new LatLng(lat, lon);
                    if (Integer.parseInt(placeId) < 55) {
                        actualEntityResourceId = getResources().getIdentifier("m" + placeId.toLowerCase(Locale.getDefault()), "drawable", getPackageName());
                    }
                    editor.putString(getString(R.string.trackingfriendid), "").apply();
                    editor.putString(getString(R.string.trackingfriendname), "").apply();
                    trackingEntityName.setText(placeName);
                    distanceText.setText("-");
                    distanceText.setTextColor(Color.BLACK);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes the notification ids right away instead of waiting for the next 30 second poll.
     */
    private void returnFromNotifications(Intent data) {
        (new UpdateNotificationsTask()).execute();
    }

    private void returnFromFriendSearch(Intent data) {
    }

    /**
     * Wipes every preference, including tracking and the sharing flag, closes the Facebook session
     * and its token, stops the location alarm and the local receiver, then replaces this screen
     * with WelcomeActivity.
     */
    private void logoutFromFindR() {
        editor.clear().apply();
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        alarmManager.cancel(alarmPendingIntent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateLocationReceiver);
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Only RESULT_OK results are acted on; cancelled or other results leave the tracking state as
     * it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FINDTHEMREQUEST:
                if (resultCode == RESULT_OK)
                    returnFromFindIt(data);
                break;
            case FRIENDSEARCHREQUEST:
                if (resultCode == RESULT_OK)
                    returnFromFriendSearch(data);
                break;
            case NOTIFICATIONSREQUEST:
                if (resultCode == RESULT_OK)
                    returnFromNotifications(data);
                break;
            case SETTINGSREQUEST:
                break;
            default:
                break;
        }
    }

    /**
     * Receives the local broadcasts sent with the locationreceived action; a usable LOCATION extra
     * updates our position, starts an upload if none is running and refreshes the distance.
     */
    public BroadcastReceiver updateLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LOCATION")) {
                Location ourLocation = (Location) intent.getExtras().get("LOCATION");
                // A fix at exactly (0, 0) is treated as "no location" and dropped, the same rule
                // used for entityLatLng.
                if (ourLocation.getLatitude() != 0 || ourLocation.getLongitude() != 0) {
                    ourLatLng = new LatLng(ourLocation.getLatitude(), ourLocation.getLongitude());
                    if (!updateLocationTaskRunning)
                        (new UpdateLocationTask()).execute();
                    updateTrackerLayout();
                }
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Kept in step with the GPS provider so the map's my-location listener knows whether to trust
     * its fixes.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsEnabled = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsEnabled = false;
        }
    }

    /**
     * Registered for connectivity changes only between onResume and onPause; every change, with or
     * without an active network, refreshes the Facebook session.
     */
    public class InternetConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = connmgr.getActiveNetworkInfo();
            if (activeNet != null) {
                refreshFacebookSession();
            } else {
                refreshFacebookSession();
            }
        }

    }

    /**
     * Posts our position and the tracked friend id to the server and reads back the friend's last
     * position, which replaces entityLatLng only if it is recent enough.
     */
    public class UpdateLocationTask extends AsyncTask<Void, Void, Void> {
        protected String responseCode = "";
        protected boolean successfulUpdate = false;
        protected List<NameValuePair> params;
        protected int timeoutConnection;
        protected int timeoutSocket;
        protected double execTime;
        protected long timeStamp;
        protected double friendLat;
        protected double friendLng;
        protected String lat;
        protected String lng;

        /**
         * Runs on the UI thread when the task is created, so it sets the running flag before
         * execute and snapshots our coordinates at that moment.
         */
        public UpdateLocationTask() {
            updateLocationTaskRunning = true;
            lat = Double.toString(ourLatLng.latitude);
            lng = Double.toString(ourLatLng.longitude);
        }

        @Override
        protected void onPreExecute() {
            params = new ArrayList<NameValuePair>();
            timeoutConnection = 6000;
            timeoutSocket = 8000;
            execTime = 0;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpPost httppost = new HttpPost(HOST + "/update_locations.php");
                params.add(new BasicNameValuePair("userid", pref.getString(getString(R.string.userid), "")));
                params.add(new BasicNameValuePair("lat", lat));
                params.add(new BasicNameValuePair("lon", lng));
                params.add(new BasicNameValuePair("friendid", friendId));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpResponse response = httpclient.execute(httppost);
                responseCode = EntityUtils.toString(response.getEntity());
                JSONObject responseObject = new JSONObject(responseCode);
                // An error key means failure; otherwise a result counts only when its id matches
                // the friend being tracked, so an answer for a previous friend is ignored.
                if (responseObject.has("error")) { //ERROR
                    successfulUpdate = false;
                } else if (responseObject.has("id")) { //SUCCESS
                    if (responseObject.getString("id").equalsIgnoreCase(friendId)) {
                        friendLat = responseObject.getDouble("lat");
                        friendLng = responseObject.getDouble("lon");
                        timeStamp = responseObject.getLong("time");
                        successfulUpdate = true;
                    } else {
                        successfulUpdate = false;
                    }
                }
                if (responseObject.has("exectime")) { //EXECUTION TIME
                    execTime = responseObject.getDouble("exectime");
                }
            } catch (MalformedURLException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            } catch (IOException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            } catch (JSONException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // Clears the running flag first so the next broadcast can start a new upload even when
            // this one failed.
            updateLocationTaskRunning = false;
            if (successfulUpdate && pref.contains(getString(R.string.trackingtype))) {
                if (pref.getInt(getString(R.string.trackingtype), TRACKING_NONE) == TRACKING_FRIEND) {
                    // Positions are accepted only if under three whole minutes old: a timestamp
                    // 170 s old gives 170/60 = 2 and is used, one 180 s old gives 3 and is
                    // dropped, leaving the previous position.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long minPast = (currentTime - timeStamp) / 60;
                    if (minPast < 3) {
                        entityLatLng = new LatLng(friendLat, friendLng);
                        updateTrackerLayout();
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's pending and ignored friend-request ids; the list replaces notiIds and a
     * pending one switches the menu icon to the notification variant.
     */
    public class UpdateNotificationsTask extends AsyncTask<Void, Void, Void> {
        protected String responseCode = "";
        protected boolean successfulUpdate = true;
        private boolean hasPendingNotis = false;
        private ArrayList<String> fetchedIds;
        protected List<NameValuePair> params;
        protected int timeoutConnection;
        protected int timeoutSocket;
        protected double execTime;

        @Override
        protected void onPreExecute() {
            params = new ArrayList<NameValuePair>();
            timeoutConnection = 6000;
            timeoutSocket = 8000;
            execTime = 0;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpPost httppost = new HttpPost(HOST + "/updatenotis.php");
                params.add(new BasicNameValuePair("userid", pref.getString(getString(R.string.userid), "")));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpResponse response = httpclient.execute(httppost);
                responseCode = EntityUtils.toString(response.getEntity());
                JSONObject responseObject = new JSONObject(responseCode);
                if (responseObject.has("error")) { //ERROR
                    successfulUpdate = false;
                } else if (responseObject.has("friendsarray")) { //SUCCESS
                    fetchedIds = new ArrayList<String>();
                    JSONArray friendsArray = responseObject.getJSONArray("friendsarray");
                    for (int i = 0; i < friendsArray.length(); i++) {
                        // Each entry must have a pendingid or an ignoreid; the first entry with
                        // neither ends the loop and marks the update failed, though the ids
                        // gathered so far are kept.
                        if (friendsArray.getJSONObject(i).has("pendingid")) {
                            fetchedIds.add(friendsArray.getJSONObject(i).getString("pendingid"));
                            hasPendingNotis = true;
                        } else if (friendsArray.getJSONObject(i).has("ignoreid")) {
                            fetchedIds.add(friendsArray.getJSONObject(i).getString("ignoreid"));
                        } else {
                            successfulUpdate = false;
                            break;
                        }
                    }
                }
                if (responseObject.has("exectime")) { //EXECUTION TIME
                    execTime = responseObject.getDouble("exectime");
                }
            } catch (MalformedURLException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            } catch (IOException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            } catch (JSONException e) { //ERROR
                successfulUpdate = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // notiIds is replaced whenever a friends array was parsed, even partly; on an error or
            // a failed request the old list stays.
            if (fetchedIds != null)
                notiIds = fetchedIds;
            if (successfulUpdate && hasPendingNotis) {
                // Assumes the options menu has been created, since appMenu is set only in
                // onCreateOptionsMenu.
                appMenu.findItem(R.id.notifications_menuitem).setIcon(R.drawable.notif_trim);
            }
        }
    }

}
