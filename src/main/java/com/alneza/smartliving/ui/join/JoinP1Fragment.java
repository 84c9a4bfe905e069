package com.alneza.smartliving.ui.join;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.classes.AgreeInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.netprotocol.v2.v2handler.TosHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScTos;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosRes;
import com.alneza.smartliving.ui.main.TosFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 회원 1. 약관 동의
 */
public class JoinP1Fragment extends PageFragment {
    private Button mBtnCheckAll;
    private LinearLayout mLlCheckAllBase;
    private RecyclerView mRvAgreeInfoList;
    private TosFragment.AgreeInfoAdapter mAdptAgreeInfo;
    /**
     * Set once the server's list has been read. Until then Next stays disabled.
     */
    private boolean mTosLoaded = false;

    TosHandler mTosHandler;

    public static JoinP1Fragment newInstance(BaseActivity parentActivity, JoinFragment parentFragment, int page, String title) {
        JoinP1Fragment fragment = new JoinP1Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(page, title));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.join_p1_terms, container, false);

        mLlCheckAllBase = (LinearLayout) rootView.findViewById(R.id.join_p1_check_all_base);
        mLlCheckAllBase.setOnClickListener(mOnClickCheckAll);
        mBtnCheckAll = (Button) rootView.findViewById(R.id.join_p1_check_all);
        mBtnCheckAll.setOnClickListener(mOnClickCheckAll);

        mRvAgreeInfoList = (RecyclerView) rootView.findViewById(R.id.join_p1_list);
        mRvAgreeInfoList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdptAgreeInfo = new TosFragment.AgreeInfoAdapter(mParentActivity, this, this::updateIndicator);
        mRvAgreeInfoList.setAdapter(mAdptAgreeInfo);

        // The list is filled by the response, so the adapter must exist first.
        requestTos();
        return rootView;
    }

    private JoinFragment getJoinFragment() {
        return (JoinFragment) mParentFragment;
    }

    /**
     * Check-all follows the items: on only when every item, optional ones included, is agreed.
     * The pager's buttons are touched only while this page is shown, since the list may arrive
     * while the pager rebuilds this page next to another one. Cancel stays enabled here.
     */
    private void updateIndicator() {
        if (mBtnCheckAll != null) {
            mBtnCheckAll.setSelected(isSelectedAll());
        }
        if (getJoinFragment() != null && getJoinFragment().getCurrentItemPage() == mPage) {
            getJoinFragment().updateIndicatorState(true, isEnabledNext());
        }
    }

    /**
     * True once the list is loaded and every item of type "M" is agreed; optional items never
     * block, and a loaded empty list has nothing to agree to.
     */
    @Override
    public boolean isEnabledNext() {
        if (mAdptAgreeInfo == null || mTosLoaded == false) {
            return false;
        }
        List<AgreeInfo> lstAgreeInfo = mAdptAgreeInfo.getData();
        if (lstAgreeInfo != null) {
            for (AgreeInfo agreeInfo : lstAgreeInfo) {
                if ("M".equalsIgnoreCase(agreeInfo.type) && agreeInfo.agreeYn == false) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isSelectedAll() {
        if (mAdptAgreeInfo == null) {
            return false;
        }
        List<AgreeInfo> lstAgreeInfo = mAdptAgreeInfo.getData();
        if (lstAgreeInfo == null || lstAgreeInfo.size() == 0) {
            return false;
        }
        for (AgreeInfo agreeInfo : lstAgreeInfo) {
            if (agreeInfo.agreeYn == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands the ids of every agreed item, optional ones included, to sign-up through
     * JoinFragment.mTmpTos (null when none), and keeps each item's choice in JoinCacheData so a
     * rebuilt page shows it again.
     */
    @Override
    public boolean onClickedNext() {
        if (isEnabledNext() == false) {
            return false;
        }

        List<Integer> lstSelected = new ArrayList<>();
        List<AgreeInfo> lstAgreeInfo = mAdptAgreeInfo.getData();
        if (lstAgreeInfo != null) {
            for (AgreeInfo agreeInfo : lstAgreeInfo) {
                JoinCacheData.getInstance().agreeTos(String.valueOf(agreeInfo.id), agreeInfo.agreeYn);
                if (agreeInfo.agreeYn) {
                    lstSelected.add(agreeInfo.id);
                }
            }
        }

        if (lstSelected.size() > 0) {
            getJoinFragment().mTmpTos = lstSelected.toArray(new Integer[lstSelected.size()]);
        } else {
            getJoinFragment().mTmpTos = null;
        }
        return true;
    }

    private void setAllAgreeInfo(boolean agreeYn) {
        List<AgreeInfo> lstAgreeInfo = mAdptAgreeInfo.getData();
        if (lstAgreeInfo != null) {
            for (AgreeInfo agreeInfo : lstAgreeInfo) {
                agreeInfo.agreeYn = agreeYn;
            }
        }
    }

    /**
     * Shared by the check-all row and the button; the button's selected state decides which way
     * all items are switched.
     */
    private View.OnClickListener mOnClickCheckAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAllAgreeInfo(mBtnCheckAll.isSelected() == false);
            mAdptAgreeInfo.notifyDataSetChanged();
            updateIndicator();
        }
    };

    private void requestTos() {
        // A request is already in flight; its callbacks clear this field.
        if (mTosHandler != null) {
            return;
        }

        mTosHandler = new TosHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler protocolHandler) {
                mTosHandler = null;
                hideProgress();
                if (protocolHandler.m_res == null || protocolHandler.m_res instanceof TosRes == false) {
                    return;
                }
                TosData tosData = (TosData) protocolHandler.m_res.getData();
                if (tosData == null) {
                    return;
                }

                // Choices made before the page was rebuilt come back from the join cache.
                Map<String, Boolean> agreed = JoinCacheData.getInstance().mAgreeTos;
                mAdptAgreeInfo.clearData();
                if (tosData.tosList != null) {
                    for (ScTos scTos : tosData.tosList) {
                        // Entries without a tos_no can't be agreed to, so they are not listed.
                        if (scTos.tos_no == null) {
                            continue;
                        }
                        // Only the string "true", in any case, marks an item mandatory.
                        String type = (scTos.is_mandatory != null && scTos.is_mandatory.equalsIgnoreCase("true")) ? "M" : "O";
                        AgreeInfo agreeInfo = new AgreeInfo(scTos.tos_no, scTos.tos_title, type);
                        agreeInfo.url = scTos.tos_url;
                        if (agreed != null && Boolean.TRUE.equals(agreed.get(String.valueOf(scTos.tos_no)))) {
                            agreeInfo.agreeYn = true;
                        }
                        mAdptAgreeInfo.addData(agreeInfo);
                    }
                }
                mTosLoaded = true;
                mAdptAgreeInfo.notifyDataSetChanged();
                updateIndicator();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler protocolHandler) {
                mTosHandler = null;
                hideProgress();
                return false;
            }
        });

        showProgress();
        mTosHandler.request();
    }
}
