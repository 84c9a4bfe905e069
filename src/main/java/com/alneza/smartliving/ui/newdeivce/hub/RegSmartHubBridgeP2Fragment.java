package com.alneza.smartliving.ui.newdeivce.hub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

/**
 * Shows the second wizard page as a plain inflated layout with no arguments beyond its page number
 * and tag. Each time the host reports it selected, it resets a static flag on the third page's
 * class.
 */
public class RegSmartHubBridgeP2Fragment extends PageFragment {

    public RegSmartHubBridgeP2Fragment() {
    }


    public static RegSmartHubBridgeP2Fragment newInstance(int pageNumber, String pageTag) {
        RegSmartHubBridgeP2Fragment fragment = new RegSmartHubBridgeP2Fragment();
        Bundle args = getPageArgs(pageNumber, pageTag);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.registration_smart_hub_bridge_p2, container, false);
    }

    @Override
    public void onPageSelected(int pageNum) {
        // Static, so the reset applies to every third-page instance; the host calls this only when
        // this page is registered.
        RegSmartHubBridgeP3Fragment.mFocused = false;

    }
}
