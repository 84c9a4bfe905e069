package com.alneza.smartliving.image;

import android.widget.ImageView;

/**
 * Callback that receives the ImageView for a tap outside the photo.
 */
public interface OnOutsidePhotoTapListener {


    void onOutsidePhotoTap(ImageView imageView);
}
