/*
 * Builds the settings list and routes each tap to its row: a list click calls the row's onClick,
 * option rows open the one shared spinner through showOptionsPicker, and check rows toggle their
 * box, whose listener writes through setValue. Rows behind the password wrap that action in
 * requirePassword, which runs it only after a match. Dialog answers come back either through a
 * callback handed to each dialog or through onDialogResult by request code, 1 for the language
 * confirmation and 2 for the not-connected prompt. restartTracker travels across restartActivity
 * in the intent and across system recreation in saved state.
 */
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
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
     * resets it to the value passed by restartActivity (false on a new open), then restores it
     * from saved state if there is any.
     */
    static boolean restartTracker;

    /**
     * Rows in display order, filled once in onCreate and shared with the adapter; a list click at
     * position p calls items.get(p).onClick, so the order here is the order on screen.
     */
    private ArrayList<SettingItem> items;
    /**
     * Assigned at the end of onCreate; row actions and the picker listener use it directly, so
     * they rely on it being set by the time the user can tap.
     */
    private SettingsAdapter adapter;
    /**
     * One spinner shared by every option row; showOptionsPicker reloads it with the tapped row's
     * labels each time it opens.
     */
    private Spinner settingsSpinner;

    /**
     * Handles OK on the language confirmation (request code 1), where result is a language code.
     * saveLanguage stores and applies it as the language, then this screen is recreated so
     * every row is rebuilt. When self is null the preference still changes but nothing restarts.
     */
    private ResultCallback languageSaver = new ResultCallback() {
        @Override
        public void onResult(Activity self, int id, String result) {
            saveLanguage(result);
            if (self != null) {
                ((Settings) self).restartActivity();
            }
        }
    };

    /**
     * Read once in onCreate from whether an option password is stored; each locked row combines it
     * with that row's own off switch.
     */
    boolean passwordProtected;
    /**
     * Set to true only by requirePassword after a match and never cleared; it belongs to this
     * instance, so a screen recreated by restartActivity starts unverified again.
     */
    boolean passwordVerified;

    /**
     * The list is created here, so items already exists when onCreate starts adding rows.
     */
    public Settings() {
        super();
        items = new ArrayList<>();
    }

    /**
     * Joins three parts with CRLF: the device-id template filled with the current user, the build
     * serial, then the server label and the current server address. The same text is the body of
     * both the email and the SMS.
     */
    private String buildDeviceInfo() {
        return String.format(Sure.getStringRes(R.string.email_text_device_id), Sure.getAppSettings().getCurrentUser())
                + "\r\n"
                + Sure.getBuildSerial()
                + "\r\n"
                + Sure.getStringRes(R.string.server)
                + ": " + Sure.getAppSettings().getCurrentServer();
    }

    /**
     * Static, so it can be read after this screen has closed; it keeps its last value until the
     * next onCreate resets it from the intent.
     */
    public static boolean isRestartTracker() {
        return restartTracker;
    }

    /**
     * notifyDataSetChanged makes the list rebind every visible row, re-reading values, summaries
     * and lock icons. Does nothing while the adapter is still null.
     */
    private void refreshAdapter () {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ids other than the three listed are ignored. The popup listener discards the returned value.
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

    private void restartActivity() {
        Intent intent = new Intent(this, Settings.class);
        // The caller's request code goes on to the new instance, and a pending tracker restart
        // goes with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("restartTracker", restartTracker);
        startActivity(intent);
        // finish comes after startActivity so only the new instance stays; it rebuilds every row
        // from the stored settings, which is how a language or font change reaches all views.
        finish();
    }

    // send by email
    private void sendDeviceEmail() {
        Sure.sendEmail(this, Sure.getAppSettings().getAdminEmail(),
                "Device ID",
                buildDeviceInfo());
    }

    // send by SMS
    private void sendDeviceSms() {
        Sure.sendSms(this, Sure.getAppSettings().getAdminMobile(), buildDeviceInfo());
    }

    /**
     * With no connection it shows a yes/no prompt under request code 2, whose OK opens the data
     * usage settings in onDialogResult, and nothing is sent. Otherwise it runs a
     * TemplatesImportTask titled for sending developer backups under a progress dialog, and the
     * completion callback reports the outcome.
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
                        // A null task produces no message at all.
                        if (task == null)
                            return;
                        if (task.isCancelled()) {
                            Toast.makeText(context,
                                    Sure.getStringRes(R.string.task_cancelled),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // An exception thrown by get leaves taskResult null, which the check below
                        // reports as an error.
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

                        // Only a result of exactly 0 counts as success. Null or any other code
                        // shows task.getError under the error title and colour; on success title
                        // stays null and only the message is shown.
                        if (taskResult == null || taskResult != 0) {
                            title = Sure.getStringRes(R.string.error);
                            message = task.getError();
                            color = Sure.getAppResources().getColor(R.color.alertdialogerror);
                        } else {
                            message = Sure.getStringRes(R.string.devbackups_sent);
                            color = Sure.getAppResources().getColor(R.color.alertdialogsuccess);
                        }
                        MessageDialog.createOkWithTitle(
                                0, title, message, color).
                                showFrom(context);
                    }
                }
        );

        // If createWithDialog gives back null, no task is started and no dialog appears.
        if (task == null)
            return;

        task.start(this, new TemplatesImportTask(
                        Sure.getStringRes(R.string.send_devbackups),
                        Sure.getStringRes(R.string.sending_devbackups)),
                false);
    }

    /**
     * Clears the old adapter and listener first so loading the new options cannot reach the
     * previous row's listener, sets the selection to the row's current value, attaches a listener
     * bound to this row and anchor, then performClick opens the dropdown. Example: options A, B, C
     * with value 1; picking C calls setValue(2) and rebinds only the anchor row.
     */
    private void showOptionsPicker(final SettingItem item, final View anchor, String[] options) {
        settingsSpinner.setAdapter(null);
        settingsSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, options);
        settingsSpinner.setAdapter(dataAdapter);
        settingsSpinner.setSelection(item.getValue());
        settingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report the preselected position once the listener is attached;
                // that position equals the current value and is skipped, so only a different
                // choice reaches setValue.
                if (item.getValue() != position) {
                    item.setValue(position);
                    adapter.updateItem(anchor);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        settingsSpinner.performClick();
    }

    /**
     * Nothing is stored yet: request code 1 and the pending language code come back to
     * onDialogResult, which hands the code to languageSaver only on OK.
     */
    private void showLanguageChangeDialog(String code) {
        MessageDialog.createYesNoRes(1, R.string.change_lang_msg)
                .withPendingResult(code)
                .showFrom(this);
    }

    /**
     * Copies the build serial, the same value the device-ID row shows, as plain text with an empty
     * label.
     */
    private void copyDeviceId() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", Sure.getBuildSerial());
        clipboard.setPrimaryClip(clip);
    }

    // asks for the settings password and runs the callback once it matches
    void requirePassword(ActionCallback callback) {
        // The entry is trimmed and passed through makeSecretToken, and the result must equal the
        // stored option password; surrounding spaces therefore never affect a match.
        AnswerCallback getPassword = new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                if (Sure.makeSecretToken(result.trim()).equals(Sure.getAppSettings().getOptionPassword())) {
                    // Set before the callback runs, so a reopened option row passes its own
                    // password test in onClick and goes straight to the picker, and a check row's
                    // deferred toggle is not asked again.
                    Settings.this.passwordVerified = true;
                    callback.onAction();
                } else {
                    // On a wrong entry the callback is dropped; the user has to tap the row again
                    // to retry.
                    MessageDialog.createMessage(R.string.wrong_password).showFrom(Settings.this);
                }
            }
        };
        TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field, 1);
        dialog.setTitle(R.string.option_password);
        // The password variation masks the typed characters.
        dialog.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setListener(getPassword, null);
        dialog.showInActivity(this);
    }

    /**
     * Stores the language code and then rebuilds the locale formats; strings already on screen
     * change only when the activity is recreated, as languageSaver does.
     */
    public void saveLanguage(String result) {
        Sure.getAppSettings().setCurrentLocale(result);
        Sure.initLocaleFormats();
    }

    /**
     * One row of the settings list. kind selects the row layout: 0 a plain row with a summary,
     * 1 a check row, 2 a section header, 3 the font-size row. locked marks a row that asks for the
     * settings password first.
     */
    abstract class SettingItem {

        /**
         * The kind values double as indexes into the adapter's layouts array and as list view
         * types, so they must stay 0 to 3 to match getViewTypeCount.
         */
        static final int KIND_ITEM = 0;
        static final int KIND_CHECK = 1;
        static final int KIND_SECTION = 2;
        static final int KIND_FONT = 3;

        private final int labelResId;
        private final int kind;
        /**
         * Only decides whether bind shows the lock icon; whether a click asks for the password is
         * decided again in each row's onClick from the live settings.
         */
        private final boolean locked;

        public SettingItem(int aLabelResId) {
            this(aLabelResId, KIND_ITEM, false);
        }

        public SettingItem(int aLabelResId, int aKind) {
            this(aLabelResId, aKind, false);
        }

        public SettingItem(int aLabelResId, int aKind, boolean aLocked) {
            labelResId = aLabelResId;
            kind = aKind;
            locked = aLocked;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public int getKind() {
            return kind;
        }

        public boolean isLocked() {
            return locked;
        }

        /** null means the row has no summary line. */
        public String getSummary() {
            return null;
        }

        /**
         * Default 0. Check rows read a non-zero value as checked, option rows as an index into
         * their labels, and the font row as a px delta added to the base size.
         */
        public int getValue() {
            return 0;
        }

        /**
         * Default does nothing, for rows that never write a value.
         */
        public void setValue(int aValue) {
        }

        public void onClick(View anchor) {
        }
    }

    /**
     * Section header row. iconResId 0 means no icon. A click does nothing.
     */
    class SectionItem extends SettingItem {

        private final int iconResId;

        public SectionItem(int aTitleResId, int aIconResId) {
            super(aTitleResId, KIND_SECTION);
            iconResId = aIconResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * List adapter for the settings rows, one layout per row kind. The row layouts use the ids
     * setting_title, setting_summary, setting_icon and setting_check. A check row's box is not
     * clickable itself: a tap goes to the row's onClick, which checks the password and then calls
     * performClick on it, and the box's change is written through the item's setValue.
     */
    class SettingsAdapter extends BaseAdapter {

        private final ArrayList<SettingItem> rows;
        /**
         * Indexed by row kind, 0 to 3, filled from the four layouts passed to the constructor.
         */
        private final int[] layouts;
        private final LayoutInflater inflater;
        /**
         * 0 means not measured yet; filled from the first inflated font row or, failing that, by
         * getBaseTextSize.
         */
        private float baseTextSize;

        /**
         * Kept as the row view's tag. item is replaced on every getView because a recycled view
         * may now show a different row of the same kind.
         */
        class RowHolder {
            SettingItem item;
            TextView title;
            TextView summary;
            ImageView icon;
            CompoundButton check;
        }

        public SettingsAdapter(Settings context, ArrayList<SettingItem> aItems, int sectionLayout,
                               int itemLayout, int checkLayout, int fontLayout) {
            rows = aItems;
            layouts = new int[4];
            layouts[SettingItem.KIND_ITEM] = itemLayout;
            layouts[SettingItem.KIND_CHECK] = checkLayout;
            layouts[SettingItem.KIND_SECTION] = sectionLayout;
            layouts[SettingItem.KIND_FONT] = fontLayout;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Four view types, one per kind, so a recycled convertView always comes from a row of the
         * same kind and holds the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getKind();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = rows.get(position);
            RowHolder holder;
            // Children are looked up once per inflated view; a field stays null when that layout
            // has no such id, and bind skips null fields.
            if (convertView == null) {
                convertView = inflater.inflate(layouts[item.getKind()], parent, false);
                holder = new RowHolder();
                holder.title = (TextView) convertView.findViewById(R.id.setting_title);
                holder.summary = (TextView) convertView.findViewById(R.id.setting_summary);
                holder.icon = (ImageView) convertView.findViewById(R.id.setting_icon);
                holder.check = (CompoundButton) convertView.findViewById(R.id.setting_check);
                // The box takes no taps itself, so the tap goes to the list's item click and the
                // row's onClick, which may ask for the password before toggling the box through
                // performClick.
                if (holder.check != null) {
                    holder.check.setClickable(false);
                    holder.check.setFocusable(false);
                }
                // Reads the summary size straight after inflation, before any bind changes it, so
                // it is the layout's own size.
                if (item.getKind() == SettingItem.KIND_FONT && baseTextSize == 0 && holder.summary != null) {
                    baseTextSize = holder.summary.getTextSize();
                }
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            holder.item = item;
            bind(holder);
            return convertView;
        }

        private void bind(final RowHolder holder) {
            final SettingItem item = holder.item;
            if (holder.title != null) {
                holder.title.setText(item.getLabelResId());
            }
            if (holder.summary != null) {
                String summary = item.getSummary();
                holder.summary.setVisibility(summary == null ? View.GONE : View.VISIBLE);
                holder.summary.setText(summary);
                if (item.getKind() == SettingItem.KIND_FONT) {
                    // The size is set absolutely from the base each bind, so rebinding never adds
                    // the delta twice. Example: base 40 px and delta 6 gives 46 px; a delta of -4
                    // gives 36 px.
                    holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, getBaseTextSize() + item.getValue());
                }
            }
            if (holder.icon != null) {
                // A section's own icon wins; other rows get the lock icon only while locked and
                // not yet verified, so any rebind after a correct password drops it.
                int iconResId = 0;
                if (item instanceof SectionItem) {
                    iconResId = ((SectionItem) item).getIconResId();
                } else if (item.isLocked() && !passwordVerified) {
                    iconResId = android.R.drawable.ic_lock_lock;
                }
                holder.icon.setVisibility(iconResId == 0 ? View.GONE : View.VISIBLE);
                if (iconResId != 0) {
                    holder.icon.setImageResource(iconResId);
                }
            }
            if (holder.check != null) {
                // Detached while the stored value is shown, so a rebind writes nothing.
                holder.check.setOnCheckedChangeListener(null);
                holder.check.setChecked(item.getValue() != 0);
                // The listener reads holder.item when it fires, so the write goes to whichever row
                // the view is bound to at that moment, as 1 for checked and 0 for unchecked.
                holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        holder.item.setValue(isChecked ? 1 : 0);
                    }
                });
            }
        }

        /** Rebinds the row view after its item's value changed. */
        public void updateItem(View row) {
            // Ignores null and any view whose tag is not a RowHolder.
            if (row != null && row.getTag() instanceof RowHolder) {
                bind((RowHolder) row.getTag());
            }
        }

        /** The check box of a check row, or null for other rows. */
        public CompoundButton getCheckView(View row) {
            // Looked up inside the view passed in, which for check rows is the list item view
            // handed to onItemClick.
            return (CompoundButton) row.findViewById(R.id.setting_check);
        }

        /** Size in px of the sample text in the font row before the font delta is added. */
        public float getBaseTextSize() {
            // When no font row has been inflated yet, one is inflated without a parent just to
            // read its summary size; without a summary view it falls back to a plain TextView's
            // default size.
            if (baseTextSize == 0) {
                View row = inflater.inflate(layouts[SettingItem.KIND_FONT], null, false);
                TextView sample = (TextView) row.findViewById(R.id.setting_summary);
                baseTextSize = sample != null ? sample.getTextSize() : new TextView(Settings.this).getTextSize();
            }
            return baseTextSize;
        }
    }

    /**
     * Base for picker rows: labels come from the values string array, getValue and setValue work
     * in label indexes, and subclasses map those indexes to stored settings. Subclasses outside
     * this class are built as settings.super(...), since it is an inner class of Settings.
     */
    abstract class OptionItem extends SettingItem {

        private int valuesResId;

        /**
         * Loaded in the constructor through the activity's resources, so the item must be created
         * on a Settings instance whose resources are available, as in onCreate.
         */
        String[] labels;

        public OptionItem(int aLabelResId, int aValuesResId) {
            super(aLabelResId);
            this.valuesResId = aValuesResId;
            labels = getResources().getStringArray(aValuesResId);
        }

        public OptionItem(int aLabelResId, int aValuesResId, boolean password) {
            super(aLabelResId, KIND_ITEM, password);
            this.valuesResId = aValuesResId;
            labels = getResources().getStringArray(aValuesResId);
        }

        @Override
        public String getSummary() {
            // Out-of-range values fall back to the first label; for example a value of 5 with
            // three labels shows labels[0].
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
         * Entry point for the password callbacks: it simply re-runs onClick, which after a match
         * sees passwordVerified and opens the picker.
         */
        public void activate(View anchor) {
            onClick(anchor);
        }
    }

    /**
     * Request code 1 is the language confirmation, whose data is the pending language code; 2 is
     * the not-connected prompt, whose OK opens data usage settings. Other codes and non-OK results
     * are ignored.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Object data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    languageSaver.onResult(Settings.this, 0, (String) data);
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    Sure.openDataUsageSettings(this);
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
        // codes and names are parallel arrays, so index i of one names index i of the other; the
        // language row uses that index as its value.
        final String[] codes =
                getResources().getStringArray(R.array.interface_language_codes);
        final String[] names =
                getResources().getStringArray(R.array.interface_language_names);

        restartTracker = getIntent().getBooleanExtra("restartTracker", false);
        // Read once; every lock flag built below and every onClick check uses this snapshot.
        passwordProtected = Sure.getAppSettings().hasOptionPassword();

        // Logged only without saved state; a launch by restartActivity also has none, so it logs
        // again.
        if (savedInstanceState == null) {
            FileLogger.logInfoToFile("Settings", "Opening settings");
        } else {
            restartTracker = savedInstanceState.getBoolean("restartTracker");
        }

        // Rows are added in display order; each section row heads the rows after it up to the next
        // section.
        items.add(new SectionItem(R.string.settings_main, R.drawable.settings_main));

        // Language row: its value is the position of the current language code in codes, 0 when
        // not found. setValue stores nothing; it only asks for confirmation, and saving happens
        // after OK.
        items.add(new SettingItem(R.string.locale_name) {

            @Override
            public String getSummary() {
                // Indexes names with a codes position, so names must be at least as long as codes.
                return names[getValue()];
            }

            @Override
            public int getValue() {
                String current = Sure.getAppSettings().getLanguageCode();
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
                showLanguageChangeDialog(codes[index]);
            }

        });

        // Check row without a password: onClick toggles the box, whose listener calls setValue,
        // then refreshAdapter rebinds all rows.
        items.add(new SettingItem(R.string.show_splash, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isShowSplash() ? 1 : 0;
            }

            @Override
            public void onClick(View anchor) {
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

        // Locked only when a password exists and the option's off switch is unset; each row's
        // onClick repeats the same test together with passwordVerified.
        items.add(new FillInModeItem(this, R.string.fillin_mode_name, R.array.fillin_mode_values,
                passwordProtected && !Sure.getAppSettings().isFillinModeOptionOff()));

        items.add(new ResearchModeItem(this, R.string.research_mode_name, R.array.research_mode_values,
                passwordProtected && !Sure.getAppSettings().isResearchModeOptionOff()));

        // Locked check row: while locked and unverified, the toggle is deferred until the password
        // matches and then acts on the row view captured as anchor.
        items.add(new SettingItem(R.string.auto_next, 1, passwordProtected && !Sure.getAppSettings().isAutoNextOptionOff()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isAutoNext() ? 1 : 0;
            }

            @Override
            public String getSummary() {
                // The summary follows the stored flag, so it changes on the rebind after a toggle.
                return Sure.getStringRes(Sure.getAppSettings().isAutoNext() ? R.string.auto_next_on : R.string.auto_next_off);
            }

            @Override
            public void onClick(View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isAutoNextOptionOff()) {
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

        // The toggle stores the flag through setValue before fonts are applied; the screen is then
        // recreated instead of refreshed, because the new instance rebuilds every view.
        items.add(new SettingItem(R.string.use_standard_font, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isStdFont() ? 1 : 0;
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
                Sure.getAppSettings().setStdFont(index != 0);
            }

        });

        // Font row of kind 3: its value is the px delta added to the measured base size. setValue
        // stays empty because the size dialog's callback stores the delta itself.
        items.add(new SettingItem(R.string.font_size, 3) {
            @Override
            public int getValue() {
                return Sure.getAppSettings().getFontDelta();
            }

            @Override
            public String getSummary() {
                return Sure.getStringRes(R.string.test_text);
            }

            @Override
            public void onClick(View anchor) {
                TextSizeDialog dialog = new TextSizeDialog();
                dialog.setTitle(R.string.select_select_font_title);
                // The dialog starts from the same base size the row uses and the stored delta.
                dialog.configure(adapter.getBaseTextSize(), Sure.getAppSettings().getFontDelta(), new SizeCallback() {
                    @Override
                    public void onSizeSelected(Activity self, int result) {
                        Sure.getAppSettings().setFontDelta(result);
                        // The delta is already stored; the list is refreshed only if the screen is
                        // still alive, so a replaced or closing screen just keeps the new setting.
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
                // The address is stored before self is checked, so it is saved even when the
                // screen is gone; only the refresh is skipped, and that case is logged.
                Sure.getAppSettings().setCurrentServer(result);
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
                return Sure.getAppSettings().getCurrentServer();
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(final View anchor) {
                AddressInputDialog dialog = new AddressInputDialog(
                        R.layout.server_address_text_field, 1);
                dialog.setTitle(R.string.server);
                dialog.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                // The dialog starts from the stored address and offers these two schemes.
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
                // Upper-cased with the default locale before logging and storing, matching the
                // upper-case-only input filter below.
                result = result.toUpperCase();
                FileLogger.logInfoToFile("Settings",
                        String.format("New User: %s", result));
                Sure.getAppSettings().setCurrentUser(result);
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
                return Sure.getAppSettings().getCurrentUser();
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
                        // An empty source, as sent for deletions, is kept. Any inserted text must
                        // be only A to Z and 0 to 9, or the whole insertion is dropped: pasting
                        // AB-1 adds nothing, AB1 is kept.
                        if (source.equals(""))
                            return source;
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
                // The menu action runs here; returning false afterwards changes nothing about it.
                Settings.this.onDeviceMenuClick(item);
                return false;
            }
        };

        items.add(new SettingItem(R.string.device_id) {

            @Override
            public String getSummary() {
                return Sure.getBuildSerial();
            }

            @Override
            public void onClick(View anchor) {
                PopupMenu popup = new PopupMenu(Settings.this, anchor);
                popup.inflate(R.menu.device);
                // Removes the email entry unless the admin email is valid and the SMS entry unless
                // the admin mobile is valid, so the menu only offers a way to send that has a
                // recipient.
                if (!Sure.isValidEmail(Sure.getAppSettings().getAdminEmail()))
                    popup.getMenu().removeItem(R.id.action_send_email);
                if (!Sure.isValidPhoneNumber(Sure.getAppSettings().getAdminMobile()))
                    popup.getMenu().removeItem(R.id.action_send_sms);
                popup.setOnMenuItemClickListener(listener);
                popup.show();
            }

        });

        // Locked check row like auto-next; the summary text follows the stored flag.
        items.add(new SettingItem(R.string.traffic_saving, 1,
                passwordProtected && !Sure.getAppSettings().isTrafficSavingOptionOff()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrafficSaving() ? 1 : 0;
            }

            @Override
            public String getSummary() {
                return Sure.getStringRes(Sure.getAppSettings().isTrafficSaving() ?
                        R.string.ask_to_use_wifi : R.string.dont_ask_to_use_wifi);
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrafficSavingOptionOff()) {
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

        // Locked check row: the same deferred toggle, writing the auto-export flag.
        items.add(new SettingItem(R.string.auto_export, 1,
                passwordProtected && !Sure.getAppSettings().isAutoExportOptionOff()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isAutoExport() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isAutoExportOptionOff()) {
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

        // Icon 0, so bind hides the icon for this section.
        items.add(new SectionItem(R.string.settings_kiosk, 0));

        // Integer codes paired by index with the kiosk timeout labels.
        int[] valueCodes = getResources().getIntArray(R.array.kiosk_timeout_codes);
        items.add(new KioskTimeoutItem(this, R.string.kiosk_timeout, R.array.kiosk_timeout_values,
                passwordProtected && !Sure.getAppSettings().isKioskTimeoutOptionOff(),
                valueCodes));

        items.add(new SectionItem(R.string.sip, 0));

        // Check row without a password; each toggle is logged and stored through setValue.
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
                // The entered text is stored as given; the list is refreshed only if the screen is
                // still alive, otherwise the case is logged.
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

        // Locked tracker switch, using the tracker option's own off switch for both the lock icon
        // and the click test.
        items.add(new SettingItem(R.string.tracker_enabled, 1,
                passwordProtected && !Sure.getAppSettings().isTrackerOptionOff()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrackerEnabled() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrackerOptionOff()) {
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
                // Only a real change logs, stores and marks the tracker for restart.
                // restartTracker is never cleared here, so turning it off and back on still leaves
                // it true.
                if (Sure.getAppSettings().isTrackerEnabled() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Tracker: %d to %d", getValue(), index));
                    Sure.getAppSettings().setTrackerEnabled(index != 0);
                    restartTracker = true;
                }
            }

        });

        // The local is only reassigned, so each item keeps the array it was given; each codes
        // array pairs by index with the labels of its own item.
        valueCodes = getResources().getIntArray(R.array.tracker_schedule_codes);
        items.add(new TrackerScheduleItem(this, R.string.tracker_schedule, R.array.tracker_schedule_values,
                passwordProtected && !Sure.getAppSettings().isTrackerInternalOptionOff(), valueCodes));

        valueCodes = getResources().getIntArray(R.array.tracker_accuracy_codes);
        items.add(new TrafficAccuracyItem(this, R.string.tracker_accuracy, R.array.tracker_accuracy_values,
                passwordProtected && !Sure.getAppSettings().isTrackerAccuracyOptionOff(), valueCodes));

        valueCodes = getResources().getIntArray(R.array.tracker_timeout_codes);
        items.add(new TrackerTimeoutItem(this, R.string.tracker_timeout, R.array.tracker_timeout_values,
                passwordProtected && !Sure.getAppSettings().isTrackerGpsTimeoutOptionOff(), valueCodes));

        // Locked check row for Wi-Fi only; unlike the enabled switch, a change here does not set
        // restartTracker.
        items.add(new SettingItem(R.string.tracker_wifionly, 1,
                passwordProtected && !Sure.getAppSettings().isTrackerWifiOptionOff()) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isTrackerWifiOnly() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                if (passwordProtected && !passwordVerified && !Sure.getAppSettings().isTrackerWifiOptionOff()) {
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
                if (Sure.getAppSettings().isTrackerWifiOnly() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Tracker wifi: %d to %d", getValue(), index));
                    Sure.getAppSettings().setTrackerWifiOnly(index != 0);
                }
            }

        });

        // Check row without a password; the same real-change guard keeps repeated writes and log
        // lines out.
        items.add(new SettingItem(R.string.tracker_send_7loc, 1) {

            @Override
            public int getValue() {
                return Sure.getAppSettings().isSend7loc() ? 1 : 0;
            }

            @Override
            public void onClick(final View anchor) {
                adapter.getCheckView(anchor).performClick();
                refreshAdapter();
            }

            @Override
            public void setValue(int index) {
                if (Sure.getAppSettings().isSend7loc() != (index != 0)) {
                    FileLogger.logInfoToFile("Settings",
                            String.format("Send to 7Loc: %d to %d", getValue(), index));
                    Sure.getAppSettings().setSend7loc(index != 0);
                }
            }

        });

        // 7Loc ticket address
        final AnswerCallback serverTicket7LocCallback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                // Trimmed before logging and storing, so surrounding spaces never reach the
                // setting.
                String value = result.trim();
                FileLogger.logInfoToFile("Settings",
                        String.format("New 7Loc ticket address: %s", value));
                Sure.getAppSettings().setServerTicket7loc(value);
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
                return Sure.getAppSettings().getServerTicket7loc();
            }

            @Override
            public void onClick(final View anchor) {
                // Same upper-case layout as the login row, but without an input filter.
                TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field_upper, 1);
                dialog.setTitle(R.string.tracker_server_ticket_7loc);
                dialog.setDefaultValue(getSummary());
                dialog.setListener(serverTicket7LocCallback, null);
                dialog.showInActivity(Settings.this);
            }

        });

        items.add(new SectionItem(R.string.settings_admin, R.drawable.settings_admin));

        // Summary shows the stored admin name; a click opens the contact dialog.
        items.add(new SettingItem(R.string.contact_admin) {

            @Override
            public String getSummary() {
                return Sure.getAppSettings().getAdminName();
            }

            @Override
            public void onClick(View anchor) {
                new ContactAdminDialog().showInActivity(Settings.this);
            }

        });

        // No summary; a click starts sendDevBackups, which checks the connection first.
        items.add(new SettingItem(R.string.send_devbackups) {

            @Override
            public void onClick(View anchor) {
                sendDevBackups();
            }

        });

        items.add(new SectionItem(R.string.settings_about, R.drawable.settings_about));

        // Summary shows the version string; a click opens the about links.
        items.add(new SettingItem(R.string.about) {

            @Override
            public String getSummary() {
                return Sure.getVersionString();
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
                // Position maps straight to items, since the adapter shows that same list in the
                // same order; the clicked row view becomes the anchor for pickers and check boxes.
                items.get(position).onClick(view);
            }

        });
        // Layouts are passed in the order section, item, check, font, and the adapter constructor
        // maps them to their kinds.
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
        outState.putBoolean("restartTracker", restartTracker);
        super.onSaveInstanceState(outState);
    }
}
