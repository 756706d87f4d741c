// Stand-in for the site's server: schedule month and day, shift/event editing, autofill, exports and lector cards.
package praeco.stub;

import static praeco.stub.StubServer.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the schedule, editor and lector-card requests from the server's shared rows and its
 * seed's "masses" rule: masses come from the weekly rule, with ids of epoch day times ten plus the
 * rule's index, so mass(id) finds the day again by dividing by ten. A day's colour and feast are
 * chosen in this order: a fixed feast date, then the offset from an arithmetically computed
 * Easter, then the month-day seasons, then the default. month builds a 42-day grid from the Sunday
 * on or before the 1st, and the list PDF, calendar PDF and PNG exports all draw from it. Editor
 * ops validate, change the shared rows and log, while autofill adds shifts only when it is not a
 * dry run.
 */
final class Cal {
    private final StubServer s;
    Cal(StubServer s) { this.s = s; }

    // ---- the site's masses rule and liturgical colours ----------------------------------------
    private JSONObject rule() throws JSONException { return s.seed.getJSONObject("masses"); }
    static int dow(LocalDate d) { return d.getDayOfWeek().getValue() % 7; }

    /** The masses of a day, from the weekly rule; ids encode the day and the rule's index. */
    List<JSONObject> masses(LocalDate d) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray weekly = rule().getJSONArray("weekly");
        for (int i = 0; i < weekly.length(); i++) {
            JSONObject m = weekly.getJSONObject(i);
            if (m.optInt("weekDay") != dow(d)) continue;
            String url = rule().optString("readings_url", "");
            out.add(o("id", (int) d.toEpochDay() * 10 + i, "day_date", d.toString(), "name", m.optString("name"), "time", m.optString("time"),
                "url", url.isEmpty() ? null : String.format(url, d.format(DateTimeFormatter.BASIC_ISO_DATE)), "lectionary", lectionary(d)));
        }
        out.sort(Comparator.comparing(m -> m.optString("time")));
        return out;
    }

    JSONObject mass(Object id) throws JSONException {
        Integer n = toInt(id);
        if (n == null) return null;
        for (JSONObject m : masses(LocalDate.ofEpochDay(n / 10))) if (m.optInt("id") == n) return m;
        return null;
    }

    private static LocalDate easter(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
        return LocalDate.of(y, (h + l - 7 * m + 114) / 31, (h + l - 7 * m + 114) % 31 + 1);
    }

    private String lectionary(LocalDate d) {
        int ly = d.getYear() + (d.isBefore(LocalDate.of(d.getYear(), 11, 27).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))) ? 0 : 1);
        return dow(d) == 0 ? "Year " + "CAB".charAt(ly % 3) : "Weekday Year " + (ly % 2 == 1 ? "I" : "II");
    }

    /** {feast name or null, colour id}. */
    private Object[] dayRule(LocalDate d) throws JSONException {
        String md = d.format(DateTimeFormatter.ofPattern("MM-dd"));
        JSONArray feasts = rule().getJSONArray("feasts");
        for (int i = 0; i < feasts.length(); i++)
            if (feasts.getJSONObject(i).optString("date").equals(md)) return new Object[]{feasts.getJSONObject(i).optString("name"), feasts.getJSONObject(i).optInt("color")};
        JSONObject ea = rule().getJSONObject("easter");
        LocalDate e = easter(d.getYear());
        long off = d.toEpochDay() - e.toEpochDay();
        if (off == -46) return new Object[]{"Ash Wednesday", ea.optInt("lent_color")};
        if (off == 0) return new Object[]{"Easter Sunday", ea.optInt("easter_color")};
        if (off == 49) return new Object[]{"Pentecost", ea.optInt("pentecost_color")};
        if (off > -46 && off < 0) return new Object[]{null, ea.optInt("lent_color")};
        if (off > 0 && off < 49) return new Object[]{null, ea.optInt("easter_color")};
        JSONArray seasons = rule().getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject se = seasons.getJSONObject(i);
            String from = se.optString("from"), to = se.optString("to");
            boolean in = from.compareTo(to) <= 0 ? md.compareTo(from) >= 0 && md.compareTo(to) <= 0 : md.compareTo(from) >= 0 || md.compareTo(to) <= 0;
            if (in) return new Object[]{null, se.optInt("color")};
        }
        return new Object[]{null, rule().optInt("default_color")};
    }

    // ---- JSON views -----------------------------------------------------------------------------
    List<JSONObject> shiftsOn(LocalDate d) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject sh : s.rows("shifts")) if (sh.optString("day_date").equals(d.toString())) out.add(sh);
        out.sort(Comparator.comparing((JSONObject x) -> x.optString("time")).thenComparing(x -> sortOf("position", x.opt("position"))));
        return out;
    }
    private int sortOf(String table, Object id) { JSONObject r = s.find(table, id); return r == null ? 9999 : r.optInt("sort"); }

    JSONObject shiftJson(JSONObject sh) throws JSONException {
        JSONObject l = s.find("lectors", sh.opt("lector")), p = s.find("position", sh.opt("position"));
        return o("id", sh.optInt("id"), "day_date", sh.optString("day_date"), "time", sh.optString("time"), "time_ampm", ampm(hhmm(sh.optString("time"))),
            "note", str(sh, "note"), "lector", l == null ? null : l.optInt("id"), "lector_first", l == null ? null : str(l, "firstName"),
            "lector_last", l == null ? null : str(l, "lastName"), "position", p == null ? null : p.optInt("id"),
            "position_name", p == null ? null : str(p, "name"), "mass", sh.isNull("mass") ? null : sh.optInt("mass"));
    }

    JSONObject day(LocalDate d, boolean inMonth) throws JSONException {
        Object[] rule = dayRule(d);
        JSONObject color = s.find("colors", rule[1]);
        JSONArray masses = new JSONArray(), events = new JSONArray();
        List<JSONObject> shifts = shiftsOn(d);
        for (JSONObject m : masses(d)) {
            JSONArray sh = new JSONArray();
            for (JSONObject x : shifts) if (x.optInt("mass") == m.optInt("id")) sh.put(shiftJson(x));
            masses.put(copy(m).put("shifts", sh));
        }
        List<JSONObject> evs = new ArrayList<>();
        for (JSONObject e : s.rows("events")) if (e.optString("day_date").equals(d.toString())) evs.add(e);
        evs.sort(Comparator.comparing(e -> e.optString("time")));
        for (JSONObject e : evs) {
            String t = hhmm(e.optString("time"));
            events.put(o("id", e.optInt("id"), "time_iso", t == null ? null : t.substring(0, 2) + ":" + t.substring(2) + ":00", "time_ampm", ampm(t),
                "description", e.optString("description"), "color", e.isNull("color") ? null : e.optInt("color")));
        }
        return o("date", d.toString(), "in_month", inMonth, "color_class", color == null ? null : color.optString("name"),
            "color", color == null ? null : color.optInt("id"), "feast", rule[0], "masses", masses, "events", events);
    }

    /** The month grid the app draws: six whole weeks from the Sunday on or before the 1st, neighbour-month days included. */
    JSONObject month(YearMonth ym) throws JSONException {
        JSONArray days = new JSONArray();
        LocalDate first = ym.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        LocalDate last = first.plusDays(41);
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) days.put(day(d, YearMonth.from(d).equals(ym)));
        return ok().put("year", ym.getYear()).put("month", ym.getMonthValue()).put("label", label(ym)).put("days", days);
    }
    static String label(YearMonth ym) { return ym.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + ym.getYear(); }

    JSONArray noteJsons(int lectorId, LocalDate covering) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject n : s.rows("lector_notes")) {
            if (n.optInt("lector_id") != lectorId) continue;
            if (covering != null && (n.optInt("active") != 1 || !covers(n, covering))) continue;
            a.put(copy(n, "lector_id").put("start_date", nul(str(n, "start_date").isEmpty() ? null : str(n, "start_date")))
                .put("end_date", nul(str(n, "end_date").isEmpty() ? null : str(n, "end_date"))));
        }
        return a;
    }
    private static boolean covers(JSONObject n, LocalDate d) {
        String ds = d.toString(), from = str(n, "start_date"), to = str(n, "end_date");
        return (from.isEmpty() || from.compareTo(ds) <= 0) && (to.isEmpty() || to.compareTo(ds) >= 0);
    }

    // ---- cal/index.php --------------------------------------------------------------------------
    Object index(Req r) throws JSONException {
        String op = r.op();
        if (op.equals("calendar")) {
            String cm = r.s("calmonth");
            if (!cm.matches("\\d{4}")) throw new Fail("invalid_date");
            int m = Integer.parseInt(cm.substring(0, 2));
            if (m < 1 || m > 12) throw new Fail("invalid_date");
            return month(YearMonth.of(2000 + Integer.parseInt(cm.substring(2)), m));
        }
        YearMonth ym = ym(r.i("month"), r.i("year"));
        boolean color = !"1".equals(r.p("nocolor")), draft = "1".equals(r.p("draft"));
        String name = "Lector_Schedule_" + ym;
        switch (op) {
            case "pdf": return new Bin("application/pdf", name + ".pdf", listPdf(ym, color, draft));
            case "pdfcal": return new Bin("application/pdf", name + ".pdf", calPdf(ym, color, draft));
            case "png": return new Bin("image/png", name + ".png", png(ym, new int[]{0, 1, 2, 3, 4, 5, 6}));
            case "pngweekend": return new Bin("image/png", name + ".png", png(ym, new int[]{0, 6}));
            case "pngweekday": return new Bin("image/png", name + ".png", png(ym, new int[]{1, 2, 3, 4, 5}));
        }
        throw new Fail("unknown_op");
    }

    static YearMonth ym(Integer m, Integer y) {
        if (m == null || y == null || m < 1 || m > 12 || y < 1900 || y > 2200) throw new Fail("invalid_date");
        return YearMonth.of(y, m);
    }

    // ---- cal/editor.php -------------------------------------------------------------------------
    Object editor(Req r) throws JSONException {
        switch (r.op()) {
            case "shifts": {
                LocalDate d = date(r.p("date"), "invalid_date");
                JSONArray sh = new JSONArray(), notes = new JSONArray();
                for (JSONObject x : shiftsOn(d)) sh.put(shiftJson(x));
                for (JSONObject l : s.rows("lectors")) {
                    JSONArray ns = noteJsons(l.optInt("id"), d);
                    for (int i = 0; i < ns.length(); i++) notes.put(ns.getJSONObject(i).put("lector_id", l.optInt("id")).put("lector_name", s.people.fullName(l)));
                }
                return ok().put("date", d.toString()).put("shifts", sh).put("lector_notes", notes);
            }
            case "positions": {
                JSONArray a = new JSONArray();
                for (JSONObject p : s.people.sorted("position", false)) a.put(o("id", p.optInt("id"), "name", str(p, "name")));
                return ok().put("positions", a);
            }
            case "lectors": {
                List<JSONObject> ls = new ArrayList<>();
                for (JSONObject l : s.rows("lectors")) if (l.optInt("active") == 1) ls.add(l);
                ls.sort(Comparator.comparing((JSONObject l) -> sortOf("availability", l.opt("availability"))).thenComparing(s.people::sortName));
                JSONArray a = new JSONArray();
                for (JSONObject l : ls) {
                    JSONObject av = s.find("availability", l.opt("availability"));
                    a.put(o("id", l.optInt("id"), "firstName", str(l, "firstName"), "lastName", str(l, "lastName"),
                        "av_name", av == null ? null : str(av, "name"), "notes", noteJsons(l.optInt("id"), null)));
                }
                return ok().put("lectors", a);
            }
            case "colors": {
                JSONArray a = new JSONArray();
                for (JSONObject c : s.rows("colors")) a.put(o("id", c.optInt("id"), "name", str(c, "name")));
                return ok().put("colors", a);
            }
            case "masses_all": {
                LocalDate from = date(r.p("start"), "invalid_date"), to = date(r.p("end"), "invalid_date");
                if (to.toEpochDay() - from.toEpochDay() > 366) throw new Fail("invalid_date");
                JSONArray a = new JSONArray();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) for (JSONObject m : masses(d)) a.put(m);
                return ok().put("masses", a);
            }
            case "shift.create": case "shift.update": {
                JSONObject sh = r.op().equals("shift.update") ? s.need("shifts", r.p("id")) : new JSONObject();
                LocalDate d = date(r.p("day_date"), "invalid_date");
                String time = hhmm(r.p("time"));
                if (time == null) throw new Fail("invalid_time");
                JSONObject pos = s.find("position", r.p("position"));
                if (pos == null) throw new Fail("invalid_position");
                JSONObject lector = r.p("lector") == null ? null : s.need("lectors", r.p("lector"));
                JSONObject mass = r.p("mass") == null ? null : mass(r.p("mass"));
                if (r.p("mass") != null && mass == null) throw new Fail("not_found");
                sh.put("day_date", d.toString()).put("time", time).put("position", pos.optInt("id")).put("note", r.s("note"))
                    .put("lector", nul(lector == null ? null : lector.optInt("id"))).put("mass", nul(mass == null ? null : mass.optInt("id")));
                if (!sh.has("id")) s.insert("shifts", sh);
                s.log(r, r.op().equals("shift.create") ? "Shift created" : "Shift updated", describe(sh));
                return ok().put("id", sh.optInt("id"));
            }
            case "shift.delete": {
                JSONObject sh = s.need("shifts", r.p("id"));
                s.rows("shifts").remove(sh);
                s.log(r, "Shift deleted", describe(sh));
                return ok();
            }
            case "event.create": case "event.update": {
                JSONObject ev = r.op().equals("event.update") ? s.need("events", r.p("id")) : new JSONObject();
                LocalDate d = date(r.p("day_date"), "invalid_date");
                String raw = r.s("time"), time = raw.isEmpty() ? "" : hhmm(raw);
                if (time == null) throw new Fail("invalid_time");
                if (r.s("description").isEmpty()) throw new Fail("note_required");
                if (r.p("color") != null) s.need("colors", r.p("color"));
                ev.put("day_date", d.toString()).put("description", r.s("description")).put("time", time.isEmpty() ? "" : time.substring(0, 2) + ":" + time.substring(2))
                    .put("color", nul(r.i("color")));
                if (!ev.has("id")) s.insert("events", ev);
                s.log(r, r.op().equals("event.create") ? "Event created" : "Event updated", d + " " + ev.optString("description"));
                return ok().put("id", ev.optInt("id"));
            }
            case "event.delete": {
                JSONObject ev = s.need("events", r.p("id"));
                s.rows("events").remove(ev);
                s.log(r, "Event deleted", ev.optString("day_date") + " " + ev.optString("description"));
                return ok();
            }
            case "autofill": {
                YearMonth ym = ym(r.i("month"), r.i("year"));
                YearMonth src = "prev_month".equals(r.p("mode")) ? ym(r.i("src_month"), r.i("src_year")) : null;
                JSONObject res = autofill(ym, src, "true".equals(r.p("dry_run")) || "1".equals(r.p("dry_run")));
                if (!res.optBoolean("dry_run")) s.log(r, "Autofill", label(ym) + ": " + res.optInt("created") + " shifts created");
                return res;
            }
        }
        throw new Fail("unknown_op");
    }

    private String describe(JSONObject sh) throws JSONException {
        JSONObject j = shiftJson(sh);
        return sh.optString("day_date") + " " + j.optString("time_ampm") + " " + str(j, "position_name") + " - "
            + (j.isNull("lector") ? "open" : str(j, "lector_first") + " " + str(j, "lector_last"));
    }

    /** Fills a month from the active timeslots (lectors from the same weekday of src when given); a dry run only counts. */
    JSONObject autofill(YearMonth ym, YearMonth src, boolean dry) throws JSONException {
        List<JSONObject> slots = s.people.sorted("timeslots", false), add = new ArrayList<>();
        int skipped = 0, prev = 0, fallback = 0;
        for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
            for (JSONObject ts : slots) {
                String time = hhmm(ts.optString("time"));
                if (ts.optInt("weekDay", -1) != dow(d) || time == null || s.find("position", ts.opt("position")) == null) continue;
                if (has(shiftsOn(d), time, ts.optInt("position")) || has(sameDay(add, d), time, ts.optInt("position"))) { skipped++; continue; }
                Object lector = s.find("lectors", ts.opt("defaultLector")) == null ? null : ts.optInt("defaultLector");
                if (src != null) {
                    LocalDate sd = src.atDay(1).with(TemporalAdjusters.firstInMonth(d.getDayOfWeek())).plusWeeks((d.getDayOfMonth() - 1) / 7);
                    if (!YearMonth.from(sd).equals(src)) sd = sd.minusWeeks(1);
                    JSONObject from = null;
                    for (JSONObject x : shiftsOn(sd)) if (x.optString("time").equals(time) && x.optInt("position") == ts.optInt("position")) from = x;
                    if (from != null) { lector = from.isNull("lector") ? null : from.optInt("lector"); prev++; } else fallback++;
                }
                Integer mass = null;
                for (JSONObject m : masses(d)) if (m.optString("time").equals(time)) mass = m.optInt("id");
                add.add(o("day_date", d.toString(), "time", time, "position", ts.optInt("position"), "lector", lector, "note", "", "mass", mass));
            }
        }
        if (!dry) for (JSONObject x : add) s.insert("shifts", x);
        return ok().put("dry_run", dry).put("mode", src == null ? "timeslots" : "prev_month").put("created", add.size())
            .put("skipped_existing", skipped).put("created_prev_month", prev).put("created_fallback", fallback);
    }
    private static List<JSONObject> sameDay(List<JSONObject> l, LocalDate d) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : l) if (x.optString("day_date").equals(d.toString())) out.add(x);
        return out;
    }
    private static boolean has(List<JSONObject> l, String time, int pos) {
        for (JSONObject x : l) if (x.optString("time").equals(time) && x.optInt("position") == pos) return true;
        return false;
    }

    // ---- cards ----------------------------------------------------------------------------------
    Object cards(Req r) throws JSONException {
        if (r.op().equals("list")) {
            YearMonth ym = ym(r.i("month"), r.i("year"));
            JSONArray a = new JSONArray();
            for (JSONObject l : s.people.activeLectors())
                a.put(o("id", l.optInt("id"), "salutation", str(l, "salutation"), "firstName", str(l, "firstName"), "lastName", str(l, "lastName"),
                    "shift_count", lectorShifts(l.optInt("id"), ym).size()));
            return ok().put("lectors", a);
        }
        if (!r.op().equals("pdf")) throw new Fail("unknown_op");
        YearMonth ym = ym(r.i("month"), r.i("year"));
        JSONArray ids = r.json.optJSONArray("lectors");
        if (ids == null || ids.length() == 0) throw new Fail("not_found");
        Pdf pdf = Pdf.of(r.p("page_format"), r.p("orientation"));
        int cols = 2, rowsPer = 2, n = 0;
        float cw = (pdf.w - 60) / cols, ch = (pdf.h - 60) / rowsPer;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject l = s.need("lectors", ids.opt(i));
            if (n == cols * rowsPer) { pdf.page(); n = 0; }
            float x = 30 + (n % cols) * cw, y = 30 + (n / cols) * ch;
            n++;
            pdf.rect(x + 5, y + 5, cw - 10, ch - 10, null, "#888888");
            pdf.text(x + 15, y + 28, 14, true, null, Pdf.fit((str(l, "salutation") + " " + s.people.fullName(l)).trim(), 14, cw - 30));
            pdf.text(x + 15, y + 44, 9, false, "#555555", s.setting("pageTitle") + " - " + label(ym));
            float ly = y + 64;
            List<JSONObject> mine = lectorShifts(l.optInt("id"), ym);
            if (mine.isEmpty()) pdf.text(x + 15, ly, 10, false, null, "No shifts this month.");
            for (JSONObject sh : mine) {
                if (ly > y + ch - 20) break;
                pdf.text(x + 15, ly, 10, false, null, Pdf.fit(shiftLine(sh), 10, cw - 30));
                ly += 14;
            }
        }
        return new Bin("application/pdf", "Lector_Cards_" + ym + ".pdf", pdf.bytes());
    }

    List<JSONObject> lectorShifts(int lectorId, YearMonth ym) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject sh : s.rows("shifts"))
            if (sh.optInt("lector", -1) == lectorId && (ym == null || sh.optString("day_date").startsWith(ym.toString()))) out.add(sh);
        out.sort(Comparator.comparing((JSONObject x) -> x.optString("day_date")).thenComparing(x -> x.optString("time")));
        return out;
    }

    String shiftLine(JSONObject sh) throws JSONException {
        JSONObject j = shiftJson(sh), m = mass(sh.opt("mass"));
        LocalDate d = LocalDate.parse(sh.optString("day_date"));
        return d.format(DateTimeFormatter.ofPattern("EEE MMM d", Locale.ENGLISH)) + ", " + j.optString("time_ampm") + " - " + str(j, "position_name")
            + (m == null ? "" : " (" + m.optString("name") + ")");
    }

    // ---- exports --------------------------------------------------------------------------------
    private JSONObject colorOf(JSONObject day) { return s.find("colors", day.opt("color")); }

    private List<String> cellLines(JSONObject day) throws JSONException {
        List<String> out = new ArrayList<>();
        if (!day.isNull("feast")) out.add(day.optString("feast"));
        JSONArray ms = day.getJSONArray("masses");
        for (int i = 0; i < ms.length(); i++) {
            JSONArray sh = ms.getJSONObject(i).getJSONArray("shifts");
            for (int k = 0; k < sh.length(); k++) {
                JSONObject x = sh.getJSONObject(k);
                out.add(x.optString("time_ampm").replace(" ", "") + " " + initials(str(x, "position_name")) + " " + (x.isNull("lector") ? "(open)" : str(x, "lector_last")));
            }
        }
        JSONArray ev = day.getJSONArray("events");
        for (int i = 0; i < ev.length(); i++) out.add("* " + str(ev.getJSONObject(i), "description"));
        return out;
    }
    private static String initials(String s) { StringBuilder b = new StringBuilder(); for (String w : s.split("\\s+")) if (!w.isEmpty()) b.append(w.charAt(0)); return b.toString(); }

    byte[] listPdf(YearMonth ym, boolean color, boolean draft) throws JSONException {
        Pdf pdf = new Pdf(612, 792);
        JSONArray days = month(ym).getJSONArray("days");
        float y = header(pdf, ym, draft);
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            JSONArray ms = day.getJSONArray("masses"), ev = day.getJSONArray("events");
            if (!day.getBoolean("in_month") || ms.length() == 0 && ev.length() == 0) continue;
            if (y > 700) { pdf.page(); y = header(pdf, ym, draft); }
            JSONObject c = color ? colorOf(day) : null;
            if (c != null) pdf.rect(36, y - 11, 540, 15, str(c, "boldBackground"), null);
            LocalDate d = LocalDate.parse(day.getString("date"));
            pdf.text(40, y, 11, true, c == null ? null : str(c, "boldText"),
                d.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH)) + (day.isNull("feast") ? "" : " - " + day.getString("feast")));
            y += 16;
            for (int k = 0; k < ms.length(); k++) {
                JSONObject m = ms.getJSONObject(k);
                pdf.text(50, y, 10, true, null, ampm(m.optString("time")) + "  " + m.optString("name") + "  (" + m.optString("lectionary") + ")");
                y += 13;
                JSONArray sh = m.getJSONArray("shifts");
                for (int j = 0; j < sh.length(); j++) {
                    JSONObject x = sh.getJSONObject(j);
                    pdf.text(64, y, 10, false, null, str(x, "position_name") + ": " + (x.isNull("lector") ? "(open)" : str(x, "lector_first") + " " + str(x, "lector_last"))
                        + (str(x, "note").isEmpty() ? "" : "  - " + str(x, "note")));
                    y += 13;
                }
            }
            for (int k = 0; k < ev.length(); k++) {
                JSONObject e = ev.getJSONObject(k);
                pdf.text(50, y, 10, false, null, "* " + (e.isNull("time_ampm") ? "" : e.getString("time_ampm") + "  ") + e.optString("description"));
                y += 13;
            }
            y += 8;
        }
        return pdf.bytes();
    }

    private float header(Pdf pdf, YearMonth ym, boolean draft) {
        pdf.text(36, 50, 16, true, null, s.setting("pageTitle") + " - " + label(ym));
        if (draft) pdf.text(pdf.w - 110, 50, 16, true, "#C62828", "DRAFT");
        return 80;
    }

    byte[] calPdf(YearMonth ym, boolean color, boolean draft) throws JSONException {
        Pdf pdf = new Pdf(792, 612);
        JSONArray days = month(ym).getJSONArray("days");
        header(pdf, ym, draft);
        int weeks = days.length() / 7;
        float cw = 720f / 7, ch = (612 - 100f) / weeks;
        for (int c = 0; c < 7; c++) pdf.text(36 + c * cw + 3, 74, 9, true, null, DayOfWeek.of(c == 0 ? 7 : c).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            float x = 36 + (i % 7) * cw, y = 80 + (i / 7) * ch;
            JSONObject c = color && day.getBoolean("in_month") ? colorOf(day) : null;
            pdf.rect(x, y, cw, ch, c == null ? null : str(c, "softBackground"), "#999999");
            pdf.text(x + 3, y + 10, 9, true, day.getBoolean("in_month") ? (c == null ? null : str(c, "softText")) : "#AAAAAA",
                String.valueOf(LocalDate.parse(day.getString("date")).getDayOfMonth()));
            if (!day.getBoolean("in_month")) continue;
            float ly = y + 19;
            for (String line : cellLines(day)) {
                if (ly > y + ch - 2) break;
                pdf.text(x + 3, ly, 6.5f, false, null, Pdf.fit(line, 6.5f, cw - 6));
                ly += 7.5f;
            }
        }
        return pdf.bytes();
    }

    byte[] png(YearMonth ym, int[] cols) throws JSONException {
        JSONArray days = month(ym).getJSONArray("days");
        List<JSONObject[]> weeks = new ArrayList<>();
        for (int w = 0; w < days.length() / 7; w++) {
            JSONObject[] row = new JSONObject[cols.length];
            boolean any = false;
            for (int c = 0; c < cols.length; c++) { row[c] = days.getJSONObject(w * 7 + cols[c]); any |= row[c].getBoolean("in_month"); }
            if (any) weeks.add(row);
        }
        int cw = 200, ch = 130, top = 70;
        BufferedImage img = new BufferedImage(cols.length * cw + 20, top + weeks.size() * ch + 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        String title = s.setting("pageTitle") + " - " + label(ym);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        while (g.getFontMetrics().stringWidth(title) > img.getWidth() - 20) g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() - 1));
        g.drawString(title, 10, 30);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        for (int c = 0; c < cols.length; c++) g.drawString(DayOfWeek.of(cols[c] == 0 ? 7 : cols[c]).getDisplayName(TextStyle.FULL, Locale.ENGLISH), 14 + c * cw, 58);
        for (int w = 0; w < weeks.size(); w++) {
            for (int c = 0; c < cols.length; c++) {
                JSONObject day = weeks.get(w)[c], col = day.getBoolean("in_month") ? colorOf(day) : null;
                int x = 10 + c * cw, y = top + w * ch;
                g.setColor(col == null ? Color.WHITE : Color.decode(str(col, "softBackground")));
                g.fillRect(x, y, cw, ch);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, cw, ch);
                g.setColor(!day.getBoolean("in_month") ? Color.LIGHT_GRAY : col == null ? Color.BLACK : Color.decode(str(col, "softText")));
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
                g.drawString(String.valueOf(LocalDate.parse(day.getString("date")).getDayOfMonth()), x + 5, y + 16);
                if (!day.getBoolean("in_month")) continue;
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
                int ly = y + 32;
                for (String line : cellLines(day)) {
                    if (ly > y + ch - 4) break;
                    g.drawString(Pdf.fit(line, 11, cw - 10), x + 5, ly);
                    ly += 14;
                }
            }
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
