package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ResultCallback;

import common.app.callbacks.AlternativeActions;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AlternativeList;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.ViewClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
	protected static SureFormData currentForm;
	
	protected SureFormData formData;
	private HtmlImageGetter answerContext;
	private AlternativeActions itemActions;

	private TextView hintView;
	protected boolean dirty;

	private LinearLayout answerLayout2;
	private LinearLayout bottomLayout2;
	private ImageView phoneIcon;
	private EditText answerInput;
	private EditText commentInput;
	private TimePicker timePicker;
	private DatePicker datePicker;
	private TextView alternativeText;
	private LinearLayout checkBoxListLayout;
	private LinearLayout choiceContainerFour;
	private LinearLayout actionLayout;
	private TableFixHeaders tableView;
	private MatrixTableController barcodeHelper;

	protected Button submitButton;
	protected ImageButton previousButton;

	private boolean hasDatePicker;
	private boolean datePickerInitialized;

	private File photoFile;
	
	protected int questionIndex = 0;

	private String currentText;

	private float basePinSize;
	private float questionTextSize;
	private float baseStatusSize;
	private float baseButtonSize;

	protected QuestionInputController answerHelper;
	
	protected int pageIndex = 0;
	protected int subIndex = 0;
	
	protected int answerCount = 0;
	protected int answerGroupSize = 0;

	private int activeRowIndex = 0;
	private boolean editing = false;

	protected ArrayList<Question.Alternative> selectedAlternatives = new ArrayList<Question.Alternative>();
	protected ArrayList<Short> selectedCodes = new ArrayList<Short>();

	/**
	 * Validates the typed codes only in read-only mode; in any other mode it returns true without
	 * checking. Any failure shows a message (except in the outer catch) and returns false before
	 * the selection is applied.
	 */
	private boolean checkAnswers(boolean store) {
		Question question = answerHelper.getQuestion();
		SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
		if (answerHelper.isReadOnlyMode()) {
			if (!Sure.isTrackingEnabled()) {
				try {
					// Codes are separated by whitespace, so "3  7" yields two codes. Empty pieces
					// are neither checked nor counted.
					String[] codes = Sure.splitString(this.answerInput.getText().toString().trim(), "\\s+");
					short exclusive = -1;
					int selectedCount = 0;
					for (int i = 0; i < codes.length; ++i)
						if (codes[i] != null && codes[i].length() != 0) {
							try {
								short code = Short.parseShort(codes[i]);
								// For type 10 the codes refer to matrix columns. Otherwise they
								// refer to the alternatives of the active row.
								if (question.isType10()) {
									int indexOfSelected = question.getMatrix()
											.indexOfCode(code);
									if (indexOfSelected == -1) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									// A hidden code counts as a wrong code, as does a locked one
									// when the fill-in mode is 2.
									if ((hiddenItem != null && hiddenItem
											.isMatrixColHidden(question
													.getMatrix().codeAt(
															indexOfSelected)))
											|| (question.getMatrix().isLockedAt(
													indexOfSelected) && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									// Only the last exclusive code seen is remembered. It is
									// enough to reject mixing it with other codes below.
									if (question.getMatrix().isExclusiveAt(
											indexOfSelected))
										exclusive = question.getMatrix()
												.idAt(indexOfSelected);
								} else {
									AlternativeList alternatives = question
											.getMatrix().alternativesAt(
													activeRowIndex);
									int indexOfSelected = alternatives
											.indexOfCode(code);
									if (indexOfSelected == -1) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									if ((hiddenItem != null && hiddenItem
											.isMatrixAltHidden(question
													.getMatrix()
													.codeAt(activeRowIndex),
													alternatives.get(
															indexOfSelected)
															.getCode()))
											|| (alternatives.get(indexOfSelected)
													.isLocked() && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + (int) code);
										return false;
									}
									if (alternatives
											.get(indexOfSelected).isExclusive())
										exclusive = alternatives
												.get(indexOfSelected)
												.getId();
								}
							} catch (Exception e) {
								MessageDialog.showMessage(FormActivity.this,
										R.string.wrong_code);
								return false;
							}
							++selectedCount;
						}
					if (question.isType10()) {
						int min = question.getAltMin();
						int rowCount = formData.countVisibleMatrixColumns(questionIndex);
						// The minimum is capped at the number of visible columns. For example, a
						// minimum of 3 with 2 visible columns requires only 2.
						min = Math.min(min, rowCount);
						// Selecting an exclusive code waives the minimum.
						if (min != -1 && exclusive == -1 && (min > selectedCount)) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													getString(R.string.need_no_less_min),
													min));
							return false;
						} else if (question.getAltMax() != -1
								&& question.getAltMax() < selectedCount) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													getString(R.string.need_no_more_max),
													question.getAltMax()));
							return false;
						}
					}
					// An exclusive code must stand alone. For example, "4 9" is rejected when 4 or
					// 9 is exclusive.
					if (exclusive != -1 && selectedCount > 1) {
						MessageDialog
								.showMessageText(
										FormActivity.this,
										String.format(
												getString(R.string.col_not_exclusive),
												(int) exclusive));
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			} else {
				// In tracking mode there is one "|"-separated segment per matrix row, in row
				// order. Rows past the last segment are treated as empty, so a row minimum can
				// still reject them.
				String[] rows = Sure.splitString(this.answerInput.getText().toString(),"\\|");
				final int minAlt = Math.min(question.getAltMin(), formData.countVisibleMatrixColumns(questionIndex));
				for (int rowIndex = 0; rowIndex < question.getMatrix().rowCount(); ++rowIndex) {
					// Hidden rows are skipped entirely, including their segment's contents.
					if (!(hiddenItem != null && hiddenItem
							.isMatrixRowHidden(question.getMatrix().rowCodeAt(rowIndex)))) {
						String codePrefix = (question.hasQuestionFlag8() ? getString(R.string.matrix_col_no)
								: getString(R.string.matrix_row_no))
								+ question.getMatrix().rowCodeAt(rowIndex) + ": ";
						String[] codes;
						if (rowIndex < rows.length)
							codes = Sure.splitString(rows[rowIndex].trim(), "\\s+");
						else
							codes = new String[0];
						short exclusive = -1;
						int selectedCount = 0;
						for (int i = 0; i < codes.length; ++i) {
							if (codes[i].length() != 0) {
								try {
									short code = Short.parseShort(codes[i]);
									int indexOfSelected = question.getMatrix()
											.indexOfCode(code);
									if (indexOfSelected == -1) {
										MessageDialog
												.showMessageText(
														FormActivity.this,
														codePrefix
																+ getString(R.string.wrong_code)
																+ ":" + code);
										return false;
									}
									if ((hiddenItem != null && hiddenItem
											.isMatrixColHidden(question
													.getMatrix().codeAt(
															indexOfSelected)))
											|| (question.getMatrix().isLockedAt(
													indexOfSelected) && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog
												.showMessageText(
														FormActivity.this,
														codePrefix
																+ getString(R.string.wrong_code)
																+ ":" + code);
										return false;
									}
									if (question.getMatrix().isExclusiveAt(
											indexOfSelected))
										exclusive = question.getMatrix()
												.idAt(indexOfSelected);
								} catch (Exception e) {
									MessageDialog
											.showMessageText(
													FormActivity.this,
													codePrefix
															+ getString(R.string.wrong_code));
									return false;
								}
								++selectedCount;
							}
						}
						// Exclusivity is checked before the minimum and maximum, so a mixed
						// exclusive selection reports that error first.
						if (exclusive != -1 && selectedCount > 1) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											codePrefix
													+ String.format(
															getString(R.string.col_not_exclusive),
															(int) exclusive));
							return false;
						} else if (minAlt!=-1 && exclusive == -1 && (minAlt > selectedCount)) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													codePrefix
															+ getString(R.string.need_no_less_min),
													minAlt));
							return false;
						} else if (question.getAltMax() != -1
								&& question.getAltMax() < selectedCount) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													codePrefix
															+ getString(R.string.need_no_more_max),
													question.getAltMax()));
							return false;
						}
						// Other texts are collected again for each visible row. One blank text
						// rejects the whole input.
						final OtherTextList otherTexts = new OtherTextList();
						this.barcodeHelper.fillOtherTexts(otherTexts);
						for (Map.Entry<OtherTextList.OtherTextRef, String> otherText : otherTexts
								.getEntries()) {
							if (otherText.getValue() == null
									|| otherText.getValue().trim().length() == 0) {
								MessageDialog
										.showMessage(FormActivity.this,
												R.string.need_othertext);
								return false;
							}
						}
						if (store)
							formData.getAnswer(questionIndex)
									.setOtherTextList(otherTexts);
					}
				}
			}
			// Reached only when every check has passed.
			applyTextSelection();
		}
		return true;
	}

	/**
	 * Returns false when the question is not skippable. `validate` only controls whether messages
	 * are shown; `store` controls whether other texts are written to the answer.
	 */
	private boolean checkAndStoreAnswer(boolean validate, boolean store) {
		if (answerHelper.isSkippable()) {
			// Earlier selections are dropped before parsing, so a rejected input leaves nothing
			// selected.
			selectedAlternatives.clear();
			selectedCodes.clear();
			alternativeText.setText("");
			// An empty input is accepted as "no answer".
			if (answerInput.getText().toString().length() == 0)
				return true;
			Question question = answerHelper.getQuestion();
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			if (Sure.isTrackingEnabled()) {
				// Each "|"-separated segment holds a single column code for the row at the same
				// position.
				String[] rows = Sure.splitString(answerInput.getText().toString(), "\\|");
				HashSet<Integer> used = new HashSet<Integer>();
				int rowIndex = 0;
				for (; rowIndex < rows.length; rowIndex++) {
					// Hidden rows are skipped unless the question is exclusive type 9.
					if (!question.isExclusive9() && hiddenItem != null && hiddenItem.isMatrixRowHidden(question.getMatrix().rowCodeAt(rowIndex)))
						continue;
					final String row = rows[rowIndex].trim();
					if (row.length() == 0)
						continue;
					short code = Short.parseShort(row);
					int indexOfAnswer = question.getMatrix().indexOfCode(code);
					// Any rejection breaks out early. The check after the loop detects this
					// because rowIndex stops short of rows.length.
					if (indexOfAnswer == -1)
						break;
					// In exclusive mode a column may be chosen by at most one row, tracked in
					// `used`.
					if (question.isExclusive9()) {
						for (int j = 0; j < rowIndex; ++j) {
							if (used.contains(indexOfAnswer)) {
								indexOfAnswer = -1;
								break;
							}
						}
						if (indexOfAnswer == -1)
							break;
					} else if (hiddenItem != null
							&& hiddenItem.isMatrixColHidden(question.getMatrix().codeAt(indexOfAnswer)))
						break;
					if (!question.isExclusive9()
							&& question.getMatrix().isLockedAt(indexOfAnswer)
							&& Sure.getAppSettings().getFillinMode() == 2)
						break;
					used.add(indexOfAnswer);
				}
				// A loop that stopped before the last segment means some row was rejected.
				if (rowIndex < rows.length) {
					if (validate)
						MessageDialog.showMessage(FormActivity.this,
								R.string.wrong_code);
					return false;
				}
				if (store) {
					OtherTextList otherTexts = new OtherTextList();
					this.barcodeHelper.fillOtherTexts(otherTexts);

					// Every other-text field must be non-blank before anything is stored.
					for (Map.Entry<OtherTextList.OtherTextRef, String> otherText : otherTexts.getEntries()) {
						if (otherText.getValue() == null
								|| otherText.getValue().trim().length() == 0) {
							if (validate)
								MessageDialog.showMessage(FormActivity.this, R.string.need_othertext);
							return false;
						}
					}
					formData.getAnswer(questionIndex).setOtherTextList(otherTexts);
				}
				return true;
			}
			try {
				// Outside tracking, the whole input must be a single code.
				short code = Short
						.parseShort(answerInput.getText().toString());
				if (question.isType9()) {
					int indexOfAnswer = question.getMatrix().indexOfCode(
							code);
					if (indexOfAnswer == -1)
						throw new MyError();
					// From here on `code` holds the column id rather than the typed code.
					code = question.getMatrix().idAt(indexOfAnswer);

					// Maps the sub-question to its rotated row. For example, subIndex 7 with a
					// group size of 3 gives group 2.
					int rowIndex = formData.getAnswer(questionIndex)
							.getRowRotation(subIndex / answerGroupSize);

					// The same column id may not be the stored answer of another row.
					if (question.isExclusive9()) {
						String[] allAnswer = formData
								.getAnswer(questionIndex)
								.getMatrixAnsw();
						for (int i = 0; i < allAnswer.length; i++) {
							if (i != rowIndex
									&& allAnswer[i] != null
									&& allAnswer[i].length() != 0
									&& code == Short
											.parseShort(allAnswer[i]))
								throw new MyError();
						}
					} else if (hiddenItem != null
							&& hiddenItem.isMatrixColHidden(question
									.getMatrix().codeAt(indexOfAnswer)))
						throw new MyError();
					if (!question.isExclusive9()
							&& question.getMatrix().isLockedAt(
									indexOfAnswer)
							&& Sure.getAppSettings().getFillinMode() == 2)
						throw new MyError();
					selectedCodes.add(question.getMatrix().idAt(
							indexOfAnswer));
					alternativeText
							.setText(answerHelper.getQuestion().hasFlagH() ? Sure
									.parseAnswerHtml(question.getMatrix()
											.textAt(indexOfAnswer), null,
											null) : question.getMatrix()
									.textAt(indexOfAnswer));
					// The comment text is stored as the other text for this row, under sub-code 0.
					if (store)
						if (question.getMatrix().isOtherTextAt(
								indexOfAnswer))
							formData.getAnswer(questionIndex)
									.ensureOtherTextList()
									.putText(
											question.getMatrix().rowCodeAt(
													rowIndex), (short) 0,
											commentInput.getText()
													.toString());
				} else {
					// For non-type-9 questions the code refers to the alternatives of the active
					// row.
					AlternativeList alternatives = question.getMatrix()
							.alternativesAt(activeRowIndex);
					int indexOfAnswer = alternatives.indexOfCode(code);
					if (indexOfAnswer == -1)
						throw new MyError();
					if (hiddenItem != null
							&& hiddenItem.isMatrixAltHidden(question.getMatrix()
									.codeAt(activeRowIndex),
									alternatives.get(indexOfAnswer).getCode()))
						throw new MyError();
					if (alternatives.get(indexOfAnswer).isLocked() && Sure.getAppSettings().getFillinMode() == 2) {
						throw new MyError();
					}

					selectedCodes.add(alternatives.get(indexOfAnswer)
							.getId());
					alternativeText.setText(answerHelper.getQuestion()
							.hasFlagH() ? Sure.parseAnswerHtml(
							alternatives.get(indexOfAnswer).getText(), null, null)
							: alternatives.get(indexOfAnswer).getText());
				}
			} catch (MyError e) {
				if (validate)
					MessageDialog.showMessage(FormActivity.this, R.string.wrong_code);
				return false;
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	private boolean checkTextAnswer(String input) {
		return validateMatrixResult(input, true);
	}

	private void setupCloseButton() {
		ImageButton button2 = (ImageButton) findViewById(R.id.tv_new_form_close);
		button2.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				onExitRequested();
			}
		});
		Sure.setTouchFeedback(button2);
	}

	private void initPickerListeners() {
		// Runs once, and only when the form has a date picker.
		if (!datePickerInitialized && hasDatePicker) {
			DatePicker picker = datePicker;
			if (picker != null) {
				// Reinitialises with the picker's current date so the listener can be attached
				// without changing the shown value.
				picker.init(picker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int month, int day) {
								setDateText(year, month, day);
							}
						});
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hours,
							int minutes) {
						// The time picker has no seconds, so 0 is passed.
						setTimeText(hours, minutes, 0);
					}
				});
				datePickerInitialized = true;
			}
		}
	}

	private void setupSelectButton() {
		// The select button is wired only when tracking is off.
		if (!Sure.isTrackingEnabled()) {
			this.submitButton = (Button) findViewById(R.id.btn_new_form_select_from_list_answer);
			this.submitButton.setOnClickListener(new ViewClickListener() {

				@Override
				public void onViewClick(View v) {
					// The order of these checks matters. Type 13 chooses its dialog by the active
					// row's status: 2 gives multi-select, 3 gives single select.
					if (answerHelper.getQuestion().isTypeAtLeast20())
						showTextInputDialog();
					else if (answerHelper.getQuestion().isType1()) {
						showSelectionDialog();
					} else if (answerHelper.getQuestion().isType5()) {
						showAlternativeDialog();
					} else if (answerHelper.getQuestion().isType9()
							|| (answerHelper.getQuestion().isType13() && answerHelper
									.getQuestion().getMatrix()
									.statusAt(activeRowIndex) == 2))
						showMultiSelectDialog();
					else if (answerHelper.getQuestion().isType10()
							|| (answerHelper.getQuestion().isType13() && answerHelper
									.getQuestion().getMatrix()
									.statusAt(activeRowIndex) == 3))
						showSelectDialog();
				}
			});
		}
	}

	private boolean checkTimeValue(int qType, String input) {
		// Only type 16 is checked, and an empty input is allowed.
		if (qType == 16
				&& input.length() == 0)
			return true;
		// An empty result from reformatting means the time could not be parsed.
		if (qType == 16
				&& Sure.reformatTimeFull(input).length() == 0) {
			MessageDialog.showMessageText(FormActivity.this,
					getString(R.string.wrong_time_msg));
			return false;

		}
		return true;
	}

	private void moveToPage(int targetSubQuestion) {
		Answer.ShortHolder skipReason = new Answer.ShortHolder();
		// Outside editing, the timer is stopped and, when not researching online, errors on the
		// current page must be confirmed. Declining keeps the page and restores subIndex.
		if (!editing) {
			formData.getAnswer(questionIndex).stopTimer();
			if (!Sure.getAppSettings().isResearchOnline()
					&& formData.isQuestionShownAt(pageIndex, pageIndex)) {
				String errorLabel = formData.getAnswerLabel(pageIndex, pageIndex);
				if (errorLabel.length() != 0) {
					if (!MessageDialog.askYesNo(FormActivity.this, "", getString(R.string.errors_in_question) + ":\n" + errorLabel + "\n"	+ getString(R.string.continue_anketa))) {
						subIndex = targetSubQuestion;
						return;
					}
				}
			}
		}
		noOpSignatureHook(true);
		int newQuestionIndex;
		boolean questionEvaluatedByRule = false;
		if (editing) {
			Answer answer = formData.getAnswer(questionIndex);
			String inputStr = answer.getInputStr();
			// Rules are re-run only when the answer text differs from the text shown when editing
			// began.
			questionEvaluatedByRule = !inputStr.equals(currentText)
					&& formData.applyAutoRules(questionIndex, questionIndex,
							true);
		}
		int oldQuestionIndex = pageIndex;
		// Advances past questions that are hidden or already complete. It stops at the first
		// visible, incomplete question or at the end of the template.
		while (true) {
			newQuestionIndex = findNextQuestion(skipReason);
			// A jump of more than one question into a rotation interval is cut to the next
			// question.
			if ((newQuestionIndex > pageIndex + 1)
					&& (formData.findRotationIntervalIndex(newQuestionIndex) != -1))
				newQuestionIndex = pageIndex + 1;
			// Answers of questions jumped over are reset.
			for (int toClear = pageIndex + 1; toClear < newQuestionIndex
					&& toClear < formData.getTemplate().getQuestionCount(); toClear++) {
				resetAnswerAt(toClear);
			}
			if (formData.isQuestionShownInRotation(pageIndex,
					newQuestionIndex - 1)) {
				formData.moveToQuestion(editing ? -1 : (newQuestionIndex - 1));
			}
			if (newQuestionIndex >= formData.getTemplate().getQuestionCount())
				break;
			if (!formData.isQuestionHidden(formData
					.getRotatedQuestion(newQuestionIndex))) {
				if (!editing) {
					formData.applyAutoRulesToQuestion(
							formData.getRotatedQuestion(newQuestionIndex),
							false);
				} else
					questionEvaluatedByRule |= formData.applyAutoRules(
							formData.getRotatedQuestion(pageIndex),
							formData.getRotatedQuestion(newQuestionIndex - 1),
							true);
				if (!formData.isQuestionComplete(formData
						.getRotatedQuestion(newQuestionIndex)))
					break;
			}
			pageIndex = newQuestionIndex;
		}
		// Visible questions that were passed over with errors must be confirmed. Declining returns
		// to the starting page.
		if (oldQuestionIndex + 1 < newQuestionIndex
				&& formData.isQuestionShownAt(oldQuestionIndex + 1,
						newQuestionIndex - 1)) {
			String errorLabel = formData.getAnswerLabel(oldQuestionIndex + 1,
					newQuestionIndex - 1);
			if (errorLabel.length() != 0) {
				beforeModalDialog();
				boolean doContinue = MessageDialog.askYesNo(FormActivity.this,
						"",
						getString(R.string.errors_in_question) + ":\n"
								+ errorLabel + "\n"
								+ getString(R.string.continue_anketa));
				afterModalDialog(true);
				if (!doContinue) {
					pageIndex = oldQuestionIndex;
					subIndex = targetSubQuestion;
					return;
				}
			}
		}
		// When editing changed auto answers, advancing waits for the message with code 10. The
		// pending array keeps the order old index, sub-question, new index, skip reason.
		if (editing && questionEvaluatedByRule)
			MessageDialog.createMessageWithCode(10,
					R.string.auto_answer_change).withPendingResult(
					new int[] { oldQuestionIndex, targetSubQuestion,
							newQuestionIndex, skipReason.value }).showFrom(this);
		else {
			if (advanceWithQuota(oldQuestionIndex, targetSubQuestion,
					newQuestionIndex))
				checkNextQuestion(skipReason.value);
		}
	}

	private void initFormHelper() {
		this.answerHelper = new QuestionInputController(this,
				new ActionCallback() {
					@Override
					public void onAction() {
						goToNextQuestion();
					}
				});
	}

	private void goToNextPage() {
		// Captured before subIndex changes so that a cancelled move can restore it.
		final int target = this.subIndex;
		if (!Sure.isTrackingEnabled() && this.answerCount > 0) {
			Question question = formData.getTemplate().getQuestionAt(
					questionIndex);
			// Steps through the grouped answers first. For example, with 4 answers, subIndex 2
			// becomes 3.
			if (subIndex < answerCount - 1) {
				subIndex++;
				skipHiddenAlternatives();
				// skipping hidden alternatives can push subIndex to answerCount, which falls
				// through to leaving the page.
				if (subIndex < answerCount) {
					checkNextQuestion((short) 0);
					return;
				}
			}
			// With flag T, the page is left only from the comment dialog's callback, through the
			// activity it passes back.
			if (question.hasFlagT()) {
				// move only after the comment dialog returns
				showTextFieldDialog(
						getString(R.string.enter_question_text_comment),
						new ResultCallback() {
							@Override
							public void onResult(Activity activity, int questionIndex,
									String value) {
								if (activity != null) {
									((FormActivity) activity)
											.moveToPage(target);
								}
							}
						});
				return;
			}
		}
		moveToPage(target);
	}

	private boolean checkTextLength(int type, String input) {
		// Only type 2 has length limits, and -1 means no limit. The minimum is checked before the
		// maximum.
		if (type == 2) {
			final Question question = answerHelper.getQuestion();
			final int len = input.length();
			String message = null;
			if (question.getAltMin() != -1
					&& question.getAltMin() > len) {
				message = String
						.format(getString(R.string.need_no_less_length),
								question.getAltMin());
			} else if (question.getAltMax() != -1
					&& question.getAltMax() < len) {
				message = String.format(
						getString(R.string.need_no_more_length),
						question.getAltMax());
			} else
				return true;
			MessageDialog.showMessageText(FormActivity.this, message);
			return false;
		}
		return true;
	}

}
