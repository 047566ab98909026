// A stand-in for the beacon backend, which cannot be had here. It serves the configuration over
// HTTPS on 127.0.0.1:9063 (CONFIG_URL's host is pointed here by stubs/hosts) and hands out its own
// plain HTTP server on a free loopback port as the message URL. Its registered apps and campaigns
// are read from stubs/backend.json; what devices send is kept in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BeaconBackend {
    public static final int CONFIG_PORT = 9063;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static BeaconBackend running;

    private final JsonObject data;
    private final String messageUrl;
    private final Map<String, JsonObject> userData = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    /** Starts the backend once in this JVM and returns it. */
    public static synchronized BeaconBackend start() throws Exception {
        if (running == null) {
            running = new BeaconBackend();
        }
        return running;
    }

    private BeaconBackend() throws Exception {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend.json"))).getAsJsonObject();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", CONFIG_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        serve(https, "/v2/clientConfiguration", this::configuration);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        messageUrl = "http://localhost:" + http.getAddress().getPort();
        serve(http, "/v2/userData", body -> {
            JsonObject user = JsonParser.parseString(body).getAsJsonObject();
            userData.put(user.get("UniqueId").getAsString(), user);
            return "";
        });
        serve(http, "/v2/userPushNotifToken", body -> {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            tokens.put(request.get("uniqueId").getAsString(), request.get("pushNotifToken").getAsString());
            return "";
        });
        serve(http, "/v2/bluetooth", this::bluetooth);
        serve(http, "/v2/getCurrentLocation", body -> devices.get(JsonParser.parseString(body).getAsString()));
        https.start();
        http.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        // SunJSSE reads its curves once per JVM from the first provider of EC parameters. Under
        // Robolectric that is Conscrypt, which fails on some of them: let SunJSSE read them first.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        return context;
    }

    /** Answers each POST on the path with the handler's reply, or 404 where it gives null. */
    private static void serve(HttpServer server, String path, Function<String, String> handler) {
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("backend: " + path + " " + body);
            String reply;
            try {
                reply = handler.apply(body);
            } catch (RuntimeException e) {
                reply = null;
            }
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The app id is secret$package$version; only a registered secret gets a configuration. */
    private String configuration(String body) {
        String appId = JsonParser.parseString(body).getAsJsonObject().get("appId").getAsString();
        String secret = appId.substring(0, appId.indexOf('$'));
        for (JsonElement element : data.getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            if (app.get("secret").getAsString().equals(secret)) {
                JsonObject config = new JsonObject();
                config.addProperty("messageUrl", messageUrl);
                config.add("messagingIntervalMilliseconds", app.get("messagingIntervalMilliseconds"));
                config.add("beaconFilter", app.get("beaconFilter"));
                return config.toString();
            }
        }
        return null;
    }

    /** Keeps the device's last location and POIs; answers the campaign of the first POI that has one. */
    private String bluetooth(String body) {
        JsonObject upload = JsonParser.parseString(body).getAsJsonObject();
        JsonObject device = new JsonObject();
        device.add("lat", upload.get("lat"));
        device.add("lon", upload.get("lon"));
        device.add("pois", upload.get("pois"));
        devices.put(upload.get("uniqueId").getAsString(), device.toString());
        for (JsonElement poi : upload.getAsJsonArray("pois")) {
            for (JsonElement element : data.getAsJsonArray("campaigns")) {
                JsonObject campaign = element.getAsJsonObject();
                if (matches(campaign, poi.getAsJsonObject())) {
                    JsonObject reply = new JsonObject();
                    for (String field : new String[] {"title", "body", "url"}) {
                        reply.add(field, campaign.get(field));
                    }
                    return reply.toString();
                }
            }
        }
        return "";
    }

    private static boolean matches(JsonObject campaign, JsonObject poi) {
        return campaign.get("serviceUUID").getAsString().equalsIgnoreCase(poi.get("serviceUUID").getAsString())
                && campaign.get("majorId").getAsInt() == poi.get("majorId").getAsInt()
                && campaign.get("minorId").getAsInt() == poi.get("minorId").getAsInt();
    }

    public JsonObject userData(String uniqueId) {
        return userData.get(uniqueId);
    }

    public String token(String uniqueId) {
        return tokens.get(uniqueId);
    }

    public String device(String uniqueId) {
        return devices.get(uniqueId);
    }
}
