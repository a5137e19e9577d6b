/*
 * Stand-in for the app's server (accounts, captchas, tags, shares, locators, safe regions, files,
 * firmware and app versions). A small in-memory HTTP server speaking the JSON the app's rxApi
 * services send and parse. Run it with main(port) or start(port)/stop() from tests; port 0 takes a
 * free port. Replies are JSON objects with "ret" 0, or "ret" = error code and "error" = message;
 * a missing or ended token gets HTTP 401. It also serves the help pages that the app names on its
 * fixed help host (ApiClient.HELP_HOST), under /help-center/, from the data in stubs/help-center/.
 */
package com.zenranor.blehunter.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    // error codes the app's screens react to
    static final int ACCOUNT_NOT_FOUND = 201;
    static final int ACCOUNT_EXISTS = 203;
    static final int CAPTCHA_WRONG = 204;
    static final int EMAIL_VERIFIED = 207;
    static final int CAPTCHA_BLOCKED = 210;
    static final int WRONG_PASSWORD = 220;
    static final int BAD_REQUEST = 300;
    static final int TAG_TAKEN = 302;
    static final int TAG_NOT_FOUND = 304;
    static final int NOT_SUPPORTED = 305;
    static final int SHARE_NOT_FOUND = 316;
    static final int ALREADY_SHARED = 317;
    static final int SHARED_TAG_NOT_FOUND = 318;
    static final int LOCATOR_NOT_FOUND = 334;
    static final int LOCATOR_OFFLINE = 335;
    static final int REQUEST_NOT_FOUND = 336;
    static final int REGION_NOT_FOUND = 337;
    /** Captchas one phone or e-mail may be sent before it is blocked. */
    static final int MAX_CAPTCHAS = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Integer> captchaCounts = new HashMap<>();
    private final Map<String, JsonObject> tags = new LinkedHashMap<>();
    private final List<String[]> shares = new ArrayList<>();
    private final Map<String, JsonObject> trackers = new HashMap<>();
    private final Map<String, Loc> locators = new LinkedHashMap<>();
    private final Map<String, String[]> applies = new LinkedHashMap<>();
    private final Map<String, JsonObject> regions = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> firmware = new HashMap<>();
    private final JsonArray products = new JsonArray();
    private JsonObject appVersion = version(1, "1.0", "", "");
    /** Help pages put by putPage; the others under /help-center/ come from stubs/help-center/. */
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer http;

    static class Account {
        String uuid = UUID.randomUUID().toString();
        String countryCode;
        String phone;
        String email;
        String password;
        /** "google:<identity>" for an account made by a sign-in service. */
        String service;
        int emailStatus;
        JsonObject profile = new JsonObject();
    }

    /** One user's entry for a tracker (role "2") or a friend (role "1"). */
    static class Loc {
        String uuid = UUID.randomUUID().toString();
        String holder;
        String sn;
        String friend;
        String alias;
        boolean owner;
    }

    static class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in at " + server.baseUrl());
    }

    /** Starts on the loopback address; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last captcha sent to a phone number or e-mail address, or null. */
    public synchronized String lastCaptcha(String phoneOrEmail) {
        return captchas.get(phoneOrEmail.toLowerCase());
    }

    /** The user opened the link of the confirmation mail. */
    public synchronized void confirmEmail(String email) {
        Account account = byEmail(email);
        if (account != null) {
            account.emailStatus = 1;
        }
    }

    /**
     * The newest firmware of a device type: its image is served under /files/ (start first), the
     * firmware check answers it and the device catalogue lists it as the type's last firmware.
     */
    public synchronized void putFirmware(String productId, String version, byte[] image) {
        String name = "firmware-" + productId + "-" + version + ".bin";
        files.put(name, image);
        JsonObject info = new JsonObject();
        info.addProperty("product_id", productId);
        info.addProperty("version", version);
        info.addProperty("url", baseUrl() + "files/" + name);
        info.addProperty("file_name", name);
        firmware.put(productId, info);
        // A new entry raises the catalogue's version; the app keeps the last entry of a product id.
        JsonObject product = new JsonObject();
        for (JsonElement known : products) {
            if (known.getAsJsonObject().get("product_id").getAsString().equals(productId)) {
                product = known.getAsJsonObject().deepCopy();
            }
        }
        product.addProperty("product_id", Integer.parseInt(productId));
        product.add("last_firmware", info.deepCopy());
        products.add(product);
    }

    /** Adds a device type to the catalogue, which raises its version. */
    public synchronized void putProduct(JsonObject product) {
        products.add(product);
    }

    public synchronized void setAppVersion(int versionCode, String versionName, String description, String downloadUrl) {
        appVersion = version(versionCode, versionName, description, downloadUrl);
    }

    /**
     * Serves a help page (the help index, a maker's permission help, an article) at a path under
     * /help-center/, in place of the one of the data under stubs/help-center/.
     */
    public synchronized void putPage(String path, String text) {
        pages.put(path, text);
    }

    /** The help page at this path, or null when there is none. */
    private byte[] page(String path) throws IOException {
        if (pages.containsKey(path)) {
            return pages.get(path).getBytes(StandardCharsets.UTF_8);
        }
        try (InputStream in = AppServer.class.getResourceAsStream(path)) {
            return in == null ? null : readAll(in);
        }
    }

    private static JsonObject version(int code, String name, String description, String url) {
        JsonObject v = new JsonObject();
        v.addProperty("versionCode", code);
        v.addProperty("versionName", name);
        v.addProperty("description", description);
        v.addProperty("downloadUrl", url);
        return v;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                out = files.get(path.substring(7));
                type = "application/octet-stream";
            } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/help-center/") && (out = page(path)) != null) {
                type = path.endsWith(".json") ? type : "text/markdown; charset=utf-8";
            } else {
                JsonObject reply = route(ex, path, raw);
                reply.addProperty("ret", 0);
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(400, BAD_REQUEST, "bad request: " + e);
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("ret", f.code);
            error.addProperty("error", f.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(HttpExchange ex, String path, byte[] raw) {
        String m = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        JsonObject body = multipart || raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, byte[]> parts = multipart ? multipart(raw, contentType) : new HashMap<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        String[] p;
        // no token needed
        if ((p = match(m, path, "POST", "/api/v1/captcha/*")) != null) return captcha(p[0], body);
        if ((p = match(m, path, "POST", "/api/v1/login/**")) != null) return login(p[0], body);
        if ((p = match(m, path, "POST", "/api/v1/register/*")) != null) return register(p[0], body);
        if (match(m, path, "POST", "/api/v1/password/email") != null) return mailPasswordReset(body);
        if (match(m, path, "POST", "/api/v1/password/reset") != null) return resetPassword(body);
        if (match(m, path, "GET", "/api/v1/version") != null) return appVersion.deepCopy();
        if (match(m, path, "POST", "/api/v1/firmware/check") != null) return checkFirmware(body);
        if (match(m, path, "GET", "/api/v1/devices") != null) return devices(query);
        Account me = signedIn(auth);
        String token = auth.substring(6);
        // account
        if (match(m, path, "GET", "/api/v1/user") != null) return with("user", userJson(me, token));
        if (match(m, path, "PUT", "/api/v1/user") != null) return modifyUser(me, body, token);
        if (match(m, path, "PUT", "/api/v1/user/profile") != null) return modifyUser(me, body, token);
        if (match(m, path, "DELETE", "/api/v1/user") != null) return deleteAccount(me);
        if (match(m, path, "POST", "/api/v1/user/email") != null) return bindEmail(me, body);
        if (match(m, path, "POST", "/api/v1/user/mobile") != null) return bindPhone(me, body, token);
        if (match(m, path, "POST", "/api/v1/logout") != null) {
            tokens.remove(token);
            return new JsonObject();
        }
        // tags, shares, files
        if ((p = match(m, path, "POST", "/api/*/nuts/*")) != null) return bindNut(me, p[1], body);
        if (match(m, path, "GET", "/api/v1/nuts") != null) return nuts(me);
        if (match(m, path, "DELETE", "/api/v1/nuts") != null) return deleteNut(me, query.get("tagId"));
        if ((p = match(m, path, "POST", "/api/v1/nuts/lost/*")) != null) return declareLost(me, p[0], body);
        if (match(m, path, "GET", "/api/v1/shares") != null) return shareRecords(me, query.get("articleUUID"));
        if (match(m, path, "POST", "/api/v1/shares") != null) return invite(me, body);
        if (match(m, path, "DELETE", "/api/v1/shares") != null) return deleteShare(me, body);
        if (match(m, path, "POST", "/api/v1/files") != null) return upload(me, parts, host);
        // locators and safe regions
        if (match(m, path, "GET", "/api/v1/locators") != null) return with("locators", locatorsOf(me));
        if (match(m, path, "POST", "/api/v1/locators/sn") != null) return bindTracker(me, str(body, "sn"));
        if (match(m, path, "POST", "/api/v1/locators/qrcode") != null) return bindTracker(me, lastSegment(str(body, "url")));
        if (match(m, path, "POST", "/api/v1/locators/apply") != null) return apply(me, body);
        if (match(m, path, "GET", "/api/v1/locators/apply") != null) return appliesTo(me);
        if (match(m, path, "PUT", "/api/v1/locators/apply") != null) return handleApply(me, body);
        if ((p = match(m, path, "GET", "/api/v1/locators/*/share")) != null) return shareUsers(me, p[0]);
        if ((p = match(m, path, "PUT", "/api/v1/locators/*/safeRegions")) != null) return trackerRegions(me, p[0], body);
        if ((p = match(m, path, "POST", "/api/v1/locators/*/*")) != null) return command(me, p[0], p[1]);
        if ((p = match(m, path, "GET", "/api/v1/locators/*")) != null) return with("locator", locatorJson(ownLoc(me, p[0])));
        if ((p = match(m, path, "PUT", "/api/v1/locators/*")) != null) return modifyLocator(me, p[0], body, parts, host);
        if ((p = match(m, path, "DELETE", "/api/v1/locators/*")) != null) return deleteLocator(me, p[0]);
        if (match(m, path, "GET", "/api/v1/safeRegions") != null) return with("data", regionsOf(me));
        if (match(m, path, "POST", "/api/v1/safeRegions") != null) return putRegion(me, UUID.randomUUID().toString(), body);
        if ((p = match(m, path, "PUT", "/api/v1/safeRegions/*")) != null) return putRegion(me, region(me, p[0]).get("uuid").getAsString(), body);
        if ((p = match(m, path, "DELETE", "/api/v1/safeRegions/*")) != null) return deleteRegion(me, p[0]);
        throw new Fail(404, 404, "no such call: " + m + " " + path);
    }

    // ---- accounts

    private JsonObject captcha(String type, JsonObject body) {
        String key = type.equals("mailCaptcha") ? str(body, "email") : str(body, "phoneNumber");
        if (key == null) {
            throw fail(BAD_REQUEST, "no phone number or e-mail");
        }
        key = key.toLowerCase();
        int count = captchaCounts.merge(key, 1, Integer::sum);
        if (count > MAX_CAPTCHAS) {
            throw fail(CAPTCHA_BLOCKED, "too many captchas for " + key);
        }
        captchas.put(key, String.format("%06d", random.nextInt(1000000)));
        return new JsonObject();
    }

    private void checkCaptcha(String key, String captcha) {
        if (key == null || captcha == null || !captcha.equals(captchas.get(key.toLowerCase()))) {
            throw fail(CAPTCHA_WRONG, "wrong captcha");
        }
        captchas.remove(key.toLowerCase());
    }

    private JsonObject login(String type, JsonObject body) {
        Account account;
        if (type.equals("email")) {
            account = byEmail(str(body, "email"));
        } else if (type.equals("mobile") || type.equals("mobile/captcha")) {
            account = byPhone(str(body, "countryCode"), str(body, "phoneNumber"));
        } else {
            return issueToken(serviceAccount(type, body));
        }
        if (account == null) {
            throw fail(ACCOUNT_NOT_FOUND, "no such account");
        }
        if (type.equals("mobile/captcha")) {
            checkCaptcha(account.phone, str(body, "smsCaptcha"));
        } else if (account.password == null || !account.password.equals(str(body, "password"))) {
            throw fail(WRONG_PASSWORD, "wrong password");
        }
        return issueToken(account);
    }

    /**
     * A sign-in service's identity (its user id, else the token, which names the identity): the
     * account of that identity, made on its first sign-in.
     */
    private Account serviceAccount(String type, JsonObject body) {
        String id = str(body, "userId") != null ? str(body, "userId") : str(body, "token");
        if (id == null) {
            throw fail(BAD_REQUEST, "no identity from " + type);
        }
        for (Account a : accounts.values()) {
            if ((type + ":" + id).equals(a.service)) {
                return a;
            }
        }
        Account account = new Account();
        account.service = type + ":" + id;
        accounts.put(account.uuid, account);
        return account;
    }

    private JsonObject register(String mode, JsonObject body) {
        Account account = new Account();
        account.password = str(body, "password");
        if (mode.equals("mobile")) {
            account.countryCode = digits(str(body, "countryCode"));
            account.phone = str(body, "phoneNumber");
            if (account.phone == null || account.password == null) {
                throw fail(BAD_REQUEST, "phone number and password needed");
            }
            if (byPhone(account.countryCode, account.phone) != null) {
                throw fail(ACCOUNT_EXISTS, "the phone number is registered");
            }
            checkCaptcha(account.phone, str(body, "smsCaptcha"));
        } else if (mode.equals("email")) {
            account.email = str(body, "email");
            if (account.email == null || account.password == null) {
                throw fail(BAD_REQUEST, "e-mail and password needed");
            }
            if (byEmail(account.email) != null) {
                throw fail(ACCOUNT_EXISTS, "the e-mail address is registered");
            }
        } else {
            throw fail(BAD_REQUEST, "unknown mode " + mode);
        }
        accounts.put(account.uuid, account);
        return issueToken(account);
    }

    private JsonObject issueToken(Account account) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account.uuid);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token.toString());
        reply.addProperty("uuid", account.uuid);
        return reply;
    }

    private Account signedIn(String auth) {
        String uuid = auth != null && auth.startsWith("Basic ") ? tokens.get(auth.substring(6)) : null;
        if (uuid == null || !accounts.containsKey(uuid)) {
            throw new Fail(401, 401, "sign-in expired");
        }
        return accounts.get(uuid);
    }

    private JsonObject mailPasswordReset(JsonObject body) {
        Account account = byEmail(str(body, "email"));
        if (account == null) {
            throw fail(ACCOUNT_NOT_FOUND, "no such account");
        }
        captchas.put(account.email.toLowerCase(), String.format("%06d", random.nextInt(1000000)));
        return new JsonObject();
    }

    /** A new password ends every sign-in of the account. */
    private JsonObject resetPassword(JsonObject body) {
        Account account = byPhone(str(body, "countryCode"), str(body, "phoneNumber"));
        if (account == null) {
            throw fail(ACCOUNT_NOT_FOUND, "no such account");
        }
        checkCaptcha(account.phone, str(body, "smsCaptcha"));
        account.password = str(body, "password");
        tokens.values().removeIf(account.uuid::equals);
        return new JsonObject();
    }

    private JsonObject bindEmail(Account me, JsonObject body) {
        String email = str(body, "email");
        Account holder = byEmail(email);
        if (email == null) {
            throw fail(BAD_REQUEST, "no e-mail");
        }
        if (holder != null && holder != me) {
            throw fail(ACCOUNT_EXISTS, "the e-mail address is registered");
        }
        if (holder == me && me.emailStatus == 1) {
            throw fail(EMAIL_VERIFIED, "the e-mail address is already verified");
        }
        me.email = email;
        me.emailStatus = 0;
        return new JsonObject();
    }

    /** Binds a phone number to the signed-in account with the captcha sent to it. */
    private JsonObject bindPhone(Account me, JsonObject body, String token) {
        String phone = str(body, "phoneNumber");
        Account holder = byPhone(str(body, "countryCode"), phone);
        if (holder != null && holder != me) {
            throw fail(ACCOUNT_EXISTS, "the phone number is registered");
        }
        checkCaptcha(phone, str(body, "captcha"));
        me.countryCode = digits(str(body, "countryCode"));
        me.phone = phone;
        return with("user", userJson(me, token));
    }

    private JsonObject modifyUser(Account me, JsonObject body, String token) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            me.profile.add(e.getKey().equals("full_name") ? "name" : e.getKey(), e.getValue());
        }
        return with("user", userJson(me, token));
    }

    private JsonObject deleteAccount(Account me) {
        accounts.remove(me.uuid);
        tokens.values().removeIf(me.uuid::equals);
        tags.values().removeIf(t -> me.uuid.equals(str(t, "owner_uuid")));
        shares.removeIf(s -> s[1].equals(me.uuid) || !tags.containsKey(s[0]));
        locators.values().removeIf(l -> l.holder.equals(me.uuid) || me.uuid.equals(l.friend)
                || (l.sn != null && me.uuid.equals(str(trackers.get(l.sn), "owner_uuid"))));
        trackers.values().removeIf(t -> me.uuid.equals(str(t, "owner_uuid")));
        regions.values().removeIf(r -> me.uuid.equals(str(r, "owner_uuid")));
        return new JsonObject();
    }

    private JsonObject userJson(Account a, String token) {
        JsonObject user = a.profile.deepCopy();
        user.addProperty("uuid", a.uuid);
        user.addProperty("access_token", token);
        if (a.email != null) {
            JsonObject email = new JsonObject();
            email.addProperty("address", a.email);
            email.addProperty("verify_status", a.emailStatus);
            user.add("email", email);
        }
        if (a.phone != null) {
            JsonObject mobile = new JsonObject();
            mobile.addProperty("country_code", a.countryCode);
            mobile.addProperty("phone_number", a.phone);
            user.add("mobile", mobile);
        }
        user.addProperty("login_name", a.phone != null ? a.phone : a.email != null ? a.email : a.service);
        return user;
    }

    /** What other users see of an account. */
    private JsonObject person(String uuid) {
        Account a = accounts.get(uuid);
        JsonObject p = new JsonObject();
        p.addProperty("uuid", uuid);
        if (a != null) {
            p.add("name", a.profile.get("name"));
            p.add("avatar_url", a.profile.get("avatar_url"));
            p.addProperty("email", a.email);
            p.addProperty("country_code", a.countryCode);
            p.addProperty("phone_number", a.phone);
        }
        return p;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String countryCode, String phone) {
        for (Account a : accounts.values()) {
            if (a.phone != null && a.phone.equals(phone) && a.countryCode.equals(digits(countryCode))) {
                return a;
            }
        }
        return null;
    }

    // ---- app data

    private JsonObject devices(Map<String, String> query) {
        JsonObject reply = new JsonObject();
        reply.addProperty("lastVersion", products.size());
        String held = query.get("lastVersion");
        if (held == null || !held.matches("\\d+") || Integer.parseInt(held) < products.size()) {
            JsonObject data = new JsonObject();
            data.add("items", products.deepCopy());
            reply.add("data", data);
        }
        return reply;
    }

    /** Answers the stored firmware of the device type when it is newer than the one given. */
    private JsonObject checkFirmware(JsonObject body) {
        JsonObject stored = firmware.get(str(body, "deviceName"));
        String current = str(body, "firmwareVersion");
        JsonObject reply = new JsonObject();
        if (stored != null && (current == null || !current.matches("\\d+")
                || Integer.parseInt(stored.get("version").getAsString()) > Integer.parseInt(current))) {
            reply.add("firmware", stored.deepCopy());
        }
        return reply;
    }

    // ---- tags and shares

    /** A tag is known by its tag_id, or by its device_id (its Bluetooth address) when it has none: a new tag gets that as its tag_id. */
    private JsonObject bindNut(Account me, String action, JsonObject body) {
        String tagId = str(body, "tag_id") != null ? str(body, "tag_id") : str(body, "device_id");
        JsonObject tag = tagId == null ? null : tags.get(tagId);
        if (action.equals("bind")) {
            if (tagId == null) {
                throw fail(BAD_REQUEST, "no tag_id or device_id");
            }
            if (tag != null && !me.uuid.equals(str(tag, "owner_uuid"))) {
                throw fail(TAG_TAKEN, "the tag belongs to another account");
            }
            if (tag == null) {
                tag = new JsonObject();
                tag.addProperty("uuid", UUID.randomUUID().toString());
                tag.addProperty("owner_uuid", me.uuid);
                tag.addProperty("tag_id", tagId);
                tags.put(tagId, tag);
            }
        } else if (!action.equals("update")) {
            throw fail(BAD_REQUEST, "unknown action " + action);
        } else if (tag == null || !me.uuid.equals(str(tag, "owner_uuid"))) {
            throw fail(TAG_NOT_FOUND, "no such tag");
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("uuid") && !e.getKey().equals("owner_uuid")) {
                tag.add(e.getKey(), e.getValue());
            }
        }
        return with("nut", tag.deepCopy());
    }

    private JsonObject nuts(Account me) {
        JsonArray own = new JsonArray();
        JsonArray sub = new JsonArray();
        for (Map.Entry<String, JsonObject> e : tags.entrySet()) {
            if (me.uuid.equals(str(e.getValue(), "owner_uuid"))) {
                own.add(e.getValue().deepCopy());
            } else if (shareOf(e.getKey(), me.uuid) != null) {
                sub.add(e.getValue().deepCopy());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("nutsOwn", own);
        reply.add("nutsSub", sub);
        return reply;
    }

    private JsonObject deleteNut(Account me, String id) {
        String tagId = ownTag(me, id, TAG_NOT_FOUND);
        tags.remove(tagId);
        shares.removeIf(s -> s[0].equals(tagId));
        return new JsonObject();
    }

    private JsonObject declareLost(Account me, String action, JsonObject body) {
        if (!action.equals("create")) {
            throw fail(NOT_SUPPORTED, "unknown action " + action);
        }
        JsonObject tag = tags.get(ownTag(me, str(body, "tagId"), TAG_NOT_FOUND));
        tag.addProperty("status", 2);
        tag.add("trace_region", body.get("traceRegion"));
        return new JsonObject();
    }

    private JsonObject shareRecords(Account me, String id) {
        String tagId = ownTag(me, id, TAG_NOT_FOUND);
        JsonArray records = new JsonArray();
        for (String[] share : shares) {
            if (share[0].equals(tagId)) {
                JsonObject record = person(share[1]);
                record.addProperty("user_uuid", share[1]);
                record.addProperty("create_time", Long.parseLong(share[2]));
                records.add(record);
            }
        }
        return with("shareRecords", records);
    }

    private JsonObject invite(Account me, JsonObject body) {
        String tagId = ownTag(me, str(body, "articleUUID"), TAG_NOT_FOUND);
        Account friend = str(body, "email") != null ? byEmail(str(body, "email"))
                : byPhone(str(body, "countryCode"), str(body, "phoneNumber"));
        if (friend == null) {
            throw fail(ACCOUNT_NOT_FOUND, "no such account");
        }
        if (friend == me) {
            throw fail(BAD_REQUEST, "the tag is yours");
        }
        if (shareOf(tagId, friend.uuid) != null) {
            throw fail(ALREADY_SHARED, "already shared");
        }
        shares.add(new String[]{tagId, friend.uuid, String.valueOf(System.currentTimeMillis() / 1000)});
        return new JsonObject();
    }

    /** An empty userUUID leaves a share given to the caller; the owner may end any share. */
    private JsonObject deleteShare(Account me, JsonObject body) {
        String tagId = findTag(str(body, "articleUUID"));
        if (tagId == null) {
            throw fail(SHARED_TAG_NOT_FOUND, "no such tag");
        }
        String user = str(body, "userUUID");
        boolean owner = me.uuid.equals(str(tags.get(tagId), "owner_uuid"));
        String[] share = shareOf(tagId, user == null || user.isEmpty() ? me.uuid : user);
        if (share == null || (!owner && !share[1].equals(me.uuid))) {
            throw fail(SHARE_NOT_FOUND, "no such share");
        }
        shares.remove(share);
        return new JsonObject();
    }

    private JsonObject upload(Account me, Map<String, byte[]> parts, String host) {
        byte[] file = parts.get("file");
        if (file == null) {
            throw fail(BAD_REQUEST, "no file");
        }
        String id = UUID.randomUUID().toString();
        files.put(id, file);
        String url = host + id;
        String type = text(parts.get("fileType"));
        if ("AVATAR".equals(type)) {
            me.profile.addProperty("avatar_url", url);
        } else if ("ARTICLE_IMG".equals(type) && parts.containsKey("tagId")) {
            tags.get(ownTag(me, text(parts.get("tagId")), TAG_NOT_FOUND)).addProperty("avatar", url);
        }
        return with("downloadUrl", url);
    }

    private String findTag(String id) {
        if (id == null) {
            return null;
        }
        if (tags.containsKey(id)) {
            return id;
        }
        for (Map.Entry<String, JsonObject> e : tags.entrySet()) {
            if (id.equals(str(e.getValue(), "uuid"))) {
                return e.getKey();
            }
        }
        return null;
    }

    private String ownTag(Account me, String id, int code) {
        String tagId = findTag(id);
        if (tagId == null || !me.uuid.equals(str(tags.get(tagId), "owner_uuid"))) {
            throw fail(code, "no such tag");
        }
        return tagId;
    }

    private String[] shareOf(String tagId, String user) {
        for (String[] share : shares) {
            if (share[0].equals(tagId) && share[1].equals(user)) {
                return share;
            }
        }
        return null;
    }

    // ---- locators (GPS trackers and friends) and safe regions

    private JsonObject bindTracker(Account me, String sn) {
        if (sn == null || sn.isEmpty()) {
            throw fail(BAD_REQUEST, "no serial number");
        }
        if (trackers.containsKey(sn) && trackers.get(sn).has("owner_uuid")) {
            throw fail(TAG_TAKEN, "the tracker is bound");
        }
        if (!trackers.containsKey(sn)) {
            putTracker(with("sn", sn));
        }
        trackers.get(sn).addProperty("owner_uuid", me.uuid);
        Loc loc = newLoc(me.uuid);
        loc.sn = sn;
        loc.owner = true;
        return with("locator", locatorJson(loc));
    }

    /**
     * A GPS tracker as it reports itself, by its "sn": name, battery, "sim_info", "mode",
     * "sleep_time", "location" and the like, kept as given; an account binds it by its sn.
     */
    public synchronized void putTracker(JsonObject device) {
        JsonObject tracker = device.deepCopy();
        String sn = str(tracker, "sn");
        JsonObject defaults = new JsonObject();
        defaults.addProperty("name", sn);
        defaults.addProperty("online", 1);
        defaults.addProperty("status", 1);
        defaults.addProperty("qr_code", "tracker/" + sn);
        defaults.add("safe_regions", new JsonArray());
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            if (!tracker.has(e.getKey())) {
                tracker.add(e.getKey(), e.getValue());
            }
        }
        trackers.put(sn, tracker);
    }

    private Loc newLoc(String holder) {
        Loc loc = new Loc();
        loc.holder = holder;
        locators.put(loc.uuid, loc);
        return loc;
    }

    private JsonObject locatorJson(Loc loc) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", loc.uuid);
        json.addProperty("alias", loc.alias);
        JsonObject role = new JsonObject();
        role.addProperty("type", loc.sn != null ? "2" : "1");
        json.add("role", role);
        json.addProperty("owner", loc.owner ? 1 : 0);
        JsonObject user = person(loc.sn != null ? loc.holder : loc.friend);
        user.addProperty("alias", loc.alias);
        json.add("user", user);
        if (loc.sn != null) {
            JsonObject device = trackers.get(loc.sn).deepCopy();
            device.addProperty("owner", loc.owner ? 1 : 0);
            json.add("device", device);
            json.add("safe_regions", device.get("safe_regions"));
        }
        return json;
    }

    private JsonArray locatorsOf(Account me) {
        JsonArray list = new JsonArray();
        for (Loc loc : locators.values()) {
            if (loc.holder.equals(me.uuid)) {
                list.add(locatorJson(loc));
            }
        }
        return list;
    }

    private Loc ownLoc(Account me, String uuid) {
        Loc loc = locators.get(uuid);
        if (loc == null || !loc.holder.equals(me.uuid)) {
            throw fail(LOCATOR_NOT_FOUND, "no such locator");
        }
        return loc;
    }

    private Loc trackerLoc(Account me, String uuid) {
        Loc loc = ownLoc(me, uuid);
        if (loc.sn == null || !loc.owner) {
            throw fail(LOCATOR_NOT_FOUND, "not your tracker");
        }
        return loc;
    }

    /** The holder edits alias; the tracker's owner edits alias of any entry and the tracker itself. */
    private JsonObject modifyLocator(Account me, String uuid, JsonObject body, Map<String, byte[]> parts, String host) {
        Loc loc = locators.get(uuid);
        JsonObject tracker = loc == null || loc.sn == null ? null : trackers.get(loc.sn);
        boolean owner = tracker != null && me.uuid.equals(str(tracker, "owner_uuid"));
        if (loc == null || (!loc.holder.equals(me.uuid) && !owner)) {
            throw fail(LOCATOR_NOT_FOUND, "no such locator");
        }
        if (body.has("alias")) {
            loc.alias = str(body, "alias");
        }
        for (String key : new String[]{"name", "mode", "sleep_time"}) {
            if (body.has(key) && owner) {
                tracker.add(key, body.get(key));
            } else if (body.has(key)) {
                throw fail(BAD_REQUEST, "only the owner sets " + key);
            }
        }
        if (parts.containsKey("avatar") && owner) {
            String id = UUID.randomUUID().toString();
            files.put(id, parts.get("avatar"));
            tracker.addProperty("avatar", host + id);
        }
        return with("locator", locatorJson(loc));
    }

    /** The owner's entry takes the tracker and every share with it; a friend entry ends both sides. */
    private JsonObject deleteLocator(Account me, String uuid) {
        Loc loc = locators.get(uuid);
        boolean trackerOwner = loc != null && loc.sn != null && me.uuid.equals(str(trackers.get(loc.sn), "owner_uuid"));
        if (loc == null || (!loc.holder.equals(me.uuid) && !trackerOwner)) {
            throw fail(LOCATOR_NOT_FOUND, "no such locator");
        }
        if (loc.owner) {
            trackers.remove(loc.sn);
            locators.values().removeIf(l -> loc.sn.equals(l.sn));
        } else if (loc.friend != null) {
            locators.values().removeIf(l -> (l.holder.equals(loc.friend) && loc.holder.equals(l.friend)) || l == loc);
        } else {
            locators.remove(uuid);
        }
        return new JsonObject();
    }

    /** Role "1" asks the receiver to become friends; role "2" offers them one of the caller's trackers. */
    private JsonObject apply(Account me, JsonObject body) {
        JsonObject locator = body.getAsJsonObject("locator");
        JsonObject receiver = body.getAsJsonObject("receiver");
        JsonObject sim = receiver == null ? null : receiver.getAsJsonObject("simInfo");
        Account to = sim != null ? byPhone(str(sim, "countryCode"), str(sim, "phone")) : byEmail(str(receiver, "email"));
        if (to == null) {
            throw fail(ACCOUNT_NOT_FOUND, "no such account");
        }
        String type = str(locator.getAsJsonObject("role"), "type");
        String sn = "2".equals(type) ? trackerLoc(me, str(locator, "uuid")).sn : null;
        String id = UUID.randomUUID().toString();
        applies.put(id, new String[]{me.uuid, to.uuid, sn});
        return with("data", applyJson(id));
    }

    private JsonObject applyJson(String id) {
        String[] a = applies.get(id);
        JsonObject json = new JsonObject();
        json.addProperty("uuid", id);
        json.addProperty("state", "0");
        json.addProperty("type", a[2] != null ? "2" : "1");
        json.add("user", person(a[0]));
        if (a[2] != null) {
            json.add("device", trackers.get(a[2]).deepCopy());
        }
        // the locator the request offers: the applicant as a friend, or their tracker
        JsonObject locator = new JsonObject();
        JsonObject role = new JsonObject();
        role.addProperty("type", json.get("type").getAsString());
        locator.add("role", role);
        locator.add("user", person(a[0]));
        if (a[2] != null) {
            locator.add("device", trackers.get(a[2]).deepCopy());
        }
        json.add("locator", locator);
        return json;
    }

    private JsonObject appliesTo(Account me) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> e : applies.entrySet()) {
            if (e.getValue()[1].equals(me.uuid)) {
                list.add(applyJson(e.getKey()));
            }
        }
        return with("data", list);
    }

    private JsonObject handleApply(Account me, JsonObject body) {
        String id = str(body, "uuid");
        String[] a = id == null ? null : applies.get(id);
        if (a == null || !a[1].equals(me.uuid)) {
            throw fail(REQUEST_NOT_FOUND, "no such request");
        }
        applies.remove(id);
        if ("1".equals(str(body, "state")) && a[2] != null && trackers.containsKey(a[2])) {
            newLoc(me.uuid).sn = a[2];
        } else if ("1".equals(str(body, "state")) && a[2] == null) {
            newLoc(me.uuid).friend = a[0];
            newLoc(a[0]).friend = me.uuid;
        }
        return new JsonObject();
    }

    private JsonObject shareUsers(Account me, String uuid) {
        String sn = trackerLoc(me, uuid).sn;
        JsonArray list = new JsonArray();
        for (Loc loc : locators.values()) {
            if (sn.equals(loc.sn) && !loc.owner) {
                list.add(locatorJson(loc));
            }
        }
        return with("locators", list);
    }

    /** beep, location and shutdown reach only a tracker that is online; shutdown takes it offline. */
    private JsonObject command(Account me, String uuid, String command) {
        Loc loc = ownLoc(me, uuid);
        if (loc.sn == null || !(command.equals("beep") || command.equals("location") || command.equals("shutdown"))) {
            throw fail(BAD_REQUEST, "no " + command + " for this locator");
        }
        JsonObject tracker = trackers.get(loc.sn);
        if (tracker.get("online").getAsInt() == 0) {
            throw fail(LOCATOR_OFFLINE, "the tracker is offline");
        }
        if (command.equals("shutdown")) {
            tracker.addProperty("online", 0);
            tracker.addProperty("status", 2);
        }
        return new JsonObject();
    }

    private JsonObject trackerRegions(Account me, String uuid, JsonObject body) {
        Loc loc = trackerLoc(me, uuid);
        JsonArray ids = body.has("safe_regions") ? body.getAsJsonArray("safe_regions") : new JsonArray();
        for (JsonElement id : ids) {
            region(me, id.getAsString());
        }
        trackers.get(loc.sn).add("safe_regions", ids);
        return with("locator", locatorJson(loc));
    }

    private JsonArray regionsOf(Account me) {
        JsonArray list = new JsonArray();
        for (JsonObject r : regions.values()) {
            if (me.uuid.equals(str(r, "owner_uuid"))) {
                list.add(r.deepCopy());
            }
        }
        return list;
    }

    private JsonObject region(Account me, String uuid) {
        JsonObject r = regions.get(uuid);
        if (r == null || !me.uuid.equals(str(r, "owner_uuid"))) {
            throw fail(REGION_NOT_FOUND, "no such safe region");
        }
        return r;
    }

    private JsonObject putRegion(Account me, String uuid, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("uuid", uuid);
        r.addProperty("owner_uuid", me.uuid);
        regions.put(uuid, r);
        return with("data", r.deepCopy());
    }

    private JsonObject deleteRegion(Account me, String uuid) {
        region(me, uuid);
        regions.remove(uuid);
        for (JsonObject tracker : trackers.values()) {
            for (Iterator<JsonElement> it = tracker.getAsJsonArray("safe_regions").iterator(); it.hasNext(); ) {
                if (it.next().getAsString().equals(uuid)) {
                    it.remove();
                }
            }
        }
        return new JsonObject();
    }

    // ---- plumbing

    private static Fail fail(int code, String message) {
        return new Fail(200, code, message);
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(key, value);
        return reply;
    }

    private static JsonObject with(String key, String value) {
        JsonObject reply = new JsonObject();
        reply.addProperty(key, value);
        return reply;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String digits(String countryCode) {
        return countryCode == null ? "" : countryCode.replaceAll("\\D", "");
    }

    private static String lastSegment(String url) {
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The wildcards of pattern that path fills ("*" one segment, "**" the rest), or null.
     */
    private static String[] match(String method, String path, String wantMethod, String pattern) {
        if (!method.equals(wantMethod)) {
            return null;
        }
        String regex = pattern.replace("**", "(.+)").replace("*", "([^/]+)");
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] raw, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (m.find() && part.endsWith("\r\n")) {
                parts.put(m.group(1), part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
