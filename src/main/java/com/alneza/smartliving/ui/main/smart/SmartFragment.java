/*
 * Lists the keys that have automatic unlocking turned on and lets the user select some and turn it
 * off. When the view is created, initData builds SmartUnlockData rows from the KeyManager keys and
 * hands them to SmartListAdapter, then initUI chooses between the empty panel and the list. The
 * app bar has three modes, set through updateAppBar: 0 is normal, 1 is edit mode with nothing
 * checked, and 2 is edit mode with at least one row checked. The adapter calls back into
 * updateAppBar as rows are toggled. Confirming the delete dialog clears auto unlock on each
 * checked key, saves, and rebuilds the list.
 */
package com.alneza.smartliving.ui.main.smart;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.classes.SmartUnlockData;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SmartFragment extends BaseFragment {

    /**
     * Shown instead of the list when no key has auto unlock; initUI and initData each set both
     * views, so one is visible and the other gone.
     */
    LinearLayout            mLlEmpty;
    RecyclerView            mRvSmartList;

    SmartListAdapter        mAdptSmartList;

    /**
     * Each call makes a new fragment instance and shows it in the top content container.
     */
    public static void showFragment(BaseActivity activity) {
        SmartFragment fragment = new SmartFragment();
        BaseFragment.showFragment(activity, R.id.top_content_container, fragment, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because getContentView passes this activity to the adapter, so it must be
        // set before the view is created.
        mParentActivity = (BaseActivity) activity;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_smart, null, false);

        mLlEmpty        = (LinearLayout)    view.findViewById(R.id.smart_empty);
        mRvSmartList    = (RecyclerView)    view.findViewById(R.id.smart_list);

        mRvSmartList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter keeps a reference to this fragment so row taps can switch the app bar
        // between modes 1 and 2.
        mAdptSmartList = new SmartListAdapter(mParentActivity, this);
        mRvSmartList.setAdapter(mAdptSmartList);

        // initData must run before initUI, because initUI reads the adapter's item count, which
        // stays zero until initData fills it.
        initData();
        initUI();

        return view;
    }

    private void initUI() {

        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_14_1));
        setVisibleAppBarShadow(true);

        boolean isEmpty = mAdptSmartList.getItemCount() == 0;
        if(isEmpty) {
            setAppBarType(AppBar.AppBarType.L1_TITLE);
            mLlEmpty.setVisibility(View.VISIBLE);
            mRvSmartList.setVisibility(View.GONE);
        } else {
            setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
            updateAppBar(0);
            mLlEmpty.setVisibility(View.GONE);
            mRvSmartList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Mode 0 leaves the left text blank and makes the right text enter edit mode. Mode 1 shows
     * cancel on the left and disables the right text, since nothing is checked. Mode 2 re-enables
     * the right text so it opens the delete dialog. Any other value changes nothing.
     */
    public void updateAppBar(int nMode) {
        if(nMode == 0) {
            setAppBarLeftText(R.string.blank, null);
            setAppBarRightText(R.string.cancellation, mOnClickNormalModeListener);
            setAppBarRightTextEnabled(true);
        } else if(nMode == 1) {
            setAppBarLeftText(R.string.cancel, mOnClickEditModeListener);
            setAppBarRightText(R.string.cancellation, null);
            setAppBarRightTextEnabled(false);
        } else if(nMode == 2) {
            setAppBarLeftText(R.string.cancel, mOnClickEditModeListener);
            setAppBarRightText(R.string.cancellation, mOnClickEditModeDeleteListener);
            setAppBarRightTextEnabled(true);
        }
    }

    /**
     * Enters selection and switches to mode 1, the state with nothing checked.
     */
    private View.OnClickListener mOnClickNormalModeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAdptSmartList.setEditMode(true);
            updateAppBar(1);
        }

    };

    private View.OnClickListener mOnClickEditModeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mAdptSmartList.setEditMode(false);
            // Clears every row's flag so the next edit session starts in mode 1 with no earlier
            // selection.
            mAdptSmartList.initSelectedItem();
            updateAppBar(0);
        }

    };

    private View.OnClickListener mOnClickEditModeDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDeletePopup();
        }

    };

    private void initData() {

        // New row objects are built on every call, so checked flags from the previous list are not
        // carried over.
        List<SmartUnlockData> lstSmart = new ArrayList<SmartUnlockData>();

        Collection<KeyData> lstKeys = KeyManager.getInstance().getKeys();
        if(lstKeys != null && lstKeys.size() > 0) {
            for(KeyData key : KeyManager.getInstance().getKeys()) {

                // Only keys with auto unlock on become rows; deviceId holds the key's module
                // address, which the delete step uses to look the key up again.
                if(key.autoUnlock()) {

                    SmartUnlockData data = new SmartUnlockData();
                    data.groupId = key.getGroupId();
                    data.groupName = GroupManager.getInstance().getGroup(data.groupId).name;
                    data.deviceId = key.module_bdaddr;
                    data.deviceName = key.lock_name;
                    data.deviceImage = key.keyIcon;

                    // Coordinates are copied only when present, so a missing value leaves the
                    // row's own default.
                    if(key.longitude != null) data.longitude = key.longitude;
                    if(key.latitude != null) data.latitude = key.latitude;

                    lstSmart.add(data);


                }
            }
        }

        // 데이터 적용
        if(lstSmart.size() > 0) {

            mAdptSmartList.setData(lstSmart);
            mAdptSmartList.notifyDataSetChanged();

            setAppBarType(AppBar.AppBarType.L1_TEXT_TITLE_TEXT);
            updateAppBar(0);
            mLlEmpty.setVisibility(View.GONE);
            mRvSmartList.setVisibility(View.VISIBLE);

        } else {
            // clearData is used rather than setData because setData ignores an empty list and
            // would leave the old rows on screen.
            mAdptSmartList.clearData();
            mAdptSmartList.notifyDataSetChanged();

            setAppBarType(AppBar.AppBarType.L1_TITLE);
            mLlEmpty.setVisibility(View.VISIBLE);
            mRvSmartList.setVisibility(View.GONE);
        }
    }

    private void showDeletePopup() {

        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // getData returns the adapter's own list, so these are the same objects whose
                // checked flags the row taps toggled.
                List<SmartUnlockData> lstSmart = mAdptSmartList.getData();
                if(lstSmart != null && lstSmart.size() > 0) {
                    for(SmartUnlockData data : lstSmart) {
                        if(data.checked) {
                            // Each checked row turns auto unlock off on its key and saves at once;
                            // with two rows checked, save runs twice.
                            KeyManager.getInstance().getKeyWithAddress(data.deviceId).unsetAutoUnlock();
                            KeyManager.getInstance().save();
                        }
                    }
                }

                // Rebuilding from KeyManager drops the rows just turned off, since their keys no
                // longer report auto unlock; edit mode then ends and the bar returns to mode 0.
                initData();
                mAdptSmartList.setEditMode(false);
                updateAppBar(0);

                dialog.dismiss();
            }
        };

        OkCancelDialogFragment dialogFragment = CommonUI.createOkCancelDialog(R.string.DIALOG_TEXT_15_3, View.NO_ID,
                R.string.ok, btnListener,
                R.string.cancel, null,
                true);

        // If showing the dialog throws, the stack trace is printed and the screen stays in edit
        // mode with the selection kept.
        try {
            dialogFragment.show(getFragmentManager(), "dinfo" );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
