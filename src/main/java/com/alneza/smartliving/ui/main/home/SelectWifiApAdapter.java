/*
 * Lists Wi-Fi network names as select_list_item rows and shows a check image only on the row at
 * mSelectedApPos. A name set through setSelectedAp becomes a position only when setData next finds
 * it in the list, so the selection must be set before the data for the check to show. Tapping a
 * row records that name and passes it to the parent fragment's selectAndClose; with no parent, the
 * tap just rebinds the rows to move the check.
 */
package com.alneza.smartliving.ui.main.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectWifiApAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String mSelectedAp;
    /**
     * -1 matches no row, so no check image shows until a position is found by setData or set by a
     * tap.
     */
    private int mSelectedApPos = -1;
    private List<String> mLstAp;
    private SelectWifiFragment mParentFragment;

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String TAG = "";

    private static final void printLog(String s){
    }

    public SelectWifiApAdapter(SelectWifiFragment parent) {
        super();

        mParentFragment = parent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_list_item, parent, false);
        return new SelectItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final String s = mLstAp.get(position);
        SelectItemViewHolder h = (SelectItemViewHolder)holder;

        h.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedApPos = position;
                mSelectedAp = mLstAp.get(position);
                if (mParentFragment != null) {
                    mParentFragment.selectAndClose(mSelectedAp);
                } else {
                    notifyDataSetChanged();
                }
            }
        });

        h.mTvName.setText(s);

        // INVISIBLE rather than GONE keeps the image's space, so names stay aligned whether or not
        // a row is checked.
        if (position == mSelectedApPos) {
            h.mBtnImage.setVisibility(View.VISIBLE);
        } else {
            h.mBtnImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while no list has been set, so the RecyclerView never asks to bind a row from
        // a null list.
        if (mLstAp != null && mLstAp.size() > 0) {
            return mLstAp.size();
        } else {
            return 0;
        }
    }

    public void setSelectedAp(String ap) {
        mSelectedAp = ap;
    }

    public String getSelectedAp() {
        return mSelectedAp;
    }

    public void setData(Collection<String> ds) {
        // Null or empty input returns at once, leaving any earlier list and selected position as
        // they were.
        if (ds == null || ds.size() == 0) return;

        if (mLstAp == null) {
            mLstAp = new ArrayList<>();
        } else {
            mLstAp.clear();
        }

        mLstAp.addAll(ds);

        if (mSelectedAp != null && mSelectedAp.length() > 0) {
            // Finds the first row equal to the selected name; with no match, mSelectedApPos keeps
            // its prior value, for example -1 on the first load.
            for (int i=0; i<mLstAp.size(); i++) {
                if (mSelectedAp.equals(mLstAp.get(i))) {
                    mSelectedApPos = i;
                    break;
                }
            }
        }
    }

    public void addData(String s) {
        if (s == null) return;

        if (mLstAp == null) {
            mLstAp = new ArrayList<>();
        }

        // Appends without resolving the selected position or notifying the RecyclerView, so the
        // caller must notify.
        mLstAp.add(s);
    }

    public void clearData() {
        if (mLstAp != null) mLstAp.clear();
    }
}
