/*
 * Wraps Android's LocationManager and Geocoder. updateLocationData reads a provider's last known
 * location on a new background thread and reports it through a Callback. The other public methods
 * read single fields from a Location, either directly or through a reverse-geocoded Address from
 * getAddress. Each address getter calls getAddress itself, so each one makes its own geocoder
 * request. Apart from the log tag, the methods share no state.
 */
package com.mirorix.utils.info;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.mirorix.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Библиотека для получения geo данных
 */

public class GeoInfo {
    /**
     * Log tag passed to every Logger call in the class.
     */
    public static final String TAG = "SSDLOG-utils-geo-info";

    /**
     * Both methods are called on the background thread started by updateLocationData, not on the
     * caller's thread. If onLocationDataUpdated throws an Exception, the catch block in run also
     * passes that exception to onErrorOccurred.
     */
    public interface Callback {
        /**
         * Successfully got the data.
         * If it is called, the data was received, not null
         *
         * @param location last known location of the requested provider
         */
        void onLocationDataUpdated(Location location);

        /**
         * Failed for any reason
         *
         * @param e of error
         */
        void onErrorOccurred(Exception e);
    }

    /**
     * Asynchronously ask the service for the last known location data
     * and return the result to the callback
     *
     * @param context  context
     * @param callback callback
     * @param provider location provider name
     */
    public static void updateLocationData(final Context context, final Callback callback, final String provider) throws Exception {
        // These argument checks run on the caller's thread and throw synchronously before any
        // thread starts. Only failures after that point reach the callback.
        if (context == null) {
            Exception e = new Exception("Context must not be null");
            Logger.e(TAG, "", e);
            throw e;
        }

        if (callback == null) {
            Exception e = new Exception("Callback must not be null");
            Logger.e(TAG, "", e);
            throw e;
        }

        if (provider == null) {
            Exception e = new Exception("Set the provider");
            Logger.e(TAG, "", e);
            throw e;
        }

        // The manager is looked up on the caller's thread and then captured by the Runnable as a
        // final local.
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the network and GPS providers are checked for being enabled. Any other
                    // provider name goes straight to getLastKnownLocation without that check.
                    if (provider.equals(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        throw new Exception("NETWORK_PROVIDER is disabled");

                    } else if (provider.equals(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        throw new Exception("GPS_PROVIDER is disabled");

                    }

                    // This returns the cached last fix without requesting a new one. A
                    // SecurityException thrown here, for example when location permission is
                    // missing, is a RuntimeException, so the catch below also sends it to
                    // onErrorOccurred.
                    Location location = locationManager.getLastKnownLocation(provider);

                    Logger.d(TAG, "Location = " + location);

                    // A missing fix becomes an error, so onLocationDataUpdated is reached only
                    // with a non-null location.
                    if (location == null) {
                        throw new Exception("Location successfully received, but it is null");

                    }

                    callback.onLocationDataUpdated(location);

                } catch (Exception e) {
                    Logger.e(TAG, "", e);
                    callback.onErrorOccurred(e);

                }
            }
        }, "GetLastLocationThread");
        // The thread is started but not joined, so this method returns before either callback
        // method runs.
        thread.start();
    }

    /**
     * Uses the network provider as the default.
     */
    public static void updateLocationData(final Context context, final Callback callback) throws Exception {
        updateLocationData(context, callback, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A latitude of 0 is also a real value, on the equator, so the return value alone does not
     * show that the location was null. Only the warning log does.
     */
    public static double getLatitude(Location location) {
        if (location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return 0;
        }

        Logger.d(TAG, "Latitude = " + location.getLatitude());

        return location.getLatitude();
    }

    /**
     * Returns 0 for a null location, the same value the Location itself reports when it has no
     * bearing.
     */
    public static float getBearing(Location location) {
        if (location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return 0;
        }

        Logger.d(TAG, "Bearing = " + location.getBearing());

        return location.getBearing();
    }

    /**
     * Returns 0 for a null location, which is the same as a real altitude of 0.
     */
    public static double getAltitude(Location location) {
        if (location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return 0;
        }

        Logger.d(TAG, "Altitude = " + location.getAltitude());

        return location.getAltitude();
    }

    /**
     * Returns 0 for a null location, which is the same as the prime meridian.
     */
    public static double getLongitude(Location location) {
        if (location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return 0;
        }

        Logger.d(TAG, "Longitude = " + location.getLongitude());

        return location.getLongitude();
    }

    /**
     * Returns 0 for a null location instead of an accuracy radius in metres.
     */
    public static float getAccuracy(Location location) {
        if (location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return 0;
        }

        Logger.d(TAG, "Accuracy = " + location.getAccuracy());

        return location.getAccuracy();
    }

    /**
     * Gets an address using GeoCoder depending on input data
     *
     * @param location last location anywhere
     * @return Address
     * @throws IOException if an error has occurred
     */
    private static Address getAddress(Context context, Location location) throws IOException {
        // Locale.US fixes the language of the returned names, whatever the device locale is.
        Geocoder geocoder = new Geocoder(context, Locale.US);
        // Asks for at most one result, and only that first match is used. With no match, an
        // address with no fields stands in, so the getters give empty results.
        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        return addresses == null || addresses.isEmpty() ? new Address(Locale.US) : addresses.get(0);
    }

    /**
     * Returns "" instead of null when the arguments are null, when there is no geocoder match, or
     * when the field is absent. An IOException from the geocoder is not caught and reaches the
     * caller.
     */
    public static String getAdminArea(Context context, Location location) throws IOException {
        String adminArea = "";

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        adminArea = getAddress(context, location).getAdminArea();

        Logger.d(TAG, "Admin area = " + adminArea);

        if (adminArea != null) {
            return adminArea;

        }

        return "";
    }

    /**
     * Same pattern as getAdminArea, reading the country code from the first geocoder match.
     */
    public static String getCountryCode(Context context, Location location) throws IOException {
        String countryCode = "";

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        countryCode = getAddress(context, location).getCountryCode();

        Logger.d(TAG, "Country code = " + countryCode);

        if (countryCode != null) {
            return countryCode;

        }

        return "";
    }

    /**
     * Same pattern as getAdminArea, reading the country name.
     */
    public static String getCountryName(Context context, Location location) throws IOException {
        String countryName = "";

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        countryName = getAddress(context, location).getCountryName();

        Logger.d(TAG, "Country name = " + countryName);

        if (countryName != null) {
            return countryName;

        }

        return "";
    }

    /**
     * Each address line is followed by one space. For example, lines "A" and "B" give "A B ", and
     * an address with no lines gives "".
     */
    public static String getFullAddress(Context context, Location location) throws IOException {
        StringBuilder fullAddress = null;

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        Address address = getAddress(context, location);

        fullAddress = new StringBuilder();

        // getMaxAddressLineIndex() is the last valid index, or -1 when there are no lines
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            fullAddress.append(address.getAddressLine(i)).append(" ");

        }

        Logger.d(TAG, "Full address = " + fullAddress.toString());

        return fullAddress.toString();
    }

    /**
     * Same pattern as getAdminArea, reading the locality.
     */
    public static String getLocality(Context context, Location location) throws IOException {
        String locality = "";

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        locality = getAddress(context, location).getLocality();

        Logger.d(TAG, "Locality = " + locality);

        if (locality != null) {
            return locality;

        }

        return "";
    }

    /**
     * Same pattern as getAdminArea, reading the postal code.
     */
    public static String getPostalCode(Context context, Location location) throws IOException {
        String postalCode = "";

        if (context == null || location == null) {
            Logger.w(TAG, "", new Exception("incorrect params"));
            return "";
        }

        postalCode = getAddress(context, location).getPostalCode();

        Logger.d(TAG, "PostalCode = " + postalCode);

        if (postalCode != null) {
            return postalCode;

        }

        return "";
    }
}
