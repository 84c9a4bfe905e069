/*
 * Shows the found account IDs, each with its registration time, in a RecyclerView and lets the
 * user pick exactly one. Clicking a row stores its position in mSelectedItem and rebinds every
 * row, so only the row at that position shows its check as selected. The owning fragment fills the
 * list with setData or addData and reads the choice back with getSelectedData.
 */
package com.alneza.smartliving.ui.join;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScUserId;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class JoinInfoFindIdListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private static final void printLog(String log) {
        SmartLivingApplication.printLog(TAG, log);
    }

    /**
     * Adapter-owned list that is created lazily by setData or addData. It stays null until data
     * arrives, and getItemCount then reports 0.
     */
    List<ScUserId> mLstIds;

    /**
     * Position of the chosen row, where -1 means nothing is chosen.
     */
    int mSelectedItem = -1;

    BaseActivity mParentActivity;
    JoinInfoFindIdSelectFragment mParentFragment;

    public JoinInfoFindIdListAdapter(BaseActivity parentActivity, JoinInfoFindIdSelectFragment parentFragment) {
        mParentActivity = parentActivity;
        mParentFragment = parentFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.join_info_find_id_list_item, parent, false);
        return new JoinInfoFindIdListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ScUserId item = mLstIds.get(position);

        JoinInfoFindIdListItemHolder iholder = (JoinInfoFindIdListItemHolder) holder;
        iholder.mVwRoot.setTag(item);
        iholder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click records the position captured at bind time, and notifyDataSetChanged
                // rebinds all rows so the previously checked row is cleared.
                mSelectedItem = position;
                notifyDataSetChanged();
            }
        });
        iholder.mBtnCheck.setVisibility(View.VISIBLE);
        // Only the row whose position equals mSelectedItem is drawn as checked. With -1 no row
        // matches.
        iholder.mBtnCheck.setSelected((position == mSelectedItem) ? true : false);
        iholder.mTvId.setText(item.user_id);
        iholder.mTvDate.setText(item.reg_datetime);
    }

    @Override
    public int getItemCount() {
        if (mLstIds != null) {
            return mLstIds.size();
        }
        return 0;
    }

    /**
     * Clears the choice without redrawing, so rows stay checked on screen until they are rebound.
     */
    public void initSelectedItem() {
        mSelectedItem = -1;
    }

    public List<ScUserId> getData() {
        return mLstIds;
    }
    /**
     * Returns null when there is no list or no choice. Otherwise it returns the item at the stored
     * position.
     */
    public ScUserId getSelectedData() {
        if(mLstIds != null && mSelectedItem >= 0) {
            return mLstIds.get(mSelectedItem);
        }
        return null;
    }

    /**
     * Null or empty input is ignored and the current list is kept. Otherwise the list is emptied
     * and refilled with copies of the given references, so later changes to the caller's list do
     * not affect it.
     */
    public void setData(List<ScUserId> data) {
        if(data != null && data.size() != 0) {
            if (mLstIds == null) {
                mLstIds = new ArrayList<ScUserId>();
            } else {
                mLstIds.clear();
            }
            mLstIds.addAll(data);
        }
    }

    /**
     * A null item is ignored, and the first item added creates the list.
     */
    public void addData(ScUserId data) {
        if(data == null) {
            return;
        }
        if (mLstIds == null) {
            mLstIds = new ArrayList<ScUserId>();
        }
        mLstIds.add(data);
    }

    public void clearData() {
        if (mLstIds != null) {
            mLstIds.clear();
        }
    }

    public static class JoinInfoFindIdListItemHolder extends RecyclerView.ViewHolder {
        public View  mVwRoot;
        public Button mBtnCheck;
        public TextView mTvId;
        public TextView mTvDate;

        public JoinInfoFindIdListItemHolder(View itemView) {
            super(itemView);
            mVwRoot = itemView;
            mBtnCheck = (Button) itemView.findViewById(R.id.join_info_find_id_list_item_check);
            mTvId = (TextView) mVwRoot.findViewById(R.id.join_info_find_id_list_item_id);
            mTvDate = (TextView) mVwRoot.findViewById(R.id.join_info_find_id_list_item_date);
        }
    }
}
