/*
 * Gathers export messages in memory and appends them to one log file per instance, under
 * Sure.getSureDir() and named with the time the instance was created. append builds up lines and
 * setPendingLine holds a single line. writeToFile appends both, then its own formatted line, and
 * empties the buffer and the pending line.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;

import quanolin.sure.app.Sure;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportLog {
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String logBuffer = "";
    private String pendingLine = "";
    private String logFilePath;

    public ExportLog() {
        logFilePath = Sure.getSureDir().getAbsolutePath() + "/" + "export_" + Sure.formatCompactTimestamp(new Date()) + ".log";
    }

    public void append(String s) {
        // Only the first line of each buffer gets a time prefix: append("a") then append("b")
        // gives "<time> a\nb\n".
        if (logBuffer.length() == 0) {
            logBuffer = dateFormat.format(new Date(System.currentTimeMillis())) + " ";
        }
        logBuffer += s + "\n";
    }

    /**
     * Replaces any earlier pending line, so only the latest one reaches the next writeToFile.
     */
    public void setPendingLine(String format, Object... args) {
        pendingLine = String.format(format, args) + "\n";
    }

    public void writeToFile(String format, Object... args) {
        try {
            PrintWriter w = new PrintWriter(new FileWriter(logFilePath, true));
            w.write(logBuffer);
            w.write(pendingLine);
            pendingLine = "";
            logBuffer = "";
            String s = String.format(format, args) + "\n";
            w.write(s);
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
