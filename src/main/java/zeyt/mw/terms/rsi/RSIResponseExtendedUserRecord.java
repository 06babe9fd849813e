/*
 * Parses an extended user record payload into an RSIExtendedUserRecord. The parent constructor has
 * already decoded the leading fields of the same bytes into the basic record, so both records
 * share the first 16 bytes. Fields are read in a fixed order from offset 0: empid at 0 to 4,
 * template at 5 to 13, a packed byte at 14, timeZone at 15, PTI at 16 to 27, FKMASKS at 28 and 29,
 * name at 30 to 45, customData at 46 to 69, amnestyCount at 70 and RESERVED at 71 to 76, which
 * makes 77 bytes in all.
 */
package zeyt.mw.terms.rsi;

public class RSIResponseExtendedUserRecord extends RSIResponseUserRecord {
	protected RSIExtendedUserRecord eur = new RSIExtendedUserRecord();

	public RSIExtendedUserRecord getExtendedUserRecord() {
		return eur;
	}

	public RSIResponseExtendedUserRecord(RSIResponse resp) {
		super(resp);

		if (parse_data == null) {
			// A nonzero rv marks the response as failed, and eur keeps its default values.
			rv = 1;
			return;
		}

		int i = 0;

		for (int idx = 0; idx < 5; idx++)
			eur.empid[idx] = parse_data[i++];

		for (int idx = 0; idx < 9; idx++)
			eur.templateVector[idx] = parse_data[i++];

		eur.authorityLevel = (parse_data[i] & 0x07);
		// The low three bits hold the authority level and the high five bits hold the threshold
		// divided by 10; for example, 0x2B (43) gives level 3 and threshold 50. The mask stops
		// sign extension, so 0xF9 gives 310 and not a negative value.
		eur.rejectThreshold = (((parse_data[i] & 0xFF) >> 3)) * 10;
		i++; // 1 byte

		eur.timeZone = parse_data[i++];

		for (int idx = 0; idx < 12; idx++)
			eur.PTI[idx] = parse_data[i++];

		for (int idx = 0; idx < 2; idx++)
			eur.FKMASKS[idx] = parse_data[i++];

		// The name is cut at the first zero byte, or kept to all 16 bytes if none is found, and is
		// decoded with the platform default charset; i still moves a full 16 bytes.
		byte[] name = new byte[16];
		int nameLen = 16;
		for (int idx = 0; idx < 16; idx++) {
			name[idx] = parse_data[i + idx];
			if (name[idx] == 0) {
				nameLen = idx;
				break;
			}
		}
		eur.name = new String(name, 0, nameLen);
		i += 16;

		for (int idx = 0; idx < 24; idx++)
			eur.customData[idx] = parse_data[i++];

		eur.amnestyCount = parse_data[i++];

		for (int idx = 0; idx < 6; idx++)
			eur.RESERVED[idx] = parse_data[i++];
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();

		ret.append("UserRecord (").append(this.eur.getEmployeeId()).append("): Template ");
		for (int i = 0; i < this.eur.templateVector.length; i++) {
			ret.append((0xFF & this.eur.templateVector[i])).append(" ");
		}
		ret.append(" Authority Level: ").append(this.eur.authorityLevel);
		ret.append(" Reject Threshold: ").append(this.eur.rejectThreshold);
		ret.append(" TimeZone: ").append(this.eur.timeZone);
		ret.append(" DataLength: ").append(this.dataLen);
		ret.append(" DataCount: ").append(this.dataCount);

		return ret.toString();
	}

}
