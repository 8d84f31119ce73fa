package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Coordinates;

/**
 * All state is static and shared by the whole process.
 */
public class LocationTracker {
	private static BestLocationListener listener;
	private static boolean enabled;
	private static LocationManager locationManager;
	private static Location lastLocation;
	private static long gpsTime;
	private static long networkTime;
	private static long gpsElapsed;
	private static long networkElapsed;
	private static boolean securityBlocked;

	/**
	 * Return last best location or null if not set.
	 */
	public static Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * The last best location as Coordinates, or null if there is none.
	 */
	public static Coordinates getCoordinates() {
		Location location = lastLocation;
		return (location == null) ? null : new Coordinates(location);
	}

	/**
	 * Returns the current time estimated from the last fix time plus the time elapsed since it was received,
	 * or 0 if no fix has been received.
	 */
	public static long getLocationAge() {
		// GPS time wins over network time. elapsedRealtime keeps the estimate steady if the wall
		// clock is changed. Example: fix time T received at elapsed 10000 ms, read at 25000 ms,
		// gives T + 15000.
		if (gpsTime != 0) {
			return gpsTime + SystemClock.elapsedRealtime() - gpsElapsed;
		} else if (networkTime != 0) {
			return networkTime + SystemClock.elapsedRealtime() - networkElapsed;
		} else {
			return 0;
		}
	}

	/**
	 * Returns true if fake gps is enabled on the device
	 */
	public static boolean isMockLocationEnabled() {
		// From Android M on, this always returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			String mockLocation = Settings.Secure.getString(Sure.getAppInstance().getContentResolver(), "mock_location");
			return mockLocation != null && !mockLocation.equals("0");
		} else {
			return false;
		}
	}

	/**
	 * Returns true if location manager throws SecurityException.
	 */
	public static boolean isSecurityBlocked() {
		return securityBlocked;
	}

	/**
	 * Check gps status.
	 *
	 * @return true if provider-gps is enabled.
	 */
	public static boolean isGpsEnabled() {
		if (locationManager == null) return false;
		CrashHandler.clearCustomTag();
		boolean gpsEnabled = false;
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			FileLogger.logErrorWithError("SimpleLocationManager", "Gps Enabled", e);
		}
		return gpsEnabled;
	}

	/**
	 * Switch positioning on or off
	 */
	public static synchronized void switchPositioning(boolean on, Context ctx) {
		// Calls that repeat the current state return at once, so listeners are never registered
		// twice.
		if (enabled == on) return;
		CrashHandler.clearCustomTag();
		try {
			locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			if (on) {
				listener = new BestLocationListener();
				FileLogger.logDebug("SimpleLocationManager", "Positioning is on");
				// The network location is used only when it is better than the GPS one. Resetting
				// the fix times keeps getLocationAge at 0 until a live fix arrives.
				if (lastLocation == null) {
					Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					Location location;
					if (networkLocation != null && BestLocationListener.isBetterLocation(networkLocation, gpsLocation)) {
						location = networkLocation;
					} else {
						location = gpsLocation;
					}
					if (location != null) lastLocation = location;
					networkTime = 0;
					gpsTime = 0;
				}
				if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
					// Updates come at most every 15 s and only after at least 100 m of movement.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 100, listener);
				}
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 100, listener);
				}
				enabled = true;
				securityBlocked = false;
				return;
			} else {
				if (listener != null) locationManager.removeUpdates(listener);
				// Turning off drops the last location but keeps the fix times.
				lastLocation = null;
				enabled = false;
				return;
			}
		} catch (SecurityException e) {
			FileLogger.logErrorWithError("SimpleLocationManager","SecurityException On switchPositioning",e);
			securityBlocked = true;
		} catch (Exception e) {
			FileLogger.logErrorWithError("SimpleLocationManager","On switchPositioning",e);
		}
		// Reached only after an exception. enabled is left unchanged, so a later call with the
		// same value tries again.
		listener = null;
	}


	@SuppressLint("NewApi")
	private static class BestLocationListener implements LocationListener {
		private static final int TWO_MINUTES = 1000 * 60 * 2;


		/**
		 * Determines whether one Location reading is better than the current Location fix
		 *
		 * @param location            The new Location that you want to evaluate
		 * @param currentBestLocation The current Location fix, to which you want to compare the new one
		 * @return Return true if new Location is better than the current, otherwise return false.
		 */
		public static boolean isBetterLocation(Location location, Location currentBestLocation) {

			if (currentBestLocation == null) {
				// A new location is always better than no location
				return true;
			}

			// Check whether the new location fix is newer or older
			final long timeDelta = location.getTime() - currentBestLocation.getTime();
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the newer location
			if (isSignificantlyNewer) {
				return true;
				// If the new location is older than two minutes, it must be worse
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			final boolean isLessAccurate = accuracyDelta > 0;
			final boolean isMoreAccurate = accuracyDelta < 0;
			final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and accuracy
			if (isMoreAccurate)
				return true;
			else if (isNewer && !isLessAccurate)
				return true;
			else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				return true;

			return false;
		}

		/**
		 * Checks whether two providers are the same
		 */
		private static boolean isSameProvider(String provider1, String provider2) {
			if (provider1 == null) {
				return provider2 == null;
			}
			return provider1.equals(provider2);
		}

		@Override
		public void onLocationChanged(Location location) {
			long now = SystemClock.elapsedRealtime();
			FileLogger.logDebugToFile("SimpleLocationManager", "Location received: " + location + ", time: " + Sure.formatDateTimeMillis(location.getTime()));
			// gpsTime is recorded only for non-mock fixes on API 18 and later. Below 18, GPS fixes
			// never update gpsTime.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !location.isFromMockProvider()) {
				gpsTime = location.getTime();
				gpsElapsed = now;
			} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				networkTime = location.getTime();
				networkElapsed = now;
			}
			if (isBetterLocation(location, lastLocation)) lastLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

}
