package com.alneza.smartliving.code;

import com.alneza.smartliving.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode while it stays in view: reports it once when it first appears, and keeps
 * its graphic on the overlay while it is seen.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final BarcodeUpdateListener mListener;

    /**
     * Called on the detector's thread, not the UI thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, BarcodeUpdateListener listener) {
        mOverlay = overlay;
        mGraphic = graphic;
        mListener = listener;
    }

    /**
     * A code held in view is reported only once; it is reported again after it leaves the view
     * and comes back.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        if (mListener != null) {
            mListener.onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    /**
     * The graphic is hidden while the code is briefly lost; onUpdate adds it back.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
