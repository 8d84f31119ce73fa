package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.SizeCallback;
import common.app.callbacks.TaskCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.AddressInputDialog;
import quanolin.sure.ui.dialogs.ContactAdminDialog;
import quanolin.sure.ui.dialogs.LinkDialogs;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.ui.dialogs.TextSizeDialog;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.NetworkChecker;
import quanolin.sure.utils.ProgressTask;
import quanolin.sure.utils.TaskDialog;
import quanolin.sure.utils.TemplatesImportTask;
import quanolin.sure.utils.TypefaceUtil;

import java.util.ArrayList;

/**
 * Settings screen. onCreate builds one SettingItem row per preference, and each row reads and
 * writes its value through Sure.getAppSettings(). Rows locked by the settings password ask for it once;
 * one correct entry unlocks every locked row for the rest of this activity instance.
 */
public class Settings extends PermissionResultActivity {

    /**
     * Set to true only when a tracker setting really changes: enabled, schedule, accuracy or
     * timeout. It is static so isRestartTracker can read it without an instance. Each onCreate
     * clears it, then restores it from saved state if there is any.
     */
    static boolean restartTracker;

    private ArrayList<SettingItem> items;
    private SettingsAdapter adapter;
    private Spinner settingsSpinner;

    /**
     * Handles OK on the language confirmation (request code 1), where result is a language code.
     * saveServerAddress stores and applies it as the language, then this screen is recreated so
     * every row is rebuilt. When self is null the preference still changes but nothing restarts.
     */
    private ResultCallback settingsSaver = new ResultCallback() {
        @Override
        public void onResult(Activity self, int id, String result) {
            saveServerAddress(result);
            if (self != null) {
                ((Settings) self).restartActivity();
            }
        }
    };

    /**
     * Read once in onCreate, so a password set while this screen is open only counts from the next
     * open.
     */
    boolean passwordProtected;
    /**
     * Becomes true after the first correct password and is never reset inside this instance; a
     * recreated screen starts again at false.
     */
    boolean passwordVerified;

    public Settings() {
        super();
        items = new ArrayList<>();
    }

    /**
     * Builds three lines joined by CRLF: the login put into the device-id text, the device ID,
     * then "<server label>: <server>". With login ABC and server S, the last line reads "<server
     * label>: S".
     */
    private String buildDeviceInfo() {
        return String.format(Sure.getResString(R.string.email_text_device_id), Sure.getAppSettings().getLogin())
                + "\r\n"
                + Sure.getDeviceId()
                + "\r\n"
                + Sure.getResString(R.string.server)
                + ": " + Sure.getAppSettings().getServer();
    }

    public static boolean isRestartTracker() {
        return restartTracker;
    }

    /**
     * adapter stays null until the end of onCreate, so a callback that arrives earlier does
     * nothing here.
     */
    private void refreshAdapter () {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always reports the click as handled. Ids not listed here are ignored.
     */
    private boolean onDeviceMenuClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_copy:
                copyDeviceId();
                break;
            case R.id.action_send_email:
                sendDeviceEmail();
                break;
            case R.id.action_send_sms:
                sendDeviceSms();
                break;
        }

        return true;
    }

    /**
     * Starts a fresh instance with no saved state, so it reloads every row from the prefs and
     * passwordVerified is false again.
     */
    private void restartActivity() {
        finish();
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    // send by email
    private void sendDeviceEmail() {
        Sure.sendEmail(this, Sure.getAppSettings().getAdminEmail(),
                "Device ID",
                buildDeviceInfo());
    }

    // send by SMS
    private void sendDeviceSms() {
        Sure.sendSms(this, Sure.getAppSettings().getAdminPhone(), buildDeviceInfo());
    }

    /**
     * Needs a connection. When offline it asks through the request-code-2 dialog, whose OK opens
     * network settings, and returns without starting the task.
     */
    private void sendDevBackups() {
        if (!NetworkChecker.isConnected(Settings.this)) {
            MessageDialog.createYesNoRes(2, R.string.not_connected).
                    showFrom(Settings.this);
            return;
        }

        FileLogger.logInfoToFile("Settings", "Sending developers files");
        final TaskDialog task = TaskDialog.createWithDialog(true,
                new TaskCallback() {
                    @Override
                    public void onTaskComplete(Activity context, ProgressTask task) {
                        // With no task there is no result to show, so nothing is displayed.
                        if (task == null)
                            return;
                        if (task.isCancelled()) {
                            Toast.makeText(context,
                                    Sure.getResString(R.string.task_cancelled),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // If get() throws, taskResult stays null and is reported as an error
                        // below.
                        Integer taskResult;
                        try {
                            taskResult = task.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                            taskResult = null;
                        }

                        String title = null;
                        String message;
                        int color;

                        // Only a result of exactly 0 counts as success; null or any other value
                        // shows task.getError(). A success message has no title.
                        if (taskResult == null || taskResult != 0) {
                            title = Sure.getResString(R.string.error);
                            message = task.getError();
                            color = Sure.getAppResources().getColor(R.color.alertdialogerror);
                        } else {
                            message = Sure.getResString(R.string.devbackups_sent);
                            color = Sure.getAppResources().getColor(R.color.alertdialogsuccess);
                        }
                        MessageDialog.createOkWithTitle(
                                0, title, message, color).
                                showFrom(context);
                    }
                }
        );

        // Nothing is started when no task dialog was created.
        if (task == null)
            return;

        task.start(this, new TemplatesImportTask(
                        Sure.getResString(R.string.send_devbackups),
                        Sure.getResString(R.string.sending_devbackups)),
                false);
    }

    /**
     * Reuses the single shared spinner for every option row. options gives the labels, and the
     * row's getValue is the selected index.
     */
    private void showOptionsPicker(final SettingItem item, final View anchor, String[] options) {
        // Detaches the previous row's adapter and listener first, so setting the new adapter and
        // selection cannot send a selection to the row that opened the picker before.
        settingsSpinner.setAdapter(null);
        settingsSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, options);
        settingsSpinner.setAdapter(dataAdapter);
        // Preselects the current value. If this fires onItemSelected with that same position, the
        // check below ignores it.
        settingsSpinner.setSelection(item.getValue());
        settingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change reaches setValue. This keeps the language row from asking for
                // confirmation again and keeps the other rows from rewriting and logging the same
                // value.
                if (item.getValue() != position) {
                    item.setValue(position);
                    adapter.updateItem(anchor);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Opens the dropdown as if the spinner itself had been tapped.
        settingsSpinner.performClick();
    }

    /**
     * The answer comes back to onDialogResult with request code 1, carrying code as its data.
     */
    private void showLanguageChangeDialog(String code) {
        MessageDialog.createYesNoRes(1, R.string.change_lang_msg)
                .withPendingResult(code)
                .showFrom(this);
    }

    private void copyDeviceId() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", Sure.getDeviceId());
        clipboard.setPrimaryClip(clip);
    }

    // asks for the settings password and runs the callback once it matches
    void requirePassword(ActionCallback callback) {
        AnswerCallback getPassword = new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                // The entry is trimmed, hashed and compared with the stored hash. A mismatch only
                // shows a message, the callback does not run, and the user has to tap the row
                // again.
                if (Sure.hashPassword(result.trim()).equals(Sure.getAppSettings().getPasswordHash())) {
                    // Must be set before the callback runs, because option rows re-enter onClick
                    // from activate and check this flag again. Without it they would ask for the
                    // password once more.
                    Settings.this.passwordVerified = true;
                    callback.execute();
                } else {
                    MessageDialog.createMessage(R.string.wrong_password).showFrom(Settings.this);
                }
            }
        };
        TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field, 1);
        dialog.setTitle(R.string.option_password);
        dialog.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setListener(getPassword, null);
        dialog.showInActivity(this);
    }

    public void saveServerAddress(String result) {
        Sure.getAppSettings().setLanguage(result);
        Sure.applyLanguage();
    }

    /**
     * Base for rows that choose one entry from a string-array resource. Subclasses decide what
     * getValue and setValue store, whether the index itself or a code found at that index.
     */
    abstract class OptionItem extends SettingItem {

        private int valuesResId;

        String[] labels;

        public OptionItem(int aLabelResId, int aValuesResId) {
            super(aLabelResId);
            this.valuesResId = aValuesResId;
            labels = getResources().getStringArray(aValuesResId);
        }

        public OptionItem(int aLabelResId, int aValuesResId, boolean password) {
            // Passes the lock flag to the SettingItem constructor that takes three arguments.
            super(aLabelResId, 0, password);
            this.valuesResId = aValuesResId;
            labels = getResources().getStringArray(aValuesResId);
        }

        @Override
        public String getSummary() {
            // An out-of-range value falls back to the first label. With 3 labels, a stored 5 or -1
            // shows labels[0].
            int a = getValue();
            if (a < 0 || a >= labels.length)
                a = 0;
            return labels[a];
        }

        @Override
        public void onClick(final View anchor) {
            showOptionsPicker(this, anchor, labels);
        }

        /**
         * Entry point for the password callbacks. It calls the overridden onClick, which opens the
         * picker because passwordVerified is already true by then.
         */
        public void activate(View anchor) {
            onClick(anchor);
        }
    }

    /**
     * Request code 1 is the language confirmation, with the chosen code as data. Request code 2 is
     * the offline prompt from sendDevBackups.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Object data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    settingsSaver.onResult(Settings.this, 0, (String) data);
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    Sure.openNetworkSettings(this);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        settingsSpinner = (Spinner) findViewById(R.id.sp_settings);
        final String[] codes =
                getResources().getStringArray(R.array.interface_language_codes);
        final String[] names =
                getResources().getStringArray(R.array.interface_language_names);

        // The reset must come before the restore below, so a recreated screen keeps a pending
        // tracker restart while a new open starts clean.
        restartTracker = false;
        passwordProtected = Sure.getAppSettings().isPasswordSet();

        if (savedInstanceState == null) {
            FileLogger.logInfoToFile("Settings", "Opening settings");
        } else {
            restartTracker = savedInstanceState.getBoolean("restartTracker");
        }

        // The order of these add calls is the row order; the list click handler indexes items by
        // row position.
        items.add(new SectionItem(R.string.settings_main, R.drawable.settings_main));

        // names and codes must be parallel arrays of equal length. A stored language missing from
        // codes shows as names[0].
        items.add(new SettingItem(R.string.locale_name) {

            @Override
            public String getSummary() {
                return names[getValue()];
            }

            @Override
            public int getValue() {
                String current = Sure.getAppSettings().getLanguage();
                for (int i = 0; i < codes.length; ++i) {
                    if (codes[i].equals(current)) {
                        return i;
                    }
                }
                return 0;
            }

            @Override
            public void onClick(final View anchor) {
                showOptionsPicker(this, anchor, names);
            }

            @Override
            public void setValue(int index) {
                // Does not store anything. It asks for confirmation first, and only an OK applies
                // the code and restarts the screen.
                showLanguageChangeDialog(codes[index]);
            }

        });

        items.add(new SettingItem(R.string.show_splash, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isShowSplash() ? 1 : 0;
            }

            @Override
            public void onClick(View anchor) {
                // Toggles through the adapter's check view, then redraws so the row matches the
                // new state.
                adapter.getCheckView(anchor).performClick();
                refreshAdapter();
            }

            @Override
            public void setValue(int index) {
                Sure.getAppSettings().setShowSplash(index != 0);
            }

        });

        items.add(new SectionItem(R.string.settings_personalize, R.drawable.settings_personalize));

        items.add(new InterfaceItem(this, R.string.interfacetype_name, R.array.interfacetype_values));

        items.add(new TemplateSortItem(this, R.string.template_sort_mode_name,
                R.array.template_sort_mode_values));

        items.add(new FillInModeItem(this, R.string.fillin_mode_name, R.array.fillin_mode_values,
                passwordProtected && !Sure.getAppSettings().isFillInModeUnlocked()));

        items.add(new ResearchModeItem(this, R.string.research_mode_name, R.array.research_mode_values,
                passwordProtected && !Sure.getAppSettings().isResearchModeUnlocked()));

        // The third argument locks the row when a settings password exists and this setting has
        // not been unlocked separately.
        items.add(new SettingItem(R.string.auto_next, 1, passwordProtected && !Sure.getAppSettings().isAutoNextUnlocked()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isAutoNext() ? 1 : 0;
            }

            @Override
            public String getSummary() {
                return Sure.getResString(Sure.getAppSettings().isAutoNext() ? R.string.auto_next_on : R.string.auto_next_off);
            }

            @Override
            public void onClick(View anchor) {
                // A row asks for the password only while it is locked and no correct password has
                // been entered on this screen yet. The toggle then runs from the callback.
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isAutoNextUnlocked()) {
                    requirePassword(new ActionCallback() {
                        @Override
                        public void onAction() {
                            adapter.getCheckView(anchor).performClick();
                            refreshAdapter();
                        }
                    });
                } else {
                    adapter.getCheckView(anchor).performClick();
                    refreshAdapter();
                }
            }

            @Override
            public void setValue(int index) {
                FileLogger.logInfoToFile("Settings",
                        String.format("AutoNext %d to %d", getValue(), index));
                Sure.getAppSettings().setAutoNext(index != 0);
            }

        });

        items.add(new PhoneListItem(this, R.string.phone_list, R.array.phone_list_values));

        items.add(new SettingItem(R.string.use_standard_font, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isStandardFont() ? 1 : 0;
            }

            @Override
            public void onClick(View anchor) {
                adapter.getCheckView(anchor).performClick();
                TypefaceUtil.applyCustomFonts(Settings.this); //установка шрифта
                restartActivity(); //перекреирование активити для применения шрифтов
            }

            @Override
            public void setValue(int index) {
                FileLogger.logInfoToFile("Settings",
                        String.format("StdFont %d to %d", getValue(), index));
                Sure.getAppSettings().setStandardFont(index != 0);
            }

        });

        // The value is the font size itself rather than an index. The summary shows sample text.
        items.add(new SettingItem(R.string.font_size, 3) {
            @Override
            public int getValue() {
                return Sure.getAppSettings().getFontSize();
            }

            @Override
            public String getSummary() {
                return Sure.getResString(R.string.test_text);
            }

            @Override
            public void onClick(View anchor) {
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setTitle(R.string.select_select_font_title);
                dialog.configure(adapter.getBaseTextSize(), Sure.getAppSettings().getFontSize(), new SizeCallback() {
                    @Override
                    public void onSizeSelected(Activity self, int result) {
                        Sure.getAppSettings().setFontSize(result);
                        // The dialog can outlive the activity, so the size is saved first and the
                        // list is redrawn only on a live screen.
                        if (self != null && !self.isFinishing() && !self.isDestroyed())
                            ((Settings) self).refreshAdapter();
                    }
                });
                dialog.showInActivity(Settings.this);
            }

            @Override
            public void setValue(int aIndex) { }
        });

        items.add(new ScreenOrientationItem(this, R.string.screen_orientation_name,
                R.array.screen_orientation_values,
                passwordProtected && !Sure.getAppSettings().isScreenOrientationUnlocked()));

        items.add(new SectionItem(R.string.settings_sync, R.drawable.settings_sync));

        // server address
        final AnswerCallback serverCallback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                FileLogger.logInfoToFile("Settings",
                        String.format("New Server address: %s", result));
                // Saved before the liveness check, so the new address persists even when the
                // activity is gone.
                Sure.getAppSettings().setServer(result);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile(
                            "Settings", "Settings.serverCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }
        };

        items.add(new SettingItem(R.string.server) {

            @Override
            public String getSummary() {
                return Sure.getAppSettings().getServer();
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(final View anchor) {
                AddressInputDialog dialog = new AddressInputDialog(
                        R.layout.server_address_text_field, 1);
                dialog.setTitle(R.string.server);
                dialog.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                // The dialog is offered only these two schemes and starts from the current server
                // address.
                dialog.setProtocols(new String[]{"http://", "https://"});
                dialog.setAddress(getSummary());
                dialog.setListener(serverCallback, null);
                dialog.showInActivity(Settings.this);
            }

        });

        // user login
        final AnswerCallback loginCallback = new AnswerCallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onAnswer(Activity self, String result) {
                // Stored uppercase whatever the dialog returns.
                result = result.toUpperCase();
                FileLogger.logInfoToFile("Settings",
                        String.format("New User: %s", result));
                Sure.getAppSettings().setLogin(result);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile("Settings",
                            "Settings.serverCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }
        };

        items.add(new SettingItem(R.string.login) {
            @Override
            public String getSummary() {
                return Sure.getAppSettings().getLogin();
            }

            @Override
            public void onClick(final View anchor) {
                TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field_upper, 1);
                dialog.setTitle(R.string.login);
                dialog.setDefaultValue(getSummary());
                dialog.setInputFilter(new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // An empty source, as in a deletion, passes unchanged.
                        if (source.equals(""))
                            return source;
                        // Each inserted chunk must be made only of A-Z and 0-9. Otherwise the
                        // whole chunk is dropped, so pasting "AB-1" inserts nothing.
                        if (source.toString().matches("^[A-Z0-9]+$"))
                            return source;
                        return "";
                    }
                });
                dialog.setListener(loginCallback, null);
                dialog.showInActivity(Settings.this);
            }
        });

        // device ID
        final PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Settings.this.onDeviceMenuClick(item);
                return false;
            }
        };

        items.add(new SettingItem(R.string.device_id) {

            @Override
            public String getSummary() {
                return Sure.getDeviceId();
            }

            @Override
            public void onClick(View anchor) {
                PopupMenu popup = new PopupMenu(Settings.this, anchor);
                popup.inflate(R.menu.device);
                // The send entries appear only when the admin email or phone is valid.
                if (!Sure.isEmailValid(Sure.getAppSettings().getAdminEmail()))
                    popup.getMenu().removeItem(R.id.action_send_email);
                if (!Sure.isPhoneValid(Sure.getAppSettings().getAdminPhone()))
                    popup.getMenu().removeItem(R.id.action_send_sms);
                popup.setOnMenuItemClickListener(listener);
                popup.show();
            }

        });

        items.add(new SettingItem(R.string.traffic_saving, 1,
                passwordProtected && !Sure.getAppSettings().isTrafficSavingUnlocked()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrafficSaving() ? 1 : 0;
            }

            @Override
            public String getSummary() {
                return Sure.getResString(Sure.getAppSettings().isTrafficSaving() ?
                        R.string.ask_to_use_wifi : R.string.dont_ask_to_use_wifi);
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrafficSavingUnlocked()) {
                    requirePassword(new ActionCallback() {
                        @Override
                        public void onAction() {
                            adapter.getCheckView(anchor).performClick();
                            refreshAdapter();
                        }
                    });
                } else {
                    adapter.getCheckView(anchor).performClick();
                    refreshAdapter();
                }
            }

            @Override
            public void setValue(int index) {
                FileLogger.logInfoToFile("Settings",
                        String.format("Traffic saving: %d to %d", getValue(), index));
                Sure.getAppSettings().setTrafficSaving(index != 0);
            }

        });

        items.add(new SettingItem(R.string.auto_export, 1,
                passwordProtected && !Sure.getAppSettings().isAutoExportUnlocked()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isAutoExport() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isAutoExportUnlocked()) {
                    requirePassword(new ActionCallback() {
                        @Override
                        public void onAction() {
                            adapter.getCheckView(anchor).performClick();
                            refreshAdapter();
                        }
                    });
                } else {
                    adapter.getCheckView(anchor).performClick();
                    refreshAdapter();
                }
            }

            @Override
            public void setValue(int index) {
                FileLogger.logInfoToFile("Settings",
                        String.format("AutoExport %d to %d", getValue(), index));
                Sure.getAppSettings().setAutoExport(index != 0);
            }

        });

        items.add(new SectionItem(R.string.settings_kiosk, 0));

        // Each codes array runs parallel to its values array: the label at index i stands for the
        // code at index i.
        int[] valueCodes = getResources().getIntArray(R.array.kiosk_timeout_codes);
        items.add(new KioskTimeoutItem(this, R.string.kiosk_timeout, R.array.kiosk_timeout_values,
                passwordProtected && !Sure.getAppSettings().isKioskTimeoutUnlocked(),
                valueCodes));

        items.add(new SectionItem(R.string.sip, 0));

        items.add(new SettingItem(R.string.use_sip, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isUseSip() ? 1 : 0;
            }

            @Override
            public void onClick(View anchor) {
                adapter.getCheckView(anchor).performClick();
                refreshAdapter();
            }

            @Override
            public void setValue(int index) {
                FileLogger.logInfoToFile("Settings",
                        String.format("UseSip: %d to %d", getValue(), index));
                Sure.getAppSettings().setUseSip(index != 0);
            }

        });

        items.add(new TextSettingItem(this, R.string.sip_login) {
            @Override
            public String getSummary() {
                return Sure.getAppSettings().getSipLogin();
            }

            @Override
            public void onTextEntered(Activity self, String result) {
                Sure.getAppSettings().setSipLogin(result);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile("Settings",
                            "Settings.changeCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }
        });

        items.add(new TextSettingItem(this, R.string.sip_password) {
            @Override
            public String getSummary() {
                return Sure.getAppSettings().getSipPassword();
            }

            @Override
            public void onTextEntered(Activity self, String result) {
                Sure.getAppSettings().setSipPassword(result);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile("Settings",
                            "Settings.changeCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }

        });

        items.add(new TextSettingItem(this, R.string.sip_domain) {
            @Override
            public String getSummary() {
                return Sure.getAppSettings().getSipDomain();
            }

            @Override
            public void onTextEntered(Activity self, String result) {
                Sure.getAppSettings().setSipDomain(result);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile("Settings",
                            "Settings.changeCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }

        });

        items.add(new SectionItem(R.string.settings_tracker, 0));

        items.add(new SettingItem(R.string.tracker_enabled, 1,
                passwordProtected && !Sure.getAppSettings().isTrackerEnabledUnlocked()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrackerEnabled() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrackerEnabledUnlocked()) {
                    requirePassword(new ActionCallback() {
                        @Override
                        public void onAction() {
                            adapter.getCheckView(anchor).performClick();
                            refreshAdapter();
                        }
                    });
                } else {
                    adapter.getCheckView(anchor).performClick();
                    refreshAdapter();
                }
            }

            @Override
            public void setValue(int index) {
                // Acts only on a real change, and only then asks for a tracker restart.
                if (Sure.getAppSettings().isTrackerEnabled() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Tracker: %d to %d", getValue(), index));
                    Sure.getAppSettings().setTrackerEnabled(index != 0);
                    restartTracker = true;
                }
            }

        });

        valueCodes = getResources().getIntArray(R.array.tracker_schedule_codes);
        items.add(new TrackerScheduleItem(this, R.string.tracker_schedule, R.array.tracker_schedule_values,
                passwordProtected && !Sure.getAppSettings().isTrackerScheduleUnlocked(), valueCodes));

        valueCodes = getResources().getIntArray(R.array.tracker_accuracy_codes);
        items.add(new TrafficAccuracyItem(this, R.string.tracker_accuracy, R.array.tracker_accuracy_values,
                passwordProtected && !Sure.getAppSettings().isTrackerAccuracyUnlocked(), valueCodes));

        valueCodes = getResources().getIntArray(R.array.tracker_timeout_codes);
        items.add(new TrackerTimeoutItem(this, R.string.tracker_timeout, R.array.tracker_timeout_values,
                passwordProtected && !Sure.getAppSettings().isTrackerTimeoutUnlocked(), valueCodes));

        items.add(new SettingItem(R.string.tracker_wifionly, 1,
                passwordProtected && !Sure.getAppSettings().isTrackerWifiOnlyUnlocked()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrackerWifiOnly() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrackerWifiOnlyUnlocked()) {
                    requirePassword(new ActionCallback() {
                        @Override
                        public void onAction() {
                            adapter.getCheckView(anchor).performClick();
                            refreshAdapter();
                        }
                    });
                } else {
                    adapter.getCheckView(anchor).performClick();
                    refreshAdapter();
                }
            }

            @Override
            public void setValue(int index) {
                // Unlike the enabled, schedule, accuracy and timeout rows, this one leaves
                // restartTracker unchanged.
                if (Sure.getAppSettings().isTrackerWifiOnly() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Tracker wifi: %d to %d", getValue(), index));
                    Sure.getAppSettings().setTrackerWifiOnly(index != 0);
                }
            }

        });

        items.add(new SettingItem(R.string.tracker_send_7loc, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isSendTo7Loc() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                adapter.getCheckView(anchor).performClick();
                refreshAdapter();
            }

            @Override
            public void setValue(int index) {
                if (Sure.getAppSettings().isSendTo7Loc() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Send to 7Loc: %d to %d", getValue(), index));
                    Sure.getAppSettings().setSendTo7Loc(index != 0);
                }
            }

        });

        // 7Loc ticket address
        final AnswerCallback serverTicket7LocCallback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                // Surrounding spaces are stripped before saving and logging.
                String value = result.trim();
                FileLogger.logInfoToFile("Settings",
                        String.format("New 7Loc ticket address: %s", value));
                Sure.getAppSettings().setTicket7LocAddress(value);
                if (self == null || self.isFinishing() || self.isDestroyed()) {
                    FileLogger.logErrorToFile("Settings",
                            "Settings.serverTicket7LocCmd: activity died");
                } else {
                    ((Settings) self).refreshAdapter();
                }
            }
        };
        items.add(new SettingItem(R.string.tracker_server_ticket_7loc) {

            @Override
            public String getSummary() {
                return Sure.getAppSettings().getTicket7LocAddress();
            }

            @Override
            public void onClick(final View anchor) {
                TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field_upper, 1);
                dialog.setTitle(R.string.tracker_server_ticket_7loc);
                dialog.setDefaultValue(getSummary());
                dialog.setListener(serverTicket7LocCallback, null);
                dialog.showInActivity(Settings.this);
            }

        });

        items.add(new SectionItem(R.string.settings_admin, R.drawable.settings_admin));

        items.add(new SettingItem(R.string.contact_admin) {

            @Override
            public String getSummary() {
                return Sure.getAppSettings().getAdminContact();
            }

            @Override
            public void onClick(View anchor) {
                new ContactAdminDialog().showInActivity(Settings.this);
            }

        });

        items.add(new SettingItem(R.string.send_devbackups) {

            @Override
            public void onClick(View anchor) {
                sendDevBackups();
            }

        });

        items.add(new SectionItem(R.string.settings_about, R.drawable.settings_about));

        items.add(new SettingItem(R.string.about) {

            @Override
            public String getSummary() {
                return Sure.getVersionInfo();
            }

            @Override
            public void onClick(View anchor) {
                LinkDialogs.showAboutLinks(Settings.this);
            }
        });


        ListView settingsList = (ListView) findViewById(R.id.settingsListView);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Section rows are in items as well, so position maps straight onto the list.
                items.get(position).onClick(view);
            }

        });
        // Assigned last; clicks and refreshAdapter depend on this field.
        settingsList.setAdapter(adapter = new SettingsAdapter(
                this, items,
                R.layout.setting_section,
                R.layout.setting_item,
                R.layout.setting_checkitem,
                R.layout.setting_fontitem
        ));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps a pending tracker restart across recreation; onCreate reads it back.
        outState.putBoolean("restartTracker", restartTracker);
        super.onSaveInstanceState(outState);
    }
}
