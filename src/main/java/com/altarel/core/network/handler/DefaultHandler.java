/*
 * Base class for network protocol handlers. A subclass sets the protocol id and command, then
 * calls handlerRequest to send through the NetworkManager singleton and keep the returned
 * transaction id, which handlerCancel later uses to cancel. Results and errors go through
 * runResultOk, runError and runNotError, which post to a main-looper Handler so the receiver and
 * ErrorManager run on the main thread. The m_bCanceled flag, set by handlerCancel, makes
 * runResultOk and runError drop their reports, while m_errorInfo, the context and the fragment
 * manager are handed to every ErrorManager call.
 */
package com.altarel.core.network.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.altarel.core.network.NetworkEvent;
import com.altarel.core.network.NetworkManager;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;
import com.altarel.core.network.error.ErrorInfo;
import com.altarel.core.network.error.ErrorManager;

/**
 * 通信預設處理的類別
 */
abstract public class DefaultHandler extends NetworkProtocolHandler {
	
	protected String TAG = "";
	protected static final boolean mDebug = false;
	protected static final boolean mShowLog = false;
	
	protected Context m_context = null;
	protected FragmentManager m_manager = null;
	protected Handler m_handler = null;
	protected NetworkManager m_networkMgr = null;
	
	/**
	 * The values -1 here and 0 for the command mean "not set" to handlerRequest and handlerCancel,
	 * so a subclass must assign real values before requesting.
	 */
	protected int m_nProtocolId = -1;
	protected int m_nTid = -1;
	protected int m_nCommand = 0;
	protected int m_nAction;
	
	/**
	 * Set by handlerCancel and never cleared here, so once cancelled this handler drops every
	 * later runResultOk and runError report.
	 */
	protected boolean m_bCanceled = false;
	
	protected NetworkProtocolHandlerReceiver m_rcvrHandler = null;
	/**
	 * Passed unchanged to each ErrorManager call; it stays null unless a subclass sets it.
	 */
	protected ErrorInfo m_errorInfo = null;
	
	/**
	 * 取得網路命令代表的字串
	 * 
	 * @param a_nCommand	命令
	 * 
	 * @return 網路命令
	 */
	abstract protected String getCommandString(int a_nCommand);
	
	/**
	 * constructor
	 * 
	 * @param a_context 		this 指標
	 * @param a_manager 		Fragment 管理員
	 * @param a_rcvrHandler 	接收通知事件的物件
	 */
	public DefaultHandler(Context a_context,
			FragmentManager a_manager,
			NetworkProtocolHandlerReceiver a_rcvrHandler) 
	{
		m_context = a_context;
		m_manager = a_manager;
		m_networkMgr = NetworkManager.getInstance();
		// Bound to the main looper so posted callbacks run on the main thread, whatever thread
		// delivers the network data.
		m_handler = new Handler(Looper.getMainLooper());
		m_rcvrHandler = a_rcvrHandler;
	}
	
	/**
	 * 處理送出取得資料請求
	 * 
	 * @return 取得的 ID
	 */
	protected int handlerRequest() {
		
		// No error code is recorded for a missing manager, unlike the checks below.
		if (m_networkMgr == null)
			return -1;
		
		if (m_nProtocolId == -1) {
			m_nReqError = 10002;

			return -1;
		}
		
		if (m_nCommand == 0) {
			m_nReqError = 10004;

			return -1;
		}
		
		// Keep the transaction id, because handlerCancel needs it and rejects -1.
		m_nTid = m_networkMgr.request(m_nProtocolId, m_nCommand, this);
		
		return m_nTid;
		
	}
	
	/**
	 * 處理取消取得資料 
	 * 
	 * @return 是否取消成功
	 */
	protected boolean handlerCancel() {
		
		if (m_networkMgr == null)
			return false;
		
		if (m_nProtocolId == -1) {
			m_nReqError = 10002;
			
			return false;
		}
		
		if (m_nTid == -1) {
			m_nReqError = 10005;
			
			return false;
		}
		
		// The flag is set before the manager call, so reports are suppressed even if cancelRequest
		// returns false.
		m_bCanceled = true;
		
		return m_networkMgr.cancelRequest(m_nTid);
	}
	
	/**
	 * 是否已經取消
	 *
	 * @return 是否已經取消
	 */
	protected boolean isCanceled() {
		return m_bCanceled;
	}
	
	/**
	 * 處理網路要求成功
	 * 
	 * @param a_handler 資料類別
	 */
	protected void runResultOk(final DefaultHandler a_handler) {
		
		// This checks the given handler's flag, not this one's, and on the calling thread before
		// posting, so a cancel that lands after the post still lets the result through.
		if (a_handler.isCanceled())
			return;
		
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_rcvrHandler != null) {
                    m_rcvrHandler.onResultOk(a_handler);
				}
			} // end public void run() 
			
		});	// end m_handler.post() 
		
	}	// end protected void runResultOk() 
	
	/**
	 * 處理網路要求失敗
	 * 
	 * @param a_nAction 	要求的命令
	 * @param a_handler 	資料類別
	 * @param a_object 		物件
	 */
	protected void runError(final int a_nAction, final DefaultHandler a_handler, final Object a_object) {
        if (a_handler.isCanceled())
            return;

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_rcvrHandler != null) {
                    // A true return means the receiver handled the error itself, and ErrorManager
                    // is skipped.
                    if (m_rcvrHandler.onError(a_nAction, a_handler))
                        return;

                    if (m_rcvrHandler.isRetryable(a_object)) {
                        // An Integer is unboxed so the int overload of onRetry is chosen rather
                        // than the Object one.
                        if (a_object != null && a_object.getClass() == Integer.class) {
                           ErrorManager.onRetry(m_context, m_manager, m_rcvrHandler, m_errorInfo, (int) a_object);
                        }
                        else {
                            ErrorManager.onRetry(m_context, m_manager, m_rcvrHandler, m_errorInfo, a_object);
                        }
                    }
                    else if (a_nAction > 100) {
                        if (a_object != null && a_object.getClass() == Integer.class) {
                            ErrorManager.onError(m_context, m_manager, m_rcvrHandler, m_errorInfo, (int) a_object);
                        }
                        else {
                            ErrorManager.onError(m_context, m_manager, m_rcvrHandler, m_errorInfo, a_object);
                        }
                   }
                    else {
                        ErrorManager.onError(m_context, m_manager, m_rcvrHandler, m_errorInfo, a_nAction);
                    }
                }
            } // end public void run()

        }); // end m_handler.post()

    }


    /**
     * 處理網路要求失敗
     *
     * @param a_object 		物件
     */
    protected void runNotError(final Object a_object) {
        // Unlike runError, there is no cancel check and no receiver callback, and the object goes
        // to ErrorManager.onError even when m_rcvrHandler is null.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (a_object != null && a_object.getClass() == Integer.class) {
                    ErrorManager.onError(m_context, m_manager, m_rcvrHandler, m_errorInfo, (int) a_object);
                }
                else {
                    ErrorManager.onError(m_context, m_manager, m_rcvrHandler, m_errorInfo, a_object);
                }
            } // end public void run()

        }); // end m_handler.post()

    }   // end protected void runNotError()

	/**
	 * 處理網路回傳事件資料
	 * 
	 * @param a_nTid 		異動 ID
	 * @param a_evData 		網路 event 內容
	 */
	@Override
    public void onData(final int a_nTid, NetworkEvent a_evData) {}
	
	public void printLog(final String a_str, final Object a_object) {
	}

	public void printLog(final Object a_object) {
	}

}   // end abstract public class DefaultHandler
