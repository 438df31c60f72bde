/*
 * Stand-in for the app's REST backend, which can't be had; it also stands in for the SMS gateway
 * (verification codes are printed, not sent) and for the bank/billing gateway (every payment page
 * answers "not paid").
 *
 * One in-memory HTTP server (JDK com.sun.net.httpserver + Gson) on 127.0.0.1:8765, serving the
 * services at /<service>/ as the base-URL strings of the app name them. Every answer is HTTP 200
 * with a string "result" ("200", "400", "403", "404", "500") and a short Persian "message".
 * The session is a cookie with Max-Age and Path=/. Protocol values (path prefixes, option keys,
 * const* values, list types) are the ones in the app's res/values/consts.xml.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class Backend {

    public static final int PORT = 8765;
    static final String HOST = "http://127.0.0.1:" + PORT + "/";

    // Protocol values, the same as in consts.xml.
    static final String YES = "1", NO = "2";                  // constHas*/constHasNot*
    static final String CASH = "1", CREDIT = "2";             // constPaymentTypeCache/Credit
    static final String BY_SENDER = "1";                      // constPayedBySender (receiver "2")
    static final String FINISH_NON_RETURN = "5";              // constOrderFinishNonReturn
    static final String FINISH_BY_RETURN = "7";               // constOrderFinishByReturn
    static final String FORCE_UPDATE = "1";                   // forceToUpdate
    static final int LIST_SEARCHING = 2, LIST_CANCELED = 5, LIST_DOING = 6, LIST_DONE = 7;

    static final String SEARCHING = "searching", ACTIVE = "active", DONE = "done", CANCELED = "canceled";
    static final String COOKIE = "sollavik_session";
    static final int PAGE = 10;
    static final double RANGE_KM = 10;
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();
    /** An image the app loads (gift icon, avatar, courier photo, signature): one opaque pixel. */
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAACJewAAACwAAAAAAQABAAACAkQBADs=");

    static final Map<String, Integer> GIFT_CODES = new LinkedHashMap<>();
    static final Map<String, String> OPTIONS = new LinkedHashMap<>();
    static final List<Map<String, String>> REASONS = new ArrayList<>();
    static final Object[][] PLACES = {
            {"تهران", "میدان ونک", 35.7575, 51.4100}, {"تهران", "میدان آزادی", 35.6997, 51.3380},
            {"تهران", "میدان انقلاب", 35.7010, 51.3910}, {"تهران", "میدان تجریش", 35.8040, 51.4330},
            {"تهران", "میدان امام حسین", 35.7020, 51.4450}, {"اصفهان", "میدان نقش جهان", 32.6575, 51.6777},
            {"اصفهان", "سی و سه پل", 32.6443, 51.6670}};

    static {
        GIFT_CODES.put("GIFT5", 5000);
        GIFT_CODES.put("GIFT10", 10000);
        GIFT_CODES.put("GIFT20", 20000);
        OPTIONS.put("support_tel", "02188776655");
        OPTIONS.put("user_share_text", "با سولاویک بسته‌هایتان را سریع و مطمئن بفرستید.");
        OPTIONS.put("user_share_text_with_link", "با سولاویک بسته‌هایتان را سریع و مطمئن بفرستید: "
                + HOST + "version/download");
        OPTIONS.put("is_referrer_code_enable", "1");
        String[] reasons = {"زمان انتظار طولانی بود", "از ارسال منصرف شدم", "آدرس را اشتباه وارد کردم",
                "پیک تماس نگرفت", "سایر موارد"};
        for (int i = 0; i < reasons.length; i++) {
            REASONS.add(map("id", String.valueOf(i + 1), "title", reasons[i]));
        }
    }

    private static HttpServer server;
    private static boolean verbose;
    private static State st = new State();

    private Backend() {
    }

    // ---------------------------------------------------------------- start, stop, test hooks

    /** Starts the server in-process (daemon threads) unless something already listens on the port. */
    public static synchronized void startIfNeeded() {
        if (server != null || listening()) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/", Backend::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException e) {
            if (!listening()) {
                throw new IllegalStateException("backend stand-in: cannot listen on port " + PORT, e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        startIfNeeded();
        if (server == null) {
            System.out.println("backend stand-in: something already listens on port " + PORT);
            return;
        }
        System.out.println("backend stand-in listening on " + HOST);
        new CountDownLatch(1).await();
    }

    // The hooks talk to the running server over HTTP (/_test/...), so they reach it whichever
    // class loader or process started it.

    /** The last verification code "sent" to this mobile (as typed, with or without the leading 0). */
    public static String lastCode(String mobile) {
        return hook("last_code", "mobile", mobile);
    }

    /** The version the version check answers (0 at start, i.e. never newer) and its forced flag. */
    public static void setLatestVersion(int versionCode, boolean forced) {
        hook("version", "code", String.valueOf(versionCode), "forced", String.valueOf(forced));
    }

    /** Offers a gift (status 0, not ordered yet) to the user with this mobile. */
    public static void offerGift(String mobile, String title, String description) {
        hook("gift", "mobile", mobile, "title", title, "description", description);
    }

    /** Sets the credit (charge, in tomans) of the user with this mobile. */
    public static void setCredit(String mobile, int charge) {
        hook("credit", "mobile", mobile, "charge", String.valueOf(charge));
    }

    /** Adds an important message; every user sees it until they acknowledge it. */
    public static void postMessage(String text) {
        hook("message", "text", text);
    }

    /** The next request whose path contains pathPart answers with this result code instead. */
    public static void failNext(String pathPart, String result) {
        hook("fail", "path", pathPart, "result", result);
    }

    /** Forgets everything: accounts, sessions, orders, addresses, cards; couriers back home. */
    public static void reset() {
        hook("reset");
    }

    private static String hook(String command, String... params) {
        startIfNeeded();
        StringBuilder url = new StringBuilder(HOST + "_test/" + command + "?");
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                JsonObject o = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                return o.has("value") ? o.get("value").getAsString() : null;
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: hook " + command + " failed", e);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: method, decoded path segments (0 = the service), JSON body, query, session user. */
    static final class Req {
        String method, path;
        String[] seg;
        JsonObject body = new JsonObject();
        Map<String, String> query = new HashMap<>();
        String token;
        User user;
        String setCookie;

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        String str(String key) {
            return s(body, key);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.seg = r.path.replaceAll("^/+", "").split("/", -1);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    r.query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) {
                r.body = e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON: an empty body
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        for (String header : cookies == null ? new ArrayList<String>() : cookies) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(COOKIE + "=")) {
                    r.token = c.trim().substring(COOKIE.length() + 1);
                }
            }
        }

        String type = "application/json; charset=utf-8";
        byte[] out;
        if (r.method.equals("GET") && r.path.endsWith(".gif")) {
            type = "image/gif";
            out = GIF.clone();
            int rgb = (r.path.hashCode() & 0x7F7F7F) + 0x202020;   // a mid colour of its own for each image
            out[13] = (byte) (rgb >> 16);                           // bytes 13-15: the pixel's palette entry
            out[14] = (byte) (rgb >> 8);
            out[15] = (byte) rgb;
        } else if (r.method.equals("GET") && r.seg(0).equals("transaction") && r.seg(1).equals("start")) {
            type = "text/html; charset=utf-8";
            out = paymentPage(r.seg(2)).getBytes(StandardCharsets.UTF_8);
        } else {
            Map<String, Object> answer;
            synchronized (Backend.class) {
                r.user = r.token == null ? null : st.sessions.get(r.token);
                try {
                    answer = failure(r);
                    if (answer == null) {
                        answer = r.seg(0).equals("_test") ? testHook(r) : route(r);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = res("500", "خطای سرور");
                }
            }
            if (verbose) {
                System.out.println("[backend] " + r.method + " " + r.path + " -> " + answer.get("result"));
            }
            out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        if (r.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> failure(Req r) {
        if (r.seg(0).equals("_test")) {
            return null;
        }
        for (String part : new ArrayList<>(st.failNext.keySet())) {
            if (r.path.contains(part)) {
                return res(st.failNext.remove(part), "خطای آزمایشی سرور");
            }
        }
        return null;
    }

    private static Map<String, Object> route(Req r) {
        String call = r.method + " " + r.seg(1);
        switch (r.seg(0)) {
            case "users":
                return users(r, call);
            case "version":
                return call.equals("GET android_user") ? version() : unknown();
            case "options":
                return options(call);
            case "messages":
                return messages(r, call);
            case "giftcard":
                return giftCards(r, call);
            case "gift":
                return gift(r, call);
            case "map":
                return map(r, call);
            case "delivery":
                return delivery(r, call);
            case "transaction":
                return transaction(r, call);
            case "address":
                return addresses(r, call);
            case "orders":
                return orders(r, call);
            default:
                return unknown();
        }
    }

    // ---------------------------------------------------------------- users, version, options

    private static Map<String, Object> users(Req r, String call) {
        User u = r.user;
        if (call.equals("POST register") && r.seg.length == 3 && r.seg(2).equals("temp")) {
            return registerTemp(r);
        }
        switch (call) {
            case "POST login": {
                String m = mobile(r.str("mobile"));
                if (m.isEmpty()) {
                    return res("400", "شماره موبایل را وارد کنید");
                }
                if (!st.users.containsKey(m)) {
                    return res("404", "این شماره ثبت نام نشده است");
                }
                sendCode(m);
                return res("200", "کد تایید پیامک شد");
            }
            case "POST login_verify": {
                String m = mobile(r.str("mobile"));
                if (!st.users.containsKey(m) || !codeMatches(m, r.str("verify_code"))) {
                    return res("400", "کد تایید درست نیست");
                }
                return logIn(r, st.users.get(m), "خوش آمدید");
            }
            case "POST register": {
                Map<String, String> t = st.temps.get(r.str("id"));
                if (t == null) {
                    return res("400", "ثبت نام پیدا نشد، دوباره ثبت نام کنید");
                }
                String m = t.get("mobile");
                if (!codeMatches(m, r.str("verify_code"))) {
                    return res("400", "کد تایید درست نیست");
                }
                st.temps.remove(r.str("id"));
                if (st.users.containsKey(m)) {
                    return res("400", "این شماره قبلا ثبت نام شده است");
                }
                return logIn(r, st.addUser(m, t.get("fullname"), t.get("email"), 0), "ثبت نام انجام شد");
            }
            case "POST check_login":
                if (u == null) {
                    return res("403", "لطفا وارد حساب خود شوید");
                }
                if (!r.str("fcm_token").isEmpty()) {
                    u.fcmToken = r.str("fcm_token");
                }
                return res("200", "وارد شده‌اید");
            case "POST set_fcm_token":
                if (u == null) {
                    return notLoggedIn();
                }
                u.fcmToken = r.str("fcm_token");
                return res("200", "ثبت شد");
            case "POST check_code_exists":
                return st.byCode(r.str("referrer_code").trim()) != null
                        ? res("200", "کد معرف درست است") : res("400", "کد معرف پیدا نشد");
            case "POST logout":
                if (r.token != null) {
                    st.sessions.remove(r.token);
                }
                r.setCookie = COOKIE + "=; Max-Age=0; Path=/";
                return res("200", "از حساب خود خارج شدید");
            case "GET unrated_orders": {
                if (u == null) {
                    return notLoggedIn();
                }
                List<Object> list = new ArrayList<>();
                for (Order o : st.ordersOf(u)) {
                    if (o.state.equals(DONE) && o.rate == null) {
                        list.add(map("id", String.valueOf(o.id)));
                    }
                }
                return ok("", list);
            }
            case "GET properties": {
                if (u == null) {
                    return notLoggedIn();
                }
                Map<String, String> all = map("charge", String.valueOf(u.charge), "fullname", u.fullname,
                        "image_url", HOST + "users/avatar.gif", "code", u.code, "mobile", u.mobile, "email", u.email);
                Map<String, String> data = new LinkedHashMap<>();
                for (String key : r.seg(2).split(",")) {
                    if (all.containsKey(key.trim())) {
                        data.put(key.trim(), all.get(key.trim()));
                    }
                }
                return ok("", r.seg(2).isEmpty() ? all : data);
            }
            default:
                return unknown();
        }
    }

    private static Map<String, Object> registerTemp(Req r) {
        String m = mobile(r.str("mobile"));
        String name = r.str("fullname").trim();
        String referrer = r.str("referrer_code").trim();
        if (name.isEmpty()) {
            return res("400", "نام و نام خانوادگی را وارد کنید");
        }
        if (!m.matches("9\\d{9}")) {
            return res("400", "شماره موبایل درست نیست");
        }
        if (st.users.containsKey(m)) {
            return res("500", "این شماره قبلا ثبت نام شده است");
        }
        if (!referrer.isEmpty() && st.byCode(referrer) == null) {
            return res("400", "کد معرف پیدا نشد");
        }
        String id = String.valueOf(++st.nextId);
        st.temps.put(id, map("fullname", name, "email", r.str("email").trim(), "mobile", m));
        sendCode(m);
        return ok("کد تایید پیامک شد", map("id", id));
    }

    private static Map<String, Object> logIn(Req r, User u, String message) {
        st.codes.remove(u.mobile);
        if (!r.str("fcm_token").isEmpty()) {
            u.fcmToken = r.str("fcm_token");
        }
        String token = UUID.randomUUID().toString();
        st.sessions.put(token, u);
        r.setCookie = COOKIE + "=" + token + "; Max-Age=2592000; Path=/; HttpOnly";
        return res("200", message);
    }

    private static void sendCode(String m) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        st.codes.put(m, code);
        st.lastSent.put(m, code);
        System.out.println("[SMS stand-in] to 0" + m + ": " + code + " کد تایید سولاویک");
    }

    private static boolean codeMatches(String m, String code) {
        return code != null && code.trim().equals(st.codes.get(m));
    }

    private static Map<String, Object> version() {
        return ok("", map("download_url", HOST + "version/download", "current_version",
                String.valueOf(st.latestVersion), "force_update", st.forced ? FORCE_UPDATE : "0"));
    }

    private static Map<String, Object> options(String call) {
        if (call.equals("GET cancel_reasons")) {
            return ok("", map("key", "cancel_reasons", "value", GSON.toJson(REASONS)));
        }
        if (!call.startsWith("GET ")) {
            return unknown();
        }
        List<Object> items = new ArrayList<>();
        for (String key : call.substring(4).split(",")) {
            if (OPTIONS.containsKey(key.trim())) {
                items.add(map("key", key.trim(), "value", OPTIONS.get(key.trim())));
            }
        }
        return items.isEmpty() ? unknown() : ok("", items);
    }

    // ---------------------------------------------------------------- messages, gift cards, gift

    private static Map<String, Object> messages(Req r, String call) {
        User u = r.user;
        if (u == null) {
            return notLoggedIn();
        }
        if (call.equals("GET list")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> m : st.messages) {
                if (!u.acked.contains(m.get("id"))) {
                    list.add(m);
                }
            }
            return ok("", list);
        }
        if (call.equals("POST ack")) {
            for (Map<String, String> m : st.messages) {
                if (m.get("id").equals(r.str("message_id"))) {
                    u.acked.add(m.get("id"));
                    return res("200", "پیام خوانده شد");
                }
            }
            return res("400", "پیام پیدا نشد");
        }
        return unknown();
    }

    private static Map<String, Object> giftCards(Req r, String call) {
        User u = r.user;
        if (u == null) {
            return notLoggedIn();
        }
        if (call.equals("GET list")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Integer> c : u.cards.entrySet()) {
                list.add(map("code", c.getKey(), "each_price", String.valueOf(c.getValue())));
            }
            return ok("", list);
        }
        if (call.equals("POST verify")) {
            String code = r.str("code").trim().toUpperCase(Locale.ROOT);
            if (code.isEmpty()) {
                return res("400", "کد کارت هدیه را وارد کنید");
            }
            if (!GIFT_CODES.containsKey(code)) {
                return res("400", "کد کارت هدیه درست نیست");
            }
            if (u.redeemed.contains(code)) {
                return res("400", "این کارت هدیه قبلا ثبت شده است");
            }
            u.redeemed.add(code);
            u.cards.put(code, GIFT_CODES.get(code));
            return ok("کارت هدیه ثبت شد", map("each_price", String.valueOf(GIFT_CODES.get(code))));
        }
        return unknown();
    }

    private static Map<String, Object> gift(Req r, String call) {
        User u = r.user;
        if (u == null) {
            return notLoggedIn();
        }
        if (call.equals("GET doihaveagift")) {
            return u.gift == null ? res("400", "فعلا هدیه‌ای برای شما نیست") : ok("", u.gift);
        }
        if (call.equals("POST order")) {
            if (u.gift == null || !u.gift.get("id").equals(r.str("id"))) {
                return res("400", "این هدیه برای شما نیست");
            }
            if (Integer.valueOf(5).equals(u.gift.get("status"))) {
                return res("400", "این هدیه قبلا ثبت شده است");
            }
            JsonObject d = obj(r.body, "destination");
            if (!inArea(point(d))) {
                return res("400", "این نقطه خارج از محدوده سرویس است");
            }
            if (s(d, "address").trim().isEmpty() || s(d, "name").trim().isEmpty() || s(d, "mobile").trim().isEmpty()) {
                return res("400", "آدرس، نام و شماره تماس را کامل کنید");
            }
            u.gift.put("status", 5);
            u.gift.put("onhold_message", "هدیه شما ثبت شد و به زودی به " + s(d, "address") + " فرستاده می‌شود");
            return res("200", "هدیه شما ثبت شد و به زودی فرستاده می‌شود");
        }
        return unknown();
    }

    // ---------------------------------------------------------------- map, couriers, payment

    private static Map<String, Object> map(Req r, String call) {
        if (call.equals("POST calculate_price")) {
            double[] from = point(r.str("origin"));
            double[] to = point(r.str("destination"));
            if (!inArea(from) || !inArea(to)) {
                return res("400", "مبدا یا مقصد خارج از محدوده سرویس است");
            }
            long declared = Math.min(number(r.str("price")), 10000L) * 100000L;   // the app sends the step
            int cost = price(from, to, YES.equals(r.str("has_insurance")), declared, YES.equals(r.str("has_return")));
            return ok("", map("cost", String.valueOf(cost)));
        }
        if (!r.method.equals("GET") || r.seg.length != 4) {
            return unknown();
        }
        double[] p = point(r.seg(2) + "," + r.seg(3));
        boolean origin = r.seg(1).equals("origin_info");
        if (!origin && !r.seg(1).equals("destination_info")) {
            return unknown();
        }
        if (!inArea(p)) {
            return res("400", "این نقطه خارج از محدوده سرویس است");
        }
        Map<String, String> data = origin
                ? map("deliveries_count", String.valueOf(freeCouriersNear(p).size()), "show_nearby_count", "1")
                : new LinkedHashMap<String, String>();
        data.put("full_address", addressNear(p));
        return ok("", data);
    }

    private static Map<String, Object> delivery(Req r, String call) {
        if (call.equals("GET nearby") && r.seg.length == 4) {
            double[] p = point(r.seg(2) + "," + r.seg(3));
            List<Object> list = new ArrayList<>();
            for (Courier c : freeCouriersNear(p)) {
                list.add(map("lat", String.valueOf(c.lat), "lng", String.valueOf(c.lng)));
            }
            return ok("", list);
        }
        if (call.equals("POST add_order_rate")) {
            User u = r.user;
            if (u == null) {
                return notLoggedIn();
            }
            Order o = st.orders.get((int) number(r.str("orders_")));
            if (o == null || o.user != u) {
                return res("400", "سفارش پیدا نشد");
            }
            if (!o.state.equals(DONE)) {
                return res("400", "این سفارش هنوز تحویل نشده است");
            }
            int rate;
            try {
                rate = (int) Double.parseDouble(r.str("rate"));
            } catch (NumberFormatException e) {
                rate = 0;
            }
            if (rate < 1 || rate > 5) {
                return res("400", "امتیاز باید بین ۱ تا ۵ باشد");
            }
            o.rate = String.valueOf(rate);
            o.rateComment = r.str("rate_comment");
            return res("200", "از امتیاز شما سپاسگزاریم");
        }
        return unknown();
    }

    private static Map<String, Object> transaction(Req r, String call) {
        if (!call.equals("POST prepare")) {
            return unknown();
        }
        if (r.user == null) {
            return notLoggedIn();
        }
        long amount = number(r.str("amount").replace(",", ""));
        if (amount < 1000) {
            return res("400", "مبلغ درست نیست");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        st.payments.put(token, r.user.mobile + ":" + amount);
        return ok("", map("token", token));
    }

    /**
     * The billing gateway stand-in: nothing is ever paid, so the credit stays as it is. Its link
     * back is the return address that the app's manifest gives ActIncreaseCredit.
     */
    private static String paymentPage(String token) {
        String known;
        synchronized (Backend.class) {
            known = st.payments.get(token);
        }
        return "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>درگاه پرداخت"
                + "</title></head><body><h1>درگاه پرداخت (نمونه)</h1><p>"
                + (known == null ? "تراکنش پیدا نشد." : "پرداخت انجام نشد. اعتبار شما تغییری نکرد.")
                + "</p><p><a href=\"" + HOST + "transaction/return\">بازگشت به برنامه</a></p></body></html>";
    }

    // ---------------------------------------------------------------- favourite addresses

    private static Map<String, Object> addresses(Req r, String call) {
        User u = r.user;
        if (u == null) {
            return notLoggedIn();
        }
        if (call.equals("GET list") && r.seg.length == 3) {
            int from = (int) Math.min(number(r.seg(2)), u.addresses.size());
            List<Map<String, String>> newest = new ArrayList<>(u.addresses);
            java.util.Collections.reverse(newest);
            return ok("", map("favorite_addresses", newest.subList(from, Math.min(from + PAGE, newest.size()))));
        }
        if (call.equals("POST add")) {
            if (!inArea(point(r.body))) {
                return res("400", "موقعیت آدرس درست نیست");
            }
            if (r.str("title").trim().isEmpty()) {
                return res("400", "عنوان آدرس را وارد کنید");
            }
            Map<String, String> a = new LinkedHashMap<>();
            a.put("id", String.valueOf(++st.nextId));
            a.put("users_", u.mobile);
            for (String key : Arrays.asList("lat", "lng", "address", "title", "tel", "mobile", "department",
                    "number", "comment", "name", "type")) {
                a.put(key, r.str(key));
            }
            if (a.get("type").isEmpty()) {
                a.put("type", "2");
            }
            u.addresses.add(a);
            return res("200", "آدرس ذخیره شد");
        }
        if (call.equals("POST delete")) {
            boolean removed = u.addresses.removeIf(a -> a.get("id").equals(r.str("id")));
            return removed ? res("200", "آدرس حذف شد") : res("400", "آدرس پیدا نشد");
        }
        return unknown();
    }

    // ---------------------------------------------------------------- orders

    private static Map<String, Object> orders(Req r, String call) {
        User u = r.user;
        if (u == null) {
            return notLoggedIn();
        }
        if (call.equals("POST new")) {
            return newOrder(r, u);
        }
        if (call.equals("POST is_checksum_valid")) {
            for (Order o : st.ordersOf(u)) {
                if (!r.str("checksum").isEmpty() && r.str("checksum").equals(o.checksum)) {
                    return ok("", map("id", String.valueOf(o.id), "status", o.state));
                }
            }
            return res("400", "سفارشی با این مشخصات پیدا نشد");
        }
        if (call.equals("GET list") && r.seg.length == 4) {
            return orderList(u, (int) number(r.seg(2)), (int) number(r.seg(3)));
        }
        boolean details = r.method.equals("GET") && r.seg.length == 2 && r.seg(1).matches("\\d+");
        if (!details && (r.seg.length < 3 || !Arrays.asList("GET property", "GET current_delivery_info",
                "POST cancel", "POST reorder", "POST cancel_reason").contains(call))) {
            return unknown();
        }
        Order o = st.orders.get((int) number(details ? r.seg(1) : r.seg(2)));
        if (o == null || o.user != u) {
            return res("400", "سفارش پیدا نشد");
        }
        switch (details ? "GET details" : call) {
            case "GET details":
                return ok("", orderDetails(o));
            case "GET property": {
                tryAssign(o);
                Map<String, String> data = new LinkedHashMap<>();
                for (String key : r.seg(3).split(",")) {
                    if (key.equals("deliveries_")) {
                        data.put(key, courierId(o));
                    } else if (key.equals("status")) {
                        data.put(key, o.state);
                    }
                }
                return ok("", data);
            }
            case "GET current_delivery_info":
                if (o.state.equals(SEARCHING) || o.state.equals(CANCELED)) {
                    return res("400", o.state.equals(CANCELED) ? "این سفارش لغو شده است" : "هنوز پیکی پیدا نشده است");
                }
                advance(o);
                return ok("", map("lat", String.valueOf(o.lat), "lng", String.valueOf(o.lng),
                        "delivery_statuses", o.log));
            case "POST cancel":
                return cancel(o);
            case "POST reorder": {
                if (!o.state.equals(CANCELED)) {
                    return res("400", "فقط سفارش لغو شده را می‌توان دوباره ثبت کرد");
                }
                String refused = pay(o);
                if (refused != null) {
                    return res("400", refused);
                }
                o.state = SEARCHING;
                o.courier = null;
                o.reasons = null;
                o.log.clear();
                return res("200", "سفارش دوباره ثبت شد، در جستجوی پیک هستیم");
            }
            case "POST cancel_reason": {
                if (!o.state.equals(CANCELED)) {
                    return res("400", "این سفارش لغو نشده است");
                }
                for (String id : r.str("reasons").split(",")) {
                    if (number(id.trim()) < 1 || number(id.trim()) > REASONS.size()) {
                        return res("400", "دلیل لغو را انتخاب کنید");
                    }
                }
                o.reasons = r.str("reasons");
                return res("200", "دلیل لغو ثبت شد");
            }
            default:
                return unknown();
        }
    }

    private static Map<String, Object> newOrder(Req r, User u) {
        JsonObject src = obj(r.body, "source");
        JsonObject dst = obj(r.body, "destination");
        JsonObject opt = obj(r.body, "order");
        JsonObject pack = obj(r.body, "package");
        String checksum = s(obj(r.body, "extra"), "checksum");
        for (Order o : st.ordersOf(u)) {
            if (!checksum.isEmpty() && checksum.equals(o.checksum)) {
                return ok("سفارش ثبت شد", map("id", String.valueOf(o.id)));
            }
        }
        if (!inArea(point(src)) || !inArea(point(dst))) {
            return res("400", "مبدا یا مقصد خارج از محدوده سرویس است");
        }
        String card = s(opt, "gift_card_code");
        if (!card.isEmpty() && !u.cards.containsKey(card)) {
            return res("400", "کارت هدیه درست نیست");
        }
        Order o = new Order();
        o.user = u;
        o.src = src;
        o.dst = dst;
        o.opt = opt;
        o.pack = pack;
        o.checksum = checksum;
        setDefault(opt, "has_insurance", NO);
        setDefault(opt, "has_return", NO);
        setDefault(opt, "payment_type", CASH);
        setDefault(opt, "who_payed", BY_SENDER);
        pack.addProperty("price", String.valueOf(number(s(pack, "price"))));
        o.cost = price(point(src), point(dst), YES.equals(s(opt, "has_insurance")), number(s(pack, "price")),
                YES.equals(s(opt, "has_return")));
        o.discount = card.isEmpty() ? 0 : u.cards.get(card);
        String refused = pay(o);
        if (refused != null) {
            return res("400", refused);
        }
        u.cards.remove(card);
        o.id = ++st.nextId;
        o.code = "SL-" + (1000 + o.id);
        String[] now = now();
        o.date = now[0];
        o.time = now[1];
        st.orders.put(o.id, o);
        return ok("سفارش ثبت شد", map("id", String.valueOf(o.id)));
    }

    /** Takes the payable amount from the credit when the order is paid by credit; null if paid. */
    private static String pay(Order o) {
        if (!CREDIT.equals(s(o.opt, "payment_type"))) {
            return null;
        }
        int payable = Math.max(0, o.cost - o.discount);
        if (o.user.charge < payable) {
            return "اعتبار شما برای این سفارش کافی نیست";
        }
        o.user.charge -= payable;
        o.paidCredit = payable;
        return null;
    }

    private static Map<String, Object> cancel(Order o) {
        if (o.state.equals(CANCELED)) {
            return res("400", "این سفارش قبلا لغو شده است");
        }
        if (o.state.equals(DONE) || o.state.equals(ACTIVE) && o.step >= 2) {
            return res("400", "پیک بسته را تحویل گرفته و سفارش لغو نمی‌شود");
        }
        o.state = CANCELED;
        if (o.courier != null) {
            o.courier.busy = null;
        }
        o.user.charge += o.paidCredit;
        o.paidCredit = 0;
        return res("200", "سفارش لغو شد");
    }

    private static Map<String, Object> orderList(User u, int offset, int type) {
        List<Object> list = new ArrayList<>();
        for (Order o : st.ordersOf(u)) {
            boolean in = type == LIST_SEARCHING ? o.state.equals(SEARCHING)
                    : type == LIST_CANCELED ? o.state.equals(CANCELED)
                    : type == LIST_DOING ? o.state.equals(SEARCHING) || o.state.equals(ACTIVE)
                    : type == LIST_DONE && o.state.equals(DONE);
            if (in) {
                list.add(map("id", String.valueOf(o.id), "code", o.code,
                        "deliveries_id", courierId(o),
                        "source_address", s(o.src, "address"), "destination_address", s(o.dst, "address"),
                        "date", o.date, "time", o.time));
            }
        }
        Map<String, Object> data = map("orders", list.subList(Math.min(offset, list.size()),
                Math.min(offset + PAGE, list.size())));
        if (list.isEmpty() && offset == 0) {
            Map<String, Object> none = res("400", "سفارشی وجود ندارد");
            none.put("data", data);
            return none;
        }
        return ok("", data);
    }

    private static Map<String, Object> orderDetails(Order o) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("code", o.code);
        d.put("show_time", o.date + " " + o.time);
        d.put("comment", s(o.opt, "comment"));
        d.put("fullname", s(o.opt, "fullname"));
        Courier c = o.courier;
        d.put("deliveries_fullname", c == null ? "" : c.name);
        d.put("deliveries_image_url", c == null ? null : HOST + "delivery/courier.gif");
        d.put("deliveries_mobile", c == null ? "" : c.mobile);
        d.put("deliveries_lat", c == null ? "" : String.valueOf(o.lat));
        d.put("deliveries_lng", c == null ? "" : String.valueOf(o.lng));
        d.put("signature_image_url", o.state.equals(DONE) ? HOST + "orders/signature.gif" : null);
        for (String side : new String[]{"source", "destination"}) {
            JsonObject a = side.equals("source") ? o.src : o.dst;
            d.put(side + "_address", s(a, "address"));
            for (String key : new String[]{"lat", "lng", "mobile", "department", "number", "name"}) {
                d.put(side + "_address_" + key, s(a, key));
            }
        }
        for (String key : new String[]{"has_insurance", "has_return", "payment_type", "who_payed"}) {
            d.put(key, s(o.opt, key));
        }
        d.put("rate", o.rate);
        d.put("gift_card_price", String.valueOf(o.discount));
        d.put("cost", String.valueOf(o.cost));
        Map<String, String> pack = map("price", s(o.pack, "price"), "size", or(s(o.pack, "size"), "2"),
                "type", or(s(o.pack, "type"), "2"), "description", s(o.pack, "description"),
                "is_breakable", or(s(o.pack, "is_breakable"), "2"));
        return map("details", d, "deliveries_status", o.log, "packages", Arrays.asList(pack));
    }

    // ---------------------------------------------------------------- couriers

    /** The nearest free courier within range of the origin takes a searching order. */
    private static void tryAssign(Order o) {
        if (!o.state.equals(SEARCHING)) {
            return;
        }
        List<Courier> near = freeCouriersNear(point(o.src));
        if (near.isEmpty()) {
            return;
        }
        Courier c = near.get(0);
        c.busy = o;
        o.courier = c;
        o.state = ACTIVE;
        o.step = 0;
        o.start = new double[]{c.lat, c.lng};
        o.lat = c.lat;
        o.lng = c.lng;
        log(o, "2", "پیک " + c.name + " با پلاک " + c.plate + " سفارش را پذیرفت");
    }

    /** One tracking poll: the courier moves half a leg or finishes it, and the status follows. */
    private static void advance(Order o) {
        if (!o.state.equals(ACTIVE)) {
            return;
        }
        double[] from = point(o.src);
        double[] to = point(o.dst);
        o.step++;
        switch (o.step) {
            case 1:
                moveTo(o, mid(o.start, from));
                break;
            case 2:
                moveTo(o, from);
                log(o, "3", "پیک بسته را از مبدا تحویل گرفت");
                break;
            case 3:
                moveTo(o, mid(from, to));
                log(o, "4", "پیک در راه مقصد است");
                break;
            case 4:
                moveTo(o, to);
                log(o, FINISH_NON_RETURN, "بسته به مقصد تحویل داده شد");
                if (!YES.equals(s(o.opt, "has_return"))) {
                    finish(o);
                }
                break;
            case 5:
                moveTo(o, mid(to, from));
                log(o, "6", "پیک در راه بازگشت به مبدا است");
                break;
            default:
                moveTo(o, from);
                log(o, FINISH_BY_RETURN, "مرسوله به مبدا بازگردانده شد");
                finish(o);
        }
    }

    /** The courier's id while one has the order (kept once delivered), else "0". */
    private static String courierId(Order o) {
        return o.courier == null || o.state.equals(CANCELED) ? "0" : o.courier.id;
    }

    private static void finish(Order o) {
        o.state = DONE;
        o.courier.busy = null;
    }

    private static void moveTo(Order o, double[] p) {
        o.lat = Math.round(p[0] * 1e6) / 1e6;
        o.lng = Math.round(p[1] * 1e6) / 1e6;
        o.courier.lat = o.lat;
        o.courier.lng = o.lng;
    }

    private static void log(Order o, String status, String text) {
        String[] now = now();
        o.log.add(0, map("status", status, "status_text", text, "show_time", now[0], "hm_time", now[1]));
    }

    private static List<Courier> freeCouriersNear(double[] p) {
        List<Courier> list = new ArrayList<>();
        for (Courier c : st.couriers) {
            if (c.busy == null && km(p, new double[]{c.lat, c.lng}) <= RANGE_KM) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Double.compare(km(p, new double[]{a.lat, a.lng}), km(p, new double[]{b.lat, b.lng})));
        return list;
    }

    // ---------------------------------------------------------------- test hooks (server side)

    private static Map<String, Object> testHook(Req r) {
        Map<String, String> q = r.query;
        User u = st.users.get(mobile(q.getOrDefault("mobile", "")));
        Map<String, Object> done = res("200", "ok");
        switch (r.seg(1)) {
            case "last_code":
                done.put("value", st.lastSent.get(mobile(q.getOrDefault("mobile", ""))));
                return done;
            case "version":
                st.latestVersion = (int) number(q.get("code"));
                st.forced = Boolean.parseBoolean(q.get("forced"));
                return done;
            case "gift":
                if (u == null) {
                    return res("404", "no such user");
                }
                u.gift = map("id", String.valueOf(++st.nextId), "title", q.get("title"), "description",
                        q.get("description"), "icon", HOST + "gift/icon.gif", "onhold_message", "");
                u.gift.put("status", 0);
                return done;
            case "credit":
                if (u == null) {
                    return res("404", "no such user");
                }
                u.charge = (int) number(q.get("charge"));
                return done;
            case "message":
                st.messages.add(map("id", String.valueOf(++st.nextId), "message", q.get("text")));
                return done;
            case "fail":
                st.failNext.put(q.get("path"), q.get("result"));
                return done;
            case "reset":
                st = new State();
                return done;
            default:
                return unknown();
        }
    }

    // ---------------------------------------------------------------- state

    static final class User {
        String mobile, fullname, email, code, fcmToken = "";
        int charge;
        Map<String, Integer> cards = new LinkedHashMap<>();
        Set<String> redeemed = new HashSet<>();
        Set<String> acked = new HashSet<>();
        List<Map<String, String>> addresses = new ArrayList<>();
        Map<String, Object> gift;
    }

    static final class Courier {
        String id, name, mobile, plate;
        double lat, lng;
        transient Order busy;
    }

    static final class Order {
        int id, cost, discount, paidCredit, step;
        User user;
        String code, checksum, date, time, rate, rateComment, reasons, state = SEARCHING;
        JsonObject src, dst, opt, pack;
        Courier courier;
        double[] start;
        double lat, lng;
        List<Map<String, String>> log = new ArrayList<>();   // newest first
    }

    static final class State {
        Map<String, User> users = new HashMap<>();                  // by mobile without the leading 0
        Map<String, User> sessions = new HashMap<>();               // by cookie value
        Map<String, String> codes = new HashMap<>();                // codes waiting for verification
        Map<String, String> lastSent = new HashMap<>();
        Map<String, Map<String, String>> temps = new HashMap<>();   // sign-ups waiting for their code
        Map<Integer, Order> orders = new LinkedHashMap<>();
        Map<String, String> payments = new HashMap<>();
        List<Map<String, String>> messages = new ArrayList<>();
        Map<String, String> failNext = new LinkedHashMap<>();
        List<Courier> couriers = loadCouriers();
        int nextId = 100;
        int latestVersion;
        boolean forced;

        State() {
            addUser("9120000000", "کاربر نمونه", "", 100000);
        }

        User addUser(String mobile, String fullname, String email, int charge) {
            User u = new User();
            u.mobile = mobile;
            u.fullname = fullname;
            u.email = email;
            u.charge = charge;
            u.code = "SL" + (1000 + users.size());
            users.put(mobile, u);
            return u;
        }

        User byCode(String code) {
            for (User u : users.values()) {
                if (u.code.equalsIgnoreCase(code)) {
                    return u;
                }
            }
            return null;
        }

        List<Order> ordersOf(User u) {
            List<Order> list = new ArrayList<>();
            for (Order o : orders.values()) {
                if (o.user == u) {
                    list.add(0, o);
                }
            }
            return list;
        }
    }

    /** couriers.json lies beside this class; it is read from the class path. */
    static List<Courier> loadCouriers() {
        InputStream in = Backend.class.getResourceAsStream("couriers.json");
        if (in == null) {
            in = Backend.class.getResourceAsStream("/couriers.json");
        }
        if (in == null) {
            throw new IllegalStateException("backend stand-in: couriers.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ArrayList<>(Arrays.asList(GSON.fromJson(reader, Courier[].class)));
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot read couriers.json", e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> res(String result, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("message", message);
        return m;
    }

    static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> m = res("200", message);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> notLoggedIn() {
        return res("403", "لطفا دوباره وارد حساب خود شوید");
    }

    static Map<String, Object> unknown() {
        return res("404", "این درخواست شناخته نشد");
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], (V) kv[i + 1]);
        }
        return m;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static void setDefault(JsonObject o, String key, String value) {
        if (s(o, key).isEmpty()) {
            o.addProperty(key, value);
        }
    }

    static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    /** A whole number from text (Persian digits too); 0 when there is none. */
    static long number(String text) {
        try {
            return Long.parseLong(digits(text == null ? "" : text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String digits(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            b.append(c >= '۰' && c <= '۹' ? (char) ('0' + c - '۰') : c >= '٠' && c <= '٩' ? (char) ('0' + c - '٠') : c);
        }
        return b.toString();
    }

    /** A mobile as the key of its account: digits only, without +98/98/0 in front. */
    static String mobile(String typed) {
        String m = digits(typed).replaceAll("\\D", "");
        if (m.startsWith("98") && m.length() == 12) {
            m = m.substring(2);
        }
        return m.replaceFirst("^0+", "");
    }

    static double[] point(JsonObject o) {
        return point(s(o, "lat") + "," + s(o, "lng"));
    }

    static double[] point(String latCommaLng) {
        String[] p = latCommaLng.split(",");
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The service area: Iran, roughly. */
    static boolean inArea(double[] p) {
        return p != null && p[0] >= 25 && p[0] <= 40 && p[1] >= 44 && p[1] <= 64;
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static double[] mid(double[] a, double[] b) {
        return new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    /** Tomans: 10,000 + 2,500 a km; return trip +50%; insurance 1% of the declared value (min 2,000). */
    static int price(double[] from, double[] to, boolean insured, long declared, boolean withReturn) {
        long cost = 10000 + (long) Math.ceil(km(from, to) * 2500);
        if (withReturn) {
            cost += cost / 2;
        }
        if (insured) {
            cost += Math.max(2000, declared / 100);
        }
        return (int) Math.min(Integer.MAX_VALUE, (cost + 499) / 500 * 500);
    }

    static String addressNear(double[] p) {
        Object[] best = PLACES[0];
        for (Object[] place : PLACES) {
            if (km(p, new double[]{(Double) place[2], (Double) place[3]})
                    < km(p, new double[]{(Double) best[2], (Double) best[3]})) {
                best = place;
            }
        }
        return best[0] + "، حوالی " + best[1];
    }

    /** {date, time} now in Tehran, the date in the Persian calendar: {"1403/01/01", "14:20"}. */
    static String[] now() {
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("Asia/Tehran"));
        int[] j = jalali(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
        return new String[]{String.format(Locale.ROOT, "%04d/%02d/%02d", j[0], j[1], j[2]),
                String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute())};
    }

    static int[] jalali(int gy, int gm, int gd) {
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return new int[]{jy, jm, jd};
    }
}
