package com.dravaren.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's servers, which can't be had: the app server (GET /read/activation),
 * the SDK cloud (licence, login, recognition, books, pay, log, feedback, config) and the
 * third-party page-audio API. Listens on 127.0.0.1 with a free port and answers from the
 * catalogue under stubs/catalogue. Licence and login always refuse; orders stay unpaid until test
 * code calls markPaid.
 */
public class StubServer {
    private static final String TAG = "StubServer";

    static final int CODE_OK = 0;
    /** App server success (HttpResult returncode). */
    static final int RETURN_OK = 10000;
    static final int RETURN_UNKNOWN_PAPER = 10001;
    static final int CODE_NO_BOOK = 1;
    static final int CODE_BAD_REQUEST = 400;
    static final int CODE_LICENSE_EXPIRED = 311;
    static final int CODE_ACTIVE_INVALID = 70001;
    static final int CODE_ACTIVE_LIMIT = 70002;
    static final int CODE_ACTIVE_FAILED = 70003;
    static final int CODE_NOT_RECOGNIZED = 10007;
    static final int CODE_NO_FINGER = 1;
    static final int CODE_MANY_FINGERS = 2;
    static final String ORDER_UNPAID = "NO_SHIPPED";
    static final String ORDER_PAID = "DELIVER";

    /** The three answer shapes: SDK cloud, app server (HttpResult), third-party audio API. */
    private enum Envelope { SDK, APP, INFO }

    private interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        Envelope envelope;
        Handler handler;
    }

    /** A refusal: the envelope carries this code and message. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /** Query, form, multipart and JSON-body fields alike, by name. */
    private static class Request {
        String path;
        Map<String, String> params = new HashMap<>();
        List<Part> parts = new ArrayList<>();

        byte[] file(String name) throws Refusal {
            for (Part part : parts) {
                if (part.name.equals(name)) {
                    return part.content;
                }
            }
            throw new Refusal(CODE_BAD_REQUEST, "missing " + name);
        }

        String param(String name) throws Refusal {
            String value = params.get(name);
            if (value == null) {
                throw new Refusal(CODE_BAD_REQUEST, "missing " + name);
            }
            return value;
        }

        int intParam(String name) throws Refusal {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                throw new Refusal(CODE_BAD_REQUEST, "bad " + name);
            }
        }
    }

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer mServer;
    private final Catalogue mCatalogue;
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Map<String, Integer> mFailNext = new LinkedHashMap<>();
    private final Map<String, JsonObject> mOrders = new ConcurrentHashMap<>();
    private final AtomicInteger mOrderSeq = new AtomicInteger(1000);
    /** Chosen repo of each book (updateBookRepo). */
    private final Map<Integer, Integer> mRepoChoices = new ConcurrentHashMap<>();
    final List<String[]> mSaveReasons = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> mFeedbackImages = Collections.synchronizedList(new ArrayList<>());
    final Map<String, byte[]> mLogFiles = new ConcurrentHashMap<>();

    private StubServer(File catalogueDir) throws IOException {
        mCatalogue = new Catalogue(catalogueDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::serve);
        addRoutes();
    }

    /** Starts a server on a free port of 127.0.0.1, reading stubs/catalogue. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(new File("stubs/catalogue"));
        server.mServer.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Marks an order paid. Only test code calls this. */
    public void markPaid(String orderId) {
        JsonObject order = mOrders.get(orderId);
        if (order != null) {
            order.addProperty("result", ORDER_PAID);
        }
    }

    /** The next request whose path contains pathPart answers the given code. */
    public void failNext(String pathPart, int code) {
        synchronized (mFailNext) {
            mFailNext.put(pathPart, code);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println(server.baseUrl());
    }

    private void route(String path, Envelope envelope, Handler handler) {
        Route route = new Route();
        route.envelope = envelope;
        route.handler = handler;
        mRoutes.put(path, route);
    }

    private void addRoutes() {
        route("/read/activation", Envelope.APP, r -> {
            JsonObject codes = mCatalogue.mRoot.getAsJsonObject("paperCodes");
            String code = r.param("code");
            if (!codes.has(code)) {
                throw new Refusal(RETURN_UNKNOWN_PAPER, "无效的二维码");
            }
            return codes.get(code).getAsString();
        });
        route("/page/audio", Envelope.INFO, r -> {
            for (Catalogue.Book book : mCatalogue.mBooks.values()) {
                String extra = book.info.get("extraData").getAsString();
                if (extra.contains("\"" + r.param("albumId") + "\"")) {
                    String track = "track" + r.intParam("pageIndex") + ".mp3";
                    if (new File(book.dir, track).exists()) {
                        JsonObject info = new JsonObject();
                        info.addProperty("audioUrl", baseUrl() + "res/" + book.id() + "/" + track);
                        return info;
                    }
                }
            }
            throw new Refusal(CODE_NO_BOOK, "no audio");
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/res/")) {
                serveResource(exchange, path.substring("/res/".length()));
                return;
            }
            Route route = mRoutes.get(path);
            if (route == null) {
                send(exchange, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Integer failCode = takeFailNext(path);
            Object data = null;
            int code = route.envelope == Envelope.APP ? RETURN_OK : CODE_OK;
            String msg = "ok";
            try {
                if (failCode != null) {
                    throw new Refusal(failCode, "failed on request");
                }
                data = route.handler.handle(readRequest(exchange, path));
            } catch (Refusal refusal) {
                code = refusal.code;
                msg = refusal.getMessage();
            }
            JsonObject answer = new JsonObject();
            answer.addProperty(route.envelope == Envelope.APP ? "returncode" : "code", code);
            answer.addProperty(route.envelope == Envelope.APP ? "message" : "msg", msg);
            answer.add(route.envelope == Envelope.INFO ? "info" : "data", mGson.toJsonTree(data));
            send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Integer takeFailNext(String path) {
        synchronized (mFailNext) {
            for (String part : mFailNext.keySet()) {
                if (path.contains(part)) {
                    return mFailNext.remove(part);
                }
            }
        }
        return null;
    }

    /** res/BOOKID.zip is the book's audio pack; res/BOOKID/FILE a file of the book's folder. */
    private void serveResource(HttpExchange exchange, String name) throws IOException {
        String[] parts = name.split("/", 2);
        Catalogue.Book book = null;
        try {
            book = mCatalogue.mBooks.get(Integer.parseInt(parts[0].replace(".zip", "")));
        } catch (NumberFormatException e) {
            // not a book: 404 below
        }
        if (book != null && parts.length == 1 && parts[0].endsWith(".zip")) {
            send(exchange, 200, "application/zip", Catalogue.zipPack(book));
            return;
        }
        File file = book == null || parts.length < 2 ? null : new File(book.dir, parts[1]);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(book.dir.getCanonicalPath())) {
            send(exchange, 404, "text/plain", name.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request readRequest(HttpExchange exchange, String path) throws IOException {
        Request request = new Request();
        request.path = path;
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            body = bytes.toByteArray();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return request;
        }
        if (type.startsWith("multipart/")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (boundary.find()) {
                parseMultipart(body, boundary.group(1), request);
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        } else if (type.contains("json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
                    JsonElement value = field.getValue();
                    request.params.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Every part is kept; parts without a file name are also text fields. */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, headersEnd + headerEnd.length);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + headerEnd.length, next - 2);
            String name = find(headers, "\\bname=\"([^\"]*)\"");
            String fileName = find(headers, "filename=\"([^\"]*)\"");
            Part part = new Part();
            part.name = name;
            part.fileName = fileName;
            part.content = content;
            request.parts.add(part);
            if (fileName == null) {
                request.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
