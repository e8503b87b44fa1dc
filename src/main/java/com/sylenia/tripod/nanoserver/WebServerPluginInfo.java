/*
 * Lookups keyed by MIME type: the supported types, their index file names and their plugin.
 */
package com.sylenia.tripod.nanoserver;

public interface WebServerPluginInfo {

    String[] getMimeTypes();

    String[] getIndexFilesForMimeType(String mime);

    WebServerPlugin getWebServerPlugin(String mimeType);
}
