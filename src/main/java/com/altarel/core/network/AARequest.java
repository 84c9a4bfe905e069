/*
 * Runs one HTTP request on its own thread and hands the result to a ResponseHandler. The caller
 * first sets headers, URL parameters and a body through the setters, then calls one requestHttp
 * method, which records the method and URL and starts the thread. run builds the request, adds the
 * headers, executes it with the given HttpClient and passes the response on. Any failure becomes a
 * synthetic response from errorProcess, and both kinds carry a _TID header with the id given at
 * construction. As a Thread, an instance can be started only once, so each request needs a new
 * instance.
 */
package com.altarel.core.network;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class AARequest extends Thread {
	private final static String TAG = "";
	private final static boolean m_bDebug = false;

	/**
	 * Echoed back in the _TID header of every response handed to m_handler, real or synthetic.
	 */
	private int m_nTid;
	private HttpClient m_client;
	private ResponseHandler<String> m_handler;
	// 0: GET, 1: POST, 2: PUT, 3: DELETE
	private int m_eMethod;
	private String m_sUrl;
	/**
	 * Built inside run, not before, so cancelRequest can abort only once run has set it.
	 */
	private HttpUriRequest m_request;

	private List<NameValuePair> m_lstHeader = null;
	private List<NameValuePair> m_lstEntity = null;
	private List<NameValuePair> m_lstUrlParams = null;
	/**
	 * Charset for URL-encoding parameter values; the two-argument setUrlParams replaces it.
	 */
	private String m_sUrlEncCharset = "utf-8";

	/**
	 * Body sources for POST and PUT. run uses the first non-null one, in the order multipart, byte
	 * array, file, string, then the m_lstEntity form list.
	 */
	private AAMultipartEntity m_multipartEntity = null;
	private ByteArrayEntity m_byteArrayEntity = null;
	private FileEntity m_fileEntity = null;
	private StringEntity m_stringEntity = null;

	/**
	 * Must be set before the first addMultipart call, because the multipart entity copies the
	 * listener when it is created.
	 */
	public AAProgressDataListener m_progressListener = null;

	public AARequest(int nTid, HttpClient client, ResponseHandler<String> handler) {
		super();

		m_nTid = nTid;
		m_client = client;
		m_handler = handler;

		setName("AARequest");
	};

	public void run() {
		try {
			// POST with URL parameters puts them in the query string and attaches no body, even if
			// one was set.
			if (m_eMethod == 1) {
				if(m_lstUrlParams != null){
					String sUrl = m_sUrl;
					if(m_lstUrlParams != null){
						String sParam = null;
						for(NameValuePair param : m_lstUrlParams){
							if(sParam == null){
								// Joins name=value pairs with &, URL-encoding the values but not
								// the names; for example (a,1),(b,x y) gives ?a=1&b=x+y.
								sParam = param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
							else {
								sParam += "&"+param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
						}
						
						sUrl += "?"+sParam;
					}
					m_request = new HttpPost(sUrl);
				}
				else {
					m_request = new HttpPost(m_sUrl);

					// With a multipart body, the m_lstEntity fields become UTF-8 text parts of it
					// instead of a separate form body. The form list is URL-encoded as UTF-8 only
					// when no other body is set.
					if (m_multipartEntity != null) {
						if (m_lstEntity != null) {
							for (NameValuePair data : m_lstEntity) {
								m_multipartEntity.addPart(data.getName(), new StringBody(data.getValue(), Charset.forName("UTF-8")));
							}
						}
						((HttpPost) m_request).setEntity(m_multipartEntity);
					}
					else if (m_byteArrayEntity != null) {
						((HttpPost) m_request).setEntity(m_byteArrayEntity);
					}
					else if (m_fileEntity != null) {
						((HttpPost) m_request).setEntity(m_fileEntity);
					}
					else if (m_stringEntity != null) {
						((HttpPost) m_request).setEntity(m_stringEntity);
					}
					else if (m_lstEntity != null) {
						((HttpPost) m_request).setEntity(new UrlEncodedFormEntity(m_lstEntity, "UTF-8"));
					}
				}
			}
			else if (m_eMethod == 0) {
				
				// GET always takes its parameters through the query string, and any body that was
				// set is ignored.
				String sUrl = m_sUrl;
				if(m_lstUrlParams != null){
					String sParam = null;
					for(NameValuePair param : m_lstUrlParams){
						if(sParam == null){
							sParam = param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
						}
						else {
							sParam += "&"+param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
						}
					}
					
					sUrl += "?"+sParam;
				}
				
				m_request = new HttpGet(sUrl);
			}
			else if (m_eMethod == 2) {
				// PUT follows the same body and parameter rules as POST.
				if(m_lstUrlParams != null){
					String sUrl = m_sUrl;
					if(m_lstUrlParams != null){
						String sParam = null;
						for(NameValuePair param : m_lstUrlParams){
							if(sParam == null){
								sParam = param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
							else {
								sParam += "&"+param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
						}
						
						sUrl += "?"+sParam;
					}
					m_request = new HttpPut(sUrl);
				}
				else {
					m_request = new HttpPut(m_sUrl);

					if (m_multipartEntity != null) {
						if (m_lstEntity != null) {
							for (NameValuePair data : m_lstEntity) {
								m_multipartEntity.addPart(data.getName(), new StringBody(data.getValue(), Charset.forName("UTF-8")));
							}
						}
						((HttpPut) m_request).setEntity(m_multipartEntity);
					}
					else if (m_byteArrayEntity != null) {
						((HttpPut) m_request).setEntity(m_byteArrayEntity);
					}
					else if (m_fileEntity != null) {
						((HttpPut) m_request).setEntity(m_fileEntity);
					}
					else if (m_stringEntity != null) {
						((HttpPut) m_request).setEntity(m_stringEntity);
					}
					else if (m_lstEntity != null) {
						((HttpPut) m_request).setEntity(new UrlEncodedFormEntity(m_lstEntity, "UTF-8"));
					}
				}
			}
			else if (m_eMethod == 3) {
				// DELETE sends a body only for a multipart or byte-array entity, through
				// HttpDelete2, and then leaves out URL parameters. File, string and form bodies
				// are never sent with DELETE.
				if(m_multipartEntity != null) {
					m_request = new HttpDelete2(m_sUrl);
					
					if (m_multipartEntity != null) {
						if (m_lstEntity != null) {
							for (NameValuePair data : m_lstEntity) {
								m_multipartEntity.addPart(data.getName(), new StringBody(data.getValue(), Charset.forName("UTF-8")));
							}
						}
						((HttpDelete2) m_request).setEntity(m_multipartEntity);
					}
				}
				else if(m_byteArrayEntity != null) {
					// Delete Request Body사용을 위한 class
					m_request = new HttpDelete2(m_sUrl);
					((HttpDelete2) m_request).setEntity(m_byteArrayEntity);
				}
				else {
					// Plain DELETE, carrying only query parameters.
					String sUrl = m_sUrl;
					if(m_lstUrlParams != null){
						String sParam = null;
						for(NameValuePair param : m_lstUrlParams){
							if(sParam == null){
								sParam = param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
							else {
								sParam += "&"+param.getName()+"="+URLEncoder.encode(param.getValue(), m_sUrlEncCharset);
							}
						}
						
						sUrl += "?"+sParam;
					}
	
					m_request = new HttpDelete(sUrl);
				}
			}

			// Headers are added after the request is built, so they apply to every method.
			// addHeader appends, so a name listed twice is sent twice.
			if (m_request != null && m_lstHeader != null && m_lstHeader.size() > 0) {
				String str = "";

				for (NameValuePair nvp : m_lstHeader) {
					m_request.addHeader(nvp.getName(), nvp.getValue());
					str += "\n" + nvp.getName() + " : " + nvp.getValue();
				}
			}

			if (m_client != null) {
				HttpResponse response = m_client.execute(m_request);

				// _TID is added to the received response, not sent to the server, so the handler
				// can match the response to this request's id.
				response.addHeader("_TID", String.valueOf(m_nTid));
				// If the handler throws here, the catch-all below calls it a second time with a
				// 400 error response.
				m_handler.handleResponse(response);
			}
			else {
				errorProcess(0, "Request error(socket is null)");
			}
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Timeouts map to 408, socket and SSL errors to 0 with their own message, and anything
			// else, including encoding failures, to 400. Exception must stay last, because it
			// would also catch the cases above it.
			errorProcess(HttpStatus.SC_REQUEST_TIMEOUT, "Request Timeout");
		}
		catch (SocketException e) {
			e.printStackTrace();
			errorProcess(0, "Socket error");
		}
		catch (SSLException e) {
			e.printStackTrace();
			errorProcess(0, "SSL error");
		}
		catch (Exception e) {
			e.printStackTrace();
			errorProcess(HttpStatus.SC_BAD_REQUEST, "Request error");
		}

		// Cleared on success and on error alike, so the multipart parts are dropped after one
		// attempt.
		m_multipartEntity = null;
	};

	/**
	 * Builds an HTTP/1.1 response with the given status and reason, tags it with _TID and hands it
	 * to the handler like a real one. If the handler throws here, the exception is only printed.
	 */
	public void errorProcess(int sc, String msg) {
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), sc, msg));
		try {
			response.addHeader("_TID", String.valueOf(m_nTid));
			m_handler.handleResponse(response);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void requestHttpGet(String sUrl) {
		m_eMethod = 0;
		m_sUrl = sUrl;

		// start runs run on the new thread; calling any requestHttp method again on the same
		// instance makes start throw IllegalThreadStateException.
		start();
	}

	public void requestHttpPost(String sUrl) {
		m_eMethod = 1;
		m_sUrl = sUrl;

		start();
	}

	public void requestHttpPut(String sUrl) {
		m_eMethod = 2;
		m_sUrl = sUrl;
		
		start();
	}
	
	public void requestHttpDelete(String sUrl) {
		m_eMethod = 3;
		m_sUrl = sUrl;
		
		start();
	}


	/**
	 * Does nothing until run has built m_request. abort runs on a new thread, so this method
	 * returns without waiting for it.
	 */
	public void cancelRequest() {
		if (m_request != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					m_request.abort();
				}
			}).start();
		}
	}

	public void setHeader(List<NameValuePair> lst) {
		m_lstHeader = lst;
	}

	public void setEntity(List<NameValuePair> lst) {
		m_lstEntity = lst;
	}
	
	/**
	 * An unknown charset is rethrown as IllegalArgumentException. Other failures are only printed
	 * and leave any earlier string entity in place.
	 */
	public void setStringEntity(String sBuffer, String sCharset) {
		try {
			m_stringEntity = new StringEntity(sBuffer, sCharset);
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the current charset, which is utf-8 unless it was changed.
	 */
	public void setUrlParams(List<NameValuePair> lst) {
		m_lstUrlParams = lst;
	}

	public void setUrlParams(List<NameValuePair> lst, String sCharset) {
		m_lstUrlParams = lst;
		m_sUrlEncCharset = sCharset;
	}

	/**
	 * Creates the shared multipart entity on first use; later parts are appended to the same
	 * entity.
	 */
	public void addMultipartByteArray(byte[] buf, String name, String mimeType, String fileName) {
		if (m_multipartEntity == null) {
			m_multipartEntity = new AAMultipartEntity(m_progressListener);
		}

		try {
			// The file name is URL-encoded before use, so "a b.jpg" is sent as "a+b.jpg"; if
			// encoding fails, the raw name is kept.
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		ByteArrayBody bab = new ByteArrayBody(buf, mimeType, fileName);

		m_multipartEntity.addPart(name, bab);
	}

	public void addMultipartFile(String name, String filePath, String mimeType, String fileName) {
		if (m_multipartEntity == null) {
			m_multipartEntity = new AAMultipartEntity(m_progressListener);
		}

		try {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The file is not opened here; FileBody reads it when the entity is written.
		File file = new File(filePath);
		FileBody fb = new FileBody(file, fileName);

		m_multipartEntity.addPart(name, fb);
	}
	
	/**
	 * The value is sent as a UTF-8 text part.
	 */
	public void addMultipartString(String key, String value){
		if (m_multipartEntity == null) {
			m_multipartEntity = new AAMultipartEntity(m_progressListener);
		}

		try {
			StringBody sb = new StringBody(value, Charset.forName("UTF-8"));
			
			m_multipartEntity.addPart(key, sb);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first call's buffer is kept. Later calls change only the content type; a charset
	 * goes into it as its charset parameter.
	 */
	public void setByteArrayEntity(byte[] buffer, String contentType, String charset) {
		if (m_byteArrayEntity == null) {
			m_byteArrayEntity = new ByteArrayEntity(buffer);
		}

		if (contentType != null) {
			// For example, ("application/json", "UTF-8") gives "application/json; charset=UTF-8".
			// A null content type leaves the current one unchanged.
			m_byteArrayEntity.setContentType(charset != null ? contentType + "; charset=" + charset : contentType);
		}
	}

	/**
	 * Only the first path is used; a charset goes into its content type as its charset parameter.
	 */
	public void setFileEntity(String filePath, String contentType, String charset) {
		// Later calls are ignored entirely, including any new content type.
		if (m_fileEntity == null) {
			File file = new File(filePath);

			m_fileEntity = new FileEntity(file, charset != null ? contentType + "; charset=" + charset : contentType);
		}
	}

	/**
	 * Strict-mode multipart body that counts the bytes as they are written and reports progress to
	 * m_listener.
	 */
	class AAMultipartEntity extends MultipartEntity {
		/**
		 * Wrapper around the last target stream. It is reused while writeTo keeps getting the same
		 * stream, so the byte counts carry on across writes.
		 */
		private AAOutputStream m_osContinue;
		private OutputStream m_osLast;
		private AAProgressDataListener m_listener;

		class AAOutputStream extends FilterOutputStream {

			public static final int NET_PROGRESS_UPLOAD_BUFFER_SIZE = 32 * 1024;
			private long m_nProgressStep = 0;
			private long m_nProgressed = 0;
			private long m_nTransferred = 0;
			private long m_nContentsLength;
			private OutputStream m_outputStream;

			public AAOutputStream(OutputStream out, long nContentsLength) {
				super(out);

				m_outputStream = out;
				m_nContentsLength = nContentsLength;
				m_nProgressStep = NET_PROGRESS_UPLOAD_BUFFER_SIZE;
				m_nProgressed = m_nProgressStep;

				// The step is 2% of the length when that exceeds 32 KiB, which is for lengths
				// above 1,638,400 bytes; for example, 5,000,000 gives a step of 100,000.
				if ((m_nContentsLength * 0.02) > (double) NET_PROGRESS_UPLOAD_BUFFER_SIZE) {
					m_nProgressStep = (long) (m_nContentsLength * 0.02);
					m_nProgressed = m_nProgressStep;
				}

				m_nTransferred = 0;
			}

			public void write(byte[] buffer, int offset, int bufferSize) throws IOException {
				// Writes the whole range to the underlying stream in one call;
				// FilterOutputStream's inherited version would write it byte by byte.
				m_outputStream.write(buffer, offset, bufferSize);

				m_nTransferred += bufferSize;
				// A write fires at most one callback. Without a listener the threshold does not
				// move and nothing is reported.
				if (m_nProgressed <= m_nTransferred) {
					if (m_listener != null) {
						m_listener.progressData(m_nTransferred, m_nContentsLength);
						m_nProgressed += m_nProgressStep;
					}
				}
			}

			public void write(int oneByte) throws IOException {
				super.write(oneByte);
			}

			/**
			 * Closes the wrapped stream directly.
			 */
			public void close() throws IOException {
				m_outputStream.close();
			}
		}

		/**
		 * With no listener, no progress is reported.
		 */
		public AAMultipartEntity() {
			super(HttpMultipartMode.STRICT);
		}

		public AAMultipartEntity(AAProgressDataListener listener) {
			super(HttpMultipartMode.STRICT);

			m_listener = listener;
		}

		public void writeTo(OutputStream outstream) throws IOException {
			// Wrap a new target stream once so progress keeps counting across repeated writes
			if (m_osLast == null || m_osLast != outstream) {
				m_osLast = outstream;
				// getContentLength is read once for each new stream and used as the total for
				// progress.
				m_osContinue = new AAOutputStream(outstream, getContentLength());
			}

			super.writeTo(m_osContinue);
		}
	}

	public static void printLog(Object msg) {
	}

	public static void printLog(String sTag, Object msg) {
	}
}
