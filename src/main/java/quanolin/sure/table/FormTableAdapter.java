/*
 * Backs a matrix question table: it supplies header texts, cell layouts and measured sizes to
 * TableFixHeaders, wires the views returned by the superclass's getView, and turns edits into
 * stored values. When the question's hasQuestionFlag8 is set, rows and columns swap, so displayed
 * rows come from columnItems and displayed columns from rowItems. getView, the click listeners and
 * storeValue undo that swap when mapping a view back to item codes. Dialog results pass through
 * resolveAdapter to an apply method, which calls storeValue to update cellValues, the other texts
 * and the cell view, and most then report through TableListener.
 */
package quanolin.sure.table;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultListener;

import quanolin.sure.activities.FormActivity;
import quanolin.sure.app.Sure;
import quanolin.sure.data.AlternativeList;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.Rating;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.CheckBoxListDialog;
import quanolin.sure.ui.dialogs.DatePickerFragment;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.PhotoListDialog;
import quanolin.sure.ui.dialogs.QuestionAlternativeDialog;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.ui.dialogs.TimePickerFragment;
import quanolin.sure.utils.FileLinkMovementMethod;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.ItemFlags;
import quanolin.sure.utils.ViewClickListener;

import common.app.callbacks.AlternativeActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class FormTableAdapter extends TextTableAdapter {

    private TmtData formData;
    /**
     * Identifies the question in formData and is handed to the dialogs and to the media store when
     * photos are counted.
     */
    private int formId;
    private TableFixHeaders tableView;
    private Question question;
    private Question.Matrix matrix;
    private SureFormData.HiddenList.HiddenItem hiddenItem;
    /**
     * May be null; isAutoFilled, isAutoFilledCell and the Type 10 check in getView then treat
     * nothing as auto-filled.
     */
    private Answer.AutoAnswers autoAnswers;
    /**
     * One rating per key, built only for Type 10 questions by initRatings with keys 0 to rowCount
     * - 1; for other types it stays null and the check box handler skips rating updates.
     */
    private Map<Short, Rating> ratings;

    /**
     * Index 0 holds the header row height and entry i + 1 the height of displayed row i, which is
     * why getRowHeight adds one.
     */
    private int[] rowHeights;
    /**
     * Index 0 holds the label column width and entry i + 1 the width of displayed column i.
     */
    private int[] columnWidths;
    /**
     * Row and column codes of disabled cells.
     */
    private HashSet<Pair<Integer, Integer>> disabledCells = new HashSet<>();
    /**
     * Set from the constructor's rowsVisible argument. While true, optional headers are drawn in
     * the error color and optional columns are shown.
     */
    private boolean rowsVisible;
    /**
     * Views of optional columns collected by getView; setRowsVisible shows or hides each of them.
     */
    private ArrayList<View> hiddenViews = new ArrayList<>();

    /**
     * May be null, so every report checks it first; dialog callbacks use the listener of the
     * adapter resolveAdapter returns, not necessarily this one.
     */
    TableListener listener;
    /**
     * Copied from the question's hasFlagH; when set, column headers and the joined row/column
     * dialog titles are parsed as HTML.
     */
    boolean combinedLabels;
    /**
     * Caps the label column width and the width row labels are measured in; set in the constructor
     * from the screen width.
     */
    private int maxHeaderWidth;
    private int maxColumnWidth;
    private int minColumnWidth;
    private int minRowHeight;
    /**
     * Used for dialogs, resources and text measuring; applyPhotoCount casts it to FormActivity.
     */
    private Activity activity;
    /**
     * findRowIndex maps a row code to its position in this list.
     */
    private ArrayList<ItemFlags> rowItems;
    /**
     * A code can appear as a check box item (isEnabled false) and as a text item (isEnabled true);
     * findColumnIndex picks between them.
     */
    private ArrayList<ItemFlags> columnItems;
    /**
     * Keyed by displayed position (table row, table column) as getView saw it, not by codes; with
     * the swap flag the first value is the column item position and the second the row item
     * position.
     */
    private HashMap<Pair<Short, Short>, View> cellViews;
    /**
     * Keyed by (row code, column code), not by position; created only for Type 13 questions, so
     * storeValue skips it for other types.
     */
    private HashMap<Pair<Short, Short>, String> cellValues;
    /**
     * Alternative codes offered per column code; the choice dialogs get the list for the clicked
     * column, or null when the map itself is null.
     */
    private Map<Short, ArrayList<Short>> optionsByQuestion;
    /**
     * Free texts keyed by row ordinal and column code, with column 0 used for Type 9 questions.
     */
    private OtherTextList otherTexts;

    /**
     * Clears a text cell on long click: finds the view's entry in cellViews, maps the displayed
     * position back to row and column items and stores an empty value and text. Returns false only
     * when the view is not a collected text cell, so the click is left unhandled.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long click on the cell layout is treated as one on its first child.
            if (v instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) v;
                v = row.getChildAt(0);
            }
            if (!(v instanceof TextView)) {
                return false;
            }
            // Linear search by view identity, since cellViews maps positions to views and not the
            // other way round.
            Map.Entry<Pair<Short, Short>, View> entry = null;
            for (Map.Entry<Pair<Short, Short>, View> e: cellViews.entrySet()) {
                if (e.getValue() == v) {
                    entry = e;
                    break;
                }
            }
            if (entry == null) {
                return false;
            }
            // Keys hold displayed positions; with the swap flag the second value is the row item
            // position and the first the column item position.
            short row = question.hasQuestionFlag8()? entry.getKey().second : entry.getKey().first;
            short col = question.hasQuestionFlag8() ? entry.getKey().first : entry.getKey().second;
            byte colType = matrix.getColType(columnItems.get(col).getType());
            if (colType == 10) {
                // Photo cells are not cleared by a long click
                return true;
            }
            // Passing null as the other value leaves any stored other text in place; only the
            // value and the shown text become empty.
            storeValue(rowItems.get(row).getType(), columnItems.get(col).getType(), "", "", null, -1);
            // Reported like any other edit, so the answer no longer holds the cleared value.
            if (listener != null) {
                listener.onValueChanged(rowItems.get(row).getType(), columnItems.get(col).getType(), "");
            }
            return true;    // Yes, this call has been handled.
        }
    };

    /**
     * Called when the user clicks on a table cell
     */
    private OnClickListener cellClickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
            if (v instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) v;
                v = row.getChildAt(0); // If clicked on layout, click the component inside it
            }
            if (!(v instanceof TextView) && !(v instanceof ImageView)) {
                return;
            }
            Map.Entry<Pair<Short, Short>, View> entry = null;
            for (Map.Entry<Pair<Short, Short>, View> e: cellViews.entrySet()) {
                if (e.getValue() == v) {
                    entry = e;
                    break;
                }
            }
            if (entry == null) {
                return;
            }
            short row = question.hasQuestionFlag8() ? entry.getKey().second : entry.getKey().first;
            short col = question.hasQuestionFlag8() ? entry.getKey().first : entry.getKey().second;
            byte colType = matrix.getColType(columnItems.get(col).getType());
            // Stored value read by codes from cellValues, which exists for Type 13 questions, the
            // only ones whose cells get this listener.
            String text = getCellValue(rowItems.get(row).getType(), columnItems.get(col).getType());
            CharSequence title;
            // With combined labels the joined row and column text is parsed as HTML as one string;
            // otherwise only the row text is parsed, and the + join turns the result into a plain
            // String.
            if (combinedLabels) {
                title = Sure.parseAnswerHtml(matrix.getRowText(rowItems.get(row).getType()) + " / "
                        + matrix.getColText(columnItems.get(col).getType()), null, null);
            } else {
                title = Sure.parseAnswerHtml(matrix.getRowText(rowItems.get(row).getType()), null, null)
                        + " / " + matrix.getColText(columnItems.get(col).getType());
            }

            // Column type picks the editor: 0 yes/no, 2 single choice, 3 multiple choice, 4 and 9
            // free text (9 as phone number), 5 and 6 numbers (6 decimal), 7 date, 8 time, 10
            // photos; any other type opens nothing.
            switch (colType) {
                case 0:
                    showNumberPicker(title, rowItems.get(row).getType(), columnItems.get(col).getType(), text, 0);
                    break;
                case 2:
                    showSingleChoiceDialog(title, rowItems.get(row).getType(), columnItems.get(col).getType(), text);
                    break;
                case 3:
                    showMultiChoiceDialog(title, rowItems.get(row).getType(), columnItems.get(col).getType(), text);
                    break;
                case 4:
                case 9:
                    showEditTextDialog(title, rowItems.get(row).getType() , columnItems.get(col).getType(), text, colType, (TextView) v);
                    break;
                case 5:
                    showTextDialog(title, rowItems.get(row).getType() , columnItems.get(col).getType(), text, colType);
                    break;
                case 6:
                    showTextDialog(title, rowItems.get(row).getType() , columnItems.get(col).getType(), text, colType);
                    break;
                case 7:
                    showDatePicker(title, rowItems.get(row).getType(), columnItems.get(col).getType(), text);
                    break;
                case 8:
                    showTimePicker(title, rowItems.get(row).getType(), columnItems.get(col).getType(), text);
                    break;
                case 10:
                    showPhotoDialog(title, rowItems.get(row).getType(), columnItems.get(col).getType());
                    break;
            }
        }
    };

    /**
     * Called when the user clicks on a text cell of a check box matrix
     */
    private OnClickListener autoClickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View v) {
            if (v instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) v;
                v = row.getChildAt(0); // If clicked on layout, click the component inside it
            }
            if (!(v instanceof TextView)) {
                return;
            }

            Map.Entry<Pair<Short, Short>, View> entry = null;
            for (Map.Entry<Pair<Short, Short>, View> e: cellViews.entrySet()) {
                if (e.getValue() == v) {
                    entry = e;
                    break;
                }
            }
            if (entry == null) {
                return;
            }

            short row = question.hasQuestionFlag8() ? entry.getKey().second : entry.getKey().first;
            short col = question.hasQuestionFlag8() ? entry.getKey().first : entry.getKey().second;
            int colType;
            boolean auto = false;
            // For Type 9 the row's checked check box column decides: the text cell opens only if
            // that column has colFlag8, and its combined flag selects phone input. With no checked
            // column, auto stays false and nothing opens.
            if (question.isType9()) {
                int checked_row = findCheckedRow(rowItems.get(row).getType());
                if (checked_row != -1) {
                    auto = matrix.isColFlag8(columnItems.get(checked_row).getType());
                    colType = columnItems.get(checked_row).isCombined()? 9 : 4;
                } else {
                    colType = 4;
                }
            } else {
                // isCellChecked finds the check box item that shares this text column's code; it
                // must be checked and carry colFlag8.
                auto = isCellChecked(rowItems.get(row).getType(), columnItems.get(col).getType())
                        && matrix.isColFlag8(columnItems.get(col).getType());
                colType = columnItems.get(col).isCombined() ? 9 : 4;
            }

            if (!auto) {
                return;
            }

            CharSequence title;
            // Type 9 titles show only the row text, matching the single other text stored per row
            // under column 0.
            if (question.isType9()) {
                String s = matrix.getRowText(rowItems.get(row).getType());
                title = Sure.parseAnswerHtml(s, null, null);
            } else if (combinedLabels) {
                String s = matrix.getRowText(rowItems.get(row).getType()) + " / "
                        + matrix.getColText(columnItems.get(col).getType());
                title = Sure.parseAnswerHtml(s, null, null);
            } else {
                title = Sure.parseAnswerHtml(matrix.getRowText(rowItems.get(row).getType()), null, null)
                        + " / " + matrix.getColText(columnItems.get(col).getType());
            }
            showEditTextDialog(title, rowItems.get(row).getType(), columnItems.get(col).getType(), "", colType, (TextView) v);
        }
    };

    public FormTableAdapter(TableFixHeaders tableView, Activity activity, TmtData formData, int formId,
                            SureFormData.HiddenList.HiddenItem hidden, Answer.AutoAnswers autoAnswers,
                            ArrayList<ItemFlags> rowItems, ArrayList<ItemFlags> colItems, Map<Short, ArrayList<Short>> optionsMap,
                            boolean rowsVisible, OtherTextList otherTexts) {
        super(activity);
        this.tableView = tableView;
        this.activity = activity;
        this.formData = formData;
        this.formId = formId;
        // formData must hold a question for formId; its matrix and flags are read throughout the
        // adapter.
        this.question = formData.getQuestion(formId);
        this.matrix = question.getMatrix();
        this.rowItems = rowItems;
        this.columnItems = colItems;
        this.hiddenItem = hidden;
        this.autoAnswers = autoAnswers;
        this.combinedLabels = question.hasFlagH();
        this.otherTexts = otherTexts;
        this.optionsByQuestion = optionsMap;
        this.rowsVisible = rowsVisible;

        Resources res = activity.getResources();

        // Create an empty rating for each matrix row
        if (question.isType10()) {
            initRatings(matrix);
        }
        int screenWidth = Sure.getScreenWidthPixels();

        // Portrait caps the label column at the larger of an equal screen share and the dimension
        // resource, with at most 8 shares: 1080 px and 3 columns give min(8, 4) = 4 shares, so 270
        // px. Landscape uses a third of the screen.
        int maxCols = Math.min(8, getColumnCount() + 1);
        maxHeaderWidth = Sure.isLandscape() ?  screenWidth / 3 :
                Math.max((screenWidth / maxCols), res.getDimensionPixelSize(R.dimen.table_header_max_width));
        maxColumnWidth = res.getDimensionPixelSize(R.dimen.table_col_max_width);
        minColumnWidth = res.getDimensionPixelSize(R.dimen.table_col_min_width);
        minRowHeight = res.getDimensionPixelSize(R.dimen.table_row_min_height);
        // Sized for every cell but filled only as getView creates views.
        cellViews = new HashMap<>(rowItems.size() * colItems.size());
        if (question.isType13()) {
            cellValues = new HashMap<>(rowItems.size() * colItems.size());
        }
        // Must run after the limits above are set, because measuring reads maxColumnWidth,
        // maxHeaderWidth, minColumnWidth and minRowHeight.
        recalculateSizes();
    }

    /**
     * Returns the rating for a key, creating the map and an empty rating on first use, so repeated
     * calls give the same object.
     */
    private Rating ratingFor(short index) {
        if (ratings == null) {
            ratings = new HashMap<>();
        }
        Rating r = ratings.get(index);
        if (r == null) {
            r = new Rating();
            ratings.put(index, r);
        }
        return r;
    }

    /**
     * Keys are row positions 0 to rowCount - 1, as shorts.
     */
    private void initRatings(Question.Matrix matrix) {
        if (ratings == null) {
            ratings = new HashMap<>();
        }

        for (short i = 0; i < matrix.getRowCount(); i++) {
            ratingFor(i);
        }
    }

    /**
     * Sizes are recomputed at once, while the table refresh is posted to the main looper 100 ms
     * later.
     */
    public void refreshLayout() {
        recalculateSizes();
        // Refresh the table after a short delay
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tableView.refresh();
            }
        }, 100);
    }

    public void setRowsShown(boolean rowsVisible) {
        setRowsVisible(rowsVisible);
    }

    public interface TableListener {
        // Called when a value is changed in a table cell
        void onValueChanged(int rowCode, int colCode, String value);
        // Called when a rating (in Matrix type 10) is changed
        void onRatingChanged(int key, int rank, boolean checked, Map<Short, Rating> ratings);
        // Called when the values in the table have changed as a whole, e.g. when the table is cleared
        void onDataChanged();
    }

    public int getErrorColor() {
        return Sure.getAppResources().getColor(android.R.color.holo_red_dark);
    }

    /**
     * Row and column are codes; only a check box item matches the column. setChecked runs the
     * handler set in getView when the state changes, so the change is stored and reported as if
     * tapped.
     */
    public void setCheckedCell(int row, int col, boolean checked) {
        short rowPos = (short)findRowIndex(row);
        if (rowPos == -1) {
            return;
        }

        col = findColumnIndex(col, false);
        if (col == -1) {
            return;
        }

        // Keys are displayed positions, so the pair is swapped when the flag is set.
        View v = question.hasQuestionFlag8() ? cellViews.get(new Pair<>((short)col, rowPos)) :
                cellViews.get(new Pair<>(rowPos, (short)col));
        if (v instanceof CheckBox) {
            ((CheckBox)v).setChecked(checked);
        }
    }

    /**
     * Refreshes one row given by its code: check box columns only get the highlight background,
     * and each text column is enabled by its check box. Unless keepData is set, a text cell that
     * ends up disabled, or closed while holding text that isn't dialable, loses its text and its
     * other text.
     */
    public void updateRow(int row, boolean highlighted, boolean keepData) {
        short rowPos = (short)findRowIndex(row);
        if (rowPos == -1) {
            return;
        }
        for (int col = 0; col < columnItems.size(); col++) {
            View v = question.hasQuestionFlag8() ? cellViews.get(new Pair<>((short)col, rowPos)) :
                    cellViews.get(new Pair<>(rowPos, (short)col));
            if (!columnItems.get(col).isEnabled()) {
                (((View)v.getParent())).setBackgroundResource(highlighted? R.drawable.table_item_hl : R.drawable.table_item);
            } else {
                // A text cell is enabled when its check box (for Type 9 the checked column of the row) is checked
                boolean enabled;
                boolean closed;
                if (question.isType9()) {
                    // For Type 9 every text cell of the row follows the one check box column
                    // checked in that row.
                    int checkedCol = findCheckedRow(row);
                    if (checkedCol != -1) {
                        enabled = matrix.isColFlag8(columnItems.get(checkedCol).getType());
                        closed = matrix.isColFlag8And64(columnItems.get(checkedCol).getType());
                    } else {
                        closed = false;
                        enabled = false;
                    }
                } else {
                    // Other types pair each text column with the item just before it, so a text
                    // column is not expected at position 0.
                    int prevCol = col - 1;
                    enabled = isCellChecked(row, columnItems.get(prevCol).getType());
                    closed = matrix.isColFlag8And64(columnItems.get(prevCol).getType());
                }
                (((View)v.getParent())).setEnabled(enabled);
                v.setEnabled(enabled);
                if (!keepData && (!enabled || (closed && !Sure.isDialable(((TextView)v).getText().toString())))) {
                    ((TextView) v).setText(null);
                    // The other text key uses the preceding check box item's column code, or 0 for
                    // Type 9.
                    otherTexts.removeText(matrix.getRowOrdinal(row),
                            question.isType9() ? 0 : matrix.getColCode(columnItems.get(col - 1).getType()));
                }
            }
        }
    }

    /**
     * Highlights a column; while highlighted, its cells are disabled if the given row is auto-filled
     * @param rowType row code checked for auto answers, or -1
     * @param colType code of the column to highlight
     * @param highlighted true to highlight the column
     */
    public void setColumnHighlight(int rowType, int colType, boolean highlighted) {
        // The column code must name a check box item. Cells are only disabled here; with
        // highlighted false only the background is reset.
        short col = (short)findColumnIndex(colType, false);
        if (col == -1) {
            return;
        }
        for (int row = 0; row < rowItems.size(); row++) {
            View v = question.hasQuestionFlag8() ? cellViews.get(new Pair<>((short)col, (short)row)) :
                    cellViews.get(new Pair<>((short)row, (short)col));
            (((View)v.getParent())).setBackgroundResource(highlighted? R.drawable.table_item_hl : R.drawable.table_item);
            // Cells of an auto-filled row are disabled
            if (highlighted && rowType != -1 && isAutoFilled(rowType)) {
                (((View)v.getParent())).setEnabled(false);
                v.setEnabled(false);
            }
        }
    }

    /**
     * Scans the column items in order and returns the type code of the first check box item
     * (isEnabled false) for which isCellChecked(colType, position) is true, or -1 when there is
     * none.
     */
    public int findCheckedRow(int colType) {
        for (int row = 0; row < columnItems.size(); row++) {
            if (!columnItems.get(row).isEnabled() && isCellChecked(colType, row)) {
                return columnItems.get(row).getType();
            }
        }
        return -1;
    }

    /**
     * Unchecking a checked box fires its change handler, so each such box is also stored and
     * reported on its own, as a removed rating or, for Type 13, a yes/no value of 0.
     */
    public void clearAll() {
        if (ratings != null) {
            for (Rating r: ratings.values()) {
                r.clearRatings();
            }
        }

        if (cellValues != null) {
            cellValues.clear();
        }
        for (View v: cellViews.values()) {
            if (v instanceof CheckBox) {
                ((CheckBox)v).setChecked(false);
            } else if (v instanceof TextView) {
                ((TextView)v).setText("");
            } else if (v instanceof ImageView) {
                setPhotoIcon((ImageView)v, false);
            }
        }
        // Store the cleared yes/no and photo cells of a Type 13 matrix
        if (question.isType13()) {
            // Matrix positions are passed as row and column codes. Yes/no cells are stored as 0
            // and show the no text, and photo cells are recounted from the media store, so files
            // already saved still show their count.
            for (int row = 0; row < matrix.getRowCount(); row++) {
                for (int col = 0; col < matrix.getColCount(); col++) {
                    if (matrix.getColType(col) == 0) {
                        applyYesNo(row, col, 0);
                    } else
                    if (matrix.getColType(col) == 10) {
                        applyPhotoCount(row, col);
                    }
                }
            }
            // Reported once as a bulk change; other types report only through the check box
            // handlers.
            onDataChanged();
        }
    }

    /**
     * Takes displayed positions, not codes, and does no swap.
     */
    public View getCellView(int row, int col) {
        return cellViews.get(new Pair<>((short)row, (short)col));
    }

    /**
     * Takes codes, not positions; a missing entry gives "". Relies on cellValues, which exists
     * only for Type 13 questions.
     */
    public String getCellValue(int row, int col) {
        Pair<Short, Short> rowCol;
        rowCol = new Pair<>((short)row, (short)col);

        String s = cellValues.get(rowCol);
        return s == null? "" : s;
    }

    /**
     * False when a code isn't found, when the view hasn't been built yet, or when the cell isn't a
     * check box.
     */
    public boolean isCellChecked(int row, int col) {
        short rowPos = (short)findRowIndex(row);
        if (rowPos == -1) {
            return false;
        }
        col = findColumnIndex(col, false);
        if (col == -1) {
            return false;
        }

        View v = question.hasQuestionFlag8() ? cellViews.get(new Pair<>((short)col, rowPos)) :
                cellViews.get(new Pair<>(rowPos, (short)col));
        if (v instanceof CheckBox) {
            return ((CheckBox)v).isChecked();
        }
        return false;
    }

    public void onDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    public void setListener(TableListener listener) {
        this.listener = listener;
    }

    /**
     * With the swap flag the column items become the table's rows.
     */
    @Override
    public int getRowCount() {
        return question.hasQuestionFlag8() ? columnItems.size() : rowItems.size();
    }

    @Override
    public int getColumnCount() {
        return question.hasQuestionFlag8() ? rowItems.size() : columnItems.size();
    }

    /**
     * Widens to Integer first: Pair.equals compares components with equals, and a Short never
     * equals an Integer, so a Short pair would never match.
     */
    public boolean isDisabled(short arg0, short arg1) {
        return disabledCells.contains(new Pair<>((int) arg0, (int) arg1));
    }

    @Override
    public int getRowHeight(int row) {
        // Row -1 is the header row, stored at index 0.
        return rowHeights[row + 1];
    }

    @Override
    public int getColumnWidth(int column) {
        return columnWidths[column + 1];
    }

    /**
     * Wires each view the superclass returns: body cells are collected in cellViews and given
     * handlers, headers get the font delta, link handling and the error color for optional items,
     * and views of optional columns are collected for hiding.
     */
    @Override
    public View getView(int row, int column, ViewGroup parent) {
        final View view = super.getView(row, column, parent);
        int roe; // index in the row items, depending on the "Swap" flag
        int col; // index in the column items, depending on the "Swap" flag
        if (question.hasQuestionFlag8()) {
            col = row;
            roe = column;
        } else {
            roe = row;
            col = column;
        }

        if(row >= 0 && column >= 0) {     // Regular cell
            if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;
                short rowCode = rowItems.get(roe).getType();
                short colCode = columnItems.get(col).getType();
                // Type 13 cells hold one control each: a yes/no check box, a text cell that opens
                // an editor, or a photo icon.
                if (question.isType13()) {
                    View v = layout.getChildAt(0);
                    boolean autoOpen = isAutoFilledCell(rowCode, colCode);
                    boolean disabled = isDisabled(rowCode, colCode);
                    cellViews.put(new Pair<>((short)row, (short)column), v);
                    if(v instanceof CheckBox) {
                        // Auto-filled cells keep the check box disabled; the layout click toggles
                        // the box so the whole cell area responds.
                        layout.setEnabled(!autoOpen);
                        v.setEnabled(!autoOpen);
                        layout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinearLayout row = (LinearLayout) v;
                                View cb = row.getChildAt(0);
                                if (cb instanceof CheckBox) {
                                    ((CheckBox) cb).toggle();
                                }
                            }
                        });
                        ((CheckBox)v).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Stored as 1 or 0 and reported; this also runs for programmatic
                                // setChecked calls such as setCheckedCell and clearAll.
                                String value = applyYesNo(rowCode, colCode, isChecked? 1 : 0);
                                if (listener != null) {
                                    listener.onValueChanged(rowCode, colCode, value);
                                }
                            }
                        });
                    } else if(v instanceof TextView) {
                        // A text cell is disabled when listed in disabledCells or auto-filled,
                        // except that an auto-filled type 3 column stays usable: autoOpen with
                        // type 3 gives dis = disabled, autoOpen with type 4 gives dis = true.
                        boolean dis = true;
                        if (!autoOpen || matrix.getColType(colCode) == 3) {
                            dis = false;
                        }
                        dis = disabled || dis;
                        // Drops any earlier click listener on the layout before deciding anew.
                        layout.setOnClickListener(null);
                        TextView tv = (TextView) v;
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + Sure.getAppSettings().getFontDelta());
                        v.setEnabled(!dis);
                        layout.setEnabled(!dis);
                        if (!dis) {
                            layout.setOnClickListener(cellClickListener);
                            v.setOnClickListener(cellClickListener);
                        }
                        // Long-click clearing is kept off auto-filled cells.
                        if (!autoOpen) {
                            layout.setOnLongClickListener(longClickListener);
                            v.setOnLongClickListener(longClickListener);
                        }
                    } else if (v instanceof ImageView && !disabled && !autoOpen) {
                        layout.setOnClickListener(cellClickListener);
                        v.setOnClickListener(cellClickListener);
                    }
                } else {
                    // For other types a row counts as auto-filled when its ordinal is active in
                    // autoAnswers.
                    boolean autoFill = isAutoFilled(rowCode);
                    if (autoFill && question.isType10()) {
                        // For Type 10 only the cells with an auto answer stay disabled
                        autoFill = (autoAnswers != null) && autoAnswers.containsAltCode(
                                        matrix.getRowOrdinal(rowCode), matrix.getColOrdinal(colCode));
                    }
                    // A click on the layout toggles the check box inside it
                    layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout row = (LinearLayout) v;
                            View cb = row.getChildAt(0);
                            if (cb instanceof CheckBox) {
                                ((CheckBox) cb).toggle();
                            }
                        }
                    });
                    View v = layout.getChildAt(0);
                    if (v instanceof CheckBox) {
                        cellViews.put(new Pair<>((short)row, (short)column), v);
                        layout.setEnabled(!autoFill);
                        v.setEnabled(!autoFill);
                        ((CheckBox)v).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Checking adds the column code to the row's rating and unchecking
                                // removes it; for non-Type 10 questions ratings is null and only
                                // the report runs.
                                if (ratings != null) {
                                    Rating r = ratings.get(rowCode);
                                    if (isChecked) {
                                        r.indexOfOrAdd(colCode);
                                    } else {
                                        r.removeRating(colCode);
                                    }
                                }
                                if (listener != null) {
                                    // The listener gets the whole ratings map, null for non-Type
                                    // 10 questions.
                                    listener.onRatingChanged(rowCode, colCode, isChecked, ratings);
                                }
                            }

                        });
                    } else if (v instanceof TextView) {
                        // Text cells start disabled and are enabled later by updateRow; clicks go
                        // to autoClickListener, which opens the editor only when the paired check
                        // box allows it.
                        cellViews.put(new Pair<>((short)row, (short)column), v);
                        TextView tv = (TextView) v;
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + Sure.getAppSettings().getFontDelta());
                        layout.setEnabled(false);
                        v.setEnabled(false);
                        layout.setOnClickListener(autoClickListener);
                        v.setOnClickListener(autoClickListener);
                    }
                }
            }
        } else if (row < 0 && column >= 0) { // First row
            if (view instanceof LinearLayout) {
                LinearLayout itemLayout = (LinearLayout) view;
                View v = itemLayout.getChildAt(0);
                if (v instanceof TextView) {
                    TextView tv = ((TextView)v);
                    // getColumnItem undoes the swap, so with the flag set the header reads from
                    // rowItems.
                    if (rowsVisible && getColumnItem(column).isOptional()) {
                        tv.setTextColor(getErrorColor());
                    }
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + Sure.getAppSettings().getFontDelta());
                    tv.setMovementMethod(FileLinkMovementMethod.withData(formData));
                }
            }
        } else if (column < 0 && row >= 0) {
            // Optional items in the label column
            if (view instanceof LinearLayout) {
                LinearLayout itemLayout = (LinearLayout) view;
                View v = itemLayout.getChildAt(0);
                if (v instanceof TextView) {
                    TextView tv = ((TextView)v);
                    if (rowsVisible && getRowItem(row).isOptional()) {
                        tv.setTextColor(getErrorColor());
                    }
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + Sure.getAppSettings().getFontDelta());
                    tv.setMovementMethod(FileLinkMovementMethod.withData(formData));
                }
            }
        }

        // col is the column item position after undoing the swap; it is -1 for the label column,
        // or for the header row when swapped, so those cells are never collected, while the header
        // and each body cell of an optional column are.
        if (!question.isType13() && col >= 0 && columnItems.get(col).isOptional()) {
            // Optional columns follow the visibility of the marked items
            hiddenViews.add(view);
            if (!rowsVisible) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }


    /**
     * Null is ignored and an equal set changes nothing. Otherwise every old cell is enabled, the
     * caller's set replaces the old one as the same object, each new cell is disabled and
     * onDataChanged reports it. Cells without a view yet are skipped; for Type 13, getView checks
     * isDisabled when it builds them.
     */
    public void setDisabledCells(HashSet<Pair<Integer, Integer>> disabledCells) {
        if (disabledCells == null) {
            return;
        }

        if (!disabledCells.equals(this.disabledCells)) {
            /* Re-enable the old cells */
            for (Pair<Integer, Integer> cell: this.disabledCells){
                View cellView = findCellView(cell.first, cell.second);
                if (cellView != null) {
                    cellView.setEnabled(true);
                    ((View)cellView.getParent()).setEnabled(true);
                }
            }

            this.disabledCells = disabledCells;
            for (Pair<Integer, Integer> cell: disabledCells){
                View cellView = findCellView(cell.first, cell.second);
                if (cellView != null) {
                    cellView.setEnabled(false);
                    ((View)cellView.getParent()).setEnabled(false);
                }
            }

            onDataChanged();
        }
    }

    @Override
    public Spanned getCellText(int row, int column) {
        // Swaps back first, so row and column index rowItems and columnItems.
        if (question.hasQuestionFlag8()) {
            int temp = row;
            row = column;
            column = temp;
        }
        if (row < 0) {  // Column headers
            // The corner and text columns (isEnabled true) get empty headers.
            if (column < 0 || columnItems.get(column).isEnabled()) {
                return new SpannableString("");
            }
            // Column headers are parsed as HTML only with combined labels; otherwise the string is
            // shown as it is.
            String s = question.getColumnText(columnItems.get(column).getType());
            return combinedLabels ? Sure.parseAnswerHtml(s, null, null) : new SpannableString(s);
        }
        if (column < 0) {   // Row labels
            return Sure.parseAnswerHtml(question.getRowText(rowItems.get(row).getType()), null, null);
        }
        // Body cells return empty text because their views show the content.
        return new SpannableString("");
    }

    /**
     * Check box items get table_checkbox_item and text items table_textitem, while Type 13 chooses
     * by column type: 0 check box, 10 photo, others text. A text column's header (or with the
     * swap, its row label) uses table_header_disabled.
     */
    @Override
    public int getCellLayout(int row, int column) {
        if (row < 0) { // First row
            if (column < 0 || question.hasQuestionFlag8() || !columnItems.get(column).isEnabled()) {
                return R.layout.table_header; // regular cell
            } else {
                return R.layout.table_header_disabled; // disabled cells
            }
        }
        if (column < 0) {    // Row labels
            if (question.hasQuestionFlag8() && columnItems.get(row).isEnabled()) {
                return R.layout.table_header_disabled; // disabled cells
            } else {
                return R.layout.table_row_header;
            }
        }
        if (question.isType13()) {
            short colCode = columnItems.get(question.hasQuestionFlag8() ? row : column).getType();
            if (matrix.getColType(colCode) == 0) {
                return R.layout.table_checkbox_item;
            } else if (matrix.getColType(colCode) == 10) {
                return R.layout.table_photo_item;
            } else {
                return R.layout.table_textitem;
            }
        }
        ItemFlags flags = columnItems.get(question.hasQuestionFlag8() ? row : column);
        if (flags.isEnabled()) {
            return R.layout.table_textitem; // regular cell
        } else {
            return R.layout.table_checkbox_item;
        }
    }

    /**
     * Shared by measureTextSize across all instances; recalculateSizes drops it before and after
     * measuring.
     */
    private static TextView measureView;

    /**
     * Item for a displayed row, undoing the swap.
     */
    private ItemFlags getRowItem(int position) {
        return question.hasQuestionFlag8() ? columnItems.get(position) : rowItems.get(position);
    }

    /**
     * Item for a displayed column, undoing the swap.
     */
    private ItemFlags getColumnItem(int position) {
        return question.hasQuestionFlag8() ? rowItems.get(position) : columnItems.get(position);
    }

    /**
     * Returns the position of the first item with this code whose isEnabled() equals hidden. If
     * code 5 sits at position 2 as a check box item and at 3 as a text item, false gives 2 and
     * true gives 3.
     */
    private int findColumnIndex(int colCode, boolean hidden) {
        int col = 0;
        for (int i = 0; i < columnItems.size(); i++) {
            if (columnItems.get(i).getType() == colCode && columnItems.get(i).isEnabled() == hidden) {
                return col;
            }
            col++;
        }
        return -1;
    }

    /**
     * Position of the first row item with this code, or -1.
     */
    private int findRowIndex(int rowCode) {
        int row = 0;
        for (int i = 0; i < rowItems.size(); i++) {
            if (rowItems.get(i).getType() == rowCode) {
                return row;
            }
            row++;
        }
        return -1;
    }

    // Returns the measured height in the low 16 bits and the measured width in the bits above
    public static int measureTextSize(Context context, CharSequence text, int width, int leftPadding) {
        if (measureView == null) {
            measureView = new TextView(context);
            measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureView.getTextSize() + Sure.getAppSettings().getFontDelta());
            measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The padding is counted into the measured size.
        measureView.setPadding(leftPadding, 0, 0, 0);
        measureView.setText(text);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measureView.measure(widthSpec, heightSpec);
        // Example: height 40 and width 120 give 40 + (120 << 16) = 7864360, and & 0xFFFF returns
        // 40 while >> 16 returns 120; the height must stay under 65536 to keep the parts apart.
        return measureView.getMeasuredHeight() + (measureView.getMeasuredWidth() << 16);
    }

    /**
     * Measures header texts to fill rowHeights and columnWidths. Each column header's measured
     * height raises the header row height and its measured width becomes the column width, at
     * least minColumnWidth. Row labels measured within maxHeaderWidth give each row's height, at
     * least minRowHeight, and the widest label sets the label column width, capped at
     * maxHeaderWidth.
     */
    private void recalculateSizes() {
        // Start with a fresh measuring view
        measureView = null;
        rowHeights = new int[getRowCount() + 1];
        columnWidths = new int[getColumnCount() + 1];
        int firstWidth = minRowHeight;
        for (int cl = 0; cl < getColumnCount(); cl++) {
            int size = measureTextSize(activity, getCellText(-1, cl), maxColumnWidth,
                    Sure.dpToPx(6));
            // The low bits here are the measured height and the high bits the measured width,
            // whatever the local names say.
            int width = size & 0xFFFF;
            int height = size >> 16;
            if ( firstWidth < width) {
                firstWidth = width;
            }
            columnWidths[cl + 1] = height < minColumnWidth? minColumnWidth : height;
        }

        rowHeights[0] = firstWidth;
        columnWidths[0] = 0;

        for (int row = 0; row < getRowCount(); row++){
            int size = measureTextSize(activity, getCellText(row, -1), maxHeaderWidth, Sure.dpToPx(4));
            int height = size >> 16;
            rowHeights[row + 1] = size & 0xFFFF;
            if (question.isType13()) {
                // Type 13 rows are at least as tall as three lines of text.
                size = measureTextSize(activity, "Text\nText\nText", maxHeaderWidth, Sure.dpToPx(4));
                rowHeights[row + 1] = Math.max(rowHeights[row + 1], size & 0xFFFF);
            }
            rowHeights[row + 1] = Math.max(rowHeights[row + 1], minRowHeight);
            columnWidths[0] = Math.max(columnWidths[0], height);
        }

        if (columnWidths[0] > maxHeaderWidth) {
            columnWidths[0] = maxHeaderWidth;
        }

        // Cleared again so the static field doesn't keep a view created with this activity's
        // context.
        measureView = null;
    }


    /**
     * Store the changed value in the main list and show it in the cell view.
     *
     * @param rowCode        Row code in the "question" object that holds the matrix
     * @param colCode       Column code in the "question" object that holds the matrix
     * @param value         Coded string value that will be stored in the main list
     * @param text          Translatable text value that is schown to the user
     * @param otherValue    Text value for "other options"; null to leave it unchanged, "" to remove it
     * @param color         Text color; -1 keeps the color, -2 sets black, -3 shows the text as HTML
     */
    private void storeValue(int rowCode, int colCode, String value, String text, String otherValue, int color) {
        // Row position by code; the column is matched as a text item (isEnabled true), except for
        // Type 13, whose columns are matched with isEnabled false. Nothing is stored when either
        // isn't found.
        int row = (short)findRowIndex(rowCode);
        if (row == -1) {
            return;
        }

        int column = (short)findColumnIndex(colCode, !question.isType13());
        if (column == -1) {
            return;
        }

        // cellValues is keyed by codes and exists only for Type 13.
        if (cellValues != null) {
            Pair<Short, Short> rowCol;
            rowCol = new Pair<>((short)rowCode, (short)colCode);
            cellValues.put(rowCol, value);
        }

        if (otherValue != null) {
            if (otherValue.length() > 0) {
                otherTexts.putText(matrix.getRowOrdinal(rowCode), question.isType9() ? 0 : matrix.getColCode(colCode), otherValue);
            } else {
                otherTexts.removeText(matrix.getRowOrdinal(rowCode), question.isType9() ? 0 : matrix.getColCode(colCode));
            }
        }

        View cellView;
        // If getView hasn't built the cell yet, the lookup gives null and only the stored value
        // and other text change.
        cellView = question.hasQuestionFlag8()? cellViews.get(new Pair<>(Short.valueOf((short)column), Short.valueOf((short)row))) :
                        cellViews.get(new Pair<>(Short.valueOf((short)row), Short.valueOf((short)column)));

        // A check box is checked only for "1"; a photo cell shows the yes icon for a count above
        // 0, with "" counting as 0.
        if (cellView instanceof CheckBox) {
            ((CheckBox)cellView).setChecked(value.equals("1"));
        } else if (cellView instanceof ImageView) {
            int i = value.length() == 0 ? 0 : Integer.parseInt(value);
            setPhotoIcon((ImageView) cellView, i > 0);
        } else if (cellView instanceof TextView){
            if (color == -3){
                ((TextView)cellView).setText(Sure.parseAnswerHtml(text, null, null));
            } else {
                if (color == -2) {
                    ((TextView)cellView).setTextColor(Color.BLACK);
                } else if (color != -1) {
                    ((TextView)cellView).setTextColor(color);
                }
                ((TextView)cellView).setText(text);
            }
        }
    }

    private static void setPhotoIcon(ImageView v, boolean positive) {
        v.setImageResource(positive ? R.drawable.item_photo_yes : R.drawable.item_photo_no);
    }

    /**
     * Applies to every view getView has collected.
     */
    private void setRowsVisible(boolean value){
        rowsVisible = value;
        for (View v: hiddenViews) {
            v.setVisibility(rowsVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null autoAnswers means no row is auto-filled.
     */
    private boolean isAutoFilled(int rowCode) {
        return autoAnswers != null && autoAnswers.isRowActive(matrix.getRowOrdinal(rowCode));
    }

    private boolean isAutoFilledCell(int rowCode, int colCode) {
        return autoAnswers != null && autoAnswers.isCellActive(matrix.getRowOrdinal(rowCode), matrix.getColCode(colCode));
    }

    /**
     * Find the cell among those that are used to store info
     *
     * @param rowCode Row code in the "question" object that holds the matrix
     * @param colCode Column code in the "question" object that holds the matrix
     * @return The view that holds the info or null, if not applicable
     */
    private View findCellView(int rowCode, int colCode) {
        int row = findRowIndex(rowCode);
        if (row == -1) {
            return null;
        }

        int column = findColumnIndex(colCode, false);
        if (column == -1) {
            return null;
        }

        return question.hasQuestionFlag8() ? cellViews.get(new Pair<>((short) column, (short) row)) :
                cellViews.get(new Pair<>((short) row, (short) column));
    }

    /**
     * Opens the single-choice dialog with the stored alternative preselected. The answer callback
     * only caches the choice in pendingValue; the result callback applies it to the adapter
     * resolveAdapter returns and reports it, doing nothing when no answer came.
     */
    private void showSingleChoiceDialog(CharSequence title, short rowCode, short colCode, final String alts) {
        HtmlImageGetter imageGetterDelegate = (activity instanceof FormActivity) ?
                ((FormActivity)activity).getImageGetter() : null;
        // Cache the value
        pendingValue = null;

        final short row = rowCode;
        final short col = colCode;

        AnswerCallback callback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity activity, String value) {
                pendingValue = value;
            }
        };
        ArrayList<Short> list = new ArrayList<>();
        short selected = -1;
        // Only a positive number is preselected: "3" gives [3], while "" or "0" give an empty
        // list.
        try {
            selected = Short.parseShort(alts);
        } catch (NumberFormatException ex) {
        }
        if (selected > 0) {
            list.add(selected);
        }

        QuestionAlternativeDialog dlg = new QuestionAlternativeDialog();
        // Options come from optionsByQuestion by column code; hiddenItem and autoAnswers are
        // handed to the dialog as given.
        dlg.setup(question, row, col, optionsByQuestion != null ? optionsByQuestion.get(col) : null, hiddenItem, autoAnswers,
                callback, null, 0, list, imageGetterDelegate, new ResultCallback() {
                    @Override
                    public void onResult(Activity activity_, int which, String title) {
                        if (pendingValue == null) {
                            return;
                        }
                        // pendingValue is read from the adapter that opened the dialog, while the
                        // value is applied to the resolved one, which may belong to a different
                        // activity.
                        FormTableAdapter target = resolveAdapter(activity_);
                        if (target == null) {
                            return;
                        }
                        String value = target.applyAlternative(row, col, pendingValue);

                        if (target.listener != null) {
                            target.listener.onValueChanged(row, col, value);
                        }
                    }
                }, formId);
        dlg.setTitle(title);
        dlg.showInActivity(activity);
    }

    /**
     * Starts from the text the cell shows. Type 9 columns use phone input and start empty when
     * that text isn't dialable. The result goes through applyOtherText, which stores "1" or "" and
     * keeps the text as other text; only Type 13 questions report it here.
     */
    private void showEditTextDialog(CharSequence title, final short rowCode, final short colCode, String defaultValue, final int colType, TextView v) {
        TextInputDialog inputBox = new TextInputDialog(R.layout.set_text_field, 1);
        String s = v.getText().toString();
        if (colType == 9){
            inputBox.setInputType(InputType.TYPE_CLASS_PHONE);
            if (!Sure.isDialable(s)) {
                s = "";
            }
        } else {
            inputBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        inputBox.setDefaultValue(s);
        inputBox.setTitle(title);
        inputBox.setViewListener(new ViewResultListener() {
            @Override
            public void onViewResult(Activity activity_, View v_) {
                FormTableAdapter context = resolveAdapter(activity_);
                if (context == null) {
                    return;
                }
                String value = ((EditText) v_).getText().toString();
                String realValue = context.applyOtherText(rowCode, colCode, value);

                // question belongs to this adapter, while the listener is the resolved adapter's.
                if (question.isType13() && context.listener != null) {
                    context.listener.onValueChanged(rowCode, colCode, realValue);
                }
            }
        }, null);
        inputBox.showInActivity(activity);
    }

    /**
     * alts is the comma-separated stored list; parts that aren't numbers are skipped, so "2,x,5"
     * preselects 2 and 5.
     */
    private void showMultiChoiceDialog(CharSequence title, short rowCode, short colCode, String alts) {
        HtmlImageGetter imageGetterDelegate = (activity instanceof FormActivity) ?
                ((FormActivity)activity).getImageGetter() : null;
        AlternativeActions cb = (activity instanceof FormActivity) ?
                ((FormActivity)activity).getAlternativeActions() : null;
        // Cache the value
        pendingValue = null;

        final short row = rowCode;
        final short col = colCode;

        AnswerCallback callback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity activity, String value) {
                pendingValue = value;
            }
        };
        ArrayList<Short> list = new ArrayList<>();
        for (String s: Sure.splitString(alts, ",")) {
            try {
                list.add(Short.parseShort(s));
            } catch (NumberFormatException ex) {
                ;
            }
        }

        CheckBoxListDialog dlg = new CheckBoxListDialog();
        dlg.setup(question, row, col, optionsByQuestion != null ? optionsByQuestion.get(col) : null, hiddenItem, autoAnswers,
                callback, list, otherTexts, imageGetterDelegate, cb, new ResultCallback() {
                    @Override
                    public void onResult(Activity activity_, int which, String title) {
                        if (pendingValue == null) {
                            return;
                        }
                        FormTableAdapter target = resolveAdapter(activity_);
                        if (target == null) {
                            return;
                        }

                        // The dialog answers with whitespace-separated codes, which
                        // applyAlternatives joins with commas: "2 5" is stored as "2,5".
                        String[] values = Sure.splitString(pendingValue, "\\s+");
                        String value = target.applyAlternatives(row, col, values);

                        if (target.listener != null) {
                            target.listener.onValueChanged(row, col, value);
                        }
                    }
                }, formId);
        dlg.showInActivity(activity);
    }

    /**
     * The dialog lists the files for this row ordinal and column code; when it closes, the count
     * is read again from the media store and stored.
     */
    private void showPhotoDialog(CharSequence title, short rowCode, short colCode) {
        PhotoListDialog dlg = new PhotoListDialog(true);
        final short row = (short)rowCode;
        final short col = (short)colCode;
        dlg.configure(new ResultCallback() {
            @Override
            public void onResult(Activity activity_, int which, String title) {
                FormTableAdapter target = resolveAdapter(activity_);
                if (target == null) {
                    return;
                }
                String value = target.applyPhotoCount(row, col);

                if (target.listener != null) {
                    target.listener.onValueChanged(row, col, value);
                }
            }
        }, formId, matrix.getRowOrdinal(row), matrix.getColCode(col));
        dlg.setTitle(Sure.getStringRes(R.string.photo_video_list) + ": "
                + matrix.getRowText(row) + "/" + matrix.getColText(col));
        dlg.showInActivity(activity);
    }

    /**
     * Returns null when the result arrives for a finishing or destroyed activity. Another activity
     * must be a FormActivity whose table view holds a FormTableAdapter, or the casts throw; the
     * same activity gives this adapter.
     */
    final FormTableAdapter resolveAdapter(Activity activity_) {
        if (activity_ == null || activity_.isFinishing() || activity_.isDestroyed()) {
            return null;
        }
        return activity_ != activity ? (FormTableAdapter) ((FormActivity) activity_).getTableView().getAdapter() : this;
    }

    /**
     * Stored "0" and "1" map to dialog codes 1 and 2, anything unparseable to 0. On result the
     * code is shifted back, so 2 stores "1"; an unparseable answer becomes -1, which applyYesNo
     * stores as empty.
     */
    private void showNumberPicker(CharSequence title, short rowCode, short colCode, String yesno,
                                  int flags) {
        final short row = rowCode;
        final short col = colCode;
        QuestionAlternativeDialog dlg = new QuestionAlternativeDialog();

        // Cache the value
        pendingValue = null;

        AnswerCallback callback = new AnswerCallback() {
            @Override
            public void onAnswer(Activity activity, String value) {
                pendingValue = value;
            }
        };
        int code;
        try {
            code = Integer.parseInt(yesno) + 1;
        } catch (NumberFormatException ex) {
            code = 0;
        }
        dlg.setupYesNo(code, callback, new ResultCallback() {
            @Override
            public void onResult(Activity activity_, int which, String title) {
                if (pendingValue == null) {
                    return;
                }
                FormTableAdapter target = resolveAdapter(activity_);
                if (target == null) {
                    return;
                }
                int code;
                try {
                    code = Integer.parseInt(pendingValue) - 1;
                } catch (NumberFormatException ex) {
                    code = -1;
                }

                String value = target.applyYesNo(row, col, code);
                if (target.listener != null) {
                    target.listener.onValueChanged(row, col, value);
                }
            }
        });
        dlg.setTitle(title);
        dlg.showInActivity(activity);
    }

    /**
     * Answer cached between a dialog's answer and result callbacks; set to null whenever a choice
     * or yes/no dialog opens, and a null value makes the result do nothing. One field serves all
     * dialogs of this adapter.
     */
    private String pendingValue;

    /**
     * Starts at the stored date, or today when it can't be parsed; a rejected date makes applyDate
     * show a message and return null, so nothing is reported.
     */
    private void showDatePicker(CharSequence title, short rowCode, short colCode, String value) {
        final short row = (short)rowCode;
        final short col = (short)colCode;
        DatePickerFragment dateFragment = null;
        Calendar calendar = Sure.parseCalendar(value);
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        dateFragment = new DatePickerFragment(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePickerFragment.OnDateChosenListener() {
            @Override
            public void onDateChosen(Activity activity_, DatePicker view, int year1, int month, int day) {
                FormTableAdapter target = resolveAdapter(activity_);
                if (target == null) {
                    return;
                }
                String value = target.applyDate(row, col, year1, month, day, true);
                if (target.listener != null && value != null) {
                    target.listener.onValueChanged(row, col, value);
                }
            }
        });
        dateFragment.showInActivity(activity);
    }


    /**
     * Starts at the stored time, or now when it can't be parsed; a null from applyTime skips the
     * report.
     */
    private void showTimePicker(final CharSequence title, final short rowCode, final short colCode, String value) {
        TimePickerFragment fragment = null;
        Calendar calendar = Sure.parseTimeCalendar(value);
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        fragment = new TimePickerFragment(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                new TimePickerFragment.TimeChosenListener() {
                    @Override
                    public void onTimeChosen(Activity activity_, TimePicker view, int hours, int minutes) {
                        FormTableAdapter target = resolveAdapter(activity_);
                        if (target == null) {
                            return;
                        }
                        String value = target.applyTime(rowCode, colCode, hours, minutes, true);
                        if (target.listener != null && value != null) {
                            target.listener.onValueChanged(rowCode, colCode, value);
                        }
                    }
                });
        fragment.showOn(activity);
    }

    /**
     * Stores a typed date with its reformatted display text. When reformatting gives empty text,
     * reset shows a message and returns null without storing; otherwise the cell is stored empty.
     */
    public String applyDateInput(int row, int column, String value, boolean reset) {
        String text = Sure.reformatDate(value);
        if (text.length() == 0){
            if (reset) {
                MessageDialog.showMessage(activity, R.string.wrong_date_msg);
                return null;
            } else {
                value = "";
            }
        }

        storeValue(row, column, value, text, null, -1);
        return value;
    }

    /**
     * Value in the storage format and text in the display format, both from the same parts; an
     * empty value with reset shows a message and returns null, and without reset it is stored
     * empty.
     */
    public String applyDate(int row, int column, int year, int month, int day, boolean reset) {
        String value, text;
        value = Sure.formatDefaultDate(year, month, day);
        text = Sure.formatDateFromParts(year, month, day);

        if (value.length() == 0 && reset) {
            MessageDialog.showMessage(activity, R.string.wrong_date_msg);
            return null;
        }

        storeValue(row, column, value, text, null, -1);
        return value;
    }

    /**
     * When the time can't be reformatted and reset is false, the raw value is still stored, with
     * empty display text.
     */
    public String applyTimeInput(int row, int column, String value, boolean reset) {
        String text = Sure.reformatTime(value);
        if (text.length() == 0) {
            if (reset) {
                MessageDialog.showMessage(activity, R.string.wrong_time_msg);
                return null;
            }
        }

        storeValue(row, column, value, text, null, -1);
        return value;
    }

    public String applyTime(int row, int column, int hours, int minutes, boolean reset) {
        String value, text;
        value = Sure.formatTimeFull(hours, minutes, 0);
        text = Sure.formatTimeFromParts(hours, minutes, 0);

        // A value that is blank after trimming counts as invalid.
        if (value.trim().length() == 0 && reset) {
            MessageDialog.showMessage(activity, R.string.wrong_time_msg);
            return null;
        }

        storeValue(row, column, value, text, null, -1);
        return value;
    }

    /**
     * Package-private so RetryCallback can reopen it with rejected text; the entered value is
     * handled by TextInputCallback.
     */
    final void showTextDialog(CharSequence title, short rowCode, short colCode, String defaultValue, int colType) {
        TextInputDialog inputBox = new TextInputDialog(R.layout.set_text_field, 1);

        inputBox.setDefaultValue(defaultValue);
        // Column type 6 takes decimal numbers, the others integers
        inputBox.setInputType(colType == 6 ?
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
        inputBox.setTitle(title);
        inputBox.setViewListener(new TextInputCallback(this, title, rowCode, colCode, colType), null);
        inputBox.showInActivity(activity);
    }

    /**
     * Blank input is stored as given. Otherwise the number is rewritten with two decimals in
     * Locale.ROOT so the separator is a dot: "3.14159" becomes "3.14" and "2" becomes "2.00".
     * Unparseable input with reset shows an alert whose callback can retry and returns null;
     * without reset it is stored empty.
     */
    public String applyDecimal(int rowCode, int colCode, String value, boolean reset, ActionCallback cb) {
        String text = value;
        if (text.trim().length() > 0) {
            try {
                float num = Float.parseFloat(text);
                value = text = String.format(Locale.ROOT, "%.2f", num);
            } catch (NumberFormatException ex) {
                if (reset) {
                    MessageDialog.showAlertRes(activity, R.string.bad_num_val_msg, cb);
                    return null;
                }
                value = text = "";
            }
        }

        storeValue(rowCode, colCode, value, text, null, -1);
        return value;
    }

    /**
     * "007" becomes "7"; "2.5", or a number outside int range, fails to parse and is handled like
     * any bad input.
     */
    public String applyInteger(int rowCode, int colCode, String value, boolean reset, ActionCallback cb) {
        String text = value;
        if (text.trim().length() > 0) {
            try {
                int num = Integer.parseInt(text);
                value = text = String.valueOf(num);
            } catch (NumberFormatException ex) {
                if (reset) {
                    MessageDialog.showAlertRes(activity, R.string.bad_int_val_msg, cb);
                    return null;
                }
                value = text = "";
            }
        }

        storeValue(rowCode, colCode, value, text, null, -1);
        return value;
    }

    /**
     * The cell value is only a flag, "1" for any text and "" for none; the text itself goes to
     * otherTexts, and empty text removes the entry.
     */
    public String applyOtherText(int rowCode, int colCode, String value) {
        String flagValue = value.length() > 0 ? "1" : "";
        storeValue(rowCode, colCode, flagValue, value, value, -1);
        return flagValue;
    }

    /**
     * The value is stored even when it isn't a number or has no alternative, and the text then
     * stays empty. Text is HTML (-3) with flag H, otherwise black; a flag2 alternative switches to
     * the error color, so its text is shown plain rather than as HTML.
     */
    public String applyAlternative(int rowCode, int colCode, String value) {
        String text = "";
        int color;
        AlternativeList alternativeList = matrix.getColAlt(colCode);
        color = question.hasFlagH() ? -3 : -2;     // Black
        try {
            int alt = Integer.parseInt(value);
            text = alternativeList.findByOrder(alt).toString();
            if (alternativeList.findByOrder(alt).isFlag2()) {
                color = getErrorColor();
            }
        } catch (NumberFormatException ex) {
        } catch (IndexOutOfBoundsException ex) {
        }

        storeValue(rowCode, colCode, value, text, null, color);
        return value;
    }

    /**
     * Builds a comma-joined value and a "; "-joined text. With no flag2 alternative and no flag H
     * the color is left as it was. Example: ["2", "x", "5"] with 5 flagged gives "2,5", and the
     * text of 5 wrapped in red font tags.
     */
    public String applyAlternatives(int rowCode, int colCode, String[] values) {
        String value = "";
        int color = question.hasFlagH() ? -3 : -1;
        String text = "";
        AlternativeList alternativeList = matrix.getColAlt(colCode);
        for (String chunk: values) {
            try {
                int alt = Integer.parseInt(chunk);

                if (value.length() > 0) {
                    value += ",";
                }
                value += String.valueOf(alt);

                if (text.length() > 0) {
                    text += "; ";
                }

                // The number is appended to value before the lookup, so an order findByOrder
                // rejects still stays in value.
                Question.Alternative alternative = alternativeList.findByOrder(alt);
                if (alternative.isFlag2()) {
                    // Any flag2 alternative is wrapped in red font tags and forces HTML display
                    // for the whole cell.
                    text += "<font color=\"red\">";
                    color = -3;
                }
                text += alternative.toString();
                if (alternative.isFlag2()) {
                    text += "</font>";
                }
            } catch (NumberFormatException ex) {
                continue;
            } catch (IndexOutOfBoundsException ex) {
                continue;
            }
        }

        storeValue(rowCode, colCode, value, text, null, color);
        return value;
    }

    /**
     * -1 clears the cell; 0 and 1 store "0" or "1" with the no or yes text; any other code is
     * stored as a number with empty text.
     */
    public String applyYesNo(int rowCode, int colCode, int code) {
        String value, text;
        value = code == -1 ? "" : String.valueOf(code);
        text = "";
        if (code == 0) {
            text = Sure.getStringRes(R.string.no);
        } else if (code == 1) {
            text = Sure.getStringRes(R.string.yes);
        }
        storeValue(rowCode, colCode, value, text, null, -1);
        return value;
    }

    /**
     * Requires the activity to be a FormActivity. Counts the files already in the media store for
     * this form, row ordinal and column code: none stores "", three store "3".
     */
    public String applyPhotoCount(int rowCode, int colCode) {
        short rowOrdinal = matrix.getRowOrdinal(rowCode);
        short colIndex = matrix.getColCode(colCode);
        FormActivity activity_ = (FormActivity)activity;
        int size = activity_.getMediaStore().getExistingMediaFiles(formId, rowOrdinal, colIndex).size();
        String value = size == 0 ? "" : String.valueOf(size);

        storeValue(rowCode, colCode, value, "", null, -1);
        return value;
    }
}
