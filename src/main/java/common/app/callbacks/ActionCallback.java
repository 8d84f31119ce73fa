/*
 * Defines a callback with a single onAction; run, execute, perform and onComplete all just call
 * it.
 */
package common.app.callbacks;

public interface ActionCallback {
    void onAction();

    default void run() { onAction(); }

    default void execute() { onAction(); }

    default void perform() { onAction(); }

    default void onComplete() { onAction(); }
}
