// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** What a circle is made from; every setter returns this object. */
public final class CircleOptions {

	private LatLng center;
	private double radius;
	private float strokeWidth = 10.0f;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** Radius in metres. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/** Width of the outline in screen pixels. */
	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
