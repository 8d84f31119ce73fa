/*
 * Makes BackgroundWork whose call boxes the int that compute returns, without checked exceptions.
 */
package common.app.callbacks;

public interface ResultSupplier extends BackgroundWork {
    int compute();

    default Integer call() { return compute(); }
}
