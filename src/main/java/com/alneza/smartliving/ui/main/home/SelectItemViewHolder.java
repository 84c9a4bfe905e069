/*
 * Caches the row root, name text and check image of a select_list_item row, so SelectWifiApAdapter
 * can set the name, click handler and check visibility without repeated view lookups.
 */
package com.alneza.smartliving.ui.main.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving3.R;

public class SelectItemViewHolder extends RecyclerView.ViewHolder {

    public View mVwRoot;
    public TextView mTvName;
    public ImageView mBtnImage;

    public SelectItemViewHolder(View itemView) {
        super(itemView);

        mVwRoot = itemView;
        mTvName = itemView.findViewById(R.id.select_list_item_name);
        mBtnImage = itemView.findViewById(R.id.select_list_item_check_image);
    }

}
