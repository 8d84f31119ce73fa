/*
 * Produces a stable device identifier. The constructor loads any ID already saved in app settings
 * and always runs generateId, which also fills in the IMEI and Android ID. The generated value is
 * stored only when nothing was saved; otherwise the saved value replaces it. generateId builds a
 * seed string from the IMEI and Android ID, or from a MAC address, or from the Android ID alone,
 * and MD5-hashes it into 32 uppercase hex characters. The static MAC helpers return the
 * placeholder 02:00:00:00:00:00 or an empty string when no address can be read.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import quanolin.sure.app.Sure;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceId {
	private String deviceId = null;
	private String imei = "";
	private String altId = "";
	private String androidId = "";
	private boolean imeiUnsupported;
	private String backupId = null;

	public DeviceId() {
		String saved = Sure.getAppSettings().getCurrentDeviceId();
		FileLogger.logInfoToFile("DeviceID", "Loaded ID: " + saved);
		// Runs even when a saved ID exists, so imei and androidId are always filled in for the
		// getters.
		generateId();
		// Not existing id
		if (saved.length() == 0) {
			FileLogger.logInfoToFile("DeviceID", "Saving ID: " + deviceId);
			Sure.getAppSettings().setCurrentDeviceId(deviceId);
		} else
			deviceId = saved;

	}

	/**
	 * Generates id for device. Saves generated code into settings and then
	 * reuses it instead of generating from mac/imei/android id.
	 */
	@SuppressLint("DefaultLocale")
	private void generateId() {
		readImei();
		FileLogger.logDebugToFile("DeviceID", "IMEI: " + imei);

		String mac = "";
		String mac2 = "";
		String mac3 = "";
		String mac4 = "";

		mac = getWifiMac();
		mac2 = getWlanMac();
		mac3 = getMacFromSys("wlan0");
		mac4 = getMacFromSys("eth0");
		FileLogger.logDebugToFile("DeviceID", "MAC: " + mac + ", " + mac2 + ", " + mac3 + ", " + mac4);

		// The first usable MAC wins, in order: WifiManager, the wlan0 interface, then /sys wlan0.
		// The eth0 value is only logged. Only the WifiManager value is upper-cased here; the /sys
		// value is already uppercase and the wlan0 interface value keeps lowercase hex, and case
		// changes the resulting hash.
		if (mac == null || mac.equals("") || mac.equals("02:00:00:00:00:00")) {
			if (mac2 != null && !mac2.equals("") && !mac2.equals("02:00:00:00:00:00")) {
				mac = mac2;
			} else if (mac3 != null && !mac3.equals("") && !mac3.equals("02:00:00:00:00:00")) {
				mac = mac3;
			}
		} else
			mac  = mac.toUpperCase();

		androidId = Settings.Secure.getString(Sure.getAppInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		FileLogger.logDebugToFile("DeviceID", "Serial: " + Build.SERIAL);
		FileLogger.logDebugToFile("DeviceID", "AndroidID: " + androidId);

		String mix;
		// Seed priority: IMEI with Android ID, else a usable MAC on releases before Q, else the
		// Android ID alone. Each seed has its own fixed prefix and suffix, so changing any literal
		// changes every newly generated ID.
		if (imei.length() == 0) {
			// Fallback if there is no access to imei
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
					mac != null && mac.length() != 0 && !mac.equals("02:00:00:00:00:00"))
				mix = "s6" + 5409 + mac + "451f";
			else
				mix = "s1" + 8346 + androidId + "1r"+ 345;
		}else
			mix = "s6" + 5272+imei+2436+ androidId;

		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			// Really shouldn't happen because MD5 is required for android.
		}

		byte[] bytes = mix.getBytes();
		md5.update(bytes, 0, mix.length());
		byte[] handle = md5.digest();

		deviceId = new String();
		int v;
		for (int i = 0; i < handle.length; i++) {
			// Pads bytes below 0x10 to two digits. For example, 0x0A becomes "0a" and then "0A",
			// so the 16 digest bytes always give 32 characters.
			if(((v = handle[i] & 0xFF) <= 0xF)) deviceId += "0";
			deviceId += Integer.toHexString(v);
		}

		deviceId = deviceId.toUpperCase();
		FileLogger.logDebugToFile("DeviceID", "DeviceID: " + deviceId);
	}

	@SuppressLint("NewApi")
	private void readImei() {
		// IMEI is read only with phone-state permission and before Q. The API level picks
		// getImei(0) on O and later, getDeviceId(0) on M and later, and getDeviceId() otherwise.
		// In every other case imeiUnsupported is set and imei stays empty.
		if (Sure.hasPhoneStatePermission() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				TelephonyManager telephonyManager = Sure.getTelephonyManager();
				if (telephonyManager != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						imei = telephonyManager.getImei(0);
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						imei = telephonyManager.getDeviceId(0);
					else
						imei = telephonyManager.getDeviceId();
				}
				imeiUnsupported = false;
			} catch (Exception ex) {
				FileLogger.logDebugWithError("DeviceID", "getImei", ex);
			}
		} else imeiUnsupported = true;
		// Normalizes null so the length() checks in generateId cannot throw.
		if (null == imei) imei = "";
	}


	public static String getWifiMac() {
		String mac = "";
		WifiManager manager = (WifiManager) Sure.getAppInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (manager != null)
			mac = manager.getConnectionInfo().getMacAddress();
		return mac;
	}

	public static String getWlanMac() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// Returns the first interface named wlan0, matched case-insensitively. Octets are
				// joined with colons and not zero-padded, so 0x0A appears as "a". A missing
				// hardware address gives "", and no wlan0 interface or any exception gives the
				// placeholder.
				if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] macBytes = intf.getHardwareAddress();
				if (macBytes == null) return "";

				StringBuilder res = new StringBuilder();
				for (byte b : macBytes)
					res.append(Integer.toHexString(b & 0xFF) + ":");

				if (res.length() > 0) res.deleteCharAt(res.length() - 1);
				return res.toString();
			}
		} catch (Exception ex) {}
		return "02:00:00:00:00:00";
	}

	/**
	 * Trying to read interface mac from /sys filesystem
	 *
	 * @param interfaceName network interface name, e.g. wlan0
	 * @return uppercase formatted like 00:00:00:00:00:00 or 02:00:00:00:00:00
	 *         if it can't be read
	 */
	@SuppressLint("DefaultLocale")
	public static String getMacFromSys(String interfaceName) {
		try {
			// Keeps the first 17 characters, the length of "XX:XX:XX:XX:XX:XX", which drops the
			// trailing newline of the sysfs file.
			return readFile("/sys/class/net/" + interfaceName + "/address")
					.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			return "02:00:00:00:00:00";
		}
	}

	private static String readFile(String path) throws IOException {
		StringBuffer fileData;
		fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(path));
		char[] buf = new char[1024];
		int numRead;
		// Reads the whole file in 1024-character chunks until read returns -1.
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(String.valueOf(buf, 0, numRead));
		}
		reader.close();
		return fileData.toString();
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getImei() {
		return imei;
	}

	public String getSerial() {
		return Build.SERIAL;
	}

	public String getAltId() {
		return altId;
	}
}
