/*
 * Runs a background client that sends form-encoded requests to a remote server and applies the
 * pipe-delimited key/value replies to local state: companies, accounts, cost centers, devices,
 * settings and downloaded program files. The constructor reads preferences, sets JVM-wide proxy
 * properties and starts two threads. One runs the main loop in run(); the other is a watchdog that
 * restarts the system when a single request stays open for more than 30 minutes. Other threads
 * hand in work through sendUrgentMessage, addAcountToLoad, addCostCenterToLoad and messageAdded,
 * which wake the loop through LOCK. A reply with Response OK goes through processMessages, whose
 * handlers may set action flags that the next loop pass carries out.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import zeyt.util.Encoder;
import zeyt.util.InsertionOrderProperties;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class WebAppsConnection implements Runnable {

	/**
	 * Time in ms of the last GET_UPDATE send, set after each attempt whatever its result. The
	 * starting value -1 makes the first pass send a full update at once, since -1 plus the
	 * interval is long past.
	 */
	protected long lastUpdateFromServerReceived = -1;
	/**
	 * Same as above for GET_SIMPLE_UPDATE, compared against smallUpdateInterval.
	 */
	protected long lastSimpleUpdateFromServerReceived = -1;
	
	/**
	 * Local clock minus the ServerTime of the last reply, in ms; positive when the local clock is
	 * ahead.
	 */
	protected long adjustTimeBy = 0;
    /**
     * Return codes of sendMessagetToWebApps. run() puts a message back and waits 15 s on ERROR_IO
     * and ERROR_SERVER_SIDE, and puts it back without waiting on ERROR_GENERAL.
     */
    public static final int ERROR_SERVER_SIDE = 1; 
    public static final int ERROR_IO = 2; 
    public static final int ERROR_GENERAL = 3;
    public static final int PROCESSED = 0;
	
    protected Thread myThread = null;
    protected Thread myConnectionCheckThread = null;
    
    protected HandPunchMW hpMW = null;
    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;
    protected Messages allMessages = null;
    
    /**
     * Server error codes that count as processed rather than failed; filled in the constructor
     * from a pipe-separated preference.
     */
    protected Set<String> errorsToIgnore = new HashSet<String>();

	// Name of the subfolder of the root folder that holds the JRE folders.
	public static final String RUNTIME_DIRECTORY = "runtime";
	/**
	 * Two JRE folders under runtime are used in turn. A code update writes into the one that the
	 * current wrapper.conf java command does not use, so the running JRE's files are not
	 * overwritten.
	 */
	public static final String JRE_SUBPATH  = "jre/";
	public static final String JRE_1_SUBPATH  = "jre.1/";
	public static final String WRAPPER_CONF_FILENAME = "wrapper.conf";
	/**
	 * Path of the wrapper config file relative to the root folder.
	 */
	public static final String WRAPPER_CONF_SUBPATH  = "conf" + File.separator + WRAPPER_CONF_FILENAME;
	// This is the key string that holds the path of the default JRE.
	public static final String WRAPPER_JAVA_COMMAND  = "wrapper.java.command";
	/**
	 * List file written next to wrapper.conf; each line is a path, relative to the root, that
	 * could not be deleted when the old JRE was removed.
	 */
	public static final String TO_BE_DELETED_TEMP_FILE = "to_be_deleted.tmp";

	// This represents the root folder, which is the folder above the HandPunchMW subfolder
	protected static File rootDir = null;

	/**
	 * Set by initJREPaths to the JRE subpath now in use and the one that updates go into. Both are
	 * null when the java command has no runtime folder, and both stay unchanged when the command
	 * can't be read.
	 */
	protected String oldJRESubPath;
	protected String newJRESubPath;

    /**
     * The threads are started at the end of the constructor, after every field has been filled
     * from preferences, because run() reads those fields at once.
     */
    public WebAppsConnection(HandPunchMW handPunchMW, Messages allMessagesToProcess, MWLogger mwLogger, MWPreferences mwPreferences) {
        hpMW = handPunchMW;
        // Reused for every periodic poll, so each poll sends no data values of its own.
        SIMPLE_UPDATE_MSG = new Message(hpMW, "GET_SIMPLE_UPDATE");
        FULL_UPDATE_MSG = new Message(hpMW, "GET_UPDATE"); 
        mwLog = mwLogger;
        mwPrefs = mwPreferences; 
        allMessages = allMessagesToProcess;
        
        IP = mwPrefs.getWebappsIP();
        port = mwPrefs.getWebappsPort();
        
        lastConnectedIP = mwPrefs.getLastConnectedIP();
        lastConnectedPort = mwPrefs.getLastConnectedPort();
        
        // Preferred front ends are used from the start only if the configured server is the one
        // last reached. After the address changes, requests go to the configured address until one
        // succeeds and turns usePreferredFrontEnd back on.
        usePreferredFrontEnd = MWUtils.equals(IP, lastConnectedIP) && MWUtils.equals(port, lastConnectedPort);
        bSecure = mwPrefs.isUseHTTPS();
        
        // Preferences hold seconds and the loop waits in ms, so a value of 60 becomes 60000.
        smallUpdateInterval = mwPrefs.getSmallUpdateInterval() * 1000;
        fullUpdateInterval = mwPrefs.getFullUpdateInterval() * 1000;
        processingPage = mwPrefs.getProcessingPage();
        compId = mwPrefs.getCompId();
        password = mwPrefs.getSystemPassword(); 
        myInstallationId = mwPrefs.getInstallationId();
        myGeneratedId = mwPrefs.getMWId();
        
        // Splits on '|' and trims each part, so "A | B" gives {"A", "B"}; the set is built first
        // and then assigned.
        HashSet<String> errorsToIgnoreTmp = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(mwPrefs.getMessagesToIgnore(), "|");
        while (st.hasMoreElements()) errorsToIgnoreTmp.add(((String)st.nextElement()).trim());
        errorsToIgnore = errorsToIgnoreTmp;
        
		// Clears proxy settings left in the JVM-wide system properties, so a proxy removed from
		// the preferences no longer applies. Both the http.-prefixed keys and the bare keys are
		// cleared and later set together.
		System.getProperties().remove("http.proxySet");
		System.getProperties().remove("http.proxyHost"); 
		System.getProperties().remove("http.proxyPort"); 
		System.getProperties().remove("http.proxyUser"); 
		System.getProperties().remove("http.proxyPassword"); 
		
		System.getProperties().remove("proxySet");
		System.getProperties().remove("proxyHost");
		System.getProperties().remove("proxyPort");
		System.getProperties().remove("proxyUser");
		System.getProperties().remove("proxyPassword");
		
		// A proxy is set only when its port is positive and its server name is not blank;
		// _sendMessagetToWebApps uses the same test to add the Proxy-Authorization header.
		if (mwPreferences.getProxyPort() > 0 && !MWUtils.isBlank(mwPreferences.getProxyServer())) {
			System.getProperties().put("http.proxySet", "true");
	        System.getProperties().put("http.proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("http.proxyPort", "" + mwPreferences.getProxyPort());
			System.getProperties().put("http.proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("http.proxyPassword", mwPreferences.getProxyPassword());
			
			System.getProperties().put("proxySet", "true");
	        System.getProperties().put("proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("proxyPort", "" + mwPreferences.getProxyPort());
			System.getProperties().put("proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("proxyPassword", mwPreferences.getProxyPassword());

            // The proxy password is written as asterisks in the log.
            mwLogger.log("Connection", "Proxy: " + mwPreferences.getProxyServer() + 
    				", " + mwPreferences.getProxyPort() + ", " + mwPreferences.getProxyUser() + ", " +  "****");
		}

        // The main loop runs on its own thread; stopRunning ends it by clearing bRunning and
        // notifying LOCK.
        myThread = new Thread(this);
		myThread.setName("WebAppsConnection");
		myThread.start();

		// Watchdog thread that restarts the system when a request hangs; see ConnectionCheck.
		myConnectionCheckThread = new Thread(new ConnectionCheck());
		myConnectionCheckThread.setName("WebAppsConnectionCheck");
		myConnectionCheckThread.start();
    }

	/*
	Deletes the folder of the JRE that is no longer used.
	Files and folders that cannot be deleted now are listed for deletion after the restart.
	 */
	private void removeAlternateJRE() {
		// oldJRESubPath is set only by initJREPaths during a code update, so a restart without a
		// code update deletes nothing.
		if(oldJRESubPath == null) { return; }
    	try {
    		// Strips the slash, e.g. "jre.1/" becomes "jre.1", giving runtime/jre.1 under the root
    		// folder.
    		String oldJRESubPathNoEndSeparator = oldJRESubPath.replace("/", "");
    		// Use the old JRE value to get the right folder to delete.
    		String oldRuntimePath = RUNTIME_DIRECTORY + File.separator + oldJRESubPathNoEndSeparator;
    		File altJREDir = new File(getRootDirectory(), oldRuntimePath);
    		if (hpMW.isDebug()) mwLog.log("MW", "Alt JRE dir: " + altJREDir.getAbsolutePath());

			List<String> filesToDelete = new ArrayList<>();

    		// Check if the JRE folder exists
    		if (altJREDir.exists() && altJREDir.isDirectory()) {
    			if (hpMW.isDebug()) mwLog.log("MW", "Alt JRE dir exists and will be deleted after restart.");
    			
    			Path jrePath = altJREDir.toPath();
    			// Files are deleted in visitFile and each directory in postVisitDirectory, after
    			// its contents, so a directory is empty when its own deletion is tried. Anything
    			// that fails to delete, such as a locked file, is recorded relative to the root
    			// folder.
    			Files.walkFileTree(jrePath, new SimpleFileVisitor<Path>() {
    				@Override
    				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws SecurityException {
    					if (hpMW.isDebug()) mwLog.log("MW", "Deleting dir upon restart: " + dir.toString());
    					File d = dir.toFile();
						// If deleting folder fails, add its path to the list for deleting later.
    					if (!d.delete()) {
							// Removing the absolute folder prefix leaves the part below it, which
							// is added to oldRuntimePath to give a path relative to the root
							// folder.
							String relPath = dir.toString().replace(altJREDir.getAbsolutePath(), "");

							// Store the path relative to the root folder.
							String delDirPath = oldRuntimePath + relPath;
							filesToDelete.add(delDirPath);
						}
    					return FileVisitResult.CONTINUE;
    				}

    	    	    @Override
    	    	    public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws SecurityException {
    					File f = filePath.toFile();
    					if (hpMW.isDebug()) mwLog.log("MW", "Deleting file upon restart: " + f.getAbsolutePath());
    					if (!f.delete()) {
							String relPath = filePath.toString().replace(altJREDir.getAbsolutePath(), "");

							// Store the path relative to the root folder.
							String delFilePath = oldRuntimePath + relPath;
							filesToDelete.add(delFilePath);
						}
    					return FileVisitResult.CONTINUE;
    				}
    			});
    		}
    		// Also reached when the folder is missing; an empty list makes saveFilesToBeDeleted
    		// return before it touches any existing list file.
    		saveFilesToBeDeleted(filesToDelete); // This saves the list of files to a text file to be deleted upon restart.
    	} catch (Exception e) {
    		// A failure is logged only in debug mode, and the caller goes on to restart either
    		// way.
    		if (hpMW.isDebug()) mwLog.error("MW", "Could not delete JRE dir/file: ", e);
    	}
	}

	/**
	 * The root folder is found from the location of the HandPunchMW.class resource, two levels up:
	 * first the folder that holds the class, then its parent. rootDir is assigned before the
	 * existence check, so only the first call can return null for a missing folder; later calls
	 * return the cached value.
	 */
	public static File getRootDirectory() {
		if (rootDir != null) return rootDir;
		else {
			try {
				// A missing resource gives a null URL; the resulting exception is caught below and
				// the method returns null.
				URL u = WebAppsConnection.class.getClassLoader().getResource("HandPunchMW.class");
				File f = new File(u.getPath());
				f = new File(f.getAbsolutePath());
				rootDir = f.getParentFile().getParentFile();

				if (!rootDir.exists() || !rootDir.isDirectory()) {
					return null;
				}
				return rootDir;
			} catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Watchdog: every 15 s it checks whether a request started more than 30 minutes ago is still
	 * open. timeCommunicationWithServerEstablished is positive only while sendMessagetToWebApps
	 * runs. When the limit is passed it restarts the system and this thread ends.
	 */
	protected class ConnectionCheck implements Runnable {
		
		@Override
		public void run() {			
            while (isRunning() && !myConnectionCheckThread.isInterrupted()) {
        		try {
        			// A plain sleep, so the notify on LOCK_CONNECTION_CHECK in stopRunning does
        			// not wake it; the loop ends at its next isRunning check.
        			Thread.sleep(15000);
        			
        			synchronized (LOCK_CONNECTION_CHECK) {
        				// 30 * 60 * 1000 = 1,800,000 ms; e.g. a send started at time T triggers
        				// the restart at the first check after T + 30 min.
        				if (timeCommunicationWithServerEstablished > 0 && System.currentTimeMillis() - timeCommunicationWithServerEstablished > 30 * 60 * 1000) {
        					hpMW.restartSystem();
        					return;
        				}
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        			mwLog.error("Server", "General Exception", e);
        		}				
            }			
		}
		
	}
	
	/**
	 * -1 means the server has not yet issued an installation id, and run() then asks for one.
	 * myGeneratedId is sent as ExternalId when it is not null.
	 */
	protected long myInstallationId = -1;
	protected String myGeneratedId = null;
	
	protected boolean bSecure = false;
    /**
     * Defaults that the constructor replaces with the preference values.
     */
    protected String IP = "middleware.saashr.com";
    protected int port = 80;
    
    protected String lastConnectedIP;
    protected int lastConnectedPort = -1;
    
    protected String processingPage = "/ta/mw/MW.jsp";
    protected String compId = null;
    protected String password = null;
    
    /**
     * -1 until a reply carries a numeric AllowInterval; returned as is by getHasAllowInterval.
     */
    protected int hasAllowInterval = -1;
    
    /**
     * Replaced in the constructor by the preference values in seconds times 1000.
     */
    public int fullUpdateInterval = 3600000; // 1 hour
    public int smallUpdateInterval = 1000 * 60; // 1 minute
    
    /**
     * Cleared by stopRunning; both loops test it before each pass.
     */
    protected boolean bRunning = true;
    public boolean isRunning() { return bRunning; }
    
    /**
     * Status text kept together with bHasConnection by updateConnectionStatus; it is empty after a
     * successful request.
     */
    protected String communicationProblemMsg = "Initializing";
    protected boolean bHasConnection = false;
    public boolean hasConnection() { return bHasConnection; }
    
    protected void updateConnectionStatus(boolean bOK, String msg) {
    	bHasConnection = bOK;
    	communicationProblemMsg = msg;
    }
    
    public String getCommunicationProblemMsg() {
    	return communicationProblemMsg;
    }
    
    /**
     * The main loop waits on LOCK for 15 s or smallUpdateInterval; messageAdded and stopRunning
     * notify it to cut the wait short.
     */
    protected Object LOCK = new Object();
    /**
     * Guards timeCommunicationWithServerEstablished between the sending thread and the watchdog.
     */
    protected Object LOCK_CONNECTION_CHECK = new Object();
    
    /**
     * Clears the running flag and wakes the main loop so it exits without waiting out its timeout.
     */
    public void stopRunning() {
        bRunning = false;                
        
        synchronized (LOCK) { 
        	LOCK.notify(); 
        }
        
        synchronized (LOCK_CONNECTION_CHECK) {
        	LOCK_CONNECTION_CHECK.notify();
		}
    }

    /**
     * Urgent messages are sent before queued ones and are never reported to allMessages. When
     * sending fails they go back to the head of this list.
     */
    protected List<Message> urgentMessages = Collections.synchronizedList(new ArrayList<Message>());
    public void sendUrgentMessage(Message msg) {
    	urgentMessages.add(msg);
    	messageAdded();
    }
    
    public void messageAdded() {
        synchronized (LOCK) {
        	LOCK.notifyAll();
        }
    }
    
    /**
     * Ids are kept as strings, so repeated requests for one id collapse. The loop sends them all
     * in one request, and the reply handlers remove each id that arrives.
     */
    protected Set<String> accountsToLoad = Collections.synchronizedSet(new HashSet<String>());
    protected Set<String> costCentersToLoad = Collections.synchronizedSet(new HashSet<String>());
    
    protected final Message SIMPLE_UPDATE_MSG;
    protected final Message FULL_UPDATE_MSG;
    
    public void addAcountToLoad(long aId) {
    	accountsToLoad.add(aId + ""); 
    	messageAdded();
    }
    
    public void addCostCenterToLoad(long aId) { 
    	costCentersToLoad.add(aId + ""); 
    	messageAdded();
    }
    
    /**
     * Action flags set by the reply handlers (updateSettings, updateCode, updateAvailableDevices)
     * and carried out by run(), one per pass, in the order of its else-if chain.
     */
    boolean bRestartSystem = false;
    boolean bResetSystem = false;
    boolean bResetDevices = false;
    boolean bSendLogs = false;
    boolean bReloadEmps = false;
    boolean bReloadCode = false;
    boolean bReloadCostCenters = false;
    /**
     * Makes sure GET_NEW_INSTALLATION_ID is sent at most once per instance; after that the loop
     * just waits for the id.
     */
    boolean bSendGetMWId = false;
    
	/**
	 * Each pass first checks the prerequisites (credentials, installation id, device list), then
	 * carries out at most one action flag, then sends outstanding account and cost center
	 * requests, then one message, then the periodic polls. Every continue starts the next pass
	 * from the prerequisites again.
	 */
	@Override
	public void run() {
		// Counts passes in a row in which some requested ids were not returned. More than 5 for
		// accounts, or more than 100 for cost centers, clears the request set; e.g. the 6th such
		// account pass clears it.
		int numTriedToLoadAccounts = 0;
		int numTriedToLoadCostCenters = 0;
        while (isRunning() && !myThread.isInterrupted()) {
    		try {
    			// Without credentials nothing is sent; the check runs again every 15 s or when the
    			// loop is woken.
    			if (compId == null || password == null) {
    				updateConnectionStatus(false, "Invalid Company Configuration");
    				synchronized (LOCK) { LOCK.wait(15000); }
    				continue;
    			}
    			// The reply is applied during the send by updateInstallationId, so this second
    			// check already sees an id the server returned.
    			if (myInstallationId == -1) {
    				if (!bSendGetMWId) {
    					Message msg = new Message(hpMW, "GET_NEW_INSTALLATION_ID");
    					sendMessagetToWebApps(msg);
    					bSendGetMWId = true;
    				}
    				if (myInstallationId == -1) { 
        				synchronized (LOCK) { LOCK.wait(15000); }
        				continue;
    				}
    			}
    			// The device list is asked for from the server first. If that does not set it,
    			// StartupProperties.dat is replayed; that file holds the last full-update reply
    			// saved by _sendMessagetToWebApps, so devices can start from the last good
    			// configuration while the server can't be reached.
    			if (hpMW.getDeviceInfos() == null) {
    				Message msg = new Message(hpMW, "GET_AVAILABLE_DEVICES");    				
    				sendMessagetToWebApps(msg);
    				if (hpMW.getDeviceInfos() == null) {
    					// loadResults returns an empty map on any error, so a missing file just
    					// leads to the 15 s wait.
    					Map<String, String> m = loadResults("StartupProperties.dat");
    					if (m != null && m.size() > 0) processMessages(m);
    				}
    				if (hpMW.getDeviceInfos() == null) { 
        				synchronized (LOCK) { LOCK.wait(15000); }
        				continue;    					
    				}
    			}
    			
				// Only queues the request; any File entries in the reply reach updateCode, which
				// sets bRestartSystem. The flag is cleared here, so it does not hold up the chain
				// below.
				if (bReloadCode) {
					sendUrgentMessage(new Message(hpMW, "SEND_NEW_CODE"));
					bReloadCode = false;
				}
    			// Only the first set flag in this chain runs per pass. A restart first removes the
    			// JRE folder that the last code update left behind.
    			if (bRestartSystem) {
    				removeAlternateJRE();
    				hpMW.restartSystem();
    				bRestartSystem = false;
    				continue;
    			} else if (bResetSystem) {
    				hpMW.resetSystem();
    				bResetSystem = false;
    				bResetDevices = false;
    				continue;
    			} else if (bResetDevices) {
    				hpMW.resetDevices();
    				bResetSystem = false;
    				bResetDevices = false;
    				
    				continue;
    			} else if (bSendLogs) {
    				hpMW.sendLogs();
    				bSendLogs = false;
    				continue;
    			} else if (bReloadEmps) {
    				hpMW.reloadAllAccounts();
    				bReloadEmps = false;
    				continue;
    			} else if (bReloadCostCenters) {
    				hpMW.reloadAllCostCenters();
    				bReloadCostCenters = false;
    				continue;
    			}    			
    			
    			// e.g. ids {"12","15"} are sent as "12,15", in the set's order. updateAccounts
    			// removes each id the reply carries, so anything left afterwards was not returned.
    			if (accountsToLoad.size() > 0) {
    				String aToLoad = MWUtils.joinString(accountsToLoad, ",");
    				Message m = new Message(hpMW, "SEND_ACCOUNTS");
    				m.addValue("Accounts", aToLoad);
    				sendMessagetToWebApps(m);
    				
    				// The 15 s wait and continue hold back every other message until the missing
    				// accounts arrive or the request set is cleared.
    				if (accountsToLoad.size() > 0) {
    					if (++numTriedToLoadAccounts > 5) {
    	    				mwLog.error("Server", "Could not load some accounts, clearing request");
    						numTriedToLoadAccounts = 0;
    						accountsToLoad.clear();
    					}
        				synchronized (LOCK) { LOCK.wait(15000); }
        				continue;
    				} else {
    					numTriedToLoadAccounts = 0;
    				}
    			}
    			if (costCentersToLoad.size() > 0) { 
    				String aToLoad = MWUtils.joinString(costCentersToLoad, ",");
    				Message m = new Message(hpMW, "SEND_COST_CENTERS");
    				m.addValue("CostCenters", aToLoad);
    				sendMessagetToWebApps(m);
    				if (costCentersToLoad.size() > 0) {
    					// Cost centers get up to 100 retries, against 5 for accounts, before the
    					// request set is cleared.
    					if (++numTriedToLoadCostCenters > 100) {
    	    				mwLog.error("Server", "Could not load some cost centers, clearing request");
    						numTriedToLoadCostCenters = 0;
    						costCentersToLoad.clear();
    					}
        				synchronized (LOCK) { LOCK.wait(15000); }
        				continue;
    				} else {
    					numTriedToLoadCostCenters = 0;
    				}
    			}
    			
    			Message msgToProcess = null;
    			boolean bUrgentMsg = false;
    			
    			// An urgent message always goes before the queue.
    			if (urgentMessages.size() > 0) {
    				msgToProcess = urgentMessages.remove(0);
    				bUrgentMsg = true;
    			} else {
    				msgToProcess = allMessages.getMessageToProcess();
    			}
				if (msgToProcess != null) {
					msgToProcess.sendingMessage();
		    		// The default of ERROR_IO makes an exception from the send count as an I/O
		    		// failure.
		    		int returnVal = ERROR_IO;
		    		try {
		    			returnVal = sendMessagetToWebApps(msgToProcess);
		    		} catch (Exception e) {
		    			mwLog.error("Server", "General Exception", e);
		    			returnVal = ERROR_IO;
		    		}		    			
		    		if ("HERE_IS_LOG_FILE".equals(msgToProcess.getType())) {
		    			returnVal = PROCESSED; // to not send this again in case of error
		    		}
		    		switch (returnVal) {
			    		case PROCESSED : {
			    			if (!bUrgentMsg) allMessages.processedMessage(msgToProcess);    			
			    			break;
			    		}
			    		case ERROR_IO:
			    		case ERROR_SERVER_SIDE: {
			    			// Tries are reset before the message goes back, and then the loop
			    			// pauses 15 s; messageAdded can cut the pause short.
			    			msgToProcess.resetTries();
			    			if (bUrgentMsg) {
			    				urgentMessages.add(0, msgToProcess);
			    			} else {
			    				allMessages.couldNotProcessMessage(msgToProcess);
			    			}
			    			
			    			try { 
								synchronized (LOCK) { LOCK.wait(15000); }
							} catch (Exception e) { }
			    			
			    			break;
			    		}
			    		// Puts the message back without resetting tries and without a pause; as
			    		// the last case it needs no break.
			    		case ERROR_GENERAL : {
			    			if (bUrgentMsg) 
			    				urgentMessages.add(0, msgToProcess);
			    			else
			    				allMessages.couldNotProcessMessage(msgToProcess);
			    		}
		    		}
				}
    			
				// Polls run only when no action flag is pending, and a due full update replaces
				// the simple update in that pass. With the defaults, full updates go every
				// 3,600,000 ms and simple ones every 60,000 ms. Both timestamps are set after the
				// send whatever its result, so a failed poll is not retried until its interval has
				// passed again.
				if (!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps && !bReloadCode && !bReloadCostCenters) {
					if (lastUpdateFromServerReceived + fullUpdateInterval < System.currentTimeMillis()) {
						sendMessagetToWebApps(FULL_UPDATE_MSG);
						lastUpdateFromServerReceived = System.currentTimeMillis();
					} else if (lastSimpleUpdateFromServerReceived + smallUpdateInterval < System.currentTimeMillis()) {
						sendMessagetToWebApps(SIMPLE_UPDATE_MSG);
						lastSimpleUpdateFromServerReceived = System.currentTimeMillis();
					}
					// The flags are checked again because the poll reply may have set one. The
					// loop sleeps only when nothing is left to send, and for smallUpdateInterval
					// so the next wake lines up with the next simple poll.
					if (!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps && !bReloadCode && !bReloadCostCenters 
							&& (allMessages.getNumPendingMessages() == 0 && urgentMessages.size() == 0)) {
						try {
							synchronized (LOCK) { LOCK.wait(smallUpdateInterval); }
						} catch (Exception e) { ; }
					}
				}
    		} catch (Exception e) {
    			// Any exception in a pass is logged, and the loop waits 15 s before the next pass,
    			// so a repeating error does not spin.
    			e.printStackTrace();
    			mwLog.error("Server", "General Exception", e);
    			
    			try {
    				synchronized (LOCK) { LOCK.wait(15000); }
    			} catch (Exception e1) {
    				mwLog.error("Server", "General Exception", e1);
    			}
    		}
		}
	}
	
	/**
	 * Each line "key|value" is split at its first '|', so values may contain pipes; lines with no
	 * pipe are skipped and a later duplicate key overwrites an earlier one. The result is "OK"
	 * only when Response is exactly OK; anything else, an empty reply included, gives "ERROR".
	 */
	public String getServerResponse(Message msgToProcess, InputStream uConnIn, Map<String, String> allServerMessages) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(uConnIn));
		String inputLine = null;
		
		while ((inputLine = in.readLine()) != null) {
			int indx = inputLine.indexOf('|');
			if (indx != -1) {
				String param = inputLine.substring(0, indx);
				String val = inputLine.substring(indx + 1);
				allServerMessages.put(param, val);
				if (!param.startsWith("File.")) sb.append(param).append('=').append(val).append(" \n");
			}
		}
		try { in.close(); } catch (Exception e) {};
		if (hpMW.isDebug() && !MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE")) {
		}
		
		String response = "ERROR";
		if ("OK".equals(allServerMessages.get("Response"))) response = "OK";
		return response;
	}
	
	/**
	 * Returns def for null or non-numeric text, e.g. getInt("x", 5) gives 5.
	 */
	public int getInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}
	
	/**
	 * Applies one reply to every handler in a fixed order; each handler picks its keys by prefix
	 * and ignores the rest. Accounts and cost centers are stored before updateAvailableDevices
	 * checks which ids its devices lack, so ids that come in the same reply are not requested
	 * again.
	 */
	protected void processMessages(Map<String, String> messages) {
		updateTerminalTypes(messages);
		updateCompanies(messages);
		updateTranzDevInfo(messages);
		updateAccounts(messages);
		updateCostCenters(messages);
		updatePayCategories(messages);
		updateCompanyExceptions(messages);
		updateAvailableDevices(messages);
		updateServerTime(messages);
		updateInstallationId(messages);
		updateSettings(messages);
		updateCode(messages);
		processMessagesToTerminals(messages);
		updatePreferredFrontEnds(messages);
		updateConversionProfiles(messages);
		updateImportProcessors(messages);
		updateAllowInterval(messages);
	}

	private void updateConversionProfiles(Map<String, String> messages) {
		updateBatchImportData(messages, "ConvProfile.", ".ProfName");
	}
	
	private void updateImportProcessors(Map<String, String> messages) {
		updateBatchImportData(messages, "ImportProc.", ".ProcName");
	}

	/**
	 * Collects keys of the form pref + id + postf, e.g. "ConvProfile.7.ProfName" splits to
	 * {ConvProfile, 7, ProfName} and maps "7" to the hex-decoded value. The map's toString, e.g.
	 * {7=Name}, goes to the first device whose waitForResponse is true, and only that device is
	 * marked requestProcessed. The method runs for every reply, so a waiting device gets "{}" when
	 * the reply has no such keys.
	 */
	private void updateBatchImportData(Map<String, String> messages, String pref, String postf) {
		Iterator<String> itr = messages.keySet().iterator();
		Map<String, String> result = new HashMap<String, String>();
		while (itr.hasNext()) {
			String key = itr.next();

			if (!key.startsWith(pref) || !key.endsWith(postf)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			// Ids that contain dots give more than three parts and are skipped, as are ids that
			// don't parse or equal -1.
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;

			String val = messages.get(key);
			result.put(parts[1], MWUtils.hexToString(val));
		}

		// The waitForResponse value is not cleared here, so both calls, profiles and processors,
		// reach the same first waiting device.
		List<MWDeviceInfo> deviceInfos = hpMW.getDeviceInfos();
		if(null != deviceInfos) {
			for (MWDeviceInfo mwDeviceInfo : deviceInfos) {
				boolean waitForResponse = mwDeviceInfo.getValue("waitForResponse", false);
				if(waitForResponse) {
					mwDeviceInfo.setValue("requestProcessed", true);
					if("ConvProfile.".equals(pref)) {
						mwDeviceInfo.setValue("ConvProfiles", result.toString());
					}
					if("ImportProc.".equals(pref)) {
						mwDeviceInfo.setValue("ImportProcessors", result.toString());
					}
					break;
				}
			}
		}
	}
	
	/**
	 * For each File.<id>.Name entry, the value is the target path with backslashes turned into
	 * slashes, and File.<id>.Data holds hex text of a zip with one entry. Paths containing ".."
	 * are skipped. The JRE paths are chosen once per reply, before the first file is written.
	 * Every file handled, written or not, sets bRestartSystem.
	 */
	protected void updateCode(Map<String, String> messages) {
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "File.";
		boolean isFirstFileToDownload = true;
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref) || !key.endsWith(".Name")) continue;
			String path = messages.get(key).replace('\\', '/');
			// Built before the JRE rename below, so a fallback write under /update keeps the path
			// as the server sent it.
			String updatePath = "/update/" + path;
			if (path.indexOf("..") != -1) continue;
			if (isFirstFileToDownload) {
				initJREPaths();
				isFirstFileToDownload = false;
			}
			// 5 is the length of "File.", so "File.3.Name" gives the id "3".
			String id = key.substring(5, key.indexOf(".Name"));
			byte[] data = MWUtils.getHexByteArray(messages.get("File." + id + ".Data"));
			// e.g. "runtime/jre/bin/java.exe" with a new subpath of "jre.1/" becomes
			// "runtime/jre.1/bin/java.exe".
			if(newJRESubPath != null && path.startsWith(RUNTIME_DIRECTORY)) { // runtime/jre/ --> runtime/jre.1/
				path = path.replace(JRE_SUBPATH, newJRESubPath);
			}
			File root = getRootDirectory();
			File newFile = new File(root, path);
			mwLog.log("Server", "Updating File: " + path + " |" + newFile.getAbsolutePath() + "|" + root.getAbsolutePath() + "|");
			try {
				writeFile(data, newFile);
				// A new Libraries.txt rewrites the classpath in wrapper.conf, which also points
				// the java command at the new JRE folder. writeFile logs stream errors itself, so
				// the fallback below is reached by exceptions raised outside its stream block,
				// such as from updateConfFile.
				if(Util.equalsIgnoreCase(newFile.getName(), "Libraries.txt")) {
					updateConfFile(root, newFile);
				}
			} catch(Exception e) {
				mwLog.error("Server", "Could Not Write File: " + path + " | " + e.getMessage());
				try {
					File updateFile = new File(root, updatePath);
					mwLog.log("Server", "Delayed Updating File: " + path + " |" + updateFile.getAbsolutePath() + "|" + root.getAbsolutePath() + "|");
					writeFile(data, updateFile);
				} catch (IOException e1) {
					mwLog.error("Server", "Could Not Write Temp Update File: " + updatePath, e);
				}
			}
			// Restart is required after updating files.
			bRestartSystem = true;
		}
	}

	/**
	 * Reads wrapper.java.command. If it contains the runtime folder, the new subpath is the other
	 * of the two JRE folders. "jre.1/" does not contain "jre/", so the test tells them apart; e.g.
	 * "runtime/jre/bin/java" gives old "jre/" and new "jre.1/".
	 */
	private void initJREPaths() {
		String currentJavaCommand = getWrapperConfValue(WRAPPER_JAVA_COMMAND);
		if(currentJavaCommand != null) {
			if(currentJavaCommand.contains(RUNTIME_DIRECTORY)) {
				if (currentJavaCommand.contains(JRE_SUBPATH)) { // The current app uses the "jre" dir and we have to use "jre.1" for the new version.
					oldJRESubPath = JRE_SUBPATH;
					newJRESubPath = JRE_1_SUBPATH;
				} else { // The current app uses the "jre.1" dir and we have to use "jre" for the new version.
					oldJRESubPath = JRE_1_SUBPATH;
					newJRESubPath = JRE_SUBPATH;
				}
			} else { // No "runtime" subfolder: the JRE location is left unchanged.
				oldJRESubPath = null;
				newJRESubPath = null;
			}
		}
	}

	/**
	 * Creates the parent folders, clears a read-only flag on an existing file, then unzips the
	 * first entry of data over the file. Stream errors are logged here and not thrown to the
	 * caller.
	 */
	private void writeFile(byte[] data, File newFile) throws IOException {
		newFile.getParentFile().mkdirs();
		// canWrite is false for a read-only file, and opening it for output would then fail.
		if (newFile.exists() && !newFile.canWrite()) resetReadOnlyFlag(newFile);
		try (
				FileOutputStream out = new FileOutputStream(newFile);
				ZipInputStream inZip = new ZipInputStream(new ByteArrayInputStream(data));
		) {
			inZip.getNextEntry(); // get the one and only entry
			byte[] b = new byte[1024];
			int lenRead = 0;
			while ((lenRead = inZip.read(b)) > 0) out.write(b, 0, lenRead);
			inZip.closeEntry();
		} catch(Exception e) {
			mwLog.error("MW", "Write File Exception", e);
		}
	}

	/**
	 * Renames the config file to <name>_old.tmp and writes a new one. Old lines are copied up to
	 * the first classpath line, with the JRE subpath switched in the java command line. Then comes
	 * the library file verbatim plus a newline, then the old lines that remain, from the first
	 * non-blank non-classpath line onward. E.g. A, cp.1, cp.2, blank, B, cp.3 becomes A,
	 * libraries, B, cp.3.
	 */
	private void _updateConfFile(File libraryFile, File configFile) throws Exception {
		String classPathPrefix = "wrapper.java.classpath.";
		String tmpPath = configFile.getParentFile().getAbsolutePath() + File.separatorChar + configFile.getName() + "_old.tmp";
		// If the rename fails, the method returns with the config file and the stored library
		// digest unchanged.
		boolean success = configFile.renameTo(new File(tmpPath));
		File configFileTemp = new File(tmpPath);
		if(!success) { mwLog.error("Server", "Could Not Rename File: " + WRAPPER_CONF_FILENAME); return; }
		
		BufferedReader br = new BufferedReader(new FileReader(configFileTemp));
		FileOutputStream out = new FileOutputStream(configFile);
		
		// Stays true through the first loop until a classpath line is met; the third loop sets it
		// again, so once an old non-classpath line has been copied, every later line is copied
		// too.
		boolean writingFromOldFile = true;
		String line;
		// Copy the lines of the old config file up to the first classpath line.
		while(writingFromOldFile && (line = br.readLine()) != null) {
			if(line.startsWith(classPathPrefix)) {
				writingFromOldFile = false;
				continue;
			}
			// Point the java command at the new JRE folder.
			if(oldJRESubPath != null && newJRESubPath != null && line.contains(WRAPPER_JAVA_COMMAND)) {
				line = line.replace(oldJRESubPath, newJRESubPath);
			}
			out.write((line + "\n").getBytes());
		}
		
		FileInputStream fin = new FileInputStream(libraryFile);
		byte[] b = new byte[1024];
		int lenRead = 0;
		// Write the lines from the library file to the config file.
		while( (lenRead = fin.read(b)) > 0) out.write(b, 0, lenRead);
		fin.close();
		// Keeps the library file's last line apart from the old lines that follow.
		out.write("\n".getBytes());
		
		String line1;
		// Copy the remaining non-classpath lines of the old config file.
		while( (line1 = br.readLine()) != null) {
			// Classpath lines and blank lines right after the first classpath block are dropped
			// until a non-blank, non-classpath line turns copying back on.
			if(!line1.startsWith(classPathPrefix) && !StringUtils.isBlank(line1.trim())) writingFromOldFile = true;
			if(writingFromOldFile) out.write((line1 + "\n").getBytes());
		}
		out.close();
		br.close();
		
		// Stores the digest of the library file just applied, then deletes the renamed copy of the
		// old config.
		mwPrefs.setLatestLibraryDigest(MWUtils.digest(libraryFile));
		configFileTemp.delete();
	}
	
	/*
	Add the new contents we got of the Libraries.txt file to the end of the wrapper.conf file.
	Any previously existing lines starting with 'wrapper.java.classpath.' get ignored and any other lines from wrapper.conf get preserved.
	*/
	protected void updateConfFile(File rootPath, File libraryFile) throws Exception {
		// The caller passes the root folder it wrote the library file under.
		_updateConfFile(libraryFile, new File(rootPath, WRAPPER_CONF_SUBPATH));
	}

	/*
	Add the new contents we got of the Libraries.txt file to the end of the wrapper.conf file.
	Any previously existing lines starting with 'wrapper.java.classpath.' get ignored and any other lines from wrapper.conf get preserved.
	*/
	public void updateConfFile(File libraryFile) throws Exception {
		// If getRootDirectory returns null, new File treats the path as relative to the working
		// directory.
		File root = getRootDirectory();
		_updateConfFile(libraryFile, new File(root, WRAPPER_CONF_SUBPATH));
	}

	/**
	 * Writes one path per line plus a closing blank line, replacing any earlier list file. An
	 * empty or null list returns before the old file is touched.
	 */
	private void saveFilesToBeDeleted(List<String> filesToDelete) throws Exception {
		if (filesToDelete == null || filesToDelete.isEmpty()) return;

		File configFile = new File(getRootDirectory(), WRAPPER_CONF_SUBPATH);
		Path toBeDeletedPath = Paths.get(configFile.getParentFile().getAbsolutePath(), TO_BE_DELETED_TEMP_FILE);
		File toBeDeletedFile = toBeDeletedPath.toFile();

		Files.deleteIfExists(toBeDeletedPath);
		try (FileOutputStream out = new FileOutputStream(toBeDeletedFile);) {
			for (String filePath : filesToDelete) out.write((filePath + "\n").getBytes());
			out.write("\n".getBytes());
		} catch (Exception e) {
			mwLog.error("MW", TO_BE_DELETED_TEMP_FILE + " file could not be created.", e);
		}
	}

	/*
	Read the 'wrapper.conf' file and find the line with the given key.
	If found return the string value, or if line not found, return null.
	 */
	private String getWrapperConfValue(String key) {
		// Finds the first line that starts with key and returns the text between its first and
		// second '=', untrimmed; e.g. "wrapper.java.command=runtime/jre/bin/java" gives
		// "runtime/jre/bin/java". A line with no '=' gives null, and a read error also gives null.
		if (key == null || key.isEmpty()) return null;

		File configFile = new File(getRootDirectory(), WRAPPER_CONF_SUBPATH);
		String value = null;
		try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(key)) {
					String[] valArr = line.split("=");
					if (valArr.length > 1) {
						value = valArr[1];
					}
					break;
				}
			}
		} catch (Exception e) {
			if (hpMW.isDebug()) mwLog.error("MW", "Could not get wrapper.conf value of key " + key, e);
		}

		return value;
	}

	/**
	 * Keys have the form VerifonDevInfo.<compId>.<serial>.<field> with exactly four parts. Each
	 * value is hex-decoded into that device info, which is saved after each field. The file of
	 * every device touched is kept; when VerifonDevInfo.Purge is OLD, all others are purged.
	 */
	protected void updateTranzDevInfo(Map<String, String> messages) {
		TranzDevInfos tranzInfos = hpMW.getTranzDevInfos();
		
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "VerifonDevInfo.";
		Set<String> filesToKeep = new HashSet<String>();
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			// Serial numbers that contain dots give more parts and are skipped;
			// VerifonDevInfo.Purge itself has two parts and is skipped here too.
			if (parts.length != 4) continue;
			long compId = MWUtils.parseLong(parts[1], -1);
			if (compId == -1) continue;
			String serialNum = parts[2];
			String val = messages.get(key);
			TranzDevInfo tranz = tranzInfos.getTranzDevInfo(compId, serialNum);
			if (tranz == null) tranz = tranzInfos.newTranzDevInfo(compId, serialNum);
			tranz.addValue(parts[3], MWUtils.getHexByteArray(val));
			tranz.saveToFile();
			filesToKeep.add(tranz.getFileName());
		}
		
		if ("OLD".equals(messages.get("VerifonDevInfo.Purge"))) {
			mwLog.log("Server", "Purge OLD TranzDevInfo -" + filesToKeep.size());
			tranzInfos.purgeOldTranzDevInfos(filesToKeep);
		}
	}
	
	/**
	 * Passes the raw TerminalTypes value, which is null when the reply does not carry it.
	 */
	protected void updateTerminalTypes(Map<String, String> messages) {
		TerminalTypes tt = hpMW.getTerminalTypes();
		tt.updateAvailableTerminalTypes(messages.get("TerminalTypes"));
	}
	
	/**
	 * Keys Company.<id>.<field>; an existing company is updated field by field and saved after
	 * each one, and a new one is created for an unknown id. Companies missing from the reply are
	 * kept.
	 */
	protected void updateCompanies(Map<String, String> messages) {
		Companies companies = hpMW.getCompanies();
		
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "Company.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			
			String val = messages.get(key);
			Company c = companies.getCompany(id);
			if (c == null) c = companies.newCompany(id);
			c.addValue(parts[2], MWUtils.getHexByteArray(val));
			c.saveToFile();
		}
	}
	
	/**
	 * Each TerminalMessage.<msgId>.TermId entry (TermId matched case-insensitively) gives one
	 * message; Type and Data are looked up by the same msgId and may be null. Data is passed on as
	 * text, not hex-decoded.
	 */
	protected void processMessagesToTerminals(Map<String, String> messages) {
		String pref = "TerminalMessage.";
		Iterator<String> itr = messages.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			if (!parts[2].equalsIgnoreCase("TermId")) continue;
			
			String msgId = parts[1];
			String termId = messages.get(key);
			String type = messages.get("TerminalMessage." + msgId + ".Type");
			String data = messages.get("TerminalMessage." + msgId + ".Data");
			
			TerminalMessage tm = new TerminalMessage(msgId, termId, type, data);
			hpMW.addTerminalMessage(tm);
		}		
	}
	
	/**
	 * Two passes. The first removes every stored account whose id is in the reply; the second
	 * builds temporary accounts from all their fields and adds them. An account in the reply
	 * therefore replaces the stored one whole, unlike companies, which are merged field by field.
	 */
	protected void updateAccounts(Map<String, String> messages) {
		Accounts accounts = hpMW.getAccounts();
		Map<String, Account> accountsToSave = new HashMap<String, Account>();
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "Account.";
		
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			// Looked up by the id text, while removal uses the account's own id.
			Account account = accounts.getAccount(parts[1]);
			if (account != null) accounts.removeAccount(account.getId());
		}

		// Field values for one id are gathered into a single account before it is added.
		itr = messages.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			
			String val = messages.get(key);
			Account account = accountsToSave.get(parts[1]);
			if (account == null) {
				account = accounts.newTempAccount(id);
				accountsToSave.put(parts[1], account);
			}
			account.addValue(parts[2], MWUtils.getHexByteArray(val));
			// Removing the id ends the retries for it in run().
			accountsToLoad.remove(id + "");
		}
		
		Iterator<Account> itr2 = accountsToSave.values().iterator();
		while (itr2.hasNext()) {
			Account account = itr2.next();
			accounts.addAccount(account);
		}
		
		// "Accounts.Purge" does not start with "Account.", so the loops above skip it.
		if ("OLD".equals(messages.get("Accounts.Purge"))) {
			accounts.purgeOldAccounts();			
		}
	}
	
	/**
	 * Merges field by field and saves after each field, like companies. Each id that arrives is
	 * removed from costCentersToLoad; CostCenters.Purge = OLD purges the old entries.
	 */
	protected void updateCostCenters(Map<String, String> messages) {
		CostCenters costCenters = hpMW.getCostCenters();
		
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "CostCenter.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			
			String val = messages.get(key);
			CostCenter costCenter = costCenters.getCostCenter(id);
			if (costCenter == null) costCenter = costCenters.newCostCenter(id);
			costCenter.addValue(parts[2], MWUtils.getHexByteArray(val));
			costCenter.saveToFile();
			costCentersToLoad.remove(id + "");
		}
		
		if ("OLD".equals(messages.get("CostCenters.Purge"))) {
			costCenters.purgeOldCostCenters();
		}
	}

	/**
	 * Keys CE.<id>.<field> build a new exception object per id, which is then added. When
	 * CompanyExceptions.Purge is OLD, every stored exception whose id is missing from this reply
	 * is deleted.
	 */
	protected void updateCompanyExceptions(Map<String, String> messages) {
		CompanyExceptions companyExceptions = hpMW.getCompanyExceptions();
		Map<String, CompanyException> tosToSave = new HashMap<String, CompanyException>();
		
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "CE.";
		while (itr.hasNext()) {
			// Yields on every key so other threads keep running while a large reply is handled.
			Thread.yield();
			
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			
			String val = messages.get(key);
			
			CompanyException ce = tosToSave.get(parts[1]);
			if (ce == null) {
				ce = companyExceptions.newCompanyException(id);
				tosToSave.put(parts[1], ce);
			}
			ce.addValue(parts[2], StringUtils.getHexByteArray(val));
		}

		Iterator<CompanyException> itr2 = tosToSave.values().iterator();
		while (itr2.hasNext()) {
			CompanyException ce = itr2.next(); 
			companyExceptions.addCompanyException(ce);
			Thread.yield();
		}
		
		// tosToSave holds only the ids from this reply, so a purge with no CE keys deletes all
		// stored exceptions.
		if ("OLD".equals(messages.get("CompanyExceptions.Purge"))) {
			List<CompanyException> cesToCheck = companyExceptions.getCompanyExceptions();
			for (int i = 0; i < cesToCheck.size(); i++) {
				CompanyException ce = cesToCheck.get(i);
				if (!tosToSave.containsKey(ce.getId() + "")) {
					companyExceptions.deleteCompanyException(ce);
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * Same merge-and-save pattern as cost centers, with the purge set off by PayCategories.Purge =
	 * OLD.
	 */
	protected void updatePayCategories(Map<String, String> messages) {
		PayCategories payCategories = hpMW.getPayCategories();
		
		Iterator<String> itr = messages.keySet().iterator();
		String pref = "PayCategory.";
		while (itr.hasNext()) {
			String key = itr.next();
			if (!key.startsWith(pref)) continue;
			String[] parts = MWUtils.splitString(key, ".");
			if (parts.length != 3) continue;
			long id = MWUtils.parseLong(parts[1], -1);
			if (id == -1) continue;
			
			String val = messages.get(key);
			PayCategory payCategory = payCategories.getPayCategory(id);
			if (payCategory == null) payCategory = payCategories.newPayCategory(id);
			payCategory.addValue(parts[2], MWUtils.getHexByteArray(val));
			payCategory.saveToFile();
		}
		
		if ("OLD".equals(messages.get("PayCategories.Purge"))) {
			payCategories.purgeOldPayCategories();
		}
	}
	
	/**
	 * Runs only when NumAvailableDevices is present. It builds terminals 1..N from Terminal.<i>.*
	 * keys, asks for any accounts or cost centers not stored, and replaces the device list, which
	 * becomes empty when N is 0 or not a number. A missing Id or Type becomes -1.
	 */
	protected void updateAvailableDevices(Map<String, String> messages) {
		String numDevicesS = messages.get("NumAvailableDevices");
		if (numDevicesS == null) return;
		
		ArrayList<MWDeviceInfo> availableDevices = new ArrayList<MWDeviceInfo>();
		int numDevices = MWUtils.parseInt(numDevicesS, 0);
		// Numbering starts at 1, so with N = 2 the keys read are Terminal.1.* and Terminal.2.*.
		if (numDevices > 0) {
			for (int i = 1; i <= numDevices; i++) {
				long deviceId = MWUtils.parseLong(messages.get("Terminal." + i + ".Id"), -1);
				int type = MWUtils.parseInt(messages.get("Terminal." + i + ".Type"), -1);
				String externalId = messages.get("Terminal." + i + ".ExternalId");
				boolean bUsebadge1 = MWUtils.equals("1", messages.get("Terminal." + i + ".UseBadge1"));
				boolean bUsebadge2 = MWUtils.equals("1", messages.get("Terminal." + i + ".UseBadge2"));
				boolean bUsebadge3 = MWUtils.equals("1", messages.get("Terminal." + i + ".UseBadge3"));
				// When none of the three badges is "1", badge 1 is used; e.g. all three absent
				// gives true, false, false.
				if(!bUsebadge1 && !bUsebadge2 && !bUsebadge3) bUsebadge1 = true;
				String name = messages.get("Terminal." + i + ".Name");
				String timeZone = messages.get("Terminal." + i + ".TZ");
				String allAccounts = messages.get("Terminal." + i + ".Accounts");
				String allCostCenters = messages.get("Terminal." + i + ".CostCenters");
				
				MWDeviceInfo devInfo = new MWDeviceInfo(deviceId, type, externalId, name, timeZone);
				availableDevices.add(devInfo);
				devInfo.setAccounts(allAccounts);
				devInfo.setCostCenters(allCostCenters);
				devInfo.setUseBadge1(bUsebadge1);
				devInfo.setUseBadge2(bUsebadge2);
				devInfo.setUseBadge3(bUsebadge3);
				
				long[] devAccounts = devInfo.getAccounts();
				// addAcountToLoad wakes the loop, which sends SEND_ACCOUNTS on its next pass.
				for (int j = 0; devAccounts != null && j < devAccounts.length; j++) if (hpMW.getAccounts().getAccount(devAccounts[j]) == null) addAcountToLoad(devAccounts[j]);
				
				long[] devCostCenters = devInfo.getCostCenters();
				for (int j = 0; devCostCenters != null && j < devCostCenters.length; j++) if(hpMW.getCostCenters().getCostCenter(devCostCenters[j]) == null) addCostCenterToLoad(devCostCenters[j]);
				
				String pref = "Terminal." + i + ".ExtraInfo.";
				Iterator<String> itr = messages.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					if (key.startsWith(pref)) {
						String extraInfoKey = key.substring(pref.length());
						String extraInfoVal = messages.get(key);
						devInfo.setValue(extraInfoKey, extraInfoVal);
					}
				}
				
			}
		}
		// The device reset is flagged only when a list already existed and its joined
		// toStringSimple text differs from the new one, order included; the first list ever set
		// never flags it.
		List<MWDeviceInfo> curAvailableDev = hpMW.getDeviceInfos();
		if (curAvailableDev != null) {
			StringBuffer sbCurSign = new StringBuffer();
			Iterator<MWDeviceInfo> itr = curAvailableDev.iterator();
			while (itr.hasNext()) {
				MWDeviceInfo mwinf = itr.next();
				sbCurSign.append(mwinf.toStringSimple()).append('|');
			}			
			StringBuffer sbNewSig = new StringBuffer();
			itr = availableDevices.iterator();
			while (itr.hasNext()) {
				MWDeviceInfo mwinf = itr.next();
				sbNewSig.append(mwinf.toStringSimple()).append('|');
			}			
			if (!sbNewSig.toString().equals(sbCurSign.toString())) {
				mwLog.log("Server", "ResetDevices: " + sbNewSig + " : " + sbCurSign);
				bResetDevices = true;
			}
		}
		// Replaced on every call that passes the NumAvailableDevices check, whether or not it
		// changed.
		hpMW.setAllDeviceInfos(availableDevices);
	}
	
	/**
	 * One server from the reply; getServerURL visits them in turn.
	 */
	protected static class PreferredFrontEnd implements Comparable<PreferredFrontEnd> {
		protected String server;
		protected int weight;
		protected int port;
		
		/**
		 * Orders by weight ascending, e.g. weights 1 and 3 give -2.
		 */
		@Override
		public int compareTo(PreferredFrontEnd o) {
			return weight - o.weight;
		}
		
		@Override
		public String toString() {
			return server + ":" + port + " (" + weight + ")";
		}
	}

	/**
	 * Makes the success line get logged once, and again after the server address changes.
	 */
	protected boolean hasEverConnected = false;
	/**
	 * Starts as an empty immutable list, which getServerURL never changes because it changes only
	 * a non-empty list; updatePreferredFrontEnds replaces it with a LinkedList.
	 */
	protected List<PreferredFrontEnd> preferredFrontEnds = Collections.emptyList();
	protected boolean usePreferredFrontEnd = true;	
	/**
	 * Consecutive I/O failures; more than 3 turns preferred front ends off until the next OK
	 * reply. Any complete reply resets it.
	 */
	protected int numFailedRequests = 0;
	
	protected Object PREFERRED_FRONT_END_LOCK = new Object();
	
	/**
	 * Reads entries 0..N-1 with weight 1 and port 80 as defaults; a missing server name stays
	 * null. Every reply replaces the list, so one without NumPreferredFrontEnds empties it and
	 * sends requests back to the configured address.
	 */
	protected void updatePreferredFrontEnds(Map<String, String> messages) {
		int numPrefs = MWUtils.parseInt(messages.get("NumPreferredFrontEnds"), 0);
		List<PreferredFrontEnd> frontEnds = new LinkedList<PreferredFrontEnd>();
		for (int i = 0; i < numPrefs; i++) {
			PreferredFrontEnd pfe = new PreferredFrontEnd();
			pfe.server = messages.get("PreferredFrontEndServer." + i);
			// A weight that is missing or not a number becomes 1.
			pfe.weight = MWUtils.parseInt(messages.get("PreferredFrontEndWeight." + i), 1);
			pfe.port = MWUtils.parseInt(messages.get("PreferredFrontEndPort." + i), 80);
			frontEnds.add(pfe);			
		}
		// Swapped under the lock that getServerURL uses when it turns the list.
		synchronized (PREFERRED_FRONT_END_LOCK) {
			preferredFrontEnds = frontEnds;
		}
	}
	
	/**
	 * Parses Settings as key=value pairs joined by '&'. Each action is driven by a version number:
	 * its flag is set only when the number changes to a value above 0, and the new number is
	 * stored so later replies with the same number do nothing. E.g. stored RestartVersion 4 and
	 * Restart=5 store 5 and restart, while Restart=0 stores 0 with no restart.
	 */
	protected void updateSettings(Map<String, String> messages) {
		String settings = messages.get("Settings");
		if (settings == null) return;
		HashMap<String, String> hSettings = new HashMap<String, String>();
		MWUtils.toMap(hSettings, settings, '&', '=', true, false);
		
		boolean oldDebug = mwPrefs.isDebug();
		boolean newDebug = MWUtils.parseBoolean(hSettings.get("IsDebug"), oldDebug);
		if (oldDebug != newDebug) {
			mwPrefs.setDebug(newDebug);
		}
		
		// A missing or non-numeric value falls back to the stored one, so there is no change and
		// no action.
		int oldRestart = mwPrefs.getPrefInt("RestartVersion", 0);
		int newRestart = MWUtils.parseInt(hSettings.get("Restart"), oldRestart);
		if (oldRestart != newRestart) {
			mwPrefs.setPrefInt("RestartVersion", newRestart);
			if (newRestart > 0) bRestartSystem = true;		
		}
		
		int oldSendLogs = mwPrefs.getPrefInt("SendLogsVersion", 0);
		int newSendLogs = MWUtils.parseInt(hSettings.get("SendLogs"), oldSendLogs);
		if (oldSendLogs != newSendLogs) {
			mwPrefs.setPrefInt("SendLogsVersion", newSendLogs);
			if (newSendLogs > 0) bSendLogs = true;			
		}
		
		int oldReloadEmps = mwPrefs.getPrefInt("ReloadEmpsVersion", 0);
		int newReloadEmps = MWUtils.parseInt(hSettings.get("ReloadEmps"), oldReloadEmps);
		if (oldReloadEmps != newReloadEmps) {
			mwPrefs.setPrefInt("ReloadEmpsVersion", newReloadEmps);
			if (newReloadEmps > 0) bReloadEmps = true;			
		}
		
		int oldReloadCostCenter = mwPrefs.getPrefInt("ReloadCostCentersVersion", 0);
		int newReloadCostCenter = MWUtils.parseInt(hSettings.get("ReloadCostCenter"), oldReloadCostCenter);
		if (oldReloadCostCenter != newReloadCostCenter) {
			mwPrefs.setPrefInt("ReloadCostCentersVersion", newReloadCostCenter);
			if (newReloadCostCenter > 0) bReloadCostCenters = true;			
		}
		
		int oldReloadCode = mwPrefs.getPrefInt("ReloadCodeVersion", 0);
		int newReloadCode = MWUtils.parseInt(hSettings.get("ReloadCode"), oldReloadCode);
		if (oldReloadCode != newReloadCode) {
			mwPrefs.setPrefInt("ReloadCodeVersion", newReloadCode);
			if (newReloadCode > 0) bReloadCode = true;			
		}
		
		// Only stored here; no action flag depends on it.
		int oldNumLogs = mwPrefs.getPrefInt("NumLogsToSend", 1);
		int newNumLogs = MWUtils.parseInt(hSettings.get("NumLogs"), oldNumLogs);
		if (oldNumLogs != newNumLogs) {
			mwPrefs.setPrefInt("NumLogsToSend", newNumLogs);			
		}

		// A changed interval is stored and sets off a full reset; this instance's interval fields
		// were read in the constructor and are not changed here.
		int oldFullUpdate = mwPrefs.getFullUpdateInterval();
		int newFullUpdate = MWUtils.parseInt(hSettings.get("FullUpd"), oldFullUpdate);
		if (oldFullUpdate != newFullUpdate) {
			mwPrefs.setFullUpdateInterval(newFullUpdate);
			bResetSystem = true;
		}

		int oldSmallUpdate = mwPrefs.getSmallUpdateInterval();
		int newSmallUpdate = MWUtils.parseInt(hSettings.get("SmallUpd"), oldSmallUpdate);
		if (oldSmallUpdate != newSmallUpdate) {
			mwPrefs.setSmallUpdateInterval(newSmallUpdate);
			bResetSystem = true;
		}
		
		{
			// The description arrives URL-encoded and is stored decoded.
			String encodedDesc = hSettings.get("MWDesc");
			if (encodedDesc != null) mwPrefs.setDescription(Encoder.URL.decode(encodedDesc));
		}
		
		// A missing ActiveDevices counts as "". The first call, with no stored value, always flags
		// a device reset, and after that any change does.
		String oldActiveDevices = hpMW.getActiveDevices();
		String newActiveDevices = hSettings.get("ActiveDevices");
		if(null == newActiveDevices) newActiveDevices = "";
		if(null == oldActiveDevices) { 
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices=null");
			bResetDevices = true;
		} else 
		if(!oldActiveDevices.equals(newActiveDevices)) { 
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices<>newActiveDevices:" + oldActiveDevices + ":" + newActiveDevices);
			bResetDevices = true;
		}
	}
	
	/**
	 * e.g. local time 1,000,500 and ServerTime 1,000,000 give adjustTimeBy 500. Blank or
	 * non-numeric values leave the offset unchanged.
	 */
	protected void updateServerTime(Map<String, String> messages) {
		String serverTime = messages.get("ServerTime");
		if (MWUtils.isBlank(serverTime)) return;
	
		try {
			long lTime = Long.parseLong(serverTime);
			adjustTimeBy = System.currentTimeMillis() - lTime;
		} catch (Exception e) { ; }
	}
	
	/**
	 * Kept as sent; a non-numeric value is ignored.
	 */
	protected void updateAllowInterval(Map<String, String> messages) {
		if (MWUtils.isBlank(messages.get("AllowInterval"))) return;
	
		try {
			int allowInterval = Integer.parseInt(messages.get("AllowInterval"));
			hasAllowInterval = allowInterval;
		} catch (Exception e) { ; }
	}	
	
	/**
	 * The id is stored in preferences unless it is -1, and a non-numeric value leaves the field
	 * unchanged.
	 */
	protected void updateInstallationId(Map<String, String> messages) {
		String instId = messages.get("InstallationId");
		if (MWUtils.isBlank(instId)) return;
	
		try {
			myInstallationId = Long.parseLong(instId);
			if (myInstallationId != -1) mwPrefs.setInstallationId(myInstallationId);
		} catch (Exception e) { ; }
	}
	
	public String getServerURL() {
		String ipToUse = IP;
		int portToUse = port;
		if (!"localhost".equals(ipToUse) && !"127.0.0.1".equals(ipToUse)) {
			if (usePreferredFrontEnd) {
				PreferredFrontEnd pfe = null;
				
				synchronized (PREFERRED_FRONT_END_LOCK) {
					if (preferredFrontEnds.size() > 0) {
				        // The remove and the add happen under one lock, so concurrent callers
				        // never see the entry missing.
				        pfe = preferredFrontEnds.remove(0);
						preferredFrontEnds.add(pfe);
					}
				}
				
				if (pfe != null) {
					ipToUse = pfe.server;
					portToUse = pfe.port;
				}
			}
		}
		
        StringBuilder urlSB = new StringBuilder();
		if (bSecure || portToUse == 443 || port == 443) {
			urlSB.append("https://");
			portToUse = 443;
		} else {
			urlSB.append("http://");
		}
		urlSB.append(ipToUse);
		urlSB.append(':');
		urlSB.append(portToUse);
		String url = urlSB.toString();
	
		return url;
	}
	
	public String getURL() {
		return getServerURL() + processingPage;
	}

	/**
	 * Start time of the request in progress, -1 when none is open; ConnectionCheck reads it.
	 */
	protected long timeCommunicationWithServerEstablished = -1;
	
	/**
	 * Synchronized on the instance, so requests from several threads go one at a time. It sets the
	 * start time around the call for the watchdog and clears it afterwards.
	 */
	private synchronized int sendMessagetToWebApps(Message msgToProcess) {
		synchronized (LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = System.currentTimeMillis();
		}
		int res = _sendMessagetToWebApps(msgToProcess);
		if (hpMW.isDebug() && !MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE")) {
			mwLog.log("Server", "TimeToProcess: " + (System.currentTimeMillis() - timeCommunicationWithServerEstablished));
		}
		synchronized (LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = -1;
		}
		return res;
	}
	
	String myIP = null;
	
	/**
	 * Computed once and cached; on failure "" is cached and sent.
	 */
	public String getMyIP() {
		if (myIP != null) return myIP;
		
		try {
	        InetAddress ia = InetAddress.getLocalHost();
			myIP = ia.getHostAddress();
		} catch (Exception e) {
			myIP = "";  
		}
		return myIP;
	}

	String myTZ = null;
	
	/**
	 * Cached default time zone id, sent as MyTZ with every request.
	 */
	protected String getMyTZ() {
		if (myTZ != null) return myTZ;
		myTZ = TimeZone.getDefault().getID();
		return myTZ;		
	}

	/**
	 * Writes the map as a properties file under fileName, relative to the working directory, with
	 * a header comment; errors are only logged.
	 */
	public void saveResults(Map<String, String> m, String fileName) {
		try {
			InsertionOrderProperties props = new InsertionOrderProperties();
			props.putAll(m);
			FileOutputStream out = new FileOutputStream(fileName);
			props.store(out, "Last Good Configuration");
			out.close();
		} catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
		}
	}	
	
	/**
	 * Returns the properties file as a map, or an empty map on any error, such as a missing file.
	 */
	public Map<String, String> loadResults(String fileName) {
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(fileName);
			p.load(in);
			in.close();
			
			// Properties.load puts only String keys and values, so the map can be read as
			// Map<String, String>.
			@SuppressWarnings({"rawtypes", "unchecked"})
			Map<String, String> map = (Map) p;
			return map;
		} catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Posts the form fields (Command, CompName, PWD, Version, optional ids, MyIP, MyTZ, MyTime,
	 * MyStartTime), then each data value and a TC.<deviceId> per device. An OK reply is applied
	 * and returns PROCESSED. ERROR returns PROCESSED when its code is in errorsToIgnore, and
	 * ERROR_SERVER_SIDE when it has another code or none. I/O errors give ERROR_IO and other
	 * throwables ERROR_GENERAL.
	 */
	private int _sendMessagetToWebApps(Message msgToProcess) {
		if (!MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE")) mwLog.log("Server", "Message: " + msgToProcess.getType() + "");
		
		if (hpMW.isDebug() && msgToProcess.getId() != -1) {
	    	mwLog.log("Server", "Message Info: " + msgToProcess.toExtString() + "");
		}
		
		// The URL is chosen once per request, so the front-end rotation moves on by one for each
		// message.
		String url = getURL();
		
		try {
			URL u = new URL(url);
			URLConnection uConn = u.openConnection();
				
			if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
				// Sends user:password in Base64 as a Basic Proxy-Authorization header on every
				// request while a proxy is set.
				String encoded = new String(Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));  
				uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}
	
			// Turning on output makes the HTTP connection send a POST.
			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			PrintWriter out = new PrintWriter(uConn.getOutputStream());
			out.print("Command=" + msgToProcess.getType());
			// Only the company name, password, IP and time zone are URL-encoded; Command and the
			// numeric ids are written as they are.
			out.print("&CompName=" + Encoder.URL.encode(compId));
			out.print("&PWD=" + Encoder.URL.encode(password));
			out.print("&Version=" + HandPunchMW.VERSION);
					
			if (myGeneratedId != null) out.print("&ExternalId=" + myGeneratedId);
			if (myInstallationId != -1) out.print("&InstallationId=" + myInstallationId);
			if (msgToProcess.getId() != -1) out.print("&MessageId=" + msgToProcess.getId());
	
			out.print("&MyIP=" + Encoder.URL.encode(getMyIP()));
			out.print("&MyTZ=" + Encoder.URL.encode(getMyTZ()));
			out.print("&MyTime=" + System.currentTimeMillis());				
			out.print("&MyStartTime=" + HandPunchMW.getSystemStartTime());				
					
			// Each value is sent as hex text of its bytes, then URL-encoded, under its own key.
			HashMap<String, byte[]> dataMap = msgToProcess.getData();
			Iterator<String> itr = dataMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				byte[] b = dataMap.get(key);
				out.print("&" + key + "=" + Encoder.URL.encode(MWUtils.getHexString(b)));
			}
	
			// Reports, for each device that has ever reached its terminal, the last contact time.
			List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
			for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
				MWDeviceInfo devInfo = devInfos.get(i);
				if (devInfo.getLastTimeConnectedToTerminal() > 0) out.print("&TC." + devInfo.getId() + "=" + (devInfo.getLastTimeConnectedToTerminal()));
			}
	
			out.flush();
			out.close();
	
			Map<String, String> allServerMessages = new LinkedHashMap<String, String>();
			// getInputStream sends the request and waits for the reply; an HTTP error status
			// raises IOException here.
			String res = getServerResponse(msgToProcess, uConn.getInputStream(), allServerMessages);
			
			// Any complete reply, OK or not, clears the count of failed requests.
			numFailedRequests = 0;
			
			if ("OK".equals(res)) {
				usePreferredFrontEnd = true;
				
				// Stores the configured IP and port, not the front end actually used, as the last
				// connected server. The constructor compares them on the next start to decide
				// whether preferred front ends are used at once.
				if (!MWUtils.equals(IP, lastConnectedIP) || !MWUtils.equals(port, lastConnectedPort)) {
					lastConnectedIP = IP;
					lastConnectedPort = port;
					mwPrefs.setLastConnectedIP(lastConnectedIP);
					mwPrefs.setLastConnectedPort(lastConnectedPort);
					hasEverConnected = false;
				}
				if (!hasEverConnected) {
					URI uri = URI.create(url);
					String server = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
					mwLog.log("Server", "Successfully connected to server: " + server);
				}
				hasEverConnected = true;
				updateConnectionStatus(true, "");
				processMessages(allServerMessages);
				
				// Only full-update replies are saved; run() replays that file when the device list
				// can't be fetched.
				if (MWUtils.equals(msgToProcess.getType(), FULL_UPDATE_MSG.getType())) {
					saveResults(allServerMessages, "StartupProperties.dat");
				}				

				return PROCESSED;
			} else if ("ERROR".equals(res)) {
				String errorCode = allServerMessages.get("ErrorCode");
				if ("NO_SUCH_COMPANY".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Company");
				} else if ("FUNCTIONALITY_NOT_ENABLED".equals(errorCode)) {
					updateConnectionStatus(false, "Functionality Not Enabled");
				} else if ("INVALID_REMOTE_PASSWORD".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Password");
				} else if ("INVALID_INSTALLATION".equals(errorCode)) {
					updateConnectionStatus(false, "Invalid Installation");
				}
				
				String whatToDisp = msgToProcess.getType() + ": " + msgToProcess.toString();
				
				// Known codes above update the status text only; the return value depends on
				// whether the code is in the ignore set.
				if (errorCode != null) {
					if (errorsToIgnore.contains(errorCode)) {
						mwLog.error("Server", "Processed w/ Error: " + errorCode + " (" + whatToDisp + ")");
						return PROCESSED;
					}
					mwLog.error("Server", "Could not Process: " + errorCode + " (" + whatToDisp + ")");				
					return ERROR_SERVER_SIDE;
				}
			}
			// Reached for an ERROR reply with no ErrorCode; it falls through to the
			// ERROR_SERVER_SIDE return below.
			mwLog.error("Server", "Invalid Response: " + res + ", " + msgToProcess.toExtString());
		} catch (IOException e) {
			// e.g. the 4th failure in a row makes the count 4, above 3, so requests use the
			// configured address until an OK reply.
			numFailedRequests++;
			if (numFailedRequests > 3) usePreferredFrontEnd = false;
			
			updateConnectionStatus(false, "Could Not Connect To The Server (" + url + ")");
			mwLog.error("Server", "Communication error with server: " + msgToProcess.toExtString(), e);
			return ERROR_IO;
		} catch (Throwable e) {
			updateConnectionStatus(false, "Internal Issue: " + msgToProcess.toExtString());
			mwLog.error("Server", "Internal exception", e);
			return ERROR_GENERAL;
		}
		
		mwLog.error("Server", "Invalid response from server: " + msgToProcess.toExtString());
		return ERROR_SERVER_SIDE;		
	}
	
	/**
	 * Runs the Windows attrib -R command for the file on a separate ProcessCmdThread and checks
	 * its bRunning flag every 200 ms. After 2000 ms it calls stopAll on each pass until the flag
	 * clears.
	 */
	public void resetReadOnlyFlag(File newFile) {
		String sCmd = "attrib -R \"" + newFile.getAbsolutePath() + "\"";
		ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
		pcmd.start();
		long start = System.currentTimeMillis();
		while (pcmd.bRunning) {
			// Within the first 2 s the method only sleeps, so a command that finishes quickly
			// returns within about 200 ms.
			if (System.currentTimeMillis() - start < 2000) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				pcmd.stopAll();
			}
		}		
	}
	
	/**
	 * -1 until a reply has carried a numeric AllowInterval.
	 */
	public int getHasAllowInterval() {
		return hasAllowInterval;
	}
}
