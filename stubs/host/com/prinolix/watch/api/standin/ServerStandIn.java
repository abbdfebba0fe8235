// Stand-in for every server the SDK calls (registration, API backend, vinaudit, mygasfeed, firmware files, S3), on 127.0.0.1 only.
package com.prinolix.watch.api.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 (port chosen at start) for every URL the SDK builds; the URL's host is
 * replaced by {@link #url()} through the system property {@value #SERVER_PROPERTY}, so routing is by path.
 * Everything received is kept and can be read back through the accessors.
 */
public class ServerStandIn {
    public static final String SERVER_PROPERTY = "com.prinolix.watch.api.server";
    private static final double MILES_PER_GALLON_PER_METERS_PER_LITER = 3.785411784 / 1609.344;

    private final File root;
    private final JsonObject catalogue;
    private final JsonArray stations;
    private final Map<String, JsonObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JsonObject> objects = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<JsonObject>> samples = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JsonObject> vehicles = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, byte[]> s3 = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JsonObject> buttonPresses = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> tripLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;
    private int port;

    private record Reply(int code, byte[] body, String type, String etag) {}

    /** Files root stubs/server, relative to the working directory (the project dir under Maven). */
    public ServerStandIn() {
        this(new File("stubs/server"));
    }

    public ServerStandIn(File root) {
        this.root = root;
        catalogue = load("vehicles.json");
        JsonObject held = load("stations.json");
        stations = held.has("stations") ? held.getAsJsonArray("stations") : new JsonArray();
    }

    /** Binds 127.0.0.1 on a free port (or the port of an earlier start) and returns this. */
    public synchronized ServerStandIn start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ServerStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    /** Sets the SDK's server property to this server. */
    public ServerStandIn install() {
        System.setProperty(SERVER_PROPERTY, url());
        return this;
    }

    /** Stops listening; clears the server property if it points here. Stores are kept. */
    public synchronized void stop() {
        setDown(true);
        if (url().equals(System.getProperty(SERVER_PROPERTY))) System.clearProperty(SERVER_PROPERTY);
    }

    /** Server down: true closes the port (connections refused), false listens again on the same port. */
    public synchronized void setDown(boolean down) {
        if (down && server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        } else if (!down && server == null) {
            start();
        }
    }

    public String url() { return "http://127.0.0.1:" + port; }
    public int port() { return port; }
    public Map<String, JsonObject> users() { return snapshot(users); }
    public JsonObject user(String username) { return users.get(username); }
    public Map<String, JsonObject> objects() { return snapshot(objects); }
    public JsonObject object(String deviceId) { return objects.get(deviceId); }
    public Map<String, List<JsonObject>> samples() { return snapshot(samples); }
    public List<JsonObject> samples(String deviceId) { return new ArrayList<>(samples.getOrDefault(deviceId, List.of())); }
    public List<JsonObject> buttonPresses() { return new ArrayList<>(buttonPresses); }
    public List<JsonObject> tripLogs() { return new ArrayList<>(tripLogs); }
    public Map<String, JsonObject> vehicles() { return snapshot(vehicles); }
    /** Uploaded objects by "bucket/key". */
    public Map<String, byte[]> s3Objects() { return snapshot(s3); }
    /** Every request as "METHOD path", in arrival order. */
    public List<String> requests() { return new ArrayList<>(requests); }

    private static <K, V> Map<K, V> snapshot(Map<K, V> m) {
        synchronized (m) { return new LinkedHashMap<>(m); }
    }

    private void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            requests.add(m + " " + p);
            r = route(m, p, query(x.getRequestURI().getRawQuery()), body, x.getRequestHeaders());
        } catch (com.google.gson.JsonParseException e) {
            r = json(400, error("bad JSON: " + e.getMessage()));
        } catch (Exception e) {
            r = json(500, error(String.valueOf(e)));
        }
        if (r.type != null) x.getResponseHeaders().set("Content-Type", r.type);
        if (r.etag != null) {
            // The S3 client reads the header "ETag" case-sensitively, and Headers writes every name as "Etag";
            // so the exact name goes out inside the value list of another header, which is written as is.
            x.getResponseHeaders().set("X-Stand-In", "s3");
            x.getResponseHeaders().get("X-Stand-In").set(0, "s3\r\nETag: \"" + r.etag + "\"");
        }
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply route(String m, String p, Map<String, String> q, byte[] b, Headers h) throws Exception {
        String[] s = p.substring(1).split("/");
        String api = p.startsWith("/dev/") ? p.substring(4) : p;
        if (m.equals("OPTIONS")) return json(200, new JsonObject());
        if (s[0].equals("users") || s[0].equals("objects")) return registration(m, s, b);
        if (api.equals("/button") && m.equals("PUT")) return button(obj(b));
        if (api.equals("/trip-log") && m.equals("POST")) return tripLog(obj(b));
        if (api.startsWith("/vehicle/") && api.indexOf('/', 9) < 0) return vehicle(m, api.substring(9).toUpperCase(Locale.ROOT), b);
        if (p.equals("/getownershipcost.php")) return ownershipCost(q.getOrDefault("vin", ""), q.getOrDefault("state", ""));
        if (p.equals("/getmarketvalue.php")) return marketValue(q.getOrDefault("vin", ""), q.getOrDefault("period", ""));
        if (p.startsWith("/stations/radius/") && s.length == 8) return stations(s);
        // Unlike Amazon S3, which rejects a PUT with a bad or missing signature (403) or to a
        // bucket that does not exist (404 NoSuchBucket), any PUT whose path has at least two
        // segments is stored here. No credentials are checked and no bucket needs to exist first.
        if (m.equals("PUT") && s.length >= 2) return s3Put(p.substring(1), b, h);
        if (m.equals("GET")) return file(p.substring(1));
        return json(405, error("no route for " + m + " " + p));
    }

    // Registration server: /users keyed by "username", /objects keyed by "deviceid"; query parameters are not read.
    private Reply registration(String m, String[] s, byte[] b) {
        boolean isUsers = s[0].equals("users");
        Map<String, JsonObject> store = isUsers ? users : objects;
        if (s.length == 1 && m.equals("POST")) {
            JsonObject o = obj(b);
            String key = str(o, isUsers ? "username" : "deviceid");
            if (key == null) return json(400, error("missing " + (isUsers ? "username" : "deviceid")));
            store.put(key, o);
            return json(201, o);
        }
        if (s.length == 2 && (m.equals("GET") || m.equals("PUT"))) {
            JsonObject o = store.get(s[1]);
            if (o == null) return json(404, error("not found: " + s[1]));
            if (m.equals("PUT")) {
                synchronized (o) {
                    for (Map.Entry<String, JsonElement> e : obj(b).entrySet()) o.add(e.getKey(), e.getValue());
                }
            }
            synchronized (o) { return json(200, o.deepCopy()); }
        }
        if (s.length == 3 && !isUsers && s[2].equals("samples") && m.equals("POST")) {
            JsonObject o = obj(b);
            samples.computeIfAbsent(s[1], k -> Collections.synchronizedList(new ArrayList<>())).add(o);
            return json(201, new JsonObject());
        }
        return json(405, error("no route"));
    }

    // PUT /button: text succeeds for a plausible phone number, email for a phone registered with a user.
    private Reply button(JsonObject in) {
        String digits = digits(str(in, "phone"));
        boolean text = digits.length() >= 7 && digits.length() <= 15;
        boolean email = false;
        synchronized (users) {
            for (JsonObject u : users.values()) email |= !digits.isEmpty() && digits.equals(digits(str(u, "phone")));
        }
        JsonObject rec = in.deepCopy();
        rec.addProperty("id", buttonPresses.size() + 1);
        rec.addProperty("received", Instant.now().toString());
        buttonPresses.add(rec);
        JsonObject out = new JsonObject();
        out.addProperty("email_success", email);
        out.addProperty("text_success", text);
        return json(200, out);
    }

    private Reply tripLog(JsonObject in) {
        if (!in.has("events") || !in.get("events").isJsonArray()) return json(400, error("events missing"));
        tripLogs.add(in);
        return json(200, new JsonObject());
    }

    // PUT /vehicle/{vin}: catalogue vehicle + the input's fields, kept; GET: the kept vehicle with its trip-log meters.
    private Reply vehicle(String m, String vin, byte[] b) {
        if (m.equals("PUT")) {
            JsonObject cat = catalogued(vin);
            if (cat == null) return json(404, error("VIN " + vin + " not found"));
            JsonObject v = cat.deepCopy();
            for (Map.Entry<String, JsonElement> e : obj(b).entrySet()) v.add(e.getKey(), e.getValue());
            JsonObject old = vehicles.get(vin);
            v.addProperty("vehicle_id", old != null ? old.get("vehicle_id").getAsInt() : vehicles.size() + 1);
            v.addProperty("last_refresh", Instant.now().toString());
            vehicles.put(vin, v);
            return json(200, withMeters(vin, v));
        }
        if (!m.equals("GET")) return json(405, error("no route"));
        JsonObject v = vehicles.get(vin);
        return v == null ? json(404, error("VIN " + vin + " not onboarded")) : json(200, withMeters(vin, v));
    }

    private JsonObject withMeters(String vin, JsonObject v) {
        long meters = 0;
        for (JsonObject log : tripLogs()) {
            if (!vin.equalsIgnoreCase(str(log, "vin"))) continue;
            for (JsonElement e : log.getAsJsonArray("events")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("meters_traveled")) meters += e.getAsJsonObject().get("meters_traveled").getAsLong();
            }
        }
        JsonObject out = v.deepCopy();
        out.addProperty("current_meters", meters);
        return out;
    }

    // vinaudit ownership cost: five yearly values per category from the catalogue price, age, fuel economy and state.
    private Reply ownershipCost(String vin, String state) {
        JsonObject v = catalogued(vin);
        if (v == null) {
            JsonObject r = new JsonObject(), err = new JsonObject();
            err.addProperty("code", "no_data");
            err.addProperty("message", "no data for VIN " + vin);
            r.addProperty("success", false);
            r.add("error", err);
            return json(200, r);
        }
        double price = v.get("price").getAsDouble(), f = stateFactor(state);
        int age = age(v), mileageYear = 15000;
        double mpg = (0.55 * v.get("meters_per_liter_city").getAsDouble() + 0.45 * v.get("meters_per_liter_highway").getAsDouble())
                * MILES_PER_GALLON_PER_METERS_PER_LITER;
        String[] names = {"depreciation", "fees", "fuel", "insurance", "maintenance", "repairs", "total"};
        JsonArray[] a = new JsonArray[names.length];
        for (int i = 0; i < a.length; i++) a[i] = new JsonArray();
        long sum = 0;
        for (int k = 0; k < 5; k++) {
            int y = age + k;
            double value = price * Math.pow(0.85, y);
            long[] c = {Math.round(value * 0.15),
                    Math.round((k == 0 ? price * 0.06 : 0) * f + value * 0.01 * f),
                    Math.round(mileageYear / mpg * 3.50 * f * Math.pow(1.03, k)),
                    Math.round((1200 + price * 0.02) * f * Math.pow(1.03, k)),
                    Math.round(400 + 150.0 * y),
                    Math.round(Math.max(0, y - 2) * 250.0), 0};
            for (int i = 0; i < 6; i++) c[6] += c[i];
            for (int i = 0; i < c.length; i++) a[i].add(c[i]);
            sum += c[6];
        }
        JsonObject r = new JsonObject();
        r.addProperty("vin", str(v, "vin"));
        r.addProperty("mileage_year", mileageYear);
        r.addProperty("mileage_start", age * mileageYear);
        r.addProperty("vehicle", describe(v));
        for (int i = 0; i < names.length; i++) r.add(names[i] + "_cost", a[i]);
        r.addProperty("total_cost_sum", sum);
        return json(200, r);
    }

    // vinaudit market value: the depreciated catalogue price, spread widening with the period asked.
    private Reply marketValue(String vin, String periodText) {
        JsonObject v = catalogued(vin), r = new JsonObject();
        if (v == null) {
            r.addProperty("success", false);
            r.addProperty("error", "no_data");
            return json(200, r);
        }
        int period = periodText.matches("\\d{1,4}") ? Integer.parseInt(periodText) : 90;
        double mean = v.get("price").getAsDouble() * Math.pow(0.85, age(v)), stdev = mean * 0.04 * Math.sqrt(period / 90.0);
        JsonObject prices = new JsonObject();
        prices.addProperty("average", String.format(Locale.ROOT, "%.2f", mean));
        prices.addProperty("below", String.format(Locale.ROOT, "%.2f", mean - stdev));
        prices.addProperty("above", String.format(Locale.ROOT, "%.2f", mean + stdev));
        JsonArray dates = new JsonArray();
        dates.add(LocalDate.now().minusDays(period).toString());
        dates.add(LocalDate.now().toString());
        r.addProperty("success", true);
        r.addProperty("vin", str(v, "vin"));
        r.addProperty("vehicle", describe(v));
        r.addProperty("mean", Math.round(mean));
        r.addProperty("stdev", Math.round(stdev));
        r.add("prices", prices);
        r.add("period", dates);
        return json(200, r);
    }

    // mygasfeed: /stations/radius/<lat>/<lng>/<radius miles>/<fuel>/<Price|Distance>/<key>.json
    private Reply stations(String[] s) {
        JsonObject r = new JsonObject(), status = new JsonObject();
        r.add("status", status);
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(s[2]);
            lng = Double.parseDouble(s[3]);
            radius = Double.parseDouble(s[4]);
        } catch (NumberFormatException e) {
            status.addProperty("error", "YES");
            status.addProperty("message", "bad location or radius");
            return json(200, r);
        }
        String fuel = s[5].toLowerCase(Locale.ROOT);
        if (!List.of("reg", "mid", "pre", "diesel").contains(fuel)) {
            status.addProperty("error", "YES");
            status.addProperty("message", "unknown fuel " + s[5]);
            return json(200, r);
        }
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> dist = new HashMap<>();
        for (JsonElement e : stations) {
            JsonObject st = e.getAsJsonObject().deepCopy();
            double d = miles(lat, lng, st.get("lat").getAsDouble(), st.get("lng").getAsDouble());
            if (d > radius) continue;
            st.addProperty("distance", String.format(Locale.ROOT, "%.2f miles", d));
            dist.put(st, d);
            found.add(st);
        }
        Comparator<JsonObject> byDistance = Comparator.comparing(dist::get);
        Comparator<JsonObject> byPrice = Comparator.comparing(st -> price(str(st, fuel + "_price")));
        found.sort(s[6].equalsIgnoreCase("distance") ? byDistance : byPrice.thenComparing(byDistance));
        JsonObject geo = new JsonObject();
        geo.addProperty("lat", s[2]);
        geo.addProperty("lng", s[3]);
        status.addProperty("error", "NO");
        status.addProperty("code", 200);
        r.add("geoLocation", geo);
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        r.add("stations", list);
        return json(200, r);
    }

    // S3 path-style PUT /<bucket>/<key>: body kept (aws-chunked decoded), ETag = hex MD5 of the data.
    private Reply s3Put(String bucketKey, byte[] b, Headers h) throws Exception {
        // The x-amz-content-sha256 and Content-Encoding headers are read only to decide whether to
        // strip aws-chunked framing. S3 also checks the payload hash against the signed value, and
        // this stub does not.
        String sha = h.getFirst("x-amz-content-sha256"), enc = h.getFirst("Content-Encoding");
        byte[] data = (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked")) ? unchunk(b) : b;
        s3.put(bucketKey, data);
        StringBuilder md5 = new StringBuilder();
        for (byte d : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", d));
        return new Reply(200, new byte[0], null, md5.toString());
    }

    private static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int e = i;
            while (e + 1 < b.length && !(b[e] == '\r' && b[e + 1] == '\n')) e++;
            // Anything after ';' in a chunk header line is dropped, so per-chunk signatures are
            // never verified. S3 rejects a signed streaming upload whose chunk signatures do not
            // match.
            int n = Integer.parseInt(new String(b, i, e - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (n == 0) break;
            out.write(b, e + 2, n);
            i = e + 2 + n + 2;
        }
        return out.toByteArray();
    }

    // Any other GET: an uploaded S3 object, else a file under the files root. The firmware
    // folders (dfu, firmware, updates) are one store: a path missing under its own top folder is
    // looked up under the others.
    private Reply file(String rel) throws IOException {
        byte[] kept = s3.get(rel);
        // An uploaded object is always served as application/octet-stream. S3 returns the
        // Content-Type stored with the object at PUT time, and this stub ignores the PUT request's
        // Content-Type.
        if (kept != null) return new Reply(200, kept, "application/octet-stream", null);
        File base = root.getCanonicalFile(), f = new File(base, rel).getCanonicalFile();
        File[] tops = rel.contains("/") && !f.isFile() ? base.listFiles(File::isDirectory) : new File[0];
        for (File top : tops) {
            File other = new File(top, rel.substring(rel.indexOf('/') + 1)).getCanonicalFile();
            if (other.isFile()) f = other;
        }
        // A missing key or file gives a JSON error body here. S3 answers a missing key with an XML
        // error document whose code is NoSuchKey.
        if (!f.toPath().startsWith(base.toPath()) || !f.isFile()) return json(404, error("no file " + rel));
        String type = rel.endsWith(".xml") ? "text/xml" : rel.endsWith(".json") ? "application/json" : "application/octet-stream";
        return new Reply(200, Files.readAllBytes(f.toPath()), type, null);
    }

    private JsonObject catalogued(String vin) {
        if (!catalogue.has("vehicles")) return null;
        for (JsonElement e : catalogue.getAsJsonArray("vehicles")) {
            if (vin.equalsIgnoreCase(str(e.getAsJsonObject(), "vin"))) return e.getAsJsonObject();
        }
        return null;
    }

    private double stateFactor(String state) {
        JsonObject states = catalogue.has("states") ? catalogue.getAsJsonObject("states") : new JsonObject();
        return states.has(state) ? states.get(state).getAsDouble() : 1.0;
    }

    private static int age(JsonObject v) {
        return Math.max(0, LocalDate.now().getYear() - v.get("year").getAsInt());
    }

    private static String describe(JsonObject v) {
        return v.get("year").getAsString() + " " + str(v, "make") + " " + str(v, "model") + " " + str(v, "trim_level");
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    private static double price(String p) {
        try {
            return Double.parseDouble(p);
        } catch (RuntimeException e) {
            return Double.MAX_VALUE; // "N/A" sorts last
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(byte[] b) {
        JsonElement e = b.length == 0 ? null : JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static Reply json(int code, JsonObject o) {
        return new Reply(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private JsonObject load(String name) {
        try {
            return obj(Files.readAllBytes(new File(root, name).toPath()));
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }
}
