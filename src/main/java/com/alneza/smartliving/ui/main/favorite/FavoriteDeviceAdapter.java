/*
 * Feeds a RecyclerView of favorite devices from a list of DeviceData that the owner fills through
 * setData, addData and clearData. Each bind writes the bridge icon, name, group and latest event
 * text and the door icon into a DeviceViewHolder. It also stores the DeviceData as the tag of the
 * row and its buttons, and attaches handlers that open the detail, edit, settings or event screens
 * or toggle the favorite flag. Holders get this adapter as their DeviceViewHolderCallback, so a
 * holder can call checkNetworkConnection to clear the bridge connection flag of other devices on
 * the same bridge. The holder's onBind and onUnbind calls are paired with bind and recycle.
 */
package com.alneza.smartliving.ui.main.favorite;

import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.EditDeviceInfoFragment;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.main.home.DeviceDetailFragment;
import com.alneza.smartliving.ui.main.home.DeviceViewHolder;
import com.alneza.smartliving.ui.main.home.DeviceViewHolderCallback;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every holder shares the activity, fragment and connection listener given to the constructor. The
 * device list stays null until the first setData or addData, and getItemCount reports 0 until
 * then.
 */
public class FavoriteDeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolderCallback
{
    private static final String TAG = "";

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private BaseActivity mParentActivity = null;
    private FavoriteFragment mOwnerFragment = null;
    /**
     * Passed on unchanged to each holder created in onCreateViewHolder.
     */
    private BleDeviceManager.ConnectionListener mNormalConnListener = null;

    private List<DeviceData> mLstDevice;

    /**
     * These three bridge link values are assigned together by setBridgeLinkInfo.
     */
    String mBridgeAddress = null;
    String mBridgeKey = null;
    String mBridgeOwnerAddress = null;

    public FavoriteDeviceAdapter(BaseActivity activity, FavoriteFragment ownerFragment, BleDeviceManager.ConnectionListener connListener) {
        mParentActivity = activity;
        mOwnerFragment = ownerFragment;
        mNormalConnListener = connListener;
    }

    public void setBridgeLinkInfo(String bridgeAddress, String bridgeKey, String bridgeOwnerAddress) {
        mBridgeAddress = bridgeAddress;
        mBridgeKey = bridgeKey;
        mBridgeOwnerAddress = bridgeOwnerAddress;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_device_list_item, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        holder.mParentActivity = mParentActivity;
        holder.mOwnerFragment = mOwnerFragment;
        // The holder calls back into this adapter, for example through checkNetworkConnection.
        holder.mCallback = this;
        holder.mNormalConnListener = mNormalConnListener;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        DeviceData deviceData = mLstDevice.get(position);
        KeyData keyData = deviceData.keyData;

        // The activity is set again on every bind, and mData points at the item for this position
        // so the holder's own onBind works on the current device.
        holder.mParentActivity = mParentActivity;
        holder.mData = deviceData;

        /***
         * 브릿지 아이콘 표시
         */
        if (deviceData.hasBridge() || deviceData.hasBridgeLink()|| deviceData.hasBridgeModule()) {
            holder.mIvBridge.setVisibility(View.VISIBLE);
        } else {
            holder.mIvBridge.setVisibility(View.GONE);
        }

        holder.mTvName.setText(deviceData.getDeviceName());

        // A null group name becomes empty, so the concatenation below never prints the text null.
        String groupName = (keyData.getGroupName() == null ? "" : keyData.getGroupName());

        // The date is cleared first so a recycled row does not keep the previous device's time
        // when the last log has none.
        holder.mTvEventDate.setText("");
        EventHistoryData lastLog = EventFragment.getLastLog(mParentActivity, deviceData);
        if(lastLog != null){
            String userName = "";
            // The own user name wins, and the referenced user name is the fallback. With group G,
            // an empty user name and reference name R, the row shows "G / R". With both names
            // empty it shows just "G".
            if(lastLog.m_strUserName != null && lastLog.m_strUserName.length()>0)
            {
                userName = lastLog.m_strUserName;
            }
            else if(lastLog.m_strRefUserName != null && lastLog.m_strRefUserName.length()>0)
            {
                userName = lastLog.m_strRefUserName;
            }
            // group name / user name
            if(userName!=null && userName.length()>0)
            {
                holder.mTvEventUser.setText(groupName + " / " + userName);
            }
            else
            {
                holder.mTvEventUser.setText(groupName);
            }

            if(lastLog.m_strTime != null && lastLog.m_strTime.length()>0)
            {
                holder.mTvEventDate.setText(lastLog.m_strTime);
            }
        }
        else
        {
            holder.mTvEventUser.setText(groupName);
        }

        // Handlers read the device from the view tag rather than a captured variable, so a
        // recycled row always acts on the device bound last.
        holder.mLlDeviceRoot.setTag(deviceData);
        holder.mLlDeviceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData = (DeviceData)view.getTag();
                if (deviceData != null) {
                    DeviceDetailFragment.showFragment(
                        mParentActivity, mOwnerFragment, 301, "", deviceData
                    );
                }
            }
        });

        // 즐겨찾기 -----------------
        boolean isFavorite = deviceData.getFavorite();
        // Alpha 255 shows the favorite image and 0 makes it fully transparent, while the button
        // stays clickable.
        holder.mBtnFavorite.setImageAlpha(isFavorite ? 255 : 0);
        holder.mBtnFavorite.setTag(deviceData);
        holder.mBtnFavorite.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DeviceData renewDevData = (DeviceData)view.getTag();
                if (renewDevData != null) {
                    // The new state is the inverse of the flag stored on the device, so the button
                    // and the data stay in step.
                    boolean changedFavory = !renewDevData.getFavorite(); // 이전 상태를 읽어, 변경
                    renewDevData.setFavorite(changedFavory);
                    ((ImageButton) view).setImageAlpha(changedFavory ? 255 : 0);
                    if(changedFavory)
                    {
                        if(mParentActivity != null)
                        {
                            String deviceName = renewDevData.getDeviceName();
                            String toastMsg = mParentActivity.getString(R.string.TOST_POP_UP_22_3,deviceName);
                            CommonUI.showTabToast(mParentActivity, toastMsg);
                            if(mParentActivity instanceof MainActivity) ((MainActivity)mParentActivity).updateTabDotUI();
                        }
                    }
                    else
                    {
                        // 즐겨찾기 없을 때 탭 점 표시 해제
                        if(CommonInfo.getFavoriteDotDataCount(mParentActivity) == 0 && mParentActivity != null)
                        {
                            CommonInfo.setTabDotVisible(mParentActivity, 1, false);
                            if(mParentActivity instanceof MainActivity) ((MainActivity)mParentActivity).updateTabDotUI();
                        }

                        // UI 그 자체 업데이트
                        if(mOwnerFragment != null) mOwnerFragment.updateUI();
                    }
                }
            }
        });

        // 편집 -----------------
        holder.mBtnEdit.setTag(deviceData);
        holder.mBtnEdit.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DeviceData renewDevData = (DeviceData)view.getTag();
                if (renewDevData != null) {

                    // A key with a null or zero slot shows the firmware dialog and stops here. The
                    // settings and events buttons use the same check.
                    if (renewDevData.keyData != null && (renewDevData.keyData.keySlot == null || renewDevData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null)
                                .show(mOwnerFragment.getFragmentManager(), "dwar");
                        return;
                    }

                    EditDeviceInfoFragment.showFragment(
                            mParentActivity, mOwnerFragment,
                            mOwnerFragment, 802, renewDevData
                    );


                }
            }
        });

        // 설정 ---------------
        holder.mBtnSettings.setTag(deviceData);
        holder.mBtnSettings.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                DeviceData renewDevData = (DeviceData)view.getTag();
                if (renewDevData != null) {

                    if (renewDevData.keyData != null && (renewDevData.keyData.keySlot == null || renewDevData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null)
                                .show(mOwnerFragment.getFragmentManager(), "dwar");
                        return;
                    }

                    int connectionState = renewDevData.getDeviceConnectionState();

                    // Settings open only when the device is connected and not flagged as
                    // connecting. During STATE_CONNECTING the tap does nothing, and any other
                    // state shows the connection guide dialog.
                    if (connectionState == BluetoothProfile.STATE_CONNECTED && !renewDevData.connecting) {
                        DeviceSettingsFragment.showFragment(mParentActivity, mOwnerFragment, 801, renewDevData);
                    } else if(connectionState != BluetoothProfile.STATE_CONNECTING) {
                        CommonUI.createOkDialog(R.string.device_settings_connection_guide, null)
                                .show(mOwnerFragment.getFragmentManager(), "dinfo");
                    }
                }
            }
        });

        holder.mBtnEvents.setTag(deviceData);
        holder.mBtnEvents.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DeviceData renewDevData = (DeviceData)view.getTag();
                if (renewDevData != null) {
                    if (renewDevData.keyData != null && (renewDevData.keyData.keySlot == null || renewDevData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03, null)
                                .show(mOwnerFragment.getFragmentManager(), "dwar");
                        return;
                    }

                    EventFragment.showFragment(mParentActivity, mOwnerFragment,
                            mOwnerFragment, 202, renewDevData);
                }
            }
        });

        // initUI runs before the icon load and before onBind.
        holder.initUI();

        // keyIcon is treated as a local file path and loaded with a circle crop.
        if(deviceData.keyData.keyIcon != null && deviceData.keyData.keyIcon.length() > 0)
        {
            Glide.with(mParentActivity).load( new File(deviceData.keyData.keyIcon )).apply(RequestOptions.circleCropTransform()).into(holder.mIvDoorIcon);
        }
        else
        {
            // Clearing cancels any pending Glide load into this view, and the bitmap is nulled, so
            // a recycled row does not show the previous device's icon.
            Glide.with(mParentActivity).clear(holder.mIvDoorIcon);
            holder.mIvDoorIcon.setImageBitmap(null);
        }

        /**
         * 뷰홀더 Callback onbind() 호출
         */
        holder.onBind();
    }


    @Override
    public void onViewRecycled(@NonNull DeviceViewHolder holder)
    {
        super.onViewRecycled(holder);
        // onUnbind balances the onBind call made at the end of onBindViewHolder.
        holder.onUnbind();
    }


    ////////////////////////////////////////////////////////////////////////////
    // DeviceViewHolderCallback Method
    @Override
    public void checkNetworkConnection(String bridgeAddress, String deviceId)
    {
        // Runs only with more than one device, so with a single device nothing is reset and no
        // refresh is posted.
        if(mLstDevice != null && mLstDevice.size()>1)
        {
            for(DeviceData item : mLstDevice)
            {
                // A device is reset when its bridge registration status is 2, 3 or 4, its bridge
                // address matches ignoring case, and its device id differs from the caller's. For
                // example, if devices A and B share bridge X, a call with X and A clears B's timer
                // task and bridge connection, and A is left untouched.
                if ((item.getBridgeRegStatus() == 2 || item.getBridgeRegStatus() == 3 || item.getBridgeRegStatus() == 4) &&
                        item.getBridgeAddress() != null && item.getBridgeAddress().equalsIgnoreCase(bridgeAddress) &&
                        item.keyData.getDeviceId() != null && !item.keyData.getDeviceId().equalsIgnoreCase(deviceId))
                {
                    // 브릿지 상태 체크
                    BridgeConnectionManager.getInstance().removeTimerTask(item);
                    boolean currentNetworkConnection = item.isBridgeConnection();
                    if(currentNetworkConnection)
                    {
                        item.connecting = false;
                        item.setBridgeConnection(false);
                    }
                }
            }

            // The refresh is posted to the UI thread because adapter notifications must run on the
            // main thread.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Ends the connecting flag for every device whose Bluetooth info reports no connection.
     * Devices without that info keep their flag.
     */
    public void onStopScan() {
        if(mLstDevice != null && mLstDevice.size()>0)
        {
            for(DeviceData item : mLstDevice)
            {
                if(item != null && item.binfo != null && !item.binfo.bluetoothConnectionSt)
                {
                    item.connecting = false;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mLstDevice != null ? mLstDevice.size() : 0;
    }

    /***
     * 연결되지 않은 개수
     */
    public int getDisconnectedItemCount() {
        int count = 0;
        if (mLstDevice != null) {
            for (DeviceData data : mLstDevice) {
                // Only STATE_DISCONNECTED is counted, so devices that are connecting or connected
                // are left out.
                if (data.getDeviceConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    count++;
                }
            }
        }
        return count;
    }

    public void setData(List<DeviceData> lstData) {
        // Null or empty input leaves the current list untouched. Use clearData to empty it.
        if (lstData == null || lstData.size() == 0) {
            return;
        }
        if (mLstDevice == null) {
            mLstDevice = new ArrayList<>();
        } else {
            mLstDevice.clear();
        }
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list object are not seen. The caller still has to notify the adapter for the change to
        // show.
        mLstDevice.addAll(lstData);
    }

    public void addData(DeviceData deviceData) {
        if (deviceData == null) {
            return;
        }
        if (mLstDevice == null) {
            mLstDevice = new ArrayList<>();
        }
        mLstDevice.add(deviceData);
    }

    public DeviceData getData(String deviceId) {
        if(mLstDevice != null && mLstDevice.size()>0) {
            for (DeviceData data : mLstDevice) {
                // The given id is compared with module_bdaddr using case-sensitive equals. The
                // first match wins, and if none matches the method returns null.
                if (data != null && data.keyData != null && data.keyData.module_bdaddr != null && data.keyData.module_bdaddr.equals(deviceId)) {
                    return data;
                }
            }
        }
        return null;
    }

    public void clearData() {
        if (mLstDevice != null) {
            mLstDevice.clear();
        }
    }

    private static final void printLog(String msg) {
        // Logs at warning level only when mShowLog is set.
        if (mShowLog) Log.w(TAG, msg);
    }
}
