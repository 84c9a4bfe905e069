/*
 * Shows a permission guide of six rows, each with a description that starts hidden and expands or
 * collapses when its row is tapped, plus a button labelled from R.string.set. onCreateView binds
 * all rows to one shared click listener, which passes the tapped row's id to toggleItem;
 * collapseItem then hides every description. The button calls the inherited mOnClickOkListener
 * with the dialog and 0, or dismisses when none is set.
 */
package com.alneza.smartliving.commonui.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alneza.smartliving3.R;

public class PermissionGuidePopupFragment extends BaseDialogFragment {

    private LinearLayout mLlItem01;
    private TextView mTvItem01Desc;
    private LinearLayout mLlItem02;
    private TextView mTvItem02Desc;
    private LinearLayout mLlItem03;
    private TextView mTvItem03Desc;
    private LinearLayout mLlItem04;
    private TextView mTvItem04Desc;
    private LinearLayout mLlItem05;
    private TextView mTvItem05Desc;
    private LinearLayout mLlItem06;
    private TextView mTvItem06Desc;

    private TextView mTvOk;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout attributes from the XML have no container to build
        // parameters from.
        View view = inflater.inflate(R.layout.fragment_permission_popup, null, false);

        // Item 01
        mLlItem01 = view.findViewById(R.id.permission_item_01_base);
        // Every row uses the same listener; the row's view id is what tells toggleItem which
        // description to flip.
        mLlItem01.setOnClickListener(mOnClickListener);
        mTvItem01Desc = view.findViewById(R.id.permission_item_01_desc);

        // Item 02
        mLlItem02 = view.findViewById(R.id.permission_item_02_base);
        mLlItem02.setOnClickListener(mOnClickListener);
        mTvItem02Desc = view.findViewById(R.id.permission_item_02_desc);

        // Item 03
        mLlItem03 = view.findViewById(R.id.permission_item_03_base);
        mLlItem03.setOnClickListener(mOnClickListener);
        mTvItem03Desc = view.findViewById(R.id.permission_item_03_desc);

        // Item 04
        mLlItem04 = view.findViewById(R.id.permission_item_04_base);
        mLlItem04.setOnClickListener(mOnClickListener);
        mTvItem04Desc = view.findViewById(R.id.permission_item_04_desc);

        // Item 05
        mLlItem05 = view.findViewById(R.id.permission_item_05_base);
        mLlItem05.setOnClickListener(mOnClickListener);
        mTvItem05Desc = view.findViewById(R.id.permission_item_05_desc);

        // Item 06
        mLlItem06 = view.findViewById(R.id.permission_item_06_base);
        mLlItem06.setOnClickListener(mOnClickListener);
        mTvItem06Desc = view.findViewById(R.id.permission_item_06_desc);

        // Ok
        mTvOk = view.findViewById(R.id.permission_ok);
        // Set in code, this label replaces whatever text the layout gives the button.
        mTvOk.setText(R.string.set);
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickOkListener != null) {
                    mOnClickOkListener.onClick(getDialog(), 0);
                } else {
                    dismiss();
                }
            }
        });

        // Runs only after all six description views are found; called earlier, it would reach
        // unassigned fields.
        collapseItem();

        return view;
    }

    /**
     * Created with the instance, so it already exists when onCreateView hands it to the rows.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            toggleItem(id);
        }
    };

    private void collapseItem() {
        // GONE removes each description from layout, so the rows take no space for their
        // descriptions until tapped.
        mTvItem01Desc.setVisibility(View.GONE);
        mTvItem02Desc.setVisibility(View.GONE);
        mTvItem03Desc.setVisibility(View.GONE);
        mTvItem04Desc.setVisibility(View.GONE);
        mTvItem05Desc.setVisibility(View.GONE);
        mTvItem06Desc.setVisibility(View.GONE);
    }

    /**
     * A description that is VISIBLE becomes GONE, and any other state becomes VISIBLE; for
     * example, a first tap on row 03 shows its text and a second hides it. An id matching no case
     * changes nothing.
     */
    private void toggleItem(int id) {
        switch (id) {
            case R.id.permission_item_01_base:
                mTvItem01Desc.setVisibility(mTvItem01Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.permission_item_02_base:
                mTvItem02Desc.setVisibility(mTvItem02Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.permission_item_03_base:
                mTvItem03Desc.setVisibility(mTvItem03Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.permission_item_04_base:
                mTvItem04Desc.setVisibility(mTvItem04Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.permission_item_05_base:
                mTvItem05Desc.setVisibility(mTvItem05Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.permission_item_06_base:
                mTvItem06Desc.setVisibility(mTvItem06Desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }


}
