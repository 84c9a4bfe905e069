/*
 * Shows the home screen's list of groups, or an empty-state panel when there are none, and starts
 * device registration from either the panel's button or the app bar's add button. Data flows from
 * the KeyManager and GroupManager syncs into loadGroups. loadGroups sorts the groups by their
 * order field into the GroupAdapter, then picks the empty panel or the list by the adapter's item
 * count. The same refresh (initData plus initAppBar) reruns after a registration activity returns,
 * after an edit or device-list child fragment reports RESULT_OK, and whenever the fragment regains
 * focus. getContentView must run before initData, because loadGroups uses the adapter and views it
 * creates.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.ui.newdeivce.ProgressDialogFragment;
import com.alneza.smartliving.ui.newdeivce.RegistrationNewDeviceActivity;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeFragment extends BaseFragment {

    private LinearLayout mLlEmptyGroup;
    private RecyclerView mRvGroupList;
    private GroupAdapter mAdptGroup;
    private RelativeLayout mRlBanner;

    /**
     * Request codes: the 700x pair comes back through onActivityResult from the registration
     * activity, and the others come back through onFragmentResult from child fragments.
     */
    public static final int REQCODE_NEW_DEVICE = 7001;
    public static final int REQCODE_NEW_DOORLOCK = 7002;
    public static final int REQCODE_EDIT_GROUP_NAME = 701;
    public static final int REQCODE_EDIT_GROUP_IMAGE = 702;
    public static final int REQCODE_DEVICE_LIST = 501;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for DeviceListFragment.showFragment in onActivityResult; the cast fails if the host
        // activity is not a BaseActivity.
        mParentActivity = (BaseActivity)activity;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_main_home, null, false);
        mLlEmptyGroup = v.findViewById(R.id.main_home_empty_device);

        v.findViewById(R.id.main_home_new_device_base).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNewDevice();
            }
        });

        mRvGroupList = v.findViewById(R.id.main_home_group_list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRvGroupList.setLayoutManager(mLayoutManager);
        mAdptGroup = new GroupAdapter((BaseActivity) getActivity(), this);
        mRvGroupList.setAdapter(mAdptGroup);

        mRlBanner = v.findViewById(R.id.banner_bar);
        // The banner starts hidden and no code in this class shows it again; if it is shown, a tap
        // opens at most one progress dialog.
        mRlBanner.setVisibility(View.GONE);
        mRlBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Looks the dialog up by its tag first and shows it only when it is not
                    // already added, so repeated taps don't stack copies; any exception is
                    // ignored.
                    ProgressDialogFragment pdf = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress");

                    if (pdf == null) {
                        pdf = new ProgressDialogFragment();
                    }

                    if (!pdf.isAdded()) {
                        pdf.show(getFragmentManager(), "progress");
                    }

                } catch (Exception e) {
                }
            }
        });

        initAppBar();
        return v;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.DARK);
        setAppBarType(AppBar.AppBarType.L1_LOGO_BUTTON);

        setAppBarRightImage(AppBar.RightImageType.ADD, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNewDevice();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        // Both managers sync first, then loadGroups reloads GroupManager and rebuilds the list
        // from what it holds.
        KeyManager.getInstance().sync();

        GroupManager.getInstance().sync();

        loadGroups();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQCODE_NEW_DEVICE || requestCode == REQCODE_NEW_DOORLOCK) {
            // Sets the empty panel from GroupManager's count before the reload; loadGroups then
            // sets the same two views again from the adapter's item count.
            if (GroupManager.getInstance().getGroupCount() > 0) {
                mLlEmptyGroup.setVisibility(View.GONE);
                mRvGroupList.setVisibility(View.VISIBLE);
            } else {
                mLlEmptyGroup.setVisibility(View.VISIBLE);
                mRvGroupList.setVisibility(View.GONE);
            }

            initData();
            initAppBar();

            if (data == null) return;

            data.getIntExtra("tab", 0);
            // A returned "gid" that matches a known group opens that group's device list straight
            // away, and its result comes back under REQCODE_DEVICE_LIST.
            String gid = data.getStringExtra("gid");
            if (gid != null) {
                GroupData g = GroupManager.getInstance().getGroup(gid);
                if (g != null) {
                    DeviceListFragment.showFragment(mParentActivity, this, REQCODE_DEVICE_LIST, g);
                }
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQCODE_EDIT_GROUP_NAME
                || requestCode == REQCODE_EDIT_GROUP_IMAGE
                || requestCode == REQCODE_DEVICE_LIST) {

            // Only RESULT_OK refreshes; any other result code for these requests leaves the list
            // as it is.
            if (resultCode == Activity.RESULT_OK) {
                if (GroupManager.getInstance().getGroupCount() > 0) {
                    mLlEmptyGroup.setVisibility(View.GONE);
                    mRvGroupList.setVisibility(View.VISIBLE);
                } else {
                    mLlEmptyGroup.setVisibility(View.VISIBLE);
                    mRvGroupList.setVisibility(View.GONE);
                }

                if (mAdptGroup != null) mAdptGroup.notifyDataSetChanged();

                initData();
                initAppBar();
            }
        } else if (requestCode == REQCODE_DEVICE_LIST) {
            initData();
        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFocusChange(boolean f) {
        super.onFocusChange(f);
        // Refreshes only when focus is gained (true), not when it is lost.
        if (f) {
            initData();
            initAppBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Rebinds rows from the adapter's current data without reloading groups; any exception
            // from it is printed, not thrown.
            if (mAdptGroup != null) mAdptGroup.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoNewDevice() {
        Intent intent = new Intent(getActivity(), RegistrationNewDeviceActivity.class);
        // Routes the result to this fragment's onActivityResult under REQCODE_NEW_DEVICE.
        getActivity().startActivityFromFragment(this, intent, REQCODE_NEW_DEVICE);
    }

    private void gotoNewDoorlock() {
        Intent intent = new Intent(getActivity(), RegistrationNewDeviceActivity.class);
        intent.putExtra("type", "doorlock");
        getActivity().startActivityFromFragment(this, intent, REQCODE_NEW_DOORLOCK);
    }

    public void loadGroups() {
        GroupManager.getInstance().load();
        // Clearing first means a null or empty group collection leaves the adapter empty rather
        // than showing stale rows.
        mAdptGroup.clearData();
        Collection<GroupData> groups = GroupManager.getInstance().getGroups();
        if (groups != null && groups.size() > 0) {
            List<GroupData> gds = new ArrayList<>();
            gds.addAll(groups);
            // Sorts ascending by order, so groups with order 3, 1, 2 show as 1, 2, 3; the sort is
            // stable, so groups with equal orders keep GroupManager's iteration order.
            Collections.sort(gds, new Comparator<GroupData>() {
                @Override
                public int compare(GroupData t1, GroupData t2) {
                    return Integer.compare(t1.order, t2.order);
                }
            });

            mAdptGroup.setData(gds);
        }

        mAdptGroup.notifyDataSetChanged();

        updateEmptyUI();
    }

    private void updateEmptyUI() {
        if (mAdptGroup.getItemCount() > 0) {
            mLlEmptyGroup.setVisibility(View.GONE);
            mRvGroupList.setVisibility(View.VISIBLE);
        } else {
            mLlEmptyGroup.setVisibility(View.VISIBLE);
            mRvGroupList.setVisibility(View.GONE);
        }
    }
}
