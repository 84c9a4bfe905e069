package com.alneza.smartliving.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View laid over a CameraSourcePreview that draws graphics for what the detector found. Graphics
 * give positions in camera frame coordinates; they are mapped to the view the same way the
 * preview maps the frame: scaled to cover the view and centred. Graphics may be added and removed
 * from the detector's thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private final Set<T> mGraphics = new HashSet<>();

    private int mPreviewWidth;
    private int mPreviewHeight;

    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            return mOverlay.translateX(x);
        }

        public float translateY(float y) {
            return mOverlay.translateY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Size of the camera frames as shown upright, which is the coordinate space of the graphics.
     */
    public void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        }
        postInvalidate();
    }

    private float getScale() {
        if (mPreviewWidth <= 0 || mPreviewHeight <= 0) {
            return 1.0f;
        }
        return Math.max((float) getWidth() / mPreviewWidth, (float) getHeight() / mPreviewHeight);
    }

    private float translateX(float x) {
        float scale = getScale();
        return x * scale + (getWidth() - mPreviewWidth * scale) / 2;
    }

    private float translateY(float y) {
        float scale = getScale();
        return y * scale + (getHeight() - mPreviewHeight * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
