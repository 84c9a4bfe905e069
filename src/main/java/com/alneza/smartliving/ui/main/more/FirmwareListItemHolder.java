/*
 * Holds the views of one firmware list row. They are looked up once when the holder is created, so
 * a RecyclerView adapter can fill the row through plain field access on every bind. Each field is
 * one child of the row layout, found by its resource id.
 */
package com.alneza.smartliving.ui.main.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving3.R;

public class FirmwareListItemHolder extends RecyclerView.ViewHolder {
    /**
     * The row's root view; every other field is found inside it.
     */
    public View mVwRoot;
    public RelativeLayout mRlDeviceImageBase;
    public ImageView mIvDeviceImage;
    public ImageView mIvBridge;
    public TextView mTvDeviceName;
    public TextView mTvGroupName;
    public TextView mTvVersion;
    public TextView mTvUpdate;
    public TextView mTvLatest;

    public FirmwareListItemHolder(final View view) {
        super(view);

        mVwRoot = view;
        mRlDeviceImageBase = (RelativeLayout) view.findViewById(R.id.firmware_list_item_device_image_base);
        mIvDeviceImage = (ImageView) mVwRoot.findViewById(R.id.firmware_list_item_device_image);
        mIvBridge = (ImageView) mVwRoot.findViewById(R.id.device_item_bridge);
        mTvDeviceName = (TextView) mVwRoot.findViewById(R.id.firmware_list_item_device);
        mTvGroupName = (TextView) mVwRoot.findViewById(R.id.firmware_list_item_group);
        mTvVersion = (TextView) mVwRoot.findViewById(R.id.firmware_list_item_version);
        mTvUpdate = (TextView) mVwRoot.findViewById(R.id.firmware_list_item_update);
        mTvLatest = (TextView) mVwRoot.findViewById(R.id.firmware_list_item_latest);
    }
}
