package com.alneza.smartliving.image;

/**
 * Callback with a scale factor and the focus point it applies around.
 */
public interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
