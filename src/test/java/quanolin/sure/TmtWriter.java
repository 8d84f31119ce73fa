package quanolin.sure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a template in the .tmt layout TmtFileReader reads (version 18, UTF-8), as the survey server
 * would deliver it. Texts given as "english|russian" carry one text per template language.
 */
public final class TmtWriter {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int langs;
    private final int flagsAt, projectAt;
    private int flags, version = 18, project = 1, end = 17801;

    /** Bare bytes in the app's little-endian layout (other server files), without a template header. */
    private TmtWriter() {
        langs = 1;
        flagsAt = projectAt = -1;
    }

    public static TmtWriter bytes() {
        return new TmtWriter();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public TmtWriter(String name, String... languages) {
        this(new String[] {name, "", ""}, languages);
    }

    /** The header's name, loyalty (InCust) API token and reward code; flags 0x100 check the phone, 0x200 give the reward. */
    public TmtWriter(String[] nameTokenCode, String... languages) {
        langs = languages.length;
        u8('E'); u8(0x89); i16(18); i16(65001);
        str(nameTokenCode[0]); str("Project"); projectAt = out.size(); i32(1); flagsAt = out.size(); i16(0); i16(0);
        for (int i = 0; i < 16; i++) u8(0);
        str(""); str(nameTokenCode[1]); str(nameTokenCode[2]); str(""); str("");
        u8(langs);
        for (String l : languages) str(l);
    }

    public TmtWriter u8(int v) { out.write(v); return this; }

    public TmtWriter i16(int v) { out.write(v); out.write(v >> 8); return this; }

    public TmtWriter i32(int v) { i16(v); return i16(v >> 16); }

    public TmtWriter f64(double d) { long v = Double.doubleToLongBits(d); i32((int) v); return i32((int) (v >> 32)); }

    public TmtWriter str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i16(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    /** One string per language from "a|b". */
    public TmtWriter texts(String t) {
        String[] parts = t.split("\\|", -1);
        for (int i = 0; i < langs; i++) str(parts[Math.min(i, parts.length - 1)]);
        return this;
    }

    private TmtWriter head(String text, int type) {
        texts(text); u8(type); texts(""); return str("");
    }

    /** Flags, jump and jump-if-blank (1-based question numbers, 0 = none) end every question. */
    private TmtWriter tail(String flags, int jump) {
        str(flags); i16(jump); i16(0); i16(0); return i16(0);
    }

    /** Type 1 (single), 5 (multiple) or 7 (yes/no); alternatives coded 1..n; "Text>3" jumps to question 3. */
    public TmtWriter choice(int type, String text, String flags, String... alternatives) {
        head(text, type);
        i16(alternatives.length);
        if (type == 5) { i16(-1); i16(-1); }
        if (type != 7) u8(0);
        for (int i = 0; i < alternatives.length; i++) {
            String[] a = alternatives[i].split(">");
            i16(i + 1); i16(i + 1); i16(0); i16(a.length > 1 ? Integer.parseInt(a[1]) : 0); i16(0);
            texts(a[0]);
        }
        return tail(flags, 0);
    }

    public TmtWriter text(String text, String flags) {
        return text(text, "", -1, -1, flags);
    }

    /** An open question with a hint and a min/max (-1: none). */
    public TmtWriter text(String text, String hint, int min, int max, String flags) {
        head(text, 2); texts(hint); i16(min); i16(max); u8(0);
        return tail(flags, 0);
    }

    /** Type 3 (decimal) or 6 (integer) with one allowed range. */
    public TmtWriter number(int type, String text, String flags, float min, float max) {
        head(text, type);
        i32(Float.floatToIntBits(min)); i32(Float.floatToIntBits(max)); i32(-1); i32(-1);
        i32(-1); i32(-1);
        return tail(flags, 0);
    }

    /** Type 15 with bounds as yyyyMMdd. */
    public TmtWriter date(String text, String flags, int min, int max) {
        head(text, 15); i32(min); i32(max);
        return tail(flags, 0);
    }

    /** Type 15 (date, no bounds), 16 (time), 12 (signature, no picture) or 14 (information). */
    public TmtWriter plain(int type, String text, String flags) {
        head(text, type);
        if (type == 15) { i32(-1); i32(-1); }
        if (type == 12) i16(-1);
        if (type == 14) i16(0);
        return tail(flags, 0);
    }

    /** Type 14 shown for the given seconds when the app's auto-next setting is on. */
    public TmtWriter info(String text, int seconds) {
        head(text, 14); i16(seconds);
        return tail("", 0);
    }

    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    /** An audio interval over questions start..end (0-based), recorded with the indicator unless hidden. */
    public TmtWriter audio(int start, int end, boolean hidden) {
        for (int v : new int[] {start, end, hidden ? 1 : 0}) { audio.write(v); audio.write(v >> 8); }
        return this;
    }

    /** Header flag bits: 0x20 phone input, 0x40 phone rotation, 0x800 allow redial, 0x1000 CATI (call mode 1). */
    public TmtWriter flags(int f) { flags = f; return this; }

    /** The header's format version (the app reads up to 18) and project number. */
    public TmtWriter version(int v) { version = v; return this; }

    public TmtWriter project(int p) { project = p; return this; }

    /** The marker that ends the file; 17801 in a whole one. */
    public TmtWriter end(int marker) { end = marker; return this; }

    private final ByteArrayOutputStream selfFill = new ByteArrayOutputStream(), phones = new ByteArrayOutputStream();
    private final ByteArrayOutputStream quotas = new ByteArrayOutputStream(), plans = new ByteArrayOutputStream();
    private final ByteArrayOutputStream rules = new ByteArrayOutputStream();

    /** A form rule of one element, operator op on one question (0-based), with its message. */
    public TmtWriter rule(int question, int op, String message) {
        return into(rules, () -> {
            u8(0); i16(1);
            i16(question); i16(0); i16(0); i16(-1); u8(op); i32(0); i16(0);
            str(message);
        });
    }

    /** A quota on question 1 met by answer `code` (operator 14, IN). */
    public TmtWriter quota(int ord, String name, int code) {
        return into(quotas, () -> {
            i16(ord); str(name); i16(1);
            i16(0); i16(0); i16(0); i16(-1); u8(14); i32(0); i16(1); i16(code);
        });
    }

    /** A quota plan: max1 as the max of quota 1, 5 of quota 2; type 0 is editable, type 2 limited by the server. */
    public TmtWriter plan(int type, int code, String name, double lat, int radius, int max1) {
        return into(plans, () -> {
            u8(type); i32(code); str(name); str("");
            str(lat == 0 ? "" : "202401011200"); str(lat == 0 ? "" : "Main st."); f64(lat); f64(lat == 0 ? 0 : 20.0);
            i32(radius); i16(lat == 0 ? 2 : 1); i16(0);
            i16(1); i16(max1); i16(2); i16(5); i16(-1);
        });
    }

    /** Writes r's output into section s. */
    private TmtWriter into(ByteArrayOutputStream s, Runnable r) {
        ByteArrayOutputStream main = out;
        out = s; r.run(); out = main;
        return this;
    }

    /** A self-fill interval over questions start..end (0-based). */
    public TmtWriter selfFill(int start, int end) {
        return into(selfFill, () -> { i16(start); i16(end); i16(0); });
    }

    /** A phone group (code 1 = the stop list, no name) of "name=tel" entries. */
    public TmtWriter phones(int code, String group, String... nameTel) {
        return into(phones, () -> {
            i16(code);
            if (code != 1) str(group);
            i16(nameTel.length);
            for (String p : nameTel) { str(p.split("=")[0]); str(p.split("=")[1]); }
        });
    }

    /** Ends the question list and the empty sections, and writes the file. */
    public File write(File dir, String fileName) throws IOException {
        i16(-1);                      // end of questions
        out.write(rules.toByteArray(), 0, rules.size());
        u8(0xFF);                     // rules
        out.write(quotas.toByteArray(), 0, quotas.size());
        i16(-1);                      // quotas
        out.write(plans.toByteArray(), 0, plans.size());
        u8(0xFF);                     // quota plans
        for (int i = 0; i < 4; i++) i16(-1); // nav, skip, auto, attachments
        out.write(audio.toByteArray(), 0, audio.size());
        i16(-1); i16(-1);             // audio, code
        out.write(selfFill.toByteArray(), 0, selfFill.size());
        i16(-1);
        out.write(phones.toByteArray(), 0, phones.size());
        i16(-1);
        i16(end);
        byte[] b = out.toByteArray();
        b[flagsAt] = (byte) flags; b[flagsAt + 1] = (byte) (flags >> 8);
        b[2] = (byte) version; b[3] = (byte) (version >> 8);
        for (int i = 0; i < 4; i++) b[projectAt + i] = (byte) (project >> (8 * i));
        File f = new File(dir, fileName);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        return f;
    }
}
