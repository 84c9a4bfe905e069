/*
 * Plain JUnit tests of NetworkData's static conversions between protocol objects and JSON, URL
 * parameter lists, XML, text and binary bodies. Each test builds an object or a string, converts
 * it and asserts on the result, including the null return taken for malformed or null input. The
 * tests share no state.
 */
package com.altarel.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.netprotocol.v2.v2protocol.ProductsLocksData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScModel;
import com.alneza.smartliving.netprotocol.v2.v2protocol.SignInRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.util.List;

public class NetworkDataTest {

    @Test
    public void jsonResponseParsesEnvelopeAndPayload() {
        // A response without any "code" field still counts as no error.
        SignInRes ok = (SignInRes) NetworkData.parseFromJson(
                "{\"data\":{\"access_token\":\"t1\",\"user_name\":\"Kim\",\"tid\":\"7\"}}", SignInRes.class);
        assertFalse(ok.isError());
        assertEquals("t1", ok.data.access_token);
        assertEquals("Kim", ok.data.user_name);

        // Code 401 with the "token_expired" message must count both as an error and as an expired
        // token.
        V2Res expired = (V2Res) NetworkData.parseFromJson(
                "{\"code\":401,\"message\":\"token_expired\",\"desc\":\"old\"}", V2Res.class);
        assertTrue(expired.isError());
        assertTrue(expired.isExpiredToken());

        V2Res explicitOk = (V2Res) NetworkData.parseFromJson("{\"code\":200}", V2Res.class);
        assertFalse(explicitOk.isError());

        // Malformed JSON yields null instead of throwing.
        assertNull(NetworkData.parseFromJson("{not json", SignInRes.class));
    }

    @Test
    public void jsonRequestLeavesOutTransientAndNullFields() throws Exception {
        ProductsLocksData pdu = new ProductsLocksData();
        pdu.message = "front door";
        pdu.code = 3;
        // The raw text body and the header entry are set so the next assertions can prove they
        // stay out of the JSON, as do the unset desc and lockModelList.
        pdu.set_TEXT("raw body");
        pdu.addHeaderInfo("x-module-id", "AABB");
        String json = NetworkData.createToJson(pdu, "UTF-8").toString("UTF-8");
        assertTrue(json, json.startsWith("{") && json.contains("\"code\":3") && json.contains("\"message\":\"front door\""));
        assertFalse(json, json.contains("raw body") || json.contains("AABB") || json.contains("desc") || json.contains("lockModelList"));
        // A null object gives null instead of an empty body.
        assertNull(NetworkData.createToJson(null, "UTF-8"));
    }

    @Test
    public void urlParamsTakeOnlyFilledStringIntegerAndLongFields() {
        ProductsLocksData pdu = new ProductsLocksData();
        pdu.message = "a b";
        // The empty string is set to show that empty Strings are left out just like nulls, and the
        // array field to show that non-scalar fields are skipped.
        pdu.desc = "";
        pdu.code = 5;
        pdu.lockModelList = new ScModel[]{new ScModel()};
        List<NameValuePair> list = NetworkData.createToList(pdu);
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : list) sb.append(p.getName()).append('=').append(p.getValue()).append(';');
        String s = sb.toString();
        // The value with a space comes through as-is in the pair.
        assertTrue(s, s.contains("message=a b;"));
        assertTrue(s, s.contains("code=5;"));
        assertFalse(s, s.contains("desc"));
        assertFalse(s, s.contains("lockModelList"));
    }

    @Test
    public void xmlParsesAttributesChildrenAndRepeatedElements() {
        // Covers an attribute mapped to a field (message), child text mapped to a field (desc),
        // two repeated lockModelList elements collected into an array in document order, and an
        // unknown <other/> element that is skipped.
        ProductsLocksData res = (ProductsLocksData) NetworkData.parseFromXml(
                "<r message=\"hi\"><desc>d</desc>"
                        + "<lockModelList lock_model_id=\"m1\"><lock_model_code>C1</lock_model_code></lockModelList>"
                        + "<other/>"
                        + "<lockModelList lock_model_id=\"m2\"/></r>", ProductsLocksData.class);
        assertEquals("hi", res.message);
        assertEquals("d", res.desc);
        assertEquals(2, res.lockModelList.length);
        assertEquals("m1", res.lockModelList[0].lock_model_id);
        assertEquals("C1", res.lockModelList[0].lock_model_code);
        assertEquals("m2", res.lockModelList[1].lock_model_id);
        // An unclosed document gives null.
        assertNull(NetworkData.parseFromXml("<r>", ProductsLocksData.class));
    }

    @Test
    public void xmlIsBuiltFromPublicFields() throws Exception {
        ProductsLocksData pdu = new ProductsLocksData();
        pdu.message = "m";
        // The first argument names the root element that wraps one child element for each non-null
        // field.
        String xml = NetworkData.createToXml("res", pdu).toString("UTF-8");
        assertTrue(xml, xml.contains("<message>m</message>"));
        assertFalse(xml, xml.contains("<desc>"));
        assertTrue(xml, xml.contains("<res>") && xml.endsWith("</res>"));
        // A null root name gives null.
        assertNull(NetworkData.createToXml(null, pdu));
    }

    @Test
    public void textAndBinaryBodiesAreKeptAsTheyCame() {
        // The text body is stored exactly as received, and the two bytes must come back unchanged.
        NetworkTextPdu text = (NetworkTextPdu) NetworkData.parseFromText("{\"a\":1}", NetworkTextPdu.class);
        assertEquals("{\"a\":1}", text.getText());
        assertTrue(text.isValid());
        V2Res bin = (V2Res) NetworkData.parseFromBinary(new byte[]{1, 2}, V2Res.class);
        assertArrayEquals(new byte[]{1, 2}, bin.get_BINARY());
    }
}
