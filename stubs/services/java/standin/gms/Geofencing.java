package standin.gms;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' geofencing service (part of PlayLocation). It keeps the geofences
 * the app added, each with its PendingIntent and whether the phone is inside it, and on each new
 * location of the fused provider sends the transitions a geofence asked for, as Play services
 * does: the PendingIntent filled in with the transition, the triggering geofences (parcelled) and
 * the location, the extras GeofencingEvent.fromIntent reads. The initial trigger of a request
 * applies to the phone's location when the geofence is added (or to the first one after).
 */
public final class Geofencing implements GeofencingClient {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final PlayLocation play;
    private final Map<String, Fence> fences = new LinkedHashMap<>();

    Geofencing(PlayLocation play) {
        this.play = play;
    }

    /** The registered geofence with this request id, or null. */
    public synchronized Geofence geofence(String requestId) {
        Fence f = fences.get(requestId);
        return f == null ? null : f.geofence;
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (play.app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            throw new SecurityException("Geofencing requires ACCESS_FINE_LOCATION");
        }
        List<Fence> added = new ArrayList<>();
        synchronized (this) {
            for (Geofence g : request.getGeofences()) {
                Fence f = new Fence(g, intent, request.getInitialTrigger());
                fences.put(g.getRequestId(), f);
                added.add(f);
            }
        }
        Location here = play.fused.last();
        if (here != null) {
            for (Fence f : added) update(f, here);
        }
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) fences.remove(id);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(PendingIntent intent) {
        fences.values().removeIf(f -> f.intent.equals(intent));
        return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }

    /** The phone is at a new location: each geofence it entered or left gets its transition. */
    void moved(Location here) {
        List<Fence> all;
        synchronized (this) {
            all = new ArrayList<>(fences.values());
        }
        for (Fence f : all) update(f, here);
    }

    private void update(Fence f, Location here) {
        float[] d = new float[1];
        Location.distanceBetween(f.geofence.getLatitude(), f.geofence.getLongitude(), here.getLatitude(), here.getLongitude(), d);
        boolean inside = d[0] <= f.geofence.getRadius();
        int transition = 0;
        synchronized (this) {
            if (fences.get(f.geofence.getRequestId()) != f) return;
            if (f.inside == null) {
                if (inside && (f.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                if (!inside && (f.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            } else if (inside != f.inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            f.inside = inside;
        }
        if (transition != 0 && (f.geofence.getTransitionTypes() & transition) != 0) {
            send(f, transition, here);
        }
    }

    private void send(Fence f, int transition, Location here) {
        ArrayList<byte[]> list = new ArrayList<>();
        Parcel p = Parcel.obtain();
        ((Parcelable) f.geofence).writeToParcel(p, 0);
        list.add(p.marshall());
        p.recycle();
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_TRANSITION, transition);
        fillIn.putExtra(EXTRA_GEOFENCES, list);
        fillIn.putExtra(EXTRA_LOCATION, new Location(here));
        try {
            f.intent.send(play.app, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            synchronized (this) {
                fences.remove(f.geofence.getRequestId());
            }
        }
    }
}
