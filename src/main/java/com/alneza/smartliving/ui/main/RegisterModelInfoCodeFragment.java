/*
 * Scans QR or Data Matrix codes with the back camera and hands a model name and model code, read
 * from a JSON payload in the code, back to the fragment that opened this one. showFragment sets
 * the parent references, request code and device. getContentView then builds a CameraSource whose
 * detector feeds a tracker factory that reports to onBarcodeDetected. onResume starts the preview,
 * onPause stops it and onDestroy releases the camera. A valid scan is passed once through the
 * parent's onFragmentResult before the fragment closes, and a rejected scan raises a single error
 * dialog that blocks further parsing until it is dismissed.
 */
package com.alneza.smartliving.ui.main;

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
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.camera.CameraSourcePreview;
import com.alneza.smartliving.camera.GraphicOverlay;
import com.alneza.smartliving.code.BarcodeGraphic;
import com.alneza.smartliving.code.BarcodeGraphicTracker;
import com.alneza.smartliving.code.BarcodeTrackerFactory;
import com.alneza.smartliving.code.CodeData;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

public class RegisterModelInfoCodeFragment  extends BaseFragment implements BarcodeGraphicTracker.BarcodeUpdateListener
{
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * Passed as both the requested width and height, so the camera is asked for a square preview
     * and uses whichever supported size is closest.
     */
    private final int PREVIEW_SIZE = 1024;
    private final float PREVIEW_FPS = 15.0f;

    /**
     * Static, so it is shared by every instance; the shown code only reads it.
     */
    private static boolean mAutoFocus = true;

    public DeviceData mDevice;

    /**
     * Several detections of the same code can each queue a runnable before the fragment closes;
     * this flag lets only the first one deliver a result.
     */
    private boolean mResultSent = false;

    private static final void printLog(String log) { SmartLivingApplication.printLog(TAG, log); }

    /**
     * The fields are assigned before the fragment goes to BaseFragment.showFragment, so
     * onBarcodeDetected later finds the parent and request code in place.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode, DeviceData device)
    {
        RegisterModelInfoCodeFragment fragmentView = new RegisterModelInfoCodeFragment();
        fragmentView.mParentActivity = parentActivity;
        fragmentView.mParentFragment = parentFragment;
        fragmentView.mRequestCode = requestCode;
        fragmentView.mDevice = device;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragmentView, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initAppBar();

        View contentView = inflater.inflate(R.layout.fragment_register_model_info_code, null, false);

        mPreview = (CameraSourcePreview)contentView.findViewById(R.id.code_preview);
        // The overlay must be bound before createCameraSource, because the tracker factory is
        // built with mGraphicOverlay and would otherwise receive null.
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>)contentView.findViewById(R.id.code_graphic_overlay);

        // The camera source is only built here; it starts running in onResume.
        createCameraSource(mAutoFocus);

        return contentView;
    }

    private void initAppBar()
    {
        /*
         * 초기 상태값을 설정해야 한다.
         */
        setVisibleAppBar(true);

        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing from the back button sends no result, so the parent's onFragmentResult
                // is not called on this path.
                closeFragment();
            }
        });

        setAppBarTitle(getString(R.string.APP_BAR_TITLE_24_5));

        setVisibleAppBarShadow(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If an earlier start failed, mCameraSource is null and nothing starts, because the source
        // is rebuilt only when the view is created.
        startCameraSource();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mPreview != null)
        {
            // Only the preview is stopped here, and the camera source is kept so onResume can
            // start it again.
            mPreview.stop();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mPreview != null)
        {
            mPreview.stop();
        }

        if (mCameraSource != null)
        {
            mCameraSource.release();
            // Nulling the field makes later onResume and onDestroy calls skip the released source.
            mCameraSource = null;
        }
    }

    private void createCameraSource(boolean autoFocus)
    {
        Context context = getActivity().getApplicationContext();
        // QR code and Data Matrix
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(272).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        // MultiProcessor asks the factory for a new tracker for each barcode it follows, so
        // several codes in view can each report a detection.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational())
        {
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            getActivity().registerReceiver(null, lowstorageFilter);
        }

        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(PREVIEW_SIZE, PREVIEW_SIZE).setRequestedFps(PREVIEW_FPS);

        builder.setAutoFocusEnabled(autoFocus);

        // Any earlier source is released before being replaced, so one fragment never holds two
        // camera sources.
        if (mCameraSource != null)
        {
            mCameraSource.release();
        }
        mCameraSource = builder.build();
    }

    private void startCameraSource() throws SecurityException
    {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());

        if (mCameraSource != null)
        {
            try
            {
                mPreview.start(mCameraSource, mGraphicOverlay);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode)
    {
        // While the error dialog is up, scans are ignored. mErrorPopup is set later on the UI
        // thread, so a few scans can still get through, which is why showErrorPopup checks again.
        if(mErrorPopup != null)
        {
            return;
        }

        // A null or empty raw value is dropped without feedback.
        if(barcode.rawValue != null)
        {
            if(barcode.rawValue.length() > 0)
            {
                GsonBuilder builder = new GsonBuilder();

                builder.disableHtmlEscaping();

                Gson gson = builder.create();

                try
                {
                    // Turns the first colon of a ":"modelname sequence into a comma so the payload
                    // parses with a separate modelname key. For example,
                    // {"company":"alneZa":"modelname":"X"} becomes
                    // {"company":"alneZa","modelname":"X"}.
                    String rawValue = barcode.rawValue.replace("\":\"modelname", "\",\"modelname");

                    // A malformed payload, or one that is not a JSON object, throws here and is
                    // handled by the catch, which shows the error dialog.
                    final CodeData code = gson.fromJson(rawValue, CodeData.class);

                    if(code != null)
                    {

                        // Only the exact company "alneZa" is accepted, and any other or missing
                        // value shows the error popup. A null parse result or an empty modelname
                        // is dropped without a popup.
                        if(code.company != null && code.company.equals("alneZa"))
                        {
                            if(code.modelname != null)
                            {
                                if(code.modelname.length() > 0)
                                {
                                    // The result, toast and close all run on the activity's UI
                                    // thread. Queued runnables execute one at a time, so the
                                    // mResultSent check below cannot race.
                                    mParentActivity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (mResultSent)
                                            {
                                                return;
                                            }
                                            mResultSent = true;

                                            Intent intent = new Intent();
                                            intent.putExtra("selId", code.modelname);
                                            // modelcode is not checked, so the extra can be null;
                                            // only modelname must be non-empty.
                                            intent.putExtra("selCode", code.modelcode);
                                            // The result goes straight to the parent fragment,
                                            // which in RegisterModelInfoFragment stores this
                                            // intent as its selection.
                                            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, intent);

                                            CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POP_UP_24_7) + code.modelname);

                                            closeFragment();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            showErrorPopup();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showErrorPopup();
                }
            }
        }
    }

    /**
     * Written and cleared only inside UI-thread runnables, and read in onBarcodeDetected as a gate
     * on scanning.
     */
    OkDialogFragment mErrorPopup = null;

    /**
     * Returns early on the UI thread while a popup already exists.
     */
    private void showErrorPopup()
    {
        mParentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mErrorPopup != null)
                {
                    return;
                }

                mErrorPopup = CommonUI.createOkDialog(R.string.DIALOG_CONTENTS_24_10, null);
                // Clearing the field on dismiss is what lets onBarcodeDetected parse scans again.
                mErrorPopup.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        mErrorPopup = null;
                    }
                });

                try
                {
                    // Any exception from show is printed and swallowed.
                    mErrorPopup.show(getFragmentManager(), "dinfo");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
