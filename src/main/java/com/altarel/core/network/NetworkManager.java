package com.altarel.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.altarel.core.network.NetworkProtocol.NpType;
import com.altarel.core.network.NetworkProtocolHttpInfo.NpHttpDataType;
import com.altarel.core.network.NetworkProtocolHttpInfo.NpHttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Runs the commands of the registered protocols over HTTP. request() builds an AARequest from the
 * command's NetworkProtocolHttpInfo and the handler's request pdu and returns its transaction id;
 * the response, parsed into the command's return class, reaches the handler's onData on the
 * protocol's event handler (the main looper when none is set), with the command's return event as
 * the action, or the handler's error action when the request failed.
 * The system property SERVER_URL_PROPERTY ("scheme://host:port") replaces the scheme and host of
 * every command URL, so the app can be pointed at another server; unset, the URLs stay as built.
 */
public class NetworkManager
{
	public static final String SERVER_URL_PROPERTY = "network.server.url";

	public enum NetworkState
	{
		OFFLINE,
		ONLINE
	}

	private static NetworkManager m_instance;

	private Context m_context;
	private Handler m_mainHandler;
	private final List<NetworkProtocol> m_protocols = new ArrayList<NetworkProtocol>();
	private final Map<Integer, Transaction> m_transactions = new HashMap<Integer, Transaction>();
	private int m_nLastTid = 0;

	private static class Transaction
	{
		NetworkProtocol protocol;
		NetworkProtocolHttpInfo info;
		NetworkProtocolHandler handler;
		HttpClient client;
		AARequest request;
	}

	public static synchronized NetworkManager getInstance()
	{
		if (m_instance == null)
			m_instance = new NetworkManager();
		return m_instance;
	}

	/**
	 * May be called again (the app does on every Bluetooth change): registered protocols and their
	 * ids stay.
	 */
	public void initialize(Context context)
	{
		m_context = context;
		if (m_mainHandler == null)
			m_mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Cancels the requests in flight. Registered protocols stay, as their ids are kept by callers.
	 */
	public void finalize()
	{
		List<Integer> tids;
		synchronized (m_transactions)
		{
			tids = new ArrayList<Integer>(m_transactions.keySet());
		}
		for (int tid : tids)
			cancelRequest(tid);
	}

	/**
	 * Returns the id that request() takes for this protocol.
	 */
	public synchronized int addProtocol(NetworkProtocol protocol)
	{
		m_protocols.add(protocol);
		return m_protocols.size() - 1;
	}

	/**
	 * Returns the transaction id (0 or more), or -1 after setting handler.m_nReqError to an NE_ code.
	 */
	public int request(int nProtocolId, int nCommand, NetworkProtocolHandler handler)
	{
		NetworkProtocol protocol;
		synchronized (this)
		{
			protocol = (nProtocolId >= 0 && nProtocolId < m_protocols.size()) ? m_protocols.get(nProtocolId) : null;
		}
		if (protocol == null)
		{
			handler.m_nReqError = NetworkEvent.NE_PROTOCOL_NOT_SUPPORTED;
			return -1;
		}
		NetworkProtocolInfo pinfo = protocol.getProtocolInfo(nCommand);
		if (pinfo == null)
		{
			handler.m_nReqError = NetworkEvent.NE_BAD_COMMAND;
			return -1;
		}
		if (protocol.m_eProtocolType != NpType.NP_TYPE_HTTP || !(pinfo instanceof NetworkProtocolHttpInfo))
		{
			handler.m_nReqError = NetworkEvent.NE_PROTOCOL_TYPE_NOT_SUPPORTED;
			return -1;
		}
		NetworkProtocolHttpInfo info = (NetworkProtocolHttpInfo) pinfo;

		Transaction t = new Transaction();
		t.protocol = protocol;
		t.info = info;
		t.handler = handler;
		t.client = createClient(protocol, info.m_nTimeout);
		int tid;
		synchronized (m_transactions)
		{
			tid = m_nLastTid++;
		}
		AARequest request = new AARequest(tid, t.client, m_responseHandler);
		t.request = request;

		NetworkPdu pdu = handler.m_req;
		if (pdu != null)
			request.setHeader(pdu.getHeaderInfo());

		int error = setBody(request, info, pdu);
		if (error != NetworkEvent.NE_ERROR_NONE)
		{
			handler.m_nReqError = error;
			return -1;
		}

		synchronized (m_transactions)
		{
			m_transactions.put(tid, t);
		}
		handler.m_sUrl = serverUrl(info.m_sUrl);
		if (info.m_eMethod == NpHttpMethod.NP_HTTP_GET)
			request.requestHttpGet(handler.m_sUrl);
		else if (info.m_eMethod == NpHttpMethod.NP_HTTP_PUT)
			request.requestHttpPut(handler.m_sUrl);
		else if (info.m_eMethod == NpHttpMethod.NP_HTTP_DELETE)
			request.requestHttpDelete(handler.m_sUrl);
		else
			request.requestHttpPost(handler.m_sUrl);
		return tid;
	}

	/**
	 * The result of a cancelled request is not delivered.
	 */
	public boolean cancelRequest(int nTid)
	{
		Transaction t;
		synchronized (m_transactions)
		{
			t = m_transactions.remove(nTid);
		}
		if (t == null)
			return false;
		t.request.cancelRequest();
		return true;
	}

	public static NetworkState getNetworkState(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (ni == null || !ni.isConnected())
			return NetworkState.OFFLINE;
		return NetworkState.ONLINE;
	}

	private static String serverUrl(String url)
	{
		String server = System.getProperty(SERVER_URL_PROPERTY);
		if (server == null || server.isEmpty())
			return url;
		int host = url.indexOf("://");
		int path = (host < 0) ? -1 : url.indexOf('/', host + 3);
		return server + ((path < 0) ? "" : url.substring(path));
	}

	private static HttpClient createClient(NetworkProtocol protocol, int nTimeout)
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, nTimeout);
		HttpConnectionParams.setSoTimeout(params, nTimeout);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				protocol.m_nHttpPort != -1 ? protocol.m_nHttpPort : 80));
		registry.register(new Scheme("https", new CustomSSLSocketFactory(),
				protocol.m_nHttpsPort != -1 ? protocol.m_nHttpsPort : 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * The request pdu goes out as the command's in-type says: TEXT and JSON as a JSON body (a byte
	 * array for DELETE), URL_PARAMS as the query, ENTITY as form pairs, XML as an XML body.
	 */
	private static int setBody(AARequest request, NetworkProtocolHttpInfo info, NetworkPdu pdu)
	{
		NpHttpDataType type = info.m_eInDataType;
		if (pdu == null || type == NpHttpDataType.NP_HTTP_DATA_NONE)
			return NetworkEvent.NE_ERROR_NONE;
		try
		{
			if (type == NpHttpDataType.NP_HTTP_DATA_TEXT || type == NpHttpDataType.NP_HTTP_DATA_JSON)
			{
				ByteArrayOutputStream out = NetworkData.createToJson(pdu, info.m_sUrlCharset);
				if (out == null)
					return NetworkEvent.NE_JSON_ENCODING_ERROR;
				if (info.m_eMethod == NpHttpMethod.NP_HTTP_DELETE)
					request.setByteArrayEntity(out.toByteArray(), "application/json", info.m_sUrlCharset);
				else
					request.setStringEntity(out.toString(info.m_sUrlCharset), info.m_sUrlCharset);
			}
			else if (type == NpHttpDataType.NP_HTTP_DATA_URL_PARAMS)
			{
				request.setUrlParams(NetworkData.createToList(pdu), info.m_sUrlCharset);
			}
			else if (type == NpHttpDataType.NP_HTTP_DATA_ENTITY)
			{
				request.setEntity(NetworkData.createToList(pdu));
			}
			else if (type == NpHttpDataType.NP_HTTP_DATA_XML)
			{
				ByteArrayOutputStream out = NetworkData.createToXml(pdu.getClass().getSimpleName(), pdu);
				if (out == null)
					return NetworkEvent.NE_XML_ENCODING_ERROR;
				request.setStringEntity(out.toString(info.m_sUrlCharset), info.m_sUrlCharset);
			}
			else
			{
				return NetworkEvent.NE_DATA_TYPE_NOT_SUPPORTED;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return NetworkEvent.NE_ENCODING_ERROR;
		}
		return NetworkEvent.NE_ERROR_NONE;
	}

	/**
	 * Shared by every AARequest; runs on the request's thread. A body that parses into the return
	 * class is delivered with the return event, whatever the HTTP status; AARequest's own statuses
	 * (408 timeout, 0 socket or TLS failure, 400 request failure) and bodies that don't parse
	 * become errors.
	 */
	private final ResponseHandler<String> m_responseHandler = new ResponseHandler<String>()
	{
		@Override
		public String handleResponse(HttpResponse response) throws IOException
		{
			Header tidHeader = response.getFirstHeader("_TID");
			if (tidHeader == null)
				return null;
			int tid = Integer.parseInt(tidHeader.getValue());
			Transaction t;
			synchronized (m_transactions)
			{
				t = m_transactions.remove(tid);
			}
			if (t == null)
				return null;

			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			byte[] data = null;
			try
			{
				data = (entity != null) ? EntityUtils.toByteArray(entity) : null;
			}
			catch (IOException e)
			{
				status = 0;
			}
			finally
			{
				t.client.getConnectionManager().shutdown();
			}
			String charset = (data != null) ? EntityUtils.getContentCharSet(entity) : null;
			String body = (data != null) ? new String(data, (charset != null) ? charset : "UTF-8") : null;

			NetworkProtocolHandler h = t.handler;
			h.m_res = null;
			int error = NetworkEvent.NE_ERROR_NONE;
			if (body != null && body.length() > 0)
			{
				NpHttpDataType type = t.info.m_eOutDataType;
				if (type == NpHttpDataType.NP_HTTP_DATA_TEXT)
					h.m_res = (NetworkPdu) NetworkData.parseFromText(body, t.info.m_returnClass);
				else if (type == NpHttpDataType.NP_HTTP_DATA_XML)
					h.m_res = (NetworkPdu) NetworkData.parseFromXml(body, t.info.m_returnClass);
				else if (type == NpHttpDataType.NP_HTTP_DATA_BINARY)
					h.m_res = (NetworkPdu) NetworkData.parseFromBinary(data, t.info.m_returnClass);
				else
					h.m_res = (NetworkPdu) NetworkData.parseFromJson(body, t.info.m_returnClass);
			}
			if (h.m_res == null)
			{
				if (status == 408)
					error = NetworkEvent.NE_TIMEOUT;
				else if (status == 0)
					error = NetworkEvent.NE_DISCONNECTED;
				else if (status == 400 && entity == null)
					error = NetworkEvent.NE_REQUEST_ERROR;
				else if (status >= 300)
					error = NetworkEvent.NE_RESPONSE_ERROR;
				else
					error = NetworkEvent.NE_JSON_DECODING_ERROR;
			}
			h.m_nReqError = error;

			final NetworkEvent ev = new NetworkEvent();
			ev.m_nCommand = t.info.m_nCommand;
			ev.m_handler = h;
			ev.m_nTid = tid;
			ev.m_nErrorCode = error;
			ev.m_sErrorMessage = response.getStatusLine().getReasonPhrase();
			ev.m_eAction = (error == NetworkEvent.NE_ERROR_NONE) ? t.info.m_nReturnEvent : h.getAction();

			Handler target = (t.protocol.m_eventHandler != null) ? t.protocol.m_eventHandler : m_mainHandler;
			Runnable deliver = new Runnable()
			{
				@Override
				public void run()
				{
					ev.m_handler.onData(ev.m_eAction, ev);
				}
			};
			if (target != null)
				target.post(deliver);
			else
				deliver.run();
			return body;
		}
	};
}
