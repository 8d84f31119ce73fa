package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.AudioInterval;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.FileLinkMovementMethod;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormController;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.SipManager;
import quanolin.sure.utils.SizerController;

import java.io.File;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
	private static final String LOG_TITLE = "SureForm";


	protected int questionIndex = 0;
	protected int pageIndex = 0;
	protected int subIndex = 0;
	protected int answerCount = 0;
	protected int answerGroupSize = 0;

	private int answerIndex = 0;
	private int activeRowIndex = 0;
	private boolean editing = false;
	protected boolean refill = false;
	private boolean isDirty = false;
	private int retryCount = 0;
	private float questionTextBaseSize = 0;
	private float answerTextSize;
	private float hintTextSize;
	private float footerTextSize;
	private float editTextBaseSize;
	private float inputTextSize;

	private ImageButton clearButton2;
	protected ImageButton nextButton;
	protected boolean finishing = false;
	protected boolean wasRecording;
	protected boolean dirty;

	private ToggleButton noAnswerToggle;

	private PopupMenu settingsMenu;

	private EditText extraInput;
	private EditText commentInput;
	private FormController answerContext;
	private AudioRecorder recorder;
	protected SureFormData formData;
	protected SureFormData lastFormData;
	protected QuestionInputController answerHelper;
	private TableFixHeaders tableView;
	private File photoFile;
	private SearchController searchController;
	private b.a.b.a.a.a_2 barcodeInstaller;
	private AlternativeListController otherTextHelper;
	private SizerController answerHandler;
	private MatrixTableController matrixController;
	private LinearLayout optionsLayout;
	private LinearLayout actionLayout;
	private LinearLayout headerLayout;
	private LinearLayout footerLayout;
	private LinearLayout contentLayout;
	private LinearLayout bottomContainer;
	private LinearLayout inputLayout;
	private TextView titleView;
	private TextView commentView;
	private TextView hintView;
	private TextView footerView;
	private TextView infoView;
	private TextView alternativeText;
	private WebView questionWebView;
	private WebView bottomWebView;
	private SignatureView signatureView;
	private GestureDetector gestureDetector;
	private Handler uiHandler;
	private ProgressBar progressBar;
	private ImageView photoView;
	private Bitmap cachedBitmap = null;
	private boolean pendingRefresh;
	private boolean inputLocked;


	private OtherTextList otherTexts;

	private int autoSaveDelay; // seconds
	private boolean autoEnabled = false;
	private boolean orientationChanged = false;
	

	private static SipManager.SipCallback sipCallback;
	private static CallStateListener phoneListener;
	private static int callCount = 0;


	private c.a.b.a_2 sipCallback1 = new c.a.b.a_2() {
		@Override
		public void a() {
			FormActivity.this.onCallPrompt(7, FormActivity.this.callRequest);
		}
	};
	
	
	
	
	
	/**
	 * Held in a static field so it outlives the activity; attach() points it at the recreated
	 * FormActivity, and every callback acts on whichever form is attached at that moment.
	 */
	private static class CallStateListener extends PhoneStateListener {
		private FormActivity form;
		
		
		public CallStateListener(FormActivity form) {
			this.form = form;
		}
		
		
		public void attach(FormActivity form) {
			this.form = form;
		}
		
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				FileLogger.logInfo(LOG_TITLE, "RINGING, number: " + incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				FileLogger.logInfo(LOG_TITLE, "OFFHOOK");
				// Off-hook is counted only while callCount is already above zero, so calls the
				// form did not start leave the count untouched.
				if (callCount > 0) {
					callCount += 1;
					form.updatePhoneIcon(true);
					form.dismissDialog();
					// The delayed runnable reads form at run time, so after a re-attach within the
					// 2000 ms it brings the new activity's task to the front.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Sure.moveTaskToFront(CallStateListener.this.form.getTaskId());
						}
					}, 2000L);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				FileLogger.logInfo(LOG_TITLE, "IDLE");
				form.updatePhoneIcon(false);
				// Cancelling needs callCount above 1, meaning an off-hook was counted after the
				// call was started; ringing that ends unanswered does not cancel.
				if (callCount > 1) {
					FileLogger.logInfo(LOG_TITLE, "Call is cancelled");
					form.cancelCall(null, false);
					// The form is closed after a cancelled call only when it was not opened for
					// editing.
					if (form.editing == false) {
						form.closeFormCommand();
					}
				}
				break;
			}
		}
	}




	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// 0 is the value onSaveInstanceState writes when no view is held, so nothing is restored
		// then.
		int id = savedInstanceState.getInt("integratorId");
		if (id != 0) {
			TextView textView = (TextView) findViewById(id);
			barcodeInstaller.q(textView);
		}

		// With SIP enabled, the SIP callback is rebound and the phone listener is unregistered and
		// dropped. Otherwise the phone listener is rebound and the SIP callback is cleared.
		if (Sure.getAppSettings().isSipEnabled() == true) {
			if (sipCallback != null) {
				sipCallback.setActivity(this);
			}
			if (phoneListener != null) {
				TelephonyManager tm = Sure.getTelephonyManager();
				if (tm != null && phoneListener != null) {
					tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				}
				phoneListener = null;
			}

		} else {
			if (phoneListener != null) {
				phoneListener.attach(this);
			}
			if (sipCallback != null) {
				sipCallback = null;
				SipManager.setCallback(null);
			}
		}

		otherTexts = savedInstanceState.getParcelable("otherTextList");


		Question q = formData.getTemplate().getQuestion(questionIndex);

		if (pageIndex < formData.getTemplate().getQuestionCount() && Sure.isTrackingEnabled() && q.isTypeAtLeast20() == false) {
			resetFormState();
			saveAnswerInline();
		}


		// For type 5 the restored texts go back into the helper and the field is cleared. For
		// group questions they stay in the field so the next save writes them out again.
		if (Sure.isTrackingEnabled() && q.isType5()) {
			otherTextHelper.restoreOtherTexts(otherTexts);
			otherTexts = null;
		}

		if (actionLayout != null) {
			submitTextAnswer();
		}
	}

	@Override
	public void onResume() {
		if (editing == false) {
			// After a rotation the recorder kept running, so only its indicator is shown again,
			// unless the interval is in hidden mode. Otherwise a recording active before the pause
			// is restarted.
			if (orientationChanged == true) {
				AudioInterval interval = formData.getTemplate().getAudioInterval(questionIndex);
				if (recorder != null && recorder.isRecording() && interval.isHiddenMode() == false) {
					photoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (wasRecording == true) {
					AudioInterval interval = formData.getTemplate().getAudioInterval(questionIndex);
					if (interval != null) {
						startAudioRecording(interval);
					}
				}
			}
		}
		// Cleared on every resume so that only the resume right after a rotation skips the
		// restart.
		orientationChanged = false;


		scheduleAutoSave();

		if (Sure.getAppSettings().isKioskMode() == true) {
			Sure.restartKioskMode(this);
		}

		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SureFormData form;

		// Everything is inside the try so that a failure here still reaches
		// super.onSaveInstanceState. The keys must match those read back on restore.
		try {
			form = formData;
			
			form.setSerializationFields(pageIndex, subIndex, answerCount, answerGroupSize, dirty);

			SureData.setCurrentForm(form);

			outState.putBoolean("editing", editing);
			outState.putBoolean("refill", refill);
			outState.putBoolean("finishing", finishing);
			outState.putBoolean("wasRecording", wasRecording);
			outState.putBoolean("orientationChanged", orientationChanged);
			outState.putString("curPhotoFile", photoFile == null ? null : photoFile.getAbsolutePath());

			if (Sure.isTrackingEnabled()) {
				if (answerHandler != null) {
					outState.putInt("sizerSortStyle", answerHandler.getSearchMode());
				}
			}

			if (actionLayout != null && actionLayout.getVisibility() == View.VISIBLE) {
				outState.putBoolean("searchAltsLayoutVisible", true);
			}

			TextView textView = barcodeInstaller.h();
			outState.putInt("integratorId", textView == null ? 0 : textView.getId());

			// Stores the list position of lastFormData, not the object itself.
			int oldIndex = SureData.indexOfForm(lastFormData);
			outState.putInt("olddata", oldIndex);

			Question q = form.getTemplate().getQuestion(questionIndex);

			if (Sure.isTrackingEnabled()) {
				OtherTextList texts = null;
				if (q.isType5()) {
					texts = new OtherTextList();
					otherTextHelper.collectOtherTexts(texts);
				} else if (q.isTypeGroup()) {
					texts = otherTexts;
				}
				if (texts != null) {
					outState.putParcelable("otherTextList", texts);
				}
			}

			if (q.isType12()) {
				Bitmap sign = signatureView.get();
				SureData.setSignature(sign, signatureView.getBackgroundBitmap());
			}
		} catch (Exception e) {
			FileLogger.logErrorWithError(LOG_TITLE, "onSaveInstance", e);
		}

		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}


	@Override
	public void onUserInteraction() {
		resetInactivityTimer();
	}


	private Handler delayHandler;
	private Runnable focusRunnable;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (Sure.getAppSettings().isKioskMode() == true) {
			// On focus gain, full screen is reapplied after 300 ms using one reused runnable. On
			// focus loss, system dialogs are asked to close.
			if (hasFocus == true) {
				if (delayHandler == null) {
					delayHandler = new Handler();
				}
				if (focusRunnable == null) {
					focusRunnable = new Runnable() {
						@Override
						public void run() {
							Sure.setFullScreen(FormActivity.this, true);
						}
					};
				}
				delayHandler.postDelayed(focusRunnable, 300L);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
		}
	}


	/**
	 * removeMessages keeps at most one pending message 1. The delay is in seconds, so 30 gives
	 * 30000 ms.
	 */
	protected void resetInactivityTimer() {
		if (uiHandler != null && autoEnabled == true) {
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, autoSaveDelay * 1000);
		}
	}


	protected boolean stopRecording(int minSeconds) {
		return finishRecording(minSeconds, false);
	}


	public SureFormData getFormData() {
		return formData;
	}


	/**
	 * Returns false when editing or when nothing is recording. Otherwise it returns true, even if
	 * no media file came back.
	 */
	protected boolean finishRecording(int minSeconds, boolean isFinal) {
		if (editing == true) {
			return false;
		}
		
		if (recorder == null || !recorder.isRecording()) {
			return false;
		}
		
		SureFormData.MediaFile file = recorder.stopRecording(isFinal);
		photoView.setVisibility(View.GONE);

		// The hidden mode and a minSeconds of 0 suppress all user messages. The error dialog also
		// needs minSeconds below 2, which with the check above means exactly 1.
		if (recorder.getInterval().isHiddenMode() == false && minSeconds > 0) {
			int stringId;
			// A final stop never reports a saving error; it shows the stopped message instead.
			if (isFinal == false && AudioRecorder.getLastError() != null) {
				stringId = R.string.error_saving_recording;
				if (Sure.getAppSettings().isKioskMode() == false && minSeconds < 2 && Sure.isActivityAlive(this) == true) {
					MessageDialog.showBlockingChoiceRes(FormActivity.this, "", 
							getString(R.string.error_saving_audio), new int[] { R.string.ok });
				}
			} else {
				stringId = R.string.stopped_recording;
			}
			if (Sure.getAppSettings().isKioskMode() == false && Sure.isActivityAlive(this) == true) {
				Toast.makeText(this, getString(stringId), Toast.LENGTH_LONG).show();
			}
		}

		if (file != null) {
			formData.addMedia(file);
		}
		return true;
	}


	/**
	 * Combined pixel height of the header and footer layouts.
	 */
	public int getTopBarsHeight() {
		return Sure.getLayoutHeight(headerLayout) + Sure.getLayoutHeight(footerLayout);
	}


	/**
	 * showRecorder picks dialog mode 2 with the "after" text, otherwise mode 1 with the "before"
	 * text; the result is delivered under requestId.
	 */
	public void showTakePhotoDialog(boolean showRecorder, int requestId) {
		MessageDialog.newInstance(showRecorder == true ? 2 : 1, 
				getString(showRecorder == true ? R.string.take_photo_after : R.string.take_photo_before)).
				withPendingResult(requestId).showFrom(FormActivity.this);
	}


	public FormController getDataStore() {
		return answerContext;
	}


	public b.a.b.a.a.a_2 getIntegrator() {
		return barcodeInstaller;
	}


	public TableFixHeaders getTableView() {
		return tableView;
	}


	@SuppressLint("RtlHardcoded")
	protected void showCurrentQuestion() {
		Question q;
		Answer answer;

		if (!hasPendingWork()) {
			return;
		}

		// Recording stops before the bounds check, so leaving the audio interval or stepping past
		// the last question still ends it.
		if (editing == false && (pageIndex >= formData.getTemplate().getQuestionCount() || 
				formData.getTemplate().isInsideAudioInterval(pageIndex) == false)) {
			stopRecording(1);
		}

		if (pageIndex >= formData.getTemplate().getQuestionCount()) {
			return;
		}
		isDirty = true;
		answerHelper.hideKeyboardAll();

		releaseHelpers();

		questionIndex = formData.getRotatedQuestion(pageIndex);
		q = formData.getTemplate().getQuestion(questionIndex);
		answer = formData.getAnswer(questionIndex);
		// -1 means no matrix row or column is selected; the values stay -1 when answerCount is 0.
		answerIndex = -1;
		activeRowIndex = -1;

		// Shuffles run only when not editing. Matrix shuffles also need subIndex 0 unless tracking
		// is on, so the order is fixed while stepping through the cells of one question.
		if (editing == false) {
			if (q.isNumericGroupType() && q.hasQuestionFlag1() &&
					(Sure.isTrackingEnabled() || subIndex == 0)) {
				answer.shuffleRowRotation(q.getMatrix());
				answer.shuffleColRotation(q.getMatrix());
			}
			if (q.isType13() && q.hasQuestionFlag1() &&
					(Sure.isTrackingEnabled() || subIndex == 0)) {
				answer.shuffleColAltRotation(q.getMatrix());
			}
			if ((q.isType1() || q.isType5()) && q.hasQuestionFlag1()) {
				answer.shuffleAltRotation(q.getAlternatives());
			}
		}

		if (!Sure.isTrackingEnabled()) {
			// Matrix questions are split into sub-steps. Each row is one step, unless it is type
			// 13, where each cell is one step and dirty marks cell mode. Example: 4 rows and 3
			// columns give answerCount 12 and answerGroupSize 3.
			if (q.isNumericGroupType() && subIndex == 0) {
				answerGroupSize = 1;
				answerCount = q.getMatrix().getRowCount();
				dirty = false;
				if (q.isType13()) {
					dirty = true;
					answerGroupSize = q.getMatrix().getColumnCount();
					answerCount *= answerGroupSize;
				}
				formData.getAnswer(questionIndex).ensureMatrixCapacity(q.getMatrix().getRowCount());
				skipHiddenAlternatives();
			}
			if (answerCount > 0) {
				// subIndex is mapped through the shuffled rotations. With 3 columns, subIndex 7
				// uses row rotation 7 / 3 = 2 and column rotation 7 % 3 = 1.
				answerIndex = answer.getRowRotation(subIndex / answerGroupSize);
				if (dirty)
					activeRowIndex = answer.getColRotation(subIndex % answerGroupSize);
			}
		}

		short s;
		if (answerCount > 0) {
			if (dirty) {
				s = formData.getAnswerStatusAt(questionIndex, q.getMatrix().getRowAlternative(answerIndex), 
						q.getMatrix().getColumnAlternative(activeRowIndex));
			} else {
				s = formData.getAltStatus(questionIndex, q.getMatrix().getRowAlternative(answerIndex));
			}
		} else {
			s = formData.getAnswerStatus(questionIndex);
		}

		answerHelper.setQuestion(q, answerIndex, activeRowIndex, s);

		progressBar.setProgress(pageIndex);
		signatureView.reset();
		resetInputs();
		clearWebViews();
		refreshToggles();

		if (q.hasFlagH() == true) {
			if (Sure.getAppSettings().isHtmlWebViewEnabled() == false) {
				titleView.setTextAppearance(this, R.style.TextFormQuestionCustomNormal);
				commentView.setTextAppearance(this, R.style.TextFormQuestionCommentCustomNormal);
				titleView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				commentView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				titleView.setText(Sure.parseAnswerHtml(q.getQuestionText(), answerContext, formData));
				commentView.setText(Sure.parseAnswerHtml(q.getComment(), answerContext, formData));
				commentView.setVisibility(q.getComment().length() == 0 ? View.GONE : View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
				commentView.setVisibility(View.GONE);
				if (questionWebView != null && bottomWebView != null) {
					// The web views are rebuilt for every question before the new HTML is loaded.
					questionWebView = recreateWebView(questionWebView, 18, 
							questionTextBaseSize);
					loadHtmlContent(questionWebView, q.getQuestionText());
					questionWebView.setVisibility(View.VISIBLE);
					if (q.getComment().length() > 0) {
						bottomWebView = recreateWebView(bottomWebView, 16, 
								answerTextSize);
						loadHtmlContent(bottomWebView, q.getComment());
						bottomWebView.setVisibility(View.VISIBLE);
					}
				}
			}
			alternativeText.setTextAppearance(this, R.style.TextFormRadioCustomNormal);
			alternativeText.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
		} else {
			if (Sure.getAppSettings().isHtmlWebViewEnabled() == true) {
				titleView.setVisibility(View.VISIBLE);
				if (questionWebView != null && bottomWebView != null) {
					questionWebView.setVisibility(View.GONE);
					bottomWebView.setVisibility(View.GONE);
				}
			}
			titleView.setTextAppearance(this, R.style.TextFormQuestionCustom);
			commentView.setTextAppearance(this, R.style.TextFormQuestionCommentCustom);
			alternativeText.setTextAppearance(this, R.style.TextFormRadioCustom);
			titleView.setMovementMethod(null);
			commentView.setMovementMethod(null);
			alternativeText.setMovementMethod(null);
			titleView.setText(q.getQuestionText());
			commentView.setText(q.getComment());
			commentView.setVisibility(q.getComment().length() == 0 ? View.GONE : View.VISIBLE);
		}

		// The offset is added in pixels to the base sizes captured for each view.
		if (Sure.getAppSettings().getFontSizeOffset() != 0) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionTextBaseSize + Sure.getAppSettings().getFontSizeOffset());
			commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextSize + Sure.getAppSettings().getFontSizeOffset());
			alternativeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextBaseSize + Sure.getAppSettings().getFontSizeOffset());
		}

		if (!Sure.isTrackingEnabled()) {
			if (answerCount > 0) {
				hintView.setVisibility(View.VISIBLE);
				hintView.setText(Sure.parseAnswerHtml(q.getMatrix().getRowText(answerIndex), null, null));
				hintView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				if (dirty) {
					footerView.setVisibility(View.VISIBLE);
					footerView.setText(Sure.parseAnswerHtml(q.getMatrix().getColumnText(activeRowIndex), null, null));
					footerView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				} else {
					footerView.setVisibility(View.GONE);
					footerView.setMovementMethod(null);
				}
			} else {
				hintView.setVisibility(View.GONE);
				hintView.setMovementMethod(null);
				footerView.setVisibility(View.GONE);
				footerView.setMovementMethod(null);
			}
		}

		String text = answer.getComment();
		if (text == null) {
			if (q.isType2()) {
				text = q.getDefaultText();
			}
		}
		// In matrix mode the row or cell other-text replaces the stored comment or type 2 default.
		if (dirty) {
			text = answer.getOtherTextAt(q.getMatrix(), answerIndex, activeRowIndex);
		} else if (answerCount > 0) {
			text = answer.getOtherText(q.getMatrix(), answerIndex);
		}
		commentInput.setText(text);
		
		loadAnswerIntoInputs();
		scrollToBottomDelayed();
		updateActionButtons();

		if (clearButton2 != null) {
			if (formData.hasQuota() == true) {
				clearButton2.setVisibility(View.GONE);
			} else {
				clearButton2.setVisibility(View.VISIBLE);
			}
		}

		// The answer timer starts only on the first sub-step, so stepping through matrix cells
		// does not restart it.
		if ((editing == false || refill == true) && subIndex == 0) {
			answer.startTimer();
		}

		if (Sure.isTrackingEnabled()) {
			scrollToTop();
		}

		if (editing == false) {
			AudioInterval interval = formData.getTemplate().getAudioInterval(questionIndex);
			if (interval != null) {
				startAudioRecording(interval);
			}
		}

		scheduleAutoSave();
	}


	/**
	 * A null form is treated as a successful save.
	 */
	protected boolean saveFormData(SureFormData formToSave, boolean useTimestamp, boolean restore) {
		if (formToSave != null) {
			return SureData.saveFormWithBackup(this, formToSave, useTimestamp, restore);
		}
		return true;
	}


	public int getOptionsHeight() {
		return Sure.getLayoutHeight(bottomContainer);
	}


	static class PendingResult {
		int code;
		String message;

		/**
		 * Returns the holder to its empty state: code 0 and no message.
		 */
		public void reset() {
			code = 0;
			message = null;
		}
	}
}
