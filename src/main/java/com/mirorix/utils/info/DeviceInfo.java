package com.mirorix.utils.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.mirorix.utils.Connectivity;
import com.mirorix.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static getters for device, locale, telephony, screen and hardware values. Most log what they
 * return and, on a null Context, log a stack trace and return a fallback (empty string, -1, 0 or
 * false) rather than throw.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceInfo {
    public static final String TAG = "SSDLOG-utils-device-info";

    // Receives a String from the advertising id request and a Boolean from the limit ad tracking
    // request. It is called on the worker thread, not the main thread.
    public interface Callback {
        void onResult(Object result);
    }

    // Written by the prepare methods on background threads; volatile so the getters see the stored
    // value. Both stay null until the matching thread has finished.
    private static volatile Boolean isLimitAdTrackingEnabled;
    private static volatile String advertisingId;

    public static boolean isThreadIsMain(){
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Returns WebView UserAgent
     * Note: This method must be called in MAIN/UI Thread (in order to have WEB_VIEW)
     * @param context The Context for getting UA
     * @return String UserAgent (may be empty)
     */
    public static String getWebViewUA(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }

        // A WebView must be created on the thread that owns the main looper, so other threads get
        // an empty string. Each call builds a new WebView.
        if (isThreadIsMain()) {
            String userAgent = new WebView(context).getSettings().getUserAgentString();
            Logger.d(TAG, "WebView useragent = " + userAgent);
            return userAgent;
        } else {
            Logger.e(TAG,"", new Exception("You must call this method only from Main thread"));
            return "";
        }
    }

    /**
     * Returns default system LOCALE
     * @return String locale (may be empty)
     */
    public static String getDefaultLocale() {
        // For example "en_US" becomes "en-US".
        String locale = Locale.getDefault().toString().replace("_", "-");
        Logger.d(TAG, "Default locale = " + locale);
        return locale;
    }

    /**
     * Returns default country name of the system
     * @return String country name (may be empty)
     */
    public static String getDefaultCountryName() {
        String countryName =  Locale.getDefault().getDisplayCountry(Locale.US);
        Logger.d(TAG, "Default country name = " + countryName);
        return countryName;
    }

    /**
     * Returns default country code of the system
     * @return String country code (may be empty)
     */
    public static String getDefaultCountryCode() {
        String countryCode = Locale.getDefault().getCountry();
        Logger.d(TAG, "Default country code = " + countryCode);
        return countryCode;
    }

    /**
     * Returns default language of the system
     * @return String language (may be empty)
     */
    public static String getDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        Logger.d(TAG, "Default language = " + language);
        return language;
    }

    /**
     * Returns default ISO3 country code of the system
     * @return String ISO3 country code (may be empty)
     */
    public static String getDefaultISO3CountryCode() {
        String code = Locale.getDefault().getISO3Country();
        Logger.d(TAG, "Default ISO3 country code = " + code);
        return code;
    }

    /**
     * Returns default ISO3 language of the system
     * @return String ISO3 language (may be empty)
     */
    public static String getDefaultISO3Language() {
        String language =  Locale.getDefault().getISO3Language();
        Logger.d(TAG, "Default ISO3 language = " + language);
        return language;
    }

    /**
     * Returns OS version of the device
     * @return String Android OS version
     */
    public static String getDeviceOsVersion() {
        String version = Build.VERSION.RELEASE;
        Logger.d(TAG, "Device os version = " + version);
        return version;
    }

    /**
     * Returns device manufacture
     * @return String device manufacture
     */
    public static String getDeviceManufacture() {
        String manufacture = Build.MANUFACTURER;
        Logger.d(TAG, "Device manufacturer = " + manufacture);
        return manufacture;
    }

    /**
     * Returns device model
     * @return String device model
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        Logger.d(TAG, "Device model = " + model);
        return model;
    }

    /**
     * Returns device product
     * @return String device product
     */
    public static String getDeviceProduct() {
        String product = Build.PRODUCT;
        Logger.d(TAG, "Device product = " + product);
        return product;
    }

    /**
     * Returns OS API-version of the device
     * @return int device API version
     */
    public static int getDeviceApiVersion() {
        int apiVersion = Build.VERSION.SDK_INT;
        Logger.d(TAG, "Device API version = " + apiVersion);
        return apiVersion;
    }

    /**
     * Returns device serial number
     * @return String device serial number (may be empty)
     */
    public static String getDeviceSerial() {
        String serial = "";
        try {
            // Read by reflection; the argument to get is ignored because SERIAL is static. Any
            // failure leaves the empty string.
            Field deviceSerial = Build.class.getDeclaredField("SERIAL");
            serial = (String) deviceSerial.get(String.class);
        } catch (Exception e) {
            Logger.e(TAG, "Error occurred while getting device serial number", e);
        }
        Logger.d(TAG, "Device serial number = " + serial);
        return serial;
    }

    /**
     * Returns default timezone ID
     * @return String timezone ID (may be empty)
     */
    public static String getDeviceTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        String tz_id = "";
        if (tz != null) {
            tz_id = tz.getID();
        }
        Logger.d(TAG, "Device timezone ID = " + tz_id);
        return tz_id;
    }

    /**
     * Returns default timezone offset formatted as "+hh:mm"
     * @return String timezone offset as "+hh:mm" (may be "null")
     */
    public static String getDeviceTimeZoneOffset() {
        // The "Z" pattern gives an offset such as "+0530".
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
        String formattedZ = null;
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            sdf.setTimeZone(tz);
            formattedZ = sdf.format(new Date());
        }
        if (formattedZ != null) {
            // Inserts a colon, so "+0530" becomes "+05:30". Any other shape returns the text
            // "null", not a null reference.
            if (!formattedZ.contains(":") && formattedZ.length() == 5) {
                formattedZ = formattedZ.substring(0, 3) + ":" + formattedZ.substring(3, 5);
            } else {
                formattedZ = "null";
            }
        }
        return formattedZ;
    }

    /**
     * Returns System USER AGENT (get it from System.getProperty("http.agent") method)
     * @return String useragent (may be empty)
     */
    public static String getSystemUserAgent() {
        // May be null when the property is not set.
        String ua = System.getProperty("http.agent");
        Logger.d(TAG, "System UA = " + ua);
        return ua;
    }

    /**
     * Returns AndroidId
     * @param context The Context for getting AndroidId
     * @return Android ID (may be empty)
     */
    public static String getAndroidId(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.d(TAG, "android id = " + androidId);
        return androidId;
    }

    /**
     * Returns AdvertisingId (using com.google.android.gms.ads.identifier.AdvertisingIdClient class)
     * Note: This method must be called in background/NON Main/NON UI Thread (this method may block current Thread)
     * @param context The Context for getting AdvertisingId
     * @return AdvertisingId (may be empty)
     */
    public static String getAdvertisingId(Context context) {
        if (context==null) {
            Logger.e(TAG, "", new Exception("Context must not be null"));
            return "";
        }
        // The underlying call can block, so the main thread is turned away with an empty string.
        if (isThreadIsMain()) {
            Logger.e(TAG,"", new Exception("You must call this method only from NON Main thread"));
            return "";
        }
        String adId = "";
        try {
            // Play services classes are looked up by name, so this class loads without them; if
            // they are absent or the call fails, the empty string is returned.
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?> advertisingIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, hence the null receiver.
            Object advertisingIdInfoObject = getAdvertisingIdInfoMethod.invoke(null, context);

            Method getIdMethod = advertisingIdInfoClass.getMethod("getId");
            adId = (String) getIdMethod.invoke(advertisingIdInfoObject);
        } catch (Exception ex) {
            Logger.e(TAG,"Error while getting advertising ID", ex);
        }
        Logger.d(TAG, "Advertising id = " + adId);
        return adId;
    }

    /**
     * Asynchronously Returns AdvertisingId (using com.google.android.gms.ads.identifier.AdvertisingIdClient class)
     * Note: Does not block current Thread
     * @param context The Context for getting AdvertisingId
     * @param callback Called on result
     */
    public static void getAdvertisingId(final Context context, final Callback callback) {
        if (context == null || callback == null) {
            Logger.w(TAG,"", new Exception("Incorrect params"));
            return;
        }
        // Each call starts its own thread. The callback runs on that thread, so UI work in it must
        // be posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(getAdvertisingId(context));
            }
        }).start();
    }

    /**
     * Returns isLimitAdTrackingEnabled flag from AdvertisingIdClient
     * Note: This method must be called in background/NON Main/NON UI Thread (this method may block current Thread)
     * @param context The Context for getting info
     * @return isLimitAdTrackingEnabled flag from AdvertisingIdClient
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return false;
        }
        if (isThreadIsMain()) {
            Logger.e(TAG,"", new Exception("You must call this method only from Main thread"));
            return false;
        }
        boolean limitAdTracking = false;
        // Same reflective path as getAdvertisingId; any failure leaves false.
        try {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class<?> advertisingIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object advertisingIdInfoObject = getAdvertisingIdInfoMethod.invoke(null, context);

            Method isLimitAdTrackingEnabledMethod = advertisingIdInfoClass.getMethod("isLimitAdTrackingEnabled");
            // A null result fails the unboxing, which is caught and leaves false.
            limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfoObject);
        } catch (Exception ex) {
            Logger.e(TAG,"Error while getting LIMIT TRACKING ENABLED flag",ex);
        }
        Logger.d(TAG, "isLimitAdTrackingEnabled flag = " + limitAdTracking);
        return limitAdTracking;
    }

    /**
     * Asynchronously returns isLimitAdTrackingEnabled flag from AdvertisingIdClient
     * Note: Does not block current Thread
     * @param context The Context for getting info
     * @param callback Called on result
     */
    public static void isLimitAdTrackingEnabled(final Context context, final Callback callback) {
        if (context == null || callback == null) {
            Logger.w(TAG,"", new Exception("Incorrect params"));
            return;
        }
        // One new thread per call; the callback gets a Boolean on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(isLimitAdTrackingEnabled(context));
            }
        }).start();
    }

    /**
     * Returns device orientation
     * @return Configuration.ORIENTATION_LANDSCAPE - 2; Configuration.ORIENTATION_PORTRAIT - 1
     *         Configuration.ORIENTATION_SQUARE - 3; Configuration.ORIENTATION_UNDEFINED - 0
     */
    public static int getOrientation(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Returns system time (Unix timestamp / milliseconds)
     * @return long Unix timestamp / milliseconds
     */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns Touch input state
     * @return If this device supports touchscreen
     */
    public static boolean isTouchSupport(Context context) {
        if (context == null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Returns GSM Location Area Code (LAC)
     * @param context The Context for getting LAC
     * @return -1 if the location area is not available
     */
    public static int getLac(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        int lac = -1;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The cast to GsmCellLocation is made only for GSM phones. Any other phone type, a missing
        // telephony service or no cell location gives -1.
        if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gsmCellLoc = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmCellLoc!=null) {
                lac = gsmCellLoc.getLac();
            }
        }
        return lac;
    }

    /**
     * Returns GSM CELL ID (CID)
     * @param context The Context for getting CELL ID
     * @return -1 if the location area is not available
     */
    public static int getCellId(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        int cid = -1;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Same guards as getLac, with -1 as the fallback.
        if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gsmCellLoc = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmCellLoc!=null) {
                cid = gsmCellLoc.getCid();
            }
        }
        return cid;
    }

    /**
     * Returns CARRIER NAME
     * @param context The Context for getting operator name
     * @return CARRIER NAME
     */
    public static String getCarrierName(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }
        String carrierName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            carrierName = telephonyManager.getNetworkOperatorName();
        }
        return carrierName;
    }

    /**
     * Return operator id (MCC+MNC)
     * @param context The Context for getting network operator
     * @return operator id string
     */
    public static String getNetworkOperator(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }
        String operator = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            operator = telephonyManager.getNetworkOperator();
        }
        return operator;
    }

    /**
     * Returns MCC
     * @param context The Context for getting network operator
     * @return MCC (may be empty)
     */
    public static String getMcc(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }
        String networkOperator = getNetworkOperator(context);
        // The operator id is the 3 digit MCC followed by the MNC, so "310260" gives "310". Ids of
        // 4 characters or fewer fall back to the configuration MCC as decimal text, "0" when it is
        // undefined.
        String mcc = networkOperator.length() > 4 ? networkOperator.substring(0, 3) : "";
        if (mcc.length()==0) {
            mcc = "" + context.getResources().getConfiguration().mcc;
        }
        return mcc;
    }

    /**
     * Returns MNC
     * @param context The Context for getting network operator
     * @return MNC (may be empty)
     */
    public static String getMnc(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return "";
        }
        String networkOperator = getNetworkOperator(context);
        // Everything after the first three characters: "310260" gives "260", "23415" gives "15".
        // The fallback works as in getMcc.
        String mnc = networkOperator.length() > 4 ? networkOperator.substring(3) : "";
        if (mnc.length()==0) {
            mnc = "" + context.getResources().getConfiguration().mnc;
        }
        return mnc;
    }

    /**
     * Returns Screen Width in pixels
     * @param context The Context for getting info
     * @return Screen Width in pixels
     */
    public static int getScreenWidth(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            // -1 marks a null context for all the screen getters.
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Returns Screen Height in pixels
     * @param context The Context for getting info
     * @return Screen Height in pixels
     */
    public static int getScreenHeight(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Returns Screen Density as density dpi
     * @param context The Context for getting info
     * @return density dpi (240 = DENSITY_HIGH, 320 = DENSITY_XHIGH, 480 = DENSITY_XXHIGH, 640 = DENSITY_XXXHIGH)
     */
    public static int getDensityDpi(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Returns Screen Density as Logical density of the display (float)
     * @param context The Context for getting info
     * @return Logical density of the display (dpi/160, .75 - LDPI, 1 - MDPI, 1.5 - HDPI, 2 - XHDPI)
     */
    public static float getDensity(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns if the device is tablet or not
     * @param context The Context for getting info
     * @return if the device is tablet or not
     */
    public static boolean isTablet(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return false;
        }
        // Only the size bits are compared; LARGE and XLARGE both count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns Connection Type (ConnectivityManager.TYPE_MOBILE/TYPE_WIFI/-1[NO_CONNECTION])
     * @param context The Context for getting info
     * @return Connection Type (ConnectivityManager.TYPE_MOBILE/TYPE_WIFI/-1[NO_CONNECTION])
     */
    public static int getConnectionType(Context context) {
        if (context==null) {
            Logger.e(TAG,"", new Exception("Context must not be null"));
            return -1;
        }
        // -1 when there is no network info, otherwise a ConnectivityManager type constant.
        NetworkInfo ni = Connectivity.getNetworkInfo(context);
        if (ni == null) {
            Logger.w(TAG,"Connection not available!");
            return -1;
        }
        int type = ni.getType();
        Logger.d(TAG, "Connection type = " + type);
        return type;
    }

    // Fetches in the background into the cached field; read it later with
    // getPreparedAdvertisingId. A null context or any failure stores the empty string.
    public static void prepareAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                advertisingId = getAdvertisingId(context);
                Logger.d(TAG, "AdvertisingId successfully received = " + advertisingId);
            }
        }).start();
    }

    // Same for the flag. Failures store false, so a stored false does not prove the flag was read.
    public static void prepareIsLimitTrackingEnabledFlag(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLimitAdTrackingEnabled = isLimitAdTrackingEnabled(context);
                Logger.d(TAG, "isLimitAdTrackingEnabled flag successfully received = " + isLimitAdTrackingEnabled);
            }
        }).start();
    }

    // Null until the thread started by prepareIsLimitTrackingEnabledFlag has stored a result.
    public static Boolean getPreparedIsLimitAdTrackEnabledFlag() {
        return isLimitAdTrackingEnabled;
    }

    // Null until the thread started by prepareAdvertisingId has stored a result.
    public static String getPreparedAdvertisingId() {
        return advertisingId;
    }

    public static int getMaxCPUFreq() {
        int result = 0;
        // Each line holds a frequency in kHz and the time spent at it.
        try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {
            String line;
            while ((line = reader.readLine())!=null) {
                String[] timeInState = line.split("\\s+");
                // Lines with zero time are skipped; "1512000 340" gives 1512 MHz.
                if (Integer.parseInt(timeInState[1]) > 0) {
                    // keep the highest frequency (in MHz) that has been used
                    int thisFreq = Integer.parseInt(timeInState[0]) / 1000;
                    if (thisFreq > result) result = thisFreq;
                }
            }
        } catch (IOException ex) {
            Logger.e(TAG, "", ex);
        }
        // 0 when the file cannot be read or no frequency was used.
        return result;
    }

    public static int getNumCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Only "cpu" followed by digits matches, so entries such as cpufreq and cpuidle
                // are not counted.
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception ex) {
            // Also covers listFiles returning null when the directory cannot be read, which makes
            // files.length throw.
            return 0;
        }
    }

    public static int getTotalRAM() {
        RandomAccessFile reader = null;
        double totalRam = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, which holds the MemTotal figure in kB.
            String line = reader.readLine();

            // Get the last number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String value = "";
            // Keeps the last run of digits: "MemTotal: 3868000 kB" gives "3868000".
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // With no digits the empty string fails to parse and the result stays 0.
            totalRam = Double.parseDouble(value);
            // kB to MB: 3868000 / 1024 = 3777.3, cut to 3777 by the int cast on return.
            totalRam = totalRam / 1024;
        } catch (Exception ex) {
            Logger.d(TAG, "", ex);
        } finally {
            try {
                if (reader!=null) {
                    reader.close();
                }
            } catch (Exception ex) {
                Logger.d(TAG, "", ex);
            }
        }
        return (int) totalRam;
    }
}
