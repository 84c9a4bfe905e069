/*
 * Base class for every V2 request handler. The constructor registers the V2 protocol with the
 * network manager once per process and installs V2ErrorInfo. Subclasses set their command and
 * action numbers, then call request(), which adds the API key header, stores the request in m_req
 * and starts the send. onData then checks the reply's action and transaction id and routes it to
 * the success or the error callback. Static helpers supply device details, search JSON by key, and
 * run a single shared token refresh that either saves the new token or clears the login.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.config.AppConfig;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.RefreshTokenRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Protocol;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Req;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.BridgeConsts;
import com.altarel.core.network.NetworkEvent;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;
import com.altarel.core.network.handler.DefaultHandler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *	V2 Handler의 Base
 *
 */
public class V2Handler extends DefaultHandler 
{
	/**
	 * Static, so every handler instance shares one protocol id, and only the first constructor to
	 * run adds a V2Protocol to the manager.
	 */
	private static int m_nPopcProtocolId = -1;

	public V2Handler(Context context, FragmentManager fm, NetworkProtocolHandlerReceiver receiver) 
	{
		super(context, fm, receiver);			

		//Protocol이 등록이 되지 않았으면 등록을 한다.
		if(m_nPopcProtocolId == -1)
		{	
			m_nPopcProtocolId = m_networkMgr.addProtocol(new V2Protocol());
		}

		m_nProtocolId = m_nPopcProtocolId;
		
		TAG = "";	
		
		// An error info already set up by the parent constructor is kept; a V2ErrorInfo is created
		// only when none exists.
		if(m_errorInfo == null)
		{
			m_errorInfo = new V2ErrorInfo();
		}
	}
	
	@Override
	protected String getCommandString(int command) 
	{
		return V2Protocol.commandToString(command);
	}

	// request 요청시 공통 헤더 처리
	protected int request(V2Req req)
	{
		// Every V2 request carries the API key header. The handler keeps the request in m_req, and
		// a negative return from handlerRequest signals that sending failed.
		if (req != null)
		{
			req.addHeaderInfo("x-api-key", AppConfig.V2_API_KEY);
		}
		m_req = req;
		return handlerRequest();
	}

	/**
	 * 요청 취소 
	 * 
	 * @return 취소 성공여부
	 */
	public boolean cancel() 
	{
		return handlerCancel();
	}
	
	/***
	 * 취소 되었는지 검사
	 * 
	 * @return 취소 여부
	 */
	public boolean isCanceled() 
	{
		return super.isCanceled();
	}

	/***
	 * 서버에서 응답을 받았을 때 동작
	 * 
	 * @param action 구분자
	 * @param event 실행 이벤트
	 */
	public void onData(int action, NetworkEvent event) 
	{		
		super.onData(action, event);
				
		// A reply for a different action or transaction is treated as an error and never reaches
		// the success path.
		if(m_nAction != action || m_nTid != event.m_nTid)
		{			
			// 2~7 이외의 값은 1로 처리
			switch(action)
			{
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				break;

			// Example: a mismatched reply with action 6203 is reported as type 1, while action 4
			// is reported as is.
			default:
				action = 1;
				break;
			}

			runError(action, (V2Handler)event.m_handler, action);

			return;
		}
		
		// Success requires both a parsed response and isError() returning false; a missing
		// response also goes to runError, with the response passed along.
		V2Res res = (V2Res)event.m_handler.m_res;
		
		// 응답이 정상이면 정상 대기로 처리		
		if(res != null && res.isError() == false) 
		{
			runResultOk((V2Handler)event.m_handler);
		}
		else
		{
			runError(action, (V2Handler)event.m_handler, res);			
		}

		return;
	}

	public String generateDeviceId(KeyData keyData)
	{
		// The module address is uppercased, so the same key always yields the same id whatever the
		// letter case of the stored address.
		return String.format("IREVOLOCK-%s-%s", 
				BridgeConsts.getProductId(),
				keyData.module_bdaddr.toUpperCase());
	}
	
	/**
	 * 서버 주소 가져오기
	 * 
	 * @return 서버 주소
	 */
	public static String getHost()
	{
		return V2Protocol.COMMERCIAL_SERVER_IP;
	}

	/**
	 * Terminal ID 가져오기
	 *
	 * @return Terminal ID 정보
	 */
	public static String getTerminalId(Context context)
	{
		return CommonInfo.getBluetoothMacAddress(context);
	}

	public String getTime()
	{
		// Local time with milliseconds and no zone suffix, for example 2024-01-31T09:05:07.123
		// style.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		Date date = new Date();
		return (sdf.format(date));
	}

	public Long getTimestamp()
	{
		Date date = new Date();
		return date.getTime();
	}

	/**
	 * URLEncoder turns spaces and symbols into form encoding, so a model name with a space comes
	 * back with "+" in its place.
	 */
	public String getTermInfo()
	{
		// Device Name
		String info = URLEncoder.encode(Build.MODEL);
		return info;
	}

	public String getManufacturer()
	{
		// Manufacturer
		String info = URLEncoder.encode(Build.MANUFACTURER);
		return info;
	}

	public String getLanguage(Context context)
	{
		// Language
		String locale = "";
		try
		{
			// If reading the locale fails, the method returns "" instead of throwing.
			locale = context.getResources().getConfiguration().locale.getLanguage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return(locale);
	}

	public String getOsVersion()
	{
		// OS Version
		String info = URLEncoder.encode(Build.VERSION.RELEASE);
		return info;
	}

	public String getScreen(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Height comes first, so a portrait 1080-wide, 2400-tall screen gives "2400x1080".
		String info = String.format("%dx%d", dm.heightPixels, dm.widthPixels);
		return info;
	}

	public static void printLog2(Object obj)
	{
	}

	/**
	 * Key search that ignores case. A match at this level returns at once. Otherwise nested
	 * objects are searched, and the first non-empty match found in them is returned.
	 */
	public static String recurseKeys(JSONObject jObj, String findKey) throws JSONException
	{
		String finalValue = "";
		if (jObj == null)
		{
			return "";
		}

		Iterator<String> keyItr = jObj.keys();
		// The keys are copied into a HashMap, so they are checked in hash order rather than JSON
		// order, and which nested match wins follows that order.
		Map<String, String> map = new HashMap<String, String>();

		while (keyItr.hasNext())
		{
			String key = keyItr.next();
			map.put(key, jObj.getString(key));
		}

		for (Map.Entry<String, String> e : map.entrySet())
		{
			String key = e.getKey();

			if (key.equalsIgnoreCase(findKey))
			{
				// A match returns the value as text even when it is a nested object or a number.
				return jObj.getString(key);
			}

			// if it's jsonobject
			if (jObj.get(key) instanceof JSONObject)
			{
				String found = recurseKeys((JSONObject) jObj.get(key), findKey);
				// An empty nested result counts as "not found", so a key whose value is "" is
				// skipped and the search goes on.
				if (found.length() > 0)
				{
					return found;
				}
			}
		}
		return finalValue;
	}

	/**
	 * The handler is shared across the whole process, and a non-null value means a refresh is in
	 * flight.
	 */
	static RefreshTokenHandler mRefreshTokenHandler;

	public static void requestRefreshToken(Context context, FragmentManager fm, Callback cb, Object... objs)
	{
		// While a refresh is running, further calls return at once, and their callbacks are
		// dropped rather than queued.
		if (mRefreshTokenHandler != null)
		{
			return;
		}

		mRefreshTokenHandler = new RefreshTokenHandler(context, fm, new NetworkProtocolHandlerReceiver()
		{
			@Override
			public void onResultOk(NetworkProtocolHandler h)
			{
				// The handler is cleared in both callbacks, so a later call can start a new
				// refresh.
				mRefreshTokenHandler = null;
				if (h.m_res != null && h.m_res instanceof RefreshTokenRes)
				{
					RefreshTokenRes res = (RefreshTokenRes) h.m_res;
					RefreshTokenData data = res.data;
					// save access token
					AccountData account = CommonInfo.getAccountData(context);
					// The stored account gets the new access token before the callback runs, so a
					// retried request reads the fresh token.
					account.signToken = data.access_token;
					CommonInfo.setAccountData(context, account);

					if (cb != null)
					{
						try
						{
							cb.execute(objs);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public boolean onError(int arg1, NetworkProtocolHandler arg2)
			{
				mRefreshTokenHandler = null;
				if (arg2 != null)
				{
					V2Res v2Res = (V2Res) arg2.m_res;

					// Only a 404 that also carries a description clears the token, resets the app
					// and closes the main activity; any other failure just ends the refresh.
					if (v2Res != null && v2Res.desc != null && v2Res.code != null && v2Res.code == 404)
					{
						try
						{
							//-- 인증정보를 삭제
							AccountData account = CommonInfo.getAccountData(context);
							account.signToken = null;
							CommonInfo.setAccountData(context, account);
							SmartLivingApplication.getApp().reset();
							SmartLivingApplication.getApp().getMainActivity().finish();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// Returning false here leaves the decision about default error handling to the
				// caller.
				return false;
			}

		});
		mRefreshTokenHandler.request();
	}
}
