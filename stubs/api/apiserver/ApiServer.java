// Stand-in of the app's API server. It serves the JSON files of its data folder, keeps sessions,
// devices and delivery reports in memory and listens on 127.0.0.1 only.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class ApiServer {
    private static final List<String> TABLES = List.of("offers", "offers-groups", "offers-items", "offers-adverts",
            "cities", "stores", "hotnews", "soses");
    private static final Pattern TABLE = Pattern.compile("/[a-z]{2}/(offers(?:/groups|/items|/adverts)?|cities|stores|hotnews|soses)");
    private static final Pattern MY_DINO = Pattern.compile("/[a-z]{2}/my-dino/(login|update|logout|sync)");
    private static final Pattern DEVICE = Pattern.compile("/devices/([^/]+)");
    private static final Pattern OPEN = Pattern.compile("/([a-z]{2})/open");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+\\.png)");

    private final Path mDataDir;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    // selector -> {account username, token}
    private final Map<String, String[]> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mDevices = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mDeliveries = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> mLastForms = new ConcurrentHashMap<>();

    public ApiServer(Path dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Paths.get(args.length > 1 ? args[1] : "stubs/api/data"));
        server.start(Integer.parseInt(args[0]));
        System.out.println(server.baseUrl());
    }

    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public Map<String, Map<String, String>> getDevices() {
        return mDevices;
    }

    public List<Map<String, String>> getDeliveries() {
        return mDeliveries;
    }

    public int getSessionCount() {
        return mSessions.size();
    }

    public List<String> getRequests() {
        return mRequests;
    }

    public Map<String, String> getLastForm(String path) {
        return mLastForms.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        mRequests.add(method + " " + path);

        // Chunked bodies are de-chunked by the server; reading to the end gets the whole form.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                form.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        if (!body.isEmpty()) {
            mLastForms.put(path, form);
        }

        try {
            route(exchange, method, path, form);
        } catch (RuntimeException e) {
            json(exchange, 500, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> form) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m;
        if (get && path.equals("/status")) {
            List<Object> status = new ArrayList<>();
            for (String table : TABLES) {
                status.add(map("table", table, "time", Files.getLastModifiedTime(mDataDir.resolve(table + ".json")).toString()));
            }
            json(exchange, 200, status);
        } else if (get && (m = TABLE.matcher(path)).matches()) {
            json(exchange, 200, read(m.group(1).replace('/', '-')));
        } else if (get && path.equals("/check")) {
            json(exchange, 200, map());
        } else if (post && (m = MY_DINO.matcher(path)).matches()) {
            myDino(exchange, m.group(1), form);
        } else if (method.equals("PUT") && (m = DEVICE.matcher(path)).matches()) {
            boolean known = mDevices.put(m.group(1), form) != null;
            json(exchange, known ? 200 : 201, map("uuid", m.group(1)));
        } else if (post && path.equals("/notifications/delivered")) {
            mDeliveries.add(form);
            json(exchange, 200, map());
        } else if (get && (m = OPEN.matcher(path)).matches()) {
            String html = "<!DOCTYPE html><html lang=\"" + m.group(1) + "\"><head><meta charset=\"utf-8\"><title>Client card</title></head>"
                    + "<body><h1>Client card</h1><p>Collect bonus points with your client card.</p></body></html>";
            reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), false);
        } else if (get && (m = IMAGE.matcher(path)).matches() && Files.isRegularFile(mDataDir.resolve("images").resolve(m.group(1)))) {
            reply(exchange, 200, "image/png", Files.readAllBytes(mDataDir.resolve("images").resolve(m.group(1))), false);
        } else {
            json(exchange, 404, error("Not found: " + path));
        }
    }

    private void myDino(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
        // Rejections answer 403, not 401: HttpURLConnection in chunked streaming mode throws on a 401
        // instead of handing the error body to the app.
        if (action.equals("login")) {
            Map<?, ?> account = account(form.getOrDefault("username", ""));
            if (account == null || !account.get("password").equals(form.get("password"))) {
                json(exchange, 403, error("Wrong username or password"));
                return;
            }
            String selector = random();
            String token = random();
            mSessions.put(selector, new String[] { (String) account.get("username"), token });
            json(exchange, 200, profile(account, selector, token));
            return;
        }

        String selector = form.getOrDefault("selector", "");
        String[] session = mSessions.get(selector);
        boolean live = session != null && session[1].equals(form.get("token"));
        if (action.equals("update")) {
            String token = random();
            Map<?, ?> account = live ? account(session[0]) : null;
            if (account != null && mSessions.replace(selector, session, new String[] { session[0], token })) {
                json(exchange, 200, profile(account, selector, token));
            } else {
                json(exchange, 403, error("Your session has expired, please log in again"));
            }
        } else if (action.equals("logout")) {
            if (live && mSessions.remove(selector, session)) {
                json(exchange, 200, map());
            } else {
                json(exchange, 403, error("Unknown session"));
            }
        } else {
            json(exchange, live ? 200 : 400, live ? map() : error("Unknown session"));
        }
    }

    // The account whose username, email or phone is the given login, or null.
    private Map<?, ?> account(String login) throws IOException {
        for (Object o : (List<?>) read("accounts")) {
            Map<?, ?> account = (Map<?, ?>) o;
            if (login.equals(account.get("username")) || login.equals(account.get("email")) || login.equals(account.get("phone"))) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, Object> profile(Map<?, ?> account, String selector, String token) {
        Map<String, Object> profile = map("selector", selector, "token", token);
        for (Map.Entry<?, ?> e : account.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                profile.put((String) e.getKey(), e.getValue());
            }
        }
        return profile;
    }

    private Object read(String name) throws IOException {
        String text = Files.readString(mDataDir.resolve(name + ".json"), StandardCharsets.UTF_8);
        return new JsonReader(text.replace("{base}", baseUrl())).value();
    }

    private static void json(HttpExchange exchange, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        reply(exchange, code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8), true);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes, boolean compress) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (compress && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            bytes = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, Object> error(String message) {
        return map("error", map("message", message));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // Non-ASCII characters are written escaped, so clients reading with any default charset get the same text.
    private static void write(Object value, StringBuilder sb) {
        if (value instanceof Map<?, ?> map) {
            String separator = "{";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(separator);
                write(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
                separator = ",";
            }
            sb.append(map.isEmpty() ? "{}" : "}");
        } else if (value instanceof List<?> list) {
            String separator = "[";
            for (Object item : list) {
                sb.append(separator);
                write(item, sb);
                separator = ",";
            }
            sb.append(list.isEmpty() ? "[]" : "]");
        } else if (value instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }

    // Reads one JSON value: objects keep their key order, integers become Long, other numbers Double.
    private static final class JsonReader {
        private final String mText;
        private int mPos;

        JsonReader(String text) {
            mText = text;
        }

        Object value() {
            skip();
            char c = mText.charAt(mPos);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                mPos++;
                skip();
                if (mText.charAt(mPos) == (c == '{' ? '}' : ']')) {
                    mPos++;
                } else {
                    do {
                        if (c == '{') {
                            skip();
                            String key = string();
                            skip();
                            mPos++;
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (mText.charAt(mPos++) == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] { "true", "false", "null" }) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-.eE0123456789".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("Bad JSON at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            mPos++;
            for (char c; (c = mText.charAt(mPos++)) != '"';) {
                if (c == '\\') {
                    char e = mText.charAt(mPos++);
                    c = switch (e) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        case 'r' -> '\r';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'u' -> (char) Integer.parseInt(mText.substring(mPos, (mPos += 4)), 16);
                        default -> e;
                    };
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private void skip() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }
    }
}
