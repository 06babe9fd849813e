/*
 * Asks the web apps connection for a version check, either on demand when a DO_CHECKUPDATE message
 * arrives or on a weekly schedule run by a background thread. init stores the collaborators and
 * starts that thread. The thread wakes every ten minutes and sends an urgent CHECK_VERSION message
 * on a Saturday during the 5 am hour, unless a run is already recorded for that calendar day. The
 * last-run time is kept in preferences under a key built from prefix and device id, so it survives
 * restarts. init must come first, since logging and messaging use the fields it sets.
 */
package zeyt.mw.terms.funcs;

import java.util.Calendar;
import java.util.Date;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.Message;

public class AutomaticUpdate implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected boolean runAgain = false;
	protected CheckThread checkThread = null;
	protected String messageFullName = "Automatic Update";
	protected String prefix = null;
	protected String logPrefix = "AutomaticUpdate";
	protected String threadName = "AutomaticUpdate";
	
	public AutomaticUpdate() {
		prefix =  "AUTOMATICUPDATE";
	}
	
	/**
	 * Only DO_CHECKUPDATE sends a request; any other type is still logged as received and as sent.
	 * The result is always null, and failures from building or sending the message are logged
	 * rather than thrown.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log(messageFullName+" Message received: "+messageType);
		try {
			if ("DO_CHECKUPDATE".equals(messageType)) {
				Message m = new Message(hpMW, "CHECK_VERSION");
				hpMW.getWebAppsConnection().sendUrgentMessage(m);
			}
			log(messageFullName+" Message SENT: "+messageType);			
		}
		catch (Exception e) {
			error("Could not send message: "+messageType, e);
		}
		return objToRet;
	}

	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		// The device id in the thread name tells apart the threads of several instances.
		checkThread.setName("CheckThread-"+threadName+": "+devInfo.getId());
		checkThread.start();
		
		return true;
	}	

	protected class CheckThread extends Thread {
		private Object SLEEP_LOCK = new Object();
		protected boolean bRunning = true;
		
		public void stopRunning () {
			bRunning = false;
		}
		
		public void run() {
			long interval = 10*60*1000l;		// default 10-min
			// Read once at start; 0 means no run recorded, and its 1970 date never matches the
			// current day, so the first Saturday 5 am window fires.
			long lastRun = mwPrefs.getPrefLong(prefix+"_"+devInfo.getId()+"_LAST_RUN", 0);
			while (bRunning && !isInterrupted()) {
				try {
					
					//
					// Check Running...
					//					
					if (bRunning && !isInterrupted()) {
						try {
							Calendar currentTime = Calendar.getInstance();
							currentTime.setTime(new Date());
							Calendar lastDayRun = Calendar.getInstance();
							lastDayRun.setTimeInMillis(lastRun);
							
							// Example: a wake at 5:07 on a Saturday after a run the previous
							// Saturday sees a different day of year and fires; the wake at 5:17
							// matches day and year and skips. A ten-minute interval puts at least
							// one wake inside the 60-minute window.
							if (currentTime.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY && 
								(currentTime.get(Calendar.DAY_OF_YEAR) != lastDayRun.get(Calendar.DAY_OF_YEAR)
								|| currentTime.get(Calendar.YEAR) != lastDayRun.get(Calendar.YEAR)) &&		// not yet run this Saturday
								currentTime.get(Calendar.HOUR_OF_DAY)==5) {					// during the 5am hour
								// The run is recorded before sending, so if the send throws, no
								// retry happens until the next Saturday.
								lastRun = (new Date()).getTime();
								mwPrefs.setPrefLong(prefix+"_"+devInfo.getId()+"_LAST_RUN", lastRun);
								Message m = new Message(hpMW, "CHECK_VERSION");
								hpMW.getWebAppsConnection().sendUrgentMessage(m);
							}
						}
						catch (Exception e) {		
							error("", e); 
						}
					}
				}
				finally {
					// The sleep sits in finally, so it also runs after an error and the loop never
					// spins; an interrupt during the sleep ends the loop.
					try {
						synchronized (SLEEP_LOCK) {
							sleep(interval);
						}
					}
					catch(InterruptedException e) {
						break;
					}
				}
			}
			// End of run()
		}
	}
	
	// log & error debugging...
	public void debug(String msg) {
		if (hpMW.isDebug()) log(msg);
	}
	public void log(String msg) {
		// Log entries are tagged with logPrefix and the device name.
		mwLog.log(logPrefix+"-"+devInfo.getName(), msg);
	}	
	public void error(String msg) {
		mwLog.error(logPrefix+"-"+devInfo.getName(), msg);
	}
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix+"-"+devInfo.getName(), msg, e);
	}

	public void stopRunning() {
		// Does nothing if init never ran; the interrupt wakes the thread from its ten-minute sleep
		// so it stops at once.
		if (checkThread!=null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
	
}
