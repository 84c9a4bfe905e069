/*
 * Builds a DELETE request that can hold a body, because it extends the entity-enclosing base;
 * URI.create throws IllegalArgumentException for a malformed URL.
 */
package com.altarel.core.network;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

// Delete Requset Body 사용을 위한 HttpDelete2 class
public class HttpDelete2 extends HttpEntityEnclosingRequestBase {

    public final static String METHOD_NAME = "DELETE";
 
    public HttpDelete2(final String url) {
        super();
        setURI(URI.create(url));
    }
 
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
