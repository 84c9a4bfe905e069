/*
 * Handles Firebase Cloud Messaging callbacks: new registration tokens and incoming messages. A new
 * token is stored in CommonInfo and is passed on to requestFcm only once MainActivity reports it
 * is initialized. requestFcm builds an FcmHandler that uses a fragment manager taken from the main
 * activity. Messages are acted on only while push alerts are enabled or no settings exist: a
 * notification payload goes to the app service, and an event code in the data goes to
 * NMessageHelper. An expired-token error starts a token refresh and passes mRequestFcmCb, which
 * names requestFcm.
 */
package com.alneza.smartliving;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.netprotocol.v2.v2handler.FcmHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.NCommand;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.settings.Settings;
import com.alneza.smartliving.ui.MainActivity;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

public class SmartLivingFirebaseMessagingService extends FirebaseMessagingService {
    private final boolean mDebug = false;
    private final boolean mShowLog = false;
    private final String TAG = "SmartLivingFirebaseMessagingService";

    /**
     * Cached from MainActivity on the first requestFcm that needs it; if that lookup fails it
     * stays null and is tried again on the next call.
     */
    private FragmentManager mManager;
    /**
     * Non-null while a request is pending, and both receiver callbacks clear it.
     */
    private FcmHandler mFcmHandler;
    private Callback mRequestFcmCb;

    public SmartLivingFirebaseMessagingService() {
        // Names requestFcm with a single String parameter and is handed to
        // V2Handler.requestRefreshToken, so that method's name and signature must stay as they
        // are.
        mRequestFcmCb = new Callback(this, "requestFcm", new Class[]{String.class} );
    }

    @Override
    public void onNewToken(String token) {
        // The token is saved even when it is not sent, so it can be used later.
        CommonInfo.setMessagingToken(SmartLivingFirebaseMessagingService.this.getApplicationContext(), token);
        if( MainActivity.mInitialized ) {
            requestFcm(token);
        }
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        RemoteMessage.Notification n = msg.getNotification();
        Settings s = SmartLivingApplication.getSettings();
        // Missing settings count as enabled. When alerts are off, both the notification and the
        // data are ignored, but super is still called.
        boolean enablePushAlert = s != null ? s.isPushAlertsEnabled() : true;
        if( enablePushAlert ) {
            // data-only messages carry no notification
            if (n != null) {
                String title = n.getTitle();
                String body = n.getBody();
                try {
                    // A null app or service throws here; the exception is printed and data
                    // handling below still runs.
                    SmartLivingApplication.getApp().getService().sendNotification(title, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (msg.getData().size() > 0) {
                try {
                    // Only the key spelled exactly "evnet_code" is read; without it, the data is
                    // skipped.
                    String eventCode = msg.getData().get("evnet_code");
                    if (eventCode != null) {
                        // Handler and receiver are passed as null. Only trace-record responses are
                        // acted on, and errors are ignored.
                        NMessageHelper.onNetData(null, null, eventCode, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int nProtoType, int nEvent, String strData, Object obj) {
                                // trace log data response
                                if (nProtoType == NCommand.CMD_ID_74B6_GET_TRACE_RECORDS) {
                                    // A null result object is skipped, and parsing happens only
                                    // when the cast succeeds.
                                    GetTraceData data = (GetTraceData) obj;
                                    if (data != null) {
                                        GetTraceData.LogData.parse(data.logData);
                                    }
                                }
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int eventProcessState, int errorType, int errorCode, String errorStr, Object obj) {

                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to process message data", e);
                }
            }
        }
        super.onMessageReceived(msg);

    }

    @Override
    public void onDeletedMessages() {
        printLog("onDeletedMessages()");
        super.onDeletedMessages();
    }

    public void requestFcm(String token) {
        printLog("token : " + token);
        // Returns early while a request is pending for a non-null token; a null token instead
        // creates a new handler that replaces the pending one.
        if( mFcmHandler != null && token != null ) {
            printLog( "mFcmHandler != null && token != null" );
            return;
        }

        if( mManager == null ) {
            printLog( "mManager == null" );
            try {
                mManager = SmartLivingApplication.getApp().getMainActivity().getSupportFragmentManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mFcmHandler = new FcmHandler(getApplicationContext(), mManager, new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler nph) {
                // Clearing the field lets the next requestFcm start a new request.
                mFcmHandler = null;
            }

            @Override
            public boolean onError(int eventProcessingState, NetworkProtocolHandler nph) {
                mFcmHandler = null;

                // Only an expired-token result starts the refresh, using the same token; any other
                // error just ends the request. Every error returns true.
                V2Res res = (V2Res) nph.m_res;
                if( res != null ) {
                    if( res.isExpiredToken() ) { // requestRefreshToken
                        V2Handler.requestRefreshToken(SmartLivingFirebaseMessagingService.this.getApplicationContext(),
                                mManager, mRequestFcmCb, token );
                    }
                }
                return true;
            }
        });

        mFcmHandler.request(token);
    }

    private void printLog(String msg) {
        if( mShowLog ) {
            Log.d(mDebug ? "debug:" + TAG : TAG, msg);
        }
    }
}
