package com.alneza.smartliving.image;

import android.view.View;

/**
 * Callback with the tapped View and the tap's x and y values.
 */
public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);

}
