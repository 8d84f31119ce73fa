// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** The map of a MapFragment: its markers, circles, camera and settings. */
public final class GoogleMap {

	/** Told when a marker is tapped; returning true means the tap was handled. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new CopyOnWriteArrayList<>();
	final List<Circle> circles = new CopyOnWriteArrayList<>();
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private int markerCount;
	volatile CameraUpdate camera;
	private final Runnable redraw;

	GoogleMap(Runnable redraw) {
		this.redraw = redraw;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		redraw.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (markerCount++), options, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, redraw);
		circles.add(circle);
		redraw.run();
		return circle;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		redraw.run();
	}

	/** A tap on marker: the listener is told. */
	boolean clickMarker(Marker marker) {
		OnMarkerClickListener listener = markerClickListener;
		return listener != null && listener.onMarkerClick(marker);
	}
}
