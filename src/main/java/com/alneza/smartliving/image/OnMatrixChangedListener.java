package com.alneza.smartliving.image;

import android.graphics.RectF;

/**
 * Callback giving the displayed image's rectangle after its matrix changes.
 */
public interface OnMatrixChangedListener {


    void onMatrixChanged(RectF rect);
}
