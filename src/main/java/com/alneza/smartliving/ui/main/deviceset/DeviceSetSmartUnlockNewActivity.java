/*
 * Reads the optional "savedloc" position and "page" map type from the intent and hands them to
 * DeviceSetSmartUnlockNewFragment. It finishes once the fragment back stack becomes empty. Each
 * final touch release is stamped into CommonInfo.LAST_TOUCH_TIMESTAMP.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving3.R;

/*
 DeviceSetSmartUnlockNewActivity
 Hosts the smart unlock location map screen.
 */

public class DeviceSetSmartUnlockNewActivity extends BaseActivity
{
    /*************************************************
     *********** static values
     ************************************************/
    public static final int FRAGMENT_MAIN = R.id.main_fragment;
    public static final int FRAGMENT_OTHER = R.id.other_fragment;


    /*************************************************
     ********* life cycle / tools
     ************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TAG = "";

        init();
    }
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            try
            {
                // Runs on every back stack change, but only an empty stack, as after popping the
                // last entry, ends the activity; exceptions are dropped.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    finish();
            }
            catch(Exception e){}
        }
    };
    private void init()
    {
        LatLng latLng = null;
        int nMapType = 0;
        Intent intent = getIntent();
        // Without extras, the position stays null and the map type 0, the same values the
        // launching fragment stands for by omitting them.
        if(intent != null && intent.getExtras() != null)
        {
            latLng = (LatLng)intent.getExtras().get("savedloc");
            nMapType = intent.getIntExtra("page", nMapType);
        }
        DeviceSetSmartUnlockNewFragment.showFragment(DeviceSetSmartUnlockNewActivity.this, latLng, nMapType);
        // Registered after the wizard is shown: its clearing of a restored back stack must not
        // close the screen.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
    }
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event)
    {
        // ACTION_MASK strips the pointer index bits. Only the last finger's ACTION_UP matches, not
        // ACTION_POINTER_UP.
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
            CommonInfo.LAST_TOUCH_TIMESTAMP = System.currentTimeMillis();

        return super.dispatchTouchEvent(event);
    }
}
