/*
 * A RecyclerView adapter for event search results. setData stores the list and the search word,
 * and marks which entries start a new date group so that a date header shows only on the first of
 * consecutive entries sharing a date. It then refreshes every row. Each row is inflated with the
 * theme's selectable background and bound by EventHistoryDateViewHolder using the whole list, the
 * position and the search word.
 */
package com.alneza.smartliving.ui.main.event;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EventSearchHistoryAdapter extends RecyclerView.Adapter<EventHistoryDateViewHolder> {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private List<EventHistoryData> mValues;
    private String mSearchWord;

    public EventSearchHistoryAdapter(Context context) {
        // Resolves the theme's selectable background once, and every created row reuses that
        // resource id.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
    }

    public void setData(List<EventHistoryData> list, String word) {
        mValues = list;
        mSearchWord = word;

        if(mValues != null && mValues.size() > 0){
            String old_date = null;
            for(EventHistoryData ehd : mValues){
                // For a time in the form "yyyy-MM-dd HH:mm", substring(5, 10) yields "MM-dd".
                // Entries that are null or shorter than 10 characters keep their old mShowDate and
                // leave old_date untouched. Only neighbouring entries are merged, so two entries
                // with the same date separated by a different date both show a header.
                if(ehd.m_strTime != null && ehd.m_strTime.length() >= 10){
                    String date = ehd.m_strTime.substring(5, 10);
                    if(old_date != null && old_date.equals(date)){
                        ehd.mShowDate = false;
                    }else{
                        ehd.mShowDate = true;
                        old_date = date;
                    }
                }
            }
        }

        // A full refresh is used because any entry's header flag may have changed.
        notifyDataSetChanged();
    }

    @Override
    public EventHistoryDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.alneza.smartliving3.R.layout.fragment_main_event_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new EventHistoryDateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventHistoryDateViewHolder holder, int position) {
        holder.setData(mValues, position, mSearchWord);
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setData call, shows no rows.
        if (mValues != null) {
            return mValues.size();
        }else{
            return 0;
        }
    }

    private final static void printLog(final String msg) {
    }
}
