/*
 * Runs one middleware instance that links terminal devices to a web application. main applies
 * pending file updates and fixes an instance id; the constructor loads preferences, the logger,
 * the GUI and the reference stores, then creates the WebAppsConnection. Device records and a
 * pipe-separated string of active ids, both set from outside, drive startAllDevices, which builds
 * device objects by reflection into currentlyActiveDevices, a list that is also the lock for most
 * device changes. Outgoing data goes through Messages or urgent sends, two worker threads deliver
 * terminal messages and restart devices at set times, and a local Jetty server hosts the
 * configuration servlet.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.tanukisoftware.wrapper.WrapperManager;

import zeyt.util.StringUtils;

public class HandPunchMW  {

	protected Thread myTerminalMessagesThread;
	protected Thread myRestartDevicesThread;
	
	public static String VERSION;
	protected WebAppsConnection webAppsCon;
	/**
	 * Captured once when the class loads, so it marks when the process started rather than when an
	 * instance was built.
	 */
	final static long lSystemStartTime = System.currentTimeMillis();
	
	public static long getSystemStartTime()
	{
		return lSystemStartTime;
	}
	
	public boolean isDebug()
	{
		return mwPrefs.isDebug();
	}
	
	public String getServerURL() {
		return webAppsCon.getServerURL();
	}

	/**
	 * Exit in a nice fashion with error message
	 * @param err err
	 */
	public void fatalError(String err) 
	{
		// Prints to stderr, asks the GUI to close when one exists, then ends the whole JVM with
		// status 0.
		System.err.println(err);
		
		if(gUI != null)
			gUI.doExit();
		
		System.exit(0);
	}

	public String getProperty(String propName) {
		// Null is the default, so an unknown preference name yields null.
		return mwPrefs.getPref(propName, (String)null);
	}

	
	public MWLogger getLog() {
		return mwLog;
	}
	
	/**
	 * Update the main UI, call if any changes done
	 */
	public void updateGUI() 
	{
		if(gUI != null)
			gUI.update();
	}

	
	/** 
	 * Handles the GUI/Main Window
	 */
	protected GUI gUI = null;
	
	/** 
	 * Stores all the preferences
	 */
	protected MWPreferences mwPrefs = null;
	
	/** 
	 * Logs info in text file
	 */
	protected MWLogger mwLog = null;
	
	/** 
	 * Stores all the messages from the devices. Asks the WebAppsConnection to send them out
	 */
	protected Messages allMessages = null;
	
	/** 
	 * Stores all accounts currently in the system
	 */
	protected Accounts allAccounts = null;
	
	/** 
	 * Stores all pay categories currently in the system
	 */
	protected PayCategories allPayCategories = null;
	
	
	/** 
	 * Stores all cost centers currently in the system
	 */
	protected CostCenters allCostCenters = null;
	
	/** 
	 * Stores all company exceptions currently in the system
	 */
	protected CompanyExceptions allCompanyExceptions = null;
	
	
	
	/** 
	 * Stores all info about this application's devices
	 */
	protected TranzDevInfos allTranzDevInfos = null;
	
	/** 
	 * Stores all companies in the system
	 */
	protected Companies allCompanies = null;	

	/** 
	 * Stores all terminal types in the system
	 */
	protected TerminalTypes allTermTypes = null;		
	
	/**
	 * Info about available devices
	 */
	protected List<MWDeviceInfo> deviceInfos = null;
	
	/** 
	 * The string that tells us which devices are currently active
	 */
	protected String activeDevices = "";
	
	
	public Accounts getAccounts() 
	{
		return allAccounts;
	}

	
	public CostCenters getCostCenters() 
	{
		return allCostCenters;
	}
	
	public CompanyExceptions getCompanyExceptions() 
	{
		return allCompanyExceptions;
	}
	
	public PayCategories getPayCategories() 
	{
		return allPayCategories;
	}


	public TranzDevInfos getTranzDevInfos() {
		return allTranzDevInfos;
	}


	public Companies getCompanies() {
		return allCompanies;
	}


	public TerminalTypes getTerminalTypes()  {
		return allTermTypes;
	}
	
	
	
	/**
	 * Null means the connection reports that it is connected; otherwise the text is a status to
	 * display, with Initializing before any connection object exists.
	 */
	public String getWebAppsConnectionStatus() 
	{
		if(webAppsCon == null)
			return "Initializing";
		
		if(webAppsCon.hasConnection() == false)
			return webAppsCon.getCommunicationProblemMsg();
		
		return null;
	}
	
	public WebAppsConnection getWebAppsConnection() 
	{
		return webAppsCon;
	}


	/**
	 * Replaces the field with the given list as is; readers copy it before scanning, and the GUI
	 * is refreshed after each change.
	 */
	public void setAllDeviceInfos(List<MWDeviceInfo> l) {
		deviceInfos = l;
		updateGUI();
	}


	public void setActiveDevices(String s) {
		
		activeDevices = s;
		updateGUI();
	}
	

	public String getActiveDevices() {
		return activeDevices;
	}
	
	public void startAllDevices()
	{
		// Read once into a local so that a concurrent reset of the field to null cannot change it
		// partway through the method.
		String aDevices = activeDevices;
		if (aDevices == null || deviceInfos == null)
			return;
		
		// Wrapping in pipes makes each id match only as a whole token: "3|12" becomes "|3|12|", so
		// id 1 looks for "|1|" and is not found, while id 12 matches.
		aDevices = "|" + aDevices + "|";
		
		boolean bHasSyncClock = false;
		boolean bHasSyncClockActive  = false;
		synchronized (currentlyActiveDevices) {
			
			// Checked again inside the lock because the device-change methods clear this field to
			// null.
			if (deviceInfos == null)
				return;
			ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);
			for (int i = 0; i < devInfos.size(); i++) {
				MWDeviceInfo devInfo = devInfos.get(i);
				// Type 16 is the sync clock terminal
				if (devInfo.getType() == 16)
					bHasSyncClock = true;

				if (aDevices.indexOf("|" + devInfo.getId() + "|") != -1) {
					if (devInfo.getType() == 16)
						bHasSyncClockActive = true;
					makeActive(devInfo);
				}
			}
		}
		
		// Reports whether any sync-clock record exists and whether one of them is active; both
		// flags stay false when the list holds no sync clock.
		setHasSyncClock(bHasSyncClock, bHasSyncClockActive);
	}


	/**
	 * bNeedSyncClockSet records that the add-sync-clock prompt was already requested, so that
	 * prompt appears at most once per run.
	 */
	boolean bHasSyncClock = false;
	boolean bDispNeedSyncClock = false;
	boolean bNeedSyncClockSet = false;

	/**
	 * Severity codes for addSystemEvent, sent as their decimal text.
	 */
	public static final int EVENT_TYPE_INFO = 0;
	public static final int EVENT_TYPE_WARN = 1;
	public static final int EVENT_TYPE_ERROR = 2;
	
	
	/**
	 * When a sync clock is active, only the presence flag is stored. Otherwise the prompt is
	 * skipped if the SyncClockCheckWasRun preference is true or the prompt was already requested
	 * in this run; else both flags are set and the GUI shows it.
	 */
	private void setHasSyncClock(boolean bHasSClock, boolean bActive) {
		
		if (bActive)
		{
			this.bHasSyncClock = bHasSClock;
			return;
		}
		
		if (mwPrefs.getPref("SyncClockCheckWasRun", false))
			return;
		
		if (this.bNeedSyncClockSet)
			return;
		
		bNeedSyncClockSet = true;
		bDispNeedSyncClock = true;
		gUI.showAddSyncClock();
	}


	/**
	 * Instantiate the device class for the terminal type and add it to the active devices
	 * @param devInfo devInfo
	 */
	protected void makeActive(MWDeviceInfo devInfo)
	{
		// Records whose type has no TerminalType entry are skipped without logging.
		TerminalType tt = getTerminalTypes().getTerminalType(devInfo.getType());
		if (tt == null)
			return;
		
		try 
		{
			mwLog.log("MW", "Device Activated: " + devInfo.getName() + ", " + devInfo.getId());
			// Scans backward so that removing an entry does not shift the indices still to visit;
			// any device already running with this id is stopped and dropped, so afterwards at
			// most one device with this id is in the list.
			for (int i = currentlyActiveDevices.size() - 1; i >= 0; i--) {
				MWDevice adev = currentlyActiveDevices.get(i);
				if (adev.getDevInfo().getId() == devInfo.getId())
				{
					// Big problem, but we will try to solve it
					mwLog.error("MW", "Active Devices Added More Than Once: " + devInfo.getName() + ", " + devInfo.getId());
					adev.stopRunning();
					currentlyActiveDevices.remove(i);
				}
			}
			
 			String packName = tt.getMWPackage();
			// The class name is built from the type's package and type name: package abc and type
			// Xyz give zeyt.mw.terms.abc.Xyz. newInstance needs a public no-argument constructor.
			Class<?> c =  Class.forName("zeyt.mw.terms." + packName +"." + tt.getMWTypeName());
			if(c == null)
			{
				mwLog.error("MW", "Invalid Class: " + tt.getMWTypeName());
			}
			MWDevice dev = (MWDevice)c.newInstance();
			
			// Every device made here sits in the list inside an MWDevice_Wrapper, which getDevice
			// relies on when it casts; the device joins the list only if init returns true.
			MWDevice_Wrapper dev_w = new MWDevice_Wrapper(dev, mwLog);
			boolean b = dev_w.init(devInfo, this, mwLog, mwPrefs);
			if(b)
			{						
				currentlyActiveDevices.add(dev_w);
			}
		}
		catch(Exception e)
		{
			// Load, cast and init failures are logged and swallowed, so one bad terminal type does
			// not stop the other devices from starting.
			mwLog.error("MW", "Invalid Class: " + tt.getMWTypeName(), e);
		}
		catch(Throwable e)
		{
			// Errors, which the Exception clause does not cover, are logged the same way.
			mwLog.error("MW", "Invalid Class: " + tt.getMWTypeName(), e);
		}
	}
	
	/**
	 * Synchronized on this instance so two resets cannot interleave. Afterwards no device runs and
	 * deviceInfos and activeDevices stay null, so startAllDevices does nothing until both are set
	 * again through setAllDeviceInfos and setActiveDevices.
	 */
	public synchronized void resetSystem()
	{
		// Reset active devices
		stopAllDevices();
	
		// Reset the web apps connection
		if(webAppsCon != null)
		{
			webAppsCon.stopRunning();
		}
		webAppsCon = null;

		// Reset All Device Infos
		deviceInfos = null;
		
		// Reset the active devices string
		activeDevices = null;
		
		// Create the web apps connection
		webAppsCon = new WebAppsConnection(this, allMessages, mwLog, mwPrefs);
		
		updateGUI();
	}

	public void restartSystem()
	{
		stopAllDevices();
		if (webAppsCon != null)
			webAppsCon.stopRunning();

		// Each cleanup step sits in its own try block so that one failure, for example a null GUI
		// or thread, does not stop the steps after it.
		try {
			gUI.doCleanup();
		}catch(Throwable e) {}

		try {
			myTerminalMessagesThread.interrupt();
		}catch(Throwable e) {}

		try {
			myRestartDevicesThread.interrupt();
		}catch(Throwable e) {}

		try {
			// WrapperManager belongs to the Java Service Wrapper and asks it to restart the JVM;
			// if the request throws, the process exits with status -1 instead.
			WrapperManager.restart();
		} catch (Exception e) {
			System.exit(-1);
		}
	}

	/**
	 * Holds the running devices and also serves as the lock guarding changes to them; code that
	 * calls into the devices copies the list under this lock first.
	 */
	protected ArrayList<MWDevice> currentlyActiveDevices = new ArrayList<MWDevice>();
	
	protected void addActiveDevice(MWDevice d)
	{
		synchronized(currentlyActiveDevices)
		{
			currentlyActiveDevices.add(d);
		}
	}
	
	/**
	 * Matches by device id rather than by object identity and removes only the first match;
	 * restartDevice calls it while holding the list lock.
	 */
	protected void removeActiveDevice(MWDevice devToRemove)
	{
		for(int i = 0; i < currentlyActiveDevices.size(); i++)
		{
			MWDevice dev = currentlyActiveDevices.get(i);
			if(dev.getDevInfo().getId() == devToRemove.getDevInfo().getId())
			{
				currentlyActiveDevices.remove(i);
				return;
			}
		}		
	}
	
	protected void stopAllDevices()
	{
		synchronized(currentlyActiveDevices)
		{
			// The entry is removed even when stopRunning throws, so the list shrinks on every pass
			// and the loop always ends.
			while(currentlyActiveDevices.size() > 0)
			{
				MWDevice dev = currentlyActiveDevices.get(0);
				try
				{
					dev.stopRunning();					
				}
				catch(Exception e)
				{
					mwLog.error("MW", "Could Not Stop Device", e);
				}
				currentlyActiveDevices.remove(0);
			}
		}
	}
	
	/**
	 * Restarts every device from the current deviceInfos and activeDevices; if either is null,
	 * devices stay stopped.
	 */
	public void resetDevices() 
	{
		stopAllDevices();
		startAllDevices();
		
		updateGUI();
	}


	public List<MWDeviceInfo> getDeviceInfos() {
		return deviceInfos;
	}


	/**
	 * Stops everything and clears both device fields, so nothing runs until they are set again;
	 * the change is only reported through an urgent DISABLE_DEVICE message.
	 */
	public void deviceDisabled(MWDeviceInfo devInfo) {
		stopAllDevices();
		
		deviceInfos = null;
		activeDevices = null;
	
		
		if(webAppsCon != null)
		{
			Message m = new MessageDeviceInfo(this, "DISABLE_DEVICE", devInfo);
			webAppsCon.sendUrgentMessage(m);
		}
	}


	/**
	 * Mirrors deviceDisabled but sends ENABLE_DEVICE; no device is started here.
	 */
	public void deviceEnabled(MWDeviceInfo devInfo) {
		stopAllDevices();
		
		deviceInfos = null;
		activeDevices = null;
				
		if(webAppsCon != null)
		{
			Message m = new MessageDeviceInfo(this, "ENABLE_DEVICE", devInfo);
			webAppsCon.sendUrgentMessage(m);
		}
		
	}


	public void sendMessage(TerminalMessage tm) {
		List<MWDevice> l;
		synchronized(currentlyActiveDevices)
		{
			// Snapshot taken under the lock, then devices are called without holding it; every
			// active device whose id equals the message's terminal id receives the message.
			l = new ArrayList<MWDevice>(currentlyActiveDevices);
		}
		for(int i = 0; i < l.size(); i++)
		{
			MWDevice dev = l.get(i);
			if(dev.getDevInfo().getId() == tm.getTerminalId())
				dev.sendMessage(tm.getType(), tm.getData());
		}

	}


	public void addSystemEvent(int severity, String source, String msg) 
	{
		Message m = new zeyt.mw.Message(this, "SYSTEM_EVENT");
		// Severity travels as text, so EVENT_TYPE_WARN becomes "1"; the source entry is added only
		// when a source is given.
		m.addValue("Severity", "" + severity);
		m.addValue("Msg", msg);
		if(source != null)
			m.addValue("Surce", source);
		sendMessage(m);
	}


	/**
	 * Scans a copy so that a concurrent replacement of the list cannot disturb the loop; returns
	 * the first record with the id, or null when none matches or no list is set.
	 */
	public MWDeviceInfo getMWDeviceInfo(long id) {
		if(deviceInfos == null)
			return null;
		ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);
		for (int i = 0; i < devInfos.size(); i++) {
			MWDeviceInfo devInfo = devInfos.get(i);
			if(devInfo.getId() == id)
				return devInfo;
		}
		return null;
	}


	public MWDevice getDevice(MWDeviceInfo devInfo) 
	{
		for(int i = 0; i < currentlyActiveDevices.size(); i++)
		{
			// Casts each entry, so every entry must be an MWDevice_Wrapper as made by makeActive;
			// returns the inner device, or null when the device is not active.
			MWDevice_Wrapper dev = (MWDevice_Wrapper)currentlyActiveDevices.get(i);
			if(dev.getDevInfo().getId() == devInfo.getId())
				return dev.getDevice();
		}
		return null;
	}


	/**
	 * Returns the reply of the first active device with the same id, or null when no such device
	 * is active.
	 */
	public Object sendMessage(MWDeviceInfo devInfo, String msg, String data) {
		for(int i = 0; i < currentlyActiveDevices.size(); i++)
		{
			MWDevice dev = currentlyActiveDevices.get(i);
			if(dev.getDevInfo().getId() == devInfo.getId())
				return dev.sendMessage(msg, data);
		}
		return null;

	}

	/**
	 * Pending terminal messages in arrival order, with their ids mirrored in the set for duplicate
	 * checks; both are changed only inside TerminalMessagesThreadLOCK.
	 */
	protected List<TerminalMessage> terminalMessagesToProcess = new ArrayList<TerminalMessage>();
	protected Set<String> terminalMessagesToProcessHS = new HashSet<String>();

	/**
	 * Queues a terminal message for delivery to its device, ignoring duplicates
	 * @param tm  tm
	 */
	public void addTerminalMessage(TerminalMessage tm)
	{
		// Checked once without the lock to drop obvious duplicates, then again under the lock
		// because another thread may queue the same id in between. An id leaves the set when the
		// worker dequeues it, so the same id can be queued again later.
		if (terminalMessagesToProcessHS.contains(tm.getMessageId()))
			return;

		synchronized(TerminalMessagesThreadLOCK)
		{
			if (terminalMessagesToProcessHS.contains(tm.getMessageId()))
				return;

			terminalMessagesToProcess.add(tm);
			terminalMessagesToProcessHS.add(tm.getMessageId());
		}
	}



	
	/**
	 *  Protects the queue of terminal messages to process
	 */
	protected Object TerminalMessagesThreadLOCK = new Object();
	
	protected class RestartDevicesThread extends Thread
	{
		/**
		 * Last restart time for each device, keyed by the device id as a string.
		 */
		protected Map<String, Long> lastRestartInfo = new HashMap<String, Long>();
		
		public boolean checkIfRestart(MWDevice dev)
		{
			String dt = dev.getDevInfo().getValue("RESTART_AT_TIMES", null);

			if(MWUtils.isBlank(dt))
				return false;
			
			Long l = lastRestartInfo.get(dev.getDevInfo().getId() + "");
			
			long checkIfCanUpdate_lastTime = -1;
			if(l != null)
			{
				checkIfCanUpdate_lastTime = l.longValue();
			}
			else
			{
				// On the first check of a device the current time is stored, so restart times that
				// already passed earlier that day do not fire.
				checkIfCanUpdate_lastTime  = System.currentTimeMillis();		
				lastRestartInfo.put(dev.getDevInfo().getId() + "", new Long(System.currentTimeMillis()));
			}

			Calendar c = Calendar.getInstance();
			long now = c.getTimeInMillis();

			// Now let's remove the seconds/mss so we don't have to worry about them
			now = now - now%60000;

			// The separator string lists comma, semicolon, pipe and space.
			String[] dialTimes = MWUtils.splitString(dt, ",;| ");
			
			// Used only when splitting yields no entries.
			if(dialTimes.length == 0)
			{
				dialTimes = new String[]{"01:01"};
			}

						
			for(int i = 0; i <dialTimes.length; i++)
			{
				int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
				
				// The parsed value is handled as milliseconds since midnight: 14:30 as 52,200,000
				// gives hour 52,200,000/3,600,000 = 14, and the remainder 1,800,000/60,000 gives
				// minute 30.
				c.set(Calendar.HOUR_OF_DAY, timeOfDayMS/(60*60*1000));
				c.set(Calendar.MINUTE, (timeOfDayMS%(60*60*1000))/(60*1000));
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				// A time counts when it lies after the last restart and not after the current
				// minute. Example: the first check at 10:30 with "02:00,14:00" stores 10:30; at
				// 14:00:03 now becomes 14:00, so 02:00 fails, 14:00 passes and is stored, and the
				// next check finds nothing due.
				if(c.getTimeInMillis() > checkIfCanUpdate_lastTime && c.getTimeInMillis() <= now)
				{
					lastRestartInfo.put(dev.getDevInfo().getId() + "", new Long(c.getTimeInMillis()));
					return true;
				}

			}
			
			return false;
		}

		public void run()
		{
			// Copies the device list under the lock, restarts at most one due device per pass,
			// then waits 5 seconds; an interrupt ends the loop and other exceptions are logged.
			while (!myRestartDevicesThread.isInterrupted()) 
			{
				try
				{
					List<MWDevice> l;
					synchronized(currentlyActiveDevices)
					{
						l = new ArrayList<MWDevice>(currentlyActiveDevices);
					}
					for (int i = 0; i < l.size(); i++) 
					{
						MWDevice dev = l.get(i);
						if(checkIfRestart(dev))
						{
							restartDevice(dev);
							// The snapshot is abandoned after a restart; any other due device is
							// found on the next pass.
							break;
						}
					}
					Thread.sleep(5 * 1000);
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch (Exception e)
				{
					mwLog.error("MW", "Problem with RestartDevicesThread", e);
				}
			}


		}
		
	}
	
	public void restartDevice(MWDevice dev)
	{
		MWDeviceInfo mwDevInfo  = dev.getDevInfo();	
		mwLog.log("MW", "Restarting: " + mwDevInfo.getName());
		// Stop, remove and re-create happen under the list lock, so other threads that take the
		// lock never see the device missing or doubled; the new object is built from the same
		// record, and if makeActive fails the device stays out of the list.
		synchronized (currentlyActiveDevices) {
			try {
				dev.stopRunning();
			} catch (Exception e) {
				mwLog.error("MW", "Could Not Stop Device", e);
			}
			removeActiveDevice(dev);
			makeActive(mwDevInfo);
		}

	}
	
	/**
	 * Delivers queued terminal messages to their devices and reports each one to the
	 * web application with a Message of type MESSAGE_PROCESSED
	 */
	protected class TerminalMessagesThread extends Thread 
	{
		public void run() 
		{
			while (!myTerminalMessagesThread.isInterrupted()) 
			{
				try
				{
					TerminalMessage tm = null;
					
					synchronized (TerminalMessagesThreadLOCK) 
					{						
						if(terminalMessagesToProcess.size() > 0)
						{
							// First in, first out; the id leaves the duplicate set as soon as the
							// message is taken.
							tm = terminalMessagesToProcess.remove(0);
							terminalMessagesToProcessHS.remove(tm.getMessageId());
						}
					}
					
					if(tm != null)
					{
						// Reported as processed after the delivery attempt, even when no active
						// device matches the terminal id.
						sendMessage(tm);
						Message m = new Message(HandPunchMW.this, "MESSAGE_PROCESSED");
						m.addValue("TerminalMessageId", tm.getMessageId());
						webAppsCon.sendUrgentMessage(m);
					}
					else
					{
						// Sleeps only when the queue is empty. Queued messages are drained back to
						// back. An interrupt ends the loop; any other exception is logged and the
						// loop keeps going.
						Thread.sleep(10 * 1000);
					}
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch (Exception e)
				{
					mwLog.error("MW", "Problem with terminal message", e);
				}
				
			}
		}
	}


	
	/**
	 * Stops all devices and sends the updated device info to the web application
	 * @param devInfo devInfo
	 */

	public void updateDeviceInfo(MWDeviceInfo devInfo) {
		updateDeviceInfo(devInfo, false);
	}

	/**
	 * Same reset as deviceDisabled; Enable is set to 1 only when bEnable is true and left out
	 * otherwise.
	 */
	public void updateDeviceInfo(MWDeviceInfo devInfo, boolean bEnable) {
		stopAllDevices();
		
		deviceInfos = null;
		activeDevices = null;
	
		
		if(webAppsCon != null)
		{
			Message m = new MessageDeviceInfo(this, "UPDATED_DEVICE_INFO", devInfo);
			if (bEnable)
				m.addValue("Enable", "1");
			webAppsCon.sendUrgentMessage(m);
		}
		
	}

	/**
	 * Reports the record without stopping devices or clearing the device fields.
	 */
	public void updateDeviceInfoSimple(MWDeviceInfo devInfo) {
		if(webAppsCon != null) {
			Message m = new MessageDeviceInfo(this, "UPDATED_DEVICE_INFO", devInfo);
			webAppsCon.sendUrgentMessage(m);
		}
	}


	public void deleteAllLogFiles() {

		mwLog.deleteAllLogs();

	}

	
	public void sendLogs()
	{			
		// The number of logs to zip comes from NumLogsToSend, with 1 as the default.
		int numLogs = mwPrefs.getPrefInt("NumLogsToSend", 1);
		
		File f = mwLog.createZip(numLogs);
		if(f == null)
			return;
		// Compared in whole kilobytes: 15,360,000 bytes give 15000 and are sent, while 15,361,024
		// bytes give 15001 and are refused with LOG_FILE_TO_LARGE.
		if(f.length()/1024 > 15000)
		{
			mwLog.error("MW", "Log File Size To Large (" + f.length() + ")");
			Message m = new Message(this, "LOG_FILE_TO_LARGE");
			webAppsCon.sendUrgentMessage(m);
			f.delete();
			return;
		}

		byte[] data = MWUtils.getBytes(f);
		// The zip is deleted before the null check, so it is removed on both paths.
		f.delete();
		
		if(data == null)
		{
			mwLog.error("MW", "Could Not Get Hex");
			Message m = new Message(this, "LOG_FILE_CURRUPTED");
			webAppsCon.sendUrgentMessage(m);
			return;
		}

		Message m = new Message(this, "HERE_IS_LOG_FILE");
		m.addValue("LogFile", data);
		webAppsCon.sendUrgentMessage(m);
	}

	/**
	 * Each reload request goes out only when a connection exists; otherwise it is dropped without
	 * notice.
	 */
	public void reloadAllAccounts() {
		
		if(webAppsCon != null)
		{
			Message m = new Message(this, "RELOAD_ALL_ACCOUNTS");
			webAppsCon.sendUrgentMessage(m);
		}
		
		
	}

	
	public void reloadAllCostCenters() {
		
		if(webAppsCon != null)
		{
			Message m = new Message(this, "RELOAD_ALL_COST_CENTERS");
			webAppsCon.sendUrgentMessage(m);
		}
		
	}
	
	public void reloadAllCompanyExceptions() {
		
		if(webAppsCon != null)
		{
			Message m = new Message(this, "RELOAD_ALL_COMPANY_EXCEPTIONS");
			webAppsCon.sendUrgentMessage(m);
		}
		
	}
	
	
	public void reloadAllPayCategories() {
		
		if(webAppsCon != null)
		{
			Message m = new Message(this, "RELOAD_ALL_PAY_CATEGORIES");
			webAppsCon.sendUrgentMessage(m);
		}
		
	}


	public void downloadNewCode() {
		
		if(webAppsCon != null)
		{
			Message m = new Message(this, "SEND_NEW_CODE");
			webAppsCon.sendUrgentMessage(m);
		}
		
	}


	/**
	 * Uses the same whole-token pipe match as startAllDevices; a null string means no device is
	 * enabled.
	 */
	public boolean isDeviceEnabled(MWDeviceInfo devInfo) 
	{
		String aDev = activeDevices;
		if(aDev== null)
			return false;
		aDev = "|" + aDev + "|";
		if(aDev.indexOf("|" + devInfo.getId() + "|") != -1)
			return true;
		return false;
	}


	/**
	 * Ignored while no connection exists.
	 */
	public void needAccount(long id) 
	{
		if(webAppsCon != null)
			webAppsCon.addAcountToLoad(id);
	}

	public int getId() {
		return myId;
	}

	protected int myId;
	private static HandPunchMW instance;


	/**
	 * Initialize everything
	 */
	public HandPunchMW(int id)
	{
		// Preferences come first because the logger, GUI and stores all take them; if they cannot
		// load, the process exits.
		myId = id;
		// Make sure the prefs are initialized
		try
		{
			mwPrefs = new MWPreferences(id);
		}
		catch(Exception e)
		{
			fatalError("Could Not Initialize Preferences");
			return;
		}
		
		// Replace old server names with the default server name
		if("oldhost.example".equalsIgnoreCase(mwPrefs.getWebappsIP()))
		{
			mwPrefs.setWebappsIP("middleware.vendor.example");
		}
		if("vendorhost.example".equalsIgnoreCase(mwPrefs.getWebappsIP()))
		{
			mwPrefs.setWebappsIP("middleware.vendor.example");
		}
		
		// The logger is set up before the GUI, which receives it.
		mwLog = new MWLogger(this);
		mwLog.init(mwPrefs);

		
		// Create the GUI
		try
		{
			// Create it on the event thread
			SwingUtilities.invokeAndWait(new Runnable(){public void run(){gUI = new GUI(HandPunchMW.this, mwLog, mwPrefs);}});
		}
		catch(InterruptedException e)
		{
			// GUI failures are logged, and startup continues with gUI left null.
			mwLog.error("GUI", "Could not initialize GUI", e);
		}
		catch(InvocationTargetException e)
		{
			mwLog.error("GUI", "Could not initialize GUI", e.getCause());
		}
		
		// Force TLSv1.2 for HTTPS on Java 7
		String javaVersion = "" + System.getProperty("java.runtime.version");
		if(javaVersion.startsWith("1.7."))
		{
			System.setProperty("https.protocols", "TLSv1.2");
		}
		
		
		
		SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		mwLog.log("MW", "");
		mwLog.log("MW", "");
		mwLog.log("MW", "--------------------------------------------------------------------------");
		mwLog.log("MW", "HandPunch Middle Ware Starting: " + logDateFormat.format(new Date()));
		// Every JVM system property is written to the log at startup.
		Enumeration<?> names = System.getProperties().propertyNames();
		while(names.hasMoreElements())
		{
			String pName = (String)names.nextElement();
			String pValue = System.getProperty(pName);
			mwLog.log("MW", pName +"=" + pValue);
		}
		mwLog.log("MW", "--------------------------------------------------------------------------");

		// the Messages class gets all messages generated from devices
		try
		{
			// Messages must exist before the first sendMessage call, which stores into it.
			allMessages = new Messages(this);
		}
		catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize Messages", e);
			fatalError("Could Not Initialize Messages");
			return;
		}
		
		// Send system info
		Message mSystemInfo = new Message(this, "SYSTEM_INFO");
		mSystemInfo.addValue("JVM", System.getProperty("java.version"));
		mSystemInfo.addValue("JavaVersion", System.getProperty("java.runtime.version"));
		mSystemInfo.addValue("JavaVendor", System.getProperty("java.vendor"));
		mSystemInfo.addValue("JavaHome", System.getProperty("java.home"));
		mSystemInfo.addValue("OS", System.getProperty("os.name"));
		
        try
        {
            String computerName = InetAddress.getLocalHost().getHostName();
            mSystemInfo.addValue("HostName",computerName);
        }
        catch(Exception e)
        {
        }
		
        // webAppsCon is still null at this point, so the message is only stored in Messages and no
        // connection is notified.
        sendMessage(mSystemInfo);

        
        // Allocate the accounts 
        try
        {
        	// Each store below is required: any failure is logged and then ends the process
        	// through fatalError.
        	allAccounts = new Accounts(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize Accounts", e);
			fatalError("Could Not Initialize Accounts");
			return;
		}

        // Allocate the cost centers
        try
        {
        	allCostCenters = new CostCenters(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize CostCenters", e);
			fatalError("Could Not Initialize CostCenters");
			return;
		}
        
        // Allocate the company exceptions
        try
        {
        	allCompanyExceptions = new CompanyExceptions(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize CompanyExceptions", e);
			fatalError("Could Not Initialize CompanyExceptions");
			return;
		}
        
        // Allocate the pay categories
        try
        {
        	allPayCategories = new PayCategories(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize PayCategories", e);
			fatalError("Could Not Initialize Accounts");
			return;
		}

        // Allocate the companies
        try
        {
        	allCompanies = new Companies(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize Companies", e);
			fatalError("Could Not Initialize Companies");
			return;
		}


        try
        {
        	allTermTypes = new TerminalTypes(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize Terminal Types", e);
			fatalError("Could Not Initialize Terminal Types");
			return;
		}

        try
        {
        	allTranzDevInfos = new TranzDevInfos(mwLog, mwPrefs);
        }
        catch(Exception e)
		{
			mwLog.error("MW", "Could Not Initialize TranzDevInfos", e);
			fatalError("Could Not Initialize TranzDevInfos");
			return;
		}

        // Runs after all the stores exist, since it hands allMessages to the new
        // WebAppsConnection; the device lists start out null.
        resetSystem();

        // If the library file differs from the last saved digest, update the config file
		URL libraryFileURL = GUI.class.getClassLoader().getResource("Libraries.txt");
		if(libraryFileURL == null)
		{
			// Fall back to the system class loader
			libraryFileURL = ClassLoader.getSystemResource("Libraries.txt");
		}
		// The library list is found on the classpath; when its path is not blank and its digest
		// differs from the one saved in the preferences, the connection updates the config file,
		// and a failure ends the process.
		if(!StringUtils.isBlank(libraryFileURL.getFile()))
		{		
			File libraryFile = new File(libraryFileURL.getFile());
			if(!MWUtils.digest(libraryFile).equals(mwPrefs.getLatestLibraryDigest()))
			{
				try
				{
					webAppsCon.updateConfFile(libraryFile);				
				}
				catch(Exception e1)
				{
					fatalError("Could Not Update Config File");
					return;
				}
			}
		}

		// Start the terminal messages thread
		myTerminalMessagesThread = new TerminalMessagesThread();
		myTerminalMessagesThread.setName("TerminalMessagesThread");
		// Both worker threads start only after the connection exists, since the message worker
		// sends through webAppsCon.
		myTerminalMessagesThread.start();
		
		
		// Start the restart devices thread
		myRestartDevicesThread = new RestartDevicesThread();
		myRestartDevicesThread.setName("RestartDevicesThread");
		myRestartDevicesThread.start();
		
		
		Thread localServerStarter = new Thread()
		{
			@Override
			public void run()
			{
				try {
					// Each instance listens on its own port: id 0 uses 7777, id 2 uses 7779.
					Server server  = new Server(7777 + myId);
					server.setAttribute("Test", Boolean.FALSE);
					ServletContextHandler root = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
					server.setHandler(root);
					ConfigServlet configServlet = new ConfigServlet(HandPunchMW.this, mwLog, mwPrefs);
					// The same servlet object is mapped to both the default path and the catch-all
					// path, so every request reaches it.
					root.addServlet(new ServletHolder(configServlet), "/");
					root.addServlet(new ServletHolder(configServlet), "/*");
					server.start();
					// join blocks this thread until the server stops; running it here keeps the
					// constructor from blocking.
					server.join();
				}
				catch(Throwable e)
				{
					mwLog.error("MW", "Could Not Start Config Server", e);
				}
			}

		};
		localServerStarter.start();
			
						
	}
	
	public void showGUI()
	{
		gUI.showGUI();
	}

	public GUI getGUI() {
		return gUI;
	}
	
	
	/**
	 * Stores the message for later delivery and, when a connection exists, tells the connection
	 * that a message was added.
	 */
	public void sendMessage(Message m) {
		allMessages.addMessage(m);
		if(webAppsCon != null)
			webAppsCon.messageAdded();
	}

	

	public void sendMessage_CHANGE_MW()
	{
		Message m = new Message(this, "CHANGE_MW");
		m.addValue("Desc", mwPrefs.getDescription());
		m.addValue("WebappsIP", mwPrefs.getWebappsIP());
		m.addValue("WebappsPort", "" + mwPrefs.getWebappsPort());
		m.addValue("ProxyServer", mwPrefs.getProxyServer());
		m.addValue("ProxyPort", "" + mwPrefs.getProxyPort());
		sendMessage(m);
	}

	/**
	 * Dropped when no connection exists.
	 */
	public void sendUrgentMessage(Message m) 
	{
		if(webAppsCon != null)
			webAppsCon.sendUrgentMessage(m);		
	}

	public long getNextMessageId() {
		return allMessages.getNextMessageId();
	}

		

	public int getNumPendingMessages() {
		return allMessages.getNumPendingMessages();
	}


	
	
	public static final String DEFAULT_SERVER_URL="middleware.vendor.example";

	
	/**
	 * Launch
	 * @param args arg
	 */
	public static void main(String[] args)
	{
		// File updates run first, before the version is read or an instance is built.
		updateMW();

		URL versionFile = GUI.class.getClassLoader().getResource("Version.txt");
		if(versionFile == null)
		{
			// Fall back to the system class loader
			versionFile = ClassLoader.getSystemResource("Version.txt");
		}
		
		try
		{
			
			// Only the first line is kept; any failure leaves VERSION null.
			BufferedReader br = new BufferedReader(new FileReader(versionFile.getFile()));
			VERSION = br.readLine();
			br.close();
		}
		catch(Exception e)
		{
			
		}
		
		// The instance id is fixed on first run: without MW.properties, the first argument (0 if
		// none is given) is saved as InstanceId, and later runs read that file and ignore
		// arguments. Example: a first run with "2" stores 2, and later runs use 2 as well.
		int id = 0;
		Properties props = new Properties();
		File localConfigFile = new File("MW.properties");
		if (!localConfigFile.exists()) {
			try {
				if (args.length > 0)
					id = MWUtils.parseInt(args[0], 0);

				FileOutputStream out = new FileOutputStream(localConfigFile);
				props.put("InstanceId", "" + id);
				props.store(out, "Middleware Local Configuration File");
				out.close();
			} catch (Exception e) {
			}
		} else {
			try {
				FileInputStream out = new FileInputStream(localConfigFile);
				props.load(out);
				out.close();
				if (props.get("InstanceId") != null)
					id = MWUtils.parseInt((String) props.get("InstanceId"), id);
			} catch (Exception e) {
			}
		}

		// Kept in a static field for getInstance; it stays null until the constructor returns.
		instance = new HandPunchMW(id);
	}
	

	
	public static HandPunchMW getInstance() {
		return instance;
	}


	public MWPreferences getPreferences() 
	{
		return mwPrefs;
	}


	public long getMaxSizeOfLogsInMB() {
		return mwPrefs.getMaxSizeOfLogsInMB();
	}

	private static void updateMW() {
		System.out.println("Performing Middleware Update for locked files");
		try {
			File root = WebAppsConnection.getRootDirectory();
			// The contents of any update folder under the root are moved over the live files,
			// replacing them, and the folder is then deleted.
			File updatePath = new File(root.getAbsolutePath() + "\\update");
			if (updatePath.exists() && updatePath.isDirectory()) {

				moveUpdatesRecursively(updatePath, root);

				updatePath.delete();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Runs whether or not an update folder was found.
		deleteOldFiles();
	}

	private static void deleteOldFiles() {
		System.out.println("Deleting old Middleware files...");
		try {
			File root = WebAppsConnection.getRootDirectory();
			File configFile = new File(root, WebAppsConnection.WRAPPER_CONF_SUBPATH);
			// The deletion list sits beside the wrapper config file; each non-empty line is a path
			// relative to the root directory.
			Path toBeDeletedPath = Paths.get(configFile.getParentFile().getAbsolutePath(), "to_be_deleted.tmp");
			File toBeDeletedFile = toBeDeletedPath.toFile();
			try (BufferedReader br = new BufferedReader(new FileReader(toBeDeletedFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						Path delFilePath = Paths.get(root.getAbsolutePath(), line);
						Files.deleteIfExists(delFilePath);
					}
				}
			} catch (Exception e) {
				// A missing or unreadable list is reported on stdout and skipped.
				System.out.println("Could not read to_be_deleted.tmp. Msg = " + e.getMessage());
			}
			// The list file is removed even after a read failure, so its entries are not retried.
			Files.deleteIfExists(toBeDeletedPath);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void moveUpdatesRecursively(File source, File destination) {
		System.out.println("Copy Directory :: " + source);

		// Directories are recreated at the destination and their entries are moved one by one; the
		// source directory is then deleted, which succeeds only once it is empty.
		if (source.isDirectory()) {
			if (!destination.exists()) {
				destination.mkdir();
				System.out.println("Directory created :: " + destination);
			}

			String[] files = source.list();

			for (String file : files) {
				File srcFile = new File(source, file);
				File destFile = new File(destination, file);

				moveUpdatesRecursively(srcFile, destFile);
			}
			source.delete();
		} else {
			try {
				// Existing files are overwritten; a failed move is reported and leaves the source
				// file in place, which also keeps its directory from being deleted.
				Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("File moved | " + source + " | " + destination);
			} catch (IOException e) {
				System.out.println("Could not update file: " + destination);
			}
		}
	}

}
