/*
 * Holds one 72-byte user entry from a device both as parsed fields and as the raw buffer, so each
 * setter updates its field and patches the matching bytes in mydata. The constructor decodes the
 * id, security level, password, name, card number, group and badge text. isSameInfo compares two
 * records field by field, and compareTo orders them by device id.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class UserRecord implements Comparable<UserRecord> {
	protected byte[] mydata=new byte[72];
	/**
	 * The value -1 marks a record built with the no-argument constructor before an id is set.
	 */
	protected int idOnDevice=-1,securityLevel;
	protected boolean securityLevelValid;
	protected String password,name;
	protected long cardNum;
	protected int group;
	protected String badgeId;

	public UserRecord() {

	}

	/**
	 * Byte layout: 0-1 id, 2 flags, 3-10 password, 11-34 name, 35-38 card number, 39 group, 40-47
	 * skipped, 48-71 badge text. The setters write back at these same offsets.
	 */
	public UserRecord(byte[] b,int offset) {
		System.arraycopy(b,offset,mydata,0,72);
		int i=0;
		idOnDevice=MWUtils.MAKEINT(mydata[i++],mydata[i++]);
		// Bits 1-3 give the level, and securityLevelValid is true when bit 0 is clear. For
		// example, a flag byte of 0x06 gives level 3 and valid.
		securityLevel = (mydata[i]>>1)&7;
		securityLevelValid = ((mydata[i]&1)!=1);
		i++;
		password=MWUtils.MAKESTRING(mydata,i,8);i+=8;
		name=MWUtils.MAKESTRING(mydata,i,24);
		if (name != null)
		{
			name = name.trim();
		}
		i+=24;
		cardNum=MWUtils.convertToLong(mydata,i,4);
		i+=4;
		
		group = mydata[i++];
		
		i+=8; // skip 8 bytes before the badge id
		
		badgeId=MWUtils.MAKESTRING(mydata,i,24);
		i+=24;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Zeroes len bytes from start, then writes the low byte of each char. Text longer than len is
	 * truncated, and null leaves an all-zero span.
	 */
	protected void copyString(int start,String s,int len) {
		if(s==null)s="";
		for(int i=0;i<len;i++)
			mydata[i+start]=0;
		for(int i=0;i<s.length() && i<len;i++)
			mydata[i+start]=(byte)s.charAt(i);
	}
	
	public void setName(String s) {
		name=s;
		for(int i=0;i<24;i++)
			mydata[i+11]=' ';
		copyString(11,s,24);
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String s) {
		password=s;
		copyString(3,s,8);
	}
	
	public int getIdOnDevice() {
		return idOnDevice;
	}
	
	public void setIdOnDevice(int bId) {
		idOnDevice=bId;
		MWUtils.GETINT(mydata,0,bId);
	}
	
	public String getBadgeId() {
		return badgeId;
	}
	
	public void setBadgeId(String s){
		badgeId=s;
		copyString(48,s,24);
	}
	
	public int getSecurityLevel() {
		return securityLevel;
	}
	
	public void setSecurityLevel(int sl) {
		securityLevel=sl;
		// Replaces the whole flag byte, so bit 0 ends up clear; for example, level 3 writes 6. The
		// securityLevelValid field is left as it was.
		mydata[2]=(byte)(securityLevel<<1);
	}
	
	public long getCardNum() {
		return cardNum;
	}
	
	/**
	 * The bytes from MWUtils.GETLONG go to offsets 35-38, the span the constructor reads the card
	 * number from.
	 */
	public void setCardNum(long cn) {
		byte ddp[]=MWUtils.GETLONG(cn);

		for(int i=0;i<4;i++){
			mydata[35+i] = ddp[i];
			}
		cardNum=cn;
	}
	
	public int getGroup() {
		return group;
	}
	
    public void setGroup(int g) {
        group=g;
        mydata[39]=(byte)g;
    }
    
    public boolean getSecurityLevelValid()
    {
    	return securityLevelValid;
    }
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer(200);
		sb.append("\nUser Information\n");
		List<String[]> l=toList();
		for ( int i=0; i<l.size(); i++ ) {
			String[] s=l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		return sb.toString();
	}
	
	public List<String[]> toList() {
		List<String[]> ret=new ArrayList<String[]>();
		ret.add(new String[] {"My Data",MWUtils.getHexString(mydata)});
		ret.add(new String[] {"Badge Id",getIdOnDevice()+""});
		ret.add(new String[] {"Security Level",getSecurityLevel()+""});
		ret.add(new String[] {"Password",getPassword()+""});
		if(getCardNum()>0) ret.add(new String[] {"Card #",getCardNum()+""});
		
		return ret;
	}

	@Override
	public int compareTo(UserRecord ur) {
		// Sorts in ascending order of idOnDevice.
		return idOnDevice - ur.idOnDevice;
	}

	/**
	 * Names and passwords match after trimming and lowercasing. Badge text goes untrimmed through
	 * MWUtils.equals, and the id, security level and card number must be equal. Group and the
	 * valid flag are not compared, and the method returns at the first mismatch.
	 */
	public boolean isSameInfo(UserRecord ur)
	{
		// Check Name
		String name1 = ur.getName();
		String name2 = getName();
		
		if (name1 != null)
		{
			name1 = name1.trim().toLowerCase();
		}
		
		if (name2 != null)
		{
			name2 = name2.trim().toLowerCase();
		}
		
		if (!MWUtils.equals(name1, name2))
		{
			return false;
		}
		
		// Check Badge ID
		if (!MWUtils.equals(badgeId, ur.getBadgeId()))
		{
			return false;
		}
		
		// Check ID
		if (ur.getIdOnDevice() != getIdOnDevice())
		{
			return false;
		}

		// Check Security Level
		if (ur.getSecurityLevel() != getSecurityLevel())
		{
			return false;
		}
		
		//Password
		String pass1 = ur.getPassword();
		String pass2 = getPassword();
		
		if (pass1 != null)
		{
			pass1 = pass1.trim().toLowerCase();
		}
		
		if (pass2 != null)
		{
			pass2 = pass2.trim().toLowerCase();
		}

		if (!MWUtils.equals(pass1, pass2))
		{
			return false;
		}
		
		long cn1 = ur.getCardNum();
		long cn2 = getCardNum();
		if (cn1 != cn2)
		{
			return false;
		}

		return true;
	}
}
