/*
 * Supplies the nine pages of the other door lock registration flow, on the same base adapter as
 * the eight-page variant. Two opening pages replace that variant's single first page, so each
 * shared page sits one position later. For example, the code scan page is at position 3 with page
 * number 4 here, against position 2 and page 3 there.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;

public class RegistrationSmartDoorlockPageAdapter extends RegistrationSmartDoorlockPageAdapterBase{

    public RegistrationSmartDoorlockPageAdapter(BaseActivity aParentActivity, BaseFragment aOwnerFragment, FragmentManager fragmentManager, RegSmartDoorlockFragment pagerFragment)
    {
        // aOwnerFragment is not stored, so mOwnerFragment stays null for this adapter; none of its
        // pages takes it.
        super(aParentActivity, fragmentManager, pagerFragment);
        // Nine pages, positions 0 to 8; getLastPage returns 8.
        mPageCount = 9;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // Page numbers are one-based, so position 8 gives page 9 titled "9"; any other position
        // returns null.
        switch (position)
        {
            case 0: f = RegSmartDoorlockP0_1Fragment.newInstance(mPagerFragment, 1, "1");   break;  // 0. 서버 업데이트 확인
            case 1: f = RegSmartDoorlockP0_2Fragment.newInstance(mPagerFragment, 2, "2");   break;  // 0-2. 도어락 BT 검색
            case 2: f = RegSmartDoorlockP1Fragment.newInstance(mPagerFragment, 3, "3");     break;  // 1. 옷리기
            case 3: f = RegSmartDoorlockPXCodeFragment.newInstance(mParentActivity, mPagerFragment, 4, "4");break;  // 2. QR 코드 인식
            case 4: f = RegSmartDoorlockP2Fragment.newInstance(mPagerFragment, 5, "5");     break;  // 3. 옷리기2
            case 5: f = RegSmartDoorlockP3Fragment.newInstance(mPagerFragment, 6, "6");     break;  // 4. 등록 모드로 진입
            case 6: f = RegSmartDoorlockP4Fragment.newInstance(mPagerFragment, 7, "7");      break;  // 10초 카운트 팝업
            case 7: f = RegSmartDoorlockP5Fragment.newInstance(mParentActivity, mPagerFragment, 8, "8");     break;  // 5. 등록 진행 중 (QR 코드 인식)
            case 8: f = RegSmartDoorlockP6Fragment.newInstance(mParentActivity, mPagerFragment, 9, "9");  break;  // 등록 완료
        }

        return f;
    }
}
