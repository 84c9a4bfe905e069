/*
 * Feeds a ListView with one flat list that mixes letter headers (Section) and country rows
 * (Country), both subclasses of CountryBase. getItemViewType tells them apart by class, and
 * getView inflates a header layout or a row layout to match. SectionIndexer is served from a
 * parallel list of Object arrays, where element 0 is the section label and element 1 the position
 * of that section's header. The owner supplies both lists through setData and receives taps
 * through OnSelectedCountryListener.
 */
package com.alneza.smartliving.ui.main.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alneza.smartliving3.R;

import java.util.List;

public class SelectCountryAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Null until setData is called; in that state getCount reports 0 and getItem returns null.
     */
    List<CountryBase> mCountryList;
    /**
     * In each entry, element 0 gives the section label and element 1, an Integer, gives the
     * adapter position of its header.
     */
    List<Object[]> mSectionList;
    Context mContext;
    OnSelectedCountryListener mOnSelectedCounryListener;

    public SelectCountryAdapter(Context context) {

        mContext = context;

    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and type 0 a country row. getView picks its layout from this value,
        // so a recycled view is only reused for a row of its own type.
        return (getItem(position) instanceof Section ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return getSections().length;
    }


    /**
     * Only swaps the references; the caller must call notifyDataSetChanged when a ListView is
     * already showing the old data.
     */
    public void setData (List<CountryBase> data, List<Object[]> sectionlist) {
        mCountryList = data;
        mSectionList = sectionlist;
    }

    public void setOnSelectedCountryListener(OnSelectedCountryListener listener) {
        mOnSelectedCounryListener = listener;
    }

    public interface OnSelectedCountryListener {
        void onSelectedCountry(Country country);
    }

    public static abstract class CountryBase {

    }



    public static final class Section extends CountryBase {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    public static class Country extends CountryBase {
        private String code;
        private String dialCode;
        private String name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDialCode() {
            return dialCode;
        }

        public void setDialCode(String dialCode) {
            this.dialCode = dialCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Joins the three fields with single spaces: code "FR", dial code "+33" and name "France"
         * give "FR +33 France". A null field appears as the text null.
         */
        public String toString() {
            return code + " " + dialCode + " " + name;
        }
    }


    @Override
    public int getCount() {
        if (mCountryList != null) {
            return mCountryList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mCountryList != null) {
            return mCountryList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int itemType = getItemViewType(position);




        if (itemType == 0) {

            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.country_list_item, parent, false);

            }

            TextView nameTextView = (TextView) view.findViewById(R.id.country_list_item_name);
            TextView codeTextView = (TextView) view.findViewById(R.id.country_list_item_code);
            Country country = (Country) getItem(position);
            // The country travels in the view's tag, so the click listener reads the row's current
            // country even after the view is recycled for another position.
            view.setTag(country);
            nameTextView.setText(country.getName());
            codeTextView.setText(country.getDialCode());


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSelectedCounryListener != null) {
                        Country c = (Country)v.getTag();
                        mOnSelectedCounryListener.onSelectedCountry(c);
                    }

                }
            });
        } else {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.country_list_section, parent, false);

            }
            // Positions of type 1 hold Section objects, so this cast succeeds for any list built
            // only from Sections and Countries.
            Section section = (Section)getItem(position);
            TextView sectionTextView = (TextView) view.findViewById(R.id.country_list_section_name);
            sectionTextView.setText(section.text);

        }





        return view;

    }

    /**
     * The labels are rebuilt on every call with String.valueOf, so a non-string label still yields
     * text. With no section list the result is an empty array.
     */
    @Override
    public Object[] getSections() {
        if (mSectionList != null) {
            int s = mSectionList.size();
            String[] g = new String[s];

            for (int i = 0; i < mSectionList.size(); i++) {
                Object[] obj = mSectionList.get(i);
                String str = String.valueOf(obj[0]);
                g[i] = str;
            }

            return g;
        } else {
            return new Object[0];
        }



    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex < 0 ) {
            return 0;
        } else if (sectionIndex >= mSectionList.size()) {

            return mSectionList.size() - 1;

        } else {

            Object[] obj = mSectionList.get(sectionIndex);
            int pos = (int)obj[1];
            return pos;
        }

    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
