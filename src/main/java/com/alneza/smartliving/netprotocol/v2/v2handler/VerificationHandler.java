package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.VerificationReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/***
 * 	본인확인 요청 핸들러 
 *
 */
public class VerificationHandler extends V2Handler 
{
	public VerificationHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) 
	{
		super(context, fm, receiver);
		m_nCommand = 6103;
		m_nAction = 6203;
	}

	/***
	 *	요청 메시지 생성 및 전송
	 * 
	 * @param signToken 인증 토큰
	 * @param verification_code 인증코드
	 */
	public void request(String signToken, String verification_code)
	{
		// terminal_id is the phone's Bluetooth address, the same value getTerminalId returns.
		VerificationReq req = new VerificationReq();
		req.verification_code = verification_code;
		req.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
		req.app_id = "com.alneza.smartliving";
		req.app_version = CommonInfo.getAppVersion(m_context);
		req.app_type = CommonInfo.getAppType();
		// The push setting is sent as the text "true" or "false", not as a boolean.
		req.is_push_alert = SmartLivingApplication.getSettings().isPushAlertsEnabled() ? "true" : "false";
		req.fcm_token = CommonInfo.getMessagingToken(m_context);
		// The caller's sign token is used here, not the one in the stored account.
		req.addHeaderInfo("Authorization", signToken);
		
		if(request(req) < 0) 
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());			
		}		
	}

	/***
	 *	요청 메시지 생성 및 전송
	 *
	 * @param signToken 인증 토큰
	 * @param verification_code 인증코드
	 * @param country_code 국가코드
	 * @param mobile_number 모바일번호
	 * @param user_name 사용자이름
	 * @param user_id 사용자 ID
	 * @param inquiry_type 문의타입
	 */
	public void request(String signToken, String verification_code, String country_code, String mobile_number, String user_name, String user_id, String inquiry_type)
	{
		VerificationReq req = new VerificationReq();
		req.verification_code = verification_code;
		req.terminal_id = CommonInfo.getBluetoothMacAddress(m_context);
		req.app_id = "com.alneza.smartliving";
		req.app_version = CommonInfo.getAppVersion(m_context);
		req.app_type = CommonInfo.getAppType();
		req.is_push_alert = SmartLivingApplication.getSettings().isPushAlertsEnabled() ? "true" : "false";
		req.fcm_token = CommonInfo.getMessagingToken(m_context);
		// Optional fields stay unset when null, so passing all nulls sends the same fields as the
		// shorter request.
		if(country_code != null) req.country_code = country_code;
		if(mobile_number != null) req.mobile_number = mobile_number;
		if(user_name != null) req.user_name = user_name;
		if(user_id != null) req.user_id = user_id;
		if(inquiry_type != null) req.inquiry_type = inquiry_type;
		req.addHeaderInfo("Authorization", signToken);

		if(request(req) < 0)
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());
		}
	}

}
