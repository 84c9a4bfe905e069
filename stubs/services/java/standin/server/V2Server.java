package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the app's V2 server, in memory, for tests and local runs.
 *
 * Plain HTTP on 127.0.0.1. It serves the paths of V2Protocol under /prod/api/v2 (the app's setting
 * network.server.url takes getBaseUrl() in place of the scheme and host) and answers every request
 * with HTTP 200 and a JSON body; an error is {"code":..,"message":..,"desc":..} in that body, as
 * the app reads only the body. Accounts, tokens, keys, bridges, modules and logs are kept in memory
 * and computed from the requests. Commands that go on to a bridge are answered through a
 * BridgeResponder, when one is set; without one they stay unanswered, and a registering bridge or
 * lock completes on its second status poll. It also serves the terms pages (/docs/...), the
 * profile images (/images/...) and the firmware packages (/firmwares/...) its answers link to.
 */
public class V2Server {

    static final String API = "/prod/api/v2";

    static final String DEFAULT_AUTH_TOKEN = "YOUR_DEFAULT_AUTH_TOKEN";
    static final long TOKEN_LIFETIME = 24 * 60 * 60 * 1000L;

    static final String REGISTERING = "REGISTERING";
    static final String REGISTERED = "REGISTERED";

    /** Latest release of the app, as the store would list it. */
    static final String LATEST_APP_VERSION = "1.3.8";

    /** tos_no of the terms; the first two are mandatory. */
    static final Integer[] MANDATORY_TOS = {1, 2};

    static class Fail extends RuntimeException {
        final int code;
        final String desc;

        Fail(int code, String message, String desc) {
            super(message);
            this.code = code;
            this.desc = desc;
        }
    }

    static class Account {
        String userId;
        String password;
        String userName;
        Integer imageNo;
        String countryCode;
        String mobileNumber;
        int userNo;
        String status;
        String createdAt;
        String fcmToken;
        Set<Integer> agreedTos = new HashSet<>();
        /** Lock keys by module_id, as the app sent them. */
        Map<String, JsonObject> keys = new LinkedHashMap<>();
    }

    static class Token {
        String userId;
        long expiresAt;
    }

    /** A verification code sent by "SMS" to a mobile number. */
    static class Activation {
        String code;
        String inquiryType;
        String countryCode;
        String mobileNumber;
        /** The signed-up or signed-in account that asked, or for "pwd" the account asked about. */
        String userId;
    }

    static class Bridge {
        String brdgId;
        String ownerId;
        String status;
        String fwVer;
        int polls;
        long updated;
    }

    static class Module {
        String brdgId;
        String status;
        int polls;
        long updated;
    }

    /** A DEVIE_CONTROL transaction, answered through the BridgeResponder. */
    static class Ctrl {
        String userId;
        String cmdType;
        String cmdTarget;
        String brdgId;
        String moduleId;
        String resource;
        String value;
        String reply;
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private BridgeResponder bridgeResponder;
    private String noticeUrl;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Activation> activations = new HashMap<>();
    private final Set<Integer> passwordResets = new HashSet<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<String, Bridge> bridges = new HashMap<>();
    private final Map<String, Module> modules = new HashMap<>();
    private final Map<String, Ctrl> ctrls = new HashMap<>();
    private final Map<String, List<JsonObject>> logs = new HashMap<>();
    private final List<String> controlLog = new ArrayList<>();
    private int nextUserNo = 1;
    private int nextImageNo = 1;

    /** Latest module firmware by module_model_id: version (one hex byte), file name. */
    private final Map<String, String[]> moduleFirmware = new HashMap<>();
    /** Latest lock firmware by lock_model_id (the lock's product id): version (decimal), file name. */
    private final Map<String, String[]> lockFirmware = new HashMap<>();

    public V2Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);

        moduleFirmware.put("0010", new String[]{"34", "module_0010_34.zip"});
        moduleFirmware.put("0020", new String[]{"34", "module_0020_34.zip"});
        moduleFirmware.put("0030", new String[]{"37", "module_0030_37.zip"});
        lockFirmware.put("FFFF180C", new String[]{"25", "lock_FFFF180C_25.bin"});
        lockFirmware.put("FFFF1804", new String[]{"25", "lock_FFFF1804_25.bin"});
        lockFirmware.put("FFFF180A", new String[]{"12", "lock_FFFF180A_12.bin"});
        lockFirmware.put("D0110111", new String[]{"12", "lock_D0110111_12.bin"});
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setBridgeResponder(BridgeResponder responder) {
        bridgeResponder = responder;
    }

    /** The code last sent by "SMS" to mobileNumber, null if none is pending. */
    public synchronized String lastVerificationCode(String mobileNumber) {
        Activation a = activations.get(mobileNumber);
        return a != null ? a.code : null;
    }

    /** The push token the account last handed in (sign-in, verification or FCM), null if none. */
    public synchronized String fcmToken(String userId) {
        Account a = accounts.get(userId);
        return a != null ? a.fcmToken : null;
    }

    /** The account's key for the lock, as the app last sent it, null if none. */
    public synchronized JsonObject lockKey(String userId, String moduleId) {
        Account a = accounts.get(userId);
        JsonObject key = a != null ? a.keys.get(moduleId) : null;
        return key != null ? key.deepCopy() : null;
    }

    /** The account registered the lock earlier: its key as the registration's MODULE_PRE_REG left it. */
    public synchronized void addLockKey(String userId, String moduleId, String alias, boolean pushAlert) {
        putKey(accounts.get(userId), moduleId, obj("module_id", moduleId, "alias", alias, "is_push_alert", pushAlert));
    }

    /** Every token issued so far expires now; a refresh still renews it. */
    public synchronized void expireTokens() {
        long now = System.currentTimeMillis();
        for (Token t : tokens.values()) {
            t.expiresAt = now;
        }
    }

    /** An account that signed up, verified its phone and agreed to the terms earlier. */
    public synchronized void addAccount(String userId, String password, String userName, String mobileNumber) {
        Account a = newAccount(userId, password, userName);
        a.mobileNumber = mobileNumber;
        a.status = "ACTIVE";
        for (Integer no : MANDATORY_TOS) {
            a.agreedTos.add(no);
        }
    }

    /** The notice INIT hands out from now on; null for none. */
    public synchronized void setNotice(String url) {
        noticeUrl = url;
    }

    /** The bridge came online after its provisioning: its registration completes. */
    public synchronized void bridgeReported(String brdgId, String fwVer) {
        Bridge b = bridges.get(brdgId);
        if (b == null) {
            return;
        }
        if (fwVer != null) {
            b.fwVer = fwVer;
        }
        setRegistered(b);
    }

    /** A bridge the account registered earlier, with its lock moduleId taken in. */
    public synchronized void addBridge(String userId, String brdgId, String moduleId) {
        newBridge(brdgId, userId, REGISTERED);
        link(brdgId, moduleId, REGISTERED);
    }

    /** The bridge's registration status, null if it is not registered. */
    public synchronized String bridgeStatus(String brdgId) {
        Bridge b = bridges.get(brdgId);
        return b != null ? b.status : null;
    }

    /** The bridge the lock is registered to, null if none. */
    public synchronized String moduleBridge(String moduleId) {
        Module m = modules.get(moduleId);
        return m != null ? m.brdgId : null;
    }

    /**
     * The controls posted so far (POST /app/things/ctrl), oldest first, each as
     * "cmd_type cmd_target brdg_id module_id resource value" with "-" for what is missing.
     */
    public synchronized List<String> controls() {
        return new ArrayList<>(controlLog);
    }

    /** The bridge took the module in: the module's registration completes. */
    public synchronized void moduleReported(String brdgId, String moduleId) {
        Module m = modules.get(moduleId);
        if (m != null && brdgId.equals(m.brdgId)) {
            m.status = REGISTERED;
            m.updated = System.currentTimeMillis();
        }
    }

    public static void main(String[] args) throws IOException {
        V2Server server = new V2Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println(server.getBaseUrl());
    }

    //---------------------------------------------------------------------------------------------
    // HTTP
    //---------------------------------------------------------------------------------------------
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(API + "/")) {
                String out;
                try {
                    out = api(ex, path.substring(API.length()), new String(body, StandardCharsets.UTF_8));
                } catch (Fail f) {
                    out = gson.toJson(error(f));
                } catch (RuntimeException e) {
                    out = gson.toJson(error(new Fail(400, "BAD_REQUEST", e.toString())));
                }
                send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/docs/") && docTitle(path) != null) {
                String title = docTitle(path);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                        + "<body><h1>" + title + "</h1><p>" + title + " of the smart living service.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && images.containsKey(imageNo(path))) {
                byte[] image = images.get(imageNo(path));
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
                send(ex, 200, type != null ? type : "image/jpeg", image);
            } else if (path.startsWith("/firmwares/") && firmwarePackage(path.substring("/firmwares/".length())) != null) {
                send(ex, 200, "application/zip", firmwarePackage(path.substring("/firmwares/".length())));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String docTitle(String path) {
        switch (path) {
            case "/docs/terms.html": return "Terms of Service";
            case "/docs/privacy.html": return "Privacy Policy";
            case "/docs/agree.html": return "Marketing Information";
        }
        return null;
    }

    private static Integer imageNo(String path) {
        try {
            return Integer.valueOf(path.substring("/images/".length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String api(HttpExchange ex, String path, String body) {
        Headers h = ex.getRequestHeaders();
        String apiKey = h.getFirst("x-api-key");
        if (apiKey == null || apiKey.isEmpty()) {
            throw new Fail(403, "FORBIDDEN", "The x-api-key header is missing.");
        }
        String auth = h.getFirst("Authorization");
        String coding = h.getFirst("Content-Encoding");
        if (coding != null && !coding.equalsIgnoreCase("identity")) {
            throw new Fail(415, "UNSUPPORTED_MEDIA_TYPE", "Content-Encoding " + coding + " is not supported.");
        }
        JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());

        switch (ex.getRequestMethod() + " " + path) {
            case "POST /app/signup": return signUp(req);
            case "POST /app/activation": return activation(auth, req);
            case "POST /app/verification": return verification(auth, req);
            case "POST /app/signin": return signIn(req);
            case "POST /app/refresh-token": return refreshToken(auth);
            case "GET /app/signout": return signOut(auth, query.get("type"));
            case "GET /app/id-check": return idCheck(h.getFirst("x-id"));
            case "GET /app/profile": return ok(profile(user(auth)));
            case "POST /app/update-profile": return updateProfile(auth, req);
            case "POST /app/init": return init(auth, str(req, "app_version"));
            case "POST /app/fcm": return fcm(user(auth), h.getFirst("x-fcm-token"));
            case "POST /app/push/alert/onoff": return push(user(auth), h.getFirst("x-module-id"), h.getFirst("x-push-alert"));
            case "GET /app/tos": return tos();
            case "POST /app/agree-tos": return agreeTos(auth, req);
            case "GET /app/ping": return ok(null);
            case "POST /app/bridges/reg": return bridgeReg(user(auth), req);
            case "GET /app/bridges/reg-status": return bridgeStatus(user(auth), h.getFirst("x-bridge-id"));
            case "DELETE /app/bridges/del": return bridgeDelete(user(auth), h.getFirst("x-bridge-id"));
            case "POST /app/things/link": return bridgeLinkReg(user(auth), req);
            case "DELETE /app/things/link": return moduleUnlink(user(auth), h.getFirst("x-bridge-id"), h.getFirst("x-module-id"));
            case "POST /app/things/ctrl": return control(user(auth), req);
            case "GET /app/things/ctrl": return controlResponse(user(auth), h.getFirst("tid"));
            case "GET /app/modules/reg-status": return moduleStatus(user(auth), h.getFirst("x-bridge-id"), h.getFirst("x-module-id"));
            case "DELETE /app/modules/del": return moduleUnlink(user(auth), h.getFirst("x-bridge-id"), h.getFirst("x-module-id"));
            case "GET /app/modules/log": return moduleLog(user(auth), h.getFirst("x-module-id"), query.get("page"), query.get("size"));
            case "POST /app/modules/pre-reg": return modulePreReg(user(auth), req);
            case "GET /app/keys/key": return lockKeyGet(user(auth), h.getFirst("x-module-id"));
            case "POST /app/keys/put": return lockKeysPut(user(auth), req);
            case "DELETE /app/keys/delete": return lockKeysDelete(user(auth), h.getFirst("x-module-id"));
            case "POST /app/firmwares/check": return firmwareCheck(user(auth), req);
            case "GET /app/products/sml-locks": return productsLocks();
        }
        throw new Fail(404, "NOT_FOUND", "No command at " + ex.getRequestMethod() + " " + path + ".");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    //---------------------------------------------------------------------------------------------
    // JSON
    //---------------------------------------------------------------------------------------------
    private JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                o.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
            }
        }
        return o;
    }

    private String ok(JsonElement data) {
        return gson.toJson(obj("code", 200, "message", "OK", "data", data));
    }

    private JsonObject error(Fail f) {
        return obj("code", f.code, "message", f.getMessage(), "desc", f.desc);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String dash(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    private static JsonObject child(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    //---------------------------------------------------------------------------------------------
    // Accounts and tokens
    //---------------------------------------------------------------------------------------------
    private Account newAccount(String userId, String password, String userName) {
        Account a = new Account();
        a.userId = userId;
        a.password = password;
        a.userName = userName;
        a.userNo = nextUserNo++;
        a.status = "INACTIVE";
        a.createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
        accounts.put(userId, a);
        return a;
    }

    private String issueToken(Account a) {
        Token t = new Token();
        t.userId = a.userId;
        t.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, t);
        return token;
    }

    /** The account of a token this server issued that has not expired. */
    private Account user(String auth) {
        Token t = auth != null ? tokens.get(auth) : null;
        Account a = t != null ? accounts.get(t.userId) : null;
        if (a == null || System.currentTimeMillis() >= t.expiresAt) {
            throw new Fail(401, "TOKEN_EXPIRED", "The access token has expired.");
        }
        return a;
    }

    private String imageUrl(Account a) {
        return a.imageNo != null ? getBaseUrl() + "/images/" + a.imageNo : null;
    }

    private void setImage(Account a, String base64) {
        if (base64 == null || base64.isEmpty()) {
            a.imageNo = null;
            return;
        }
        try {
            byte[] image = Base64.getMimeDecoder().decode(base64);
            a.imageNo = nextImageNo++;
            images.put(a.imageNo, image);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "BAD_REQUEST", "The profile image is not Base64.");
        }
    }

    private JsonObject profile(Account a) {
        return obj("user_id", a.userId, "user_name", a.userName, "profile_img_url", imageUrl(a),
                "country_code", a.countryCode, "mobile_number", a.mobileNumber, "user_status", a.status);
    }

    private String signUp(JsonObject req) {
        String userId = str(req, "user_id");
        if (userId == null || userId.isEmpty() || str(req, "password") == null) {
            throw new Fail(400, "BAD_REQUEST", "An id and a password are required.");
        }
        if (accounts.containsKey(userId)) {
            throw new Fail(409, "CONFLICT", "This id is already in use.");
        }
        Account a = newAccount(userId, str(req, "password"), str(req, "user_name"));
        a.countryCode = str(req, "country_code");
        a.mobileNumber = str(req, "mobile_number");
        if (str(req, "createdAt") != null) {
            a.createdAt = str(req, "createdAt");
        }
        setImage(a, str(req, "profile_img"));
        agree(a, req);
        JsonObject data = profile(a);
        data.addProperty("access_token", issueToken(a));
        return ok(data);
    }

    private String idCheck(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new Fail(400, "BAD_REQUEST", "The x-id header is missing.");
        }
        if (accounts.containsKey(userId)) {
            throw new Fail(409, "CONFLICT", "This id is already in use.");
        }
        return ok(null);
    }

    private String signIn(JsonObject req) {
        Account a = accounts.get(str(req, "user_id"));
        if (a == null) {
            throw new Fail(404, "USER_NOT_FOUND", "No account has this id.");
        }
        if (!a.password.equals(str(req, "password"))) {
            throw new Fail(400, "INVALID_PASSWORD", "The password is wrong.");
        }
        if (str(req, "fcm_token") != null) {
            a.fcmToken = str(req, "fcm_token");
        }
        return ok(obj("access_token", issueToken(a), "user_name", a.userName, "profile_img_url", imageUrl(a)));
    }

    private String refreshToken(String auth) {
        Token old = auth != null ? tokens.remove(auth) : null;
        Account a = old != null ? accounts.get(old.userId) : null;
        if (a == null) {
            throw new Fail(404, "NOT_FOUND", "This session is no longer valid; please sign in again.");
        }
        return ok(obj("access_token", issueToken(a)));
    }

    private String signOut(String auth, String type) {
        Account a = user(auth);
        tokens.remove(auth);
        if ("delete".equals(type)) {
            accounts.remove(a.userId);
            tokens.values().removeIf(t -> t.userId.equals(a.userId));
            activations.values().removeIf(act -> a.userId.equals(act.userId));
        }
        return ok(null);
    }

    private String updateProfile(String auth, JsonObject req) {
        String newPassword = str(req, "password_new") != null ? str(req, "password_new") : str(req, "password");
        if (req.has("user_no")) {
            // a reset after the find-password verification
            int userNo = req.get("user_no").getAsInt();
            Account a = null;
            for (Account each : accounts.values()) {
                if (each.userNo == userNo) {
                    a = each;
                }
            }
            if (a == null || !passwordResets.remove(userNo)) {
                throw new Fail(403, "FORBIDDEN", "The phone number was not verified for this account.");
            }
            a.password = newPassword;
            return ok(profile(a));
        }
        Account a = user(auth);
        if (str(req, "user_name") != null) {
            a.userName = str(req, "user_name");
        }
        if (req.has("profile_img")) {
            setImage(a, str(req, "profile_img"));
        }
        if (str(req, "password_new") != null) {
            if (!a.password.equals(str(req, "password"))) {
                throw new Fail(400, "INVALID_PASSWORD", "The current password is wrong.");
            }
            a.password = newPassword;
        }
        JsonObject data = profile(a);
        data.addProperty("access_token", auth);
        return ok(data);
    }

    private String activation(String auth, JsonObject req) {
        String mobile = str(req, "mobile_number");
        String type = str(req, "inquiry_type");
        if (mobile == null || mobile.isEmpty()) {
            throw new Fail(400, "BAD_REQUEST", "The mobile number is missing.");
        }
        Activation act = new Activation();
        if (type == null) {
            // sign-up or a new phone number of the account signed in
            act.userId = user(auth).userId;
        } else if (type.equals("id")) {
            if (accountsWithMobile(mobile).isEmpty()) {
                throw new Fail(404, "USER_NOT_FOUND", "No account has this mobile number.");
            }
        } else {
            Account a = accounts.get(str(req, "user_id"));
            if (a == null || !mobile.equals(a.mobileNumber)) {
                throw new Fail(404, "USER_NOT_FOUND", "No account has this id and mobile number.");
            }
            act.userId = a.userId;
        }
        act.code = String.format("%06d", random.nextInt(1000000));
        act.inquiryType = type;
        act.countryCode = str(req, "country_code");
        act.mobileNumber = mobile;
        activations.put(mobile, act);
        return ok(obj("activation_valid", "Y", "message", "The verification code was sent."));
    }

    private String verification(String auth, JsonObject req) {
        String type = str(req, "inquiry_type");
        Activation act = null;
        Account a = null;
        if (type == null) {
            a = user(auth);
            for (Activation each : activations.values()) {
                if (each.inquiryType == null && a.userId.equals(each.userId)) {
                    act = each;
                }
            }
        } else {
            act = activations.get(str(req, "mobile_number"));
            if (act != null && !type.equals(act.inquiryType)) {
                act = null;
            }
        }
        if (act == null) {
            throw new Fail(407, "NOT_AVAILABLE", "No verification code was sent to this number.");
        }
        if (!act.code.equals(str(req, "verification_code"))) {
            throw new Fail(400, "INVALID_CODE", "The verification code is wrong.");
        }
        activations.remove(act.mobileNumber);

        if (type == null) {
            a.countryCode = act.countryCode;
            a.mobileNumber = act.mobileNumber;
            a.status = "ACTIVE";
            if (str(req, "fcm_token") != null) {
                a.fcmToken = str(req, "fcm_token");
            }
            return ok(obj("access_token", issueToken(a), "message", "The mobile number was verified."));
        }
        if (type.equals("id")) {
            JsonArray ids = new JsonArray();
            for (Account each : accountsWithMobile(act.mobileNumber)) {
                ids.add(obj("user_id", each.userId, "reg_datetime", each.createdAt));
            }
            return ok(obj("userIdList", ids, "message", "The mobile number was verified."));
        }
        Account target = accounts.get(act.userId);
        if (target == null) {
            throw new Fail(404, "USER_NOT_FOUND", "The account no longer exists.");
        }
        passwordResets.add(target.userNo);
        return ok(obj("user_no", target.userNo, "message", "The mobile number was verified."));
    }

    private List<Account> accountsWithMobile(String mobile) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (mobile.equals(a.mobileNumber)) {
                list.add(a);
            }
        }
        return list;
    }

    private String fcm(Account a, String fcmToken) {
        a.fcmToken = fcmToken;
        return ok(null);
    }

    //---------------------------------------------------------------------------------------------
    // Start, terms, products
    //---------------------------------------------------------------------------------------------
    private String init(String auth, String appVersion) {
        Account a = DEFAULT_AUTH_TOKEN.equals(auth) ? null : user(auth);
        String needTos = "N";
        String needFw = "N";
        if (a != null) {
            for (Integer no : MANDATORY_TOS) {
                if (!a.agreedTos.contains(no)) {
                    needTos = "Y";
                }
            }
            for (JsonObject key : a.keys.values()) {
                String[] module = moduleFirmware.get(str(key, "module_model_id"));
                String[] lock = lockFirmware.get(str(key, "lock_model_id"));
                if (module != null && older(str(key, "module_fw_ver"), module[0], 16)
                        || lock != null && older(str(key, "lock_fw_ver"), lock[0], 10)) {
                    needFw = "Y";
                }
            }
        }
        JsonObject notice = noticeUrl != null ? obj("link_type", 1, "link", noticeUrl, "url", noticeUrl) : null;
        // an older app is offered the latest release (optional update)
        return ok(obj("lastestAppVersion", LATEST_APP_VERSION, "needAppUpdate", olderApp(appVersion) ? "O" : "N", "needFwUpdate", needFw,
                "needTosAgreement", needTos, "notice", notice));
    }

    private static boolean older(String current, String latest, int radix) {
        try {
            return Integer.parseInt(current, radix) < Integer.parseInt(latest, radix);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the app's version (dotted numbers) is below LATEST_APP_VERSION; false when unreadable. */
    private static boolean olderApp(String version) {
        try {
            String[] v = version.split("\\."), latest = LATEST_APP_VERSION.split("\\.");
            for (int i = 0; i < latest.length; i++) {
                int c = Integer.compare(i < v.length ? Integer.parseInt(v[i]) : 0, Integer.parseInt(latest[i]));
                if (c != 0) return c < 0;
            }
        } catch (RuntimeException e) {
            // no version, or not numbers
        }
        return false;
    }

    private String tos() {
        String docs = getBaseUrl() + "/docs/";
        JsonArray list = new JsonArray();
        list.add(obj("tos_no", 1, "is_mandatory", "true", "tos_title", docTitle("/docs/terms.html"),
                "tos_type", "TOS_CATEGORY_TERMS", "tos_url", docs + "terms.html"));
        list.add(obj("tos_no", 2, "is_mandatory", "true", "tos_title", docTitle("/docs/privacy.html"),
                "tos_type", "TOS_CATEGORY_PRIVACY", "tos_url", docs + "privacy.html"));
        list.add(obj("tos_no", 3, "is_mandatory", "false", "tos_title", docTitle("/docs/agree.html"),
                "tos_type", "TOS_CATEGORY_AGREE", "tos_url", docs + "agree.html"));
        return ok(obj("tosList", list));
    }

    private String agreeTos(String auth, JsonObject req) {
        if (auth == null) {
            return ok(null);
        }
        agree(user(auth), req);
        return ok(null);
    }

    /** The account agrees to the terms the request lists (agreed_tos). */
    private static void agree(Account a, JsonObject req) {
        if (req.has("agreed_tos")) {
            for (JsonElement no : req.getAsJsonArray("agreed_tos")) {
                a.agreedTos.add(no.getAsInt());
            }
        }
    }

    private String productsLocks() {
        // ids are what the app stores as the lock's model code; codes are the locks' product ids
        // (ProductConsts); types are the LockType codes
        JsonArray list = new JsonArray();
        list.add(obj("lock_model_id", "A990-FH", "lock_model_code", "FFFF180C", "lock_model_type", "1",
                "lock_model_desc", "Door lock", "lock_model_voice", 1, "lock_model_credential", 1));
        list.add(obj("lock_model_id", "GRAB100-FH", "lock_model_code", "FFFF1804", "lock_model_type", "1",
                "lock_model_desc", "Door lock", "lock_model_voice", 1, "lock_model_credential", 1));
        list.add(obj("lock_model_id", "SMART-LEVER-LOCK", "lock_model_code", "FFFF180A", "lock_model_type", "10",
                "lock_model_desc", "Lever lock", "lock_model_voice", 0, "lock_model_credential", 1));
        list.add(obj("lock_model_id", "SMART-MINI-LOCK", "lock_model_code", "D0110111", "lock_model_type", "20",
                "lock_model_desc", "Mini lock", "lock_model_voice", 0, "lock_model_credential", 1));
        return ok(obj("lockModelList", list));
    }

    private String firmwareCheck(Account a, JsonObject req) {
        String repository = getBaseUrl() + "/firmwares/";
        JsonArray list = new JsonArray();
        if (req.has("data")) {
            for (JsonElement each : req.getAsJsonArray("data")) {
                JsonObject m = each.getAsJsonObject();
                String[] module = moduleFirmware.get(str(m, "module_model_id"));
                String[] lock = lockFirmware.get(str(m, "lock_model_id"));
                JsonObject info = obj("module_id", str(m, "module_id"));
                if (module != null) {
                    info.add("module_ver", obj("bl_repository", repository + "bl_" + module[1],
                            "repository", repository + module[1], "current_ver", str(m, "module_ver"), "latest_ver", module[0]));
                }
                if (lock != null) {
                    info.add("lock_ver", obj("repository", repository + lock[1],
                            "current_ver", str(m, "lock_ver"), "latest_ver", lock[0]));
                }
                list.add(info);
            }
        }
        return ok(obj("moduleInfoList", list));
    }

    //---------------------------------------------------------------------------------------------
    // Firmware files
    //---------------------------------------------------------------------------------------------

    /**
     * The file a firmware check links to, made from the firmware tables: a DFU package (zip) of
     * manifest.json, the image (.bin: 16 KiB, word-aligned, its bytes drawn from the file name) and
     * its init packet (.dat: the DFU init command in protobuf, with the version, the image type and
     * size and the image's SHA-256). "bl_" names the module's bootloader package; null for a name
     * that is in no table.
     */
    byte[] firmwarePackage(String file) {
        boolean bootloader = file.startsWith("bl_");
        String name = bootloader ? file.substring(3) : file;
        Integer version = null;
        for (String[] m : moduleFirmware.values()) {
            if (m[1].equals(name)) version = Integer.parseInt(m[0], 16);
        }
        for (String[] l : lockFirmware.values()) {
            if (l[1].equals(name) && !bootloader) version = Integer.parseInt(l[0]);
        }
        if (version == null) {
            return null;
        }
        try {
            String base = file.substring(0, file.lastIndexOf('.'));
            byte[] image = new byte[16 * 1024];
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
            byte[] block = sha.digest(file.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < image.length; i += block.length) {
                System.arraycopy(block, 0, image, i, Math.min(block.length, image.length - i));
                block = sha.digest(block);
            }
            java.io.ByteArrayOutputStream hash = new java.io.ByteArrayOutputStream();
            protoField(hash, 1, 3);                          // hash_type SHA256
            protoField(hash, 2, sha.digest(image));          // hash
            java.io.ByteArrayOutputStream init = new java.io.ByteArrayOutputStream();
            protoField(init, 1, version);                    // fw_version
            protoField(init, 2, 52);                         // hw_version
            protoField(init, 4, bootloader ? 2 : 0);         // type: BOOTLOADER or APPLICATION
            protoField(init, bootloader ? 6 : 7, image.length);  // bl_size or app_size
            protoField(init, 8, hash.toByteArray());
            java.io.ByteArrayOutputStream command = new java.io.ByteArrayOutputStream();
            protoField(command, 1, 1);                       // op_code INIT
            protoField(command, 2, init.toByteArray());
            java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
            protoField(packet, 1, command.toByteArray());

            JsonObject manifest = obj("manifest", obj(bootloader ? "bootloader" : "application",
                    obj("bin_file", base + ".bin", "dat_file", base + ".dat")));
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
                z.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
                z.write(gson.toJson(manifest).getBytes(StandardCharsets.UTF_8));
                z.putNextEntry(new java.util.zip.ZipEntry(base + ".bin"));
                z.write(image);
                z.putNextEntry(new java.util.zip.ZipEntry(base + ".dat"));
                z.write(packet.toByteArray());
            }
            return zip.toByteArray();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void protoVarint(java.io.ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void protoField(java.io.ByteArrayOutputStream out, int field, long value) {
        protoVarint(out, (long) field << 3);
        protoVarint(out, value);
    }

    private static void protoField(java.io.ByteArrayOutputStream out, int field, byte[] value) {
        protoVarint(out, ((long) field << 3) | 2);
        protoVarint(out, value.length);
        out.write(value, 0, value.length);
    }

    //---------------------------------------------------------------------------------------------
    // Lock keys
    //---------------------------------------------------------------------------------------------
    private JsonObject key(Account a, String moduleId) {
        JsonObject key = moduleId != null ? a.keys.get(moduleId) : null;
        if (key == null) {
            throw new Fail(404, "NOT_FOUND", "This account has no key for the lock " + moduleId + ".");
        }
        return key;
    }

    /** Adds or updates the account's key for the lock, with the fields present in the parts. */
    private void putKey(Account a, String moduleId, JsonObject... parts) {
        if (moduleId == null) {
            throw new Fail(400, "BAD_REQUEST", "The module id is missing.");
        }
        JsonObject key = a.keys.computeIfAbsent(moduleId, id -> new JsonObject());
        for (JsonObject part : parts) {
            for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                key.add(e.getKey(), e.getValue());
            }
        }
    }

    private String lockKeyGet(Account a, String moduleId) {
        JsonObject key = key(a, moduleId);
        Integer push = key.has("is_push_alert") ? (key.get("is_push_alert").getAsBoolean() ? 1 : 0) : null;
        return ok(obj("alias", str(key, "alias"), "is_push_alert", push, "key_idx", key.get("key_idx"),
                "language", str(key, "language"), "location_name", str(key, "location_name"),
                "module_id", moduleId, "terminal_id", str(key, "terminal_id")));
    }

    private String lockKeysPut(Account a, JsonObject req) {
        putKey(a, str(req, "module_id"), req);
        return ok(null);
    }

    private String lockKeysDelete(Account a, String moduleId) {
        key(a, moduleId);
        a.keys.remove(moduleId);
        return ok(null);
    }

    private String push(Account a, String moduleId, String pushAlert) {
        key(a, moduleId).addProperty("is_push_alert", "true".equals(pushAlert));
        return ok(null);
    }

    private String modulePreReg(Account a, JsonObject req) {
        JsonObject module = child(req, "lock_module");
        putKey(a, str(module, "module_id"), module, child(req, "lock_key"));
        return ok(null);
    }

    //---------------------------------------------------------------------------------------------
    // Bridges and modules
    //---------------------------------------------------------------------------------------------
    private Bridge bridge(String brdgId) {
        Bridge b = brdgId != null ? bridges.get(brdgId) : null;
        if (b == null) {
            throw new Fail(417, "NOT_EXISTING_BRIDGE", "The bridge " + brdgId + " is not registered.");
        }
        return b;
    }

    private void setRegistered(Bridge b) {
        b.status = REGISTERED;
        b.updated = System.currentTimeMillis();
        // the lock the bridge was registered with comes online with it
        for (Module m : modules.values()) {
            if (b.brdgId.equals(m.brdgId) && REGISTERING.equals(m.status)) {
                m.status = REGISTERED;
                m.updated = b.updated;
            }
        }
    }

    private void newBridge(String brdgId, String ownerId, String status) {
        Bridge b = new Bridge();
        b.brdgId = brdgId;
        b.ownerId = ownerId;
        b.status = status;
        b.updated = System.currentTimeMillis();
        bridges.put(brdgId, b);
    }

    private void link(String brdgId, String moduleId, String status) {
        if (moduleId == null) {
            throw new Fail(400, "BAD_REQUEST", "The module id is missing.");
        }
        Module m = new Module();
        m.brdgId = brdgId;
        m.status = status;
        m.updated = System.currentTimeMillis();
        modules.put(moduleId, m);
    }

    private void removeBridge(String brdgId) {
        bridges.remove(brdgId);
        modules.values().removeIf(m -> brdgId.equals(m.brdgId));
    }

    private String bridgeReg(Account a, JsonObject req) {
        JsonObject bridge = child(req, "bridge");
        JsonObject module = child(req, "lock_module");
        String brdgId = str(bridge, "brdg_id");
        if (brdgId == null) {
            throw new Fail(400, "BAD_REQUEST", "The bridge id is missing.");
        }
        if (bridges.containsKey(brdgId)) {
            throw new Fail(409, "CONFLICT", "The bridge " + brdgId + " is already registered.");
        }
        putKey(a, str(module, "module_id"), module, child(req, "lock_key"));
        newBridge(brdgId, a.userId, REGISTERING);
        link(brdgId, str(module, "module_id"), REGISTERING);
        String mqttKey = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        return ok(obj("certificate_url", getBaseUrl() + API + "/certs/bridge", "mqtt_key", mqttKey));
    }

    private String bridgeLinkReg(Account a, JsonObject req) {
        JsonObject module = child(req, "lock_module");
        String brdgId = str(child(req, "bridge"), "brdg_id");
        bridge(brdgId);
        putKey(a, str(module, "module_id"), module, child(req, "lock_key"));
        link(brdgId, str(module, "module_id"), REGISTERED);
        return ok(null);
    }

    private String bridgeStatus(Account a, String brdgId) {
        Bridge b = bridge(brdgId);
        // without a bridge side, the bridge reports in by the second poll
        if (REGISTERING.equals(b.status) && ++b.polls >= 2 && bridgeResponder == null) {
            setRegistered(b);
        }
        return ok(obj("brdg_fw_ver", b.fwVer, "brdg_id", b.brdgId, "brdg_status", b.status,
                "is_owner", a.userId.equals(b.ownerId), "update_datetime", b.updated));
    }

    private String bridgeDelete(Account a, String brdgId) {
        bridge(brdgId);
        removeBridge(brdgId);
        return ok(null);
    }

    /** The lock registered to the bridge. */
    private Module module(String brdgId, String moduleId) {
        Module m = moduleId != null ? modules.get(moduleId) : null;
        if (m == null || !m.brdgId.equals(brdgId)) {
            throw new Fail(404, "NOT_FOUND", "The lock " + moduleId + " is not registered to the bridge " + brdgId + ".");
        }
        return m;
    }

    private String moduleStatus(Account a, String brdgId, String moduleId) {
        Module m = module(brdgId, moduleId);
        // without a bridge side, the bridge takes the lock in by the second poll
        if (REGISTERING.equals(m.status) && ++m.polls >= 2 && bridgeResponder == null) {
            m.status = REGISTERED;
            m.updated = System.currentTimeMillis();
        }
        // the bridge is named once it has the lock
        return ok(obj("module_id", moduleId, "brdg_id", REGISTERED.equals(m.status) ? m.brdgId : null,
                "module_status", m.status, "update_datetime", m.updated));
    }

    private String moduleUnlink(Account a, String brdgId, String moduleId) {
        module(brdgId, moduleId);
        modules.remove(moduleId);
        return ok(null);
    }

    private String moduleLog(Account a, String moduleId, String page, String size) {
        List<JsonObject> all = logs.getOrDefault(moduleId, new ArrayList<>());
        int n = size != null ? Integer.parseInt(size) : all.size();
        int from = page != null ? Integer.parseInt(page) * n : 0;
        JsonArray list = new JsonArray();
        // newest first
        for (int i = all.size() - 1 - from; i >= 0 && list.size() < n; i--) {
            list.add(all.get(i));
        }
        return ok(list);
    }

    //---------------------------------------------------------------------------------------------
    // Device control
    //---------------------------------------------------------------------------------------------
    private String control(Account a, JsonObject req) {
        String type = str(req, "cmd_type");
        String target = str(req, "cmd_target");
        String brdgId = str(req, "brdg_id");
        String moduleId = str(req, "module_id");
        String tid = UUID.randomUUID().toString();
        JsonObject msg = child(req, "msg");
        JsonObject sent = msg.has("control") && msg.getAsJsonArray("control").size() > 0
                ? msg.getAsJsonArray("control").get(0).getAsJsonObject() : new JsonObject();
        controlLog.add(String.join(" ", dash(type), dash(target), dash(brdgId), dash(moduleId),
                dash(str(sent, "resource")), dash(str(sent, "value"))));

        if ("A".equals(type)) {
            // MODULE_REG
            bridge(brdgId);
            link(brdgId, moduleId, REGISTERING);
        } else if ("D".equals(type) && "brdg".equals(target)) {
            // BRIDGE_DELETE
            bridge(brdgId);
            removeBridge(brdgId);
        } else if ("D".equals(type)) {
            // MODULE_DEL
            moduleUnlink(a, brdgId, moduleId);
        } else {
            bridge(brdgId);
            Ctrl c = new Ctrl();
            c.userId = a.userId;
            c.cmdType = type;
            c.cmdTarget = target;
            c.brdgId = brdgId;
            c.moduleId = moduleId;
            c.resource = str(sent, "resource");
            c.value = str(sent, "value");
            ctrls.put(tid, c);
            // the bridge gets the control at once, whether or not the app polls for its answer
            relay(c);
        }
        JsonObject data = req.deepCopy();
        data.addProperty("tid", tid);
        return ok(data);
    }

    /** Hands a control for a lock to its bridge until the bridge answers it. */
    private void relay(Ctrl c) {
        if (bridgeResponder == null || c.reply != null || "brdg".equals(c.cmdTarget)) {
            return;
        }
        c.reply = bridgeResponder.answer(c.brdgId, c.moduleId, c.resource, c.value);
        if (c.reply != null && "control_msg".equals(c.resource)) {
            Account user = accounts.get(c.userId);
            logs.computeIfAbsent(c.moduleId, id -> new ArrayList<>()).add(obj("event_value", c.reply,
                    "msg_text", c.resource, "user_name", user != null ? user.userName : null,
                    "profile_img_url", user != null ? imageUrl(user) : null));
        }
    }

    private String controlResponse(Account a, String tid) {
        Ctrl c = tid != null ? ctrls.get(tid) : null;
        if (c == null) {
            throw new Fail(404, "NOT_FOUND", "No control has the tid " + tid + ".");
        }
        JsonObject ack = new JsonObject();
        JsonObject report = new JsonObject();
        if (bridgeResponder != null) {
            if ("brdg".equals(c.cmdTarget)) {
                if ("R".equals(c.cmdType)) {
                    int time = bridgeResponder.bleConnTime(c.brdgId, c.moduleId);
                    ack.addProperty("ble_conn_status", time > 0 ? 1 : 0);
                    ack.addProperty("ble_conn_time", time);
                }
            } else {
                relay(c);
                if (c.reply != null) {
                    // a measurement is a report; any other reply acknowledges the command
                    ("control_get_rssi".equals(c.resource) ? report : ack).addProperty("value", c.reply);
                }
            }
        }
        return ok(obj("ack", ack, "report", report));
    }
}
