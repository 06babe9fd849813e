/*
 * Drives one hand-punch reader. init reads the device settings, picks a connection type and starts
 * a thread whose run loop polls the reader's data log and turns punches and their follow-up
 * entries into server messages. Between punches the loop refreshes the clock, status, menus,
 * settings and employee templates. External commands come in through sendMessage on other threads;
 * they raise bExternalMessage and take rsiLock, so the loop backs off and only one side talks to
 * the reader at a time. Each account's schedule becomes a schedule zone id, cached per account in
 * emplToSchZoneIdMap and written with that account's user record.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.ProcessCmdThread;
import zeyt.mw.WorkSch;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Implements Runnable for the polling thread started in init, and MWDevice for the calls the
 * middleware makes into the device.
 */
public class RSI implements Runnable, MWDevice {

	/**
	 * Thread running run(); stopRunning interrupts it so that a pending sleep ends early.
	 */
	protected 	Thread 			myThread;
	
	/**
	 * Device settings captured in init; their id is the key for later lookups, and getDevInfo
	 * falls back to them when hpMW returns no record.
	 */
	protected 	MWDeviceInfo	cached_devInfo;
	
	/**
	 * Looks the settings up again on every call, so configuration changes reach the running
	 * device; the cached copy is used only when the lookup returns null.
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo 	= hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo			= cached_devInfo;
		
		return _devInfo;
	}
	
	protected	HandPunchMW  	hpMW 		= null;
	protected  	MWLogger		mwLog;
	protected	MWPreferences	mwPrefs;
	
	/**
	 * Set in init from RSI_USE_BADGE; decides whether the reader's id field is matched against
	 * badge ids or employee ids, both when writing users and when reporting punches.
	 */
	protected	boolean			bUseBadgeInsteadOfEmployeeId = false;
	
	protected	RSIPunch		hp;

	/**
	 * Replaced in init by the device's time zone id; it is attached to each punch and used to set
	 * the reader clock.
	 */
	protected	String			myTZ = "ZZZ";
	
	/**
	 * Returns false without creating a connection or starting the thread when the time zone id is
	 * not recognized; otherwise builds the connection and starts run.
	 */
	@Override
	public	boolean	init(MWDeviceInfo 	_devInfo,
						HandPunchMW 	_hpMW,	
						MWLogger		_mwLog,
						MWPreferences 	_mwPrefs) {
		cached_devInfo 	= _devInfo;
		hpMW 			= _hpMW;
		mwLog			= _mwLog;
		mwPrefs			= _mwPrefs;
		
		debug("Starting Device"); 

		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for an id it does not know, so a GMT result for
		// any name other than GMT marks a bad id; for example "Foo/Bar" resolves to GMT and is
		// rejected.
		if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
			error("Invalid Time Zone: |"+myTZ+"|");
			return false;
		}
	
		bUseBadgeInsteadOfEmployeeId 	= _devInfo.getValue("RSI_USE_BADGE", false); 

		boolean	bKeepConnectionOpen	= _devInfo.getValue("RSI_KEEP_CONNECTION_OPEN", false);
		int		vDelayOnDisconnectMS= _devInfo.getValue("RSI_DELAY_ON_DISCONNECT_MS", 0);
		
		// RSI_KEEP_CONNECTION_OPEN chooses RSIPunch_KeepConnection over RSIPunch; both get the
		// same IP, port (default 3001), reader id (default 0) and disconnect delay.
		if (bKeepConnectionOpen) {
			hp 	= new RSIPunch_KeepConnection(	mwLog,
											""+_devInfo.getId(),
						   					_devInfo.getValue("RSI_IP", ""), 
				                   			_devInfo.getValue("RSI_PORT", 3001), 
				                   			_devInfo.getValue("RSI_READER_ID", 0), 
				                   			vDelayOnDisconnectMS
				              				);			
		}
		else {
			hp 	= new RSIPunch(	mwLog,
					""+_devInfo.getId(),
					_devInfo.getValue("RSI_IP", ""), 
        			_devInfo.getValue("RSI_PORT", 3001), 
        			_devInfo.getValue("RSI_READER_ID", 0), 
        			vDelayOnDisconnectMS);			
		}
				
		debug("Settings: "+_devInfo.getValue("RSI_IP", "")+" "+_devInfo.getValue("RSI_PORT", 3001)+" "+_devInfo.getValue("RSI_READER_ID", 0));		
				
		// The thread is started last, so every field that run reads is already set when it begins.
		myThread			= new Thread(this);
		myThread.setName("HandPunchConnection: "+_devInfo.getId());
		myThread.start();	
		
		
		return true;
	}
		
	/**
	 * Returns the settings record whose account list decides which employees belong on this
	 * reader, again preferring the record held by hpMW.
	 */
	public MWDeviceInfo getDevInfoForAccounts() {
		MWDeviceInfo devInfo = getDevInfo();
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if (_devInfo == null)
			_devInfo = devInfo;
		
		return _devInfo;
	}
	
	/**
	 * Cleared only by stopRunning; loops and retries check it so that a stop ends them early.
	 */
	protected	boolean		bRunning		= true;
	/**
	 * Set by sendMessage before it waits for rsiLock; volatile because the polling thread reads it
	 * to skip a pass and leave the lock free.
	 */
	protected	volatile boolean	bExternalMessage= false;
	/**
	 * Serializes reader traffic between the polling thread and sendMessage callers.
	 */
	private		final ReentrantLock	rsiLock	= new ReentrantLock();

	public 		boolean		isRunning() {
		return bRunning;
	}
	/**
	 * Clears the run flag, interrupts the thread so a pending sleep ends, then asks for a
	 * disconnect; a failed disconnect is logged, not thrown.
	 */
	@Override
	public void stopRunning() {
		debug("Stopping Device"); 
		bRunning	= false;
		
		if (myThread != null) 
			myThread.interrupt();
		
		try {
			hp.rsiSendMessage_disconnect(true);
		}
		catch (Exception e) {
			error("", e);
		}
	}
	
	/**
	 * Byte-array equality in which two nulls count as equal and a single null does not; used to
	 * compare an account template with the reader's copy.
	 */
	public boolean isEquals(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null)
			return true;
		if ((b1 == null || b2 == null))
			return false; // one of them is null
		if (b1.length != b2.length)
			return false;
		
		for (int i=0; i<b2.length; i++) {
			if (b1[i] != b2[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Maps an id read from the reader back to an account after removePrecedingZeros, using badge
	 * ids or employee ids as bUseBadgeInsteadOfEmployeeId says.
	 */
	public Account findAccount(String idToUse) {
		idToUse = MWUtils.removePrecedingZeros(idToUse);
		
		if (bUseBadgeInsteadOfEmployeeId) 
			return hpMW.getAccounts().findAccountByBadgeId(idToUse);
		else 
			return hpMW.getAccounts().findAccountByEmployeeIdNoZeros(idToUse);
	}
	
	/**
	 * Logs only when hpMW is in debug mode; each log line is tagged with RSI- plus the current
	 * device name.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();

		mwLog.log("RSI-"+devInfo.getName(), msg);
	}
	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();

		mwLog.error("RSI-"+devInfo.getName(), msg);
	}
	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();

		mwLog.error("RSI-"+devInfo.getName(), msg, e);
	}
	
	/**
	 * Decides whether an account can be written to the reader. It needs an id, and in badge mode
	 * badge ids one, two, then three are tried. It also needs a template that is non-null,
	 * non-empty and has a non-zero byte at index 8.
	 */
	public boolean doUpdateEmployee(Account a) {
		String	idToUse	= "";
		if (bUseBadgeInsteadOfEmployeeId) {
			idToUse = a.getBadgeId();
			if (MWUtils.isBlank(idToUse)) 
				idToUse = a.getBadgeId2();
			if (MWUtils.isBlank(idToUse)) 
				idToUse = a.getBadgeId3();			
		}
		else 
			idToUse = a.getEmployeeId();
			
		if (MWUtils.isBlank(idToUse)) {
			return false;
		}
		
		// Hand Punch
		byte[] handTemplate = a.getHandTemplateAsBytes();
		if (handTemplate == null) {
			return false;				
		}
		if (handTemplate.length == 0) {
			return false;
		}
		// reject if hand template incomplete
		if (handTemplate[8] == 0x00) {
			return false;				
		}
		
		return true;
	}
	
	/**
	 * Writes an account to the reader unless, without bForce, the reader already holds the same
	 * record. Returns true when nothing needs retrying, which covers removals, skipped placeholder
	 * templates and accounts with no id. Returns false when the write failed, and uploadEmployees
	 * then retries.
	 */
	public boolean updateEmployee(Account a, boolean bForce) {
		String	idToUse	= bUseBadgeInsteadOfEmployeeId?a.getBadgeId():a.getEmployeeId();

		// An all-zero nine-byte template (hex 000000000000000000) takes the employee off the
		// reader instead of writing it.
		if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000")) {
			log("Removing Emplyee From Device (000000000000000000) "+"AccountId#"+a.getId()+", Id="+idToUse);
			removeEmployee(idToUse);
			return true;
		}
		// A template of hex 111111111111111111 is kept off the reader and counts as done, so no
		// retries follow.
		if (a.getHandTemplate() != null && Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "111111111111111111")) {
			log("Template (111111111111111111) will not be used, waiting for device to re-enroll"
							+"AccountId#"+a.getId()+", Id="+idToUse);
			return true;
		}
		
		// A null or empty template returns false here, before any reader call is made.
		if (!doUpdateEmployee(a)) 
			return false;		
		
		// The badge fallback repeats the order used in doUpdateEmployee, so the id written matches
		// the one that passed that check.
		if (bUseBadgeInsteadOfEmployeeId && MWUtils.isBlank(idToUse)) 
			idToUse = a.getBadgeId2();
		if (bUseBadgeInsteadOfEmployeeId && MWUtils.isBlank(idToUse)) 
			idToUse = a.getBadgeId3();
		
		if (MWUtils.isBlank(idToUse)) {
			log("Missing Badge/Employee Id: AccountId#"+a.getId());
			return true;
		}
		
		byte[] handTemplate = a.getHandTemplateAsBytes();
		MWDeviceInfo devInfo = getDevInfo();
		boolean	bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false); 

		try {
			// RSIAuthority and RSIRejectTH are optional account values with -1 meaning unset; an
			// unset value neither triggers a rewrite nor overwrites the reader's current value.
			int iRSIAuthority	= MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
			int iRSIRejectTH	= MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);
			// Resolved before the comparison, so a changed schedule zone on its own is enough to
			// cause a rewrite.
			Integer schZoneId	= getEmployeeSchedule(a);
			
			RSIUserRecord ur = null;
			
			RSIResponse hpRespUD 	= hp.rsiSendUserRecord(idToUse);
			
			// Only a successful RSIResponseUserRecord reply is compared; any other reply falls
			// through to writing a new or updated record.
			if (!bForce && !hpRespUD.isError() && hpRespUD instanceof RSIResponseUserRecord) {
				ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
				
				boolean isSame = true;
				if (iRSIAuthority	>= 0 && ur.getAuthorityLevel() != iRSIAuthority)
					isSame = false;
				
				if (iRSIRejectTH	>= 0 && ur.getRejectThreshold() != iRSIRejectTH)
					isSame = false;
				
				if (!MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse))
					isSame = false;
				
				if (!isEquals(handTemplate, 			ur.getTemplate()))
					isSame = false;
				
				// A difference in any of the five compared fields clears isSame; only a full match
				// returns without writing.
				if (ur.getTimeZone() != schZoneId.intValue())
					isSame = false;
				
				if (isSame)
					return true;
			}
			
			// discard the device record if it has no id
			if (ur != null && MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId())))
				ur = null;
			
			// create user record if not set
			if (ur == null)
				ur = new RSIUserRecord();
				
			// When the reader's record has an id it is updated in place, so any field not set
			// below keeps the reader's value.
			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);
			
			if (iRSIAuthority	>= 0)
				ur.setAuthorityLevel(iRSIAuthority);
			if (iRSIRejectTH	>= 0)
				ur.setRejectThreshold(iRSIRejectTH);
			
			// The employee's schedule zone; with schedule checking off, the account's RSITimeZone, or 0
			// (always) without one.
			ur.setTimeZone(schZoneId);

			// Clamps a negative authority, threshold or zone to 0 before the record is sent.
			if (ur.getAuthorityLevel() < 0)
				ur.setAuthorityLevel(0);
			if (ur.getRejectThreshold() < 0)
				ur.setRejectThreshold(0);
			if (ur.getTimeZone() < 0)
				ur.setTimeZone(0);
			
			
			RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
			if (hpResp.isError()) {
				error("Could not update user: "+idToUse+" ("+hpResp.toString()+")");
				return false;
			}
			else {
				// With schedule checking on, the zone table is also sent after a successful user
				// write whenever scheduleTimeZones.isUpdated() reports false.
				if (bSchEnabled && !scheduleTimeZones.isUpdated())
					hp.rsiHereAreTimeZones(scheduleTimeZones);
				return true;
			}
		}
		catch (Exception e) {
			error("Could not update user: "+idToUse, e);
			return false;
		}
	}
	
	/**
	 * Failures are logged and swallowed, so callers such as updateEmployee report success even
	 * when the removal did not reach the reader.
	 */
	public void removeEmployee(String idToUse) {
		try {
			hp.rsiRemoveUserRecord(idToUse);
			log("Removed Employee: "+idToUse);
		}
		catch (Exception e) {
			error("Could not remove: "+idToUse, e);
		}
	}
	
	/**
	 * Checks the reply type before casting. On a match it logs the info, forwards its parsed bytes
	 * as hex in an RSI_HERE_IS_STATUS message and returns it; otherwise it returns null.
	 */
	protected Object getStatus() throws Exception {
		RSIResponse resp 		= hp.rsiSendReaderInfo();
		if (!resp.isError() && resp.getType() ==  'S') {
			RSIReaderInfo rsiReaderInfo = (RSIReaderInfo)resp;
			log(rsiReaderInfo.toString());
			Message m 		= new Message(hpMW, "RSI_HERE_IS_STATUS");
			m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
			m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
			hpMW.sendMessage(m);
			
			return rsiReaderInfo;
		}
		
		return null;
	}	

	/**
	 * Same pattern as getStatus, for the setup block; uploadSettingsIfNew skips its setup
	 * comparison when this returns null.
	 */
	protected Object getSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendSetup();
		if (!resp.isError() && resp.getType() ==  '9') {
			RSISetupData rsSetupData = (RSISetupData)resp;
			log(rsSetupData.toString());
			Message m 		= new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
			m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
			m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			
			return rsSetupData;
		}
		
		return null;
	}
	
	/**
	 * Same pattern again, for the extended setup block that holds the ready string compared in
	 * uploadSettingsIfNew.
	 */
	protected Object getExtSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendExtSetup();
		if (!resp.isError() && resp.getType() ==  'A') {
			RSIExtSetupData rsSetupData = (RSIExtSetupData)resp;
			log(rsSetupData.toString());
			
			Message m 		= new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
			m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
			m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			
			return rsSetupData;
		}
		
		return null;
	}
	
	/**
	 * Applies the same index-8 test as doUpdateEmployee to a record read from the reader, before
	 * that record is stored or reported.
	 */
	protected boolean isValidTemplate(RSIUserRecord ur) {
		if (ur.getTemplate() == null) {
			debug("Invalid Template: "+ur.toString());
			return false;
		}
		if (ur.getTemplate()[8] == 0x00) {
			debug("Incomplete Template: "+ur.toString());
			return false;				
		}
		return true;
	}

	/**
	 * Reports a user record from the reader to the server and, when the id matches a local
	 * account, also saves the template in that account's file. The server message is sent even
	 * when no account matches.
	 */
	protected void sendUserToServer(RSIUserRecord ur) {
		
		// do not save if template is incomplete
		if (!isValidTemplate(ur))
			return;
		
		Message m 		= new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
		m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
		m.addValue("RSI_IdUsed", ur.getEmployeeId()+"");
		m.addValue("RSI_HandTemplate", ur.getTemplate());
		m.addValue("RSI_TZ", ur.getTimeZone()+"");
		m.addValue("RSI_Authority", ur.getAuthorityLevel()+"");
		m.addValue("RSI_RejectTH", ur.getRejectThreshold()+"");
		
		Account a = findAccount(ur.getEmployeeId());
		if (a != null) {
			log("Saving To Account File: "+ur.getEmployeeId()+", "+MWUtils.getHexString(ur.getTemplate()));
			a.addValue("HandTemplate", ur.getTemplate());
			a.saveToFile();
		}
		else {
			log("No Account: "+ur.getEmployeeId()+", "+MWUtils.getHexString(ur.getTemplate()));
		}
		
		hpMW.sendMessage(m);
	}
	/**
	 * Width in characters of one user entry in a data bank string; backupUsers splits banks on
	 * this width.
	 */
	protected int	getUserRecordSize() {
		return 32;
	}
	/**
	 * Puts the reader in idle mode and reads data banks 0 to 999, stopping at the first empty one.
	 * It splits the banks into one line per user and sends the text as RSI_HERE_IS_DATA_BANK.
	 * Returns null on any failed or unexpected reply.
	 */
	protected String backupUsers() throws Exception {
		try {
			RSIResponse resp = hp.rsiEnterIdleMode();
			if (resp.isError())
				return null;
			
			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			int i;
			for (i=0; i< 1000; i++) {
				resp 		= hp.rsiSendDataBank(i);
				if (resp.isError() || resp.getType() !=  '6') 
					return null;
				
				RSIUserDataBank rsDB = (RSIUserDataBank)resp;
				log(rsDB.toString());
				
				if (rsDB.isEmpty())
					break;
				
				dataBanks.add(rsDB);
			}
			
			StringBuffer sbData = new StringBuffer();
			for (i=0; i<dataBanks.size(); i++) {
				RSIUserDataBank rsDB = dataBanks.get(i);
				String	dataBank = rsDB.getBankAsString();
				int j;
				// Integer division drops a trailing partial entry: a 70-character bank yields two
				// lines, and its last 6 characters are not kept.
				for (j=0; j<dataBank.length() / getUserRecordSize(); j++) {
					sbData.append(dataBank.substring(j*getUserRecordSize(), (j+1)*getUserRecordSize())).append("\n");
				}
			}
			String dataBank = sbData.toString();
			
			log("DataBank:\n"+dataBank);
			
			Message m 		= new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
			m.addValue("RSI_TerminalId", getDevInfo().getId()+"");
			m.addValue("RSI_DataBank", dataBank);
			hpMW.sendMessage(m);
			
			return dataBank;
		}
		catch (Exception e) {
			error("", e);
			return null;
		}
		finally {
			hp.rsiResume();
		}
	}	
	
	/**
	 * Runs an external command and returns its standard output line by line. Standard error is not
	 * read, and on failure whatever was read so far is returned.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		String l;
		BufferedReader r = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			l = "";
			while((l=r.readLine())!=null) {
				outputSB.append(l).append("\n");
			}
			
			r.close();
		}
		catch (Exception e) {
			error("", e);
		}
		finally {
			if (r != null) {
				try { r.close(); } catch (IOException e) {}
			}
			if (p != null)
				p.destroy();
		}
		return outputSB.toString();
	}
	
	/**
	 * Handles one external command while holding rsiLock and returns any result object. Unknown
	 * message types do nothing and return null, and failures are logged rather than thrown.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		final MWDeviceInfo devInfo = getDevInfo();

		// Raised before lock(), so the polling loop, which checks the flag before taking the lock,
		// stops competing for it; the flag is cleared only after unlock.
		bExternalMessage = true;
		rsiLock.lock();
		try {
			Object valueToReturn = null;
			
			log("Sending RSI Message: "+messageType);
			try {
				if ("BEEP".equals(messageType)) {
					hp.rsiBeep(10, 2);
				}
				else if ("CLEAR_USER_DB".equals(messageType)) {
					hp.rsiClearUserDataBase();
				}
				else if ("UPLOAD_BELLS".equals(messageType)) {
					hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
				}
				else if ("GET_READER_INFORMATION".equals(messageType)) {
					valueToReturn = getStatus();
				}
				else if ("GET_SETUP".equals(messageType)) {
					valueToReturn = getSetupData();
				}
				else if ("GET_EXT_SETUP".equals(messageType)) {
					valueToReturn = getExtSetupData();
				}
				else if ("BACKUP_USERS".equals(messageType)) {
					valueToReturn = backupUsers();
				}
				else if ("GET_USER_INFORMATION".equals(messageType)) {
					// also sends the user record to the server
					RSIResponse hpRespUD 	= hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) {
							log(ur.toString());
							valueToReturn = ur;
						}
						
						// save user
						if (ur != null)
							sendUserToServer(ur);
					}				
				}
				else if ("GET_USER_INFORMATION_LOCAL".equals(messageType)) {
					RSIResponse hpRespUD 	= hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) {
							log(ur.toString());
							valueToReturn = ur;
						}
					}				
				}
				else if ("RELOAD_ALL_ACCOUNTS".equals(messageType)) {
					uploadEmployees(true);
				}
				else if ("RELOAD_ACCOUNT".equals(messageType)) {
					// Only accounts in this device's list are rewritten, and always with bForce,
					// so the reader record is replaced even when it already matches.
					if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true)) {
						Account a = hpMW.getAccounts().getAccount(data);
						if (a != null) {
							long[] aIds = getDevInfo().getAccounts();
							for (int i=0; i<aIds.length; i++) {
								if (aIds[i] == a.getId()) {
									updateEmployee(a, true);
									break;
								}
							}
						}
					}
				}
				else if ("REMOVE_ACCOUNT".equals(messageType)) {
					removeEmployee(data);
				}
				else if ("PING".equals(messageType)) {
					// The command output is logged, not returned to the caller.
					String s = "ping "+devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				}
				else if ("TRACERT".equals(messageType)) {
					String s = "tracert "+devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
				}
				else if ("LOAD_MENU".equals(messageType)) {
					loadMenu();
				}
				else if ("CLEAR_MENU".equals(messageType)) {
					clearMenu();
				}

				log("RSI Message SENT: "+messageType);				
			}
			catch (Exception e) {
				error("Could not send message: "+messageType, e);
			}		
			return valueToReturn;
		}
		finally {
			rsiLock.unlock();
			bExternalMessage = false;			
		}
	}
	
	/**
	 * Builds a function-key menu script from the device settings, runs fkparse on it and uploads
	 * the 4096-byte binary it produces. When no cost center, exception or money collection is
	 * configured, it clears the menu instead. Returns false only when an exception occurs.
	 */
	protected boolean loadMenu() {
		final MWDeviceInfo devInfo 	= getDevInfo();
		if (!devInfo.getValue("RSI_COLLECT_MONEY", false) &&
			devInfo.getValue("RSI_CC1_TYPE", 0) == 0 &&
			devInfo.getValue("RSI_CC2_TYPE", 0) == 0 &&
			devInfo.getValue("RSI_CC3_TYPE", 0) == 0 &&
			MWUtils.isBlank(devInfo.getValue("RSI_F1_CE1_ID", "")) &&
			MWUtils.isBlank(devInfo.getValue("RSI_F1_CE2_ID", "")) &&
			MWUtils.isBlank(devInfo.getValue("RSI_F1_CE3_ID", "")) &&
			MWUtils.isBlank(devInfo.getValue("RSI_F2_CE1_ID", "")) &&
			MWUtils.isBlank(devInfo.getValue("RSI_F2_CE2_ID", "")) &&
			MWUtils.isBlank(devInfo.getValue("RSI_F2_CE3_ID", ""))) {
			
			clearMenu();
			
			return true;			
		}
		
		try {
			// Menu files go in bin/Menu plus the device id, under the directory two levels above
			// where HandPunchMW.class is loaded from; fkparse is run from that bin directory.
			URL u 				= getClass().getClassLoader().getResource("HandPunchMW.class");
			File f 				= new File(u.getPath());
			File rootDirOrig 	= new File(f.getParentFile().getParentFile(), "bin");
			File rootDir		= new File(f.getParentFile().getParentFile(), "bin");
			rootDir				= new File(rootDir, "Menu"+devInfo.getId());
			rootDir.mkdirs();
			
			File fMenuFile		= new File(rootDir, "HandPunchMenu.txt");
			
			
			StringWriter sw = new StringWriter(); 
			PrintWriter fWriter = new PrintWriter(sw);
			
			// Each COLLECT block points NEXT at the block written before it, so the last one
			// written is the entry point and prompts run in reverse order. With F1 exception 1 and
			// cost center 1 both set, COLLECTF1_1 comes first and chains to COLLECTF1_E1.
			String f1LastFunction = "";
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE3_ID", ""))) {
				fWriter.println("COLLECT COLLECTF1_E3");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F1_CE3_PROMPT", "EXCEPTION 3")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 22    ; Exception 3");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_E3";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE2_ID", ""))) {
				fWriter.println("COLLECT COLLECTF1_E2");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F1_CE2_PROMPT", "EXCEPTION 2")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 21    ; Exception 2");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_E2";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F1_CE1_ID", ""))) {
				fWriter.println("COLLECT COLLECTF1_E1");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F1_CE1_PROMPT", "EXCEPTION 1")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 20    ; Exception 1");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_E1";
			}
			
			
			if (devInfo.getValue("RSI_CC3_TYPE", 0) > 0) {
				fWriter.println("COLLECT COLLECTF1_3");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_CC3_PROMPT", "COST CENTER 3")+"\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				// The TACODE is 39 plus the configured type, so RSI_CC3_TYPE 2 writes TACODE 41.
				fWriter.println(" TACODE "+(39 + devInfo.getValue("RSI_CC3_TYPE", 0))+"    ; CC Level 3");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_3";
			}
			if (devInfo.getValue("RSI_CC2_TYPE", 0) > 0) {
				fWriter.println("COLLECT COLLECTF1_2");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_CC2_PROMPT", "COST CENTER 2")+"\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE "+(39 + devInfo.getValue("RSI_CC2_TYPE", 0))+"    ; CC Level 2");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_2";
			}
			if (devInfo.getValue("RSI_CC1_TYPE", 0) > 0) {
				fWriter.println("COLLECT COLLECTF1_1");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_CC1_PROMPT", "COST CENTER 1")+"\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE "+(39 + devInfo.getValue("RSI_CC1_TYPE", 0))+"    ; CC Level 1");
				if (!MWUtils.isBlank(f1LastFunction))
					fWriter.println(" NEXT "+f1LastFunction);
				fWriter.println("END");
				f1LastFunction = "COLLECTF1_1";
			}
			
			
			
			// F2 chains the same way, and money collection is written last, so it becomes the
			// first prompt.
			String f2LastFunction = "";
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE3_ID", ""))) {
				fWriter.println("COLLECT COLLECTF2_E3");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F2_CE3_PROMPT", "EXCEPTION 3")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 25    ; Exception 3");
				if (!MWUtils.isBlank(f2LastFunction))
					fWriter.println(" NEXT "+f2LastFunction);
				fWriter.println("END");
				f2LastFunction = "COLLECTF2_E3";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE2_ID", ""))) {
				fWriter.println("COLLECT COLLECTF2_E2");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F2_CE2_PROMPT", "EXCEPTION 2")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 24    ; Exception 2");
				if (!MWUtils.isBlank(f2LastFunction))
					fWriter.println(" NEXT "+f2LastFunction);
				fWriter.println("END");
				f2LastFunction = "COLLECTF2_E2";
			}
			if (!MWUtils.isBlank(devInfo.getValue("RSI_F2_CE1_ID", ""))) {
				fWriter.println("COLLECT COLLECTF2_E1");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_F2_CE1_PROMPT", "EXCEPTION 1")+"\"");
				fWriter.println(" LENGTH 1");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 23    ; Exception 1");
				if (!MWUtils.isBlank(f2LastFunction))
					fWriter.println(" NEXT "+f2LastFunction);
				fWriter.println("END");
				f2LastFunction = "COLLECTF2_E1";
			}
			
			if (devInfo.getValue("RSI_COLLECT_MONEY", false)) {
				fWriter.println("COLLECT COLLECTF2_1");
				fWriter.println(" PROMPT \""+devInfo.getValue("RSI_COLLECT_MONEY_PROMPT", "ENTER AMOUNT")+"\"");
				fWriter.println(" LENGTH 7");
				fWriter.println(" TYPE NUMBER2");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE 34");
				if (!MWUtils.isBlank(f2LastFunction))
					fWriter.println(" NEXT "+f2LastFunction);
				fWriter.println("END");
				f2LastFunction = "COLLECTF2_1";
			}
			
			
			// The TABLE binds F1 and F2 to the first block of their chains; a FORCE_F_ON_PUNCH
			// value of F1 or F2 also binds F0 to that chain.
			fWriter.println("TABLE");
			if (!MWUtils.isBlank(f1LastFunction)) {
				if ("F1".equals(devInfo.getValue("FORCE_F_ON_PUNCH", "")))
					fWriter.println("F0 "+f1LastFunction+"      FIRST");
				fWriter.println("F1 "+f1LastFunction+"      FIRST");
			}
			if (!MWUtils.isBlank(f2LastFunction)) {
				if ("F2".equals(devInfo.getValue("FORCE_F_ON_PUNCH", "")))
					fWriter.println("F0 "+f2LastFunction+"      FIRST");			
				fWriter.println("F2 "+f2LastFunction+"      FIRST");
			}
			fWriter.println("END");
			fWriter.close();
			
			
			log(sw.toString());
			// The script is built in memory first so that it can be logged before the file is
			// written.
			fWriter = new PrintWriter(new FileWriter(fMenuFile));
			fWriter.write(sw.toString());
			fWriter.close();
			
			String sCmd = rootDirOrig.getAbsolutePath()+"\\fkparse \""+fMenuFile.getAbsolutePath()+"\"";
			log("Parsing Menu File: "+sCmd);
			ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
			pcmd.start();
			
			// wait up to 5 seconds for the parser, then stop it
			long t = System.currentTimeMillis();
			while (pcmd.isRunning()) {
				if (System.currentTimeMillis() - t < 5000) {
					try {Thread.sleep(200);}
					catch (Exception e) {e.printStackTrace();}
				}
				else {
					// After the five-second deadline, stopAll is called on each check until the
					// parser reports that it has stopped.
					pcmd.stopAll();
				}
			}
			
			log("Parsing Menu Result: "+pcmd.getResult());
			
			// The binary is sent only when one read fills the whole 4096-byte buffer; a shorter
			// file is logged and skipped without an error.
			byte[] 		data  	= new byte[4096];
			File menuFile = new File(fMenuFile.getParentFile(), "HandPunchMenu.bin");
			log("Sending Menu File: "+menuFile.getAbsolutePath()+", "+menuFile.exists()+", "+menuFile.length());
			FileInputStream fin			= new FileInputStream(menuFile);
			try {
				int	numRead = fin.read(data);
				if (numRead >= 4096) {
					RSIResponse resp = hp.rsiHereIsFkeyData(data);
					debug(resp.toString());
				}
			}
			finally {
				fin.close();
			}
			
			return true;
		}
		catch (Exception e) {
			error("Could Not Load Menu", e);
			return false;
		}
	}
	/**
	 * Sends a 4096-byte block whose first 2048 bytes are 0xFF and the rest zero; errors are only
	 * logged.
	 */
	protected void clearMenu() {
		try {
			byte[] data = new byte[4096];
			for (int i=0; i<2048; i++)
				data[i] = (byte)0xFF;
			log("Clearing Menu.");
			RSIResponse resp = hp.rsiHereIsFkeyData(data);
			debug("Clear Menu Result: "+resp.toString());
		}
		catch (Exception e) {
			error("Could not clear menu", e);
		}
	}

	/**
	 * Time of the last employee upload; -1 means none yet, which makes hasNewEmpInfo report new
	 * data on the first pass.
	 */
	protected  long lastEmpsUploaded = -1;
	/**
	 * Returns true at the first assigned account changed after lastEmpsUploaded. Missing accounts
	 * met before that point are requested from hpMW and do not count as changes.
	 */
	protected boolean hasNewEmpInfo() {
		if (lastEmpsUploaded == -1)
			return true;
		
		long[] aIds = getDevInfoForAccounts().getAccounts();
		if (aIds == null)
			return false;
		
		Account a;
		for (int i=0; i<aIds.length; i++) {
			a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)			
				hpMW.needAccount(aIds[i]);
			else {
				if (a.getLastUpdated() > lastEmpsUploaded)
					return true;				
			}
		}
		return false;
	}
	
	/**
	 * Last setup blocks read from the reader; reset to null after each upload, so the next call
	 * reads back what the reader now holds.
	 */
	protected RSISetupData	lastRsiSetup = null;
	protected RSIExtSetupData lastExRsiSetup = null;
	
	/**
	 * Compares selected device settings with the reader's setup and extended setup, and uploads a
	 * block only when a value differs, so idle passes do not rewrite unchanged settings.
	 */
	protected void uploadSettingsIfNew() throws Exception {
		MWDeviceInfo	di 		= getDevInfo();
		if (lastRsiSetup == null) {
			lastRsiSetup 	= (RSISetupData)getSetupData();
		}
		if (lastRsiSetup != null) {
			// Each setting defaults to the reader's own value, so an unset key never counts as a
			// change.
			int	rejectThreshNew = di.getValue("RSI_GLOBAL_REJECT", 	lastRsiSetup.getSystemRejectThreshold());
			int timeAmPm 		= di.getValue("RSI_DISP_AM_PM", 		lastRsiSetup.isAmPm());
			int accountMode 	= di.getValue("RSI_ACCOUNTING_MODE", 	lastRsiSetup.getAccountingMode());

			// A global reject value of 0 also means keep the reader's value.
			if (rejectThreshNew == 0)
				rejectThreshNew = lastRsiSetup.getSystemRejectThreshold();
			
			boolean	bHasChechange = rejectThreshNew != lastRsiSetup.getSystemRejectThreshold();
			bHasChechange = bHasChechange || timeAmPm != lastRsiSetup.isAmPm();
			bHasChechange = bHasChechange || accountMode != lastRsiSetup.getAccountingMode();
			
			if (bHasChechange) {
				lastRsiSetup.setSystemRejectThreshold(rejectThreshNew);
				lastRsiSetup.setAmPm((byte)timeAmPm);
				// The accounting mode is stored as a flag that only a setting of 1 turns on.
				lastRsiSetup.setAccountingMode(accountMode == 1);
				hp.rsiHereIsSetupData(lastRsiSetup);				
				lastRsiSetup 	= null;
			}
		}

		if (lastExRsiSetup == null) {
			lastExRsiSetup 	= (RSIExtSetupData)getExtSetupData();
		}
		if (lastExRsiSetup != null) {
			String devReady 		= lastExRsiSetup.getReadyString();			
			String readyString 		= di.getValue("RSI_READY_STRING", 	devReady);
			
			if (readyString == null)
				readyString = "";
			if (devReady == null)
				devReady = "";
			
			// One leading and one trailing | are stripped, so "|READY|" becomes READY; the
			// comparison then ignores case and surrounding spaces.
			if (readyString.startsWith("|"))
				readyString = readyString.substring(1);
			if (readyString.endsWith("|"))
				readyString = readyString.substring(0, readyString.length()-1);
			
			boolean	bHasChechange = !MWUtils.equals(devReady.trim().toLowerCase(), readyString.trim().toLowerCase());
			if (bHasChechange) {
				lastExRsiSetup.setReadyString(readyString);
				hp.rsiHereIsExtSetupData(lastExRsiSetup);				
				lastExRsiSetup 	= null;
			}
		}
	}
	

	/**
	 * Rebuilds the schedule zones, then writes each assigned account that has a template, trying
	 * each up to three times one second apart. The first pass only requests missing accounts from
	 * hpMW; the second pass skips any still missing.
	 */
	protected void uploadEmployees(boolean bForce) {
		
		reloadEmployeeSchedules();
		
		// Stamped before the writes, so an account changed while the upload runs is newer than the
		// stamp and gets picked up next time.
		lastEmpsUploaded = System.currentTimeMillis();
		long[] aIds = getDevInfoForAccounts().getAccounts();
		if (aIds == null)
			return;

		log("Sending New Employees: "+"# Accounts: "+aIds.length);
		int i;
		Account a;
		for (i=0; i<aIds.length && isRunning(); i++) {
			a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)			
				hpMW.needAccount(aIds[i]);
		}
		
		for (i=0; i<aIds.length && isRunning(); i++) {
			a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null) 
				continue;
			
			byte[] handTemplate = a.getHandTemplateAsBytes();
			if (handTemplate == null)
				continue;
			if (handTemplate.length == 0)
				continue;
			
			int numTries = 0;
			// Retrying ends when updateEmployee returns true, after three failures, when the
			// device stops, or when the sleep is interrupted.
			while (numTries < 3 && isRunning()) {
				boolean bOK = updateEmployee(a, bForce);
				
				if (bOK == true) 
					break;
				
				try {
					Thread.sleep(1000);
					numTries++;
				}
				catch (Exception e) {
					error("", e);
					break;
				}
			}
		}
	}

	/**
	 * Compares two data-log replies by their parsed bytes.
	 */
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
		byte[]	d1	= dL1.getParsedData();
		byte[]	d2	= dL2.getParsedData();
		
		return MWUtils.equals(d1, d2);
	}

	/**
	 * Requests a menu upload on the next idle pass; run sets it again five hours after the last
	 * successful load.
	 */
	protected	boolean	bLoadMenu			= true;
	/**
	 * The punch waiting to be delivered, plus any amount, cost center or exception values added
	 * from later log entries. Each change is saved to the terminal file so that run can reload it
	 * after a restart.
	 */
	protected	MessageDataLog	CURRENT_MESSAGE_TO_SEND;
	/**
	 * Time the pending punch was created or reloaded; drives delivery after two idle minutes and
	 * is -1 once the punch is delivered.
	 */
	protected	long	CURRENT_MESSAGE_LOADED_AT_TIME;
	/**
	 * Sends the pending punch, deletes its terminal file and clears it; does nothing when no punch
	 * is pending.
	 */
	protected void deliverCurrentMessage() {
		if (CURRENT_MESSAGE_TO_SEND != null) {
			hpMW.sendMessage(CURRENT_MESSAGE_TO_SEND);
			CURRENT_MESSAGE_TO_SEND.deleteTerminalFile(getDevInfo().getId());
			CURRENT_MESSAGE_TO_SEND			= null;
			CURRENT_MESSAGE_LOADED_AT_TIME	= -1;
		}
	}

	/**
	 * Result of one data-log read: whether an entry was handled, which makes run skip its idle
	 * work and sleep, and the bSendPrev value for the next read.
	 */
	protected class ProcessRes {
		protected boolean bHadMessage 	= true;
		protected boolean bSendPrev 	= true;
	}

	/**
	 * Fetches one data-log element and acts on its format. Reader errors and unexpected replies
	 * return bSendPrev true; every other path returns false.
	 */
	protected ProcessRes rsiGetDataLogElement(final MWDeviceInfo devInfo, boolean bSendPrev) throws Exception {
		RSIResponse	hpResp 		= hp.rsiGetDataLogElement(bSendPrev);
		ProcessRes res = new ProcessRes();

		if (hpResp.isError()) {
			log(hpResp.toString());
			res.bSendPrev = true;
			res.bHadMessage = true;
			return res;
		}
		else if (!(hpResp instanceof RSIResponseDataLog)) {
			log(hpResp.toString());
			res.bSendPrev = true;
			res.bHadMessage = true;
			return res;
		}
		
		// update last time connected to terminal
		getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
		
		RSIResponseDataLog hpDataLog 	= (RSIResponseDataLog)hpResp;
		
		// A negative format is logged and skipped.
		if (hpDataLog.getFormat() < 0) {
			log(hpResp.toString());
			res.bSendPrev 	= false;
			res.bHadMessage = true;
			return res;
		}
		
		if (hpDataLog.getFormat() == 0) {
			// no more data in the data log
			if (CURRENT_MESSAGE_TO_SEND != null && System.currentTimeMillis() - CURRENT_MESSAGE_LOADED_AT_TIME > 1000 * 60 * 2) {
				// deliver current message if message is older than 2 minutes
				deliverCurrentMessage();
			}

			res.bHadMessage = false;
			res.bSendPrev 	= false;
			return res;
		}

		log(hpResp.toString());
		
		if (hpDataLog.getFormat() == 3) { // format 3
			// previous events acknowledged, deliver the pending punch
			deliverCurrentMessage();
			res.bHadMessage = true;
			res.bSendPrev 	= false;	// we have delivered, now get new message
			return res;
		}
		else if (hpDataLog.getFormat() == 1) { // format 1
			// Format 1 first delivers any pending punch, then reads the employee's record from the
			// reader and reports it through sendUserToServer.
			deliverCurrentMessage();
			
			RSIResponse		hpRespUD 	= hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
			
			log("InsideEnroll: "+hpResp.toString());
			if (hpRespUD instanceof RSIResponseUserRecord) {
				sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());
			}
			else {
				error("Invalid Response from rsiSendUserRecord: "+hpRespUD.getClass().getName());
			}
			res.bHadMessage = true;
			res.bSendPrev 	= false;
			return res;
		}
		else if (hpDataLog.getFormat() == 7 || hpDataLog.getFormat() == 15) {
			// punch message ---------------------------------------------------------
			
			if (hpDataLog.getTAType() <= 0x07) { // it is a punch
				
				// A new punch releases the previous one, so a punch waits until the next punch, a
				// format 3 or 1 entry, or two idle minutes.
				deliverCurrentMessage();
				
				CURRENT_MESSAGE_TO_SEND 		= new MessageDataLog(hpMW, hpDataLog);
				CURRENT_MESSAGE_LOADED_AT_TIME	= System.currentTimeMillis();
				
				CURRENT_MESSAGE_TO_SEND.addValue("TZ",	myTZ);
				
				CURRENT_MESSAGE_TO_SEND.addValue("HandPunchId", devInfo.getId()+"");
				CURRENT_MESSAGE_TO_SEND.addValue("DevID", hp.ip);
				CURRENT_MESSAGE_TO_SEND.addValue("DevType", devInfo.getType()+"");
				CURRENT_MESSAGE_TO_SEND.addValue("TerminalId", devInfo.getId()+"");
				
				if (bUseBadgeInsteadOfEmployeeId) 
					CURRENT_MESSAGE_TO_SEND.addValue("BadgeId", hpDataLog.getEmployeeId());
				else 
					CURRENT_MESSAGE_TO_SEND.addValue("EmployeeId", hpDataLog.getEmployeeId());
				
				// RSI_CC_TYPE counts from 1 in the settings and from 0 in the message: the default
				// 1 sends CostTreeIndex 0.
				int	 ccTreeIndx 				= devInfo.getValue("RSI_CC_TYPE", 1) - 1;
				CURRENT_MESSAGE_TO_SEND.addValue("CostTreeIndex", 	ccTreeIndx+"");

				// TA types 1, 3, 2, 5 and 7 map to InOutType 1, 2, 10, 11 and 9; punch types 0, 4
				// and 6 are sent without an InOutType.
				if (hpDataLog.getTAType() == 1) { // in
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "1");				
				}
				else if (hpDataLog.getTAType() == 3) { // out
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "2");				
				}
				else if (hpDataLog.getTAType() == 2) { // in / meal
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "10");				
				}
				else if (hpDataLog.getTAType() == 5) { // out / meal 
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "11");				
				}
				else if (hpDataLog.getTAType() == 7) { // code
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "9");				
				}
				
				// save message to file here
				CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(getDevInfo().getId());
				
				// send the user record to the server
				RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
				if (hpRespUD instanceof RSIResponseUserRecord)
					sendUserToServer(((RSIResponseUserRecord)hpRespUD).getUserRecord());

			}
			else if (hpDataLog.getTAType() == 0x34) { //collect amount
				// An amount entry turns the pending punch into InOutType 8 and carries the TA code
				// as Amount1.
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received amount value without message loaded previously: "+hpDataLog.toString());
				}
				else {
					CURRENT_MESSAGE_TO_SEND.addValue("Amount1", hpDataLog.getTACode());
					CURRENT_MESSAGE_TO_SEND.addValue("InOutType", "8");
					
					// save message to file here
					CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(getDevInfo().getId());				
				}
			}
			else if (hpDataLog.getTAType() >= 0x40 && hpDataLog.getTAType() < 0x45) { //collect cost center
				// TA types 0x40 to 0x44 fill CCCollected1 to CCCollected5; for example, 0x42 sets
				// CCCollected3.
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received cc value without message loaded previously: "+hpDataLog.toString());
				}
				else {
					CURRENT_MESSAGE_TO_SEND.addValue("CCCollected"+(hpDataLog.getTAType() - 0x40 + 1), hpDataLog.getTACode());
					// save message to file here
					CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(getDevInfo().getId());				
				}
			}
			else if (hpDataLog.getTAType() >= 0x20 && hpDataLog.getTAType() <= 0x25) { 
				// TA types 0x20 to 0x25 select exception slots 0 to 5, the F1 slots first and then
				// the F2 slots. For example, 0x23 reads RSI_F2_CE1_ID and stores it as
				// ExceptionCollected3; a slot with no configured id is ignored.
				if (CURRENT_MESSAGE_TO_SEND == null) {
					error("Received Exception value without message loaded previously: "+hpDataLog.toString());
				}
				else {
					int expNum = hpDataLog.getTAType() - 0x20;
					String ceId = null;
					switch (expNum) {
						case 0 : ceId 	= devInfo.getValue("RSI_F1_CE1_ID", ""); break;
						case 1 : ceId 	= devInfo.getValue("RSI_F1_CE2_ID", ""); break;
						case 2 : ceId 	= devInfo.getValue("RSI_F1_CE3_ID", ""); break;
						case 3 : ceId 	= devInfo.getValue("RSI_F2_CE1_ID", ""); break;
						case 4 : ceId 	= devInfo.getValue("RSI_F2_CE2_ID", ""); break;
						case 5 : ceId 	= devInfo.getValue("RSI_F2_CE3_ID", ""); break;
					}
					
					if (!MWUtils.isBlank(ceId)) {
						CURRENT_MESSAGE_TO_SEND.addValue("ExceptionCollected"+expNum, ceId);
						CURRENT_MESSAGE_TO_SEND.addValue("ExceptionCollectedVal"+expNum, hpDataLog.getTACode());
						
						// save message to file here
						CURRENT_MESSAGE_TO_SEND.saveToTerminalFile(getDevInfo().getId());
					}
				}				
			}
		}
		// Other formats and TA types are acknowledged without further action.
		res.bSendPrev = false;
		res.bHadMessage = true;
		return res;
	}
	
	/**
	 * Polling loop. Each pass takes rsiLock, checks the status CRC and handles one data-log
	 * element; only when the log had nothing does it do periodic maintenance and sleep. An
	 * exception sets bSendPrev and waits 15 seconds before the next pass.
	 */
	@Override
	public void run() {
		final MWDeviceInfo devInfo 	= getDevInfo();

		// RSI_CHECK_INTERVAL is in seconds; the default 1 gives a one-second idle sleep.
		long checkInterval			= 1000 * devInfo.getValue("RSI_CHECK_INTERVAL", 1);
		long lastUpdateOfTime		= -1;
		long lastUpdateOfDevInfo	= -1;
		long menuLoadOn				= -1;
		
		debug("Setting Update Interval To: "+devInfo.getValue("RSI_CHECK_INTERVAL", 1));
		
		// A punch left pending before a restart is reloaded here so that it is still delivered.
		CURRENT_MESSAGE_TO_SEND = MessageDataLog.loadFromTerminalFile(hpMW, getDevInfo().getId());
		if (CURRENT_MESSAGE_TO_SEND != null)
			CURRENT_MESSAGE_LOADED_AT_TIME = System.currentTimeMillis();

		boolean bSendPrev = true;
		while (isRunning() && !myThread.isInterrupted()) {
			try {				
				boolean bHadMessage 	= false;
				
				// Yields to sendMessage without touching the lock while an external command is
				// waiting.
				if (bExternalMessage) {
					Thread.sleep(100);
					continue;
				}
				rsiLock.lock();

				RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
				// The continue leaves rsiLock held; the finally block releases it.
				if (rsiCRCResp.isError()) {
					debug("CRC Check Error: "+rsiCRCResp.rv);
					Thread.sleep(1000 * 2);
					continue;
				}
				
				ProcessRes res = rsiGetDataLogElement(devInfo, bSendPrev);
				bHadMessage = res.bHadMessage;
				bSendPrev 	= res.bSendPrev;
			
				if (isRunning() && !bHadMessage) {
					// Every 12 hours it reloads the extended setup, status and setup, backs up
					// users unless RSI_BACKUP_HAND_TEMPLATES is false, and resends the bell
					// schedule when one is configured.
					if (System.currentTimeMillis() - lastUpdateOfDevInfo > 1000 * 60 * 60 * 12) {
						lastUpdateOfDevInfo = System.currentTimeMillis();
						getExtSetupData();
						getStatus();
						getSetupData();
						if (devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true))
							backupUsers();
						if (!MWUtils.isBlank(devInfo.getValue("RSI_BELLS", ""))) 
							hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
					}
					
					// The reader clock is set from myTZ every five minutes.
					if (System.currentTimeMillis() - lastUpdateOfTime > 1000 * 60 * 5) {
						hp.rsiHereIsTime(myTZ);
						lastUpdateOfTime = System.currentTimeMillis();
					}
				}
				
				// menuLoadOn starts at -1, so the first pass always loads the menu. After that the
				// menu reloads every five hours, and a failed load is retried on each idle pass.
				if (menuLoadOn + 1000 * 60 * 60 * 5 < System.currentTimeMillis()) {
					bLoadMenu = true;
				}
				
				if (isRunning() && !bHadMessage && bLoadMenu) {
					if (loadMenu()) {
						bLoadMenu = false;
						menuLoadOn = System.currentTimeMillis();
					}
				}
				
				if (isRunning() && !bHadMessage && hasNewEmpInfo()) {

					// With template sync off, the stamp still moves forward, so hasNewEmpInfo does
					// not fire on every pass.
					if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true)) {
						uploadEmployees(false);
					}
					else {
						lastEmpsUploaded = System.currentTimeMillis();
						log("Sending New Employees To Device Done: Sync Not Enabled");
					}
				}
				
				// check if any options have changed and upload new setup data if needed
				if (isRunning() && !bHadMessage) 
					uploadSettingsIfNew();
				
				// Released before sleeping so that sendMessage callers can run during the
				// interval.
				rsiLock.unlock();
				if (isRunning() && !bHadMessage) {
					if (CURRENT_MESSAGE_TO_SEND == null) {
						Thread.sleep(checkInterval);
					}
					else {
						// short sleep while a message is waiting to be delivered
						Thread.sleep(1000 * 5);
					}
				}
			}
			catch (IOException e) {
				// After an I/O error, the next read passes bSendPrev true.
				bSendPrev 	= true;
				error("General HP Read#1 error ", e);
				
				try {
					if (isRunning())
						Thread.sleep(1000 * 15);
				}
				catch (Exception e2) {}
			}
			catch (Exception e) {
				bSendPrev 	= true;
				error("General HP Read#2 error ", e);
				try {
					if (isRunning())
						Thread.sleep(1000 * 15);
				}
				catch (Exception e2) {}
			}
			finally {
				// Covers the continue and exception paths that skip the unlock above.
				if (rsiLock.isHeldByCurrentThread())
					rsiLock.unlock();
			}
			
		}// while loop
	}
	
	
	
	
	
	
	/**
	 * Zone table built from account schedules; reloadEmployeeSchedules replaces it with the result
	 * of push(), and updateEmployee sends it after user writes.
	 */
	RSITimeZonesRecord	scheduleTimeZones 	= new RSITimeZonesRecord();
	Map<Long,Integer> 	emplToSchZoneIdMap 	= new HashMap<Long,Integer>(); // account id to schedule zone id
	/**
	 * True until the first reload, so the first getEmployeeSchedule call with schedules enabled
	 * builds the whole map.
	 */
	boolean				bReloadScheduleZones= true;
	
	/**
	 * Returns the zone id written into an account's user record. With CHECK_SCHEDULE off, it is
	 * the account's RSITimeZone value, or SCH_ZONE_ID_ALWAYS when that value is missing or
	 * negative. With checking on, accounts that are not schedule-checked get ALWAYS and the rest
	 * get a cached id.
	 */
	public Integer getEmployeeSchedule(Account a) {
		MWDeviceInfo devInfo = getDevInfo();
		boolean	bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false); 
		if (!bSchEnabled) {
			int i = MWUtils.parseInt(a.getValue("RSITimeZone"), -1);
			if (i > -1)
				return new Integer(i);
			else
				return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}

		// No Schedule Checking no need for Work Schedule
		if (!a.isCheckSchedule()) {
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}

		Long emplId		= new Long(a.getId());
		Integer schId 	= null;
		// After a full reload, an account missing from the rebuilt map is recorded as NEVER.
		if (bReloadScheduleZones) {
			reloadEmployeeSchedules();
			schId 	= emplToSchZoneIdMap.get(emplId);
			
			if (schId == null) {
				schId = RSITimeZonesRecord.SCH_ZONE_ID_NEVER; 
				
				emplToSchZoneIdMap.put(emplId, schId);
			}
		}
		else {
			// Otherwise a missing entry is computed for this account alone and added to the map.
			schId 	= emplToSchZoneIdMap.get(emplId);
			
			if (schId == null) {
				schId = loadEmployeeSchedule(a); 
				
				emplToSchZoneIdMap.put(emplId, schId);
			}				
		}
		
		return schId;
	}
	
	/**
	 * Starts a new zone table and an empty map. When schedule checking is on, it then computes a
	 * zone for each loaded account assigned to the device and asks hpMW for the missing ones.
	 */
	public void reloadEmployeeSchedules() {
		scheduleTimeZones = scheduleTimeZones.push();
		emplToSchZoneIdMap.clear();
		bReloadScheduleZones = false;

		MWDeviceInfo devInfo 	= getDevInfo();
		boolean	bSchEnabled 	= devInfo.getValue("CHECK_SCHEDULE", false); 
		if (!bSchEnabled) {
			return;
		}
		
		MWDeviceInfo devInfo_ForAccounts = getDevInfoForAccounts();
		
		long[] aIds = devInfo_ForAccounts.getAccounts();
		if (aIds == null || aIds.length == 0)
			return;
		
		Account a;
		Integer	schId;
		for (int i=0; i<aIds.length; i++) {
			a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)			
				hpMW.needAccount(aIds[i]);
			else {
				schId = loadEmployeeSchedule(a);
				emplToSchZoneIdMap.put(new Long(a.getId()), schId);
			}
		}
	}
	
	/**
	 * Returns NEVER for accounts that cannot go to the reader or have no upcoming schedule, and
	 * ALWAYS for accounts without schedule checking. Otherwise it returns the id that
	 * scheduleTimeZones.add gives their zone, or NEVER when add returns null.
	 */
	private Integer loadEmployeeSchedule(Account a) {
		
		if (!doUpdateEmployee(a)) 
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;

		if (!a.isCheckSchedule()) {
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		}

		MWDeviceInfo devInfo = getDevInfo();

		// A local myTZ read fresh from the settings, separate from the field set in init.
		String myTZ = devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);

		RSIScheduleTimeZone emplSZ = getSchZoneForEmployee(a, tz);
		if (emplSZ.list.size() == 0) {
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		}
		else {
			Integer schId = scheduleTimeZones.add(emplSZ);
			
			if (mwLog.getHandPunchMW().isDebug())
				mwLog.log("RSI-"+devInfo.getName(), a.getEmployeeId()+" "+emplSZ.toString());

			if (schId != null)
				return schId;
			else
				return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		}
	}
	
	/**
	 * Builds a zone from the account's schedules in the device time zone, keeping only those whose
	 * latest out time, in minutes since the epoch, is after the current minute.
	 */
	private RSIScheduleTimeZone getSchZoneForEmployee(Account a, TimeZone tz) {
		long nowMIN = System.currentTimeMillis() / 60000;			
		List<WorkSch> schList = a.getWorkSchedules(tz);
		
		// skip schedules already passed
		RSIScheduleTimeZone schZone = new RSIScheduleTimeZone();

		WorkSch s;
		for (int i=0; i<schList.size(); i++) {
			s = schList.get(i);
			if (s.getMaxOutTimeMIN() > nowMIN) {
				schZone.addScheduleTimeZoneDay(s, tz);				
			}
		}
		
		return schZone;
	}

	

}
