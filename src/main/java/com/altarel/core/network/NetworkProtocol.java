package com.altarel.core.network;

import android.os.Handler;

import java.util.HashMap;

public abstract class NetworkProtocol
{
	/**
	 * Codes 1 to 7 are error actions. User actions start at ACTION_USER_BASE (100), so they never
	 * collide with these.
	 */
	public static final int ACTION_ERROR                    = 1;
	public static final int ACTION_ERROR_NETWORK            = 2;
	public static final int ACTION_ERROR_SERVER             = 3;
	public static final int ACTION_ERROR_CLIENT             = 4;
	public static final int ACTION_ERROR_REQ_DATA           = 5;
	public static final int ACTION_ERROR_RES_DATA           = 6;
	public static final int ACTION_ERROR_NETWORK_NOT_AVAILABLE = 7;

	// user action base
	public static final int ACTION_USER_BASE                = 100;


	public enum NpType
	{
		NP_TYPE_HTTP,
		NP_TYPE_TCP
	}

	// network protocol name
	public String		m_sProtocolName = "PN";

	// network protocol type
	public NpType		m_eProtocolType;

	// http port
	public int			m_nHttpPort = -1;
	/**
	 * Both ports stay -1 until assigned.
	 */
	public int			m_nHttpsPort = -1;

	// handler for event
	public Handler					m_eventHandler;

	/*
	 *  command list
	 */
	public HashMap<Integer, NetworkProtocolInfo>	m_commands = new HashMap<Integer, NetworkProtocolInfo>();


	/**
	 * FUNCTION:	setEventHandler
	 * DESCRIPTION:	Set event handler
	 */
	public void setEventHandler(Handler handler)
	{
		m_eventHandler = handler;
	}

	/**
	 * FUNCTION:	getProtocolInfo
	 * DESCRIPTION:	get protocol info for a command
	 * @param		command
	 * @return		protocol info
	 */
	public NetworkProtocolInfo getProtocolInfo(int command)
	{
		// Returns null for a command that has no registered entry. The int is boxed to the Integer
		// key.
		NetworkProtocolInfo np = m_commands.get(command);
		return np;
	}
}
