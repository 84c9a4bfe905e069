/*
 * Runs NetworkManager against a JDK HttpServer on a free local port, pointed to by a system
 * property, and checks how each command becomes an HTTP request, that parsed answers reach the
 * handler, how failures map to error actions, and that a cancelled request is never delivered. The
 * server records every request in `seen` and replies with `answer` after `delayMs`; each test sets
 * these before sending. Recorder keeps the last callback, and await polls it while idling the main
 * looper so delivery can run.
 */
package com.altarel.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignOutReq;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Protocol;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkManagerTest {

    private HttpServer server;
    /**
     * Each entry is "METHOD URI x-api-key body"; the header shows as null when absent.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Volatile because the server's threads read these while the test thread sets them.
     */
    private volatile String answer = "{}";
    private volatile long delayMs = 0;
    private NetworkManager manager;
    private int protocolId;

    /** Collects what NetworkManager delivers. */
    private static class Recorder extends NetworkProtocolHandler {
        int action = -1;
        NetworkEvent event;

        @Override
        public void onData(int nCommand, NetworkEvent nEvent) {
            action = nCommand;
            event = nEvent;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, which is then read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Synchronized because requests are recorded on the server's threads.
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("x-api-key") + " " + body);
            }
            try {
                // A non-zero delay keeps a request in flight long enough for the cancel test to
                // act.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Cleared in tearDown so the next test points at its own server's port.
        System.setProperty(NetworkManager.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        manager = NetworkManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        protocolId = manager.addProtocol(new V2Protocol());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(NetworkManager.SERVER_URL_PROPERTY);
    }

    /**
     * Waits up to 500 passes of 10 ms, about five seconds, and idles the main looper on each pass;
     * on timeout it returns quietly and the caller's assertions fail on a null event.
     */
    private static void await(Recorder r) throws InterruptedException {
        for (int i = 0; i < 500 && r.event == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestIsSentAsTheCommandSaysAndTheParsedAnswerDelivered() throws Exception {
        answer = "{\"data\":{\"access_token\":\"tok\",\"user_name\":\"Lee\"}}";
        Recorder r = new Recorder();
        SignInReq req = new SignInReq();
        req.user_id = "lee";
        req.password = "pw";
        req.addHeaderInfo("x-api-key", "k1");
        r.m_req = req;
        // A non-negative transaction id means the request was accepted, and the delivered event
        // must carry the same id.
        int tid = manager.request(protocolId, V2Protocol.COMMAND_V2_SIGN_IN, r);
        assertTrue(tid >= 0);
        await(r);
        assertEquals(V2Protocol.ACTION_V2_SIGN_IN, r.action);
        assertEquals(tid, r.event.m_nTid);
        assertEquals(NetworkEvent.NE_ERROR_NONE, r.event.m_nErrorCode);
        assertEquals("tok", ((SignInRes) r.m_res).data.access_token);
        // Sign-in goes out as a POST carrying the header and a JSON body of only the two fields
        // that were set.
        assertEquals("POST /prod/api/v2/app/signin k1 {\"user_id\":\"lee\",\"password\":\"pw\"}", seen.get(0));

        Recorder out = new Recorder();
        SignOutReq signOut = new SignOutReq();
        signOut.type = "delete";
        out.m_req = signOut;
        manager.request(protocolId, V2Protocol.COMMAND_V2_SIGN_OUT, out);
        await(out);
        assertEquals(V2Protocol.ACTION_V2_SIGN_OUT, out.action);
        // Sign-out goes out as a GET with its field in the query string, no API-key header and an
        // empty body.
        assertEquals("GET /prod/api/v2/app/signout?type=delete null ", seen.get(1));
    }

    @Test
    public void failuresReachTheHandlerAsErrorActions() throws Exception {
        Recorder bad = new Recorder();
        // An unknown command returns -1 at once and sets the request error on the handler; a
        // protocol id that was never added also returns -1.
        assertEquals(-1, manager.request(protocolId, 1, bad));
        assertEquals(NetworkEvent.NE_BAD_COMMAND, bad.m_nReqError);
        assertEquals(-1, manager.request(protocolId + 100, V2Protocol.COMMAND_V2_PING, bad));

        // An answer that cannot be parsed arrives as ACTION_ERROR_RES_DATA with no response
        // object.
        answer = "not json";
        Recorder garbled = new Recorder();
        manager.request(protocolId, V2Protocol.COMMAND_V2_PING, garbled);
        await(garbled);
        assertEquals(NetworkProtocol.ACTION_ERROR_RES_DATA, garbled.action);
        assertNull(garbled.m_res);

        // With the server stopped the connection fails, which must surface as
        // ACTION_ERROR_NETWORK_NOT_AVAILABLE with NE_DISCONNECTED.
        server.stop(0);
        Recorder down = new Recorder();
        manager.request(protocolId, V2Protocol.COMMAND_V2_PING, down);
        await(down);
        assertEquals(NetworkProtocol.ACTION_ERROR_NETWORK_NOT_AVAILABLE, down.action);
        assertEquals(NetworkEvent.NE_DISCONNECTED, down.event.m_nErrorCode);
    }

    @Test
    public void cancelledRequestIsNotDelivered() throws Exception {
        delayMs = 300;
        Recorder r = new Recorder();
        int tid = manager.request(protocolId, V2Protocol.COMMAND_V2_PING, r);
        // The first cancel succeeds and a second one on the same id returns false; after the 300
        // ms reply and a looper idle, nothing must reach the handler.
        assertTrue(manager.cancelRequest(tid));
        assertFalse(manager.cancelRequest(tid));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(r.event);
    }
}
