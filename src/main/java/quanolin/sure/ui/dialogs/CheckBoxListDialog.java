/*
 * Shows a question's alternatives as a multi-select check list and sends the picked alternatives
 * back as one space-separated string of ordinals. `setup` must run first: it stores the question
 * context and callbacks, works out the table cell, the confirmed state and whether other-option
 * texts are needed, and loads the alternatives. `setupContent` then builds the list, disables the
 * activity's enabled EditTexts and re-checks the preselected codes. When the dialog is recreated,
 * it takes over the fields of the previous instance. The OK button checks that each checked
 * other-option alternative has text before answering.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import common.app.callbacks.AlternativeActions;
import app.adapters.CheckedAlternativeAdapter;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.Question.Alternative;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Map;

// dialog with a check box list of question alternatives
public class CheckBoxListDialog extends SureDialogFragment {

    /**
     * Filled by `loadAlternatives` in `setup`; indices into it are the adapter's source positions,
     * not list positions.
     */
    private AlternativeShowList alternatives = new AlternativeShowList();

    private HtmlImageGetter imageGetter;
    private AlternativeActions barcodeActions;
    private ListView listView;

    private CheckedAlternativeAdapter adapter;
    private CheckBox showHideRedCheckBox;
    /**
     * Passed straight to the adapter; set from the question's H flag.
     */
    private boolean richText;
    /**
     * True only for a table column of type 3 with column flag 8, or for a type 5 or type 10
     * question with the G flag; forwarded to the adapter.
     */
    private boolean needsOtherText;
    /**
     * Confirmed state of the answered cell, row or question, picked by question type in `setup`.
     */
    private boolean confirmed;
    private int questionIndex;

    /**
     * Ordinals to check when the list is built; replaced by the current selection when state is
     * saved.
     */
    private ArrayList<Short> selectedCodes;
    /**
     * Caller-owned list that receives the typed other-option texts after a successful answer; may
     * be null.
     */
    private OtherTextList otherTexts;
    /**
     * Snapshot taken on save and read by the next instance when it restores other-option texts.
     */
    private OtherTextList savedOtherTexts;

    private AnswerCallback answerCallback;

    // helpers for table questions
    private short rowValue = 0;
    /**
     * Both stay 0 for non-table questions, so other-text lookups always key on (0, 0) there.
     */
    private short colValue = 0;

    // EditTexts of the activity that are disabled while this dialog is shown
    private ArrayList<View> disabledEditTexts = new ArrayList<>();

    /**
     * Uses the check-box-list layout and allows the soft keyboard so other-option texts can be
     * typed.
     */
    public CheckBoxListDialog() {
        super(R.layout.check_box_list, true);
        setAllowKeyboard(true);
    }

    private void bindOkButton(View view) {
        Button button = (Button) view.findViewById(R.id.btn_ok_check_box_list_select);

        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                submitSelection();
            }
        });
    }

    // uncheck alternatives that conflict with the one just checked at index
    private void uncheckConflicting(int index) {
        // Only a newly checked item can conflict; unchecking never forces changes.
        if (!adapter.isChecked(index)) {
            return;
        }

        int n = adapter.getAlternativeCount();
        // Checks are cleared in both the adapter and the ListView, with each source index mapped
        // to its list position, so the two stay in step.
        SparseBooleanArray positions = adapter.getCheckedPositions();

        // checked - flag 4 alternative, uncheck all others
        if (alternatives.get(index).isFlag4()) {
            for (int i = 0; i < n; i++) {
                if (i != index && positions.get(i)) {
                    adapter.setChecked(i, false);
                    listView.setItemChecked(adapter.toListPosition(i), false);
                }
            }
        }
        // checked - other alternative, uncheck conflicting ones
        else {
            for (int i = 0; i < n; i++) {
                if (i == index) {
                    continue;
                }
                // Checking an ordinary item clears any checked flag 4 item. It also clears flag 2
                // items, but only while the adapter is not showing disabled alternatives.
                if (positions.get(i) && (
                        (alternatives.get(i).isFlag4()) ||     // another flag 4 alternative
                                (!adapter.isShowDisabled()
                                        && alternatives.get(i).isFlag2()) // flag 2 alternative
                )) {
                    adapter.setChecked(i, false);
                    listView.setItemChecked(adapter.toListPosition(i), false);
                }
            }
        }
    }

    /**
     * Writes nothing to the bundle. The codes and texts go into fields that the next instance
     * copies in `setupContent`.
     */
    private void saveSelectedCodes(Bundle outState) {
        selectedCodes = new ArrayList<>();
        ArrayList<Alternative> selectedAlternatives = adapter.getCheckedAlternatives();
        for (Alternative alternative : selectedAlternatives) {
            selectedCodes.add(alternative.getOrd());
        }

        // Fresh list, so `copyOtherTexts` fills only this snapshot and leaves the caller's list
        // alone.
        savedOtherTexts = new OtherTextList();
        // check for other-options in checked alternatives
        copyOtherTexts(selectedAlternatives, savedOtherTexts);
    }

    /**
     * Builds the answer from the checked alternatives in adapter order. If a checked other-option
     * alternative has no text, it shows a message and keeps the dialog open. In every other case,
     * including an exception, the dialog closes.
     */
    private void submitSelection() {
        try {
            // Joins ordinals with single spaces: ords 2, 5 and 9 give "2 5 9". The first pass
            // keeps the delimiter empty, and an empty selection gives "".
            String delim = "";
            String codes = "";
            ArrayList<Alternative> selectedAlternatives = adapter.getCheckedAlternatives();

            for (Alternative alt : selectedAlternatives) {
                if (codes.length() > 0) {
                    delim = " ";
                }
                codes += delim + String.valueOf(alt.getOrd());
            }

            // determine whether all other-options have corresponding text entries
            OtherTextList needingOtherTexts = new OtherTextList();
            // Scratch list used only for the emptiness check, so no texts are stored if validation
            // fails.
            copyOtherTexts(selectedAlternatives, needingOtherTexts);

            // scan all otherRequired alternatives for empty/null strings
            for (Map.Entry<Short, String> entry : needingOtherTexts.getAltTexts(rowValue, colValue)) {
                // user has selected alternative with OT flag but did not provide any text
                if (entry.getValue() == null || entry.getValue().trim().length() == 0) {
                    // Returns before `close`, leaving the user's checks and texts in place to
                    // complete.
                    MessageDialog.showMessage(activity, R.string.need_othertext);
                    return;
                }
            }

            // The answer goes out before `otherTexts` is updated.
            answerCallback.onAnswer(activity, codes);

            // When the caller supplied no list, typed texts are not kept.
            if (otherTexts != null) {
                // store user typed other-option texts
                copyOtherTexts(selectedAlternatives, otherTexts);
            }

        } catch (Exception ex) {
            // Any failure is only printed; the dialog still closes below.
            ex.printStackTrace();
        }

        close();
    }

    /**
     * Collects EditTexts from the activity's whole view tree so they can be restored on dismiss.
     */
    private void disableEditTexts() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();

        disabledEditTexts.clear();
        // The list is cleared first, so only views disabled by this pass get re-enabled later.
        disableEditTextsIn(rootView);
    }

    private void disableEditTextsIn(ViewGroup holder) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableEditTextsIn((ViewGroup) child);
            } else if (child instanceof EditText && child.isEnabled()) {
                // Only EditTexts that were enabled are recorded, so fields already disabled stay
                // disabled after restore.
                child.setEnabled(false);
                disabledEditTexts.add(child);
            }
        }
    }

    /**
     * Called from the dismiss callback set in `setup`.
     */
    private void restoreEditTexts() {
        for (View v : disabledEditTexts) {
            v.setEnabled(true);
        }

        disabledEditTexts.clear();
    }

    private void bindCancelButton(View view) {
        Button button = (Button) view.findViewById(R.id.btn_cancel_check_box_list_select);

        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
            }
        });
    }

    /**
     * Requires `showHideRedCheckBox` to be bound, because its state sets the adapter's initial
     * show-disabled mode.
     */
    private void setupList(View parent) {
        if (alternatives == null) {
            return;
        }

        listView = (ListView) parent.findViewById(R.id.lv_check_box_list);
        adapter = new CheckedAlternativeAdapter((Activity) parent.getContext(),
                R.layout.check_box_list_item_edit_rating, R.layout.check_box_list_item_group,
                alternatives, showHideRedCheckBox.isChecked(), richText, imageGetter, barcodeActions,
                confirmed, questionIndex, needsOtherText);

        listView.setAdapter(adapter);

        // The adapter reports list indices. They are mirrored into the ListView, then mapped to a
        // source index for the conflict rules.
        adapter.setCheckListener(new CheckedAlternativeAdapter.ItemCheckListener() {
            @Override
            public void onItemChecked(int listIndex, boolean checked) {
                listView.setItemChecked(listIndex, checked);
                uncheckConflicting(adapter.toSourcePosition(listIndex));
            }
        });

        // Multiple-choice mode lets the ListView keep every checked row, matching the adapter's
        // own check state.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setClickable(true);
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment oldDialog) {

        // Bound before `setupList`, which reads its checked state.
        showHideRedCheckBox = (CheckBox) view.findViewById(R.id.btn_show_hide_red);

        if (savedInstanceState == null) {
            // On first creation, disabled alternatives are shown unless fill-in mode is 1.
            showHideRedCheckBox.setChecked(Sure.getAppSettings().getFillinMode() != 1);
        }

        // Fresh dialogs restore texts from the caller's list; recreated ones use the previous
        // instance's saved snapshot.
        OtherTextList ot = otherTexts;
        if (oldDialog != null && oldDialog instanceof CheckBoxListDialog) {
            CheckBoxListDialog old = (CheckBoxListDialog) oldDialog;
            this.alternatives = old.alternatives;
            this.richText = old.richText;
            this.needsOtherText = old.needsOtherText;
            this.rowValue = old.rowValue;
            this.colValue = old.colValue;
            this.otherTexts = old.otherTexts;
            ot = old.savedOtherTexts;
            this.selectedCodes = old.selectedCodes;
            this.questionIndex = old.questionIndex;
            this.confirmed = old.confirmed;
            // Takes over the same list object, which `disableEditTexts` below then clears and
            // refills from the current window.
            this.disabledEditTexts = old.disabledEditTexts;

            this.answerCallback = old.answerCallback;
            // Recreation assumes the host is a FormActivity, which supplies the barcode actions
            // and image getter.
            FormActivity fa = (FormActivity) activity;
            this.barcodeActions = fa.getFormHelper();
            this.imageGetter = fa.getFormProvider();
        }

        disableEditTexts();

        // The toggle is offered only outside restricted fill-in mode and only when there are red
        // alternatives.
        if (!alternatives.isRestrictedFillInMode() && alternatives.hasRedAlternatives()) {
            showHideRedCheckBox.setVisibility(View.VISIBLE);
            showHideRedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (adapter == null) return;
                    // ListView choices are cleared because toggling can change which rows are
                    // shown, so old list positions would no longer match.
                    listView.clearChoices();
                    adapter.setShowDisabled(isChecked);
                }
            });
        }

        setupList(view);
        bindCancelButton(view);
        bindOkButton(view);

        // The first matching code decides the mode. A flag 4 code listed first blocks all ordinary
        // codes, and any ordinary code listed first blocks flag 4 codes. Codes [7, 3] with 7
        // flagged 4 check only 7; [3, 7] check only 3.
        int fcount = 0; // count of flag 4 alternatives
        int count = 0; // count of selected alternatives

        // pick alternatives according to list
        for (int i = 0; i < selectedCodes.size(); i++) {
            try {
                short code = selectedCodes.get(i);
                // Every alternative with the same ordinal is matched, not only the first.
                for (int idx = 0; idx < alternatives.size(); idx++) {
                    Alternative alt = alternatives.get(idx);
                    if (alt.getOrd() == code) {
                        if (alt.isFlag4()) {
                            if (count > 0) {
                                // Skips only this alternative; the scan of the remaining
                                // alternatives goes on.
                                continue;
                            }
                            fcount++;
                        } else if (fcount > 0) {
                            continue;
                        }
                        adapter.setChecked(idx, true);
                        listView.setItemChecked(adapter.toListPosition(idx), true);
                        count++;

                        // set any other texts for checked alternatives
                        if (alt.isFlag8() && ot != null) {
                            // Other-option texts are looked up by alternative code within the
                            // current row and column.
                            String s = ot.getTextByRef(rowValue, colValue, alt.getCode());
                            adapter.setItemText(idx, s);
                        }

                    }
                }
            } catch (Exception ex) {
                // A bad entry is skipped so the remaining codes are still applied.
                continue;
            }

        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after the base class saves; fills the fields the next instance copies.
        saveSelectedCodes(outState);
    }

    /**
     * Replaces all texts for the current row and column in `ot` with the adapter's texts for
     * checked alternatives that have flag 8, so texts of unchecked alternatives are dropped.
     */
    public void copyOtherTexts(ArrayList<Alternative> selAlt, OtherTextList ot) {
        // clean-up
        ot.removeByRowAndCol(rowValue, colValue);
        // check for other-options in checked alternatives
        for (Alternative alternative : selAlt) {
            if (alternative.isFlag8()) {
                ot.putTextByRef(rowValue, colValue, alternative.getCode(), adapter.getOtherText(alternative));
            }
        }
    }

    /**
     * Must be called before the dialog is shown. A row or col of -1 leaves that table coordinate
     * at 0. `altOrder`, `hi` and `aa` are passed to `loadAlternatives`, and `aa` also sets the
     * confirmed state.
     */
    public void setup(Question question, int row, int col,
                      ArrayList<Short> altOrder,
                      SureFormData.HiddenList.HiddenItem hi,
                      Answer.AutoAnswers aa,
                      AnswerCallback answerCallback,
                      ArrayList<Short> selectedCodes,
                      OtherTextList otherTexts,
                      HtmlImageGetter imageGetter,
                      AlternativeActions barcodeActions,
                      ResultCallback dismissCallback, int questionIndex) {
        this.richText = question.hasFlagH();
        this.imageGetter = imageGetter;
        this.barcodeActions = barcodeActions;
        this.answerCallback = answerCallback;
        this.otherTexts = otherTexts;
        // altOrder goes only to loadAlternatives.
        this.selectedCodes = selectedCodes;
        this.questionIndex = questionIndex;
        // row and col for table questions
        if (row != -1) {
            // The row is stored as its ordinal but the column as its code; these are the keys used
            // for other texts and confirmed state.
            this.rowValue = question.getMatrix().getRowOrdinal(row);
        }
        if (col != -1) {
            this.colValue = question.getMatrix().getColCode(col);
        }
        // confirmed state
        if (question.isType13()) {
            // A table question confirms per cell, type 10 per row, and any other type by the
            // default flag; a null `aa` means not confirmed.
            this.confirmed = aa != null && aa.isCellConfirmed(this.rowValue, this.colValue);
        } else {
            this.confirmed = question.isType10()
                    ? (aa != null && aa.isRowConfirmed(this.rowValue))
                    : (aa != null && aa.isDefaultConfirmed());
        }
        // set dismiss callback to cleanup
        super.setDismissCallback(new ResultCallback() {
            @Override
            public void onResult(Activity activity, int result, String s) {
                // Re-enables the EditTexts this dialog disabled before passing the result to the
                // caller's callback.
                restoreEditTexts();
                if (dismissCallback != null) {
                    dismissCallback.onResult(activity, result, s);
                }
            }
        });
        // does it need other-options text entry
        if (question.isType13()) {
            // Reads the column type with `col` as given, so a type 13 question is expected to come
            // with a real column.
            if (question.getMatrix().getColType(col) == 3 && question.getMatrix().isColFlag8(col)) {
                this.needsOtherText = true;
            }
        } else if ((question.isType5() || question.isType10()) && question.hasFlagG()) {
            this.needsOtherText = true;
        }
        // setup alternatives list
        alternatives.clear();
        // The list is cleared first, so repeated `setup` calls do not pile up alternatives.
        alternatives.loadAlternatives(question, row, col,
                altOrder, hi, aa, null,
                0);
    }
}
