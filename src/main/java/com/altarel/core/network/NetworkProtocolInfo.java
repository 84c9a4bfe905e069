package com.altarel.core.network;

/**
 * Base for protocol settings. Subclass constructors fill the owner, command, return event and
 * result class.
 */
public abstract class NetworkProtocolInfo {
	///// 접속시 타입별 timeout 시간 설정.

	/// 수신을 위해 기다리는 최소 시간 단위로, 초과시 접속이 끊어짐(타임아웃)
    final public static int PI_TIMEOUT_LLL = 122000;
    /// 수신을 위해 기다리는 최소 시간 단위로, 초과시 접속이 끊어짐(타임아웃)
    final public static int PI_TIMEOUT_LL = 92000;
    /// 수신을 위해 기다리는 최소 시간 단위로, 초과시 접속이 끊어짐(타임아웃)
    final public static int PI_TIMEOUT_L = 30000;
	/// 수신을 위해 기다리는 기본 시간 단위로, 초과시 접속이 끊어짐(타임아웃)
	final public static int PI_TIMEOUT = 20000;
	/// 수신을 위해 기다리는 매우 짧은 시간 단위로, 초과시 접속이 끊어짐(타임아웃)
	final public static int PI_TIMEOUT_S = PI_TIMEOUT/2;
	/**
	 * 10000 * 3 / 5 = 6000. The multiply runs first, so the integer division drops nothing here.
	 */
	final public static int PI_TIMEOUT_SS = PI_TIMEOUT_S*3/5;
	
	public NetworkProtocol m_owner;
	public int             m_nCommand;
	public int             m_nReturnEvent;
	public Class<?>        m_returnClass;
}
