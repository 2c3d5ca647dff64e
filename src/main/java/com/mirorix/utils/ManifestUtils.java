/*
 * Reads application meta-data values from the package manifest and checks granted permissions.
 * Each meta-data getter asks the PackageManager for this package's ApplicationInfo along with its
 * meta-data bundle and returns the stored value. It falls back to the caller's default when there
 * is no package manager, no bundle or no such key, or when any exception occurs. The shorter
 * overloads use null, 0 or false as that default. validatePermissions checks a list through
 * isPermissionEnabled and fails with one exception that names every permission not granted.
 */
package com.mirorix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for reading some parameters from manifest
 */
public class ManifestUtils {

    public static String getStringMetaData(final Context context, final String data, final String defaultValue) {
        String value = defaultValue;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                // GET_META_DATA is required here. Without it metaData is not filled in and every
                // lookup returns the default.
                final Bundle bundle = pm.
                        getApplicationInfo(context.getPackageName(),
                                           PackageManager.GET_META_DATA).metaData;
                if(bundle!=null) {
                    // Bundle.getString returns null for an absent key or a non-string value, and a
                    // null result keeps the default.
                    final String tmp = bundle.getString(data);
                    if (tmp != null) {
                        value = tmp;
                    }
                }
            } catch (final Exception ignored) {
            }
        }
        return value;
    }

    public static String getStringMetaData(final Context context, final String data) {
        return getStringMetaData(context, data, null);
    }

    public static int getIntMetaData(final Context context, final String data, final int defaultValue) {
        int value = defaultValue;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                final Bundle bundle = pm
                    .getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA).metaData;
                if(bundle!=null) {
                    // Bundle.getInt returns its second argument when the key is missing or not an
                    // int, so the default carries through.
                    value = bundle.getInt(data, value);
                }
            } catch (final Exception ignored) {
            }
        }
        return value;
    }

    public static int getIntMetaData(final Context context, final String data) {
        return getIntMetaData(context, data, 0);
    }

    public static boolean getBooleanMetaData(final Context context, final String data, final boolean defaultValue) {
        boolean value = defaultValue;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                final Bundle bundle = pm.
                        getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
                if(bundle!=null) {
                    value = bundle.getBoolean(data, value);
                }
            } catch (final Exception ignored) {
            }
        }
        return value;
    }

    public static boolean getBooleanMetaData(final Context context, final String data) {
        return getBooleanMetaData(context, data, false);
    }

    public static void validatePermissions(final Context context, final String[] permissions) {

        // Every missing permission is collected before throwing, so one exception lists them all,
        // e.g. "Add following permissions to the AndroidManifest.xml:
        // [android.permission.INTERNET]".
        final List<String> permissionsPoorlyDefined = new ArrayList<>(permissions.length);
        for (final String permission : permissions) {
            if (!isPermissionEnabled(context, permission)) {
                permissionsPoorlyDefined.add(permission); // Add to list which will be placed to exception message
            }
        }

        if (permissionsPoorlyDefined.size() != 0)
            throw new RuntimeException("Add following permissions to the AndroidManifest.xml: " +
                permissionsPoorlyDefined.toString());
    }

    public static boolean isPermissionEnabled(final Context context, final String permission) {
        // checkCallingOrSelfPermission checks the calling process during an IPC call and otherwise
        // checks this process's own grants.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
