/*
 * Binds a list of DeviceData rows into home_device_list_item views and wires each row's buttons to
 * open the detail, edit, settings or event screens, or to toggle a favorite. The adapter keeps its
 * own copy of the list, which setData fills and clearData empties; getItemCount, getData and the
 * counting methods all read that copy. Each holder receives the activity, the fragment, the
 * connection listener and the adapter itself as its callback. A holder can therefore call
 * checkNetworkConnection on the adapter, which updates the devices that share a bridge and rebinds
 * every row on the UI thread. Connection and favorite state are read from DeviceData each time a
 * row is bound.
 */
package com.alneza.smartliving.ui.main.home;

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
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.BridgeConnectionManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.EditDeviceInfoFragment;
import com.alneza.smartliving.ui.main.event.EventFragment;
import com.alneza.smartliving.ui.main.event.EventHistoryData;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolderCallback {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private BaseActivity             mParentActivity;
    private BaseFragment             mOwnerFragment;
    private String                   mGroupName;
    private List<DeviceData>         mLstDevice;
    private BleDeviceManager.ConnectionListener mNormalConnListener;

    /**
     * The group name is passed to the detail screen when a row is clicked. The list stays null
     * until setData, so getItemCount reports 0 before then.
     */
    public DeviceAdapter(BaseActivity parentActivity, BaseFragment ownerFragment, String groupName, BleDeviceManager.ConnectionListener normalConnListener) {
        super();
        mGroupName = groupName;
        mParentActivity = parentActivity;
        mOwnerFragment = ownerFragment;
        mNormalConnListener = normalConnListener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.home_device_list_item, parent, false);
        // Fields that do not depend on the bound item are set once here; the activity and the data
        // are set again in onBindViewHolder.
        DeviceViewHolder holder = new DeviceViewHolder(view);
        holder.mParentActivity = mParentActivity;
        holder.mOwnerFragment = mOwnerFragment;
        holder.mCallback = this;
        holder.mNormalConnListener = mNormalConnListener;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // Reads from the adapter's own list, so the position must be below getItemCount.
        final DeviceData data = mLstDevice.get(position);
        final KeyData key = data.keyData;
        holder.mParentActivity = mParentActivity;
        holder.mData = data;

        // The bridge icon shows when bridge_reg_status is 2, 3 or 4 and a bridge address is set.
        // These are the same cases in which DeviceData.isBridgeConnection can report true.
        if(data.hasBridge() || data.hasBridgeLink() || data.hasBridgeModule()) {
            holder.mIvBridge.setVisibility(View.VISIBLE);
        } else {
            holder.mIvBridge.setVisibility(View.GONE);
        }
        holder.mTvName.setText(data.getDeviceName());
        EventHistoryData eventHistoryData = EventFragment.getLastLog(mParentActivity , data );
        // Both texts are cleared first, so a recycled holder never keeps the previous device's
        // user or date.
        holder.mTvEventUser.setText("");
        holder.mTvEventDate.setText("");
        if(eventHistoryData != null) {

            // The user name falls back to the ref user name. When neither is present, or there is
            // no last log, the text views stay empty.
            if(eventHistoryData.m_strUserName != null && eventHistoryData.m_strUserName.length() > 0) {
                holder.mTvEventUser.setText(eventHistoryData.m_strUserName);
            }
            else if(eventHistoryData.m_strRefUserName != null && eventHistoryData.m_strRefUserName.length() > 0) {
                holder.mTvEventUser.setText(eventHistoryData.m_strRefUserName);
            }
            if(eventHistoryData.m_strTime != null && eventHistoryData.m_strTime.length() > 0) {
                holder.mTvEventDate.setText(eventHistoryData.m_strTime);
            }
        }
        // The clicked item is read back from the view tag at click time, so the listener always
        // acts on whichever DeviceData was last bound to this row.
        holder.mLlDeviceRoot.setTag(data);
        holder.mLlDeviceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData= (DeviceData)view.getTag();
                if(deviceData != null) {
                    DeviceDetailFragment.showFragment(mParentActivity , mOwnerFragment  , 201, mGroupName , deviceData);
                }
            }
        });

        // 즐겨찾기 설정.
        boolean isFavorite = data.getFavorite();
        // Favorite state is shown only through the image alpha: 0xff draws the icon fully and 0x00
        // hides it, while the button stays clickable.
        holder.mBtnFavorite.setImageAlpha(isFavorite ? 0xff : 0x00);
        holder.mBtnFavorite.setTag(data);
        holder.mBtnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData= (DeviceData)view.getTag();
                if(deviceData != null) {

                    // Flips the favorite stored in GroupManager through DeviceData and updates the
                    // alpha directly, without rebinding the row.
                    boolean isFavorite = !deviceData.getFavorite();
                    deviceData.setFavorite(isFavorite);
                    ImageButton imgBtn = (ImageButton)view;
                    imgBtn.setImageAlpha(isFavorite ? 0xFF : 0x00);

                    if( isFavorite ) {
                        // 즐겨찾기 toast 도움말
                        if (mParentActivity  != null) {
                            String strGuide = mParentActivity.getString(R.string.TOST_POP_UP_22_3 ,deviceData.getDeviceName());
                            CommonUI.showTabToast(mParentActivity , strGuide );
                            // Only a MainActivity host gets its tab dots redrawn; any other host
                            // sees just the toast.
                            if (mParentActivity  instanceof MainActivity) {
                                MainActivity act = (MainActivity) mParentActivity;
                                act.updateTabDotUI();
                            }
                        }
                    }
                    else
                    {
                        // 전체 즐겨찾기 데이터가 없다면 도트 UI를 off시킨다.
                        int iFavoriteCnt = CommonInfo.getFavoriteDotDataCount( mParentActivity);
                        if(iFavoriteCnt == 0 ) {
                            // 즐겨찾기 도트 제거.
                            if (mParentActivity  != null) {
                                CommonInfo.setTabDotVisible( mParentActivity, 1, false);
                                if (mParentActivity  instanceof MainActivity) {
                                    MainActivity act = (MainActivity) mParentActivity;
                                    act.updateTabDotUI();
                                }
                            }
                        }
                    }
                }
            }
        });

        holder.mBtnEdit.setTag(data);
        holder.mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData= (DeviceData)view.getTag();
                if(deviceData != null) {

                    // A key with a null or zero keySlot gets the firmware_update_message_03 dialog
                    // instead of the edit screen, and the same check guards settings and events
                    // below. When keyData is null, the check is skipped and the screen opens.
                    if(deviceData.keyData != null && (deviceData.keyData.keySlot == null || deviceData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03 , null).show(mOwnerFragment.getFragmentManager() , "dwar");
                    } else {
                        EditDeviceInfoFragment.showFragment(mParentActivity , mOwnerFragment , mOwnerFragment, 802, deviceData);
                    }
                }
            }
        });

        holder.mBtnSettings.setTag(data);
        holder.mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData= (DeviceData)view.getTag();
                if(deviceData != null) {
                    if(deviceData.keyData != null && (deviceData.keyData.keySlot == null || deviceData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03 , null).show(mOwnerFragment.getFragmentManager() , "dwar");
                    } else {
                        // getDeviceConnectionState gives 2 when the device is connected over BLE,
                        // or over a bridge with a known online state. It gives 1 while connecting
                        // and 0 otherwise.
                        int connectionState = deviceData.getDeviceConnectionState();
                        // 블루투스 연결되어 있거나, 브릿지 연결되어 있는 경우에만 설정 창 표시.
                        if(connectionState == 2 && !deviceData.connecting) {
                            DeviceSettingsFragment.showFragment(mParentActivity, mOwnerFragment, 801, deviceData);
                        } else if(connectionState != 1) {
                            CommonUI.createOkDialog(R.string.device_settings_connection_guide , null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                        }
                    }
                }
            }
        });

        holder.mBtnEvents.setTag(data);
        holder.mBtnEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceData deviceData= (DeviceData)view.getTag();
                if(deviceData != null) {
                    if(deviceData.keyData != null && (deviceData.keyData.keySlot == null || deviceData.keyData.keySlot == 0)) {
                        CommonUI.createOkDialog(R.string.firmware_update_message_03 , null).show(mOwnerFragment.getFragmentManager() , "dwar");
                    } else {
                        EventFragment.showFragment(mParentActivity , mOwnerFragment , mOwnerFragment, 202, deviceData);
                    }
                }
            }
        });

        // initUI runs after all tags and listeners are set, and before the icon load and onBind.
        holder.initUI();

        // 도어 icon.
        if(data.keyData.keyIcon != null && data.keyData.keyIcon.length() > 0) {
            Glide.with(mParentActivity).load(new File(data.keyData.keyIcon)).apply(RequestOptions.circleCropTransform()).into(holder.mIvDoorIcon);
        } else {
            // Clearing the Glide request on the recycled ImageView stops a pending load for a
            // previous device from filling it later.
            Glide.with(mParentActivity).clear(holder.mIvDoorIcon);
            holder.mIvDoorIcon.setImageBitmap(null);
        }

        holder.onBind();
    }

    @Override
    public int getItemCount() {
        if(mLstDevice != null) {
            return mLstDevice.size();
        }
        return 0;
    }

    /**
     * Counts only devices whose connection state is 0; devices in state 1 or 2 are not counted,
     * and a null list gives 0.
     */
    public int getDisconnectedItemCount() {
        int iRet = 0;
        if(mLstDevice != null) {
            for(DeviceData itrData : mLstDevice) {
                int deviceConnectionSt = itrData.getDeviceConnectionState();
                if( deviceConnectionSt == 0) {
                    iRet ++;
                }
            }
        }
        return iRet;
    }

    /**
     * A null or empty input is ignored and the old rows are kept, so emptying the list has to go
     * through clearData. The elements are copied into the adapter's own list, so later adds or
     * removes on the caller's list do not reach it. Notifying the RecyclerView is left to the
     * caller.
     */
    public void setData(List<DeviceData> mData ) {
        if(mData == null || mData.size() == 0) {
            return;
        }
        if(this.mLstDevice == null) {
            this.mLstDevice = new ArrayList<>();
        } else {
            this.mLstDevice.clear();
        }
        this.mLstDevice.addAll(mData);
    }

    /**
     * Returns the first device whose module_bdaddr equals the address exactly, case-sensitive.
     * Returns null when nothing matches or the list is empty.
     */
    public DeviceData getData(String strAddress) {
        if(mLstDevice != null && mLstDevice.size() > 0) {
            for (DeviceData itrData : mLstDevice) {
                if (itrData != null && itrData.keyData != null && itrData.keyData.module_bdaddr != null) {
                    if (itrData.keyData.module_bdaddr.equals(strAddress)) {
                        return itrData;
                    }
                }
            }
        }
        return null;
    }

    public void clearData() {
        if(this.mLstDevice != null) {
            this.mLstDevice.clear();
        }
    }

    @Override
    public void checkNetworkConnection( String strBridgeAddress , String strUserDeviceAddress ) {
        if(mLstDevice != null && mLstDevice.size() > 1) {
            for(DeviceData itrData : mLstDevice) {
                if(itrData.getBridgeRegStatus() == 2
                || itrData.getBridgeRegStatus() == 3
                || itrData.getBridgeRegStatus() == 4) {
                    if(itrData.getBridgeAddress() != null) {
                        if (itrData.getBridgeAddress().equalsIgnoreCase(strBridgeAddress)) {
                            if (itrData.keyData.getDeviceId() != null) {
                                if (!itrData.keyData.getDeviceId().equalsIgnoreCase(strUserDeviceAddress)) {
                                    BridgeConnectionManager.getInstance().removeTimerTask(itrData);
                                    if (itrData.isBridgeConnection()) {
                                        itrData.connecting = false;
                                        itrData.setBridgeConnection(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The refresh is posted to the UI thread so this callback may arrive on any thread.
            // Every row is rebound, not only the changed ones.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Once a scan stops, devices whose bluetoothConnectionSt is false have connecting cleared, so
     * that flag no longer makes getDeviceConnectionState return 1. A binfo.mState of 1 can still
     * give 1, and devices without binfo are left untouched.
     */
    public void onStopScan() {
        if(mLstDevice != null && mLstDevice.size() > 0) {
            for(DeviceData itrData: mLstDevice) {
                if(itrData != null && itrData.binfo != null) {
                    if (itrData.binfo.bluetoothConnectionSt == false) {
                        itrData.connecting = false;
                    }
                }
            }
        }
    }

    private static final void printLog(String strLog) {
    }
}
