/*
 * Decodes a 16-byte operation-log record from a byte buffer into a badge id, an operation code, a
 * raw time value and four 16-bit parameters. It also renders them as label/value pairs for
 * display. The constructor copies the bytes at the given offset and parses them once. toString
 * builds its text from toList, so both show the same items.
 */
package zeyt.mw.terms.zksoftware;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class OpRecord {

	/**
	 * Raw copy of the record, shown as hex in toList and never rewritten by the setters.
	 */
	protected byte[] mydata = new byte[16];
	protected int badgeId;
	protected byte op;
	protected long time;
	protected int u1;
	protected int u2;
	protected int u3;
	protected int u4;
	
	/**
	 * Operation codes 0 to 16 that the op byte can be matched against.
	 */
	public static int OP_MACHINE_ON = 0;
	public static int OP_MACHINE_OFF = 1;
	public static int OP_FAILED_TO_AUTHENTICATE = 2;
	public static int OP_ANTI_DISMANTLE = 3;
	public static int OP_ENTER_MENU = 4;
	public static int OP_CHANGE_OPTION = 5;
	public static int OP_FINGER_ENROLLED = 6;
	public static int OP_PASSWORD_ADDED = 7;
	public static int OP_HID_REGISTERED = 8;
	public static int OP_USER_DELETED = 9;
	public static int OP_FP_DELETED = 10;
	public static int OP_PASSWORD_DELETED = 11;
	public static int OP_RF_CARD_DELETED = 12;
	public static int OP_DATA_CLEANED = 13;
	public static int OP_MF_CARD_CREATED = 14;
	public static int OP_MF_CARD_ENROLLED = 15;
	public static int OP_MF_CARD_REGISTERED  = 16;
	
	/**
	 * The buffer needs at least offset plus 16 bytes, or arraycopy throws. Layout: bytes 0-1 badge
	 * id, 2 op, 3 skipped, 4-7 time, 8-15 four 2-byte parameters. Java evaluates arguments left to
	 * right, so each MAKEINT call gets mydata[i] and then mydata[i+1].
	 */
	public OpRecord(byte[] b, int offset) {
		int i = 0;
		System.arraycopy(b, offset, mydata, 0, 16);
		badgeId = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		// Stored as a signed byte, so codes above 127 come back negative from getOp.
		op = mydata[i++];
		i++;
		time = MWUtils.convertToLong(mydata, i, 4);
		i+=4;
		u1 = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		u2 = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		u3 = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		u4 = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
	}
	
	public int getBadgeId() {
		return badgeId;
	}
	
	/**
	 * Changes only the field; the hex dump of mydata still shows the parsed id.
	 */
	public void setBadgeId(int bId) {
		this.badgeId = bId;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nOp Information\n");
		java.util.List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++) {
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		return sb.toString();
	}

	public int getOp() {
		return op;
	}

	public int getU1() {
		return u1;
	}
	
	public int getU2() {
		return u2;
	}

	public int getU3() {
		return u3;
	}

	public int getU4() {
		return u4;
	}

	public List<String[]> toList() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "My Data", MWUtils.getHexString(mydata) });
		ret.add(new String[] { "Badge Id", getBadgeId() + "" });
		ret.add(new String[] { "Op", op + "" });
		// The raw time value is turned into text by ZKPunch.decodeTime.
		ret.add(new String[] { "Time", ZKPunch.decodeTime(time)});
		ret.add(new String[] { "Param #1", u1 + "" });
		ret.add(new String[] { "Param #2", u2 + "" });
		ret.add(new String[] { "Param #3", u3 + "" });
		ret.add(new String[] { "Param #4", u4 + "" });
		return ret;
	}
	
}
