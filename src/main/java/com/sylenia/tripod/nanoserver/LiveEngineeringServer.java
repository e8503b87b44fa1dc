/*
 * Runs an embedded NanoHTTPD server with two halves: page requests are answered from a root
 * folder, and /api/ requests answer JSON listings of the served files and folders, the SQLite
 * databases among them (tables, fields, structure, rows) and the host app's package data. The
 * static getInstance keeps one server per process, stopping a running predecessor before replacing
 * it. Page paths and the path and db parameters are checked by canonical path against the allowed
 * roots before anything is read. Any exception while answering becomes a 500 with a JSON error
 * body.
 */
package com.sylenia.tripod.nanoserver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.ApplicationData;
import com.sylenia.tripod.model.FileStructureItem;
import com.sylenia.tripod.sql.Database;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live-engineering web server. It serves the pages of its root folder (the downloaded
 * archive's pages) and, as JSON under /api/, the served files and folders and the SQLite
 * databases found among them.
 */
public class LiveEngineeringServer extends NanoHTTPD {
    private static final String TAG = LiveEngineeringServer.class.getSimpleName();
    private static final String MIME_JSON = "application/json";
    private static final String INDEX_FILE = "index.html";

    private static LiveEngineeringServer instance;

    /**
     * Folder pages are served from; null when the server was built from a list whose first entry
     * is a folder or that is empty, which makes every page request a 404.
     */
    private File rootFolder;
    private File indexFile;
    /**
     * Roots that path and db parameters must lie under; a server from getInstance starts with an
     * empty list, so those requests get 403 until setServeFiles supplies roots.
     */
    private List<File> serveFiles;
    private Context context;

    /**
     * Serves the given files and folders. When the first of them is a page (a file), "/" gives
     * that page and the other paths the files of its folder.
     */
    public LiveEngineeringServer(String ip, int port, List<File> serveFiles, Context context) {
        super(ip, port);
        this.serveFiles = serveFiles;
        this.context = context;
        // Only a first entry that is a file sets up page serving, with that file as the "/" page
        // and its parent folder as the root.
        if (!serveFiles.isEmpty() && !serveFiles.get(0).isDirectory()) {
            indexFile = serveFiles.get(0);
            rootFolder = indexFile.getParentFile();
        }
    }

    /**
     * Backs getInstance: serves rootFolder's index.html at "/" and has no API roots yet.
     */
    private LiveEngineeringServer(String ip, int port, File rootFolder, Context context) {
        this(ip, port, new ArrayList<File>(), context);
        this.rootFolder = rootFolder;
        this.indexFile = new File(rootFolder, INDEX_FILE);
    }

    /**
     * Makes the one kept server, serving the pages of rootFolder. A kept server that still runs
     * is stopped first, so the new one can take the given address.
     */
    public static synchronized LiveEngineeringServer getInstance(String ip, int port, File rootFolder, Context context) {
        // Stopping the running server frees its port before the new one binds; the new server is
        // returned without being started.
        if (instance != null && instance.isAlive()) {
            instance.stop();
        }
        instance = new LiveEngineeringServer(ip, port, rootFolder, context);
        return instance;
    }

    /**
     * The kept server, or null when none was made.
     */
    public static synchronized LiveEngineeringServer getInstance() {
        return instance;
    }

    public void setServeFiles(List<File> serveFiles) {
        this.serveFiles = serveFiles;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> parms = session.getParms();
        try {
            // API paths are matched first, so a page file under a folder named api is never
            // served.
            if (uri.startsWith("/api/")) {
                return serveApi(uri, parms, session);
            }
            return servePage(uri);
        } catch (Exception e) {
            BLog.e(TAG, "serve() :: " + uri, e);
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response servePage(String uri) throws IOException {
        if (rootFolder == null) {
            return error(Response.Status.NOT_FOUND, "Not found");
        }
        // Example: with rootFolder /sd/template1, "/css/a.css" maps to /sd/template1/css/a.css and
        // "/" to indexFile.
        File file = uri.equals("/") ? indexFile : new File(rootFolder, uri);
        // The canonical check rejects paths that climb out with "..", so "/../leap.zip" resolves
        // to /sd/leap.zip and gets 404; the isFile check does the same for folders and missing
        // files.
        if (!isUnder(file, rootFolder) || !file.isFile()) {
            return error(Response.Status.NOT_FOUND, "Not found");
        }
        return serveFile(file);
    }

    private Response serveApi(String uri, Map<String, String> parms, IHTTPSession session) throws Exception {
        FileBrowser fileBrowser = new FileBrowser();
        if (uri.equals("/api/roots")) {
            // /api/roots lists the roots themselves, while /api/tree hands the whole session to
            // FileBrowser to read its own parameters.
            return json(fileBrowser.serveSingleList(serveFiles));
        } else if (uri.equals("/api/tree")) {
            return json(fileBrowser.serve(session, serveFiles));
        } else if (uri.equals("/api/databases")) {
            List<FileStructureItem> databases = new ArrayList<>();
            for (File root : serveFiles) {
                if (root.isDirectory()) {
                    databases = fileBrowser.getAllSqliteFiles(root);
                }
            }
            return json(new Gson().toJson(databases));
        } else if (uri.equals("/api/app")) {
            return json(new Gson().toJson(getApplicationData()));
        }

        // Both need a path parameter inside a root: /api/list lists it, /api/file streams it as a
        // file.
        if (uri.equals("/api/list") || uri.equals("/api/file")) {
            // A missing path parameter also gives null here and so the same 403.
            File file = servedFile(parms.get("path"));
            if (file == null) {
                return error(Response.Status.FORBIDDEN, "Path outside the served folders");
            }
            if (uri.equals("/api/list")) {
                return json(fileBrowser.serveSingleList(file));
            }
            if (!file.isFile()) {
                return error(Response.Status.NOT_FOUND, "Not a file");
            }
            return serveFile(file);
        }

        // The database endpoints share the db check; /api/tables needs only db, the other three
        // also a table parameter.
        if (uri.equals("/api/tables") || uri.equals("/api/fields") || uri.equals("/api/structure")
                || uri.equals("/api/rows")) {
            File file = servedFile(parms.get("db"));
            if (file == null) {
                return error(Response.Status.FORBIDDEN, "Path outside the served folders");
            }
            Database database = new Database(file.getAbsolutePath());
            // Checked before any query, so a served file that is not SQLite gives 404 rather than
            // a query error.
            if (!database.isDatabase) {
                return error(Response.Status.NOT_FOUND, "Not a database");
            }
            if (uri.equals("/api/tables")) {
                return json(new Gson().toJson(database.getTables()));
            }
            String table = parms.get("table");
            if (table == null) {
                return error(Response.Status.BAD_REQUEST, "Missing table");
            }
            if (uri.equals("/api/fields")) {
                return json(new Gson().toJson(database.getFields(table)));
            } else if (uri.equals("/api/structure")) {
                return json(new Gson().toJson(database.getTableStructure(table)));
            }
            String where = parms.containsKey("where") ? parms.get("where") : "";
            String order = parms.containsKey("order") ? parms.get("order") : "";
            List<String[]> rows = database.getTableDataRecordsWithWhere(table, where, order, 0, -1, false); // limit -1: every row
            if (rows == null) {
                return error(Response.Status.BAD_REQUEST, "Query failed");
            }
            return json(new Gson().toJson(rows));
        }
        return error(Response.Status.NOT_FOUND, "Not found");
    }

    /**
     * The file at path when it lies under one of the served files or folders, else null.
     */
    private File servedFile(String path) throws IOException {
        if (path == null) {
            return null;
        }
        // A relative path resolves against the process's working folder; the comparison below uses
        // canonical paths either way.
        File file = new File(path);
        // The first root containing the path wins; with no roots every path is refused.
        for (File root : serveFiles) {
            if (isUnder(file, root)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Both sides are made canonical, resolving "..", "." and symbolic links, before comparing.
     */
    private boolean isUnder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator stops a sibling with the same prefix from matching: /sd/app2/x
        // is not under /sd/app, while /sd/app itself is.
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    private ApplicationData getApplicationData() throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for an unknown package, which serve turns
        // into a 500.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        ApplicationData applicationData = new ApplicationData();
        applicationData.applicationName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        applicationData.versionCode = info.versionCode;
        applicationData.versionName = info.versionName;
        applicationData.packageName = context.getPackageName();
        return applicationData;
    }

    private Response serveFile(File file) throws IOException {
        return new Response(Response.Status.OK, MimeTypeFetcher.getMimeTypeForFile(file.getAbsolutePath()),
                new FileInputStream(file));
    }

    private Response json(String json) {
        return new Response(Response.Status.OK, MIME_JSON, json);
    }

    /**
     * Every error body is a JSON object with one error key, for example {"error":"Not found"}.
     */
    private Response error(Response.Status status, String message) {
        Map<String, String> body = new HashMap<>();
        body.put("error", message);
        return new Response(status, MIME_JSON, new Gson().toJson(body));
    }
}
