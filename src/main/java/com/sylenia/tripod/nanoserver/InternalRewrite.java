/*
 * Packs a URI and a header map into a NanoHTTPD response, passing null to the parent constructor;
 * the getters return both values as given.
 */
package com.sylenia.tripod.nanoserver;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class InternalRewrite extends NanoHTTPD.Response {
    private final Map<String, String> headers;
    private final String uri;

    public InternalRewrite(Map<String, String> headers, String uri) {
        super(null);
        this.headers = headers;
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
