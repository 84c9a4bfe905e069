package standin.gms;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the location part of Google Play services (the fused location provider, the
 * geofencing service and the location-settings check), which can't be had here. One instance per
 * application, as Play services is one per phone; LocationServices' client getters hand out its
 * clients (ShadowLocationServices). The phone's position is set through the library's own test
 * hook: FusedLocationProviderClient.setMockMode(true), then setMockLocation(location).
 */
public final class PlayLocation {
    private static PlayLocation current;

    public final Application app;
    public final FusedLocation fused;
    public final Geofencing geofencing;
    public final LocationSettings settings;

    private PlayLocation(Application app) {
        this.app = app;
        this.fused = new FusedLocation(this);
        this.geofencing = new Geofencing(this);
        this.settings = new LocationSettings(this);
    }

    /** Play services of the running application (a new one for each new application). */
    public static synchronized PlayLocation get() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) {
            current = new PlayLocation(app);
        }
        return current;
    }

    /** Throws as Play services does when the app lacks the location permission. */
    static void checkPermission(Context context) {
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }
}
