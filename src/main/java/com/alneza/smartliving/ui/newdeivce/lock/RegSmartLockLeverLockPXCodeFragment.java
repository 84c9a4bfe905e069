/*
 * Page of the lever lock registration pager that scans a QR or Data Matrix code with a Play
 * Services vision camera source to identify the lock model. The source is built in
 * onActivityCreated. Its preview starts when the page is selected, restarts in onResume once the
 * page has been selected, stops in onPause and is released in onDestroy. Each detected code is
 * parsed as JSON into CodeData and its company field checked; a usable model name is passed to the
 * parent fragment, which is asked to move to page mPage - 1. The model can also be picked manually
 * through SelectModelFragment, whose result takes the same path.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alneza.smartliving.camera.CameraSourcePreview;
import com.alneza.smartliving.camera.GraphicOverlay;
import com.alneza.smartliving.code.BarcodeGraphic;
import com.alneza.smartliving.code.BarcodeGraphicTracker;
import com.alneza.smartliving.code.BarcodeTrackerFactory;
import com.alneza.smartliving.code.CodeData;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.ui.main.more.SelectModelFragment;
import com.alneza.smartliving3.R;

public class RegSmartLockLeverLockPXCodeFragment extends PageFragment implements BarcodeGraphicTracker.BarcodeUpdateListener {
    /**
     * Built only in onActivityCreated; it is nulled after release or a failed start, after which
     * startCameraSource does nothing.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    /**
     * Static, so the flag is shared by every instance; createCameraSource passes it to the
     * builder.
     */
    private static boolean mAutoFocus = true;

    /**
     * Set once this page has been selected, so onResume restarts the preview only for it.
     */
    private boolean mPageSelected = false;

    /**
     * Requested square preview size and frame rate; CameraSource picks the closest size the camera
     * supports.
     */
    private final int PREVIEW_SIZE = 1024;
    private final float PREVIEW_FPS = 15.0f;

    /**
     * Sent with the SelectModelFragment request and matched in onFragmentResult.
     */
    int REQCODE_SELECT_MODEL = 502;

    /**
     * The parent fragment must be a RegSmartLockLeverLockFragment, since the result handlers cast
     * mParentFragment to it.
     */
    public static RegSmartLockLeverLockPXCodeFragment newInstance(BaseActivity parentActivity, BaseFragment parentFragment, int page, String title) {
        RegSmartLockLeverLockPXCodeFragment fragment = new RegSmartLockLeverLockPXCodeFragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(page, title));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_smart_lock_lever_lock_px_code, container, false);

        mPreview = (CameraSourcePreview) rootView.findViewById(R.id.code_preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) rootView.findViewById(R.id.code_graphic_overlay);

        //select model manually
        TextView tvSelectModel = (TextView) rootView.findViewById(R.id.code_select_model);
        tvSelectModel.setVisibility(View.VISIBLE);
        tvSelectModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen model comes back through onFragmentResult with REQCODE_SELECT_MODEL.
                SelectModelFragment.showFragment(mParentActivity, R.id.other_fragment, RegSmartLockLeverLockPXCodeFragment.this, REQCODE_SELECT_MODEL);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once the activity exists, because createCameraSource uses getActivity(). The
        // preview starts in onPageSelected.
        createCameraSource(mAutoFocus);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageSelected)
            startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The source is kept, and onResume restarts the preview once this page has been selected.
        if (mPreview != null)
            mPreview.stop();
    }

    /**
     * Stops and releases the camera.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.stop();
        }
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Set before starting so that a later onResume knows to restart the preview.
        mPageSelected = true;
        startCameraSource();
    }

    /**
     * Creates the camera source with a barcode detector, unless it already exists.
     */
    private void createCameraSource(boolean autoFocus) {
        // Repeated calls keep the existing source instead of opening a second camera.
        if (mCameraSource != null) {
            return;
        }

        Context context = getActivity().getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        // QR_CODE, DATA_MATRIX 형식만 detect 한다
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX).build();

        // This fragment is the update listener, so trackers created by the factory deliver
        // detections to onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, RegSmartLockLeverLockPXCodeFragment.this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // isOperational() tells whether the native detection libraries are available yet;
            // the sticky low storage broadcast is queried in that case.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            getActivity().registerReceiver(null, lowstorageFilter);
        }

        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(PREVIEW_SIZE, PREVIEW_SIZE)
                .setRequestedFps(PREVIEW_FPS);

        // Autofocus comes from the static mAutoFocus flag.
        builder = builder.setAutoFocusEnabled(autoFocus);
        mCameraSource = builder.build();
    }

    /**
     * Starts the camera preview if the camera source exists; releases the source if starting fails.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());

        if (mCameraSource != null) {
            try {
                // If starting throws, the source is released and nulled, and later starts do
                // nothing.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (Exception e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (barcode.rawValue == null || barcode.rawValue.length() == 0) {
            return;
        }

        Gson myGson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            // repair a missing comma before "modelname" in the scanned JSON
            final CodeData code = myGson.fromJson(barcode.rawValue.replace("\":\"modelname", "\",\"modelname"), CodeData.class);
            if (code != null) {
                // A null company, or one that differs from "alneZa" even in case, is rejected.
                if (code.company == null || !code.company.equals("alneZa")) {
                    //지원하지 않는 제조사의 기기인 경우 - 등록할 수 없음
                    showErrorPopup();
                    return;
                }

                // A code from the right company but with an empty model name does nothing at all:
                // no toast and no popup.
                if (code.modelname != null && code.modelname.length() > 0) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast appends the model name to the localized prefix before the
                            // parent records the code and changes page.
                            CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + code.modelname);
                            ((RegSmartLockLeverLockFragment) mParentFragment).setModelCode(code.modelname);
                            ((RegSmartLockLeverLockFragment) mParentFragment).setNextPage(mPage - 1);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorPopup();
        }
    }

    @Override
    public void onFragmentResult(int reqGodeFragment, int resCodeFragment, Intent resultData) {
        // selId becomes the model code exactly as a scanned model name would; an empty or missing
        // id is ignored.
        if (reqGodeFragment == REQCODE_SELECT_MODEL) {
            if (resCodeFragment == Activity.RESULT_OK && resultData != null) {
                final String selId = resultData.getStringExtra("selId");
                resultData.getStringExtra("selCode");

                if (selId != null && selId.length() > 0) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + selId);
                            ((RegSmartLockLeverLockFragment) mParentFragment).setModelCode(selId);
                            ((RegSmartLockLeverLockFragment) mParentFragment).setNextPage(mPage - 1);
                        }
                    });
                }
            }
        } else {
            super.onFragmentResult(reqGodeFragment, resCodeFragment, resultData);
        }
    }

    /**
     * Non-null while the error dialog is showing; this stops repeated bad scans from stacking
     * dialogs.
     */
    OkDialogFragment mErrorPopup = null;

    private void showErrorPopup() {
        // This check can pass for several detections before the first posted runnable runs, so the
        // check is repeated on the UI thread.
        if (mErrorPopup != null)
            return;

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorPopup != null)
                    return;

                OkDialogFragment dialog = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_24_10, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared on dismiss so the next bad code can show the dialog again.
                        mErrorPopup = null;
                    }
                });
                mErrorPopup = dialog;

                try {
                    dialog.show(getFragmentManager(), "dinfo");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If showing fails, the field is reset so a later error can try again.
                    mErrorPopup = null;
                }
            }
        });
    }
}
