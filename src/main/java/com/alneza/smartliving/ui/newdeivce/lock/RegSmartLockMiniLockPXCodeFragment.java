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

/**
 * Registration page that identifies the lock model, either by scanning a QR or Data Matrix code
 * with the back camera or by picking it from a list. Both routes pass the model code to the parent
 * fragment and call setNextPage(mPage - 1).
 */
public class RegSmartLockMiniLockPXCodeFragment extends PageFragment implements BarcodeGraphicTracker.BarcodeUpdateListener{

	private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * Static, so it is shared by every instance. It is read only when the camera source is first
     * built.
     */
    private static boolean mAutoFocus = true;

    /**
     * Set once this page has been selected, so onResume restarts the preview only for it.
     */
    private boolean mPageSelected = false;

    /**
     * A square 1024 x 1024 preview at 15 fps is requested. CameraSource uses the closest size the
     * camera supports.
     */
    private final int  PREVIEW_SIZE = 1024;
    private final float PREVIEW_FPS  = 15.0f;

    int REQCODE_SELECT_MODEL = 502;

    OkDialogFragment	mErrorPopup = null;

    /**
     * The parent fragment must be a RegSmartLockMiniLockFragment, because both result paths cast
     * to it. The parent references are plain fields; only page and title go into the arguments
     * bundle.
     */
    public static RegSmartLockMiniLockPXCodeFragment newInstance(BaseActivity parentActivity, BaseFragment parnetFragment, int page, String title) {
		RegSmartLockMiniLockPXCodeFragment fragment = new RegSmartLockMiniLockPXCodeFragment();
		fragment.mParentActivity = parentActivity;
		fragment.mParentFragment = parnetFragment;
        Bundle args = getPageArgs(page, title);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = inflater.inflate(R.layout.registration_smart_lock_mini_lock_px_code, container, false);

        mPreview = (CameraSourcePreview)retView.findViewById(R.id.code_preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>)retView.findViewById(R.id.code_graphic_overlay);

        // The picked model comes back through onFragmentResult under REQCODE_SELECT_MODEL.
        retView.findViewById(R.id.code_select_model).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectModelFragment.showFragment(mParentActivity, R.id.other_fragment,
                        RegSmartLockMiniLockPXCodeFragment.this, REQCODE_SELECT_MODEL);
            }
        });

		return retView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The source is built here but not started. The preview starts in onPageSelected.
        createCameraSource(mAutoFocus);
    }

    @Override
	public void onResume() {
		super.onResume();
        if (mPageSelected)
            startCameraSource();
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
        // onResume restarts the preview once this page has been selected.
        if (mPreview != null)
            mPreview.stop();
	}

    /**
     * Stops the camera preview and releases the camera source.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null)
            mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void onPageSelected(int pageIndex) {
        super.onPageSelected(pageIndex);
        // The preview starts here, and again in onResume once this page has been selected.
        mPageSelected = true;
        startCameraSource();
    }

	@Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQCODE_SELECT_MODEL) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String selectedModelId = data.getStringExtra("selId");
                data.getStringExtra("selCode");

                // A missing or empty id is ignored, and the user stays on this page.
                if (selectedModelId != null && selectedModelId.length() > 0) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + selectedModelId);
                            ((RegSmartLockMiniLockFragment) mParentFragment).setModelCode(selectedModelId);
                            ((RegSmartLockMiniLockFragment) mParentFragment).setNextPage(mPage - 1);
                        }
                    });
                }
            }
        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    //==============================================================================================
    // Camera Source Setup
    //==============================================================================================

    /**
     * Creates the camera source.
     *
     * @param autoFocus Autofocus behavior was requested.
     */
    private void createCameraSource(boolean autoFocus) {
        // Later calls keep the first source. A source is built again only if a failed start has
        // cleared it to null.
        if (mCameraSource != null)
        	return;

        Context context = getActivity().getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)  // TODO : Add more formats?
            .build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);

        // MultiProcessor creates one tracker per barcode it sees. Each tracker reports back to
        // onBarcodeDetected.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            getActivity().registerReceiver(null, lowstorageFilter);
        }

        // Creates the camera source for the back camera.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
	        .setFacing(CameraSource.CAMERA_FACING_BACK)
	        .setRequestedPreviewSize(PREVIEW_SIZE, PREVIEW_SIZE)
	        .setRequestedFps(PREVIEW_FPS);

        builder.setAutoFocusEnabled(autoFocus);
        mCameraSource = builder.build();
    }

    /**
     * Starts the camera preview, if the camera source exists.  If starting fails, the camera
     * source is released.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());

        // If start throws, the source is released and set to null. onActivityCreated is the only
        // caller that rebuilds it, so later page selections show no preview until the fragment is
        // created again.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (Exception e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }
	
	@Override
	public void onBarcodeDetected(Barcode barcode) {
        // A null or empty raw value is dropped without an error popup.
        if (barcode.rawValue != null && barcode.rawValue.length() > 0) {
			GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping();
			Gson gson = gsonBuilder.create();

			try {
				// Turns a colon separator before the modelname key into a comma. For example,
				// {"company":"A":"modelname":"B"} becomes {"company":"A","modelname":"B"}.
				String fixedJson = barcode.rawValue.replace("\":\"modelname", "\",\"modelname");
				final CodeData code = gson.fromJson(fixedJson, CodeData.class);
				// A null result, such as from the JSON literal null, is ignored without a popup.
				if (code != null) {
					if (code.company != null && code.company.equals("alneZa")) {
						// When the company matches but modelname is empty, nothing happens and
						// scanning continues.
						if (code.modelname != null && code.modelname.length() > 0) {
							// Detector callbacks arrive off the UI thread, so the toast and page
							// change are posted to it.
							mParentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + code.modelname);
									((RegSmartLockMiniLockFragment) mParentFragment).setModelCode(code.modelname);
									((RegSmartLockMiniLockFragment) mParentFragment).setNextPage(mPage - 1);
								}
							});
						}
					} else  {
						showErrorPopup();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showErrorPopup();
			}
		}
	}

    /**
     * Shows at most one error popup at a time. mErrorPopup is cleared when the popup is dismissed
     * or fails to show, which allows the next one.
     */
    private void showErrorPopup() {
        if (mErrorPopup != null)
            return;

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorPopup != null)
                    return;
                mErrorPopup = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_24_10, null);
                mErrorPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mErrorPopup = null;
                    }
                });
                try {
                    // show can throw, for example after the activity state is saved. Clearing the
                    // field lets a later scan try again.
                    mErrorPopup.show(getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                    mErrorPopup = null;
                }
            }
        });
    }
}
