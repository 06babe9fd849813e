/*
 * Keeps every known cost center in memory, keyed by the decimal string of its id, and mirrors each
 * one to a "CostCenter<id>.dat" file under a "costcenters" folder. The constructor rebuilds the
 * map from those files and raises the "LastCostCenterId" preference past the highest file id it
 * finds. Lookups read the map, while addCostCenter and newCostCenter save the file before putting
 * the entry in the map. purgeOldCostCenters deletes stale files but leaves the in-memory map
 * untouched.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CostCenters {

	protected MWPreferences mwPrefs = null;
	protected MWLogger	mwLog = null;

	public CostCenters(MWLogger mwLogger, MWPreferences mwPreferences){
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		//load previously existing cost centers into memory
		Map<String,CostCenter> oldCostCenters = getOldCostCenters();
		
		if(oldCostCenters != null && oldCostCenters.size() > 0){
			mwLog.log("CostCenters", "WebApps: Recovered " + oldCostCenters.size() + " CostCenters");
			// serverCostCenters is a field initializer, so it already exists when the constructor
			// body runs and can be locked here.
			synchronized(serverCostCenters){
				serverCostCenters.putAll(oldCostCenters);
			}
		}		

	}

	/**
	 * Builds the map from files whose names start with "CostCenter" and end in ".dat". CCId tracks
	 * the highest id parsed, including files whose load fails. A name that does not parse, such as
	 * "CostCenterX.dat", throws, is printed and is skipped.
	 */
	private synchronized Map<String,CostCenter> getOldCostCenters() {
		Map<String,CostCenter> oldCostCenters = new HashMap<String,CostCenter>();
		File folder = new File("costcenters");
		File[] listOfFiles = folder.listFiles(); 
		long CCId = 0;
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile())
			{
				if(f.getName().startsWith("CostCenter") && f.getName().endsWith(".dat")){
					try{
						// "CostCenter" is 10 characters, so "CostCenter42.dat" yields "42" between
						// index 10 and the first dot.
						long id = Long.parseLong(f.getName().substring(10, f.getName().indexOf(".")));
						CostCenter cc = new CostCenter(id);
						if(cc.loadFromFile()){
							
							oldCostCenters.put(cc.getId() + "", cc);
						}						
						CCId = Math.max(CCId, id);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
		}
		//get the current last ID from prefs and reset it if necessary
		long lastCostCenterId = mwPrefs.getPrefLong("LastCostCenterId", 0);
		// With files 3 and 7 and a stored preference of 5, the preference becomes 8. A stored
		// value of 7 or more is left as it is.
		if(lastCostCenterId < CCId){
			mwPrefs.setPrefLong("LastCostCenterId", CCId + 1);
		}
		
		return oldCostCenters;
	}

	/**
	 * Deletes only files that load successfully and whose last change is more than 3600000 ms (one
	 * hour) old. Entries already in serverCostCenters stay.
	 */
	public void purgeOldCostCenters() {
		File folder = new File("costcenters");
		File[] listOfFiles = folder.listFiles(); 

		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile())
			{
				if(f.getName().startsWith("CostCenter") && f.getName().endsWith(".dat")){
					try{
						long id = Long.parseLong(f.getName().substring(10, f.getName().indexOf(".")));
						CostCenter cc = new CostCenter(id);
						if(cc.loadFromFile()){
							if(cc.getFileLastModified() + 3600000 < System.currentTimeMillis()){
								//cost center hasn't been modified in over an hour
								//may as well dump it
								cc.deleteFile();
							}
						}						
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	


	/**
	 * Shared by every method below; the writers and the bulk readers synchronize on this map
	 * itself.
	 */
	private HashMap<String, CostCenter> serverCostCenters = new HashMap<String, CostCenter>();

	/**
	 * Linear scan under the map lock. It returns the first match in HashMap iteration order, which
	 * is unspecified when external ids repeat. A null sId throws.
	 */
	public CostCenter findCostCenterByExternalId(String sId){
		synchronized(serverCostCenters){
			
			Iterator<CostCenter> itr = serverCostCenters.values().iterator();
			while(itr.hasNext()){
				CostCenter cc = itr.next();
				if(sId.equals(cc.getExternalId()))return cc;
			}
			return null; //not found
		}
	}
	

	public CostCenter getCostCenter(long ccId) {
		return getCostCenter(ccId + "");
	}

	public CostCenter getCostCenter(String id) {
		return serverCostCenters.get(id);
	}

	/**
	 * Splits ccIds with MWUtils.splitString and looks up each piece. Ids with no entry are
	 * dropped, so the result can be shorter than the id list or empty.
	 */
	public List<CostCenter> getCostCenters(String ccIds) {
		List<CostCenter> ret = new ArrayList<CostCenter>();
		String[] ids = MWUtils.splitString(ccIds, "|,");
		for(int i = 0; i < ids.length; i++){
			CostCenter costCenter = getCostCenter(ids[i]);
			if(costCenter != null)
				ret.add(costCenter);
		}
		return ret;
	}

	/**
	 * Returns a new list copied under the lock, so callers can iterate it while other threads add
	 * entries.
	 */
	public List<CostCenter> getAllCostCenters(){
		synchronized(serverCostCenters){
			List<CostCenter> list = new ArrayList<CostCenter>(serverCostCenters.values());
			return list;
		}
	}

	/**
	 * The file is written before the map update, so a saved cost center can be recovered on the
	 * next start even if the put never happens.
	 */
	public void addCostCenter(CostCenter costCenter) {
		costCenter.saveToFile();
		synchronized(serverCostCenters){
			serverCostCenters.put(costCenter.getId() + "", costCenter);
		}
	}

	public CostCenter newCostCenter(long id) {
		CostCenter costCenter = new CostCenter(id);
		costCenter.saveToFile();
		synchronized(serverCostCenters){
			serverCostCenters.put(costCenter.getId() + "", costCenter);
		}
		return costCenter;
	}
}
