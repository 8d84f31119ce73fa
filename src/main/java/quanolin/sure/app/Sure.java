/*
 * Application subclass that prepares the app on process start and exposes the results through
 * static helpers. onCreate runs in a fixed order: directories, settings, logging, locale-aware
 * formats, device identity, SSL defaults, a blocking SNTP time sync, the location tracker, and the
 * screen-off and connectivity receivers. Almost every static method reads fields that onCreate
 * fills, so none of them may run before it. String lookups go through the settings-locale context,
 * and the date helpers share a few fixed SimpleDateFormat instances. The permission helpers hold
 * one pending pair of granted/denied callbacks at a time. The class also drives kiosk (lock task)
 * mode, background tasks with a progress dialog, alarm-based tracker scheduling, and assorted
 * file, text and display utilities.
 */
package quanolin.sure.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.DialerKeyListener;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.BackgroundWork;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.TaskCallback;

import quanolin.sure.activities.LocaleContext;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.data.LanguageNames;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.track.receiver.ConnectivityReceiver;
import quanolin.sure.track.service.LocationJob;
import quanolin.sure.track.service.LocationService;
import quanolin.sure.ui.dialogs.DialogHelper;
import quanolin.sure.utils.CrashHandler;
import quanolin.sure.utils.CrashHandlerInstaller;
import quanolin.sure.utils.DeviceId;
import quanolin.sure.utils.FileHelper;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HttpSec;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.MyDeviceAdminReceiver;
import quanolin.sure.utils.NetworkChecker;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.ProgressTask;
import quanolin.sure.utils.ScreenOffReceiver;
import quanolin.sure.utils.SntpClient;
import quanolin.sure.utils.TaskDialog;
import quanolin.sure.utils.TypefaceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat"})
public class Sure extends Application
{
    // True between startKioskMode and stopKioskMode. restartKioskMode does nothing while it is
    // false.
    private static boolean kioskMode;
    // Set by the first audio permission request. Nothing in this class clears it, so every later
    // non-forced audio request skips straight to the granted callback.
    private static boolean permissionRequestPending;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // Set first thing in onCreate. Every static helper that touches resources, files or system
    // services dereferences it.
    private static Sure appInstance;
    // Context wrapped with the locale stored in settings. The getStringRes family reads from it,
    // so strings follow the app's chosen language rather than the system one. initLocaleFormats
    // rebuilds it.
    private Context localizedContext;
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private PowerManager.WakeLock wakeLock;
    private ScreenOffReceiver screenOffReceiver;

    // Same pattern as compactTimestampFormat, but this one stays on the device's default time zone
    // while onCreate puts the other on UTC.
    private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    // Same instance as compactDateFormat, not a copy. The strict (non-lenient) parsing that
    // parseDate switches on also applies to every user of this public alias.
    public static final SimpleDateFormat compactDateAliasFormat = compactDateFormat;
    private static final SimpleDateFormat compactTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat compactTimeFormat = new SimpleDateFormat("HHmmss");

    // Created in onCreate before FileLogger.setLogLevel, initLocaleFormats and applySipAccount,
    // all of which read it.
    private static PreferencesManager settings;
    // Source of the device ids. getAndroidId and getAppUserId cope with it being null; the other
    // id getters do not.
    private static DeviceId session;

    // System default at startup, returned by getLocale. initLocaleFormats uses the locale from
    // settings instead, so the two can differ.
    private static Locale locale;
    private static DateFormat localeTimeFormat;
    private static DateFormat localeDateTimeFormat;

    private static String versionName;
    private static int versionCode;
    private static int targetSdkVersion;

    // Base path ending in '/': the parent of the app's external files directory. The attach,
    // media, logs and backup paths are built on it by concatenation.
    private static String dataDir;
    private static String attachDir;
    private static String mediaDir;

    private static File locationDataFile;
    private static File trackerDataFile;
    private static File trackerDir;

    private static HtmlTagHandler htmlTagHandler;

    // Value computed by the latest syncTimeWithNtp run, and the value it returns.
    private static long ntpTime;
    // NTP time and the elapsedRealtime reading it belongs to. Together they let getActualTime
    // project the current time forward without another network request. A cached time of 0 means
    // no sync has succeeded yet.
    private static long ntpCachedTime;
    private static long ntpCachedElapsed;

    // Holds only one request's callbacks. requestPermissions clears both slots before storing new
    // ones, and the run methods clear both before running one.
    private static ActionCallback grantedCallback;
    private static ActionCallback deniedCallback;

    // Filled lazily by getTelephonyManager.
    private static TelephonyManager telephonyManager;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come before loadPackageInfo and every helper below, since they read appInstance.
        appInstance = this;
        loadPackageInfo();

        File extDir = getExternalFilesDir(null);
        // On Android 11 and later the external files directory is created explicitly before its
        // parent path is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extDir.mkdirs();
        }
        // getExternalFilesDir(null) points at the "files" folder, so its parent is the app's own
        // directory on external storage. A trailing '/' is added so sub-paths can simply be
        // appended.
        dataDir = extDir.getParentFile().getAbsolutePath() + "/";
        attachDir = dataDir + "attach/";
        mediaDir = dataDir + "media/";
        // The tracker files live in internal storage, unlike the directories above, which are on
        // external storage.
        trackerDataFile = new File(appInstance.getFilesDir(), "tracker.dat");
        trackerDir = new File(appInstance.getFilesDir(), "tracker");
        locationDataFile = new File(appInstance.getFilesDir(), "location.dat");
        trackerDir.mkdirs();

        // Timestamps from formatTimestampFull therefore come out in UTC, while formatNow and the
        // other compact formats use local time.
        compactTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        CrashHandlerInstaller.install(this);
        // Settings must exist before the logger level, the locale formats and the SIP account are
        // set up below.
        settings = new PreferencesManager(this);
        FileLogger.setLogLevel(settings.getNavigationMode());

        FileLogger.writeSeparator();
        FileLogger.logInfoToFile("Sure", "Loading");
        LocationTracker.switchPositioning(true, this);

        locale = Locale.getDefault();
        initLocaleFormats();
        // Created after the locale setup and before anything calls the id getters.
        session = new DeviceId();

        TypefaceUtil.applyCustomFonts(this);
        htmlTagHandler = new HtmlTagHandler(this);
        LanguageNames.loadLanguages(this);

        Sure.settings.applySipAccount();

        HttpSec.installDefaultSsl();

        // Startup waits here until the SNTP attempt finishes (see syncTimeWithNtp).
        syncTimeWithNtp();
        // With force false, the tracker is only stopped when settings have it disabled, and
        // (re)scheduled when it is enabled.
        updateTrackerService(this, false);

        // These two feed isDeviceOwner and the kiosk methods, which dereference them, so they must
        // be set before any kiosk call.
        adminComponent = MyDeviceAdminReceiver.getComponentName(appInstance);
        devicePolicyManager = (DevicePolicyManager)appInstance.getSystemService(Context.DEVICE_POLICY_SERVICE);

        registerScreenOffReceiver();
        // From Android 7 the manifest's ConnectivityReceiver no longer gets CONNECTIVITY_CHANGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void registerScreenOffReceiver() {
        // ACTION_SCREEN_OFF is only delivered to receivers registered in code, not to
        // manifest-declared ones, hence the runtime registration.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        registerReceiver(screenOffReceiver, filter);
    }

    // Fills targetSdkVersion, versionName and versionCode. If the package lookup fails, the
    // version fields keep their defaults and getVersionString prints "null(0)".
    private void loadPackageInfo() {
        try {
            ApplicationInfo appInfo = appInstance.getApplicationInfo();
            targetSdkVersion = appInfo.targetSdkVersion;

            PackageInfo pInfo = appInstance.getPackageManager().getPackageInfo(appInstance.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Rebuilds localizedContext and both locale date formats from the locale in settings. It is
    // public so it can run again after that setting changes. It needs settings and appInstance to
    // be set.
    public static void initLocaleFormats()
    {
        Locale pLocale = settings.getLocale();
        appInstance.localizedContext = LocaleContext.wrap(appInstance, pLocale);

        // localeDateTimeFormat shows a short date with a medium time that includes seconds.
        // localeTimeFormat shows a short date with a short time, without seconds.
        localeDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, pLocale);
        localeTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, pLocale);

        // Use four-digit years
        if (localeDateTimeFormat instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat)localeDateTimeFormat;
            // Any run of 'y' becomes "yyyy", so a short pattern like "M/d/yy h:mm:ss a" turns into
            // "M/d/yyyy h:mm:ss a". A pattern that already has "yyyy" is unchanged.
            sdf.applyPattern(sdf.toPattern().replaceAll("y+", "yyyy"));
            localeDateTimeFormat = sdf;
        }

        // Use four-digit years
        if (localeTimeFormat instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat)localeTimeFormat;
            sdf.applyPattern(sdf.toPattern().replaceAll("y+", "yyyy"));
            localeTimeFormat = sdf;
        }
    }

    public static Application getAppInstance() {
        return appInstance;
    }

    public static String getRootDir() {
        return dataDir;
    }

    public static String getAttachDir() {
        return attachDir;
    }

    public static String getLogDir()
    {
        // Each directory getter rebuilds its path and calls mkdirs on every call, so the directory
        // exists when returned. A failed mkdirs is not reported.
        String logDir = dataDir + "logs/";
        new File(logDir).mkdirs();
        return logDir;
    }

    public static String getBackupLogDir()
    {
        String logDir = dataDir + "logs/backup/";
        new File(logDir).mkdirs();
        return logDir;
    }

    public static String getInternalLogDir() {
        // Unlike getLogDir, this is under internal storage.
        String logDir = appInstance.getFilesDir() + "/logs/";
        new File(logDir).mkdirs();
        return logDir;
    }

    public static PreferencesManager getAppSettings() {
        return settings;
    }

    // On Android 9 and later this calls TelecomManager.endCall by reflection and returns its
    // boolean result. On older releases it reaches the hidden telephony binder through the private
    // getITelephony method and calls endCall on that. Any failure is logged and gives false.
    @SuppressLint("NewApi")
    public static boolean endCall(Context context) {
        FileLogger.logInfoToFile("Sure", "killCall");
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager tm = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null)
                return false;
            try {
                Class c = Class.forName(tm.getClass().getName());
                Method m = c.getDeclaredMethod("endCall");
                Object telephonyService = m.invoke(tm);
                if (telephonyService instanceof Boolean) {
                    return (Boolean) telephonyService;
                }
                // Reached only when endCall returned something other than a Boolean.
                result = true;
            }
            catch (Exception ex2) {
                FileLogger.logErrorWithError("Sure", "killCall", ex2);
            }
        }
        else {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Class c = Class.forName(telephonyManager.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                // getITelephony is private, so it has to be made accessible before invoke.
                m.setAccessible(true);
                Object telephonyService = m.invoke(telephonyManager);
                c = Class.forName(telephonyService.getClass().getName());
                m = c.getDeclaredMethod("endCall");
                m.invoke(telephonyService);
                result = true;
            } catch (Exception ex) {
                FileLogger.logErrorWithError("Sure", "killCall", ex);
            }
        }
        return result;
    }

    // Splits the bare file name on '_' and returns the part at the 1-based index, with any
    // extension cut off. For "/x/a_b_c.jpg" it returns "a" for 1, "c" for 3 and null for 4. An
    // index below 1 throws.
    public static String getFileNamePart(String path, int index)
    {
        String fileName = new File(path).getName();
        String[] parts = fileName.split("_");
        if (parts.length < index)
            return null;
        fileName = parts[index - 1];
        // Only the last dot is cut, so a part "c.tar.gz" gives "c.tar".
        int pos = fileName.lastIndexOf('.');
        if (pos == -1)
            return fileName;
        return fileName.substring(0, pos);
    }

    public static Drawable getAppIcon()
    {
        return appInstance.getApplicationInfo().loadIcon(appInstance.getPackageManager());
    }

    public static String getAppLabel()
    {
        return appInstance.getApplicationInfo().loadLabel(appInstance.getPackageManager()).toString();
    }

    public static String getAppPackageName() {
        return appInstance.getPackageName();
    }

    public static File getTrackerDirectory() {
        // Recreated on every call, so the directory exists even if it was deleted after onCreate.
        trackerDir.mkdirs();
        return trackerDir;
    }

    public static File getTrackerFile() {
        return trackerDataFile;
    }

    public static File getLocationFile() {
        return locationDataFile;
    }

    public static int getTrackerInterval() {
        return settings.getTrackerSchedule();
    }

    public static int newUniqId() {
        return settings.incrementAnkCounter();
    }

    // Opens the user's SMS composer with the number filled in. When text is non-null, the body
    // goes into the "sms_body" extra. If no app handles smsto:, a short toast is shown instead.
    public static void sendSmsIntent(Context context, String number, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + number));
            if (text != null)
                intent.putExtra("sms_body", text);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException u) {
            Toast t = Toast.makeText(context, getStringRes(R.string.no_sms_app), Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public static boolean isDesktopInterface() {
        // Interface id 1 is the desktop interface; any other value counts as not desktop.
        return settings.getCurrentInterface() == 1;
    }

    // Sends directly through SmsManager only when there is text and SEND_SMS is granted. Otherwise
    // it falls back to the composer, so the user can write or confirm the message. If sending
    // throws, the exception is printed and the success toast is skipped.
    public static void sendSms(Context context, String number, String text)
    {
        if (text != null && hasPermission(context, Manifest.permission.SEND_SMS)) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                // No sent or delivery PendingIntents are passed, so the toast below only means the
                // call returned without an exception, not that the message arrived.
                smsManager.sendTextMessage(number, null, text, null, null);
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Toast t = Toast.makeText(context, getStringRes(R.string.sms_sent), Toast.LENGTH_SHORT);
            t.show();
        }
        else {
            sendSmsIntent(context, number, text);
        }
    }

    public static void sendEmail(Context context, String email, String subj, String msg) {
        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail apps. EXTRA_EMAIL expects an array,
        // hence the one-element array.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        if (msg != null)
            mailIntent.putExtra(Intent.EXTRA_TEXT, msg);
        try {
            context.startActivity(Intent.createChooser(mailIntent, context.getString(R.string.send_email)));
        }
        catch (ActivityNotFoundException u) {
            Toast t = Toast.makeText(context, getStringRes(R.string.no_email_clients), Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public static String getPhotoDir() {
        String photoDir = mediaDir + "photo/";
        new File(photoDir).mkdirs();
        return photoDir;
    }

    public static String getImageDir() {
        String photoDir = mediaDir + "image/";
        new File(photoDir).mkdirs();
        return photoDir;
    }

    public static String getAudioDir() {
        String recDir = mediaDir + "audio/";
        new File(recDir).mkdirs();
        return recDir;
    }

    public static boolean isLandscape()
    {
        return appInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isWideScreen() {
        // Smallest width is the same in both orientations, so this result does not change on
        // rotation.
        return appInstance.getResources().getConfiguration().smallestScreenWidthDp >= 360;
    }

    public static int getDisplayHeightForOrientation()
    {
        if (isLandscape())
            return getScreenHeightPixels();
        return getScreenWidthPixels();
    }

    public static int getConnectionType() {
        return NetworkChecker.getConnectionType(appInstance);
    }

    public static boolean hasMicPermission() {
        return hasPermission(appInstance, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission() {
        return hasPermission(appInstance, Manifest.permission.CAMERA);
    }

    public static boolean hasLocationPermission() {
        return hasPermission(appInstance, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasStoragePermission() {
        return hasPermission(appInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasCallPermission() {
        return hasPermission(appInstance, Manifest.permission.CALL_PHONE);
    }

    public static boolean hasPhoneStatePermission() {
        return hasPermission(appInstance, Manifest.permission.READ_PHONE_STATE);
    }

    // Version name followed by the code in parentheses: name N and code C give "N(C)".
    // getVersionTag joins the same two with a dot, giving "N.C".
    @SuppressLint("DefaultLocale")
    public static String getVersionString() {
        return String.format("%s(%d)", versionName, versionCode);
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getVersionTag() {
        return versionName + "." + versionCode;
    }

    public static String getUniqueId() {
        // Uses the IMEI from session and falls back to the alternative id when the IMEI is empty.
        // Needs session to exist already.
        return (session.getImei().length() != 0) ? session.getImei() : session.getAltId();
    }

    public static String getDeviceSerial() {
        return session.getAltId();
    }

    public static String getAndroidId() {
        // Still works before onCreate creates session, by reading ANDROID_ID from the secure
        // settings directly.
        return (session == null) ? Settings.Secure.getString(getAppInstance().getContentResolver(), Settings.Secure.ANDROID_ID) : session.getAndroidId();
    }

    public static String getBuildSerial() {
        return session.getSerial();
    }

    public static String getDeviceName() {
        return session.getImei();
    }

    public static String getAppUserId() {
        // Returns the literal "XXXXX" until session exists.
        return (session == null) ? "XXXXX" : session.getDeviceId();
    }

    public static Drawable getDrawableRes(int res) {
        // Resources come from localizedContext, so drawables and strings are picked with the
        // settings locale's resource qualifiers.
        return appInstance.localizedContext.getResources().getDrawable(res);
    }

    public static String getFormattedStringRes(int res, Object... args) {
        return appInstance.localizedContext.getString(res, args);
    }

    public static String getStringRes(int res) {
        return appInstance.localizedContext.getString(res);
    }

    public static String getStringResOrNull(int res) {
        // 0 is never a valid resource id, so it is treated as "no string" and gives null.
        return (res == 0) ? null : appInstance.localizedContext.getString(res);
    }

    public static Resources getAppResources()
    {
        return appInstance.localizedContext.getResources();
    }

    // Replaces each <answer>...</answer> tag with the referenced answer text
    @SuppressLint("NewApi")
    public static Spanned parseAnswerHtml(String html, Html.ImageGetter imageGetter, SureFormData formData) 
    {
        try {
            // Text outside answer tags is copied verbatim into this buffer, and each tag is
            // replaced by its answer text. The whole result is then parsed with htmlTagHandler.
            StringBuilder htmlCode = new StringBuilder(html.length() + 1);

            int pos = 0;
            int startPos;
            // Each pass copies the text before the next "<answer>", then reads up to "</answer>".
            // A missing closing tag makes the reference run to the end of the input.
            while ((startPos = html.indexOf("<answer>", pos)) != -1) {
                htmlCode.append(html.substring(pos, startPos));
                // Skips the 8 characters of "<answer>".
                startPos += 8;
                pos = html.indexOf("</answer>", startPos);
                if (pos == -1)
                    pos = html.length();
                String ansString = html.substring(startPos, pos);
                try {
                    // The three optional selectors, in the order @, / and -, default to -1 when
                    // absent.
                    short[] ansParts = new short[3];
                    ansParts[0] = -1;
                    ansParts[1] = -1;
                    ansParts[2] = -1;
                    // A reference is a number or $(name), optionally followed by @n, /n and -n in
                    // that order. Group 1 is the reference, group 3 the name, and groups 5 to 7
                    // the suffixes. For example, "3@1/2" yields question 3, @1, /2 and no '-'
                    // part, so getAnswerText(2, 1, 2, -1) is called.
                    String regExpr = "((\\$\\(([^)]+)\\))|(\\d+))(@\\d+)?(/\\d+)?(-\\d+)?";
                    Pattern pattern = Pattern.compile(regExpr);
                    Matcher matcher = pattern.matcher(ansString.trim());
                    if (matcher.matches()) {
                        int num;
                        // A $(name) reference is turned into a 1-based question number through the
                        // template. An unknown name gives 0, so the tag produces no text.
                        if (matcher.group(1).charAt(0) == '$')
                            num = formData.getTemplate().indexOfQuestion(matcher.group(3)) + 1;
                        else
                            num = Integer.valueOf(matcher.group(1));
                        // Groups 5 to 7 each begin with their marker character, and the switch
                        // uses it to pick the selector slot.
                        for (int n = 5; n <= matcher.groupCount(); n++) {
                            if (matcher.group(n) == null)
                                continue;
                            switch (matcher.group(n).charAt(0)) {
                                case '@':
                                    // Short.valueOf throws NumberFormatException above 32767. That
                                    // exception is swallowed below, so the whole tag then produces
                                    // no output.
                                    ansParts[0] = Short.valueOf(matcher.group(n).substring(1));
                                    break;
                                case '/':
                                    ansParts[1] = Short.valueOf(matcher.group(n).substring(1));
                                    break;
                                case '-':
                                    ansParts[2] = Short.valueOf(matcher.group(n).substring(1));
                                    break;
                            }
                        }
                        // num is 1-based in the markup but 0-based for getAnswerText.
                        if (num > 0 && formData != null)
                            htmlCode.append(formData.getAnswerText(num - 1, ansParts[0], ansParts[1], ansParts[2]));
                    } else {
                        FileLogger.logErrorToFile("Sure", "Cannot parse answer: '" + ansString + "'");
                    }
                } catch (NumberFormatException ignored) { }
                // Skips the 9 characters of "</answer>". When the closing tag was missing, this
                // moves pos past the end, so nothing more is appended and the next search finds
                // nothing.
                pos += 9;
            }
            if (pos < html.length())
                htmlCode.append(html.substring(pos));

            Spanned formHtml;
            // From Android 7, fromHtml takes an explicit mode; FROM_HTML_MODE_LEGACY keeps the
            // older block spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                formHtml = Html.fromHtml(htmlCode.toString(), Html.FROM_HTML_MODE_LEGACY, imageGetter, htmlTagHandler);
            else
                formHtml = Html.fromHtml(htmlCode.toString(), imageGetter, htmlTagHandler);
            // A null result falls through to the error display below.
            if (formHtml != null)
                return formHtml;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Parsing error
        String newHtml = "<small><font color=\"red\">" + getStringRes(R.string.error_in_html) + "</font></small><br>";
        // On any failure, the original markup is shown with its tags stripped, under a small red
        // error line.
        return fromHtmlText(newHtml + stripHtml(html));
    }

    public static boolean equalsNullable(String s1, String s2)
    {
        // Two nulls count as equal; a null and a non-null never do.
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    @SuppressLint("NewApi")
    public static Spanned fromHtmlText(String text) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
    }

    public static String stripHtml(String html) {
         // Removes everything from '<' to '>' and decodes five common entities. &amp; is decoded
         // last, so "&amp;lt;" becomes the literal text "&lt;" instead of "<". Other entities are
         // left as they are.
         return html.replaceAll("\\<[^>]*\\>", "")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&quot;", "\"")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&");
    }

    public static float getDensity() {
        return appInstance.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to nearest. At density 2.625, 10dp gives 26.25 +
        // 0.5 → 26px and 6dp gives 15.75 + 0.5 → 16px.
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int getScreenHeight()
    {
        Display display = ((WindowManager)appInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getScreenHeightPixels()
    {
        DisplayMetrics metrics = appInstance.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getScreenWidth()
    {
        Display display = ((WindowManager)appInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getScreenWidthPixels()
    {
        DisplayMetrics metrics = appInstance.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    // Decodes the image sampled down by a power of two so it stays close to screen size. Returns
    // null when decoding runs out of memory.
    public static Bitmap decodeBitmap(String fileName) {
        CrashHandler.clearCustomTag();
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight; no pixels are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, o);

            // The new size we want to scale to
            final DisplayMetrics metrics = appInstance.getResources().getDisplayMetrics();
            final int REQUIRED_WIDTH = metrics.widthPixels;
            final int REQUIRED_HEIGHT = metrics.heightPixels;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // The sample size doubles while halving once more still leaves both sides at least
            // screen size. A 3000x4000 image on a 1080x1920 screen: 1500x2000 still covers the
            // screen, so scale becomes 2. 750x1000 does not, so the image is decoded at 1500x2000.
            while (o.outWidth / scale / 2 >= REQUIRED_WIDTH
                    && o.outHeight / scale / 2 >= REQUIRED_HEIGHT) {
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inDither = false;
            o2.inPurgeable = true;
            o2.inInputShareable = true;
            o2.inSampleSize = scale;
            // 32 KiB scratch buffer for the decoder.
            o2.inTempStorage = new byte[32 * 1024];
            // decodeFile itself returns null when the file cannot be decoded. Only
            // OutOfMemoryError is caught here.
            return BitmapFactory.decodeFile(fileName, o2);
        }
        catch (OutOfMemoryError ex) {
            FileLogger.logErrorWithError("Sure", "On decodeBitmap: " + fileName, ex);
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isActivityActive(Activity activity) {
        // False for null, finishing or destroyed activities. Also false for activities
        // implementing DialogHelper.ActivityState that report they are closing.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && (!(activity instanceof DialogHelper.ActivityState)
                || !((DialogHelper.ActivityState) activity).isClosing());
    }

    public static boolean isKioskMode() {
        return kioskMode;
    }

    public static void moveTaskToFront(int taskId) {
        ActivityManager am = (ActivityManager)appInstance.getSystemService(Context.ACTIVITY_SERVICE);
        FileLogger.logDebug("Sure", "moveToFront: ID: " + taskId);
        // MOVE_TASK_WITH_HOME also brings the home screen up behind the moved task.
        am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
    }

    // Re-applies full screen and re-enters lock task only when the kiosk flag is set and the task
    // is not locked already.
    @SuppressLint("NewApi")
    public static void restartKioskMode(Activity activity) {
        if (!kioskMode)
            return;
        setFullScreen(activity, true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Lock task not supported for this Android version
            return;
        }
        try {
            ActivityManager manager = (ActivityManager)appInstance.getSystemService(Context.ACTIVITY_SERVICE);
            // Android 6 added getLockTaskModeState; earlier releases only offer isInLockTaskMode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
                    return;
            }
            else {
                if (manager.isInLockTaskMode())
                    return;
            }
            activity.startLockTask();
            FileLogger.logInfo("Sure", "Re-entered kiosk mode");
        }
        catch (Exception ex) {
            FileLogger.logErrorWithError("Sure", "restartKioskMode", ex);
        }
    }

    @SuppressLint("NewApi")
    public static void startKioskMode(Activity activity)
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setKioskLock(activity, true);
        // The flag is set before the version check, so on releases before Lollipop isKioskMode
        // reports true with only the screen-on flag and the full-screen lock applied.
        kioskMode = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FileLogger.logError("Sure", "Entering kiosk failed: old API");
            // Lock task not supported for this Android version
            return;
        }
        try {
            // As device owner, the app allows its own package to lock the task and makes the
            // calling activity the persistent HOME handler, so pressing home returns to it. On
            // Android 6+ it also disables the keyguard. All of this happens before startLockTask
            // so the lock starts as an allowed task.
            if (isDeviceOwner()) {
                String[] packages = { appInstance.getPackageName() };
                appInstance.devicePolicyManager.setLockTaskPackages(appInstance.adminComponent, packages);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ComponentName componentName = new ComponentName(appInstance.getPackageName(), activity.getClass().getName());
                appInstance.devicePolicyManager.addPersistentPreferredActivity(appInstance.adminComponent, filter, componentName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    appInstance.devicePolicyManager.setKeyguardDisabled(appInstance.adminComponent, true);
                }
            }
            // Without device-owner rights, startLockTask gives screen pinning, which the user
            // confirms and can leave.
            activity.startLockTask();
            if (isDeviceOwner()) {
                FileLogger.logInfo("Sure", "Entered full kiosk mode");
            }
            else {
                FileLogger.logInfo("Sure", "Entered kiosk mode");
            }
        }
        catch (Exception ex) {
            FileLogger.logErrorWithError("Sure", "startKioskMode", ex);
        }
    }

    @SuppressLint("NewApi")
    public static void stopKioskMode(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setKioskLock(activity, false);
        kioskMode = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Lock task not supported for this Android version
            return;
        }
        try {
            activity.stopLockTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isDeviceOwner()) {
                    appInstance.devicePolicyManager.setKeyguardDisabled(appInstance.adminComponent, false);
                }
            }
            FileLogger.logInfo("Sure", "Exited from kiosk mode");
        }
        catch (Exception ex) {
            FileLogger.logErrorWithError("Sure", "stopKioskMode", ex);
        }
    }

    // When locking, this forces full screen and, on KitKat+, installs a listener that re-applies
    // it whenever the system clears the FULLSCREEN flag, for example after a swipe shows the bars.
    // Unlocking removes that listener and restores normal system UI.
    public static void setKioskLock(final Activity activity, boolean settingKioskLock) {
        View decorView = activity.getWindow().getDecorView();
        if (settingKioskLock) {
            setFullScreen(activity, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setFullScreen(activity, true);
                        }
                    }
                });
            }
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(null);
            ViewTreeObserver observer = decorView.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
            setFullScreen(activity, false);
        }
    }

    @SuppressLint("NewApi")
    public static boolean isDeviceOwner() {
        // Needs Android 4.3+ and the devicePolicyManager that onCreate sets.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appInstance.devicePolicyManager.isDeviceOwnerApp(appInstance.getPackageName());
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static void setFullScreen(Activity currentActivity, boolean enable) {
        View rootView = currentActivity.getWindow().getDecorView();

        FileLogger.logDebug("Sure", "setFullScreenMode: " + enable);
        int flag;
        // Enabling applies one fixed flag value on KitKat and later and another before it.
        // Disabling clears all visibility flags with 0.
        if (enable) {
            hideStatusBar(currentActivity, true);
            flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 1798;
        } else {
            flag = 0;
        }
        rootView.setSystemUiVisibility(flag);
    }

    private static void hideStatusBar(Activity currentActivity, boolean hidden) {
        // Passing false does nothing. A failed reflective call is only logged.
        if (!hidden)
            return;
        View decorView = currentActivity.getWindow().getDecorView();
        try {
            android.view.View.class.getMethod("setSystemUiVisibility", new Class[]{Integer.TYPE}).invoke(decorView, new Object[]{Integer.valueOf(1)});
        } catch (Exception s) {
            FileLogger.logErrorWithError("Sure", "Can't hide status bar", s);
        }
    }

    // Height of the window area that the status bar, soft keyboard and similar decorations leave
    // visible.
    public static int getVisibleHeight(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public static int getLayoutHeight(LinearLayout layout) {
        // Measured height plus vertical margins. The params must be LinearLayout.LayoutParams or
        // the cast throws, and before layout getHeight is 0.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();
        return layout.getHeight() + lp.topMargin + lp.bottomMargin;
    }

    public static String formatLocale(String string, Object... args) {
        // Formats with the US locale, so numbers always use '.' and ASCII digits. "%.1f" of 1.5
        // gives "1.5" even where the default locale would give "1,5".
        return String.format(Locale.US, string, args);
    }

    public static String intToString(int num) {
        // -1 is the "no value" marker and maps to an empty string. Any other number, including
        // other negatives, is printed.
        return (num == -1) ? "" : String.valueOf(num);
    }

    // Three checks, stopping at the first hit: a build signed with test-keys, any listed
    // superuser-related package installed, or a Settings activity whose name contains
    // "cyanogenmod.superuser".
    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;
        String[] packages = {
                "com.noshufou.android.su",
                "com.thirdparty.superuser",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine"
        };
        PackageManager pm = Sure.getAppInstance().getPackageManager();
        for (String pkg : packages) {
            try {
                // NameNotFoundException means the package is absent, so the loop just moves on to
                // the next one.
                pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                return true;
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }

        try {
            ActivityInfo[] list = pm.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo ai : list) {
                if (ai.name.toString().contains("cyanogenmod.superuser"))
                    return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static void setTouchFeedback(View v) {
        // The view must be an ImageView with a drawable. Pressing tints it, and release or cancel
        // clears the tint. Returning false leaves the event unconsumed, so click listeners still
        // fire.
        v.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //overlay is black with transparency of 0x77 (119)
                        view = (ImageView) v;
                        view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        view = (ImageView) v;
                        view.getDrawable().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    public static boolean isSameDayAsNow(long time)
    {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isSameDay(long time1, long time2)
    {
        // Compares the yyyyMMdd forms in the device time zone. So 23:59 and 00:01 of the next day
        // count as different days, though only two minutes apart.
        SimpleDateFormat sdf = compactDateAliasFormat;
        return (sdf.format(time1).equals(sdf.format(time2)));
    }

    public static boolean isMarshmallowOrLater()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    @SuppressLint("NewApi")
    public static boolean isOreoOrLater()
    {
        // Needs both an Android 8+ device and a target SDK of 8+. The tracker code uses it to
        // choose the foreground-service calls over the plain service ones.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (targetSdkVersion >= Build.VERSION_CODES.O);
    }

    public static boolean isPermissionRequested(String permission)
    {
        PackageManager pm = getAppInstance().getPackageManager();
        String[] permissions = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    getAppInstance().getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                permissions = packageInfo.requestedPermissions;
            }
            if (permissions != null && permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(permission))
                        return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static boolean isJobSchedulerUsed()
    {
        return false;
    }

    public static String formatDateTime(Date date) {
        // "yyyy-MM-dd HH:mm:ss" in local time; null gives "".
        return (date == null) ? "" : isoDateTimeFormat.format(date);
    }

    public static String formatDateTimeMillis(long timeMillis) {
        Date date = new Date(timeMillis);
        return isoDateTimeFormat.format(date);
    }

    public static String formatNow() {
        // 14-digit local timestamp in the yyyyMMddHHmmss form.
        Date date = new Date(System.currentTimeMillis());
        return compactDateTimeFormat.format(date);
    }

    public static String formatTimestampFull(long timeMillis) {
        // Same digits as formatNow, but in UTC (see onCreate).
        Date date = new Date(timeMillis);
        return compactTimestampFormat.format(date);
    }

    public static long parseTimestamp(String s)
    {
        try {
            // A 12-character yyyyMMddHHmm value gets "00" seconds appended so the 14-character
            // pattern matches. Text that cannot be parsed gives 0; null text throws.
            if (s.length() == 12)
                s = s + "00";
            return compactDateTimeFormat.parse(s).getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }

    public static String formatCompactTimestamp(Date date) {
        return (date == null) ? "" : compactDateTimeFormat.format(date);
    }

    public static String formatCompactTimestampMillis(long timeMillis) {
        Date date = new Date(timeMillis);
        return compactDateTimeFormat.format(date);
    }

    public static String formatDate(Date date) {
        return (date == null) ? "" : displayDateFormat.format(date);
    }

    public static String formatDateFromParts(int year, int month, int day) {
        // month is Calendar's zero-based month (0 is January). Calendar is lenient by default, so
        // out-of-range values roll over, e.g. month 12 becomes January of the next year.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return displayDateFormat.format(cal.getTime());
    }

    public static String formatDefaultDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        // Same as formatDateFromParts but yields the compact yyyyMMdd form.
        return compactDateAliasFormat.format(cal.getTime());
    }

    public static String formatTimeFromParts(int hour, int min, int sec)
    {
        Calendar calendar = Calendar.getInstance();
        // The date is fixed because only the time is printed. The HH:mm format drops sec, while
        // formatTimeFull prints all three as HHmmss.
        calendar.set(2000, 0, 1, hour, min, sec);
        return displayTimeFormat.format(calendar.getTime());
    }

    public static String formatTimeFull(int hour, int min, int sec)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, 0, 1, hour, min, sec);
        return compactTimeFormat.format(calendar.getTime());
    }

    public static String formatLocaleDate(Date date) {
        return (date == null) ? "" : localeDateTimeFormat.format(date);
    }

    public static String formatLocaleDateTime(long timeMillis) {
        return localeDateTimeFormat.format(new Date(timeMillis));
    }

    public static String formatLocaleDateOnly(long timeMillis) {
        // Uses localeTimeFormat, which holds a short date and a short time.
        return localeTimeFormat.format(new Date(timeMillis));
    }

    public static Locale getLocale() {
        return locale;
    }

    public static Date parseDateTime(String text)
    {
        SimpleDateFormat sdf = compactDateTimeFormat;
        // Switches the shared compact format to strict parsing, so out-of-range fields such as
        // month 13 fail instead of rolling over. This stays in effect for all later users of that
        // format, including parseTimestamp and formatNow. Failures, null text included, are logged
        // and give null.
        sdf.getCalendar().setLenient(false);
        try {
            return sdf.parse(text);
        }
        catch (Exception ex) {
            FileLogger.logErrorToFileWithError("Sure", "Parsing datetime: '" + text + "'", ex);
            return null;
        }
    }

    public static Date parseDate(String text)
    {
        SimpleDateFormat sdf = compactDateFormat;
        // Same strict switch on the shared yyyyMMdd format, which compactDateAliasFormat also
        // uses.
        sdf.getCalendar().setLenient(false);
        try {
            return sdf.parse(text);
        }
        catch (Exception ex) {
            FileLogger.logErrorToFileWithError("Sure", "Parsing date: '" + text + "'", ex);
            return null;
        }
    }

    public static Calendar parseCalendar(String dateText) {
        // Null or empty text gives null. The date is read as yyyyMMdd, with the time at local
        // midnight.
        if (dateText == null || dateText.length() == 0)
            return null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(compactDateAliasFormat.parse(dateText));
            return cal;
        }
        catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Date parse error: " + dateText, ex);
            return null;
        }
    }

    public static Calendar parseTimeCalendar(String timeText) {
        // Reads HHmmss; the date fields come from the format's base date, not from today.
        if (timeText == null || timeText.length() == 0)
            return null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(compactTimeFormat.parse(timeText));
            return cal;
        } catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Time parse error: " + timeText, ex);
            return null;
        }
    }

    public static String reformatDate(String dateText) {
        // Turns YYYYMMDD text into DD/MM/YYYY. Null, empty or unparsable text gives "".
        if (dateText == null || dateText.length() == 0)
            return "";
        try {
            Date date = compactDateAliasFormat.parse(dateText);
            return displayDateFormat.format(date);
        }
        catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Date parse error: " + dateText, ex);
            return "";
        }
    }

    public static String reformatDateFormat(String dateText)
    {
        // Inverse of reformatDate: DD/MM/YYYY text becomes YYYYMMDD.
        if (dateText == null || dateText.length() == 0)
            return "";
        try {
            Date date = displayDateFormat.parse(dateText);
            return compactDateAliasFormat.format(date);
        }
        catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Date parse error: " + dateText, ex);
            return "";
        }
    }

    public static String reformatTime(String timeText) {
        // HHmmss becomes HH:mm with the seconds dropped, so "093015" gives "09:30".
        if (timeText == null || timeText.length() == 0)
            return "";
        try {
            Date date = compactTimeFormat.parse(timeText);
            return displayTimeFormat.format(date);
        }
        catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Time parse error: " + timeText, ex);
            return "";
        }
    }

    public static String reformatTimeFull(String timeText) {
        // HH:mm becomes HHmmss with "00" seconds, so "09:30" gives "093000".
        if (timeText == null || timeText.length() == 0)
            return "";
        try {
            Date date = displayTimeFormat.parse(timeText);
            return compactTimeFormat.format(date);
        }
        catch (ParseException ex) {
            FileLogger.logErrorWithError("Sure", "Time parse error: " + timeText, ex);
            return "";
        }
    }

    // Largest text size at which the text still fits into the given width
    public static float getMaxTextSize(String text, int maxWidth, Typeface typeface)
    {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
        // Starts at 6 and grows by 1 until the text is wider than maxWidth, then returns the
        // previous size. If sizes up to 18 fit and 19 does not, 18 is returned. Empty text returns
        // 6 at once; text too wide even at 6 returns 5.
        int size = 6;
        if (text.length() == 0)
            return size;
        while (true) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.width() > maxWidth) {
                size--;
                return size;
            }
            size++;
        }
    }

    // Without a reference bitmap, true when no pixel is black; otherwise true when both bitmaps are equal
    public static boolean isBitmapEmptyOrEqual(Bitmap bitmap, Bitmap reference)
    {
        // A null bitmap counts as empty.
        if (bitmap == null)
            return true;
        int width = bitmap.getWidth();
        int[] row = new int[width];
        if (reference == null) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                for (int x = 0; x < width; x++) {
                    // Only opaque pure black counts as ink. Any other color, including
                    // semi-transparent black, is treated as empty.
                    if (row[x] == 0xFF000000)
                        return false;
                }
            }
        }
        else {
            int refWidth = reference.getWidth();
            int[] refRow = new int[refWidth];
            // Bitmaps of different sizes are never equal.
            if (bitmap.getWidth() != reference.getWidth() || bitmap.getHeight() != reference.getHeight())
                return false;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                reference.getPixels(refRow, 0, reference.getWidth(), 0, y, reference.getWidth(), 1);
                if (width != refWidth)
                    return false;
                for (int x = 0; x < width; x++) {
                    if (row[x] != refRow[x])
                        return false;
                }
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static boolean hasEnoughStorage(boolean extra)
    {
        StatFs stat;
        long blockSize, availableBlocks;

        stat = new StatFs(getSureDir().getAbsolutePath());
        // The long getters exist from Android 4.3; older releases only have the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // Free bytes = block size × available blocks; for example 4096 × 12800 = 52,428,800 bytes,
        // exactly 50 MiB.
        long sysFree = blockSize * availableBlocks;

        stat = new StatFs(getRootDir());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        long extFree = blockSize * availableBlocks;

        FileLogger.logDebug("Sure", String.format("Sys free: %d, Ext free: %d", sysFree, extFree));
        return (sysFree >= 40 * 1024 * 1024 && extFree >= (extra ? 50 : 10) * 1024 * 1024);
    }

    public static void runGrantedCallback()
    {
        // Both slots are cleared before the callback runs. A callback that starts a new request
        // can therefore store fresh callbacks without having them wiped afterwards.
        ActionCallback callback = grantedCallback;
        deniedCallback = null;
        grantedCallback = null;
        if (callback != null)
            callback.run();
    }

    public static void runDeniedCallback()
    {
        ActionCallback callback;

        callback = deniedCallback;
        if (callback == null) {
            // When no denied callback was given, the granted callback runs even on denial.
            callback = grantedCallback;
        }
        deniedCallback = null;
        grantedCallback = null;
        if (callback != null)
            callback.run();
    }

    public static boolean requestPermission(
            final Activity activity,
            final String permission,
            final int requestCode,
            final ActionCallback onGrantedCallback,
            final ActionCallback onDeniedCallback)
    {
        return requestPermissions(activity, new String[] { permission }, requestCode, onGrantedCallback, onDeniedCallback);
    }

    public static boolean requestPermissions(
            final Activity activity,
            String[] permissions,
            final int requestCode,
            final ActionCallback onGrantedCallback,
            final ActionCallback onDeniedCallback)
    {
        // Clearing first drops callbacks left over from a request whose result never came back.
        deniedCallback = null;
        grantedCallback = null;

        // On Android 6+ this always returns true. If any permission is missing, the callbacks are
        // stored and the system dialog is shown; they run only when runGrantedCallback or
        // runDeniedCallback is called. If everything is already granted, the granted callback runs
        // at once.
        if (Sure.isMarshmallowOrLater()) {
            if (!hasPermissions(activity, permissions)) {
                grantedCallback = onGrantedCallback;
                deniedCallback = onDeniedCallback;
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            else {
                if (onGrantedCallback != null)
                    onGrantedCallback.run();
            }
            return true;
        }
        else {
            // Before Android 6, permissions are granted at install time. The granted callback runs
            // when they are held or when no denied callback exists; otherwise the denied callback
            // runs, and false is returned.
            if (hasPermissions(activity, permissions) || onDeniedCallback == null) {
                if (onGrantedCallback != null)
                    onGrantedCallback.run();
            }
            else {
                onDeniedCallback.run();
            }
            return false;
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions)
    {
        // Every permission must be granted; an empty array gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestCallLogPermission(Activity activity, ActionCallback onGrantedCallback)
    {
        // Only asked for when the manifest declares the permission
        if (isPermissionRequested(Manifest.permission.READ_CALL_LOG)) {
            // Each permission uses its own request code (location 0, storage 2, audio 3, call 4,
            // camera 5, phone state 6, call log 8), so the permission result can be told apart.
            return requestPermission(activity, Manifest.permission.READ_CALL_LOG, 0x8, onGrantedCallback, null);
        }
        else {
            // If the manifest does not declare READ_CALL_LOG, no dialog is shown and the granted
            // callback runs directly.
            if (onGrantedCallback != null)
                onGrantedCallback.run();
            return false;
        }
    }

    public static boolean requestLocationPermission(Activity activity, ActionCallback onGrantedCallback) {
        return requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 0, onGrantedCallback, null);
    }

    public static boolean requestStoragePermission(Activity activity, ActionCallback onGrantedCallback) {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0x2, onGrantedCallback, null);
    }

    public static boolean requestAudioPermission(Activity activity, ActionCallback onGrantedCallback) {
        return requestAudioPermissionWithCallbacks(activity, false, onGrantedCallback, null);
    }

    public static boolean requestAudioPermissionWithCallbacks(
            Activity activity,
            boolean force,
            ActionCallback onGrantedCallback,
            ActionCallback onDeniedCallback)
    {
        if (!force && permissionRequestPending) {
            if (onGrantedCallback != null)
                onGrantedCallback.run();
            return false;
        }

        // force bypasses the pending check and always asks again.
        permissionRequestPending = true;
        return requestPermission(activity, Manifest.permission.RECORD_AUDIO, 0x3, onGrantedCallback, onDeniedCallback);
    }

    public static boolean requestPhoneStatePermission(Activity activity, ActionCallback onGrantedCallback) {
        return requestPermission(activity, Manifest.permission.READ_PHONE_STATE, 6, onGrantedCallback, null);
    }

    public static boolean requestPhoneStatePermissionWithCallbacks(
            Activity activity,
            ActionCallback onGrantedCallback,
            ActionCallback onDeniedCallback)
    {
        return requestPermission(activity, Manifest.permission.READ_PHONE_STATE, 0x6, onGrantedCallback, onDeniedCallback);
    }

    public static boolean requestCallPhonePermission(Activity activity, ActionCallback onGrantedCallback, ActionCallback onDeniedCallback) {
        return requestPermission(activity, Manifest.permission.CALL_PHONE, 0x4, onGrantedCallback, onDeniedCallback);
    }

    public static boolean requestCameraPermission(Activity activity, ActionCallback onGrantedCallback) {
        return requestPermission(activity, Manifest.permission.CAMERA, 0x5, onGrantedCallback, null);
    }

    public static boolean hasAllPermissions() {
        return (hasLocationPermission() && hasStoragePermission() && hasMicPermission() && hasCameraPermission());
    }

    public static String makeSecretToken(String pass) {
        // Wraps the password in fixed text before and after it, encodes it with the platform
        // default charset, and returns FileHelper.md5Hex of those bytes. The same password always
        // yields the same token.
        return FileHelper.md5Hex((new String("<SALT_PREFIX>" + pass + "<SALT_SUFFIX>")).getBytes(), -1);
    }

    public static String sanitizeFileName(String fileName)
    {
        // Each of ? : " ' * | / \ < > becomes '_', and then outer whitespace is trimmed, so
        // "a/b:c?" gives "a_b_c_".
        return fileName.replaceAll("[?:\"'*|/\\\\<>]", "_").trim();
    }

    public static String truncateString(String text, int length)
    {
        // "abcdef" with 3 gives "abc"; shorter text comes back whole. A negative length throws.
        int len = Math.min(text.length(), length);
        return text.substring(0, len);
    }

    public static String sanitizeBackupName(String name)
    {
        // Empty names stay empty; anything else is sanitized and cut to 150 characters.
        if (name.length() == 0)
            return "";
        return truncateString(sanitizeFileName(name), 150);
    }

    public static String getBackupDir(String name)
    {
        String backupDir = dataDir + "backup/";
        // An empty name gives the backup root itself. Otherwise the sanitized name becomes one
        // subfolder, so "a/b" becomes the single folder "a_b".
        if (name.length() != 0) {
            backupDir += sanitizeBackupName(name) + "/";
        }
        new File(backupDir).mkdirs();
        return backupDir;
    }

    public static String buildBackupFileName(String folder, File file)
    {
        String fileName = file.getAbsolutePath();
        int pos1 = fileName.lastIndexOf('/');
        if (pos1 == -1)
            pos1 = 0;
        // The dot search starts at the last '/', so dots in directory names are ignored. The first
        // dot of the file name starts the suffix, which is kept after the timestamp.
        int pos2 = fileName.indexOf('.', pos1);
        int end = (pos2 == -1) ? fileName.length() : pos2;
        String newName;
        // With folder "bak", "/d/report.txt" gives "/d/bak/report_<now>.txt" and creates "/d/bak".
        // With an empty folder it gives "/d/report_<now>.txt". "a.tar.gz" becomes
        // "a_<now>.tar.gz".
        if (folder.length() > 0) {
            String backupName = fileName.substring(0, pos1) + "/" + folder;
            File backupFile = new File(backupName);
            backupFile.mkdirs();
            newName = backupFile.getAbsolutePath() + fileName.substring(pos1, end);
        }
        else {
            newName = fileName.substring(0, end);
        }
        newName += "_" + formatNow() + fileName.substring(end, fileName.length());
        return newName;
    }

    public static void runInBackgroundWithId(
            Activity activity,
            int messageRes,
            final BackgroundWork work,
            final ResultCallback onSuccessCallback) {
        runInBackground(activity, getStringRes(messageRes), work, onSuccessCallback);
    }

    public static void runInBackground(
            Activity activity,
            String title,
            final BackgroundWork work,
            final ResultCallback onCompleteCallback) {
        runTask(activity, title, work, onCompleteCallback, null);
    }

    // Runs the work under a TaskDialog progress dialog and passes on its Integer result. Negative
    // codes go to onErrorCallback when one is given; all other codes go to onSuccessCallback. A
    // cancelled task only shows a toast. Returns false only when the synchronous fallback below
    // throws.
    public static boolean runTask(
            Activity activity,
            String title,
            final BackgroundWork work,
            final ResultCallback onSuccessCallback,
            final ResultCallback onErrorCallback)
    {
        TaskDialog taskDialog = TaskDialog.createWithDialog(false, new TaskCallback()
        {
            @Override
            public void onTaskComplete(Activity activity, ProgressTask task) {
                if (task.isCancelled()) {
                    // The activity can be null at completion; cancellation is then silent.
                    if (activity != null) {
                        Toast.makeText(activity, getStringRes(R.string.task_cancelled), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    try {
                        Integer resultCode = task.get();
                        // A null result runs no callback.
                        if (resultCode == null)
                            return;
                        ResultCallback callback;
                        if (resultCode < 0 && onErrorCallback != null) {
                            if (resultCode >= 0)
                                return;
                            callback = onErrorCallback;
                            if (callback == null)
                                return;
                        }
                        else {
                            callback = onSuccessCallback;
                            if (callback == null)
                                return;
                        }
                        // The crash handler's custom tag goes along as extra context for the
                        // callback.
                        callback.onResult(activity, resultCode, CrashHandler.getCustomTag());
                    }
                    catch (Exception ex) {
                        FileLogger.logErrorWithError("Sure", "inBackground: On onTaskComplete", ex);
                    }
                }
            }
        });
        // Without a TaskDialog, the work runs synchronously on the calling thread, with the same
        // routing of codes to callbacks.
        if (taskDialog == null) {
            FileLogger.logError("Sure", "inBackground: Cannot create asyncTask");
            try {
                Integer resultCode = work.call();
                if (resultCode < 0 && onErrorCallback != null) {
                    if (resultCode >= 0)
                        resultCode = null;
                    if (resultCode != null)
                        onErrorCallback.onResult(activity, resultCode, CrashHandler.getCustomTag());
                }
                else if (onSuccessCallback != null) {
                    onSuccessCallback.onResult(activity, resultCode, CrashHandler.getCustomTag());
                }
            }
            catch (Exception ex) {
                FileLogger.logErrorWithError("Sure", "inBackground: On manual run", ex);
                return false;
            }
            return true;
        }

        ProgressTask task = new ProgressTask(title, title)
        {
            @Override
            protected Integer doInBackground(Void... voids)
            {
                try {
                    return work.call();
                }
                catch (Exception ex) {
                    FileLogger.logErrorWithError("Sure", "inBackground: On doInBackground", ex);
                    // Any exception in the work becomes -20, so it reaches onErrorCallback like
                    // any other negative code.
                    return -20;
                }
            }
        };
        try {
            taskDialog.start(activity, task, true);
        }
        catch (Exception ex2) {
            // A failure to start is only logged; the method still returns true.
            FileLogger.logErrorWithError("Sure", "inBackground: On setupTask", ex2);
        }
        return true;
    }

    public static void openDataUsageSettings(Context context)
    {
        Intent intent;

        // Above Android 4.0.3 this opens the Settings app's data usage screen by class name, with
        // NEW_TASK so non-activity contexts can start it. Otherwise it opens the general wireless
        // settings. startActivity throws if the named screen does not exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        context.startActivity(intent);
    }

    public static void openLocationSettings(Context context)
    {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openAppSettings(Context activity)
    {
        // Opens this app's details page on Android 6+ only; earlier releases do nothing.
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the
        // recents list.
        if (isMarshmallowOrLater()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getAppInstance().getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    public static boolean fileExists(String fileName)
    {
        File file = new File(fileName);
        return file.exists();
    }

    public static void copyRawResource(int resId, String dst)  throws IOException
    {
        // Copies the raw resource to dst in 8048-byte chunks, replacing any existing content. Both
        // streams are closed in the finally block even if the copy fails.
        InputStream in = appInstance.getResources().openRawResource(resId);
        FileOutputStream out = new FileOutputStream(dst);
        out.getChannel().truncate(0);

        byte[] buff = new byte[8048];
        int read;

        try {
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }

    public static void copyRawResourceIfMissing(int resId, String dst)  throws IOException
    {
        // An existing dst is kept untouched, whatever it contains.
        if (Sure.fileExists(dst))
            return;

        Sure.copyRawResource(resId, dst);
    }

    public static String[] splitString(String text, String delimiter)
    {
        // String.split on empty text would give [""]; this gives an empty array instead. The
        // delimiter is a regular expression, so characters like '|' or '.' must be escaped.
        if (text.length() == 0)
            return new String[0];
        return text.split(delimiter);
    }

    public static byte[] intToBytes(int a) {
        // Big-endian: 300 gives {0, 0, 1, 44}. readInt reverses this.
        return new byte[]{(byte) (a >>> 24), (byte) (a >>> 16), (byte) (a >>> 8), (byte) a};
    }

    public static int readInt(byte[] buff, int pos)
    {
        // Bytes are sign-extended when widened to int, so each step masks off everything but that
        // byte's own 8 bits. {0, 0, 1, 44} gives 256 + 44 = 300, and four 0xFF bytes give -1.
        // Needs pos + 3 to be inside buff.
        int result = buff[pos];
        result = (result << 24) & 0xFFFFFF00;
        result |= (buff[pos + 1]) << 16 & 0x00FF0000;
        result |= (buff[pos + 2]) << 8 & 0x0000FF00;
        result |= (buff[pos + 3]) & 0x000000FF;
        return result;
    }

    public static File createFile(String fileName) {
        // Creates an empty file in the sure directory, or keeps an existing one. An IOException is
        // printed and the File is returned anyway, so the return value cannot show whether
        // creation failed.
        File file = null;
        try {
            file = new File(getSureDir().getAbsolutePath() + "/" + fileName);
            file.createNewFile();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        return file;
    }

    public static boolean hasSubscriberId() {
        // False without READ_PHONE_STATE, without a telephony manager, or when no subscriber id is
        // reported.
        if (!hasPhoneStatePermission())
            return false;
        return getTelephonyManager() != null && getTelephonyManager().getSubscriberId() != null;
    }

    public static byte getBatteryLevel()
    {
        // Registering with a null receiver just returns the last sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent batteryIntent = appInstance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1)
            return -1;

        // Percent with integer division: level 45 on scale 50 gives 90. Both extras must be
        // present, or -1 is returned above.
        return (byte)((level * 100) / scale);
    }

    public static File getSureDir() {
        File sureDir = new File(appInstance.getFilesDir() + "/sure/");
        // If the path exists as a plain file, it is deleted first so the directory can take its
        // place.
        if (!sureDir.exists() || !sureDir.isDirectory()) {
            sureDir.delete();
            sureDir.mkdirs();
        }
        return sureDir;
    }

    @TargetApi(26)
    private static void createNotificationChannel(String channelId)
    {
        // Low importance shows the notification without sound. Creating a channel id that already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Field Forms";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Register the channel with the system
            NotificationManager notificationManager = appInstance.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @SuppressLint("NewApi")
    public static Notification buildNotification(Context context, String channelId) {
        Notification notification;
        createNotificationChannel(channelId);

        Intent fullScreenIntent = new Intent(context, SureFormsList.class);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullScreenIntent, PendingIntent.FLAG_IMMUTABLE);

        notification = new Notification.Builder(context, channelId)
                .setContentTitle(getStringRes(R.string.notification_title))
                .setContentText(getStringRes(R.string.notification_message))
                .setContentIntent(fullScreenPendingIntent)
                .build();
        return notification;
    }

    // Current time from the last SNTP answer, else from the last GPS/network fix; 0 when neither is known
    public static long getActualTime() {
        if (ntpCachedTime != 0)
            return ntpCachedTime + SystemClock.elapsedRealtime() - ntpCachedElapsed;
        return LocationTracker.getLocationAge();
    }

    public static boolean isNetworkAvailable() {
        return NetworkChecker.isConnected(appInstance);
    }

    // Queries the NTP server named in settings on a separate thread, because Android refuses
    // network access on the main thread. The thread is joined at once, so the caller waits for the
    // whole attempt. The result comes from a fresh SNTP answer, else the cached one projected
    // forward, else LocationTracker.getLocationAge, else 0.
    public static long syncTimeWithNtp()
    {
        SntpClient sntpClient = new SntpClient();
        // Reset so a failed attempt with no fallback returns 0 instead of an older value.
        ntpTime = 0;

        final Thread networkThread = new Thread() {
            @Override
            public void run() {
                String message;

                if (sntpClient.requestTime(settings.getNtpServer(), 2000)) {
                    // NTP time at the reference moment plus the uptime since then. With the
                    // reference at 10,000 ms uptime and uptime now 10,250 ms, the result is NTP
                    // time + 250.
                    long now = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();

                    ntpTime = now;
                    // Only a successful answer updates the cache; failures keep the previous one.
                    ntpCachedTime = sntpClient.getNtpTime();
                    ntpCachedElapsed = sntpClient.getNtpTimeReference();
                    message = "SNTP time: " + Sure.formatDateTimeMillis(ntpTime);
                }
                else {
                    FileLogger.logError("Sure", "SNTP request failed");
                    if (ntpCachedTime != 0) {
                        ntpTime = ntpCachedTime + SystemClock.elapsedRealtime() - ntpCachedElapsed;
                        message = "Cached SNTP time: " + Sure.formatDateTimeMillis(ntpTime);
                    }
                    else {
                        ntpTime = LocationTracker.getLocationAge();
                        if (ntpTime == 0) {
                            message = "No GPS/Network time";
                        }
                        else {
                            message = "GPS/Network time: " + Sure.formatDateTimeMillis(ntpTime);
                        }
                    }
                }
                FileLogger.logInfo("Sure", message);
            }
        };

        networkThread.start();

        try {
            networkThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return ntpTime;
    }

    @SuppressLint("NewApi")
    public static void updateTrackerService(Context context, boolean force)
    {
        Intent intent = new Intent(context, LocationService.class);
        if (force || !settings.isTrackerEnabled()) {
            settings.setTrackerNextLocationTime(0);
            if (isJobSchedulerUsed()) {
                JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                scheduler.cancelAll();
            }
            else {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // The same kind of PendingIntent as scheduleLocationJob made, or none is found
                PendingIntent pendingIntent = (isOreoOrLater()) ?
                        PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                // FLAG_NO_CREATE yields null when no matching pending intent exists, and then
                // there is nothing to cancel.
                if (pendingIntent != null) {
                    FileLogger.logInfoToFile("Sure", "Removing tracker service alarm");
                    alarmManager.cancel(pendingIntent);
                }
                if (isServiceRunning(context, LocationService.class)) {
                    FileLogger.logInfoToFile("Sure", "Stopping tracker service");
                    boolean stopped = context.stopService(intent);
                    if (stopped)
                        FileLogger.logInfoToFile("Sure", "Stopped tracker service");
                }
            }
        }

        if (settings.isTrackerEnabled()) {
            if (LocationTracker.isSecurityBlocked()) {
                FileLogger.logError("Sure", "Cannot start tracker service: GPS is disabled for the app");
            }
            else {
                try {
                    // A copy: the alarm's intent must not get the "manual" extra put on the one below
                    scheduleLocationJob(context, new Intent(intent));
                    if (!isJobSchedulerUsed()) {
                        FileLogger.logDebug("Sure", "Starting tracker service manually");
                        // Besides the scheduled alarm, the service starts right away with the
                        // "manual" extra, as a foreground service when isOreoOrLater holds.
                        ComponentName component = (isOreoOrLater()) ?
                                context.startForegroundService(intent.putExtra("manual", true)) :
                                context.startService(intent.putExtra("manual", true));
                        if (component == null) {
                            FileLogger.logError("Sure", "Failed to start tracker service");
                        }
                    }
                } catch (Exception ex) {
                    FileLogger.logErrorWithError("Sure", "On starting tracker service", ex);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static void scheduleLocationJob(Context context, Intent intent)
    {
        int schedule = settings.getTrackerSchedule();
        // Minutes to milliseconds: 15 gives 900,000 ms.
        long repeatTime = schedule * 60 * 1000L;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        // With a 15-minute schedule at 10:07:42, seconds go to 0, 7 % 15 = 7 minutes are taken off
        // to reach 10:00, and 15 are added, giving 10:15. The current milliseconds are kept.
        cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % schedule));
        cal.add(Calendar.MINUTE, schedule);

        if (isJobSchedulerUsed()) {
            JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName componentName = new ComponentName(context, LocationJob.class);

            JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
            builder.setMinimumLatency(1);
            builder.setOverrideDeadline(1);

            int resultCode = scheduler.schedule(builder.build());
            if (resultCode != JobScheduler.RESULT_SUCCESS) {
                FileLogger.logError("Sure", "Error scheduling immediate location job");
            }
            else {
                FileLogger.logDebug("Sure", "Scheduled immediate Location Job");
            }

            builder = new JobInfo.Builder(2, componentName);
            builder.setPeriodic(repeatTime < 900000L ? 900000L : repeatTime);
            resultCode = scheduler.schedule(builder.build());
            if (resultCode != JobScheduler.RESULT_SUCCESS) {
                FileLogger.logError("Sure", "Error scheduling Location Job");
            }
            else {
                FileLogger.logDebug("Sure", "Scheduled Location Job");
            }
        }
        else {
            FileLogger.logDebug("Sure", "Schedule location on " + Sure.formatDateTime(cal.getTime()));
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 and the same service intent match the lookup in updateTrackerService.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent pendingIntent = (isOreoOrLater()) ?
                    PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6+, setAndAllowWhileIdle fires once, even in Doze, and sets no
                // repeat. Before that, setRepeating repeats every repeatTime.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }
            else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), repeatTime, pendingIntent);
            }
        }
        settings.setTrackerNextLocationTime(cal.getTimeInMillis());
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8, getRunningServices reports only the caller's own services, which covers
        // this app's LocationService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email)
    {
        // Null gives false; otherwise the platform's EMAIL_ADDRESS pattern must match the whole
        // string.
        if (email == null)
            return false;
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    public static boolean isValidPhoneNumber(String number)
    {
        if (number == null)
            return false;
        // Only 6 to 13 characters pass, and then PhoneNumberUtils.isGlobalPhoneNumber must accept
        // the number.
        if (number.length() < 6 || number.length() > 13)
            return false;
        return PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    public static TelephonyManager getTelephonyManager()
    {
        try {
            // Fetched once and reused; any exception is printed and gives null.
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) appInstance.getSystemService(Context.TELEPHONY_SERVICE);
            }
            return telephonyManager;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean placeCall(TelephonyManager tm, Activity activity, String phoneNumber)
    {
        try {
            // Refuses, with a toast, when there is no manager or no line-1 number. ACTION_CALL
            // dials without a confirmation screen and needs CALL_PHONE.
            if (tm == null || tm.getLine1Number() == null) {
                Toast.makeText(activity, getStringRes(R.string.cant_make_call), Toast.LENGTH_SHORT).show();
                return false;
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            activity.startActivity(callIntent);
            return true;
        }
        catch (ActivityNotFoundException a) {
            Toast.makeText(activity, getStringRes(R.string.cant_make_call), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean isDialable(String mNumber) {
        // Every character must be one DialerKeyListener accepts. An empty string passes.
        for (int i = 0, len = mNumber.length(); i < len; i++) {
            char c = mNumber.charAt(i);
            int j;

            for (j = 0; j < DialerKeyListener.CHARACTERS.length; j++) {
                if (c == DialerKeyListener.CHARACTERS[j]) {
                    break;
                }
            }
            if (j >= DialerKeyListener.CHARACTERS.length) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static void setTimePicker(TimePicker timePicker, int hh, int mm, int interval)
    {
        // Android 6 added setHour and setMinute; older releases use the current-hour and
        // current-minute setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hh);
            timePicker.setMinute(mm);
        } else {
            timePicker.setCurrentHour(hh);
            timePicker.setCurrentMinute(mm);
        }
    }

    public static Drawable scaleDrawable(Drawable drawable, float scaleFactor)
    {
        // Anything that is not a BitmapDrawable is returned unchanged.
        if (!(drawable instanceof BitmapDrawable))
            return drawable;

        Bitmap b = ((BitmapDrawable)drawable).getBitmap();
        int sizeX = Math.round(drawable.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(drawable.getIntrinsicHeight() * scaleFactor);
        // Sizes are rounded from intrinsic size × factor, so 48x48 at 1.5 becomes 72x72. filter
        // false means no smoothing.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        return new BitmapDrawable(appInstance.getResources(), bitmapResized);
    }

    public PowerManager.WakeLock acquireWakeLock() {
        // Created once and reused. It is returned without being acquired, so the caller must call
        // acquire. ACQUIRE_CAUSES_WAKEUP turns the screen on at that moment.
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeLock;
    }
}
