package com.alneza.smartliving.image;

/**
 * Callback receiving a drag's horizontal and vertical offsets in order.
 */
public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
