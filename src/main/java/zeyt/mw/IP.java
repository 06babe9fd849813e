/*
 * Holds an IPv4 address as a long so addresses compare and sort by numeric value; the value -999
 * stands for the name "System".
 */
package zeyt.mw;

/** keep IPs in 1 long, sortable. */

public class IP {
	
	private static final long iSystemIP = -999;
	private static final String sSystemIP = "System";
	
	/**
	 * Numeric addresses win. Otherwise "System" is matched ignoring case and gets the -999 value,
	 * and any other text gives null.
	 */
	public static IP parseIP(String s) {
		long l = MWUtils.parseIP(s);
		if (l > -1)
			return new IP(l);
		if (s.equalsIgnoreCase(sSystemIP))
			return new IP(iSystemIP);
		return null;
	}
	
	public static IP getMin() { return new IP(0); }
	/**
	 * 4294967295 is 2^32 - 1, the largest value that fits in 32 unsigned bits.
	 */
	public static IP getMax() { return new IP(4294967295L); }
	
	public long getLong() {
		return ip;
	}

	public IP(long l) {
		ip = l;
	}

	private long ip;

	public int hashCode() {
		// The hash is the long cast to int, so equal IPs always get equal hashes.
		return (int) ip;
	}

	public boolean equals(Object o) {
		return o instanceof IP && equals((IP) o);
	}

	public boolean equals(IP o) {
		return o != null && o.ip == ip;
	}

	public String toString() {
		return ip == iSystemIP ? sSystemIP : MWUtils.longIPtoString(ip);
	}

	/**
	 * A null argument returns 1, so null sorts first. The "System" value -999 sorts before
	 * getMin().
	 */
	public int compareTo(Object o) {
		IP i = (IP) o;
		if (o == null)
			return 1;
		if (ip < i.ip)
			return -1;
		if (ip > i.ip)
			return 1;
		return 0;
	}
}
