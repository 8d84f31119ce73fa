// Stand-in for com.google.android.gms.maps (Google Play services Maps), a library not served on
// Maven Central; only the members this app calls. The map is drawn without tiles: markers and
// circles on a plain background, and a tap on a marker reaches the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws a GoogleMap in Web Mercator projection (256 px for the world at zoom 0) and passes a tap
 * near a visible marker to the marker click listener.
 */
final class MapView extends View {

	private static final double TILE = 256.0;
	private static final double EARTH_RADIUS = 6371009.0;

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	MapView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		this.density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	private static double worldX(double lng) {
		return (lng + 180.0) / 360.0 * TILE;
	}

	private static double worldY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE;
	}

	/** Centre (world x, y) and scale (pixels per world unit) of the current camera. */
	private double[] camera() {
		CameraUpdate c = map.camera;
		int w = getWidth(), h = getHeight();
		if (c == null || w == 0 || h == 0) {
			return new double[] {TILE / 2, TILE / 2, Math.max(1, Math.min(w, h)) / TILE};
		}
		if (c.bounds == null) {
			return new double[] {worldX(c.target.longitude), worldY(c.target.latitude), Math.pow(2, c.zoom)};
		}
		double x1 = worldX(c.bounds.southwest.longitude), x2 = worldX(c.bounds.northeast.longitude);
		if (x2 < x1) {
			x2 += TILE;
		}
		double y1 = worldY(c.bounds.northeast.latitude), y2 = worldY(c.bounds.southwest.latitude);
		double freeW = Math.max(1, w - 2 * c.padding), freeH = Math.max(1, h - 2 * c.padding);
		double scale = Math.min(freeW / Math.max(x2 - x1, 1e-9), freeH / Math.max(y2 - y1, 1e-9));
		scale = Math.min(scale, Math.pow(2, 21));
		return new double[] {(x1 + x2) / 2, (y1 + y2) / 2, scale};
	}

	private float[] toScreen(double[] cam, LatLng p) {
		return new float[] {
				(float) ((worldX(p.longitude) - cam[0]) * cam[2] + getWidth() / 2.0),
				(float) ((worldY(p.latitude) - cam[1]) * cam[2] + getHeight() / 2.0)};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 234, 237));
		double[] cam = camera();
		for (Circle circle : map.circles) {
			if (!circle.isVisible()) {
				continue;
			}
			float[] c = toScreen(cam, circle.getCenter());
			double metresPerWorldUnit = 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(circle.getCenter().latitude)) / TILE;
			float r = (float) (circle.getRadius() / metresPerWorldUnit * cam[2]);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(circle.getStrokeWidth());
			paint.setColor(Color.BLACK);
			canvas.drawCircle(c[0], c[1], r, paint);
		}
		paint.setTextSize(12 * density);
		for (Marker marker : map.markers) {
			if (!marker.isVisible()) {
				continue;
			}
			float[] p = toScreen(cam, marker.getPosition());
			float size = 12 * density;
			Path pin = new Path();
			pin.moveTo(p[0], p[1]);
			pin.lineTo(p[0] - size / 2, p[1] - size);
			pin.lineTo(p[0] + size / 2, p[1] - size);
			pin.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.HSVToColor(new float[] {marker.getHue(), 1f, 0.9f}));
			canvas.drawPath(pin, paint);
			canvas.drawCircle(p[0], p[1] - size, size / 2, paint);
			if (marker.getTitle() != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(marker.getTitle(), p[0] + size, p[1] - size / 2, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		double[] cam = camera();
		float reach = 24 * density;
		Marker nearest = null;
		double best = Double.MAX_VALUE;
		for (Marker marker : map.markers) {
			if (!marker.isVisible()) {
				continue;
			}
			float[] p = toScreen(cam, marker.getPosition());
			// the pin stands above its point
			double d = Math.hypot(event.getX() - p[0], event.getY() - (p[1] - 12 * density));
			if (d <= reach && d < best) {
				best = d;
				nearest = marker;
			}
		}
		if (nearest != null) {
			map.clickMarker(nearest);
		}
		return true;
	}
}
