/*
 * Decodes the leading 16 bytes of a user-record payload into an RSIUserRecord: the employee id,
 * the template, the authority level and reject threshold, and the time zone. It also formats them
 * for display, and RSIResponseExtendedUserRecord builds on it.
 */
package zeyt.mw.terms.rsi;

public class RSIResponseUserRecord extends RSIResponse {
	protected RSIUserRecord ur = new RSIUserRecord();

	public RSIUserRecord getUserRecord() {
		return ur;
	}

	public RSIResponseUserRecord(RSIResponse resp) {
		super(resp);

		if (parse_data == null) {
			// On null data, a nonzero rv marks the response as failed, and ur is left unfilled.
			rv = 1;
			return;
		}

		int i = 0;

		for (int idx = 0; idx < 5; idx++)
			ur.empid[idx] = parse_data[i++];

		for (int idx = 0; idx < 9; idx++)
			ur.templateVector[idx] = parse_data[i++];

		// Byte 14 packs two fields: the low three bits are the authority level, and the high five
		// bits are the threshold divided by 10. For example, 0x52 (82) gives level 2 and threshold
		// 100.
		int d = (parse_data[i] & 0xFF);
		ur.authorityLevel = d & 7;
		ur.rejectThreshold = (d >> 3) * 10;

		i++; // 1 byte

		// The time zone is the last field read, at byte 15, so i is not advanced.
		ur.timeZone = parse_data[i];
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();

		ret.append("UserRecord (").append(this.ur.getEmployeeId()).append(
				"): Template ");
		for (int i = 0; i < this.ur.templateVector.length; i++) {
			ret.append((0xFF & this.ur.templateVector[i])).append(" ");
		}
		ret.append(" Authority Level: ").append(this.ur.authorityLevel);
		ret.append(" Reject Threshold: ").append(this.ur.rejectThreshold);
		ret.append(" TimeZone: ").append(this.ur.timeZone);
		ret.append(" DataLength: ").append(this.dataLen);
		ret.append(" DataCount: ").append(this.dataCount);

		return ret.toString();
	}

}
