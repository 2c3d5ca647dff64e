/*
 * Checks the per-file preference helpers, Logger's level filter and the asset reader. Preferences
 * are written and read back by type under one file name, including bulk writes from a map, null
 * strings, removal and clearing. The logger test reads what reached Android's log through
 * Robolectric's ShadowLog and always restores the WARN level.
 */
package com.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreAndLogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesRoundTripByType() {
        String f = "utils_test";
        SharedPreferenceUtils.putBoolean(context, f, "b", true);
        SharedPreferenceUtils.putInt(context, f, "i", 42);
        // 1L << 40 needs more than 32 bits, so this shows longs are kept whole, not cut to int.
        SharedPreferenceUtils.putLong(context, f, "l", 1L << 40);
        SharedPreferenceUtils.putString(context, f, "s", "text");
        assertTrue(SharedPreferenceUtils.getBoolean(context, f, "b"));
        assertEquals(42, SharedPreferenceUtils.getInt(context, f, "i"));
        assertEquals(1L << 40, SharedPreferenceUtils.getLong(context, f, "l"));
        assertEquals("text", SharedPreferenceUtils.getString(context, f, "s"));
        // "i" holds an int, so reading it as a long returns the given default 7 instead of the
        // stored 42.
        assertEquals(7L, SharedPreferenceUtils.getLong(context, f, "i", 7L));

        Map<String, Object> data = new HashMap<>();
        data.put("mb", false);
        data.put("mi", 3);
        data.put("mf", 1.5f);
        // From the map, the boolean and the int are stored, but the float under "mf" is not
        // written at all.
        SharedPreferenceUtils.putMap(context, f, data);
        assertFalse(SharedPreferenceUtils.getBoolean(context, f, "mb", true));
        assertEquals(3, SharedPreferenceUtils.getInt(context, f, "mi"));
        assertFalse(context.getSharedPreferences(f, 0).contains("mf"));

        // Writing null for "s" makes a later read return the caller's default "d", as for a
        // missing key.
        SharedPreferenceUtils.putString(context, f, "s", null);
        assertEquals("d", SharedPreferenceUtils.getString(context, f, "s", "d"));
        SharedPreferenceUtils.removeKey(context, f, "i");
        // After removal, the int reader's default is 0.
        assertEquals(0, SharedPreferenceUtils.getInt(context, f, "i"));
        SharedPreferenceUtils.clear(context, f);
        assertFalse(SharedPreferenceUtils.getBoolean(context, f, "b"));
    }

    @Test
    public void loggerWritesOnlyAtOrAboveItsLevel() {
        String tag = "utils-logger-test";
        try {
            ShadowLog.clear();
            // Trace: at WARN, "info" is dropped and "warn" is logged. The out-of-range 0 resets to
            // WARN, so "debug" is dropped and "error" is logged. NO_LOGS drops "silenced", and
            // VERBOSE lets "verbose" through.
            Logger.setLogLevel(Logger.WARN);
            Logger.i(tag, "info");
            Logger.w(tag, "warn");
            Logger.setLogLevel(0); // out of range: back to WARN
            Logger.d(tag, "debug");
            Logger.e(tag, "error");
            Logger.setLogLevel(Logger.NO_LOGS);
            Logger.e(tag, "silenced");
            Logger.setLogLevel(Logger.VERBOSE);
            Logger.v(tag, "verbose");
            StringBuilder seen = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                seen.append(item.type).append(item.msg).append(' ');
            }
            // Each log item is recorded as its Android priority number followed by its message, so
            // both level and text are compared in order.
            assertEquals(Log.WARN + "warn " + Log.ERROR + "error " + Log.VERBOSE + "verbose ", seen.toString());
        } finally {
            // The logger's level is shared, so it is put back to WARN even if an assertion fails,
            // keeping other tests' logging unchanged.
            Logger.setLogLevel(Logger.WARN);
        }
    }

    @Test
    public void assetFileIsReadAsOneLineOrEmpty() {
        String project = AssetsUtils.getAllFileData(context, "am_project.txt");
        assertTrue(project.startsWith("{") && project.endsWith("}") && !project.contains("\n"));
        // A missing asset gives an empty string rather than an exception or null.
        assertEquals("", AssetsUtils.getAllFileData(context, "no_such_file.txt"));
    }
}
