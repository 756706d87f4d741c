// Stand-in for the site's server: lectors, lookups and address book, option tables, settings, page content, own profile.
package praeco.stub;

import static praeco.stub.StubServer.*;

import java.time.LocalDate;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class People {
    private final StubServer s;
    People(StubServer s) { this.s = s; }

    static final List<String> TEXT = List.of("salutation", "firstName", "lastName", "username", "phone1", "phone2", "address1", "address2",
        "city", "state", "zip", "rosternote", "img");
    static final Map<String, List<String>> TABLES = Map.of(
        "position", List.of("name"), "rostersections", List.of("name"), "availability", List.of("name", "description"),
        "schedulenotes", List.of("note"), "rosternotes", List.of("note"), "timeslots", List.of("note"));
    static final String EMAIL = "[^@\\s,;<>]+@[^@\\s,;<>]+\\.[^@\\s,;<>]+";

    String fullName(JSONObject l) { return (str(l, "firstName") + " " + str(l, "lastName")).trim(); }
    String sortName(JSONObject l) { return (str(l, "lastName") + " " + str(l, "firstName")).toLowerCase(Locale.ROOT); }
    String langCode(String id) throws JSONException { return id.isEmpty() ? "" : s.seed.getJSONObject("language_codes").optString(id); }
    String siteLanguage() { return s.setting("language").isEmpty() ? s.seed.optString("site_language") : s.setting("language"); }
    /** The language the user works in: their own, else the site's. */
    String userLangCode(JSONObject u) throws JSONException {
        String code = langCode(str(u, "language"));
        return code.isEmpty() ? langCode(siteLanguage()) : code;
    }

    List<JSONObject> sorted(String table, boolean inactive) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : s.rows(table)) if (inactive || r.optInt("active", 1) == 1) out.add(r);
        out.sort(Comparator.comparing((JSONObject r) -> r.optInt("sort")).thenComparing(r -> r.optInt("id")));
        return out;
    }

    List<JSONObject> activeLectors() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : s.rows("lectors")) if (l.optInt("active") == 1) out.add(l);
        out.sort(Comparator.comparing(this::sortName));
        return out;
    }

    List<JSONObject> emailsOf(int lectorId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : s.rows("emails")) if (e.optInt("lector_id") == lectorId) out.add(e);
        return out;
    }

    JSONObject lectorByEmail(String email) {
        for (JSONObject e : s.rows("emails")) if (e.optString("email").equalsIgnoreCase(email.trim())) return s.find("lectors", e.opt("lector_id"));
        return null;
    }

    JSONObject timeslotJson(JSONObject t) throws JSONException {
        JSONObject p = s.find("position", t.opt("position"));
        Integer wd = toInt(t.opt("weekDay"));
        String wdName = null;
        JSONArray wds = s.seed.getJSONArray("weekdays");
        for (int i = 0; i < wds.length(); i++) if (wd != null && wds.getJSONObject(i).optInt("id") == wd) wdName = wds.getJSONObject(i).optString("name");
        return o("id", t.optInt("id"), "weekDay", wd, "weekDayName", wdName, "time", str(t, "time").isEmpty() ? null : str(t, "time"),
            "position_name", p == null ? null : str(p, "name"), "note", str(t, "note").isEmpty() ? null : str(t, "note"), "active", t.optInt("active"));
    }

    // ---- lectormanage ---------------------------------------------------------------------------
    Object lectors(Req r) throws JSONException {
        switch (r.op()) {
            case "list": {
                boolean inactive = "1".equals(r.p("inactive"));
                String q = r.s("q").toLowerCase(Locale.ROOT);
                List<JSONObject> ls = new ArrayList<>();
                for (JSONObject l : s.rows("lectors")) {
                    if (r.i("id") != null && l.optInt("id") != r.i("id") || !inactive && l.optInt("active") != 1) continue;
                    if (!q.isEmpty() && !(fullName(l) + " " + str(l, "username")).toLowerCase(Locale.ROOT).contains(q)) continue;
                    ls.add(l);
                }
                ls.sort(Comparator.comparing(this::sortName));
                int limit = Math.max(1, num(r.s("limit"), 100)), offset = Math.max(0, num(r.s("offset"), 0));
                JSONArray data = new JSONArray(), slots = new JSONArray();
                for (JSONObject l : ls.subList(Math.min(offset, ls.size()), Math.min(ls.size(), offset + limit))) data.put(lectorJson(l));
                for (JSONObject t : sorted("timeslots", true)) slots.put(timeslotJson(t));
                return ok().put("data", data).put("total", ls.size()).put("meta", o("timeslots", slots));
            }
            case "save": {
                JSONObject l = r.p("id") == null ? new JSONObject().put("active", 1).put("language", "").put("password", "") : s.need("lectors", r.p("id"));
                if (r.s("firstName").isEmpty() && r.s("lastName").isEmpty()) throw new Fail("name_required");
                String user = r.s("username");
                for (JSONObject o : s.rows("lectors"))
                    if (!user.isEmpty() && o != l && o.optString("username").equalsIgnoreCase(user)) throw new Fail("This username is already taken.");
                String pw = r.p("password", "");
                if (!pw.isEmpty() && !pw.equals(r.p("password_confirm"))) throw new Fail("password_mismatch");
                if (!pw.isEmpty() && pw.length() < 8) throw new Fail("password_too_short");
                if (!r.s("availability").isEmpty()) s.need("availability", r.s("availability"));
                if (!r.s("rostersection").isEmpty()) s.need("rostersections", r.s("rostersection"));
                for (String k : TEXT) if (r.has(k)) l.put(k, r.s(k));
                if (!pw.isEmpty()) l.put("password", hash(pw));
                l.put("availability", nul(r.i("availability"))).put("rostersection", nul(r.i("rostersection"))).put("sort", nul(r.i("sort")));
                for (String k : List.of("rostershow", "manager", "email_reminder")) l.put(k, "1".equals(r.p(k)) ? 1 : 0);
                if (r.has("timeslots_present")) l.put("timeslot_ids", ids(r.all("timeslots[]"), "timeslots"));
                boolean created = !l.has("id");
                if (created) s.insert("lectors", l);
                s.log(r, created ? "Lector created" : "Lector updated", fullName(l) + (pw.isEmpty() ? "" : " (password changed)"));
                return ok().put("data", o("id", l.optInt("id")));
            }
            case "toggle": {
                JSONObject l = s.need("lectors", r.p("id"));
                l.put("active", l.optInt("active") == 1 ? 0 : 1);
                s.log(r, l.optInt("active") == 1 ? "Lector activated" : "Lector deactivated", fullName(l));
                return ok().put("active", l.optInt("active"));
            }
            case "email_save": {
                JSONObject e = r.p("email_id") == null ? new JSONObject() : s.need("emails", r.p("email_id"));
                JSONObject l = s.need("lectors", r.p("lector_id") != null ? r.p("lector_id") : e.opt("lector_id"));
                if (!r.s("email").matches(EMAIL)) throw new Fail("Enter a valid e-mail address.");
                int type = num(r.s("emailtype"), 0);
                if (type < 1 || type > 4) throw new Fail("invalid_email_type");
                e.put("lector_id", l.optInt("id")).put("email", r.s("email")).put("emailtype", type).put("note", r.s("note"));
                if (!e.has("id")) s.insert("emails", e);
                s.log(r, "Lector e-mail saved", fullName(l) + ": " + r.s("email"));
                return ok().put("id", e.optInt("id"));
            }
            case "email_delete": {
                JSONObject e = s.need("emails", r.p("email_id"));
                s.rows("emails").remove(e);
                s.log(r, "Lector e-mail deleted", e.optString("email"));
                return ok();
            }
            case "note_save": {
                JSONObject n = r.p("note_id") == null ? new JSONObject() : s.need("lector_notes", r.p("note_id"));
                JSONObject l = s.need("lectors", r.p("lector_id") != null ? r.p("lector_id") : n.opt("lector_id"));
                if (r.s("note").isEmpty()) throw new Fail("note_required");
                String from = r.s("start_date"), to = r.s("end_date");
                if (!from.isEmpty()) date(from, "invalid_start_date");
                if (!to.isEmpty()) date(to, "invalid_end_date");
                if (!from.isEmpty() && !to.isEmpty() && to.compareTo(from) < 0) throw new Fail("invalid_end_date");
                n.put("lector_id", l.optInt("id")).put("note", r.s("note")).put("start_date", from).put("end_date", to);
                if (r.has("sort") || !n.has("sort")) n.put("sort", nul(r.i("sort")));
                if (r.has("active") || !n.has("active")) n.put("active", "0".equals(r.p("active")) ? 0 : 1);
                if (!n.has("id")) s.insert("lector_notes", n);
                s.log(r, "Lector note saved", fullName(l) + ": " + r.s("note"));
                return ok().put("id", n.optInt("id"));
            }
            case "note_delete": {
                JSONObject n = s.need("lector_notes", r.p("note_id"));
                s.rows("lector_notes").remove(n);
                s.log(r, "Lector note deleted", n.optString("note"));
                return ok();
            }
        }
        throw new Fail("unknown_op");
    }

    JSONObject lectorJson(JSONObject l) throws JSONException {
        JSONObject j = copy(l, "password", "language", "lastLogin");
        JSONObject av = s.find("availability", l.opt("availability")), sec = s.find("rostersections", l.opt("rostersection"));
        JSONArray emails = new JSONArray();
        for (JSONObject e : emailsOf(l.optInt("id"))) emails.put(copy(e, "lector_id"));
        return j.put("availability_name", av == null ? "" : str(av, "name")).put("rostersection_name", sec == null ? "" : str(sec, "name"))
            .put("emails", emails).put("notes", s.cal.noteJsons(l.optInt("id"), null));
    }

    private JSONArray ids(List<String> raw, String table) {
        JSONArray a = new JSONArray();
        for (String v : raw) if (!v.isEmpty()) a.put(s.need(table, v).optInt("id"));
        return a;
    }

    // ---- manager --------------------------------------------------------------------------------
    Object manager(Req r) throws JSONException {
        if (r.op().equals("lookups")) {
            JSONArray colors = new JSONArray();
            for (JSONObject c : s.rows("colors")) colors.put(copy(c));
            return ok().put("weekdays", s.seed.getJSONArray("weekdays")).put("colors", colors).put("languages", s.seed.getJSONObject("languages"))
                .put("server_default_language", s.seed.getJSONObject("languages").optString(s.seed.optString("site_language")))
                .put("timezones", s.seed.getJSONArray("timezones")).put("tags", s.seed.getJSONArray("tags"));
        }
        if (r.op().equals("colors")) {
            JSONArray in = r.json.optJSONArray("colors");
            List<String> keys = List.of("boldBackground", "boldText", "softBackground", "softText");
            for (int i = 0; in != null && i < in.length(); i++) {
                s.need("colors", in.getJSONObject(i).opt("id"));
                for (String k : keys) if (!str(in.getJSONObject(i), k).matches("#[0-9A-Fa-f]{6}")) throw new Fail("color_invalid");
            }
            for (int i = 0; in != null && i < in.length(); i++)
                for (String k : keys) s.find("colors", in.getJSONObject(i).opt("id")).put(k, str(in.getJSONObject(i), k).toUpperCase(Locale.ROOT));
            s.log(r, "Colours saved", (in == null ? 0 : in.length()) + " colours");
            return ok();
        }
        if (!r.op().equals("addressbook")) throw new Fail("unknown_op");
        JSONObject up = s.seed.getJSONObject("upload");
        JSONArray rows = new JSONArray();
        String[] roles = {"", "to", "cc", "bcc", "none"};
        for (JSONObject l : activeLectors())
            for (JSONObject e : emailsOf(l.optInt("id")))
                rows.put(o("name", fullName(l), "email", e.optString("email"), "role", roles[Math.max(1, Math.min(4, e.optInt("emailtype", 4)))]));
        return ok().put("from_email", s.setting("email_sendas")).put("from_name", s.setting("pageTitle"))
            .put("upload", o("max_bytes", up.optLong("max_bytes"), "max_label", sizeLabel(up.optLong("max_bytes")).replace(".0 ", " "),
                "scan_enabled", up.optBoolean("scan_enabled"), "scan_message", up.optString("scan_message")))
            .put("rows", rows);
    }

    // ---- options --------------------------------------------------------------------------------
    Object options(Req r) throws JSONException {
        String table = r.s("table");
        List<String> fields = TABLES.get(table);
        if (fields == null) throw new Fail("invalid_table");
        switch (r.op()) {
            case "": {
                JSONArray rows = new JSONArray();
                for (JSONObject row : sorted(table, "1".equals(r.p("includeInactive")))) rows.put(copy(row));
                return ok().put("rows", rows);
            }
            case "save": {
                JSONObject row = r.p("id") == null ? new JSONObject() : s.need(table, r.p("id"));
                if (table.equals("rostersections") && row.optInt("id") > 0 && row.optInt("id") <= 2) throw new Fail("builtin");
                if (!table.equals("timeslots") && r.s(fields.get(0)).isEmpty()) throw new Fail(fields.get(0) + "_required");
                if (table.equals("timeslots")) {
                    // An empty day is a timeslot without a day: stored, and left out by autofill.
                    int wd = num(r.s("weekDay"), -1);
                    if (!r.s("weekDay").isEmpty() && (wd < 0 || wd > 6)) throw new Fail("invalid_day");
                    String time = hhmm(r.p("time"));
                    if (time == null) throw new Fail("invalid_time");
                    if (s.find("position", r.p("position")) == null) throw new Fail("invalid_position");
                    if (!r.s("defaultLector").isEmpty()) s.need("lectors", r.s("defaultLector"));
                    row.put("weekDay", wd < 0 ? "" : wd).put("time", time).put("position", r.i("position")).put("defaultLector", nul(r.i("defaultLector")));
                }
                for (String k : fields) if (r.has(k)) row.put(k, r.s(k));
                row.put("sort", num(r.s("sort"), 0));
                row.put("active", "0".equals(r.p("active")) ? 0 : 1);
                boolean created = !row.has("id");
                if (created) s.insert(table, row);
                s.log(r, "Option saved", table + " #" + row.optInt("id") + (created ? " created" : " updated"));
                return ok().put("id", row.optInt("id"));
            }
            case "toggle": {
                JSONObject row = s.need(table, r.p("id"));
                if (table.equals("rostersections") && row.optInt("id") <= 2) throw new Fail("builtin");
                row.put("active", row.optInt("active", 1) == 1 ? 0 : 1);
                s.log(r, "Option toggled", table + " #" + row.optInt("id") + (row.optInt("active") == 1 ? " active" : " inactive"));
                return ok().put("active", row.optInt("active"));
            }
        }
        throw new Fail("unknown_op");
    }

    // ---- conf -----------------------------------------------------------------------------------
    Object conf(Req r) throws JSONException {
        if (!r.has("name")) {
            JSONObject out = copy(s.settings, "smtp_password", "imap_password");
            return ok().put("settings", out.put("smtp_password_set", !s.setting("smtp_password").isEmpty())
                .put("imap_password_set", !s.setting("imap_password").isEmpty()));
        }
        String name = r.s("name"), value = r.p("value", "");
        if (!s.settings.has(name)) throw new Fail("unknown_setting");
        JSONArray zones = s.seed.getJSONArray("timezones");
        boolean known = false;
        for (int i = 0; i < zones.length(); i++) known |= zones.getString(i).equals(value);
        if (name.equals("timezone") && !known) throw new Fail("invalid_timezone");
        if (name.equals("language") && !value.isEmpty() && !s.seed.getJSONObject("languages").has(value)) throw new Fail("err_language_invalid");
        s.settings.put(name, value);
        s.log(r, "Setting changed", name + (name.endsWith("_password") ? "" : " = " + value));
        return ok();
    }

    // ---- content --------------------------------------------------------------------------------
    Object content(Req r) throws JSONException {
        switch (r.op()) {
            case "": {
                JSONArray rows = new JSONArray();
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : s.rows("content"))
                    if (c.optInt("page") == num(r.s("page"), 0) && ("1".equals(r.p("includeInactive")) || c.optInt("active") == 1)) list.add(c);
                list.sort(Comparator.comparing((JSONObject c) -> num(str(c, "sort"), 0)).thenComparing(c -> c.optInt("id")));
                for (JSONObject c : list) rows.put(copy(c));
                return ok().put("rows", rows);
            }
            case "save": {
                JSONObject c = num(r.s("id"), 0) == 0 ? new JSONObject() : s.need("content", r.p("id"));
                int page = num(r.s("page"), 0);
                if (page < 1 || page > 4) throw new Fail("invalid_page");
                if (r.s("name").isEmpty()) throw new Fail("name_required");
                c.put("page", page).put("name", r.s("name")).put("body", r.p("body", "")).put("active", "0".equals(r.p("active")) ? 0 : 1);
                if (r.has("sort")) c.put("sort", r.s("sort")); else if (!c.has("sort")) c.put("sort", "");
                if (!c.has("id")) s.insert("content", c);
                s.log(r, "Content saved", "Page " + page + ": " + r.s("name"));
                return ok().put("id", c.optInt("id"));
            }
            case "toggle": {
                JSONObject c = s.need("content", r.p("id"));
                c.put("active", c.optInt("active") == 1 ? 0 : 1);
                s.log(r, "Content toggled", c.optString("name") + (c.optInt("active") == 1 ? " shown" : " hidden"));
                return ok();
            }
        }
        throw new Fail("unknown_op");
    }

    // ---- user/config.php ------------------------------------------------------------------------
    Object user(Req r) throws JSONException {
        JSONObject u = r.user;
        if (r.op().equals("read")) return profile(u);
        if (!r.op().equals("save")) throw new Fail("unknown_op");
        if (r.has("username") && r.s("username").isEmpty()) throw new Fail("username_empty");
        for (JSONObject o : s.rows("lectors"))
            if (o != u && r.has("username") && o.optString("username").equalsIgnoreCase(r.s("username"))) throw new Fail("username_taken");
        String lang = r.p("language");
        if (lang != null && !lang.isEmpty() && !s.seed.getJSONObject("languages").has(lang)) throw new Fail("language_invalid");
        if (r.p("availability") != null && s.find("availability", r.p("availability")) == null) throw new Fail("availability_invalid");
        String pw = r.p("new_password", ""), cur = r.p("current_password", "");
        if (!pw.isEmpty() || !cur.isEmpty()) {
            if (cur.isEmpty()) throw new Fail("current_required");
            if (pw.isEmpty()) throw new Fail("password_empty");
            if (!hash(cur).equals(u.optString("password"))) throw new Fail("current_wrong");
            if (pw.length() < 8) throw new Fail("password_short");
        }
        JSONArray emails = r.json.optJSONArray("emails");
        if (emails != null) {
            if (emails.length() > 5) throw new Fail("email_too_many");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < emails.length(); i++) {
                JSONObject e = emails.getJSONObject(i);
                if (!str(e, "email").trim().matches(EMAIL)) throw new Fail("email_invalid");
                if (!seen.add(str(e, "email").trim().toLowerCase(Locale.ROOT))) throw new Fail("email_duplicate");
                if (e.optInt("emailtype", 1) < 1 || e.optInt("emailtype", 1) > 4) throw new Fail("email_type");
            }
        }
        List<String> slots = new ArrayList<>();
        JSONArray ja = r.json.optJSONArray("timeslots");
        for (int i = 0; ja != null && i < ja.length(); i++) slots.add(ja.optString(i));
        JSONArray slotIds = ja == null ? null : ids(slots, "timeslots");
        for (String k : Profile.FIELDS) if (r.has(k)) u.put(k, r.s(k));
        if (lang != null) u.put("language", lang);
        if (r.json.has("availability")) u.put("availability", nul(r.i("availability")));
        if (slotIds != null) u.put("timeslot_ids", slotIds);
        if (!pw.isEmpty()) u.put("password", hash(pw));
        if (emails != null) {
            s.rows("emails").removeIf(e -> e.optInt("lector_id") == u.optInt("id"));
            for (int i = 0; i < emails.length(); i++) {
                JSONObject e = emails.getJSONObject(i);
                JSONObject row = o("lector_id", u.optInt("id"), "email", str(e, "email").trim(), "emailtype", e.optInt("emailtype", 1), "note", str(e, "note"));
                if (s.find("emails", e.opt("id")) == null && e.optInt("id") > 0) row.put("id", e.optInt("id"));
                if (row.has("id")) s.rows("emails").add(row); else s.insert("emails", row);
            }
        }
        s.log(r, "Profile saved", fullName(u) + (pw.isEmpty() ? "" : " (password changed)"));
        return ok();
    }

    /** The signed-in user's profile document (Parse.profile / Parse.currentUser). */
    private JSONObject profile(JSONObject u) throws JSONException {
        JSONObject user = o("id", u.optInt("id"), "language", str(u, "language"), "availability", toInt(u.opt("availability")),
            "timeslot_ids", u.optJSONArray("timeslot_ids") == null ? new JSONArray() : u.optJSONArray("timeslot_ids"));
        for (String k : Profile.FIELDS) user.put(k, str(u, k));
        JSONArray slots = new JSONArray(), emails = new JSONArray(), av = new JSONArray();
        for (JSONObject t : sorted("timeslots", true)) slots.put(timeslotJson(t));
        for (JSONObject e : emailsOf(u.optInt("id"))) emails.put(copy(e, "lector_id").put("locked", false));
        for (JSONObject a : sorted("availability", false)) av.put(o("id", a.optInt("id"), "name", str(a, "name")));
        String site = siteLanguage();
        return ok().put("language_code", userLangCode(u)).put("user", user).put("timeslots", slots).put("emails", emails)
            .put("availability_options", av).put("languages", s.seed.getJSONObject("languages")).put("language_codes", s.seed.getJSONObject("language_codes"))
            .put("site_language", s.seed.getJSONObject("languages").optString(site)).put("site_language_code", langCode(site)).put("can_bcc", true);
    }

    static final class Profile { static final List<String> FIELDS = List.of("salutation", "firstName", "lastName", "phone1", "phone2", "address1", "address2", "city", "state", "zip", "username"); }
}
