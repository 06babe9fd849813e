/*
 * Answers calls from time-clock terminals on a serial modem, forwards their punches to the
 * middleware, and sends configuration commands back to each terminal during the same call. init
 * starts a thread that asks the server for company accounts every 30 minutes, opens and resets the
 * modem, and starts a watchdog thread. serialEvent stamps activity and reads incoming bytes into
 * the DATA buffer. Modem replies (RING, CONNECT, NO CARRIER, OK) drive the call state, and framed
 * packets go through processMessage to the handlers for header, punch, data-request or code-upload
 * packets. Per-call state lives in the upper-case fields and is reset by clearData, which also
 * sends any pending punch and a disconnect report. The watchdog shares CHECK_LOCK with
 * serialEvent, restarts the port after 30 s of silence, and repeats ENQ every 5 s until the
 * terminal sends its first packet.
 */
package zeyt.mw.terms.tranz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import zeyt.mw.Company;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.TranzDevInfo;

public 	class Tranz330 implements MWDevice ,
	SerialPortEventListener
{
	/**
	 * Asks hpMW for the current info by the cached device id and falls back to the object given to
	 * init. Returns null only before init has set hpMW, so init must run with a non-null device
	 * info before any logging or port work.
	 */
	@Override
	public MWDeviceInfo getDevInfo(){
		if(hpMW == null)
			return null;
		
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if(_devInfo == null)
			_devInfo = cached_devInfo;
		
		return _devInfo;
	}
	/**
	 * Holds the info passed to init; only its id is used while hpMW still knows the device.
	 */
	protected MWDeviceInfo cached_devInfo;
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * The collaborators are stored first because debug, log and error all resolve the device name
	 * through them. Returns false if port listing or thread start throws, or if initPort fails; in
	 * the latter case the download thread is already running but the watchdog is not started.
	 */
	@Override
	public boolean init(
		MWDeviceInfo _devInfo,
		HandPunchMW _hpMW,
		MWLogger _mwLog,
		MWPreferences _mwPrefs
	){
		this.cached_devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		
		try{
			debug("-----------------All Ports BEGIN----------------");
			// The port list is only written to the debug log, to show which names are valid for
			// TRANZ330_COM.
			Enumeration <?> enm = CommPortIdentifier.getPortIdentifiers();
			while(enm.hasMoreElements()){
				CommPortIdentifier cpi = (CommPortIdentifier)enm.nextElement();
				debug("PORT: " + cpi.getName());
			}
			debug("-----------------All Ports END------------------");

			downEmpThread = new DownloadEmpThread();
			downEmpThread.start();
		}catch(Exception e){
			error("System Problem", e);
			return false;
		}

		// The watchdog starts only after the port opens, because its timeout path closes and
		// reopens that port.
		if(!initPort())
			return false;

		myCheckThread = new MyCheckThread();
		myCheckThread.start();

		return true;
	}
	
	protected DownloadEmpThread downEmpThread = null;
	/**
	 * One monitor for the watchdog and serialEvent, so a timeout check never runs while an event
	 * is being handled; the watchdog also waits on it.
	 */
	protected Object CHECK_LOCK = new Object();
	protected MyCheckThread myCheckThread;
	/**
	 * Watchdog that ends stalled calls and repeats ENQ until the terminal answers.
	 */
	protected class MyCheckThread extends Thread {
		/**
		 * Cleared by stopRunning and checked once per pass, so the loop exits after its current
		 * wait ends or the thread is interrupted.
		 */
		protected boolean bRunning = true;
		public void stopRunning(){
			this.bRunning = false;
		}
		@Override
		public void run(){
			while(bRunning){
				synchronized(CHECK_LOCK){
					try{
						// Waiting releases CHECK_LOCK so serialEvent can run in the meantime; the
						// wait lasts at most 3 s, or until stopRunning interrupts it.
						CHECK_LOCK.wait(3 * 1000);
					}catch(InterruptedException e){}

					long lea = Tranz330.this.getLastEventAt();
					log("LastEventAt: " + lea + ", "+ (System.currentTimeMillis() - lea));
					
					// Any serial event sets lastEventAt, and clearData or a modem OK sets it back
					// to -1, so these checks run only after activity that has not been closed off.
					if(lea > 0){
						// For example, with the last event at 100000 ms and the clock at 131000
						// ms, 31000 > 30000, so the port is reopened (which resends ATZ and the
						// init strings) and processDisconnect reports the call and resets its
						// state.
						if(System.currentTimeMillis() - lea > 30 * 1000){
							try{
								closePort();
								initPort();
							}catch(Exception e){
								error("Could Not Hang Up", e);
							}
							processDisconnect();
						}
						
						// Re-ENQ runs only while RE_ENQ_ALLOWED, which CONNECT sets and which the
						// first framed packet, an OK or clearData clears; each 5 s without a
						// packet sends one more ENQ.
						long lENQ = lastENQAt;
						if(RE_ENQ_ALLOWED && 
							System.currentTimeMillis() - lENQ > 5 * 1000)
						{
							// The time is stamped before writing, so a failing write still waits
							// another 5 s before the next try.
							lastENQAt = System.currentTimeMillis();						
							try{
								writeToModem(ENQ);
							}catch(IOException e){
								error("Could Not Write ENQ", e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each resource is closed in its own try, so a failure on one does not stop the others from
	 * closing. Streams close before the listener is removed and the port is closed. A field is set
	 * to null only when its close succeeds.
	 */
	protected void closePort(){
		try{
			if(inputStream != null)
				inputStream.close();
			inputStream = null;
		}catch(Exception e){
			error("IO Problem", e);
		}	

		try{
			if(outputStream != null)
				outputStream.close();
			outputStream = null;
		}catch(Exception e){
			error("IO Problem", e);
		}	
		
		try{
			if(portToUse != null)
				portToUse.removeEventListener();
		}catch(Exception e){
			error("IO Problem", e);
		}
		try{
			if(portToUse != null)
				portToUse.close();
			portToUse = null;
		}catch(Exception e){
			error("IO Problem", e);
		}
		
		log("Port Closed");
	}
	
	/**
	 * Opens the port named by TRANZ330_COM with a 5 s open timeout, resets the modem, registers
	 * this object for data events and sets 1200 baud. Every comm or I/O failure is logged and
	 * turned into false, so callers only see success or failure.
	 */
	protected boolean initPort(){
		try{
			MWDeviceInfo devInfo = getDevInfo();
			CommPortIdentifier portId = 
				CommPortIdentifier.getPortIdentifier(
					devInfo.getValue("TRANZ330_COM", "")
				);
			portToUse = (SerialPort)portId.open("PunchMW", 5000);
			
			inputStream = portToUse.getInputStream();
			outputStream = portToUse.getOutputStream();

			// ATZ goes out first so the two optional init strings apply on top of a reset modem.
			writeToModem("ATZ\r");
			
			if(!MWUtils.isBlank(
				devInfo.getValue("TRANZ330_MODEM_INIT", ""))
			)
				writeToModem(
					devInfo.getValue("TRANZ330_MODEM_INIT", "") + "\r"
				);
			if(!MWUtils.isBlank(
				devInfo.getValue("TRANZ330_MODEM_INIT_2", ""))
			)
				writeToModem(
					devInfo.getValue(
						"TRANZ330_MODEM_INIT_2", 
						"ATL0M0"
					) + "\r"
				);
			
			// Only DATA_AVAILABLE notification is switched on, which is the only event type
			// serialEvent acts on.
			portToUse.addEventListener(this);
			portToUse.notifyOnDataAvailable(true);
			
			// With uploads allowed the line starts at 8N1; otherwise it starts at 7E1. RING and
			// HEAD handling may switch it again later.
			if(devInfo.getValue("TRANZ330_ALLOW_UPLOAD", false)){
				portToUse.setSerialPortParams(
					1200, 
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE
				);
				log("TRANZ330_ALLOW_UPLOAD: 1200, 8, 1, N");
			}else{
				portToUse.setSerialPortParams(
					1200, 
					SerialPort.DATABITS_7,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_EVEN
				);
				log("TRANZ330_ALLOW_NO_UPLOAD: 1200, 7, 1, E");
			}
		}catch(NoSuchPortException e){
			error("Invalid Port: " + getDevInfo().getValue("TRANZ330_COM", ""));
			return false;
		}catch(PortInUseException e){
			error("Port In Use: " + getDevInfo().getValue("TRANZ330_COM", ""));
			return false;
		}catch(TooManyListenersException e){
			error("Too Many Listeners");
			return false;
		}catch(UnsupportedCommOperationException e){
			error("Unsupported Comm Operation");
			return false;
		}catch(IOException e){

			error("IO Problem", e);
			return false;
		}
		log("Port Started");
		return true;
	}
	
	/**
	 * Set by initPort and cleared by closePort; the writeToModem overloads need outputStream to be
	 * open.
	 */
	protected SerialPort 			portToUse;

	protected InputStream			inputStream;
	protected OutputStream		outputStream;
	
	/**
	 * Both recognised types only trigger an account request. TRANZ330_SEND_EMPS asks for every
	 * company and purges old data. The other type takes the first "|" field of data as the company
	 * list and does not purge. Unknown types are only logged. The return value is always null, and
	 * failures are logged, not thrown.
	 */
	@Override
	public Object sendMessage (String messageType, String data){
		Object valueToReturn = null;
		log("Sending Tranz330 Message: " + messageType);
		try{
			if("TRANZ330_SEND_EMPS".equals(messageType)){
				getEmpsFromServer(null, true);
			}else if("VERIFONE_SAVED".equals(messageType)){
				String[] prms = MWUtils.splitString(data, "|");
				getEmpsFromServer(prms[0], false);
			}
			log("Tranz330 Message SENT: " + messageType);
		}catch(Exception e){
			error("Could not send message: " + messageType, e);
		}
		return valueToReturn;
	}
	
	/**
	 * Requests accounts as soon as it starts and then every 30 minutes until stopRunning and an
	 * interrupt end the loop.
	 */
	protected class DownloadEmpThread extends Thread {
		private final Object SLEEP_LOCK = new Object();
		protected boolean bRunning = true;
		public void stopRunning(){
			this.bRunning = false;
		}
		@Override
		public void run(){
			while(bRunning){
				try{
					getEmpsFromServer(null, true);
				}catch(Exception e){
					error("", e);
				}
				try{
					// The pause is Thread.sleep, not a wait on SLEEP_LOCK, so only an interrupt
					// cuts it short; the interrupt is logged and the loop then sees bRunning
					// false.
					synchronized(SLEEP_LOCK){
						sleep(30 * (60 * 1000));//Every 30 Mins
					}
				}catch(Exception e){
					error("", e);
				}
			}
		}
	}
	
	/**
	 * Sends one account request to the middleware. A null list means every known company id joined
	 * with "|" (ids 7 and 9 give "7|9"). Purge is "1" or "0".
	 */
	protected void getEmpsFromServer(String sCompFromServer, boolean bPurgetOld){
		Message m = new Message(hpMW, "GET_TRANZ330_COMPANY_ACCOUNTS_NEW");
		
		if(sCompFromServer == null)
			sCompFromServer = MWUtils.joinString(
				hpMW.getCompanies().getAllIds(),
				"|"
			);
		
		debug("Requesting Companies From Server: " + sCompFromServer);
		
		m.addValue("CompIdsToLoad", sCompFromServer);
		m.addValue("Purge", (bPurgetOld ? "1" : "0"));
		
		hpMW.sendMessage(m);
	}
	
	/**
	 * Standard ASCII control bytes. A frame is STX, text, ETX, then one LRC byte or two CRC bytes.
	 * ENQ prompts the terminal, ACK and NAK acknowledge, EOT ends the call, and FS separates
	 * fields, which are shown as "|" once decoded.
	 */
	public static byte	STX = 0x02;
	public static byte	ETX = 0x03;
	public static byte	EOT = 0x04;
	public static byte	ENQ = 0x05;
	public static byte	ACK = 0x06;
	public static byte	NAK = 0x15;
	public static byte	FS	= 0x1C;

	/**
	 * Values for DEVICE_TYPE, chosen from the upload greeting in processMessage and set back to
	 * TRANZ330 by clearData.
	 */
	protected static final int TRANZ330		= 1;
	protected static final int TRANZ380		= 2;

	/**
	 * Each overload logs, writes and flushes at once, so every command reaches the modem before
	 * the next step runs; the String form uses the platform default charset.
	 */
	protected void writeToModem(String cmd) throws IOException{
		log("CommandToModem: " + cmd);
		outputStream.write(cmd.getBytes());
		outputStream.flush();
	}
	protected void writeToModem(byte cmd) throws IOException{
		log("CommandToModem: 0x" + MWUtils.getHexString(new byte[]{cmd}));
		outputStream.write(cmd);
		outputStream.flush();
	}
	protected void writeToModem(byte[] cmd) throws IOException{
		log("CommandToModem: " + MWUtils.getHexString(cmd) + " " + new String(cmd));
		outputStream.write(cmd);
		outputStream.flush();
	}
	
	/**
	 * Rejects text over 120 characters with an unchecked exception, which serialEvent catches and
	 * logs. A 120-character text goes out as a 121-character payload starting with "X".
	 */
	protected void writeTranzCMD(String text) throws IOException{
		if(text.length() > 120)
			throw new RuntimeException("Command " + text + "|" + text.length() + " to long ");
		writeTranzText("X" + text);
	}
	
	/**
	 * Normal calls use STX, text, ETX and an LRC over text plus ETX. For "AB" that gives
	 * 0x41^0x42^0x03 = 0x00, so the frame is 02 41 42 03 00. Upload calls adjust the text for the
	 * device type and end with two CRC bytes.
	 */
	protected void writeTranzText(String text) throws IOException{
		if(!CONNECTION_IS_UPLOAD_CODE){
			// The sizes use the character count, so each character of text must encode to a single
			// byte.
			byte[] data = new byte[1 + text.length() + 2];
			
			data[0] = STX;
			System.arraycopy(
				text.getBytes(),
				0,
				data,
				1,
				text.length()
			);
			data[1 + text.length()] = ETX;
			data[1 + text.length() + 1] = 
				this.LRC(data, 0, 1 + text.length());

			writeToModem(data);
		}else{
			// * remove if dev type is 380
			// because internally no need to * for 380
			if(text.startsWith("*") && DEVICE_TYPE == TRANZ380)
				text = text.substring(1);
			
			// for 330 drop the leading L and the separator after the location
			else if(text.startsWith("L") && DEVICE_TYPE == TRANZ330)
				text = text.substring(1, 4) + text.substring(5);
			
			// Continuing the 330 case, "L100<FS>123" becomes "100" + "123" = "100123": the L and
			// the character at index 4 are dropped.
			byte[] data = new byte[1 + text.length() + 3];
			
			data[0] = STX;
			System.arraycopy(
				text.getBytes(),
				0,
				data,
				1,
				text.length()
			);

			// The 380 gets ETX with the high bit set (0x83); the receive scanner masks that bit
			// off as well.
			if(DEVICE_TYPE == TRANZ330)
				data[1 + text.length()] = ETX;
			else
				data[1 + text.length()] = (byte)(ETX | 0x80);

			// The CRC starts at 0 and covers every byte after STX up to and including the ETX
			// byte.
			long crc = 0;
			for(int i = 1; i <= 1 + text.length(); i++)
				crc = CRC16m(data[i], crc);
			
			int crc2 = (int)crc;
			// The high CRC byte is sent first, then the low byte.
			data[1 + text.length() + 1] = (byte)((crc2 >> 8) & 0xFF);
			data[1 + text.length() + 2] = (byte)(crc2 & 0xFF);
			
			writeToModem(data);
		}
	}

	protected String currentMessage = "";
	
	/**
	 * A 1 MiB receive buffer in which bytes from DATA_START up to DATA_END are still unparsed;
	 * appendData compacts it, and clearData empties it by resetting both indexes.
	 */
	protected byte[] DATA = new byte[1024 * 1024];
	protected int DATA_START = 0;
	protected int DATA_END = 0;
	
	/**
	 * Replaced by each HEAD packet and used as the fallback zone when a configured zone name is
	 * not recognised; clearData does not reset it.
	 */
	protected String DEV_TIME_ZONE = "EST";
	/**
	 * Filled from the HEAD packet. The two digests are compared with freshly computed ones to
	 * decide whether the employee list or the program must be resent.
	 */
	protected String DEV_EMP_DIGEST = "";
	protected String DEV_CODE_DIGEST = "";
	protected String DEV_PHONE = "";
	protected String CODE_VERSION = "";
	protected String DEV_COMP_ID = "";
	protected String DEV_ID = "";
	
	/**
	 * Punches forwarded during this call, reported in the disconnect message.
	 */
	protected int NUM_PUNCHES_PROCESSED = 0;
	
	/**
	 * Upload-mode state: the device type, the queue of upload lines, and the line now waiting for
	 * ACK (resent on NAK).
	 */
	protected int 		DEVICE_TYPE = 0;
	protected boolean 	CONNECTION_IS_UPLOAD_CODE= false;
	protected List <String> ALL_UPLOAD_CODE_COMMANDS = 
		new ArrayList <String> ();
	protected String 	CURRENT_COMMAND_TO_UPLOAD = "";
	
	/**
	 * CallTime is end minus start in milliseconds and is reported only when CALL_COMPLETED is set.
	 */
	protected long CALL_START_TIME	= -1;
	protected long CALL_END_TIME		= -1;
	
	protected boolean CALL_COMPLETED	= false;
	
	/**
	 * Set on CONNECT so that the next clearData sends exactly one TRANZ330_DISCONNECTED report and
	 * then clears it.
	 */
	protected boolean PROCESS_DISCONNECT = false;
	
	/**
	 * 1 for a normal call and 2 once an upload greeting is seen; reported on disconnect.
	 */
	protected int CALL_TYPE = 1;
	/**
	 * A V2/V3 punch held open so later tab packets can add codes and amounts. It is sent when the
	 * next punch arrives, when the command list is built, or in clearData.
	 */
	protected Message CURRENT_MESSAGE = null;
	
	/**
	 * Incoming bytes are scanned as packets only while this is true.
	 */
	protected boolean IN_CALL = false;
	
	protected boolean RE_ENQ_ALLOWED = false;

	/**
	 * NUM_NAK_SENT counts unrecognised packets, and the call ends after 20. NUM_UNKNOWN_DATA
	 * counts data events since the last recognised packet or upload ACK, and over 100 the device
	 * is restarted.
	 */
	protected int NUM_NAK_SENT = 0;
	protected int NUM_UNKNOWN_DATA = 0;

	/**
	 * The pending punch is flushed before the report, so it is included in the count: two sent
	 * plus one pending reports NumPunchesProcessed as 3. All call state is then reset.
	 */
	protected void clearData(){
		// -1 stops the watchdog from timing out again until the next serial event.
		this.lastEventAt = -1;
		if(CURRENT_MESSAGE != null){
			hpMW.sendMessage(CURRENT_MESSAGE);
			NUM_PUNCHES_PROCESSED++;
		}
		
		if(PROCESS_DISCONNECT){
			Message m = new Message(hpMW, "TRANZ330_DISCONNECTED");
		
			m.addValue("TranzSerial", DEV_ID);
			
			m.addValue("TranzCompId", DEV_COMP_ID);
			m.addValue("CallCompleted", (CALL_COMPLETED ? "1" : "0"));
			m.addValue("DevPhone", DEV_PHONE);
			m.addValue("NumPunchesProcessed", "" + NUM_PUNCHES_PROCESSED);
			
			if(CALL_COMPLETED)
				m.addValue(
					"CallTime", 
					"" + (this.CALL_END_TIME - this.CALL_START_TIME)
				);
			m.addValue("CallType", "" + CALL_TYPE);
			m.addValue("TranzTimeDisconnected", "" + System.currentTimeMillis());
			
			hpMW.sendMessage(m);
			PROCESS_DISCONNECT = false;
		}				
		
		// Each call starts as a 330; only an upload greeting naming the 380 changes this.
		DEVICE_TYPE = TRANZ330;//default
		
		CALL_TYPE = 1;
		CONNECTION_IS_UPLOAD_CODE = false;
		ALL_UPLOAD_CODE_COMMANDS = new ArrayList <String> ();
		CURRENT_COMMAND_TO_UPLOAD = "";
		CURRENT_MESSAGE = null;

		DATA_START = 0;
		DATA_END = 0;
		
		DEV_COMP_ID = "";
		DEV_ID = "";
		DEV_EMP_DIGEST = "";
		DEV_CODE_DIGEST = "";
		DEV_PHONE = "";
		CODE_VERSION = "";
		
		this.allCommandsToServer = null;

		CALL_START_TIME = -1;
		CALL_END_TIME = -1;
		
		CALL_COMPLETED = false;
		
		NUM_PUNCHES_PROCESSED = 0;
		numNAK = 0;
		
		IN_CALL = false;
		
		RE_ENQ_ALLOWED = false;
		
		this.NUM_NAK_SENT = 0;
		this.NUM_UNKNOWN_DATA = 0;
	}

	/**
	 * Writes a weekday digit from 0 for Sunday to 6 for Saturday (Calendar counts Sunday as 1),
	 * then yyMMddHHmmss. A Wednesday gives 3 followed by the twelve digits.
	 */
	protected String formatDateTime(Calendar c){
		StringBuffer sb = new StringBuffer();

		sb.append(c.get(Calendar.DAY_OF_WEEK) - 1);
		DateFormat dateFormat = 
			new SimpleDateFormat("yyMMddHHmmss");
		// The formatter takes the calendar's zone from setCalendar; without it the JVM default
		// zone would be used.
		dateFormat.setCalendar(c);
		sb.append(dateFormat.format(c.getTime()));
		
		return sb.toString();
	}

	protected String getCmd_SetCurrentTime(TimeZone tz){
		Calendar c = Calendar.getInstance(tz);
		return getCmd_SetCurrentTime(c);
	}
	/**
	 * The quoted part is the 13-character output of formatDateTime.
	 */
	protected String getCmd_SetCurrentTime(Calendar c){
		StringBuffer sb = new StringBuffer();
		// set current time
		sb.append("B4.4");
		sb.append("G");
		sb.append("R'").append(formatDateTime(c)).append("'");
		sb.append("J1");
		
		return sb.toString();
	}
	protected String getCmd_ClearTimeBatch(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("*L241 ");
		sb.append("*D0");

		return sb.toString();
	}
	protected String getCmd_ClearEmpsBatch(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("*L243 ");
		sb.append("*D0");

		return sb.toString();
	}
	/**
	 * Builds the employee list for DEV_COMP_ID. It returns an empty list when the company or its
	 * AllBadges is missing, or when the new digest equals the one in the HEAD packet. Otherwise it
	 * returns a clear command, the badge batches and then a digest update.
	 */
	protected List <String> getCmd_EmpsToAdd(){
		List <String> ret = new ArrayList <String> ();
		String newEmpsDigest = "";
		
		Company c = hpMW.getCompanies().getCompany(DEV_COMP_ID);
		if(c == null)
			return ret;
		
		String allBadgesOrig = c.getValue("AllBadges");
		if(allBadgesOrig == null)
			return ret;
		
		// For example, "12|0012|34567|7" keeps "0012" once, drops "34567" and pads "7" to "0007";
		// after sorting, the digest input is "|0007|0012".
		String[] allBadgesSplit = MWUtils.splitString(allBadgesOrig, "|");
		List <String> allBadges = new ArrayList <String> ();
		
		for(int i = 0; i < allBadgesSplit.length; i++){
			// Badges longer than four characters are skipped entirely, not truncated.
			if(allBadgesSplit[i].length() <= 4){
				String badge = 
					MWUtils.leftPad(allBadgesSplit[i], 4, '0');
				if(!allBadges.contains(badge))
					allBadges.add(badge);
			}
		}
		
		// Sorting makes the digest independent of the order the server lists badges in.
		Collections.sort(allBadges);

		// create digest
		{		
			// create and compare digests
			StringBuffer digest = new StringBuffer();
			for(int i = 0; i < allBadges.size(); i++){
				String badge = allBadges.get(i);
				digest.append("|").append(badge);
			}
			newEmpsDigest = MWUtils.digest(digest.toString());
			debug("Employee Digest: " + newEmpsDigest + ", " + digest.toString());
			newEmpsDigest = newEmpsDigest.toUpperCase();
			
			if(newEmpsDigest.equals(DEV_EMP_DIGEST))
				return ret;
		}
		
		// add clear command
		ret.add(getCmd_ClearEmpsBatch());
		
		// add employees to device
		{
			StringBuffer cmd = new StringBuffer();
			for(int i = 0; i < allBadges.size(); i++){
				String badge = allBadges.get(i);
				
				// Each batch opens with the "*L243" prefix once.
				if(cmd.length() == 0)
					cmd.append("*L243");
					
				// set current badge
				cmd.append("B.4");
				cmd.append("G");
				cmd.append("R'").append(badge).append("'");

				// add employee to current list
				cmd.append("+G");

				// The prefix is 5 characters and each badge adds 13, so a batch is flushed after 8
				// badges at 109 characters; with writeTranzCMD's "X" that is 110, within its 120
				// limit.
				if(cmd.length() > 100){
					ret.add(cmd.toString());
					cmd.setLength(0);
				}
			}
			
			if(cmd.length() > 0)
				ret.add(cmd.toString());
		}
		
		// update emp digest
		{
			// The digest update comes last, so it is sent only after every badge batch.
			StringBuffer cmd = new StringBuffer();

			cmd.append("B.4");
			cmd.append("G");
			cmd.append("R'").append(newEmpsDigest).append("'");
			
			cmd.append("U122");
			
			ret.add(cmd.toString());
		}		

		return ret;
	}
	/**
	 * Wraps text in a quoted literal and appends "U" plus the destination. Each single quote
	 * closes the literal, adds R39 and reopens it, so "A'B" to 421 gives "B.4GR'A'R39R'B'U421".
	 * cmdToCon must not be null.
	 */
	protected static String getProgramCommand(String cmdToCon, int finalDest){
		StringBuffer cmd = new StringBuffer();
		
		cmd.append("B.4");
		cmd.append("G");
		cmd.append("R'");
		// quotes are sent as character code 39
		for(int i = 0; i < cmdToCon.length(); i++){
			char c = cmdToCon.charAt(i);
			if(c == '\''){
				cmd.append("'");
				cmd.append("R39");
				cmd.append("R'");
			}else{
				cmd.append(c);
			}
		}
		cmd.append("'");
		
		// store at the destination location
		cmd.append("U").append(finalDest);

		return cmd.toString();
	}
	/**
	 * Returns an empty list when the device has no stored settings. Window 1 is sent only when
	 * valid. Windows 2 and 3 are sent when valid and blanked with empty text otherwise. The GMT
	 * offset follows last.
	 */
	protected List <String> getCmd_DialingTimesUpdate(){
		debug("getCmd_DialingTimesUpdate");
		List <String> ret = new ArrayList <String> ();
		
		TranzDevInfo tranz = 
			hpMW.getTranzDevInfos().getTranzDevInfo(
				DEV_COMP_ID, 
				DEV_ID
			);

		if(tranz == null)
			return ret;
		
		String devTZName = tranz.getValue("TimeZone");
		if(devTZName == null)
			devTZName = "US/Eastern";
		debug("DevTimeZone: " + devTZName);
		
		// An unknown zone name gives GMT rather than null.
		TimeZone devTZ = TimeZone.getTimeZone(devTZName);
		debug("DevTimeZoneTZ: " + devTZ);
		
		{
			// A window is used only if both ends are present and exactly four characters long.
			String dialfrom1 = tranz.getValue("DialTimeFrom1");
			String dialto1 = tranz.getValue("DialTimeTo1");
			if(
				!MWUtils.isBlank(dialfrom1) &&
				!MWUtils.isBlank(dialto1) &&
				dialfrom1.length() == 4 &&
				dialto1.length() == 4
			){
				ret.add(
					getProgramCommand(
						dialfrom1, 
						124
					)
				);
				
				ret.add(
					getProgramCommand(
						dialto1, 
						125
					)
				);
			}
		}
		
		{
			String dialfrom2 = tranz.getValue("DialTimeFrom2");
			String dialto2 = tranz.getValue("DialTimeTo2");
			if(
				!MWUtils.isBlank(dialfrom2) &&
				!MWUtils.isBlank(dialto2) &&
				dialfrom2.length() == 4 &&
				dialto2.length() == 4
			){
				ret.add(
					getProgramCommand(
						dialfrom2, 
						127
					)
				);
				
				ret.add(
					getProgramCommand(
						dialto2, 
						128
					)
				);
			}else
			{
				ret.add(getProgramCommand("", 127));
				ret.add(getProgramCommand("", 128));
			}
		}
		
		{
			String dialfrom3 = tranz.getValue("DialTimeFrom3");
			String dialto3 = tranz.getValue("DialTimeTo3");
			if(
				!MWUtils.isBlank(dialfrom3) &&
				!MWUtils.isBlank(dialto3) &&
				dialfrom3.length() == 4 &&
				dialto3.length() == 4
			){
				ret.add(
					getProgramCommand(
						dialfrom3, 
						131
					)
				);
				
				ret.add(
					getProgramCommand(
						dialto3, 
						132
					)
				);
			}else
			{
				ret.add(getProgramCommand("", 131));
				ret.add(getProgramCommand("", 132));
			}
		}

		// update gmt offset
		if(devTZ != null){
			Calendar c = Calendar.getInstance(devTZ);
			
			// Minutes east of GMT, including daylight saving now in effect. At UTC-5 with DST it
			// is (3600000 - 18000000) / 60000 = -240, sent as "-240".
			int gmtOffset = 
				( 
					c.get(Calendar.DST_OFFSET) +
					c.get(Calendar.ZONE_OFFSET) 
				) / (1000 * 60);
			
			String offSetToSend = String.valueOf(gmtOffset);
			ret.add(
				getProgramCommand(
					offSetToSend, 
					121
				)
			);
		}else{
			error("Missing TimeZone: " + devTZName);
		}
		
		return ret;
	}
	protected List <String> getCmd_DialingProgramUpdate(){
		List <String> ret = new ArrayList <String> ();
		return ret;
	}
	
	/**
	 * null means not yet built for this call. processDataMessage builds it on the first DATA? and
	 * removes one command per request, and clearData sets it back to null.
	 */
	protected List <String> allCommandsToServer = null;

	/**
	 * Builds the program commands from the per-device settings. The caller hashes the whole list,
	 * so any change in text or order here changes the code digest and causes the whole program to
	 * be resent. Returns an empty list if the device has no stored settings.
	 */
	protected List <String> populateMessagesToSend_V2()
	{
		List <String> ret = new ArrayList <String> ();
		
		// The held punch is sent now, as command building starts only on the terminal's data
		// request.
		if(CURRENT_MESSAGE != null){
			hpMW.sendMessage(CURRENT_MESSAGE);
			CURRENT_MESSAGE = null;
			NUM_PUNCHES_PROCESSED++;
		}
		
		TranzDevInfo tranz = 
			hpMW.getTranzDevInfos().getTranzDevInfo(
				this.DEV_COMP_ID, 
				this.DEV_ID
			);

		if(tranz == null)
			return ret;
		
		boolean bPromptInOut = 
			MWUtils.parseBoolean(
				tranz.getValue("PromptInOut"),
				false
			);
		
		boolean bEnableKeyboard = 
			MWUtils.parseBoolean(
				tranz.getValue("EnableKeyboard"),
				true
			);
		
		boolean bValidateEmployee =
			MWUtils.parseBoolean(
				tranz.getValue("ValidateEmployee"),
				true
			);
		
		boolean truncateBadgeTo4 = 
			MWUtils.parseBoolean(
				tranz.getValue("TruncateBadgeTo4"), 
				true
			);
		
		int truncateBadgeTo =
			MWUtils.parseInt(
				tranz.getValue("TruncateBadgeTo"),
				0
			);

		// set employee validation
		if(bValidateEmployee){
			// With validation on, a fixed program goes to slot 421 and the truncation settings are
			// ignored.
			ret.add(
				getProgramCommand(
					"B5.3G+S5.0.#3+A#3.2.4.7+A#3.0.4.6*O#3.1.4O#3XB3.5GX*L243B.3G*E*F5B5.3+C0.1I-6*N#2.1*M*N#2.0", 
					421
				)
			);
			
		}else{
			// TruncateBadgeTo4 defaults to true and overrides TruncateBadgeTo. With it false and
			// TruncateBadgeTo 6, the value 6 is built into the program; with both off or 0, the
			// short program is sent.
			if(truncateBadgeTo4)
				truncateBadgeTo = 4;
				

			if(truncateBadgeTo > 0){
				ret.add(
					getProgramCommand(
						"B5.3G+S5.0.#3+A#3.2." + truncateBadgeTo + ".7+" +
						"A#3.0." + truncateBadgeTo + ".6*" +
						"O#3.1." + truncateBadgeTo + "O#3XB3.5GX*" +
						"N#2.1", 
						421
					)
				);
			}else{
				ret.add(getProgramCommand("*N#2.1", 421));
			}
		}
		
		// collecting codes or amounts requires the in/out prompt
		for(int i = 0; i < 3; i++){
			// Any of the three code or amount trees being enabled forces the in/out prompt; the
			// loop stops at the first one found.
			boolean bCollectCC = MWUtils.parseBoolean(tranz.getValue("CollectCC" + (i + 1)), false);
			if(bCollectCC){
				bPromptInOut = true;
				break;
			}
			
			boolean bCollectAmount = MWUtils.parseBoolean(tranz.getValue("CollectAmount" + (i + 1)), false);
			if(bCollectAmount){
				bPromptInOut = true;
				break;
			}
		}
		
		// set keys
		if(bEnableKeyboard){
			ret.add(getProgramCommand("*L419", 417));
		}else{
			ret.add(getProgramCommand("*L418", 417));
		}

		// set prompts and in/out mode
		if(bPromptInOut){
			// The same three slots get either three distinct values or one shared value.
			ret.add(getProgramCommand("L428", 107));
			ret.add(getProgramCommand("L429", 207));
			ret.add(getProgramCommand("L430", 307));
		}else{
			ret.add(getProgramCommand("L431", 107));
			ret.add(getProgramCommand("L431", 207));
			ret.add(getProgramCommand("L431", 307));
		}
		
		// add phone numbers
		if(!MWUtils.isBlank(tranz.getValue("Phone"))){
			// A phone entry is sent only when set, so a blank setting leaves the terminal's
			// current number in place.
			ret.add(getProgramCommand(tranz.getValue("Phone"), 100));
			ret.add(getProgramCommand("2", 129));
		}

		if(!MWUtils.isBlank(tranz.getValue("Phone2"))){
			ret.add(getProgramCommand(tranz.getValue("Phone2"), 101));
			ret.add(getProgramCommand("2", 130));
		}
		
		// Other program settings
		
		if(MWUtils.equals(tranz.getValue("BPS"), "0"))
			ret.add(getProgramCommand("0", 133));
		else if(MWUtils.equals(tranz.getValue("BPS"), "1"))
			ret.add(getProgramCommand("1", 133));

		// allow user to override messages
		{
			{
				String msgInvalidBadge = tranz.getValue("MsgInvalidBadge");		
				String msgInKeyPrompt = tranz.getValue("MsgInKeyPrompt");
				String msgOutKeyPrompt = tranz.getValue("MsgOutKeyPrompt");

				String msgSwipeOK = tranz.getValue("MsgSwipeOK");

				String msgInvalidKeyPressed = tranz.getValue("MsgInvalidKeyPressed");
				String msgSelectInOut = tranz.getValue("MsgSelectInOut");
				
				// Only unset (null) messages are skipped; an empty string is still sent and
				// overwrites the terminal's text.
				if(msgInvalidBadge != null)
					ret.add(getProgramCommand(msgInvalidBadge, 320));
				if(msgInKeyPrompt != null)
					ret.add(getProgramCommand(msgInKeyPrompt, 321));
				if(msgOutKeyPrompt != null)
					ret.add(getProgramCommand(msgOutKeyPrompt, 325));
				if(msgSwipeOK != null)
					ret.add(getProgramCommand(msgSwipeOK, 322));
				if(msgInvalidKeyPressed != null)
					ret.add(getProgramCommand(msgInvalidKeyPressed, 324));
				if(msgSelectInOut != null)
					ret.add(getProgramCommand(msgSelectInOut, 329));
			}
		}

		// Job codes to collect
		{
			// Collects a jump list for the enabled trees, closed by "*L423*K1". For example, trees
			// 1 and 3 give "*L424*L426*L423*K1".
			String memoryLocation422 = "";
			for(int i = 0; i < 3; i++){
				boolean bCollectCC = 
					MWUtils.parseBoolean(
						tranz.getValue("CollectCC" + (i + 1)), 
						false
					);
				if(bCollectCC){
					memoryLocation422 += "*L" + (424 + i);

					int CCTreeMinLength = 
						MWUtils.parseInt(
							tranz.getValue("CCTreeMinLength" + (i + 1)), 
							0
						);
					int CCTreeMaxLength = 
						MWUtils.parseInt(
							tranz.getValue("CCTreeMaxLength" + (i + 1)),
							15
						);
					int CCTreeInputType = 
						MWUtils.parseInt(
							tranz.getValue("CCTreeInputType" + (i + 1)), 
							2
						);
					
					String memoryLocationCCPrompt = "";
					// Prompt text for tree i+1 goes to 326+i, so tree 2 uses 327.
					int msgMemoryLocation = 326 + i;
					memoryLocationCCPrompt += "P" + msgMemoryLocation;

					// V3 terminals take the same four values in different numbered slots from
					// other versions.
					if("V3".equals(this.CODE_VERSION)){
						memoryLocationCCPrompt += "*N#4." + CCTreeMaxLength;
						memoryLocationCCPrompt += "*N#5." + CCTreeMinLength;
						memoryLocationCCPrompt += "*N#6." + CCTreeInputType;
						memoryLocationCCPrompt += "*N#3." + (i + 1);
					}else{
						memoryLocationCCPrompt += "*N#13." + CCTreeMaxLength;
						memoryLocationCCPrompt += "*N#14." + CCTreeMinLength;
						memoryLocationCCPrompt += "*N#15." + CCTreeInputType;
						memoryLocationCCPrompt += "*N#12." + (i + 1);
					}

					memoryLocationCCPrompt += "*L427";
					ret.add(getProgramCommand(memoryLocationCCPrompt, 424 + i));
					
					// MsgCollectCC<n> must be set whenever CollectCC<n> is on, because
					// getProgramCommand needs non-null text.
					String msgCollectCC = tranz.getValue("MsgCollectCC" + (i + 1));
					ret.add(getProgramCommand(msgCollectCC, msgMemoryLocation));
				}
			}
			memoryLocation422 += "*L423*K1";
		
			ret.add(getProgramCommand(memoryLocation422, 422));
		}
		
		// Amounts to collect
		{
			// Same pattern as the code trees, using slots 432 to 434 and messages 330 to 332. The
			// defaults are lengths 0 and 6 and type 4, and the numbering is the same for every
			// version.
			String memoryLocation436 = "";
			for(int i = 0; i < 3; i++){
				boolean bCollectAmount = 
					MWUtils.parseBoolean(
						tranz.getValue("CollectAmount" + (i + 1)), 
						false
					);
				if(bCollectAmount){
					memoryLocation436 += "*L" + (432 + i);

					int AmountTreeMinLength = 
						MWUtils.parseInt(
							tranz.getValue("AmountTreeMinLength" + (i + 1)),
							0
						);
					int AmountTreeMaxLength = 
						MWUtils.parseInt(
							tranz.getValue("AmountTreeMaxLength" + (i + 1)), 
							6
						);
					int AmountTreeInputType = 
						MWUtils.parseInt(
							tranz.getValue("AmountTreeInputType" + (i + 1)), 
							4
						);
					
					String memoryLocationAmountPrompt = "";
					int msgMemoryLocation = 330 + i;
					memoryLocationAmountPrompt += "P" + msgMemoryLocation;

					memoryLocationAmountPrompt += "*N#4." + AmountTreeMaxLength;
					memoryLocationAmountPrompt += "*N#5." + AmountTreeMinLength;
					memoryLocationAmountPrompt += "*N#6." + AmountTreeInputType;
					memoryLocationAmountPrompt += "*N#3." + (i + 1);

					memoryLocationAmountPrompt += "*L435";
					ret.add(getProgramCommand(memoryLocationAmountPrompt, 432 + i));
					
					String msgCollectAmount = tranz.getValue("MsgCollectAmount" + (i + 1));
					ret.add(getProgramCommand(msgCollectAmount, msgMemoryLocation));
				}
			}
			memoryLocation436 += "*L423*K1";
		
			ret.add(getProgramCommand(memoryLocation436, 436));
		}

		return ret;
	}
	
	/**
	 * Builds the whole queue for one call. If the device has no stored settings, the queue holds
	 * only the clear command. Otherwise the order is set-time, clear, dial times, the dialing
	 * program, then employee and program commands chosen by CODE_VERSION.
	 */
	protected void populateMessagesToSend (){
		allCommandsToServer = new ArrayList <String> ();
	
		// clear existing
		allCommandsToServer.add(getCmd_ClearTimeBatch());
	
		TranzDevInfo tranz = 
			hpMW.getTranzDevInfos().getTranzDevInfo(
				this.DEV_COMP_ID, 
				this.DEV_ID
			);
		if(tranz == null)
			return;
		
		String devTZName = tranz.getValue("TimeZone");
		if(devTZName == null)
			devTZName = "US/Eastern";

		debug("TimeZoneName=" + devTZName);
		TimeZone devTZ = TimeZone.getTimeZone(devTZName);
		debug("TimeZone=" + devTZ);
		
		// An unrecognised name maps to GMT, so a GMT result from a name not starting with "GMT"
		// falls back to the HEAD zone. For example, "Mars/Base" becomes DEV_TIME_ZONE.
		if(devTZ == null || ("GMT".equals(devTZ.getID()) && !devTZName.startsWith("GMT")))
			devTZ = TimeZone.getTimeZone(DEV_TIME_ZONE);
		
		debug("SetTime=" + getCmd_SetCurrentTime(devTZ));

		// Inserted at index 0, so the clock is set before the clear command runs.
		allCommandsToServer.add(0,getCmd_SetCurrentTime(devTZ));
			
		// set dialing times
		allCommandsToServer.addAll(getCmd_DialingTimesUpdate());

		// set dialing program
		
		allCommandsToServer.addAll(getCmd_DialingProgramUpdate());
		
		// V2 and V3 terminals get the employee list (or only a clear, when validation is off) plus
		// the program guarded by a code digest; other versions get only the employee list.
		if(
			"V2".equals(this.CODE_VERSION) || 
			"V3".equals(this.CODE_VERSION)
		){
			boolean bValidateEmployee =
				MWUtils.parseBoolean(
					tranz.getValue("ValidateEmployee"),
					true
				);
			
			if(bValidateEmployee){
				allCommandsToServer.addAll(getCmd_EmpsToAdd());
			}else{
				// add clear command
				allCommandsToServer.add(getCmd_ClearEmpsBatch());
			}

			List <String> allMsg = this.populateMessagesToSend_V2();
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < allMsg.size(); i++){
				sb.append(allMsg.get(i));
			}
			
			// The digest covers the concatenated program text; the uppercased value is compared
			// with the HEAD code digest, and only a mismatch queues the program and the new
			// digest.
			String newCodeDigest = MWUtils.digest(sb.toString());
			debug("Code Digest: " + newCodeDigest);
			newCodeDigest = newCodeDigest.toUpperCase();
			
			if(!newCodeDigest.equals(this.DEV_CODE_DIGEST)){
				allCommandsToServer.addAll(allMsg);

				// update code digest
				{
					StringBuffer cmd = new StringBuffer();

					cmd.append("B.4");
					cmd.append("G");
					cmd.append("R'").append(newCodeDigest).append("'");
					
					cmd.append("U126");
					
					allCommandsToServer.add(cmd.toString());
				}
			}
		}else{
			allCommandsToServer.addAll(getCmd_EmpsToAdd());
		}
	}
	
	protected String lastCommandToModem = "";
	
	/**
	 * Each DATA? request sends the next queued command. When the queue is empty the call is marked
	 * complete, EOT is sent and the call state is cleared; a queue of 3 therefore ends the call on
	 * the 4th request.
	 */
	protected void processDataMessage() throws IOException {
		
		if(allCommandsToServer == null)
			this.populateMessagesToSend();

		if(
			allCommandsToServer != null &&
			allCommandsToServer.size() != 0
		){
			// The command is kept so that a NAK can resend it.
			lastCommandToModem = allCommandsToServer.remove(0);
			this.writeTranzCMD(lastCommandToModem);
		}else{
			this.CALL_END_TIME = System.currentTimeMillis();
			this.CALL_COMPLETED = true;

			this.writeToModem(EOT);
			this.processDisconnect();
		}
	}
	
	/**
	 * After splitting on "|", field 1 is the device id, 2 the company, 3 the zone and 4 the
	 * employee digest; the version, code digest and phone in fields 5 to 7 are optional and blank
	 * when absent. With fewer than 5 fields it is logged and nothing changes, though the caller
	 * still sends ACK.
	 */
	protected void processHeadMessage(String msg){
		String[] s = MWUtils.splitString(msg, "|");
		if(s == null || s.length < 5){
			error("Invalid HEAD Message: " + msg);
			return;
		}
		DEV_ID = s[1];
		DEV_COMP_ID = s[2];
		DEV_TIME_ZONE = s[3];	//  EST
		DEV_EMP_DIGEST = s[4];
		if(s.length > 5)
			CODE_VERSION = s[5];
		else
			CODE_VERSION = "";
		
		if(s.length > 6)
			DEV_CODE_DIGEST = s[6];
		else
			DEV_CODE_DIGEST = "";

		if(s.length > 7)
			DEV_PHONE = s[7];
		else
			DEV_PHONE = "";

		Message m = new Message(this.hpMW, "TRANZ330_CONNECTED");
		m.addValue("TranzTZ", DEV_TIME_ZONE);
		m.addValue("TranzSerial", DEV_ID);
		m.addValue("TranzCompId", DEV_COMP_ID);
		m.addValue("CodeVersion", CODE_VERSION);
		m.addValue("TranzTimeConnected", "" + System.currentTimeMillis());
		
		this.hpMW.sendMessage(m);
		
		// Terminals that report no version are switched to 7E1; the others stay on the 8N1 set
		// when RING was answered. Errors here are ignored.
		if(MWUtils.isBlank(CODE_VERSION)){
			try{
				portToUse.setSerialPortParams(
					1200, 
					SerialPort.DATABITS_7,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_EVEN
				);
			}catch(Exception e){}
		}
	}

	protected void processDisconnect(){
		this.clearData();
	}
	
	/**
	 * Splits the third "|" field on "-". Five parts form a new punch: badge, in/out, type,
	 * valid-at-clock flag and time; any previous punch is sent first. Two parts form a tab for the
	 * held punch, so "55-C2" with CCTreeToUse2 "3" adds Code3=55 and "12-A1" adds Amount1=12. Any
	 * other shape is ignored.
	 */
	protected void processPunchMessage_V2 (String msg) {
		String punch = null;
		String[] s = MWUtils.splitString(msg, "|");
		if(s == null || s.length < 3)
			return;
	
		punch = s[2];
		
		// Check if punch message or a tab message
		s = MWUtils.splitString(punch, "-");
		if(s.length == 5){
			// punch message
			
			if(CURRENT_MESSAGE != null){
				hpMW.sendMessage(CURRENT_MESSAGE);
				CURRENT_MESSAGE = null;
				NUM_PUNCHES_PROCESSED++;
			}
			
			MWDeviceInfo devInfo = getDevInfo();
			
			if(CURRENT_MESSAGE == null)
				CURRENT_MESSAGE = new Message(this.hpMW, "DATA");
			
			CURRENT_MESSAGE.addValue("TZ", DEV_TIME_ZONE);
			CURRENT_MESSAGE.addValue("DevID", DEV_ID);
			
			CURRENT_MESSAGE.addValue("TranzCompId", DEV_COMP_ID);
			
			if(devInfo != null){
				CURRENT_MESSAGE.addValue("DevType", devInfo.getType() + "");
				CURRENT_MESSAGE.addValue("TerminalId", devInfo.getId() + "");
			}
			
			CURRENT_MESSAGE.addValue("TranzSerial", DEV_ID);
			CURRENT_MESSAGE.addValue("PunchTime", s[4]);
			CURRENT_MESSAGE.addValue("PunchType", s[2]);
			CURRENT_MESSAGE.addValue("InOutType", s[1]);
			CURRENT_MESSAGE.addValue("EmpValidAtClock", s[3]);
			CURRENT_MESSAGE.addValue("BadgeId", s[0]);
		}else if(s.length == 2 && CURRENT_MESSAGE != null){
			//tab message
			TranzDevInfo tranz = 
				hpMW.getTranzDevInfos().getTranzDevInfo(
					this.DEV_COMP_ID, 
					this.DEV_ID
				);

			if(tranz != null){
	            // Code tabs map to a configured tree number, while amount tabs use their own
	            // number as given.
	            if(s[1].startsWith("C")){
	            	String treeNum = 
		            	tranz.getValue(
		            		"CCTreeToUse" + 
		            		s[1].substring(1)
	            		);
	            	
	            	CURRENT_MESSAGE.addValue(
	            		"Code" + treeNum, 
	            		s[0]
	            	);
	            }else if(s[1].startsWith("A")){
	            	String amountNum = s[1].substring(1);
	            	
	            	CURRENT_MESSAGE.addValue(
	            		"Amount" + amountNum, 
	            		s[0]
	            	);
	            }
			}
		}
	}
	/**
	 * Older terminals send one dash-separated pair and the punch goes out at once. The second part
	 * is a type letter followed by the time, so "X123" gives PunchType X and PunchTime 123. The
	 * device info must be available here.
	 */
	protected void processPunchMessage(String msg){
		if(
			!"V2".equals(this.CODE_VERSION) &&
			!"V3".equals(this.CODE_VERSION)
		){
			String punch = null;
			String[] s = MWUtils.splitString(msg, "|");
			if(s == null || s.length < 3)
				return;
		
			punch = s[2];
			
			s = MWUtils.splitString(punch, "-");
			// Short or empty pairs are dropped without a reply beyond the caller's ACK.
			if(s == null || s.length < 2 || s[1].length() < 1)
				return;
			
			MWDeviceInfo devInfo = getDevInfo();
			
			Message m = new Message(this.hpMW, "DATA");
			m.addValue("TZ", DEV_TIME_ZONE);
			m.addValue("DevID", DEV_ID);
			
			m.addValue("TranzCompId", DEV_COMP_ID);
			m.addValue("DevType", devInfo.getType() + "");
			m.addValue("TerminalId", devInfo.getId() + "");
			m.addValue("PunchTime", s[1].substring(1));
			m.addValue("PunchType", s[1].substring(0, 1));
			m.addValue("BadgeId", s[0]);
			
			this.hpMW.sendMessage(m);
			
			NUM_PUNCHES_PROCESSED++;
		}else{
			processPunchMessage_V2(msg);
		}
	}
	
	protected void processMessage2(byte[] msgBytes){
		for(int i = 0; i < msgBytes.length; i++)
			if(msgBytes[i] == FS)
				msgBytes[i] = '|';
		
		String msg = new String(msgBytes);
		
		log("MSG: " + msg);
	}
	
	/**
	 * Consecutive NAKs in upload mode; reset by ACK and by clearData.
	 */
	int numNAK = 0;
	
	/**
	 * In upload mode the current line is resent up to five times, and the 6th NAK ends the call.
	 * Otherwise the last command is resent, or, if none has been sent, the NAK is handled like a
	 * DATA? request.
	 */
	protected void processNAK() throws IOException{
		if(this.CONNECTION_IS_UPLOAD_CODE){
			numNAK++;
			if(numNAK > 5){
				this.processDisconnect();
				return;
			}
	
			writeTranzText(this.CURRENT_COMMAND_TO_UPLOAD);
		}else{
			if(MWUtils.isBlank(this.lastCommandToModem))
				this.processDataMessage();
			else
				this.writeTranzCMD(this.lastCommandToModem);
		}
	}

	/**
	 * Only upload mode reacts. Each ACK sends the next queued line, and an empty queue ends the
	 * call with EOT. processUploadingOfCode also calls it to send the first line.
	 */
	protected void processACK() throws IOException{
		if(this.CONNECTION_IS_UPLOAD_CODE){
			NUM_UNKNOWN_DATA = 0;
			numNAK = 0;
			
			if(this.ALL_UPLOAD_CODE_COMMANDS.size() == 0){
				// tell it we are finished
				writeToModem(EOT);
				
				this.CALL_COMPLETED = true;
				this.CALL_END_TIME = System.currentTimeMillis();
				
				this.processDisconnect();
			}else{
				this.CURRENT_COMMAND_TO_UPLOAD = 
					this.ALL_UPLOAD_CODE_COMMANDS.remove(0);
				this.writeTranzText(this.CURRENT_COMMAND_TO_UPLOAD);
			}
		}
	}

	/**
	 * Goes from the HandPunchMW.class resource location up two directories into "resources". A
	 * class file at /x/lib/HandPunchMW.class gives /x/resources/Webapps.UDL.
	 */
	public File getUDL(){
        URL u = this.getClass().getClassLoader().getResource(
            "HandPunchMW.class"
        );
        File f = new File(u.getPath());
        File rootDir = new File(f.getParentFile().getParentFile(), "resources");

		return new File(rootDir, "Webapps.UDL");
	}

	/**
	 * Fills the upload queue for the caller's serial number and starts sending it. If the serial
	 * is duplicated or unknown, or the file is missing, the queue holds only a message line and
	 * "*S". Otherwise it holds a start message, the file lines, device settings and a finishing
	 * message.
	 */
	protected void processUploadingOfCode() throws IOException{
		if(this.CONNECTION_IS_UPLOAD_CODE){
			String line = "";
			
			ALL_UPLOAD_CODE_COMMANDS = new ArrayList <String> ();
			CURRENT_COMMAND_TO_UPLOAD = "";

			TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfoBySerialOnly(this.DEV_ID);
			// A failed lookup is split into duplicate versus unknown serial so the terminal shows
			// the matching message.
			if(tranz == null && hpMW.getTranzDevInfos().isTranzDevInfoBySerialDuplicateSerial(this.DEV_ID)){
				error("Duplicate Serial ID: " + this.DEV_ID);
				this.ALL_UPLOAD_CODE_COMMANDS.add("*MDUP SER CALL CS");
				this.ALL_UPLOAD_CODE_COMMANDS.add("*S");

				// start upload of file
				processACK();

				return;
			}else if(tranz == null){
				error("Serial ID Not FND: " + this.DEV_ID);
				this.ALL_UPLOAD_CODE_COMMANDS.add("*MSERIAL # NOT FND");
				this.ALL_UPLOAD_CODE_COMMANDS.add("*S");

				// start upload of file
				processACK();

				return;
			}

			// The company is taken from the stored settings, since the upload greeting does not
			// carry it.
			this.DEV_COMP_ID = tranz.getCompId() + "";

			File f = getUDL();
			if(f == null || !f.exists()){
				this.ALL_UPLOAD_CODE_COMMANDS.add("*MFILE NOT FOUND");
				this.ALL_UPLOAD_CODE_COMMANDS.add("*S");

				// start upload of file
				processACK();
				return;
			}

			this.ALL_UPLOAD_CODE_COMMANDS.add("*MDOWNLOADING..");

			BufferedReader in = new BufferedReader(
				new FileReader(f)
			);
			try{
				// Lines of 5 characters or fewer are skipped. Longer lines lose their first three
				// characters and their last character, and the first comma becomes FS:
				// "ABC100,XYZ!" gives "L100<FS>XYZ". Each kept line must have a comma after its
				// third character.
				while((line = in.readLine()) != null){
					if(line.length() > 5){
						// drop the first three and the last character
						line = line.substring(3, line.length() - 1);
					
						// replace comma with FS
						int indx = line.indexOf(',');
						line = line.substring(0, indx) + "" + (char)FS + line.substring(indx + 1);
					
						this.ALL_UPLOAD_CODE_COMMANDS.add("L" + line);
					}
				}
			}finally{
				in.close();
			}

			// move phone numbers down
			if(!MWUtils.isBlank(tranz.getValue("Phone")))
				this.ALL_UPLOAD_CODE_COMMANDS.add("L100" + (char)FS + tranz.getValue("Phone"));
			else
				this.ALL_UPLOAD_CODE_COMMANDS.add("L100" + (char)FS + "15555550123");

			// Each phone slot is always written, with a fixed number when the setting is blank.
			if(!MWUtils.isBlank(tranz.getValue("Phone2")))
				this.ALL_UPLOAD_CODE_COMMANDS.add("L101" + (char)FS + tranz.getValue("Phone2"));
			else
				this.ALL_UPLOAD_CODE_COMMANDS.add("L101" + (char)FS + "15555550123");

			// move compid down
			this.ALL_UPLOAD_CODE_COMMANDS.add("L104" + (char)FS + tranz.getCompId());
			
			// move serial down
			this.ALL_UPLOAD_CODE_COMMANDS.add("L120" + (char)FS + this.DEV_ID);
			
			// add BPS
			if(MWUtils.equals(tranz.getValue("BPS"), "0"))
				this.ALL_UPLOAD_CODE_COMMANDS.add("L133" + (char)FS + "0");
			else	
				this.ALL_UPLOAD_CODE_COMMANDS.add("L133" + (char)FS + "1");
			
			// send the GMT offset of the configured time zone
			String devTZName = tranz.getValue("TimeZone");
			if(devTZName == null)
				devTZName = "US/Eastern";
			TimeZone devTZ = TimeZone.getTimeZone(devTZName);
			
			Calendar c = Calendar.getInstance(devTZ);
			
			// Minutes east of GMT including current DST, as in getCmd_DialingTimesUpdate; here an
			// unknown zone name simply yields 0.
			int gmtOffset = 
				( 
					c.get(Calendar.DST_OFFSET) +
					c.get(Calendar.ZONE_OFFSET) 
				) / (1000 * 60);
			
			String offSetToSend = String.valueOf(gmtOffset);
			this.ALL_UPLOAD_CODE_COMMANDS.add("L121" + (char)FS + offSetToSend);

			// add dial times
			
			String dialfrom1 = tranz.getValue("DialTimeFrom1");
			String dialto1 = tranz.getValue("DialTimeTo1");
			
			if(
				!MWUtils.isBlank(dialfrom1) &&
				!MWUtils.isBlank(dialto1) &&
				dialfrom1.length() == 4 &&
				dialto1.length() == 4
			){
				this.ALL_UPLOAD_CODE_COMMANDS.add("L124" + (char)FS + dialfrom1);
				this.ALL_UPLOAD_CODE_COMMANDS.add("L125" + (char)FS + dialto1);
			}
			
			String dialfrom2 = tranz.getValue("DialTimeFrom2");
			String dialto2 = tranz.getValue("DialTimeTo2");
			
			// Window 2 reuses window 1's times when its own are missing or not four characters.
			if(
				!MWUtils.isBlank(dialfrom2) &&
				!MWUtils.isBlank(dialto2) &&
				dialfrom2.length() == 4 &&
				dialto2.length() == 4
			){
				this.ALL_UPLOAD_CODE_COMMANDS.add("L127" + (char)FS + dialfrom2);
				this.ALL_UPLOAD_CODE_COMMANDS.add("L128" + (char)FS + dialto2);
			}else
			
			if(
				!MWUtils.isBlank(dialfrom1) &&
				!MWUtils.isBlank(dialto1) &&
				dialfrom1.length() == 4 &&
				dialto1.length() == 4
			){
				this.ALL_UPLOAD_CODE_COMMANDS.add("L127" + (char)FS + dialfrom1);
				this.ALL_UPLOAD_CODE_COMMANDS.add("L128" + (char)FS + dialto1);
			}
			
			// "*S" is the final line, and processACK sends EOT once it has been acknowledged.
			this.ALL_UPLOAD_CODE_COMMANDS.add("*MDOWNLOAD DONE");
			this.ALL_UPLOAD_CODE_COMMANDS.add("*S");

			// start upload of file
			processACK();
		}
	}
	
	protected void processMessage(byte[] msgBytes) throws IOException{
	
		// strip high order bit if set and convert FS to '|'
		for(int i = 0; i < msgBytes.length; i++){
			// Masking removes the high bit that 380 frames may set, and FS becomes "|" so the
			// handlers can split on it.
			msgBytes[i] &= 0x7F;
			if(msgBytes[i] == FS)
				msgBytes[i] = '|';
		}

		String msg = new String(msgBytes);
		
		log("MSG: " + msg);

		// Any framed packet means the terminal answered, so the watchdog stops repeating ENQ.
		RE_ENQ_ALLOWED = false;
		log("Setting ENQ Not Allowed");

		// An upload greeting starts with "VFI" or has a '.' at index 2; the length test keeps
		// charAt(2) in range.
		if(msg.startsWith("VFI") || (msg.length() > 10 && msg.charAt(2) == '.')){
			CALL_TYPE = 2;
			
			String[] m = MWUtils.splitString(msg, ",|");
			if(m == null || m.length < 2)
				return;
			
			// Upload mode is set before the serial is parsed, so later ACK and NAK follow the
			// upload rules for the rest of the call.
			CONNECTION_IS_UPLOAD_CODE = true;
			
			// A 380 reports its serial in the sixth field, or a blank serial when that field is
			// missing. Otherwise the serial follows the first '.' of the first field, so
			// "AB.12345" gives "12345".
			if(MWUtils.equals(m[1], "TRANZ-380")){
			
				DEVICE_TYPE = TRANZ380;
				DEV_ID = (m.length > 5 ? m[5] : "");
			}else{
				
				DEV_ID = m[0].substring(m[0].indexOf(".") + 1);
				DEVICE_TYPE = TRANZ330;
			}
	
			processUploadingOfCode();
			
			NUM_UNKNOWN_DATA = 0;
		}else{
			// Header and punch packets are acknowledged after they are handled; a data request is
			// answered by the next command instead of an ACK.
			if(msg.startsWith("HEAD|")){
				processHeadMessage(msg);
				this.writeToModem(ACK);
				NUM_UNKNOWN_DATA = 0;
			}else if(msg.startsWith("PUNCH|")){
				this.processPunchMessage(msg);	
				this.writeToModem(ACK);
				NUM_UNKNOWN_DATA = 0;
			}else if("DATA?".equals(msg)){
				this.processDataMessage();
				NUM_UNKNOWN_DATA = 0;
			}else if(msg.startsWith("M") || msg.startsWith("L")){
				// for now ack all messages
				this.writeToModem(ACK);

				NUM_NAK_SENT = 0;
				NUM_UNKNOWN_DATA = 0;
			}else{
				// Unrecognised packets get NAK, and the 21st ends the call with EOT.
				NUM_NAK_SENT++;
				if(NUM_NAK_SENT > 20){
					this.writeToModem(EOT);
					this.processDisconnect();
				}else{
					this.writeToModem(NAK);
				}
			}
		}
	}
	
	/**
	 * XOR of every byte after stx through etx inclusive, so STX is excluded and ETX is included.
	 * Sending passes stx 0 and receiving passes the STX index.
	 */
	protected byte LRC(byte[] data, int stx, int etx){
		byte calcLRC = 0;
		for(int i = stx + 1; i <= etx; i++){
			calcLRC ^= data[i];
		}
		return calcLRC;
	}
	
	/**
	 * Updates a 16-bit CRC with one byte using shifts and XORs. Callers start from 0 and feed the
	 * bytes in order, and the mask keeps every result within 0 to 0xFFFF.
	 */
	protected static long CRC16m(int data, long crc){
		long tmp = 0;
		
		// Removes sign extension: (byte)0x83 arrives as -125 and becomes 131.
		data &= 0xFF;
		tmp = 0xFFFF & (((crc >> 8)) ^ data );
		tmp = 0xFFFF & ( (tmp >> 4) ^ tmp );
		tmp = 0xFFFF & ( (tmp >> 2 ) ^ tmp );
		tmp = 0xFFFF & ( ( tmp >> 1 ) ^ tmp );

		tmp = 0xFFFF & ( (tmp << 2 ) ^ tmp);
		tmp = 0xFFFF & ( (tmp << 15 ) ^ tmp);

		crc = 0xFFFF & (( crc << 8 ) ^ tmp);
		
		return crc;
	}
	
	protected boolean chkCRC(byte[] data, int stx, int etx){
		// The two received CRC bytes are read from DATA, not from data, so callers must pass DATA
		// and its indexes.
		byte readCRC1 = DATA[etx + 1];
		byte readCRC2 = DATA[etx + 2];
		int readCRC = MWUtils.MAKEINT(readCRC2, readCRC1);
		
		//create crc
		long crc = 0;
		for(int i = stx + 1; i <= etx; i++)
			crc = CRC16m(data[i], crc);
		
		return (readCRC == crc);
	}
	
	/**
	 * Copies only the bytes strictly between STX and ETX: stx 10 and etx 15 give 4 bytes, taken
	 * from indexes 11 to 14.
	 */
	protected void processMessage(int stx, int etx) throws IOException{
		int dataLen = etx - stx - 1;
		
		byte[] msg = new byte[dataLen];
		System.arraycopy(
			DATA,
			stx + 1,
			msg,
			0,
			dataLen
		);

		processMessage(msg);
	}

	/**
	 * Ignores counts of zero or less, such as the -1 read returns at end of stream. When new bytes
	 * would pass the end, the unparsed tail moves to the front; if even that does not fit, the
	 * tail is dropped.
	 */
	protected void appendData(byte[] buf, int len){
		if(len <= 0)
			return;
		if(len > DATA.length)
			len = DATA.length;
		// For example, with start 1048000, end 1048570 and len 10, 1048580 > 1048576, so the 570
		// pending bytes move to index 0 and end becomes 580.
		if(DATA_END + len > DATA.length){
			// move the unprocessed part to the front of the buffer
			int pending = DATA_END - DATA_START;
			if(pending < 0 || pending + len > DATA.length)
				pending = 0;
			System.arraycopy(DATA, DATA_END - pending, DATA, 0, pending);
			DATA_START = 0;
			DATA_END = pending;
		}
		System.arraycopy(
			buf,
			0,
			DATA,
			DATA_END,
			len
		);
		DATA_END += len;
	}
	
	/**
	 * Scans the unparsed bytes for STX, then ETX, then a check byte. A byte matching the LRC
	 * completes a one-byte frame; otherwise a second byte completes a CRC frame, which is handled
	 * or answered with NAK. Each completed frame advances DATA_START past itself, and an
	 * incomplete frame is left to be rescanned when more bytes arrive.
	 */
	protected void processMessage() throws IOException {
		int STX_CHAR 	= -1;
		int ETX_CHAR	= -1;
		int CRC1_CHAR	= -1;
		int CRC2_CHAR 	= -1;
		
		for(int i = DATA_START; i < DATA_END; i++){
			// STX and ETX are matched with the high bit ignored, which accepts the 380's marked
			// ETX.
			if(STX_CHAR == -1 && (DATA[i] == STX || (DATA[i] & 0x7F) == STX))
				STX_CHAR = i;
			else
				if(ETX_CHAR == -1 && (DATA[i] == ETX || (DATA[i] & 0x7F) == ETX))
					ETX_CHAR = i;
				else
					if(ETX_CHAR != -1 && CRC1_CHAR == -1) {
						CRC1_CHAR = i;
						
						byte readLRC = DATA[CRC1_CHAR];
						byte calcLRC = this.LRC(DATA, STX_CHAR, ETX_CHAR);
						// For 02 41 42 03 00, STX is at 0, ETX at 3, and 00 equals 0x41^0x42^0x03,
						// so "AB" is handled at once.
						if(readLRC == calcLRC){
							processMessage(STX_CHAR, ETX_CHAR);

							// reset for more data
							DATA_START = CRC1_CHAR + 1;
							CRC2_CHAR 	= -1;
							CRC1_CHAR	= -1;
							ETX_CHAR		= -1;
							STX_CHAR 	= -1;
						}
					}else if(ETX_CHAR != -1 && CRC1_CHAR != -1) {
						// Reached only when the first trailing byte did not match the LRC, so that
						// byte is treated as the first CRC byte.
						CRC2_CHAR = i;
						
						boolean bCRCOK = chkCRC(DATA, STX_CHAR, ETX_CHAR);
						
						if(bCRCOK)
							this.processMessage(STX_CHAR, ETX_CHAR);
						else
							this.writeToModem(NAK);

						// reset for more data
						DATA_START = CRC2_CHAR + 1;
						CRC2_CHAR 	= -1;
						CRC1_CHAR	= -1;
						ETX_CHAR		= -1;
						STX_CHAR 	= -1;
					}
		}
	}
	
	/**
	 * Read by the watchdog: lastEventAt for the 30 s timeout and lastENQAt for the 5 s ENQ repeat.
	 */
	protected long lastEventAt = -1;
	protected long lastENQAt = -1;
	
	public long getLastEventAt(){
		return this.lastEventAt;
	}
	
	/**
	 * Indexed directly by the event type code; index 0 is blank.
	 */
	public static String[] EVENT_LABEL = 
		new String[]{
			"",
			"DATA_AVAILABLE",
			"OUTPUT_BUFFER_EMPTY",
			"CTS",
			"DSR",
			"RI",
			"CD",
			"OE",
			"PE",
			"FE",
			"BI"
		};
	
	/**
	 * Runs under CHECK_LOCK and records the event time before anything else. Only DATA_AVAILABLE
	 * is acted on. Each chunk read is appended to DATA and then classified by its text as a modem
	 * reply, a single control byte, or packet data.
	 */
	public void serialEvent(SerialPortEvent event){
		synchronized(CHECK_LOCK){
			lastEventAt = System.currentTimeMillis();
	
			try {
				debug("ModemEvent: " + EVENT_LABEL[event.getEventType()]);
		
				switch(event.getEventType()) {
					case SerialPortEvent.DATA_AVAILABLE:
						NUM_UNKNOWN_DATA++;
						// More than 100 data events without a recognised packet ends the call and
						// asks hpMW to restart this device.
						if(NUM_UNKNOWN_DATA > 100){
							debug("NUM_UNKNOWN_DATA: {" + NUM_UNKNOWN_DATA + "}");
							this.writeToModem(EOT);
							this.processDisconnect();
							this.hpMW.restartDevice(this);
						
							return;
						}
					
						byte[] readBuffer = new byte[2048];
	
						// Reads until nothing is available, in chunks of up to 2048 bytes; each
						// chunk is classified separately.
						while(inputStream.available() > 0){
							int numBytes = inputStream.read(readBuffer);
							debug("DataFromModem_Read: {" + numBytes + "}");

							// Every chunk is appended, modem text included, so a control byte
							// answered below does not consume the rest of its chunk; those bytes
							// are scanned on the next in-call chunk.
							appendData(readBuffer, numBytes);
	
							String command = new String(readBuffer, 0, numBytes).trim();
						
							debug("DataFromModem: {" + 
								MWUtils.getHexString(readBuffer, numBytes) + 
								"|||" + 
								new String(readBuffer, 0, numBytes) + "}");

							// The line is set to 8N1 before answering; HEAD may switch it back to
							// 7E1 for versionless terminals.
							if("RING".equals(command)){
								try{
									portToUse.setSerialPortParams(
										1200, 
										SerialPort.DATABITS_8,
										SerialPort.STOPBITS_1,
										SerialPort.PARITY_NONE
									);
								}catch(Exception e){
								
								}
							
								writeToModem("ATA\r");
							}else if(readBuffer[0] == ACK){
								this.processACK();
							}else if(readBuffer[0] == NAK){
								this.processNAK();
							}else if(readBuffer[0] == EOT){
								this.processDisconnect();
							}else if(command.startsWith("CONNECT")){
								// clearData runs first, which may report the previous call. The
								// flags are then set so that the next clearData reports this call,
								// and ENQ prompts the terminal.
								outputStream.flush();
								this.clearData();
								IN_CALL = true;
								PROCESS_DISCONNECT = true;
								CALL_START_TIME = System.currentTimeMillis();
							
								outputStream.flush();
								writeToModem(ENQ);
							
								lastENQAt = System.currentTimeMillis();
								RE_ENQ_ALLOWED = true;
							
								this.lastEventAt = System.currentTimeMillis();
								this.getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
							}else if(command.startsWith("NO CARRIER")){
								// The call is reset and the modem is reset with the same strings
								// initPort uses.
								IN_CALL = false;
								clearData();
							
								// re-init modem just to be safe
								writeToModem("ATZ\r");
								if(
									!MWUtils.isBlank(
										this.getDevInfo().getValue(
											"TRANZ330_MODEM_INIT", 
											""
										)
									)
								)
									writeToModem(
										this.getDevInfo().getValue(
											"TRANZ330_MODEM_INIT", 
											""
										) + "\r"
									);
								if(
									!MWUtils.isBlank(
										this.getDevInfo().getValue(
											"TRANZ330_MODEM_INIT_2", 
											""
										)
									)
								)
									writeToModem(
										this.getDevInfo().getValue(
											"TRANZ330_MODEM_INIT_2", 
											"ATL0M0"
										) + "\r"
									);
							}else if(command.indexOf("OK") != -1){
								// Both timers are reset, so the watchdog neither times out nor
								// repeats ENQ until new activity.
								lastEventAt = -1;
								lastENQAt = -1;
							
								RE_ENQ_ALLOWED = false;
							}else if(IN_CALL){
								// Only during a call are bytes parsed as packets.
								this.processMessage();
							}else{
								// Outside a call other data gets no reply; it stays in DATA until
								// clearData resets the buffer.
								this.outputStream.flush();
							}
						}

						break;
				}
			}catch(IOException e){
				error("Internal I/O exception", e);
			}catch(Exception e){
				error("Internal exception", e);
			}
		}
	}

	/**
	 * All four logging methods name the device through getDevInfo, so they need init to have run.
	 */
	public void debug(String msg){
		if(this.hpMW.isDebug())
			log(msg);
	}

	public void log(String msg){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("Tranz330-" + devInfo.getName(), msg);
	}

	public void error(String msg){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Tranz330-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e){
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Tranz330-" + devInfo.getName(), msg, e);
	}
	
	/**
	 * Cleared by stopRunning and read through isRunning.
	 */
	protected boolean bRunning = true;
	public boolean isRunning(){
		return bRunning;
	}
	/**
	 * stopRunning notifies one thread waiting on LOCK.
	 */
	protected Object LOCK = new Object();
	/**
	 * The watchdog is stopped before the port closes, so it cannot reopen the port afterwards. The
	 * download thread is stopped last.
	 */
	@Override
	public void stopRunning(){
		log("Stopping Service");
		bRunning = false;

		if(myCheckThread != null){
			myCheckThread.stopRunning();
			myCheckThread.interrupt();
		}
		
		// close serial port
		closePort();
		
		if(this.downEmpThread != null){
			this.downEmpThread.stopRunning();
			this.downEmpThread.interrupt();
		}
		
		synchronized(LOCK){
			LOCK.notify();
		}
	}
	
	/**
	 * Builds a 380 upload frame for a fixed text with the same steps as writeTranzText, without
	 * sending or printing it.
	 */
	public static void main(String[] args) throws Exception{
		String text = "MSERIAL # NOT FND";
		byte[] data = new byte[1 + text.length() + 3];
		
		data[0] = STX;
		System.arraycopy(
			text.getBytes(),
			0,
			data,
			1,
			text.length()
		);
		data[1 + text.length()] = (byte)(ETX | 0x80);
		long crc = 0;
		for(int i = 1; i <= 1 + text.length(); i++)
			crc = CRC16m(data[i], crc);
		
		int crc2 = (int)crc;
		data[1 + text.length() + 1] = (byte)((crc2 >> 8) & 0xFF);
		data[1 + text.length() + 2] = (byte)(crc2 & 0xFF);

	}
}
