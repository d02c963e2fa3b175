/*
 * Stand-in for Google Play services (not served by the registries), written here from its
 * callers in ua.com.vellario.payland.ui.MenuActivity: only the members they use.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Unlike the Play services interface, declares no connect, disconnect or isConnected.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
