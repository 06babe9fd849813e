/*
 * Decodes one datalog record from the payload of an RSIResponse. The constructor reads parse_data
 * in order: an address byte, six time bytes into punchTime, a format code, and then fields that
 * depend on that code. A threshold is read for reject-threshold records, a score for score
 * records, and a cost-control type and department for identity-verified records. toString prints
 * the raw data, any error, the format name from RSIStrings and the time, then only the fields that
 * match the format. getEmployeeId and getTACode turn the stored bytes into strings through
 * RSIPunch.UNPACK_NUM.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.MWUtils;

/**
 * An enhanced version of the RSIResponse that expect a datalog data
 */
public class RSIResponseDataLog extends RSIResponse {
	/**
	 * Datalog format codes, from 0 to 51; each value is also the index of its name in RSIStrings.
	 */
	public static final int RSI_DLF_BUFFER_EMPTY = 0;
	public static final int RSI_DLF_USER_ENROLLED = 1;
	public static final int RSI_DLF_NO_HAND_READ = 2;
	public static final int RSI_DLF_IDENTITY_UNKNOWN = 3;
	public static final int RSI_DLF_EXIT_GRANTED = 4;
	public static final int RSI_DLF_SCORE_IS = 5;
	public static final int RSI_DLF_ACCESS_DENIED = 6;
	public static final int RSI_DLF_IDENTITY_VERIFIED = 7;
	public static final int RSI_DLF_USER_REMOVED = 8;
	public static final int RSI_DLF_ENTER_COMMAND_MODE = 9;
	public static final int RSI_DLF_LEAVE_COMMAND_MODE = 10;
	public static final int RSI_DLF_RECALIBRATED = 11;
	public static final int RSI_DLF_TWO_MAN_TIMEOUT = 12;
	public static final int RSI_DLF_DOOR_FORCED_OPEN = 13;
	public static final int RSI_DLF_TAMPER_ACTIVATED = 14;
	public static final int RSI_DLF_SUPERVISOR_OVERRIDE = 15;
	public static final int RSI_DLF_USER_ADDED_FROM_CARD = 16;
	public static final int RSI_DLF_AUX_INPUT_ON = 17;
	public static final int RSI_DLF_REQ_EXIT_ACTIVATED = 18;
	public static final int RSI_DLF_AUX_OUTPUT_ON = 19;
	public static final int RSI_DLF_BAUD_RATE_CHANGED = 20;
	public static final int RSI_DLF_MESSAGES_READ = 21;
	public static final int RSI_DLF_UNIT_ADDRESS_CHANGED = 22;
	public static final int RSI_DLF_SITE_CODE_CHANGED = 23;
	public static final int RSI_DLF_TIME_AND_DATE_SET = 24;
	public static final int RSI_DLF_LOCK_SETUP_CHANGED = 25;
	public static final int RSI_DLF_PASSWORDS_CHANGED = 26;
	public static final int RSI_DLF_REJECT_THRESHOLD_SET = 27;
	public static final int RSI_DLF_AUX_OUT_SETUP_CHANGED = 28;
	public static final int RSI_DLF_PRINTER_SETUP_CHANGED = 29;
	public static final int RSI_DLF_EXT_DATALOGS = 30;
	public static final int RSI_DLF_DOOR_OPEN_TOO_LONG = 31;
	public static final int RSI_DLF_USERS_LISTED = 32;
	public static final int RSI_DLF_DATA_BASE_SAVED = 33;
	public static final int RSI_DLF_DATA_BASE_RESTORED = 34;
	public static final int RSI_DLF_AMNESTY_PUNCH_GRANTED = 35;
	public static final int RSI_DLF_REJ_OVERRIDE_CHANGED = 36;
	public static final int RSI_DLF_AUTH_LEVEL_CHANGED = 37;
	public static final int RSI_DLF_OPER_MODE_CHANGED = 38;
	public static final int RSI_DLF_OUTPUT_MODE_CHANGED = 39;
	public static final int RSI_DLF_MAX_ID_LEN_CHANGED = 40;
	public static final int RSI_DLF_MEMORY_CLEARED = 41;
	public static final int RSI_DLF_ACCESS_REFUSED_TZ = 42;
	public static final int RSI_DLF_TIME_ZONES_CHANGED = 43;
	public static final int RSI_DLF_USER_TIME_ZONE_CHANGED = 44;
	public static final int RSI_DLF_DURESS_ALARM = 45;
	public static final int RSI_DLF_LOCK_OUTPUT_ON = 46;
	public static final int RSI_DLF_LOCK_OUTPUT_OFF = 47;
	public static final int RSI_DLF_AUX_OUTPUT_OFF = 48;
	public static final int RSI_DLF_SPECIAL_ENROLLMENT = 49;
	public static final int RSI_DLF_AUX_UNLOCK_WIEGAND = 50;
	public static final int RSI_DLF_TIME_RESTRICTIONS = 51;

	/**
	 * Indexed by format code, so the order must match the constants above; toString prints the
	 * bare number for a code outside this array.
	 */
	protected static final String[] RSIStrings = { "RSI_DLF_BUFFER_EMPTY", "RSI_DLF_USER_ENROLLED", "RSI_DLF_NO_HAND_READ", "RSI_DLF_IDENTITY_UNKNOWN", "RSI_DLF_EXIT_GRANTED", "RSI_DLF_SCORE_IS", "RSI_DLF_ACCESS_DENIED", "RSI_DLF_IDENTITY_VERIFIED", "RSI_DLF_USER_REMOVED", "RSI_DLF_ENTER_COMMAND_MODE", "RSI_DLF_LEAVE_COMMAND_MODE", "RSI_DLF_RECALIBRATED", "RSI_DLF_TWO_MAN_TIMEOUT", "RSI_DLF_DOOR_FORCED_OPEN", "RSI_DLF_TAMPER_ACTIVATED", "RSI_DLF_SUPERVISOR_OVERRIDE", "RSI_DLF_USER_ADDED_FROM_CARD", "RSI_DLF_AUX_INPUT_ON", "RSI_DLF_REQ_EXIT_ACTIVATED", "RSI_DLF_AUX_OUTPUT_ON", "RSI_DLF_BAUD_RATE_CHANGED", "RSI_DLF_MESSAGES_READ", "RSI_DLF_UNIT_ADDRESS_CHANGED", "RSI_DLF_SITE_CODE_CHANGED", "RSI_DLF_TIME_AND_DATE_SET", "RSI_DLF_LOCK_SETUP_CHANGED", "RSI_DLF_PASSWORDS_CHANGED", "RSI_DLF_REJECT_THRESHOLD_SET", "RSI_DLF_AUX_OUT_SETUP_CHANGED", "RSI_DLF_PRINTER_SETUP_CHANGED",
			"RSI_DLF_EXT_DATALOGS", "RSI_DLF_DOOR_OPEN_TOO_LONG", "RSI_DLF_USERS_LISTED", "RSI_DLF_DATA_BASE_SAVED", "RSI_DLF_DATA_BASE_RESTORED", "RSI_DLF_AMNESTY_PUNCH_GRANTED", "RSI_DLF_REJ_OVERRIDE_CHANGED", "RSI_DLF_AUTH_LEVEL_CHANGED", "RSI_DLF_OPER_MODE_CHANGED", "RSI_DLF_OUTPUT_MODE_CHANGED", "RSI_DLF_MAX_ID_LEN_CHANGED", "RSI_DLF_MEMORY_CLEARED", "RSI_DLF_ACCESS_REFUSED_TZ", "RSI_DLF_TIME_ZONES_CHANGED", "RSI_DLF_USER_TIME_ZONE_CHANGED", "RSI_DLF_DURESS_ALARM", "RSI_DLF_LOCK_OUTPUT_ON", "RSI_DLF_LOCK_OUTPUT_OFF", "RSI_DLF_AUX_OUTPUT_OFF", "RSI_DLF_SPECIAL_ENROLLMENT", "RSI_DLF_AUX_UNLOCK_WIEGAND", "RSI_DLF_TIME_RESTRICTIONS" };

	/**
	 * Cost-control type codes compared with ta7Type in toString; for -1 and 0 no department number
	 * is printed.
	 */
	protected static final byte RSI_NO_DATA_EXPECTED = -1;
	protected static final byte RSI_NO_DATA_ENTERED = ('\0');
	protected static final byte RSI_DATA_IN = 1;
	protected static final byte RSI_DATA_BACK1 = 2;
	protected static final byte RSI_DATA_OUT = 3;
	protected static final byte RSI_DATA_DEPARTMENT = 4;
	protected static final byte RSI_DATA_BACK2 = 5;
	protected static final byte RSI_DATA_JOB = 6;
	protected static final byte RSI_DATA_BACK3 = 7;
	protected static final byte RSI_DATA_BULK_HOURS = 8;
	protected static final byte RSI_DATA_BULK_DOLLARS = 9;
	protected static final byte RSI_DATA_CATEGORY = 21;

	/**
	 * First byte of the payload, at offset 0.
	 */
	protected byte addr;
	protected RSITime punchTime = new RSITime();// DataLog Time info
	/**
	 * Stays 0 (RSI_DLF_BUFFER_EMPTY) when the constructor returns early on null data or an error
	 * response.
	 */
	protected int dataLogFormat = 0;// Datalog format

	/**
	 * Set only for RSI_DLF_REJECT_THRESHOLD_SET records, built from payload bytes 8 and 9 through
	 * MAKEINT.
	 */
	public int threshold;

	/**
	 * Payload bytes 8 to 12; it is not filled for reject-threshold records, whose bytes at that
	 * offset hold the threshold.
	 */
	protected byte[] data1 = new byte[5];// Employee ID
	/**
	 * Counts bytes of 0x00 and 0xFF alike as blank, so {0, 0xFF, 0, 0, 0} is empty, and so is a
	 * record whose data1 was never filled.
	 */
	public boolean isData1Empty() {
		for (int i = 0; i < data1.length; i++)
			if (data1[i] != (byte) 0 && data1[i] != (byte) 255)
				return false;
		return true;
	}
	/**
	 * Holds payload bytes 13 to 17 for every format that is parsed.
	 */
	protected byte[] data2 = new byte[5];
	protected int score;
	/**
	 * Filled from bytes 14 to 17 only for identity-verified records.
	 */
	protected byte[] ta7Department = new byte[4];// Dept Num
	/**
	 * A signed byte, so a wire value of 0xFF reads as -1 and matches RSI_NO_DATA_EXPECTED.
	 */
	protected byte ta7Type = (byte) 0;// Cost Control Type

	/** return empid */
	public String getEmployeeId() {
		return RSIPunch.UNPACK_NUM(data1, 5);
	}
	/** return code */
	public String getTACode() {
		// The value is set only for identity-verified records; for any other record it unpacks the
		// initial bytes.
		return RSIPunch.UNPACK_NUM(ta7Department, 4);
	}

	public int getTAType() {
		// Widens the signed byte, so 0xFF is returned as -1.
		return ta7Type;
	}

	public int getFormat() {
		return dataLogFormat;
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();

		ret.append("DataLog: ");
		ret.append(" Data: " + MWUtils.getHexString(data));

		if (isError()) {
			ret.append(" Error: " + this.rv + ", " + this.type);
		}

		ret.append(" ");

		// For example, format 5 prints RSI_DLF_SCORE_IS, while 60, or a negative format from a
		// signed byte, prints as the number.
		if (getFormat() >= 0 && getFormat() < RSIStrings.length)
			ret.append(RSIStrings[getFormat()]);
		else
			ret.append(getFormat());

		ret.append(" ");
		ret.append(punchTime.toString());

		// Threshold records return before EmpId, because their data1 bytes were never filled.
		if (this.dataLogFormat == RSI_DLF_REJECT_THRESHOLD_SET) {
			ret.append(" Threshold: ").append(this.threshold);
			return ret.toString();
		}

		ret.append(" EmpId: ").append(this.getEmployeeId());

		if (this.dataLogFormat == RSI_DLF_SCORE_IS) {
			ret.append(" Score: ").append(score);
			return ret.toString();
		}

		if (this.dataLogFormat == RSI_DLF_IDENTITY_VERIFIED) {
			ret.append(" CC: ");

			// Gives the type its constant's name, or its hex value when it is not a known code.
			switch (ta7Type) {
			case RSI_NO_DATA_EXPECTED:
				ret.append("RSI_NO_DATA_EXPECTED");
				break;
			case RSI_NO_DATA_ENTERED:
				ret.append("RSI_NO_DATA_ENTERED");
				break;
			case RSI_DATA_IN:
				ret.append("RSI_DATA_IN");
				break;
			case RSI_DATA_BACK1:
				ret.append("RSI_DATA_BACK1");
				break;
			case RSI_DATA_OUT:
				ret.append("RSI_DATA_OUT");
				break;
			case RSI_DATA_DEPARTMENT:
				ret.append("RSI_DATA_DEPARTMENT");
				break;
			case RSI_DATA_BACK2:
				ret.append("RSI_DATA_BACK2");
				break;
			case RSI_DATA_JOB:
				ret.append("RSI_DATA_JOB");
				break;
			case RSI_DATA_BACK3:
				ret.append("RSI_DATA_BACK3");
				break;
			case RSI_DATA_BULK_HOURS:
				ret.append("RSI_DATA_BULK_HOURS");
				break;
			case RSI_DATA_BULK_DOLLARS:
				ret.append("RSI_DATA_BULK_DOLLARS");
				break;
			case RSI_DATA_CATEGORY:
				ret.append("RSI_DATA_CATEGORY");
				break;
			default:
				ret.append("0x" + MWUtils.getHexString(new byte[] { ta7Type }));
				break;
			}

			// The department number is added only when the type says data was entered.
			if (ta7Type != RSI_NO_DATA_EXPECTED
					&& ta7Type != RSI_NO_DATA_ENTERED)
				ret.append("/").append(RSIPunch.UNPACK_NUM(this.ta7Department, 4));
		}

		return ret.toString();
	}

	/** take a standard RSIResponse class and extract the additional info */
	public RSIResponseDataLog(RSIResponse resp) {
		super(resp);

		// On null data or an error, every parsed field keeps its default; unlike the user-record
		// classes, rv is not changed here.
		if (this.parse_data == null || resp.isError())
			return;

		// The offsets are: 0 for addr; 1 to 6 for second, minute, hour, day, month and year; 7 for
		// the format; 8 to 12 for data1 or the threshold; then 13 onward.
		int i = 0;
		this.addr = this.parse_data[i++];
		punchTime.second = this.parse_data[i++];
		punchTime.minute = this.parse_data[i++];
		punchTime.hour = this.parse_data[i++];
		punchTime.day = this.parse_data[i++];
		punchTime.month = this.parse_data[i++];
		// Keeps a two-digit year; for example, 124 becomes 24.
		punchTime.year = (byte) (this.parse_data[i++] % 100);
		// The format is read from a signed byte, so wire values above 127 become negative and
		// toString prints them as numbers.
		this.dataLogFormat = this.parse_data[i++];

		if (this.dataLogFormat == RSI_DLF_REJECT_THRESHOLD_SET) {
			this.threshold = MWUtils.MAKEINT(this.parse_data[i], this.parse_data[i + 1]);
			// Moves past the whole five-byte slot, so i is 13 after either branch and the fields
			// that follow line up.
			i += 5;
		} else
			for (int idx = 0; idx < 5; idx++)
				this.data1[idx] = this.parse_data[i++];

		// Copies bytes 13 to 17 without advancing i, so the switch below reads the same bytes
		// again for its own fields.
		for (int idx = 0; idx < 5; idx++)
			this.data2[idx] = this.parse_data[i + idx];

		switch (this.dataLogFormat) {
		case RSI_DLF_SCORE_IS:
			// The score comes from bytes 13 and 14, the same bytes as data2[0] and data2[1].
			this.score = MWUtils.MAKEINT(parse_data[i], parse_data[i + 1]);
			i += 2;
			break;
		case RSI_DLF_IDENTITY_VERIFIED:
			// The type is at byte 13 and the department at bytes 14 to 17.
			ta7Type = this.parse_data[i++];
			for (int idx = 0; idx < 4; idx++)
				ta7Department[idx] = this.parse_data[i++];
			break;
		// These formats keep only the data2 copy made above and read nothing more.
		case RSI_DLF_EXT_DATALOGS:
		case RSI_DLF_SUPERVISOR_OVERRIDE:
		case RSI_DLF_AUX_INPUT_ON:
		case RSI_DLF_AUX_OUTPUT_ON:
		case RSI_DLF_AMNESTY_PUNCH_GRANTED:
		case RSI_DLF_AUX_OUTPUT_OFF:
		case RSI_DLF_SPECIAL_ENROLLMENT:
		case RSI_DLF_TIME_RESTRICTIONS:
			break;
		default:
			// Copies the same five bytes again, this time advancing i to 18; for these formats the
			// payload must hold at least 18 bytes.
			for (int idx = 0; idx < 5; idx++)
				this.data2[idx] = this.parse_data[i++];
			break;
		}
	}
}
