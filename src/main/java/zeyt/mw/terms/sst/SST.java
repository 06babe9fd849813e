/*
 * Runs a TCP server that time-clock terminals connect to, and also dials terminals directly on
 * port 23 for one-off commands. init checks the configured time zone and starts a listener thread;
 * every accepted socket gets an SSReader and an SSWriter, which share one lock object so their
 * command lines never interleave. The reader sets up the terminal when it identifies itself,
 * forwards punch records and badge swipes to hpMW as Message objects, answers swipes, sets the
 * clock and re-uploads badges when needed. The writer opens the relay once a minute when a bell is
 * due. bRunning, the two thread lists and bDoUpdate are shared by all connections, and stopRunning
 * tears everything down.
 */
package zeyt.mw.terms.sst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.BellInfo;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

/**
 * Device driver for one terminal configuration; this instance owns the listener thread and the
 * lists of live per-connection threads.
 */
public class SST implements Runnable, MWDevice {
	/**
	 * Listener thread started by init; run's outer loop also stops when this thread is
	 * interrupted.
	 */
	protected Thread myThread;

	/**
	 * Looks the device up again in hpMW by the cached id so later settings changes are seen, and
	 * falls back to the info given to init when the lookup returns null.
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
	    MWDeviceInfo info = hpMW.getMWDeviceInfo(cached_devInfo.getId());
	    if (info == null) return cached_devInfo;
	    return info;
	}

	/**
	 * TimeZone.getTimeZone returns GMT for an id it does not know, so a GMT result for an id that
	 * does not start with "GMT" counts as invalid. For example, "America/New_Yrok" is rejected,
	 * while "GMT+2" is accepted. On rejection the error is logged, false is returned and no thread
	 * is started.
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		myTZ = _devInfo.getTimeZone();
        tz = TimeZone.getTimeZone(myTZ);
        if (tz == null || ("GMT".equals(tz.getID()) && !myTZ.startsWith("GMT"))) {
            error("", "Invalid Time Zone: |"+myTZ+"|");
            return false;
        }

		myThread = new Thread(this);
		myThread.setName("SpecialtySensors: "+_devInfo.getId());
		myThread.start();

		return true;
	}
	/**
	 * Info passed to init; it supplies the device id for getDevInfo and is the fallback when hpMW
	 * has no entry.
	 */
	protected MWDeviceInfo cached_devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Time zone id copied from the device info by init; punch times, clock setting and update
	 * windows all use it.
	 */
	protected String myTZ = "ZZZ";
	protected TimeZone tz;

	/**
	 * Cleared only by stopRunning; the listener, reader and writer loops all test it.
	 */
	boolean bRunning = true;
	/**
	 * The listener waits on this for 15 seconds before reopening its server socket, and
	 * stopRunning notifies it so that wait ends early.
	 */
	protected Object LOCK = new Object();
	/**
	 * Builds the log source as "SS-" plus the device name plus "-extraId" when extraId is not
	 * blank. For example, name "Dock" with extraId "12" gives "SS-Dock-12", and a null or blank
	 * extraId gives "SS-Dock".
	 */
	public void log(String extraId, String msg) {
	    if (extraId == null) extraId = "";
	    if (!MWUtils.isBlank(extraId)) extraId = "-"+extraId;
	    MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("SS-"+devInfo.getName()+extraId, msg);
	}
	/**
	 * Same source naming as log, but writes at error level.
	 */
	public void error(String extraId, String msg) {
	    if (extraId == null) extraId = "";
	    if (!MWUtils.isBlank(extraId)) extraId = "-"+extraId;
	    MWDeviceInfo devInfo = getDevInfo();
	    mwLog.error("SS-"+devInfo.getName()+extraId, msg);
	}
	/**
	 * Same as the two-argument error, but also passes the exception to the logger.
	 */
	public void error(String extraId, String msg, Exception e) {
	    if (extraId == null) extraId = "";
	    if (!MWUtils.isBlank(extraId)) extraId = "-"+extraId;
	    MWDeviceInfo devInfo = getDevInfo();
	    mwLog.error("SS-"+devInfo.getName()+extraId, msg, e);
	}


	/**
	 * A new server socket is created on each pass of run's outer loop; run's finally and
	 * stopRunning both close it.
	 */
	protected ServerSocket ss = null;
	/**
	 * Synchronized lists of live connection threads. Each thread removes itself when its run ends,
	 * and stopRunning drains both lists.
	 */
	protected List<SSReader> allSSTReader = Collections.synchronizedList(new ArrayList<SSReader>());
	protected List<SSWriter> allSSTWriters = Collections.synchronizedList(new ArrayList<SSWriter>());

	/**
	 * SS_PORT defaults to 2323. SS_READ_TIME_OUT is in seconds (default 600) and becomes a
	 * millisecond socket read timeout with a floor of 600000. For example, 300 gives 300000, which
	 * is raised to 600000.
	 */
	@Override
	public void run() {
		Socket s = null;
		log("", "Starting Service");
		boolean bFirstTime = true;
		MWDeviceInfo devInfo = getDevInfo();
		int port = devInfo.getValue("SS_PORT", 2323);
		int sTimeout = devInfo.getValue("SS_READ_TIME_OUT", 600)*1000;
		if (sTimeout < 600000) sTimeout = 600000; // min 10 minutes
		// Each pass opens a server socket and accepts until something throws. The finally then
		// closes the socket, and the next pass first waits 15 seconds (the first pass skips this
		// wait) before reopening the port.
		while (bRunning && !myThread.isInterrupted()) {
		    try {
		        if (!bFirstTime) {
    		        try {
    	                synchronized (LOCK) {
    	                    LOCK.wait(1000*15L);
    	                }
    	            } catch (Exception e) {
    	            }
		        }
		        bFirstTime = false;
                ss = new ServerSocket(port);
                log("", "Waiting for Connection on port #"+port);

	            // This loop ends only by exception. For example, when stopRunning closes ss,
	            // accept throws, and the outer loop then sees bRunning false and exits.
	            while (true) {
	                s = ss.accept();
	                try {
	                    // The timeout governs the reader's blocking reads. A terminal that stays
	                    // silent longer than this makes the reader throw SocketTimeoutException,
	                    // which ends that connection.
	                    s.setSoTimeout(sTimeout);

	                    // One lock per connection is shared by its reader and writer, so each
	                    // command line plus CR LF goes out whole.
	                    Object SOCKET_LOCK = new Object();

    	                SSReader ssReader = new SSReader(s, SOCKET_LOCK);
    	                SSWriter ssWriter = new SSWriter(s, SOCKET_LOCK);
    	                // Both threads are registered before they start, so stopRunning can reach
    	                // them even if they have not run yet.
    	                allSSTReader.add(ssReader);
    	                allSSTWriters.add(ssWriter);

    	                ssReader.start();
    	                ssWriter.start();
	                } catch (Exception e) {
	                    error("", "Error Starting Thread ", e);
	                }
	            }
		    } catch (SocketTimeoutException ste) {
		    } catch (Exception e) {
	            error("", "Error Initializing SS Threads  ", e);
		    } finally {
		        try {
		            if (ss != null && !ss.isClosed()) ss.close();
		        } catch (Exception e) {}
		    }
		}

        try {
            if (ss != null && !ss.isClosed()) ss.close();
        } catch (Exception e) {}
		log("", "Service Stopped");
	}

	/**
	 * The order matters: the flag is cleared first so loops exit, then each reader is shut down
	 * (it sends "NQ" first), then each writer, then the server socket is closed to break accept,
	 * and finally LOCK is notified to end any 15-second wait. A thread that removes itself between
	 * the size check and remove(0) makes remove throw, and the empty catch absorbs that so
	 * draining continues.
	 */
	@Override
	public void stopRunning() {
        log("", "Stopping Service");
		bRunning = false;
		while (allSSTReader.size() > 0) {
		    SSReader ssReader = null;
		    try {
		        ssReader = allSSTReader.remove(0);
                if (ssReader != null) {
                    ssReader.shutdown();
                }
		    } catch (Exception e) {
		    }
		}
		while (allSSTWriters.size() > 0) {
		    SSWriter ssWriter = null;
            try {
                ssWriter = allSSTWriters.remove(0);
                if (ssWriter != null) {
                    ssWriter.shutdown();
                }
            } catch (Exception e) {
            }
        }
		try {
            if (ss != null && !ss.isClosed()) ss.close();
        } catch (Exception e) {}
        synchronized(LOCK) {
            LOCK.notify();
        }
	}


    /**
     * Logs the text, then writes it in the platform default encoding followed by CR LF, with no
     * flush and no lock.
     */
    protected void writeToNBROut(OutputStream out, String text) throws IOException {
        log("","To NBR: "+text);
        out.write(text.getBytes());
        out.write('\r');
        out.write('\n');
    }

    /**
     * The first pass asks hpMW to fetch any accounts it lacks; those accounts are skipped by the
     * second pass, because it reads them again and skips nulls. After "cd", each non-blank badge
     * in a slot that isUseBadge allows is sent as "AN000"+badge, and one reply byte is read and
     * logged. For example, badges ["", "1234"] with slot 1 allowed send only "AN0001234". Returns
     * the set of badges sent; with no account list it writes nothing and returns an empty set.
     */
    public Set<String> nbrSendEmployees(String myId, OutputStream useThisOut, InputStream useThisIn) throws IOException {
        Set<String> newEmpsOnDevice = new HashSet<String>();
        MWDeviceInfo devInfo = getDevInfo();
        long[] aIds = devInfo.getAccounts();
        if (aIds == null) return newEmpsOnDevice;
        for (int i=0; i<aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a == null) {
                hpMW.needAccount(aIds[i]);
            }
        }

        writeToNBROut(useThisOut,"cd");
        for (int i=0; i<aIds.length; i++) {
            Account a = hpMW.getAccounts().getAccount(aIds[i]);
            if (a != null) {
                String[] badges = a.getAllBadgeIds();
                for (int bn=0; bn<badges.length; bn++) {
                    if (MWUtils.isBlank(badges[bn])) continue;
                    if (!devInfo.isUseBadge(bn)) continue;
                    newEmpsOnDevice.add(badges[bn]);
                    writeToNBROut(useThisOut,"AN000" + badges[bn]);
                    // Blocks for one byte until the socket's read timeout.
                    char resp = (char) useThisIn.read();
                    log(myId, "Read: |"+resp+"|");
                    log(myId, "Emp Uploaded: AN000" + badges[bn]+"|"+resp);
                }
            }
        }
        log(myId, "Done Employee Upload");
        return newEmpsOnDevice;
    }
	/**
	 * Opens a fresh connection to port 23 on the host named in data, or in the first field for
	 * UPDATE_SETTINGS. UPLOAD_EMPS uploads badges and then sends "NRUu", while REBOOT sends only
	 * "NRUu". Failures are logged, not thrown, and the method always returns null. Each close in
	 * the finally has its own try, so one failure, including a stream that was never opened, does
	 * not skip the rest.
	 */
	@Override
	public Object sendMessage(String messageType, String data) {
        log("", "Sending SST Message: "+messageType);
        Socket sstSocket = null;
        OutputStream sstOut = null;
        InputStream sstIn = null;
        try {
            if ("UPLOAD_EMPS".equals(messageType) && !MWUtils.isBlank(data)) {
                sstSocket = new Socket(data,23);
                sstSocket.setSoTimeout(2000);
                sstOut = sstSocket.getOutputStream();
                sstIn = sstSocket.getInputStream();
                nbrSendEmployees("", sstOut, sstIn);
                writeToNBROut(sstOut, "NRUu");
            } else if ("REBOOT".equals(messageType) && !MWUtils.isBlank(data)) {
                sstSocket = new Socket(data,23);
                sstSocket.setSoTimeout(2000);
                sstOut = sstSocket.getOutputStream();
                sstIn = sstSocket.getInputStream();
                writeToNBROut(sstOut, "NRUu");
            } else if ("UPDATE_SETTINGS".equals(messageType) && !MWUtils.isBlank(data)) {
                // clkIp|bDHCP|NewIP|subnet|gateway|port|serverip

                String[] fields = MWUtils.splitStringWithEmpty(data, "|");
                String clockIp = fields[0];
                boolean bDHCP = "1".equals(fields[1]);
                String newIP = fields[2];
                String subnet = fields[3];
                String gateway = fields[4];
                String port = fields[5];
                String serverIp = fields[6];

                sstSocket = new Socket(clockIp,23);
                sstOut = sstSocket.getOutputStream();
                sstIn = sstSocket.getInputStream();

                // Only "1" selects DHCP, which skips the address, mask and gateway fields. The
                // port and server lines are sent only when those fields are non-blank.
                if (bDHCP) {
                    writeToNBROut(sstOut, "ND1");
                } else {
                    writeToNBROut(sstOut, "ND0");
                    writeToNBROut(sstOut, "NM"+subnet);
                    writeToNBROut(sstOut, "NG"+gateway);
                    writeToNBROut(sstOut, "NA"+newIP);
                }
                if (!MWUtils.isBlank(port)) writeToNBROut(sstOut, "NT#"+port);
                if (!MWUtils.isBlank(serverIp)) writeToNBROut(sstOut, "NS"+serverIp);
                writeToNBROut(sstOut, "NTR15");
                writeToNBROut(sstOut, "NRUu");
            }
            log("", "SST Message SENT: "+messageType+" "+(data==null?"":data));

		} catch (Exception e) {
            error("", "Could not send message: "+messageType+" "+(data==null?"":data), e);
        } finally {
            try {sstOut.close();} catch (Exception e) {}
            try {sstIn.close();} catch (Exception e) {}
            try {sstSocket.close();} catch (Exception e) {}
        }
		return null;
	}




	/**
	 * Per-connection thread that never reads. Once a minute it checks the bell schedule and sends
	 * a relay-open command on the shared socket.
	 */
	public class SSWriter extends Thread {
		protected String myId = "";

		Socket mySocket;
		InputStream in;
		OutputStream out;
		Object SOCKET_LOCK;

        /**
         * Runs on the listener thread. The bells are loaded here, so SST_BELLS changes reach only
         * connections made later.
         */
        SSWriter(Socket socket, Object socketLock) throws IOException {
			SOCKET_LOCK = socketLock;
            mySocket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            log("", "Connected from: "+mySocket.getRemoteSocketAddress().toString());
            loadBells();
        }

        /**
         * Kept in BellInfo's natural order, so when several bells are due at once the first in
         * that order wins. Each bell's last-open time starts at -1, which makes every bell
         * eligible on the first check.
         */
        protected List<BellInfo> allBells = new ArrayList<BellInfo>();
        protected void loadBells() {
            MWDeviceInfo devInfo = getDevInfo();
            String bellInfo = devInfo.getValue("SST_BELLS", "");
            List<BellInfo> bells = BellInfo.parseBellData(bellInfo);
            Collections.sort(bells);
            for (int i=0; i<bells.size(); i++) {
                BellInfo bell = bells.get(i);
                bell.setLastTimeRelayOpen(-1);
                allBells.add(bell);
            }
        }

        /**
         * Index i of the bell's weekday bit mask maps to a Calendar day: 0 is Sunday, 1 is Monday,
         * and so on up to 6 for Saturday.
         */
        int[] weekDayMap = new int[] {
                Calendar.SUNDAY,
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY};

        /**
         * A bell is skipped if it opened within the last 22 hours. Otherwise it is due when timeMS
         * lies 0 to 2 minutes after the bell's hour:minute; t takes today's date from the clock
         * and only the hour and minute from the bell. The first due bell whose weekday matches
         * opens the relay, so at most one bell rings per call. For example, a bell at 08:30 with
         * duration 20, checked at 08:31:00, gives a difference of 60000 ms, which is at most
         * 120000, so "!15" is sent.
         */
        protected void checkAndRingBells(long timeMS) throws IOException {
            BellInfo bi = null;
            Calendar c = Calendar.getInstance(tz);
            c.setTimeInMillis(timeMS);

            long MAX_LATE_MS = 1000*60*2; // 2 minutes
            for (int i=0; i<allBells.size(); i++) {
                BellInfo tmp = allBells.get(i);
                if (timeMS-tmp.getLastTimeRelayOpen() < 1000*3600*22) continue; // Already Ran Bell Today
                Calendar t = Calendar.getInstance(tz);
                t.set(Calendar.HOUR_OF_DAY, tmp.gethour());
                t.set(Calendar.MINUTE, tmp.getMinute());
                t.set(Calendar.SECOND, 0);
                t.set(Calendar.MILLISECOND, 0);

                if (timeMS >= t.getTimeInMillis() && (timeMS-t.getTimeInMillis()) <= MAX_LATE_MS) {
                    int wd = t.get(Calendar.DAY_OF_WEEK);
                    if (isWeekDayMatch(wd, (byte) tmp.getWeekDays())) {
                        bi = tmp;
                        break;
                    }
                }
            }
            if (bi != null) {
                bi.setLastTimeRelayOpen(timeMS);
                int dur = bi.getDuration();
                // Duration is clamped to 0..15 and padded to two digits, so 7 is sent as "!07".
                if (dur > 15) dur = 15;
                else if (dur < 0) dur = 0;
                nbrWrite("!"+MWUtils.leftPad(dur+"",2,'0'));
            }
        }
        /**
         * Walks the set bits of dow and returns true when any of them maps to wd; a mask with no
         * bits set never matches.
         */
        protected boolean isWeekDayMatch(int wd, byte dow) {
            for (int iWD=0; iWD<weekDayMap.length; iWD++) {
                if (MWUtils.isBitSet(dow, iWD)) {
                    if (weekDayMap[iWD] == wd) return true;
                }
            }
            return false;
        }
        /**
         * Holds the connection lock across the text, CR LF and flush so the reader's writes cannot
         * split the line. Null text is ignored, and the log call comes after the lock is released.
         */
        protected void nbrWrite(String text) throws IOException {
            if (text == null) return;
            synchronized(SOCKET_LOCK) {
                out.write(text.getBytes());
                out.write('\r');
                out.write('\n');

                out.flush();
            }
            log(myId, "Send: |"+text.trim()+"|");
        }

        /**
         * The writer sleeps on this between minutes, and shutdown notifies it to wake early.
         */
        Object WAIT_LOCK = new Object();
        /**
         * Exceptions from _run are swallowed, and the thread then removes itself from
         * allSSTWriters.
         */
        @Override
		public void run() {
            try {
                _run();
            } catch (Exception ex) {
            }
            try {
                allSSTWriters.remove(this);
            } catch (Exception ex) {
            }
        }
        /**
         * Truncates the clock to the minute before checking bells. For example, 08:31:27.400
         * checks 08:31:00.000 and then waits until 08:32:00.000. If the check ran past that
         * minute, the wait is zero or less and the loop repeats at once. The loop also stops when
         * the reader closes the shared socket, and the finally closes the socket too.
         */
        protected void _run() {
            try {
                while (bRunning && !mySocket.isClosed()) {
                    long systemTimeMS = System.currentTimeMillis();
                    systemTimeMS -= systemTimeMS%(60*1000);
                    checkAndRingBells(systemTimeMS);
                    long nextTimeMS = systemTimeMS+1000*60;
                    long waitTimeMS = nextTimeMS - System.currentTimeMillis();
                    if (waitTimeMS > 0) {
                        synchronized(WAIT_LOCK) {
                            WAIT_LOCK.wait(waitTimeMS);
                        }
                    }
                }
            } catch (Exception e) {
                error(myId, "", e);
            } finally {
                try {
                    mySocket.close();
                } catch (Exception e) {}
            }
        }
        /**
         * Wakes the minute wait first; with bRunning already false the loop then exits. It then
         * closes both streams and the socket, logging each failure separately.
         */
        public void shutdown() {
            synchronized(WAIT_LOCK) {
                WAIT_LOCK.notify();
            }
            try {
                in.close();
            } catch (Exception e) {
                error(myId, "", e);
            }
            try {
                out.close();
            } catch (Exception e) {
                error(myId, "", e);
            }
            try {
                mySocket.close();
            } catch (Exception e) {
                error(myId, "", e);
            }
        }

	}

	/**
	 * Per-connection thread that reads terminal traffic and acts on each chunk according to its
	 * leading text.
	 */
	public class SSReader extends Thread {
		protected String myId = "";

		Socket mySocket;
		InputStream in;
		OutputStream out;
		Object SOCKET_LOCK;

		SSReader(Socket socket, Object socketLock) throws IOException {
			SOCKET_LOCK = socketLock;
			mySocket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
			log("", "Connected from: "+mySocket.getRemoteSocketAddress().toString());
		}

		/**
		 * Sends "NQ" under the connection lock before closing the streams and the socket; any
		 * failure is logged, and closing still goes ahead.
		 */
		public void shutdown() {
            try {
                nbrWrite("NQ");
            } catch (Exception e) {
                error(myId, "", e);
            }
		    try {
		        in.close();
		    } catch (Exception e) {
		        error(myId, "", e);
		    }
            try {
                out.close();
            } catch (Exception e) {
                error(myId, "", e);
            }
		    try {
		        mySocket.close();
		    } catch (Exception e) {
		        error(myId, "", e);
		    }
		}

		/**
		 * Sends "+" followed by the current time as yyMMddHHmmss in the device zone, followed by a
		 * weekday digit where Monday is 1 and Sunday is 7. Calendar gives Sunday as 1, which
		 * becomes 0 and is remapped to 7, while Wednesday (4) becomes 3. One reply byte is then
		 * read and logged.
		 */
		protected void nbrSetTime() throws IOException {
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            sdf.setCalendar(cal);
            String vals = sdf.format(new Date());

            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (dayOfWeek == 0) dayOfWeek = 7;

            nbrWrite("+"+vals+dayOfWeek);
            char resp = (char) in.read();
            log(myId, "Read: |"+resp+"|");
            log(myId, "TimeSet: "+resp);
        }
		protected void nbrWrite(String text) throws IOException {
            nbrWrite(out, text);
		}
        /**
         * Same line framing and locking as the writer's nbrWrite, but to the given stream.
         */
        protected void nbrWrite(OutputStream useThisOut, String text) throws IOException {
            if (text == null) return;
            synchronized(SOCKET_LOCK) {
                useThisOut.write(text.getBytes());
                useThisOut.write('\r');
                useThisOut.write('\n');

                useThisOut.flush();
            }
            log(myId, "Send: |"+text.trim()+"|");
        }
        /**
         * Stays -1 until the first upload. hasNewEmpInfo treats -1 as needing an upload and forces
         * another after 12 hours.
         */
        protected long lastEmpsUploaded = -1;
		/**
		 * Uploads only when checkIfCanUpdate has set bDoUpdate. It records the time, sends badges
		 * over this connection, replaces empOnDevice with what was sent and clears bDoUpdate. The
		 * flag belongs to the outer SST, so one connection's upload clears it for every other
		 * connection.
		 */
		protected void nbrSendEmployees() throws IOException {
	        checkIfCanUpdate();
            if (bDoUpdate) {
                lastEmpsUploaded = System.currentTimeMillis();
                Set<String> newEmpsOnDevice = SST.this.nbrSendEmployees(myId, out, in);
                empOnDevice = newEmpsOnDevice;
                setDoUpdate(false);
            }
		}
		/**
		 * Configures a terminal that has just identified itself. It sends "cd" and the DT lines,
		 * then the display texts DM0 to DM5 (DM4 empty) from settings with the shown defaults,
		 * then relay settings, numbered init commands, reader-type lines, and finally the badge
		 * track layout.
		 */
		protected void nbrInitialConnect() throws IOException {
	        nbrWrite("cd");

	        nbrWrite("DT12");
	        nbrWrite("DT01");

	        MWDeviceInfo devInfo = getDevInfo();
	        nbrWrite("DM0"+devInfo.getValue("SS_DM0","Punch OK")); // Punch OK
	        nbrWrite("DM1"+devInfo.getValue("SS_DM1","Off Line")); // Off Line
	        nbrWrite("DM2"+devInfo.getValue("SS_DM2","Save f/Validation")); // Save f/Validation
	        nbrWrite("DM3"+devInfo.getValue("SS_DM3","Off Line Invalid")); // Off Line Invalid
	        nbrWrite("DM4");
	        nbrWrite("DM5"+devInfo.getValue("SS_DM5","Swipe Card")); // Swipe Card

	            // A non-numeric setting falls back to 5, and the value is padded to two digits:
	            // "7" becomes "07" and a bad value becomes "05".
	            String relayTimeOpen = MWUtils.parseInt(devInfo.getValue("SS_RELAY_OPEN_TIME", "5"), 5)+"";
	            relayTimeOpen = MWUtils.leftPad(relayTimeOpen, 2, '0');
            if (devInfo.getValue("SS_RELAY_OPEN_ON_SWIPE_OK", true)) {
	            nbrWrite("RTE"+relayTimeOpen); // Enabled
	            nbrWrite("\""+relayTimeOpen);
            } else { // Disabled
                nbrWrite("RTD");
                nbrWrite("\"00");
            }

	        // Stops at the first missing or blank number, so with SS_INIT_COMMAND1, 2 and 4 set
	        // only 1 and 2 are sent; at most 999 commands go out.
	        for (int i=1; i<1000; i++) {
	            String cmd = devInfo.getValue("SS_INIT_COMMAND"+i, "");
	            if (cmd == null || cmd.trim().length() <= 0) break;
	            nbrWrite(cmd.trim());
	        }
	        if (devInfo.getValue("SS_READER_TYPE", 0) == 1) {
	            nbrWrite("M1O");
	            nbrWrite("M2F");
	        } else if (devInfo.getValue("SS_READER_TYPE", 0) == 2) {
	            nbrWrite("M2O");
	            nbrWrite("M1F");
	        }

	        nbrWrite("TR");
	        // With both skip and length at 0, "TD" is sent. Otherwise the command is a prefix
	        // chosen by reader type plus start (skip+1) and length, each padded to two digits,
	        // followed by "TA". For example, skip 2, length 8 and type 1 give "T0;0308".
	        if (devInfo.getValue("SS_BADGE_SKIP", 0) == 0 &&
	                devInfo.getValue("SS_BADGE_LENGTH", 0) == 0) {
	            nbrWrite("TD");
	        } else {
	            int from = devInfo.getValue("SS_BADGE_SKIP", 0)+1;
	            int to = devInfo.getValue("SS_BADGE_LENGTH", 0);
	            String tbl = "T00";
	            if (devInfo.getValue("SS_READER_TYPE", 0) == 1) {
	                tbl = "T0;";
	            } else if (devInfo.getValue("SS_READER_TYPE", 0) == 2) {
                    tbl = "T05";
	            }

	            tbl += MWUtils.padLeft(from, 2, '0') + MWUtils.padLeft(to, 2, '0');
	            nbrWrite(tbl);
	            nbrWrite("TA");
	        }

		}
		/**
		 * Sets myId from the header line. It drops the NBR/NPR/NMR or BR prefix, a trailing "END"
		 * and anything from the first space on, then appends a space and the socket's address
		 * text. For example, "NBR 12 END" becomes "12" and then "12 " plus the address. Errors
		 * while doing this are logged and do not stop punch processing.
		 */
		protected void nbrProcessIncommingLog(String lineRead) throws IOException {
		    try {
    		    if (lineRead.startsWith("NBR") ||
    		            lineRead.startsWith("NPR") ||
    		            lineRead.startsWith("NMR")) {
    		        myId = lineRead.substring(3);
    		        myId = myId.trim();
    		    } else if (lineRead.startsWith("BR")) {
    		        myId = lineRead.substring(2);
    		        myId = myId.trim();
    		    }
    		    if (myId.endsWith("END")) {
    		        myId = myId.substring(0, myId.length()-3);
    		        myId = myId.trim();
    		    }
    		    if (myId.indexOf(' ') != -1) {
    		        myId = myId.substring(0, myId.indexOf(' '));
                    myId = myId.trim();
    		    }
    		    if (myId == null) myId = "";
    		    myId += " "+mySocket.getInetAddress();
            } catch (Exception e) {
                error(myId, "", e);
            }


		    String fullLine = lineRead;
		    Calendar c = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
		    SimpleDateFormat punchFrmtr = new SimpleDateFormat("MMddyyHHmmss");
		    SimpleDateFormat punchInFrmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    punchFrmtr.setCalendar(c);
		    punchInFrmtr.setCalendar(c);

		    byte[] buf = new byte[2048];
		    int numRead = 0;
		    // Keeps reading until the collected text contains "END" or the stream ends; each read
		    // blocks up to the socket timeout.
		    while (fullLine.indexOf("END")==-1 && (numRead=in.read(buf)) != -1) {
                String line = new String(buf,0,numRead);
	            log(myId, "Read: |"+line+"|");
		        fullLine = fullLine+line;
		    }

		    MWDeviceInfo devInfo = getDevInfo();
		    // SS_ACCESS_CONTROL_ONLY switches the message type from DATA to ACCESS, both here and
		    // in nbrProcessAccept.
		    String msgType = "DATA";
		    if (devInfo.getValue("SS_ACCESS_CONTROL_ONLY", false)) {
		        msgType = "ACCESS";
		    }

		    // Records are split on CR and LF, and their fields on spaces. A punch needs at least
		    // five fields: date yyyy/MM/dd in field 1, time in 2, "Granted" or another word in 3
		    // and the badge in 4. Shorter records are skipped, and a record that fails to parse is
		    // logged and skipped without stopping the rest.
		    StringTokenizer st = new StringTokenizer(fullLine, "\n\r");
		    while (st.hasMoreElements()) {
		        String punch = (String) st.nextElement();
		        log(myId, "Processing: "+punch);
		        String[] splitPunch = MWUtils.splitString(punch, " ");
		        if (splitPunch.length < 5) { // min for punch record
	                log(myId, "Processing: Not A Punch");
		            continue;
		        }

		        try {
		            Message msg = new Message(hpMW, msgType);
		            msg.addValue("BadgeId", splitPunch[4]);
		            msg.addValue("DevID", myId+"|"+mySocket.getRemoteSocketAddress().toString());
		            // The terminal's date and time are reformatted as MMddyyHHmmss; both
		            // formatters use the device-zone calendar.
		            msg.addValue("PunchTime", punchFrmtr.format(punchInFrmtr.parse(splitPunch[1]+" "+splitPunch[2])));
		            msg.addValue("TZ", myTZ);
		            msg.addValue("DevType", devInfo.getType()+"");
		            msg.addValue("TerminalId", devInfo.getId()+"");
		            msg.addValue("AccessOK", MWUtils.equals(splitPunch[3],"Granted") ? "1" : "0");
		            hpMW.sendMessage(msg);
		        } catch (Exception e) {
		            error(myId, "Could not parse punch: "+punch, e);
		        }
		    }
		    // Sent after the whole batch, followed by a clock set that reads one reply byte.
		    nbrWrite("cl");
		    nbrWrite("&10");
		    nbrSetTime();
		}
		/**
		 * The badge is the text from index 7 up to the first '?', so "Accept 1234?" yields "1234".
		 * A line with no '?' throws StringIndexOutOfBoundsException, which escapes _run, reaches
		 * run's handler and ends the connection. The punch time is the server clock in the device
		 * zone, not the terminal's time.
		 */
		protected void nbrProcessAccept(String acceptMsg) throws IOException {
		    Calendar c = new GregorianCalendar(TimeZone.getTimeZone(myTZ));
		    SimpleDateFormat punchFrmtr = new SimpleDateFormat("MMddyyHHmmss");
		    punchFrmtr.setCalendar(c);
		    String badgeId = acceptMsg.substring(7, acceptMsg.indexOf('?'));

            String msgType = "DATA";
            MWDeviceInfo devInfo = getDevInfo();
            if (devInfo.getValue("SS_ACCESS_CONTROL_ONLY", false)) {
                msgType = "ACCESS";
            }

		    // The badge is trimmed for the lookup but sent untrimmed in the message.
		    boolean bValidEmp = isValidEmp(badgeId.trim());
		    Message msg = new Message(hpMW, msgType);
		    msg.addValue("BadgeId", badgeId);
		    String punchTime = punchFrmtr.format(new Date());
		    msg.addValue("PunchTime", punchTime);
		    msg.addValue("TZ", myTZ);
		    msg.addValue("DevID", myId+"|"+mySocket.getRemoteSocketAddress().toString());
		    msg.addValue("DevType", devInfo.getType()+"");
		    msg.addValue("TerminalId", devInfo.getId()+"");
		    msg.addValue("AccessOK", bValidEmp ? "1" : "0");
		    log(myId, "PUNCH: "+badgeId+", "+punchTime);
		    hpMW.sendMessage(msg);


            // Display time and relay time are parsed with a default of 5 and padded to two digits,
            // as in nbrInitialConnect.
            String msgTimeShown = MWUtils.parseInt(devInfo.getValue("SS_MSG_DISPLAYED_TIME", "5"), 5)+"";
            msgTimeShown = MWUtils.leftPad(msgTimeShown, 2, '0');

            String relayTimeOpen = MWUtils.parseInt(devInfo.getValue("SS_RELAY_OPEN_TIME", "5"), 5)+"";
            relayTimeOpen = MWUtils.leftPad(relayTimeOpen, 2, '0');

		    // A valid badge gets "Ng", an optional "!"+relay time, "<", "&10" and two display
		    // lines, for example "D105Punch OK" with a display time of 5. An invalid badge gets
		    // "Ng", ")05" and the invalid texts.
		    if (bValidEmp) {
		        nbrWrite("Ng");
                if (devInfo.getValue("SS_RELAY_OPEN_ON_SWIPE_OK", true)) {
                    nbrWrite("!"+relayTimeOpen);
                }
                nbrWrite("<"+msgTimeShown);
                nbrWrite("&10");
                nbrWrite("D0"+msgTimeShown+devInfo.getValue("SS_D0_VALID",""));
                nbrWrite("D1"+msgTimeShown+devInfo.getValue("SS_D1_VALID","Punch OK"));
		    } else {
		        nbrWrite("Ng");
                nbrWrite(")05");

		        nbrWrite("D0"+msgTimeShown+devInfo.getValue("SS_D0_INVALID",""));
                nbrWrite("D1"+msgTimeShown+devInfo.getValue("SS_D1_INVALID","Invalid Badge Id"));
		    }
		}
		/**
		 * True only when an account has this badge and the device's account list includes that
		 * account.
		 */
		public boolean isValidEmp(String badgeId) {
		    Account a = hpMW.getAccounts().findAccountByBadgeId(badgeId);
		    if (a == null) return false;
		    MWDeviceInfo devInfo = getDevInfo();
		    return devInfo.hasAccount(a);
		}


		/**
		 * Badges sent by this connection's last upload; hasNewEmpInfo compares device accounts
		 * against it.
		 */
		protected Set<String> empOnDevice = new HashSet<String>();
		/**
		 * With SS_SEND_EMPS_ON_CHANGE off, uploads are allowed only from 03:00 to 05:59 in the
		 * device zone. Within that window it returns true if badges were never uploaded or were
		 * last uploaded over 12 hours ago. Otherwise it returns true if any device account has a
		 * non-blank primary badge that is missing from empOnDevice. Accounts hpMW lacks are
		 * requested and skipped for now.
		 */
		protected boolean hasNewEmpInfo() {
		    MWDeviceInfo devInfo = getDevInfo();
		    if (!devInfo.getValue("SS_SEND_EMPS_ON_CHANGE",true)) {
		        Calendar c = Calendar.getInstance(tz);
		        if (c.get(Calendar.HOUR_OF_DAY) < 3 ||
		                c.get(Calendar.HOUR_OF_DAY) > 5) return false;
		    }

		    if (lastEmpsUploaded == -1) return true; // never uploaded emps
		    if (lastEmpsUploaded+1000*60*60*12 < System.currentTimeMillis()) return true;

		    long[] aIds = devInfo.getAccounts();
		    if (aIds == null) return false;

		    for (int i=0; i<aIds.length; i++) {
		        Account a = hpMW.getAccounts().getAccount(aIds[i]);
		        if (a == null) {
		            hpMW.needAccount(aIds[i]);
		            continue;
		        }
		        if (MWUtils.isBlank(a.getBadgeId())) continue;
		        if (!empOnDevice.contains(a.getBadgeId())) {
		            log(myId, "Not On Device: "+a.getBadgeId());
		            return true;
		        }
		    }

		    return false;
		}
		/**
		 * Any exception from _run is logged, then the thread removes itself from allSSTReader.
		 */
		@Override
		public void run() {
		    try {
		        _run();
		    } catch (Exception e) {
		        error(myId, "", e);
		    }
		    try {
		        allSSTReader.remove(this);
		    } catch (Exception e) {
		    }
		}
		/**
		 * Each read of up to 2048 bytes is handled as one line. It is logged as text and hex, and
		 * the terminal's last-contact time is updated. An optional SS_INITIAL_COMMAND prefix is
		 * tested first, then the header prefixes, then "Accept" and "Time"; other chunks are only
		 * logged. The loop ends on end of stream, on an IOException such as a read timeout, or on
		 * the first read after bRunning clears. The finally closes the shared socket, which also
		 * ends the writer's loop.
		 */
		protected void _run() {
			try {
			    log("", "Connection Established: "+mySocket.getInetAddress());
				int numRead = 0;
				byte[] buf = new byte[2048];
				MWDeviceInfo devInfo = getDevInfo();
				String initialCommand = devInfo.getValue("SS_INITIAL_COMMAND", null);
				while (bRunning && (numRead=in.read(buf)) != -1) {
				    StringBuffer hex = new StringBuffer();
				    for (int i=0; i<numRead; i++) MWUtils.byteToHex(hex, buf[i]);

				    String line = new String(buf, 0, numRead);
					log(myId, "Read: |"+line+"|"+hex.toString()+"|");
					getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					// The three header branches do the same work: record the terminal id and punch
					// log, configure the terminal, and upload badges when on-change sending is
					// enabled.
					if (initialCommand != null && line.startsWith(initialCommand)) {
					    nbrProcessIncommingLog(line);
					    nbrInitialConnect();
	                    if (devInfo.getValue("SS_SEND_EMPS_ON_CHANGE",true)) nbrSendEmployees();
					} else if (line.startsWith("NBR") ||
					        line.startsWith("NPR") ||
					        line.startsWith("NMR")) {
					    nbrProcessIncommingLog(line);
					    nbrInitialConnect();
		                if (devInfo.getValue("SS_SEND_EMPS_ON_CHANGE",true)) nbrSendEmployees();
					} else if (line.startsWith("BR")) {
					    nbrProcessIncommingLog(line);
					    nbrInitialConnect();
	                    if (devInfo.getValue("SS_SEND_EMPS_ON_CHANGE",true)) nbrSendEmployees();
					} else if (line.startsWith("Accept")) {
					    nbrProcessAccept(line);
					} else if (line.startsWith("Time")) {
		                nbrSetTime();
		                if (hasNewEmpInfo()) nbrSendEmployees();
		    		}
				}
			} catch (IOException e) {
				error(myId, "", e);
			} finally {
			    try{
                    mySocket.close();
                } catch (Exception e) {}
			}
		}
	}

    /**
     * One flag for the whole device, shared by every connection. checkIfCanUpdate sets it, and an
     * upload clears it.
     */
    protected boolean bDoUpdate = false;
    /**
     * Synchronized on the SST instance, so connection threads do not overlap their writes to the
     * flag.
     */
    protected synchronized void setDoUpdate(boolean doUpdate) {
        bDoUpdate = doUpdate;
    }protected long checkIfCanUpdate_lastTime = System.currentTimeMillis();
    /**
     * With SS_UPDATE_TIMES blank, updates are always allowed. Otherwise each listed time (split on
     * comma, semicolon, pipe or space, and treated as milliseconds since midnight) is placed on
     * today's date. The first one after the last mark and at or before now (truncated to the
     * minute) sets the flag and becomes the new mark; while the flag is set, the mark just follows
     * now. The mark starts at construction, so times passed before startup do not fire. For
     * example, with "02:00,14:00", a mark of 13:50 and now 14:03, the 14:00 time fires and becomes
     * the mark.
     */
    public void checkIfCanUpdate() {

        MWDeviceInfo devInfo = getDevInfo();
        String dt = devInfo.getValue("SS_UPDATE_TIMES", "");
        if (MWUtils.isBlank(dt)) {
            setDoUpdate(true);
            return;
        }

        TimeZone tz = TimeZone.getTimeZone(myTZ);
        Calendar c = Calendar.getInstance(tz);
        long now = c.getTimeInMillis();
        now -= now%60000;

        if (bDoUpdate) {
            checkIfCanUpdate_lastTime = now;
            return;
        }

        String[] dialTimes = MWUtils.splitString(dt, ",;| ");
        // An empty split falls back to a single time of "01:01".
        if (dialTimes.length == 0) dialTimes = new String[] {"01:01"};
        for (int i=0; i<dialTimes.length; i++) {
            int timeOfDayMS = MWUtils.parseDayTimeInMS(dialTimes[i], true);
            c.set(Calendar.HOUR_OF_DAY, (int)(timeOfDayMS/(60L*60L*1000L)));
            c.set(Calendar.MINUTE, (int)((timeOfDayMS%(60L*60L*1000L))/(60L*1000L)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if ( c.getTimeInMillis() > checkIfCanUpdate_lastTime &&
                    c.getTimeInMillis() <= now) {
                checkIfCanUpdate_lastTime = c.getTimeInMillis();
                setDoUpdate(true);
                return;
            }
        }

    }
}
