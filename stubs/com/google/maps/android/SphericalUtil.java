// Stand-in for com.google.maps.android (android-maps-utils), a library not served as a plain jar
// (it is an Android library on Google Play services Maps); only the members this app calls.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

/** Geometry on a sphere of the earth's mean radius. */
public final class SphericalUtil {

	private static final double EARTH_RADIUS = 6371009.0;

	private SphericalUtil() {
	}

	/**
	 * The point reached by going distance metres from "from" along the great circle that starts
	 * with the given heading (degrees clockwise from north).
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		double d = distance / EARTH_RADIUS;
		double h = Math.toRadians(heading);
		double lat = Math.toRadians(from.latitude);
		double lng = Math.toRadians(from.longitude);
		double cosD = Math.cos(d), sinD = Math.sin(d);
		double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
		double sinLat2 = cosD * sinLat + sinD * cosLat * Math.cos(h);
		double dLng = Math.atan2(Math.sin(h) * sinD * cosLat, cosD - sinLat * sinLat2);
		return new LatLng(Math.toDegrees(Math.asin(sinLat2)), Math.toDegrees(lng + dLng));
	}
}
