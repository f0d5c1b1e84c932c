/*
 * Stand-in for Google Play services' fused location provider. There is no Play services app:
 * it hands on to Android's LocationManager, so a location set on the device (or in the test
 * host) reaches the app. Last location: the newest last-known fix of the gps, network and fused
 * providers. Updates: an android.location.LocationListener on each of those providers (main
 * looper) that forwards to the app's listener. A missing location permission gives no location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationStandIn";
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    /** The platform listener registered for each of the app's listeners. */
    private final Map<LocationListener, Forwarder> registrations =
            new IdentityHashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (SecurityException e) {
                Log.d(TAG, "no location permission for " + provider);
            } catch (IllegalArgumentException e) {
                // provider not present on this device
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        LocationManager manager = manager(client);
        if (manager == null || listener == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(client, manager, listener);
        List<String> present = manager.getAllProviders();
        long minTime = request != null ? request.getMinUpdateMillis() : 0L;
        boolean registered = false;
        for (String provider : PROVIDERS) {
            if (!present.contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, minTime, 0f, forwarder, Looper.getMainLooper());
                registered = true;
            } catch (SecurityException e) {
                Log.d(TAG, "no location permission for " + provider);
            } catch (IllegalArgumentException e) {
                // provider not present on this device
            }
        }
        if (registered) {
            synchronized (registrations) {
                registrations.put(listener, forwarder);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (registrations) {
            forwarder = registrations.remove(listener);
        }
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (client == null) {
            return null;
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands the platform's fixes on to the app's listener while its client stays connected. */
    private final class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener target;

        Forwarder(GoogleApiClient client, LocationManager manager, LocationListener target) {
            this.client = client;
            this.manager = manager;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!client.isConnected()) {
                synchronized (registrations) {
                    if (registrations.get(target) == this) {
                        registrations.remove(target);
                    }
                }
                manager.removeUpdates(this);
                return;
            }
            target.onLocationChanged(location);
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
    }
}
