// Stands in for the UV printer that the UV print screen reaches over HTTP: it answers the scan's probe,
// keeps every picture it is sent as a file and records the maintenance jobs (ink clean, test strip).
package phonecut.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves /check, /upload and /tool from a pool of four threads. Upload decodes the data field as
 * Base64, writes it to the folder under a name numbered from the list size, and records its mode;
 * tool records type 1 or 2 only. The lists are changed under this object's lock, and the getters
 * return copies taken under that same lock.
 */
public class UvPrinter {
    private static final String SUCCESS = "{\"type\":\"success\"}", FAIL = "{\"type\":\"fail\"}";

    private final InetAddress address;
    private final int port;
    private final Path folder;
    private final List<Path> pictures = new ArrayList<>();
    private final List<String> modes = new ArrayList<>(), tools = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    /** Listens on one loopback address, so test runs on other addresses do not clash on the port. */
    public UvPrinter(InetAddress address, int port, Path folder) {
        this.address = address;
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        Files.createDirectories(folder);
        pool = Executors.newFixedThreadPool(4);
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/check", ex -> reply(ex, "text/plain", "ok"));
        server.createContext("/upload", this::upload);
        server.createContext("/tool", this::tool);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Path> getPictures() { return new ArrayList<>(pictures); }
    public synchronized List<String> getModes() { return new ArrayList<>(modes); }
    public synchronized List<String> getTools() { return new ArrayList<>(tools); }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/uv-printer");
        new UvPrinter(InetAddress.getLoopbackAddress(), 9013, folder).start();
        System.out.println("UV printer on http://127.0.0.1:9013, pictures kept in " + folder.toAbsolutePath());
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> p = body(ex);
        // Line breaks are allowed in the Base64 text; anything else that is not Base64 (a '+' that
        // arrived as a space, say) is refused.
        byte[] picture;
        try {
            picture = Base64.getDecoder().decode(p.getOrDefault("data", "").replace("\r", "").replace("\n", ""));
        } catch (IllegalArgumentException e) {
            picture = new byte[0];
        }
        if (picture.length == 0) {
            reply(ex, "application/json", FAIL);
            return;
        }
        String name = p.getOrDefault("name", "").replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (this) {
            Path file = folder.resolve(String.format("%03d-%s", pictures.size() + 1, name.isEmpty() ? "picture.jpg" : name));
            Files.write(file, picture);
            pictures.add(file);
            modes.add(p.getOrDefault("mode", ""));
        }
        reply(ex, "application/json", SUCCESS);
    }

    private void tool(HttpExchange ex) throws IOException {
        String type = body(ex).get("type");
        boolean known = "1".equals(type) || "2".equals(type);
        if (known) {
            synchronized (this) {
                tools.add(type);
            }
        }
        reply(ex, "application/json", known ? SUCCESS : FAIL);
    }

    private static Map<String, String> body(HttpExchange ex) throws IOException {
        return AppServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        AppServer.send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
