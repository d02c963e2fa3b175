/*
 * Stand-in for Google Play services (not served by the registries), written here from its
 * callers in ua.com.vellario.payland.ui.MenuActivity: only the members they use.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * SUCCESS when the device has the Play services package installed, else SERVICE_MISSING.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only presence counts; Play services also returns codes for outdated, disabled or
            // invalid installs.
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
