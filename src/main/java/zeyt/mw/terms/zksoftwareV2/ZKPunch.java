/*
 * Talks to a time-clock device over UDP: each request is a datagram with an eight-byte header
 * (command, checksum, session, reply id) and an optional payload, sent from the fixed localPort
 * through a socket connected to ip:remotePort. A ReaderThread owns that socket, receives every
 * reply, checks its checksum and queues it. Callers then pull the reply whose id matches the one
 * their send returned, waiting at most DEFAULT_DELAY milliseconds. Sending reconnects lazily when
 * no reader is running, and the CMD_CONNECT acknowledgement sets the session id stamped on later
 * requests. Bulk reads follow a prepare, data chunks, closing acknowledgement sequence, and the
 * request methods are synchronized on the instance so exchanges do not interleave.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

public class ZKPunch {
	/**
	 * Device address, resolved with InetAddress.getByName on each connect.
	 */
	protected String ip;
	protected int remotePort;
	/**
	 * Port the socket binds to; connect closes the old reader first because a second socket cannot
	 * bind this port while the first one is open.
	 */
	protected int localPort;
	protected ReaderThread myReaderThread;
	/**
	 * Milliseconds each request waits for its reply through getReply.
	 */
	protected int DEFAULT_DELAY = 2000;
	protected HandPunchMW hpMW;
	public ZKPunch(HandPunchMW hp,String ip,int remotePort,int localPort){
		this.ip = ip;
		this.remotePort = remotePort;
		this.localPort = localPort;
		this.hpMW = hp;
	}

	
	
	protected final static int CMD_USER_WRQ = 8;
	protected final static int CMD_USERTEMP_WRQ = 10;
	protected final static int CMD_USERTEMP_RRQ = 9;
	protected final static int CMD_APPEND_USER = 16;
	protected final static int CMD_APPEND_USERTEMP = 17;
	protected final static int CMD_DELETE_USER = 18;
	protected final static int CMD_DELETE_USERTEMP = 19;
	protected final static int CMD_CLEAR_ADMIN = 20;
	protected final static int CMD_CLEAR_OPLOG = 33;


	protected final static int CMD_CONNECT = 1000;
	protected final static int CMD_GET_VERSION = 1100;
	protected final static int CMD_OPTIONS_RRQ = 11;
	protected final static int CMD_OPTIONS_WRQ = 12;
	protected final static int CMD_SMS_RRQ = 71;
	protected final static int CMD_ENABLEDEVICE = 1002;
	protected final static int CMD_DISABLEDEVICE = 1003;
	protected final static int CMD_RESTART = 1004;
	protected final static int CMD_POWEROFF = 1005;
	protected final static int CMD_CLEAR_LCD = 67;
	protected final static int CMD_GET_TIME = 201;
	protected final static int CMD_SET_TIME = 202;
	protected final static int CMD_GET_FREE_SIZES = 50;
	protected final static int CMD_PREPARE_DATA = 1500;
	protected final static int CMD_DATA = 1501;
	protected final static int CMD_FREE_DATA = 1502;
	protected final static int CMD_QUERY_DATA = 1503;
	protected final static int CMD_READ_DATA = 1504;
	protected final static int CMD_CLEAR_DATA = 14;
	protected final static int CMD_CLEAR_ATTLOG = 15;

	protected final static int CMD_ACK_OK = 2000;
	protected final static int CMD_ACK_ERROR = 2001;
	protected final static int CMD_ACK_DATA = 2002;
	protected final static int CMD_ACK_RETRY = 2003;
	protected final static int CMD_ACK_REPEAT = 2004;
	protected final static int CMD_ACK_UNAUTH = 2005;
	protected final static int CMD_ACK_UNKNOWN = 0xffff;
	protected final static int CMD_ACK_ERROR_INIT = 0xfffc;
	protected final static int CMD_ACK_ERROR_DATA = 0xfffb;

	protected final static int CMD_REFRESHDATA = 1013;
	protected final static int CMD_REFRESHOPTION = 1014;
	protected final static int CMD_CANCELCAPTURE = 0x3e;
	/**
	 * Names commands for log text only; codes without a case come back as "CMD_" plus the number,
	 * e.g. 1503 gives "CMD_1503".
	 */
	protected String getCommand(int c){
		switch (c){
			case CMD_CONNECT : return "CMD_CONNECT";
			case CMD_ACK_OK : return "CMD_ACK_OK";
			case CMD_ACK_ERROR : return "CMD_ACK_ERROR";
			case CMD_ACK_DATA : return "CMD_ACK_DATA";
			case CMD_ACK_RETRY : return "CMD_ACK_RETRY";
			case CMD_ACK_REPEAT : return "CMD_ACK_REPEAT";
			case CMD_ACK_UNAUTH : return "CMD_ACK_UNAUTH";
			case CMD_ACK_UNKNOWN : return "CMD_ACK_UNKNOWN";
			case CMD_ACK_ERROR_INIT : return "CMD_ACK_ERROR_INIT";
			case CMD_ACK_ERROR_DATA : return "CMD_ACK_ERROR_DATA";
			case CMD_GET_VERSION : return "CMD_GET_VERSION";
			case CMD_DATA : return "CMD_DATA";
			default : return "CMD_"+c;
		}
	}
	
	public void log(String msg){
		hpMW.getLog().log("ZKPunch: ("+localPort+", "+remotePort+")", msg);
	}
	public void debug(String msg){
		// Only emits when the middleware reports debug mode.
		if (hpMW.isDebug())
			log(msg);
	}
	/**
	 * One received datagram split into header fields and payload; checkSum is the value as
	 * received, and dataLength equals packetData.length.
	 */
	protected class MyInfoPacket {
		protected int replyCommand;
		protected int packetSession;
		protected int replyId;
		protected int checkSum;
		protected int dataLength;
		protected byte[] packetData;

		
		public MyInfoPacket(int replyCommand, int packetSession, int checkSum, int replyId, int dataLength, byte[] packetData) {
			this.replyCommand = replyCommand;
			this.packetSession = packetSession;
			this.replyId = replyId;
			this.dataLength = dataLength;
			this.packetData = packetData;
			this.checkSum = checkSum;
		}
		public String toString(){
			return "Packet Delivered: "+getCommand(replyCommand)+", "+packetSession+", "+checkSum+", "+replyId+", "+MWUtils.getHexString(packetData);
		}
	}
	
	protected class ReaderThread extends Thread {
		/**
		 * Connected UDP socket owned by this thread; disconnect closes it.
		 */
		protected DatagramSocket socketToDevice = null;
		
		public ReaderThread(DatagramSocket s){
			socketToDevice = s;
		}

		/**
		 * Session id written at offset 4 of every request; 0 until the first CMD_ACK_OK after a
		 * CMD_CONNECT is received.
		 */
		protected int sessionId = 0;
		/**
		 * Counter written at offset 6 and incremented on each send, so every request carries a
		 * fresh id to match its reply against.
		 */
		protected int replyId = 0;
		/**
		 * Builds the datagram in a fresh zeroed array, so the checksum field at offset 2 is zero
		 * when addCheckSum runs, as the receiver expects. Returns the id the reply must carry,
		 * masked to 16 bits, or -1 if sending failed.
		 */
		synchronized int sendMessage(int command, byte[] dataToSend){
			int len = dataToSend.length + 8;
			byte[] data = new byte[len];
			if (dataToSend.length > 0)
				System.arraycopy(dataToSend, 0, data, 8, dataToSend.length);
			// A new connect drops the old session so packetDelivered adopts the one from the
			// acknowledgement that follows.
			if (command == CMD_CONNECT){
				sessionId = 0;
			}
			// Captured before the increment so the caller waits for this request's own id.
			int replyIdToReturn = replyId & 0xFFFF;
			setBytes(data,0,command);
			setBytes(data,4,sessionId);
			setBytes(data,6,replyId);
			replyId++;
			addCheckSum(data);
			try {
		    	    DatagramPacket packet = new DatagramPacket(data, len);
		    	    socketToDevice.send(packet);
				return replyIdToReturn;
			} catch (SocketException e) {
				hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Disconnecting...", e);
				disconnect();
				return -1;
			} catch (Exception e) {
				hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","", e);
				return -1;
			}
		}
		/**
		 * Runs on the reader thread. While no session is set, the first CMD_ACK_OK sets it; that
		 * packet is still queued, so connect's getReply finds it by polling even though no notify
		 * is sent for it.
		 */
		protected void packetDelivered(MyInfoPacket mp){
			if (mp.replyCommand == CMD_ACK_OK && sessionId == 0){
				sessionId = mp.packetSession;
				myPackets.add(mp);
			}else{
				myPackets.add(mp);
				// Caps the queue at 1000 entries by dropping the oldest, so replies nobody
				// collects cannot grow it without limit.
				if (myPackets.size() > 1000){
					hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Too Many Packets: Removing First");
					myPackets.remove(0);
				}
				// Wakes getReply callers waiting on LOCK.
				synchronized(LOCK){
					LOCK.notifyAll();
				}
			}
		}
		/**
		 * Pops packets from the head of the queue; one whose id differs is discarded, not put
		 * back, so each call consumes everything queued ahead of its reply. On an empty queue
		 * remove throws, and the catch waits up to 20 ms for a notify before polling again.
		 * Returns null once timeOut ms have passed or after 10000 passes.
		 */
		public MyInfoPacket getReply(int replyId,long timeOut){
			long startedToWait = System.currentTimeMillis();
			for (int realityCheck = 0; realityCheck < 10000; realityCheck++){
				try {
					MyInfoPacket myPacket = myPackets.remove(0);
					if (myPacket.replyId == replyId)
						return myPacket;
				} catch (Exception e) {
					try {
						synchronized(LOCK){
							LOCK.wait(20);
						}
					} catch (Exception e1) {}
				}
				if (System.currentTimeMillis() - startedToWait > timeOut){
					return null;
				}
			}
			return null;
		}
		/**
		 * Filled by the reader thread and drained by callers of getReply; the synchronized wrapper
		 * serialises the single add and remove calls made from both threads.
		 */
		protected List<MyInfoPacket> myPackets = Collections.synchronizedList(new LinkedList());
		/**
		 * Used only for wait and notifyAll between packetDelivered and getReply.
		 */
		protected Object LOCK = new Object();
		/**
		 * Loops until disconnect or interrupt; the 5000 ms socket timeout set in connect makes
		 * receive return periodically so bRunning is rechecked.
		 */
		public void run(){
			while (bRunning && !isInterrupted()){
				try {
					byte[] data = new byte[4096];
		    	    DatagramPacket packet = new DatagramPacket(data, data.length);
		    	    socketToDevice.receive(packet);
		    	    // Anything shorter than the 8-byte header is ignored.
		    	    if (packet.getLength() >= 8){
		    	    	int packetCommand = getInt(packet.getData(),0);
		    	    	int packetSession = getInt(packet.getData(),4);
		    	    	int packetReplyId = getInt(packet.getData(),6);
		    	    	// Header fields are read before the checksum bytes are cleared below.
		    	    	int packetCheckSum = getInt(packet.getData(),2);
		    	    	// Recomputes the checksum the way the sender did, with offsets 2 and 3
		    	    	// zeroed; the sum runs over the whole 4096-byte buffer, whose unused bytes
		    	    	// are zero because the buffer is new for each datagram.
		    	    	packet.getData()[2] = 0;
		    	    	packet.getData()[3] = 0;
		    	    	addCheckSum(packet.getData());
		    	    	int newCheckSum = getInt(packet.getData(),2);
		    	    	if (packetCheckSum != newCheckSum){
		    	    		hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Bad Checksum: "+packetCheckSum+", "+MWUtils.getHexString(packet.getData()));
		    	    		continue;
		    	    	}
		    	    	// Payload is everything after the header; header-only replies get an empty
		    	    	// array.
		    	    	int dataLength = packet.getLength() - 8;
		    	    	byte[] packetData = new byte[0];
		    	    	if (dataLength > 0){
		    	    		packetData = new byte[dataLength];
		    	    		System.arraycopy(data, 8, packetData, 0, dataLength);
		    	    	}
		    	    	packetDelivered(new MyInfoPacket(packetCommand,packetSession,packetCheckSum,packetReplyId,dataLength,packetData));
		    	    }
				} catch (SocketTimeoutException e) { //Drop
				}catch (Exception e) {
					hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","", e);
				}
			}
		}
		/**
		 * Cleared by disconnect; the outer sendMessage checks it to decide whether to reconnect.
		 */
		protected boolean bRunning = true;
		/**
		 * Closing the socket makes a blocked receive fail, so run exits on its next check of
		 * bRunning.
		 */
		public void disconnect(){
			bRunning = false;
			if (socketToDevice != null){
				try{
					socketToDevice.close();
				}catch(Exception e){
				}
			}
		}
	}
	// One's-complement 16-bit checksum over the packet, stored at offset 2
	public static void addCheckSum(byte[] data){
		// Adds the buffer as 16-bit words built by MAKEINT, folding the carry back into the low 16
		// bits once the running sum reaches 2^31.
		int len = data.length;
		long sum = 0;
		while (len > 1)
		{
			byte b1 = data[data.length-len];
			byte b2 = data[data.length-len+1];
			sum += MWUtils.MAKEINT(b1,b2);
			if ((sum & 0xFFFFFFFF80000000L) > 0)
				sum = (sum & 0xFFFF)+(sum >> 16);
			len -= 2;
		}
		// An odd trailing byte is added on its own.
		if (len > 0)
			sum += (data[data.length-len] & 0xFF);
		// Folds carries until none remain, e.g. 0x12345 becomes 0x2345 + 0x1 = 0x2346, whose
		// complement stored below is 0xDCB9.
		while ((sum>>16) > 0)
			sum = (sum & 0xFFFF)+(sum >> 16);
		sum = ~sum;
		sum = sum & 0xFFFF;
		setBytes(data, 2, (int)sum);
	}

	/**
	 * Writes the first two bytes of MWUtils.GETINT(byteToSet) at pos and pos+1; every 16-bit
	 * header field goes through here.
	 */
	static void setBytes(byte[] dataToSend, int pos, int byteToSet){
		byte[] b = MWUtils.GETINT(byteToSet);
		dataToSend[pos] = b[0];
		dataToSend[pos+1] = b[1];
	}
	/**
	 * Reads a 16-bit header field with MWUtils.MAKEINT, the counterpart of setBytes.
	 */
	int getInt(byte[] dataToSend, int pos){
		return MWUtils.MAKEINT(dataToSend[pos],dataToSend[pos+1]);
	}
	/**
	 * Replaces any running reader, opens a socket bound to localPort and connected to the device,
	 * starts a new ReaderThread and sends CMD_CONNECT. If the socket setup throws, the socket is
	 * closed, myReaderThread stays null and false is returned.
	 */
	public synchronized boolean connect(){
		if (myReaderThread != null)
			myReaderThread.disconnect();
		myReaderThread = null;
		DatagramSocket socketToDevice = null;
		try {
			socketToDevice = new DatagramSocket(localPort);
			socketToDevice.setSoTimeout(5000);
			socketToDevice.setBroadcast(false);
			// A connected DatagramSocket only exchanges datagrams with this address and port.
			socketToDevice.connect(InetAddress.getByName(ip),remotePort);
			myReaderThread = new ReaderThread(socketToDevice);
			// Started before CMD_CONNECT goes out so its acknowledgement is received and queued.
			myReaderThread.start();
			int connectReplyId = myReaderThread.sendMessage(CMD_CONNECT,new byte[0]);
			// Waits up to DEFAULT_DELAY for the acknowledgement so later commands carry its session.
			if (connectReplyId >= 0)
				myReaderThread.getReply(connectReplyId,DEFAULT_DELAY);
			// True even when the acknowledgement timed out or the send itself failed.
			return true;
		}catch (Exception e) {
			hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","", e);
			if (socketToDevice != null)
				socketToDevice.close();
			return false;
		}
	}
	protected synchronized int sendMessage(int command){
		return sendMessage(command, new byte[0]);
	}
	protected synchronized int sendMessage(int command, String dataToSend){
		// Payload is the string's bytes in the platform default charset, with no terminator.
		return sendMessage(command, dataToSend.getBytes());
	}
	/**
	 * Reconnects when there is no reader or it stopped after a socket error; returns -1 if
	 * reconnecting failed, otherwise the reply id from the reader.
	 */
	protected synchronized int sendMessage(int command, byte[] data)  {
		if (myReaderThread == null || !myReaderThread.bRunning)
			connect();
		if (myReaderThread == null)
			return -1;
		return myReaderThread.sendMessage(command, data);
	}


	/**
	 * Stops the reader and closes its socket; the next send reconnects.
	 */
	public synchronized void disconnect(){
		if (myReaderThread != null)
			myReaderThread.disconnect();
	}
	/**
	 * Sends CMD_CONNECT on the current socket; the reader resets its session to 0 and takes the
	 * new one from the acknowledgement.
	 */
	public synchronized boolean getSession(){
		return sendBooleanMessage(CMD_CONNECT);
	}
	public synchronized boolean sendBooleanMessage(int msg){
		return sendBooleanMessage(msg,new byte[0]);
	}
	/**
	 * True for any reply with the matching id, whatever its command, so a CMD_ACK_ERROR still
	 * counts; false if the send failed or nothing came within DEFAULT_DELAY.
	 */
	public synchronized boolean sendBooleanMessage(int msg, byte[] data){
		int myReplyId = sendMessage(msg, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null)
			return false;
		return true;
	}

	/**
	 * Returns the payload as text with surrounding whitespace and NULs trimmed, or "???" when
	 * there is no reply or it is empty.
	 */
	public synchronized String getVersion(){
		int myReplyId = sendMessage(CMD_GET_VERSION);
		if (myReplyId < 0)
			return "???";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.dataLength == 0)
			return "???";
		return new String(mp.packetData).trim();
	}
	public synchronized String getOption(String optionName){
		// The one spare byte stays zero, so the name goes out NUL-terminated.
		byte[] data = new byte[optionName.length() + 1];
		System.arraycopy(optionName.getBytes(), 0, data,0, optionName.length());
		int myReplyId = sendMessage(CMD_OPTIONS_RRQ, data);
		if (myReplyId < 0)
			return "???";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.dataLength == 0)
			return "???";
		// Traced for a name N: a reply of N=5 followed by a NUL is trimmed to N=5, then the prefix
		// N plus one separator character is cut, leaving 5.
		String ret = new String(mp.packetData);
		if (ret.charAt(ret.length()-1) == '\0')
			ret = ret.trim();
		if (ret.startsWith(optionName)){
			ret = ret.substring(optionName.length()+1);
		}
		return ret;
	}
	public synchronized boolean refreshData(){
		return sendBooleanMessage(CMD_REFRESHDATA);
	}
	public synchronized boolean refreshOptions(){
		return sendBooleanMessage(CMD_REFRESHOPTION);
	}
	public synchronized boolean cancelCapture(){
		return sendBooleanMessage(CMD_CANCELCAPTURE);
	}
	/**
	 * Sends the option text NUL-terminated, the same layout getOption uses for names; only a
	 * CMD_ACK_OK reply counts as success.
	 */
	public synchronized boolean setOption(String option){
		log("setOption:"+option);
		byte[] data = new byte[option.length() + 1];
		System.arraycopy(option.getBytes(), 0, data,0, option.length());
		int myReplyId = sendMessage(CMD_OPTIONS_WRQ, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}
	/**
	 * No reply is awaited, and a failed send is not reported.
	 */
	public synchronized void restartDevice(){
		sendMessage(CMD_RESTART);
	}
	public synchronized void clearLCD(){
		sendMessage(CMD_CLEAR_LCD);
	}
	public synchronized boolean disableDevice(){
		// Brackets bulk reads and log clears elsewhere in this class; the payload is four zero
		// bytes.
		return sendBooleanMessage(CMD_DISABLEDEVICE,new byte[4]);
	}
	public synchronized boolean enableDevice(){
		return sendBooleanMessage(CMD_ENABLEDEVICE);
	}
	/**
	 * Sent by queryData after every read, successful or not.
	 */
	public synchronized boolean freeData(){
		return sendBooleanMessage(CMD_FREE_DATA);
	}
	protected List<UserRecord> convertBytesToUsers(byte[] data){
		List<UserRecord> users = new ArrayList();
		// Fixed 72-byte records; a trailing partial record is ignored, e.g. 150 bytes give 2 users
		// and 6 leftover bytes.
		int numRecords = data.length / 72;
		for (int i = 0; i < numRecords; i++){
			UserRecord ur = new UserRecord(data,i*72);
			users.add(ur);
		}
		return users;
	}
	protected List<Punch> convertBytesToPunches(byte[] data){
		List<Punch> punches = new ArrayList();
		// Each punch is 40 bytes and is logged as it is parsed.
		int len = 40;
		int numRecords = data.length / len;
		for (int i = 0; i < numRecords; i++){
			Punch punch = new Punch(data,i*len);
			punches.add(punch);
			log(punch.toString());
		}
		return punches;
	}
	protected List<OpRecord> convertBytesToOps(byte[] data){
		List<OpRecord> ops = new ArrayList();
		// 16-byte records, each logged as it is parsed.
		int numRecords = data.length / 16;
		for (int i = 0; i < numRecords; i++){
			OpRecord op = new OpRecord(data,i*16);
			ops.add(op);
			log(op.toString());
		}
		return ops;
	}
	/**
	 * Indices into the array returned by getDeviceCounters.
	 */
	public static int DEVICE_COUNTER_USERS = 4;
	public static int DEVICE_COUNTER_PUNCHES = 8;
	public static int DEVICE_COUNTER_NUM_FINGER_PRINTS = 6;
	public static int DEVICE_COUNTER_NUM_SUPER_LOG = 10;
	public static int DEVICE_COUNTER_NUM_ADMINS = 0;
	public static int DEVICE_COUNTER_NUM_PASSWORDS = 0;
	public static int DEVICE_COUNTER_CAPACITY_USER = 15;
	public static int DEVICE_COUNTER_CAPACITY_LOG = 16;
	public static int DEVICE_COUNTER_CAPACITY_FINGER_PRINT = 14;
	public static int DEVICE_COUNTER_NUMBER_OF_ADMINS = 12;
	public static int DEVICE_COUNTER_NUMBER_OF_PASSWORD = 13;
	/**
	 * Accepts only a 92-byte reply, read as 23 four-byte counters each assembled from two MAKEINT
	 * halves; any other length, a failed send or no reply gives null.
	 */
	public synchronized int[] getDeviceCounters(){
		int myReplyId = sendMessage(CMD_GET_FREE_SIZES);
		if (myReplyId < 0)
			return null;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null)
			return null;
		if (mp.dataLength == 92){
			int[] ret = new int[23];
			for (int i = 0; i < 23; i++)
				ret[i] = (int)MWUtils.MAKELONG(MWUtils.MAKEINT(mp.packetData[i*4+0],mp.packetData[i*4+1]),MWUtils.MAKEINT(mp.packetData[i*4+2],mp.packetData[i*4+3]));
			return ret;
		}
		return null;
	}
	/**
	 * The device answers either with CMD_DATA holding a 4-byte length and the records inline, or
	 * with CMD_ACK_OK giving the total size, after which CMD_READ_DATA starts a transfer of
	 * CMD_PREPARE_DATA, the data chunks and a closing CMD_ACK_OK, all under the READ_DATA reply
	 * id. Any mismatch, timeout or exception yields null, and freeData runs in every case.
	 */
	synchronized private byte[] queryData(byte compress, byte readType, byte type){
		try {
			// 11-byte request: compress flag, read type, a zero, the data type, then seven zero
			// bytes.
			int myReplyId = sendMessage(CMD_QUERY_DATA, new byte[]{compress,readType,0,type,0,0,0,0,0,0,0});
			MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
			if (mp != null && mp.replyCommand == CMD_DATA){
				if (mp.packetData.length < 4)
					return null;
				long numBytesForRecords = MWUtils.MAKELONG(MWUtils.MAKEINT(mp.packetData[0],mp.packetData[1]),MWUtils.MAKEINT(mp.packetData[2],mp.packetData[3]));
				// The declared length must fit in the payload after its own 4 bytes; for a
				// 100-byte payload that allows at most 96.
				if (numBytesForRecords < 0 || numBytesForRecords > mp.packetData.length - 4)
					return null;
				byte data[] = new byte[(int)numBytesForRecords];
				System.arraycopy(mp.packetData, 4, data, 0, (int)numBytesForRecords);
				return data;
			}else if (mp != null && mp.replyCommand == CMD_ACK_OK){
				// Total size read from four bytes starting at payload offset 1.
				long dataLen = MWUtils.convertToLong(mp.packetData,1,4);
				byte[] startReadCmd = new byte[8];
				// READ_DATA payload: four zero bytes, then the total size.
				System.arraycopy(MWUtils.GETLONG(dataLen),0,startReadCmd,4,4);
				myReplyId = sendMessage(CMD_READ_DATA, startReadCmd);
				mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
				if (mp != null && mp.replyCommand == CMD_PREPARE_DATA){
					long expectToRead = MWUtils.convertToLong(mp.packetData,0,4);
					long packetSize = MWUtils.convertToLong(mp.packetData,4,4);
					// Chunk count rounded up: 2500 bytes in 1024-byte packets means 3 chunks.
					int numPacketsToRead = (int)Math.ceil((double)expectToRead/packetSize);
					List<MyInfoPacket> packets = new ArrayList();
					int readLength = 0;
					for (int i = 0; i < numPacketsToRead; i++){
						// Every chunk is matched by the same READ_DATA reply id.
						mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
						if (mp != null && mp.replyCommand == CMD_DATA){
							readLength += mp.dataLength;
							packets.add(mp);
						}else{
							return null;
						}
					}
					mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
					if (mp != null && mp.replyCommand == CMD_ACK_OK){
						// The chunks must add up to exactly the size announced in the earlier
						// CMD_ACK_OK.
						if (readLength != dataLen)
							return null;
						byte[] data = new byte[readLength];
						int dataOffset = 0;
						for (int i = 0; i < packets.size(); i++){
							mp = packets.get(i);
							System.arraycopy(mp.packetData, 0, data, dataOffset,mp.dataLength);
							dataOffset += mp.dataLength;
						}
						
						// The first four bytes of the assembled stream are dropped; callers get
						// only what follows.
						byte[] data2 = new byte[data.length-4];
						System.arraycopy(data, 4, data2, 0, data.length-4);
						return data2;
					}else{
						return null;
					}
				}else{
					return null;
				}
			}else{
				return null;
			}
		}catch (Exception e) {
			hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","queryData", e);
			return null;
		}finally{
			// Releases the device-side data after any outcome, including early returns and
			// exceptions.
			freeData();
		}
	}
	
	/**
	 * Keeps the device disabled for the read. When queryData fails, the user counter decides: zero
	 * users means an empty list, any other count or unreadable counters mean null, so null always
	 * signals that users could not be read.
	 */
	synchronized public List<UserRecord> queryUsers(){
		byte compress = 1;
		byte readType = (byte)0x09;
		byte type = 0x05;
		disableDevice();
		try{
			byte[] data = queryData(compress, readType, type);
			if (data != null)
				return convertBytesToUsers(data);
			int[] c = getDeviceCounters();
			if (c == null)
				return null;
			if (c[DEVICE_COUNTER_USERS] != 0){
				return null;
			}
			return new ArrayList();
		}finally{
			enableDevice();
		}
	}

	/**
	 * Ids of zero or below are skipped and reported as success; otherwise the record's raw bytes
	 * are written and only CMD_ACK_OK counts.
	 */
	synchronized public boolean updateUser(UserRecord ur){
		if (ur.getIdOnDevice() <= 0)
			return true;
			
		int myReplyId = sendMessage(CMD_USER_WRQ, ur.mydata);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}
	
	/**
	 * Clears the punch log only if it still matches what the caller read: with the device disabled
	 * the log is re-read, the counts must be equal and each punch's first 8 bytes must match in
	 * order. Any difference or a failed re-read leaves the log alone, so punches added since the
	 * caller's read are not erased; the clear request's result is not returned.
	 */
	synchronized public void clearAttentionLogs(List<Punch> oldPunches){
		disableDevice();
		try{
			// Passing false keeps queryAttentionLogs from re-enabling the device before the clear
			// is sent.
			List<Punch> newPunches = queryAttentionLogs(false);
			if (newPunches == null)
				return;
			if (!(newPunches.size() == oldPunches.size()))
				return;
			for (int i = 0; i < newPunches.size(); i++){
				Punch punchOld = oldPunches.get(i);
				Punch punchNew = newPunches.get(i);
				for (int j = 0; j < 8; j++)
					if (punchOld.mydata[j] != punchNew.mydata[j])
						return;
			}
			sendBooleanMessage(CMD_CLEAR_ATTLOG);
		}finally{
			enableDevice();
		}

	}
	
	synchronized public List<Punch> queryAttentionLogs(){
		return queryAttentionLogs(true);
	}	
	/**
	 * bDisable brackets the read with disableDevice and enableDevice; callers that already
	 * disabled the device pass false. Returns null when the read fails.
	 */
	synchronized public List<Punch> queryAttentionLogs(boolean bDisable){
		byte compress = 1;
		byte readType = (byte)0x0d;
		byte type = 0x0;
		
		if (bDisable)
			disableDevice();
		try{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToPunches(data);
			
		}finally{
			if (bDisable)
				enableDevice();
		}
	}

	/**
	 * Same guard as clearAttentionLogs, but each 16-byte operation record is compared in full
	 * before CMD_CLEAR_OPLOG is sent.
	 */
	synchronized public void clearOps(List<OpRecord> oldOps){
		disableDevice();
		try{
			List<OpRecord> newOps = queryOps(false);
			if (newOps == null)
				return;
			if (!(newOps.size() == oldOps.size()))
				return;
			for (int i = 0; i < newOps.size(); i++){
				OpRecord opOld = oldOps.get(i);
				OpRecord opNew = newOps.get(i);
				for (int j = 0; j < 16; j++)
					if (opOld.mydata[j] != opNew.mydata[j])
						return;
			}
			sendBooleanMessage(CMD_CLEAR_OPLOG);
		}finally{
			enableDevice();
		}
	}
	synchronized public List<OpRecord> queryOps(){
		return queryOps(true);
	}	
	/**
	 * Same shape as queryAttentionLogs, with its own read type and 16-byte records.
	 */
	synchronized public List<OpRecord> queryOps(boolean bDisable){
		byte compress = 1;
		byte readType = (byte)0x22;
		byte type = 0x0;
		
		if (bDisable)
			disableDevice();
		try{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToOps(data);
			
		}finally{
			if (bDisable)
				enableDevice();
		}
	}

	/**
	 * Inverts the packing in hereIsTime, where every month has 31 days and a year 12 such months:
	 * seconds, minutes, hours, day-1, month-1 and years since 2000 are peeled off in turn. For t =
	 * 2678400 (31 × 86400) that gives second 0, minute 0, hour 0, day 1, month 2, year offset 0;
	 * fields are printed unpadded as month/day/year h:m:s.
	 */
	public static String decodeTime(long t) {
		int second = (int)(t % 60);
		t /= 60;
		int minute = (int)(t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int day = (int)(t % 31) + 1;
		t /= 31;
		int month = (int)(t % 12) + 1;
		t /= 12;
		int year = (int)t + 2000;
		if (minute < 0){
			minute = 0;
		}
		String ret = month+"/"+day+"/"+year+" "+hour+":"+minute+":"+second;
		return ret;
	}
	/**
	 * Same unpacking, but the year stays the two-digit offset and every field goes through padLeft
	 * to width 2, joined without separators in month, day, year, hour, minute, second order.
	 */
	public static String decodeTime2(long t){
		int second = (int)(t % 60);
		t /= 60;
		int minute = (int)(t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int day = (int)(t % 31) + 1;
		t /= 31;
		int month = (int)(t % 12) + 1;
		t /= 12;
		int year = (int)t;
		if (minute < 0){
			minute = 0;
		}
		String ret = MWUtils.padLeft(month,2,'0')+MWUtils.padLeft(day,2,'0')+MWUtils.padLeft(year,2,'0')+MWUtils.padLeft(hour,2,'0')+MWUtils.padLeft(minute,2,'0')+MWUtils.padLeft(second,2,'0');
		return ret;
	}
	/**
	 * Reads the current instant in the named zone, with EST mapped to America/New_York;
	 * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
	 */
	synchronized public boolean hereIsTime(String timeZone) throws Exception{
		Date curDate = new Date();
		log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = "+curDate.getTimezoneOffset());
		if (timeZone.equals("EST")){
			timeZone = "America/New_York";
		}
		log("hereIsTime:TZ = "+timeZone);
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DATE);
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);


		// Packs the time in the 31-day-month layout decodeTime unpacks: for two-digit year 0,
		// month 1, day 2 at midnight, (0*12*31 + 0*31 + 1) * 86400 = 86400.
		long timeToSend = ((year%100)*12*31+(month-1)*31+(day-1))*(24*60*60)+(hr*60+min)*60+sec;
		// Sent as the bytes of MWUtils.GETLONG; only CMD_ACK_OK counts as success.
		int myReplyId = sendMessage(CMD_SET_TIME,MWUtils.GETLONG(timeToSend));
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}
	/**
	 * Returns "????" when the send fails, nothing arrives or the payload is under 4 bytes;
	 * otherwise the four bytes form the packed value decodeTime formats.
	 */
	synchronized public String getTime() throws Exception{
		int myReplyId = sendMessage(CMD_GET_TIME);
		if (myReplyId < 0)
			return "????";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		if (mp == null || mp.dataLength < 4)
			return "????";
		long t = MWUtils.MAKELONG(MWUtils.MAKEINT(mp.packetData[0],mp.packetData[1]),MWUtils.MAKEINT(mp.packetData[2],mp.packetData[3]));
		return decodeTime(t);
	}

	/**
	 * Requests finger slots 0 to 9 in turn for one user, each request being the 2-byte device id
	 * and the finger index. A reply other than CMD_PREPARE_DATA, including none at all, ends the
	 * scan and returns the templates gathered so far; a broken transfer after that returns null
	 * and discards them.
	 */
	synchronized public List<FingerPrint> getUserFingerPrints(int idOnDevice){
		byte[] data = new byte[3];
		data[0] = MWUtils.GETINT(idOnDevice)[0];
		data[1] = MWUtils.GETINT(idOnDevice)[1];
		List<FingerPrint> ret = new ArrayList();
		for (int i = 0; i < 10; i++){
			data[2] = (byte)i; 
			int myReplyId = sendMessage(CMD_USERTEMP_RRQ, data);
			MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
			if (mp != null && mp.replyCommand == CMD_PREPARE_DATA){
				long expectToRead = MWUtils.convertToLong(mp.packetData,0,4);
				long packetSize = MWUtils.convertToLong(mp.packetData,4,4);
				int numPacketsToRead = (int)Math.ceil((double)expectToRead/packetSize);
				List<MyInfoPacket> packets = new ArrayList();
				int readLength = 0;
				for (int j = 0; j < numPacketsToRead; j++){
					mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
					if (mp != null && mp.replyCommand == CMD_DATA){
						readLength += mp.dataLength;
						packets.add(mp);
					}else
						return null;
				}
				// The closing CMD_ACK_OK is required, and the chunk total must equal the announced
				// size.
				mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
				if (mp != null && mp.replyCommand == CMD_ACK_OK){
					if (readLength != expectToRead)
						return null;
					byte[] data2 = new byte[readLength];
					int dataOffset = 0;
					for (int j = 0; j < packets.size(); j++){
						mp = packets.get(j);
						System.arraycopy(mp.packetData, 0, data2, dataOffset,mp.dataLength);
						dataOffset += mp.dataLength;
					}
					// Template tagged with the finger index it was read from.
					ret.add(new FingerPrint(i,data2));
				}else{
					return null;
				}
			}else{
				return ret;
			}
		}
		return ret;
	}	

	/**
	 * Payload: device slot (2 bytes), finger number, template length (2 bytes), then the template.
	 */
	synchronized public boolean uploadUserFingerPrint(int idOnDevice,int fingerNum,byte[] template){
		// Non-positive ids are skipped and reported as success, matching updateUser.
		if (idOnDevice <= 0)
			return true;
		byte[] data = new byte[5 + template.length];
		MWUtils.GETINT(data, 0, idOnDevice);
		data[2] = (byte)fingerNum;
		// Template length goes at offset 3, after the id at 0 and the finger number at 2.
		MWUtils.GETINT(data, 3, template.length);
		System.arraycopy(template, 0, data, 5, template.length);
		int myReplyId = sendMessage(CMD_USERTEMP_WRQ, data);
		MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
		return mp != null && mp.replyCommand == CMD_ACK_OK;
	}
	/**
	 * Unlike uploadUserFingerPrint, id 0 is sent; any reply, even an error code, counts as
	 * success.
	 */
	synchronized public boolean deleteUserTemplate(int idOnDevice,int finger){
		if (idOnDevice < 0)
			return false;
		byte[] data = new byte[]{MWUtils.GETINT(idOnDevice)[0], MWUtils.GETINT(idOnDevice)[1], (byte)finger};
		int myReplyId = sendMessage(CMD_DELETE_USERTEMP, data);
		return myReaderThread.getReply(myReplyId,DEFAULT_DELAY) != null;
	}
	/**
	 * Deletes the user in the device slot idOnDevice; false for a negative id or no reply.
	 */
	synchronized public boolean deleteUser(int idOnDevice){
		if (idOnDevice < 0)
			return false;
		// Payload is just the two-byte form of the id from MWUtils.GETINT; a reply of any command
		// counts as success.
		int myReplyId = sendMessage(CMD_DELETE_USER, MWUtils.GETINT(idOnDevice));
		return myReaderThread.getReply(myReplyId,DEFAULT_DELAY) != null;
	}
	/**
	 * Prints MAKEINT of a fixed two-byte pair; it opens no socket and does not contact the device.
	 */
	public static void main(String[] s){
		byte[] b = new byte[]{(byte)0xd0,(byte)0x07};
		System.out.println(MWUtils.MAKEINT(b[0],b[1]));
	}
}
