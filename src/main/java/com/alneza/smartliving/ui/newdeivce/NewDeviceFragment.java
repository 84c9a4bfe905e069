/*
 * Shows the list of device types that can be registered and sends a tap on each row to that
 * device's registration flow. showFragment clears the activity's back stack, marks the menu as
 * alive in RegistrationNewDeviceActivity and hands the fragment to BaseFragment.showFragment for
 * the main container. getContentView sets up the app bar and binds all five rows to one shared
 * click listener, which tells the rows apart by comparing the clicked view with the stored row
 * fields.
 */
package com.alneza.smartliving.ui.newdeivce;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.ui.newdeivce.doorlock.RegSmartDoorlockFragment;
import com.alneza.smartliving.ui.newdeivce.hub.RegSmartHubFragment;
import com.alneza.smartliving.ui.newdeivce.lock.RegSmartLockFragment;
import com.alneza.smartliving3.R;

/**
 * 신규 디바이스 등록 메뉴
 *
 */

public class NewDeviceFragment extends BaseFragment {

    /**
     * Row views for the five menu entries. They are assigned in getContentView and compared by
     * identity in mOnClickListener, so they must be the same instances that carry the listener.
     */
    private LinearLayout mLlNewDevice01;
    private LinearLayout mLlNewDevice02;
    private LinearLayout mLlNewDevice03;
    private LinearLayout mLlNewDevice04;
    private LinearLayout mLlNewDevice05;

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    public static void showFragment(RegistrationNewDeviceActivity activity) {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, and with a null name it pops every
        // entry, so the menu is added onto an empty back stack.
        activity.getSupportFragmentManager().popBackStackImmediate(null, 1);
        // Set before the menu is shown because RegistrationNewDeviceActivity reads this flag in
        // gotoMain and onBackPressed to choose between returning to the menu and finishing.
        activity.setAliveNewDeviceFragment();

        NewDeviceFragment fragment = new NewDeviceFragment();
        // Assigned directly because the click handlers pass mParentActivity to the registration
        // fragments as their host.
        fragment.mParentActivity = activity;

        BaseFragment.showFragment(activity, RegistrationNewDeviceActivity.FRAGMENT_MAIN, fragment, false);
    }

    @Override
    protected View getContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        // Close finishes the whole activity instead of popping the menu. getParentActivity may
        // return null once the fragment is detached, so the call is guarded.
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity parentActivity = getParentActivity();
                if (parentActivity != null) {
                    parentActivity.finish();
                }
            }
        });
        setAppBarTitle(getResources().getString(R.string.APPBAR_TITLE_16_1));
        setVisibleAppBarShadow(true);

        // Inflated with a null parent, so layout_ attributes on the layout's root element are not
        // applied. The caller attaches the returned view.
        View rootView = layoutInflater.inflate(R.layout.fragment_new_device_list, null, false);
        mLlNewDevice01 = rootView.findViewById(R.id.new_device_menu01);
        mLlNewDevice01.setOnClickListener(mOnClickListener);
        mLlNewDevice02 = rootView.findViewById(R.id.new_device_menu02);
        mLlNewDevice02.setOnClickListener(mOnClickListener);
        mLlNewDevice03 = rootView.findViewById(R.id.new_device_menu03);
        mLlNewDevice03.setOnClickListener(mOnClickListener);
        mLlNewDevice04 = rootView.findViewById(R.id.new_device_menu04);
        mLlNewDevice04.setOnClickListener(mOnClickListener);
        mLlNewDevice05 = rootView.findViewById(R.id.new_device_menu05);
        mLlNewDevice05.setOnClickListener(mOnClickListener);


        return rootView;
    }


    /***********************************************************************************************
     * Click Listener
     **********************************************************************************************/

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mLlNewDevice01) {
                // With at least one group, the doorlock flow starts from a selection screen. With
                // none, it goes straight to registration. RegistrationNewDeviceActivity.init uses
                // the same branch.
                if (GroupManager.getInstance().getGroupCount() > 0) {
                    RegSmartDoorlockFragment.showSelectFragment(mParentActivity, NewDeviceFragment.this);
                } else {
                    RegSmartDoorlockFragment.showFragment(mParentActivity, NewDeviceFragment.this);
                }
            } else if (v == mLlNewDevice02) {
                RegSmartLockFragment.showFragment(mParentActivity, NewDeviceFragment.this, NewDeviceFragment.this);
            } else if (v == mLlNewDevice03) {
                RegSmartHubFragment.showFragment(mParentActivity, NewDeviceFragment.this, NewDeviceFragment.this);
            } else if (v == mLlNewDevice04) {
                OkDialogFragment dialog = CommonUI.createOkDialog(R.string.app_message_02, null);
                // show can throw, for example IllegalStateException after the host's state has
                // been saved. The exception is only printed, and no dialog appears.
                try {
                    dialog.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == mLlNewDevice05) {
                // No action for this menu.
            }
        }
    };

}
