/*
 * Shows a full-screen popup where the user picks a date on a CalendarView and a time on a
 * TimePicker, and shows the chosen moment as a title line. The public fields mYear to mMinute hold
 * the selection, with -1 meaning unset. Callers preset them through setDateTime before showing,
 * and onCreateView pushes them into the pickers. Picker change callbacks go through setDate and
 * setTime. These fill any missing half of the selection from the other picker, normalize it
 * through the shared mCalendar and refresh the title. OK and cancel take plain View click
 * listeners, and a button with no listener has no click handler at all.
 */
package com.alneza.smartliving.commonui.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alneza.smartliving3.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogFragment extends DialogFragment
{
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so index 0 is a
     * placeholder that is never read.
     */
    static final int[] mWeekInt = new int[]{
            R.string.blank,
            R.string.day_sun,
            R.string.day_mon,
            R.string.day_tue,
            R.string.day_wed,
            R.string.day_thu,
            R.string.day_fri,
            R.string.day_sat,
    };

    private final boolean mDebug = false;
    private int mTitleResId = -1;
    private int mOkResId = -1;
    private int mCancelResId = -1;
    private TextView mTvTitle;
    private TextView mTvOk;
    private TextView mTvCancel;
    private CalendarView mCvDatePicker;
    private TimePicker mTpTimePicker;


    /**
     * A shared scratch calendar used by setDateTime, setDate and setTime. Its time fields persist
     * between calls, so any field not set explicitly carries over.
     */
    Calendar mCalendar = Calendar.getInstance();

    /**
     * The month is zero-based as in Calendar, so 0 is January. -1 in any field means not yet
     * chosen.
     */
    public int mYear = -1;
    public int mMonth = -1;
    public int mDay = -1;
    public int mDayOfWeek = -1;
    public int mHour = -1;
    public int mMinute = -1;

    private View.OnClickListener mOkListener = null;
    private View.OnClickListener mCancelListener = null;

    public DateTimePickerDialogFragment()
    {
        super();
    }

    @Override
    public void onStart()
    {
        Dialog dialog = getDialog();
        if (null != dialog)
        {
            Window window = dialog.getWindow();
            window.clearFlags(0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.popup_datetime, container, false);

        mTvTitle = view.findViewById(R.id.popup_title);
        if (-1 != mTitleResId)
        {
            mTvTitle.setText(mTitleResId);
        }

        mCvDatePicker = view.findViewById(R.id.popup_date_picker);
        // The date is preset only when all three fields are set. Otherwise the CalendarView keeps
        // its own default date.
        if (-1 != mYear && -1 != mMonth && -1 != mDay)
        {
            Calendar preset = Calendar.getInstance();
            // set(year, month, day) leaves the current time of day in preset. That does not matter
            // because CalendarView.setDate only needs a moment within that day.
            preset.set(mYear, mMonth, mDay);
            mCvDatePicker.setDate(preset.getTimeInMillis());
        }
        mCvDatePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
        {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth)
            {
                setDate(getContext(), year, month, dayOfMonth);
            }
        });

        mTpTimePicker = (TimePicker) view.findViewById(R.id.popup_time_picker);
        if (-1 != mHour && -1 != mMinute)
        {
            mTpTimePicker.setHour(mHour);
            mTpTimePicker.setMinute(mMinute);
        }
        mTpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                setTime(getContext(), hourOfDay, minute);
            }
        });

        mTvCancel = view.findViewById(R.id.popup_cancel);
        if (-1 != mCancelResId)
            mTvCancel.setText(mCancelResId);

        // With no listener the button gets no handler, so tapping it neither closes the dialog nor
        // does anything else.
        if (null != mCancelListener)
            mTvCancel.setOnClickListener(mCancelListener);

        mTvOk = view.findViewById(R.id.popup_ok);

        if (-1 != mOkResId)
            mTvOk.setText(mOkResId);

        if (null != mOkListener)
            mTvOk.setOnClickListener(mOkListener);


        // The title shows any preset values. If any field is still -1, updateTitle blanks it.
        updateTitle(getContext());

        return view;
    }

    public void setTitle(int titleId)
    {
        mTitleResId = titleId;
    }

    public void setDateTime(Context context)
    {
        setDateTime(context, new Date());
    }

    /**
     * Overwrites all six fields plus the day of week from baseDate. If this is called before
     * onCreateView, mTvTitle is still null, and with every field set the null check in updateTitle
     * skips it.
     */
    public void setDateTime(Context context, final Date baseDate)
    {
        mCalendar.setTime(baseDate);
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DATE);
        mDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        updateTitle(context);
    }

    /**
     * mCalendar.set is lenient by default, so out-of-range input rolls over. For example, month 12
     * of 2023 becomes January 2024, and day 31 of month 3 (April) becomes May 1. The following
     * setDateTime call then stores the normalized fields over the raw ones assigned just above.
     */
    public void setDateTime(Context context, int year, int month, int day, int hour, int minute)
    {
        mYear = year;
        mMonth = month;
        mDay = day;
        mHour = hour;
        mMinute = minute;

        mCalendar.set(year, month, day, hour, minute);
        setDateTime(context, mCalendar.getTime());
    }

    /**
     * Runs when the user picks a day. If no time has been chosen yet, it is read from the
     * TimePicker, so the stored moment is always complete before the title is rebuilt.
     */
    private void setDate(Context context, int year, int month, int day)
    {
        mYear = year;
        mMonth = month;
        mDay = day;
        if (mHour == -1 || mMinute == -1)
        {
            mHour = mTpTimePicker.getHour();
            mMinute = mTpTimePicker.getMinute();
        }

        mCalendar.set(year, month, day, mHour, mMinute);
        setDateTime(context, mCalendar.getTime());
    }

    /**
     * The mirror of setDate. If no date is known yet, it is taken from the CalendarView's current
     * millis, so changing only the time still yields a full date and time.
     */
    private void setTime(Context context, int hour, int minute)
    {
        mHour = hour;
        mMinute = minute;
        if (mYear == -1 || mMonth == -1 || mDay == -1)
        {
            Date date = new Date(mCvDatePicker.getDate());
            mCalendar.setTime(date);
            mYear = mCalendar.get(Calendar.YEAR);
            mMonth = mCalendar.get(Calendar.MONTH);
            mDay = mCalendar.get(Calendar.DATE);
            mDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        }
        // The minute parameter and mMinute hold the same value at this point.
        mCalendar.set(mYear, mMonth, mDay, mHour, minute);
        setDateTime(context, mCalendar.getTime());
    }

    private void updateTitle(Context context)
    {
        // Any unset field blanks the title instead of showing -1 values.
        if (mYear == -1 || mMonth == -1 || mDay == -1 || mHour == -1 || mMinute == -1)
        {
            mTvTitle.setText("");
            return;
        }

        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(mYear, mMonth, mDay);
            // The weekday is recomputed from the date rather than read from mDayOfWeek, so it
            // always matches the year, month and day shown.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            String week = context.getString(mWeekInt[dayOfWeek]);
            // mMonth + 1 turns the zero-based month into the display month, so 0 prints as 1.
            String date = context.getString(R.string.date_format_2, mYear, mMonth + 1, mDay, week);
            String ampm = context.getString((mHour >= 12) ? R.string.pm : R.string.am);
            // Twelve-hour display uses hour % 12, padded to width 2, with 12 for hour 0 or 12. For
            // example, 13:05 shows as "PM  1:05", and 12:30 shows as "PM 12:30".
            String time = String.format("%s %2d:%02d", ampm, (mHour % 12 == 0) ? 12 : (mHour % 12), mMinute);
            // The title view is null until onCreateView runs. Any exception in the try block, such
            // as a null context or a format mismatch, is swallowed and leaves the title unchanged.
            if (null != mTvTitle)
                mTvTitle.setText(date + " " + time);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The overloads without a resource id leave the button text from the layout.
     */
    public void setOkControl(View.OnClickListener onClickOkListener)
    {
        mOkListener = onClickOkListener;
    }

    public void setOkControl(int okResId, View.OnClickListener onClickOkListener)
    {
        mOkResId = okResId;
        mOkListener = onClickOkListener;
    }

    public void setCancelControl(View.OnClickListener onClickCancelListener)
    {
        mCancelListener = onClickCancelListener;
    }

    public void setCancelControl(int okResId, View.OnClickListener onClickCancelListener)
    {
        mCancelResId = okResId;
        mCancelListener = onClickCancelListener;
    }
}
