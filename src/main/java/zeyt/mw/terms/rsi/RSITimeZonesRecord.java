package zeyt.mw.terms.rsi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps schedule zone ids 1..60 to zones. prev is the record pushed last, and it is consulted so a
 * zone added again keeps its earlier id and a new zone avoids ids still held there.
 */
public class RSITimeZonesRecord
	{
	Map<Integer, RSIScheduleTimeZone> map = new HashMap<Integer, RSIScheduleTimeZone>();

	/** defines the size of the file data */

	public static final int SCHEDULE_ZONE_TABLE_SIZE = 768; //total table size
	public static final int SCHEDULE_ZONE_RECORD_SIZE = 12; //size of each schedule zone record
	public static final int SCHEDULE_ZONE_ID_START = 1; // first valid schedule zone id
	public static final int SCHEDULE_ZONE_ID_MAX = 60; // last valid schedule zone id
	public static final int SCHEDULE_TIME_ZONES_START_OFFSET = 48; // schedule zones follow the holiday bytes

	/**
	 * 0 and 61 lie outside 1..60, so they are never stored in the map or written by getData.
	 */
	public static final Integer SCH_ZONE_ID_ALWAYS = new Integer(0); // 0 is used to identify "always" time zone
	public static final Integer SCH_ZONE_ID_NEVER = new Integer(61);

	boolean bUpdated = true;

	RSITimeZonesRecord prev; // previously pushed record


	public void setUpdated(boolean b) // true means current map is synch with device map
		{
		bUpdated = b;
		}
	public boolean isUpdated() { return bUpdated; }

	public void retainAll(Collection<?> ids)
		// use during cleanup
		{
		// The flag is cleared only if some id was actually removed.
		if(map.keySet().retainAll(ids)) setUpdated(false);
		}

	public synchronized Integer getId(RSIScheduleTimeZone stz) // linear for now
		{
		for(int j = SCHEDULE_ZONE_ID_START ; j <= SCHEDULE_ZONE_ID_MAX ; j++)
			{
			RSIScheduleTimeZone _sz = getScheduleZone(j);
			if(_sz == null) continue;
			else
			if(_sz.isEquals(stz)) return _sz.id;
			}

		return null;
		}

	/**
	 * A zone without an id takes, in this order: the id of an equal zone here, the id of an equal
	 * zone in prev if it is free here, then the first free id. It returns null when all 60 ids are
	 * used. stz.id is set as a side effect.
	 */
	public synchronized Integer add(RSIScheduleTimeZone stz)
		// returns new or existing id or null
		{
		if(stz.id == null)
			{
			// search for same
			Integer id = getId(stz);
			if(id != null)
				{
				stz.id = id; // same
				return stz.id;
				}
			
			// add new
			if(prev != null)
				// check if same after prev push and another add
				{
				id = prev.getId(stz);
				if(map.containsKey(id))id = null;
				}
			if(id == null) id = getAvailableId(true);
			if(id == null) return null;
			stz.id = id;
			}
		// add new
		RSIScheduleTimeZone prevZone = map.put(stz.id, stz);
		// Replacing a zone with an equal one leaves the updated flag as it was.
		if(prevZone == null || !prevZone.isEquals(stz))setUpdated(false);
		// The id is removed from prev so that push() does not copy prev's older zone over this
		// one.
		if(prev != null) prev.map.remove(stz.id);
		return stz.id;
		}


	public synchronized void addAll(Collection<RSIScheduleTimeZone> list)
		{
		for(Iterator<RSIScheduleTimeZone> iter = list.iterator() ; iter.hasNext() ; ) add(iter.next());
		}
	
	public synchronized RSIScheduleTimeZone getScheduleZone(int i)
		{
		return map.get(new Integer(i));
		}

	public synchronized void addAll(Map<?, RSIScheduleTimeZone> _map)
		{
		addAll(_map.values());
		}

	public synchronized void clear()
		{
		if(map.isEmpty()) return;
		bUpdated = false;
		map.clear();
		}

	public byte[] getData()
		// convert map to byte[]
		{
		byte[] data = new byte[SCHEDULE_ZONE_TABLE_SIZE];

		// holiday bytes are left empty
		
		for(int iSchPos = SCHEDULE_ZONE_ID_START ; iSchPos <= SCHEDULE_ZONE_ID_MAX ; iSchPos++)
			{
			RSIScheduleTimeZone stz = map.get(new Integer(iSchPos));
			
			// Each record starts at 48 + (id-1)*12. Id 1 takes 48..59 and id 60 takes 756..767,
			// which ends the 768-byte table.
			int iSchOffset = SCHEDULE_TIME_ZONES_START_OFFSET+(iSchPos-1)*SCHEDULE_ZONE_RECORD_SIZE; 
			
			if(stz != null)
				{
				for(int iEntry = 0 ; iEntry < RSIScheduleTimeZone.MAX_ENTRIES ; iEntry++)
					{
					RSIScheduleTimeZone.ScheduleTimeZoneDay stzd = stz.getEntry(iEntry);
					if(stzd != null)
						{
						// Each record holds 4 start bytes, then 4 end bytes, then 4 day masks.
						// Times up to 240 fit one unsigned byte, and unused entries stay 0.
						data[iSchOffset + 0 + iEntry] = (byte)stzd.startTime;
						data[iSchOffset + 4 + iEntry] = (byte)stzd.endTime;
						data[iSchOffset + 8 + iEntry] = (byte)stzd.weekDays;
						}
					}
				}
			}
		return data;
		}

	public String getDataAsDebugStr()
		{
		byte[] data = getData();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append("Holidays:");
		for( ; i < SCHEDULE_TIME_ZONES_START_OFFSET; i++)sb.append(" ").append(0xff & data[i]);
		sb.append("\n");
		for(int iSchPos = SCHEDULE_ZONE_ID_START; iSchPos <= SCHEDULE_ZONE_ID_MAX; iSchPos++)
			{
			sb.append(iSchPos).append(":");
			sb.append(" s1:").append(0xff & data[i++]);
			sb.append(" s2:").append(0xff & data[i++]);
			sb.append(" s3:").append(0xff & data[i++]);
			sb.append(" s4:").append(0xff & data[i++]);
			sb.append(" e1:").append(0xff & data[i++]);
			sb.append(" e2:").append(0xff & data[i++]);
			sb.append(" e3:").append(0xff & data[i++]);
			sb.append(" e4:").append(0xff & data[i++]);
			sb.append(" w1:").append(0xff & data[i++]);
			sb.append(" w2:").append(0xff & data[i++]);
			sb.append(" w3:").append(0xff & data[i++]);
			sb.append(" w4:").append(0xff & data[i++]);
			sb.append("\n");
			}
		return sb.toString();
		}



	/**
	 * The first pass skips ids still held in prev. The retry accepts them only when no id is free
	 * in both.
	 */
	private synchronized Integer getAvailableId(boolean checkPrev) // internal
		{
		for(int i = SCHEDULE_ZONE_ID_START ; i <= SCHEDULE_ZONE_ID_MAX ; i++)
			{
			Integer id = new Integer(i);
			if(map.get(id) == null) // check this
				{
				if(!checkPrev || prev == null || prev.map.get(id) == null)
					return id;
				}
			}
		if(checkPrev) return getAvailableId(false); // try again without checking prev
		return null;
		}


	/**
	 * This record takes in prev's remaining zones. Ids added through add() were already removed
	 * from prev.map, so putAll does not overwrite them.
	 */
	public RSITimeZonesRecord push()
		// push current & return new empty, no clean
		{
		RSITimeZonesRecord newRec = new RSITimeZonesRecord();
		newRec.prev = this;
		if(prev != null)
			{
			map.putAll(prev.map); // copy missing and cleanup before push
			prev = null;
			}
		return newRec;
		}




	public String toString()
		// list status
		{
		StringBuffer sb = new StringBuffer();
		for(int i = SCHEDULE_ZONE_ID_START; i <= SCHEDULE_ZONE_ID_MAX; i++)
			{
			Integer id = new Integer(i);
			{
			RSIScheduleTimeZone stz = map.get(id);
			if(stz != null)
				{
				sb.append("\n - ");
				sb.append(stz.toString());
				}
			}
			}
		return sb.toString();
		}
	
	}
