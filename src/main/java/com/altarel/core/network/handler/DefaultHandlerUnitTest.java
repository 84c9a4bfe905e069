/*
 * Base for network tests: initializeNetworkEvent fetches the NetworkManager singleton and
 * initializes it with the stored context, and finalizeNetworkEvent finalizes it and drops the
 * reference, so the two are meant to be called in that order.
 */
package com.altarel.core.network.handler;

import android.content.Context;

import com.altarel.core.network.NetworkManager;

/**
 * 網路事件測試的基礎類別
 */
abstract public class DefaultHandlerUnitTest {

    protected Context   m_context = null;
    protected NetworkManager m_networkMgr = null;

    /**
     * constructor
     *
     * @param   a_context       this
     */
    public DefaultHandlerUnitTest(Context a_context) {
        m_context = a_context;
    }

    /**
     * 初始化網路事件
     */
    public void        initializeNetworkEvent() {
        m_networkMgr = NetworkManager.getInstance();
        m_networkMgr.initialize(m_context);
    }

    /**
     * 解開網路事件
     */
    public void        finalizeNetworkEvent() {
        // The null check turns a second call, or a call before initialize, into a no-op.
        if (m_networkMgr != null) {
            m_networkMgr.finalize();
            m_networkMgr = null;
        }
    }

}   // end abstract public class DefaultHandlerUnitTest
