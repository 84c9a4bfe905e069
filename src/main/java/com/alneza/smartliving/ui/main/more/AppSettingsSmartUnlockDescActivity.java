package com.alneza.smartliving.ui.main.more;

import android.os.Bundle;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving3.R;

/**
 * Shows the smart unlock description pages. The fragment finishes this activity from its close
 * and confirm buttons; back finishes it too, since the fragment is not on the back stack.
 */
public class AppSettingsSmartUnlockDescActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "";

        init();
    }

    private void init() {
        AppSettingsSmartUnlockDescFragment restored = (AppSettingsSmartUnlockDescFragment) getSupportFragmentManager()
                .findFragmentByTag(AppSettingsSmartUnlockDescFragment.class.getSimpleName());
        if (restored != null) {
            restored.mParentActivity = this;
            restored.mFragmentTag = AppSettingsSmartUnlockDescFragment.class.getSimpleName();
            return;
        }

        AppSettingsSmartUnlockDescFragment fragment = new AppSettingsSmartUnlockDescFragment();
        fragment.mParentActivity = this;
        fragment.mFragmentTag = AppSettingsSmartUnlockDescFragment.class.getSimpleName();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_fragment, fragment, fragment.mFragmentTag)
                .commit();
    }
}
