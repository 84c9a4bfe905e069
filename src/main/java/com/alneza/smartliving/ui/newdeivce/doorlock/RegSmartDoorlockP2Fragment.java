package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

/**
 * Guide page after the model code: getting the door lock ready for registration. A static
 * layout; Next is always enabled.
 */
public class RegSmartDoorlockP2Fragment extends PageFragment {

    public static RegSmartDoorlockP2Fragment newInstance(RegSmartDoorlockFragment parentFragment, int page, String title) {
        RegSmartDoorlockP2Fragment f = new RegSmartDoorlockP2Fragment();
        f.mParentFragment = parentFragment;
        f.setArguments(getPageArgs(page, title));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reg_smart_doorlock_guide_p2, container, false);
    }
}
