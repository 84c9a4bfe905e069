/*
 * Shows an account lookup screen chosen by the INFO_TYPE extra: IT_FIND_ID opens the find-ID
 * fragment and IT_FIND_PASSWD opens the find-password fragment. The fragment is added with fade
 * animations to the content container and to the back stack, both under its simple class name. A
 * missing extra or any other value, IT_RESET_PASSWD included, closes the activity. After
 * recreation nothing is added again, and the restored fragments get their parent reference back.
 */
package com.alneza.smartliving.ui.join;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving3.R;

import java.util.List;

/**
 * 아이디 / 비밀번호 찾기
 *
 */

public class JoinInfoActivity extends BaseActivity {
    public final static String INFO_TYPE = "ITYPE";
    public final static String IT_FIND_ID = "IT_FID";
    public final static String IT_FIND_PASSWD = "IT_FPW";
    public final static String IT_RESET_PASSWD = "IT_RPW";
    public final static int FRAGMENT_CONTENT = R.id.content_fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "";
        setContentView(R.layout.activity_join_info);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Restored fragments already exist, but mParentActivity is a plain field set in code, so
        // it has to be assigned again.
        if (savedInstanceState == null) {
            init();
        } else {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).mParentActivity = this;
                }
            }
        }
    }

    private void init() {
        Intent item = getIntent();
        BaseFragment bf = null;
        String fragmentTag = null;
        if (item != null && item.hasExtra(INFO_TYPE)) {
            if (IT_FIND_ID.equals(item.getStringExtra(INFO_TYPE))) {
                bf = new JoinInfoFindIdFragment();
                bf.mParentActivity = this;
                bf.mFragmentTag = fragmentTag = JoinInfoFindIdFragment.class.getSimpleName();
            } else if (IT_FIND_PASSWD.equals(item.getStringExtra(INFO_TYPE))) {
                bf = new JoinInfoFindPasswdFragment();
                bf.mParentActivity = this;
                bf.mFragmentTag = fragmentTag = JoinInfoFindPasswdFragment.class.getSimpleName();
            } else if (IT_RESET_PASSWD.equals(item.getStringExtra(INFO_TYPE))) {
            }

            // The IT_RESET_PASSWD branch creates nothing, so that type ends here along with
            // unknown values.
            if (bf == null) {
                finish();
                return;
            }
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                ft.add(FRAGMENT_CONTENT, bf, fragmentTag);
                // The back-stack name is the same as the fragment tag, so the entry can be found
                // by either.
                ft.addToBackStack(fragmentTag);
                ft.commit();
            } catch (Exception e) {
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getSupportFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        if (entryCount == 0) {
            finish();
            return;
        } else {
            List<Fragment> fm_list = fm.getFragments();
            // Takes the fragment list entry at back-stack count minus one, so with one entry this
            // is the first fragment. The return value is not used, so nothing is popped here and
            // any popping is left to the fragment.
            Fragment f = fm_list.get(entryCount - 1);
            if (f instanceof BaseFragment)
                ((BaseFragment) f).onBackPressed();
        }
    }
}
