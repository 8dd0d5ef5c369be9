package app.obnolix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import android.support.v4.content.ContextCompat;

import app.prayer.util.AppTools;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.security.auth.login.LoginException;

/**
 * Static and shared across calls. Once set, later calls skip the fallback and return it unless a
 * listener update replaced it.
 */
public class LocationFinder {
		private static GeoLocation cachedLocation = null;
	
	/**
	 * Requests location updates and, when no location has been received yet, falls back to
	 * the location returned by AppTools.getLocation.
	 *  
	 * @param activity - Context of the calling activity 
	 * @return - GeoLocation structure containing longitude and latitude coordinates.
	 */
	public static GeoLocation findLocation(final Activity activity) 
	{
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Each fix replaces cachedLocation. If geocoding fails or finds nothing, the name stays
        // empty.
        LocationListener locationListener = new LocationListener() 
        {
            
				@Override
                public void onLocationChanged(Location location) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        double altitude = location.getAltitude();
                        String locName = "";
                        Geocoder gcd = new Geocoder(activity, Locale.getDefault());
                        try {
                                List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                                // getLocality may return null, so the stored name can be null.
                                if (addresses.size() > 0) 
                                {
	                                System.out.println(addresses.get(0).getLocality());
                                	locName = addresses.get(0).getLocality();
                                }
                        } catch (IOException e) {
                                e.printStackTrace();
                        } 
            		  cachedLocation = new GeoLocation(locName, latitude, longitude, altitude, true);
            		  // One fix is enough: the next call returns it and registers a new listener.
            		  locationManager.removeUpdates(this);
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
        };
        try
        {
	        // Either permission is enough here. With both missing, the throw sends control into
	        // the catch block below.
	        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
	        	ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	        {
				// The widgets call this on a worker thread; one that already has a Looper keeps it.
				if (Looper.myLooper() == null) Looper.prepare();
		        // Register the listener with the Location Manager to receive location updates
		        locationManager.requestLocationUpdates("gps", 500, 10, locationListener, Looper.getMainLooper());
	        }
	        else
	        	throw new LoginException("Location permission not granted");
        }
        catch(Exception permex)
        {
	        // requestPermissions is asynchronous, so the check right after it normally still sees
	        // the old state. gps updates are registered there only if both permissions are already
	        // granted.
	        if (Build.VERSION.SDK_INT >= 23
	        		&&
	        		ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
	        		&& 
	        		ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED      
        		) {
	        	ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, 10);
	        	if (ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	        			&&
	        			ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	        	{
			        // Register the listener with the Location Manager to receive location updates
			        locationManager.requestLocationUpdates("gps", 500, 10, locationListener, Looper.getMainLooper());
	        	}
	        }
        	// The network provider is tried on every path through the catch block, and any failure
        	// is ignored.
        	try {
        		locationManager.requestLocationUpdates("network", 500, 10, locationListener, Looper.getMainLooper());
        	}
        	catch (Exception iex) 
			{
        	}
        }

        // Reached with an empty cache unless an earlier call or a listener fix stored a location.
        // The fallback is stored with the time-zone flag false.
        if (null==cachedLocation)
        {
        	Location loc = AppTools.getLocation(activity);
	        String locName = "";
	        Geocoder gcd = new Geocoder(activity, Locale.getDefault());
	        try {
	                List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	                if (addresses.size() > 0) 
	                {
	                    System.out.println(addresses.get(0).getLocality());
	                	locName = addresses.get(0).getLocality();
	                }
	        } catch (IOException e) {
	                e.printStackTrace();
	        }	   
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        cachedLocation = new GeoLocation(locName, loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), false);
        }
        // The listener stays registered on the main thread's Looper, since this thread's never
        // loops, and stores the next fix for a later call.
        return cachedLocation;
		
	}


}
