/*
 * Keeps references to the four child views of one smart list row, looked up once when the holder
 * is created so that binding does not search the layout again.
 */
package com.alneza.smartliving.ui.main.smart;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving3.R;

public class SmartListItemHolder extends RecyclerView.ViewHolder {

    /**
     * The row's root view; the adapter sets the click listener and the data tag on it.
     */
    public View                 mVwRoot;

    public Button               mBtnCheck;
    public ImageView            mIvDeviceImage;
    public TextView             mTvDeviceName;
    public TextView             mTvGroupName;

    public SmartListItemHolder(View itemView) {
        super(itemView);

        mVwRoot = itemView;

        mBtnCheck           = (Button)      mVwRoot.findViewById(R.id.smart_list_item_check);
        mIvDeviceImage      = (ImageView)   mVwRoot.findViewById(R.id.smart_list_item_device_image);
        mTvDeviceName       = (TextView)    mVwRoot.findViewById(R.id.smart_list_item_device);
        mTvGroupName        = (TextView)    mVwRoot.findViewById(R.id.smart_list_item_group);
    }

}
