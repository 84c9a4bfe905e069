/*
 * Gates entry to the main screen behind a four-digit PIN typed on a NumberKeyboardView. When the
 * app lock type is 2, fingerprint authentication through FingerprintManagerCompat runs alongside
 * it, using a cipher from CommonInfo. On a correct PIN or a matching fingerprint, the current time
 * is stored with CommonInfo.setShadow and gotoMain runs 50 ms later on the handler from
 * getBackgroundHandler. A wrong PIN or a failed fingerprint shows a guide message and enables the
 * icon. mRunningAuth and mCancellationSignal tie fingerprint listening to the lifecycle: onPause
 * cancels it, and onResume restarts it only when nothing is running.
 */
package com.alneza.smartliving.ui.main;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.NumberKeyboardView;
import com.alneza.smartliving3.R;

import javax.crypto.Cipher;

public class ScreenLockFragment extends BaseFragment
{
    private ImageView mIvIcon;
    private RelativeLayout mRlImage;
    private TextView mTvMessage;

    private ImageView mIvPincode1;
    private ImageView mIvPincode2;
    private ImageView mIvPincode3;
    private ImageView mIvPincode4;

    /**
     * The characters typed so far. Its length drives the four dots, and it is reset to empty by
     * initUI and after a wrong PIN.
     */
    private String mInputText = "";
    private NumberKeyboardView mKeyboard;

    public static void showFragment(BaseActivity parentActivity)
    {
        // An instance already registered under this tag is reused instead of creating a second
        // one; the parent activity is reassigned in both cases.
        ScreenLockFragment fragmentView = (ScreenLockFragment)(parentActivity.getSupportFragmentManager().findFragmentByTag("ScreenLockFragment"));

        if(fragmentView == null)
        {
            fragmentView = new ScreenLockFragment();
        }

        fragmentView.mParentActivity = parentActivity;
        BaseFragment.showFragment(parentActivity, R.id.other_fragment, fragmentView, false);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initAppBar();

        View contentView = inflater.inflate(R.layout.fragment_screen_lock, null, false);

        mRlImage = (RelativeLayout) contentView.findViewById(R.id.screen_lock_icon_base);
        mIvIcon = (ImageView) contentView.findViewById(R.id.screen_lock_icon);
        mTvMessage = (TextView) contentView.findViewById(R.id.screen_lock_message);

        mIvPincode1 = (ImageView) contentView.findViewById(R.id.screen_lock_pincode_1);
        mIvPincode2 = (ImageView) contentView.findViewById(R.id.screen_lock_pincode_2);
        mIvPincode3 = (ImageView) contentView.findViewById(R.id.screen_lock_pincode_3);
        mIvPincode4 = (ImageView) contentView.findViewById(R.id.screen_lock_pincode_4);

        mKeyboard = (NumberKeyboardView) contentView.findViewById(R.id.screen_lock_keyboard);

        initUI();
        // Fingerprint authentication can start here, during view creation. startAuth then sets
        // mRunningAuth, so the following onResume does not start it a second time.
        initData();

        return contentView;
    }

    private void initAppBar()
    {
        /*
         * 초기 상태값을 설정해야 한다.
         */
        setVisibleAppBar(false);
    }

    private void initUI()
    {
        getBackgroundHandler();

        // lock type 2: fingerprint
        if(SmartLivingApplication.getSettings().getAppLockType() == 2)
        {
            mRlImage.setVisibility(View.VISIBLE);
            mIvIcon.setVisibility(View.VISIBLE);
            // For fingerprint lock the icon is shown but disabled; the failure callbacks enable it
            // and success disables it again.
            mIvIcon.setEnabled(false);
        }
        else
        {
            mRlImage.setVisibility(View.INVISIBLE);
        }

        mInputText = "";
        updatePincodUI(0);

        mKeyboard.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // The OK key is hidden because the PIN is checked as soon as the fourth character arrives.
        mKeyboard.setVisibleOk(View.INVISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(SmartLivingApplication.getSettings().getAppLockType() == 2)
        {
            // For fingerprint lock, the icon hidden here reappears only when a PIN check or a
            // fingerprint callback sets it visible.
            mIvIcon.setVisibility(View.GONE);
        }

        // Prevents a second authenticate call while one is already listening. onPause clears the
        // flag, so each resume after a pause starts a new one.
        if(!mRunningAuth)
        {
            initData();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(mCancellationSignal != null)
        {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }

        mRunningAuth = false;
    }

    NumberKeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new NumberKeyboardView.OnKeyboardActionListener()
    {
        @Override
        public void onKey(int keyCode)
        {
            // Key code -4 is ignored. Key code -5 removes the last character and does nothing on
            // empty input. Any other code is appended as the character with that value, so 49
            // appends '1'.
            if(keyCode == -4)
            {
                return;
            }

            if(keyCode == -5)
            {
                String str = mInputText;

                if(str.length() <= 0)
                {
                    return;
                }

                mInputText = str.substring(0, str.length() - 1);
            }
            else
            {
                mInputText = mInputText + Character.toString((char) keyCode);
            }

            onTextChanged(mInputText, mInputText.length());
        }
    };

    private void onTextChanged(final String input, int len)
    {
        updatePincodUI(len);

        // Only the transition to exactly four characters triggers a check. The check uses the
        // four-character string captured now, even if another key arrives during the delay.
        if(len == 4)
        {
            getBackgroundHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(SmartLivingApplication.getSettings().checkAappLockPincode(input))
                    {
                        // Records the time of the successful unlock, the same step the fingerprint
                        // success path takes.
                        CommonInfo.setShadow("" + System.currentTimeMillis());
                        getParentActivity().gotoMain();
                    }
                    else
                    {
                        mTvMessage.setText(R.string.GUIDE_TEXT_47_3);
                        mIvIcon.setVisibility(View.VISIBLE);
                        mIvIcon.setEnabled(true);

                        // A wrong PIN clears the input and all four dots so the user can start
                        // again.
                        mInputText = "";
                        updatePincodUI(0);
                    }
                }
            }, 50);
        }
    }

    private FingerprintManagerCompat           mFingerprintManager;
    private KeyguardManager mKeyguardManager;

    /**
     * Fingerprint auth starts only for lock type 2, when CommonInfo reports it available and
     * USE_FINGERPRINT is granted. Otherwise it returns silently and the PIN remains the only way
     * in.
     */
    private void initData()
    {
        if(SmartLivingApplication.getSettings().getAppLockType() != 2)
        {
            return;
        }

        mFingerprintManager = getFingerprintManager();
        mKeyguardManager = (KeyguardManager)mParentActivity.getSystemService(Context.KEYGUARD_SERVICE);

        if(CommonInfo.isAvailableFingerprintAuth(mParentActivity))
        {
            if (ActivityCompat.checkSelfPermission(mParentActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            // The key is generated before the cipher is requested. A null cipher skips
            // authentication and leaves only the PIN.
            CommonInfo.generateKey();
            Cipher cipher = CommonInfo.getCipher();

            if(cipher != null)
            {
                mCryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                startAuth(mFingerprintManager, mCryptoObject);
            }
        }
    }

    private FingerprintManagerCompat getFingerprintManager()
    {
        // Created once and reused on later initData calls.
        if(mFingerprintManager == null)
        {
            mFingerprintManager = FingerprintManagerCompat.from(mParentActivity);
        }

        return mFingerprintManager;
    }

    private FingerprintManagerCompat.CryptoObject                  mCryptoObject;
    private                                        CancellationSignal                               mCancellationSignal;

    public void startAuth(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject)
    {
        // Each call replaces the previous signal, which is the one onPause cancels. mRunningAuth
        // becomes true only after the permission check passes.
        mCancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(mParentActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        mRunningAuth = true;
        manager.authenticate(cryptoObject, 0, mCancellationSignal, mAuthenticationCb, null);
    }

    private boolean mRunningAuth = false;

    private FingerprintManagerCompat.AuthenticationCallback        mAuthenticationCb       = new FingerprintManagerCompat.AuthenticationCallback()
    {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString)
        {
            super.onAuthenticationError(errMsgId, errString);
            // After an error the framework ends this authentication, so only the PIN works until a
            // pause and resume starts a new one.
            mTvMessage.setText(R.string.GUIDE_TEXT_47_3);
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setEnabled(true);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
        {
            super.onAuthenticationHelp(helpMsgId, helpString);
            mTvMessage.setText(R.string.GUIDE_TEXT_47_3);
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setEnabled(true);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
        {
            super.onAuthenticationSucceeded(result);

            // Success records the unlock time like the PIN path, disables the icon and opens the
            // main screen after 50 ms.
            CommonInfo.setShadow("" + System.currentTimeMillis());

            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setEnabled(false);

            getBackgroundHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getParentActivity().gotoMain();
                }
            }, 50);
        }

        @Override
        public void onAuthenticationFailed()
        {
            super.onAuthenticationFailed();
            // A finger that does not match lands here; listening goes on, so another try needs no
            // restart.
            mTvMessage.setText(R.string.GUIDE_TEXT_47_3);
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setEnabled(true);
        }
    };

    /**
     * Enables the first len dots and disables the rest: len 2 enables dots 1 and 2 and leaves 3
     * and 4 disabled, while any len of 4 or more enables all four.
     */
    private void updatePincodUI(int len)
    {
        mIvPincode1.setEnabled(false);
        mIvPincode2.setEnabled(false);
        mIvPincode3.setEnabled(false);
        mIvPincode4.setEnabled(false);

        if(len > 0)
        {
            mIvPincode1.setEnabled(true);
        }

        if(len > 1)
        {
            mIvPincode2.setEnabled(true);
        }

        if(len > 2)
        {
            mIvPincode3.setEnabled(true);
        }

        if(len > 3)
        {
            mIvPincode4.setEnabled(true);
        }
    }

    @Override
    protected boolean isStaticFragment()
    {
        return true;
    }
}
