/*
 * Lets the user pick a device's operation level on a seek bar and sends the choice to the device,
 * either through a bridge over the network or directly over BLE. showFragment fills the fields
 * before the view is built, getContentView sizes the bar from mMaxLevel, and initData turns the
 * stored protocol value into a bar position. When the user releases the bar at position p, the
 * code sends p + 1. Only a confirming callback writes the new value into mNProtocolValue and
 * mCurLevel, and the bar returns to mCurLevel when a touch is refused or a BLE request fails. Both
 * back paths report RESULT_OK to the parent fragment when a positive request code was given.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class DeviceSetEtcVolumeFragment extends BaseFragment
{
    /**
     * Upper bound of the seek bar, set by showFragment, so bar positions run from 0 to this value.
     */
    int mMaxLevel;
    /**
     * Bar position last confirmed by the device, or derived from mNProtocolValue in initData. The
     * bar is moved back to it after a refused touch or a BLE error.
     */
    int mCurLevel = 0;
    SeekBar mSbVolume;

    /**
     * Protocol value for the current level: 1..3 and 17..19 map to bar positions 0..2 in initData.
     * After a confirmed change it holds position + 1.
     */
    int mNProtocolValue;

    public DeviceData mDevice;

    /**
     * Non-null while a network request is in flight. requestNet18SetConfigurationParam returns
     * early while it is set, and both network callbacks clear it.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    static public void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode, DeviceData device, int maxLevel, int currentValue)
    {
        // Reuses a fragment already registered under this tag, so that instance's fields are
        // overwritten with the new arguments instead of a second instance being created.
        DeviceSetEtcVolumeFragment fragment = (DeviceSetEtcVolumeFragment)parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetEtcVolumeFragment");
        if(fragment == null)
            fragment = new DeviceSetEtcVolumeFragment();

        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mDevice = device;
        fragment.mNProtocolValue = currentValue;
        fragment.mMaxLevel = maxLevel;

        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
    }
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_set_volume, null, false);

        mSbVolume = view.findViewById(R.id.device_set_volume_seekbar);
        // Must run before initData, which calls setProgress on this bar.
        mSbVolume.setMax(mMaxLevel);
        mSbVolume.incrementProgressBy(1);

        mSbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // When the base class's touch check refuses, the drag is undone by restoring the
                // last confirmed position.
                if (!isEnabledTouch(500))
                {
                    mSbVolume.setProgress(mCurLevel);
                    return;
                }

                // 255: operation mode not supported by the device
                if (mNProtocolValue != 255)
                {
                    // Example: position 2 gives value 3, which is what gets sent. On success
                    // mNProtocolValue becomes 3 and mCurLevel 2, and initData would map 3 back to
                    // position 2.
                    int val = mSbVolume.getProgress();
                    int value = val + 1;
                    // Bridge-connected devices are reached through the network handler, all others
                    // directly over BLE.
                    if (mDevice.isBridgeConnection())
                        requestNet18SetConfigurationParam(1, value, val);
                    else
                        requestBle18SetConfigurationParam(1, value, val);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2)
            {

            }
        });

        initAppBar();
        initData();

        return view;
    }
    private void initAppBar()
    {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                // Reports to the parent the same way onBackPressed does; a request code of 0 or
                // less sends no result.
                if(mRequestCode > 0)
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_44_1));
        setVisibleAppBarShadow(true);
    }
    private void initData()
    {
        // map the protocol operation mode value to a seekbar level
        switch(mNProtocolValue)
        {
            // Values outside these cases leave mCurLevel as it was, so the bar keeps its earlier
            // position. 255 is shown as position 0.
            case 1:
            case 17:
            case 255:
                mCurLevel = 0;
                break;
            case 2:
            case 18:
                mCurLevel = 1;
                break;
            case 3:
            case 19:
                mCurLevel = 2;
                break;
        }

        mSbVolume.setProgress(mCurLevel);
    }

    @Override
    public boolean onBackPressed()
    {
        if (mRequestCode > 0)
            mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
        return super.onBackPressed();
    }

    private void requestBle18SetConfigurationParam(int nConfigType, int val, final int level)
    {
        String macAddress = mDevice.keyData.getDeviceMacAddress();
        // Sends level + 1, which equals val. The confirmed value and level are stored only in
        // onData; onError only moves the bar back, so mCurLevel stays at the last confirmed level.
        BleDeviceManager.getInstance().request18SetConfigurationParam(macAddress, nConfigType, level + 1, new NEvent.OnEventListener()
        {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data)
            {
                // val is position + 1, so this stores a value that initData maps back to the same
                // position.
                mNProtocolValue = val;
                mCurLevel = level;
                // UI work is posted with runOnUiThread so it runs on the UI thread whichever
                // thread delivers the callback.
                mParentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CommonUI.showToast(mParentActivity, R.string.TOST_POP_UP_44_4);
                    }
                });
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data)
            {
                mParentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mSbVolume.setProgress(mCurLevel);
                    }
                });
            }
        });
    }
    private void requestNet18SetConfigurationParam(int nConfigType, final int val, final int level)
    {
        if(mDeviceCtrlHandler != null)
            return;

        // Two-step exchange: this handler submits the change, and its response carries a tid. The
        // tid is handed to the parent fragment's requestFirstDeviceCtrlGetResponse, whose listener
        // receives the device's outcome.
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver()
        {
            @Override
            public void onResultOk(NetworkProtocolHandler handler)
            {
                // Cleared first so a new request can start even if the response turns out to be
                // unusable.
                mDeviceCtrlHandler = null;

            if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes)
            {
                String macAddress = mDevice.keyData.module_bdaddr;

                DeviceCtrlData data = (DeviceCtrlData) handler.m_res.getData();
                // Without a tid, nothing further is requested and the stored value and position
                // stay unchanged.
                if (data != null && data.tid != null)
                {
                    NMessageHelper.OnEventListener listener = new NMessageHelper.OnEventListener()
                    {
                        @Override
                        public void onData(NetworkProtocolHandler handler, int requestCode, int packetKind, String id, Object data)
                        {
                            mParentFragment.hideProgress();
                            // Only this confirmation commits the new value and position; the bar
                            // itself is not moved here.
                            mNProtocolValue = val;
                            mCurLevel = level;
                        }

                        @Override
                        public void onError(NetworkProtocolHandler handler, int errorCode, int requestCode, int packetKind, String macAddress, Object data)
                        {
                            mParentFragment.hideProgress();
                        }
                    };

                    mParentFragment.requestFirstDeviceCtrlGetResponse(listener, "1800Op", data.tid, macAddress, null);
                }

            }
        }

        @Override
        public boolean onError(int errorCode, NetworkProtocolHandler handler)
        {
            mDeviceCtrlHandler = null;
            mParentFragment.hideProgress();
            return false;
        }
        });

        // The progress indicator on the parent fragment is hidden by either error callback or by
        // the tid listener.
        mParentFragment.showProgress();
        mDeviceCtrlHandler.request18SetConfigurationParam(mDevice.keyData, nConfigType, val);
    }
}
