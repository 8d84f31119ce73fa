/*
 * Takes one location fix each time the service starts, records it and stops the service.
 * onStartCommand goes foreground on Oreo and later, and stops at once when tracking is off. For an
 * alarm wake-up it re-arms the one-shot alarm, then calls startFix unless a fix is already
 * running. startFix listens on the GPS and network providers that exist and posts a timeout. The
 * first update within the accuracy limit, or the timeout, leads to finishFix, which saves the
 * result, starts the transmissions when the network allows, and stops the service. Handler and
 * listener callbacks run on the main looper.
 */
package quanolin.sure.track.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import quanolin.sure.app.Sure;
import quanolin.sure.data.FormExporter;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.NetworkChecker;
import quanolin.sure.utils.PreferencesManager;

/**
 * GPS tracker: woken by the alarm that Sure.scheduleLocationJob sets (or started at once by
 * Sure.updateTrackerService with the "manual" extra), it takes one fix of at most
 * getTrackerAccuracy() metres within getTrackerTimeout() minutes, appends it to the tracker file,
 * re-arms the alarm and starts the transmission when the network allows it.
 */
public class LocationService extends Service {
	private static final String TAG = "LocationService";
	private static final String CHANNEL_ID = "sure_tracker";
	private static final int NOTIFICATION_ID = 1001;

	/** Values of PreferencesManager.setTrackerLastTime's state */
	public static final int STATE_NO_FIX = 0;
	public static final int STATE_FIX = 1;
	/**
	 * Written when finishFix gets a location with error set, which happens only on the timeout
	 * fallback.
	 */
	public static final int STATE_INACCURATE_FIX = 2;

	private LocationManager locationManager;
	private LocationListener listener;
	private Handler handler;
	private Location bestLocation;
	/**
	 * True from startFix until finishFix or onDestroy; it blocks a second concurrent fix and a
	 * second finishFix for the same fix.
	 */
	private boolean running;

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			FileLogger.logDebugToFile(TAG, "Location timeout");
			// Falls back to the most accurate update seen, even if it is above the limit, then to
			// LocationTracker.getLastLocation(); error true records it as inaccurate, or as no fix
			// if both are null.
			finishFix(bestLocation != null ? bestLocation : LocationTracker.getLastLocation(), true);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Sure.isOreoOrLater()) {
			startForeground(NOTIFICATION_ID, Sure.buildNotification(this, CHANNEL_ID));
		}
		PreferencesManager settings = Sure.getAppSettings();
		if (!settings.isTrackerEnabled()) {
			stopTracking();
			return START_NOT_STICKY;
		}
		// The job and Sure.updateTrackerService pass "manual"; a null intent is treated as an
		// alarm wake-up.
		boolean manual = intent != null && intent.getBooleanExtra("manual", false);
		// The alarm is a one-shot: a wake-up by it sets the next one
		if (!manual && !Sure.isJobSchedulerUsed()) {
			Sure.scheduleLocationJob(this, new Intent(this, LocationService.class));
		}
		if (!running)
			startFix();
		return START_NOT_STICKY;
	}

	@SuppressLint("MissingPermission")
	private void startFix() {
		running = true;
		bestLocation = null;
		handler = new Handler(Looper.getMainLooper());
		final int accuracy = Sure.getAppSettings().getTrackerAccuracy();
		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Keeps the most accurate update so far for the timeout fallback.
				if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())
					bestLocation = location;
				// With a 50 m limit, an update of 35 m ends the fix at once as STATE_FIX, while
				// one of 80 m is only kept as the best candidate.
				if (location.hasAccuracy() && location.getAccuracy() <= accuracy)
					finishFix(location, false);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }

			@Override
			public void onProviderEnabled(String provider) { }

			@Override
			public void onProviderDisabled(String provider) { }
		};
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean requested = false;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.getAllProviders().contains(provider)) {
					// One update per second at most, with no minimum distance, delivered on the
					// main looper.
					locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
					requested = true;
				}
			}
			// With neither provider present, the fix ends at once as STATE_NO_FIX, and
			// transmission is still attempted.
			if (!requested) {
				finishFix(null, true);
				return;
			}
		} catch (SecurityException ex) {
			FileLogger.logErrorWithError(TAG, "No location permission", ex);
			finishFix(null, true);
			return;
		}
		// Minutes to milliseconds, for example 2 gives 120000; this is posted only after at least
		// one provider is registered.
		handler.postDelayed(timeoutTask, Sure.getAppSettings().getTrackerTimeout() * 60 * 1000L);
	}

	private void finishFix(Location location, boolean error) {
		if (!running)
			return;
		running = false;
		// The handler is set here because running implies startFix ran.
		handler.removeCallbacks(timeoutTask);
		if (locationManager != null && listener != null) {
			try {
				locationManager.removeUpdates(listener);
			} catch (Exception ex) {
				FileLogger.logErrorWithError(TAG, "removeUpdates", ex);
			}
		}
		listener = null;

		PreferencesManager settings = Sure.getAppSettings();
		if (location != null) {
			FileLogger.logInfoToFile(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude()
					+ ", accuracy " + location.getAccuracy());
			settings.saveTrackerLocation(location);
			FormExporter.storeLocation(location, error);
			settings.setTrackerLastTime(System.currentTimeMillis(), error ? STATE_INACCURATE_FIX : STATE_FIX);
		}
		else {
			FileLogger.logInfoToFile(TAG, "No location");
			settings.setTrackerLastTime(System.currentTimeMillis(), STATE_NO_FIX);
		}

		// Runs after every fix, including one with no location, so waiting batches are sent even
		// without a new record.
		if (NetworkChecker.isAllowedNetwork(this)) {
			TransmissionService.startTransmission(this);
			if (settings.isSend7loc())
				TransmissionService7Loc.startTransmission(this);
		}
		stopTracking();
	}

	private void stopTracking() {
		if (Sure.isOreoOrLater())
			stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// When destroyed mid-fix, this unregisters and cancels the timeout without recording
		// anything.
		if (running) {
			running = false;
			handler.removeCallbacks(timeoutTask);
			if (locationManager != null && listener != null)
				locationManager.removeUpdates(listener);
		}
		super.onDestroy();
	}
}
