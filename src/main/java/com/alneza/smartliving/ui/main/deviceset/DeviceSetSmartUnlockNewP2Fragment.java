/*
 * Supplies the second wizard page, which inflates its layout and adds a GPS check to the next
 * action. It is built by the same kind of factory as the other pages: the parent activity and
 * pager fragment are set as fields, and the page number and tag go into arguments. When the host's
 * next listener calls onClickedNext, this page returns false and shows a dialog if the GPS
 * provider is off. Otherwise it defers to PageFragment.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

public class DeviceSetSmartUnlockNewP2Fragment extends PageFragment {

    public static DeviceSetSmartUnlockNewP2Fragment newInstance(@NonNull BaseActivity parent, @NonNull BaseFragment pagefragment, int page, String tag) {
        DeviceSetSmartUnlockNewP2Fragment frag = new DeviceSetSmartUnlockNewP2Fragment();
        frag.mParentActivity = parent;
        frag.mParentFragment = pagefragment;
        frag.setArguments(getPageArgs(page, tag));
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_set_smart_unlock_new_p2, container, false);
    }

    /**
     * The host advances only on true, so a false result keeps the pager on this page until GPS is
     * turned on and next is pressed again.
     */
    @Override
    public boolean onClickedNext() {
        boolean status = CommonInfo.isEnabledGpsProvider(mParentActivity);
        if (!status) {
            // An OK dialog built from the GPS-off message is shown through this fragment's
            // fragment manager under the tag "derr".
            CommonUI.createOkDialog(R.string.gps_off_error, null).show(getFragmentManager(), "derr");
            return false;
        }
        return super.onClickedNext();
    }

}// end DeviceSetSmartUnlockNewP2Fragment{} class
