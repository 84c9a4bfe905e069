/*
 * Runs the sign-up flow. On create it registers a back-stack listener, shows JoinFragment in the
 * main container, and starts a background lookup of the new-user registration mode. That lookup
 * stores the mode and URL in SMManager and sets the static ID_VERIFICATION_MODE and URL_INFO,
 * which other classes can read without an activity reference. The static mIsAliveJoinFragment flag
 * is set through setAliveJoinFragment, called by JoinFragment.showFragment, and it steers both
 * onBackPressed and gotoMain. The listener keeps focus on the top back-stack fragment and brings
 * the other-fragment container forward whenever that top fragment is not a JoinFragment.
 */
package com.alneza.smartliving.ui.join;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.alneza.smartliving.awsutil.AWSDynamoDBHelper;
import com.alneza.smartliving.awsutil.SMManager;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving3.R;

import java.util.List;

/**
 * 회원가입 메인
 *
 */

public class JoinActivity extends BaseActivity {
    public final static int FRAGMENT_MAIN = R.id.main_fragment;
    public final static int FRAGMENT_OTHER = R.id.other_fragment;

    /**
     * Stays SMS until the background lookup finishes and replaces it.
     */
    public static VerificationMode ID_VERIFICATION_MODE = VerificationMode.SMS;
    /**
     * Only assigned when the fetched mode is not SMS, so it stays null while SMS is in use.
     */
    public static String URL_INFO;

    public enum VerificationMode {
        NICE, SMS, NICE_TEST
    }


    private AWSDynamoDBHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "";

        init();

        // The DynamoDB query runs off the UI thread, and the statics are updated later in
        // onPostExecute.
        new GetNewUserRegistrationMode().execute();
    }

    private void init() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(mBackStackChangedListener);
        JoinFragment.showFragment(JoinActivity.this);

    }

    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener
            = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            try {
                FragmentManager fm = getSupportFragmentManager();

                int stackCount = fm.getBackStackEntryCount();
                int index = stackCount - 1;

                // Walks from the top entry down, so only the top fragment gets focus; with 3
                // entries, index 2 gets true and entries 1 and 0 get false. Entries whose fragment
                // cannot be found by tag are skipped.
                for (int i = index; i >= 0; i--) {
                    FragmentManager.BackStackEntry stackEntry = fm.getBackStackEntryAt(i);

                    BaseFragment bf = (BaseFragment) fm.findFragmentByTag(stackEntry.getName());
                    if (bf == null)
                        continue;

                    if (i == index) {
                        // 최상위가 가입 화면이 아니면 다른 프래그먼트 영역을 앞으로 가져온다
                        if (!(bf instanceof JoinFragment) && mContentContainer.getChildAt(mContentContainer.getChildCount() - 1).getId() != FRAGMENT_OTHER) {
                            mContentContainer.bringChildToFront(findViewById(FRAGMENT_OTHER));
                        }
                        bf.setFocusChange(true);
                    } else {
                        bf.setFocusChange(false);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Static, so the value is shared by every instance of the activity in the process rather than
     * held per instance.
     */
    private static boolean mIsAliveJoinFragment = false;

    public void setAliveJoinFragment() {
        mIsAliveJoinFragment = true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getSupportFragmentManager();

        // An empty stack closes the activity. With a single entry while the join screen is alive,
        // a JoinFragment entry closes the activity, and any other entry re-shows JoinFragment,
        // which clears the stack first.
        if (fm.getBackStackEntryCount() == 0) {
            finish();
            return;
        } else if (fm.getBackStackEntryCount() == 1 && mIsAliveJoinFragment == true) {
            String tag = fm.getBackStackEntryAt(0).getName();
            if (tag.startsWith("JoinFragment")) {
                mIsAliveJoinFragment = false;
                finish();
                return;
            } else {
                JoinFragment.showFragment(JoinActivity.this);
                return;
            }
        } else {
            //fragment backPressed 우선 처리
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            BaseFragment topFragment = (BaseFragment) fm.findFragmentByTag(tag);

            // The top fragment handles back first; the stack is popped only when it returns false.
            if (!topFragment.onBackPressed()) {
                fm.popBackStackImmediate();
            }
        }
    }

    @Override
    public void gotoMain() {
        FragmentManager fm = this.getSupportFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        // Scans the back stack from the top for the "JoinFragment" entry while entryTag remembers
        // the entry just above it, and popping that entry inclusively leaves JoinFragment on top.
        // For the stack [JoinFragment, A, B], i=2 sets entryTag to B, i=1 sets it to A, and at i=0
        // popping A inclusive removes A and B. If JoinFragment is already on top, entryTag is null
        // and nothing is popped.
        if (mIsAliveJoinFragment) {
            String tag = null;
            Fragment f = fm.findFragmentByTag("JoinFragment");
            if (f != null && f instanceof JoinFragment) {
                boolean removed = false;
                String entryTag = null;
                tag = null;
                for (int i = entryCount - 1; i >= 0; i--) {
                    tag = fm.getBackStackEntryAt(i).getName();
                    if ("JoinFragment".equals(tag)) {
                        if (entryTag != null)
                            fm.popBackStackImmediate(entryTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        removed = true;
                        break;
                    }
                    entryTag = tag;
                }
                if (removed == true)
                    return;
            }
            // Reached when no JoinFragment is found, either in the fragment manager or in the back
            // stack.
            JoinFragment.showFragment(JoinActivity.this);
        } else {
            finish();
        }
    }

    private class GetNewUserRegistrationMode extends AsyncTask<Void, Void, List<Document>> {

        @Override
        protected List<Document> doInBackground(Void... voids) {
            // The helper is created lazily on the background thread and then reused by later runs.
            if (helper == null) {
                helper = new AWSDynamoDBHelper();
                helper.initProvider(getApplicationContext());
            }

            return helper.getNewUserMode();
        }

        @Override
        protected void onPostExecute(List<Document> list) {

            if (list != null) {
                // Only the first returned document is used, and its MODE and URL fields are read
                // as strings.
                if (list.size() > 0) {
                    Document parsedDocument = list.get(0);
                    String strMode = parsedDocument.get("MODE").asString();
                    String strUrl = parsedDocument.get("URL").asString();

                    SMManager aSMManager = SMManager.getInstance(getApplicationContext());
                    aSMManager.setNewUserMode(strMode);
                    aSMManager.setURL(strUrl);

                    // The match ignores case. Every other value, including "NICE_TEST", maps to
                    // NICE and stores the URL.
                    if (strMode.equalsIgnoreCase("SMS")) {
                        JoinActivity.ID_VERIFICATION_MODE = VerificationMode.SMS;
                    } else {
                        JoinActivity.ID_VERIFICATION_MODE = VerificationMode.NICE;
                        JoinActivity.URL_INFO = strUrl;
                    }
                }
            }
        }
    }
}
