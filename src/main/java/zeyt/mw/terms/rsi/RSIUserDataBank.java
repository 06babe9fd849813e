/*
 * Wraps a response's parse_data as a 4096-byte user data bank where a leading 0xff marks an unused
 * entry; isEmpty checks the first entry, isLast scans fixed-length entries, and getBankAsString
 * hex-dumps the bank.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIUserDataBank extends RSIResponse
	{
	public RSIUserDataBank(RSIResponse resp)
		{
		super(resp);
		
		if(parse_data == null) return;
		}

	/** true if an entry of the given length starts with the empty marker 0xff */
	public boolean isLast(int length)
		{
		// Checks each whole entry's first byte, e.g. length 16 gives 256 checks at offsets 0, 16
		// through 4080; length 0 throws ArithmeticException.
		for(int i = 0 ; i < 4096/length ; i++)
			if(parse_data[i*length] == (byte)0xff) return true;
		return false;
		}

	/** check if empty */
	public boolean isEmpty()
		{
		return parse_data[0] == (byte)0xff;
		}

	public String getBankAsString()
		{
		byte[] b = new byte[4096];
		for(int i = 0 ; i < 4096 ; i++) b[i] = parse_data[i];
		return MWUtils.getHexString(b);
		}

	public String toString()
		{
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nRSI User Data Bank\n");
		
		List<String[]> l = toList();
		for(int i = 0 ; i < l.size() ; i++)
			{
			String[] s = l.get(i);
			sb.append(s[0]).append(':').append(s[1]).append('\n');
			}

		return sb.toString();
		}

	public List<String[]> toList()
		{
		// The list stays empty, so toString prints only its header.
		ArrayList<String[]> ret = new ArrayList<String[]>();

		return ret;
		}
	}
