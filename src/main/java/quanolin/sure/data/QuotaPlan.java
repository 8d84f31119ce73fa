/*
 * Models a quota plan that can be serialized: a code, name, comment, integer flags, an optional
 * GPS location and a list of items, each pairing a Quota with sent, server, plan and max-user
 * counters. Sent counters start at 0 and are kept locally. The other counters start at -1, meaning
 * no value yet. Their setters return true only when the stored value really changes, so callers
 * can tell whether anything moved. Item lookups scan the list by Quota ord or name and take the
 * first match. isSatisfiedBy combines these counters with counts from FormTracker to decide
 * whether every quota has reached its max-user count.
 */
package quanolin.sure.data;

import android.util.SparseIntArray;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FormTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class QuotaPlan implements Serializable, Cloneable
{
	private static final long serialVersionUID = 8882100935372437701L;

	private int code;
	private String name;
	private String gpsAddress;
	private int gpsRadius;
	private double gpsLat;
	private double gpsLon;
	private int gpsPriority;
	private String comment;
	private long gpsDateTime;
	/**
	 * Compared as whole values, not as bits: 2 and 3 both turn on the max-user limit, and only 3
	 * means a total limit.
	 */
	private int flags;
	private ArrayList<QuotaPlanItem> list;
	/**
	 * Counts sent outside any quota item; the related server count, unlike this one, starts at -1
	 * until a value arrives.
	 */
	private int unQuotedSentCount = 0;
	private int unQuotedServerCount = -1;
	private int maxUserTotalCount = -1;
	private int planTotalCount = -1;
	private int totalServerCount = -1;

	/**
	 * One quota within a plan together with its counters; all four counts are plain ints with no
	 * range checks.
	 */
	public static class QuotaPlanItem implements Serializable
	{
		private static final long serialVersionUID = 2416112760995381372L;

		private Quota quota;
		private int sentCount = 0;
		private int serverCount = -1;
		private int planCount = -1;
		private int maxUserCount = -1;

		public QuotaPlanItem(int id, String name)
		{
			quota = new Quota(id, name);
		}

		public QuotaPlanItem(Quota quota)
		{
			this.quota = quota;
		}

		public void addSentCount(int sentCount)
		{
			this.sentCount += sentCount;
		}

		public int getPlanCount()
		{
			return planCount;
		}

		public Quota getQuota()
		{
			return quota;
		}

		public int getSentCount()
		{
			return sentCount;
		}

		public int getServerCount()
		{
			return serverCount;
		}

		public int getMaxUserCount()
		{
			return maxUserCount;
		}

		/**
		 * Returns true if either planCount or, under the max-user limit, maxUserCount changed.
		 * Example: planCount 5 and maxUserCount -1, then setPlanCount(5, true) skips the first
		 * branch, sets maxUserCount to 5 in the second and returns true.
		 */
		public boolean setPlanCount(int planCount, boolean maxUserLimitEnabled)
		{
			if (this.planCount != planCount) {
				this.planCount = planCount;
				if (maxUserLimitEnabled) {
					maxUserCount = planCount;
				}
				return true;
			}
			if (maxUserLimitEnabled && maxUserCount != this.planCount) {
				maxUserCount = this.planCount;
				return true;
			}
			return false;
		}

		public void setSentCount(int sentCount)
		{
			this.sentCount = sentCount;
		}

		public boolean setServerCount(int serverCount)
		{
			if (this.serverCount != serverCount) {
				this.serverCount = serverCount;
				return true;
			}
			return false;
		}

		public boolean setMaxUserCount(int maxUserCount)
		{
			if (this.maxUserCount != maxUserCount) {
				this.maxUserCount = maxUserCount;
				return true;
			}
			return false;
		}

	}

	public QuotaPlan()
	{
		comment = "";
		flags = 0;
		code = 0;
		name = "";
		list = new ArrayList<QuotaPlanItem>();
	}

	public QuotaPlan(int code, String name)
	{
		comment = "";
		flags = 0;
		this.code = code;
		this.name = name;
		list = new ArrayList<QuotaPlanItem>();
	}

	/**
	 * Wraps each given Quota in a fresh item with counts unset; a null list yields an empty plan,
	 * and the GPS fields keep their zero defaults.
	 */
	public QuotaPlan(int code, String name, String comment, int flags, ArrayList<Quota> quotaList)
	{
		this.code = code;
		this.name = name;
		this.comment = comment;
		this.flags = flags;
		if (quotaList != null) {
			list = new ArrayList<QuotaPlanItem>(quotaList.size());
			for (Quota quota : quotaList)
				list.add(new QuotaPlanItem(quota));
		} else
			list = new ArrayList<QuotaPlanItem>();
	}

	public boolean hasGpsLocation()
	{
		// A zero latitude or longitude counts as no location, so a point exactly on the equator or
		// the prime meridian reads as absent.
		return gpsLat != 0.0D && gpsLon != 0.0D;
	}

	public boolean hasMaxUserLimit()
	{
		return flags == 2 || flags == 3;
	}

	public boolean isTotalLimited()
	{
		return flags == 3;
	}

	public void addItemByName(String name)
	{
		QuotaPlanItem item = findItemByName(name);
		if (item == null) {
			// The new id is one past the current item count, e.g. three items give ord 4.
			item = new QuotaPlanItem(list.size() + 1, name);
			list.add(item);
		}
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setGps(String gpsDateTime, String gpsAddress, double gpsLat, double gpsLon, int gpsRadius, short gpsPriority)
	{
		// A null timestamp leaves gpsDateTime at 0 rather than keeping the previous value.
		this.gpsDateTime = 0L;
		if (gpsDateTime != null)
			this.gpsDateTime = Sure.parseTimestamp(gpsDateTime);
		this.gpsAddress = gpsAddress;
		this.gpsLat = gpsLat;
		this.gpsLon = gpsLon;
		this.gpsRadius = gpsRadius;
		this.gpsPriority = gpsPriority;
	}

	/**
	 * Only the first item with that name is updated, and max-user mirroring follows
	 * hasMaxUserLimit; an unknown name returns false.
	 */
	public boolean setItemPlanCountByName(String itemName, int planCount)
	{
		for (QuotaPlanItem item : list)
			if (item.getQuota().getName().equals(itemName))
				return item.setPlanCount(planCount, hasMaxUserLimit());
		return false;
	}

	/**
	 * Plan-level twin of QuotaPlanItem.setPlanCount, copying the total into maxUserTotalCount when
	 * flags are 2 or 3.
	 */
	public boolean setPlanTotalCount(int planTotalCount)
	{
		if (this.planTotalCount != planTotalCount) {
			this.planTotalCount = planTotalCount;
			if (hasMaxUserLimit())
				maxUserTotalCount = planTotalCount;
			return true;
		}
		if (hasMaxUserLimit() && maxUserTotalCount != planTotalCount) {
			maxUserTotalCount = planTotalCount;
			return true;
		}
		return false;
	}

	/**
	 * An unknown name is silently ignored.
	 */
	public void setItemSentCountByName(String itemName, int sentCount)
	{
		for (QuotaPlanItem item : list)
			if (item.getQuota().getName().equals(itemName)) {
				item.setSentCount(sentCount);
				return;
			}
	}

	public boolean setItemServerCountByName(String itemName, int serverCount)
	{
		for (QuotaPlanItem item : list)
			if (item.getQuota().getName().equals(itemName))
				return item.setServerCount(serverCount);
		return false;
	}

	public boolean setTotalServerCount(int totalServerCount)
	{
		if (this.totalServerCount != totalServerCount) {
			this.totalServerCount = totalServerCount;
			return true;
		}
		return false;
	}

	public void setUnQuotedSentCount(int unQuotedSentCount)
	{
		this.unQuotedSentCount = unQuotedSentCount;
	}

	public boolean setUnQuotedServerCount(int unQuotedServerCount)
	{
		if (this.unQuotedServerCount != unQuotedServerCount) {
			this.unQuotedServerCount = unQuotedServerCount;
			return true;
		}
		return false;
	}

	public boolean setItemMaxUserCountById(int quotaId, int maxUserCount)
	{
		QuotaPlanItem item = findItemById(quotaId);
		if (item != null)
			return item.setMaxUserCount(maxUserCount);
		return false;
	}

	public boolean setItemMaxUserCount(Quota quota, int maxUserCount)
	{
		return setItemMaxUserCountById(quota.getOrd(), maxUserCount);
	}

	/**
	 * Unlike setItemPlanCountByName, this always passes true, so maxUserCount follows planCount
	 * whatever the plan's flags are.
	 */
	public void addQuota(Quota quota, int planCount)
	{
		if (quota == null)
			return;
		QuotaPlanItem item = findItemById(quota.getOrd());
		if (item == null) {
			item = new QuotaPlanItem(quota);
			list.add(item);
		}
		item.setPlanCount(planCount, true);
	}

	public void addItem(QuotaPlanItem item)
	{
		list.add(item);
	}

	public void addItemSentCountById(int quotaId, int sentCount)
	{
		QuotaPlanItem item = findItemById(quotaId);
		if (item != null)
			item.addSentCount(sentCount);
	}

	public void addItemSentCountByName(String itemName, int sentCount)
	{
		QuotaPlanItem item = findItemByName(itemName);
		if (item == null) {
			// Missing names get a new item whose id is list size plus one, as in addItemByName.
			item = new QuotaPlanItem(new Quota(list.size() + 1, itemName));
			list.add(item);
		}
		item.addSentCount(sentCount);
	}

	public void addUnQuotedSentCount(int unQuotedSentCount)
	{
		this.unQuotedSentCount += unQuotedSentCount;
	}

	/**
	 * Equality uses only name, flags and comment; code, GPS data and items are ignored, matching
	 * hashCode below.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof QuotaPlan))
			return false;
		QuotaPlan quotaPlan = (QuotaPlan)obj;
		return name.equals(quotaPlan.name) && flags == quotaPlan.flags && comment.equals(quotaPlan.comment);
	}

	/**
	 * Only local counters are zeroed; server, plan and max-user counts stay as they are.
	 */
	public void resetSentCounts()
	{
		for (QuotaPlanItem item : list)
			item.setSentCount(0);

		setUnQuotedSentCount(0);
	}

	// resets all server counts to 0 and reports whether any of them changed
	public boolean hasPendingUpdates()
	{
		// Every counter is visited even after a change is found, so all server counts end up at 0
		// in one call.
		boolean needUpdate = false;
		for (QuotaPlanItem item : list)
			if (item.setServerCount(0))
				 needUpdate = true;

		if (setTotalServerCount(0))
			needUpdate = true;

		if (setUnQuotedServerCount(0))
			needUpdate = true;
		return needUpdate;
	}

	public QuotaPlan clone()
	{
		QuotaPlan quotaPlan = null;
		try {
			quotaPlan = (QuotaPlan)super.clone();
			// ArrayList.clone copies only the list, so the clone and the original share the same
			// QuotaPlanItem objects and their counts.
			quotaPlan.list = ((ArrayList<QuotaPlanItem>)list.clone());
			return quotaPlan;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public int hashCode()
	{
		return name.hashCode() + 1379 + flags + comment.hashCode();
	}

	public QuotaPlanItem findItemById(int quotaId)
	{
		for (QuotaPlanItem item : list)
			if (item.getQuota().getOrd() == quotaId)
				return item;
		return null;
	}

	public QuotaPlanItem findItemByName(String itemName)
	{
		for (QuotaPlanItem item : list)
			if (item.getQuota().getName().equals(itemName))
				return item;
		return null;
	}

	public int getCode()
	{
		return code;
	}

	public String getComment()
	{
		return comment;
	}

	public int getFlags()
	{
		return flags;
	}

	public String getGpsAddress()
	{
		return gpsAddress;
	}

	public long getGpsDateTime()
	{
		return gpsDateTime;
	}

	public double getGpsLat()
	{
		return gpsLat;
	}

	public double getGpsLon()
	{
		return gpsLon;
	}

	public int getGpsPriority()
	{
		return gpsPriority;
	}

	public int getGpsRadius()
	{
		return gpsRadius;
	}

	public ArrayList<QuotaPlanItem> getItems()
	{
		return list;
	}

	public String getName()
	{
		return name;
	}

	public int getTotalServerCount()
	{
		return totalServerCount;
	}

	public int getUnQuotedSentCount()
	{
		return unQuotedSentCount;
	}

	public int getUnQuotedServerCount()
	{
		return unQuotedServerCount;
	}

	public int getMaxUserTotalCount()
	{
		return maxUserTotalCount;
	}

	/**
	 * Returns false at the first quota that has no matching item, has an unknown (-1) server or
	 * max-user count, or whose server count plus local count is below max-user. An empty quota
	 * list yields true. Example: server 3, local 2, max 5 gives 5 >= 5, so the loop moves on.
	 */
	public boolean isSatisfiedBy(TmtData data)
	{
		boolean satisfied = true;

		QuotaPlan quotaPlanSrc = this;
		QuotaPlan quotaPlanSrcInt = quotaPlanSrc;
		ProjectStats stats = null;
		// use the linked project's statistics when it has quota plans
		if (data.isQuotaPlanIsProject() && data.getQuotaPlanProjectName().length() > 0) {
			stats = SureData.getProjectStats(data.getQuotaPlanProjectName());
			if (stats != null) {
				QuotaPlanList list = stats.getQuotaPlanList();
				// A linked project with no plans falls back to this plan and the counts built from
				// data.
				if ((list == null) || (list.getPlanCountTotal() == 0)) {
					stats = null;
				} else {
					quotaPlanSrc = list.findPlanByName(getName());
					// With no plan of the same name in the project, this plan and data's own
					// quotas are used instead.
					if (quotaPlanSrc == null) {
						quotaPlanSrc = this;
						stats = null;
					}
					quotaPlanSrcInt = quotaPlanSrc;
				}
			}
		}

		FormTracker ft = FormTracker.getInstance();
		SparseIntArray cntArr;
		if (stats != null) {
			cntArr = ft.buildQuotaCountsForStats(stats, quotaPlanSrcInt);
		} else {
			cntArr = ft.buildQuotaCounts(data, quotaPlanSrcInt, data.getQuotas());
		}

		ArrayList<Quota> quotaList;
		if (stats != null) {
			quotaList = stats.getQuotas(quotaPlanSrcInt.getName());
		} else {
			quotaList = data.getQuotas();
		}

		Iterator<Quota> quotaIt = quotaList.iterator();
		while (quotaIt.hasNext()) {
			Quota projQuota = quotaIt.next();
			QuotaPlanItem planItem = quotaPlanSrcInt.findItemById(projQuota.getOrd());
			if (planItem == null) {
				satisfied = false;
				break;
			}
			int maxUser = planItem.getMaxUserCount();
			int serverCnt = planItem.getSentCount();
			serverCnt = planItem.getServerCount();
			// SparseIntArray.get returns 0 for an ord with no entry, so such quotas rely on the
			// server count alone.
			int cnt = cntArr.get(projQuota.getOrd());
			if (serverCnt != -1 && maxUser != -1) {
				if (serverCnt + cnt >= maxUser) {
					continue;
				} else {
					satisfied = false;
					break;
				}
			} else {
				satisfied = false;
				break;
			}
		}
		return satisfied;
	}
}
