/*
 * Holds one pay category as named byte-array values, such as name, company id and two flags, under
 * a numeric id. saveToFile writes each value as a key=hex line to paycategories/PC<id>.dat, and
 * loadFromFile merges such lines back in; both record the file's modification time. An id of -1
 * makes saving, loading and deleting return false without touching the disk. lastUpdated is
 * stamped when a byte value changes and on every string set.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class PayCategory implements Comparable<PayCategory>
{
	protected HashMap<String,byte[]> values = new HashMap<String,byte[]>();
	public long lastUpdated = -1;	
	protected long myId;	

	public PayCategory(long id)
	{
		myId = id;
	}
	
	public long getId()
	{ return myId; }
	
	/**
	 * Strings are stored as bytes in the platform default charset and read back in the same
	 * charset by getValue.
	 */
	public void setName(String s)
	{ addValue("Name",s.getBytes()); }
	public String getName()
	{ return getValue("Name"); }
	
	public void setExtraPayCategory(String s)
	{ addValue("IsExtraPayCategory",s.getBytes()); }
	public boolean isExtraPayCategory()
	{
		// The default passed for a missing flag is false.
		return MWUtils.parseBoolean(getValue("IsExtraPayCategory"),false);
	}
	
	public void setTimeCategory(String s)
	{ addValue("IsTimeCategory",s.getBytes()); }
	public boolean isTimeCategory()
	{
		return MWUtils.parseBoolean(getValue("IsTimeCategory"),false);
	}
	
	public String getCompId()
	{ return getValue("CompId"); }
	public void setCompId(String s)
	{ addValue("CompId",s.getBytes()); }


	
	public String getValue(String s)
	{
		byte[] b = values.get(s);
		if (b == null)
			return null;
		return new String(b);
	}
	
	public void addValue(String valueName, byte[] _data)
	{
		byte[] oldData = values.get(valueName);
		// The timestamp moves only when the new bytes differ from the stored ones; the value is
		// stored either way.
		if (!MWUtils.equals(oldData,_data))
		{
			lastUpdated = System.currentTimeMillis();
		}
		values.put(valueName,_data);
	}

	public void addValue(String valueName, String _data)
	{
		// This overload stamps the time every time, even when the value is unchanged.
		lastUpdated = System.currentTimeMillis();
		addValue(valueName,_data.getBytes());
	}	

	public long getLastUpdated()
	{ return lastUpdated; }
	
	public boolean saveToFile()
	{
		if (myId == -1)
			return false;

		try
		{
			File rootDir = new File("paycategories");
			rootDir.mkdirs();
	
			File f = new File(rootDir,"PC"+myId+".dat");
			PrintWriter o = new PrintWriter(new FileWriter(f));
			Iterator<String> itr = values.keySet().iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				byte[] data = values.get(key);
				o.write(key);
				o.write("=");
				// The hex form keeps an = sign or a line break inside a value from breaking the
				// key=value line format.
				o.write(MWUtils.getHexString(data));
				o.println();
			}
			o.close();
			fileLastModified = f.lastModified();
			return true;
		}
		catch (Exception e)
		{ return false; }
	}
	public boolean loadFromFile()
	{
		if (myId == -1)
			return false;
		
		try
		{
			File rootDir = new File("paycategories");
			rootDir.mkdirs();
	
			File f = new File(rootDir,"PC"+myId+".dat");
			BufferedReader i = new BufferedReader(new FileReader(f));
			String line=null;
			while((line = i.readLine()) != null)
			{
				// Only the first = splits the key from the value, and lines without one are
				// ignored. Loaded values are merged into the existing map without changing
				// lastUpdated.
				int indx = line.indexOf("=");
				if (indx != -1)
				{
					String key = line.substring(0,indx);
					String val = line.substring(indx+1);
					values.put(key,MWUtils.getHexByteArray(val));
				}
			}
			i.close();
			// purgeOldPayCategories reads this time to decide whether the file is older than an
			// hour.
			fileLastModified = f.lastModified();
			return true;
		}
		catch (Exception e)
		{ return false; }
	}
	protected long fileLastModified = -1;	
	public long getFileLastModified()
	{ return fileLastModified; }
	
	public boolean deleteFile()
	{
		if (myId == -1)
			return false;
		
		File rootDir = new File("paycategories");
		rootDir.mkdirs();

		File f = new File(rootDir,"PC"+myId+".dat");
		
		// Returns true whenever the file existed, whatever the result of delete.
		if (f.exists())
		{
			f.delete();
			return true;
		}

		return false;
	}
	
	public int compareTo(PayCategory o)
	{
		// Orders by ascending id; ids 7 and 3 give 4, so 3 sorts first.
		return (int)(myId - o.myId);
	}
	
	public String toString()
	{
		return myId+"";
	}
	
}
