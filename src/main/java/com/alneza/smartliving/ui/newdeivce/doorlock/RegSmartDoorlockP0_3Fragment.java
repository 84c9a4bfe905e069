/*
 * Runs the registration page where the user picks an existing location group for the door lock
 * from a list, or opens the flow for adding a new place. Once the activity is created it loads
 * keys and groups, sorts the groups by their order field and hands them to GroupAdapter. Tapping a
 * row stores its index in the adapter, rebinds the list so only that row shows as selected, and
 * asks the fragment to refresh the parent's indicator. On Next, the selected group's id goes to
 * the parent through setNewDeviceInfoP0_3.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RegSmartDoorlockP0_3Fragment extends PageFragment {
    private LinearLayout mLlNewPlace;
    private RecyclerView mRvGroupList;

    /**
     * Set only by newInstance and passed on to the adapter, so the footer and the new-place button
     * open the same flow.
     */
    public BaseFragment mOwnerFragment;
    /**
     * The typed parent used for setNewDeviceInfoP0_3 and updateIndicatorState. Null unless the
     * fragment was built through newInstance.
     */
    public RegSmartDoorlockFragment mParentFragment;

    private GroupAdapter mAdptGroup;

    public static RegSmartDoorlockP0_3Fragment newInstance(BaseActivity parentActivity, BaseFragment ownerFragment, RegSmartDoorlockFragment parentFragment, int pageIndex, String pageTitle) {
        RegSmartDoorlockP0_3Fragment fragment = new RegSmartDoorlockP0_3Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mOwnerFragment = ownerFragment;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(pageIndex, pageTitle));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_doorlock_p0_3, container, false);

        // 새 장소 추가
        mLlNewPlace = (LinearLayout) view.findViewById(R.id.create_new_place);
        mLlNewPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the door-lock registration fragment again with the same activity and
                // owner.
                RegSmartDoorlockFragment.showFragment(mParentActivity, mOwnerFragment);
            }
        });

        // 그룹 목록
        mRvGroupList = (RecyclerView) view.findViewById(R.id.group_list);
        mRvGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdptGroup = new GroupAdapter(mParentActivity, mOwnerFragment, this);
        mRvGroupList.setAdapter(mAdptGroup);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before any row is selected, so the selection index is still -1 and the indicator
        // starts with Next disabled.
        updateIndicator();
        initData();
    }

    private void initData() {
        KeyManager.getInstance().load();
        loadGroups();
    }

    private void loadGroups() {
        // Reloads from storage on each call, so the list reflects the groups as currently stored.
        GroupManager.getInstance().load();

        // 준비된 그룹 목록을 설정함
        mAdptGroup.clearData();
        Collection<GroupData> groupDatas = GroupManager.getInstance().getGroups();

        // With a null or empty collection the adapter stays cleared and the list shows no groups.
        if (groupDatas != null && groupDatas.size() > 0) {
            List<GroupData> groupList = new ArrayList<>();
            groupList.addAll(groupDatas);

            // Sorts ascending by order: orders 3, 1, 2 are listed as 1, 2, 3. Integer.compare
            // avoids the overflow that subtracting large values could cause.
            Collections.sort(groupList, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData lhs, GroupData rhs) {
                    return Integer.compare(lhs.order, rhs.order);
                }
            });

            mAdptGroup.setData(groupList);
        }

        // 목록 갱신
        mAdptGroup.notifyDataSetChanged();
    }

    @Override
    public boolean onClickedNext() {
        boolean result = false;

        // The isEnabledNext check guarantees a selection index other than -1 before
        // getSelectedItem indexes the list.
        if (isEnabledNext()) {
            GroupData groupData = mAdptGroup.getSelectedItem();
            if (groupData != null && mParentFragment != null) {
                mParentFragment.setNewDeviceInfoP0_3(groupData.id);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isEnabledNext() {
        // The adapter is null until onCreateView runs, so an early call reports Next as disabled
        // instead of throwing.
        return mAdptGroup != null && mAdptGroup.getSelectedItemIndex() != -1;
    }

    /**
     * Public so the adapter's row click handler can call it after the selection changes.
     */
    public void updateIndicator() {
        if (isEnabledNext()) {
            if (mParentFragment != null) {
                mParentFragment.updateIndicatorState(false, true);
            }
        } else {
            if (mParentFragment != null) {
                mParentFragment.updateIndicatorState(false, false);
            }
        }
    }

    /**
     * Holds the root, image and name views of one group row, looked up once per inflated row.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlRoot;
        ImageView mBtnImage;
        TextView mTvName;

        public GroupViewHolder(View itemView) {
            super(itemView);
            mLlRoot = (LinearLayout) itemView.findViewById(R.id.group_item_base);
            mBtnImage = (ImageView) itemView.findViewById(R.id.group_item_image);
            mTvName = (TextView) itemView.findViewById(R.id.group_item_name);
        }
    }

    /**
     * Holds the new-place button of the footer layout.
     */
    public static class GroupFooterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlRoot;

        public GroupFooterViewHolder(View itemView) {
            super(itemView);
            mLlRoot = (LinearLayout) itemView.findViewById(R.id.create_new_place);
        }
    }

    /**
     * Binds the sorted groups to rows and tracks which row is selected. Positions 0 to size minus
     * 1 are groups; a position equal to the list size is treated as the footer.
     */
    public static class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;
        private final int TYPE_FOOTER = 2;
        private List<GroupData> mLstGroup;

        private BaseActivity mParentActivity;
        private BaseFragment mOwnerFragment;
        private PageFragment mParentFragment;

        /**
         * Index into mLstGroup of the selected row, or -1 when no row is selected. It changes only
         * when a row is tapped.
         */
        private int mSelectedItem = -1;

        public GroupAdapter(BaseActivity parentActivity, BaseFragment ownerFragment, PageFragment parentFragment) {
            mParentActivity = parentActivity;
            mOwnerFragment = ownerFragment;
            mParentFragment = parentFragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_FOOTER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.registration_smart_doorlock_p0_3_list_footer, parent, false);
                holder = new GroupFooterViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.registration_smart_doorlock_p0_3_list_item, parent, false);
                holder = new GroupViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Reads mLstGroup.size(), so binding requires setData or addData to have created the
            // list first.
            printLog("onBindViewHolder() " + position + " / " + mLstGroup.size());

            // The position just past the last group is the footer, which opens the new-place flow
            // instead of selecting anything.
            if (position == mLstGroup.size()) {
                GroupFooterViewHolder footerHolder = (GroupFooterViewHolder) holder;
                footerHolder.mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegSmartDoorlockFragment.showFragment(mParentActivity, mOwnerFragment);
                    }
                });
            } else {
                final GroupData groupData = mLstGroup.get(position);
                final GroupViewHolder itemHolder = (GroupViewHolder) holder;

                // The tag carries the bound position, so the click handler reads the index from
                // the clicked view, which tracks rebinding of recycled rows.
                itemHolder.mLlRoot.setTag(position);
                itemHolder.mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer pos = (Integer) v.getTag();
                        mSelectedItem = pos;
                        // Rebinds every row so the previously selected row clears its selected
                        // state, not just the tapped row.
                        notifyDataSetChanged();

                        ((RegSmartDoorlockP0_3Fragment) mParentFragment).updateIndicator();
                    }
                });

                // Only the row whose index matches mSelectedItem is marked selected; every other
                // recycled row is reset to unselected.
                if (mSelectedItem != -1 && mSelectedItem == position) {
                    itemHolder.mLlRoot.setSelected(true);
                } else {
                    itemHolder.mLlRoot.setSelected(false);
                }

                // Same mapping as the image on the naming page: type 1 to 4 gives lock_location_2
                // to lock_location_5, and any other type keeps lock_location_1. Type 3, for
                // example, shows lock_location_4.
                int groupDrawableId = R.drawable.lock_location_1;
                switch (groupData.type) {
                    case 1:
                        groupDrawableId = R.drawable.lock_location_2;
                        break;
                    case 2:
                        groupDrawableId = R.drawable.lock_location_3;
                        break;
                    case 3:
                        groupDrawableId = R.drawable.lock_location_4;
                        break;
                    case 4:
                        groupDrawableId = R.drawable.lock_location_5;
                        break;
                }
                itemHolder.mBtnImage.setImageResource(groupDrawableId);

                itemHolder.mTvName.setText(groupData.name);
            }
        }

        public int getSelectedItemIndex() {
            return mSelectedItem;
        }

        public GroupData getSelectedItem() {
            // The caller must ensure mSelectedItem is a valid index; -1 would throw.
            return mLstGroup.get(mSelectedItem);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no data has been set, so an empty adapter draws no rows.
            return mLstGroup != null ? mLstGroup.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Chooses the footer layout only for the position equal to the list size.
            if (position == mLstGroup.size()) {
                return TYPE_FOOTER;
            }

            return TYPE_ITEM;
        }

        public void setData(List<GroupData> lstGroup) {
            // A null or empty input returns without touching the current list, which is why
            // loadGroups calls clearData before setData.
            if (lstGroup == null || lstGroup.size() == 0) {
                return;
            }

            // Creates the list on first use; afterwards it refills the same instance, so earlier
            // references see the new contents.
            if (mLstGroup == null) {
                mLstGroup = new ArrayList<>();
            } else {
                mLstGroup.clear();
            }
            mLstGroup.addAll(lstGroup);
        }

        /**
         * Appends one group, creating the list if needed. A null group is ignored.
         */
        public void addData(GroupData groupData) {
            if (groupData == null) {
                return;
            }

            if (mLstGroup == null) {
                mLstGroup = new ArrayList<>();
            }
            mLstGroup.add(groupData);
        }

        public void clearData() {
            // Empties the list in place and keeps the same instance. A list that was never created
            // stays null.
            if (mLstGroup != null) {
                mLstGroup.clear();
            }
        }
    }
}
