/*
 * Downloads payroll files from the server into a local save directory, one file per check. Checks
 * are started either by the CheckThread that init launches or by a DO_DOWNLOAD message, and both
 * go through checkIfHaveFile. It lists the server's files, downloads the first into a temp file
 * and drops it if the body carries Error, Warning or Info lines. Otherwise it moves the file under
 * the save directory with a .tmp suffix, reports its digest back, and gives it its final name only
 * after the server answers OK. Every request is a form POST built by getConnection from
 * credentials stored in devInfo.
 */
package zeyt.mw.terms.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.util.Encoder;

/*	download payroll files from the server to a local directory
 * 
 */
public class PayrollFile implements MWDevice
{
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Null until init runs; stopRunning uses it to end polling.
	 */
	protected CheckThread checkThread = null;
	
	//init
	public boolean init( MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) 
	{
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		
		checkThread = new CheckThread();
		checkThread.start();
		
		return true;
	}
	
	/**
	 * getDevInfo
	 */
	public MWDeviceInfo getDevInfo() {
		return this.devInfo;
	}
	
	
	/**
	 * Main method for receiving external messages. Here we process
	 * all custom messages and what we need from a Base MW message. 
	 */
	public Object sendMessage(String messageType, String data)
	{
		// Always null; the outcome of a download only reaches the log.
		Object objToRet = null;
		
		log("Payroll Download Message: " + messageType);
		//Specific message processing
		try
		{
			//Initiate Download action here
			if ("DO_DOWNLOAD".equals(messageType)) checkIfHaveFile();
			
			log("Payroll Download Message SENT: " + messageType);
		}
		catch(Exception e)
		{
			error("Could not send message: " + messageType, e);
		}
		
		return objToRet;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	protected URLConnection getConnection(Map<String, String> extraParams) throws IOException
	{
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		
		// The same endpoint serves listing, downloading and confirming; the Action parameter
		// selects which.
		String url = wac.getServerURL() + "/ta/export/PayrollFile.jsp";
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();
		// The header is added only when a proxy port above zero and a non-blank proxy server are
		// configured. Its value is the HTTP Basic form, Base64 of "user:password".
		if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer()))
		{
			String encoded = new String( Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}
		
		// Must precede getOutputStream so the connection accepts a request body.
		uConn.setDoOutput(true);
		
		uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		PrintWriter out = new PrintWriter(uConn.getOutputStream());
		
		// These keys are "PAYROLLDOWNLOAD" plus the suffixes the settings dialog writes, so both
		// must change together.
		out.print("Company_Name=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_COMP_SHORT_NAME", "")));
		out.print("&Company_Password=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_DOWNLOAD_PWD", "")));
		out.print("&ExportFormat_Name=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_NAME", "")));
		out.print("&ExportFormat_Password=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "")));
		out.print("&Version=" + HandPunchMW.VERSION);
		if (extraParams != null)
		{
			// Names are written raw and only values are encoded, so names must already be
			// URL-safe. For example, Action/ListFiles becomes "&Action=ListFiles". HashMap order
			// is unspecified.
			Iterator itr = extraParams.keySet().iterator();
			while(itr.hasNext())
			{
				String prm = (String) itr.next();
				String val = extraParams.get(prm);
				
				out.print("&" + prm + "=" + Encoder.URL.encode(val));
			}
		}
		out.flush();
		// Closing sends the body; callers then read the reply with getInputStream.
		out.close();
		
		return uConn;
	}
	
	/**
	 * Name and digest of a file listed by the server
	 */
	protected class FileInfo
	{
		/**
		 * name is also the relative path the file is saved under; digest is the second field of
		 * the list line.
		 */
		String name;
		String digest;
	}
	
	/**
	 * Resolve a file name under the save directory; the result must stay inside it
	 */
	private File getSaveDirectoryFile(String name) throws IOException
	{
		String saveDir = devInfo.getValue("PAYROLLDOWNLOAD_SAVE_DIRECTORY", "");
		// Both sides are compared as canonical paths. Adding the separator stops "/data/pay" from
		// accepting "/data/payroll/x". Likewise a name of "../x" resolves to "/data/x", fails the
		// prefix test and throws.
		String basePath = new File(saveDir, "").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		
		File f = new File(saveDir, name);
		if (!f.getCanonicalPath().startsWith(basePath))
			throw new IOException("File name outside save directory: " + name);
		
		return f;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<FileInfo> getRemoteFiles()
	{
		// Any failure still returns the list built so far, often empty, so checkIfHaveFile treats
		// it as nothing to download.
		List<FileInfo> ret = new ArrayList<FileInfo>();
		
		try
		{
			debug("Loading Files List");
			
			Map<String, String> extraParams = new HashMap<String, String>();
			extraParams.put("Action", "ListFiles");
			
			URLConnection uConn = getConnection(extraParams);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream())); 
			String inputLine = null;
			while ((inputLine = reader.readLine()) != null)
			{
				// Only lines that split into exactly two fields, name then digest, are kept; any
				// other line is logged as an error and skipped.
				String s[] = MWUtils.splitString(inputLine, ",");
				if (s.length == 2)
				{
					FileInfo fi = new FileInfo();
					fi.name = s[0];
					fi.digest = s[1];
					
					ret.add(fi);
				}
				else error(inputLine);
			}
		}
		catch(IOException e)
		{
			error("Communication error with server", e);
		}
		catch(Exception e)
		{
			error("Internal exception", e);
		}
		
		return ret;
	}
	
	/**
	 * Main Download Method - called from the check thread and on DO_DOWNLOAD.
	 * Get the list of files and download the first one. If the file contains 
	 * informative messages, log them and exit. 
	 * If the server confirms the download, rename the temporary file to its final name.
	 * 
	 * @return true if a file was downloaded
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected boolean checkIfHaveFile() throws Exception
	{
		try
		{
			List<FileInfo> remoteFiles = getRemoteFiles();
			
			if (remoteFiles.size() == 0)
			{
				debug("No Files To Download");
				
				return false;
			}
			
			// One file per call; the check thread's short 15-second wait picks up the rest.
			FileInfo fi = remoteFiles.get(0);
			
			debug("Downloading File: " + fi.name);
			
			Map<String, String> extraParams = new HashMap<String, String>();
			extraParams.put("Action", "Download");
			extraParams.put("FileName", fi.name);
			
			URLConnection uConn = getConnection(extraParams);
			InputStream in = uConn.getInputStream();
			
			// Goes to the system temp directory first, so a failed or message-only reply never
			// touches the save directory.
			File f = File.createTempFile("TmpDownload" + System.currentTimeMillis(), ".tmp");
			
			int numMoved = MWUtils.move(in, new FileOutputStream(f), 1024);
			in.close();
			
			debug("Downloaded " + numMoved + " bytes.");
			
			// Server-side problems arrive as text in the body instead of file content; such a file
			// is deleted and never confirmed.
			boolean bHasAny = processWarningErrorInfo(f);
			if (bHasAny)
			{
				f.delete();
				return false;
			}
			
			// The .tmp suffix keeps the final name free until the server confirms.
			File finalDestFile = getSaveDirectoryFile(fi.name + ".tmp");
			// Creates the save directory if it does not exist yet.
			finalDestFile.getParentFile().mkdirs();
			
			MWUtils.moveFile(f, finalDestFile);
			f.delete();
			
			
			//Mark the file as downloaded
			String digest = MWUtils.digest(finalDestFile);
			debug("File Digest (" + fi.name + ")=" + digest);
			
			extraParams = new HashMap<String, String>();
			// The digest is taken over the saved copy, so the server sees what actually reached
			// disk.
			extraParams.put("Digest", digest);
			extraParams.put("Action", "MarkAsDownloaded");
			extraParams.put("FileName", fi.name);
			
			uConn = getConnection(extraParams);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream())); 
			String inputLine = null;
			boolean bOK = false;
			
			// Stops at the first line equal to "OK" and logs the others as debug. Without an OK
			// the file keeps its .tmp name and an error is logged.
			while ((inputLine = reader.readLine()) != null)
			{
				if (MWUtils.equals("OK", inputLine))
				{
					bOK = true;
					break;
				}
				else debug(inputLine); 
			}
			
			if (bOK)
			{
				File finalDestFile2 = getSaveDirectoryFile(fi.name);
				MWUtils.moveFile(finalDestFile, finalDestFile2);
				finalDestFile.delete();
				
				debug("File Downloaded:" + fi.name + ": " + digest);
				
				// The list cannot be empty here, so a confirmed download returns true. The thread
				// then rechecks after 15 seconds instead of the full interval.
				if (remoteFiles.size() > 0) return true;
				return false;
			}
			else error("Could not download file.");
		}
		catch(IOException e)
		{
			error("Communication error with server", e);
		}
		catch(Exception e)
		{
			error("Internal exception", e);
		}

		// Reached after every failure path, including caught exceptions, so callers see only true
		// or false.
		return false;
	}
	
	
	/**
	 * If info was processed - return true
	 * @throws IOException 
	 */	
	protected boolean processWarningErrorInfo(File f) throws IOException
	{
		// Scans every line. The substring offsets strip the prefixes: 7 for "Error: ", 9 for
		// "Warning: ", 6 for "Info: ". Warnings are logged as errors.
		BufferedReader reader = new BufferedReader(new FileReader(f));
		String inputLine = null;
		boolean bHasInfo = false;
		
		while ((inputLine = reader.readLine()) != null)
		{
			if (inputLine.startsWith("Error: ")) 
        	{
        		error(inputLine.substring(7));
        		
        		bHasInfo = true;
        	}
        	else if (inputLine.startsWith("Warning: "))
        	{
        		error(inputLine.substring(9));
        		
        		bHasInfo = true;
        	}
        	else if (inputLine.startsWith("Info: "))
        	{
        		debug(inputLine.substring(6));
        		
        		bHasInfo = true;
        	}
        }
		
		reader.close();
		
		return bHasInfo;
	}
	
	//background thread that periodically checks for files to download
	protected class CheckThread extends Thread
	{
		private final Object SLEEP_LOCK = new Object();
		/**
		 * Must match the prefix the settings dialog uses for its keys.
		 */
		private final String prefix = "PAYROLLDOWNLOAD";
		
		/**
		 * Cleared by stopRunning; both loops test it together with the interrupt status on each
		 * pass.
		 */
		protected boolean bRunning = true;
		
		// this lets the object know we should stop
		public void stopRunning() {
			this.bRunning = false;
		}
		
		//	thread's run method
		public void run()
		{
			// Read once at thread start, so a changed scheduler type takes effect only with a new
			// thread; "OLD" selects the fixed-minute loop.
			String schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
			
			if ("OLD".equals(schedulerType)) {
				runIntervalMinutes();
				return;
			}
			
			runScheduler();
		}
		
		/**
		 * The interval is configured in minutes, default 5, which gives 5 * 60 * 1000 = 300000 ms
		 * between checks.
		 */
		private void runIntervalMinutes() {
			//interval in minutes
			long interval = devInfo.getValue(prefix + "_CHECK_INTERVAL", 5 ) * 60L * 1000L; 
			
			boolean bHasMoreFiles = false;
			
			while( this.bRunning && ! isInterrupted()) 
			{
				try
				{	
					try
					{
						//it does all the works here
						bHasMoreFiles = checkIfHaveFile();
					}
					catch(Exception e)
					{
						error("", e);
					}
				}
				finally
				{
					// An interrupt during either sleep throws InterruptedException and breaks out
					// of the loop.
					try
					{
						// After a confirmed download, wait only 15 seconds so the remaining files
						// follow quickly.
						if (! bHasMoreFiles)
						{
							synchronized(SLEEP_LOCK)
							{
								sleep(interval);
							}
						}
						else
						{
							synchronized(SLEEP_LOCK)
							{
								sleep(15 * 1000);
							}
						}
					}
					catch(InterruptedException ie){ break; } //another thread has called interrupt() on, meaning we should exit
				}
			}
		}
		
		private void runScheduler() 
		{
			// Interval schedules are polled every 10 minutes and SPECIFIC ones every minute, so a
			// set time is not missed by more than a minute.
			long interval = 10 * 60 * 1000; //10 min
			long oneMinInterval = 1 * 60 * 1000; //1 min
			
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
			// The last run is stored in preferences per device id, so the schedule carries over
			// restarts.
			long lastRun = mwPrefs.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0L);
			
			if (isSpecTime) interval = oneMinInterval;
			
			boolean bHasMoreFiles = false;
			while(this.bRunning && ! isInterrupted())
			{
				if (!this.bRunning || isInterrupted())
				{
					continue;
				}
				
				try
				{
					try
					{
						// Form_Scheduler_Upload.checkSchedule decides from lastRun and the
						// schedule settings whether a run is due.
						boolean bDoExport = Form_Scheduler_Upload.checkSchedule(devInfo, prefix, lastRun, isSpecTime);
						
						if (bDoExport)
						{
							//Do Check, Download here
							bHasMoreFiles = checkIfHaveFile();
							// lastRun is stored only when a check ends without a confirmed
							// download, so a chain of downloads counts as one run.
							if (! bHasMoreFiles)
							{
								lastRun = new Date().getTime();
								mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
							}
						}
					}
					catch(Exception e)
					{
						error("", e);
					}
				}
				finally
				{
					try
					{
						if (! bHasMoreFiles)
						{
							synchronized(SLEEP_LOCK)
							{
								sleep(interval);
							}
						}
						else
						{
							synchronized(SLEEP_LOCK)
							{
								sleep(15 * 1000);
							}
						}
					}
					catch(InterruptedException ie) { break; } //another thread has called interrupt() on, meaning we should exit
				}
			}
		}
	}
	
	public void debug(String msg)
	{
		// Logs only when HandPunchMW is in debug mode.
		if (this.hpMW.isDebug()) this.log(msg);
	}
	
	public void log(String msg)
	{
		// Each entry is tagged with "PayrollDown-" plus the device name, so several configured
		// devices stay apart in the log.
		this.mwLog.log("PayrollDown-" + this.devInfo.getName(), msg);
	}
	
	public void error(String msg)
	{
		this.mwLog.error("PayrollDown-" + this.devInfo.getName(), msg);
	}
	
	public void error(String msg, Exception e)
	{
		this.mwLog.error("PayrollDown-" + this.devInfo.getName(), msg, e);
	}


	
	/**
	 * correctly stops this Task Thread
	 */
	public void stopRunning()
	{
		//try to stop the CheckThread this way
		if (this.checkThread != null) 
		{
			this.checkThread.stopRunning();
			// The interrupt cuts a sleep short. If the thread is busy downloading, the cleared
			// flag or the pending interrupt ends the loop afterwards.
			this.checkThread.interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
	}
	
}
