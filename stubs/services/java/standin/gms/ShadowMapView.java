package standin.gms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the map of Play services' Maps SDK (which can't be had here), as a Robolectric
 * shadow of MapView: the view hands its callbacks one GoogleMap, played by ShadowGoogleMap, once
 * created; it draws no tiles. Registered in robolectric.properties.
 */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {
    private GoogleMap map;

    /** The map this view shows (null until the view is created). */
    public GoogleMap map() {
        return map;
    }

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = ReflectionHelpers.callConstructor(GoogleMap.class,
                    ReflectionHelpers.ClassParameter.from(IGoogleMapDelegate.class, null));
        }
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) callback.onMapReady(map);
        });
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Implementation
    protected void onLowMemory() {
    }
}
