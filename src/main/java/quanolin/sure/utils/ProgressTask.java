/*
 * Base AsyncTask that carries a title and detail text, forwards progress to an attached
 * ProgressListener and keeps the final integer result. Arrays of two to four progress strings are
 * read as numbers, and other updates are shown as messages. Because the result is stored, a
 * listener attached after completion is told at once. handleException turns failures into a
 * localized message that getError returns.
 */
package quanolin.sure.utils;

import android.os.AsyncTask;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import common.app.callbacks.ProgressListener;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

import java.net.SocketTimeoutException;

import org.xmlrpc.android.XMLRPCException;

@SuppressWarnings("UnusedDeclaration")
public class ProgressTask extends AsyncTask<Void, String, Integer> {

    private String title;
    private String detail;
    private Integer result;
    private ProgressListener listener;

    protected String error;

    public ProgressTask(String title, String detail) {
        super();
        FileLogger.logDebug("ProgressTask", "New: '" + title + "', '" + detail + "'");
        this.title = title;
        this.detail = detail;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // A task cancelled before it starts returns -1 without publishing anything.
        if (isCancelled())
            return -1;
        publishProgress(detail);
        return 0;
    }


    public String getError() {
        // Falls back to a generic text when no failure has been recorded.
        return error != null ? error : "Task failed";
    }

    protected void handleException(Exception e, String address) {

        try {
            // Rethrowing lets the catch clauses below pick a message by the exception's type.
            throw e;
        } catch (XMLRPCException e1) {
            Throwable cause = e1.getCause();
            // The message names the host for a refused connection, or otherwise reports a timeout,
            // a 401 status (bad login) or a generic XML-RPC error.
            error = Sure.getFormattedStringRes(R.string.err_connection,
                    cause instanceof HttpHostConnectException ? ((HttpHostConnectException) cause).getHost().toString() :
                    Sure.getStringRes(cause instanceof SocketTimeoutException ? R.string.err_timeout :
                    e1.getMessage() != null && e1.getMessage().startsWith("HTTP status code: 401") ? R.string.err_loginorpassword : R.string.err_xmlrpc));
        } catch (ChecksumException e2) {
            error = e2.getMessage();
        } catch (IllegalArgumentException e1) {
            error = Sure.getFormattedStringRes(R.string.err_invalid_address, address);
        } catch (Exception e1) {
            error = Sure.getFormattedStringRes(R.string.err_unknown, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Kept so that setListener can report completion to a listener attached later.
        this.result = result;
        if (listener != null)
            listener.onFinished();
        listener = null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        String title = progress[0];
        // numeric progress values?
        if (progress.length == 2 || progress.length == 3 || progress.length == 4) {
            try {
                int progressValue = Integer.parseInt(progress[1]);
                // For example, {"Copying", "3", "10"} gives value 3, max 10 and secondary -1.
                int maxValue = progress.length >= 3 ? Integer.parseInt(progress[2]) : -1;
                int secondaryValue = progress.length == 4 ? Integer.parseInt(progress[3]) : -1;
                if (listener != null)
                    if (title == null)
                        listener.onProgress(progressValue, maxValue);
                    else
                        listener.onProgress(this.title = title, progressValue, maxValue, secondaryValue);
                // Returns only when every number parsed; otherwise the update falls through to the
                // text path.
                return;
            } catch (Exception ignored) {
                // fall through
            }
        }
        // Not numeric, just text
        if (listener != null && title != null)
            listener.onMessage(this.title = title);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Replays the current title so a new listener starts with the latest message.
            listener.onMessage(title);
            if (result != null)
                listener.onFinished();
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener means a cancelled task never reports finishing.
        listener = null;
    }

    @Override
    public String toString() {
        return "ProgressTask@" + Integer.toHexString(hashCode()) + "['" + title + "', '" + detail + "']";
    }
}
