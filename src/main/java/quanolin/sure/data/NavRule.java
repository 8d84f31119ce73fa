/*
 * Pairs one condition Rule with navigation actions that hide questions, alternatives, rows or
 * columns depending on the action type. createRule and initActionList build the parts and return
 * them for filling, and both must be called before equals or hashCode. Each NavRuleAction holds a
 * type, two question indexes, a column code and a value array. equals and hashCode use the type,
 * both indexes and the array contents, while colKod appears only in toString.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class NavRule implements Serializable {
	private static final long serialVersionUID = 4210504324325435438L;

	private Rule rule;
	private ArrayList<NavRuleAction> actionList;

	public ArrayList<NavRuleAction> initActionList(short count) {
		actionList = new ArrayList<>(count);
		return actionList;
	}

	public Rule createRule(short condicount)
	{
		rule = new Rule((byte)0, condicount);
		return rule;
	}

	public ArrayList<NavRuleAction> getActionList() {return actionList;}
	public Rule getRule() {return rule;}


	@Override
	public boolean equals(Object o) {
		if(this==o)
			return true;
		if(!(o instanceof NavRule))
			return false;
		NavRule a = (NavRule)o;
		if(!rule.equals(a.rule))
			return false;
		if(!actionList.equals(a.actionList))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return rule.hashCode()+119+actionList.hashCode();
	}

	public static class NavRuleAction implements Serializable {
		private static final long serialVersionUID = 4217689787168054438L;

		private byte actionType; 
		private short questionIndex1, questionIndex2, colKod;
		private short[] values;

    	NavRuleAction(byte type, short q_index1, short q_index2, short colCode, short[] values) {
    		actionType = type;
    		questionIndex1 = q_index1;
    		questionIndex2 = q_index2;
    		colKod = colCode;
    		this.values = values;
    	}

		public byte getActionType() {return actionType;}
		public short getColKod() {return colKod;}
		public short getQuestionIndex1() {return questionIndex1;}
		public short getQuestionIndex2() {return questionIndex2;}
		public short[] getValues() {return values;}

		@Override
		public boolean equals(Object o) {
			if(this==o)
				return true;
			if(!(o instanceof NavRuleAction))
				return false;
			NavRuleAction a = (NavRuleAction)o;
			if(actionType!=a.actionType)
				return false;
			if(questionIndex1!=a.questionIndex1)
				return false;
			if(questionIndex2!=a.questionIndex2)
				return false;
			// The arrays are compared by content, and hashCode uses Arrays.hashCode of the same
			// array.
			if(!Arrays.equals(values, a.values))
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			return actionType+127+questionIndex1+questionIndex2+Arrays.hashCode(values);
		}
		@Override
		public String toString() {
			// Question indexes are zero-based and shown one-based: type 2 with indexes 0 and 4
			// prints "Hide questions #1-5". Types outside 1 to 6 return an empty string.
			switch(actionType) {
			case 1: {
				String str =  "Hide questions: ";
				for(int i=0; i<values.length; i++) {
					if(i>0)
						str += " ";
					// For type 1 the values are question indexes and are shown one-based: {0,2}
					// prints "Hide questions: 1 3".
					str += (values[i]+1);
				}
				return str;
			}
			case 2:
				return "Hide questions #"+(questionIndex1+1)+"-"+(questionIndex2+1);
			case 3: {
				String str = "Hide alts in #"+(questionIndex1+1)+": ";
				for(int i=0; i<values.length; i++) {
					if(i>0)
						str += " ";
					// Types 3 to 6 print the stored values unchanged, without the +1 that type 1
					// applies.
					str += values[i];
				}
				return str;
			}
			case 4: {
				String str = "Hide rows in #"+(questionIndex1+1)+": ";
				for(int i=0; i<values.length; i++) {
					if(i>0)
						str += " ";
					str += values[i];
				}
				return str;
			}
			case 5: {
				String str = "Hide cols in #"+(questionIndex1+1)+": ";
				for(int i=0; i<values.length; i++) {
					if(i>0)
						str += " ";
					str += values[i];
				}
				return str;
			}
			case 6: {
				String str = "Hide column alts in #"+(questionIndex1+1)+"/"+colKod+": ";
				for(int i=0; i<values.length; i++) {
					if(i>0)
						str += " ";
					str += values[i];
				}
				return str;
			}
			}
			return  "";
		}
	}
}
