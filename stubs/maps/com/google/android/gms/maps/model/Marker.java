/* Stand-in for Google Maps' Marker: a pin the stand-in map keeps but does not draw. */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private boolean visible = true;

	/**
	 * The real Marker has no public constructor; only addMarker makes one.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
