/*
 * Drives an on-screen matrix question: setup reads the question's matrix, builds the visible row
 * and column lists, creates a FormTableAdapter over them and loads a saved answer into its cells.
 * Edits come back through the adapter listener to onValueChanged, which applies the matrix nav
 * rules to value cells, or to onRatingChanged, which enforces one-choice rules on checked cells;
 * both rebuild the answer and pass it to the AnswerCallback. An answer has one segment per matrix
 * row joined by '|', with values inside a row joined by spaces. setup must run before the other
 * methods, which use the question, matrix and adapter it sets.
 */
package quanolin.sure.utils;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import common.app.callbacks.AnswerCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.MatrixNavRule;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Question;
import quanolin.sure.data.Rating;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.table.FormTableAdapter;
import quanolin.sure.table.TableFixHeaders;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class MatrixTableController {

	/**
	 * Log tag for the rating mismatch messages written in onRatingChanged.
	 */
	private static final String TAG = "f0";

	/**
	 * Null before createAdapter and after clearTable; clearAll, collectOtherTexts and refresh
	 * check for null first.
	 */
	private FormTableAdapter adapter;

	private Activity activity;
	private TableFixHeaders tableView;
	private TmtData tmtData;
	private SureFormData.HiddenList.HiddenItem hiddenItem;
	private Answer.AutoAnswers autoAnswers;
	private boolean readOnly;
	private Question question;
	private Question.Matrix matrix;
	/**
	 * The same list objects are handed to the adapter in createAdapter and are cleared and
	 * refilled in place by buildItems; each item's getType holds a matrix column or row number.
	 */
	private ArrayList<ItemFlags> rowItems = new ArrayList<ItemFlags>();
	private ArrayList<ItemFlags> columnItems = new ArrayList<ItemFlags>();
	private int questionIndex;
	private AnswerCallback answerDisplay;
	/**
	 * Set while nav rule actions are applied, so a nested call to onValueChanged during that pass
	 * returns at once instead of running the rules again.
	 */
	private boolean navRunning;
	private boolean compactMode;
	private boolean hasHiddenColumns;
	private CheckBox showHideCheckBox;
	/**
	 * Created only by setup for isType13 questions; onValueChanged replaces its contents with the
	 * cells cleared by nav rules.
	 */
	private HashSet<Pair<Integer, Integer>> selectedCells;
	private OtherTextList otherTexts;
	private Map<Short, ArrayList<Short>> linkedColumns;

	public MatrixTableController(Activity activity, TableFixHeaders tableView) {
		this.activity = activity;
		this.tableView = tableView;
		// Fill-in mode 2 is compact mode, in which buildItems drops flag-2 columns altogether.
		compactMode = Sure.getAppSettings().getFillinMode() == 2;
		showHideCheckBox = (CheckBox) activity.findViewById(R.id.btn_show_hide_red);
	}

	private void clearTable() {
		if (tableView == null) return;
		adapter = null;
		tableView.setAdapter(null);
		rowItems.clear();
		columnItems.clear();
	}

	/**
	 * Returns the first column item whose number equals colno, or null when none is listed; for
	 * isType10 flag-8 columns two items share the number, and the one added first, without the
	 * extra flag, is found.
	 */
	private ItemFlags findItemFlags(int colno) {
		for (int i = 0; i < columnItems.size(); i++) {
			if (columnItems.get(i).getType() == colno) return columnItems.get(i);
		}
		return null;
	}

	/**
	 * Reads the current cells back into the format loadAnswers expects. For isType13 every column
	 * keeps a space-separated slot, empty when hidden, so slot j stays column j; otherwise a row
	 * lists the ordinals of its checked columns. Hidden rows give empty segments, e.g. two columns
	 * and three rows with the middle one hidden give "a b||c d".
	 */
	private String buildAnswerString() {
		boolean first;

		String[] rows = new String[matrix.getRowCount()];
		for (int i = 0; i < matrix.getRowCount(); i++) {

			rows[i] = "";
			if (hiddenItem != null && hiddenItem.isRowHidden(matrix.getRowOrdinal(i))) {
				continue;
			}

			first = true;
			if (question.isType13()) {
				for (int j = 0; j < matrix.getColCount(); j++) {
					if (!first) rows[i] += " "; else first = false;
					if (hiddenItem == null || !hiddenItem.isColumnHidden(matrix.getColCode(j))) {
						rows[i] += adapter.getCellValue(i, j);
					}
				}
			} else {
				for (int j = 0; j < matrix.getColCount(); j++) {
					if (adapter.isCellChecked(i, j)) {
						if (!first) rows[i] += " "; else first = false;
						rows[i] += String.valueOf(matrix.getColOrdinal(j));
						// Type 9 rows hold one choice, so only the first checked column is
						// written.
						if (question.getType() == 9) {
							break;
						}
					}
				}
			}
		}

		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) answer.append("|");
			answer.append(rows[i]);
		}

		return answer.toString();
	}

	/**
	 * Must run after buildItems, since it passes the row and column lists; the show/hide checkbox
	 * state is read only here.
	 */
	private void createAdapter() {
		adapter = new FormTableAdapter(tableView, activity, tmtData, questionIndex,
				hiddenItem, autoAnswers, rowItems, columnItems, linkedColumns,
				showHideCheckBox.isChecked(), otherTexts);
		tableView.setAdapter(adapter);

		adapter.setListener(new FormTableAdapter.TableListener() {

			@Override
			public void onDataChanged() {
				// onValueChanged ignores its arguments, so a data change re-runs the nav rules and
				// the answer on the current cells.
				onValueChanged(0, 0, "");
			}

			@Override
			public void onValueChanged(int row, int column, String value) {
				MatrixTableController.this.onValueChanged(row, column, value);
			}

			@Override
			public void onRatingChanged(int row, int colRef, boolean checkBoxAction, Map<Short, quanolin.sure.data.Rating> rating) {
				MatrixTableController.this.onRatingChanged(row, colRef, checkBoxAction, rating);
			}
		});

		// Focus goes to the first cell only when the table has at least one row and one column.
		if (adapter.getRowCount() > 0 && adapter.getColumnCount() > 0) {
			adapter.getCellView(0, 0).requestFocus();
		}
	}

	/**
	 * Fills rowItems and columnItems in the order given by row and column, which map display
	 * position to matrix index; null keeps matrix order, and column is ignored for isExclusive9.
	 * Columns hidden by hiddenItem, or for isType13 by autoAnswers, are skipped, as are rows
	 * hidden by hiddenItem or, for isTypeGroup, by autoAnswers; isExclusive9 applies none of this
	 * hiding.
	 */
	private void buildItems(Question question, ArrayList<Short> row, ArrayList<Short> column) {
		rowItems.clear();
		columnItems.clear();

		boolean hasExclusive = false;
		hasHiddenColumns = false;

		for (short j=0; j<matrix.getColCount(); j++) {
			short colno = j;
			if (!question.isExclusive9()) {
				if (column != null) {
					colno = column.get(j);
				}
				if (hiddenItem != null && hiddenItem.isColumnHidden(matrix.getColCode(colno)) ||
						autoAnswers != null && question.isType13() && autoAnswers.isColumnHidden(question, hiddenItem, matrix.getColCode(colno))) {
					continue;
				}
				if (matrix.isColFlag2(colno)) {
					hasHiddenColumns = true;
					if (compactMode) {
						continue;
					}
				}
			}
			columnItems.add(new ItemFlags(colno, matrix.getColFlag(colno)));
			// A flag-8 column marks the matrix as having an exclusive column; isType10 questions
			// get a second item for the same column, created with the extra true flag.
			if (matrix.isColFlag8(colno)) {
				hasExclusive = true;
				if (question.isType10()) {
					ItemFlags item = new ItemFlags(colno, matrix.getColFlag(colno), true);
					columnItems.add(item);
				}
			}
		}

		// extra text column appended after the matrix columns
		if (hasExclusive && question.isType9()) {
			// The extra column's number is the count of items so far, one past the last listed
			// column, e.g. 4 after four columns.
			ItemFlags newColumn = new ItemFlags((short) columnItems.size(), 0, true);
			columnItems.add(newColumn);
		}

		for (short i = 0; i < matrix.getRowCount(); i++) {
			short rowno = i;
			if (row != null) rowno = row.get(i);

			if (!question.isExclusive9()) {
				if (hiddenItem != null && hiddenItem.isRowHidden(matrix.getRowOrdinal(rowno)) ||
					autoAnswers != null && question.isTypeGroup() && autoAnswers.isRowHidden(question, hiddenItem, matrix.getRowOrdinal(rowno))) {
					continue;
				}
			}
			rowItems.add(new ItemFlags(rowno, 0));
		}
	}

	private void onRatingChanged(int row, int col, boolean action, Map<Short, Rating> rating) {

		// Type 9: checking a cell unchecks every other listed column in that row; for isExclusive9
		// it also highlights the column and unchecks it in every other listed row, so each column
		// is chosen at most once.
		if (question.getType() == 9 && action) {
			for (int i=0; i< columnItems.size(); i++) {
				if (columnItems.get(i).getType() != col) adapter.setCheckedCell(row, columnItems.get(i).getType(), false);
			}
			if (question.isExclusive9()) {
				adapter.setColumnHighlight(row, col, true);
				for (int j=0; j<rowItems.size(); j++) {
					if (rowItems.get(j).getType() != row) adapter.setCheckedCell(rowItems.get(j).getType(), col, false);
				}
			}
		}
		if (question.getType() == 10 && action) {
			// findItemFlags returns null for a column with no listed item, so col must be a listed
			// column here.
			ItemFlags item = findItemFlags(col);
			if (item.isRequired()) {
				// klik na vyrchniové pole - deaktivace všech ostatních polí v tomto řádku
				for (int i=0; i< columnItems.size(); i++) {
					if (columnItems.get(i).getType() != col) adapter.setCheckedCell(row, columnItems.get(i).getType(), false);
				}
			} else {
				// klik na jakékoliv jiné pole - deaktivace vyrchniového pole v tomto řádku
				for (int i=0; i< columnItems.size(); i++) {
					if (columnItems.get(i).getType() != col && columnItems.get(i).isRequired()) adapter.setCheckedCell(row, columnItems.get(i).getType(), false);
				}
			}
		}

		// The answer is rebuilt from every matrix row and column, not only the listed ones.
		StringBuilder answer = new StringBuilder();
		HashSet<Integer> presetColumns = new HashSet<Integer>();
		for (short i = 0; i < matrix.getRowCount(); i++) {
			if (i > 0) answer.append("|");
			// i is a short, so it boxes to Short and matches the map's key type; an int index
			// would box to Integer and find nothing.
			Rating r = rating == null ? null : rating.get(i);
			Short[] ranks = r == null ? null : new Short[r.getRatingCount()];
			Short[] ratesNotFound = null;
			int ratesNotFoundCount = 0;
			boolean first = true;
			for (short j = 0; j < matrix.getColCount(); j++) {
				if (adapter.isCellChecked(i, j)) {
					presetColumns.add((int) j);
					if (r == null) {
						if (!first) answer.append(" "); else first = false;
						answer.append(String.valueOf(matrix.getColOrdinal(j)));
					} else {
						// In the rating branch first only records that the row has a checked cell,
						// which updateRow receives below.
						if (first) first = false;
						// indexOfRating gives a 1-based rank, or zero or less when the column is
						// not rated. Example: a rating ranking column 3 first and column 1 second,
						// with both checked, writes column 3's ordinal and then column 1's.
						// Unrated columns and columns whose rank slot is already filled are logged
						// and appended after the ranked ones.
						int rankNo = r.indexOfRating(j);
						if (rankNo > 0) {
							rankNo--;
							if (ranks[rankNo] == null) {
								ranks[rankNo] = matrix.getColOrdinal(j);
							} else {
								// Each column adds at most one entry, so getColCount slots cannot
								// overflow.
								if (ratesNotFound == null) ratesNotFound = new Short[matrix.getColCount()];
								ratesNotFound[ratesNotFoundCount++] = matrix.getColOrdinal(j);
								FileLogger.logErrorToFile(TAG, "Col " + j + "/" + matrix.getColOrdinal(j) + " is found in row No." + (i+1) + " rating twice: " + r.getRatingList().toString());
							}
						} else {
							if (ratesNotFound == null) ratesNotFound = new Short[matrix.getColCount()];
							ratesNotFound[ratesNotFoundCount++] = matrix.getColOrdinal(j);
							FileLogger.logErrorToFile(TAG, "Col " + j + "/" + matrix.getColOrdinal(j) + " not found in row No." + (i+1) + " rating: " + r.getRatingList().toString());
						}
					}
					if (question.getType() == 9) {
						break;
					}
				}
			}
			if (r != null) {
				for (int k=0; k<ranks.length; k++) {
					if (ranks[k] != null) {
						// A space goes in only when the answer is non-empty and does not end in a
						// row separator, so no row starts with a space.
						if (answer.length() != 0 && answer.charAt(answer.length() - 1) != '|') answer.append(" ");
						answer.append(String.valueOf(ranks[k]));
					}
				}
				for (int k = 0; k < ratesNotFoundCount; k++) {
					if (answer.length() != 0 && answer.charAt(answer.length() - 1) != '|') answer.append(" ");
					answer.append(String.valueOf(ratesNotFound[k]));
				}
			}

			// readOnly is true only while loadAnswers fills choice answers.
			adapter.updateRow(i, !first, readOnly);
		}

		// pri vyberu polozky je zvyrazneno - nikdo vic toto pole nemuze vybrat
		if (question.isExclusive9()) {
			for (Integer colno : presetColumns) {
				adapter.setColumnHighlight(-1, colno, true);
			}
		}

		answerDisplay.showAnswer(activity, answer.toString());
	}

	/**
	 * Ignores its arguments and re-evaluates the whole table. With nav rules it snapshots the
	 * visible cell values, leaving hidden ones null, and each rule whose condition holds on the
	 * snapshot clears its target cells; the snapshot is updated after each clear, so later rules
	 * see the new value. The cleared cells go to setDisabledCells and become selectedCells.
	 */
	private void onValueChanged(int row, int column, String value) {
		if (navRunning) return;
		ArrayList<MatrixNavRule> nav = matrix.getNavRules();
		if (nav != null && nav.size() > 0) {
			String[][] table = new String[matrix.getRowCount()][matrix.getColCount()];
			HashSet<Pair<Integer,Integer>> set = new HashSet<Pair<Integer, Integer>>();
			navRunning = true;
			for (int i = 0; i < matrix.getRowCount(); i++) {
				if (hiddenItem == null || !hiddenItem.isRowHidden(matrix.getRowOrdinal(i))) {
					for (int j = 0; j < matrix.getColCount(); j++) {
						if (hiddenItem == null || !hiddenItem.isColumnHidden(matrix.getColCode(j))) {
							table[i][j] = adapter.getCellValue(i, j);
						}
					}
				}
			}
			for (MatrixNavRule rule : nav) {
				if (rule.getRule().checkMatrix(matrix, table)) {
					for (MatrixNavRule.MatrixNavRuleAction action : rule.getActionList()) {
						// Actions name rows by ordinal and columns by code; indexOfRow and
						// indexOfColCode turn them into matrix indexes.
						int i = matrix.indexOfRow(action.getRowOrd());
						for (short colCode : action.getColKod()) {
							int j = (int) matrix.indexOfColCode(colCode);
							setCellValue(i, j, "");
							table[i][j] = adapter.getCellValue(i, j);
							set.add(new Pair<Integer, Integer>(i, j));
						}
					}
				}
			}
			navRunning = false;
			adapter.setDisabledCells(set);
			selectedCells.clear();
			selectedCells.addAll(set);
		}
		// Same slot format as buildAnswerString for isType13: every column keeps a space-separated
		// slot, empty when hidden, and hidden rows give empty segments.
		String answer = "";
		for (int i = 0; i < matrix.getRowCount(); i++) {
			if (i > 0) answer += "|";
			if (hiddenItem == null || !hiddenItem.isRowHidden(matrix.getRowOrdinal(i))) {
				for (int j = 0; j < matrix.getColCount(); j++) {
					if (j > 0) answer += " ";
					if (hiddenItem == null || !hiddenItem.isColumnHidden(matrix.getColCode(j))) {
						answer += adapter.getCellValue(i, j);
					}
				}
			}
		}

		answerDisplay.showAnswer(activity, answer);
	}

	/**
	 * Writes value into cell (i, j) through the adapter method for the column's type; other types
	 * leave the cell as it is. Nav rules pass an empty string, which fails to parse for a yes/no
	 * column (type 0), so that cell is set to 0.
	 */
	private void setCellValue(int i, int j, String value) {
		int n;
		switch (matrix.getColType(j)) {
			case 0:
				try {
					n = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					n = 0;
				}
				adapter.applyYesNo(i, j, n);
				break;

			case 2:
				adapter.applyAlternative(i, j, value);
				break;

			case 3:
				String[] values = Sure.splitString(value, ",");
				adapter.applyAlternatives(i, j, values);
				break;

			case 5:
				adapter.applyInteger(i, j, value, false, null);
				break;

			case 6:
				adapter.applyDecimal(i, j, value, false, null);
				break;

			case 7:
				adapter.applyDateInput(i, j, value, false);
				break;

			case 8:
				adapter.applyTimeInput(i, j, value, false);
				break;

			case 4:
			case 9:
				adapter.applyOtherText(i, j, value);
				break;

			case 10:
				adapter.applyPhotoCount(i, j);
				break;
		}
	}

	/**
	 * Loads an answer in buildAnswerString's format into the cells, taking other-text cell
	 * contents (types 4 and 9) from otherText rather than from the answer.
	 */
	private void loadAnswers(String answer, OtherTextList otherText) {
		String[] rows;
		rows = Sure.splitString(answer, "\\|");
		if (question.isType13()) {
			for (int i = 0; i < matrix.getRowCount(); i++) {
				// For isType13 the space-separated token j goes to column j according to the
				// column's type; a missing or empty row segment resets yes/no cells to 0 and
				// refreshes photo counts.
				if (i < rows.length && rows[i] != null && rows[i].length() != 0) {
					String[] values = Sure.splitString(rows[i], " ");
					for (int j = 0; j < values.length; j++) {
						String value = values[j];
						String[] valueList;
						// value becomes null once a token has been applied; it stays non-null only
						// for a yes/no column whose token is empty or not a number, e.g. "x", and
						// that cell is reset to 0 below.
						if (value.length() > 0) {
							switch (matrix.getColType(j)) {
								case 0:
									try {
										int n = Integer.parseInt(value);
										adapter.applyYesNo(i, j, n);
										value = null;
									} catch (NumberFormatException e) {
										// not a number - the cell is reset below
									}
									break;

								case 10:
									adapter.applyPhotoCount(i, j);
									value = null;
									break;

								case 5:
									adapter.applyInteger(i, j, value, false, null);
									value = null;
									break;

								case 6:
									adapter.applyDecimal(i, j, value, false, null);
									value = null;
									break;

								case 7:
									adapter.applyDateInput(i, j, value, false);
									value = null;
									break;

								case 8:
									adapter.applyTimeInput(i, j, value, false);
									value = null;
									break;

								case 4:
								case 9:
									String s = "";
									if (otherText != null) {
										String aux = otherText.getText(matrix.getRowOrdinal(i), matrix.getColCode(j));
										s = aux == null ? "" : aux;
									}
									adapter.applyOtherText(i, j, s);
									value = null;
									break;

								case 2:
									adapter.applyAlternative(i, j, value);
									value = null;
									break;

								case 3:
									valueList = Sure.splitString(value, ",");
									adapter.applyAlternatives(i, j, valueList);
									value = null;
									break;

								default:
									value = null;
									break;
							}
						} else if (matrix.getColType(j) != 0) {
							value = null;
						}
						if (value != null) {	// yes/no cell without a valid number - reset it
							adapter.applyYesNo(i, j, 0);
						}
					}
				} else {	// values missings - update GUI
					for (int j = 0; j < matrix.getColCount(); j++) {
						if (matrix.getColType(j) == 0) {
							adapter.applyYesNo(i, j, 0);
						} else if (matrix.getColType(j) == 10) {
							adapter.applyPhotoCount(i, j);
						}
					}
				}
			}
			// Called once after all rows are filled, not per cell.
			adapter.onDataChanged();
		} else {
			// readOnly stays true while choice answers are checked in, and onRatingChanged passes
			// it to updateRow.
			readOnly = true;
			for (short i = 0; i < rows.length; i++) {
				String value;
				if (rows[i] != null) {
					String[] values = rows[i].trim().split("\\s+");
					short ord;
					for (int j = 0; j < values.length; j++) {
						value = values[j].trim();
						if (value.length() > 0) {
							// Each token must be a decimal short, since Short.parseShort throws
							// otherwise; an ordinal not in the matrix gives -1 and is skipped.
							ord = Short.parseShort(value);
							int k = matrix.indexOfColOrdinal(ord);
							if (k != -1) {
								adapter.setCheckedCell(i, k, true);
								// isType10 flag-8 columns get back their stored text, keyed by row
								// ordinal and column code.
								if (question.isType10() && matrix.isColFlag8(k) && otherText != null) {
									String s = otherText.getText(matrix.getRowOrdinal(i), matrix.getColCode(k));
									if (s != null) {
										adapter.applyOtherText(i, k, s);
									}
								}
							}
						}

						// text of the extra last column
						if (question.isType9() && otherText != null && columnItems.size() > 0) {
							ItemFlags item = columnItems.get(columnItems.size() - 1);
							if (item.isEnabled()) {
								int k = adapter.findCheckedRow(i);
								if (k != -1 && matrix.isColFlag8(k)) { // k - checked column
									int l = columnItems.size() - 1; // last column is the extra text column
									// The extra column's text is stored under column code 0 for
									// the row.
									String s = otherText.getText(matrix.getRowOrdinal(i), (short) 0);
									if (s != null) {
										adapter.applyOtherText(i, l, s);
									}
								}
							}
						}
					}
				}
			}
			readOnly = false;
		}
	}

	/**
	 * Leaves the adapter null and drops the callback, so setup must run again before the
	 * controller is reused.
	 */
	public void release() {
		clearTable();
		answerDisplay = null;
	}

	public void clearAll() {
		if (adapter != null) {
			adapter.clearAll();
		}
	}

	public HashSet<Pair<Integer, Integer>> getSelectedCells() {
		return selectedCells;
	}

	/**
	 * Copies from the controller's otherTexts into list the texts of visible cells that need them;
	 * list is cleared first, even when no adapter exists.
	 */
	public void collectOtherTexts(OtherTextList list) {

		list.clear();
		if (adapter == null) return;

		for (int i = 0; i < matrix.getRowCount(); i++) {
			if (hiddenItem == null || !hiddenItem.isRowHidden(matrix.getRowOrdinal(i))) {
				for (int j = 0; j < matrix.getColCount(); j++) {
					if (hiddenItem == null || !hiddenItem.isColumnHidden(matrix.getColCode(j))) {
						String s = null;
						if (question.isType13()) {
							String value = adapter.getCellValue(i, j);
							switch (matrix.getColType(j)) {
								// Other-text cells keep their text only while their value is "1";
								// multi-choice columns (type 3) copy one text per flag-8
								// alternative and skip the shared putText below.
								case 4:
								case 9:
									if (value.equals("1")) {
										s = otherTexts.getText(matrix.getRowOrdinal(i), matrix.getColCode(j));
									}
									break;
								case 3:
									for (Question.Alternative alternative : matrix.getColAlt(j)) {
										if (alternative.isFlag8()) {
											String value2 = otherTexts.getTextByRef(matrix.getRowOrdinal(i), matrix.getColCode(j), alternative.getCode());
											if (value2 != null) {
												list.putTextByRef(matrix.getRowOrdinal(i), matrix.getColCode(j), alternative.getCode(), value2);
											}
										}
									}
									continue;
							}
							if (s == null) {
								continue;
							}
						} else {
							// isType9 stores one row text under column code 0 when the row's
							// checked column has flag 8; the other choice types keep texts only
							// for checked flag-8 columns.
							if (question.isType9()) {
								int k = adapter.findCheckedRow(i);
								if (k != -1 && matrix.isColFlag8(k)) {
									s = otherTexts.getText(matrix.getRowOrdinal(i), (short) 0);
									list.putText(matrix.getRowOrdinal(i), (short) 0, s);
								}
								continue;
							} else {
								if (!matrix.isColFlag8(j)) continue;
								if (!adapter.isCellChecked(i, j)) continue;
								s = otherTexts.getText(matrix.getRowOrdinal(i), matrix.getColCode(j));
							}
						}
						list.putText(matrix.getRowOrdinal(i), matrix.getColCode(j), s);
					}
				}
			}
		}
	}

	public OtherTextList getOtherTexts() {
		return otherTexts;
	}

	/**
	 * Binds the controller to one question and rebuilds the table. The order matters: buildItems
	 * must run before createAdapter, answerDisplay is set before loading so callbacks can report,
	 * and loadAnswers needs the adapter.
	 */
	public void setup(TmtData tmtData, int questionIndex, ArrayList<Short> rowOrder, ArrayList<Short> columnOrder,
					  Map<Short, ArrayList<Short>> linkedColumns, SureFormData.HiddenList.HiddenItem hiddenList, Answer.AutoAnswers autoAnswers,
					  AnswerCallback callback, String answer, OtherTextList otherTexts) {

		this.tmtData = tmtData;
		this.questionIndex = questionIndex;
		question = tmtData.getQuestion(questionIndex);
		hiddenItem = hiddenList;
		this.autoAnswers = autoAnswers;
		// Cleared first so that, if clone throws, otherTexts stays null instead of keeping the
		// previous question's list.
		this.otherTexts = null;
		matrix = question.getMatrix();
		this.linkedColumns = linkedColumns;
		if (question.isType13()) {
			selectedCells = new HashSet<Pair<Integer, Integer>>();
		}
		try {
			this.otherTexts = otherTexts == null ? new OtherTextList() : otherTexts.clone();
		} catch (CloneNotSupportedException exception) {
			exception.printStackTrace();
		}

		buildItems(question, rowOrder, columnOrder);

		// Checked unless fill-in mode is 1; createAdapter reads this state.
		showHideCheckBox.setChecked(Sure.getAppSettings().getFillinMode() != 1);

		if (!compactMode && hasHiddenColumns) {

			showHideCheckBox.setVisibility(View.VISIBLE);

			showHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (adapter != null) {
						adapter.setRowsShown(isChecked);
					}
				}
			});

		} else {
			showHideCheckBox.setVisibility(View.GONE);
		}

		answerDisplay = callback;

		createAdapter();

		loadAnswers(answer, this.otherTexts);

		tableView.requestFocus();
	}

	/**
	 * Reads the answer from the cells before refreshLayout and loads the same answer back
	 * afterwards; does nothing while no adapter exists.
	 */
	public void refresh() {

		if (adapter != null) {
			String answer = buildAnswerString();
			adapter.refreshLayout();
			loadAnswers(answer, otherTexts);
		}
	}
}
