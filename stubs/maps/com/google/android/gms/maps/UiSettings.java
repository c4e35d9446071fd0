/* Stand-in for Google Maps' UiSettings: the stand-in map draws no controls, so the settings are only taken. */
package com.google.android.gms.maps;

public class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
