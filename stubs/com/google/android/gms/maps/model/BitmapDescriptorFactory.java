// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** Makes marker pictures. */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default pin in the given hue, in degrees [0, 360). */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0.0f || hue >= 360.0f) {
			throw new IllegalArgumentException("Hue must be in the range [0, 360)");
		}
		return new BitmapDescriptor(hue);
	}
}
