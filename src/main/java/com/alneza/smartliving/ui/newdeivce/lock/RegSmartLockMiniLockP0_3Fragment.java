/*
 * Lets the user pick one stored group (place) from a list on a page of the mini lock registration
 * flow. When the view is created, keys and groups are loaded from their managers, the groups are
 * sorted by ascending order and handed to GroupAdapter. Tapping a row stores its position in the
 * adapter, redraws the list and calls updateIndicator, which tells the parent fragment whether
 * "next" is allowed. onClickedNext then passes the chosen group's id to the parent. The page's
 * "new place" layout and the adapter's footer row both call
 * RegSmartLockMiniLockFragment.showFragment with the host activity.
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

public class RegSmartLockMiniLockP0_3Fragment extends PageFragment {

    /**
     * Receives the indicator state and the chosen group id. It is set only in newInstance, and
     * updateIndicator skips its calls while it is null.
     */
    public RegSmartLockMiniLockFragment mParentFragment;

    private RecyclerView mRvGroupList;
    private GroupAdapter mAdptGroup;
    private LinearLayout mLlNewPlace;

    public RegSmartLockMiniLockP0_3Fragment() {

    }

    /**
     * The activity and parent are kept in fields rather than in the arguments bundle, so only
     * position and title go through getPageArgs.
     */
    public static RegSmartLockMiniLockP0_3Fragment newInstance(BaseActivity activity, RegSmartLockMiniLockFragment parentFragment, int position, String title) {
        RegSmartLockMiniLockP0_3Fragment frag = new RegSmartLockMiniLockP0_3Fragment();
        frag.mParentActivity = activity;
        frag.mParentFragment = parentFragment;
        Bundle args = getPageArgs(position, title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.registration_smart_lock_mini_lock_p0_3, container, false);

        mLlNewPlace = view.findViewById(R.id.create_new_place);
        mLlNewPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same thing as the footer row's click handler in GroupAdapter.
                RegSmartLockMiniLockFragment.showFragment(mParentActivity);
            }
        });

        mRvGroupList = view.findViewById(R.id.group_list);
        mRvGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment so that its row clicks can call back into
        // updateIndicator.
        mAdptGroup = new GroupAdapter(mParentActivity, this);
        mRvGroupList.setAdapter(mAdptGroup);

        // Runs before any data is loaded; a new adapter's selection is -1, so the parent is first
        // told that "next" is disabled.
        updateIndicator();
        initData();

        return view;
    }

    /**
     * Must run after mAdptGroup is created, because loadGroups writes into the adapter.
     */
    private void initData() {

        KeyManager.getInstance().load();

        loadGroups();
    }

    /**
     * Rebuilds the adapter contents from GroupManager on every call; if the manager has no groups,
     * the adapter stays cleared.
     */
    private void loadGroups() {

        GroupManager.getInstance().load();

        mAdptGroup.clearData();

        Collection<GroupData> groupArr = GroupManager.getInstance().getGroups();

        if (groupArr != null && groupArr.size() > 0) {
            // Sorting a copy leaves the order of the manager's own collection untouched.
            List<GroupData> tmplist = new ArrayList<>();
            tmplist.addAll(groupArr);

            // 정렬(order 기준으로 오름차순)
            Collections.sort(tmplist, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData item0, GroupData item1) {
                    // Integer.compare cannot overflow the way a subtraction could.
                    // Collections.sort is stable, so groups with equal order keep the manager's
                    // iteration order; for example, orders 3, 1, 2 become 1, 2, 3.
                    return Integer.compare(item0.order, item1.order);
                }
            });

            mAdptGroup.setData(tmplist);
        }

        // Notifies even when nothing was loaded, so rows from an earlier load disappear.
        mAdptGroup.notifyDataSetChanged();
    }

    @Override
    public boolean onClickedNext() {
        // Returns true only when a row is selected and that row's item is non-null.
        if (isEnabledNext()) {
            GroupData item = mAdptGroup.getSelectedItem();
            if (item != null) {
                mParentFragment.setNewDeviceInfoP0_3(item.id);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabledNext() {
        // -1 is the adapter's "nothing selected" value; a null adapter (before onCreateView) also
        // counts as disabled.
        if (mAdptGroup != null && mAdptGroup.getSelectedItemIndex() != -1) {
            return true;
        }
        return false;
    }

    /**
     * Always passes false as the first argument; the P1 page passes true there.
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

    /**************************************************************************
     * GROUP 리스트 어댑터
     *************************************************************************/
    public static class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The footer type is used for the position equal to the list size, as getItemViewType
         * decides.
         */
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;
        private final int TYPE_FOOTER = 2;

        private BaseActivity mParentActivity;
        private PageFragment mParentFragment;
        private List<GroupData> mLstGroup;

        /**
         * Index into mLstGroup of the selected row, or -1 for none; it is set from the row's tag
         * on click.
         */
        private int mSelectedItem = -1;

        public GroupAdapter(BaseActivity a, PageFragment f) {
            mParentActivity = a;
            mParentFragment = f;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // Any view type other than TYPE_FOOTER gets the item layout and a GroupViewHolder.
            if (viewType == TYPE_FOOTER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.registration_smart_doorlock_p0_3_list_footer, parent, false);
                viewHolder = new GroupFooterViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.registration_smart_doorlock_p0_3_list_item, parent, false);
                viewHolder = new GroupViewHolder(v);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            printLog("onBindViewHolder() " + position + " / " + mLstGroup.size());

            // The slot just past the last group is the footer, matching getItemViewType.
            if (position == mLstGroup.size()) {
                GroupFooterViewHolder holder = (GroupFooterViewHolder) viewHolder;
                holder.mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegSmartLockMiniLockFragment.showFragment(mParentActivity);
                    }
                });
            } else {
                GroupData item = mLstGroup.get(position);
                GroupViewHolder holder = (GroupViewHolder) viewHolder;
                // The position is stored as the tag so the click handler reads the position that
                // was bound.
                holder.mLlRoot.setTag(position);
                holder.mLlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinding every row makes only the newly selected position show as
                        // selected.
                        mSelectedItem = (Integer) v.getTag();
                        notifyDataSetChanged();

                        // The cast relies on the adapter having been built with a
                        // RegSmartLockMiniLockP0_3Fragment, as onCreateView does.
                        RegSmartLockMiniLockP0_3Fragment pf = (RegSmartLockMiniLockP0_3Fragment) mParentFragment;
                        pf.updateIndicator();
                    }
                });

                // A row is marked selected only when its position equals mSelectedItem.
                if (mSelectedItem == -1 || mSelectedItem != position) {
                    holder.mLlRoot.setSelected(false);
                } else {
                    holder.mLlRoot.setSelected(true);
                }

                int imgsrc = 0;
                // default shares the case 0 branch, so any type outside 1 to 4 shows
                // lock_location_1; for example, type 7 gives lock_location_1 and type 2 gives
                // lock_location_3.
                switch (item.type) {
                    default:
                    case 0:
                        imgsrc = R.drawable.lock_location_1;
                        break;
                    case 1:
                        imgsrc = R.drawable.lock_location_2;
                        break;
                    case 2:
                        imgsrc = R.drawable.lock_location_3;
                        break;
                    case 3:
                        imgsrc = R.drawable.lock_location_4;
                        break;
                    case 4:
                        imgsrc = R.drawable.lock_location_5;
                        break;
                }

                holder.mBtnImage.setImageResource(imgsrc);
                holder.mTvName.setText(item.name);
            }
        }

        public int getSelectedItemIndex() {
            return mSelectedItem;
        }

        /**
         * Precondition: getSelectedItemIndex is not -1 and is within the list; onClickedNext
         * checks this through isEnabledNext.
         */
        public GroupData getSelectedItem() {
            return mLstGroup.get(mSelectedItem);
        }

        @Override
        public int getItemCount() {
            // Gives 0 rows until setData or addData has created the list.
            if (mLstGroup != null) {
                return mLstGroup.size();
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == mLstGroup.size()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        /**
         * A null or empty argument is ignored and the old contents stay, which is why loadGroups
         * clears first. After the first call, the same list object is reused.
         */
        public void setData(List<GroupData> items) {
            if (items != null && items.size() != 0) {
                if (mLstGroup == null) {
                    mLstGroup = new ArrayList<>();
                } else {
                    mLstGroup.clear();
                }

                mLstGroup.addAll(items);
            }
        }

        /**
         * Ignores null items and creates the list on first use.
         */
        public void addData(GroupData item) {
            if (item == null) {
                return;
            }

            if (mLstGroup == null) {
                mLstGroup = new ArrayList<>();
            }

            mLstGroup.add(item);
        }

        /**
         * Empties the list but keeps the object; does nothing while the list is null.
         */
        public void clearData() {
            if (mLstGroup != null) {
                mLstGroup.clear();
            }
        }
    }

    /**
     * Looks up the row's root, image and name views once per holder.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mLlRoot;
        ImageView mBtnImage;
        TextView mTvName;

        public GroupViewHolder(View itemView) {
            super(itemView);

            mLlRoot = itemView.findViewById(R.id.group_item_base);
            mBtnImage = itemView.findViewById(R.id.group_item_image);
            mTvName = itemView.findViewById(R.id.group_item_name);
        }
    }

    /**
     * The footer root uses the same create_new_place id as the page's own new-place layout.
     */
    public static class GroupFooterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlRoot;

        public GroupFooterViewHolder(View itemView) {
            super(itemView);

            mLlRoot = itemView.findViewById(R.id.create_new_place);
        }
    }
}
