/*
 * Reads asset files packaged with the app. getFileInputStream opens one by name, and
 * getAllFileData uses it to return the whole text. If opening or reading fails, getAllFileData
 * logs the error and returns an empty string.
 */
package com.mirorix.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides some useful methods for work with assets.
 */

public class AssetsUtils
{
	public static final String TAG = "SSDLOG-utils-au";

	public static String getAllFileData(final Context context, final String fileName) {
		String result = "";
		InputStream is = null;
		BufferedReader br = null;
		try {
            is = getFileInputStream(context, fileName);
            br = new BufferedReader(new InputStreamReader(is));
            final StringBuilder sb = new StringBuilder();
            String line;
            // Line terminators are dropped, so a file with the lines "a" and "b" comes back as
            // "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException ex) {
            Logger.e(TAG, "", ex);
        } finally {
            // The reader is closed before the stream. Each close has its own catch, so a failure
            // in one still lets the other run and neither error escapes.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.e(TAG, "", ex);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.e(TAG, "", ex);
                }
            }
        }
        return result;
	}

	public static InputStream getFileInputStream(final Context c, final String fileName) throws IOException
	{
	    return c.getAssets().open(fileName);
	}
}
