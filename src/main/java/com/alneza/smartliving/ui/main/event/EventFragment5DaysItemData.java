/*
 * Holds one day cell's label texts and event flag, which EventFragment5DaysView displays.
 */
package com.alneza.smartliving.ui.main.event;

import java.util.Date;

public class EventFragment5DaysItemData
{
    public Date mDate;
    public String mStrWeekDay;
    public String mStrDate;
    public boolean mHasEvents;

    public EventFragment5DaysItemData()
    {
    }
}
