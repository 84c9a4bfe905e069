/*
 * Static helpers that each forward their arguments to one Android framework constructor, field
 * assignment or view method and return the result, if any. They hold no state and need no call
 * order. Overloads of m differ only by parameter types.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.canhub.cropper.CropOverlayView;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    public static NotificationChannel m(String id, CharSequence name,
                                        int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Passes the rectangle list to the view unchanged; the overload taking only a view reads it
     * back.
     */
    public static void m(CropOverlayView cropOverlayView, List rects) {
        cropOverlayView.setSystemGestureExclusionRects(rects);
    }

    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * Only sets the option field; no bitmap is decoded here.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * The returned loader searches dexPath before delegating to parent, the reverse of the usual
     * parent-first order.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    /**
     * This has the same parameter types as the overload above, so it needs a distinct name; it
     * sets outColorSpace instead of inPreferredColorSpace.
     */
    public static void m$1(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static void m() {}


    public static List m(CropOverlayView cropOverlayView) {
        return cropOverlayView.getSystemGestureExclusionRects();
    }

}
