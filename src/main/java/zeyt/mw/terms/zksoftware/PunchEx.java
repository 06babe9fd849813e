/*
 * Parses the 16-byte extended punch layout into the fields inherited from Punch. It also adds
 * in/out and work code to the display list. The constructor takes the no-argument path in Punch,
 * so none of the 8-byte parsing runs, and the bExtends flag marks the object as the extended form.
 */
package zeyt.mw.terms.zksoftware;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class PunchEx extends Punch{

	/**
	 * Layout: bytes 0-3 badge id, 4-7 time, 8 in/out, 9 match flags, 10-11 skipped, 12-15 work code. The match
	 * flags are taken from byte 9, the byte after in/out.
	 */
	public PunchEx(byte[] b, int offset) {
		super();
		// Replaces the 8-byte buffer created by Punch's field initializer, so that all 16 bytes
		// fit.
		mydata = new byte[16];
		bExtends = true;
		int i = 0;
		System.arraycopy(b, offset, mydata, 0, 16);
		// The badge id takes four bytes here, not two as in Punch, which is why the field is a
		// long.
		badgeId = MWUtils.convertToLong(mydata, i, 4);
		i+=4;
		time = MWUtils.convertToLong(mydata, i, 4);
		i+=4;
		// Read as a signed byte, so values above 127 become negative.
		inOutType = mydata[i++];
		matchState = (mydata[i] >> 5) & 0x7;
		whatUsedToMatch = (mydata[i] >> 3) & 0x03;
		timeType = (mydata[i] & 0x04);
		i++;
		i+=2;
		workCode = MWUtils.convertToLong(mydata, i, 4);
		i+=4;
	}
	
	public long getBadgeId() {
		return badgeId;
	}
	
	public void setBadgeId(int bId) {
		this.badgeId = bId;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nPunch\n");
		java.util.List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++) {
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		return sb.toString();
	}

	/**
	 * Same decoder as Punch.getTime; getTime2 is inherited unchanged.
	 */
	public String getTime() {
		return ZKPunch.decodeTime2(time);
	}

	/**
	 * Adds In/Out and Work Code rows to the three that Punch lists.
	 */
	public List<String[]> toList() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "My Data", MWUtils.getHexString(mydata) });
		ret.add(new String[] { "Badge Id", getBadgeId() + "" });
		ret.add(new String[] { "Time", ZKPunch.decodeTime(time)});
		ret.add(new String[] { "In/Out", inOutType + "" });
		ret.add(new String[] { "Work Code", workCode + "" });
		return ret;
	}
	
}
