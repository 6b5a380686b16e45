/*
 * Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult (only the
 * status codes). Not the real library; the values are those of Play Services.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
