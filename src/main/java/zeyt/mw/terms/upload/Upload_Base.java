package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.mw.terms.upload.filters.DirectoryFilterBase;
import zeyt.mw.terms.upload.filters.FileFilterBase;
import zeyt.net.NetUtils;
import zeyt.net.SftpUtils;
import zeyt.util.StringUtils;
import zeyt.util.csv.ExcelToCSV;

/**
 * Polls for an upload file (local, FTP or SFTP), zips it with an optional header file and sends it
 * as a Message. Subclasses adjust the message through onNewMessage_GetFileType and processMessage.
 */
public class Upload_Base implements MWDevice {
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Set when the FTP/SFTP temp file already existed; makes checkIfHaveFile repeat after the
	 * pass.
	 */
	protected boolean runAgain = false;


	protected CheckThread checkThread = null;
	protected String messageFullName; 
	protected String fieldName;
	protected String filenamePrefix;
	protected String logPrefix;
	protected String threadName;
	protected String mwMessageType;
	protected String defaultFileType;
	/**
	 * Digest of the last uploaded single file; cleared when lastUpload is over a day old.
	 */
	protected String PREV_DIGEST = "";
	/**
	 * Millis of the last send, -1 until the first, which makes the first check clear PREV_DIGEST.
	 */
	protected long lastUpload = -1;

	/**
	 * Base class for uploads.
	 * 
	 * @param fullName
	 *            the full name
	 * @param shortName
	 *            the short name
	 * @param prefix
	 *            the prefix
	 * @param messageType
	 *            the message type
	 * @param _defaultFileType
	 *            the default file type
	 */
	public Upload_Base(String fullName, String shortName, String prefix, String messageType, String _defaultFileType) {
		messageFullName = fullName;
		// The prefix is the key stem for every config value; shortName names zips, the log source
		// and the thread.
		fieldName = prefix;
		filenamePrefix = shortName;
		logPrefix = shortName;
		threadName = shortName;
		mwMessageType = messageType;
		defaultFileType = _defaultFileType;
	}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// Started last, since the thread reads devInfo and mwPrefs.
		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();

		return true;
	}

	@Override
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId()); // Get the
																				// latest
		// config
		if (_devInfo == null)
			_devInfo = devInfo; // In case config was removed completely
		return _devInfo;
	}

	@Override
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log(messageFullName + " Message: " + messageType);

		try {
			// Only DO_LOAD triggers a pass. Other types are only logged, and the result is always
			// null.
			if ("DO_LOAD".equals(messageType))
				checkIfHaveFile();
			log(messageFullName + " Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}

		return objToRet;
	}

	protected void checkIfHaveFile() throws Exception {
		// Relative to the working directory; zips are written here.
		File rootDir = new File("uploads");
		rootDir.mkdirs();

		MWDeviceInfo devInfo = this.getDevInfo();
		
		List<File> uploadFileList = new ArrayList<File>();
		File uploadFile = null;

		// If File Location equals
		// Local
		if (devInfo.getValue(this.fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			// Choose the file name option
			if (devInfo.getValue(fieldName + "_FILE_CHOOSE_TYPE", "FILE_NAME").equals("FILE_NAME")) {
				uploadFile = new File(devInfo.getValue(this.fieldName + "_FILE_NAME", ""));
				uploadFileList.add(uploadFile);
			} else { // Choose the filtered file option
				String folderName = devInfo.getValue(this.fieldName + "_FILTERED_FOLDER_NAME", "");
				String folderNameFilter = devInfo.getValue(this.fieldName + "_FILTERED_FOLDER_NAME_FILTER", "1");
				String fileName = devInfo.getValue(this.fieldName + "_FILTERED_FILE_NAME", "");
				String fileNameFilter = devInfo.getValue(this.fieldName + "_FILTERED_FILE_NAME_FILTER", "1");
				String fileExtension = devInfo.getValue(this.fieldName + "_FILTERED_FILE_EXTENSION", "");
				String fileExtensionFilter = devInfo.getValue(this.fieldName + "_FILTERED_FILE_EXTENSION_FILTER", "1");
				
				uploadFileList.addAll(getFilteredFiles(folderName, folderNameFilter, fileName, fileNameFilter, fileExtension, fileExtensionFilter));
			}
		// If File Loction equals
		// FTP
		} else if (devInfo.getValue(this.fieldName + "_FILE_LOCATION", "FTP").equals("FTP")) {
			String localTempDir = devInfo.getValue(this.fieldName + "_FTP_TEMP", "c:\\TEMP");
			// Temp path is joined with a backslash, Windows style.
			String localFile = localTempDir + "\\" + devInfo.getValue(this.fieldName + "_FTP_FILE_NAME", "");

			uploadFile = new File(localFile);
			// An existing temp file means an earlier download is still waiting. It is uploaded
			// now, and runAgain makes the pass repeat so a fresh copy is fetched. A file just
			// downloaded over FTP is added to the list and uploaded in the same pass.
			if (!uploadFile.exists()) {
				String ftpUrl = devInfo.getValue(this.fieldName + "_FTP_SERVER", "");
				String ftpUser = devInfo.getValue(this.fieldName + "_FTP_USER", "");
				String ftpPassword = devInfo.getValue(this.fieldName + "_FTP_PASSWORD", "");
				String ftpDirectory = devInfo.getValue(this.fieldName + "_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue(this.fieldName + "_FTP_FILE_NAME", "");
				boolean ftpPassive = devInfo.getValue(this.fieldName + "_FTP_PASSIVE", true);
				// Timeout is configured in seconds. For example, 30 becomes 30000 ms, and the
				// default 0 passes 0.
				int timeoutMS = devInfo.getValue(this.fieldName + "_FTP_TIMEOUT", 0) * 1000;
				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, timeoutMS, true, ftpPassive);
				if (!ftpConnection) {
					this.log("Could not download file from FTP server.");
					return;
				}
				uploadFileList.add(uploadFile);
				runAgain = false;
			} else {
				uploadFileList.add(uploadFile);
				runAgain = true;
			}
		} else { //If File Location equals SFTP
			String localTempDir = devInfo.getValue(this.fieldName + "_SFTP_TEMP", "c:\\TEMP");
			String localFile = localTempDir + "\\" + devInfo.getValue(this.fieldName + "_SFTP_FILE_NAME", "");
			uploadFile = new File(localFile);
			if (!uploadFile.exists()) {
				try {
					boolean sftpConnection = loadFileFromSFTP(uploadFile);
					if (!sftpConnection) {
						this.log("Could not download file from SFTP server.");
						return;
					}
				} catch (IOException e) {
					error("Could not download file from SFTP server.", e);
					return;
				}
				runAgain = false;
			} else {
				runAgain = true;
			}			
			uploadFileList.add(uploadFile);
		}

		//Go through the file list and remove all files that don't exist or can't be read
		for (int i = 0; i < uploadFileList.size(); i++) {
			uploadFile = uploadFileList.get(i);
			boolean canUseFile = true;
			debug("Checking File: " + uploadFile.getAbsolutePath());
			if (!uploadFile.exists()) {
				canUseFile = false;

				File uploadDir = uploadFile.getAbsoluteFile().getParentFile();
				if (uploadDir == null) {
					debug("Directory not accesible for " + uploadFile);
				} else if (!uploadDir.exists() || !uploadDir.canRead()) {
					// Walks up to the first existing, readable ancestor and logs each inaccessible
					// level. It stops at the filesystem root, where getParentFile returns null.
					while (true) {
						if (uploadDir.exists() && uploadDir.canRead())
							break;

						debug("Directory not accesible: " + uploadDir.getAbsolutePath());
						File p = uploadDir.getParentFile();
						if (p == null || p.equals(uploadDir))
							break;
						uploadDir = p;
					}
				} else {
					debug("File does not exist: " + uploadFile.getAbsolutePath());
				}
			} else if (!uploadFile.canRead()) {
				this.log("Could not read file");
				canUseFile = false;
			}
			if (!canUseFile) {
				uploadFileList.remove(i);
				i--;
			}
		}
		if (uploadFileList.isEmpty()) {
			return;
		}

		// Read once; each file starts again from this value because getFileType may switch a
		// converted file to "0".
		final String _fileType = devInfo.getValue(this.fieldName + "_FILE_TYPE", this.defaultFileType);

		for (int i = 0; i < uploadFileList.size(); i++) {
			
			String fileType = _fileType;
			uploadFile = uploadFileList.get(i);
			try {

                String importProcId = devInfo.getValue(this.fieldName + "_IMPORT_PROC_ID", "");
                String convProfileId = devInfo.getValue(this.fieldName + "_CONV_PROFILE_ID", "");
                boolean isBatchImport = !StringUtils.isBlank(importProcId) && !StringUtils.isBlank(convProfileId);
				// The third argument is true only for several filtered local files. In that case
				// types "1" and "2" are converted from Excel whenever the name does not end in
				// .csv.
				Map<String, Object> fileTypeProcessResult = getFileType(uploadFile, fileType, uploadFileList.size() > 1 && devInfo.getValue(fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL")
						&& devInfo.getValue(this.fieldName + "_FILE_CHOOSE_TYPE", "FILE_NAME").equals("FILTERED_FILE"), isBatchImport);

				fileType = (String) fileTypeProcessResult.get("FileType");
				uploadFile = (File) fileTypeProcessResult.get("UploadFile");

			} catch (Throwable e) {
				error("", e);
			}

			// "rw" creates the file if it is missing. lock() takes an exclusive lock on the whole
			// file and waits while another process holds one.
			RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
			FileChannel uChannel = uFile.getChannel();
			FileLock fLock;
			try {
				fLock = uChannel.lock();
			} catch (Exception e) {
				try {
					uFile.close();
				} catch (Exception e2) {
				}
				throw e;
			}
			if (fLock == null) // Couldn't lock
			{
				try {
					uChannel.close();
				} catch (Exception e) {
				}
				try {
					uFile.close();
				} catch (Exception e) {
				}
				this.log("Could not lock file");
			} else // Successful
			{
				boolean bDoRename = false;
				try {
					InputStream headIn = null;
					//If it's a LOCAL file load it the old way
					if (devInfo.getValue(this.fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
						File headerFile = new File(devInfo.getValue(this.fieldName + "_HEADER_FILE_NAME", ""));
						if (headerFile.exists() && headerFile.canRead()) // File
																			// exists
																			// and
																			// can
																			// read
																			// it
							headIn = new FileInputStream(headerFile);
						else if (!MWUtils.isBlank(devInfo.getValue(this.fieldName + "_HEADER_FILE_NAME", ""))) // Not
																												// set
																												// to
																												// be
																												// blank,
																												// but
																												// couldn't
																												// find
																												// it
							error("Could Not Find Header File: " + devInfo.getValue(this.fieldName + "_HEADER_FILE_NAME", ""));
					//If it's FTP 
					} else if (devInfo.getValue(this.fieldName + "_FILE_LOCATION", "FTP").equals("FTP")) {
						File headerFile = new File(devInfo.getValue(this.fieldName + "_FTP_HEADER_FILE_NAME", ""));
						if (headerFile.exists() && headerFile.canRead()) // File
																			// exists
																			// and
																			// can
																			// read
																			// it
							headIn = new FileInputStream(headerFile);
						else if (!MWUtils.isBlank(devInfo.getValue(this.fieldName + "_FTP_HEADER_FILE_NAME", ""))) // Not
																													// set
																													// to
																													// be
																													// blank,
																													// but
																													// couldn't
																													// find
																													// it
							error("Could Not Find Header File: " + devInfo.getValue(this.fieldName + "_FTP_HEADER_FILE_NAME", ""));
					} else {
						File headerFile = new File(devInfo.getValue(this.fieldName + "_SFTP_HEADER_FILE_NAME", ""));
						if (headerFile.exists() && headerFile.canRead()) // File
							// exists
							// and
							// can
							// read
							// it
							headIn = new FileInputStream(headerFile);
						else if (!MWUtils.isBlank(devInfo.getValue(this.fieldName + "_SFTP_HEADER_FILE_NAME", ""))) // Not
						// set
						// to
						// be
						// blank,
						// but
						// couldn't
						// find
						// it
							error("Could Not Find Header File: " + devInfo.getValue(this.fieldName + "_SFTP_HEADER_FILE_NAME", ""));
					}
					// Reading goes through the locked channel, so the zipped content is the
					// content held under the lock.
					InputStream in = Channels.newInputStream(uChannel);

					// The name is built from the prefix, the current millis and 5 random
					// characters, for example prefix_<millis>_ab3Xz.zip. This keeps zips from
					// separate passes and files apart.
					File zipFile = new File(rootDir, this.filenamePrefix + "_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
					MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
					try {
						in.close();
					} catch (Exception e) {
					}
					try {
						if (headIn != null)
							headIn.close();
					} catch (Exception e) {
					}

					byte[] data = MWUtils.getBytes(zipFile);
					if (data == null) {
						error("Could Not Get Hex");
						// The continue still runs the finally block, so the lock and handles are
						// released and cleanup runs. bDoRename is still false, so the file is not
						// renamed, and the 10-second pause is skipped.
						continue;
					}

					// Check if contents have changed since last load
					// (the remembered digest is dropped after one day)
					if (lastUpload + 24 * 60 * 60 * 1000 < System.currentTimeMillis())
						PREV_DIGEST = "";
					// The digest is taken over the raw upload file, not the zip, so the header
					// file and the zip name have no effect on the duplicate check.
					String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
					debug("New Digest: " + newDigest);
					if (MWUtils.equals(newDigest, PREV_DIGEST)) {
						// A duplicate is renamed like a sent file so the same path does not match
						// again on the next poll. It is only logged as a system event, never sent.
						bDoRename = true; // Rename, since it does exist and we
											// don't want to continue uploading
											// same file

						String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
						hpMW.addSystemEvent(2, this.logPrefix + "-" + devInfo.getName(), msg);
						debug(msg);
						continue;
					} else if (uploadFileList.size() == 1)
						PREV_DIGEST = newDigest;

					sendMessage(fileType, uploadFile, data);
					bDoRename = true;
					lastUpload = System.currentTimeMillis();
				} finally {
					try {
						fLock.release();
					} catch (Exception e) {
					}
					try {
						uChannel.close();
					} catch (Exception e) {
					}
					try {
						uFile.close();
					} catch (Exception e) {
					}

					// Rename happens only after the lock and handles are released. The millis
					// prefix, e.g. report.csv to <millis>_report.csv, moves the file off the
					// configured name or temp path.
					if (bDoRename) {
						try {
							String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
							if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName)))
								debug("File renamed: " + fileName);
							else
								debug("Could Not Rename: " + fileName);
						} catch (Exception e) {
							error("", e);
						}
					}

					debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
					MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
				}

				// Waits 10 seconds between files of one pass, never after the last.
				if (uploadFileList.size() > 1 && i < uploadFileList.size() - 1)
					Thread.sleep(10000);
			}
		}

		// The pass repeats while a leftover temp file was found and moved away. Each repeat first
		// tries a new download into the now renamed-away path.
		if (this.runAgain && !uploadFile.exists())
			this.checkIfHaveFile();
	}

	/**
	 * Retrieve a file from an SFTP server and copy to the local temp directory.
	 * 
	 * @param uploadFile the local file to write to
	 * @return true if the file was retrieved
	 * @throws IOException
	 */
	private boolean loadFileFromSFTP(File uploadFile) throws IOException {
		
		// Auth depends on which settings are present. With a password, an existing key file is
		// added if found. Without a password, only the key file is used, and the method returns
		// false if that file is missing. 22 is passed as the fallback port.
		String sftpUrl = devInfo.getValue(fieldName + "_SFTP_SERVER", "");
		String sftpPort = devInfo.getValue(fieldName + "_SFTP_PORT", "");
		String sftpUser = devInfo.getValue(fieldName + "_SFTP_USER", "");
		String sftpPassword = devInfo.getValue(fieldName + "_SFTP_PASSWORD", "");
		String sftpDirectory = devInfo.getValue(fieldName + "_SFTP_DIRECTORY", "");
		String sftpFile = devInfo.getValue(fieldName + "_SFTP_FILE_NAME", "");
		String sftpPublicKeyFileName = devInfo.getValue(this.fieldName + "_SFTP_PUBLIC_KEY_FILE_NAME", "");
		String sftpPassPhrase = devInfo.getValue(this.fieldName + "_SFTP_PASSPHRASE", "");
		
		boolean sftpConnection = false;
		if(!MWUtils.isBlank(sftpPassword)) {
			File sshPublicKeyFile = new File(sftpPublicKeyFileName);
			if(sshPublicKeyFile.exists()) {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, sftpFile, uploadFile);
			} else {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sftpPassword, sftpDirectory, sftpFile, uploadFile);
			}
		} else {
			File sshPublicKeyFile = new File(sftpPublicKeyFileName);
			if (sshPublicKeyFile.exists()) {
				sftpConnection = SftpUtils.retrieveSftpFile(mwLog, devInfo.getName(), sftpUrl, MWUtils.parseInt(sftpPort, 22), sftpUser, sshPublicKeyFile, sftpPassPhrase, sftpDirectory, sftpFile, uploadFile);
			}
		}
		
		return sftpConnection;
	}


	/**
	 * Retrieves a list of files based on a folder name, folder name regular expression, file name, file name regular expression, file extension and/or file extension regular expression.
	 *  
	 * @param folderName The folder name in a regular expression format (i.e. \\Folder Name\\Another Folder\\)
	 * @param folderNameFilter The regular expression value for the folder name
     * @param fileName The string value of the file name
     * @param fileNameFilter The file name regular expression 
     * @param fileExtension The string value of the file extension with or without the period.
     * @param fileExtensionFilter The file extension regular expression
     * @return a list of filtered files based on priority folderNameFilter and fileNameFilter
     */
	private List<File> getFilteredFiles(String folderName, String folderNameFilter, String fileName, String fileNameFilter, String fileExtension, String fileExtensionFilter) {
		List<File> uploadFileList = new ArrayList<File>();
		
		//Create an array of the folderName where each String is separated by the system file separator, also to account for any special characters, like back slashes
		String[] splits = folderName.split("\\" + File.separatorChar);
		//Set the folder name variable without the last String in the array (if the filtered folder name is blank it's ok.. it just
		//will just start searching from the default directory
		StringBuilder sb = new StringBuilder();
		// The last segment is dropped. For example, C:\data\in\x gives C:\data\in\. With a
		// trailing separator, C:\data\in\ gives C:\data\, because split drops trailing empty
		// strings.
		for(int i = 0; i < splits.length - 1; i++) {
			sb.append(splits[i]);
			sb.append(File.separatorChar);
		}
		File folder = new File(sb.toString());
		//Initialize the file filter based on the folderName and the folderNameFilter
		List<File> directoryList = new ArrayList<File>();
		
		// A missing base folder yields an empty list.
		if (folder.exists() && folder.isDirectory()) {
			FileFilter filter = DirectoryFilterBase.createFileFilter(folderNameFilter, folderName);
			
			//Get a list of directory files based on the parent folder (root)
			directoryList.addAll(filterFolders(filter, folder));
		}
		
		//Initialize the file filter based on the fileName, fileNameFilter, fileExtension, and fileExtensionFilter
		FileFilter filter = FileFilterBase.createFileFilter(fileNameFilter, fileName, fileExtensionFilter, fileExtension);
		for(File directory : directoryList) {
			//Filter and add to the upload file list
			uploadFileList.addAll(filterFiles(filter, directory));
		}

		return uploadFileList;
	}
	
	/**
	 * Collects the root directory and its subdirectories accepted by the filter
	 * @param filter
	 * @param rootDir
	 * @return the accepted directories
	 */
	private List<File> filterFolders(FileFilter filter, File rootDir) {
		List<File> directoryList = new ArrayList<File>();
		File[] directories = rootDir.listFiles();
		// The root is kept only if the filter accepts it. A rejected subdirectory is not descended
		// into, so its whole subtree is skipped.
		if(filter.accept(rootDir)) {
			directoryList.add(rootDir);
		}
		
		if(null != directories) {
			for (File directory : directories) {
				if (!directory.isDirectory()) {
				// Not a directory
				} else if(filter.accept(directory)) {
					directoryList.addAll(filterFolders(filter, directory));
				}
			}
		}
		
		return directoryList;
	}
	
	
	/**
	 * Filter the files in a directory with the given filter
	 * 
	 * @param filter
	 * @param directory
	 * @return the accepted files
	 */
	private List<File> filterFiles(FileFilter filter, File directory) {
		List<File> fileList = new ArrayList<File>();
	
		// listFiles returns null for a non-directory or an I/O error, which yields no files.
		File[] files = directory.listFiles();
		if(null != files) {
			for(int i=0; i < files.length; i++) {
				File file = files[i];
				if(filter.accept(file)) {
					fileList.add(file);
				}
			}
		}

		return fileList;
	}

	/**
	 * Called to allow the subclass to determine the proper file type, based on
	 * the file name (if necessary)
	 * 
	 * @param m
	 * @param fileType
	 * @return the file type to use
	 */
	protected String onNewMessage_GetFileType(Message m, String fileType) {
		return fileType;
	}

	protected void sendMessage(String fileType, File uploadFile, byte[] data) {
		Message m = null;

        String importProcId = devInfo.getValue(this.fieldName + "_IMPORT_PROC_ID", "");
        String convProfileId = devInfo.getValue(this.fieldName + "_CONV_PROFILE_ID", "");

        // Both ids must be non-blank to send a batch message; otherwise the subclass's message
        // type is used.
        if (!StringUtils.isBlank(convProfileId) && !StringUtils.isBlank(importProcId)) {
            m = new Message(hpMW, "BATCH_UPLOAD_FILE");
            m.addValue("ImportProcId", importProcId);
            m.addValue("ConvProfileId", convProfileId);
            m.addValue("FileName", uploadFile.getName());
        } else {
            m = new Message(hpMW, this.mwMessageType);
        }

		m.addValue("File", data);
		m.addValue("CompShortName", devInfo.getValue(this.fieldName + "_COMP_SHORT_NAME", ""));
		m.addValue("CompUploadPassword", devInfo.getValue(this.fieldName + "_UPLOAD_PWD", ""));
		
		// The hook sees the File and company values but runs before UploadFileType is set.
		fileType = onNewMessage_GetFileType(m, fileType);
		
		m.addValue("UploadFileType", fileType);
		// Need to specify if file is PGP format so can properly process
		// A file name ending in .pgp is treated as encrypted.
		m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : ""); 
		m.addValue("UploadFileName", uploadFile.getName()); // Save name, since
															// if PGP, we'll
															// need it to know
															// to decrypt
		m.addValue("TerminalId", devInfo.getId() + "");

		if (!StringUtils.isBlank(devInfo.getValue(this.fieldName + "_FILE_PREPROCESSER_NAME", "")))
			m.addValue("ExternalIntegrationName", devInfo.getValue(this.fieldName + "_FILE_PREPROCESSER_NAME", ""));

		// This key has no fieldName prefix, so it is shared by all uploads of the device. 0 omits
		// it.
		int groupSave = devInfo.getValue("TIMEUPLOAD_GROUP_SAVE", 0);
		if (groupSave != 0)
			m.addValue("TIMEUPLOAD_GROUP_SAVE", Integer.toString(groupSave));

		// Runs last, so subclass values can override the ones above before the send.
		processMessage(m, fileType, uploadFile);

		hpMW.sendMessage(m);
	}

	/**
	 * This method allows the subclass to add additional message information
	 * 
	 * @param m
	 * @param fileType
	 * @param uploadFile
	 */
	protected void processMessage(Message m, String fileType, File uploadFile) {
	}

	/**
	 * Determines the correct file type. If Excel, do a conversion
	 * 
	 * @param uploadFile
	 * @param fileType
	 * @return a map with the "FileType" and the "UploadFile"
	 * @throws IOException
	 */
	protected Map<String, Object> getFileType(File uploadFile, String fileType, boolean checkSelectedFileTypeForFilesWithPossiblyInvalidExtension, boolean isBatchImport) throws IOException {
		Map<String, Object> result = new HashMap<String, Object>();

		String uploadFileName = uploadFile.getName().toLowerCase();
		// The name is lowercased, so .XLS also matches.
		boolean process = uploadFileName.endsWith(".xls");

		//Skip any CSV conversion if it's a batch import file
		if (!isBatchImport) {
			if (!process && checkSelectedFileTypeForFilesWithPossiblyInvalidExtension && ("1".equals(fileType) || "2".equals(fileType))) {
				process = !uploadFileName.endsWith(".csv");
			}

			if (process) {
				// The output name appends .csv, e.g. a.xls becomes a.xls.csv. An empty result
				// counts as failure and keeps the original file and type.
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				if (uploadFileCSV.length() > 0) {
					// The source is deleted only after a non-empty CSV exists.
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					fileType = "0"; // Change fileType to recognize newly
									// converted excel to csv
				} else
					// Conversion failed, just delete the generated CSV file and
					// keep uploadFile as is
					uploadFileCSV.delete();
			}
		}

		result.put("FileType", fileType);
		result.put("UploadFile", uploadFile);

		return result;
	}

	protected class CheckThread extends Thread {
		private final Object SLEEP_LOCK = new Object();
		protected boolean bRunning = true;

		public void stopRunning() {
			this.bRunning = false;
		}

		@Override
		public void run() {
			String schedulerType = devInfo.getValue(fieldName + "_SCHEDULER_TYPE", "OLD");

			// "OLD" uses a fixed interval; any other scheduler type uses Form_Scheduler_Upload.
			if ("OLD".equals(schedulerType)) {
				runIntervalMinutes();
			} else {
				runScheduler();
			}
			
		}

		private void runIntervalMinutes() {
			// Minimum 15 minutes. The default 60 gives 3,600,000 ms; 60L keeps the product in
			// long.
			int minutes = Math.max(15, devInfo.getValue(fieldName + "_CHECK_INTERVAL", 60)); // Minimum
																			// is
																			// 15
																			// minutes
			long interval = 60L * minutes * 1000L;

			// The first check runs at thread start, before any sleep.
			while (bRunning && !this.isInterrupted()) {
				try {
					checkIfHaveFile();
				} catch (Exception e) {
					error("", e);
				} finally {
					try {
						synchronized (SLEEP_LOCK) {
							// An interrupt during the sleep ends the loop; errors from the check
							// do not.
							sleep(interval);
						}
					} catch (InterruptedException ie) {
						break;
					}
				}
			}
		}

		private void runScheduler() {
			// 600,000 ms is 10 minutes; specific-time schedules poll every 60,000 ms.
			long interval = 600000L; // For run every 10 minutes
			long oneMinInterval = 60000L; // For run every specified time once a
											// day
			boolean isSpecTime = "SPECIFIC".equals(devInfo.getValue(fieldName + "_SCHEDULER_TYPE", "INTERVAL"));
			// Stored per prefix and device id, so the last run survives restarts.
			long lastRun = mwPrefs.getPrefLong(fieldName + "_" + devInfo.getId() + "_LAST_RUN", 0L);

			if (isSpecTime)
				interval = oneMinInterval;

			while (true) {
				if (bRunning && !this.isInterrupted()) {
					if (bRunning && !this.isInterrupted()) {
						try {
							if (Form_Scheduler_Upload.checkSchedule(devInfo, fieldName, lastRun, isSpecTime)) {
								checkIfHaveFile();
								// Updated only when the pass did not throw, so a failed pass is
								// retried at the next poll.
								lastRun = new Date().getTime();
								mwPrefs.setPrefLong(fieldName + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
							}
						} catch (Exception e) {
							error("", e);
						} finally {
							try {
								synchronized (SLEEP_LOCK) {
									sleep(interval);
								}
							} catch (InterruptedException ie) {
								break;
							}
						}
					}
				} else {
					break;
				}
			}
		}
	}

	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}

	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Throwable e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	@Override
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();

			// The interrupt wakes the sleep; the flag alone would wait a full interval.
			checkThread.interrupt();
		}
	}

	public static void main(String args[]) {

	}

}
