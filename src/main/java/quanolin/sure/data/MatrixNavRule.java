/*
 * Pairs one condition Rule with actions, each naming a row order, a set of column codes and a
 * flag, and each printed as a "Disable" summary. createRule and initActionList build the parts and
 * return them for filling, and both must be called before equals or hashCode, which dereference
 * the rule and the list.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class MatrixNavRule implements Serializable {
	private static final long serialVersionUID = 543534543568095438L;

	private Rule rule;
	private ArrayList<MatrixNavRuleAction> actionList;

	public ArrayList<MatrixNavRuleAction> initActionList(short count) {
		actionList = new ArrayList<>(count);
		return actionList;
	}

	public Rule createRule(short condicount)
	{
		rule = new Rule((byte)0, condicount);
		return rule;
	}

	public ArrayList<MatrixNavRuleAction> getActionList() {return actionList;}
	public Rule getRule() {return rule;}


	@Override
	public boolean equals(Object o) {
		if(this==o)
			return true;
		if(!(o instanceof MatrixNavRule))
			return false;
		MatrixNavRule a = (MatrixNavRule)o;
		if(!rule.equals(a.rule))
			return false;
		if(!actionList.equals(a.actionList))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return rule.hashCode()+6119+actionList.hashCode();
	}

	public static class MatrixNavRuleAction implements Serializable {
		private static final long serialVersionUID = 4767653243233438L;

		private byte actionType;
		/**
		 * colKod[] declares a short array, while rowOrd and flag are plain shorts.
		 */
		private short rowOrd, colKod[], flag;
		MatrixNavRuleAction(byte type, short rowOrd, short[] colKod, short flag) {
			this.actionType = type;
			this.rowOrd = rowOrd;
			// The array is stored as passed, so later changes the caller makes to it show up in
			// this action.
			this.colKod = colKod;
			this.flag = flag;
		}
		public short[] getColKod() {return colKod;}
		public short getRowOrd() {return rowOrd;}
		
		@Override
		public boolean equals(Object o) {
			if(this==o)
				return true;
			if(!(o instanceof MatrixNavRuleAction))
				return false;
			MatrixNavRuleAction a = (MatrixNavRuleAction)o;
			if(actionType!=a.actionType)
				return false;
			if(rowOrd!=a.rowOrd)
				return false;
			// Arrays.equals compares contents, and hashCode sums the same elements, so equal
			// actions produce equal hashes.
			if(!Arrays.equals(colKod, a.colKod))
				return false;
			if(flag!=a.flag)
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			int h = actionType+24324+rowOrd;
			// The sum does not depend on element order: {1,4} and {4,1} add the same amount.
			for(int i=0; i<colKod.length; i++)
				h += colKod[i];
			h += flag;
			return h;
		}
		@Override
		public String toString() {
			String str = "Disable ";
			// Row 2 with columns {1,4} prints "Disable @2/[1,4]", and row 0 prints only "Disable
			// ".
			if(rowOrd>0) {
				str += "@"+rowOrd;
				if(colKod.length>0) {
					str += "/[";
					for(int i=0; i<colKod.length; i++) {
						if(i>0)
							str += ",";
						str += colKod[i];
					}
					str += "]";
				}
			}
			return str;
		}
	}
}
