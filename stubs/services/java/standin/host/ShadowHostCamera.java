package standin.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's camera: Robolectric's camera (ShadowCamera), which also keeps the camera the app
 * opened last, so that showPicture can put what the lens sees into the app's preview: one NV21
 * frame at the preview size, in one of the buffers the app handed the camera, delivered to its
 * preview callback. Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {
    private static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /**
     * The camera the app opened last, while it previews, sees this picture (scaled to the preview
     * size) in one frame. Returns false when no camera is previewing into a buffer of that size.
     */
    public static boolean showPicture(Bitmap picture) {
        Camera camera = lastOpened;
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] buffer = null;
        for (byte[] b : shadowOf(camera).getAddedCallbackBuffers()) {
            if (b.length >= w * h * 3 / 2) {
                buffer = b;
            }
        }
        if (buffer == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(picture, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) { // Y plane: luminance (BT.601)
            int c = pixels[i];
            buffer[i] = (byte) ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128 >> 8) + 16);
        }
        for (int i = w * h; i < buffer.length; i++) { // interleaved VU plane: no colour
            buffer[i] = (byte) 128;
        }
        shadowOf(camera).invokePreviewCallback(buffer);
        return true;
    }
}
