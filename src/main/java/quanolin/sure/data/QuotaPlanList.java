/*
 * Keeps an ordered list of QuotaPlan objects and reaches them by name, with the first match
 * winning. Most setters look up the named plan, forward to the matching QuotaPlan setter and
 * return false when no plan has that name. Several methods either recreate a null list or treat it
 * as empty. A default plan with code 0 and an empty name can be built from a quota list when no
 * plans exist.
 */
package quanolin.sure.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class QuotaPlanList
  implements Serializable
{
  private static final long serialVersionUID = 185587147868659L;
  private ArrayList<QuotaPlan> quotaPlans;

  public QuotaPlanList()
  {
    this.quotaPlans = new ArrayList();
  }

  /**
   * Appends without checking for an existing plan of the same name; later name lookups would
   * return only the first.
   */
  public QuotaPlan createPlan(int code, String name)
  {
    QuotaPlan plan = new QuotaPlan(code, name);
    this.quotaPlans.add(plan);
    return plan;
  }

  public void addPlan(QuotaPlan plan) {
    if (this.quotaPlans == null) {
      this.quotaPlans = new ArrayList();
    }
    this.quotaPlans.add(plan);
  }

  public void clearPlans() {
    if (this.quotaPlans == null) {
      this.quotaPlans = new ArrayList();
    }
    this.quotaPlans.clear();
  }

  /**
   * Delegates to hasPendingUpdates, which also resets that plan's server counts to 0, so this call
   * changes state.
   */
  public boolean needsPlanSync(String planName)
  {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.hasPendingUpdates();
    }
    return false;
  }

  public QuotaPlan findPlanByName(String name)
  {
    QuotaPlan quotaPlan;
    if (this.quotaPlans == null) {
      return null;
    }
    Iterator localIterator = this.quotaPlans.iterator();
    while (localIterator.hasNext()) {
      quotaPlan = (QuotaPlan)localIterator.next();
      if (quotaPlan.getName().equals(name))
      {
        return quotaPlan;
      }
    }
    return null;
  }
  public QuotaPlan getPlan(int index) {
    return (QuotaPlan)this.quotaPlans.get(index);
  }
  /**
   * Sorts a copy by ascending code, so the stored order is unchanged; e.g. codes 3 and 1 give the
   * name of code 1 first.
   */
  public String[] getPlanNames() {
    String[] planNames = new String[this.quotaPlans.size()];
    ArrayList<QuotaPlan> listToSort = (ArrayList<QuotaPlan>)this.quotaPlans.clone();

    Collections.sort(listToSort, new Comparator<QuotaPlan>()
    {
      public int compare(QuotaPlan plan1, QuotaPlan plan2)
      {
        return plan1.getCode() - plan2.getCode();
      }
    });
    int i = 0;
    for (QuotaPlan plan : listToSort) {
      planNames[i] = plan.getName();
      ++i;
    }
    return planNames;
  }
  public ArrayList<QuotaPlan> getPlans() {
    return this.quotaPlans;
  }

  public int hashCode()
  {
    return 1723 + this.quotaPlans.hashCode();
  }

  /**
   * A default plan is built only when the list is null; an existing, even empty, list is returned
   * as is.
   */
  public ArrayList<QuotaPlan> getOrCreatePlans(ArrayList<Quota> quotas) {
    if (this.quotaPlans == null) {
      initDefaultPlan(quotas);
    }
    return this.quotaPlans;
  }

  /**
   * Matches flags exactly 3, the same test as QuotaPlan.isTotalLimited.
   */
  public boolean hasTotalLimitPlan() {
    int flags;
    if (this.quotaPlans == null) {
      return false;
    }
    Iterator localIterator = this.quotaPlans.iterator();
    while (localIterator.hasNext()) {
      QuotaPlan plan = (QuotaPlan)localIterator.next();
      flags = plan.getFlags();
      if (flags == 3)
      {
        return true;
      }
    }
    return false;
  }

  public void removePlan(int position) {
    this.quotaPlans.remove(position);
  }

  /**
   * For a name already present, only comment and flags are copied; newPlan's items and counts are
   * dropped. It returns false when both already match. An unknown name appends newPlan itself.
   */
  public boolean updatePlan(QuotaPlan newPlan) {
    if (this.quotaPlans == null) {
      this.quotaPlans = new ArrayList();
    }
    QuotaPlan plan;
    Iterator localIterator = this.quotaPlans.iterator();
    while (localIterator.hasNext()) {
      plan = (QuotaPlan)localIterator.next();
      if (plan.getName().equals(newPlan.getName())) {
        if ((plan.getComment().equals(newPlan.getComment())) && (plan.getFlags() == newPlan.getFlags()))
        {
          return false;
        }
        plan.setComment(newPlan.getComment());
        plan.setFlags(newPlan.getFlags());
        return true;
      }
    }
    this.quotaPlans.add(newPlan);
    return true;
  }

  public void addItemToPlan(String planName, String itemName) {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null)
      plan.addItemByName(itemName);
  }

  /**
   * A null list is first replaced so the size check below can run.
   */
  public void initDefaultPlan(ArrayList<Quota> quotas)
  {
    if (this.quotaPlans == null) {
      this.quotaPlans = new ArrayList();
    }
    // The default plan is added only to an empty list, and only when there are quotas
    // to fill it.
    if ((this.quotaPlans.size() == 0) && (quotas != null) && (quotas.size() > 0))
      addPlan(new QuotaPlan(0, "", "", 0, quotas));
  }

  public boolean setPlanItemCount(String planName, String quotaName, int planCount)
  {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.setItemPlanCountByName(quotaName, planCount);
    }
    return false;
  }

  public boolean setPlanTotalCount(String planName, int planTotalCount) {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.setPlanTotalCount(planTotalCount);
    }
    return false;
  }

  public boolean setPlanItemServerCount(String planName, String quotaName, int serverCount)
  {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.setItemServerCountByName(quotaName, serverCount);
    }
    return false;
  }

  public boolean setPlanTotalServerCount(String planName, int totalServerCount) {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.setTotalServerCount(totalServerCount);
    }
    return false;
  }

  public boolean setPlanUnQuotedServerCount(String planName, int unQuotedServerCount) {
    QuotaPlan plan = findPlanByName(planName);
    if (plan != null) {
      return plan.setUnQuotedServerCount(unQuotedServerCount);
    }
    return false;
  }

  /**
   * A null list reports 0 plans.
   */
  public int getPlanCountTotal() {
    if (this.quotaPlans == null) {
      return 0;
    }
    return this.quotaPlans.size();
  }
}
