/*
 * Binds one EventHistoryData row. It sets the date header, location, time, a big avatar icon with
 * its background, a small type icon, the tooltip background and a coloured log message. setData
 * takes the whole list plus a position so the date header can depend on order. The get…WithEvent…
 * helpers map enum values to drawable ids, and -1 means no icon. mDebug and mShowLog are false
 * constants, so every debug branch and printLog call does nothing.
 */
package com.alneza.smartliving.ui.main.event;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.List;

public class EventHistoryDateViewHolder extends RecyclerView.ViewHolder
{
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * All views are looked up once in the constructor and reused each time a recycled row is
     * rebound.
     */
    public final View mRootView;
    public final View mDateInfoLayout;
    public final LinearLayout mToolTip;
    public final TextView mDateInfo;
    public final ImageView mAbataIcon;
    public final ImageView mEventTypeIcon;
    public final TextView mEventLog;
    public final TextView mLocationInfo;
    public final TextView mTimeInfo;

    public EventHistoryDateViewHolder(View view)
    {
        super(view);

        mRootView = view;
        mDateInfoLayout = view.findViewById(R.id.event_item_date_layout);
        mDateInfo = view.findViewById(R.id.event_item_date_text);
        mAbataIcon = view.findViewById(R.id.event_item_apata_icon_bg);
        mEventTypeIcon = view.findViewById(R.id.event_item_event_type_icon_bg);
        mEventLog = view.findViewById(R.id.event_item_log_text);
        mLocationInfo = view.findViewById(R.id.event_item_location_text);
        mTimeInfo = view.findViewById(R.id.event_item_time_text);
        mToolTip = view.findViewById(R.id.event_tooltip_bg);
    }

    @Override
    public String toString()
    {
        return super.toString() + " '" + mEventLog.getText();
    }

    /**
     * A null searchLog means no search highlight is applied.
     */
    public void setData(List<EventHistoryData> items, int position)
    {
        this.setData(items, position, null);
    }

    /**
     * position must be valid for items, because items.get(position) is called without a range
     * check.
     */
    public void setData(List<EventHistoryData> items, int position, String searchLog)
    {
        if(items == null || items.size() == 0)
        {
            if (mDebug) printLog("setData nothing");
            return;
        }

        if (mDebug) printLog("setData position : " + position);

        EventHistoryData data = items.get(position);
        if(data == null)
            return;

        boolean bShowDate = false;

        // The first row always shows a header; any other row shows one only if the adapter set
        // mShowDate. In the else branch, the strings from this row and the previous one feed only
        // the debug log, and bShowDate stays false.
        if(position != 0)
        {
            if(data.mShowDate)
            {
                bShowDate = true;
            }
            else
            {
                if (mDebug) printLog("Not Show date");

                EventHistoryData dataBefore = items.get(position - 1);

                String strDate =  "";

                if(data.m_strTime != null && data.m_strTime.length() >= 10)
                    strDate = data.m_strTime.substring(0, 10);

                String strDateBefore =  "";
                if(dataBefore.m_strTime != null && dataBefore.m_strTime.length() >= 10)
                    strDateBefore = dataBefore.m_strTime.substring(0, 10);

                if (mDebug) printLog("strDate : " + strDate + " strDateBefore : " + strDateBefore);
            }
        }
        else
        {
            bShowDate = true;
        }

        if(bShowDate)
        {
            if (mDebug) printLog("Show date");

            mDateInfoLayout.setVisibility(View.VISIBLE);

            String strDate =  "";

            if(data.m_strTime != null && data.m_strTime.length() >= 10)
            {
                // Characters 5 to 9 are the same slice the adapter compares, so header text and
                // grouping agree.
                strDate = data.m_strTime.substring(5, 10);
                mDateInfo.setText(strDate);
            }
            else
            {
                mDateInfo.setText(R.string.event_message_01);
            }
        }
        else
        {
            mDateInfoLayout.setVisibility(View.GONE);
        }

        // A null door name or group shows as the text "null", because that is how Java string
        // concatenation renders null.
        String strLoc = data.m_strDoorName + "(" +data.m_strGroup + ")";
        mLocationInfo.setText(strLoc);

        // substring(13) keeps everything from index 13 onward; a time exactly 13 characters long
        // gives an empty string instead of the fallback message.
        if(data.m_strTime != null && data.m_strTime.length() >= 13)
        {
            mTimeInfo.setText(data.m_strTime.substring(13));
        }
        else
        {
            mTimeInfo.setText(R.string.event_message_02);
        }

        // Whether a user name is present decides the big icon, its background and the small icon.
        boolean bHaveUserName = false;
        if(data.m_strUserName != null && data.m_strUserName.length() > 0)
            bHaveUserName = true;

        // Big icon
        int iIconResIndex = getBigIconWithEventObject(data.m_eEventObject, data.m_eEventType, bHaveUserName);
        if (mDebug) printLog("iIconResIndex : " + iIconResIndex);
        // With a user name, the helper returns the default avatar id, so this branch runs. For
        // entrance events that have a photo, Glide loads it as a URL if it starts with http and as
        // a file path otherwise, and crops it to a circle. Otherwise any earlier Glide request on
        // this recycled view is cleared first, so a late load cannot overwrite the resource set
        // here.
        if(iIconResIndex >= 0)
        {
            if(data.m_eEventType == EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE && bHaveUserName == true && data.m_strUserPhoto != null && data.m_strUserPhoto.length() > 0)
            {
                if(data.m_strUserPhoto.startsWith("http"))
                {
                    Glide.with(mRootView.getContext()).load(data.m_strUserPhoto).apply(RequestOptions.circleCropTransform()).into(mAbataIcon);
                }
                else
                {
                    File imgFile = new File(data.m_strUserPhoto);
                    Glide.with(mRootView.getContext()).load(imgFile).apply(RequestOptions.circleCropTransform()).into(mAbataIcon);
                }
            }
            else
            {
                Glide.with(mRootView.getContext()).clear(mAbataIcon);
                mAbataIcon.setImageResource(iIconResIndex);
            }
        }
        else
        {
            // Reached when there is no user name and the event object is null.
            Glide.with(mRootView.getContext()).clear(mAbataIcon);
            mAbataIcon.setImageResource(R.drawable.s40_event_abata_default);
        }

        // Big icon background
        int iIconBgResIndex = getBigIconBackgroundImageWithEventType(data.m_eEventType, bHaveUserName);
        if (mDebug) printLog("iIconBgResIndex : " + iIconBgResIndex);
        // White when a user name exists; otherwise blue for entrance, red for warning and gray for
        // the rest, including null.
        mAbataIcon.setBackgroundResource(iIconBgResIndex);

        // Small icon
        int iSmallIconResIndex = getSmallIconWithEventObject(data.m_eEventObject, data.m_eEventType, bHaveUserName);
        if (mDebug) printLog("iSmallIconResIndex : " + iSmallIconResIndex);
        // The helper can also hide mEventTypeIcon itself, so visibility changes both here and
        // inside getSmallIconWithEventObject.
        if(iSmallIconResIndex >= 0)
        {
            mEventTypeIcon.setVisibility(View.VISIBLE);
            mEventTypeIcon.setImageResource(iSmallIconResIndex);

            // Small icon background
            int iSmallIconBgResIndex = getSmallIconBackgroundImageWithEventType(data.m_eEventType);
            if (mDebug) printLog("iSmallIconBgResIndex : " + iSmallIconBgResIndex);
            mEventTypeIcon.setBackgroundResource(iSmallIconBgResIndex);
        }
        else
        {
            mEventTypeIcon.setVisibility(View.GONE);
        }

        //Bg color
        if(data.m_eEventType == EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING)
        {
            mToolTip.setBackgroundResource(R.drawable.tooltip_bg_red);
        }
        else
        {
            mToolTip.setBackgroundResource(R.drawable.tooltip_bg_white);
        }

        // The first occurrence of the user name is highlighted; failing that, entrance events
        // using a one-time password highlight the localized resource string. If indexOf finds
        // nothing, the start is -1 and no colour span is added. contains is called on
        // m_strEventLogMsg, so the message must be non-null whenever a user name is present.
        int iColoredTextStart = -1;
        int iColoredTextEnd = -1;
        String strHighlightText = "";

        if(data.m_strUserName != null && data.m_strUserName.length() > 0 && data.m_strEventLogMsg.contains(data.m_strUserName))
        {
            strHighlightText = data.m_strUserName;

            iColoredTextStart = data.m_strEventLogMsg.indexOf(strHighlightText);
            iColoredTextEnd = iColoredTextStart + strHighlightText.length();
        }
        else if(data.m_eEventType == EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE && data.m_eEventObject == EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_ONE_TIME_PASSWORD)
        {
            strHighlightText = mRootView.getContext().getString(R.string.color_text_one_time_password);

            iColoredTextStart = data.m_strEventLogMsg.indexOf(strHighlightText);
            iColoredTextEnd = iColoredTextStart + strHighlightText.length();
        }

        if(searchLog == null)
        {
            if(iColoredTextStart >= 0)
            {
                SpannableStringBuilder builderInfo = new SpannableStringBuilder(data.m_strEventLogMsg);

                builderInfo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mRootView.getContext(), R.color.p2)), iColoredTextStart, iColoredTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mEventLog.setText(builderInfo);
            }
            else
            {
                mEventLog.setText(data.m_strEventLogMsg);
            }
        }
        else
        {
            // When searching, the user-name span and the search span can both be applied.
            SpannableStringBuilder builderInfo = new SpannableStringBuilder(data.m_strEventLogMsg);

            if(iColoredTextStart >= 0)
            {
                builderInfo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mRootView.getContext(), R.color.p2)), iColoredTextStart, iColoredTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int iSearchStart = data.m_strEventLogMsg.indexOf(searchLog);
            int iSearchEnd = iSearchStart + searchLog.length();
            // An empty searchLog gives a start and end of 0, so no search span is added.
            if(iSearchStart >= 0 && iSearchEnd > iSearchStart)
                builderInfo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mRootView.getContext(), R.color.search_highlight)), iSearchStart, iSearchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mEventLog.setText(builderInfo);
        }
    }

    /**
     * Any user name gives the default avatar whatever the object; a one-time password reuses the
     * password icon; a null object gives -1.
     */
    int getBigIconWithEventObject(EventHistoryData.E_EVENT_OBJECT eEventObject, EventHistoryData.E_EVENT_TYPE eEventType, boolean bHaveUserName)
    {
        if(bHaveUserName == true)
        {
            return R.drawable.s40_event_abata_default;
        }

        if(eEventObject == null)
            return -1;

        switch (eEventObject)
        {
            case E_EVENT_OBJ_NOTICE:
                return R.drawable.s40_event_notice;

            case E_EVENT_OBJ_PASSOWRD:
                return R.drawable.s40_event_password;

            case E_EVENT_OBJ_CARD:
                return R.drawable.s40_event_card;

            case E_EVENT_OBJ_FINGERPRINT:
                return R.drawable.s40_event_fingerprint;

            case E_EVENT_OBJ_BLE:
                return R.drawable.s40_event_ble;

            case E_EVENT_OBJ_BRIDGE:
                return R.drawable.s40_event_bridge;

            case E_EVENT_OBJ_KEY:
                return R.drawable.s40_event_key;

            case E_EVENT_OBJ_ONE_TIME_PASSWORD:
                return R.drawable.s40_event_password;

            case E_EVENT_OBJ_BANDOCHEKEY:
                return R.drawable.s40_event_bandochekey;

            default:
                return -1;
        }
    }

    /**
     * Without a user name, only regist events get the plus icon; all others return -1 and hide the
     * icon here. With a user name, notice, key and one-time password fall to the default case and
     * return -1, so no small icon shows.
     */
    int getSmallIconWithEventObject(EventHistoryData.E_EVENT_OBJECT eEventObject, EventHistoryData.E_EVENT_TYPE eEventType, boolean bHaveUserName)
    {
        if(bHaveUserName == false)
        {
            if(eEventType == EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST)
            {
                return R.drawable.s30_event_plus;
            }
            else
            {
                mEventTypeIcon.setVisibility(View.GONE);
                return -1;
            }
        }

        if(eEventObject == null)
            return -1;

        switch (eEventObject)
        {
            case E_EVENT_OBJ_PASSOWRD:
                return R.drawable.s30_event_password;

            case E_EVENT_OBJ_CARD:
                return R.drawable.s30_event_card;

            case E_EVENT_OBJ_FINGERPRINT:
                return R.drawable.s30_event_fingerprint;

            case E_EVENT_OBJ_BLE:
                return R.drawable.s30_event_ble;

            case E_EVENT_OBJ_BRIDGE:
                return R.drawable.s30_event_bridge;

            case E_EVENT_OBJ_BANDOCHEKEY:
                return R.drawable.s30_event_bandochekey;

            default:
                return -1;
        }
    }

    int getBigIconBackgroundImageWithEventType(EventHistoryData.E_EVENT_TYPE eEventType, boolean bHaveUserName)
    {
        if(bHaveUserName == true)
        {
            return R.drawable.s40_event_bg_white;
        }

        if(eEventType == null)
            return R.drawable.s40_event_bg_gray;

        switch (eEventType)
        {
            case E_EVENT_TYPE_ENTERENCE:
                return R.drawable.s40_event_bg_blue;

            case E_EVENT_TYPE_WARNING:
                return R.drawable.s40_event_bg_red;

            case E_EVENT_TYPE_REGIST:
            case E_EVENT_TYPE_ETC:
            default:
                return R.drawable.s40_event_bg_gray;
        }
    }

    /**
     * Only reached while a small icon is shown: regist gets p1, and every other type, including
     * null, gets blue.
     */
    int getSmallIconBackgroundImageWithEventType(EventHistoryData.E_EVENT_TYPE eEventType)
    {
        if(eEventType == null)
            return R.drawable.s30_event_bg_blue;

        switch (eEventType)
        {
            case E_EVENT_TYPE_REGIST:
                return R.drawable.s30_event_bg_p1;

            case E_EVENT_TYPE_ENTERENCE:
            case E_EVENT_TYPE_WARNING:
            case E_EVENT_TYPE_ETC:
            default:
                return R.drawable.s30_event_bg_blue;
        }
    }

    /**
     * Does nothing while mShowLog is false.
     */
    private final static void printLog(String strMsg)
    {
        if(mShowLog)
            Log.d(TAG, strMsg);
    }
}
