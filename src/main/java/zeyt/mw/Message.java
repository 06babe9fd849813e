/*
 * Holds one outgoing message: a type, a numeric id, named byte-array values and a count of send
 * attempts. Once an id is set, it can be written to and read back from Message<id>.dat in the
 * working directory as text, a MsgType line followed by one name=hex line per value, and deleted
 * from there. Messages order by ascending id.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Message implements Comparable<Message> {
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
	/**
	 * -1 means no id; the file methods without a name return false until setId is called.
	 */
	protected long myId = -1;
	protected String type = "DATA";
	protected HandPunchMW hpMW;
	
	public Message(HandPunchMW mw, String msgType) {
		hpMW = mw;
		type = msgType;
	}

	/**
	 * Leaves the type at DATA.
	 */
	public Message(HandPunchMW mw, String valueName, byte[] _data) {
		hpMW = mw;
		addValue(valueName, _data);
	}

	public String getType() {
		return type;
	}

	public void setId(long l) {
		myId = l;
	}
	
	public long getId() {
		return myId;
	}
	
	public void addValue(String valueName, byte[] _data) {
		values.put(valueName, _data);
	}

	/**
	 * Uses the platform default charset, as getValue does, so the same text comes back; getValue
	 * on an absent name throws, since new String rejects null.
	 */
	public void addValue(String valueName, String _data) {
		values.put(valueName, _data.getBytes());
	}
	public String getValue(String valueName) {
		return new String(values.get(valueName));
	}
	
	protected int numTriesToSend = 0;
	public void sendingMessage() {
		numTriesToSend++;
	}
	public void resetTries() {
		numTriesToSend = 0;
	}
	public int getNumSendTries() {
		return numTriesToSend;
	}
	
	/**
	 * Returns the live map, so changes made by the caller alter this message.
	 */
	public HashMap<String, byte[]> getData() {
		return values;
	}
	
	public boolean saveToFile() {
		if (myId == -1) {
			return false;
		}
		return saveToFile("Message" + myId + ".dat");
	}
	
	/**
	 * Values are written in HashMap iteration order and hex-encoded so binary data fits a text
	 * file; any failure returns false.
	 */
	public boolean saveToFile(String fileName) {
		try {
			PrintWriter o = new PrintWriter(new FileWriter(fileName));

			o.write("MsgType=");
			o.write(type);
			o.println();
			
			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				byte[] data = values.get(key);
				
				o.write(key);
				o.write("=");
				o.write(MWUtils.getHexString(data));
				o.println();
			}
			o.close();
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	public boolean loadFromFile() {
		if (myId == -1) {
			return false;
		}
		return loadFromFile("Message" + myId + ".dat");
	}

	/**
	 * Splits each line at its first '=' and skips lines without one; values are added to the
	 * existing map rather than replacing it. Returns false on any read or decode error, possibly
	 * after some values were already loaded.
	 */
	public boolean loadFromFile(String fileName) {
		BufferedReader i = null;
		try {
			i = new BufferedReader(new FileReader(fileName));
			String line = null;
			while ((line = i.readLine()) != null) {
				int indx = line.indexOf("=");
				if (indx != -1) {
					String key = line.substring(0, indx);
					String val = line.substring(indx+1);
					
					if ("MsgType".equals(key)) {
						type = val;						
					}
					else {
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			}
			i.close();
			return true;
		}
		catch (Exception e) {
		}
		finally {
			if (i != null) {
				try {
					i.close();
				}
				catch (Exception e) {}
			}
		}
		return false;		
	}
	
	/**
	 * Returns true when the file existed, even if the delete itself failed; the log line shows the
	 * delete result. Logging failures are ignored.
	 */
	public boolean deleteFile() {
		if (myId == -1) {
			return false;
		}
		File f = new File("Message" + myId + ".dat");
		if (f.exists()) {
			try {
				hpMW.getLog().log("Message", "Deleting: " + f.getName() + " " + f.delete());
			}
			catch (Exception e) {}
			return true;
		}
		else {
			try {
				hpMW.getLog().log("Message", "Deleting: " + f.getName() + " - Does Not Exist");
			}
			catch (Exception e) {}
			return false;
		}
	}
	

	public int compareTo(Message o) {
		return (int)(myId-o.myId);
	}
	public String toString() {
		return myId + "";
	}
	public String toExtString() {
		return type + ": " + myId;
	}
}
