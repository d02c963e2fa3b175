/*
 * Stand-in for Google Play services (not served by the registries), written here from its
 * callers in ua.com.vellario.payland.ui.MenuActivity: only the members they use.
 */
package com.google.android.gms.common;

import android.app.Activity;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /**
     * The stand-in has nothing to resolve.
     */
    public boolean hasResolution() {
        // Always false, unlike Play services, which reports a held resolution.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
