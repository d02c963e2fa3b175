/*
 * Stand-in for Google Play services (not served by the registries), written here from its
 * callers in ua.com.vellario.payland.ui.MenuActivity: only the members they use.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
