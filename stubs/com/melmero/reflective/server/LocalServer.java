// Local replacement of the app's REST server: HTTP transport (JDK HttpServer), routing, auth and the media host.
package com.melmero.reflective.server;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves http://127.0.0.1:&lt;port&gt;/api/&lt;function&gt; (server.md §1-§4) and http://127.0.0.1:&lt;port&gt;/media/&lt;file&gt;
 * (with HTTP ranges). Start it with {@link #start(int)} or from the command line: {@code LocalServer [port [mediaDir]]}.
 */
public class LocalServer {
    public static final int DEFAULT_PORT = 8765;

    // Booleans go out as 1/0: the client's cache writes values into SQLite columns compared with "= 1".
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Boolean.class, BoolAdapter.INSTANCE)
            .registerTypeAdapter(boolean.class, BoolAdapter.INSTANCE)
            .create();

    interface Fn {
        Object call(Req r) throws Exception;
    }

    private final State mState;
    private final Map<String, Fn> mFunctions = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private LocalServer(int port, Path mediaDir) throws IOException {
        mState = new State("http://127.0.0.1:" + port, mediaDir != null ? Files.createDirectories(mediaDir)
                : Files.createTempDirectory("reflective-media"));
        // geocoding answers from the place list the Places stand-in ships (City.name = the place's locality)
        for (Place place : Places.loadPlaceList()) {
            mState.places.add(new State.Place(place.getId(), place.getLocality(), place.getCountryName(), place.getCountryCode(),
                    place.getLatLng().latitude, place.getLatLng().longitude));
        }
        new UserApi(mState).register(mFunctions);
        new RayApi(mState).register(mFunctions);
        new ChatApi(mState).register(mFunctions);
        mFunctions.put("", r -> State.map("time", State.now()));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api", this::handleApi);
        mServer.createContext("/media/", this::handleMedia);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port, null);
    }

    public static LocalServer start(int port, Path mediaDir) throws IOException {
        return new LocalServer(port, mediaDir);
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public State state() {
        return mState;
    }

    public String baseUrl() {
        return mState.baseUrl;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LocalServer server = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Local REST server at " + server.baseUrl() + "/api, media in " + server.mState.mediaDir);
        Thread.currentThread().join();
    }

    /** An API error as the client reads it: {name, message, code, status, type} with an HTTP status. */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, String message) {
            this(status, message, 0);
        }

        ApiError(int status, String message, int code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its parameters (query, form or multipart text parts), uploaded files and the signed-in user. */
    static class Req {
        final String function;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Path> files = new HashMap<>();
        State.User user;
        String token;

        Req(String function) {
            this.function = function;
        }

        boolean has(String key) {
            return p.containsKey(key);
        }

        String s(String key) {
            String value = p.get(key);
            return value == null ? "" : value;
        }

        int i(String key) {
            return (int) d(key, 0);
        }

        double d(String key, double def) {
            try {
                return Double.parseDouble(s(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean b(String key) {
            String value = s(key).trim();
            return value.equals("1") || value.equalsIgnoreCase("true");
        }

        JsonArray json(String key) {
            try {
                JsonElement element = JsonParser.parseString(s(key));
                return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
            } catch (Exception e) {
                return new JsonArray();
            }
        }

        /** Sets the target's public fields from the form model "Prefix[field]" (ids, owners and creation time excepted). */
        void assign(Object target, String prefix) {
            try {
                for (Field field : target.getClass().getFields()) {
                    String key = prefix + "[" + field.getName() + "]";
                    int modifiers = field.getModifiers();
                    if (!has(key) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers)
                            || field.getName().equals("id") || field.getName().equals("creator_id") || field.getName().equals("created_at")) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(target, i(key));
                    } else if (type == long.class) {
                        field.setLong(target, (long) d(key, 0));
                    } else if (type == double.class) {
                        field.setDouble(target, d(key, 0));
                    } else if (type == boolean.class) {
                        field.setBoolean(target, b(key));
                    } else if (type == String.class) {
                        field.set(target, s(key));
                    } else if (type == JsonArray.class) {
                        field.set(target, json(key));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        State.User user() {
            if (user == null) {
                throw new ApiError(401, "Your request was made with invalid credentials.");
            }
            return user;
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        int status = 200;
        String json;
        try {
            String path = exchange.getRequestURI().getPath();
            Req req = new Req(path.length() > 5 ? path.substring(5) : "");
            parseParams(exchange, req);
            if (mState.maintenance != null) {
                throw new ApiError(503, mState.maintenance);
            }
            Fn fn = mFunctions.get(req.function);
            if (fn == null) {
                throw new ApiError(404, "Unable to resolve the request \"" + req.function + "\".");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (mState) {
                if (auth != null && auth.startsWith("Bearer ")) {
                    req.token = auth.substring(7).trim();
                    req.user = mState.userByToken(req.token); // unknown: 401 from Req.user() where a user is needed
                }
                // device_id names the caller's own device, except in user-request-location (the other user's)
                if (req.user != null && !req.s("device_id").isEmpty() && !req.function.equals("user-request-location")) {
                    mState.attachDevice(req.s("device_id"), req.user.id);
                }
                Object result = fn.call(req);
                json = GSON.toJson(result == null ? new LinkedHashMap<>() : result); // entities are read under the lock
                if (mState.versionCheck != 0 && json.startsWith("{")) {
                    JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                    o.addProperty("_version_check", mState.versionCheck);
                    o.addProperty("_version_check_info", mState.versionCheckInfo);
                    json = GSON.toJson(o);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            Map<String, Object> error = errorBody(e.status, e.getMessage(), e.code);
            if (e.status == 503) {
                error.put("info", e.getMessage()); // the app shows it in its maintenance dialog
            }
            json = GSON.toJson(error);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            json = GSON.toJson(errorBody(500, e.toString(), 0));
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, Object> errorBody(int status, String message, int code) {
        String name = status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : status == 422 ? "Data Validation Failed"
                : status == 403 ? "Forbidden" : status == 400 ? "Bad Request" : status == 503 ? "Service Unavailable"
                : "Internal Server Error";
        return State.map("name", name, "message", message, "code", code, "status", status, "type", "yii\\web\\HttpException");
    }

    private void parseParams(HttpExchange exchange, Req req) throws IOException {
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), req.p);
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            return;
        }
        byte[] body;
        try (InputStream is = exchange.getRequestBody()) {
            body = is.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            parseMultipart(body, boundary, req);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.p);
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> out) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // Parts are "--B\r\n<headers>\r\n\r\n<content>\r\n", closed by "--B--".
    private void parseMultipart(byte[] body, String boundary, Req req) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersAt = indexOf(body, headerEnd, start);
            if (headersAt > 0 && headersAt < next) {
                String headers = new String(body, start, headersAt - start, StandardCharsets.UTF_8);
                int contentStart = headersAt + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (name != null && fileName != null) {
                    Path file = Files.createTempFile(mState.mediaDir, "upload-", ".tmp");
                    try (OutputStream os = Files.newOutputStream(file)) {
                        os.write(body, contentStart, contentEnd - contentStart);
                    }
                    req.p.put(name, fileName);
                    req.files.put(name, file);
                } else if (name != null) {
                    req.p.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int at = headers.indexOf(";" + key);
        if (at < 0) {
            return null;
        }
        at += key.length() + 1;
        return headers.substring(at, headers.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // GET/HEAD /media/<file>, with "Range: bytes=a-b" answered 206.
    private void handleMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        Path file = mState.mediaFile(name);
        if (file == null) {
            byte[] body = GSON.toJson(errorBody(404, "File not found.", 0)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
            return;
        }
        long size = Files.size(file);
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).trim().split("-", -1);
            try {
                if (parts[0].isEmpty()) {
                    from = Math.max(0, size - Long.parseLong(parts[1]));
                } else {
                    from = Long.parseLong(parts[0]);
                    if (!parts[1].isEmpty()) {
                        to = Math.min(to, Long.parseLong(parts[1]));
                    }
                }
                status = 206;
            } catch (NumberFormatException ignored) {
                from = 0;
            }
            if (status == 206 && from >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
        }
        long length = Math.max(0, to - from + 1);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (status == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : (length == 0 ? -1 : length));
        if (head || length == 0) {
            exchange.close();
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r"); OutputStream os = exchange.getResponseBody()) {
            raf.seek(from);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int count = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) {
                    break;
                }
                os.write(buffer, 0, count);
                left -= count;
            }
        } catch (IOException ignored) {
            // the player closed the stream early
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "webm":
                return "video/webm";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/wav";
            case "json":
                return "application/json";
            case "txt":
                return "text/plain; charset=UTF-8";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    private static final class BoolAdapter extends TypeAdapter<Boolean> {
        static final BoolAdapter INSTANCE = new BoolAdapter();

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value ? 1 : 0);
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            if (in.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
                return in.nextBoolean();
            }
            String text = in.nextString();
            return text.equals("1") || text.equalsIgnoreCase("true");
        }
    }
}
