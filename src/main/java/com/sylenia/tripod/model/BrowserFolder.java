package com.sylenia.tripod.model;

/**
 * a model representing a folder
 */
public class BrowserFolder {
    public Integer id;
    /**
     * parentId refers to another folder's id; as an Integer it may be null.
     */
    public Integer parentId;
    public String fullPath;
    public String title;
    public long length;
    public long lastModified;
}
