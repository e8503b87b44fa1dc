package com.sylenia.tripod.model;

import java.util.List;

/**
 * a model for file browser response
 */
public class FileBrowserResponse {
    /**
     * Files and folders arrive as separate lists; either stays null if never set.
     */
    public List<BrowserFile> files;
    public List<BrowserFolder> folders;
}
