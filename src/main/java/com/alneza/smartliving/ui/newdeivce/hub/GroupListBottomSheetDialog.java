/*
 * Bottom-sheet dialog for picking one group, listing only groups without a bridge, sorted by their
 * order field. On creation it reloads key data and then calls loadGroups, which reloads groups,
 * rebuilds the adapter's list and reapplies the preselected group by id. A tap forwards the
 * position and group to the caller's listener and dismisses the sheet.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupListBottomSheetDialog extends BottomSheetDialog {

    private TextView mTvTitle;

    private RecyclerView mRvGroupList;
    private GroupListAdapter mAdptGroupList;

    /**
     * Group to show as checked; it is matched by id after each rebuild.
     */
    private GroupData mSelectedGroup;
    private OnClickMenuListener mListener;

    public GroupListBottomSheetDialog(Context context, GroupData selectedGroup, OnClickMenuListener listener) {
        super(context);
        mListener = listener;
        mSelectedGroup = selectedGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottom_sheet_list);

        mTvTitle = findViewById(R.id.bottom_sheet_title);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(R.string.COMPONENT_TITLE_54_10);

        mRvGroupList = findViewById(R.id.bottom_sheet_list);
        mRvGroupList.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdptGroupList = new GroupListAdapter(new GroupListAdapter.OnSelectedItemListener() {
            @Override
            public void onSelectedItem(int position, GroupData groupData) {

                if (null != mListener) {
                    mListener.onClickMenu(position, groupData);
                }

                // Closes the sheet after every tap, whether or not a listener is set.
                dismiss();
            }
        });
        mRvGroupList.setAdapter(mAdptGroupList);

        initData();
    }

    private void initData() {
        // Key data is reloaded only here, while loadGroups reloads only the group data.
        KeyManager.getInstance().load();

        loadGroups();
    }

    /**
     * Can be called again to rebuild the list. It clears the adapter first, because setData
     * ignores an empty list, so when no group remains the sheet shows nothing.
     */
    public void loadGroups() {
        GroupManager.getInstance().load();

        mAdptGroupList.clearData();

        Collection<GroupData> colGroups = GroupManager.getInstance().getGroups();

        // bridge 가 있는 group 은 제외
        if (null != colGroups && colGroups.size() > 0) {
            List<GroupData> lstGroup = new ArrayList<>();

            for (GroupData group: colGroups) {
                if (group.hasBridge() == true) {
                    continue;
                }

                lstGroup.add(group);
            }

            // Ascending by order: orders 3, 1, 2 become 1, 2, 3. Integer.compare avoids the
            // overflow that subtraction could cause, and the stable sort keeps groups with equal
            // order in the manager's iteration order.
            Collections.sort(lstGroup, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData g1, GroupData g2) {
                    return Integer.compare(g1.order, g2.order);
                }
            });

            mAdptGroupList.setData(lstGroup);
        }

        // Runs after setData, so the id match scans the freshly built list.
        if (null != mSelectedGroup) {
            mAdptGroupList.setSelectedGroup(mSelectedGroup);
        }

        // Required because setData and clearData do not notify the adapter.
        mAdptGroupList.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Full screen width, with a height that fits the list.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    interface OnClickMenuListener {
        /**
         * position is the index in the filtered, sorted list, and data is the chosen GroupData
         * passed as Object.
         */
        void onClickMenu(int position, Object data);
    }
}
