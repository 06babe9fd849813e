/*
 * Drives a badge reader on a serial port. init stores the device settings and starts a background
 * thread whose run loop calls connect about once a second, so the port is reopened after any drop.
 * The inner MyPortReader owns the streams and the connection state, and the port calls its
 * serialEvent when bytes arrive. Each finished line is looked up as an account, answered with
 * reader commands and an on-screen dialog, and forwarded to HandPunchMW as a DATA message.
 * stopRunning closes the port and interrupts the thread, while sendMessage connects and
 * disconnects around an outbound request.
 */
package zeyt.mw.terms.opticon;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.StatusConsumer;

public class GenericSerial implements Runnable, MWDevice {
	//Flow:
	//init(_devInfo)
	//	connect()
	
	protected Thread myThread;
	/**
	 * Settings passed to init. getDevInfo prefers the copy HandPunchMW currently holds for the
	 * same id and falls back to this one when that lookup returns null.
	 */
	protected MWDeviceInfo cached_devInfo;
	
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if(_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected GUI_GenericSerial_Confirm guiConf = null;
	/**
	 * Set from the device's USE_BADGE value. It decides which account lookup findAccount uses and
	 * whether a punch is sent as BadgeId or EmployeeId.
	 */
	protected boolean bUseBadgeInsteadOfEmployeeId = false;
	protected String myTZ = "ZZZ";
	
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		guiConf = new GUI_GenericSerial_Confirm(_hpMW.getGUI());
		// These fields must be assigned before debug is called, because debug and log read hpMW
		// and mwLog and call getDevInfo, which uses cached_devInfo.
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		debug("Starting Device");
		myTZ = _devInfo.getTimeZone();
		TimeZone tz = TimeZone.getTimeZone(myTZ);
		if(tz == null) {
			error("Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		
		bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("USE_BADGE", false);
		
		// The reader must exist before the thread starts, since run immediately calls connect,
		// which goes through myPort.
		myPort = new MyPortReader();
		
		myThread = new Thread(this);
		myThread.setName("HandPunchConnection: " + _devInfo.getId());
		myThread.start();
		return true;
	}
	
	public boolean connect() {
		// isConnected writes a probe byte, and a failed write closes the port. The second check
		// below therefore reflects the state after any reconnect attempt.
		if(!myPort.isConnected()) {
			myPort.connect();
		}

		if(!myPort.isConnected()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Repeats the lookup that getDevInfo already does, so the result is the same record keyed by
	 * the device id.
	 */
	public MWDeviceInfo getDevInfoForAccounts() {
		MWDeviceInfo devInfo = getDevInfo();
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
		if(_devInfo == null) {
			_devInfo = devInfo;
		}
		return _devInfo;
	}
	
	protected boolean bRunning = true;
	protected boolean bExternalMessage = false;
	
	public boolean isRunning() {
		return bRunning;
	}
	
	public void stopRunning() {
		debug("Stopping Device");
		
		myPort.disconnect();
		
		bRunning = false;
		if(myThread != null) {
			myThread.interrupt();
		}
		guiConf.myThread.interrupt();
	}
	
	public Account findAccount(String idToUse) {
		// The stripped id is used only for the lookup. The caller's string is unchanged, so
		// processRead still sends the raw text in its message.
		idToUse = MWUtils.removePrecedingZeros(idToUse);
		if(bUseBadgeInsteadOfEmployeeId) {
			return hpMW.getAccounts().findAccountByBadgeId(idToUse);
		}
		return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
	}
	
	public void debug(String msg) {
		if(hpMW.isDebug()) {
			log(msg);
		}
	}
	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("GenSerial-" + devInfo.getName(), msg);
	}
	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("GenSerial-" + devInfo.getName(), msg);
	}
	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("GenSerial-" + devInfo.getName(), msg, e);
	}
	
	/**
	 * Opens the port if needed, handles the request, then closes the port. The run loop reopens it
	 * on its next pass, about a second later.
	 */
	public Object sendMessage(String messageType, String data) {
		if(!connect()) {
			error("Could not connect to serial and process: " + messageType);
			return null;
		}
		Object ret = _sendMessage(messageType, data);
		myPort.disconnect();
		return ret;
	}
	
	private Object _sendMessage(String messageType, String data) {
		// Marks that an outbound request is in progress. The finally block clears the flag even
		// when the inner code throws.
		bExternalMessage = true;
		try {
			Object valueToReturn = null;
			log("Sending Message: " + messageType);
			try {
				if("BEEP".equals(messageType)) {}
				log("Message SENT: " + messageType);
			}
			catch(Exception e) {
				error("Could not send message: " + messageType, e);
			}
			return valueToReturn;
		}
		finally {
			bExternalMessage = false;
		}
	}
	
	public void run() {
		// keep the port connected until the device is stopped
		while(isRunning() && !myThread.isInterrupted()) {
			connect();
			try {
				Thread.sleep(1000);
			}
			catch(Exception e) {}
		}
		try {
			myPort.disconnect();
		}
		catch(Exception e) {}
	}
	
	public class MyPortReader implements SerialPortEventListener {
		/**
		 * Holds the characters of the current line between serial events, so a line split across
		 * several DATA_AVAILABLE events is joined.
		 */
		StringBuffer inputBuffer = new StringBuffer();
		public void serialEvent(SerialPortEvent e) {
			switch (e.getEventType()) {
				case SerialPortEvent.DATA_AVAILABLE:
					// we get here if data has been received
					int newData = 0;
					while (newData != -1) {
						try {
							newData = in.read();
							if (newData == -1) {
								break;
							}
							
							char c = (char)newData;
							// Either CR or LF ends a line, and lines under two characters are
							// dropped. For example, bytes 0012 CR LF give one processRead("0012"),
							// and then an empty string that is skipped.
							if(c == '\r' || c == '\n') {
								String msg = new String(inputBuffer);
								if(msg.length() >= 2) {
									processRead(msg);
								}
								inputBuffer.setLength(0);
							}
							else {
								inputBuffer.append((char)newData);
							}
						}
						catch (IOException ex) {
							error("Could Not Read Serial", ex);
							return;
						}
					}
				break;
			}
		}
		
		public void processRead(String msg) {
			// Reader feedback and the dialog come first. The DATA message below is sent whether or
			// not an account matched.
			Account account = findAccount(msg);
			
			if(account == null) {
				doERRORBeep();
				showMessage(msg, null);
			}
			else {
				doOKBeep();
				showMessage(msg, account);
				doGreenLed();
			}
			
			debug("Badge: " + msg);
			MWDeviceInfo devInfo = getDevInfo();
			Message m = new Message(hpMW, "DATA");
			m.addValue("TZ", myTZ);
			m.addValue("DevType", devInfo.getType() + "");
			m.addValue("TerminalId", devInfo.getId() + "");
			// PunchTime is the local clock in epoch milliseconds at processing time; the device
			// time zone travels separately in TZ.
			m.addValue("PunchTime", System.currentTimeMillis()+"");
			
			if(bUseBadgeInsteadOfEmployeeId) { 
				m.addValue("BadgeId", msg);
			}
			else{
				m.addValue("EmployeeId", msg);
			}
			hpMW.sendMessage(m);
		}
		
		public void showMessage(String readId, Account account) {
			Dimension dialogSize = guiConf.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the dialog on the screen: a 400x200 dialog on a 1920x1080 screen is placed
			// at (760, 440).
			guiConf.setLocation(screenSize.width / 2 - dialogSize.width / 2, screenSize.height / 2 - dialogSize.height / 2);
			
			guiConf.showMessage(readId, account);
		}
		
		protected void writeCmd(String cmd) {
			try {
				
				// Each command is framed as ESC, the command text, then CR, followed by a 10 ms
				// pause before the next write. Failures are logged and not rethrown.
				out.write(27);
				out.write(cmd.getBytes());
				out.write(13);
				//Make it sleep
	   		try {
					Thread.sleep(10);
		   	}
		   	catch(Exception e) {}
				
			}
			catch (Exception e) {
				error("", e);
			}
		}
		
		/**
		 * Each of the three feedback helpers sends a fixed sequence of three commands through
		 * writeCmd, so a failed write only logs and processRead continues.
		 */
		protected void doOKBeep() {
			writeCmd("W8");
			writeCmd("B");
			writeCmd("W0");
		}
		
		protected void doERRORBeep() {
			writeCmd("W8");
			writeCmd("E");
			writeCmd("W0");
		}
		
		protected void doGreenLed() {
			writeCmd("T5");
			writeCmd("L");
			writeCmd("T4");
		}
		
		
		protected InputStream in = null;
	  protected OutputStream out = null;
	  protected SerialPort portToUse;
	  
	  protected int CALL_STATE_NONE = 0;
	  protected int CALL_STATE_CONNECTED = 1;
	  protected int CALL_STATE_CONNECTING = 2;
	  
	  /**
	   * Moves from NONE to CONNECTING to CONNECTED in connect, and back to NONE in disconnect.
	   * Only CONNECTED counts as connected.
	   */
	  protected int callState = CALL_STATE_NONE;
	  public boolean isConnected() {
	  	if(callState == CALL_STATE_CONNECTED) {
	  		try {
	  			// Writes a line feed as a liveness probe. If the write throws, the port is closed
	  			// so that the next connect reopens it.
	  			out.write(10);
	  		}
	  		catch(Exception e) {
	  			disconnect();
	  			return false;
	  		}
	  		return true;
	  	}
	  	return false;
	  }
	  
	  protected void setStatus(StatusConsumer sc, String s) {
	  	if(sc != null) {
	  		sc.setStatus(s);
			}
		}
		
		/**
		 * Synchronized so the run loop and sendMessage cannot open the port at the same time.
		 * Returns at once when already CONNECTED.
		 */
		public synchronized boolean connect() {
			if(callState == CALL_STATE_CONNECTED) {
				return true;
			}
			MWDeviceInfo devInfo = getDevInfo();
			
			callState = CALL_STATE_CONNECTING;
			
		  try {
		  	debug("-----------------All Ports BEGIN----------------");
		  	// Logs the name of every port the comm library reports; the output appears only when
		  	// debug is on.
		  	Enumeration enm = CommPortIdentifier.getPortIdentifiers();
				while(enm.hasMoreElements()) {
					CommPortIdentifier cpi = (CommPortIdentifier)enm.nextElement();
					debug("PORT: " + cpi.getName());
				}
				debug("-----------------All Ports END------------------");
		  	
		  	CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(devInfo.getValue("COM", ""));
		  	// Opens the port named by the device's COM value under the owner name PunchMW, waiting
		  	// up to 5000 ms for another owner to release it.
		  	portToUse = (SerialPort)portId.open("PunchMW", 5000);
		  	
		  	in = portToUse.getInputStream();
		  	out = portToUse.getOutputStream();
		  	
		  	portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		  	// Line settings are 8 data bits, 1 stop bit, no parity and no flow control, at the
		  	// device's BAUD value or 9600 by default.
		  	portToUse.setSerialPortParams(devInfo.getValue("BAUD", 9600),
      	SerialPort.DATABITS_8,
      	SerialPort.STOPBITS_1,
      	SerialPort.PARITY_NONE);
      
      // Registering this object routes incoming bytes to serialEvent.
      portToUse.addEventListener(this);
      portToUse.notifyOnDataAvailable(true);
      portToUse.enableReceiveTimeout(1000);
      
      callState = CALL_STATE_CONNECTED;
      return true;
		  }
		  catch(TooManyListenersException e) {
				error("Too Many Listeners: " + devInfo.getValue("COM", ""));
			}
			catch(NoSuchPortException e) {
				error("Invalid Port: " + devInfo.getValue("COM", ""));
			}
			catch(PortInUseException e) {
				error("Port In Use: " + devInfo.getValue("COM", ""));
			}
			catch(UnsupportedCommOperationException e) {
				error("Unsupported Comm Operation");
			}
		  catch(IOException e) {
		  	error("IO Problem", e);
		  }
		  finally {
		  	// Any failure leaves callState short of CONNECTED, including unchecked exceptions not
		  	// caught above. The partly opened port and streams are then closed.
		  	if(callState != CALL_STATE_CONNECTED) {
		  		disconnect();
		  	}
		  }
		  return false;
		}
		
		public boolean disconnect() {
  		debug("Closing Port");
  		// Each close has its own try, so one failure does not stop the others. callState returns
  		// to NONE only when a port was open, and the method always reports true.
  		if(portToUse != null) {
  			debug("Closing IO");
  			try { 
  				in.close();
  			}
  			catch(Exception e) { 
  				debug("Closing IN: " + e.getMessage());
  			}
	  		in=null;
	  		
	  		try { 
	  			out.close();
	  		}
	  		catch(Exception e) { 
	  			debug("Closing OUT: " + e.getMessage());
	  		}
	  		out=null;
	  		
	  		try {
	    		portToUse.close();
	    	}
	    	catch(Exception e){
	    		debug("Closing Port: " + e.getMessage());
	    	}
	    	portToUse=null;
	    	callState = CALL_STATE_NONE;
    	}
    	debug("Closing Port Done");
    	return true;
  	}
	};
	protected MyPortReader myPort;
}
