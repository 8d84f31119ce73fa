// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** A circle on the map. */
public final class Circle {

	private final LatLng center;
	private final double radius;
	private final float strokeWidth;
	private volatile boolean visible = true;
	private final Runnable onChange;

	/** Made by GoogleMap.addCircle; onChange redraws the map. */
	public Circle(CircleOptions options, Runnable onChange) {
		this.center = options.getCenter();
		this.radius = options.getRadius();
		this.strokeWidth = options.getStrokeWidth();
		this.onChange = onChange;
	}

	public LatLng getCenter() {
		return center;
	}

	/** Radius in metres. */
	public double getRadius() {
		return radius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		onChange.run();
	}
}
