/*
 * Shows a device's supported languages sorted by their v value, with the current language handed
 * to the list adapter for selection. The caller supplies the list and the current language through
 * showFragment, and leaving by the app bar back button always reports -1 to the parent.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceSetEtcLanguageFragment extends BaseFragment {
    public DeviceData mDevice;

    private RecyclerView mRvLanguageList;
    public List<DeviceSettingsFragment.Language> mLstSupportLang;
    private SelectLanguageAdapter mAdptLanguageList;
    public DeviceSettingsFragment.Language mCurrLang;

    /**
     * Reuses the instance registered under the class-name tag if present and sets its inputs as
     * fields, which getContentView and initData read later.
     */
    public static void showFragment(BaseActivity activity, BaseFragment parentFragment, int requestCode,
        DeviceData device, List<DeviceSettingsFragment.Language> lstLang, DeviceSettingsFragment.Language currLang) {
        DeviceSetEtcLanguageFragment fragment = (DeviceSetEtcLanguageFragment)
            activity.getSupportFragmentManager().findFragmentByTag("DeviceSetEtcLanguageFragment");
        if (fragment == null) {
            fragment = new DeviceSetEtcLanguageFragment();
        }

        fragment.mParentActivity = activity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mDevice = device;
        fragment.mLstSupportLang = lstLang;
        fragment.mCurrLang = currLang;
        BaseFragment.showFragment(activity, R.id.top_content_container, fragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_set_voice_language, null, false);

        mRvLanguageList = rootView.findViewById(R.id.language_list);
        mRvLanguageList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built before initData, which fills it.
        mAdptLanguageList = new SelectLanguageAdapter(mParentActivity, mParentFragment, this, mDevice);
        mRvLanguageList.setAdapter(mAdptLanguageList);

        initAppBar();
        initData();

        return rootView;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result here is always -1, with no comparison of the old and new language.
                if (mRequestCode > 0) {
                    mParentFragment.onFragmentResult(mRequestCode, -1, null);
                }
                closeFragment();
            }
        });
        setAppBarTitle(getString(R.string.APP_BAR_TITLE_43_1));
        setVisibleAppBarShadow(true);
    }

    private void initData() {
        // Sorts the caller's list in place, ascending by v, so v values 3, 1, 2 become 1, 2, 3,
        // and the caller sees this order too. mLstSupportLang must not be null.
        Collections.sort(mLstSupportLang, new Comparator<DeviceSettingsFragment.Language>() {
            @Override
            public int compare(DeviceSettingsFragment.Language o1, DeviceSettingsFragment.Language o2) {
                return Integer.compare(o1.v, o2.v);
            }
        });
        mAdptLanguageList.setData(mLstSupportLang);
        mAdptLanguageList.selectItem(mCurrLang);
        mAdptLanguageList.notifyDataSetChanged();
    }
}
