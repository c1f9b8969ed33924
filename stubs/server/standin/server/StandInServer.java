/*
 * Stand-in for the app's servers, which cannot be had here. It answers on this machine's loopback:
 * the user API (user.example: UserNetApi) and its pages (user.example/about, /agreement), the app
 * update check (app.example: NetAppInfoApi), the box API (api.example/2/: DingBindApi,
 * DingSettingApi, DingPlanApi, DingPersonInfoApi, DingFamilyApi, HomeNetApi, ReminderApi), the
 * box web pages (web.example/2/...) and the downloads (downloads.example/<file>: firmware, APK).
 * Requests arrive as /<host>/<path> (see BaseConfig.routeUrl / DingBoxConfig.routeUrl); every
 * answer comes from the requests it got and the state it keeps. Test scope only.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server in this process on a loopback port that imitates several back ends, and
 * keeps all of their state in memory: users, two token maps, SMS codes, boxes, medicines,
 * reminders, family requests and served files. The handle method splits each request's first path
 * segment off as a host name. Under the server's monitor it passes the request to userApi,
 * versionCheck, boxApi, web or the file map, and answers with a JSON envelope from env or an HTML
 * page. Dose figures are never stored but worked out on each request: due expands a reminder into
 * times, taken matches those times against events, and tally folds both into counts. Test code
 * seeds state through the synchronized methods between start and stop.
 */
public final class StandInServer {

    /**
     * In seconds (1800), used both ways: a record up to this far before or after a planned time
     * takes that dose, and a dose with no record becomes missed only once its time plus this has
     * passed.
     */
    private static final int WINDOW = 30 * 60;          // a dose counts within 30 min of its time
    /**
     * Checked only by mreminder/add; mreminder/update retires the old reminder as it stores the
     * new one, so it never changes the count.
     */
    private static final int MAX_REMINDERS = 7;
    /**
     * Version of the fixed district list: profile/location-info answers code 1 and no data when
     * the client already holds this version or a later one.
     */
    private static final int DISTRICTS_TIME = 1;

    private final HttpServer http;
    private final String base;
    private final Gson gson = new Gson();
    private final Random random = new Random();

    /**
     * Keyed by user id; insertion order makes byMobile return the earliest registered match.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Token to user id for the user API only; one user may hold several at once, and revoke drops
     * them all.
     */
    private final Map<String, Integer> hostTokens = new HashMap<>();
    /**
     * Token to user id for the box API and the web pages; kept apart from hostTokens, so a token
     * from one map is refused by the other API.
     */
    private final Map<String, Integer> boxTokens = new HashMap<>();
    /**
     * One pending code per mobile: sendSms replaces any earlier code, and a successful check
     * removes it.
     */
    private final Map<String, Sms> sms = new HashMap<>();
    /**
     * Keyed by the normalised hwid that box() makes (colons stripped, upper case), so "aa:bb" and
     * "AABB" reach the same box.
     */
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private final List<Medicine> medicines = new ArrayList<>();
    private final List<Reminder> reminders = new ArrayList<>();
    private final List<Apply> applies = new ArrayList<>();
    /**
     * File name to content; the downloads host serves these by the last path segment.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * One counter shared by users, medicines, plans, plan items, reminders and family requests, so
     * ids of different kinds never repeat; the six catalogue medicines take 1000 to 1005.
     */
    private int nextId = 1000;
    /**
     * Null until setAppVersion; while null the update check offers nothing.
     */
    private AppVersion app;
    /**
     * Null until setFirmware; while null the firmware check reports the box as current.
     */
    private Firmware firmware;

    private StandInServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests run on daemon threads so a server left running does not keep the test JVM
        // alive; concurrent requests still meet in the synchronized block of handle.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        // Every path reaches handle, which does all routing itself.
        http.createContext("/", this::handle);
        // Built from the port actually bound, so it is known only after create.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Rows of name, pack, maker and prescType; medicine/detail shows prescType 2 as over the
        // counter and any other value as prescription only.
        String[][] catalog = {{"Aspirin", "100 mg x 30", "North Pharma", "2"},
                {"Metformin", "500 mg x 60", "East Pharma", "1"},
                {"Amlodipine", "5 mg x 28", "West Pharma", "1"},
                {"Atorvastatin", "20 mg x 28", "South Pharma", "1"},
                {"Omeprazole", "20 mg x 14", "North Pharma", "2"},
                {"Vitamin C", "100 mg x 100", "East Pharma", "2"}};
        for (String[] c : catalog) {
            // sourceType 2 with owner 0 marks a catalogue entry; medicine/add creates user entries
            // with sourceType 1 and the user's id as owner.
            Medicine m = new Medicine(nextId++, c[0], 2, 0);
            m.spec = c[1];
            m.vendor = c[2];
            m.prescType = Integer.parseInt(c[3]);
            medicines.add(m);
        }
    }

    /** Starts the server on a free loopback port and points the app at it (system property dingcare.server). */
    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            // The server is started before the property is set, so the app never reads an address
            // that cannot answer yet.
            s.http.start();
            System.setProperty("dingcare.server", s.base);
            return s;
        } catch (IOException e) {
            // Failing to bind the socket surfaces as an unchecked exception, so test setup needs
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // A delay of 0 closes the listener at once without waiting for exchanges still in flight.
        http.stop(0);
        // Clears the property only while it still names this server, so stopping an older server
        // leaves a newer one's address in place.
        if (base.equals(System.getProperty("dingcare.server"))) {
            System.clearProperty("dingcare.server");
        }
    }

    // ---------------------------------------------------------------- for test code only

    /** A registered user with this mobile and password (MD5 as the app sends it); returns the user id. */
    public synchronized int addUser(String mobile, String passwordMd5) {
        // Any existing user with this login mobile counts, including one created by register that
        // never set a password.
        if (byMobile(mobile) != null) {
            throw new IllegalStateException("already registered: " + mobile);
        }
        User u = newUser(mobile);
        // Stored as given; login compares it to the sent hash ignoring case.
        u.password = passwordMd5;
        return u.id;
    }

    /** The last SMS code issued for this mobile, or null. */
    public synchronized String smsCode(String mobile) {
        Sms s = sms.get(mobile);
        return s == null ? null : s.code;
    }

    /** The invite code the user gave at register, or null. */
    public synchronized String inviteCode(String mobile) {
        // The mobile must belong to a user; an unknown one makes byMobile give null and the field
        // read throws.
        return byMobile(mobile).inviteCode;
    }

    /** A token the box API accepts for this user (what the licence server would have issued). */
    public synchronized String grantBoxToken(int userId) {
        // An unknown id gets a user with no mobile or password, which can use the box API but
        // cannot sign in; nextId moves past the id so later ids do not collide with it.
        if (!users.containsKey(userId)) {
            users.put(userId, new User(userId, null));
            nextId = Math.max(nextId, userId + 1);
        }
        // Each call adds a further token, and earlier tokens stay valid.
        return issue(boxTokens, userId);
    }

    /** A box bound before the test: to this user, or (null) left bound by one who since unbound only here; returns its box token. */
    public synchronized String bindBox(String hwid, Integer userId) {
        // Creates the box if it is unknown and sets owner, token and bind time without any of the
        // checks the bind endpoints make; pending is left as it was.
        Box x = box(hwid, true);
        x.owner = userId;
        x.token = randomHex(8);
        x.bindTime = (int) now();
        return x.token;
    }

    /** A reminder the user set up at `created` (s), before the test, as mreminder/add takes it; returns its id. */
    public synchronized int addReminder(int userId, long created, String reminderJson) {
        // The id comes from the shared counter, the same way mreminder/add gets one.
        int id = nextId++;
        // userId must name an existing user; the JSON must be an object shaped as mreminder/add
        // sends it.
        putReminder(users.get(userId), id, new JsonParser().parse(reminderJson).getAsJsonObject());
        // putReminder appends the new reminder last and stamps it with the current time;
        // overwriting created afterwards lets due count doses from the given past time onward.
        reminders.get(reminders.size() - 1).created = created;
        return id;
    }

    /** A medicine added to the server's catalogue. */
    public synchronized void addCatalogMedicine(String name, String vendor) {
        // Marked as catalogue like the constructor's rows (sourceType 2, owner 0), with an empty
        // pack and prescType 1, shown as prescription only.
        Medicine m = new Medicine(nextId++, name, 2, 0);
        m.spec = "";
        m.vendor = vendor;
        m.prescType = 1;
        medicines.add(m);
    }

    /** The app version the update check offers, with its APK served under downloads.example. */
    public synchronized void setAppVersion(int versionCode, String versionName, String description,
                                           boolean force, byte[] apk) {
        // Replaces any earlier offer; an older APK stays in files under its own name.
        app = new AppVersion();
        app.code = versionCode;
        app.name = versionName;
        app.description = description;
        app.force = force;
        // The file name is derived from the version code, so versionCheck can build the download
        // URL from it.
        app.file = "app-" + versionCode + ".apk";
        // Bytes here; versionCheck reports the size in kilobytes.
        app.size = apk.length;
        app.md5 = md5(apk);
        // Copies the array so later changes by the caller do not alter the served bytes.
        files.put(app.file, apk.clone());
    }

    /** Swaps the APK the download host serves for the offered version; the version record keeps the old MD5. */
    public synchronized void replaceAppFile(byte[] apk) {
        // setAppVersion must have run first, since app supplies the file name; size and MD5 are
        // not recomputed.
        files.put(app.file, apk.clone());
    }

    /** The box firmware the version check offers (version as the box reports it: 12 is "1.2"), served under downloads.example. */
    public synchronized void setFirmware(int version, byte[] file, boolean force) {
        // Replaces any earlier offer; the old file stays served under its own name.
        firmware = new Firmware();
        firmware.version = version;
        firmware.force = force;
        // The version goes into the file name, e.g. "firmware-13.zip" for version 13.
        firmware.file = "firmware-" + version + ".zip";
        firmware.md5 = md5(file);
        files.put(firmware.file, file.clone());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            // Paths look like /<host>/<path>, e.g. "/api.example/2/mbox/list".
            String path = ex.getRequestURI().getPath();
            // The limit of 2 keeps the rest of the path whole with its slashes: that example gives
            // "api.example" and "2/mbox/list"; a bare "/host" gives one part and an empty rest.
            String[] parts = path.substring(1).split("/", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            // Parameters are decoded in query(); a missing parameter reads as null, which most
            // handlers then parse and fail on, giving 400.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] raw = readAll(ex.getRequestBody());
            // An empty body becomes an empty object, so str and num read null and 0; a body that
            // is not a JSON object throws and becomes 400.
            JsonObject body = raw.length == 0 ? new JsonObject()
                    : new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            // The web pages fall back to a cookie when this header is absent.
            String token = ex.getRequestHeaders().getFirst("Token");
            // Parsing runs outside the lock; every read and change of state runs under this
            // monitor, which the synchronized test methods share.
            synchronized (this) {
                switch (parts[0]) {
                    case "user.example":
                        r = userApi(method, rest, body, token);
                        break;
                    case "app.example":
                        // Only GET app/version-check exists on this host.
                        r = "GET".equals(method) && "app/version-check".equals(rest) ? versionCheck(q) : null;
                        break;
                    case "api.example":
                        // Strips the "2/" prefix, so boxApi keys read like "POST sdk/unbind-user".
                        r = rest.startsWith("2/") ? boxApi(method, rest.substring(2), q, body, token) : null;
                        break;
                    case "web.example":
                        r = rest.startsWith("2/") ? web(rest.substring(2), q, token, ex.getRequestHeaders().getFirst("Cookie")) : null;
                        break;
                    case "downloads.example":
                        // Only the last segment is looked up, so any path on this host that ends
                        // in a known file name serves that file.
                        byte[] f = files.get(path.substring(path.lastIndexOf('/') + 1));
                        r = f == null ? null : new Reply(200, "application/octet-stream", f);
                        break;
                    default:
                        r = null;
                }
            }
            // Every handler gives null for a method and path it does not know, and all of those
            // end here as 404.
            if (r == null) {
                r = new Reply(404, "text/plain", ("No such endpoint: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            r = new Reply(400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", r.cookie);
        }
        // A length of -1 tells HttpServer there is no body; a body of known size is sent with its
        // exact length.
        ex.sendResponseHeaders(r.status, r.bytes.length == 0 ? -1 : r.bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.bytes);
        }
    }

    // ---------------------------------------------------------------- user.example (UserNetApi)

    private Reply userApi(String m, String p, JsonObject b, String token) {
        // The two pages need no token.
        if ("GET".equals(m) && "about".equals(p)) {
            return page("About", "<p>DingCare keeps your medicine times and your medicine box in step.</p>");
        }
        if ("GET".equals(m) && "agreement".equals(p)) {
            return page("User agreement", "<p>By registering you agree that the service stores your mobile number,"
                    + " your reminders and the records of your medicine box to provide the service.</p>");
        }
        // Method and path are joined into one key, e.g. "POST user/login", and compared with
        // literal strings.
        String key = m + " " + p;
        if ("POST user/login".equals(key)) {
            User u = byMobile(str(b, "mobilePhone"));
            // Code 1 covers an unknown mobile and a user who has no password yet, such as one
            // created by register before init-password.
            if (u == null || u.password == null) {
                return env(1, "", null);
            }
            // The lock is checked before the password, so even the right password gets code 3
            // until lockedUntil has passed.
            if (u.lockedUntil > now()) {
                return env(3, "", null);
            }
            // String.valueOf turns a missing field into the text "null", so the comparison does
            // not throw.
            if (!u.password.equalsIgnoreCase(String.valueOf(str(b, "userPasswordEnc")))) {
                // The fifth consecutive wrong try sets the lock and resets the count, so after the
                // 1800 s pass another five wrong tries are needed to lock again.
                if (++u.failures >= 5) {        // five wrong passwords in a row lock sign-in for 30 min
                    u.failures = 0;
                    u.lockedUntil = now() + 1800;
                }
                return env(2, "", null);
            }
            // Success clears the count; the new token joins any the user already holds.
            u.failures = 0;
            return env(0, "", map("token", issue(hostTokens, u.id)));
        }
        // Two steps: action 0 only sends a code and answers 3; any other action checks authCode
        // and creates or reuses the user.
        if ("POST user/register".equals(key)) {
            String mobile = str(b, "mobileNum");
            User u = byMobile(mobile);
            // Only a user who has a password counts as registered, so a number that registered but
            // never set one can go through register again and keeps its id.
            if (u != null && u.password != null) {
                return env(2, "", null);
            }
            if (num(b, "action") == 0) {
                sendSms(mobile, "register");
                return env(3, "", null);
            }
            // checkSms gives 5 for a wrong code and 6 for none pending or expired; both pass
            // through as the answer.
            int c = checkSms(mobile, "register", str(b, "authCode"));
            if (c != 0) {
                return env(c, "", null);
            }
            // The code is spent once it has been accepted, so it cannot register twice.
            sms.remove(mobile);
            if (u == null) {
                u = newUser(mobile);
            }
            // The new user has no password until user/register/init-password, so login refuses it
            // until then.
            return env(0, "", map("token", issue(hostTokens, u.id)));
        }
        if ("POST user/lost-password".equals(key)) {
            String mobile = str(b, "mobilePhone");
            User u = byMobile(mobile);
            if (u == null || u.password == null) {
                return env(2, "", null);
            }
            // 0 sends a code, 1 only verifies it, and any other value verifies it and sets
            // newPasswordEnc.
            long action = num(b, "action");
            if (action == 0) {
                sendSms(mobile, "password");
                return env(3, "", null);
            }
            int c = checkSms(mobile, "password", str(b, "authCode"));
            if (c != 0) {
                return env(c, "", null);
            }
            if (action == 1) {
                // Verification alone answers 4 and leaves the code pending, so the next call with
                // the same code can set the password.
                return env(4, "", null);
            }
            sms.remove(mobile);
            u.password = str(b, "newPasswordEnc");
            u.failures = 0;
            u.lockedUntil = 0;
            // Every existing host session of the user ends; only the token returned here stays
            // valid.
            revoke(hostTokens, u.id);
            return env(0, "", map("token", issue(hostTokens, u.id)));
        }
        // Only these five keys reach the token check, so an unknown path gives 404 even when the
        // token is bad.
        if (!Arrays.asList("POST user/register/init-password", "POST user/update-password", "POST user/logout",
                "GET user/view", "POST front/register/add-invite-code").contains(key)) {
            return null;
        }
        // An unknown token gives a null id, and users.get(null) gives null.
        User u = token == null ? null : users.get(hostTokens.get(token));
        if (u == null) {
            // -100 is the answer for a missing or unknown host token.
            return env(-100, "", null);
        }
        switch (key) {
            case "POST user/register/init-password":
                // The password can be set this way only once; later changes go through
                // update-password or lost-password.
                if (u.password != null) {
                    return env(1, "The password is already set", null);
                }
                u.password = str(b, "passwordEnc");
                return env(0, "", null);
            case "POST user/update-password":
                // The old hash must match, ignoring case, and a new hash equal to the current one
                // is refused with 2.
                if (u.password == null || !u.password.equalsIgnoreCase(String.valueOf(str(b, "oldPasswordEnc")))) {
                    return env(1, "", null);
                }
                if (u.password.equalsIgnoreCase(String.valueOf(str(b, "newPasswordEnc")))) {
                    return env(2, "", null);
                }
                u.password = str(b, "newPasswordEnc");
                // All host tokens of the user are dropped, including the one used for this call;
                // the caller must switch to the returned token.
                revoke(hostTokens, u.id);
                return env(0, "", map("token", issue(hostTokens, u.id)));
            case "POST user/logout":
                // Ends only this session; other tokens of the same user stay valid.
                hostTokens.remove(token);
                return env(0, "", null);
            case "POST front/register/add-invite-code":
                u.inviteCode = str(b, "inviteCode");
                return env(0, "", null);
            default:
                // Reached only by GET user/view, the one key left from the list.
                return env(0, "", map("mobilePhone", u.mobile, "userId", u.id));
        }
    }

    // ---------------------------------------------------------------- app.example (NetAppInfoApi)

    private Reply versionCheck(Map<String, String> q) {
        // verCode is required: a missing one fails to parse and gives 400. Code 0 with no data
        // means nothing newer is offered.
        if (app == null || app.code <= Integer.parseInt(q.get("verCode"))) {
            return env(0, "", null);
        }
        // Code 1 marks a forced update and 2 an optional one. pkgSize is kilobytes as decimal
        // text, e.g. 2048 bytes gives "2.0", and pkgUrl points at this server's downloads host.
        return env(app.force ? 1 : 2, "", map("updateVer", app.name, "pkgUrl", base + "/downloads.example/" + app.file,
                "pkgMd5", app.md5, "pkgSize", String.valueOf(app.size / 1024.0), "pkgDesc", app.description));
    }

    // ---------------------------------------------------------------- api.example/2/ (box API)

    private Reply boxApi(String m, String p, Map<String, String> q, JsonObject b, String token) {
        String key = m + " " + p;
        // Answered before the token check, so it refuses even callers with no token.
        if ("POST sdk/achieve-user-token".equals(key)) {
            return env(1, "App secret not accepted", null);     // the licence server: always refuses
        }
        // Only box tokens (grantBoxToken) are accepted here; host tokens give 806.
        User u = token == null ? null : users.get(boxTokens.get(token));
        if (u == null) {
            return env(806, "Token not valid", null);
        }
        // One time value for the whole request, so every stamp made by one call agrees.
        long now = now();
        switch (key) {
            // ---- binding (DingBindApi)
            case "POST sdk/generate-mbox-token": {
                // First bind step: creates the box record if needed, issues a new box token and
                // marks this user as pending; the owner is set only by bind-mbox/bind.
                Box x = box(str(b, "hwid"), true);
                // owner is an Integer and unboxes in the comparison with the id.
                if (x.owner != null && x.owner != u.id) {
                    return env(2, "The box is bound to another user", null);
                }
                x.token = randomHex(8);
                x.pending = u.id;
                // The client must echo this second in bind-mbox/bind; a later generate call in
                // another second gives a new bindTime, and the earlier one stops matching.
                x.bindTime = (int) now;
                return env(0, "", map("mboxToken", x.token, "bindTime", x.bindTime));
            }
            case "POST bind-mbox/bind": {
                Box x = box(str(b, "hwid"), false);
                // Completes the bind only for the user made pending by generate-mbox-token and
                // only with the bindTime it returned; num gives 0 for a missing bindTime.
                if (x == null || x.pending == null || x.pending != u.id || x.bindTime != num(b, "bindTime")) {
                    return env(1, "No box token was issued for this bind", null);
                }
                x.owner = u.id;
                x.pending = null;
                // Stored as display text, e.g. "10" becomes "1.0".
                x.fwVer = tenths(str(b, "firmwareVersion"));
                x.hwProdId = str(b, "hwProdId");
                return env(0, "", null);
            }
            // Clears the owner but keeps the token, so the box then reads as left bound: bind
            // status 3, and achieve-mbox-token still hands the token out.
            case "POST sdk/unbind-user": {
                Box x = box(str(b, "hwid"), false);
                if (x == null || x.owner == null || x.owner != u.id) {
                    return env(1, "The box is not bound to you", null);
                }
                x.owner = null;
                return env(0, "", null);
            }
            // A box that has a token but no owner, i.e. left by unbind-user, still gives its token
            // to any user.
            case "GET sdk/achieve-mbox-token": {
                Box x = box(q.get("hwid"), false);
                if (x == null || x.token == null) {
                    return env(1, "The box has no bind record", null);
                }
                if (x.owner != null && x.owner != u.id) {
                    return env(2, "The box is bound to another user", null);
                }
                return env(0, "", map("mboxToken", x.token, "bindTime", x.bindTime));
            }
            // Needs the current box token as well; clearing both token and owner makes the box
            // free (bind status 2).
            case "POST sdk/unbind-mbox": {
                Box x = box(str(b, "hwid"), false);
                if (x == null || x.token == null) {
                    return env(1, "The box has no bind record", null);
                }
                if (x.owner != null && x.owner != u.id) {
                    return env(2, "The box is bound to another user", null);
                }
                if (!x.token.equals(str(b, "mboxToken"))) {
                    return env(3, "Wrong box token", null);
                }
                x.token = null;
                x.owner = null;
                return env(0, "", null);
            }
            // A bind made in one call with no token handshake; the box record is created even for
            // a query.
            case "GET sdk/gprs-bind-mbox": {
                Box x = box(q.get("hwid"), true);
                if (x.owner != null && x.owner != u.id) {
                    return env(3, "The box is bound to another user", null);
                }
                // A missing action fails to parse and gives 400. Any value other than 1 is a
                // query: 2 while unbound, 0 once bound, which at this point can only be to this
                // user.
                if (Integer.parseInt(q.get("action")) == 1) {      // 1 binds, 2 asks
                    if (x.owner != null) {
                        return env(1, "Already bound", null);
                    }
                    x.owner = u.id;
                    x.token = randomHex(8);
                    x.bindTime = (int) now;
                    return env(0, "", null);
                }
                return x.owner == null ? env(2, "Not bound yet", null) : env(0, "", null);
            }
            // Lists only boxes owned by the caller, not ones it is pending on or left bound.
            case "GET mbox/list": {
                List<Object> list = new ArrayList<>();
                for (Box x : boxes.values()) {
                    if (x.owner != null && x.owner == u.id) {
                        // soundSwitch is the inverse of the user's quietMode: quietMode 0 gives 1,
                        // any other value gives 0.
                        list.add(map("hwid", x.hwid, "nickname", x.nickname, "mboxToken", x.token, "hwProdId", x.hwProdId,
                                "fwVer", x.fwVer, "soundSwitch", u.quietMode == 0 ? 1 : 0));
                    }
                }
                return env(0, "", list);
            }
            case "POST sdk/achieve-mbox-bind-status": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : arr(b, "mboxes")) {
                    String hwid = str(e.getAsJsonObject(), "hwid");
                    Box x = box(hwid, false);
                    // Without a record, or with neither owner nor token, a box is 2; owned by
                    // another user it is 1; owned by the caller or left bound with no owner it is
                    // 3.
                    int status = x == null || (x.owner == null && x.token == null) ? 2       // free: bind
                            : x.owner != null && x.owner != u.id ? 1                       // someone else's
                            : 3;                                                           // yours or left bound: reset
                    // The echoed hwid only loses its colons and keeps the case the client sent,
                    // e.g. "aa:bb" gives "aabb".
                    list.add(map("hwid", hwid.replace(":", ""), "bindStatus", status));
                }
                return env(0, "", list);
            }
            // ---- settings and firmware (DingSettingApi)
            case "POST mbox-setting/update-setting": {
                Box x = box(str(b, "hwid"), false);
                if (x == null || x.owner == null || x.owner != u.id) {
                    return env(1, "The box is not bound to you", null);
                }
                if (str(b, "mboxName") != null) {
                    x.nickname = str(b, "mboxName");
                }
                if (str(b, "firmwareVersion") != null) {
                    x.fwVer = tenths(str(b, "firmwareVersion"));
                }
                if (str(b, "hwProdId") != null) {
                    x.hwProdId = str(b, "hwProdId");
                }
                return env(0, "", null);
            }
            case "GET sdk/version-check": {
                // A missing parameter throws and gives 400.
                String current = q.get("firmwareVersion");      // tenths as the app shows them: box 10 is "1.0"
                // Rounding guards against float error: "1.2" times 10 is rounded to 12, and
                // firmware 13 is offered while 12 is not.
                if (firmware == null || firmware.version <= Math.round(Float.parseFloat(current) * 10)) {
                    return env(0, "", map("updateCode", 0, "targetVer", current));
                }
                // 2 marks a forced update and 1 an optional one; the same code is both the
                // envelope code and updateCode.
                int code = firmware.force ? 2 : 1;
                // targetVer turns tenths back into text, e.g. 13 gives "1.3".
                return env(code, "", map("updateCode", code, "targetVer", firmware.version / 10 + "." + firmware.version % 10,
                        "firmWareUrl", "https://downloads.example/" + firmware.file, "firmWareMd5", firmware.md5));
            }
            // ---- medicines (DingPlanApi, ReminderApi)
            case "POST medicine/add": {
                // Reuses the caller's own medicine with this exact name (the last match), never a
                // catalogue one, so the same name added twice gives the same id.
                String name = str(b, "medicineName");
                Medicine med = null;
                for (Medicine x : medicines) {
                    if (x.owner == u.id && x.name.equals(name)) {
                        med = x;
                    }
                }
                if (med == null) {
                    med = new Medicine(nextId++, name, 1, u.id);
                    medicines.add(med);
                }
                // The medicine moves to the front of the caller's recently used list.
                used(u, med.id);
                return env(0, "", map("medicineId", med.id));
            }
            case "GET medicine/history": {
                List<Medicine> list = new ArrayList<>();
                // history is most recent first, and every id in it comes from an existing
                // medicine.
                for (int id : u.history) {
                    list.add(medicine(id));
                }
                return env(0, "", medicinePage(list, q));
            }
            case "GET medicine/search": {
                // A case-insensitive substring match; with no name the empty string matches every
                // medicine the caller can see.
                String name = q.get("medicineName") == null ? "" : q.get("medicineName").toLowerCase(Locale.ROOT);
                List<Medicine> list = new ArrayList<>();
                for (Medicine x : medicines) {
                    // The catalogue (owner 0) plus the caller's own medicines; other users'
                    // medicines stay hidden.
                    if ((x.owner == 0 || x.owner == u.id) && x.name.toLowerCase(Locale.ROOT).contains(name)) {
                        list.add(x);
                    }
                }
                return env(0, "", medicinePage(list, q));
            }
            case "POST mplan-item/add": {
                Box x = box(str(b, "hwid"), false);
                if (x == null || x.owner == null || x.owner != u.id) {
                    return env(1, "The box is not bound to you", null);
                }
                // The plan and each item take new ids from the shared counter; nothing of the plan
                // is stored on the server.
                int planId = nextId++;
                JsonArray items = arr(b, "mplanItems");
                for (JsonElement e : items) {
                    // The request's item objects are changed in place and echoed back.
                    e.getAsJsonObject().addProperty("mplanId", planId);
                    e.getAsJsonObject().addProperty("mplanItemId", nextId++);
                    JsonArray times = new JsonArray();      // each time on the plan's start day: "yyyy-MM-dd HH:mm"
                    // Each plan time is prefixed with the plan's startTime, e.g. startTime "D" and
                    // time "08:00" give "D 08:00".
                    for (JsonElement t : arr(e.getAsJsonObject(), "planTimes")) {
                        times.add(str(b, "startTime") + " " + t.getAsString());
                    }
                    e.getAsJsonObject().add("planTimes", times);
                }
                // Returns every box record of the caller for this box, from any time.
                List<Object> records = new ArrayList<>();
                for (Event e : u.events) {
                    if (x.hwid.equals(e.hwid)) {
                        records.add(map("time", e.time, "type", e.type));
                    }
                }
                return env(0, "", map("mplan", map("mplanId", planId), "mplanItems", items, "mrecords", records));
            }
            // ---- records and statistics (DingPlanApi, HomeNetApi)
            case "POST mbox/open-record/add": {
                Box x = box(str(b, "hwid"), false);
                if (x == null || x.owner == null || x.owner != u.id) {
                    return env(1, "The box is not bound to you", null);
                }
                List<Object> added = new ArrayList<>();
                for (JsonElement e : arr(b, "openRecords")) {
                    // Records compare by time, type and hwid (Event.equals), so sending the same
                    // record twice stores it once.
                    Event ev = new Event(num(e.getAsJsonObject(), "time"), (int) num(e.getAsJsonObject(), "type"), x.hwid);
                    if (!u.events.contains(ev)) {
                        u.events.add(ev);
                    }
                    // Every record sent is echoed, duplicates included.
                    added.add(map("time", ev.time, "type", ev.type));
                }
                return env(0, "", added);
            }
            case "POST mrecord/add": {
                // A dose taken in the app: hwid null and type 0, timed by medicationTime or by now
                // when that is absent.
                Event ev = new Event(b.has("medicationTime") ? num(b, "medicationTime") : now, 0, null);
                u.events.add(ev);
                boolean due = false;
                for (Reminder r : active(u)) {
                    // The upper bound gets +1 because due excludes it, so a dose exactly WINDOW
                    // after the record still counts. Example: a record at 8:20 against a daily
                    // 8:00 dose searches 7:50 to 8:50 and finds 8:00, giving status 1.
                    due |= !due(r, ev.time - WINDOW, ev.time + WINDOW + 1).isEmpty();
                }
                return env(0, "", map("medicationStatus", due ? 1 : 0, "refreshData", due ? 1 : 0));
            }
            case "GET user/statistics": {
                // All figures come from one tally over the last year, including doses of reminders
                // since deleted.
                Tally t = tally(u, now);
                return env(0, "", map("countOfCorrectDays", t.correctDays, "countOfMrecords", t.records,
                        "countOfCorrectMrecords", t.correct, "countOfLastMissedMrecords", t.lastMissed,
                        "countOfMissedMrecords", t.missed.size(), "hasMreminders", active(u).isEmpty() ? 0 : 1,
                        "progressOfTodayMrecords", t.todayTaken + "/" + t.todayDue, "mreminderUpdatedTime", u.reminderTime));
            }
            // ---- reminders (HomeNetApi, ReminderApi)
            case "GET mreminder/list": {
                List<Object> list = new ArrayList<>();
                for (Reminder r : active(u)) {
                    // Each entry is the stored JSON exactly as putReminder shaped it.
                    list.add(r.json);
                }
                return env(0, "", map("mreminders", list, "updatedTime", u.reminderTime));
            }
            case "GET mreminder/future": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Reminder r : active(u)) {      // each reminder's next dose still to be taken
                    Long o = null;
                    // The search starts WINDOW - 1 s before now and looks 8 days ahead. Example:
                    // at 8:20 a daily 8:00 dose with no record is still returned as 8:00, because
                    // its window is open until 8:30.
                    for (long t : due(r, now - WINDOW + 1, now + 8 * 86400L)) {
                        if (!taken(u, t)) {
                            o = t;
                            break;
                        }
                    }
                    // A reminder whose doses in that span are all taken, or that has none, is left
                    // out.
                    if (o == null) {
                        continue;
                    }
                    List<Object> meds = new ArrayList<>();
                    for (JsonElement e : arr(r.json, "medicines")) {
                        JsonObject md = e.getAsJsonObject();
                        meds.add(map("medicineId", num(md, "medicineId"), "medicineName", str(md, "medicineName"),
                                "dosePerTime", str(md, "dosePerTime"), "medicineDosageType", num(md, "medicineDosageType")));
                    }
                    list.add(map("medicineStatus", 0, "medicines", meds, "mreminderId", r.id,
                            "planTime", o, "type", num(r.json.getAsJsonObject("info"), "type")));
                }
                // Ordered by next dose time across all reminders.
                Collections.sort(list, (x, y) -> Long.compare((Long) x.get("planTime"), (Long) y.get("planTime")));
                return env(0, "", list);
            }
            case "POST mreminder/add":
                if (active(u).size() >= MAX_REMINDERS) {
                    return env(1, "At most " + MAX_REMINDERS + " reminders", null);
                }
                // putReminder stamps reminderTime and updatedTime and returns the stored copy.
                return env(0, "", putReminder(u, nextId++, b));
            case "POST mreminder/update": {
                int id = (int) num(b.getAsJsonObject("info"), "mreminderId");
                Reminder old = reminder(u, id);
                if (old == null) {
                    return env(1, "No such reminder", null);
                }
                // The old version is retired at now and a new one with the same id starts at now,
                // so past doses are counted from the old plan and later ones from the new.
                old.deleted = now;
                return env(0, "", putReminder(u, id, b));
            }
            case "POST mreminder/status/update": {
                // Only action 3, deletion, is known.
                if (num(b, "action") != 3) {
                    return env(1, "Unknown action", null);
                }
                List<Reminder> del = new ArrayList<>();
                // All ids are checked before any is deleted, so a single unknown id leaves every
                // reminder as it was.
                for (JsonElement e : arr(b, "mreminderIds")) {
                    Reminder r = reminder(u, e.getAsInt());
                    if (r == null) {
                        return env(1, "No such reminder", null);
                    }
                    del.add(r);
                }
                for (Reminder r : del) {
                    r.deleted = now;
                }
                // stamp keeps the time strictly rising, so a client that compares updatedTime sees
                // every change, even two in one second.
                u.reminderTime = stamp(u.reminderTime);
                return env(0, "", map("mreminderUpdatedTime", u.reminderTime));
            }
            // ---- profile (DingPersonInfoApi)
            case "GET profile":
                // settingUpdatedTime lists one entry for each box the user owns, all with the same
                // settingTime.
                return env(0, "", map("profileName", u.profileName, "province", u.province, "city", u.city, "sex", u.sex,
                        "birthday", u.birthday, "mobileNum", u.profileMobile, "quietMode", u.quietMode,
                        "timeFormat", u.timeFormat, "settingUpdatedTime", settingTimes(u)));
            case "POST profile/update": {
                // A field that is absent or null keeps its value, so a client can send only the
                // fields that changed.
                u.profileName = str(b, "profileName") != null ? str(b, "profileName") : u.profileName;
                u.province = str(b, "province") != null ? str(b, "province") : u.province;
                u.city = str(b, "city") != null ? str(b, "city") : u.city;
                u.birthday = str(b, "birthday") != null ? str(b, "birthday") : u.birthday;
                u.sex = b.has("sex") ? (int) num(b, "sex") : u.sex;
                u.timeFormat = b.has("timeFormat") ? (int) num(b, "timeFormat") : u.timeFormat;
                // Only a real change of quietMode moves settingTime; the other profile fields
                // never move it.
                if (b.has("quietMode") && num(b, "quietMode") != u.quietMode) {
                    u.quietMode = (int) num(b, "quietMode");
                    u.settingTime = stamp(u.settingTime);
                }
                return env(0, "", map("settingUpdatedTime", settingTimes(u)));
            }
            case "GET profile/location-info":
                // A missing updatedTime, or one below DISTRICTS_TIME, gets the full list.
                if (q.get("updatedTime") != null && Integer.parseInt(q.get("updatedTime")) >= DISTRICTS_TIME) {
                    return env(1, "No change", null);
                }
                return env(0, "", map("updatedTime", DISTRICTS_TIME, "allDistricts", Arrays.asList(
                        map("province", "Beijing", "cities", Arrays.asList("Beijing")),
                        map("province", "Shanghai", "cities", Arrays.asList("Shanghai")),
                        map("province", "Guangdong", "cities", Arrays.asList("Guangzhou", "Shenzhen", "Zhuhai")),
                        map("province", "Zhejiang", "cities", Arrays.asList("Hangzhou", "Ningbo", "Wenzhou")),
                        map("province", "Sichuan", "cities", Arrays.asList("Chengdu", "Mianyang")))));
            case "POST profile/update-mobile-num": {
                String mobile = str(b, "mobileNum");
                // Code 1 when the number is already this user's verified profile number; code 4
                // when it is another user's login or profile number.
                if (mobile != null && mobile.equals(u.profileMobile)) {
                    return env(1, "This number is already verified", null);
                }
                for (User o : users.values()) {
                    if (o != u && mobile != null && (mobile.equals(o.mobile) || mobile.equals(o.profileMobile))) {
                        return env(4, "This number is used by someone else", null);
                    }
                }
                // Action 1 sends a four-digit code and answers 2; any other action checks
                // authCode.
                if (num(b, "action") == 1) {
                    sendSms(mobile, "profile");
                    return env(2, "", null);
                }
                // Any failure answers 3, so a wrong code and an expired one look the same here.
                if (checkSms(mobile, "profile", str(b, "authCode")) != 0) {
                    return env(3, "Wrong code", null);
                }
                sms.remove(mobile);
                // Once stored, other users can reach this user's family requests through this
                // number (byAnyMobile, receives).
                u.profileMobile = mobile;
                return env(0, "", null);
            }
            // ---- family (DingFamilyApi)
            case "POST family/member-apply/add": {
                String mobile = str(b, "mobileNum");
                // The target may be found by login or profile mobile, or not at all: the request
                // is kept by mobile, so a user who gets that number later receives it.
                User to = byAnyMobile(mobile);
                if (to == u || (to != null && u.family.contains(to.id))) {
                    return env(1, "Already in the family", null);
                }
                // Per sender and mobile: a pending request blocks with 3, and a refusal blocks
                // with 2 until 86400 s have passed; accepted requests do not block here.
                for (Apply a : applies) {
                    if (a.sender == u.id && a.mobile.equals(mobile)) {
                        if (a.result == 0) {
                            return env(3, "Request already sent", null);
                        }
                        if (a.result == 3 && now - a.created < 86400) {
                            return env(2, "Refused within the last day, try later", null);
                        }
                    }
                }
                Apply a = new Apply();
                a.id = nextId++;
                a.sender = u.id;
                a.mobile = mobile;
                a.created = now;
                applies.add(a);
                return env(0, "", null);
            }
            // Pending requests both sent (applyType 1) and received (applyType 2) by the caller.
            case "GET family/member-apply/list":
                return env(0, "", pendingApplies(u));
            case "POST family/member-apply/process": {
                Apply a = null;
                for (Apply x : applies) {
                    // Only a pending request addressed to the caller can be processed, so the
                    // sender cannot accept their own.
                    if (x.id == num(b, "familyApplyId") && x.result == 0 && receives(u, x)) {
                        a = x;
                    }
                }
                long action = num(b, "action");
                if (a == null || (action != 1 && action != 2)) {
                    return env(1, "No such request", null);
                }
                // Action 1 accepts, stored as 2; action 2 refuses, stored as 3.
                a.result = action == 1 ? 2 : 3;
                if (action == 1) {
                    // Linking is two-way, so both users appear in each other's family.
                    link(u, users.get(a.sender), now);
                }
                return env(0, "", pendingApplies(u));
            }
            case "GET family/member/list": {
                List<Object> list = new ArrayList<>();
                for (int id : u.family) {
                    User f = users.get(id);
                    Tally t = tally(f, now);
                    // hasMrecord is 1 once the member has any record or counted dose;
                    // lastMedicationStatus is 1 taken, 2 missed, 0 none yet.
                    list.add(map("memberUserId", f.id, "profileName", name(f), "hasMrecord", t.records + t.correct + t.missed.size() > 0 ? 1 : 0,
                            "lastMedicationStatus", t.last, "hasNotification", notifies(u, f, t) ? 1 : 0));
                }
                return env(0, "", list);
            }
            case "POST family/member/delete": {
                User f = member(u, (int) num(b, "memberUserId"));
                if (f == null) {
                    return env(1, "Not in your family", null);
                }
                // Removed both ways; the notify and seen entries stay behind.
                u.family.remove(f.id);
                f.family.remove(u.id);
                return env(0, "", null);
            }
            case "GET family/member/setting": {
                // A missing memberUserId fails to parse and gives 400.
                User f = member(u, Integer.parseInt(q.get("memberUserId")));
                if (f == null) {
                    return env(1, "Not in your family", null);
                }
                return env(0, "", map("profileName", name(f), "enableNotification", u.notify.get(f.id)));
            }
            case "POST family/member/update-setting": {
                User f = member(u, (int) num(b, "memberUserId"));
                if (f == null) {
                    return env(1, "Not in your family", null);
                }
                // Any value other than 1 turns notices off.
                u.notify.put(f.id, num(b, "enableNotification") == 1 ? 1 : 0);
                return env(0, "", null);
            }
            case "GET family/notification": {
                boolean any = false;
                for (Apply a : applies) {
                    // Pending requests addressed to the caller count as news, and so do members
                    // with misses not yet seen.
                    any |= a.result == 0 && receives(u, a);
                }
                for (int id : u.family) {
                    any |= notifies(u, users.get(id), tally(users.get(id), now));
                }
                return env(0, "", map("status", any ? 1 : 0));
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- web.example/2/ (box web pages)

    private Reply web(String p, Map<String, String> q, String token, String cookie) {
        // The header token wins; otherwise the last "token=" cookie is used.
        if (token == null && cookie != null) {
            for (String c : cookie.split(";\\s*")) {
                token = c.startsWith("token=") ? c.substring(6) : token;
            }
        }
        // Pages accept box tokens only, as the box API does.
        User u = token == null ? null : users.get(boxTokens.get(token));
        Reply r;
        switch (p) {
            case "mrecord":
                // Without a valid token the page asks the user to sign in again rather than
                // failing.
                r = u == null ? page("History", "<p>Please sign in again.</p>") : page("History", history(u));
                break;
            case "family-member": {
                // A missing memberUserId fails to parse and gives 400 whether or not the caller is
                // signed in.
                User f = u == null ? null : member(u, Integer.parseInt(q.get("memberUserId")));
                if (f == null) {
                    r = page("Family record", "<p>This person is not in your family.</p>");
                } else {
                    // Viewing the record counts as seeing it: notifies stays false for this member
                    // until a later miss becomes known.
                    u.seen.put(f.id, now());
                    r = page("Record of " + esc(name(f)), history(f));
                }
                break;
            }
            case "medicine/detail": {
                // A catalogue medicine shows pack, maker and prescription type; a user's own shows
                // only that the user added it.
                Medicine m = medicine(Integer.parseInt(q.get("medicineId")));
                r = m == null ? page("Medicine", "<p>Unknown medicine.</p>") : page(esc(m.name),
                        m.owner != 0 ? "<p>Added by you.</p>"
                                : "<p>Pack: " + esc(m.spec) + "</p><p>Maker: " + esc(m.vendor) + "</p><p>"
                                + (m.prescType == 2 ? "Over the counter" : "Prescription only") + "</p>");
                break;
            }
            // These pages need no token; the hwid is escaped into the page.
            case "faq":
                r = page("Help", "<p>Box " + esc(q.get("hwid")) + "</p><h2>The box does not connect</h2>"
                        + "<p>Turn Bluetooth on and keep the phone near the box.</p><h2>A reminder did not ring</h2>"
                        + "<p>Sync the box from the home screen after changing reminders.</p>");
                break;
            case "mdct-feedback":
                r = page("Feedback", "<p>Tell us what works and what does not: feedback@example.com</p>");
                break;
            case "mbox/suggestion":
                r = page("Guide", "<p>Box " + esc(q.get("hwid")) + "</p><p>Open the lid at each reminder and take"
                        + " the medicine; the box records the time.</p>");
                break;
            case "sim": {
                // Reports bound only from an owner on record; the box record is not created here.
                Box x = box(q.get("hwid"), false);
                r = page("SIM card", "<p>Box " + esc(q.get("hwid")) + (x != null && x.owner != null
                        ? " is bound and online.</p>" : " is not bound.</p>"));
                break;
            }
            default:
                return null;
        }
        // A signed-in page sets the token as a cookie for the web host's path, so later pages
        // loaded without the header stay signed in.
        if (u != null) {
            r.cookie = "token=" + token + "; Path=/web.example/";
        }
        return r;
    }

    /**
     * Lists the user's taken records and missed doses as an HTML table, newest first.
     */
    private String history(User u) {
        List<long[]> rows = new ArrayList<>();    // {time, kind}: 0 taken in the app, 1 box opened, 2 missed
        for (Event e : u.events) {
            // Only medication records are listed; box records of type 2 show up through tally's
            // missed list.
            if (medication(e)) {
                rows.add(new long[]{e.time, e.hwid == null ? 0 : 1});
            }
        }
        for (long o : tally(u, now()).missed) {
            rows.add(new long[]{o, 2});
        }
        Collections.sort(rows, (x, y) -> Long.compare(y[0], x[0]));
        StringBuilder s = new StringBuilder("<table>");
        // Formatted in the system default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (long[] row : rows) {
            s.append("<tr><td>").append(f.format(new Date(row[0] * 1000L))).append("</td><td>")
                    .append(row[1] == 0 ? "Taken" : row[1] == 1 ? "Box opened" : "Missed").append("</td></tr>");
        }
        return rows.isEmpty() ? "<p>No records yet.</p>" : s.append("</table>").toString();
    }

    // ---------------------------------------------------------------- state helpers

    private User newUser(String mobile) {
        // The id comes from the shared counter; the user starts with no password.
        User u = new User(nextId++, mobile);
        users.put(u.id, u);
        return u;
    }

    /**
     * Matches only the login mobile, the first match in registration order; a null mobile never
     * matches.
     */
    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile != null && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Login mobiles take precedence; only when none matches is a profile mobile searched, and the
     * loop stops at the first match.
     */
    private User byAnyMobile(String mobile) {
        User u = byMobile(mobile);
        for (Iterator<User> it = users.values().iterator(); u == null && it.hasNext(); ) {
            User o = it.next();
            u = mobile != null && mobile.equals(o.profileMobile) ? o : null;
        }
        return u;
    }

    private String issue(Map<String, Integer> tokens, int userId) {
        // 32 hex digits; the user keeps any other tokens in the same map.
        String t = randomHex(32);
        tokens.put(t, userId);
        return t;
    }

    private static void revoke(Map<String, Integer> tokens, int userId) {
        // Removes every token of the user from the given map and leaves other users' tokens alone.
        tokens.values().removeIf(id -> id == userId);
    }

    private void sendSms(String mobile, String purpose) {
        Sms s = new Sms();
        boolean profile = "profile".equals(purpose);     // the box module's mobile check takes 4 digits
        // Zero-padded to its width: 42 gives "0042" for a profile check and "000042" otherwise.
        s.code = String.format(Locale.ROOT, profile ? "%04d" : "%06d", random.nextInt(profile ? 10000 : 1000000));
        s.purpose = purpose;
        // Valid for 600 s after sending.
        s.expires = now() + 600;
        sms.put(mobile, s);
        // The code is also printed, and smsCode returns it to tests.
        System.out.println("SMS code for " + mobile + ": " + s.code);
    }

    /** 0 when right, 5 when wrong, 6 when no code is pending or it expired. */
    private int checkSms(String mobile, String purpose, String code) {
        Sms s = sms.get(mobile);
        // A code sent for another purpose counts as none pending, and a code is still valid in its
        // last second since expiry is compared with less-than.
        if (s == null || !s.purpose.equals(purpose) || s.expires < now()) {
            return 6;
        }
        // A wrong code leaves the pending code in place for another try.
        return s.code.equals(code) ? 0 : 5;
    }

    private Box box(String hwid, boolean create) {
        if (hwid == null) {
            // Becomes 400 through handle.
            throw new IllegalArgumentException("hwid missing");
        }
        // Example: "aa:bb:cc:dd" gives key "AABBCCDD", and the default nickname "DingBox-CCDD".
        String key = hwid.replace(":", "").toUpperCase(Locale.ROOT);
        Box x = boxes.get(key);
        if (x == null && create) {
            x = new Box();
            x.hwid = key;
            x.nickname = "DingBox-" + key.substring(Math.max(0, key.length() - 4));
            boxes.put(key, x);
        }
        return x;
    }

    /**
     * A linear search; null for an unknown id.
     */
    private Medicine medicine(int id) {
        for (Medicine m : medicines) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private static void used(User u, int medicineId) {
        // Removes by value, not by index, then puts the id first, so the list holds each medicine
        // once, most recent first.
        u.history.remove((Integer) medicineId);
        u.history.add(0, medicineId);
    }

    private Map<String, Object> medicinePage(List<Medicine> list, Map<String, String> q) {
        // Pages are 1-based, and both numbers are raised to at least 1; missing ones fail to parse
        // and give 400.
        int count = Math.max(1, Integer.parseInt(q.get("pageCount")));
        int from = (Math.max(1, Integer.parseInt(q.get("pageNum"))) - 1) * count;
        List<Object> page = new ArrayList<>();
        // Example: 25 medicines with pageCount 10 and pageNum 3 give items 20 to 24, and isLast 1.
        for (int i = from; i < Math.min(list.size(), from + count); i++) {
            Medicine m = list.get(i);
            page.add(map("medicineId", m.id, "medicineName", m.name, "sourceType", m.sourceType, "mwMedicineInfo",
                    m.owner != 0 ? null : map("prescType", m.prescType, "medicineSpec", m.spec, "venderName", m.vendor)));
        }
        return map("pageNavi", map("isLast", from + count >= list.size() ? 1 : 0), "medicines", page);
    }

    private JsonObject putReminder(User u, int id, JsonObject b) {
        // Re-parsing makes a copy, so later changes to the request body leave the stored reminder
        // as it was.
        JsonObject json = new JsonParser().parse(b.toString()).getAsJsonObject();
        if (!json.has("info")) {
            json.add("info", new JsonObject());
        }
        // The id goes into info, where mreminder/update and the future list read it back.
        json.getAsJsonObject("info").addProperty("mreminderId", id);
        u.reminderTime = stamp(u.reminderTime);
        json.addProperty("updatedTime", u.reminderTime);
        Reminder r = new Reminder();
        r.id = id;
        r.user = u.id;
        r.json = json;
        // created starts the span in which due counts doses; addReminder moves it back.
        r.created = now();
        reminders.add(r);
        // Each known medicine of the reminder moves to the front of the recently used list;
        // unknown ids are skipped.
        for (JsonElement e : arr(json, "medicines")) {
            Medicine m = medicine((int) num(e.getAsJsonObject(), "medicineId"));
            if (m != null) {
                used(u, m.id);
            }
        }
        return json;
    }

    private Reminder reminder(User u, int id) {
        // Only active reminders are found, so a deleted id reads as unknown.
        for (Reminder r : active(u)) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    private List<Reminder> active(User u) {
        List<Reminder> list = new ArrayList<>();
        for (Reminder r : reminders) {
            // deleted 0 means active; otherwise it holds the deletion time.
            if (r.user == u.id && r.deleted == 0) {
                list.add(r);
            }
        }
        return list;
    }

    /** The times (s) reminder r falls due in [from, to), while it existed: each enabled plan time, every loopTime days. */
    private static List<Long> due(Reminder r, long from, long to) {
        // Clipped to the reminder's life, so doses before creation or after deletion are never
        // counted.
        from = Math.max(from, r.created);
        to = r.deleted == 0 ? to : Math.min(to, r.deleted);
        List<Long> out = new ArrayList<>();
        for (JsonElement e : arr(r.json, "planTimes")) {
            JsonObject t = e.getAsJsonObject();
            // A plan time without isEnabled reads as 0 and is skipped too.
            if (num(t, "isEnabled") == 0) {
                continue;
            }
            // loopTime counts days, and 0 or a missing value counts as 1 (daily).
            long period = Math.max(1, num(t, "loopTime")) * 86400L;
            long anchor = num(t, "planTime");
            // Starts at the first occurrence at or after from, before or after the anchor.
            // Example: anchor 500000, from 300000, period 86400: floorDiv gives 2, so the first
            // time is 327200, and 240800 is before from.
            for (long o = anchor - Math.floorDiv(anchor - from, period) * period; o < to; o += period) {
                out.add(o);
            }
        }
        Collections.sort(out);
        return out;
    }

    private static boolean medication(Event e) {
        // Box type 2 is not a medication record; tally counts it as a missed dose.
        return e.hwid == null || e.type == 1 || e.type == 3;     // taken in the app, or the box: taken / opened
    }

    private static boolean taken(User u, long o) {
        for (Event e : u.events) {
            // Inclusive both ways, and any record counts, so one record can take doses of several
            // reminders.
            if (medication(e) && Math.abs(e.time - o) <= WINDOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Doses of the last year, in time order: taken (a record within the window), missed (window
     * closed with no record, or a box record of type 2, a dose the box saw missed), per day and today.
     */
    private Tally tally(User u, long now) {
        Tally t = new Tally();
        List<long[]> doses = new ArrayList<>();     // {time, 1 taken / 2 missed, known since}
        LocalDate today = day(now);
        for (Reminder r : reminders) {
            if (r.user != u.id) {
                continue;
            }
            // Every reminder of the user, deleted ones included, each within its own life, from
            // 366 days back to 2 days ahead.
            for (long o : due(r, now - 366 * 86400L, now + 2 * 86400L)) {
                boolean took = taken(u, o);
                // Today's count includes doses still to come today.
                if (day(o).equals(today)) {
                    t.todayDue++;
                    t.todayTaken += took ? 1 : 0;
                }
                // A dose is counted when taken, or once its window has closed with no box miss
                // record near it; a dose that has a box miss record is counted through that record
                // instead, so it is not counted twice.
                if (took || (o + WINDOW <= now && !boxMissed(u, o))) {
                    // The third value is when the miss became known: the end of the window.
                    doses.add(new long[]{o, took ? 1 : 2, o + WINDOW});
                }
            }
        }
        // records counts medication events of all time, not only the last year.
        for (Event e : u.events) {
            t.records += medication(e) ? 1 : 0;
            if (e.hwid != null && e.type == 2) {
                // A box miss record is known from its own time.
                doses.add(new long[]{e.time, 2, e.time});
            }
        }
        Collections.sort(doses, (x, y) -> Long.compare(x[0], y[0]));
        Map<LocalDate, Boolean> days = new HashMap<>();
        for (long[] d : doses) {
            boolean took = d[1] == 1;
            t.correct += took ? 1 : 0;
            // Counts misses since the last taken dose, e.g. taken, missed, missed gives 2.
            t.lastMissed = took ? 0 : t.lastMissed + 1;
            t.last = (int) d[1];
            if (!took) {
                t.missed.add(d[0]);
                // The latest time a miss became known, which notifies compares with the member's
                // last view.
                t.lastMissKnown = Math.max(t.lastMissKnown, d[2]);
            }
            LocalDate day = day(d[0]);
            // A day is correct only while every one of its doses is taken: taken, taken, missed on
            // one day gives false.
            days.put(day, took && (!days.containsKey(day) || days.get(day)));
        }
        // Days with no counted dose are not in the map, so they never count.
        for (boolean ok : days.values()) {
            t.correctDays += ok ? 1 : 0;
        }
        return t;
    }

    private static boolean boxMissed(User u, long o) {
        for (Event e : u.events) {
            // From WINDOW before the dose to twice WINDOW after it.
            if (e.hwid != null && e.type == 2 && e.time >= o - WINDOW && e.time <= o + 2 * WINDOW) {
                return true;
            }
        }
        return false;
    }

    private static LocalDate day(long seconds) {
        // Uses the system default zone, so which doses count as today depends on the machine's
        // zone.
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private List<Object> settingTimes(User u) {
        List<Object> list = new ArrayList<>();
        for (Box x : boxes.values()) {
            if (x.owner != null && x.owner == u.id) {
                // Every owned box carries the same user-wide time, since quietMode belongs to the
                // user, not to a box.
                list.add(map("hwid", x.hwid, "updatedTime", u.settingTime));
            }
        }
        return list;
    }

    private boolean receives(User u, Apply a) {
        // Addressed by login or by verified profile mobile.
        return a.mobile.equals(u.mobile) || a.mobile.equals(u.profileMobile);
    }

    private List<Object> pendingApplies(User u) {
        List<Object> list = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (Apply a : applies) {
            boolean sent = a.sender == u.id;
            if (a.result == 0 && (sent || receives(u, a))) {
                // Sent and received requests alike name their receiver, or show the raw mobile
                // when no user has that number.
                User to = byAnyMobile(a.mobile);
                list.add(map("familyApplyId", a.id, "applyType", sent ? 1 : 2, "createdTime", f.format(new Date(a.created * 1000L)),
                        "senderName", name(users.get(a.sender)), "receiverName", to == null ? a.mobile : name(to),
                        "processResult", a.result));
            }
        }
        return list;
    }

    private void link(User a, User b, long now) {
        a.family.add(b.id);
        b.family.add(a.id);
        // Notices start on, and seen starts at the link time, so misses known before linking never
        // notify.
        a.notify.put(b.id, 1);
        b.notify.put(a.id, 1);
        a.seen.put(b.id, now);
        b.seen.put(a.id, now);
    }

    private User member(User u, int id) {
        // Null unless id is in u's family, which keeps other users' data out of reach.
        return u.family.contains(id) ? users.get(id) : null;
    }

    /** A member has news for u when u wants notices and a dose of the member was missed since u last looked. */
    private static boolean notifies(User u, User member, Tally t) {
        // Both members must be linked to u: notify and seen entries are set by link.
        return u.notify.get(member.id) == 1 && t.lastMissKnown > u.seen.get(member.id);
    }

    private static String name(User u) {
        // Falls back from profile name to profile mobile, to login mobile, then to "User <id>" for
        // a user with no mobile.
        return !u.profileName.isEmpty() ? u.profileName : !u.profileMobile.isEmpty() ? u.profileMobile
                : u.mobile != null ? u.mobile : "User " + u.id;
    }

    private static int stamp(int last) {
        // Example: at second 1000 with last 1000 the result is 1001, so two stamps in one second
        // still differ.
        return Math.max((int) now(), last + 1);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String randomHex(int length) {
        StringBuilder s = new StringBuilder();
        // One hex digit per step, so the result has exactly length digits.
        while (s.length() < length) {
            s.append(Integer.toHexString(random.nextInt(16)));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- plumbing

    private Reply env(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", gson.toJsonTree(data));
        }
        // HTTP status is 200 for every envelope; the outcome is in code, and data is left out when
        // null.
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String title, String body) {
        // The title goes in unescaped; callers pass text that may come from users through esc
        // first.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        // Null gives an empty string, so a missing query parameter prints as nothing.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> map(Object... kv) {
        // Pairs of key then value; insertion order keeps the JSON fields in the order written.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The box's firmware as the app reads it back from mbox/list: "1.0" for the 10 a box reports. */
    private static String tenths(String v) {
        // Already dotted or null versions pass unchanged.
        if (v == null || v.contains(".")) {
            return v;
        }
        int n = Integer.parseInt(v);
        // Example: "12" gives "1.2", and "5" gives "0.5".
        return n / 10 + "." + n % 10;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // A non-primitive value throws, which ends as 400.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // A missing or null field reads as 0, which several endpoints take as a real value (action
        // 0, isEnabled 0).
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // A missing field reads as an empty array, so loops over it simply do nothing.
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                try {
                    // A pair with no '=' maps to "", a repeated key keeps its last value, and '+'
                    // decodes to a space.
                    q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads to end of stream, so the whole request body is in memory before parsing.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                // Lower-case hex, two digits per byte, 32 in all.
                s.append(String.format(Locale.ROOT, "%02x", x));
            }
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        /**
         * Set only by web(), for signed-in pages.
         */
        String cookie;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final class User {
        final int id;
        final String mobile;
        /**
         * password is the hash as sent and is null until set; inviteCode is null until
         * add-invite-code.
         */
        String password, inviteCode;
        /**
         * Consecutive wrong passwords since the last success or lock.
         */
        int failures;
        /**
         * Epoch seconds; 0 means not locked.
         */
        long lockedUntil;
        /**
         * Profile fields start empty, never null, which name() relies on.
         */
        String profileName = "", province = "", city = "", birthday = "", profileMobile = "";
        /**
         * settingTime and reminderTime are stamp() values, 0 until first changed.
         */
        int sex, quietMode, timeFormat, settingTime, reminderTime;
        /**
         * Medicine ids, most recent first, each once.
         */
        final List<Integer> history = new ArrayList<>();
        /**
         * App records and box records together, in arrival order.
         */
        final List<Event> events = new ArrayList<>();
        final Set<Integer> family = new LinkedHashSet<>();
        /**
         * Member id to 1 (notices on) or 0.
         */
        final Map<Integer, Integer> notify = new HashMap<>();
        /**
         * Member id to the time the member's record was last viewed or the link was made.
         */
        final Map<Integer, Long> seen = new HashMap<>();

        User(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
        }
    }

    private static final class Event {
        final long time;
        final int type;
        final String hwid;      // null: taken in the app; else a record the box kept

        Event(long time, int type, String hwid) {
            this.time = time;
            this.type = type;
            this.hwid = hwid;
        }

        @Override
        public boolean equals(Object o) {
            // String.valueOf lets two null hwids compare equal without a null check.
            return o instanceof Event && ((Event) o).time == time && ((Event) o).type == type
                    && String.valueOf(hwid).equals(String.valueOf(((Event) o).hwid));
        }

        @Override
        public int hashCode() {
            // Uses time only, which equal events share, so it agrees with equals.
            return (int) time;
        }
    }

    private static final class Box {
        String hwid, token, nickname, hwProdId, fwVer;
        /**
         * owner is the bound user; pending is the user between generate-mbox-token and bind.
         */
        Integer owner, pending;
        /**
         * Epoch seconds of the last token issue; bind checks it.
         */
        int bindTime;
    }

    private static final class Medicine {
        final int id, sourceType, owner;     // owner 0: the server's catalogue
        final String name;
        String spec, vendor;
        int prescType;

        Medicine(int id, String name, int sourceType, int owner) {
            this.id = id;
            this.name = name;
            this.sourceType = sourceType;
            this.owner = owner;
        }
    }

    private static final class Reminder {
        int id, user;
        JsonObject json;
        /**
         * Epoch seconds: created starts the reminder's life, deleted ends it or is 0 while active.
         */
        long created, deleted;
    }

    private static final class Apply {
        int id, sender, result;     // result 0 pending, 2 accepted, 3 refused
        String mobile;
        /**
         * Epoch seconds, used for the one-day wait after a refusal.
         */
        long created;
    }

    private static final class Sms {
        String code, purpose;
        long expires;
    }

    private static final class Tally {
        /**
         * last is 1 or 2 for the latest counted dose, 0 when none; the today fields count doses
         * that fall on the current local day.
         */
        int correct, lastMissed, last, correctDays, records, todayDue, todayTaken;
        long lastMissKnown;
        final List<Long> missed = new ArrayList<>();
    }

    private static final class AppVersion {
        int code;
        /**
         * Bytes.
         */
        long size;
        boolean force;
        String name, description, file, md5;
    }

    private static final class Firmware {
        /**
         * Tenths as an int, e.g. 12 for "1.2".
         */
        int version;
        boolean force;
        String file, md5;
    }
}
