/*
 * Two outcomes: the check connected, or it did not.
 */
package com.mirorix.events;

/**
 * Told the outcome of each internet check.
 */
public interface InternetConnectionListener {
    void onInternetConnectionSucceeded();

    void onInternetConnectionNotEstablished();
}
