package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import common.app.callbacks.ActivityCommand;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.ViewClickListener;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
	static protected int activeFormIndex;
	protected SureFormData formData;
	protected int questionIndex = 0;
	protected int answerCount = 0;
	protected int answerGroupSize = 0;
	private int answerIndex = 0;
	private int activeRowIndex = 0;
	
	protected QuestionInputController answerHelper;
	private AlternativeListController2 answerHelper2;
	private AlternativeListController otherTextHelper;
	private MatrixTableController barcodeHelper;
	private File mediaFile;
	private float baseButtonSize;
	private float baseEditSize;
	private LinearLayout bottomLayout;
	protected ImageButton btnClearAnswer;
	private ImageButton btnClearComment;
	private Bundle savedState;
	private LinearLayout answerLayout;
	private EditText answerInput;
	private TextView statusView;
	private EditText commentInput;
	private TextView hintView;
	private LinearLayout checkBoxListLayout;
	private LinearLayout cancelLayout;
	private ImageButton btnNext;
	private ToggleButton toggleButton;
	private ToggleButton noButton;
	private ToggleButton toggleNoAnswer;
	private ImageButton backButton;
	ActivityCommand fontSizeCommand = new ActivityCommand() {
		@Override
		public void run(Activity activity, int selectedFontSize) {
			// The font delta is stored before the liveness check, so the setting is kept even when
			// the activity has finished.
			Sure.getAppSettings().setFontDelta(selectedFontSize);
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				String msg = "SelectedFontSizeCommand: activity died";
				FileLogger.logErrorToFile("SureForm", msg);
				return;
			}
			((FormActivity) activity).updateTextSizes();
		}
	};
	private LinearLayout choiceContainerTwo;
	private LinearLayout choiceContainerFour;
	private LinearLayout buttonRowThree;
	private LinearLayout buttonRowOne;
	
	protected ArrayList<Question.Alternative> selectedAlternatives = new ArrayList<>();
	protected ArrayList<Short> selectedCodes = new ArrayList<>();

	private static int callCount = 0;
	private boolean editing = false;
	
	// Nesting depth of check-change callbacks, so that programmatic unchecking does not re-enter the logic
	private int checkChangeDepth = 0;
	private void setupToggleIcons() {
		ImageSpan spanYesChecked = new ImageSpan(this, R.drawable.yes_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanYesUnchecked = new ImageSpan(this, R.drawable.yes_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoChecked = new ImageSpan(this, R.drawable.no_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoUnchecked = new ImageSpan(this, R.drawable.no_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoAnswerChecked = new ImageSpan(this, R.drawable.no_answer_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoAnswerUnchecked = new ImageSpan(this, R.drawable.no_answer_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		// Each span replaces the single placeholder character with a drawable, and each on/off
		// state gets its own string, so the text is never shown as a letter.
		SpannableString spanString = new SpannableString("X");
		spanString.setSpan(spanYesChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleButton.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanYesUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleButton.setTextOff(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noButton.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noButton.setTextOff(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoAnswerChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleNoAnswer.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoAnswerUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleNoAnswer.setTextOff(spanString);

		// Makes the three buttons act as a radio group that always keeps one checked. A tap that
		// unchecks the tapped button arrives at depth 1 and is turned back to checked. The
		// setChecked(false) calls on the other two re-enter at depth 2 or more, so they are not
		// reverted.
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkChangeDepth++;
				if (!isChecked && checkChangeDepth == 1) {
					buttonView.setChecked(true);
					isChecked = true;
				}
				if (isChecked) {
					if (buttonView == toggleButton) {
						noButton.setChecked(false);
						toggleNoAnswer.setChecked(false);
					} else if (buttonView == noButton) {
						toggleButton.setChecked(false);
						toggleNoAnswer.setChecked(false);
					} else { // (buttonView == toggleNoAnswer)
						toggleButton.setChecked(false);
						noButton.setChecked(false);
					}
				}
				checkChangeDepth--;
				// Only the outermost callback reads the choice and updates the input type, so one
				// tap gives one update even though several nested callbacks fire.
				if (checkChangeDepth == 0) {
					readChoiceInput();
					updateInputType();
				}
			}
		};
		toggleButton.setOnCheckedChangeListener(checkListener);
		noButton.setOnCheckedChangeListener(checkListener);
		toggleNoAnswer.setOnCheckedChangeListener(checkListener);
	}
	/**
	 * Rebuilds the selected codes and alternatives from the typed text, replacing any earlier
	 * selection.
	 */
	private void applyTextAnswer(boolean collectOtherTexts) {
		if (answerHelper.getQuestion().isType5()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			ArrayList<Short> foundCodes = parseHiddenIds(answerInput.getText().toString());
			selectedCodes.addAll(foundCodes);
			ArrayList<Question.Alternative> foundAlternatives = toAlternatives(selectedCodes);
			selectedAlternatives.addAll(foundAlternatives);
			statusView.setText("");
			if (Sure.isTrackingEnabled() && collectOtherTexts) {
				otherTextHelper.collectOtherTexts(formData.getAnswer(questionIndex).ensureOtherTextList());
				// Media files for flag 0x100 alternatives that are no longer selected are deleted,
				// so unchecking an alternative drops its photos.
				for (Question.Alternative alt : answerHelper.getQuestion().getAlternatives()) {
					if (alt.hasFlag0x100() && !selectedAlternatives.contains(alt)) {
						formData.deleteMediaFiles(questionIndex, alt.getCode(), (short) 0);
					}
				}
			}
			// Shows "n of m checked", where m counts only visible alternatives.
			if (statusView.getVisibility() == View.VISIBLE) {
				String text = String.format(
							getString(R.string.answer_checked_alernatives),
							selectedCodes.size(),
							formData.countVisibleAlternatives(questionIndex));
				statusView.setText(text);
			}
		}
	}
	/**
	 * Types not listed here pass without checks. Each branch shows its own message before
	 * returning false.
	 */
	private boolean validateInput(int type, String originalText) {
		if (type == 1) {
			if (!applyNumericAnswer(true)) {
				MessageDialog.showMessage(this, R.string.wrong_code);
				return false;
			}
		} else if (type == 5) {
			if (!validateAlternatives()) {
				return false;
			}
		} else if (type == 9) {
			if (!checkAndStoreAnswer(true, true)) {
				return false;
			}
		} else if (type == 10) {
			if (!checkAnswers(true)) {
				return false;
			}
		} else if (type == 13) {
			if (!checkTextAnswer(originalText)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * The status is cleared first, so non-numeric input leaves it blank. Returns false for types
	 * below 20 and on any lookup failure.
	 */
	private boolean showEnteredNumber() {
		if (answerHelper.getQuestion().isTypeAtLeast20()) {
			statusView.setText("");
			int val = 0;
			try {
				val = Integer.parseInt(answerInput.getText().toString());
				String result = answerHelper.getQuestion().getCls().lookupText(val);
				statusView.setText(result);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 *@param showMessage if true then shows message if bad comment
	 * Rule: if first selected alternative has flag 8 then empty comment text is bad,
	 * if it has flag 0x200 (need photo) then missing photo is bad.
	 */
	private boolean checkRequiredComments(int questionType, boolean showMessage) {
		if (questionType == 1) {
			if (selectedAlternatives.size() > 0 && selectedAlternatives.get(0).hasFlag8()) {
				String text = commentInput.getText().toString().trim();
				if (text.length() == 0) {
					if (showMessage) {
						MessageDialog.showMessage(this, R.string.enter_question_text_comment);
					}
					return false;
				}
			}
			if (selectedAlternatives.size() > 0 && selectedAlternatives.get(0).hasFlag0x200()) {
				if (!formData.hasMediaFileForRow(questionIndex, selectedAlternatives.get(0).getCode())) {
					if (showMessage) {
						MessageDialog.showMessage(this, R.string.enter_question_photo);
					}
					return false;
				}
			}
		} else if (questionType == 9) {
			if (selectedCodes.size() > 0) {
				Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
				int colIndex = matrix.indexOfColOrdinal(selectedCodes.get(0));
				if (colIndex != -1 && answerHelper.getQuestion().getMatrix().isColFlag8(colIndex)) {
					String text = commentInput.getText().toString().trim();
					if (text.length() == 0) {
						if (showMessage) {
							MessageDialog.showMessage(this, R.string.enter_question_text_comment);
						}
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * The index is mapped through the rotation before reset, so the caller passes the displayed
	 * position.
	 */
	private void resetAnswerAt(int qindex) {
		qindex = formData.getRotatedQuestion(qindex);
		formData.getAnswer(qindex).reset();
	}

	private boolean validateAlternatives() {
		if (!answerHelper.getQuestion().isType5()) {
			return true;
		}
		try {
			String[] pieces = Sure.splitString(answerInput.getText().toString().trim(), "\\s+");
			int numChecked = 0;
			Question question = answerHelper.getQuestion();
			// The minimum is capped by the visible alternatives so hidden ones cannot make it
			// unreachable. For example, a minimum of 3 with 2 visible gives 2, and -1 stays -1.
			int answerMin = Math.min(question.getAltMin(), formData.countVisibleAlternatives(questionIndex));
			int answerMax = question.getAltMax();
			short exclusiveOrd = -1;
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			for (int ii = 0; ii < pieces.length; ii++) {
				if (pieces[ii].length() == 0) {
					continue;
				}
				try {
					int code = Integer.parseInt(pieces[ii]);
					Question.Alternative alt = question.getAlternatives().getByCode(code);
					if ((hiddenItem != null && hiddenItem.isAltHidden(alt.getCode()))
						|| alt.hasFlag2() && Sure.getAppSettings().getFillinMode() == 2) {
						MessageDialog.showMessageText(this,
							getString(R.string.wrong_code) + ":" + code);
						return false;
					}
					if (alt.hasFlag4()) {
						exclusiveOrd = alt.getOrd();
					}
					if (alt.hasFlag0x100() && alt.hasFlag0x200() && !formData.hasMediaFileForRow(questionIndex, alt.getCode())) {
						MessageDialog.showMessageText(this,
							getString(R.string.need_photo_alt) + ":" + "\n\"" + alt.getText() + "\"");
						return false;
					}
				} catch (Exception e) {
					MessageDialog.showMessage(this, R.string.wrong_code);
					return false;
				}
				numChecked += 1;
			}
			// The count here is pieces.length, which includes empty pieces skipped in the loop. A
			// minimum of -1 means no limit.
			if (answerMin != -1 && answerMin > pieces.length) {
				// A single exclusive (flag 4) alternative meets the minimum on its own. A parse
				// failure here falls to the outer catch and rejects the input.
				if (pieces.length != 1 || !question.getAlternatives().getByCode(Integer.parseInt(pieces[0])).hasFlag4()) {
					MessageDialog.showMessageText(this, String.format(getString(R.string.need_no_less_min), answerMin));
					return false;
				}
			}
			if (answerMax != -1 && answerMax < pieces.length) {
				MessageDialog.showMessageText(this, String.format(getString(R.string.need_no_more_max), answerMax));
				return false;
			}
			if (exclusiveOrd != -1 && numChecked > 1) {
				MessageDialog.showMessageText(this,
					String.format(getString(R.string.alt_not_exclusive), exclusiveOrd));
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// Runs only after the count checks pass. Every collected other text must be non-blank.
		if (Sure.isTrackingEnabled()) {
			OtherTextList otherTextList = new OtherTextList();
			otherTextHelper.collectOtherTexts(otherTextList);
			for (Map.Entry<Short, String> entry : otherTextList.getAltTexts((short) 0, (short) 0)) {
				if (entry.getValue() == null || entry.getValue().trim().length() == 0) {
					MessageDialog.showMessage(this, R.string.need_othertext);
					return false;
				}
			}
		}
		// The selection is rebuilt from the text only once every check has passed, so a rejected
		// entry leaves the stored selection unchanged.
		applyTextAnswer(true);
		return true;
	}
	private boolean acceptText(int questionType, String answer) {
		answer.length();
		return true;
	}
	/**
	 * Dates are compared as strings, so the reformatted answer and the bounds must have the same
	 * length and field order. An empty answer is accepted. An empty result from reformatting means
	 * the date is invalid. A bound of -1 is not checked.
	 */
	private boolean validateDate(int questionType, String answer) {
		String msg = null;
		if (questionType == 15) {
			Question question = answerHelper.getQuestion();
			if (answer.length() == 0) {
				return true;
			}
			answer = Sure.reformatDateFormat(answer);
			if (answer.length() == 0) {
				msg = getString(R.string.wrong_date_msg);
			} else {
				String minValue = Sure.intToString(question.getAltMin());
				String maxValue = Sure.intToString(question.getAltMax());
				if (question.getAltMin() != -1 && answer.compareTo(minValue) < 0) {
					msg = String.format(getString(R.string.wrong_date_interval_val_msg));
				} else if (question.getAltMax() != -1 && answer.compareTo(maxValue) > 0) {
					msg = String.format(getString(R.string.wrong_date_interval_val_msg));
				} else {
					return true;
				}
			}
			MessageDialog.showMessageText(this, msg);
			return false;
		}
		return true;
	}
	/**
	 * Outside tracking mode, answerGroupSize must be non-zero or the division throws. For example,
	 * answerCount 12 and group size 3 give rowCount 4. Tracking mode applies the whole matrix,
	 * with -1 for both indices.
	 */
	private void saveAnswer(String strAnswer, String otherText) {
		Answer answer;
		Question question;
		int rowIndex;
		int rowCount;
		int colIndex;
		int colCount;
		if (!Sure.isTrackingEnabled()) {
			answer = formData.getAnswer(questionIndex);
			question = answerHelper.getQuestion();
			rowIndex = answerIndex;
			rowCount = answerCount / answerGroupSize;
			colIndex = activeRowIndex;
			colCount = answerGroupSize;
		} else {
			answer = formData.getAnswer(questionIndex);
			question = answerHelper.getQuestion();
			rowIndex = -1;
			rowCount = answerHelper.getQuestion().getMatrix().getRowCount();
			colIndex = -1;
			colCount = 1;
		}
		answer.applyAnswer(question, strAnswer, otherText, null, rowIndex, rowCount, colIndex, colCount);
		// The answer flag is set only for a new entry, and only once callCount is above 1.
		if (!editing) {
			formData.getAnswer(questionIndex).setAnswerFlag(callCount > 1);
		}
	}
	/**
	 * Empty input is accepted. Only type 3 is parsed and range-checked.
	 */
	private boolean validateDecimal(int questionType, String sval) {
		if (sval.length() == 0) {
			return true;
		}
		if (questionType == 3) {
			float val = 0;
			try {
				val = Float.parseFloat(sval);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				MessageDialog.showMessage(this, R.string.bad_num_val_msg);
				return false;
			}
			if (answerHelper.getQuestion().inRangeOne(val)) {
				return true;
			}
			MessageDialog.showMessage(this, R.string.wrong_interval_val_msg);
				return false;
		}
		return true;
	}
	private void setupInputListeners() {
		// Focus and click scroll the form down only outside tracking mode.
		if (!Sure.isTrackingEnabled()) {
			View.OnFocusChangeListener inputFocusListener = new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						scrollToBottomDelayed();
					}
				}
			};
			answerInput.setOnFocusChangeListener(inputFocusListener);
			commentInput.setOnFocusChangeListener(inputFocusListener);
			View.OnClickListener inputClickListener = new View.OnClickListener() {
				@Override public void onClick(View v) {
					scrollToBottomDelayed();
				}
			};
			answerInput.setOnClickListener(inputClickListener);
			commentInput.setOnClickListener(inputClickListener);
		}
	}
	/**
	 * Only read-only, non-tracking mode rebuilds the codes. The denominator counts matrix columns
	 * for type 10, otherwise the visible alternatives of the active row.
	 */
	private void applyTextSelection() {
		if (answerHelper.isReadOnlyMode() && !Sure.isTrackingEnabled()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			ArrayList<Short> foundCodes = parseSelectedAnswers(answerInput.getText().toString());
			selectedCodes.addAll(foundCodes);
			if (statusView.getVisibility() == View.VISIBLE) {
				int alternateCount = answerHelper.getQuestion().isType10() ?
					formData.countVisibleMatrixColumns(questionIndex) :
					formData.countVisibleRowAlternatives(questionIndex, activeRowIndex);
				String text = String.format(
					getString(R.string.answer_checked_alernatives),
					selectedCodes.size(),
					alternateCount);
				statusView.setText(text);
			}
		}
	}
	/**
	 * Empty input is accepted. Only type 6 is checked: it must parse, be non-negative and be in
	 * range.
	 */
	private boolean validateInteger(int questionType, String sval) {
		if (sval.length() == 0) {
			return true;
		}
		if (questionType == 6) {
			int val = 0;
			try {
				val = Integer.parseInt(sval);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				MessageDialog.showMessage(this, R.string.bad_int_val_msg);
				return false;
			}
			if (val < 0) {
				MessageDialog.showMessage(this, R.string.bad_int_val_msg);
				return false;
			}
			if (answerHelper.getQuestion().inRangeOne(val)) {
				return true;
			}
			MessageDialog.showMessage(this, R.string.wrong_interval_val_msg);
			return false;
		}
		return true;
	}

	private void bindClearButtons() {
		btnClearAnswer = findViewById(R.id.btn_new_form_clear_answer);
		btnClearAnswer.setOnClickListener(new ViewClickListener() {
			@Override public void onViewClick(View view) {
				// After clearing, auto rules are reapplied. The inputs are reloaded only when a
				// rule changed the answer.
				resetInputs();
				if (Sure.isTrackingEnabled() || answerCount == 0) {
					if (formData.applyAutoRulesToQuestion(questionIndex, true)) {
						loadAnswerIntoInputs();
					}
				}
			}
		});
		btnClearComment = findViewById(R.id.btn_new_form_clear_comment);
		btnClearComment.setOnClickListener(new ViewClickListener() {
			@Override public void onViewClick(View view) {
				clearNoteText();
			}
		});
	}
	/** Each checkbox column must have at least its minimum and no more than its maximum rows with YES ("1") values. */
	private boolean validateMatrixResult(String strAnswer, boolean acceptForm) {
		Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
		if (Sure.isTrackingEnabled()) {
			String[] lines = null;
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			HashSet<Pair<Integer, Integer>> checkedCells = barcodeHelper.getSelectedCells();
			for (int colIndex = 0; colIndex < matrix.getColCount(); colIndex++) {
				// Only type-0 (checkbox) columns and visible columns are counted.
				if (matrix.getColType(colIndex) != 0) {
					continue;
				}
				if (hiddenItem != null && hiddenItem.isMatrixColHidden(matrix.getColCode(colIndex))) {
					continue;
				}
				// Visible rows depend on the cells checked now. The minimum is capped by that
				// count, like the alternatives minimum.
				int visibleRowCount = formData.countVisibleMatrixRows(questionIndex, colIndex, checkedCells);
				int answerMin = Math.min(matrix.getColAnswerMin(colIndex), visibleRowCount);
				short answerMax = matrix.getColAnswerMax(colIndex);
				if (answerMin == -1 && answerMax == -1) {
					continue;
				}
				// The answer is split into row lines at most once, and only if some column has a
				// limit.
				if (lines == null) {
					lines = Sure.splitString(strAnswer, "\\|");
				}
				int numChecked = 0;
				for (int rowIndex = 0; rowIndex < matrix.getRowCount(); rowIndex++) {
					// A row missing from the answer ends the count. A row too short for this
					// column is skipped. A non-numeric cell is logged and not counted.
					if (rowIndex < lines.length) {
						String line = lines[rowIndex];
						String[] items = Sure.splitString(line, " ");
						if (colIndex >= items.length) {
							continue;
						}
						try {
							int bitVal = Integer.parseInt(items[colIndex]);
							if (bitVal == 1) {
								numChecked += 1;
							}
						} catch (NumberFormatException e) {
							FileLogger.logErrorWithError("SureForm",
							"setMatrixGenericResult: " + items[colIndex], e);
						}
					} else {
						break;
					}
				}
				if (answerMin != -1 && answerMin > numChecked) {
					String text = String.format(getString(R.string.yes_need_no_less_min),
						matrix.getColText(colIndex), answerMin);
					MessageDialog.showMessageText(this, text);
					return false;
				} else if (answerMax != -1 && answerMax < numChecked) {
					String text = String.format(getString(R.string.yes_need_no_more_max),
						matrix.getColText(colIndex), answerMax);
					MessageDialog.showMessageText(this, text);
					return false;
				}
			}
			// Other texts are stored only when the form is being accepted, not on a plain check.
			if (acceptForm) {
				barcodeHelper.fillOtherTexts(formData.getAnswer(questionIndex).ensureOtherTextList());
			}
		} else {
			// Outside tracking mode, the active row index selects the column type.
			byte type8 = matrix.getColType(activeRowIndex);
			if (type8 == 2) {
				if (!checkAndStoreAnswer(true, acceptForm)) {
					return false;
				}
			} else if (type8 == 3) {
				if (!checkAnswers(acceptForm)) {
					return false;
				}
			}
		}
		return true;
	}
}
