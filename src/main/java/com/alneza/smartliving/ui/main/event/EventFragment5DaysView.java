/*
 * Shows a row of five fixed day cells from an inflated layout, fills them from a list of
 * EventFragment5DaysItemData, highlights one selected cell and reports taps to a listener. init
 * runs from every constructor: it collects the five cells in order and tags each with its index.
 * setData stores the day list, selection and page index, then calls refreshUi to redraw. A tap
 * reads the cell's tag, updates the shared selection, redraws, and then calls the listener. Taps
 * do nothing until setData has supplied a non-null list.
 */
package com.alneza.smartliving.ui.main.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class EventFragment5DaysView extends LinearLayout {

    /**
     * Stored as passed, not copied; while it is null, refreshUi draws nothing and taps are
     * ignored.
     */
    List<EventFragment5DaysItemData> m5DaysInfo = null;
    /**
     * -1 matches no cell index, so no cell is drawn as selected until a valid index is set.
     */
    int mSelectedDayIndex = -1;
    /**
     * Only stored and handed back to the listener; the view itself never reads it for drawing.
     */
    int mCurPageIndex = -1;

    /**
     * Cells are kept in layout order 01 to 05, so list position, view tag and index into
     * m5DaysInfo all match.
     */
    List<DayItem> items = null;

    public EventFragment5DaysView(Context context) {
        super(context);
        init(context);
    }

    public EventFragment5DaysView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public EventFragment5DaysView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EventFragment5DaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflating with this view as the parent attaches the layout's children directly to it, so the
     * findViewById calls below can locate the five cells.
     */
    public void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_main_event_5days_view, this);

        items = new ArrayList<DayItem>();

        DayItem item = new DayItem(getContext());
        item.mRootView = findViewById(R.id.event_day_item_layout_01);
        item.mWeekDayTv = (TextView) findViewById(R.id.event_day_item_weekday_01);
        item.mDateTv = (TextView) findViewById(R.id.event_day_item_date_01);
        item.mDotIcon = (ImageView) findViewById(R.id.event_day_item_dot_icon_01);
        items.add(item);

        item = new DayItem(getContext());
        item.mRootView = findViewById(R.id.event_day_item_layout_02);
        item.mWeekDayTv = (TextView) findViewById(R.id.event_day_item_weekday_02);
        item.mDateTv = (TextView) findViewById(R.id.event_day_item_date_02);
        item.mDotIcon = (ImageView) findViewById(R.id.event_day_item_dot_icon_02);
        items.add(item);

        item = new DayItem(getContext());
        item.mRootView = findViewById(R.id.event_day_item_layout_03);
        item.mWeekDayTv = (TextView) findViewById(R.id.event_day_item_weekday_03);
        item.mDateTv = (TextView) findViewById(R.id.event_day_item_date_03);
        item.mDotIcon = (ImageView) findViewById(R.id.event_day_item_dot_icon_03);
        items.add(item);

        item = new DayItem(getContext());
        item.mRootView = findViewById(R.id.event_day_item_layout_04);
        item.mWeekDayTv = (TextView) findViewById(R.id.event_day_item_weekday_04);
        item.mDateTv = (TextView) findViewById(R.id.event_day_item_date_04);
        item.mDotIcon = (ImageView) findViewById(R.id.event_day_item_dot_icon_04);
        items.add(item);

        item = new DayItem(getContext());
        item.mRootView = findViewById(R.id.event_day_item_layout_05);
        item.mWeekDayTv = (TextView) findViewById(R.id.event_day_item_weekday_05);
        item.mDateTv = (TextView) findViewById(R.id.event_day_item_date_05);
        item.mDotIcon = (ImageView) findViewById(R.id.event_day_item_dot_icon_05);
        items.add(item);

        // The index stored as each cell's tag lets the click handler find its data slot; with 3
        // days supplied, tapping the fourth cell (index 3) returns early because 3 >= 3.
        for (int i = 0; i < items.size(); i++) {
            DayItem dd = items.get(i);
            dd.mRootView.setTag(Integer.valueOf(i));
            dd.mRootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer iIndex = (Integer) view.getTag();
                    if (m5DaysInfo == null || iIndex >= m5DaysInfo.size()) {
                        return;
                    }
                    // The selection is updated and redrawn before the listener runs, so the
                    // listener sees the new highlight already in place.
                    mSelectedDayIndex = iIndex;

                    refreshUi();

                    if (mOnEventFragment5DaysViewListener != null) {
                        mOnEventFragment5DaysViewListener.onClickDateIndex(mSelectedDayIndex, mCurPageIndex, m5DaysInfo.get(mSelectedDayIndex));
                    }

                }
            });
        }
    }

    /**
     * selectedIndex is not range checked; an index outside 0 to size-1 just leaves every cell
     * unhighlighted.
     */
    public void setData(List<EventFragment5DaysItemData> days, int selectedIndex, int curPageIndex) {
        m5DaysInfo = days;
        mSelectedDayIndex = selectedIndex;
        mCurPageIndex = curPageIndex;

        refreshUi();
    }

    /**
     * Iterates over the data, not the cells, so the list must hold at most five entries because
     * items.get(i) is called for each data index. Cells beyond the data length keep whatever they
     * showed before.
     */
    public void refreshUi() {
        if (m5DaysInfo != null) {
            for (int i = 0; i < m5DaysInfo.size(); i++) {
                EventFragment5DaysItemData d = m5DaysInfo.get(i);
                DayItem dd = items.get(i);

                dd.mWeekDayTv.setText(d.mStrWeekDay);
                dd.mDateTv.setText(d.mStrDate);

                if (d.mHasEvents == true) {
                    dd.mDotIcon.setVisibility(VISIBLE);
                } else {
                    dd.mDotIcon.setVisibility(GONE);
                }

                // The selected cell gets the select background, g1 text and a white dot; every
                // other cell loses its background, gets g10 text and a gray dot. The dot image
                // changes even when the dot is hidden.
                if (mSelectedDayIndex == i) {
                    dd.mRootView.setBackgroundResource(R.drawable.event_bg_select);
                    dd.mWeekDayTv.setTextColor(ContextCompat.getColor(getContext(), R.color.g1));
                    dd.mDateTv.setTextColor(ContextCompat.getColor(getContext(), R.color.g1));
                    dd.mDotIcon.setImageResource(R.drawable.event_dot_white);
                }
                else{
                    dd.mRootView.setBackground(null);
                    dd.mWeekDayTv.setTextColor(ContextCompat.getColor(getContext(), R.color.g10));
                    dd.mDateTv.setTextColor(ContextCompat.getColor(getContext(), R.color.g10));
                    dd.mDotIcon.setImageResource(R.drawable.event_dot_gray);
                }
            }
        }
    }

    /**
     * dateIndex is the cell position from 0 to 4, and curPageIndex is the value last passed to
     * setData.
     */
    public interface OnEventFragment5DaysViewListener {
        void onClickDateIndex(int dateIndex, int curPageIndex, EventFragment5DaysItemData selectedData);
    }

    private OnEventFragment5DaysViewListener mOnEventFragment5DaysViewListener;

    /**
     * Only one listener is kept; a new call replaces the old one, and null stops callbacks.
     */
    void setOnEventFragment5DaysViewListener(OnEventFragment5DaysViewListener listener) {
        mOnEventFragment5DaysViewListener = listener;
    }

    /**
     * Used here only to hold four view references found in the inflated layout; the DayItem
     * instance itself is never added to this view.
     */
    public class DayItem extends LinearLayout {
        View mRootView;
        TextView mWeekDayTv;
        TextView mDateTv;
        ImageView mDotIcon;

        public DayItem(Context context) {
            super(context);
        }
    }

}
