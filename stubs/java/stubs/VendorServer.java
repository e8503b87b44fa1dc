// Stand-in for the vendor's API server, for tests and local runs: the key check (always refuses),
// crash and media reports (kept as the JSON bodies they arrive as) and the live-engineering
// archive (a zip of a plain page). Point the tool at it with the system properties
// tripod.api.url = getUrl() and tripod.leap.url = getLeapUrl().
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

public class VendorServer extends NanoHTTPD {

    /** Bodies of the key checks (BBValidity JSON), oldest first. */
    public final List<String> keyChecks = new CopyOnWriteArrayList<String>();
    /** Bodies of the crash reports (Crash JSON) posted to /api/crash. */
    public final List<String> crashReports = new CopyOnWriteArrayList<String>();
    /** Bodies of the media reports (ImageInfo or VideoInfo JSON) posted to /api/media. */
    public final List<String> mediaReports = new CopyOnWriteArrayList<String>();

    /** Listens on 127.0.0.1 at port, or at a free port when port is 0. */
    public VendorServer(int port) {
        super("127.0.0.1", port);
    }

    public VendorServer() {
        this(0);
    }

    /** The base address, valid once started: the value for tripod.api.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The archive address, valid once started: the value for tripod.leap.url. */
    public String getLeapUrl() {
        return getUrl() + "/leap.zip";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (session.getMethod() == Method.GET && uri.endsWith("leap.zip")) {
                byte[] archive = buildArchive();
                return new Response(Response.Status.OK, "application/zip", new ByteArrayInputStream(archive));
            }
            if (session.getMethod() == Method.POST) {
                if (uri.equals("/api/validate")) {
                    keyChecks.add(readBody(session));
                    return json(Response.Status.FORBIDDEN, "{\"valid\":false,\"message\":\"Invalid API key\"}");
                }
                if (uri.equals("/api/crash")) {
                    crashReports.add(readBody(session));
                    return json(Response.Status.OK, received("crash-" + crashReports.size()));
                }
                if (uri.equals("/api/media")) {
                    mediaReports.add(readBody(session));
                    return json(Response.Status.OK, received("media-" + mediaReports.size()));
                }
            }
        } catch (IOException e) {
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
    }

    /** The answer CrashResult reads. */
    private static String received(String id) {
        return "{\"id\":\"" + id + "\",\"status\":\"received\"}";
    }

    private static Response json(Response.Status status, String body) {
        return new Response(status, "application/json", body);
    }

    private static String readBody(IHTTPSession session) throws IOException {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A zip holding template1/ and template1/index.html, a plain page. */
    private static byte[] buildArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("template1/"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("template1/index.html"));
        zip.write(("<!DOCTYPE html>\n<html><head><title>Tripod Live Engineering</title></head>\n"
                + "<body><h1>Tripod Live Engineering</h1><p>Application data of this device.</p></body></html>\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }
}
