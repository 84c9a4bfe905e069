/*
 * Supplies the eight pages of one door lock registration flow to a pager, built on the shared base
 * adapter. The constructor fixes the page count and keeps the owner fragment, and getItem creates
 * the fragment for each position, handing each page the pager fragment.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;

public class RegistrationSmartDoorlock2PageAdapter extends RegistrationSmartDoorlockPageAdapterBase{

    public RegistrationSmartDoorlock2PageAdapter(BaseActivity parentActivity, BaseFragment ownerFragment, FragmentManager fragmentManager, RegSmartDoorlockFragment pagerFragment)
    {
        super(parentActivity, fragmentManager, pagerFragment);
        // Only this subclass stores the owner fragment; the base constructor leaves mOwnerFragment
        // null, and only the page at position 0 receives it.
        mOwnerFragment = ownerFragment;
        // Must match the cases in getItem, positions 0 to 7; getCount returns this value and
        // getLastPage gives 7.
        mPageCount = 8;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // Each page gets a one-based page number and the same number as its title text. For
        // example, position 2 becomes page 3 titled "3". A position outside 0 to 7 leaves f null.
        switch (position)
        {
            case 0: f = RegSmartDoorlockP0_3Fragment.newInstance(mParentActivity, mOwnerFragment, mPagerFragment, 1, "1");       break;
            case 1: f = RegSmartDoorlockP1Fragment.newInstance(mPagerFragment, 2, "2");                                     break;  // 1. 옷리기
            case 2: f = RegSmartDoorlockPXCodeFragment.newInstance(mParentActivity, mPagerFragment, 3, "3");                break;  // 2. QR 코드 인식
            case 3: f = RegSmartDoorlockP2Fragment.newInstance(mPagerFragment, 4, "4");                                     break;  // 3. 옷리기2
            case 4: f = RegSmartDoorlockP3Fragment.newInstance(mPagerFragment, 5, "5");                                     break;  // 4. 등록 모드로 진입
            case 5: f = RegSmartDoorlockP4Fragment.newInstance(mPagerFragment, 6, "6");                                     break;  // 4-1. 10초 카운트 팝업
            case 6: f = RegSmartDoorlockP5Fragment.newInstance(mParentActivity, mPagerFragment, 7, "7");                     break;  // 5. 등록 진행 중 (QR 코드 인식)
            case 7: f = RegSmartDoorlockP6Fragment.newInstance(mParentActivity, mPagerFragment, 8, "8");                     break;  // 6. 등록 완료
        }

        return f;
    }
}
