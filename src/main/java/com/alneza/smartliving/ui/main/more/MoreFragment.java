/*
 * Builds a settings-style screen with a profile header, a login/logout button and four menu rows,
 * each with a badge dot. Account state comes from CommonInfo: updateUI reads it to fill in the
 * name, the photo and the button label, and updateDotUI copies stored per-row dot flags onto the
 * four dot views. Tapping a row opens its page and clears that row's stored dot. Tapping the
 * button while a sign token is held sends a sign-out request through SignOutHandler. If the server
 * reports an expired token, the token is refreshed and the request is sent again; on confirmation
 * the token is dropped and the parent activity restarts.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.netprotocol.v2.v2handler.SignOutHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignOutRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.ui.main.LoginFragment;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.io.File;

public class MoreFragment extends BaseFragment {

    /**
     * Request code handed to the profile editor; onFragmentResult matches it to redraw the header
     * when an edit succeeds.
     */
    final int REQCODE_EDIT_PROFILE = 201;

    private RelativeLayout mRlProfileBase;
    private ImageView mIvProfileUserPhoto;
    private TextView mTvProfileUserName;
    private TextView mTvLogin;

    private ImageView mIvItem01Dot;
    private ImageView mIvItem03Dot;
    private ImageView mIvItem04Dot;
    private ImageView mIvItem05Dot;
    /**
     * Number of dot slots, indices 0 to 3. Both updateDotUI and setVisibleDot use it as their
     * bound, so a new row with a dot needs this raised and a new branch in setVisibleDot.
     */
    private int mSettingsCount = 4;

    private View.OnClickListener mOnCLickEditProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // edit profile
            UserProfileFragment.showFragment(mParentActivity, MoreFragment.this, REQCODE_EDIT_PROFILE);
        }
    };

    /**
     * One button both signs in and signs out. A non-null signToken counts as signed in, the same
     * test updateUI uses to set the label, so the label and the action always agree.
     */
    private View.OnClickListener mOnClickLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountData accountData = CommonInfo.getAccountData(getContext());
            if(accountData != null && accountData.signToken != null) {
                requestSignOut();
            } else {
                LoginFragment.showFragment(getParentActivity());
            }
        }
    };

    private View.OnClickListener mOnClickItemsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dot index of the tapped row: rows 01, 03, 04 and 05 map to 0, 1, 2 and 3, the same
            // order setVisibleDot uses for the dot views.
            int targetPos = 0;
            switch (v.getId()){
                case R.id.more_item_01:
                    AppSettingsFragment.showFragment(mParentActivity, MoreFragment.this);
                    targetPos = 0;
                    break;
                case R.id.more_item_03:
                    Intent intent = new Intent(mParentActivity, SmartLivingWebViewActivity.class);
                    intent.putExtra("TITLE", R.string.COMPONET_TITLE_11_5);
                    intent.putExtra("LINK", "https://doorlock.example/livingstart");
                    startActivity(intent);
                    targetPos = 1;
                    break;
                case R.id.more_item_04:
                    SmartlivingAppInfoFragment.showFragment(mParentActivity, MoreFragment.this);
                    targetPos = 2;
                    break;
                case R.id.more_item_05:
                    intent = new Intent(mParentActivity, SmartLivingWebViewActivity.class);
                    intent.putExtra("TITLE", R.string.COMPONET_TITLE_11_7);
                    intent.putExtra("LINK", "https://doorlock.example/notice");
                    startActivity(intent);
                    targetPos = 3;
                    break;
            }
            // DotUI init
            CommonInfo.setSettingsDotVisible(getContext(), targetPos, false);
            // The stored flag is cleared first so that updateDotUI, which reads every flag back
            // from CommonInfo, hides the tapped row's dot while refreshing the others.
            updateDotUI();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the listeners can open pages and intents against the host. Because of the cast,
        // a host that is not a BaseActivity fails here with ClassCastException.
        mParentActivity = (BaseActivity) activity;

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen draws its own profile header, so the shared app bar is hidden and given no
        // title.
        setVisibleAppBar(false);
        setAppBarTitle(null);

        View root = inflater.inflate(R.layout.fragment_main_more, null, false);

        mRlProfileBase = (RelativeLayout) root.findViewById(R.id.more_profile_base);
        mRlProfileBase.setOnClickListener(mOnCLickEditProfileListener);

        mIvProfileUserPhoto = (ImageView) root.findViewById(R.id.more_profile_photo);
        mTvProfileUserName = (TextView) root.findViewById(R.id.more_profile_name);

        mTvLogin = (TextView)root.findViewById(R.id.more_login);
        mTvLogin.setOnClickListener(mOnClickLoginListener);

        mIvItem01Dot = (ImageView) root.findViewById(R.id.bottom_item_01_dot);
        mIvItem03Dot = (ImageView) root.findViewById(R.id.bottom_item_03_dot);
        mIvItem04Dot = (ImageView) root.findViewById(R.id.bottom_item_04_dot);
        mIvItem05Dot = (ImageView) root.findViewById(R.id.bottom_item_05_dot);
        root.findViewById(R.id.more_item_01).setOnClickListener(mOnClickItemsListener);
        root.findViewById(R.id.more_item_03).setOnClickListener(mOnClickItemsListener);
        root.findViewById(R.id.more_item_04).setOnClickListener(mOnClickItemsListener);
        root.findViewById(R.id.more_item_05).setOnClickListener(mOnClickItemsListener);
        // Filled once when the view is created; later refreshes come from onFragmentResult,
        // onFocusChange, row taps and sign-out.
        updateUI();
        updateDotUI();

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only a successful profile edit is handled here, by redrawing the header. Every other
        // result, including a cancelled edit, goes to the base class.
        if (requestCode == REQCODE_EDIT_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                updateUI();
                return;
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onFocusChange(boolean isFocus) {
        // Re-reads the stored dot flags each time the screen regains focus, so it shows any change
        // made to them while it was out of focus.
        if(isFocus) {
            updateDotUI();
        }
    }

    /**
     * Signed in means an account exists with a non-null signToken. Then the name is shown, falling
     * back to the account id when name is null, and the button reads logout. Otherwise the name is
     * removed with GONE and the button reads login.
     */
    private void updateUI() {
        AccountData accountData = CommonInfo.getAccountData(getContext());
        if(accountData != null && accountData.signToken != null){
            mTvProfileUserName.setVisibility(View.VISIBLE);

            String userName = accountData.name;
            if (userName == null) {
                mTvProfileUserName.setText(accountData.id);
            } else {
                mTvProfileUserName.setText(userName);
            }

            mTvLogin.setText(R.string.logout);
        } else {
            mTvProfileUserName.setVisibility(View.GONE);

            mTvLogin.setText(R.string.login);
        }

        //attached profile photo
        if (accountData != null) {
            // The photo is handled apart from sign-in state, so a signed-out account that still
            // stores a photoUrl keeps its picture, and with no account at all the image view is
            // left untouched. A value starting with "http" (which also covers https) is loaded as
            // a URL, any other non-empty value as a local file path, both cropped to a circle; a
            // null or empty value clears the image.
            if (accountData.photoUrl != null && accountData.photoUrl.length() > 0) {
                // remote url or local file path
                if(accountData.photoUrl.startsWith("http")) {
                    Glide.with(this).load(accountData.photoUrl).apply(RequestOptions.circleCropTransform()).into(mIvProfileUserPhoto);
                } else {
                    Glide.with(this).load(new File(accountData.photoUrl)).apply(RequestOptions.circleCropTransform()).into(mIvProfileUserPhoto);
                }

            } else {
                mIvProfileUserPhoto.setImageDrawable(null);
            }
        }
    }

    /**
     * Copies the stored flag for each index from 0 to mSettingsCount - 1 onto its dot view.
     */
    public void updateDotUI() {
        for(int pos = 0 ; pos < mSettingsCount ; pos++) {
            setVisibleDot(pos, CommonInfo.getSettingsDotVisible(getContext(), pos));
        }
    }

    /**
     * Indices outside 0 to mSettingsCount - 1 are ignored. A hidden dot uses INVISIBLE rather than
     * GONE, so it keeps its space and the row layout does not shift.
     */
    public void setVisibleDot(int pos, boolean isVisible){
        if(pos >= 0 && pos < mSettingsCount){
            if(pos == 0){
                mIvItem01Dot.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            } else if(pos == 1){
                mIvItem03Dot.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            } else if (pos == 2) {
                mIvItem04Dot.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            } else if(pos == 3) {
                mIvItem05Dot.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Non-null only while a sign-out request is in flight. requestSignOut returns early while it
     * is set, so repeated taps start just one request.
     */
    private SignOutHandler mSignOutHandler;
    public void requestSignOut() {
        if(mSignOutHandler != null){
            return;
        }

        mSignOutHandler = new SignOutHandler(getActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler netHandler) {
                // Cleared before anything else so that a later tap can start a new request. The
                // confirm dialog appears only when the response is a SignOutRes; otherwise the
                // progress is hidden and nothing more happens.
                mSignOutHandler = null;
                hideProgress();
                if(netHandler.m_res != null && netHandler.m_res instanceof SignOutRes){
                    final OkCancelDialogFragment dialog = CommonUI.createOkCancelDialog(R.string.app_message_03, -1, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming drops only the sign token and saves the account back, so
                            // name, id and photo are kept. The header is redrawn before restart is
                            // called on the parent activity.
                            AccountData myAccount = CommonInfo.getAccountData(getActivity());
                            myAccount.signToken = null;
                            CommonInfo.setAccountData(getActivity(), myAccount);
                            updateUI();
                            getParentActivity().restart();
                            dialogInterface.dismiss();
                        }
                    }, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, true);
                    // If show throws, the exception is only printed and no dialog appears, even
                    // though the progress is already hidden.
                    try {
                        dialog.show(getFragmentManager(), "dinfo");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public boolean onError(int rc, NetworkProtocolHandler netHandler) {
                // Cleared before the retry, because the retry goes back through requestSignOut,
                // whose guard would otherwise return at once.
                mSignOutHandler = null;
                if(netHandler.m_res != null && netHandler.m_res instanceof V2Res && ((V2Res)netHandler.m_res).isExpiredToken()){
                    // refresh the token, then retry sign-out through the callback
                    SignOutHandler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestSignOutCb);
                    // Unlike the other branch, this one leaves the progress showing across the
                    // token refresh and the retried request. The retried request shows and hides
                    // progress through its own handler.
                    return true;
                } else {
                    hideProgress();
                    return false;
                }
            }
        });
        // Progress is shown before the request is sent. It is hidden in onResultOk, or in onError
        // on any path other than the expired-token one.
        showProgress();
        mSignOutHandler.request();
    }
    /**
     * Built with this fragment and the method name requestSignOut. It is handed to the token
     * refresh so that sign-out runs again once a new token is in place.
     */
    private Callback mRequestSignOutCb = new Callback(this, "requestSignOut");
}
