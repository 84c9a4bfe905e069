/*
 * Lets the user turn a lock's auto-lock on or off and pick its delay from a fixed list, sending
 * each change to the device at once over BLE or through a network bridge, depending on the
 * device's connection. The switch sends configuration id 2 with 0xFF or 0x00, and a tap on a time
 * row, handled in the nested adapter, sends id 3 with the delay. Network changes take two steps: a
 * control request that returns a transaction id, then a response fetch through the parent fragment
 * that reports the outcome. On back, the fragment tells its parent whether anything differs from
 * the values it was opened with.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.alneza.smartliving.ui.main.home.SelectItemViewHolder;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

public class DeviceSetEtcAutoLockFragment extends BaseFragment {
    public DeviceData mDevice;

    private SwitchCompat mSwEnabled;
    private LinearLayout mLlTimeListBase;
    private RecyclerView mRvTimeList;
    private List<Integer> mLstSupportTime;
    private SelectTimeAdapter mAdptTimeList;

    /**
     * Non-null while a network request from the switch is pending, and blocks further switch
     * requests until one of its callbacks clears it.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;

    /**
     * These hold the values the screen was opened with and are never updated after a change, so
     * the back handlers compare against them to decide the result.
     */
    private boolean mCurrEnabled = false;
    private int mCurrTime = 10;

    /**
     * Reuses the instance already registered under the class-name tag if there is one, and hands
     * over its inputs by setting fields directly, so they must be set here before the view is
     * created.
     */
    public static void showFragment(BaseActivity activity, BaseFragment parentFragment, int requestCode,
        DeviceData device, boolean enabled, int time) {
        DeviceSetEtcAutoLockFragment fragment = (DeviceSetEtcAutoLockFragment)
            activity.getSupportFragmentManager().findFragmentByTag("DeviceSetEtcAutoLockFragment");
        if (fragment == null) {
            fragment = new DeviceSetEtcAutoLockFragment();
        }

        fragment.mParentActivity = activity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mDevice = device;
        fragment.mCurrEnabled = enabled;
        fragment.mCurrTime = time;
        BaseFragment.showFragment(activity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_set_auto_lock, null, false);

        mSwEnabled = rootView.findViewById(R.id.device_set_auto_lock_switch);
        mLlTimeListBase = rootView.findViewById(R.id.auto_lock_time_list_base);
        mRvTimeList = rootView.findViewById(R.id.auto_lock_time_list);
        mRvTimeList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the parent fragment, so progress for time changes is shown and hidden
        // on the parent, not on this screen.
        mAdptTimeList = new SelectTimeAdapter(mParentActivity, mParentFragment, this, mDevice);
        mRvTimeList.setAdapter(mAdptTimeList);

        // initData fills the adapter and reads the views found above, so it must run after them.
        initAppBar();
        initData();

        return rootView;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports 0 when nothing changed and -1 otherwise. For example, if the screen
                // opened enabled with 10 and the user picks 30, time is 30, not 10, and the result
                // is -1. With no row selected, getSelectedItem gives 0, which counts as unchanged.
                // The same rule is repeated in onBackPressed, and both must stay in step.
                if (mRequestCode > 0) {
                    boolean enabled = mSwEnabled.isChecked();
                    int time = mAdptTimeList.getSelectedItem();
                    int result = -1;
                    if ((mCurrTime == time || time <= 0) && mCurrEnabled == enabled) {
                        result = 0;
                    }
                    mParentFragment.onFragmentResult(mRequestCode, result, null);
                }
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.COMPONENT_TITLE_27_2));
        setVisibleAppBarShadow(true);
    }

    private void initData() {
        mSwEnabled.setChecked(mCurrEnabled);
        mSwEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time this runs the switch has already flipped, so isChecked is the new
                // state the user wants: 0xFF to enable, 0x00 to disable.
                int state = 0x00;
                if (mSwEnabled.isChecked()) {
                    state = 0xFF;
                }
                if (mDevice.isBridgeConnection()) {
                    requestNet18SetConfigurationParam(2, state);
                } else {
                    requestBle18SetConfigurationParam(2, state);
                }

                // The time list is shown or hidden at once, before the device answers; the request
                // callbacks reset only the switch on failure.
                if (mSwEnabled.isChecked()) {
                    mLlTimeListBase.setVisibility(View.VISIBLE);
                    mAdptTimeList.selectItem(mCurrTime);
                    mAdptTimeList.notifyDataSetChanged();
                } else {
                    mLlTimeListBase.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Delays are in seconds as the adapter labels them. Values above 60 are shown as whole
        // minutes, so 240 reads as 4, while 60 stays as 60 seconds.
        mLstSupportTime = new ArrayList<>();
        mLstSupportTime.add(5);
        mLstSupportTime.add(10);
        mLstSupportTime.add(30);
        mLstSupportTime.add(60);
        mLstSupportTime.add(120);
        mLstSupportTime.add(180);
        mLstSupportTime.add(240);
        mAdptTimeList.setData(mLstSupportTime);

        // INVISIBLE keeps the list's space in the layout. selectItem needs the data set just
        // above, and a current time not in the list, such as 15, leaves no row checked.
        if (mCurrEnabled) {
            mLlTimeListBase.setVisibility(View.VISIBLE);
            mAdptTimeList.selectItem(mCurrTime);
            mAdptTimeList.notifyDataSetChanged();
        } else {
            mLlTimeListBase.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Uses the same result rule as the app bar back button, then passes on whatever the base
        // class returns.
        if (mRequestCode > 0) {
            boolean enabled = mSwEnabled.isChecked();
            int time = mAdptTimeList.getSelectedItem();
            int result = -1;
            if ((mCurrTime == time || time <= 0) && mCurrEnabled == enabled) {
                result = 0;
            }
            mParentFragment.onFragmentResult(mRequestCode, result, null);
        }
        return super.onBackPressed();
    }

    /**
     * Sends the setting straight to the device by MAC address with no progress indicator; results
     * arrive through the listener and are applied on the UI thread.
     */
    private void requestBle18SetConfigurationParam(final int configId, final int value) {
        String macAddress = mDevice.keyData.getDeviceMacAddress();
        BleDeviceManager.getInstance().request18SetConfigurationParam(macAddress,
            configId, value, new NEvent.OnEventListener() {
                @Override
                public void onData(String address, int cmdId, int result, String text, Object data) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the switch is set to what was sent and a confirmation
                            // toast shows, and enabling also reselects the opening delay. On a
                            // non-zero result the switch is set to the opposite of the sent value,
                            // undoing the user's toggle, so a failed 0xFF leaves it off.
                            if (result == 0) {
                                if (value == 0xFF) {
                                    mSwEnabled.setChecked(true);
                                    mAdptTimeList.selectItem(mCurrTime);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_04);
                                } else {
                                    mSwEnabled.setChecked(false);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_05);
                                }
                            } else {
                                mSwEnabled.setChecked(value != 0xFF);
                            }
                        }
                    });
                }

                @Override
                public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any error also undoes the toggle.
                            mSwEnabled.setChecked(value != 0xFF);
                        }
                    });
                }
            });
    }

    private void requestNet18SetConfigurationParam(final int configId, final int value) {
        // While a switch request is still pending, a new tap sends nothing, and the switch keeps
        // the state the tap gave it.
        if (mDeviceCtrlHandler != null) {
            return;
        }

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, mParentFragment.getFragmentManager(),
            new NetworkProtocolHandlerReceiver() {
                @Override
                public void onResultOk(NetworkProtocolHandler handler) {
                    // Cleared first so the next tap can send again, whatever happens below.
                    mDeviceCtrlHandler = null;
                    // A missing or unexpected response ends the flow with the progress hidden and
                    // the switch left as tapped.
                    if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                        hideProgress();
                        return;
                    }

                    String deviceId = mDevice.keyData.module_bdaddr;
                    DeviceCtrlData resData = (DeviceCtrlData)handler.m_res.getData();
                    // Without a transaction id the outcome cannot be fetched, so the progress
                    // shown in this method is hidden here.
                    if (resData == null || resData.tid == null) {
                        hideProgress();
                        return;
                    }

                    // This is the second step: it fetches the outcome of the "1800Op" operation
                    // for this transaction id and the device's module address.
                    mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                        @Override
                        public void onData(NetworkProtocolHandler netHandler, int what, int result, String method, Object data) {
                            hideProgress();
                            // Outcome handling matches the BLE path, except that enabling does not
                            // reselect the opening delay.
                            if (result == 0) {
                                if (value == 0xFF) {
                                    mSwEnabled.setChecked(true);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_04);
                                } else {
                                    mSwEnabled.setChecked(false);
                                    CommonUI.showToast(mParentActivity, R.string.device_settings_05);
                                }
                            } else {
                                mSwEnabled.setChecked(value != 0xFF);
                            }
                        }

                        @Override
                        public void onError(NetworkProtocolHandler netHandler, int what, int errorCode, int subCode,
                            String method, Object data) {
                            hideProgress();
                            mSwEnabled.setChecked(value != 0xFF);
                        }
                    }, "1800Op", resData.tid, deviceId, null);
                }

                @Override
                public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                    // Clears the pending request and hides progress so the screen can be used
                    // again.
                    mDeviceCtrlHandler = null;
                    hideProgress();
                    return false;
                }
            }
        );
        // Progress is shown before the request goes out, and every exit of the callbacks above
        // hides it.
        showProgress();
        mDeviceCtrlHandler.request18SetConfigurationParam(mDevice.keyData, configId, value);
    }

    /**
     * Lists the supported delays with a check mark on the selected row and, on a tap, sends the
     * new delay to the device; the mark moves only after the device confirms. It keeps its own
     * copy of the list and its own pending network request.
     */
    private static class SelectTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        BaseActivity mParentActivity;
        BaseFragment mOwnerFragment;
        BaseFragment mParentFragment;
        DeviceData mDevice;

        /**
         * This pending request for a time change is separate from the fragment's switch request,
         * so a switch change and a time change can be in flight at once.
         */
        private DeviceCtrlHandler mDeviceCtrlHandler;

        private List<Integer> mLstTime;
        /**
         * Index into mLstTime of the checked row, or NO_POSITION when none is checked.
         */
        private int mSelectedTimePos = RecyclerView.NO_POSITION;

        public SelectTimeAdapter(BaseActivity activity, BaseFragment ownerFragment, BaseFragment parentFragment, DeviceData device) {
            super();
            mParentActivity = activity;
            mOwnerFragment = ownerFragment;
            mParentFragment = parentFragment;
            mDevice = device;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_list_item_ul, parent, false);
            return new SelectItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Integer time = mLstTime.get(position);
            SelectItemViewHolder viewHolder = (SelectItemViewHolder)holder;
            // The listener captures the bound position and reads the time again at click time; id
            // 3 carries the delay in seconds.
            viewHolder.mVwRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int time = mLstTime.get(position);
                    if (mDevice.isBridgeConnection()) {
                        requestNet18SetConfigurationParam(3, time, position);
                    } else {
                        requestBle18SetConfigurationParam(3, time, position);
                    }
                }
            });

            // Integer division is used, so 120 shows 2 minutes and 180 shows 3, while values up to
            // 60 are shown in seconds.
            if (time > 60) {
                viewHolder.mTvName.setText(mOwnerFragment.getString(
                    R.string.device_settings_section_etc_auto_lock2_min_text, time / 60));
            } else {
                viewHolder.mTvName.setText(mOwnerFragment.getString(
                    R.string.device_settings_section_etc_auto_lock2_sec_text, time));
            }

            if (position == mSelectedTimePos) {
                viewHolder.mBtnImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mBtnImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Shows zero rows until setData has run.
            if (mLstTime == null || mLstTime.size() <= 0) {
                return 0;
            }
            return mLstTime.size();
        }

        public int getSelectedItem() {
            // A return of 0 means no selection, which the fragment's back logic treats as
            // unchanged.
            if (mSelectedTimePos == RecyclerView.NO_POSITION || mLstTime == null) {
                return 0;
            } else {
                return mLstTime.get(mSelectedTimePos);
            }
        }

        /**
         * Runs a linear search for the first row equal to the given time, and mLstTime must
         * already be set through setData. No match clears the selection, and the caller must
         * notify the adapter to redraw.
         */
        public void selectItem(int selectedTime) {
            for (int i = 0; i < mLstTime.size(); i++) {
                int time = mLstTime.get(i);
                if (selectedTime == time) {
                    mSelectedTimePos = i;
                    return;
                }
            }
            mSelectedTimePos = RecyclerView.NO_POSITION;
        }

        public void setData(List<Integer> list) {
            // A null or empty list is ignored and the previous rows stay; otherwise the items are
            // copied into the adapter's own list, and no redraw is triggered.
            if (list == null || list.size() == 0) {
                return;
            }

            if (mLstTime == null) {
                mLstTime = new ArrayList<Integer>();
            } else {
                mLstTime.clear();
            }

            mLstTime.addAll(list);
        }

        /**
         * Empties the rows without notifying the adapter.
         */
        public void clearData() {
            if (mLstTime != null) {
                mLstTime.clear();
            }
        }

        /**
         * This is the BLE version of a time change: no progress is shown, and an error leaves the
         * selection as it was without any message.
         */
        private void requestBle18SetConfigurationParam(final int configId, final int value, final int position) {
            String macAddress = mDevice.keyData.getDeviceMacAddress();
            BleDeviceManager.getInstance().request18SetConfigurationParam(macAddress,
                configId, value, new NEvent.OnEventListener() {
                    @Override
                    public void onData(String address, int cmdId, int value, String text, Object data) {
                        // The checked row moves only when onData reports success; otherwise it
                        // stays as it was.
                        if (value != 0) {
                            return;
                        }
                        // The position is recorded before the redraw is posted to the UI thread,
                        // so the next bind checks the new row.
                        mSelectedTimePos = position;
                        mParentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                CommonUI.showToast(mParentActivity, R.string.device_settings_04);
                            }
                        });
                    }

                    @Override
                    public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                    }
                });
        }

        private void requestNet18SetConfigurationParam(final int configId, final int value, final int position) {
            // A second tap while a request is pending is dropped.
            if (mDeviceCtrlHandler != null) {
                return;
            }

            mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, mParentFragment.getFragmentManager(),
                new NetworkProtocolHandlerReceiver() {
                    @Override
                    public void onResultOk(NetworkProtocolHandler handler) {
                        // Cleared first so later taps can send, while bad or missing responses
                        // just hide the parent's progress.
                        mDeviceCtrlHandler = null;
                        if (handler.m_res == null || !(handler.m_res instanceof DeviceCtrlRes)) {
                            mParentFragment.hideProgress();
                            return;
                        }

                        String deviceId = mDevice.keyData.module_bdaddr;
                        DeviceCtrlData resData = (DeviceCtrlData)handler.m_res.getData();
                        if (resData == null || resData.tid == null) {
                            mParentFragment.hideProgress();
                            return;
                        }

                        mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler netHandler, int what, int result, String method, Object data) {
                                // Progress is hidden whatever the result, and only result 0 moves
                                // the check mark and shows the toast.
                                mParentFragment.hideProgress();
                                if (result != 0) {
                                    return;
                                }
                                mSelectedTimePos = position;
                                mParentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                        CommonUI.showToast(mParentActivity, R.string.device_settings_04);
                                    }
                                });
                            }

                            @Override
                            public void onError(NetworkProtocolHandler netHandler, int what, int errorCode, int subCode,
                                String method, Object data) {
                                mParentFragment.hideProgress();
                            }
                        }, "1800Op", resData.tid, deviceId, null);
                    }

                    @Override
                    public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                        // On a transport error this clears the pending request and hides progress,
                        // leaving the selection unchanged.
                        mDeviceCtrlHandler = null;
                        mParentFragment.hideProgress();
                        return false;
                    }
                }
            );
            // The progress indicator belongs to the parent fragment passed in at construction.
            mParentFragment.showProgress();
            mDeviceCtrlHandler.request18SetConfigurationParam(mDevice.keyData, configId, value);
        }
    }
}
