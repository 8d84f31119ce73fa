/*
 * Holds one survey question as loaded from a template: per-language texts picked by SureFormData's
 * current language index, a numeric type code, a letter flag string and a flag byte, jump targets
 * with reason codes, answer-count bounds, value ranges, alternatives and an optional matrix of
 * rows and columns. Callers fill it through setters and add methods, and must call
 * setCodeTableName before resolveCls to link its code table. While a form is answered, usedAlt
 * records the alternative codes picked, and the transient excludedAlt list overrides it in
 * isAltUsed. RangeOne entries decide whether a numeric value is accepted, and RangeTwo entries
 * decide where that value jumps.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressWarnings("serial")
public class Question implements Serializable {

	/**
	 * Returns altMin as stored, without the -1 substitution that getAltMin applies to unset or
	 * inverted bounds.
	 */
	public int getRawAltMin(){
		return altMin;
	}

	/**
	 * Removes only the first matching entry and stops; addUsedAlt keeps codes unique, so at most
	 * one match exists. Returns false when the code was not recorded.
	 */
	public boolean removeUsedAlt(int code){
		for(int i=0;i<usedAlt.size();i++){
			if(usedAlt.get(i)==code){
				usedAlt.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses duplicates, returning false, so usedAlt stays a set of distinct codes in the order
	 * they were first added.
	 */
	public boolean addUsedAlt(int code){
		for(Integer alt: usedAlt){
			if(alt==code){
				return false;
			}
		}
		usedAlt.add(code);
		return true;
	}

	/**
	 * Looks only at usedAlt and ignores exclusions, unlike isAltUsed.
	 */
	public boolean isAltInUsed(int altCode){
		for(Integer alt: usedAlt){
			if(alt==altCode){
				return true;
			}
		}
		return false;
	}

	/**
	 * Exclusions win: a code in both lists reports false. The null check is needed because
	 * excludedAlt is transient and is null after deserialization until clearExcludedAlt or
	 * addExcludedAlt recreates it.
	 */
	public boolean isAltUsed(int altCode){
		if(excludedAlt!=null){
			for(Integer alt: excludedAlt){
				if(alt==altCode){
					return false;
				}
			}
		}
		for(Integer alt: usedAlt){
			if(alt==altCode){
				return true;
			}
		}
		return false;
	}

	public void clearUsedAlt(){
		usedAlt.clear();
	}

	public void clearExcludedAlt(){
		// Recreated lazily for the same reason as in isAltUsed: a deserialized question arrives
		// with excludedAlt null.
		if(excludedAlt==null){
			excludedAlt=new ArrayList<Integer>();
		}
		excludedAlt.clear();
	}

	/**
	 * Duplicates are not filtered here, unlike addUsedAlt.
	 */
	public void addExcludedAlt(int code){

		if(excludedAlt==null){
			excludedAlt=new ArrayList<Integer>();
		}
		excludedAlt.add(code);
	}

	private static final long serialVersionUID = -408788643562532060L;

	/**
	 * Each text array is indexed by SureFormData.getLangIndex(), so it must be set and have an
	 * entry for every language index in use before its getter is called.
	 */
	private String[] question = null;
	private String[] comment = null;
	private String[] defaultText;
	private String id;
	private byte type;
	private boolean exclusive = false;
	private String flags;
	private short jumpIfBlank = 0;
	private short jumpIfBlankReasonCode = 0;
	private short jump = 0;
	private short jumpReasonCode = 0;

	private short qty = 0;

	/**
	 * Bit set read by hasQuestionFlag1 to hasQuestionFlag8 and the isFlag4*Numeric methods; bit 2
	 * drops column ordinals and bit 4 drops row ordinals in getColumnText and getRowText.
	 */
	private byte questionflags;
	/**
	 * Bounds on the number of answers. Both 0, or min above a max other than -1, are reported as
	 * -1 by getAltMin and getAltMax. For type 14 altMin holds the delay read by
	 * getAutoAdvanceDelay.
	 */
	private int altMin;
	private int altMax;

	private String codeTableName;

	private String expression;

	private ClsData cls;

	private ArrayList<RangeOne> rOneList = new ArrayList<RangeOne>();
	private ArrayList<RangeTwo> rTwoList = new ArrayList<RangeTwo>();
	private AlternativeList alternatives = new AlternativeList();

	private Matrix matrix = null;
	/**
	 * -1 means no index has been set.
	 */
	private int signatureAttachIndex = -1;

	/**
	 * Serialized with the question, so picked codes survive a save and reload, unlike excludedAlt.
	 */
	private ArrayList<Integer> usedAlt = new ArrayList<Integer>();
	private transient ArrayList<Integer> excludedAlt = new ArrayList<Integer>();

	public Question() {

	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(byte b) {
		// Code 11 is folded into type 9 with exclusive set, so getType returns 9 for it and
		// isType9 and isExclusive9 are both true.
		if (b == 11) {
			type = 9;
			exclusive = true;
		} else {
			type = b;
		}
	}

	public byte getType() {
		return type;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getFlags() {
		return flags;
	}

	/**
	 * Guard shared by the hasFlag* methods; the letters they test are case-sensitive, so "k" and
	 * "K" are different flags.
	 */
	private boolean isFlagsEmpty() {
		return getFlags() == null || flags.equals("");
	}

	public void setJumpIfBlank(short jump, short reason) {
		jumpIfBlank = jump;
		jumpIfBlankReasonCode = reason;
	}

	public short getJumpIfBlank() {
		return jumpIfBlank;
	}

	public short getJumpIfBlankReasonCode() {
		return jumpIfBlankReasonCode;
	}

	public void setJump(short jump, short reason) {
		this.jump = jump;
		jumpReasonCode = reason;
	}

	public short getJump() {
		return jump;
	}

	public short getJumpReasonCode() {
		return jumpReasonCode;
	}

	public void setQty(short qty) {
		this.qty = qty;
	}
	
	public String getComment() {
		return comment[SureFormData.getLangIndex()];
	}

	public void setComment(String[] t) {
		// Shallow copies keep later changes to the caller's array from reaching this question;
		// setQuestionText and setDefaultText do the same.
		comment = t.clone();
	}

	public ClsData getCls() {
		return cls;
	}

	/**
	 * Calculated questions (type 20 and above) carry an expression instead of ranges.
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setCodeTableName(String codeTableName) {
		this.codeTableName = codeTableName;
	}

	public void resolveCls(HashMap<String, ClsData> clsmap) {
		// cls is null when the map has no entry for codeTableName.
		cls = clsmap.get(codeTableName);
	}

	public String getQuestionText() {
		return question[SureFormData.getLangIndex()];
	}

	public void setQuestionText(String[] t) {
		question = t.clone();
	}

	public Matrix getMatrix() {

		// Created on first request; getColumnText and getRowText read the field directly, so the
		// matrix must exist before they are called.
		if (matrix == null) {
			matrix = new Matrix();
		}

		return matrix;
	}

	public String getColumnText(int i) {
		// Example: column ordinal 3 with text "Yes" gives "3. Yes", or just "Yes" when question
		// flag bit 2 is set.
		return matrix.formatCol(i, hasQuestionFlag2());
	}

	public String getRowText(int i) {
		return matrix.formatRow(i, hasQuestionFlag4());
	}

	// SIGNATRUE
	public void setSignatureAttachIndex(int index) {
		signatureAttachIndex = index;
	}

	public int getSignatureAttachIndex() {
		return signatureAttachIndex;
	}

	// SIGNATRUE

	public boolean hasQuestionFlag1() {
		return (questionflags & 0x01) != 0;
	}

	public boolean hasQuestionFlag2() {
		return (questionflags & 0x02) != 0;
	}

	public boolean hasQuestionFlag4() {
		return (questionflags & 0x04) != 0;
	}

	public boolean hasQuestionFlag8() {
		return (questionflags & 0x08) != 0;
	}

	public byte getQuestionFlags() {
		return questionflags;
	}

	public void setQuestionFlags(byte b) {
		questionflags = b;
	}

	public void setAltRange(int min, int max) {
		altMin = min;
		altMax = max;
	}

	public int getAltMax() {
		// Worked cases: min 0 and max 0 give -1; min 5 and max 3 give -1; min 2 and max -1 give -1
		// here but 2 from getAltMin, since a max of -1 is never treated as inverted.
		if (altMin == 0 && altMax == 0 || altMax != -1 && altMin > altMax) {
			return -1;
		} else {
			return altMax;
		}
	}

	public int getAltMin() {
		if (altMin == 0 && altMax == 0 || altMax != -1 && altMin > altMax) {
			return -1;
		} else {
			return altMin;
		}

	}

	/**
	 * Same as setAltRange, with the shorts widened to int.
	 */
	public void setAltRangeShort(short min, short max) {
		altMin = min;
		altMax = max;
	}

	public String getDefaultText() {
		// Returns "" both when no default text was set and when the current language has none.
		return defaultText == null || defaultText[SureFormData.getLangIndex()] == null ? "" : defaultText[SureFormData.getLangIndex()];
	}

	public void setDefaultText(String[] t) {
		defaultText = t.clone();
	}

	public boolean isType1() {
		return type == 1;
	}

	public boolean isType9() {
		return type == 9;
	}
	public boolean isType15() {
		return type == 15;
	}
	public boolean isType12() {
		return type == 12;
	}

	public boolean isType3() {
		return type == 3;
	}

	public boolean isType7() {
		return type == 7;
	}

	public boolean isType5() {
		return type == 5;
	}
	public boolean isType14() {
		return type == 14;
	}
	public boolean isType16() {
		return type == 16;
	}
	public boolean isType6Or3() {
		return type == 6 || type == 3;
	}

	public boolean isType6() {
		return type == 6;
	}

	public boolean isType2() {
		return type == 2;
	}

	public boolean isType2Flag2() {
		return type == 2 && (questionflags & 2) != 0;
	}

	public boolean isType13() {
		return type == 13;
	}

	public boolean isType10() {
		return type == 10;
	}

	public boolean isType2FlagDI() {
		// Unlike the hasFlag* methods this reads flags without an empty check, so flags must be
		// set for type 2 questions; hasFlagW has the same precondition.
		return type == 2 && flags.contains("D") && flags.contains("I");
	}

	public boolean isExclusive9() {
		return type == 9 && exclusive;
	}

	public boolean isNumericGroupType() {
		// Matches the same codes as isTypeGroup plus 11.
		return type == 9 || type == 10 || type == 11 || type == 13;
	}

	public boolean isTypeGroup() {
		return isType9() || isType10() || isType13();
	}

	public boolean isTypeAtLeast20() {
		return type >= 20;
	}

	public boolean isChoiceType() {
		return type == 5 || type == 1 || type == 7;
	}

	/**
	 * An information question (type 14) takes no answer, so Next goes on without validation.
	 */
	public boolean isAutoAdvance() {
		return type == 14;
	}

	/**
	 * Seconds an information question stays on screen: the single value a type 14 record carries
	 * (TmtFileReader stores it as both range bounds). 0 for other types.
	 */
	public int getAutoAdvanceDelay() {
		return type == 14 ? altMin : 0;
	}

	/**
	 * The template format read by TmtFileReader carries no marker for a question that copies the
	 * answer of the latest form, so no question does.
	 */
	public boolean isReusePrevious() {
		return false;
	}

	/**
	 * The template format read by TmtFileReader carries no marker for an auto-numbered question,
	 * so no question is one.
	 */
	public boolean isAutoNumber() {
		return false;
	}

	/**
	 * Lowercase "f" alone allows a photo without requiring it; "F" requires one.
	 */
	public boolean isPhotoOptional() {
		return hasFlagF() && !hasFlagUpperF();
	}

	public boolean hasFlagT() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("T");
	}

	public boolean hasFlagM() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("M");
	}

	public boolean hasFlagK() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("k");
	}

	public boolean hasFlagK2() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("K");
	}

	public boolean hasFlagF() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("f") || flags.contains("F");
	}

	public boolean hasFlagUpperF() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("F");
	}

	public boolean hasFlagW2() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("W");
	}

	public boolean hasFlagG() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("G");
	}

	public boolean hasFlagH() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("H");
	}

	public boolean hasFlagC() {
		if (isFlagsEmpty())
			return false;
		return flags.contains("C");

	}

	public boolean hasFlagN() {
		// An exclusive type 9 question never reports N, whatever its flags say.
		if (isExclusive9() || isFlagsEmpty())
			return false;
		return flags.contains("N");

	}

	public boolean hasFlagW() {
		return type == 2 && flags.contains("D");
	}

	public void sortAlternatives() {
		// Ascending by ord; Collections.sort is stable, so alternatives with equal ord keep their
		// insertion order. Subtracting two shorts cannot overflow int.
		Collections.sort(alternatives, new Comparator<Alternative>() {
			public int compare(Alternative o1, Alternative o2) {
				return o1.ord - o2.ord;
			}
		});
	}

	public void addAlternative(Alternative alt) {
		alternatives.add(alt);
	}

	public AlternativeList getAlternatives() {
		return alternatives;
	}

	public void addRangeOne(RangeOne r) {
		rOneList.add(r);
	}

	public void addRangeTwo(RangeTwo r) {
		rTwoList.add(r);
	}

	/**
	 * Scans RangeTwo entries in the order they were added and uses the first one containing the
	 * value; the reason code is written into the holder only on a match, otherwise -1 is returned
	 * and the holder is left as it was. Example: ranges [1,5] jump 7 and [3,9] jump 12 give 7 for
	 * value 4.
	 */
	public short resolveJumpForValue(float value, Answer.ShortHolder reasonCode) {
		for (int i = 0; i < rTwoList.size(); i++) {
			if (rTwoList.get(i).contains(value)) {
				short result = rTwoList.get(i).getJump();
				reasonCode.value = rTwoList.get(i).getReasonCode();
				return result;
			}
		}
		return -1;
	}

	public boolean inRangeTwo(float v) {
		// An empty list means no value triggers a jump, while inRangeOne treats an empty list as
		// accepting every value.
		if (rTwoList.size() == 0) {
			return false;
		}
		for (int i = 0; i < rTwoList.size(); i++) {
			if (rTwoList.get(i).contains(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds are inclusive. Example: with ranges [1,5] and [10,20], 7 is rejected while 5 and 10
	 * are accepted.
	 */
	public boolean inRangeOne(float v) {
		if (rOneList.size() == 0) {
			return true;
		}

		for (int i = 0; i < rOneList.size(); i++) {
			if (rOneList.get(i).contains(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the texts, type, exclusive, flags, code table name, both jump targets and the
	 * answer bounds; id, reason codes, qty, question flags, ranges, alternatives, matrix and used
	 * codes are ignored. The text loops run over this object's array lengths, so question, comment
	 * and flags must be set on both sides.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Question)) {
			return false;
		}

		Question q = (Question) obj;

		// [[question]]
		for (int i = 0; i < question.length; i++) {
			if (!question[i].equals(q.question[i])) {
				
				return false;
			}
		}
		
		// [[comment]]
		for (int i = 0; i < comment.length; i++) {
			if (!comment[i].equals(q.comment[i])) {
				
				return false;
			}
		}


		// Both default texts must be present or both absent before the element loop below.
		if (defaultText == null && q.defaultText != null || defaultText != null && q.defaultText == null) {
			return false;
		}

		if (defaultText != null) {
			// [[defaultText]]
			for (int i = 0; i < defaultText.length; i++) {
				if (!defaultText[i].equals(q.defaultText[i])) {
					return false;
				}
			}
		}

		if (type != q.type || exclusive != q.exclusive || !flags.equals(q.flags) || codeTableName == null && q.codeTableName != null || codeTableName != null && !codeTableName.equals(q.codeTableName) || jumpIfBlank != q.jumpIfBlank || jump != q.jump || altMin != q.altMin || altMax != q.altMax) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Adds up the hashes of the same fields equals compares; addition makes the result
		// independent of text order within each array.
		int hash = 19;

		for (int i = 0; i < question.length; i++) {
			hash += question[i].hashCode();
		}
		for (int i = 0; i < comment.length; i++) {
			hash += comment[i].hashCode();
		}
		if (defaultText != null) {
			for (int i = 0; i < defaultText.length; i++) {
				hash += defaultText[i].hashCode();
			}
		}
		hash += type + (exclusive ? 1 : 0) + flags.hashCode() + (codeTableName == null ? 0 : codeTableName.hashCode()) + (jumpIfBlank + jump + altMin + altMax);

		return hash;
	}

	/**
	 * Always prints the text alone, with no ordinal, whatever its 0x400 flag bit says.
	 */
	public static class AlternativeHideOrd extends Alternative {
		private static final long serialVersionUID = 2063142921357743178L;

		public AlternativeHideOrd(short code, short ord, short f, short jmp, short reasonCode, String[] text) {
			super(code, ord, f, jmp, reasonCode, text);
		}

		public AlternativeHideOrd(short code, short ord, String[] text) {
			super(code, ord, text);
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * One selectable answer. Equality and hash depend on code alone, so two alternatives with the
	 * same code are equal even if their text or ord differ.
	 */
	public static class Alternative implements Serializable {
		private static final long serialVersionUID = -9072404514371785154L;

		private short code = 0;
		private short ord = 0;
		private short flag = 0;
		private short jmp = 0;
		private short reasonCode = 0;
		private String[] txt = null;

		public Alternative(short code, short ord, short f, short jmp, short reasonCode, String[] text) {
			this.code = code;
			this.ord = ord;
			// flag 0x200 is kept only together with flag 0x100
			flag = (f & 0x100) == 0 ? (short) (f & ~0x200) : f;
			this.jmp = jmp;
			this.reasonCode = reasonCode;
			if (text != null) {
				txt = text.clone();
			}
		}

		/**
		 * Leaves reasonCode at 0; with a null text, getText cannot be used.
		 */
		public Alternative(short code, short ord, String[] text) {
			this.code = code;
			this.ord = ord;
			flag = 0;
			jmp = 0;
			if (text != null) {
				txt = text.clone();
			}
		}

		public short getCode() {
			return code;
		}

		public short getFlag() {
			return flag;
		}

		public boolean isFlag4() {
			return (flag & 4) != 0;
		}

		public boolean isHideOrd() {
			return (flag & 0x400) != 0;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Alternative && code == ((Alternative) obj).code;
		}

		@Override
		public int hashCode() {
			return code;
		}

		public boolean isFlag8() {
			return (flag & 8) != 0;
		}

		public boolean isFlag8And64() {
			// True only when bits 8 and 64 are both set, e.g. flag 0x48 or 0x4C, but not 0x08.
			return (flag & 0x48) == 0x48;
		}

		public boolean isFlag256() {
			return (flag & 0x100) != 0;
		}

		public boolean isFlag512() {
			return (flag & 0x200) != 0;
		}

		public boolean isFlag2() {
			return (flag & 2) != 0;
		}

		public boolean isFlag1() {
			return (flag & 1) != 0;
		}

		public short getJump() {
			return jmp;
		}

		public short getReasonCode() {
			return reasonCode;
		}

		public short getOrd() {
			return ord;
		}

		public String getText() {
			// Indexed by the current language, so txt must have an entry for it.
			return txt[SureFormData.getLangIndex()];
		}

		@Override
		public String toString() {
			// Bit 0x400 shows the text alone; otherwise ord 2 with text "No" prints "2. No".
			if ((flag & 0x400) != 0) {
				return getText();
			}
			return String.valueOf(getOrd()) + ". " + getText();
		}
	}

	/**
	 * Both bounds are inclusive; a range whose from exceeds to matches no value.
	 */
	public static class RangeOne implements Serializable {
		private static final long serialVersionUID = 5069545047704808191L;

		private float from;
		private float to;

		public RangeOne(float v1, float v2) {
			from = v1;
			to = v2;
		}

		public boolean contains(float v) {
			return v >= from && v <= to;
		}
	}

	/**
	 * Inclusive range like RangeOne, plus the jump target and reason code returned by
	 * resolveJumpForValue.
	 */
	public static class RangeTwo implements Serializable {
		private static final long serialVersionUID = -496377846649886396L;

		private float from = 0;
		private float to = 0;
		private short jump = 0;
		private short reasonCode = 0;

		public RangeTwo(float v1, float v2, short jmp, short reasCode) {
			from = v1;
			to = v2;
			jump = jmp;
			reasonCode = reasCode;
		}

		public boolean contains(float v) {
			return v >= from && v <= to;
		}

		public short getJump() {
			return jump;
		}

		public short getReasonCode() {
			return reasonCode;
		}
	}

	/**
	 * Rows and columns are kept in insertion order, and every int index taken by the accessors is
	 * a position in those lists, not an ordinal or code; indexOfColCode, indexOfColOrdinal and
	 * indexOfRow translate between them.
	 */
	public static class Matrix implements Serializable {
		private static final long serialVersionUID = -9072404514351285154L;

		private class MatrixRow implements Serializable {
			private static final long serialVersionUID = -9072404514351285124L;

			private short ordinal;
			private String[] text;
			private byte flag;

			public MatrixRow(short ord, String[] text, byte f) {
				ordinal = ord;
				// The array is stored as given; addRow passes in a clone.
				this.text = text;
				flag = f;
			}

		}

		private class MatrixCol implements Serializable {
			private static final long serialVersionUID = -9072404514351285125L;

			private short code;
			private short ordinal;
			private String[] text;
			private short flag;
			private byte coltype;
			private AlternativeList colalt;
			private short answerMin;
			private short answerMax;

			public MatrixCol(short code, short ord, byte type, String[] text, byte f, AlternativeList colalt, short answerMin, short answerMax) {
				this.code = code;
				ordinal = ord;
				this.text = text;
				flag = f;
				coltype = type;
				this.colalt = colalt;
				this.answerMin = answerMin;
				this.answerMax = answerMax;

				// Inverted bounds reset both to -1. Example: answerMin 5 with answerMax 3 becomes
				// -1 and -1, while answerMax -1 keeps answerMin as given.
				if (answerMax != -1 && answerMin > answerMax) {
					this.answerMax = -1;
					this.answerMin = -1;
				}

			}

			public MatrixCol(short code, short ord, String[] text, byte f) {
				this.code = code;
				ordinal = ord;
				this.text = text;
				flag = f;
				// coltype -1 matches none of the isColType* checks, and colalt stays null.
				coltype = -1;
				colalt = null;
				answerMin = answerMax = -1;
			}

		}

		/**
		 * Starts at 0, so it stays 0 if every added column code is zero or negative.
		 */
		private short maxColCode = 0;

		private ArrayList<MatrixNavRule> navRules = new ArrayList<MatrixNavRule>();
		private ArrayList<MatrixRow> rows = new ArrayList<MatrixRow>();
		private ArrayList<MatrixCol> cols = new ArrayList<MatrixCol>();

		public Matrix() {
		}

		public short getMaxColCode() {
			return maxColCode;
		}

		public void addColSimple(short code, short ord, String[] text, byte f) {
			// The text is cloned here because MatrixCol stores the array it receives.
			cols.add(new MatrixCol(code, ord, text.clone(), f));

			// pre-calcolo del codice massimo
			if (maxColCode < code) {
				maxColCode = code;
			}
		}

		public void addCol(short code, short ord, byte type, String[] text, byte f, AlternativeList colalt, short answerMin, short answerMax) {
			cols.add(new MatrixCol(code, ord, type, text.clone(), f, colalt, answerMin, answerMax));

			// pre-calcolo del codice massimo
			if (maxColCode < code) {
				maxColCode = code;
			}
		}

		public void addRow(short ord, String[] text, byte f) {
			rows.add(new MatrixRow(ord, text.clone(), f));
		}

		public int indexOfColCode(short code) {
			for (int i = 0; i < cols.size(); i++) {
				if (cols.get(i).code == code) {
					return i;
				}
			}
			return -1;
		}

		public int indexOfColOrdinal(short ordinal) {
			for (int i = 0; i < cols.size(); i++) {
				if (cols.get(i).ordinal == ordinal) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Columns of type 0, 2 and 3 count as input columns.
		 */
		public boolean isColTypeInput(int ind) {
			byte t = cols.get(ind).coltype;
			return t == 0 || t == 2 || t == 3;
		}

		public boolean isColType0(int ind) {
			return cols.get(ind).coltype == 0;
		}

		public boolean isColType3(int ind) {
			return cols.get(ind).coltype == 3;
		}

		public boolean isColType2(int ind) {
			return cols.get(ind).coltype == 2;
		}

		public boolean isColType6(int ind) {
			return cols.get(ind).coltype == 6;
		}

		public boolean isColType4Or9(int ind) {
			return cols.get(ind).coltype == 4 || cols.get(ind).coltype == 9;
		}

		public boolean isColType2Or5(int ind) {
			byte t = cols.get(ind).coltype;
			return t == 2 || t == 5;
		}

		public boolean isColType7(int ind) {
			return cols.get(ind).coltype == 7;
		}

		public boolean isColType8(int ind) {
			return cols.get(ind).coltype == 8;
		}

		public AlternativeList getColAlt(int ind) {
			return cols.get(ind).colalt;
		}

		public boolean isRowFlag1(int ind) {
			return (rows.get(ind).flag & 1) != 0;
		}

		public boolean isColFlag4(int ind) {
			return (cols.get(ind).flag & 4) != 0;
		}

		public boolean isColFlag8(int ind) {
			return (cols.get(ind).flag & 8) != 0;
		}

		public boolean isColFlag128(int ind) {
			return (cols.get(ind).flag & 0x80) != 0;
		}

		public boolean isColFlag8And64(int ind) {
			return (cols.get(ind).flag & 8) != 0 && (cols.get(ind).flag & 0x40) != 0;
		}

		public boolean isColFlag3(int ind) {
			return (cols.get(ind).flag & 0x10) != 0;
		}

		public boolean isColFlag2(int ind) {
			return (cols.get(ind).flag & 2) != 0;
		}

		public boolean isColFlag1(int ind) {
			return (cols.get(ind).flag & 1) != 0;
		}

		// Range / control [col.answer]
		public short getColAnswerMin(int ind) {
			return cols.get(ind).answerMin;
		}

		public short getColAnswerMax(int ind) {
			return cols.get(ind).answerMax;
		}

		public void addNavRule(MatrixNavRule r) {
			navRules.add(r);
		}

		public ArrayList<MatrixNavRule> getNavRules() {
			return navRules;
		}

		public int getColCount() {
			return cols.size();
		}

		public short getColCode(int ind) {
			return cols.get(ind).code;
		}

		public String getColText(int ind) {

			String val = cols.get(ind).text[SureFormData.getLangIndex()];

			return val;
		}

		public String[] getColTexts(int ind) {
			return cols.get(ind).text;
		}

		public byte getColType(int ind) {
			return cols.get(ind).coltype;
		}

		public short getColFlag(int ind) {
			return cols.get(ind).flag;
		}

		public short getColOrdinal(int ind) {
			return cols.get(ind).ordinal;
		}

		public int getRowCount() {
			return rows.size();
		}

		public short getRowOrdinal(int ind) {
			return rows.get(ind).ordinal;
		}

		public String getRowText(int ind) {
			return rows.get(ind).text[SureFormData.getLangIndex()];
		}

		public String formatCol(int colIndex, boolean isHideOrdinalIfQ2) {
			// Example: ordinal 4 with text "Price" gives "4. Price", or "Price" when the hide flag
			// is passed as true; formatRow works the same way for rows.
			String ord = isHideOrdinalIfQ2 ? "" : String.valueOf(getColOrdinal(colIndex)) + ". ";
			return ord + getColText(colIndex);
		}

		public String formatRow(int rowIndex, boolean isHideOrdinalIfQ4) {
			String ord = isHideOrdinalIfQ4 ? "" : String.valueOf(getRowOrdinal(rowIndex)) + ". ";
			return ord + getRowText(rowIndex);
		}

		// Ritorna il PRIMO indice di riga, dato il suo ordine, -1 altrimenti
		public int indexOfRow(short ord) {

			for (int i = 0; i < rows.size(); i++) {
				// With repeated ordinals, later rows are never returned.
				if (rows.get(i).ordinal == ord) {
					return i; // indice match
				}
			}
			return -1;
		}

	}

	public boolean isFlag4Numeric() {
		// Only types 1 and 5 can report the flag; it tests the same bit 4 that hasQuestionFlag4
		// reads.
		if (type == 1 || type == 5) {
			return (questionflags & (1 << 2)) != 0;
		}
		return false;
	}

	public boolean isFlag4And8Numeric() {
		if (type == 1 || type == 5) {
			// Needs bits 4 and 8 both set, i.e. questionflags & 0x0C equal to 0x0C.
			return (questionflags & (1 << 2)) != 0 && (questionflags & (1 << 3)) != 0;
		}
		return false;
	}
}
