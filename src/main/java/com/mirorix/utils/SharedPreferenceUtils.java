package com.mirorix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Helper class for {@linkplain android.content.SharedPreferences SharedPreferences} access
 * 
 */
public class SharedPreferenceUtils {

	/** Boolean methods */

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @return {@linkplain java.lang.Boolean Boolean} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code false} value)
	 * 
	 * @see #getBoolean(Context, String, String, boolean)
	 * @see #getBoolean(Context, String, String, int)
	 * @see #getBoolean(Context, String, String, boolean, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean)
	 * @see #putBoolean(Context, String, String, boolean, int)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static boolean getBoolean(final Context context, final String file, final String key) {
		// Reads with false as the fallback and access mode Context.MODE_PRIVATE.
		return getBoolean(context, file, key, false);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            - value by default
	 * @return {@linkplain java.lang.Boolean Boolean} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getBoolean(Context, String, String)
	 * @see #getBoolean(Context, String, String, int)
	 * @see #getBoolean(Context, String, String, boolean, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean)
	 * @see #putBoolean(Context, String, String, boolean, int)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static boolean getBoolean(final Context context, final String file, final String key, final boolean defaultValue) {
		// Every overload here without a mode argument ends up passing Context.MODE_PRIVATE, so all
		// of them open the same private file by name.
		return getBoolean(context, file, key, defaultValue, Context.MODE_PRIVATE);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * @return {@linkplain java.lang.Boolean Boolean} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code false} value)
	 * 
	 * @see #getBoolean(Context, String, String)
	 * @see #getBoolean(Context, String, String, boolean)
	 * @see #getBoolean(Context, String, String, boolean, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean)
	 * @see #putBoolean(Context, String, String, boolean, int)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static boolean getBoolean(final Context context, final String file, final String key, final int mode) {
		// False is returned both for a missing key and for a failed read.
		return getBoolean(context, file, key, false, mode);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            - value by default
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * @return {@linkplain java.lang.Boolean Boolean} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getBoolean(Context, String, String)
	 * @see #getBoolean(Context, String, String, boolean)
	 * @see #getBoolean(Context, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean)
	 * @see #putBoolean(Context, String, String, boolean, int)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static boolean getBoolean(final Context context, final String file, final String key, final boolean defaultValue, final int mode) {
		// Seeded with the fallback so the empty catch block below still leaves a defined result.
		boolean value = defaultValue;
		try {
			// Any exception is swallowed and the fallback returned. This covers a null context and
			// a key holding a non-boolean value, which makes SharedPreferences throw
			// ClassCastException. Callers cannot tell a stored value equal to the default from a
			// failed read.
			value = context.getSharedPreferences(file, mode).getBoolean(key, defaultValue);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * 
	 * @see #getBoolean(Context, String, String)
	 * @see #getBoolean(Context, String, String, boolean)
	 * @see #getBoolean(Context, String, String, int)
	 * @see #getBoolean(Context, String, String, boolean, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean, int)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static void putBoolean(final Context context, final String file, final String key, final boolean value) {
		// Writes with Context.MODE_PRIVATE, the same default the readers use.
		putBoolean(context, file, key, value, Context.MODE_PRIVATE);
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #getBoolean(Context, String, String)
	 * @see #getBoolean(Context, String, String, boolean)
	 * @see #getBoolean(Context, String, String, int)
	 * @see #getBoolean(Context, String, String, boolean, int)
	 * @see android.content.SharedPreferences
	 * @see #putBoolean(Context, String, String, boolean)
	 * @see java.lang.Boolean
	 * @see android.content.Context
	 */
	public static void putBoolean(final Context context, final String file, final String key, final boolean value, final int mode) {
		// Unlike the getters, the writers have no try block, so a null context or other failure
		// reaches the caller.
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		// apply() changes the in-memory copy at once, so a following getBoolean sees the new
		// value. The disk write happens asynchronously and reports no failure.
		editor.apply();
	}

	/** Int methods */

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @return {@linkplain java.lang.Integer Integer} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code 0} value)
	 * 
	 * @see #getInt(Context, String, String, int)
	 * @see #getInt(Context, String, String, int, int)
	 * @see android.content.SharedPreferences
	 * @see #putInt(Context, String, String, int)
	 * @see #putInt(Context, String, String, int)
	 * @see android.content.Context
	 */
	public static int getInt(final Context context, final String file, final String key) {
		// 0 is returned both for a missing key and for a failed read.
		return getInt(context, file, key, 0);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @return {@linkplain java.lang.Integer Integer} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getInt(Context, String, String)
	 * @see #getInt(Context, String, String, int, int)
	 * @see android.content.SharedPreferences
	 * @see #putInt(Context, String, String, int)
	 * @see #putInt(Context, String, String, int)
	 * @see android.content.Context
	 */
	public static int getInt(final Context context, final String file, final String key, final int defaultValue) {
		return getInt(context, file, key, defaultValue, Context.MODE_PRIVATE);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * @return {@linkplain java.lang.Integer Integer} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getInt(Context, String, String)
	 * @see #getInt(Context, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putInt(Context, String, String, int)
	 * @see #putInt(Context, String, String, int)
	 * @see android.content.Context
	 */
	public static int getInt(final Context context, final String file, final String key, final int defaultValue, final int mode) {
		int value = defaultValue;
		try {
			// A key stored as long, boolean or string makes getInt throw ClassCastException. That
			// exception is caught here and the fallback returned, so each key must be read with
			// the type it was put with.
			value = context.getSharedPreferences(file, mode).getInt(key, defaultValue);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * 
	 * @see #getInt(Context, String, String)
	 * @see #getInt(Context, String, String, int)
	 * @see #getInt(Context, String, String, int, int)
	 * @see android.content.SharedPreferences
	 * @see #putInt(Context, String, String, int, int)
	 * @see android.content.Context
	 */
	public static void putInt(final Context context, final String file, final String key, final int value) {
		putInt(context, file, key, value, Context.MODE_PRIVATE);
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #getInt(Context, String, String)
	 * @see #getInt(Context, String, String, int)
	 * @see #getInt(Context, String, String, int, int)
	 * @see android.content.SharedPreferences
	 * @see #putInt(Context, String, String, int)
	 * @see android.content.Context
	 */
	public static void putInt(final Context context, final String file, final String key, final int value, final int mode) {
		// Failures here are not caught, in contrast to getInt.
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// The in-memory value changes immediately; the disk write is asynchronous.
		editor.apply();
	}

	/** Long methods */
	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @return {@linkplain java.lang.Long Long} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code 0} value)
	 * 
	 * @see #getLong(Context, String, String, long)
	 * @see #getLong(Context, String, String, int)
	 * @see #getLong(Context, String, String, long, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long)
	 * @see #putLong(Context, String, String, long, int)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static long getLong(final Context context, final String file, final String key) {
		// The literal must stay 0L: a plain 0 would resolve to the (Context, String, String, int)
		// overload and be taken as the mode.
		return getLong(context, file, key, 0L);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @return {@linkplain java.lang.Long Long} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getLong(Context, String, String)
	 * @see #getLong(Context, String, String, int)
	 * @see #getLong(Context, String, String, long, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long)
	 * @see #putLong(Context, String, String, long, int)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static long getLong(final Context context, final String file, final String key, final long defaultValue) {
		return getLong(context, file, key, defaultValue, Context.MODE_PRIVATE);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences}
	 * @return {@linkplain java.lang.Long Long} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code 0} value)
	 * 
	 * @see #getLong(Context, String, String)
	 * @see #getLong(Context, String, String, long)
	 * @see #getLong(Context, String, String, long, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long)
	 * @see #putLong(Context, String, String, long, int)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static long getLong(final Context context, final String file, final String key, final int mode) {
		// 0L keeps this on the long-default overload; the caller's int stays the mode.
		return getLong(context, file, key, 0L, mode);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences}
	 * @return {@linkplain java.lang.Long Long} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getLong(Context, String, String)
	 * @see #getLong(Context, String, String, long)
	 * @see #getLong(Context, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long)
	 * @see #putLong(Context, String, String, long, int)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static long getLong(final Context context, final String file, final String key, final long defaultValue, final int mode) {
		long value = defaultValue;
		try {
			// A key saved with putInt is a type mismatch here. The resulting ClassCastException is
			// swallowed, so such a value comes back as the fallback, not as a widened long.
			value = context.getSharedPreferences(file, mode).getLong(key, value);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * 
	 * @see #getLong(Context, String, String)
	 * @see #getLong(Context, String, String, long)
	 * @see #getLong(Context, String, String, int)
	 * @see #getLong(Context, String, String, long, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long, int)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static void putLong(final Context context, final String file, final String key, final long value) {
		putLong(context, file, key, value, Context.MODE_PRIVATE);
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences}
	 * 
	 * @see #getLong(Context, String, String)
	 * @see #getLong(Context, String, String, long)
	 * @see #getLong(Context, String, String, int)
	 * @see #getLong(Context, String, String, long, int)
	 * @see android.content.SharedPreferences
	 * @see #putLong(Context, String, String, long)
	 * @see java.lang.Long
	 * @see android.content.Context
	 */
	public static void putLong(final Context context, final String file, final String key, final long value, final int mode) {
		// Failures here are not caught, in contrast to getLong.
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		// The in-memory value changes at once; the disk write is asynchronous.
		editor.apply();
	}

	/** String methods */

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @return {@linkplain java.lang.String String} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code ""} value)
	 * 
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String, String)
	 * @see #getString(Context, String, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String)
	 * @see #putString(Context, String, String, String, int)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static String getString(final Context context, final String file, final String key) {
		// The fallback is the empty string rather than null.
		return getString(context, file, key, "");
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @return {@linkplain java.lang.String String} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String)
	 * @see #getString(Context, String, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String)
	 * @see #putString(Context, String, String, String, int)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static String getString(final Context context, final String file, final String key, final String defaultValue) {
		// A null fallback passed by the caller can make this return null for a missing key.
		return getString(context, file, key, defaultValue, Context.MODE_PRIVATE);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences SharedPreferences}
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * @return {@linkplain java.lang.String String} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file (by default {@code ""} value)
	 * 
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String, String)
	 * @see #getString(Context, String, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String)
	 * @see #putString(Context, String, String, String, int)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static String getString(final Context context, final String file, final String key, final int mode) {
		return getString(context, file, key, "", mode);
	}

	/**
	 * Method for getting {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param defaultValue
	 *            value by default
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * @return {@linkplain java.lang.String String} value from a
	 *         {@linkplain android.content.SharedPreferences SharedPreferences}
	 *         file
	 * 
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String)
	 * @see #getString(Context, String, String, String)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String)
	 * @see #putString(Context, String, String, String, int)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static String getString(final Context context, final String file, final String key, final String defaultValue, final int mode) {
		String value = defaultValue;
		try {
			// A non-string value under the key throws ClassCastException, which is swallowed here
			// and leaves the fallback.
			value = context.getSharedPreferences(file, mode).getString(key, defaultValue);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * 
	 * @see #getString(Context, String, String)
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String, String)
	 * @see #getString(Context, String, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String, int)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void putString(final Context context, final String file, final String key, final String value) {
		putString(context, file, key, value, Context.MODE_PRIVATE);
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param value
	 *            value to save
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #getString(Context, String, String)
	 * @see #getString(Context, String, String, int)
	 * @see #getString(Context, String, String, String)
	 * @see #getString(Context, String, String, String, int)
	 * @see android.content.SharedPreferences
	 * @see #putString(Context, String, String, String)
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void putString(final Context context, final String file, final String key, final String value, final int mode) {
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		final SharedPreferences.Editor editor = preferences.edit();
		// A null value removes the key instead of storing null, so a later read returns the
		// fallback.
		editor.putString(key, value);
		// The write is asynchronous, but getString sees the new value immediately.
		editor.apply();
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param data
	 *            data for save
	 * 
	 * @see #putMap(Context, String, Map, int)
	 * @see android.content.SharedPreferences
	 * @see java.util.Map
	 * @see android.content.Context
	 */
	public static void putMap(final Context context, final String file, final Map<String, Object> data) {
		putMap(context, file, data, Context.MODE_PRIVATE);
	}

	/**
	 * Method for saving {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param data
	 *            data for save
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #putMap(Context, String, Map)
	 * @see android.content.SharedPreferences
	 * @see java.util.Map
	 * @see android.content.Context
	 */
	public static void putMap(final Context context, final String file, final Map<String, Object> data, final int mode) {
		// Any exception, including one from a null map or null context, is swallowed, so the
		// caller never learns whether anything was saved.
		try {
			// This exception is caught by the method's own handler, so an empty map is a silent
			// no-op and no editor is opened.
			if (data.size() == 0) {
				throw new IllegalArgumentException("Empty Map!");
			}
			final SharedPreferences preferences = context.getSharedPreferences(file, mode);
			final SharedPreferences.Editor editor = preferences.edit();
			// All entries go through one editor and one apply, so they are committed together.
			for (final String key : data.keySet()) {
				final Object value = data.get(key);
				// Only Boolean, Integer, Long and String are written. Any other value, such as
				// Float, Double, a Set or null, is skipped without error.
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof String) {
					editor.putString(key, (String) value);
				}
			}
			editor.apply();
		} catch(Exception e) {
		}
	}

	/**
	 * Method for clearing method {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * 
	 * @see #clear(Context, String)
	 * @see android.content.SharedPreferences
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void clear(final Context context, final String file) {
		// Uses Context.MODE_PRIVATE, the same default as the getters and putters.
		clear(context, file, Context.MODE_PRIVATE);
	}

	/**
	 * Method for clearing method {@linkplain android.content.SharedPreferences
	 * SharedPreferences}
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #clear(Context, String)
	 * @see android.content.SharedPreferences
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void clear(final Context context, final String file, final int mode) {
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		final SharedPreferences.Editor editor = preferences.edit();
		// Removes every key in the named file, not only keys written through this class.
		editor.clear();
		// In-memory reads see the emptied file at once; the disk write is asynchronous.
		editor.apply();
	}

	/**
	 * Method for removing key from {@linkplain android.content.SharedPreferences
	 * SharedPreferences}.
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * 
	 * @see #removeKey(Context, String, String)
	 * @see android.content.SharedPreferences
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void removeKey(final Context context, final String file, final String key) {
		removeKey(context, file, key, Context.MODE_PRIVATE);
	}

	/**
	 * Method for removing key from {@linkplain android.content.SharedPreferences
	 * SharedPreferences}
	 * 
	 * @param context
	 *            Application context
	 * @param file
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} file name
	 * @param key
	 *            value key
	 * @param mode
	 *            {@linkplain android.content.SharedPreferences
	 *            SharedPreferences} access mode
	 * 
	 * @see #removeKey(Context, String, String)
	 * @see android.content.SharedPreferences
	 * @see java.lang.String
	 * @see android.content.Context
	 */
	public static void removeKey(final Context context, final String file, final String key, final int mode) {
		final SharedPreferences preferences = context.getSharedPreferences(file, mode);
		// When the key is absent, no editor is created and no write is scheduled.
		if (preferences.contains(key)) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			editor.apply();
		}
	}
}
