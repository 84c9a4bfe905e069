/*
 * Shows a list of found user IDs, lets the user pick one, and hands the choice back to the calling
 * activity as its result. showFragment reuses or creates the fragment and stores the parent
 * activity and the ID array before showing it. getContentView then builds the list and fills it
 * from that array. The OK button, the close button and back all finish the parent activity, and
 * only OK with a selection sets a result.
 */
package com.alneza.smartliving.ui.join;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScUserId;
import com.alneza.smartliving3.R;

import java.util.Arrays;

public class JoinInfoFindIdSelectFragment extends BaseFragment {

    RecyclerView mRvIdList;
    JoinInfoFindIdListAdapter mAdptIdList;
    TextView mTvOk;

    public ScUserId[] mUserIds;

    public static void showFragment(BaseActivity activity, int container, BaseFragment previousFragment, ScUserId[] data) {
        // An instance already registered under this tag is reused, so its fields are overwritten
        // with the new data rather than a second copy being created.
        JoinInfoFindIdSelectFragment fragment = (JoinInfoFindIdSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("JoinInfoFindIdSelectFragment");
        if(fragment == null) {
            fragment = new JoinInfoFindIdSelectFragment();
        }

        fragment.mParentActivity = activity;
        fragment.mParentFragment = previousFragment;
        // The array must be assigned here because initData reads it when the view is built.
        fragment.mUserIds = data;

        BaseFragment.showFragment(activity, container,  fragment, true, 0);
    }

    /***
     * 프레그먼트 만들때 필요한 View 를 inflate 해서 행위를 정의해 준다.
     */
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // AppBar 설정

        initAppBar();

        View rootView = inflater.inflate(R.layout.fragment_join_info_find_id_select, null, false);

        mRvIdList = (RecyclerView)rootView.findViewById(R.id.find_id_list);
        mRvIdList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before initData runs, so setData always has a target.
        mAdptIdList = new JoinInfoFindIdListAdapter(mParentActivity, this);
        mRvIdList.setAdapter(mAdptIdList);

        mTvOk = (TextView) rootView.findViewById(R.id.find_id_ok);
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdptIdList != null) {
                    ScUserId selected = mAdptIdList.getSelectedData();
                    // With nothing selected, no result is set and the activity still finishes.
                    if (selected != null) {
                        Intent intent = new Intent();
                        // The selected entry's user_id travels under the key IT_FID.
                        intent.putExtra("IT_FID", selected.user_id);
                        mParentActivity.setResult(Activity.RESULT_OK, intent);
                    }

                    mParentActivity.finish();
                }
            }
        });

        // 데이터 설정
        initData();
        return rootView;
    }

    private void initAppBar() {
        // 타이틀 설정
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentActivity.finish();
            }
        });
        setAppBarTitle(getString(R.string.join_info_find_id_title));
        setVisibleAppBarShadow(true);
    }

    /***
     * 초기 데이터를 설정해 준다.
     */
    private void initData() {
        
        // A null or empty array leaves the list empty; a two-element array becomes a two-row list.
        if(mUserIds != null && mUserIds.length > 0) {
            mAdptIdList.setData(Arrays.asList(mUserIds));
            mAdptIdList.notifyDataSetChanged();
        }
        
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the whole activity instead of returning to an earlier fragment, and no
        // result is set here.
        mParentActivity.finish();
        return true;
    }
}
