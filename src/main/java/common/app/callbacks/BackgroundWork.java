/*
 * Defines a unit of work that returns an Integer and may throw any exception.
 */
package common.app.callbacks;

public interface BackgroundWork {
    Integer call() throws Exception;
}
