/*
 * Keeps named byte-array values for one device, identified by a company id and a serial number,
 * and stores them as key=value lines in a file under the relative directory companies. saveToFile
 * writes each value through MWUtils.getHexString and loadFromFile reads it back through
 * MWUtils.getHexByteArray; both record the file's modification time. A company id of -1 blocks
 * both, so such an instance lives only in memory.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TranzDevInfo implements Comparable<TranzDevInfo> {
	protected Map<String, byte[]> values = new HashMap<String, byte[]>();
	protected long myCompId;
	protected String myId; // companyId + "_" + serial number
	protected String mySerialNum;

	public TranzDevInfo(String compId, String serialNum) {
		// -1 is the fallback passed to parseLong, the same value that saveToFile and loadFromFile
		// refuse.
		this(MWUtils.parseLong(compId, -1), serialNum);
	}

	public TranzDevInfo(long compId, String serialNum) {
		this.myCompId = compId;
		this.mySerialNum = serialNum;
		// Id format: company 42 and serial AB-1 give 42_AB-1. TranzDevInfos builds its lookup keys
		// the same way.
		this.myId = compId + "_" + mySerialNum;
	}

	public long getCompId() {
		return myCompId;
	}

	public String getId() {
		return myId;
	}

	public String getValue(String key) {
		byte data[] = values.get(key);
		if (data == null)
			return null;
		return new String(data);
	}

	public void addValue(String valueName, byte[] _data) {
		values.put(valueName, _data);
	}

	public void addValue(String valueName, String _data) {
		values.put(valueName, _data.getBytes());
	}

	public String getFileName() {
		// e.g. TranzDevInfo42_AB-1.dat. TranzDevInfos reads the id back from the text after these
		// 12 prefix characters.
		return "TranzDevInfo" + myId + ".dat";
	}

	public boolean saveToFile() {
		if (this.myCompId == -1)
			return false;
		try {
			File rootDir = new File("companies");
			rootDir.mkdirs();
			File f = new File(rootDir, getFileName());
			PrintWriter out = new PrintWriter(new FileWriter(f));
			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				byte[] data = values.get(key);
				out.write(key);
				out.write("=");
				out.write(MWUtils.getHexString(data));
				out.println();
			}
			out.close();
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadFromFile() {
		if (this.myCompId == -1)
			return false;
		try {
			File rootDir = new File("companies");
			rootDir.mkdirs();
			File f = new File(rootDir, getFileName());
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Splitting at the first '=' keeps the hex value whole. Lines without '=' are
				// skipped, and loaded keys are merged over values already present.
				int indx = line.indexOf('=');
				if (indx != -1) {
					String key = line.substring(0, indx);
					String val = line.substring(indx + 1);
					values.put(key, MWUtils.getHexByteArray(val));
				}
			}
			reader.close();
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int compareTo(TranzDevInfo o) {
		return this.myId.compareTo(o.myId);
	}

	public String toString() {
		return myId;
	}

	/**
	 * Stays -1 until a save or load succeeds.
	 */
	protected long fileLastModified = -1;

	public long getFileLastModified() {
		return fileLastModified;
	}

	public boolean deleteFile() {
		if (myId == null)
			return false;
		File rootDir = new File("companies");
		rootDir.mkdirs();
		File f = new File(rootDir, getFileName());
		// true means the file existed when checked.
		if (f.exists()) {
			f.delete();
			return true;
		}
		return false;
	}
}
