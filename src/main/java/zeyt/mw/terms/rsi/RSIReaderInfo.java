/*
 * Gives named access to the reader-information reply. Each getter reads a fixed offset of the
 * inherited parse_data bytes, and the *String methods map small codes to labels. toList and
 * toString assemble all fields in a fixed order for logging. The getters need parse_data filled by
 * RSIResponse.parseData with at least 67 bytes, since the last field sits at index 66.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIReaderInfo extends RSIResponse {
	/**
	 * Model codes that getModelString compares with byte 0 of the payload; any other value reads
	 * as UNKNOWN.
	 */
	public static int MODEL_UNKNOWN = -1;
	public static int MODEL_HP_2000 = 0;
	public static int MODEL_HP_3000 = 1;
	public static int MODEL_HP_4000 = 2;
	public static int MODEL_HK_CR = 3;
	public static int MODEL_HK2 = 4;	
	/**
	 * Memory codes that getMemoryString matches against byte 1.
	 */
	protected static int MEMORY_CONFIG_UNKNOWN = -1;
	protected static int MEMORY_CONFIG_128 = 0;
	protected static int MEMORY_CONFIG_256 = 1;
	protected static int MEMORY_CONFIG_640 = 2;
	
	/**
	 * Single-byte fields come back sign-extended, so a stored 0xFF reads as -1.
	 */
	public int getModel() { return parse_data[0]; }
	public int getMemory() { return parse_data[1]; }
	/**
	 * Layout: PROM date in bytes 2-21, model name 22-38, serial number 39-42, serial prefix 43,
	 * four two-byte counters at 44-51, config text 52-65 and adapter type 66.
	 */
	public String getPROMDate() { return MWUtils.MAKESTRING(parse_data, 2, 20); }
	public String getModelName() { return MWUtils.MAKESTRING(parse_data, 22, 17); }
	public int getSerialNumberPrefix() { return parse_data[43]; }
	/**
	 * The four serial bytes are paired into two ints with MWUtils.MAKEINT, and those are combined
	 * into a long with MWUtils.MAKELONG.
	 */
	public long getSerialNumber() { int i=39; return MWUtils.MAKELONG(MWUtils.MAKEINT(parse_data[i], parse_data[i+1]), MWUtils.MAKEINT(parse_data[i+2], parse_data[i+3])); }
	public int getMaxNumUsers() { int i=44; return MWUtils.MAKEINT(parse_data[i], parse_data[i+1]); }
	public int getMaxNumTransactions() { int i=46; return MWUtils.MAKEINT(parse_data[i], parse_data[i+1]); }
	public int getCurrentNumUsers() { int i=48; return MWUtils.MAKEINT(parse_data[i], parse_data[i+1]); }
	public int getCurrentNumTransactions() { int i=50; return MWUtils.MAKEINT(parse_data[i], parse_data[i+1]); }
	public String getConfig() { return MWUtils.MAKESTRING(parse_data, 52, 14); }
	public int getAdapterType() { return parse_data[66]; }
	
	/**
	 * Wraps an already-parsed generic response; the data and parse_data arrays are shared with it,
	 * not copied.
	 */
	public RSIReaderInfo(RSIResponse resp) {
		super(resp);
		if (parse_data == null)
			return;		
	}
	public String getModelString() {
		int model = getModel();
		if (model == MODEL_HP_2000)
			return "HP-2000";
		if (model == MODEL_HP_3000)
			return "HP-3000";
		if (model == MODEL_HP_4000)
			return "HP-4000";
		if (model == MODEL_HK_CR)
			return "HK-CR";
		if (model == MODEL_HK2)
			return "HK2";
		return "UNKNOWN";
	}
	public String getMemoryString() {
		int memory = getMemory();
		if (memory == MEMORY_CONFIG_128)
			return "128K";
		if (memory == MEMORY_CONFIG_256)
			return "256K";
		if (memory == MEMORY_CONFIG_640)
			return "640K";
		return "UNKNOWN";
	}
	/**
	 * Prefix code 1 gives "E6-", 2 gives "E6HP-", anything else an empty prefix; toList puts it
	 * before the numeric serial.
	 */
	public String getSerialNumberPrefixString() {
		int serialNumPrefix = getSerialNumberPrefix();
			if (serialNumPrefix == 1)
				return "E6-";
			if (serialNumPrefix == 2)
				return "E6HP-";
			return "";
	}
	/**
	 * 1 maps to MODEM, 2 to ETHERNET, any other code to NONE.
	 */
	public String getAdapterTypeString() {
		int adapterType = getAdapterType();
		if (adapterType == 1) return "MODEM";
		if (adapterType == 2) return "ETHERNET";
		return "NONE";
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nRSI Information\n");
		List<String[]> l = toList();
		for (int i=0; i < l.size(); i++) {
			String[] s = l.get(i);
			sb.append(s[0]).append(":").append(s[1]);
			sb.append("\n");
		}
		return sb.toString();
	}
	/**
	 * Each entry is a two-element array of label and value, in display order.
	 */
	public List<String[]> toList() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "Model", getModelString() });
		ret.add(new String[] { "Model Name", getModelName() });
		ret.add(new String[] { "Memory", getMemoryString() });
		ret.add(new String[] { "PROM Date", getPROMDate() });
		ret.add(new String[] { "Serial #", getSerialNumberPrefixString() + getSerialNumber() });
		ret.add(new String[] { "Max Users", getMaxNumUsers() + "" });
		ret.add(new String[] { "Max Transactions", getMaxNumTransactions() + "" });
		ret.add(new String[] { "Current Users", getCurrentNumUsers() + "" });
		ret.add(new String[] { "Current Transactions", getCurrentNumTransactions() + "" });
		ret.add(new String[] { "Config", getConfig() });
		ret.add(new String[] { "Adapter", getAdapterTypeString() });
		return ret;
	}
}
