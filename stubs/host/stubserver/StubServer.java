// Stands in for the servers the app names: search suggestions, the YouTube Data API search, the
// video info service, the watch page the stream extractor reads, the stream media, the sample
// video and the thumbnails. It answers from stubs/data over HTTPS on 443 and HTTP on 80 of this
// machine; stubs/hosts points the JVM's resolver for those host names at 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The path of MyTubePlayer.sampleVideoUrl on storage.googleapis.com. */
    static final String SAMPLE_PATH = "/exoplayer-test-media-1/gen-3/screens/dash-vod-single-segment/video-avc-baseline-480.mp4";

    private static final Path STUBS = Paths.get("stubs");
    private static final Path DATA = STUBS.resolve("data");
    private static final char[] STORE_PASSWORD = "stubpass".toCharArray();
    // Robolectric loads this class once per sandbox, next to the copy the plain class loader may
    // hold; the running flag and the key set live in the system properties so every copy sees the
    // one server and the one set it reads.
    private static final String RUNNING = "stubserver.running";
    private static final String KEYS = "stubserver.acceptedKeys";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Map<String, JsonObject> catalog = new LinkedHashMap<>();

    private StubServer() {
    }

    /** Starts both servers once per JVM; later calls do nothing. */
    public static synchronized void start() {
        acceptedKeys();
        if (System.getProperty(RUNNING) == null) {
            try {
                startServers();
            } catch (IOException e) {
                throw new UncheckedIOException("the stand-in server did not start: it needs stubs/ in the working directory and ports 443 and 80 free", e);
            }
            System.setProperty(RUNNING, "true");
        }
    }

    private static void startServers() throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA.resolve("catalog.json"))) {
            for (JsonElement video : new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("videos")) {
                catalog.put(text(video.getAsJsonObject(), "id"), video.getAsJsonObject());
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        HttpServer http;
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stubserver");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    /** The API keys the search API accepts, first read from stubs/data/api_keys.txt; mutable. */
    @SuppressWarnings("unchecked")
    public static Set<String> acceptedKeys() {
        return (Set<String>) System.getProperties().computeIfAbsent(KEYS, name -> {
            Set<String> keys = ConcurrentHashMap.newKeySet();
            try {
                for (String line : Files.readAllLines(DATA.resolve("api_keys.txt"))) {
                    if (!line.trim().isEmpty()) {
                        keys.add(line.trim());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return keys;
        });
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(STUBS.resolve("keystore.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            // Sets up the TLS engine's tables now, with the providers of this moment: a Robolectric
            // sandbox that starts later puts Conscrypt first, and the JDK's engine cannot set them
            // up through it.
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            JsonObject video = catalog.get(String.valueOf(params.get("v")));
            if (path.equals("/complete/search")) {
                suggestions(exchange, params.getOrDefault("q", ""));
            } else if (path.equals("/youtube/v3/search")) {
                search(exchange, params);
            } else if (path.equals("/video_info") && video != null) {
                sendJson(exchange, 200, videoInfo(video));
            } else if (path.equals("/watch") && video != null) {
                sendJson(exchange, 200, watch(video));
            } else if (path.equals("/videoplayback") && video != null && hasItag(video, params.get("itag"))) {
                sendMedia(exchange, DATA.resolve("video.mp4"), "video/mp4");
            } else if (path.equals(SAMPLE_PATH)) {
                sendMedia(exchange, DATA.resolve("video.mp4"), "video/mp4");
            } else if (path.startsWith("/thumb/") && path.endsWith(".png")
                    && catalog.containsKey(path.substring(7, path.length() - 4))) {
                sendMedia(exchange, DATA.resolve("thumb.png"), "image/png");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** JSONP on one line: [query, [[title], ...], {}] with the catalog titles containing the query. */
    private static void suggestions(HttpExchange exchange, String query) throws IOException {
        JsonArray titles = new JsonArray();
        for (JsonObject video : catalog.values()) {
            if (contains(text(video, "title"), query)) {
                JsonArray suggestion = new JsonArray();
                suggestion.add(video.get("title"));
                titles.add(suggestion);
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(new JsonPrimitive(query));
        answer.add(titles);
        answer.add(new JsonObject());
        send(exchange, 200, "text/javascript; charset=UTF-8", "suggestions(" + GSON.toJson(answer) + ")");
    }

    /** A search list response of the catalog videos whose title or description contains q. */
    private static void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("key");
        if (key == null || !acceptedKeys().contains(key)) {
            apiError(exchange, "usageLimits", "keyInvalid", "API key not valid. Please pass a valid API key.");
            return;
        }
        if (params.get("part") == null) {
            apiError(exchange, "global", "required", "Required parameter: part");
            return;
        }
        int maxResults;
        try {
            maxResults = Integer.parseInt(params.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException e) {
            maxResults = -1;
        }
        if (maxResults < 0 || maxResults > 50) {
            apiError(exchange, "youtube.parameter", "invalidParameter", "Invalid value for maxResults");
            return;
        }
        String query = params.getOrDefault("q", "");
        String type = params.get("type");
        JsonArray items = new JsonArray();
        // Matches are case-insensitive substrings of title or description, returned in catalog
        // order. The YouTube Data API instead ranks its own index by relevance or by the order
        // parameter, and this stub ignores order and pageToken.
        for (JsonObject video : catalog.values()) {
            // A type that does not name video ends the loop before any item. The YouTube Data API
            // returns channels or playlists for those types.
            if (items.size() == maxResults || (type != null && !type.contains("video"))) {
                break;
            }
            if (!contains(text(video, "title"), query) && !contains(text(video, "description"), query)) {
                continue;
            }
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.add("videoId", video.get("id"));
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", thumbnailUrl(video));
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumbnail);
            // The snippet has no channelId or channelTitle, and thumbnails carries only default,
            // while the YouTube Data API also sends those fields and medium and high thumbnails.
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", Instant.ofEpochMilli(video.get("published").getAsLong()).toString());
            snippet.add("title", video.get("title"));
            snippet.add("description", video.get("description"));
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        // The response holds only kind and items. The YouTube Data API also sends etag, pageInfo
        // and, when more results exist, nextPageToken, so a client reading those finds them absent
        // here.
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#searchListResponse");
        response.add("items", items);
        sendJson(exchange, 200, response);
    }

    /** The API's JSON error form, which makes the client library raise an IOException. */
    private static void apiError(HttpExchange exchange, String domain, String reason, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("domain", domain);
        error.addProperty("reason", reason);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("code", 400);
        body.addProperty("message", message);
        body.add("errors", errors);
        JsonObject response = new JsonObject();
        response.add("error", body);
        sendJson(exchange, 400, response);
    }

    private static JsonObject videoInfo(JsonObject video) {
        JsonArray related = new JsonArray();
        for (JsonElement element : video.getAsJsonArray("related")) {
            JsonObject other = catalog.get(text(element.getAsJsonObject(), "id"));
            JsonObject entry = new JsonObject();
            entry.add("id", other.get("id"));
            entry.add("title", other.get("title"));
            entry.add("author", other.get("channel"));
            entry.addProperty("short_view_count_text", shortViewCount(other.get("viewCount").getAsLong()));
            entry.addProperty("iurlmq", thumbnailUrl(other));
            if (element.getAsJsonObject().has("list")) {
                entry.add("list", element.getAsJsonObject().get("list"));
            }
            related.add(entry);
        }
        JsonObject author = new JsonObject();
        author.add("name", video.get("channel"));
        JsonObject details = new JsonObject();
        details.addProperty("videoId", text(video, "id"));
        details.addProperty("viewCount", text(video, "viewCount"));
        JsonObject playerResponse = new JsonObject();
        playerResponse.add("videoDetails", details);
        JsonObject info = new JsonObject();
        info.add("id", video.get("id"));
        info.add("title", video.get("title"));
        info.add("author", author);
        info.add("published", video.get("published"));
        info.add("description", video.get("description"));
        info.add("player_response", playerResponse);
        info.add("related_videos", related);
        return info;
    }

    /** The stream list the extractor stand-in reads, each URL served here at /videoplayback. */
    private static JsonObject watch(JsonObject video) {
        JsonArray streams = new JsonArray();
        for (JsonElement element : video.getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.add("itag", stream.get("itag"));
            entry.add("height", stream.get("height"));
            entry.add("audioBitrate", stream.get("audioBitrate"));
            entry.addProperty("url", "http://youtube.com/videoplayback?v=" + text(video, "id") + "&itag=" + text(stream, "itag"));
            streams.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("streams", streams);
        return answer;
    }

    private static boolean hasItag(JsonObject video, String itag) {
        for (JsonElement stream : video.getAsJsonArray("streams")) {
            if (text(stream.getAsJsonObject(), "itag").equals(itag)) {
                return true;
            }
        }
        return false;
    }

    private static String thumbnailUrl(JsonObject video) {
        return "https://api.example/thumb/" + text(video, "id") + ".png";
    }

    /** 950 views, 9.8K views, 98K views, 1.8M views. */
    static String shortViewCount(long views) {
        if (views < 1000) {
            return views + " views";
        }
        double value = views >= 1_000_000 ? views / 1_000_000.0 : views / 1000.0;
        String number = value < 10 ? String.format(Locale.ROOT, "%.1f", Math.floor(value * 10) / 10) : String.valueOf((long) value);
        return number.replace(".0", "") + (views >= 1_000_000 ? "M" : "K") + " views";
    }

    private static void sendMedia(HttpExchange exchange, Path file, String type) throws IOException {
        byte[] data = Files.readAllBytes(file);
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single bytes=first- or bytes=first-last range is honoured. A suffix range such as
        // bytes=-500, or several ranges, gets the whole file with 200, where a server supporting
        // suffix ranges, as HTTP allows, would answer 206 with the last bytes.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "text/plain", "range not satisfiable");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, status, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", GSON.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String text(JsonObject object, String name) {
        return object.get(name).getAsString();
    }
}
