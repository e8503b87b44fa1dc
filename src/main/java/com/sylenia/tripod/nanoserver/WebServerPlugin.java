package com.sylenia.tripod.nanoserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

/**
 * Interface that web server plugins implement.
 */
public interface WebServerPlugin {

    /**
     * Passes initialization parameters to the plugin.
     */
    void initialize(Map<String, String> parameters);

    /**
     * Builds the response for the requested file.
     */
    NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, NanoHTTPD.IHTTPSession session, File file, String mimeType);

    /**
     * Tells whether this plugin can serve the given URI.
     */
    boolean canServeUri(String uri, File rootDir);

}
