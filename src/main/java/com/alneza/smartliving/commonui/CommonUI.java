/*
 * Builds the app's shared dialogs, styled toasts and a share chooser. The dialog factories only
 * configure and return a fragment; the caller shows it with a fragment manager and one of the tag
 * constants. The share helper works with BaseActivity: it raises the stay-connected flag in
 * CommonInfo and launches the chooser under BaseActivity.REQCODE_SHARE. That activity's result
 * handler lowers the flag again.
 */
package com.alneza.smartliving.commonui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.commonui.popup.OkDialogFragment;
import com.alneza.smartliving.commonui.popup.WarningDialogFragment;
import com.alneza.smartliving3.R;

public class CommonUI {
	/**
	 * Fragment tags passed to show(); BaseActivity uses DLG_TAG_INFO for its information dialogs.
	 */
	public static final String DLG_TAG_UPDATE = "dupdate";
	public static final String DLG_TAG_INFO = "dinfo";
	public static final String DLG_TAG_ERR = "derr";
	public static final String DLG_TAG_WARNING = "dwar";
	
	/**
	 * Returns an indeterminate spinner dialog that is not yet shown; the caller shows and
	 * dismisses it.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message){
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(message);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		return pd;
	}
	
	public static WarningDialogFragment createWarningDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		WarningDialogFragment dlg = new WarningDialogFragment();
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setOnClickOkListener(onClickListener);
		return dlg;
	}
	
	/**
	 * The OK-dialog overloads differ in whether title and message come as strings or as string
	 * resource ids; this variant sets no message.
	 */
	public static OkDialogFragment createOkDialog(String title, DialogInterface.OnClickListener onClickListener)
	{
		OkDialogFragment dlg = new OkDialogFragment();
		dlg.setTitle(title);
		dlg.setOnClickOkListener(onClickListener);
		return dlg;
	} 
	
	public static OkDialogFragment createOkDialog(int rcTitle, DialogInterface.OnClickListener onClickListener)
	{
		OkDialogFragment dlg = new OkDialogFragment();
		dlg.setTitle(rcTitle);
		dlg.setOnClickOkListener(onClickListener);
		return dlg;
	}
	
	public static OkDialogFragment createOkDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		OkDialogFragment dlg = new OkDialogFragment();
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setOnClickOkListener(onClickListener);
		return dlg;
	}
	
	public static OkDialogFragment createOkDialog(int rcTitle, int rcMessage, DialogInterface.OnClickListener onClickListener)
	{
		OkDialogFragment dlg = new OkDialogFragment();
		dlg.setTitle(rcTitle);
		dlg.setMessage(rcMessage);
		dlg.setOnClickOkListener(onClickListener);
		return dlg;
	}
	
	/**
	 * Unlike the other OK overloads, this one also replaces the button text and passes the
	 * listener through setOkControl.
	 */
	public static OkDialogFragment createOkDialog(int rcTitle, int rcMessage, int rcOkText, DialogInterface.OnClickListener onClickListener)
	{
		OkDialogFragment dlg = new OkDialogFragment();
		dlg.setTitle(rcTitle);
		dlg.setMessage(rcMessage);
		dlg.setOkControl(rcOkText, onClickListener);
		return dlg;
	}
	
	/**
	 * isCancelable goes to the fragment's setCancelable, which decides whether back or an outside
	 * tap can dismiss the dialog without either button.
	 */
	public static OkCancelDialogFragment createOkCancelDialog(String title, String msg, String okText, DialogInterface.OnClickListener onClickOk, String cancelText, DialogInterface.OnClickListener onClickCancel, boolean isCancelable){
		OkCancelDialogFragment dlg = new OkCancelDialogFragment();
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setOkControl(okText, onClickOk);
		dlg.setCancelControl(cancelText, onClickCancel);
		dlg.setCancelable(isCancelable);
		return dlg;
	}
	
	public static OkCancelDialogFragment createOkCancelDialog(int rcTitle, int rcMessage, int rcOkText, DialogInterface.OnClickListener onClickOk, int rcCancelText, DialogInterface.OnClickListener onClickCancel, boolean isCancelable){
		OkCancelDialogFragment dlg = new OkCancelDialogFragment();
		dlg.setTitle(rcTitle);
		dlg.setMessage(rcMessage);
		dlg.setOkControl(rcOkText, onClickOk);
		dlg.setCancelControl(rcCancelText, onClickCancel);
		dlg.setCancelable(isCancelable);
		return dlg;
	}

	/**
	 * Converts dp to pixels without rounding; callers cast the result themselves.
	 */
	private static float getPixel(Context context, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * @param context - context
	 * @param msgId - message id(R.string.xxxx)
	 */
	public static void showToast(Context context, int msgId)
	{
		// Resolves the resource id to text and reuses the string overload.
		showToast(context, context.getString(msgId));
	}
	
	/**
	 * @param context - context
	 * @param msg - message
	 */
	public static void showToast(Context context, String msg)
	{
		try
		{
			View toastView = View.inflate(context, R.layout.view_toast, null);
			
			TextView textView = (TextView) toastView.findViewById(R.id.toast_message);
			// Concatenating with an empty string turns a null msg into the text null instead of
			// throwing.
			textView.setText(""+msg);
			
			Toast toast = new Toast(context);
			toast.setView(toastView);
			// Pinned to the bottom and stretched to full width with no offset, and shown for the
			// long duration.
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @param context - context
	 * @param msgId - message id(R.string.xxxx)
	 */
	public static void showTabToast(Context context, int msgId)
	{
		showTabToast(context, context.getString(msgId));
	}
	
	/**
	 * @param context - context
	 * @param msg - message
	 */
	public static void showTabToast(Context context, String msg)
	{
		try
		{
			View toastView = View.inflate(context, R.layout.view_toast, null);
			
			TextView textView = (TextView) toastView.findViewById(R.id.toast_message);
			textView.setText(""+msg);

			// The same toast raised 56 dp from the bottom (168 px at density 3.0) and shown for
			// the short duration.
			float tabhieight = getPixel(context, 56.0F);
			Toast toast = new Toast(context);
			toast.setView(toastView);
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, (int) tabhieight);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends plain text with ACTION_SEND through the system chooser. The subject and the chooser
	 * title both come from R.string.share, and messages becomes the body.
	 */
	public static void sendSMS(BaseActivity activity, String title, String messages)
	{
		// Raised before the chooser opens and cleared by BaseActivity.onActivityResult when the
		// REQCODE_SHARE result arrives, so it stays true only while sharing is under way.
		CommonInfo.DEVICE_SETTINGS_STAY_CONNECTED = true;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		String subject = activity.getString(R.string.share);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, messages);
		activity.startActivityForResult(Intent.createChooser(intent, subject), BaseActivity.REQCODE_SHARE);
	}
}
