/*
 * Stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder, applied to
 * every run through shadows= in src/test/resources/robolectric.properties. Robolectric's own shadow
 * does not answer the synchronous getFromLocationName; this one looks the name up, ignoring case and
 * matching a part of a name, in the table of places in stubs/places.txt.
 */
package com.app.streetparking.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderTable {

	@Implementation
	protected static boolean isPresent() {
		// This always answers true, while the platform's Geocoder.isPresent reports whether a
		// geocoding service is installed on the device.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> addresses = new ArrayList<Address>();
		String wanted = locationName.trim().toLowerCase(Locale.ROOT);
		for (String line : Files.readAllLines(Paths.get("stubs", "places.txt"))) {
			String[] place = line.split(";");
			if (!line.startsWith("#") && place.length == 3 && !wanted.isEmpty()
					&& place[0].toLowerCase(Locale.ROOT).contains(wanted) && addresses.size() < maxResults) {
				Address address = new Address(Locale.getDefault());
				address.setFeatureName(place[0]);
				address.setLatitude(Double.parseDouble(place[1]));
				address.setLongitude(Double.parseDouble(place[2]));
				addresses.add(address);
			}
		}
		return addresses;
	}
}
