package com.cyviria.CyviRia;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's geocoding service: answers place names from the test's own places,
 * and no place for coordinates.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

	/**
	 * Maps a place name to {latitude, longitude}. The map is static, so entries outlive a single
	 * test.
	 */
	static final Map<String, double[]> PLACES = new HashMap<String, double[]>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Reverse lookups never find an address.
		return new ArrayList<Address>();
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		// Names must match exactly, including case; an unknown name gives an empty list, not null.
		double[] place = PLACES.get(name);
		if (place != null) {
			Address address = new Address(Locale.US);
			address.setLatitude(place[0]);
			address.setLongitude(place[1]);
			found.add(address);
		}
		return found;
	}
}
