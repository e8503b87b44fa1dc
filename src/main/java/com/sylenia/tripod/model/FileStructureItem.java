/*
 * Describes one file-system entry by path, name, size, modification time and MIME type, with
 * itemType telling directories from files.
 */
package com.sylenia.tripod.model;

/**
 * a model for a file structure item
 */
public class FileStructureItem {
    public static final String ITEM_TYPE_DIR = "dir";
    public static final String ITEM_TYPE_FILE = "file";

    public String fullPath;
    public String name;
    public long lastModified;
    public long length;
    public String mimeType;
    public String itemType;

    /**
     * The check ignores case, so "DIR" counts, while a null or any other itemType means not a
     * directory.
     */
    public boolean isDirectory() {
        return itemType != null && itemType.equalsIgnoreCase(ITEM_TYPE_DIR);
    }

}
