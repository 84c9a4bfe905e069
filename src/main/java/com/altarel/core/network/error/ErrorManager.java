/*
 * Shows network error dialogs through one static, app-supplied dialog generator and then tells the
 * receiver that common error handling is over. Each entry point asks an ErrorInfo for a string
 * array whose entries are the log message, the message, three button labels and a sixth entry. It
 * returns silently, with no callback, if that array is null or shorter than six.
 * onCompletedCommonErrorProcess then runs either when the shown dialog is dismissed or at once
 * when no dialog is produced. Until setErrorDialogGenerator is called, no dialog appears and only
 * the immediate completion path runs.
 */
package com.altarel.core.network.error;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.commonui.popup.BaseDialogFragment;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class ErrorManager {

    private static final String TAG = "";
    private static final boolean s_IsDebug = false;


    /**
     * Subclasses build the actual dialogs. retryDialog returns null unless it is overridden, so by
     * default a retry request shows nothing.
     */
    public abstract static class ErrorDialogGenerator {
        /**
         * disiss is an out-parameter. If the implementation sets its first element to true,
         * onError attaches no dismiss listener, and the receiver then gets no completion call from
         * that dialog.
         */
        public abstract BaseDialogFragment popupDialog(Context context, FragmentManager fm, boolean[] disiss, String msgLog, String msg, String button1, String button2, String button3);

        public BaseDialogFragment retryDialog(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver a_receiver, String msgLog, String msg, String button1, String button2, String button3) {
            return null;
        }
    }
    /**
     * One generator is shared by every caller in the process, so replacing it changes every popup
     * shown afterwards.
     */
    private static ErrorDialogGenerator m_gen = null;
    public static void setErrorDialogGenerator(ErrorDialogGenerator a_gen) { m_gen = a_gen; }

    public static BaseDialogFragment popupErrorDialog(Context context, FragmentManager fm, boolean[] disiss, String msgLog, String msg, String button1, String button2, String button3) {
        // A null result here makes onError report completion to the receiver straight away instead
        // of waiting for a dismiss.
        if (m_gen == null) return null;

        return m_gen.popupDialog(context, fm, disiss, msgLog, msg, button1, button2, button3);
    }

    public static BaseDialogFragment popupRetryDialog(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver a_receiver, String msgLog, String msg, String button1, String button2, String button3) {
        if (m_gen == null) return null;

        return m_gen.retryDialog(context, fm, a_receiver, msgLog, msg, button1, button2, button3);
    }

    /**
     * msgLog, msg, button1, button2, btn3 순서대로 처리된다.
     */
    public static void onError(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver a_receiver, ErrorInfo info, int nError) {
        // An int error code selects the int overload of getErrorInfo; the varargs onError below
        // uses the Object... overload instead.
        String[] msgInfo = info.getErrorInfo(context, nError);
        if (msgInfo == null || msgInfo.length < 6) {
            return;
        }

        String msgLog = msgInfo[0];
        String msg = msgInfo[1];
        String button1 = msgInfo[2];
        String button2 = msgInfo[3];
        String button3 = msgInfo[4];
        String removeTag = msgInfo[5];

        // 일반적인 경우, 에러 메세지를 묻는 다이얼로그를 띄우도록 한다.
        boolean[] dismiss = {false};
        // dismiss starts false so the listener is attached unless the generator flips it during
        // popupDialog.
        BaseDialogFragment errorDialog = popupErrorDialog(context, fm, dismiss, msgLog, msg, button1, button2, button3);

        if (errorDialog != null) {
            if (!dismiss[0])
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(a_receiver != null)
                            a_receiver.onCompletedCommonErrorProcess();
                    }
                });
        }
        else {
            // With no dialog, no dismiss listener can ever run, so completion is reported here
            // directly.
            if(a_receiver != null)
                a_receiver.onCompletedCommonErrorProcess();
        }
    }

    public static void onError(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver a_receiver, ErrorInfo info, Object... args) {
        // args is passed on as the varargs array itself, not wrapped again, so getErrorInfo sees
        // the caller's individual arguments.
        String[] msgInfo = info.getErrorInfo(context, args);
        if (msgInfo == null || msgInfo.length < 6) {
            return;
        }

        String msgLog = msgInfo[0];
        String msg = msgInfo[1];
        String button1 = msgInfo[2];
        String button2 = msgInfo[3];
        String button3 = msgInfo[4];
        String removeTag = msgInfo[5];

        // 일반적인 경우, 에러 메세지를 묻는 다이얼로그를 띄우도록 한다.
        boolean[] dismiss = {false};
        BaseDialogFragment errorDialog = popupErrorDialog(context, fm, dismiss, msgLog, msg, button1, button2, button3);

        if (errorDialog != null) {
            if (!dismiss[0])
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(a_receiver != null)
                            a_receiver.onCompletedCommonErrorProcess();
                    }
                });
        }
        else {
            if(a_receiver != null)
                a_receiver.onCompletedCommonErrorProcess();
        }
    }

    public static void onRetry(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver a_receiver, ErrorInfo info, Object nErrorOrParams) {
        // An Integer takes the int overload. Any other object has the static type Object here, so
        // even an Object[] is wrapped as the single element of a new varargs array.
        String[] msgInfo = nErrorOrParams instanceof Integer ? info.getErrorInfo(context, (int)nErrorOrParams) : info.getErrorInfo(context, nErrorOrParams);
        if (msgInfo == null || msgInfo.length < 6)
            return;

        String msgLog = msgInfo[0];
        String msg = msgInfo[1];
        String button1 = msgInfo[2];
        String button2 = msgInfo[3];
        String button3 = msgInfo[4];
        String removeTag = msgInfo[5];

        boolean[] dismiss = {false};
        // Only the Integer 2 takes the retry path, which is also the value getAction returns for
        // request error 10011. For example, onRetry(..., 2) shows the retry dialog, while 3 or a
        // non-Integer shows the plain error dialog. On the retry path no dismiss listener is
        // attached and the receiver is handed to retryDialog, so completion is not reported from
        // here.
        if ((nErrorOrParams instanceof Integer) && ((int) nErrorOrParams) == 2) {

            // 재실행 여부를 질문하는 다이얼로그를 띄우도록 한다.
            popupRetryDialog(context, fm, a_receiver, msgLog, msg, button1, button2, button3);
        }
        else {
            // 일반적인 경우, 에러 메세지를 띄운다.
            BaseDialogFragment errorDialog = popupErrorDialog(context, fm, dismiss, msgLog, msg, button1, button2, button3);

            if (errorDialog != null) {
                if (!dismiss[0])
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (a_receiver != null)
                                a_receiver.onCompletedCommonErrorProcess();
                        }
                    });
            }
            else {
                // Same fallback as in onError: with no dialog the receiver is told at once that
                // error handling is complete.
                if (a_receiver != null)
                    a_receiver.onCompletedCommonErrorProcess();
            }
        }
    }

    private static final void printLog(Object msg) {
    }
}
