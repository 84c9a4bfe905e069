/*
 * Shows a bottom sheet of five menu rows for one device and reports which row was tapped. onCreate
 * collects the rows and their texts into two parallel lists in fixed order, so index 0 is menu_01
 * and index 4 is menu_05. The set methods address rows by that index and do nothing before
 * onCreate, because the lists are still null. A listener registered with setOnCreatedViewListener
 * runs at the end of onCreate, the first point where those methods take effect. Any tap passes the
 * index and the device to the menu listener, then dismisses the dialog.
 */
package com.alneza.smartliving.ui.main.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceMoreBottomSheetDialog extends BottomSheetDialog {
    private DeviceData mDeviceData;
    public interface OnCreatedViewListener {
        void onCreatedView(DeviceMoreBottomSheetDialog dialog);
    }
    interface OnClickMenuListener {
        void onCliickMenu(int iMenu, DeviceData deviceData);
    }
    private OnCreatedViewListener mViewListener;
    private OnClickMenuListener mListener;
    private List<LinearLayout> mLstMenu;
    private List<TextView> mLstMenuText;

    public DeviceMoreBottomSheetDialog(Context context , DeviceData deviceData , OnClickMenuListener listener) {
        super(context);
        mDeviceData = deviceData;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottom_sheet_device_more);

        mLstMenu = new ArrayList<>();
        mLstMenuText = new ArrayList<>();

        LinearLayout menu = findViewById(R.id.bottom_sheet_device_menu_01);
        menu.setOnClickListener(mOnClickListener);
        mLstMenu.add(menu);
        TextView menuiText = findViewById(R.id.bottom_sheet_device_menu_01_text);
        mLstMenuText.add(menuiText);
        menu = findViewById(R.id.bottom_sheet_device_menu_02);
        menu.setOnClickListener(mOnClickListener);
        mLstMenu.add(menu);
        menuiText = findViewById(R.id.bottom_sheet_device_menu_02_text);
        mLstMenuText.add(menuiText);
        menu = findViewById(R.id.bottom_sheet_device_menu_03);
        menu.setOnClickListener(mOnClickListener);
        mLstMenu.add(menu);
        menuiText = findViewById(R.id.bottom_sheet_device_menu_03_text);
        mLstMenuText.add(menuiText);
        menu = findViewById(R.id.bottom_sheet_device_menu_04);
        menu.setOnClickListener(mOnClickListener);
        mLstMenu.add(menu);
        menuiText = findViewById(R.id.bottom_sheet_device_menu_04_text);
        mLstMenuText.add(menuiText);
        menu = findViewById(R.id.bottom_sheet_device_menu_05);
        menu.setOnClickListener(mOnClickListener);
        mLstMenu.add(menu);
        menuiText = findViewById(R.id.bottom_sheet_device_menu_05_text);
        mLstMenuText.add(menuiText);
        // The listener has to be set before the dialog is first shown, since onCreate runs then;
        // if it is set later, it is never called.
        if(mViewListener != null) {
            mViewListener.onCreatedView(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Makes the sheet window full width each time it starts, with height following the
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    public void setOnCreatedViewListener(OnCreatedViewListener listener) {
        mViewListener = listener;
    }

    /**
     * The dialog is dismissed on every tap, even when no menu listener is set.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) {
                int iMenu = getMenuPos(v.getId());
                mListener.onCliickMenu(iMenu, mDeviceData);
            }
            dismiss();
        }
    };

    private LinearLayout getMenu(int iMenu) {
        if(mLstMenu != null) {
            if(iMenu >= 0 && iMenu < mLstMenu.size()) {
                return mLstMenu.get(iMenu);
            }
        }
        return null;
    }

    private TextView getMenuText(int iMenu) {
        if(mLstMenuText != null) {
            if(iMenu >= 0 && iMenu < mLstMenuText.size()) {
                return mLstMenuText.get(iMenu);
            }
        }
        return null;
    }

    /**
     * An id that is not found falls back to 0, so an unknown view reports the first menu.
     */
    private int getMenuPos(int resID) {
        if(mLstMenu != null) {
            for(int x = 0; x < mLstMenu.size(); x++) {
                if(resID == mLstMenu.get(x).getId()) {
                    return x;
                }
            }
        }
        return 0;
    }
    /**
     * Indexes outside 0 to 4, and calls made before onCreate, are ignored without error.
     */
    public void setEnableMenu(int iMenu , boolean bEnable) {
        LinearLayout lay = getMenu(iMenu);
        if(lay != null) {
            lay.setEnabled(bEnable);
        }
    }
    public void setVisibilityMenu(int iMenu , int iVisibility) {
        LinearLayout lay = getMenu(iMenu);
        if(lay != null) {
            lay.setVisibility(iVisibility);
        }
    }
    public void setMenuText(int iMenu , int iResText) {
        TextView tv = getMenuText(iMenu);
        if(tv != null) {
            tv.setText(iResText);
        }
    }
}
