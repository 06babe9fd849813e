/*
 * Drives wand readers (master units, each with numbered stations) through a native DLL called by
 * name via xFunction, and keeps one shared engine per process. It scans masters and stations,
 * reads each wand's info and punch data into files, and uploads a program, a format (FMT) file and
 * a code cross-reference (XRF) file, the last two built here from device settings, accounts and
 * cost centers. Work is usually queued as MacSemaCmd objects that a single background thread runs
 * one at a time. Every DLL call goes through synchronized call_ wrappers that share one
 * open-session record (currentMasterId, currentStation, currentCount), so each call_InitWandComm
 * must be matched by call_CloseWandComm. State changes are posted as named events to the listener
 * chain.
 */
package zeyt.mw.terms.macsema;

import com.excelsior.xFunction.Argument;
import com.excelsior.xFunction.Pointer;
import com.excelsior.xFunction.xFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.CostCenter;
import zeyt.mw.DeviceListener;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class MacSemaEngine {

  /**
   * Private so that getMacSemaEngine is the only way to build an instance.
   */
  private MacSemaEngine() {
  }

  protected HandPunchMW hpMW = null;

  protected MWLogger mwLog = null;

  protected MWPreferences mwPrefs = null;

  /**
   * Started once in getMacSemaEngine and drains cmdQueque for the life of the process.
   */
  private RunCmdsThread runCmdsThread;

  public void debug(String msg) {
    if (hpMW.isDebug()) {
      String s = "MacSema.Eng";
      // The tag gains the open session's ids once call_InitWandComm has set currentMasterId above
      // its idle value of -3.
      if (currentMasterId > -1) {
        s += "." + currentMasterId;
      }
      if (currentMasterId > -1) {
        s += "." + currentStation;
      }
      mwLog.log(s, msg);
    }
  }

  public void log(String msg) {
    mwLog.log("MacSema.Eng", msg);
  }

  public void error(String msg) {
    mwLog.error("MacSema.Eng", msg);
  }

  public void error(String msg, Exception e) {
    mwLog.error("MacSema.Eng", msg, e);
  }

  private static MacSemaEngine instance;

  /**
   * Builds the shared instance on the first call. The DLL name comes from the MacSemaEngine.DLL
   * property when it is non-blank, otherwise dllName keeps its default. Log and preferences come
   * from hpMW, and the command thread is started.
   */
  public synchronized static MacSemaEngine getMacSemaEngine(HandPunchMW hpMW, MWDeviceInfo devInfo) {
    if (instance == null) {
      instance = new MacSemaEngine();
      String dllName = hpMW.getProperty("MacSemaEngine.DLL");
      if (dllName != null && (dllName = dllName.trim()).length() > 0) {
        instance.dllName = dllName;
      }
      instance.mwLog = hpMW.getLog();
      instance.hpMW = hpMW;
      instance.mwPrefs = hpMW.getPreferences();

      instance.runCmdsThread = instance.new RunCmdsThread();
      instance.runCmdsThread.start();
    }
    // Overwritten on every call, so the last caller's MACSEMA_INIT_OPTIONS apply to later
    // sessions. A blank value falls back to " -PU" in getInit_ParamString.
    instance.init_Params = devInfo.getValue("MACSEMA_INIT_OPTIONS", "");
    return instance;

  }
  /**
   * isUpgradeProgram compares a wand's reported version against this value, ignoring case.
   */
  public String currentProgramVersion = "02.19p";

  public String defaultApp_FileName = "macsema.hex";

  public String defaultFMT_FileName = "macsema.FMT";

  public String defaultXRF_FileName = "macsema.XRF";

  /*
   * we keep this info in an application file in the format: macsema.nn.nnp.hex
   */

  public String getApp_FileName(Wand w) {
    String fileName = "macsema." + currentProgramVersion + ".hex";
    File file = new File(fileName);
    if (file.exists() && file.canRead()) {
      error("Could Not Get AppFile: " + fileName);
      return fileName;
    }else{
      debug("AppFile: " + fileName);
    }
    return defaultApp_FileName;
  }

  /**
   * Builds the format settings lines from the device settings and writes them, CRLF-terminated, to
   * a temp file with a timestamp suffix. It then deletes fmtFileName and copies the temp file into
   * its place. Returns false on a write, delete or copy failure.
   */
  public boolean generateFMTFile(MWDeviceInfo d, String fmtFileName) {
    String name = d.getTimeZone();
    TimeZone tz = null;
    if (!MWUtils.isBlank(name)) {
      tz = TimeZone.getTimeZone(name);
    }
    // TimeZone.getTimeZone returns GMT for an unknown ID. A GMT result for a name that doesn't
    // start with GMT is therefore treated as unrecognised, and the host's default zone is used
    // instead.
    if (tz == null || ("GMT".equals(tz.getID()) && !name.startsWith("GMT"))) {
      tz = TimeZone.getDefault();
    }
    Calendar now = Calendar.getInstance(tz);
    // Both offsets are whole hours, truncated by integer division. A zone at -5 h during daylight
    // time gives ZONE_OFFSET -18000000 → -5 and DST_OFFSET 3600000 → 1. A +5:30 zone gives
    // 19800000 / 3600000 → 5.
    int DST_Offset = now.get(Calendar.DST_OFFSET) / 3600000;
    int GMT_Offset = now.get(Calendar.ZONE_OFFSET) / 3600000;

    List<String> list = new ArrayList<String>();
    list.add("PROGRAM macsema.hex");
    list.add("WDWTIME oo/dd/yy hh:mmp");
    list.add("CLOCKSAME 60");
    list.add("DWNCOLINDEX N");
    list.add("DWNTIME oo/dd/yyyy");
    list.add("DWNTIME hh:mm:ss");
    list.add("DWNWANDID Y");
    list.add("DWNSYM Y");

    list.add("DESCPREFIX N");
    list.add("DWNFOOTER N");
    list.add("SEPARATOR 9");
    list.add("QUOTES N");
    list.add("EOL 13,10");
    list.add("ABOUT WEBAPPS");
    list.add("CREATOR WEBAPPS");
    list.add("BEEPGOODREAD 165,1000");

    list.add("DWNDEF CBS");

    // The sign is flipped: GMT_Offset -5 is written as "TIMEZONE 5". DAYLIGHT is 1 whenever any
    // DST offset is in effect now.
    list.add("TIMEZONE " + (-GMT_Offset));
    list.add("DAYLIGHT " + (DST_Offset == 0 ? 0 : 1));

    list.add("AUTOSAVE 5");
    list.add("BTNCODE ID");

    // MACSEMA_SYM_TYPE picks exactly one of SYM-39 (0, the default), SYM-128 (1) or SYM-I25 (2).
    // Any other value turns all three off.
    list.add(d.getValue("MACSEMA_SYM_TYPE", 0) == 0 ? "SYM-39 Y" : "SYM-39 N");
    list.add("SYM-DEF Y");
    list.add("SYM-KEY Y");
    list.add(d.getValue("MACSEMA_SYM_TYPE", 0) == 1 ? "SYM-128 Y" : "SYM-128 N");
    list.add("SYM-EAN13 N");
    list.add("SYM-IND25 N");
    list.add(d.getValue("MACSEMA_SYM_TYPE", 0) == 2 ? "SYM-I25 Y" : "SYM-I25 N");
    list.add("SYM-UPCA N");

    list.add("TIMEOUTCONFIRM 5");
    list.add("TIMEOUTSCROLL 10");
    list.add("ERRSEQ Please enter JOB code.");

    // The doubled backslashes put the literal characters \r\n into the file, not real line breaks.
    list.add(
        "LISTJOB JOB LIST\\r\\nENTER TO ACCEPT\\r\\nESC TO CANCEL\\r\\naaaaaaaaaaaaaaaa");
    list.add(
        "LISTCLOCK IN/OUT OPTIONS\\r\\nENTER TO ACCEPT\\r\\nESC TO CANCEL\\r\\nbbbbbbbbbbbbbbbb");
    list.add(
        "LISTEMP bbbbbbbbbbbbbbbb\\r\\nENTER TO ACCEPT\\r\\naaaaaaaaaaaaaaaa\\r\\ncccccccccccccccc");
    list.add(
        "HOMEVIEW aaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc\\r\\nRECORDS: ddddddd");
    list.add(
        "WIPVIEW tttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc");
    list.add(
        "CONFIRMVIEW bbbbbbbbbbbbbbbb\\r\\ntttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\ncccccccccccccccc");
    list.add(
        "SCROLLVIEW tttttttttttttttt\\r\\naaaaaaaaaaaaaaaa\\r\\nbbbbbbbbbbbbbbbb\\r\\ncccccccccccccccc");
    list.add(
        "INVALIDEMPVIEW INVALID EMPLOYEE\\r\\nPUNCH SAVED\\r\\ntttttttttttttttt\\r\\ncccccccccccccccc");
    list.add("CONFIRMIN PUNCH IN OK");
    list.add("CONFIRMOUT PUNCH OUT OK");
    list.add("SCROLLIN PUNCH IN");
    list.add("SCROLLOUT PUNCH OUT");
    list.add("EMPLISTIN MANUAL PUNCH IN");
    list.add("EMPLISTOUT MANUAL PUNCH OUT");

    list.add("ENTERJOB <ENTER JOB>");
    list.add("ENTERCLOCK <SET IN/OUT>");
    list.add("ENTEREMP <ENTER EMPLOYEE>");
    list.add("ERRSAMEEMP NOT SAVED\\r\\nSAME EMPLOYEE");
    list.add("ERRALLOUT NOT SAVED\\r\\nJOB ALREADY\\r\\nALL OUT");

    list.add("RECORDREVIEW RECORD REVIEW\r\n"
        + "PRESS\r\n"
        + "JOB, CLK, EMP\r\n"
        + "TO ADD RECORD");

    // Both flags are written as Y when the device has no setting.
    list.add(d.getValue("MACSEMA_SNDDATADWN", true)
        ? "SNDDATADWN Y"
        : "SNDDATADWN N");
    list.add(d.getValue("MACSEMA_SNDDATACLR", true)
        ? "SNDDATACLR Y"
        : "SNDDATACLR N");

    //save file
    File fmtFile = new File(fmtFileName + ".temp." + System.currentTimeMillis());
    // Writing to a unique temp name first leaves the existing FMT file untouched when the write
    // fails.
    try {
      FileWriter fOut = new FileWriter(fmtFile);
      for (int i = 0; i < list.size(); i++) {
        fOut.write(list.get(i));
        fOut.write("\r\n");
      }
      fOut.close();
    } catch (Exception e) {
      error("Error generating FMT file", e);
      return false;
    }

    File oldFile = new File(fmtFileName);
    // The old file is removed before the copy. If it cannot be deleted, the method stops and the
    // temp file stays behind.
    if (oldFile.exists() && !oldFile.delete()) {
      error("Failed to delete FMT file " + oldFile);
      return false;
    }

    if (!MWUtils.copyFile(fmtFile, new File(fmtFileName), true)) {
      error("Failed to rename FMT file " + fmtFileName);
      return false;
    };

    return true;
  }

  /**
   * Names the file after the wand serial. Note that getSerialNumber may itself run a full readInfo
   * session when the serial is not yet known. On a generation failure or an exception it returns
   * defaultFMT_FileName, and update then sends that file instead.
   */
  public String getFMT_FileName(MWDeviceInfo d, Wand w) {
    try {
      String fmtFileName = "MacSima" + w.getSerialNumber() + ".FMT";
      if (generateFMTFile(d, fmtFileName)) {
        return fmtFileName;
      }
    } catch (Exception e) {
      error("getFMT_FileName", e);
    }
    return defaultFMT_FileName;
  }

  /**
   * Same pattern as getFMT_FileName, using generateXRGFile and falling back to
   * defaultXRF_FileName.
   */
  public String getXRF_FileName(MWDeviceInfo d, Wand w) {
    try {
      String xrfFileName = "MacSima" + w.getSerialNumber() + ".XRF";
      if (generateXRGFile(d, xrfFileName)) {
        return xrfFileName;
      }
    } catch (Exception e) {
      error("getXRF_FileName", e);
    }
    return defaultXRF_FileName;
  }

  /**
   * One cross-reference line: code, display name and column (1 job, 2 mode, 3 employee, as used in
   * generateXRGFile). sortOrder only orders the output and is not written.
   */
  class XrfRecord {
    String code;

    String name;

    int col;

    int sortOrder;

    public XrfRecord(String code, String name, int col, int sortOrder) {
      this.code = code;
      this.name = name;
      this.col = col;
      this.sortOrder = sortOrder;
    }

    public String getName() {
      return name;
    }

    public String getCode() {
      return code;
    }

    public int getCol() {
      return col;
    }

    public int getSortOrder() {
      return sortOrder;
    }

    public String toString() {
      // Tab-separated output, e.g. "01\tIN\t2".
      return code + "\t" + name + "\t" + col;
    }

  }

  /**
   * Sorts by sortOrder first, then by name ignoring case. The subtraction cannot overflow for the
   * values set in this class, which range from 0 to 40000.
   */
  final Comparator<XrfRecord> Comparator_Record_ByName = new Comparator<XrfRecord>() {
    public int compare(XrfRecord r1, XrfRecord r2) {
      int i = r1.getSortOrder() - r2.getSortOrder();
      if (i == 0) {
        i = r1.name.compareToIgnoreCase(r2.name);
      }
      return i;
    }
  };

  /**
   * A null or empty name is replaced by the code. When propName is true the name is cleaned by
   * properName.
   */
  public XrfRecord getRecordStr(String code, String name, int col,
      boolean propName, int sortOrder) {
    if (name == null || name.equals("")) {
      name = code;
    }
    if (propName) {
      name = properName(name);
    }
    return new XrfRecord(code, name, col, sortOrder);
  }

  /**
   * Keeps ASCII letters and digits and turns each run of other characters into one space. Leading
   * separators are dropped; trailing ones leave a single space. Case is unchanged and non-ASCII
   * letters are dropped. Example: "O'Neil,  Ann-Marie" → "O Neil Ann Marie".
   */
  private String properName(String name) {
    StringBuffer sb = new StringBuffer();
    boolean wasSpace = true;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if ((c >= 'a' && c <= 'z') ||
          (c >= 'A' && c <= 'Z') ||
          (c >= '0' && c <= '9'))
      {
        sb.append(c);
        wasSpace = false;
      } else if (!wasSpace) {
        sb.append(' ');
        wasSpace = true;
      }
    }
    return sb.toString();
  }


  /**
   * Collects records into a map whose keys reject duplicates, then writes them sorted to a temp
   * file and swaps it in as generateFMTFile does. Output order follows sortOrder: fixed rows 0–4,
   * match rows from 1000, employees at 30000, cost centers at 40000.
   */
  public boolean generateXRGFile(MWDeviceInfo d, String xrfFileName) {
    int COL_JOB = 1;
    int COL_MODE = 2;
    int COL_EMPL = 3;

    Map<String, XrfRecord> mapOfRecords = new HashMap<String, XrfRecord>();

    // Fixed rows: a "No Job" code and the job and mode defaults. addRecord keys each "%d" row as
    // "%d_<col>", so one default per column is allowed.
    addRecord(mapOfRecords, getRecordStr("000", "No Job", COL_JOB, false, 0));
    addRecord(mapOfRecords, getRecordStr("%d", "000", COL_JOB, false, 1));

    addRecord(mapOfRecords, getRecordStr("01", "IN", COL_MODE, false, 2));
    addRecord(mapOfRecords, getRecordStr("02", "OUT", COL_MODE, false, 3));
    addRecord(mapOfRecords, getRecordStr("%d", "01", COL_MODE, false, 4));

    // Reads MACSEMA_MATCH_STR_n and MACSEMA_MATCH_COL_n for n = 0, 1, … up to 999, stopping at the
    // first n where either is missing. A column value of "EMPL" selects the employee column; any
    // other value selects the job column.
    int iMatch = 0;
    for (iMatch = 0; iMatch < 1000; iMatch++) {
      String sMatchStr =
          d.getValue("MACSEMA_MATCH_STR_" + iMatch, (String) null);
      String sMatchCol =
          d.getValue("MACSEMA_MATCH_COL_" + iMatch, (String) null);
      if (sMatchStr == null || sMatchCol == null) {
        break;
      }
      int iCol = "EMPL".equals(sMatchCol) ? COL_EMPL : COL_JOB;

      addRecord(mapOfRecords,
          getRecordStr("%m", sMatchStr, iCol, false, 1000 + iMatch));
    }
    // With no configured pair (iMatch still 0), one employee match "*" is added.
    if (iMatch == 0) {
      addRecord(mapOfRecords,
          getRecordStr("%m", "*", COL_EMPL, false, 1000 + iMatch));
    }

    boolean bUploadEmplCode = d.getValue("MACSEMA_UPLOAD_EMPL_CODES", true);
    boolean bUploadJobCode = d.getValue("MACSEMA_UPLOAD_JOB_CODES", true);

    // Each account gives at most one code: the first non-blank of badge IDs 1, 2 and 3. Accounts
    // that are not found, or whose badges are all blank, are skipped. The name is "Last First"
    // cleaned by properName.
    if (bUploadEmplCode) {
      long[] accountIds = d.getAccounts();
      for (int i = 0; i < accountIds.length; i++) {
        Account a = hpMW.getAccounts().getAccount(accountIds[i]);
        if (a == null) {
          continue;
        }
        String name = a.getLastName() + " " + a.getFirstName();
        if (!MWUtils.isBlank(a.getBadgeId())) {
          addRecord(mapOfRecords, getRecordStr(a.getBadgeId(), name, COL_EMPL,
              true, 30000));
        } else if (!MWUtils.isBlank(a.getBadgeId2())) {
          addRecord(mapOfRecords, getRecordStr(a.getBadgeId2(), name, COL_EMPL,
              true, 30000));
        } else if (!MWUtils.isBlank(a.getBadgeId3())) {
          addRecord(mapOfRecords, getRecordStr(a.getBadgeId3(), name, COL_EMPL,
              true, 30000));
        }
      }
    }
    boolean bEnableCC = d.getValue("MACSEMA_CC_ENABLED", true);

    if (bEnableCC && bUploadJobCode) {
      // MACSEMA_CC_TYPE is one-based and the tree index zero-based, so the default 2 selects tree
      // index 1.
      int ccTreeIndx = d.getValue("MACSEMA_CC_TYPE", 2) - 1;
      long[] costSenterIds = d.getCostCenters();
      for (int i = 0; i < costSenterIds.length; i++) {
        CostCenter cc = hpMW.getCostCenters().getCostCenter(costSenterIds[i]);
        if (cc == null) {
          continue;
        }
        if (cc.getTreeIndex() == ccTreeIndx) {
          String name = cc.getName();
          String exId = cc.getExternalId();
          // Cost centers without an external ID have no code to send and are left out.
          if (!MWUtils.isBlank(exId)) {
            addRecord(mapOfRecords, getRecordStr(exId, name, COL_JOB, true,
                40000));
          }
        }
      }
    }

    List<XrfRecord> list = mapToList(mapOfRecords);

    Collections.sort(list, Comparator_Record_ByName);

    File newXrfFile = new File(xrfFileName + ".temp." + System.currentTimeMillis());
    try {
      FileWriter fOut = new FileWriter(newXrfFile);
      for (int i = 0; i < list.size(); i++) {
        fOut.write(list.get(i).toString());
        fOut.write("\r\n");
      }
      fOut.close();
    } catch (Exception e) {
      error("Error generating XRF file", e);
      return false;
    }

    File oldXrfFile = new File(xrfFileName);
    if (oldXrfFile.exists() && !oldXrfFile.delete()) {
      error("Failed to delete file " + oldXrfFile);
      return false;
    }

    if (!MWUtils.copyFile(newXrfFile, new File(xrfFileName), true)) {
      error("Failed to rename file " + xrfFileName);
      return false;
    };
    return true;
  }


  /**
   * Copies the map values into a sorted list and empties the map. When there are more than
   * MAX_XRF_ENTRIES, it raises a system event and drops the tail. Cost centers go first, then
   * employees. Example: 6010 records → the last 10 in sort order are removed.
   */
  public List<XrfRecord> mapToList(Map<String, XrfRecord> mapOfRecords) {
    List<XrfRecord> list = new ArrayList<XrfRecord>(mapOfRecords.size());
    list.addAll(mapOfRecords.values());
    Collections.sort(list, Comparator_Record_ByName);
    mapOfRecords.clear();
    if (list.size() > MAX_XRF_ENTRIES) {
      hpMW.addSystemEvent(2,
          "MacSema",
          "Some codes could not be uploaded: Total=" + list.size() +
              ", Device Maximum=" + MAX_XRF_ENTRIES);
      for (int i = list.size() - 1; i >= MAX_XRF_ENTRIES; i--) {
        list.remove(i);
      };
    };
    return list;
  }

  /**
   * Upper bound on XRF lines; anything beyond it is dropped by mapToList.
   */
  final int MAX_XRF_ENTRIES = 6000;


  /**
   * Empty codes are skipped. The map key is "%d_<col>" for "%d", the name for "%m", code_name_col
   * for other codes starting with %, and the code itself otherwise. A repeated key keeps the first
   * record and raises a system event naming both records. Plain codes share one key space across
   * columns, so a badge "1234" and a job external ID "1234" collide and the one added later is
   * dropped.
   */
  public void addRecord(Map<String, XrfRecord> mapOfRecords, XrfRecord rec) {
    if (rec.getCode() == null || rec.getCode().length() == 0) {
      /* skip */return;
    };
    String key = rec.getCode();
    if (key.equals("%d")) {
      key += "_" + rec.getCol();
    } else if (key.equals("%m")) {
      key = rec.getName();
    } else if (key.startsWith("%")) {
      key = rec.getCode() + "_" + rec.getName() + "_" + rec.getCol();
    };
    if (mapOfRecords.containsKey(key)) {
      XrfRecord rec1 = mapOfRecords.get(key);
      hpMW.addSystemEvent(2,
          "MacSema",
          "Duplicate Codes: " + rec.getCode() + ", " + rec.getName() + "/" + rec1.getName());
      return;
    };
    mapOfRecords.put(key, rec);
  }


  /**
   * Replaced wholesale by setMasters. scanMasters builds it in id order with no gaps, so a
   * master's index equals its id.
   */
  List<Master> masters = new ArrayList<Master>();

  /**
   * A master unit found by scanMasters. Its wands array holds one Wand per station, indexed by
   * station id, with null for empty slots.
   */
  public class Master {
    final int id;

    final String serial;

    Master(int id, String serial) {
      this.id = id;
      this.serial = serial;
    }

    /**
     * Set in scanMasters from call_MiniCount, or from maxStations when that returns 0 or less.
     */
    int numStations = 0;

    public int getNumStations() {
      return numStations;
    }

    public int[] getStationIndexes(DoRun doRun) {
      return getStationIndexes(false, doRun);
    }

    public int[] getStationIndexes(boolean scan, DoRun doRun) {
      return MacSemaEngine.this.getStationIndexes(getId(), scan, doRun);
    }

    public String getSerial() {
      return serial;
    }

    public int getId() {
      return id;
    }

    /**
     * station must be below wands.length when the array exists. The event is posted even when no
     * array was created yet.
     */
    public void removeWand(int station) {
      if (wands != null) {
        wands[station] = null;
      }
      postEvent("removeWand", id, station, null);
    }

    /**
     * Creates the array on first use. A stationId at or beyond its length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addWand(Wand w) {
      createWands();
      wands[w.getStationId()] = w;
      postEvent("addWand", id, w.getStationId(), w);
    }

    public Wand getWand(int index) {
      if (wands == null || index < 0 || index >= wands.length) {
        return null;
      }
      return wands[index];
    }

    Wand[] wands = null;

    /** Sizes the wands array once, from numStations (or maxStations when that is 0 or less). */
    private void createWands() {
      if (wands == null) {
        if (numStations <= 0) {
          numStations = maxStations;
        }
        wands = new Wand[numStations];
      }
    }

    /**
     * Holds the engine lock for the whole sweep so no other DLL sequence interleaves. doRun is
     * checked before each station, so a cancelled command stops between stations.
     */
    public void scanStationIndexes(DoRun doRun) {
      synchronized (MacSemaEngine.this) {
        createWands();
        for (int j = 0; j < wands.length; j++) {
          if (!doRun.check()) {
            break;
          }
          scanStation(j);
        }
      }

    }


    /**
     * A failed open clears the slot. Otherwise a new Wand reads its info inside this session;
     * readInfo reopens the same station, which only raises currentCount. The new Wand replaces the
     * old one whatever readInfo returns. The finally close is needed even when the open failed,
     * because call_InitWandComm records the session before calling the DLL.
     */
    public boolean scanStation(int station) {
      int rInitWandComm = call_InitWandComm(getId(), station);
      try {
        if (rInitWandComm != 1) {
          removeWand(station);
          return false;
        }
        Wand wand = new Wand(getId(), station);
        wand.readInfo();
        addWand(wand);
        return true;
      } finally {
        call_CloseWandComm();
      }
    }
  };

  /**
   * Uses the cached master list without rescanning, and returns false when iMaster has no entry.
   */
  public boolean scanStation(int iMaster, int j, DoRun doRun) {
    Master m = getMasters(iMaster, false, doRun);
    if (m == null) {
      return false;
    }
    return m.scanStation(j);
  }


  /**
   * State for one station: identity parsed from the info file, presence from the last wake,
   * program version, and the load flags that update reads.
   */
  public class Wand {

    public String getName() {
      // One-based display name, e.g. master 0, station 2 → "1.3".
      return "" + (masterId + 1) + "." + (stationId + 1);
    }

    public Wand(int masterId, int station) {
      this.masterId = masterId;
      this.stationId = station;
    }

    public boolean isPresent() {
      return isPresent;
    }

    /**
     * Events are posted only when the value actually changes.
     */
    public void setPresent(boolean b) {
      boolean oldB = isPresent;
      isPresent = b;
      if (oldB != b) {
        if (b) {
          postEvent("setWandPresent", getMasterId(), getStationId(), this);
        } else {
          postEvent("setWandNotPresent", getMasterId(), getStationId(), this);
        }
      }
    }

    public int getStationId() {
      return stationId;
    }

    public int getMasterId() {
      return masterId;
    }

    /**
     * When the serial is unknown this runs a full readInfo session, which can also read and clear
     * punch data. It still returns null if that read fails before the info file is parsed.
     */
    public String getSerialNumber() {
      if (wandSerialNum == null) {
        readInfo();
      }
      return wandSerialNum;
    }

    /**
     * null becomes "" and the value is lowercased. The first call compares against "", so clearing
     * an unset version posts nothing.
     */
    public void setProgramVersion(String s) {
      if (sProgramVersion == null) {
        sProgramVersion = "";
      }
      if (s == null) {
        s = "";
      }
      s = s.toLowerCase();
      boolean bChange = !s.equals(sProgramVersion);
      sProgramVersion = s;
      if (bChange) {
        MacSemaEngine.this.postEvent("setProgramVersion", getMasterId(),
            getStationId(), this);
      }
    }

    /**
     * Same change-only event rule as setProgramVersion, but without lowercasing.
     */
    public void setWandSerialNum(String s) {
      if (wandSerialNum == null) {
        wandSerialNum = "";
      }
      if (s == null) {
        s = "";
      }
      boolean bChange = !s.equals(wandSerialNum);
      wandSerialNum = s;
      if (bChange) {
        postEvent("setWandSerialNum", getMasterId(), getStationId(), this);
      }
    }

    boolean isPresent = false;

    int masterId;

    int stationId = -1; // first stationId is 0

    String fileNameData;

    boolean didReadData = false;

    boolean hasData = true;

    /**
     * The do* flags say what update should send. The did* flags are only ever reset to false by
     * loadProgram and loadCodes, so every update resends everything requested.
     */
    boolean doLoadXRF = false;

    boolean didLoadXRF = false;

    boolean doLoadFormat = false;

    boolean didLoadFormat = false;

    boolean doLoadProgram = false;

    boolean didLoadProgram = false;

    /**
     * Grows across operations until clearErrors. Each entry is also logged with
     * master.station.serial.
     */
    public List<String> errors = new ArrayList<String>(0);

    public void addError(String s) {
      errors.add(s);
      error(masterId + "." + stationId + "." + wandSerialNum + ":" + s);
    }

    public void addDebug(String s) {
      debug(masterId + "." + stationId + "." + wandSerialNum + ":" + s);
    }

    public void addError(String s, Exception e) {
      errors.add(s);
      error(masterId + "." + stationId + "." + wandSerialNum + ":" + s, e);
    }

    public void clearErrors() {
      errors.clear();
    }

    public List<String> getErrors() {
      return errors;
    }

    /**
     * Parses one info line. Lines starting with "WAND ID STRING:" or "WAND SERIAL NUMBER:" (any
     * case) set those fields. Otherwise, on row 0 only, a tab-separated line with two or more
     * fields sets both wandId and the serial from the first field.
     */
    public void addInfoStr(int iRow, String s) {
      if (MWUtils.isBlank(s)) {
        return;
      }
      s = s.trim();

      info.add(s);
      addDebug(s);

      if (s.toUpperCase().startsWith("WAND ID STRING:")) {
        wandId = s.substring("WAND ID STRING:".length()).trim();
      } else if (s.toUpperCase().startsWith("WAND SERIAL NUMBER:")) {
        setWandSerialNum(s.substring("WAND SERIAL NUMBER:".length()).trim());
      } else if (iRow == 0) {
        String[] parts = MWUtils.splitString(s, "\t");
        if (parts.length > 1) {
          wandId = parts[0];
          setWandSerialNum(parts[0]);
        }
      }

      // Any line carrying the version label sets the program version, cut at the first space.
      // Example: "... bc3wa Version: 02.19P build" → "02.19p".
      int iVersionFrom = s.toUpperCase().indexOf("bc3wa Version:".toUpperCase());
      if (iVersionFrom > -1) {
        String sVersion = s.substring(iVersionFrom + "bc3wa Version:".length()).trim();
        int iVersionTo = sVersion.indexOf(" ");
        if (iVersionTo > -1) {
          sVersion = sVersion.substring(0, iVersionTo);
        }
        setProgramVersion(sVersion);
      }
    }

    String wandId = null;
    String wandSerialNum = null;
    String sProgramVersion = null;

    /**
     * Posts version and serial events if those values were set.
     */
    public void clearInfo() {
      info.clear();
      wandId = null;
      setProgramVersion(null);
      setWandSerialNum(null);
    }

    /**
     * True only when a non-empty version is known and differs, ignoring case, from
     * currentProgramVersion. An unknown version never triggers an upgrade.
     */
    public boolean isUpgradeProgram() {
      if (sProgramVersion == null || sProgramVersion.length() == 0) {
        /* skip */return false;
      };
      if (sProgramVersion.equalsIgnoreCase(currentProgramVersion)) {
        return false;
      }
      return true;
    }

    public List<String> getInfoStrs() {
      return info;
    };

    List<String> info = new ArrayList<String>();

    /**
     * Calls the DLL only while the cached status is below 3, so after one wake reaches 3 or more,
     * later calls return true without contacting the wand. Presence means a status above 0.
     * Example: the first call gets 4 → present, true; the next call skips the DLL.
     */
    public boolean wakeWand(long maxWaitTimeMS1, long maxWaitTimeMS2) {
      if (wandStatus < 3) {
        wandStatus = call_WakeWand(maxWaitTimeMS1, maxWaitTimeMS2);
        setPresent(wandStatus > 0);
      }
      return wandStatus >= 3;
    }

    /**
     * Starts at -3 so the first wakeWand always polls. readInfo treats values above 3 as data
     * waiting on the wand, matching update's reading of 4 as "Device has data".
     */
    int wandStatus = -3;

    /**
     * Replaces info with a new list, fetches info type "A" into a timestamped temp file and parses
     * it. On success the file is copied to MacSema<wandId>A.txt. The temp file is removed
     * afterwards either way.
     */
    public boolean _readInfo() {
      info = new ArrayList<String>();

      Date d = new Date();

      String tmpInfoFileName = "MacSemaInfo.txt.temp." + d.getTime();
      File tmpInfoFile = new File(tmpInfoFileName);

      String dataFileType = "A";

      boolean infoRead = _readInfo2(tmpInfoFile, dataFileType);

      if (infoRead) {
        File newInfoFile = new File("MacSema" + wandId + dataFileType + ".txt");
        if (newInfoFile.exists() && !newInfoFile.delete()) {
          error("Failed to delete old info file " + newInfoFile);
        }
        if (!MWUtils.copyFile(tmpInfoFile, newInfoFile, true)) {
          error("Failed to rename new info file " + newInfoFile + " into " + newInfoFile);
        };
      }
      ;
      File tmpInfoFile2 = new File(tmpInfoFileName);
      if (tmpInfoFile2.exists()) {
        tmpInfoFile2.delete();
      }
      ;
      return infoRead;
    }

    /**
     * Makes up to three DLL attempts, stopping at the first that returns 1. Even after all
     * attempts fail it still parses a non-empty file found at that path, with the failure already
     * recorded. An unreadable or empty file returns false.
     */
    public boolean _readInfo2(File tmpInfoFile, String dataFileType) {
      boolean didReadInfo = false;

      for (int i = 0; i < 3 && !didReadInfo; i++) {
        didReadInfo =
            call_WandGetData(tmpInfoFile.getName(), dataFileType) == 1;
      }

      if (!didReadInfo) {
        addError("Failed To Read Wand Info");
      }

      // Parsing continues only for a readable, non-empty file.
      if (tmpInfoFile.canRead() && tmpInfoFile.length() != 0) {

      } else {
        if (didReadInfo) {
          addError("Failed To Read Wand Info File");
        }
        return false;
      }

      FileReader fr = null;
      try {
        fr = new FileReader(tmpInfoFile);
      } catch (Exception e) {
        addError("Error reading info file " + e.toString(), e);
        return false;
      }
      try {
        BufferedReader br = new BufferedReader(fr);
        int iRow = 0;
        String s;
        while ((s = br.readLine()) != null) {
          addInfoStr(iRow, s);
          iRow++;
        }
        br.close();

        // After a successful parse, missing fields become "" rather than null, so getSerialNumber
        // won't trigger another read.
        if (wandId == null) {
          wandId = "";
        }
        if (wandSerialNum == null) {
          wandSerialNum = "";
        }
      } catch (Exception e) {
        addError("Error reading info file " + e.toString(), e);
        return false;
      }
      try {
        fr.close();
      } catch (Exception e) {
        addError("Error closing info file " + e.toString(), e);
        return false;
      }
      return true;
    }

    /**
     * Session order: open, wake (giving up after 1 s while the result is 0, 5 s for other
     * results), read info, then set the clock. endComm and closeWandComm run in finally, even
     * after a failed open, to balance the session count. Returns false only when the open or the
     * wake fails.
     */
    public boolean readInfo() {
      try {
        if (!initWandComm()) {
          return false;
        }
        if (!wakeWand(1000, 5000)) {
          return false;
        }

        boolean didReadInfo = _readInfo();

        // Data is read only when the wake reported it waiting (status above 3), and cleared only
        // after _readData has copied it into the data directory.
        if (didReadInfo && wandStatus > 3) {
          if (_readData()) {
            _clearData();
          }
        }

        // Runs whether or not the info read worked, using GMT flag 0.
        call_WandSetClock();
      } finally {
        endComm();
        closeWandComm();
      }
      return true;
    }

    /**
     * Passes empty options and posts clearedWandData only when the DLL returns 1.
     */
    public boolean _clearData() {
      MacSemaEngine eng = getEngine();
      int i = eng.call_WandClearData("");
      if (i != 1) {
        addError("Failed to clear data");
        return false;
      } else {
        postEvent("clearedWandData", getMasterId(), getStationId(), this);
        return true;
      }

    }

    /**
     * Makes up to three attempts to fetch data type "C" into mcTmp<millis>, then copies it into
     * the data directory as macsema_sn<serial>_dt<yyMMddHHmmss>_DATA_C.txt. fileNameData records
     * the temp file's path, not the copy.
     */
    public boolean _readData() {
      Date d = new Date();
      Format dateFormat = new SimpleDateFormat("yyMMddHHmmss");
      String sn = getSerialNumber();
      String fileName =
          "macsema_sn" + sn + "_dt" + dateFormat.format(d) + "_DATA_C.txt";

      String tempFile = "mcTmp" + d.getTime();
      boolean readData = false;
      for (int i = 0; i < 3 && !readData; i++) {
        readData = call_WandGetData(tempFile, "C") == 1;
      }
      if (!readData) {
        addError("Failed To Read Data File");
        return false;
      }
      ;

      File file = new File(tempFile);
      if (!file.canRead()) {
        addError("Error reading Data File " + file.getAbsolutePath());
        return false;
      }
      ;

      File dataDir = MacSemaEngine.this.getDataDir();
      File newFile = new File(dataDir, fileName);

      if (!MWUtils.copyFile(file, newFile, true)) {
        addError("Error copying Data File " + newFile.getAbsolutePath());
        return false;
      }

      fileNameData = file.toString();
      didReadData = true;

      postEvent("readWandData", getMasterId(), getStationId(), this);

      return true;
    }

    /**
     * Returns true without contacting the wand once a read has succeeded on this Wand object. The
     * wake gives up as soon as time has passed while the result is 0, and after 3 s for other
     * results. Each exit closes what was opened.
     */
    public boolean readData() {

      if (didReadData) {
        return true;
      }

      if (!initWandComm()) {
        closeWandComm();
        return false;
      }
      if (!wakeWand(0, 3000)) {
        endComm();
        closeWandComm();
        return false;
      }

      boolean r = _readData();
      endComm();
      closeWandComm();

      return r;
    }

    /**
     * Matches this wand's files by serial prefix. Sorting by name also orders them by time,
     * because the yyMMddHHmmss stamp has a fixed width.
     */
    public File[] getDataFiles() {
      File dataDir = MacSemaEngine.this.getDataDir();
      File[] files = dataDir.listFiles(new FileFilter() {

        public boolean accept(File file) {
          return !file.isDirectory() &&
              file
              .getName()
              .startsWith("macsema_sn" + wandSerialNum + "_") &&
              file
              .getName()
              .endsWith(".txt");
        }

      });
      Arrays.sort(files);
      return files;
    }

    /**
     * True only when the DLL returns 1, or when this master and station are already open.
     */
    public boolean initWandComm() {
      int i = getEngine().initWandComm(this);
      if (i != 1) {
        addError("Failed to init " + i);
        return false;
      }
      return true;
    }

    public void closeWandComm() {
      getEngine().call_CloseWandComm();
    }

    public MacSemaEngine getEngine() {
      return MacSemaEngine.this;
    }

    /**
     * Requests program, format and XRF together, clearing any earlier done flags.
     */
    public boolean loadProgram(MWDeviceInfo d) {
      doLoadFormat = true;
      doLoadXRF = true;
      doLoadProgram = true;
      didLoadFormat = false;
      didLoadXRF = false;
      didLoadProgram = false;
      return update(d);
    }

    /**
     * Format and XRF are always sent. The program is sent only when MACSEMA_CHECK_PROGRAM_VESRION
     * is true and isUpgradeProgram says the version differs. On success the time is stored under
     * LAST_CODE_RELOAD_TIME_<serial>, which reloadCodeAll checks against a 12-hour interval.
     */
    public boolean loadCodes(MWDeviceInfo d) {

      doLoadProgram = false;
      didLoadProgram = false;

      doLoadFormat = true;
      doLoadXRF = true;
      didLoadFormat = false;
      didLoadXRF = false;

      if (d.getValue("MACSEMA_CHECK_PROGRAM_VESRION", false)) {
        if (isUpgradeProgram()) {
          doLoadProgram = true;
        }
      }

      boolean b = update(d);
      if (b) {
        mwPrefs.setPrefLong("LAST_CODE_RELOAD_TIME_" + getSerialNumber(), System.currentTimeMillis());
      }
      return b;
    }

    /**
     * Builds the FMT and XRF files before taking the engine lock. Under the lock it opens the
     * session and, when a program is due, requires wake result 3, resets to monitor and sends the
     * program. It then wakes with 15 s limits, sends format then XRF, and sets the clock. Failures
     * before the file sends return false. Send failures are only recorded as errors, and true is
     * still returned.
     */
    public boolean update(MWDeviceInfo d) {
      if (!(doLoadProgram || doLoadXRF || doLoadFormat)) {
        return true;
      }
      String xrfFile = null;
      if (doLoadXRF && !didLoadXRF) {
        xrfFile = getXRF_FileName(d, this);
      }

      String formatFile = null;
      if (doLoadFormat && !didLoadFormat) {
        formatFile = getFMT_FileName(d, this);
      }

      // The lock spans the whole DLL sequence so commands and other callers cannot interleave
      // calls within the session.
      synchronized (MacSemaEngine.this) {
        try {
          if (!initWandComm()) {
            return false;
          }

          if (doLoadProgram && !didLoadProgram) {
            int iWakeResult =
                call_WakeResult((byte) getMasterId(), (byte) getStationId(), 1500, 1500);
            // A result of 4 means the device has data, and the load is refused until it is read.
            // Any result other than 3 aborts as well.
            if (iWakeResult == 4) {
              addError("Device has data");
              return false;
            } else if (iWakeResult != 3) {
              addError("Device not ready " + iWakeResult);
              return false;
            }

            String progFile = getApp_FileName(this);
            if (progFile == null) {
              addError("Missing program file");
              return false;
            }
            ;

            File file = new File(progFile);
            if (!file.canRead()) {
              addError("Unable to access program file " + file.getAbsolutePath());
              return false;
            }
            ;

            int rResetToMonitor = call_ResetToMonitor();
            if (rResetToMonitor <= 0) {
              addError("Failed To Reset To Monitor");
              return false;
            }

            // Clearing the version first means the next info read posts the newly installed
            // version as a change.
            setProgramVersion(null);
            int rSendApp = call_SendApplication(progFile);
            if (rSendApp <= 0) {
              addError("Failed to load program " + progFile);
              return false;
            }
          }

          // A result of 3 or more is required. After a program load this can wait up to 15 s.
          int rWakeWand = call_WakeWand(15000, 15000);
          if (rWakeWand <= 2) {
            addError("Failed to wake wand");
            return false;
          }

          try {
            if (doLoadFormat && !didLoadFormat && formatFile != null) {
              int rSendFormat = call_WandSendDataFile(formatFile, "");
              if (rSendFormat <= 0) {
                addError("Failed to load format file " + formatFile);
              }
            }
            if (doLoadXRF && !didLoadXRF && xrfFile != null) {
              int rSendXRF = call_WandSendDataFile(xrfFile, "");
              if (rSendXRF <= 0) {
                addError("Failed to load XRF file " + xrfFile);
              }
            }
            call_WandSetClock();
          } finally {
            endComm();
          }
        } finally {
          closeWandComm();
        }
      }
      return true;
    }

    public void endComm() {
      call_EndComm();
    }
  }

  /**
   * Deletes files in the working directory that match getTempDataFileFilter and are older than 24
   * hours (86400000 ms), e.g. MacSemaInfo.txt.temp.<millis>.
   */
  public void deleteOldTempFiles() {
    File dir = new File(".");
    FileFilter filter = getTempDataFileFilter();
    File[] tempFiles = dir.listFiles(filter);
    long t = System.currentTimeMillis() - 86400000L;
    for (int i = 0; i < tempFiles.length; i++) {
      if (filter.accept(tempFiles[i]) && tempFiles[i].lastModified() < t) {
        tempFiles[i].delete();
      }
    }
  }


  /**
   * Relative to the working directory, and created on each call if missing.
   */
  public File getDataDir() {
    File dataDir = new File("MacSema_DataFile");
    dataDir.mkdirs();
    return dataDir;
  }

  /**
   * Matches data files for every wand, unlike Wand.getDataFiles, which filters by serial.
   */
  public FileFilter getDataFileFilter() {
    return new FileFilter() {
      public boolean accept(File file) {
        return !file.isDirectory() &&
            file
            .getName()
            .startsWith("macsema_sn") &&
            file
            .getName()
            .endsWith(".txt");
      }
    };
  }

  /**
   * Case-insensitive. The name must start with MACSEMA and then either start with MACSEMATEMP or
   * contain ".TEMP.".
   */
  public FileFilter getTempDataFileFilter() {
    return new FileFilter() {
      public boolean accept(File file) {
        if (file.isDirectory()) {
          return false;
        }
        String s = file.getName().toUpperCase();
        if (!s.startsWith("MACSEMA")) {
          return false;
        }
        if (s.startsWith("MACSEMATEMP")) {
          return true;
        }

        if (s.indexOf(".TEMP.") > -1) {
          return true;
        }
        return false;
      }
    };
  }

  public File[] getDataFiles() {
    return getDataDir().listFiles(getDataFileFilter());
  }

  /**
   * Delegates to call_InitWandComm, which handles reopening the same station.
   */
  public int initWandComm(Wand w) {
    if (currentMasterId == w.getMasterId()
        && currentStation == w.getStationId()) {
    }
    return call_InitWandComm(w.getMasterId(), w.getStationId());
  }

  public int getNumberMasters(DoRun doRun) {
    return getNumberMasters(false, doRun);
  }

  public int getNumberMasters(boolean scan, DoRun doRun) {
    List<Master> list = getMasters(scan, doRun);
    return list.size();
  }

  public Master getMasters(int i, DoRun doRun) {
    return getMasters(i, false, doRun);
  }

  /**
   * Indexes the list directly. An index past the end gives null, while a negative index throws
   * from List.get.
   */
  public Master getMasters(int i, boolean scan, DoRun doRun) {
    List<Master> list = getMasters(scan, doRun);
    return list.size() > i
        ? list.get(i)
        : null;
  }

  public List<Master> getMasters(DoRun doRun) {
    return getMasters(false, doRun);
  }

  /**
   * With scan, the hardware is rescanned and merged into the list. Without it, the cached list is
   * returned, which stays empty until the first scan.
   */
  public List<Master> getMasters(boolean scan, DoRun doRun) {
    if (scan) {
      List<Master> newList = scanMasters(doRun);
      setMasters(newList);
    }
    return masters;
  }

  /**
   * Moves each old master's wands array to the new master with the same serial, so known stations
   * survive a rescan even if master ids shift. Masters not found again are dropped along with
   * their wands.
   */
  public synchronized void setMasters(List<Master> list) {
    // merge lists
    for (int i = 0; i < list.size(); i++) {
      Master newM = list.get(i);
      for (int j = 0; j < masters.size(); j++) {
        Master oldM = masters.get(j);

        if (oldM.getSerial().equals(newM.getSerial())) {
          newM.wands = oldM.wands;
          break;
        }
      }
    }

    masters = list;
    postEvent("setMasters", -1, -1, null);
  }

  /**
   * Requires call_Init to return 1; a success is cached by didInit. If the DLL reports 0 or fewer
   * masters, it probes up to 10 ids. Probing stops at the first id whose station-0 session or
   * serial lookup fails, so masters after a gap are not found. Each probe is closed in finally.
   */
  public synchronized List<Master> scanMasters(DoRun doRun) {
    int result = call_Init();
    if (result != 1) {
      return Collections.emptyList();
    }

    int masterCount = call_MasterCount();
    if (masterCount <= 0) {
      masterCount = 10;
    }

    List<Master> list = new ArrayList<Master>();

    for (int i = 0; i < masterCount && doRun.check(); i++) {
      int rInitWandComm = call_InitWandComm(i, 0);
      try {
        if (rInitWandComm != 1) {
          break;
        }
        String rGetSerialNumber = call_GetSerialNumber(i);
        if (rGetSerialNumber == null || rGetSerialNumber.equals("")) {
          break;
        }

        Master m = new Master(i, rGetSerialNumber);
        m.numStations = call_MiniCount(m.getId());
        if (m.numStations <= 0) {
          m.numStations = maxStations;
        }
        list.add(m);
      } finally {
        call_CloseWandComm();
      }
    }
    return list;
  }


  public int[] getStationIndexes(int iMaster, DoRun doRun) {
    return getStationIndexes(iMaster, false, doRun);
  }

  /**
   * Returns the occupied wand slots in ascending order, e.g. wands [w, null, w, null] → {0, 2}.
   * Returns null for an unknown master. It counts first so the result array is sized exactly.
   */
  public int[] getStationIndexes(int iMaster, boolean scan, DoRun doRun) {
    Master m = getMasters(iMaster, scan, doRun);
    if (m == null) {
      return null;
    }
    Wand result[] = m.wands;
    if (scan) {
      m.scanStationIndexes(doRun);
      result = m.wands;
    } else if (result == null) {
      result = new Wand[0];
    }

    int count = 0;
    for (int j = 0; j < result.length; j++) {
      if (result[j] != null) {
        count++;
      }
    }
    int[] iResult = new int[count];
    count = 0;
    for (int j = 0; j < result.length; j++) {
      if (result[j] != null) {
        iResult[count++] = j;
      }
    }

    return iResult;
  }

  /**
   * Station count used when the DLL reports none for a master.
   */
  public int maxStations = 4;

  /**
   * Aborts any running DLL operation, then reloads codes on each present wand of the cached
   * masters. A wand qualifies when force is set or more than 12 hours (43200000 ms) have passed
   * since its last successful reload. A serial never reloaded reads 0 and always qualifies.
   */
  public synchronized void reloadCodeAll(MWDevice d, boolean force, DoRun doRun) {
    long t = System.currentTimeMillis();
    call_UserAbort();
    List<Master> list = getMasters(doRun);
    for (int i = 0; i < list.size(); i++) {
      Master m = list.get(i);
      int numWands = m.getNumStations();
      for (int k = 0; k < numWands; k++) {

        Wand w = m.getWand(k);
        if (w != null && w.isPresent()) {
          String sn = w.getSerialNumber();
          long lastT = mwPrefs.getPrefLong("LAST_CODE_RELOAD_TIME_" + sn, 0L);
          if (force || (t - lastT) > 43200000L) {
            w.loadCodes(d.getDevInfo());
          }
        }

      }
    }
  }

  /**
   * Rescans masters and then every station, checking doRun between masters. Old temp files are
   * deleted only when the sweep was not cancelled.
   */
  public synchronized void reScanAll(DoRun doRun) {
    call_UserAbort();
    List<Master> list = getMasters(true, doRun);
    for (int i = 0; i < list.size(); i++) {
      if (!doRun.check()) {
        return;
      }
      Master m = list.get(i);
      m.scanStationIndexes(doRun);
    }
    deleteOldTempFiles();
  }

  String init_Params = " -PU";

  public String getInit_ParamString() {
    String s = init_Params;
    if (s == null || s.trim().length() == 0) {
      return " -PU";
    }
    return s;
  }

  String dllName = "Engine32x.dll";

  public String getDLL() {
    return dllName;
  }

  /**
   * Once true, call_Init and call_Engine return 1 without calling the DLL.
   */
  boolean didInit = false;

  public synchronized int call_Init() {
    if (didInit) {
      return 1;
    }
    String param = getInit_ParamString();
    try {
      // A fresh xFunction binding is made from the C signature on each call, and the result comes
      // back as a Number. A result above 0 marks init as done. Any exception returns -2, the error
      // value the int-returning wrappers share.
      xFunction fEngine = new xFunction(getDLL(), "short Engine(CSTRING)");
      Argument arg = new Argument(param, 30);
      Object oResult = fEngine.invoke(arg);
      Number nResult = (Number) oResult;
      log("call_Init(" + param + ")=" + nResult);
      didInit = nResult.intValue() > 0;
      return nResult.intValue();
    } catch (Exception e) {
      error("call_Init(" + param + ")", e);
      return -2;
    }
  }

  /**
   * Shares didInit with call_Init, so it does nothing after a successful init.
   */
  public synchronized int call_Engine(String s) {
    if (didInit) {
      return 1;
    }
    try {
      xFunction fEngine = new xFunction(getDLL(), "short Engine(CSTRING)");
      Argument arg = new Argument(s, 30);
      Object oResult = fEngine.invoke(arg);
      Number iResult = (Number) oResult;
      log("call_Engine(" + s + ")=" + iResult);
      didInit = iResult.intValue() > 0;
      return iResult.intValue();
    } catch (Exception e) {
      error("call_Engine(" + s + ")", e);
      return -2;
    }
  }

  public synchronized int call_SetDTRToggle(short nOffTime,
      short nOnTime,
      short nCycles,
      short nMethod) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(),
              "short Engine_SetDTRToggle(short,short,short,short)");
      Argument arg1 = new Argument(nOffTime);
      Argument arg2 = new Argument(nOnTime);
      Argument arg3 = new Argument(nCycles);
      Argument arg4 = new Argument(nMethod);
      Object oResult = fEngine.invoke(arg1, arg2, arg3, arg4);
      Number iResult = (Number) oResult;
      debug("Engine_SetDTRToggle(" + nOffTime + "," + nOnTime + "," + nCycles
          + "," + nMethod + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_SetDTRToggle(" + nOffTime + "," + nOnTime + "," + nCycles
          + "," + nMethod + ")", e);
      return -2;
    }
  }


  /**
   * Example: device 1, station 2 with the default params → " -PU -N1.2".
   */
  public String getInitWandComm_ParamString(int device, int station) {
    StringBuffer sb = new StringBuffer();
    sb.append(getInit_ParamString());
    sb.append(" -N").append(device).append(".").append(station);
    return sb.toString();
  }

  /**
   * -3 means no session is open. Together with currentStation and currentCount, this tracks the
   * single DLL session the engine allows at a time.
   */
  int currentMasterId = -3;

  int currentStation = -3;

  int currentCount = 0;

  /**
   * Reopening the open master and station only raises currentCount and returns 1, so nested Wand
   * methods share one DLL session. Opening a different pair while one is open logs an error and
   * takes over with count 1. The state is set before the DLL call, so callers must close even when
   * this returns anything but 1. Example: scanStation opens 1.0 (count 1), readInfo opens it again
   * (2), and the two closes bring it to 1 and then 0.
   */
  public synchronized int call_InitWandComm(int device, int station) {
    if (currentMasterId == device && currentStation == station) {
      currentCount++;
      return 1;
    }
    if (currentMasterId != -3 && currentStation != -3) {
      error("Engine_InitWandComm out of seq " + currentMasterId + "."
          + currentStation + " " + device + "." + station);
    }

    currentMasterId = device;
    currentStation = station;

    currentCount = 1;

    String param = getInitWandComm_ParamString(device, station);
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_InitWandComm(CSTRING)");
      Argument arg = new Argument(param, 30);
      Object oResult = fEngine.invoke(arg);
      Number iResult = (Number) oResult;
      debug("Engine_InitWandComm(" + param + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_InitWandComm(" + param + ")", e);
      return -2;
    }
  }

  public synchronized int call_ResetToMonitor() {
    try {
      xFunction fEngine = new xFunction(getDLL(), "short Engine_ResetToMonitor()");
      Object oResult = fEngine.invoke();
      Number iResult = (Number) oResult;
      debug("Engine_ResetToMonitor()=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_ResetToMonitor()", e);
      return -2;
    }
  }

  public synchronized int call_SendApplication(String fileName) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_SendApplication(CSTRING)");
      Argument arg = new Argument(fileName, 30);
      Object oResult = fEngine.invoke(arg);
      Number iResult = (Number) oResult;
      debug("Engine_SendApplication(" + fileName + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_SendApplication(" + fileName + ")", e);
      return -2;
    }
  }

  /**
   * Default limits: stop as soon as time has passed on result 0, or after 3 s on other results
   * below 3.
   */
  public int call_WakeWand() {
    return call_WakeWand(0, 3000);
  }

  /**
   * Polls up to 100 times with no pause between calls. It stops at a result of 3 or more, or once
   * the elapsed time exceeds maxWaitTimeMS1 while the result is 0, or maxWaitTimeMS2 for other
   * results. The last result is returned, or -2 after an exception.
   */
  public synchronized int call_WakeWand(long maxWaitTimeMS1, long maxWaitTimeMS2) {
    long t = System.currentTimeMillis();
    int LastResult_WakeWand = -2;
    int i = 0;
    try {
      Number iResult = null;
      for (;
           i < 100;
           i++) {
        xFunction fEngine = new xFunction(getDLL(), "short Engine_WakeWand()");
        Object oResult = fEngine.invoke();
        iResult = (Number) oResult;
        LastResult_WakeWand = iResult.intValue();
        if (LastResult_WakeWand >= 3) {
          break;
        } else if (LastResult_WakeWand == 0
            ? (System.currentTimeMillis() - t > maxWaitTimeMS1)
            : (System.currentTimeMillis() - t > maxWaitTimeMS2)) {
          break;
        }
      }
      debug("Engine_WakeWand()" + i + "=" + iResult);
      return LastResult_WakeWand;
    } catch (Exception e) {
      LastResult_WakeWand = -2;
      error("Engine_WakeWand()" + i, e);
    }
    return LastResult_WakeWand;
  }

  public synchronized int call_EndComm() {
    try {
      xFunction fEngine = new xFunction(getDLL(), "short Engine_EndComm()");
      Object oResult = fEngine.invoke();
      Number iResult = (Number) oResult;
      debug("Engine_EndComm()=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_EndComm()", e);
      return -2;
    }

  }

  /**
   * Only the close that brings currentCount to 0 or below resets the session fields and calls the
   * DLL. An extra close starting from 0 also reaches the DLL, since the count is clamped back to
   * 0.
   */
  public synchronized void call_CloseWandComm() {
    currentCount--;
    if (currentCount > 0) {
      return;
    }
    currentCount = 0;
    currentMasterId = -3;
    currentStation = -3;

    try {
      xFunction fEngine = new xFunction(getDLL(), "void Engine_CloseWandComm()");
      Object oResult = fEngine.invoke();
      debug("Engine_CloseWandComm()=" + oResult);
    } catch (Exception e) {
      error("Engine_CloseWandComm()", e);
    }

  }

  /**
   * options selects what is fetched; this class uses "A" for wand info and "C" for punch data.
   * Returns 1 on success as checked by the callers.
   */
  public synchronized int call_WandGetData(String fileName, String options) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WandGetData(CSTRING,CSTRING)");
      Argument arg1 = new Argument(fileName, 30);
      Argument arg2 = new Argument(options, 30);
      Object oResult = fEngine.invoke(arg1, arg2);
      Number iResult = (Number) oResult;
      debug("Engine_WandGetData(" + fileName + "," + options + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WandGetData(" + fileName + "," + options + ")", e);
      return -2;
    }

  }

  /**
   * Retries up to three times while the DLL returns 0. Any non-zero result, including a negative
   * one, ends the loop and is returned.
   */
  public synchronized int call_WandSendDataFile(String fileName, String options) {
    try {
      int maxTry = 3;
      Number iResult = null;
      for (int iTry = 0; iTry < maxTry; iTry++) {

        xFunction fEngine =
            new xFunction(getDLL(), "short Engine_WandSendDataFile(CSTRING,CSTRING)");
        Argument arg1 = new Argument(fileName, 30);
        Argument arg2 = new Argument(options, 30);
        Object oResult = fEngine.invoke(arg1, arg2);
        iResult = (Number) oResult;
        debug("Engine_WandSendDataFile(" + fileName + "," + options + ")=" +
            iResult);
        if (iResult.intValue() != 0) {
          break;
        }
      }
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WandSendDataFile(" + fileName + "," + options + ")", e);
      return -2;
    }
  }

  public synchronized int call_WandClearData(String options) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WandClearData(CSTRING)");
      Argument arg1 = new Argument(options, 30);
      Object oResult = fEngine.invoke(arg1);
      Number iResult = (Number) oResult;
      debug("Engine_WandClearData(" + options + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WandClearData(" + options + ")", e);
      return -2;
    }

  }

  public synchronized int call_WandSetClock() {
    return call_WandSetClock((byte) 0);
  }

  /**
   * The flag is widened to short for the DLL; 0 is the only value this class passes.
   */
  public synchronized int call_WandSetClock(byte GMTflag) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WandSetClock(short)");
      Argument arg1 = new Argument((short) GMTflag);
      Object oResult = fEngine.invoke(arg1);
      Number iResult = (Number) oResult;
      debug("call_WandSetClock(" + GMTflag + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("call_WandSetClock(" + GMTflag + ")", e);
      return -2;
    }

  }

  public synchronized int call_WandSetID(String szId) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WandSetID(CSTRING)");
      Argument arg = new Argument(szId, 30);
      Object oResult = fEngine.invoke(arg);
      Number iResult = (Number) oResult;
      debug("Engine_WandSetID(" + szId + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WandSetID(" + szId + ")", e);
      return -2;
    }

  }

  public synchronized int call_WandGeneral(String szOptions) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WandGeneral(CSTRING)");
      Argument arg = new Argument(szOptions, 30);
      Object oResult = fEngine.invoke(arg);
      Number iResult = (Number) oResult;
      debug("Engine_WandGeneral(" + szOptions + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WandGeneral(" + szOptions + ")", e);
      return -2;
    }

  }

  /**
   * Same polling and stop rules as call_WakeWand, but for an explicit master and station.
   */
  public synchronized int call_WakeResult(int Master,
      int Station,
      long maxWaitTimeMS1,
      long maxWaitTimeMS2) {
    long t = System.currentTimeMillis();
    int LastResult_WakeWand = -2;
    for (int i = 0; i < 100; i++) {
      LastResult_WakeWand = call_WakeResult(Master, Station);
      if (LastResult_WakeWand >= 3) {
        break;
      } else if (LastResult_WakeWand == 0
          ? (System.currentTimeMillis() - t > maxWaitTimeMS1)
          : (System.currentTimeMillis() - t > maxWaitTimeMS2)) {
        break;
      }
    }
    return LastResult_WakeWand;
  }

  public synchronized int call_WakeResult(int Master, int Station) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_WakeResult(short,short)");
      Argument arg1 = new Argument((short) Master);
      Argument arg2 = new Argument((short) Station);
      Object oResult = fEngine.invoke(arg1, arg2);
      Number iResult = (Number) oResult;
      debug("Engine_WakeResult(" + Master + "," + Station + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_WakeResult(" + Master + "," + Station + ")", e);
      return -2;
    }

  }

  public synchronized int call_MasterCount() {
    try {
      xFunction fEngine = new xFunction(getDLL(), "short Engine_MasterCount()");
      Object oResult = fEngine.invoke();
      Number iResult = (Number) oResult;
      debug("Engine_MasterCount()=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_MasterCount()", e);
      return -2;
    }

  }

  /**
   * scanMasters uses this as the station count, replacing values of 0 or less with maxStations.
   */
  public synchronized int call_MiniCount(int byWhichMaster) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_MiniCount(short)");
      Argument arg1 = new Argument((short) byWhichMaster);
      Object oResult = fEngine.invoke(arg1);
      Number iResult = (Number) oResult;
      debug("Engine_MiniCount(" + byWhichMaster + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_MiniCount(" + byWhichMaster + ")", e);
      return -2;
    }

  }

  public synchronized int call_SetStation(int Master, int Station) {
    try {
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_SetStation(short,short)");
      Argument arg1 = new Argument((short) Master);
      Argument arg2 = new Argument((short) Station);
      Object oResult = fEngine.invoke(arg1, arg2);
      Number iResult = (Number) oResult;
      debug("Engine_SetStation(" + Master + "," + Station + ")=" + iResult);
      return iResult.intValue();
    } catch (Exception e) {
      error("Engine_SetStation(" + Master + "," + Station + ")", e);
      return -2;
    }

  }

  /**
   * Passes a 20-char buffer and reads it back after the call. On result 1, leading and trailing
   * NUL characters are stripped, e.g. "\0AB12\0\0…" → "AB12". Any other result or an exception
   * returns null, which scanMasters treats as the end of the masters.
   */
  public synchronized String call_GetSerialNumber(int iMaster) {
    // Returns True/False & Passes the Serial Number of a given master
    try {
      char[] serial = new char[20];
      xFunction fEngine =
          new xFunction(getDLL(), "short Engine_GetSerialNumber(char,char*)");
      Argument arg1 = new Argument((char) iMaster);
      Pointer arg2 = (Pointer) Argument.create("char*", serial);
      Object oResult = fEngine.invoke(arg1, arg2);
      Object o2 = arg2.createArray(20);
      serial = (char[]) o2;
      Number iResult = (Number) oResult;
      if (iResult.intValue() == 1) {
        int iS = 0;
        int iE = serial.length;
        for (iS = 0; iS < iE && serial[iS] == 0; iS++) {
          ;
        }
        for (; iE > iS && serial[iE - 1] == 0; iE--) {
          ;
        }
        String s = String.valueOf(serial, iS, iE - iS);
        debug("Engine_GetSerialNumber(" + iMaster + ")=" + iResult + "," + s);
        return s;
      } else {
        debug("Engine_GetSerialNumber(" + iMaster + ")=" + iResult);
      }
    } catch (Exception e) {
      error("Engine_GetSerialNumber(" + iMaster + ")", e);
    }
    return null;
  }

  /**
   * Called before each queued command's work and at the start of the reload-all and rescan-all
   * sweeps.
   */
  public synchronized void call_UserAbort() {
    try {
      xFunction fEngine = new xFunction(getDLL(), "void Engine_UserAbort()");
      Object oResult = fEngine.invoke();
      debug("Engine_UserAbort()=" + oResult);
    } catch (Exception e) {
      error("Engine_UserAbort()", e);
    }

  }

  /**
   * The head stays in the list while the worker runs it and is removed only afterwards. Guarded by
   * CMD_QUEUE_LOCK, which the worker also waits on.
   */
  LinkedList<MacSemaCmd> cmdQueque = new LinkedList<MacSemaCmd>();

  Object CMD_QUEUE_LOCK = new Object();

  /**
   * Returns a snapshot copy so callers can iterate without holding the lock.
   */
  public List<MacSemaCmd> getCmdQueue() {
    List<MacSemaCmd> l = new ArrayList<MacSemaCmd>();
    synchronized (CMD_QUEUE_LOCK) {
      l.addAll(cmdQueque);
    }
    return l;
  }

  /**
   * A command equal to one already queued, by its own equals, is marked CANCELED and not added;
   * this includes the running head. Otherwise it becomes PENDING, is appended, and the worker is
   * woken.
   */
  public void addCmd(MacSemaCmd cmd) {
    synchronized (CMD_QUEUE_LOCK) {
      if (cmdQueque.contains(cmd)) {
        cmd.state = cmd.CANCELED;
        return;
      }
      cmd.state = cmd.PENDING;
      cmdQueque.add(cmd);
      CMD_QUEUE_LOCK.notifyAll();
    }
    postEvent("CmdQueue", -1, -1, null);
  }

  /**
   * Returns 0 while the command is running, 1 when it was removed and cancelled, and -1 when it
   * was not queued.
   */
  public int removeCmd(MacSemaCmd cmd) {
    synchronized (CMD_QUEUE_LOCK) {
      if (cmd.state == cmd.RUNNING) {
        return 0;
      }
      if (cmdQueque.remove(cmd)) {
        cmd.state = cmd.CANCELED;
        CMD_QUEUE_LOCK.notifyAll();
        postEvent("CmdQueue", -1, -1, null);
        return 1;
      }
      return -1;
    }

  }

  /**
   * Keeps the head only when it is no longer PENDING, i.e. running, because the worker will
   * removeFirst it after execute. Dropped pending commands keep their state.
   */
  public void clearAllCmds() {
    synchronized (CMD_QUEUE_LOCK) {
      MacSemaCmd head = cmdQueque.isEmpty() ? null : cmdQueque.getFirst();
      cmdQueque.clear();
      if (head != null && head.state != head.PENDING) {
        cmdQueque.add(head);
      }
      CMD_QUEUE_LOCK.notifyAll();
    }
    postEvent("CmdQueue", -1, -1, null);
  }

  /**
   * The head of the queue, which may still be PENDING if the worker has not picked it up yet.
   */
  public MacSemaCmd getCurrentCmd() {
    synchronized (CMD_QUEUE_LOCK) {
      if (!cmdQueque.isEmpty()) {
        return cmdQueque.get(0);
      }
      return null;
    }
  }

  /**
   * Single worker: takes the head without removing it, marks it RUNNING and executes it outside
   * the lock. When the queue is empty it waits at most 3 s, then rechecks bRun. Exceptions from
   * execute are logged and the loop goes on.
   */
  public class RunCmdsThread extends Thread {
    public volatile boolean bRun = true;

    public void run() {
      while (bRun) {
        MacSemaCmd cmd;

        synchronized (CMD_QUEUE_LOCK) {
          if (cmdQueque.isEmpty()) {
            try {
              CMD_QUEUE_LOCK.wait(3000);
            } catch (InterruptedException e) {
            }
            continue;
          } else {
            cmd = cmdQueque.get(0);
            cmd.state = cmd.RUNNING;
          }
        }
        try {
          cmd.execute();
        }catch(Exception e){
          error(cmd.toString(),e);
        }
        synchronized (CMD_QUEUE_LOCK) {
          // Relies on the command just run still being the head; clearAllCmds keeps it there.
          cmdQueque.removeFirst();
          cmd.state = cmd.DONE;
        }
        MacSemaEngine.this.postEvent("CmdQueue", -1, -1, null);
      }
    }

  };

  /**
   * Also serves as the DoRun handed to scans and reloads, so cancel() makes check() return false
   * and long loops stop at their next check. States are ordered, so isDone covers CANCELED and
   * DONE, and isPanding also covers the initial 0 before addCmd.
   */
  public abstract class MacSemaCmd implements DoRun {
    boolean bRun = true;

    int state;

    static final int PENDING = 1;

    static final int RUNNING = 2;

    static final int CANCELED = 3;

    static final int DONE = 4;

    /**
     * Returns false once cancel has been called, and marks the command CANCELED.
     */
    public boolean check() {
      if (bRun) {
        return true;
      } else {
        state = CANCELED;
        return false;
      }
    }

    public abstract void execute();

    public void cancel() {
      this.bRun = false;
    }

    public int getState() {
      return state;
    }

    public boolean isDone() {
      return state > RUNNING;
    }

    public boolean isRunning() {
      return state == RUNNING;
    }

    public boolean isPanding() {
      return state < RUNNING;
    }
  };

  public class Cmd_ReScanAll extends MacSemaCmd {
    public void execute() {
      call_UserAbort();
      reScanAll(this);
    };

    public String toString() {
      return "Scan And Read All Stations";
    }

    /**
     * Every instance is equal to every other, so addCmd keeps at most one queued.
     */
    public boolean equals(Object o) {
      if (!(o instanceof Cmd_ReScanAll)) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      return getClass().hashCode();
    }
  };

  public class Cmd_ReLoadCodeAll extends MacSemaCmd {
    MWDevice dev;

    boolean force;

    public Cmd_ReLoadCodeAll(MWDevice dev, boolean force) {
      this.dev = dev;
      this.force = force;
    }

    public void execute() {
      call_UserAbort();
      reloadCodeAll(dev, force, this);
    };

    public String toString() {
      return "Reload Codes On All Stations";
    }

    /**
     * Any two reload-all commands are equal, so addCmd keeps only one queued whatever the device
     * or force flag.
     */
    public boolean equals(Object o) {
      if (!(o instanceof Cmd_ReLoadCodeAll)) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      return getClass().hashCode() ^ dev.hashCode();
    }
  };

  public class Cmd_LoadCodes extends MacSemaCmd {
    MWDeviceInfo dev;

    Wand wand;

    public Cmd_LoadCodes(Wand wand, MWDeviceInfo dev) {
      this.dev = dev;
      this.wand = wand;
    }

    /**
     * If the wand isn't marked present, its info is read first (which wakes it); the command gives
     * up if it is still absent. The abort is repeated before loading.
     */
    public void execute() {
      call_UserAbort();
      if (!wand.isPresent()) {
        wand.readInfo();
        if (!wand.isPresent()) {
          return;
        }
      }
      call_UserAbort();
      wand.loadCodes(dev);
    };

    public String toString() {
      return "Load Codes On Station " + wand.getName();
    }

    /**
     * Equal when the device info, master id and station id all match, so repeated requests for one
     * station collapse in addCmd.
     */
    public boolean equals(Object o) {
      if (!(o instanceof Cmd_LoadCodes)) {
        return false;
      }
      Cmd_LoadCodes c = ((Cmd_LoadCodes) o);
      return c.dev.equals(dev) &&
          wand.getMasterId() == c.wand.getMasterId() &&
          wand.getStationId() == c.wand.getStationId();
    }

    public int hashCode() {
      return getClass().hashCode() ^
          dev.hashCode() ^
          wand.getMasterId() ^
          wand.getStationId();
    }
  };

  public class Cmd_LoadProgram extends MacSemaCmd {
    MWDeviceInfo dev;

    Wand wand;

    public Cmd_LoadProgram(Wand wand, MWDeviceInfo dev) {
      this.dev = dev;
      this.wand = wand;
    }

    /**
     * Same presence check as Cmd_LoadCodes, then a full program, format and XRF load.
     */
    public void execute() {
      call_UserAbort();
      if (!wand.isPresent()) {
        wand.readInfo();
        if (!wand.isPresent()) {
          return;
        }
      }
      call_UserAbort();
      wand.loadProgram(dev);
    };

    public String toString() {
      return "Load Program On Station " + wand.getName();
    }

    public boolean equals(Object o) {
      if (!(o instanceof Cmd_LoadProgram)) {
        return false;
      }
      Cmd_LoadProgram c = ((Cmd_LoadProgram) o);
      return c.dev.equals(dev) &&
          wand.getMasterId() == c.wand.getMasterId() &&
          wand.getStationId() == c.wand.getStationId();
    }

    public int hashCode() {
      return getClass().hashCode() ^
          dev.hashCode() ^
          wand.getMasterId() ^
          wand.getStationId();
    }
  };


  /**
   * Master and Station are included only for values above -1, and Wand only when non-null;
   * MacSemaEngine is always included. Listeners run on the calling thread, which may hold the
   * engine lock, as in setMasters.
   */
  public void postEvent(String type, int iMaster, int iStation, Wand w) {
    Map<String, Object> param = new HashMap<String, Object>(3);
    if (iMaster > -1) {
      param.put("Master", new Integer(iMaster));
    }
    if (iStation > -1) {
      param.put("Station", new Integer(iStation));
    }
    if (w != null) {
      param.put("Wand", w);
    }
    param.put("MacSemaEngine", this);

    listener.event(type, param);
  }

  /**
   * Starts as DeviceListener.NULL and is replaced by the Multicaster results under LISTENER_LOCK.
   */
  DeviceListener listener = DeviceListener.NULL;

  Object LISTENER_LOCK = new Object();

  public void addListener(DeviceListener l) {
    synchronized (LISTENER_LOCK) {
      listener =
          DeviceListener.Multicaster.add(listener, l);
    }
  }

  public synchronized void addListenerOnce(DeviceListener l) {
    synchronized (LISTENER_LOCK) {
      listener =
          DeviceListener.Multicaster.addOnce(listener, l);
    }
  }

  public synchronized void removeListener(DeviceListener l) {
    synchronized (LISTENER_LOCK) {
      listener =
          DeviceListener.Multicaster.remove(listener, l);
    }
  }
}
