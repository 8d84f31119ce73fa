/*
 * Exports a batch of collected forms to a binary .arr file, optionally followed by a quota-status
 * .qstat file, and appends tracker records for form saves and location fixes to a shared tracker
 * file. exportArray writes a header whose per-form size comes from questionByteSize. It then calls
 * writeFormData once per form, which writes header fields, one answer block per question and a
 * chain of terminated sections. resolveAltCode and checkAltCodes compare choice codes against the
 * template lists and report mismatches to the ExportLog. The instance fields are filled through
 * addForm and the setters before exportArray reads them through the getters. storeForm and
 * storeLocation both go through writeTrackerEntry, which appends one record and cuts the file back
 * to its earlier length if writing fails.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Pair;
import android.util.SparseIntArray;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.BitArray;
import quanolin.sure.utils.ByteDataFormatHelper;
import quanolin.sure.utils.ExportLog;
import quanolin.sure.utils.FileLogger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one export batch: the base file name, the question and quota data, and the forms, plus a
 * count of forms that reported isCompleted when they were added.
 */
public class FormExporter {
    // Data members
    private int completedCount;
    /**
     * Base name for the output files: exportArray appends ".arr" and ".qstat" and also writes it
     * into the array header.
     */
    private String name;
    /**
     * Question list, quota plans, header hash and names read by exportArray and writeFormData; it
     * must be set before exportArray is called.
     */
    private TmtData tmtData;
    /**
     * Forms in insertion order, which is also the order they are written to the .arr file; addForm
     * recreates the list if it is null, and the getters treat null as empty.
     */
    private ArrayList<SureFormData> forms = new ArrayList<SureFormData>();

    // Export a set of questionnaires to a binary .arr file and the quota status to a .qstat file
    public static boolean exportArray(String templateName, FormExporter expData, ExportLog log) throws IOException {
        // Returns false when the .arr file cannot be created, written or opened, and true after
        // both files are written. On a write failure it closes the stream, deletes the partial
        // files and rethrows, so the caller sees either an exception or a complete export.
        TmtData tmtData = expData.getTmtData();

        // Form counts per quota plan
        HashMap<String, SparseIntArray> planData = new HashMap<String, SparseIntArray>();
        // One SparseIntArray per plan name, keyed by quota ordinal. The capacity of quota count
        // plus one is only a sizing hint; the extra slot leaves room for key -1, which the .qstat
        // writer reads as the plan total.
        for (QuotaPlan plan : tmtData.getQuotaPlans()) {
            planData.put(plan.getName(), new SparseIntArray(tmtData.getQuotas().size() + 1));
        }
        // The .arr name is the batch name plus extension, e.g. name "Wave2" gives "Wave2.arr".
        String arrFileName = expData.getName2() + ".arr";

        // Save form array
        FileLogger.logInfo("FormArr", String.format("Copying array '%s'", expData.getName2()));
        log.append("\nCopying array: '" + expData.getName2() + "' to file: '" + arrFileName + "'");
        // Sure.createFile may return null; a null or non-writable file aborts with false before
        // any stream is opened or any byte is written.
        File thisFile = Sure.createFile(arrFileName);
        if (thisFile == null || !thisFile.canWrite()) {
            FileLogger.logError("FormArr", String.format("Cannot open file '%s'", expData.getName2()));
            log.writeToFile(String.format("Cannot open file '%s'", expData.getName2()));
            return false;
        }
        DataOutputStream os = null;
        try {
            // Buffering matters because every field goes out as a separate small write; the close
            // at the end of the body loop flushes the buffer.
            os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(thisFile)));
        } catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
            return false;
        }
        ByteDataFormatHelper formStream = new ByteDataFormatHelper(os);     // Encoded helper
        formStream.setCodepage(65001);                                      // UTF-8 code page

        // Estimate file header
        int arrFormSize = 0;
        // Per-form answer size is the sum of the fixed widths of every question. For example, a
        // single-choice question (2 bytes) plus a multiple-choice question whose highest code is
        // 10 ((10-1)/8+1 = 2 bytes) gives 4.
        for (int ii = 0; ii < tmtData.getQuestionCount(); ii++) {
            arrFormSize += questionByteSize(tmtData.getQuestion(ii));
        }
        // When the hash is null, the 16-byte block is left out entirely, so the header length
        // depends on it. When present, exactly its first 16 bytes are written, which requires an
        // array of at least that length.
        byte[] arrHeaderBytes = tmtData.getHeader().getHash();
        // Write main header
        formStream.writeByte((byte) 0x46);                  // 1. Signature byte [F]
        formStream.writeByte((byte) 0x89);                  // 2. Signature byte [0x89]
        formStream.writeByte((byte) 0x13);                  // 3. Signature byte [0x13]
        formStream.writeByte((byte) 0);						// 4. Signature byte [0]
        // Strings go through ByteDataFormatHelper with the code page set above. The two shorts
        // after them are casts, so a size above 32767 keeps only its low 16 bits.
        formStream.writeString(expData.getName2());         //    Form name
        formStream.writeString(tmtData.getTemplateName());  //    Template name
        // The array size is the arrFormSize computed above from questionByteSize, not a count of
        // bytes actually written per form.
        formStream.writeShort((short) arrFormSize);         //    Single questionary array size
        formStream.writeShort((short) tmtData.getQuestionCount());   //    Question count
        if (arrHeaderBytes != null) {
            for (int ii = 0; ii < 16; ii++) {
                formStream.writeByte(arrHeaderBytes[ii]);       // Write special header
            }
        }

        // Body (1 per each questionary)
        int completedCount = 0;
        try {
            // Forms are processed in list order; each one is counted for quotas first, then
            // serialized by writeFormData into the same stream.
            for (int ii = 0; ii < expData.getFormCount(); ii++) {
                SureFormData form = expData.getForm(ii);

                // Count for quotas
                if (tmtData.getQuotas().size() > 0) {
                    // Only status codes 0 and 1 count toward quotas, and only when the form's plan
                    // name matches a plan in planData. Forms with any other status or an unknown
                    // plan are still written to the .arr file.
                    if (form.getStatusCode() == 0 || form.getStatusCode() == 1) {
                        SparseIntArray counts = planData.get(form.getPlanName());
                        if (counts != null) {
                            // A negative index means this ordinal has no count yet, so it starts
                            // at 1; otherwise the stored count is raised by one. Three counted
                            // forms with quota ordinal 4 in the same plan leave key 4 at 3.
                            int index = counts.indexOfKey(form.getQuotaOrd());
                            if (index < 0) {
                                counts.append(form.getQuotaOrd(), 1);
                            } else {
                                counts.put(form.getQuotaOrd(), counts.valueAt(index) + 1);
                            }
                        }
                    }
                }

                // Write form
                writeFormData(form, tmtData, formStream, log);
                // This local count covers forms actually written here; it is separate from the
                // completedCount field that addForm maintains.
                completedCount++;                               // Total written forms in a file
            }
            // Closing here flushes and finishes the .arr file before the .qstat file is started,
            // so the quota file is written only after every form succeeded.
            os.close();
        } catch (Exception ex2) {
            // Close anyway and delete the file in case of error
            os.close();
            // The partial .arr file is removed before the exception is rethrown, so a failed
            // export leaves no truncated array behind.
            thisFile.delete();
            throw ex2;
        }
        // Save quota status data
        if (tmtData.getQuotas().size() > 0 && completedCount > 0) {
            // The quota file is produced only when quotas exist and at least one form was written.
            // Any failure while writing it also deletes the .arr file, so a finished export keeps
            // both files together.
            File qstatFile = Sure.createFile(expData.getName2() + ".qstat");
            os = null;
            try {
                try {
                    os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(qstatFile)));
                } catch (FileNotFoundException ex1) {
                    ex1.printStackTrace();
                    thisFile.delete();
                    return false;
                }
                formStream = new ByteDataFormatHelper(os);  // Encoded helper
                formStream.setCodepage(65001);              // UTF-8 code page

                formStream.writeByte((byte) 0x51);          // 1. Signature byte [Q]
                formStream.writeByte((byte) 0x89);          // 2. Signature byte [0x89]
                formStream.writeByte((byte) 0x03);          // 3. Version code
                formStream.writeString(tmtData.getTemplateName());          // Template name
                formStream.writeString(tmtData.getProjectName());           // Project name

                // Plans are written in getQuotaPlans order as: name, total, item count, then a
                // name and count for each quota item.
                for (QuotaPlan plan : tmtData.getQuotaPlans()) {
                    SparseIntArray counts = planData.get(plan.getName());
                    if (counts != null) {
                        formStream.writeString(plan.getName()); // Quota plan name
                        // SparseIntArray.get returns 0 for a missing key, so the total is 0 unless
                        // some counted form carried quota ordinal -1. The same default makes
                        // quotas that no form reached report 0.
                        formStream.writeShort((short) counts.get(-1)); // Total statuses
                        formStream.writeShort((short) plan.getItems().size());  // Quota count
                        // Quota plan items
                        for (QuotaPlan.QuotaPlanItem planItem : plan.getItems()) {
                            formStream.writeString(planItem.getQuota().getName());
                            // Counts are looked up by each quota's ordinal, the same key the body
                            // loop filled from getQuotaOrd.
                            formStream.writeShort((short) counts.get(planItem.getQuota().getOrd()));
                        }
                    }
                }
                // A successful close ends the quota file; the catch below also closes the stream
                // when it was opened before the failure.
                os.close();
            } catch (Exception ex2) {
                // Close anyway (also in case of errors)
                if (os != null) {
                    os.close();
                }
                // Not saving quota status also means not exported .arr file
                thisFile.delete();
                // Both outputs are deleted before rethrowing, since an array without its quota
                // status counts as a failed export.
                qstatFile.delete();
                throw ex2;
            }
        }
        // Reached only when both files (or just the .arr when no quota file was due) were written
        // in full.
        FileLogger.logDebug("FormArr", String.format("Successfully exported %d questionnaire(s)", completedCount));
        return true;
    }

    // Returns number of bytes for single question in array file header
    public static int questionByteSize(Question q) {
        // Returns the fixed byte width of one question's answer block. The widths mirror what
        // writeFormData writes per type, so the header size matches the answer block of every
        // form.
        switch (q.getType()) {
        case 1:                                 // Single choice (alt code)
            return 2;
        case 2:
            return 1;
        case 5:                                 // Multiple choice, one bit per alternative code
            // Codes start at 1 and code c maps to bit c-1, rounded up to whole bytes: a highest
            // code of 8 gives 1 byte, 9 to 16 give 2, and 17 gives 3.
            return (q.getAlternatives().maxCode() - 1) / 8 + 1;
        case 7:                                 // Yes/no code
            return 2;
        case 9:                                 // One alt code per row
            // Each row stores one 2-byte code, with 0xFFFF for an empty row in writeFormData.
            return q.getMatrix().getRowCount() * 2;
        case 10:                                // Multichoice in rows
            // Each row is its own whole-byte bitmask. For a highest column code of 12 and 5 rows:
            // ((12-1)/8+1) = 2 bytes per row, 10 bytes in all.
            return ((q.getMatrix().getMaxColCode() - 1) / 8 + 1) * q.getMatrix().getRowCount();
        case 12:                                // Signature/outline is a YES (byte)/NO (empty) type
            return 1;
        case 13:     // Group questions
            // Widths are summed over the columns of one row and then multiplied by the row count.
            // A row with one byte column (1), one single-choice column (2) and one number column
            // (4) over 3 rows gives 21.
            int sum = 0;
            for (int jj = 0; jj < q.getMatrix().getColCount(); jj++) {
                byte cellType = q.getMatrix().getColType(jj);
                switch (cellType) {
                // Column types 0, 4 and 9 take one byte each; a column type not listed here adds
                // nothing.
                case 0:
                case 4:
                case 9:
                    sum += 1;
                    break;
                // Single-alternative and photo-code columns take a 2-byte short.
                case 2:
                case 10:
                    sum += 2;
                    break;
                case 3:
                    // Multiple-alternative columns use the same whole-byte bitmask rule as the
                    // multiple-choice question, based on that column's own alternative list.
                    sum += ((q.getMatrix().getColAlt(jj).maxCode() - 1) / 8 + 1);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    // Number, float, date and time columns each take a 4-byte value.
                    sum += 4;
                    break;
                }
            }
            return sum * q.getMatrix().getRowCount();
        case 14:             // Just a comment
            return 0;							// No answer
        default:                        // General question
            // Covers the types not handled above, including 3, 6, 15 and 16, which writeFormData
            // writes as 4-byte values.
            return 4;
        }
    }

    // Resolve alternative code
    private static short resolveAltCode(short altcode, String inputStr, ArrayList<Question.Alternative> allowedAlts, AlternativeList alternatives, ExportLog log) {
        // Aux variables
        short inputaltcode = -1;
        // Compares three candidates for a choice code: the stored altcode, the code behind the
        // typed ordinal in inputStr, and the first entry of allowedAlts. Any disagreement, or a
        // stored code missing from the list, writes a log line. The stored code is replaced only
        // when it is not in the list, trying the allowedAlts code first and then the typed one.
        // For example, stored 7 (not listed), allowedAlts null, input "2" whose ordinal maps to
        // code 5 returns 5.
        short logaltcode = -1;
        String errinput = null;
        String errlog = null;

        // Change input string to short code
        try {
            // The typed text is an ordinal, not a code, so it is translated through indexOfOrder.
            // Text that does not parse, or whose ordinal is not in the list, sets the input error
            // message.
            inputaltcode = Short.parseShort(inputStr);
            int index = alternatives.indexOfOrder(inputaltcode);
            if (index != -1) {
                inputaltcode = alternatives.get(index).getCode();
            } else {
                // Throwing here sends an unknown ordinal into the same handler and message as
                // non-numeric text.
                throw new NumberFormatException();
            }
        } catch(NumberFormatException nfe1) {
            errinput = String.format("Wrong alt code input: '%s'", inputStr);
        }

        // Get alt code from log file
        if (allowedAlts != null) {
            try {
                // An empty allowedAlts list makes get(0) throw, which is recorded as "Empty alt
                // list". A code that is not in the list is silently reset to -1 so it cannot be
                // chosen below.
                logaltcode = allowedAlts.get(0).getCode();
                if (alternatives.indexOfCode(logaltcode) == -1) {
                    logaltcode = -1;		// Invalid code because not found in current template
                }
            } catch (Exception ex2) {
                errlog = String.format("Empty alt list");
                logaltcode = -1;
            }
        }

        // Try to recover
        if ((logaltcode != -1 && altcode != logaltcode) || (inputaltcode != -1 && altcode != inputaltcode) || (alternatives.indexOfCode(altcode) == -1)) {
            log.writeToFile("Wrong alt code: %d, input: '%s', altcode: %d, textcode: %d", altcode, inputStr, logaltcode, inputaltcode);
            // When neither candidate is a listed code, the original altcode is returned unchanged
            // even though it is not in the list.
            if (alternatives.indexOfCode(altcode) == -1) {
                // Try log file first
                if (logaltcode != -1 && alternatives.indexOfCode(logaltcode) != -1) {
                    altcode = logaltcode;
                    log.writeToFile("Changed alt code to: %d", logaltcode);
                }  else if (inputaltcode != -1 && alternatives.indexOfCode(inputaltcode) != -1) {
                    altcode = inputaltcode;
                    log.writeToFile("Changed alt code to: %d", inputaltcode);
                }
            }
        }
        // Log misc errors for debugging
        if (errinput != null) {
            // The parse and empty-list messages are written after the mismatch lines, so all lines
            // for one answer stay grouped under the pending log prefix.
            log.writeToFile(errinput);
        }
        if (errlog != null) {
            log.writeToFile(errlog);
        }
        return altcode;
    }

    /**
     * Writes one log line for each selected code that the list does not contain; it changes
     * nothing, and the value it returns is always 0.
     */
    private static short checkAltCodes(ArrayList<Question.Alternative> selectedAlts, String inputStr, AlternativeList alternatives, ExportLog log) {
        short logCode;

        for (int ii = 0; ii < selectedAlts.size(); ii++) {
            logCode = selectedAlts.get(ii).getCode();
            if (alternatives.indexOfCode(logCode) == -1) {
                log.writeToFile("Wrong check alt code: %d, input: '%s'", logCode, inputStr);
            }
        }
        return 0;
    }

    /**
     * writeFormData appends one form record. The record holds fixed header fields, one answer
     * block per question in order, a saved-flag bitmap, then eight sections ending in 0xFFFF with
     * a media section ending in 0xFF between them. The write order is the record layout, so
     * reordering or skipping any write changes the file format.
     */
    @SuppressLint("DefaultLocale")
    private static void writeFormData(SureFormData fd, TmtData tmtData, ByteDataFormatHelper formStream, ExportLog log) throws IOException {
        byte[] arr;
        int bytes;
        // Collects signature or outline images exported while writing type 12 answers; they are
        // written after the form's own media list.
        ArrayList<SureFormData.MediaFile> extraImages = new ArrayList<SureFormData.MediaFile>();

        // Write main body fields (same as in questionnaire form header)
        formStream.writeInt(fd.getUniqId());                // Unique questionary ID
        // The local and "actual" creation, modification and save times are written as text through
        // the getters in a fixed order.
        formStream.writeString(fd.getDateTimeCreatedText());       // Device local time
        formStream.writeString(fd.getDateTimeModifiedText());      // Last modification (local time)
        formStream.writeString(fd.getDateTimeModifiedText());      // Last modification, written twice
        formStream.writeString(fd.getDateTimeSavedText());
        formStream.writeString(fd.getDateTimeCreatedActualText()); // Time when application actually started the questionary creation
        formStream.writeString(fd.getDateTimeModifiedActualText());// Time when application actually ended the questionary creation
        formStream.writeString(fd.getDateTimeSavedActualText());
        formStream.writeString(fd.getUserCreated());            // Initial interviewer user id
        formStream.writeString(fd.getUserModified());           // Last modification user id
        formStream.writeString(fd.getUserCreated());

        // Initial & final GPS coordinates
        formStream.writeDouble(fd.getLatitude());
        // The first pair is the initial position and the second pair the position at the last
        // modification, as doubles.
        formStream.writeDouble(fd.getLongitude());
        formStream.writeDouble(fd.getLatitudeModified());
        formStream.writeDouble(fd.getLongitudeModified());
        // Other params
        formStream.writeByte((byte) 0); // Not used anymore (was questionary edited flag)

        // The status byte uses the same status code that exportArray checks for quota counting.
        formStream.writeByte((byte) fd.getStatusCode());          // Questionary status
        formStream.writeByte((byte) fd.getReasonCode());
        formStream.writeString(fd.getReasonComment() == null ? "" : fd.getReasonComment());    // Reason comment

        // The quota ordinal is narrowed to a short, keeping its low 16 bits.
        formStream.writeShort((short) fd.getQuotaOrd());                     // Quota ordinal

        // Flags use 2 for true and 1 for false, as do the fake-GPS and rooted bytes. The packed
        // byte that follows adds 1 to each mode, so fill mode 0, research mode 1 and interface
        // type 0 give 1 + 2*8 + 1*64 = 81.
        formStream.writeByte(fd.isGpsEnabled() ? (byte) 2 : (byte) 1);          // GPS service was enabled
        // Fill mode + 1, research mode + 1 (x8) and interface type + 1 (x64) packed into one byte
        formStream.writeByte((byte) (fd.getFillMode() + 1 + (fd.getResearchMode() + 1) * 8 + (fd.getInterfaceType() + 1) * 64));

        formStream.writeByte(fd.getBatteryLevel());                    // Battery charge level

        formStream.writeString(fd.getLangCode());
        formStream.writeByte(fd.isFakeGpsEnabled() ?  (byte) 2 : (byte) 1);
        formStream.writeByte(fd.isRooted() ?  (byte) 2 : (byte) 1);
        formStream.writeString("");          // Reward phone (unused)
        // The plan code goes out as a 4-byte int, followed by the plan name that was also used for
        // quota counting.
        formStream.writeInt(fd.getPlanCode());             // Plan code
        formStream.writeString(fd.getPlanName());
        // Incoming/outgoing phone fields
        Phone phone = fd.getCallPhone();

        // A missing call phone writes two empty strings and a manual flag of 0, so the record
        // layout is the same with or without a phone.
        formStream.writeString(phone == null ? "" :phone.getTel());
        formStream.writeString(phone == null ? "" :phone.getName());
        formStream.writeShort((short) fd.getCallCount());
        formStream.writeByte(phone != null && phone.isManual() ?  (byte) 1 : (byte) 0);

        // Write additional params FlaggedAnswer, InCustVerified, InCustRewardPhone
        formStream.writeString(fd.getFlaggedAnswerText());
        // Verification and reward fields are written as stored, with no null substitution for the
        // strings.
        formStream.writeByte(fd.getInCustVerified());
        formStream.writeString(fd.getInCustRewardPhone());
        formStream.writeByte(fd.getInCustRewarded());
        formStream.writeString(fd.getInCustRewardId());

        // Body
        boolean omitUnrotate = false;
        // Both flags turn true once any numeric group question in this form has a row or column
        // rotation list. They decide whether the group confirmation section gets any entries or
        // only its terminator.
        boolean omitRowRotate = false;
        for (int i = 0; i < tmtData.getQuestionCount(); i++) {
            Question q = tmtData.getQuestion(i);
            // Sets the log prefix for the current question, e.g. "Form 1234 #3:" while handling
            // index 2, so later log lines name the form and question number.
            log.setPendingLine("Form %d #%d:", fd.getUniqId(), i + 1);
            Answer answ = fd.getAnswer(i);
            // The flags are set regardless of hasQuestionFlag1, which the confirmation section
            // checks separately, so a flag can be true while that section still writes no entries.
            if (!omitRowRotate && q.isNumericGroupType() && (answ.getRowRotationList() != null)) {
                omitRowRotate = true;
            }
            if (!omitUnrotate && q.isNumericGroupType() && (answ.getColRotationList() != null)) {
                omitUnrotate = true;
            }
            questionByteSize(q);
            // Each type writes the width that questionByteSize gives for it; unfilled answers use
            // an all-ones marker of that same width.
            switch (q.getType()) {
            case 1:                                 // Single choice
                if (answ.isUnfilled()) {
                    // An unfilled single choice is 0xFFFF; otherwise the stored code is checked
                    // against the question's list with the answer's own alternatives as the log
                    // candidate.
                    formStream.writeShort((short) 0xFFFF);
                } else {
                    formStream.writeShort(resolveAltCode(answ.getAltAnsw(), answ.getInputStr(), answ.getAlternatives(), tmtData.getQuestion(i).getAlternatives(), log)); // 2 byte short
                }
                break;
            case 2:
                if (answ.isUnfilled()) {
                    // No answer
                    formStream.writeByte((byte) 0xFF);
                } else {
                    // Type 2 stores only presence: 1 when answered, 0xFF when not.
                    formStream.writeByte((byte) 1);
                }
                break;
            case 3:
                if (answ.isUnfilled()) {
                    // Unfilled numbers use the bit pattern 0xFFFFFFFF, which read as an IEEE 754
                    // float is a NaN, so it cannot be mistaken for a real float value.
                    formStream.writeInt(0xFFFFFFFF);
                } else {
                    formStream.writeFloat(answ.getFloatAnsw());
                }
                break;
            case 5:                          // Multiple choice, one bit per alternative code
                {
                    // The width comes from the form's template question, and code c sets bit c-1.
                    // For a highest code of 10, selected codes 1 and 10 set bits 0 and 9 in 2
                    // bytes. A code above the highest code indexes past the array and throws,
                    // which makes exportArray delete the .arr file.
                    bytes = (fd.getTemplate().getQuestion(i).getAlternatives().maxCode() - 1) / 8 + 1; // Template question format
                    boolean[] bits = new boolean[bytes * 8];
                    // Invalid codes are only logged; their bits are still set in the loop below.
                    checkAltCodes(answ.getAlternatives(), answ.getInputStr(), tmtData.getQuestion(i).getAlternatives(), log);
                    for (int ii = 0; ii < answ.getAlternatives().size(); ii++) {
                        bits[((Question.Alternative) answ.getAlternatives().get(ii)).getCode() - 1] = true;
                    }
                    BitArray BArr = new BitArray(bits);                       // Use BitArray class
                    arr = BArr.toBytes();                                     // Get bytes
                    for (int ii = 0; ii < arr.length; ii++) {
                        formStream.writeByte(arr[ii]);                        // Encoded result
                    }
                }
                break;
            case 6:                          // Integer
                {
                    if (answ.isUnfilled()) {
                        formStream.writeInt(0xFFFFFFFF);
                        break;
                    }
                    // The typed text is treated as the real value. When it parses and differs from
                    // the stored integer it replaces it: stored 12 with input "15" writes 15. When
                    // it does not parse, the stored value is kept and an error is logged.
                    int intAnsw = answ.getIntAnsw();
                    int inputVal;
                    String errinput;
                    try {
                        inputVal = Integer.parseInt(answ.getInputStr());
                        errinput = null;
                    } catch (NumberFormatException ex3) {
                        errinput = String.format("Wrong input: '%s'", answ.getInputStr());
                        inputVal = 0;
                    }
                    if (errinput == null && inputVal != intAnsw) {
                        log.writeToFile("Wrong integer: %d, input: '%s'", inputVal, answ.getInputStr());
                        log.writeToFile("Changed integer value to: %d", inputVal);
                        intAnsw = inputVal;
                    }
                    if (errinput != null) {
                        log.writeToFile(errinput);
                    }
                    // Written through writeIntAsFloat, keeping the 4-byte width counted in
                    // questionByteSize.
                    formStream.writeIntAsFloat(intAnsw);
                }
                break;
            case 7:                          // Yes/no
                if (answ.isUnfilled()) {
                    formStream.writeShort((short) 0xFFFF);
                } else {
                    // Yes/no codes other than 1 and 2 are logged but still written unchanged.
                    short num = answ.getAltAnsw();
                    if ((num != 1) && (num != 2)) {
                        log.writeToFile("Wrong yes/no code: %d, input: '%s'", num, answ.getInputStr());
                    }
                    formStream.writeShort(num); // 2 byte short
                }
                break;
            case 9:                          // One alt code per row
                {
                    // One short per row list: an empty list writes 0xFFFF, and only the first code
                    // of a row is used even if the list holds more.
                    ArrayList<ArrayList<Short>> codings = answ.getMatrixCodeLists(fd.getTemplate().getQuestion(i).getMatrix());
                    for (int ii = 0; ii < codings.size(); ii++) {
                        formStream.writeShort(codings.get(ii).size() == 0 ? (short) 0xFFFF : codings.get(ii).get(0).shortValue());
                    }
                }
                break;
            case 10:                         // Multichoice in rows
                {
                    Question.Matrix matrix = fd.getTemplate().getQuestion(i).getMatrix();
                    // The row mask is rounded up to whole bytes and reused for every row. It is
                    // cleared at the start of each row so codes from one row do not carry into the
                    // next.
                    int bitCount = ((matrix.getMaxColCode() - 1) / 8 + 1) * 8;
                    boolean[] rowBits = new boolean[bitCount];
                    ArrayList<ArrayList<Short>> codings = answ.getMatrixCodeLists(matrix);
                    for (int row = 0; row < codings.size(); row++) {
                        for (int jj = 0; jj < bitCount; jj++) {
                            rowBits[jj] = false;
                        }
                        for (int jj = 0; jj < codings.get(row).size(); jj++) {
                            // Code c sets bit c-1, the same mapping used for the multiple-choice
                            // question.
                            rowBits[codings.get(row).get(jj).shortValue() - 1] = true;
                        }
                        arr = new BitArray(rowBits).toBytes();
                        for (int jj = 0; jj < arr.length; jj++) {
                            formStream.writeByte(arr[jj]);
                        }
                    }
                }
                break;
            case 12:        // Signature/outline is actually YES (byte)
                // YES/NO operations
                if (answ.isUnfilled() && answ.getSignature() == null) {
                    formStream.writeByte((byte) 0xFF);                 // Unfilled YES/NO field
                } else {
                    formStream.writeByte((byte) 1);
                }
                // Additional image processing
                if (answ.getSignature() != null) {
                    // The image name combines "Signature" or "Outline", the current user, the form
                    // ID zero-padded to four digits, the 1-based question number and the save time
                    // text. Form 42, question 3 gives "Signature_<user>_0042_3_<saved time>".
                    String signatureName = String.format("%s_%s_%04d_%d_%s", q.getSignatureAttachIndex() == -1 ? "Signature" : "Outline",
                            Sure.getAppSettings().getCurrentUser(), fd.getUniqId(), i + 1, fd.getDateTimeSavedText());
                    String fileName = answ.getSignature().exportFile(signatureName);
                    // If exporting the image returns no file name, no media entry is added, but
                    // the YES byte above is already written.
                    if (fileName != null) {
                        // Save image to extra pics
                        extraImages.add(new SureFormData.MediaFile(3, fileName, 0, 0, i + 1));
                    }
                }
                break;
            case 13:     // Group questions
                {
                    // Each row string holds space-separated cells. Missing rows, null rows and
                    // missing cells are treated as empty, so every row and column still writes its
                    // full width.
                    String[] matrixData = answ.getMatrixAnsw();
                    // Write cells one after another according to the column type
                    Question.Matrix matrix = fd.getTemplate().getQuestion(i).getMatrix();
                    String lineStr;

                    for (int row = 0; row < matrix.getRowCount(); row++) {
                        if ((matrixData != null) && (row < matrixData.length) && (matrixData[row] != null)) {
                            lineStr = matrixData[row];
                        } else {
                            lineStr = "";
                        }
                        String[] items = Sure.splitString(lineStr, " ");
                        for (int col = 0; col < matrix.getColCount(); col++) {
                            String inputStr = col < items.length ? items[col] : "";
                            // Integer.MIN_VALUE marks an empty or non-numeric cell for the
                            // integer-based column types; a cell holding exactly that number would
                            // be written as unfilled.
                            int val = Integer.MIN_VALUE;
                            try {
                                val = Integer.parseInt(inputStr);
                            } catch (NumberFormatException ex33) {
                                // Empty or non-numeric cell
                            }

                            switch (matrix.getColType(col)) {
                                case 0:
                                    if (val == Integer.MIN_VALUE) {
                                        formStream.writeByte((byte) 0xFF);
                                    } else {
                                        // The cast keeps only the low 8 bits, so a cell value of
                                        // 300 is written as 44.
                                        formStream.writeByte((byte) val);
                                    }
                                    break;
                                case 2:                         // Single alternative
                                    {
                                        // Read alt ordinal
                                        if (val == Integer.MIN_VALUE) {
                                            formStream.writeShort((short) 0xFFFF);
                                            break;
                                        }
                                        AlternativeList alts = matrix.getColAlt(col);
                                        // The cell holds an ordinal, which is translated to a
                                        // code. An unknown ordinal gives -1, which is not a listed
                                        // code, so resolveAltCode logs it and may substitute the
                                        // code behind the typed text.
                                        int index = alts.indexOfOrder(val);
                                        short altcode = index != -1 ? alts.get(index).getCode() : -1;   // Necessary validation
                                        formStream.writeShort(resolveAltCode(altcode, inputStr, null, alts, log));
                                    }
                                    break;
                                case 3:                         // Multiple alternatives
                                    {
                                        // Bytes needed to write according to valid codes
                                        AlternativeList alts = matrix.getColAlt(col);
                                        bytes = (alts.maxCode() - 1) / 8 + 1;

                                        // The cell lists ordinals separated by commas, each
                                        // translated to a code bit. For example "1,3", where
                                        // ordinals 1 and 3 map to codes 2 and 5, sets bits 1 and
                                        // 4. Non-numeric items are skipped without logging, and an
                                        // unknown ordinal prints a stack trace and is skipped.
                                        String[] inputItems = Sure.splitString(inputStr, ",");

                                        boolean[] arr33 = new boolean[bytes * 8];

                                        // Read index
                                        for (String str2 : inputItems) {
                                            try {
                                                arr33[alts.findByOrder(Integer.parseInt(str2)).getCode() - 1] = true;
                                            } catch (NumberFormatException ex2) {
                                                // Cannot convert to integer
                                            } catch (IndexOutOfBoundsException ex2) {
                                                ex2.printStackTrace();
                                            }
                                        }

                                        BitArray barray33 = new BitArray(arr33);                        // Use BitArray class
                                        arr = barray33.toBytes();                                       // Get bytes
                                        for (int b = 0; b < arr.length; b++) {
                                            formStream.writeByte(arr[b]);                               // Encoded result
                                        }
                                    }
                                    break;
                                case 4:
                                case 9:
                                    // Only the exact text "1" counts as checked; any other
                                    // content, including "01", writes 0xFF.
                                    if (inputStr.equals("1")) {
                                        formStream.writeByte((byte) 1);
                                    } else {
                                        formStream.writeByte((byte) 0xFF);
                                    }
                                    break;
                                case 5:                         // Number, 4 bytes
                                    if (val == Integer.MIN_VALUE) {
                                        formStream.writeInt(0xFFFFFFFF);
                                    } else {
                                        // Empty or non-numeric number cells write the unfilled
                                        // marker; otherwise the value goes through
                                        // writeIntAsFloat.
                                        formStream.writeIntAsFloat(val);
                                    }
                                    break;
                                case 6:                         // Float, 4 bytes
                                    try {
                                        // An empty cell also throws NumberFormatException and
                                        // lands on the unfilled marker; only non-empty text that
                                        // fails to parse is logged.
                                        formStream.writeFloat(Float.valueOf(Float.parseFloat(inputStr)));
                                    } catch (NumberFormatException ex4) {
                                        if (inputStr.length() > 0) {
                                            FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for float column: " + inputStr, ex4);
                                        }
                                        formStream.writeInt(0xFFFFFFFF);
                                    }
                                    break;
                                case 7:                         // Date, 4 bytes
                                    // Date cells are stored as the integer typed into the cell,
                                    // with no conversion; an empty cell skips parsing and writes
                                    // the marker.
                                    if (inputStr.isEmpty()) {
                                        formStream.writeInt(0xFFFFFFFF);
                                        break;
                                    }
                                    try {
                                        formStream.writeInt(Integer.valueOf(inputStr));
                                    } catch (NumberFormatException ex3) {
                                        if (inputStr.length() > 0) {
                                            FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for date column: " + inputStr, ex3);
                                        }
                                        formStream.writeInt(0xFFFFFFFF);
                                    }
                                    break;
                                case 8:                         // Time, 4 bytes
                                    if (inputStr.isEmpty()) {
                                        formStream.writeInt(0xFFFFFFFF);
                                        break;
                                    }
                                    try {
                                        // Time cells follow the same rules as date cells: raw
                                        // integer or the unfilled marker.
                                        formStream.writeInt(Integer.valueOf(inputStr));
                                    } catch (NumberFormatException ex4) {
                                        if (inputStr.length() > 0) {
                                            FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for time column: " + inputStr, ex4);
                                        }
                                        formStream.writeInt(0xFFFFFFFF);
                                    }
                                    break;
                                case 10:                        // Photo code
                                    if (inputStr.isEmpty()) {
                                        formStream.writeShort((short) 0xFFFF);
                                        break;
                                    }
                                    try {
                                        // Photo codes must fit a short; a value outside the short
                                        // range throws NumberFormatException and becomes 0xFFFF.
                                        formStream.writeShort(Short.valueOf(inputStr));
                                    } catch (NumberFormatException ex3) {
                                        if (inputStr.length() > 0) {
                                            FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for photo column: " + inputStr, ex3);
                                        }
                                        formStream.writeShort((short) 0xFFFF);
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
            // Nothing is written, which matches the width of 0 that questionByteSize gives this
            // type.
            case 14: // Comment is not recorded in data file because there is no entry
                break;
            case 15:   // Date
                if (answ.isUnfilled()){
                    // Unfilled anyway - set unfilled value
                    formStream.writeInt( 0xFFFFFFFF);
                    break;
                }
                try {
                    // A filled date is taken from the typed text as an integer; text that does not
                    // parse is logged and written as unfilled.
                    int writtenDate = (int) (Integer.valueOf(answ.getInputStr()));
                    formStream.writeInt(writtenDate);
                } catch (NumberFormatException ex3) {
                    FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for date: '" + answ.getInputStr() + "'", ex3);
                    formStream.writeInt(0xFFFFFFFF);
                }
                break;
            case 16:   // Time
                if (answ.isUnfilled()) {
                    // Unfilled anyway - set unfilled value
                    formStream.writeInt(0xFFFFFFFF);
                    break;
                }
                try {
                    // Time answers follow the same pattern as dates: typed integer, or the
                    // unfilled marker on a parse failure.
                    int writtenTime = (int) (Integer.valueOf(answ.getInputStr()));
                    formStream.writeInt(writtenTime);
                } catch (NumberFormatException ex3) {
                    FileLogger.logErrorToFileWithError("FormArr", "Wrong number format for time: '" + answ.getInputStr() + "'", ex3);
                    formStream.writeInt(0xFFFFFFFF);
                }
                break;
            default:      // General question templates
                {
                    // Unlike the integer case, the parsed input is used only for the log lines;
                    // the value written is the stored getIntAnsw.
                    if (answ.isUnfilled()) {
                        formStream.writeInt(0xFFFFFFFF);
                        break;
                    }
                    int intAnsw = answ.getIntAnsw();
                    int inputVal;
                    String errinput;
                    try {
                        inputVal = Integer.parseInt(answ.getInputStr());
                        errinput = null;
                    } catch (NumberFormatException ex3) {
                        errinput = String.format("Wrong other input: '%s'", answ.getInputStr());
                        inputVal = 0;
                    }
                    if (errinput == null && inputVal != intAnsw) {
                        log.writeToFile("Wrong other val: %d, input: '%s'", inputVal, answ.getInputStr());
                        log.writeToFile("Changed other val to: %d", inputVal);
                    }
                    if (errinput != null) {
                        log.writeToFile(errinput);
                    }
                    formStream.writeInt(answ.getIntAnsw());
                }
                break;
            }
        }
        // Answer status flags
        int fieldx = 0;
        // Builds one saved flag per question, first question in the highest bit. A full byte is
        // flushed at the start of the next pass and any remainder at the end, so n questions take
        // (n+7)/8 bytes. With 10 questions where the 1st and 9th are saved, the bytes are 0x80 and
        // 0x80.
        bytes = 0;
        byte outx = 0;
        while (fieldx < tmtData.getQuestionCount()) {
            if (bytes > 7) {                        // Boolean encoder header
                formStream.writeByte(outx);
                bytes = 0;
                outx = 0;
            }
            if (fd.getAnswer(fieldx).isSaved()) {
                // Subtraction binds tighter than the shift, so this sets bit 7 - bytes; with bytes
                // = 0 that is 0x80.
                outx = (byte) (outx | 1 << 7 - bytes);
            }
            fieldx++;
            bytes++;
        }
        if (bytes > 0) {
            formStream.writeByte(outx);
        }
        // Questionaires comments
        for (int i = 0; i < tmtData.getQuestionCount(); i++) {
            // Comment entries use the same shape as other-text entries (question index, row
            // ordinal, column code, alt code, text), with the three middle shorts set to 0.
            Answer answ = fd.getAnswer(i);
            if ((answ.getComment() != null) && (answ.getComment().length() > 0)) {
                formStream.writeShort((short) i);            // Comment input with item code
                formStream.writeShort((short) 0);
                formStream.writeShort((short) 0);
                formStream.writeShort((short) 0);
                formStream.writeString(answ.getComment());
            }
            // Other texts are read only for type 5 and group questions, and entries with a null
            // value are skipped.
            if (tmtData.getQuestion(i).getType() == 5 || tmtData.getQuestion(i).isTypeGroup())   {
                OtherTextList otherTextList = answ.getOtherTextList();
                if (otherTextList != null) {
                    for (Map.Entry<OtherTextList.OtherTextRef, String> entry : otherTextList.getEntries()) {
                        if (entry.getValue() != null) {
                            formStream.writeShort((short) i);            // Other text input with item code, row, column and alt code
                            formStream.writeShort(entry.getKey().getRowOrd());
                            formStream.writeShort(entry.getKey().getColCode());
                            formStream.writeShort(entry.getKey().getAltCode());
                            formStream.writeString(entry.getValue());
                        }
                    }
                }
            }
        }
        // The terminator is written even when no comments exist, so the section is always present.
        formStream.writeShort((short) 0xFFFF);           // End of comments

        // FlagInput
        fieldx = 0;
        // For each question with hasFlagC, writes its index and the answer's timing as a 4-byte
        // int.
        while (fieldx < tmtData.getQuestionCount()) {
            Question q = tmtData.getQuestion(fieldx);
            Answer answ = fd.getAnswer(fieldx);
            if (q.hasFlagC()) {
                formStream.writeShort((short) fieldx);            // FlagInput with item code
                formStream.writeInt(answ.getTiming());
            }
            fieldx++;

        }
        formStream.writeShort((short) 0xFFFF);           // End of flags

        // Multimedia files
        java.util.List<SureFormData.MediaFile> media = fd.getMediaList();
        // Each media entry stores only the base file name (the directory is dropped by
        // File.getName). The file size is cast to int, keeping its low 32 bits, and duration and
        // question are cast to shorts.
        if (media != null) {
            for (SureFormData.MediaFile mfile : media) {
                formStream.writeByte((byte) mfile.getType());
                formStream.writeShort(mfile.getFlags());
                formStream.writeString(new File(mfile.getFileName()).getName());
                formStream.writeInt((int)mfile.getFileSize());
                formStream.writeInt( 0);                     // Hashcode (unused)
                formStream.writeShort((short)mfile.getDuration());  // Duration
                formStream.writeShort((short)mfile.getQuestion());  // Question item
                formStream.writeShort(mfile.getRowOrd());    // Row ord
                formStream.writeShort(mfile.getColCode());    // Col code
            }
        }
        // Additional media files
        if (extraImages.size() != 0) {
            // Signature images from this form use the same entry shape with duration, row and
            // column set to 0, so readers see one continuous media list.
            for (SureFormData.MediaFile mfile : extraImages) {
                formStream.writeByte((byte) mfile.getType());
                formStream.writeShort(mfile.getFlags());
                formStream.writeString(new File(mfile.getFileName()).getName());
                formStream.writeInt((int)mfile.getFileSize());
                formStream.writeInt( 0);                     // Hashcode (unused)
                formStream.writeShort((short) 0);             // Duration
                formStream.writeShort((short)mfile.getQuestion());  // Question item
                formStream.writeShort((short) 0);             // Row ord
                formStream.writeShort((short) 0);             // Col code
            }
        }
        // The media list ends with a single 0xFF byte, unlike the 0xFFFF terminators of the other
        // sections.
        formStream.writeByte((byte) 0xFF);                  // End of media data
        // Call history matching
        if (fd.getCallPhone() != null) {
            // Entries are written only when the form has a call phone: one question index and
            // answer flags pair per saved answer. The terminator below is written in every case.
            for (int i = 0; i < tmtData.getQuestionCount(); i++) {
                Answer answ = fd.getAnswer(i);
                if (answ.isSaved()) {
                    formStream.writeShort((short) i);
                    formStream.writeShort((short) answ.getAnswerFlags());
                }
            }
        }
        // End of call history
        formStream.writeShort((short) 0xFFFF);

        // Write other answer list
        for (int i = 0; i < tmtData.getQuestionCount(); i++) {
            // Each entry holds the question index, row ordinal, column code and a count, then one
            // byte per code, so codes are cast to byte and keep their low 8 bits.
            Question q = tmtData.getQuestion(i);
            Answer answ = fd.getAnswer(i);
            // Type 5 questions with hasFlagG write the selected codes with row and column set to
            // 0.
            if (q.isType5()) {
                 // Write alternative list
                if (q.hasFlagG()) {
                    formStream.writeShort((short) i);  // Question code
                    formStream.writeShort((short) 0);
                    formStream.writeShort((short) 0);
                    formStream.writeShort((short) answ.getAlternatives().size());
                    for (int ii = 0; ii< answ.getAlternatives().size();ii++){
                        formStream.writeByte((byte) ((Question.Alternative) answ.getAlternatives().get(ii)).getCode());
                    }
                }
            } else if (q.isType10()) {
                // Column alt codes for flat group questions
                if (q.hasFlagG()) {
                    // Flat group questions with hasFlagG write one entry per row list, using that
                    // row's ordinal and a column code of 0.
                    Question.Matrix matrix = q.getMatrix();
                    ArrayList<ArrayList<Short>> codings = answ.getMatrixCodeLists(matrix);
                    for (int ii = 0; ii < codings.size(); ii++) {
                        formStream.writeShort((short) i);  // Question code
                        formStream.writeShort(matrix.getRowOrdinal(ii)); // Row ordinal
                        formStream.writeShort((short) 0);  // Column code (now dummy)
                        formStream.writeShort((short) codings.get(ii).size());
                        for (int jj = 0; jj < codings.get(ii).size(); jj++) {
                            formStream.writeByte((byte) codings.get(ii).get(jj).shortValue());
                        }
                    }
                }
            } else if (q.isType13()) {
                // Column choice in group question
                String[] matrixAnsw = answ.getMatrixAnsw();
                // Only multiple-alternative columns that pass isColFlag3 are written, with one
                // entry per row, turning the cell's comma-separated ordinals into codes.
                Question.Matrix matrix = q.getMatrix();
                for (short col = 0; col < matrix.getColCount(); col++) {
                    // Multiple alternatives column type only
                    if (matrix.getColType(col) != 3 || !matrix.isColFlag3(col)) {
                        continue;
                    }
                    AlternativeList alts = matrix.getColAlt(col);
                    for (short row = 0; row < matrix.getRowCount(); row++) {
                        String lineStr;
                        if ((matrixAnsw != null) && (row < matrixAnsw.length) && (matrixAnsw[row] != null)) {
                            lineStr = matrixAnsw[row];
                        } else {
                            lineStr = "";
                        }
                        String[] items = Sure.splitString(lineStr, " ");
                        String[] itemsColAlt = Sure.splitString((col < items.length) ? items[col] : "", ",");
                        formStream.writeShort((short) i);  // Question code
                        formStream.writeShort(matrix.getRowOrdinal(row)); // Row ordinal
                        formStream.writeShort(matrix.getColCode(col));  // Column code
                        formStream.writeShort((short) itemsColAlt.length);
                        int jj = 0;
                        int altOrd = 0;
                        for (String item : itemsColAlt) {
                            try {
                                altOrd = Integer.parseInt(item);
                                formStream.writeByte((byte) alts.findByOrder(altOrd).getCode());
                                jj++;
                            } catch (NumberFormatException ex2) {
                                FileLogger.logErrorToFileWithError("FormArr", "Error converting '" + item + "' to number", ex2);
                            } catch (IndexOutOfBoundsException ex2) {
                                FileLogger.logErrorToFileWithError("FormArr", "Error searchig for " + altOrd + " in colAlt", ex2);
                            }
                        }
                        // The count written before the codes equals the number of comma items, so
                        // items that failed are padded with zero bytes to keep the count and the
                        // bytes equal. For "2,x,4" the count is 3, two codes are written, then one
                        // 0.
                        if (jj < itemsColAlt.length) {
                            log.writeToFile("Different number of colalt codes. Found: " + jj + ", len: " + itemsColAlt.length);
                            // Write dummy codes in array if there aren't significant alt codes
                            while (jj < itemsColAlt.length) {
                                formStream.writeByte((byte) 0);
                                jj++;
                            }
                        }
                    }
                }
            }
        }
        formStream.writeShort((short) 0xFFFF);          // End of lists

        // Add altIndividual
        for (int i = 0; i<tmtData.getQuestionCount(); i++) {
            // Only type 1 or type 5 questions with hasQuestionFlag1 and a stored alternative
            // rotation list are written. The list holds positions in the question's alternatives,
            // and each is written as the code at that position.
            Question q = tmtData.getQuestion(i);
            if (!q.isType1() && !q.isType5()){
                continue;
            }
            if (!q.hasQuestionFlag1()) {
                continue;
            }
            Answer answ = fd.getAnswer(i);
            if (answ.getAltRotationList() != null) {
                formStream.writeShort((short) i);  // Question code
                formStream.writeShort((short) answ.getAltRotationList().size());
                for (short it: answ.getAltRotationList()){
                    formStream.writeShort(q.getAlternatives().get(it).getCode());
                }
            }
        }
        formStream.writeShort((short) 0xFFFF);          // End of lists

        // Group question confirmation data
        if (omitUnrotate || omitRowRotate) {
            // Entered only when the answer loop set a flag. Each entry is a numeric group question
            // with hasQuestionFlag1 and a rotation list: row positions are written as row ordinals
            // and column positions as column codes. A missing side gets a count of 0.
            for (int i = 0; i<tmtData.getQuestionCount(); i++) {
                Question q = tmtData.getQuestion(i);
                if (!q.isNumericGroupType())
                    continue;
                if (!q.hasQuestionFlag1()) {
                    continue;
                }
                Answer answ = fd.getAnswer(i);
                Question.Matrix matrix = q.getMatrix();
                if ((answ.getRowRotationList() != null) || (answ.getColRotationList() != null)) {
                    formStream.writeShort((short) i);  // Question code
                    if (answ.getRowRotationList() != null) {
                        formStream.writeShort((short) answ.getRowRotationList().size());
                        for (short it : answ.getRowRotationList()) {
                            formStream.writeShort(matrix.getRowOrdinal(it));   // Row ordinal
                        }
                    } else {
                        formStream.writeShort((short) 0);   // No row rotations
                    }
                    if (answ.getColRotationList() != null) {
                        formStream.writeShort((short) answ.getColRotationList().size());
                        for (short it : answ.getColRotationList()) {
                            formStream.writeShort(matrix.getColCode(it)); // Col code
                        }
                    } else {
                        formStream.writeShort((short) 0);   // No col rotations
                    }
                }
            }
        }
        formStream.writeShort((short) 0xFFFF);              // End of int lists

        // Group question alternative confirmation data
        for (int i = 0; i<tmtData.getQuestionCount(); i++) {
            // For each group question, each column key in the rotation map whose column has an
            // alternative list is written as the question index, column code, count and the codes
            // at the stored positions. Columns follow the map's key order.
            Question q = tmtData.getQuestion(i);
            if (!q.isType13()) {
                continue;
            }
            Answer answ = fd.getAnswer(i);
            if (answ.getColAltRotationList() != null) {
                Question.Matrix matrix = q.getMatrix();
                for (short col : answ.getColAltRotationList().keySet()) {
                    AlternativeList altList2 = matrix.getColAlt(col);
                    if (altList2 == null) {
                        // Skip
                        continue;
                    }
                    formStream.writeShort((short) i);  // Question index
                    formStream.writeShort(matrix.getColCode(col));
                    formStream.writeShort((short) answ.getColAltRotationList().get(col).size());
                    for (short it : answ.getColAltRotationList().get(col)) {
                        formStream.writeShort(altList2.get(it).getCode());
                    }
                }
            }
        }
        formStream.writeShort((short) 0xFFFF);          // End of int lists

        // Question confirmation data
        if (fd.getQuestionRotationList() != null){
            // Question positions are written as bare shorts with no count, so only the terminator
            // marks where the list ends.
            for (int it : fd.getQuestionRotationList()){
                    formStream.writeShort((short) it);
            }
        }
        // This terminator closes the form record; the next form begins right after it.
        formStream.writeShort((short) 0xFFFF);              // End of int lists

    }

    // Logs each form operation
    public static void storeForm(SureFormData form, boolean updateData) {
        // Adds a form record to the tracker file; updateData is stored as a 1/0 byte in that
        // record.
        writeTrackerEntry(null, false, form, updateData);
    }
    // Logs each location update
    public static void storeLocation(Location loc, boolean afterError) {
        // Adds a location record; afterError is stored as the record's error byte.
        writeTrackerEntry(loc, afterError, null, false);
    }
    // Store tracker items to file
    @SuppressLint("DefaultLocale")
    private static void writeTrackerEntry(Location loc, boolean error, SureFormData form, boolean updateData) {
        // The record kind is chosen only by whether loc is null: a location record reads loc, and
        // a form record reads form, which must then be non-null.
        File file = Sure.getTrackerFile();
        boolean logLocation = loc != null;

        // Locking on the File object keeps calls that share that instance from interleaving their
        // appends and rollbacks.
        synchronized(file) {
            DataOutputStream os = null;
            // Remember actual file length for eventual recovery
            long fileSize = 0;
            try {
                // The length before appending is kept so that a failed write can be cut back to
                // it.
                fileSize = file.exists() ? file.length() : 0;
                try {
                    // Opened in append mode so each call adds one record after the existing ones;
                    // an open failure is logged and nothing is written.
                    os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
                } catch (FileNotFoundException ex) {
                    FileLogger.logErrorWithError("FormArr", "Cannot open/create tracker file", ex);
                    return;
                }
                ByteDataFormatHelper formStream = new ByteDataFormatHelper(os);    // Encoded helper
                formStream.setCodepage(65001);                                      // UTF-8 code page
                // Signature
                formStream.writeByte((byte) 0x53);			// 1. Signature byte [S]
                formStream.writeByte((byte) 0x89);			// 2. Signature byte [0x89]
                formStream.writeByte((byte) 0x89);			// 3. Signature byte [0x89]
                formStream.writeByte((byte) 0x53);			// 4. Signature byte [S]
                formStream.writeByte((byte) 3);             // 5. Array version number
                // 6. Locations/forms
                formStream.writeByte(logLocation ? (byte) 1 : (byte) 2);
                // The pre-append length is written through writeKeyedLong with the user name as
                // its key argument, so each record carries the offset where it starts.
                formStream.writeString(Sure.getAppSettings().getCurrentUser());
                formStream.writeKeyedLong(Sure.getAppSettings().getCurrentUser(), fileSize);   // Settings key with current file length
                formStream.writeString(Sure.getAppUserId());   // Logged user ID

                formStream.writeString(Sure.getVersionName()); // Mobile application version
                if (logLocation) {
                    formStream.writeString(Sure.formatTimestampFull(loc.getTime()));
                    // A provider named "GPS" in any letter case writes 1, and any other provider
                    // writes 2.
                    formStream.writeByte((byte) (loc.getProvider().toUpperCase().equals("GPS") ? 1 : 2));
                    formStream.writeByte((byte) (error ? 1 : 0));
                    formStream.writeDouble(loc.getLatitude());
                    formStream.writeDouble(loc.getLongitude());
                    // Speed is widened from the platform float to a double for the record.
                    formStream.writeDouble(loc.getSpeed());
                    formStream.writeByte(Sure.getBatteryLevel());       // Battery level
                } else {
                    // The form record starts with display times, template name and unique ID, then
                    // status, reason, fake-GPS flag and the last-modified position.
                    formStream.writeString(form.getCreatedDisplay());
                    formStream.writeString(form.getCreatedActualDisplay());
                    formStream.writeString(form.getTemplate().getTemplateName());
                    formStream.writeInt(form.getUniqId());
                    formStream.writeByte(updateData ? (byte) 1 : (byte) 0);
                    formStream.writeByte((byte) form.getStatusCode());
                    formStream.writeByte((byte) form.getReasonCode());
                    formStream.writeByte((byte) (form.isFakeGpsEnabled() ? 1 : 0));     // Fake GPS status
                    formStream.writeDouble(form.getLatitudeModified());
                    formStream.writeDouble(form.getLongitudeModified());
                    // Quota plan data
                    formStream.writeString(form.getPlanName());     // Plan name
                    // Without a quota plan, both the manipulated-time and out-of-fence bytes are
                    // 0.
                    QuotaPlan plan = form.getTemplateQuotaPlan();       // Quota plan data
                    if (plan != null) {
                        // The time byte is 1 when the form was created before the plan's GPS time;
                        // a GPS time of 0 also writes 1.
                        if (plan.getGpsDateTime() != 0) {       // Not zero means calculated
                            formStream.writeByte(form.getDateTimeCreated() < plan.getGpsDateTime() ?
                                    (byte) 1 : (byte) 0);   // Manipulated time
                        } else {
                            formStream.writeByte((byte) 1);
                        }
                        // Out of fence
                        if (!form.getTemplateQuotaPlan().hasGpsLocation() || plan.getGpsRadius() <= 0) {
                            formStream.writeByte((byte) 1); // OutOfFence means ignored
                        } else {
                            // With no plan location or a radius of 0 or less, the fence byte is 1.
                            // Otherwise it is 1 only when the form has a location farther than the
                            // radius, e.g. radius 500 and distance 620. A form without a location
                            // counts as inside.
                            formStream.writeByte((byte) ((form.getLocation() != null) &&
                                    (form.getLocation().distanceTo(plan.getGpsLat(), plan.getGpsLon()) > plan.getGpsRadius()) ? 1 : 0));
                        }
                    } else {
                        formStream.writeByte((byte) 0);     // No manip
                        formStream.writeByte((byte) 0);     // Inside fence
                    }
                    // Battery status
                    formStream.writeByte(form.getBatteryLevel());   // Battery status after quest
                }
                // Device dimensions
                Pair<Integer, Integer> screenSize = Sure.getAppSettings().getScreenSize();
                // The screen width and height are narrowed to shorts and written for both record
                // kinds.
                formStream.writeShort((short) (int) screenSize.first);
                formStream.writeShort((short) (int) screenSize.second);
                // Closing flushes the buffer, so an IOException from a write or from close goes to
                // the rollback below.
                os.close();
            } catch (IOException ex) {
                // In case of error delete just created location
                if (os != null) {
                    // Close stream in case of error
                    try {
                        os.close();
                    } catch (IOException ex2) {
                        // Nothing to do
                    }
                }
                // Delete a new file, otherwise truncate to the last saved size
                if (fileSize == 0) {
                    // A file that was empty or absent before this call is deleted. Otherwise it is
                    // cut back to its earlier length, which drops the partial record and keeps
                    // earlier entries.
                    file.delete();
                } else {
                    try {
                        RandomAccessFile fd = new RandomAccessFile(file, "rw");
                        fd.setLength(fileSize);
                        fd.close();
                    } catch (IOException ex1) {
                        FileLogger.logErrorWithError("FormArr", "Cannot resize file", ex1);
                    }
                }
                // The error is logged only after the rollback, and nothing is thrown to the
                // caller.
                FileLogger.logErrorWithError("FormArr", logLocation ? "ERROR Store location" : "ERROR Store form", ex);
            }
        }
    }

    // External data manipulation
    public void addForm(SureFormData form) {
        // completedCount is updated at add time, so later status changes on a form are not
        // reflected in it.
        if (forms == null) {
            forms = new ArrayList<SureFormData>();
        }
        forms.add(form);
        if (form.isCompleted()) {
            completedCount++;
        }
    }

    /**
     * Returns the name set by setName; exportArray uses it for file names and the header.
     */
    public String getName2() {
        return name;
    }

    public SureFormData getForm(int index) {
        // Returns null when no list exists; an index outside the list throws from ArrayList.
        return forms == null ? null : forms.get(index);
    }

    public int getFormCount() {
        return forms == null ? 0 : forms.size();
    }

    public int getCompletedCount() {
        // Counts forms that were complete when added, not forms written by exportArray.
        return completedCount;
    }

    public TmtData getTmtData() {
        return tmtData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTmtData(TmtData tmtData) {
        // Must be set before exportArray, which reads quotas, questions and the header from it.
        this.tmtData = tmtData;
    }
}
