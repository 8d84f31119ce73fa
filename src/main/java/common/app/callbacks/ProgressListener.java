/*
 * Receives the progress of a job: a start with title and values, text messages, value updates and
 * an end.
 */
package common.app.callbacks;

public interface ProgressListener {
    void onStart(CharSequence title, int value, int max, int secondary);

    void onMessage(CharSequence message);

    void onProgress(int value, int max);

    void onDone();

    /**
     * This overload forwards to onStart, not to the two-argument onProgress.
     */
    default void onProgress(CharSequence title, int value, int max, int secondary) {
        onStart(title, value, max, secondary);
    }

    default void onFinished() { onDone(); }
}
