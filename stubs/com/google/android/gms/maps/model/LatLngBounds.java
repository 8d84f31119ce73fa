// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** A rectangle in latitude and longitude, from its south-west to its north-east corner. */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** The middle of the rectangle; a rectangle over the 180th meridian is measured across it. */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double east = northeast.longitude;
		double west = southwest.longitude;
		double lng = west <= east ? (east + west) / 2.0 : (east + 360.0 + west) / 2.0;
		return new LatLng(lat, lng);
	}
}
