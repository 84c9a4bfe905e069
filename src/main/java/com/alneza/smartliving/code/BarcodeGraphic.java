/*
 * Takes each new barcode position from the detector's thread and draws that barcode's bounding box
 * as a 4-pixel white stroke, mapping its corners from camera frame coordinates to view
 * coordinates.
 */
package com.alneza.smartliving.code;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alneza.smartliving.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Outlines one tracked barcode on the camera preview.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint mRectPaint;
    /**
     * Volatile so that draw on the UI thread sees the newest barcode stored by updateItem.
     */
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
    }

    /**
     * Called from the detector's thread with the latest position of the barcode.
     */
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so the null check and the drawing use the same barcode.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }

        Rect box = barcode.getBoundingBox();
        canvas.drawRect(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom), mRectPaint);
    }
}
