/*
 * Shows a filled form read-only as one scrolling column, with one inflated row per question of the
 * form's template. Each row holds the question number, the question text, the recorded answer and,
 * where the answer skips ahead, the question it jumps to. onCreate finds the form by the formIndex
 * extra. showNextItem and showCurrentItem then call each other once per question: each round
 * advances itemIndex, inflates a row, rebinds the view fields to it and fills it, until itemIndex
 * reaches the question count and finished is set. itemIndex and the view fields are shared state
 * that describe the row being built, so the fill helpers must run between bindViews and the next
 * advance. Matrix answers are flattened to indented text by formatMatrixCodes and
 * formatMatrixValues.
 */
package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AlternativeList;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FileLinkMovementMethod;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HtmlImageGetter;

public class ShowSureFormList extends DialogHost {

  private SureFormData formData;
  private int formIndex;
  /**
   * Starts at -1 so the first showNextItem advances it to 0, the first question.
   */
  private int itemIndex = -1;
  /**
   * Set once every question has a row; it stops showCurrentItem from calling showNextItem again.
   */
  private boolean finished = false;

  private LayoutInflater inflater;

  /**
   * Resolves images in HTML question and answer text relative to the template's folder. It is
   * built in onCreate before any row is filled.
   */
  private Html.ImageGetter imageGetter = null;

  private LinearLayout container;
  private LinearLayout footerLayout;

  /**
   * These row views are rebound by bindViews for each new row, so they point at the latest row
   * only.
   */
  private TextView questionView;
  private TextView questionCommentView;
  private TextView questionNumberView;
  private TextView radioResultView;
  private TextView answerTextView;
  private TextView answerCommentView;
  private TextView answerWordView;
  private TextView jumpValueView;
  private TextView jumpWordView;

  @Override
  public void onDialogResult(int type, int settingType, Object result) {
  }

  @SuppressLint("InflateParams")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.scroll_list, null);
    container = (LinearLayout) view.findViewById(R.id.ll_scroll_list_container);
    container.removeAllViews();

    setContentView(view);

    SureData.ensureLoaded();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
        formIndex = extras.getInt("formIndex");
        formData = SureData.getFormsList().getForm(formIndex);
    }
    // A missing extras bundle and an index with no form both leave formData null, and the activity
    // closes before any row is built.
    if (formData == null) {
       finish();
       return;
    }
    // Logged only on first creation, not when the activity is recreated from saved state.
    if (savedInstanceState == null) {
        FileLogger.logInfoToFile("ShowSureFormList", "Showing form ID: " + formData.getUniqId());
    }

    imageGetter = new HtmlImageGetter(formData.getTemplate().getFolderPath());

    formData.refreshLangIndex();

    // Starts the chain that builds every row in one go. With N questions the mutual recursion goes
    // about 2N calls deep.
    showNextItem();
  }

  private void showNextItem() {
      itemIndex ++;
      // Example: with 3 questions, rows are filled for itemIndex 0, 1 and 2. The fourth advance
      // makes itemIndex 3, which is not below 3, so finished is set and the chain unwinds.
      if (itemIndex < formData.getTemplate().getQuestionCount()) {
          addItemView();
          showCurrentItem();
      }
      else {
          finished = true;
      }
  }

  private void addItemView() {
      // The tablet layout is chosen when Sure reports a desktop interface; both layouts must
      // provide every view ID looked up in bindViews.
      int layoutId = Sure.isDesktopInterface() ? R.layout.show_form_item_tablet : R.layout.show_form_item;
      View view = inflater.inflate(layoutId, null);
      container.addView(view);
      bindViews(view);
  }

  private void bindViews(View view) {
      questionView = (TextView)  view.findViewById(R.id.tv_show_form_item_question);
      questionCommentView = (TextView)  view.findViewById(R.id.tv_show_form_item_question_comment);
      questionNumberView = (TextView)  view.findViewById(R.id.tv_show_form_item_question_number);
      radioResultView = (TextView)  view.findViewById(R.id.tv_show_form_item_answer_radio_rezult);
      answerWordView = (TextView)  view.findViewById(R.id.tv_show_form_item_answer_word);
      answerTextView = (TextView)  view.findViewById(R.id.tv_show_form_item_answer_txt);
      answerCommentView = (TextView)  view.findViewById(R.id.tv_show_form_item_answer_comment);
      jumpValueView = (TextView)  view.findViewById(R.id.tv_show_form_item_next_question_jump_val);
      jumpWordView = (TextView)  view.findViewById(R.id.tv_show_form_item_next_question_jump_word);
      showFooterIfLast(view);
  }

  private void showFooterIfLast(View view) {
      // True only for the last question, e.g. itemIndex 4 of 5, so the footer appears once, under
      // the final row.
      if (itemIndex + 1 == formData.getTemplate().getQuestionCount()) {
          footerLayout = (LinearLayout) view.findViewById(R.id.ll_show_form_item_footer);
          footerLayout.setVisibility(View.VISIBLE);
      }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Nothing is saved; on recreation onCreate rebuilds every row from the formIndex extra.
      super.onSaveInstanceState(outState);
  }

  private void showCurrentItem(){

       // updateQuestionNumber always returns true, so every row is filled, and recursion continues
       // until finished is set.
       if(updateQuestionNumber()){
          Question item = formData.getTemplate().getQuestion(itemIndex);
          Answer value = formData.getAnswer(itemIndex);
          clearAnswerViews();
          showQuestionText(item);
          showAnswerState(item, value);
       }
       if (!finished) {
          showNextItem();
       }
  }

  private boolean updateQuestionNumber(){
    // show question number
    questionNumberView.setText(getString(R.string.question) + (itemIndex + 1) + "/" + formData.getTemplate().getQuestionCount());
    return true;
  }

  private void clearAnswerViews(){
    answerCommentView.setText("");
    answerTextView.setText("");
   }

  private void showAnswerState(Question item, Answer value){
      // A hidden question shows the not-visible label and hides every answer view and the jump
      // word, so no recorded value is displayed.
      if (!formData.isQuestionHidden(itemIndex)) {
          answerWordView.setText(getString(R.string.answer));
          showAnswerValue(item, value);
      } else {
          answerWordView.setText(getString(R.string.big_not_visible));
          setTextOrHide(answerTextView, "");
          setTextOrHide(answerCommentView, "");
          setTextOrHide(radioResultView, "");
          setTextOrHide(jumpValueView, "");
          jumpWordView.setVisibility(View.GONE);
      }
  }
  
  private boolean showSelectedOption(){
    // Question types below 20 skip the alternative lookup and return false. For the rest, any
    // failure in the lookup chain, such as no alternative with the stored code, is swallowed and
    // also returns false.
    if(formData.getTemplate().getQuestion(itemIndex).getType() < 20) return false;
    try{
      // show by id
      final int selectedId = formData.getAnswer(itemIndex).getAltAnsw();
      final String title = formData.getTemplate().getQuestion(itemIndex).getAlternatives().findByCode(selectedId).getText();
      setTextOrHide(radioResultView,title);
     }catch (Exception e) {
       return false;
     }
    return true;
  }

  private String getYesNoLabel(Answer value) {
      int labelId = R.string.unknown;
      // Only the first alternative of the answer is read. Code 1 gives yes, 2 gives no and 3 keeps
      // the unknown label. Any other code returns an empty string, which setTextOrHide turns into
      // a hidden view.
      switch (((Question.Alternative) value.getAlternatives().get(0)).getCode()) {
          case 1: labelId = R.string.yes; break;
          case 2: labelId = R.string.no; break;
          case 3: break;
          default: return "";
      }
      return getString(labelId);
  }

  private void showAnswerValue(Question item, Answer value){
    // show the jump target when the next question is not the following one
    int nextQuestionIndex = formData.getNextQuestion(itemIndex);
    int currentIndex = itemIndex + 1;
    // Example: for the third question itemIndex is 2, so currentIndex is 3. A next index of 5 is a
    // skip and shows " 6", the 1-based number, while 3 is the normal flow and hides the jump. An
    // index at or past the question count shows the end label.
    if(nextQuestionIndex > currentIndex){
        if (nextQuestionIndex >= formData.getTemplate().getQuestionCount()) {
            setTextOrHide(jumpValueView, " " + getString(R.string.end));
        }
        else {
            String valueText = String.valueOf(nextQuestionIndex + 1);
            setTextOrHide(jumpValueView, " " + valueText);
        }
        jumpWordView.setVisibility(View.VISIBLE);
    }
    else {
        setTextOrHide(jumpValueView, "");
        jumpWordView.setVisibility(View.GONE);
    }
    // extract answer by type
    if (item.isType12()){
      // signature
      setTextOrHide(answerTextView, value.getInputStr().equals("1") ? getString(R.string.signed) : getString(R.string.not_signed));
      setTextOrHide(answerCommentView, "");
      setTextOrHide(radioResultView, "");
    }
    else if (value.isUnfilled()) {
        setTextOrHide(answerTextView, getString(R.string.big_no_answer));
        setTextOrHide(answerCommentView, "");
        setTextOrHide(radioResultView, "");
    }
    else {
        String commentText = "";
        String answerText = value.getInputStr();
        String answerComment = value.getComment();
        if (item.isType13()){
            // matrix-like
            setTextOrHide(answerTextView, formatMatrixValues(item, value, item.hasFlagH()));
            setTextOrHide(radioResultView, "");
        }
        else if (item.isTypeGroup()){
            // matrix-like
            setTextOrHide(answerTextView, formatMatrixCodes(item, value, item.hasFlagH()));
            setTextOrHide(radioResultView, "");
        }
        else if(item.isType15()){
            setTextOrHide(answerTextView, Sure.reformatDate(answerText));
            setTextOrHide(answerCommentView, "");
            setTextOrHide(radioResultView, "");
        }
        else if (item.isType16()){
          setTextOrHide(answerTextView, Sure.reformatTime(answerText));
          setTextOrHide(answerCommentView, "");
          setTextOrHide(radioResultView, "");
        }
        else if (item.isType7()) {
            setTextOrHide(answerTextView, getYesNoLabel(value));
            setTextOrHide(radioResultView, "");
        } else {
            // The default path shows the typed input and the alternatives' text.
            // showSelectedOption then tries to replace the radio result with the alternative found
            // by the stored code.
            String radioResult = value.getAlternativesText();
            setTextOrHide(answerTextView, answerText);
            setTextOrHide(radioResultView, radioResult);
            showSelectedOption();
        }
        // A null comment is shown as nothing and hides the comment view. This write also overrides
        // the comment view for the matrix and yes/no branches above.
        if (answerComment != null) {
            commentText = answerComment;
        }
        setTextOrHide(answerCommentView, commentText);
    }
  }

  private void showQuestionText(Question item){
      // show question
      if (item.hasFlagH()) {
          // Flag H questions render as HTML, with images from the template folder and file links
          // handled by FileLinkMovementMethod; the other branch shows plain text with no link
          // handling.
          questionView.setTextAppearance(this, R.style.TextFormQuestionCustomNormal);
          questionCommentView.setTextAppearance(this, R.style.TextFormQuestionCommentCustomNormal);
          questionView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
          questionCommentView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
          questionView.setText(Sure.parseAnswerHtml(item.getQuestionText(), imageGetter, formData));
          if (!item.getComment().equals("")){
              questionCommentView.setVisibility(View.VISIBLE);
              questionCommentView.setText(Sure.parseAnswerHtml(item.getComment(), imageGetter, formData));
          } else {
              questionCommentView.setVisibility(View.GONE);
          }
      } else {
          questionView.setTextAppearance(this, Sure.isDesktopInterface() ? R.style.TextFormItemQuestionCustom_tablet : R.style.TextFormItemQuestionCustom);
          questionCommentView.setTextAppearance(this, Sure.isDesktopInterface() ? R.style.TextFormItemQuestionCommentCustom_tablet : R.style.TextFormItemQuestionCommentCustom);
          questionView.setMovementMethod(null);
          questionCommentView.setMovementMethod(null);
          questionView.setText(item.getQuestionText());
          if (!item.getComment().equals("")){
              questionCommentView.setVisibility(View.VISIBLE);
              questionCommentView.setText(item.getComment());
          } else {
              questionCommentView.setVisibility(View.GONE);
          }
      }
  }

  private void setTextOrHide(TextView view, String value){
      if(!value.equals("")){
          view.setVisibility(View.VISIBLE);
          // Whether to parse HTML is decided by the question at itemIndex, so this must only be
          // called while that row is being filled.
          CharSequence html = formData.getTemplate().getQuestion(itemIndex).hasFlagH() ? Sure.parseAnswerHtml(value, imageGetter, formData) : value;
          view.setText(html);
      }
      else view.setVisibility(View.GONE);
  }
  
  /**
   * Lists each matrix row's text, then one line per chosen column code. Answers are
   * whitespace-separated codes parsed as short. Example: for a row answer "2 5" where only 2 is a
   * column code, 2 is written with its column text and 5 alone on a tab line. Rich text uses <br>
   * and keeps the row HTML; plain text strips it.
   */
  private String formatMatrixCodes(Question question, Answer value, boolean isRichText) {
    StringBuilder builder = new StringBuilder();
    String newLine = isRichText ? "<br>" : "\n";
    Question.Matrix matrix = question.getMatrix();
    for(int row_index=0;row_index < matrix.getRowCount();row_index ++) {
      String questionText = matrix.getRowText(row_index);
      builder.append((isRichText ? questionText : Sure.stripHtml(questionText)) + newLine);
      String[] indexies = Sure.splitString(value.getMatrixAnswer(row_index), "\\s+"); 
      for (int i = 0; i < indexies.length; i++) {
        if (indexies[i].length() == 0) continue;
        short code = Short.parseShort(indexies[i]);
        int colIndex = matrix.indexOfColCode(code);
        if (colIndex == -1) {
            builder.append("\t" + code + newLine);
        }
        else {
            builder.append("\t" + code + " " + matrix.getColText(colIndex));
            if (matrix.isColFlag8(colIndex)) {
                // Columns with flag 8 append the row's other text; type 9 questions look it up
                // with column code 0 instead of the column's own code.
                builder.append(" -- " + value.getOtherTextList().getText(matrix.getRowOrdinal(row_index), question.isType9() ? (short)0 : matrix.getColCode(colIndex)) + newLine);
            }
            builder.append(newLine);
        }
      }
    }
    return builder.toString();
  }
  
  /**
   * Unlike formatMatrixCodes, answers here are positional: the i-th space-separated value belongs
   * to column i. The column type decides how the value is rendered, under a header line with the
   * column ordinal and text.
   */
  private String formatMatrixValues(Question question, Answer value, boolean isRichText){
    StringBuilder builder = new StringBuilder();
    OtherTextList otherTexts = value.getOtherTextList();
    String newLine = isRichText ? "<br>" : "\n";
    Question.Matrix matrix = question.getMatrix();
    for (int row_index = 0; row_index < matrix.getRowCount(); row_index++) {
      String questionText = matrix.getRowText(row_index);
      builder.append((isRichText ? questionText : Sure.stripHtml(questionText)) + newLine);
      String[] indexies = Sure.splitString(value.getMatrixAnswer(row_index), " ");
      for (int i = 0; i < indexies.length; i++) {
        String text = "";
        String indexieText = indexies[i];
        // An empty value skips column i with no output, but i still advances, so later values stay
        // aligned with their columns.
        if (indexieText.equals("")) continue;
        AlternativeList al = question.getMatrix().getColAlt(i);
        int index = -1;
        try {
            // A value that is not an integer leaves index at -1. Lookups by index then find no
            // match, while type 5 prints -1 and type 10 prints -1 before the photo label.
            index = Integer.parseInt(indexieText);
        } catch (NumberFormatException ignored) {}
        builder.append("\t" + matrix.getColOrdinal(i) + " " + matrix.getColText(i) + newLine);
        switch (matrix.getColType(i)) {
          case 0:
            // Type 0 is a yes/no cell: 0 gives no and 1 gives yes. Anything else leaves text
            // empty, so only an empty indented line is written.
            if (index == 0) {
                text = Sure.getStringRes(R.string.no);
            } else if (index == 1) {
                text = Sure.getStringRes(R.string.yes);
            }
            break;
          case 2:
            if (al.indexOfCode(index) != -1) {
              text = index + " " + al.get(al.indexOfCode(index)).toString();
            }
            break;
          case 3:
            // Type 3 holds comma-separated codes. Each is written on its own line, followed by any
            // other text stored for that row, column and code; unparsable or unknown codes are
            // skipped.
            String[] val = Sure.splitString(indexieText, ",");
            for (int j = 0; j < val.length; j++){
              try {
                final int indexCode = Integer.parseInt(val[j]);
                if (al.indexOfCode(indexCode) != -1) {
                  String cd = "\t\t\t" + indexCode + " " + al.findByCode(indexCode).getText() + newLine;
                  builder.append(cd);
                  cd = otherTexts.getTextByRef(matrix.getRowOrdinal(row_index), matrix.getColCode(i), al.findByCode(indexCode).getCode());
                  if (cd != null) {
                      builder.append("\t\t\t\t" + cd + newLine);
                  }
                }
              }
              catch (NumberFormatException ignore){}
              catch (IndexOutOfBoundsException ignore){}
            }
            break;
          case 4:
          case 9:
            if(otherTexts != null){
              String otherText = otherTexts.getText(matrix.getRowOrdinal(row_index),matrix.getColCode(i));
              if(otherText != null) text = otherText;
            }
            break;
          case 5:
            text = String.valueOf(index);
            break;
          case 6:
            try {
                // Type 6 is re-rendered through float, so 2.50 becomes 2.5; unparsable text leaves
                // it empty.
                float test = Float.parseFloat(indexieText);
                text = String.valueOf(test);
            } catch(NumberFormatException ig) { }
            break;
          case 7:
             text = Sure.reformatDate(indexieText);
             break;
          case 8:
             text = Sure.reformatTime(indexieText);
             break;
          case 10:
              text = index + " " + Sure.getStringRes(R.string.photo);
              break;
        }
        // multiple choice values are already written line by line above
        if (matrix.getColType(i) != 3){
           builder.append("\t\t" + text + newLine);
        }
      }
    }
    return builder.toString();
  }

}
