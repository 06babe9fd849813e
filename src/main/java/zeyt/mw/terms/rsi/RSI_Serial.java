/*
 * Connects the middleware to one serially attached RSI hand-punch terminal through RSIPunchSerial
 * and keeps it in sync with the server. init reads the device settings and starts a thread whose
 * run loop connects on each pass, checks the unit, reads one data-log element and reports punches
 * and user records to HandPunchMW. When no punch arrived, the same pass also does timed extras,
 * menu loading, employee template uploads and settings pushes, then disconnects and sleeps.
 * Commands from outside arrive through sendMessage, and the fair commLock keeps them from
 * interleaving with a polling pass. Employee schedule zones are cached per account in
 * emplToSchZoneIdMap and collected into scheduleTimeZones for upload.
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
import java.util.Calendar;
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
import zeyt.mw.StatusConsumer;
import zeyt.mw.WorkSch;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class RSI_Serial implements Runnable, MWDevice
	{
	protected Thread myThread;
	protected MWDeviceInfo cached_devInfo;

	/**
	 * Looks up the live settings from HandPunchMW by the cached id on every call, so later config
	 * changes are seen, and falls back to the copy passed to init when the middleware no longer
	 * knows the device.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if(_devInfo == null)
			{
			_devInfo = cached_devInfo;
			}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected boolean bUseBadgeInsteadOfEmployeeId = false;
	protected RSIPunchSerial hp;
	protected String myTZ = "ZZZ";
	/**
	 * Returns false without starting the thread when the time zone is not recognised; otherwise it
	 * builds the serial link from RSI_READER_ID, RSI_COM and RSI_BAUD and starts polling.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
		{
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		debug("Starting Device");

		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone returns GMT for an unknown id, so a GMT result is only accepted
		// when GMT was asked for; for example, a misspelt zone name is rejected here.
		if (tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ)))
			{
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
			}

		// Decides which account id is used both when writing records to the unit and when matching
		// ids read back from it.
		bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);
		hp = new RSIPunchSerial(mwLog, "" + _devInfo.getId(), _devInfo.getValue("RSI_READER_ID", 1)
                        , _devInfo.getValue("RSI_COM", ""), _devInfo.getValue("RSI_BAUD", 9600) );

		debug("Settings: " + _devInfo.getValue("RSI_IP", "") + " "
				+ _devInfo.getValue("RSI_PORT", 3001) + " "
				+ _devInfo.getValue("RSI_READER_ID", 0));
		myThread = new Thread(this);
		myThread.setName("HandPunchConnection: " + _devInfo.getId());
		myThread.start();
		return true;
		}

	/**
	 * Connects only when not already connected and sends the link's status text to debug; the
	 * result is the connection state after the attempt.
	 */
	public boolean connect()
		{
		if (!hp.isConnected())
			{
			hp.connect(new StatusConsumer() {
				public void setStatus(String s)
					{
					debug(s);
					}
			});
			}
		if (!hp.isConnected())
			{
			return false;
			}
		return true;
		}

	/**
	 * Repeats the same live lookup as getDevInfo, so the account list comes from the newest
	 * settings that are available.
	 */
	public MWDeviceInfo getDevInfoForAccounts()
		{
		MWDeviceInfo devInfo = getDevInfo();
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if (_devInfo == null)
			{
			_devInfo = devInfo;
			}
		return _devInfo;
		}

	/**
	 * Cleared only by stopRunning; the poll loop and the update steps inside it check it so they
	 * stop work soon after a stop.
	 */
	protected boolean bRunning = true;
	/**
	 * True while _sendMessage is handling an outside command, and the poll loop skips its pass
	 * while it is set.
	 */
	protected boolean bExternalMessage = false;
	/**
	 * Fair lock held by the poll loop for a whole pass and by sendMessage for a whole command, so
	 * both never use the serial link at the same time.
	 */
	private final ReentrantLock commLock = new ReentrantLock(true);
	public boolean isRunning()
		{
		return bRunning;
		}

	/**
	 * Interrupting the thread wakes it from a sleep; the exception is caught in run, and with
	 * bRunning false the loop then ends and disconnects.
	 */
	public void stopRunning()
		{
		debug("Stopping Device");
		hp.disconnect(null);
		bRunning = false;
		if (myThread != null)
			{
			myThread.interrupt();
			}
		}

	/**
	 * Two null arrays count as equal, one null array never does, and otherwise the lengths and
	 * then each byte must match.
	 */
	public boolean isEquals(byte[] b1, byte[] b2)
		{
		if (b1 == null && b2 == null)
			{
			return true;
			}
		if (b1 != null && b2 != null)
			{
			if (b1.length != b2.length)
				{
				return false;
				}
			for (int i = 0; i < b2.length; i++)
				{
				if (b1[i] != b2[i])
					{
					return false;
					}
				}
			return true;
			}
		return false;
		}

	/**
	 * Ids read from the unit go through removePrecedingZeros before the lookup, so a padded id
	 * from the device can match the stored account id.
	 */
	public Account findAccount(String idToUse)
		{
		idToUse = MWUtils.removePrecedingZeros(idToUse);
		if (bUseBadgeInsteadOfEmployeeId)
			{
			return hpMW.getAccounts().findAccountByBadgeId(idToUse);
			}
		return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
		}

	/**
	 * Writes only while the middleware is in debug mode.
	 */
	public void debug(String msg)
		{
		if (hpMW.isDebug())
			{
			log(msg);
			}
		}

	/**
	 * Each log line is tagged "RSI-" plus the device name from the current settings.
	 */
	public void log(String msg)
		{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("RSI-" + devInfo.getName(), msg);
		}

	public void error(String msg)
		{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg);
		}

	public void error(String msg, Exception e)
		{
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-" + devInfo.getName(), msg, e);
		}

	/**
	 * Decides whether an account can be written to the unit: it needs a non-blank id of the
	 * configured kind and a non-empty template whose byte at index 8 is non-zero;
	 * loadEmployeeSchedule uses the same test.
	 */
	public boolean doUpdateEmployee(Account a)
		{
		String idToUse = "";
		if (bUseBadgeInsteadOfEmployeeId)
			{
			idToUse = a.getBadgeId();
			}
		else
			{
			idToUse = a.getEmployeeId();
			}
		if (MWUtils.isBlank(idToUse))
			{
			return false;
			}
		byte[] handTemplate = a.getHandTemplateAsBytes();
		if (handTemplate == null)
			{
			return false;
			}
		if (handTemplate.length == 0)
			{
			return false;
			}
        if (handTemplate[8] == 0)
            {
            return false;
            }
		return true;
		}

	/**
	 * Writes an account's template, id, authority, reject threshold and schedule zone to the unit
	 * and returns true on success or when nothing had to change. Unless bForce is set it first
	 * reads the stored record and skips the write when every compared field matches. With bForce
	 * the record is rebuilt from a fresh RSIUserRecord, so device fields that are not set here are
	 * not carried over.
	 */
	public boolean updateEmployee(Account a, boolean bForce)
		{
		String idToUse = (bUseBadgeInsteadOfEmployeeId ? a.getBadgeId() : a.getEmployeeId());
		// A template whose hex form equals this marker string is taken as a request to delete the
		// user from the unit, not to store a template.
		if (a.getHandTemplate() != null
				&& Util.equals(StringUtils.getHexString(a.getHandTemplateAsBytes()), "000000000000000000"))
			{
			log("Removing Emplyee From Device (000000000000000000) AccountId#" + a.getId() + ", Id=" + idToUse);
			removeEmployee(idToUse);
			return true;
			}

		if (!doUpdateEmployee(a))
			{
			return false;
			}
		byte[] handTemplate = a.getHandTemplateAsBytes();
		MWDeviceInfo devInfo = getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
		try	{
			// A missing or unparseable value gives -1, and any negative value means the device's
			// current setting is kept; it is not compared and not overwritten.
			int iRSIAuthority = MWUtils.parseInt(a.getValue("RSIAuthority"), -1);
			int iRSIRejectTH = MWUtils.parseInt(a.getValue("RSIRejectTH"), -1);
			// The zone id is worked out before the device is read, and it can rebuild the whole
			// schedule table when a reload is pending.
			Integer schZoneId = getEmployeeSchedule(a);
			RSIUserRecord ur = null;
			RSIResponse hpRespUD = hp.rsiSendUserRecord(idToUse);

			if (!bForce)
				{
				if (!hpRespUD.isError() && hpRespUD instanceof RSIResponseUserRecord)
					{
					ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord();
					boolean isSame = true;
					if (iRSIAuthority >= 0 && ur.getAuthorityLevel() != iRSIAuthority)
						{
						isSame = false;
						}
					if (iRSIRejectTH >= 0 && ur.getRejectThreshold() != iRSIRejectTH)
						{
						isSame = false;
						}
					// The device id is compared after removePrecedingZeros, so a padded id on the
					// unit still matches the account id.
					if (!MWUtils.equals(MWUtils.removePrecedingZeros(ur.getEmployeeId()), idToUse))
						{
						isSame = false;
						}
					if (!isEquals(handTemplate, ur.getTemplate()))
						{
						isSame = false;
						}
					if (ur.getTimeZone() != schZoneId.intValue())
						{
						isSame = false;
						}
					if (isSame)
						{
						// No Update Required
						debug("Previously Stored User Data");
						debug(ur.toString());
                        return true;
						}
					}
				}

			if (ur != null)
				{
				// A record that comes back with a blank id is dropped so that a fresh record is
				// built below.
				if (MWUtils.isBlank(MWUtils.removePrecedingZeros(ur.getEmployeeId())))
					{
					// Blank employee id: no record stored on the device
					debug("User Does Not Exists: " + idToUse);
					ur = null;
					}
				}

			debug("Checking if update is required: " + idToUse + ", " + ur);
			if (ur == null)
				{
				ur = new RSIUserRecord();
				}
			ur.setTemplate(handTemplate);
			ur.setEmployeeId(idToUse);
			if (iRSIAuthority >= 0)
				{
				ur.setAuthorityLevel(iRSIAuthority);
				}
			if (iRSIRejectTH >= 0)
				{
				ur.setRejectThreshold(iRSIRejectTH);
				}
			// The employee's schedule zone; with schedules off, the account's RSITimeZone, or 0 (always)
			// without one.
			ur.setTimeZone(schZoneId);
			if (ur.getAuthorityLevel() < 0)
				{
				ur.setAuthorityLevel(0);
				}
			if (ur.getAuthorityLevel() < 0)
				{
				ur.setRejectThreshold(0);
				}
			if (ur.getAuthorityLevel() < 0)
				{
				ur.setTimeZone(0);
				}

			// The record is sent in full, so an existing user on the unit is overwritten by this
			// record.
			RSIResponse hpResp = hp.rsiHereIsUserRecord(ur);
			if (hpResp.isError())
				{
				error("Could not update user: " + idToUse + " (" + hpResp.toString() + ")");
				return false;
				}

			// If we are doing schedules, then we need to upload schedule zones
			if (bSchEnabled)
				{
				// The zone table is only uploaded when it reports that it is not yet updated, so
				// one upload serves all the employees that share the table.
				if (!scheduleTimeZones.isUpdated())
					{
					hp.rsiHereAreTimeZones(scheduleTimeZones);
					}
				}

			log("Updated Employee Template: " + idToUse);

			return true;
			}
		catch (Exception e)
			{
			error("Could not update user: " + idToUse, e);
			}

		return false;
		}

	/**
	 * Failures are logged, not thrown, so callers such as updateEmployee carry on as if the
	 * removal worked.
	 */
	public void removeEmployee(String idToUse)
		{
		try
			{
			hp.rsiRemoveUserRecord(idToUse);
			log("Removed Employee: " + idToUse);
			}
		catch (Exception e)
			{
			error("Could not remove: " + idToUse, e);
			}
		}

	/**
	 * Asks the unit for reader information. The response type is checked before the cast, so any
	 * other reply gives null and no ClassCastException. A match is also forwarded to the server as
	 * hex.
	 */
	protected Object getStatus() throws Exception
		{
		RSIResponse resp = hp.rsiSendReaderInfo();
		if (!resp.isError() && resp.getType() == 83)
			{
			RSIReaderInfo rsiReaderInfo = (RSIReaderInfo) resp;
			log(rsiReaderInfo.toString());
			Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
			m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
			m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
			hpMW.sendMessage(m);
			return rsiReaderInfo;
			}
		return null;
		}

	/**
	 * Works like getStatus for the setup block; uploadSettingsIfNew uses the returned object as
	 * its cached copy.
	 */
	protected Object getSetupData() throws Exception
		{
		RSIResponse resp = hp.rsiSendSetup();
		if (!resp.isError() && resp.getType() == 57)
			{
			RSISetupData rsSetupData = (RSISetupData) resp;
			log(rsSetupData.toString());

			Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
			m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
			m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			return rsSetupData;
			}
		return null;
		}

	/**
	 * Works like getSetupData for the extended setup block that holds the ready string.
	 */
	protected Object getExtSetupData() throws Exception
		{
		RSIResponse resp = hp.rsiSendExtSetup();
		if (!resp.isError() && resp.getType() == 65)
			{
			RSIExtSetupData rsSetupData = (RSIExtSetupData) resp;
			log(rsSetupData.toString());
			Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
			m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
			m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
			hpMW.sendMessage(m);
			return rsSetupData;
			}
		return null;
		}

    /**
     * Applies the same byte-8 test as doUpdateEmployee to a record read from the unit, so
     * incomplete enrolments are not sent to the server.
     */
    protected boolean isValidTemplate(RSIUserRecord ur)
        {
        if (ur.getTemplate() == null)
            {
            debug("Invalid Template: " + ur.toString());
            return false;
            }
        if (ur.getTemplate()[8] == 0)
            {
            debug("Incomplete Template: " + ur.toString());
            return false;
            }
        return true;
        }

	/**
	 * Sends a template read from the unit to the server, but only for a valid template whose id
	 * matches a known account; anything else is dropped without a message.
	 */
	protected void sendUserToServer(RSIUserRecord ur)
		{
		if (!isValidTemplate(ur))
		    {
		    return;
		   }
		Account a = findAccount(ur.getEmployeeId());
		if (a == null)
			{
			return;
			}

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
	 * Width in characters of one user record in a data-bank string; backupUsers cuts each bank
	 * into slices of this size.
	 */
	protected int getUserRecordSize()
		{
		int i = 32;
		return i;
		}

	/**
	 * Puts the unit into idle mode, then reads data banks 0, 1, 2 and so on, up to 1000 of them,
	 * until an empty bank. It then sends one line per user record to the server. Any error reply
	 * aborts with null. The finally block resumes the unit on every path, including the early
	 * return when idle mode fails.
	 */
	protected String backupUsers() throws Exception
		{
		try
			{
			RSIResponse resp = hp.rsiEnterIdleMode();
			if (resp.isError())
				{
				return null;
				}

			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			for (int i = 0; i < 1000; i++)
				{
				resp = hp.rsiSendDataBank(i);
				if (resp.isError() || resp.getType() != 54)
					{
					return null;
					}
				RSIUserDataBank rsDB = (RSIUserDataBank) resp;
				log(rsDB.toString());
				if (rsDB.isEmpty())
					{
					break;
					}
				dataBanks.add(rsDB);
				}
			StringBuffer sbData = new StringBuffer();
			for (int i = 0; i < dataBanks.size(); i++)
				{
				RSIUserDataBank rsDB = dataBanks.get(i);
				String dataBank = rsDB.getBankAsString();
				// Only whole records are kept: a 100-character bank gives 3 lines of 32 and the
				// last 4 characters are dropped.
				for (int j = 0; j < (dataBank.length() / getUserRecordSize()); j++)
					{
					sbData.append(dataBank.substring(j * getUserRecordSize(), (j + 1) * getUserRecordSize()))
							.append("\n");
					}
				}
			String dataBank = sbData.toString();
			log("DataBank:\n" + dataBank);

			Message m = new Message(hpMW, "RSI_HERE_IS_DATA_BANK");
			m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
			m.addValue("RSI_DataBank", dataBank);
			hpMW.sendMessage(m);
			return dataBank;
			}
		catch (Exception e)
			{
			error("", e);
			}
		finally
			{
			hp.rsiResume();
			}
		return null;
		}

	/**
	 * Runs a system command and returns what it writes to standard output, one line per line read;
	 * errors go to the log and give whatever output was collected so far.
	 */
	protected String doCMD(String cmd)
		{
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try
			{
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
			while ((l = r.readLine()) != null)
				{
				outputSB.append(l).append("\n");
				}
			}
		catch (Exception e)
			{
			error("", e);
			}
		finally
			{
			if (r != null)
				{
				try { r.close(); } catch (IOException e) {}
				}
			if (p != null)
				p.destroy();
			}
		return outputSB.toString();
		}

    /**
     * Entry point for outside commands. It waits for the fair lock, so it starts only between poll
     * passes, then connects, runs the command and disconnects. A failed connection gives null and
     * the command is not run.
     */
    public Object sendMessage(String messageType, String data)
		{
		commLock.lock();
		try
			{
			if (!connect())
				{
				error("Could not connect to handpunch and process: " + messageType);
				return null;
			    }
			Object ret = _sendMessage(messageType, data);
			hp.disconnect(null);
			return ret;
			}
		finally
			{
			commLock.unlock();
			}
	    }

	/**
	 * Dispatches on messageType; unknown types do nothing and still log as sent. Only the
	 * reader-info, setup, extended-setup, backup and user-information commands return a value, and
	 * errors inside a command are logged and give null.
	 */
	private Object _sendMessage(String messageType, String data)
		{
		MWDeviceInfo devInfo = getDevInfo();
		bExternalMessage = true;
		try
			{
			Object valueToReturn = null;
			log("Sending RSI Message: " + messageType);
			try
				{
				if ("BEEP".equals(messageType))
					{
					hp.rsiBeep(10, 2);
					}
				else if ("CLEAR_USER_DB".equals(messageType))
					{
					hp.rsiClearUserDataBase();
					}
				else if ("UPLOAD_BELLS".equals(messageType))
					{
					hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
					}
				else if ("GET_READER_INFORMATION".equals(messageType))
					{
					valueToReturn = getStatus();
					}
				else if ("GET_SETUP".equals(messageType))
					{
					valueToReturn = getSetupData();
					}
				else if ("GET_EXT_SETUP".equals(messageType))
					{
					valueToReturn = getExtSetupData();
					}
                else if ("BACKUP_USERS".equals(messageType))
					{
					valueToReturn = backupUsers();
					}
				else if ("GET_USER_INFORMATION".equals(messageType))
					{
					// For this command, data holds the employee or badge id to read from the unit;
					// a record that is found is also sent on to the server.
					RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord)
						{
					    RSIUserRecord ur = ((RSIResponseUserRecord) hpRespUD).getUserRecord();
					    if (ur != null)
						    {
                            log(ur.toString());
							valueToReturn = ur;
						    sendUserToServer(ur);
						}
						}
					}
				else if ("RELOAD_ALL_ACCOUNTS".equals(messageType))
					{
					uploadEmployees(true);
					}
				else if ("RELOAD_ACCOUNT".equals(messageType))
					{
					// The account is re-sent with force only when template sync is on and the
					// account is on this device's account list; data is the account key given to
					// getAccount.
					if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true))
						{
						Account a = hpMW.getAccounts().getAccount(data);
						if (a != null)
							{
							long[] aIds = getDevInfo().getAccounts();
							for (int i = 0; i < aIds.length; i++)
								{
								if (aIds[i] == a.getId())
									{
									updateEmployee(a, true);
									break;
									}
								}
							}
						}
					}
				else if ("REMOVE_ACCOUNT".equals(messageType))
					{
					removeEmployee(data);
					}
                else if ("PING".equals(messageType))
					{
					String s = "ping " + devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
					}
				else if ("TRACERT".equals(messageType))
					{
					String s = "tracert " + devInfo.getValue("RSI_IP", "");
					log(s);
					log(doCMD(s));
					}
				else if ("LOAD_MENU".equals(messageType))
					{
					loadMenu();
					}
				else if ("CLEAR_MENU".equals(messageType))
					{
					clearMenu();
					}
				log("RSI Message SENT: " + messageType);
				}
			catch (Exception e)
				{
				error("Could not send message: " + messageType, e);
				}
			return valueToReturn;
			}
		finally
			{
			bExternalMessage = false;
			}
		}

	/**
	 * Cached setup blocks; each is set back to null after a write so that the next call reads back
	 * what the unit now holds.
	 */
	protected RSISetupData lastRsiSetup = null;
	protected RSIExtSetupData lastExRsiSetup = null;
	/**
	 * Compares the configured reject threshold, AM/PM display, accounting mode and ready string
	 * with the unit's cached setup and writes only the blocks that differ. Each setting defaults
	 * to the device's current value, so a setting that is not configured never counts as a change.
	 */
	protected void uploadSettingsIfNew() throws Exception
		{
		MWDeviceInfo di = getDevInfo();

		if (lastRsiSetup == null)
			{
			lastRsiSetup = (RSISetupData) getSetupData();
			}
		if (lastRsiSetup != null)
			{
			int rejectThreshNew = di.getValue("RSI_GLOBAL_REJECT", lastRsiSetup.getSystemRejectThreshold());
			int timeAmPm = di.getValue("RSI_DISP_AM_PM", lastRsiSetup.isAmPm());
			int accountMode = di.getValue("RSI_ACCOUNTING_MODE", lastRsiSetup.getAccountingMode());
			// A configured threshold of 0 means keep the device's value, so it causes no change.
			if (rejectThreshNew == 0)
				{
				rejectThreshNew = lastRsiSetup.getSystemRejectThreshold();
				}
			boolean bHasChechange = (rejectThreshNew != lastRsiSetup.getSystemRejectThreshold());
			bHasChechange = bHasChechange || (timeAmPm != lastRsiSetup.isAmPm());
			bHasChechange = bHasChechange || (accountMode != lastRsiSetup.getAccountingMode());
			if (bHasChechange)
				{
				lastRsiSetup.setSystemRejectThreshold(rejectThreshNew);
				lastRsiSetup.setAmPm((byte) timeAmPm);
				lastRsiSetup.setAccountingMode(accountMode == 1);
				hp.rsiHereIsSetupData(lastRsiSetup);
				lastRsiSetup = null; // Force Refetch
				}
			}

		if (lastExRsiSetup == null)
			{
			lastExRsiSetup = (RSIExtSetupData) getExtSetupData();
			}
		if (lastExRsiSetup != null)
			{
			String devReady = lastExRsiSetup.getReadyString();
			String readyString = di.getValue("RSI_READY_STRING", devReady);
			if (readyString == null)
				{
				readyString = "";
				}
			if (devReady == null)
				{
				devReady = "";
				}

			// Clean Up Ready String
			if (readyString.startsWith("|"))
				{
				readyString = readyString.substring(1);
				}
			if (readyString.endsWith("|"))
				{
				readyString = readyString.substring(0, readyString.length() - 1);
				}

			boolean bHasChechange = (!MWUtils.equals(devReady.trim().toLowerCase(), readyString.trim().toLowerCase()));
			if (bHasChechange)
				{
				lastExRsiSetup.setReadyString(readyString);
				hp.rsiHereIsExtSetupData(lastExRsiSetup);
				lastExRsiSetup = null; // Force Refetch
				}
			}
		}

	/**
	 * Set again every five hours by run, and cleared when a load succeeds.
	 */
	protected boolean bLoadMenu = true;
	/**
	 * Builds the function key menu from the device settings, compiles it
	 * with fkparse and uploads the result to the unit.
	 */
	protected boolean loadMenu()
		{
		// With no cost-centre prompts and no money collection, the key menu is cleared and no menu
		// file is built.
		if (	!getDevInfo().getValue("RSI_COLLECT_MONEY", false)
				&& getDevInfo().getValue("RSI_CC1_TYPE", 0) == 0
				&& getDevInfo().getValue("RSI_CC2_TYPE", 0) == 0
				&& getDevInfo().getValue("RSI_CC3_TYPE", 0) == 0)
			{
			clearMenu();
			return true;
			}

		File f;
		File rootDirOrig;
		File rootDir;
		File fMenuFile;

		try
			{
			URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
			f = new File(u.getPath());
			// The bin folder sits two levels above where HandPunchMW.class was found; the menu
			// source goes into a subfolder named after the device id, so each device has its own
			// files.
			rootDirOrig = new File(f.getParentFile().getParentFile(), "bin");
			rootDir = new File(f.getParentFile().getParentFile(), "bin");
			rootDir = new File(rootDir, "Menu" + getDevInfo().getId());
			rootDir.mkdirs();
			fMenuFile = new File(rootDir, "HandPunchMenu.txt");

			StringWriter sw = new StringWriter();
			PrintWriter fWriter = new PrintWriter(sw);

			fWriter.println("TABLE");
			// The TABLE section binds F1 to the cost-centre chain and F2 to the amount prompt;
			// when FORCE_F_ON_PUNCH names one of them, F0 is bound to the same chain as well.
			if (	getDevInfo().getValue("RSI_CC1_TYPE", 0) > 0
					|| getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0
					|| getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0)
				{
				if ("F1".equals(getDevInfo().getValue("FORCE_F_ON_PUNCH", "")))
					{
					fWriter.println("F0 COLLECTF1_1      FIRST");
					}
				fWriter.println("F1 COLLECTF1_1      FIRST");
				}

			if (getDevInfo().getValue("RSI_COLLECT_MONEY", false))
				{
				if ("F2".equals(getDevInfo().getValue("FORCE_F_ON_PUNCH", "")))
					{
					fWriter.println("F0 COLLECTF2_1      FIRST");
					}
				fWriter.println("F2 COLLECTF2_1      FIRST");
				}
			fWriter.println("END");

			if (getDevInfo().getValue("RSI_CC1_TYPE", 0) > 0)
				{
				fWriter.println("COLLECT COLLECTF1_1");
				fWriter.println(" PROMPT \"" +
						getDevInfo().getValue("RSI_CC1_PROMPT", "COST CENTER 1") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				// The transaction code is the configured type plus 39; for example, RSI_CC1_TYPE 2
				// gives TACODE 41.
				fWriter.println(" TACODE " +
						(getDevInfo().getValue("RSI_CC1_TYPE", 0) + 39) + "    ; CC Level 1");
				// Prompts are chained through NEXT only when the next level is configured, so CC1
				// and CC3 without CC2 leave CC3 unreachable from F1.
				if (getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0)
					{
					fWriter.println(" NEXT COLLECTF1_2");
					}
				fWriter.println("END");
				}
			if (getDevInfo().getValue("RSI_CC2_TYPE", 0) > 0)
				{
				fWriter.println("COLLECT COLLECTF1_2");
				fWriter.println(" PROMPT \"" +
						getDevInfo().getValue("RSI_CC2_PROMPT", "COST CENTER 2") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE " +
						(getDevInfo().getValue("RSI_CC2_TYPE", 0) + 39) + "    ; CC Level 2");
				if (getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0)
					{
					fWriter.println(" NEXT COLLECTF1_3");
					}
				fWriter.println("END");
				}
			if (getDevInfo().getValue("RSI_CC3_TYPE", 0) > 0)
				{
				fWriter.println("COLLECT COLLECTF1_3");
				fWriter.println(" PROMPT \"" +
						getDevInfo().getValue("RSI_CC3_PROMPT", "COST CENTER 3") + "\"");
				fWriter.println(" LENGTH 8");
				fWriter.println(" TYPE NUMBER");
				fWriter.println(" ENTER");
				fWriter.println(" TACODE " +
						(getDevInfo().getValue("RSI_CC3_TYPE", 0) + 39) + "    ; CC Level 3");
				fWriter.println("END");
				}

			// This amount prompt is always written, but the TABLE section only points F2 at it
			// when RSI_COLLECT_MONEY is on.
			fWriter.println("COLLECT COLLECTF2_1");
			fWriter.println(" PROMPT \"" +
					getDevInfo().getValue("RSI_COLLECT_MONEY_PROMPT", "ENTER AMOUNT") + "\"");
			fWriter.println(" LENGTH 7");
			fWriter.println(" TYPE NUMBER2");
			fWriter.println(" ENTER");
			fWriter.println(" TACODE 34");
			fWriter.println("END");
			fWriter.close();

			log(sw.toString());
			fWriter = new PrintWriter(new FileWriter(fMenuFile));
			fWriter.write(sw.toString());
			fWriter.close();

			String sCmd = rootDirOrig.getAbsolutePath() + "\\fkparse " +
				"\"" + fMenuFile.getAbsolutePath() + "\"";
			log("Parsing Menu File: " + sCmd);

			// The compiler runs in its own thread and is polled every 200 ms; after 5 seconds
			// stopAll is called on each pass until the thread ends.
			ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
			pcmd.start();
			long t = System.currentTimeMillis();
			while (pcmd.isRunning())
				{
				if (System.currentTimeMillis() - t < 5000)		// 5 sec time out
					{
					try
						{
						Thread.sleep(200);
						}
				catch (Exception e)
						{
						e.printStackTrace();
						}
					}
				else
					{
					pcmd.stopAll();
					}
				}
			log("Parsing Menu Result: " + pcmd.getResult());
			byte[] data = new byte[4 * 1024];
			File menuFile = new File(fMenuFile.getParentFile(), "HandPunchMenu.bin");
			log("Sending Menu File: " + menuFile.getAbsolutePath() + ", "
					+ menuFile.exists() + ", " + menuFile.length());
			FileInputStream fin = new FileInputStream(menuFile);
			try
				{
				// The binary menu is sent only when one read fills the full 4096-byte buffer; a
				// shorter read sends nothing but the method still returns true.
				int numRead = fin.read(data);
				RSIResponse resp;
				if (numRead >= 4 * 1024)
					{
					resp = hp.rsiHereIsFkeyData(data);
					debug(resp.toString());
					}
				}
			finally
				{
				fin.close();
				}

			return true;
			}
		catch (Exception e)
			{
			error("Could Not Load Menu", e);
			}
		return false;
		}

	/**
	 * Sends a 4096-byte key table whose first 2048 bytes are 255 and whose rest are zero, which
	 * replaces any menu on the unit.
	 */
	protected void clearMenu()
		{
		try
			{
			byte[] data = new byte[4 * 1024];
			for (int i = 0; i < 2 * 1024; i++)
				{
				data[i] = (byte) 255;
				}
			log("Clearing Menu.");
			RSIResponse resp = hp.rsiHereIsFkeyData(data);
			debug("Clear Menu Result: " + resp.toString());
			}
		catch (Exception e)
			{
			error("Could not clear menu", e);
			}
		}

	/**
	 * Time of the last upload pass, or -1 before the first one, which makes hasNewEmpInfo return
	 * true once.
	 */
	protected long lastEmpsUploaded = -1;
	/**
	 * Returns true on the first call and afterwards when an assigned account changed after the
	 * last upload. Accounts that are not loaded are requested from the middleware but do not count
	 * as changes.
	 */
	protected boolean hasNewEmpInfo()
		{
		if (lastEmpsUploaded == -1)
			{
			return true;
			}
		long[] aIds = getDevInfoForAccounts().getAccounts();
		if (aIds == null)
			{
			return false;
			}
		for (int i = 0; i < aIds.length; i++)
			{
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				{
				hpMW.needAccount(aIds[i]);
				}
			else
				{
				if (a.getLastUpdated() > lastEmpsUploaded)
					{
					return true;
					}
				}
			}
		return false;
		}

	/**
	 * Rebuilds the schedule zones first so that every record written in this pass uses zone ids
	 * from the same table. The timestamp is taken before any writes, so an account changed during
	 * the upload is newer than it and is sent again on the next pass. Missing accounts are all
	 * requested before any template is written.
	 */
	protected void uploadEmployees(boolean bForce)
		{
		reloadEmployeeSchedules();
		lastEmpsUploaded = System.currentTimeMillis();
		long[] aIds = getDevInfoForAccounts().getAccounts();
		if (aIds == null)
			{
			return;
			}

		log("Sending New Employees: # Accounts: " + aIds.length);
		for (int i = 0; i < aIds.length; i++)
			{
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				{
				hpMW.needAccount(aIds[i]);
				}
			}
		for (int i = 0; i < aIds.length; i++)
			{
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a != null)
				{
				byte[] handTemplate = a.getHandTemplateAsBytes();
				// Accounts with no template are skipped; each other account gets up to three
				// attempts 100 ms apart, and an interrupt during the wait ends the retries for
				// that account.
				if (handTemplate != null && handTemplate.length != 0)
					{
					int numTries = 0;
					while (numTries < 3)
						{
						boolean bOK = updateEmployee(a, bForce);
						if (bOK)
							{
							break;
							}

						// We did an update, and it failed!  So give it some time
						try
							{
							Thread.sleep(100);
							numTries++;
							}
						catch (Exception e)
							{
							error("", e);
							break;
							}
						}
					}
				}
			}
		}

	/**
	 * Two data-log responses are equal when their parsed byte arrays match under MWUtils.equals.
	 */
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2)
		{
		byte[] d1 = dL1.getParsedData();
		byte[] d2 = dL2.getParsedData();
		return MWUtils.equals(d1, d2);
		}

	public void _run()
		{

		}

	/**
	 * Each pass holds commLock from start to end and releases it in finally, also on continue. A
	 * failed connect or status-CRC check waits 15 seconds before the next try. A data log with a
	 * non-zero format sets bHadMessage, which skips the extras and the final sleep, so stored
	 * punches are read back to back until the log is empty.
	 */
	public void run()
		{
		MWDeviceInfo devInfo = getDevInfo();
		// RSI_CHECK_INTERVAL is in seconds; the default of 1 gives a 1000 ms sleep between quiet
		// passes.
		long checkInterval = devInfo.getValue("RSI_CHECK_INTERVAL", 1) * 1000;
		long lastUpdateOfTime = -1;
		long lastUpdateOfDevInfo = -1;
		long menuLoadOn = -1;
		debug("Setting Update Interval To: " + devInfo.getValue("RSI_CHECK_INTERVAL", 1));
		// Starts true and is set true again after any failed read or exception, and false once a
		// data log arrives; it is passed to rsiGetDataLogElement on the next poll.
		boolean bSendPrev = true;
		while (isRunning() && !myThread.isInterrupted())
			{
			try
                {
			    commLock.lock();
			    boolean bHadMessage = false;
				// An outside command holds the link, so this pass only waits 100 ms and makes sure
				// the link is closed.
				if (bExternalMessage)
					{
					Thread.sleep(100);
					hp.disconnect(null);
					continue;
				    }
				if (!connect())
					{
					error("Could not connect to handpunch.");
					hp.disconnect(null);
					Thread.sleep(15000);
					continue;
				    }

                debug("CRC Check #1");
				RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
                debug("CRC Check #2: " + rsiCRCResp);
				if (rsiCRCResp.isError())
					{
					hp.disconnect(null);
					Thread.sleep(15000);
					continue;
					}

				if (!rsiCRCResp.isError())
					{
                    debug("CRC Check #3");
					RSIResponse hpResp = hp.rsiGetDataLogElement(bSendPrev);
                    debug("CRC Check #4");
					if (!hpResp.isError())
					{
                        debug("CRC Check #5");
						// Any good data-log read counts as contact with the terminal, even when no
						// punch is waiting.
						getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
						if (hpResp instanceof RSIResponseDataLog)
							{
							bSendPrev = false;
							RSIResponseDataLog hpDataLog = (RSIResponseDataLog) hpResp;
							if (hpDataLog.getFormat() != 0)
								{
								bHadMessage = true;
								log(hpDataLog.toString());
								// A punch with format 7 or 15 is sent to the server tagged with
								// the device time zone and ids, then the user's record is read
								// back so that a template enrolled at the unit also reaches the
								// server.
								if (hpDataLog.getFormat() == 7
										|| hpDataLog.getFormat() == 15)
									{
									// We have a normal punch, send a
							// message up to the server
							MessageDataLog m = new MessageDataLog(hpMW, hpDataLog);
							m.addValue("TZ", myTZ);
							m.addValue("HandPunchId", devInfo.getId() + "");
							m.addValue("DevType", devInfo.getType() + "");
							m.addValue("TerminalId", devInfo.getId() + "");
							if (bUseBadgeInsteadOfEmployeeId)
								{
								m.addValue("BadgeId", hpDataLog.getEmployeeId());
								}
							else
								{
								m.addValue("EmployeeId", hpDataLog.getEmployeeId());
								}
							// The configured type is 1-based and the message carries a 0-based
							// index: the default 1 sends 0, and 3 sends 2.
							int ccTreeIndx = devInfo.getValue("RSI_CC_TYPE", 1) - 1;
							m.addValue("CostTreeIndex", ccTreeIndx + "");
							hpMW.sendMessage(m);
							// Send the unit's user record (hand template) to the server
							RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
							if (hpRespUD instanceof RSIResponseUserRecord)
								{
								sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
								}
							}
						else if (hpDataLog.getFormat() == 1)
							{
							RSIResponse hpRespUD = hp.rsiSendUserRecord(hpDataLog.getEmployeeId());
							if (hpRespUD instanceof RSIResponseUserRecord)
								{
								sendUserToServer(((RSIResponseUserRecord) hpRespUD).getUserRecord());
								}
							}
                            else if (hpDataLog.getFormat() == 3)
                            {
                                debug("Unknown Identity: Fetching record");
                                RSIResponse hpRespUD = hp.rsiSendLastUserRecord(hpDataLog.getEmployeeId());

                                // Only logged
                                if (hpRespUD instanceof RSIResponseUserRecord)
                                {
                                    debug("Unknown Identity: Record Fetched");
                                    debug(((RSIResponseUserRecord)hpRespUD).getUserRecord().toString());
                                }
                            }
							}
						}
					else
						{
						bSendPrev = true;
						error("Invalid Data Log: " + hpResp.toString());
						}
					}
					else
						{
						error("Could Not Get Data Log: " + hpResp.toString());
						bSendPrev = true;
						}
					// Sets bDoUpdate when a scheduled update time has passed; the extras below
					// then run once and clear the flag.
					checkIfShouldUpdate();
					if (bDoUpdate && isRunning() && !bHadMessage)
						{
						log("Updating Extras");
						setDoUpdate(false);
						// Reader info, setup blocks, the template backup and the bell table are
						// refreshed at most every 43,200,000 ms, which is 12 hours, and only on a
						// scheduled update.
						if (System.currentTimeMillis() - lastUpdateOfDevInfo > 43200000)
							{
							lastUpdateOfDevInfo = System.currentTimeMillis();
							getExtSetupData();
							getStatus();
							getSetupData();
							// Cache Users
							if(devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true))
								{
								backupUsers();
								}
							if(!MWUtils.isBlank(devInfo.getValue("RSI_BELLS", "")))
								{
								hp.rsiHereIsBellScheduleTable(devInfo.getValue("RSI_BELLS", ""));
								}
							}
						// Only update time occasionally
						if (System.currentTimeMillis() - lastUpdateOfTime > 5 * 60000)
							{
							hp.rsiHereIsTime(myTZ);
							lastUpdateOfTime = System.currentTimeMillis();
							}
						}
					// menuLoadOn starts at -1, so the first pass always asks for a menu load;
					// after that it asks again every 300 minutes.
					if (menuLoadOn + 300 * 60000 < System.currentTimeMillis())
						{
						// Reload Menu Every 5 hours
						// Actually if bLoadMenu == true, then we have a check
						// for the menu to be loaded, done in the next piece of
						// code
						bLoadMenu = true;
						}
					if (isRunning() && !bHadMessage && bLoadMenu)
						{
						if (loadMenu())
							{
							bLoadMenu = false;
							menuLoadOn = System.currentTimeMillis();
							}
						}
					if (isRunning() && !bHadMessage && hasNewEmpInfo())
						{
						log("Sending New Employees To Device");
						if (getDevInfo().getValue("RSI_SYNC_HAND_TEMPLATES", true))
							{
							uploadEmployees(false);
							log("Sending New Employees To Device Done");
							}
						else
							{
							log("Sending New Employees To Device Done: Sync Not Enabled");
							}
						}
					if (isRunning() && !bHadMessage)
						{
						// Check if prefs has changed
						uploadSettingsIfNew();
						}
					if (isRunning() && !bHadMessage)
						{
						hp.disconnect(null);
						// Sleeps only on a quiet pass; after a punch the loop polls again at once.
						Thread.sleep(checkInterval);
						}
					}
				else
					{
					debug("CRC Check Error: " + rsiCRCResp.rv);
					}
					hp.disconnect(null);
                }
			catch (IOException e)
				{
				bSendPrev = true;
				hp.disconnect(null);
				try
					{
					if (isRunning())
						{
						Thread.sleep(checkInterval);
					    }
					}
				catch (Exception e2)
					{
					}
				}
			catch (Exception e)
				{
				bSendPrev = true;
				hp.disconnect(null);
				error("General HP Read error ", e);
				try
					{
					if (isRunning())
						{
						Thread.sleep(checkInterval);
						}
					}
				catch (Exception e2)
					{
					}
                }
			finally
				{
				if (commLock.isHeldByCurrentThread())
					{
					commLock.unlock();
					}
				}
            }
        try
            {
            hp.disconnect(null);
            }
        catch (Exception e)
            {
            // Ignore error, just disconnect
            }
		}

	/**
	 * Table of schedule zones shared by all employees on this device; updateEmployee uploads it
	 * and loadEmployeeSchedule adds to it.
	 */
	RSITimeZonesRecord scheduleTimeZones = new RSITimeZonesRecord();
	/**
	 * Cache from account id to schedule zone id, cleared and refilled by reloadEmployeeSchedules.
	 */
	Map<Long, Integer> emplToSchZoneIdMap = new HashMap<Long, Integer>();
	/**
	 * Starts true, so the first lookup in getEmployeeSchedule rebuilds zones for every assigned
	 * account.
	 */
	boolean bReloadScheduleZones = true;

	/**
	 * Returns the zone id for the account's user record. With schedules off it is the account's
	 * RSITimeZone value when that is 0 or more, otherwise the always zone. Accounts that skip
	 * schedule checks get the always zone. Otherwise the cached id is used, or the zones are built
	 * for all accounts or for this one; an account still not found is cached as never.
	 */
	public Integer getEmployeeSchedule(Account a)
		{
		MWDeviceInfo devInfo = getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
		if (!bSchEnabled)
			{
			int i = MWUtils.parseInt(a.getValue("RSITimeZone"), -1);
			if(i > -1)
				{
				return new Integer(i);
			    }
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		    }
		if (!a.isCheckSchedule())
			{
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
		    }

		Long emplId = new Long(a.getId());
		Integer schId = null;
		if (bReloadScheduleZones)
			{
			reloadEmployeeSchedules();
			schId = emplToSchZoneIdMap.get(emplId);
			if (schId == null)
				{
				schId = RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
				emplToSchZoneIdMap.put(emplId, schId);
			    }
			}
		else
			{
			schId = emplToSchZoneIdMap.get(emplId);
			if (schId == null)
				{
				schId = loadEmployeeSchedule(a);
				emplToSchZoneIdMap.put(emplId, schId);
			    }
		    }
		return schId;
	    }

	/**
	 * Clears the reload flag before the early returns, so with schedules off the cache stays empty
	 * and later lookups fill it one account at a time. The zone table is replaced with the result
	 * of push() on each call.
	 */
	public void reloadEmployeeSchedules()
		{
		scheduleTimeZones = scheduleTimeZones.push();
		emplToSchZoneIdMap.clear();
		bReloadScheduleZones = false;
		MWDeviceInfo devInfo = getDevInfo();
		boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
		if(!bSchEnabled)
			{
			return;
		    }
		long[] aIds = getDevInfoForAccounts().getAccounts();
		if (aIds == null || aIds.length == 0)
			{
			return;
			}
		for (int i = 0; i < aIds.length; i++)
			{
			Account a = hpMW.getAccounts().getAccount(aIds[i]);
			if (a == null)
				{
				hpMW.needAccount(aIds[i]);
				}
			else
				{
				Integer schId = loadEmployeeSchedule(a);
				emplToSchZoneIdMap.put(new Long(a.getId()), schId);
			    }
			}
		}

	/**
	 * Gives the never zone to accounts that cannot be written to the unit and to accounts with no
	 * current schedule, and the always zone when schedules are not checked. Otherwise the
	 * employee's zone is added to the shared table and its id is returned, or never when add
	 * returns null. The time zone comes from the current device settings, not the one read at
	 * init.
	 */
	private Integer loadEmployeeSchedule(Account a)
		{
		if(!doUpdateEmployee(a))
			{
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		    }
		if (!a.isCheckSchedule())
			{
			return RSITimeZonesRecord.SCH_ZONE_ID_ALWAYS;
			}

		MWDeviceInfo devInfo = getDevInfo();
		String myTZ = devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		RSIScheduleTimeZone emplSZ = getSchZoneForEmployee(a, tz);

		// This employee has no schedule, so the
		// employee is not allowed to clock in or out.
		if (emplSZ.list.size() == 0)
			{
			return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		    }
		Integer schId = scheduleTimeZones.add(emplSZ);

		// If debugging
		if (mwLog.getHandPunchMW().isDebug())
			{
			mwLog.log("RSI-" + devInfo.getName(), a.getEmployeeId() + " " + emplSZ.toString());
		    }

		if (schId != null)
			{
			return schId;
		    }
		return RSITimeZonesRecord.SCH_ZONE_ID_NEVER;
		}

	/**
	 * nowMIN counts minutes since the epoch, so a schedule is kept only when its latest out time,
	 * in minutes, is still in the future.
	 */
	private RSIScheduleTimeZone getSchZoneForEmployee(Account a, TimeZone tz)
		{
		long nowMIN = System.currentTimeMillis() / 60000L;
		List<WorkSch> schList = a.getWorkSchedules(tz);
		RSIScheduleTimeZone schZone = new RSIScheduleTimeZone();
		for (int i = 0; i < schList.size(); i++)
			{
			WorkSch s = schList.get(i);
			// Only schedules that have not ended yet
			if (s.getMaxOutTimeMIN() > nowMIN)
				{
				schZone.addScheduleTimeZoneDay(s, tz);
			    }
			}
		return schZone;
		}

	/**
	 * Set by checkIfShouldUpdate when an update time is reached, and cleared by run once the
	 * extras start.
	 */
	protected boolean bDoUpdate = false;
	protected synchronized void setDoUpdate(boolean b)
		{
		bDoUpdate = b;
		}
	/**
	 * Starts at construction time, so an update time that passed before startup does not fire at
	 * once.
	 */
	protected long checkIfShouldUpdate_lastTime = System.currentTimeMillis();
	/**
	 * Treats each configured time as a time of day in the device zone and fires when one lies
	 * after the last fire and no later than now, rounded down to the minute. With the default
	 * 01:01, a last fire at 00:59 and now at 01:02, it fires and stores 01:01, so it does not fire
	 * again that day. While bDoUpdate is still set, the last-fire time moves forward to now.
	 */
	public void checkIfShouldUpdate()
		{
		MWDeviceInfo devInfo = getDevInfo();
		String dt = devInfo.getValue("RSI_UPDATE_AT_TIMES", "");
		TimeZone tz = TimeZone.getTimeZone(myTZ);	// Get The Time Zone Of The Device
		Calendar c = Calendar.getInstance(tz);
		long now = c.getTimeInMillis();
		now = now - (now % 60000);
		if (bDoUpdate)
			{
			// Reset Do Update On Time, this way resetting next time
			checkIfShouldUpdate_lastTime = now;
			return;
			}
		String[] dialTimes = MWUtils.splitString(dt, ",;| ");
		if (dialTimes.length == 0)
			{
			dialTimes = new String[] {"01:01"};
			}
		for (int i = 0; i < dialTimes.length; i++)
			{
			// The parsed value is used as milliseconds since midnight: "13:30" gives 48,600,000,
			// which sets hour 13 and minute 30.
			int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
			c.set(Calendar.HOUR_OF_DAY, (int)(timeOfDayMS / (60 * 60 * 1000L)));
			c.set(Calendar.MINUTE, (int)((timeOfDayMS % (60 * 60 * 1000L)) / 60000L));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (c.getTimeInMillis() > checkIfShouldUpdate_lastTime
					&& c.getTimeInMillis() <= now)
				{
				checkIfShouldUpdate_lastTime = c.getTimeInMillis();
				setDoUpdate(true);
				return;
				}
			}
		}

}
