/*
 * Stand-in for the maker's servers, which can't be had: the app server (GET /read/activation),
 * the SDK cloud (licence, login, recognition, books, pay, log, feedback, config) and the
 * third-party page-audio API. Listens on 127.0.0.1 with a free port and answers from the
 * catalogue under stubs/catalogue. Licence and login always refuse; orders stay unpaid until test
 * code calls markPaid.
 */
package com.dravaren.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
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

import javax.imageio.ImageIO;

public class StubServer {
    private static final String TAG = "StubServer";

    static final int CODE_OK = 0;
    /** App server success (HttpResult returncode). */
    static final int RETURN_OK = 10000;
    static final int RETURN_UNKNOWN_PAPER = 10001;
    static final int CODE_NOT_FOUND = 1;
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
    public static StubServer start() {
        try {
            StubServer server = new StubServer(new File("stubs/catalogue"));
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    /** The image of the last feedback upload, or null. Only test code calls this. */
    public byte[] lastFeedbackImage() {
        synchronized (mFeedbackImages) {
            return mFeedbackImages.isEmpty() ? null : mFeedbackImages.get(mFeedbackImages.size() - 1);
        }
    }

    /**
     * The next request whose path contains pathPart fails with the given code. Failure codes only:
     * a success code (the SDK's or the app server's) throws, so no caller can make a refusal succeed.
     */
    public void failNext(String pathPart, int code) {
        if (code == CODE_OK || code == RETURN_OK) {
            throw new IllegalArgumentException("failNext takes failure codes only, not " + code);
        }
        synchronized (mFailNext) {
            mFailNext.put(pathPart, code);
        }
    }

    /** Runs the server alone (from the project folder): prints its base URL. */
    public static void main(String[] args) {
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
        route("/sdk/license", Envelope.SDK, r -> license(r.param("activeCode")));
        route("/sdk/login", Envelope.SDK, r -> {
            throw new Refusal(CODE_LICENSE_EXPIRED, "授权已过期");
        });
        route("/sdk/recognize", Envelope.SDK, this::recognize);
        route("/sdk/book/info", Envelope.SDK, this::bookInfo);
        route("/sdk/book/finger", Envelope.SDK, this::fingerData);
        route("/sdk/book/repo/list", Envelope.SDK, r -> repos(book(r.intParam("bookId"))));
        route("/sdk/book/repo/update", Envelope.SDK, r -> {
            // named by the repo's own book id: the paper book that lists the repo keeps the choice
            int bookId = r.intParam("bookId");
            int repoId = r.intParam("repoId");
            for (Catalogue.Book book : mCatalogue.mBooks.values()) {
                for (JsonElement repo : repos(book)) {
                    JsonObject bean = repo.getAsJsonObject();
                    if (bean.get("id").getAsInt() == repoId && bean.get("bookId").getAsInt() == bookId) {
                        mRepoChoices.put(book.id(), repoId);
                        return null;
                    }
                }
            }
            throw new Refusal(CODE_NOT_FOUND, "no such repo");
        });
        route("/sdk/book/reason", Envelope.SDK, r -> {
            mSaveReasons.add(new String[]{r.param("isbn"), r.param("reason")});
            return new JsonObject();
        });
        route("/sdk/feedback", Envelope.SDK, r -> {
            mFeedbackImages.add(r.file("image"));
            return null;
        });
        route("/sdk/device/config", Envelope.SDK, r -> mCatalogue.mRoot.get("deviceConfig"));
        route("/log/upload", Envelope.SDK, r -> {
            if (r.parts.isEmpty()) {
                throw new Refusal(CODE_BAD_REQUEST, "no log file");
            }
            for (Part part : r.parts) {
                mLogFiles.put(part.fileName != null ? part.fileName : part.name, part.content);
            }
            return null;
        });
        route("/pay/activation/info", Envelope.SDK, r -> mCatalogue.mRoot.get("activation"));
        route("/pay/goods/info", Envelope.SDK, r -> mCatalogue.mRoot.get("goods"));
        route("/pay/order/create", Envelope.SDK, r -> {
            JsonObject goods = mCatalogue.mRoot.getAsJsonObject("goods");
            if (goods.get("id").getAsLong() != Long.parseLong(r.param("goodsId"))) {
                throw new Refusal(CODE_NOT_FOUND, "no such goods");
            }
            JsonObject order = new JsonObject();
            order.addProperty("orderId", "ORDER" + mOrderSeq.incrementAndGet());
            order.add("price", goods.get("price"));
            order.addProperty("result", ORDER_UNPAID);
            mOrders.put(order.get("orderId").getAsString(), order);
            JsonObject answer = new JsonObject();
            answer.add("orderId", order.get("orderId"));
            answer.add("price", order.get("price"));
            return answer;
        });
        route("/pay/order/state", Envelope.SDK, r -> {
            JsonObject state = new JsonObject();
            state.add("result", order(r.param("orderId")).get("result"));
            return state;
        });
        route("/pay/wechat/scan", Envelope.SDK, r -> {
            String orderId = r.param("orderId");
            order(orderId);
            JsonObject back = new JsonObject();
            back.addProperty("code_url", baseUrl() + "pay/wechat/qr/" + orderId);
            JsonObject answer = new JsonObject();
            answer.add("weChatPayBack", back);
            return answer;
        });
        route("/pay/alipay/scan", Envelope.SDK, r -> {
            String orderId = r.param("orderId");
            order(orderId);
            JsonObject answer = new JsonObject();
            // The aliPayBack link likewise points at this server's own pay/alipay/qr path, not at
            // a QR payment link issued by Alipay's precreate call.
            answer.addProperty("aliPayBack", baseUrl() + "pay/alipay/qr/" + orderId);
            return answer;
        });
        route("/pay/wechat/app", Envelope.SDK, r -> {
            String orderId = r.param("orderId");
            order(orderId);
            JsonObject back = new JsonObject();
            // The appId and partnerId are the fixed text stub. The nonceStr is derived from the
            // order id instead of being random, and the sign is only an MD5 of prepay plus the
            // order id. WeChat Pay instead signs these fields with the merchant's key, so no real
            // WeChat client would accept this payment request.
            back.addProperty("appId", "stub");
            back.addProperty("partnerId", "stub");
            back.addProperty("prepayId", "prepay" + orderId);
            back.addProperty("package", "Sign=WXPay");
            back.addProperty("nonceStr", Catalogue.md5(orderId.getBytes(StandardCharsets.UTF_8)));
            back.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            back.addProperty("sign", Catalogue.md5(("prepay" + orderId).getBytes(StandardCharsets.UTF_8)));
            JsonObject answer = new JsonObject();
            answer.add("weChatPayBack", back);
            return answer;
        });
        route("/pay/alipay/app", Envelope.SDK, r -> {
            String orderId = r.param("orderId");
            JsonObject order = order(orderId);
            JsonObject answer = new JsonObject();
            // The order string carries only app_id, method, out_trade_no and total_amount, with
            // sign=stub. A real Alipay app-payment string also carries biz_content, charset,
            // timestamp and version, and an RSA signature over them.
            answer.addProperty("aliPayBack", "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + orderId
                    + "&total_amount=" + order.get("price").getAsString() + "&sign=stub");
            return answer;
        });
        route("/page/audio", Envelope.INFO, r -> {
            // the album is a book's id at a provider, in the book's extraData
            String albumId = r.param("albumId");
            String track = "track" + r.intParam("pageIndex") + ".mp3";
            for (Catalogue.Book book : mCatalogue.mBooks.values()) {
                String extra = book.info.get("extraData").getAsString();
                if (extra.isEmpty() || !new File(book.dir, track).exists()) {
                    continue;
                }
                for (JsonElement provider : JsonParser.parseString(extra).getAsJsonObject().getAsJsonArray("providers")) {
                    if (albumId.equals(provider.getAsJsonObject().get("bookId").getAsString())) {
                        JsonObject info = new JsonObject();
                        info.addProperty("audioUrl", baseUrl() + "res/" + book.id() + "/" + track);
                        return info;
                    }
                }
            }
            throw new Refusal(CODE_NOT_FOUND, "no audio");
        });
    }

    private Catalogue.Book book(int bookId) throws Refusal {
        Catalogue.Book book = mCatalogue.mBooks.get(bookId);
        if (book == null) {
            throw new Refusal(CODE_NOT_FOUND, "no such book");
        }
        return book;
    }

    /** The book of a request that names it by bookId and securityId. */
    private Catalogue.Book securedBook(Request r) throws Refusal {
        Catalogue.Book book = book(r.intParam("bookId"));
        if (book.securityId() != r.intParam("securityId")) {
            throw new Refusal(CODE_NOT_FOUND, "no such book");
        }
        return book;
    }

    /** The book's repos, each with its own book id: a resource of its own, else the book's. */
    private JsonArray repos(Catalogue.Book book) {
        JsonArray repos = new JsonArray();
        for (JsonElement repo : book.info.getAsJsonArray("repos")) {
            JsonObject copy = repo.getAsJsonObject().deepCopy();
            if (!copy.has("bookId")) {
                copy.addProperty("bookId", book.id());
            }
            repos.add(copy);
        }
        return repos;
    }

    /** The repo chosen for the book, else its first one. */
    private JsonObject currentRepo(Catalogue.Book book) {
        JsonArray repos = repos(book);
        Integer chosen = mRepoChoices.get(book.id());
        for (JsonElement repo : repos) {
            if (chosen != null && repo.getAsJsonObject().get("id").getAsInt() == chosen) {
                return repo.getAsJsonObject();
            }
        }
        return repos.get(0).getAsJsonObject();
    }

    /** The first page's image; none for a resource book, which has no pages of its own. */
    private String coverUrl(Catalogue.Book book) {
        if (book.pages.isEmpty()) {
            return "";
        }
        return baseUrl() + "res/" + book.id() + "/" + book.pages.get(0).info.get("image").getAsString();
    }

    private JsonObject bookBean(Catalogue.Book book) {
        JsonObject bean = new JsonObject();
        bean.addProperty("bookId", book.id());
        bean.addProperty("securityId", book.securityId());
        bean.addProperty("bookName", book.info.get("name").getAsString());
        bean.addProperty("author", book.info.get("author").getAsString());
        bean.addProperty("publisher", book.info.get("publisher").getAsString());
        bean.addProperty("thumbnailCoverImage", coverUrl(book));
        bean.addProperty("extraData", book.info.get("extraData").getAsString());
        bean.addProperty("resourceType", book.info.get("resourceType").getAsInt());
        bean.add("currentRepo", currentRepo(book));
        return bean;
    }

    private JsonObject bookInfo(Request r) throws Exception {
        Catalogue.Book book = securedBook(r);
        JsonObject info = new JsonObject();
        info.addProperty("bookId", book.id());
        info.addProperty("name", book.info.get("name").getAsString());
        info.addProperty("author", book.info.get("author").getAsString());
        info.addProperty("publisher", book.info.get("publisher").getAsString());
        info.addProperty("thumbnailCoverImage", coverUrl(book));
        info.addProperty("timestamp", book.info.get("timestamp").getAsLong());
        info.addProperty("resUrl", baseUrl() + "res/" + book.id() + ".zip");
        info.addProperty("resMd5", Catalogue.md5(Catalogue.zipPack(book)));
        return info;
    }

    /** The pack's finger config; a book without one has no pages. */
    private JsonObject fingerData(Request r) throws Exception {
        Catalogue.Book book = securedBook(r);
        File config = new File(book.dir, "pack/finger_config.json");
        if (config.exists()) {
            return Catalogue.readJson(config);
        }
        JsonObject empty = new JsonObject();
        empty.addProperty("timestamp", book.info.get("timestamp").getAsLong());
        empty.add("pages", new JsonArray());
        return empty;
    }

    /**
     * A JPEG frame of width x height: brs (type bit 1) names the catalogue page it shows, fds
     * (bit 2) the fingertip. Refused with 10007 when the page is asked for, not found, and no
     * fingertip is.
     */
    private JsonObject recognize(Request r) throws Refusal, IOException {
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(r.file("image")));
        int width = r.intParam("width");
        int height = r.intParam("height");
        int type = r.intParam("type");
        if (jpeg == null || jpeg.getWidth() != width || jpeg.getHeight() != height) {
            throw new Refusal(CODE_BAD_REQUEST, "frame is not a width x height JPEG");
        }
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image[y * width + x] = (byte) Catalogue.luma(jpeg.getRGB(x, y));
            }
        }
        JsonObject answer = new JsonObject();
        boolean found = false;
        if ((type & 2) != 0) {
            List<int[]> tips = Catalogue.fingertips(image, width, height);
            JsonObject fds = new JsonObject();
            fds.addProperty("code", tips.size() == 1 ? CODE_OK : tips.isEmpty() ? CODE_NO_FINGER : CODE_MANY_FINGERS);
            fds.addProperty("msg", tips.size() == 1 ? "" : tips.isEmpty() ? "no finger" : "several fingers");
            if (tips.size() == 1) {
                JsonObject point = new JsonObject();
                point.addProperty("x", tips.get(0)[0]);
                point.addProperty("y", tips.get(0)[1]);
                JsonArray points = new JsonArray();
                points.add(point);
                JsonObject data = new JsonObject();
                data.add("points", points);
                fds.add("data", data);
                found = true;
            }
            answer.add("fds", fds);
        }
        if ((type & 1) != 0) {
            Catalogue.Match match = mCatalogue.recognize(image, width, height);
            JsonObject brs = new JsonObject();
            brs.addProperty("code", match != null ? CODE_OK : CODE_NOT_RECOGNIZED);
            brs.addProperty("msg", match != null ? "" : "not recognized");
            if (match != null) {
                JsonObject page = new JsonObject();
                page.addProperty("pageId", match.page.info.get("pageId").getAsInt());
                page.addProperty("type", match.page.info.get("type").getAsInt());
                page.addProperty("physicalIndex", match.page.info.get("physicalIndex").getAsInt());
                JsonArray similar = new JsonArray();
                for (Catalogue.Book book : match.similar) {
                    JsonObject bean = new JsonObject();
                    bean.addProperty("bookId", book.id());
                    similar.add(bean);
                }
                JsonObject data = new JsonObject();
                data.add("book", bookBean(match.book));
                data.add("page", page);
                data.add("similarBooks", similar);
                data.addProperty("locInfo", Catalogue.locInfo(match.page, width, height));
                brs.add("data", data);
            } else if (!found) {
                throw new Refusal(CODE_NOT_RECOGNIZED, "not recognized");
            }
            answer.add("brs", brs);
        }
        return answer;
    }

    /** Licence by activation code always refuses: unknown, over its limit, or failed. */
    private Object license(String activeCode) throws Refusal {
        JsonObject codes = mCatalogue.mRoot.getAsJsonObject("activationCodes");
        if (!codes.has(activeCode)) {
            throw new Refusal(CODE_ACTIVE_INVALID, "激活码无效");
        }
        if ("limit".equals(codes.get(activeCode).getAsString())) {
            throw new Refusal(CODE_ACTIVE_LIMIT, "激活码激活次数已达上限");
        }
        throw new Refusal(CODE_ACTIVE_FAILED, "激活失败");
    }

    private JsonObject order(String orderId) throws Refusal {
        JsonObject order = mOrders.get(orderId);
        if (order == null) {
            throw new Refusal(CODE_NOT_FOUND, "no such order");
        }
        return order;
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
                data = route.handler.handle(readRequest(exchange));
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

    private static Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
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
