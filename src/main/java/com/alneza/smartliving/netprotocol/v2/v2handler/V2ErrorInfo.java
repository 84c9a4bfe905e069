/*
 * Turns V2 failures into the six-element string array that the network layer's ErrorInfo contract
 * expects. One variant reads the code and description from a server response. The other maps a
 * local result type (1 to 7) to an action name. The nested ErrorCode enum lists the known
 * HTTP-style codes and formats them as four-digit strings.
 */
package com.alneza.smartliving.netprotocol.v2.v2handler;

import android.app.Dialog;
import android.content.Context;

import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.altarel.core.network.NetworkPdu;
import com.altarel.core.network.error.ErrorInfo;

/**
 * V2 에러 정보 파싱 작업을 담당하는 클래스
 *
 */
public class V2ErrorInfo implements ErrorInfo
{
	public static final int V2_RESULT_TYPE_NONE = 0;
	public static final int V2_RESULT_TYPE_01 = 1;
	public static final int V2_RESULT_TYPE_02 = 2;
	public static final int V2_RESULT_TYPE_03 = 3;
	public static final int V2_RESULT_TYPE_04 = 4;
	public static final int V2_RESULT_TYPE_05 = 5;
	public static final int V2_RESULT_TYPE_06 = 6;
	public static final int V2_RESULT_TYPE_07 = 7;

	public V2ErrorInfo()
	{

	}

	protected final String TAG = "";
	protected final boolean m_bDebug = false;
	private final void printLog(Object obj)
	{
	}

	@Override
	public String[] getErrorInfo(Context context, Object... args)
	{
		// A null argument array yields null instead of an array, so callers must handle both.
		if (args == null)
		{
			return null;
		}

		V2Res resultValueData = null;

		if (args.length > 0 && args[0] instanceof NetworkPdu)
		{
			resultValueData = (V2Res) args[0];
		}

		String cmd = null;
		String desc = null;

		if (resultValueData != null)
		{
			if (resultValueData.code != null)
			{
				// The code is boxed, so concatenating it with "" gives text such as "404"; with no
				// response, cmd stays null.
				cmd = "" + resultValueData.code;
			}

			if (resultValueData.desc != null)
			{
				desc = resultValueData.desc;
			}
		}

		try
		{
			// valueOf throws for any text with no matching constant, such as "Enull" when cmd is
			// null or "E409", and the catch then falls back to Unknown.
			ErrorCode errcode = ErrorCode.valueOf("E" + cmd);
		}
		catch (Exception e)
		{
			ErrorCode errcode = ErrorCode.Unknown;
			e.printStackTrace();
		}

		// Element order: the literal "cmd", the server code, no event, the server description, no
		// callback, and an empty action.
		String[] errorInfo = new String[]{"cmd", cmd, null, desc, null, ""};

		return errorInfo;
	}

	@Override
	public String[] getErrorInfo(Context context, int type)
	{
		String actionString = "";

		switch (type)
		{
			case V2_RESULT_TYPE_01:
			{
				actionString = "ACTION_ERROR";
				break;
			}
			case V2_RESULT_TYPE_02:
			{
				actionString = "ACTION_ERROR_NETWORK";
				break;
			}
			case V2_RESULT_TYPE_03:
			{
				actionString = "ACTION_ERROR_SERVER";
				break;
			}
			case V2_RESULT_TYPE_04:
			{
				actionString = "ACTION_ERROR_CLIENT";
				break;
			}
			case V2_RESULT_TYPE_05:
			{
				actionString = "ACTION_ERROR_REQ_DATA";
				break;
			}
			case V2_RESULT_TYPE_06:
			{
				actionString = "ACTION_ERROR_RES_DATA";
				break;
			}
			case V2_RESULT_TYPE_07:
			{
				actionString = "ACTION_ERROR_NETWORK_NOT_AVAILABLE";
				break;
			}
		}

		// 순서 : cmd, errortype, event, errorMessage, callback, action
		String[] errorInfo = new String[]{Integer.toString(V2_RESULT_TYPE_01), Integer.toString(type), null, "", null, actionString};

		return errorInfo;
	}

	public Dialog getErrorDialog(int type)
	{
		return null;
	}

	public enum ErrorCode
	{

		Unknown,    // unknown error

		E200,        // Ok
		E400,        // Bad Request
		E401,        // Unauthorized
		E403,        // Forbidden
		E404,        // Not Found
		E407,        // Proxy Authentication Required
		E408,        // Request Timeout
		E411,        // Length Required
		E412,        // Precondition failed
		E415,        // Unsupported Media Type
		E417,        // Expectation Failed
		E422,        // Unprocessable Entity
		E425,        // Too Early
		E500;        // Internal Server Error

		public String toErrorCodeString()
		{
			String code = "";

			switch (this)
			{
				case Unknown:
				{
					code = "Unknown";
					break;
				}

				default:
				{
					// The leading "E" is dropped and the number is zero-padded to four digits, so
					// E404 gives "404" and then "0404".
					code = toString().substring(1);
					code = String.format("%04d", Integer.parseInt(code));
					break;
				}
			}

			return code;
		}
	}
}
