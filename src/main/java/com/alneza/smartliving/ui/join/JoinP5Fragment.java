/*
 * Shows a summary of the account being created: the name, the country code joined to the mobile
 * number, and a round-cropped photo, all read from the stored AccountData. The views are bound in
 * onCreateView but filled by initData, which runs each time the pager selects this page, so it
 * picks up what the earlier pages saved.
 */
package com.alneza.smartliving.ui.join;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

import java.io.File;

/**
 * 회원 5. 이름
 */
public class JoinP5Fragment extends PageFragment {
    private ImageView mIvPhoto;
    private TextView mTvName;
    private TextView mTvPhonenumber;

    /**
     * The parent references are set on the instance; only the page number and title go into the
     * arguments bundle.
     */
    public static JoinP5Fragment newInstance(BaseActivity activity, JoinFragment fragment, int page, String title) {
        JoinP5Fragment frag = new JoinP5Fragment();
        frag.mParentActivity = activity;
        frag.mParentFragment = fragment;
        frag.setArguments(getPageArgs(page, title));
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.join_p5, container, false);

        mIvPhoto=rootView.findViewById(R.id.profile_photo_image);
        mTvName=rootView.findViewById(R.id.profile_name);
        mTvPhonenumber=rootView.findViewById(R.id.profile_phonenumber);

        return rootView;
    }

    /**
     * Assumes onCreateView has already bound the views. With no stored data nothing changes, and a
     * missing name or number leaves that text as it was.
     */
    private void initData() {
        AccountData data = CommonInfo.getAccountData(getContext());
        if(data!=null) {
            if(data.name!=null) {
                mTvName.setText(data.name);
            }
            // Example: "1" and "5551234567" display as "15551234567", with no separator or "+".
            if(data.countryCode!=null && data.mobileNumber!=null) {
                mTvPhonenumber.setText(data.countryCode+data.mobileNumber);
            }

            if(data.photoUrl!=null && data.photoUrl.length()>0) {
                // A value starting with "http" is loaded as a remote URL; anything else is treated
                // as a local file path. Both get a circle crop.
                if(data.photoUrl.startsWith("http")) {
                    Glide.with(this).load(data.photoUrl).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
                }else {
                    Glide.with(this).load(new File(data.photoUrl)).apply(RequestOptions.circleCropTransform()).into(mIvPhoto);
                }
            }else {
                // A null or empty photoUrl falls back to the bundled default drawable.
                mIvPhoto.setImageResource(R.drawable.abata_person);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPageSelected(int page) {
        super.onPageSelected(page);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
