/*
 * Holds one survey template in memory: a header of flags and names, questions, validation rules,
 * navigation rules, quotas with their quota plans, call phone lists, attachments, and audio,
 * rotation and self-fill intervals over question ordinals. Loading code fills it through the add,
 * setHeader and getPhoneSet methods. Form code then passes a SureFormData to the apply and
 * rule-message methods, and uses the range and jump checks to decide which rules, navigation rules
 * or quotas a move between questions touches. The merge methods copy quota counters and phone
 * usage from another instance of the same template. Static helpers classify mode and status codes
 * after masking off bits 0x30.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class TmtData implements Serializable {
	/**
	 * Fixed so that stored instances still deserialize after changes that keep the serialized
	 * fields compatible.
	 */
	private static final long serialVersionUID = 5184840788751781729L;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public static boolean isAdvancedMode(int mode) {
		// Bits 0x30 are masked off before the comparison, so 0x10 and 0x31 count as modes 0 and 1.
		// isBasicMode masks the same bits, so mode 0x10 is basic and getModeCode returns 2 for it.
		mode = (mode & ~0x30);
		return mode != 0 && mode != 1;
	}
	public static boolean isBasicMode(int mode) {
		mode = (mode & ~0x30);
		return mode == 0 || mode == 1;
	}
	/**
	 * Order matters: a blocked microphone, code 3, wins over advanced, code 4. Any mode that is
	 * neither advanced nor basic falls through to 1. A blocked microphone can only be reported for
	 * advanced modes, since isMicrophoneBlocked tests the same masked values.
	 */
	public static int getModeCode(int mode, int microphoneReason) {
		if (TmtData.isMicrophoneBlocked(mode, microphoneReason))
			return 3;
		if (TmtData.isAdvancedMode(mode))
			return 4;
		if (TmtData.isBasicMode(mode))
			return 2;
		return 1;
	}
	/**
	 * Form status codes with the flag bits 0x10 and 0x20 masked off: 0 OK and 1 OK without quota
	 * are completed; 2, 5 and 6 are partial; 3 refusal, 4 no access and 7 call interrupted are
	 * rejected when they carry a reason.
	 */
	public static boolean isCompletedStatus(int status) {
		status = (status & ~0x30);
		return status == 0 || status == 1;
	}
	public static boolean isPartialStatus(int status) {
		status = (status & ~0x30);
		return status == 2 || status == 5 || status == 6;
	}
	/**
	 * A rejection status counts only with a positive reason. For example, status 0x23 with reason
	 * 0 masks to 3 and still returns false.
	 */
	public static boolean isRejectedStatus(int status, int reason) {
		status = (status & ~0x30);
		return (status == 3 || status == 4 || status == 7) && reason > 0;
	}
	public static boolean isMicrophoneBlocked(int mode, int reason) {
		mode = (mode & ~0x30);
		// Reasons are only looked up for advanced modes with a positive reason. Any exception from
		// SureData.getReason or blocksMicrophone is swallowed, so an unknown reason reads as not
		// blocked.
		if (mode != 0 && mode != 1 &&
				reason > 0) {
			try {
				if (SureData.getReason(reason).blocksMicrophone())
					return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	private Header header = new Header();
	private ArrayList<Question> questions = new ArrayList<Question>();
	private ArrayList<Rule> rules = new ArrayList<Rule>();
	private String quotaPlanProjectName = "";
	private boolean quotaPlanIsProject = false;
	private QuotaPlanList quotaPlanList = new QuotaPlanList();
	private ArrayList<Quota> quotas = new ArrayList<Quota>();
	private ArrayList<NavRule> navRules = new ArrayList<NavRule>();
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ArrayList<AudioInterval> audioIntervals = new ArrayList<AudioInterval>();
	private ArrayList<RotationInterval> rotationIntervals = new ArrayList<RotationInterval>();
	private ArrayList<AutoRule> autoRules = new ArrayList<AutoRule>();
	private ArrayList<SelfFillInterval> selfFillIntervals = new ArrayList<SelfFillInterval>();
	/**
	 * Phones grouped by list name, with keys and phones kept in insertion order. addOrUpdatePhone
	 * files manually added numbers under the key "@". Every phone lookup walks all groups in this
	 * order, so the first match wins.
	 */
	private LinkedHashMap<String, LinkedHashSet<Phone>> phoneList = new LinkedHashMap<String, LinkedHashSet<Phone>>();
	/**
	 * Numbers listed here are left out by getPhones, getPhonesForKey, getPhoneKeys and
	 * isPhoneListEmpty, whatever their usage state.
	 */
	private HashSet<String> stopPhoneList = new HashSet<String>();
	private String[] langList;
	/**
	 * Set by addPhoneEntry and getPhoneSet. clearPhones does not reset it, so hasSpecialSettings
	 * keeps reporting a phone list after the entries are cleared.
	 */
	private boolean phoneListExist;

	private String logoFile;
	/**
	 * Not serialized, so after deserialization getLogoDrawable rebuilds it on first use.
	 */
	private transient Drawable logoDrawable;
		

	public TmtData() {
		
	}
	
	public void clearQuotas() {		
		quotas.clear();
	}
	public boolean hasQuotas() {
		return quotas != null && quotas.size() > 0;  
	}
	
	public void clearRotationIntervals() {
		rotationIntervals.clear();
	}

	public boolean isPhoneListExist() {
		return phoneListExist;
	}
	public void clearRules() {
		rules.clear();
	}

	public boolean isInAudioInterval(int questionOrd) {
		for (AudioInterval i : audioIntervals) {
			if (i.getStart() <= questionOrd && questionOrd <= i.getEnd())
				return true;				
		}
		return false;
	}
	public void clearSelfFillIntervals() {
		selfFillIntervals.clear();
	}
	
	public boolean hasQuotaPlanItems() {
		// True as soon as any item in any plan has a positive maximum user count. A missing plan
		// list or plan array gives false.
		if (quotaPlanList != null && quotaPlanList.getPlans() != null) {
			for (QuotaPlan plan : quotaPlanList.getPlans()) {
				for (QuotaPlan.QuotaPlanItem item : plan.getItems()) {
					if (item.getMaxUserCount() > 0)
						return true; 
				}
			}
		}
		return false;
	}
	
	public void removeUnlistedQuotaPlans(ArrayList<String> stations) {
		if (quotaPlanList == null)
			return;
		// The bound is re-read on each pass and i is stepped back after a removal, so the plan
		// that shifts into the freed slot is still examined. For plans "", "A", "B" and stations
		// ["B"], "A" is removed at index 1, i returns to 1 and "B" is kept. Plans with an empty
		// name are always kept.
		for (int i = 0; i < quotaPlanList.getPlanCountTotal(); ++i) {
			QuotaPlan plan = getQuotaPlanList().getPlan(i);
			if (plan.getName().length() > 0 && stations.indexOf(quotaPlanList.getPlan(i).getName()) == -1) {				
				getQuotaPlanList().removePlan(i);
				--i;
			}				
		}
	}
	
	public void mergeQuotaPlans(TmtData data) {
		ArrayList<QuotaPlan> plans = quotaPlanList.getPlans();
		if (plans == null)
			plans = new ArrayList<QuotaPlan>();
		// When this template has no plans but the other has some, a new QuotaPlan is added so the
		// loop has a plan to match against the other's plans.
		if (plans.size() == 0 && data.quotaPlanList.getPlans().size() > 0) {
			plans.add(new QuotaPlan());
		}
		// Each local plan is paired with the first plan of the other template that has the same
		// name. Items are matched per quota ordinal, and a missing local item is created from the
		// quota when the other plan has one.
		for (QuotaPlan plan : plans) {
			for (QuotaPlan otherPlan : data.quotaPlanList.getPlans()) {
				if (plan.getName().equals(otherPlan.getName())) {
					// found!
					for (int i = 0; i < getQuotas().size(); ++i) {
						QuotaPlan.QuotaPlanItem item = plan.findItemById(getQuotas().get(i).getOrd());
						QuotaPlan.QuotaPlanItem otherItem = otherPlan.findItemById(getQuotas().get(i).getOrd());
						if (otherItem != null) {
							if (item == null) {
								item = new QuotaPlan.QuotaPlanItem(getQuotas().get(i));
								plan.addItem(item);							
							}
							// The maximum is copied only when the local plan has no max-user limit
							// and either both plans have flags 1 with equal plan counts (or a
							// local count of -1), or both have flags 0. Sent and server counts are
							// copied in every case.
							if (!plan.hasMaxUserLimit() &&
									(plan.getFlags() == 1 && otherPlan.getFlags() == 1 &&
									(item.getPlanCount() == otherItem.getPlanCount() || item.getPlanCount() == -1) ||
									plan.getFlags() == 0 && otherPlan.getFlags() == 0)) {
								item.setMaxUserCount(otherItem.getMaxUserCount());								
							}
							item.setSentCount(otherItem.getSentCount());
							item.setServerCount(otherItem.getServerCount());
						}
					}
					// Plan-level totals are copied whenever names match, even when there are no
					// quotas to pair.
					plan.setUnQuotedSentCount(otherPlan.getUnQuotedSentCount());
					plan.setUnQuotedServerCount(otherPlan.getUnQuotedServerCount());
					plan.setTotalServerCount(otherPlan.getTotalServerCount());
					break;
				}
			}
		}
	}

	public void mergePhoneList(TmtData data) {		
		// Only in-use phones of the other template are merged. A number already present under any
		// key of this template only has its usage updated. Otherwise the other's Phone object
		// itself is added under the same key, creating that group if needed.
		for (Map.Entry<String, LinkedHashSet<Phone>> otherEntry : data.phoneList.entrySet()) {
			for (Phone otherPhone : otherEntry.getValue()) {
				if (!otherPhone.isInUse())
					continue;
				boolean found = false;
				for (LinkedHashSet<Phone> set : phoneList.values()) {
					for (Phone phone : set) {
						if (phone.getTel().equals(otherPhone.getTel())) {
							found = true;
							phone.updateUsed(otherPhone.getUsed());
							break;
						}
					}
					if (found)
						break;
				}
				if (!found) {
					LinkedHashSet<Phone> set = phoneList.get(otherEntry.getKey());
					if (set == null) {
						phoneList.put(otherEntry.getKey(), set = new LinkedHashSet<Phone>());
					}
					set.add(otherPhone);
				}
			}
		}
	}
	/**
	 * Returns the minimum index of the first rule, in list order, whose checkData returns true. A
	 * result of 0 cannot be told apart from no match.
	 */
	public int matchRuleValue(SureFormData pageData) {
		if (rules == null || rules.size() == 0)
			return 0;
		for (int i = 0; i < rules.size(); ++i) { 			
			if (rules.get(i).checkData(pageData)) {
				return rules.get(i).getMinIndex();
			}
		}
		return 0;
	}
	public boolean hasRuleInRange(int fromIndex, int toIndex) {
		if (rules == null || rules.size() == 0)
			return false;
		// Bounds are swapped when reversed. Both ends are inclusive and a rule is tested by its
		// maximum index, so the range 5..2 becomes 2..5 and a rule with maximum index 5 matches.
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}		
		for (Rule rule : rules) { 			
			if (rule.getMaxIndex() >= fromIndex && rule.getMaxIndex() <= toIndex)
				return true;
		}
		return false;
	}
	public Phone findPhone(String tel) {
		if (tel == null || tel.length() == 0 || phoneList == null)
			return null;
		for (LinkedHashSet<Phone> set : phoneList.values()) {
			for (Phone phone : set) {
				if (phone.isInUse() && phone.getTel().equals(tel)) {
					return phone;
				}
			}
		}
		return null;
	}
	
	public boolean hasRuleJump(int[] path, int fromIndex, int toIndex) {
		if (rules == null || rules.size() == 0)
			return false;
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}		
		for (Rule rule : rules) {
			// A rule counts when allIndexesIn is false at fromIndex but true at toIndex + 1, after
			// the bounds are put in order. In other words, the move from fromIndex to toIndex is
			// what satisfies it.
			if ((!rule.allIndexesIn(path, fromIndex)) && rule.allIndexesIn(path, toIndex + 1)) {
				return true;				
			}			
		}		
		return false;
	}
	public int indexOfQuestion(String id) {
		for (int i = 0; i < questions.size(); ++i) {
			if (questions.get(i).getId().equals(id))
				return i;				
		}
		return -1;
	}
	public boolean hasNavRuleTarget(int questionOrd) {
		if (navRules == null || navRules.size() == 0)
			return false;
		for (NavRule rule : navRules) { 			
			// Only an exact match on the rule's maximum index counts.
			if (rule.getRule().getMaxIndex() == questionOrd) {
				return true;
			}			
		}		
		return false;
	}
	public Quota findQuota(int ord) {
		if (quotas == null || quotas.size() == 0)
			return null;
		for (Quota quota : quotas) {
			if (quota.getOrd() == ord) {
				return quota; 
			}			
		}		
		return null;
	}
	public boolean hasNavRuleInRange(int fromIndex, int toIndex) {
		if (navRules == null || navRules.size() == 0)
			return false;
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}		
		for (NavRule rule : navRules) { 			
			if (rule.getRule().getMaxIndex() >= fromIndex && rule.getRule().getMaxIndex() <= toIndex)
				return true;
		}
		return false;
	}
	public ArrayList<Phone> getPhones(boolean includeUsed) {
		ArrayList<Phone> selectedPhones = new ArrayList<Phone>();
		if (phoneList != null) {
			for (LinkedHashSet<Phone> set : phoneList.values()) {				
				for (Phone phone : set) {
					// A phone is kept when used phones are wanted or it is not in use, and only if
					// its number is not stop-listed. The list is new on each call and shuffled
					// when the header asks for phone rotation, so its order can differ between
					// calls.
					if ((includeUsed || !phone.isInUse()) && !isStopPhone(phone.getTel()))
						selectedPhones.add(phone);
				}
			}			
		}
		if (getHeader().isPhoneRotation()) {
			Collections.shuffle(selectedPhones);
		}
		return selectedPhones;
	}
	public boolean hasNavRuleJump(int[] path, int fromIndex, int toIndex) {
		if (navRules == null || navRules.size() == 0)
			return false;
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}		
		for (NavRule rule : navRules) { 			
			if (!rule.getRule().allIndexesIn(path, fromIndex) && rule.getRule().allIndexesIn(path, toIndex + 1))
				return true;
		}
		return false;
	}
	public String buildFileName(String postfix, int qcountDone, int qcountTotal) {
		// The suffix holds the timestamp, postfix and done-total counts. The template name gets
		// what is left of a 200-character budget. With postfix "A" and counts 3 and 10, the suffix
		// is 22 characters long, leaving 178 for the sanitized name.
		String timestamp = timestampFormat.format(new Date(System.currentTimeMillis()));
		String ordinals = "_" + timestamp + "_" + postfix + 
				"_" + qcountDone + "-" + qcountTotal; 
		return Sure.truncateString(Sure.sanitizeFileName(header.templatename), 200 - ordinals.length()) + ordinals; 
	}
	public boolean isPhoneListEmpty(boolean includeUsed) {
		// A phone qualifies under the same rules as in getPhones. The list counts as empty when no
		// phone qualifies, even if groups exist.
		if (phoneList == null || phoneList.size() == 0)
			return true;
		for (LinkedHashSet<Phone> set : phoneList.values()) {				
			for (Phone phone : set) {
				if ((includeUsed || !phone.isInUse()) && !isStopPhone(phone.getTel()))
					return false;
			}
		}			
		return true;
	}
	
	public String getFolderPath() {
		// The template folder sits under Sure.getAttachDir, named by getSafeTemplateName and
		// ending with a slash.
		return Sure.getAttachDir() + getSafeTemplateName() + "/";
	}

	public boolean hasQuotaMatch(int ord) {
		if (quotas == null || quotas.size() == 0)
			return false;
		for (Quota quota : quotas) {
			if (quota.getRule().containsIndex(ord))
				return true;
		}
		return false;
	}

	public String getSafeTemplateName() {
		return Sure.truncateString(Sure.sanitizeFileName(getTemplateName()), 150);
	}

	public boolean isSelfFillAllowed(int questionOrd) {		
		if (selfFillIntervals == null || selfFillIntervals.size() == 0)
			return true;
		for (SelfFillInterval i : selfFillIntervals) {
			if (i.getStart() <= questionOrd && questionOrd <= i.getEnd())
				return true;
		}
		return false;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public boolean isSameStructure(TmtData data) {		
		// Structure matches only for the same template name with equal question and quota counts.
		// Questions are compared by position and must share a type. Types 1 and 5 also need equal
		// alternative counts, and each alternative code of this question must appear in the other,
		// in any order. Types 9 and 10 need equal matrix sizes, and each row ordinal must appear
		// in the other matrix. Other types compare only the type.
		if (header.templatename.equals(data.header.templatename)) { 
			if (questions.size() != data.questions.size())
				return false;
			if (quotas.size() != data.quotas.size())
				return false;
			for (int i = 0; i < questions.size(); ++i) {
				Question q0 = questions.get(i);
				Question q1 = data.questions.get(i);
				if (q0.getType() != q1.getType())
					return false;
				switch (q0.getType()) {
				case 1:
				case 5:
					if (q0.getAlternatives().size() != q1.getAlternatives().size())
						return false;
					for (int j = 0; j < q0.getAlternatives().size(); ++j) {
						int k = 0;
						for (; k < q1.getAlternatives().size(); ++k) {
							if (q0.getAlternatives().get(j).getCode() == q1.getAlternatives().get(k).getCode())
								break;
						}
						if (k >= q1.getAlternatives().size())
							return false;						
					}
					break;
				case 9:
				case 10:
					if (q0.getMatrix().getRowCount() != q1.getMatrix().getRowCount() ||
						q0.getMatrix().getColCount() != q1.getMatrix().getColCount())
						return false;
					for (int j = 0; j < q0.getMatrix().getRowCount(); ++j) {
						int k = 0;
						for (; k < q1.getMatrix().getRowCount(); ++k) {
							if (q0.getMatrix().getRowOrdinal(j) == q1.getMatrix().getRowOrdinal(k))
								break;							
						}
						if (k >= q1.getMatrix().getRowCount())
							return false;						
					}
					break;												
				}				
			}
			// Quotas are compared by position, by name and by rule equality. Reordered quotas
			// therefore count as a different structure.
			for (int i = 0; i < quotas.size(); ++i) {
				if (!quotas.get(i).getName().equals(data.quotas.get(i).getName()))
					return false;
				if (!quotas.get(i).getRule().equals(data.quotas.get(i).getRule()))
					return false;
			}
			return true;
		} else
			return false;
	}

	public ArrayList<Attachment> getUnflaggedAttachments() {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		for (Attachment a : attachments) {
			if (!a.isFileAvailable())
				list.add(a);
		}
		return list;
	}
	
	public boolean isStopPhone(String tel) {
		if (stopPhoneList == null)
			return false;
		return stopPhoneList.contains(tel);
	}

	public AudioInterval getAudioIntervalAt(int questionOrd) {
		for (AudioInterval i : audioIntervals) {
			if (i.getStart() <= questionOrd && questionOrd <= i.getEnd())
				return i;				
		}
		return null;
	}
	
	/**
	 * Returns true if this template hasSpecialSettings<br>
	 * Template hasSpecialSettings if template has one of the following properties:<br>
	 * - "Photo after" flag set to true<br>
	 * - "Photo before" flat set to true<br>
	 * - list of audio intervals exists<br>
	 * - "Phone" flag set to true<br> 
	 * - phone list exists<br>   
	 */
	public boolean hasSpecialSettings() {
		// hasPhotoAfter and hasPhotoBefore read the header flags, and isPhoneListExist stays set
		// once a phone set was requested.
		return hasPhotoAfter() || hasPhotoBefore() || getAudioIntervals().size() > 0 || getHeader().isPhone() || isPhoneListExist();
	}

	public ArrayList<AudioInterval> getAudioIntervals() {
		return audioIntervals;
	}

	/**
	 * Creates the QuotaPlanList if missing and initializes it from the quotas 
	 */
	public void syncQuotaPlanList() {
		if (quotaPlanList == null)
			quotaPlanList = new QuotaPlanList();
		quotaPlanList.initDefaultPlan(quotas);
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public boolean hasQuotaInRange(int fromIndex, int toIndex) {
		if (quotas == null || quotas.size() == 0)
			return false;
		// Bounds are put in order first. Each quota's rule then decides through overlapsRange, and
		// the first hit returns true.
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}
		for (Quota quota : quotas) {
			if (quota.getRule().overlapsRange(fromIndex, toIndex))
				return true;
		}
		return false;
	}

	public void clearPhones() {
		// Clears both the phone groups and the stop list, but leaves phoneListExist as it was.
		phoneList.clear();
		stopPhoneList.clear();
	}
	
	public boolean hasQuotaJump(int[] path, int fromIndex, int toIndex) {
		if (quotas == null || quotas.size() == 0)
			return false;
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;				
		}
		for (Quota quota : quotas) {
			// A quota counts when its rule reports any index of path between the ordered bounds
			// through containsAnyIn.
			if (quota.getRule().containsAnyIn(path, fromIndex, toIndex))
				return true;
		}
		return false;
	}

	public ArrayList<AutoRule> getAutoRules() {
		return autoRules;
	}

	public void clearAudioIntervals() {
		audioIntervals.clear();
	}

	public void clearAutoRules() {
		autoRules.clear();
	}

	public void clearNavRules() {
		navRules.clear();
	}

	public ArrayList<Attachment> getFlaggedAttachments() {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		for (Attachment a : attachments) {
			if (a.isFileAvailable())
				list.add(a);
		}
		return list;
	}

	public boolean hasUnflaggedAttachments() {
		for (Attachment a : attachments) {
			if (!a.isFileAvailable())
				return true;
		}
		return false;
	}

	public void setLangList(String[] list) {
		// A null list becomes a single empty-string entry, so getLangList and
		// getTranslatedLangList always have at least one language.
		if (list == null) {
			langList = new String[1];
			langList[0] = "";
		} else
			langList = list;
	}

	public ArrayList<Phone> getPhonesForKey(String key, boolean includeUsed) {
		// A null key falls back to all groups through getPhones. An unknown key gives an empty
		// list. The filtering and shuffling match getPhones.
		if (key == null)
			return getPhones(includeUsed);
		ArrayList<Phone> selectedPhones = new ArrayList<Phone>();
		if (phoneList != null) {
			LinkedHashSet<Phone> set = phoneList.get(key);
			if (set != null) {
				for (Phone phone : set) {
					if ((includeUsed || !phone.isInUse()) && !isStopPhone(phone.getTel()))
						selectedPhones.add(phone);
				}
			}
		}
		if (getHeader().isPhoneRotation()) {
			Collections.shuffle(selectedPhones);
		}
		return selectedPhones;
	}

	public boolean removePhone(String tel) {
		if (tel == null || tel.length() == 0)
			return false;
		if (phoneList == null)
			phoneList = new LinkedHashMap<String, LinkedHashSet<Phone>>();		
		// Only an in-use phone matches. A manual phone is removed from its group, while any other
		// has its usage reset. Returning right after set.remove means the loop never advances its
		// iterator past the change.
		for (LinkedHashSet<Phone> set : phoneList.values()) {				
			for (Phone phone : set) {
				if (phone.isInUse() && phone.getTel().equals(tel)) {
					if (phone.isManual()) {
						set.remove(phone);						
					} else {
						phone.resetUsed();
					}
					return true;
				}
			}
		}			
		return false;
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * The template's own settings are the ones its header carries.
	 */
	public Header getSettings() {
		return header;
	}

	public boolean addOrUpdatePhone(String tel, int used) {
		if (tel == null || tel.length() == 0)
			return false;
		if (phoneList == null)
			phoneList = new LinkedHashMap<String, LinkedHashSet<Phone>>();
		// The search ignores usage state, so a known number only has its usage updated and the
		// result of updateUsed is returned. Unknown numbers are filed under the "@" group, which
		// is created on first use. Unlike addPhoneEntry, this does not set phoneListExist.
		for (LinkedHashSet<Phone> set : phoneList.values()) {				
			for (Phone phone : set) {
				if (phone.getTel().equals(tel)) {
					return phone.updateUsed(used);
				}
			}
		}			
		LinkedHashSet<Phone> set = phoneList.get("@");
		if (set == null) { 
			phoneList.put("@", set = new LinkedHashSet<Phone>());
		}
		set.add(new Phone(tel, true, used));
		return true;
	}


	public String getInCustCode() {
		return header.inCustCode;
	}

	public boolean setQuotaPlanProject(String name, boolean isProject) {
		// Compares the name with null-aware equality and returns true only when the name or the
		// project flag actually changed.
		if (!Sure.equalsNullable(quotaPlanProjectName, name) || quotaPlanIsProject != isProject) {
			quotaPlanProjectName = name;
			quotaPlanIsProject = isProject;
			return true;
		} else
			return false;		
	}


	public String getInCustKey() {
		return header.inCustKey;
	}
	
	public boolean isInCustReward() {
		return header.inCustReward;
	}

	public int addAttachment(String url, int flags) {
		// Attachments are deduplicated by URL. A repeated URL returns the existing index and
		// leaves that attachment's flags as they are.
		for (int i = 0; i < attachments.size(); ++i) {
			if (attachments.get(i).getUrl().equals(url))
				return i;
		}
		attachments.add(new Attachment(this, url, flags));
		return attachments.size() - 1;		
	}

	public boolean isInCustVerify() {
		return header.inCustVerify;
	}

	public void addAudioInterval(int start, int end, boolean isReadonly) {
		// Unlike rotation and self-fill intervals, audio intervals are stored without any overlap
		// or bounds check.
		audioIntervals.add(new AudioInterval(start, end, isReadonly));
	}

	public String[] getLangList() {
		if (langList == null) {
			langList = new String[1];
			langList[0] = "";
		}
		return langList;
	}

	public void addAutoRule(AutoRule autoRule) {
		autoRules.add(autoRule);
	}

	public String[] getTranslatedLangList() {
		String[] list = getLangList();
		String[] translated = new String[list.length];
		for (int i = 0; i < list.length; ++i) {
			translated[i] = LanguageNames.getLanguageName(list[i]);
		}
		return translated;
	}

	public void addNavRule(NavRule navRule) {
		navRules.add(navRule);		
	}

	public Drawable getLogoDrawable() {
		// Called for its side effect: it fills logoFile from the attachments when it is still
		// null.
		getLogoFile();
		if (logoDrawable == null) {
			// If the logo file cannot be decoded, logoFile is cleared so the next call searches
			// the attachments again. Whatever drawable ends up cached, including the app icon
			// fallback, is returned on later calls without rechecking.
			if (logoFile != null && logoFile.length() > 0) {	
				Bitmap bitmap = Sure.decodeBitmap(logoFile);
				if (bitmap != null) {
					logoDrawable = new BitmapDrawable(Sure.getAppResources(), bitmap);
				} else
					logoFile = null;
			}
		}
		if (logoDrawable == null)
			logoDrawable = Sure.getAppIcon();
		return logoDrawable;
	}

	public void addPhoneEntry(String tel, String name, HashSet<Phone> set, int used) {
		phoneListExist = true;
		set.add(new Phone(tel, name, used));
	}

	public String getLogoFile() {
		if (logoFile == null) {
			// The loop does not stop at the first hit, so the last flagged attachment whose file
			// is available becomes the logo.
			for (Attachment a : attachments) {
				// flag 2 marks the logo attachment
				if ((a.getFlags() & 2) != 0 && a.isFileAvailable())
					logoFile = a.getFilename();
			}
		}		
		return logoFile;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TmtData))
			return false;
		TmtData other = (TmtData) obj;
		// Equality covers the header (name and version only), questions, rules, quotas and quota
		// plans. Phones, attachments and intervals are ignored. getQuotaPlans may create the plan
		// list on either side.
		if (!header.equals(other.header))
			return false;
		if (!questions.equals(other.questions))
			return false;
		if (!rules.equals(other.rules))
			return false;		
		if (!quotas.equals(other.quotas))
			return false;		
		if (!getQuotaPlans().equals(other.getQuotaPlans()))
			return false;		
		return true;
	}

	public LinkedHashSet<Phone> getPhoneSet(String name) {
		// Marks the template as having a phone list even when the named group already exists, and
		// creates an empty group for a new name.
		phoneListExist = true;
		LinkedHashSet<Phone> set = phoneList.get(name);
		if (set == null) {
			phoneList.put(name, set = new LinkedHashSet<Phone>());
		}
		return set;
	}

	public ArrayList<String> getPhoneKeys(boolean includeUsed) {
		ArrayList<String> list = new ArrayList<String>();
		if (phoneList != null) {
			for (Map.Entry<String, LinkedHashSet<Phone>> entry : phoneList.entrySet()) {
				for (Phone phone : entry.getValue()) {
					// A key is listed once, as soon as one of its phones passes the same filter as
					// getPhones.
					if ((includeUsed || !phone.isInUse()) && !isStopPhone(phone.getTel())) {
						list.add(entry.getKey()); 
						break;
					}	
				}
			}
		}
		return list;
	}

	public void addQuestion(Question q) {
		questions.add(q);
	}

	public boolean hasPhotoAfter() {
		return header.isPhotoAfter();
	}

	public void addQuota(Quota quota) {
		quotas.add(quota);		
	}

	public boolean hasPhotoBefore() {
		return header.isPhotoBefore();
	}

	@Override
	public int hashCode() {
		return 17 + header.hashCode() + questions.hashCode() + rules.hashCode() + quotas.hashCode() +
				quotaPlanList.hashCode();
	}

	public void addRotationInterval(int startOrd, int endOrd, short rplCode) {
		// Checks run in order: overlap with an existing rotation interval, then the bounds (start
		// below end, end below the question count), then partial cover by an audio interval.
		// Questions must therefore be added before intervals. With an audio interval 4-8, a
		// rotation 3-6 is rejected because the audio starts later, while 5-7 is accepted since it
		// lies fully inside.
		for (RotationInterval ri : rotationIntervals) {
			if (ri.overlaps(startOrd, endOrd)) {
				Log.d("TmtData", "Rotation interval intersected: " + startOrd + "-" + endOrd + ". Ignored");
				return;
			}
		}		
		if (startOrd < 0 || endOrd < 0 || startOrd >= endOrd || endOrd >= questions.size()) {
			Log.d("TmtData", "Invalid rotation interval: " + startOrd + "-" + endOrd + ". Ignored");
			return;
		}
		for (AudioInterval i : audioIntervals) {
			if (i.overlaps(startOrd, endOrd) && (i.getStart() > startOrd || i.getEnd() < endOrd)) {
				Log.d("TmtData", "Rotation interval covered by audio interval partially: r(" +
						startOrd + "-" + endOrd + ") and a(" + i.getStart() + "-" + i.getEnd() + "). Ignored");
				return;					
			}
		}
		rotationIntervals.add(new RotationInterval(startOrd, endOrd, rplCode));
	}
	public String getProjectName() {
		return header.projectname == null ? "" : header.projectname;
	}
	public void addRule(Rule rule) {
		rules.add(rule);
	}
	public Question getQuestion(int ord) {
		return questions.get(ord);
	}
	
	public void addSelfFillInterval(int start, int end, short flags) {
		for (SelfFillInterval intersecting : selfFillIntervals) {
			if (intersecting.overlaps(start, end)) {
				Log.d("TmtData", "Self Fill interval intersected: " + start + "-" + end + ". Ignored");
				return;
			}
		}		
		// Unlike rotation intervals, a single-question interval with start equal to end is
		// accepted.
		if (start < 0 || end < 0 || start > end || end >= questions.size()) {
			Log.d("TmtData", "Invalid self fill interval: " + start + "-" + end + ". Ignored");
			return;
		}
		selfFillIntervals.add(new SelfFillInterval(start, end, flags));
	}
	
	
	
	public ArrayList<Question> getQuestions() {		
		return questions;
	}
	public void addStopPhone(String tel, String reason) {
		stopPhoneList.add(tel);				
	}
	
	public int getQuestionCount() {
		return questions.size();
	}
	
	public boolean isAfterLastQuota(int questionOrd) {
		if (quotas == null || quotas.size() == 0)
			return false;		
		// The result is true from the highest maximum index among the quota rules onward. With
		// maximum indexes 4 and 9, ordinals 9 and up return true. A negative maximum never lowers
		// the starting value of 0.
		int lastIndex = 0;
		for (Quota quota : quotas) {			
			int max = quota.getRule().getMaxIndex();
			if (lastIndex < max)
				lastIndex = max;
		}
		return questionOrd >= lastIndex;
	}
	
	public String getQuotaName(int ord) {
		Quota quota = findQuota(ord);
		if (quota == null)
			return "";
		return quota.getName();
	}
	
	public boolean matchesAllQuotas(int[] path, int fromIndex) {
		// With no quotas the answer is false. Otherwise every quota rule must pass allIndexesIn
		// for the path from fromIndex.
		if (quotas == null || quotas.size() == 0)
			return false;		
		for (Quota quota : quotas) {
			if (!quota.getRule().allIndexesIn(path, fromIndex))
				return false;			
		}
		return true;
	}


	public boolean isQuotaPlanIsProject() {
		return quotaPlanIsProject;
	}

	public String getAllRuleMessages(SureFormData pageData) {
		String text = "";
		if (rules == null || rules.size() == 0)
			return text;		
		for (int i = 0; i < rules.size(); i++) { 
			Log.i("TmtData", "Checking rule " + (i + 1));
			if (rules.get(i).checkData(pageData)) {
				if (text.length() != 0)
					text += "\n";					
				// Messages of rules whose checkData holds are joined with newlines in list order.
				// A rule with an empty message contributes its describe text instead.
				text += rules.get(i).getMessage().equals("") ? rules.get(i).describe() : rules.get(i).getMessage() ;
			}
		}		
		return text;
	}
	
	public QuotaPlanList getQuotaPlanList() {
		return quotaPlanList;
	}
	
	public String getNumberedRuleMessages(SureFormData pageData) {
		String text = "";
		if (rules == null || rules.size() == 0)
			return text;		
		for (int i = 0; i < rules.size(); i++) {
			Log.d("TmtData", "Checking rule " + (i + 1));
			if (rules.get(i).checkData(pageData)) {
				if (text.length() != 0)
					text += "\n";					
				// Rules are numbered from 1 in list order after the numero sign. If rules 2 and 5
				// hold, the text is "№2. " plus the description of rule 2, a newline, then "№5. "
				// plus the description of rule 5.
				text += "\u2116" + (i + 1) + ". " + rules.get(i).describe() ;
			}
		}		
		return text;
	}	

	public String getQuotaPlanProjectName() {
		return quotaPlanProjectName == null ? "" : quotaPlanProjectName;
	}
	
	public void applyNavRules(SureFormData pageData, int questionOrdLimit) {
		if (navRules == null || navRules.size() == 0)
			return;
		// The hidden list is cleared first, so hiding is rebuilt from the current answers on every
		// call.
		pageData.clearHiddenList();
		for (NavRule navrule : navRules) {
			// A limit of -1 checks every navigation rule. Otherwise rules whose maximum index lies
			// beyond the limit are skipped, and the actions are applied with the second argument
			// set to true.
			if (questionOrdLimit != -1 && navrule.getRule().getMaxIndex() > questionOrdLimit) {
				continue;
			}
			Log.d("TmtData", "Checking navrule: " + navrule.getRule().describe());
			if (navrule.getRule().checkData(pageData)) {
				Log.d("TmtData", "Adding hiding " + navrule.getActionList());
				pageData.applyNavRuleActions(navrule.getActionList(), questionOrdLimit != -1);
			}
		}		
		return;		
	}

	public int getQuotaPlanCount() {
		if (quotaPlanList == null)
			return 0;
		return quotaPlanList.getPlanCountTotal();		
	}

	public void applyNavRulesFrom(SureFormData pageData, int[] path, int questionOrdLimit) {
		if (navRules == null || navRules.size() == 0)
			return;
		pageData.clearHiddenList();
		for (NavRule navrule : navRules) {			
			// Only rules that pass allIndexesIn for the path at questionOrdLimit + 1 are checked.
			// The hidden list is cleared beforehand, as in applyNavRules.
			if (!navrule.getRule().allIndexesIn(path, questionOrdLimit + 1)) {
				continue;
			}
			Log.d("TmtData", "Checking navrule: " + navrule.getRule().describe());
			if (navrule.getRule().checkData(pageData)) {
				Log.d("TmtData", "Adding hiding " + navrule.getActionList());
				pageData.applyNavRuleActions(navrule.getActionList(), questionOrdLimit != -1);
			}
		}		
		return;		
	}
	
	/**
	 * Returns list of quota plans for the current quotas, creating the quota plan list if missing.
	 * @return ArrayList<QuotaPlan>
	 */
	public ArrayList<QuotaPlan> getQuotaPlans() {
		if (quotaPlanList == null)
			quotaPlanList = new QuotaPlanList();
		return quotaPlanList.getOrCreatePlans(quotas);		
	}
	
	public String getRuleMessagesInRange(SureFormData pageData, int fromIndex, int toIndex) {
		String text = "";
		if (rules == null || rules.size() == 0)
			return text;		
		for (int i = 0; i < rules.size(); i++) {
			Rule rule = rules.get(i); 
			int fromIn = rule.getMaxIndex();
			// Unlike hasRuleInRange, the bounds are not swapped here, so fromIndex above toIndex
			// selects no rule.
			if (fromIn >= fromIndex && fromIn <= toIndex) {
				Log.d("TmtData", "Checking rule " + (i + 1));
				if (rule.checkData(pageData)) {
					if (text.length() != 0)
						text += "\n";					
					text += rule.getMessage().equals("") ? rule.describe() : rule.getMessage();
				}				
			}
		}		
		return text;
	}		

	public ArrayList<Quota> getQuotas() {
		return quotas;
	}


	public String getRuleMessagesForJump(SureFormData pageData, int[] path, int fromIndex,
			int toIndex) {
		String text = "";
		if (rules == null || rules.size() == 0)
			return text;		
		for (int i = 0; i < rules.size(); i++) {
			Rule rule = rules.get(i); 
			// Rules are chosen as in hasRuleJump, but without swapping the bounds. Messages fall
			// back to describe as in getAllRuleMessages.
			if ((!rule.allIndexesIn(path, fromIndex)) && rule.allIndexesIn(path, toIndex + 1)) {
				Log.d("TmtData", "Checking rule " + (i + 1));
				if (rule.checkData(pageData)) {
					if (text.length() != 0)
						text += "\n";					
					text += rule.getMessage().equals("") ? rule.describe() : rule.getMessage();
				}				
			}
		}		
		return text;
	}

	public boolean isRestrictGps() {
		return header.restrictGps;
	}

	@Override
	public String toString() {
		String str = header.getOrdinal() + ". " + header.templatename + " [" + header.getTypeName() + "]";
		boolean isUserQuotaSet = hasQuotaPlanItems(); 
		boolean isStationMatched = false;
		// A project quota is shown as matched only when the template is tied to a named project
		// whose stats exist and hold at least one plan. Without quotas, the no-quota text takes
		// priority over it.
		if (isQuotaPlanIsProject() && getQuotaPlanProjectName().length() > 0) {
			ProjectStats project = SureData.getProjectStats(getQuotaPlanProjectName());
			if (project != null) {
				QuotaPlanList plans = project.getQuotaPlanList();
				isStationMatched = plans != null && plans.getPlanCountTotal() != 0;
			}
		}								  
		if (quotas.size() == 0) {
			str += "\n(" + Sure.getStringRes(R.string.template_no_quota_defined) + ")";
		} else if (isStationMatched) {
			str += "\n(" + Sure.getStringRes(R.string.template_project_quota_set) + " \"" + getQuotaPlanProjectName() + "\")";
		} else {
			str += "\n(" + Sure.getStringRes(isUserQuotaSet ? R.string.template_user_quota_set : R.string.template_no_user_quota_set) + ")";			
		}
		boolean addedDates = false; 
		// Dates are shown only when they are exactly 8 characters long. The finish date follows
		// the start date after a comma, or starts a new line when no start date was shown.
		if (header.getStartDate().length() == 8) {			
			str += "\n" + Sure.getStringRes(R.string.project_start_date) + ": " + Sure.formatDate(Sure.parseDate(header.getStartDate()));
			addedDates = true;
		}
		if (header.getFinishDate().length() == 8) {
			str += (addedDates ? ", " : "\n") + Sure.getStringRes(R.string.project_finish_date) + ": " + Sure.formatDate(Sure.parseDate(header.getFinishDate()));
		}
		return str;		
	}

	public void applyQuotas(SureFormData pageData) {
		if (quotas == null || quotas.size() == 0)
			pageData.clearQuota();
		else {			
			// The first quota, in list order, whose rule checks out sets the form's quota ordinal.
			// When none matches, the form is marked unquoted. With no quotas at all, the form's
			// quota is cleared instead.
			for (Quota quota : quotas) {
				Log.d("TmtData", "Checking quota: " + quota.getName());
				if (quota.getRule().checkData(pageData)) {
					pageData.setQuotaOrd(quota.getOrd());
					return;
				}
			}
			pageData.setUnquoted();				
		}		
	}

	public ArrayList<RotationInterval> getRotationIntervals() {
		// Recreated when null, for example after deserialization left the field empty.
		if (rotationIntervals == null) {
			rotationIntervals = new ArrayList<RotationInterval>();
		}
		return rotationIntervals;
	}

	public void clearAttachments() {
		attachments.clear();
	}

	public String getTemplateName() {
		return header.templatename;
	}


	public static class Header implements Serializable {

		private static final long serialVersionUID = -9220520487406027020L;

		private int version;
		private String templatename = "";
		private String projectname = ""; 
		private int ordinal;
		private String inCustCode;
		private String inCustKey; 
		private boolean inCustReward;
		private boolean inCustVerify;
		private String startDate; // start date in YYYYMMDD format
		private String finishDate; // finish date in YYYYMMDD format
		private boolean timing;
		private boolean disableEdit;
		private boolean photoBefore;
		private boolean photoAfter;
		private boolean disableView;
		private boolean phone;
		private boolean phoneRotation;
		private boolean disableBack;
		private boolean restrictGps;
		private boolean allowRedialManual;
		private short type;		
		private boolean forbidWithBlockedMicrophone;
		private short shortTime;
		private byte[] hash;

		/**
		 * Static, so it is not serialized and restarts for each process. It numbers headers
		 * created with ordinal 0, in creation order.
		 */
		private static int ordinalCounter;

		public Header() {
		}

		public Header(int version, int ordinal, short flags, short shortTime,
				String templatename, String projectname,
				String inCustKey, String inCustCode,
				String startDate, String finishDate,
				byte[] hash) {
			this.version = version;
			this.templatename = templatename;
			this.projectname = projectname;
			this.inCustKey = inCustKey; 
			this.inCustCode = inCustCode;
			this.startDate = startDate; 
			this.finishDate = finishDate; 
			this.ordinal = ordinal;
			// An ordinal of 0 is replaced by the next counter value. The counter is incremented
			// first, so the first such header gets 1.
			if (ordinal == 0) {
				this.ordinal = ++ordinalCounter;
			}
			// The flag bits map one-to-one onto booleans from 0x1 to 0x800, with 0x4000 for
			// forbidWithBlockedMicrophone. Bits 12 and 13 give the type. For flags 0x1044 the
			// result is photoBefore (0x4), phoneRotation (0x40) and type 1.
			this.timing = (flags & 0x1) != 0;
			this.disableEdit = (flags & 0x2) != 0;
			this.photoBefore = (flags & 0x4) != 0;
			this.photoAfter = (flags & 0x8) != 0;
			this.disableView = (flags & 0x10) != 0; 
			this.phone = (flags & 0x20) != 0;
			this.phoneRotation = (flags & 0x40) != 0;
			this.disableBack = (flags & 0x80) != 0; 
			this.inCustVerify = (flags & 0x100) != 0; 
			this.inCustReward = (flags & 0x200) != 0;
			
			this.restrictGps = (flags & 0x400) != 0; 
			this.allowRedialManual = (flags & 0x800) != 0; 
			this.type = (short) ((flags & 0x3000) >> 12); 
			this.forbidWithBlockedMicrophone = (flags & 0x4000) != 0;
			this.shortTime = shortTime; 
			this.hash = hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires the exact class, then compares only the template name (null-aware) and the
			// version. Headers that differ only in flags, dates or hash are equal, and hashCode
			// uses the same two fields.
			if (Header.class != obj.getClass())
				return false;
			Header other = (Header) obj;
			if (templatename == null) {
				if (other.templatename != null)
					return false;
			} else if (!templatename.equals(other.templatename))
				return false;
			if (version != other.version)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = prime;
			result = prime * result + ((templatename == null) ? 0 : templatename.hashCode());
			result = prime * result + version;
			return result;
		}

		public boolean isDisableBack() {
			return disableBack;
		}

		public boolean isEditLocked() {
			// Either disabling edit or disabling view locks editing.
			return disableEdit || disableView;
		}

		public boolean isDisableView() {
			return disableView;
		}


		public String getFinishDate() {
			// Null becomes an empty string, so the 8-character check in toString never sees null.
			return finishDate == null ? "" : finishDate;
		}


		public byte[] getHash() {
			return hash;
		}


		public boolean isPhone() {
			return phone;
		}


		public int getOrdinal() {
			return ordinal;
		}


		public boolean isPhoneRotation() {
			return phoneRotation;
		}


		public boolean isPhotoAfter() {
			return photoAfter;
		}


		public boolean isPhotoBefore() {
			return photoBefore;
		}


		public short getShortTime() {
			return shortTime;
		}

		/**
		 * None of the header flags read above forces mandatory answers, so a question is mandatory
		 * only through its own "M" flag.
		 */
		public boolean isForceMandatory() {
			return false;
		}


		public String getStartDate() {
			return startDate == null ? "" : startDate;
		}


		public short getType() {
			return type;
		}


		public String getTypeName() {
			// The type comes from two bits, so it ranges from 0 to 3. A value of 3 falls to the
			// default and reads as CAPI, like 0.
			switch (type) {
			case 1:
				return "CATI";
			case 2:
				return "CAWI";
			default:
			case 0:
				return "CAPI";
			}
		}


		public boolean isTiming() {
			return timing;
		}


		public boolean isAllowRedialManual() {
			return allowRedialManual;
		}


		public boolean isForbidWithBlockedMicrophone() {
			return forbidWithBlockedMicrophone;
		}
	}

}
