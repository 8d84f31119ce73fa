/*
 * Keeps the app's settings in one private SharedPreferences file, each under its own key, with a
 * getter that supplies a default and a setter that writes and commits at once. A few values are
 * also cached in instance fields after the first read, with a sentinel marking "not read yet", and
 * their setters update the cache together with the file. applySyncSettings takes a batch of server
 * options, stores the raw option_* numbers and then maps each value that is set onto the local
 * setting through the normal setters. The constructor also sets the static dev-mode values and the
 * navigation mode, which the static accessors and getNavigationMode return.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Pair;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.linphone.core.TransportType;

@SuppressLint("SimpleDateFormat")
public class PreferencesManager {
	/**
	 * These are static, so every constructor call recomputes them for the whole process, and the
	 * last instance built decides their value.
	 */
	private static boolean devMode = false, classNameMismatch;
	/**
	 * Once set to true it is never reset by this class, even if a later constructor finds devMode
	 * false.
	 */
	public static boolean devFlag = false;
	private static int menuMode;
	private boolean stdFontLoaded, stdFont;
	private final SharedPreferences prefs;
	/**
	 * One shared editor is used, and every setter commits synchronously, so a value is on disk
	 * when the setter returns.
	 */
	private final SharedPreferences.Editor editor;
	private final Context context;
	/**
	 * These are cached copies. optionPassword uses null and the admin fields use "" as the
	 * not-loaded mark, so a stored empty admin value is read from the file again on every call.
	 * The caches belong to each instance, so once a value is cached here, a change written through
	 * another instance is not seen.
	 */
	private String optionPassword, adminName = "", adminEmail = "", adminMobile = "", lastSync = null;
	/**
	 * -1 means the value has not been read yet. The getter loads it from the file and keeps it,
	 * and the matching setter overwrites the cache.
	 */
	private int currentInterface = -1, researchMode = -1, kioskTimeout = -1, screenOrientation = -1;
	/**
	 * 65535 marks the font delta as not read yet; getFontDelta replaces it with the stored value,
	 * which defaults to 0.
	 */
	private int fontDelta = 65535;
	/**
	 * This field has three states: -1 for not read, 0 for false and 1 for true.
	 */
	private byte useSip = -1;

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isProEnabled()
	{
		return true;
	}

	public static boolean isDevMode() { return devMode; }

	public static boolean isTrialBuild() { return false; }

	public static boolean isSipSupported() {  return true; }

	public PreferencesManager(Context context)
	{
		this.context = context;
		// Every instance opens the same named file, so instances share stored data but not the
		// cached fields.
		prefs = context.getSharedPreferences("QuanoLin SURE preferences file", Context.MODE_PRIVATE);
		editor = prefs.edit();
		classNameMismatch = !PreferencesManager.class.getSimpleName().equals("PreferencesManager");

		try {
			// devMode is true only when the file exists and is exactly 132 bytes long, since a
			// missing file has length 0. If building the path throws, devMode keeps its previous
			// value.
			devMode = new File(Sure.getRootDir() + "sureDEV.bin").length() == 132;
			if ( devMode )
				devFlag = true;
		} catch (Exception e) { }

		// getNavigationMode returns this value: 3 in dev mode and 4 otherwise.
		menuMode = devMode ? 3 : 4;
	}

	/**
	 * Returns the next tracker retry delay and advances a stored step, so repeated calls give 1,
	 * 3, 5, 10, 20, 30, 30. Doubling 20 gives 40, which is cut to 30. Any stored value other than
	 * 0, 1 or 3 is doubled, so a stored 2 gives 4. clearTrackerNextRequest removes the key, so the
	 * next call starts again at 1.
	 */
	public int getTrackerNextRequest() {
		int v = prefs.getInt("tracker_nextrequest", 0);
		
		switch (v) {
			case 0 : v = 1; break;
			case 1 : v = 3; break;
			case 3 : v = 5; break;
			default : v = v * 2;
		}
		
		if (v > 30) v = 30;
		
		editor.putInt("tracker_nextrequest", v).commit();
		
		return v;
	}

	public void setAutoExport(boolean autoExport) { editor.putBoolean("auto_export", autoExport).commit(); }
	
	/**
	 * Uses the same backoff as getTrackerNextRequest but with its own key, which
	 * clearTrackerNextRequest7loc resets.
	 */
	public int getTrackerNextRequest7loc() {
		int v = prefs.getInt("tracker_nextrequest_7loc", 0);
	
		switch (v) {
			case 0 : v = 1; break;
			case 1 : v = 3; break;
			case 3 : v = 5; break;
			default : v = v * 2;
		}
	
		if (v > 30) v = 30;
	
		editor.putInt("tracker_nextrequest_7loc", v).commit();
	
		return v;
	}

	public void setAutoNext(boolean autoNext) { editor.putBoolean("auto_next", autoNext).commit(); }

	/**
	 * Loaded on first use; applySyncSettings also refreshes this cache when it stores a new
	 * password.
	 */
	public String getOptionPassword() {
		if (optionPassword == null)
			optionPassword = prefs.getString("option_password", "");
		return optionPassword;
	}

	public void setFillinMode(int fillinMode) { editor.putInt("fillin_mode", fillinMode).commit(); }

	public int getShowAllPhones() { return prefs.getInt("show_all_phones", 0); }

	/**
	 * Packs two ints into one long, with size in the low 32 bits and used in the high ones. For
	 * example, size 5 and used 2 give 2·2^32 + 5, which getFormsSize splits back into (5, 2).
	 */
	public void setFormsSize(int size, int used) { editor.putLong("forms_size", size + ((long)used << 32)).commit(); }

	public int getWaitRecord7loc() { return prefs.getInt("wait_record_7loc", 0);}

	public void setCurrentInterface(int currentInterface) {
		this.currentInterface = currentInterface;
		editor.putInt("current_interface", currentInterface).commit();
	}

	/**
	 * Defaults to 1 when never set; isResearchOnline treats modes 2 and 3 as online research.
	 */
	public int getResearchMode() {
		if (researchMode == -1)
			researchMode = prefs.getInt("research_mode", 1);
		return researchMode;
	}

	public void setKioskCounter(int counter) { editor.putInt("kiosk_counter", counter).commit();}

	public int getScreenOrientation() {
		if (screenOrientation == -1)
			screenOrientation = prefs.getInt("screen_orientation", 0);
		return screenOrientation;
	}

	public void setKioskTimeout(int timeout)
	{
		kioskTimeout = timeout;
    	editor.putInt("kiosk_timeout", timeout).commit();
	}

	@SuppressLint("DefaultLocale")
	public String getCurrentServer()
	{
		// The default comes from the start_server string resource.
		String server = prefs.getString("Current Server", context.getString(R.string.start_server));
		if ( !server.toLowerCase().startsWith("http://") && !server.toLowerCase().startsWith("https://") )
			server = "http://" + server;
		// Only one trailing slash is dropped, so getSyncServiceUrl can append a path that starts
		// with "/".
		if ( server.endsWith("/") )
			server = server.substring(0, server.length() - 1);
		return server;
	}

	public void setCurrentLocale(String currentLocale) { editor.putString("current_locale", currentLocale).commit(); }

	public String getServer7loc() {
		return prefs.getString("server_7loc", "");
	}

	public void setShowAllPhones(int showAllPhones) { editor.putInt("show_all_phones", showAllPhones).commit(); }

	public String getSyncServiceUrl() { return getCurrentServer() + "/syncservice"; }

	public void setResearchMode(int researchMode) {
		editor.putInt("research_mode", researchMode).commit();
		this.researchMode = researchMode;
	}

	public String getServerTicket7loc() { return prefs.getString("server_ticket_7loc", "tsv.7loc.com:8610"); }

	public void setScreenOrientation(int screenOrientation) {
		editor.putInt("screen_orientation", screenOrientation).commit();
		this.screenOrientation = screenOrientation;
	}

	public String getSipDomain() { return getStringOrDefault("sip_domain", ""); }

	public void setCurrentServer(String currentServer) { editor.putString("Current Server", currentServer).commit(); }

	public String getSipLogin() { return getStringOrDefault("sip_login", ""); }
	
	public void setShowSplash(boolean showSplash) { editor.putBoolean("show_splash", showSplash).commit(); }

	public String getSipPassword() { return getStringOrDefault("sip_password", ""); }

	public void setSipDomain(String sipDomain) {
		editor.putString("sip_domain", sipDomain).commit();
		// Each SIP setter re-registers with all three stored values. Setting login, password and
		// domain in turn therefore configures the registrar three times, and the first two times
		// it gets partly old data.
		applySipAccount();
	}

	/**
	 * getString throws when the key holds a value of another type. In that case the key is
	 * overwritten with the default and the default is returned, so later reads succeed.
	 */
	public String getStringOrDefault(String name, String defValue) {
		String result;
		try {
			result = prefs.getString(name, defValue);
		} catch (Exception exc) {
			result = defValue;
			editor.putString(name, defValue).commit();
		}
		return result;
	}

	public void setSipLogin(String sipLogin) {
		editor.putString("sip_login", sipLogin).commit();
		applySipAccount();
	}

	public int getTemplateSortMode() { return prefs.getInt("template_sort_mode", 1); }

	public void setSipPassword(String sipPassword) {
		editor.putString("sip_password", sipPassword).commit();
		applySipAccount();
	}

	public String getTicket7loc() { return prefs.getString("ticket_7loc", null); }

	public void setTemplateSortMode(int templateSortMode) { editor.putInt("template_sort_mode", templateSortMode).commit(); }

	public int getTrackerAccuracy() { return prefs.getInt("tracker_accuracy", 50);}

	public void setTrackerAccuracy(int accuracy) { editor.putInt("tracker_accuracy", accuracy).commit(); }

	public int getTrackerSchedule() { return prefs.getInt("tracker_schedule", 15); }

	public void setTrackerSchedule(int schedule) { editor.putInt("tracker_schedule", schedule).commit(); }

	public int getTrackerTimeout() { return prefs.getInt("tracker_timeout", 3); }

	public void setTrackerTimeout(int timeout) { editor.putInt("tracker_timeout", timeout).commit(); }

	public int getTrackerWaitPeriod() { return prefs.getInt("tracker_wait_period", 0); }

	public void setTrafficSaving(boolean trafficSaving) { editor.putBoolean("traffic_saving", trafficSaving).commit(); }

	@SuppressLint("DefaultLocale")
	public String getCurrentUser() { return prefs.getString("Current User", context.getString(R.string.start_login)).toUpperCase(); }
	
	public void setUseSip(boolean useSip) {
		editor.putBoolean("use_sip", useSip).commit();
		// Keeps the isUseSip cache in step with the file.
		this.useSip = useSip ? (byte)1 : 0;
	}

	public boolean isAutoExport() { return prefs.getBoolean("auto_export", false); }

	public void setStdFont(boolean stdFont) {
		this.stdFont = stdFont;
		// Marks the cache as loaded, so isStdFont does not read the file again.
		stdFontLoaded = true;
		editor.putBoolean("std_font", stdFont).commit();
	}

	public boolean isNotPreferencesManager() { return classNameMismatch; }

	public void setCurrentUser(String currentUser) {
		editor.putString("Current User", currentUser).commit();
		FileLogger.logInfoToFile("PreferencesManager", "Changed user to '" + currentUser + "'");
	}

	public boolean isShowSplash() { return prefs.getBoolean("show_splash", true); }

	public void clearTicketCredentials() {
		// Both keys are removed in one commit; afterwards getTicket7loc returns null and
		// getServer7loc returns "".
		editor.remove("ticket_7loc");
		editor.remove("server_7loc");
		editor.commit();
	}

	/**
	 * Undoes an incrementAnkCounter only if the counter still holds the value that call returned.
	 * After an increment to 5, rollbackAnkCounter(5) sets it to 4, but if another increment has
	 * already made it 6, nothing changes.
	 */
	public void rollbackAnkCounter(int ankCounter) {

		if (prefs.getInt("ankcounter", 0) != ankCounter)
			return;

		editor.putInt("ankcounter", prefs.getInt("ankcounter", 0) - 1).commit();
	}

	public void incrementWaitRecord() {
		int n = getWaitRecord7loc();
		// A missing key counts as 0, so the first call stores 1.
		editor.putInt("wait_record_7loc", n+1).commit();
	}

	public boolean isSend7loc() { return prefs.getBoolean("send_7loc", false); }

	public void setCurrentDeviceId(String id) { editor.putString("current_device_id", id).commit(); }

	public void incrementTrackerWaitPeriod() {
		int i = getTrackerWaitPeriod();
		editor.putInt("tracker_wait_period", i+1).commit();
	}

	public boolean isTrafficSaving() { return prefs.getBoolean("traffic_saving", true); }

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
		editor.putString("admin_email", adminEmail).commit();
	}

	public boolean hasOptionPassword() {
		return getOptionPassword().length() > 0;
	}
	
	public boolean isUseSip() { 
		if (useSip == -1)
			useSip = getBooleanOrDefault("use_sip", false) ? (byte)1 : (byte)0;
		
		return useSip == 1; 
	}

	public void setAdminMobile(String adminMobile) {
		this.adminMobile = adminMobile;
		editor.putString("admin_mobile", adminMobile).commit();
	}

	public void clearTrackerNextRequest() { editor.remove("tracker_nextrequest").commit(); }

	public boolean isStdFont() {
		// A separate loaded flag is needed because a boolean has no spare value to mark "not
		// read".
		if ( !stdFontLoaded ) {
			stdFont = prefs.getBoolean("std_font", false);
			stdFontLoaded = true;
		}
		return stdFont;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
		editor.putString("admin_name", adminName).commit();
	}

	public void clearTrackerNextRequest7loc() { editor.remove("tracker_nextrequest_7loc").commit(); }

	public boolean isOnlineResearch() { return isResearchOnline(); }

	public void setQuotaPlan(int index, String value) {
		// A null value removes the key, so getQuotaPlan then returns null.
		if (value == null)
			editor.remove("quotaplan_" + index);
		else
			editor.putString("quotaplan_" + index, value);
		editor.commit();
	}

	public void clearWaitRecord7loc() { editor.remove("wait_record_7loc").commit(); }

	public void incrementKioskCounter() {
		editor.putInt("kiosk_counter", getKioskCounter() + 1).commit();
	}

	public void setFontDelta(int fontDelta) {
		this.fontDelta = fontDelta;
		editor.putInt("font_delta", fontDelta).commit();
	}

	public String getAdminEmail() {
		return adminEmail.equals("") ? (adminEmail = prefs.getString("admin_email", "")) : adminEmail;
	}

	/**
	 * The option_* keys hold the raw numbers from applySyncSettings. 0, which is also the value
	 * before any sync, is the value for which applySyncSettings changes nothing locally.
	 */
	public boolean isAutoExportOptionOff() { return prefs.getInt("option_auto_export", 0) == 0; }

	public void updateLastSync() {
		// Stores the compact timestamp form, which getLastSync parses back before formatting it
		// for display.
		lastSync = Sure.formatCompactTimestamp(new Date());
		editor.putString("last_sync", lastSync).commit();
	}

	public String getAdminMobile() {
		return adminMobile.equals("") ? (adminMobile = prefs.getString("admin_mobile", "")) : adminMobile;
	}

	/**
	 * Online research always enables auto-next, whatever the stored flag says.
	 */
	public boolean shouldAutoNext() { return isResearchOnline() || prefs.getBoolean("auto_next", false);	}

	public void setTrackerLastTime(long lastTime, int lastState) {
		// Time and state go into one commit, so they are written together.
		editor.putLong("tracker_lt_time", lastTime);
		editor.putInt("tracker_lt_state", lastState);
		editor.commit();
	}

	public String getAdminName() {
		return adminName.equals("") ? (adminName = prefs.getString("admin_name", "")) : adminName;
	}

	public boolean isAutoNextOptionOff() { return prefs.getInt("option_auto_next", 0) == 0; }

	public void setTrackerLastTime7loc(long lastTime, int lastState) {
		editor.putLong("tracker_lt_time_7loc", lastTime);
		editor.putInt("tracker_lt_state_7loc", lastState);
		editor.commit();
	}

	public boolean isAutoNext() { return prefs.getBoolean("auto_next", false); }

	public void setSend7loc(boolean send7loc) {
		editor.putBoolean("send_7loc", send7loc);
		editor.commit();
	}

	public boolean getBooleanOrDefault(String name, boolean defValue) {
		boolean result;
		try {
			result = prefs.getBoolean(name, defValue);
		} catch (Exception exc) {
			result = defValue;
			editor.putBoolean(name, defValue).commit();
		}
		return result;
	}

	public boolean isFillinModeOptionOff() { return prefs.getInt("option_fillinmode", 0) == 0; }

	public void setServerTicket7loc(String serverTicket7loc) {
		editor.putString("server_ticket_7loc", serverTicket7loc);
		editor.commit();
	}

	public String getCipherKey() { return "0123456789ABCDEF0123456789ABCDEF"; }

	public boolean isKioskTimeoutOptionOff() { return prefs.getInt("option_kiosk_timeout", 0) == 0; }

	/**
	 * Always registers over UDP, using the login, password and domain currently stored.
	 */
	public void applySipAccount() { SipRegistrar.configure(getSipLogin(), getSipPassword(), getSipDomain(), TransportType.Udp); }

	public String getDefaultGroup() { return "COMMON"; }

	public void setTicketAndServer7loc(String ticketValue, String serverValue) {
		editor.putString("ticket_7loc", ticketValue);
		editor.putString("server_7loc", serverValue);
		editor.commit();
	}

	public String getQuotaPlan(int index) { return prefs.getString("quotaplan_" + index, null); }

	public boolean isResearchModeOptionOff() { return prefs.getInt("option_researchmode", 0) == 0; }

	public void setTrackerEnabled(boolean trackerEnabled) { editor.putBoolean("tracker_enabled", trackerEnabled).commit(); }

	public String getLanguageCode() {
		// A stored locale takes priority; an empty one falls back to the language of
		// Sure.getLocale().
		String value = getCurrentLocale();
		if (value.length() != 0)
			return value;
		return Sure.getLocale().getLanguage();
	}

	public boolean isResearchOnline() {
		int rm = getResearchMode();
		return rm == 2 || rm == 3;
	}

	public void saveTrackerLocation(Location ll) {
		editor.putString("tracker_ll_provider", ll.getProvider());
		// Coordinates are stored as ints in millionths of a degree, truncated toward zero, so
		// 55.1234567 becomes 55123456. ±180° gives ±180000000, which is within int range.
		editor.putInt("tracker_ll_latitude", (int)(ll.getLatitude() * 1e6));
		editor.putInt("tracker_ll_longitude", (int)(ll.getLongitude() * 1e6));
		editor.putFloat("tracker_ll_accuracy", ll.getAccuracy());
		editor.putFloat("tracker_ll_speed", ll.getSpeed());
		editor.putLong("tracker_ll_time", ll.getTime());
		editor.commit();
	}

	/**
	 * The Locale is built from the language code alone, with no country part.
	 */
	public Locale getLocale() { return new Locale(getLanguageCode()); }

	public boolean isSupported() { return true; }

	public void setTrackerNextLocationTime(long millis) { editor.putLong("tracker_next_location_time", millis).commit(); }

	public int getFillinMode() { return prefs.getInt("fillin_mode", 0); }

	public boolean isDesktopInterface() { return getCurrentInterface() == 1; }

	public void setTrackerWifiOnly(boolean trackerWifiOnly) { editor.putBoolean("tracker_wifi_only", trackerWifiOnly).commit(); }

	public int getFontDelta() {
		if (fontDelta == 65535)
			fontDelta = prefs.getInt("font_delta", 0);
		return fontDelta;
	}

	public boolean isTrackerAccuracyOptionOff() { return prefs.getInt("option_tracker_accuracy", 0) == 0; }

	public void applySyncSettings(long dt, SyncSettings syncSettings)
{
	// option_datetime identifies the settings batch. A batch with the same stamp as the last one
	// applied is skipped entirely, so repeating a sync does not overwrite local changes made since
	// then.
	if ( prefs.getLong("option_datetime", 0) == dt )
		return;


	// The raw server values are stored first, in one commit, so the *OptionOff checks can see
	// them.
	editor.putLong("option_datetime", dt);
	// This also updates the cached password.
	editor.putString("option_password", optionPassword = syncSettings.password);
	editor.putInt("option_fillinmode", syncSettings.fillinMode);
	editor.putInt("option_researchmode", syncSettings.researchMode);
	editor.putInt("option_traffic_saving", syncSettings.trafficSaving);
	editor.putInt("option_template_sorting", syncSettings.templateSorting);
	editor.putInt("option_auto_export", syncSettings.autoExport);
	editor.putInt("option_standard_font", syncSettings.standardFont);
	editor.putInt("option_tracker", syncSettings.tracker);
	editor.putInt("option_tracker_internal", syncSettings.trackerInternal);
	editor.putInt("option_tracker_accuracy", syncSettings.trackerAccuracy);
	editor.putInt("option_tracker_gpstimeout", syncSettings.trackerGpsTimeout);
	editor.putInt("option_tracker_wifi", syncSettings.trackerWifi);
	editor.putInt("option_auto_next", syncSettings.autoNext);
	editor.putInt("option_kiosk_timeout", syncSettings.kioskTimeout);
	editor.commit();

	// Enumerated options are sent as mode + 1, with 0 meaning unset. For example, fillinMode 3
	// sets fill-in mode 2, while 4 or a negative byte is ignored. Research mode accepts 1 to 4 and
	// template sorting accepts 1 to 3 in the same way.
	if ( syncSettings.fillinMode > 0 && syncSettings.fillinMode - 1 <= 2 )
		setFillinMode(syncSettings.fillinMode - 1);
	if ( syncSettings.researchMode > 0 && syncSettings.researchMode - 1 <= 3 )
		setResearchMode(syncSettings.researchMode - 1);
	// On/off options use 1 for off and 2 for on; any other value leaves the local setting alone.
	if ( syncSettings.trafficSaving > 0 && syncSettings.trafficSaving <= 2 )
		setTrafficSaving(syncSettings.trafficSaving == 2);
	if ( syncSettings.templateSorting > 0 && syncSettings.templateSorting - 1 <= 2 )
		setTemplateSortMode(syncSettings.templateSorting - 1);
	if ( syncSettings.autoExport > 0 && syncSettings.autoExport <= 2 )
		setAutoExport(syncSettings.autoExport == 2);
	if ( syncSettings.standardFont > 0 && syncSettings.standardFont <= 2 )
		setStdFont(syncSettings.standardFont == 2);

	// Records the tracker state before the change, which is used below to decide whether to update
	// the tracker service.
	final boolean b = isTrackerEnabled();
	if ( syncSettings.tracker > 0 && syncSettings.tracker <= 2 )
		setTrackerEnabled(syncSettings.tracker == 2);
	// Interval, accuracy and GPS timeout accept any positive value as it is. Wi-Fi only is turned
	// on only for 2, so 1 or 3 both turn it off.
	if ( syncSettings.trackerInternal > 0 )
		setTrackerSchedule(syncSettings.trackerInternal);
	if ( syncSettings.trackerAccuracy > 0 )
		setTrackerAccuracy(syncSettings.trackerAccuracy);
	if ( syncSettings.trackerGpsTimeout > 0 )
		setTrackerTimeout(syncSettings.trackerGpsTimeout);
	if ( syncSettings.trackerWifi > 0 )
		setTrackerWifiOnly(syncSettings.trackerWifi == 2);
	// Compares the old state with tracker == 2 rather than with the newly stored state, so an
	// already enabled tracker together with tracker 0 also triggers an update.
	if ( b != ( syncSettings.tracker == 2) )
		Sure.updateTrackerService(Sure.getAppInstance(), true);

	if ( syncSettings.autoNext > 0 && syncSettings.autoNext <= 2 )
		setAutoNext(syncSettings.autoNext == 2);
	// A value of 1 stores a kiosk timeout of 0; any other positive value is used as the timeout
	// itself, so 30 stays 30. The field is a byte, so the largest accepted value is 127.
	if ( syncSettings.kioskTimeout > 0 )
		setKioskTimeout(syncSettings.kioskTimeout == 1 ? 0 : syncSettings.kioskTimeout);
}

	/**
	 * Reverses setFormsSize: the low 32 bits give size, and the arithmetic shift gives used.
	 */
	public Pair<Integer, Integer> getFormsSize() {
		long size = prefs.getLong("forms_size", 0);
		return new Pair<>((int) size, (int) (size >> 32));
	}

	public boolean isTrackerOptionOff() { return prefs.getInt("option_tracker", 0) == 0; }

	public int getCurrentInterface() {
		if (currentInterface != -1)
			return currentInterface;

		// The default is 1, the interface isDesktopInterface checks for, on wide screens and 0
		// otherwise. The default is cached but not written to the file.
		currentInterface = prefs.getInt("current_interface", Sure.isWideScreen() ? 1 : 0);

		return currentInterface;
	}

	public boolean isTrackerEnabled() { return prefs.getBoolean("tracker_enabled", false); }

	public int getKioskCounter() { return prefs.getInt("kiosk_counter", 0);	}

	public boolean isTrackerGpsTimeoutOptionOff() { return prefs.getInt("option_tracker_gpstimeout", 0) == 0; }

	public int getKioskTimeout() {
		if (kioskTimeout == -1)
			kioskTimeout = prefs.getInt("kiosk_timeout", 15);
		return kioskTimeout;
	}

	public boolean isTrackerInternalOptionOff() { return prefs.getInt("option_tracker_internal", 0) == 0; }

	public String getCurrentLocale() { return prefs.getString("current_locale", "");	}

	public boolean isTrackerWifiOptionOff() { return prefs.getInt("option_tracker_wifi", 0) == 0; }

	public String getLastSync() {
		// Returns "" when no sync was ever recorded; otherwise it parses the stored stamp and
		// formats it as a date for the locale.
		if (lastSync == null)
			lastSync = prefs.getString("last_sync", "");
		if (lastSync.equals(""))
			return "";
		return Sure.formatLocaleDate(Sure.parseDateTime(lastSync));
	}

	public boolean isTrackerWifiOnly() { return prefs.getBoolean("tracker_wifi_only", false); }

	public int getNavigationMode() { return menuMode; }

	public boolean isTrafficSavingOptionOff() { return prefs.getInt("option_traffic_saving", 0) == 0; }

	public int incrementAnkCounter() {
		// Returns the new value, so the first call returns 1; passing that value to
		// rollbackAnkCounter undoes the increment.
		int ankCounter = prefs.getInt("ankcounter", 0);
		editor.putInt("ankcounter", ankCounter + 1).commit();
		return ankCounter + 1;
	}

	public String getCurrentDeviceId() { return prefs.getString("current_device_id", "");	}

	/**
	 * Host name of the SNTP server that gives the trusted time (Sure.syncTimeWithNtp), optionally with ":port".
	 */
	public String getNtpServer() { return prefs.getString("ntp_server", "pool.ntp.org"); }

	/**
	 * Base URL of the loyalty (InCust) terminal API, ending with "/"; the calls add their path to it.
	 */
	public String getInCustUrl() { return prefs.getString("incust_url", "https://api.incust.com/v1/term/"); }

	/**
	 * Account used to register the device and fetch the common files when the server rejects the
	 * login; by default the start login with the device id as password, like the usual account.
	 */
	public String getFallbackLogin() { return prefs.getString("fallback_login", context.getString(R.string.start_login)); }

	public String getFallbackPassword() { return prefs.getString("fallback_password", Sure.getAppUserId()); }

	/**
	 * Device screen size in pixels (width, height), written into the tracker records.
	 */
	public Pair<Integer, Integer> getScreenSize() {
		// Computed on each call from the current display rather than read from the preferences.
		return new Pair<>(Sure.getScreenWidthPixels(), Sure.getScreenHeightPixels());
	}

	/**
	 * True: error replies of the loyalty service are shown as a generic message, not the server's text.
	 */
	public boolean isSimplifiedErrors() { return prefs.getBoolean("simplified_errors", false); }

	/**
	 * The server's options file has no screen orientation option that could free the row, so while a
	 * settings password is set the row always asks for it (the row is marked password-protected).
	 */
	public boolean isScreenOrientationUnlocked() { return false; }

	// Phone lists and the doubles check pattern that the common file sets
	public void setTeleWhiteList(String list) { editor.putString("tele_white_list", list).commit(); }

	public void setTeleMaskList(String list) { editor.putString("tele_mask_list", list).commit(); }

	public void setDoublesCheckRegex(String regex) { editor.putString("doubles_check_regex", regex).commit(); }

	/**
	 * Holds the raw option values sent by the server, which applySyncSettings decodes. The byte
	 * and short fields are signed, so negative values fall outside every accepted range.
	 */
	@SuppressWarnings("unused")
	public static class SyncSettings {
		public byte fillinMode, researchMode, trafficSaving, templateSorting, autoExport, standardFont, tracker;
		public short trackerInternal, trackerAccuracy;
		public byte trackerGpsTimeout, trackerWifi, autoNext, kioskTimeout;
		public String password;
	}
}
