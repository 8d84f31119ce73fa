/*
 * Builds, shows and restores app dialogs as a DialogFragment, and also offers static helpers that
 * show plain AlertDialogs directly. Factory methods fill fields on a new instance, and showWithTag
 * either shows it or parks it in the static activeDialogs map until showPendingFor finds an active
 * activity. onCreateDialog picks one of three forms: an AlertDialog with up to three buttons, a
 * circular message view, or a ProgressDialog with a countdown. Each outcome goes through
 * notifyResult, which dismisses and reports the result to the attached activity as a
 * ResultListener. The state field, the id key and the saved Bundle let a dismissal made while the
 * fragment was not shown take effect when it is recreated.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultListener;

import quanolin.sure.activities.DialogHost;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.TypefaceUtil;
import quanolin.sure.utils.ViewClickListener;

import java.util.HashMap;
import java.util.Map;

public class MessageDialog extends DialogFragment {

    /*
	 * ResultListener needs to be implemented by the activity that shows the dialog with a non-zero requestCode.
	 */
    public interface ResultListener {
        void onDialogResult(int requestCode, int resultCode, Object data);

        boolean shouldDismiss();
    }

    /**
     * Maps each dialog's id to the instance that is shown or waiting for its activity; being
     * static, it outlives fragment recreation, so a restored fragment can look up its predecessor
     * by the saved id.
     */
    private static HashMap<Integer, MessageDialog> activeDialogs = new HashMap<Integer, MessageDialog>();
    /**
     * Counter behind the ids handed out by newInstance; onCreateDialog raises it to any restored
     * id so new dialogs never reuse one.
     */
    static private int lastId;
    private int id;
    /**
     * Canonical class name of the activity the dialog was shown from, matched by showPendingFor.
     */
    private String activityName;
    private int requestCode;
    private CharSequence title;
    private CharSequence message, message2;
    /**
     * Selects the text of a two-message dialog: 2 shows message2, and any other value shows
     * message.
     */
    private int curMessage;
    /**
     * Slot 0 becomes the positive button, slot 1 the negative and slot 2 the neutral; null slots
     * and slots past index 2 get no button.
     */
    private CharSequence[] buttons = new String[3];
    private boolean cancelable = true;
    private boolean cancelableOnTouchOutside = false;
    private boolean bigButtons, bigTitle;
    private CharSequence[] choices;
    private int selectedItem;
    /**
     * Single static answer slot for askYesNo, shared by every call.
     */
    private static boolean confirmed;
    /**
     * The value 1 means no custom background; any other value inflates the dialog_message layout
     * tinted with this color.
     */
    private int backgroundColor = 1;
    private Dialog dialog;
    private boolean isCircle;
    private Activity activity;
    /**
     * Picks the circle background: 2 selects the warning drawable, any other value the success
     * drawable.
     */
    private int alertType;
    // 1 shown, 2 state saved, 3 dismissed while not shown, 4 waiting for its activity
    private int state;
    private Thread countdownThread;
    private String tag;
    /**
     * Seconds left before the countdown reports expiry; decremented in place, so a saved state
     * carries the remaining time rather than the starting one.
     */
    private int timeout;
    private boolean showTimeout;
    private TextView counterView;
    private boolean hideNavigation;
    /**
     * One slot shared by all dialogs; newInstance clears it, so withPendingResult must be called
     * after the factory, and notifyResult hands it to whichever dialog reports next.
     */
    private static Object pendingResult = null;

    // for blocking dialogs
    private static int lastClickedButton;

    /**
     * Uses the caller's array as-is, so only its first three captions can become buttons, and the
     * dialog cannot be cancelled.
     */
    public static MessageDialog createCustomButtons(int requestCode, CharSequence message, String[] buttons, int backgroundColor) {
        MessageDialog dialog = newInstance();
        dialog.message = message;
        dialog.requestCode = requestCode;
        dialog.cancelable = false;
        dialog.buttons = buttons;
        dialog.backgroundColor = backgroundColor;
        return dialog;
    }

    /**
     * Resolves each resource id to a string first; a positive press then reports the chosen index
     * plus one.
     */
    public static MessageDialog createSingleChoiceRes(int requestCode, int titleId, int[] choices, int initialSelection, boolean bigTitle) {
        String[] arr = new String[choices.length];
        for (int i = 0; i < choices.length; i++)
            arr[i] = Sure.getStringRes(choices[i]);
        return createChoiceDialog(requestCode, Sure.getStringRes(titleId), arr, initialSelection, bigTitle);
    }

    public static MessageDialog createSingleChoice(int requestCode, int titleId, String[] choices, int initialSelection, boolean bigTitle) {
        return createChoiceDialog(requestCode, Sure.getStringRes(titleId), choices, initialSelection, bigTitle);
    }

    /**
     * OK reports selectedItem + 1, so picking the first entry gives 1 and leaves 0 for a cancel;
     * Cancel reports BUTTON_NEGATIVE.
     */
    public static MessageDialog createChoiceDialog(int requestCode, CharSequence title, CharSequence[] choices, int initialSelection, boolean bigTitle) {
        MessageDialog dialog = newInstance();
        dialog.title = title;
        dialog.bigTitle = bigTitle;
        dialog.requestCode = requestCode;
        dialog.cancelable = true;
        dialog.buttons[0] = Sure.getStringRes(R.string.ok);
        dialog.buttons[1] = Sure.getStringRes(R.string.cancel);
        dialog.choices = choices;
        dialog.selectedItem = initialSelection;
        return dialog;
    }

    /**
     * Request code 0 means notifyResult never calls back, so the activity needs no ResultListener.
     */
    public static MessageDialog createMessage(int message) {
        return createMessageWithTitle(0, Sure.getStringRes(message));
    }

    public static MessageDialog createMessageWithCode(int requestCode, int message) {
        return createMessageWithTitle(requestCode, Sure.getStringRes(message));
    }

    public static MessageDialog createMessageWithTitle(int requestCode, CharSequence message) {
        MessageDialog dialog = newInstance();
        dialog.message = message;
        dialog.requestCode = requestCode;
        dialog.buttons[0] = Sure.getStringRes(R.string.ok);
        return dialog;
    }

    public static MessageDialog createMessageText(CharSequence message) {
        return createMessageWithTitle(0, message);
    }

    public static void showMessage(Activity context, int message) {
        MessageDialog.createMessage(message).showFrom(context);
    }

    public static void showMessageText(Activity context, String message) {
        MessageDialog.createMessageText(message).showFrom(context);
    }

    /**
     * Unlike the fragment factories, the helpers below use an AlertDialog that is not kept across
     * activity recreation.
     */
    public static void showAlertRes(final Context ctx, int alertMessageId, final ActionCallback pCallback) {
        showAlert(ctx, ctx.getString(alertMessageId), pCallback);
    }

    public static void showAlert(final Context ctx, String alertMessage, final ActionCallback pCallback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setMessage(alertMessage)
                .setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The callback runs after the dialog is dismissed, and only when one was given.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.dismiss();
                        if (pCallback != null) {
                            pCallback.perform();
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * A circular, uncancellable message that closes on an outside touch; iconId only chooses the
     * background drawable, with 2 meaning warning.
     */
    public static MessageDialog createCountdown(int requestCode, CharSequence message, int iconId) {
        MessageDialog dialog = newInstance();
        dialog.message = message;
        dialog.requestCode = requestCode;
        dialog.cancelable = false;
        dialog.cancelableOnTouchOutside = true;
        dialog.isCircle = true;
        dialog.alertType = iconId;
        return dialog;
    }

    /**
     * Yes and No report positive and negative; the third button switches between message and
     * message2 instead of closing.
     */
    public static MessageDialog createYesNoView(int requestCode, CharSequence message, CharSequence message2, CharSequence title) {
        MessageDialog dialog = newInstance();
        dialog.requestCode = requestCode;
        dialog.title = title;
        dialog.message = message;
        dialog.message2 = message2;
        dialog.cancelable = false;
        dialog.buttons[0] = Sure.getStringRes(R.string.yes);
        dialog.buttons[1] = Sure.getStringRes(R.string.no);
        dialog.buttons[2] = Sure.getStringRes(R.string.view);
        return dialog;
    }

    public static int showBlockingChoiceRes(Context ctx, String caption, String message, int[] buttonCaptions) {
        String[] arr = new String[buttonCaptions.length];
        for (int i = 0; i < buttonCaptions.length; i++)
            arr[i] = Sure.getStringResOrNull(buttonCaptions[i]);
        return showBlockingChoice(ctx, caption, message, arr);
    }

    // blocks the running thread and shows up to three buttons from the array
    public static int showBlockingChoice(Context ctx, String caption, String message, String[] buttonCaptions) {
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(caption);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        // A null caption skips its button, so a missing slot can never be reported.
        if (buttonCaptions.length > 0 && buttonCaptions[0] != null) {
            dialog.setPositiveButton(buttonCaptions[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    lastClickedButton = 0;
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            });
        }
        if (buttonCaptions.length > 1 && buttonCaptions[1] != null) {
            dialog.setNeutralButton(buttonCaptions[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    lastClickedButton = 1;
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            });
        }
        if (buttonCaptions.length > 2 && buttonCaptions[2] != null) {
            dialog.setNegativeButton(buttonCaptions[2], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    lastClickedButton = 2;
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            });
        }
        dialog.show();

        try {
            // Runs a nested message loop on this thread until a click's message reaches
            // handleMessage and its exception lands in the catch; the method then returns the
            // static index.
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return lastClickedButton;
    }

    public static MessageDialog createYesNoRes(int requestCode, int message) {
        return MessageDialog.createYesNo(requestCode, Sure.getStringRes(message));
    }

    public static MessageDialog createYesNo(int requestCode, CharSequence message) {
        MessageDialog dialog = newInstance();
        dialog.message = message;
        dialog.requestCode = requestCode;
        dialog.cancelable = false;
        dialog.buttons[0] = Sure.getStringRes(R.string.yes);
        dialog.buttons[1] = Sure.getStringRes(R.string.no);
        return dialog;
    }

    /**
     * Drops every tracked dialog, including ones still waiting for an activity, without dismissing
     * any of them.
     */
    public static void clearAll() {
        activeDialogs.clear();
    }

    /**
     * Only a trimmed entry whose token equals secretHash calls onSuccess, with code 1. A mismatch
     * is refused like a cancel: onFailure (also the dialog's cancel callback) runs.
     */
    public static void showTextFieldDialog(Activity parent, int labelRes, final String secretHash, boolean cancelable, final ResultCallback onSuccess, final ResultCallback onFailure) {
        ViewResultListener listener = new ViewResultListener() {
            @Override
            public void onViewResult(Activity parent, View v) {
                EditText field = (EditText) v;
                String text = field.getText().toString().trim();
                String token = Sure.makeSecretToken(text);
                // The trimmed text is turned into a token by Sure.makeSecretToken before
                // comparing, so secretHash must be in that token form.
                if (token.equals(secretHash)) {
                    onSuccess.onResult(parent, 1, "");
                } else {
                    onFailure.onResult(parent, 0, null);
                }
            }
        };
        // A password-type input, so the typed text is masked.
        TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, 1);
        dlg.setTitle(labelRes);
        dlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dlg.setViewListener(listener, onFailure);
        dlg.showInActivity(parent);
    }

    /**
     * Same nested-loop technique as showBlockingChoice; Yes sets the static flag to true, No to
     * false.
     */
    public static boolean askYesNo(Context ctx, String caption, String message) {
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(caption);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                confirmed = true;
                resultHandler.sendMessage(resultHandler.obtainMessage());
            }
        });
        dialog.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                confirmed = false;
                resultHandler.sendMessage(resultHandler.obtainMessage());
            }
        });
        dialog.show();

        try {
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return confirmed;
    }

    /**
     * Clearing pendingResult here drops any result left over from an earlier dialog.
     */
    private static MessageDialog newInstance() {
        pendingResult = null;
        MessageDialog dialog = new MessageDialog();
        // Example: with lastId at 7 the new dialog gets id 8.
        dialog.id = ++lastId;
        return dialog;
    }

    /**
     * Takes the pending object before dismiss so the same value is not handed to another dialog
     * later. A non-zero requestCode requires the attached activity to implement ResultListener,
     * otherwise the cast throws.
     */
    synchronized private void notifyResult(DialogInterface arg0, int type) {
        Object obj = pendingResult;
        pendingResult = null;
        dismiss();
        if (requestCode != 0)
            ((ResultListener) activity).onDialogResult(requestCode, type, obj);
    }

    /**
     * Nulling the field is what tells the countdown's final step not to report expiry.
     */
    synchronized private void stopCountdown() {
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
    }

    /**
     * Lets each button wrap to four lines, then sizes all present buttons to the tallest once
     * layout has run. Example: heights 96 and 144 with no neutral button both become 144.
     */
    @SuppressLint("NewApi")
    public static void fixButtonHeights(final AlertDialog dialog) {
        final Button[] targets = new Button[]{
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        };

        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null)
                targets[i].setMaxLines(4);
        }

        // Full width leaves more room per button before captions wrap.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewTreeObserver vto = dialog.getWindow().getDecorView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call so the heights are fixed only once;
                // older platforms only have the deprecated removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    dialog.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    dialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int height = 0;
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null) {
                        height = Math.max(height, targets[i].getHeight());
                    }
                }

                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null) {
                        targets[i].setHeight(height);
                    }
                }
            }
        });
    }

    /**
     * Shows at most one parked dialog per call: the first one in state 4 whose activity name is
     * unset or matches this activity's class. It returns true when one was shown.
     */
    public static boolean showPendingFor(Activity ctx) {
        String name = ctx.getClass().getCanonicalName();
        for (Map.Entry<Integer, MessageDialog> d : activeDialogs.entrySet()) {
            if (d.getValue().activityName != null && !d.getValue().activityName.equals(name))
                continue;
            if (d.getValue().state==4) {
                d.getValue().show(ctx.getFragmentManager(), d.getValue().tag);
                return true;
            }
        };
        return false;
    }

    /**
     * Each caption is resolved with Sure.getStringResOrNull; any that comes back null gets no
     * button.
     */
    public static MessageDialog createListRes(int requestCode, CharSequence caption, int[] buttonCaptions, boolean cancelable) {
        String[] arr = new String[buttonCaptions.length];
        for (int i = 0; i < buttonCaptions.length; i++)
            arr[i] = Sure.getStringResOrNull(buttonCaptions[i]);
        return createList(requestCode, caption, arr, cancelable);
    }

    public static MessageDialog createList(int requestCode, CharSequence caption, String[] buttonCaptions, boolean cancelable) {
        MessageDialog dialog = newInstance();
        dialog.message = caption;
        dialog.requestCode = requestCode;
        dialog.cancelable = cancelable;
        dialog.buttons = buttonCaptions;
        return dialog;
    }

    public static MessageDialog createPairRes(int requestCode, int caption, int button1Caption, int button2Caption, boolean cancelable) {
        return createPair(requestCode, Sure.getStringRes(caption), Sure.getStringResOrNull(button1Caption), Sure.getStringResOrNull(button2Caption), cancelable);
    }

    public static MessageDialog createPair(int requestCode, CharSequence caption, String button1Caption, String button2Caption, boolean cancelable) {
        MessageDialog dialog = newInstance();
        dialog.message = caption;
        dialog.requestCode = requestCode;
        dialog.cancelable = cancelable;
        dialog.buttons[0] = button1Caption;
        dialog.buttons[1] = button2Caption;
        return dialog;
    }

    public static MessageDialog createTripleRes(int requestCode, CharSequence caption, int button1Caption, int button2Caption, int button3Caption, boolean cancelable) {
        return createTriple(requestCode, caption, Sure.getStringResOrNull(button1Caption), Sure.getStringResOrNull(button2Caption), Sure.getStringResOrNull(button3Caption), cancelable);
    }

    /**
     * The third caption goes to slot 1 (negative) and the second to slot 2 (neutral). Big buttons
     * make onCreateDialog show the dialog early and level the button heights.
     */
    public static MessageDialog createTriple(int requestCode, CharSequence caption, String button1Caption, String button2Caption, String button3Caption, boolean cancelable) {
        MessageDialog dialog = newInstance();
        dialog.message = caption;
        dialog.requestCode = requestCode;
        dialog.cancelable = cancelable;
        dialog.buttons[0] = button1Caption;
        dialog.buttons[1] = button3Caption;
        dialog.buttons[2] = button2Caption;
        dialog.bigButtons = true;
        return dialog;
    }

    public static MessageDialog createOkWithTitle(int requestCode, CharSequence title, CharSequence message, int backgroundColor) {
        MessageDialog dialog = newInstance();
        dialog.requestCode = requestCode;
        dialog.title = title;
        dialog.message = message;
        dialog.cancelable = false;
        dialog.buttons[0] = Sure.getStringRes(R.string.ok);
        dialog.backgroundColor = backgroundColor;
        return dialog;
    }

    public static MessageDialog createButtonsRes(int requestCode, CharSequence message, int[] buttonCaptions, int backgroundColor) {
        String[] arr = new String[buttonCaptions.length];
        for (int i = 0; i < buttonCaptions.length; i++)
            arr[i] = Sure.getStringResOrNull(buttonCaptions[i]);
        return createCustomButtons(requestCode, message, arr, backgroundColor);
    }

    public void setBigButtons(boolean big) {
        bigButtons = big;
    }

    public void setSecondButton(int resid) {
        buttons[1] = Sure.getStringResOrNull(resid);
    }

    public void setThirdButton(int resid) {
        buttons[2] = Sure.getStringResOrNull(resid);
    }

    /**
     * Must follow the factory call, because newInstance clears the shared slot.
     */
    public MessageDialog withPendingResult(Object obj) {
        pendingResult = obj;
        return this;
    }

    public void setFirstButton(int resid) {
        buttons[0] = Sure.getStringResOrNull(resid);
    }

    @Override
    synchronized public void dismiss() {
        stopCountdown();
        if (state == 1 && getFragmentManager() != null) {
            // When the fragment is detached but its Dialog still exists, the window is closed
            // directly.
            if (getActivity() != null)
                super.dismiss();
            else if (getDialog() != null)
                getDialog().dismiss();
            activeDialogs.remove(id);
        } else if (state == 4) {
            activeDialogs.remove(id);
        } else {
            // not shown right now, the recreated dialog closes itself
            state = 3;
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Any time above 0 makes onCreateDialog start a one-second countdown that reports -100 when it
     * expires; showTimeout controls the counter text in the circle layout.
     */
    public MessageDialog setTimeout(int time, boolean showTimeout) {
        this.timeout = time;
        this.showTimeout = showTimeout;
        return this;
    }

    public void showFrom(Activity activity) {
        showWithTag(activity, null);
    }

    /**
     * When Sure.isActivityActive reports the activity inactive, the dialog is parked in state 4
     * with its tag until showPendingFor shows it.
     */
    public void showWithTag(Activity activity, String tag) {
        if (activity != null) {
            activityName = activity.getClass().getCanonicalName();
        }

        if (!Sure.isActivityActive(activity)) {
            state = 4;
            this.tag = tag;
            activeDialogs.put(id, this);
            return;
        }
        this.show(activity.getFragmentManager(), tag);
        // Copies whether the activity hides its navigation bar. The pending transaction is run at
        // once so onCreateDialog has created the dialog, with its window unfocusable. Only after
        // the activity's system UI flags are applied to that window is focus allowed again.
        hideNavigation = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        if (hideNavigation) {
            getFragmentManager().executePendingTransactions();
            getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window w = getDialog().getWindow();
        if (w != null) {
            // The window's existing callback is wrapped together with the activity.
            WindowCallbackWrapper wrapper = new WindowCallbackWrapper(w.getCallback(), getActivity());
            w.setCallback(wrapper);
        }

        // Closes a dialog that was marked dismissed before it could be shown.
        if (state == 3)
            super.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for building dialogs and as the ResultListener target in
        // notifyResult.
        this.activity = activity;
        if (activity instanceof DialogHost) {
            ((DialogHost) activity).onDialogAttached(this);
        }
    }

    @Override
    synchronized public void onCancel(DialogInterface arg0) {
        // A cancel reports result 0.
        notifyResult(arg0, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every field written by onSaveInstanceState is read back here, so a field added to one
        // must be added to the other.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            if (lastId < id)
                lastId = id;
            activityName = savedInstanceState.getString("activityName");
            requestCode = savedInstanceState.getInt("requestCode");
            title = savedInstanceState.getCharSequence("title");
            message = savedInstanceState.getCharSequence("message");
            message2 = savedInstanceState.getCharSequence("message2");
            curMessage = savedInstanceState.getInt("curMessage");
            buttons = savedInstanceState.getCharSequenceArray("buttons");
            cancelable = savedInstanceState.getBoolean("cancelable");
            cancelableOnTouchOutside = savedInstanceState.getBoolean("cancelableOnTouchOutside");
            bigButtons = savedInstanceState.getBoolean("bigButtons");
            bigTitle = savedInstanceState.getBoolean("bigTitle");
            choices = savedInstanceState.getCharSequenceArray("choices");
            selectedItem = savedInstanceState.getInt("selectedItem");
            backgroundColor = savedInstanceState.getInt("backgroundColor");
            isCircle = savedInstanceState.getBoolean("isCircle");
            alertType = savedInstanceState.getInt("alertType");
            timeout = savedInstanceState.getInt("timeout");
            showTimeout = savedInstanceState.getBoolean("showTimeout");
            hideNavigation = savedInstanceState.getBoolean("hideNavigation");

            // a dialog dismissed while its state was saved is not shown again
            MessageDialog dlg = activeDialogs.get(id);
            if (dlg != null && dlg.state == 3) {
                super.dismiss();
                activeDialogs.remove(id);
                return new Dialog(activity);
            }
        }

        boolean createCustomDlg = true;

        // A circle or a countdown replaces the standard AlertDialog.
        if (isCircle) createCustomDlg = false;
        if (timeout > 0) createCustomDlg = false;

        if (createCustomDlg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            if (backgroundColor != 1) {
                View view = inflater.inflate(R.layout.dialog_message, null);
                ((TextView) view.findViewById(R.id.text)).setText(message);
                ((LinearLayout) view.findViewById(R.id.dlg_layout)).setBackgroundColor(backgroundColor);
                builder.setView(view);
            } else if (message2 != null) {
                // Keeps whichever message was on screen when the state was saved.
                builder.setMessage(curMessage == 2 ? message2 : message);
            } else if (message != null) {
                builder.setMessage(message);
            }

            if (title != null && title.length() > 0) {
                if (bigTitle) {
                    TextView tv = new TextView(activity);
                    // The tablet style is chosen when Sure.isDesktopInterface reports true; up to
                    // four lines keep a long title visible.
                    tv.setTextAppearance(activity, Sure.isDesktopInterface() ? R.style.TextHeaderCustom_tablet : R.style.TextHeaderCustom);
                    tv.setMaxLines(4);
                    tv.setText(title);
                    builder.setCustomTitle(tv);
                } else {
                    builder.setTitle(title);
                }
            }

            if (choices != null) {
                // A tap only records the index; the result is sent when OK is pressed.
                builder.setSingleChoiceItems(choices, selectedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedItem = which;
                    }
                });
            }
            if (buttons.length > 0 && buttons[0] != null)
                builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        notifyResult(dialog, choices != null ? selectedItem + 1 : DialogInterface.BUTTON_POSITIVE);
                    }
                });
            if (buttons.length > 1 && buttons[1] != null)
                builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        notifyResult(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            if (buttons.length > 2 && buttons[2] != null)
                builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        if (message2 != null) {
                            if (MessageDialog.this.dialog instanceof AlertDialog) {
                                // Toggles the shown text: curMessage 0 or 1 becomes 2 (message2),
                                // and 2 becomes 1 (message).
                                curMessage = curMessage == 2 ? 1 : 2;
                                ((AlertDialog) MessageDialog.this.dialog).setMessage(curMessage == 2 ? message2 : message);
                            }
                        } else {
                            // Without a second message the neutral button reports BUTTON_NEUTRAL
                            // like any other result.
                            notifyResult(MessageDialog.this.dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    }
                }

                );

            dialog = builder.create();

        } else if (isCircle) {
            Dialog dl = new Dialog(activity);
            dl.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dl.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dl.setContentView(R.layout.custom_dialog);
            // The window is a square half the display height on a side. The text size is fitted to
            // that height minus 20 dp of margin.
            int height = Sure.getDisplayHeightForOrientation() / 2;
            dl.getWindow().setLayout(height, height);
            counterView = (TextView) dl.findViewById(R.id.textCounter);
            TextView tv = (TextView) dl.findViewById(R.id.text1);
            tv.setTypeface(TypefaceUtil.getDefaultTypeface(activity));
            float textSize = Sure.getMaxTextSize(message.toString(), height - Sure.dpToPx(20), TypefaceUtil.getDefaultTypeface(activity));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setText(message);
            RelativeLayout layout = (RelativeLayout) dl.findViewById(R.id.layout);
            layout.setBackground(Sure.getDrawableRes(alertType == 2 ? R.drawable.circular_warning : R.drawable.circular_success));
            layout.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    // A tap on the circle reports -1, the same value as BUTTON_POSITIVE.
                    notifyResult(dialog, -1);
                }
            });
            dialog = dl;
        } else if (timeout > 0) {
            // A countdown without the circle shows an indeterminate ProgressDialog, with only the
            // first button caption used.
            ProgressDialog pd = new ProgressDialog(activity);
            pd.setIndeterminate(true);
            pd.setMessage(message);
            if (buttons[0] != null)
                pd.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        notifyResult(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            dialog = pd;
        }
        // A circle with a timeout shows the counter only when showTimeout is set; without a
        // timeout the counter stays hidden.
        if (timeout > 0) {
            if (counterView != null) counterView.setVisibility(showTimeout ? View.VISIBLE : View.GONE);
            countdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Example: a timeout of 3 shows 3, 2 and 1, one second apart, then posts
                        // the expiry about three seconds after starting.
                        while (timeout > 0) {
                            if (counterView != null && showTimeout)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        counterView.setText(String.valueOf(timeout));
                                    }
                                });
                            Thread.sleep(1000L);
                            timeout--;
                        }
                        // stopCountdown() nulls countdownThread, so after an interrupt or
                        // dismissal the expiry result is not sent. The check and notifyResult
                        // run on the UI thread under the same lock as stopCountdown().
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (MessageDialog.this) {
                                    if (countdownThread != null) {
                                        countdownThread = null;
                                        notifyResult(dialog, -100);
                                    }
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                    }
                }
            });
            countdownThread.start();
        } else {
            if (counterView != null) counterView.setVisibility(View.GONE);
        }
        // A dialog already marked dismissed is neither marked shown nor added to the map.
        if (state != 3) {
            state = 1;
            activeDialogs.put(id, this);
        }
        if (hideNavigation) {
            // On restore there is no showWithTag call, so the dialog is shown here and given the
            // activity's system UI flags. On first creation the window only becomes unfocusable,
            // and showWithTag finishes the job.
            if (savedInstanceState != null) {
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
        // The buttons exist only after show, so the dialog is shown here before their heights can
        // be read.
        if (bigButtons) {
            dialog.show();
            if (dialog instanceof AlertDialog)
                fixButtonHeights((AlertDialog) dialog);
        }
        // Set on both the Dialog and the fragment. The fragment's flag governs cancel, which
        // reaches onCancel as result 0. A dialog that cancels only on outside touch swallows back.
        dialog.setCancelable(cancelable || cancelableOnTouchOutside);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        if (!cancelable && cancelableOnTouchOutside)
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    // Consumes the back key, so such a dialog closes only on an outside touch.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        setCancelable(cancelable || cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDetach() {
        Activity activity = this.activity;
        if (activity instanceof DialogHost) {
            ((DialogHost) activity).onDialogDetached(this);
        }
        // The map entry is kept across a configuration change so the recreated fragment can find
        // it by id, and it is removed only when the activity is finishing and the entry is still
        // this instance.
        if (activity != null && activity.isFinishing() && activeDialogs.get(id) == this)
            activeDialogs.remove(id);
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Any dismissal path, including a cancel, stops the countdown so no expiry result follows.
        stopCountdown();
        super.onDismiss(arg0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // State 2 returns to shown. State 3 is first set to 1 so that dismiss takes its closing
        // branch.
        if (state == 2) state = 1;
        else if (state == 3) {
            state = 1;
            dismiss();
        }
        // replacing the button's own click listener keeps the dialog open while switching messages
        if (message2 != null && dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    curMessage = curMessage == 2 ? 1 : 2;
                    ((AlertDialog) dialog).setMessage(curMessage == 2 ? message2 : message);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("id", id);
        outState.putString("activityName", activityName);
        outState.putInt("requestCode", requestCode);
        outState.putCharSequence("title", title);
        outState.putCharSequence("message", message);
        outState.putCharSequence("message2", message2);
        outState.putInt("curMessage", curMessage);
        outState.putCharSequenceArray("buttons", buttons);
        outState.putBoolean("cancelable", cancelable);
        outState.putBoolean("cancelableOnTouchOutside", cancelableOnTouchOutside);
        outState.putBoolean("bigButtons", bigButtons);
        outState.putBoolean("bigTitle", bigTitle);
        outState.putCharSequenceArray("choices", choices);
        outState.putInt("selectedItem", selectedItem);
        outState.putInt("backgroundColor", backgroundColor);
        outState.putBoolean("isCircle", isCircle);
        outState.putInt("alertType", alertType);
        outState.putInt("timeout", timeout);
        outState.putBoolean("showTimeout", showTimeout);
        outState.putBoolean("hideNavigation", hideNavigation);
        // Marks the state as saved, so a dismiss before onResume only sets state 3 and the close
        // is deferred.
        state = 2;
    }
}
