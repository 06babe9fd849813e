/*
 * Drives one time clock through a ZKPunch client on a dedicated polling thread: init checks the
 * time zone, builds the client from the device info and starts run. Each pass of run checks the
 * session, drains either operation logs or punches from the device into middleware messages and
 * clears what it sent. Only when nothing was drained does it push changed settings and employee
 * records, correct the device clock every five minutes and, in the early-morning hours, log status
 * and back up users. sendMessage runs one-off commands against the same client apart from that
 * loop. The upload bookkeeping (lastSentSettings, lastEmpsUploaded, bDoUpdate) is shared by these
 * paths, and stopRunning ends the loop by clearing bRunning and then waiting for bServiceStoped.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
 * One instance serves one device, and its polling thread is named after that device's id.
 */
public class ZKV2 implements Runnable, MWDevice {
	protected Thread myThread;
	/**
	 * The configuration passed to init, kept as the id to look up fresh info and as the fallback
	 * when the lookup fails.
	 */
	protected MWDeviceInfo cached_devInfo;

	/**
	 * Re-reads the device info from the middleware on every call, so edited settings take effect
	 * without a restart. It relies on init having set cached_devInfo and hpMW.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Time zone id used for the validity check in init, for clock sync, for the nightly status
	 * window, for update times and on every punch message.
	 */
	protected String myTZ = "ZZZ";
	protected ZKPunch zkClock;

	/**
	 * Returns false without creating the client or starting the thread when the zone id is not
	 * recognised.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for unknown ids, so a result of GMT for an id not
		// written as GMT means the id was invalid. For example, "Europe/Pariss" resolves to GMT
		// and is rejected, while "GMT" passes.
		if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		// Ports default to 4370 remote and 4371 local when the device info lacks them.
		zkClock = new ZKPunch(hpMW, _devInfo.getValue("ZK_IP", ""), _devInfo.getValue("ZK_PORT_REMOTE", 4370), _devInfo.getValue("ZK_PORT_LOCAL", 4371));
		// The log lines use an empty-string default, so an unset port shows blank rather than the
		// numeric default used by the client.
		log("IP: " + _devInfo.getValue("ZK_IP", ""));
		log("PORT_REMOTE: " + _devInfo.getValue("ZK_PORT_REMOTE", ""));
		log("PORT_LOCAL: " + _devInfo.getValue("ZK_PORT_LOCAL", ""));
		// The thread starts last, so every field run reads has already been assigned.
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
		mwLog.log("ZK-" + getDevInfo().getName(), msg);
	}

	public void error(String msg) {
		mwLog.error("ZK-" + getDevInfo().getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("ZK-" + getDevInfo().getName(), msg, e);
	}

	/**
	 * Summary from getDevSettings recorded after the last fully successful settings upload. Null
	 * means nothing is confirmed, so hasNewSettings reports true.
	 */
	String lastSentSettings = null;

	protected boolean hasNewSettings() {
		// Only the voice flag and the fixed date format go into the compared string. Other
		// options, such as the in/out prompt, do not by themselves make settings count as new.
		if (MWUtils.equals(getDevSettings(), lastSentSettings))
			return false;
		else
			return true;
	}

	/**
	 * Wall-clock milliseconds of the last fully successful employee upload. The value -1 makes the
	 * next hasNewEmpInfo return true.
	 */
	protected long lastEmpsUploaded = -1;

	/**
	 * Reports true when no upload has succeeded yet, or when any assigned account was updated
	 * after the last upload. For example, an upload at 1000 and an account stamp of 1500 give
	 * true. Accounts not yet loaded are requested and skipped.
	 */
	protected boolean hasNewEmpInfo() {
		if (lastEmpsUploaded == -1)
			return true;
		long[] aIds = getDevInfo().getAccounts();
		// A device with no assigned accounts never asks for an employee upload here, unless none
		// has succeeded yet.
		if (aIds == null)
			return false;
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				hpMW.needAccount(aIds[i]);
			} else
			if (a.getLastUpdated() > lastEmpsUploaded) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs a host command and returns its standard output with each line '\n'-terminated. Only
	 * standard output is read. On an exception the error is logged and whatever was read so far is
	 * returned.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
			while((l = r.readLine()) != null) {
				outputSB.append(l).append('\n');
			}
		} catch(Exception e) {
			error("", e);
		} finally {
			// Closing every stream and destroying the process in finally keeps a ping or tracert
			// child from lingering, whether reading ended normally or threw.
			try { if (r != null) r.close(); } catch (IOException e) {}
			if (p != null) {
				try { p.getErrorStream().close(); } catch (IOException e) {}
				try { p.getOutputStream().close(); } catch (IOException e) {}
				p.destroy();
			}
		}

		return outputSB.toString();
	}

	/**
	 * Deletes each user the device reports, one call per user. A null list, meaning the read
	 * failed, leaves the device untouched.
	 */
	protected void deleteUsers() throws Exception {
		List<UserRecord> allUsers = zkClock.queryUsers();
		if (allUsers == null)
			return;
		for(int i=0; i<allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			zkClock.deleteUser(ur.getIdOnDevice());
		}
	}

	/**
	 * Collects label/value rows from device queries, logs them as one block and returns them to
	 * GET_STATUS callers and to the nightly refresh in run.
	 */
	protected List<String[]> getStatus() throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		ret.add(new String[] {"Version", zkClock.getVersion()});
		ret.add(new String[] {"Device Time", zkClock.getTime()});
		ret.add(new String[] {"Serial #", zkClock.getOption("~SerialNumber")});
		ret.add(new String[] {"Voice Enabled", zkClock.getOption("VoiceOn")});
		ret.add(new String[] {"Prompt In/Out Enabled", zkClock.getOption("~MustChoiceInOut")});
		ret.add(new String[] {"Change CC Enabled", zkClock.getOption("WorkCode")});
		// An IdleMinute of 0, or a value that does not parse, is shown as "Never".
		int idleTime = MWUtils.parseInt(zkClock.getOption("IdleMinute"), 0);
		ret.add(new String[] {"Idle In", (idleTime == 0 ? "Never" : idleTime + "")});
		int[] counters = zkClock.getDeviceCounters();
		// Counter rows are added only when the counter read succeeded. Finger-print rows also
		// depend on doesSupportFingerPrints.
		if (counters != null) {
			ret.add(new String[] {"# Of Punches", "" + counters[ZKPunch.DEVICE_COUNTER_PUNCHES]});
			ret.add(new String[] {"# Of Employees", "" + counters[ZKPunch.DEVICE_COUNTER_USERS]});
			if (doesSupportFingerPrints())
				ret.add(new String[] {"# Of Finger Prints", "" + counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS]});
			ret.add(new String[] {"# Of Attention Logs", "" + counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG]});
			ret.add(new String[] {"Max # Of Employees", "" + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER]});
			ret.add(new String[] {"Max # Of Punches", "" + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG]});
			if (doesSupportFingerPrints())
				ret.add(new String[] {"Max # Of Finger Prints", "" + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_FINGER_PRINT]});
			ret.add(new String[] {"# Of Admins", "" + counters[ZKPunch.DEVICE_COUNTER_NUMBER_OF_ADMINS]});
			ret.add(new String[] {"# Of Password", "" + counters[ZKPunch.DEVICE_COUNTER_NUMBER_OF_PASSWORD]});
		}

		StringBuffer sb = new StringBuffer(200);
		sb.append("\nZK Status (" + getDevInfo().getName() + ")\n");
		for(int i=0; i<ret.size(); i++) {
			String[] s = ret.get(i);
			sb.append(s[0]).append(": ").append(s[1]).append('\n');
		}
		log(sb.toString());

		return ret;
	}

	protected boolean bREPROGRAMMING = false;

	/**
	 * Dispatches one command by name. QUERY_USERS returns the user list, GET_STATUS returns the
	 * status rows, and every other case returns null. An unknown name does nothing but is still
	 * logged as sent. Any exception is logged and yields null.
	 */
	public Object sendMessage(String messageType, String data) {
		MWDeviceInfo devInfo = getDevInfo();
		Object objToRet = null;

		log("Sending ZK Message: " + messageType);
		try {
			// getSession runs before every command, but its result is not checked, so the command
			// is attempted either way.
			zkClock.getSession();
			if ("SYNC_TIME".equals(messageType)) {
				zkClock.hereIsTime(myTZ);
			} else
			if ("PING".equals(messageType)) {
				// PING and TRACERT run as host commands through doCMD rather than over the device
				// protocol, and only their output is logged.
				String s = "ping " + devInfo.getValue("ZK_IP", "");
				log(s);
				log(doCMD(s));
			} else
			if ("TRACERT".equals(messageType)) {
				String s = "tracert " + devInfo.getValue("ZK_IP", "");
				log(s);
				log(doCMD(s));
			} else
			if ("QUERY_USERS".equals(messageType)) {
				objToRet = zkClock.queryUsers();
			} else
			if ("BACKUP_USERS".equals(messageType)) {
				backupAllUsers();
			} else
			if ("QUERY_OPS".equals(messageType)) {
				zkClock.queryOps();
			} else
			if ("DELETE_USER".equals(messageType)) {
				// When the badge is not on the device, getIdOnDevice yields -1 and that value is
				// passed to deleteUser.
				zkClock.deleteUser(getIdOnDevice(zkClock.queryUsers(), null, data));
			} else
			if ("CLEAR_ALL_USERS".equals(messageType)) {
				deleteUsers();
			} else
			if ("QUERY_PUNCHES".equals(messageType)) {
				// Punches read here are neither forwarded nor cleared; only run does that.
				zkClock.queryAttentionLogs(true);
			} else
			if ("GET_STATUS".equals(messageType)) {
				objToRet = getStatus();
			} else
			if ("RESTART".equals(messageType)) {
				zkClock.restartDevice();
			} else
			if ("CANCEL_CAPTURE".equals(messageType)) {
				zkClock.cancelCapture();
			} else
			if ("REFRESH_DATA".equals(messageType)) {
				zkClock.refreshOptions();
				zkClock.refreshData();
			} else
			if ("UPLOAD_SETTINGS".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadSettings();
				bREPROGRAMMING = false;
			} else
			if ("UPLOAD_EMPLOYEES".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadEmployees();
				bREPROGRAMMING = false;
			} else
			if ("UPLOAD_EMPLOYEE".equals(messageType)) {
				bREPROGRAMMING = true;
				uploadEmployee(data);
				bREPROGRAMMING = false;
			} else
			// data is the badge ID
			if ("REMOVE_FINGERS".equals(messageType)) {
				// Removes the whole user record from the device. It then blanks the templates
				// stored on the local account, so later uploads have none to send for that badge.
				zkClock.deleteUser(getIdOnDevice(zkClock.queryUsers(), null, data));
				Account a = hpMW.getAccounts().findAccountByBadgeId(data);
				if (a != null) {
					a.addValue("ZKFingerPrints", "");
					a.saveToFile();
					log("Removed Fingers From MW: " + a.getValue("ZKFingerPrints"));
				}
			}
			log("ZK Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}

		return objToRet;
	}


	/**
	 * Serves only change detection and is never sent to the device. With voice on, for example, it
	 * yields "VoiceOn=1&DateFmt=4".
	 */
	protected String getDevSettings() {
		MWDeviceInfo devInfo = getDevInfo();
		StringBuffer sb = new StringBuffer();
		sb.append("VoiceOn=").append(devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0);
		sb.append("&DateFmt=4");
		return sb.toString();
	}

	/**
	 * The snapshot is cleared before the attempt, so a failed or throwing upload leaves settings
	 * marked as new and they are retried later.
	 */
	protected boolean uploadSettings() throws Exception {
		lastSentSettings = null;
		boolean bUpOK = _uploadSettings();
		if (bUpOK) lastSentSettings = getDevSettings();
		return bUpOK;
	}

	/**
	 * Derives the file from the class loader's resource URL: two levels up from HandPunchMW.class,
	 * then into "resources". For example, .../app/classes/HandPunchMW.class gives
	 * .../app/resources/ZKLanguage.txt.
	 */
	public File getLanguage() {
		URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
		File f = new File(u.getPath());
		File rootDir = new File(f.getParentFile().getParentFile(), "resources");
		return new File(rootDir, "ZKLanguage.txt");
	}

	protected String lastLanguageDigest = "";

	/**
	 * Reads each option from the device and writes it only when it differs, so a device that
	 * already matches gets no writes. The first rejected write returns false, and the options
	 * after it are not tried.
	 */
	protected boolean _uploadSettings() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		String oldOp = zkClock.getOption("VoiceOn");
		String newOp = (devInfo.getValue("ZK_VOICE_ON", true) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("VoiceOn=" + newOp))
				return false;
		}

		oldOp = zkClock.getOption("~ShowState");
		// ~ShowState, ShowCheckIn and ~MustChoiceInOut all follow the single ZK_PROMPT_IN_OUT
		// setting.
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~ShowState=" + newOp))
				return false;
		}

		oldOp = zkClock.getOption("ShowCheckIn");
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("ShowCheckIn=" + newOp))
				return false;
		}

		oldOp = zkClock.getOption("~MustChoiceInOut");
		newOp = (devInfo.getValue("ZK_PROMPT_IN_OUT", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~MustChoiceInOut=" + newOp))
				return false;
		}

		oldOp = zkClock.getOption("WorkCode");
		newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("WorkCode=" + newOp))
				return false;
		}

		oldOp = zkClock.getOption("~WCFO");
		newOp = (devInfo.getValue("ZK_CC_ENABLED", false) ? 1 : 0) + "";
		if (!MWUtils.equals(oldOp, newOp)) {
			// The result of this write is ignored, so a rejection here does not fail the upload.
			zkClock.setOption("~WCFO=" + newOp);
		}

		oldOp = zkClock.getOption("~ExtendFmt");
		// ~ExtendFmt, DtFmt and AttState are forced to fixed values, whatever the device info
		// says.
		newOp = "1";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("~ExtendFmt=1"))
				return false;
		}

		oldOp = zkClock.getOption("DtFmt");
		newOp = "4";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("DtFmt=4"))
				return false;
		}

		oldOp = zkClock.getOption("AttState");
		newOp = "0";
		if (!MWUtils.equals(oldOp, newOp)) {
			if (!zkClock.setOption("AttState=" + newOp))
				return false;
		}

		// After the writes, refreshData and then refreshOptions must both succeed. Otherwise the
		// whole upload reports false and the caller retries it.
		if (!zkClock.refreshData()) {
			return false;
		}
		if (!zkClock.refreshOptions()) {
			return false;
		}
		return true;
	}

	/**
	 * Same pattern as uploadSettings: -1 during the attempt, and the completion time only on
	 * success.
	 */
	protected boolean uploadEmployees() throws Exception {
		lastEmpsUploaded = -1;
		boolean bUpOK = _uploadEmployees();
		if (bUpOK) lastEmpsUploaded = System.currentTimeMillis();
		return bUpOK;
	}

	/**
	 * Single-badge path used by UPLOAD_EMPLOYEE. Returns false when no account holds the badge or
	 * when the device user list cannot be read.
	 */
	protected boolean uploadEmployee(String badgeId) throws Exception {
		Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId);
		if (a != null) {
			// Collect the ids already in use on the device
			List<UserRecord> allUsersOnZK = zkClock.queryUsers();
			if (allUsersOnZK == null) {
				error("Could Not Read Users From Device: Cancel Upload");
				return false;
			}
			// Device ids already taken are gathered, so a new user gets a free slot.
			Set<Integer> idsOnDevice = new HashSet();
			for(int i=0; i<allUsersOnZK.size(); i++) {
				UserRecord oldUR = allUsersOnZK.get(i);
				idsOnDevice.add(new Integer(oldUR.getIdOnDevice()));
			}
			return uploadEmployee(allUsersOnZK, idsOnDevice, a, badgeId, hpMW.isDebug());
		}
		return false;
	}

	/**
	 * Linear search by badge string that returns the first matching device id, or -1 when none
	 * matches. The account argument is not consulted.
	 */
	protected int getIdOnDevice(List<UserRecord> allUsers, Account a, String badgeId) {
		for (int i = 0; i < allUsers.size(); i++) {
			UserRecord oldUR = allUsers.get(i);
			if (badgeId.equals(oldUR.getBadgeId())) {
				return oldUR.getIdOnDevice();
			}
		}
		return -1;
	}

	/**
	 * Returns the lowest unused id from 1 to 9999, for example 3 for {1, 2, 4}, or -1 when all are
	 * taken.
	 */
	protected int getAvailableIdOnDevice(Set<Integer> idsOnDevice) {
		for (int i = 1; i < 10000; i++) {
			if (!idsOnDevice.contains(new Integer(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Pushes one account under one badge and returns false at the first device rejection. It adds
	 * the chosen id to idsOnDevice, so later calls in the same batch will not reuse it.
	 */
	protected boolean uploadEmployee(List<UserRecord> allUsers, Set<Integer> idsOnDevice, Account a, String badge, boolean bDebug) throws Exception {
		// The stored format is "finger=hextemplate" entries joined by '&', as backupUser writes
		// them, for example "0=AB12&6=CD34".
		String[] fps = MWUtils.splitString(a.getValue("ZKFingerPrints"), "&");
		// A password or card number that is zero, negative or unparseable counts as absent.
		int password = MWUtils.parseInt(a.getValue("ZKPassword"), -1);
		long cardNum = MWUtils.parseLong(a.getValue("ZKCardNum"), -1);

		// Nothing to identify the user with: remove from device
		if (fps.length == 0 && password <= 0 && cardNum <= 0) {
			// An account with no finger prints, password or card is removed from the device rather
			// than uploaded.
			zkClock.deleteUser(getIdOnDevice(allUsers, a, badge));
			return true;
		}

		String empName = a.getLastName();
		if (MWUtils.isBlank(empName))
			empName = "";
		// A blank last name becomes empty. Invalid characters are stripped, then the name is cut
		// or space-padded to exactly 8, so "Montgomery" becomes "Montgome" and "Li" gets six
		// trailing spaces.
		empName = MWUtils.removeInvalidChars(empName.trim());

		// Name is always exactly 8 characters
		if (empName.length() > 8)
			empName = empName.substring(0, 8);
		else
		if (empName.length() < 8)
			empName = MWUtils.rightPad(empName, 8, ' ');

		UserRecord ur = new UserRecord();
		// The device id already holding this badge is reused so the record is updated in place.
		// Otherwise the lowest free id is taken.
		int idOnDevice = getIdOnDevice(allUsers, a, badge);
		if (idOnDevice == -1)
			idOnDevice = getAvailableIdOnDevice(idsOnDevice);
		idsOnDevice.add(new Integer(idOnDevice));
		ur.setIdOnDevice(idOnDevice);
		ur.setBadgeId(badge);
		ur.setName(empName);
		ur.setCardNum(cardNum);
		// The password is set from the raw stored string, not from the parsed number used in the
		// check above.
		ur.setPassword(a.getValue("ZKPassword"));
		// The security level is set only when ZKAuthority parses. Otherwise UserRecord keeps its
		// own default.
		int securityLevel = MWUtils.parseInt(a.getValue("ZKAuthority"), -1);
		if (securityLevel != -1)
			ur.setSecurityLevel(securityLevel);

		boolean bFoundSameUser = false;
		// When the device already holds a record with the same info, the write is skipped.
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
			if (bDebug) log("Sending User: " + ur.toString());
			boolean bOK = zkClock.updateUser(ur);
			if (!bOK) {
				if (bDebug) log("Failed to updateUser: " + a.getId());
				return false;
			}
			// An id of 0 or less, such as -1 when no slot was free, is logged even outside debug
			// mode.
			if (ur.getIdOnDevice() <= 0)
				log("Failed to updateUser Badge<=0): " + a.getId());
			else
			if (bDebug) log("Done updateUser: " + a.getId());
		}

		boolean bOK = true;
		// The finger-print pass runs even when the record write was skipped, so templates are
		// still synced.
		if (doesSupportFingerPrints()) {
			List<FingerPrint> fPrints = zkClock.getUserFingerPrints(ur.getIdOnDevice());
			for(int i=0; i<fps.length; i++) {
				String[] fp = MWUtils.splitString(fps[i], "=");
				int fingerNum = MWUtils.parseInt(fp[0], 0);
				// Each entry must contain '=', otherwise fp[1] throws and the upload ends with the
				// exception.
				String template = fp[1];

				boolean bUpload = true;
				// Compares against the first device print with the same finger number. A finger
				// absent from the device, or one whose hex template differs, is uploaded.
				for(int j=0; j<(fPrints == null ? 0 : fPrints.size());j++) {
					FingerPrint print = fPrints.get(j);
					if (print.getFinger() == fingerNum) {
						String devTemplate = MWUtils.getHexString(print.getTemplate());
						if (devTemplate.equals(template)) {
							bUpload = false;
						}
						break;
					}
				}
				if (bUpload) {
					// The old template for that finger is deleted before the new one is written.
					zkClock.deleteUserTemplate(ur.getIdOnDevice(), fingerNum);
					bOK = zkClock.uploadUserFingerPrint(ur.getIdOnDevice(), fingerNum, MWUtils.getHexByteArray(template));
					if (!bOK) {
						if (bDebug) log("Failed to uploadUserFingerPrint: " + a.getId() + ", fingerNum " + fingerNum + ", template " + template);
						return false;
					}
					if (bDebug) log("Done uploadUserFingerPrint: " + a.getId() + ", fingerNum " + fingerNum + ", template " + template);
				}
			}
		}

		// Fingers on the device that the account does not list are left in place.
		return bOK;
	}

	/**
	 * Returns true in this class. It gates the finger-print counters, template uploads and
	 * template backups.
	 */
	public boolean doesSupportFingerPrints() {
		return true;
	}

	/**
	 * Runs in two phases. First it deletes device users whose badge matches no enabled badge of
	 * any assigned account. Then it uploads each assigned account. It returns true when no
	 * accounts are assigned, and true once the loop finishes whatever the individual uploads
	 * returned.
	 */
	protected boolean _uploadEmployees() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		long[] aIds = getDevInfo().getAccounts();
		if (aIds == null) {
			log("MW has no accounts configured to upload.");
			return true;
		}

		debug("Quering Users");
		List<UserRecord> allUsersOnZK = zkClock.queryUsers();
		if (allUsersOnZK == null) {
			error("Could Not Read Users From Device: Cancel Upload");
			return false;
		}

		List<UserRecord> usersToDeleteFromClock = new ArrayList<UserRecord>();
		debug("Device Has: " + allUsersOnZK.size() + " Users");
		for (int i = 0; i < allUsersOnZK.size(); i++) {
			UserRecord ur = allUsersOnZK.get(i);
			// Make sure assigned to current dev
			boolean bHasAccount = false;
			// An account not loaded yet is requested but cannot protect a device user, so that
			// user is deleted in this pass unless another account matches.
			for (int j = 0; j < aIds.length; j++) {
				Account a = hpMW.getAccounts().getAccount(aIds[j]);
				if (a != null) {
					for(int iBadge=0;iBadge<a.getBadgeCount();iBadge++) {
						if (!devInfo.isUseBadge(iBadge))
							continue;
						String sBadge = a.getBadgeId(iBadge);
						if (!MWUtils.isBlank(sBadge)) {
							if (sBadge.equals(ur.getBadgeId())) {
								bHasAccount = true;
								break;
							}
						}
					}
					if (bHasAccount) break;
				} else {
					hpMW.needAccount(aIds[j]);
				}
			}
			if (!bHasAccount) {
				usersToDeleteFromClock.add(ur);
			}
		}
		for (int i = 0; i < usersToDeleteFromClock.size(); i++) {
			UserRecord ur = usersToDeleteFromClock.get(i);
			debug("Deleting User: " + ur.getBadgeId());
			// A failed delete is only noted in debug output. It is not retried within this pass.
			if (zkClock.deleteUser(ur.getIdOnDevice())) {
				debug("Deleting User: " + ur.getBadgeId() + " OK");
			} else {
				debug("Deleting User: " + ur.getBadgeId() + " Retry");
			}
		}

		boolean bDebug = hpMW.isDebug();

		// Now upload the others
		List<UserRecord> allUsers = zkClock.queryUsers();
		if (allUsers == null) {
			error("Could Not Read Users From Device: Cancel Upload");
			return false;
		}
		Set<Integer> idsOnDevice = new HashSet();
		for(int i=0; i<allUsersOnZK.size(); i++) {
			UserRecord oldUR = allUsersOnZK.get(i);
			idsOnDevice.add(new Integer(oldUR.getIdOnDevice()));
		}

		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) {
				hpMW.needAccount(aIds[i]);
				if (bDebug)
					log("Missing account: " + aIds[i]);
			} else {
				// Tries the enabled badge slots in order and stops after the first successful
				// upload, so at most one badge per account lands on the device. A failed badge
				// falls through to the next slot.
				for(int iBadge=0;iBadge<a.getBadgeCount();iBadge++) {
					if (!devInfo.isUseBadge(iBadge))
						continue;
					String sBadge = a.getBadgeId(iBadge);
					// Only numeric badges below 65536 are uploaded, so "70000" and "A12" are both
					// skipped.
					if (sBadge != null && MWUtils.isInteger(sBadge)) {
						int badgeId = MWUtils.parseInt(sBadge, -1);
						if (badgeId < 65536) {
							debug("Uploading User: " + sBadge);
							if (uploadEmployee(allUsers, idsOnDevice, a, sBadge, bDebug)) {
								debug("Uploading User: " + sBadge + " OK");

								try {
									// A 500 ms pause follows each successful account upload.
									Thread.sleep(500);
								} catch(Exception e) {
								}
								break;
							}
							debug("Uploading User: " + sBadge + " Retry");
						}
					}
				}
			}
		}

		zkClock.refreshData();

		return true;
	}

	/**
	 * When the gate is open, it runs the uploads and keeps the gate open only if one of them
	 * failed all of its tries. In that case the next pass retries; otherwise the gate waits for
	 * the next scheduled time.
	 */
	protected void doExtraUpload() throws Exception {
		checkIfCanUpdate();

		if (bDoUpdate) {
			boolean bSetDoUpdateTO = _doExtraUpload();
			setDoUpdate(bSetDoUpdateTO);
		}
	}

	/**
	 * Settings and employees are each tried up to three times in a row. A true result means at
	 * least one of them never succeeded.
	 */
	protected boolean _doExtraUpload() throws Exception {
		boolean bSetDoUpdateTO = false;

		if (hasNewSettings()) {
			log("Sending Settings To Device");
			boolean bOK = false;
			for(int i=0; i<3; i++) {
				if (uploadSettings()) {
					log("Sending Settings To Device: OK");
					bOK = true;
					break;
				} else {
					log("Sending Settings To Device: Try Again");
				}
			}
			if (!bOK)
				bSetDoUpdateTO = true;
		}

		if (hasNewEmpInfo()) {
			boolean bOK = false;
			for(int i=0; i<3; i++) {
				long[] aIds = getDevInfo().getAccounts();
				log("Sending New Employees To Device: " + (aIds == null ? 0 : aIds.length));
				if (uploadEmployees()) {
					log("Sending New Employees To Device: OK");
					bOK = true;
					break;
				} else {
					log("Sending New Employees To Device: Try Again");
				}
			}
			if (!bOK)
				bSetDoUpdateTO = true;
		}
		return bSetDoUpdateTO;
	}

	/**
	 * Returns the first record with that device id, or null when the list is null or has no match.
	 */
	protected UserRecord getUserRecord(int idOnDevice, List<UserRecord> allUsers) {
		if (allUsers == null)
			return null;
		for (int i = 0; i < allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			if (ur.getIdOnDevice() == idOnDevice)
				return ur;
		}
		return null;
	}

	/**
	 * Logs a user table in debug mode and then sends each user to the middleware through
	 * backupUser, 500 ms apart. A failed user read cancels the whole backup.
	 */
	public void backupAllUsers() {
		List<UserRecord> allUsers = zkClock.queryUsers();
		if (allUsers == null) {
			error("Could Not Read Users From Device: Cancel Backup");
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Users: \n");
		for(int i=0; i<allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			// Badge and card are zero-padded to 10 and the name space-padded to 10, so badge 42
			// becomes "0000000042". The password column is always masked.
			sb.append(MWUtils.padLeft(ur.getBadgeId() + "", 10, '0'));
			sb.append('|').append(MWUtils.rightPad(ur.getName(), 10, ' '));
			sb.append('|').append("*****");
			sb.append('|').append(ur.getSecurityLevel());
			sb.append('|').append(MWUtils.padLeft(ur.getCardNum() + "", 10, '0'));
			sb.append('\n');
		}
		debug(sb.toString());

		for(int i=0; i<allUsers.size(); i++) {
			UserRecord ur = allUsers.get(i);
			// Operation 0 tags a bulk backup. processSuperLogs passes the log's own op code
			// instead.
			backupUser(allUsers, ur.getIdOnDevice(), 0);
			try {
				Thread.sleep(500);
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Sends ZK_HERE_IS_ACCOUNT_INFO carrying the device's record and copies card, password and
	 * authority into the matching local account. It includes templates in the same
	 * "finger=hex&..." form that uploadEmployee reads. An id not in the list sends nothing.
	 */
	public void backupUser(List<UserRecord> allUsers, int idOnDevice, int operation) {
		if (allUsers == null)
			return;
		UserRecord ur = getUserRecord(idOnDevice, allUsers);
		if (ur != null) {
			Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
			m.addValue("BadgeId", ur.getBadgeId());
			m.addValue("Authority", ur.getSecurityLevel() + "");
			m.addValue("Password", ur.getPassword());
			m.addValue("Op", operation + "");
			m.addValue("CardNum", ur.getCardNum() + "");

			// This write-back means a later upload compares against the values the device already
			// has.
			Account a = hpMW.getAccounts().findAccountByBadgeId(ur.getBadgeId());
			if (a != null) {
				a.addValue("ZKCardNum", ur.getCardNum() + "");
				a.addValue("ZKPassword", ur.getPassword() + "");
				a.addValue("ZKAuthority", ur.getSecurityLevel() + "");
				a.saveToFile();
			}

			if (doesSupportFingerPrints()) {
				// Get Fingers
				List<FingerPrint> fp = zkClock.getUserFingerPrints(idOnDevice);
				StringBuffer sb = new StringBuffer();
				for (int j = 0; (fp != null) && j < fp.size(); j++) {
					FingerPrint print = fp.get(j);
					if (sb.length() > 0)
						sb.append('&');
					sb.append(print.getFinger()).append('=');
					sb.append(MWUtils.getHexString(print.getTemplate()));
				}
				// The FingerPrints key is left out when the device returned no templates.
				if (sb.length() > 0)
					m.addValue("FingerPrints", sb.toString());
			}

			log("Backup User: BadgeId=" + m.getValue("BadgeId") + ", Authority=" + m.getValue("Authority") + ", Password=****" + ", Op=" + m.getValue("Op") + ", CardNum=" + m.getValue("CardNum"));
			hpMW.sendMessage(m);
		}
	}

	/**
	 * Returns the size of the whole batch, not just the records backed up, so run clears every
	 * record read. The user list is fetched at most once per batch, and only when op code 6, 7 or
	 * 30 appears. U1 is used as the device user id.
	 */
	public int processSuperLogs(List<OpRecord> allOps) {
		if (allOps == null)
			return 0;

		List<UserRecord> allUsers = null;
		int numOps = allOps.size();
		for (int i = 0; i < numOps; i++) {
			OpRecord op = allOps.get(i);

			int iOp = op.getOp();
			if (iOp == 6 || iOp == 6 || iOp == 7 || iOp == 30) {
				// Super Log
				if (allUsers == null)
					allUsers = zkClock.queryUsers();
				backupUser(allUsers, op.getU1(), op.getOp());
			}
		}
		return numOps;
	}

	/**
	 * Sends one DATA message per punch and returns the batch size, so run clears all of them.
	 */
	public int processTransactions(List<Punch> allPunches) {
		if (allPunches == null)
			return 0;
		MWDeviceInfo devInfo = getDevInfo();
		int numRecords = allPunches.size();
		for (int i = 0; i < numRecords; i++) {
			Punch punch = allPunches.get(i);
			String badgeId = punch.badgeId;
			String timeStamp = punch.getTime();
			String msgType = "DATA";

			Message m = new Message(hpMW, msgType);
			// InOutType stays "0" unless prompting is on, where in/out 0 maps to "1" and 1 maps to
			// "2". A positive work code with codes enabled overrides it to "3" and adds "Code"
			// plus ZK_CC_TYPE, so type 1 with work code 12 gives Code1=12.
			String inOutType = "0";

			if (devInfo.getValue("ZK_PROMPT_IN_OUT", false)) {
				if (punch.getInOut() == 0) {
					inOutType = "1";
				} else if (punch.getInOut() == 1) {
					inOutType = "2";
				}
			}
			if (devInfo.getValue("ZK_CC_ENABLED", false)) {
				if (punch.getWorkCode() > 0) {
					inOutType = "3";
					m.addValue("Code" + devInfo.getValue("ZK_CC_TYPE", 1), punch.getWorkCode() + "");
				}
			}

			// Add in the basics
			m.addValue("TZ", myTZ);
			// DevID carries the device IP, while TerminalId carries the configured device id.
			m.addValue("DevID", zkClock.ip);
			m.addValue("DevType", devInfo.getType() + "");
			m.addValue("TerminalId", devInfo.getId() + "");

			m.addValue("PunchTime", timeStamp);
			m.addValue("BadgeId", badgeId);
			m.addValue("InOutType", inOutType);

			hpMW.sendMessage(m);
		}
		return numRecords;
	}

	protected java.text.SimpleDateFormat punchInFrmtr = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Polling loop that runs until bRunning is cleared or the thread is interrupted. Every
	 * exception inside a pass is logged and followed by one interval sleep, so the loop keeps
	 * going.
	 */
	public void run() {
		log("Starting Service");
		MWDeviceInfo devInfo = getDevInfo();
		// ZK_CHECK_INTERVAL is in seconds, with a default of 1, giving 1000 ms.
		long checkInterval = devInfo.getValue("ZK_CHECK_INTERVAL", 1) * 1000;
		// Starting both stamps at -1 makes the first healthy pass sync the time at once, and also
		// refresh status if it falls in the nightly window.
		long lastUpdateOfTime = -1;
		long lastUpdateOfDevInfo = -1;
		try { Thread.sleep(1000); } catch(Exception e) { error("", e); }
		debug("Setting Update Interval To: " + devInfo.getValue("ZK_CHECK_INTERVAL", 1));
		int numBadSessions = 0;
		while(isRunning() && !myThread.isInterrupted()) {
			try {
				boolean bHadMessage = false;
				// The time read is discarded before the session check.
				zkClock.getTime();

				boolean bSessionOk = zkClock.getSession();
				debug("SessionOK: " + (bSessionOk ? "Yes" : "No"));
				if (bSessionOk)
					numBadSessions = 0;
				else
				if (++numBadSessions > 5) {
					debug("Restarting Connection");
					zkClock.connect();
					numBadSessions = 0;
				}
				if (bSessionOk) {
					// Get device status
					int[] counters = zkClock.getDeviceCounters();
					if (counters != null) {
						debug("# Of Punches: " + counters[ZKPunch.DEVICE_COUNTER_PUNCHES]);
						debug("# Of Employees: " + counters[ZKPunch.DEVICE_COUNTER_USERS]);
						if (doesSupportFingerPrints())
							debug("# Of Finger Prints: " + counters[ZKPunch.DEVICE_COUNTER_NUM_FINGER_PRINTS]);
						debug("# Of Attention Logs: " + counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG]);
						debug("Max # Of Employees: " + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_USER]);
						debug("Max # Of Punches: " + counters[ZKPunch.DEVICE_COUNTER_CAPACITY_LOG]);
					}

					// Update the time connected to the terminal
					getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());

					// Get any transactions
					if (counters != null && counters[ZKPunch.DEVICE_COUNTER_NUM_SUPER_LOG] > 0) {
						// Super log
						List<OpRecord> allSuperLogs = zkClock.queryOps(false);
						int numSuperLogs = processSuperLogs(allSuperLogs);
						// Records are cleared only after at least one was processed, and only the
						// list that was read is passed for clearing.
						if (numSuperLogs > 0)
							zkClock.clearOps(allSuperLogs);
						// After a drained batch, the uploads, time sync, status refresh and sleep
						// are all skipped, so the next pass reads again immediately.
						bHadMessage = numSuperLogs > 0;
					} else
					if (counters != null && counters[ZKPunch.DEVICE_COUNTER_PUNCHES] > 0) {
						// Attendance log
						List<Punch> allPunches = zkClock.queryAttentionLogs(false);
						int numTrans = processTransactions(allPunches);
						if (numTrans > 0)
							zkClock.clearAttentionLogs(allPunches);
						bHadMessage = numTrans > 0;
					}

					// Send any commands
					if (isRunning() && !bHadMessage) {
						debug("Do Extra Upload");
						doExtraUpload();
					}

					// Correct date time
					if (isRunning() && !bHadMessage && (System.currentTimeMillis() - lastUpdateOfTime) > 300000) {
						zkClock.hereIsTime(myTZ);
						lastUpdateOfTime = System.currentTimeMillis();
					}

					if (isRunning() && !bHadMessage) {
						// Refresh device status
						TimeZone tz = TimeZone.getTimeZone(myTZ);
						Calendar c = Calendar.getInstance(tz);
						// The window covers hours 0 through 4 in the device zone. The 72,000,000
						// ms gap (20 hours) limits the refresh to once per night.
						if (c.get(Calendar.HOUR_OF_DAY) >= 0 && c.get(Calendar.HOUR_OF_DAY) <= 4 && ((System.currentTimeMillis() - lastUpdateOfDevInfo) > 20 * 1000 * 60 * 60)) {
							lastUpdateOfDevInfo = System.currentTimeMillis();
							getStatus();

							backupAllUsers();
						}
					}

					// Sleep after all the config is done
					if (isRunning() && !bHadMessage) {
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} else {
					// Try to gain session
					zkClock.enableDevice();
					Thread.sleep(15 * 1000);
				}
			} catch (java.io.IOException e) {
				error("Could not read ZK ", e);
				try {
					if (isRunning()) {
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} catch (Exception ee) {}
			} catch (Exception e) {
				error("General ZK Read error ", e);
				try {
					if (isRunning()) {
						debug("Sleeping: " + checkInterval);
						Thread.sleep(checkInterval);
					}
				} catch (Exception ee) {}
			}
		}
		log("Service Stopped");
		// bServiceStoped is set only after the disconnect, so stopRunning's wait covers it.
		zkClock.disconnect();
		bServiceStoped = true;
	}

	/**
	 * These flags are volatile because stopRunning writes bRunning from another thread and polls
	 * bServiceStoped, while run reads bRunning and writes bServiceStoped.
	 */
	protected volatile boolean bRunning = true;
	protected volatile boolean bServiceStoped = false;
	public boolean isRunning() {
		return bRunning;
	}
	protected Object LOCK = new Object();

	/**
	 * Clears the flag, disconnects and interrupts the thread to break its sleep. It then checks
	 * bServiceStoped every 100 ms, up to 1000 times (about 100 seconds), and if the loop still has
	 * not ended it logs "Could not stop" and returns.
	 */
	public void stopRunning() {
		log("Stopping Service");
		bRunning = false;
		zkClock.disconnect();
		if (myThread != null) {
			myThread.interrupt();
		}
		int realityCheck = 0;
		while(!bServiceStoped) {
			synchronized(LOCK) {
				LOCK.notify();
			}
			if (!bServiceStoped) {
				realityCheck++;
				try { Thread.sleep(100); } catch(Exception e) { error("", e); }
			}
			if (realityCheck == 1000) {
				error("Could not stop");
				return;
			}
		}
		zkClock.disconnect();
	}

	/**
	 * Upload gate shared by checkIfCanUpdate and doExtraUpload, and written only through
	 * setDoUpdate.
	 */
	protected boolean bDoUpdate = false;
	synchronized protected void setDoUpdate(boolean b) {
		bDoUpdate = b;
	}
	/**
	 * Latest scheduled time already honoured. It starts at construction, so times earlier in the
	 * day are not replayed on startup.
	 */
	protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();

	/**
	 * With ZK_UPDATE_TIMES blank, the gate opens on every check. Otherwise it opens when a listed
	 * time of day falls after the last honoured time and no later than now. For example,
	 * "02:00,14:30" at 14:31 with 02:00 already honoured opens for 14:30.
	 */
	public void checkIfCanUpdate() {
		MWDeviceInfo devInfo = getDevInfo();
		String dt = devInfo.getValue("ZK_UPDATE_TIMES", "");
		if (MWUtils.isBlank(dt)) {
			setDoUpdate(true);
			return;
		}

		TimeZone tz = TimeZone.getTimeZone(myTZ);
		java.util.Calendar c = java.util.Calendar.getInstance(tz);
		long now = c.getTimeInMillis();
		// Truncating to the minute, so 14:30:45 becomes 14:30:00, lets a listed time equal to the
		// current minute count.
		now = now - (now % 60000); // avoid seconds

		// While the gate is open, the mark follows now, so times passing during an open gate are
		// not replayed once it closes.
		if (bDoUpdate) {
			checkIfCanUpdate_lastTime = now;
			return;
		}

		// Times may be separated by commas, semicolons, pipes or spaces.
		String[] dialTimes = MWUtils.splitString(dt, ",;| ");
		if (dialTimes.length == 0)
			dialTimes = new String[] { "01:01" };
		for (int i = 0; i < dialTimes.length; i++) {
			// The time is parsed to milliseconds of the day, so 14:30 gives 52,200,000, which is
			// hour 14, minute 30.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / 3600000);
			c.set(Calendar.MINUTE, (timeOfDayMS % 3600000) / 60000);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (c.getTimeInMillis() > checkIfCanUpdate_lastTime
					&& c.getTimeInMillis() <= now) {
				checkIfCanUpdate_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}
	}
}
