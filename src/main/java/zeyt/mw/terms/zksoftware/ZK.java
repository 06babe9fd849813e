/*
 * Drives one networked time clock through a ZKPunch connection on its own thread. It turns the
 * clock's stored punches into DATA messages for HandPunchMW and keeps the clock's options and user
 * list in step with the middleware's accounts. init must run first: it checks the time zone,
 * builds zkClock and starts run, which loops until stopRunning clears bRunning. Each loop pass
 * first drains punches or operation logs. Only a pass with nothing to drain goes on to scheduled
 * uploads, clock sync, the nightly status and user backup, and the sleep. sendMessage lets other
 * threads issue one-off commands against the same zkClock while the loop runs.
 */
package zeyt.mw.terms.zksoftware;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

/**
 * Serves as the middleware's MWDevice and as the Runnable for its own polling thread; all device
 * I/O goes through the single zkClock built in init.
 */
public class ZK implements Runnable, MWDevice {
	protected Thread myThread;
	/**
	 * The info passed to init, kept as a fallback for when the middleware no longer returns info
	 * for this device id.
	 */
	protected MWDeviceInfo cached_devInfo;

	@Override
	public MWDeviceInfo getDevInfo() {
		// Looks up the live info by the cached id on every call, so setting changes made in the
		// middleware take effect without another init.
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Device time zone ID, replaced in init; used for clock sync, punch messages and both schedule
	 * checks.
	 */
	protected String myTZ = "ZZZ";

	protected ZKPunch zkClock;

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW,
			MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for IDs it does not know, so GMT from an ID that
		// does not itself start with GMT means the ID was not recognised. For example GMT+2
		// passes, while a misspelt region name is rejected and no thread is started.
		if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		// When the device info does not set them, the remote port defaults to 4370, the local port
		// to 4371 and the IP to an empty string.
		zkClock = new ZKPunch(hpMW, _devInfo.getValue("ZK_IP", ""),
				_devInfo.getValue("ZK_PORT_REMOTE", 4370),
				_devInfo.getValue("ZK_PORT_LOCAL", 4371));
		log("IP: " + _devInfo.getValue("ZK_IP", ""));
		log("PORT_REMOTE: " + _devInfo.getValue("ZK_PORT_REMOTE", ""));
		log("PORT_LOCAL: " + _devInfo.getValue("ZK_PORT_LOCAL", ""));
		// The polling thread starts only after zkClock exists, because run uses it at once.
		myThread = new Thread(this);
		myThread.setName("ZK: " + _devInfo.getId());
		myThread.start();
		return true;
	}

	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}

	public void log(String msg) {
		// Every log line is tagged with the device's current name, read fresh through getDevInfo.
		mwLog.log("ZK-" + getDevInfo().getName(), msg);
	}

	public void error(String msg) {
		mwLog.error("ZK-" + getDevInfo().getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("ZK-" + getDevInfo().getName(), msg, e);
	}

	// ******************************************************
	// Check if settings changed
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	String lastSentSettings = null;

	/**
	 * Compares the current settings snapshot with the one recorded after the last successful
	 * upload. uploadSettings resets that record to null first, so an upload that never happened or
	 * failed makes this true.
	 */
	protected boolean hasNewSettings() {
		if (MWUtils.equals(getDevSettings(), lastSentSettings)) {
			return false;
		}
		return true;
	}

	// ******************************************************
	// Check if employees changed
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected long lastEmpsUploaded = -1;

	protected boolean hasNewEmpInfo() {
		// -1 means no employee upload has completed yet, or the last one failed, so everything
		// must be sent.
		if (lastEmpsUploaded == -1) {
			return true;
		}
		// Otherwise an upload is needed only when a configured account changed after the last
		// completed upload. Accounts not yet loaded are requested from the middleware and skipped
		// for now, and a device with no configured accounts never needs one.
		long aIds[] = getDevInfo().getAccounts();
		if (aIds == null) {
			return false;
		}
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				hpMW.needAccount(aIds[i]);
			} else if (a.getLastUpdated() > lastEmpsUploaded) {
				return true;
			}
		}
		return false;
	}

	protected String doCMD(String cmd) {
		// Runs a command line and collects its standard output line by line, each line ending with
		// a newline. On failure the error is logged and whatever was read so far is returned,
		// possibly an empty string.
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String l = "";
			while ((l = r.readLine()) != null) {
				outputSB.append(l).append('\n');
			}
		} catch (Exception e) {
			error("", e);
		} finally {
			// The reader and the process streams are closed and the process destroyed in finally,
			// so every call releases them even after an error.
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
			if (p != null) {
				try {
					p.getErrorStream().close();
				} catch (IOException e) {
				}
				try {
					p.getOutputStream().close();
				} catch (IOException e) {
				}
				p.destroy();
			}
		}
		return outputSB.toString();
	}
	
	protected void deleteUsers() throws Exception{
		// Removes every user the device reports, one deleteUser call per badge; a null list from
		// the device deletes nothing.
		List<UserRecord> allUsers = zkClock.queryUsers();
		if (allUsers == null){
			return;
		}
		for (int i = 0; i < allUsers.size(); i++){
			UserRecord ur = allUsers.get(i);
			zkClock.deleteUser(ur.getBadgeId());
		}
	}

	// ******************************************************
	// Show ZK Info
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected List<String[]> getStatus() throws Exception {
		// Builds label/value pairs from the device's version, time, options and counters, logs
		// them as one block and returns them to the caller.
		List<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] { "Version", zkClock.getVersion() });
		ret.add(new String[] { "Device Time", zkClock.getTime() });
		ret.add(new String[] { "Serial #", zkClock.getOption("~SerialNumber") });
		ret.add(new String[] { "Voice Enabled", zkClock.getOption("VoiceOn") });
		ret.add(new String[] { "Prompt In/Out Enabled",
				zkClock.getOption("~MustChoiceInOut") });
		ret.add(new String[] { "Change CC Enabled",
				zkClock.getOption("WorkCode") });
		int idleTime = MWUtils
				.parseInt(zkClock.getOption("IdleMinute"), 0);
		// An IdleMinute of 0, or one that does not parse, is shown as Never; 5 is shown as 5.
		ret.add(new String[] { "Idle In", idleTime == 0 ? "Never" : idleTime + "" });
		int[] counters = zkClock.getDeviceCounters();
		// Counter rows are added only when the device returned counters; fingerprint rows also
		// depend on doesSupportFingerPrints.
		if (counters != null) {
			ret.add(new String[] { "# Of Punches",
					"" + counters[ZKPunch.DEVICE_COUNTER_PUNCHES] });
			ret.add(new String[] { "# Of Employees",
					"" + counters[ZKPunch.DEVICE_COUNTER_USERS] });
			if (this.doesSupportFingerPrints()) {
				ret.add(new String[] { "# Of Finger Prints",
						"" + counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS] });
			}
			ret.add(new String[] { "# Of Attention Logs",
					"" + counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] });
			ret.add(new String[] { "Max # Of Employees",
					"" + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER] });
			ret.add(new String[] { "Max # Of Punches",
					"" + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG] });
			if (this.doesSupportFingerPrints()) {
				ret.add(new String[] {
						"Max # Of Finger Prints",
						""
								+ counters[ZKPunch.DEVICE_COUNTER_CAPACITY_FINGER_PRINT] });
			}
		}
		StringBuffer sb = new StringBuffer(200);
		sb.append("\nZK Status (" + getDevInfo().getName() + ")\n");
		for (int i = 0; i < ret.size(); i++) {
			String[] s = ret.get(i);
			sb.append(s[0]).append(": ").append(s[1]).append('\n');
		}
		log(sb.toString());
		return ret;
	}

	// ******************************************************
	// Message Handler
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected boolean bREPROGRAMMING = false;
	
	@Override
	public Object sendMessage(String messageType, String data) {
		MWDeviceInfo devInfo = getDevInfo();
		Object objToRet = null;
		log("Sending ZK Message: " + messageType);
		try {
			// A session is requested before dispatching. An exception from it or from any handler
			// is logged, and the method then returns null.
			zkClock.getSession();
			if ("SYNC_TIME".equals(messageType)) {
				zkClock.hereIsTime(myTZ);
			} else if ("PING".equals(messageType)) {
				// PING and TRACERT run the system's network tools against the configured IP and
				// only log their output.
				String s = "ping " + devInfo.getValue("ZK_IP", "");
				log(s);
				log(doCMD(s));
			} else if ("TRACERT".equals(messageType)) {
				String s = "tracert " + devInfo.getValue("ZK_IP", "");
				log(s);
				log(doCMD(s));
			} else if ("QUERY_USERS".equals(messageType)) {
				objToRet = zkClock.queryUsers();
			} else if ("BACKUP_USERS".equals(messageType)) {
				backupAllUsers();
			} else if ("QUERY_OPS".equals(messageType)) {
				zkClock.queryOps();
			} else if ("DELETE_USER".equals(messageType)) {
				// A badge that does not parse becomes -1 and is passed to deleteUser as is.
				zkClock.deleteUser(MWUtils.parseInt(data, -1));
			} else if ("CLEAR_ALL_USERS".equals(messageType)) {
				deleteUsers();
			} else if ("QUERY_PUNCHES".equals(messageType)) {
				zkClock.queryAttentionLogs(true);
			} else if ("GET_STATUS".equals(messageType)) {
				objToRet = getStatus();
			} else if ("RESTART".equals(messageType)) {
				zkClock.restartDevice();
			} else if ("CANCEL_CAPTURE".equals(messageType)) {
				zkClock.cancelCapture();
			} else if ("REFRESH_DATA".equals(messageType)) {
				zkClock.refreshOptions();
				zkClock.refreshData();
			} else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
				// bREPROGRAMMING marks that an upload is running while the call is in progress.
				bREPROGRAMMING = true;
				uploadEmployees();
				bREPROGRAMMING = false;
			} else if ("UPLOAD_EMPLOYEE".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadEmployee(data);
				bREPROGRAMMING = false;
			} else if ("UPLOAD_SETTINGS".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadSettings();
				bREPROGRAMMING = false;
			} else if ("REMOVE_FINGERS".equals(messageType)) {
				// Deletes the whole device user for the badge, then blanks ZKFingerPrints on the
				// matching account and saves it, so later employee uploads no longer send those
				// prints.
				int badgeId = MWUtils.parseInt(data, -1);
				zkClock.deleteUser(badgeId);
				Account a = hpMW.getAccounts().findAccountByBadgeId(data);
				if (a != null) {
					a.addValue("ZKFingerPrints", "");
					a.saveToFile();
					log("Removed Fingers From MW: "
							+ a.getValue("ZKFingerPrints"));
				}
			}
			log("ZK Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}

	// ******************************************************
	// Upload Settings
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected String getDevSettings() {
		// Snapshot string compared by hasNewSettings; with the defaults it reads
		// VoiceOn=1&PromptInOut=0&CCEnabled=0&DateFmt=4.
		MWDeviceInfo devInfo = getDevInfo();
		StringBuffer sb = new StringBuffer();
		sb.append("VoiceOn=").append(devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0);
		sb.append("&PromptInOut=").append(devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0);
		sb.append("&CCEnabled=").append(devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0);
		sb.append("&DateFmt=4");
		return sb.toString();
	}

	protected boolean uploadSettings() throws Exception {
		// Cleared first so that an exception or a false result leaves hasNewSettings true and the
		// upload is tried again.
		lastSentSettings = null;
		boolean bUpOK = _uploadSettings();
		if (bUpOK) {
			lastSentSettings = getDevSettings();
		}
		return bUpOK;
	}

	public File getLanguage() {
		// Resolves ZKLanguage.txt in a resources directory beside the directory that holds the
		// HandPunchMW.class resource; for a class at /app/lib/HandPunchMW.class the result is
		// /app/resources/ZKLanguage.txt.
		URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
		File f = new File(u.getPath());
		File rootDir = new File(f.getParentFile().getParentFile(), "resources");
		return new File(rootDir, "ZKLanguage.txt");
	}

	protected String lastLanguageDigest = "";

	protected boolean _uploadSettings() throws Exception {
		// Each option is read from the device and written only when it differs, so an unchanged
		// device gets no writes. The first failed write returns false, and later options are not
		// touched.
		MWDeviceInfo devInfo = getDevInfo();
		String oldOp, newOp;
		
		// VOLUME
		oldOp = zkClock.getOption("VoiceOn");
		newOp = (devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("VoiceOn=" + newOp)) {
				return false;
			}
		}
		// PROMPT IN OUT
		oldOp = zkClock.getOption("~ShowState");
		// ZK_PROMPT_IN_OUT drives three device options, ~ShowState, ShowCheckIn and
		// ~MustChoiceInOut, all set to the same 0 or 1.
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~ShowState=" + newOp)) {
				return false;
			}
		}
		// CHECK IN
		oldOp = zkClock.getOption("ShowCheckIn");
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("ShowCheckIn=" + newOp)) {
				return false;
			}
		}
		// CHOICE IN OUT
		oldOp = zkClock.getOption("~MustChoiceInOut");
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~MustChoiceInOut=" + newOp)) {
				return false;
			}
		}
		// Change CC
		oldOp = zkClock.getOption("WorkCode");
		newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("WorkCode=" + newOp)) {
				return false;
			}
		}
		// ~WCFO follows the CC setting; a failure here is ignored
		oldOp = zkClock.getOption("~WCFO");
		newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			zkClock.setOption("~WCFO=" + newOp);
		}
		// ~ExtendFmt, DtFmt and AttState get fixed values that do not depend on the device info.
		oldOp = zkClock.getOption("~ExtendFmt");
		newOp = "1";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~ExtendFmt=1")) {
				return false;
			}
		}
		// DATE FORMAT
		oldOp = zkClock.getOption("DtFmt");
		newOp = "4";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("DtFmt=4")) {
				return false;
			}
		}
		oldOp = zkClock.getOption("AttState");
		newOp = "0";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("AttState=" + newOp)) {
				return false;
			}
		}
		// The device is then told to reload data and options; if either reload fails, the whole
		// upload counts as failed.
		if (!zkClock.refreshData()) {
			return false;
		}
		if (!zkClock.refreshOptions()) {
			return false;
		}
		return true;
	}

	// ******************************************************
	// Upload Employees
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected boolean uploadEmployees() throws Exception {
		// Reset before the attempt so that a failure or an exception leaves hasNewEmpInfo true.
		lastEmpsUploaded = -1;
		boolean bUpOK = _uploadEmployees();
		if (bUpOK) {
			// The stamp is taken after the upload finishes, and hasNewEmpInfo compares account
			// update times against it.
			lastEmpsUploaded = System.currentTimeMillis();
		}
		return bUpOK;
	}
	
	protected boolean uploadEmployee(String badgeId) throws Exception{
		// Passing a null user list turns off the unchanged-user check, so the record is always
		// sent; an unknown badge returns false without touching the device.
		Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId);
		if (a != null){
			return uploadEmployee(null, a, badgeId, hpMW.isDebug());
		}
		return false;
	}

	protected boolean uploadEmployee(List<UserRecord> allUsers, Account a, String badge, boolean bDebug) throws Exception{
		// ZKFingerPrints holds finger=hexTemplate pairs joined by &, the format backupUser writes,
		// for example 0=ABCD&6=EF01.
		String fps[] = MWUtils
				.splitString(a.getValue("ZKFingerPrints"), "&");
		int password = MWUtils.parseInt(a.getValue("ZKPassword"), -1);
		long cardNum = MWUtils.parseLong(a.getValue("ZKCardNum"), -1);
		// An account with no fingerprints and no positive password or card number is removed from
		// the device instead of uploaded, and the call counts as a success.
		if (fps.length == 0 && password <= 0 && cardNum <= 0) {
			zkClock.deleteUser(MWUtils.parseInt(badge, 0));
			return true;
		}
		String empName = a.getLastName();
		if (MWUtils.isBlank(empName)) {
			empName = "";
		}
		// The name sent is exactly 8 characters: invalid characters are stripped, then longer
		// names are cut and shorter ones padded with spaces, so Smith gets three trailing spaces
		// and Fitzgerald becomes Fitzgera.
		empName = MWUtils.removeInvalidChars(empName.trim());
		if (empName.length() > 8) {
			empName = empName.substring(0, 8);
		} else if (empName.length() < 8) {
			empName = MWUtils.rightPad(empName, 8, ' ');
		}
		UserRecord ur = new UserRecord();
		ur.setBadgeId(MWUtils.parseInt(badge, 0));
		ur.setName(empName);
		ur.setCardNum(cardNum);
		// The raw ZKPassword text is stored; the parsed value above is used only for the
		// empty-account test.
		ur.setPassword(a.getValue("ZKPassword"));
		int securityLevel = MWUtils.parseInt(a.getValue("ZKAuthority"), -1);
		// A missing or non-numeric ZKAuthority leaves the security level unset by this method.
		if (securityLevel != -1) {
			ur.setSecurityLevel(securityLevel);
		}
		boolean bFoundSameUser = false;
		// When the caller passes the device's user list, a user whose stored info already matches
		// is not sent again; fingerprints are still checked below.
		if (allUsers != null) {
			for (int i = 0; i < allUsers.size(); i++) {
				UserRecord oldUR = allUsers.get(i);
				if (oldUR.isSameInfo(ur)) {
					bFoundSameUser = true;
					break;
				}
			}
		}
		if (!bFoundSameUser) {
			if (bDebug) {
				log("Sending User: " + ur.toString());
			}
			boolean bOK = zkClock.updateUser(ur);
			if (!bOK) {
				if (bDebug) {
					log("Failed to updateUser: " + a.getId());
				}
				return false;
			}
			// A badge that parsed as 0 is logged even outside debug mode.
			if (ur.getBadgeId() == 0) {
				log("Failed to updateUser Badge=0): " + a.getId());
			} else if (bDebug) {
				log("Done updateUser: " + a.getId());
			}
		}
		boolean bOK = true;
		if (doesSupportFingerPrints()) {
			List<FingerPrint> fPrints = zkClock
					.getUserFingerPrints(ur.getBadgeId());
			for (int i = 0; i < fps.length; i++) {
				String fp[] = MWUtils.splitString(fps[i], "=");
				int fingerNum = MWUtils.parseInt(fp[0], 0);
				String template = fp[1];
				boolean bUpload = true;
				// A finger is skipped only when the device already holds that finger with an
				// identical hex template. Otherwise its old template is deleted and the new one
				// uploaded.
				for (int j = 0; fPrints != null && j < fPrints.size(); j++) {
					FingerPrint print = fPrints.get(j);
					if (print.getFinger() == fingerNum) {
						String devTemplate = MWUtils.getHexString(print
								.getTemplate());
						if (devTemplate.equals(template)) {
							bUpload = false;
						}
						break;
					}
				}
				if (bUpload) {
					zkClock.deleteUserTemplate(ur.getBadgeId(), fingerNum);
					bOK = zkClock.uploadUserFingerPrint(ur.getBadgeId(),
							fingerNum, MWUtils.getHexByteArray(template));
					if (!bOK) {
						if (bDebug) {
							log("Failed to uploadUserFingerPrint: "
									+ a.getId() + ", fingerNum " + fingerNum
									+ ", template " + template);
						}
						// The first failed fingerprint upload returns false, and later fingers are
						// not sent.
						return false;
					}
					if (bDebug) {
						log("Done uploadUserFingerPrint: " + a.getId()
								+ ", fingerNum " + fingerNum + ", template "
								+ template);
					}
				}
			}
		}
		return bOK;
	}
	
	/**
	 * Returns true in this class; getStatus, run, uploadEmployee and backupUser check it before
	 * any fingerprint work.
	 */
	public boolean doesSupportFingerPrints(){
		return true;
	}

	protected boolean _uploadEmployees() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		long aIds[] = getDevInfo().getAccounts();
		// No configured accounts counts as success and leaves the device's users untouched.
		if (aIds == null) {
			log("MW has no accounts configured to upload.");
			return true;
		}
		debug("Quering Users");
		List<UserRecord> allUsersOnZK = zkClock.queryUsers();
		List<UserRecord> usersToDeleteFromClock = new ArrayList<UserRecord>();
		// First pass: a device user is kept only if its badge equals a usable badge of some
		// configured account. A usable badge sits in a slot the device info enables, is an integer
		// and is below 65536. All other users are collected for deletion.
		if (allUsersOnZK != null) {
			debug("Device Has: " + allUsersOnZK.size() + " Users");
			for (int i = 0; i < allUsersOnZK.size(); i++) {
				UserRecord ur = allUsersOnZK.get(i);
				boolean bHasAccount = false;
				for (int j = 0; j < aIds.length; j++) {
					Account a = hpMW.getAccounts().getAccount(aIds[j]);
					if (a != null) {
						for (int iBadge = 0; iBadge < a.getBadgeCount(); iBadge++) {
							if (!devInfo.isUseBadge(iBadge)) {
								continue;
							}
							String sBadge = a.getBadgeId(iBadge);
							if (sBadge == null
									|| !MWUtils.isInteger(sBadge)) {
								continue;
							}
							int badgeId = MWUtils.parseInt(sBadge, -1);
							if (badgeId >= 65536){
								continue;
							}
							if (ur.getBadgeId() == badgeId) {
								bHasAccount = true;
								break;
							}
						}
						if (bHasAccount) {
							break;
						}
					} else {
						hpMW.needAccount(aIds[j]);
					}
				}
				if (!bHasAccount) {
					usersToDeleteFromClock.add(ur);
				}
			}
		} else {
			debug("Device Has: 0 Users");
		}
		// delete from clock
		for (int i = 0; i < usersToDeleteFromClock.size(); i++) {
			UserRecord ur = usersToDeleteFromClock.get(i);
			debug("Deleting User: " + ur.getBadgeId());
			if (zkClock.deleteUser(ur.getBadgeId())) {
				debug("Deleting User: " + ur.getBadgeId() + " OK");
			} else {
				debug("Deleting User: " + ur.getBadgeId() + " Retry");
			}
		}
		// now add new users to clock that are not on it already.
		boolean bDebug = hpMW.isDebug();
		// The user list is queried again after the deletions, so the unchanged-user check in
		// uploadEmployee sees the device's current state.
		List<UserRecord> allUsers = zkClock.queryUsers();
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				hpMW.needAccount(aIds[i]);
				if (bDebug) {
					log("Missing account: " + aIds[i]);
				}
			} else {
				// Badges are tried in order with the same filters as above. The loop breaks after
				// the first badge that uploads, so each account is sent under at most one badge,
				// and a failed badge falls through to the next.
				for (int iBadge = 0; iBadge < a.getBadgeCount(); iBadge++) {
					if (!devInfo.isUseBadge(iBadge)) {
						continue;
					}
					String sBadge = a.getBadgeId(iBadge);
					if (sBadge == null
							|| !MWUtils.isInteger(sBadge)) {
						continue;
					}
					int badgeId = MWUtils.parseInt(sBadge, -1);
					if (badgeId >= 65536){
						continue;
					}
					debug("Uploading User: " + sBadge);
					if (uploadEmployee(allUsers, a, sBadge, bDebug)) {
						debug("Uploading User: " + sBadge + " OK");
						try{
							// A half-second pause follows each successful upload.
							Thread.sleep(500);
						} catch (Exception e){}
						break;
					} else {
						debug("Uploading User: " + sBadge + " Retry");
					}
				}
			}
		}
		// Success is reported once both passes finish, whatever the per-user results, so
		// uploadEmployees stamps the time after any completed run.
		zkClock.refreshData();
		return true;
	}

	protected void doExtraUpload() throws Exception {
		// Uploads run only when the schedule allows. The result of _doExtraUpload becomes the new
		// bDoUpdate: a failure keeps it set so the work is retried on the next quiet pass, and
		// success clears it until the next scheduled time.
		checkIfCanUpdate();
		if (bDoUpdate) {
			boolean bSetDoUpdateTO = _doExtraUpload();
			setDoUpdate(bSetDoUpdateTO);
		}
	}

	// ******************************************************
	// Extra upload stuff when not punching.
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected boolean _doExtraUpload() throws Exception {
		// Settings and employees each get up to three attempts; the result is true if either ran
		// out of attempts.
		boolean bSetDoUpdateTO = false;
		if (hasNewSettings()) {
			log("Sending Settings To Device");
			boolean bOK = false;
			for (int i = 0; i < 3; i++) {
				if (uploadSettings()) {
					log("Sending Settings To Device: OK");
					bOK = true;
					break;
				}
				log("Sending Settings To Device: Try Again");
			}
			if (!bOK) {
				bSetDoUpdateTO = true;
			}
		}
		if (hasNewEmpInfo()) {
			boolean bOK = false;
			for (int i = 0; i < 3; i++) {
				// The account list is read again on each attempt, so a retry sees accounts
				// configured in between.
				long aIds[] = getDevInfo().getAccounts();
				log("Sending New Employees To Device: " + (aIds == null ? 0 : aIds.length));
				if (uploadEmployees()) {
					log("Sending New Employees To Device: OK");
					bOK = true;
					break;
				}
				log("Sending New Employees To Device: Try Again");
			}
			if (!bOK) {
				bSetDoUpdateTO = true;
			}
			return bSetDoUpdateTO;
		}
		return bSetDoUpdateTO;
	}
	
	protected UserRecord getUserRecord(int badgeId, List<UserRecord> allUsers){
		// Linear search that returns the first record with the badge, or null for a null list or
		// no match.
		if (allUsers == null) return null;
		for (int i = 0; i < allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			if (ur.getBadgeId() == badgeId) {
				return ur;
			}
		}
		return null;
	}
	
	public void backupAllUsers(){
		// Logs all device users as a table of fixed-width columns with the password masked. Each
		// user is then sent to the middleware through backupUser with operation 0, with half a
		// second between users.
		List<UserRecord> allUsers = zkClock.queryUsers();
		if (allUsers == null) return;
		StringBuffer sb = new StringBuffer();
		sb.append("Users: \n");
		for (int i = 0; i < allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			// Badge 42 is shown as 0000000042; card numbers are padded the same way.
			sb.append(MWUtils.padLeft(ur.getBadgeId() + "", 10, '0'));
			sb.append('|').append(MWUtils.rightPad(ur.getName(), 10, ' '));
			sb.append('|').append("*****");
			sb.append('|').append(ur.getSecurityLevel());
			sb.append('|').append(MWUtils.padLeft(ur.getCardNum() + "", 10, '0'));
			sb.append('\n');
		}
		debug(sb.toString());
		for (int i = 0; i < allUsers.size(); i++){
			UserRecord ur = allUsers.get(i);
			backupUser(allUsers, ur.getBadgeId(), 0);
			try{
				Thread.sleep(500);
			} catch (Exception e){}
		}
	}
	
	public void backupUser(List<UserRecord> allUsers, int badgeId, int operation){
		// Sends a ZK_HERE_IS_ACCOUNT_INFO message with the device's data for one badge and copies
		// the card number, password and authority into the matching account file. A badge missing
		// from the list is ignored.
		if (allUsers == null) return;
		UserRecord ur = getUserRecord(badgeId, allUsers);
		if (ur != null) {
			Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
			m.addValue("BadgeId", badgeId + "");
			m.addValue("Authority", ur.getSecurityLevel() + "");
			m.addValue("Password", ur.getPassword());
			m.addValue("Op", operation + "");
			m.addValue("CardNum", ur.getCardNum() + "");
			Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId + "");
			if (a != null){
				a.addValue("ZKCardNum", ur.getCardNum() + "");
				a.addValue("ZKPassword", ur.getPassword() + "");
				a.addValue("ZKAuthority", ur.getSecurityLevel() + "");
				a.saveToFile();
			}
			if (doesSupportFingerPrints()){
				List<FingerPrint> fp = zkClock.getUserFingerPrints(badgeId);
				StringBuffer sb = new StringBuffer();
				// Fingerprints are joined as finger=hex pairs separated by &, the format
				// uploadEmployee reads from ZKFingerPrints; FingerPrints is added only when at
				// least one print exists.
				for (int j = 0; fp != null && j < fp.size(); j++){
					FingerPrint print = fp.get(j);
					if (sb.length() > 0){
						sb.append('&');
					}
					sb.append(print.getFinger()).append('=');
					sb.append(MWUtils.getHexString(print.getTemplate()));
				}
				if (sb.length() > 0){
					m.addValue("FingerPrints", sb.toString());
				}
			}
			// The password is masked in the log line, while the message itself carries it.
			log("Backup User: BadgeId=" + m.getValue("BadgeId") + ", Authority=" + m.getValue("Authority") + ", Password=*****" + ", Op=" + m.getValue("Op") + ", CardNum=" + m.getValue("CardNum"));
			hpMW.sendMessage(m);
		}
	}
	
	public int processSuperLogs(List<OpRecord> allOps){
		// Backs up the user named in each operation record whose code is 6, 7 or 30, passing the
		// code as the operation. The user list is fetched at most once, and only when such a
		// record occurs. The count covers all records, handled or not, and run clears them all.
		if (allOps == null) return 0;
		List<UserRecord> allUsers = null;
		int numOps = allOps.size();
		for (int i = 0; i < numOps; i++) {
			OpRecord op = allOps.get(i);
			int iOp = op.getOp();
			if (iOp == 6 || iOp == 6 || iOp == 7 || iOp == 30){
				if (allUsers == null){
					allUsers = zkClock.queryUsers();
				}
				backupUser(allUsers, op.getU1(), op.getOp());
			}
		}
		return numOps;
	}
	
	// ******************************************************
	// Process
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	public int processTransactions(List<Punch> allPunches) {
		if (allPunches == null) {
			return 0;
		}
		MWDeviceInfo devInfo = getDevInfo();
		int numRecords = allPunches.size();
		for (int i = 0; i < numRecords; i++) {
			Punch punch = allPunches.get(i);
			String badgeId = punch.getBadgeId() + "";
			String timeStamp = punch.getTime();
			String msgType = "DATA";
			Message m = new Message(hpMW, msgType);
			// InOutType defaults to 0. With prompting on, device state 0 maps to 1 and state 1
			// maps to 2; any other state stays 0.
			String inOutType = "0";
			if (devInfo.getValue("ZK_PROMPT_IN_OUT", false)) {
				if (punch.getInOut() == 0) {
					inOutType = "1";
				} else if (punch.getInOut() == 1) {
					inOutType = "2";
				}
			}
			// With work codes enabled, a positive code overrides the type with 3 and is sent under
			// a key built from ZK_CC_TYPE, for example Code1=12 for the default type and work code
			// 12.
			if (devInfo.getValue("ZK_CC_ENABLED", false)) {
				if (punch.getWorkCode() > 0) {
					inOutType = "3";
					m.addValue("Code" + devInfo.getValue("ZK_CC_TYPE", 1), punch.getWorkCode() + "");
				}
			}
			m.addValue("TZ", myTZ);
			m.addValue("DevID", zkClock.ip);
			m.addValue("DevType", devInfo.getType() + "");
			m.addValue("TerminalId", devInfo.getId() + "");
			m.addValue("PunchTime", timeStamp);
			m.addValue("BadgeId", badgeId);
			m.addValue("InOutType", inOutType);
			hpMW.sendMessage(m);
		}
		// Every punch is sent, so the count equals the list size; run clears the device log when
		// it is positive.
		return numRecords;
	}

	// ******************************************************
	// Clock Loop
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	@Override
	public void run() {
		log("Starting Service");
		MWDeviceInfo devInfo = getDevInfo();
		// ZK_CHECK_INTERVAL is in seconds, so the default of 1 gives a 1000 ms pause between quiet
		// passes.
		long checkInterval = devInfo.getValue("ZK_CHECK_INTERVAL", 1) * 1000;
		long lastUpdateOfTime = -1;
		long lastUpdateOfDevInfo = -1;
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			error("", e);
		}
		debug("Setting Update Interval To: "
				+ devInfo.getValue("ZK_CHECK_INTERVAL", 1));
		int numBadSessions = 0;
		while (isRunning() && !myThread.isInterrupted()) {
			try {
				boolean bHadMessage = false;
				zkClock.getTime();
				boolean bSessionOk = zkClock.getSession();
				debug("SessionOK: " + (bSessionOk ? "Yes" : "No"));
				if (bSessionOk) {
					numBadSessions = 0;
				} else {
					// The connection is rebuilt after more than five failed sessions in a row,
					// that is on the sixth, and the count starts over.
					numBadSessions++;
					if (numBadSessions > 5){
						debug("Restarting Connection");
						zkClock.connect();
						numBadSessions = 0;
					}
				}
				if (bSessionOk) {
					int[] counters = zkClock.getDeviceCounters();
					if (counters != null) {
						debug("# Of Punches: "
								+ counters[ZKPunch.DEVICE_COUNTER_PUNCHES]);
						debug("# Of Employees: "
								+ counters[ZKPunch.DEVICE_COUNTER_USERS]);
						if (doesSupportFingerPrints()){
							debug("# Of Finger Prints: "
									+ counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS]);
						}
						debug("# Of Attention Logs: "
								+ counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG]);
						debug("Max # Of Employees: "
								+ counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER]);
						debug("Max # Of Punches: "
								+ counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG]);
					}
					getDevInfo().setLastTimeConnectedToTerminal(
							System.currentTimeMillis());
					// Punches take priority; operation records are read only on a pass where the
					// punch counter is zero. Records are cleared from the device only after they
					// were processed.
					if (counters != null
							&& counters[ZKPunch.DEVICE_COUNTER_PUNCHES] > 0) {
						List<Punch> allPunches = zkClock.queryAttentionLogs(false, true);
						int numTrans = processTransactions(allPunches);
						if (numTrans > 0) {
							zkClock.clearAttentionLogs(allPunches);
						}
						bHadMessage = numTrans > 0;
					}
					else if (counters != null
							&& counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] > 0) {
						List<OpRecord> allSuperLogs = zkClock.queryOps(false);
						int numSuperLogs = processSuperLogs(allSuperLogs);
						if (numSuperLogs > 0) {
							zkClock.clearOps(allSuperLogs);
						}
						bHadMessage = numSuperLogs > 0;
					}
					// A pass that moved records skips uploads, time sync, backup and the sleep, so
					// the next pass starts at once and a backlog drains without waiting.
					if (isRunning() && !bHadMessage) {
						debug("Do Extra Upload");
						doExtraUpload();
					}
					// 5 minutes
					if (isRunning() && !bHadMessage
							&& System.currentTimeMillis() - lastUpdateOfTime > 300000) {
						// lastUpdateOfTime starts at -1, so the first quiet pass always syncs the
						// clock.
						zkClock.hereIsTime(myTZ);
						lastUpdateOfTime = System.currentTimeMillis();
					}
					if (isRunning() && !bHadMessage){
						TimeZone tz = TimeZone.getTimeZone(myTZ);
						Calendar c = Calendar.getInstance(tz);
						// 20 h 
						if (c.get(Calendar.HOUR_OF_DAY) >= 0 && c.get(Calendar.HOUR_OF_DAY) <= 4 && System.currentTimeMillis() - lastUpdateOfDevInfo > 72000000){
							// The status log and user backup run on a quiet pass between 00:00 and
							// 04:59 in the device's zone, at most once per 72,000,000 ms (20
							// hours), so they fire only once in each night's window.
							lastUpdateOfDevInfo = System.currentTimeMillis();
							getStatus();
							backupAllUsers();
						}
					}
					if (isRunning() && !bHadMessage){
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} else {
					// Without a session the device is told to enable itself, and the loop waits 15
					// seconds before the next try.
					zkClock.enableDevice();
					Thread.sleep(15000);
				}
			} catch (IOException e) {
				// Read errors and other errors are logged and followed by one normal interval, so
				// the loop keeps going.
				error("Could not read ZK ", e);
				try {
					if (isRunning()) {
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} catch (Exception e1) {
				}
			} catch (Exception e) {
				error("General ZK Read error ", e);
				try {
					if (isRunning()) {
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} catch (Exception e1) {
				}
			}
		}
		log("Service Stopped");
		// bServiceStoped is set last, after the disconnect, and stopRunning waits for it.
		zkClock.disconnect();
		bServiceStoped = true;
	}

	/**
	 * volatile so the loop thread sees the write made by stopRunning on another thread.
	 */
	protected volatile boolean bRunning = true;
	protected volatile boolean bServiceStoped = false;

	public boolean isRunning() {
		return bRunning;
	}

	protected Object LOCK = new Object();

	@Override
	public void stopRunning() {
		log("Stopping Service");
		// Clearing the flag ends the loop, and the interrupt wakes the thread if it is sleeping.
		bRunning = false;
		zkClock.disconnect();
		if (myThread != null) {
			myThread.interrupt();
		}
		// Checks every 100 ms for the loop to finish and gives up after 1000 checks, about 100
		// seconds; it then returns without the final disconnect.
		int realityCheck = 0;
		while (!bServiceStoped) {
			synchronized (LOCK) {
				LOCK.notify();
			}
			if (!bServiceStoped) {
				realityCheck++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					error("", e);
				}
			}
			if (realityCheck == 1000) {
				error("Could not stop");
				return;
			}
		}
		zkClock.disconnect();
	}

	// ******************************************************
	// Dialer
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected boolean bDoUpdate = false;

	protected synchronized void setDoUpdate(boolean b) {
		bDoUpdate = b;
	}

	/**
	 * Mark for scheduled times: a time at or before it has already fired. It starts at
	 * construction, so times earlier that day do not fire on startup.
	 */
	protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();

	public void checkIfCanUpdate() {
		MWDeviceInfo devInfo = getDevInfo();
		String dt = devInfo.getValue("ZK_UPDATE_TIMES", "");
		// With no schedule configured, uploads are allowed on every call.
		if (MWUtils.isBlank(dt)) {
			setDoUpdate(true);
			return;
		}
		// round off to a minute
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		Calendar c = Calendar.getInstance(tz);
		long now = c.getTimeInMillis();
		// For example 02:31:45 becomes 02:31:00.
		now -= now % 60000;
		// so already doing an update, reset clock for other checks.
		if (bDoUpdate) {
			checkIfCanUpdate_lastTime = now;
			return;
		}
		String[] dialTimes = MWUtils.splitString(dt, ",;| ");
		// A schedule made only of separators falls back to a single time of 01:01.
		if (dialTimes.length == 0) {
			dialTimes = new String[] { "01:01" };
		}
		for (int i = 0; i < dialTimes.length; i++) {
			// Each entry becomes milliseconds into the day and is set on today's date in the
			// device zone; 9,000,000 ms gives hour 2 and minute 30.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / (60 * 60 * 1000));
			c.set(Calendar.MINUTE, (timeOfDayMS % (60 * 60 * 1000)) / (60 * 1000));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// A time fires when it is after the mark and not after now, and moving the mark to it
			// stops it from firing again. With a schedule of 02:30 and a mark of 02:00, a call at
			// 02:31 fires and sets the mark to 02:30, while a call at 02:32 does not fire.
			if (c.getTimeInMillis() > checkIfCanUpdate_lastTime
					&& c.getTimeInMillis() <= now) {
				checkIfCanUpdate_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}
	}
}
