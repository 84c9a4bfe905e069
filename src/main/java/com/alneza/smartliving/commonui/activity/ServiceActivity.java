package com.alneza.smartliving.commonui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.SmartLivingService;

/**
 * Screen that stays bound to SmartLivingService from onCreate to onDestroy, which keeps the
 * service alive while the screen exists.
 */
public class ServiceActivity extends BaseActivity {
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SmartLivingService.LocalBinder binder = (SmartLivingService.LocalBinder) service;
			SmartLivingApplication.getApp().setService(binder.getService());
		}

		/**
		 * Called only when the service's process dies or crashes, not on unbind.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ServiceActivity.this.onServiceDisconnected();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBound = bindService(SmartLivingService.getServiceIntent(this), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Called when the bound service is lost.
	 */
	protected void onServiceDisconnected() {
	}
}
