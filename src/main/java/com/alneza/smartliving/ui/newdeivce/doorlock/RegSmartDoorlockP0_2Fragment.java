/*
 * Runs the registration page where the user names a new location group for the door lock. On
 * creation it prefills the name field with a default name from GroupManager and shows an image
 * picked from the parent RegSmartDoorlockFragment's mTmpSelectedGroupImage. Every text change
 * recomputes mEnabledNext and pushes it to the parent's indicator. On Next it takes one of three
 * paths: reuse the group this page already created, create and register a new group, or refuse on
 * a name clash. When it accepts, it hands the group id to the parent through setNewDeviceInfoP0_2.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class RegSmartDoorlockP0_2Fragment extends PageFragment {

    private ImageView mIvGroupImage;
    private ExEditText mEtGroupName;
    /**
     * Group created by an earlier successful Next on this page, or null before then. onClickedNext
     * compares the lookup result with it by identity, so pressing Next again with the same name
     * reuses it instead of showing the duplicate dialog.
     */
    private GroupData mCurrGroupData;

    /**
     * True only while the name field holds at least one character. Only checkEnabledNext writes
     * it.
     */
    private boolean mEnabledNext = false;

    /**
     * The parent is kept on the instance rather than in the arguments bundle, so only fragments
     * built through this factory have it.
     */
    public static RegSmartDoorlockP0_2Fragment newInstance(RegSmartDoorlockFragment parentFragment, int pageIndex, String pageTitle) {
        RegSmartDoorlockP0_2Fragment fragment = new RegSmartDoorlockP0_2Fragment();
        fragment.mParentFragment = parentFragment;
        fragment.setArguments(getPageArgs(pageIndex, pageTitle));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_smart_doorlock_p0_2, container, false);

        mIvGroupImage = (ImageView) view.findViewById(R.id.doorlock_location_image);
        mEtGroupName = (ExEditText) view.findViewById(R.id.doorlock_location_name);

        // Recomputed on each edit, so clearing the field turns Next off and typing one character
        // turns it back on.
        mEtGroupName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEnabledNext();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        initUI();

        return view;
    }

    private void initUI() {
        updateGroupImage();

        String name = getString(R.string.default_group_name);
        // GroupManager receives the localized base name and returns the name actually shown.
        name = GroupManager.getInstance().getDefaultName(name);

        mEtGroupName.setInputText(name);
        // Places the cursor after the prefilled name so typing appends to it.
        mEtGroupName.getEditTextWidget().setSelection(name.length());
        // Called directly so the indicator reflects the prefilled name even if setInputText does
        // not fire the text watcher.
        checkEnabledNext();
    }

    private RegSmartDoorlockFragment getRegSmartDoorlockFragment() {
        return (RegSmartDoorlockFragment) mParentFragment;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // The views are null until onCreateView has run, so a page selection before then skips the
        // refresh.
        if (mIvGroupImage != null) {
            // Re-read on every selection because the parent's mTmpSelectedGroupImage can change
            // while this page is off screen.
            updateGroupImage();
        }
        if (mEtGroupName != null) {
            mEtGroupName.showKeyboard();
        }
    }

    @Override
    public boolean isEnabledNext() {
        return mEnabledNext;
    }

    private void checkEnabledNext() {
        String inputValue = mEtGroupName.getInputText();
        if (inputValue != null && inputValue.length() > 0) {
            mEnabledNext = true;
            updateIndicator();
        } else {
            mEnabledNext = false;
            updateIndicator();
        }
    }

    @Override
    public boolean onClickedNext() {
        // Rejects Next while the field is empty, leaving the keyboard and the group list
        // untouched.
        if (!mEnabledNext) {
            return false;
        }

        if (mEtGroupName != null) {
            mEtGroupName.hideKeyboard();
        }

        // Stays false, keeping the user on this page, when the name matches another existing group
        // (a dialog is shown) or when createGroup returns null.
        boolean result = false;
        String inputValue = mEtGroupName.getInputText();
        if (inputValue != null && 0 < inputValue.length()) {
            GroupData existing = GroupManager.getInstance().getGroupByName(inputValue);
            // If the name resolves to the same object this page created earlier, the id is
            // reported again and nothing new is created.
            if (existing != null && existing == mCurrGroupData) {
                if (getRegSmartDoorlockFragment() != null) {
                    getRegSmartDoorlockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                }
                return true;
            }
            // Only a name with no existing group creates a new one. The image index is taken from
            // the parent, or 0 when there is no parent.
            if (existing == null) {
                // create new group
                mCurrGroupData = GroupData.createGroup(
                        getRegSmartDoorlockFragment() != null ? getRegSmartDoorlockFragment().mTmpSelectedGroupImage : 0, inputValue, null);
                if (mCurrGroupData != null) {
                    GroupManager.getInstance().addGroup(mCurrGroupData);
                }

                // OK
                if (mCurrGroupData != null) {
                    if (getRegSmartDoorlockFragment() != null) {
                        getRegSmartDoorlockFragment().setNewDeviceInfoP0_2(mCurrGroupData.id);
                    }
                    result = true;
                }
            } else {
                // duplicated name
                CommonUI.createOkDialog(R.string.popup_message_01, null).show(getFragmentManager(), "dinfo");
            }
        }

        return result;
    }

    /**
     * Maps the parent's image index to a drawable: 1 to 4 select lock_location_2 to
     * lock_location_5, and any other value, or no parent, keeps lock_location_1. For example,
     * index 2 gives lock_location_3.
     */
    private void updateGroupImage() {
        int res_id = R.drawable.lock_location_1;
        if (getRegSmartDoorlockFragment() != null) {
            int tmpSelectedGroupImage = getRegSmartDoorlockFragment().mTmpSelectedGroupImage;
            if (tmpSelectedGroupImage == 1) {
                res_id = R.drawable.lock_location_2;
            } else if (tmpSelectedGroupImage == 2) {
                res_id = R.drawable.lock_location_3;
            } else if (tmpSelectedGroupImage == 3) {
                res_id = R.drawable.lock_location_4;
            } else if (tmpSelectedGroupImage == 4) {
                res_id = R.drawable.lock_location_5;
            }
        }
        mIvGroupImage.setImageResource(res_id);
    }

    /**
     * Always passes true as the first argument. The page-P0_3 fragment passes false there; the
     * second argument carries the Next state.
     */
    private void updateIndicator() {
        if (isEnabledNext()) {
            if (getRegSmartDoorlockFragment() != null) {
                getRegSmartDoorlockFragment().updateIndicatorState(true, true);
            }
        } else {
            if (getRegSmartDoorlockFragment() != null) {
                getRegSmartDoorlockFragment().updateIndicatorState(true, false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the edit view still exists, before the base class tears the
        // view down.
        if (mEtGroupName != null) {
            mEtGroupName.hideKeyboard();
        }
        super.onDestroyView();
    }
}
