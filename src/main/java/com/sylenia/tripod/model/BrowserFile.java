package com.sylenia.tripod.model;

/**
 * A model representing a file only
 */
public class BrowserFile {
    public Integer id;
    /**
     * Boxed ids may be null; length and lastModified are primitives and default to 0.
     */
    public Integer folderId;
    public String mimeType;
    public String fullPath;
    public String title;
    public long length;
    public long lastModified;

}
