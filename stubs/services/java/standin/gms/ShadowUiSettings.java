package standin.gms;

import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Maps SDK's UiSettings of a ShadowGoogleMap: it keeps the switches set. */
@Implements(value = UiSettings.class, isInAndroidSdk = false)
public class ShadowUiSettings {
    private boolean myLocationButton = true, zoomControls, compass = true;

    @Implementation
    protected void __constructor__(IUiSettingsDelegate delegate) {
    }

    @Implementation
    protected void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    @Implementation
    protected boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    @Implementation
    protected void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    @Implementation
    protected boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    @Implementation
    protected void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    @Implementation
    protected boolean isCompassEnabled() {
        return compass;
    }
}
