/*
 * A stand-in for the firmware server at UpgradeActivity.BASE_URL, which can't be reached from here:
 * a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving a folder of Intel HEX
 * files (stubs/firmware). It is reached through the JVM's own proxy setting: start() points
 * http.proxyHost and http.proxyPort at it, so the app's URL stays as written. A query, BASE_URL's
 * path plus a model name, is redirected to the newest .hex file whose name starts with that model
 * (the greatest name, as the version follows the model); an unknown model gets 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareServer {

    private static final String QUERY_PATH = "/container-hex/renren-fast/api/query/";
    private static final String FILES_PATH = "/files/";

    /** While set, files are sent chunked, with no Content-Length. */
    public boolean chunked;

    private final File folder;
    private final HttpServer server;

    private FirmwareServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(QUERY_PATH, this::query);
        server.createContext(FILES_PATH, this::file);
        server.start();
    }

    /** Serves the folder's .hex files and points the JVM's HTTP proxy setting at this server. */
    public static FirmwareServer start(File folder) throws IOException {
        FirmwareServer firmwareServer = new FirmwareServer(folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(firmwareServer.server.getAddress().getPort()));
        return firmwareServer;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void query(HttpExchange exchange) throws IOException {
        String model = exchange.getRequestURI().getPath().substring(QUERY_PATH.length());
        String newest = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!model.isEmpty() && name.startsWith(model) && name.endsWith(".hex")
                    && (newest == null || name.compareTo(newest) > 0)) {
                newest = name;
            }
        }
        if (newest == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + FILES_PATH + newest);
            exchange.sendResponseHeaders(302, -1);
        }
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(FILES_PATH.length()));
        if (!file.isFile() || !file.getName().endsWith(".hex")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, chunked ? 0 : content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        }
        exchange.close();
    }
}
