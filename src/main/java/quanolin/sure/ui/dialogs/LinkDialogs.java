package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import common.app.callbacks.ActionCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

/**
 * Small plain AlertDialogs: the About box, whose web addresses, e-mail addresses and phone
 * numbers are clickable, and a yes/no confirmation with callbacks.
 */
public class LinkDialogs {

    public LinkDialogs() {
    }

    /**
     * Shows the app label, the version and the administrator's contact; links in the text open
     * the matching app.
     */
    public static void showAboutLinks(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append(Sure.getAppLabel()).append('\n');
        text.append(Sure.getVersionString());
        String name = Sure.getAppSettings().getAdminName();
        String email = Sure.getAppSettings().getAdminEmail();
        String phone = Sure.getAppSettings().getAdminMobile();
        if ((name != null && name.length() > 0) || Sure.isValidEmail(email) || Sure.isValidPhoneNumber(phone)) {
            text.append("\n\n").append(activity.getString(R.string.contact_admin)).append(':');
            if (name != null && name.length() > 0)
                text.append('\n').append(name);
            if (Sure.isValidEmail(email))
                text.append('\n').append(email);
            if (Sure.isValidPhoneNumber(phone))
                text.append('\n').append(phone);
        }

        SpannableString message = new SpannableString(text);
        Linkify.addLinks(message, Linkify.ALL);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setIcon(Sure.getAppIcon())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
        // The message view exists only after show(); it must move through the links to make
        // them clickable.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null)
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Asks a yes/no question. onYes runs after Yes; onNo (may be null) after No or a cancel.
     */
    public void showConfirmDialog(Activity activity, String title, String message, final ActionCallback onYes, final ActionCallback onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onYes != null)
                            onYes.onAction();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onNo != null)
                            onNo.onAction();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onNo != null)
                            onNo.onAction();
                    }
                });
        builder.create().show();
    }
}
