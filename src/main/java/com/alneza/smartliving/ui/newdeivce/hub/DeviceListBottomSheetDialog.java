/*
 * Bottom-sheet dialog that lists the devices of one group that can be picked. When the dialog is
 * created, initData reloads the group and key managers. It looks up the key for each MAC address
 * in the group and filters out hubs and devices that do not qualify. Each remaining key is wrapped
 * in a DeviceData with its BLE info attached. Tapping a row passes the position and device to the
 * caller's listener and then dismisses the sheet. A device passed in is preselected by name.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListBottomSheetDialog extends BottomSheetDialog {

    private TextView mTvTitle;

    private RecyclerView mRvDeviceList;
    private DeviceListAdapter mAdptDeviceList;

    /**
     * The group whose devices are listed; if it is null the sheet shows no rows.
     */
    private GroupData mGroupData;

    /**
     * The device to show as checked, matched by name against the built list.
     */
    private DeviceData mSelectedDevice;
    private OnClickMenuListener mListener;

    public DeviceListBottomSheetDialog(Context context, GroupData groupData, DeviceData selectedDevice, OnClickMenuListener listener) {
        super(context);
        mGroupData = groupData;
        mSelectedDevice = selectedDevice;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottom_sheet_list);

        mTvTitle = findViewById(R.id.bottom_sheet_title);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(R.string.COMPONENT_TITLE_54_12);

        mRvDeviceList = findViewById(R.id.bottom_sheet_list);
        mRvDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdptDeviceList = new DeviceListAdapter(new DeviceListAdapter.OnSelectedItemListener() {
            @Override
            public void onSelectedItem(int position, DeviceData deviceData) {

                if (null != mListener) {
                    mListener.onCliickMenu(position, deviceData);
                }

                // Dismisses even when no listener is set, so a tap always closes the sheet.
                dismiss();
            }
        });
        mRvDeviceList.setAdapter(mAdptDeviceList);

        // Runs last because it fills the adapter created just above.
        initData();
    }

    private void initData() {
        // Both managers are reloaded before they are read, so the list reflects their current
        // data.
        GroupManager.getInstance().load();
        KeyManager.getInstance().load();

        // Clearing first matters: setData ignores an empty list, so without this an earlier result
        // would remain when no device passes the filters.
        mAdptDeviceList.clearData();

        List<DeviceData> lstDevice = new ArrayList<>();

        if (null != mGroupData) {
            if (null != mGroupData.devices && mGroupData.devices.size() > 0) {
                for (String macAddr : mGroupData.devices) {
                    // Addresses with no key data are skipped.
                    KeyData key = KeyManager.getInstance().getKeyWithAddress(macAddr);

                    if (null == key) {
                        continue;
                    }

                    if (key.bridge_owner) { // hub 는 빼줌
                        continue;
                    }

                    if (key.bridge_reg_status == 2 || key.bridge_reg_status == 3 || key.bridge_reg_status == 4) {    // bridge 등록 상태가 2, 3, 4 이면 리스트에서 제외
                        continue;
                    }

                    // Keys whose module_version is below 50 are excluded: 49 is skipped and 50 is
                    // kept.
                    if (key.module_version < 50) {
                        continue;
                    }

                    // The null check must come first, because comparing a null keySlot with 0
                    // would throw during unboxing.
                    if (null == key.keySlot || key.keySlot == 0) {
                        continue;
                    }

                    DeviceData deviceData = new DeviceData(key);
                    String macAddress = key.getDeviceMacAddress();
                    // BLE info is looked up by the key's own MAC address and attached for later
                    // use of this entry.
                    deviceData.binfo = BleDeviceManager.getInstance().getBleDeviceInfo(macAddress);
                    lstDevice.add(deviceData);
                }
            }
        }

        mAdptDeviceList.setData(lstDevice);

        if (null != mSelectedDevice) {
            // Must follow setData, because matching scans the adapter's list.
            mAdptDeviceList.setSelectedGroup(mSelectedDevice);
        }

        // Needed because setData does not notify the adapter.
        mAdptDeviceList.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Makes the sheet full screen width with a height that fits its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * position is the index in the filtered list, and data is the chosen DeviceData passed as
     * Object.
     */
    interface OnClickMenuListener {
        void onCliickMenu(int position, Object data);
    }
}
