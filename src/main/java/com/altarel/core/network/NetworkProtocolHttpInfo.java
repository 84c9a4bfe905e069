/*
 * Describes one HTTP protocol call. It carries the owner, command code, return event and result
 * class from the base class, plus the URL, URL charset, method, input and output data types,
 * timeout and retry flag. Each constructor fills the base fields and some of the HTTP fields. Any
 * field a constructor leaves out keeps its declared default: POST, XML in and out, utf-8,
 * PI_TIMEOUT_S and no retry. All fields are public and can still be changed after construction.
 */
package com.altarel.core.network;

public class NetworkProtocolHttpInfo extends NetworkProtocolInfo {

    /**
     * The HTTP verb used for the request; the field below defaults to POST when a constructor does
     * not set it.
     */
    public enum NpHttpMethod {
        NP_HTTP_GET,
        NP_HTTP_POST,
        NP_HTTP_PUT,
        NP_HTTP_DELETE
    }

    public enum NpHttpDataType {
        NP_HTTP_DATA_NONE,
        NP_HTTP_DATA_URL_PARAMS,
        NP_HTTP_DATA_XML,
        NP_HTTP_DATA_JSON,
        NP_HTTP_DATA_TEXT,
        NP_HTTP_DATA_BINARY,
        NP_HTTP_DATA_ENTITY,
        NP_HTTP_DATA_ENTITY_FILE,
        NP_HTTP_DATA_ENTITY_BINARY,
        NP_HTTP_DATA_FORM_DATA
    }

    public NpHttpMethod m_eMethod = NpHttpMethod.NP_HTTP_POST;
    public String m_sUrl = "";
    public String m_sUrlCharset = "utf-8";
    /**
     * PI_TIMEOUT_S is derived in the base class as PI_TIMEOUT/2, which is 20000/2 = 10000, half of
     * the base default.
     */
    public int m_nTimeout = PI_TIMEOUT_S;
    public boolean m_bUseRetry = false;
    /**
     * Both types default to XML. Only constructors that take both data type arguments replace
     * them, and they always set the two together.
     */
    public NpHttpDataType m_eInDataType = NpHttpDataType.NP_HTTP_DATA_XML;   // 입력/출력 pdu의 데이터 타입
    public NpHttpDataType m_eOutDataType = NpHttpDataType.NP_HTTP_DATA_XML;

    // @formatter:off

    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass, String a_sUrl) {
        // Only the URL is set beyond the base fields, so the method, data types, charset, timeout
        // and retry flag all keep their defaults.
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl;
    }

    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType;
    }

    /**
     * This overload and the boolean one below differ only in the type of their last argument. An
     * int literal such as 30000 picks this one and sets the timeout, while true or false picks the
     * retry variant.
     */
    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType, int a_nTimeout) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType;
        m_nTimeout = a_nTimeout;
    }

    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType, boolean a_bUseRetry) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType; m_bUseRetry = a_bUseRetry;
    }

    /**
     * In the charset variants the charset comes right after the URL and replaces utf-8 exactly as
     * given; nothing here checks it for null.
     */
    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, String a_sUrlCharset, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_sUrlCharset = a_sUrlCharset; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType;
    }

    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, String a_sUrlCharset, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType, int a_nTimeout) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_sUrlCharset = a_sUrlCharset; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType;
        m_nTimeout = a_nTimeout;
    }

    public NetworkProtocolHttpInfo(NetworkProtocol owner, int nCommand, int nReturnEvent, Class<?> returnClass,
                                   String a_sUrl, String a_sUrlCharset, NpHttpMethod a_eMethod, NpHttpDataType a_eInDataType, NpHttpDataType a_eOutDataType, boolean a_bUseRetry) {
        m_owner = owner; m_nCommand = nCommand; m_nReturnEvent = nReturnEvent; m_returnClass = returnClass;
        m_sUrl = a_sUrl; m_sUrlCharset = a_sUrlCharset; m_eMethod = a_eMethod; m_eInDataType = a_eInDataType; m_eOutDataType = a_eOutDataType; m_bUseRetry = a_bUseRetry;
    }

    // @formatter:on
}
