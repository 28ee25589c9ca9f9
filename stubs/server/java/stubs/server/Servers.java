package stubs.server;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the app's servers, all on 127.0.0.1, run from the project root (stubs/server/start.sh):
 * the game server (WebSocket over TLS, 8083), the web API (HTTPS 443 and HTTP 80) and a control
 * endpoint (HTTP 8090: POST /send?to=NICKNAME sends the body as is to that connected player;
 * /gameserver?state=down closes the game server's connections and refuses new ones, state=up
 * accepts them again; /set?key=value changes a setting while running, /set?key= drops the change).
 * Settings (ad type, the account fields, themes_status: the theme list's error status, chunked: any
 * value sends replies without Content-Length) come from /set, env STUB_KEY or -Dstub.key.
 */
public class Servers {
    static final String FILES_URL = "https://game-api.example/files/";
    static final Path DATA = Paths.get("stubs/server/themes.json");
    static final Path SHEETS = Paths.get("src/main/assets/gfx/themes");
    static final Path RECORD = Paths.get("target/stubs/record.log");
    static final long DAY = 24L * 60 * 60 * 1000;
    static GameServer game;
    static final Map<String, String> SET = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void start() throws Exception {
        Files.createDirectories(RECORD.getParent());
        SSLContext ssl = sslContext(Paths.get("target/stubs/server.p12"), "changeit".toCharArray());
        game = new GameServer(new InetSocketAddress("127.0.0.1", 8083), ssl);
        game.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Servers::web);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Servers::web);
        HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        control.createContext("/send", Servers::send);
        control.createContext("/gameserver", Servers::gameServer);
        control.createContext("/set", Servers::set);
        for (HttpServer server : new HttpServer[]{https, http, control}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        record("start", "ad_type=" + setting("ad_type", "rewarded"));
    }

    static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * The web API of api.example, backend.example, ads.example and game-api.example: the paths
     * do not overlap, so the host is only recorded.
     */
    static void web(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        record("http", method + " " + host + exchange.getRequestURI());
        try {
            if (path.equals("/api/ad-type")) {
                reply(exchange, 200, "text/plain", setting("ad_type", "rewarded").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/themes/") && method.equals("POST")) {
                int status = Integer.parseInt(setting("themes_status", "200"));
                reply(exchange, status, "application/json", (status == 200 ? list("themes", query(exchange, "nickname"))
                        : "{\"error\": \"status " + status + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/adverts/") && method.equals("GET")) {
                reply(exchange, 200, "application/json", list("adverts", "").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/adverts/hit/") && method.equals("POST")) {
                record("adhit", "views=" + body.trim());
                reply(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/files/[\\w-]+/(theme|thumbnail)\\.png")) {
                reply(exchange, 200, "image/png", Files.readAllBytes(SHEETS.resolve(path.substring("/files/".length()))));
            } else {
                reply(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The "themes" or "adverts" list of the data file in the fields Theme and ThemeFunctions
     * read: "sheet" (a folder of gfx/themes) becomes themeFile, thumbnail and themeSize,
     * "purchased" (nicknames) whether this nickname bought it, "age_days" created_at.
     */
    static String list(String key, String nickname) throws IOException {
        JsonValue list = new JsonReader().parse(Files.readString(DATA)).get(key);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        for (JsonValue item = list.child; item != null; item = item.next) {
            String sheet = item.getString("sheet", "default");
            item.remove("sheet");
            item.addChild("themeFile", new JsonValue(FILES_URL + sheet + "/theme.png"));
            item.addChild("thumbnail", new JsonValue(FILES_URL + sheet + "/thumbnail.png"));
            item.addChild("themeSize", new JsonValue(Files.size(SHEETS.resolve(sheet + "/theme.png"))));
            if (item.has("purchased")) {
                boolean purchased = false;
                for (JsonValue buyer = item.get("purchased").child; buyer != null; buyer = buyer.next) {
                    purchased |= buyer.asString().equalsIgnoreCase(nickname);
                }
                item.remove("purchased");
                item.addChild("purchased", new JsonValue(purchased));
            }
            if (item.has("age_days")) {
                item.addChild("created_at", new JsonValue(format.format(new Date(System.currentTimeMillis() - item.getLong("age_days") * DAY))));
                item.addChild("end_date", new JsonValue(""));
                item.remove("age_days");
            }
        }
        return list.toJson(JsonWriter.OutputType.json);
    }

    static void send(HttpExchange exchange) throws IOException {
        String to = query(exchange, "to");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int sent = game.sendTo(to, body);
        record("send", "to=" + to + " delivered=" + sent + " " + body.replace('\n', ' '));
        reply(exchange, sent > 0 ? 200 : 404, "text/plain", (sent > 0 ? "sent\n" : "not connected\n").getBytes(StandardCharsets.UTF_8));
    }

    static void gameServer(HttpExchange exchange) throws IOException {
        String state = query(exchange, "state");
        game.setDown(state.equals("down"));
        record("gameserver", "state=" + (game.down ? "down" : "up"));
        reply(exchange, 200, "text/plain", ((game.down ? "down" : "up") + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void set(HttpExchange exchange) throws IOException {
        String pair = String.valueOf(exchange.getRequestURI().getRawQuery());
        String key = pair.replaceFirst("=.*", ""), value = query(exchange, key);
        if (value.isEmpty()) {
            SET.remove(key);
        } else {
            SET.put(key, value);
        }
        record("set", key + "=" + value);
        reply(exchange, 200, "text/plain", (key + "=" + setting(key, "") + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, setting("chunked", "").isEmpty() ? body.length : 0);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * One line "HH:mm:ss.SSS EVENT details" printed and appended to target/stubs/record.log.
     */
    static synchronized void record(String event, String details) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + event + " " + details;
        System.out.println(line);
        try {
            Files.writeString(RECORD, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String setting(String key, String defaultValue) {
        String value = SET.getOrDefault(key, System.getenv("STUB_" + key.toUpperCase()));
        return value != null ? value : System.getProperty("stub." + key, defaultValue);
    }

    /**
     * A JSON object of name, value pairs (JsonValue, Boolean, Number or text).
     */
    static JsonValue object(Object... pairs) {
        JsonValue object = new JsonValue(JsonValue.ValueType.object);
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.addChild((String) pairs[i], value instanceof JsonValue ? (JsonValue) value
                    : value instanceof Boolean ? new JsonValue((Boolean) value)
                    : value instanceof Number ? new JsonValue(((Number) value).longValue())
                    : new JsonValue(String.valueOf(value)));
        }
        return object;
    }
}
