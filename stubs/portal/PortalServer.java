// Stand-in for the association's portal (https://app2.portal.example), which can't be reached here:
// serves files from a folder (version/<cbidx>.txt), stores the file part of an upload.php post in
// upload/ and answers its address, and appends log.php lines to log.txt. Once started, the JVM's https
// requests for app2.portal.example go to it over http on 127.0.0.1.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * start binds an ephemeral local port, records it in the system property portal.port and installs
 * an https handler that reads that property on each connection, so a later server is still reached
 * after URL's one-per-JVM factory is already set. Any other https host fails with an IOException,
 * and other protocols keep their default handlers because the factory returns null for them.
 */
public class PortalServer {

    public static final String HOST = "app2.portal.example";

    public final File dir;
    private final HttpServer server;

    private PortalServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/app/upload.php", this::upload);
        server.createContext("/app/log.php", this::log);
        server.start();
    }

    public static PortalServer start(File dir) throws IOException {
        PortalServer portal = new PortalServer(dir);
        System.setProperty("portal.port", String.valueOf(portal.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equalsIgnoreCase(u.getHost())) {
                        throw new IOException("no network here for " + u.getHost());
                    }
                    return new URL("http", "127.0.0.1", Integer.getInteger("portal.port"), u.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // set once per JVM: the handler already set reads portal.port too
        }
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(dir, ex.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            answer(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        answer(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int name = body.indexOf("filename=\"");
        if (type == null || !type.contains("boundary=") || name < 0) {
            answer(ex, 400, "no file");
            return;
        }
        String fileName = new File(body.substring(name + 10, body.indexOf('"', name + 10))).getName();
        int start = body.indexOf("\r\n\r\n", name) + 4;
        int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        File stored = new File(dir, "upload/" + fileName);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        answer(ex, 200, "https://" + HOST + "/upload/" + fileName);
    }

    private void log(HttpExchange ex) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            line.append(URLDecoder.decode(pair, "UTF-8")).append(' ');
        }
        Files.write(new File(dir, "log.txt").toPath(), (line.toString().trim() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(ex, 200, "ok");
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        answer(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
