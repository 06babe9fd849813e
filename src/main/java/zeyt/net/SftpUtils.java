/*
 * Uploads data sources to, or downloads one file from, an SFTP server through JSch. Each public
 * method checks the logger, opens a session by password, by key file, or by whichever of the two
 * is given, and passes it to a private store or retrieve helper. That helper opens an sftp
 * channel, changes directory when one is named, transfers, and disconnects the session in its
 * finally block. Host keys are checked against KNOWN_HOSTS through MyUserInfo. Failures after the
 * logger check are logged under "SftpUtils:" plus devName and returned as false.
 */
package zeyt.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import zeyt.datasource.DataSource;
import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class SftpUtils {

  private SftpUtils(){}

  /** The host keys met so far, in the working folder: a host's first key is kept, and a changed one refused. */
  public static final File KNOWN_HOSTS = new File("known_hosts");
  /**
   * promptYesNo refuses any prompt whose text contains this phrase, which is how a changed key for
   * a known host is turned down.
   */
  static final String HOST_KEY_CHANGED = "REMOTE HOST IDENTIFICATION HAS CHANGED";

  public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, 
      String username, String password, 
      String directory, DataSource[]dataSources)  throws IOException
  {
    // A null logger is thrown as IOException because later failures are caught and reported only
    // through it.
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, password, sPort);
      return storeSftpFiles(LOG, devName, session, directory, dataSources);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, 
      String username, File sshKeyFile, String passPhrase, 
      String directory, DataSource[]dataSources)  throws IOException
  {
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, sshKeyFile, passPhrase, sPort);
      return storeSftpFiles(LOG, devName, session, directory, dataSources);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  /**
   * connectToSftp uses the key file when sshKeyFile is non-null and the password otherwise.
   */
  public static boolean storeSftpFiles(MWLogger LOG, String devName, String sHost, int sPort, 
      String username, String password, 
      File sshKeyFile, String passPhrase, 
      String directory, DataSource[]dataSources)  throws IOException
  {
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, password, sshKeyFile, passPhrase, sPort);
      return storeSftpFiles(LOG, devName, session, directory, dataSources);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  /**
   * sftpFile is passed to ls, so it may be a pattern; the first plain file listed is the one
   * downloaded.
   */
  public static boolean retrieveSftpFile(MWLogger LOG, String devName, String sHost, int sPort, 
      String username, String password, 
      String directory, String sftpFile, File localFile)  throws IOException
  {
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, password, sPort);
      return retrieveSftpFiles(LOG, devName, session, directory, sftpFile, localFile);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  public static boolean retrieveSftpFile( MWLogger LOG, String devName, String sHost, int sPort, 
      String username, File sshFile, String passPhrase, String directory, String sftpFile, File localFile) throws IOException
  {
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, sshFile, passPhrase, sPort);
      return retrieveSftpFiles(LOG, devName, session, directory, sftpFile, localFile);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  public static boolean retrieveSftpFile( MWLogger LOG, String devName, String sHost, int sPort, 
      String username, String password, 
      File sshFile, String passPhrase,
      String directory, String sftpFile, File localFile) throws IOException
  {
    if (LOG==null)
      throw new IOException("MWLogger is null");

    Session session = null;
    try{
      session = connectToSftp(username, sHost, password, sshFile, passPhrase, sPort);
      return retrieveSftpFiles(LOG, devName, session, directory, sftpFile, localFile);
    }catch (Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }
  }

  /**
   * Uploads each data source under its own name, replacing any same-named remote file. Sources go
   * in array order; an exception on one ends the loop and returns false, leaving earlier uploads
   * on the server. The session is always disconnected in finally, so it serves this one call.
   */
  private static boolean storeSftpFiles(MWLogger LOG, String devName, Session session, String directory, DataSource[]dataSources){
    try{
      ChannelSftp channel = openChannel(session);

      if (!StringUtils.isBlank(directory))
        channel.cd(directory);

      int mode = ChannelSftp.OVERWRITE;
      for(int i=0; i<dataSources.length; i++){
        SftpProgressMonitor monitor = new NetUtils.MyProgressMonitor();
        InputStream in = dataSources[i].getInputStream();
        try{
          channel.put(in, dataSources[i].getName(), monitor, mode);
        }finally{
          in.close();
        }
      }
      channel.exit();
      return true;
    }catch(Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }finally{
      if (session!=null)
        try{
        session.disconnect();
        }catch(Exception e){
        }
    }
  }

  /**
   * Writes to a temporary file beside localFile first, so localFile is only replaced after the
   * download and the remote delete both succeeded. At most one file is taken per call, because of
   * the break after the first plain entry.
   */
  private static boolean retrieveSftpFiles(MWLogger LOG, String devName, Session session, 
      String directory, String sftpFile, File localFile){
    try{
      ChannelSftp channel = openChannel(session);

      if (!StringUtils.isBlank(directory))
        channel.cd(directory);

      // A localFile with no parent folder makes getParentFile return null; the resulting exception
      // ends in the outer catch as false.
      localFile.getParentFile().mkdirs();
      // The name is Tmp, the current milliseconds, an underscore and ten random characters, in
      // localFile's own folder.
      File tmpFile=new java.io.File(localFile.getParent(), "Tmp"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(10));
      OutputStream out = new java.io.FileOutputStream(tmpFile); 
      boolean success=true;
      try{
        Vector<ChannelSftp.LsEntry> list = channel.ls(sftpFile);
        for(ChannelSftp.LsEntry entry : list) {
          if (!entry.getAttrs().isDir()){
            channel.get(entry.getFilename(), out);
            // Removed only after get has written it out; if rm fails the catch marks failure, so
            // the local copy is dropped while the remote file stays.
            channel.rm(entry.getFilename());
            break;
          }
        }
      }catch(Exception e){
        LOG.error("SftpUtils:"+devName, sftpFile, e);
        success=false;
      }finally{
        out.close();
      }
      // On failure the partial temp file is deleted; a failed rename is logged and returned as
      // false, leaving the temp file in place.
      if (!success)
        tmpFile.delete();
      else if (!tmpFile.renameTo(localFile)){
        LOG.error("SftpUtils:"+devName, tmpFile.getAbsolutePath(), new IOException("Cannot rename to "+localFile.getAbsolutePath()));
        success=false;
      }

      channel.exit();
      return success;
    }catch(Exception e){
      LOG.error("SftpUtils:"+devName, "", e);
      return false;
    }finally{
      if (session!=null)
        try{
        session.disconnect();
        }catch(Exception e){
        }
    }
  }

  /**
   * Password login; a port of 0 or below becomes 22. StrictHostKeyChecking ask routes unknown or
   * changed host keys through MyUserInfo.promptYesNo.
   */
  private static Session connectToSftp(String username, String host, String password, int port) throws JSchException{

    if (port<=0)
      port = 22;

    JSch jsch = new JSch();
    jsch.setKnownHosts(KNOWN_HOSTS.getAbsolutePath());
    Session session = jsch.getSession(username, host, port);
    UserInfo ui = new MyUserInfo(password, "");
    session.setUserInfo(ui);
    java.util.Properties config = new java.util.Properties();
    config.put("StrictHostKeyChecking", "ask");
    session.setConfig(config);
    session.connect();
    return session;
  }

  /**
   * Key login: the key file is loaded with passPhrase and only publickey authentication is tried;
   * StrictHostKeyChecking is left unset here.
   */
  private static Session connectToSftp(String username, String host, File sshKey, String passPhrase, int port) throws JSchException {

    if (port<=0)
      port = 22;

    JSch jsch = new JSch();
    jsch.setKnownHosts(KNOWN_HOSTS.getAbsolutePath());
    jsch.addIdentity(sshKey.getAbsolutePath(), passPhrase);
    Session session = jsch.getSession(username, host, port );
    UserInfo ui = new MyUserInfo("", passPhrase);
    session.setUserInfo(ui);
    java.util.Properties config = new java.util.Properties();
    config.put("PreferredAuthentications", "publickey");
    session.setConfig(config);
    session.connect();
    return session;
  }

  /**
   * A non-null sshKey means publickey only, as in key login; without one it sets ask checking as
   * password login does.
   */
  private static Session connectToSftp(String username, String host, 
      String password, File sshKey, String passPhrase, int port) 
          throws JSchException 
  {
    if (port<=0)
      port = 22;

    JSch jsch=new JSch();
    jsch.setKnownHosts(KNOWN_HOSTS.getAbsolutePath());

    java.util.Properties config = new java.util.Properties();
    if (null!=sshKey){
      jsch.addIdentity(sshKey.getAbsolutePath(), passPhrase);
      config.put("PreferredAuthentications", "publickey");
    }else{
      config.put("StrictHostKeyChecking", "ask");
    }

    Session session=jsch.getSession(username, host, port);
    session.setUserInfo(new MyUserInfo(password, passPhrase));
    session.setConfig(config);
    session.connect();
    return session;
  }

  /**
   * Connected before return; the cast holds because JSch opens an "sftp" channel as a ChannelSftp.
   */
  private static ChannelSftp openChannel(Session session) throws JSchException {
    Channel channel = session.openChannel("sftp");
    channel.connect();
    ChannelSftp c = (ChannelSftp) channel;
    return c;
  }

  /**
   * Answers JSch prompts without a user: the password and passphrase prompts return true so JSch
   * reads the stored values, and messages are ignored.
   */
  public static class MyUserInfo implements UserInfo{

    private final String password;
    private final String passPhrase;

    public MyUserInfo(String password, String passPhrase){
      this.password=password;
      this.passPhrase=passPhrase;
    }

    public String getPassword(){ return password; }
    // Yes to a new host (its key is then kept in KNOWN_HOSTS), no to a known host whose key changed.
    public boolean promptYesNo(String str){ return !str.contains(HOST_KEY_CHANGED); }
    public String getPassphrase(){ return passPhrase; }
    public boolean promptPassphrase(String message){ return true; }
    public boolean promptPassword(String message){ return true; }
    public void showMessage(String message){}
  }
}
