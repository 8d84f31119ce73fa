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
    private final int flagsAt;
    private int flags;

    public TmtWriter(String name, String... languages) {
        this(new String[] {name, "", ""}, languages);
    }

    /** The header's name, loyalty (InCust) API token and reward code; flags 0x100 check the phone, 0x200 give the reward. */
    public TmtWriter(String[] nameTokenCode, String... languages) {
        langs = languages.length;
        u8('E'); u8(0x89); i16(18); i16(65001);
        str(nameTokenCode[0]); str("Project"); i32(1); flagsAt = out.size(); i16(0); i16(0);
        for (int i = 0; i < 16; i++) u8(0);
        str(""); str(nameTokenCode[1]); str(nameTokenCode[2]); str(""); str("");
        u8(langs);
        for (String l : languages) str(l);
    }

    public TmtWriter u8(int v) { out.write(v); return this; }

    public TmtWriter i16(int v) { out.write(v); out.write(v >> 8); return this; }

    public TmtWriter i32(int v) { i16(v); return i16(v >> 16); }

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
        head(text, 2); texts(""); i16(-1); i16(-1); u8(0);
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

    private final ByteArrayOutputStream selfFill = new ByteArrayOutputStream(), phones = new ByteArrayOutputStream();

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
        u8(0xFF);                     // rules
        i16(-1);                      // quotas
        u8(0xFF);                     // quota plans
        for (int i = 0; i < 4; i++) i16(-1); // nav, skip, auto, attachments
        out.write(audio.toByteArray(), 0, audio.size());
        i16(-1); i16(-1);             // audio, code
        out.write(selfFill.toByteArray(), 0, selfFill.size());
        i16(-1);
        out.write(phones.toByteArray(), 0, phones.size());
        i16(-1);
        i16(17801);
        byte[] b = out.toByteArray();
        b[flagsAt] = (byte) flags; b[flagsAt + 1] = (byte) (flags >> 8);
        File f = new File(dir, fileName);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        return f;
    }
}
