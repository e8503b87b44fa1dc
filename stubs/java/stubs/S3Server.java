// Stand-in for Amazon S3 object storage, for tests and local runs: accepts PUT /<bucket>/<key>
// (plain or in the SDK's aws-chunked signing format), keeps the bytes by key and answers with the
// content's MD5 as ETag, as S3 does. Point the tool at it with the system property
// tripod.s3.endpoint = getUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Server {

    /** Stored objects: object key (without the bucket) to content. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    private final HttpServer server;

    /** Listens on 127.0.0.1 at port, or at a free port when port is 0. */
    public S3Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public S3Server() throws IOException {
        this(0);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint: the value for tripod.s3.endpoint. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String key = path.substring(path.indexOf('/', 1) + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length") != null) {
                body = decodeChunks(body);
            }
            objects.put(key, body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }

    /** Decodes "hex-size;chunk-signature=...\r\n<data>\r\n" chunks up to the 0-size one. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            int dataStart = lineEnd + 2;
            content.write(body, dataStart, size);
            pos = dataStart + size + 2;
        }
        return content.toByteArray();
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
