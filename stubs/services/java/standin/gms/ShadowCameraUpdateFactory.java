package standin.gms;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Maps SDK's CameraUpdateFactory (see ShadowMapView): a CameraUpdate carries the
 * move it describes, which ShadowGoogleMap applies to its camera.
 */
@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
public class ShadowCameraUpdateFactory {

    /** A camera move to a new target and zoom. */
    static final class Move {
        final LatLng target;
        final float zoom;

        Move(LatLng target, float zoom) {
            this.target = target;
            this.zoom = zoom;
        }

        CameraPosition applyTo(CameraPosition c) {
            return new CameraPosition(target, zoom, c.tilt, c.bearing);
        }
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ReflectionHelpers.ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(new Move(latLng, zoom))));
    }
}
