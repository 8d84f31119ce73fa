// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Fits bounds into the map view, keeping padding pixels free at each edge. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, 0f, bounds, padding);
	}

	/** Centres the map on latLng at the given zoom level (0 shows the whole world in 256 px). */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}
}
