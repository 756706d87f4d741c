// Stand-in for the site's server: HTTP plumbing, in-memory store, sign-in and the activity log.
package praeco.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final String UI = "/endpoints/ui/";
    static final SecureRandom RND = new SecureRandom();

    final HttpServer http;
    final JSONObject seed, settings;
    final Map<String, List<JSONObject>> t = new HashMap<>();
    final Map<String, Integer> seq = new HashMap<>();
    final Map<String, long[]> tokens = new HashMap<>();            // token -> {user id, last use ms}
    final Map<String, List<Long>> failures = new HashMap<>();      // username -> failure times
    final List<JSONObject> log = new ArrayList<>();
    final Cal cal = new Cal(this);
    final People people = new People(this);
    final Mail mail = new Mail(this);
    final Org org = new Org(this);

    private StubServer(int port) throws IOException, JSONException {
        seed = new JSONObject(readSeed());
        settings = seed.getJSONObject("settings");
        JSONObject tables = seed.getJSONObject("tables");
        for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String name = it.next();
            List<JSONObject> rows = new ArrayList<>();
            JSONArray a = tables.getJSONArray(name);
            for (int i = 0; i < a.length(); i++) rows.add(relDates(a.getJSONObject(i)));
            t.put(name, rows);
            seq.put(name, rows.stream().mapToInt(r -> r.optInt("id")).max().orElse(0));
        }
        for (JSONObject l : rows("lectors")) l.put("password", hash(l.optString("password")));
        mail.seed(seed.getJSONObject("mailbox"));
        YearMonth ym = YearMonth.from(today());
        for (int i = 0; i < seed.optInt("autofill_at_start"); i++) cal.autofill(ym.plusMonths(i), null, false);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port). */
    public static StubServer start(int port) throws IOException, JSONException { return new StubServer(port); }
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }
    /** Messages delivered to recipients outside the site's own mailbox (newest last). */
    public synchronized List<JSONObject> outbox() { return new ArrayList<>(mail.outbox); }

    public static void main(String[] args) throws IOException, JSONException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
        System.out.println(start(port).url());
    }

    private String readSeed() throws IOException {
        Path p = Paths.get("stubs/seed.json");
        if (Files.exists(p)) return Files.readString(p);
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            for (Path d = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()); d != null; d = d.getParent())
                for (Path c : List.of(d.resolve("seed.json"), d.resolve("stubs/seed.json")))
                    if (Files.exists(c)) return Files.readString(c);
        } catch (Exception ignored) { }
        throw new FileNotFoundException("stubs/seed.json");
    }

    /** Seed rows may give dates as "_days" offsets from today (one number, or a start/end pair). */
    private JSONObject relDates(JSONObject r) throws JSONException {
        Object d = r.opt("_days");
        if (d == null) return r;
        r.remove("_days");
        if (d instanceof JSONArray) {
            r.put("start_date", today().plusDays(((JSONArray) d).optInt(0)).toString());
            r.put("end_date", today().plusDays(((JSONArray) d).optInt(1)).toString());
        } else {
            String date = today().plusDays(((Number) d).intValue()).toString();
            r.put(r.has("event_date") ? "event_date" : r.has("checklist_date") ? "checklist_date" : "date", date);
        }
        return r;
    }

    // ---- store ----------------------------------------------------------------------------------
    List<JSONObject> rows(String table) { return t.computeIfAbsent(table, k -> new ArrayList<>()); }
    JSONObject find(String table, Object id) {
        Integer n = toInt(id);
        if (n == null) return null;
        for (JSONObject r : rows(table)) if (r.optInt("id") == n) return r;
        return null;
    }
    JSONObject need(String table, Object id) { JSONObject r = find(table, id); if (r == null) throw new Fail("not_found"); return r; }
    JSONObject insert(String table, JSONObject row) throws JSONException {
        int id = seq.merge(table, 1, Integer::sum);
        rows(table).add(row.put("id", id));
        return row;
    }
    String setting(String k) { return settings.isNull(k) ? "" : settings.optString(k); }
    ZoneId zone() { try { return ZoneId.of(setting("timezone")); } catch (Exception e) { return ZoneId.systemDefault(); } }
    LocalDate today() { return LocalDate.now(zone()); }
    String now() { return LocalDateTime.now(zone()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    // ---- requests -------------------------------------------------------------------------------
    static final class Fail extends RuntimeException {
        final int status;
        Fail(String code) { super(code); status = 200; }
        Fail(int status) { this(status, "unauthorized"); }
        Fail(int status, String code) { super(code); this.status = status; }
    }

    /** A binary reply. */
    static final class Bin {
        final String type, name; final byte[] data;
        Bin(String type, String name, byte[] data) { this.type = type; this.name = name; this.data = data; }
    }

    static final class Req {
        String method, path, ip;
        final Map<String, List<String>> q = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        JSONObject json = new JSONObject();
        String fileField, fileName, fileType; byte[] file;
        JSONObject user;

        /** A parameter from the JSON body, the form, then the query; null when absent or JSON null. */
        String p(String k) {
            if (json.has(k)) return json.isNull(k) ? null : json.optString(k);
            List<String> v = form.containsKey(k) ? form.get(k) : q.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
        String p(String k, String def) { String v = p(k); return v == null ? def : v; }
        String s(String k) { return p(k, "").trim(); }
        Integer i(String k) { return toInt(p(k)); }
        boolean has(String k) { return json.has(k) || form.containsKey(k) || q.containsKey(k); }
        List<String> all(String k) { return form.getOrDefault(k, List.of()); }
        String op() { String o = p("op"); return o != null ? o : p("action", ""); }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200; String type = "application/json; charset=utf-8"; byte[] out; String disp = null;
        try {
            Req r = parse(ex);
            Object res;
            synchronized (this) { res = route(r, ex.getRequestHeaders().getFirst("Authorization")); }
            if (res instanceof Bin) {
                Bin b = (Bin) res; type = b.type; out = b.data;
                if (b.name != null) disp = "inline; filename=\"" + b.name.replace("\"", "") + "\"";
            } else out = res.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = ("{\"ok\":false,\"error\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"ok\":false,\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (disp != null) ex.getResponseHeaders().set("Content-Disposition", disp);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Req parse(HttpExchange ex) throws IOException, JSONException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        decode(ex.getRequestURI().getRawQuery(), r.q);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (body.length == 0) return r;
        if (ct.startsWith("application/json")) r.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        else if (ct.startsWith("multipart/form-data")) multipart(r, body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        else decode(new String(body, StandardCharsets.UTF_8), r.form);
        return r;
    }

    private static void decode(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;                                                         // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hEnd + 4, next - 2);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                r.fileField = name;
                r.fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                r.fileType = head.matches("(?is).*content-type:.*") ? head.replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : "application/octet-stream";
                r.file = content;
            } else r.form.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Object route(Req r, String auth) throws JSONException {
        String path = r.path.startsWith(UI) ? r.path.substring(UI.length()) : r.path;
        if (path.equals("auth/index.php") && r.op().equals("login")) return login(r);
        if (path.equals("organize/index.php") && r.has("public_token")) return org.publicFile(r.p("public_token"));
        r.user = session(auth);
        switch (path) {
            case "auth/index.php":
                if (r.op().equals("logout")) { tokens.remove(auth.substring(7).trim()); log(r, "Logout", "Signed out"); return ok(); }
                break;
            case "cal/index.php": return cal.index(r);
            case "cal/editor.php": return cal.editor(r);
            case "cal/cards.php": return cal.cards(r);
            case "lectormanage/index.php": return people.lectors(r);
            case "manager/index.php": return people.manager(r);
            case "options/index.php": return people.options(r);
            case "conf/index.php": return people.conf(r);
            case "content/index.php": return people.content(r);
            case "user/config.php": return people.user(r);
            case "email/inbox.php": return mail.inbox(r);
            case "email/send.php": return mail.send(r);
            case "email/upload.php": return mail.upload(r);
            case "log/index.php": return logView(r);
            case "organize/index.php": return org.handle(r);
            default: throw new Fail(404, "not_found");
        }
        throw new Fail("unknown_op");
    }

    // ---- sign-in --------------------------------------------------------------------------------
    private JSONObject session(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401);
        long[] s = tokens.get(auth.substring(7).trim());
        long idle = num(setting("appLoginTimeout"), 0) * 60_000L, now = System.currentTimeMillis();
        JSONObject u = s == null ? null : find("lectors", s[0]);
        if (u == null || (idle > 0 && now - s[1] > idle)) { tokens.remove(auth.substring(7).trim()); throw new Fail(401); }
        s[1] = now;
        return u;
    }

    private JSONObject login(Req r) throws JSONException {
        String name = r.s("username"), key = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis(), window = num(setting("loginLockoutTime"), 15) * 60_000L;
        List<Long> fails = failures.computeIfAbsent(key, k -> new ArrayList<>());
        fails.removeIf(ts -> now - ts > window);
        long max = num(setting("loginFailedThreshold"), 5);
        if (max > 0 && fails.size() >= max) { log(r, "Login locked", "Sign-in refused for " + name + ": too many failures"); throw new Fail("locked"); }
        JSONObject u = rows("lectors").stream().filter(l -> l.optString("username").equalsIgnoreCase(name) && !name.isEmpty()).findFirst().orElse(null);
        if (u == null || u.optInt("active") != 1 || !hash(r.p("password", "")).equals(u.optString("password"))) {
            fails.add(now);
            log(r, "Login failed", "Failed sign-in for " + name + " (" + fails.size() + " of " + max + ")");
            throw new Fail("invalid_credentials");
        }
        fails.clear();
        if (u.optInt("manager") != 1) { r.user = u; log(r, "Login refused", "Not a manager"); throw new Fail("not_manager"); }
        String token = hex(24);
        tokens.put(token, new long[]{u.optInt("id"), now});
        u.put("lastLogin", now());
        r.user = u;
        log(r, "Login", "Signed in to the app");
        return ok().put("token", token).put("user_id", u.optInt("id")).put("name", people.fullName(u))
            .put("language_code", people.userLangCode(u));
    }

    // ---- activity log ---------------------------------------------------------------------------
    void log(Req r, String action, String description) throws JSONException {
        log.add(o("date", now(), "user", r.user == null ? "" : r.user.optString("username"), "action", action,
            "description", description, "ip", r.ip));
    }

    private JSONObject logView(Req r) throws JSONException {
        if (r.op().equals("filters")) {
            TreeSet<String> actions = new TreeSet<>(), users = new TreeSet<>();
            for (JSONObject e : log) { actions.add(e.optString("action")); if (!e.optString("user").isEmpty()) users.add(e.optString("user")); }
            return ok().put("actions", new JSONArray(actions)).put("users", new JSONArray(users));
        }
        String q = r.s("q").toLowerCase(Locale.ROOT), action = r.s("action"), user = r.s("user");
        String from = r.s("date_from").replace('T', ' '), to = r.s("date_to").replace('T', ' ');
        if (to.length() == 10) to += " 23:59:59";
        List<JSONObject> hits = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0; i--) {
            JSONObject e = log.get(i);
            String d = e.optString("date");
            if (!action.isEmpty() && !action.equals(e.optString("action"))) continue;
            if (user.equals("__none__") ? !e.optString("user").isEmpty() : !user.isEmpty() && !user.equals(e.optString("user"))) continue;
            if (!from.isEmpty() && d.compareTo(from) < 0 || !to.isEmpty() && d.compareTo(to) > 0) continue;
            if (!q.isEmpty() && !(e.optString("description") + " " + e.optString("action") + " " + e.optString("user") + " " + e.optString("ip"))
                .toLowerCase(Locale.ROOT).contains(q)) continue;
            hits.add(e);
        }
        int per = Math.max(1, num(r.s("per_page"), 50)), pages = Math.max(1, (hits.size() + per - 1) / per);
        int page = Math.min(Math.max(1, num(r.s("page"), 1)), pages);
        return ok().put("rows", new JSONArray(hits.subList((page - 1) * per, Math.min(hits.size(), page * per))))
            .put("total", hits.size()).put("page", page).put("pages", pages);
    }

    // ---- helpers --------------------------------------------------------------------------------
    static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    /** An object from key/value pairs; Java null becomes JSON null and collections become arrays. */
    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.put((String) kv[i], v == null ? JSONObject.NULL : v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
        }
        return j;
    }

    /** A copy of a row without the given keys. */
    static JSONObject copy(JSONObject r, String... drop) throws JSONException {
        JSONObject c = new JSONObject(r.toString());
        for (String k : drop) c.remove(k);
        return c;
    }

    static String str(JSONObject o, String k) { return o == null || o.isNull(k) ? "" : o.optString(k); }
    static Object nul(Object v) { return v == null ? JSONObject.NULL : v; }
    static Integer toInt(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return null; }
    }
    static int num(String s, int def) { Integer n = toInt(s); return n == null ? def : n; }
    static LocalDate date(String s, String error) {
        try { return LocalDate.parse(s == null ? "" : s.trim()); } catch (Exception e) { throw new Fail(error); }
    }

    /** "HHMM", "HH:MM" or "HMM" as "HHMM"; null when not a valid time. */
    static String hhmm(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        if (d.length() == 3) d = "0" + d;
        if (d.length() != 4) return null;
        int h = Integer.parseInt(d.substring(0, 2)), m = Integer.parseInt(d.substring(2));
        return h < 24 && m < 60 ? d : null;
    }
    static String ampm(String hhmm) {
        if (hhmm == null) return null;
        int h = Integer.parseInt(hhmm.substring(0, 2));
        return (h % 12 == 0 ? 12 : h % 12) + ":" + hhmm.substring(2) + (h < 12 ? " AM" : " PM");
    }
    static String sizeLabel(long n) {
        return n < 1024 ? n + " B" : n < 1048576 ? String.format(Locale.ROOT, "%.1f KB", n / 1024.0) : String.format(Locale.ROOT, "%.1f MB", n / 1048576.0);
    }
    static String hex(int bytes) {
        byte[] b = new byte[bytes]; RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
    static String hash(String pw) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
