/*
 * Decodes one 16-byte operation-log entry from a device buffer into a badge id, an operation code,
 * a timestamp and four numeric parameters. toList renders them as label/value pairs for toString,
 * with the time formatted by ZKPunch.decodeTime.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class OpRecord {
	protected byte[] mydata=new byte[16];
	protected int badgeId;
	protected byte op;
	protected long time;
	protected int u1, u2, u3, u4;
	
	/**
	 * Operation codes that may appear in op; they are plain values for comparing with getOp().
	 */
	public static int OP_MACHINE_ON=0;
	public static int OP_MACHINE_OFF=1;
	public static int OP_FAILED_TO_AUTHENTICATE=2;
	public static int OP_ANTI_DISMANTLE=3;
	public static int OP_ENTER_MENU=4;
	public static int OP_CHANGE_OPTION=5;
	public static int OP_FINGER_ENROLLED=6;
	public static int OP_PASSWORD_ADDED=7;
	public static int OP_HID_REGISTERED=8;
	public static int OP_USER_DELETED=9;
	public static int OP_FP_DELETED=10;
	public static int OP_PASSWORD_DELETED=11;
	public static int OP_RF_CARD_DELETED=12;
	public static int OP_DATA_CLEANED=13;
	public static int OP_MF_CARD_CREATED=14;
	public static int OP_MF_CARD_ENROLLED=15;
	public static int OP_MF_CARD_REGISTERED=16;
	
	
	/**
	 * Byte layout of the copy: 0-1 badge id, 2 op code, 3 skipped, 4-7 time, 8-15 four two-byte
	 * parameters. b must hold at least offset+16 bytes or System.arraycopy throws, and the copy
	 * keeps the record unaffected by later changes to b.
	 */
	public OpRecord(byte[] b,int offset) {
		System.arraycopy(b,offset,mydata,0,16);
		int i=0;
		badgeId=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
		op=mydata[i++];
		i++; // skip the byte after the op code
		time=MWUtils.convertToLong(mydata,i,4); i+=4;
		u1=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
		u2=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
		u3=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
		u4=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
	}
	
	
	public int getBadgeId() {
		return badgeId;
	}
	
	public void setBadgeId(int bId) {
		badgeId=bId;
	}

	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer(200);
		sb.append("\nOp Information\n");
		List<String[]> l=toList();
		for ( int i=0; i<l.size(); i++ ) {
			String[] s=l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		return sb.toString();
	}

	/**
	 * op is a signed byte, so a code byte above 127 comes back negative.
	 */
	public int getOp()
	{
		return (int) op;
	}

	public int getU1()
	{
		return u1;
	}
	
	public int getU2()
	{
		return u2;
	}
	
	public int getU3()
	{
		return u3;
	}
	
	public int getU4()
	{
		return u4;
	}
	
	public List<String[]> toList() {
		List<String[]> ret=new ArrayList<String[]>();
		ret.add(new String[] {"My Data",MWUtils.getHexString(mydata)});
		ret.add(new String[] {"Badge Id",getBadgeId()+""});
		ret.add(new String[] {"Op",op+""});
		// Only the decoded time is listed, not the raw value.
		ret.add(new String[] {"Time",ZKPunch.decodeTime(time)});
		ret.add(new String[] {"Param #1",u1+""});
		ret.add(new String[] {"Param #2",u2+""});
		ret.add(new String[] {"Param #3",u3+""});
		ret.add(new String[] {"Param #4",u4+""});
		
		return ret;
	}
}
