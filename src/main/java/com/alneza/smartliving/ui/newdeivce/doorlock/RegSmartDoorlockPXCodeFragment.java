package com.alneza.smartliving.ui.newdeivce.doorlock;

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
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.ui.main.more.SelectModelFragment;
import com.alneza.smartliving3.R;

/**
 * Scanner page of the registration pager: reads a code with the camera, checks it, and hands its
 * model name to the parent fragment. A model can also be picked by hand instead.
 */
public class RegSmartDoorlockPXCodeFragment extends PageFragment implements BarcodeGraphicTracker.BarcodeUpdateListener
{
    private CameraSourcePreview             mPreview;
    private GraphicOverlay<BarcodeGraphic>  mGraphicOverlay;
    private CameraSource                    mCameraSource;

    /**
     * Static, so the autofocus setting is shared by every instance. It is read once, when the
     * camera source is built.
     */
    private static boolean mAutoFocus = true;

    /**
     * Set once this page has been selected, so onResume restarts the preview only for it.
     */
    private boolean mPageSelected = false;

    /**
     * Requested square preview size; CameraSource uses the closest size the camera supports.
     */
    private final int                   PREVIEW_SIZE = 1024;
    private final float                 PREVIEW_FPS = 15.0f;

    public RegSmartDoorlockFragment  mParentFragment;

    public static RegSmartDoorlockPXCodeFragment newInstance(BaseActivity parent, RegSmartDoorlockFragment parentFragment, int page, String title)
    {
        RegSmartDoorlockPXCodeFragment f = new RegSmartDoorlockPXCodeFragment();
        f.mParentActivity = parent;
        f.mParentFragment = parentFragment;
        f.setArguments(getPageArgs(page, title));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.registration_smart_doorlock_px_code, container, false);

        mPreview = v.findViewById(R.id.code_preview);
        mGraphicOverlay = v.findViewById(R.id.code_graphic_overlay);

        TextView selectModel = v.findViewById(R.id.code_select_model);
        selectModel.setVisibility(View.VISIBLE);
        selectModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen model comes back through onFragmentResult with REQCODE_SELECT_MODEL.
                SelectModelFragment.showFragment(mParentActivity, R.id.other_fragment, RegSmartDoorlockPXCodeFragment.this, REQCODE_SELECT_MODEL);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The camera source is built once here; it is started in onPageSelected.
        createCameraSource(mAutoFocus);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageSelected)
            startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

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

    /**
     * The camera starts when this page becomes selected, and again in onResume once this page has
     * been selected.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        mPageSelected = true;
        startCameraSource();
    }

    private void createCameraSource(boolean autoFocus) {
        // Only one camera source per instance; a second call keeps the first one and its autofocus
        // setting.
        if (mCameraSource != null)
            return;

        Context context = getActivity().getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).setBarcodeFormats(272).build();

        // The factory gets this fragment as listener, so every tracked code ends up in
        // onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // The detector's native libraries are not available yet.
            // Query the sticky low-storage broadcast; the result is not used.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            getActivity().registerReceiver(null, lowstorageFilter);
        }

        // Creates the camera.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(PREVIEW_SIZE, PREVIEW_SIZE)
                .setRequestedFps(PREVIEW_FPS);

        // enable auto focus as requested
        builder = builder.setAutoFocusEnabled(autoFocus);

        mCameraSource = builder.build();
    }

    /**
     * Starts the camera source, if it exists.  If starting fails, the camera source is released.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());

        // mCameraSource is null if creation never ran or an earlier start failed; then nothing
        // starts.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (Exception e) {
                // After a failed start the source is released and cleared, and no later page
                // selection rebuilds it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode)
    {
        // Codes with no raw text are ignored without an error popup.
        if ( barcode.rawValue == null || barcode.rawValue.length() <= 0 )
            return;

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        try
        {
            // Turns a `":"modelname` sequence into `","modelname` so modelname parses as its own
            // key, e.g. {"company":"alneZa":"modelname":"X"} becomes
            // {"company":"alneZa","modelname":"X"}. Malformed text throws and lands in the catch
            // below.
            final CodeData code = gson.fromJson( barcode.rawValue.replace("\":\"modelname", "\",\"modelname"), CodeData.class );
            if ( code != null ) {
                // The company must equal "alneZa" exactly, case included; a missing or different
                // value shows the error popup.
                if ( code.company == null || !code.company.equals("alneZa") ) {
                    showErrorPopup();
                } else {
                    // modelname 확인 후 다음 페이지로 이동
                    if ( code.modelname != null && code.modelname.length() > 0 )
                    {
                        // A code from the right company but with an empty model name is dropped
                        // silently. The page change is posted to the UI thread whatever thread
                        // delivers the callback.
                        mParentActivity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + code.modelname);
                                mParentFragment.setModelCode( code.modelname );
                                // Both adapters create this page with page = position + 1, so
                                // mPage - 1 matches its pager position, e.g. page 4 gives position
                                // 3 in the nine-page flow.
                                mParentFragment.setNextPage( mPage - 1 );
                            }
                        });
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // Any parse failure is logged and shown with the same popup as a wrong company.
            e.printStackTrace();

            showErrorPopup();
        }
    }

    //==============================================================================================
    // 모델 정보 선택
    //==============================================================================================
    int   REQCODE_SELECT_MODEL = 502;

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only the model-select request is handled here; other request codes go to the base class.
        if ( requestCode == REQCODE_SELECT_MODEL ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                String selId = data.getStringExtra( "selId" );
                String selCode = data.getStringExtra( "selCode" );

                // A cancelled selection or an empty selId changes nothing. A valid one takes the
                // same path as a scanned code.
                if ( selId != null && selId.length() > 0 ) {
                    mParentActivity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6) + selId);
                            mParentFragment.setModelCode( selId );
                            mParentFragment.setNextPage( mPage - 1 );
                        }
                    });
                }
            }
        } else {
            super.onFragmentResult(requestCode, resultCode, data);
        }
    }

    //==============================================================================================
    // 오류 팝업 표시
    //==============================================================================================
    OkDialogFragment    mErrorPopup = null;

    /**
     * At most one error popup at a time; further bad scans while it is up are dropped.
     */
    private void showErrorPopup()
    {
        if ( mErrorPopup != null )
            return;

        mParentActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mErrorPopup = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_24_10, null);
                mErrorPopup.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field on dismiss lets the next error show a new popup.
                        mErrorPopup = null;
                    }
                });

                // A failure to show, such as a fragment manager whose state is already saved, is
                // only logged.
                try {
                    mErrorPopup.show(getFragmentManager(), "derr");
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        });
    }

}
