/*
 * Lists a device's PIN-code credentials, one row per CredentialInfo showing its password text,
 * name and photo. In normal mode a row tap opens DeviceSetPasswdItemEditFragment for that
 * credential, passing on the minimum and maximum PIN lengths given at construction. In edit mode a
 * visible check button marks one row and records both its position and its slot.
 * getSelectedItemIndex and getSelectedSlot read the selection, and every removal method resets it.
 * None of the data or selection methods refresh the list, so callers must notify afterwards.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserPasswdAdapter extends RecyclerView.Adapter<UserPasswdAdapter.CredentialViewHolder> {

    private static final String TAG = "";

    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    private static final void printLog(String text) {
    }

    /**
     * Minimum and maximum PIN lengths, handed unchanged to the edit screen.
     */
    int mMinPincodeLen;
    int mMaxPincodeLen;

    private BaseActivity mParentActivity;
    private BaseFragment mRootFragment;
    private BaseFragment mParentFragment;
    private List<CredentialInfo> mLstCredential;

    private DeviceData mDevice;

    /**
     * Public edit-mode switch. It takes effect on the next bind, because setting it does not
     * refresh rows.
     */
    public boolean mIsEditMode = false;

    /**
     * Position and slot of the checked row, both -1 when none is checked. The check button sets
     * them together, and initSelectedItem and the removal methods reset them together.
     */
    private int mSelectedItem = -1;
    private int mSelectedSlot = -1;

    public UserPasswdAdapter(BaseActivity act, BaseFragment rootfragment,
                             BaseFragment fragment, DeviceData device, int _minlen, int _maxlen) {
        mParentActivity = act;
        mRootFragment = rootfragment;
        mParentFragment = fragment;
        mDevice = device;

        mMinPincodeLen = _minlen;
        mMaxPincodeLen = _maxlen;
    }

    @NonNull
    @Override
    public CredentialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_set_passwd_user_list_item, parent, false);

        return new CredentialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CredentialViewHolder holder, int position) {

        CredentialInfo data = mLstCredential.get(position);
        holder.mData = data;

        holder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In edit mode a row tap is forwarded to the check button found inside this row,
                // so tapping anywhere on the row selects it.
                if(mIsEditMode) {
                    Button btnCheck = v.findViewById(R.id.device_set_passwd_user_list_item_check);
                    btnCheck.callOnClick();
                } else {
                    CredentialInfo data = mLstCredential.get(position);

                    String slotName = getSlotName(data);

                    // Builds a type code from the PIN type value, a literal 0, then the slot
                    // padded to two digits. For example, a type value of 2 and slot 7 give "2007".
                    String passwdType = String.format("%d0%02d", CredentialInfo.CredentialType.PIN_CODE.v, data.slot);

                    DeviceSetPasswdItemEditFragment.showFragment(mParentActivity, mRootFragment,
                            mParentFragment, 5011,
                            mDevice, slotName, data, 1, passwdType, mMinPincodeLen, mMaxPincodeLen);
                }
            }
        });

        // The check button exists only in edit mode; otherwise GONE removes its space from the
        // row.
        if(mIsEditMode) {
            holder.mBtnCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mBtnCheck.setVisibility(View.GONE);
        }

        if(mSelectedItem != -1 && mSelectedItem == position) {
            holder.mBtnCheck.setSelected(true);
        } else {
            holder.mBtnCheck.setSelected(false);
        }

        // The tag carries this row's credential so the listener can read its slot.
        holder.mBtnCheck.setTag(data);
        holder.mBtnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CredentialInfo data = (CredentialInfo)v.getTag();
                // Single selection: a new tap replaces the previous position and slot, and the
                // full refresh redraws the old row unchecked.
                mSelectedItem = position;
                mSelectedSlot = data.slot;

                notifyDataSetChanged();
            }
        });

        {
            String passwd = data.credentialId;

            // A null or empty credentialId is shown as a fixed mask.
            if(passwd==null || passwd.length()==0)  passwd = "********";

            holder.mTvPasswd.setText(passwd);
        }

        String name = getKeyName(data);
        holder.mTvName.setText(name);

        String photoUrl = getKeyImageUrl(data);

        // imageUrl is loaded as a local file path with a circular crop. Without one the image is
        // cleared so a recycled row does not keep an earlier photo.
        if(photoUrl != null && photoUrl.length() > 0) {
            Glide.with(mParentActivity).load(new File(photoUrl))
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.mIvPhoto);
        } else {
            holder.mIvPhoto.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {

        printLog("getItemCount() " + (mLstCredential != null ? mLstCredential.size() : 0));

        if(mLstCredential != null) {
            return mLstCredential.size();
        }

        return 0;
    }

    /**
     * Uses the credential's own name, or else the default key name followed by a space and the
     * slot, so slot 3 gives the default label plus " 3". Only a null name falls back; an empty
     * name is shown as it is.
     */
    private String getKeyName(CredentialInfo info) {

        String result = null;

        if(info.name != null) {
            result = info.name;

        } else {
            result = mParentActivity.getString(R.string.default_key_name) + " " + info.slot;
        }

        return result;
    }

    private String getKeyImageUrl(CredentialInfo info) {
        return info.imageUrl;
    }


    /**
     * Title for the edit screen: the PIN code label, a space and the slot number.
     */
    private String getSlotName(CredentialInfo credentialInfo) {
        int slot = credentialInfo.slot;

        String result = mParentActivity.getString(R.string.pin_code) + " " + slot;

        return result;
    }

    public static class CredentialViewHolder extends RecyclerView.ViewHolder {

        public CredentialInfo mData;

        public View mVwRoot;
        public Button mBtnCheck;
        public ImageView mIvPhoto;
        public TextView mTvPasswd;
        public TextView mTvName;
        public TextView mTvStatus;

        public CredentialViewHolder(View view) {
            super(view);

            mVwRoot = view;
            mBtnCheck = view.findViewById(R.id.device_set_passwd_user_list_item_check);
            mIvPhoto = mVwRoot.findViewById(R.id.device_set_passwd_user_list_item_photo);
            mTvPasswd = mVwRoot.findViewById(R.id.device_set_passwd_user_list_item_passwd);
            mTvName = mVwRoot.findViewById(R.id.device_set_passwd_user_list_item_name);
            mTvStatus = mVwRoot.findViewById(R.id.device_set_passwd_user_list_item_status);
        }
    }

    public void initSelectedItem() {

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }

    public int getSelectedItemIndex() {
        return mSelectedItem;
    }

    public int getSelectedSlot() {
        return mSelectedSlot;
    }

    /**
     * Stores 0xFF (255) as the selected position and leaves mSelectedSlot unchanged. Binding marks
     * a row checked only when its position equals this value.
     */
    public void selectAll() {
        mSelectedItem = 0xFF;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later additions and removals here change that
     * list too. A null list makes the item count 0.
     */
    public void setData(List<CredentialInfo> list) {
        mLstCredential = list;
    }

    public void addData(CredentialInfo data) {

        if(data == null) return;

        if(mLstCredential == null) {
            mLstCredential = new ArrayList<>();
        }

        mLstCredential.add(data);
    }

    /**
     * Returns the first entry whose getKey() equals key, skipping null entries and null keys.
     * Returns null when nothing matches or the list is empty or unset.
     */
    public CredentialInfo getData(String key) {


        if(mLstCredential != null && mLstCredential.size() > 0) {

            for(CredentialInfo data : mLstCredential) {
                if(data != null) {
                    if(data.getKey() != null) {
                        if(data.getKey().equals(key)) {
                            return data;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * index must lie within the list or List.remove throws. The selection is cleared even when the
     * list is null.
     */
    public void deleteData(int index) {
        if(mLstCredential != null) {
            mLstCredential.remove(index);
        }

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }

    /**
     * Empties the list and clears the selection, with the same effect as clearData.
     */
    public void deleteAllData() {

        if(mLstCredential != null) {
            mLstCredential.clear();
        }

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }


    public void clearData() {
        if(mLstCredential != null) {
            mLstCredential.clear();
        }

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }
}
