/*
 * Holds the views of one credential row, looked up once by id when the row is created so an
 * adapter can fill them on each bind without searching the layout again.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving3.R;

public class KeyManagementViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public slot for the row's credential; nothing in this class assigns it.
     */
    public CredentialInfo mData;

    public View mVwRoot;
    public Button mBtnCheck;
    public ImageView mIvPhoto;
    public TextView mTvSlot;
    public TextView mTvName;

    public KeyManagementViewHolder(View view) {
        super(view);

        mVwRoot = view;
        mBtnCheck = view.findViewById(R.id.device_set_credential_list_item_check);
        mIvPhoto = mVwRoot.findViewById(R.id.device_set_credential_list_item_image);
        mTvSlot = mVwRoot.findViewById(R.id.device_set_credential_list_item_slot);
        mTvName = mVwRoot.findViewById(R.id.device_set_credential_list_item_name);
    }
}
