/*
 * Shared base for the door lock pager adapters: it holds the page count set by each subclass and
 * tracks which page fragments currently exist. instantiateItem and destroyItem keep a
 * position-to-fragment map in step with the pager, so getRegisteredFragment returns a live
 * fragment or null.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;

abstract class RegistrationSmartDoorlockPageAdapterBase extends FragmentStatePagerAdapter
{
    protected SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    protected int   mPageCount;
    protected BaseActivity mParentActivity;
    protected BaseFragment mOwnerFragment;
    protected RegSmartDoorlockFragment  mPagerFragment;

    public RegistrationSmartDoorlockPageAdapterBase(BaseActivity parent, FragmentManager fm, RegSmartDoorlockFragment pagerFragment)
    {
        super(fm);
        mParentActivity = parent;
        mPagerFragment = pagerFragment;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The superclass may return an already existing fragment rather than a new one; either way
        // it is recorded for this position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removed before the superclass destroys it, so getRegisteredFragment does not hand out a
        // fragment the pager has dropped.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    public int getLastPage() {
        // Index of the last page, for example 8 for nine pages; a zero count gives 0 rather than
        // -1.
        return (mPageCount > 0) ? mPageCount - 1 : 0;
    }
}
