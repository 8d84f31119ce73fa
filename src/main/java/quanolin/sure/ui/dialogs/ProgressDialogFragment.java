/*
 * Wraps a ProgressDialog in a DialogFragment that a background task can show, update and dismiss
 * even while its activity is rotating or inactive. A static map keyed by increasing ids tracks
 * live instances, and a state number records shown (1), state saved (2), dismissal pending (3) or
 * waiting for an active activity (4). Setters store each value and forward it to any live dialog;
 * onSaveInstanceState and onCreateDialog carry the values across recreation, and a restored
 * fragment reattaches to its TaskDialog by id. create starts a fresh registry, and showPendingFor
 * later shows a waiting fragment.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import quanolin.sure.activities.DialogHost;
import quanolin.sure.app.Sure;
import quanolin.sure.utils.TaskDialog;

import java.util.HashMap;
import java.util.Map;

public class ProgressDialogFragment extends DialogFragment {
    private CharSequence title, message;
    private ProgressDialog progressDialog;
    private boolean hideCancelButton, cancelable = true, indeterminate = true, downloadFile;
    private int max, progress, progressStyle;
    private String button;
    /**
     * Source of ids; a restore raises it to at least the restored id so new ids do not reuse it.
     */
    private static int idCounter;
    private int state, id;
    /**
     * Registry of fragments by id, shared by all instances; a restored fragment looks up its
     * predecessor here, and showPendingFor searches it for waiting fragments.
     */
    private static HashMap<Integer, ProgressDialogFragment> instances = new HashMap<Integer, ProgressDialogFragment>();
    private TaskDialog task;
    /**
     * -1 when created without a task; a restore with a non-negative id that no longer finds its
     * task ends the dialog.
     */
    private int taskId;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Canonical class name of the activity it was shown in; showPendingFor only shows it to that
     * same activity class.
     */
    private String activityName;
    /**
     * True when the activity had hidden the navigation bar at show time; the dialog window then
     * copies the activity's system UI flags.
     */
    private boolean hideNavigation;
    /**
     * Set in onAttach and used to build the dialog, since onCreateDialog runs after attach.
     */
    private Activity activity;

    public static void clearInstances(){
        instances.clear();
    }

    private ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    public static ProgressDialogFragment create(TaskDialog task, boolean downloadFile, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Older fragments get taskId 0 instead of their own task's id, so on restore they look up
        // task 0; if none is found they close instead of attaching to a task.
        for(Map.Entry<Integer, ProgressDialogFragment> e : instances.entrySet()){
            ProgressDialogFragment frag = e.getValue();
            frag.taskId = 0; // does a markup in old fragments, to ignore then in future restores
        }
        // The new fragment is not added here; it joins the map when its dialog is built or when it
        // is queued for an inactive activity.
        instances.clear();

        ProgressDialogFragment f = new ProgressDialogFragment();

        f.task = task;
        f.taskId = task == null ? -1 : task.getId();
        // Ids start at 1 and grow with each created fragment.
        f.id = ++ idCounter;
        f.downloadFile = downloadFile;
        f.cancelable = cancelable;
        f.cancelListener = cancelListener;
        return f;
    }

    public static boolean showPendingFor(Activity activity){
        // Only show progress to current activity
        boolean displayed = false;
        String activityName = activity.getClass().getCanonicalName();
        for(Map.Entry<Integer, ProgressDialogFragment> ent: instances.entrySet()){
            // A fragment qualifies only if it is waiting (state 4) and was queued for this
            // activity class or for none.
            if((ent.getValue().activityName != null && ! ent.getValue().activityName.equals(activityName)) || ent.getValue().state != 4){
                continue;
            }
            ProgressDialogFragment f = ent.getValue();
            // The map is emptied before showing; building the dialog puts the shown fragment back
            // with state 1, while other waiting ones are dropped.
            instances.clear();
            f.show(activity.getFragmentManager(), null);
            displayed = true;
            break;
        }
        if(!displayed){
            // With nothing to show, all waiting fragments are discarded as well.
            instances.clear();
        }
        return displayed;
    }

    public Activity getHostActivity(){
        return activity;
    }

    @Override
    public void dismiss() {
        // When shown and attached, the dialog is really dismissed, through the fragment if it
        // still has an activity, else by closing the raw dialog. State becomes 3 either way; in
        // states 0, 2 and 3 that marks a pending dismissal that onResume or onActivityCreated
        // carries out.
        if(state == 1 && getFragmentManager() != null){
            if(getActivity() != null){
                super.dismiss();
            } else if(getDialog() != null){
                getDialog().dismiss();
            }
            instances.remove(id);
        } else if(state == 4){
            instances.remove(id);
            return;
        }
        state = 3;
    }

    public boolean isProgressShowing(){
        if(getProgressDialog() != null){
            return getProgressDialog().isShowing();
        }
        return false;
    }

    public void setButtonResId(int buttonText) {
        setButtonText(Sure.getStringRes(buttonText));
    }

    public void setButtonText(String buttonText) {
        button = buttonText;
        if(getProgressDialog() != null) {
            // The button handler dismisses first, then, only when a listener is set, runs
            // onCancel, which dismisses again and notifies the listener.
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    if(cancelListener != null){
                        onCancel(progressDialog);
                    }
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            });
        }

    }

    public void setCancelableAndHideCancel(boolean cancelable, boolean hideCancel) {
        this.cancelable = cancelable;
        hideCancelButton = hideCancel;
        if(getProgressDialog() != null) {
            getProgressDialog().setCancelable(cancelable);
            setCancelable(cancelable);
            // If the button is not available, only the stored flags change, and onCreateDialog
            // reads them when building a new dialog.
            Button b = this.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(hideCancel){
                if(b == null){
                    return;
                }
                b.setVisibility(View.GONE);
            } else {
                if(b == null){
                    return;
                }
                b.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each numbered setter keeps its value for rebuilding after recreation and forwards it to the
     * live dialog if there is one.
     */
    public void setIndeterminate2(boolean on) {
        indeterminate = on;
        if(getProgressDialog() != null) {
            getProgressDialog().setIndeterminate(on);
        }
    }

    public void setMax2(int max) {
        this.max = max;
        if(getProgressDialog() != null) {
            getProgressDialog().setMax(max);
        }
    }

    public void setMessage2(CharSequence message) {
        this.message = message;
        if(getProgressDialog() != null) {
            getProgressDialog().setMessage(message);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setProgress2(int value) {
        progress = value;
        if(getProgressDialog() != null) {
            getProgressDialog().setProgress(progress);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dismissal requested while no dialog could be closed, or decided during the restore in
        // onCreateDialog, is carried out here.
        if(state == 3){
            super.dismiss();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Hosts implementing DialogHost are told of each attach and detach.
        if(activity instanceof DialogHost){
            ((DialogHost)activity).onDialogAttached(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        if(cancelListener != null){
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation every field comes from the bundle written by onSaveInstanceState, and the
        // raised idCounter keeps later ids unique.
        if(savedInstanceState != null){
            id = savedInstanceState.getInt("id");
            if(idCounter < id)
                idCounter = id;
            activityName = savedInstanceState.getString("activityName");
            title = savedInstanceState.getCharSequence("title");
            message = savedInstanceState.getCharSequence("message");
            cancelable = savedInstanceState.getBoolean("cancelable");
            hideCancelButton = savedInstanceState.getBoolean("hideCancelButton");
            indeterminate = savedInstanceState.getBoolean("indeterminate");
            downloadFile = savedInstanceState.getBoolean("downloadFile");
            max = savedInstanceState.getInt("max");
            progress = savedInstanceState.getInt("progress");
            progressStyle = savedInstanceState.getInt("progressStyle");
            button = savedInstanceState.getString("button");
            taskId = savedInstanceState.getInt("taskId");
            hideNavigation = savedInstanceState.getBoolean("hideNavigation");
            if(taskId >= 0) {
                task = TaskDialog.getById(taskId);
            }
            // A live task supplies the current values and gets this new fragment as its dialog, so
            // its later updates reach the rebuilt dialog.
            if(task != null){
                task.setDialog(this);
                message = task.getMessage();
                indeterminate = task.isFinished();
                max = task.getPercent();
                progress = task.getProgress();
                cancelListener = task.getCancelListener();
            }
            ProgressDialogFragment prev = instances.get(id);
            // The restored dialog closes at once if its predecessor had a pending dismissal or its
            // task is gone: the old dialog is dismissed, the id leaves the map, and an empty
            // Dialog with state 3 is returned for onActivityCreated to dismiss.
            if((prev != null && prev.state == 3) || (taskId >= 0 && task == null)){
                if(prev != null && prev.progressDialog != null){
                    prev.progressDialog.dismiss();
                }
                instances.remove(id);
                state = 3;
                return new Dialog(this.activity);
            }
        }

        // Built from the stored fields, so setters called before show take effect here.
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCancelable(cancelable);
        // Touches outside never cancel it, even when the dialog is cancelable.
        progressDialog.setCanceledOnTouchOutside(false);
        setCancelable(cancelable);
        if(title != null){
            progressDialog.setMessage(title);
        }
        if(message != null){
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage(" ");
        }
        progressDialog.setMax(max);
        progressDialog.setProgress(progress);
        progressDialog.setProgressStyle(progressStyle);
        if (button != null) {
            // This handler does not call dismiss itself: it relies on onCancel when a listener
            // exists, and otherwise only closes the dialog window.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        onCancel(progressDialog);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            if (hideCancelButton) {
                Button b = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (b != null) {
                    b.setVisibility(View.GONE);
                }
            }
        }
        // A dismissal requested before the dialog was built keeps state 3 and stays out of the
        // map, so onActivityCreated closes it.
        if(state != 3) {
            state = 1;
            instances.put(id, this);
        }
        if(hideNavigation){
            // With hidden navigation, a restored dialog is shown now and copies the activity's
            // system UI flags before it becomes focusable. A new one starts not focusable until
            // showWithTag copies the flags and clears that flag, so showing it does not bring the
            // navigation bar back.
            if(savedInstanceState != null){
                progressDialog.show();
                progressDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
        return progressDialog;
    }
    
    @Override
    public void onDetach() {
        if(this.activity instanceof DialogHost){
            ((DialogHost)activity).onDialogDetached(this);
        }
        // The map entry is kept across rotation so the restored fragment can find it, and is
        // removed only when the activity is finishing and the entry still points to this fragment.
        if(activity != null && activity.isFinishing() && instances.get(id) == this)
            instances.remove(id);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // State 2 returns to shown. A pending dismissal (3) is performed now that the fragment is
        // resumed, after resetting to 1 so dismiss takes the real path.
        if(state == 2){
            state = 1;
        } else if(state == 3){
            state = 1;
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("id", id);
        outState.putString("activityName", activityName);
        outState.putCharSequence("title", title);
        outState.putCharSequence("message", message);
        outState.putBoolean("hideCancelButton", hideCancelButton);
        outState.putBoolean("cancelable", cancelable);
        outState.putBoolean("indeterminate", indeterminate);
        outState.putBoolean("downloadFile", downloadFile);
        outState.putInt("max", max);
        outState.putInt("progress", progress);
        outState.putInt("progressStyle", progressStyle);
        outState.putString("button", button);
        outState.putInt("taskId", taskId);
        outState.putBoolean("hideNavigation", hideNavigation);
        // Until onResume, dismiss only marks state 3, since a fragment may not be dismissed after
        // its state is saved.
        state = 2;
    }

    public void setProgressStyle2(int style) {
        progressStyle = style;
        if(getProgressDialog() != null) {
            getProgressDialog().setProgressStyle(progressStyle);
        }
    }

    public void showProgress() {
        // Only a shown fragment with a built dialog is shown again; in other states this does
        // nothing.
        if(state == 1 && progressDialog != null) {
            progressDialog.show();
        }
    }

    public void showIn(Activity activity) {
        showWithTag(activity, null);
    }

    public void showWithTag(Activity activity, String tag) {
        if(activity != null) {
            activityName = activity.getClass().getCanonicalName();
        }
        // If the activity is not active, the fragment is queued with state 4 for showPendingFor
        // instead of being shown.
        if(!Sure.isActivityActive(activity)){
            state = 4;
            instances.put(id, this);
            return;
        }
        show(activity.getFragmentManager(), tag);
        // Read after show, from the activity's decor view.
        hideNavigation = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        if(hideNavigation){
            // The ui is hidden, so get the dialog window's decor view's system ui visibility setting from the "parent"
            getFragmentManager().executePendingTransactions();
            getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

}
