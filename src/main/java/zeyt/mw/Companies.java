/*
 * Keeps an in-memory map of Company objects keyed by the decimal string of their id, seeded at
 * construction from the Company<id>.dat files in the companies directory. Adding or creating a
 * company writes its file first and then puts it in the map under a lock on the map, so the files
 * and the map stay in step for companies added here.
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

public class Companies  {
	/**
	 * Preferences
	 */
	protected MWPreferences mwPrefs = null;

	/**
	 * Logger
	 */
	protected MWLogger mwLog = null;

	public Companies(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog 	= mwLogger;
		mwPrefs = mwPreferences;

		// Field initializers run before this body, so serverCompanies already exists here even
		// though it is declared further down.
		Map<String, Company> oldCompanies = getOldCompanies();
		if (oldCompanies != null && oldCompanies.size() > 0) {
			mwLog.log("Companies", "WebApps: Recovered " + oldCompanies.size() + " Companies");
			synchronized (serverCompanies) {
				serverCompanies.putAll(oldCompanies);
			}
		}
	}
	private synchronized Map<String, Company> getOldCompanies() {
		Map<String, Company> oldCompanies = new HashMap<String, Company>();

		File rootDir = new File("companies");
		File[] listOfFiles = rootDir.listFiles();

		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
		    File f = listOfFiles[i];
			if(f.isFile() && f.getName().startsWith("Company") && f.getName().endsWith(".dat")) {
				try {
					// The name already starts with "Company" (7 characters), so Company42.dat
					// gives "42"; a name that fails to parse, or a file that fails to load, is
					// skipped silently.
					long id = Long.parseLong(f.getName().substring(7, f.getName().indexOf(".")));
					Company company = new Company(id);
					if (company.loadFromFile()) {
						oldCompanies.put(company.getId()+"", company);
					}
				} catch (Exception e) {
				}
			}
		}
		return oldCompanies;
	}
	
	/**
	 * All companies in the server
	 */
	private HashMap<String, Company> serverCompanies = new HashMap<String, Company>();

	/**
	 * Get by id
	 * @param id
	 * @return
	 */
	public Company getCompany(long id) {
		return serverCompanies.get(id + "");
	}

	/**
	 * Get by key
	 * @param key
	 * @return
	 */
	public Company getCompany(String key) {
		return serverCompanies.get(key);
	}

	/**
	 * Add
	 * @param company
	 */
	public void addCompany(Company company) {
		company.saveToFile();
		synchronized (serverCompanies) {
			serverCompanies.put(company.getId() + "", company);
		}
	}

	/**
	 * Create, save and add
	 * @param id
	 * @return
	 */
	public Company newCompany(long id) {
		Company company = new Company(id);
		company.saveToFile();
		synchronized (serverCompanies) {
			serverCompanies.put(company.getId() + "", company);
		}
		return company;
	}

	/**
	 * get all company ids
	 * @return
	 */
	public List<String> getAllIds() {
		// Ids go through a set so repeats collapse; the returned list follows HashSet iteration
		// order and is not sorted.
		Set<String> ids = new HashSet<String>();
		synchronized (serverCompanies) {
			Iterator<Company> itr =  serverCompanies.values().iterator();
			while (itr.hasNext()) {
				Company comp = itr.next();
				ids.add(String.valueOf(comp.getId()));
			}
		}
		return new ArrayList<String>(ids);
	}

}
