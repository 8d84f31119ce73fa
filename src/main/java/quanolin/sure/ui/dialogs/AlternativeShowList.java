package quanolin.sure.ui.dialogs;

import java.util.ArrayList;
import java.util.HashSet;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.AlternativeList;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;

/**
 * The alternatives a list or dialog shows for one question, or for one matrix cell: in display
 * order, without hidden ones, and knowing which of them an active auto answer fixes.
 */
public class AlternativeShowList extends AlternativeList {
    private static final long serialVersionUID = 5385624937071166530L;

    /** Codes of the alternatives fixed by an active auto answer. */
    private final HashSet<Short> lockedCodes = new HashSet<Short>();
    private boolean restrictedFillInMode;
    private boolean redAlternatives;

    public AlternativeShowList() {
    }

    @Override
    public void clear() {
        super.clear();
        lockedCodes.clear();
        restrictedFillInMode = false;
        redAlternatives = false;
    }

    /**
     * Fills the list.
     *
     * @param q           the question
     * @param row         matrix row index, or -1
     * @param col         matrix column index whose own alternatives are shown, or -1 for the
     *                    question's alternatives
     * @param order       indexes into the source alternatives in display order (a rotation, or
     *                    the subset to offer); null shows all in template order
     * @param hidden      hidden-alternative conditions of the question, or null
     * @param autoAnswers auto answers of the question, or null
     * @param rowText     answers of all rows of an exclusive matrix, or null
     * @param textRow     the row being answered, when rowText is given
     */
    public void loadAlternatives(Question q, int row, int col, ArrayList<Short> order,
                                 SureFormData.HiddenList.HiddenItem hidden, Answer.AutoAnswers autoAnswers,
                                 String[] rowText, int textRow) {
        clear();
        restrictedFillInMode = Sure.getAppSettings().getFillinMode() == 2;

        Question.Matrix matrix = q.getMatrix();
        if (row >= matrix.getRowCount())
            row = -1;
        if (col >= matrix.getColCount())
            col = -1;
        short rowCode = row != -1 ? matrix.getRowOrdinal(row) : 0;
        short colCode = col != -1 ? matrix.getColCode(col) : 0;

        AlternativeList source = null;
        boolean columnAlternatives = false;
        if (col != -1) {
            source = matrix.getColAlt(col);
            columnAlternatives = source != null;
        }
        if (source == null)
            source = q.getAlternatives();

        // codes given to other rows of an exclusive matrix may not be chosen again
        HashSet<Short> usedCodes = new HashSet<Short>();
        if (rowText != null && q.isExclusive9()) {
            for (int i = 0; i < rowText.length; i++) {
                if (i == textRow || rowText[i] == null)
                    continue;
                try {
                    usedCodes.add(Short.parseShort(rowText[i].trim()));
                } catch (NumberFormatException e) {
                    // an empty or non-numeric row answer uses no code
                }
            }
        }

        int count = order != null ? order.size() : source.size();
        for (int i = 0; i < count; i++) {
            int index = order != null ? order.get(i) : i;
            if (index < 0 || index >= source.size())
                continue;
            Question.Alternative alt = source.get(index);
            if (hidden != null) {
                if (columnAlternatives ? hidden.isColumnAltHidden(colCode, alt.getCode()) : hidden.isAltHidden(alt.getCode()))
                    continue;
            }
            // fill-in mode 2 leaves out the flag 2 ("red") alternatives
            if (restrictedFillInMode && alt.isFlag2())
                continue;
            if (usedCodes.contains(alt.getCode()))
                continue;
            if (alt.isFlag2())
                redAlternatives = true;
            add(alt);
        }

        if (autoAnswers != null) {
            HashSet<Short> codes = null;
            if (row != -1 && col != -1) {
                if (autoAnswers.isCellActive(rowCode, colCode))
                    codes = autoAnswers.getCellAltCodeSet(rowCode, colCode);
            } else if (row != -1) {
                if (autoAnswers.isRowActive(rowCode))
                    codes = autoAnswers.getRowAltCodeSet(rowCode);
            } else if (autoAnswers.isDefaultActive()) {
                codes = autoAnswers.getDefaultAltCodeSet();
            }
            if (codes != null)
                lockedCodes.addAll(codes);
        }
    }

    /** The list was loaded in fill-in mode 2, where the red alternatives are left out. */
    public boolean isRestrictedFillInMode() {
        return restrictedFillInMode;
    }

    /** Some loaded alternative has flag 2 (a "red" one). */
    public boolean hasRedAlternatives() {
        return redAlternatives;
    }

    /** The alternative with this ord is fixed by an active auto answer. */
    public boolean isReadOnly(short ord) {
        if (lockedCodes.isEmpty())
            return false;
        for (int i = 0; i < size(); i++) {
            if (get(i).getOrd() == ord)
                return lockedCodes.contains(get(i).getCode());
        }
        return false;
    }
}
