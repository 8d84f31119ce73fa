/*
 * Fills a dialog with the administrator's contact details, read once from the app settings, and
 * offers buttons to reach the administrator. A text row is hidden when its value is blank. An
 * action button is shown only when the value it needs passes the Sure validity check: the e-mail
 * button for the address, and the SMS and call buttons for the mobile number. Each action button
 * closes the dialog before handing its captured value to the matching Sure helper, and the close
 * button only closes it.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.app.callbacks.ActionCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.ViewClickListener;

/**
 * Shows the administrator's name, e-mail and mobile number (filled by the server sync) with the
 * actions that are valid for them: write an e-mail, send an SMS or place a call.
 */
public class ContactAdminDialog extends SureDialogFragment {

    public ContactAdminDialog() {
        super(R.layout.contact_admin_dialog, false);
        setTitle(R.string.contact_admin);
    }

    /**
     * The values are read once here and captured as finals, so a click uses what the settings held
     * when the dialog was set up, not any later change.
     */
    @Override
    protected void setupContent(final Activity activity, View layout, Bundle state, SureDialogFragment prevDlg) {
        PreferencesManager prefs = Sure.getAppSettings();
        final String name = prefs.getAdminName();
        final String email = prefs.getAdminEmail();
        final String phone = prefs.getAdminMobile();
        final boolean emailValid = Sure.isValidEmail(email);
        final boolean phoneValid = Sure.isValidPhoneNumber(phone);

        bindText((TextView) layout.findViewById(R.id.tv_admin_name), name);
        bindText((TextView) layout.findViewById(R.id.tv_admin_email), email);
        bindText((TextView) layout.findViewById(R.id.tv_admin_phone), phone);

        Button emailButton = (Button) layout.findViewById(R.id.btn_admin_email);
        emailButton.setVisibility(emailValid ? View.VISIBLE : View.GONE);
        emailButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
                Sure.sendEmail(ContactAdminDialog.this.activity, email, Sure.getAppLabel(), null);
            }
        });

        Button smsButton = (Button) layout.findViewById(R.id.btn_admin_sms);
        smsButton.setVisibility(phoneValid ? View.VISIBLE : View.GONE);
        smsButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
                Sure.sendSmsIntent(ContactAdminDialog.this.activity, phone, null);
            }
        });

        Button callButton = (Button) layout.findViewById(R.id.btn_admin_call);
        callButton.setVisibility(phoneValid ? View.VISIBLE : View.GONE);
        callButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // The host activity is read before close() and kept by the callback, so the call
                // uses this reference instead of reading the dialog's field again later.
                final Activity host = ContactAdminDialog.this.activity;
                close();
                Sure.requestCallPhonePermission(host, new ActionCallback() {
                    @Override
                    public void onAction() {
                        Sure.placeCall(Sure.getTelephonyManager(), host, phone);
                    }
                }, null);
            }
        });

        // This button's visibility is never changed here, so it stays as the layout declares it
        // whether or not any contact value is valid.
        Button closeButton = (Button) layout.findViewById(R.id.btn_admin_close);
        closeButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
            }
        });
    }

    /**
     * Null, empty and whitespace-only texts hide the row. For example "  " trims to length 0 and
     * gives GONE, while " x " is shown with its spaces kept.
     */
    private static void bindText(TextView view, String text) {
        if (text == null || text.trim().length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
