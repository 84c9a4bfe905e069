/*
 * Defines the V2 HTTP protocol as two sets of integer ids, commands and actions, plus a
 * constructor that fills the inherited m_commands table with one NetworkProtocolHttpInfo per
 * registered command. Each entry ties a command id to its action id, a response class, a full
 * HTTPS URL, a charset, an HTTP method and two data-type settings. The constructor builds every
 * URL by reading COMMERCIAL_SECURE_URL once and appending "/api/v2" and a per-command path, so
 * that static field must hold its final value before a V2Protocol is created. commandToIndex maps
 * command ids to zero-based offsets from 6101 and does not consult the table.
 */
package com.alneza.smartliving.netprotocol.v2.v2protocol;

import com.altarel.core.network.NetworkProtocol;
import com.altarel.core.network.NetworkProtocolHttpInfo;
import com.altarel.core.network.NetworkProtocolHttpInfo.NpHttpDataType;
import com.altarel.core.network.NetworkProtocolHttpInfo.NpHttpMethod;

/**
 * Inherits m_commands, m_sProtocolName, m_eProtocolType and m_nHttpsPort from NetworkProtocol;
 * this class only writes them in its constructor and never reads them back.
 */
public class V2Protocol extends NetworkProtocol {

	protected static final boolean m_bDebug = false;

    /**
     * Public host name, combined with the https scheme and the "/prod" path in
     * COMMERCIAL_SECURE_URL, so every URL the constructor registers starts with this host.
     */
    public static final String COMMERCIAL_SERVER_IP = "lockservice.example";

    /**
     * Not final: the constructor reads it when building homeUri, so reassigning it before a
     * V2Protocol is constructed changes the URL of every registered command. Reassigning it
     * afterwards leaves existing instances unchanged, because each of their URLs is already a
     * finished concatenated string.
     */
    static String COMMERCIAL_SECURE_URL = "https://" + COMMERCIAL_SERVER_IP + "/prod";

    /**
     * Starts at -1, the "no port configured" value. It is static, so the 443 written by the
     * constructor stays in place for the rest of the process and is seen by every later instance.
     */
    static int V2_SERVICE_HTTPS_PORT = -1;

    /**
     * Charset passed to every NetworkProtocolHttpInfo entry the constructor registers.
     */
    static final String CHARSET_UTF_8       = "utf-8";
    static final String CHARSET_EUC_KR      = "euc-kr";


	// Actions
    private static final int ACTION_V2_BASE                         	= 6100;

    /**
     * Action ids are ACTION_V2_BASE plus a group offset, for example ACTION_V2_SIGN_UP = 6100 +
     * 101 = 6201. The 1xx group is the account and app-level calls. In the constructor, the POST
     * entries in this group send TEXT data, while the GET entries use ENTITY or URL_PARAMS
     * (sign-out). Every entry in the group expects JSON as its last data type.
     */
    public static final int ACTION_V2_SIGN_UP 	                        = ACTION_V2_BASE + 101;
    public static final int ACTION_V2_ACTIVATION                        = ACTION_V2_BASE + 102;
    public static final int ACTION_V2_VERIFICATION                      = ACTION_V2_BASE + 103;
    public static final int ACTION_V2_SIGN_IN                           = ACTION_V2_BASE + 104;
    public static final int ACTION_V2_REFRESH_TOKEN                     = ACTION_V2_BASE + 105;
    public static final int ACTION_V2_SIGN_OUT                          = ACTION_V2_BASE + 106;
    public static final int ACTION_V2_ID_CHECK                          = ACTION_V2_BASE + 107;
    public static final int ACTION_V2_PROFILE                           = ACTION_V2_BASE + 108;
    public static final int ACTION_V2_UPDATE_PROFILE                    = ACTION_V2_BASE + 109;
    public static final int ACTION_V2_INIT                              = ACTION_V2_BASE + 110;
    public static final int ACTION_V2_FCM                               = ACTION_V2_BASE + 111;
    public static final int ACTION_V2_PUSH                              = ACTION_V2_BASE + 112;
    public static final int ACTION_V2_TOS                               = ACTION_V2_BASE + 113;
    public static final int ACTION_V2_TOS_NO                            = ACTION_V2_BASE + 114;
    public static final int ACTION_V2_AGREE_TOS                         = ACTION_V2_BASE + 115;
    public static final int ACTION_V2_PING                              = ACTION_V2_BASE + 116;

    /**
     * Bridge actions go with a mix of paths in the constructor. Registration and its status use
     * "/app/bridges/reg" and "/app/bridges/reg-status", forced delete uses DELETE on
     * "/app/bridges/del", and the certificate fetch uses "/certs/bridge" outside "/app". Plain
     * delete is a POST to "/app/things/ctrl", and link registration and link removal share
     * "/app/things/link", told apart only by POST versus DELETE. The link DELETE entry sends NONE
     * as its first data type.
     */
    public static final int ACTION_V2_BRIDGE_REG                        = ACTION_V2_BASE + 201;
    public static final int ACTION_V2_BRIDGE_STATUS_GET                 = ACTION_V2_BASE + 202;
    public static final int ACTION_V2_BRIDGE_CERTIFICATE_GET            = ACTION_V2_BASE + 203;
    public static final int ACTION_V2_BRIDGE_DELETE                     = ACTION_V2_BASE + 204;
    public static final int ACTION_V2_BRIDGE_DELETE_FORCE               = ACTION_V2_BASE + 205;
    public static final int ACTION_V2_BRIDGE_LINK_REG                   = ACTION_V2_BASE + 106;
    public static final int ACTION_V2_BRIDGE_LINK_DELETE                = ACTION_V2_BASE + 107;

    /**
     * Both device-control actions map to "/app/things/ctrl": POST to send a control request, GET
     * to fetch its result. The GET entry is the only one in the table whose last data type is TEXT
     * instead of JSON, so its response class must cope with plain text.
     */
    public static final int ACTION_V2_DEVIE_CONTROL                     = ACTION_V2_BASE + 301;
    public static final int ACTION_V2_DEVIE_CONTROL_GET_RESPONSE        = ACTION_V2_BASE + 302;

    /**
     * Module actions: registration and plain delete are both POSTs to "/app/things/ctrl", the same
     * URL as device control. Forced delete is a DELETE on "/app/modules/del", the log is a GET
     * with URL_PARAMS on "/app/modules/log", and status and pre-registration have their own
     * "/app/modules/..." paths.
     */
    public static final int ACTION_V2_MODULE_REG                        = ACTION_V2_BASE + 401;
    public static final int ACTION_V2_MODULE_STATUS_GET                 = ACTION_V2_BASE + 402;
    public static final int ACTION_V2_MODULE_DEL                        = ACTION_V2_BASE + 403;
    public static final int ACTION_V2_MODULE_DEL_FORCE                  = ACTION_V2_BASE + 404;
    public static final int ACTION_V2_MODULE_LOG                        = ACTION_V2_BASE + 405;
    public static final int ACTION_V2_MODULE_PRE_REG                    = ACTION_V2_BASE + 405;

    /**
     * Key actions map one-to-one to "/app/keys/list", "/app/keys/key", "/app/keys/put" and
     * "/app/keys/delete". The methods are GET, GET, POST and DELETE, each with TEXT as the first
     * data type.
     */
    public static final int ACTION_V2_LOCK_KEYS_LIST                    = ACTION_V2_BASE + 501;
    public static final int ACTION_V2_LOCK_KEY_GET                      = ACTION_V2_BASE + 502;
    public static final int ACTION_V2_LOCK_KEYS_PUT                     = ACTION_V2_BASE + 503;
    public static final int ACTION_V2_LOCK_KEYS_DELETE                  = ACTION_V2_BASE + 504;

    /**
     * Three of the firmware actions (latest bridge, latest module and latest) share GET
     * "/app/firmwares/latest". They differ only in response class, and in the first data type:
     * TEXT for the bridge and module variants, URL_PARAMS for the generic one. "current" is a GET
     * and "check" is a POST, each on its own path.
     */
    public static final int ACTION_V2_FIRMWARE_LATEST_BRDG              = ACTION_V2_BASE + 601;
    public static final int ACTION_V2_FIRMWARE_LATEST_MODULE            = ACTION_V2_BASE + 602;
    public static final int ACTION_V2_FIRMWARE_CURRENT                  = ACTION_V2_BASE + 603;
    public static final int ACTION_V2_FIRMWARE_LATEST                   = ACTION_V2_BASE + 604;
    public static final int ACTION_V2_FIRMWARE_CHECK                    = ACTION_V2_BASE + 605;

    /**
     * Things-log and history-log-view both GET "/app/things/logs" and differ only in response
     * class. The offline event report is a POST to "/app/things/events".
     */
    public static final int ACTION_V2_THINGS_LOGS                       = ACTION_V2_BASE + 701;
    public static final int ACTION_V2_THINGS_EVENT_OFFLINE_REPORT       = ACTION_V2_BASE + 702;
    public static final int ACTION_V2_THINGS_EVENT_HISTORY_LOG_VIEW     = ACTION_V2_BASE + 703;

    /**
     * Registered as a GET with ENTITY data on "/app/products/sml-locks", returning
     * ProductsLocksRes.
     */
    public static final int ACTION_V2_PRODUCTS_LOCKS                    = ACTION_V2_BASE + 801;



    /**
     * Command ids are COMMAND_V2_BASE plus the same group offsets as the actions, for example
     * COMMAND_V2_SIGN_IN = 6000 + 104 = 6104. These ids are the keys passed to m_commands.put and
     * also the second constructor argument of each NetworkProtocolHttpInfo, so the two must match
     * for every entry.
     */
    private static final int COMMAND_V2_BASE        	= 6000;

	// Commands
    public static final int COMMAND_V2_SIGN_UP      = COMMAND_V2_BASE + 101;
    public static final int COMMAND_V2_ACTIVATION = COMMAND_V2_BASE + 102;
    public static final int COMMAND_V2_VERIFICATION = COMMAND_V2_BASE + 103;
    public static final int COMMAND_V2_SIGN_IN = COMMAND_V2_BASE + 104;
    public static final int COMMAND_V2_REFRESH_TOKEN = COMMAND_V2_BASE + 105;
    public static final int COMMAND_V2_SIGN_OUT = COMMAND_V2_BASE + 106;
    public static final int COMMAND_V2_ID_CHECK = COMMAND_V2_BASE + 107;
    public static final int COMMAND_V2_PROFILE = COMMAND_V2_BASE + 108;
    public static final int COMMAND_V2_UPDATE_PROFILE = COMMAND_V2_BASE + 109;
    public static final int COMMAND_V2_INIT = COMMAND_V2_BASE + 110;
    public static final int COMMAND_V2_FCM = COMMAND_V2_BASE + 111;
    public static final int COMMAND_V2_PUSH = COMMAND_V2_BASE + 112;
    public static final int COMMAND_V2_TOS = COMMAND_V2_BASE + 113;
    public static final int COMMAND_V2_TOS_NO = COMMAND_V2_BASE + 114;
    public static final int COMMAND_V2_AGREE_TOS = COMMAND_V2_BASE + 115;
    public static final int COMMAND_V2_PING = COMMAND_V2_BASE + 116;

    /**
     * Bridge commands occupy 6201 to 6207. commandToIndex turns 6201 into 100, so the index space
     * jumps from 15 (COMMAND_V2_PING, 6116) straight to 100 with no ids in between.
     */
    public static final int COMMAND_V2_BRIDGE_REG = COMMAND_V2_BASE + 201;
    public static final int COMMAND_V2_BRIDGE_STATUS_GET = COMMAND_V2_BASE + 202;
    public static final int COMMAND_V2_BRIDGE_CERTIFICATE_GET = COMMAND_V2_BASE + 203;
    public static final int COMMAND_V2_BRIDGE_DELETE = COMMAND_V2_BASE + 204;
    public static final int COMMAND_V2_BRIDGE_DELETE_FORCE = COMMAND_V2_BASE + 205;
    public static final int COMMAND_V2_BRIDGE_LINK_REG = COMMAND_V2_BASE + 206;
    public static final int COMMAND_V2_BRIDGE_LINK_DELETE = COMMAND_V2_BASE + 207;

    /**
     * Device-control commands 6301 and 6302 map through commandToIndex to 200 and 201.
     */
    public static final int COMMAND_V2_DEVIE_CONTROL = COMMAND_V2_BASE + 301;
    public static final int COMMAND_V2_DEVIE_CONTROL_GET_RESPONSE = COMMAND_V2_BASE + 302;

    /**
     * Module commands run from 6401 to 6406, which commandToIndex maps to 300 through 305.
     */
    public static final int COMMAND_V2_MODULE_REG = COMMAND_V2_BASE + 401;
    public static final int COMMAND_V2_MODULE_STATUS_GET = COMMAND_V2_BASE + 402;
    public static final int COMMAND_V2_MODULE_DEL = COMMAND_V2_BASE + 403;
    public static final int COMMAND_V2_MODULE_DEL_FORCE = COMMAND_V2_BASE + 404;
    public static final int COMMAND_V2_MODULE_LOG = COMMAND_V2_BASE + 405;
    public static final int COMMAND_V2_MODULE_PRE_REG = COMMAND_V2_BASE + 406;

    /**
     * Key commands 6501 to 6504 map through commandToIndex to 400 to 403.
     */
    public static final int COMMAND_V2_LOCK_KEYS_LIST = COMMAND_V2_BASE + 501;
    public static final int COMMAND_V2_LOCK_KEY_GET = COMMAND_V2_BASE + 502;
    public static final int COMMAND_V2_LOCK_KEYS_PUT = COMMAND_V2_BASE + 503;
    public static final int COMMAND_V2_LOCK_KEYS_DELETE = COMMAND_V2_BASE + 504;

    /**
     * Firmware commands 6601 to 6605 map through commandToIndex to 500 to 504.
     */
    public static final int COMMAND_V2_FIRMWARE_LATEST_BRDG = COMMAND_V2_BASE + 601;
    public static final int COMMAND_V2_FIRMWARE_LATEST_MODULE = COMMAND_V2_BASE + 602;
    public static final int COMMAND_V2_FIRMWARE_CURRENT = COMMAND_V2_BASE + 603;
    public static final int COMMAND_V2_FIRMWARE_LATEST = COMMAND_V2_BASE + 604;
    public static final int COMMAND_V2_FIRMWARE_CHECK = COMMAND_V2_BASE + 605;

    /**
     * Things commands run from 6701 to 6703. The last of them is COMMAND_V2_LAST, the highest id
     * commandToIndex accepts, which gives index 602.
     */
    public static final int COMMAND_V2_THINGS_LOGS                       = COMMAND_V2_BASE + 701;
    public static final int COMMAND_V2_THINGS_EVENT_OFFLINE_REPORT       = COMMAND_V2_BASE + 702;
    public static final int COMMAND_V2_THINGS_EVENT_HISTORY_LOG_VIEW     = COMMAND_V2_BASE + 703;

    public static final int COMMAND_V2_PRODUCTS_LOCKS                    = COMMAND_V2_BASE + 801;

    public final static int COMMAND_V2_MAX = 703;

    /**
     * Upper bound checked by commandToIndex. Because it refers to the constant rather than
     * repeating 6703, it follows COMMAND_V2_THINGS_EVENT_HISTORY_LOG_VIEW if that id changes.
     */
    public static final int COMMAND_V2_LAST         = COMMAND_V2_THINGS_EVENT_HISTORY_LOG_VIEW;


	public static String commandToString(int nCommand) {
        String sCommand = "";

        return sCommand;
    }

    /**
     * Translates command number to index
     *
     * @param   nCommand - number of the command
     * @return  index in the list of server commands
     */

    public static int commandToIndex(int nCommand) {

        // Accepts ids strictly greater than 6100 and up to and including COMMAND_V2_LAST (6703).
        // For example, COMMAND_V2_SIGN_UP (6101) passes, while 6100, COMMAND_V2_BASE (6000) and
        // 6704 fall through to the else branch.
        if (nCommand > 6100 && nCommand <= COMMAND_V2_LAST )
        {
            // Offset from 6101: COMMAND_V2_SIGN_UP 6101 gives 0, COMMAND_V2_SIGN_IN 6104 gives 3,
            // and COMMAND_V2_BRIDGE_REG 6201 gives 100. The indices follow the group offsets and
            // leave gaps, so an array indexed by them needs 603 slots to reach 6703.
            return  nCommand - 6100 - 1;
        }
        else
        {
            // -1 marks an id outside the accepted range, so callers must test for it before using
            // the result as an array index.
            return -1;
        }
    }

	/**
	 * Protocol constructor. Fills command to action table.
	 */
	public V2Protocol() {
        // Assigned before the -1 check below, so that check passes and m_nHttpsPort becomes 443 on
        // every construction. Because the field is static, this also replaces any value other code
        // stored there beforehand.
        V2_SERVICE_HTTPS_PORT = 443;

        // COMMERCIAL_SECURE_URL is read once here. Every entry below uses this snapshot, so all of
        // them share one host even if the static field changes while the constructor runs.
        String COMM_SECURE_URL = COMMERCIAL_SECURE_URL;
        String homeUri = "/api/v2";

        // homeUri becomes COMMERCIAL_SECURE_URL followed by "/api/v2". Each entry appends its own
        // path, so sign-in resolves to COMMERCIAL_SECURE_URL + "/api/v2/app/signin", and the
        // bridge certificate entry resolves to COMMERCIAL_SECURE_URL + "/api/v2/certs/bridge".
        homeUri = COMM_SECURE_URL + homeUri;

        // Name reported for this protocol instance; "V2" matches the prefix used on every command
        // and action constant here.
        m_sProtocolName   	= "V2";

        // Marks the protocol as HTTP-based, which matches the NetworkProtocolHttpInfo objects
        // stored in m_commands below.
        m_eProtocolType 	= NpType.NP_TYPE_HTTP;
		// -1 means no port configured
		if (V2_SERVICE_HTTPS_PORT != -1)
			m_nHttpsPort = V2_SERVICE_HTTPS_PORT;

        // V2_SIGN_UP
        m_commands.put(COMMAND_V2_SIGN_UP, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_SIGN_UP,
                ACTION_V2_SIGN_UP,
                SignUpRes.class,
                homeUri + "/app/signup",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_ACTIVATION
        m_commands.put(COMMAND_V2_ACTIVATION, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_ACTIVATION,
                ACTION_V2_ACTIVATION,
                ActivationRes.class,
                homeUri + "/app/activation",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_VERIFICATION
        m_commands.put(COMMAND_V2_VERIFICATION, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_VERIFICATION,
                ACTION_V2_VERIFICATION,
                VerificationRes.class,
                homeUri + "/app/verification",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_SIGN_IN
        m_commands.put(COMMAND_V2_SIGN_IN, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_SIGN_IN,
                ACTION_V2_SIGN_IN,
                SignInRes.class,
                homeUri + "/app/signin",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_REFRESH_TOKEN
        m_commands.put(COMMAND_V2_REFRESH_TOKEN, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_REFRESH_TOKEN,
                ACTION_V2_REFRESH_TOKEN,
                RefreshTokenRes.class,
                homeUri + "/app/refresh-token",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_SIGN_OUT
        m_commands.put(COMMAND_V2_SIGN_OUT, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_SIGN_OUT,
                ACTION_V2_SIGN_OUT,
                SignOutRes.class,
                homeUri + "/app/signout",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_URL_PARAMS,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_ID_CHECK
        m_commands.put(COMMAND_V2_ID_CHECK, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_ID_CHECK,
                ACTION_V2_ID_CHECK,
                IdCheckRes.class,
                homeUri + "/app/id-check",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_ENTITY,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_PROFILE
        m_commands.put(COMMAND_V2_PROFILE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_PROFILE,
                ACTION_V2_PROFILE,
                ProfileRes.class,
                homeUri + "/app/profile",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_ENTITY,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_UPDATE_PROFILE
        m_commands.put(COMMAND_V2_UPDATE_PROFILE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_UPDATE_PROFILE,
                ACTION_V2_UPDATE_PROFILE,
                UpdateProfileRes.class,
                homeUri + "/app/update-profile",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_INIT
        m_commands.put(COMMAND_V2_INIT, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_INIT,
                ACTION_V2_INIT,
                InitRes.class,
                homeUri + "/app/init",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_FCM
        m_commands.put(COMMAND_V2_FCM, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FCM,
                ACTION_V2_FCM,
                FcmRes.class,
                homeUri + "/app/fcm",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));


        // V2_PUSH
        m_commands.put(COMMAND_V2_PUSH, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_PUSH,
                ACTION_V2_PUSH,
                PushRes.class,
                homeUri + "/app/push/alert/onoff",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_TOS
        m_commands.put(COMMAND_V2_TOS, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_TOS,
                ACTION_V2_TOS,
                TosRes.class,
                homeUri + "/app/tos",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_ENTITY,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // The ping entry is a GET with ENTITY data that returns the general V2Res class instead of
        // a dedicated response type, and it is put before AGREE_TOS although its id is higher.
        // Several entries share a URL: five use "/app/things/ctrl", three use
        // "/app/firmwares/latest", and two each use "/app/things/link" and "/app/things/logs". So
        // an entry can be found only by its command id, never by its URL. When adding a command,
        // give it a new COMMAND id and pass that same id as both the key and the second argument.
        m_commands.put(COMMAND_V2_PING, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_PING,
                ACTION_V2_PING,
                V2Res.class,
                homeUri + "/app/ping",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_ENTITY,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_AGREE_TOS
        m_commands.put(COMMAND_V2_AGREE_TOS, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_AGREE_TOS,
                ACTION_V2_AGREE_TOS,
                AgreeTosRes.class,
                homeUri + "/app/agree-tos",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));



        // V2_BRIDGE_REG
        m_commands.put(COMMAND_V2_BRIDGE_REG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_REG,
                ACTION_V2_BRIDGE_REG,
                BridgeRegRes.class,
                homeUri + "/app/bridges/reg",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_STATUS_GET
        m_commands.put(COMMAND_V2_BRIDGE_STATUS_GET, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_STATUS_GET,
                ACTION_V2_BRIDGE_STATUS_GET,
                BridgeStatusGetRes.class,
                homeUri + "/app/bridges/reg-status",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_CERTIFICATE_GET
        m_commands.put(COMMAND_V2_BRIDGE_CERTIFICATE_GET, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_CERTIFICATE_GET,
                ACTION_V2_BRIDGE_CERTIFICATE_GET,
                BridgeCertificateGetRes.class,
                homeUri + "/certs/bridge",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_DELETE
        m_commands.put(COMMAND_V2_BRIDGE_DELETE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_DELETE,
                ACTION_V2_BRIDGE_DELETE,
                BridgeDeleteRes.class,
                homeUri + "/app/things/ctrl",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_DELETE_FORCE
        m_commands.put(COMMAND_V2_BRIDGE_DELETE_FORCE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_DELETE_FORCE,
                ACTION_V2_BRIDGE_DELETE_FORCE,
                BridgeDeleteForceRes.class,
                homeUri + "/app/bridges/del",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_DELETE,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_LINK_REG
        m_commands.put(COMMAND_V2_BRIDGE_LINK_REG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_LINK_REG,
                ACTION_V2_BRIDGE_LINK_REG,
                BridgeLinkRegRes.class,
                homeUri + "/app/things/link",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_BRIDGE_LINK_DELETE
        m_commands.put(COMMAND_V2_BRIDGE_LINK_DELETE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_BRIDGE_LINK_DELETE,
                ACTION_V2_BRIDGE_LINK_DELETE,
                BridgeLinkDeleteRes.class,
                homeUri + "/app/things/link",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_DELETE,
                NpHttpDataType.NP_HTTP_DATA_NONE,
                NpHttpDataType.NP_HTTP_DATA_JSON));


        // V2_DEVIE_CONTROL
        m_commands.put(COMMAND_V2_DEVIE_CONTROL, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_DEVIE_CONTROL,
                ACTION_V2_DEVIE_CONTROL,
                DeviceCtrlRes.class,
                homeUri + "/app/things/ctrl",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_DEVIE_CONTROL_GET_RESPONSE
        m_commands.put(COMMAND_V2_DEVIE_CONTROL_GET_RESPONSE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_DEVIE_CONTROL_GET_RESPONSE,
                ACTION_V2_DEVIE_CONTROL_GET_RESPONSE,
                DeviceCtrlGetResponseRes.class,
                homeUri + "/app/things/ctrl",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_TEXT));


        // V2_MODULE_REG
        m_commands.put(COMMAND_V2_MODULE_REG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_REG,
                ACTION_V2_MODULE_REG,
                ModuleRegRes.class,
                homeUri + "/app/things/ctrl",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_MODULE_STATUS_GET
        m_commands.put(COMMAND_V2_MODULE_STATUS_GET, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_STATUS_GET,
                ACTION_V2_MODULE_STATUS_GET,
                ModuleStatusGetRes.class,
                homeUri + "/app/modules/reg-status",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_MODULE_DEL
        m_commands.put(COMMAND_V2_MODULE_DEL, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_DEL,
                ACTION_V2_MODULE_DEL,
                ModuleDeleteRes.class,
                homeUri + "/app/things/ctrl",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_MODULE_DEL_FORCE
        m_commands.put(COMMAND_V2_MODULE_DEL_FORCE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_DEL_FORCE,
                ACTION_V2_MODULE_DEL_FORCE,
                ModuleDeleteForceRes.class,
                homeUri + "/app/modules/del",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_DELETE,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_MODULE_LOG
        m_commands.put(COMMAND_V2_MODULE_LOG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_LOG,
                ACTION_V2_MODULE_LOG,
                ModuleLogRes.class,
                homeUri + "/app/modules/log",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_URL_PARAMS,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_MODULE_PRE_REG
        m_commands.put(COMMAND_V2_MODULE_PRE_REG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_MODULE_PRE_REG,
                ACTION_V2_MODULE_PRE_REG,
                ModulePreRegRes.class,
                homeUri + "/app/modules/pre-reg",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));



        // V2_LOCK_KEYS_LIST
        m_commands.put(COMMAND_V2_LOCK_KEYS_LIST, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_LOCK_KEYS_LIST,
                ACTION_V2_LOCK_KEYS_LIST,
                LockKeysListRes.class,
                homeUri + "/app/keys/list",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_LOCK_KEY_GET
        m_commands.put(COMMAND_V2_LOCK_KEY_GET, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_LOCK_KEY_GET,
                ACTION_V2_LOCK_KEY_GET,
                LockKeyGetRes.class,
                homeUri + "/app/keys/key",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_LOCK_KEYS_PUT
        m_commands.put(COMMAND_V2_LOCK_KEYS_PUT, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_LOCK_KEYS_PUT,
                ACTION_V2_LOCK_KEYS_PUT,
                LockKeysPutRes.class,
                homeUri + "/app/keys/put",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_LOCK_KEYS_DELETE
        m_commands.put(COMMAND_V2_LOCK_KEYS_DELETE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_LOCK_KEYS_DELETE,
                ACTION_V2_LOCK_KEYS_DELETE,
                LockKeysDeleteRes.class,
                homeUri + "/app/keys/delete",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_DELETE,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));



        // V2_FIRMWARE_LATEST_BRDG
        m_commands.put(COMMAND_V2_FIRMWARE_LATEST_BRDG, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FIRMWARE_LATEST_BRDG,
                ACTION_V2_FIRMWARE_LATEST_BRDG,
                FirmwareLatestBrdgRes.class,
                homeUri + "/app/firmwares/latest",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_FIRMWARE_LATEST_MODULE
        m_commands.put(COMMAND_V2_FIRMWARE_LATEST_MODULE, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FIRMWARE_LATEST_MODULE,
                ACTION_V2_FIRMWARE_LATEST_MODULE,
                FirmwareLatestModuleRes.class,
                homeUri + "/app/firmwares/latest",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_FIRMWARE_CURRENT
        m_commands.put(COMMAND_V2_FIRMWARE_CURRENT, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FIRMWARE_CURRENT,
                ACTION_V2_FIRMWARE_CURRENT,
                FirmwareCurrentRes.class,
                homeUri + "/app/firmwares/current",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_FIRMWARE_LATEST
        m_commands.put(COMMAND_V2_FIRMWARE_LATEST, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FIRMWARE_LATEST,
                ACTION_V2_FIRMWARE_LATEST,
                FirmwareLatestRes.class,
                homeUri + "/app/firmwares/latest",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_URL_PARAMS,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_FIRMWARE_CHECK
        m_commands.put(COMMAND_V2_FIRMWARE_CHECK, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_FIRMWARE_CHECK,
                ACTION_V2_FIRMWARE_CHECK,
                FirmwareCheckRes.class,
                homeUri + "/app/firmwares/check",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));


        // V2_THINGS_LOGS
        m_commands.put(COMMAND_V2_THINGS_LOGS, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_THINGS_LOGS,
                ACTION_V2_THINGS_LOGS,
                ThingsLogsRes.class,
                homeUri + "/app/things/logs",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_THINGS_EVENT_OFFLINE_REPORT
        m_commands.put(COMMAND_V2_THINGS_EVENT_OFFLINE_REPORT, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_THINGS_EVENT_OFFLINE_REPORT,
                ACTION_V2_THINGS_EVENT_OFFLINE_REPORT,
                ThingsEventOfflineReportRes.class,
                homeUri + "/app/things/events",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_POST,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));

        // V2_THINGS_EVENT_HISTORY_LOG_VIEW
        m_commands.put(COMMAND_V2_THINGS_EVENT_HISTORY_LOG_VIEW, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_THINGS_EVENT_HISTORY_LOG_VIEW,
                ACTION_V2_THINGS_EVENT_HISTORY_LOG_VIEW,
                ThingsEventHistoryLogViewRes.class,
                homeUri + "/app/things/logs",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_TEXT,
                NpHttpDataType.NP_HTTP_DATA_JSON));



        // V2_PRODUCTS_LOCKS
        m_commands.put(COMMAND_V2_PRODUCTS_LOCKS, new NetworkProtocolHttpInfo(this,
                COMMAND_V2_PRODUCTS_LOCKS,
                ACTION_V2_PRODUCTS_LOCKS,
                ProductsLocksRes.class,
                homeUri + "/app/products/sml-locks",
                CHARSET_UTF_8,
                NpHttpMethod.NP_HTTP_GET,
                NpHttpDataType.NP_HTTP_DATA_ENTITY,
                NpHttpDataType.NP_HTTP_DATA_JSON));


    }

}
