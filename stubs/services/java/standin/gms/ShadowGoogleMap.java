/*
 * Keeps the camera, the drawn circles and the listeners in memory. Each camera move runs as one
 * task posted to the main looper, so getCameraPosition shows the old camera until that looper
 * runs.
 */
package standin.gms;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's GoogleMap (see ShadowMapView): it keeps the camera, the circles
 * drawn and the listeners set. Camera updates (ShadowCameraUpdateFactory) move the camera as an
 * animation would, reporting the move's start and then the camera at rest; the my-location layer,
 * once enabled, follows the phone's location from the fused location provider (PlayLocation).
 * dragTo() is the user panning the map.
 */
@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap {
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private final List<CircleOptions> circles = new ArrayList<>();
    private UiSettings uiSettings;
    private boolean myLocationEnabled;
    private GoogleMap.OnMyLocationChangeListener myLocationListener;
    private GoogleMap.OnCameraMoveStartedListener moveStartedListener;
    private GoogleMap.OnCameraIdleListener idleListener;
    private final LocationListener myLocationLayer = location -> {
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    };

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    /** The circles now drawn. */
    public List<CircleOptions> circles() {
        return new ArrayList<>(circles);
    }

    /** The user pans the map so that it centres on target. */
    public void dragTo(LatLng target) {
        move(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = ReflectionHelpers.callConstructor(UiSettings.class,
                    ReflectionHelpers.ClassParameter.from(IUiSettingsDelegate.class, null));
        }
        return uiSettings;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        if (enabled) {
            PlayLocation.checkPermission(PlayLocation.get().app);
            PlayLocation.get().fused.requestLocationUpdates(new LocationRequest(), myLocationLayer, Looper.getMainLooper());
        } else {
            PlayLocation.get().fused.removeLocationUpdates(myLocationLayer);
        }
        myLocationEnabled = enabled;
    }

    @Implementation
    protected void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    @Implementation
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, target(update));
    }

    /**
     * Unlike the Maps SDK, no animation runs and no OnCameraMoveListener is called: the camera
     * jumps in one step, with only the move-started and idle events.
     */
    @Implementation
    protected void animateCamera(CameraUpdate update) {
        move(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, target(update));
    }

    @Implementation
    protected void clear() {
        circles.clear();
    }

    /** Draws the circle; the Circle handle itself is not played (null). */
    @Implementation
    protected Circle addCircle(CircleOptions options) {
        circles.add(options);
        return null;
    }

    private CameraPosition target(CameraUpdate update) {
        ShadowCameraUpdateFactory.Move m = (ShadowCameraUpdateFactory.Move) ObjectWrapper.unwrap(update.zza());
        return m.applyTo(camera);
    }

    private void move(int reason, CameraPosition to) {
        main.post(() -> {
            if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
            camera = to;
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }
}
