// Stands in for the app server that ServerDataRequestUtil calls (login, password change, balance, model lists,
// encrypted plot data with one credit taken per plot, car catalogue) and for its picture host (model and car
// pictures, the print screens' gallery). Its data are text files in a folder, read again on every request.
package phonecut.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    static final int API_PORT = 9011, PICTURE_PORT = 9012;
    private static final String API_URL = "http://phonecut.example:" + API_PORT;
    private static final String PICTURE_URL = "http://pictures.example:" + PICTURE_PORT;
    private static final String EASY_KEY = "PhoneCutEasyAES1", EASY_IV = "PhoneCutEasyIV01";
    private static final String JSON = "application/json; charset=utf-8";
    // accounts.tsv columns
    private static final int NAME = 0, PASSWORD = 1, MONEY = 2, ALL_NUM = 3, USE_VERSION = 4, TYPE_PRODUCT = 5, AUTO = 6, TOKEN = 7;

    private final Path dataDir;
    private final Object accountLock = new Object();
    private final SecureRandom random = new SecureRandom();
    private HttpServer api, pictures;
    private ExecutorService pool;

    public AppServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        pool = Executors.newFixedThreadPool(4);
        api = HttpServer.create(new InetSocketAddress(InetAddress.getByName("phonecut.example"), API_PORT), 0);
        api.createContext("/", this::handleApi);
        api.setExecutor(pool);
        pictures = HttpServer.create(new InetSocketAddress(InetAddress.getByName("pictures.example"), PICTURE_PORT), 0);
        pictures.createContext("/", this::handlePicture);
        pictures.setExecutor(pool);
        api.start();
        pictures.start();
    }

    public void stop() {
        api.stop(0);
        pictures.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        new AppServer(dir).start();
        System.out.println("App server on " + API_URL + ", pictures on " + PICTURE_URL + ", data in " + dir.toAbsolutePath());
    }

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            String reply;
            String type = JSON;
            switch (path) {
                case "/login": reply = login(p); break;
                case "/pass": reply = pass(p); break;
                case "/usable": reply = usable(p); break;
                case "/class": reply = models(p); break;
                case "/plt": reply = plot(p); break;
                case "/car/brand": case "/car/year": case "/car/type": case "/car/series": case "/car/subtype":
                    reply = carList(p.get("id"));
                    break;
                case "/car/info": reply = carInfo(p.get("id")); break;
                case "/car/plt":
                    reply = carPlot(p.get("id"));
                    type = "text/plain; charset=utf-8";
                    break;
                default: reply = null;
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, type, reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String login(Map<String, String> p) throws IOException {
        synchronized (accountLock) {
            String[] a = account(p.get("account"));
            if (a == null || !a[PASSWORD].equals(p.get("password"))) {
                return "{\"code\":101}";
            }
            // The token is issued at the first login and kept, so it survives a restart.
            if (a[TOKEN].isEmpty()) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) {
                    token.append(String.format("%02x", x));
                }
                a[TOKEN] = token.toString();
                saveAccount(a);
            }
            return "{\"code\":100,\"data\":{\"user\":" + q(a[NAME]) + ",\"token\":" + q(a[TOKEN])
                    + ",\"money\":" + q(a[MONEY]) + ",\"allNum\":" + q(a[ALL_NUM])
                    + ",\"useVersion\":" + Integer.parseInt(a[USE_VERSION]) + ",\"typeProduct\":" + Integer.parseInt(a[TYPE_PRODUCT])
                    + ",\"auto\":" + Integer.parseInt(a[AUTO]) + "}}";
        }
    }

    private String pass(Map<String, String> p) throws IOException {
        synchronized (accountLock) {
            String[] a = signedIn(p);
            if (a == null) {
                return "{\"code\":107}";
            }
            if (!a[PASSWORD].equals(p.get("old"))) {
                return "{\"code\":101}";
            }
            a[PASSWORD] = p.get("new");
            saveAccount(a);
            return "{\"code\":100}";
        }
    }

    private String usable(Map<String, String> p) throws IOException {
        String[] a = signedIn(p);
        return a == null ? "{\"code\":107}" : "{\"code\":100,\"money\":" + q(a[MONEY]) + "}";
    }

    private String models(Map<String, String> p) throws IOException {
        if (signedIn(p) == null) {
            return "{\"code\":107}";
        }
        StringBuilder list = new StringBuilder();
        for (String[] m : rows("models.tsv", 9)) {
            if (!m[0].equals(p.get("cat"))) {
                continue;
            }
            String url = PICTURE_URL + "/thumb?brand=" + URLEncoder.encode(m[1], StandardCharsets.UTF_8)
                    + "&model=" + URLEncoder.encode(m[3], StandardCharsets.UTF_8);
            list.append(list.length() == 0 ? "" : ",")
                    .append("{\"brand\":").append(q(m[1])).append(",\"brand_en\":").append(q(m[2]))
                    .append(",\"model\":").append(q(m[3])).append(",\"show_name\":").append(q(m[4]))
                    .append(",\"url\":").append(q(url)).append(",\"size_x\":").append(q(m[5]))
                    .append(",\"size_y\":").append(q(m[6])).append(",\"time\":").append(q(m[7])).append('}');
        }
        return "{\"code\":100,\"data\":[" + list + "]}";
    }

    private String plot(Map<String, String> p) throws Exception {
        synchronized (accountLock) {
            String[] a = signedIn(p);
            if (a == null) {
                return "{\"code\":107}";
            }
            String[] m = model(p.get("cat"), p.get("brand"), p.get("model"));
            Path file = m == null ? null : dataDir.resolve("plt").resolve(m[8] + ".plt");
            if (file == null || !Files.isRegularFile(file)) {
                return refusal("file does not exist");
            }
            int money = Integer.parseInt(a[MONEY]);
            if (money <= 0) {
                return refusal("Insufficient Balance");
            }
            String text = Files.readString(file, StandardCharsets.UTF_8);
            a[MONEY] = String.valueOf(money - 1);
            a[ALL_NUM] = String.valueOf(Integer.parseInt(a[ALL_NUM]) + 1);
            saveAccount(a);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EASY_KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(EASY_IV.getBytes(StandardCharsets.US_ASCII)));
            String data = Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return "{\"code\":100,\"data\":" + q(data) + "}";
        }
    }

    private static String refusal(String why) {
        return "{\"code\":100,\"data\":" + q("{\"name\":\"getpltdata\",\"return\":\"" + why + "\"}") + "}";
    }

    private String carList(String id) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String[] c : rows("car.tsv", 4)) {
            if (c[1].equals(id)) {
                list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(c[0]))
                        .append(",\"name\":").append(q(c[2]));
                if (!c[3].isEmpty()) {
                    list.append(",\"name_en\":").append(q(c[3]));
                }
                list.append('}');
            }
        }
        return "{\"code\":1,\"data\":[" + list + "]}";
    }

    private String carInfo(String id) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String[] c : rows("car_info.tsv", 3)) {
            if (c[0].equals(id)) {
                list.append(list.length() == 0 ? "" : ",").append("{\"name\":").append(q(c[2]))
                        .append(",\"qn_image\":").append(q(PICTURE_URL + "/car/" + c[1] + ".png"))
                        .append(",\"qn_plt\":").append(q(API_URL + "/car/plt?id=" + c[1])).append('}');
            }
        }
        return "{\"code\":1,\"data\":{\"data\":[" + list + "]}}";
    }

    private String carPlot(String id) throws IOException {
        Path file = id == null || !id.matches("\\d+") ? null : dataDir.resolve("car").resolve(id + ".plt");
        return file != null && Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }

    private void handlePicture(HttpExchange ex) throws IOException {
        try {
            Path img = dataDir.resolve("img").normalize();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/pic/sctype")) {
                send(ex, 200, JSON, gallery().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = null;
            if (path.equals("/thumb")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                for (String[] m : rows("models.tsv", 9)) {
                    if (file == null && m[1].equals(p.get("brand")) && m[3].equals(p.get("model"))) {
                        file = img.resolve(m[8] + ".png");
                    }
                }
            } else if (path.startsWith("/car/")) {
                file = img.resolve(path.substring(1)).normalize();
            } else if (path.startsWith("/img/")) {
                file = img.resolve(path.substring(5)).normalize();
            }
            if (file != null && file.startsWith(img) && Files.isRegularFile(file)) {
                send(ex, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The gallery's categories with their pictures' addresses; "children" is "null" for a category without pictures. */
    private String gallery() throws IOException {
        StringBuilder tk = new StringBuilder();
        for (String[] g : rows("gallery.tsv", 4)) {
            StringBuilder children = new StringBuilder();
            for (String file : g[3].split(",")) {
                if (!file.isEmpty()) {
                    children.append(children.length() == 0 ? "" : ",").append("{\"url\":")
                            .append(q(PICTURE_URL + "/img/gallery/" + file)).append('}');
                }
            }
            tk.append(tk.length() == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(g[0]))
                    .append(",\"name\":").append(q(g[1])).append(",\"ename\":").append(q(g[2]))
                    .append(",\"children\":").append(children.length() == 0 ? "\"null\"" : "[" + children + "]").append('}');
        }
        return "{\"code\":1,\"data\":{\"tk\":[" + tk + "]}}";
    }

    /** The data rows of a tab-separated file ('#' lines are comments), each padded to width columns. */
    private List<String[]> rows(String name, int width) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            String[] row = Arrays.copyOf(cells, Math.max(width, cells.length));
            for (int i = 0; i < row.length; i++) {
                row[i] = row[i] == null ? "" : row[i].trim();
            }
            rows.add(row);
        }
        return rows;
    }

    private String[] account(String name) throws IOException {
        for (String[] a : rows("accounts.tsv", 8)) {
            if (a[NAME].equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** The account named by "user" when "token" is the one issued to it. */
    private String[] signedIn(Map<String, String> p) throws IOException {
        String[] a = account(p.get("user"));
        return a != null && !a[TOKEN].isEmpty() && a[TOKEN].equals(p.get("token")) ? a : null;
    }

    private String[] model(String cat, String brand, String model) throws IOException {
        for (String[] m : rows("models.tsv", 9)) {
            if (m[0].equals(cat) && m[1].equals(brand) && m[3].equals(model)) {
                return m;
            }
        }
        return null;
    }

    /** Writes one account's row back into the accounts file; the other lines stay as they are. */
    private void saveAccount(String[] a) throws IOException {
        Path file = dataDir.resolve("accounts.tsv");
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            boolean same = !line.startsWith("#") && line.split("\t", -1)[0].trim().equals(a[NAME]);
            text.append(same ? String.join("\t", a) : line).append('\n');
        }
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Parses a form-encoded body or a raw query string. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }
}
