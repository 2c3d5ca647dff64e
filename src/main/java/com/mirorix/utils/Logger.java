/*
 * Wraps android.util.Log with one process-wide threshold. Each call logs only when its level is at
 * or above logLevel, so with the default WARN only w and e calls reach Log. Each level has three
 * overloads, and the shorter two forward with an empty message or a null throwable. A null
 * throwable selects the Log call that takes no throwable.
 */
package com.mirorix.utils;

import android.util.Log;

/**
 * Logger. Provides ability to set log level and log only messages that are
 * greater or equal to current log level.
 */
public class Logger
{
	/**
	 * These values match android.util.Log's priority constants, from VERBOSE 2 to ASSERT 7.
	 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	/**
	 * Higher than every level the methods check, so setting it suppresses all output.
	 */
	public static final int NO_LOGS = 8;

    private static final int DEFAULT_LOG_LEVEL = WARN;
    private static int logLevel = DEFAULT_LOG_LEVEL;

    public int getLogLevel()
    {
        return logLevel;
    }

    public static void setLogLevel(int level)
    {
        // Accepts 2 to 8. Any other value, such as 0 or 9, resets the threshold to WARN instead of
        // being stored.
        if ((level > 1) & (level < 9)) {
        	logLevel = level;
        } else {
            logLevel = DEFAULT_LOG_LEVEL;
        }
    }

	public static void v(final String tag, final String msg, final Throwable tr)
	{
		// With logLevel at DEBUG (3), the test 3 <= 2 fails, so verbose messages are dropped.
		if (logLevel <= VERBOSE)
		{
			if (tr != null)
				Log.v(tag, msg, tr);
			else
				Log.v(tag, msg);
		}
	}

	public static void v(final String tag, final Throwable tr)
	{
		Logger.v(tag, "", tr);
	}

    public static void v(final String tag, final String msg)
    {
        Logger.v(tag, msg, null);
    }

	public static void d(final String tag, final String msg, final Throwable tr)
	{
		if (logLevel <= DEBUG)
		{
			if (tr != null)
				Log.d(tag, msg, tr);
			else
				Log.d(tag, msg);
		}
	}

	public static void d(final String tag, final Throwable tr)
	{
		Logger.d(tag, "", tr);
	}

	public static void d(final String tag, final String msg)
	{
		Logger.d(tag, msg, null);
	}

    public static void i(final String tag, final String msg, final Throwable tr)
    {
        if (logLevel <= INFO)
        {
            if (tr != null)
                Log.i(tag, msg, tr);
            else
                Log.i(tag, msg);
        }
    }

    public static void i(final String tag, final Throwable tr)
    {
        Logger.i(tag, "", tr);
    }

    public static void i(final String tag, final String msg)
    {
        Logger.i(tag, msg, null);
    }

	public static void w(final String tag, final String msg, final Throwable tr)
	{
		if (logLevel <= WARN)
		{
			if (tr != null)
				Log.w(tag, msg, tr);
			else
				Log.w(tag, msg);
		}
	}

    public static void w(final String tag, final Throwable tr)
	{
		Logger.w(tag, "", tr);
	}

    public static void w(final String tag, final String msg)
	{
		Logger.w(tag, msg, null);
	}

	public static void e(final String tag, final String msg, final Throwable tr)
	{
		if (logLevel <= ERROR)
		{
			if (tr != null)
				Log.e(tag, msg, tr);
			else
				Log.e(tag, msg);
		}		
	}

	public static void e(final String tag, final Throwable tr)
	{
		Logger.e(tag, "", tr);
	}

    public static void e(final String tag, final String msg)
	{
		Logger.e(tag, msg, null);
	}
}
