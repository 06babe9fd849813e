/*
 * Holds the server's CompanyException objects in a map keyed by the decimal string of the id,
 * loading any saved CompanyException<id>.dat files from the companyexceptions directory at
 * construction. Add and create save the file and then put the entry under a lock on the map;
 * delete removes the entry and then the file. Lookups by one id or by a delimited id list read the
 * map, and the list getters copy its values under the lock, one of them sorting the copy by name
 * and then id.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyExceptions  {
	/**
	 * Preferences
	 */
	protected MWPreferences mwPrefs = null;

	/**
	 * Logger
	 */
	protected MWLogger mwLog = null;

	public CompanyExceptions(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog 	= mwLogger;
		mwPrefs = mwPreferences;

		Map<String, CompanyException> oldCompanyExceptions = getOldCompanyExceptions();
		if (oldCompanyExceptions != null && oldCompanyExceptions.size() > 0) {
			mwLog.log("CompanyExceptions", "WebApps: Recovered " + oldCompanyExceptions.size() + " CompanyExceptions");
			synchronized (serverCompanyExceptions) {
				serverCompanyExceptions.putAll(oldCompanyExceptions);
			}
		}
	}
	private synchronized Map<String, CompanyException> getOldCompanyExceptions() {
		Map<String, CompanyException> oldCompanyExceptions = new HashMap<String, CompanyException>();

		File rootDir = new File("companyexceptions");
		File[] listOfFiles = rootDir.listFiles();

		long CCId = 0;
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
		    File f = listOfFiles[i];
			if(f.isFile() && f.getName().startsWith("CompanyException") && f.getName().endsWith(".dat")) {
				try {
					// The prefix "CompanyException" is 16 characters, so CompanyException7.dat
					// yields "7"; a name that does not parse is logged through mwLog.error and
					// skipped.
					long id = Long.parseLong(f.getName().substring(16, f.getName().indexOf(".")));
					CompanyException cc = new CompanyException(id);
					if (cc.loadFromFile()) {
						oldCompanyExceptions.put(cc.getId()+"", cc);
					}
					CCId = Math.max(CCId, id);
				} catch (Exception e) {
					mwLog.error("CompanyExceptions", "", e);
				}
			}
		}
		return oldCompanyExceptions;
	}

	
	
	/**
	 * Remove old cc (only keep next hour)
	 */
	public void purgeOldCompanyExceptions() {
		File rootDir = new File("companyexceptions");
		File[] listOfFiles = rootDir.listFiles();

		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
		    File f = listOfFiles[i];
			if(f.isFile() && f.getName().startsWith("CompanyException") && f.getName().endsWith(".dat")) {
				try {
					long id = Long.parseLong(f.getName().substring(16, f.getName().indexOf(".")));
					CompanyException cc = new CompanyException(id);
					// 60*60*1000 is 3,600,000 ms, so a file last written more than one hour ago is
					// deleted from disk; the in-memory map is not touched, and a file that fails
					// to load is left in place.
					if (cc.loadFromFile() && (cc.getFileLastModified() + (60*60*1000) < System.currentTimeMillis())) {
						// files older than one hour are deleted
						cc.deleteFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * All companyExceptions in the server
	 */
	private HashMap<String, CompanyException> serverCompanyExceptions = new HashMap<String, CompanyException>();

	/**
	 * Get by id
	 * @param id
	 * @return
	 */
	public CompanyException getCompanyException(long id) {
		return getCompanyException(id + "");
	}

	/**
	 * Get by key
	 * @param key
	 * @return
	 */
	public CompanyException getCompanyException(String key) {
		return serverCompanyExceptions.get(key);
	}

	/**
	 * Get companyExceptions list for the given ids
	 * @param ccIds
	 * @return
	 */
	public List<CompanyException> getCompanyExceptions(String ccIds) {
		List<CompanyException> ret = new ArrayList<CompanyException>();
		String[] ids = MWUtils.splitString(ccIds, "|,");
		for (int i=0; i<ids.length; i++) {
			CompanyException companyException = getCompanyException(ids[i]);
			// Ids not found in the map are dropped without error, so the result can be shorter
			// than the id list.
			if (companyException != null)
				ret.add(companyException);
		}
		return ret;
	}

	/**
	 * get sorted companyExceptions list
	 * @return
	 */
	public List<CompanyException> getAllCompanyExceptions() {
		List<CompanyException> list;
		synchronized (serverCompanyExceptions) {
			list = new ArrayList<CompanyException>(serverCompanyExceptions.values());
		}
		// Sorting happens outside the lock on a private copy; order is by name, then id, as
		// CompanyException.compareTo defines.
		Collections.sort(list);
		return list;
	}

	/**
	 * Add
	 * @param companyException
	 */
	public void addCompanyException(CompanyException companyException) {
		companyException.saveToFile();
		synchronized (serverCompanyExceptions) {
			serverCompanyExceptions.put(companyException.getId() + "", companyException);
		}
	}

	/**
	 * Create without saving or adding
	 * @param id
	 * @return
	 */
	public CompanyException newTempCompanyException(long id) {
		// The object is neither saved nor put in the map; passing it to addCompanyException later
		// saves its file and registers it.
		CompanyException cc = new CompanyException(id);
		return cc;
	}

	/**
	 * Create, save and add
	 * @param id
	 * @return
	 */
	public CompanyException newCompanyException(long id) {
		CompanyException companyException = new CompanyException(id);
		companyException.saveToFile();
		synchronized (serverCompanyExceptions) {
			serverCompanyExceptions.put(companyException.getId() + "", companyException);
		}
		return companyException;
	}

	/**
	 * delete
	 * @param cc
	 */
	public void deleteCompanyException(CompanyException cc) {
		synchronized (serverCompanyExceptions) {
			// The map entry is removed first, under the lock, and the file afterwards; deleteFile
			// returns false without error if the file is already gone.
			serverCompanyExceptions.remove(cc.getId() + "");
		}
		cc.deleteFile();
	}

	/**
	 * Get list of company exceptions
	 * @return
	 */
	public List<CompanyException> getCompanyExceptions() {
		synchronized (serverCompanyExceptions) {
			return new ArrayList<CompanyException>(serverCompanyExceptions.values());
		}
	}

	/**
	 * Count how many totals
	 * @return
	 */
	public int getNumCompanyExceptions() {
		return serverCompanyExceptions.size();
	}

	/**
	 * 50 max
	 * @return
	 */
	public static int getMaxExceptions() {
		// Returns a fixed limit of 50; nothing in this class checks the map size against it.
		return 50;
	}


}
