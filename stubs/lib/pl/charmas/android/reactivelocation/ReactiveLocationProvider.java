// Replacement for android-reactive-location: location updates and the last known location as RxJava 1 Observables over Android's LocationManager.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Like the fused provider, every enabled source but the passive one. */
    private List<String> providers() {
        List<String> providers = new ArrayList<>(locationManager().getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        Observable<Location> updates = Observable.create(subscriber -> {
            LocationManager manager = locationManager();
            List<LocationListener> listeners = new ArrayList<>();
            for (String provider : providers()) {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!subscriber.isUnsubscribed()) subscriber.onNext(location);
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
                listeners.add(listener);
                // Only the request's fastest interval and update count are used; its priority,
                // interval, expiry and smallest displacement are ignored, unlike the fused
                // provider the library asks.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, listener, Looper.getMainLooper());
            }
            subscriber.add(Subscriptions.create(() -> {
                for (LocationListener listener : listeners) {
                    manager.removeUpdates(listener);
                }
            }));
        });
        // Each enabled provider feeds the stream on its own, so one fix may arrive once per
        // provider and take counts them all, where the fused provider gives a single merged
        // stream.
        return request.getNumUpdates() == Integer.MAX_VALUE ? updates : updates.take(request.getNumUpdates());
    }

    public Observable<Location> getLastKnownLocation() {
        return Observable.create(subscriber -> {
            Location best = null;
            LocationManager manager = locationManager();
            for (String provider : providers()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) subscriber.onNext(best);
            subscriber.onCompleted();
        });
    }
}
