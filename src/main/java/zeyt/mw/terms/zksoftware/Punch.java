/*
 * Decodes an 8-byte attendance punch into badge id, match flags, time and in/out type; PunchEx
 * extends it for a 16-byte form. Fields are protected so the subclass can fill them after the
 * no-argument constructor.
 */
package zeyt.mw.terms.zksoftware;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class Punch {

	protected byte[] mydata = new byte[8];
	protected long badgeId;
	protected int matchState;
	protected int whatUsedToMatch;
	protected int timeType;
	protected long time;
	protected int inOutType;
	protected long workCode;
	/**
	 * Set to true only by the PunchEx constructor.
	 */
	protected boolean bExtends = false;
	
	/**
	 * Leaves all fields at defaults for subclasses that parse their own layout.
	 */
	public Punch() {
	
	}
	
	/**
	 * Bytes 0-1 hold the badge id. Byte 2 packs matchState (bits 5-7), whatUsedToMatch (bits 3-4)
	 * and timeType (bit 2, so 0 or 4); for example 0x64 gives 3, 0 and 4. With timeType 0, time
	 * comes from bytes 4-7; otherwise time stays 0 and inOutType is read from byte 3.
	 */
	public Punch(byte[] b, int offset) {
		int i = 0;
		System.arraycopy(b, offset, mydata, 0, 8);
		badgeId = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		matchState = (mydata[i] >> 5) & 0x7;
		whatUsedToMatch = (mydata[i] >> 3) & 0x03;
		timeType = (mydata[i] & 0x04);
		i++;
		if (timeType<=0) {
			time = MWUtils.convertToLong(mydata, 4, 4);
			i+= 4;
		}
		inOutType = mydata[i++];
	}
	
	public long getBadgeId() {
		return badgeId;
	}
	
	public void setBadgeId(int bId) {
		this.badgeId = bId;
	}
	
	public int getInOut() {
		return inOutType;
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
	 * getTime and getTime2 pass the same raw time through two different ZKPunch decoders.
	 */
	public String getTime() {
		return ZKPunch.decodeTime2(time);
	}
	public String getTime2() {
		return ZKPunch.decodeTime(time);
	}

	public long getWorkCode() {
		return workCode;
	}

	/**
	 * Lists only the raw hex, badge id and time.
	 */
	public List<String[]> toList() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "My Data", MWUtils.getHexString(mydata) });
		ret.add(new String[] { "Badge Id", getBadgeId() + "" });
		ret.add(new String[] { "Time", ZKPunch.decodeTime(time)});
		return ret;
	}
	
}
