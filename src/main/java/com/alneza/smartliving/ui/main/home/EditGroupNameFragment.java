/*
 * Edits a group's name in a single text field. Every text change recomputes mEnabled as "input is
 * non-empty" and enables or disables the app bar's save text to match. Save reads the text again,
 * rejects a name that GroupManager reports as existing, and otherwise stores it on the shared
 * GroupData, persists, notifies the parent with RESULT_OK and closes. Unlike the image picker,
 * showFragment always builds a new instance. The keyboard is hidden when the fragment stops.
 */
package com.alneza.smartliving.ui.main.home;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

public class EditGroupNameFragment extends BaseFragment {

    private ExEditText mEtGroupName;

    /**
     * Cached result of the last checkEnabled run; both saving and the save text's enabled state
     * read it.
     */
    private boolean mEnabled = false;

    public GroupData mGroupData;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Closes only when the name was accepted; an empty or already-taken name leaves the
            // screen open.
            if (saveGroupName()) {
                closeFragment();
            }
        }
    };

    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, int requestCode, GroupData data) {
        EditGroupNameFragment fragment = new EditGroupNameFragment();
        fragment.mParentActivity = parentActivity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mGroupData = data;

        BaseFragment.showFragment(parentActivity, R.id.top_content_container, fragment, false);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        setAppBarRightText(R.string.save, mOnClickListener);
        setAppBarTitle(getResources().getString(R.string.TOST_COMPONENT_TITLE_59_5));

        View v = inflater.inflate(R.layout.fragment_edit_group_name, container, false);

        mEtGroupName = (ExEditText) v.findViewById(R.id.doorlock_location_name);
        // Only onTextChanged does work; each keystroke reruns checkEnabled.
        mEtGroupName.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A group without a name starts with an empty field.
        if (mGroupData.name != null) {
            mEtGroupName.setInputText(mGroupData.name);
        }
        // Applies the mEnabled value as it stands once the field has been set up.
        updateIndicator();

        return v;
    }

    private void checkEnabled() {
        String name = mEtGroupName.getInputText();

        // An empty or null input gives false; "ab" or even "  " gives true, since only the length
        // is tested.
        if (name != null && name.length() > 0) {
            mEnabled = true;
            updateIndicator();
        } else {
            mEnabled = false;
            updateIndicator();
        }
    }

    public boolean saveGroupName() {
        if (mEnabled) {
            String name = mEtGroupName.getInputText();
            // Checks the current text again instead of trusting mEnabled alone. A name that
            // exists() reports as taken returns false with no message shown here.
            if (name != null && name.length() > 0) {
                if (!GroupManager.getInstance().exists(name)) {
                    mGroupData.name = name;
                    GroupManager.getInstance().save();
                    // Notifies the parent with no data Intent; the new name travels only through
                    // the shared GroupData.
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                    return true;
                }
            }
        }
        return false;
    }

    private void updateIndicator() {
        if (mEnabled) {
            setAppBarRightTextEnabled(true);
        } else {
            setAppBarRightTextEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the view was never built, mEtGroupName is null; that exception, or any other from
        // hiding the keyboard, is printed and ignored.
        try {
            mEtGroupName.hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
