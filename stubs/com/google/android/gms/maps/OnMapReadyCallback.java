// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

/** Told when the map of a MapFragment can be used. */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
