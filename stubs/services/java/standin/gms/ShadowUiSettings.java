package standin.gms;

import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Maps SDK's UiSettings of a ShadowGoogleMap: it keeps the my-location button switch. */
@Implements(value = UiSettings.class, isInAndroidSdk = false)
public class ShadowUiSettings {
    private boolean myLocationButton = true;

    @Implementation
    protected void __constructor__(IUiSettingsDelegate delegate) {
    }

    @Implementation
    protected void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
