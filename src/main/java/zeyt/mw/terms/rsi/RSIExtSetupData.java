/*
 * Reads the setup fields of a response by fixed position in parse_data. Bytes 0 to 13 hold the
 * ready string, and bytes 14 to 36 hold the rest. Single-byte fields are read by direct cast, and
 * two-byte fields join consecutive bytes through MWUtils.MAKEINT. toString and toList show just
 * the ready string.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIExtSetupData extends RSIResponse
{

	public String getReadyString() {
		return MWUtils.MAKESTRING(parse_data,0,14);
	}
	/**
	 * A null string becomes the default prompt. Appending 25 spaces guarantees at least 14
	 * characters, so charAt(i) stays in range, e.g. "HELLO" fills bytes 0 to 13 with "HELLO" and
	 * nine spaces. Longer strings are cut to 14, and each char keeps only its low 8 bits.
	 */
	public void setReadyString(String s) {
		if (s == null) {
			s = "   ENTER ID   ";
		}
		s += "                         ";
		for(int i=0; i < 14; i++) {
			parse_data[i] = (byte) s.charAt(i);
		}
	}
	protected int getSerialMode() {
		// Single-byte fields are cast from signed Java bytes, so stored values 128 to 255 come
		// back negative.
		return (int)parse_data[14];
	}
	protected int getAuxOutput0ControlFlags() {
		// Two-byte fields take adjacent bytes, here 15 and 16, combined by MWUtils.MAKEINT.
		return MWUtils.MAKEINT(parse_data[15], parse_data[16]);
	}
	protected int getAuxOutput1ControlFlags() {
		return MWUtils.MAKEINT(parse_data[17], parse_data[18]);
	}
	protected int getAuxOutput1Time() {
		return MWUtils.MAKEINT(parse_data[19], parse_data[20]);
	}
	protected int getAuxOutput1Clear() {
		return (int)parse_data[21];
	}
	protected int getAuxOutput1TimeZone() {
		return (int)parse_data[22];
	}
	protected int getAuxOutput2ControlFlags() {
		return MWUtils.MAKEINT(parse_data[23], parse_data[24]);
	}
	protected int getAuxOutput2Time() {
		return MWUtils.MAKEINT(parse_data[25], parse_data[26]);
	}
	protected int getAuxOutput2Clear() {
		return (int)parse_data[27];
	}
	protected int getAuxOutput2TimeZone() {
		return (int)parse_data[28];
	}
	protected int getHPIODataLogFlag() {
		return (int)parse_data[29];
	}
	protected int getTimeScale() {
		return (int)parse_data[30];
	}
	protected int getAuxKpdControl() {
		return (int)parse_data[31];
	}
	protected int getLanguageType() {
		return (int)parse_data[32];
	}
	protected int getDateFormat() {
		return (int)parse_data[33];
	}
	protected int getRingCount() {
		return (int)parse_data[34];
	}
	protected int getRingTimeout() {
		return (int)parse_data[35];
	}
	protected int getRingDelay() {
		return (int)parse_data[36];
	}


	public RSIExtSetupData(RSIResponse resp)
	{
		super(resp);

		// The base constructor copies the response data; when there is none, the getters have
		// nothing to read.
		if(parse_data == null) {
			return;
		}

	}

	@Override
	public String toString()
	{
		// One header line, then one "label:value" line per toList entry.
		StringBuffer sb = new StringBuffer();
		sb.append("\nRSI Extended Setup" + "\n");
		List<String[]> l = toList();
		for (int i=0; i<l.size(); i++) {
			String[] s = l.get(i);
			sb.append(s[0]).append(":").append(s[1]).append("\n");
		}
		return sb.toString();
	}

	public List<String[]> toList()
	{
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"Ready String", getReadyString()});
		return ret;
	}
}
