/*
 * A bottom sheet offering four menu rows, each paired with a check image, where the check marks
 * the current selection. The constructor stores the starting selection, device data and listener,
 * and onCreate binds the rows and images and shows the starting check. A tap on any row records
 * its index from 0 to 3, moves the check, reports the index and device data to the listener, and
 * then dismisses the sheet.
 */
package com.alneza.smartliving.ui.main.event;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

public class EventMoreBottomSheetDialog extends BottomSheetDialog {

    private LinearLayout mMenu01, mMenu02, mMenu03, mMenu04;
    private ImageView mIvCheck01, mIvCheck02, mIvCheck03, mIvCheck04;

    /**
     * Callback that receives the chosen row index together with the same DeviceData that was
     * passed to the constructor.
     */
    interface OnClickMenuListener {
        public void onCliickMenu(int menuNo, DeviceData dd);
    }
    private OnClickMenuListener mListener;
    private DeviceData mDeviceData;
    /**
     * Index of the checked row; updateCheck treats any value other than 1, 2 or 3 as row 0.
     */
    int mSelectedMenu = 0;

    public EventMoreBottomSheetDialog(Context context, DeviceData dd, int selectedMenu, OnClickMenuListener listener) {
        super(context);
        mDeviceData = dd;
        mListener = listener;
        mSelectedMenu = selectedMenu;
    }

    /**
     * Shared by all four rows and told apart by reference comparison; a view matching none of them
     * keeps the previous index but is still reported and still dismisses the sheet.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mMenu01){
                mSelectedMenu = 0;
            }else if(v == mMenu02){
                mSelectedMenu = 1;
            }else if(v == mMenu03){
                mSelectedMenu = 2;
            }else if(v == mMenu04){
                mSelectedMenu = 3;
            }
            updateCheck(mSelectedMenu);
            if(mListener != null){
                mListener.onCliickMenu(mSelectedMenu, mDeviceData);
            }
            dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows and check images exist only after setContentView, so updateCheck cannot run
        // before onCreate without a null dereference.
        setContentView(R.layout.bottom_sheet_event_more);

        mMenu01 = (LinearLayout)findViewById(R.id.bottom_sheet_event_menu_01);
        mMenu01.setOnClickListener(mOnClickListener);

        mMenu02 = (LinearLayout)findViewById(R.id.bottom_sheet_event_menu_02);
        mMenu02.setOnClickListener(mOnClickListener);

        mMenu03 = (LinearLayout)findViewById(R.id.bottom_sheet_event_menu_03);
        mMenu03.setOnClickListener(mOnClickListener);

        mMenu04 = (LinearLayout)findViewById(R.id.bottom_sheet_event_menu_04);
        mMenu04.setOnClickListener(mOnClickListener);

        mIvCheck01 = (ImageView)findViewById(R.id.bottom_sheet_event_menu_check_01);
        mIvCheck02 = (ImageView)findViewById(R.id.bottom_sheet_event_menu_check_02);
        mIvCheck03 = (ImageView)findViewById(R.id.bottom_sheet_event_menu_check_03);
        mIvCheck04 = (ImageView)findViewById(R.id.bottom_sheet_event_menu_check_04);

        updateCheck(mSelectedMenu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stretches the sheet's window to full width while keeping its height fitted to the
        // content, and reapplies this on every start.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides all four checks first so exactly one stays visible; the default branch means an index
     * of 7 or -1 checks the first row.
     */
    private void updateCheck(int selected){
        mIvCheck01.setVisibility(View.INVISIBLE);
        mIvCheck02.setVisibility(View.INVISIBLE);
        mIvCheck03.setVisibility(View.INVISIBLE);
        mIvCheck04.setVisibility(View.INVISIBLE);

        switch (selected){
            case 0:
            default: mIvCheck01.setVisibility(View.VISIBLE); break;
            case 1: mIvCheck02.setVisibility(View.VISIBLE); break;
            case 2: mIvCheck03.setVisibility(View.VISIBLE); break;
            case 3: mIvCheck04.setVisibility(View.VISIBLE); break;
        }
    }
}
