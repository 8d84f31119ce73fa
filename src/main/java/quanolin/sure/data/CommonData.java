/*
 * Holds the shared list of reasons, with lookup by code and a filter by the reason type that a
 * template type maps to.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonData implements Serializable {
	private static final long serialVersionUID = 1578054724618927583L;
	private ArrayList<Reason> reasonList = new ArrayList<>();

	public Reason findReasonById(int id)
	{
		for(Reason r: reasonList)
			if(r.getCode()==id)
				return r;
		return null;
	}

	public ArrayList<Reason> getReasonList() {
		// Recreates the list if it is null, for example when deserialization leaves the field
		// unset.
		if(reasonList==null)
			reasonList = new ArrayList<>();
		return reasonList;
	}

	public ArrayList<Reason> filterReasonsByType(int tmtType) {
		// Mapping: tmtType 3 selects reason type 1, tmtType 4 selects type 2, and any other
		// tmtType selects type 3.
		int reasonType = 3;
		ArrayList<Reason> reasons = new ArrayList<>();
		if(tmtType==3)
			reasonType = 1;
		else if(tmtType==4)
			reasonType = 2;
		for(Reason r: reasonList)
			if(r.getType()==reasonType)
				reasons.add(r);
		return reasons;
	}

}
