package quanolin.sure.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import quanolin.sure.app.Sure;
import quanolin.sure.ui.dialogs.DialogHelper;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;
import quanolin.sure.utils.PreferencesManager;

/**
 * Base of every screen. Keeps the set of dialog fragments attached to the activity, receives the
 * results of MessageDialogs shown with a non-zero request code, applies the screen orientation
 * and language settings and shows the dialogs that were parked while the activity could not show them.
 */
public abstract class DialogHost extends Activity implements MessageDialog.ResultListener, DialogHelper.ActivityState {

    /** Attached dialogs in attach order; the last one is the top dialog. */
    private final LinkedHashSet<DialogFragment> dialogs = new LinkedHashSet<DialogFragment>();
    /** Dialogs whose window was hidden by closeDialog/prepareScan, shown again on resume. */
    private final ArrayList<DialogFragment> hiddenDialogs = new ArrayList<DialogFragment>();
    private boolean showDialogsOnResume;
    private boolean finishRequested;
    private boolean stateSaved;
    private int modalUiVisibility;

    /** Layouts and getString() of the screen use the interface language chosen in the settings. */
    @Override
    protected void attachBaseContext(Context base) {
        PreferencesManager settings = Sure.getAppSettings();
        super.attachBaseContext(settings == null ? base : LocaleContext.wrap(base, settings.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyScreenOrientation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
        if (showDialogsOnResume) {
            showDialogsOnResume = false;
            for (DialogFragment f : hiddenDialogs) {
                Dialog d = f.getDialog();
                if (f.isAdded() && d != null && !d.isShowing())
                    d.show();
            }
            hiddenDialogs.clear();
        }
        // Dialogs parked while this activity was not alive are shown now.
        MessageDialog.showPendingFor(this);
        ProgressDialogFragment.showPendingFor(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No fragment transaction may run until the activity is started again.
        stateSaved = true;
    }

    @Override
    public void finish() {
        finishRequested = true;
        super.finish();
    }

    /**
     * Registers an attached dialog. A fragment may report its attach twice (onAttach(Context)
     * calls onAttach(Activity)), so the registry is a set.
     */
    public void addDialog(DialogFragment f) {
        if (f != null)
            dialogs.add(f);
    }

    public void removeDialog(DialogFragment f) {
        dialogs.remove(f);
        hiddenDialogs.remove(f);
    }

    public void onDialogAttached(DialogFragment f) {
        addDialog(f);
    }

    public void onDialogDetached(DialogFragment f) {
        removeDialog(f);
    }

    /** A copy of the attached dialogs, so the caller may dismiss them while iterating. */
    public Set<DialogFragment> getShownDialogs() {
        return new LinkedHashSet<DialogFragment>(dialogs);
    }

    /**
     * Hides the window of the top dialog while another activity (the barcode scanner) covers this
     * one. The fragment stays attached, so a result written into its views is kept; the window is
     * shown again on resume once setShowDialogsOnResume(true) was called.
     */
    public void closeDialog() {
        DialogFragment top = null;
        for (DialogFragment f : dialogs)
            top = f;
        if (top == null)
            return;
        Dialog d = top.getDialog();
        if (d != null && d.isShowing()) {
            d.hide();
            if (!hiddenDialogs.contains(top))
                hiddenDialogs.add(top);
        }
    }

    /** Called by a dialog just before it starts a barcode scan. */
    public void prepareScan() {
        closeDialog();
    }

    public void setShowDialogsOnResume(boolean show) {
        showDialogsOnResume = show;
    }

    @Override
    public boolean isClosing() {
        return finishRequested || stateSaved || isFinishing() || isDestroyed();
    }

    @Override
    public boolean shouldDismiss() {
        return true;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Object data) {
    }

    /**
     * Called before a blocking dialog (MessageDialog.askYesNo) that is shown outside the dialog
     * registry. Remembers the screen's system UI flags, which such a plain dialog can reset.
     */
    protected void beforeModalDialog() {
        modalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    }

    /** Called when the blocking dialog has closed; restoreUi puts the remembered UI flags back. */
    protected void afterModalDialog(boolean restoreUi) {
        if (restoreUi)
            getWindow().getDecorView().setSystemUiVisibility(modalUiVisibility);
    }

    /** Hook for screens that check the GPS permission. */
    public void checkGps() {
    }

    /** Hook for screens that ask to switch the GPS on. */
    public void showGpsDisabledDialog() {
    }

    /** Screen orientation setting: 0 follows the sensor, 1 portrait, 2 landscape. */
    public void applyScreenOrientation() {
        int mode = Sure.getAppSettings().getScreenOrientation();
        if (mode == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (mode == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void updateState() {
        applyScreenOrientation();
    }
}
