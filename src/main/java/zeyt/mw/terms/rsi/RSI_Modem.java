/*
 * Drives one hand-punch terminal reached by modem and keeps it in sync with the server on a
 * schedule. init builds the RSIPunchModem link and starts two threads. One thread calls
 * checkIfShouldDial every 10 seconds and sets the bDoUpdate flag when a configured dial time
 * passes. The other wakes every 30 seconds and runs a full update while the flag is set. A full
 * update connects, drains the punch log to the server, pushes hand templates, bells and time,
 * saves status, setup and user backups, then resumes the terminal and clears the flag.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import zeyt.mw.StatusConsumer;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * RSInteractive Hand Punch Terminal implementation with modem support.
 */

public class RSI_Modem implements Runnable, MWDevice {
	protected Thread myThread;
	protected Thread myCheckDialThread;
	
	protected MWDeviceInfo cached_devInfo;
	/**
	 * Looks up the device info from hpMW by the cached id on every call, so settings changed on
	 * the server reach the dialing and update code without another init. Falls back to the copy
	 * given to init when hpMW has none.
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;
		return _devInfo;
	}
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected boolean bUseBadgeInsteadOfEmployeeId = false;
	
	/**
	 * Modem link used by every terminal command; it exists only after init reaches its
	 * construction.
	 */
	protected RSIPunchModem hp;
	protected String myTZ = "ZZZ";

	/**
	 * Order matters here. The fields that debug and getDevInfo use are set before the first log
	 * call, and the modem link is built before either thread starts, because both threads use hp.
	 * Returns false without starting anything when the zone check fails.
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		debug("Starting Device");
		
		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone answers an unknown id with GMT, so a GMT result is accepted only
		// when the configured name itself starts with GMT. For example, "Foo" resolves to GMT and
		// is rejected, while "GMT-5" passes.
		if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}

		bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);

		hp = new RSIPunchModem(mwLog, _devInfo.getId() + "", _devInfo.getValue("RSI_READER_ID", 1),
				_devInfo.getValue("RSI_PHONE", ""), _devInfo.getValue("RSI_COM", ""), _devInfo.getValue("RSI_MODEM_INIT", ""), _devInfo.getValue("RSI_BAUD", 9600));
		
		myThread = new Thread(this);
		myThread.setName("HandPunchConnection: " + _devInfo.getId());
		myThread.start();
		
		// The loop checks this thread's own interrupt flag. An interrupt during sleep is
		// swallowed, and the loop then ends because stopRunning has already cleared bRunning.
		myCheckDialThread = new Thread() {
			@Override
			public void run() {
				while (isRunning() && !isInterrupted()) {
					checkIfShouldDial();
					try {
						Thread.sleep(1000 * 10);
					} catch (Exception e) {
					}
				}
			}
		};
		myCheckDialThread.start();
		
		return true;
	}

	protected boolean bRunning = true;
	protected boolean bExternalMessage = false;
	
	public boolean isRunning() {
		return bRunning;
	}

	/**
	 * Clearing the flag before interrupting means a thread woken from sleep sees isRunning false
	 * and leaves its loop instead of starting more work.
	 */
	@Override
	public void stopRunning() {
		debug("Stopping Device");
		bRunning = false;
		if (myThread != null)
			myThread.interrupt();
		if (myCheckDialThread != null)
			myCheckDialThread.interrupt();
	
	}
	
	/**
	 * Compares byte by byte: two nulls count as equal, one null does not. updateEmployee uses it
	 * to skip rewriting a template the terminal already holds.
	 */
	public boolean isEquals(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null)
			return true;
		if (b1 == null || b2 == null)
			return false;
		if (b1.length != b2.length)
			return false;
		for (int i = 0; i < b2.length; i++)
			if (b1[i] != b2[i])
				return false;
		return true;
	}

	/**
	 * Strips leading zeros first, so a terminal id "000123" matches the account "123". Searches by
	 * badge or by employee id according to RSI_USE_BADGE.
	 */
	public Account findAccount(String idToUse) {
		idToUse = MWUtils.removePrecedingZeros(idToUse);
		if (bUseBadgeInsteadOfEmployeeId)
			return hpMW.getAccounts().findAccountByBadgeId(idToUse);
		return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
	}

	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}
	
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("RSI-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg, e);
	}
	
	/** Returns false if the update failed, else true */
	public boolean updateEmployee(Account a, boolean bForce) {
		// Returns true whenever a retry would not help, including when the template is judged
		// invalid, because uploadEmployees retries only on false. False means a blank id, no
		// template, a device error or an exception.
		String idToUse = a.getEmployeeId();
		if (bUseBadgeInsteadOfEmployeeId)
			idToUse = a.getBadgeId();
		if (MWUtils.isBlank(idToUse))
			return false;
		
		if (a.getHandTemplate() != null) {
			// An account whose template matches this all-zero hex pattern is removed from the
			// terminal instead of written, and the call counts as success.
			if (Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
				log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
				removeEmployee(idToUse);
				return true;
			}
		}
		
		try {
			byte[] handTemplate = a.getHandTemplateAsBytes();
			if (handTemplate == null || handTemplate.length == 0)
				return false;
			
			RSIUserRecord ur = null;
			
			// The stored record is read even when bForce is set, but its contents are used only
			// when bForce is false.
			RSIResponse hpRespUD = hp.rsiSendUserRecord(idToUse);
			if (!bForce)
				if (hpRespUD instanceof RSIResponseUserRecord) {
					ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord();
					// A stored record is trusted only when all three settings are non-negative. If
					// its id (leading zeros stripped) matches and the template bytes are
					// identical, nothing is written. A record for another id is discarded, so a
					// fresh one is built.
					if (ur.getAuthorityLevel() >= 0 &&
							ur.getTimeZone() >= 0 &&
							ur.getRejectThreshold() >= 0) {
						if (MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse)) {
							debug("Previously Stored User Data");
							debug(ur.toString());
							if (isEquals(handTemplate, ur.getTemplate()))
								return true; // same template & same EmployeeId
						}
						else
							ur = null;
					}
				}

			// A record with a blank id is an empty slot, so a new record is built instead of
			// reusing its settings.
			if (ur != null) {
				if (MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId()))) {
					debug("User Does Not Exists: " + idToUse);
					ur = null;
				}
			}
			
			debug("Checking if update is required: " + idToUse + ", " + ur);

			if (ur == null)
				ur = new RSIUserRecord();
			
			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);
			
			// A template shorter than nine bytes makes this index throw, and the catch below turns
			// that into false.
			if (handTemplate[8] == 0)
				return true; // invalid template
			
			// Each account value is parsed twice. The first parse, with -1 as default, tells
			// absent or unparseable text apart from a real value; the second reads the value. For
			// example, RSIAuthority "5" sets level 5, while a missing value keeps the terminal's
			// level.
			if (MWUtils.parseInt(a.getValue("RSIAuthority"), -1) >= 0)
				ur.setAuthorityLevel(MWUtils.parseInt(a.getValue("RSIAuthority"), 0));
			if (MWUtils.parseInt(a.getValue("RSIRejectTH"), -1) >= 0)
				ur.setRejectThreshold(MWUtils.parseInt(a.getValue("RSIRejectTH"), 0));
			if (MWUtils.parseInt(a.getValue("RSITimeZone"), -1) >= 0)
				ur.setTimeZone(MWUtils.parseInt(a.getValue("RSITimeZone"), 0));

			// Settings that are still negative, from a fresh record or a stored one, are written
			// as 0.
			if (ur.getAuthorityLevel() < 0)
				ur.setAuthorityLevel(0);
			if (ur.getRejectThreshold() < 0)
				ur.setRejectThreshold(0);
			ur.setTimeZone(0);
			
			if (ur.getTemplate() == null) {
				debug("Invalid Template: " + ur.toString());
				return true;
			}
			if (ur.getTemplate()[8] == 0) {
				debug("Incomplete Template: " + ur.toString());
				return true;
			}
			
			RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
			if (hpResp.isError()) {
				error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
				return false;
			}
			log("Updated Employee Template: " + idToUse);
			return true;
		} catch (Exception e) {
			error("Could not update user: " + idToUse, e);
		}
		return false;
	}
	
	/**
	 * Failures are logged, not thrown, so callers carry on.
	 */
	public void removeEmployee(String idToUse) {
		try {
			hp.rsiRemoveUserRecord(idToUse);
			log("Removed Employee: " + idToUse);
		} catch (Exception e) {
			error("Could not remove: " + idToUse, e);
		}
	}

	/**
	 * Returns null on a device error or on any response type other than 83, before the cast.
	 * Otherwise it forwards the parsed bytes as hex to the server, tagged with the terminal id.
	 * getSetupData and getExtSetupData follow the same pattern with their own type codes.
	 */
	protected RSIReaderInfo getStatus() throws Exception {
		RSIResponse resp = hp.rsiSendReaderInfo();
		if (resp.isError())
			return null;
		if (resp.getType() != 83)
			return null;
		RSIReaderInfo rsiReaderInfo = (RSIReaderInfo) resp;
		log(rsiReaderInfo.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
		hpMW.sendMessage(m);

		return rsiReaderInfo;
	}

	protected RSISetupData getSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendSetup();
		if (resp.isError())
			return null;
		if (resp.getType() != 57)
			return null;
		RSISetupData rsSetupData = (RSISetupData) resp;
		log(rsSetupData.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);

		return rsSetupData;
	}

	protected RSIExtSetupData getExtSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendExtSetup();
		if (resp.isError())
			return null;
		if (resp.getType() != 65)
			return null;
		RSIExtSetupData rsSetupData = (RSIExtSetupData) resp;
		log(rsSetupData.toString());

		Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);

		return rsSetupData;
	}
	
	/**
	 * Applies the same two checks that updateEmployee makes before writing.
	 */
	protected boolean isValidTemplate(RSIUserRecord ur) {
		if (ur.getTemplate() == null) {
			debug("Invalid Template: " + ur.toString());
			return false;
		}
		if (ur.getTemplate()[8] == 0) {
			debug("Incomplete Template: " + ur.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Records with an invalid template or no matching account are dropped silently. Otherwise the
	 * template, time zone, authority and reject threshold go to the server under the account id.
	 */
	protected void sendUserToServer(RSIUserRecord ur) {
		if (!isValidTemplate(ur))
			return;
		Account a = findAccount(ur.getEmployeeId());
		if (a == null)
			return;
		debug("Sending Employee To Server");
		debug(ur.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
		m.addValue("RSI_AccountId", a.getId() + "");
		m.addValue("RSI_HandTemplate", ur.getTemplate());
		m.addValue("RSI_TZ", ur.getTimeZone() + "");
		m.addValue("RSI_Authority", ur.getAuthorityLevel() + "");
		m.addValue("RSI_RejectTH", ur.getRejectThreshold() + "");
		hpMW.sendMessage(m);
	}
	
	/**
	 * @return Size of one user record within the data bank string.
	 */
	protected int getUserRecordSize() {
		return 32;
	}

	/**
	 * Puts the terminal in idle mode and reads data banks from index 0 until the first empty bank
	 * or 1000 banks. It sends them to the server as one record per line. Any error or unexpected
	 * type returns null, yet the finally block still resumes the terminal on those early returns.
	 */
	protected String backupUsers() throws Exception {
		try {
			RSIResponse rsRes = hp.rsiEnterIdleMode();
			if (rsRes.isError())
				return null;
			
			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			for (int i = 0; i < 1000; i++) {
				RSIResponse resp = hp.rsiSendDataBank(i);
				if (resp.isError())
					return null;
				if (resp.getType() != 54)
					return null;
				RSIUserDataBank rsDB = (RSIUserDataBank) resp;
				log(rsDB.toString());
				if (rsDB.isEmpty())
					break;
				
				dataBanks.add(rsDB);
			}
			
			StringBuffer sbData = new StringBuffer();
			for (int i = 0; i < dataBanks.size(); i++) {
				RSIUserDataBank rsDB = dataBanks.get(i);
				String dataBank = rsDB.getBankAsString();
				// Integer division drops a trailing partial record. A 100-character bank yields
				// three 32-character lines, and its last 4 characters are lost.
				for (int j = 0; j < (dataBank.length() / getUserRecordSize()); j++)
					sbData.append(dataBank.substring(j * getUserRecordSize(), (j + 1) * getUserRecordSize())).append("\n");
			}
			
			String dataBank = sbData.toString();
			log("DataBank:\n" + dataBank);
			
			Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
			m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
			m.addValue("RSI_DataBank", dataBank);
			hpMW.sendMessage(m);
			
			return dataBank;
			
		} catch (Exception e) {
			error("", e);
		} finally {
			hp.rsiResume();
		}
		return null;
	}
	
	/**
	 * Collects standard output one line at a time, each followed by a newline. On failure it logs
	 * the error and returns whatever was read so far, possibly empty. The finally block closes all
	 * three process streams and destroys the process either way.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		try {
		   p = Runtime.getRuntime().exec(cmd);
		   BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		   String l = "";
		   while ((l = r.readLine()) != null)
			   outputSB.append(l).append("\n");
		   r.close();
		} catch (Exception e) {
		   error("", e);
		} finally {
		   if (p != null) {
			   try {
				   p.getInputStream().close();
				   p.getErrorStream().close();
				   p.getOutputStream().close();
			   } catch (Exception e) {
			   }
			   p.destroy();
		   }
		}
		return outputSB.toString();
	}
	
	public RSIUserRecord getUserRecord(String data) throws Exception {
		RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
		if (hpRespUD instanceof RSIResponseUserRecord) {
			RSIUserRecord ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord(); 
			if (ur != null) {
				log(ur.toString());
				sendUserToServer(ur);
			}
			return ur;
		}
		return null;
	}
	
	
	/**
	 * Always returns null. FULL_UPDATE only sets the update flag, so the work happens on the next
	 * 30-second pass of run(). PING and TRACERT run the system command against RSI_IP and log its
	 * output; other types are only logged.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		Object valueToReturn = null;
		bExternalMessage = true;
		MWDeviceInfo devInfo = getDevInfo();
		try {
			log("Sending RSI Message: " + messageType);
			
			try {
				if ("FULL_UPDATE".equals(messageType))
					setDoUpdate(true);
				else if ("PING".equals(messageType)) {
					String s = "ping " + devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				} else if ("TRACERT".equals(messageType)) {
					String s = "tracert " + devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				}
				log("RSI Message SENT: " + messageType);
			} catch (Exception e) {
				error("Could not send message: " + messageType, e);
			}
		
		} finally {
			bExternalMessage = false;
		}
		
		return valueToReturn;
	}

	protected long lastEmpsUploaded = -1;
	/**
	 * True before the first upload, or when any assigned account changed after the last upload.
	 * Accounts not yet loaded are requested again and do not count as changed.
	 */
	protected boolean hasNewEmpInfo() {
		if (lastEmpsUploaded == -1)
			return true;
		MWDeviceInfo devInfo = getDevInfo();
		long[] aIds = devInfo.getAccounts();
		if (aIds == null)
			return false;
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				hpMW.needAccount(aIds[i]); // Request it again...
			else if (a.getLastUpdated() > lastEmpsUploaded)
				return true;
		}
		return false;
	}
	protected void uploadEmployees() {
		// The time is stamped before the upload, so an account changed during the upload still
		// counts as newer next time.
		lastEmpsUploaded = System.currentTimeMillis();
		MWDeviceInfo devInfo = getDevInfo();
		long[] aIds = devInfo.getAccounts();
		if (aIds == null)
			return;
		int tryCount = 0;
		log("Sending New Employees: # Accounts: " + aIds.length);
		// Missing accounts are requested first. The pass below skips them, so a later run picks
		// them up.
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				hpMW.needAccount(aIds[i]); // Request it again...
		}
		for (int i = 0; i < aIds.length; i++) {
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				continue;
			
			byte[] handTemplate = a.getHandTemplateAsBytes();
			if (handTemplate == null || handTemplate.length == 0)
				continue;
			// Makes up to five attempts per account, 300 ms apart. An interrupted sleep stops
			// retrying this account and moves on to the next.
			for (tryCount = 0; tryCount < 5; tryCount++) {
				boolean bOK = updateEmployee(a, false);
				if (bOK)
					break;
				try {
					Thread.sleep(300);
				} catch (Exception e) {
					error("", e);
					break;
				}
			}
		}
	}
	
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
		byte[] d1 = dL1.getParsedData();
		byte[] d2 = dL2.getParsedData();
		return MWUtils.equals(d1, d2);
	}

	protected void setStatus(StatusConsumer sc, String s) {
		if (sc != null)
			sc.setStatus(s);
	}


	/**
	 * Entry point used by run(). It passes no progress consumer, and the finally block always
	 * disconnects, even after success.
	 */
	protected void _doFullUpdate() {
		try {
			doFullUpdate(null);
		} catch (Exception e) {
			return;
		} finally {
			hp.disconnect(null);
		}
	}
	
	/**
	 * bDoUpdate is cleared only at the end of the connected path. A failed connection or an
	 * exception leaves it set, so run() tries again.
	 */
	protected void doFullUpdate(StatusConsumer sc) {
		MWDeviceInfo devInfo = getDevInfo();
		try {
			boolean bConnected = hp.connect(sc);
			if (bConnected) {
				setStatus(sc, "Reading Punches");
				
				// The counters cover the whole read: five problems in total end it, not five in a
				// row.
				boolean bSendPrev = true;
				int numProblemTries = 0;
				int numEmptyRecords = 0;
				while (numProblemTries < 5) {
					// A failed CRC check skips this pass without reading a log element, but still
					// counts as a problem.
					RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
					if (rsiCRCResp.isError()) {
						debug("CRC Check Error: " + rsiCRCResp.rv);
						numProblemTries++;
						continue;
					}

					// The flag passed here is true after any failed or invalid read and false
					// after a good one.
					RSIResponse hpResp = hp.rsiGetDataLogElement(bSendPrev);
					if (hpResp.isError()) {
						error("Could Not Get Data Log: " + hpResp.toString());
						bSendPrev = true;
						numProblemTries++;
						continue;
					}
					
					getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					if (!(hpResp instanceof RSIResponseDataLog)) {
						bSendPrev = true;
						error("Invalid Data Log: " + hpResp.toString());
						numProblemTries++;
						continue;
					}
					
					bSendPrev = false;
					RSIResponseDataLog hpDataLog = (RSIResponseDataLog) hpResp;
					// Format 0 means no record. The loop stops on the second such record in a row,
					// and any non-empty record resets the count.
					if (hpDataLog.getFormat() == 0) { // NO MORE DATA AVAILABLE
						if (++numEmptyRecords > 1)
							break; // reads 1 extra empty record before stopping
						continue;
					}
					
					numEmptyRecords = 0;
					log(hpDataLog.toString());
					
					// Formats 7 and 15 go to the server with the device's time zone, ids and
					// cost-center index, and the user's record is then fetched and forwarded.
					// Format 1 forwards only the user record.
					if (hpDataLog.getFormat() == 7 ||
							hpDataLog.getFormat() == 15) {
						MessageDataLog m = new MessageDataLog(hpMW, hpDataLog);
						m.addValue("TZ", myTZ);
						m.addValue("HandPunchId", devInfo.getId() + "");
						m.addValue("DevID", hp.phone);
						m.addValue("DevType", devInfo.getType() + "");
						m.addValue("TerminalId", devInfo.getId() + "");
						if (bUseBadgeInsteadOfEmployeeId)
							m.addValue("BadgeId", hpDataLog.getEmployeeId());
						else
							m.addValue("EmployeeId", hpDataLog.getEmployeeId());

						// Cost Center Information
						int ccTreeIndx = devInfo.getValue("RSI_CC_TYPE", 1) - 1;
						// RSI_CC_TYPE counts from 1, while the index sent counts from 0: the
						// default 1 is sent as "0".
						m.addValue("CostTreeIndex", ccTreeIndx + "");
						hpMW.sendMessage(m);

						RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
						if (hpRespUD instanceof RSIResponseUserRecord) {
							sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
						}
					} else if (hpDataLog.getFormat() == 1) {
						RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
						if (hpRespUD instanceof RSIResponseUserRecord) {
							sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
						}
					} if (hpDataLog.getFormat() == 3) { // Unknown Identity
						// Format 3 only fetches and logs the last user record; nothing goes to the
						// server.
						debug("Unknown Identity: Fetching record");
						RSIResponse hpRespUD = hp.rsiSendLastUserRecord(hpDataLog.getEmployeeId());
						if (hpRespUD instanceof RSIResponseUserRecord) {
							debug("Unknown Identity: Record Fetched");
							debug(((RSIResponseUserRecord) hpRespUD).getUserRecord().toString());
						}
					}
				}

				// Template upload runs unless RSI_SYNC_HAND_TEMPLATES is turned off; it defaults
				// to on.
				setStatus(sc, "Uploading Employees");
				if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true))
					uploadEmployees();
				else
					setStatus(sc, "Uploading Employees: Sync Not Enabled");
				
				if (!MWUtils.isBlank(devInfo.getValue("RSI_BELLS", ""))) {
					setStatus(sc, "Uploading Bells");
					hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
				}

				setStatus(sc, "Updating Time");
				hp.rsiHereIsTime(myTZ);

				setStatus(sc, "Saving Status");
				getStatus();
				
				setStatus(sc, "Saving Setup Information");
				getSetupData();

				if (devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true)) {
					setStatus(sc, "Saving Users");
					backupUsers();
				}
				
				setStatus(sc, "Saving Extended Setup Information");
				getExtSetupData();
				
				// RESUME device operation
				log("Resuming #1: " + hp.rsiResume());
				log("Resuming #2: " + hp.rsiResume());
				log("Resuming #3: " + hp.rsiResume());
				
				setStatus(sc, "Full Update Completed");
				// This line is reached only after every step above, so clearing the flag here
				// marks the update as done for run().
				setDoUpdate(false);
				return;
			}
			error("Could not connect");
		} catch (Exception e) {
			// An exception at any step aborts the rest of the update. It disconnects here, and
			// _doFullUpdate disconnects again in its finally block.
			error("Problem communicating with HP", e);
			hp.disconnect(sc);
		}
	}
	
	public boolean connect(StatusConsumer sc) {
		return hp.connect(sc);
	}
	public boolean disconnect(StatusConsumer sc) {
		return hp.disconnect(sc);
	}
	/**
	 * Requires a connected terminal and a non-null consumer. Returns true once the backup ran,
	 * whether or not it produced data, and reports the outcome only through the consumer. beep and
	 * clearUserDB follow the same pattern.
	 */
	public boolean backupUsers(StatusConsumer sc) {
		if (!isConnected()) {
			sc.setStatus("Not Connected");
			return false;
		}
		try {
			String rsRes = backupUsers();
			if (MWUtils.isBlank(rsRes))
				sc.setStatus("Could Not Backup Users");
			else
				sc.setStatus("Users Backup Successfull");
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	public boolean beep(StatusConsumer sc) {
		if (!isConnected()) {
			sc.setStatus("Not Connected");
			return false;
		}
		try {
			RSIResponse rsRes = hp.rsiBeep(10, 2);
			if (rsRes == null || rsRes.isError())
				sc.setStatus("Could Not Beep");
			else
				sc.setStatus("Beep OK");
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	public boolean clearUserDB(StatusConsumer sc) {
		if (!isConnected()) {
			sc.setStatus("Not Connected");
			return false;
		}
		try {
			RSIResponse rsRes = hp.rsiClearUserDataBase();
			if (rsRes == null || rsRes.isError())
				sc.setStatus("Could Not Clear Users");
			else
				sc.setStatus("Users Cleared");
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	public boolean isConnected() {
		return hp.isConnected();
	}
	protected boolean bDoUpdate = false;
	protected synchronized void setDoUpdate(boolean b) {
		bDoUpdate = b;
	}
	/**
	 * Starts at object creation, so dial times earlier than startup do not trigger an update.
	 */
	protected long checkIfShouldDial_lastTime = System.currentTimeMillis();
	/**
	 * Sets the update flag once for each dial time that falls after the last trigger and no later
	 * than the current minute. Dial times are split on commas, semicolons, bars or spaces.
	 */
	public void checkIfShouldDial() {
		MWDeviceInfo devInfo = getDevInfo();
		String dt = devInfo.getValue("RSI_DIAL_AT_TIMES", "");
		
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		Calendar c = Calendar.getInstance(tz);
		long now = c.getTimeInMillis();
		// Rounding makes a dial time set for a minute compare equal to now for that whole minute.
		now -= now % 60000; // Round down to closest minute
		
		// While an update is pending, the last trigger follows now, so dial times that pass
		// meanwhile do not queue another update.
		if (bDoUpdate) {
			checkIfShouldDial_lastTime = now;
			return;
		}
		
		String[] dialTimes = MWUtils.splitString(dt, ",;| ");
		// If no dial times are configured, default to 1:01am
		if (dialTimes.length == 0)
			dialTimes = new String[] {"01:01"};
		for (int i = 0; i < dialTimes.length; i++) {
			// The parsed value is treated as milliseconds since midnight. "01:01" gives 3,660,000,
			// so hour 1 and minute 1, set on today's date in the device's zone.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / (1000 * 60 * 60));
			c.set(Calendar.MINUTE, (timeOfDayMS % (1000 * 60 * 60)) / (1000 * 60));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Example: last trigger 00:55, now 01:01. 01:01 lies in (00:55, 01:01], so the update
			// is flagged and the last trigger becomes 01:01. At the next check now is still 01:01
			// and the window is empty, so the time fires only once.
			if (c.getTimeInMillis() > checkIfShouldDial_lastTime &&
					c.getTimeInMillis() <= now) {
				checkIfShouldDial_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
			}
		}
	}
	
	@Override
	public void run() {
		long checkInterval = 1000 * 30;
		int numTriedToUpdate = 0;
		while (isRunning() && !myThread.isInterrupted()) {
			try {
				Thread.sleep(checkInterval);
			} catch (Exception e) {
			}
			// These conditions are rechecked after the sleep because stopRunning may have been
			// called meanwhile.
			if (!bDoUpdate || !isRunning() || myThread.isInterrupted())
				continue;
			
			try {
				_doFullUpdate();
			} catch (Exception e) {
				error("", e);
			}
			
			// The count grows only while the update leaves the flag set, so any success resets it.
			if (bDoUpdate)
				numTriedToUpdate++;
			else
				numTriedToUpdate = 0;

			// After the fourth failed attempt in a row (4 > 3), the flag is dropped and the count
			// reset. The next try then waits for the next dial time or a FULL_UPDATE message.
			if (numTriedToUpdate > 3) {
				error("Could not call " + numTriedToUpdate + " in a row");
				setDoUpdate(false);
				numTriedToUpdate = 0;
			}
		}
	}
	
}
