/*
 * Reads a device setup record from the response's parse_data buffer at fixed byte offsets, with a
 * few setters that write back into the same buffer. Each getter decodes one field on its own: a
 * 12-byte string, a two-byte int built with MAKEINT, a four-byte long built with MAKELONG, or a
 * single byte. toList turns the fields into name/value rows, using the baud and mode string
 * helpers, and toString prints those rows.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSISetupData extends RSIResponse
	{
	/**
	 * The five 12-byte password fields sit back to back in reverse order: password 5 starts at
	 * offset 2 and password 1 at offset 50, ending at byte 61.
	 */
	public String getPassword5() { return MWUtils.MAKESTRING(parse_data, 2, 12); }
	public String getPassword4() { return MWUtils.MAKESTRING(parse_data, 14, 12); }
	public String getPassword3() { return MWUtils.MAKESTRING(parse_data, 26, 12); }
	public String getPassword2() { return MWUtils.MAKESTRING(parse_data, 38, 12); }
	public String getPassword1() { return MWUtils.MAKESTRING(parse_data, 50, 12); }

	public int getSystemRejectThreshold() { return MWUtils.MAKEINT(parse_data[62], parse_data[63]); }
	/**
	 * Writes GETINT's first byte to 62 and its second to 63, the same argument order MAKEINT reads
	 * them in.
	 */
	public void setSystemRejectThreshold(int i) { byte[] b = MWUtils.GETINT(i); parse_data[62] = b[0]; parse_data[63] = b[1]; }

	/**
	 * Single-byte getters return the raw Java byte widened to int, so a stored 0xff comes back as
	 * -1 rather than 255.
	 */
	public int getAuxFlagClear() { return parse_data[64]; }
	public int getAuxTimeOutSec() { return MWUtils.MAKEINT(parse_data[65], parse_data[66]); }
	public int getPrintFlag() { return parse_data[67]; }
	
	public int getStatusFlag() { return parse_data[68]; }
	public int getAuxFlagD() { return parse_data[69]; }
	public int getAuxFlagA() { return parse_data[70]; }
	public int getAuxFlagI() { return parse_data[71]; }
	public int getAuxFlagT() { return parse_data[72]; }
	public int getAuxFlagP() { return parse_data[73]; }

	public int getLockTime() { return MWUtils.MAKEINT(parse_data[74], parse_data[75]); }
	public int getShuntTime() { return MWUtils.MAKEINT(parse_data[76], parse_data[77]); }

	public int getNetworkBaudRate() { return parse_data[78]; }
	public int getPritnerBaudRate() { return parse_data[79]; }

	public int getAddress() { return parse_data[80]; }
	/**
	 * Byte 83 is read by no getter here; the operating mode field resumes at 84.
	 */
	public int getFacilityCode() { return MWUtils.MAKEINT(parse_data[81], parse_data[82]); }
	public int getOperatingMode() { return parse_data[84]; }
	public int getOutputMode() { return parse_data[85]; }
	public int getBeeperFlag() { return parse_data[86]; }

	public int getIdLength() { return parse_data[87]; }
	public int getAccountingMode() { return parse_data[88]; }
	public void setAccountingMode(boolean b) { parse_data[88] = (byte)(b?1:0); }

	public int getUnlockTZ() { return parse_data[89]; }
	public int getAuxTimeZone() { return parse_data[90]; }
	public int getAuxDuressFlag() { return parse_data[91]; }
	public int getAuxDuressChar() { return parse_data[92]; }
	public int getNumTries() { return parse_data[93]; }

	/**
	 * Each daylight-saving value joins two MAKEINT halves with MAKELONG; bytes 94-95 are not read,
	 * and neither value appears in toList.
	 */
	public long getDLSOn() { return MWUtils.MAKELONG(MWUtils.MAKEINT(parse_data[96], parse_data[97]), MWUtils.MAKEINT(parse_data[98], parse_data[99])); }
	public long getDLSOff() { return MWUtils.MAKELONG(MWUtils.MAKEINT(parse_data[100], parse_data[101]), MWUtils.MAKEINT(parse_data[102], parse_data[103])); }

	/**
	 * Zero means 24-hour time: toList shows it as Military and any other value as Am/Pm.
	 */
	public byte isAmPm() { return parse_data[104]; }
	public void setAmPm(byte i) { parse_data[104] = i; }
	
	
	
	
	public RSISetupData(RSIResponse resp)
		{
		super(resp);
		
		if(parse_data == null) return;
		}

	
	public String toString()
		{
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nRSI Setup\n");
		
		// Each toList row becomes one name:value line after the header, so a field added to toList
		// shows up here too.
		List<String[]> l = toList();
		for(int i = 0 ; i < l.size() ; i++)
			{
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append('\n');
			}

		return sb.toString();
		}

	/**
	 * Index is the device's baud code: 0 is 28800, 2 is 9600 and 7 is 300.
	 */
	protected static String[] BAUD = { "28800", "19200", "9600", "4800", "2400", "1200", "600", "300" };

	/** get baud rate as string */
	public String getBaudRateAsString(int i)
		{
		// Codes outside 0-7, including negative bytes, give an empty string instead of an
		// exception.
		if(i >= 0 && i < BAUD.length) return BAUD[i];
		return "";
		}

	/** operating mode as string */
	public String getOperatingModeString()
		{
		// Only 0, 1 and 2 have names; any other value keeps its raw number, e.g. 5 becomes ???
		// (5).
		if(getOperatingMode() == 0) return "Stand Alone";
		else
		if(getOperatingMode() == 1) return "Master";
		else
		if(getOperatingMode() == 2) return "Slave";
		else
		return "??? ("+getOperatingMode()+")";
		}

	/** output mode as string */
	public String getOutputModeString()
		{
		if(getOutputMode() == 0) return "Lock/Door";
		else
		if(getOutputMode() == 1) return "Card Reader";
		else
		return "??? ("+getOutputMode()+")";
		}

	/**
	 * Rows come out in a fixed order, each a name and value pair; numbers become text by
	 * concatenation, and the duress code is cast to char so it is shown as a character.
	 */
	public List<String[]> toList()
		{
		ArrayList<String[]> ret = new ArrayList<String[]>();

		ret.add(new String[] {"Password 1", getPassword1()}); // property name, value
		ret.add(new String[] {"Password 2", getPassword2()});
		ret.add(new String[] {"Password 3", getPassword3()});
		ret.add(new String[] {"Password 4", getPassword4()});
		ret.add(new String[] {"Password 5", getPassword5()});
		
		ret.add(new String[] {"Reject Threshold", getSystemRejectThreshold()+""});
		
		ret.add(new String[] {"Aux Flag Clear", getAuxFlagClear()+""});
		ret.add(new String[] {"Aux Timeout", getAuxTimeOutSec()+""});
		ret.add(new String[] {"Print Flag", getPrintFlag()+""});

		ret.add(new String[] {"Status Flag", getStatusFlag()+""});
		ret.add(new String[] {"Aux Flag (D, A, I, T, P)", getAuxFlagD()+", "+getAuxFlagA()+", "+getAuxFlagI()+", "+getAuxFlagT()+", "+getAuxFlagP()});

		ret.add(new String[] {"Time Of Activation Of Lock Output", getLockTime()+""});
		ret.add(new String[] {"Time Door Can Remain Open During Unlock", getShuntTime()+""});
		
		ret.add(new String[] {"RS-422/485 Baud Rate", getBaudRateAsString(getNetworkBaudRate())});
		ret.add(new String[] {"Printer Baud Rate", getBaudRateAsString(getPritnerBaudRate())});
		
		ret.add(new String[] {"Address", getAddress()+""});
		ret.add(new String[] {"Facility Code", getFacilityCode()+""});
		ret.add(new String[] {"Operating Mode", getOperatingModeString()});
		ret.add(new String[] {"Output mode", getOutputModeString()});
		ret.add(new String[] {"Beeper Flag", getBeeperFlag()+""});
		
		ret.add(new String[] {"ID Length", getIdLength()+""});
		ret.add(new String[] {"Accounting Mode", getAccountingMode()+""});
		ret.add(new String[] {"Time Zone For Auto-Unlock", getUnlockTZ()+""});
		ret.add(new String[] {"Time Zone For AUX Activation.", getAuxTimeZone()+""});	
		ret.add(new String[] {"Aux Duress Flag", getAuxDuressFlag()+""});
		ret.add(new String[] {"Duress Character", ((char)getAuxDuressChar())+""});
		ret.add(new String[] {"Number Of Tries Before Lockout", getNumTries()+""});
		
		ret.add(new String[] {"Time Type", (isAmPm() == 0?"Military":"Am/Pm")+""});

		return ret;
		}
	}
