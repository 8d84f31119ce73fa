package quanolin.sure.data;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads templates that the test writes, in the .tmt layout, the way the app reads a downloaded one. */
@RunWith(RobolectricTestRunner.class)
public class TmtFileReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void u8(int v) { out.write(v); }

    private void i16(int v) { out.write(v); out.write(v >> 8); }

    private void i32(int v) { i16(v); i16(v >> 16); }

    private void str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i16(b.length);
        out.write(b, 0, b.length);
    }

    /** Version 18, UTF-8: a single choice with two alternatives and a text question. */
    private File template(int version, int endMarker) throws Exception {
        u8('E'); u8(0x89); i16(version); i16(65001);
        str("Demo"); str("Project"); i32(1); i16(0); i16(0);
        for (int i = 0; i < 16; i++) u8(0);
        str(""); str(""); str(""); str(""); str("");
        u8(1); str("en");
        // Q1: single choice
        str("Gender?"); u8(1); str(""); str("");
        i16(2); u8(0);
        i16(1); i16(1); i16(0); i16(0); i16(0); str("Male");
        i16(2); i16(2); i16(0); i16(0); i16(0); str("Female");
        str("M"); i16(0); i16(0); i16(0); i16(0);
        // Q2: open text with a hint, min/max and flags
        str("Comments?"); u8(2); str(""); str("");
        str("type here"); i16(0); i16(100); u8(0);
        str(""); i16(0); i16(0); i16(0); i16(0);
        i16(-1);                      // end of questions
        u8(0xFF);                     // rules
        i16(-1);                      // quotas
        u8(0xFF);                     // quota plans
        for (int i = 0; i < 8; i++) i16(-1); // nav, skip, auto, attachments, audio, code, extra, phones
        i16(endMarker);
        File f = dir.newFile("t" + version + "_" + endMarker + ".tmt");
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        return f;
    }

    @Test
    public void readsQuestionsAndAlternatives() throws Exception {
        TmtData data = new TmtData();
        assertEquals(0, TmtFileReader.readTmtFile(template(18, 17801).getPath(), data));
        assertEquals("Demo", data.getTemplateName());
        assertEquals(2, data.getQuestionCount());
        Question q1 = data.getQuestions().get(0);
        assertEquals(1, q1.getType());
        assertEquals("Gender?", q1.getQuestionText());
        assertEquals(2, q1.getAlternatives().size());
        assertEquals("Female", q1.getAlternatives().findByCode(2).getText());
        assertEquals(true, q1.hasFlagM());
        assertEquals(2, data.getQuestions().get(1).getType());
    }

    @Test
    public void refusesNewerVersionAndBrokenEnd() throws Exception {
        assertEquals(1, TmtFileReader.readTmtFile(template(19, 17801).getPath(), new TmtData()));
        out.reset();
        assertEquals(2, TmtFileReader.readTmtFile(template(18, 1234).getPath(), new TmtData()));
    }
}
