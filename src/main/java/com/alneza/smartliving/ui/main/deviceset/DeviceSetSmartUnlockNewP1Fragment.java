/*
 * Supplies the first wizard page, which only inflates its layout. The static factory sets the
 * parent activity and the hosting pager fragment as fields and passes the page number and tag as
 * arguments through getPageArgs. isEnabledNext and onClickedNext come unchanged from PageFragment,
 * so whether the host can advance past this page depends on PageFragment.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

public class DeviceSetSmartUnlockNewP1Fragment extends PageFragment {

    public static DeviceSetSmartUnlockNewP1Fragment newInstance(@NonNull BaseActivity parent, @NonNull BaseFragment pagefragment, int page, String tag) {
        DeviceSetSmartUnlockNewP1Fragment frag = new DeviceSetSmartUnlockNewP1Fragment();
        frag.mParentActivity = parent;
        frag.mParentFragment = pagefragment;
        frag.setArguments(getPageArgs(page, tag));
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is used only for layout params; the fragment framework attaches the
        // returned view itself, so attachToRoot stays false.
        return inflater.inflate(R.layout.device_set_smart_unlock_new_p1, container, false);
    }

}// end DeviceSetSmartUnlockNewP1Fragment{} class
