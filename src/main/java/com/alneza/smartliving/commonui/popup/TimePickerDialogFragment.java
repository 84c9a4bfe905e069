/*
 * Shows a time picker in a full-screen dialog with a transparent background, and a title that
 * repeats the chosen time in 12-hour form with an AM/PM label. Callers set the title, button
 * labels, listeners and starting time before the view is created, and onCreateView applies only
 * the values that were set. Each change on the picker writes the hour and minute back into
 * mHour/mMinute and redraws the title, so those public fields hold the last time shown when OK is
 * tapped.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving3.R;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment {
    private TextView mTvOk;
    private TextView mTvCancel;
    private TextView mTvTitle;
    private TimePicker mTpTimePicker;

    /**
     * A value of -1 means the caller never set it, and the layout's own text is kept.
     */
    private int mTitleResId = -1;
    private int mOkResId = -1;
    private int mCancelResId = -1;
    /**
     * Hour in 24-hour form (0 to 23) and minute; both stay -1 until setTime is called or the
     * picker changes.
     */
    public int mHour = -1;
    public int mMinute = -1;
    private View.OnClickListener mOkListener = null;
    private View.OnClickListener mCancelListener = null;

    @Override
    public void onStart() {
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            window.clearFlags(0);
            // The window fills the screen and has no background of its own, so the popup layout
            // draws its own frame and dimmed area.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View viewRoot = inflater.inflate(R.layout.popup_time, container, false);

        mTvTitle = (TextView) viewRoot.findViewById(R.id.popup_title);
        if (mTitleResId != -1) mTvTitle.setText(mTitleResId);

        mTpTimePicker = (TimePicker) viewRoot.findViewById(R.id.popup_time_picker);
        // Both values must be set for the picker to start at a given time; otherwise it keeps its
        // own default.
        if (mHour != -1 && mMinute != -1) {
            mTpTimePicker.setCurrentHour(mHour);
            mTpTimePicker.setCurrentMinute(mMinute);
        }
        // Keeps mHour/mMinute equal to what the picker shows, so OK listeners can read them
        // directly.
        mTpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                updateTime(hour, minute);
            }
        });

        mTvCancel = (TextView) viewRoot.findViewById(R.id.popup_cancel);
        if(mCancelResId != -1) mTvCancel.setText(mCancelResId);
        // With no listener the button does nothing when tapped; it does not close the dialog by
        // itself.
        if(this.mCancelListener != null) mTvCancel.setOnClickListener(mCancelListener);

        mTvOk = (TextView) viewRoot.findViewById(R.id.popup_ok);
        if (mOkResId != -1) mTvOk.setText(mOkResId);
        if (mOkListener != null) mTvOk.setOnClickListener(mOkListener);

        updateTitle();
        return viewRoot;
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    private void updateTime(int hour, int minute) {
        setTime(hour, minute);
        updateTitle();
    }

    public void setTime() {
        // Reads the current wall-clock time in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);
    }

    public void setTime(int h, int m) {
        mHour = h;
        mMinute = m;
    }

    private void updateTitle() {
        String msg = "";

        if (mHour != -1 && mMinute != -1) {
            // Hour 0 gives "AM 12:05", and hour 13 gives "PM  1:05", because %2d pads single-digit
            // hours with a space and minutes are zero-padded.
            msg = String.format("%s %2d:%02d", getString((mHour>=12)?R.string.pm:R.string.am), (mHour % 12 == 0) ? 12 : (mHour % 12), mMinute);
            if (mTvTitle != null) mTvTitle.setText(msg);
        } else mTvTitle.setText("");
    }


    public void setOkControl(View.OnClickListener listener) {
        this.mOkListener = listener;
    }

    /**
     * The label and listener are read only in onCreateView, so both setters must run before the
     * dialog is shown.
     */
    public void setOkControl(int resId, View.OnClickListener listener) {
        this.mOkResId = resId;
        this.mOkListener = listener;
    }

    public void setCancelControl(View.OnClickListener listener) {
        this.mCancelListener = listener;
    }

    public void setCancelControl(int resId, View.OnClickListener listener) {
        this.mCancelResId = resId;
        this.mCancelListener = listener;
    }
}
