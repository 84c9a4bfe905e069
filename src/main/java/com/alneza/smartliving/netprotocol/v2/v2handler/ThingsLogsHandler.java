/*
 * Requests a page of a module's logs. Every argument is sent as an HTTP header rather than in a
 * body, and the request then goes through the shared V2Handler.request send path.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ThingsLogsReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/**
 * Things Logs 핸들러 : 로그 및 시스템정보 보고
 *
 */
public class ThingsLogsHandler extends V2Handler
{

	public ThingsLogsHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) 
	{
		super(context, fm, receiver);
		m_nCommand = 6701;
		m_nAction = 6801;
	}

	/***
	 * 전송할 메시지를 생성하고 요청 전송
	 *
	 */
	public void request(String bridgeId, String moduleId, int offset, int size)
	{
		ThingsLogsReq req = new ThingsLogsReq();
		// Account data must already be stored, because its sign token is read with no null check.
		// Offset and size go out as decimal strings, so an offset of 20 is sent as "20".
		req.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);
		req.addHeaderInfo("x-bridge-id", bridgeId);
		req.addHeaderInfo("x-module-id", moduleId);
		req.addHeaderInfo("off-set", Integer.toString(offset));
		req.addHeaderInfo("size", Integer.toString(size));


		if (request(req) < 0)
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());
		}
	}
}
