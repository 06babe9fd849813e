package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class CostCenter implements Comparable<CostCenter> {
	/**
	 * All possible values for a CostCenter
	 */
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]> ();

	/**
	 * Last Updated
	 */
	public long lastUpdated = -1;

	/**
	 * Cost center id
	 */
	protected long myId;

	/**
	 * Constructor
	 * @param id
	 */
	public CostCenter(long id) {
		myId = id;
	}

	/**
	 *
	 * @return
	 */
	public long getId() {
		return myId;
	}

	/**
	 * Set Name
	 * @param name
	 */
	public void setName(String name) {
		addValue("Name", name.getBytes());
	}

	/**
	 * Get Name
	 */
	public String getName() {
		return getValue("Name");
	}

	/**
	 * Set External Id
	 * @param externalId
	 */
	public void setExternalId(String externalId) {
		addValue("ExternalId", externalId.getBytes());
	}

	/**
	 * Get External Id
	 */
	public String getExternalId() {
		return getValue("ExternalId");
	}

	/**
	 * Get Company Id
	 */
	public String getCompId() {
		return getValue("CompId");
	}

	/**
	 * Get Tree Index, 0 if missing
	 */
	public int getTreeIndex() {
		return MWUtils.parseInt(getValue("TreeIndex"), 0);
	}
	/**
	 * Set Company Id
	 * @param compId
	 */
	public void setCompId(String compId) {
		addValue("CompId", compId.getBytes());
	}

	/**
	 *
	 * @param key
	 */
	public String getValue(String key) {
		byte[] bytes = values.get(key);
		if (bytes == null)
			return null;
		return new String(bytes);
	}

	/**
	 *
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, byte[] data) {
		byte[] oldData = values.get(valueName);
		if (!MWUtils.equals(oldData, data)) {
			lastUpdated = System.currentTimeMillis();
		}

		values.put(valueName, data);
	}

	/**
	 *
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, String data) {
		lastUpdated = System.currentTimeMillis();
		addValue(valueName, data.getBytes());
	}

	/**
	 * Get last updated time
	 * @return
	 */
	public long getLastUpdated() {
		return lastUpdated;
	}


	/**
	 * Save to file
	 */
	public boolean saveToFile() {
		if (myId == -1)
			return false;

		try {
			File rootDir = new File("costcenters");
			rootDir.mkdirs();
			File f = new File(rootDir, "CostCenter"+myId+".dat");
			PrintWriter writer = new PrintWriter(new FileWriter(f));

			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				byte[] data = values.get(key);

				writer.write(key);
				writer.write("=");
				writer.write(MWUtils.getHexString(data));
				writer.println();
			}
			writer.close();
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			// not important
			return false;
		}
	}

	/**
	 * Load from file
	 */
	public boolean loadFromFile() {
		if (myId == -1)
			return false;

		try {
			File rootDir = new File("costcenters");
			rootDir.mkdirs();
			File f = new File(rootDir, "CostCenter"+myId+".dat");
			BufferedReader reader = new BufferedReader(new FileReader(f));
			try {
				String line = null;
				while ((line = reader.readLine())!=null) {
					int indx = line.indexOf("=");
					if (indx != -1) {
						String key = line.substring(0, indx);
						String val = line.substring(indx+1);
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			} finally {
				reader.close();
			}
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			// not important
			return false;
		}
	}

	/**
	 * Last time the file was modified
	 */
	protected long fileLastModified = -1;
	/**
	 * get the time the file was last modified
	 * @return
	 */
	public long getFileLastModified() {
		return fileLastModified;
	}

	/**
	 * Delete the file
	 */
	public boolean deleteFile() {
		if (myId == -1)
			return false;

		File rootDir = new File("costcenters");
		rootDir.mkdirs();
		File f = new File(rootDir, "CostCenter"+myId+".dat");
		if (f.exists()) {
			f.delete();
			return true;
		}

		return false;
	}


	/**
	 * Compare by id
	 * @param o
	 * @return
	 */
	public int compareTo(CostCenter o) {
		return (myId < o.myId) ? -1 : ((myId == o.myId) ? 0 : 1);
	}


	/**
	 * Get id as string
	 * @return
	 */
	public String toString() {
		return myId + "";
	}

}
