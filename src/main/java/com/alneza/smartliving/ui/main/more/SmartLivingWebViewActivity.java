package com.alneza.smartliving.ui.main.more;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving3.R;

/**
 * Shows one web page in SmartlivingWebViewFragment. Extras: "LINK" the URL, and the title as
 * "TITLE" (string resource id) or "TITLE_STR" (text); the fragment prefers "TITLE".
 */
public class SmartLivingWebViewActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = "SmartlivingWebViewFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "";

        init();
    }

    private void init() {
        Intent intent = getIntent();

        SmartlivingWebViewFragment fragment = new SmartlivingWebViewFragment();
        fragment.mParentActivity = this;
        fragment.TITLE = intent.getIntExtra("TITLE", 0);
        fragment.TITLE_STR = intent.getStringExtra("TITLE_STR");
        fragment.URL = intent.getStringExtra("LINK");
        fragment.mFragmentTag = FRAGMENT_TAG;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, fragment, FRAGMENT_TAG)
                .commit();
    }

    /**
     * The fragment walks the page history and finishes this activity when there is none, so its
     * return value is not used.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof BaseFragment) {
            ((BaseFragment) f).onBackPressed();
        } else {
            finish();
        }
    }
}
