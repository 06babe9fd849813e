/*
 * Writes tab-separated log lines to one file per day under ../logs, named prefix + MM-dd-yy date +
 * suffix, and hands each message to any registered listeners. init takes the file name and
 * retention days from preferences and prunes once; after that, each log call prunes again when
 * enough time has passed since the last prune. Pruning removes files older than the retention
 * days, then the oldest remaining ones until the total fits the size limit read from HandPunchMW.
 * Every date-format use runs under the instance lock, and the logger's own notes re-enter that
 * lock on the same thread.
 */
package zeyt.mw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class MWLogger {

	protected HandPunchMW hpMW;
	public MWLogger(HandPunchMW handPunchMW) {
		hpMW = handPunchMW;
	}
	
	//if the log file is null, no logs will be written to file
	protected String logFilePart1 = "MWPunch";
	protected String logFilePart2 = ".log";
	protected String logFileAccessPart1 = "AccessControl-log";

	/**
	 * Days a dated file is kept. init replaces it with the preference value, so 31 applies only
	 * when init gets null or is never called.
	 */
	protected int deleteLogFilesAfter = 31;
	/**
	 * Relative to the working directory; every file read, write and scan here prepends it.
	 */
	private String logDirectory = "../logs/";

	/**
	 * Splits the configured name at its last dot, so "punch.txt" gives prefix "punch" and suffix
	 * ".txt", and a name with no dot gets an empty suffix. With null preferences nothing changes
	 * and no prune runs.
	 */
	public void init(MWPreferences mwPref) {
		if (mwPref != null) {
			deleteLogFilesAfter = mwPref.getDeleteLogFilesAfter();
			
			if (mwPref.getLogFileName() != null) {
				String logFile = mwPref.getLogFileName();
				if (logFile.lastIndexOf(".") != -1) {
					logFilePart1 = logFile.substring(0, logFile.lastIndexOf("."));
					logFilePart2 = logFile.substring(logFile.lastIndexOf("."));
				}
				else {
					logFilePart1 = logFile;
					logFilePart2 = "";
				}
			}
			// Also stamps lastLogFileDeleteTime, so the following log calls skip pruning for a
			// while.
			deleteOldLogFiles(logFilePart1, logFilePart2);
		}
	}

	/**
	 * Deletes each file matching prefix and suffix whose middle part parses as an MM-dd-yy date; a
	 * file whose middle fails to parse logs an error and stays. Access-control files are not
	 * touched.
	 */
	public synchronized void deleteAllLogs() {
		File directory = new File(logDirectory);
		File[] f2 = directory.listFiles();
		for (int i = 0; f2 != null && i < f2.length; i++) {
			File f = f2[i];
			if (f.isFile() && f.getName().startsWith(logFilePart1) && f.getName().endsWith(logFilePart2)) {
				try {
					String date = f.getName().substring(logFilePart1.length(), 
														f.getName().length()-logFilePart2.length());
					Date d = fileFormat.parse(date);
					Calendar cDate = new GregorianCalendar();
					cDate.setTime(d);

					log("Logger", "Deleting old Log File: " + f.getName());
					f.delete();
				}
				catch (Exception e) {
					error("Logger", "General Exception", e);
				}				
			}
		}
	}
	
	/**
	 * Copy-on-write array: addLogListener builds a new array one slot longer and swaps the
	 * reference, so a running logToFile loop keeps the array it started with.
	 */
	protected MWLoggerListener[] logListeners = new MWLoggerListener[0];
	protected void addLogListener(MWLoggerListener ll) {
		MWLoggerListener[] logListenersTmp = new MWLoggerListener[logListeners.length+1];
		for (int i=0; i<logListenersTmp.length-1; i++) {
			logListenersTmp[i] = logListeners[i];
		}
		logListenersTmp[logListenersTmp.length-1] = ll;
		logListeners = logListenersTmp;
	}
	
	protected SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	/**
	 * Forms and parses the date inside file names, with dashes so the name is usable on the file
	 * system.
	 */
	protected SimpleDateFormat fileFormat = new SimpleDateFormat("MM-dd-yy");
	/**
	 * -1 makes the first log call prune at once, unless init already pruned.
	 */
	protected long lastLogFileDeleteTime = -1;

	/**
	 * Builds the listener text: trims s, then appends the exception message after ": ", or after a
	 * space when s ends with a period, and falls back to "System error" when both are empty. For
	 * example "Send failed" with exception message "timeout" gives "Send failed: timeout".
	 */
	private String getMessage(String s, Throwable e) {
		String msg = s == null ? "" : s.trim();
		String exceptionMsg = e == null ? null : e.getMessage();
		if (exceptionMsg != null && !exceptionMsg.isEmpty()) {
			if (!msg.isEmpty()) {
				if (msg.endsWith(".")) {
					msg += " ";
				}
				else {
					msg += ": ";
				}
			}
			msg += exceptionMsg;
		}
		if (msg.isEmpty()) {
			msg = "System error";
		}
		return msg;
	}
	
	/**
	 * Listeners get one combined message; the file gets s and then the stack trace, split into
	 * lines that each carry the same time, system and type prefix and end in CRLF. Write failures
	 * are ignored so logging never throws to the caller.
	 */
	protected synchronized void logToFile(String system, String type, String s, Throwable e) {
		String eventTime = logDateFormat.format(new Date());
		
		if (logListeners.length > 0) {
			String msg = getMessage(s, e);
			for (int i=0; i<logListeners.length; i++) {
				logListeners[i].log(eventTime, type, system, msg);
			}
		}
				
		if (logFilePart1 != null) {
			try {
				// Opened in append mode with today's date in the name, so a day change starts a
				// new file on its own.
				PrintWriter o = new PrintWriter(new FileWriter(logDirectory + logFilePart1 + fileFormat.format(new Date()) + logFilePart2, true));
				StringWriter sw = new StringWriter();
				sw.write(eventTime);
				sw.write("\t");
				
				String sysToShow = system;
				if (sysToShow == null) {
					sysToShow = "";
				}
				// Cut to at most 20 characters so the type column lines up; a null system gives a
				// blank column.
				sysToShow = MWUtils.rightPad(sysToShow, 20, ' ');
				if (sysToShow.length() > 20) {
					sysToShow = sysToShow.substring(0, 20);
				}
				sw.write(sysToShow);
				sw.write("\t");
				
				sw.write(type);
				sw.write("\t");
				String prefix = sw.toString();
				
				String[] splitString = MWUtils.splitString(s, "\n");
				for (int i=0; i<splitString.length; i++) {
					o.print(prefix);
					o.print(splitString[i]);
					o.write("\r\n");
				}
				
				// The trace is printed into a buffer first so its lines get the same prefix as the
				// message lines.
				if (e != null) {
					sw = new StringWriter();
					PrintWriter pw2 = new PrintWriter(sw);
					e.printStackTrace(pw2);				
					splitString = MWUtils.splitString(sw.toString(), "\n");
					for (int i=0; i<splitString.length; i++) {
						o.print(prefix);
						o.print(splitString[i]);
						o.write("\r\n");
					}
				}
				
				o.close();
			}
			catch (Exception e1) {
			}
		}
		// 5*60*1000 = 300000 ms, so this path prunes at most once every five minutes.
		if (lastLogFileDeleteTime+5*60*1000 < System.currentTimeMillis()) {
			deleteOldLogFiles(logFilePart1, logFilePart2);
		}
	}

	/**
	 * Chosen at compile time when the argument's static type is Error. Writes one unpadded line
	 * followed by the raw trace, and checks for pruning only once a day (86400000 ms).
	 */
	protected synchronized void logToFile(String system, String type, String s, Error e) {
		if (logFilePart1 != null) {
			try {
				PrintWriter o = new PrintWriter(new FileWriter(logDirectory + logFilePart1 + fileFormat.format(new Date()) + logFilePart2, true));
				o.print(logDateFormat.format(new Date()));
				o.print("\t");
				if (system != null) {
					o.print(system);
				}
				o.print("\t");
				o.print(type);
				o.print("\t");
				o.print(s);
				o.print("\r\n");
				if (e != null) {
					e.printStackTrace(o);				
				}
				o.close();
			}
			catch (Exception e1) {
			}
		}
		if (lastLogFileDeleteTime+24*60*60*1000 < System.currentTimeMillis()) {
			deleteOldLogFiles(logFilePart1, logFilePart2);
		}		
	}
	
	public void log(String system, String l) {
		// The cast selects the Throwable overload; a bare null would resolve to the more specific
		// Error overload.
		logToFile(system, "INFO", l, (Exception)null);
	}

	public void error(String system, String l, Throwable e) {
		logToFile(system, "ERROR", l, e);
	}
	public void error(String system, String l, Error e) {
		logToFile(system, "ERROR", l, e);
	}

	public void error(String system, String l) {
		logToFile(system, "ERROR", l, (Exception)null);
	}
	
	/**
	 * Zips log files dated within the last numBack days, plus every file starting with the
	 * access-control prefix whatever its date, into Logs<current millis>.zip in the working
	 * directory. numBack 0 means 100 and larger values are capped at 100. The File is returned
	 * even when writing failed, after an error entry is logged.
	 */
	public synchronized File createZip(int numBack) {
		if (numBack == 0) {
			numBack = 100;
		}
		File zipFile = new File("Logs"+System.currentTimeMillis()+".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()))) {

			String start = logFilePart1;
			String end = logFilePart2;
			if (numBack > 100) {
				numBack = 100;
			}
			File directory = new File(logDirectory);
			File[] f2 = directory.listFiles();
			
			Date today = new Date();
			Calendar cOldestDate = new GregorianCalendar();
			cOldestDate.setTime(today);
			// The cutoff keeps the current time of day while parsed dates fall at midnight, so
			// with numBack 1 today's file is after it and yesterday's is left out.
			cOldestDate.add(Calendar.DATE, -numBack);
			
			for (int i = 0; f2 != null && i < f2.length; i++) {
				File f = f2[i];
				
				if (f.isFile() && f.getName().startsWith(start) && f.getName().endsWith(end)) {
					try {
						String date = f.getName().substring(start.length(), 
								f.getName().length()-end.length());

						Date d = fileFormat.parse(date);
						Calendar cDate = new GregorianCalendar();
						cDate.setTime(d);
						
						if (cDate.after(cOldestDate)) {
							MWUtils.zipFile(f, zos);
						}
					}
					catch (Exception e) {
						error("Logger", "General Exception", e);
					}
				}
				else if (f.isFile() && f.getName().startsWith(logFileAccessPart1)) {
					MWUtils.zipFile(f, zos);
				}
			}
		}
		catch (Exception e) {
			error("Logger", "General Exception", e);
		}
		
		return zipFile;
	}

	public synchronized void deleteOldLogFiles() {
		deleteOldLogFiles(logFilePart1, logFilePart2);
	}
	
	/**
	 * Two passes over the directory: age first, then total size. A name whose middle does not
	 * parse as a date survives the age pass but can still be removed by the size pass.
	 */
	public synchronized void deleteOldLogFiles(String start, String end) {
		// Stamped first so the log calls below, which re-enter logToFile, see a fresh time and
		// start no nested prune.
		lastLogFileDeleteTime = System.currentTimeMillis();
		
		File directory = new File(logDirectory);
		File[] f2 = directory.listFiles();
		
		Date today = new Date();
		Calendar cOldestDate = new GregorianCalendar();
		cOldestDate.setTime(today);
		// With deleteLogFilesAfter 31, a file dated 40 days ago parses to a midnight before this
		// cutoff and is deleted, while one dated 20 days ago stays.
		cOldestDate.add(Calendar.DATE, -deleteLogFilesAfter);
		
		for (int i = 0; f2 != null && i < f2.length; i++) {
			File f = f2[i];
			if (f.isFile() && f.getName().startsWith(start) && f.getName().endsWith(end)) {
				try {
					String date = f.getName().substring(start.length(), 
														f.getName().length()-end.length());
					Date d = fileFormat.parse(date);
					Calendar cDate = new GregorianCalendar();
					cDate.setTime(d);
					
					if (cDate.before(cOldestDate)) {
						log("Logger", "Deleting old Log File: " + f.getName());
						f.delete();
					}
				}
				catch (Exception e) {
					error("Logger", "General Exception", e);
				}				
			}
		}
		
		// Lists again so files removed by the age pass are not counted.
		f2 = directory.listFiles();
		long totalSize = 0;
		List<File> logFiles = new ArrayList<File>(); 
		for (int i = 0; f2 != null && i < f2.length; i++) {
			File f = f2[i];
			if (f.isFile() && f.getName().startsWith(start) && f.getName().endsWith(end)) {
				totalSize += f.length();
				logFiles.add(f);
			}
		}
		log("Logger", "Total Log Size=" +totalSize 
				+ ", MaxSize=" + hpMW.getMaxSizeOfLogsInMB()*1024L*1024L
				+ ", # Num File=" + logFiles.size());
		
		// The limit is in bytes and multiplied as long to avoid int overflow; 100 MB gives
		// 104857600.
		if (totalSize > hpMW.getMaxSizeOfLogsInMB()*1024L*1024L) {
			// Files are removed in ascending date order until the total fits.
			final String startF = start;
			final String endF = end;
			// Sorts by the date in the name, not by modification time.
			Collections.sort(logFiles, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.compare(fileDate(f1, startF, endF), fileDate(f2, startF, endF));
				}
			});
			// Removes from the front, oldest first, subtracting the length read before the delete,
			// so the total drops even when a delete fails.
			while (totalSize > hpMW.getMaxSizeOfLogsInMB()*1024L*1024L) {
				File f = logFiles.remove(0);
				totalSize -= f.length();
				try {
					log("Logger", "Deleting Log File Due To Max Size (" + hpMW.getMaxSizeOfLogsInMB() + "MB): " + f.getName());
					f.delete();
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}
	/**
	 * Returns the name's date in millis, or 0 when the middle fails to parse, which sorts such
	 * files as oldest and deletes them first.
	 */
	private long fileDate(File f, String start, String end) {
		try {
			String name = f.getName();
			return fileFormat.parse(name.substring(start.length(), name.length()-end.length())).getTime();
		}
		catch (Exception e) {
			return 0;
		}
	}

	public HandPunchMW getHandPunchMW() {
		return hpMW;
	}
}
