/*
 * Asks for a master PIN and checks it over BLE for the device address in the "addr" extra of the
 * caller's intent. Tapping the app bar's OK text sends the entered PIN through BleDeviceManager
 * with a new EventHandler. A value of 0 closes the screen and, 200 ms later, returns RESULT_OK
 * with the caller's intent. A value of 1 shows another message. Any other value shows an error
 * message and clears the PIN. Errors, the close button, back and dismissing the disconnect dialog
 * all close the screen with RESULT_CANCELED. Leaving the screen always clears
 * CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving3.R;

public class SmartlivingAppInfoFirmwareMasterFragment extends BaseFragment {

    /**
     * Created the first time showDisconnectedPopup runs and reused afterwards.
     */
    OkDialogFragment mDlgDisconnect;
    private TextView mTvGuide;
    private ExEditText2 mEtPincode;
    private InputMethodManager mImm;
    /**
     * Reuses an instance registered under the class's simple name. userData must carry the "addr"
     * extra, because the OK handler reads it.
     */
    public static void showFragment(BaseActivity parent, BaseFragment p, int requestCode, Intent userData) {
        final FragmentManager fm = parent.getSupportFragmentManager();
        SmartlivingAppInfoFirmwareMasterFragment fragment = (SmartlivingAppInfoFirmwareMasterFragment)fm.findFragmentByTag(SmartlivingAppInfoFirmwareMasterFragment.class.getSimpleName());
        if (null == fragment) {
            fragment = new SmartlivingAppInfoFirmwareMasterFragment();
        }
        fragment.mParentActivity = parent;
        fragment.mParentFragment = p;
        fragment.mRequestCode = requestCode;
        fragment.mUserData = userData;
        fragment.showFragment(parent, R.id.top_content_container, fragment, false, 0);

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The app bar is configured before the layout is inflated. initUI runs only after both
        // views are looked up, because it uses them.
        initAppBar();
        View view = inflater.inflate(R.layout.fragment_more_smartliving_app_info_firmware_master, null, false);
        mTvGuide = (TextView)view.findViewById(R.id.app_info_firmware_master_message);
        mEtPincode = (ExEditText2)view.findViewById(R.id.app_info_firmware_master_message_passwd);

        initUI();

        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        // Closing without verifying reports RESULT_CANCELED when a positive request code was
        // given.
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                closeFragment();
                if (mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
            }
        });
        setAppBarTitle(getResources().getString(R.string.blank));
        // The OK text sends the PIN for verification.
        setAppBarRightText(R.string.ok, mOnRightClickListener);
        setVisibleAppBarShadow(false);
    }

    private void initUI() {
        android.os.Handler bgHandler = getBackgroundHandler();
        mTvGuide.setText(R.string.firmware_master_verify_message1);
        mEtPincode.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Requests the soft keyboard with SHOW_IMPLICIT for the PIN field.
        showKeyboard();
    }

    /**
     * Set by showFragment. Its "addr" extra names the device to verify, and the same intent is
     * returned to the parent on success.
     */
    public Intent mUserData;
    View.OnClickListener mOnRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String deviceAddr = mUserData.getStringExtra("addr");
            String pincode = mEtPincode.getInputText();
            requestBle74B3VerifyMasterPincode(deviceAddr, pincode);
        }
    };

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, whether or not verification finished.
        CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = false;
    }

    @Override
    public boolean onBackPressed() {
        if (mRequestCode > 0)
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
        return super.onBackPressed();
    }

    /**
     * Called from EventHandler callbacks. The text is set inside a Runnable posted to
     * getBackgroundHandler(), so it changes after the callback returns.
     */
    private void updateMessage(final int messageResId) {
        android.os.Handler bgHandler = getBackgroundHandler();
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvGuide.setText(messageResId);
            }
        });
    }

    private void clearPincode() {
        android.os.Handler bgHandler = getBackgroundHandler();
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                mEtPincode.setInputText("");
            }
        });
    }

    private void showKeyboard() {
        // The InputMethodManager is fetched once from the activity and cached.
        if (mImm == null)
            mImm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mImm.showSoftInput(mEtPincode.getEditTextWidget(), InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        if (mImm == null)
            mImm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mImm.hideSoftInputFromWindow(mEtPincode.getWindowToken(), 0);
    }

    public void showDisconnectedPopup() {
        if (mDlgDisconnect == null)
            mDlgDisconnect = new OkDialogFragment();

        // The dialog is shown only if it is neither showing nor added, so repeated failures don't
        // stack dialogs.
        if (!mDlgDisconnect.isShowing() && !mDlgDisconnect.isAdded()) {
            mDlgDisconnect.setTitle(R.string.popup_title_disconnected);
            mDlgDisconnect.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog also leaves this screen, reporting RESULT_CANCELED.
                    closeFragment();
                    if (mRequestCode > 0)
                        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                }
            });
            mDlgDisconnect.show(getFragmentManager(), "disc");
        }
    }

    //---------------------------------------------------------------------------------------------| Request & Response

    public void requestBle74B3VerifyMasterPincode(String address, String pincode) {
        // A false return from the request call means it could not be sent. It is handled like a
        // lost connection.
        if (BleDeviceManager.getInstance().request74B3VerifyMasterPincode(address, pincode, new EventHandler()) == false) {
            showDisconnectedPopup();
        }
    }

    /**
     * A new instance is passed with each verification request.
     */
    class EventHandler implements NEvent.OnEventListener {
        @Override
        public void onData(String address, int cmdId, int value, String text, Object data) {
            // Value 0 means the PIN was accepted. The keyboard is hidden before the fragment
            // closes.
            if (value == 0) {
                // verified: close this screen and pass the result on
                hideKeyboard();
                closeFragment();
                if (mRequestCode > 0) {

                    // The result is sent 200 ms after closing, along with mUserData. A parent such
                    // as SmartlivingAppInfoFirmwareFragment passes it to its adapter under its
                    // master-verify code.
                    android.os.Handler bgHandler = getBackgroundHandler();
                    bgHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, mUserData);
                        }
                    }, 200);
                }
            }
            else if (value == 1) {
                updateMessage(R.string.firmware_master_verify_message3);
            }
            else {
                // Any value other than 0 or 1 shows GUIDE_TEXT_46_14 and empties the PIN field for
                // a new attempt.
                updateMessage(R.string.GUIDE_TEXT_46_14);
                clearPincode();
            }
        }

        @Override
        public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            // Any error ends verification the same way as success, but the parent receives
            // RESULT_CANCELED with no data.
            hideKeyboard();
            closeFragment();
            if (mRequestCode > 0) {
                android.os.Handler bgHandler = getBackgroundHandler();
                bgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                    }
                }, 200);
            }
        }
    }
}
