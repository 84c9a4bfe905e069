/*
 * Holds a saved image file's path with an optional bitmap; both fields default to null.
 */
package com.alneza.smartliving.image;

import android.graphics.Bitmap;

public class CameraThumbItem {
    public String url;
    public Bitmap thumb;
    public CameraThumbItem() {
        url = null;
        thumb = null;
    }

    public CameraThumbItem(String urlValue) {
        thumb = null;
        url = urlValue;

    }
}
