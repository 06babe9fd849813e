/*
 * Runs a report on the web service over SOAP and delivers the returned report text to a local
 * directory, an FTP server or an SFTP server. init stores the settings and starts CheckThread,
 * which calls runReportSOAP on a timed loop; sendMessage with "DO_DOWNLOAD" runs the same path at
 * once on the caller's thread. runReportSOAP builds the request, saves the response to a temp
 * file, has parseSOAPResponse stream the report text through SaxReportParser into a second temp
 * file, then hands that file to saveToFinalLocation. Failures at each step are logged and end the
 * run with false.
 */
package zeyt.mw.terms.download;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.datasource.DataSource;
import zeyt.datasource.FileDataSource;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.net.NetUtils;
import zeyt.net.SOAPUtils;
import zeyt.net.SftpUtils;

public class ExportReport implements MWDevice {
	
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected boolean runAgain = false;
	protected CheckThread checkThread = null;
	
	protected String messageFullName = "Export Report";
	/**
	 * Start of every settings and preference key read here, joined with an underscore, so the
	 * default gives keys such as EXPORTREPORT_REPORT_ID.
	 */
	protected String prefix;
	protected String logPrefix = "ExportReport";
	protected String threadName = "ExportReport";
	
	public ExportReport() {
		this.prefix = "EXPORTREPORT";
	}
	
	/**
	 * init must run before any other method, since logging and every settings lookup go through
	 * devInfo; it also starts the background thread, so the first scheduled check can begin before
	 * init returns.
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		
		this.checkThread = new CheckThread();
		this.checkThread.setName("CheckThread-" + this.threadName + ": " + this.devInfo.getId());
		this.checkThread.start();
		
		return true;
		}
	
	@Override
	public MWDeviceInfo getDevInfo() {
		return this.devInfo;
		}
	
	/**
	 * Only "DO_DOWNLOAD" does any work; other types are just logged. The report runs synchronously
	 * on the calling thread, exceptions are logged, and the return value is always null.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		this.log(this.messageFullName + " Message received: " + messageType);
		try {
			if ("DO_DOWNLOAD".equals(messageType)) {
				
				this.runReportSOAP();
				
				}
			this.log(this.messageFullName + " Message SENT: " + messageType);
			}
		catch (Exception e) {
			this.error("Could not send message: " + messageType, e);
			}
		return objToRet;
		}
	
	// Escapes XML special characters so values cannot alter the request structure
	private static String escapeXml(String value) {
		if (value == null) return null;
		// The ampersand must be replaced first; otherwise the entities added by the later
		// replacements would be escaped again, e.g. "<" would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}
	
	/**
	 * Reads report id, login, password and output format (default CSV) from the settings and
	 * escapes each one, so a password such as a<b is sent as a&lt;b and stays text inside its
	 * element.
	 */
	protected String constructSOAPReq() {
		
		String reportID = this.devInfo.getValue(this.prefix + "_REPORT_ID", "");
		String username = this.devInfo.getValue(this.prefix + "_USER_LOGIN", "");
		String password = this.devInfo.getValue(this.prefix + "_USER_PASSWORD", "");
		String outputFormat = this.devInfo.getValue(this.prefix + "_OUTPUT_FORMAT", "CSV");
		
		
		StringBuilder sb = new StringBuilder(2000);
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
		sb.append("  <soapenv:Header>\n");
		sb.append("    <Username>" + escapeXml(username) + "</Username>\n"); 
		sb.append("    <Password>" + escapeXml(password) + "</Password>\n"); 
		sb.append("  </soapenv:Header>\n");
		sb.append("  <soapenv:Body>\n");
		sb.append("    <ta:runReport_BySettingId>\n");
		sb.append("      <ta:version>1</ta:version>\n");
		sb.append("      <ta:settingId>" + escapeXml(reportID) + "</ta:settingId>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:outputType>" + escapeXml(outputFormat) + "</ta:outputType>\n");
		sb.append("    </ta:runReport_BySettingId>\n");
		sb.append("  </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>\n");
		
		String s = sb.toString();
		
		return s;
		
	}
	
	/**
	 * SAX handler that streams the text of the reportData element straight into a temp file, so
	 * the report is not held in memory. Once an errorMessage element starts, the temp file is
	 * deleted, getOutputFile returns null from then on, and the message text is collected and
	 * logged at its end tag. Only the errorMessage start pushes a builder, so the stack holds at
	 * most one.
	 */
	class SaxReportParser extends DefaultHandler {
		
		private final Stack<StringBuilder> stack = new Stack<>();
		private boolean isFileReady;
		private boolean isError;
		private File parsedOutput;
		private final BufferedWriter bw;
		private final ExportReport task;
		
		public SaxReportParser(ExportReport task) throws IOException {
			// The temp file name starts with the configured save name (default "report") and ends
			// in .tmp; File.createTempFile throws IllegalArgumentException if that name is shorter
			// than three characters.
			this.parsedOutput = File.createTempFile(devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", "report"), ".tmp");
			this.bw = new BufferedWriter(new FileWriter(this.parsedOutput));
			this.task = task;
			this.isFileReady = false;
			this.isError = false;
			}
		
		@Override
		public void setDocumentLocator(Locator rhs) {
			}
		
		public File getOutputFile() {
			return this.parsedOutput;
			}
		
		/**
		 * Any start tag clears isFileReady, so only text directly inside reportData before its
		 * first child element is written. Once isError is set, later start tags are ignored, so
		 * the writer is closed and the file deleted only once.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attribs) {
			if (!this.isError) {
				this.isFileReady = false;
				if (localName.equals("errorMessage")) {
					this.stack.push(new StringBuilder());
					this.isError = true;
					try {
						this.bw.close();
						}
					catch (IOException e) {
						task.debug(e.getMessage());
						}
					this.parsedOutput.delete();
					this.parsedOutput = null;
					}
				else if (localName.equals("reportData")) {
					this.isFileReady = true;
					}
				}
			}
		
		/**
		 * The error builder is popped and pushed back for every end tag other than reportData and
		 * errorMessage, so elements nested inside errorMessage keep adding to the same builder.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			this.isFileReady = false;
			StringBuilder tmp = null;
			if (!this.stack.isEmpty()) {
				tmp = this.stack.pop();
				}
			if (localName.equals("reportData")) {
				try {
					this.bw.close();
					}
				catch (IOException e) {
					task.debug(e.getMessage());
					}
				}
			else if (localName.equals("errorMessage")) {
				String errorMessage = null;
				if (tmp != null) {
					errorMessage = tmp.toString();
					}
				this.task.error(errorMessage);
				}
			else if (tmp != null) {
				this.stack.push(tmp);
				}
			}
			
		@Override
		public void characters(char[] data, int start, int length) {
			if (this.isFileReady) {
				try {
					// Widens the range backwards over carriage returns just before start in the
					// parser's buffer so they are written too: for buffer "x\r\ry" with start 3
					// and length 1, crAmount is 2, start becomes 1, length 3, and "\r\ry" is
					// written.
					int crAmount = getAmountOfPrevCR(data, start);
					start -= crAmount;
					length += crAmount;
					this.bw.write(data, start, length);
					}
				catch (IOException e) {
					task.debug(e.getMessage());
					}
				}
			else if (this.isError && !this.stack.isEmpty()) {
				this.stack.peek().append(data, start, length);
				}
			}
		
		// Counts the carriage returns directly preceding start in the buffer
		private int getAmountOfPrevCR(char[] data, int start) {
			// Walks left until index 0 or the first non-CR character; start 0 gives 0.
			int iterator = start;
			for (; (iterator >= 1); iterator--) {
				if (data[iterator - 1] != '\r') break;
				}
			return (start - iterator);
			}
		
		}
	
	/**
	 * Returns the extracted report file, or null when reading or parsing fails or the response
	 * held an errorMessage; in those cases the temp file is deleted in finally. A response with
	 * neither reportData nor errorMessage yields an existing empty file.
	 */
	protected File parseSOAPResponse(File soapOutput) {
		File objToRet = null;
		FileInputStream in = null;
		SaxReportParser saxUms = null;
		try {
			in = new FileInputStream(soapOutput);
			InputSource src = new InputSource(in);
			saxUms = new SaxReportParser(this);
			XMLReader rdr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// DOCTYPE declarations are rejected, so a response carrying one ends in a SAXException
			// and null.
			rdr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			rdr.setContentHandler(saxUms);
			rdr.parse(src);
			objToRet = saxUms.getOutputFile();
			}
		catch (IOException e) {
			this.error("", e);
			}
		catch (SAXException e) {
			this.error("", e);
			}
		finally {
			if (in != null) {
				try {
					in.close();
					}
				catch (IOException e) {
					this.debug(e.getMessage());
					}
				}
			if (saxUms != null) {
				try {
					// Closing the writer again has no effect if it is already closed, and it
					// flushes the file when parsing stopped before the reportData end tag.
					saxUms.bw.close();
					}
				catch (IOException e) {
					this.debug(e.getMessage());
					}
				if (objToRet == null && saxUms.getOutputFile() != null) {
					saxUms.getOutputFile().delete();
					}
				}
			}
		return objToRet;
		}
	
	/**
	 * The target comes from _FILE_LOCATION: LOCAL, also used when the setting is absent, FTP or
	 * SFTP; any other value returns false with nothing logged.
	 */
	protected boolean saveToFinalLocation(File reportOutput) {
		boolean success = false; 
		boolean isLocal = "LOCAL".equals(this.devInfo.getValue(this.prefix + "_FILE_LOCATION", "LOCAL"));
		
		// Defaults to the temp file's own name, such as report123.tmp, when no save name is set.
		String outputFileName = this.devInfo.getValue(this.prefix + "_OUTPUT_SAVE_NAME", reportOutput.getName());
		if (isLocal) {
			try {
				File finalDestFile = new File(this.devInfo.getValue(this.prefix + "_SAVE_DIRECTORY", ""), outputFileName);
				// Creates any missing save directories before the move.
				finalDestFile.getParentFile().mkdirs();
				MWUtils.moveFile(reportOutput, finalDestFile);
				reportOutput.delete();
				this.log("Report saved to: " + finalDestFile.getAbsolutePath());
				
				success = true;
				}
			catch (IOException e) {
				this.error("Error moving file to final location", e);
				success = false;
				}
			}
		else {
			boolean isFTP = "FTP".equals(this.devInfo.getValue(this.prefix + "_FILE_LOCATION", "FTP"));
			if (isFTP) { 
				String ip = this.devInfo.getValue(this.prefix + "_FTP_SERVER", "");
				String user = this.devInfo.getValue(this.prefix + "_FTP_USER", "");
				String password = this.devInfo.getValue(this.prefix + "_FTP_PASSWORD", "");
				// FTP uses the save name with an empty default, whereas local and SFTP delivery
				// fall back to the temp file's name.
				String ftpFile = this.devInfo.getValue(this.prefix + "_OUTPUT_SAVE_NAME", "");
				String ftpDir = this.devInfo.getValue(this.prefix + "_FTP_DIRECTORY", "");
				int ftpPort = this.devInfo.getValue(this.prefix + "_FTP_PORT", 21);
				// The timeout is set in seconds: 30 gives 30000 ms, and the default 0 is passed on
				// as 0.
				int timeoutMS = this.devInfo.getValue(this.prefix + "_FTP_TIMEOUT", 0) * 1000; // convert from sec to ms
				
				success = NetUtils.storeFtpFile(this.mwLog,this.devInfo.getName(), ip, ftpPort, user, password, ftpDir, ftpFile, reportOutput, timeoutMS, false, false);
				if (success) {
					this.log("Report uploaded to ftp server: " + ip);
					if (ftpDir.equals("")) {
						this.log("Report saved as: " + ftpFile);
						} 
					else {
						this.log("Report saved as: " + ftpDir + "/" + ftpFile);
						}
					} 
				else {
					this.error("Error uploading to FTP server");
					}
				} 
			else {
				boolean isSFTP = "SFTP".equals(this.devInfo.getValue(this.prefix + "_FILE_LOCATION", "SFTP"));
				if (isSFTP) { 
					String sftpUrl = this.devInfo.getValue(this.prefix + "_SFTP_SERVER", "");
					String sftpPort = this.devInfo.getValue(this.prefix + "_SFTP_PORT", "");
					String sftpUser = this.devInfo.getValue(this.prefix + "_SFTP_USER", "");
					String sftpPassword = this.devInfo.getValue(this.prefix + "_SFTP_PASSWORD", "");
					String sftpDirectory = this.devInfo.getValue(this.prefix + "_SFTP_DIRECTORY", "");
					String sftpPublicKeyFileName = this.devInfo.getValue(this.prefix + "_SFTP_PUBLIC_KEY_FILE_NAME", "");
					String sftpPassPhrase = this.devInfo.getValue(this.prefix + "_SFTP_PASSPHRASE", "");	

					DataSource[] dataSources = {new FileDataSource(reportOutput, outputFileName)};
					
					// With a password and an existing key file both are sent; with a password
					// only, password login; with a blank password, only the key file; with
					// neither, nothing is uploaded and success stays false. MWUtils.parseInt gets
					// 22 as the port default.
					try {
						if (MWUtils.isBlank(sftpPassword) == false) {
							File sshPublicKeyFile = new File(sftpPublicKeyFileName);
							if (sshPublicKeyFile.exists()) {
								success = SftpUtils.storeSftpFiles(this.mwLog, this.devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, dataSources);
								}
							else {
								success = SftpUtils.storeSftpFiles(this.mwLog, this.devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sftpDirectory, dataSources);
								}
							} 
						else {
							File sshPublicKeyFile = new File(sftpPublicKeyFileName);
							if (sshPublicKeyFile.exists()) {
								success = SftpUtils.storeSftpFiles(this.mwLog, this.devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, dataSources);
								}
							}
						}
					catch (IOException e) {
						this.error("Error connecting to SFTP server", e);
						success = false;
						}
						
					if (success) {
						this.log("Report uploaded to SFTP server: " + sftpUrl);
						if (sftpDirectory.equals("")) {
							this.log("Report saved as: " + outputFileName);
							} 
						else {
							this.log("Report saved as: " + sftpDirectory + "/" + outputFileName);
							}
						} 
					else {
						this.error("Error uploading to SFTP server");
						}
					}
				}
			}
		return success;
		}
	
	/**
	 * Returns true only when the report was parsed and delivered; failures opening the connection,
	 * sending, receiving or an empty response are logged and return false early. With _COMP_ID 123
	 * the request goes to the server URL followed by /ta/123.soap.
	 */
	protected boolean runReportSOAP() throws Exception {
		String request = constructSOAPReq();
		WebAppsConnection wac = this.hpMW.getWebAppsConnection();
		String url = wac.getServerURL() + "/ta/" + this.devInfo.getValue(this.prefix + "_COMP_ID", "") + ".soap";
		
		URLConnection conn;
		try {
			conn = SOAPUtils.getConnection(url, this.mwPrefs);
			}
		catch (IOException e) {
			this.error("Error Opening Connection", e);
			return false;
			}
		try {
			SOAPUtils.sendSOAPReq(conn, request);
			}
		catch (IOException e) {
			this.error("Error Sending SOAP Request", e);
			return false;
			}
		
		File soapOutputTemp;
		try {
			soapOutputTemp = SOAPUtils.getSOAPResponse(conn);
			if (soapOutputTemp == null) {
				this.error("Empty Response Received, Check Login Information");
				return false;
				}
			}
		catch (IOException e) {
			this.error("Error Receiving SOAP Response", e);
			return false;
			}
		
		// The display name is read under _REPORT_ plus the value of _REPORT_SEL; selection 2 reads
		// EXPORTREPORT_REPORT_2.
		this.log("Report Run: " + this.devInfo.getValue(this.prefix + "_REPORT_" + this.devInfo.getValue(this.prefix + "_REPORT_SEL", ""), ""));
		
		File reportOutput = this.parseSOAPResponse(soapOutputTemp);
		// The temp files are deleted whether or not the report is delivered.
		soapOutputTemp.delete();
		if (reportOutput == null) return false;
		
		boolean saved = this.saveToFinalLocation(reportOutput);
		// The parsed file is deleted whether or not delivery succeeded.
		reportOutput.delete();
		
		return saved;
		}
	
	/**
	 * Background loop deciding when the report runs; the mode is read once from _SCHEDULER_TYPE
	 * when the thread starts, so a change takes effect only in a new CheckThread.
	 */
	protected class CheckThread extends Thread {
		private final Object SLEEP_LOCK = new Object();
		
		/**
		 * Checked before each pass; the outer stopRunning also interrupts the thread so a sleep in
		 * progress ends at once.
		 */
		protected boolean bRunning = true;
		
		public void stopRunning() {
			this.bRunning = false;
			}
		
		@Override
		public void run() {
			String schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
			if ("OLD".equals(schedulerType)) {
				this.runIntervalMinutes();
				}
			else {
				this.runScheduler();
				}
			}
		
		private void runIntervalMinutes() {
			// _CHECK_INTERVAL is in minutes: the default 5 gives 300000 ms between runs, and the
			// first run happens as soon as the thread starts.
			long interval = (devInfo.getValue(prefix + "_CHECK_INTERVAL", 5) * 60L * 1000L);
			
			while (bRunning && !this.isInterrupted()) {
				try {
					if (runReportSOAP()) {
						long lastRun = (new Date()).getTime();
						// Stored only after a successful run, under a key built from the prefix
						// and device id; runScheduler reads the same key.
						mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
						}
					}
				catch (Exception e) {
					error("", e);
					}
				finally {
					try {
						synchronized (SLEEP_LOCK) {
							this.sleep(interval);
							}
						}
					catch (InterruptedException e) {
						// An interrupt during the sleep ends the thread.
						return;
						}
					}
				}
			}
		
		private void runScheduler() {
			// Checks every 10 minutes (600000 ms) for interval schedules and every minute (60000
			// ms) when the type is SPECIFIC.
			final long checkInterval = (1 * 10L * 60L * 1000L);
			final long MIN_INT = (1 * 60L * 1000L);
			
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
			// Loaded once from preferences, then kept in memory and updated after each successful
			// run.
			long lastRun = mwPrefs.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0L);
			
			long interval = checkInterval;
			if (isSpecTime) {
				interval = MIN_INT;
				}
			
			do {
				if (!bRunning || this.isInterrupted()) {
					break;
					}
				try {
					// checkSchedule decides from the last successful run time; a failed run leaves
					// lastRun unchanged.
					if (Form_Scheduler_Upload.checkSchedule(devInfo, prefix, lastRun, isSpecTime)) {
						if (runReportSOAP()) {
							lastRun = (new Date()).getTime();
							mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
							}
						}
					}
				catch (Exception e) {
					error("", e);
					}
				finally {
					try {
						synchronized (SLEEP_LOCK) {
							this.sleep(interval);
							}
						}
					catch (InterruptedException e) {
						return;
						}
					}
				}
			while (bRunning && !this.isInterrupted());
			}
		
		}
		
	/**
	 * Logs only when the middleware is in debug mode.
	 */
	public void debug(String msg) {
		if (this.hpMW.isDebug()) {
			this.log(msg);
			}
		}
	
	public void log(String msg) {
		mwLog.log(logPrefix + "-" + this.devInfo.getName(), msg);
		}
	
	public void error(String msg) {
		mwLog.error(logPrefix + "-" + this.devInfo.getName(), msg);
		}
	
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + this.devInfo.getName(), msg, e);
		}
		
	@Override
	public void stopRunning() {
		if (this.checkThread != null) {
			this.checkThread.stopRunning();
			this.checkThread.interrupt();
			}
		}
	
	}
