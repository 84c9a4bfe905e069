/*
 * Click handler that hides the given MainFragment's mIvCoatchmark view by setting it to GONE.
 */
package com.alneza.smartliving.ui.main;

import android.view.View;

class CoatchmarkClickListener implements View.OnClickListener {
    private final MainFragment mainFragment;

    CoatchmarkClickListener(MainFragment f) {
        this.mainFragment = f;
    }

    @Override
    public void onClick(View v) {
        mainFragment.mIvCoatchmark.setVisibility(View.GONE);
    }
}
