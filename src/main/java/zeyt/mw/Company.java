package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Company implements Comparable<Company> {
	/**
	 * All possible values for a Company
	 */
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]> ();

	/**
	 * Last Updated
	 */
	public long lastUpdated = -1;

	/**
	 * Company id
	 */
	protected long myId;

	/**
	 * Constructor
	 * @param id
	 */
	public Company(long id) {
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
	 *
	 * @param key
	 */
	public String getValue(String key) {
		byte[] data = values.get(key);
		if (data == null)
			return null;
		return new String(data);
	}

	/**
	 *
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, byte[] data) {
		lastUpdated = System.currentTimeMillis();
		values.put(valueName, data);
	}

	/**
	 *
	 * @param valueName
	 * @param data
	 */
	public void addValue(String valueName, String data) {
		lastUpdated = System.currentTimeMillis();
		values.put(valueName, data.getBytes());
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
			File rootDir = new File("companies");
			rootDir.mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(new File(rootDir, "Company"+myId+".dat")));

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
			File rootDir = new File("companies");
			rootDir.mkdirs();
			BufferedReader reader = new BufferedReader(new FileReader(new File(rootDir, "Company"+myId+".dat")));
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
			return true;
		} catch (Exception e) {
			// not important
			return false;
		}
	}

	/**
	 * Checks whether the file exists; the file itself is kept
	 */
	public boolean deleteFile() {
		if (myId == -1)
			return false;

		File rootDir = new File("companies");
		rootDir.mkdirs();
		File f = new File(rootDir, "Company"+myId+".dat");
		if (f.exists())
			return true;

		return false;
	}

	/**
	 * Compare by id
	 * @param o
	 * @return
	 */
	public int compareTo(Company o) {
		return myId < o.myId ? -1 : (myId == o.myId ? 0 : 1);
	}


	/**
	 * Get id as string
	 * @return
	 */
	public String toString() {
		return myId + "";
	}

}
