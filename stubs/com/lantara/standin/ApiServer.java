/*
 * Stand-in for the app's own API server (https://api.rides.example/v1.1 and its dev twin), which
 * can't be had: a small working replacement on the JDK's HTTP server, on 127.0.0.1, keeping its
 * state in memory (Store). It checks the LANTARA-API-KEY header against the key it was started
 * with and the bearer tokens it issued, and answers every endpoint the app calls from its stored
 * state and the request. Errors carry the body the app's ErrorUtils reads:
 * {"status": <app error code>, "error": "<message>"}.
 *
 * The same server also answers, on its own paths, the outside services the app calls (see
 * OutsideServices): Google's directions and Lyft's public API; and it serves
 * uploaded profile photos under /photos/.
 *
 * A ride moves on as its driver would move it, one step per advanceRide(rideId):
 * scheduled (driver assigned) -> en_route -> arrived -> in_progress -> completed (fare computed,
 * payment pending, tip still possible) -> charged (transaction status 1, or 2 = failed when the
 * rider's card can't pay; failed rides are reconciled once a usable primary card exists).
 *
 *   ApiServer server = new ApiServer("the-api-key");
 *   String url = server.start(0);   // "http://127.0.0.1:PORT"
 *   ...
 *   server.stop();
 */
package com.lantara.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class ApiServer {

    // The app's error codes (CardUtils) and the server's own.
    static final int E_BAD_REQUEST = 1000;
    static final int E_NOT_AUTHORIZED = 1001;
    static final int E_TOKEN_EXPIRED = 1002;
    static final int E_BAD_CREDENTIALS = 1003;
    static final int E_EMAIL_TAKEN = 1004;
    static final int E_WRONG_PASSWORD = 1005;
    static final int E_NOT_FOUND = 1006;
    static final int E_API_KEY = 2005;
    static final int E_OUTSTANDING_BALANCE = 2102;
    static final int E_NO_CARD = 2103;
    static final int E_CARD_EXPIRED = 2104;
    static final int E_CARD_FAILED = 2105;
    static final int E_NO_ACCOUNT = 3001;
    static final int E_RIDE_STATE = 3002;
    static final int E_RIDE_CHARGED = 3003;
    static final int E_CARD_TOKEN = 3004;
    static final int E_COUPON = 3005;
    static final int E_NO_DRIVERS = 3006;
    static final int E_ALREADY_RATED = 3007;
    static final int E_SERVICE_LEVEL = 3008;

    static final long ACCESS_TOKEN_MS = 60L * 60 * 1000;
    static final long REFRESH_TOKEN_MS = 30L * 24 * 60 * 60 * 1000;
    static final int HISTORY_PAGE_SIZE = 10;
    static final int MIN_PASSWORD_LENGTH = 8;

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final String mApiKey;
    final Store store = new Store();
    final Gson gson;
    private final SecureRandom mRandom = new SecureRandom();
    private final OutsideServices mOutside;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mUrl;

    public ApiServer(String apiKey) {
        mApiKey = apiKey;
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                        new JsonPrimitive(formatDate(date)))
                .create();
        mOutside = new OutsideServices(this);
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    public String start(int port) {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mUrl;
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Moves a ride one step on, as its driver would, and returns the ride's status afterwards:
     * scheduled -> en_route (the driver drives halfway to the pickup) -> arrived (at the pickup)
     * -> in_progress (the ride starts; waiting time is counted) -> completed (at the destination;
     * the fare is computed from the distance, payment pending) -> the charge (the ride stays
     * completed; its transaction becomes paid, or failed when the rider's card can't pay).
     */
    public String advanceRide(String rideId) {
        synchronized (store) {
            Store.Ride ride = store.rides.get(rideId);
            if (ride == null) {
                throw new IllegalArgumentException("No ride " + rideId);
            }
            Store.Driver driver = store.drivers.get(ride.driverId);
            Date now = new Date();
            switch (ride.status) {
                case "scheduled":
                    driver.currentLocBearing = Geo.bearing(driver.currentLoc, ride.startLoc);
                    driver.currentLoc = Geo.between(driver.currentLoc, ride.startLoc, 0.5);
                    ride.status = "en_route";
                    break;
                case "en_route":
                    driver.currentLocBearing = Geo.bearing(driver.currentLoc, ride.startLoc);
                    driver.currentLoc = ride.startLoc;
                    ride.arrivedAt = now;
                    ride.status = "arrived";
                    break;
                case "arrived":
                    ride.rideStartedTime = now;
                    ride.waitingTime = (int) ((now.getTime() - ride.arrivedAt.getTime()) / 1000);
                    ride.currentLoc = ride.startLoc;
                    if (ride.destLoc.length == 2) {
                        driver.currentLocBearing = Geo.bearing(ride.startLoc, ride.destLoc);
                    }
                    ride.status = "in_progress";
                    break;
                case "in_progress":
                    double[] end = ride.destLoc.length == 2 ? ride.destLoc : ride.startLoc;
                    double meters = Geo.distance(ride.startLoc, end);
                    ride.endLoc = end;
                    ride.currentLoc = end;
                    ride.rideEndTime = now;
                    ride.distance = (float) meters;
                    ride.transaction = store.fare(store.serviceLevels.get(ride.serviceLevelId), meters,
                            Geo.driveSeconds(meters), ride.passengers, ride.couponCode, ride.airline != null,
                            ride.waitingTime);
                    driver.currentLoc = end;
                    driver.rideId = null;
                    ride.status = "completed";
                    break;
                case "completed":
                    if (ride.transaction.status != Store.PAYMENT_PENDING) {
                        throw new IllegalStateException("Ride " + rideId + " is already charged");
                    }
                    store.charge(ride);
                    break;
                default:
                    throw new IllegalStateException("Ride " + rideId + " is " + ride.status);
            }
            return ride.status;
        }
    }

    /** The driver of a completed ride rates its rider (0-10), as the driver's app would. */
    public void rateRider(String rideId, int rating, String message) {
        synchronized (store) {
            Store.Ride ride = store.rides.get(rideId);
            if (ride == null || !"completed".equals(ride.status) || ride.ratedByDriver) {
                throw new IllegalStateException("Ride " + rideId + " can't be rated by its driver");
            }
            ride.ratedByDriver = true;
            addRating(ride, rating, message, store.drivers.get(ride.driverId).driver, ride.userId, "rider");
        }
    }

    /** The driver of a ride writes to its rider, as the driver's app would; the rider has one more unread. */
    public void driverMessage(String rideId, String text) {
        synchronized (store) {
            Store.Ride ride = store.rides.get(rideId);
            if (ride == null) {
                throw new IllegalArgumentException("No ride " + rideId);
            }
            addMessage(ride, store.drivers.get(ride.driverId).driver, text);
            ride.riderChatUnread++;
        }
    }

    /** The bodies of the mails sent to an address (password resets, receipts), oldest first, as its owner reads them. */
    public List<String> mailsTo(String address) {
        synchronized (store) {
            List<String> bodies = new ArrayList<>();
            for (Store.Mail mail : store.outbox) {
                if (mail.to.equalsIgnoreCase(address)) {
                    bodies.add(mail.body);
                }
            }
            return bodies;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One answer: status code, content type and body. */
    static class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An answer that ends the handling of a request early: an error. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        ApiError(Reply reply) {
            super(new String(reply.body, StandardCharsets.UTF_8));
            this.reply = reply;
        }
    }

    /** The parts of a request the handlers read. */
    static class Req {
        final String method;
        final String path;
        final String[] seg;
        final Map<String, List<String>> query;
        final Headers headers;
        final byte[] body;
        String[] args = new String[0];

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            List<String> segments = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(decode(s.replace("+", "%2B")));
                }
            }
            seg = segments.toArray(new String[0]);
            query = parseForm(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty() || text.equals("null")) {
                return new JsonObject();
            }
            try {
                JsonElement element = JsonParser.parseString(text);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                // answered below
            }
            throw fail(400, E_BAD_REQUEST, "The body is not a JSON object");
        }

        /** The body as application/x-www-form-urlencoded fields. */
        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : parseForm(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                form.put(e.getKey(), e.getValue().get(0));
            }
            return form;
        }
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange);
            synchronized (store) {
                reply = route(req);
            }
        } catch (ApiError e) {
            reply = e.reply;
        } catch (RuntimeException e) {
            reply = errorReply(500, 500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    Reply ok(Object value) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    Reply okJson(int code, JsonElement value) {
        return new Reply(code, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply errorReply(int httpCode, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return new Reply(httpCode, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static ApiError fail(int httpCode, int status, String message) {
        return new ApiError(errorReply(httpCode, status, message));
    }

    static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---------------------------------------------------------------- body fields

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw fail(400, E_BAD_REQUEST, key + " must be a value");
        }
        return e.getAsString();
    }

    static String required(JsonObject o, String key) {
        String value = str(o, key);
        if (value == null || value.trim().isEmpty()) {
            throw fail(400, E_BAD_REQUEST, key + " is required");
        }
        return value.trim();
    }

    static Integer integer(JsonObject o, String key) {
        String value = str(o, key);
        if (value == null) {
            return null;
        }
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw fail(400, E_BAD_REQUEST, key + " must be a number");
        }
    }

    /** A [lat, lng] body field, or null when absent. */
    static double[] latLng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        try {
            JsonArray a = e.getAsJsonArray();
            if (a.size() == 2) {
                return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
            }
        } catch (IllegalStateException | NumberFormatException ex) {
            // answered below
        }
        throw fail(400, E_BAD_REQUEST, key + " must be [latitude, longitude]");
    }

    /** The startLoc[]=lat&startLoc[]=lng query pair. */
    static double[] startLocParam(Req r) {
        List<String> values = r.query.get("startLoc[]");
        try {
            if (values != null && values.size() == 2) {
                return new double[]{Double.parseDouble(values.get(0)), Double.parseDouble(values.get(1))};
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw fail(400, E_BAD_REQUEST, "startLoc[] needs a latitude and a longitude");
    }

    /** "yyyy-MM-dd HH:mm" in the server's (and device's) time zone, as the app sends it. */
    static Date localTime(String key, String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(value);
        } catch (ParseException e) {
            throw fail(400, E_BAD_REQUEST, key + " must be yyyy-MM-dd HH:mm");
        }
    }

    // ---------------------------------------------------------------- auth

    private String bearer(Req r) {
        String auth = r.header("Authorization");
        if (auth == null) {
            return null;
        }
        return auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    private Store.User authed(Req r) {
        String token = bearer(r);
        if (token == null) {
            throw fail(401, E_NOT_AUTHORIZED, "Please sign in");
        }
        return userFor(token);
    }

    /** The signed-in user, or null when the request carries no token (a bad token is refused). */
    private Store.User optionalUser(Req r) {
        String token = bearer(r);
        return token == null ? null : userFor(token);
    }

    private Store.User userFor(String token) {
        Store.Session session = store.sessions.get(token);
        if (session == null) {
            throw fail(401, E_NOT_AUTHORIZED, "Unknown access token");
        }
        if (session.expires.before(new Date())) {
            throw fail(401, E_TOKEN_EXPIRED, "Access token expired");
        }
        return store.users.get(session.userId);
    }

    private static String hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(Store.User user, String password) {
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw fail(400, E_BAD_REQUEST, "The password needs at least " + MIN_PASSWORD_LENGTH + " characters");
        }
        user.salt = new byte[16];
        mRandom.nextBytes(user.salt);
        user.passwordHash = hash(password, user.salt);
    }

    private static boolean checkPassword(Store.User user, String password) {
        return user.passwordHash != null && user.passwordHash.equals(hash(password, user.salt));
    }

    private Reply newSession(Store.User user, JsonElement device) {
        Store.Session s = new Store.Session();
        s.token = newToken();
        s.refreshToken = newToken();
        long now = System.currentTimeMillis();
        s.expires = new Date(now + ACCESS_TOKEN_MS);
        s.refreshTokenExpires = new Date(now + REFRESH_TOKEN_MS);
        s.userId = user._id;
        s.device = device;
        store.sessions.put(s.token, s);
        JsonObject o = gson.toJsonTree(s).getAsJsonObject();
        o.add("user", gson.toJsonTree(user));
        return ok(o);
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req r) {
        if (r.seg.length > 0 && r.seg[0].equals("v1.1")) {
            if (!mApiKey.equals(r.header("LANTARA-API-KEY"))) {
                throw fail(401, E_API_KEY, "Invalid API key");
            }
            return api(r);
        }
        if (r.seg.length == 2 && r.seg[0].equals("photos") && r.method.equals("GET")) {
            return photo(r.seg[1]);
        }
        Reply reply = mOutside.route(r);
        if (reply != null) {
            return reply;
        }
        throw fail(404, E_NOT_FOUND, "Not found: " + r.method + " " + r.path);
    }

    /** Matches "/v1.1/" + pattern, where "*" takes any one segment into r.args. */
    private static boolean on(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) || p.length != r.seg.length - 1) {
            return false;
        }
        List<String> args = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            String s = r.seg[i + 1];
            if (p[i].equals("*")) {
                args.add(s);
            } else if (!p[i].equals(s)) {
                return false;
            }
        }
        r.args = args.toArray(new String[0]);
        return true;
    }

    private Reply api(Req r) {
        // account
        if (on(r, "POST", "signup")) return signup(r);
        if (on(r, "PUT", "login")) return login(r);
        if (on(r, "POST", "session/refresh")) return refresh(r);
        if (on(r, "PUT", "logout")) return logout(r);
        if (on(r, "PUT", "user/password/forgot")) return forgotPassword(r);
        if (on(r, "PUT", "user/password/change")) return changePassword(r);
        if (on(r, "GET", "user/profile")) return ok(authed(r));
        if (on(r, "PUT", "user/update")) return updateUser(r);
        if (on(r, "PUT", "user/photo")) return updatePhoto(r);
        if (on(r, "GET", "user/metadata")) return ok(metadata(authed(r)));
        if (on(r, "PUT", "user/metadata")) return updateMetadata(r);
        // The ratings a user was given by drivers (as a rider), or by riders (as a driver).
        if (on(r, "GET", "user/*/ratings/driver")) return ratings(r, "rider");
        if (on(r, "GET", "user/*/ratings/rider")) return ratings(r, "driver");
        // app data
        if (on(r, "GET", "app-configuration")) return ok(Collections.singletonList(store.appConfig));
        if (on(r, "GET", "flight-stats/airlines")) return airlines(r);
        if (on(r, "GET", "corporate/for_email")) return ok(store.accountsOf(authed(r)));
        if (on(r, "POST", "corporate/join")) return joinCorporateAccount(r);
        if (on(r, "GET", "service_levels")) return serviceLevels(r, optionalUser(r), false);
        if (on(r, "GET", "services/for_location")) return serviceLevels(r, authed(r), true);
        if (on(r, "GET", "drivers/nearby")) return driversNearby(r);
        // rides
        if (on(r, "POST", "ride/quote")) return quote(r);
        if (on(r, "POST", "ride/create")) return createRide(r);
        if (on(r, "GET", "ride/*")) return ok(rideJson(ownRide(r, r.args[0])));
        if (on(r, "PUT", "ride/*/cancel")) return cancelRide(r);
        if (on(r, "PUT", "ride/*/tip/add")) return tip(r);
        if (on(r, "POST", "ride/*/rateDriver")) return rateDriver(r);
        if (on(r, "GET", "ride/*/*/messages")) return messages(r);
        if (on(r, "POST", "driver/rides/*/messages/send")) return sendMessage(r);
        if (on(r, "GET", "billing/rides/*/receipt")) return receipt(r);
        if (on(r, "POST", "billing/rides/*/receipt")) return resendReceipt(r);
        if (on(r, "GET", "billing/user/rides/complete")) return rideHistory(r);
        if (on(r, "GET", "billing/user/rides/failed")) return failedRides(r);
        if (on(r, "POST", "billing/user/rides/failed/reconcile")) return reconcile(r);
        // cards
        if (on(r, "GET", "billing/user/cards")) return ok(store.cardsOf(authed(r)._id));
        if (on(r, "POST", "billing/user/cards")) return createCard(r);
        if (on(r, "DELETE", "billing/user/cards/*")) return deleteCard(r);
        if (on(r, "PUT", "billing/user/cards/*")) return updateCard(r);
        if (on(r, "PUT", "billing/user/cards/*/primary")) return setPrimaryCard(r);
        throw fail(404, E_NOT_FOUND, "No such endpoint: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- account

    private Reply signup(Req r) {
        JsonObject b = r.json();
        String email = required(b, "email");
        String password = required(b, "password");
        Store.User user = new Store.User();
        user.firstName = required(b, "firstName");
        user.lastName = required(b, "lastName");
        checkEmail(null, email);
        user.email = email;
        setPhone(user, required(b, "phone"));
        setPassword(user, password);
        user.firebaseToken = str(b, "firebaseToken");
        user._id = store.newId();
        store.users.put(user._id, user);
        return newSession(user, b.get("device"));
    }

    private Reply login(Req r) {
        JsonObject b = r.json();
        Store.User user = store.userByEmail(required(b, "email"));
        if (user == null || !checkPassword(user, required(b, "password"))) {
            throw fail(400, E_BAD_CREDENTIALS, "The email or password is incorrect");
        }
        String firebaseToken = str(b, "firebaseToken");
        if (firebaseToken != null) {
            user.firebaseToken = firebaseToken;
        }
        return newSession(user, b.get("device"));
    }

    /** A refresh token buys a new session; the old one ends. */
    private Reply refresh(Req r) {
        JsonObject b = r.json();
        String refreshToken = required(b, "refreshToken");
        Store.Session old = null;
        for (Store.Session s : store.sessions.values()) {
            if (s.refreshToken.equals(refreshToken)) {
                old = s;
            }
        }
        if (old == null) {
            throw fail(401, E_NOT_AUTHORIZED, "Unknown refresh token");
        }
        if (old.refreshTokenExpires.before(new Date())) {
            throw fail(401, E_TOKEN_EXPIRED, "Refresh token expired");
        }
        store.sessions.remove(old.token);
        return newSession(store.users.get(old.userId), b.has("device") ? b.get("device") : old.device);
    }

    private Reply logout(Req r) {
        authed(r);
        store.sessions.remove(bearer(r));
        JsonObject o = new JsonObject();
        o.addProperty("message", "Signed out");
        return okJson(200, o);
    }

    /** Mails a reset link (the app's redirect URL with a reset token) to the account's address. */
    private Reply forgotPassword(Req r) {
        JsonObject b = r.json();
        String email = required(b, "email");
        String redirectUrl = required(b, "redirectURL");
        Store.User user = store.userByEmail(email);
        if (user == null) {
            throw fail(404, E_NOT_FOUND, "No account uses " + email);
        }
        user.resetToken = newToken();
        mail(user.email, "Reset your password", redirectUrl + "?email=" + URLEncoder.encode(user.email, StandardCharsets.UTF_8)
                + "&token=" + URLEncoder.encode(user.resetToken, StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("message", "A reset link was sent to " + user.email);
        return okJson(200, o);
    }

    private Reply changePassword(Req r) {
        Store.User user = authed(r);
        JsonObject b = r.json();
        if (!checkPassword(user, required(b, "current_password"))) {
            throw fail(400, E_WRONG_PASSWORD, "The current password is incorrect");
        }
        setPassword(user, required(b, "new_password"));
        return ok(user);
    }

    private Reply updateUser(Req r) {
        Store.User user = authed(r);
        JsonObject b = r.json();
        if (b.has("email")) {
            String email = required(b, "email");
            checkEmail(user, email);
            user.email = email;
        }
        if (b.has("firstName")) {
            user.firstName = required(b, "firstName");
        }
        if (b.has("lastName")) {
            user.lastName = required(b, "lastName");
        }
        if (b.has("phone")) {
            setPhone(user, required(b, "phone"));
        }
        if (b.has("firebaseToken")) {
            user.firebaseToken = str(b, "firebaseToken");
        }
        return ok(user);
    }

    private void checkEmail(Store.User self, String email) {
        if (!EMAIL.matcher(email).matches()) {
            throw fail(400, E_BAD_REQUEST, email + " is not a valid email address");
        }
        Store.User other = store.userByEmail(email);
        if (other != null && other != self) {
            throw fail(409, E_EMAIL_TAKEN, "An account already uses " + email);
        }
    }

    private static void setPhone(Store.User user, String phone) {
        user.phone = phone;
        user.phoneFormatted = phone;
        user.phoneCountryCode = null;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = util.parse(phone, "US");
            user.phoneFormatted = util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            user.phoneCountryCode = util.getRegionCodeForNumber(number);
        } catch (NumberParseException e) {
            // kept as typed
        }
    }

    /** The multipart photo upload: its file part is kept and served back as the user's photo. */
    private Reply updatePhoto(Req r) {
        Store.User user = authed(r);
        byte[] image = filePart(r);
        boolean png = image.length > 3 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N';
        String name = user._id + "-" + (store.photos.size() + 1) + (png ? ".png" : ".jpg");
        store.photos.put(name, image);
        user.photo = mUrl + "/photos/" + name;
        return ok(user);
    }

    private static byte[] filePart(Req r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw fail(400, E_BAD_REQUEST, "Expected a multipart/form-data upload");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(r.body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int next = indexOf(r.body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(r.body, headerEnd, partStart);
            if (headersEnd > 0 && headersEnd < next) {
                String partHeaders = new String(r.body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                if (partHeaders.contains("filename=")) {
                    int dataStart = headersEnd + headerEnd.length;
                    int dataEnd = next - 2; // the CRLF before the next delimiter
                    return Arrays.copyOfRange(r.body, dataStart, Math.max(dataStart, dataEnd));
                }
            }
            start = next;
        }
        throw fail(400, E_BAD_REQUEST, "The upload holds no photo");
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

    private Reply photo(String name) {
        byte[] image = store.photos.get(name);
        if (image == null) {
            throw fail(404, E_NOT_FOUND, "No photo " + name);
        }
        return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", image);
    }

    /** What another user may see of a user. */
    private JsonObject publicUser(Store.User user) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", user._id);
        o.addProperty("firstName", user.firstName);
        o.addProperty("lastName", user.lastName);
        o.addProperty("photo", user.photo);
        return o;
    }

    private JsonObject metadata(Store.User user) {
        JsonObject o = new JsonObject();
        o.add("locations", gson.toJsonTree(user.locations));
        JsonArray preferred = new JsonArray();
        for (String id : user.preferredDrivers) {
            preferred.add(publicUser(store.users.get(id)));
        }
        o.add("preferredDrivers", preferred);
        JsonArray rejected = new JsonArray();
        for (String id : user.rejectedDrivers) {
            rejected.add(publicUser(store.users.get(id)));
        }
        o.add("rejectedDrivers", rejected);
        return o;
    }

    /** Each list sent replaces the stored one; drivers are kept by their user id. */
    private Reply updateMetadata(Req r) {
        Store.User user = authed(r);
        JsonObject b = r.json();
        try {
            if (b.has("locations")) {
                List<Store.Place> places = new ArrayList<>();
                for (JsonElement e : b.getAsJsonArray("locations")) {
                    places.add(gson.fromJson(e, Store.Place.class));
                }
                user.locations = places;
            }
            if (b.has("preferredDrivers")) {
                user.preferredDrivers = userIds(b.getAsJsonArray("preferredDrivers"));
            }
            if (b.has("rejectedDrivers")) {
                user.rejectedDrivers = userIds(b.getAsJsonArray("rejectedDrivers"));
            }
        } catch (ClassCastException | IllegalStateException | JsonParseException e) {
            throw fail(400, E_BAD_REQUEST, "locations, preferredDrivers and rejectedDrivers must be lists");
        }
        return ok(metadata(user));
    }

    private List<String> userIds(JsonArray users) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : users) {
            String id = required(e.getAsJsonObject(), "_id");
            if (!store.users.containsKey(id)) {
                throw fail(400, E_BAD_REQUEST, "No user " + id);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Reply ratings(Req r, String role) {
        authed(r);
        String userId = r.args[0];
        if (!store.users.containsKey(userId)) {
            throw fail(404, E_NOT_FOUND, "No user " + userId);
        }
        List<Store.Rating> list = new ArrayList<>();
        for (Store.Rating rating : store.ratings) {
            if (rating.ratee.equals(userId) && rating.role.equals(role)) {
                list.add(rating);
            }
        }
        return ok(list);
    }

    private Store.Rating addRating(Store.Ride ride, int value, String message, String raterId, String rateeId,
                                   String role) {
        if (value < 0 || value > 10) {
            throw fail(400, E_BAD_REQUEST, "rating must be from 0 to 10");
        }
        Store.Rating rating = new Store.Rating();
        rating._id = store.newId();
        rating.rating = value;
        rating.message = message;
        rating.ride = ride._id;
        rating.user = raterId;
        rating.ratee = rateeId;
        rating.role = role;
        rating.createdAt = new Date();
        store.ratings.add(rating);
        return rating;
    }

    private void mail(String to, String subject, String body) {
        Store.Mail mail = new Store.Mail();
        mail.to = to;
        mail.subject = subject;
        mail.body = body;
        mail.sentAt = new Date();
        store.outbox.add(mail);
    }

    // ---------------------------------------------------------------- app data

    /** Signed in or not: the airport field is filled before the rider signs in to book. */
    private Reply airlines(Req r) {
        optionalUser(r);
        List<Store.Airline> list = new ArrayList<>(store.airlines);
        list.sort(Comparator.comparing(a -> a.name));
        return ok(list);
    }

    private Reply joinCorporateAccount(Req r) {
        Store.User user = authed(r);
        String number = required(r.json(), "accountNumber");
        for (Store.CorporateAccount account : store.corporateAccounts.values()) {
            if (account.accountNumber.equalsIgnoreCase(number)) {
                if (!user.corporateAccounts.contains(account._id)) {
                    user.corporateAccounts.add(account._id);
                }
                return ok(account);
            }
        }
        throw fail(404, E_NO_ACCOUNT, "No corporate account has the number " + number);
    }

    /**
     * Retail levels for everyone; signed in, also those of the user's corporate accounts, which
     * come first (the app heads the list with its accounts, then the personal levels).
     */
    private Reply serviceLevels(Req r, Store.User user, boolean withCorporate) {
        startLocParam(r);
        List<Store.ServiceLevel> list = new ArrayList<>();
        for (Store.ServiceLevel level : store.serviceLevels.values()) {
            if (level.levelType == 0 || (withCorporate && store.accountsOf(user).contains(level.corporateAccount))) {
                list.add(level);
            }
        }
        list.sort(Comparator.comparingInt(level -> level.levelType == 1 ? 0 : 1));
        return ok(list);
    }

    private Store.ServiceLevel levelFor(Store.User user, String id) {
        Store.ServiceLevel level = store.serviceLevels.get(id);
        if (level == null) {
            throw fail(400, E_SERVICE_LEVEL, "No service level " + id);
        }
        if (level.levelType == 1 && (user == null || !store.accountsOf(user).contains(level.corporateAccount))) {
            throw fail(400, E_SERVICE_LEVEL, level.name + " is only for members of " + level.corporateAccount.businessName);
        }
        return level;
    }

    private Reply driversNearby(Req r) {
        optionalUser(r);
        double[] at = startLocParam(r);
        List<Store.Driver> list = store.driversNear(at, null);
        list.sort(Comparator.comparingDouble(d -> Geo.distance(d.currentLoc, at)));
        return ok(list);
    }

    // ---------------------------------------------------------------- rides

    private void checkCoupon(String couponCode) {
        if (couponCode != null && !couponCode.isEmpty() && !store.couponPercents.containsKey(couponCode.toUpperCase())) {
            throw fail(400, E_COUPON, "The coupon code " + couponCode + " is not valid");
        }
    }

    /** A price from the level's pricing and the distance from startLoc to destLoc. */
    private Reply quote(Req r) {
        Store.User user = optionalUser(r);
        JsonObject b = r.json();
        Store.ServiceLevel level = levelFor(user, required(b, "serviceLevel"));
        double[] start = latLng(b, "startLoc");
        double[] dest = latLng(b, "destLoc");
        Integer passengers = integer(b, "passengers");
        String couponCode = str(b, "couponCode");
        checkCoupon(couponCode);
        if (str(b, "startTime") != null) {
            localTime("startTime", str(b, "startTime"));
        }
        boolean valid = start != null && dest != null;
        double meters = valid ? Geo.distance(start, dest) : 0;
        int seconds = Geo.driveSeconds(meters);
        Store.Transaction fare = store.fare(level, meters, seconds, passengers == null ? 1 : passengers,
                couponCode, false, 0);
        Store.Quote quote = new Store.Quote();
        quote._id = store.newId();
        quote.pricing = level.pricing;
        quote.validEstimate = valid;
        quote.duration = seconds;
        quote.distance = meters;
        quote.total = fare.amount;
        quote.surcharge = fare.surcharge;
        quote.tax = fare.tax;
        quote.fee = fare.fee;
        quote.discount = fare.discount;
        quote.serviceLevelId = level._id;
        store.quotes.put(quote._id, quote);
        return ok(quote);
    }

    /** A booked ride gets the nearest free driver of its level; a retail ride needs a usable card. */
    private Reply createRide(Req r) {
        Store.User user = authed(r);
        JsonObject b = r.json();
        Store.ServiceLevel level = levelFor(user, required(b, "serviceLevel"));
        double[] start = latLng(b, "startLoc");
        if (start == null) {
            throw fail(400, E_BAD_REQUEST, "startLoc is required");
        }
        double[] dest = latLng(b, "destLoc");
        if (dest == null && level.destinationRequired) {
            throw fail(400, E_BAD_REQUEST, level.name + " needs a destination");
        }
        Date startTime = localTime("startTime", required(b, "startTime"));
        String returnTime = str(b, "returnTime");
        String couponCode = str(b, "couponCode");
        checkCoupon(couponCode);

        if (level.levelType == 0) {
            if (!store.failedRides(user._id).isEmpty()) {
                throw fail(402, E_OUTSTANDING_BALANCE, "Please settle your unpaid rides first");
            }
            Store.Card card = store.primaryCard(user._id);
            if (card == null) {
                throw fail(402, E_NO_CARD, "Please add a payment method");
            }
            if (Store.isExpired(card)) {
                throw fail(402, E_CARD_EXPIRED, "Your card has expired");
            }
            if (card.failed) {
                throw fail(402, E_CARD_FAILED, "Your card was declined");
            }
        }

        Store.Driver driver = null;
        for (Store.Driver d : store.driversNear(start, level._id)) {
            if (driver == null || Geo.distance(d.currentLoc, start) < Geo.distance(driver.currentLoc, start)) {
                driver = d;
            }
        }
        if (driver == null) {
            throw fail(400, E_NO_DRIVERS, "No " + level.name + " drivers are free right now");
        }

        Store.Ride ride = new Store.Ride();
        ride._id = store.newId();
        ride.createdAt = formatDate(new Date());
        ride.reservationNumber = store.newReservationNumber();
        ride.userId = user._id;
        ride.serviceLevelId = level._id;
        ride.levelType = level.levelType;
        ride.pricing = level.pricing;
        ride.status = "scheduled";
        ride.startLoc = start;
        if (dest != null) {
            ride.destLoc = dest;
            ride.distance = (float) Geo.distance(start, dest);
        }
        ride.from = str(b, "from");
        ride.to = str(b, "to");
        Integer passengers = integer(b, "passengers");
        ride.passengers = passengers == null ? 1 : passengers;
        ride.startTime = startTime;
        ride.scheduledTime = startTime;
        if (returnTime != null) {
            ride.returnTime = localTime("returnTime", returnTime);
        }
        TimeZone zone = TimeZone.getDefault();
        ride.startTimeOffset = zone.getOffset(startTime.getTime()) / 1000;
        // The app reads this one as minutes (RideHistoryAdapter).
        ride.startTimeUTCOffset = zone.getOffset(startTime.getTime()) / 60000;
        ride.startTimeZone = zone.getDisplayName(zone.inDaylightTime(startTime), TimeZone.SHORT);
        ride.airline = str(b, "Airline");
        ride.flightNumber = str(b, "Flight#");
        ride.customerNotes = str(b, "customerNotes");
        ride.couponCode = couponCode;
        ride.quoteId = str(b, "quote");
        ride.extras = b.get("extras");
        String group = str(b, "group");
        if (group != null) {
            ride.company = new Store.Company();
            ride.company._id = group;
        }
        ride.driverId = driver._id;
        driver.rideId = ride._id;
        driver.currentLocBearing = Geo.bearing(driver.currentLoc, start);
        store.rides.put(ride._id, ride);
        return ok(rideJson(ride));
    }

    private Store.Ride ownRide(Req r, String rideId) {
        Store.User user = authed(r);
        Store.Ride ride = store.rides.get(rideId);
        if (ride == null || !ride.userId.equals(user._id)) {
            throw fail(404, E_NOT_FOUND, "No ride " + rideId);
        }
        return ride;
    }

    /** A ride as the rider sees it (RiderRide): the ride with its accepted driver and chat. */
    private JsonObject rideJson(Store.Ride ride) {
        JsonObject o = gson.toJsonTree(ride).getAsJsonObject();
        Store.Driver driver = store.drivers.get(ride.driverId);
        if (driver != null) {
            Store.User driverUser = store.users.get(driver.driver);
            JsonObject session = gson.toJsonTree(driver).getAsJsonObject();
            session.addProperty("firstName", driverUser.firstName);
            session.addProperty("photo", driverUser.photo);
            session.addProperty("label", driverUser.firstName + " " + driverUser.lastName.charAt(0) + ".");
            session.addProperty("phone", driverUser.phone);
            session.addProperty("phoneFormatted", driverUser.phoneFormatted);
            JsonObject chat = new JsonObject();
            chat.addProperty("riderChatUnread", ride.riderChatUnread);
            JsonObject accepted = new JsonObject();
            accepted.add("driver", session);
            accepted.add("chat", chat);
            o.add("acceptedDriver", accepted);
        }
        return o;
    }

    private JsonArray ridesJson(List<Store.Ride> rides) {
        JsonArray a = new JsonArray();
        for (Store.Ride ride : rides) {
            a.add(rideJson(ride));
        }
        return a;
    }

    private Reply cancelRide(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        if (!Arrays.asList("scheduled", "en_route", "arrived").contains(ride.status)) {
            throw fail(400, E_RIDE_STATE, "A ride that is " + ride.status + " can't be canceled");
        }
        ride.status = "canceled";
        ride.cancellation = new Store.Cancellation();
        ride.cancellation.reason = "Canceled by the rider";
        store.drivers.get(ride.driverId).rideId = null;
        return ok(rideJson(ride));
    }

    /** Sets the tip of a completed ride that is not charged yet; the total follows. */
    private Reply tip(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        Integer tip = integer(r.json(), "tip");
        if (tip == null || tip < 0) {
            throw fail(400, E_BAD_REQUEST, "tip must be an amount of 0 or more");
        }
        if (!"completed".equals(ride.status)) {
            throw fail(400, E_RIDE_STATE, "A tip can be added once the ride is complete");
        }
        if (ride.transaction.status == Store.PAYMENT_COMPLETE) {
            throw fail(400, E_RIDE_CHARGED, "This ride has already been charged");
        }
        ride.transaction.tip = tip;
        ride.transaction.total();
        return ok(rideJson(ride));
    }

    private Reply rateDriver(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        JsonObject b = r.json();
        Integer value = integer(b, "rating");
        if (value == null) {
            throw fail(400, E_BAD_REQUEST, "rating is required");
        }
        if (!"completed".equals(ride.status)) {
            throw fail(400, E_RIDE_STATE, "A driver can be rated once the ride is complete");
        }
        if (ride.ratedByRider) {
            throw fail(400, E_ALREADY_RATED, "This ride is already rated");
        }
        Store.Rating rating = addRating(ride, value, str(b, "message"), ride.userId,
                store.drivers.get(ride.driverId).driver, "driver");
        ride.ratedByRider = true;
        return ok(rating);
    }

    private JsonObject chatJson(Store.Ride ride) {
        JsonObject o = new JsonObject();
        o.addProperty("riderChatUnread", ride.riderChatUnread);
        o.add("messages", gson.toJsonTree(ride.messages));
        return o;
    }

    /** The ride's chat; reading it clears the rider's unread count. */
    private Reply messages(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        ride.riderChatUnread = 0;
        return ok(chatJson(ride));
    }

    private Reply sendMessage(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        String text = required(r.json(), "message");
        if (!Arrays.asList("scheduled", "en_route", "arrived", "in_progress").contains(ride.status)) {
            throw fail(400, E_RIDE_STATE, "The chat of a " + ride.status + " ride is closed");
        }
        addMessage(ride, ride.userId, text);
        return ok(chatJson(ride));
    }

    private void addMessage(Store.Ride ride, String sender, String text) {
        Store.Message message = new Store.Message();
        message._id = store.newId();
        message.message = text;
        message.sender = sender;
        message.createdAt = new Date();
        ride.messages.add(message);
    }

    private Store.Ride receiptRide(Req r) {
        Store.Ride ride = ownRide(r, r.args[0]);
        if (!"completed".equals(ride.status)) {
            throw fail(400, E_RIDE_STATE, "A receipt is made once the ride is complete");
        }
        return ride;
    }

    private Reply receipt(Req r) {
        return new Reply(200, "text/html; charset=utf-8", receiptHtml(receiptRide(r)).getBytes(StandardCharsets.UTF_8));
    }

    /** Mails the receipt again to the rider and answers with the rider it went to. */
    private Reply resendReceipt(Req r) {
        Store.Ride ride = receiptRide(r);
        Store.User user = store.users.get(ride.userId);
        mail(user.email, "Your receipt for ride " + ride.reservationNumber, receiptHtml(ride));
        return ok(user);
    }

    private String receiptHtml(Store.Ride ride) {
        Store.Transaction t = ride.transaction;
        String c = ride.pricing.currency;
        Store.Driver driver = store.drivers.get(ride.driverId);
        Store.User driverUser = store.users.get(driver.driver);
        StringBuilder h = new StringBuilder();
        h.append("<html><body><h1>Receipt</h1>");
        h.append("<p>Ride ").append(ride.reservationNumber).append(" on ").append(formatDate(ride.rideEndTime)).append("</p>");
        h.append("<p>From: ").append(escape(ride.from)).append("<br>To: ").append(escape(ride.to)).append("</p>");
        h.append("<p>Driver: ").append(escape(driverUser.firstName)).append(", ").append(escape(driver.vehicle.label))
                .append(" (").append(escape(driver.vehicle.licensePlate)).append(")</p>");
        h.append("<p>Distance: ").append(String.format(Locale.US, "%.1f km", ride.distance / 1000)).append("</p><table>");
        row(h, "Fare", t.subtotal, c);
        if (t.waiting > 0) row(h, "Waiting time", t.waiting, c);
        for (Store.Surcharge s : t.surcharges) row(h, escape(s.description), s.amount, c);
        if (t.tolls > 0) row(h, "Tolls", t.tolls, c);
        if (t.fee > 0) row(h, "Booking fee", t.fee, c);
        if (t.tax > 0) row(h, "Tax", t.tax, c);
        if (t.discount > 0) row(h, "Discount", -t.discount, c);
        if (t.tip > 0) row(h, "Tip", t.tip, c);
        row(h, "Total", t.amount, c);
        h.append("</table><p>Payment: ");
        if (t.status == Store.PAYMENT_COMPLETE) {
            Store.Card card = store.primaryCard(ride.userId);
            h.append(ride.levelType == 1
                    ? "billed to " + escape(store.serviceLevels.get(ride.serviceLevelId).corporateAccount.businessName)
                    : "paid" + (card == null ? "" : " with " + card.brand + " ending " + card.last_four));
        } else {
            h.append(t.status == Store.PAYMENT_FAILED ? "failed" : "pending");
        }
        h.append("</p></body></html>");
        return h.toString();
    }

    private static void row(StringBuilder h, String label, int amount, String currency) {
        h.append("<tr><td>").append(label).append("</td><td>").append(money(amount, currency)).append("</td></tr>");
    }

    static String money(int minorUnits, String currency) {
        Currency c = Currency.getInstance(currency);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(c);
        return format.format(minorUnits / Math.pow(10, c.getDefaultFractionDigits()));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The user's completed rides, latest first, a page at a time from skipNum. */
    private Reply rideHistory(Req r) {
        Store.User user = authed(r);
        int skip;
        try {
            skip = Math.max(0, Integer.parseInt(r.param("skipNum") == null ? "0" : r.param("skipNum")));
        } catch (NumberFormatException e) {
            throw fail(400, E_BAD_REQUEST, "skipNum must be a number");
        }
        List<Store.Ride> done = new ArrayList<>();
        for (Store.Ride ride : store.ridesOf(user._id)) {
            if ("completed".equals(ride.status)) {
                done.add(ride);
            }
        }
        done.sort((a, b) -> b.rideEndTime.compareTo(a.rideEndTime));
        return ok(ridesJson(done.subList(Math.min(skip, done.size()), Math.min(skip + HISTORY_PAGE_SIZE, done.size()))));
    }

    private Reply failedRides(Req r) {
        return ok(ridesJson(store.failedRides(authed(r)._id)));
    }

    /** Charges every failed ride to the primary card, and answers with the rides it settled. */
    private Reply reconcile(Req r) {
        Store.User user = authed(r);
        List<Store.Ride> failed = store.failedRides(user._id);
        if (!failed.isEmpty()) {
            Store.Card card = store.primaryCard(user._id);
            if (card == null) {
                throw fail(402, E_NO_CARD, "Please add a payment method");
            }
            if (Store.isExpired(card)) {
                throw fail(402, E_CARD_EXPIRED, "Your card has expired");
            }
            if (card.failed) {
                throw fail(402, E_CARD_FAILED, "Your card was declined");
            }
            for (Store.Ride ride : failed) {
                ride.transaction.status = Store.PAYMENT_COMPLETE;
            }
        }
        return ok(ridesJson(failed));
    }

    // ---------------------------------------------------------------- cards

    /**
     * A card from the token that the Stripe client built from it, tok_LAST4_MONTH_YEAR_BRAND;
     * the first card is primary.
     */
    private Reply createCard(Req r) {
        Store.User user = authed(r);
        JsonObject b = r.json();
        String[] token = required(b, "token").split("_", 5);
        if (token.length != 5 || !token[0].equals("tok") || !token[1].matches("\\d{4}")
                || !token[2].matches("\\d{1,2}") || !token[3].matches("\\d{4}")) {
            throw fail(400, E_CARD_TOKEN, "The card token is not valid");
        }
        Store.Card card = new Store.Card();
        card._id = store.newId();
        card.userId = user._id;
        card.brand = token[4].replace('-', ' ');
        card.last_four = token[1];
        card.expiration_month = Integer.parseInt(token[2]);
        card.expiration_year = Integer.parseInt(token[3]);
        String label = str(b, "label");
        card.label = label == null || label.trim().isEmpty() ? null : label.trim();
        card.primary = store.primaryCard(user._id) == null;
        store.cards.put(card._id, card);
        return ok(card);
    }

    private Store.Card ownCard(Req r) {
        Store.User user = authed(r);
        Store.Card card = store.cards.get(r.args[0]);
        if (card == null || !card.userId.equals(user._id)) {
            throw fail(404, E_NOT_FOUND, "No card " + r.args[0]);
        }
        return card;
    }

    /** Deleting the primary card makes the oldest remaining card primary. */
    private Reply deleteCard(Req r) {
        Store.Card card = ownCard(r);
        store.cards.remove(card._id);
        List<Store.Card> rest = store.cardsOf(card.userId);
        if (card.primary && !rest.isEmpty()) {
            rest.get(0).primary = true;
        }
        return ok(card);
    }

    private Reply updateCard(Req r) {
        Store.Card card = ownCard(r);
        JsonObject b = r.json();
        Integer month = integer(b, "expiration_month");
        Integer year = integer(b, "expiration_year");
        if (month != null) {
            if (month < 1 || month > 12) {
                throw fail(400, E_BAD_REQUEST, "expiration_month must be from 1 to 12");
            }
            card.expiration_month = month;
        }
        if (year != null) {
            card.expiration_year = year < 100 ? 2000 + year : year;
        }
        if (b.has("label")) {
            card.label = str(b, "label");
        }
        return ok(card);
    }

    private Reply setPrimaryCard(Req r) {
        Store.Card card = ownCard(r);
        for (Store.Card other : store.cardsOf(card.userId)) {
            other.primary = other == card;
        }
        return ok(store.cardsOf(card.userId));
    }
}
