/*
 * Shows a bottom sheet with three tappable rows under an optional title and reports which row was
 * tapped. The caller passes a listener at construction. onCreate inflates the layout and wires all
 * three rows to one shared click handler. That handler maps the row to type 0, 1 or 2, forwards it
 * with null data and then dismisses the sheet. The title can be set before or after the views
 * exist, because the text is kept in a field and applied in onCreate as well as directly once the
 * view is there.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alneza.smartliving3.R;

public class LockPhotoBottomSheetDialog extends BottomSheetDialog {

    /**
     * Receives the chosen row; when null, a tap only dismisses the sheet.
     */
    private OnClickMenuListener mListener;

    private LinearLayout mMenu01, mMenu02, mMenu03;
    private TextView mMenuTitleTv = null;
    /**
     * Holds a title set before onCreate so it can be applied once the title view exists; null
     * leaves the layout's own text.
     */
    private String mStrMenuTitleText = null;

    public LockPhotoBottomSheetDialog(Context context, OnClickMenuListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bottom_sheet_lock_photo);

        mMenuTitleTv = (TextView) findViewById(R.id.bottom_sheet_lock_photo_title);
        if (mStrMenuTitleText != null) {
            mMenuTitleTv.setText(mStrMenuTitleText);
        }

        mMenu01 = (LinearLayout)findViewById(R.id.bottom_sheet_lock_photo_menu_01);
        mMenu01.setOnClickListener(mOnClickListener);
        mMenu02 = (LinearLayout)findViewById(R.id.bottom_sheet_lock_photo_menu_02);
        mMenu02.setOnClickListener(mOnClickListener);
        mMenu03 = (LinearLayout)findViewById(R.id.bottom_sheet_lock_photo_menu_03);
        mMenu03.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        // Each time the dialog starts, its window is stretched to full width and its height
        // follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A click from any view other than the three rows falls through with type 0, the same
            // as the first row.
            int type = 0;
            if (v == mMenu01) {
                type = 0;
            } else if (v == mMenu02) {
                type = 1;
            } else if (v == mMenu03) {
                type = 2;
            }

            if (mListener != null) {
                mListener.onCliickMenu(type, null);
            }
            // The sheet closes after every handled tap, whether or not a listener is set.
            dismiss();
        }
    };

    public void setMenuTitle(String title) {
        mStrMenuTitleText = title;
        if (mMenuTitleTv != null) {
            mMenuTitleTv.setText(title);
        }
    }

    /**
     * Resolves the resource to a string up front so a later onCreate can apply it, and sets the
     * resource on the view directly if it already exists.
     */
    public void setMenuTitle(int title_res) {
        mStrMenuTitleText = getContext().getString(title_res);
        if (mMenuTitleTv != null) {
            mMenuTitleTv.setText(title_res);
        }
    }


    /**
     * Callback for a tapped row: type is 0, 1 or 2 for the first, second or third row, and data is
     * always null from this dialog.
     */
    public interface OnClickMenuListener {
        void onCliickMenu(int type, Object data);
    }

}
