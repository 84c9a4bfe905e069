/*
 * RecyclerView adapter that shows device names as single-choice rows, with a check image visible
 * only on the selected row. The list is filled through setData or addData, and neither of them
 * refreshes the view, so the caller must call notifyDataSetChanged afterwards. Selection is kept
 * as a position plus the chosen item. A tap sets both, rebinds every row and then reports to the
 * listener. setSelectedGroup sets the selection in code by matching device names.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setData or addData first fills it; getItemCount reports 0 rows while it is
     * null.
     */
    private List<DeviceData> mLstDevice = null;
    /**
     * -1 means no selection; each bind compares its row position with this value to decide whether
     * the check image shows.
     */
    private int mSelectedDevicePos = -1;
    private DeviceData mSelectedDevice;

    private OnSelectedItemListener mOnSelectedItemListener = null;

    public DeviceListAdapter(OnSelectedItemListener listener) {
        mOnSelectedItemListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View vwRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_list_item, parent, false);

        return new DeviceViewHolder(vwRoot);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Safe to index here because getItemCount returns 0 while the list is null, so no bind
        // happens.
        DeviceData deviceData = mLstDevice.get(position);

        DeviceViewHolder _holder = (DeviceViewHolder) holder;

        // The click handler is set again on every bind and captures the position of the row it was
        // bound to.
        _holder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedDevicePos = position;
                mSelectedDevice = mLstDevice.get(position);
                // Rebinding every row moves the check image: the old row hides it and the new row
                // shows it before the listener runs.
                notifyDataSetChanged();

                if (null != mOnSelectedItemListener) {
                    mOnSelectedItemListener.onSelectedItem(mSelectedDevicePos, mSelectedDevice);
                }
            }
        });

        _holder.mTvName.setText(deviceData.getDeviceName());

        if (position == mSelectedDevicePos) {
            _holder.mBtnImage.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the image's space, so checked and unchecked rows
            // have the same layout.
            _holder.mBtnImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (null != mLstDevice) {
            return mLstDevice.size();
        }

        return 0;
    }

    /**
     * Matches by device name, and the first equal name wins; every list entry must have a non-null
     * name. If nothing matches, the position keeps its earlier value (for example -1 on a new
     * adapter) and mSelectedDevice is left unchanged.
     */
    public void setSelectedGroup(DeviceData deviceData) {
        if (null == deviceData) {
            return;
        }

        if (null == mLstDevice || mLstDevice.size() <= 0) {
            return;
        }

        for (int i = 0; i < mLstDevice.size(); i++) {
            DeviceData _data = mLstDevice.get(i);

            if (_data.getDeviceName().equals(deviceData.getDeviceName())) {
                mSelectedDevicePos = i;
                break;
            }
        }

        if (mSelectedDevicePos != -1) {
            // Stores the argument itself, not the matching list element.
            mSelectedDevice = deviceData;
        }

        notifyDataSetChanged();
    }

    /**
     * A null or empty argument leaves the current contents as they are. Otherwise the elements are
     * copied into the adapter's own list, so later add or remove calls on the caller's list are
     * not seen.
     */
    public void setData(List<DeviceData> lstDevice) {
        if (null == lstDevice || lstDevice.size() == 0) {
            return;
        }

        if (null == mLstDevice) {
            mLstDevice = new ArrayList<DeviceData>();
        }
        else {
            mLstDevice.clear();
        }

        mLstDevice.addAll(lstDevice);
    }

    /**
     * Appends one item and lazily creates the list; null is ignored.
     */
    public void addData(DeviceData deviceData) {
        if (null == deviceData) {
            return;
        }

        if (null == mLstDevice) {
            mLstDevice = new ArrayList<>();
        }

        mLstDevice.add(deviceData);
    }

    /**
     * Empties the rows but keeps the selected position.
     */
    public void clearData() {
        if (null != mLstDevice) {
            mLstDevice.clear();
        }
    }

    /**
     * Invoked after the selection fields are updated and the rows are rebound.
     */
    interface OnSelectedItemListener {
        void onSelectedItem(int position, DeviceData deviceData);
    }

    /**
     * Caches the row's views so binding does not call findViewById again.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        View mVwRoot;
        TextView mTvName;
        ImageView mBtnImage;

        public DeviceViewHolder(View vwRoot) {
            super(vwRoot);

            mVwRoot = vwRoot;
            mTvName = vwRoot.findViewById(R.id.bottom_sheet_item_name);
            mBtnImage = vwRoot.findViewById(R.id.bottom_sheet_item_check_image);

        }
    }
}
