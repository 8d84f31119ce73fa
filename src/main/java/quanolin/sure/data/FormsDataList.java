/*
 * Keeps two lists of forms, active ones and ones carrying status flag 16, which deleteForm sets,
 * plus a dirty flag. Most changes to either list set dirty, and setDirty lets callers set or clear
 * it. linkTemplates swaps each form's template for the equal instance in a given list, so that
 * forms share those template objects.
 */
package quanolin.sure.data;

import quanolin.sure.utils.FileLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormsDataList implements Serializable {
	private static final long serialVersionUID = 4207813642922176478L;
	private List<SureFormData> formsList = new ArrayList<>();
	private List<SureFormData> delFormsList = new ArrayList<>();
	private boolean dirty;

	/**
	 * Routes each form by its flag, so a form already marked deleted goes straight into the
	 * deleted list.
	 */
	public void addForm(SureFormData sframe) {
		if(sframe.isStatusFlag16())
			delFormsList.add(sframe);
		else
			formsList.add(sframe);
		dirty = true;
	}

	public void clearForms() {
		if(formsList.size()>0) {
			formsList.clear();
			dirty = true;
		}
		if(delFormsList.size()>0) {
			delFormsList.clear();
			dirty = true;
		}		
	}

	public void removeForms(ArrayList<SureFormData> removeList) {
		// Matches by identity rather than equals, and each entry of removeList removes at most one
		// occurrence, the last one in formsList.
		for(int i=removeList.size()-1; i>=0; i--) {
			SureFormData elem = removeList.get(i);
			for(int j=formsList.size()-1; j>=0; j--) {
				SureFormData elem2 = formsList.get(j);
				if(elem2==elem) {
					formsList.remove(j);
					dirty = true;
					break;
				}
			}
		}
	}

	public void clearDeletedForms() {
		if(delFormsList.size()>0) {
			delFormsList.clear();
			dirty = true;
		}		
	}

	public void removeFromForms(SureFormData sframe)
	{
		// Removes by equals and, unlike the other removals, leaves dirty unchanged.
		formsList.remove(sframe);
	}

	public SureFormData getForm(int index) {
		return formsList.get(index);
	}

	public SureFormData getDeletedForm(int index) {
		return delFormsList.get(index);
	}

	public List<SureFormData> getDeletedForms() {
		return delFormsList;
	}

	public List<SureFormData> getForms() {
		return formsList;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void deleteForm(SureFormData form) {
		// Marks the form first, adds it to the deleted list, then removes it from the active list.
		form.setStatusFlag16();
		delFormsList.add(form);
		formsList.remove(form);
		dirty = true;
	}

	public void linkTemplates(ArrayList<TmtData> tmtdatalist) {
		for(SureFormData form: formsList) {
			boolean found = false;
			for(TmtData tmt: tmtdatalist) {
				if(form.getTemplate().equals(tmt)) {
					found = true;
					// The form now points at the instance from tmtdatalist. A form with no match
					// keeps its own template and is only logged.
					form.setTemplate(tmt);
					break;
				}
			}
			if(!found)
				FileLogger.logDebug("FormsDataList", "Cannot find template for anketa");
		}
		for(SureFormData form: delFormsList) {
			boolean found = false;
			for(TmtData tmt: tmtdatalist) {
				if(form.getTemplate().equals(tmt)) {
					found = true;
					form.setTemplate(tmt);
					break;
				}
			}
			if(!found)
				FileLogger.logDebug("FormsDataList", "Cannot find template for anketa");
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int getFormsCount() {
		return formsList.size();
	}

	public int getDeletedCount() {
		// Treats a null deleted list as empty.
		return delFormsList==null?0:delFormsList.size();
	}

	public int countCompleted() {
		int completedFormsCount = 0;
		for(SureFormData sframe: formsList) {
			if(sframe.isCompleted())
				completedFormsCount++;
		}
		return completedFormsCount;  	
	}
}
