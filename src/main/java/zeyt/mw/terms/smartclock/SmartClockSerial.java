/*
 * Sets up a serial smart clock. It stores the device info, logger and preferences, and rejects a
 * time zone Java cannot resolve. It then builds a SmartClockPunchSerial from the COM, BAUD and
 * reader-id settings and starts a thread running this object.
 */
package zeyt.mw.terms.smartclock;

import java.util.TimeZone;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;

public class SmartClockSerial extends SmartClock {

	/**
	 * Init.
	 * 
	 * @param _devInfo
	 *        the device info to init with
	 * @param _hpMW
	 *        our main class instance
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		myTZ = _devInfo.getTimeZone();

		// make sure time zone is valid
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for an unknown ID, so a GMT result for any other
		// requested name marks it invalid.
		if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}

		smartClock = new SmartClockPunchSerial(hpMW, _devInfo.getValue("COM", ""), _devInfo.getValue(
				"BAUD", 9600), _devInfo.getValue(
				"SMART_CLOCK_READER_ID", 0), _devInfo.getName());

		log("COM: " + _devInfo.getValue("COM", ""));
		log("READER ID: " + _devInfo.getValue("SMART_CLOCK_READER_ID", 0));
		log("BAUD: " + _devInfo.getValue("BAUD", ""));

		// Started only after smartClock is assigned.
		myThread = new Thread(this);
		myThread.setName("SmartClock: " + _devInfo.getId());
		myThread.start();

		return true;
	}

}
