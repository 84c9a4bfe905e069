/*
 * Fetches the terms-of-service information. The request is sent with the user's sign token when
 * one is stored, and through the shared V2Handler send path.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/***
 * 	약관정보 요청 핸들러
 *
 */
public class TosHandler extends V2Handler 
{
	public TosHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver)
	{
		super(context, fm, receiver);
		
		m_nCommand = 6113;
		m_nAction = 6213;
	}

	/***
	 * 요청 메시지 생성 및 전송
	 */
	public void request()
	{
		TosReq req = new TosReq();

		// For terms
		AccountData accountData = CommonInfo.getAccountData(m_context);
		// When no account data or token is stored, the request is still sent, just without an
		// Authorization header.
		if(accountData != null && accountData.signToken != null)
		{
			req.addHeaderInfo("Authorization", accountData.signToken);
		}

		printLog(req.toString());

		if(request(req) < 0) 
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());			
		}
	}
}
