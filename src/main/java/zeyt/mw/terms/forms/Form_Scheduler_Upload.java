/*
 * Adapts the scheduler form so its check interval is stored under "_CHECK_INTERVAL_HRS" instead of
 * "_CHECK_INTERVAL". Apart from that key, the panel, loading, validation and writing come
 * unchanged from Form_Scheduler. Its own static checkSchedule repeats the parent's logic and reads
 * the same key.
 */
package zeyt.mw.terms.forms;

import java.util.Calendar;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_Scheduler_Upload extends Form_Scheduler {
	private static final long serialVersionUID = -8316923983307588038L;
	
	public Form_Scheduler_Upload(String field, int top, MWDeviceInfo _devInfo){			
		super(field, top, _devInfo);
		// Set after super returns; this works because the superclass constructor only stores its
		// arguments, and getValues and writeValues read the key later.
		checkIntervalKey = "_CHECK_INTERVAL_HRS";
	}
	
	public Form_Scheduler_Upload(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime){			
		super(field, top, _devInfo, useSpecificTime);
		checkIntervalKey = "_CHECK_INTERVAL_HRS";
	}	
	
	/**
	 * Static, so it hides rather than overrides the parent method. The class named at the call
	 * site decides which interval key is read, and only this version reads the key that this form
	 * writes.
	 */
	public static boolean checkSchedule(MWDeviceInfo _devInfo, String prefix, long lastRun, boolean isSpecTime) {
		
		MWDeviceInfo devInfo = _devInfo;
		
		String postfix = (isSpecTime) ? "_SPEC" : "";
		
		Calendar c = Calendar.getInstance();
		
		// check if there is a valid schedule
		int day = c.get(Calendar.DAY_OF_WEEK); // 1 = sunday, 2 = monday...
		
		// check if today is checked for schedule
		if (day == Calendar.MONDAY && !devInfo.getValue(prefix + "_MON" + postfix, false))
			return false;
		if (day == Calendar.TUESDAY && !devInfo.getValue(prefix + "_TUES" + postfix, false))
			return false;
		if (day == Calendar.WEDNESDAY && !devInfo.getValue(prefix + "_WED" + postfix, false))
			return false;
		if (day == Calendar.THURSDAY && !devInfo.getValue(prefix + "_THURS" + postfix, false))
			return false;
		if (day == Calendar.FRIDAY && !devInfo.getValue(prefix + "_FRI" + postfix, false))
			return false;
		if (day == Calendar.SATURDAY && !devInfo.getValue(prefix + "_SAT" + postfix, false))
			return false;
		if (day == Calendar.SUNDAY && !devInfo.getValue(prefix + "_SUN" + postfix, false))
			return false;
		
		long currTime = c.getTimeInMillis();
		
		// check interval since last run
		if (!isSpecTime) {
			// Missing or non-numeric text gives 1 hour, the same fallback as the parent check.
			int checkIntValue = MWUtils.parseInt(devInfo.getValue(prefix + "_CHECK_INTERVAL_HRS", ""), 1);
			long interval = checkIntValue * 60L * 60 * 1000;
			if (currTime < lastRun + interval)
				return false;
		}
		
		Calendar beginningOfDay = Calendar.getInstance();
		beginningOfDay.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0);
		
		// check start time
		long start = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_START_TIME"+ postfix, ""), true);
		start += beginningOfDay.getTimeInMillis();

		if (isSpecTime) {
			return (currTime >= start && start > lastRun + (1 * 60 * 1000L));// start must be more than 1 minute after the last run.
		} else {
			// check end time
			long end = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_END_TIME", ""), true);
			end += beginningOfDay.getTimeInMillis();
			return (currTime >= start && currTime <= end);
		}
		
	}	
}
