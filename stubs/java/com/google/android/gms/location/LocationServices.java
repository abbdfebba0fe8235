// Stand-in for Play services' LocationServices: the fused provider hands on to the platform
// LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

/**
 * Each listener gets one platform adapter, kept in a map. A repeated request therefore replaces
 * the old registration, and removal can find it. Updates use no minimum distance and arrive on the
 * main looper.
 */
public final class LocationServices {
    public static final Api API = new Api();
    public static final Fused FusedLocationApi = new Fused();

    private LocationServices() {
    }

    public static final class Fused {
        private final Map<LocationListener, android.location.LocationListener> adapters = new HashMap<>();

        private Fused() {
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener adapter = listener::onLocationChanged;
            adapters.put(listener, adapter);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    adapter, Looper.getMainLooper());
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener adapter = adapters.remove(listener);
            if (adapter != null) manager(client).removeUpdates(adapter);
        }
    }
}
