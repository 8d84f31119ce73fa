/*
 * Makes BackgroundWork whose call boxes the int from execute and declares no checked exception.
 */
package common.app.callbacks;

public interface BackgroundTask extends BackgroundWork {
    int execute();

    default Integer call() { return execute(); }
}
