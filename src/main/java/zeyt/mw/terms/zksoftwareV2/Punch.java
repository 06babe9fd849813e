/*
 * Decodes one 40-byte attendance entry from a device buffer into a numeric id, a 24-byte badge
 * string, packed match flags, a timestamp and an in/out type. ZKPunch supplies the time formatting
 * for getTime, getTime2 and toList.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class Punch
{
  protected byte[] mydata = new byte[40];

  protected long idOnDevice;
  protected String badgeId;
  protected int matchState, whatUsedToMatch, timeType;
  protected long time;
  protected int inOutType;
  protected long workCode;

  protected boolean bExtends = false;

  public Punch()
  {
  }

  /**
   * Byte layout: 0-1 id, 2-25 badge text, 26 packed flags (bits 5-7 match state, bits 3-4 match
   * method, bit 2 time type kept as 0 or 4), 27-30 time, 31 in/out type. Bytes 32-39 are copied
   * but not parsed.
   */
  public Punch(byte[] b, int offset)
  {
    System.arraycopy(b, offset, mydata, 0, 40);
    int i = 0;
    idOnDevice = MWUtils.MAKEINT(mydata[i++], mydata[i++]);
    badgeId = MWUtils.MAKESTRING(mydata, i, 24);
    i += 24;
    matchState = (mydata[i] >> 5) & 7;
    whatUsedToMatch = (mydata[i] >> 3) & 3;
    timeType = mydata[i] & 4;
    i++;
    time = MWUtils.convertToLong(mydata, i, 4);
    i += 4;
    inOutType = mydata[i++];
  }

  /**
   * Returns the numeric id from bytes 0-1, not the badgeId text.
   */
  public long getBadgeId()
  {
    return idOnDevice;
  }

  public void setBadgeId(int bId)
  {
    idOnDevice = bId;
  }

  public int getInOut()
  {
    return inOutType;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer(200);
    sb.append("\nPunch\n");
    List<String[]> l = toList();
    for (int i = 0; i < l.size(); i++)
    {
      String[] s = l.get(i);
      sb.append(s[0]).append(':').append(s[1]).append(" \n");
    }
    return sb.toString();
  }

  /**
   * getTime formats with decodeTime2 and getTime2 with decodeTime; toList uses decodeTime.
   */
  public String getTime()
  {
    return ZKPunch.decodeTime2(time);
  }

  public String getTime2()
  {
    return ZKPunch.decodeTime(time);
  }

  public long getWorkCode()
  {
    return workCode;
  }

  public List<String[]> toList()
  {
    List<String[]> ret = new ArrayList<String[]>();
    ret.add(new String[] { "My Data", MWUtils.getHexString(mydata) });
    ret.add(new String[] { "Badge Id", getBadgeId() + "" });
    ret.add(new String[] { "Time", ZKPunch.decodeTime(time) });

    return ret;
  }
}
