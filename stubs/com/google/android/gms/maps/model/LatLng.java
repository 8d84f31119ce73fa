// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * @param latitude clamped to [-90, 90]
	 * @param longitude wrapped into [-180, 180)
	 */
	public LatLng(double latitude, double longitude) {
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
