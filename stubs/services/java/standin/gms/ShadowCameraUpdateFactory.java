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

    /** A camera move: a new target and / or zoom (null: kept). */
    static final class Move {
        final LatLng target;
        final Float zoom;

        Move(LatLng target, Float zoom) {
            this.target = target;
            this.zoom = zoom;
        }

        CameraPosition applyTo(CameraPosition c) {
            return new CameraPosition(target != null ? target : c.target, zoom != null ? zoom : c.zoom, c.tilt, c.bearing);
        }
    }

    private static CameraUpdate update(Move move) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ReflectionHelpers.ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return update(new Move(latLng, zoom));
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng latLng) {
        return update(new Move(latLng, null));
    }

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return update(new Move(position.target, position.zoom));
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(new Move(null, zoom));
    }
}
