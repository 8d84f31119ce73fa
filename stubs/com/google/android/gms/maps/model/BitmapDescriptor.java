// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** The picture of a marker: here the hue of the default pin. */
public final class BitmapDescriptor {

	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** Hue in degrees [0, 360). */
	public float getHue() {
		return hue;
	}
}
