package quanolin.sure.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import quanolin.sure.app.Sure;

/**
 * State of the device's network connection.
 */
public class NetworkChecker {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_OTHER = 3;

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return null;
		try {
			return cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			FileLogger.logErrorWithError("NetworkChecker", "getActiveNetworkInfo", e);
			return null;
		}
	}

	/**
	 * 0 when there is no connection, 1 for Wi-Fi, 2 for mobile data, 3 for any other network.
	 */
	public static int getConnectionType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected())
			return TYPE_NONE;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return TYPE_MOBILE;
			default:
				return TYPE_OTHER;
		}
	}

	public static boolean isConnected(Context context) {
		return getConnectionType(context) != TYPE_NONE;
	}

	/**
	 * True when connected, and on Wi-Fi if the tracker is set to send over Wi-Fi only.
	 */
	public static boolean isAllowedNetwork(Context context) {
		int type = getConnectionType(context);
		if (type == TYPE_NONE)
			return false;
		return !Sure.getAppSettings().isTrackerWifiOnly() || type == TYPE_WIFI;
	}
}
