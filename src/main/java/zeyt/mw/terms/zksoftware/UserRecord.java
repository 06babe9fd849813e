/*
 * Decodes and edits a 28-byte user record: badge id, privilege bits, password, name, card number,
 * group, time-zone restriction and pin2. The constructor parses fields from raw bytes. The setters
 * for name, password, badge id, pin2, security level and card number also hand their values on
 * toward mydata, while setGroup and setTimeZoneRestriction change only the field. compareTo orders
 * by badge id, and isSameInfo compares the user-visible fields.
 */
package zeyt.mw.terms.zksoftware;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class UserRecord implements Comparable<UserRecord> {

	/**
	 * Raw record bytes that several setters patch in place.
	 */
	protected byte[] mydata = new byte[28];
	protected int badgeId;
	protected int securityLevel;
	protected boolean securityLevelValid;
	protected String password;
	protected String name;
	protected long cardNum;
	protected int group;
	protected int timeZoneRestriction;
	protected long pin2;

	/**
	 * Leaves mydata all zeros and every field at its default.
	 */
	public UserRecord() {
		
	}
	
	/**
	 * Layout: 0-1 badge id, 2 flags, 3-7 password, 8-15 name, 16-20 card, 21 group, 22-23 time
	 * zone, 24-27 pin2. In byte 2, bits 1-3 give the security level and a set bit 0 marks it not
	 * valid; for example 0x06 is level 3 valid and 0x07 is level 3 not valid.
	 */
	public UserRecord(byte[] b, int offset) {
		int i = 0;
		System.arraycopy(b, offset, mydata, 0, 28);
		badgeId = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		securityLevel = (mydata[i] >> 1) & 0x7;
		securityLevelValid = (mydata[i] & 0x1) != 0x1;
		i++;
		password = MWUtils.MAKESTRING(mydata, i, 5);
		i += 5;
		name = MWUtils.MAKESTRING(mydata, i, 8);
		if (name != null) name = name.trim();
		i += 8;
		cardNum = MWUtils.convertToLong(mydata, i, 5);
		i += 5;
		group = mydata[i++] & 0xFF;
		timeZoneRestriction = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
		pin2 = MWUtils.convertToLong(mydata, i, 4);
		i += 4;

	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Pads with spaces and cuts to exactly 8 characters, so "Ann" becomes "Ann" plus five spaces.
	 * That padded value is kept in the field, unlike the trimmed name from the constructor. Each
	 * char is cast to a byte, keeping only its low 8 bits.
	 */
	public void setName(String s) {
		if (s==null) 
			s = "";
		name = s + "                ";
		name = name.substring(0, 8);
		for (int i=0 ; i < 8; i++) {
			mydata[i+8] = (byte) name.charAt(i);
		}
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * Pads or cuts to 5 characters. In mydata, anything other than an ASCII digit, padding spaces
	 * included, becomes 0, so "12" is stored as '1', '2', 0, 0, 0. The field itself keeps the
	 * padded text.
	 */
	public void setPassword(String s) {
		if (s==null) s = "";
		password = s + "                ";
		password = password.substring(0, 5);
		for (int i = 0; i < 5; i++) {
			byte b = (byte) password.charAt(i);
			if (b < 48 || b > 57)
				b = 0;
			mydata[i + 3] = b;
		}
	}

	public int getBadgeId() {
		return badgeId;
	}

	public void setBadgeId(int bId) {
		this.badgeId = bId;
		MWUtils.GETINT(mydata, 0, bId);
	}

	public long getPin2() {
		return pin2;
	}
	
	/**
	 * Copies the first four bytes from MWUtils.GETLONG into bytes 24-27.
	 */
	public void setPin2(long pin) {
		pin2 = pin;
		byte[] ddp = MWUtils.GETLONG(pin);
		for (int i = 0; i < 4; i++) {
			mydata[24 + i] = ddp[i];
		}
		
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int sl) {
		securityLevel = sl;
		// Puts the level in bits 1-3 of byte 2 and clears the other bits, including the validity
		// bit; level 3 gives 0x06. securityLevelValid is not updated.
		mydata[2] = (byte) (securityLevel << 1);
	}

	public long getCardNum() {
		return cardNum;
	}

	/**
	 * Writes the first four bytes from MWUtils.GETLONG into bytes 16-19; byte 20, read by the
	 * constructor as part of the card number, is left as it was.
	 */
	public void setCardNum(long cn) {
		byte[] ddp = MWUtils.GETLONG(cn);
		for (int i = 0; i < 4; i++) {
			mydata[16 + i] = ddp[i];
		}
		this.cardNum = cn;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int g) {
		group = g;
	}

	public int getTimeZoneRestriction() {
		return timeZoneRestriction;
	}

	public void setTimeZoneRestriction(int tz) {
		timeZoneRestriction = tz;
	}

	public boolean getSecurityLevelValid() {
		return securityLevelValid;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nUser Information\n");
		java.util.List<String[]> l = toList();
		for (int i = 0; i < l.size(); i++) {
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append(" \n");
		}
		return sb.toString();
	}

	public List<String[]> toList() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "My Data", MWUtils.getHexString(mydata) });
		ret.add(new String[] { "Badge Id", getBadgeId() + "" });
		ret.add(new String[] { "Security Level", getSecurityLevel() + "" });
		ret.add(new String[] { "Password", getPassword() + "" });
		// The card row appears only when the card number is positive.
		if (getCardNum() > 0) {
			ret.add(new String[] { "Card #", getCardNum() + "" });
		}
		return ret;
	}

	@Override
	public int compareTo(UserRecord ur) {
		return this.badgeId - ur.badgeId;
	}

	/**
	 * Names and passwords are compared trimmed and case-insensitively; badge id, security level
	 * and card number must match exactly. Group, time zone, pin2 and the validity flag are not
	 * compared.
	 */
	public boolean isSameInfo(UserRecord ur)  {
		String name1 = ur.getName();
		String name2 = getName();
		if (name1 != null) name1 = name1.trim().toLowerCase();
		if (name2 != null) name2 = name2.trim().toLowerCase();
		if (!MWUtils.equals(name1, name2)) 
			return false;
		if (ur.getBadgeId() != this.getBadgeId())
			return false;
		if (ur.getSecurityLevel() != this.getSecurityLevel())
			return false;
		String pass1 = ur.getPassword();
		String pass2 = getPassword();
		if (pass1 != null) pass1 = pass1.trim().toLowerCase();
		if (pass2 != null) pass2 = pass2.trim().toLowerCase();
		if (!MWUtils.equals(pass1, pass2)) 
			return false;
		long cn1 = ur.getCardNum();
		long cn2 = getCardNum();
		if (cn1 != cn2)
			return false;
		
		return true;
	}
}
