/*
 * Backs a list view with one flat list in which Section headers and Model rows are interleaved,
 * and picks each row's layout from the item's runtime type. The caller passes both the row list
 * and a list of index entries through setData. It then has to refresh the view itself, because
 * setData only stores the references. Clicking a model row hands the Model kept in that row's tag
 * to the registered listener. The SectionIndexer methods read the index entries, taking element 0
 * as the label and element 1 as the list position where that label's rows start.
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

public class SelectModelAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Header row item whose text is shown unchanged in the section layout.
     */
    public static final class Section extends ModelBase {

        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * Common type so headers and models can share one list; it has no members.
     */
    public abstract static class ModelBase {
    }

    public static interface OnSelectedModelListener {
        void onSelectedModel(Model selectedModel);
    }

    /**
     * Selectable row; only id and code are displayed, and id is also what the fragment sorts,
     * groups and searches on.
     */
    public static class Model extends ModelBase {
        public  String id;
        public  String code;
        public  String type; // 로크 기종 타입
        public  String desc; // 로크 기종 설명
        public  Integer voice; // 음성 지원 가능 상태
        public  Integer credential;

        /**
         * Joins all six fields with single spaces; a null field prints as "null".
         */
        @Override
        public String toString(){
            return ""+id+" "+code+" "+type+" "+desc+" "+voice+" "+credential;
        }
    }

    Context mContext;
    /**
     * Rows in display order; while this is null the adapter reports zero rows and getItem returns
     * null.
     */
    List<ModelBase> mModelList;
    /**
     * Index entries, each holding a label at [0] and an Integer start position at [1].
     */
    List<Object[]> mSectionList;
    OnSelectedModelListener mOnSelectedModelListener;

    public SelectModelAdapter(Context context) {
        mContext = context;
    }


    /*********************************************************************************/
    // Override methods
    /*********************************************************************************/

    @Override
    public int getCount() {
        return (mModelList != null)? mModelList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mModelList != null)? mModelList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Type 0 means a Model row; any item that is not a Section is cast to Model, so the list
        // may hold only these two kinds.
        if (getItemViewType(position) == 0) {
            if (view == null) {
                // A recycled view passed in here comes from the same view type, because
                // getViewTypeCount reports two types, so it already has this layout.
                view =   LayoutInflater.from(mContext).inflate(R.layout.model_list_item, parent, false);
            }
            TextView lblName = (TextView) view.findViewById(R.id.model_list_item_name);
            TextView lblCode = (TextView) view.findViewById(R.id.model_list_item_code);
            Model model = (Model) getItem(position);
            // The tag carries the model to the click handler, so the handler reports the right
            // model after the view is reused for another position.
            view.setTag(model);
            lblName.setText(model.id != null? model.id : "");
            lblCode.setText(model.code != null? model.code : "");

            // A new listener is set on each bind; it reads the tag at click time and does nothing
            // while no listener is registered.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSelectedModelListener != null) {
                        Model selectedModel = (Model) v.getTag();
                        mOnSelectedModelListener.onSelectedModel(selectedModel);
                    }
                }
            });
        } else {
            if (view == null) {
                view =   LayoutInflater.from(mContext).inflate(R.layout.model_list_section, parent, false);
            }
            TextView lblName = (TextView) view.findViewById(R.id.model_list_section_name);
            Section section = (Section) getItem(position);
            lblName.setText(section.text);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        // Section headers use type 1; every returned type must stay below getViewTypeCount.
        if(obj instanceof Section) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Stores both lists by reference without notifying, so later in-place changes the caller makes
     * are seen on the next read.
     */
    public void setData(List<ModelBase> modelList, List<Object[]> sectionList) {
        mModelList = modelList;
        mSectionList = sectionList;
    }

    public void setOnSelectedModelListener(OnSelectedModelListener listener) {
        mOnSelectedModelListener = listener;
    }

    /*********************************************************************************/
    // SectionIndexer Override methods
    /*********************************************************************************/

    @Override
    public int getPositionForSection(int section) {
        // Negative section indexes map to the top of the list.
        if(section < 0) return 0;
        if (section >= mSectionList.size()) {
            return mSectionList.size() - 1;
        }
        return (Integer)(mSectionList.get(section)[1]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Reports the first section for every position.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // With no index entries set, an empty section array is returned.
        if (mSectionList != null) {
            String[] item = new String[mSectionList.size()];
            for (int i = 0; i < mSectionList.size(); i++) {
                // String.valueOf turns the stored label object into its display text.
                item[i] = String.valueOf(mSectionList.get(i)[0]);
            }
            return item;

        }else {
            return new Object[0];
        }
    }
}
