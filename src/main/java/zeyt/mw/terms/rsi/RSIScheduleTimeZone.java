package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.MWUtils;
import zeyt.mw.WorkSch;

/**
 * Entries with the same start and end time share one slot and OR their day bits together, so
 * MAX_ENTRIES limits distinct time ranges, not days.
 */
public class RSIScheduleTimeZone
// A schedule Time Zone with up to 4 Time Entries.
// Each Entry has a Start Time and an End Time (in 6 minute units from midnight),
// and the Days of the week this Entry is to be active on.
	{
	public static final int MAX_ENTRIES = 4;
	Integer id;
	List<ScheduleTimeZoneDay> list = new ArrayList<ScheduleTimeZoneDay>(MAX_ENTRIES);
	boolean isLoaded;

	/**
	 * This comparison ignores order: the sizes must match and every entry here must appear, with
	 * the same days, in sc.
	 */
	public boolean isEquals(RSIScheduleTimeZone sc)
		{
		if(list.size() != sc.list.size()) return false;
		for(int i = 0 ; i < list.size() ; i++)
			{
			ScheduleTimeZoneDay szd = list.get(i);
			if(!sc.has(szd)) return false;
			}
		return true;
		}

	public boolean has(ScheduleTimeZoneDay _szd)
		{
		for(int i = 0 ; i < list.size() ; i++)
			{
			ScheduleTimeZoneDay szd = list.get(i);
			if(szd.isEquals(_szd))return true;
			}
		return false;
		}

	public ScheduleTimeZoneDay getEntry(int i)
		{
		if(i < list.size())return list.get(i);
		else return null;
		}

	/**
	 * A new slot is used only when no existing entry has the same start and end and fewer than
	 * MAX_ENTRIES are held. False means the entry was dropped.
	 */
	public boolean addScheduleTimeZoneDay(ScheduleTimeZoneDay scd)
		// returns true if added
		{
		for(int i = 0 ; i < list.size() ; i++)
			{
			ScheduleTimeZoneDay szd = list.get(i);
			if(szd.add(scd)) return true; // added
			}
		if(list.size() < MAX_ENTRIES) { list.add(scd); return true; }
		return false;
		}


	public int addScheduleTimeZoneDay(WorkSch ws, TimeZone tz)
		// split across midnight
		// returns number of entries added
		{
		// convert WorkSch to up to 2 RSI Schedule Entries
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(tz);
		// The schedule minutes are converted to milliseconds, then the calendar is cut back to
		// local midnight in tz for the day of the in-time.
		cal.setTimeInMillis(ws.getMinInTimeMIN()*(60*1000L));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long dayStartMIN = cal.getTimeInMillis()/(60*1000);
		
		int javaWeekDay = cal.get(Calendar.DAY_OF_WEEK);
		
		// Times are in 6-minute units from that midnight. For example, an in-time of 08:30 is 510
		// / 6 = 85, and an out-time of 02:00 the next day is 1560 / 6 = 260.
		int startTime = (int)((ws.getMinInTimeMIN()-dayStartMIN)/6);
		int endTime = (int)((ws.getMaxOutTimeMIN()-dayStartMIN)/6);
		int weekDays = javaWeekDayToRSIWeekDay(javaWeekDay);
		
		ScheduleTimeZoneDay scd = new ScheduleTimeZoneDay(startTime, endTime, weekDays);
		// first
		if(!addScheduleTimeZoneDay(scd)) return 0;

		// next day
		if(endTime <= 240) return 1;
		
		// add next entry
		startTime = 0;
		endTime = endTime-240;
		weekDays = nextWeekDay(weekDays);
		scd = new ScheduleTimeZoneDay(startTime, endTime, weekDays);
		// If the second part does not fit, the first part stays added and 1 is returned.
		if(!addScheduleTimeZoneDay(scd)) return 1;

		return 2;
		}
	

	// Schedule Time Zone Days Bitmask:
	public static final int	RSI_Holiday = 0x80; // [O] it bit nr 7 is active, Holidays Time Zone schedule is used
	public static final int	RSI_Saturday = 0x40;// [O] it bit nr 6 is active, Saturday Time Zone schedule is used 
	public static final int	RSI_Friday = 0x20;  // [O] it bit nr 5 is active, Friday Time Zone schedule is used 
	public static final int	RSI_Thursday = 0x10;// [O] it bit nr 4 is active, Thursday Time Zone schedule is used		
	public static final int	RSI_Wednesday = 0x08;//[O] it bit nr 3 is active, Wednesday Time Zone schedule is used	
	public static final int	RSI_Tuesday = 0x04; // [O] it bit nr 2 is active, Tuesday Time Zone schedule is used	
	public static final int	RSI_Monday = 0x02;  // [O] if bit nr 1 is active, Monday Time Zone schedule is used	
	public static final int	RSI_Sunday = 0x01;  // [O] if bit nr 0 is active, Sunday Time Zone schedule is used		
	
	public class ScheduleTimeZoneDay
			// Day Time Zone schedule
		{
		public int startTime;
		public int endTime;
		public int weekDays;
		
		/**
		 * Both times are clamped to 0..240, so a single entry never crosses midnight.
		 */
		public ScheduleTimeZoneDay(int _startTime, int _endTime, int _weekDays)
			{
			if(_startTime < 0) _startTime = 0;
			if(_startTime > 240) _startTime = 240;
			if(_endTime < 0) _endTime = 0;
			if(_endTime > 240) _endTime = 240;
			startTime = _startTime;
			endTime = _endTime;
			weekDays = _weekDays;
			}
		/**
		 * Merges the day bits only when the start and end match exactly.
		 */
		public boolean add(ScheduleTimeZoneDay d)
			// returns true=added, false=not same start/end
			{
			if(startTime == d.startTime && endTime == d.endTime)
				{
				weekDays |= d.weekDays;
				return true;
				}
			return false;
			}
		
		public boolean isEquals(ScheduleTimeZoneDay d)
			{
			return d.startTime == startTime && d.endTime == endTime && d.weekDays == weekDays;
			}
		}

	/**
	 * Any value that is not a Calendar weekday maps to RSI_Holiday.
	 */
	public static int javaWeekDayToRSIWeekDay(int wd)
		{
		switch (wd)
			{
			case Calendar.SUNDAY:	  return RSI_Sunday;
			case Calendar.MONDAY:	  return RSI_Monday;
			case Calendar.TUESDAY:	  return RSI_Tuesday;
			case Calendar.WEDNESDAY:  return RSI_Wednesday;
			case Calendar.THURSDAY:	  return RSI_Thursday;
			case Calendar.FRIDAY:	  return RSI_Friday;
			case Calendar.SATURDAY:   return RSI_Saturday;
			default: return RSI_Holiday;
			}
		}

	/**
	 * Only single-day masks advance. Combined masks and RSI_Holiday give RSI_Holiday.
	 */
	public static int nextWeekDay(int wd)
		{
		switch (wd)
			{
			case RSI_Sunday:	    return RSI_Monday;
			case RSI_Monday:	    return RSI_Tuesday;
			case RSI_Tuesday:	    return RSI_Wednesday;
			case RSI_Wednesday:		return RSI_Thursday;
			case RSI_Thursday:		return RSI_Friday;
			case RSI_Friday:	    return RSI_Saturday;
			case RSI_Saturday:      return RSI_Sunday;
			default: return RSI_Holiday;
			}
		}


	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append(id == null? "??":(""+id));
		for(int i = 0 ; i < list.size() ; i++)
			{
			ScheduleTimeZoneDay szd = list.get(i);
			sb.append(" ");
			// Prints hours:minutes from 6-minute units without zero padding. For example, 85 gives
			// "8:30" and 80 gives "8:0".
			sb.append(szd.startTime/10+":"+((szd.startTime%10)*6));
			sb.append("-");
			sb.append(szd.endTime/10+":"+((szd.endTime%10)*6));
			sb.append(" ");
			
			// Prints one character per bit, from 7 down to 0, with "_" for an unset bit. Sunday
			// and Saturday both print "S", and Tuesday and Thursday both print "T".
			for(int iDay = 7 ; iDay >= 0 ; iDay--) // 7 = 0x80
				{
				if(MWUtils.isBitSet(szd.weekDays, iDay))
					{
					switch(MWUtils.setBit(0, iDay, true))
						{
						case RSIScheduleTimeZone.RSI_Sunday: sb.append("S"); break;
						case RSIScheduleTimeZone.RSI_Monday: sb.append("M");  break;
						case RSIScheduleTimeZone.RSI_Tuesday: sb.append("T");  break;
						case RSIScheduleTimeZone.RSI_Wednesday: sb.append("W");  break;
						case RSIScheduleTimeZone.RSI_Thursday: sb.append("T");  break;
						case RSIScheduleTimeZone.RSI_Friday: sb.append("F");  break;
						case RSIScheduleTimeZone.RSI_Saturday: sb.append("S");  break;
						case RSIScheduleTimeZone.RSI_Holiday: sb.append("H");  break;
						}
					}
					else
					{
					sb.append("_");
					}
				}
			}
		return sb.toString();
		}
	
	}
