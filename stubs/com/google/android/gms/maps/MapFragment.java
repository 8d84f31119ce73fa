// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment showing one map; declared in layouts as a fragment of this class. */
public class MapFragment extends Fragment {

	private MapView view;
	private final GoogleMap map = new GoogleMap(() -> {
		MapView v = view;
		if (v != null) {
			v.postInvalidate();
		}
	});

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new MapView(inflater.getContext(), map);
		return view;
	}

	@Override
	public void onDestroyView() {
		view = null;
		super.onDestroyView();
	}

	/** Hands the map to callback on the main thread, once it can be used. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
