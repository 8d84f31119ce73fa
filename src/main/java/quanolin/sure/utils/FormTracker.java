package quanolin.sure.utils;

import android.util.SparseIntArray;

import quanolin.sure.data.ProjectStats;
import quanolin.sure.data.Quota;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;

import java.util.ArrayList;
import java.util.List;

/**
 * Track SURE forms IDs by project and template.
 */
public class FormTracker {
	
	/**
	 * The singleton is created eagerly.
	 */
	private static FormTracker instance = new FormTracker();

	/** Stored Trackers */
	private ArrayList<TmtCounter> trackers = new ArrayList<TmtCounter>();
	
	/** Managed forms */
	private List<SureFormData> forms = new ArrayList<SureFormData>();

	private FormTracker() { }
	
	private boolean releaseTracker(TmtData tmt) {
		for (int i = 0; i < trackers.size(); i++) {
			TmtCounter trk = trackers.get(i);

			if (trk.matches(tmt)) {
				trk.decrement();
				return true;
			}
		}

		return false;
	}
	
	public static FormTracker getInstance() {
		return instance;
	}
	
	private boolean retainTracker(TmtData tmt) {
		for (int i = 0; i < trackers.size(); i++) {
			TmtCounter trk = trackers.get(i);

			if (trk.matches(tmt)) {
				trk.increment();
				return true;
			}
		}

		return false;
	}
	
	/**
	 * trackers is set at declaration, so this normally returns false.
	 */
	private boolean initTrackers() {
		if (trackers == null) {
			trackers = new ArrayList<TmtCounter>();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Start tracking ID for specified document
	 */
	public void track(SureFormData doc) {
		initTrackers();
		
		TmtData tmt = doc.getTemplate();

		if (!retainTracker(tmt)) {
			trackers.add(new TmtCounter(tmt));
		}
	}

	/**
	 * Number of tracked forms made from the template (0 when none is tracked).
	 */
	public int countForms(TmtData tmt) {
		for (int i = 0; i < trackers.size(); i++) {
			if (trackers.get(i).matches(tmt))
				return trackers.get(i).count;
		}
		return 0;
	}

	/**
	 * Check for specific ID to be available
	 */
	public boolean isNameAvailable(String id, TmtData tmt, int idquestion) {
		// An ID is taken when any form with the same template has an answer value equal to id.
		for (int i = 0; i < forms.size(); i++) {
			SureFormData f = forms.get(i);
			
			if (f.getTemplate().equals(tmt) && f.getAnswer(idquestion).getInputStr().equals(id)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The form whose modification time equals dateModified is ignored, so an edited form does not
	 * clash with itself.
	 */
	public boolean isNameAvailableExcluding(String id, TmtData tmt, int idquestion, long dateModified) {
		for (int i = 0; i < forms.size(); i++) {
			SureFormData f = forms.get(i);
			
			if (f.getTemplate().equals(tmt) && f.getAnswer(idquestion).getInputStr().equals(id)
					&& f.getDateTimeModified() != dateModified) {
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reset tracker and release all tracked IDs
	 */
	public void reset() {
		initTrackers();
		trackers.clear();
	}
	
	/**
	 * Tracker counting how many documents for specific template are tracked for ID
	 */
	public static class TmtCounter {
		/** Template associated to the tracker */
		private TmtData tmt;

		/** Forms tracked */
		private int count;
		
		/**
		 * Create a tracker for specified template
		 */
		public TmtCounter(TmtData template) {
			tmt = template;
			count = 1;
		}
		
		/**
		 * Decrement tracked forms count
		 */
		public void decrement() {
			count--;
		}
		
		/**
		 * Increment track forms count
		 */
		public void increment() {
			count++;
		}
		
		/**
		 * Check if tracker is for specific template
		 */
		public boolean matches(TmtData tmt2) {
			return tmt.equals(tmt2);
		}
	};
	
	/**
	 * Find last created form of same type
	 */
	public SureFormData findLatest(SureFormData newdoc) {
		// Returns null when no form shares the template.
		SureFormData latest = null;
		
		for (SureFormData doc : this.forms) {
			if (doc.getTemplate().equals(newdoc.getTemplate())) {
				if (latest == null || doc.getDateTimeCreated() >= latest.getDateTimeCreated()) {
					latest = doc;
				}
			}
		}
		
		return latest;
	}

	/**
	 * Next sequence number for the template, one above the highest found
	 */
	public String nextSequenceNumber(TmtData tmt, int seqnumq) {
		// For example, answers 3 and 7 give "8". With no matching forms the result is "1".
		int lastId = 0;
		
		for (SureFormData doc : this.forms) {
			if (doc.getTemplate().equals(tmt)) {
				if (doc.getAnswer(seqnumq).getIntAnsw() > lastId) {
					lastId = doc.getAnswer(seqnumq).getIntAnsw();
				}
			}
		}
		
		lastId++;
		return String.valueOf(lastId);
	}

	/**
	 * Count how many answers for a specific quota already exists on doc list
	 * Only forms with status 0 are counted
	 */
	public int countMatching(SureFormData newdoc, int quotaord) {
		int count = 0;

		for (SureFormData doc : this.forms) {
			if (doc.getTemplate().equals(newdoc.getTemplate())
				&& (doc.getStatusCode() == 0)
				&& newdoc.getPlanName().equals(doc.getPlanName()) && quotaord == doc.getQuotaOrd()) {
				
				++count;
			}
		}

		return count;
	}
	
	
	/**
	 * Counts forms with status 0 or 1 per quota ord. For example, two forms with ord 3 give {3:
	 * 2}.
	 */
	public SparseIntArray buildQuotaCounts(TmtData tmt, QuotaPlan plan, ArrayList<Quota> quotas) {
		SparseIntArray counts = new SparseIntArray(quotas.size() + 1);
		
		for (SureFormData doc : this.forms) {
			if ( (doc.getStatusCode() == 0
					|| doc.getStatusCode() == 1)
				&& doc.getTemplate().equals(tmt)
				&& doc.getPlanName().equals(plan.getName())) {
				
				int idx = counts.indexOfKey(doc.getQuotaOrd());
				int ord = doc.getQuotaOrd();
				
				if (idx < 0) {
					// append is meant for keys in ascending order and otherwise behaves like put.
					counts.append(ord, 1);
				} else {
					counts.put(ord, counts.valueAt(idx) + 1);
				}
			}
		}
		
		return counts;
	}
	
	
	/**
	 * Quotas are mapped by name onto the plan's ord, so forms from different templates of the same
	 * project add to one count.
	 */
	public SparseIntArray buildQuotaCountsForStats(ProjectStats project, QuotaPlan plan) {
		ArrayList<Quota> quotas = project.getQuotas(plan.getName());
		SparseIntArray counts = new SparseIntArray(quotas.size() + 1);
		
		for (SureFormData f : this.forms) {
			if ( (f.getStatusCode() == 0
					|| f.getStatusCode() == 1)
				&& f.getTemplate().getProjectName().equals(project.getName())
				&& f.getPlanName().equals(plan.getName())) {
				
				// find quota in project sections
				Quota fquota = f.getTemplate().findQuota(f.getQuotaOrd());
				
				if (fquota == null) {
					// quota not found in the template
					continue;
				}
				
				// find same quota in plan items
				QuotaPlan.QuotaPlanItem planItem = plan.findItemByName(fquota.getName());
				
				if (planItem == null) {
					// no plan item with the same quota name
					continue;
				}
				
				// count under the plan item's quota ord
				int idx = counts.indexOfKey(planItem.getQuota().getOrd());
				int ord = planItem.getQuota().getOrd();
				
				if (idx < 0) {
					counts.append(ord, 1);
				} else {
					counts.put(ord, counts.valueAt(idx) + 1);
				}
			}
		}
		
		return counts;
	}
	
	/**
	 * Untrack the specified form
	 */
	public void untrack(SureFormData form) {
		// The form is matched by identity, not equals.
		if (trackers != null) {
			for (int i = 0; i < forms.size(); i++) {
				if (forms.get(i) == form) {
					forms.remove(i);
					
					// release the template tracker
					releaseTracker(form.getTemplate());
				}
			}
		}
	}

	/**
	 * The list is kept by reference, not copied. The counters are rebuilt from scratch.
	 */
	public void replaceForms(List<SureFormData> forms) {
		reset();
		
		// prepare trackers
		for (int i = 0; i < forms.size(); i++) {
			track(forms.get(i));
		}
		
		this.forms = forms;
	}
}
