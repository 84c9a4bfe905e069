/*
 * A four-slot bottom tab bar built from an inflated layout, where each slot has a clickable base,
 * an icon, a label and a dot. A click is mapped to an index from 0 to 3 and offered to the
 * registered listener. Only if the listener returns true does the view record the index, clear
 * that slot's stored dot flag through CommonInfo, reload every dot from the stored flags and mark
 * the slot's icon and label as selected. Callers can also drive selection and dots directly
 * through setControl and setVisibleDot, which ignore indices outside 0 to mTabCount minus one.
 */
package com.alneza.smartliving.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving3.R;

public class BottomTabView extends LinearLayout {

    private LinearLayout    mLlTab01Base;
    private ImageView       mIvTab01;
    private TextView        mTvTab01;
    private LinearLayout    mLlTab02Base;
    private ImageView       mIvTab02;
    private TextView        mTvTab02;
    private LinearLayout    mLlTab03Base;
    private ImageView       mIvTab03;
    private TextView        mTvTab03;
    private LinearLayout    mLlTab04Base;
    private ImageView       mIvTab04;
    private TextView        mTvTab04;

    private ImageView mIvTab01Dot;
    private ImageView mIvTab02Dot;
    private ImageView mIvTab03Dot;
    private ImageView mIvTab04Dot;

    /**
     * Starts at -1, so the setControl call at the end of init fails the range check and no tab is
     * selected until a click is accepted.
     */
    private int mSelIndex = -1;
    /**
     * Bounds the dot loop and every range check; the if-chains only handle 0 to 3, so a larger
     * count would pass the check but match no views.
     */
    private int mTabCount = 4;

    private OnTabListener   mListener;

    public BottomTabView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All four constructors end here; attrs and the style arguments are not read. The layout is
     * attached to this view, so the lookups below must run after inflate to find its children.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_tab, this, true);

        mLlTab01Base    = (LinearLayout)findViewById(R.id.bottom_tab_01_base);
        mIvTab01        = (ImageView)   findViewById(R.id.bottom_tab_01_image);
        mTvTab01        = (TextView)    findViewById(R.id.bottom_tab_01_text);
        mIvTab01Dot     = (ImageView)   findViewById(R.id.bottom_tab_01_dot);

        mLlTab02Base    = (LinearLayout)findViewById(R.id.bottom_tab_02_base);
        mIvTab02        = (ImageView)   findViewById(R.id.bottom_tab_02_image);
        mTvTab02        = (TextView)    findViewById(R.id.bottom_tab_02_text);
        mIvTab02Dot     = (ImageView)   findViewById(R.id.bottom_tab_02_dot);

        mLlTab03Base    = (LinearLayout)findViewById(R.id.bottom_tab_03_base);
        mIvTab03        = (ImageView)   findViewById(R.id.bottom_tab_03_image);
        mTvTab03        = (TextView)    findViewById(R.id.bottom_tab_03_text);
        mIvTab03Dot     = (ImageView)   findViewById(R.id.bottom_tab_03_dot);

        mLlTab04Base    = (LinearLayout)findViewById(R.id.bottom_tab_04_base);
        mIvTab04        = (ImageView)   findViewById(R.id.bottom_tab_04_image);
        mTvTab04        = (TextView)    findViewById(R.id.bottom_tab_04_text);
        mIvTab04Dot     = (ImageView)   findViewById(R.id.bottom_tab_04_dot);

        // One shared listener serves all four bases and tells them apart by comparing the clicked
        // view's identity.
        mLlTab01Base.setOnClickListener(mInnerListener);
        mLlTab02Base.setOnClickListener(mInnerListener);
        mLlTab03Base.setOnClickListener(mInnerListener);
        mLlTab04Base.setOnClickListener(mInnerListener);

        // Clears all selected states, loads dots from storage, then applies mSelIndex, which is a
        // no-op while it is still -1.
        initControl();
        updateDotUI();
        setControl(mSelIndex);
    }
    public void setOnTabListener(OnTabListener listener) {
        mListener = listener;
    }

    private void initControl() {
        mIvTab01.setSelected(false);
        mTvTab01.setSelected(false);

        mIvTab02.setSelected(false);
        mTvTab02.setSelected(false);

        mIvTab03.setSelected(false);
        mTvTab03.setSelected(false);

        mIvTab04.setSelected(false);
        mTvTab04.setSelected(false);
    }

    /**
     * Dots follow the flags stored through CommonInfo per index, not any state held in this view.
     */
    public void updateDotUI() {
        for(int i = 0; i < mTabCount; i++) {
            setVisibleDot(i, CommonInfo.getTabDotVisible(getContext(), i));
        }
    }

    /**
     * Hidden dots use INVISIBLE rather than GONE, so they keep their space and the tab layout does
     * not shift.
     */
    public void setVisibleDot(int index, boolean visible) {
        if(index >= 0 && index < mTabCount) {
            if(index == 0) {
                mIvTab01Dot.setVisibility(visible ? VISIBLE : INVISIBLE);
            } else if(index == 1) {
                mIvTab02Dot.setVisibility(visible ? VISIBLE : INVISIBLE);
            } else if(index == 2) {
                mIvTab03Dot.setVisibility(visible ? VISIBLE : INVISIBLE);
            } else if(index == 3) {
                mIvTab04Dot.setVisibility(visible ? VISIBLE : INVISIBLE);
            }
        }
    }

    /**
     * initControl resets all eight selected states first, so at most one tab ends up selected. An
     * out-of-range index leaves the current selection as it was, and this method never changes
     * mSelIndex.
     */
    public void setControl(int index) {
        if(index >= 0 && index < mTabCount) {

            initControl();

            if (index == 0) {
                mIvTab01.setSelected(true);
                mTvTab01.setSelected(true);
            } else if (index == 1) {
                mIvTab02.setSelected(true);
                mTvTab02.setSelected(true);
            } else if (index == 2) {
                mIvTab03.setSelected(true);
                mTvTab03.setSelected(true);
            } else if (index == 3) {
                mIvTab04.setSelected(true);
                mTvTab04.setSelected(true);
            }
        }
    }

    private View.OnClickListener mInnerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults to 0, so a view matching none of the bases is treated as the first tab.
            int index = 0;
            if(v == mLlTab01Base) {
                index = 0;
            } else if(v == mLlTab02Base) {
                index = 1;
            } else if(v == mLlTab03Base) {
                index = 2;
            } else if(v == mLlTab04Base) {
                index = 3;
            }

            // With no listener set, isTab stays false and a click changes nothing.
            boolean isTab = false;
            if(mListener != null) {
                isTab = mListener.onTab(index);
            }

            if(isTab) {
                mSelIndex = index;
                // The flag is cleared in storage before updateDotUI rereads it, so the chosen
                // tab's dot hides; index 1 also calls clearFavoriteDotData.
                CommonInfo.setTabDotVisible(getContext(), mSelIndex, false);
                if(mSelIndex == 1) {
                    CommonInfo.clearFavoriteDotData(getContext());
                }
                updateDotUI();
                setControl(mSelIndex);
            }
        }
    };

    /**
     * onTab gets the clicked index from 0 to 3; returning false vetoes the switch and leaves
     * selection and dots unchanged.
     */
    public interface OnTabListener {
        boolean onTab(int index);
    }
}
