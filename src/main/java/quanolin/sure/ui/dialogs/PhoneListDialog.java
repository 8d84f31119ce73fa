/*
 * Shows a tappable list of phones with optional sorting, hiding of phones in use, and an optional
 * first row for entering a phone by hand. Callers set the options, then `setPhones`, before
 * showing. Tapping a row closes the dialog and reports the chosen phone, or null for manual entry.
 * `PhoneAdapter` and `toPhoneIndex` share one mapping from list rows to phone indices, which
 * changes with `showManual` and `showUsed`. When recreated, the options come from the saved
 * bundle, while the phones and callbacks come from the previous instance.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import common.app.callbacks.PhoneCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Phone;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// dialog with a selectable list of phones
public class PhoneListDialog extends SureDialogFragment {
    /**
     * Controls whether the "show used" check box is visible at all.
     */
    private boolean showUsedButton;
    /**
     * When false, phones in use are left out of the list and rows are mapped by `toPhoneIndex`.
     */
    private boolean showUsed;
    /**
     * Adds a first row for entering a phone by hand, which shifts every phone down one row.
     */
    private boolean showManual;
    private boolean showScroll = true;
    private String cancelText;
    private boolean allowSort;

    private RadioButton sortByPhoneButton;
    private RadioButton sortByNameButton;
    private CheckBox showUsedCheckBox;
    private RadioGroup sortGroup;

    private PhoneAdapter adapter;

    private PhoneCallback phoneCallback;
    /**
     * Called with result 0 and null when the cancel button closes the dialog; also registered with
     * the base class as its cancel callback.
     */
    private ResultCallback cancelCallback2;

    // list of phones
    private ArrayList<Phone> phones;

    public PhoneListDialog() {
        super();
    }

    public PhoneListDialog(boolean allowKeyboard) {
        super(R.layout.phone_list, allowKeyboard);
    }

    // map displayed list position to phone list index
    private int toPhoneIndex (int listIndex) {
        // With used phones shown, rows and indices match one to one.
        if (this.showUsed) {
            return listIndex;
        }
        // Returns the index of the listIndex-th phone not in use. For [used, free, used, free],
        // listIndex 1 gives 3.
        int j = 0;
        // pick n'th element
        for (int i = 0; i < this.phones.size(); i++) {
            if (!this.phones.get(i).isInUse()) {
                if (j == listIndex) {
                    return i;
                }
                j++;
            }
        }
        // An out-of-range position falls back to the last phone's index.
        return this.phones.size() - 1;
    }

    private void bindCancelButton(View view) {
        Button button = (Button)view.findViewById(R.id.btn_cancel_string_list_select);
        // A null or empty custom text keeps the layout's own label.
        if (this.cancelText != null && this.cancelText.length() > 0) {
            button.setText(this.cancelText);
        }
        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Closes before calling back, so the callback may open another dialog.
                close();
                if (cancelCallback2 != null) {
                    cancelCallback2.onResult(PhoneListDialog.this.activity, 0, null);
                }
            }
        });
    }


    private void setupList(View parent) {
        if (this.phones == null) {
            return;
        }
        ListView lv = (ListView) parent.findViewById(R.id.lv_string_list);
        if (this.showScroll) {
            // Scrollbars are kept visible when scrolling is enabled.
            lv.setScrollbarFadingEnabled(false);
        }
        // The adapter holds no items of its own; its overrides read from `phones` and the flags on
        // each call.
        this.adapter = new PhoneAdapter(parent.getContext(), R.layout.string_list_item);
        lv.setAdapter(this.adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                onPhoneChosen(position);
            }

        });
    }

    private void onPhoneChosen(int position) {
        // close phone list dialog
        close();
        if (this.showManual) {
            if (position == 0) {
                // enter manual phone
                this.phoneCallback.onPhoneSelected(this.activity, null);
                return;
            } else {
                // shift list position to phones list position
                position--;
            }
        }
        this.phoneCallback.onPhoneSelected(this.activity, this.phones.get(toPhoneIndex(position)));
    }

    // resort phones after change of sort method or "show used" checkbox change
    public void resortPhones () {
        final boolean sortByName = this.sortByNameButton.isChecked();
        this.showUsed = this.showUsedCheckBox.isChecked();
        if (this.allowSort) {
            Collections.sort(this.phones, new Comparator<Phone>() {
                @Override
                public int compare(Phone x, Phone y) {
                    String sx, sy;
                    if (sortByName) {
                        sx = x.getName();
                        sy = y.getName();
                    } else {
                        sx = x.getTel();
                        sy = y.getTel();
                    }
                    // Plain case-sensitive string order on names or numbers.
                    return sx.compareTo(sy);
                }
            });
        }

        this.adapter.notifyDataSetChanged();
    }

    public void setCancelTextRes (int res) {
        // Resolves the string now; only the text is stored and saved.
        this.setCancelText(Sure.getStringRes(res));
    }

    public void setCancelText (String text) {
        this.cancelText = text;
    }

    public void setShowManual (boolean show) {
        this.showManual = show;
    }

    public void setShowUsedButton(boolean show) {
        this.showUsedButton = show;
    }

    public void setShowScroll (boolean show) {
        this.showScroll = show;
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment oldDialog) {
        this.sortGroup = (RadioGroup) view.findViewById(R.id.rg_sort);
        this.sortByPhoneButton = (RadioButton) view.findViewById(R.id.rb_sort_by_phone);
        this.sortByNameButton = (RadioButton) view.findViewById(R.id.rb_sort_by_name);
        this.showUsedCheckBox = (CheckBox) view.findViewById(R.id.bt_show_used);

        // default
        this.sortByPhoneButton.setChecked(true);

        // Restores only the flags and cancel text; phones and callbacks are not in the bundle.
        if (savedInstanceState != null) {
            this.cancelText = savedInstanceState.getString("cancelText");
            this.showScroll = savedInstanceState.getBoolean("showScroll");
            this.showManual = savedInstanceState.getBoolean("showManual");
            this.allowSort = savedInstanceState.getBoolean("allowSort");
            this.showUsedButton = savedInstanceState.getBoolean("showUsedButton");
            this.showUsed = savedInstanceState.getBoolean("showUsed");
        }

        if (this.allowSort) {
            this.sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    resortPhones();
                }
            });
        } else {
            // Without sorting, the radio buttons are hidden and `resortPhones` runs only from the
            // show-used box.
            this.sortGroup.setVisibility(View.GONE);
        }

        this.showUsedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resortPhones();
            }
        });

        // The phone list and callbacks survive recreation only by being copied from the previous
        // instance.
        if (oldDialog != null && oldDialog instanceof PhoneListDialog) {
            PhoneListDialog old = (PhoneListDialog) oldDialog;
            this.phones = old.phones;
            this.phoneCallback = old.phoneCallback;
            this.cancelCallback2 = old.cancelCallback2;
        }

        // Applied after the bundle is read, so a restored flag takes effect.
        this.showUsedCheckBox.setVisibility(this.showUsedButton ? View.VISIBLE : View.GONE);

        this.setupList(view);
        this.bindCancelButton(view);
        // set cancel callback if old cancel callback is present
        if (this.cancelCallback2 != null) {
            this.setCancelCallback(this.cancelCallback2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the options that `setupContent` reads back on recreation.
        outState.putString("cancelText", this.cancelText);
        outState.putBoolean("showScroll", this.showScroll);
        outState.putBoolean("showManual", this.showManual);
        outState.putBoolean("allowSort", this.allowSort);
        outState.putBoolean("showUsedButton", this.showUsedButton);
        outState.putBoolean("showUsed", this.showUsed);
        super.onSaveInstanceState(outState);
    }

    public void setAllowSort(boolean allow) {
        this.allowSort = allow;
    }

    // set selected phones and callback
    public void setPhones (ArrayList<Phone> source, PhoneCallback phoneCallback, ResultCallback cancelCallback) {
        this.phones = source;
        if (this.allowSort) {
            Collections.sort(this.phones, new Comparator<Phone>() {
                @Override
                public int compare(Phone x, Phone y) {
                    return x.getTel().compareTo(y.getTel());
                }
            });
        }

        this.phoneCallback = phoneCallback;
        this.cancelCallback2 = cancelCallback;
    }


    private class PhoneAdapter extends ArrayAdapter<Phone> {

        public PhoneAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public Phone getItem(int position) {
            // Position 0 is the manual entry text when showManual is set.
            if (showManual && position == 0) {
                // A placeholder phone built from the manual-entry label fills the first row.
                return new Phone(Sure.getStringRes(R.string.enter_phone_manually));
            }
            return phones.get(toPhoneIndex(position - (showManual ? 1 : 0)));
        }

        @Override
        public int getCount() {
            // Counts the manual row, then either all phones or only those not in use.
            int c = (showManual ? 1 : 0);
            if (showUsed) {
                return c + phones.size();
            }
            for (Phone p : phones) {
                if (!p.isInUse()) {
                    c++;
                }
            }
            return c;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, since phones have no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view is reused and only its color and text are replaced.
            final TextView textView = (TextView) super.getView(
                    position, convertView, parent);
            if (showManual && position == 0) {
                textView.setTextColor(Color.BLACK);
                textView.setText(R.string.enter_phone_manually);
            } else {
                position = (showManual ? position - 1 : position);
                int index = toPhoneIndex(position);
                // Color shows the used state: state two green, state three yellow, not in use
                // black, any other in-use phone red.
                if (phones.get(index).isUsedStateTwo()) {
                    textView.setTextColor(Color.GREEN);
                } else if (phones.get(index).isUsedStateThree()) {
                    textView.setTextColor(Color.YELLOW);
                } else if (!phones.get(index).isInUse()) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(Color.RED);
                }
                textView.setText(phones.get(index).toString());
            }
            return textView;
        }
    }
}
