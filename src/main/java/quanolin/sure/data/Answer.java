/*
 * Holds one respondent's answer to a Question and keeps several forms of it in step: the raw input
 * string, one string per matrix row, the chosen alternatives, parsed numbers, free texts in an
 * OtherTextList and a signature bitmap. applyAnswer is the central writer, and setAnswer calls it
 * for whole answers. It sets filled and saved, decides whether the comment is kept, and sends
 * matrix types to setMatrixAnswer, which rebuilds inputStr from the rows. Auto answers are stored
 * in the nested AutoAnswers map, keyed by row ordinal and column code, and applyAutoAnswers
 * replays them through the same writers. The removal methods edit the stored strings and then
 * rebuild inputStr so that it matches matrixAnsw again.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.SerializableBitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Answer implements Serializable, Cloneable {

    private static final long serialVersionUID = 9197167490038056106L;

    /**
     * True when the answer counts as given; applyAnswer sets it first and later clears it on empty
     * or unparsable input, and matrix types with a non-empty comment force it back to true.
     */
    private boolean filled;
    /**
     * Set by applyAnswer and setSignature and cleared only by reset.
     */
    private boolean saved;

    /**
     * One string per matrix row, with cells separated by single spaces and the codes of a
     * multi-code cell separated by commas; inputStr holds the rows joined with "|". Example: the
     * rows "1 2,3" and null give inputStr "1 2,3|".
     */
    private String[] matrixAnsw = null;

    private int intAnsw;

    private float floatAnsw;


    /**
     * For matrix types this mirrors matrixAnsw, for type 5 removeAlternatives rebuilds it as
     * space-separated codes, and for signatures it is "1" or "".
     */
    private String inputStr = "";

    private SerializableBitmap signature;

    private String comment = null;

    /**
     * Free texts keyed by row ordinal and column code, or looked up by alternative code;
     * ensureOtherTextList creates it on demand, and reset empties it instead of dropping it.
     */
    private OtherTextList otherTextList = null;

    /**
     * A copy of the chosen alternatives, kept only for choice types; getAlternatives returns an
     * empty list while this is null.
     */
    private ArrayList<Question.Alternative> alt;

    /**
     * Code of the first chosen alternative for types 1 and 7, or 0 when there is none.
     */
    private short altAnsw;

    /**
     * The low two bits hold the state written by setAnswerFlag: 0 not set yet, 1 first set to
     * false, 2 set to true.
     */
    private int answerFlags;

    /**
     * System.nanoTime reading taken by startTimer; stopTimer measures from it.
     */
    private long startTimer;

    /**
     * Elapsed milliseconds; 0 means nothing has been measured, so stopTimer keeps the first
     * interval until resetTiming.
     */
    private int timing;

    /**
     * Maps a display position to a row index; null means identity, as getRowRotation shows.
     */
    private ArrayList<Short> rowRotationList = null;

    private ArrayList<Short> colRotationList = null;

    private ArrayList<Short> altRotationList = null;

    /**
     * Alternative rotations keyed by column index, present only for type 2 and type 3 columns that
     * have at least one flag1 alternative.
     */
    private Map<Short, ArrayList<Short>> colAltRotationList = null;

    /**
     * Own auto answers, created on demand by storeAutoAnswer when the caller gives no target map.
     */
    private AutoAnswers autoAnswers;

    /**
     * Converts a comma-separated code string for column col into alternative codes. For a type 0
     * column only 0 and 1 survive, and null or empty input becomes "0", giving [0]. For types 2
     * and 3 each number is looked up by order and replaced by that alternative's code. Other
     * column types give an empty list. Pieces that do not parse or are not found are dropped, so
     * "1, 5, x" on a type 0 column gives [1].
     */
    static public ArrayList<Short> parseCodes(Question.Matrix matrix, int col, String code1) {
        ArrayList<Short> codeList = new ArrayList<>();

        if (matrix.getColType(col) == 0 && (code1 == null || code1.length() == 0)) {
            code1 = "0";
        }

        if (code1 == null) {
            code1 = "";
        }
        code1 = code1.trim();

        String[] codes = Sure.splitString(code1, ",");
        short codeshort;
        for (int i = 0; i < codes.length; i++) {
            codes[i] = codes[i].trim();
            if (codes[i].length() > 0) {
                try {
                    codeshort = Short.parseShort(codes[i]);
                    if (matrix.getColType(col) == 0) {
                        if (codeshort != 1 && codeshort != 0) {
                            continue;
                        }
                    } else if (matrix.getColType(col) == 3 || matrix.getColType(col) == 2) {
                        // The parsed number is an order position, not a code; the code stored is
                        // the code of the alternative found at that order.
                        int index = matrix.getColAlt(col).indexOfOrder(codeshort);
                        if (index == -1) {
                            continue;
                        }
                        codeshort = matrix.getColAlt(col).get(index).getCode();
                    } else {
                        continue;
                    }
                    codeList.add(codeshort);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return codeList;
    }

    /**
     * A null or empty list leaves 0, because the exception from get(0) is swallowed.
     */
    private void setAltAnswFrom(ArrayList<Question.Alternative> alt) {
        altAnsw = 0;
        try {
            altAnsw = alt.get(0).getCode();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes matrixAnsw in three modes: with row -1 every row is replaced from a "|"-separated
     * input; with a row and col -1 that whole row is replaced; with a row and a column that row is
     * rebuilt cell by cell over colCount cells. Any exception is swallowed and leaves whatever was
     * already written.
     */
    private void setMatrixAnswer(Question q, String input, String comment, int row, int rowCount, int col, int colCount) {

        try {

            if (row == -1) {
                // ensureMatrixCapacity only grows the array, so rows beyond rowCount from an
                // earlier, larger matrix stay in place.
                ensureMatrixCapacity(rowCount);

                if (input != null && !input.equals("")) {
                    inputStr = input;
                    String[] rows = Sure.splitString(input, "\\|");
                    // Rows beyond the input are nulled so that no earlier value survives; empty
                    // input instead clears filled and every row.
                    for (int i = 0; i < matrixAnsw.length; i++) {
                        if (i < rows.length) {
                            matrixAnsw[i] = rows[i];
                        } else {
                            matrixAnsw[i] = null;
                        }
                    }
                } else {
                    filled = false;
                    inputStr = "";
                    for (int i = 0; i < matrixAnsw.length; i++)
                        matrixAnsw[i] = null;
                }
                // Returning here skips the rebuild at the end, because inputStr was already set
                // straight from input.
                return;
            }

            if (col != -1) {
                ensureMatrixCapacity(rowCount);

                Question.Matrix mx = q.getMatrix();

                if (matrixAnsw[row] == null) {
                    matrixAnsw[row] = "";
                }
                String cols[] = Sure.splitString(matrixAnsw[row], " ");

                String ins = "";
                // Every cell except col keeps its old value, or stays empty when the old row was
                // shorter, so the rebuilt row always has colCount cells. Example: old row "1 2"
                // with colCount 3, col 2 and input "5" gives "1 2 5".
                for (int i = 0; i < colCount; i++) {
                    if (i > 0)
                        ins += " ";

                    if (i == col) {
                        String code = "";
                        switch (mx.getColType(col)) {
                            case 4:
                            // With a non-empty comment the text goes into otherTextList and the
                            // cell gets "1". Without one, an existing list loses that text and the
                            // cell is left empty. With no list at all the cell takes input
                            // unchanged.
                            case 9:
                                // the text goes to otherTextList, the cell only holds a marker
                                if (comment != null && comment.length() > 0) {
                                    ensureOtherTextList();
                                    otherTextList.putText(mx.getRowOrdinal(row), mx.getColCode(col), comment);
                                    code = "1";
                                } else if (otherTextList != null) {
                                    otherTextList.removeText(mx.getRowOrdinal(row), mx.getColCode(col));
                                } else {
                                    code = input;
                                }
                                break;

                            case 3:
                                // Whitespace-separated codes are joined with commas, so "2 5"
                                // becomes "2,5" and the cell holds no space that would split the
                                // row into extra cells.
                                String[] insArr = Sure.splitString(input, "\\s+");
                                for (String s : insArr) {
                                    if (code.length() > 0)
                                        code += ",";
                                    code += s;
                                }
                                break;

                            case 7:
                                code = Sure.reformatDateFormat(input);
                                break;

                            case 8:
                                code = Sure.reformatTimeFull(input);
                                break;

                            default:
                                code = input;
                                break;
                        }
                        ins += code;
                    } else {
                        if (i < cols.length) {
                            ins += cols[i];
                        }
                    }
                }

                matrixAnsw[row] = ins;
            } else {
                ensureMatrixCapacity(rowCount);
                matrixAnsw[row] = input;
            }
            // Rebuilt from all rows with null rows written as empty, so inputStr always has one
            // "|" fewer than there are rows.
            inputStr = "";
            for (int i = 0; i < matrixAnsw.length; i++) {
                if (i > 0)
                    inputStr += "|";
                inputStr += matrixAnsw[i] == null ? "" : matrixAnsw[i];
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns true when every token of s1 also occurs in s2, in any order. With a row given, both
     * strings are first narrowed to that row, and with a column also to that cell. Tokens are
     * split on "," when col is set and on " " otherwise, even when row is -1. Example: s1 "3 1"
     * against s2 "1 2 3" gives true, and s1 "4" gives false.
     */
    private boolean isAnswerContained(String s1, String s2, int row, int col) {

        if (row != -1) {
            String[] rows1 = Sure.splitString(s1, "\\|");
            String[] rows2 = s2 != null ? Sure.splitString(s2, "\\|") : new String[0];
            s1 = row < rows1.length ? rows1[row] : "";
            s2 = row < rows2.length ? rows2[row] : "";
            if (col != -1) {
                String[] cols1 = Sure.splitString(s1, " ");
                String[] cols2 = Sure.splitString(s2, " ");
                s1 = col < cols1.length ? cols1[col] : "";
                s2 = col < cols2.length ? cols2[col] : "";
            }
        }

        String[] ins1 = Sure.splitString(s1, (col != -1 ? "," : " "));
        String[] ins2 = Sure.splitString(s2, (col != -1 ? "," : " "));
        for (int i = 0; i < ins1.length; i++) {
            int j;
            for (j = 0; j < ins2.length; j++) {
                if (ins1[i].equals(ins2[j]))
                    break;
            }
            if (j == ins2.length)
                return false;
        }
        return true;
    }

    private void setFilledFrom(ArrayList<Question.Alternative> alt) {
        filled = alt != null && alt.size() != 0;
    }

    /**
     * For type 5 questions, collects the ordinals of the chosen alternatives. Then, in question
     * order, each flag4 alternative's ordinal is added until one that was already chosen is met;
     * in that case the set takes every alternative's ordinal. Example: chosen {2} with flag4
     * ordinals 8 and 9 gives {2, 8, 9}, and chosen {8} gives all ordinals. Other types store a
     * null set.
     */
    public void addAltAutoAnswer(Question q, int category, String parsedAnsw, ArrayList<Question.Alternative> alt, short flag, AutoAnswers answerRef) {
        HashSet<Short> altCodeSet = null;
        if (q.getType() == 5) {
            altCodeSet = new HashSet<>();
            for (Question.Alternative aa : alt)
                altCodeSet.add(aa.getOrd());
            if (altCodeSet.size() > 0) {
                boolean otherFound = false;
                for (Question.Alternative aa : q.getAlternatives()) {
                    if (!aa.isFlag4())
                        continue;
                    if (altCodeSet.contains(aa.getOrd())) {
                        otherFound = true;
                        break;
                    }
                    altCodeSet.add(aa.getOrd());
                }
                if (otherFound) {
                    for (Question.Alternative aa : q.getAlternatives())
                        altCodeSet.add(aa.getOrd());
                }
            }
        }

        storeAutoAnswer(answerRef, q, category, (short) -1, (short) -1, parsedAnsw, flag, alt, altCodeSet);
    }

    public int getIntAnsw() {
        return intAnsw;
    }

    public String[] getMatrixAnsw() {
        return matrixAnsw;
    }

    /**
     * Reads the free text stored under column code 0 for the row's ordinal.
     */
    public String getOtherText(Question.Matrix matrix, int row) {
        if (otherTextList == null)
            return "";
        else
            return otherTextList.getText(matrix.getRowOrdinal(row), (short) 0);
    }

    public String getOtherTextAt(Question.Matrix matrix, int row, int col) {
        if (otherTextList == null)
            return "";
        else {
            short col1 = matrix.getColCode(col);
            return otherTextList.getText(matrix.getRowOrdinal(row), col1);
        }
    }

    public OtherTextList ensureOtherTextList() {
        if (otherTextList == null)
            otherTextList = new OtherTextList();
        return otherTextList;
    }

    public OtherTextList getOtherTextList() {
        return otherTextList;
    }

    /**
     * Returns col itself when no column rotation has been built.
     */
    public int getColRotation(int col) {
        if (colRotationList == null)
            return col;
        return colRotationList.get(col);
    }

    public int getRowRotation(int row) {
        if (rowRotationList == null)
            return row;
        return rowRotationList.get(row);
    }

    public ArrayList<Short> getRowRotationList() {
        return rowRotationList;
    }

    public SerializableBitmap getSignature() {
        return signature;
    }

    public Bitmap getSignatureBitmap() {
        return signature == null ? null : signature.loadBitmap();
    }

    /**
     * For each matrix row, splits the stored row on whitespace, treats each piece as a column
     * ordinal and collects the matching column codes. Ordinals that match no column are dropped,
     * and missing or empty rows give empty lists, so the result always has getRowCount entries.
     */
    public ArrayList<ArrayList<Short>> getMatrixCodeLists(Question.Matrix matrix) {
        ArrayList<ArrayList<Short>> lists = new ArrayList<>(matrix.getRowCount());
        for (int row = 0; row < matrix.getRowCount(); row++) {
            String text = matrixAnsw != null && (row < matrixAnsw.length) ? matrixAnsw[row] : "";
            lists.add(new ArrayList<Short>());
            if (text == null || text.equals("")) {
                lists.get(row).clear();
            } else {
                String[] colCodeSplit = Sure.splitString(text.trim(), "\\s+");
                for (String s : colCodeSplit) {
                    s = s.trim();
                    if (s.length() > 0) {
                        int i = matrix.indexOfColOrdinal(Short.parseShort(s));
                        if (i != -1) {
                            lists.get(row).add(matrix.getColCode(i));
                        }
                    }
                }
            }
        }

        return lists;
    }

    public int getTiming() {
        return timing;
    }

    public boolean isUnfilled() {
        return !filled;
    }

    /**
     * Requires matrixAnsw to be non-null; null or blank rows count as empty.
     */
    public boolean isMatrixEmpty() {

        for (int i = 0; i < matrixAnsw.length; i++) {
            if (matrixAnsw[i] != null && !matrixAnsw[i].trim().equals(""))
                return false;
        }

        return true;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * Decides whether applyAnswer keeps the comment on a whole-answer update. Type 2 always keeps
     * it, the listed types keep it only when the question has flag T, and type 1 keeps it when any
     * chosen alternative is flag8.
     */
    public boolean isAnswerComplete(Question question) {
        if (question.isType2())
            return true;

        if ((question.isType7() || question.isType5() || question.isType6Or3() || question.isTypeAtLeast20() || question.isNumericGroupType()) &&
                question.hasFlagT())
            return true;

        if (question.isType1()) {
            for (Question.Alternative alternative : alt) {
                if (alternative.isFlag8())
                    return true;
            }
        }

        return false;
    }

    /**
     * One line per chosen alternative. A flag8 alternative also gets " -- " and its free text when
     * otherTextList holds one, for example "Other -- blue".
     */
    public String getAlternativesText() {
        String alternativesText = "";
        if (alt != null && alt.size() > 0) {
            for (int i = 0; i < alt.size(); i++) {
                if (i > 0)
                    alternativesText += "\n";
                alternativesText += alt.get(i).getText();
                if (alt.get(i).isFlag8() && otherTextList != null) {
                    String comment = otherTextList.getTextByAltCode(alt.get(i).getCode());
                    if (comment != null)
                        alternativesText += " -- " + comment;
                }
            }
        }
        return alternativesText;
    }

    /**
     * Only acts on type 1 and type 5 answers, and type 1 also needs a non-zero altAnsw. For each
     * listed code the first chosen alternative with that code is removed. If none is left, the
     * whole answer is reset; for type 5 inputStr is rebuilt as the remaining codes separated by
     * spaces.
     */
    public void removeAlternatives(Question q, short[] codes) {
        if ((altAnsw == 0 && !q.isType5()) || alt == null || alt.size() == 0)
            return;

        if (!q.isType1() && !q.isType5())
            return;

        boolean removed = false;
        for (int i = 0; i < codes.length; i++) {
            for (int j = 0; j < alt.size(); j++) {
                if (alt.get(j).getCode() == codes[i]) {
                    alt.remove(j);
                    removed = true;
                    break;
                }
            }
        }

        if (!removed)
            return;

        if (alt.size() == 0)
            reset();
        else {
            if (q.isType5()) {
                inputStr = "";
                for (Question.Alternative anAlt : alt) {
                    if (inputStr.length() != 0) {
                        inputStr += " ";
                    }
                    inputStr += Integer.toString(anAlt.getCode());
                }
            }

        }

    }

    /**
     * Only works on type 13 answers and on choice columns of type 2 or 3, found by column code. In
     * a type 3 cell the listed codes are removed from the comma list, so "1,4,6" minus {4} gives
     * "1,6". A type 2 cell is emptied when its single code is listed.
     */
    public void removeMatrixCodes(Question q, short colCode, short[] altCodes) {
        if (!q.isType13() || matrixAnsw == null)
            return;

        int col = q.getMatrix().indexOfColCode(colCode);
        if (col == -1)
            return;

        byte type = q.getMatrix().getColType(col);
        if (type != 3 && type != 2) {
            return;
        }

        boolean modified = false;
        for (int index = 0; index < matrixAnsw.length; index++) {
            if (matrixAnsw[index] == null || matrixAnsw[index].length() == 0)
                continue;
            String[] colCodeArray = Sure.splitString(matrixAnsw[index], " ");
            // Rows that are too short to reach this column have nothing to remove.
            if (colCodeArray.length <= col)
                continue;
            short colCodeId;
            boolean found = false;
            if (type == 3) {
                String[] altCodeArray = Sure.splitString(colCodeArray[col], ",");
                String newDetail = "";
                for (String altCode : altCodeArray) {
                    try {
                        colCodeId = Short.parseShort(altCode);
                        int i;
                        for (i = 0; i < altCodes.length; i++) {
                            if (altCodes[i] == colCodeId) {
                                break;
                            }
                        }
                        if (i < altCodes.length) {
                            found = true;
                            continue;
                        }
                        if (newDetail.length() > 0)
                            newDetail += ",";
                        newDetail += altCode;
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (found) {
                    colCodeArray[col] = newDetail;
                }
            } else {
                try {
                    colCodeId = Short.parseShort(colCodeArray[col]);
                    for (int i = 0; i < altCodes.length; i++) {
                        if (altCodes[i] == colCodeId) {
                            found = true;
                            colCodeArray[col] = "";
                            break;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // A changed row is rejoined with single spaces; inputStr is rebuilt only if at least
            // one row changed.
            if (found) {
                modified = true;
                matrixAnsw[index] = "";
                for (int i = 0; i < colCodeArray.length; i++) {
                    if (i > 0)
                        matrixAnsw[index] += " ";
                    matrixAnsw[index] += colCodeArray[i];
                }
            }

        }
        if (!modified) {
            return;
        }

        inputStr = "";
        for (int i = 0; i < matrixAnsw.length; i++) {
            if (i > 0)
                inputStr += "|";
            inputStr += matrixAnsw[i] == null ? "" : matrixAnsw[i];
        }

    }

    /**
     * For group types, removes the listed column codes from every row. Type 13 rows keep all cell
     * positions but empty the excluded cells, and drop their free texts. Other group types store
     * rows as lists of column ordinals; ordinals that are excluded or match no column are dropped.
     * Example: row "1 3" where ordinal 3 has a listed code gives "1". matrixAnsw needs at least
     * getRowCount entries.
     */
    public void excludeCodes(Question q, short[] codes) {
        if (matrixAnsw == null || matrixAnsw.length == 0 || !q.isTypeGroup())
            return;

        Question.Matrix matrix = q.getMatrix();

        String sum = "";
        for (int row = 0; row < matrix.getRowCount(); row++) {
            if (row > 0)
                sum += "|";

            // Empty rows are left alone and add only the "|" separator to the new inputStr.
            if (matrixAnsw[row] == null || matrixAnsw[row].length() == 0)
                continue;

            String newAns = "";
            if (q.isType13()) {
                String[] colArr = Sure.splitString(matrixAnsw[row], " ");
                for (int col = 0; col < matrix.getColCount(); col++) {
                    if (col > 0)
                        newAns += " ";
                    int i;
                    for (i = 0; i < codes.length; i++) {
                        if (q.getMatrix().getColCode(col) == codes[i])
                            break;
                    }
                    if (i >= codes.length) {
                        if (col < colArr.length)
                            newAns += colArr[col];
                    } else {
                        if (otherTextList != null) {
                            switch (matrix.getColType(col)) {
                                // A text cell loses its single text, and a type 3 cell loses every
                                // entry stored for that row and column.
                                case 4:
                                case 9:
                                   otherTextList.removeText(matrix.getRowOrdinal(row), matrix.getColCode(col));
                                   break;
                                case 3:
                                   otherTextList.removeByRowAndCol(matrix.getRowOrdinal(row), matrix.getColCode(col));
                                   break;
                            }
                        }
                    }
                }
            } else {
                String[] colCodeArray = Sure.splitString(matrixAnsw[row].trim(), "\\s+");
                for (String s : colCodeArray) {
                    String colCodeString = s.trim();
                    if (colCodeString.length() == 0)
                        continue;
                    int j = matrix.indexOfColOrdinal(Short.parseShort(colCodeString));
                    if (j == -1)
                        continue;
                    int i;
                    for (i = 0; i < codes.length; i++) {
                        if (matrix.getColCode(j) == codes[i])
                            break;
                    }
                    if (i >= codes.length) {
                        if (newAns.length() != 0)
                            newAns += " ";
                        newAns += colCodeString;
                    }
                }
            }
            matrixAnsw[row] = newAns;
            sum += newAns;
        }
        inputStr = sum;
    }

    /**
     * For each listed row ordinal, empties the first row that has it; a type 13 answer also drops
     * that row's free texts. inputStr is rebuilt over getRowCount rows, and only when a non-empty
     * row was cleared.
     */
    public void clearMatrixRows(Question q, short[] codes) {
        if (matrixAnsw == null || matrixAnsw.length == 0 || !q.isTypeGroup())
            return;

        boolean match = false;

        for (int i = 0; i < codes.length; i++) {
            for (int j = 0; j < q.getMatrix().getRowCount(); j++) {
                if (q.getMatrix().getRowOrdinal(j) != codes[i])
                    continue;
                if (matrixAnsw[j] != null && matrixAnsw[j].length() != 0) {
                    match = true;
                    matrixAnsw[j] = "";
                    if (q.isType13()) {
                        if (otherTextList != null) {
                            otherTextList.removeByRow(q.getMatrix().getRowOrdinal(j));
                        }
                    }
                }
                break;
            }
        }

        if (!match)
            return;

        inputStr = "";
        for (int i = 0; i < q.getMatrix().getRowCount(); i++) {
            if (i > 0)
                inputStr += "|";
            inputStr += matrixAnsw[i] == null ? "" : matrixAnsw[i];
        }
    }

    /**
     * Whole-answer update: row 0, rowCount 0, column -1 and one column.
     */
    public void setAnswer(Question question, String inputStr, String comment, ArrayList<Question.Alternative> alt) {
        applyAnswer(question, inputStr, comment, alt, 0, 0, -1, 1);
    }

    /**
     * The order matters. It marks the answer filled and saved, handles type 14, copies the
     * alternatives and stores inputStr. Then it settles the comment, and checks for empty input on
     * types other than 9, 10 and 13, stopping early if the input is empty. Only after that does it
     * parse by type. Last, matrix types with a non-empty comment count as filled.
     */
    public void applyAnswer(Question question, String inputStr, String comment, ArrayList<Question.Alternative> alt, int row, int rowCount, int col, int colCount) {
        byte type = question.getType();

        filled = true;
        saved = true;

        if (question.isType14()) {
            this.inputStr = "";
            return;
        }

        if (alt != null && question.isChoiceType()) {
            // The list is copied, so later changes to the caller's list do not reach this answer;
            // the Alternative objects themselves are shared.
            this.alt = (ArrayList<Question.Alternative>) alt.clone();
        } else {
            this.alt = null;
        }

        // A per-row or per-cell call on a numeric group type does not overwrite inputStr with the
        // partial value; for types 9, 10 and 13 setMatrixAnswer rebuilds it afterwards.
        if (inputStr != null && (row == -1 || !question.isNumericGroupType())) {
            this.inputStr = inputStr;
        }


        // Outside the desktop interface, a type 9 answer keeps its previous comment when none is passed.
        // Otherwise, a whole-answer update keeps the comment only when isAnswerComplete accepts
        // it, and a cell update leaves the comment untouched.
        if (type == 9 && !Sure.isDesktopInterface()) {
            if (comment != null) {
                this.comment = comment;
            }
        } else if (col == -1) {
            if (comment == null || !isAnswerComplete(question)) {
                this.comment = null;
            } else {
                this.comment = comment;
            }
        }

        // For type 7, filled depends only on whether any alternatives were given. Types 9, 10 and
        // 13 skip the empty-input checks, and their state comes from setMatrixAnswer and the final
        // comment rule.
        if (type == 7) {
            setFilledFrom(alt);
        } else if (type != 9 && type != 10 && type != 13) {
            // Returning here means the number parsers below never see null. Empty input with no
            // comment also returns, leaving filled false.
            if (inputStr == null) {
                filled = false;
                return;
            }
            if ((comment == null || comment.length() == 0)
                    && inputStr.length() == 0) {
                filled = false;
                return;
            }
        }

        switch (type) {
            case 1:
            case 7:
                setAltAnswFrom(alt);
                break;
            case 2:
            case 15:
            case 16:
                break;
            case 3:
                // Text that is not a number throws NumberFormatException out of this method after
                // filled, saved, inputStr and comment are already updated; case 6 behaves the
                // same.
                floatAnsw = Float.parseFloat(inputStr);
                break;
            case 5:
                // Input made only of spaces is kept but does not count as filled.
                if (inputStr.replaceAll(" ", "").length() == 0)
                    filled = false;
                break;
            case 6:
                intAnsw = Integer.parseInt(inputStr);
                break;
            case 9:
            case 10:
                // Types 9 and 10 always write whole rows, then fall through into the type 13 call.
                col = -1;
                colCount = 1;
            case 13:
                setMatrixAnswer(question, inputStr, comment, row, rowCount, col, colCount);
                break;
            default:
                // For types 20 and above, an unparsable number marks the answer unfilled instead
                // of throwing.
                if (20 <= type) {
                    try {
                        intAnsw = Integer.parseInt(inputStr);
                    } catch (Exception e) {
                        filled = false;
                    }
                }
                break;
        }
        if ((type == 9 ||
                type == 10 ||
                type == 13) &&
                (comment != null && comment.length() > 0)) {
            filled = true;
        }

    }

    /**
     * Writes into answerRef when one is given, and otherwise into this answer's own map, created
     * on demand. Type 13 cells in choice columns and type 5 or 10 entries with a non-zero flag
     * keep the alternatives and code set. Other type 13 cells keep only text and flag, and
     * everything else keeps text, flag and alternatives. Entries are keyed by (rowCode, colCode),
     * so a repeated key replaces the earlier entry.
     */
    public void storeAutoAnswer(AutoAnswers answerRef, Question question, int parentQuestionId, short rowCode, short colCode, String parsedAnswer,
                                short flag, ArrayList<Question.Alternative> alt, HashSet<Short> altCodeSet) {

        AutoAnswers answerRefTmp;
        if (answerRef == null) {
            if (autoAnswers == null) {
                autoAnswers = new AutoAnswers();
            }
            answerRefTmp = autoAnswers;
        } else {
            answerRefTmp = answerRef;
        }

        // the code set is kept only for choice columns/questions with a non-zero flag
        if (question.getType() == 13) {
            int i = question.getMatrix().indexOfColCode(colCode);

            if (i != -1 && (question.getMatrix().getColType(i) == 3 || question.getMatrix().getColType(i) == 2) &&
                    flag != 0) {
                answerRefTmp.putAltSetAutoAnswer(rowCode, colCode, parsedAnswer, flag, alt, altCodeSet);
            } else {
                answerRefTmp.putAutoAnswer(rowCode, colCode, parsedAnswer, flag);
            }
        } else if ((question.getType() == 5 || question.getType() == 10) && flag != 0) {
            answerRefTmp.putAltSetAutoAnswer(rowCode, colCode, parsedAnswer, flag, alt, altCodeSet);
        } else {
            answerRefTmp.putAltAutoAnswer(rowCode, colCode, parsedAnswer, flag, alt);
        }
    }

    /**
     * Builds a permutation of alternative indexes. Inside each group bounded by isHideOrd
     * alternatives, the flag1 alternatives trade positions among themselves while the rest keep
     * their index. Each bounding alternative stays in place and starts a new group. Example:
     * [flag1, plain, flag1, hideOrd, flag1] may swap positions 0 and 2 while 1, 3 and 4 stay put.
     * An existing list of the right size is kept.
     */
    public void shuffleAltRotation(AlternativeList alternatives) {

        int alternativeCount = alternatives.size();

        if (altRotationList != null && altRotationList.size() == alternativeCount) {
            return;
        }

        ArrayList<Short> tmpList = new ArrayList<>();
        altRotationList = new ArrayList<>(alternativeCount);

        short i = 0;

        // alternatives flagged 0x400 split the list into separately shuffled groups
        while (true) {

            tmpList.clear();
            short j;

            // j stops at the next bounding alternative or at the end of the list.
            for (j = i; j < alternativeCount && !alternatives.get(j).isHideOrd(); j++) {
                if (alternatives.get(j).isFlag1())
                    tmpList.add(j);
            }

            Collections.shuffle(tmpList);

            int k = 0;
            for (; i < j; i++) {
                if (alternatives.get(i).isFlag1()) {
                    altRotationList.add(tmpList.get(k));
                    k++;
                } else {
                    altRotationList.add(i);
                }
            }

            if (j == alternativeCount)
                break;

            // The bounding alternative keeps its own index; the next group starts just after it.
            altRotationList.add(j);

            i = (short) (j + 1);
        }

    }

    /**
     * Only rows marked flag1 trade places among themselves, and the others map to themselves.
     * Example: four rows with flag1 on rows 1 and 3 give [0,3,2,1] or the identity. An existing
     * list whose size equals the row count is kept.
     */
    public void shuffleRowRotation(Question.Matrix matrix) {

        int rowCount = matrix.getRowCount();

        if (rowRotationList != null && rowRotationList.size() == rowCount) {
            return;
        }

        ArrayList<Short> tmpList = new ArrayList<>();
        for (short i = 0; i < rowCount; i++) {
            if (matrix.isRowFlag1(i))
                tmpList.add(i);
        }

        Collections.shuffle(tmpList);

        rowRotationList = new ArrayList<>(rowCount);
        int k = 0;
        for (short i = 0; i < rowCount; i++) {
            if (matrix.isRowFlag1(i)) {
                rowRotationList.add(tmpList.get(k));
                k++;
            } else {
                rowRotationList.add(i);
            }
        }

    }

    /**
     * Same scheme as shuffleRowRotation, applied to columns marked flag1.
     */
    public void shuffleColRotation(Question.Matrix matrix) {

        int columnCount = matrix.getColCount();

        if (colRotationList != null && colRotationList.size() == columnCount) {
            return;
        }

        ArrayList<Short> tmpList = new ArrayList<>();
        for (short i = 0; i < columnCount; i++) {
            if (matrix.isColFlag1(i))
                tmpList.add(i);
        }

        Collections.shuffle(tmpList);

        colRotationList = new ArrayList<>(columnCount);
        int k = 0;
        for (short i = 0; i < columnCount; i++) {
            if (matrix.isColFlag1(i)) {
                colRotationList.add(tmpList.get(k));
                k++;
            } else {
                colRotationList.add(i);
            }
        }

    }

    /**
     * Grows only: old rows are copied, new slots stay null and a larger array is never shrunk.
     */
    public void ensureMatrixCapacity(int minSize) {
        if (matrixAnsw == null) {
            matrixAnsw = new String[minSize];
        } else if (matrixAnsw.length < minSize) {
            String[] ans = new String[minSize];
            System.arraycopy(matrixAnsw, 0, ans, 0, matrixAnsw.length);
            matrixAnsw = ans;
        }
    }

    /**
     * The first call records 2 for true and 1 for false; later calls can only raise the value to
     * 2. Example: false then true gives 2, and true then false stays 2. Bits above the lowest two
     * are kept.
     */
    public void setAnswerFlag(boolean flag) {
        if ((answerFlags & 3) == 0)
            answerFlags = (answerFlags & ~3) | (flag ? 2 : 1);
        else if (flag)
            answerFlags = (answerFlags & ~3) | 2;
    }

    /**
     * Runs once per answer: any non-null map returns at once. If no column qualifies, the map
     * stays null and a later call tries again.
     */
    public void shuffleColAltRotation(Question.Matrix matrix) {
        if (colAltRotationList != null) {
            return;
        }

        for (short i = 0; i < matrix.getColCount(); i++) {
            if (matrix.getColType(i) == 2 || matrix.getColType(i) == 3) {
                ArrayList<Question.Alternative> alternatives = matrix.getColAlt(i);

                int acc = alternatives.size();

                ArrayList<Short> tmpList = new ArrayList<>();

                for (short j = 0; j < acc; j++) {
                    if (alternatives.get(j).isFlag1())
                        tmpList.add(j);
                }

                if (tmpList.size() == 0)
                    continue;

                Collections.shuffle(tmpList);

                ArrayList<Short> rotation = new ArrayList<>(alternatives.size());

                int k = 0;
                for (short j = 0; j < acc; j++) {
                    if (alternatives.get(j).isFlag1()) {
                        rotation.add(tmpList.get(k));
                        k++;
                    } else {
                        rotation.add(j);
                    }
                }

                if (colAltRotationList == null)
                    colAltRotationList = new HashMap<>();
                colAltRotationList.put(i, rotation);
            }
        }

    }

    public void setOtherTextList(OtherTextList otherTextList) {
        this.otherTextList = otherTextList;
    }

    /**
     * Replaces the answer with a bitmap and clears the comment, alternatives and numbers. The name
     * joins the kind, the current user, the question number padded to four digits, the page number
     * counted from 1, and a timestamp. Question 7 on page 0 gives "_0007_1_" in the middle. An
     * empty bitmap, or one equal to the original, leaves the answer unfilled with no signature.
     * Otherwise inputStr becomes "1" and an existing SerializableBitmap is reused.
     */
    @SuppressLint("DefaultLocale")
    public void setSignature(Bitmap bitmap, Bitmap orgSignatureBitmap, String path, int questionNumber, int pageNo, boolean isSignature) {
        filled = true;
        saved = true;
        comment = null;
        alt = null;
        intAnsw = 0;
        floatAnsw = 0.0f;
        String signatureName = String.format("%s_%s_%04d_%d_%s", isSignature ? "Signature" : "Outline", Sure
                .getAppSettings().getCurrentUser(), questionNumber, pageNo + 1, Sure.formatNow());
        if (Sure.isBitmapEmptyOrEqual(bitmap, orgSignatureBitmap)) {
            inputStr = "";
            filled = false;
            signature = null;
        } else {
            inputStr = "1";
            if (signature == null) {
                signature = new SerializableBitmap();
            }
            signature.setBitmap(bitmap, path, signatureName);
        }
    }

    public void startTimer() {
        startTimer = System.nanoTime();
    }

    public ArrayList<Question.Alternative> getAlternatives() {
        // Returns the stored list itself when present, so a caller that changes it changes this
        // answer.
        return alt == null ? new ArrayList<Question.Alternative>() : alt;
    }

    public short getAltAnsw() {
        return altAnsw;
    }

    /**
     * Elapsed nanoseconds are divided down to milliseconds: 2,500,000,000 ns gives 2500. A
     * non-zero timing is never overwritten.
     */
    public void stopTimer() {
        if (timing == 0) {
            long tm = (System.nanoTime() - startTimer);
            timing = (int) (tm / 1000000);
        }
    }

    /**
     * Returns the smallest jump value among the chosen alternatives and writes the reason code of
     * that alternative into jmp; on ties the earliest one wins. With no alternatives it returns 0
     * and leaves jmp unchanged.
     */
    public int getMinAltCode(ShortHolder jmp) {
        if (alt == null || alt.size() == 0)
            return 0;

        short minAltCode = alt.get(0).getJump();
        jmp.value = alt.get(0).getReasonCode();

        for (int i = 1; i < alt.size(); i++) {
            if (alt.get(i).getJump() < minAltCode) {
                minAltCode = alt.get(i).getJump();
                jmp.value = alt.get(i).getReasonCode();
            }
        }

        return minAltCode;
    }

    public ArrayList<Short> getAltRotationList() {
        return altRotationList;
    }

    public ArrayList<Short> getAltCodes() {
        ArrayList<Short> altCodes = new ArrayList<>();
        if (alt == null || alt.size() == 0)
            return altCodes;

        for (int i = 0; i < alt.size(); i++) {
            altCodes.add(alt.get(i).getCode());
        }
        return altCodes;
    }

    public int getAnswerFlags() {
        return answerFlags;
    }

    public AutoAnswers getAutoAnswers() {
        return autoAnswers;
    }

    public Map<Short, ArrayList<Short>> getColAltRotationList() {
        return colAltRotationList;
    }

    public ArrayList<Short> getColRotationList() {
        return colRotationList;
    }

    /**
     * Maps the stored cell value to a result: 1 gives 1, 0 gives 2, 2 gives 3, and any other n
     * gives n + 1, so "5" gives 6. A missing or empty cell gives 0, and a value that is not a
     * number is logged and also gives 0.
     */
    public int getColYesNoAnswer(int row, int col) {
        if (matrixAnsw == null)
            return 0;
        if (!(row >= matrixAnsw.length || matrixAnsw[row] == null)) {
            String[] cols = Sure.splitString(matrixAnsw[row], " ");
            if (col < cols.length && cols[col].length() != 0) {
                int answ;
                try {
                    answ = Integer.parseInt(cols[col]);
                } catch (NumberFormatException e) {
                    FileLogger.logErrorWithError("Answer", "ColYesNoAnswer: " + cols[col], e);
                    return 0;
                }
                if (answ == 1)
                    return 1;
                if (answ == 2)
                    return 3;
                if (answ == 0)
                    return 2;
                return answ + 1;
            }
        }
        return 0;
    }

    public String getComment() {
        return comment;
    }

    public float getFloatAnsw() {
        return floatAnsw;
    }

    public String getInputStr() {
        // Never returns null.
        return inputStr == null ? "" : inputStr;
    }

    public String getMatrixAnswer(int row) {
        // Needs a non-null matrixAnsw and a row inside it.
        return matrixAnsw[row] != null ? matrixAnsw[row] : "";
    }

    public void resetTiming() {
        timing = 0;
    }

    /**
     * Clears the answer itself but keeps the rotation lists, the auto answers and the
     * otherTextList object, which is only emptied.
     */
    public void reset() {
        filled = false;
        saved = false;
        answerFlags = 0;
        inputStr = "";
        comment = null;
        alt = null;
        matrixAnsw = null;
        altAnsw = 0;
        intAnsw = 0;
        floatAnsw = 0.0f;
        signature = null;

        if (otherTextList != null)
            otherTextList.clear();

        resetTiming();
    }

    /**
     * Replays the stored auto answers into this answer, optionally only entries whose flag is 1 or
     * 2. With changedOnly, entries already reflected in the current answer are skipped. Question
     * types not listed are ignored. Returns true when at least one entry was written.
     */
    public boolean applyAutoAnswers(Question question, boolean activeOnly, boolean changedOnly) {
        if (autoAnswers == null)
            return false;
        boolean useIt = false;

        int row, col;
        Question.Matrix mx = question.getMatrix();

        String answ1 = null;
        String answ2 = null;

        for (AutoAnswers.AutoAnswerRef autoAnswerRef : autoAnswers.getRefs()) {

            if (activeOnly && !autoAnswers.isRefActive(autoAnswerRef))
                continue;

            String aa = autoAnswers.getAnswerText(autoAnswerRef);
            switch (question.getType()) {
                case 1:
                case 5:
                case 7:
                    // Skipped when every code in the entry already appears in inputStr.
                    if (changedOnly && isAnswerContained(aa, inputStr, -1, -1))
                        continue;
                    setAnswer(question, aa, null, autoAnswers.getAlternatives(autoAnswerRef));
                    break;
                case 2:
                    // A type 2 auto answer is stored as the comment, with an empty input.
                    if (changedOnly && aa.equals(comment))
                        continue;
                    setAnswer(question, "", aa, null);
                    break;
                case 3:
                case 6:
                case 15:
                case 16:
                    if (changedOnly && aa.equals(inputStr))
                        continue;
                    setAnswer(question, aa, null, null);
                    break;
                case 9:
                case 10:
                    // Rows are found by ordinal, and the whole row is written with every row
                    // counted.
                    row = mx.indexOfRow(autoAnswerRef.getRowOrd());
                    if (changedOnly && isAnswerContained(aa, matrixAnsw != null && row < matrixAnsw.length ? getMatrixAnswer(row) : "", -1, -1))
                        continue;
                    applyAnswer(question, aa, null, null, row, question.getMatrix().getRowCount(), -1, 1);
                    break;
                case 13: {
                    row = mx.indexOfRow(autoAnswerRef.getRowOrd());
                    col = mx.indexOfColCode(autoAnswerRef.getColCode());
                    // answ2 holds the current cell text as getCellAnswer reports it.
                    if (changedOnly)
                        answ2 = matrixAnsw != null && row < matrixAnsw.length ? getCellAnswer(mx, row, col, mx.getColCount()) : "";
                    byte type = question.getMatrix().getColType(col);
                    switch (type) {
                        case 0:
                        case 2:
                        case 3:
                            if (changedOnly && isAnswerContained(aa, answ2, -1, col))
                                continue;
                            break;
                        case 4:
                        case 9:
                            if (changedOnly) {
                                // For text columns the comparison is against the free text stored
                                // in otherTextList, not the cell marker.
                                answ2 = otherTextList != null ? otherTextList.getText(mx.getRowOrdinal(row), mx.getColCode(col)) : null;
                                if (aa.equals(answ2))
                                    continue;
                            }
                            // the text is passed as comment, the cell gets a marker
                            answ1 = aa;
                            aa = "1";
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (changedOnly && aa.equals(answ2))
                                continue;
                            break;
                        default:
                            break;
                    }
                    // Writes the single cell with the full row and column counts, so
                    // setMatrixAnswer rebuilds the row around it.
                    applyAnswer(question, aa, answ1, null, row, question.getMatrix().getRowCount(), col,
                            question.getMatrix().getColCount());
                    break;
                }
                default:
                    continue;
            }
            useIt = true;
        }
        return useIt;
    }

    /**
     * With at most one column the whole row is the cell. Text columns 4 and 9 give "" because the
     * cell holds only a marker. A type 3 cell "2,5" comes back as " 2 5", with a space before each
     * code. The row must be within matrixAnsw.
     */
    public String getCellAnswer(Question.Matrix matrix, int row, int column, int columnCount) {
        String ret = "";
        if (columnCount <= 1)
            return matrixAnsw[row] != null ? matrixAnsw[row] : "";
        if (matrixAnsw[row] == null)
            return "";
        String[] columns = Sure.splitString(matrixAnsw[row], " ");
        if (column >= columns.length)
            return "";
        ret = columns[column];
        byte type = matrix.getColType(column);
        switch (type) {
            case 4:
            case 9:
                ret = "";
                break;
            case 3:
                ret = "";
                String[] codes = Sure.splitString(columns[column], ",");
                for (String code : codes)
                    ret += " " + code;
                break;
        }
        return ret;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * For type 3 columns, spaces become commas so the stored text matches the cell format. The
     * parsed codes are then widened with the column's flag4 alternatives exactly as in
     * addAltAutoAnswer: one of them already in the set widens it to every alternative ordinal. The
     * entry is keyed by the row ordinal and column code.
     */
    public void addMatrixAutoAnswer(Question question, int parentQuestionId, String parsedAnswer, int row, int column, short flag, AutoAnswers answerRef) {
        HashSet<Short> altCodeSet = null;
        if (question.getMatrix().getColType(column) == 3) {
            parsedAnswer = parsedAnswer.replace(' ', ',');
            altCodeSet = new HashSet<>();
            String[] codes = Sure.splitString(parsedAnswer, ",");
            boolean hasExcl = false;
            for (int k = 0; k < codes.length; k++) {
                try {
                    short cc = Short.parseShort(codes[k]);
                    altCodeSet.add(cc);
                } catch (Exception ignored) {
                }
            }
            if (altCodeSet.size() > 0) {
                Question.Matrix mx = question.getMatrix();
                for (Question.Alternative aa : mx.getColAlt(column)) {
                    if (!aa.isFlag4())
                        continue;
                    if (altCodeSet.contains(aa.getOrd())) {
                        hasExcl = true;
                        break;
                    }
                    altCodeSet.add(aa.getOrd());
                }
                if (hasExcl) {
                    for (Question.Alternative aa : mx.getColAlt(column)) {
                        altCodeSet.add(aa.getOrd());
                    }
                }
            }
        }
        storeAutoAnswer(answerRef, question, parentQuestionId, question.getMatrix().getRowOrdinal(row), question.getMatrix().getColCode(column), parsedAnswer, flag, null, altCodeSet);
    }

    /**
     * For type 10 questions, the whitespace-separated codes form the set, and flag4 columns add
     * their ordinals until one is already in it; then every column ordinal is added. Other types
     * store no set. The entry key has no column (-1).
     */
    public void addRowAutoAnswer(Question question, int parentQuestionId, String parsedAnswer,
                                 int row, short flag, AutoAnswers answerRef) {
        HashSet<Short> altCodeSet = null;
        if (question.getType() == 10) {
            altCodeSet = new HashSet<>();
            String[] codes = Sure.splitString(parsedAnswer, "\\s+");
            boolean hasExcl = false;
            for (int k = 0; k < codes.length; k++) {
                try {
                    short cc = Short.parseShort(codes[k]);
                    altCodeSet.add(cc);
                } catch (Exception ignored) {
                }
            }
            if (altCodeSet.size() > 0) {
                Question.Matrix mx = question.getMatrix();
                for (int k = 0; k < mx.getColCount(); k++) {
                    if (mx.isColFlag4(k)) {
                        if (altCodeSet.contains(mx.getColOrdinal(k))) {
                            hasExcl = true;
                            break;
                        }
                        altCodeSet.add(mx.getColOrdinal(k));
                    }
                }
                if (hasExcl) {
                    for (int k = 0; k < mx.getColCount(); k++) {
                        altCodeSet.add(mx.getColOrdinal(k));
                    }
                }
            }
        }
        storeAutoAnswer(answerRef, question, parentQuestionId, question.getMatrix().getRowOrdinal(row), (short) -1, parsedAnswer, flag, null, altCodeSet);
    }

    public void clearAutoAnswers() {
        autoAnswers = null;
    }

    /**
     * Stored under the row and column -1; that is the default entry read by getDefaultFlag and
     * getDefaultAltCodeSet.
     */
    public void addSimpleAutoAnswer(Question question, int parentQuestionId, String parsedAnswer, short flag, AutoAnswers answerRef) {
        storeAutoAnswer(answerRef, question, parentQuestionId, (short) -1, (short) -1, parsedAnswer, flag, null, null);
    }

    public void setAutoAnswers(AutoAnswers autoAnswers) {
        this.autoAnswers = autoAnswers;
    }

    /**
     * Arrays, lists and the signature are copied so that edits to the clone do not reach the
     * original. The Alternative objects, otherTextList and autoAnswers stay shared.
     */
    @Override
    public Answer clone() throws CloneNotSupportedException {
        Answer v = (Answer) super.clone();
        if (matrixAnsw != null)
            v.matrixAnsw = matrixAnsw.clone();
        if (alt != null)
            v.alt = (ArrayList<Question.Alternative>) alt.clone();
        if (rowRotationList != null)
            v.rowRotationList = (ArrayList<Short>) rowRotationList.clone();
        if (colRotationList != null)
            v.colRotationList = (ArrayList<Short>) colRotationList.clone();
        if (altRotationList != null)
            v.altRotationList = (ArrayList<Short>) altRotationList.clone();
        if (colAltRotationList != null) {
            v.colAltRotationList = new HashMap<>(colAltRotationList.size());
            for (Short s : colAltRotationList.keySet()) {
                v.colAltRotationList.put(s, (ArrayList<Short>) colAltRotationList.get(s).clone());
            }
        }
        if (signature != null)
            v.signature = signature.clone();
        return v;
    }

    /**
     * Holds the second result of getMinAltCode.
     */
    static public class ShortHolder {
        public short value = 0;
    }

    /**
     * Maps a key to the text, flag, alternatives and code set of an auto answer. Key (-1,-1) is
     * the question default, (row,-1) a row and (row,col) a cell. The getters swallow the exception
     * from a missing key and return null, "" or -1 instead. A flag of 1 or 2 counts as active, and
     * 2 as confirmed.
     */
    public static class AutoAnswers implements Serializable {
        private static final long serialVersionUID = -9050592732369965743L;
        private HashMap<AutoAnswerRef, AutoAnswerData> autoAnswerList = new HashMap<>();

        public HashSet<Short> getDefaultAltCodeSet() {
            try {
                return autoAnswerList.get(new AutoAnswerRef()).altCodeSet;
            } catch (Exception e) {
                return null;
            }
        }

        public HashSet<Short> getRowAltCodeSet(short rowOrdinal) {
            try {
                return autoAnswerList.get(new AutoAnswerRef(rowOrdinal)).altCodeSet;
            } catch (Exception e) {
                return null;
            }
        }

        public HashSet<Short> getCellAltCodeSet(short rowOrdinal, short colCode) {
            try {
                return autoAnswerList.get(new AutoAnswerRef(rowOrdinal, colCode)).altCodeSet;
            } catch (Exception e) {
                return null;
            }
        }

        public ArrayList<Question.Alternative> getAlternatives(AutoAnswerRef autoAnswerRef) {
            try {
                return autoAnswerList.get(autoAnswerRef).alt;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Compares sizes, then the text and flag stored under each key; alternatives and code sets
         * are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AutoAnswers))
                return false;
            AutoAnswers aa2 = (AutoAnswers) obj;
            if (autoAnswerList.size() != aa2.autoAnswerList.size())
                return false;
            for (AutoAnswerRef autoAnswerRef : autoAnswerList.keySet()) {
                if (!autoAnswerList.get(autoAnswerRef).equals(aa2.autoAnswerList.get(autoAnswerRef)))
                    return false;
            }
            return true;
        }

        /**
         * Like equals, except that with activeOnly a key whose flag is 0 on both sides is skipped.
         */
        public boolean isSameAnswers(AutoAnswers answer2, boolean activeOnly) {

            if (autoAnswerList.size() != answer2.autoAnswerList.size())
                return false;

            for (AutoAnswerRef autoAnswerRef : autoAnswerList.keySet()) {
                if (activeOnly && autoAnswerList.get(autoAnswerRef).flag == 0 && answer2.autoAnswerList.get(autoAnswerRef).flag == 0)
                    continue;
                if (!autoAnswerList.get(autoAnswerRef).equals(answer2.autoAnswerList.get(autoAnswerRef)))
                    return false;
            }

            return true;
        }

        public String getAnswerText(AutoAnswerRef autoAnswerRef) {
            try {
                return autoAnswerList.get(autoAnswerRef).answ;
            } catch (Exception e) {
                return "";
            }
        }

        public short getDefaultFlag() {
            try {
                return autoAnswerList.get(new AutoAnswerRef()).flag;
            } catch (Exception e) {
                return -1;
            }
        }

        public short getFlag(AutoAnswerRef autoAnswerRef) {
            try {
                return autoAnswerList.get(autoAnswerRef).flag;
            } catch (Exception e) {
                return -1;
            }
        }

        public short getRowFlag(short rowOrdinal) {
            try {
                return autoAnswerList.get(new AutoAnswerRef(rowOrdinal)).flag;
            } catch (Exception e) {
                return -1;
            }
        }

        public short getCellFlag(short rowOrdinal, short colCode) {
            try {
                return autoAnswerList.get(new AutoAnswerRef(rowOrdinal, colCode)).flag;
            } catch (Exception e) {
                return -1;
            }
        }

        public Set<AutoAnswerRef> getRefs() {
            // Returns the live key set; applyAutoAnswers iterates it directly.
            return autoAnswerList.keySet();
        }

        public void putAutoAnswer(short rowOrdinal, short colCode,
                                  String text, short flags) {
            autoAnswerList.put(new AutoAnswerRef(rowOrdinal, colCode), new AutoAnswerData(text, flags));
        }

        public void putAltAutoAnswer(short rowOrdinal, short colCode,
                                     String text, short flags, ArrayList<Question.Alternative> alt) {
            autoAnswerList.put(new AutoAnswerRef(rowOrdinal, colCode), new AutoAnswerData(text, flags, alt, null));
        }

        public void putAltSetAutoAnswer(short rowOrdinal, short colCode,
                                        String text, short flags, ArrayList<Question.Alternative> alt, HashSet<Short> altCodeSet) {
            autoAnswerList.put(new AutoAnswerRef(rowOrdinal, colCode), new AutoAnswerData(text, flags, alt, altCodeSet));
        }

        /**
         * Looks in the code set of the row entry, the set built by addRowAutoAnswer.
         */
        public boolean containsAltCode(short rowOrdinal, short altCode) {
            return getRowAltCodeSet(rowOrdinal).contains(altCode);
        }

        /**
         * False when the column code is unknown. Otherwise true only if hiddenItem is given and
         * every row is either hidden or has a confirmed cell (flag 2) in this column. With no rows
         * it returns true.
         */
        public boolean isColumnHidden(Question q, SureFormData.HiddenList.HiddenItem hiddenItem, short colCode) {
            int col = q.getMatrix().indexOfColCode(colCode);
            if (col == -1)
                return false;

            for (int i = 0; i < q.getMatrix().getRowCount(); i++) {
                if (hiddenItem == null
                        || !hiddenItem.isRowHidden(q.getMatrix().getRowOrdinal(i))
                        && getCellFlag(q.getMatrix().getRowOrdinal(i), colCode) != 2)
                    return false;
            }
            return true;
        }

        public boolean isDefaultConfirmed() {
            return getDefaultFlag() == 2;
        }

        public boolean isRowConfirmed(short rowOrdinal) {
            return getRowFlag(rowOrdinal) == 2;
        }

        public boolean isCellConfirmed(short rowOrdinal, short colCode) {
            return getCellFlag(rowOrdinal, colCode) == 2;
        }

        public boolean isDefaultActive() {
            short flag = getDefaultFlag();
            return flag == 1 || flag == 2;
        }

        public boolean isRefActive(AutoAnswerRef autoAnswerRef) {
            short flag = getFlag(autoAnswerRef);
            return flag == 1 || flag == 2;
        }

        public boolean isRowActive(short rowOrdinal) {
            short flag = getRowFlag(rowOrdinal);
            return flag == 1 || flag == 2;
        }

        public boolean isCellActive(short rowOrdinal, short colCode) {
            short flag = getCellFlag(rowOrdinal, colCode);
            return flag == 1 || flag == 2;
        }

        /**
         * For type 13, true only if hiddenItem is given and every column is either hidden or has a
         * confirmed cell in this row. Other types look only at whether the row entry's flag is 2.
         */
        public boolean isRowHidden(Question q, SureFormData.HiddenList.HiddenItem hiddenItem, short rowOrdinal) {
            if (q.isType13()) {
                for (int i = 0; i < q.getMatrix().getColCount(); i++) {
                    if (hiddenItem == null
                            || !hiddenItem.isColumnHidden(q.getMatrix().getColCode(i))
                            && getCellFlag(rowOrdinal, q.getMatrix().getColCode(i)) != 2)
                        return false;
                }
                return true;
            }

            return getRowFlag(rowOrdinal) == 2;
        }

        /**
         * equals compares only the text and the flag, so entries with different alternatives or
         * code sets count as equal.
         */
        private static class AutoAnswerData implements Serializable {
            private static final long serialVersionUID = 1227643342645905393L;

            private String answ;
            private short flag;
            private ArrayList<Question.Alternative> alt;
            private HashSet<Short> altCodeSet;

            public AutoAnswerData(String answ, short flag) {
                this.answ = answ;
                this.flag = flag;
            }

            public AutoAnswerData(String answ, short flag, ArrayList<Question.Alternative> alt, HashSet<Short> altCodeSet) {
                this.answ = answ;
                this.flag = flag;
                this.alt = alt;
                this.altCodeSet = altCodeSet;
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof AutoAnswerData))
                    return false;

                AutoAnswerData obj1 = (AutoAnswerData) obj;
                return (answ.equals(obj1.answ) && flag == obj1.flag);
            }

        }

        /**
         * -1 stands for no row or no column, and equals compares both fields.
         */
        private static class AutoAnswerRef implements Serializable {
            private static final long serialVersionUID = -1222435965548905393L;
            private short rowOrd;
            private short colCode;

            public AutoAnswerRef() {
                rowOrd = -1;
                colCode = -1;
            }

            public AutoAnswerRef(short rowOrd) {
                this.rowOrd = rowOrd;
                this.colCode = -1;
            }

            public AutoAnswerRef(short rowOrd, short colCode) {
                this.rowOrd = rowOrd;
                this.colCode = colCode;
            }

            public short getColCode() {
                return colCode;
            }

            public short getRowOrd() {
                return rowOrd;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (!(obj instanceof AutoAnswerRef))
                    return false;
                AutoAnswerRef other = (AutoAnswerRef) obj;
                return (rowOrd == other.rowOrd && colCode == other.colCode);
            }

            @Override
            public int hashCode() {
                // A sum of the two fields, so row 3 and column 5 give 325439. Swapped pairs such
                // as (1,2) and (2,1) share a hash, and equals tells them apart.
                return (rowOrd + 325431 + colCode);
            }
        }

    }


}
