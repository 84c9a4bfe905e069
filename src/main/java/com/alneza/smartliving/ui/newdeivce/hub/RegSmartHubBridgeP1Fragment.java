/*
 * Shows the wizard's first page and, 100 ms after its view is created, a guide dialog posted
 * through the host's background handler. The dialog cannot be dismissed by back or outside touch:
 * OK just closes it, while the second button opens a fixed web URI with ACTION_VIEW and then
 * closes it. Because the post happens in onCreateView, the dialog appears again whenever the pager
 * rebuilds this page's view, for example on returning to page 0. Failures while posting or showing
 * the dialog are caught and ignored, so the page still displays without it.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.BridgeV2GuideDialogFragment;

public class RegSmartHubBridgeP1Fragment extends PageFragment {

    public RegSmartHubBridgeP1Fragment() {
    }

    /**
     * The activity and host are stored in fields for the delayed dialog; only the page number and
     * tag go into the arguments bundle.
     */
    public static RegSmartHubBridgeP1Fragment newInstance(BaseActivity parentActivity, RegSmartHubBridgeFragment parentFragment, int pageNumber, String pageTag) {
        RegSmartHubBridgeP1Fragment fragment = new RegSmartHubBridgeP1Fragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        Bundle args = getPageArgs(pageNumber, pageTag);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.alneza.smartliving3.R.layout.registration_smart_hub_bridge_p1, container, false);

        try {
            // If the host is missing, the exception is caught here and no dialog is shown.
            mParentFragment.getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBridgeV2GuidePopup();
                }
            }, 100);
        } catch (Exception e) {
        }

        return view;
    }

    private void showBridgeV2GuidePopup() {
        try {

            BridgeV2GuideDialogFragment dlgWarn = new BridgeV2GuideDialogFragment();
            dlgWarn.setOkControl(com.alneza.smartliving3.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlgWarn.setCancelControl(com.alneza.smartliving3.R.string.bridge_v20_popup_smartliving2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    gotoSmartlivingV2();

                    dialog.dismiss();
                }
            });
            // Not cancelable, so the user must press one of the two buttons.
            dlgWarn.setCancelable(false);
            dlgWarn.show(mParentActivity.getSupportFragmentManager(), "dinfo");
        } catch (Exception e) {
        }
    }

    /**
     * Uses ACTION_VIEW. Nothing is opened if no installed activity handles the intent.
     */
    public void gotoSmartlivingV2() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alneza.blen"));
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

}
