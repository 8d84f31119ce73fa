/*
 * Pairs one condition Rule with a list of value-setting actions. A reader builds it by calling
 * createRule and initActionList and then filling the returned objects. Both equals and hashCode
 * dereference the rule and the list, so both calls must come before comparing or hashing. Each
 * AutoRuleAction holds a target question index, a row order, a column code, a flag and a value,
 * and prints itself as a one-line summary.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;

public class AutoRule implements Serializable {
	private static final long serialVersionUID = 543534543568095438L;

	private Rule rule;
	private ArrayList<AutoRuleAction> actionList;

	/**
	 * Replaces any earlier list; count only sets the initial capacity, so the returned list starts
	 * empty.
	 */
	public ArrayList<AutoRuleAction> initActionList(short count) {
		actionList = new ArrayList<>(count);
		return actionList;
	}

	public Rule createRule(short condicount)
	{
		// The Rule always gets 0 as its first argument here; condicount is passed through
		// unchanged.
		rule = new Rule((byte)0, condicount);
		return rule;
	}

	public ArrayList<AutoRuleAction> getActionList() {return actionList;}
	public Rule getRule() {return rule;}
	
	@Override
	public boolean equals(Object o) {
		if(this==o)
			return true;
		if(!(o instanceof AutoRule))
			return false;
		AutoRule a = (AutoRule)o;
		if(!rule.equals(a.rule))
			return false;
		if(!actionList.equals(a.actionList))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return rule.hashCode()+319+actionList.hashCode();
	}

	public static class AutoRuleAction implements Serializable {
		private static final long serialVersionUID = 4767653243233438L;

		private byte actionType;
		private short questionIndex, rowOrd, colKod, flag;
		private String value;

    	AutoRuleAction(byte type, short q_index, short roword, short colCode, short flag, String value) {
    		actionType = type;
    		questionIndex = q_index;
    		rowOrd = roword;
    		colKod = colCode;
    		this.flag = flag;
    		this.value = value;
    	}

		public short getColKod() {return colKod;}
		public short getFlag() {return flag;}
		public short getQuestionIndex() {return questionIndex;}
		public short getRowOrd() {return rowOrd;}
		public String getValue() {return value;}

		@Override
		public boolean equals(Object o) {
			if(this==o)
				return true;
			if(!(o instanceof AutoRuleAction))
				return false;
			AutoRuleAction a = (AutoRuleAction)o;
			if(actionType!=a.actionType)
				return false;
			if(questionIndex!=a.questionIndex)
				return false;
			if(rowOrd!=a.rowOrd)
				return false;
			if(colKod!=a.colKod)
				return false;
			if(flag!=a.flag)
				return false;
			// value is dereferenced, so it must be non-null for both equals and hashCode.
			if(!value.equals(a.value))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return actionType+224+questionIndex+rowOrd+colKod+flag+value.hashCode();
		}

		@Override
		public String toString() {
			// questionIndex is zero-based and shown one-based. Row and column appear only when
			// positive, and the column appears only after a row: index 2, row 3, column 0 and
			// value "x" print "Set questions #3@3 = x".
			String str = "Set questions #"+(questionIndex+1);
			if(rowOrd>0) {
				str += "@"+rowOrd;
				if(colKod>0)
					str += "/"+colKod;
			}
			str += " = "+value;
			return str;
		}
	}
}
