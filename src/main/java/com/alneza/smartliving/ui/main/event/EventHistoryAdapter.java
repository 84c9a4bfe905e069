/*
 * Supplies RecyclerView rows of EventHistoryData, filtered by event type. setData stores the full
 * list and runs the filter through setType(0). ListFilter builds a new filtered list and marks
 * mShowDate on the first item of each date run. publishResults then replaces mFilteredItemList and
 * notifies the view. Item count, getValueAt and binding all read only the filtered list, so no
 * rows appear until a filter result has been published. As with any android.widget.Filter,
 * filtering runs off the UI thread and results are published on it.
 */
package com.alneza.smartliving.ui.main.event;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryAdapter extends RecyclerView.Adapter<EventHistoryDateViewHolder> implements Filterable
{
    /**
     * Unfiltered source list, held by reference; the filter reads it each time it runs.
     */
    private List<EventHistoryData> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, set on every inflated row so rows show
     * touch feedback.
     */
    private int mBackground;
    private List<EventHistoryData> mFilteredItemList;
    private Filter mLstFilter;

    /**
     * The field is still null when getFilter is called here, so getFilter creates the single
     * ListFilter that this adapter uses from then on.
     */
    public EventHistoryAdapter(Context context)
    {
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;

        mLstFilter = this.getFilter();
    }

    /**
     * Position refers to the filtered list, not mValues; returns null before the first filter
     * result.
     */
    public EventHistoryData getValueAt(int position)
    {
        if(mFilteredItemList != null)
            return mFilteredItemList.get(position);

        return null;
    }

    /**
     * Type 0 matches none of the cases in the filter, so a new list always starts unfiltered.
     */
    public void setData(List<EventHistoryData> items)
    {
        mValues = items;

        this.setType(0);
    }

    @Override
    public EventHistoryDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.alneza.smartliving3.R.layout.fragment_main_event_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new EventHistoryDateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventHistoryDateViewHolder holder, int position)
    {
        // The whole filtered list is passed so the holder can check the neighbouring row as well
        // as this one.
        holder.setData(this.mFilteredItemList, position);
    }

    @Override
    public int getItemCount()
    {
        if(mFilteredItemList != null)
            return mFilteredItemList.size();

        return 0;
    }

    /**
     * Only the first character of the decimal string is checked. 1, 2 and 3 select entrance,
     * warning and regist; 0, 4 or -1 ('-') show everything; 12 becomes "12", whose '1' selects
     * entrance.
     */
    public void setType(int type)
    {
        String strType = "" + type;

        mLstFilter.filter(strType);
    }

    @Override
    public Filter getFilter(){
        if (mLstFilter == null) mLstFilter = new ListFilter();
        return mLstFilter;
    }

    public class ListFilter extends Filter {
        @Override
        public CharSequence convertResultToString(Object value) {
            return super.convertResultToString(value);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            EventHistoryData.E_EVENT_TYPE eType = null;
            if(constraint != null)
            {
                // charAt(0) needs a non-empty constraint; setType always supplies at least one
                // digit.
                switch ((int)(constraint.charAt(0)))
                {
                    case '1' :
                        eType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                        break;
                    case '2' :
                        eType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                        break;
                    case '3' :
                        eType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                        break;
                    default:
                        eType = null;
                }
            }

            // A fresh list is built on every run, so the published list never aliases mValues,
            // although both lists share the same item objects.
            List<EventHistoryData> lstTemp = new ArrayList<EventHistoryData>();
            if (mValues != null) {
                if(eType == null)
                {
                    lstTemp.addAll(mValues);
                }
                else
                {
                    for (EventHistoryData event : mValues) {
                        if(event.m_eEventType == eType)
                            lstTemp.add(event);
                    }
                }
            }

            results.values = lstTemp;
            results.count = lstTemp.size();

            // mShowDate is set on every item of the filtered list in list order. The first item of
            // each run that shares characters 5 to 9 of m_strTime gets
            // true.
            String strDate = null;
            if (lstTemp.size() > 0)
            {
                for (EventHistoryData event : lstTemp)
                {
                    // Items whose time is null or shorter than 10 characters keep their old
                    // mShowDate and neither start nor end a run.
                    if(event.m_strTime != null && event.m_strTime.length() >= 10)
                    {
                        String strCuDate = event.m_strTime.substring(5, 10);
                        if (strDate != null && strDate.equals(strCuDate))
                        {
                            event.mShowDate = false;
                        }
                        else
                        {
                            event.mShowDate = true;
                            strDate = strCuDate;
                        }
                    }
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The values are always the ArrayList built in performFiltering, so the cast holds.
            // notifyDataSetChanged rebinds every row with the new list.
            mFilteredItemList = (List<EventHistoryData>) results.values;
            notifyDataSetChanged();
        }
    }
}
