/*
 * Hosts the app's fragments and runs its start-up work. onCreate registers the activity with the
 * application, then init starts the Firebase token fetch, loads key and group data, creates
 * default secure keys, starts the background service, attaches the back stack listener and shows
 * the intro fragment. Back stack entry names double as fragment tags, and the listener, gotoMain
 * and onBackPressed all look fragments up that way. A new token is registered with the server at
 * once when mInitialized is true; otherwise registration waits for gotoMain through mUpdatedFcm.
 */
package com.alneza.smartliving.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.ServiceActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.FcmHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.sec.SKData;
import com.alneza.smartliving.nprotocol.sec.SecureProtocolUtils;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.intro.IntroFragment;
import com.alneza.smartliving.ui.main.MainFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.Collection;

public class MainActivity extends ServiceActivity {
    public static final int FRAGMENT_MAIN = R.id.main_fragment;
    public static final int FRAGMENT_OTHER = R.id.other_fragment;

    /**
     * Read by the token listener to decide whether to register the token now; this class never
     * sets it.
     */
    public static boolean mInitialized = false;
    /**
     * Static, so once setAliveMainFragment has run it stays true across activity instances;
     * onBackPressed uses it to keep the main fragment from being popped away.
     */
    private static boolean mIsAliveMainFragment = false;

    private Settings settings;
    /**
     * Set when a token arrived before mInitialized was true, which tells gotoMain to register it;
     * cleared when registration succeeds.
     */
    private boolean mUpdatedFcm = false;
    /**
     * Non-null while a registration request is in flight.
     */
    private FcmHandler mFcmHandler;

    /**
     * Runs after every back stack change and walks the entries from top to bottom, finding each
     * fragment by its entry name. The top fragment gets focus and the rest lose it. A top
     * MainFragment with no current tab (index below zero) is initialized. For any other top
     * fragment, the other_fragment container is brought in front of its siblings unless it is
     * already last. Any exception, including a fragment that is not a BaseFragment, ends the walk
     * silently.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
            int topIndex;

            try {
                FragmentManager fm = getSupportFragmentManager();
                BaseFragment fragment;

                topIndex = fm.getBackStackEntryCount() - 1;
                for (int i = topIndex; i >= 0; --i) {
                    fragment = (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());

                    if (fragment != null) {
                        if (i == topIndex) {
                            if (fragment instanceof MainFragment) {
                                MainFragment mainFm = (MainFragment) fragment;
                                if (mainFm.getCurrTabIndex() < 0) {
                                    mainFm.init();
                                }
                            } else if (mContentContainer.getChildAt(mContentContainer.getChildCount() - 1).getId() != R.id.other_fragment) {
                                mContentContainer.bringChildToFront(findViewById(R.id.other_fragment));
                            }
                            fragment.setFocusChange(true);
                        } else {
                            fragment.setFocusChange(false);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    //------------------------All Protocol request required------------------------------------------
    private boolean mIsStopped = true;
    private boolean mIsPaused = false;

    /**
     * Passed to the token refresh in requestFcm's error path; its name and parameter type match
     * requestFcm(String) in this class.
     */
    private Callback mRequestFcmCb = new Callback(this, "requestFcm", String.class);


    //----------------------------------UI Event Handler--------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "MainActivity";

        SmartLivingApplication.getApp().setMainActivity(this);

        settings = SmartLivingApplication.getSettings();
        init();
    }

    private void init() {
        // Init fire base
        FirebaseApp.initializeApp(getApplicationContext());

        // Init FCM
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // A failed fetch is dropped without retry. The token is always saved. If
                    // mInitialized is false, sending is deferred to gotoMain through mUpdatedFcm.
                    // If it is true but no stored account has a signToken, nothing is sent.
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        CommonInfo.setInstanceIdToken(getApplicationContext(), token);
                        if (mInitialized) {
                            AccountData accountData = CommonInfo.getAccountData(MainActivity.this);
                            if (null != accountData && null != accountData.signToken) {
                                requestFcm(token);
                            }
                        } else {
                            mUpdatedFcm = true;
                        }
                    }
                });

        // Keys must be loaded before initDefaultSecKey, which reads them.
        KeyManager.getInstance().load();
        GroupManager.getInstance().load();
        initDefaultSecKey();
        CommonInfo.setShownBle257Error(this, false);
        SmartLivingService.startService(this.getApplicationContext());
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

        IntroFragment.showFragment(this);
    }

    /**
     * For each stored key, builds the alias module_bdaddr + "SKr". Only when nothing is stored
     * under that alias does it generate a default key, place it in the keystore and save the
     * result through CommonInfo. Each key has its own try block, so one failure is logged and the
     * rest continue. A null or empty collection does nothing.
     */
    private void initDefaultSecKey() {
        Context context = SmartLivingApplication.getApp().getApplicationContext();
        Collection<KeyData> keyDatas = KeyManager.getInstance().getKeys();
        if (keyDatas != null && keyDatas.size() > 0) {
            for (KeyData keydata : keyDatas) {
                try {
                    String keyAlias = keydata.module_bdaddr + "SKr";
                    if (CommonInfo.getSecSK(context, keyAlias) == null) {
                        byte[] skBytes = SecureProtocolUtils.generateDefaultSK(context, keydata);
                        SKData skData = SecureProtocolUtils.storeSKToKeyStore(skBytes, keyAlias);
                        CommonInfo.setSecSK(getApplicationContext(), keyAlias, skData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // Permissions are rechecked on every resume, but only while the permission guide flag is
        // set.
        if (CommonInfo.getPermissionGuide(this)) {
            checkAllPermission();
        }

    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsStopped = true;
        // Any BLE scan stops whenever the activity is no longer visible.
        BleDeviceManager.getInstance().stopScan();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // Losing the service connection also stops the service itself.
        SmartLivingService.stopService(this.getApplicationContext());
    }
    //----------------------------------UI Event Handler--------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // User interaction

        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            //lock
            CommonInfo.LAST_TOUCH_TIMESTAMP = System.currentTimeMillis();
        }
        // Only a finger-up event, with the pointer index stripped by ACTION_MASK, updates
        // CommonInfo.LAST_TOUCH_TIMESTAMP above; every event is still passed on.
        return super.dispatchTouchEvent(ev);
    }
    //----------------------------Activity States------------------------------------

    public boolean isStopped() {
        return mIsStopped;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    //----------------------------Fragment callbacks-------------------------------------

    @Override
    public void gotoMain() {
        // A token that arrived before start-up finished is registered on the way to the main
        // screen.
        if (mUpdatedFcm == true) {
            requestFcm(CommonInfo.getInstanceIdToken(this));
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment mainFragment = fm.findFragmentByTag("MainFragment");

        // Walks the back stack from the top, and cleanStateTag ends up naming the entry just above
        // MainFragment. Popping it with flag 1 (inclusive) removes it and everything above,
        // leaving MainFragment on top. Example: Intro, MainFragment, A, B visits B, then A, then
        // finds MainFragment and pops A inclusive, removing A and B. If MainFragment is already on
        // top, nothing is popped. If MainFragment is not on the back stack, a new one is shown.
        if (mainFragment != null && mainFragment instanceof MainFragment) {
            String cleanStateTag = null;

            int entryCount = fm.getBackStackEntryCount();
            for (int i = entryCount - 1; i >= 0; --i) {
                String entryName = fm.getBackStackEntryAt(i).getName();
                if ("MainFragment".equals(entryName)) {
                    if (cleanStateTag != null) {
                        fm.popBackStackImmediate(cleanStateTag, 1);
                    }
                    ((MainFragment) mainFragment).init();
                    return;
                } else {
                    cleanStateTag = entryName;
                }
            }
        }

        MainFragment.showFragment(this);
        return;
    }

    public void gotoUpdate() {
        final String appPackageName = CommonInfo.getPackageName(this);

        String uri = "https://play.google.com/store/apps/details?id=";
        // Opens the app's store page by package name.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri + appPackageName)));
    }

    public void setAliveMainFragment() {
        mIsAliveMainFragment = true;
    }

    public static boolean isAliveMainFragment() {
        return mIsAliveMainFragment;
    }

    public void updateTabDotUI() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("MainFragment");
        if (fragment != null && fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateTabDotUI();
        }
    }

    /**
     * With an empty back stack the default handling runs. With a single entry, ScreenLockFragment
     * closes the activity. Once the main fragment has been alive, any other lone entry is replaced
     * by showing MainFragment instead of being popped. Otherwise the top fragment handles the
     * press first and is popped only when its onBackPressed returns false.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            if (fm.getBackStackEntryCount() == 1) {
                String entryName = fm.getBackStackEntryAt(0).getName();
                if ("ScreenLockFragment".equals(entryName)) {
                    finish();
                    return;
                } else {
                    // We should not let main fragment be disappeared.
                    if (isAliveMainFragment()) {
                        if (!"MainFragment".equals(entryName)) {
                            MainFragment.showFragment(this);
                            return;
                        }
                    }
                }
            }

            BaseFragment topFm = (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (topFm.onBackPressed() == false) {
                fm.popBackStackImmediate();
            }
        }
    }


    //---------------------------FCM-----------------------------------------------------

    public void requestFcm(String regid) {
        // Returns early only when a request is in flight and regid is non-null; in every other
        // case a new handler replaces any current one.
        if (mFcmHandler != null && regid != null) {
            return;
        }
        // Success clears the handler and the pending flag. An error clears the handler but keeps
        // mUpdatedFcm. When the server response reports an expired token, a token refresh is
        // requested with mRequestFcmCb and the same regid.
        mFcmHandler = new FcmHandler(this.getApplicationContext(), getSupportFragmentManager(), new NetworkProtocolHandlerReceiver() {
            public void onResultOk(NetworkProtocolHandler _res) {
                mFcmHandler = null;
                mUpdatedFcm = false;
            }

            public boolean onError(int err, NetworkProtocolHandler _res) {
                mFcmHandler = null;
                V2Res res = (V2Res) _res.m_res;
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(MainActivity.this.getApplicationContext(), getSupportFragmentManager(), mRequestFcmCb, regid);
                }
                return true;
            }
        });
        mFcmHandler.request(regid);
    }
}
