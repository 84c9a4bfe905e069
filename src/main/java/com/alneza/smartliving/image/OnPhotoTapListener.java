package com.alneza.smartliving.image;

import android.widget.ImageView;

/**
 * Callback with the tapped ImageView and the tap's x and y values.
 */
public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);

}
