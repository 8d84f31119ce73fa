/*
 * Runs one ProgressTask at a time, shows its progress in an optional ProgressDialogFragment and
 * reports the end to a TaskCallback. create refuses to make a new instance while another one is
 * active. start registers the instance by id, shows the dialog, attaches itself as the task's
 * listener and executes the task. The listener methods update the cached message and counters and
 * pass them to the dialog. onDone or onCancel then unregister the instance and call the callback,
 * passing the dialog's host activity or null.
 */
package quanolin.sure.utils;

import android.app.Activity;
import android.content.DialogInterface;

import common.app.callbacks.ProgressListener;
import common.app.callbacks.TaskCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;

import java.util.HashMap;

public final class TaskDialog implements ProgressListener, DialogInterface.OnCancelListener
{
	/**
	 * Holds running instances by id; start adds them, onDone or onCancel removes them, and getById
	 * looks them up.
	 */
	private static HashMap<Integer, TaskDialog> instances = new HashMap<Integer, TaskDialog>();
	/**
	 * Non-null from start until the task is done or cancelled; creating a new instance fails
	 * during that time.
	 */
	private static TaskDialog activeInstance;
	private static int nextId;

	private ProgressDialogFragment dialog;
	private final TaskCallback callback;
	private ProgressTask task;
	private int id, percent, progress;
	private CharSequence message;
	private boolean started = false, finished;

	private TaskDialog(boolean indeterminate, boolean withDialog, TaskCallback taskCallback)
	{
		callback = taskCallback;
		// Ids start at 1 and are used up even if the instance is never started.
		id = ++nextId;
		if ( withDialog ) {
			dialog = ProgressDialogFragment.create(this, indeterminate, true, this);
			if ( indeterminate ) {
				setPercent(0);
				setProgress(0);
				dialog.setProgressStyle2(indeterminate ? 1 : 0);
				dialog.setButtonText(Sure.getStringRes(R.string.cancel));
			}
		}
	}

	public static TaskDialog createWithDialog(boolean indeterminate, TaskCallback callback) {
		if ( activeInstance != null )
			return null;
		return new TaskDialog(indeterminate, true, callback);
	}

	public static TaskDialog create(boolean indeterminate, boolean createDialog, TaskCallback callback) {
		if ( activeInstance != null )
			return null;
		return new TaskDialog(indeterminate, createDialog, callback);
	}

	public static TaskDialog getById(int id) {
		return instances.get(id);
	}

	/**
	 * A finished state switches the dialog to indeterminate.
	 */
	private void setFinished(boolean finished) {
		this.finished = finished;
		if (dialog != null)
			dialog.setIndeterminate2(finished);
	}

	/**
	 * The percent value is used as the dialog's maximum, not as a share.
	 */
	private void setPercent(int percent) {
		this.percent = percent;
		if (dialog != null)
			dialog.setMax2(percent);
	}

	private void setMessage(CharSequence message) {
		this.message = message;
		if (dialog != null)
			dialog.setMessage2(message);
	}

	private void setProgress(int progress) {
		this.progress = progress;
		if (dialog != null)
			dialog.setProgress2(progress);
	}

	private void refreshDialog() {
		if (dialog != null && !dialog.isProgressShowing())
			dialog.showProgress();
	}

	@Override
	public void onDone()
	{
		if (dialog != null)
			dialog.dismiss();
		instances.remove(id);
		activeInstance = null;
		callback.onComplete(dialog == null ? null : dialog.getHostActivity(), task);
		task = null;
	}

	@Override
	public void onStart(CharSequence value, int work, int progressType, int initialProgress)
	{
		// A null task means the task has not started or has already ended, so late callbacks are
		// ignored.
		if ( task == null )
			return;

		refreshDialog();
		setMessage(value);
		// Only the first onStart of a phase resets the maximum and the progress; a work value of
		// -1 gives a maximum of 0.
		if ( !started)
		{
			setFinished(false);
			setPercent(work == -1 ? 0 : work);
			setProgress(0);
			started = true;
		}
	}

	@Override
	public void onMessage(CharSequence value)
	{
		if ( task == null )
			return;

		refreshDialog();
		setMessage(value);
		// Closes a started phase by setting maximum 100, progress 0 and indeterminate, so the next
		// onStart opens a new phase.
		if ( started )
		{
			setPercent(100);
			setProgress(0);
			setFinished(true);
			started = false;
		}
	}

	@Override
	public void onProgress(int value, int state)
	{
		if ( task == null )
			return;

		refreshDialog();
		setProgress(value);
	}

	public int getId() { return id; }

	public int getPercent() { return percent; }

	public CharSequence getMessage() { return message; }

	public DialogInterface.OnCancelListener getCancelListener() { return this; }

	public int getProgress() { return progress; }

	public boolean isFinished() { return finished; }

	@Override
    public void onCancel(DialogInterface dialog)
    {
        if (this.dialog != null)
        	this.dialog.dismiss();
    	
        instances.remove(id);
        activeInstance = null;
        
        // Only a task that is still running is cancelled and reported, so a cancel after onDone
        // does not call the callback a second time.
        if ( task != null )
        {
			task.cancel(true);
        	callback.onComplete(this.dialog == null ? null : this.dialog.getHostActivity(), task);
        	task = null;
        }
    }

	public void setDialog(ProgressDialogFragment dialog) {
		this.dialog = dialog;
	}

	public void start(Activity activity, ProgressTask task, boolean modal)
	{
		this.task = task;
		// A modal run uses style 0 and cannot be cancelled by the user.
		if ( modal && dialog != null )
		{
			dialog.setProgressStyle2(0);
			dialog.setCancelable(false);
		}
		// The instance is registered and the listener attached before execute, so callbacks from
		// the task find this instance.
		instances.put(id, this);
		activeInstance = this;
		if (dialog != null && activity != null)
			dialog.showIn(activity);
		this.task.setListener(this);
		this.task.execute();
	}
}
