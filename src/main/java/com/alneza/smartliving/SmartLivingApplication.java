/*
 * Sets up process-wide state when the app starts and keeps the shared references other components
 * reach through static accessors. onCreate stores the instance in mApp and then runs init, which
 * sets up the database, network, error dialogs, group and key managers, settings and notification
 * channels in that order. reset wipes data, keys, groups, settings and CommonInfo. The service and
 * main activity references are not created here; those components set them through the setters.
 */
package com.alneza.smartliving;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.common.DatabaseOpenHelper;
import com.alneza.smartliving.common.NotificationHelper;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.popup.BaseDialogFragment;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.MainActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkManager;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;
import com.altarel.core.network.error.ErrorManager;

public class SmartLivingApplication extends Application {
	public static final String TAG = "SmartLivingTag";

	private static final boolean mDebug = false;
	private static final boolean mShowLog = false;

	/**
	 * Both flags are compile-time false, so printLog writes nothing; with mShowLog on, mDebug adds
	 * a "debug:" prefix to the tag.
	 */
	public static void printLog(String log) {
		if (mShowLog) {
			Log.d(mDebug ? "debug:" + TAG : TAG, log);
		}
	}
	/**
	 * Uses the same gate, but the caller's method string becomes the log tag.
	 */
	public static void printLog(String method, String log) {
		if (mShowLog)
			Log.d(mDebug ? "debug:" + method : method, log);
	}

	// reference
	SmartLivingService mService;
	MainActivity mMainActivity;
	/**
	 * Set in onCreate, so getApp returns null before that, and getSettings throws a
	 * NullPointerException.
	 */
	static SmartLivingApplication mApp;

	// variable
	Settings mSettings = null;

	@Override
	public void onCreate() {
		super.onCreate();

		printLog( "SmartLivingApplication is created!!" );

		// Assigned before init() so that code run during init already finds this instance through
		// getApp.
		mApp = this;
		init();
	}

	private void test() {
	}

	public void init() {
		DatabaseOpenHelper.initDbManager(getApplicationContext());
		NetworkManager.getInstance().initialize(getApplicationContext());
		// From here on, ErrorManager builds its error dialogs with m_genErrorDialog below.
		ErrorManager.setErrorDialogGenerator( m_genErrorDialog );

		GroupManager.initialize(getApplicationContext());
		KeyManager.initialize(getApplicationContext());

		// mSettings is null until this line, and reset depends on it being set.
		mSettings = Settings.init();
		NotificationHelper.createNotificationChannels(getApplicationContext());
	}

	/**
	 * Requires init to have run, since mSettings.reset() is called on the field init assigns.
	 */
	public void reset() {
		DatabaseManager.getInstance().deleteAllData();
		KeyManager.getInstance().deleteAllKey();
		GroupManager.getInstance().deleteAllGroup();

		mSettings.reset();
		CommonInfo.reset();
	}

	/**
	 * Picks the message by errorType: "1", "4", "5" and "6" give the unknown-error text, "2" and
	 * "3" the timeout text, and "7" a network error title and text. Any other type, including
	 * null, shows contents unchanged.
	 */
	private ErrorManager.ErrorDialogGenerator m_genErrorDialog = new ErrorManager.ErrorDialogGenerator() {
		@Override
		public BaseDialogFragment popupDialog(Context context, FragmentManager fm, boolean[] toGroupSelectFlag,
											  String tag, String errorType, String header, String contents, String errorTitle) {
			String okBtnStr = context.getString( R.string.confirm );
			String cancelBtnStr = context.getString( R.string.cancel );
			String title = null;
			String desc = contents;
			if( "1".equals( errorType ) ) {
				desc = context.getString( R.string.excepton_str_unknown );
			}
			else if( "2".equals( errorType ) || "3".equals( errorType ) ) {
				desc = context.getString( R.string.excepton_str_time_out_error );
			}
			else if( "4".equals( errorType ) || "5".equals( errorType ) ||  "6".equals( errorType ) ) {
				desc = context.getString( R.string.excepton_str_unknown );
			}
			else if( "7".equals( errorType ) ) {
				title = context.getString( R.string.excepton_str_network_error_title );
				desc  = context.getString( R.string.excepton_str_network_error );
			}

			BaseDialogFragment dlg;
			// Only type "7" sets title, so only it gets the titled dialog.
			if( title != null ) {
				dlg = CommonUI.createOkDialog(title, desc, null);
			}
			else {
				dlg = CommonUI.createOkDialog(desc, null);
			}
			// If show throws, the trace is printed and the dialog is still returned unshown.
			try {
				dlg.show(fm, "derr");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dlg;
		}

		@Override
		public BaseDialogFragment retryDialog(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver,
											  String tag, String errorType, String header, String contents, String errorTitle) {
			return super.retryDialog(context, fm, receiver, tag, errorType, header, contents, errorTitle);
		}
	};

	public static SmartLivingApplication getApp() {
		return mApp;
	}

	public static Settings getSettings() {
		return mApp.mSettings;
	}

	public SmartLivingService getService() {
		return mService;
	}
	
	/**
	 * mService stays null until the service registers itself here, and getService returns that
	 * null.
	 */
	public void setService(SmartLivingService service) {
		mService = service;
	}
	
	public MainActivity getMainActivity() {
		return mMainActivity;
	}
	
	public void setMainActivity(MainActivity activity) {
		mMainActivity = activity;
	}
}
