/*
 * Toolbar that shows either a text title or a logo image, and holds the main activity passed to
 * setMainActivity.
 */
package com.alneza.smartliving.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

public class MainToolbar extends Toolbar {
    private MainActivity mMainActivity = null;
    private ImageView mVwLogo;

    public MainToolbar(Context context) {
        super(context);
    }

    public MainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }


    /**
     * A null or empty title shows the logo; any other title hides it with GONE so it takes no
     * space. The title is set in both cases.
     */
    public void setToolbarTitle(String title) {
        if (title == null || title.length() == 0) {
            setLogoVisible(View.VISIBLE);
            setTitle(title);
            return;
        }
        setLogoVisible(View.GONE);
        setTitle(title);
    }


    /**
     * Does nothing while mVwLogo is null; takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setLogoVisible(int visibility) {
        if (mVwLogo == null) return;

        mVwLogo.setVisibility(visibility);
    }

}
