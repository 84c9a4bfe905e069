/*
 * Supplies a four-page lever-lock registration flow to a view pager: the shared base keeps the
 * page count and tracks live pages, while this subclass sets the count and builds each page by
 * index.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;

public class RegistrationSmartLockLeverLock2PageAdapter extends RegistrationSmartLockLeverLockPageAdapterBase {

	public RegistrationSmartLockLeverLock2PageAdapter(BaseActivity parentActivity, FragmentManager fm, RegSmartLockLeverLockFragment pagerFragment) {
		super(parentActivity, fm, pagerFragment);
		// getCount reports this value, so the pager asks getItem only for indexes 0 to 3.
		mPageCount = 4;
	}
	
	@Override
	public Fragment getItem(int pageIndex) {
		switch(pageIndex) {
        case 0:
        	// Each page is given its index plus one as page number and title, so index 0 becomes
        	// page 1.
        	return RegSmartLockLeverLockP0_3Fragment.newInstance(mParentActivity, mPagerFragment, 1, "1");
		case 1:
			return RegSmartLockLeverLockP1Fragment.newInstance(mPagerFragment, 2, "2");
		case 2:
			return RegSmartLockLeverLockPXCodeFragment.newInstance(mParentActivity, mPagerFragment, 3, "3");
		case 3:
			return RegSmartLockLeverLockP2Fragment.newInstance(mParentActivity, mPagerFragment, 4, "4");
        default:
			return null;
		}
	}
}
