/*
 * Shows a single-choice list of a question's alternatives, or a two-row yes/no list, and reports
 * the picked alternative's ordinal as a string through an AnswerCallback, then closes. Either
 * setup or setupYesNo fills the shared alternatives list and flags first. setupContent then builds
 * the view, copying those fields from oldDialog when the dialog is recreated; only curQuestion
 * travels in the saved-state bundle. The red toggle must be found before setupList runs, because
 * the adapter takes its checked state as its starting show-hidden value. List positions and
 * alternative indices can differ, so selecting and pre-checking both convert through the adapter.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.adapters.AlternativeAdapter;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FormController;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;

public class QuestionAlternativeDialog extends SureDialogFragment {

  /**
   * True after setup and false after setupYesNo; it decides whether the red toggle is used and
   * whether pre-checking goes by selected or by initialChoice.
   */
  private boolean redEnabled;
  private boolean showHidden;
  private boolean readOnly;
  /**
   * Filled by setup or setupYesNo, or taken over from the old dialog on recreation; the adapter
   * displays it and selection indexes into it.
   */
  private AlternativeShowList alternatives = new AlternativeShowList();
  private Question.Alternative selected;
  private AnswerCallback callback;
  private FormController imageGetter;
  private AlternativeAdapter adapter;

  private CheckBox redToggle;
  private ListView listView;
  /**
   * Yes/no preselection from setupYesNo: 2 checks the first row (yes), any other positive value
   * checks the second row (no), and 0 or less checks nothing.
   */
  private int initialChoice;
  private int curQuestion;

  /**
   * Row ordinal and column code of the answered cell; they stay 0 when setup gets -1, and they key
   * the auto-answer lookup that sets readOnly.
   */
  private short alternativeIndex = 0;
  private short subIndex = 0;

  public QuestionAlternativeDialog() {
    super(R.layout.stringscheck_list, true);
  }

  private void setupCancel(View v) {
    Button cancelBt = (Button) v.findViewById(R.id.btn_cancel_string_list_select);
    cancelBt.setOnClickListener(new ViewClickListener() {
      @Override
      public void onViewClick(View v) {
        close();
      }
    });
  }

  private void setupList(View v, int curQuestion) {
    if(alternatives == null) {
      return;
    }
    // The adapter reports a check through its listener, which marks the row and answers at once,
    // so a single tap ends the dialog.
    listView = (ListView) v.findViewById(R.id.lv_string_list);
    adapter = new AlternativeAdapter((Activity)v.getContext(), R.layout.radio_list_item,
        alternatives, redToggle.isChecked(), showHidden, imageGetter, readOnly, curQuestion);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setAdapter(adapter);
    adapter.setOnItemCheckedListener(new AlternativeAdapter.OnItemCheckedListener() {
      @Override
      public void onItemChecked(int pos, boolean yes) {
        listView.setItemChecked(pos, yes);
        selectAlternative(pos);
      }
    });
  }

  private void setupNoAnswer(View v) {
    // The no-answer option exists only in the desktop interface, and its button stays hidden in
    // read-only mode.
    if(!Sure.isDesktopInterface()) {
      return;
    }
    View listBt = v.findViewById(R.id.btn_view_string_list_select);
    listBt.setVisibility(View.VISIBLE);
    Button btn = (Button) v.findViewById(R.id.btn_no_answer_string_list_select);
    if(!readOnly) {
      btn.setVisibility(View.VISIBLE);
      btn.setOnClickListener(new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
          callback.onAnswer(activity, "");
          close();
        }
      });
    }
  }

  private void selectAlternative(int pos) {
    try {
      // The tapped position goes through the adapter because rows hidden by the red toggle make
      // list positions differ from indices into alternatives. Any failure here is only printed,
      // and close below still runs.
      Question.Alternative alternative = alternatives.get(adapter.toAlternativeIndex(pos));
      selected = alternative;
      String answer = String.valueOf(alternative.getOrd());
      callback.onAnswer(activity, answer);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    close();
  }

  /**
   * Matches by object identity, not by ordinal, so selected must come from the current
   * alternatives list; it is called again after the red toggle flips because the list positions
   * shift then.
   */
  private void checkSelected() {
    if(selected == null) {
      return;
    }
    for(int i = 0; i < alternatives.size(); i++) {
      if(alternatives.get(i) == selected) {
        listView.setItemChecked(adapter.toListPosition(i), true);
        return;
      }
    }
  }

  @Override
  protected void setupContent(Activity activity, View v, Bundle savedInstanceState,
      SureDialogFragment oldDialog) {
    // Only curQuestion comes from the bundle; the remaining fields are copied from oldDialog
    // below.
    if(savedInstanceState != null) {
      curQuestion = savedInstanceState.getInt("curQuestion");
    }
    if(oldDialog != null && oldDialog instanceof QuestionAlternativeDialog) {
      QuestionAlternativeDialog oldDialogTyped = (QuestionAlternativeDialog) oldDialog;
      redEnabled = oldDialogTyped.redEnabled;
      alternatives = oldDialogTyped.alternatives;
      selected = oldDialogTyped.selected;
      showHidden = oldDialogTyped.showHidden;
      readOnly = oldDialogTyped.readOnly;
      initialChoice = oldDialogTyped.initialChoice;
      callback = oldDialogTyped.callback;
      // The form controller is taken from the hosting activity rather than from the old dialog, so
      // the host must be a FormActivity.
      imageGetter = ((FormActivity) activity).getFormController();
    }

    redToggle = (CheckBox) v.findViewById(R.id.btn_show_hide_red);
    if(redEnabled) {
      // Hidden alternatives start shown unless fill-in mode is 1; the toggle is made visible and
      // wired only when the list is not restricted and holds red alternatives.
      redToggle.setChecked(Sure.getAppSettings().getFillinMode() != 1);
      if(!alternatives.isRestrictedFillInMode() && alternatives.hasRedAlternatives()) {
        redToggle.setVisibility(View.VISIBLE);
        redToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            adapter.setShowHidden(isChecked);
            checkSelected();
          }
        });
      }
    } else {
      redToggle.setVisibility(View.GONE);
    }

    // Must come after the redToggle setup above, since setupList reads its checked state.
    setupList(v, curQuestion);
    setupNoAnswer(v);
    setupCancel(v);

    if(redEnabled) {
      checkSelected();
    }
    else if(initialChoice > 0) {
      // Example: setupYesNo(2, ...) checks position 0, the yes row, while setupYesNo(1, ...)
      // checks position 1, the no row.
      listView.setItemChecked(initialChoice == 2 ? 0 : 1, true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("curQuestion", curQuestion);
  }

  public void setup(Question question, int rix, int cix, ArrayList<Short> rowFilter,
      SureFormData.HiddenList.HiddenItem hideConds, Answer.AutoAnswers autoAnswer, AnswerCallback callback,
      String[] rowText, int textRow, ArrayList<Short> selectedOrdArray,
      FormController imageGetter, ResultCallback resultCallback, int curQuestion) {
    this.showHidden = question.hasFlagH();
    this.imageGetter = imageGetter;
    super.setDismissCallback(resultCallback);
    this.redEnabled = true;
    this.callback = callback;
    this.curQuestion = curQuestion;
    // Passing -1 for rix or cix leaves that index at 0.
    if(rix != -1) {
      this.alternativeIndex = question.getMatrix().getRowOrdinal(rix);
    }
    if(cix != -1) {
      this.subIndex = question.getMatrix().getColCode(cix);
    }
    // readOnly follows the auto-answer state: per cell for type 13, per row for type 9, otherwise
    // the default flag; with no autoAnswer the list stays editable.
    if(question.isType13()) {
      readOnly = autoAnswer == null ? false : autoAnswer.isCellActive(alternativeIndex, subIndex);
    } else if(question.isType9()) {
      readOnly = autoAnswer == null ? false : autoAnswer.isRowActive(alternativeIndex);
    } else {
      readOnly = autoAnswer == null ? false : autoAnswer.isDefaultActive();
    }
    this.alternatives.clear();
    this.alternatives.loadAlternatives(question, rix, cix, rowFilter, hideConds, autoAnswer, rowText, textRow);
    // selectedOrdArray must not be null; only its first ordinal is used, and the first alternative
    // carrying that ordinal becomes selected. The return ends the search, and nothing follows it.
    if(selectedOrdArray.size() > 0) {
      short selectedOrd = selectedOrdArray.get(0);
      for(int i = 0; i < alternatives.size(); i++) {
        Question.Alternative alternative = alternatives.get(i);
        if(alternative.getOrd() == selectedOrd) {
          selected = alternative;
          return;
        }
      }
    }
  }

  public void setupYesNo(int selected, AnswerCallback callback, ResultCallback resultCallback) {
    super.setDismissCallback(resultCallback);
    this.showHidden = false;
    this.imageGetter = null;
    this.callback = callback;
    this.redEnabled = false;
    this.initialChoice = selected;
    // Each label array holds one slot per language up to the current index, and only the last
    // slot, the current language, is filled.
    int numLangs = SureFormData.getLangIndex() + 1;
    String[] yes = new String[numLangs];
    String[] no = new String[numLangs];
    yes[numLangs - 1] = Sure.getStringRes(R.string.yes);
    no[numLangs - 1] = Sure.getStringRes(R.string.no);
    alternatives.clear();
    // Yes has ordinal 2 and is added first, no has ordinal 1 and comes second. The answers are
    // therefore "2" and "1", and the row order matches the initialChoice mapping in setupContent.
    alternatives.add(new Question.AlternativeHideOrd((short)2, (short)2, yes));
    alternatives.add(new Question.AlternativeHideOrd((short)1, (short)1, no));
  }
}
