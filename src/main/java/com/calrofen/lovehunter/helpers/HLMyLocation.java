/*
 * Wraps ReactiveLocationProvider to deliver device locations to caller-supplied Executor callbacks
 * through two kinds of subscription: any number of screen subscriptions collected in vector by
 * setUp, and at most one service subscription in servSubscription. Both share the static
 * locationRequest and locationProvider, which each setup call overwrites and which are cleared
 * only once both kinds are gone. Every emission from either kind also updates lastLocation.
 * getSingleLocation is separate and builds its own provider for one fix.
 */
package com.calrofen.lovehunter.helpers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.Vector;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.Subscription;

public class HLMyLocation {

    /**
     * Set by setUp and cleared by stopSubscribe; the service path does not change it.
     */
    public static boolean isActiveScan;
    private static final String _TAG = "HLMyLocation";
    private static final int INTERVAL = 1000;
    private static int subscribeRetryCount = 20;

    public static LocationRequest locationRequest;
    public static ReactiveLocationProvider locationProvider;
    public static Subscription subscription;
    public static Subscription servSubscription;
    /**
     * stopSubscribe unsubscribes every entry and replaces the vector; setUp never checks for
     * duplicates, so each call adds another live subscription.
     */
    public static Vector<Subscription> vector = new Vector<>();

    /**
     * Written on every emission before the null check, so it can briefly hold null.
     */
    public static Location lastLocation;

    public interface Executor {
        void exec(Context context, Location location);
    }

    /**
     * Emits at most one non-null location; without both location permissions the single null is
     * filtered out and the stream completes with no items.
     */
    public static Observable<Location> getSingleLocation(Context context) {
        if (checkLocationPermission(context)) {
            return new ReactiveLocationProvider(context)
                    .getUpdatedLocation(LocationRequest
                            .create()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setNumUpdates(1)
                            .setInterval(300000))
                    .filter(location -> location != null);
        } else {
            return Observable
                    .from(new Location[]{null})
                    .filter(location -> location != null);
        }
    }

    public static void setUp(Context context, Executor executor, int interval) {
        if (!checkLocationPermission(context)) {
            return;
        }

        Log.w(_TAG, "setUp");
        isActiveScan = true;
        // At 300000 ms or more the balanced-power priority is used, below that high accuracy:
        // 600000 gives balanced, 60000 gives high accuracy.
        if (interval >= 300000) {
            locationRequest = LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(interval);
        } else if (interval < 300000) {
            locationRequest = LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(interval);
        }

        // Replacing the shared provider does not affect subscriptions already running; they keep
        // the request they were started with.
        locationProvider = new ReactiveLocationProvider(context);

        // всегда обрабатываем локацию без учета точности
        Subscription subscription = subscribeLocations(context, executor);

        vector.add(subscription);
    }

    /**
     * Throws inside if no setup has created a provider yet; that case is caught and an Observable
     * emitting a single null is returned, so callers must handle null.
     */
    public static Observable<Location> getLastKnownLocation() {
        try {
            return locationProvider.getLastKnownLocation();
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.from(new Location[]{null});
        }
    }

    public static void setUpForService(Context context, Executor executor, int interval) {
        if (!checkLocationPermission(context)) {
            return;
        }
        // A service subscription that ended in an error still blocks this until unsubscribeService
        // clears it.
        if (servSubscription != null) {
            return;
        }
        Log.w("Location_log", "setUpService");
        // Fastest interval is half the requested one: 60000 gives 30000.
        int fastestInterval = interval / 2;
        if (interval >= 300000) {
            locationRequest = LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setFastestInterval(fastestInterval)
                    .setInterval(interval);
        } else if (interval < 300000) {
            locationRequest = LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(fastestInterval)
                    .setInterval(interval);
        }

        locationProvider = new ReactiveLocationProvider(context);
        servSubscription = subscribeLocations(context, executor);
    }

    private static Subscription subscribeLocations(Context context, HLMyLocation.Executor executor) {
        Log.d("Location_log", "subscribeLocations: fInterval " + locationRequest.getFastestInterval());
        // retry(5) resubscribes up to five times after an error before the error handler runs;
        // after that the subscription is finished but stays stored.
        return locationProvider.getUpdatedLocation(locationRequest)
                .retry(5)
                .filter(location -> true)
                .subscribe(location -> {
                            HLMyLocation.lastLocation = location;
                            if (location != null) {
                                executor.exec(context, location);
                                Log.d("Location_log", "exrcutors: processing the current location");
                            } else {
                                Log.d("Location_log", "location subscribers are null");
                            }
                        },
                        error -> {
                            Log.d("Location_log", "subscribeLocations: error " + error.getMessage());
                            error.printStackTrace();
                        });
    }

    public static void unsubscribeService() {
        Log.d("Location_log", "unsubscribe Service: ");
        if (servSubscription != null) {
            servSubscription.unsubscribe();
        }
        servSubscription = null;
        // The shared request and provider are dropped only when no screen subscriptions remain.
        if (vector.isEmpty()) {
            locationRequest = null;
            locationProvider = null;
        }
    }

    public static void stopSubscribe() {
        Log.d("Location_log", "stopSubscribe");
        isActiveScan = false;
        try {
            for (int i = 0; i < vector.size(); i++) {
                vector.elementAt(i).unsubscribe();
            }
            vector = new Vector<>();
            // Keeps the shared request and provider while the service subscription still uses
            // them.
            if (servSubscription == null) {
                locationRequest = null;
                locationProvider = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires both fine and coarse location; either one alone is treated as no permission.
     */
    public static boolean checkLocationPermission(Context context) {
        return EasyPermissions.hasPermissions(context,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

}
