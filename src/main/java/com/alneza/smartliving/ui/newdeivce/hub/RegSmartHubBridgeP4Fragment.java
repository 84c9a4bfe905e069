/*
 * Fourth page of the hub-bridge registration flow: it shows only a static layout. Selecting it
 * clears the focus flag of the third page.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

public class RegSmartHubBridgeP4Fragment extends PageFragment {

    public static RegSmartHubBridgeP4Fragment newInstance(int pageIndex, String pageTitle) {
        RegSmartHubBridgeP4Fragment fragment = new RegSmartHubBridgeP4Fragment();

        Bundle args = PageFragment.getPageArgs(pageIndex, pageTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_hub_bridge_p4, container, false);

        return view;
    }

    @Override
    public void onPageSelected(int index) {
        // The third page's receiver stays registered until that page pauses. Clearing the shared
        // static flag stops its dialogs and its Next updates while this page is shown.
        RegSmartHubBridgeP3Fragment.mFocused = false;
    }
}
