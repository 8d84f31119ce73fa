/*
 * setQuestion turns the entity status into readOnly and locked. Once the four views that isReady
 * checks are bound, it runs refresh and may then show the keyboard. refresh calls the update
 * helpers in a fixed order, in which the extra mode and type 12 override earlier visibility
 * choices, and it sets the input types last. Enter in either field goes through onSubmit, which
 * reads focusState to either move focus from answerField to secondField or fire the callback.
 * Matrix column types are read only when Sure.isDesktopInterface() is false.
 */
package quanolin.sure.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.app.callbacks.ActionCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Question;

/**
 * Controls which input views of a question screen are shown, enabled and focused. This depends on
 * the question's type, simplified mode and the entity status. Views come from bindViews and the
 * question from setQuestion, and refresh needs both.
 */
public class QuestionInputController {
    private LinearLayout fourthRowLayout;
    private LinearLayout buttonsLayout;
    /**
     * Column index passed to the question's matrix checks for type 13 questions.
     */
    private int questionIndex;
    private Question question;
    private LinearLayout extraRowLayout;
    private TextView titleView;
    private LinearLayout navLayout;
    private EditText answerField;
    private EditText secondField;
    private LinearLayout thirdRowLayout;
    private ImageButton hintButton;
    private LinearLayout tipLayout;
    private boolean readOnly;
    private boolean locked;
    private View confirmView;
    private LinearLayout keyRowLayout;
    private LinearLayout extraLayout;
    private Activity activity;
    private ActionCallback callback;
    private InputMethodManager inputManager;
    private Button submitButton;
    private LinearLayout firstRowLayout;
    private LinearLayout answerContainer;
    private LinearLayout secondRowLayout;
    private ImageButton clearButton;
    private LinearLayout footerLayout;
    private View nextView;
    private LinearLayout optionsLayout;
    /**
     * Set to 0, 1 or 2 by refresh and setEditable. onSubmit only treats values above 1
     * differently, moving focus from answerField to secondField instead of firing the callback.
     */
    private int focusState = 0;
    /**
     * Tracks only show and hide calls made through this controller, not keyboard changes made
     * elsewhere.
     */
    private boolean keyboardShown = false;

    public QuestionInputController(Activity activity, ActionCallback callback) {
        this.activity = activity;
        this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.callback = callback;
    }

    /**
     * Acts only on the desktop interface. navLayout and exactly one of the four row layouts become
     * visible, picked by the first match in the order isHidden, isType5, isTypeGroup,
     * isTypeAtLeast20. footerLayout stays visible in the first two cases and is hidden in the
     * others and for every other question. The early returns on a null footerLayout only skip the
     * footer, since it is the last view touched.
     */
    private void updateLayoutVisibility() {
        if (Sure.isDesktopInterface()) {
            if (this.navLayout == null) {
                return;
            }
            if (isHidden() || this.question.isTypeAtLeast20() || this.question.isType5() || this.question.isTypeGroup()) {
                this.navLayout.setVisibility(View.VISIBLE);
                if (this.footerLayout != null) {
                    this.footerLayout.setVisibility(View.VISIBLE);
                }
                if (isHidden()) {
                    this.firstRowLayout.setVisibility(View.VISIBLE);
                    this.secondRowLayout.setVisibility(View.GONE);
                    this.thirdRowLayout.setVisibility(View.GONE);
                    this.fourthRowLayout.setVisibility(View.GONE);
                } else if (this.question.isType5()) {
                    this.firstRowLayout.setVisibility(View.GONE);
                    this.secondRowLayout.setVisibility(View.VISIBLE);
                    this.thirdRowLayout.setVisibility(View.GONE);
                    this.fourthRowLayout.setVisibility(View.GONE);
                } else if (this.question.isTypeGroup()) {
                    this.firstRowLayout.setVisibility(View.GONE);
                    this.secondRowLayout.setVisibility(View.GONE);
                    this.thirdRowLayout.setVisibility(View.GONE);
                    this.fourthRowLayout.setVisibility(View.VISIBLE);
                    if (this.footerLayout == null) {
                        return;
                    }
                    this.footerLayout.setVisibility(View.GONE);
                } else if (this.question.isTypeAtLeast20()) {
                    this.firstRowLayout.setVisibility(View.GONE);
                    this.secondRowLayout.setVisibility(View.GONE);
                    this.thirdRowLayout.setVisibility(View.VISIBLE);
                    this.fourthRowLayout.setVisibility(View.GONE);
                    if (this.footerLayout == null) {
                        return;
                    }
                    this.footerLayout.setVisibility(View.GONE);
                }
            } else {
                this.navLayout.setVisibility(View.GONE);
                if (this.footerLayout == null) {
                    return;
                }
                this.footerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For a question where only isType10 holds, off the desktop isInputLocked makes the options
     * visible; on the desktop neither branch matches, so they stay gone.
     */
    private void updateOptionsVisibility() {
        int visibility = View.GONE;
        if (this.question.isTypeAtLeast20() || (Sure.isDesktopInterface() && this.question.isType5())) {
            visibility = View.VISIBLE;
        } else if (!Sure.isDesktopInterface() && (isInputLocked() || isHidden())) {
            visibility = View.VISIBLE;
        }
        this.optionsLayout.setVisibility(visibility);
    }

    private void setKeyRowVisibility(int visibility) {
        this.keyRowLayout.setVisibility(visibility);
    }

    private void showTextFields() {
        this.titleView.setVisibility(View.VISIBLE);
        this.answerField.setVisibility(View.VISIBLE);
    }

    private void showAnswerMode() {
        setAnswerVisibility(View.VISIBLE);
        setButtonsVisibility(View.GONE);
        setClearVisibility(View.GONE);
        setKeyRowVisibility(View.GONE);
    }

    private void showSecondMode() {
        setAnswerVisibility(View.GONE);
        setKeyRowVisibility(View.GONE);
        setButtonsVisibility(View.VISIBLE);
        setClearVisibility(View.GONE);
    }

    private void showRowAlt() {
        setAnswerVisibility(View.GONE);
        setKeyRowVisibility(View.VISIBLE);
    }

    /**
     * Without a clearButton, the buttons layout is shown in its place.
     */
    private void showClearMode() {
        setAnswerVisibility(View.VISIBLE);
        if (this.clearButton != null) {
            setClearVisibility(View.VISIBLE);
            setButtonsVisibility(View.GONE);
            return;
        }
        setButtonsVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE hides the title and answer field but keeps their space in the
     * layout. They show only with PreferencesManager.devFlag set and a question that is not type
     * 14.
     */
    private void updateTextVisibility() {
        if (PreferencesManager.devFlag && !question.isType14()) {
            showTextFields();
        } else {
            this.titleView.setVisibility(View.INVISIBLE);
            this.answerField.setVisibility(View.INVISIBLE);
        }
    }

    private void hideButtons() {
        setButtonsVisibility(View.GONE);
        setClearVisibility(View.GONE);
    }

    private void hideKeyboard(IBinder windowToken) {
        this.inputManager.hideSoftInputFromWindow(windowToken, 0);
        this.keyboardShown = false;
    }

    /**
     * Type 5 counts on every interface; types 10 and 13 count only off the desktop. Drives the
     * options row and, off the desktop, the digits-only filter in updateInputType.
     */
    private boolean isInputLocked() {
        return this.question.isType5() || (!Sure.isDesktopInterface() && (this.question.isType10() || (this.question.isType13() && this.question.getMatrix().isColType3(this.questionIndex))));
    }

    /**
     * setQuestion refreshes only once bindViews has supplied these fields and a question is set.
     * clearButton, hintButton, navLayout and footerLayout are null-checked where they are used;
     * refresh touches the remaining views without checks.
     */
    private boolean isReady() {
        return (this.question == null || this.answerField == null || this.secondField == null || this.answerContainer == null) ? false : true;
    }

    private void setupKeyListeners() {
        // the enter key moves on to the next field or submits
        View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of enter is consumed, so the key-up and every other key go on
                // to the field's normal handling.
                if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                QuestionInputController.this.onSubmit();
                return true;
            }
        };
        this.answerField.setOnKeyListener(enterKeyListener);
        this.secondField.setOnKeyListener(enterKeyListener);
    }

    /**
     * Only off the desktop does this touch submitButton; on the desktop the button keeps the
     * visibility it already has.
     */
    private void updateSubmitButton() {
        int visibility = View.GONE;
        if (!Sure.isDesktopInterface()) {
            if (this.question.isTypeAtLeast20() || this.question.isType5() || this.question.isType1() || this.question.isType9() || this.question.isType10() || (this.question.isType13() && this.question.getMatrix().isColTypeInput(this.questionIndex))) {
                visibility = View.VISIBLE;
            }
            this.submitButton.setVisibility(visibility);
        }
    }

    private void updateInputType() {
        // Clears any filter left from the previous question before one may be added below.
        this.answerField.setFilters(new InputFilter[0]);
        // The W flag, or off the desktop a type 13 matrix column of type 9, makes answerField free
        // text and secondField a phone keypad, and no other input rule below applies.
        if (this.question.hasFlagW() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().getColType(this.questionIndex) == 9)) {
            this.answerField.setInputType(InputType.TYPE_CLASS_TEXT);
            this.secondField.setInputType(InputType.TYPE_CLASS_PHONE);
            return;
        }
        this.secondField.setInputType(InputType.TYPE_CLASS_TEXT);
        // Decimal input first: type 3 is also matched by isType6Or3 below, whose plain number
        // input takes no decimal point.
        if (isDecimalMode()) {
            this.answerField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            return;
        }
        if (this.question.isType6Or3() || (!Sure.isDesktopInterface() && (this.question.isType1() || this.question.isTypeAtLeast20() || this.question.isType9() || (this.question.isType13() && this.question.getMatrix().isColType2Or5(this.questionIndex))))) {
            this.answerField.setInputType(InputType.TYPE_CLASS_NUMBER);
            return;
        }
        // Types 15 and 16 return without setting answerField's input type, so it keeps whatever
        // type it already had.
        if (this.question.isType15()) {
            return;
        }
        if (this.question.isType16()) {
            return;
        }
        // Off the desktop, input-locked questions get a filter that allows only digits and
        // whitespace, while answerField still uses a text keyboard.
        if (!Sure.isDesktopInterface() && isInputLocked()) {
            // rejects input holding anything but digits and whitespace
            InputFilter digitsFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning "" drops the whole insertion and null accepts it unchanged. Typing
                    // or pasting "12 3" is kept, while "12a" is discarded entirely rather than cut
                    // to "12".
                    for (int index = start; index < end; index++) {
                        if (!Character.isWhitespace(source.charAt(index)) && !Character.isDigit(source.charAt(index))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            this.answerField.setFilters(new InputFilter[]{digitsFilter});
        }
        this.answerField.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void setAnswerVisibility(int visibility) {
        this.answerContainer.setVisibility(visibility);
    }

    private void setClearVisibility(int visibility) {
        if (this.clearButton != null) {
            this.clearButton.setVisibility(visibility);
        }
    }

    public void setButtonsVisibility(int visibility) {
        this.buttonsLayout.setVisibility(visibility);
    }

    /**
     * Must run before setQuestion can refresh. Both fields start disabled and unfocusable until
     * refresh decides which of them may take input.
     */
    public void bindViews(Button submitButton, TextView titleView, EditText answerField, EditText secondField, LinearLayout answerContainer, LinearLayout optionsLayout, LinearLayout keyRowLayout, LinearLayout buttonsLayout, LinearLayout navLayout, LinearLayout firstRowLayout, LinearLayout secondRowLayout, LinearLayout thirdRowLayout, LinearLayout fourthRowLayout, LinearLayout footerLayout, LinearLayout extraLayout, View confirmView, LinearLayout extraRowLayout, LinearLayout tipLayout, View nextView, ImageButton clearButton, ImageButton hintButton) {
        this.submitButton = submitButton;
        this.titleView = titleView;
        this.answerField = answerField;
        this.secondField = secondField;
        this.answerContainer = answerContainer;
        this.nextView = nextView;
        this.clearButton = clearButton;
        this.hintButton = hintButton;
        this.optionsLayout = optionsLayout;
        this.keyRowLayout = keyRowLayout;
        this.buttonsLayout = buttonsLayout;
        this.navLayout = navLayout;
        this.firstRowLayout = firstRowLayout;
        this.secondRowLayout = secondRowLayout;
        this.thirdRowLayout = thirdRowLayout;
        this.fourthRowLayout = fourthRowLayout;
        this.extraRowLayout = extraRowLayout;
        this.tipLayout = tipLayout;
        this.footerLayout = footerLayout;
        this.extraLayout = extraLayout;
        this.confirmView = confirmView;
        setupKeyListeners();

        this.answerField.setEnabled(false);
        this.answerField.setFocusable(false);
        this.secondField.setEnabled(false);
        this.secondField.setFocusable(false);
    }

    /**
     * Needs bindViews and setQuestion to have run first. It ends by hiding the keyboard, so
     * showing it is left to the showKeyboardIfNeeded call that setQuestion makes after this
     * returns.
     */
    public void refresh() {
        updateSubmitButton();
        updateOptionsVisibility();
        updateLayoutVisibility();
        // Both start hidden so that only the hint-required or fill-blank branch below can reveal
        // them.
        extraRowLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);

        if (hintButton != null) {
            this.hintButton.setVisibility(question.hasFlagF() && !question.isType1() ? View.VISIBLE : View.GONE);
        }

        // Type 14 takes no input at all: both fields are off, confirmView is hidden and focusState
        // is 0.
        if (this.question.isType14()) {
            this.answerField.clearFocus();
            updateTextVisibility();
            hideButtons();
            this.answerField.setEnabled(false);
            this.answerField.setFocusable(false);
            this.secondField.setEnabled(false);
            this.secondField.setFocusable(false);
            this.confirmView.setVisibility(View.GONE);
            this.focusState = 0;
            hideKeyboardAll();
        } else {
            this.confirmView.setVisibility(View.VISIBLE);
            this.confirmView.setEnabled(!locked);
            this.nextView.setEnabled(!readOnly);

            // Disabled questions take input only in secondField, and only when not read-only;
            // answerField stays off.
            if (isDisabled()) {
                this.answerField.clearFocus();
                showSecondMode();
                this.answerField.setEnabled(false);
                this.answerField.setFocusable(false);
                this.secondField.setEnabled(!readOnly);
                this.secondField.setFocusableInTouchMode(!readOnly);
                this.secondField.requestFocus();
                this.focusState = 1;
            } else {
                // Hint-required and fill-blank questions show the answer area, but neither field
                // takes input. They differ in revealing extraRowLayout or tipLayout, each of which
                // stays hidden when read-only.
                if (isHintRequired()) {
                    this.answerField.clearFocus();
                    showAnswerMode();
                    showTextFields();
                    hideKeyboardAll();
                    this.answerField.setEnabled(false);
                    this.answerField.setFocusable(false);
                    this.secondField.setEnabled(false);
                    this.secondField.setFocusable(false);
                    this.extraRowLayout.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                    this.extraRowLayout.setEnabled(!readOnly);
                    this.focusState = 1;
                } else if (isFillBlank()) {
                    showAnswerMode();
                    showTextFields();
                    hideKeyboardAll();
                    this.answerField.setEnabled(false);
                    this.answerField.setFocusable(false);
                    this.secondField.setEnabled(false);
                    this.secondField.setFocusable(false);
                    this.tipLayout.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                    this.tipLayout.setEnabled(!readOnly);
                    this.focusState = 1;
                } else {
                    // Without the T flag, or for a group question off the desktop, only
                    // answerField can take input and focusState is 1. Otherwise secondField is
                    // editable too and focusState is 2, so enter in answerField moves to it.
                    if ((!question.hasFlagT() || (question.isTypeGroup() && !Sure.isDesktopInterface()))) {
                        showAnswerMode();
                        this.secondField.clearFocus();
                        this.secondField.setEnabled(false);
                        this.secondField.setFocusable(false);
                        this.focusState = 1;
                    } else {
                        showClearMode();
                        this.secondField.setEnabled(true);
                        this.secondField.setFocusableInTouchMode(true);
                        this.focusState = 2;
                    }

                    if (Sure.isDesktopInterface() && (question.isTypeGroup() || question.isType5() || isHidden())) {
                        updateTextVisibility();
                    } else {
                        showTextFields();
                    }

                    // On the desktop, hidden, type 5, group and isTypeAtLeast20 questions have
                    // answerField turned off, and focusState drops by one (2 to 1, or 1 to 0).
                    if (!Sure.isDesktopInterface() || (!isHidden() && !question.isTypeAtLeast20() && !question.isType5() && !question.isTypeGroup())) {
                        this.answerField.setEnabled(!readOnly);
                        this.answerField.setFocusableInTouchMode(!readOnly);
                        if (!readOnly) {
                            this.answerField.requestFocus();
                        }
                    } else {
                        this.answerField.clearFocus();
                        this.answerField.setEnabled(false);
                        this.answerField.setFocusable(false);
                        hideKeyboardAll();
                        this.focusState--;
                    }
                }
            }
        }

        // The extra-mode and type 12 checks run after every branch above and override its answer
        // visibility. Extra mode swaps answerContainer for the key row and sets focusState to 0;
        // type 12 hides answerContainer and shows extraLayout.
        if (isExtraOn()) {
            showRowAlt();
            this.focusState = 0;
        } else {
            setKeyRowVisibility(View.GONE);
        }

        if (question.isType12()) {
            extraLayout.setVisibility(View.VISIBLE);
            setAnswerVisibility(View.GONE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }

        updateInputType();
        hideKeyboardAll();
    }

    /**
     * Status 2 makes the question read-only and locked. Status 1 makes it read-only, and also
     * locked unless it is type 5; any other status leaves both false. For example, status 1 on a
     * type 5 question keeps confirmView enabled but disables nextView and answerField.
     */
    public void setQuestion(Question question, int pageId, int questionIndex, short entityStatus) {
        this.question = question;
        this.questionIndex = questionIndex;
        this.readOnly = entityStatus == (short) 1 || entityStatus == (short) 2;
        this.locked = entityStatus == (short) 2 || (entityStatus == (short) 1 && !question.isType5());

        if (isReady()) {
            refresh();
            showKeyboardIfNeeded();
        }
    }

    public int getButtonsVisibility() {
        return this.buttonsLayout.getVisibility();
    }

    public Question getQuestion() {
        return this.question;
    }

    /**
     * Each hide runs in its own try, so a failure for one view does not stop the others, and all
     * failures are ignored.
     */
    public void hideKeyboardAll() {
        try {
            View focusedView = this.activity.getCurrentFocus();
            if (focusedView != null) {
                hideKeyboard(focusedView.getWindowToken());
            }
        } catch (Exception e) {
        }
        try {
            hideKeyboard(this.answerField.getWindowToken());
        } catch (Exception e2) {
        }
        try {
            hideKeyboard(this.secondField.getWindowToken());
        } catch (Exception e3) {
        }
    }

    /**
     * Like the checks below, this combines a question type that counts on any interface with extra
     * conditions, such as a type 13 matrix column at questionIndex, that count only off the
     * desktop.
     */
    public boolean isHintRequired() {
        return this.question.isType15()
                || (!Sure.isDesktopInterface() && this.question.isType13()
                && this.question.getMatrix().isColType7(this.questionIndex));
    }

    public boolean isDecimalMode() {
        return this.question.isType3() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType6(this.questionIndex));
    }

    public boolean isKeyboardShown() {
        return this.keyboardShown;
    }

    public boolean isReadOnlyMode() {
        return this.question.isType10() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType3(this.questionIndex));
    }

    public boolean isSkippable() {
        return this.question.isType9() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType2(this.questionIndex));
    }

    /**
     * Type 1 counts as hidden everywhere; type 9 and type 13 column type 2 only off the desktop.
     */
    public boolean isHidden() {
        return this.question.isType1() || (!Sure.isDesktopInterface()
                && (this.question.isType9() || (this.question.isType13()
                && this.question.getMatrix().isColType2(this.questionIndex))));
    }

    public boolean isDisabled() {
        return this.question.isType2() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType4Or9(this.questionIndex));
    }

    public boolean isFillBlank() {
        return this.question.isType16() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType8(this.questionIndex));
    }

    public boolean isExtraOn() {
        return this.question.isType7() || (!Sure.isDesktopInterface() && this.question.isType13() && this.question.getMatrix().isColType0(this.questionIndex));
    }

    /**
     * Called by the enter-key listener. With focusState above 1 and answerField focused, focus
     * moves to secondField; in every other case the callback's onAction fires.
     */
    public void onSubmit() {
        if (focusState > 1 && answerField.isFocused()) {
            secondField.requestFocus();
        } else {
            callback.onAction();
        }
    }

    /**
     * Prefers answerField. When its container is gone or it is not focusable, the keyboard goes to
     * secondField only if buttonsLayout is not GONE and secondField is focusable; otherwise
     * nothing is shown.
     */
    public void showKeyboard() {
        if (answerContainer.getVisibility() == View.GONE ||
                !answerField.isFocusable()) {
            if (buttonsLayout.getVisibility() != View.GONE &&
                    secondField.isFocusable()) {
                inputManager.showSoftInput(secondField,
                        InputMethodManager.SHOW_FORCED);
                keyboardShown = true;
            }
        } else {
            inputManager.showSoftInput(answerField,
                    InputMethodManager.SHOW_FORCED);
            keyboardShown = true;
        }
    }

    /**
     * Skips type 7 everywhere. On the desktop it also skips the types for which refresh turns
     * answerField off, since on the desktop isHidden reduces to isType1.
     */
    public void showKeyboardIfNeeded() {
        if (!question.isType7() && (!Sure.isDesktopInterface() ||
                (!question.isType1() && !question.isTypeAtLeast20() && !question.isType5() && !question.isTypeGroup()))) {
            showKeyboard();
        }
    }

    /**
     * Editable gives focusState 2; not editable gives 1 if answerField is enabled, else 0.
     */
    public void setEditable(boolean editable) {
        focusState = editable ? 2 : answerField.isEnabled() ? 1 : 0;
        secondField.setEnabled(editable);
        if (editable) {
            secondField.setFocusableInTouchMode(true);
        } else {
            secondField.setFocusable(false);
        }
    }

}
