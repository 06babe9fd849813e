/*
 * Holds the configuration of one terminal: id, type, external id, name, time zone and three badge
 * flags. Account and cost-center lists are kept both as the raw strings and as parsed id arrays.
 * Any other setting lives in a string map with typed getters and setters. Devices sort by name
 * ignoring case, and two string forms differ in which fields they include and in key order.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MWDeviceInfo implements Comparable<MWDeviceInfo> {
	
	protected int type;
	protected String externalId = "";
	protected String timeZoneName;
	protected String name;
	protected boolean bUseBadge1;
	protected boolean bUseBadge2;
	protected boolean bUseBadge3;	
	protected long[] allAccountIds = new long[0];
	protected long[] allCostCenterIds = new long[0];	
	protected String allAccounts = "";
	protected String allCostCenters = "";
	/**
	 * -1 means no id has been assigned; the no-argument constructor leaves it at -1.
	 */
	protected long id = -1;
	protected long lastTimeConnectedToTerminal = -1;
	
	public MWDeviceInfo() {
	}
	
	public MWDeviceInfo(long _id, int _type, String _externalId, String _name, String _timeZone) {
		id = _id;
		type = _type;
		externalId = _externalId;
		name = _name;
		timeZoneName = _timeZone;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * The raw string is kept for toString(), and each piece from splitString is parsed to a long,
	 * with -1 for a piece that does not parse. Pieces "4", "x", "7" give {4, -1, 7}.
	 */
	public void setAccounts(String s) {
		allAccounts = s;
		ArrayList<String> a = new ArrayList<String>();
		MWUtils.splitString(a, s, ",");
		allAccountIds = new long[a.size()];
		for (int i = 0; i < allAccountIds.length; i ++)
			allAccountIds[i] = MWUtils.parseLong(a.get(i), -1);
	}
	
	public void setCostCenters(String s) {
		allCostCenters = s;
		ArrayList<String> a = new ArrayList<String>();
		MWUtils.splitString(a, s, ",");
		allCostCenterIds = new long[a.size()];
		for (int i = 0; i < allCostCenterIds.length; i ++)
			allCostCenterIds[i] = MWUtils.parseLong(a.get(i), -1);
	}
	
	/**
	 * Linear search of the parsed account ids for the account's id.
	 */
	public boolean hasAccount(Account a) {
		for (int i = 0; allAccountIds != null && i < allAccountIds.length; i ++) {
			if (allAccountIds[i] == a.getId())
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the internal array itself, so a caller that changes it changes this device.
	 */
	public long[] getAccounts() {
		return allAccountIds;
	}
	
	public long[] getCostCenters() {
		return allCostCenterIds;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String s) {
		name = s;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int i) {
		type = i;
	}
	
	public String getExternalId() {
		return externalId;
	}

	public String getTimeZone() {
		return timeZoneName;
	}

	public void setTimeZone(String s) {
		timeZoneName = s;
	}
	
	public void setUseBadge1(boolean b) {
		bUseBadge1 = b;
	}	
	public void setUseBadge2(boolean b) {
		bUseBadge2 = b;
	}
	public void setUseBadge3(boolean b) {
		bUseBadge3 = b;
	}
	
	public boolean isUseBadge1() {
		return bUseBadge1;
	}
	
	public boolean isUseBadge2() {
		return bUseBadge2;
	}
	
	public boolean isUseBadge3() {
		return bUseBadge3;
	}
	
	/**
	 * bn is zero-based: 0 is badge 1, 1 is badge 2, 2 is badge 3, and any other value gives false.
	 */
	public boolean isUseBadge(int bn) {
		if (bn == 0) return isUseBadge1();
		if (bn == 1) return isUseBadge2();
		if (bn == 2) return isUseBadge3();
		return false;
	}

	/**
	 * Every setting is stored as a string; the typed setters convert their values, and the typed
	 * getters parse them back.
	 */
	protected HashMap<String,String> values = new HashMap<String,String>();
	
	public Map<String, String> getValues() { return values; }

	/**
	 * The default is used only when the key is missing; a key mapped to null returns null here.
	 */
	public String getValue(String valName, String def) {
		if (values.containsKey(valName))
			return values.get(valName);
		return def;
	}

	/**
	 * A present value that does not parse is left to MWUtils.parseInt, which is given def as its
	 * fallback.
	 */
	public int getValue(String valName, int def) {
		if (values.containsKey(valName))
			return MWUtils.parseInt(values.get(valName), def);
		return def;
	}

	public long getValue(String valName, long def) {
		if (values.containsKey(valName))
			return MWUtils.parseLong(values.get(valName), def);
		return def;
	}

	public float getValue(String valName, float def) {
		if (values.containsKey(valName))
			return MWUtils.parseFloat(values.get(valName), def);
		return def;
	}
	
	public boolean getValue(String valName, boolean def) {
		if (values.containsKey(valName))
			return MWUtils.parseBoolean(values.get(valName), def);
		return def;
	}
	
	public void setValue(String valName, String val) {
		values.put(valName, val);
	}
	
	public void setValue(String valName, int val) {
		values.put(valName, Integer.toString(val));
	}
	
	public void setValue(String valName, long val) {
		values.put(valName, Long.toString(val));
	}
	
	/**
	 * Booleans are stored as "1" and "0", not "true" and "false".
	 */
	public void setValue(String valName, boolean val) {
		values.put(valName, val ? "1" : "0");
	}
	
	/**
	 * Leaves out accounts and cost centers and sorts the value keys, so devices with equal fields
	 * always give the same text. The key=value pairs are appended with no separator between them.
	 */
	public String toStringSimple() {
		StringBuffer sb = new StringBuffer();

        sb.append(id).append("|");
        sb.append(this.type).append("|");
        sb.append(externalId == null ? "" : externalId).append("|");
        sb.append(name == null ? "" : name).append("|");
        sb.append(timeZoneName == null ? "" : timeZoneName).append("|");

        List<String> keys = new ArrayList<String>(values.keySet());
        Collections.sort(keys);
        Iterator<String> itr = keys.iterator();
        while (itr.hasNext()) {
        	String key = itr.next();
        	String val = values.get(key);
        	sb.append(key).append("=").append(val == null ? "" : val);
        }
        return sb.toString();
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();

        sb.append(id).append("|");
        sb.append(this.type).append("|");
        sb.append(allAccounts == null ? "" : allAccounts).append("|");
        sb.append(allCostCenters == null ? "" : allCostCenters).append("|");
        sb.append(externalId == null ? "" : externalId).append("|");
        sb.append(name == null ? "" : name).append("|");
        sb.append(timeZoneName == null ? "" : timeZoneName).append("|");

        // Keys come in HashMap order, so unlike toStringSimple() the order of the pairs is not
        // fixed.
        Iterator<String> itr = values.keySet().iterator();
        while (itr.hasNext()) {
        	String key = itr.next();
        	String val = values.get(key);
        	sb.append(key).append("=").append(val == null ? "" : val);
        }
        return sb.toString();
	}

	public void setLastTimeConnectedToTerminal(long l) {
		lastTimeConnectedToTerminal = l;
	}
	
	/**
	 * Stays -1 until the setter is called.
	 */
	public long getLastTimeConnectedToTerminal() {
		return lastTimeConnectedToTerminal;
	}

	/**
	 * Names are compared in lower case, with null treated as "", so "Front" and "front" compare as
	 * 0.
	 */
	public int compareTo(MWDeviceInfo dev) {
		String n1 = name;
		if (n1 != null)
			n1 = n1.toLowerCase();
		else
			n1 = "";
		String n2 = dev.getName();
		if (n2 != null)
			n2 = n2.toLowerCase();
		else
			n2 = "";
		return n1.compareTo(n2);
	}

}
