/*
 * Moves files between the local disk and remote servers over FTP (Apache Commons Net) and SFTP
 * (JSch), reporting failures through the caller's MWLogger and giving results as a boolean or map
 * rather than throwing. Each FTP session method opens its own FTPClient and applies one timeout to
 * both the control and data connections. It then connects, checks the reply code, logs in,
 * switches to binary mode with optional passive mode and optionally changes directory before doing
 * its work. It disconnects in a finally block. Batch uploads pass one logged-in FTPClient to a
 * private per-file helper, so a single connection serves the whole batch.
 */
package zeyt.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import zeyt.datasource.DataSource;
import zeyt.datasource.FileDataSource;
import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class NetUtils {
	private NetUtils() {} // Prevent instantiation

	/***********************************************
	 * FTP
	 **********************************************/
	public static boolean retrieveFtpFile(MWLogger _mwLog, String devName, String ip, String user, String password, 
			String ftpDir, String ftpFile, String localFile, int timeoutMS, boolean bDelete, boolean bPassive) {
		File f = new File(localFile);
		return retrieveFtpFile(_mwLog, devName, ip, user, password, ftpDir, ftpFile, f, timeoutMS, bDelete, bPassive);
	}

	/**
	 * Downloads into a randomly named temp file beside localFile and moves it onto localFile only
	 * after a complete transfer, so a failed transfer leaves any existing local copy untouched.
	 * Returns true only when both the retrieve and the rename succeed.
	 */
	public static boolean retrieveFtpFile(MWLogger _mwLog, String devName, String ip, String user, String password, 
			String ftpDir, String ftpFile, File localFile, int timeoutMS, boolean bDelete, boolean bPassive) {
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(timeoutMS);
		ftp.setDataTimeout(timeoutMS);
		try {
			if (_mwLog == null) throw new IOException("MWLogger is null");
			LOG = _mwLog;

			// The parent directory must exist, because the temp file below is created in that same
			// directory.
			localFile.getAbsoluteFile().getParentFile().mkdirs();

			ftp.connect(ip);
			int reply = ftp.getReplyCode();
			// FTPReply.isPositiveCompletion accepts only 2xx codes, so any other greeting ends the
			// attempt before login.
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOG.error("NetUtils:FTP:"+devName, localFile.getName()+": Could not connect to the ftp server: "+ip+", "+user+ftp.getStatus());
				return false;
			}

			if (ftp.login(user, password)) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				if (bPassive) ftp.enterLocalPassiveMode();

				if (ftpDir != null && ftpDir.trim().length() > 0) {
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged) {
						LOG.error("NetUtils:FTP:"+devName, localFile.getName()+": Could not change directory: "+ftpDir);
						return false;
					}
				}

				boolean bRet = false;
				// The name combines the current millis with 10 random characters. Placing it in
				// the target's directory keeps the later renameTo within one filesystem.
				File tmpFile = new File(localFile.getParent(), "Tmp"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(10));
				OutputStream out = new FileOutputStream(tmpFile);
				try {
					bRet = ftp.retrieveFile(ftpFile, out);
					if (!bRet) {
						reply = ftp.getReplyCode();
						// Reply 550 means the file is unavailable, so a missing remote file is
						// treated as an expected miss and not logged as an error.
						if (reply != 550)
							LOG.error("NetUtils:FTP:"+devName, localFile.getName()+": Could not get file: "+ip+", "+user+", "+ftp.getStatus()+", "+reply);
					}
				} finally {
					out.close();
					// A failed transfer's partial temp file is discarded, leaving localFile as it
					// was.
					if (!bRet) tmpFile.delete();
				}

				// If the first rename fails, for example because localFile already exists, the old
				// file is deleted and the rename is retried once. If the retry also fails, the
				// temp file is removed and the result becomes false.
				if (bRet && !tmpFile.renameTo(localFile)) {
					localFile.delete();
					if (!tmpFile.renameTo(localFile)) {
						LOG.error("NetUtils:FTP:"+devName, localFile.getName()+": Could not rename temp file: "+tmpFile.getName());
						tmpFile.delete();
						bRet = false;
					}
				}
				// The remote copy is removed only after the local file is in place. The delete
				// result is logged but does not change the return value.
				if (bRet && bDelete) {
					boolean bOK = ftp.deleteFile(ftpFile);
					LOG.log("NetUtils:FTP:"+devName, "Delete: "+bOK);
				}
				LOG.log("NetUtils:FTP:"+devName, localFile.getName()+": "+localFile.length());
				return bRet;	
			} else {
				LOG.error("NetUtils:FTP:"+devName, localFile.getName()+": Could not connect to the ftp server: "+ip+", "+user+", "+ftp.getStatus());
				return false;
			}
		} catch (Exception e) {
			LOG.error("NetUtils:FTP:"+devName, "", e);
		} finally {
			try {
				ftp.disconnect();
			} catch (Exception e) {}

			// This runs on every exit path, including early failures, and removes any zero-length
			// localFile, so an empty file never remains where a download was expected.
			if (localFile != null && localFile.exists() && localFile.length()<=0) {
				LOG.error("NetUtils:FTP:"+devName, "Deleting EMPTY file: "+localFile.getName());
				localFile.delete();
			}
		}
		return false;
	}


	/**
	 * Renames ftpFile to newFileName, both taken relative to ftpDir, over a fresh session. It
	 * returns the server's rename result, and any connect, login, directory or exception failure
	 * yields false.
	 */
	public static boolean renameFtpFile(MWLogger _mwLog, String devName, String ip, String user, String password, 
			String ftpDir, String ftpFile, int timeoutMS, String newFileName, boolean bPassive) {
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(timeoutMS);
		ftp.setDataTimeout(timeoutMS);
		try {
			if (_mwLog == null) throw new IOException("MWLogger is null");
			LOG = _mwLog;

			ftp.connect(ip);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOG.error("NetUtils:FTP:"+devName, ftpFile+": Could not connect to the ftp server: "+ip+", "+user+ftp.getStatus());
				return false;
			}

			if (ftp.login(user, password)) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				if (bPassive) ftp.enterLocalPassiveMode();

				if (ftpDir != null && ftpDir.trim().length() > 0) {
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged) {
						LOG.error("NetUtils:FTP:"+devName, ftpFile+": Could not change directory: "+ftpDir);
						return false;
					}
				}

				boolean bRenamed = ftp.rename(ftpFile, newFileName);
				if (!bRenamed)
					LOG.error("NetUtils:FTP:"+devName, ftpFile+": Could not rename file to: "+newFileName);

				return bRenamed;
			} else {
				LOG.error("NetUtils:FTP:"+devName, ftpFile+": Could not connect to the ftp server: "+ip+", "+user+", "+ftp.getStatus());
				return false;
			}
		} catch (Exception e) {
			LOG.error("NetUtils:FTP:"+devName, "", e);
		} finally {
			try {
				ftp.disconnect();
			} catch (Exception e) {}
		}
		return false;
	}


	public static boolean storeFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user, String password,
			String ftpDir, String ftpFile, String localFile, int timeoutMS, boolean bDelete, boolean bPassive) {
		File f = new File(localFile);
		return storeFtpFile(_mwLog, devName, ip, port, user, password, ftpDir, ftpFile, f, timeoutMS, bDelete, bPassive);
	}

	public static boolean storeFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user, String password, 
			String ftpDir, String ftpFile, File localFile, int timeoutMS, boolean bDelete, boolean bPassive) {
		// Wraps the single file as a one-element batch named ftpFile, so single and multi-file
		// uploads share one code path.
		DataSource[] dataSources = new DataSource[] {
			new FileDataSource(localFile, ftpFile)
		};

		return storeFtpFiles(_mwLog, devName, ip, port, user, password, ftpDir, dataSources, timeoutMS, bDelete, bPassive);
	}

	/**
	 * Uploads each data source under its getName() into ftpDir over one connection. Returns true
	 * only if every upload succeeds; an exception aborts the remaining uploads and yields false.
	 */
	public static boolean storeFtpFiles(MWLogger _mwLog, String devName, String ip, int port, String user, String password,
			String ftpDir, DataSource[] dataSources, int timeoutMS, boolean bDelete, boolean bPassive) {
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(timeoutMS);
		ftp.setDataTimeout(timeoutMS);
		try {
			if (_mwLog == null) throw new IOException("MWLogger is null");
			LOG = _mwLog;

			// Unlike the download and rename methods, this connects on the caller-supplied port.
			ftp.connect(ip, port); //connect to the ftp server
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOG.error("NetUtils:FTP:"+devName, "Could not connect to the ftp server: "+ip+", "+user+ftp.getStatus());
				return false;
			}

			if (ftp.login(user, password)) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				if (bPassive) ftp.enterLocalPassiveMode();

				if (ftpDir != null && ftpDir.trim().length() > 0) {
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged) {
						LOG.error("NetUtils:FTP:"+devName, "Could not change directory: "+ftpDir);
						return false;
					}
				}

				boolean bSto = true;
				// The loop continues after a failed upload, so later sources are still attempted;
				// a single failure makes the overall result false.
				for (int i=0; i<dataSources.length; i++) {
					DataSource dataSource = dataSources[i];
					if (!storeFtpFile(LOG, devName, ip, user, ftp, dataSource, bDelete)) {
						bSto = false;
					}
				}
				return bSto;

			} else {
				LOG.error("NetUtils:FTP:"+devName, ": Could not connect to the ftp server: "+ip+", "+user+", "+ftp.getStatus());
				return false;
			}
		} catch (Exception e) {
			LOG.error("NetUtils:FTP:"+devName, "", e);
		} finally {
			try {
				ftp.disconnect();
			} catch (Exception e) {}
		}
		return false;
	}

	/**
	 * Stores one source on an already logged-in client. Its exceptions propagate to the batch
	 * method's catch, which stops the batch.
	 */
	private static boolean storeFtpFile(MWLogger LOG, String devName, String ip, String user, FTPClient ftp, DataSource dataSource, boolean bDelete) throws FileNotFoundException, IOException {
		String ftpFile = dataSource.getName();
		InputStream in = dataSource.getInputStream();
		boolean bSto;
		try {
			bSto = ftp.storeFile(ftpFile, in);
			if (!bSto) {
				int reply = ftp.getReplyCode();
				// A 550 reply is not logged, matching the download side.
				if (reply != 550)
					LOG.error("NetUtils:FTP:"+devName, ftpFile+": Could not store file: "+ip+", "+user+", "+ftp.getStatus()+", "+reply);
			}
		} finally {
			// The source stream is closed even when storeFile throws.
			in.close();
		}

		// The local source is deleted only after its upload succeeded.
		if (bSto && bDelete) {
			boolean bOK = dataSource.delete();
			LOG.log("NetUtils:"+devName, "Delete: "+bOK);
		}
		return bSto;
	}


	/**
	 * Downloads every regular file in ftpDir to a local temp file and moves each fetched remote
	 * file into a "processed" subdirectory. It returns a map from remote name to temp file. A
	 * connect, login, directory or temp-file failure returns null, while an exception mid-loop is
	 * logged and the files fetched so far are still returned.
	 */
	public static Map<String,File> processFTPDirectory(MWLogger _mwLog, String devName, String ip, String user, String password, 
			String ftpDir, int timeoutMS, boolean bPassive) {
		Map<String,File> downloadedFiles = new HashMap<String,File>();
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(timeoutMS);
		ftp.setDataTimeout(timeoutMS);
		try {
			if (_mwLog == null) throw new IOException("MWLogger is null");
			LOG = _mwLog;

			ftp.connect(ip);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOG.error("NetUtils:FTP:"+devName, "Download files in "+ftpDir+": Could not connect to the ftp server: "+ip+", "+user+ftp.getStatus());
				return null;
			}

			if(ftp.login(user,password)) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				if (bPassive) ftp.enterLocalPassiveMode();

				if (ftpDir != null && ftpDir.trim().length() > 0) {
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged) {
						LOG.error("NetUtils:FTP:"+devName, "Download files in "+ftpDir+": Could not change directory: "+ftpDir);
						return null;
					}
				}
				// The listing is taken before "processed" may be created. A "processed" entry
				// already present is a directory and is skipped by the isDirectory check below.
				FTPFile[] files = ftp.listFiles();
				// Entering "processed" tests whether it exists, and it is created only if that
				// test fails. After a successful test the client steps back to the parent, so the
				// downloads below run in ftpDir.
				boolean bInProcessed = ftp.changeWorkingDirectory("processed");
				if (!bInProcessed && !ftp.makeDirectory("processed")) {
					LOG.error("NetUtils:FTP:"+devName, "Download files in "+ftpDir+": Could not create processed directory");
					return null;
				}
				if (bInProcessed) ftp.changeToParentDirectory();

				for (int i=0;i<files.length;i++){
					FTPFile f = files[i];
					if (f!=null && !f.isDirectory()) {
						File tmpDownloadFile = null;
						try {
							tmpDownloadFile = File.createTempFile(f.getName(), null); 
						} catch (IOException e) {
							LOG.error("NetUtils:FTP:"+devName, "Download files in "+ftpDir+": Could not create temp files");
							return null;
						}
						OutputStream out = new FileOutputStream(tmpDownloadFile);
						boolean bRet;
						try {
							bRet = ftp.retrieveFile(f.getName(), out);
						} finally {
							out.close();
						}
						// A failed retrieve leaves the remote file in place, so it is listed again
						// on the next call.
						if (!bRet) {
							reply = ftp.getReplyCode();
							if (reply != 550)
								LOG.error("NetUtils:FTP:"+devName, f.getName()+": Could not get file: "+ip+", "+user+", "+ftp.getStatus()+", "+reply);
						} else {
							downloadedFiles.put(f.getName(), tmpDownloadFile);
							// The current-millis prefix, e.g. "<millis>_report.txt", keeps
							// repeated uploads of the same name from colliding inside "processed".
							// The rename result is not checked.
							ftp.rename(f.getName(), "processed/"+Calendar.getInstance().getTimeInMillis()+"_"+f.getName());
						}
					}
				}	
			} else {
				LOG.error("NetUtils:FTP:"+devName, "Download files in "+ftpDir+": Could not connect to the ftp server: "+ip+", "+user+", "+ftp.getStatus());
				return null;
			}
		} catch (Exception e) {
			LOG.error("NetUtils:FTP:"+devName, "", e);
		} finally {
			try {
				ftp.disconnect();
			} catch (Exception e) {
			}
		}
		return downloadedFiles;
	}


	/**
	 * Supplies JSch with the fixed password. promptYesNo refuses any prompt whose text contains
	 * SftpUtils.HOST_KEY_CHANGED and answers yes to every other question, such as adding an
	 * unknown host.
	 */
	public static class MyUserInfo implements UserInfo {
		String passwd;

		public MyUserInfo(String password) {
			this.passwd = password;
		}
		public String getPassword() { return passwd; }
		public boolean promptYesNo(String str) { return !str.contains(SftpUtils.HOST_KEY_CHANGED); }
		public String getPassphrase() { return null; }
		public boolean promptPassphrase(String message){ return true; }
		public boolean promptPassword(String message){ return true; }
		public void showMessage(String message){ }
	}

	/**
	 * No-op transfer monitor; count returning true lets each transfer run to the end.
	 */
	public static class MyProgressMonitor implements SftpProgressMonitor {
		public void init(int op, String src, String dest, long max){}
		public boolean count(long count){ return true; }
		public void end() {}
	}

	/**
	 * Uploads each data source over SFTP, checking the host against SftpUtils.KNOWN_HOSTS and
	 * overwriting any same-named remote file. Returns true only if every source was stored; the
	 * first exception stops the batch and yields false.
	 */
	public static boolean storeSFtpFiles(MWLogger LOG, String devName, String sHost, int sPort, String username, String password,
			String directory, DataSource[] dataSources, boolean bDelete, boolean bPassive) {
		Session session = null;

		// A non-positive port falls back to the standard SSH port 22.
		if (sPort <= 0) {
			sPort = 22;
		}

		try {
			if (LOG == null) throw new IOException("MWLogger is null");

			JSch jsch = new JSch();
			jsch.setKnownHosts(SftpUtils.KNOWN_HOSTS.getAbsolutePath());
			session = jsch.getSession(username, sHost, sPort);
			session.setUserInfo(new MyUserInfo(password));
			session.connect();

			Channel channel = session.openChannel("sftp");
			channel.connect();

			ChannelSftp channelSftp = (ChannelSftp)channel;
			if(!StringUtils.isBlank(directory))
				channelSftp.cd(directory);

			/***** store file *****/
			int mode = ChannelSftp.OVERWRITE;
			for (int i=0; i<dataSources.length; i++) {
				SftpProgressMonitor monitor = new MyProgressMonitor();
				// The stream is closed even when put throws, and the source is deleted only after
				// its put returned.
				InputStream in = dataSources[i].getInputStream();
				try {
					channelSftp.put(in, dataSources[i].getName(), monitor, mode);
				} finally {
					in.close();
				}
				if (bDelete) {
					boolean bOK = dataSources[i].delete();
					LOG.log("NetUtils:"+devName, "Delete: "+bOK);
				}
			}

			channelSftp.exit();
			return true;
		} catch (Exception e) {
			LOG.error("NetUtils:FTP:"+devName, "", e);
			return false;
		} finally {
			// The session is disconnected on every path, including failures after it connected.
			if (session != null)
				try {session.disconnect();} catch (Exception e) {}
		}
	}

}
