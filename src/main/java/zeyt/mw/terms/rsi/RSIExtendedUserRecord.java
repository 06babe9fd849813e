/*
 * Builds the 77-byte device form of an extended user record. super.getData fills the leading part,
 * and this class writes from index 16 on: PTI 12 bytes, FKMASKS 2, name 16, custom data 24,
 * amnesty count 1, and reserved 6, so 16+12+2+16+24+1+6 = 77. toList gives label and value pairs
 * for display.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

public class RSIExtendedUserRecord extends RSIUserRecord
{
	@Override
	public byte[] getData()
	{
		byte[] data = new byte[77];
		int i;
		super.getData(data);

		i = 16;
		for(int idx=0; idx < PTI.length; idx++) {
			data[i++] = PTI[idx];
		}
		for(int idx=0; idx < FKMASKS.length; idx++) {
			data[i++] = FKMASKS[idx];
		}

		// Name, padded with zeros to 16 bytes
		for(int idx=0; idx < 16; idx++) {
			byte b = 0;
			// Names shorter than 16 characters are padded with zero bytes; longer ones are cut to
			// 16. Each char keeps only its low 8 bits.
			if (name.length() > idx) {
				b = (byte)name.charAt(idx);
			}
			data[i++] = b;
		}

		for(int idx=0; idx < customData.length; idx++) {
			data[i++] = customData[idx];
		}

		data[i++] = amnestyCount;

		for(int idx=0; idx < RESERVED.length; idx++) {
			data[i++] = RESERVED[idx];
		}

		return data;
	}


	/**
	 * These array sizes set the layout; changing any of them means changing the 77-byte total in
	 * getData.
	 */
	protected byte[] PTI = new byte[12];
	protected byte[] FKMASKS = new byte[2];
	protected String name = "";
	protected byte[] customData = new byte[24];
	protected byte amnestyCount = 0;
	protected byte[] RESERVED = new byte[6];

	/**
	 * getData calls name.length(), so name must be non-null when the record is serialized.
	 */
	public void setName(String n) {
		name = n;
	}

	public String getName() {
		return name;
	}


	@Override
	public List<String[]> toList()
	{
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"Employee Id / Badge Id", getEmployeeId()});
		ret.add(new String[] {"Hand Template", getHandTemplateString()});
		ret.add(new String[] {"Authority", getAuthorityString()});
		// Threshold, time zone and amnesty count are shown as plain numbers.
		ret.add(new String[] {"Reject Threshold", rejectThreshold + ""});
		ret.add(new String[] {"Restriction Time Zone", "" + timeZone});
		ret.add(new String[] {"Name", name});
		ret.add(new String[] {"Amnesty Punch Count", "" + amnestyCount});
		return ret;
	}
}
