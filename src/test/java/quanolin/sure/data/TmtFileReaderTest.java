package quanolin.sure.data;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quanolin.sure.TmtWriter;

/** Reads templates that the test writes, in the .tmt layout, the way the app reads a downloaded one. */
@RunWith(RobolectricTestRunner.class)
public class TmtFileReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Version 18, UTF-8: a single choice with two alternatives and a text question. */
    private File template(int version, int endMarker) throws Exception {
        return new TmtWriter("Demo", "en").version(version).end(endMarker)
            .choice(1, "Gender?", "M", "Male", "Female")           // Q1: single choice
            .text("Comments?", "type here", 0, 100, "")             // Q2: open text with a hint, min/max and flags
            .write(dir.getRoot(), "t" + version + "_" + endMarker + ".tmt");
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
        assertEquals(2, TmtFileReader.readTmtFile(template(18, 1234).getPath(), new TmtData()));
    }
}
