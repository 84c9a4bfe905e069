package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2protocol.UpdateProfileReq;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

/***
 *	개인정보 수정 요청 핸들러
 *
 */
public class UpdateProfileHandler extends V2Handler 
{
	public UpdateProfileHandler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver)
	{
		super(context, fm, receiver);
		
		m_nCommand = 6109;
		m_nAction = 6209;
	}

	/***
	 * 요청 메시지 생성 및 전송
	 * 
	 * @param user_name 사용자 이름
	 */
	public void requestName(String user_name)
	{
		// Each request sets only the field it changes and leaves the others unset.
		UpdateProfileReq req = new UpdateProfileReq();
		// Stored account data with a sign token must be present.
		req.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);

		req.user_name = user_name;

		if(request(req) < 0) 
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());			
		}
	}

	/***
	 * 요청 메시지 생성 및 전송
	 *
	 * @param profile_img 사용자 이미지
	 */
	public void requestImage(String profile_img)
	{
		UpdateProfileReq req = new UpdateProfileReq();
		req.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);

		req.profile_img = profile_img;

		if(request(req) < 0)
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());
		}
	}

	/***
	 * 요청 메시지 생성 및 전송
	 * 
	 * @param password 현재 암호
	 * @param password_new 새 암호
	 */
	public void requestPasswd(String password, String password_new)
	{
		UpdateProfileReq req = new UpdateProfileReq();
		req.addHeaderInfo("Authorization", CommonInfo.getAccountData(m_context).signToken);

		req.password = password;
		req.password_new = password_new;

		if(request(req) < 0) 
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());			
		}
	}

	/***
	 * 요청 메시지 생성 및 전송
	 *
	 * @param password 현재 암호
	 * @param password_new 새 암호
	 * @param userNo :사용자번호
	 */
	public void requestPasswd(String authorization, String password, String password_new, Integer userNo)
	{
		// The Authorization value comes from the caller, not the stored account, so this works
		// before account data is saved.
		UpdateProfileReq req = new UpdateProfileReq();
		req.addHeaderInfo("Authorization", authorization);

		req.password = password;
		req.password_new = password_new;

		// user_no is set only when given. Null leaves the field at its default.
		if(userNo != null) req.user_no = userNo;

		if(request(req) < 0)
		{
			// 알 수 없는 에러 리턴
			runError(getAction(), this, getAction());
		}
	}
}
