// Stand-in for Play services: why a GoogleApiClient could not connect (this stand-in never fails).
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * Unlike Play services, which gives ConnectionResult public constructors and an error code,
     * this stub cannot be built.
     */
    private ConnectionResult() {
    }
}
