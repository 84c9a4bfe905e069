package com.alneza.smartliving.image;

/**
 * Callbacks for drag offsets, fling start and velocity, and pinch scale with focus.
 */
interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
