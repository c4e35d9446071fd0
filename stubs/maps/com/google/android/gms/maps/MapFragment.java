/*
 * Stand-in for Google Maps' MapFragment (a map renderer on Google Play services, which can't be had
 * here): its view is a plain View and getMap() hands out one GoogleMap stand-in that draws nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public final GoogleMap getMap() {
		// Never null here; the real getMap gives null until the map is ready.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
