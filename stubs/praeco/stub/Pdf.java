// Stand-in for the site's server: a minimal PDF writer (Helvetica text and filled boxes, y measured from the top).
package praeco.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Pdf {
    final float w, h;
    private final List<StringBuilder> pages = new ArrayList<>();
    private StringBuilder c;

    Pdf(float w, float h) { this.w = w; this.h = h; page(); }

    /** Page size in points for "Letter"/"A4"/"Legal" and "P"/"L". */
    static Pdf of(String format, String orientation) {
        float[] s = "A4".equalsIgnoreCase(format) ? new float[]{595, 842} : "Legal".equalsIgnoreCase(format) ? new float[]{612, 1008} : new float[]{612, 792};
        return "L".equalsIgnoreCase(orientation) ? new Pdf(s[1], s[0]) : new Pdf(s[0], s[1]);
    }

    Pdf page() { pages.add(c = new StringBuilder()); return this; }

    Pdf text(float x, float y, float size, boolean bold, String rgb, String s) {
        StringBuilder e = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\u2013' || ch == '\u2014') ch = '-'; else if (ch == '\u2019') ch = '\'';
            if (ch == '(' || ch == ')' || ch == '\\') e.append('\\');
            e.append(ch < 256 && ch >= 32 ? ch : '?');
        }
        c.append(String.format(Locale.ROOT, "BT %s /F%d %.1f Tf %.1f %.1f Td (%s) Tj ET\n", color(rgb, "rg"), bold ? 2 : 1, size, x, h - y, e));
        return this;
    }

    Pdf rect(float x, float y, float rw, float rh, String fill, String stroke) {
        String r = String.format(Locale.ROOT, "%.1f %.1f %.1f %.1f re ", x, h - y - rh, rw, rh);
        if (fill != null) c.append(color(fill, "rg")).append(' ').append(r).append("f\n");
        if (stroke != null) c.append(color(stroke, "RG")).append(" 0.5 w ").append(r).append("S\n");
        return this;
    }

    /** Cuts text to about the given width. */
    static String fit(String s, float size, float width) {
        int n = (int) (width / (size * 0.52f));
        return s.length() <= n ? s : s.substring(0, Math.max(0, n - 1)) + ".";
    }

    private static String color(String rgb, String op) {
        if (rgb == null || !rgb.matches("#[0-9A-Fa-f]{6}")) rgb = "#000000";
        int v = Integer.parseInt(rgb.substring(1), 16);
        return String.format(Locale.ROOT, "%.3f %.3f %.3f %s", (v >> 16) / 255f, (v >> 8 & 255) / 255f, (v & 255) / 255f, op);
    }

    byte[] bytes() {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add(null);
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (StringBuilder p : pages) {
            int n = objs.size() + 1;
            kids.append(n).append(" 0 R ");
            objs.add(String.format(Locale.ROOT, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.0f %.0f] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents %d 0 R >>", w, h, n + 1));
            objs.add("<< /Length " + p.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + p + "endstream");
        }
        objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int at = out.size();
        write(out, xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }
}
