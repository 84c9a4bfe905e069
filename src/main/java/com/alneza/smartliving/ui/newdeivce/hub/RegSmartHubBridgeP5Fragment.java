/*
 * Fifth page of the hub-bridge registration flow: it shows a static layout and lets the user move
 * on only when Bluetooth and the location provider are both on. Otherwise a toast names the
 * missing one and Next is refused.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving3.R;

public class RegSmartHubBridgeP5Fragment extends PageFragment {

    /**
     * Like the third page, the parent activity and fragment go into fields, while only the page
     * index and title go into the arguments Bundle.
     */
    public static RegSmartHubBridgeP5Fragment newInstance(BaseActivity parentActivity,
                                                          RegSmartHubBridgeFragment parentFragment,
                                                          int pageIndex, String pageTitle) {
        RegSmartHubBridgeP5Fragment fragment = new RegSmartHubBridgeP5Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;

        Bundle args = PageFragment.getPageArgs(pageIndex, pageTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_hub_bridge_p5, container, false);

        return view;
    }

    @Override
    public boolean onClickedNext() {
        // Bluetooth is checked first, so with both off only the Bluetooth toast appears. The
        // location toast shows on the next attempt.
        if (!BleDeviceManager.getInstance().checkBluetoothState()) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_2);
            return false;
        }

        if (!CommonInfo.isEnabledGpsProvider(mParentActivity)) {
            CommonUI.showToast(mParentActivity, R.string.DIALOG_TITLE_1_3);
            return false;
        }

        return true;
    }
}
