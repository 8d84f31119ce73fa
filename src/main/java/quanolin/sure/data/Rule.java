package quanolin.sure.data;

import android.util.Log;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FileLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * <p/>
 * Class to represent a rule
 */
public class Rule implements Serializable
    {

    /**
     * Custom serialization version id
     */
    private static final long serialVersionUID = 4210506518486526648L;

    /**
     * List of rule elements
     */
    private ArrayList<RuleElement> elements = new ArrayList<>();

    /**
     * Rule status
     */
    private byte status = 0;

    /**
     * Rule quantity
     */
    private short qty = 0;

    /**
     * Rule message
     */
    private String message = "";

    /**
     * Rule element. Simple or Compound
     */
    public static class RuleElement implements Serializable
        {

        /**
         * Custom serialization version id
         */
        private static final long serialVersionUID = 5521741471973223298L;

        /**
         * Index of the first question
         */
        private short indexItem1;

        /**
         * Index of the second question. -1 if it's a simple element
         */
        private short indexItem2;

        /**
         * Index of matrix row or -1 if all rows or -2 if any row must meet a condition
         */
        private short rowOrd;

        /**
         * Index of matrix column. -1 if all columns or -2 if any column must meet a condition
         */
        private short colCode;

        /**
         * Description of the condition (1 - less than, 2 - more than,
         * 3 - less or equal, 4 - more or equal, 5 - equal, 6 - not equal,
         * 7 - open parentheses, 8 - closed parentheses, 9 - or, 10 - no answer,
         * 11 - with answer, 12 - no answer for any, 13 - with answer for any,
         * 14 - in code list, 15 - not in code list)
         */
        private byte operator;

        /**
         * Reference value
         */
        private float value;

        /**
         * Qty of values for IN operator
         */
        private short valueQty;

        /**
         * List of short values for IN/NOT IN operator
         */
        private ArrayList<Short> values = new ArrayList<Short>();

        /**
         * Set indexItem1
         *
         * @param indexItem1 index value
         */
        public void setIndexItem1(short indexItem1)
            {
            this.indexItem1 = indexItem1;
            }

        /**
         * get first question index
         *
         * @return first question index
         */
        public short getIndexItem1()
            {
            return indexItem1;
            }

        /**
         * Set indexItem2
         *
         * @param indexItem2 index value
         */
        public void setIndexItem2(short indexItem2)
            {
            this.indexItem2 = indexItem2;
            }

        /**
         * get second question index
         *
         * @return second question index
         */
        public short getIndexItem2()
            {
            return indexItem2;
            }

        /**
         * Set matrix row ord value
         *
         * @param rowOrd row ordinal
         */
        public void setRowOrd(short rowOrd)
            {
            this.rowOrd = rowOrd;
            }

        /**
         * Set matrix column code value
         *
         * @param colCode matrix column code
         */
        public void setColCode(short colCode)
            {
            this.colCode = colCode;
            }

        /**
         * Set operator
         *
         * @param operator operator character
         */
        public void setOperator(byte operator)
            {
            this.operator = operator;
            }

        /**
         * Set value
         *
         * @param value value char
         */
        public void setValue(float value)
            {
            this.value = value;
            }

        /**
         * Answers with IN/NOT IN operator
         *
         * @param value short value
         */
        public void setValueQty(short value)
            {
            // This is the expected number of codes in values. A shorter list is logged when the
            // element is checked.
            this.valueQty = value;
            }

        /**
         * Add value to list
         *
         * @param value short value
         */
        public void addValue(Short value)
            {
            this.values.add(value);
            }

        /**
         * Compare string representation of float value or
         * integer string (for column type 5) with value
         * and return true, if condition is met
         *
         * @param op operator case
         * @return true, if condition is met
         */
        private boolean compareCell(Question.Matrix matrix, int col, String sCell, byte op)
            {
            // Only column types 5 and 6 hold numbers. Cells of any other type never meet a
            // comparison.
            if ((matrix.getColType(col) != 6) && (matrix.getColType(col) != 5))
                return false;
            // An empty cell never meets a comparison, "not equal" included.
            if ((sCell == null) || (sCell.length() == 0))
                return false;
            try
                {
                // Type 5 cells are parsed as int, so a decimal such as "2.5" in that column fails
                // to parse and gives false.
                float v = 0;
                // Read float value of the cell
                if (matrix.getColType(col) == 5)
                    v = Integer.parseInt(sCell);
                else
                    v = Float.parseFloat(sCell);
                return compareValue(v, op);
                } catch (NumberFormatException e)
                {
                return false;
                }
            }

        /**
         * compare row or column or the whole matrix with float value
         *
         * @param data SureFormData
         * @return true, if condition is met
         */
        private boolean compareMatrixRow(SureFormData data, byte op)
            {
            Question.Matrix matrix = data.getTemplate().getQuestion(indexItem1).getMatrix();
            // rowOrd is a row ordinal mapped through indexOfRow. The values -1 (all rows) and -2
            // (any row) are kept as they are and select the loop mode below.
            int row = rowOrd;
            if (rowOrd >= 0)
                row = matrix.indexOfRow(rowOrd);
            int col = colCode;
            // A colCode of -1 or -2 stays negative and is rejected next, so numeric comparisons
            // need one specific column.
            if (colCode >= 0)
                col = matrix.indexOfColCode(colCode);
            String[] p = data.getAnswer(indexItem1).getMatrixAnsw();
            if (col < 0)
                return false;
            if ((matrix.getColType(col) != 6) && (matrix.getColType(col) != 5))
                return false;
            // A single row beyond the stored answers fails. For -1 and -2 this test always passes.
            if (row >= p.length)
                return false;
            // With "all rows" and no stored rows, the loop never runs and the condition holds
            // vacuously.
            boolean result = (row == -1); // true if all rows are in condition
            int startIndex = row;
            if (startIndex < 0)
                startIndex = 0;
            // A single row returns after its first pass. "Any" returns true at the first matching
            // row, and "all" returns false at the first failing row.
            for (int i = startIndex; i < p.length; i++)
                {
                // Null rows are replaced by "" in the answer array itself, so the check writes
                // into the form's stored answer.
                if (p[i] == null)
                    p[i] = "";
                // A row answer is one string of cells separated by spaces, and col indexes into
                // that split. A row with fewer cells fails the condition.
                String[] sCells = Sure.splitString(p[i], " ");
                boolean goodCell = false;
                if (sCells.length > col)
                    {
                    try
                        {
                        float v = 0;
                        // Read float value of the cell
                        if (matrix.getColType(col) == 5)
                            v = Integer.parseInt(sCells[col]);
                        else
                            v = Float.parseFloat(sCells[col]);
                        goodCell = compareValue(v, op);
                        } catch (NumberFormatException e)
                        {
                        goodCell = false;
                        }
                    }
                // If row is not all
                if (rowOrd != -1)
                    // If any
                    if (rowOrd == -2)
                        {
                        if (goodCell)
                            return true;
                        } else
                        // If single
                        return goodCell;
                else
                    // If all
                    if (!goodCell)
                    return false;
                }
            return result;
            }

        /**
         * Check a single matrix cell against the condition
         *
         * @param matrixAnswers matrix and its answers
         * @return true, if condition is met
         */
        boolean checkAnswers(MatrixAnswers matrixAnswers)
            {
            // This path handles one column and one row only. A colCode below zero or rowOrd -1/-2
            // gives false.
            if (colCode < 0) return false;
            int row = rowOrd;
            if (rowOrd >= 0)
                row = matrixAnswers.matrix.indexOfRow(rowOrd);
            // No any or all
            if (row != -1 && row != -2)
                {
                int col = matrixAnswers.matrix.indexOfColCode(colCode); // Get columns index by colCode
                // answers is indexed [row][col] by the positions resolved from the row ordinal and
                // column code.
                String s = matrixAnswers.answers[row][col];
                switch (operator)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Codes 1 to 6 compare the cell as a number.
                        return compareCell(matrixAnswers.matrix, col, s, operator);
                    case 7:
                    case 8:
                    case 9:
                        break;
                    case 10:
                    case 12:
                        return ((matrixAnswers.answers[row][col] == null) || (matrixAnswers.answers[row][col].length() == 0));
                    case 11:
                    case 13:
                        return (matrixAnswers.answers[row][col] != null) && (matrixAnswers.answers[row][col].length() > 0);
                    case 14:    //Check if IN (multiselect column has a common code)
                    case 15:    //Check if NOT IN
                        // IN and NOT IN need at least one listed code.
                        if (valueQty <= 0) return false;
                        if ((matrixAnswers.matrix.getColType(col) != 3) &&
                                (matrixAnswers.matrix.getColType(col) != 2) &&
                                (matrixAnswers.matrix.getColType(col) != 0))
                            return false;
                        // In type 0 columns an empty cell is read as code "0" before parsing.
                        if ((matrixAnswers.matrix.getColType(col) == 0) && ((s == null) || (s.length() == 0)))
                            s = "0";
                        ArrayList<Short> codeList = Answer.parseCodes(matrixAnswers.matrix, col, s);
                        return hasCommon(values, codeList);
                    } // switch
                } // if
            return false;
            }

        /**
         * Check the element against the form
         *
         * @param currForm form for rule verifying
         * @return true, if any condition is met
         */
        boolean check(SureFormData currForm)
            {
            // Each check returns false unless the operator code is its own (checkNoAnswer and
            // checkWithAnswer also take 12 and 13 on a single question), so only the checks for
            // this element's operator can be true. Bracket and OR codes (7 to 9) give false here.
            boolean a = checkEquals(currForm);
            boolean b = checkGreater(currForm);
            boolean c = checkGreaterEq(currForm);
            boolean d = checkIn(currForm);
            boolean e = checkNoAnswer(currForm);
            boolean f = checkNoAnswerSome(currForm);
            boolean g = checkLess(currForm);
            boolean h = checkLessEq(currForm);
            boolean i = checkNotEqual(currForm);
            boolean j = checkNotIn(currForm);
            boolean k = checkWithAnswer(currForm);
            boolean l = checkWithAnswerSome(currForm);
            return a || b || c || d || e || f || g || h || i || j || k || l;
            }

        // Compare imported parameter with condition vector.
        private boolean checkEquals(SureFormData currForm)
            {
            if (!((operator == 5) && hasIndexItem1()))
                return false;
            try
                {
                // Equality is exact float equality. An int answer of 3 matches a value of 3.0, but
                // a float answer matches only the identical float.
                if (isNumberQuestion(currForm))
                    return isEqualValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                return false;
                } catch (Exception e)
                {
                return false;
                }
            }

        /**
         * Compare imported parameter with condition vector.
         *
         * @param currForm form for rule verifying
         * @return Returns 'true' if all conditions are met.
         */
        private boolean checkGreater(SureFormData currForm)
            {
            if (!((operator == 2) && hasIndexItem1()))
                return false;
            try
                {
                if (isNumberQuestion(currForm))
                    return isGreaterThanValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                return false;
                } catch (Exception e)
                {
                return false;
                }
            }

        /**
         * Compare imported parameter with condition vector.
         *
         * @param currForm form for rule verifying
         * @return Returns 'true' if all conditions are met.
         */
        private boolean checkGreaterEq(SureFormData currForm)
            {
            if (!((operator == 4) && hasIndexItem1()))
                return false;
            try
                {
                if (isNumberQuestion(currForm))
                    return isAtLeastValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                return false;
                } catch (Exception e)
                {
                return false;
                }
            }

        /**
         * Check if the answer codes share any code with the rule values
         *
         * @return true if the answer contains one of the rule values
         */
        private boolean checkIn(SureFormData currForm)
            {
            if (!((operator == 14) && hasIndexItem1()))
                return false;
            // Without listed codes, IN is never met. If fewer codes were added than valueQty, the
            // next check only logs it and evaluation goes on.
            if (valueQty <= 0)
                return false; // Check this event before exception
            if (values.size() < valueQty)
                FileLogger.logError("Rule", "checkIn error: Lost values to verify");
            try
                {
                // Question types 2 and 20 and above are never checked against codes.
                if (isUnsupportedType(currForm))
                    return false;
                else if (isMatrixQuestion(currForm))
                    {
                    // In a matrix, IN needs one specific column.
                    if (colCode < 0)
                        return false;
                    Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                    String[] thisRow = currForm.getAnswer(indexItem1).getMatrixAnsw();
                    int row = rowOrd;
                    if (rowOrd >= 0)
                        row = currFormMatrix.indexOfRow(rowOrd);
                    int col = currFormMatrix.indexOfColCode(colCode);
                    if ((currFormMatrix.getColType(col) != 3) && (currFormMatrix.getColType(col) != 2)
                            && (currFormMatrix.getColType(col) != 0))
                        return false;
                    // In type 0 columns, rows beyond the stored answers are still checked, and
                    // their empty cell reads as code "0". For other column types such a single row
                    // fails.
                    if ((row >= thisRow.length) && (currFormMatrix.getColType(col) != 0))
                        return false;
                    boolean totalResult = (row == -1); // true if all rows are in condition
                    int startIndex = row;
                    if (startIndex < 0)
                        startIndex = 0;
                    // The loop runs to the template's row count, not the stored row count, so rows
                    // never answered take part as empty.
                    for (int i = startIndex; i < currFormMatrix.getRowCount(); i++)
                        {
                        // Rows without stored answer count as empty
                        String rowText = "";
                        if (i < thisRow.length)
                            {
                            if (thisRow[i] == null)
                                thisRow[i] = "";
                            rowText = thisRow[i];
                            }
                        boolean goodCell = false;
                        String sMatrixCell = "";
                        String[] sCells = Sure.splitString(rowText, " ");
                        if (sCells.length > col)
                            sMatrixCell = sCells[col];
                        // An empty cell in a type 2 or 3 column leaves goodCell false, so it never
                        // matches IN.
                        if ((sMatrixCell.length() != 0) || (currFormMatrix.getColType(col) == 0))
                            {
                            // Parse codes of the cell
                            if ((sMatrixCell.length() == 0) && (currFormMatrix.getColType(col) == 0))
                                sMatrixCell = "0";
                            ArrayList<Short> cellCodeList = Answer.parseCodes(currFormMatrix, col, sMatrixCell);
                            if (cellCodeList.size() != 0)
                                goodCell = hasCommon(values, cellCodeList); // true if the cell has one of the values
                            } // if (cell not empty)
                        // If row is not all
                        if (rowOrd != -1)
                            // If any
                            if (rowOrd == -2)
                                {
                                if (goodCell)
                                    return true;
                                } else
                                // If single
                                return goodCell;
                        else
                            // If all
                            if (!goodCell)
                            return false;
                        } // for
                    return totalResult;
                    } else if (isTextQuestion(currForm))
                    {
                    Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                    // Text questions carry one parsed code list per row, and an empty list never
                    // matches.
                    ArrayList<ArrayList<Short>> fullMatrix = currForm.getAnswer(indexItem1).getMatrixCodeLists(currFormMatrix);
                    int row = rowOrd;
                    if (rowOrd >= 0)
                        row = currFormMatrix.indexOfRow(rowOrd);
                    boolean totalResult = (row == -1); // true if all rows are in condition
                    int startIndex = row;
                    if (startIndex < 0)
                        startIndex = 0;
                    for (int i = startIndex; i < currFormMatrix.getRowCount(); i++)
                        {
                        boolean goodCell = false;
                        if (fullMatrix.get(i).size() != 0)
                            goodCell = hasCommon(values, fullMatrix.get(i));
                        if (rowOrd != -1)
                            if (rowOrd == -2)
                                {
                                if (goodCell)
                                    return true;
                                } else
                                return goodCell;
                        else
                            {
                            if (!goodCell)
                                return false;
                            }
                        }
                    return totalResult;
                    } else if (!isNumberQuestion(currForm))
                    // if (no matrix, no text and no number question)
                    {
                    ArrayList<Short> codeList = currForm.getAnswer(indexItem1).getAltCodes();
                    // A question with no selected codes never meets IN.
                    if ((codeList != null) && (codeList.size() != 0))
                        return hasCommon(values, codeList);
                    }
                // A number question never meets IN.
                return false;
                } catch (Exception alt)
                {
                // Any exception while reading the form means the condition is not met.
                return false;
                }
            }

        /**
         * Check if both lists contain one or more the same element
         *
         * @param listA
         * @param listB
         * @return true if both lists contain one or more the same element
         */
        private boolean hasCommon(ArrayList<Short> listA, ArrayList<Short> listB)
            {
            // True when the lists share at least one code. An empty list on either side gives
            // false.
            return !Collections.disjoint(listA, listB);
            }

        private boolean checkNoAnswer(SureFormData currForm)
            {
            // Operator 12 on a single question is checked here too, as checkNoAnswerSome hands it on.
            if (operator != 10 && (operator != 12 || hasRange()))
                return false;
            if (hasRange())
                try
                    {
                    // Range checks cover indexItem1 up to but not including indexItem2. For
                    // example, indexItem1 3 and indexItem2 5 checks questions 3 and 4. Here every
                    // question in the range must be unanswered. A text or matrix question counts
                    // as unanswered only when its whole matrix is empty.
                    for (int i = (int) indexItem1; i < indexItem2; i++)
                        {
                        if (isTextQuestionAt(currForm, i) || isMatrixQuestionAt(currForm, i))
                            {
                            if (!currForm.getAnswer(i).isMatrixEmpty())
                                return false;
                            } else if (!currForm.getAnswer(i).isUnfilled())
                            return false;
                        }
                    return true;
                    } catch (Exception e)
                    {
                    return false;
                    }
            else if (hasIndexItem1())
                try
                    {
                    if (isMatrixQuestion(currForm))
                        {
                        Question.Matrix matrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                        // Get row index
                        int row = rowOrd;
                        if (rowOrd >= 0)
                            row = matrix.indexOfRow(rowOrd);
                        // Get col index
                        int col = colCode;
                        if (colCode >= 0)
                            col = matrix.indexOfColCode(colCode);
                        // "All rows" and "all columns" together reduce to the whole-matrix
                        // emptiness test.
                        if ((row == -1) && (col == -1)) // If all rows and all columns
                            return currForm.getAnswer(indexItem1).isMatrixEmpty();
                        String[] p = currForm.getAnswer(indexItem1).getMatrixAnsw();
                        // A row that was never stored counts as unanswered.
                        if (row >= p.length) // If checked row not exists
                            return true;
                        boolean result = (row == -1); // true if all rows are in condition
                        int startIndex = row;
                        if (startIndex < 0)
                            startIndex = 0;
                        for (int i = startIndex; i < p.length; i++)
                            {
                            boolean goodCell = true;
                            if (p[i] == null)
                                p[i] = "";
                            String[] sCells = Sure.splitString(p[i], " ");
                            // For a specific column past the end of the row's cells, goodCell
                            // stays true, so a missing cell counts as empty. With -1, goodCell
                            // starts true and fails at the first filled cell. With -2, it starts
                            // false and succeeds at the first empty one.
                            if ((col < 0) || (col < sCells.length))
                                {
                                // true if all columns must be empty
                                goodCell = (col == -1);
                                int startColIndex = col;
                                if (startColIndex < 0)
                                    startColIndex = 0;
                                for (int j = startColIndex; j < sCells.length; j++)
                                    {
                                    // A cell of only whitespace counts as empty.
                                    boolean emptyCell = (sCells[j].trim().length() == 0);
                                    // If checking any column and found empty cell
                                    if ((col == -2) && emptyCell)
                                        {
                                        goodCell = true;
                                        break;
                                        }
                                    // If checking all columns and found not-empty cell
                                    if ((col == -1) && !emptyCell)
                                        {
                                        goodCell = false;
                                        break;
                                        }
                                    if (col >= 0)
                                        {
                                        goodCell = emptyCell;
                                        break;
                                        }
                                    }
                                }
                            // If row is not all
                            if (rowOrd != -1)
                                // If any
                                if (rowOrd == -2)
                                    {
                                    if (goodCell)
                                        return true;
                                    } else
                                    // If single
                                    return goodCell;
                            else
                                // If all
                                if (!goodCell)
                                return false;
                            }
                        return result;
                        } else if (isTextQuestion(currForm))
                        {
                        Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                        // Get row index
                        int row = rowOrd;
                        if (rowOrd >= 0)
                            row = currFormMatrix.indexOfRow(rowOrd);
                        String[] allRows = currForm.getAnswer(indexItem1).getMatrixAnsw();
                        // For text questions, -1 tests the whole matrix, -2 passes on any blank
                        // stored row, and a single row tests only that row.
                        if (row == -1)
                            return currForm.getAnswer(indexItem1).isMatrixEmpty();
                        // A text row that was never stored counts as unanswered.
                        if (row >= allRows.length)
                            return true;
                        int startIndex = row;
                        if (startIndex == -2)
                            startIndex = 0;
                        for (int i = startIndex; i < allRows.length; i++)
                            {
                            if ((allRows[i] == null) || (allRows[i].trim().equals("")))
                                return true;
                            if (row >= 0) // If not 'any' or 'all'
                                break;
                            }
                        return false;
                        }
                    // Questions that are neither matrix nor text use their own unfilled flag.
                    return currForm.getAnswer(indexItem1).isUnfilled();
                    } catch (Exception e)
                    {
                    return false;
                    }
            return false;
            }

        private boolean checkNoAnswerSome(SureFormData currForm)
            {
            if (operator != 12)
                return false;
            if (hasRange())
                {
                try
                    {
                    // Met as soon as one question in the range is unanswered. The upper bound is
                    // exclusive, as in checkNoAnswer.
                    for (int i = (int) indexItem1; i < indexItem2; i++)
                        {
                        if (isTextQuestionAt(currForm, i) || isMatrixQuestionAt(currForm, i))
                            {
                            if (currForm.getAnswer(i).isMatrixEmpty())
                                return true;
                            } else if (currForm.getAnswer(i).isUnfilled())
                            return true;
                        }
                    return false;
                    } catch (Exception e)
                    {
                    return false;
                    }
                } else if (hasIndexItem1())
                {
                return checkNoAnswer(currForm);
                }
            return false;
            }

        private boolean checkLess(SureFormData currForm)
            {
            if (!((operator == 1) && hasIndexItem1()))
                return false;
            try
                {
                // As in the other checks, any exception gives false.
                if (isNumberQuestion(currForm))
                    return isLessThanValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                } catch (Exception e)
                {
                }
            return false;
            }

        /**
         * Compare imported parameter with condition vector.
         *
         * @param currForm form for rule verifying
         * @return Returns 'true' if all conditions are met.
         */
        private boolean checkLessEq(SureFormData currForm)
            {
            if (!((operator == 3) && hasIndexItem1()))
                return false;
            try
                {
                if (isNumberQuestion(currForm))
                    return isAtMostValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                } catch (Exception e)
                {
                }
            return false;
            }

        private boolean checkNotEqual(SureFormData currForm)
            {
            if (!((operator == 6) && hasIndexItem1()))
                return false;
            try
                {
                if (isNumberQuestion(currForm))
                    return isNotEqualValue(readValue(currForm));
                else if (isMatrixQuestion(currForm))
                    return compareMatrixRow(currForm, operator);
                return false;
                } catch (Exception e)
                {
                return false;
                }
            }

        private boolean checkNotIn(SureFormData currForm)
            {
            if (!((operator == 15) && hasIndexItem1()))
                return false;
            if (valueQty <= 0)
                return false; // Check this event before exception
            if (values.size() < valueQty)
                FileLogger.logError("Rule", "checkIn error: Lost values to verify");
            try
                {
                if (isUnsupportedType(currForm))
                    return false;
                else if (isMatrixQuestion(currForm))
                    {
                    if (colCode < 0)
                        return false;
                    Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                    String[] thisRow = currForm.getAnswer(indexItem1).getMatrixAnsw();
                    // Get row index
                    int row = rowOrd;
                    if (rowOrd >= 0)
                        row = currFormMatrix.indexOfRow(rowOrd);
                    // Get col index
                    int col = currFormMatrix.indexOfColCode(colCode);
                    if ((currFormMatrix.getColType(col) != 3) && (currFormMatrix.getColType(col) != 2)
                            && (currFormMatrix.getColType(col) != 0))
                        return false;
                    // Same row rules as IN: only type 0 columns look past the stored rows.
                    if ((row >= thisRow.length) && (currFormMatrix.getColType(col) != 0))
                        return false;
                    boolean totalResult = (row == -1); // true if all rows are in condition
                    // Parse parent question cells
                    int startIndex = row;
                    if (startIndex < 0)
                        startIndex = 0;
                    // Rows never answered take part as empty, and empty cells meet NOT IN.
                    for (int i = startIndex; i < currFormMatrix.getRowCount(); i++)
                        {
                        // Rows without stored answer count as empty
                        String rowText = "";
                        if (i < thisRow.length)
                            {
                            if (thisRow[i] == null)
                                thisRow[i] = "";
                            rowText = thisRow[i];
                            }
                        boolean goodCell = false;
                        String sMatrixCell = "";
                        String[] sCells = Sure.splitString(rowText, " ");
                        if (sCells.length > col)
                            sMatrixCell = sCells[col];
                        // An empty cell in a type 2 or 3 column meets NOT IN. In a type 0 column
                        // it reads as "0" and is checked like any other code.
                        if ((sMatrixCell.length() == 0) && (currFormMatrix.getColType(col) != 0))
                            goodCell = true;
                        else
                            {
                            // Parse codes of the cell
                            if ((sMatrixCell.length() == 0) && (currFormMatrix.getColType(col) == 0))
                                sMatrixCell = "0";
                            // A cell whose parsing yields no codes also meets NOT IN.
                            ArrayList<Short> cellCodeList = Answer.parseCodes(currFormMatrix, col, sMatrixCell);
                            // If empty
                            if (cellCodeList.size() == 0)
                                goodCell = true;
                                // If not empty
                            else
                                goodCell = !hasCommon(values, cellCodeList); // true if the cell has none of the values
                            } // if (cell not empty)
                        // If row is not all
                        if (rowOrd != -1)
                            // If any
                            if (rowOrd == -2)
                                {
                                if (goodCell)
                                    return true;
                                } else
                                // If single
                                return goodCell;
                        else
                            // If all
                            if (!goodCell)
                            return false;
                        }
                    return totalResult;
                    } else if (isTextQuestion(currForm))
                    {
                    Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                    ArrayList<ArrayList<Short>> fullMatrix = currForm.getAnswer(indexItem1).getMatrixCodeLists(currFormMatrix);
                    // Get row index
                    int row = rowOrd;
                    if (rowOrd >= 0)
                        row = currFormMatrix.indexOfRow(rowOrd);
                    // For all rows:
                    boolean totalResult = (row == -1); // true if all rows are in condition
                    int startIndex = row;
                    if (startIndex < 0)
                        startIndex = 0;
                    for (int i = startIndex; i < currFormMatrix.getRowCount(); i++)
                        {
                        // A row with an empty code list meets NOT IN.
                        boolean goodCell = false;
                        // If empty
                        if (fullMatrix.get(i).size() == 0)
                            goodCell = true;
                            // If not empty
                        else
                            goodCell = !hasCommon(values, fullMatrix.get(i)); // true if the cell has none of the values
                        // If row is not all
                        if (rowOrd != -1)
                            // If any
                            if (rowOrd == -2)
                                {
                                if (goodCell)
                                    return true;
                                } else
                                // If single
                                return goodCell;
                        else
                            // If all
                            if (!goodCell)
                            return false;
                        }
                    return totalResult;
                    } else if (!isNumberQuestion(currForm))
                    // if (no matrix, no text and no number question)
                    {
                    // A question with no selected codes meets NOT IN.
                    ArrayList<Short> codeList = currForm.getAnswer(indexItem1).getAltCodes();
                    if ((codeList != null) && (codeList.size() != 0))
                        return !hasCommon(values, codeList);
                    else
                        return true;
                    }
                return false;
                } catch (Exception alt)
                {
                return false;
                }
            }

        private boolean checkWithAnswer(SureFormData currForm)
            {
            // Operator 13 on a single question is checked here too, as checkWithAnswerSome hands it on.
            if (operator != 11 && (operator != 13 || hasRange()))
                return false;
            if (hasRange())
                {
                try
                    {
                    // Every question from indexItem1 up to, but not including, indexItem2 must be
                    // answered. A text or matrix question counts as answered when its matrix is
                    // not empty.
                    for (int i = (int) indexItem1; i < indexItem2; i++)
                        {
                        if (isTextQuestionAt(currForm, i) || isMatrixQuestionAt(currForm, i))
                            {
                            if (currForm.getAnswer(i).isMatrixEmpty())
                                return false;
                            } else if (currForm.getAnswer(i).isUnfilled())
                            return false;
                        }
                    return true;
                    } catch (Exception e)
                    {
                    return false;
                    }
                } else if (hasIndexItem1())
                {
                try
                    {
                    if (isMatrixQuestion(currForm))
                        {
                        Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                        // Get row index
                        int row = rowOrd;
                        if (rowOrd >= 0)
                            row = currFormMatrix.indexOfRow(rowOrd);
                        // Get col index
                        int col = colCode;
                        if (colCode >= 0)
                            col = currFormMatrix.indexOfColCode(colCode);
                        // "All rows" and "all columns" together only need some answer anywhere in
                        // the matrix.
                        if ((row == -1) && (col == -1)) // If all rows and all columns
                            return !currForm.getAnswer(indexItem1).isMatrixEmpty();
                        String[] p = currForm.getAnswer(indexItem1).getMatrixAnsw();
                        // A row that was never stored is unanswered, so the condition fails.
                        if (row >= p.length) // If checked row not exists
                            return false;
                        boolean result = (row == -1); // true if all rows are in condition
                        // Parse parent question row cell
                        int startIndex = row;
                        if (startIndex < 0)
                            startIndex = 0;
                        for (int i = startIndex; i < p.length; i++)
                            {
                            boolean goodCell = false;
                            if (p[i] == null)
                                p[i] = "";
                            String[] sCells = Sure.splitString(p[i], " ");
                            // For a specific column past the end of the row's cells, goodCell
                            // stays false, so a missing cell counts as unanswered. With -1, every
                            // cell from the first must be filled. With -2, one filled cell is
                            // enough.
                            if ((col < 0) || (col < sCells.length))
                                {
                                // true if all columns must be filled
                                goodCell = (col == -1);
                                int startColIndex = col;
                                if (startColIndex < 0)
                                    startColIndex = 0;
                                for (int j = startColIndex; j < sCells.length; j++)
                                    {
                                    // A cell of only whitespace counts as unanswered.
                                    boolean filledCell = (sCells[j].trim().length() != 0);
                                    // If checking any column and found not-empty cell
                                    if ((col == -2) && filledCell)
                                        {
                                        goodCell = true;
                                        break;
                                        }
                                    // If checking all columns and found empty cell
                                    if ((col == -1) && !filledCell)
                                        {
                                        goodCell = false;
                                        break;
                                        }
                                    if (col >= 0)
                                        {
                                        goodCell = filledCell;
                                        break;
                                        }
                                    }
                                }
                            // If row is not all
                            if (rowOrd != -1)
                                // If any
                                if (rowOrd == -2)
                                    {
                                    if (goodCell)
                                        return true;
                                    } else
                                    // If single
                                    return goodCell;
                            else
                                // If all
                                if (!goodCell)
                                return false;
                            }
                        return result;
                        } else if (isTextQuestion(currForm))
                        {
                        Question.Matrix currFormMatrix = currForm.getTemplate().getQuestion(indexItem1).getMatrix();
                        // Get row index
                        int row = rowOrd;
                        if (rowOrd >= 0)
                            row = currFormMatrix.indexOfRow(rowOrd);
                        String[] allRows = currForm.getAnswer(indexItem1).getMatrixAnsw();
                        // For text questions, "any row" only needs the matrix to be non-empty.
                        // "All rows" needs every stored row to be non-blank. Rows beyond the
                        // stored array are not checked.
                        if (row == -2) // if 'any'
                            return !currForm.getAnswer(indexItem1).isMatrixEmpty();
                        if (row >= allRows.length)
                            return false;
                        int startIndex = row;
                        if (startIndex == -1)
                            startIndex = 0;
                        for (int i = startIndex; i < allRows.length; i++)
                            {
                            // If found empty row
                            if ((allRows[i] == null) || (allRows[i].trim().equals("")))
                                return false;
                            if (row >= 0) // If not 'any' or 'all'
                                break;
                            }
                        return true;
                        }
                    // Questions that are neither matrix nor text use their own unfilled flag.
                    return !currForm.getAnswer(indexItem1).isUnfilled();
                    } catch (Exception e)
                    {
                    return false;
                    }
                }
            return false;
            }

        private boolean checkWithAnswerSome(SureFormData currForm)
            {
            if (operator != 13)
                return false;
            if (hasRange())
                {
                try
                    {
                    // Met as soon as one question in the range is answered. The upper bound is
                    // exclusive.
                    for (int i = (int) indexItem1; i < indexItem2; i++)
                        {
                        if (isTextQuestionAt(currForm, i) || isMatrixQuestionAt(currForm, i))
                            {
                            if (!currForm.getAnswer(i).isMatrixEmpty())
                                return true;
                            } else if (!currForm.getAnswer(i).isUnfilled())
                            return true;
                        }
                    return false;
                    } catch (Exception e)
                    {
                    return false;
                    }
                } else if (hasIndexItem1())
                {
                return checkWithAnswer(currForm);
                }
            return false;
            }

        /**
         * check if float value is less than condition vector.
         */
        private boolean isLessThanValue(float askedValue)
            {
            return (askedValue < value);
            }

        /**
         * check if float value is greator than condition vector.
         */
        private boolean isGreaterThanValue(float askedValue)
            {
            return (askedValue > value);
            }

        /**
         * check if float value is les or equal than condition vector.
         */
        private boolean isAtMostValue(float askedValue)
            {
            return (askedValue <= value);
            }

        /**
         * check if float value is greator or equal than condition vector.
         */
        private boolean isAtLeastValue(float askedValue)
            {
            return (askedValue >= value);
            }

        /**
         * check if float value is equal to condition vector.
         */
        private boolean isEqualValue(float askedValue)
            {
            return (askedValue == value);
            }

        /**
         * check if float value is not equal to condition vector.
         */
        private boolean isNotEqualValue(float askedValue)
            {
            return (askedValue != value);
            }

        /**
         * imported parameter compared with condition vector depending on the case.
         *
         * @param askedValue imported parameter
         */
        private boolean compareValue(float askedValue, int op)
            {
            // The op codes match the operator field, codes 1 to 6. Any other code never meets a
            // comparison.
            switch (op)
                {
                case 1:
                    return isLessThanValue(askedValue);
                case 2:
                    return isGreaterThanValue(askedValue);
                case 3:
                    return isAtMostValue(askedValue);
                case 4:
                    return isAtLeastValue(askedValue);
                case 5:
                    return isEqualValue(askedValue);
                case 6:
                    return isNotEqualValue(askedValue);
                default:
                    return false;
                }
            }

        /**
         * Indicates whether there are two elements in the item
         *
         * @return true, if there are two elements in the item and false if it's a simple element
         */
        private boolean hasRange()
            {
            // A range needs both indexes set. A simple element has indexItem2 -1.
            return hasIndexItem1() && hasIndexItem2();
            }

        /**
         * Indicates whether there is first element in the item
         *
         * @return true, if the first index is set
         */
        private boolean hasIndexItem1()
            {
            // Index 0 is a valid question. Only -1 and below mean unset.
            return indexItem1 > -1;
            }

        /**
         * Indicates whether there is second element in the item
         *
         * @return true, if the second index is set
         */
        private boolean hasIndexItem2()
            {
            return indexItem2 > -1;
            }

        private boolean isMatrixQuestionAt(SureFormData currForm, int index)
            {
            byte type = currForm.getTemplate().getQuestion(index).getType();
            return (type == 13);
            }

        /**
         * Indicates if question is of text type
         *
         * @param currForm Current SureFormData object to check type of
         * @return Truth value. True if a question has text type
         */
        private boolean isTextQuestion(SureFormData currForm)
            {
            byte qType = currForm.getTemplate().getQuestion(indexItem1).getType();
            // Types 9 and 10 are handled as text and still read their answer as rows of a matrix.
            return (qType == 9) || (qType == 10);
            }

        /**
         * Indicates if question is of text type
         *
         * @param currForm Current SureFormData object to check type of
         * @return Truth value. True if a question has text type
         */
        private boolean isTextQuestionAt(SureFormData currForm, int index)
            {
            byte qType = currForm.getTemplate().getQuestion(index).getType();
            return (qType == 9) || (qType == 10);
            }

        /**
         * Indicated if question is of matrix type
         *
         * @param currForm current form
         * @return Truth value. True if a question has matrix type
         */
        private boolean isMatrixQuestion(SureFormData currForm)
            {
            byte qType = currForm.getTemplate().getQuestion(indexItem1).getType();
            // Type 13 is the matrix type with typed columns.
            return qType == 13;
            }

        /**
         * Indicates if value of question came from number-type question
         *
         * @param currForm Current SureFormData object to check type of
         * @return Truth value. True if value came from a question of number type
         */
        private boolean isNumberQuestion(SureFormData currForm)
            {
            byte qType = currForm.getTemplate().getQuestion(indexItem1).getType();
            // Only types 6 and 3 are compared as plain numbers.
            return (qType == 6) || (qType == 3);
            }

        /**
         * Returns value as number type of true type
         *
         * @param currForm
         * @return Value
         */
        private float readValue(SureFormData currForm)
            {
            // Type 3 answers are read as float. Other number answers (type 6) are read as int and
            // widened to float.
            if (currForm.getTemplate().getQuestion(indexItem1).getType() == 3)
                return currForm.getAnswer(indexItem1).getFloatAnsw();
            else
                return currForm.getAnswer(indexItem1).getIntAnsw();
            }

        /**
         * Indicates if the question type can't be checked for code lists.
         *
         * @return Truth value. True if the type is not supported.
         */
        private boolean isUnsupportedType(SureFormData currForm)
            {
            byte qType = currForm.getTemplate().getQuestion(indexItem1).getType();
            return (qType == 2) || (qType >= 20);
            }

        /**
         * Indicates if the element is an opening bracket
         *
         * @return true, if the operator is an opening bracket
         */
        private boolean isOpenBracket()
            {
            return operator == 7;
            }

        /**
         * Indicates if the element is a closing bracket
         *
         * @return true, if the operator is a closing bracket
         */
        private boolean isCloseBracket()
            {
            return operator == 8;
            }

        /**
         * Indicates if the element is an 'or' operator
         *
         * @return true, if the operator is 'or'
         */
        private boolean isOrOperator()
            {
            return operator == 9;
            }

        /**
         * @return String value
         */
        private String valuesText(){
        	// Joins the codes with commas and gives "" for an empty list.
        	String strich="";
            if (values != null)
                for (int i = 0; i < values.size(); i++)
                    {
                    if (i > 0) 
                    	strich+=",";
                    strich+=String.valueOf(values.get(i));
                    }
        	return strich;
        }
        
        public String toText()
            {
            String range = "";
            // Indexes are shown one-based. A range is shown only when indexItem2 is set. For
            // example, indexItem1 2 and indexItem2 5 give "#3-#6".
            if ((indexItem2 + 1) != 0)
                range = "-#" + (indexItem2 + 1);
            String part = "" + (indexItem1 + 1);
            // Row and column are shown only for single-question elements, and 0 is omitted. The
            // row is shown as the raw ordinal.
            if ((rowOrd != 0) && (indexItem2 == -1))
                if (rowOrd == -2)
                    part += "@" + Sure.getStringRes(R.string.rule_any_row);
                else if (rowOrd == -1)
                    part += "@" + Sure.getStringRes(R.string.rule_all_rows);
                else
                    part += "@" + rowOrd;
            if ((colCode != 0) && (indexItem2 == -1))
                if (colCode == -2)
                    part += "/" + Sure.getStringRes(R.string.rule_any_column);
                else if (colCode == -1)
                    part += "/" + Sure.getStringRes(R.string.rule_all_columns);
                else
                    part += "/" + colCode;
            // Show whole numbers without fraction
            String valueText;
            // Fractions below 0.05 are dropped, so 4.02 shows as "4" and 4.5 as "4.5".
            if ((value - (int) value) < 0.05)
                valueText = "" + (int) value;
            else
                valueText = "" + value;
            switch (operator)
                {
                case 7:
                    return " (";
                case 8:
                    return ")";
                case 9:
                    return Sure.getStringRes(R.string.or);
                case 2:
                    return " #" + part + " > " + valueText;
                case 4:
                    return " #" + part + " >= " + valueText;
                case 5:
                    return " #" + part + " = " + valueText;
                case 1:
                    return " #" + part + " < " + valueText;
                case 3:
                    return " #" + part + " <= " + valueText;
                case 6:
                    return " #" + part + " <> " + valueText;
                case 10:
                    return " #" + part + range + Sure.getStringRes(R.string.no_answer_);
                case 12:
                    return " #" + part + range + Sure.getStringRes(R.string.no_answer_some);
                case 11:
                    return " #" + part + range + Sure.getStringRes(R.string.with_answer);
                case 13:
                    return " #" + part + range + Sure.getStringRes(R.string.with_answer_some);
                case 14:
                    // IN and NOT IN list their codes in brackets, for example "(3,7,12)".
                    return " #" + part + Sure.getStringRes(R.string.in) + " ("+valuesText()+")";
                case 15:
                    return " #" + part + Sure.getStringRes(R.string.not_in) + " ("+valuesText()+")";
                default:
                    return "";
                }
            }

        @Override
        public String toString()
            {
            try
                {
                // Returns null instead of throwing when toText fails.
                return toText();
                } catch (Exception e)
                {
                return null;
                }
            }

        @Override
        public boolean equals(Object o)
            {
            if (this == o) return true;
            if (!(o instanceof RuleElement)) return false;
            RuleElement len = (RuleElement) o;
            // values is compared as a list, so the same codes in a different order are not equal.
            return indexItem1 == len.indexItem1 && indexItem2 == len.indexItem2 &&
                    rowOrd == len.rowOrd && colCode == len.colCode && operator == len.operator && 
                    value == len.value && valueQty == len.valueQty && values.equals(len.values);
            }

        @Override
        public int hashCode()
            {
            // Sums exactly the fields that equals compares, so equal elements always hash alike.
            // The float part is truncated to int after the additions.
            return (int) (indexItem1 + indexItem2 + 29 + operator + value) + valueQty +
                    values.hashCode() + rowOrd + colCode;
            }
        }

    /**
     * Pairs a matrix with its answers for checkMatrix. Its answers are indexed [row][col] by
     * position, and only checkAnswers reads them.
     */
    private static class MatrixAnswers
        {
        private Question.Matrix matrix;
        private String[][] answers;

        public MatrixAnswers(Question.Matrix matrix, String[][] answers)
            {
            this.matrix = matrix;
            this.answers = answers;
            }
        }

    /**
     * The reduced form of an element during evaluation. Conditions become TRUE or FALSE, brackets
     * become OBR or CBR, and OR stays OR.
     */
    public enum SimpleRuleElement
        {
        FALSE,
        TRUE,
        OBR,
        CBR,
        OR
        }

    /**
     * Constructor
     *
     * @param status rule status
     * @param qty    rule quantity
     */
    public Rule(byte status, short qty)
        {
        this.status = status;
        this.qty = qty;
        }

    /**
     * Add element to the chain
     *
     * @param el element
     */
    public void addElement(RuleElement el)
        {
        // Order matters: conditions written side by side are ANDed, and brackets and OR act in
        // sequence.
        elements.add(el);
        }

    /**
     * Check rule
     *
     * @param data - current values
     * @return true if rule is met
     */
    public boolean checkData(SureFormData data)
        {
        // Conditions are checked against the whole form, including the range and matrix forms.
        return evaluate(data);
        }

    /**
     * Check matrix with answer references
     *
     * @param matrix
     * @param answers
     * @return true if rule is met
     */
    public boolean checkMatrix(Question.Matrix matrix, String[][] answers)
        {
        // Every condition goes through checkAnswers, which handles single matrix cells only.
        return evaluate(new MatrixAnswers(matrix, answers));
        }

    /**
     * Evaluate element values
     *
     * @return true if rule is met
     */
    private boolean evaluate(Object data)
        {
        // A rule with no elements is always met.
        if ((elements == null) || (elements.size() == 0))
            return true;
        ArrayList<SimpleRuleElement> simpleElements = new ArrayList<>();
        // Every condition is turned into TRUE or FALSE up front, even when the result is already
        // decided. Brackets and OR stay as markers for the reduction below.
        for (int i = 0; i < elements.size(); i++)
            if (elements.get(i).isOpenBracket())
                simpleElements.add(SimpleRuleElement.OBR);
            else if (elements.get(i).isCloseBracket())
                simpleElements.add(SimpleRuleElement.CBR);
            else if (elements.get(i).isOrOperator())
                simpleElements.add(SimpleRuleElement.OR);
            else
                simpleElements.add(
                        data instanceof SureFormData ?
                                (elements.get(i).check((SureFormData) data) ? SimpleRuleElement.TRUE : SimpleRuleElement.FALSE) :
                                (elements.get(i).checkAnswers((MatrixAnswers) data) ? SimpleRuleElement.TRUE : SimpleRuleElement.FALSE));
        normalize(simpleElements);
        int size = 0;
        // Empty bracket pairs are dropped until the list stops shrinking. For example, "( ( ) ) T"
        // becomes "T" before any reduction starts.
        do
            {
            size = simpleElements.size();
            if (!removeEmptyGroups(simpleElements)) return false;
            } while (size > simpleElements.size());
        // Each pass first ANDs adjacent constants, then folds OR between constants, then collapses
        // "( X )" groups, so AND binds tighter than OR. Example: ( F OR T ) T becomes ( T ) T,
        // then T T after the group collapses, then T on the next pass.
        while (true)
            {
            normalize(simpleElements);
            if (simpleElements.size() == 1) break;
            do
                {
                size = simpleElements.size();
                if (!reduceAnd(simpleElements)) return false;
                } while (size > simpleElements.size());
            normalize(simpleElements);
            do
                {
                size = simpleElements.size();
                if (!reduceOr(simpleElements)) return false;
                } while (size > simpleElements.size());
            normalize(simpleElements);
            do
                {
                size = simpleElements.size();
                if (!reduceGroups(simpleElements)) return false;
                } while (size > simpleElements.size());
            }
        boolean result = resultIsTrue(simpleElements);
        Log.d("Rule", "Result: " + result);
        return result;
        }

    private boolean resultIsTrue(ArrayList<SimpleRuleElement> simpleElements)
        {
        // Only FALSE yields false. Any other single leftover, including a bracket or OR marker,
        // counts as met.
        return simpleElements.get(0) != SimpleRuleElement.FALSE;
        }

    private boolean bothConstant(SimpleRuleElement element1, SimpleRuleElement element2)
        {
        return ((element1 == SimpleRuleElement.TRUE) || (element1 == SimpleRuleElement.FALSE)) &&
                ((element2 == SimpleRuleElement.TRUE) || (element2 == SimpleRuleElement.FALSE));
        }

    private boolean reduceGroups(ArrayList<SimpleRuleElement> simpleElements)
        {
        // Only a group holding exactly one element collapses, so its content must already be
        // reduced. A marker inside, as in "( OR )", becomes FALSE.
        for (int i = 0; i < simpleElements.size() - 2; i++)
            if ((simpleElements.get(i) == SimpleRuleElement.OBR) && (simpleElements.get(i + 2) == SimpleRuleElement.CBR))
                {
                // The result overwrites "(". The inner element and ")" both shift into i + 1, so
                // removing at i + 1 twice drops them.
                simpleElements.set(i, (simpleElements.get(i + 1) == SimpleRuleElement.TRUE) ? SimpleRuleElement.TRUE : SimpleRuleElement.FALSE);
                simpleElements.remove(i + 1);
                simpleElements.remove(i + 1);
                return true;
                }
        return true;
        }

    private boolean reduceAnd(ArrayList<SimpleRuleElement> simpleElements)
        {
        // Two constants side by side mean AND. Only the first such pair is merged per call, and
        // the caller repeats until the size stops shrinking. Example: T F T becomes F T, then F.
        for (int i = 0; i < simpleElements.size() - 1; i++)
            if (bothConstant(simpleElements.get(i), simpleElements.get(i + 1)))
                {
                if ((simpleElements.get(i) == SimpleRuleElement.TRUE) && (simpleElements.get(i + 1) == SimpleRuleElement.TRUE))
                    simpleElements.set(i, SimpleRuleElement.TRUE);
                else
                    simpleElements.set(i, SimpleRuleElement.FALSE);
                simpleElements.remove(i + 1);
                return true;
                }
        return true;
        }

    /**
     * Reduce an 'or' between two constants to a single constant
     *
     * @param simpleElements
     */
    private boolean reduceOr(ArrayList<SimpleRuleElement> simpleElements)
        {
        for (int i = 0; i < simpleElements.size(); i++)
            if (simpleElements.get(i) == SimpleRuleElement.OR)
                {
                // An OR at either end has no operand and is removed, so "T OR" reduces to "T".
                if ((i - 1 < 0) || (i + 1 >= simpleElements.size())) // Error
                    {
                    simpleElements.remove(i);
                    return true;
                    }
                // OR is folded only between two constants. An OR next to a bracket waits until
                // that group has collapsed in a later pass.
                if (bothConstant(simpleElements.get(i - 1), simpleElements.get(i + 1)))
                    {
                    if ((simpleElements.get(i - 1) == SimpleRuleElement.TRUE) || (simpleElements.get(i + 1) == SimpleRuleElement.TRUE))
                        simpleElements.set(i - 1, SimpleRuleElement.TRUE);
                    else
                        simpleElements.set(i - 1, SimpleRuleElement.FALSE);
                    simpleElements.remove(i);
                    simpleElements.remove(i);
                    return true;
                    }
                }
        return true;
        }

    private void normalize(ArrayList<SimpleRuleElement> simpleElements)
        {
        }

    /**
     * Removing opening bracket following by closing bracket
     *
     * @param simpleElements
     */
    private boolean removeEmptyGroups(ArrayList<SimpleRuleElement> simpleElements)
        {
        for (int i = 0; i < simpleElements.size() - 1; i++)
            if ((simpleElements.get(i) == SimpleRuleElement.OBR) && (simpleElements.get(i + 1) == SimpleRuleElement.CBR))
                {
                // Removing at i twice drops "(" and then the ")" that shifted into its place.
                simpleElements.remove(i);
                simpleElements.remove(i);
                return true;
                }
        return true;
        }

    /**
     * Get lowest question index
     *
     * @return lowest question index
     */
    public int getMinIndex()
        {
        // Bracket and OR elements are skipped. The result is 0 when there is no condition element.
        int result = 0;
        int low = Integer.MAX_VALUE;
        for (int i = 0; i < elements.size(); i++)
            if ((elements.get(i).isOpenBracket() || elements.get(i).isCloseBracket() || elements.get(i).isOrOperator()))
                continue;
            else if (low > elements.get(i).getIndexItem1())
                low = elements.get(i).getIndexItem1();
        if (low != Integer.MAX_VALUE)
            result = low;
        return result;
        }

    /**
     * Get highest question index
     *
     * @return highest question index
     */
    public int getMaxIndex()
        {
        if ((elements == null) || (elements.size() == 0))
            return 0;
        // Starts at 0, so the result is never negative. It also counts indexItem2 and looks at
        // every element, markers included.
        short high = 0;
        for (RuleElement elem : elements)
            {
            if (high < elem.getIndexItem1())
                high = elem.getIndexItem1();
            if (high < elem.getIndexItem2())
                high = elem.getIndexItem2();
            }
        return high;
        }

    /**
     * Set new message for the rule
     *
     * @param message new message
     */
    public void setMessage(String message)
        {
        // Ignoring null keeps message non-null, which equals and hashCode rely on.
        if (message == null)
            return;
        this.message = message;
        }

    /**
     * Get message
     *
     * @return rule message
     */
    public String getMessage()
        {
        return this.message;
        }

    /**
     * Get text description of the rule
     *
     * @return rule description
     */
    public String describe()
        {
        int size = elements != null ? elements.size() : 0;
        String result = "";
        for (int i = 0; i < elements.size(); i++)
            {
            // Add element
            result += elements.get(i).toText();
            // Add operator
            String operator = " " + Sure.getStringRes(R.string.and);
            // No "and" is added after "(" or OR, after the last element, or before OR or ")". For
            // example, A B OR C reads "A and B or C".
            if (elements.get(i).isOpenBracket() || elements.get(i).isOrOperator() || (i >= elements.size() - 1))
                operator = ""; // No operator symbols
            else if (elements.get(i + 1).isOrOperator() || elements.get(i + 1).isCloseBracket())
                operator = ""; // No operator symbols
            result += operator;
            } // for each elements
        // The description starts with the localized "iff" text.
        result = Sure.getStringRes(R.string.iff) + result;
        return result;
        }

    /**
     * Check if all indexes are included in rule
     *
     * @param someIndexItem array
     * @param size
     * @return true if allIndexItemInRule
     */
    public boolean allIndexesIn(int[] someIndexItem, int size)
        {
        if ((elements == null) || (elements.size() == 0))
            return false;
        boolean thisNumberIsInRule;
        for (RuleElement elem : elements)
            {
            // Ranges here include indexItem2. For example, an element 2..4 needs 2, 3 and 4 all
            // present. A rule with no elements gives false.
            int min = elem.getIndexItem1();
            int max = elem.getIndexItem2();
            if (min == -1) // If neither x nor y
                continue;
            if (max == -1) // If x and not y
                max = min;
            for (int i = min; i <= max; i++) // If x and y
                {
                // check is x(y) is in array
                thisNumberIsInRule = false;
                // Only the first size entries of the array are read.
                for (int j = 0; j < size; j++)
                    if (someIndexItem[j] == i)
                        {
                        thisNumberIsInRule = true;
                        break;
                        }
                if (!thisNumberIsInRule) // Summary check
                    return false;
                } // for one element	
            } // for each elements
        return true;
        }

    /**
     * Check id index is included in rule
     *
     * @param index
     * @return true if indexInRange
     */
    public boolean containsIndex(int index)
        {
        if ((elements == null) || (elements.size() == 0))
            return false;
        for (RuleElement elem : this.elements)
            {
            // The range includes both ends, so an element 2..4 contains 4.
            short min = elem.getIndexItem1();
            short max = elem.getIndexItem2();
            if (min == -1) // If neither x nor y
                continue;
            if (max == -1) // If x and not y
                max = min;
            // Check.
            if ((index >= min) && (index <= max))
                return true;
            } // for one element
        return false;
        }

    /**
     * Check if some indexes are included in rule range
     *
     * @param someIndexItem array
     * @return true if anyIndexItemInRange
     */
    public boolean containsAnyIn(int someIndexItem[], int IIFrom, int IITo)
        {
        if ((elements == null) || (elements.size() == 0))
            return false;
        short min, max;
        for (RuleElement elem : elements)
            {
            // Entries IIFrom through IITo are checked, both ends included. The caller keeps them
            // within the array.
            min = elem.getIndexItem1();
            max = elem.getIndexItem2();
            // If neighter x nor y
            if (min == -1)
                continue;
            // If x and not y
            if (max == -1)
                max = min;
            // If x and y
            for (int i = IIFrom; i <= IITo; i++)
                if ((someIndexItem[i] >= min) && (someIndexItem[i] <= max))
                    return true;
            } // for each elements
        return false;
        }

    public boolean overlapsRange(int min, int max)
        {
        if ((elements == null) || (elements.size() == 0))
            return false;
        short currentMin, currentMax;
        for (RuleElement elem : elements)
            {
            // Both intervals are closed. For example, [3,5] overlaps a rule element 5..8.
            currentMin = elem.getIndexItem1();
            currentMax = elem.getIndexItem2();
            // If neither x nor y
            if (currentMin == -1)
                continue;
            // If x and not y
            if (currentMax == -1)
                currentMax = currentMin;
            // Check overlap of rule range and parameterized range
            if ((min <= currentMax) && (max >= currentMin))
                return true;
            } // for each elements
        return false;
        }

    @Override
    public String toString()
        {
        try
            {
            // Returns null instead of throwing when describe fails.
            return describe();
            } catch (Exception e)
            {
            return null;
            }
        }

    @Override
    public boolean equals(Object o)
        {
        if (this == o) return true;
        if (!(o instanceof Rule)) return false;
        Rule rule = (Rule) o;
        // status is not compared, so rules differing only in status are equal.
        return qty == rule.qty && message.equals(rule.message) && elements.equals(rule.elements);
        }

    @Override
    public int hashCode()
        {
        // Leaves status out as well, which keeps it consistent with equals.
        return 23 + (int) qty + message.hashCode() + elements.hashCode();
        }
    }
