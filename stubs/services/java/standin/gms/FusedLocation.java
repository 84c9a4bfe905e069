/*
 * Keeps update receivers and the last mock location. Unlike Play services, locations arrive only
 * through setMockLocation, and each request's LocationRequest settings (interval, priority) are
 * ignored.
 */
package standin.gms;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' fused location provider (part of PlayLocation). It keeps the
 * location requests the app made and the phone's last location, set with the library's test hook
 * (setMockMode(true), setMockLocation). Each new location goes to every request, on the looper
 * or executor the request named, and to the geofencing service; a new request gets the last
 * location as its first fix.
 */
public final class FusedLocation implements FusedLocationProviderClient {
    private final PlayLocation play;
    private final Map<Object, Executor> requests = new LinkedHashMap<>();
    private boolean mockMode;
    private Location last;

    FusedLocation(PlayLocation play) {
        this.play = play;
    }

    @Override
    public synchronized Task<Void> setMockMode(boolean mockMode) {
        this.mockMode = mockMode;
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> setMockLocation(Location location) {
        Map<Object, Executor> now;
        synchronized (this) {
            if (!mockMode) {
                return Tasks.forException(new IllegalStateException("mock mode is off"));
            }
            last = new Location(location);
            now = new LinkedHashMap<>(requests);
        }
        for (Map.Entry<Object, Executor> e : now.entrySet()) {
            deliver(e.getKey(), e.getValue(), last);
        }
        play.geofencing.moved(last);
        return Tasks.forResult(null);
    }

    private void deliver(Object receiver, Executor executor, Location location) {
        executor.execute(() -> {
            synchronized (this) {
                if (!requests.containsKey(receiver)) return;
            }
            if (receiver instanceof LocationCallback) {
                ((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(new Location(location))));
            } else {
                ((LocationListener) receiver).onLocationChanged(new Location(location));
            }
        });
    }

    private Task<Void> request(Object receiver, Executor executor) {
        PlayLocation.checkPermission(play.app);
        Location first;
        synchronized (this) {
            requests.put(receiver, executor);
            first = last;
        }
        if (first != null) deliver(receiver, executor, first);
        return Tasks.forResult(null);
    }

    private static Executor on(Looper looper) {
        Looper l = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler h = new Handler(l);
        return h::post;
    }

    private synchronized Task<Void> remove(Object receiver) {
        requests.remove(receiver);
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return request(callback, on(looper));
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        return request(listener, on(looper));
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
        return request(callback, executor);
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) {
        return request(listener, executor);
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        // Play services supports PendingIntent updates; this stub always fails the task instead.
        return Tasks.forException(new UnsupportedOperationException("location updates by PendingIntent"));
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return remove(callback);
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationListener listener) {
        return remove(listener);
    }

    @Override
    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Location> getLastLocation() {
        PlayLocation.checkPermission(play.app);
        return Tasks.forResult(last == null ? null : new Location(last));
    }

    @Override
    public Task<Location> getLastLocation(LastLocationRequest request) {
        return getLastLocation();
    }

    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // Unlike Play services, no fresh fix is computed: the last mock location comes back, and
        // the priority and cancellation token are ignored.
        return getLastLocation();
    }

    @Override
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        return getLastLocation();
    }

    @Override
    public synchronized Task<LocationAvailability> getLocationAvailability() {
        // Play services reports availability; this stub always fails the task.
        return Tasks.forException(new UnsupportedOperationException("location availability"));
    }

    @Override
    public Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }

    synchronized Location last() {
        return last;
    }
}
