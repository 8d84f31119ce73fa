// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls, plus the getters the stand-in map view draws with.
package com.google.android.gms.maps.model;

/** A marker on the map. */
public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final float hue;
	private volatile boolean visible = true;
	private final Runnable onChange;

	/** Made by GoogleMap.addMarker; onChange redraws the map. */
	public Marker(String id, MarkerOptions options, Runnable onChange) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.hue = options.getIcon() == null ? 0.0f : options.getIcon().getHue();
		this.onChange = onChange;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Hue of the pin in degrees. */
	public float getHue() {
		return hue;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		onChange.run();
	}
}
