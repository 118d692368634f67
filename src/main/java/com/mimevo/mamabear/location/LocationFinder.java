/*
 * Gets a single position fix by registering one listener with every enabled provider and racing it
 * against a timeout on the main looper. Whichever comes first, the first fix or the timeout, calls
 * finish. finish unregisters the listener and delivers the result, and the done flag stops the
 * later one from delivering again. Each call keeps its own flag, listener and handler, so the
 * shared instance holds no state.
 */
package com.mimevo.mamabear.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * One-shot read of the current position from the GPS and network providers. gotLocation is
 * called once: with the first fix, or after a timeout with the best last known fix, or null.
 */
public class LocationFinder {
    /**
     * Counted from when the providers are registered, because the delay is posted inside the same
     * main-thread runnable.
     */
    private static final long TIMEOUT_MS = 20000;
    private static LocationFinder sInstance;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    public static synchronized LocationFinder getInstance() {
        if (sInstance == null) {
            sInstance = new LocationFinder();
        }
        return sInstance;
    }

    /** False when neither provider is enabled, and then gotLocation is never called. */
    public boolean readCurrentLocation(Context context, final LocationResult result) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean gps = isEnabled(manager, LocationManager.GPS_PROVIDER);
        final boolean network = isEnabled(manager, LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            return false;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous classes share a mutable flag, and let the timeout
        // refer to the listener created after it.
        final boolean[] done = {false};
        final LocationListener[] listener = new LocationListener[1];
        final Runnable timeout = new Runnable() {
            public void run() {
                finish(manager, listener[0], done, result, lastKnown(manager, gps, network));
            }
        };
        listener[0] = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Cancels the pending timeout. The done check in finish still ignores a second fix
                // or a timeout already running.
                handler.removeCallbacks(timeout);
                finish(manager, this, done, result, location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        // Providers are registered on the main looper, so the method returns true before any
        // registration has happened.
        handler.post(new Runnable() {
            public void run() {
                if (gps) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener[0], Looper.getMainLooper());
                }
                if (network) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener[0], Looper.getMainLooper());
                }
                handler.postDelayed(timeout, TIMEOUT_MS);
            }
        });
        return true;
    }

    private static boolean isEnabled(LocationManager manager, String provider) {
        return manager.isProviderEnabled(provider);
    }

    private static Location lastKnown(LocationManager manager, boolean gps, boolean network) {
        Location g = gps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location n = network ? manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        if (g == null || n == null) {
            // When one provider has no fix, the other is returned, or null when both are missing.
            return g != null ? g : n;
        }
        // The later timestamp wins; on equal times GPS is chosen.
        return g.getTime() >= n.getTime() ? g : n;
    }

    /**
     * Synchronized on the class, so callers on different threads cannot both pass the done check.
     */
    private static synchronized void finish(LocationManager manager, LocationListener listener, boolean[] done,
            LocationResult result, Location location) {
        if (done[0]) {
            return;
        }
        done[0] = true;
        manager.removeUpdates(listener);
        result.gotLocation(location);
    }
}
