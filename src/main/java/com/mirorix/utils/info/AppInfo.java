package com.mirorix.utils.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.mirorix.utils.Logger;

import java.util.Locale;

/**
 * This class used to get information about application
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppInfo {
    // Shared log tag; every message from this class is written under it.
    public static final String TAG = "SSDLOG-utils-app-info";

    /**
     * Returns application name
     *
     * @param context The Context for operation
     * @return application name
     */
    public static String getAppName(Context context) {
        // A null context is logged with a stack trace and gives an empty string instead of
        // throwing; the other getters here follow the same rule.
        if (context == null) {
            Logger.e(TAG, "", new Exception("Context must not be null"));
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            String appName;
            String packageName = context.getPackageName();
            // The label is read through its resource id; a label with no resource id is a literal
            // string, which the package manager gives as it is.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            Resources resources = pm.getResourcesForApplication(packageName);
            // resolve the application label with the English locale
            Configuration configuration = new Configuration();
            configuration.locale = new Locale("en");
            // The name is resolved in English whatever the device language is, so callers get the
            // same text on every device. A configuration context of its own keeps the app's
            // resources in the device language.
            resources = context.createConfigurationContext(configuration).getResources();
            appName = ai.labelRes == 0 ? pm.getApplicationLabel(ai).toString() : resources.getString(ai.labelRes);

            Logger.d(TAG, "appName = " + appName);
            return appName;
        } catch (Exception ex) {
            Logger.e(TAG, "Exception while getting application name", ex);
        }
        return "";
    }

    /**
     * Returns package name
     *
     * @param context The Context for operation
     * @return package name
     */
    public static String getPackageName(Context context) {
        if (context == null) {
            Logger.e(TAG, "", new Exception("Context must not be null"));
            return "";
        }
        String packageName = context.getPackageName();
        Logger.d(TAG, "package name = " + packageName);
        return packageName;
    }

    /**
     * Returns version name
     *
     * @param context The Context for operation
     * @return version name
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            Logger.e(TAG, "", new Exception("Context must not be null"));
            return "";
        }
        try {
            // versionName comes straight from the package info and can be null when none is set;
            // only a missing package gives an empty string.
            String vn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Logger.d(TAG, "version name = " + vn);
            return vn;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "", e);
        }
        return "";
    }

    /**
     * Returns version code
     *
     * @param context The Context for operation
     * @return version code
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            Logger.e(TAG, "", new Exception("Context must not be null"));
            return 0;
        }
        try {
            // 0 is the failure value, both for a null context and for a missing package.
            int vc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Logger.d(TAG, "version code = " + vc);
            return vc;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "", e);
        }
        return 0;
    }
}
