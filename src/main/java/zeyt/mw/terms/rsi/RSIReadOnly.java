/*
 * Drives one RSI hand-punch reader in read-only fashion. init reads the device settings, builds an
 * RSIPunch connection and starts a background thread. That thread's run loop polls the reader's
 * status CRC once per check interval, and at most every 12 hours it pulls extended setup, reader
 * info, setup and the full user data banks. Each result goes to the HandPunchMW host as a Message
 * tagged with the terminal id. sendMessage lets the host ask for the same data, a user record, a
 * beep, ping or tracert on demand. While sendMessage runs it raises bExternalMessage, and the
 * polling loop idles instead of talking to the reader at the same time.
 */
package zeyt.mw.terms.rsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class RSIReadOnly implements Runnable, MWDevice {
	
    /**
     * Prefers the host's current settings for this device id and falls back to the copy saved by
     * init, so it must not be called before init has set cached_devInfo.
     */
    @Override
	public MWDeviceInfo getDevInfo() {
    	MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
    	if (_devInfo == null)
    		_devInfo = cached_devInfo;
    	return _devInfo;
	}
    protected MWDeviceInfo cached_devInfo;
    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;
    /**
     * Set from RSI_USE_BADGE in init; decides whether findAccount matches by badge or by employee
     * id.
     */
    protected boolean bUseBadgeInsteadOfEmployeeId = false;
    /**
     * Connection to the reader, created by init; every reader request in this class goes through
     * it.
     */
    protected RSIPunch hp;
    protected String myTZ = "ZZZ";
    
    @Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) { 
    	cached_devInfo = _devInfo;
    	hpMW = _hpMW;
    	mwLog = _mwLog;
    	mwPrefs = _mwPrefs;
    	debug("Starting Device");
    	myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone falls back to GMT for an ID it does not know, so a GMT result is
		// rejected unless the configured name itself is GMT or GMT with an offset; "Foo/Bar" fails
		// here while "GMT-05:00" passes.
		if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.matches("GMT([+-].*)?"))) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("RSI_USE_BADGE", false);
		int vDelayOnDisconnectMS = _devInfo.getValue("RSI_DELAY_ON_DISCONNECT_MS", 0);
		// Defaults apply when settings are missing: port 3001, reader id 0 and disconnect delay 0;
		// the device id is passed as a string.
		hp = new RSIPunch(mwLog,
				""+_devInfo.getId(),
				_devInfo.getValue("RSI_IP", ""), 
				_devInfo.getValue("RSI_PORT", 3001), 
				_devInfo.getValue("RSI_READER_ID", 0),
				vDelayOnDisconnectMS);		
		debug("Settings: " + _devInfo.getValue("RSI_IP", "") + " " +
  				  _devInfo.getValue("RSI_PORT", 3001) + " " +
  				  _devInfo.getValue("RSI_READER_ID", 0));
		// The polling thread starts only after all fields above are set, because run uses hp and
		// the device info at once; returning false on a bad time zone leaves no thread started.
		myThread = new Thread(this);
		myThread.setName("HandPunchConnection: " + _devInfo.getId());
		myThread.start();
    	return true; 
    }
    /**
     * Repeats the host lookup on top of getDevInfo, so the result is the host's current entry when
     * one exists and otherwise the cached one.
     */
    public MWDeviceInfo getDevInfoForAccounts() {
    	MWDeviceInfo devInfo = getDevInfo();
    	MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
    	if (_devInfo == null)
    		_devInfo = devInfo;
    	return _devInfo;
    }

    protected Thread myThread;
    protected boolean bRunning = true;
    public boolean isRunning() { return bRunning; }
    @Override
    public void stopRunning() { 
    	debug("Stopping Device");
    	bRunning = false;
    	if (myThread != null)
    		myThread.interrupt();
    }
    
    /**
     * True when both arrays are null, or both are non-null with equal length and the same byte at
     * every index; one null and one not gives false.
     */
    public boolean isEquals(byte[] b1, byte[] b2) {
    	if ((b1 == null) && (b2 == null))
    		return true;
    	else if ((b1 == null) || (b2 == null))
    		return false;
    	
    	if (b1.length != b2.length)
    		return false;
    	for (int i=0; i < b2.length; i++) {
    		if (b1[i] != b2[i])
    			return false;
    	}
    	return true;
    }
    /**
     * The id is normalised with MWUtils.removePrecedingZeros, then looked up in the badge index or
     * the employee index depending on bUseBadgeInsteadOfEmployeeId.
     */
    public Account findAccount(String idToUse) {
    	idToUse = MWUtils.removePrecedingZeros(idToUse);
    	if (bUseBadgeInsteadOfEmployeeId)
    		return hpMW.getAccounts().findAccountByBadgeId(idToUse);
    	return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
    }    
    /**
     * Writes only while the host has debug enabled; this and the log and error methods tag every
     * line with "RSI-" plus the device's current name.
     */
    public void debug(String msg) {
		if (hpMW.isDebug()) 
			log(msg);
	}
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("RSI-"+devInfo.getName(),msg);
	}
	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-"+devInfo.getName(),msg);
	}
	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("RSI-"+devInfo.getName(),msg, e);
	}
	/**
	 * Returns the parsed reader info only when the reply passed its CRC check and carries the type
	 * code expected for this request; otherwise it returns null and sends nothing. The cast needs
	 * the reply object to be an RSIReaderInfo, else a ClassCastException reaches the caller.
	 */
	protected Object getStatus() throws Exception {
		RSIResponse resp = hp.rsiSendReaderInfo();
		if ((resp.isError()) || (resp.getType() != 83))
			return null;
		RSIReaderInfo rsiReaderInfo = (RSIReaderInfo)resp;
		log(rsiReaderInfo.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_STATUS");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_Status", MWUtils.getHexString(rsiReaderInfo.getParsedData()));
		hpMW.sendMessage(m);
		return rsiReaderInfo;
	}
	/**
	 * Same pattern as getStatus for the setup request, with its own expected type code; the parsed
	 * bytes reach the host hex-encoded.
	 */
	protected Object getSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendSetup();
		if ((resp.isError()) || (resp.getType() != 57))
			return null;
		RSISetupData rsSetupData = (RSISetupData)resp;
		log(rsSetupData.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_SETUP_DATA");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_SetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);
		return rsSetupData;
	}
	/**
	 * Same pattern again for the extended setup request and its own expected type code.
	 */
	protected Object getExtSetupData() throws Exception {
		RSIResponse resp = hp.rsiSendExtSetup();
		if ((resp.isError()) || (resp.getType() != 65))
			return null;
		RSIExtSetupData rsSetupData = (RSIExtSetupData)resp;
		log(rsSetupData.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_EXT_SETUP_DATA");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_ExtSetupData", MWUtils.getHexString(rsSetupData.getParsedData()));
		hpMW.sendMessage(m);
		return rsSetupData;		
	}
	/**
	 * A record with no template, or whose template has a zero byte at index 8, is skipped and only
	 * noted in the debug log; the template must be at least 9 bytes long or the index throws.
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
	 * Forwards one user record to the host only when isValidTemplate accepts it; the template
	 * bytes are added as they are, the other fields as strings.
	 */
	protected void sendUserToServer(RSIUserRecord ur) {
		if (!isValidTemplate(ur))
			return;
		debug("Sending Employee To Server");
		debug(ur.toString());
		Message m = new Message(hpMW, "RSI_HERE_IS_ACCOUNT_INFO");
		m.addValue("RSI_TerminalId", getDevInfo().getId() + "");
		m.addValue("RSI_IdUsed", ur.getEmployeeId() + "");
		m.addValue("RSI_HandTemplate", ur.getTemplate());
		m.addValue("RSI_TZ", ur.getTimeZone() + "");
		m.addValue("RSI_Authority", ur.getAuthorityLevel() + "");
		m.addValue("RSI_RejectTH", ur.getRejectThreshold() + "");
		hpMW.sendMessage(m);		
	}
	/**
	 * Length in characters of one user record inside a data bank string: 154 when RSI_IS_HP4000 is
	 * set for the device, else 32.
	 */
	protected int getUserRecordSize() {
		if (getDevInfo().getValue("RSI_IS_HP4000", false)) {			
			return 154;
		}
		return 32; 
	}
	/**
	 * Returns the data bank text, or null if idle mode, any bank read or anything else fails; the
	 * finally block calls rsiResume on every path, including the early returns.
	 */
	protected String backupUsers() throws Exception {
		try {
			if (hp.rsiEnterIdleMode().isError())
				return null;
			List<RSIUserDataBank> dataBanks = new ArrayList<RSIUserDataBank>();
			// Banks are read in order from index 0, and collection stops at the first empty bank,
			// after at most 1000 reads; a failed or mistyped reply abandons the whole backup.
			for (int i=0; i < 1000; i++) {
				RSIResponse resp = hp.rsiSendDataBank(i);
				if ((resp.isError()) || (resp.getType() != 54))
					return null;
				RSIUserDataBank rsDB = (RSIUserDataBank)resp;
				log(rsDB.toString());
				if (rsDB.isEmpty())
					break;
				dataBanks.add(rsDB);
			}
			StringBuffer sbData = new StringBuffer();
			for (int i=0; i < dataBanks.size(); i++) {
				RSIUserDataBank rsDB = dataBanks.get(i);
				String dataBank = rsDB.getBankAsString();
				// Each bank is cut into fixed-size records, one per output line; with 32-character
				// records a 100-character bank gives 3 lines and its last 4 characters are
				// dropped.
				for (int j=0; j < dataBank.length()/getUserRecordSize(); j++) {
					sbData.append(dataBank.substring(j*getUserRecordSize(), (j+1)*getUserRecordSize())).append("\n");
				}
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
	 * Runs cmd as an external process and returns its standard output, each line ending in a
	 * newline; standard error is not collected. On failure the error is logged and the output read
	 * so far is returned; the reader and process are closed and destroyed in finally whenever they
	 * were created.
	 */
	protected String doCMD(String cmd) {
		StringBuffer outputSB = new StringBuffer();
		Process p = null;
		BufferedReader r = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = "";
			while ((l=r.readLine()) != null) {
				outputSB.append(l).append("\n");					
			}
			p.waitFor();
		} catch (Exception e) {
			error("", e);
		} finally {
			if (r != null) {
				try { r.close(); } catch (IOException e) {}
			}
			if (p != null) {
				try { p.getErrorStream().close(); } catch (IOException e) {}
				p.destroy();
			}
		}
		return outputSB.toString();
	}	
	@Override
	public Object sendMessage(String messageType, String data) {
		MWDeviceInfo devInfo = getDevInfo();
		// Raised before any reader traffic and cleared in finally, so the polling thread stays
		// idle for the whole call, whatever path it takes.
		bExternalMessage = true;
		try {
			
			Object valueToReturn = null;
			log("Sending RSI Message: " + messageType);
			// Exceptions from any branch are logged and valueToReturn is still returned, null
			// unless set before the failure; a messageType matching no branch does nothing and
			// returns null, yet is still logged as sent.
			try {
				if ("BEEP".equals(messageType))
					hp.rsiBeep(10, 2);
				else if ("GET_READER_INFORMATION".equals(messageType)) {
					valueToReturn = getStatus();				
				} else if ("GET_SETUP".equals(messageType)) {
					valueToReturn = getSetupData();				
				} else if ("GET_EXT_SETUP".equals(messageType)) {
					valueToReturn = getExtSetupData();				
				} else if ("BACKUP_USERS".equals(messageType)) {
					valueToReturn = backupUsers();				
				} else if ("GET_USER_INFORMATION".equals(messageType)) {
					// data is passed as the request argument; the record is returned and also
					// offered to the host through sendUserToServer, which may drop it for an
					// invalid template.
					RSIResponse hpRespUD = hp.rsiSendUserRecord(data);
					if (hpRespUD instanceof RSIResponseUserRecord) {
						RSIUserRecord ur = ((RSIResponseUserRecord)hpRespUD).getUserRecord();
						if (ur != null) {
							log(ur.toString());
							valueToReturn = ur;
							sendUserToServer(ur);
						}
					}
				} else if ("PING".equals(messageType)) {
					// The command is "ping" plus the configured RSI_IP; the output only goes to
					// the log and null is returned.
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
			return valueToReturn;
		} finally {
			bExternalMessage = false;
		}
	}
	protected boolean bExternalMessage = false;
	/**
	 * Compares two data-log responses by their parsed payload bytes through MWUtils.equals.
	 */
	protected boolean equals(RSIResponseDataLog dL1, RSIResponseDataLog dL2) {
		byte[] d1 = dL1.getParsedData();
		byte[] d2 = dL2.getParsedData();
		return MWUtils.equals(d1, d2);
	}
    @Override
	public void run() {
		MWDeviceInfo devInfo = getDevInfo();
		// The setting is in seconds; the default 60 gives a 60000 ms sleep between successful
		// polls.
		long checkInterval = devInfo.getValue("RSI_CHECK_INTERVAL", 60) * 1000;
		// Starting at -1 makes the first successful CRC poll perform the full refresh immediately.
		long lastUpdateOfDevInfo = -1;
		debug("Setting Update Interval To: " + devInfo.getValue("RSI_CHECK_INTERVAL", 60));
		while (isRunning() && (!myThread.isInterrupted())) {
			try {
				boolean bHadMessage = false;
				// While sendMessage is using the reader, the loop only wakes every 100 ms to
				// recheck, so the two never send reader requests at the same time.
				if (bExternalMessage) {
					Thread.sleep(100);
					continue;
				}
				RSIResponse rsiCRCResp = hp.rsiSendStatusCRC();
				// An error reply (rv non-zero) skips the refresh and the normal interval and waits
				// 15 seconds before polling again.
				if (rsiCRCResp.isError()) {
					debug("CRC Check Error: " + rsiCRCResp.rv);					
					if (isRunning())
						Thread.sleep(1000 * 15);
				} else {
					if (isRunning() && !bHadMessage) {
						// refresh device info every 12 hours
						if ((System.currentTimeMillis() - lastUpdateOfDevInfo) > 1000*60*60*12) {
							lastUpdateOfDevInfo = System.currentTimeMillis();
							// The refresh order is extended setup, reader info, setup, then user
							// backup; each sends its own message to the host, and a null result
							// from one does not stop the rest.
							getExtSetupData();
							getStatus();
							getSetupData();
							backupUsers();
						}
					}
					if (isRunning() && !bHadMessage) {
						long sleepStart = System.currentTimeMillis();
						log("Going To Sleep: " + sleepStart);
						Thread.sleep(checkInterval);
						long sleepEnd = System.currentTimeMillis();
						log("Done Sleeping: " + (sleepEnd-sleepStart));
					}
				}
			} catch (IOException e) {
				error("General HP Read#1 error ", e);
				try { 
					if (isRunning())
						Thread.sleep(1000 * 15); 
				} catch (Exception e2) {}
			} catch (Exception e) {
				error("General HP Read#2 error ", e);
				try { 
					if (isRunning())
						Thread.sleep(1000 * 15); 
				} catch (Exception e2) {}
			}
		}
	}

}
