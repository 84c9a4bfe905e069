/*
 * Backs a RecyclerView list of lock credentials of one type, drawing each row's slot label, key
 * name and round photo, and handling taps. Outside edit mode a tap opens the credential's edit
 * screen, except for the BLE key in the device's own key slot, which only shows a notice. In edit
 * mode a tap toggles the row's check button. Selection lives in mSelectedItem and mSelectedSlot:
 * one row by position when the type is BLE or the lock mode is not NORMAL, otherwise an
 * all-or-nothing flag of 0xff. None of the list-changing or selection methods notify the adapter,
 * so callers must refresh the list themselves afterwards.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KeyManagementAdapter extends RecyclerView.Adapter<KeyManagementViewHolder> {

    /* Debugging */
    private static final String TAG = "";
    private static final boolean mShowLog = false;
    private static final boolean mDebug   = false;

    /**
     * Writes msg to the debug log only while mShowLog is true, adding the current thread id when
     * mDebug is also true; with both flags false as declared it does nothing.
     */
    private static final void printLog(String msg) {
        if (mShowLog) {
            if (mDebug) {
                Log.d(TAG, msg + ";thread=" + Thread.currentThread().getId());
            } else {
                Log.d(TAG, msg);
            }
        }
    }

    /**
     * Read on each bind to show the check buttons and to choose what a row tap does, so after
     * changing it the caller must rebind the rows for the change to appear.
     */
    public boolean mIsEditMode = false;

    /**
     * Holds the list passed to setData itself rather than a copy, so changes made through the
     * caller's reference show up here; null counts as an empty list.
     */
    private List<CredentialInfo> mLstCredential;

    private BaseActivity mActivity;
    private BaseFragment mRootFragment;
    private BaseFragment mParentFragment;

    /**
     * Position of the checked row, -1 when nothing is checked, or 0xff when all rows are checked
     * in the NORMAL non-BLE case.
     */
    private int mSelectedItem = -1;
    /**
     * Slot number of the checked credential, set by the check button and reset together with
     * mSelectedItem, using the same -1 and 0xff values.
     */
    private int mSelectedSlot = -1;

    private CredentialInfo.CredentialType mType;

    private DeviceData mDevice;
    private SettingsData.LockOperationMode mLockMode;

    public KeyManagementAdapter(BaseActivity activity, BaseFragment rootFragment, BaseFragment parent, DeviceData device, SettingsData.LockOperationMode lockMode, CredentialInfo.CredentialType type) {
        mActivity = activity;
        mRootFragment = rootFragment;
        mParentFragment = parent;
        mDevice = device;
        mLockMode = lockMode;
        mType = type;
    }


    @Override
    public KeyManagementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final KeyManagementViewHolder vh;

        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_set_key_management_list_item, parent, false);

        vh = new KeyManagementViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final KeyManagementViewHolder holder, final int position) {
        CredentialInfo data = mLstCredential.get(position);
        holder.mData = data;

        holder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsEditMode) {
                    // Delegates to the row's check button so that a row tap in edit mode follows
                    // the same selection rules as tapping the check itself.
                    Button button = (Button)v.findViewById(R.id.device_set_credential_list_item_check);
                    button.callOnClick();
                    // In ADVANCE mode the app bar's right-hand action is relabelled with the
                    // delete string once a row has been tapped.
                    if (mLockMode == SettingsData.LockOperationMode.ADVANCE) {
                        mParentFragment.setAppBarRightText(R.string.delete);
                    }
                } else {
                    CredentialInfo credentialInfo = mLstCredential.get(position);
                    // The BLE credential whose slot equals the device's key slot is shown with the
                    // account's name and photo and cannot be edited from here, so only an OK
                    // dialog appears.
                    if (CredentialInfo.CredentialType.BLE == credentialInfo.type && credentialInfo.slot == mDevice.keyData.keySlot) {
                        CommonUI.createOkDialog(R.string.ETC_my_bluetoothkeyinfo_not_edit, null).show(mParentFragment.getFragmentManager(), "dinfo");
                    } else {
                        String title = getSlotTitle(credentialInfo);
                        String name = getSlotName(credentialInfo);
                        // Joins the type value, a literal 0 and the slot padded to two digits: a
                        // type value of 2 with slot 5 gives 2005, with slot 12 gives 2012, and
                        // with slot 123 gives 20123.
                        String permission = String.format("%d0%02d", credentialInfo.type.v, credentialInfo.slot);
                        DeviceSetKeyManagementItemEditFragment.showFragment(mActivity, mRootFragment, mParentFragment, 5011, mDevice, mLockMode, title, name, credentialInfo, 1, permission, credentialInfo.type.v, credentialInfo.slot);
                    }
                }
            }
        });

        if(mIsEditMode) {
            holder.mBtnCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mBtnCheck.setVisibility(View.GONE);
        }

        // In single-pick mode only the row at mSelectedItem is checked; in the NORMAL non-BLE case
        // every row is checked together while the flag is 0xff.
        if(mType == CredentialInfo.CredentialType.BLE || mLockMode != SettingsData.LockOperationMode.NORMAL) {
            if (mSelectedItem != -1 && mSelectedItem == position) {
                holder.mBtnCheck.setSelected(true);
            } else {
                holder.mBtnCheck.setSelected(false);
            }
        } else {
            if(mSelectedItem == 0xff) {
                holder.mBtnCheck.setSelected(true);
            } else {
                holder.mBtnCheck.setSelected(false);
            }
        }
        // The tag lets the click handler read this row's credential back from the clicked view.
        holder.mBtnCheck.setTag(data);
        holder.mBtnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new pick replaces any earlier one, while the NORMAL non-BLE branch flips
                // between all selected (0xff) and none (-1).
                if(mType == CredentialInfo.CredentialType.BLE || mLockMode != SettingsData.LockOperationMode.NORMAL) {
                    CredentialInfo item = (CredentialInfo) v.getTag();

                    mSelectedItem = position;
                    mSelectedSlot = item.slot;
                } else {
                    if(mSelectedItem == 0xff) {
                        mSelectedItem = -1;
                        mSelectedSlot = -1;
                    } else {
                        mSelectedItem = 0xff;
                        mSelectedSlot = 0xff;
                    }
                }

                // A full refresh is needed because a new pick must also clear the check shown on
                // the previously selected row.
                notifyDataSetChanged();
            }
        });

        int resId = getCredentialTypeResId(data.type);

        String name = getSlotName(data);
        holder.mTvSlot.setText(name);


        String cardName = getKeyName(data);
        holder.mTvName.setText(cardName);

        String imageUrl = getKeyImageUrl(data);
        // Values starting with http are loaded from the network, any other non-empty value is
        // treated as a local file path, and both are circle-cropped.
        if (imageUrl != null && imageUrl.length() > 0) {
            if (imageUrl.startsWith("http")) {
                Glide.with(mActivity).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(holder.mIvPhoto);
            } else {
                Glide.with(mActivity).load(new File(imageUrl)).apply(RequestOptions.circleCropTransform()).into(holder.mIvPhoto);
            }
        } else {
            // Clearing matters because rows are recycled and would otherwise keep showing the
            // previous credential's photo.
            holder.mIvPhoto.setImageBitmap(null);
        }
    }

    /**
     * Uses the stored name, or else the default key name plus the slot (slot 3 gives the default
     * name followed by " 3"). For the device's own BLE key the account name replaces it when
     * account data exists.
     */
    private String getKeyName(CredentialInfo credentialInfo) {
        String keyName = (credentialInfo.name != null) ? credentialInfo.name : mActivity.getString(R.string.default_key_name) + " " + credentialInfo.slot;
        if (CredentialInfo.CredentialType.BLE == credentialInfo.type && credentialInfo.slot == mDevice.keyData.keySlot) {
            AccountData accountData = CommonInfo.getAccountData(mActivity);
            if (accountData != null)
                keyName = accountData.name;
        }
        return keyName;
    }

    /**
     * Returns the account photo for the device's own BLE key when account data exists; otherwise
     * returns the credential's own image value, which may be null or empty.
     */
    private String getKeyImageUrl(CredentialInfo credentialInfo) {
        if (CredentialInfo.CredentialType.BLE == credentialInfo.type && credentialInfo.slot == mDevice.keyData.keySlot) {
            AccountData accountData = CommonInfo.getAccountData(mActivity);
            if (accountData != null)
                return accountData.photoUrl;
        }
        return credentialInfo.imageUrl;
    }

    /**
     * The edit screen's title is the type label alone, while getSlotName adds the slot number
     * after a space.
     */
    private String getSlotTitle(CredentialInfo data) {
        int resId = getCredentialTypeResId(data.type);
        return mActivity.getString(resId);
    }

    private String getSlotName(CredentialInfo data) {
        int resId = getCredentialTypeResId(data.type);
        String name = mActivity.getString(resId) + " " + data.slot;
        return name;
    }

    /**
     * Maps a credential type to its label string, and types not listed fall back to the default
     * key label. A null type makes the switch throw NullPointerException.
     */
    private int getCredentialTypeResId(CredentialInfo.CredentialType credentialType) {
        int ret = R.string.default_key;

        switch (credentialType) {
            case PIN_CODE:
                ret = R.string.pin_code;
                break;
            case CARD:
                ret = R.string.card_key;
                break;
            case FINGERPRINT:
                ret = R.string.fingerprint_key;
                break;
            case I_BUTTON:
                ret = R.string.ibutton_key;
                break;
            case FACE:
                ret = R.string.face_key;
                break;
            case BLE:
                ret = R.string.ble_key;
                break;
        }

        return ret;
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
     * Sets only the row flag to 0xff and leaves mSelectedSlot as it was.
     */
    public void selectAll() {
        mSelectedItem = 0xff;
    }

    @Override
    public int getItemCount() {
        printLog("getItemCount() " + (mLstCredential != null ? mLstCredential.size() : 0));
        // A list that was never set counts as zero rows.
        if(mLstCredential != null) {
            return mLstCredential.size();
        }
        return 0;
    }

    public void setData(List<CredentialInfo> data) {
        mLstCredential = data;
    }

    /**
     * Null items are ignored and the list is created on first use.
     */
    public void addData(CredentialInfo data) {
        if(data == null)
            return;

        if(mLstCredential == null) {
            mLstCredential = new ArrayList<>();
        }

        mLstCredential.add(data);
    }

    /**
     * Linear search that returns the first item whose getKey equals key, skipping null items and
     * null keys; returns null when nothing matches or the list is empty.
     */
    public CredentialInfo getData(String key) {
        CredentialInfo data = null;

        if(mLstCredential != null && mLstCredential.size() > 0) {
            for(CredentialInfo item : mLstCredential) {
                if(item != null && item.getKey() != null && item.getKey().equals(key)) {
                    data = item;
                    break;
                }
            }
        }

        return data;
    }

    /** @param index 0 ~ getItemCount -1 or -1:all */
    public void deleteData(int index) {
        // Any index other than -1 must be in range, or List.remove throws
        // IndexOutOfBoundsException.
        if(mLstCredential != null) {
            if(index == -1) {
                mLstCredential.clear();
            } else {
                mLstCredential.remove(index);
            }
        }

        // The selection is reset after any delete because the remaining positions shift.
        mSelectedItem = -1;
        mSelectedSlot = -1;
    }

    /**
     * Empties the existing list object in place and clears the selection, just as clearData does.
     */
    public void deleteAllData() {
        if(mLstCredential != null)
            mLstCredential.clear();

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }

    public void clearData() {
        if(mLstCredential != null)
            mLstCredential.clear();

        mSelectedItem = -1;
        mSelectedSlot = -1;
    }
}
