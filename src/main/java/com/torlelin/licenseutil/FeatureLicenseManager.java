/*
 * Keeps the shared pool of licensed features for the process and hands them out to clients. Setup
 * methods such as init, loadFloatingDefaults, activateFeature and addToSlot fill per-slot maps and
 * the free pool, logging in a Hasp per feature where one is used. canUseFeature and lockFeature
 * move one pool entry to a client; returnFeature and releaseClient move it back. On the first
 * lock, applyLicenseLimits copies every pool entry once per allowed agent, so setup and mode flags
 * must be set before any client asks. A read/write lock guards the pool and client maps, while the
 * slot maps and floating list are not guarded.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class FeatureLicenseManager {

	private static Logger _log = Logger.getLogger(FeatureLicenseManager.class);

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and the private
	 * constructor stops other instances.
	 */
	private static FeatureLicenseManager instance = new FeatureLicenseManager();

	public static FeatureLicenseManager getInstance() {
		return instance;
	}

	/**
	 * Slot number to the capabilities registered in that slot, one per feature; slot -1 is never
	 * stored here because addToSlot sends it to floatingFeatures.
	 */
	private HashMap<Integer, HashMap<LicenseFeature, Capability>> slotFeatures = new HashMap<>();
	/**
	 * Client id to the capabilities that client has locked; a client's entry is dropped when its
	 * last feature is returned, so the map's size is the count of active clients.
	 */
	private Map<String, Map<LicenseFeature, Capability>> clientFeatures = new ConcurrentHashMap<>();
	/**
	 * Capabilities not held by any client; one object can appear several times, once per allowed
	 * concurrent use, after applyLicenseLimits runs.
	 */
	private LinkedList<Capability> freeFeatures = new LinkedList<>();
	/**
	 * Guards freeFeatures and clientFeatures; the slot and floating collections are changed
	 * without it.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public void setAgentCount(int agentCount) {
		this.agentCount = agentCount;
	}

	/**
	 * In shared, concurrent and node-lock modes this is both the copies made of each free feature
	 * and the maximum number of clients.
	 */
	private int agentCount = 0;
	private boolean agentReady = false;
	public boolean isAgentReady() {
		return agentReady;
	}

	public void setAgentReady(boolean agentReady) {
		this.agentReady = agentReady;
	}


	/**
	 * Capabilities registered with slot -1; they count as active but are never put into the free
	 * pool, so clients cannot lock them.
	 */
	private ArrayList<Capability> floatingFeatures = new ArrayList<>();

	/**
	 * When set, loginHasp logs in with this scope instead of a plain login.
	 */
	private String scope = null;

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	private FeatureLicenseManager() {

	}

	/**
	 * Gives clientId one free copy of featureId, or confirms it already holds one. A new client is
	 * refused once the client count reaches getMaxAgentCount: with a maximum of 2 and clients A
	 * and B holding features, a third client C gets false before the pool is checked. The checks
	 * run under the read lock and the take under the write lock, because only the take changes the
	 * pool.
	 */
	private boolean lockFeature(LicenseFeature featureId, String clientId) {
		// The pool is multiplied before the first lock so the copies exist before any are taken.
		if (!initialized) {
			applyLicenseLimits();
		}
		lock.readLock().lock();
		try {
		Map<LicenseFeature, Capability> existingClientFeatures = clientFeatures.get(clientId);
		if (existingClientFeatures == null) {
			int clientCount = clientFeatures.size();
			if (clientCount >= getMaxAgentCount()) {
				_log.warn("Too many concurrent clients: "+(clientCount+1)+" vs. allowed "+ getMaxAgentCount());
				return false;
			}
		} else if (existingClientFeatures.containsKey(featureId)){
			return true;
		}
		} finally {
			lock.readLock().unlock();
		}
		lock.writeLock().lock();
		try {
			Capability existing = null;

			// Takes the first free entry whose edition matches; List order decides which copy goes
			// when several exist.
			Iterator<Capability> iterator = freeFeatures.iterator();
			while (iterator.hasNext()) {
				Capability f = iterator.next();
				if (f.getEdition().equals(featureId)) {
					iterator.remove();
					existing = f;
					break;
				}
			}
			// No free copy left, because all are with other clients or the feature was never
			// registered in a slot.
			if (existing == null) {
				return false;
			}
			// The client map is looked up again under the write lock, since it may have been
			// created or dropped after the read lock was released.
			Map<LicenseFeature, Capability> clientFeatures = this.clientFeatures.get(clientId);
			if (clientFeatures == null) {
				clientFeatures = new ConcurrentHashMap<>();
				this.clientFeatures.put(clientId, clientFeatures);
			}
			_log.info("Feature " + featureId + " locked for client " + clientId);
			clientFeatures.put(featureId, existing);
			return true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Set once by applyLicenseLimits and never cleared here, not even by logout, so the pool is
	 * multiplied only once per process.
	 */
	private boolean initialized = false;

	/**
	 * Replaces each free entry with N references to the same object: 1 in automation-only mode, 2
	 * in evaluation mode, agentCount in shared, concurrent or node-lock mode, checked in that
	 * order. With a pool of ANDROID and IPHONE and agentCount 3, the pool becomes six entries,
	 * three of each. An agentCount of 0 empties the pool; with none of these modes the pool is
	 * left as is. Entries added later go in singly.
	 */
	private synchronized void applyLicenseLimits() {
		if (!initialized) {
			int limitForAllFeatures = -1;
			if (ProductConfig.automationOnly) {
				limitForAllFeatures = 1;
			} else if (evaluationMode) {
				limitForAllFeatures = 2;
			} else if (sharedMode || concurrentMode || nodeLockMode)  {
				limitForAllFeatures = agentCount;
			}
			if (limitForAllFeatures > -1) {
				LinkedList<Capability> oldFreeFeatures  = this.freeFeatures;
				this.freeFeatures = new LinkedList<>();
				for (Capability capability : oldFreeFeatures) {
					for (int i = 0; i < limitForAllFeatures; i++) {
						this.freeFeatures.add(capability);
					}
				}
			}
			initialized = true;
		}
	}


	/**
	 * Gives back every feature the client holds in one step; an unknown client id does nothing.
	 */
	public void releaseClient(String clientId) {
		lock.writeLock().lock();
		try {
			Map<LicenseFeature, Capability> features = clientFeatures.remove(clientId);
			if (features != null) {
				_log.info("Features " + features.keySet() + " removed from client " + clientId);
				this.freeFeatures.addAll(features.values());
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Device types with no mapped feature yield null, which returnFeature answers with false.
	 */
	public boolean returnDeviceFeature(DeviceType deviceType, String clientId) {
		LicenseFeature featureId = featureForDevice(deviceType);
		return returnFeature(featureId, clientId);
	}

	/**
	 * IOS and IOS_APP both map to IPHONE. A null type throws NullPointerException from the switch,
	 * and any other type returns null.
	 */
	private LicenseFeature featureForDevice(DeviceType type) {
		switch (type) {
			case ANDROID:
				return LicenseFeature.ANDROID;
			case IOS:
			case IOS_APP:
				return LicenseFeature.IPHONE;
			case BB:
				return LicenseFeature.BLACKBERRY;
			case WP8:
				return LicenseFeature.WINDOWS_PHONE;
		}
		return null;
	}

	/**
	 * Hands one feature back to the pool. Dropping the client's map once it is empty frees a
	 * client place for lockFeature's count check.
	 */
	public boolean returnFeature(LicenseFeature featureId, String clientId) {
		if (featureId == null) {
			return false;
		}
		lock.writeLock().lock();
		try {
			Map<LicenseFeature, Capability> clientFeatures = this.clientFeatures.get(clientId);
			if (clientFeatures != null && clientFeatures.containsKey(featureId)) {
				Capability featureCapability = clientFeatures.remove(featureId);

				if (clientFeatures.isEmpty()) {
					this.clientFeatures.remove(clientId);
				}
				_log.info("Feature " + featureCapability + " removed from client " + clientId);
				this.freeFeatures.add(featureCapability);
				return true;
			}
			_log.info("Failed to remove " + featureId.name() + " from client " + clientId);
			return false;
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void addFreeFeature(Capability feature) {
		lock.writeLock().lock();
		try {
			freeFeatures.add(feature);
		} finally {
			lock.writeLock().unlock();
		}

	}

	private void removeFreeFeature(Capability feature) {
		lock.writeLock().lock();
		try {
			freeFeatures.remove(feature);
		} finally {
			lock.writeLock().unlock();
		}

	}

	/**
	 * A null feature means no license is needed. The general UI client only checks that the
	 * feature is active somewhere and locks nothing; every other client locks a copy, so a true
	 * answer must later be undone with returnFeature or releaseClient.
	 */
	public boolean canUseFeature(LicenseFeature featureId, String clientId) {
		if (featureId == null) {
			return true;
		}
		if (Objects.equals(clientId, "clientID:General:UI")) {
			return (getActiveFeatureIds().contains(featureId));
		} else {
			return lockFeature(featureId, clientId);
		}
	}

	/**
	 * In evaluation mode a slot with no map yet, and in shared mode any slot, is redirected to
	 * slot 0. A missing map is then created, so the result is never null.
	 */
	private HashMap<LicenseFeature, Capability> getSlotMap(int slot) {
		if ((evaluationMode && slotFeatures.get(slot) == null)
		|| sharedMode) {
			//Allow any slot in evaluation mode for first feature
			slot = 0;
		}
		if (!slotFeatures.containsKey(slot)) {
			slotFeatures.put(slot, new HashMap<>());
		}
		return slotFeatures.get(slot);
	}

	/**
	 * Uses the same slot-0 redirect as getSlotMap but creates nothing, returning an empty set for
	 * an unknown slot.
	 */
	public Set<LicenseFeature> getSlotFeatureIds(int slot) {
		if ((evaluationMode && slotFeatures.get(slot) == null)
		|| sharedMode) {
			//Allow any slot in evaluation mode for first feature
			slot = 0;
		}
		HashMap<LicenseFeature, Capability> slotFeatureList = slotFeatures.get(slot);
		if (slotFeatureList == null) {
			return new HashSet<>();
		}
		HashSet<LicenseFeature> res = new HashSet<>();
		for (Capability capability : slotFeatureList.values()) {
			res.add(capability.getEdition());
		}
		return res;
	}

	/**
	 * Returns the first floating capability with that edition, or null.
	 */
	private Capability findFloatingFeature(LicenseFeature featureId) {
		for (Capability cap : floatingFeatures) {
			if (cap.getEdition().equals(featureId)) {
				return cap;
			}
		}
		return null;
	}

	/**
	 * Turns manual-edition capabilities into their base editions: ANDROID, IPHONE and
	 * WINDOWS_PHONE. A floating one is taken out, renamed and added back to the floating list;
	 * only the first match per edition is converted. A slot-0 one is renamed and re-added to slot
	 * 0 under its new key, and addToSlot puts it into the free pool again. Slot 0 must already
	 * have a map, or the lookups throw NullPointerException.
	 */
	public void reassignManualFeatures() {
		Capability cap = findFloatingFeature(LicenseFeature.MANUAL_ANDROID);
		if (cap != null) {
			floatingFeatures.remove(cap);
			// setEdition changes the shared object, so any pool entries pointing to it now match
			// the new edition too.
			cap.setEdition(LicenseFeature.ANDROID);
			addToSlot(cap, -1);
		}
		if (slotFeatures.get(0).containsKey(LicenseFeature.MANUAL_ANDROID)) {
			cap = slotFeatures.get(0).remove(LicenseFeature.MANUAL_ANDROID);
			if (cap != null) {
				cap.setEdition(LicenseFeature.ANDROID);
				addToSlot(cap, 0);

			}
		}

		cap = findFloatingFeature(LicenseFeature.MANUAL_IOS);
		if (cap != null) {
			floatingFeatures.remove(cap);
			cap.setEdition(LicenseFeature.IPHONE);
			addToSlot(cap, -1);
		}
		if (slotFeatures.get(0).containsKey(LicenseFeature.MANUAL_IOS)) {
			cap = slotFeatures.get(0).remove(LicenseFeature.MANUAL_IOS);
			if (cap != null) {
				cap.setEdition(LicenseFeature.IPHONE);
				addToSlot(cap, 0);

			}
		}

		cap = findFloatingFeature(LicenseFeature.MANUAL_WINDOWS_PHONE);
		if (cap != null) {
			floatingFeatures.remove(cap);
			cap.setEdition(LicenseFeature.WINDOWS_PHONE);
			addToSlot(cap, -1);
		}
		if (slotFeatures.get(0).containsKey(LicenseFeature.MANUAL_WINDOWS_PHONE)) {
			cap = slotFeatures.get(0).remove(LicenseFeature.MANUAL_WINDOWS_PHONE);
			if (cap != null) {
				cap.setEdition(LicenseFeature.WINDOWS_PHONE);
				addToSlot(cap, 0);

			}
		}

	}

	/**
	 * Slot -1 puts the capability in the floating list only. Any other slot keys it by edition and
	 * adds one entry to the free pool. If the same edition was already there, an old capability
	 * with a Hasp is logged out and one matching pool entry is removed. An old one with a null
	 * Hasp stays in the pool, so the pool gains a copy.
	 */
	void addToSlot(Capability capability, int slot) {
		if (slot == -1) {
			//registered without slot
			floatingFeatures.add(capability);
		} else {
			HashMap<LicenseFeature, Capability> slotMap = slotFeatures.get(slot);
			if (slotMap == null) {
				slotMap = new HashMap<>();
				slotFeatures.put(slot, slotMap);
			}
			Capability old = slotMap.put(capability.getEdition(), capability);
			addFreeFeature(capability);
			if (old != null) {
				//Duplicated feature in the slot
				if (old.getHasp() != null) {
					old.getHasp().logout();
					removeFreeFeature(old);
				}
			}
		}
	}

	/**
	 * Union of editions across all slots and floating capabilities, whether free or locked.
	 */
	public HashSet<LicenseFeature> getActiveFeatureIds() {
		HashSet<LicenseFeature> res = new HashSet<>();
		for (HashMap<LicenseFeature, Capability> slotMap : slotFeatures.values()) {
			for (Capability capability : slotMap.values()) {
				res.add(capability.getEdition());
			}
		}
		for (Capability capability : floatingFeatures) {
			res.add(capability.getEdition());
		}
		return res;
	}

	/**
	 * Logs out every Hasp that is set, then empties slots, pool, client assignments and floating
	 * list. Locked features are dropped without being returned.
	 */
	public void logout() {
		for (HashMap<LicenseFeature, Capability> slotMap : slotFeatures.values()) {
			slotMap.values().stream().filter(c -> c.getHasp() != null).forEach(c -> c.getHasp().logout());
		}
		slotFeatures.clear();
		freeFeatures.clear();
		clientFeatures.clear();
		floatingFeatures.stream().filter(c -> c.getHasp() != null).forEach(c -> c.getHasp().logout());
		floatingFeatures.clear();
	}

	/**
	 * Slot capabilities only; floating capabilities are left out.
	 */
	public List<Capability> listAssignments() {
		ArrayList<Capability> res = new ArrayList<>();
		for (HashMap<LicenseFeature, Capability> slotMap : slotFeatures.values()) {
			res.addAll(slotMap.values());
		}
		return res;
	}

	/**
	 * Chosen in order: automation-only 1, evaluation 2, shared, concurrent or node-lock
	 * agentCount. Otherwise it counts the slots 0 to 9 with at least one capability, and is never
	 * below 1. For example, features in slots 0 and 3 give 2, and no features give 1. Each call
	 * writes an info log line in the first three cases.
	 */
	public int getMaxAgentCount() {
		if (ProductConfig.automationOnly) {
			_log.info("Using uft version and the agent count is 1");
			return 1;
		} else if (evaluationMode) {
			_log.info("Using evaluation version and the agent count is 2");
			return 2;
		} else if (sharedMode || concurrentMode || nodeLockMode) {
			_log.info("Using node lock license and the agent count is " + agentCount);
			return agentCount;
		} else {
			int maxCount = 0;
			for (int i = 9; i >= 0; i--) {
				if (slotFeatures.containsKey(i) && slotFeatures.get(i).values().size() > 0) {
					maxCount++;
				}
			}
			return Math.max(maxCount, 1);
		}

	}

	private boolean evaluationMode = false;
	private boolean sharedMode = false;
	private boolean nodeLockMode = false;
	private boolean concurrentMode = false;

	public boolean isEvaluationMode() {
		return evaluationMode;
	}

	public void setEvaluationMode(boolean evaluationMode) {
		this.evaluationMode = evaluationMode;
	}

	public void setSharedMode(boolean sharedMode) {
		this.sharedMode = sharedMode;
	}

	public void setConcurrentMode(boolean concurrentMode) {
		this.concurrentMode = concurrentMode;
	}

	public void setNodeLockMode(boolean nodeLockMode) {
		this.nodeLockMode = nodeLockMode;
	}

	/**
	 * Searches only the floating list, so execution-agent capabilities registered in a slot are
	 * not returned.
	 */
	public List<Capability> getExecutionAgentFeatures() {
		return floatingFeatures.stream().filter(c-> c.getEdition().equals(LicenseFeature.EXECUTION_AGENT_FEATURE_ID)).collect(Collectors.toList());
	}

	/**
	 * True only in manual mode with a trial license whose licenseType property is "temporary" or
	 * "evaluation".
	 */
	private boolean isTemporaryOrEvaluation() {
		String licenseType = LicenseUtils.getLicenseHolder().getProperties().getProperty("licenseType");
		return ProductConfig.manualMode &&
				LicenseUtils.getLicenseHolder().isTrial() &&
				("temporary".equals(licenseType) || "evaluation".equals(licenseType));
	}

	/**
	 * Registers built-in capabilities with no Hasp in slot 0, chosen by the mode. In Mac grid mode
	 * it adds three mobile features, and in quiet or node-lock mode two, returning early in both
	 * cases. Otherwise a trial that is active, or has at most one device, turns on evaluation mode
	 * and adds nine features. A temporary or evaluation manual license adds four more. If both
	 * branches run, ANDROID, IPHONE and WINDOWS_PHONE each get two pool entries because the
	 * replaced copies have no Hasp.
	 */
	public void init() {
		if (ProductConfig.macGridMode) {
			addToSlot(new Capability(LicenseFeature.ANDROID, null), 0);
			addToSlot(new Capability(LicenseFeature.IPHONE, null), 0);
			addToSlot(new Capability(LicenseFeature.WINDOWS_PHONE, null), 0);
			return;
		} else if (ProductConfig.quietMode || nodeLockMode) {
			// Appium mode
			addToSlot(new Capability(LicenseFeature.ANDROID, null), 0);
			addToSlot(new Capability(LicenseFeature.IPHONE, null), 0);
			return;
		}

		if (LicenseUtils.getLicenseHolder().isTrial() &&
				(
						LicenseUtils.getLicenseHolder().isActive()  ||
								LicenseUtils.getLicenseHolder().getMaxDevices() == 1
				)) {
			evaluationMode = true; //Supporting 2 concurrent agents in evaluation mode
			addToSlot(new Capability(LicenseFeature.ANDROID, null), 0);
			addToSlot(new Capability(LicenseFeature.IPHONE, null), 0);
			addToSlot(new Capability(LicenseFeature.BLACKBERRY, null), 0);
			addToSlot(new Capability(LicenseFeature.WINDOWS_PHONE, null), 0);
			addToSlot(new Capability(LicenseFeature.ASIAN, null), 0);
			addToSlot(new Capability(LicenseFeature.QTP_ADDON, null), 0);
			addToSlot(new Capability(LicenseFeature.C_SHARP_ADDON, null), 0);
			addToSlot(new Capability(LicenseFeature.ECLIPSE_ADDON, null), 0);
			addToSlot(new Capability(LicenseFeature.NON_ENGLISH, null), 0);
		}

		if (isTemporaryOrEvaluation()) {
			addToSlot(new Capability(LicenseFeature.ANDROID, null), 0);
			addToSlot(new Capability(LicenseFeature.IPHONE, null), 0);
			addToSlot(new Capability(LicenseFeature.WINDOWS_PHONE, null), 0);
			addToSlot(new Capability(LicenseFeature.MANUAL_REPORTING, null), 0);
		}
	}

	/**
	 * Slot i reads the property "floating.defaults" for slot 0 and "floating.defaults.i" for slots
	 * 1 to 9. Each listed feature is registered only if its Hasp login succeeds; failures are
	 * skipped silently.
	 */
	public void loadFloatingDefaults() {
		for (int i = 0; i < 10; i++) {
			Collection<LicenseFeature> floatingFeatures = readFloatingDefaults(i);
			for (LicenseFeature featureId : floatingFeatures) {
				Capability capability = new Capability(featureId, new Hasp(featureId.getFeatureId()));
				if (loginHasp(capability.getHasp())) {
					addToSlot(capability, i);
				}
			}
		}
	}

	private static String[] asianLanguageCodes = {
			"LANG_JPN", // Japanese is an asian language
			"LANG_CHS", // Simplified Chinese is an asian language
			"LANG_CHT", // Traditional Chinese is an asian language
			"LANG_KRN", // Korean is an asian language
			"LANG_THA"  // Thai is an asian language
	};

	/**
	 * A null language or LANG_ENG, in any case, needs no license and gives true. Other codes are
	 * upper-cased. For an Asian code such as "lang_jpn", the ASIAN feature is tried first and
	 * NON_ENGLISH is the fallback; any other language tries only NON_ENGLISH. Each try goes
	 * through canUseFeature, so a success locks that feature for clientId.
	 */
	public boolean isLanguageFeatureEnabled(String language, String clientId) {
		boolean languageFeatureEnabled = false;

		if (language != null && "LANG_ENG".equalsIgnoreCase(language) == false) {
			String languageStatementCode = language.toUpperCase();
			boolean isAsianLanguage = false;

			for (String asianLanguageCode : asianLanguageCodes) {
				if (asianLanguageCode.equals(languageStatementCode)) {
					isAsianLanguage = true;
					break;
				}
			}

			if (isAsianLanguage && canUseFeature(LicenseFeature.ASIAN, clientId)) {
				languageFeatureEnabled = true;
			} else if (canUseFeature(LicenseFeature.NON_ENGLISH, clientId)) {
				languageFeatureEnabled = true;
			}
			return languageFeatureEnabled;
		}

		return true;
	}

	/**
	 * Probes each feature with a fresh Hasp: a successful login is logged out at once, and nothing
	 * is registered or kept.
	 */
	public Set<LicenseFeature> filterAvailableFeatures(Collection<LicenseFeature> features) {
		Set<LicenseFeature> res = new HashSet<>();
		for (LicenseFeature f : features) {
			Capability capability = new Capability(f, new Hasp(f.getFeatureId()));
			if (loginHasp(capability.getHasp())) {
				res.add(f);
				capability.getHasp().logout();
			}
		}
		return res;
	}

	/**
	 * Reads the scope through the singleton rather than this; both share one vendor code string.
	 */
	boolean loginHasp(Hasp hasp) {
		if (getInstance().getScope() != null) {
			return hasp.loginScope(getInstance().getScope(), "MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=");
		}
		return hasp.login("MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=");
	}

	/**
	 * The eleven standard features in a fixed order.
	 */
	public static List<LicenseFeature> listAllFeatures() {
		ArrayList<LicenseFeature> features = new ArrayList<>();
		features.add(LicenseFeature.ANDROID);
		features.add(LicenseFeature.IPHONE);
		features.add(LicenseFeature.WINDOWS_PHONE);
		features.add(LicenseFeature.BLACKBERRY);
		features.add(LicenseFeature.ASIAN);
		features.add(LicenseFeature.NON_ENGLISH);
		features.add(LicenseFeature.QTP_ADDON);
		features.add(LicenseFeature.C_SHARP_ADDON);
		features.add(LicenseFeature.ECLIPSE_ADDON);
		features.add(LicenseFeature.DEVELOPER_MACHINE);
		features.add(LicenseFeature.EXECUTION_MACHINE);
		return features;
	}

	private static Collection<LicenseFeature> readFloatingDefaults(int i) {
		String name = "floating.defaults."+i;
		if (i == 0) {
			name = "floating.defaults";
		}
		String featureList = StudioConfiguration.getInstance2().getProperty(name);
		return parseFeatureList(featureList);
	}

	/**
	 * Names are split on commas and not trimmed, so "ANDROID, IPHONE" logs an error for " IPHONE"
	 * and keeps only ANDROID. Blank parts are skipped, unknown names are logged, and duplicates
	 * collapse in the set.
	 */
	private static HashSet<LicenseFeature> parseFeatureList(String featureList) {
		if (featureList == null) {
			return new HashSet<>();
		}
		String[] split = featureList.split(",");
		HashSet<LicenseFeature> res = new HashSet<>();
		for (String featureName : split) {
			try {
				if (featureName.trim().isEmpty()) {
					continue;
				}
				LicenseFeature featureId = LicenseFeature.valueOf(featureName);
				res.add(featureId);
			} catch (Exception e) {
				_log.error("Failed to process value: "+featureName);
			}
		}
		return res;
	}

	/**
	 * Logs the slot's Hasp for featureId in again, or creates and inserts a new one, with the same
	 * slot-0 redirect as getSlotMap. Success adds one more pool entry, so re-activating an
	 * existing feature adds another copy. A failed login removes the feature from the slot map and
	 * returns false.
	 */
	public boolean activateFeature(LicenseFeature featureId, int i) {
		HashMap<LicenseFeature, Capability> slotMap = getSlotMap(i);
		Capability capability = slotMap.get(featureId);
		Hasp hasp = null;
		if (capability != null) {
			//Check auth and add free features
			capability.getHasp().logout();
			hasp = capability.getHasp();
		} else {
			capability = new Capability(featureId, new Hasp(featureId.getFeatureId()));
			slotMap.put(featureId, capability);
			hasp = capability.getHasp();
		}
		if (getInstance().loginHasp(hasp)) {
			addFreeFeature(capability);
		} else {
			slotMap.remove(featureId);
			return false;
		}
		return true;
	}

	/**
	 * Removes the feature from the slot, logs its Hasp out and drops one matching pool entry;
	 * copies already locked by clients stay with them.
	 */
	public void deactivateFeature(LicenseFeature featureId, int i) {
		HashMap<LicenseFeature, Capability> slotMap = getSlotMap(i);
		Capability existing = slotMap.remove(featureId);
		if (existing != null) {
			existing.getHasp().logout();
			removeFreeFeature(existing);
		}

	}

	/**
	 * Counts clients per feature: if A holds ANDROID and IPHONE and B holds ANDROID, the result is
	 * ANDROID=2 and IPHONE=1. It is read without the lock.
	 */
	public Map<LicenseFeature, Integer> getFeatureClientCounts() {
		return clientFeatures.values().stream()
				.flatMap(e -> e.keySet().stream())
				.collect(Collectors.toMap(k -> k, k -> 1, (t1, t2) -> t1+t2));
	}
}
