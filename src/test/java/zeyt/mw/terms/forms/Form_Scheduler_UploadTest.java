/*
 * Checks Form_Scheduler_Upload.checkSchedule for interval runs and for a specific daily start
 * time. Each schedule is built around the current weekday and clock, so the expected answer holds
 * on whatever day and at whatever minute the test runs.
 */
package zeyt.mw.terms.forms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

class Form_Scheduler_UploadTest {

	static final String[] DAYS = { "_SUN", "_MON", "_TUES", "_WED", "_THURS", "_FRI", "_SAT" };

	static MWDeviceInfo schedule(boolean today, String start, String end, String hours, String postfix) {
		MWDeviceInfo d = new MWDeviceInfo();
		// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes DAYS from 0; only today's flag
		// gets the today value, and every other day gets its opposite.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < 7; i++)
			d.setValue("P" + DAYS[i] + postfix, i == day ? today : !today);
		// Only the weekday flags and the start time take the postfix; the end time and interval
		// keys are shared.
		d.setValue("P_START_TIME" + postfix, start);
		d.setValue("P_END_TIME", end);
		d.setValue("P_CHECK_INTERVAL_HRS", hours);
		return d;
	}

	@Test
	void intervalAndSpecificTimeRules() {
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		// Seconds are ignored, so nowMS is the start of the current minute.
		int nowMS = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60000;
		String allDayEnd = "11:59p";
		assertTrue(Form_Scheduler_Upload.checkSchedule(schedule(true, "12:00a", allDayEnd, "2", ""), "P", now - 3 * 3600000L, false));
		assertFalse(Form_Scheduler_Upload.checkSchedule(schedule(true, "12:00a", allDayEnd, "2", ""), "P", now - 3600000L, false),
				"within the interval in hours since the last run");
		assertFalse(Form_Scheduler_Upload.checkSchedule(schedule(false, "12:00a", allDayEnd, "2", ""), "P", 0, false),
				"today's weekday flag is off");
		// This is one minute before now, clamped to 12:00a in the first minute of the day, so the
		// start is never later than now.
		String justPassed = MWUtils.format12HoursMS(Math.max(0, nowMS - 60000));
		assertTrue(Form_Scheduler_Upload.checkSchedule(schedule(true, justPassed, allDayEnd, "1", "_SPEC"), "P", now - 86400000L, true));
		assertFalse(Form_Scheduler_Upload.checkSchedule(schedule(true, justPassed, allDayEnd, "1", "_SPEC"), "P", now, true),
				"already run since the specific time");
	}
}
