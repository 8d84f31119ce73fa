package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ProjectStats implements Serializable {
	private final static long serialVersionUID = -743243265870209L;

	private String name;

	private QuotaPlanList quotaPlanList = new QuotaPlanList();
	
	/**
	 * Konstruktor
	 */
	public ProjectStats(String name) {
		this.name = name;
	}
	
	/**
	 * Usuwa z listy plany kwot nieużywane
	 * @param planList aktualne w projekcie
	 */
	public void retainQuotaPlans(ArrayList<String> planList) {
		if (quotaPlanList == null)
			return;

		// After removePlan(i), i is decremented so the same index is tested again.
		for (int i = 0; i < quotaPlanList.getPlans().size(); i ++) {
			// A plan whose name is absent from planList is removed.
			if (planList.indexOf(quotaPlanList.getPlan(i).getName()) < 0) {
				quotaPlanList.removePlan(i);
				i --;
			}
		}
	}

	public String getName() {
		return name;
	}

	public QuotaPlanList getQuotaPlanList() {
		return quotaPlanList;
	}

	/**
	 * Zwraca kwoty
	 * @param quotaPlanName nazwa planu kwot
	 * @return liste kwot
	 */
	public ArrayList<Quota> getQuotas(String quotaPlanName) {
		ArrayList<Quota> q = new ArrayList<Quota>(); 
		
		for (QuotaPlan.QuotaPlanItem item : quotaPlanList.findPlanByName(quotaPlanName).getItems()) {
			q.add(item.getQuota());
		}
		
		return q;
	}
}
