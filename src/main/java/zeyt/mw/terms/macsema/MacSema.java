/*
 * Runs a background service for one MacSema terminal that picks up data files from the engine's
 * data folder, sends each file whole and each of its tab-separated lines as a punch record to the
 * HandPunchMW host, then moves handled files into a done subfolder. init stores the collaborators,
 * checks the time zone and starts the worker thread. Each pass of the thread's run loop processes
 * files, queues rescan and reload commands on the MacSemaEngine, and waits on LOCK. stopRunning
 * wakes that wait, and readWandData events call processFiles directly, guarded so only one pass
 * over the files runs at a time. A GET_CONFIG_FILES request zips local config and data files and
 * sends them back.
 */
package zeyt.mw.terms.macsema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import zeyt.mw.DeviceListener;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class MacSema implements Runnable, MWDevice, DeviceListener {
	protected Thread		myThread;
	/**
	 * Set from init; its id is used to look up the current device info, and it is the fallback
	 * when the host has none.
	 */
	protected MWDeviceInfo	cached_devInfo;		

	@Override
	public MWDeviceInfo getDevInfo() {
		// Prefers the host's current record for this id so later changes to the device are seen;
		// falls back to the init-time copy when the lookup yields null.
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			// return cached info
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW	hpMW	= null;
	protected MWLogger 		mwLog   = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Replaced in init by the device's time zone ID and sent as TZ with every message.
	 */
	protected String		myTZ = "ZZZ";
	
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo	= _devInfo;
		hpMW			= _hpMW;		
		mwLog			= _mwLog;
		mwPrefs			= _mwPrefs;
		
		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone returns GMT for any ID it does not recognise, so GMT coming back
		// for an ID other than literally GMT marks the ID as invalid, e.g. Foo/Bar; init then
		// returns false without starting the thread.
		if ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ)) {
			error ("", "Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		
		myThread = new Thread(this);
		// The start time in milliseconds is added so repeated starts for the same device get
		// distinct thread names.
		myThread.setName("MacSema: " + _devInfo.getId() + "." + System.currentTimeMillis());
		myThread.start();
		return true;
	}

	/**
	 * Source is MacSema plus the device's current name; a non-blank extraId such as a serial
	 * number is appended after a dash, e.g. MacSema-name-42, while null or blank adds nothing.
	 */
	public void log(String extraId, String msg) {
		if (extraId == null) {
			extraId = "";
		}
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("MacSema-" + devInfo.getName() + extraId, msg);
	}

	public void error(String extraId, String msg) {
		if (extraId == null) {
			extraId = "";
		}
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("MacSema-" + devInfo.getName() + extraId, msg);
	}
	public void error(String extraId, String msg, Exception e) {
		if (extraId == null) {
			extraId = "";
		}
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("MacSema-" + devInfo.getName() + extraId, msg, e);
	}
	
	@Override
	public void run() {
		log("", "Starting Service");
		// Ends when stopRunning clears bRunning or the thread is interrupted, checked only between
		// passes.
		while (bRunning && !myThread.isInterrupted()) {
			try {
				MWDeviceInfo devInfo = getDevInfo();
				
				MacSemaEngine eng = MacSemaEngine.getMacSemaEngine(hpMW, devInfo);
				
				processFiles(eng);

				// Make sure our listener is on the list
				eng.addCmd(eng.new Cmd_ReScanAll());
				eng.addCmd(eng.new Cmd_ReLoadCodeAll(this, false));
				eng.addListenerOnce(this);
			} catch (Exception e) {
				error("", "", e);
			}
			
			// Restart at 1AM once the system has been up for more than 23h
			long now = System.currentTimeMillis();
			// 23 hours is 82,800,000 ms of uptime; e.g. a system started at 03:00 passes it at
			// 02:00 the next day, just after the 1 o'clock hour, so the restart comes at 01:00 the
			// day after, about 46 h up.
			if ((now - HandPunchMW.getSystemStartTime()) > 1000L * 60 * 60 * 23) {
		        // Uses the host's default time zone, not the device's myTZ.
		        GregorianCalendar calNow = new GregorianCalendar(TimeZone.getDefault());
		        calNow.setTimeInMillis(now);
		        if (calNow.get(Calendar.HOUR_OF_DAY) == 1) {
		        	hpMW.restartSystem();
		        }
			}

			MWDeviceInfo devInfo = getDevInfo();
			try {
				synchronized (LOCK) {
					// The setting is in seconds, 61 by default, giving a 61,000 ms wait;
					// stopRunning's notify ends it early, and exceptions from the wait are
					// ignored.
					long checkInterval = 1000 * devInfo.getValue("MACSEMA_CHECK_INTERVAL", 61);
					LOCK.wait(checkInterval);
				}
			} catch (Exception e) {
			}
		}
		log("", "Service Stopped");
	}
	
	/**
	 * Cleared only by stopRunning; read at the top of each loop pass.
	 */
	boolean bRunning = true;
	protected Object LOCK = new Object();
	@Override
	public void stopRunning() {
		log("", "Stopping Service");
		bRunning = false;
		// Notify must be done holding LOCK; it wakes the run thread from its interval wait so it
		// sees bRunning false at once.
		synchronized (LOCK) {
			LOCK.notify();
		}
	}


	/**
	 * True while a pass over the data files is running; both the run loop and readWandData events
	 * go through this guard.
	 */
	boolean processingFiles = false;
	protected void processFiles(MacSemaEngine eng) {
		// Test-and-set inside the monitor, so a second caller returns at once instead of waiting;
		// clearing in finally stops an exception from blocking later passes.
		synchronized(this) {	//only one at a time
			if (processingFiles) {
				return;
			}
			processingFiles = true;
		}
		
		try {
			_processFiles(eng);
		} finally {
			processingFiles = false;
		}
	}

	/**
	 * For each data file: send the whole file, send one DATA message per line, then move the file
	 * to done only if reading its lines raised no error; a file left in place is sent again on the
	 * next pass.
	 */
	protected void _processFiles(MacSemaEngine eng) {
		MWDeviceInfo devInfo = getDevInfo();
		
		// Contact time is recorded before any file is read, even when there are no files.
		getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());

		File dataDir = eng.getDataDir();
		File dataDoneDir = new File(dataDir, "done");
		dataDoneDir.mkdirs();	//make sure we have this folder
		
		//Process Data
		final boolean bSendFile = true;
		final boolean bSendRecords = true;
		File files[] = eng.getDataFiles();
	    for (int i=0; i< files.length; i++) {
	    	File file = files[i];
	    	String fileName = file.getName();
            // Serial number comes from the underscore-separated part starting with sn, e.g. a part
            // sn42 gives 42; if several parts match, the last wins, and with none it stays empty.
            String[] fileNameParts = MWUtils.splitString(fileName, "_");
            String serialNum = "";
            for (int j=0; j<fileNameParts.length; j++) {
                if (fileNameParts[j].startsWith("sn")) {
                    serialNum = fileNameParts[j].substring(2);
                }
            }

            boolean error = false;
            boolean didSendFile = false;
            if (bSendFile) {
            	//Send File
            	Message msg = new Message(hpMW, "MACSEMA_DATA_FILE");
            	msg.addValue("DevSN", "" + serialNum);
            	msg.addValue("TZ", myTZ);
            	msg.addValue("DevType", "" + devInfo.getType());
            	msg.addValue("TerminalId", "" + devInfo.getId());
            	// The whole file's bytes go in one MACSEMA_DATA_FILE message before the per-line
            	// records.
            	byte[] data = MWUtils.getBytes(file);
            	msg.addValue("File", data);
            	msg.addValue("FileName", fileName);
            	hpMW.sendMessage(msg);
            	didSendFile = true;
            }
            if (bSendRecords) {
            	FileReader fr = null;
            	try {
            		// The setting is 1-based and the sent index is 0-based: the default 2 gives
            		// CostTreeIndex 1.
            		int ccTreeIndx = devInfo.getValue("MACSEMA_CC_TYPE", 2) - 1;
            		fr = new FileReader(file);
            		BufferedReader br = new BufferedReader(fr);
            		String sLine = null;
            		while ((sLine = br.readLine()) != null) {
            			// Column 0 is not used; any column past the end of a short line is null,
            			// which the concatenation below turns into the text null, except Cost1,
            			// which is passed as null.
            			String[] record = MWUtils.splitString(sLine, "\t");

            			String sDate = record.length <= 1 ? null : record[1];
            			String sTime = record.length <= 2 ? null : record[2];
            			String sWandId = record.length <= 3 ? null : record[3];
            			String sInputType = record.length <= 4 ? null : record[4];
            			String sCost1 = record.length <= 5 ? null : record[5];
            			String sPunchType = record.length <= 6 ? null : record[6];
            			String sBadgeId = record.length <= 7 ? null : record[7];

            			///////////////////////////////////////////////////////////////////////
            			// Send
            			{

            				Message msg = new Message(hpMW, "DATA");
            				msg.addValue("BadgeId", "" + sBadgeId);
            				msg.addValue("DevID", "" + sWandId);
            				msg.addValue("DevSN", "" + serialNum);
            				msg.addValue("PunchDate", "" + sDate);
            				msg.addValue("PunchTime", "" + sTime);
            				msg.addValue("PunchType", "" + sPunchType);
            				msg.addValue("TZ", myTZ);

            				msg.addValue("DevType", "" + devInfo.getType());
            				msg.addValue("DevTypeName", "MacSema");
            				msg.addValue("TerminalId", "" + devInfo.getId());
            				msg.addValue("Cost1", sCost1);
            				msg.addValue("CostTreeIndex", "" + ccTreeIndx);
            				
            				msg.addValue("Line", sLine);
            				msg.addValue("FileName", fileName);

            				hpMW.sendMessage(msg);
            			}
            		}
            		br.close();
            	} catch (Exception e) {
            		error(serialNum, "", e);
            		error = true;
            	}
            	if (fr != null) {
            		try {fr.close();}catch (Exception e){}
            	}
            	didSendFile = true;
            }
            
            if (didSendFile && !error) {
            	try {
	            	//Move file to the done folder
            		String newFileName = System.currentTimeMillis() + "_" + file.getName();
            		File newFile = new File(dataDoneDir, newFileName);
            		boolean renamed = file.renameTo(newFile);
            		if (!renamed) {
            			// A failed rename leaves the file in the data folder, so it is processed
            			// and sent again next pass.
            			error(serialNum, "Failed to rename file " + newFile);
            		}
            	} catch (Exception e) {
            		error(serialNum, "", e);
            	}
            }
		}
	}

	@Override
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log("", "Sending Synel Message: " + messageType);
		try {
    		if ("GET_CONFIG_FILES".equals(messageType)) {
				sendConfig();
    		}
			log("", "Synel Message SENT: " + messageType);
		} catch (Exception e) {
			error("", "Could not send message: " + messageType, e);
		}
		return objToRet;
	}
	
	/**
	 * Zips .fmt and .xrf files from the working directory, every readable file directly in the
	 * data folder, and files in done modified within the last seven days; the zip file is returned
	 * even when adding entries failed.
	 */
	public synchronized File createZip() {
		File zipFile = new File("Logs"+System.currentTimeMillis()+".zip");
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));

			File[] listOfFiles = new File(".").listFiles();
			for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
				File f = listOfFiles[i];
				if (f.isFile() && (
							f.getName().toLowerCase().endsWith(".fmt")  || 
							f.getName().toLowerCase().endsWith(".xrf") 
						)
					) {
					log("", "Adding To Zip: " + f.getName());
					MWUtils.zipFile(f, zos);
				}
			}
			
			MWDeviceInfo devInfo = getDevInfo();
			MacSemaEngine eng = MacSemaEngine.getMacSemaEngine(hpMW, devInfo);

			File dataDir = eng.getDataDir();
			File[] files = dataDir.listFiles();
			log("", "List " + dataDir.getAbsolutePath() + " " + files.length + " files");
			for (int i=0; i< files.length; i++) {
				File f = files[i];
				if (!f.isDirectory() && f.canRead()) {
					log("", "Adding To Zip: " + f.getName());
					MWUtils.zipFile(f, zos);
				}
			}
			File dataDoneDir = new File(dataDir, "done");
			File[] files1 = dataDoneDir.listFiles();
			log("", "List " + dataDoneDir.getAbsolutePath() + " " + files1.length + " files");
			// Seven days is 604,800,000 ms, small enough to compute in int before it is widened to
			// long.
			long lastModifiedAfter = System.currentTimeMillis() - 7*24*60*60*1000;	//7 days
			for (int i=0; i< files1.length; i++) {
				File f = files1[i];
				if (!f.isDirectory() && f.canRead() && (f.lastModified() >= lastModifiedAfter)) {
					log("", "Adding To Zip: " + f.getName());
					MWUtils.zipFile(f, zos);
				}
			}
			
            zos.close();
		} catch (Exception e) {
            error("Logger", "General Exception", e);
		} finally {
			if (zos != null) {
				try {zos.close();}catch (Exception e){}
			}
		}

		return zipFile;
	}
	
	protected void sendConfig() {
    	File f = createZip();
    	if (f == null) {
    		return;
    	}
    	// Limit is 15,000 KB after integer division by 1024: a zip of 15,360,000 bytes is 15,000
    	// KB and is still sent, while 15,361,024 bytes is 15,001 KB and is rejected.
    	if ((f.length()/1024) > 15000L) {
    		mwLog.error("MW", "Log File Size To Large (" + f.length() + ")");
        	Message m = new Message(hpMW, "LOG_FILE_TO_LARGE");
        	hpMW.sendMessage(m);
        	f.delete();
        	return;
    	}
    	// The zip is deleted in every branch once handled, so none are left in the working
    	// directory.
    	byte[] data = MWUtils.getBytes(f);
    	f.delete();
    	if (data == null) {
    		mwLog.error("MW", "Could Not Get Hex");
        	Message m = new Message(hpMW, "LOG_FILE_CURRUPTED");
        	hpMW.sendMessage(m);
        	return;
    	}
    	Message m = new Message(hpMW, "HERE_IS_LOG_FILE");
    	m.addValue("LogFile", data);
    	hpMW.sendMessage(m);
	}

	@Override
	public void event(String type, Object _param) {
		// Param is read as a map holding the engine under the key MacSemaEngine; other event types
		// are ignored.
		Map<?, ?> param = (Map<?, ?>) _param;
		if ("readWandData".equals(type)) {
			MacSemaEngine eng = (MacSemaEngine) param.get("MacSemaEngine");
			processFiles(eng);
		}
	}
}
