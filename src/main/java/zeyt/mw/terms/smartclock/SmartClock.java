/*
 * Drives one networked punch clock through the SmartClockPunch link and a dedicated polling
 * thread. Punch records read from the clock become middleware messages, and settings, badges and
 * cost-center codes are pushed back to it. init checks the time zone, builds the link and starts
 * run, which loops: read the clock time, pull and process transactions, ask the clock to clear
 * them, and when nothing arrived do scheduled uploads, a time sync and a sleep. sendMessage runs
 * on-demand commands on the caller's thread against the same link, and stopRunning ends the loop.
 * The lastSentSettings, lastEmpsUploaded and lastCodesUploaded fields record what the device last
 * accepted, so the hasNew checks know what to resend.
 */
package zeyt.mw.terms.smartclock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class SmartClock implements Runnable, MWDevice {
	
	protected Thread myThread;
	
	protected MWDeviceInfo cached_devInfo;
	/**
	 * Looks up the live device info by the cached id on each call, so edited settings apply
	 * without a restart. It falls back to the object given to init when the middleware returns
	 * null, so init must run before any method that logs.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected String myTZ = "ZZZ";
		
	protected SmartClockPunch smartClock;
	
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		this.cached_devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		this.myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone returns GMT instead of null for an unknown id, so a GMT result for
		// any id other than "GMT" itself means the id was not recognised. In that case init fails
		// before the thread is started.
		if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
			error("Invalid Time Zone: |"+myTZ+"|");
			return false;
		}
		
		// Missing settings default to port 3001, reader id 0 and an empty address.
		smartClock = new SmartClockPunchIP(hpMW, _devInfo.getValue("SMART_CLOCK_IP", ""), _devInfo.getValue("SMART_CLOCK_PORT", 3001), _devInfo.getValue("SMART_CLOCK_READER_ID", 0), _devInfo.getName());
		
		log("IP: "+_devInfo.getValue("SMART_CLOCK_IP", ""));
		log("READER ID: "+_devInfo.getValue("SMART_CLOCK_READER_ID", ""));
		log("PORT: "+_devInfo.getValue("SMART_CLOCK_PORT", ""));
		
		// The thread starts last because run uses smartClock and the settings straight away.
		myThread = new Thread(this);
		myThread.setName("SmartClock: "+_devInfo.getId());
		myThread.start();
		return true;
	}
	
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}
	
	public void log(String msg) {
		mwLog.log("SmartClock-" + getDevInfo().getName(), msg);
	}
	
	public void error(String msg) {
		mwLog.error("SmartClock-" + getDevInfo().getName(), msg);
	}
	
	public void error(String msg, Exception e) {
		mwLog.error("SmartClock-" + getDevInfo().getName(), msg, e);
	}
	
	//-------------------------------------------------------------------------------------------
	// SETTINGS STUFF
	
	String lastSentSettings = null;
	
	protected boolean hasNewSettings() {
		// Compares the current settings string with the one recorded after the last successful
		// settings upload.
		if (MWUtils.equals(getDevSettings(), lastSentSettings)) {
			return false;
		} else {
			return true;
		}
	}
	
	//-------------------------------------------------------------------------------------------
	// EMPLOYEES
	
	protected long lastEmpsUploaded = -1;
	
	// Do We Have New Employee Data Since The Time Of Update?
	protected boolean hasNewEmpInfo() {
		// -1 means nothing was uploaded yet or the last upload failed, which forces a full badge
		// upload.
		if (lastEmpsUploaded == -1) {
			return true;
		}
		long aIds[] = getDevInfo().getAccounts();
		if (aIds == null) {
			return false;
		} else {
			for (int i = 0; i < aIds.length; i++) {
				Account a = hpMW.getAccounts().getAccount(aIds[i]);
				if (a == null) {
					// A missing account is requested from the middleware and skipped, so by itself
					// it never triggers an upload.
					hpMW.needAccount(aIds[i]);
				} else {
					if (a.getLastUpdated() > lastEmpsUploaded) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// COST CENTER CODES
	
	protected long lastCodesUploaded = -1;
	
	// Do We Have New Code Data Since The Time Of Update?
	protected boolean hasNewCodes() {
		if (lastCodesUploaded == -1) {
			return true;
		}
		List<CostCenter> allCCs = hpMW.getCostCenters().getAllCostCenters();
		
		if (allCCs == null) {
			return false;
		} else {
			// here we are looking if any code has been updated. We do NOT look for new/deleted codes.
			for (int i = 0; i < allCCs.size(); i++) {
				CostCenter cc = allCCs.get(i);
				if (cc != null) {
					if (cc.getLastUpdated() > lastCodesUploaded) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Runs the command with Runtime.exec, which splits it on whitespace and uses no shell. It
	 * returns standard output with every line ending in '\n'. On an exception it logs and returns
	 * whatever was read so far, and the process is destroyed in every case.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
			while ((l = r.readLine()) != null) {
				outputSB.append(l).append('\n');
			}
		} catch (Exception e) {
			error("", e);
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return outputSB.toString();
	}

	/**
	 * Builds label/value rows for a status display. A negative maximum or a null list is shown as
	 * "???", and counts are the number of newline-separated entries. Link exceptions reach
	 * sendMessage, which logs them and returns null.
	 */
	protected List<String[]> getStatus() throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		
		ret.add(new String[]{"Time", smartClock.getTime()});
		ret.add(new String[]{"Version", smartClock.getVersion()});
		ret.add(new String[]{"# Transactions", smartClock.getNumTransactions()});
		int numEmps = smartClock.getMaxNumEmployees();
		String numEmpsToDisp = (numEmps < 0) ? "???" : (numEmps + "");
		ret.add(new String[]{"Maximum # Of Employees", numEmpsToDisp});
		String allEmps = smartClock.getAllEmployees();
		if (allEmps != null) {
			String s[] = MWUtils.splitString(allEmps, "\n");
			ret.add(new String[]{"# Of Employees", s.length + ""});
		} else {
			ret.add(new String[]{"# Of Employees", "???"});
		}
		int numBells = smartClock.getMaxNumBells();
		String numBellsToDisp = (numBells < 0) ? "???" : (numBells + "");
		ret.add(new String[]{"Maximum # Of Bells", numBellsToDisp});
		String allBells = smartClock.getAllBells();
		if (allBells != null) {
			String s[] = MWUtils.splitString(allBells, "\n");
			ret.add(new String[]{"# Of Bells", s.length + ""});
		} else {
			ret.add(new String[]{"# Of Bells", "???"});
		}
		
		return ret;
	}

	protected boolean bREPROGRAMMING = false;
	/**
	 * Only GET_STATUS returns a value; every other type returns null. An unrecognised type does
	 * nothing but is still logged as sent. PING and TRACERT output goes only to the log.
	 */
	public Object sendMessage(String messageType, String data) {

		MWDeviceInfo devInfo = getDevInfo();

		Object objToRet = null;
		
		log("Sending SmartClock Message: " + messageType);

		try {
			if ("SYNC_TIME".equals(messageType)) {
				smartClock.hereIsTime(myTZ);
			} else if ("PING".equals(messageType)) {
				String s = "ping "+devInfo.getValue("SMART_CLOCK_IP", "");
				log(s);
				log(doCMD(s));
			} else if ("TRACERT".equals(messageType)) {
				String s = "tracert "+devInfo.getValue("SMART_CLOCK_IP", "");
				log(s);
				log(doCMD(s));
			} else if ("GET_STATUS".equals(messageType)) {
				objToRet = getStatus();
			} else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadEmployees();
				bREPROGRAMMING = false;
			} else if ("UPLOAD_CODES".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadCodes();
				bREPROGRAMMING = false;
			} else if ("UPLOAD_SETTINGS".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadSettings();
				bREPROGRAMMING = false;
			}
			log("SmartClock Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		
		return objToRet;
	}
	
	@Deprecated
	protected String getDevSettings() {
		MWDeviceInfo devInfo = getDevInfo();
		
		ArrayList<String> allSettings = new ArrayList<String>();
		
		if (devInfo.getValue("SMART_CLOCK_CC_ENABLED", false)) { 				// Enable Cost Center Function
			allSettings.add("0010");
		}
		if (devInfo.getValue("SMART_CLOCK_KEY_ENABLED", false)) { 				// Enable Keyboard
			allSettings.add("0020");
		}
		if (!devInfo.getValue("SMART_CLOCK_VALIDATE_EMPS", true)) { 			// Invalid Employee Accepted
			allSettings.add("0030");
		}
		if (devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0) == 1 || devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0) == 2) {
			allSettings.add("0040");
		}
		if (devInfo.getValue("SMART_CLOCK_CARD_TYPE", 0) == 3) {
			allSettings.add("0070");
		}
		if (!devInfo.getValue("SMART_CLOCK_BEEP", true)) { 						// Mute Sound
			allSettings.add("0060");
		}
		// Collecting money also turns on the IN/OUT prompt, so 0050 is added for either setting.
		if (devInfo.getValue("SMART_CLOCK_PROMPT_IN_OUT", false) || devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false)) { 				// Ask IN/OUT
			allSettings.add("0050");
		}
		if (devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false)) { 		// Collect Money
			allSettings.add("0080");
		}
		
		Collections.sort(allSettings);
		
		StringBuffer settingsData = new StringBuffer();
		for (int i = 0; i < allSettings.size(); i++) {
			settingsData.append(allSettings.get(i));
		}

		return settingsData.toString();
	}
	
	protected boolean uploadSettings() throws Exception {
		// Cleared before the attempt, so a failed or throwing upload does not leave the old
		// settings recorded as sent.
		lastSentSettings = null;
		
		boolean bUpOK = _uploadSettings();
		
		if (bUpOK) {
			lastSentSettings = getDevSettings();
		}
		
		return bUpOK;
	}

	protected boolean _uploadSettings() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		return smartClock.sendSettings(devInfo);
	}

	protected boolean uploadCodes() throws Exception {
		
		// On failure lastCodesUploaded keeps its previous value, so only codes updated since the
		// last success are treated as new.
		boolean bUpOK = _uploadCodes();
		
		if (bUpOK) {
			lastCodesUploaded = System.currentTimeMillis();
		}
		
		return bUpOK;
	}

	protected boolean _uploadCodes() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();

		boolean bOK = smartClock.uploadCodes(devInfo);
		
		if (bOK) {
			debug("Done Code Upload");
		} else {
			debug("Code Upload NOT Finished");
		}
		return bOK;
	}
	
	protected boolean uploadEmployees() throws Exception {
		// Reset first so that an exception leaves -1 and the next pass resends every badge.
		lastEmpsUploaded = -1;
		
		boolean bUpOK = _uploadEmployees();
		
		if (bUpOK) {
			lastEmpsUploaded = System.currentTimeMillis();
		} else {
			lastEmpsUploaded = -1;
		}
		
		return bUpOK;
	}

	protected boolean _uploadEmployees() throws Exception {
		
		MWDeviceInfo devInfo = getDevInfo();
		

		// With validation off, the device is not given a badge list, and the step counts as
		// success.
		if (! devInfo.getValue("SMART_CLOCK_VALIDATE_EMPS", true)) {
			return true;
		}
		
		long aIds[] = devInfo.getAccounts();
		
		if (aIds == null) {
			return true;
		}
		
		// The first pass only requests missing accounts; they are picked up by a later upload.
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				hpMW.needAccount(aIds[i]); // This will Have to wait for the next upload...
			}
		}
		
		ArrayList<String> allBadges = new ArrayList<String>();
		
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			
			if (a == null) { // Skip those that are not in our accounts DB
				continue;
			}
			
			// A non-numeric badge is skipped; the account's other badges still go.
			if ((a.getBadgeId() != null) && devInfo.isUseBadge1() && MWUtils.isInteger(a.getBadgeId())) {
				String badge = a.getBadgeId();
				// Badges are zero-padded to nine characters, for example "1234" becomes
				// "000001234".
				String paddedBadge = MWUtils.leftPad(badge, 9, '0');
				if (! allBadges.contains(paddedBadge)) {
					allBadges.add(paddedBadge);
				}
			}
			if ((a.getBadgeId2() != null) && devInfo.isUseBadge2() && MWUtils.isInteger(a.getBadgeId2())) {
				String badge = a.getBadgeId2();
				String paddedBadge = MWUtils.leftPad(badge, 9, '0');
				if (! allBadges.contains(paddedBadge)) {
					allBadges.add(paddedBadge);
				}
			}
			if ((a.getBadgeId3() != null) && devInfo.isUseBadge3()) {
				String badge = a.getBadgeId3();
				if (! MWUtils.isInteger(badge)) {
					continue;
				}
				String paddedBadge = MWUtils.leftPad(badge, 9, '0');
				if (! allBadges.contains(paddedBadge)) {
					allBadges.add(paddedBadge);
				}
			}
		}
		
		// Sorted ascending before sending. The loop below walks backwards so removals do not shift
		// unvisited entries. As a result the debug string is in descending order while the list
		// sent stays ascending, and any badge that is not exactly nine characters is dropped from
		// both.
		Collections.sort(allBadges);
		
		StringBuffer accountsData = new StringBuffer();
		
		// Remove All Wrong Length Badges
		for (int i = allBadges.size()-1; i >= 0; i--) {
			String badge = allBadges.get(i);
			if (badge.length() != 9) {
				allBadges.remove(i);
			} else {
				accountsData.append(allBadges.get(i));
			}
		}
		
		debug("Emp Data To SmartClock: " + accountsData.toString());
		
		boolean bOK = smartClock.uploadEmployees(allBadges);
		
		if (bOK) {
			debug("Done Emp Upload");
		} else {
			debug("Emp Upload NOT Finished");
		}
		
		return bOK;
	}


	// Figures Out What Needs To Be Updated And Sends It To The Device.
	protected void doExtraUpload() throws Exception {
		// After an attempt, bDoUpdate stays true only if some step failed, so failures retry on
		// the next idle poll and success waits for the next scheduled time. An exception skips
		// setDoUpdate and leaves the flag as it was.
		checkIfCanUpdate();
		if (bDoUpdate) {
			boolean bSetDoUpdateTO = _doExtraUpload();
			setDoUpdate(bSetDoUpdateTO);
		}
	}
	
	// returns: setDoUpdateTO
	protected boolean _doExtraUpload() throws Exception {
		// Settings, employees and codes are each tried up to three times. A failure in one part
		// does not stop the later parts.
		boolean bSetDoUpdateTO = false;

		if (hasNewSettings()) {
			log("Sending Settings To Device");
			boolean bOK = false;
			for (int i = 0; i < 3 ; i++) {
				if (uploadSettings()) {
					bOK = true;
					break;
				}
			}
			if (! bOK) {
				bSetDoUpdateTO = true;
			}
		}
		
		if (hasNewEmpInfo()) {
			log("Sending New Employees To Device");
			boolean bOK = false;
			for (int i = 0; i < 3 ; i++) {
				if (uploadEmployees()) {
					bOK = true;
					break;
				}
			}
			if (! bOK) {
				bSetDoUpdateTO = true;
			}
		}
		
		if (hasNewCodes()) {
			log("Sending New Codes To Device");
			boolean bOK = false;
			for (int i = 0; i < 3 ; i++) {
				if (uploadCodes()) {
					bOK = true;
					break;
				}
			}
			if (! bOK) {
				bSetDoUpdateTO = true;
				return bSetDoUpdateTO;
			}
		}
		return bSetDoUpdateTO;
	}

	// Parses All Transactions Read From Clock And Sends Each As A Message; Returns The Number Of Records
	public int processTransactions(String _allTransactions) {
		// Returns the count of all split lines, including bad ones, so run asks for a reset
		// whenever the clock returned any text.
		MWDeviceInfo devInfo = getDevInfo();

		
		String dataRecords[] = MWUtils.splitString(_allTransactions, "\n");
		
		int numRecords = dataRecords.length;
		for (int i = 0; i < numRecords; i++) {
			int amount = 0;
			String punch = dataRecords[i];
			// A record shorter than 20 characters is reported as a system event and skipped, but
			// it still counts in the return value.
			if (punch.length() < 20) {
				debug("Badly formated punch: " + punch);
				hpMW.addSystemEvent(2, "SmartClock", "Badly Formated Punch: " + punch);
				continue;
			}
			// Characters 12 to 19 hold the badge, whose leading zeros are stripped below. The
			// timestamp reorders the first ten characters as 2–5, then 0–1, then 6–9, and appends
			// "00"; for "ABCDEFGHIJ" that gives "CDEFABGHIJ00".
			String badgeId = punch.substring(12, 20);
			String timeStamp = punch.substring(2, 6) + punch.substring(0, 2) + punch.substring(6, 10) + "00";
			String inOutType = "0";
			char trans = '-';
			String restOfData = "";
			if (punch.length() >= 22) {
				trans = punch.charAt(21);
			}
			if (punch.length() >= 23) {
				restOfData = punch.substring(22);
			}
			// Character 21 selects the kind. '5' carries an amount in the rest of the record,
			// parsed with a default of 0, and gives InOutType 8. '4' carries cost codes and gives
			// InOutType 3. Anything else, or a record too short to have it, stays 0.
			if (trans == '5') {
				amount = MWUtils.parseInt(restOfData, 0);
				inOutType = "8";
			} else if (trans == '4') {
				inOutType = "3";
			}
			badgeId = MWUtils.removePrecedingZeros(badgeId);
			
			boolean bAccessOK = false;
			String msgType = "DATA";
			if (devInfo.getValue("ACCESS_CONTROL_ONLY", false)) {
				msgType = "ACCESS";
				// In access-control mode a record starting with "2" is reported as AccessOK=1.
				bAccessOK = punch.startsWith("2");
			}
			
			Message m = new Message(hpMW, msgType);
			
			m.addValue("TZ", myTZ);
			m.addValue("DevID", smartClock.getDevId());
			m.addValue("DevType", devInfo.getType() + "");
			m.addValue("TerminalId", devInfo.getId() + "");
			m.addValue("PunchTime", timeStamp);
			m.addValue("BadgeId", badgeId);
			m.addValue("InOutType", inOutType);
			m.addValue("Amount1", amount + "");
			
			// The codes are cut as nine characters, the next nine, and then everything left. With
			// 20 characters, cc1 gets 0–8, cc2 gets 9–17 and cc3 gets 18–19. Each level whose
			// configured type is above 0 is sent under "Code" plus that type, so type 2 becomes
			// "Code2".
			if (trans == '4' && restOfData.length() >= 9) {
				String cc1 = restOfData.substring(0, 9);
				String cc2 = "";
				String cc3 = "";

				if (restOfData.length() > 9) {
					restOfData = restOfData.substring(9);
					cc2 = restOfData.substring(0, Math.min(9, restOfData.length()));
					if (restOfData.length() > 9) {
						cc3 = restOfData.substring(9);
					}
				}
				
				int level1CC = devInfo.getValue("SMART_CLOCK_CC1_TYPE", 0); 
				int level2CC = devInfo.getValue("SMART_CLOCK_CC2_TYPE", 0);
				int level3CC = devInfo.getValue("SMART_CLOCK_CC3_TYPE", 0);
				
				if (level1CC > 0) {
					m.addValue("Code"+level1CC, cc1);
				}
				if (level2CC > 0) {
					m.addValue("Code"+level2CC, cc2);
				}
				if (level3CC > 0) {
					m.addValue("Code"+level3CC, cc3);
				}
			}
			
			m.addValue("AccessOK", bAccessOK ? "1" : "0");
			
			hpMW.sendMessage(m);
		}
		
		return numRecords;
	}
	
	
	protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public void run() {
		log("Starting Service");
		
		MWDeviceInfo devInfo = getDevInfo();
		
		// The setting is in seconds and defaults to 1, so the sleep is 1000 ms.
		long checkInterval = devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", 1) * 1000;
		
		long lastUpdateOfTime = -1;
		
		try {
			Thread.sleep(1000);
		} catch(Exception e) {
			error("", e);
		}
		
		debug("Setting Update Interval To: " + devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", 1));
		
		while (isRunning() && !myThread.isInterrupted()) {
			try {
					
				boolean bHadMessage = false;
				
					String time = smartClock.getTime();

					// If The Clock Does Not Answer, Wait 15s Before Trying Again
					debug("CRC Time: " + (time == null ? "???" : time));
					// A 14-character reply is taken as proof the clock answered, and the
					// connection time is recorded. Any other reply skips the whole pass.
					if (time == null || time.length() != 14) {
						error("Could Not Get CRC: "+ (time == null ? "???" : time));
						Thread.sleep(15000);
						continue;
					} else {
						getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					}
						
					String allTransactions = smartClock.getAllTransactions();
					
					int numTrans = processTransactions(allTransactions);
					if (numTrans > 0) {
						// The reset is requested with the digest of exactly the text that was
						// processed.
						smartClock.resetTransactionsIfDigestedTo(MWUtils.digest(allTransactions));
					}

					// After a batch, uploads, the time sync and the sleep are skipped so the next
					// batch is read at once.
					bHadMessage = (numTrans > 0);
					
					if (isRunning() && ! bHadMessage) {
						doExtraUpload();
					}
					
					// Sync the device time at most every 5 minutes
					if (isRunning() && ! bHadMessage) {
						// lastUpdateOfTime starts at -1, so the first idle pass always syncs the
						// time, and later syncs follow every 300000 ms.
						if (System.currentTimeMillis()-lastUpdateOfTime > 300000) {
							smartClock.hereIsTime(myTZ);
							lastUpdateOfTime = System.currentTimeMillis();
						}
					}
					
					if (isRunning() && ! bHadMessage) {
						Thread.sleep(checkInterval);	
					}
					
					
				
			} catch (IOException e) {
				// After any error the loop waits one interval and tries again; once stopped, it
				// skips the wait and exits.
				error("Could not read SmartClock ", e);
				try {
					if (isRunning()) {
						Thread.sleep(checkInterval);
					}
                } catch (Exception e1) {
                }
			} catch (Exception e) {
				error("General SmartClock Read error ", e);
				try {
					if (isRunning()) {
						Thread.sleep(checkInterval);
					}
                } catch (Exception e1) {
                }
			}
		}

		log("Service Stopped");
		
		smartClock.disconnect();
		
		// Set only after the disconnect, so stopRunning can tell that run has fully finished.
		bServiceStoped = true;
	}
	
	/**
	 * Volatile because stopRunning writes these from another thread while run reads them.
	 */
	protected volatile boolean bRunning = true;
	protected volatile boolean bServiceStoped = false;
	
	public boolean isRunning() {
		return bRunning;
	}
	
	protected Object LOCK = new Object();

	
	public void stopRunning() {
		log("Stopping Service");
		
		bRunning = false;
		// Disconnecting and interrupting wake run from a blocked read or a sleep.
		smartClock.disconnect();
		if (myThread != null) {
			myThread.interrupt();
		}
		int realityCheck = 0;
		// Checks every 100 ms and gives up after 1000 tries, about 100 seconds.
		while (! bServiceStoped) {
			
			synchronized (LOCK) {
				LOCK.notify();
			}
			
			if (! bServiceStoped) {
				realityCheck++;
				try {
					Thread.sleep(100);
				} catch(Exception e) {
					error("", e);
				}
			}
			if (realityCheck == 1000) {
				error("Could not stop");
				return;
			}
		}
		smartClock.disconnect();
	}
	
	
	protected boolean bDoUpdate = false;
	protected synchronized void setDoUpdate(boolean b) {
		bDoUpdate = b;
	}
	
	protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();
	public void checkIfCanUpdate() {
		
		MWDeviceInfo devInfo = getDevInfo();
		
		String dt = devInfo.getValue("SMART_CLOCK_UPDATE_TIMES", "");
		
		// A blank schedule allows uploads on every idle poll.
		if (MWUtils.isBlank(dt)) {
			setDoUpdate(true);
			return;
		}
		
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		Calendar c = Calendar.getInstance(tz);
		long now = c.getTimeInMillis();
		
		// round down to the whole minute
		now = (now - (now % 60000L));
		
		// While an update is still pending, the last-check time keeps moving forward so a
		// scheduled time cannot fire twice.
		if (bDoUpdate) {
			checkIfCanUpdate_lastTime = now;
			return;
		}
		
		// Times may be separated by commas, semicolons, bars or spaces, and an empty list falls
		// back to one daily time.
		String dialTimes[] = MWUtils.splitString(dt, ",;| ");
		if (dialTimes.length == 0) {
			dialTimes = new String[]{"01:01"};
		}
		for (int i = 0; i < dialTimes.length; i++) {
			// The value is used as milliseconds since midnight; 48,600,000 gives hour 13 and
			// minute 30 on today's date in myTZ.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, (timeOfDayMS / 3600000));
			c.set(Calendar.MINUTE, ((timeOfDayMS % 3600000) / 60000));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// ok, now we rely on it happening at least once between the last check and now
			if (c.getTimeInMillis() > checkIfCanUpdate_lastTime && c.getTimeInMillis() <= now) {
				checkIfCanUpdate_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}
	}	
}
