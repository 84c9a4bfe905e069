/*
 * RecyclerView adapter that shows group names as single-choice rows, with a check image visible
 * only on the selected row. The data methods only change the backing list, so the caller must
 * refresh the view afterwards. A tap records the row's position and group, rebinds all rows and
 * then calls the listener. setSelectedGroup finds a group by id and marks it in code.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until first filled; getItemCount treats null as 0 rows, so no bind can index it.
     */
    private List<GroupData> mLstGroup = null;
    /**
     * -1 means nothing is checked; it is compared with each row position during binding.
     */
    private int mSelectedGroupPos = -1;
    private GroupData mSelectedGroup;

    private OnSelectedItemListener mOnSelectedItemListener = null;

    public GroupListAdapter(OnSelectedItemListener listener) {
        mOnSelectedItemListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vwRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_list_item, parent, false);

        return new GroupViewHolder(vwRoot);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        GroupData groupData = mLstGroup.get(position);

        GroupViewHolder _holder = (GroupViewHolder) holder;

        // Each bind replaces the click handler, so the position it captures belongs to the current
        // binding.
        _holder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedGroupPos = position;
                mSelectedGroup = mLstGroup.get(position);
                // Rebinding all rows hides the check on the old row and shows it on the new one.
                notifyDataSetChanged();

                if (null != mOnSelectedItemListener) {
                    mOnSelectedItemListener.onSelectedItem(mSelectedGroupPos, mSelectedGroup);
                }
            }
        });

        _holder.mTvName.setText(groupData.name);

        if (position == mSelectedGroupPos) {
            _holder.mBtnImage.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the image's space reserved, so row layout does not shift.
            _holder.mBtnImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (null != mLstGroup) {
            return mLstGroup.size();
        }

        return 0;
    }

    /**
     * Compares ids, not object identity, and stops at the first match; list ids must be non-null.
     * With no match the position stays as it was, and the argument, not the list element, becomes
     * mSelectedGroup.
     */
    public void setSelectedGroup(GroupData groupData) {
        if (null == groupData) {
            return;
        }

        if (null == mLstGroup || mLstGroup.size() <= 0) {
            return;
        }

        for (int i = 0; i < mLstGroup.size(); i++) {
            GroupData _data = mLstGroup.get(i);

            if (_data.id.equals(groupData.id)) {
                mSelectedGroupPos = i;
                break;
            }
        }

        if (mSelectedGroupPos != -1) {
            mSelectedGroup = groupData;
        }

        notifyDataSetChanged();
    }

    /**
     * Null or empty input leaves the list untouched; otherwise the contents are replaced by a copy
     * of the argument's elements, without notifying the adapter.
     */
    public void setData(List<GroupData> lstGroup) {
        if (null == lstGroup || lstGroup.size() == 0) {
            return;
        }

        if (null == mLstGroup) {
            mLstGroup = new ArrayList<GroupData>();
        }
        else {
            mLstGroup.clear();
        }

        mLstGroup.addAll(lstGroup);
    }

    /**
     * Lazily creates the list and appends; a null group is ignored.
     */
    public void addData(GroupData groupData) {
        if (null == groupData) {
            return;
        }

        if (null == mLstGroup) {
            mLstGroup = new ArrayList<>();
        }

        mLstGroup.add(groupData);
    }

    /**
     * Removes all rows but leaves the selected position as it is.
     */
    public void clearData() {
        if (null != mLstGroup) {
            mLstGroup.clear();
        }
    }

    interface OnSelectedItemListener {
        void onSelectedItem(int position, GroupData groupData);
    }

    /**
     * Holds the row views found once at creation for reuse in binding.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        View mVwRoot;
        TextView mTvName;
        ImageView mBtnImage;

        public GroupViewHolder(View vwRoot) {
            super(vwRoot);

            mVwRoot = vwRoot;
            mTvName = vwRoot.findViewById(R.id.bottom_sheet_item_name);
            mBtnImage = vwRoot.findViewById(R.id.bottom_sheet_item_check_image);

        }
    }
}
