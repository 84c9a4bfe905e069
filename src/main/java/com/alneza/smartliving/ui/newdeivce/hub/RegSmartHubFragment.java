/*
 * Entry screen for hub registration: it sets up a light app bar with a back arrow and a title, and
 * shows two menu rows. The second row opens RegSmartHubBridgeFragment, passing this screen as both
 * owner and parent. The back arrow returns to the main screen through the parent activity.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving3.R;

public class RegSmartHubFragment extends BaseFragment {

    public BaseFragment mOwnerFragment;
    private LinearLayout mLlMenu01;
    private LinearLayout mLlMenu02;

    /**
     * One listener serves both rows and tells them apart by comparing the clicked view with the
     * stored row references.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mLlMenu01) {
                // TODO: 해당 메뉴 선택 처리할것
            } else if (view == mLlMenu02) {
                RegSmartHubBridgeFragment.showFragment(mParentActivity, RegSmartHubFragment.this, RegSmartHubFragment.this);
            }
        }
    };

    /**
     * Before adding the new screen into R.id.other_fragment, the whole back stack is popped, a
     * null name with POP_BACK_STACK_INCLUSIVE, so this screen starts from an empty stack.
     */
    public static void showFragment(BaseActivity activity, BaseFragment ownerFragment, BaseFragment parentFragment) {
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        RegSmartHubFragment f = new RegSmartHubFragment();
        f.mParentActivity = activity;
        f.mOwnerFragment = ownerFragment;
        f.mParentFragment = parentFragment;

        showFragment(activity, R.id.other_fragment, f, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from going back to the main screen is ignored, so the arrow
                    // press then does nothing.
                    getParentActivity().gotoMain();
                } catch (Exception ignored) {
                }
            }
        });
        setAppBarTitle(getResources().getString(R.string.registration_smart_hub_title));
        setVisibleAppBarShadow(true);

        // Inflated with a null parent, so the root element's layout parameters from the XML are
        // not applied against a container.
        View view = inflater.inflate(R.layout.fragment_registration_smart_hub, null, false);

        mLlMenu01 = view.findViewById(R.id.registration_smart_hub_menu01);
        mLlMenu01.setOnClickListener(mOnClickListener);

        mLlMenu02 = view.findViewById(R.id.registration_smart_hub_menu02);
        mLlMenu02.setOnClickListener(mOnClickListener);

        return view;
    }
}
