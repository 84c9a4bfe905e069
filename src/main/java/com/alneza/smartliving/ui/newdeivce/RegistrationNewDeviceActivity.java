/*
 * Hosts the add-device flow in two fragment containers and decides where back and gotoMain lead.
 * init registers a back stack listener, then shows either the device menu or, when the starting
 * intent asks for a doorlock, the doorlock flow directly. The static mIsAliveNewDeviceFragment
 * records whether the menu was shown in this run. When it is set, gotoMain and back return to the
 * menu; when it is not, they finish the activity. The back stack listener gives focus to the top
 * fragment and brings the other container forward when that fragment is not the menu.
 */
package com.alneza.smartliving.ui.newdeivce;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.ui.newdeivce.doorlock.RegSmartDoorlockFragment;
import com.alneza.smartliving3.R;

/**
 * 디바이스 추가 화면.
 *
 */

public class RegistrationNewDeviceActivity extends BaseActivity
{
    public static final int FRAGMENT_MAIN = R.id.main_fragment;
    public static final int FRAGMENT_OTHER = R.id.other_fragment;

    /**
     * Static, so it is shared by all instances. onCreate resets it and
     * NewDeviceFragment.showFragment sets it.
     */
    private static boolean mIsAliveNewDeviceFragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "";
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsAliveNewDeviceFragment = false;
        init();
    }

    private void init() {
        // Registered before any fragment is shown, so the first push already updates focus and
        // container order.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

        Intent intent = getIntent();
        boolean drivenByMyHome = false;
        if (intent != null) {
            String actionType = intent.getStringExtra("type");
            // The doorlock type skips the menu, so the alive flag stays false and leaving the
            // doorlock flow ends the activity. The caller fragment is null because no menu exists.
            if ( actionType != null && actionType.equals("doorlock")) {
                drivenByMyHome = true;
                if (GroupManager.getInstance().getGroupCount() > 0) {
                    RegSmartDoorlockFragment.showSelectFragment(this, null);
                } else {
                    RegSmartDoorlockFragment.showFragment(this, null);
                }
            }
        }
        if (!drivenByMyHome) {
            NewDeviceFragment.showFragment(this);
        }
    }

    @Override
    protected void onDestroy() {
        GroupManager.getInstance().deleteEmptyGroup();
        super.onDestroy();
    }

    /***********************************************************************************************
     * Override Methods
     **********************************************************************************************/

    @Override
    public void gotoMain() {
        // Posted to the UI thread so callers on other threads can use it, since fragment
        // transactions must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsAliveNewDeviceFragment) {
                    FragmentManager fm = getSupportFragmentManager();
                    int count = fm.getBackStackEntryCount();

                    Fragment fragment = fm.findFragmentByTag("NewDeviceFragment");
                    if (fragment != null && fragment instanceof NewDeviceFragment) {
                        // NewDeviceFragment 가 등록되어 있는 경우는 해당 Fragment 이후 Fragment 들을 모두 지운다.
                        String name = null;
                        // Walks down from the top, remembering the entry just above the menu, and
                        // pops that name inclusively so the menu is left on top. Example: the
                        // stack [NewDeviceFragment, A, B] yields B, then A, then a match at 0, so
                        // A and B are popped. If the menu is already on top, name is null and
                        // nothing is popped.
                        for (int i = count - 1; i >=0; --i) {
                            String backStackName = fm.getBackStackEntryAt(i).getName();
                            if ("NewDeviceFragment".equals(backStackName)) {
                                if (name != null) {
                                    fm.popBackStackImmediate(name, 1);
                                }
                                return;
                            }
                            name = backStackName;
                        }
                    }
                    // NewDeviceFragment 가 등록되어있지 않은 경우에는 새로 생성해준다.
                    NewDeviceFragment.showFragment(RegistrationNewDeviceActivity.this);
                } else {
                    finish();
                }
            }
        });
    }

    public void setAliveNewDeviceFragment() {
        mIsAliveNewDeviceFragment = true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }else {
            // With one entry left, back leaves the activity. The exception is when the menu was
            // shown earlier and this entry is not the menu, in which case the menu is brought
            // back.
            if (fm.getBackStackEntryCount() == 1) {
                if (mIsAliveNewDeviceFragment) {
                    FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(0);
                    if (backStackEntry.getName().startsWith("NewDeviceFragment")) {
                        mIsAliveNewDeviceFragment = false;
                        finish();
                    } else {
                        NewDeviceFragment.showFragment(this);
                    }
                    return;
                } else {
                    finish();
                    return;
                }
            }

            // Relies on each back stack entry being named with the tag of a BaseFragment. That
            // fragment can consume back by returning true; otherwise the top entry is popped.
            BaseFragment baseFragment = (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (! baseFragment.onBackPressed() ) {
                fm.popBackStackImmediate();
            }
        }
    }

    /***********************************************************************************************
     * OnBackStackChangedListener
     **********************************************************************************************/

    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Any exception in the walk, including a failed cast to BaseFragment, is swallowed and
            // ends the walk early.
            try {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                // The top entry gets focus and every lower entry loses it. Entries whose name
                // finds no fragment are skipped.
                for (int i = count-1; i >= 0; --i) {
                    BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
                    if (fragment != null) {
                        if (i == count-1) {
                            if (! (fragment instanceof NewDeviceFragment) ) {
                                // bringChildToFront moves the other container to the end of the
                                // child list so it draws above the main container. This happens
                                // only when the top fragment is not the menu.
                                if (mContentContainer.getChildAt(mContentContainer.getChildCount()-1).getId() != R.id.other_fragment) {
                                    View otherFragmentView = findViewById(R.id.other_fragment);
                                    mContentContainer.bringChildToFront(otherFragmentView);
                                }
                            }
                            fragment.setFocusChange(true);
                        } else {
                            fragment.setFocusChange(false);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    };
}
