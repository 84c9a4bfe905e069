/*
 * Final page of the door-lock registration flow. When shown, it hides the parent's indicator and
 * shows its confirm button. It schedules the activity to finish after five seconds with a result
 * carrying tab 0 and the group id. It also sends a module pre-registration request for the
 * parent's new key. A successful request turns on the key's standalone notification setting and
 * saves the keys. An expired token triggers a token refresh that calls requestModulePreReg again
 * through a name-based callback.
 */
package com.alneza.smartliving.ui.newdeivce.doorlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.TimerTaskHandler;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModulePreRegHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.TimerTask;

public class RegSmartDoorlockP6Fragment extends PageFragment {
	
	public RegSmartDoorlockFragment mParentFragment;

	/**
	 * Non-null while a request is in flight, which blocks a second request; both result callbacks
	 * clear it.
	 */
	private ModulePreRegHandler mModulePreRegHandler = null;
	
	TimerTask mCloseTimeTask;
	
	/**
	 * Looks up requestModulePreReg by name and by the parameter types KeyData, String, String, so
	 * it must match that method's signature; it is used to retry after a token refresh.
	 */
	private Callback mRequestModulePreRegCb = new Callback(this, "requestModulePreReg", KeyData.class, String.class, String.class);
	
	/**
	 * Activity and parent are set on fields directly, not through the arguments bundle.
	 */
	public static RegSmartDoorlockP6Fragment newInstance(BaseActivity parentActivity, RegSmartDoorlockFragment parentFragment, int index, String title) {
		RegSmartDoorlockP6Fragment f = new RegSmartDoorlockP6Fragment();
		f.mParentActivity = parentActivity;
		f.mParentFragment = parentFragment;
		f.setArguments(getPageArgs(index, title));
		return f;
	}
	
	/**
	 * Constructor
	 */
	public RegSmartDoorlockP6Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = inflater.inflate(R.layout.registration_smart_doorlock_p6, container, false);

		return v;
	}
	
	@Override
	public void onPageSelected(int index) {
		super.onPageSelected(index);
		mParentFragment.updateIndicatorState(false, false);
		mParentFragment.setVisibleRightConfirm(true);
		
		// Close the registration screen after 5 seconds
		mCloseTimeTask = new TimerTask() {
			@Override
			public void run() {
				String gid = mParentFragment.mTmpGroupId;
				Intent intent = new Intent();
				// The calling activity receives tab 0 and the temporary group id.
				intent.putExtra("tab", 0);
				intent.putExtra("gid", gid);
				
				mParentActivity.setResult(Activity.RESULT_OK, intent);
				mParentActivity.finish();
			}
		};
		TimerTaskHandler.getTimer().schedule(mCloseTimeTask, 5 * 1000);
		
		// The request is sent only when the parent holds new key data; the group is found through
		// the key's group id.
		KeyData kd = getOwnerFragment().mNewKeyData;
		if ( kd != null ) {
			GroupData gd = GroupManager.getInstance().getGroup(kd.getGroupId());
			requestModulePreReg(kd, gd.name, kd.lock_name);	
		}
	}

	private RegSmartDoorlockFragment getOwnerFragment() {
		return mParentFragment;
	}

	public void requestModulePreReg(final KeyData key, final String groupName, final String deviceName) {
		// A call while a request is pending is ignored.
		if (mModulePreRegHandler != null) return;

		mModulePreRegHandler = new ModulePreRegHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler rcvHandler) {
				// The handler is cleared first so that a later call can send a new request.
				mModulePreRegHandler = null;
				hideProgress();
				if (key != null) {
					key.standaloneNotificationSetting = true;
					KeyManager.getInstance().save();
				}
			}
			@Override
			public boolean onError(int errCode, NetworkProtocolHandler rcvHandler) {
				mModulePreRegHandler = null;
				V2Res res = (V2Res) rcvHandler.m_res;
				// An expired token leaves the progress shown while the refresh retries through
				// mRequestModulePreRegCb; any other error hides the progress.
				if ( res != null && res.isExpiredToken() ) {
					V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestModulePreRegCb, key, groupName, deviceName);
				} else {
					hideProgress();	
				}
				return true;
			}
		});
		showProgress();
		mModulePreRegHandler.request(key, groupName, deviceName);
	}
	
	
	@Override
	public boolean isEnabledNext() {
		// The last page always reports Next as enabled.
		return true;
	}

}
