/*
 * Shows the outcome of a smart hub bridge registration as three device status blocks joined by two
 * lines, with a subtitle, a description and one button, all chosen from a type and an error code.
 * showFragment reuses the fragment found under its tag or makes a new one, sets the parent
 * activity, parent fragment, request code, type and error code on it, then passes it to
 * BaseFragment.showFragment. getContentView finds the views and builds the app bar from mType.
 * onActivityCreated then wires the button and calls updateState, which needs those views. The
 * button either finishes the activity or reports back to the parent fragment, depending on the
 * type.
 */
package com.alneza.smartliving.ui.newdeivce.hub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving3.R;

public class RegSmartHubBridgeCompletedFlagment extends BaseFragment {
    private TextView mTvDesc;
    /**
     * Picks the app bar style, the painted states and the button action. Types 1 to 4 each have
     * their own branch in updateState; 0 and any other value fall to its last branch.
     */
    public int mType = 0;
    /**
     * Read only when mType is 3 or 4; other types ignore it.
     */
    public int mErrorCode = 0;
    private Button mBtnOk;
    private TextView mTvSubtitle;
    private ConstraintLayout mClDevice1State;
    private TextView mTvDevice1StateText;
    private ConstraintLayout mClDevice2State;
    private ConstraintLayout mClDevice3State;
    private TextView mTvDevice3StateText;
    private ImageView mIvLeftLine;
    private ImageView mIvRightLine;
    private ImageView mIvLeftLineImage;
    private ImageView mIvRightLineImage;

    /**
     * Values are set straight on the instance fields, not in a Bundle, and must be set before the
     * view is built, because getContentView already reads mType through initAppBar.
     */
    public  static void showFragment(BaseActivity baseActivity, int containerViewId, BaseFragment parentFragment, int requestCode, int type, int errorCode) {
        RegSmartHubBridgeCompletedFlagment fragment = (RegSmartHubBridgeCompletedFlagment) baseActivity.getSupportFragmentManager().findFragmentByTag("RegSmartHubBridgeCompletedFlagment");
        if (fragment == null) {
            fragment = new RegSmartHubBridgeCompletedFlagment();
        }
        fragment.mParentActivity = baseActivity;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mType = type;
        fragment.mErrorCode = errorCode;
        BaseFragment.showFragment(baseActivity, containerViewId, fragment, false);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, so the fragment manager adds the view to the
        // container.
        View root = inflater.inflate(R.layout.registration_smart_hub_bridge_completed, container, false);
        mClDevice1State =  root.findViewById(R.id.registration_smart_hub_p8_bridge_device1);
        mTvDevice1StateText = root.findViewById(R.id.registration_smart_hub_p8_bridge_device1_state);
        mIvLeftLine = root.findViewById(R.id.registration_smart_hub_p8_bridge_left_line_bg);
        mIvLeftLineImage = root.findViewById(R.id.registration_smart_hub_p8_bridge_left_line_image);
        mClDevice2State = root.findViewById(R.id.registration_smart_hub_p8_bridge_device2);
        mIvRightLine = root.findViewById(R.id.registration_smart_hub_p8_bridge_right_line_bg);
        mIvRightLineImage = root.findViewById(R.id.registration_smart_hub_p8_bridge_right_line_image);
        mClDevice3State = root.findViewById(R.id.registration_smart_hub_p8_bridge_device3);
        mTvDevice3StateText = root.findViewById(R.id.registration_smart_hub_p8_bridge_device3_state);
        mBtnOk = root.findViewById(R.id.registration_smart_hub_p8_bridge_button);
        mTvSubtitle = root.findViewById(R.id.registration_smart_hub_p8_bridge_subtitle);
        mTvDesc = root.findViewById(R.id.registration_smart_hub_p8_bridge_desc);

        // Runs during view creation, so it sees the mType that showFragment set.
        initAppBar();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBtnOk.setOnClickListener(mOnClickCloseListener);

        // Runs here rather than in getContentView after every view field has been found; calling
        // it earlier would dereference null fields.
        updateState();
    }


    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        //set title
        setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_54_1));
        // Only type 0 gets a close button, which closes the parent fragment when there is one;
        // every other type shows a title only, leaving the bottom button as the way forward.
        if(mType == 0) {
            setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
            //set left button
            setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mParentFragment != null) {
                        mParentFragment.closeFragment();
                    }
                }
            });
        } else {
            setAppBarType(AppBar.AppBarType.L1_TITLE);
        }
    }

    private void updateState() {
        // Baseline for every type: device 1 good, left line good, device 2 good. Each branch below
        // sets the right side and may override this baseline; type 1, for example, keeps the good
        // left side and shows device 3 as bad.
        mClDevice1State.setBackgroundResource(R.drawable.hub_sensitivity_good);
        mTvDevice1StateText.setText(R.string.state_good);
        mIvLeftLine.setImageResource(R.drawable.hub_sensitivity_line_left_good);
        mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_5);
        mClDevice2State.setBackgroundResource(R.drawable.hub_sensitivity_good);

        if (mType == 1) {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_bad);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_8);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_bad);
            mTvDevice3StateText.setText(R.string.state_bad);
            mBtnOk.setText(R.string.confirm);
            mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle1);
            mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc1);

        } else if (mType == 2) {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_good);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_6);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_good);
            mTvDevice3StateText.setText(R.string.state_good);
            mBtnOk.setText(R.string.confirm);
            mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle1);
            mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc2);

        } else if (mType == 3) {
            // Error codes 17 and 20 draw the same picture as type 4, with device 1 failed and the
            // rest normal. The description then differs: 17 gives desc4 and 20 gives desc3.
            if (mErrorCode == 17 || mErrorCode == 20) {
                mClDevice1State.setBackgroundResource(R.drawable.hub_sensitivity_failure);
                mTvDevice1StateText.setText(R.string.state_failure);
                mIvLeftLine.setImageResource(R.drawable.hub_sensitivity_line_left_normal);
                mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_3);
                mClDevice2State.setBackgroundResource(R.drawable.hub_sensitivity_normal);
                mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_normal);
                mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_4);
                mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_normal);
                // Cleared rather than left alone, so device 3 shows no state word next to the
                // normal background.
                mTvDevice3StateText.setText("");
                mBtnOk.setText(R.string.reconnect);
                mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle0);
                if(mErrorCode == 17){
                    mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc4);
                }else{
                    mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc3);
                }
            } else {
                // Any other error code keeps the good left side and marks device 3 as failed.
                mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_failure);
                mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_10);
                mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_failure);
                mTvDevice3StateText.setText(R.string.state_failure);
                mBtnOk.setText(R.string.reconnect);
                mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle0);

                // desc0 is the fallback. Error 0 swaps in desc4, and codes 2, 6, 7, 8 and 9 swap
                // in desc3. Error 5 matches no case, so it keeps desc0.
                String desc = getString(R.string.registration_smart_hub_p8_bridge_desc0);
                switch (mErrorCode) {
                    case 0:
                        desc = getString(R.string.registration_smart_hub_p8_bridge_desc4);
                        break;
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        desc = getString(R.string.registration_smart_hub_p8_bridge_desc3);
                        break;
                }
                mTvDesc.setText(desc);
            }
        } else if (mType == 4) {
            mClDevice1State.setBackgroundResource(R.drawable.hub_sensitivity_failure);
            mTvDevice1StateText.setText(R.string.state_failure);
            mIvLeftLine.setImageResource(R.drawable.hub_sensitivity_line_left_normal);
            mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_3);
            mClDevice2State.setBackgroundResource(R.drawable.hub_sensitivity_normal);
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_normal);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_4);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_normal);
            mTvDevice3StateText.setText("");
            mBtnOk.setText(R.string.reconnect);
            mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle0);

            // Error 1 and error 4 each have their own text. Any other code, 0 included, shows
            // desc0.
            if (mErrorCode == 1) {
                mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_aa_01);
            } else if (mErrorCode == 4) {
                mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_aa_04);
            } else {
                mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc0);
            }

        } else {
            // Reached for type 0 and any value outside 1 to 4. Device 3 shows failure with desc3,
            // on top of the good left side set above.
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_failure);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_10);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_failure);
            mTvDevice3StateText.setText(R.string.state_failure);
            mBtnOk.setText(R.string.reconnect);
            mTvSubtitle.setText(R.string.registration_smart_hub_p8_bridge_subtitle0);
            mTvDesc.setText(R.string.registration_smart_hub_p8_bridge_desc3);
        }
    }
    
    /**
     * Types 1 and 2 close the whole activity. The other types return result code 1 with null data
     * to the parent fragment and then close this fragment, but only when mRequestCode is above 0;
     * with 0 or less, a tap does nothing.
     */
    private View.OnClickListener mOnClickCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View root) {
            if (mType == 1 || mType == 2) {
                finishActivity();
            } else {
                if (mRequestCode > 0) {
                    mParentFragment.onFragmentResult(mRequestCode, 1, null);
                    closeFragment();
                }
            }
        }
    };

  
    /**
     * Any exception from finishing the parent activity is caught and dropped, so the tap leaves
     * the screen as it is instead of crashing.
     */
    private void finishActivity() {
        try {
            getParentActivity().finish();
        } catch (Exception ignore) {

        }
    }

    /**
     * Closes the parent fragment when one is set, and returns true in every case, including when
     * there is no parent fragment.
     */
    @Override
    public boolean onBackPressed() {
        if (mParentFragment != null) {
            mParentFragment.closeFragment();
        }
        return true;
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }
}
