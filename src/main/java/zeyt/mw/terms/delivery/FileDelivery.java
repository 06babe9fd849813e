package zeyt.mw.terms.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zeyt.datasource.DataSource;
import zeyt.datasource.ZipEntryDataSource;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.net.NetUtils;
import zeyt.net.SftpUtils;
import zeyt.util.StringUtils;

public class FileDelivery extends Delivery_Base {
	// for counting number of instances.
	protected static int instance = 0;
	/**
	 * Joins the class and instance identity hashes so log lines from different instances can be
	 * told apart; it is used only to build logPrefix.
	 */
	private final String myDebugId;
	/**
	 * Prefix for every devInfo and mwPreferences key this class reads or writes; the settings GUI
	 * passes the same string.
	 */
	private final String prefix;

	private final String logPrefix;
	
	public FileDelivery() {
		// The counter increment and the identity-based ids are built under the class lock, so
		// concurrent constructions don't lose counts.
		synchronized (FileDelivery.class) {
			instance++;
			myDebugId = System.identityHashCode(FileDelivery.class) + "," + System.identityHashCode(this);
			logPrefix = "Dlvr(" + myDebugId + ")-";
		}
		prefix = "FILE_DELIVERY";
	}

	public static void main(String[] args) throws Exception {
	}

	@Override
	protected String getJobFile() {
		return "/ta/export/MWFilesToDeliver.jsp";
	}

	@Override
	protected Object _sendMessage(String messageType, String data) {
		Object objToRet = null;

		return objToRet;
	}

	@Override
	protected boolean processDelivery(File file, FileInfo fi) {
		try {			
			debug("Delivering ZIP: " + file.getAbsolutePath() + ", Exists=" + file.exists() + ", CanRead=" + file.canRead());
			
			ZipFile zipFile = new ZipFile(file);
			boolean bOK;
			// The data sources built below hold zipFile, so saving must finish inside this try,
			// before the finally closes the archive.
			try {

				DataSource[] filesToDeliver = getFilesToDeliver(zipFile);

				bOK = saveToFinalLocation(filesToDeliver);
			} finally {
			
				zipFile.close();
			}
			
			debug("Delivery Done");
			
			return bOK;
		}
		catch (Exception e) {
			// Any exception, such as an unreadable archive, is logged and reported as false rather
			// than thrown to the caller.
			error("Could Not Deliver", e);
		}
		return false;
	}

	/**
	 * Returns data sources over the archive's entries, which can be read only while the ZipFile
	 * stays open.
	 */
	private DataSource[] getFilesToDeliver(ZipFile zf) throws IOException {
		List<DataSource> filesToDeliver = new ArrayList<DataSource>();
		Properties props = new Properties();
		debug("Loading Meta.txt");
		// Meta.txt is read as Java properties.
		props.load(zf.getInputStream(zf.getEntry("Meta.txt")));
		debug("Meta.txt Loaded");
		// A NumFiles of 0 or less yields an empty array (0 is the fallback passed in), so nothing
		// is delivered, and a local save then reports success.
		int numFiles = MWUtils.parseInt(props.getProperty("NumFiles"), 0);
		if (numFiles > 0) {
			// skip the document and page text files and the meta file, deliver everything else
			Enumeration<? extends ZipEntry> enm = zf.entries();
			while (enm.hasMoreElements()) {
				ZipEntry ze = enm.nextElement();
				String name = ze.getName();
				// Names are matched by exact prefix and suffix, case-sensitively: Document1.txt
				// and Page3.txt are skipped, while Report.txt or document1.txt would be delivered.
				if ((name.startsWith("Document") && name.endsWith(".txt"))
						||
						(name.startsWith("Page") && name.endsWith(".txt")) || name.equals("Meta.txt")) {
					continue;
				}
				DataSource ftd = new ZipEntryDataSource(zf, ze);
				filesToDeliver.add(ftd);
			}
		}
		DataSource[] ret = filesToDeliver.toArray(new DataSource[filesToDeliver.size()]);
		return ret;
	}

	private boolean saveToFinalLocation(DataSource[] filesToDeliver) {
		// The location is compared exactly; any value other than FTP or SFTP, including the LOCAL
		// default, saves to the local directory.
		boolean bFTP = "FTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL"));
		boolean bSFTP = "SFTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL"));
		if (bFTP) {
			return saveFilesToFTP(filesToDeliver);
		}
		else if (bSFTP) {
			return saveFilesToSFTP(filesToDeliver);
		}
		else {
			return saveFilesToLocal(filesToDeliver);
		}
	}
	
	private boolean saveFilesToLocal(DataSource[] filesToDeliver) {
		String localDir = devInfo.getValue(prefix + "_SAVE_DIRECTORY", "");
		boolean success = true;
		// A failed file doesn't stop the loop, so every entry is attempted and the result is false
		// if any one failed; an empty array gives true.
		for (int i = 0; i < filesToDeliver.length; i++) {
			DataSource ftd = filesToDeliver[i];
			if (!saveFileToLocal(localDir, ftd)) {
				success = false;
			}
		}
		return success;
	}
	
	private boolean saveFileToLocal(String localDir, DataSource ftd) {
		String filename = ftd.getName();
	    String absolutePath = null;
	    InputStream inputStream = null;
	    OutputStream outputStream = null;
	    try {
	    	File finalDestFile = new File(localDir , filename);
	    	// Entry names come from the ZIP and may contain path segments, so names that resolve
	    	// outside localDir are refused before anything is written.
	    	if (!isInsideDirectory(new File(localDir, "."), finalDestFile)) {
	    		throw new IOException("Entry is outside of the target directory: " + filename);
	    	}
	        // Entry names with folders, such as reports/a.csv, need their parent directories
	        // created first.
	        finalDestFile.getParentFile().mkdirs();
	        absolutePath = finalDestFile.getAbsolutePath();
	        inputStream = ftd.getInputStream();
	        outputStream = new FileOutputStream(finalDestFile);
	        MWUtils.move(inputStream, outputStream, 1024);

	        log("File saved to: " + finalDestFile.getAbsolutePath());
	        return true;
	    }
	    catch (IOException exception) {
	    	String exceptionMessage = !StringUtils.isBlank(absolutePath) ? absolutePath : "";
	        error("Error moving file to final location "+exceptionMessage, exception);
	        return false;
	    }
	    finally {
	    	// Close failures are logged but don't change the value already returned from the try
	    	// or catch.
	    	try {
		    	if(inputStream != null){
		    		inputStream.close();
		    	}
		    	if(outputStream != null){
		    		outputStream.close();
		    	}
	    	}
	    	catch(IOException exception){
	    		String exceptionMessage = !StringUtils.isBlank(absolutePath) ? absolutePath : "";
	    		error("Error moving file to final location "+exceptionMessage, exception);
	    	}
	    }
	}
	
	/**
	 * Compares canonical paths as strings: with dir /out/. the base is /out/, so sub/a.csv
	 * resolves to /out/sub/a.csv and passes, while ../a.csv resolves to /a.csv and fails.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /out2/x from passing as inside /out.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private boolean saveFilesToFTP(DataSource[] filesToDeliver) {
		String ip = devInfo.getValue(prefix + "_FTP_SERVER", "");
		String user = devInfo.getValue(prefix + "_FTP_USER", "");
		String password = devInfo.getValue(prefix + "_FTP_PASSWORD", "");
		String ftpDir = devInfo.getValue(prefix + "_FTP_DIRECTORY", "");
		int ftpPort = devInfo.getValue(prefix + "_FTP_PORT", 21);
		// The timeout is configured in seconds: 30 becomes 30000 ms, and the default 0 stays 0.
		int timeoutMS = devInfo.getValue(prefix + "_FTP_TIMEOUT", 0) * 1000;
		boolean success = NetUtils.storeFtpFiles(mwLog, devInfo.getName(), ip, ftpPort, user, password, ftpDir, filesToDeliver, timeoutMS, false, false);
		if (success) {
			log("Files uploaded to FTP server: " + ip);
		} else {
			error("Error uploading to FTP server");
		}
		return success;
	}
	
	private boolean saveFilesToSFTP(DataSource[] filesToDeliver) {
		String sftpUrl = devInfo.getValue(prefix + "_SFTP_SERVER", "");
		String sftpPort = devInfo.getValue(prefix + "_SFTP_PORT", "");
		String sftpUser = devInfo.getValue(prefix + "_SFTP_USER", "");
		String sftpPassword = devInfo.getValue(prefix + "_SFTP_PASSWORD", "");
		String sftpDirectory = devInfo.getValue(prefix + "_SFTP_DIRECTORY", "");
		String sftpPublicKeyFileName = devInfo.getValue(prefix + "_SFTP_PUBLIC_KEY_FILE_NAME", "");
		String sftpPassPhrase = devInfo.getValue(prefix + "_SFTP_PASSPHRASE", "");
		
		boolean success = false;
		try {
			// Authentication follows what is configured: a password plus an existing key file uses
			// both, a password alone uses the password, no password with an existing key file uses
			// the key, and with neither no upload is tried and false is returned.
			if(!MWUtils.isBlank(sftpPassword)){
				File sshPublicKeyFile = new File(sftpPublicKeyFileName);
				if(sshPublicKeyFile.exists()){
					// The port string is parsed with -1 as the fallback.
					success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, -1), sftpUser
							, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, filesToDeliver);
				}
				else{
					success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, -1), sftpUser
							, sftpPassword, sftpDirectory, filesToDeliver);
				}
			}
			else {
				File sshPublicKeyFile = new File(sftpPublicKeyFileName);
				if(sshPublicKeyFile.exists()){
					success = SftpUtils.storeSftpFiles(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, -1), sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, filesToDeliver);
				}
			}
		} catch (IOException e) {
			mwLog.error("Can't store files to SFTP Server", sftpUrl, e);
			success = false;
		}
		if (success) {
			log("Files uploaded to SFTP server: " + sftpUrl);
		} else {
			error("Error uploading to SFTP server");
		}
		return success;
	}

	@Override
	protected boolean canAcceptJobs() {
		return true;
	}

	@Override
	protected String getLogPrefix() {
		return logPrefix;
	}

	@Override
	protected long getCheckInterval() {
		long interval = 0;
		// With a scheduler, a specific-time schedule is polled every minute (60000 ms) and any
		// other every ten minutes (600000 ms); without one, CHECK_INTERVAL minutes (default 5)
		// become 5*60*1000 = 300000 ms, computed in long.
		if (canUseScheduler()) {
			if (isSpecTime()) {
				interval = 60000L;
			} else {
				interval = 600000L;
			}
		} else {
			interval = devInfo.getValue(prefix + "_CHECK_INTERVAL", 5) * 60L * 1000L;
		}
		return interval;
	}

	@Override
	protected boolean canUseScheduler() {
		
		// Only the exact value OLD turns the scheduler off, and it is also the default when the
		// key is unset.
		String schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
		if(("OLD").equals(schedulerType)) {
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean checkScheduler() {
		// When the schedule says a run is due, the current time is stored under the same key
		// getLastRun reads, so the next check measures from this run.
		if (Form_Scheduler_Upload.checkSchedule(devInfo, prefix, mwPreferences.getPrefLong(
				prefix + "_" + devInfo.getId() + "_LAST_RUN", 0), isSpecTime())) {
			mwPreferences.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", new Date().getTime());
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean isSpecTime(){
		// Reads the same key as canUseScheduler but defaults to INTERVAL, so an unset key means
		// neither scheduler nor specific time.
		return "SPECIFIC".equals(devInfo.getValue(prefix + "_SCHEDULER_TYPE", "INTERVAL"));
	}
	
	@Override
	protected long getLastRun(){
		return mwPreferences.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0);
	}
}
