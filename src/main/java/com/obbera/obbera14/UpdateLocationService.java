/*
 * Started service that gets a single GPS location, delivers it as a local broadcast and then stops
 * itself. onCreate requests GPS updates and arms a 7-second timeout. Whichever fires first removes
 * the updates, broadcasts a Location and calls stopSelf. If no fix arrives in time, the last known
 * GPS location is sent instead, or a new Location carrying no fix when there is none.
 */
package com.obbera.obbera14;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class UpdateLocationService extends Service{
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Handler handler = new Handler();
	private Runnable onLocationTimeout;
	/**
	 * Set true only after updates are requested and cleared after the first fix, so at most one
	 * fix from the listener is broadcast.
	 */
	private boolean firstLocationBroadcast = false;
	
    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);
            // START_STICKY has the system recreate the service if it is killed, which runs
            // onCreate and a fresh single-fix request again.
            return START_STICKY;
    }

    @Override
    public void onCreate() {
    	super.onCreate();     	    
    	
    	locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    	
     
    	// Falls back to the last known GPS location if no fix arrives in time
    	onLocationTimeout = new Runnable() {
								@Override
								public void run() {
									Location lastbestStaleLocation = getLastBestKnownLocation();
									if (lastbestStaleLocation == null) {
										lastbestStaleLocation = new Location("");
									}
									// locationListener is assigned later in onCreate, but this
									// runs 7000 ms after posting, by which time it is set.
									locationManager.removeUpdates(locationListener);
									sendLocationUsingBroadCast(lastbestStaleLocation);
								}
							};
    	handler.postDelayed(onLocationTimeout,7000);
    	
    	locationListener = new LocationListener() {  
            public void onLocationChanged(Location location) {
          	if (firstLocationBroadcast) {
          		handler.removeCallbacks(onLocationTimeout);
		    	locationManager.removeUpdates(locationListener);
			   
	    		sendLocationUsingBroadCast(location);
	    		firstLocationBroadcast = false;
          	}
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
          };
          
          // A minimum time and distance of 0 deliver each GPS fix as soon as it is available.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
          firstLocationBroadcast = true;    

    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
    private void sendLocationUsingBroadCast(Location newBestLocation) {
    	Intent locationBroadcast = new Intent(getString(R.string.locationreceived));
		locationBroadcast.putExtra("LOCATION",newBestLocation);
		LocalBroadcastManager.getInstance(this).sendBroadcast(locationBroadcast);
		 
		stopSelf();	
    }
    
	 private Location getLastBestKnownLocation() {
		Location gpsLocation = locationManager.getLastKnownLocation(
				LocationManager.GPS_PROVIDER);
		return gpsLocation;		
	}
}
