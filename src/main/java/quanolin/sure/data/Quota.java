/*
 * Names one quota by ordinal and name and holds a single Rule made through createRule. Equality
 * and hash combine rule, ord and name, so createRule must have run first.
 */
package quanolin.sure.data;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Quota implements Serializable {

	private static final long serialVersionUID = 4210504322345346548L;

	private Rule rule;
	private int ord;
	private String name;

	public Quota(int ord, String name) {
		this.ord = ord;
		this.name = name;
	}

	public Rule createRule(short varCode) {
		// Each call replaces any earlier rule and returns the new one for the caller to fill in.
		return rule = new Rule((byte) 0, varCode);
	}

	public String getName() {
		return name;
	}

	public int getOrd() {
		return ord;
	}

	public Rule getRule() {
		return rule;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if(this == obj){
			return true;
		}
		
		if(!(obj instanceof Quota)){
			return false;
		}
		
		Quota q = (Quota) obj;
		
		if(!rule.equals(q.rule) || ord!=q.ord || !name.equals(q.name)){
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return rule.hashCode() + 17 * 7 + ord + name.hashCode();
	}
}
