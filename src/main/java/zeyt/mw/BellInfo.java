package zeyt.mw;

import java.util.ArrayList;
import java.util.List;

public class BellInfo implements Comparable<BellInfo> {
	int	 		duration;			// duration (in seconds)
	int 		dow;				// days of the week
	int 		hour;				// time (hour) to ring
	int			minute;				// time (minute) to ring

	long lastTimeRelayOpen;

	public int getDuration() {
		return duration;
	}

	public long getLastTimeRelayOpen() {
		return lastTimeRelayOpen;
	}

	public void setLastTimeRelayOpen(long time) {
		lastTimeRelayOpen = time;
	}

	public void setLastTimeRelayOpen() {
		lastTimeRelayOpen = System.currentTimeMillis();
	}
	
	public int getWeekDays() {
		return dow;
	}
	
	public int gethour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}
	
	@Override
	public int compareTo(BellInfo o) {
		int diff = hour - o.hour;
		if (diff == 0)
			diff = minute - o.minute;
		
		return diff;
	}
	public static List<BellInfo> parseBellData(String bellInfo) {
		// 10:45-1-10 Represents ring the bell at 10:45 am, for Monday[1], for 10 seconds
		// 10:45-124-10 Represents ring the bell at 10:45 am, for Mon-Wed-Fri[1-2-4], for 10 sec
		// 23:45-1234567-5 Represents ring the bell at 11:45 pm, every day, for 5 seconds

		String[] bells = MWUtils.splitString(bellInfo, "|");
		List <BellInfo> result = new ArrayList<BellInfo>(bells.length);
		// for each bell data
		for (int i=0; i<bells.length; i++) {
			// bell[0] = HH:MM; bell[1] = 1(Mon)...7(Sun), bell[2] = duration
			String[] bell = MWUtils.splitString(bells[i], "-");
			String[] tod = MWUtils.splitString (bell[0], ":");  // HH:MM

			BellInfo bd = new BellInfo();

			bd.hour 	= MWUtils.parseInt(tod[0], 0);	// hour
			bd.minute 	= MWUtils.parseInt(tod[1], 0);	// minute
			bd.dow 		= MWUtils.parseInt(bell[1], 0);	// day of week: 1=Mon, 1234567=Mon-Sun
			bd.duration	= MWUtils.parseInt(bell[2], 0);	// duration in seconds
			
			result.add(bd);
		}
		return result;
	}
}
