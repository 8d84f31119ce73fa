/*
 * Receives a text answer with its activity; showAnswer is an alias that calls onAnswer.
 */
package common.app.callbacks;

import android.app.Activity;

public interface AnswerCallback {
    void onAnswer(Activity activity, String answer);

    default void showAnswer(Activity activity, String answer) { onAnswer(activity, answer); }
}
