/*
 * Gathers device, locale, network and advertising-id attributes once into a lazily created
 * singleton and serves them through getters for event parameters. The constructor runs one RxJava
 * chain. Its steps up to the flatMap run on the caller's thread; the advertising-id lookup moves
 * to a new thread, so gaid, limitAdTrackingEnabled and carrierName are filled after getInstance
 * returns. When the chain ends it sends true to BeMetrics.eventParamsInit; on an error it only
 * logs, and that signal is not sent. The static context, reassigned by every getInstance call,
 * serves the live lookups for connection type, orientation and country.
 */
package com.obrinex.bemetrics;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.mirorix.utils.SharedPreferenceUtils;
import com.mirorix.utils.Logger;
import com.mirorix.utils.Strings;
import com.mirorix.utils.info.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

class GeneralEventsParameters {

    static final String TAG = "bemetrics-di";
    private static final String ERR_ID = "00000000-0000-0000-0000-000000000000";
	@SuppressLint("StaticFieldLeak")
    private static volatile GeneralEventsParameters instance = null;
	@SuppressLint("StaticFieldLeak")
    private static Context context;

    private String deviceId;
    private String gaid;
    private String model;
    private String manufacture;
    private String osVersion;
    private String locale;
    private float timezoneOffset;
    private String timezoneId;
    private String country;
    private String connectionType;
    private String deviceName;
    private String carrierName;
    private int width;
    private int height;
    private String androidId;
    private String bundle;
    private boolean limitAdTrackingEnabled;

    private enum Orientation {portrait, landscape, square, undefined}

	private enum ConnectionType {
		wifi("wifi"), mobile("wwan"), ethernet("ethernet"), no_connection("no_connection"),
		unknown("unknown");

		String name;

		ConnectionType(String name) {
            this.name = name;
        }
	}

	/**
	 * The context is replaced on every call, even once the instance exists. The second null check
	 * inside the lock stops two threads that both saw null from building two instances.
	 */
	public static GeneralEventsParameters getInstance(Context c) {
		context = c;
		if (instance == null) {
			synchronized (GeneralEventsParameters.class){
				if (instance == null) {
					instance = new GeneralEventsParameters(context);
				}
			}
		}
		return instance;
	}

	public static long getSystemTimeInSeconds() {
		return System.currentTimeMillis()/1000;
	}

	public static String getSystemTimeInSecondsString() {
		return String.valueOf(getSystemTimeInSeconds());
	}

	public static long getSystemTimeInMilliSeconds() {
		return System.currentTimeMillis();
	}

	public static String getSystemTimeInMilliSecondsString() {
		return String.valueOf(getSystemTimeInMilliSeconds());
	}

	public static String getConnectionType() {
		// The value stays -1 when the lookup throws, for example when getActiveNetworkInfo returns
		// null and the chained getType call fails. That case maps to no_connection.
		int type = -1;
		try {
			type = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType();
		} catch (Exception e) {
			Log.d(TAG, "", e);
		}

		ConnectionType result;
		switch (type) {
			case ConnectivityManager.TYPE_WIFI:
				result = ConnectionType.wifi;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				result = ConnectionType.mobile;
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				result = ConnectionType.ethernet;
				break;
			case -1:
				result = ConnectionType.no_connection;
				break;
			default:
				result = ConnectionType.unknown;
		}

		// The name field is the reported label, so mobile yields "wwan".
		return result.name;
	}

	public String getDeviceName() {
		try {
			// Hidden system properties API, reached via reflection
			@SuppressLint("PrivateApi")
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			// The looked-up get method is static, so the receiver passed to invoke is ignored. A
			// null result or any exception gives an empty string.
			Object device = get.invoke(new Object(), "ro.product.device");
			return device != null ? (String) device : "";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getGaidId() {
	    return gaid;
    }

    public String getModel() {
	    return model;
    }

    public String getManufacture() {
	    return manufacture;
    }

    public String getOSVersion() {
	    return osVersion;
    }

    public String getLocale() {
	    return locale;
    }

    public float getTimezoneOffset() {
	    return timezoneOffset;
    }

    public String getTimezoneId() {
	    return timezoneId;
    }

    public String getCountry() {
	    return country;
    }

    public String getCarrierName() {
	    return carrierName;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getOrientation() {
	    Orientation orientation;
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = Orientation.portrait;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = Orientation.landscape;
				break;
            case Configuration.ORIENTATION_SQUARE:
                orientation = Orientation.square;
                break;
            default:
                orientation = Orientation.undefined;
        }

	    // Returns the constant's name, so ORIENTATION_LANDSCAPE gives "landscape" and any value
	    // outside the three cases gives "undefined".
	    return orientation.toString();
    }

    /**
     * If the stored id is empty or null, a random UUID is generated and saved. Later calls and
     * launches then return that same id for as long as the preference survives.
     */
    private String getOrCreateDeviceId(Context context) {
        String deviceId = SharedPreferenceUtils.getString(context, "data_preference",
                "device_id_key");
        if (Strings.isStringEmptyOrNull(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferenceUtils.putString(context, "data_preference", "device_id_key", deviceId);
        }

        return deviceId;
    }

    /**
     * The empty seed only starts the chain. observeOn moves getAdvertId and the gaid assignment
     * onto a new thread.
     */
    private Observable<String> getAdvertIdObservable(Context ctx) {
	    return Observable.just("")
                .observeOn(Schedulers.newThread())
                .map(z -> getAdvertId(ctx))
                .doOnNext(gaid -> this.gaid = gaid);
    }

    private String getAdvertId(Context context) {
        // Depends on manufacture, which the constructor assigns before the flatMap that leads
        // here.
        if ("Amazon".equals(getManufacture())) {
            return getAmazonAdvertId(context);
        } else {
            return getGoogleAdvertId(context);
        }
    }

    private String getAmazonAdvertId(Context context) {
        String advertId;
        try {
            ContentResolver cr = context.getContentResolver();

            Settings.Secure.getInt(cr, "limit_ad_tracking", 0);
            advertId = Settings.Secure.getString(cr, "advertising_id");
        } catch (Exception e) {
            // Any exception from the Settings reads yields ERR_ID instead of an id.
            advertId = ERR_ID;
        }

        return advertId;
    }

    private String getGoogleAdvertId(Context ctx) {
        // Reflection lets this compile without the Play services classes. A missing class or
        // method, or an access or invocation failure, returns an empty string. Other runtime
        // exceptions propagate into the constructor's chain and end in its error handler.
        try {
            @SuppressLint("PrivateApi")
            Class advertIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfo = advertIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

            Object advertIdInfo = getAdvertisingIdInfo.invoke(null, ctx);

            Method isLimitAdTrackingEnabled = advertIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");

            Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(advertIdInfo);
            // A null Boolean counts as false.
            limitAdTrackingEnabled = limitAdTracking == null ? false : limitAdTracking;

            Method getId = advertIdInfo.getClass().getMethod("getId");
            return (String) getId.invoke(advertIdInfo);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return "";
    }

    private GeneralEventsParameters(Context context) {

		Observable.just(context)
				.map(c -> {
					// DEVICE_NAME exists from API 17. Older devices, and any exception thrown in
					// this map (through onErrorReturn), fall back to the system property read.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						return Settings.Global.getString(c.getContentResolver(), Settings.Global.DEVICE_NAME);
					} else {
						return getDeviceName();
					}
				})
				.onErrorReturn(e -> getDeviceName())
				.doOnNext(deviceName -> this.deviceName = deviceName)
				.doOnNext(deviceName -> deviceId = getOrCreateDeviceId(context))
				.doOnNext(z -> model = Build.MODEL)
				.doOnNext(z -> manufacture = Build.MANUFACTURER)
				.doOnNext(z -> osVersion = Build.VERSION.RELEASE)
				.doOnNext(z -> locale = Locale.getDefault().toString().substring(0, 2))
				.doOnNext(z -> timezoneOffset = getDeviceTimeZoneOffset())
				.doOnNext(z -> timezoneId = getDeviceTimeZoneId())
				.doOnNext(z -> country = getDeviceCountry())
				.doOnNext(z -> connectionType = getConnectionType())
				.doOnNext(z -> width = Resources.getSystem().getDisplayMetrics().widthPixels)
				.doOnNext(z -> height = Resources.getSystem().getDisplayMetrics().heightPixels)
				.doOnNext(z -> bundle = context.getPackageName())
				.doOnNext(z -> androidId = DeviceInfo.getAndroidId(context))
				.flatMap(z -> getAdvertIdObservable(context))
				.doOnNext(gaid -> this.gaid = gaid)
				.map(z -> (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.doOnNext(manager -> carrierName = manager.getNetworkOperatorName())
				.subscribe(z -> BeMetrics.eventParamsInit.onNext(true), e -> Logger.e(TAG, "error", e));
    }

    private float getDeviceTimeZoneOffset() {
        // Divides the zone's offset at the current instant by one hour in milliseconds, so
        // daylight saving is included; 19800000 ms gives 5.5.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / (float) DateUtils.HOUR_IN_MILLIS;
    }

    private String getDeviceTimeZoneId() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone != null ? timeZone.getID() : null;
    }

    private String getDeviceCountry() {
        // API 24 and later read the first entry of the configuration's locale list; older versions
        // use its single locale field.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? context.getResources().getConfiguration().getLocales().get(0).getCountry()
                : context.getResources().getConfiguration().locale.getCountry();
    }

    public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	public String getBundle() {
		return bundle;
	}

	public String getOS() {
		return "android";
	}
}
