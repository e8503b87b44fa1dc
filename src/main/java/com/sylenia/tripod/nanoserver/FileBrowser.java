/*
 * Turns directory trees into JSON for a NanoHTTPD server, using Gson. serveSingleList gives a flat
 * one-level listing built by createItem, with folders before files. serve walks each given root
 * recursively through scanFolder, createFolder and createBrowserFile, and links the entries by
 * numeric ids. getAllSqliteFiles walks a tree and keeps the files that a Database reports as
 * databases. idCounter and the folders, files and sqliteFiles lists are instance fields, so
 * repeated calls on one instance keep adding to them and the ids keep counting up.
 */
package com.sylenia.tripod.nanoserver;

import com.sylenia.tripod.model.BrowserFile;
import com.sylenia.tripod.model.BrowserFolder;
import com.sylenia.tripod.model.FileBrowserResponse;
import com.sylenia.tripod.model.FileStructureItem;
import com.sylenia.tripod.sql.Database;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowser {
    private static final String DEFAULT_PREF_FILE_NAME = "BACKBONE_PRIVATE_PREF_FILE.xml";
    /**
     * Folders and files share this counter, so every id in one response is distinct. It is
     * pre-incremented, so the first id is 1 and 0 is left free to mean "no parent".
     */
    private int idCounter = 0;
    private FileBrowserResponse response = new FileBrowserResponse();
    private List<BrowserFolder> folders = new ArrayList<>();
    private List<BrowserFile> files = new ArrayList<>();
    private List<FileStructureItem> sqliteFiles = new ArrayList<>();

    public String serveSingleList(File file) {
        List<FileStructureItem> folderList = new ArrayList<>();
        List<FileStructureItem> fileList = new ArrayList<>();
        List<FileStructureItem> finalList = new ArrayList<>();

        try {
            File[] listFiles = file.listFiles();

            // If listFiles returns null (the path is not a directory, or it cannot be read), sort
            // throws, the empty catch swallows the exception and the method returns "[]". Sorting
            // by pathname keeps each group in name order.
            Arrays.sort(listFiles);
            for (File child : listFiles) {
                if (child.isDirectory()) {
                    // Folders named .Backbone, in any letter case, are left out of the listing,
                    // and so is the preferences file below.
                    if (!child.getName().equalsIgnoreCase(".Backbone"))
                        folderList.add(createItem(child));
                } else {
                    if (!child.getName().equalsIgnoreCase(DEFAULT_PREF_FILE_NAME))
                        fileList.add(createItem(child));
                }
            }
        } catch (Exception e) {

        }
        // Folders come before files, so children a.txt, b/ and c/ come out as b, c, a.txt.
        finalList.addAll(folderList);
        finalList.addAll(fileList);

        return new Gson().toJson(finalList);
    }

    /**
     * Lists exactly the given files, in the given order, with no filtering or sorting.
     */
    public String serveSingleList(List<File> files) {
        List<FileStructureItem> finalList = new ArrayList<>();
        for (File file : files) {
            finalList.add(createItem(file));
        }
        return new Gson().toJson(finalList);
    }

    private FileStructureItem createItem(File file) {
        FileStructureItem fileStructureItem = new FileStructureItem();
        fileStructureItem.fullPath = file.getAbsolutePath();
        fileStructureItem.name = file.getName();
        // For directories, the length comes from File.length, whose value depends on the file
        // system.
        fileStructureItem.length = file.length();
        fileStructureItem.lastModified = file.lastModified();
        if (file.isDirectory()) {
            fileStructureItem.itemType = "dir";
        } else {
            fileStructureItem.itemType = "file";
            // Only files get a MIME type, looked up by path; for directories the field keeps its
            // default.
            fileStructureItem.mimeType = MimeTypeFetcher.getMimeTypeForFile(file.getAbsolutePath());

        }
        return fileStructureItem;
    }

    /**
     * Each root gets parentId 0 and its contents are scanned at level 1. Example: a root that
     * lists subfolder s before file f gives the root id 1, s id 2 with parentId 1, and f id 3 with
     * folderId 1.
     */
    public String serve(NanoHTTPD.IHTTPSession session, List<File> files) {
        for (File file : files) {
            BrowserFolder browserFolder = createFolder(file, 0);
            folders.add(browserFolder);
            scanFolder(file, 1, browserFolder.id);
        }
        response.folders = folders;
        response.files = this.files;

        return new Gson().toJson(response);
    }

    /**
     * Scanning is depth-first: a subfolder gets its id and is fully scanned before its later
     * siblings, so a folder's id is smaller than the id of everything under it. level only feeds
     * the file log line.
     */
    private void scanFolder(File folder, int level, int parent) {
        File[] children = folder.listFiles();
        if (children == null) {
            return; // an unreadable folder is listed without its contents
        }
        for (File file : children) {
            if (file.isDirectory()) {
                BrowserFolder browserFolder = createFolder(file, parent);
                folders.add(browserFolder);
                scanFolder(file, level + 1, browserFolder.id);
            } else {
                BrowserFile browserFile = createBrowserFile(file, level, parent);
                files.add(browserFile);
            }
        }
    }

    private BrowserFolder createFolder(File folder, int parent) {
        BrowserFolder browserFolder = new BrowserFolder();

        browserFolder.id = ++idCounter;
        browserFolder.parentId = parent;
        browserFolder.title = folder.getName();
        browserFolder.fullPath = folder.getAbsolutePath();
        browserFolder.length = folder.length();
        browserFolder.lastModified = folder.lastModified();

        System.out.println("Folder: " + parent + " " + folder.getName());
        return browserFolder;
    }

    private BrowserFile createBrowserFile(File file, int level, int parent) {
        BrowserFile browserFile = new BrowserFile();
        browserFile.id = ++idCounter;
        browserFile.folderId = parent;
        browserFile.title = file.getName();
        browserFile.fullPath = file.getAbsolutePath();
        browserFile.mimeType = MimeTypeFetcher.getMimeTypeForFile(file.getAbsolutePath());
        browserFile.length = file.length();
        browserFile.lastModified = file.lastModified();

        System.out.println("File: " + level + " " + file.getName());

        return browserFile;
    }

    /**
     * Recursive calls add to the same sqliteFiles field and their return values are ignored; the
     * outer call returns the accumulated list. Each non-directory is opened as a Database by its
     * path and kept only when isDatabase is set.
     */
    public List<FileStructureItem> getAllSqliteFiles(File rootDir) {
        File[] children = rootDir.listFiles();
        if (children == null) {
            return sqliteFiles; // an unreadable folder is skipped
        }
        for (File file : children) {
            if (file.isDirectory()) {
                getAllSqliteFiles(file);
            } else {
                Database database = new Database(file.getAbsolutePath());
                if (database.isDatabase) {
                    sqliteFiles.add(createItem(file));
                }
            }
        }
        return sqliteFiles;
    }
}
