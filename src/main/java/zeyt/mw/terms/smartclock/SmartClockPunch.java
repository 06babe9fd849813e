package zeyt.mw.terms.smartclock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.BellInfo;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public abstract class SmartClockPunch {

	protected String readerId = "00";
	protected String myName = "";
	protected HandPunchMW hpMW;

	/**
	 * Instantiates a new smart clock punch.
	 * 
	 * @param hp
	 *        the main class instance
	 * @param rId
	 *        the rId
	 * @param name
	 *        the my name
	 */
	public SmartClockPunch(HandPunchMW hp, int rId, String name) {
		// The reader id is zero padded to two digits, so 7 becomes "07".
		readerId = MWUtils.leftPad(rId + "", 2, '0');
		hpMW = hp;
		myName = name;
	}

	/**
	 * Log.
	 * 
	 * @param msg
	 *        the msg
	 */
	public void log(String msg) {
		hpMW.getLog().log("SmartClockPunch-" + myName, msg);
	}

	/**
	 * Debug.
	 * 
	 * @param msg
	 *        the msg
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) log(msg);
	}

	/**
	 * Gets the dev id.
	 * 
	 * @return the dev id
	 */
	public abstract String getDevId();

	/**
	 * Send a message and get the result.
	 * 
	 * @param msg
	 *        the msg
	 * @param numToRead
	 *        the max number of bytes to read back (0 reads nothing)
	 * @return the string
	 * @throws Exception
	 *         the exception
	 */
	protected synchronized String _sendMessage(String msg, int numToRead) throws Exception {
		debug("To Clock: " + msg);
		// Every command is ended by a single carriage return.
		out.write(msg.getBytes());
		out.write(('\r'));
		out.flush();
		// With numToRead 0 nothing is read and null is returned, so any reply the clock sends
		// stays in the stream for the next read.
		if (0 == numToRead) return null;

		// The buffer is fixed at 1024 bytes, so numToRead must not exceed 1024; callers pass at
		// most 1000.
		byte[] res = new byte[1024];
		byte b;
		int curByte = 0;

		// Reading stops after numToRead bytes or at the first CR after data, whichever comes
		// first; the CR is not kept.
		while (curByte < numToRead) {
			b = (byte) in.read();
			// A carriage return before any data is skipped, so a CR left over from an earlier
			// reply does not end this reply as an empty string.
			if (b == '\r' && curByte == 0) continue;
			if (b == '\r') break;
			res[curByte] = b;
			curByte++;
		}
		byte[] finalRes = new byte[curByte];
		for (int i = 0; i < curByte; i++)
			finalRes[i] = res[i];

		String ret = new String(finalRes);
		debug("From Clock: " + ret);
		return ret;
	}

	/**
	 * Connect.
	 * 
	 * @return true, if successful
	 */
	public abstract boolean connect();

	/**
	 * Disconnect.
	 */
	public abstract void disconnect();

	// streams used to communicate
	protected InputStream in = null;
	protected OutputStream out = null;

	/**
	 * Gets the time.
	 * 
	 * @return the time
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getTime() throws Exception {
		if (connect()) {
			// The reader echoes "S" plus its two-digit id to confirm selection, so exactly 3 bytes
			// are read back.
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			String time = _sendMessage("?", 12);
			// Replies shorter than 10 characters give "?" instead of a formatted time.
			if (time.length() < 10) return "?";

			// Reply characters 2-3, 4-5 and 0-1 are joined with '/', then 6-7 and 8-9 with ':';
			// "ABCDEFGHIJ" becomes "CD/EF/AB GH:IJ".
			String ret = time.substring(2, 4) + "/" + time.substring(4, 6) + "/" + time.substring(0, 2) + " "
						+ time.substring(6, 8) + ":" + time.substring(8, 10);

			return ret;
		}
		return null;
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getVersion() throws Exception {
		if (connect()) {

			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			// enter program mode
			resp = _sendMessage("P", 1);
			// Program mode needs "P" answered by "W", then "1234" answered by "A"; every
			// program-mode method repeats this sequence.
			if (!MWUtils.equals(resp, "W")) return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return null;

			// send get version
			String v = _sendMessage("V", 15);

			// tell reader to get next
			_sendMessage("A", 0);

			//exit programing mode
			_sendMessage("X", 0);

			return v;
		}
		return null;
	}

	/**
	 * Gets the num transactions.
	 * 
	 * @return the num transactions
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getNumTransactions() throws Exception {
		if (connect()) {

			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			int numTrans = 0;
			resp = _sendMessage("D", 1000);

			// A reply of 5 characters or fewer ends the list; each longer reply counts as one
			// record and "A" asks for the next.
			while (resp.length() > 5) {
				numTrans++;
				resp = _sendMessage("A", 1000);
			}

			return numTrans + "";
		}
		// Here a failed connect gives "?", while a failed select gives null.
		return "?";
	}

	/**
	 * Gets the all transactions.
	 * 
	 * @return the all transactions
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getAllTransactions() throws Exception {
		if (connect()) {

			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			StringBuffer ret = new StringBuffer();
			resp = _sendMessage("D", 1000);
			// Records end at a reply starting with "E"; with no records the result is an empty
			// string.
			while (resp != null && !resp.startsWith("E")) {
				ret.append(resp).append('\n');
				resp = _sendMessage("A", 1000);
			}

			return ret.toString();
		}
		return null;
	}

	/**
	 * Reset transactions if digested to.
	 * 
	 * @param digest
	 *        the digest
	 * @return true, if successful
	 * @throws Exception
	 *         the exception
	 */
	public synchronized boolean resetTransactionsIfDigestedTo(String digest) throws Exception {

		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return false;

			StringBuffer ret = new StringBuffer();
			resp = _sendMessage("D", 1000);
			while (resp != null && !resp.startsWith("E")) {
				ret.append(resp).append('\n');
				resp = _sendMessage("A", 1000);
			}
			// The digest covers the same text getAllTransactions returns (each record plus '\n'),
			// so the caller must digest that exact string.
			String newDigest = MWUtils.digest(ret.toString());

			// "R" is sent only when the records read now produce the caller's digest, so records
			// that arrived after the caller read them are not erased.
			if (MWUtils.equals(digest, newDigest)) {
				resp = _sendMessage("R", 0);
				return (true);
			}
			return false;
		}
		return false;
	}

	private boolean _abortProgramMode() throws Exception {
		_sendMessage("A", 0);
		_sendMessage("X", 0);
		return false;
	}

	/**
	 * Send a list of settings to the clock.
	 * 
	 * @param devInfo
	 *        the dev info
	 * @return true, if successful
	 * @throws Exception
	 *         the exception
	 */
	public synchronized boolean sendSettings(MWDeviceInfo devInfo) throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return false;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return false;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return false;

			// set am/pm
			boolean bAmPm = devInfo.getValue("SMART_CLOCK_TIME_AM_PM", false);
			resp = _sendMessage(bAmPm ? "DTH=1" : "DTH=0", 1);
			if (!MWUtils.equals(resp, "A")) return _abortProgramMode();

			// collect money
			boolean bCollectMoney = devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false);
			resp = _sendMessage(bCollectMoney ? "FF51=1" : "FF51=0", 1);
			if (!MWUtils.equals(resp, "A")) return _abortProgramMode();

			if (bCollectMoney) {

				resp = _sendMessage("FF52=1", 1);
				if (!MWUtils.equals(resp, "A")) return _abortProgramMode();

				String moneyPrompt = devInfo.getValue("SMART_CLOCK_COLLECT_MONEY_PROMPT", "Enter Amount");
				resp = _sendMessage("H51=" + moneyPrompt.toUpperCase(), 1);
				if (!MWUtils.equals(resp, "A")) return _abortProgramMode();

				resp = _sendMessage("H54=SWIPE BADGE", 1);
				if (!MWUtils.equals(resp, "A")) return _abortProgramMode();
			}

			// bell schedules

			// sunday = wkday 0; the clock wants sunday in the highest bit

			String bellInfo = devInfo.getValue("SMART_CLOCK_BELLS", "");
			List<String> l = new ArrayList<String>();

			List<BellInfo> bells = BellInfo.parseBellData(bellInfo);
			Collections.sort(bells);

			for (int i = 0; i < bells.size(); i++) {
				BellInfo bell = bells.get(i);

				// Hour 7 and minute 5 become "0705".
				String hour = MWUtils.leftPad(bell.gethour() + "", 2, '0');
				String min = MWUtils.leftPad(bell.getMinute() + "", 2, '0');
				// Input days use bit 0 for Sunday through bit 6 for Saturday; the loop below
				// reverses them so Sunday is bit 6 and Saturday bit 0.
				byte dow = (byte) bell.getWeekDays();
				String dur = MWUtils.leftPad(bell.getDuration() + "", 2, '0');

				String s = "TB=" + hour + min;
				boolean bSun = MWUtils.isBitSet(dow, 0);
				boolean bMon = MWUtils.isBitSet(dow, 1);
				boolean bTue = MWUtils.isBitSet(dow, 2);
				boolean bWed = MWUtils.isBitSet(dow, 3);
				boolean bThu = MWUtils.isBitSet(dow, 4);
				boolean bFri = MWUtils.isBitSet(dow, 5);
				boolean bSat = MWUtils.isBitSet(dow, 6);

				// Example: Sunday and Monday set (dow 0x03) gives newDow 0x40 + 0x20 = 0x60.
				int newDow = bSun ? (1 << 6) : 0;
				newDow += bMon ? (1 << 5) : 0;
				newDow += bTue ? (1 << 4) : 0;
				newDow += bWed ? (1 << 3) : 0;
				newDow += bThu ? (1 << 2) : 0;
				newDow += bFri ? (1 << 1) : 0;
				newDow += bSat ? (1 << 0) : 0;

				s += MWUtils.getHexString((byte) newDow);

				// Duration is zero padded to two digits; values above 99 give three digits.
				s += dur;
				l.add(s);
			}

			// Entries all start "TB=" with a zero padded HHMM, so this string sort orders bells by
			// time of day, then by the day bits.
			Collections.sort(l);

			// max number of bells allowed

			resp = _sendMessage("MB=50", 1);
			// "N" is accepted as well as "A", so the method goes on whichever of the two the clock
			// returns.
			if (!(MWUtils.equals(resp, "A") || MWUtils.equals(resp, "N"))) return _abortProgramMode();
			resp = _sendMessage("A", 0);

			// clear all bells
			resp = _sendMessage("TBR", 1);

			for (int i = 0; i < l.size(); i++) {
				String bell = l.get(i);

				resp = _sendMessage(bell, 1);
				// On a rejected bell, "A" and "X" are sent so the clock leaves program mode before
				// returning false.
				if (!MWUtils.equals(resp, "A")) {
					// clean up
					_sendMessage("A", 0);

					_sendMessage("X", 0);
					return false;
				}
			}

			//clean up

			_sendMessage("A", 0);

			// make sure we execute exit program mode...
			_sendMessage("X", 0);

			return true;
		}
		return false;
	}

	/**
	 * Gets the max allowable number of employees that will fit on the reader
	 * 
	 * @return the max num employees
	 * @throws Exception
	 *         the exception
	 */
	public synchronized int getMaxNumEmployees() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return -1;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return -1;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return -1;

			// send get max employees
			String v = _sendMessage("ME", 15);

			// tell reader to get next - just for completion sake
			_sendMessage("A", 0);

			//exit programing mode
			_sendMessage("X", 0);

			// Returns -1 when the reply does not parse as an integer.
			return (MWUtils.parseInt(v, -1));
		}
		return -1;
	}

	/**
	 * Gets the all employees.
	 * 
	 * @return the all employees
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getAllEmployees() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return null;

			StringBuffer ret = new StringBuffer();
			resp = _sendMessage("TEC", 1000);
			// A reply of 5 characters or fewer marks the end of the list.
			while (resp.length() > 5) {
				ret.append(resp).append('\n');
				resp = _sendMessage("A", 1000);
			}

			// acknowledge
			_sendMessage("A", 0);

			//exit programing mode
			_sendMessage("X", 0);

			return ret.toString();
		}
		return null;
	}

	/**
	 * Gets the max allowable number of bells that will fit on the reader
	 * 
	 * @return the max num bells
	 * @throws Exception
	 *         the exception
	 */
	public synchronized int getMaxNumBells() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return -1;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return -1;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return -1;

			// send get max bells
			String v = _sendMessage("MB", 15);

			// tell reader to get next - just for completion sake
			_sendMessage("A", 0);

			//exit programing mode
			_sendMessage("X", 0);

			return (MWUtils.parseInt(v, -1));
		}
		return -1;
	}

	/**
	 * Gets a list of all the bell schedules on the reader
	 * 
	 * @return the all bells (null on fail)
	 * @throws Exception
	 *         the exception
	 */
	public synchronized String getAllBells() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return null;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return null;

			StringBuffer ret = new StringBuffer();
			resp = _sendMessage("TBC", 1000);
			while (resp.length() > 5) {
				ret.append(resp).append('\n');
				resp = _sendMessage("A", 1000);
			}

			// acknowledge
			_sendMessage("A", 0);

			//exit programing mode
			_sendMessage("X", 0);

			return ret.toString();
		}

		return null;
	}

	public synchronized boolean hereIsTime(String timeZone) throws Exception {

		Date curDate = new Date();

		// now that we know our timezone we create a calendar using that timezone
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		log("hereIsTime:currentTimeMillis = " + System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = " + c.get(Calendar.DST_OFFSET));

		if (timeZone.equals("EST")) timeZone = "America/New_York";
		c.setTimeZone(TimeZone.getTimeZone(timeZone));

		log("hereIsTime:TZ = " + timeZone);

		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);

		int year, month, day, hr, min;
		int sec;

		String msg = "T7";

		// The year goes out as two digits, which fits years 2000 to 2099 only.
		year = c.get(Calendar.YEAR) - 2000;
		// Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DATE);

		hr = c.get(Calendar.HOUR_OF_DAY);
		min = c.get(Calendar.MINUTE);
		sec = c.get(Calendar.SECOND);

		msg += MWUtils.leftPad(Integer.toString(year), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(month), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(day), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(hr), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(min), 2, '0');
		// The message is "T7" followed by YYMMDDhhmmss; a time of 9:05:03 adds "090503".
		msg += MWUtils.leftPad(Integer.toString(sec), 2, '0');

		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return (false);

			_sendMessage(msg, 0);
			return true;
		}
		return false;
	}

	/**
	 * Selects the reader and enters program mode
	 * 
	 * @return true, if successful
	 * @throws Exception
	 *         the exception
	 */
	protected boolean uploadEmployees_Login() throws Exception {
		// This does not call connect(); the caller must have an open connection.
		String resp = _sendMessage("S" + readerId, 3);
		if (!MWUtils.equals(resp, ("S" + readerId))) return false;

		// enter program mode
		resp = _sendMessage("P", 1);
		if (!MWUtils.equals(resp, "W")) return false;

		resp = _sendMessage("1234", 1);
		if (!MWUtils.equals(resp, "A")) return false;

		return (true);
	}

	/**
	 * Syncs a list of badges to the smart clock
	 * 
	 * @param badges
	 *        the list of badges to upload
	 * @throws Exception
	 *         the exception
	 */
	public synchronized boolean uploadEmployees(List<String> badges) throws Exception {

		if (connect()) {
			if (!uploadEmployees_Login()) return false;

			String resp = _sendMessage("ME=" + 1500, 1);
			if (!(MWUtils.equals(resp, "A") || MWUtils.equals(resp, "N"))) return false;
			resp = _sendMessage("A", 0);

			// clear all employees
			resp = _sendMessage("TER", 1);

			// This is one budget of 5 retries for the whole upload, not per badge; each retry
			// leaves program mode, waits, and logs in again.
			int numTries = 5;

			// add employees
			for (int i = 0; i < badges.size(); i++) {
				String badge = badges.get(i);

				// The badge is followed by a fixed suffix and the clock's reply must be a single
				// character.
				resp = _sendMessage("TE=" + badge + "000023590000000000000000000000000000000", 1);
				// "N" is retried; any reply other than "A" or "N" ends the upload after leaving
				// program mode.
				if (MWUtils.equals(resp, "N")) {
					if (numTries > 0) {
						numTries--;
						_sendMessage("A", 0);
						_sendMessage("X", 0);

						// wait() must hold this monitor, and it releases it for up to 500 ms, so
						// other synchronized calls on this instance can run during the pause.
						synchronized (this) {
							log("Waiting 500ms...");
							this.wait(500);
						}

						if (!uploadEmployees_Login()) return false;
						i--;
					}
					else {
						// clean up
						_sendMessage("A", 0);

						_sendMessage("X", 0);
						return false;
					}
				}
				else if (!MWUtils.equals(resp, "A")) {
					// clean up
					_sendMessage("A", 0);

					_sendMessage("X", 0);
					return false;
				}
			}

			//clean up

			_sendMessage("A", 0);

			// make sure we execute exit program mode...
			_sendMessage("X", 0);

			return true;
		}

		return false;
	}

	/**
	 * Uploads a list of cost centers to a smart clock
	 * 
	 * @param devInfo
	 *        the dev info
	 * @return true, if successful
	 * @throws Exception
	 *         the exception
	 */
	public synchronized boolean uploadCodes(MWDeviceInfo devInfo) throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, ("S" + readerId))) return false;

			// enter program mode
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W")) return false;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A")) return false;

			resp = _sendMessage("MT1=" + 2000, 1);
			if (!(MWUtils.equals(resp, "A") || MWUtils.equals(resp, "N"))) return false;
			resp = _sendMessage("A", 0);

			// clear all codes
			resp = _sendMessage("TT1R", 1);

			// max cost code 2 slots
			resp = _sendMessage("MT2=" + 2000, 1);
			if (!(MWUtils.equals(resp, "A") || MWUtils.equals(resp, "N"))) return false;
			resp = _sendMessage("A", 0);

			// clear all codes for level 2
			resp = _sendMessage("TT2R", 1);

			// max cost code 3 slots
			resp = _sendMessage("MT3=" + 2000, 1);
			if (!(MWUtils.equals(resp, "A") || MWUtils.equals(resp, "N"))) return false;
			resp = _sendMessage("A", 0);

			// clear all codes for level 3
			resp = _sendMessage("TT3R", 1);

			// Codes are uploaded for a level only when that level is configured and validation is
			// on for it.
			int level1CC = devInfo.getValue("SMART_CLOCK_CC1_TYPE", 0);
			int level2CC = devInfo.getValue("SMART_CLOCK_CC2_TYPE", 0);
			int level3CC = devInfo.getValue("SMART_CLOCK_CC3_TYPE", 0);

			int numLevels = 0;
			if (level1CC != 0) {
				numLevels++;
				resp = _sendMessage("H41=" + devInfo.getValue("SMART_CLOCK_CC1_PROMPT", "COST CENTER 1"), 1);

				if (devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false)) {
					resp = _sendMessage("FC41=1", 1);
				}
				else
					resp = _sendMessage("FC41=0", 1);
			}
			if (level2CC != 0) {
				numLevels++;
				resp = _sendMessage("H42=" + devInfo.getValue("SMART_CLOCK_CC2_PROMPT", "COST CENTER 2"), 1);

				if (devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false))
					resp = _sendMessage("FC42=1", 1);
				else
					resp = _sendMessage("FC42=0", 1);
			}
			if (level3CC != 0) {
				numLevels++;
				resp = _sendMessage("H43=" + devInfo.getValue("SMART_CLOCK_CC3_PROMPT", "COST CENTER 3"), 1);

				if (devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false))
					resp = _sendMessage("FC43=1", 1);
				else
					resp = _sendMessage("FC43=0", 1);
			}

			// FF42 gets the count of configured levels, from 1 to 3.
			if (numLevels == 0)
				resp = _sendMessage("FF41=0", 1);
			else {
				resp = _sendMessage("FF41=1", 1);
				resp = _sendMessage("FF42=" + numLevels, 1);
				resp = _sendMessage("H44=SWIPE BADGE", 1);
			}

			List<CostCenter> allCCs = hpMW.getCostCenters().getAllCostCenters();

			// now load actual level 1 cost centers...
			if (level1CC != 0 && devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false) && allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = allCCs.get(i);
					// Cost center levels are configured 1-based, with 0 meaning unused, while tree
					// indexes are 0-based.
					if (cc.getTreeIndex() == (level1CC - 1)) {
						// External ids that do not parse as integers are skipped; 42 is sent as
						// "000000042".
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId != -1) {
							String sId = MWUtils.padLeft(extId + "", 9, '0');
							resp = _sendMessage("TT1=" + sId, 1);
							if (!MWUtils.equals(resp, "A")) {
								_sendMessage("A", 0);
								_sendMessage("X", 0);
								return false;
							}
						}
					}
				}
			}

			// now load actual level 2 cost centers...
			if (level2CC != 0 && devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false) && allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = allCCs.get(i);
					if (cc.getTreeIndex() == (level2CC - 1)) {
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId != -1) {
							String sId = MWUtils.padLeft(extId + "", 9, '0');
							resp = _sendMessage("TT2=" + sId, 1);
							if (!MWUtils.equals(resp, "A")) {
								_sendMessage("A", 0);
								_sendMessage("X", 0);
								return false;
							}
						}
					}
				}
			}

			// now load actual level 3 cost centers...
			if (level3CC != 0 && devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false) && allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = allCCs.get(i);
					if (cc.getTreeIndex() == (level3CC - 1)) {
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId != -1) {
							String sId = MWUtils.padLeft(extId + "", 9, '0');
							resp = _sendMessage("TT3=" + sId, 1);
							if (!MWUtils.equals(resp, "A")) {
								_sendMessage("A", 0);
								_sendMessage("X", 0);
								return false;
							}
						}
					}
				}
			}

			//clean up

			_sendMessage("A", 0);

			// make sure we execute exit program mode...
			_sendMessage("X", 0);

			return true;
		}
		return false;
	}

}
