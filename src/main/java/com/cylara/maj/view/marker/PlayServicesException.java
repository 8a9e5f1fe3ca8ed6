package com.cylara.maj.view.marker;

/**
 * Reported to the page when Google Play services are not usable, so no map can be shown. The
 * message carries the availability status, e.g. 2 when an update is required.
 */
public class PlayServicesException extends Exception {

    public PlayServicesException(int status) {
        super("Google Play services unavailable, status " + status);
    }
}
