package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Question;
import quanolin.sure.data.Quota;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.Triple;
import quanolin.sure.utils.ViewClickListener;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.SipManager;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HtmlImageGetter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
	protected static SureFormData currentForm = null;

	// Navigation state
	protected int questionIndex = 0;
	protected int pageIndex = 0;
	protected int subIndex = 0;
	protected int answerCount = 0;
	protected int answerGroupSize = 0;
	private int answerIndex = 0;
	private int activeRowIndex = 0;

	private static int callCount = 0;

	private boolean editing = false;
	protected boolean dirty;
	private boolean isDirty = false;
	private File outputFile;
	private boolean hasDatePicker;

	protected SureFormData formData;

	private PopupMenu optionsMenu;

	// UI widgets
	private TextView titleView;
	private TextView hintView;
	private EditText answerInput;
	private ProgressBar progressBar;
	private ImageView photoView;
	private TextView statusView;
	private EditText altSearchField;
	private TextView alternativeText;
	protected ImageButton previousButton;
	private EditText commentInput;

	private SignatureView signatureView;
	private LinearLayout headerLayout;
	private LinearLayout footerLayout;
	private LinearLayout buttonRowOne;

	// Toggle buttons
	private ToggleButton toggleButton;
	private ToggleButton noButton;
	private ToggleButton toggleNoAnswer;

	private ImageView phoneIcon;
	private TableFixHeaders tableView;

	// Helper controllers
	protected QuestionInputController answerHelper;
	private AlternativeListController2 answerHelper2;
	private AlternativeListController otherTextHelper;
	private SearchController answerHandler;
	private MatrixTableController barcodeHelper;

	private GestureDetector gestureDetector;
	private static SipManager.SipCallback pendingCallback;

	protected ArrayList<Question.Alternative> selectedAlternatives = new ArrayList<>();
	protected ArrayList<Short> selectedCodes = new ArrayList<>();

	private HtmlImageGetter answerContext;
	private int checkChangeDepth = 0;
	
	/**
	 * Returns false only when the redial prompt is shown; the Triple carries qCode, sCode and
	 * markerIdx so the move can be resumed once that prompt is answered.
	 */
	private boolean advanceWithQuota(int qCode, int sCode, int markerIdx) {
		boolean ret = true;

		if (!editing) {
			// Quota checks look at the question just before the target marker, not the target
			// itself.
			int markerUsedIdx = markerIdx - 1;
			if (formData.hasQuota() &&
					formData.isQuestionVisible(qCode, markerUsedIdx))
				formData.clearQuota();

			if (!formData.hasQuota() && formData.isQuestionShown(markerUsedIdx)) {
			
				formData.getTemplate().attachForm(formData);
				
				if (!Sure.getAppSettings().isResearchOnline()) {
					if (formData.isQuotaUnquoted()) {
						if (!isSentinelCode(markerIdx)) {
							// The progress indicator is hidden before the blocking dialog and
							// input re-enabled after it.
							hideProgress();
							
							int mode = MessageDialog.showBlockingChoiceRes(this, "",
									getString(R.string.quota_is_un_quoted), 
									new int[]{R.string.quota_return, R.string.unquoted_save, R.string.unquoted_continue});
							setInputEnabled(true);
							
							// Choosing to return drops the quota and restores qCode/sCode as page
							// and sub index without selecting the target question.
							if (mode == 0) {
								formData.clearQuota();
								setIndexes(qCode, sCode);
								return true;
							} else if (mode == 1) {
								onPageChanged(2);
								return true;
							}
						}
					} else if (formData.hasQuota()) {
						Quota quota = formData.getTemplate().getQuota(formData.getQuotaOrd());

						if (isQuotaExceeded(formData.getQuotaOrd())) {
							int mode = MessageDialog.showBlockingChoiceRes(this, "", 
									String.format(getString(R.string.quota_usermax_exceeded), quota.getName()), 
									new int[]{R.string.quota_return, 
									isSentinelCode(markerIdx) ? R.string.quota_save_status : R.string.unquoted_save});
							if (mode == 0) {
								formData.clearQuota();
								setIndexes(qCode, sCode);
								return true;
							} else if (mode == 1) {
								// For the sentinel codes 5999 and 6000, choosing save falls
								// through to the toast and the normal move to markerIdx.
								if (!isSentinelCode(markerIdx)) {
									onPageChanged(5);
									return true;
								}
							}
						}
						
						Toast.makeText(this,
								String.format(getString(R.string.quota_is_set_to), quota.getName()),
								Toast.LENGTH_SHORT).show();
					}
				}
				
			}												
		} else {

			if (formData.isQuestionVisible(qCode, markerIdx - 1))
				formData.getTemplate().attachForm(formData);					
		}
		
		// The bound check must come before isQuestionHidden, since markerIdx may equal the
		// question count.
		if (!editing && markerIdx < formData.getTemplate().getQuestionCount() &&
				formData.getCallPhone() != null &&
				!formData.getTemplate().isQuestionHidden(markerIdx)) {
			
			if (callCount == 0) {
				
				MessageDialog.createPair(17,
						getString(R.string.force_redial) + "\n"
							+ formData.getCallPhone().toString(),
						getString(R.string.redial), getString(R.string.cancel),
						false).withPendingResult(new Triple<>(qCode, sCode, markerIdx))
						.showFrom(this);
				
				return false;
			}
		}

		selectQuestion(qCode, sCode, markerIdx);
		
		return ret;
	}
	
	private void resetInputs() {
		selectedAlternatives.clear();
		selectedCodes.clear();
		
		answerInput.setText("");
		commentInput.setText("");
		
		signatureView.clear();
		
		// Helper selections are cleared only when tracking is enabled.
		if (Sure.isTrackingEnabled()) {
			if (answerHelper.getQuestion().isType5() && otherTextHelper != null)
				otherTextHelper.clearSelection();			
			else if (answerHelper.isHidden() && answerHelper2 != null)
				answerHelper2.clearSelection();
			else if (answerHelper.getQuestion().isTypeGroup() && barcodeHelper != null)						
				barcodeHelper.refreshTable();
		}
	}

	private void setupOptionsMenu() {
		ImageButton menuBtn = (ImageButton) findViewById(R.id.btn_menu);

		if (Sure.getAppSettings().isDesktopInterface()) {
			menuBtn.setVisibility(View.GONE);
			return;
		}

		Sure.setTouchFeedback(menuBtn);
		optionsMenu = new PopupMenu(this, menuBtn);
		optionsMenu.inflate(R.menu.form);

		optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				// Returning false leaves the click unconsumed after it was handled.
				return false;
			}
		});

		menuBtn.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				// Visibility is recomputed on every click since editing and the template can
				// change between clicks.
				optionsMenu.getMenu().findItem(R.id.action_change_language)
						.setVisible(!editing && formData.getTemplate().getLanguages().length > 1);
				optionsMenu.getMenu().findItem(R.id.action_change_quota_plan)
						.setVisible(!editing && formData.getTemplate().getQuotaPlanCount() > 1);
				optionsMenu.show();
			}
		});
	}

	private void selectQuestion(int qCode, int sCode, int markerIdx) {
		answerCount = 0;
		subIndex = 0;
		formData.recordQuestionHistory(qCode, markerIdx);
		// pageIndex keeps the marker position; questionIndex is the rotated question shown there.
		pageIndex = markerIdx;
		
		questionIndex = formData.getRotatedQuestion(markerIdx);
	}

	private void clearNoteText() {
		commentInput.setText("");
	}

	private void setupNextButton() {
		ImageButton nextButton = (ImageButton) findViewById(R.id.btn_new_form_next_question);
		nextButton.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				goToNextQuestion();
			}
		});

		Sure.setTouchFeedback(nextButton);
	}

	private void updatePhoneIcon(final boolean active) {
		if (phoneIcon != null) {
			// Posted to the UI thread so call-state updates may come from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					phoneIcon.setImageResource(active ?
							R.drawable.phone2 : R.drawable.phone);
				}
			});
		}
	}

	private void setupPreviousButton() {
		previousButton = (ImageButton) findViewById(R.id.btn_new_form_previous_question);

		if (!formData.getTemplate().getPages().isEmpty()) {
			previousButton.setOnClickListener(new ViewClickListener() {
				@Override
				public void onViewClick(View v) {
					FormActivity.this.checkBackTrail();
				}
			});

			Sure.setTouchFeedback(previousButton);
		} else {
			// INVISIBLE keeps the button's space; swipe-back checks this visibility before going
			// back.
			previousButton.setVisibility(View.INVISIBLE);
		}
	}

	private void releaseHelpers() {
		if (Sure.isTrackingEnabled()) {
			if (answerHelper2 != null)
				answerHelper2.release();
			if (otherTextHelper != null)
				otherTextHelper.release();
			if (answerHandler != null)
				answerHandler.reset();
			if (barcodeHelper != null)
				barcodeHelper.reset();
			clearFreeText();
		}
	}

	private void setupAnswerWatcher() {
		TextWatcher watch = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any text change resets the form state unless isDirty is set.
				if (!isDirty)
					resetFormState();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		};
		
		answerInput.addTextChangedListener(watch);
	}

	private void selectAndRefresh(int markerIdx) {
		pageIndex = markerIdx;
		questionIndex = formData.getRotatedQuestion(markerIdx);

		goToFirstUnansweredQuestion();
	}

	private void clearFreeText() {
		if (altSearchField != null) {
			altSearchField.setText(null);
			altSearchField.clearFocus();
		}
	}

	private void setupSwipeGestures() {
		// Swipe navigation exists only with SIP support and online research.
		if (!PreferencesManager.isSipSupported() || !Sure.getAppSettings().isResearchOnline()) return;

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}

				// Drags inside the matrix table or the signature pad are never turned into page
				// swipes.
				if (isTouchInTable(e1) || isTouchInTable(e2) ||
						isTouchInSignature(e1) || isTouchInSignature(e2)) {
					return false;
				}

				try {
					float diffY = Math.abs(e1.getY() - e2.getY());

					// A vertical drift over 250 px is never a page swipe.
					if (diffY > 250) {
						return false;
					}

					// Right-to-left over 120 px at more than 200 px/s moves forward after 300 ms.
					if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								goToNextQuestion();
							}
						}, 300);

						return true;
					}

					if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
						// Left-to-right is consumed even when going back is not offered, so the
						// swipe does nothing.
						if (previousButton.getVisibility() == View.VISIBLE) {
							
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									FormActivity.this.checkBackTrail();
								}
							}, 300);
						}
						
						return true;
					}
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	private void setIndexes(int qCode, int sCode) {
		pageIndex = qCode;
		subIndex = sCode;
	}

	public static void placeholderHook() {}

	private ResultCallback closeFormCommand2 = new ResultCallback() {
		@Override
		public void onResult(Activity act, int result, String selectedName) {
			// The callback may arrive after the activity has finished; then it only logs.
			if (act != null && !act.isFinishing() && !act.isDestroyed()) {
				((FormActivity) act).showPhoneChoiceDialog();
				return;
			}

			FileLogger.logErrorToFile("SureForm",
					"closeFormCmd: activity died");
		}
	};

	/**
	 * Returns true when an answer is missing, so callers proceed on false.
	 */
	private boolean validateAnswer(boolean showDialog) {
		boolean errorFound = false;

		if (answerHelper.getQuestion().isTypeGroup() && Sure.isTrackingEnabled()) {
			String ans = answerInput.getText().toString();

			SureFormData.HiddenList.HiddenItem di = formData.findHiddenItem(questionIndex);
			Question q = answerHelper.getQuestion();
			Question.Matrix matrix = q.getMatrix();
			int rc = matrix.getRowCount();
			int cc = matrix.getColCount();

			HashSet<Pair<Integer, Integer>> selectedCells = barcodeHelper.getSelectedCells();

			// A matrix answer holds one row per '|' and, for type 13, one cell per space; "1 2|3"
			// gives row 0 cells "1","2" and row 1 cell "3", with missing rows treated as empty.
			String[] rowData = Sure.splitString(ans, "\\|");

			for (int i = 0; i < rc; i++) {
				if (di != null && di.isMatrixRowHidden(matrix.getRowOrdinal(i)))
					continue;

				String rowValue = i < rowData.length ? rowData[i].trim() : "";

				if (q.isType13()) {
					String[] colValues = Sure.splitString(rowValue, " ");

					for (int j = 0; j < cc; j++) {
						if (matrix.isColFlag128(j))
							continue;
						if (di != null && di.isMatrixColHidden(matrix.getColCode(j)))
							continue;

						// A cell picked in the table counts as answered even when the text has no
						// value for it.
						if (!selectedCells.contains(new Pair<>(i, j)) &&
								(j >= colValues.length || colValues[j].trim().length() == 0)) {
							errorFound = true;
							// Without a dialog, the first missing cell ends the check.
							if (!showDialog)
								break;

							// With flag 8 rows and columns are swapped, so the row label comes
							// from the column text.
							String rowText = q.hasQuestionFlag8() ? q.getColumnText(j) : q.getRowText(i);
							String colText = q.hasQuestionFlag8() ? q.getRowText(i) : q.getColumnText(j);

							MessageDialog.showMessageText(this, 
									getString(matrix.getColType(j) == 10 ? R.string.need_photo_cell : R.string.need_answer) + ":\n" +
											getString(R.string.matrix_row) + " \"" + rowText + "\" / " +
											getString(R.string.matrix_col) + " \"" + colText + "\"");
							break;
						}
					}

					if (errorFound)
						break;
				} else if (rowValue.length() == 0) {
					errorFound = true;
					if (showDialog) {
						String rowName = answerHelper.getQuestion().hasQuestionFlag8() ?
								getString(R.string.matrix_col) : getString(R.string.matrix_row);
						MessageDialog.showMessageText(this,
								getString(R.string.need_answer) + ":\n" +
								rowName + " \"" + q.getRowText(i) + "\"");
					}
					break;
				}
			}
		} else if ((answerHelper.isExtraOn() && toggleNoAnswer.isChecked()) ||
				(answerHelper.getQuestion().isType12() &&
						Sure.bitmapsEqual(signatureView.get(), signatureView.getBackgroundBitmap())) ||
				(!answerHelper.getQuestion().isType7() &&
						!answerHelper.getQuestion().isType12() &&
						answerInput.getText().toString().trim().length() == 0 &&
						commentInput.getText().toString().trim().length() == 0)) {
			errorFound = true;
			if (showDialog)
				MessageDialog.showMessage(this, R.string.need_answer);
		}
		return errorFound;
	}

	private void refreshToggles() {
		boolean isCheckbox = answerHelper.getQuestion().isType7();
		Answer answer = formData.getAnswer(questionIndex);
		boolean isQuotaOff;

		if (!Sure.isTrackingEnabled() && answerHelper.getQuestion().isType13()) {
			Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
			isCheckbox = matrix.isColCheckbox(activeRowIndex);
			isQuotaOff = formData.isAnswerPartial(questionIndex, matrix.getRowOrdinal(answerIndex), matrix.getColCode(activeRowIndex));
		} else {
			isQuotaOff = formData.isNoQuotaStatus(questionIndex);
		}

		if (isCheckbox) {
			// The counter must be raised before and lowered after the setChecked calls below so
			// both stay paired.
			checkChangeDepth++;
			int ans = answerHelper.getQuestion().isType13() ?
					answer.getColYesNoAnswer(answerIndex, activeRowIndex) : answer.getAltAnsw();

			// Only answers 1 and 2 can lock the toggles; any other value selects the no-answer
			// toggle and leaves all enabled.
			if (ans != 1 && ans != 2)
				isQuotaOff = false;

			toggleButton.setEnabled(!isQuotaOff);
			noButton.setEnabled(!isQuotaOff);
			toggleNoAnswer.setEnabled(!isQuotaOff);

			// The toggle matching the stored answer is re-enabled even when the others are
			// disabled.
			if (ans == 1) {
				toggleButton.setChecked(true);
				toggleButton.setEnabled(true);
			} else if (ans == 2) {
				noButton.setChecked(true);
				noButton.setEnabled(true);
			} else {
				toggleNoAnswer.setChecked(true);
				toggleNoAnswer.setEnabled(true);
			}
			checkChangeDepth--;
		}
	}

	private boolean isTouchInTable(MotionEvent e) {
		if (tableView != null && tableView.isShown()) {
			Rect bounds = new Rect();
			tableView.getGlobalVisibleRect(bounds);
			// Raw screen coordinates are used to match the global visible rectangle.
			return bounds.contains((int) e.getRawX(), (int) e.getRawY());
		}
		return false;
	}

	private boolean applyNumericAnswer(boolean clearMedia) {
		if (answerHelper.getQuestion().isType6Or3()) {
			// Selections are cleared first, so a rejected or unreadable code leaves nothing
			// selected.
			selectedAlternatives.clear();
			selectedCodes.clear();
			alternativeText.setText("");

			// Empty input is accepted with no alternative chosen.
			if (answerInput.getText().toString().length() == 0) {
				if (clearMedia) {
					formData.deleteMediaFiles(questionIndex, (short) 0, (short) 0);
				}
				return true;
			}

			try {
				int code = Integer.parseInt(answerInput.getText().toString());
				Question.Alternative alt = answerHelper.getQuestion().getAlternatives().getByCode(code);
				SureFormData.HiddenList.HiddenItem di = formData.findHiddenItem(questionIndex);

				if (di != null && di.isAltHidden(alt.getCode()))
					return false;
				// Alternatives with flag 2 cannot be typed in when the fill-in mode is 2.
				if (alt.hasFlag2() && Sure.getAppSettings().getFillinMode() == 2)
					return false;

				if (alternativeText.getVisibility() == View.VISIBLE)
					alternativeText.setText(answerHelper.getQuestion().hasFlagH() ?
							Sure.parseAnswerHtml(alt.getText(), answerContext, null) : alt.getText());

				selectedCodes.add(alt.getOrd());
				selectedAlternatives.add(alt);

				// Media files are kept only for alternatives with flag 0x100.
				if (!alt.hasFlag0x100() && clearMedia) {
					formData.deleteMediaFiles(questionIndex, (short) 0, (short) 0);
				}
			} catch (Exception ignored) {
				return false;
			}
		}
		return true;
	}

	private boolean isTouchInSignature(MotionEvent e) {
		if (signatureView != null && signatureView.isShown()) {
			Rect bounds = new Rect();
			signatureView.getGlobalVisibleRect(bounds);
			return bounds.contains((int) e.getRawX(), (int) e.getRawY());
		}
		return false;
	}

	private void noOpSignatureHook(boolean disable) {
	}

	private void promptForNumber(final String code) {
		ViewResultCallback save = new ViewResultCallback() {
			@Override
			public void onResult(Activity act, View sender) {
				EditText ev = (EditText) sender;
				String num = ev.getText().toString();

				try {
					// Overflowing or non-numeric input takes the same path as cancel.
					int tstInt = Integer.valueOf(num);
					confirmSmsCode(code, tstInt);
				} catch (NumberFormatException e) {
					((FormActivity) act).handleResult(11, 0, code);
				}
			}
		};

		ResultCallback cancel = new ResultCallback() {
			@Override
			public void onResult(Activity act, int arg1, String arg2) {
				((FormActivity) act).handleResult(11, 0, code);
			}
		};

		// The form is queued for saving before the blocking code dialog opens.
		scheduleAutoSave();
		TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, 1);
		dlg.setTitle(R.string.incust_sms_code);
		dlg.setDefaultValue("");
		dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
		dlg.setViewListener(save, cancel);
		dlg.showInActivity(this);
	}

	private boolean isSentinelCode(int code) {
		return (code == 5999 || code == 6000);
	}

	private void saveSignatureAnswer(Bitmap sig, Bitmap bg) {
		Answer answer = formData.getAnswer(questionIndex);

		String fn = signatureView.getBackFilename();
		// fv is true when the question has no signature attachment index.
		boolean fv = formData.getTemplate().getQuestion(questionIndex).getSignatureAttachIndex() == -1;

		answer.setSignature(sig, bg, fn, formData.getUniqId(), questionIndex, fv);

		// While editing, the stored answer flag is left untouched; otherwise it is set once
		// callCount exceeds 1.
		if (!editing)
			formData.getAnswer(questionIndex).setAnswerFlag(callCount > 1);
	}
}
