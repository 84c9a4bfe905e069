/*
 * Holds the state shared by the mini-lock pager adapters: a page count that subclasses set, the
 * pager fragment and activity handed to each page, and a position-keyed map of the pages the pager
 * currently has instantiated.
 */
package com.alneza.smartliving.ui.newdeivce.lock;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alneza.smartliving.commonui.activity.BaseActivity;

abstract class RegistrationSmartLockMiniLockPageAdapterBase extends FragmentStatePagerAdapter {
	
	protected int mPageCount = 0;
	protected RegSmartLockMiniLockFragment mPagerFragment = null;
	protected BaseActivity mParentActivity = null;
	
	/**
	 * Filled in instantiateItem and emptied in destroyItem, so it holds only pages the pager keeps
	 * alive.
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public RegistrationSmartLockMiniLockPageAdapterBase(BaseActivity parentActivity, FragmentManager fm, RegSmartLockMiniLockFragment pagerFragment) {
		super(fm);
		mParentActivity = parentActivity;
		mPagerFragment = pagerFragment;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
	public Fragment getRegisteredFragment(int position) {
		// Returns null when no page at that position is currently instantiated.
		return registeredFragments.get(position);
	}
	
	@Override
	public int getCount() {
		return mPageCount;
	}

    public int getLastPage() {
        // Index of the final page, e.g. 4 for a count of 5; a count of 0 gives 0, not -1.
        return mPageCount > 0 ? mPageCount - 1 : 0;
    }
}
