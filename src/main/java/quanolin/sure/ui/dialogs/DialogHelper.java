package quanolin.sure.ui.dialogs;

/**
 * Types shared by the dialogs and the activities that host them.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Implemented by an activity that can tell it is closing, so that no dialog is shown on it
     * (Sure.isActivityActive).
     */
    public interface ActivityState {
        boolean isClosing();
    }
}
