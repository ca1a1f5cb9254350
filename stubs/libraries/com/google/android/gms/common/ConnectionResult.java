/*
 * Stand-in for Google Play Services' ConnectionResult, which no registry serves: only the result
 * codes that the app and the GooglePlayServicesUtil stand-in use.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
}
