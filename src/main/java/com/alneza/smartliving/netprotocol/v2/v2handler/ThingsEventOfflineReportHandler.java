/*
 * Builds and sends a module's offline history report. request() fills a
 * ThingsEventOfflineReportReq with bridge, module and mver fields and attaches one JSON event that
 * carries the phone's and the module's Bluetooth addresses. It then passes the request to the
 * shared V2Handler.request path, which adds the API key and sends it. The reply comes back through
 * V2Handler.onData, which accepts it only when its action matches the one set in the constructor.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScEvent;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScMsg;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScValue;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ThingsEventOfflineReportReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/**
 * Things Event 오프라인 이력보고 핸들러 
 */
public class ThingsEventOfflineReportHandler extends V2Handler
{
	private static final String CMD_TYPE = "X";

	public ThingsEventOfflineReportHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) 
	{
		super(context, fm, receiver);
		// The command and action numbers must stay paired, because onData rejects any reply whose
		// action differs from m_nAction.
		m_nCommand = 6702;
		m_nAction = 6802;
	}

	/***
	 * 전송할 메시지를 생성하고 요청 전송
	 *
	 */
	public void request(String brdg_id, String module_id, int mver)
	{
		ThingsEventOfflineReportReq req = new ThingsEventOfflineReportReq();
		req.tid = "0";
		req.cmd_type = CMD_TYPE;
		req.cmd_target = "module";
		req.brdg_id = brdg_id;
		req.module_id = module_id;
		req.ts = getTimestamp();
		req.mver = mver;

		ScMsg scMsg = new ScMsg();
		ScEvent scEvent = new ScEvent();
		scEvent.format = "json";
		ScValue scValue = new ScValue();
		scValue.mode = "3003";
		scValue.blenPhoneAddr = CommonInfo.getBluetoothMacAddress(m_context);
		scValue.blenModuleAddr = module_id;
		scValue.blenUserNickName = "name";

		scEvent.value = scValue;
		// The message always holds exactly one event, whose value carries mode "3003" and the
		// module id as the module address.
		scMsg.events = new ScEvent[1];
		scMsg.events[0] = scEvent;
		req.msg = scMsg;

		// A negative result means the send never started, so the error path runs at once with this
		// handler's action as the error type.
		if (request(req) < 0)
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());
		}
	}
}
