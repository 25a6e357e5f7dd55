package com.altetia.manager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.altetia.util.Log;

import java.util.List;

/**
 * Own position for geotagging, and place names of positions
 */
public class VPHOLocationManager {

	private static final String LOG_TAG = "VPHO:VPHOLocationManager";

	private LocationManager mLocationManager = null;
	private LocationResult mLocationResult = null;

	/**
	 * Receives the position found, or null when there is none.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Answers at once with the last known position of the network or GPS provider (network
	 * first); without one it asks that provider for one fix and answers when it comes. No enabled
	 * provider, or no location permission: answers null.
	 */
	public void getLocation(Context context, LocationResult result) {
		mLocationResult = result;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		try {
			String provider = null;
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
			if (provider == null) {
				Log.d(LOG_TAG, "getLocation: no provider enabled");
				mLocationResult.gotLocation(null);
				return;
			}

			Location lastKnown = mLocationManager.getLastKnownLocation(provider);
			if (lastKnown != null) {
				mLocationResult.gotLocation(lastKnown);
				return;
			}
			mLocationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "getLocation: " + e.getMessage());
			mLocationResult.gotLocation(null);
		}
	}

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Place name (locality) of a position, from the Geocoder. "unknown" when none is found; the
	 * text "null" when the address has no locality.
	 */
	public static String getLocationName(double latitude, double longitude, Context context) {
		String locationName = "unknown";
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				locationName = String.valueOf(addresses.get(0).getLocality());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getLocationName: " + e.getMessage());
		}
		return locationName;
	}
}
