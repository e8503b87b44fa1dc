/*
 * Maps a file path to a MIME type by the extension of its last path segment, using a fixed table
 * filled once when the class loads; anything unmatched falls back to application/octet-stream.
 */
package com.sylenia.tripod.nanoserver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives a file's MIME type from its extension.
 */
public class MimeTypeFetcher {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * Keys are lowercase extensions without the dot; lookups lowercase first, so the table needs
     * no uppercase entries.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    /**
     * Files without a known extension (databases among them) are application/octet-stream.
     */
    public static String getMimeTypeForFile(String path) {
        // Only '/' separates segments, so for "/a.b/file" the name is "file" and the dot in the
        // folder name is ignored.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // No dot means no extension: "Makefile" gives the default.
        if (dot < 0) {
            return DEFAULT_MIME_TYPE;
        }
        // Only the text after the last dot counts: "x.tar.gz" looks up "gz" and falls to the
        // default, and Locale.US makes "PHOTO.JPG" lowercase to "jpg" whatever the device locale.
        String mimeType = MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }
}
