/*
 * Caches TranzDevInfo objects in one map keyed by their id and rebuilds that map from the .dat
 * files under companies. The constructor loads every readable file. purgeOldTranzDevInfos deletes
 * files that are not on a keep list and then reloads. addTranzDevInfo and newTranzDevInfo save to
 * disk before caching. Changes to the map are made while holding the map itself as the lock, while
 * getOldTranzDevInfos locks the TranzDevInfos object instead.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranzDevInfos {
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;

	public TranzDevInfos(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		// serverTranzDevInfos is declared further down, but its initializer runs before this
		// constructor body, so the map already exists here.
		Map<String, TranzDevInfo> oldTranzDevInfos = getOldTranzDevInfos();
		if (oldTranzDevInfos != null && oldTranzDevInfos.size() > 0) {
			mwLog.log("TranzDevInfos", "WebApps: Recovered " + oldTranzDevInfos.size() + " TranzDevInfos");
			synchronized (serverTranzDevInfos) {
				serverTranzDevInfos.putAll(oldTranzDevInfos);
			}
		}
	}

	public void purgeOldTranzDevInfos(Set<String> filesToKeep) {
		boolean bReload = false;
		File[] listOfFiles = new File("companies").listFiles();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("TranzDevInfo") && f.getName().endsWith(".dat")) {
				// Names are compared whole, so the set must hold file names in the form
				// TranzDevInfo.getFileName produces.
				if (!filesToKeep.contains(f.getName())) {
					try {
						mwLog.log("TranzDevInfos", "DeletingFile: " + f.getName());
						f.delete();
						bReload = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The map is rebuilt from disk only when a file was deleted, and it is replaced only if
		// that reload finds entries.
		if (bReload) {
			Map<String, TranzDevInfo> oldTranzDevInfos = getOldTranzDevInfos();
			if (oldTranzDevInfos != null && oldTranzDevInfos.size() > 0) {
				mwLog.log("TranzDevInfos", "WebApps: Recovered " + oldTranzDevInfos.size() + " TranzDevInfos");
				synchronized (serverTranzDevInfos) {
					serverTranzDevInfos.clear();
					serverTranzDevInfos.putAll(oldTranzDevInfos);
				}
			}
		}
	}

	private synchronized Map<String, TranzDevInfo> getOldTranzDevInfos() {
		Map<String, TranzDevInfo> oldTranzDevInfos = new HashMap<String, TranzDevInfo>();
		File[] listOfFiles = new File("companies").listFiles();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("TranzDevInfo") && f.getName().endsWith(".dat")) {
				try {
					// Skips the 12-character TranzDevInfo prefix and cuts at the first dot, so
					// TranzDevInfo42_AB-1.dat yields 42 and AB-1. Any exception while parsing or
					// loading just skips that file.
					String devId[] = MWUtils.splitString(f.getName().substring(12, f.getName().indexOf(".")), "_");
					long compId = MWUtils.parseLong(devId[0], -1);
					if (compId != -1) {
						TranzDevInfo tzDevInfo = new TranzDevInfo(compId, devId[1]);
						if (tzDevInfo.loadFromFile()) {
							oldTranzDevInfos.put(tzDevInfo.getId() + "", tzDevInfo);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return oldTranzDevInfos;
	}

	private Map<String, TranzDevInfo> serverTranzDevInfos = new HashMap<String, TranzDevInfo>();

	public TranzDevInfo getTranzDevInfo(long compId, String serial) {
		return getTranzDevInfo(compId + "_" + serial);
	}

	public TranzDevInfo getTranzDevInfo(String compId, String serial) {
		return getTranzDevInfo(compId + "_" + serial);
	}

	/**
	 * Dashes are ignored on both sides, so AB-12 matches a stored A-B12. Returns null when no
	 * device matches or when more than one does.
	 */
	public TranzDevInfo getTranzDevInfoBySerialOnly(String serial) {
		serial = MWUtils.replaceString(serial, "-", "");
		synchronized (serverTranzDevInfos) {
			Iterator<TranzDevInfo> itr = serverTranzDevInfos.values().iterator();
			TranzDevInfo tzFound = null;
			while (itr.hasNext()) {
				TranzDevInfo tz = itr.next();
				String tzSerial = MWUtils.replaceString(tz.mySerialNum, "-", "");
				if (MWUtils.equals(tzSerial, serial)) {
					if (tzFound != null)
						return null;
					tzFound = tz;
				}
			}
			return tzFound;
		}
	}

	/**
	 * Uses the same dash-insensitive match as getTranzDevInfoBySerialOnly and returns true as soon
	 * as a second match is seen.
	 */
	public boolean isTranzDevInfoBySerialDuplicateSerial(String serial) {
		serial = MWUtils.replaceString(serial, "-", "");
		synchronized (serverTranzDevInfos) {
			Iterator<TranzDevInfo> itr = serverTranzDevInfos.values().iterator();
			TranzDevInfo tzFound = null;
			while (itr.hasNext()) {
				TranzDevInfo tz = itr.next();
				String tzSerial = MWUtils.replaceString(tz.mySerialNum, "-", "");
				if (MWUtils.equals(tzSerial, serial)) {
					if (tzFound != null)
						return true;
					tzFound = tz;
				}
			}
		}
		return false;
	}

	public TranzDevInfo getTranzDevInfo(String id) {
		return serverTranzDevInfos.get(id);
	}

	public void addTranzDevInfo(TranzDevInfo tzDevInfo) {
		// The device is cached even when saveToFile returns false, e.g. for company id -1.
		tzDevInfo.saveToFile();
		synchronized (serverTranzDevInfos) {
			serverTranzDevInfos.put(tzDevInfo.getId(), tzDevInfo);
		}
	}

	/**
	 * Returns distinct company ids as strings, in no defined order, since they pass through a
	 * HashSet.
	 */
	public List<String> getAllCompaniesWithTranz() {
		Set<String> companyIds = new HashSet<String>();
		synchronized (serverTranzDevInfos) {
			Iterator<String> itr = serverTranzDevInfos.keySet().iterator();
			while (itr.hasNext()) {
				TranzDevInfo inf = serverTranzDevInfos.get(itr.next());
				companyIds.add(inf.getCompId() + "");
			}
		}
		return new ArrayList<String>(companyIds);
	}

	/**
	 * The new device starts with no values, so its saved file is empty. An entry with the same id
	 * is replaced.
	 */
	public TranzDevInfo newTranzDevInfo(long compId, String serial) {
		TranzDevInfo tzDevInfo = new TranzDevInfo(compId, serial);
		tzDevInfo.saveToFile();
		synchronized (serverTranzDevInfos) {
			serverTranzDevInfos.put(tzDevInfo.getId(), tzDevInfo);
		}
		return tzDevInfo;
	}
}
