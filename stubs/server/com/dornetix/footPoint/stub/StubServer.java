/*
 * Stand-in for the FootPoint app's backend server. It is NOT part of the app: the real server is
 * not available, so the tests and the local start run this one on this machine's loopback, inside
 * their own JVM (JDK com.sun.net.httpserver, JSON with org.json).
 *
 * The app reaches it through AppPrefs: base URL = System property "footpoint.server" (default
 * http://127.0.0.1:8096) + "/api/", one path per AppPrefs URL constant (versionCheckUrl ->
 * /api/versionCheck, ...). Bodies come as JSON (loopj) or as form fields (okhttp); both are read.
 * Answers are HTTP 200 with a JSON object; a missing or unknown user_access_token gives 401
 * {"status":false,"message":...}; refusals that the app reads in its failure handler give 400
 * {"status":false,"message":...}.
 *
 * It does the work itself: sign-in issues random tokens, users, points, missions done, sign-in
 * days and so on are kept in memory, and the mission authcode is checked the way the app makes it.
 * Its catalogue (categories, vendors, missions, beacons, ads, gifts, coupons, news, pages) is the
 * file catalog.json beside this one (System property "footpoint.catalog").
 */
package com.dornetix.footPoint.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8096";
    public static final String DEFAULT_CATALOG = "stubs/server/com/dornetix/footPoint/stub/catalog.json";
    public static final String DEFAULT_API_KEY = "footpoint-local-key";
    /** Rows per page of the mission history (userMissionList with "page"). */
    public static final int MISSION_PAGE = 10;
    /** Rows per page of the gifts redeemed (userGiftList). */
    public static final int GIFT_PAGE = 10;

    /** One request as the server saw it. */
    public static class LogEntry {
        /** Path after "/api/", e.g. "fbLogin" or "page/about". */
        public final String endpoint;
        public final String method;
        /** The body (JSON or form fields) and query fields, as one object. */
        public final JSONObject params;
        public final int status;
        /** The JSON answer (null for pages and images). */
        public final JSONObject response;
        public final long time;

        LogEntry(String endpoint, String method, JSONObject params, int status, JSONObject response, long time) {
            this.endpoint = endpoint;
            this.method = method;
            this.params = params;
            this.status = status;
            this.response = response;
            this.time = time;
        }

        @Override
        public String toString() {
            return method + " " + endpoint + " " + params + " -> " + status + " " + response;
        }
    }

    /** A refusal: HTTP code and message, answered as {"status":false,"message":...}. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request being handled. */
    private static class Call {
        final JSONObject params;
        final String ip;

        Call(JSONObject params, String ip) {
            this.params = params;
            this.ip = ip;
        }
    }

    private interface Endpoint {
        JSONObject handle(Call c) throws Exception;
    }

    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // State, guarded by "this".
    private JSONObject catalog;
    private int catalogTime;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<LogEntry> log = new ArrayList<>();
    private long clockOffset;
    private int nextUserId;
    private int activations;

    // ---------------------------------------------------------------- life cycle

    /**
     * Starts the server on the host and port of System property "footpoint.server" (default
     * http://127.0.0.1:8096), or returns the one already running in this JVM.
     */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer(System.getProperty("footpoint.server", DEFAULT_SERVER));
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
        }
        return running;
    }

    /** The server running in this JVM, or null. */
    public static synchronized StubServer current() {
        return running;
    }

    private StubServer(String server) throws IOException {
        URI uri = URI.create(server);
        String host = uri.getHost() != null ? uri.getHost() : "127.0.0.1";
        int port = uri.getPort() > 0 ? uri.getPort() : 8096;
        String root = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        baseUrl = root + "/api/";
        registerEndpoints();
        reset();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/api/", this::exchange);
        http.start();
    }

    /** Stops the server; a later start() makes a new one. */
    public void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /** Fresh state: no users, no tokens, empty log, clock back to real time, catalogue reloaded. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        log.clear();
        clockOffset = 0;
        nextUserId = 10001;
        activations = 0;
        catalog = loadCatalog();
        catalogTime = (int) now();
    }

    /** Runs the server until the JVM is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println("stub server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- read access for tests

    /** "http://127.0.0.1:8096/api/" */
    public String baseUrl() {
        return baseUrl;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The user with this Facebook id, or null. */
    public synchronized User user(String fbId) {
        for (User u : users.values()) {
            if (u.fbId.equals(fbId)) {
                return u;
            }
        }
        return null;
    }

    /** The user with this server id, or null. */
    public synchronized User userById(String id) {
        return users.get(id);
    }

    /** The user a token belongs to, or null. */
    public synchronized User userByToken(String token) {
        return tokens.get(token);
    }

    /** Every request since the last reset, oldest first. */
    public synchronized List<LogEntry> log() {
        return new ArrayList<>(log);
    }

    /** The requests to one endpoint (e.g. "missionPlay"), oldest first. */
    public synchronized List<LogEntry> log(String endpoint) {
        List<LogEntry> list = new ArrayList<>();
        for (LogEntry e : log) {
            if (e.endpoint.equals(endpoint)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The loaded catalogue (read it, don't change it). */
    public synchronized JSONObject catalog() {
        return catalog;
    }

    /** One catalogue mission (with its resolved open_time), or null. */
    public synchronized JSONObject mission(String id) {
        return find("missions", "id", id);
    }

    /** Changes what /api/versionCheck answers for Android (type 2). */
    public synchronized void setVersion(String version, boolean must) {
        try {
            JSONObject v = find("versions", "type", "2");
            v.put("version", version);
            v.put("must", must);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the server's clock (for sign-in days, mission days and open times) by this many seconds. */
    public synchronized void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    /** The server's time in epoch seconds. */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000L + clockOffset;
    }

    /** The server's day, "yyyy-MM-dd" in the JVM's time zone (the app's date for authcodes). */
    public synchronized String today() {
        return day(now());
    }

    /** The authcode the app sends for this mission and user today. */
    public String authcode(String missionId, String userId) {
        return md5(missionId + userId + today() + apiKey());
    }

    /** Posts a JSON body to an endpoint (e.g. "fbLogin") and returns the JSON answer, whatever its HTTP code. */
    public JSONObject call(String endpoint, JSONObject body) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + endpoint).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        try (InputStream is = in) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void registerEndpoints() {
        endpoints.put("versionCheck", this::versionCheck);
        endpoints.put("fbLogin", this::fbLogin);
        endpoints.put("userInfo", this::userInfo);
        endpoints.put("categoryList", this::categoryList);
        endpoints.put("adList", this::adList);
        endpoints.put("vendorList", this::vendorList);
        endpoints.put("missionList", this::missionList);
        endpoints.put("vendorInfo", this::vendorInfo);
        endpoints.put("rollcallInfo", this::rollcallInfo);
        endpoints.put("rollcallPlay", this::rollcallPlay);
        endpoints.put("missionInfo", this::missionInfo);
        endpoints.put("missionFinish", c -> finishMission(c, true));
        endpoints.put("missionPlay", c -> finishMission(c, false));
        endpoints.put("beaconMessageList", this::beaconMessageList);
        endpoints.put("feedbackPlay", this::feedbackPlay);
        endpoints.put("giftCategory", this::giftCategory);
        endpoints.put("giftList", this::giftList);
        endpoints.put("giftInfo", this::giftInfo);
        endpoints.put("giftPlay", this::giftPlay);
        endpoints.put("donateGift", this::giftPlay);
        endpoints.put("newsList", this::newsList);
        endpoints.put("newsPlay", this::newsPlay);
        endpoints.put("userMissionList", this::userMissionList);
        endpoints.put("userGiftList", this::userGiftList);
        endpoints.put("userFriendList", this::userFriendList);
        endpoints.put("userBeenInvited", this::userBeenInvited);
        endpoints.put("userUpdateInfo", this::userUpdateInfo);
        endpoints.put("userCheckValid", this::userCheckValid);
        endpoints.put("userValid", this::userValid);
        endpoints.put("userGetAddress", this::userGetAddress);
        endpoints.put("userNewAddress", this::userNewAddress);
        endpoints.put("userUpdateAddress", this::userUpdateAddress);
        endpoints.put("userDeleteAddress", this::userDeleteAddress);
        endpoints.put("couponList", this::couponList);
        endpoints.put("couponInfo", this::couponInfo);
        endpoints.put("couponPlay", this::couponPlay);
        endpoints.put("redeemPlay", this::redeemPlay);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.length() > 5 ? path.substring(5) : "";
            String method = ex.getRequestMethod();
            JSONObject params = readParams(ex);
            if (name.startsWith("page/")) {
                int code = sendPage(ex, name.substring(5));
                record(new LogEntry(name, method, params, code, null, now()));
                return;
            }
            if (name.startsWith("image/")) {
                sendBytes(ex, 200, "image/png", png(name));
                record(new LogEntry(name, method, params, 200, null, now()));
                return;
            }
            int code = 200;
            JSONObject answer;
            Endpoint endpoint = endpoints.get(name);
            synchronized (this) {
                try {
                    if (endpoint == null) {
                        throw new Refusal(404, "沒有這個服務：" + name);
                    }
                    answer = endpoint.handle(new Call(params, ex.getRemoteAddress().getAddress().getHostAddress()));
                } catch (Refusal r) {
                    code = r.code;
                    answer = refusal(r.getMessage());
                } catch (Exception e) {
                    code = 500;
                    answer = refusal("伺服器錯誤：" + e);
                }
                log.add(new LogEntry(name, method, params, code, answer, now()));
            }
            sendBytes(ex, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendBytes(ex, 500, "application/json; charset=utf-8",
                    refusal("伺服器錯誤：" + e).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized void record(LogEntry entry) {
        log.add(entry);
    }

    private static JSONObject refusal(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", false);
            o.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Body (JSON object or form fields) and query fields as one object; form values are strings. */
    private static JSONObject readParams(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            putForm(p, query);
        }
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (body.isEmpty()) {
            return p;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean form = type != null && type.toLowerCase().contains("x-www-form-urlencoded");
        if (!form && body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                p.put(key, json.get(key));
            }
        } else {
            putForm(p, body);
        }
        return p;
    }

    private static void putForm(JSONObject p, String encoded) throws JSONException {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.put(key, value);
        }
    }

    // ---------------------------------------------------------------- catalogue

    private JSONObject loadCatalog() {
        String text;
        Path file = catalogFile();
        try {
            if (Files.isRegularFile(file)) {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } else {
                try (InputStream in = StubServer.class.getResourceAsStream("catalog.json")) {
                    if (in == null) {
                        throw new IllegalStateException("stub server catalogue not found: " + file.toAbsolutePath());
                    }
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            JSONObject c = new JSONObject(text.replace("{base}", baseUrl));
            long loaded = System.currentTimeMillis() / 1000L;
            JSONArray missions = c.getJSONArray("missions");
            for (int i = 0; i < missions.length(); i++) {
                JSONObject m = missions.getJSONObject(i);
                m.put("open_time", loaded + m.optLong("open_in", 0));
            }
            for (String list : new String[] {"coupons", "news", "gifts"}) {
                JSONArray a = c.optJSONArray(list);
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    o.put("start_time", loaded + o.optLong("start_in", 0));
                    o.put("end_time", loaded + o.optLong("end_in", 0));
                }
            }
            return c;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server catalogue unreadable: " + e, e);
        }
    }

    /**
     * System property "footpoint.catalog", else the default path from the working directory, else
     * the default path from a directory above where this class was loaded from (target/...).
     */
    private static Path catalogFile() {
        String property = System.getProperty("footpoint.catalog");
        if (property != null) {
            return Paths.get(property);
        }
        Path file = Paths.get(DEFAULT_CATALOG);
        if (Files.isRegularFile(file)) {
            return file;
        }
        try {
            Path dir = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; dir != null && i < 5; i++, dir = dir.getParent()) {
                if (Files.isRegularFile(dir.resolve(DEFAULT_CATALOG))) {
                    return dir.resolve(DEFAULT_CATALOG);
                }
            }
        } catch (Exception e) {
            // no code source: keep the working-directory path
        }
        return file;
    }

    /** The first object of a catalogue list whose key equals the value (compared as text), or null. */
    private JSONObject find(String list, String key, String value) {
        JSONArray a = catalog.optJSONArray(list);
        if (value == null || a == null) {
            return null;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private List<JSONObject> all(String list) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = catalog.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, from.get(k));
        }
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static String str(Call c, String key) {
        Object o = c.params.opt(key);
        return o == null || o == JSONObject.NULL ? null : String.valueOf(o);
    }

    private static String required(Call c, String key) throws Refusal {
        String s = str(c, key);
        if (s == null || s.isEmpty()) {
            throw new Refusal(400, "缺少參數 " + key);
        }
        return s;
    }

    private static int integer(Call c, String key, int fallback) {
        String s = str(c, key);
        try {
            return s == null || s.isEmpty() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The user of the request's user_access_token, or 401. */
    private User auth(Call c) throws Refusal {
        String token = str(c, "user_access_token");
        User u = token == null ? null : tokens.get(token);
        if (u == null) {
            throw new Refusal(401, "登入已過期，請重新登入");
        }
        return u;
    }

    private static String day(long epochSeconds) {
        return LocalDate.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /** Epoch seconds of the next local midnight after t. */
    private static long nextMidnight(long t) {
        ZoneId zone = ZoneId.systemDefault();
        return LocalDate.ofInstant(Instant.ofEpochSecond(t), zone).plusDays(1).atStartOfDay(zone).toEpochSecond();
    }

    private static String apiKey() {
        return System.getProperty("footpoint.apiKey", DEFAULT_API_KEY);
    }

    /** Lowercase hex MD5 of the UTF-8 text, as AppUtils.md5 makes it. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private String newAffiliateCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder("FP");
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            String code = sb.toString();
            boolean taken = false;
            for (User u : users.values()) {
                taken |= code.equals(u.affiliateCode);
            }
            if (!taken) {
                return code;
            }
        }
    }

    /** How many of the catalogue's star thresholds the count reaches. */
    private int stars(int count) {
        int n = 0;
        JSONArray t = catalog.optJSONArray("stars");
        for (int i = 0; t != null && i < t.length(); i++) {
            if (count >= t.optInt(i)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- start and account

    private JSONObject versionCheck(Call c) throws Exception {
        String type = String.valueOf(integer(c, "type", 2));
        JSONObject v = find("versions", "type", type);
        if (v == null) {
            throw new Refusal(400, "不支援的平台 " + type);
        }
        JSONObject o = pick(v, "type", "description", "version", "must", "create_time");
        o.put("status", true);
        return o;
    }

    private JSONObject fbLogin(Call c) throws Exception {
        String fbToken = str(c, "fb_access_token");
        // The Facebook stand-in knows one account; its access token is "fb-" + the account id.
        String fbId = System.getProperty("fb.id", "100001");
        if (fbToken == null || !fbToken.equals("fb-" + fbId)) {
            throw new Refusal(401, "Facebook 驗證失敗，請重新登入");
        }
        User u = user(fbId);
        long t = now();
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextUserId++);
            u.fbId = fbId;
            String name = System.getProperty("fb.name", "Footpoint Tester").trim();
            int space = name.lastIndexOf(' ');
            u.nickName = name;
            u.firstName = space < 0 ? name : name.substring(0, space);
            u.lastName = space < 0 ? "" : name.substring(space + 1);
            u.email = System.getProperty("fb.email", "tester@example.com");
            String gender = System.getProperty("fb.gender", "male");
            u.gender = "male".equals(gender) ? "1" : "female".equals(gender) ? "2" : "";
            u.birthday = birthday(System.getProperty("fb.birthday", "01/15/1990"));
            u.affiliateCode = newAffiliateCode();
            u.regTime = t;
            users.put(u.id, u);
        }
        u.lastLogin = t;
        u.lastIp = c.ip;
        u.pushToken = nonNull(str(c, "platform_token"));
        u.location = nonNull(str(c, "user_location"));
        u.platform = nonNull(str(c, "platform"));
        u.platformVersion = nonNull(str(c, "platform_version"));
        u.platformType = nonNull(str(c, "platform_type"));
        u.adId = nonNull(str(c, "ad_id"));
        String token = newToken();
        u.tokens.add(token);
        tokens.put(token, u);
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("user_access_token", token);
        return o;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** "MM/dd/yyyy" to epoch seconds at 00:00 GMT+8, 0 when it does not parse. */
    private static long birthday(String mmddyyyy) {
        try {
            LocalDate d = LocalDate.parse(mmddyyyy, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            return d.atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JSONObject userInfo(Call c) throws Exception {
        User u = auth(c);
        JSONObject i = new JSONObject();
        i.put("id", u.id);
        i.put("cellphone", u.cellphone);
        i.put("cellphone_valided", u.cellphoneValided);
        i.put("email", u.email);
        i.put("email_valided", u.emailValided);
        i.put("hasSetPwd", u.hasSetPwd);
        i.put("nick_name", u.nickName);
        i.put("first_name", u.firstName);
        i.put("middle_name", u.middleName);
        i.put("last_name", u.lastName);
        i.put("birthday", u.birthday);
        i.put("gender", u.gender);
        i.put("from_u_id", u.fromUId);
        i.put("reg_time", u.regTime);
        i.put("last_login", u.lastLogin);
        i.put("last_ip", u.lastIp);
        i.put("affiliate_code", u.affiliateCode);
        i.put("goldpoint", u.goldpoint);
        i.put("silverpoint", u.silverpoint);
        i.put("expire_goldpoint", u.expireGoldpoint);
        i.put("expire_silverpoint", u.expireSilverpoint);
        // StarActivity reads these two without the underscore.
        i.put("expiregoldpoint", u.expireGoldpoint);
        i.put("expiresilverpoint", u.expireSilverpoint);
        i.put("donated_goldpoint", u.donatedGoldpoint);
        i.put("donated_silverpoint", u.donatedSilverpoint);
        i.put("fb_id", u.fbId);
        i.put("mission_count", u.missionCount());
        i.put("mission_stars", stars(u.missionCount()));
        i.put("gift_count", u.giftCount);
        i.put("gift_stars", stars(u.giftCount));
        i.put("invited_count", u.invitedCount);
        i.put("invited_stars", stars(u.invitedCount));
        i.put("isour", u.isour);
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("info", i);
        return o;
    }

    private JSONObject feedbackPlay(Call c) throws Exception {
        User u = auth(c);
        String content = str(c, "content");
        if (content == null || content.trim().isEmpty()) {
            throw new Refusal(400, "請輸入意見內容");
        }
        u.feedback.add(new User.Feedback(nonNull(str(c, "name")), nonNull(str(c, "email")),
                nonNull(str(c, "cellphone")), content, now()));
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "感謝您的寶貴意見");
        return o;
    }

    // ---------------------------------------------------------------- news and mission history

    /** The news of a type running now, each with whether this user has read it (newsPlay). */
    private JSONObject newsList(Call c) throws Exception {
        User u = auth(c);
        int type = integer(c, "type", 1);
        long t = now();
        JSONArray list = new JSONArray();
        for (JSONObject n : all("news")) {
            if (n.optInt("type", 1) != type || n.getLong("start_time") > t || n.getLong("end_time") <= t) {
                continue;
            }
            JSONObject item = pick(n, "id", "title", "content", "start_time", "end_time");
            item.put("read", u.readNews.contains(n.getString("id")));
            list.put(item);
        }
        return cachedList(c, "newsList", list);
    }

    /** Marks one news item read for this user; an id that is no news item (a local log entry) is refused. */
    private JSONObject newsPlay(Call c) throws Exception {
        User u = auth(c);
        JSONObject n = find("news", "id", str(c, "id"));
        JSONObject o = new JSONObject();
        if (n == null) {
            o.put("status", false);
            o.put("message", "沒有這則訊息");
            return o;
        }
        u.readNews.add(n.getString("id"));
        o.put("status", true);
        o.put("message", "已讀");
        return o;
    }

    /**
     * The missions this user finished, newest first, with the row total and the points they
     * earned. With "page" (0-based) one page of MISSION_PAGE rows, without it every row.
     */
    private JSONObject userMissionList(Call c) throws Exception {
        User u = auth(c);
        List<User.MissionRecord> done = new ArrayList<>(u.missions);
        Collections.reverse(done);
        int gold = 0;
        int silver = 0;
        for (User.MissionRecord r : done) {
            gold += r.goldpoint;
            silver += r.silverpoint;
        }
        int from = 0;
        int to = done.size();
        if (str(c, "page") != null) {
            from = Math.min(done.size(), Math.max(0, integer(c, "page", 0)) * MISSION_PAGE);
            to = Math.min(done.size(), from + MISSION_PAGE);
        }
        JSONArray list = new JSONArray();
        for (User.MissionRecord r : done.subList(from, to)) {
            JSONObject m = find("missions", "id", r.missionId);
            JSONObject item = new JSONObject();
            item.put("id", r.missionId);
            item.put("name", m == null ? "" : m.getString("name"));
            item.put("goto", m == null ? "" : m.optString("goto"));
            item.put("executive", m == null ? "" : m.optString("executive"));
            item.put("more", m == null ? "" : m.optString("more"));
            item.put("state", true);
            item.put("goldpoint", r.goldpoint);
            item.put("silverpoint", r.silverpoint);
            item.put("create_time", r.time);
            item.put("fromfriend", "");
            list.put(item);
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("total", done.size());
        o.put("total_goldpoint", gold);
        o.put("total_silverpoint", silver);
        o.put("missionList", list);
        return o;
    }

    /**
     * The gifts this user redeemed, newest first, GIFT_PAGE a page ("page" 1-based), with the
     * number of pages in "total" and the points they cost in total.
     */
    private JSONObject userGiftList(Call c) throws Exception {
        User u = auth(c);
        List<User.GiftRecord> gifts = new ArrayList<>(u.gifts);
        Collections.reverse(gifts);
        int gold = 0;
        int silver = 0;
        for (User.GiftRecord g : gifts) {
            gold += g.goldpoint;
            silver += g.silverpoint;
        }
        int page = Math.max(1, integer(c, "page", 1));
        int from = Math.min(gifts.size(), (page - 1) * GIFT_PAGE);
        int to = Math.min(gifts.size(), from + GIFT_PAGE);
        JSONArray list = new JSONArray();
        for (User.GiftRecord g : gifts.subList(from, to)) {
            JSONObject gift = find("gifts", "id", g.giftId);
            if (gift == null) {
                throw new Refusal(500, "沒有這個禮物：" + g.giftId);
            }
            int type = gift.getInt("type");
            JSONObject item = pick(gift, "id", "name", "info", "content_url", "icon_url");
            item.put("type", type);
            item.put("state", true);
            item.put("serial_alias", new JSONArray(type == 2 ? "[\"序號\",\"密碼\"]" : "[\"序號\"]"));
            item.put("goldpoint", g.goldpoint);
            item.put("silverpoint", g.silverpoint);
            item.put("serial", new JSONArray(g.serials));
            item.put("create_time", g.time);
            if (type >= 1 && type <= 3) {
                item.put("expire_time", g.expireTime);
            }
            if (type == 4) {
                item.put("note", new JSONObject().put("name", g.noteName).put("tel", g.noteTel).put("address", g.noteAddress));
                item.put("isship", g.shipped ? 1 : 0);
            }
            if (type == 5) {
                item.put("note", new JSONObject().put("name", g.noteName));
            }
            list.put(item);
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("page", page);
        o.put("total", Math.max(1, (gifts.size() + GIFT_PAGE - 1) / GIFT_PAGE));
        o.put("total_goldpoint", gold);
        o.put("total_silverpoint", silver);
        o.put("giftList", list);
        return o;
    }

    // ---------------------------------------------------------------- friends tab

    /** The friend fields every list entry has. */
    private static JSONObject friend(User f) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("u_id", f.id);
        o.put("first_name", f.firstName);
        o.put("middle_name", f.middleName);
        o.put("last_name", f.lastName);
        o.put("goldpoint", f.goldpoint);
        o.put("silverpoint", f.silverpoint);
        o.put("donated_goldpoint", f.donatedGoldpoint);
        o.put("donated_silverpoint", f.donatedSilverpoint);
        o.put("fb_id", f.fbId);
        o.put("mission_count", f.missionCount());
        return o;
    }

    /**
     * The inviter ("mom"), the users this one invited ("kids", in the order they came, offset and
     * limit applied) with what each brought, and Facebook friends: the Facebook stand-in knows no
     * friends of its one account, so there are none.
     */
    private JSONObject userFriendList(Call c) throws Exception {
        User u = auth(c);
        JSONObject mom = new JSONObject();
        User inviter = users.get(u.fromUId);
        if (inviter != null) {
            mom = friend(inviter);
            mom.put("nick_name", inviter.nickName);
            mom.put("invited_time", u.invitedTime);
        }
        List<User> invited = new ArrayList<>();
        for (User k : users.values()) {
            if (k.fromUId.equals(u.id)) {
                invited.add(k);
            }
        }
        invited.sort((a, b) -> Long.compare(a.invitedTime, b.invitedTime));
        int offset = Math.max(0, integer(c, "offset", 0));
        int limit = Math.max(0, integer(c, "limit", 25));
        JSONArray kids = new JSONArray();
        for (int i = offset; i < invited.size() && i < offset + limit; i++) {
            JSONObject k = friend(invited.get(i));
            k.put("by_goldpoint", invited.get(i).byGoldpoint);
            k.put("by_silverpoint", invited.get(i).bySilverpoint);
            kids.put(k);
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("mom_info", mom);
        o.put("kid_info", kids);
        o.put("fb_friends", new JSONArray());
        return o;
    }

    /**
     * Links the user to the owner of the invite code, once: both are credited as the catalogue's
     * "invite" says. One's own code, an unknown code and a second code are refused (400).
     */
    private JSONObject userBeenInvited(Call c) throws Exception {
        User u = auth(c);
        String code = required(c, "affiliate_code").trim();
        User inviter = null;
        for (User f : users.values()) {
            if (code.equalsIgnoreCase(f.affiliateCode)) {
                inviter = f;
            }
        }
        if (inviter == u) {
            throw new Refusal(400, "不能輸入自己的邀請碼");
        }
        if (!u.fromUId.isEmpty()) {
            throw new Refusal(400, "你已經輸入過邀請碼了");
        }
        if (inviter == null) {
            throw new Refusal(400, "查無此邀請碼：" + code);
        }
        JSONObject invite = catalog.getJSONObject("invite");
        u.fromUId = inviter.id;
        u.invitedTime = now();
        u.byGoldpoint = invite.getInt("inviter_goldpoint");
        u.bySilverpoint = invite.getInt("inviter_silverpoint");
        inviter.goldpoint += u.byGoldpoint;
        inviter.silverpoint += u.bySilverpoint;
        inviter.invitedCount++;
        u.goldpoint += invite.getInt("invited_goldpoint");
        u.silverpoint += invite.getInt("invited_silverpoint");
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "你已成為 " + inviter.nickName + " 的好友，獲得 " + invite.getInt("invited_silverpoint") + " 銀幣");
        return o;
    }

    // ---------------------------------------------------------------- profile

    /**
     * update_data is a JSON object sent as a string; only the keys in it change. Birthday comes as
     * shown ("yyyy-MM-dd", "" for none), gender as "1"/"2". A verified cellphone cannot change.
     */
    private JSONObject userUpdateInfo(Call c) throws Exception {
        User u = auth(c);
        String text = required(c, "update_data");
        JSONObject d;
        try {
            d = new JSONObject(text);
        } catch (JSONException e) {
            throw new Refusal(400, "update_data 格式錯誤");
        }
        String nick = d.has("nick_name") ? d.getString("nick_name").trim() : null;
        if (nick != null && nick.isEmpty()) {
            throw new Refusal(400, "暱稱不可空白");
        }
        String email = d.has("email") ? d.getString("email").trim() : null;
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, "E-mail 格式錯誤");
        }
        String gender = d.has("gender") ? d.getString("gender") : null;
        if (gender != null && !gender.equals("1") && !gender.equals("2")) {
            throw new Refusal(400, "性別錯誤");
        }
        Long birthday = null;
        if (d.has("birthday")) {
            String b = d.getString("birthday").trim();
            try {
                birthday = b.isEmpty() ? 0L : LocalDate.parse(b).atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
            } catch (RuntimeException e) {
                throw new Refusal(400, "生日格式錯誤");
            }
        }
        String cellphone = d.has("cellphone") ? d.getString("cellphone").trim() : null;
        if (cellphone != null && !cellphone.equals(u.cellphone)) {
            if (u.cellphoneValided) {
                throw new Refusal(400, "手機號碼已驗證，無法修改");
            }
            if (!cellphone.isEmpty() && !cellphone.matches("09\\d{8}")) {
                throw new Refusal(400, "手機號碼格式錯誤");
            }
        }
        if (nick != null) {
            u.nickName = nick;
        }
        if (email != null) {
            u.emailValided &= email.equals(u.email);
            u.email = email;
        }
        if (gender != null) {
            u.gender = gender;
        }
        if (birthday != null) {
            u.birthday = birthday;
        }
        if (cellphone != null && !cellphone.equals(u.cellphone)) {
            u.cellphone = cellphone;
            u.cellphoneAuthcode = null;
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "使用者資訊更新成功");
        return o;
    }

    /** Type "1": makes a code for the user's cellphone. No SMS can be sent here, so it is logged. */
    private JSONObject userCheckValid(Call c) throws Exception {
        User u = auth(c);
        if (!"1".equals(str(c, "type"))) {
            throw new Refusal(400, "不支援的驗證方式");
        }
        if (u.cellphone.isEmpty()) {
            throw new Refusal(400, "請先輸入手機號碼");
        }
        if (u.cellphoneValided) {
            throw new Refusal(400, "手機號碼已驗證");
        }
        u.cellphoneAuthcode = String.format("%06d", random.nextInt(1000000));
        System.out.println("[stub server] SMS to " + u.cellphone + ": FootPoint 驗證碼 " + u.cellphoneAuthcode);
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "驗證碼已傳送至 " + u.cellphone);
        return o;
    }

    /** Type "1": the code sent to the cellphone binds it. */
    private JSONObject userValid(Call c) throws Exception {
        User u = auth(c);
        if (!"1".equals(str(c, "type"))) {
            throw new Refusal(400, "不支援的驗證方式");
        }
        if (u.cellphoneAuthcode == null) {
            throw new Refusal(400, "請先取得驗證碼");
        }
        if (!u.cellphoneAuthcode.equals(str(c, "authcode"))) {
            throw new Refusal(400, "驗證碼錯誤");
        }
        u.cellphoneValided = true;
        u.cellphoneAuthcode = null;
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "手機驗證成功");
        return o;
    }

    // ---------------------------------------------------------------- addresses

    private JSONObject userGetAddress(Call c) throws Exception {
        User u = auth(c);
        JSONArray list = new JSONArray();
        for (User.Address a : u.addresses) {
            JSONObject o = new JSONObject();
            o.put("id", a.id);
            o.put("isPrimary", a.primary ? "1" : "0");
            o.put("name", a.name);
            o.put("address", a.address);
            o.put("cellphone", a.cellphone);
            o.put("zipcode", a.zipcode);
            list.put(o);
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("addresses", list);
        return o;
    }

    private JSONObject userNewAddress(Call c) throws Exception {
        User u = auth(c);
        User.Address a = new User.Address(u.id + "-" + (++u.addressSeq));
        fillAddress(c, u, a);
        u.addresses.add(a);
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("id", a.id);
        return o;
    }

    private JSONObject userUpdateAddress(Call c) throws Exception {
        User u = auth(c);
        fillAddress(c, u, address(u, required(c, "id")));
        JSONObject o = new JSONObject();
        o.put("status", true);
        return o;
    }

    private JSONObject userDeleteAddress(Call c) throws Exception {
        User u = auth(c);
        u.addresses.remove(address(u, required(c, "id")));
        JSONObject o = new JSONObject();
        o.put("status", true);
        return o;
    }

    private static User.Address address(User u, String id) throws Refusal {
        for (User.Address a : u.addresses) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        throw new Refusal(400, "沒有這個地址");
    }

    /** Name, address and cellphone are required; primary "1" makes it the only default address, "0" not one. */
    private static void fillAddress(Call c, User u, User.Address a) throws Refusal {
        String name = required(c, "name").trim();
        String line = required(c, "address").trim();
        String cellphone = required(c, "cellphone").trim();
        if (name.isEmpty() || line.isEmpty() || !cellphone.matches("[0-9+\\-() ]{6,20}")) {
            throw new Refusal(400, "請輸入正確的收件資料");
        }
        a.name = name;
        a.address = line;
        a.cellphone = cellphone;
        a.zipcode = nonNull(str(c, "zipcode")).trim();
        a.primary = "1".equals(str(c, "primary"));
        for (User.Address other : u.addresses) {
            other.primary &= !a.primary || other == a;
        }
    }

    // ---------------------------------------------------------------- missions tab

    /** status, cachetime and needRefresh of a cached list; the list itself only when the client's copy is stale. */
    private JSONObject cachedList(Call c, String key, JSONArray list) throws JSONException {
        int clientTime = integer(c, "cachetime", 0);
        boolean refresh = clientTime != catalogTime;
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("cachetime", catalogTime);
        o.put("needRefresh", refresh);
        if (refresh) {
            o.put(key, list);
        }
        return o;
    }

    private JSONObject categoryList(Call c) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject cat : all("categories")) {
            list.put(pick(cat, "id", "name", "sub_name", "eng_name", "bg_url", "action"));
        }
        return cachedList(c, "categoryList", list);
    }

    private JSONObject adList(Call c) throws Exception {
        if (str(c, "user_access_token") != null) {
            auth(c);
        }
        JSONArray list = new JSONArray();
        for (JSONObject ad : all("ads")) {
            list.put(pick(ad, "id", "name", "banner_url", "url", "start_time", "end_time"));
        }
        return cachedList(c, "adList", list);
    }

    private List<JSONObject> missionsOf(String vendorId, boolean topLevelOnly) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : all("missions")) {
            if (m.optString("vendor_id").equals(vendorId) && (!topLevelOnly || isTopLevel(m))) {
                out.add(m);
            }
        }
        return out;
    }

    private static boolean isTopLevel(JSONObject m) {
        return "0".equals(m.optString("parent_m_id", "0"));
    }

    private JSONObject vendorList(Call c) throws Exception {
        auth(c);
        String categoryId = str(c, "category_id");
        JSONObject o = new JSONObject();
        if (find("categories", "id", categoryId) == null) {
            o.put("status", false);
            o.put("category_id", 0);
            o.put("message", "沒有這個分類");
            return o;
        }
        JSONArray list = new JSONArray();
        for (JSONObject v : all("vendors")) {
            if (!v.optString("category_id").equals(categoryId)) {
                continue;
            }
            int gold = 0;
            int silver = 0;
            for (JSONObject m : missionsOf(v.getString("id"), true)) {
                gold += m.optInt("goldpoint");
                silver += m.optInt("silverpoint");
            }
            JSONObject item = pick(v, "id", "name", "tel", "address", "email", "banner_url", "longitude", "latitude");
            item.put("total_goldpoint", gold);
            item.put("total_silverpoint", silver);
            list.put(item);
        }
        o.put("status", true);
        o.put("category_id", Integer.parseInt(categoryId));
        o.put("vendorList", list);
        return o;
    }

    private JSONObject vendorInfo(Call c) throws Exception {
        JSONObject v = find("vendors", "id", str(c, "vendor_id"));
        JSONObject o = new JSONObject();
        if (v == null) {
            o.put("status", false);
            o.put("message", "沒有這個店家");
            return o;
        }
        JSONObject info = pick(v, "id", "name", "tel", "address", "email", "website", "service_time",
                "banner_url", "longitude", "latitude", "info");
        o.put("status", true);
        o.put("vendorInfo", info);
        return o;
    }

    /**
     * A mission as the app reads it, for this user now. In the list, "runnable" is false only
     * while a daily mission waits for tomorrow (runnable_time); a mission not open yet stays
     * runnable with its future open_time, which the list shows as a countdown. In the details
     * ("full"), "runnable" also needs the mission open and, for follow-up missions, unlocked.
     */
    private JSONObject missionView(JSONObject m, User u, boolean full) throws JSONException {
        long t = now();
        long openTime = m.getLong("open_time");
        String id = m.getString("id");
        boolean once = "once".equals(m.optString("repeat"));
        boolean done = u.timesDone(id) > 0;
        boolean waiting = !once && u.doneOn(id, day(t));
        boolean open = openTime <= t;
        boolean unlocked = isTopLevel(m) || u.unlockedMissions.contains(id);

        JSONObject vendor = find("vendors", "id", m.getString("vendor_id"));
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("parent_m_id", m.optString("parent_m_id", "0"));
        o.put("vendor_v_id", m.getString("vendor_id"));
        o.put("type", m.getString("type"));
        o.put("goldpoint", m.getInt("goldpoint"));
        o.put("silverpoint", m.getInt("silverpoint"));
        o.put("barcode", m.optString("barcode"));
        o.put("name", m.getString("name"));
        o.put("goto", m.optString("goto"));
        o.put("executive", m.optString("executive"));
        o.put("more", m.optString("more"));
        o.put("info", m.optString("info"));
        o.put("icon_url", m.optString("icon_url"));
        o.put("content_url", m.optString("content_url"));
        o.put("style", m.optString("style", "1"));
        o.put("is_full", false);
        o.put("is_qanda", m.has("qanda"));
        o.put("lon", vendor == null ? "0" : vendor.optString("longitude"));
        o.put("lat", vendor == null ? "0" : vendor.optString("latitude"));
        o.put("open_time", openTime);
        o.put("done", once ? done : waiting);

        boolean runnable;
        long runnableTime = 0;
        if (!full) {
            runnable = !waiting;
            runnableTime = waiting ? nextMidnight(t) : 0;
        } else {
            runnable = open && unlocked && !(once && done) && !waiting;
            if (!open) {
                runnableTime = openTime;
            } else if (waiting) {
                runnableTime = nextMidnight(t);
            }
        }
        o.put("runnable", runnable);
        if (!runnable) {
            o.put("runnable_time", runnableTime);
        }
        if (full) {
            JSONObject beacon = find("beacons", "beacon_id", m.optString("beacon_id"));
            if (beacon != null) {
                JSONObject bm = new JSONObject();
                bm.put("id", beacon.getString("beacon_id"));
                bm.put("proximity_uuid", beacon.getString("uuid"));
                bm.put("major", beacon.getString("major"));
                bm.put("minor", beacon.getString("minor"));
                bm.put("condition", m.optJSONObject("condition") != null ? m.getJSONObject("condition")
                        : new JSONObject("{\"operator\":\"<\",\"value\":0,\"prefix\":\"F\"}"));
                bm.put("platform_fixed", m.optInt("platform_fixed", 0));
                o.put("beacon_message", bm);
            }
            if (m.has("qanda")) {
                o.put("qanda", m.getJSONObject("qanda"));
            }
        }
        return o;
    }

    private JSONObject missionList(Call c) throws Exception {
        User u = auth(c);
        String vendorId = str(c, "vendor_id");
        JSONObject o = new JSONObject();
        if (find("vendors", "id", vendorId) == null) {
            o.put("status", false);
            o.put("vendor_id", 0);
            o.put("message", "沒有這個店家");
            return o;
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : missionsOf(vendorId, true)) {
            // A one-time mission already done leaves the list.
            if ("once".equals(m.optString("repeat")) && u.timesDone(m.getString("id")) > 0) {
                continue;
            }
            list.put(missionView(m, u, false));
        }
        o.put("status", true);
        o.put("vendor_id", Integer.parseInt(vendorId));
        o.put("missionList", list);
        return o;
    }

    private JSONObject missionInfo(Call c) throws Exception {
        User u = auth(c);
        JSONObject m = find("missions", "id", str(c, "mission_id"));
        JSONObject o = new JSONObject();
        if (m == null) {
            o.put("status", false);
            o.put("message", "沒有這個任務");
            return o;
        }
        o.put("status", true);
        o.put("mission_info", missionView(m, u, true));
        return o;
    }

    /**
     * Finishes a mission: missionFinish (scan missions, from BrandNameActivity) and missionPlay
     * (walk-in missions from the beacon service, and the follow-up Q&A, image and video missions).
     * Checks the token, the authcode, that the mission is open, unlocked and not done (today, for
     * daily ones), the beacon (walk-in), the barcode when one is sent, and quiz answers; then
     * credits the points once and reports what it unlocked and granted.
     */
    private JSONObject finishMission(Call c, boolean scan) throws Exception {
        User u = auth(c);
        String missionId = required(c, "mission_id");
        JSONObject m = find("missions", "id", missionId);
        if (m == null) {
            throw new Refusal(400, "沒有這個任務");
        }
        long t = now();
        String today = day(t);
        String expected = md5(missionId + u.id + today + apiKey());
        if (!expected.equals(str(c, "authcode"))) {
            throw new Refusal(400, "驗證碼錯誤，請確認手機日期後再試一次");
        }
        if (m.getLong("open_time") > t) {
            throw new Refusal(400, "任務尚未開放");
        }
        if (!isTopLevel(m) && !u.unlockedMissions.contains(missionId)) {
            throw new Refusal(400, "任務尚未解鎖");
        }
        boolean once = "once".equals(m.optString("repeat"));
        if (once && u.timesDone(missionId) > 0) {
            throw new Refusal(400, "您已經完成過這個任務了");
        }
        if (!once && u.doneOn(missionId, today)) {
            throw new Refusal(400, "今天已經完成這個任務了，明天再來喔！");
        }
        String type = m.getString("type");
        if (scan && !"2".equals(type)) {
            throw new Refusal(400, "這不是掃描任務");
        }
        String barcode = str(c, "barcode");
        if (barcode != null && !barcode.equals(m.optString("barcode"))) {
            throw new Refusal(400, "條碼不符，請掃描任務的條碼");
        }
        if ("1".equals(type)) {
            JSONObject beacon = find("beacons", "beacon_id", m.optString("beacon_id"));
            if (beacon != null && !(beacon.getString("major").equals(str(c, "major"))
                    && beacon.getString("minor").equals(str(c, "minor")))) {
                throw new Refusal(400, "沒有偵測到任務地點的 beacon");
            }
        }
        checkAnswers(m, str(c, "answer"));

        int gold = m.getInt("goldpoint");
        int silver = m.getInt("silverpoint");
        u.goldpoint += gold;
        u.silverpoint += silver;
        u.missions.add(new User.MissionRecord(missionId, t, today, gold, silver));

        JSONArray normal = new JSONArray();
        JSONArray qanda = new JSONArray();
        JSONArray unlocks = m.optJSONArray("unlocks");
        for (int i = 0; unlocks != null && i < unlocks.length(); i++) {
            String kidId = unlocks.getString(i);
            JSONObject kid = find("missions", "id", kidId);
            if (kid == null || u.timesDone(kidId) > 0 || !u.unlockedMissions.add(kidId)) {
                continue;
            }
            if (kid.has("qanda")) {
                JSONObject q = new JSONObject();
                q.put("mission_id", kidId);
                q.put("vendor_id", kid.getString("vendor_id"));
                qanda.put(q);
            } else {
                normal.put(kidId);
            }
        }
        JSONArray redeems = new JSONArray();
        JSONArray grants = m.optJSONArray("grants_redeems");
        for (int i = 0; grants != null && i < grants.length(); i++) {
            JSONObject gift = find("gifts", "id", grants.getString(i));
            if (gift != null && u.redeems.add(gift.getString("id"))) {
                redeems.put(pick(gift, "id", "name"));
            }
        }
        int newCoupons = 0;
        JSONArray coupons = m.optJSONArray("grants_coupons");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            if (find("coupons", "id", coupons.getString(i)) != null && u.coupons.add(coupons.getString(i))) {
                newCoupons++;
            }
        }

        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "任務完成！獲得 " + gold + " 金幣、" + silver + " 銀幣");
        o.put("goldpoint", gold);
        o.put("silverpoint", silver);
        o.put("new_redeems", redeems);
        o.put("new_coupons", newCoupons);
        if (normal.length() > 0 || qanda.length() > 0) {
            JSONObject kids = new JSONObject();
            kids.put("normal", normal);
            kids.put("qanda", qanda);
            o.put("new_kid_missions", kids);
        }
        return o;
    }

    /** For a quiz (qanda type 4) with answers sent, every question must be answered right. */
    private static void checkAnswers(JSONObject m, String answer) throws Refusal, JSONException {
        JSONObject q = m.optJSONObject("qanda");
        if (q == null || !"4".equals(q.optString("type")) || answer == null || !answer.trim().startsWith("[")) {
            return;
        }
        JSONArray given = new JSONArray(answer);
        if (given.length() == 0) {
            return;
        }
        JSONArray questions = q.getJSONObject("resource").getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            String chosen = null;
            for (int j = 0; j < given.length(); j++) {
                JSONObject a = given.optJSONObject(j);
                if (a != null && question.getString("id").equals(a.optString("id"))) {
                    chosen = a.optString("ans");
                }
            }
            if (!question.getString("correct").equals(chosen)) {
                throw new Refusal(400, "有問題答錯了，請再試一次");
            }
        }
    }

    // ---------------------------------------------------------------- daily sign-in

    /** Consecutive signed days ending on the given day (0 when that day is not signed). */
    private static int streak(User u, LocalDate day) {
        int n = 0;
        while (u.rollcallDays.contains(day.toString())) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }

    /** The reward of the n-th consecutive day (1-based); past the table's end, its last value. */
    private int reward(String kind, int n) {
        JSONArray a = catalog.optJSONObject("rollcall").optJSONArray(kind);
        if (a == null || a.length() == 0) {
            return 0;
        }
        return a.optInt(Math.min(n, a.length()) - 1);
    }

    private LocalDate localToday() {
        return LocalDate.ofInstant(Instant.ofEpochSecond(now()), ZoneId.systemDefault());
    }

    private JSONObject rollcallInfo(Call c) throws Exception {
        User u = auth(c);
        LocalDate today = localToday();
        boolean signed = u.rollcallDays.contains(today.toString());
        // Today's place in the run: counted if signed, or what signing now would make it.
        int todayN = signed ? streak(u, today) : streak(u, today.minusDays(1)) + 1;
        JSONArray month = new JSONArray();
        String prefix = today.toString().substring(0, 8);
        for (String d : u.rollcallDays) {
            if (d.startsWith(prefix)) {
                month.put(d);
            }
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("signed_today", signed);
        o.put("today_goldpoint", String.valueOf(reward("goldpoint", todayN)));
        o.put("today_silverpoint", String.valueOf(reward("silverpoint", todayN)));
        o.put("tomorrow_goldpoint", String.valueOf(reward("goldpoint", todayN + 1)));
        o.put("tomorrow_silverpoint", String.valueOf(reward("silverpoint", todayN + 1)));
        o.put("days", month);
        return o;
    }

    private JSONObject rollcallPlay(Call c) throws Exception {
        User u = auth(c);
        LocalDate today = localToday();
        if (u.rollcallDays.contains(today.toString())) {
            throw new Refusal(400, "今天已經簽到過了，明天再來喔！");
        }
        u.rollcallDays.add(today.toString());
        int n = streak(u, today);
        int gold = reward("goldpoint", n);
        int silver = reward("silverpoint", n);
        u.goldpoint += gold;
        u.silverpoint += silver;
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "簽到成功");
        o.put("days_in_a_row", n);
        o.put("goldpoint", gold);
        o.put("silverpoint", silver);
        o.put("tomorrow_goldpoint", String.valueOf(reward("goldpoint", n + 1)));
        o.put("tomorrow_silverpoint", String.valueOf(reward("silverpoint", n + 1)));
        return o;
    }

    // ---------------------------------------------------------------- beacons

    private JSONObject beaconMessageList(Call c) throws Exception {
        auth(c);
        JSONArray list = new JSONArray();
        for (JSONObject b : all("beacons")) {
            JSONObject item = pick(b, "beacon_id", "uuid", "messages");
            item.put("major", b.getString("major"));
            item.put("minor", b.getString("minor"));
            list.put(item);
        }
        return cachedList(c, "beaconList", list);
    }

    // ---------------------------------------------------------------- gifts tab

    /** The refusal the app knows: it then sends the user to the profile to bind a cellphone. */
    public static final String BIND_CELLPHONE = "綁定手機後才能兌換禮物";

    private JSONObject giftCategory(Call c) throws Exception {
        auth(c);
        JSONArray list = new JSONArray();
        for (JSONObject cat : all("gift_categories")) {
            list.put(pick(cat, "id", "name"));
        }
        return cachedList(c, "categoryList", list);
    }

    private JSONObject giftList(Call c) throws Exception {
        auth(c);
        String categoryId = str(c, "category_id");
        JSONObject o = new JSONObject();
        if (find("gift_categories", "id", categoryId) == null) {
            o.put("status", false);
            o.put("message", "沒有這個分類");
            return o;
        }
        JSONArray list = new JSONArray();
        for (JSONObject g : all("gifts")) {
            if (g.optString("category_id").equals(categoryId)) {
                list.put(pick(g, "id", "name", "info", "goldpoint", "silverpoint", "icon_url", "content_url"));
            }
        }
        o.put("status", true);
        o.put("giftList", list);
        return o;
    }

    /** A gift a mission grants (needs_redeem) is open only to users who finished that mission. */
    private static boolean giftOpen(JSONObject g, User u) throws JSONException {
        return !g.optBoolean("needs_redeem") || u.redeems.contains(g.getString("id"));
    }

    private JSONObject gift(Call c) throws Refusal {
        JSONObject g = find("gifts", "id", str(c, "gift_id"));
        if (g == null) {
            throw new Refusal(400, "沒有這個禮物");
        }
        return g;
    }

    private JSONObject giftInfo(Call c) throws Exception {
        User u = auth(c);
        JSONObject g = gift(c);
        long t = now();
        JSONObject i = pick(g, "id", "name", "description", "goldpoint", "silverpoint", "info", "icon_url", "content_url",
                "start_time", "end_time");
        i.put("type", String.valueOf(g.getInt("type")));
        i.put("is_full", false);
        i.put("runnable", giftOpen(g, u) && g.getLong("start_time") <= t && t <= g.getLong("end_time"));
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("gift_info", i);
        return o;
    }

    /**
     * One redeem (giftPlay, and donateGift from the donation screen). The gift must be open to the
     * user, a gift that needs a bound cellphone needs one, and the user must hold its gold and
     * silver points. Shipped gifts (types 4 and 6) need ship_info {name, tel, address}, donations
     * (type 5) donate_info {name}; both come as JSON text inside the body. The points are taken and
     * one serial is made per serial alias of the gift: a serial, or a serial and a password.
     */
    private JSONObject giftPlay(Call c) throws Exception {
        User u = auth(c);
        JSONObject g = gift(c);
        if (!giftOpen(g, u)) {
            throw new Refusal(400, "完成指定任務後才能兌換這個禮物");
        }
        if (g.optBoolean("needs_cellphone") && !u.cellphoneValided) {
            throw new Refusal(400, BIND_CELLPHONE);
        }
        int gold = g.getInt("goldpoint");
        int silver = g.getInt("silverpoint");
        if (u.goldpoint < gold || u.silverpoint < silver) {
            throw new Refusal(400, "點數不足，無法兌換");
        }
        int type = g.getInt("type");
        JSONObject note = new JSONObject();
        String message = "兌換成功！";
        if (type == 4 || type == 6) {
            JSONObject ship = jsonText(c, "ship_info");
            for (String key : new String[] {"name", "tel", "address"}) {
                if (ship.optString(key).trim().isEmpty()) {
                    throw new Refusal(400, "請填寫收件人、電話與地址");
                }
                note.put(key, ship.getString(key).trim());
            }
            message = "已收到您的訂單，禮物將寄送到 " + note.getString("address") + "。";
        } else if (type == 5) {
            note.put("name", jsonText(c, "donate_info").optString("name").trim());
            message = "感謝您的捐贈！";
        }
        u.goldpoint -= gold;
        u.silverpoint -= silver;
        if (type == 5) {
            u.donatedGoldpoint += gold;
            u.donatedSilverpoint += silver;
        }
        JSONArray aliases = g.getJSONArray("serial_alias");
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < aliases.length(); i++) {
            // the first is the serial, a second one its password
            serials.add(i == 0 ? newCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12) : newCode("0123456789", 6));
        }
        long t = now();
        int days = g.optInt("valid_days", 0);
        long expire = days > 0 ? t + days * 86400L : 0;
        User.GiftRecord record = new User.GiftRecord(g.getString("id"), t, gold, silver);
        record.serials.addAll(serials);
        record.expireTime = expire;
        record.noteName = note.optString("name");
        record.noteTel = note.optString("tel");
        record.noteAddress = note.optString("address");
        u.addGift(record);

        JSONObject o = pick(g, "id", "name", "info", "icon_url", "content_url");
        o.put("status", true);
        o.put("type", String.valueOf(type));
        o.put("message", message);
        o.put("expire_time", expire);
        o.put("serial_alias", aliases);
        o.put("serial", new JSONArray(serials));
        return o;
    }

    /** A body field holding JSON text (or, leniently, an object). */
    private static JSONObject jsonText(Call c, String key) throws Refusal {
        Object v = c.params.opt(key);
        try {
            return v instanceof JSONObject ? (JSONObject) v : new JSONObject(String.valueOf(v));
        } catch (JSONException e) {
            throw new Refusal(400, "缺少參數 " + key);
        }
    }

    private String newCode(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- coupons tab

    /** Inside its dates and not used by this user yet. */
    private boolean couponRunnable(JSONObject coupon, User u) throws JSONException {
        long t = now();
        return coupon.getLong("start_time") <= t && t <= coupon.getLong("end_time")
                && !u.usedCoupons.containsKey(coupon.getString("id"));
    }

    private String vendorName(JSONObject coupon) {
        JSONObject v = find("vendors", "id", coupon.optString("vendor_id"));
        return v == null ? "" : v.optString("name");
    }

    /**
     * Category "1".."4": the coupons of that area; "0": the footpoint list, the coupons this user
     * got from missions. An optional keyword keeps those whose name, vendor or info contain it.
     * Paged by the catalogue's coupon_page_size; "total" is the number of pages.
     */
    private JSONObject couponList(Call c) throws Exception {
        User u = auth(c);
        String category = required(c, "category_id");
        String keyword = str(c, "keyword");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject coupon : all("coupons")) {
            boolean listed = "0".equals(category) ? u.coupons.contains(coupon.getString("id"))
                    : category.equals(coupon.optString("area"));
            if (listed && keyword != null && !keyword.isEmpty()) {
                listed = (coupon.optString("name") + vendorName(coupon) + coupon.optString("info")).contains(keyword);
            }
            if (listed) {
                found.add(coupon);
            }
        }
        int size = Math.max(1, catalog.optInt("coupon_page_size", 10));
        int page = Math.max(1, integer(c, "page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JSONObject coupon = found.get(i);
            JSONObject item = pick(coupon, "id", "banner_url", "info", "name", "tips", "start_time", "end_time");
            item.put("vendor_name", vendorName(coupon));
            item.put("runnable", couponRunnable(coupon, u));
            list.put(item);
        }
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("total", (found.size() + size - 1) / size);
        o.put("couponList", list);
        return o;
    }

    private JSONObject coupon(Call c) throws Refusal {
        JSONObject coupon = find("coupons", "id", str(c, "coupon_id"));
        if (coupon == null) {
            throw new Refusal(400, "沒有這張優惠券");
        }
        return coupon;
    }

    private JSONObject couponInfo(Call c) throws Exception {
        User u = auth(c);
        JSONObject coupon = coupon(c);
        JSONObject info = pick(coupon, "id", "vendor_id", "banner_url", "info", "name", "tips", "notice",
                "start_time", "end_time");
        info.put("vendor_name", vendorName(coupon));
        info.put("is_full", u.usedCoupons.containsKey(coupon.getString("id")));
        info.put("has_password", !coupon.optString("password").isEmpty());
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("couponInfo", info);
        return o;
    }

    /**
     * Uses a coupon once: checks its dates and, when it has one, its password (typed by the shop);
     * answers the code shown as its CODE_39 barcode (digits, upper case and '-' only).
     */
    private JSONObject couponPlay(Call c) throws Exception {
        User u = auth(c);
        JSONObject coupon = coupon(c);
        String id = coupon.getString("id");
        if (u.usedCoupons.containsKey(id)) {
            throw new Refusal(400, "這張優惠券已經使用過了");
        }
        if (!couponRunnable(coupon, u)) {
            throw new Refusal(400, "不在優惠期間內");
        }
        String password = coupon.optString("password");
        if (!password.isEmpty() && !password.equals(str(c, "password"))) {
            throw new Refusal(400, "密碼錯誤，請再試一次");
        }
        String code = "FP-" + id + "-" + u.id + "-" + (1000 + random.nextInt(9000));
        u.usedCoupons.put(id, code);
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "兌換成功，請出示條碼");
        o.put("code", code);
        return o;
    }

    /**
     * An activation code from the catalogue (redeem_codes), each once per user: it grants the
     * code's gift to redeem. "id" is the number of activations the server has taken so far.
     */
    private JSONObject redeemPlay(Call c) throws Exception {
        User u = auth(c);
        String code = nonNull(str(c, "redeem_code")).trim().toUpperCase();
        JSONObject entry = find("redeem_codes", "code", code);
        if (entry == null) {
            throw new Refusal(400, "開通碼錯誤");
        }
        if (!u.redeemCodes.add(code)) {
            throw new Refusal(400, "這個開通碼已經使用過了");
        }
        u.redeems.add(entry.getString("gift_id"));
        activations++;
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", "開通成功");
        o.put("id", activations);
        return o;
    }

    // ---------------------------------------------------------------- pages and images

    private int sendPage(HttpExchange ex, String name) throws IOException {
        JSONObject page;
        synchronized (this) {
            JSONObject pages = catalog.optJSONObject("pages");
            page = pages == null ? null : pages.optJSONObject(name);
        }
        int code = page == null ? 404 : 200;
        String title = page == null ? "找不到網頁" : page.optString("title");
        String body = page == null ? "沒有這個網頁：" + name : page.optString("body");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body><h1>" + escape(title) + "</h1>\n<p>" + escape(body) + "</p></body></html>\n";
        sendBytes(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return code;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<>());

    /** A small PNG in one colour taken from the name, so each picture looks different. */
    private byte[] png(String name) {
        return images.computeIfAbsent(name, n -> {
            int w = 120;
            int h = 80;
            int rgb = n.hashCode() & 0xFFFFFF | 0x404040;
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0, k = 0; y < h; y++) {
                raw[k++] = 0;
                for (int x = 0; x < w; x++) {
                    raw[k++] = (byte) (rgb >> 16);
                    raw[k++] = (byte) (rgb >> 8);
                    raw[k++] = (byte) rgb;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
