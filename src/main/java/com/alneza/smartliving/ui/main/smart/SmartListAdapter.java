/*
 * Binds SmartUnlockData rows into SmartListItemHolder views and keeps a single edit mode flag for
 * the whole list. In edit mode, tapping a row flips its checked flag and recounts the checked
 * rows. It then tells SmartFragment to show app bar mode 2 if any are checked, or mode 1 if none
 * are, and redraws all rows. The list field stays null until setData or addData creates it, and
 * getItemCount, initSelectedItem and clearData treat null as empty.
 */
package com.alneza.smartliving.ui.main.smart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.classes.SmartUnlockData;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SmartListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final private static String         TAG = "";

    final private static boolean        mDebug = false;
    final private static boolean        mShowLog = false;

    BaseActivity                        mParentActivity;
    SmartFragment                       mParentFragment;

    List<SmartUnlockData>               mLstSmart;

    boolean                             mEditMode       = false;

    public SmartListAdapter(BaseActivity activity, SmartFragment fragment) {
        mParentActivity     = activity;
        mParentFragment     = fragment;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_list_item, parent, false);
        return new SmartListItemHolder(view);
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final SmartUnlockData data = mLstSmart.get(position);

        SmartListItemHolder smartHolder = (SmartListItemHolder)holder;
        // The row's data is stored on the view and read back in the listener, so a recycled view
        // acts on the item it was last bound to.
        smartHolder.mVwRoot.setTag(data);
        smartHolder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SmartUnlockData vwData = (SmartUnlockData)view.getTag();

                // Outside edit mode a tap does nothing.
                if(mEditMode) {
                    vwData.checked = !vwData.checked;

                    // The whole list is recounted rather than adjusted by one. With rows A and B
                    // checked, unchecking A leaves 1 and keeps mode 2; unchecking B then gives 0
                    // and mode 1.
                    int nCheckedCount = 0;
                    for(SmartUnlockData data : mLstSmart) {
                        if(data.checked) nCheckedCount++;
                    }

                    if(nCheckedCount > 0)   mParentFragment.updateAppBar(2);
                    else                    mParentFragment.updateAppBar(1);

                    // Full redraw so the tapped row's check button shows its new state.
                    notifyDataSetChanged();
                }
            }
        });

        // Check buttons appear only in edit mode and are selected to match each row's flag.
        smartHolder.mBtnCheck.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        smartHolder.mBtnCheck.setSelected(data.checked);

        if(data.deviceImage != null && data.deviceImage.length() > 0) {
            File fImage = new File(data.deviceImage);
            Glide.with(mParentActivity).load(fImage).apply(RequestOptions.circleCropTransform()).into(smartHolder.mIvDeviceImage);
        } else {
            // Without a path, any Glide load into this view is cleared and the image emptied, so a
            // recycled view does not keep a previous row's picture.
            Glide.with(mParentActivity).clear(smartHolder.mIvDeviceImage);
            smartHolder.mIvDeviceImage.setImageBitmap(null);
        }
        smartHolder.mTvDeviceName.setText(data.deviceName);
        smartHolder.mTvGroupName.setText(data.groupName);

    }

    @Override
    public int getItemCount() {
        return mLstSmart != null ? mLstSmart.size() : 0;
    }

    /**
     * Redraws every row so the check buttons appear or disappear at once.
     */
    public void setEditMode(boolean isEditMode) {
        mEditMode = isEditMode;
        notifyDataSetChanged();
    }

    /**
     * Only resets the flags and does not redraw; the fragment calls it right after setEditMode.
     */
    public void initSelectedItem() {
        if(mLstSmart != null) {
            for(SmartUnlockData data : mLstSmart) {
                data.checked = false;
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    //
    //  데이터
    //
    //----------------------------------------------------------------------------------------------
    public List<SmartUnlockData> getData() {
        // Returns the live list, not a copy, or null before any data was set.
        return mLstSmart;
    }

    public void setData(List<SmartUnlockData> data) {
        // A null or empty argument is ignored and the current rows stay. Otherwise the contents
        // are replaced in the same list object.
        if(data == null || data.size() == 0) return;

        if(mLstSmart == null) {
            mLstSmart = new ArrayList<SmartUnlockData>();
        } else {
            mLstSmart.clear();
        }
        mLstSmart.addAll(data);
    }

    public void addData(SmartUnlockData data) {
        if(data == null) return;

        if(mLstSmart == null) mLstSmart = new ArrayList<SmartUnlockData>();
        mLstSmart.add(data);
    }

    public void clearData() {
        if(mLstSmart != null) mLstSmart.clear();
    }

    //----------------------------------------------------------------------------------------------
    //
    //  로그
    //
    //----------------------------------------------------------------------------------------------
    private final static void printLog(String s) {
    }

}
