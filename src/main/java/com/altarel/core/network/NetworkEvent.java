/*
 * Carries the outcome of a network action: the action and command it belongs to, a transaction id,
 * a handler reference, and an error code with an optional message. Error codes come in blocks:
 * 10001 to 10013 for protocol and network faults, the 10100s for encoding, the 10200s for
 * decoding, and 10301 to 10302 for I/O. A code of 0 means no error.
 */
package com.altarel.core.network;

public class NetworkEvent
{
	////////////////////
	// public definition

	public final static int NE_ERROR_NONE				= 0;
	// protocol error
	public final static int NE_PROTOCOL_NOT_SUPPORTED	= 10001;
	public final static int NE_PROTOCOL_TYPE_NOT_SUPPORTED	= 10002;
	public final static int NE_DATA_TYPE_NOT_SUPPORTED	= 10003;
	public final static int NE_BAD_COMMAND				= 10004;
	public final static int NE_BAD_REQUEST				= 10005;
	public final static int NE_BAD_RESPONSE				= 10006;
	public final static int NE_BAD_REQUEST_PARAMS		= 10007;
	public final static int NE_BAD_RESPONSE_PARAMS		= 10008;
	// network error
	public final static int NE_REQUEST_ERROR			= 10009;
	/**
	 * Network errors continue the protocol errors' numbering run instead of starting a new
	 * hundred.
	 */
	public final static int NE_RESPONSE_ERROR			= 10010;
	public final static int NE_TIMEOUT					= 10011;
	public final static int NE_DISCONNECTED				= 10012;
	public final static int NE_WIFI_NOT_FOUND			= 10013;
	// encoding error
	public final static int NE_ENCODING_ERROR			= 10100;
	public final static int NE_ENTITY_ENCODING_ERROR	= 10101;
	public final static int NE_XML_ENCODING_ERROR		= 10102;
	public final static int NE_JSON_ENCODING_ERROR		= 10103;
	public final static int NE_TEXT_ENCODING_ERROR		= 10104;
	public final static int NE_BINARY_ENCODING_ERROR	= 10105;
	public final static int NE_ENTITY_BINARY_ENCODING_ERROR	= 10106;
	public final static int NE_FORM_DATA_ENCODING_ERROR	= 10107;
	public final static int NE_ENCODING_PARAMS_ERROR	= 10108;
	// decoding error
	public final static int NE_DECODING_ERROR			= 10200;
	/**
	 * Each decoding code is its encoding counterpart plus 100, e.g. NE_XML_ENCODING_ERROR 10102
	 * and NE_XML_DECODING_ERROR 10202.
	 */
	public final static int NE_ENTITY_DECODING_ERROR	= 10201;
	public final static int NE_XML_DECODING_ERROR		= 10202;
	public final static int NE_JSON_DECODING_ERROR		= 10203;
	public final static int NE_TEXT_DECODING_ERROR		= 10204;
	public final static int NE_BINARY_DECODING_ERROR	= 10205;
	public final static int NE_ENTITY_BINARY_DECODING_ERROR	= 10206;
	public final static int NE_FORM_DATA_DECODING_ERROR	= 10207;
	public final static int NE_DECODING_PARAMS_ERROR	= 10208;
	// io error
	public final static int NE_WRITE_FAULT				= 10301;
	public final static int NE_READ_FAULT				= 10302;

	////////////
	// public variable

	public int				m_eAction;
	/**
	 * All fields are public and set directly by callers. Only m_nDebugData and the two error
	 * fields are assigned in the constructor; the rest start at Java defaults, 0 or null.
	 */
	public int				m_nCommand;
	public NetworkProtocolHandler	m_handler;
	public int				m_nTid;

	public int				m_nDebugData;
	/**
	 * Holds one of the NE_ constants above, which getErrorString turns into a readable name.
	 */
	public int				m_nErrorCode;
	public String			m_sErrorMessage;

	/////////////////
	// function

	public NetworkEvent()
	{
		// A fresh event therefore reports NE_ERROR_NONE until an error is recorded.
		m_nDebugData = 0;

		m_nErrorCode = NE_ERROR_NONE;
		m_sErrorMessage = null;
	}

	/**
	 * getAction and getErrorString have package access, so they are reachable only from
	 * com.altarel.core.network.
	 */
	int getAction()
	{
		return m_eAction;
	}

	/**
	 * Maps m_nErrorCode to its constant name without the NE_ prefix, e.g. 10203 gives
	 * JSON_DECODING_ERROR. m_sErrorMessage is not consulted.
	 */
	String getErrorString()
	{
		String errstr = null;

		switch (m_nErrorCode)
		{
		case NE_ERROR_NONE:
			errstr = "ERROR_NONE";
			break;
		case NE_PROTOCOL_NOT_SUPPORTED:
			errstr = "PROTOCOL_NOT_SUPPORTED";
			break;
		case NE_PROTOCOL_TYPE_NOT_SUPPORTED:
			errstr = "PROTOCOL_TYPE_NOT_SUPPORTED";
			break;
		case NE_DATA_TYPE_NOT_SUPPORTED:
			errstr = "DATA_TYPE_NOT_SUPPORTED";
			break;
		case NE_BAD_COMMAND:
			errstr = "BAD_COMMAND";
			break;
		case NE_BAD_REQUEST:
			errstr = "BAD_REQUEST";
			break;
		case NE_BAD_RESPONSE:
			errstr = "BAD_RESPONSE";
			break;
		case NE_BAD_REQUEST_PARAMS:
			errstr = "BAD_REQUEST_PARAMS";
			break;
		case NE_BAD_RESPONSE_PARAMS:
			errstr = "BAD_RESPONSE_PARAMS";
			break;
		case NE_REQUEST_ERROR:
			errstr = "REQUEST_ERROR";
			break;
		case NE_RESPONSE_ERROR:
			errstr = "RESPONSE_ERROR";
			break;
		case NE_TIMEOUT:
			errstr = "TIMEOUT";
			break;
		case NE_DISCONNECTED:
			errstr = "DISCONNECTED";
			break;
		case NE_WIFI_NOT_FOUND:
			errstr = "WIFI_NOT_FOUND";
			break;
		case NE_ENCODING_ERROR:
			errstr = "ENCODING_ERROR";
			break;
		case NE_ENTITY_ENCODING_ERROR:
			errstr = "ENTITY_ENCODING_ERROR";
			break;
		case NE_XML_ENCODING_ERROR:
			errstr = "XML_ENCODING_ERROR";
			break;
		case NE_JSON_ENCODING_ERROR:
			errstr = "JSON_ENCODING_ERROR";
			break;
		case NE_TEXT_ENCODING_ERROR:
			errstr = "TEXT_ENCODING_ERROR";
			break;
		case NE_BINARY_ENCODING_ERROR:
			errstr = "BINARY_ENCODING_ERROR";
			break;
		case NE_ENTITY_BINARY_ENCODING_ERROR:
			errstr = "ENTITY_BINARY_ENCODING_ERROR";
			break;
		case NE_FORM_DATA_ENCODING_ERROR:
			errstr = "FORM_DATA_ENCODING_ERROR";
			break;
		case NE_ENCODING_PARAMS_ERROR:
			errstr = "ENCODING_PARAMS_ERROR";
			break;
		case NE_DECODING_ERROR:
			errstr = "DECODING_ERROR";
			break;
		case NE_ENTITY_DECODING_ERROR:
			errstr = "ENTITY_DECODING_ERROR";
			break;
		case NE_XML_DECODING_ERROR:
			errstr = "XML_DECODING_ERROR";
			break;
		case NE_JSON_DECODING_ERROR:
			errstr = "JSON_DECODING_ERROR";
			break;
		case NE_TEXT_DECODING_ERROR:
			errstr = "TEXT_DECODING_ERROR";
			break;
		case NE_BINARY_DECODING_ERROR:
			errstr = "BINARY_DECODING_ERROR";
			break;
		case NE_ENTITY_BINARY_DECODING_ERROR:
			errstr = "ENTITY_BINARY_DECODING_ERROR";
			break;
		case NE_FORM_DATA_DECODING_ERROR:
			errstr = "FORM_DATA_DECODING_ERROR";
			break;
		case NE_DECODING_PARAMS_ERROR:
			errstr = "DECODING_PARAMS_ERROR";
			break;
		case NE_WRITE_FAULT:
			errstr = "WRITE_FAULT";
			break;
		case NE_READ_FAULT:
			errstr = "READ_FAULT";
			break;

		// Any code without a constant, such as 10300, which lies between the decoding and I/O
		// blocks, reads as UNKNOWN_ERROR.
		default:
			errstr = "UNKNOWN_ERROR";
			break;
		}

		return errstr;
	}
}
