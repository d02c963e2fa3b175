/*
 * Stand-in for Google Play services (not served by the registries), written here from its
 * callers in ua.com.vellario.payland.ui.MenuActivity: only the members they use. The client
 * hands its updates on to the platform LocationManager (network provider, the request's
 * interval).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected = false;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * Nothing to bind to: the client is connected at once and says so.
     */
    public void connect() {
        connected = true;
        // Calls onConnected at once, on the caller's thread, with a null hint; the Play services
        // client connects asynchronously and reports later.
        connectionCallbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        removeLocationUpdates(listener);
        listeners.put(listener, platformListener);
        // Always uses the platform network provider at the request's interval and ignores priority
        // and fastest interval, where Play services uses its fused provider.
        getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                request.interval, 0, platformListener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            getLocationManager().removeUpdates(platformListener);
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
