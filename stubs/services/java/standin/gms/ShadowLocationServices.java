package standin.gms;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of Play services' LocationServices entry points: the clients it hands out are
 * those of the PlayLocation stand-in. Registered in robolectric.properties.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PlayLocation.get().fused;
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return PlayLocation.get().geofencing;
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return PlayLocation.get().settings;
    }
}
