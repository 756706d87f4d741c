// Stand-in for the site's server: organize tabs (notes, events, documents, categories, checklists).
package praeco.stub;

import static praeco.stub.StubServer.*;

import java.time.LocalDate;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Org {
    private final StubServer s;
    private final Map<Integer, byte[]> files = new HashMap<>();
    static final long MAX_DOC = 30L * 1024 * 1024;

    Org(StubServer s) { this.s = s; }

    Object handle(Req r) throws JSONException {
        String tab = r.s("tab"), op = r.op();
        switch (tab + ":" + op) {
            // ---- notes
            case "notes:":
                if (r.i("id") != null) return ok().put("note", note(s.need("org_notes", r.p("id"))));
                return ok().put("notes", list("org_notes", null, this::note));
            case "notes:save": {
                JSONObject n = num(r.s("id"), 0) == 0 ? new JSONObject() : s.need("org_notes", r.p("id"));
                if (r.s("title").isEmpty()) throw new Fail("title_required");
                if (r.p("event_id") != null) s.need("org_events", r.p("event_id"));
                n.put("title", r.s("title")).put("body", r.p("body", "")).put("sort", num(r.s("sort"), 0)).put("event_id", nul(r.i("event_id")));
                return saved(r, "org_notes", n, "Note", n.optString("title"));
            }
            case "notes:delete": return delete(r, "org_notes", "Note", "title");
            // ---- events
            case "events:":
                if (r.i("id") != null) return ok().put("event", event(s.need("org_events", r.p("id")), true));
                return ok().put("events", list("org_events", null, e -> event(e, false)));
            case "events:save": {
                JSONObject e = num(r.s("id"), 0) == 0 ? new JSONObject() : s.need("org_events", r.p("id"));
                if (r.s("title").isEmpty()) throw new Fail("title_required");
                LocalDate d = date(r.p("event_date"), "invalid_date");
                String time = r.s("event_time").isEmpty() ? null : hhmm(r.s("event_time"));
                if (!r.s("event_time").isEmpty() && time == null) throw new Fail("invalid_time");
                e.put("title", r.s("title")).put("event_date", d.toString()).put("body", r.p("body", ""))
                    .put("event_time", nul(time == null ? null : time.substring(0, 2) + ":" + time.substring(2)));
                return saved(r, "org_events", e, "Event", e.optString("title"));
            }
            case "events:delete": {
                JSONObject e = s.need("org_events", r.p("id"));
                for (String t : List.of("org_notes", "documents")) for (JSONObject x : s.rows(t)) if (x.optInt("event_id") == e.optInt("id")) x.put("event_id", JSONObject.NULL);
                return delete(r, "org_events", "Event", "title");
            }
            // ---- documents
            case "documents:": {
                if (r.i("id") != null && "1".equals(r.p("dl"))) {
                    JSONObject d = s.need("documents", r.p("id"));
                    return new Bin(d.optString("mime_type"), d.optString("original_name"), files.get(d.optInt("id")));
                }
                if (r.file != null) return upload(r);
                String cat = r.s("category_id");
                return ok().put("documents", list("documents", d -> cat.isEmpty() || (cat.equals("0") ? d.isNull("category_id") : cat.equals(str(d, "category_id"))), this::doc));
            }
            case "documents:toggle_public": {
                JSONObject d = s.need("documents", r.p("id"));
                d.put("public_token", d.isNull("public_token") ? hex(16) : JSONObject.NULL);
                s.log(r, "Document updated", d.optString("original_name") + (d.isNull("public_token") ? " made private" : " made public"));
                return ok().put("public_token", d.opt("public_token"));
            }
            case "documents:set_category": {
                JSONObject d = s.need("documents", r.p("id"));
                if (r.p("category_id") != null) s.need("doc_categories", r.p("category_id"));
                d.put("category_id", nul(r.i("category_id")));
                s.log(r, "Document moved", d.optString("original_name"));
                return ok();
            }
            case "documents:delete": {
                files.remove(r.i("id"));
                return delete(r, "documents", "Document", "original_name");
            }
            // ---- categories
            case "document_categories:": {
                JSONArray a = new JSONArray();
                List<JSONObject> cats = new ArrayList<>(s.rows("doc_categories"));
                cats.sort(Comparator.comparing((JSONObject c) -> c.optInt("sort")).thenComparing(c -> c.optString("name")));
                for (JSONObject c : cats) a.put(copy(c));
                return ok().put("categories", a);
            }
            case "document_categories:save": {
                JSONObject c = num(r.s("id"), 0) == 0 ? new JSONObject() : s.need("doc_categories", r.p("id"));
                if (r.s("name").isEmpty()) throw new Fail("name_required");
                c.put("name", r.s("name")).put("sort", num(r.s("sort"), 0));
                return saved(r, "doc_categories", c, "Category", c.optString("name"));
            }
            case "document_categories:delete": {
                JSONObject c = s.need("doc_categories", r.p("id"));
                List<JSONObject> docs = new ArrayList<>();
                for (JSONObject d : s.rows("documents")) if (d.optInt("category_id") == c.optInt("id")) docs.add(d);
                if (!docs.isEmpty() && !r.has("move_to")) return ok().put("needs_move", true).put("doc_count", docs.size());
                Integer to = r.i("move_to");
                if (to != null && (to == c.optInt("id") || s.find("doc_categories", to) == null)) throw new Fail("not_found");
                for (JSONObject d : docs) d.put("category_id", nul(to));
                return delete(r, "doc_categories", "Category", "name");
            }
            // ---- checklists
            case "checklists:": {
                if (r.i("id") != null && "1".equals(r.p("pdf"))) return checklistPdf(s.need("checklists", r.p("id")));
                if (r.i("id") != null) return ok().put("checklist", checklist(s.need("checklists", r.p("id")), true));
                if ("1".equals(r.p("lectors"))) {
                    JSONArray a = new JSONArray();
                    List<JSONObject> ls = new ArrayList<>(s.rows("lectors"));
                    ls.sort(Comparator.comparing(s.people::sortName));
                    for (JSONObject l : ls) a.put(o("id", l.optInt("id"), "label", label(l), "active", l.optInt("active") == 1));
                    return ok().put("lectors", a);
                }
                List<JSONObject> cl = new ArrayList<>(s.rows("checklists"));
                cl.sort(Comparator.comparing((JSONObject c) -> c.optString("checklist_date")).reversed());
                JSONArray a = new JSONArray();
                for (JSONObject c : cl) a.put(checklist(c, false));
                return ok().put("checklists", a);
            }
            case "checklists:save": {
                JSONObject c = num(r.s("id"), 0) == 0 ? new JSONObject() : s.need("checklists", r.p("id"));
                if (r.s("title").isEmpty()) throw new Fail("title_required");
                c.put("title", r.s("title")).put("checklist_date", r.s("checklist_date").isEmpty() ? "" : date(r.s("checklist_date"), "invalid_date").toString());
                return saved(r, "checklists", c, "Checklist", c.optString("title"));
            }
            case "checklists:delete": {
                int id = s.need("checklists", r.p("id")).optInt("id");
                s.rows("checklist_items").removeIf(i -> i.optInt("checklist_id") == id);
                return delete(r, "checklists", "Checklist", "title");
            }
            case "checklists:add_active_lectors": {
                JSONObject c = s.need("checklists", r.p("id"));
                int n = 0;
                for (JSONObject l : s.people.activeLectors())
                    if (items(c.optInt("id")).stream().noneMatch(i -> i.optInt("lector_id") == l.optInt("id"))) { addItem(c, l, label(l)); n++; }
                s.log(r, "Checklist updated", c.optString("title") + ": " + n + " lectors added");
                return ok().put("added", n);
            }
            case "checklists:add_item": {
                JSONObject c = s.need("checklists", r.p("id"));
                JSONObject l = r.p("lector_id") == null ? null : s.need("lectors", r.p("lector_id"));
                String name = l != null ? label(l) : r.s("name");
                if (name.isEmpty()) throw new Fail("name_required");
                JSONObject i = addItem(c, l, name);
                s.log(r, "Checklist updated", c.optString("title") + ": added " + name);
                return ok().put("id", i.optInt("id"));
            }
            case "checklists:reorder_items": {
                JSONObject c = s.need("checklists", r.p("id"));
                JSONArray ids = r.json.optJSONArray("ids");
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    JSONObject i = s.need("checklist_items", ids.opt(k));
                    if (i.optInt("checklist_id") == c.optInt("id")) i.put("sort", k + 1);
                }
                s.log(r, "Checklist updated", c.optString("title") + ": reordered");
                return ok();
            }
            case "checklists:set_item_checked": {
                JSONObject i = s.need("checklist_items", r.p("id"));
                i.put("checked", "true".equals(r.p("checked")) || "1".equals(r.p("checked")) ? 1 : 0);
                s.log(r, "Checklist updated", i.optString("name") + (i.optInt("checked") == 1 ? " checked" : " unchecked"));
                return ok();
            }
            case "checklists:rename_item": {
                JSONObject i = s.need("checklist_items", r.p("id"));
                if (r.s("name").isEmpty()) throw new Fail("name_required");
                s.log(r, "Checklist updated", i.optString("name") + " renamed to " + r.s("name"));
                i.put("name", r.s("name"));
                return ok();
            }
            case "checklists:delete_item": return delete(r, "checklist_items", "Checklist item", "name");
        }
        throw new Fail("unknown_op");
    }

    // ---- rows -----------------------------------------------------------------------------------
    private interface View { JSONObject of(JSONObject row) throws JSONException; }
    private interface Filter { boolean test(JSONObject row); }

    private JSONArray list(String table, Filter f, View v) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : s.rows(table)) if (f == null || f.test(x)) rows.add(x);
        if (table.equals("org_events")) rows.sort(Comparator.comparing((JSONObject x) -> x.optString("event_date")).thenComparing(x -> str(x, "event_time")));
        else if (table.equals("documents")) rows.sort(Comparator.comparing((JSONObject x) -> -x.optInt("id")));
        else rows.sort(Comparator.comparing((JSONObject x) -> x.optInt("sort")).thenComparing(x -> x.optInt("id")));
        JSONArray a = new JSONArray();
        for (JSONObject x : rows) a.put(v.of(x));
        return a;
    }

    private JSONObject saved(Req r, String table, JSONObject row, String what, String name) throws JSONException {
        boolean created = !row.has("id");
        if (created) s.insert(table, row);
        s.log(r, what + (created ? " created" : " updated"), name);
        return ok().put("id", row.optInt("id"));
    }

    private JSONObject delete(Req r, String table, String what, String nameKey) throws JSONException {
        JSONObject row = s.need(table, r.p("id"));
        s.rows(table).remove(row);
        s.log(r, what + " deleted", row.optString(nameKey));
        return ok();
    }

    private JSONObject note(JSONObject n) throws JSONException { return copy(n); }

    private JSONObject event(JSONObject e, boolean full) throws JSONException {
        JSONObject j = copy(e);
        if (full) {
            j.put("notes", list("org_notes", n -> n.optInt("event_id") == e.optInt("id"), this::note));
            j.put("documents", list("documents", d -> d.optInt("event_id") == e.optInt("id"), this::doc));
        }
        return j;
    }

    private JSONObject doc(JSONObject d) throws JSONException {
        JSONObject c = s.find("doc_categories", d.opt("category_id")), e = s.find("org_events", d.opt("event_id"));
        return copy(d).put("category_name", c == null ? JSONObject.NULL : c.optString("name")).put("event_title", e == null ? JSONObject.NULL : e.optString("title"));
    }

    private Object upload(Req r) throws JSONException {
        s.mail.checkFile(r.fileName, r.file, MAX_DOC);
        if (r.p("category_id") != null && !r.s("category_id").isEmpty()) s.need("doc_categories", r.p("category_id"));
        if (r.p("event_id") != null && !r.s("event_id").isEmpty()) s.need("org_events", r.p("event_id"));
        JSONObject d = o("original_name", r.fileName, "mime_type", r.fileType, "file_size", r.file.length, "category_id", r.i("category_id"),
            "event_id", r.i("event_id"), "public_token", null, "created_at", s.now());
        s.insert("documents", d);
        files.put(d.optInt("id"), r.file);
        s.log(r, "Document uploaded", r.fileName + " (" + sizeLabel(r.file.length) + ")");
        return ok().put("id", d.optInt("id"));
    }

    /** The public link: the file without sign-in. */
    Object publicFile(String token) {
        for (JSONObject d : s.rows("documents"))
            if (!d.isNull("public_token") && d.optString("public_token").equals(token)) return new Bin(d.optString("mime_type"), d.optString("original_name"), files.get(d.optInt("id")));
        throw new Fail(404, "not_found");
    }

    // ---- checklists -----------------------------------------------------------------------------
    private String label(JSONObject l) { return str(l, "lastName") + ", " + str(l, "firstName"); }

    private List<JSONObject> items(int checklistId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject i : s.rows("checklist_items")) if (i.optInt("checklist_id") == checklistId) out.add(i);
        out.sort(Comparator.comparing((JSONObject i) -> i.optInt("sort")).thenComparing(i -> i.optInt("id")));
        return out;
    }

    private JSONObject addItem(JSONObject c, JSONObject l, String name) throws JSONException {
        int sort = items(c.optInt("id")).stream().mapToInt(i -> i.optInt("sort")).max().orElse(0) + 1;
        return s.insert("checklist_items", o("checklist_id", c.optInt("id"), "lector_id", l == null ? null : l.optInt("id"), "name", name, "checked", 0, "sort", sort));
    }

    private JSONObject checklist(JSONObject c, boolean withItems) throws JSONException {
        List<JSONObject> items = items(c.optInt("id"));
        JSONObject j = o("id", c.optInt("id"), "title", c.optString("title"), "checklist_date", c.optString("checklist_date"), "item_count", items.size(),
            "checked_count", items.stream().filter(i -> i.optInt("checked") == 1).count());
        if (withItems) {
            JSONArray a = new JSONArray();
            for (JSONObject i : items) a.put(copy(i, "checklist_id", "sort"));
            j.put("items", a);
        }
        return j;
    }

    private Bin checklistPdf(JSONObject c) {
        Pdf pdf = new Pdf(612, 792);
        pdf.text(50, 60, 16, true, null, c.optString("title"));
        pdf.text(50, 80, 10, false, "#555555", c.optString("checklist_date"));
        float y = 110;
        for (JSONObject i : items(c.optInt("id"))) {
            if (y > 750) { pdf.page(); y = 60; }
            pdf.rect(50, y - 9, 10, 10, null, "#000000");
            if (i.optInt("checked") == 1) pdf.text(51.5f, y, 10, true, null, "X");
            pdf.text(68, y, 11, false, null, i.optString("name"));
            y += 18;
        }
        return new Bin("application/pdf", "Checklist_" + c.optInt("id") + ".pdf", pdf.bytes());
    }
}
