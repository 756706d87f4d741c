// Stand-in for the site's server: e-mail uploads, sending into an in-memory mailbox, inbox and sent folders.
package praeco.stub;

import static praeco.stub.StubServer.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Mail {
    private final StubServer s;
    final Map<String, List<JSONObject>> folders = new LinkedHashMap<>();
    final Map<String, Integer> uids = new HashMap<>();
    final Map<String, JSONObject> uploads = new HashMap<>();        // token -> {name, mime, data}
    final List<JSONObject> outbox = new ArrayList<>();
    static final String EICAR = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";
    private static final Pattern TAG = Pattern.compile("##(lectors?\\.([a-zA-Z0-9_]+)|[a-zA-Z0-9]+)(?:\\|\\s*(\\d+))?##");

    Mail(StubServer s) { this.s = s; }

    void seed(JSONObject box) throws JSONException {
        JSONArray names = box.getJSONArray("folders");
        for (int i = 0; i < names.length(); i++) {
            String f = names.getString(i);
            folders.put(f, new ArrayList<>());
            JSONArray msgs = box.optJSONArray(f);
            for (int k = 0; msgs != null && k < msgs.length(); k++) {
                JSONObject m = msgs.getJSONObject(k);
                store(f, o("from", m.optString("from"), "to", m.optString("to"), "cc", "", "subject", m.optString("subject"), "html", m.optString("html"),
                    "date", stamp(LocalDateTime.now(s.zone()).plusDays(m.optInt("_days"))), "attachments", new JSONArray()), false);
            }
        }
    }

    private static String stamp(LocalDateTime t) { return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    private JSONObject store(String folder, JSONObject m, boolean seen) throws JSONException {
        JSONObject c = copy(m).put("uid", uids.merge(folder, 1, Integer::sum)).put("seen", seen);
        folders.computeIfAbsent(folder, k -> new ArrayList<>()).add(c);
        return c;
    }

    // ---- upload.php -----------------------------------------------------------------------------
    Object upload(Req r) throws JSONException {
        if (r.op().equals("delete")) {
            if (uploads.remove(r.s("token")) == null) throw new Fail("not_found");
            return ok();
        }
        JSONObject up = s.seed.getJSONObject("upload");
        if (r.file == null) throw new Fail("no_file");
        checkFile(r.fileName, r.file, up.optLong("max_bytes"));
        String token = hex(16);
        uploads.put(token, o("filename", r.fileName, "mime", r.fileType, "data", Base64.getEncoder().encodeToString(r.file)));
        return ok().put("attachment", o("token", token, "name", r.fileName, "size_label", sizeLabel(r.file.length)));
    }

    /** The upload rules shared by mail attachments and documents. */
    void checkFile(String name, byte[] data, long max) throws JSONException {
        JSONArray blocked = s.seed.getJSONObject("upload").getJSONArray("blocked");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (data.length > max) throw new Fail("file_too_large");
        for (int i = 0; i < blocked.length(); i++) if (blocked.getString(i).equals(ext)) throw new Fail("file_type_not_allowed");
        if (indexOf(data, EICAR.getBytes(), 0) >= 0) throw new Fail("virus_detected");
    }

    // ---- send.php -------------------------------------------------------------------------------
    Object send(Req r) throws JSONException {
        List<String> log = new ArrayList<>(), good = new ArrayList<>();
        Map<String, List<String>> rcpt = new LinkedHashMap<>();
        int failed = 0;
        for (String role : List.of("to", "cc", "bcc")) {
            rcpt.put(role, new ArrayList<>());
            for (String a : r.s(role).split("[,;]")) {
                a = a.trim();
                if (a.isEmpty()) continue;
                String addr = a.replaceAll(".*<([^>]*)>.*", "$1").trim();
                if (addr.matches(People.EMAIL)) { rcpt.get(role).add(a); good.add(a); }
                else { failed++; log.add("Invalid address refused: " + a); }
            }
        }
        if (good.isEmpty() && failed == 0) throw new Fail("no_recipients");
        JSONArray files = new JSONArray();
        JSONArray sched = new JSONArray(r.p("attachments_json", "[]"));
        for (int i = 0; i < sched.length(); i++) {
            JSONObject a = sched.getJSONObject(i);
            String type = a.optString("type");
            YearMonth ym = Cal.ym(a.optInt("month"), a.optInt("year"));
            boolean color = !type.endsWith("_bw"), draft = a.optBoolean("draft");
            byte[] pdf = type.startsWith("pdf_cal") ? s.cal.calPdf(ym, color, draft) : s.cal.listPdf(ym, color, draft);
            files.put(o("filename", "Lector_Schedule_" + ym + (type.startsWith("pdf_cal") ? "_calendar" : "") + (color ? "" : "_bw") + ".pdf",
                "mime", "application/pdf", "data", Base64.getEncoder().encodeToString(pdf)));
        }
        JSONArray manual = new JSONArray(r.p("manual_attachments", "[]"));
        for (int i = 0; i < manual.length(); i++) {
            JSONObject f = uploads.get(manual.getJSONObject(i).optString("token"));
            if (f == null) throw new Fail("An attachment is no longer on the server. Attach it again.");
            files.put(f);
        }
        JSONObject shifts = r.p("lector_shifts") == null ? null : new JSONObject(r.p("lector_shifts"));
        YearMonth shiftMonth = shifts != null && shifts.optInt("enabled") == 1 ? YearMonth.parse(shifts.optString("month")) : null;
        boolean perLector = "1".equals(r.p("enable_lector_tokens")) || shiftMonth != null;
        String subject = r.s("subject"), body = r.p("body", "") + s.setting("email_signature");
        List<JSONObject> msgs = new ArrayList<>();
        if (!perLector && !good.isEmpty())
            msgs.add(message(String.join(", ", rcpt.get("to")), String.join(", ", rcpt.get("cc")), subject, body, files, good));
        if (perLector) for (String a : good) {
            JSONObject l = s.people.lectorByEmail(a.replaceAll(".*<([^>]*)>.*", "$1"));
            String html = expand(body, l);
            if (shiftMonth != null && l != null) html = shiftList(l, shiftMonth) + html;
            msgs.add(message(a, "", expand(subject, l), html, files, List.of(a)));
        }
        String sentFolder = s.setting("imap_sent_folder").isEmpty() ? "INBOX.Sent" : s.setting("imap_sent_folder");
        boolean save = "1".equals(s.setting("imap_save_sent"));
        for (JSONObject m : msgs) {
            JSONArray env = m.getJSONArray("envelope");
            for (int i = 0; i < env.length(); i++) {
                String a = env.getString(i);
                log.add("Delivered to " + a);
                if (a.toLowerCase(Locale.ROOT).contains(s.setting("email_sendas").toLowerCase(Locale.ROOT))) store("INBOX", m, false);
            }
            outbox.add(m);
            if (save) store(sentFolder, m, true);
        }
        if (save && !msgs.isEmpty()) log.add("Saved a copy to " + sentFolder);
        s.log(r, "Email sent", "\"" + subject + "\" to " + good.size() + " recipient(s)" + (failed > 0 ? ", " + failed + " failed" : ""));
        return ok().put("sent", !good.isEmpty()).put("saved", save && !msgs.isEmpty()).put("error", JSONObject.NULL)
            .put("delivered", good.size()).put("failed", failed).put("log", new JSONArray(log))
            .put("saved_folder", save && !msgs.isEmpty() ? sentFolder : JSONObject.NULL);
    }

    private JSONObject message(String to, String cc, String subject, String html, JSONArray files, List<String> envelope) throws JSONException {
        return o("from", s.setting("pageTitle") + " <" + s.setting("email_sendas") + ">", "to", to, "cc", cc, "subject", subject, "html", html,
            "date", stamp(LocalDateTime.now(s.zone())), "attachments", files, "envelope", envelope);
    }

    /** Replaces the ##…## tags with the lector's values ("" without a lector). */
    String expand(String text, JSONObject l) throws JSONException {
        Matcher m = TAG.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String tag = m.group(1), v = m.group(0);
            if (l != null) {
                int id = l.optInt("id");
                List<JSONObject> up = new ArrayList<>();
                for (JSONObject sh : s.cal.lectorShifts(id, null)) if (sh.optString("day_date").compareTo(s.today().toString()) >= 0) up.add(sh);
                List<String> emails = new ArrayList<>(), notes = new ArrayList<>();
                for (JSONObject e : s.people.emailsOf(id)) emails.add(e.optString("email"));
                for (JSONObject n : s.rows("lector_notes")) if (n.optInt("lector_id") == id && n.optInt("active") == 1) notes.add(n.optString("note"));
                JSONObject av = s.find("availability", l.opt("availability"));
                switch (tag) {
                    case "name": v = s.people.fullName(l); break;
                    case "id": v = String.valueOf(id); break;
                    case "email": v = emails.isEmpty() ? "" : emails.get(0); break;
                    case "availability": v = av == null ? "" : str(av, "name"); break;
                    case "note": v = String.join("; ", notes); break;
                    case "nextShift": v = up.isEmpty() ? "none" : s.cal.shiftLine(up.get(0)); break;
                    case "upcomingShifts": {
                        int n = m.group(3) == null ? 5 : Integer.parseInt(m.group(3));
                        StringBuilder b = new StringBuilder("<ul>");
                        for (JSONObject sh : up.subList(0, Math.min(n, up.size()))) b.append("<li>").append(s.cal.shiftLine(sh)).append("</li>");
                        v = b.append("</ul>").toString();
                        break;
                    }
                    default: {
                        String f = m.group(2) != null ? m.group(2) : tag;
                        if (l.has(f) && !f.equals("password") || f.equals("lastLogin")) v = str(l, f);
                    }
                }
            } else v = "";
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        return m.appendTail(out).toString();
    }

    private String shiftList(JSONObject l, YearMonth ym) throws JSONException {
        StringBuilder b = new StringBuilder("<p>Your shifts in " + Cal.label(ym) + ":</p><ul>");
        List<JSONObject> mine = s.cal.lectorShifts(l.optInt("id"), ym);
        for (JSONObject sh : mine) b.append("<li>").append(s.cal.shiftLine(sh)).append("</li>");
        return b.append(mine.isEmpty() ? "<li>none</li>" : "").append("</ul>").toString();
    }

    // ---- inbox.php ------------------------------------------------------------------------------
    Object inbox(Req r) throws JSONException {
        switch (r.op()) {
            case "folders": {
                JSONArray a = new JSONArray();
                for (String f : folders.keySet()) a.put(o("name", f, "label", f.substring(f.lastIndexOf('.') + 1)));
                return ok().put("folders", a).put("errors", new JSONArray());
            }
            case "sent_folders": {
                JSONArray a = new JSONArray();
                for (String f : folders.keySet()) a.put(o("name", f, "label", f.substring(f.lastIndexOf('.') + 1)));
                return ok().put("folders", a).put("sent", s.setting("imap_sent_folder").isEmpty() ? null : s.setting("imap_sent_folder"));
            }
            case "list": {
                List<JSONObject> box = new ArrayList<>(folder(r));
                String sort = r.p("sort", "newest");
                String key = sort.startsWith("subject") ? "subject" : sort.startsWith("from") ? "from" : "date";
                box.sort(Comparator.comparing((JSONObject m) -> m.optString(key).toLowerCase(Locale.ROOT)).thenComparing(m -> m.optInt("uid")));
                if (sort.equals("newest") || sort.endsWith("_za")) Collections.reverse(box);
                int offset = Math.max(0, num(r.s("offset"), 0)), limit = Math.max(1, num(r.s("limit"), 25));
                JSONArray a = new JSONArray();
                for (JSONObject m : box.subList(Math.min(offset, box.size()), Math.min(box.size(), offset + limit)))
                    a.put(o("uid", m.optInt("uid"), "subject", m.optString("subject"), "from", m.optString("from"), "date", m.optString("date"), "seen", m.optBoolean("seen")));
                return ok().put("total", box.size()).put("offset", offset).put("messages", a).put("error", JSONObject.NULL);
            }
            case "message": {
                for (JSONObject m : folder(r)) {
                    if (m.optInt("uid") != num(r.s("uid"), -1)) continue;
                    m.put("seen", true);
                    JSONArray att = new JSONArray();
                    JSONArray files = m.getJSONArray("attachments");
                    for (int i = 0; i < files.length(); i++) att.put(o("filename", files.getJSONObject(i).optString("filename")));
                    return ok().put("subject", m.optString("subject")).put("from", m.optString("from")).put("to", m.optString("to"))
                        .put("cc", m.optString("cc")).put("date", m.optString("date")).put("html", m.optString("html"))
                        .put("attachments", att).put("error", JSONObject.NULL);
                }
                return new JSONObject().put("ok", false).put("error", "Message not found.").put("html", "");
            }
        }
        throw new Fail("unknown_op");
    }

    private List<JSONObject> folder(Req r) {
        List<JSONObject> f = folders.get(r.p("folder", "INBOX"));
        if (f == null) throw new Fail("Folder not found.");
        return f;
    }
}
