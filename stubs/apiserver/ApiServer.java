/*
 * Stand-in for the app's back-end: the API server at http://api.youxi.example (accounts, login with
 * security key and verify code, login cookies, user and member info, login lock, login records,
 * nickname, bound phone and SMS codes, portraits, QR login, version update and download) and the
 * image host http://img.example (splash image, avatars). It keeps its own data in memory and does
 * the work itself. The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests
 * arrive with absolute URIs and are answered by host + path.
 */
package apiserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Each request is counted by host and path, then answered under the server's lock from in-memory
 * maps, by the picture branch or a switch on the API path. Login needs a one-use security key
 * whose word, sent triple-DES encrypted, decrypts the credentials; three wrong passwords in a row
 * demand a picture code, and success issues a login token. Calls then prove the user by a session
 * cookie from loginCookies, mapped back through that token, or by a SHA-1 sign over sorted uid,
 * token, nonce and secret. SMS codes and QR tokens are spent once, within five minutes.
 */
public class ApiServer {

    public static final String API = "http://api.youxi.example";
    public static final String IMG = "http://img.example";
    public static final String SPLASH_URL = IMG + "/site/mobile/ff14/welcome.jpg";
    /** The seeded account: a game account (type "0") with a bound phone, VIP 3, annual gold member level 2. */
    public static final long SEED_USER_ID = 10001;
    public static final String SEED_LOGIN_NAME = "player";
    public static final String SEED_PASSWORD = "123456";
    public static final String SEED_PHONE = "13800138000";

    /** Key string the app decrypts desWords with, and the secret of SecurityUtil.getSign. */
    private static final String DES_WORDS_KEY = "YOUR_DES_WORDS_KEY";
    private static final String SEC_KEY = "YOUR_SEC_KEY";
    private static final int MAX_WRONG_PASSWORDS = 3;
    private static final long SMS_CODE_LIFE = 5 * 60 * 1000L;
    private static final long QR_TOKEN_LIFE = 5 * 60 * 1000L;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Account {
        long userId;
        String loginName, password, nickName, phone, type, vipLevel, memberCode, level, annual, growth, score;
        String channelId, clientId;
        boolean locked;
        int wrongPasswords;
        byte[] bigPortrit, smallPortrit;
    }

    private static class Response {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<String, String>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private long nextUserId = SEED_USER_ID;
    private final Map<String, String> securityWords = new HashMap<String, String>();   // key id -> word
    private final Map<String, String[]> verifyCodes = new HashMap<String, String[]>(); // token -> {loginName, code}
    private final Map<String, Long> loginTokens = new HashMap<String, Long>();         // token -> userId
    private final Map<String, String> sessions = new HashMap<String, String>();        // BDUSS cookie -> token
    private final Map<String, Object[]> smsCodes = new HashMap<String, Object[]>();    // phone -> {userId, code, time}
    private final Map<String, Long> qrTokens = new HashMap<String, Long>();            // live token -> issued time
    private final Map<String, Long> qrLogins = new HashMap<String, Long>();            // spent token -> userId
    private final Map<String, Integer> requestCounts = new HashMap<String, Integer>();
    private int latestVersionCode;
    private String latestVersionName;
    private byte[] latestApk;
    private byte[] splash;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a server on 127.0.0.1:port (0 picks a free port) holding the seeded account. */
    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ApiServer api = new ApiServer();
        Account a = api.newAccount(SEED_LOGIN_NAME, SEED_PASSWORD, SEED_PHONE, "游戏玩家", "0");
        a.vipLevel = "3";
        a.memberCode = "1";
        a.level = "2";
        a.annual = "1";
        a.growth = "1200";
        a.score = "350";
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.server.createContext("/", api::handle);
        api.executor = Executors.newCachedThreadPool();
        api.server.setExecutor(api.executor);
        api.server.start();
        return api;
    }

    /** Usage: ApiServer [port [apkFile versionCode versionName]]; the apk, if given, is offered as the latest version. */
    public static void main(String[] args) throws Exception {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 3) {
            api.setLatestVersion(Integer.parseInt(args[2]), args[3],
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[1])));
        }
        System.out.println("API stand-in on 127.0.0.1:" + api.getPort()
                + " (run the app with http.proxyHost=127.0.0.1 http.proxyPort=" + api.getPort() + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- for tests and the other device's page ----

    /** Adds an account (type "0", no VIP, no membership) and returns its userId. */
    public synchronized long addAccount(String loginName, String password, String phone) {
        return newAccount(loginName, password, phone, loginName, "0").userId;
    }

    /** A snapshot of an account: userId, loginName, nickName, phone, type, locked, channelId, clientId, portrait; null if unknown. */
    public synchronized JsonObject account(long userId) {
        Account a = accounts.get(userId);
        if (a == null) {
            return null;
        }
        JsonObject o = json("userId", String.valueOf(a.userId), "loginName", a.loginName, "nickName", a.nickName,
                "phone", a.phone, "type", a.type, "channelId", a.channelId, "clientId", a.clientId);
        o.addProperty("locked", a.locked);
        o.addProperty("portrait", a.bigPortrit != null);
        return o;
    }

    /** The last SMS code sent to phone, or null. */
    public synchronized String latestSmsCode(String phone) {
        Object[] sms = smsCodes.get(phone);
        return sms == null ? null : (String) sms[1];
    }

    public synchronized boolean isTokenLive(String loginToken) {
        return loginTokens.containsKey(loginToken);
    }

    /** Issues a QR login token, as the other device's login page does; its QR code holds {"qrToken":"..."}. */
    public synchronized String issueQrToken() {
        String token = randomWord(16);
        qrTokens.put(token, System.currentTimeMillis());
        return token;
    }

    /** The userId that confirmed qrToken by scanning it, or null. */
    public synchronized Long qrLoginUser(String qrToken) {
        return qrLogins.get(qrToken);
    }

    /** Holds apk as the latest version, offered to apps with a lower versionCode. */
    public synchronized void setLatestVersion(int versionCode, String versionName, byte[] apk) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestApk = apk;
    }

    /** How many requests arrived for url (scheme, host and path, no query). */
    public synchronized int requestCount(String url) {
        Integer n = requestCounts.get(url);
        return n == null ? 0 : n;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                String key = "http://" + host + uri.getPath();
                requestCounts.put(key, requestCount(key) + 1);
                r = "img.example".equals(host) ? image(uri.getPath()) : api(ex, uri, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = text(500, "server error");
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        } catch (IOException e) {
            // the client stopped reading (e.g. a cancelled download)
        }
    }

    private Response api(HttpExchange ex, URI uri, byte[] body) {
        String path = uri.getPath();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = parseForm(uri.getRawQuery());
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parts = parseMultipart(body, contentType);
        } else {
            p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        Account user = cookieUser(ex.getRequestHeaders().getFirst("Cookie"));
        switch (path) {
        case "/api/securityKey": {
            String key = randomWord(12);
            String word = randomWord(8);
            securityWords.put(key, word);
            return ok(json("status", "200", "body", json("securityKey", key, "desWords", desEncrypt(word, DES_WORDS_KEY))));
        }
        case "/api/clientLogin":
            return ok(clientLogin(p));
        case "/api/verifyCode": {
            String[] v = verifyCodes.get(p.get("verifyToken"));
            return v == null ? text(404, "not found") : png(drawImage(120, 48, new Color(0xE8F0FF), new Color(0x1040A0), v[1], "png"));
        }
        case "/api/bdussLogin": {
            Matcher m = Pattern.compile("SAPI-(\\d{11})").matcher(String.valueOf(p.get("bduss")));
            if (!m.matches()) {
                return ok(json("status", "403"));
            }
            Account a = byPhone(m.group(1));
            if (a == null) {
                a = newAccount(m.group(1), null, m.group(1), m.group(1), "1");
            }
            return ok(loginOk(a));
        }
        case "/api/loginCookies": {
            Account a = signedUser(p);
            if (a == null) {
                return ok(json("status", "401"));
            }
            String bduss = randomWord(32);
            sessions.put(bduss, p.get("token"));
            return ok(json("status", "200", "body", json("userid", String.valueOf(a.userId), "bduss", bduss)));
        }
        case "/api/userInfo":
            if (user == null) {
                return ok(json("code", "-1"));
            }
            return ok(json("code", "0", "uid", String.valueOf(user.userId), "nickName", user.nickName,
                    "vipLevel", user.vipLevel, "picture", json("big", IMG + "/avatar/" + user.userId + ".jpg")));
        case "/api/memberInfo":
            if (user == null) {
                return ok(json("resultCode", "-1"));
            }
            return ok(json("resultCode", user.memberCode, "level", user.level, "annual", user.annual,
                    "growth", user.growth, "score", user.score, "nickName", user.nickName));
        case "/api/loginLock/status": {
            Account a = accounts.get(parseLong(p.get("uid")));
            return ok(a == null ? json("status", "402") : json("status", "200", "body", a.locked ? "1" : "0"));
        }
        case "/api/loginLock/toggle": {
            Account a = signedUser(p);
            if (a == null) {
                return ok(json("status", "401"));
            }
            a.locked = !a.locked;
            return ok(json("status", "200", "body", a.locked ? "1" : "0"));
        }
        case "/api/cleanLoginToken": {
            if (signedUser(p) == null) {
                return ok(json("status", "401"));
            }
            loginTokens.remove(p.get("token"));
            sessions.values().removeIf(p.get("token")::equals);
            return ok(json("status", "200"));
        }
        case "/api/clientLoginRecord": {
            Account a = signedUser(p);
            if (a == null) {
                return ok(json("status", "401"));
            }
            a.channelId = p.get("channelId");
            a.clientId = p.get("clientId");
            return ok(json("status", "200"));
        }
        case "/api/updateNickName":
            return ok(json("result", updateNickName(user, p.get("nickName"))));
        case "/api/queryPhone":
            if (user == null) {
                return ok(json("result", "-1"));
            }
            return ok(user.phone == null ? json("result", "0") : json("result", "1", "phone", user.phone));
        case "/api/sendSMSVerifyCode":
            return ok(json("result", sendSms(user, p.get("phone"))));
        case "/api/rebindPhone":
            return ok(json("result", rebindPhone(user, p.get("phone"), p.get("code"))));
        case "/api/updatePortrit":
            return ok(json("result", updatePortrit(user, parts.get("bigPortrit"), parts.get("smallPortrit"))));
        case "/api/qrLogin": {
            Account a = signedUser(p);
            if (a == null) {
                return ok(json("status", "401"));
            }
            Long issued = qrTokens.remove(String.valueOf(p.get("qrToken")));
            if (issued == null || System.currentTimeMillis() - issued > QR_TOKEN_LIFE) {
                return ok(json("status", "402"));
            }
            qrLogins.put(p.get("qrToken"), a.userId);
            return ok(json("status", "200"));
        }
        case "/qr/new": {
            String token = issueQrToken();
            return ok(json("qrToken", token, "qrText", json("qrToken", token).toString()));
        }
        case "/qr/status": {
            Long userId = qrLogins.get(p.get("qrToken"));
            String status = userId != null ? "1" : qrTokens.containsKey(p.get("qrToken")) ? "0" : "-1";
            return ok(json("status", status, "userId", userId == null ? null : String.valueOf(userId)));
        }
        case "/api/versionUpdate":
            if (latestApk == null || latestVersionCode <= parseLong(p.get("versionCode"))) {
                return ok(json("status", "304"));
            }
            return ok(json("status", "200", "body", json("downLink", API + "/download/youxi_assistant_"
                    + latestVersionName + ".apk", "size", String.valueOf(latestApk.length))));
        default:
            if (latestApk != null && path.equals("/download/youxi_assistant_" + latestVersionName + ".apk")) {
                return ranged(latestApk, ex.getRequestHeaders().getFirst("Range"));
            }
            return text(404, "not found");
        }
    }

    /**
     * Decrypts the login body with the word of its security key (one use) and checks the account. After
     * MAX_WRONG_PASSWORDS wrong passwords in a row the account needs a verify code: 1257 issues one, 406 a
     * new one after a wrong code.
     */
    private JsonObject clientLogin(Map<String, String> p) {
        String word = securityWords.remove(String.valueOf(p.get("securityKey")));
        String loginName;
        String password;
        try {
            JsonObject body = JsonParser.parseString(desDecrypt(p.get("body"), word)).getAsJsonObject();
            loginName = body.get("loginName").getAsString();
            password = body.get("password").getAsString();
        } catch (Exception e) {
            return json("status", "403");
        }
        Account a = null;
        for (Account each : accounts.values()) {
            if (loginName.equals(each.loginName)) {
                a = each;
            }
        }
        if (a == null) {
            return json("status", "402");
        }
        if (a.wrongPasswords >= MAX_WRONG_PASSWORDS) {
            String[] v = verifyCodes.get(String.valueOf(p.get("verifyToken")));
            if (v == null || !v[0].equals(a.loginName)) {
                return verifyChallenge(a, "1257");
            }
            verifyCodes.remove(p.get("verifyToken"));
            if (!v[1].equalsIgnoreCase(String.valueOf(p.get("verifyCode")))) {
                return verifyChallenge(a, "406");
            }
        }
        if (!password.equals(a.password)) {
            a.wrongPasswords++;
            return a.wrongPasswords >= MAX_WRONG_PASSWORDS ? verifyChallenge(a, "1257") : json("status", "404");
        }
        a.wrongPasswords = 0;
        return loginOk(a);
    }

    private JsonObject verifyChallenge(Account a, String status) {
        String token = randomWord(16);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        verifyCodes.put(token, new String[] { a.loginName, code.toString() });
        System.out.println("[ApiServer] verify code for " + a.loginName + ": " + code);
        return json("status", status, "body", json("verifyCodeUrl", API + "/api/verifyCode?verifyToken=" + token,
                "verifyToken", token));
    }

    private JsonObject loginOk(Account a) {
        String token = randomWord(24);
        loginTokens.put(token, a.userId);
        return json("status", "200", "body", json("userId", String.valueOf(a.userId), "loginToken", token,
                "type", a.type));
    }

    /** Its own length rule: a non-ASCII character counts 2, others 1; 4 to 14 in all. */
    private String updateNickName(Account user, String name) {
        if (user == null) {
            return "-1";
        }
        if (name == null || name.trim().isEmpty()) {
            return "-2";
        }
        int length = 0;
        for (char c : name.toCharArray()) {
            length += c < 0x80 ? 1 : 2;
        }
        if (length < 4 || length > 14) {
            return "-3";
        }
        user.nickName = name;
        return "1";
    }

    private String sendSms(Account user, String phone) {
        if (user == null) {
            return "-1";
        }
        if (phone == null || phone.isEmpty()) {
            return "-2";
        }
        if (!phone.matches("\\d{11}")) {
            return "-3";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new Object[] { user.userId, code, System.currentTimeMillis() });
        System.out.println("[ApiServer] SMS code for " + phone + ": " + code);
        return "1";
    }

    /** -5: no live code sent to this user for the number (never sent, used or over 5 minutes old); -6: a wrong code. */
    private String rebindPhone(Account user, String phone, String code) {
        if (user == null) {
            return "-1";
        }
        if (phone == null || phone.isEmpty()) {
            return "-2";
        }
        if (code == null || code.isEmpty()) {
            return "-3";
        }
        if (phone.equals(user.phone)) {
            return "-8";
        }
        if (byPhone(phone) != null) {
            return "-9";
        }
        Object[] sms = smsCodes.get(phone);
        if (sms == null || !sms[0].equals(user.userId)
                || System.currentTimeMillis() - (Long) sms[2] > SMS_CODE_LIFE) {
            return "-5";
        }
        if (!sms[1].equals(code)) {
            return "-6";
        }
        smsCodes.remove(phone);
        user.phone = phone;
        return "1";
    }

    /** Both pictures must be present and readable images; the big one is then served at the user's picture URL. */
    private String updatePortrit(Account user, byte[] big, byte[] small) {
        if (user == null) {
            return "-1";
        }
        try {
            if (big == null || small == null || ImageIO.read(new ByteArrayInputStream(big)) == null
                    || ImageIO.read(new ByteArrayInputStream(small)) == null) {
                return "-2";
            }
        } catch (IOException e) {
            return "-2";
        }
        user.bigPortrit = big;
        user.smallPortrit = small;
        return "200";
    }

    private Response image(String path) {
        if (path.equals("/site/mobile/ff14/welcome.jpg")) {
            if (splash == null) {
                splash = drawImage(480, 800, new Color(0x1E6B3A), Color.WHITE, "WELCOME", "jpg");
            }
            return jpeg(splash);
        }
        Matcher m = Pattern.compile("/avatar/(\\d+)(_small)?\\.jpg").matcher(path);
        Account a = m.matches() ? accounts.get(parseLong(m.group(1))) : null;
        if (a == null) {
            return text(404, "not found");
        }
        boolean small = m.group(2) != null;
        byte[] stored = small ? a.smallPortrit : a.bigPortrit;
        if (stored != null) {
            return jpeg(stored);
        }
        Color color = Color.getHSBColor((a.userId % 12) / 12f, 0.6f, 0.8f);
        int size = small ? 90 : 180;
        return jpeg(drawImage(size, size, color, Color.WHITE, a.loginName.substring(0, 1).toUpperCase(), "jpg"));
    }

    /** Serves data whole, or the part a "bytes=start-[end]" Range asks for (206). */
    private static Response ranged(byte[] data, String range) {
        Response r = new Response();
        r.type = "application/vnd.android.package-archive";
        r.headers.put("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) {
            r.body = data;
            return r;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || start > end) {
            r.status = 416;
            r.headers.put("Content-Range", "bytes */" + data.length);
            return r;
        }
        r.status = 206;
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        r.body = Arrays.copyOfRange(data, (int) start, (int) end + 1);
        return r;
    }

    // ---- accounts, cookies and signs ----

    private Account newAccount(String loginName, String password, String phone, String nickName, String type) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.loginName = loginName;
        a.password = password;
        a.phone = phone;
        a.nickName = nickName;
        a.type = type;
        a.vipLevel = "-1";
        a.memberCode = "-2";
        a.level = "0";
        a.annual = "0";
        a.growth = "0";
        a.score = "0";
        accounts.put(a.userId, a);
        return a;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** The user of a Cookie header whose BDUSS names a session of a live login token and whose USERID matches. */
    private Account cookieUser(String cookie) {
        Map<String, String> c = new HashMap<String, String>();
        for (String pair : String.valueOf(cookie).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        Long userId = loginTokens.get(String.valueOf(sessions.get(c.get("BDUSS"))));
        return userId != null && String.valueOf(userId).equals(c.get("USERID")) ? accounts.get(userId) : null;
    }

    /** The user of a signed request: a live token of uid and sign == SecurityUtil.getSign(uid, token, nonce). */
    private Account signedUser(Map<String, String> p) {
        String uid = p.get("uid");
        String token = p.get("token");
        String nonce = p.get("nonce");
        Long owner = loginTokens.get(String.valueOf(token));
        if (uid == null || nonce == null || owner == null || owner != parseLong(uid)) {
            return null;
        }
        String[] params = { String.valueOf(owner), token, nonce, SEC_KEY };
        Arrays.sort(params);
        return DigestUtils.sha1Hex(String.join("", params)).equals(p.get("sign")) ? accounts.get(owner) : null;
    }

    // ---- helpers ----

    private static String desEncrypt(String msg, String key) {
        try {
            return new String(Base64.encodeBase64(des(Cipher.ENCRYPT_MODE, key).doFinal(msg.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String desDecrypt(String msg, String key) throws Exception {
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(msg)), StandardCharsets.UTF_8);
    }

    /** DESede with the key string's bytes zero-padded (or cut) to 24 bytes. */
    private static Cipher des(int mode, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(mode, new SecretKeySpec(k, "DESede"));
        return cipher;
    }

    private String randomWord(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return sb.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A JsonObject of name/value pairs; values are Strings, JsonObjects or null (left out). */
    private static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonObject) {
                o.add((String) kv[i], (JsonObject) kv[i + 1]);
            } else if (kv[i + 1] != null) {
                o.addProperty((String) kv[i], (String) kv[i + 1]);
            }
        }
        return o;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length - 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, next));
            }
            pos = next + 2;
        }
        return parts;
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

    /** A plain picture: one background colour, the text centred in another, a few lines across. */
    private byte[] drawImage(int width, int height, Color background, Color foreground, String text, String format) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(foreground);
        for (int i = 0; i < 3; i++) {
            g.drawLine(random.nextInt(width), 0, random.nextInt(width), height);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(height * 2 / 3, width * 3 / (2 * text.length() + 1))));
        int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
        g.drawString(text, x, (height + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Response ok(JsonObject o) {
        Response r = new Response();
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Response text(int status, String msg) {
        Response r = new Response();
        r.status = status;
        r.type = "text/plain; charset=UTF-8";
        r.body = msg.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Response png(byte[] data) {
        Response r = new Response();
        r.type = "image/png";
        r.body = data;
        return r;
    }

    private static Response jpeg(byte[] data) {
        Response r = new Response();
        r.type = "image/jpeg";
        r.body = data;
        return r;
    }
}
