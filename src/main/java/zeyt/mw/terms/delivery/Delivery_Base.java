/*
 * Polls a web server for delivery jobs on a background thread, downloads each listed job, hands it
 * to the subclass, and reports the outcome back to the server. init stores the collaborators and
 * replaces any running polling thread. That thread calls checkIfHaveJobs, which lists files and
 * runs processDelivery on each one; processDelivery checks the body for server messages, calls the
 * subclass, then posts MarkAsDownloaded or MarkAsFailed. Every request goes through getConnection,
 * which posts the credentials plus extra parameters. Two maps of delivery id to start time let
 * later listings skip deliveries already in progress or done.
 */
package zeyt.mw.terms.delivery;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.util.Encoder;

public abstract class Delivery_Base implements MWDevice {

  protected MWDeviceInfo devInfo;
  protected HandPunchMW  hpMW = null;
  protected MWLogger     mwLog = null;
  protected MWPreferences mwPreferences = null;

  private CheckThread checkThread = null;
  /**
   * Guards the two delivery maps, which are plain HashMaps; they are only read or written from
   * code reached through checkIfHaveJobs, which holds this lock.
   */
  private final Object jobLock = new Object();

  /**
   * Ids handed to the subclass but not yet settled, mapped to the millisecond time processing
   * began. An entry leaves on success (it moves to the processed map), on a false result, or on a
   * RuntimeException.
   */
  private Map<String, Long> processingDeliveryIds = new HashMap<>();
  /**
   * Ids handled successfully, keeping the start time copied from the processing map. Pruning only
   * happens once the map holds 50 or more entries; see checkProcessedDeliveriesMap.
   */
  private Map<String, Long> processedDeliveryIds = new HashMap<>();

  @Override
  public synchronized boolean init(MWDeviceInfo devInfo, HandPunchMW hpMW, MWLogger mwLog, MWPreferences mwPreferences) {

    this.devInfo  = devInfo;
    this.hpMW     = hpMW;
    this.mwLog    = mwLog;
    this.mwPreferences = mwPreferences;

    debug("Initializing");

    // A repeat init stops the old thread first: clear its flag, notify to end its wait early, then
    // join. If the thread is in the middle of a check, join blocks until that check and the loop
    // pass finish.
    if (checkThread != null) {

      debug("!!! Thread Was Running: Killing Thread");
      checkThread.stopRunning();
      try {
        synchronized (checkThread.SLEEP_LOCK) {
          checkThread.SLEEP_LOCK.notify();
        }
        checkThread.join();
      } catch (InterruptedException e) {
        error("", e);
      }
    }

    // When this device value is true no polling thread is started, so this device never polls on
    // its own.
    if (!devInfo.getValue("PRINTER_COVER_OR_INSTRUCTION_PAGE", false)) {
      checkThread = new CheckThread();
      checkThread.start();
    }

    return true;
  }

  @Override
  public final MWDeviceInfo getDevInfo() {
    return this.devInfo;
  }

  public final HandPunchMW getHandPunchMW() {
    return this.hpMW;
  }

  @Override
  public final Object sendMessage(String messageType, String data) {
    Object objToRet = null;
    log("Message: " + messageType);
    try {

      // CHECK_FOR_JOBS only wakes the polling thread and returns null. Other types go to the
      // subclass. Any exception is logged and null is returned.
      if ("CHECK_FOR_JOBS".equals(messageType)) {
        checkThread.checkNow();
      } else {
        objToRet = _sendMessage(messageType, data);
      }

      log("Message SENT: " + messageType);
    } catch (Exception e) {
      e.printStackTrace();
      error("Could not send message: " + messageType, e);
    }
    return objToRet;
  }

  protected abstract Object _sendMessage(String messageType, String data);




  // Opens a connection to the job file and posts the basic parameters
  // followed by any extra ones.
  protected abstract String getJobFile();
  /**
   * The URL is the server URL followed by the subclass's job file path. Writing the form body to
   * the output stream sends it before the caller reads the response, and closing it here finishes
   * that body. Extra parameter names are written as given and only their values are URL-encoded;
   * they follow HashMap order.
   */
  private URLConnection getConnection(Map<String, String> extraParams) throws IOException {
    WebAppsConnection wac = hpMW.getWebAppsConnection();
    String  url = wac.getServerURL() + getJobFile();

    URL u = new URL(url);
    URLConnection uConn = u.openConnection();

    //check for proxy:
    if(mwPreferences.getProxyPort() > 0 && !(MWUtils.isBlank(mwPreferences.getProxyServer()))) {
      // Basic credentials: base64 of "user:password", added only when a proxy port above 0 and a
      // non-blank proxy server are configured.
      String encoded = new String(Base64.byteArrayToBase64((mwPreferences.getProxyUser() + ":" + mwPreferences.getProxyPassword()).getBytes()));
      uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
    }

    uConn.setDoOutput(true);
    uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

    PrintWriter out = new PrintWriter(uConn.getOutputStream());
    out.print ("Company="       + Encoder.URL.encode(mwPreferences.getCompId()));
    out.print ("&Password="     + Encoder.URL.encode(mwPreferences.getSystemPassword()));
    // These three values are written without URL encoding, unlike company and password.
    out.print ("&TerminalId="   + getDevInfo().getId());
    out.print ("&MiddlewareId=" + mwPreferences.getInstallationId());
    out.print ("&Version="      + HandPunchMW.VERSION);

    if (extraParams != null) {
      Iterator<String> itr = extraParams.keySet().iterator();
      while (itr.hasNext()) {
        String prm = itr.next();
        String val = extraParams.get(prm);
        out.print("&" + prm + "=" + Encoder.URL.encode(val));
      }
    }

    out.flush();
    out.close();
    return uConn;
  }

  /**
   * One line of the server's file listing. toString gives "id:name" for log lines.
   */
  public static class FileInfo {

    public final String deliveryId;
    public final String fileName;
    public final String fileDescription;

    FileInfo(String deliveryId, String _fileName, String _desc) {
      this.fileName = _fileName;
      this.deliveryId = deliveryId;
      this.fileDescription = _desc;
    }

    @Override
    public String toString() {
      return deliveryId + ":" + fileName;

    }

  }


  /**
   * Watchdog for the file listing. If nobody calls done within the wait, it restarts the whole
   * system. done clears the flag and interrupts the thread; the resulting InterruptedException is
   * swallowed and no restart happens.
   */
  private class KillThread extends Thread {
    private final Object SLEEP_LOCK = new Object();
    boolean bRestartSystem = true;

    public void done() {
      bRestartSystem = false;
      this.interrupt();
    }

    @Override
    public void run() {
      try {
        synchronized (SLEEP_LOCK) {
          // 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
          SLEEP_LOCK.wait(10 * 60 * 1000);
        }
      } catch (Throwable e) {}

      if (bRestartSystem) {
        restart();
      }
    }

    protected void restart() {
      hpMW.restartSystem();
    }
  }

  /**
   * Never throws: errors are logged and whatever was collected so far is returned, possibly an
   * empty list. Each response line is expected as "deliveryId&file&desc", and the name and
   * description are URL-decoded. A line whose id is in either map is skipped. Any other line that
   * does not split into exactly three parts is logged as an error. A blank id bypasses both map
   * checks.
   */
  private List<FileInfo> getRemoteFiles() {
    KillThread killThread = new KillThread();
    killThread.start();

    List<FileInfo> fileInfos = new ArrayList<>();

    try {
      debug("Loading Files List");

      Map<String, String> extraParams = new HashMap<>();
      extraParams.put("Action", "ListFiles");

      URLConnection uConn = getConnection(extraParams);

      BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));

      String inputLine = null;
      while ((inputLine = reader.readLine()) != null) {
        //DeliveryId&file&desc
        String[] s = MWUtils.splitString(inputLine, "&");
        if (null != s[0] && s[0].length() > 0 && processedDeliveryIds.containsKey(s[0])) {
          debug("Skipping delivery as it was already processed. Delivery id: " + s[0]);
        } else if (null != s[0] && s[0].length() > 0 && processingDeliveryIds.containsKey(s[0])) {
          debug("Skipping delivery as it is being processed. Delivery id: " + s[0]);
        } else {
          if (s.length == 3) {
            s[1] = Encoder.URL.decode(s[1]);
            s[2] = Encoder.URL.decode(s[2]);
            FileInfo fileInfo = new FileInfo(s[0], s[1], s[2]);
            fileInfos.add(fileInfo);
          } else {
            error(inputLine);
          }
        }
      }
      reader.close();
    } catch (IOException e) {
      error("Communication error with server", e);
    } catch (Exception e) {
      error("Internal exception", e);
    } finally {
      // Runs on success and on every exception, so a listing that finished or failed never
      // triggers a restart.
      killThread.done();
    }

    return fileInfos;
  }


  /**
   * Downloads one delivery into a temp file using a 1024-byte buffer. A body that holds server
   * messages returns false without calling MarkAsFailed. Otherwise the subclass processes the
   * file, and the result decides whether the server is told MarkAsDownloaded, with the file
   * digest, or MarkAsFailed.
   */
  private boolean processDelivery(FileInfo fileInfo) throws Exception {

    debug("Downloading File: " + fileInfo.deliveryId);

    //Downloading the file
    Map<String, String> extraParams = new HashMap<>();
    extraParams.put("Action", "Download");
    extraParams.put("DeliveryId", fileInfo.deliveryId);

    URLConnection uConn = getConnection(extraParams);
    InputStream in = uConn.getInputStream();
    File file = File.createTempFile("DeliveryJob", ".tmp");
    int numMoved = MWUtils.move(in, new FileOutputStream(file), 1024);
    in.close();

    debug("Downloaded " + numMoved + " bytes.");


    // Parsing errors and messages.
    boolean hasServerMessages = processWarningErrorInfo(file);
    // Any line starting with "Error: ", "Warning: " or "Info: " marks the body as messages rather
    // than a job. For example, a body of "Info: No Files" deletes the file and returns false.
    if (hasServerMessages) {
      file.delete();
      return false;
    }

    String digest = MWUtils.digest(file);
    debug("File Digest (" + fileInfo + ")=" + digest);
    // Recorded only after the download and message checks pass, so a later listing skips this id
    // while the subclass works on it.
    processingDeliveryIds.put(fileInfo.deliveryId, System.currentTimeMillis());

    //Processing Device Specific Delivery
    boolean bOK;
    try {
      bOK = processDelivery(file, fileInfo);
    } catch (RuntimeException e) {
      // Dropping the id lets a later listing offer it again. The rethrow reaches checkIfHaveJobs,
      // which logs it and returns false.
      processingDeliveryIds.remove(fileInfo.deliveryId);
      throw e;
    }

    if (bOK) {
      //Marking as downloaded, if processing successful

      //Removing old entries from processedDeliveryIds map
      checkProcessedDeliveriesMap();

      // The id moves to processed before the server confirms. If MarkAsDownloaded fails, it is
      // still skipped until pruning removes it.
      processedDeliveryIds.put(fileInfo.deliveryId, processingDeliveryIds.get(fileInfo.deliveryId));
      processingDeliveryIds.remove(fileInfo.deliveryId);

      extraParams = new HashMap<>();
      extraParams.put("Digest", digest);
      extraParams.put("Action", "MarkAsDownloaded");
      extraParams.put("DeliveryId", fileInfo.deliveryId);
      uConn = getConnection(extraParams);

      BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
      String inputLine = null;
      // Becomes true only if some reply line equals "OK" or "Info: No Files". Earlier lines go to
      // debug.
      bOK = false;

      while ((inputLine = reader.readLine()) != null) {
        if (MWUtils.equals("OK", inputLine) || MWUtils.equals("Info: No Files", inputLine)) {
          bOK = true;
          break;
        } else {
          debug(inputLine);
        }
      }
      reader.close();

      if (bOK) {
        //Job executed successfuly and Marking as downloaded was successfull
        file.delete();
        return bOK;
      } else {
        error("Could not download file.");
        return bOK;
      }
    } else {

      // Removed from processing but not added to processed, so the server may list it again on a
      // later pass. The MarkAsFailed reply is only logged.
      processingDeliveryIds.remove(fileInfo.deliveryId);

      //Marking as failed
      extraParams = new HashMap<>();
      extraParams.put("Action", "MarkAsFailed");
      extraParams.put("DeliveryId", fileInfo.deliveryId);
      uConn = getConnection(extraParams);

      BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
      String inputLine = null;
      while ((inputLine = reader.readLine()) != null) {
        if (MWUtils.equals("OK", inputLine)) {
          debug("Marked the delivery as failed. DeliveryId: " + fileInfo.deliveryId);
          break;
        } else {
          debug("Failed to mark the delivery as failed. DeliveryId: " + fileInfo.deliveryId);
        }
      }
      reader.close();

    }

    return bOK;
  }

  /**
   * Drops entries older than 86,400,000 ms (24 hours), but only once the map has 50 or more
   * entries. For example, 50 entries all newer than a day stay, and the map keeps growing.
   * Iterating over a copy of the keys allows removal during the loop.
   */
  private void checkProcessedDeliveriesMap() {
    if (processedDeliveryIds.size() >= 50) {
      Set<String> keySet = new HashSet<>(processedDeliveryIds.keySet());
      for (String deliveryId : keySet) {
        long entryTime = processedDeliveryIds.get(deliveryId);
        if ((System.currentTimeMillis() - entryTime) > 24 * 60 * 60 * 1000) {
          processedDeliveryIds.remove(deliveryId);
        }
      }
    }
  }

  /**
   * Subclass hook: returns true when the downloaded job was carried out. That result decides which
   * mark is sent to the server.
   */
  protected abstract boolean processDelivery(File deliveryJob, FileInfo fileInfo);

  /**
   * Returns true only if at least one file was listed and every one succeeded. It stops at the
   * first failure and leaves the rest for a later pass. Runs under its own lock, not the one init
   * holds.
   */
  private boolean checkIfHaveJobs() throws Exception {
    synchronized (jobLock) {
      try {

        // ----- File processing
        // Device specific

        if (!canAcceptJobs()) {
          // Returning false here makes the polling thread wait a full interval before asking
          // again.
          return false;
        }

        List<FileInfo> remoteFiles = getRemoteFiles();
        // An empty listing, including one after a logged communication error, falls through to
        // return false.
        if (remoteFiles.size() == 0) {
          debug("No Files To Download");
        } else {

          for (int i = 0; i < remoteFiles.size(); i++) {
            FileInfo fi = remoteFiles.get(i);
            boolean success = processDelivery(fi);

            if (!success) {
              return false;
            }
          }

          return true;
        }
      } catch (IOException e) {
        e.printStackTrace();
        error("Communication error with server", e);
      } catch (Exception e) {
        e.printStackTrace();
        error("Internal exception", e);
      }

      return false;
    }
  }

  protected abstract boolean canAcceptJobs();


  /**
   * Reads every line instead of stopping at the first match. Error and warning text goes to the
   * error log and info text goes to debug, each with its prefix removed.
   */
  private boolean processWarningErrorInfo(File f) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(f));
    String inputLine = null;
    boolean hasServerMessages = false;

    while ((inputLine = reader.readLine()) != null) {
      //Parsing messages and errors
      if (inputLine.startsWith("Error: ")) {
        error(inputLine.substring("Error: ".length()));
        hasServerMessages = true;
      } else if (inputLine.startsWith("Warning: ")) {
        error(inputLine.substring("Warning: ".length()));
        hasServerMessages = true;
      } else if (inputLine.startsWith("Info: ")) {
        debug(inputLine.substring("Info: ".length()));
        hasServerMessages = true;
      }
    }
    reader.close();
    return hasServerMessages;
  }

  // -- Thread that periodically checks the server for deliveries
  private class CheckThread extends Thread {

    final Object SLEEP_LOCK = new Object();
    protected boolean bRunning = true;

    public void stopRunning() {
      bRunning = false;
    }

    /**
     * notify only wakes a thread that is already waiting. A call made while a check is running has
     * no effect, and the thread then waits its normal time.
     */
    public void checkNow() {
      log("!!! Check Now Called !!!");
      synchronized (SLEEP_LOCK) {
        SLEEP_LOCK.notify();
      }
    }

    @Override
    public void run() {
      // The interval is read once, so a later change in the subclass value needs a new thread,
      // created through init.
      long interval = getCheckInterval();
      if (canUseScheduler()) {
        runScheduler(interval);
      }
      else {
        boolean success = false;
        while (bRunning) {

          try {
            success = checkIfHaveJobs();
          } catch (Throwable e) {
            error("", e);
          }

          try {
            if (!success) {
              synchronized (SLEEP_LOCK) {
                SLEEP_LOCK.wait(interval);
              }
            } else {
              synchronized (SLEEP_LOCK) {
                SLEEP_LOCK.wait(1000 * 5);
              }
            }

          } catch (InterruptedException ee) {
            // interrupted() clears the interrupt flag, so the loop carries on for as long as
            // bRunning stays true.
            interrupted();
          } catch (Throwable ee) {
            error("", ee);
          }
        }
      }
    }

    /**
     * Checks for jobs only on passes where checkScheduler returns true. success is not reset on
     * other passes, so after a successful check the loop keeps using the 5-second wait until a
     * later check fails.
     */
    private void runScheduler(long interval) {
      boolean success = false;

      while (bRunning)
      {
        // Leaves the loop if the interrupt flag is set at the top of a pass. The wait's catch
        // clears that flag.
        if (isInterrupted()) break;

        try {

          if (checkScheduler()) {
            success = checkIfHaveJobs();
          }
        } catch (Exception e) {
          error("", e);
        }  finally {

          try {
            if (!success) {
              synchronized (SLEEP_LOCK) {
                SLEEP_LOCK.wait(interval);
              }
            } else {
              synchronized (SLEEP_LOCK) {
                SLEEP_LOCK.wait(1000 * 5);
              }
            }
          } catch (InterruptedException ee) {
            interrupted();
          } catch (Throwable ee) {
            error("", ee);
          }
        }
      }
    }
  }


  /**
   * Writes only when the middleware is in debug mode.
   */
  public final void debug(String msg) {
    if (hpMW.isDebug()) {
      log(msg);
    }
  }

  /**
   * The log source is the subclass prefix followed by the device name.
   */
  public final void log(String msg) {
    mwLog.log(getLogPrefix() + devInfo.getName(), msg);
  }

  public final void error(String msg) {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg);
  }
  public final void error(String msg, Exception e) {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
  }
  /**
   * Overload resolution sends Exception arguments to the overload above and other Throwables here.
   * Both log the same way.
   */
  public final void error(String msg, Throwable e) {
    mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
  }

  protected abstract String getLogPrefix();

  /**
   * Follows the same stop sequence as init and blocks until the thread ends, including any check
   * in progress.
   */
  @Override
  public final void stopRunning() {
    if (checkThread != null) {
      debug("Stopping Running");
      checkThread.stopRunning();
      try {
        synchronized (checkThread.SLEEP_LOCK) {
          checkThread.SLEEP_LOCK.notify();
        }
        checkThread.join();
        debug("Stopped");
      } catch (InterruptedException e) {
        error("", e);
      }
    }
  }


  protected abstract long getCheckInterval();

  /**
   * Defaults to false, which selects the plain polling loop. Overriding it to true hands timing to
   * checkScheduler.
   */
  protected boolean canUseScheduler()
  {
    return false;
  }


  /**
   * Defaults to false. A subclass that enables the scheduler without overriding this never checks
   * for jobs.
   */
  protected boolean checkScheduler()
  {
    return false;
  }

  /**
   * Defaults to false unless a subclass overrides it.
   */
  protected boolean isSpecTime()
  {
    return false;
  }

  /**
   * Defaults to -1 unless a subclass overrides it.
   */
  protected long getLastRun()
  {
    return -1;
  }
}
