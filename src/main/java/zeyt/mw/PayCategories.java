/*
 * Caches pay categories in memory, keyed by their id as a decimal string, each backed by a
 * PC<id>.dat file in the paycategories directory. The constructor reloads every readable file into
 * the map and moves the LastPayCategoryId preference past the highest file id. Adding or creating
 * a category writes its file first and then puts it in the map, replacing any entry with the same
 * id. purgeOldPayCategories deletes files not modified for over an hour and leaves the map as it
 * is.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayCategories
{
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	
	public PayCategories(MWLogger mwLogger, MWPreferences mwPreferences)
	{
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		
		Map<String, PayCategory> oldPayCategories = getOldPayCategories();
		if (oldPayCategories != null && oldPayCategories.size() > 0)
		{
			mwLog.log("PayCategories","WebApps: Recovered "+oldPayCategories.size()+" Pay Categories");
			synchronized(serverPayCategories)
			{
				serverPayCategories.putAll(oldPayCategories);
			}
		}
	}
	
	private synchronized Map<String, PayCategory> getOldPayCategories()
	{
		Map<String, PayCategory> oldPayCategories = new HashMap<String, PayCategory>();
		File dir = new File("paycategories");
		File[] listOfFiles = dir.listFiles();
		
		long pcId = 0L;
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat"))
			{
				try
				{
					// Skips the two-character PC prefix and reads up to the first dot, so PC12.dat
					// gives 12; a name that does not parse throws, and the exception is only
					// printed.
					long id = Long.parseLong(f.getName().substring(2,f.getName().indexOf(".")));
					PayCategory pc = new PayCategory(id);
					if (pc.loadFromFile())
						oldPayCategories.put(pc.getId()+"",pc);
					
					pcId = Math.max(pcId,id);
				}
				catch (Exception e)
				{ e.printStackTrace(); }
			}
		}
		long l = mwPrefs.getPrefLong("LastPayCategoryId",0);
		// With a highest file id of 12 and the preference at 3, the preference becomes 13.
		if (l < pcId)
			mwPrefs.setPrefLong("LastPayCategoryId",pcId+1);
		
		return oldPayCategories;
	}
	
	public void purgeOldPayCategories()
	{
		File[] listOfFiles = new File("paycategories").listFiles();
		
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat"))
			{
				try
				{
					long id = Long.parseLong(f.getName().substring(2,f.getName().indexOf(".")));
					PayCategory pc = new PayCategory(id);
					if (pc.loadFromFile())
					{
						// The hour is 60 × 60 × 1000 = 3,600,000 ms. Loading is done to obtain the
						// file's modification time, and any cached entry for this id stays in
						// memory.
						if (pc.getFileLastModified() + (60L * 60 * 1000) < System.currentTimeMillis())
							pc.deleteFile();
					}
				}
				catch (Exception e)
				{ e.printStackTrace(); }
			}
		}
	
	}
	
	
	private HashMap<String,PayCategory> serverPayCategories = new HashMap<String,PayCategory>();
	
	public PayCategory getPayCategory(long ccId)
	{
		// The id is turned into the same decimal string used as the map key.
		return getPayCategory(ccId+"");
	}
	
	public PayCategory getPayCategory(String s)
	{
		return serverPayCategories.get(s);
	}
	
	public List<PayCategory> getPayCategories()
	{
		synchronized(serverPayCategories)
		{
			// Returns a copy taken under the map lock, so callers can iterate it without holding
			// the lock; its order follows the HashMap and is not defined.
			List<PayCategory> ret = new ArrayList(serverPayCategories.values());
			return ret;
		}
	}
	
	public List<PayCategory> getPayCategories(String pcIds) 
	{
		List<PayCategory> ret = new ArrayList<PayCategory>();
		
		// Ids that match no cached category are skipped, so the result can be shorter than the
		// list passed in.
		String[] s = MWUtils.splitString(pcIds, "|,");
		for (int i=0; i<s.length; i++)
		{
			PayCategory a = getPayCategory(s[i]);
			if (a != null)
				ret.add(a);
		}		
			
		return ret;
	}
	
	public void addPayCategory(PayCategory a)
	{
		a.saveToFile();
		synchronized(serverPayCategories)
		{
			serverPayCategories.put(a.getId()+"",a);
		}
	}
	
	public PayCategory newPayCategory(long id)
	{
		PayCategory a = new PayCategory(id);
		// A new category has no values yet, so its file is written with no lines.
		a.saveToFile();
		
		synchronized(serverPayCategories)
		{
			serverPayCategories.put(a.getId()+"",a);
		}
		
		return a;
	}
}
