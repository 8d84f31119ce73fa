// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

/** Which controls the map shows. */
public final class UiSettings {

	private boolean zoomControlsEnabled;
	private boolean compassEnabled = true;
	private boolean mapToolbarEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
