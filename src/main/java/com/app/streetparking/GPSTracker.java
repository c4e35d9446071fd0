/*
 * Takes one snapshot of the last known location when constructed. It asks the GPS provider first
 * and the network provider only when GPS has none, and nothing refreshes the snapshot later.
 */
package com.app.streetparking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from GPS, else from the network; 0 when it has none.
 */
public class GPSTracker {
	Location location = null;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// Without location permission the lookup throws here. The location then stays null,
			// the network provider is not asked, and both getters answer 0.
			e.printStackTrace();
		}
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}
}
