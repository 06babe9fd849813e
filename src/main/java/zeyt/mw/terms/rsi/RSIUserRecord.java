/*
 * Holds one user's record for an RSI terminal: a packed 5-byte employee id, a 9-byte template, an
 * authority level, a reject threshold and a time zone. getData packs these into a 16-byte serial
 * form, and toList turns them into label/value rows that toString prints. The id goes in and out
 * through RSIPunch's PACK_NUM and UNPACK_NUM helpers. getData reads every field through its
 * getter, so it writes whatever arrays are set at the time it runs.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIUserRecord
{
	public static final int RSI_NONE = 0x00;
	public static final int RSI_SERVICE = 0x01;
	public static final int RSI_SETUP = 0x02;
	public static final int RSI_MANAGEMENT = 0x03;
	public static final int RSI_ENROLLMENT = 0x04;
	public static final int RSI_SECURITY = 0x05;
	public static final int RSI_LEN_ID = 5;
	public static final int RSI_LEN_TEMPLATE = 9; 

	/**
	 * 16 bytes is 5 id bytes, 9 template bytes, 1 authority/threshold byte and 1 time zone byte,
	 * which is exactly what the overload writes.
	 */
	public byte[]	getData()
	{
		byte[]	data = new byte[16];
		
		getData(data);
		
		return data;
	}

	/**
	 * Writes from index 0, so data needs at least 16 bytes. The id array needs at least 5 bytes
	 * and the template at least 9, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void getData(byte[] data)      // Convert to RSI serial form
	{
		int		idx,i = 0;
	
		for(idx = 0;idx < RSI_LEN_ID;idx++)
			data[i++] = getEmpId()[idx];
	
		for(idx = 0;idx < RSI_LEN_TEMPLATE;idx++)
			data[i++] = getTemplate()[idx];
	
		// The authority level sits in the low 3 bits and the threshold divided by 10 sits above
		// it. For example, authority 3 with threshold 50 gives (5 << 3) | 3 = 43. An authority
		// above 7 would overlap the threshold bits. The default threshold of -1 packs as 0,
		// because integer division truncates toward zero.
		data[i++] = (byte) ((byte) getAuthorityLevel() | (byte) (((byte) (getRejectThreshold() / 10)) << 3));	// authority & reject threshold
	
		data[i++] = (byte) getTimeZone();	// time zone
	}

	protected byte[]	empid;
	protected byte[]	templateVector;
	protected int		authorityLevel;
	protected int		rejectThreshold;
	/**
	 * Kept as a byte, so setTimeZone keeps only the low 8 bits and getTimeZone sign-extends them:
	 * 200 reads back as -56.
	 */
	protected byte		timeZone;

	public RSIUserRecord()
	{
		empid = new byte[RSI_LEN_ID];
		templateVector = new byte[RSI_LEN_TEMPLATE];
		authorityLevel = RSI_NONE;
		// -1 marks a threshold that was never set; toList shows it as -1.
		rejectThreshold = -1;
	}

	public byte[]	getEmpId()
	{
		return empid;
	}

	public String	getEmployeeId()
	{
		return RSIPunch.UNPACK_NUM(empid, RSI_LEN_ID);
	}
	
	public void		setEmployeeId(String employeeId)
	{
		// Replaces the id array with the packed result rather than filling the existing one.
		empid = RSIPunch.PACK_NUM(employeeId, RSI_LEN_ID);
	}

	public void		setTemplate(byte[] template)
	{
	  	// Stores the caller's array itself with no length check, so later changes to that array
	  	// show up in getData.
	  	templateVector = template;
	}
	
	public byte[]	getTemplate()
	{
	  	return templateVector;
	}

	public void		setAuthorityLevel(int authorityLevel)
	{
		 this.authorityLevel = authorityLevel;
	}
	
	public int		getAuthorityLevel()
	{
	  return authorityLevel;
	}

	public void		setRejectThreshold(int rejectThreshold)
	{
	  	this.rejectThreshold = rejectThreshold;
	}
		  
	public int		getRejectThreshold()
	{
	  	return rejectThreshold;
	}

	public void		setTimeZone(int timeZone)
	{
	  this.timeZone = (byte) timeZone;
	}
	
	public int		getTimeZone()
	{
	  	return timeZone;
	}

    /**
     * Prints a heading, then one "label:value" line for each row from toList, so both views show
     * the same fields.
     */
    public String toString()
    {
    	StringBuffer	sb = new StringBuffer(200);
    	List<String[]>	rows;
	
    	sb.append("\nUser Information\n");
    	
    	rows = toList();
    	
    	for(int i=0; i<rows.size(); ++i)
    	{
    		String[] row = rows.get(i);
    		
    		sb.append(row[0]).append(':').append(row[1]).append('\n');
    	}
    	
    	return sb.toString();
    }
    
    public String	getAuthorityString()
    {
    	String	authorityStr;
	
    	if(authorityLevel == RSI_SERVICE)
    		authorityStr = "SERVICE";
    	else if(authorityLevel == RSI_SETUP)
    		authorityStr = "SETUP";
    	else if(authorityLevel == RSI_MANAGEMENT)
    		authorityStr = "MANAGEMENT";
    	else if(authorityLevel == RSI_ENROLLMENT)
    		authorityStr = "ENROLLMENT";
    	else if(authorityLevel == RSI_SECURITY)
    		authorityStr = "SECURITY";
    	else
    	{
    		// RSI_NONE and any unrecognised value both fall here, with the raw number kept for
    		// display.
    		authorityStr = "NONE (" + authorityLevel + ")";
    	}
	
    	return authorityStr;
    }
  
    /**
     * Joins each byte's hex string from MWUtils with '-', for example three bytes give "aa-bb-cc".
     * A null template gives an empty string.
     */
    public String	getHandTemplateString()
    {
    	if(templateVector == null)
    		return "";
	
    	String	ret = "";
    	
      	for(int i=0;i<templateVector.length;i++)
		{
      		if(i>0)
      			ret += '-';
      		
      		ret += MWUtils.getHexString(templateVector[i]);
		}
      	
      	return ret;
    }

    /**
     * Returns five rows in a fixed order. Each row is {label, value}, and toString and the display
     * code read index 0 and index 1.
     */
    public List<String[]> toList()
    {
        ArrayList<String[]>	ret = new ArrayList<String[]>();
    	
        ret.add(new String[] { "Employee Id / Badge Id", getEmployeeId() });
        ret.add(new String[] { "Hand Template", getHandTemplateString() });
        ret.add(new String[] { "Authority", getAuthorityString() });
        ret.add(new String[] { "Reject Threshold", rejectThreshold + "" });
        ret.add(new String[] { "Restriction Time Zone", "" + timeZone });

    	return ret;
    }

}
