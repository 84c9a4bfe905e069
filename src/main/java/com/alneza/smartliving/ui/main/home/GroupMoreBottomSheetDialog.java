/*
 * Bottom sheet of group actions that reports the tapped row as a position index, along with the
 * group it was opened for. The delete-bridge row is hidden when the group has no bridge. Every tap
 * closes the sheet after the listener runs.
 */
package com.alneza.smartliving.ui.main.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving3.R;

public class GroupMoreBottomSheetDialog extends BottomSheetDialog {

    /**
     * Positions 0 to 4 follow menu rows 01 to 05. GroupAdapter depends on this numbering.
     */
    interface OnClickMenuListener {
        public void onCliickMenu(int position, GroupData gdata);
    }

    private OnClickMenuListener mListener = null;
    private GroupData mGroupData = null;

    private LinearLayout mMenu01 = null;
    private LinearLayout mMenu02 = null;
    private LinearLayout mMenu03 = null;
    private LinearLayout mMenu04 = null;
    private LinearLayout mMenu05 = null;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Rows are matched by object identity. Any view that is none of the five keeps
            // position 0, which would act as the first menu row.
            int position = 0;
            if (view == mMenu01) {
                position = 0;
            } else if (view == mMenu02) {
                position = 1;
            } else if (view == mMenu03) {
                position = 2;
            } else if (view == mMenu04) {
                position = 3;
            } else if (view == mMenu05) {
                position = 4;
            }

            if (mListener != null) {
                mListener.onCliickMenu(position, mGroupData);
            }

            dismiss();
        }
    };

    public GroupMoreBottomSheetDialog(Context context, GroupData gdata, OnClickMenuListener listener) {
        super(context);
        mGroupData = gdata;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_sheet_group_more);

        mMenu01 = (LinearLayout)findViewById(R.id.bottom_sheet_group_menu_01);
        mMenu01.setOnClickListener(mOnClickListener);
        mMenu02 = (LinearLayout)findViewById(R.id.bottom_sheet_group_menu_02);
        mMenu02.setOnClickListener(mOnClickListener);
        mMenu03 = (LinearLayout)findViewById(R.id.bottom_sheet_group_menu_03);
        mMenu03.setOnClickListener(mOnClickListener);
        mMenu04 = (LinearLayout)findViewById(R.id.bottom_sheet_group_menu_04);
        mMenu04.setOnClickListener(mOnClickListener);

        // mGroupData must be non-null here. Hiding row 04 means position 3 can only be reported
        // for a group that has a bridge.
        if (mGroupData.hasBridge()) {
            mMenu04.setVisibility(View.VISIBLE);
        } else {
            mMenu04.setVisibility(View.GONE);
        }

        mMenu05 = (LinearLayout)findViewById(R.id.bottom_sheet_group_menu_05);
        mMenu05.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set after super.onStart so the window is already laid out, making the sheet span the
        // full screen width at its content's height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
