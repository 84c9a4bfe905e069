/*
 * Lets the user pick an existing location group for the lock from a list. Building the view
 * reloads KeyManager and then GroupManager, copies the groups, sorts them by their order field and
 * hands them to GroupAdapter. Tapping a row stores its index in the adapter, redraws every row so
 * only that row shows as selected, and calls this fragment's updateIndicator. Next passes the
 * selected group's id to the parent via setNewDeviceInfoP0_3. The "create new place" view instead
 * calls RegSmartLockLeverLockFragment.showFragment.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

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

public class RegSmartLockLeverLockP0_3Fragment extends PageFragment {
    /**
     * A typed parent reference, filled by newInstance, so setNewDeviceInfoP0_3 and
     * updateIndicatorState can be called without a cast.
     */
    public RegSmartLockLeverLockFragment mParentFragment;

    private LinearLayout mLlNewPlace;
    private RecyclerView mRvGroupList;
    private GroupAdapter mAdptGroup;


    public RegSmartLockLeverLockP0_3Fragment() {
    }

    public static RegSmartLockLeverLockP0_3Fragment newInstance(BaseActivity parent, RegSmartLockLeverLockFragment parentFragment, int index, String title) {
        RegSmartLockLeverLockP0_3Fragment fragment = new RegSmartLockLeverLockP0_3Fragment();
        fragment.mParentActivity = parent;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(index, title));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_lock_lever_lock_p0_3, container, false);

        mLlNewPlace = (LinearLayout) rootView.findViewById(R.id.create_new_place);
        mLlNewPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegSmartLockLeverLockFragment.showFragment(mParentActivity);
            }
        });


        mRvGroupList = rootView.findViewById(R.id.group_list);
        mRvGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdptGroup = new GroupAdapter(mParentActivity, this);
        mRvGroupList.setAdapter(mAdptGroup);


        // The new adapter has no selection yet (-1), so this first call reports Next as disabled.
        updateIndicator();


        // Data is loaded after the adapter is attached, so the notifyDataSetChanged call in
        // loadGroups reaches the list.
        initData();


        return rootView;
    }


    private void initData() {
        KeyManager.getInstance().load();

        loadGroups();
    }

    private void loadGroups() {
        GroupManager.getInstance().load();

        // Clearing first leaves the list empty when GroupManager has no groups, because setData
        // ignores empty or null input.
        mAdptGroup.clearData();

        Collection<GroupData> list = GroupManager.getInstance().getGroups();
        if (list != null && list.size() > 0) {
            // The groups are copied into a new list so they can be sorted without reordering
            // GroupManager's collection. Collections.sort is stable, so equal order values keep
            // their original order; for example, orders 3, 1, 2 become 1, 2, 3.
            List<GroupData> sortedList = new ArrayList<>();
            sortedList.addAll(list);
            Collections.sort(sortedList, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData group1, GroupData group2) {
                    return Integer.compare(group1.order, group2.order);
                }
            });

            mAdptGroup.setData(sortedList);
        }

        mAdptGroup.notifyDataSetChanged();
    }


    @Override
    public boolean onClickedNext() {
        // Both checks guard getSelectedItem, which cannot work with index -1.
        if (isEnabledNext() == true) {
            GroupData groupData = mAdptGroup.getSelectedItem();
            if (groupData != null) {
                mParentFragment.setNewDeviceInfoP0_3(groupData.id);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabledNext() {
        // The adapter does not exist before onCreateView, so Next stays disabled until then.
        if (mAdptGroup != null) {
            return mAdptGroup.getSelectedItemIndex() != -1;
        }
        return false;
    }

    /**
     * Public because the adapter calls it after every selection change.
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
     * Holds the sorted groups and a single selected index.
     */
    public static class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<GroupData> mLstGroup;
        private BaseActivity mParentActivity;
        private PageFragment mParentFragment;


        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;
        private final int TYPE_FOOTER = 2;

        /**
         * Position of the tapped row in mLstGroup, or -1 when no row is selected.
         */
        private int mSelectedItem = -1;


        public GroupAdapter(BaseActivity activity, PageFragment fragment) {
            mParentActivity = activity;
            mParentFragment = fragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.registration_smart_doorlock_p0_3_list_footer, parent, false);

                holder = new GroupFooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.registration_smart_doorlock_p0_3_list_item, parent, false);

                holder = new GroupViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            printLog("onBindViewHolder() " + position + " / " + mLstGroup.size());

            // A position equal to the list size is treated as the footer row, whose click opens
            // the new-place flow like the view above the list.
            if (position == mLstGroup.size()) {
                ((GroupFooterViewHolder) holder).mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegSmartLockLeverLockFragment.showFragment(mParentActivity);
                    }
                });
            } else {
                GroupData groupData = mLstGroup.get(position);

                GroupViewHolder groupHolder = (GroupViewHolder) holder;
                // The click handler reads the index from this tag, which is set again on every
                // bind; the handler's own local variable hides the position parameter.
                groupHolder.mLlRoot.setTag(position);
                groupHolder.mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer position = (Integer) v.getTag();
                        mSelectedItem = position.intValue();
                        // A full refresh rebinds every row, so the previously selected row is
                        // redrawn unselected. For example, tapping row 0 after row 2 sets
                        // mSelectedItem to 0, and row 2 then gets setSelected(false).
                        notifyDataSetChanged();

                        ((RegSmartLockLeverLockP0_3Fragment) mParentFragment).updateIndicator();
                    }
                });
                if (mSelectedItem != -1 && mSelectedItem == position) {
                    groupHolder.mLlRoot.setSelected(true);
                } else {
                    groupHolder.mLlRoot.setSelected(false);
                }

                // Same mapping as the name page: type 1 to 4 gives lock_location_2 to
                // lock_location_5, and anything else gives lock_location_1.
                int image = R.drawable.lock_location_1;
                switch (groupData.type) {
                    case 1:
                        image = R.drawable.lock_location_2;
                        break;
                    case 2:
                        image = R.drawable.lock_location_3;
                        break;
                    case 3:
                        image = R.drawable.lock_location_4;
                        break;
                    case 4:
                        image = R.drawable.lock_location_5;
                        break;
                }

                groupHolder.mBtnImage.setImageResource(image);

                groupHolder.mTvName.setText(groupData.name);
            }
        }

        public int getSelectedItemIndex() {
            return mSelectedItem;
        }

        /**
         * Requires a selection: with index -1, List.get throws IndexOutOfBoundsException.
         * onClickedNext checks isEnabledNext before calling this.
         */
        public GroupData getSelectedItem() {
            return mLstGroup.get(mSelectedItem);
        }

        @Override
        public int getItemCount() {
            // The list is created lazily in setData or addData, so a null list counts as zero
            // rows.
            return mLstGroup != null ? mLstGroup.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only a position equal to the list size is reported as the footer type.
            if (position == mLstGroup.size()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }


        /**
         * Null or empty input is ignored and leaves the current contents in place; otherwise the
         * contents are replaced. No change notification is sent here, and loadGroups calls
         * notifyDataSetChanged afterwards.
         */
        public void setData(List<GroupData> data) {
            if (data == null || data.size() == 0) {
                return;
            }
            if (mLstGroup == null) {
                mLstGroup = new ArrayList<>();
            } else {
                mLstGroup.clear();
            }

            mLstGroup.addAll(data);
        }

        /**
         * Appends without notifying the RecyclerView, so the caller must refresh the list.
         */
        public void addData(GroupData data) {
            if (data == null) {
                return;
            }

            if (mLstGroup == null) {
                mLstGroup = new ArrayList<>();
            }

            mLstGroup.add(data);
        }

        /**
         * Empties the list but keeps the same list instance.
         */
        public void clearData() {
            if (mLstGroup != null) {
                mLstGroup.clear();
            }
        }
    }

    /**
     * Row holder: looks up the clickable root, the image and the name from the item layout.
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
     * Footer holder: its root is the create_new_place view in the footer layout.
     */
    public static class GroupFooterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlRoot;

        public GroupFooterViewHolder(View itemView) {
            super(itemView);
            mLlRoot = itemView.findViewById(R.id.create_new_place);
        }
    }
}
