/*
 * Drives one Synel time clock over the network. init reads the device settings, builds the
 * SynelPunch link and starts a thread running run(). That loop polls the clock for data records
 * and turns each punch into a Message for the middleware. In rounds with no records, and only when
 * an update window is open, it pushes settings, employee badges with schedules and cost-center
 * codes that have changed, and it resets the clock time every five minutes. sendMessage carries
 * out operator commands on whichever thread calls it, setting bREPROGRAMMING so the loop sleeps
 * instead of using the link. stopRunning clears bRunning and waits for run() to set
 * bServiceStoped.
 */
package zeyt.mw.terms.synel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.WorkSch;

/**
 * Serves both as the Runnable for the poll thread started in init and as the MWDevice through
 * which the middleware configures, commands and stops the clock.
 */
public class Synel implements Runnable, MWDevice {

    /**
     * Poll thread created in init. stopRunning interrupts it, and run() checks its interrupt flag
     * on every loop pass.
     */
    protected Thread myThread;

    /**
     * Returns false here, so in _uploadSettings any of the disable-swipe or F1/F2/F3 options
     * forces the keyboard flag off. A subclass that returns true keeps the keyboard flag as
     * configured.
     */
    protected boolean isFunctionKeySep() {
        return false;
    }

    /**
     * Info handed to init. getDevInfo falls back to it when the middleware returns nothing for
     * this id.
     */
    protected MWDeviceInfo cached_devInfo;

    @Override
    public MWDeviceInfo getDevInfo() {
        // Looks up the current info by id on every call, so setting changes made in the middleware
        // reach every method here without a new init.
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
        if (_devInfo == null)
            _devInfo = cached_devInfo;
        return _devInfo;
    }

    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;

    /**
     * Time zone id taken from the device info. It keeps the placeholder only until init runs, and
     * it feeds the clock time sync, the update-window check and the TZ field of every punch.
     */
    protected String myTZ = "ZZZ";

    /**
     * Protocol link to the clock, built in init. Every command to the device goes through it.
     */
    protected SynelPunch synel;

    /**
     * Folder name resolved against the parent of the directory that holds HandPunchMW.class.
     * reprogram reads its table files from there, and _uploadSettings reads its message file from
     * there.
     */
    protected String getRootDir() {
        return "SynelWaCode";
    }

    @Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {

        cached_devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;

        myTZ = _devInfo.getTimeZone();
        // TimeZone.getTimeZone returns GMT for an id it does not recognise. A GMT result for a
        // name not starting with GMT therefore means the id is unknown; for example "Foo/Bar"
        // makes init fail and no thread is started.
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
            error("Invalid Time Zone: |" + myTZ + "|");
            return false;
        }

        // When unset, the port defaults to 3001, the reader id to 0 and the IP to an empty string.
        synel = new SynelPunch(hpMW, _devInfo.getId(), _devInfo.getValue("SYNEL_IP", ""), _devInfo.getValue("SYNEL_PORT", 3001),
                _devInfo.getValue("SYNEL_READER_ID", 0));

        log("IP: " + _devInfo.getValue("SYNEL_IP", ""));
        log("SYNEL_READER_ID: " + _devInfo.getValue("SYNEL_READER_ID", ""));
        log("PORT: " + _devInfo.getValue("SYNEL_PORT", ""));

        // The thread is started last because run() reads hpMW, synel and myTZ once its first 15 s
        // sleep ends.
        myThread = new Thread(this);
        myThread.setName("Synel: " + _devInfo.getId());
        myThread.start();

        return true;
    }

    public void debug(String msg) {
        // Debug lines are written only while the middleware reports debug mode.
        if (hpMW.isDebug()) {
            log(msg);
        }
    }

    public void log(String msg) {
        // Tags each line with the device name read fresh through getDevInfo, so a renamed device
        // shows its new name right away.
        mwLog.log("Synel-" + getDevInfo().getName(), msg);
    }

    public void error(String msg) {
        mwLog.error("Synel-" + getDevInfo().getName(), msg);
    }

    public void error(String msg, Exception e) {
        mwLog.error("Synel-" + getDevInfo().getName(), msg, e);
    }

    /**
     * Option string last accepted by the clock. Null means nothing is confirmed, so hasNewSettings
     * reports a change.
     */
    String lastSentSettings = null;

    protected boolean hasNewSettings() {
        if (MWUtils.equals(getDevSettings(), lastSentSettings))
            return false;
        return true;
    }

    /**
     * Wall-clock millis of the last successful employee upload, or -1 when none has succeeded yet
     * or the last one failed.
     */
    protected long lastEmpsUploaded = -1;

    /**
     * Reports a change when no upload has succeeded yet, or as soon as one assigned account has a
     * last-update time after the last upload. Accounts not loaded yet are requested from the
     * middleware and skipped. Because the method returns at the first newer account, accounts
     * after it are not requested in that call.
     */
    protected boolean hasNewEmpInfo() {
        if (lastEmpsUploaded == -1)
            return true;

        long[] aIds = getDevInfo().getAccounts();
        // An unassigned device has nothing to upload.
        if (aIds == null)
            return false;

        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                hpMW.needAccount(aIds[i]);
            } else if (a.getLastUpdated() > lastEmpsUploaded) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorted codes last accepted by the clock. It starts as an empty list rather than null so the
     * equals check in hasNewCodes works before any upload.
     */
    protected List<String> lastCodesSent = Collections.emptyList();

    protected List<String> getValidCodes() {
        MWDeviceInfo devInfo = getDevInfo();

        // SYNEL_CC_TYPE is 1-based while getTreeIndex is 0-based. For example, setting 2 keeps the
        // cost centers with tree index 1.
        int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
        List<CostCenter> allSystemCCs = hpMW.getCostCenters().getAllCostCenters();
        List<String> list = new ArrayList<String>(allSystemCCs.size());
        for (int i = 0; i < allSystemCCs.size(); i++) {
            CostCenter cc = allSystemCCs.get(i);
            if (cc == null)
                continue;
            if (cc.getTreeIndex() != ccTreeIndx)
                continue;
            String c = cc.getExternalId();
            if (c == null)
                continue;
            // Codes longer than 10 chars are dropped because _uploadCodes writes each one as
            // exactly 10 padded chars plus one flag char.
            if (c.length() > 10)
                continue;
            if (c.length() == 0)
                continue;
            list.add(c);
        }
        // Sorting makes the comparison with lastCodesSent independent of the order the cost
        // centers come in.
        Collections.sort(list);
        return list;
    }

    protected boolean hasNewCodes() {
        // An empty valid list equals the initial empty lastCodesSent, so no code upload happens
        // until at least one code exists.
        List<String> vCode = getValidCodes();
        if (vCode.equals(lastCodesSent))
            return false;
        return true;
    }

    /**
     * Runs an OS command and returns its standard output with one '\n' per line; only the standard
     * output stream is read. On failure it logs the error and returns what it read so far,
     * possibly an empty string. The process is destroyed in finally once reading ends.
     */
    protected String doCMD(String cmd) {
        StringBuffer outputSB = new StringBuffer();
        Process p = null;
        BufferedReader r = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l = "";
            while ((l = r.readLine()) != null) {
                outputSB.append(l).append('\n');
            }
        } catch (Exception e) {
            error("", e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return outputSB.toString();
    }

    /**
     * Asks the clock for its status. When the reply type is 's', it parses the fixed layout into
     * label/value pairs, and any other reply gives null. Offset i walks the bytes: 1 model, 1
     * version, 5 id, 10 date digits, 1 function, four 3-char counts, 5 memory, 1 station, 1 power,
     * 4 user, 1 protocol and 2 interval, 44 bytes in all.
     */
    protected List<String[]> getStatus() throws Exception {
        SynelResponse hpResp = synel.sendGetStatus();
        debug(hpResp.toString());
        if (hpResp.getType() == 's') {
            List<String[]> ret = new ArrayList<String[]>();
            byte[] terminalStatus = hpResp.getData();
            StringBuffer sb = new StringBuffer();
            int i = 0;
            ret.add(new String[] { "Model #", "" + (char) terminalStatus[i++] });
            ret.add(new String[] { "Version #", "" + (char) terminalStatus[i++] });
            ret.add(new String[] { "Terminal Id", new String(terminalStatus, i, 5) });
            i += 5;
            String data = "";
            // The ten date bytes are regrouped into the MM/DD/YY HH:MIN display form shown in the
            // inline labels.
            data += new String(terminalStatus, i, 2) + '/'; // MM
            data += new String(terminalStatus, i + 2, 2) + '/'; // DD
            data += new String(terminalStatus, i + 4, 2) + ' '; // YY
            data += new String(terminalStatus, i + 6, 2) + ':'; // HH
            data += new String(terminalStatus, i + 8, 2); // MIN
            ret.add(new String[] { "Version Date", data });
            i += 10;
            ret.add(new String[] { "Active Function", "" + (char) terminalStatus[i++] });
            // Each of the four buffer counts goes through SynelPunch.getSN before it is shown.
            ret.add(new String[] { "# Of Full Buffers", "" + SynelPunch.getSN(new String(terminalStatus, i, 3)) });
            i += 3;
            ret.add(new String[] { "# Of Faulty Buffers", "" + SynelPunch.getSN(new String(terminalStatus, i, 3)) });
            i += 3;
            ret.add(new String[] { "# Of Full Buffers Transmitted And Not Cleared", "" + SynelPunch.getSN(new String(terminalStatus, i, 3)) });
            i += 3;
            ret.add(new String[] { "# Of Empty Buffers", "" + SynelPunch.getSN(new String(terminalStatus, i, 3)) });
            i += 3;
            ret.add(new String[] { "Memory Used For Tables", new String(terminalStatus, i, 5) });
            i += 5;
            ret.add(new String[] { "Station Type", "" + (char) terminalStatus[i++] });
            ret.add(new String[] { "Power Status", "" + (char) terminalStatus[i++] });
            ret.add(new String[] { "User Defined", new String(terminalStatus, i, 4) });
            i += 4;
            ret.add(new String[] { "Network Protocol", "" + (char) terminalStatus[i++] });
            ret.add(new String[] { "Network Polling Interval", new String(terminalStatus, i, 2) });

            // The table is always written to the log. It is then returned to a GET_STATUS caller,
            // or discarded when the poll loop calls this after a time sync.
            sb.append("\nSynel Status (" + getDevInfo().getName() + ")\n");
            for (i = 0; i < ret.size(); i++) {
                String[] s = ret.get(i);
                sb.append(s[0]).append(": ").append(s[1]).append('\n');
            }
            log(sb.toString());

            return ret;
        }
        return null;
    }

    /**
     * Builds the 23-char function-table record and sends it with sendTable; the record length
     * argument 23 must match. The layout is '0000', two in/out flags, one flag each for F1 (extra
     * pay), F2 and F3, ten fixed flags, then '00' and 'K0'. With every option off the record is
     * 0000AAPPPPPPDPPPPPP00K0. Disabling in/out swipes turns the AA into PP.
     */
    protected boolean uploadFTS() throws Exception {

        String ftsInfo = "0000";

        /*
         * A-Function Available P-Program Key Not Active D-Program Key Control Disabled
         */

        boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
        if (bDisableInOutSwipe) {
            ftsInfo += "PP";
        } else
            ftsInfo += "AA";

        boolean bEnaledF1 = getDevInfo().getValue("SYNEL_COLLECT_EXTRA_PAY", false);
        if (bEnaledF1) {
            ftsInfo += "A";
        } else {
            ftsInfo += "P";
        }

        boolean bEnaledF2 = getDevInfo().getValue("SYNEL_F2_ENABLED", false);
        if (bEnaledF2) {
            ftsInfo += "A";
        } else {
            ftsInfo += "P";
        }

        boolean bEnaledF3 = getDevInfo().getValue("SYNEL_F3_ENABLED", false);
        if (bEnaledF3) {
            ftsInfo += "A";
        } else {
            ftsInfo += "P";
        }

        ftsInfo += "PPPDPPPPPP";

        ftsInfo += "00";
        ftsInfo += "K0";

        SynelResponse synelResp = synel.sendTable('e', 1, 23, 4, 2, ftsInfo);
        // A null reply and an error reply both count as failure. The false result makes
        // _uploadSettings stop before its later steps.
        if (synelResp == null) {
            error("REPROGRAMMING Not Finished");
            return false;
        }

        debug("Upload Info: " + "FTS001.RDY" + ": " + synelResp.toString());
        if (synelResp.isError()) {
            error("REPROGRAMMING Not Finished");
            return false;
        }

        return true;
    }

    /**
     * Set while a command or upload owns the link. Meanwhile run() sleeps 15 s per round, and its
     * startup run call and 'L' messages are skipped. Uploads that run() itself starts through
     * doExtraUpload do not set it, since they run on the poll thread.
     */
    protected boolean bREPROGRAMMING = false;

    /**
     * Each employee record carries exactly this many 4-char day/schedule slots, 20 chars in total.
     */
    final static int MAX_SCH_PER_EMPLOYEE = 5;
    /**
     * Schedule ids are three digits, so 999 is the highest id populateSchMaps hands out.
     */
    final static int MAX_SCH_ID = 999;
    /**
     * Ids 000 and 001 are reserved for the all-day and no-work windows, so generated ids start at
     * 002.
     */
    final static int FIRST_SCH_ID = 2;
    final static String SCH_ID_ALL_DAY = "000";
    final static String SCH_ID_NO_WRK = "001";

    /**
     * Fully reloads the clock: halt, delete all tables, send the six table files in a fixed order,
     * then the settings, employee and code uploads. Any error reply logs the failure and returns
     * early. finally always issues run() and clears bREPROGRAMMING, so the clock is left running
     * and the poll loop resumes.
     */
    protected void reprogram() {
        bREPROGRAMMING = true;
        try {
            synel.run();

            // If the clock refuses to halt, nothing is deleted or sent.
            if (synel.halt().isError())
                return;

            synel.deleteAllTables();

            // The table files are read from the getRootDir() folder, resolved from where
            // HandPunchMW.class was loaded.
            URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
            File f = new File(u.getPath());
            File rootDir = new File(f.getParentFile().getParentFile(), getRootDir());

            SynelResponse synelResp = synel.sendTableFile(new File(rootDir, "FNT00110.RDY"), 'g', 1, false);
            debug("Upload Info: " + "FNT00110.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }

            synelResp = synel.sendTableFile(new File(rootDir, "JPL001.RDY"), 'j', 1, false);
            debug("Upload Info: " + "JPL001.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }

            synelResp = synel.sendTableFile(new File(rootDir, "JPR001.RDY"), 'v', 1, false);
            debug("Upload Info: " + "JPR001.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }

            synelResp = synel.sendTableFile(new File(rootDir, "MPL00110.RDY"), 'd', 1, false);
            debug("Upload Info: " + "MPL00110.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }

            synelResp = synel.sendTableFile(new File(rootDir, "SYS001.RDY"), 'p', 1, false);
            debug("Upload Info: " + "SYS001.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }

            // Only this last file passes true as the final argument of sendTableFile.
            synelResp = synel.sendTableFile(new File(rootDir, "FTS001.RDY"), 'e', 1, true);
            debug("Upload Info: " + "FTS001.RDY" + ": " + synelResp.toString());
            if (synelResp.isError()) {
                error("REPROGRAMMING Not Finished");
                return;
            }
            // Puts the clock back into run mode before the three uploads that follow.
            synel.run();

            log("REPROGRAMMING Done");

            // The uploads go through the wrapper methods, so lastSentSettings, lastEmpsUploaded
            // and lastCodesSent record what the clock now holds. A failed upload leaves its marker
            // cleared, so the poll loop retries it in a later update window.
            uploadSettings();
            log("REPROGRAMMING Settings Done");
            uploadEmployees();
            log("REPROGRAMMING Employee Done");
            uploadCodes();
            log("REPROGRAMMING Code Done");
        } catch (Exception e) {
            error("REPROGRAMMING", e);
        } finally {
            try {
                log("REPROGRAMMING Synel Run");
                synel.run();
            } catch (Exception ee) {
                error("REPROGRAMMING Synel Run", ee);
            }
            bREPROGRAMMING = false;
        }
    }

    /**
     * Carries out one operator command by name on the calling thread. It returns the status table
     * for GET_STATUS and null otherwise. An unknown name does nothing but is still logged as sent.
     * Exceptions are logged and swallowed, so a failed command also returns null.
     */
    @Override
    public Object sendMessage(String messageType, String data) {

        MWDeviceInfo devInfo = this.getDevInfo();

        Object objToRet = null;

        log("Sending Synel Message: " + messageType);

        try {
            if ("SYNC_TIME".equals(messageType)) {
                SynelResponse hpResp = synel.hereIsTime(myTZ);
                debug(hpResp.toString());
            } else if ("PING".equals(messageType)) {
                // PING and TRACERT run the host's ping and tracert commands against the clock IP.
                // Their output is only logged, not returned.
                String s = "ping " + devInfo.getValue("SYNEL_IP", "");
                log(s);
                log(doCMD(s));
            } else if ("TRACERT".equals(messageType)) {
                String s = "tracert " + devInfo.getValue("SYNEL_IP", "");
                log(s);
                log(doCMD(s));
            }

            else if ("CLEAR_BUFFER".equals(messageType)) {
                // Passes 0, the same argument the poll loop uses after a time sync.
                SynelResponse hpResp = synel.sendClearBufferDate(0);
                debug(hpResp.toString());
            }
            else if ("GET_STATUS".equals(messageType)) {
                objToRet = getStatus();
            }
            else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
                // The flag pauses the poll loop for the length of the upload. finally clears it
                // even when the upload throws.
                bREPROGRAMMING = true;
                try {
                    uploadEmployees();
                } finally {
                    bREPROGRAMMING = false;
                }
            }
            else if ("UPLOAD_CODES".equals(messageType)) {
                bREPROGRAMMING = true;
                try {
                    uploadCodes();
                } finally {
                    bREPROGRAMMING = false;
                }
            }
            else if ("UPLOAD_SETTINGS".equals(messageType)) {
                bREPROGRAMMING = true;
                try {
                    uploadSettings();
                } finally {
                    bREPROGRAMMING = false;
                }
            }
            else if ("REPROGRAM".equals(messageType)) {
                // reprogram sets and clears bREPROGRAMMING itself.
                reprogram();
            }
            else if ("RESET_MEMORY".equals(messageType)) {
                synel.crashMemory();
            }
            else if ("RESET_BUFFER".equals(messageType)) {
                SynelResponse hpResp = synel.sendResetBuffer();
                debug(hpResp.toString());
            }

            log("Synel Message SENT: " + messageType);

        } catch (Exception e) {
            error("Could not send message: " + messageType, e);
        }
        return objToRet;
    }

    @Deprecated
    protected String getDevSettings() {
        MWDeviceInfo devInfo = getDevInfo();

        ArrayList<String> allSettings = new ArrayList<String>();

        if (devInfo.getValue("SYNEL_CC_ENABLED", false)) {
            allSettings.add("0010");
        }
        if (devInfo.getValue("SYNEL_KEY_ENABLED", false)) {
            allSettings.add("0020");
        }
        // Accept unknown cards during timework registration
        if (!devInfo.getValue("SYNEL_VALIDATE_EMP", true))
            allSettings.add("0030");

        // Card types 1 and 2 add 0040 and type 3 adds 0070. Any other type adds neither.
        if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 1 || devInfo.getValue("SYNEL_CARD_TYPE", 0) == 2) {
            // Allow card number in Wiegand format
            allSettings.add("0040");
        }

        if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 3) {
            // Allow Proximity Prox fob to trigger relay
            allSettings.add("0070");
        }

        if (!devInfo.getValue("SYNEL_BEEP", true))
            allSettings.add("0060");

        // Turning on money collection also adds 0050, just as the prompt option does.
        if (devInfo.getValue("SYNEL_PROMPT_IN_OUT", false) || devInfo.getValue("SYNEL_COLLECT_MONEY", false)) {
            // Prompt for the function after key pad card entry
            allSettings.add("0050");
        }

        if (devInfo.getValue("SYNEL_COLLECT_MONEY", false)) {
            // Enable function to collect money tips
            allSettings.add("0080");
        }

        if (devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY", false)) {
            // Enable function to collect extra pay
            allSettings.add("0090");
        }

        Collections.sort(allSettings);

        StringBuffer settingsData = new StringBuffer();
        for (int i = 0; i < allSettings.size(); i++) {
            settingsData.append(allSettings.get(i));
        }
        return settingsData.toString();
    }

    protected boolean uploadSettings() throws Exception {
        // Clears the marker first, so a failure or an exception leaves hasNewSettings true. The
        // string is rebuilt from the current device info only after success.
        lastSentSettings = null;
        boolean bUpOK = _uploadSettings();
        if (bUpOK)
            lastSentSettings = getDevSettings();
        return bUpOK;
    }

    /**
     * Sends the settings in four steps, each followed by a pause: the option-code table, the
     * function table through uploadFTS, the 'V' 900 parameter record, and the message text rebuilt
     * from MPL00110.RDY. A failed step returns false without the later steps. The sleeps total 12
     * s, so the calling thread is held at least that long.
     */
    protected boolean _uploadSettings() throws Exception {
        MWDeviceInfo devInfo = getDevInfo();

        synel.run();

        String settings = getDevSettings();

        SynelResponse synelResp = synel.sendTable('V', 300, 4, 3, 2, settings);
        if (synelResp == null || synelResp.isError()) {
            debug("Settings Upload NOT Finished");
            return false;
        }

        Thread.sleep(2000L);

        // upload FTS
        if (!uploadFTS())
            return false;

        Thread.sleep(2000L);

        // upload Badge Length parameters
        String synelPrms = "";
        // 1st 4 digits are the badge length
        // 2nd 4 digits are the badge offset

        int maxBadgeLen = devInfo.getValue("SYNEL_KEY_LEN", 20);
        // Badge length and offset are used only when the length is nonzero and offset plus length
        // fits within SYNEL_KEY_LEN (default 20 here, 10 in _uploadEmployees). Otherwise the whole
        // key from offset 0 is used. For example, key length 10, length 6 and offset 5 give 11 >
        // 10, so the record starts 00100000.
        int badgeLen = devInfo.getValue("SYNEL_BADGE_LENGTH", 0);
        int badgeOffset = devInfo.getValue("SYNEL_BADGE_OFFSET", 0);

        if (badgeLen == 0 || badgeOffset + badgeLen > maxBadgeLen) {
            badgeOffset = 0;
            badgeLen = maxBadgeLen;
        }

        synelPrms += MWUtils.leftPad(Integer.toString(badgeLen), 4, '0');
        synelPrms += MWUtils.leftPad(Integer.toString(badgeOffset), 4, '0');
        // Additional 1-character params that can be passed are summarized below:
        // 9th CC SEG. 1-IS ACTIVE IN DEVICE 0-NOT ACTIVE
        synelPrms += (devInfo.getValue("SYNEL_CC_ENABLED", false) ? "1" : "0");
        // 10th - KEYBOARD 1-IS ACTIVE IN DEVICE 0-NOT ACTIVE
        boolean bKeyboardEnabled = devInfo.getValue("SYNEL_KEY_ENABLED", false);
        boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
        boolean bEnaledF1 = getDevInfo().getValue("SYNEL_COLLECT_EXTRA_PAY", false);
        boolean bEnaledF2 = getDevInfo().getValue("SYNEL_F2_ENABLED", false);
        boolean bEnaledF3 = getDevInfo().getValue("SYNEL_F3_ENABLED", false);

        // Keyboard is turned off when in/out swipes are disabled or function keys are used
        if (!isFunctionKeySep() && (bDisableInOutSwipe || bEnaledF1 || bEnaledF2 || bEnaledF3)) {
            bKeyboardEnabled = false;
        }

        synelPrms += (bKeyboardEnabled ? "1" : "0");
        // 11th - CARD 1-CARD VALIDATION OPERATIVE 0-NOT OPERATIVE

        boolean bValidateEmp = devInfo.getValue("SYNEL_VALIDATE_EMP", true) || devInfo.getValue("CHECK_SCHEDULE", false);

        if (bDisableInOutSwipe) {
            bValidateEmp = false;
        }

        synelPrms += (bValidateEmp ? "1" : "0");
        // 12th - SCHEDULE VALIDATION WHEN SWIPE
        synelPrms += (devInfo.getValue("CHECK_SCHEDULE", false) ? "1" : "0");
        // 13th - FUNCTION LINE 1-ENABLED 0-NOT ENABLED
        boolean bPromptInOut = devInfo.getValue("SYNEL_PROMPT_IN_OUT", false) || devInfo.getValue("SYNEL_COLLECT_MONEY", false);
        if (bDisableInOutSwipe) {
            bPromptInOut = false;
        }

        // Prompting for in/out is likewise forced off when in/out swipes are disabled, even if
        // money collection is on.
        if (bPromptInOut) {
            synelPrms += "1";
        } else {
            synelPrms += "0";
        }
        // 14th - BUZZER 1-ENABLED 0-NOT ENABLED
        synelPrms += (devInfo.getValue("SYNEL_BEEP", true) ? "1" : "0");
        // 15th - F1 ENABLED (Enter tips)
        synelPrms += (devInfo.getValue("SYNEL_COLLECT_MONEY", false) ? "1" : "0");
        // 16th - PROXIMITY CARD TYPE: Card Type, Mask and Proximity Mask (format M, F or H)

        if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 1 || devInfo.getValue("SYNEL_CARD_TYPE", 0) == 2) {
            // Each branch adds six chars, so the record is 21 chars up to here.
            synelPrms += "M00M01";
        } else if (devInfo.getValue("SYNEL_CARD_TYPE", 0) == 3) {
            synelPrms += "F00F01";
        } else {
            synelPrms += "H00H01";
        }

        // The relay flag is added only for clock code version 3 or higher. processNewRecordType
        // stores that version from punch records; the default -1 leaves the flag out until a
        // version is known. The record is then 22 chars instead of 21, and its actual length is
        // passed to sendTable.
        if (devInfo.getValue("SYNEL_CODE_VERSION", -1) >= 3) {
            // Open relay on a valid swipe
            synelPrms += (devInfo.getValue("RELAY_OPEN_ON_SWIPE_OK", true) ? "1" : "0");
        }

        synelResp = synel.sendTable('V', 900, synelPrms.length(), 0, 2, synelPrms);
        if (synelResp == null || synelResp.isError()) {
            debug("Settings Upload NOT Finished (Badge Length)");
            return false;
        }
        debug("Settings Badge Length Uploaded: " + synelPrms);

        Thread.sleep(2000L);

        // Customize the prompts of the messages file

        URL u = getClass().getClassLoader().getResource("HandPunchMW.class");
        File baseFile = new File(u.getPath());
        File rootDir = new File(baseFile.getParentFile().getParentFile(), getRootDir());

        File f = new File(rootDir, "MPL00110.RDY");
        FileReader fReader = new FileReader(f);

        // Skip comments: from a \001 char to the end of the line
        boolean bReadingComment = false;
        int c = 0;
        StringBuffer sb = new StringBuffer();
        // Drops every char from a \001 up to the line end, and drops every CR and LF as well, so
        // the message text is sent with no line breaks at all.
        while ((c = fReader.read()) != -1) {
            if (c == '\001') {
                bReadingComment = true;
                continue;
            } else if (c == '\r' || c == '\n') {
                bReadingComment = false;
                continue;
            }

            if (bReadingComment)
                continue;

            sb.append((char) c);
        }

        fReader.close();
        String msg = sb.toString();

        // A positive SYNEL_TIME_AM_PM swaps every @H marker in the text for @h.
        if (devInfo.getValue("SYNEL_TIME_AM_PM", 0) > 0) {
            msg = MWUtils.replaceString(msg, "@H", "@h");
        }

        // Each prompt is padded with 20 spaces and cut to 16 chars, so the replacement is as wide
        // as the placeholder and substring never runs short. For example, "Dept" becomes "@#Dept"
        // plus 12 spaces, 18 chars, the same width as "@#Enter Department". A longer prompt is
        // cut, and an empty one becomes 16 spaces.
        String enterDepPrompt = devInfo.getValue("SYNEL_ENTER_CC_PROMPT", "");
        enterDepPrompt += "                    ";
        enterDepPrompt = "@#" + enterDepPrompt.substring(0, 16);
        msg = MWUtils.replaceString(msg, "@#Enter Department", enterDepPrompt);

        String tipsPrompt = devInfo.getValue("SYNEL_COLLECT_MONEY_PROMPT", "");
        tipsPrompt += "                    ";
        // The trailing '>' is kept so the replacement matches the 16-char field plus '>' of the
        // placeholder.
        tipsPrompt = "@#" + tipsPrompt.substring(0, 16) + ">";
        msg = MWUtils.replaceString(msg, "@#Enter Tips      >", tipsPrompt);

        String epBadgePrompt = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT_2", "");
        epBadgePrompt += "                    ";
        epBadgePrompt = "@#" + epBadgePrompt.substring(0, 16);
        msg = MWUtils.replaceString(msg, "@#Function (F1)   ", epBadgePrompt);

        String epAmountPrompt = devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT", "");
        epAmountPrompt += "                    ";
        epAmountPrompt = "@#" + epAmountPrompt.substring(0, 16) + ">";
        msg = MWUtils.replaceString(msg, "@#Enter Extra Pay >", epAmountPrompt);

        String f2BadgePrompt = devInfo.getValue("SYNEL_F2_PROMPT_1", "");
        f2BadgePrompt += "                    ";
        f2BadgePrompt = "@#" + f2BadgePrompt.substring(0, 16);
        msg = MWUtils.replaceString(msg, "@#Function (F2)   ", f2BadgePrompt);

        // The not-scheduled text gets a wider field: 40 spaces are added and it is cut to 32 chars
        // between the "@#" and the closing '@'.
        String notSchMsg = devInfo.getValue("NOT_SCHEDULED_MSG", "Not Scheduled");
        notSchMsg += "                                        ";
        notSchMsg = "@#" + notSchMsg.substring(0, 32) + "@";
        msg = MWUtils.replaceString(msg, "@#Not Scheduled                   @", notSchMsg);

        // set clock-out messages
        if (bDisableInOutSwipe) {
            msg = MWUtils.replaceString(msg, "#Swipe Badge     @X", "#Choose Options  @X");
            msg = MWUtils.replaceString(msg, "@#      > Punch OK      @", "@#      > Not Enabled   @");
        }

        String f3BadgePrompt1 = devInfo.getValue("SYNEL_F3_PROMPT_1", "");
        f3BadgePrompt1 += "                    ";
        f3BadgePrompt1 = "@#" + f3BadgePrompt1.substring(0, 16);
        msg = MWUtils.replaceString(msg, "@#Function (F3)   ", f3BadgePrompt1);

        String f3BadgePrompt2 = devInfo.getValue("SYNEL_F3_PROMPT_2", "");
        f3BadgePrompt2 += "                    ";
        f3BadgePrompt2 = "@#" + f3BadgePrompt2.substring(0, 16) + ">";
        msg = MWUtils.replaceString(msg, "@#F3 Enter Dep    >", f3BadgePrompt2);

        Thread.sleep(2000L);
        // Sends the edited text through the string overload of sendTableFile with the same 'd', 1
        // arguments that reprogram uses for MPL00110.RDY.
        SynelResponse msgResp = synel.sendTableFile(msg, 'd', 1, false);

        Thread.sleep(4000L);
        // run() is sent before the reply is checked, so the clock goes back to run mode even when
        // the message upload failed.
        synel.run();
        if (msgResp == null || msgResp.isError()) {
            debug("Settings Upload NOT Finished (Messages)");
            return false;
        }

        // Stores the option string sent at the start; uploadSettings then stores it again,
        // rebuilt.
        lastSentSettings = settings;
        debug("Done Settings Upload: " + synelResp.toString());
        return true;
    }

    protected boolean uploadCodes() throws Exception {
        // Takes the code list once and stores that same list on success, so a code change made
        // during the upload shows up as new in the next round.
        List<String> codes = getValidCodes();
        lastCodesSent = Collections.emptyList();
        boolean bUpOK = _uploadCodes(codes);
        if (bUpOK)
            lastCodesSent = codes;
        return bUpOK;
    }

    /**
     * Codes are sent only when cost-center entry or the F3 function is on. Otherwise _uploadCodes
     * reports success without sending anything.
     */
    protected boolean isCCEnabled() {
        // Check if CC enabled
        MWDeviceInfo devInfo = getDevInfo();

        if (devInfo.getValue("SYNEL_CC_ENABLED", false)) {
            return true;
        }

        if (devInfo.getValue("SYNEL_F3_ENABLED", false)) {
            return true;
        }
        return false;
    }

    /**
     * Turns each code into an 11-char record, zero-padded on the left to 10 chars and followed by
     * '0'. It adds one all-zero record and sorts, then sends them as a 'V' 201 table with 11-char
     * records and a 10-char key. For example, codes 7 and A12 become 00000000000, 00000000070,
     * 0000000A120.
     */
    protected boolean _uploadCodes(List<String> codes) throws Exception {
        boolean bEnableCC = isCCEnabled();
        if (!bEnableCC) {
            return true;
        }

        List<String> allCodes = new ArrayList<String>(codes.size());
        for (int i = 0; i < codes.size(); i++) {
            String c = codes.get(i);
            allCodes.add(MWUtils.leftPad(c.trim(), 10, '0') + '0');

        }
        allCodes.add("00000000000");
        Collections.sort(allCodes);

        StringBuffer codesData = new StringBuffer();
        for (int i = 0; i < allCodes.size(); i++) {
            codesData.append(allCodes.get(i));
        }

        debug("Codes Data To Synel: " + codesData.toString());

        SynelResponse synelResp = synel.sendTable('V', 201, 11, 10, 2, codesData.toString());
        if (synelResp == null) {
            debug("Code Upload NOT Finished");
            return false;
        }

        debug("Done Code Upload: " + synelResp.toString());

        return true;
    }

    protected boolean uploadEmployees() throws Exception {
        // Clears the marker before the upload so hasNewEmpInfo stays true on failure or exception.
        // On success it stamps the time the upload finished.
        lastEmpsUploaded = -1;
        boolean bUpOK = _uploadEmployees();
        if (bUpOK)
            lastEmpsUploaded = System.currentTimeMillis();
        return bUpOK;
    }

    /**
     * One day's block for the clock. weekDay is the Calendar DAY_OF_WEEK (1 Sunday to 7 Saturday),
     * time is the start HHMM followed by the end HHMM (8 chars), and schId is the 3-digit id
     * assigned by populateSchMaps.
     */
    class SynelWorkSch {
        String schId;
        int weekDay;
        String time;
    }

    // Generates Synel Schedule ID to match employees
    protected void populateSchMaps(Map<String, String> idMap, Map<Long, List<SynelWorkSch>> emplMap, long[] accountIds) {
        // Gives each distinct 8-char window one 3-digit id shared across employees; for example,
        // two employees both on 08001700 share id 002. idMap maps id to window for uploadSch,
        // timeToIdMap maps the other way, and emplMap gets each loaded account's blocks with their
        // ids filled in. Once assigning id 999 pushes the counter past MAX_SCH_ID, the method
        // returns, so that account and the later ones get no emplMap entry.
        int iNextSchId = FIRST_SCH_ID;
        Map<String, String> timeToIdMap = new HashMap<String, String>();
        // The reserved all-day and no-work windows are entered in both maps up front, so they are
        // always uploaded and never given a new id.
        timeToIdMap.put("00002400", SCH_ID_ALL_DAY);
        timeToIdMap.put("99999999", SCH_ID_NO_WRK);
        idMap.put(SCH_ID_ALL_DAY, "00002400");
        idMap.put(SCH_ID_NO_WRK, "99999999");

        for (int i = 0; i < accountIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(accountIds[i]);
            if (a == null)
                continue;

            List<SynelWorkSch> schedules = getWorkSchAsString(a, MAX_SCH_PER_EMPLOYEE);
            for (int iSch = 0; iSch < schedules.size(); iSch++) {
                SynelWorkSch sch = schedules.get(iSch);
                String timeAsString = sch.time;
                String schId = timeToIdMap.get(timeAsString);
                if (schId == null) {
                    schId = MWUtils.padLeft(iNextSchId, 3, '0');
                    idMap.put(schId, timeAsString);
                    timeToIdMap.put(timeAsString, schId);
                    iNextSchId++;
                    if (iNextSchId > MAX_SCH_ID)
                        return;
                }
                sch.schId = schId;
            }
            emplMap.put(new Long(a.getId()), schedules);
        }
    }

    /**
     * Sends the id-to-window table as 'V' 800, with 11-char records made of the 3-digit id plus
     * the 8-char window, keyed on the id. It walks ids upward from 000 and stops at the first
     * missing one. populateSchMaps assigns ids with no gaps, so every id is sent; for example,
     * 000, 001 and 002 give 00000002400 00199999999 00208001700 run together.
     */
    protected boolean uploadSch(Map<String, String> idMap) throws Exception {

        StringBuffer data = new StringBuffer();
        for (int i = 0; i <= MAX_SCH_ID; i++) {
            String schId = MWUtils.padLeft(i, 3, '0');
            String sch = idMap.get(schId);
            if (sch == null)
                break;

            data.append(schId);
            data.append(sch);
        }

        debug("Sch Data To Synel: " + data.toString());
        SynelResponse synelResp = synel.sendTable('V', 800, 11, 3, 2, data.toString());
        if (synelResp == null) {
            // A failed schedule upload also marks the employees as not uploaded, so hasNewEmpInfo
            // asks for a retry.
            lastEmpsUploaded = -1;
            debug("Emp Sch Upload NOT Finished");
            return false;
        }
        debug("Done Sch Emp Upload: " + synelResp.toString());
        Thread.sleep(1000L);

        return true;
    }

    /**
     * Sends the badge table 'V' 200, and only when employee validation or schedule checking is on;
     * with both off it returns true without sending. Each record is the badge zero-padded to
     * SYNEL_KEY_LEN, then the last name cut or space-padded to 10. With schedule checking on, five
     * 4-char slots follow. Records are deduplicated, sorted, and filtered to the expected length.
     */
    protected boolean _uploadEmployees() throws Exception {
        MWDeviceInfo devInfo = getDevInfo();

        if (!devInfo.getValue("SYNEL_VALIDATE_EMP", true) && !devInfo.getValue("CHECK_SCHEDULE", false))
            return true;

        long[] aIds = getDevInfo().getAccounts();
        if (aIds == null) {
            return true;
        }

        // This pass only asks the middleware for accounts that are not loaded yet. Those accounts
        // are skipped when the records are built below.
        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                hpMW.needAccount(aIds[i]);
            }
        }

        // If schedule is enabled, generates 'schIdMap' with all Synel Sch Ids used and their
        // times, uploads it to Synel and schEmplMap containing Account Id and its
        // schedule ids
        boolean bSchEnabled = devInfo.getValue("CHECK_SCHEDULE", false);
        Map<Long, List<SynelWorkSch>> schEmplMap = null;
        // The schedule table must be on the clock before the badge records that refer to its ids.
        // If it fails, no badges are sent.
        if (bSchEnabled) {
            Map<String, String> schIdMap = new HashMap<String, String>();
            schEmplMap = new HashMap<Long, List<SynelWorkSch>>();
            populateSchMaps(schIdMap, schEmplMap, aIds);
            if (!uploadSch(schIdMap))
                return false;
        }

        // Defaults to 10 here, while _uploadSettings defaults to 20. processNewRecordType rewrites
        // the setting to the badge width the clock reports.
        int keyLen = devInfo.getValue("SYNEL_KEY_LEN", 10);
        String badgePrepend = devInfo.getValue("SYNEL_BADGE_PREPEND", "");
        debug("keyLen=" + keyLen);

        ArrayList<String> allBadges = new ArrayList<String>();

        final int lnLen = 10;
        int schLen = 0;
        if (bSchEnabled) {
            // Five slots of 4 chars each add 20 chars per record.
            schLen = MAX_SCH_PER_EMPLOYEE * 4;
        }

        for (int i = 0; i < aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null)
                continue;
            String empName = a.getLastName();
            if (MWUtils.isBlank(empName))
                empName = "";
            empName = MWUtils.removeInvalidChars(empName.trim());
            // Name always needs to be 10 characters
            if (empName.length() > 10)
                empName = empName.substring(0, 10);
            else if (empName.length() < 10) {
                empName = MWUtils.rightPad(empName, 10, ' ');
            }
            String badgeInfoAppend = empName;

            if (bSchEnabled) {
                List<SynelWorkSch> emplSch = schEmplMap.get(new Long(a.getId()));
                if (emplSch == null)
                    emplSch = Collections.emptyList();
                for (int iSch = 0; iSch < emplSch.size() && iSch < MAX_SCH_PER_EMPLOYEE; iSch++) {
                    // Subtracting 1 from weekDay gives 0 for Sunday through 6 for Saturday. For
                    // example, Monday with id 002 appends 1002.
                    SynelWorkSch sws = emplSch.get(iSch);
                    // Day Of Week
                    badgeInfoAppend += (sws.weekDay - 1);
                    // Schedule Id
                    badgeInfoAppend += sws.schId;
                }

                // Unused slots are filled so that every record has exactly five slots; the day
                // digit 7 is one that no real weekday produces.
                for (int iSch = emplSch.size(); iSch < MAX_SCH_PER_EMPLOYEE; iSch++) {
                    badgeInfoAppend += "7001"; // SCH ID NEVER USED
                }
            }

            // Each of the up to three badges that the device uses gets its own record with the
            // same name and schedule tail. A badge must be all digits per MWUtils.isInteger. A
            // non-numeric first or second badge skips the remaining badges of that account.
            if (a.getBadgeId() != null && devInfo.isUseBadge1()) {
                String badge = a.getBadgeId();
                if (MWUtils.isInteger(badge)) {
                    if (!MWUtils.isBlank(badgePrepend)) {
                        badge = badgePrepend + badge;
                    }

                    // The prefix is added before padding. For example, key length 10, prefix 9,
                    // badge 1234 and last name Abc give 0000091234 followed by Abc and seven
                    // spaces.
                    String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
                    if (!allBadges.contains(paddedBadge))
                        allBadges.add(paddedBadge);
                } else {
                    continue;
                }
            }

            if (a.getBadgeId2() != null && devInfo.isUseBadge2()) {
                String badge = a.getBadgeId2();
                if (MWUtils.isInteger(badge)) {
                    if (!MWUtils.isBlank(badgePrepend)) {
                        badge = badgePrepend + badge;
                    }

                    String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
                    if (!allBadges.contains(paddedBadge))
                        allBadges.add(paddedBadge);
                } else {
                    continue;
                }
            }

            if (a.getBadgeId3() != null && devInfo.isUseBadge3()) {
                String badge = a.getBadgeId3();
                if (MWUtils.isInteger(badge)) {
                    if (!MWUtils.isBlank(badgePrepend)) {
                        badge = badgePrepend + badge;
                    }

                    String paddedBadge = MWUtils.leftPad(badge, keyLen, '0') + badgeInfoAppend;
                    if (!allBadges.contains(paddedBadge))
                        allBadges.add(paddedBadge);
                }
            }
        }
        Collections.sort(allBadges);

        final int extraDataLen = lnLen + schLen;

        StringBuffer accountsData = new StringBuffer();
        for (int i = 0; i < allBadges.size(); i++) {
            String badge = allBadges.get(i);
            // A badge that is still longer than keyLen after the prefix makes a longer record, and
            // that record is left out, so every record sent has the fixed length given to
            // sendTable.
            if (badge.length() == (extraDataLen + keyLen))
                accountsData.append(allBadges.get(i));
        }

        debug("Emp Data To Synel: " + accountsData.toString());

        // Records are extraDataLen + keyLen chars long, for example 10 + 20 + 10 = 40 with
        // schedules, and the key is the first keyLen chars.
        SynelResponse synelResp = synel.sendTable('V', 200, extraDataLen + keyLen, keyLen, 2, accountsData.toString());
        if (synelResp == null) {
            lastEmpsUploaded = -1;
            debug("Emp Upload NOT Finished");
            return false;
        }
        debug("Done Emp Upload: " + synelResp.toString());

        return true;
    }

    protected String[] getRecords(String data) {
        // Splits old-format data into records. run() then slices each record at fixed positions,
        // so a record must be at least 19 chars long.
        return MWUtils.splitString(data, "ABCDEFGHI");
    }

    /**
     * Parses a block in the '|' format: the header comes before the first '|', the records after
     * it. Each record is sent to the middleware at once as a DATA or ACCESS message. The date is
     * the header from position 6 on. An 8-char date d0..d7 is reordered to d6d7d4d5d2d3, and
     * PunchTime then becomes d4d5d6d7d2d3 followed by HHMMSS, the same order the legacy path in
     * run() produces.
     */
    protected boolean processNewRecordType(String data) {
        MWDeviceInfo devInfo = getDevInfo();
        int indexOfSlash = data.indexOf("|");
        if (indexOfSlash == -1) {
            return true;
        }
        String header = data.substring(0, indexOfSlash);
        data = data.substring(indexOfSlash).trim();
        String date = header.substring(6, indexOfSlash);
        if (date.length() == 8) {
            date = date.substring(6, 8) + date.substring(4, 6) + date.substring(2, 4);
        }
        String[] dataRecords = MWUtils.splitString(data, "|");
        if (dataRecords == null) {
            return false;
        }
        int numRecords = dataRecords.length;
        for (int i = 0; i < numRecords; ++i) {
            String punch = dataRecords[i];
            // Reset for each record, so a record without these fields reports 0.
            int amount = 0;
            int deviceCodeVersion = 0;
            String badgeId = "";
            String ccId = "";
            String timeStamp = "";
            String transactionType = "0";
            // A record with no '$' is fixed-width: badge at 5-15, code at 15-25 and time at 25-31.
            // Its transaction type stays 0, and its amount and version stay 0.
            if (punch.indexOf('$') == -1) {
                // Fixed width record
                badgeId = punch.substring(5, 15);
                // preceding zero's should be removed
                ccId = MWUtils.removePrecedingZeros(punch.substring(15, 25));
                String time = punch.substring(25, 31);
                timeStamp = date.substring(2, 4) + date.substring(0, 2) + date.substring(4, 6);
                timeStamp += time.substring(0, 2) + time.substring(2, 4) + time.substring(4, 6);
            } else {
                // '$' separated record
                String[] p = MWUtils.splitString(punch, "$");
                badgeId = p[0].substring(5);
                ccId = p[1];
                if (p.length >= 5)
                    amount = MWUtils.parseInt(p[4], 0);

                if (p.length >= 6)
                    deviceCodeVersion = MWUtils.parseInt(p[5], 0);

                if (p.length >= 4)
                    transactionType = p[2];

                String time = "";
                if (p.length >= 5) {
                    // we have amount
                    time = p[3];
                } else {
                    time = p[p.length - 1];
                }
                timeStamp = date.substring(2, 4) + date.substring(0, 2) + date.substring(4, 6);
                timeStamp += time.substring(0, 2) + time.substring(2, 4) + time.substring(4, 6);
            }

            // The width is measured before leading zeros are stripped and saved as SYNEL_KEY_LEN
            // below, so later badge uploads pad to the width the clock reports. Fixed-width
            // records always give 10.
            int badgeLenOnDev = -1;
            if (badgeId != null) {
                badgeLenOnDev = badgeId.length();
            }

            badgeId = MWUtils.removePrecedingZeros(badgeId);

            // Check for badge prepend
            String badgePrepend = devInfo.getValue("SYNEL_BADGE_PREPEND", "");
            // Both the prefix and the badge lose their leading zeros before the match. For
            // example, prefix 09 and badge 0000091234 give 9 and 91234, and the result is 1234.
            if (!MWUtils.isBlank(badgePrepend)) {
                // Remove preceding zeros from badge
                badgePrepend = MWUtils.removePrecedingZeros(badgePrepend);
                String badgeIdNoZero = MWUtils.removePrecedingZeros(badgeId);
                // Remove prepend value from badge
                if (badgeIdNoZero.startsWith(badgePrepend)) {
                    badgeIdNoZero = badgeIdNoZero.substring(badgePrepend.length());
                    badgeId = badgeIdNoZero;
                }
            }
            boolean bAccessOK = false;
            String msgType = "DATA";
            // In access-only mode every record becomes an ACCESS message, and access counts as
            // granted only when the record text starts with 2.
            if (devInfo.getValue("ACCESS_CONTROL_ONLY", false)) {
                msgType = "ACCESS";
                bAccessOK = punch.startsWith("2");
            }

            // Transaction type 4 is always an accepted access
            if (MWUtils.parseInt(transactionType, -1) == 4) {
                msgType = "ACCESS";
                bAccessOK = true;
            }

            boolean bDisableInOutSwipe = getDevInfo().getValue("DISABLE_IN_OUT_SWIPE", false);
            // With in/out swipes disabled, records whose type parses to 0 (including an unparsable
            // type) are dropped without a message. This covers every fixed-width record.
            if (bDisableInOutSwipe) {
                if (MWUtils.parseInt(transactionType, 0) == 0) {
                    // Ignore in/out swipe transactions
                    continue;
                }
            }
            Message m = new Message(hpMW, msgType);
            m.addValue("TZ", myTZ);
            m.addValue("DevID", synel.ip);
            m.addValue("DevType", devInfo.getType() + "");
            m.addValue("TerminalId", devInfo.getId() + "");
            m.addValue("PunchTime", timeStamp);
            m.addValue("BadgeId", badgeId);

            m.addValue("InOutType", transactionType);
            m.addValue("DeviceCodeVersion", deviceCodeVersion + "");
            m.addValue("Amount1", amount + "");

            if (!MWUtils.isBlank(ccId)) {
                int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
                m.addValue("Code1", ccId);
                m.addValue("CostTreeIndex", ccTreeIndx + "");
            }

            m.addValue("AccessOK", bAccessOK ? "1" : "0");

            // These punches go straight to the middleware. They skip the queue, the file save and
            // the duplicate filter of the legacy path in run().
            hpMW.sendMessage(m);

            boolean bUpdateDev = false;

            // The device info is pushed once per record, and only when the key length or code
            // version changed.
            if (badgeLenOnDev != devInfo.getValue("SYNEL_KEY_LEN", 10)) {
                devInfo.setValue("SYNEL_KEY_LEN", badgeLenOnDev);
                bUpdateDev = true;
            }

            if (deviceCodeVersion != devInfo.getValue("SYNEL_CODE_VERSION", 0)) {
                devInfo.setValue("SYNEL_CODE_VERSION", deviceCodeVersion);
                bUpdateDev = true;
            }

            if (bUpdateDev) {
                this.hpMW.updateDeviceInfoSimple(devInfo);
            }
        }

        return true;

    }

    /**
     * Runs the change uploads only when checkIfCanUpdate has allowed them. bDoUpdate is then set
     * to the result, so it stays true, and the next idle round retries, only when an upload failed
     * all its attempts. Otherwise it waits for the next listed update time.
     */
    protected void doExtraUpload() throws Exception {
        this.checkIfCanUpdate();
        if (bDoUpdate) {
            boolean bSetDoUpdateTO = _doExtraUpload();
            setDoUpdate(bSetDoUpdateTO);
        }
    }

    /**
     * Checks settings, employees and codes in turn and, for each one that changed, tries up to
     * three times in a row. Returns true if any of them failed every try. An exception reaches
     * run()'s handler without reaching setDoUpdate, so bDoUpdate stays true and the next idle
     * round tries again.
     */
    protected boolean _doExtraUpload() throws Exception {
        boolean bSetDoUpdateTO = false;
        if (hasNewSettings()) {
            log("Sending Settings To Device");
            boolean bOK = false;
            for (int i = 0; i < 3; i++) {
                if (uploadSettings()) {
                    bOK = true;
                    break;
                }
            }
            if (!bOK)
                bSetDoUpdateTO = true;
        }

        if (hasNewEmpInfo()) {
            log("Sending New Employees To Device");
            boolean bOK = false;
            for (int i = 0; i < 3; i++) {
                if (uploadEmployees()) {
                    bOK = true;
                    break;
                }
            }
            if (!bOK)
                bSetDoUpdateTO = true;
        }

        if (hasNewCodes()) {
            log("Sending New Codes To Device");
            boolean bOK = false;
            for (int i = 0; i < 3; i++) {
                if (uploadCodes()) {
                    bOK = true;
                    break;
                }
            }
            if (!bOK)
                bSetDoUpdateTO = true;
            return bSetDoUpdateTO;
        }
        return bSetDoUpdateTO;
    }

    protected SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Poll loop. After a 15 s delay and a run command, each round calls sendGetDataRecordWithACK
     * with the previous reply and parses any records. Rounds without records perform change
     * uploads, a time sync every 5 minutes, and the sending of queued messages, then sleep
     * SYNEL_CHECK_INTERVAL seconds. IOExceptions send 'L' messages around a wait, and other
     * exceptions are logged before the same wait. When the loop ends, queued messages are sent and
     * bServiceStoped is set.
     */
    @Override
    public void run() {
        // A local lock, so the wait on it below is a plain 3 s pause that only an interrupt can
        // cut short.
        Object MY_WAIT_LOCK = new Object();
        log("Starting Service");

        MWDeviceInfo devInfo = getDevInfo();

        // The setting is in seconds and read once, so the default 1 gives 1000 ms, and a change
        // takes effect only after the device restarts.
        final long checkInterval = devInfo.getValue("SYNEL_CHECK_INTERVAL", 1) * 1000;

        // Starting at -1 makes the first idle round sync the clock time.
        long lastUpdateOfTime = -1;

        try {
            Thread.sleep(15000L);
        } catch (Exception e) {
            error("", e);
        }

        try {
            // The startup run command is skipped if a command already owns the link.
            if (!bREPROGRAMMING)
                synel.run();
        } catch (Exception e) {
            error("", e);
        }

        debug("Setting Update Interval To: " + devInfo.getValue("SYNEL_CHECK_INTERVAL", 1));

        ArrayList<Message> msgsToSend = new ArrayList<Message>();
        String lastReadData = null;
        while (isRunning() && !myThread.isInterrupted()) {
            try {

                // While a command or upload owns the link, the loop does not talk to the clock.
                if (bREPROGRAMMING) {
                    Thread.sleep(15000L);
                    continue;
                }

                boolean bHadMessage = false;
                String timeStamp;
                String badgeId;
                String time;
                String code1;
                String data;
                boolean bNewFormat = false;

                // get any new messages
                data = synel.sendGetDataRecordWithACK(lastReadData);

                log("Data: " + data);
                lastReadData = data;

                if (data != null) {
                    // Any reply that is not null, even an empty one, counts as contact with the
                    // terminal.
                    getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
                    try {
                        // do we have records?
                        if (data.length() > 0) {
                            // A '|' anywhere in the reply selects the new record format.
                            if (data.indexOf('|') != -1) {
                                bNewFormat = true;
                                try {
                                    bHadMessage = processNewRecordType(data);
                                } catch (Exception e) {
                                    error("Could Not PROCESS RECORD: (" + data + ")", e);
                                    // A block that fails to parse still counts as a message, so
                                    // this round skips uploads and the time sync.
                                    bHadMessage = true;
                                }
                            } else {
                                // Legacy format: a 14-char header with the 8-char date at
                                // positions 6-14, followed by the records.
                                String header = data.substring(0, 14);
                                String date = header.substring(6, 14);
                                data = data.substring(14).trim();

                                String[] dataRecords = getRecords(data);
                                if (dataRecords == null) {
                                    // continue starts the next poll at once, with no pause, upload
                                    // or send.
                                    continue;
                                }

                                int numRecords = dataRecords.length;
                                for (int i = 0; i < numRecords; ++i) {
                                    String punch = dataRecords[i];
                                    badgeId = punch.substring(3, 13);
                                    time = punch.substring(13, 19);

                                    if (badgeId != null) {
                                        int badgeLenOnDev = badgeId.length();
                                        // The legacy badge slice is always 10 chars, so this only
                                        // ever sets SYNEL_KEY_LEN to 10.
                                        if (badgeLenOnDev != devInfo.getValue("SYNEL_KEY_LEN", 10)) {
                                            devInfo.setValue("SYNEL_KEY_LEN", badgeLenOnDev);
                                            this.hpMW.updateDeviceInfo(devInfo);
                                        }
                                    }
                                    code1 = null;
                                    // A record longer than 19 chars carries a code at 17-21, and
                                    // its time moves to 21-27, so such a record must be at least
                                    // 27 chars long.
                                    if (punch.length() > 19) {
                                        code1 = punch.substring(17, 21);
                                        time = punch.substring(21, 27);
                                    }
                                    // Gives the same d4d5d6d7d2d3 plus HHMMSS order that
                                    // processNewRecordType produces.
                                    timeStamp = date.substring(4, 6) + date.substring(6, 8) + date.substring(2, 4);
                                    timeStamp += time.substring(0, 2) + time.substring(2, 4) + time.substring(4, 6);

                                    Message m = new Message(this.hpMW, "DATA");
                                    m.addValue("TZ", myTZ);
                                    m.addValue("DevID", this.synel.ip);
                                    m.addValue("DevType", devInfo.getType() + "");
                                    m.addValue("TerminalId", devInfo.getId() + "");

                                    m.addValue("PunchTime", timeStamp);
                                    m.addValue("BadgeId", badgeId);

                                    if (code1 != null) {
                                        int ccTreeIndx = devInfo.getValue("SYNEL_CC_TYPE", 1) - 1;
                                        m.addValue("Code1", code1);
                                        m.addValue("CostTreeIndex", ccTreeIndx + "");
                                    }
                                    // Legacy messages are queued with an id and saved via
                                    // saveToFile. They are sent only in a later round that brings
                                    // no records, and a duplicate's file is removed with
                                    // deleteFile below.
                                    msgsToSend.add(m);
                                    m.setId(hpMW.getNextMessageId());
                                    m.saveToFile();
                                }
                                bHadMessage = true;
                            }
                            // Pauses 3 s after every block that had data, whatever its format.
                            synchronized (MY_WAIT_LOCK) {
                                MY_WAIT_LOCK.wait(3000L);
                            }
                        }

                    } catch (Exception e) {
                        error("Could Not Parse Data: " + data);
                    }

                    // Uploads run only in rounds without records, so they never delay the reading
                    // of punches still waiting on the clock.
                    if (isRunning() && !bHadMessage) {
                        doExtraUpload();
                    }

                    // sync the device time every 5 minutes
                    if (isRunning() && !bHadMessage && System.currentTimeMillis() - lastUpdateOfTime > 5 * 60 * 1000) {
                        SynelResponse res = synel.hereIsTime(myTZ);
                        if (res != null && !res.isError()) {
                            lastUpdateOfTime = System.currentTimeMillis();
                            synel.sendClearBufferDate(0);

                            getStatus();
                        }
                    }

                    // Drops a queued message when the next one has the same badge and punch time,
                    // deleting its saved file. The i-- checks the same position again against its
                    // new neighbour, so a run of three equal messages keeps only the last one;
                    // messages that are not next to each other are never compared.
                    for (int i = 0; i < msgsToSend.size(); i++) {
                        Message m = msgsToSend.get(i);
                        if (i < msgsToSend.size() - 1) { // i can use next message
                            Message m2 = msgsToSend.get(i + 1);
                            if (MWUtils.equals(m.getValue("BadgeId"), m2.getValue("BadgeId"))
                                    && MWUtils.equals(m.getValue("PunchTime"), m2.getValue("PunchTime"))) {
                                Message msgNotNeeded = msgsToSend.remove(i);
                                msgNotNeeded.deleteFile();
                                i--;
                            }
                        }
                    }

                    // send any messages...
                    if (!bHadMessage) {
                        for (int i = 0; i < msgsToSend.size(); i++) {
                            Message m = msgsToSend.get(i);
                            hpMW.sendMessage(m);
                        }
                        msgsToSend.clear();
                    } else if (!bNewFormat) {
                        Thread.sleep(15000L);
                    }
                    if (isRunning() && !bHadMessage)
                        Thread.sleep(checkInterval);
                } else {
                    // A null reply makes the loop log, send run to the clock and wait 15 s before
                    // the next poll.
                    error("Could Not Get Data Log: " + data);
                    SynelResponse res = synel.run();
                    debug("Run: " + res.toString());
                    Thread.sleep(15000L);
                }
            } catch (BindException e) {
                error("All Ports Used, Waiting 2 Minutes", e);
                try {
                    Thread.sleep(120000);
                } catch (Exception e2) {
                }
            } catch (IOException e) {
                error("Could not read Synel BR ", e);
                try {
                    // Sends an 'L' message before and after the wait, unless a command owns the
                    // link. Errors from either send are ignored.
                    if (!bREPROGRAMMING) {
                        synel.sendMessage('L', null, 0);
                    }
                } catch (Exception e2) {
                }
                // The wait comes even when the clock does not answer, so a clock that is off is not
                // called again at once.
                try {
                    if (isRunning())
                        Thread.sleep(checkInterval);
                    if (!bREPROGRAMMING) {
                        synel.sendMessage('L', null, 0);
                    }
                } catch (Exception e2) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                error("General Synel Read error ", e);
                try {
                    if (isRunning())
                        Thread.sleep(checkInterval);
                } catch (Exception e2) {
                }
            }
        }

        // make sure we dont lose any messages...
        for (int i = 0; i < msgsToSend.size(); i++) {
            Message m = msgsToSend.get(i);
            hpMW.sendMessage(m);
        }
        msgsToSend.clear();

        log("Service Stopped");
        // Signals stopRunning that the loop has finished.
        bServiceStoped = true;
    }

    /**
     * Volatile because the poll thread reads these flags while stopRunning writes or waits on them
     * from another thread.
     */
    protected volatile boolean bRunning = true;
    protected volatile boolean bServiceStoped = false;

    public boolean isRunning() {
        return bRunning;
    }

    /**
     * stopRunning notifies this object on each pass while it waits for the loop to end.
     */
    protected Object LOCK = new Object();

    /**
     * Clears bRunning and interrupts the thread, which ends any sleep or wait in run(). It then
     * checks bServiceStoped every 100 ms. After 1000 checks, about 100 s, it logs and returns even
     * though the loop has not ended.
     */
    @Override
    public void stopRunning() {
        log("Stopping Service");
        bRunning = false;

        if (myThread != null)
            myThread.interrupt();

        int realityCheck = 0;
        while (!bServiceStoped) {
            synchronized (LOCK) {
                LOCK.notify();
            }
            if (!bServiceStoped) {
                realityCheck++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    error("", e);
                }
            }
            if (realityCheck == 1000) {
                error("Could not stop");
                return;
            }
        }
    }

    /**
     * Returns up to maxNum day blocks for the account from schedules whose end is still ahead.
     * Without schedule checking, one block is built from today's midnight spanning maxNum days in
     * epoch minutes. If its in and out times are those bounds, maxNum 5 yields five 00002400
     * blocks, all mapped to the reserved id 000, plus a sixth 00000000 block that is trimmed off.
     */
    List<SynelWorkSch> getWorkSchAsString(Account a, int maxNum) {
        MWDeviceInfo devInfo = getDevInfo();

        String myTZ = devInfo.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        Calendar now = new GregorianCalendar(tz);

        List<WorkSch> schList = null;
        if (a.isCheckSchedule()) {
            schList = a.getWorkSchedules(tz);
        } else {
            // No schedule check: one block from today 00:00 covering maxNum days
            schList = new ArrayList<WorkSch>(1);

            Calendar d = new GregorianCalendar(tz);
            d.set(Calendar.HOUR_OF_DAY, 0);
            d.set(Calendar.MINUTE, 0);
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);
            int fr = (int) (d.getTimeInMillis() / (60 * 1000));
            int to = fr + (maxNum * (24 * 60));
            schList.add(new WorkSch(fr, to, 0, 0, tz));
        }
        List<SynelWorkSch> result = new ArrayList<Synel.SynelWorkSch>(2 * schList.size());
        for (int i = 0; i < schList.size(); i++) {
            WorkSch s = schList.get(i);
            // If end of schedule has passed, ignore it
            long maxOut = s.getMaxOutTimeMIN();
            // A schedule whose latest out time is already past adds nothing.
            if (maxOut > (now.getTimeInMillis() / (60 * 1000)))
                getWorkSchAsString(result, s);
            // One schedule can add several day blocks, so the list is cut back to maxNum before
            // the loop stops.
            if (result.size() >= maxNum) {
                // Remove extra schedules
                for (int j = result.size() - 1; j >= maxNum; j--) {
                    result.remove(j);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Splits one schedule into blocks per calendar day in the device zone: the first day runs from
     * the in time to 2400, any middle day from 0000 to 2400, and the last day from 0000 to the out
     * time. For example, in Friday 22:00 and out Saturday 06:00 give weekDay 6 with 22002400 and
     * weekDay 7 with 00000600.
     */
    void getWorkSchAsString(List<SynelWorkSch> result, WorkSch s) {
        MWDeviceInfo devInfo = getDevInfo();

        String myTZ = devInfo.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(myTZ);

        Calendar minIn = new GregorianCalendar(tz);
        Calendar maxOut = new GregorianCalendar(tz);
        minIn.setTimeInMillis(s.getMinInTimeMIN() * (60 * (long) 1000));
        maxOut.setTimeInMillis(s.getMaxOutTimeMIN() * (60 * (long) 1000));

        SynelWorkSch sws = new SynelWorkSch();
        sws.weekDay = minIn.get(Calendar.DAY_OF_WEEK); // 1~7 (SUN~SAT)

        int inTimeHR = minIn.get(Calendar.HOUR_OF_DAY);
        int inTimeMN = minIn.get(Calendar.MINUTE);

        sws.time = MWUtils.padLeft(inTimeHR, 2, '0') + MWUtils.padLeft(inTimeMN, 2, '0');

        while (minIn.get(Calendar.DATE) != maxOut.get(Calendar.DATE)) {
            // Add full days worked
            String out = "2400";

            sws.time += out;
            result.add(sws);

            // Go to next day
            minIn.set(Calendar.HOUR_OF_DAY, 0);
            minIn.set(Calendar.MINUTE, 0);
            minIn.add(Calendar.DATE, 1);

            sws = new SynelWorkSch();
            sws.weekDay = minIn.get(Calendar.DAY_OF_WEEK); // 1~7 (SUN~SAT)
            sws.time = "0000";
        }

        int outTimeHR = maxOut.get(Calendar.HOUR_OF_DAY);
        int outTimeMIN = maxOut.get(Calendar.MINUTE);
        String out = MWUtils.padLeft(outTimeHR, 2, '0') + MWUtils.padLeft(outTimeMIN, 2, '0');
        sws.time += out;
        result.add(sws);
    }

    /**
     * True while change uploads are allowed. checkIfCanUpdate sets it when a window opens, and
     * doExtraUpload sets it from the upload result.
     */
    protected boolean bDoUpdate = false;

    protected synchronized void setDoUpdate(boolean b) {
        this.bDoUpdate = b;
    }

    /**
     * Minute, in millis, of the last update window taken. Starting at construction time means only
     * windows after startup count.
     */
    protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();

    /**
     * With SYNEL_UPDATE_TIMES blank, uploads are always allowed. Otherwise they are allowed when a
     * listed time of day, on today's date in the device zone, falls after the last window and no
     * later than now. For example, with 02:00,14:00 at 14:03 and a last window of 02:00 today,
     * 14:00 qualifies. While bDoUpdate is already true, only the last time moves to now, so
     * windows passed in that time are not taken later.
     */
    public void checkIfCanUpdate() {
        MWDeviceInfo devInfo = getDevInfo();

        String dt = devInfo.getValue("SYNEL_UPDATE_TIMES", "");
        if (MWUtils.isBlank(dt)) {
            setDoUpdate(true);
            return;
        }

        TimeZone tz = TimeZone.getTimeZone(myTZ);
        Calendar c = Calendar.getInstance(tz);

        long now = c.getTimeInMillis();
        // Rounding to the minute lets a listed time equal to the current minute count as reached.
        now = now - now % 60000; // round down to the minute

        if (bDoUpdate) {
            checkIfCanUpdate_lastTime = now;
            return;
        }

        String[] dialTimes = MWUtils.splitString(dt, ",;| ");
        if (dialTimes.length == 0) {
            // Falls back to 01:01 when the split yields no entries.
            dialTimes = new String[] { "01:01" };
        }

        for (int i = 0; i < dialTimes.length; i++) {
            int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
            // Splits the millis of the day into hour and minute. For example, 52,200,000 ms gives
            // hour 14 and minute 30.
            c.set(Calendar.HOUR_OF_DAY, timeOfDayMS / (60 * 60 * 1000));
            c.set(Calendar.MINUTE, (timeOfDayMS % (60 * 60 * 1000)) / (60 * 1000));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() > checkIfCanUpdate_lastTime && c.getTimeInMillis() <= now) {
                checkIfCanUpdate_lastTime = c.getTimeInMillis();
                setDoUpdate(true);
                return;
            }
        }
    }

    public static void main(String[] s) {
    }
}
