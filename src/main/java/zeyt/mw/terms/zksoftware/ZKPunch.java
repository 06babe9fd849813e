/*
 * Talks to a time-clock device over UDP, where every message is an 8-byte header followed by a
 * payload. The header holds four two-byte fields: command, checksum, session and reply id.
 * Outgoing messages go through ReaderThread.sendMessage, which returns the reply id it used. The
 * same thread receives datagrams, verifies their checksums and queues them, and each request
 * method then calls getReply to wait for the packet carrying that id. connect must run first,
 * though sendMessage reconnects whenever the reader is missing or stopped. Bulk reads go through
 * queryData, usually between disableDevice and enableDevice.
 */
package zeyt.mw.terms.zksoftware;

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

/**
 * One instance drives one device at ip:remotePort from the fixed localPort. The public methods are
 * synchronized on this instance, so only one caller at a time sends a request and waits for its
 * reply.
 */
public class ZKPunch
{
	protected String ip;
	protected int remotePort;
	protected int localPort;
	protected ReaderThread myReaderThread;
	/**
	 * Timeout in milliseconds that every getReply call in this class is given.
	 */
	protected int DEFAULT_DELAY = 2000;
	protected HandPunchMW hpMW;
	/**
	 * Command codes written into the first two header bytes; the CMD_ACK_* values are compared
	 * against replyCommand of received packets.
	 */
	protected static final int CMD_USER_WRQ = 8;
	protected static final int CMD_USERTEMP_WRQ = 10;
	protected static final int CMD_USERTEMP_RRQ = 9;
	protected static final int CMD_APPEND_USER = 16;
	protected static final int CMD_APPEND_USERTEMP = 17;
	protected static final int CMD_DELETE_USER = 18;
	protected static final int CMD_DELETE_USERTEMP = 19;
	protected static final int CMD_CLEAR_ADMIN = 20;
	protected static final int CMD_CLEAR_OPLOG = 33;
	protected static final int CMD_CONNECT = 1000;  /*连接请求*/
	protected static final int CMD_GET_VERSION = 1100;
	protected static final int CMD_OPTIONS_RRQ = 11; /*读参数*/
	protected static final int CMD_OPTIONS_WRQ = 12; /*写参数*/
	protected static final int CMD_SMS_RRQ = 71;
	protected static final int CMD_ENABLEDEVICE = 1002; /*允许设备开始工作*/
	protected static final int CMD_DISABLEDEVICE = 1003; /*禁止设备工作*/
	protected static final int CMD_RESTART = 1004; /*重新启动*/
	protected static final int CMD_POWEROFF = 1005; /*关闭电源*/
	protected static final int CMD_CLEAR_LCD = 67; /*清除LCD显示内容*/
	protected static final int CMD_GET_TIME = 201; /*获取设备时间*/
	protected static final int CMD_SET_TIME = 202; /*设置设备时间*/
	protected static final int CMD_GET_FREE_SIZES = 50; /*获取空闲资源的信息的长度*/
	protected static final int CMD_PREPARE_DATA = 1500; /*准备传送数据*/
	protected static final int CMD_DATA = 1501; /*数据*/
	protected static final int CMD_FREE_DATA = 1502; /*释放数据*/
	protected static final int CMD_QUERY_DATA = 1503;
	protected static final int CMD_READ_DATA = 1504;
	protected static final int CMD_CLEAR_DATA = 14; /*清除所有记录*/
	protected static final int CMD_CLEAR_ATTLOG = 15; /*清除考勤记录*/
	protected static final int CMD_ACK_OK = 2000; /*普通应答*/
	protected static final int CMD_ACK_ERROR = 2001; /*普通应答*/
	protected static final int CMD_ACK_DATA = 2002; /*普通应答*/
	protected static final int CMD_ACK_RETRY = 2003; /*普通应答*/
	protected static final int CMD_ACK_REPEAT = 2004; /*普通应答*/
	protected static final int CMD_ACK_UNAUTH = 2005; /*普通应答*/
	protected static final int CMD_ACK_UNKNOWN = 65535; /*此命令未定义*/
	protected static final int CMD_ACK_ERROR_INIT = 65532; /*未初始化*/
	protected static final int CMD_ACK_ERROR_DATA = 65531; /*数据出错*/
	protected static final int CMD_REFRESHDATA = 1013; /*刷新数据区*/
	protected static final int CMD_REFRESHOPTION = 1014; /*刷新参数区*/
	protected static final int CMD_CANCELCAPTURE = 62;

	public ZKPunch(HandPunchMW hp, String _ip, int _remotePort, int _localPort)
	{
		ip = _ip;
		remotePort = _remotePort;
		localPort = _localPort;
		hpMW = hp;
	}

	/**
	 * Names only some codes for log output; other codes fall back to the number, e.g.
	 * CMD_QUERY_DATA (1503) logs as "CMD_1503".
	 */
	protected String getCommand(int c)
	{
		switch (c)
		{
			case CMD_CONNECT:
				return "CMD_CONNECT";
			case CMD_GET_VERSION:
				return "CMD_GET_VERSION";


			case CMD_DATA:
				return "CMD_DATA";
			case CMD_ACK_OK:
				return "CMD_ACK_OK";
			case CMD_ACK_ERROR:
				return "CMD_ACK_ERROR";
			case CMD_ACK_DATA:
				return "CMD_ACK_DATA";
			case CMD_ACK_RETRY:
				return "CMD_ACK_RETRY";
			case CMD_ACK_REPEAT:
				return "CMD_ACK_REPEAT";
			case CMD_ACK_UNAUTH:
				return "CMD_ACK_UNAUTH";
			case CMD_ACK_UNKNOWN:
				return "CMD_ACK_UNKNOWN";
			case CMD_ACK_ERROR_INIT:
				return "CMD_ACK_ERROR_INIT";
			case CMD_ACK_ERROR_DATA:
				return "CMD_ACK_ERROR_DATA";
			default:
				return "CMD_" + c;
		}
	}

	public void log(String msg)
	{
		// The prefix carries both ports so lines from several devices can be told apart in one
		// log.
		hpMW.getLog().log("ZKPunch: (" + localPort + ", " + remotePort + ")", msg);
	}

	public void debug(String msg)
	{
		if (hpMW.isDebug())
			log(msg);
	}

	/**
	 * One received datagram with its header fields parsed out. packetData holds only the bytes
	 * after the 8-byte header, and is an empty array with dataLength 0 when the datagram was
	 * header only.
	 */
	protected class MyInfoPacket
	{
		protected int replyCommand;
		protected int packetSession;
		protected int replyId;
		protected int checkSum;
		protected int dataLength;
		protected byte[] packetData;

		public MyInfoPacket(int _replyCommand, int _packetSession,
				int _checkSum, int _replyId, int _dataLength, byte[] _packetData)
		{
			replyCommand = _replyCommand;
			packetSession = _packetSession;
			replyId = _replyId;
			dataLength = _dataLength;
			packetData = _packetData;
			checkSum = _checkSum;
		}

		public String toString()
		{
			return "Packet Delivered: " + getCommand(replyCommand) + ", "
					+ packetSession + ", " + checkSum + ", " + replyId + ", "
					+ MWUtils.getHexString(packetData);
		}
	}

	/**
	 * Owns the socket: run receives on this thread, while callers send and wait on their own
	 * threads. myPackets and LOCK are the hand-off between the two.
	 */
	protected class ReaderThread extends Thread
	{
		protected DatagramSocket socketToDevice = null;

		public ReaderThread(DatagramSocket s)
		{
			super();
			socketToDevice = s;
		}

		/**
		 * Stays 0 until packetDelivered adopts the session from the first CMD_ACK_OK; after that
		 * it is written into every outgoing header.
		 */
		protected int sessionId = 0;
		/**
		 * Grows by one per message. The value returned to callers is masked to 16 bits, so after
		 * 65536 sends the counter reads 65536 and the returned id is 0.
		 */
		protected int replyId = 0;

		synchronized int sendMessage(int command, byte[] dataToSend)
		{
			// The payload starts at offset 8. Bytes 2 and 3 of the new array are still zero, which
			// addCheckSum needs because it sums every byte, the checksum slot included.
			int len = dataToSend.length + 8;
			byte[] data = new byte[len];
			if (dataToSend.length > 0)
				System.arraycopy(dataToSend, 0, data, 8, dataToSend.length);
			// A connect goes out with session 0 and leaves sessionId at 0, so packetDelivered
			// takes the device's new session from the acknowledgement.
			if (command == CMD_CONNECT)
				sessionId = 0;
			int replyIdToReturn = replyId & 0xFFFF;
			setBytes(data, 0, command);
			setBytes(data, 4, sessionId);
			setBytes(data, 6, replyId);
			replyId++;
			// Must come after every header field and payload byte is set, because the checksum
			// covers all of them.
			addCheckSum(data);
			try
			{
				DatagramPacket packet = new DatagramPacket(data, len);
				socketToDevice.send(packet);
				return replyIdToReturn;
			}
			catch (SocketException e)
			{
				// A SocketException stops the reader through disconnect, which clears bRunning, so
				// the outer sendMessage reconnects on the next call. Callers treat -1 as failure.
				hpMW.getLog().error(
						"ZKPunch: (" + localPort + ", " + remotePort + ")",
						"Disconnecting...", e);
				disconnect();
				return -1;
			}
			catch (Exception e)
			{
				// Other send errors are logged and reported as -1, but the reader keeps running.
				hpMW.getLog().error(
						"ZKPunch: (" + localPort + ", " + remotePort + ")", "",
						e);
				return -1;
			}
		}

		/**
		 * Called on the reader thread for each packet that passes the checksum check.
		 */
		protected void packetDelivered(MyInfoPacket mp)
		{
			// The first CMD_ACK_OK seen with no session sets the session and is queued without a
			// notify; a waiting getReply still finds it on its next 20 ms poll.
			if (mp.replyCommand == CMD_ACK_OK && sessionId == 0)
			{
				// Its Connected
				sessionId = mp.packetSession;
				myPackets.add(mp); // Send the OK back

			}
			else
			{
				myPackets.add(mp);
				// Caps the queue at 1000 entries by dropping the oldest, so replies nobody waits
				// for cannot pile up without limit.
				if (myPackets.size() > 1000)
				{
					hpMW.getLog().error(
							"ZKPunch: (" + localPort + ", " + remotePort + ")",
							"Too Many Packets: Removing First");
					myPackets.remove(0);
				}
				synchronized (LOCK)
				{
					LOCK.notifyAll();
				}
			}
		}

		/**
		 * Removes packets from the head of the queue and returns the first whose replyId matches.
		 * Each non-matching packet is thrown away, so a late reply to an earlier request is lost.
		 * Returns null after timeOut milliseconds. queryData calls this repeatedly with one id to
		 * collect a multi-packet transfer.
		 */
		public MyInfoPacket getReply(int replyId, long timeOut)
		{
			long startedToWait = System.currentTimeMillis();
			int realityCheck = 0;
			// Also bounds the loop by count: 10000 rounds with 20 ms waits is about 200 s, far
			// past DEFAULT_DELAY, so the time check normally ends the wait first.
			while (realityCheck < 10000)
			{
				realityCheck++;
				try
				{
					// remove(0) throws on an empty list, and the catch below uses that as the
					// signal to wait for packetDelivered's notify.
					MyInfoPacket myPacket = myPackets.remove(0);
					if (myPacket.replyId == replyId)
						return myPacket;
					// Discard message
				}
				catch (Exception e)
				{
					try
					{
						synchronized (LOCK)
						{
							LOCK.wait(20);
						}
					}
					catch (Exception e1)
					{
					} // No packet to reply- or mismatch
				}
				if ((System.currentTimeMillis() - startedToWait) > timeOut)
					return null;
			}
			return null;
		}

		/**
		 * Synchronized because the reader thread adds while the caller's thread removes.
		 */
		protected List<MyInfoPacket> myPackets = Collections
				.synchronizedList(new LinkedList<MyInfoPacket>());
		/**
		 * Used only for wait and notify between packetDelivered and getReply.
		 */
		protected Object LOCK = new Object();

		/**
		 * Loops until disconnect clears bRunning or the thread is interrupted. The 5000 ms socket
		 * timeout set in connect makes receive return regularly, so the flag gets rechecked.
		 */
		public void run()
		{
			while (bRunning && !isInterrupted())
			{
				try
				{
					// A new buffer each round, so bytes past the end of the datagram are zero;
					// DatagramSocket truncates anything longer than 4096 bytes.
					byte[] data = new byte[4096];
					DatagramPacket packet = new DatagramPacket(data,
							data.length);
					socketToDevice.receive(packet);
					// Datagrams too short for a full header are dropped.
					if (packet.getLength() < 8)
						continue;
					int packetCommand = getInt(packet.getData(), 0);
					int packetSession = getInt(packet.getData(), 4);
					int packetReplyId = getInt(packet.getData(), 6);
					// The checksum is read before bytes 2 and 3 are zeroed, then recomputed over
					// the 4096-byte buffer and compared with that saved value.
					int packetCheckSum = getInt(packet.getData(), 2);

					// Now check the checkSum
					packet.getData()[2] = 0;
					packet.getData()[3] = 0;
					addCheckSum(packet.getData());
					if (packetCheckSum != getInt(packet.getData(), 2))
					{
						hpMW.getLog().error(
								"ZKPunch: (" + localPort + ", " + remotePort
										+ ")",
								"Bad Checksum: " + packetCheckSum + ", "
										+ MWUtils.getHexString(packet.getData()));
						continue;
					}
					// The payload is copied out of the shared buffer so MyInfoPacket keeps only
					// the bytes after the header.
					int dataLength = packet.getLength() - 8;
					byte[] packetData = new byte[0];
					if (dataLength > 0)
					{
						packetData = new byte[dataLength];
						System.arraycopy(data, 8, packetData, 0, dataLength);
					}
					packetDelivered(new MyInfoPacket(packetCommand,
							packetSession, packetCheckSum, packetReplyId,
							dataLength, packetData));
				}
				catch (SocketTimeoutException e1)
				{
					// Its ok- just listening for things
				}
				catch (Exception e)
				{
					// After disconnect closes the socket, receive fails here; the loop then ends
					// because bRunning is false.
					hpMW.getLog().error(
							"ZKPunch: (" + localPort + ", " + remotePort + ")",
							"", e);
				}
			}
		}

		/**
		 * Cleared only by disconnect; the outer sendMessage reads it to decide whether to
		 * reconnect.
		 */
		protected boolean bRunning = true;

		/**
		 * Closing the socket also breaks a receive that is blocked in run.
		 */
		public void disconnect()
		{
			bRunning = false;
			if (socketToDevice != null)
			{
				try
				{
					socketToDevice.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Adds the buffer as two-byte words, folds carries back into 16 bits, inverts the result and
	 * stores it at offsets 2 and 3. For example, a sum of 0x1FFFE folds to 0xFFFE + 1 = 0xFFFF,
	 * and inverting gives 0x0000.
	 */
	public static void addCheckSum(byte[] data)
	{
		int len = data.length;
		long sum = 0;

		while (len > 1)
		{
			byte b1 = data[data.length - len];
			byte b2 = data[data.length - len + 1];
			sum += MWUtils.MAKEINT(b1, b2);
			// Folds early once bits above the 31st appear, keeping the running long small on long
			// buffers.
			if ((sum & ~0x7fffffffL) > 0)
				sum = (sum & 0xffff) + (sum >> 16);
			len = len - 2;
		}
		// With an odd length, the last byte is added alone as an unsigned value.
		if (len > 0)
		{
			int b1 = data[data.length - len];
			sum += (b1 & 0xff);
		}
		// Repeats until no carry remains, e.g. 0x2FFFF becomes 0xFFFF + 2 = 0x10001, then 0x0001 +
		// 1 = 0x0002.
		while ((sum >> 16) > 0)
			sum = (sum & 0xFFFF) + (sum >> 16);
		sum = sum ^ 0xffffffffffffffffL;
		sum = sum & 0xffff;
		setBytes(data, 2, (int) sum);
	}

	/**
	 * Writes the first two bytes from MWUtils.GETINT at pos; every two-byte header field is set
	 * this way.
	 */
	static void setBytes(byte[] dataToSend, int pos, int byteToSet)
	{
		byte[] b = MWUtils.GETINT(byteToSet);
		dataToSend[pos] = b[0];
		dataToSend[pos + 1] = b[1];
	}

	int getInt(byte[] dataToSend, int pos)
	{
		return MWUtils.MAKEINT(dataToSend[pos], dataToSend[pos + 1]);
	}

	/**
	 * Closes the old reader first, because the new socket binds the same local port and binding
	 * fails while the old socket is open. Returns true once the connect request was sent, not that
	 * the device acknowledged it.
	 */
	public synchronized boolean connect()
	{
		if (myReaderThread != null)
			myReaderThread.disconnect();
		myReaderThread = null;
		DatagramSocket socketToDevice = null;
		try
		{
			// Binds the fixed localPort. The timeout lets the reader loop recheck its flag, and
			// connecting the socket lets send use packets without an address and restricts receive
			// to the device.
			socketToDevice = new DatagramSocket(localPort);
			socketToDevice.setSoTimeout(5000);
			socketToDevice.setBroadcast(false);
			socketToDevice.connect(InetAddress.getByName(ip), remotePort);
			// Started before the connect is sent, so the acknowledgement is not missed.
			myReaderThread = new ReaderThread(socketToDevice);
			myReaderThread.start();
			int connectReplyId = myReaderThread.sendMessage(CMD_CONNECT, new byte[0]);
			// Waits up to DEFAULT_DELAY for the acknowledgement so later commands carry its session.
			if (connectReplyId >= 0)
				myReaderThread.getReply(connectReplyId, DEFAULT_DELAY);
			return true;
		}
		catch (Exception e)
		{
			// Closes the socket on failure so localPort is free for the next attempt.
			if (socketToDevice != null)
				socketToDevice.close();
			hpMW.getLog()
					.error("ZKPunch: (" + localPort + ", " + remotePort + ")",
							"", e);
			return false;
		}
	}

	protected synchronized int sendMessage(int command)
	{
		return sendMessage(command, new byte[0]);
	}

	/**
	 * The string is encoded with the platform default charset.
	 */
	protected synchronized int sendMessage(int command, String dataToSend)
	{
		return sendMessage(command, dataToSend.getBytes());
	}

	/**
	 * Reconnects lazily. If connect failed, myReaderThread stays null and -1 is returned without
	 * sending.
	 */
	protected synchronized int sendMessage(int command, byte[] data)
	{
		if (myReaderThread == null || !myReaderThread.bRunning)
			connect();
		if (myReaderThread == null)
			return -1;
		return myReaderThread.sendMessage(command, data);
	}

	public synchronized void disconnect()
	{
		if (myReaderThread != null)
			myReaderThread.disconnect();
	}

	/**
	 * Sends CMD_CONNECT through the normal path, which resets the session to 0 so the reply sets a
	 * new one.
	 */
	public synchronized boolean getSession()
	{
		return sendBooleanMessage(CMD_CONNECT);
	}

	public synchronized boolean sendBooleanMessage(int msg)
	{
		return sendBooleanMessage(msg, new byte[0]);
	}

	/**
	 * Counts any reply with the right id as success, even CMD_ACK_ERROR; only a send failure or a
	 * timeout gives false.
	 */
	public synchronized boolean sendBooleanMessage(int msg, byte[] data)
	{
		int myReplyId = sendMessage(msg, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null)
			return false;
		return true;
	}

	/**
	 * Returns "???" when no reply or an empty one arrives; trim removes the zero padding along
	 * with spaces.
	 */
	public synchronized String getVersion()
	{
		int myReplyId = sendMessage(CMD_GET_VERSION);
		if (myReplyId < 0)
			return "???";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.dataLength == 0)
			return "???";
		return new String(mp.packetData).trim();
	}

	/**
	 * The request payload is the name plus one zero byte from the extra array slot. The reply is
	 * trimmed when it ends in a zero character, and the name plus one separator is cut off, so a
	 * reply "ABC=1" to the request "ABC" yields "1".
	 */
	public synchronized String getOption(String optionName)
	{
		byte[] data = new byte[optionName.length() + 1];
		System.arraycopy(optionName.getBytes(), 0, data, 0, optionName.length());
		int myReplyId = sendMessage(CMD_OPTIONS_RRQ, data);
		if (myReplyId < 0)
			return "???";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.dataLength == 0)
			return "???";
		// Strip off first part;
		String ret = new String(mp.packetData);
		if (ret.charAt(ret.length() - 1) == 0)
			ret = ret.trim();
		if (ret.startsWith(optionName))
			ret = ret.substring(optionName.length() + 1);
		return ret;
	}

	public synchronized boolean refreshData()
	{
		return sendBooleanMessage(CMD_REFRESHDATA);
	}

	public synchronized boolean refreshOptions()
	{
		return sendBooleanMessage(CMD_REFRESHOPTION);
	}

	public synchronized boolean cancelCapture()
	{
		return sendBooleanMessage(CMD_CANCELCAPTURE);
	}

	/**
	 * Uses the same zero-terminated payload as getOption, but unlike sendBooleanMessage it needs
	 * CMD_ACK_OK.
	 */
	public synchronized boolean setOption(String option)
	{
		log("setOption:" + option);
		byte[] data = new byte[option.length() + 1];
		System.arraycopy(option.getBytes(), 0, data, 0, option.length());
		int myReplyId = sendMessage(CMD_OPTIONS_WRQ, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}

	/**
	 * Sends without waiting; any reply stays queued until a later getReply drops it as
	 * non-matching.
	 */
	public synchronized void restartDevice()
	{
		sendMessage(CMD_RESTART);
	}

	public synchronized void clearLCD()
	{
		sendMessage(CMD_CLEAR_LCD);
	}

	public synchronized boolean disableDevice()
	{
		// The disable request carries four zero bytes.
		return sendBooleanMessage(CMD_DISABLEDEVICE, new byte[4]);
	}

	public synchronized boolean enableDevice()
	{
		return sendBooleanMessage(CMD_ENABLEDEVICE);
	}

	public synchronized boolean freeData()
	{
		return sendBooleanMessage(CMD_FREE_DATA);
	}

	/**
	 * Reads fixed 28-byte records; a trailing partial record is ignored, e.g. 60 bytes yields 2
	 * users and drops the last 4 bytes.
	 */
	protected List<UserRecord> convertBytesToUsers(byte[] data)
	{
		List<UserRecord> users = new ArrayList<>();
		int numRecords = data.length / 28;
		for (int i = 0; i < numRecords; i++)
		{
			UserRecord ur = new UserRecord(data, i * 28);
			users.add(ur);
		}
		return users;
	}

	/**
	 * Extended records are 16 bytes and plain ones 8; each parsed punch is also logged.
	 */
	protected List<Punch> convertBytesToPunches(byte[] data, boolean bExt)
	{
		List<Punch> punches = new ArrayList<>();
		int len = 8;
		if (bExt)
			len = 16;
		int numRecords = data.length / len;
		for (int i = 0; i < numRecords; i++)
		{
			Punch punch = null;
			if (bExt)
				punch = new PunchEx(data, i * len);
			else
				punch = new Punch(data, i * len);
			punches.add(punch);
			log(punch.toString());
		}
		return punches;
	}

	protected List<OpRecord> convertBytesToOps(byte[] data)
	{
		List<OpRecord> ops = new ArrayList<>();
		int numRecords = data.length / 16;
		for (int i = 0; i < numRecords; i++)
		{
			OpRecord op = new OpRecord(data, i * 16);
			ops.add(op);
			log(op.toString());
		}
		return ops;
	}

	public static int DEVICE_COUNTER_USERS = 4;
	public static int DEVICE_COUNTER_PUNCHES = 8;
	public static int DEVICE_COUNTER_NUM_FINGER_PRINTS = 6;
	public static int DEVICE_COUNTER_NUM_SUPER_LOG = 10;
	public static int DEVICE_COUNTER_NUM_ADMINS = 0;
	public static int DEVICE_COUNTER_NUM_PASSWORDS = 0;

	public static int DEVICE_COUNTER_CAPACITY_USER = 15;
	public static int DEVICE_COUNTER_CAPACITY_LOG = 16;
	public static int DEVICE_COUNTER_CAPACITY_FINGER_PRINT = 14;

	/**
	 * Needs exactly 80 bytes in the reply. Each 4-byte group is built from two two-byte halves
	 * with MAKELONG, giving 20 values, or null on any failure.
	 */
	public synchronized int[] getDeviceCounters()
	{
		int myReplyId = sendMessage(CMD_GET_FREE_SIZES);
		if (myReplyId < 0)
			return null;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.dataLength != 80)
			return null;
		// 20 counters of 4 bytes each
		int[] ret = new int[20];
		for (int i = 0; i < 20; i++)
			ret[i] = (int) MWUtils.MAKELONG(
					MWUtils.MAKEINT(mp.packetData[i * 4 + 0],
							mp.packetData[i * 4 + 1]),
					MWUtils.MAKEINT(mp.packetData[i * 4 + 2],
							mp.packetData[i * 4 + 3]));
		return ret;
	}

	/**
	 * The request is 11 bytes: compress, readType, a zero, type, then seven zeros. A small result
	 * arrives as one CMD_DATA packet. A large one is announced by CMD_ACK_OK with its length, then
	 * fetched with CMD_READ_DATA as CMD_PREPARE_DATA, several CMD_DATA packets and a closing
	 * CMD_ACK_OK.
	 */
	private synchronized byte[] queryData(byte compress, byte readType,
			byte type)
	{
		try
		{
			int myReplyId = sendMessage(CMD_QUERY_DATA, new byte[] { compress,
					readType, 0x00, type, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00 });

			MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
			if (mp != null && mp.replyCommand == CMD_DATA)
			{
				// Small result: the records come back in this single packet
				if (mp.dataLength < 4)
					return null;
				// The first 4 payload bytes give the record byte count, which must fit in what the
				// packet actually carried.
				int numBytesForRecords = (int) MWUtils.MAKELONG(MWUtils
						.MAKEINT(mp.packetData[0], mp.packetData[1]), MWUtils
						.MAKEINT(mp.packetData[2], mp.packetData[3]));
				if (numBytesForRecords < 0
						|| numBytesForRecords > mp.dataLength - 4)
					return null;
				byte[] data = new byte[numBytesForRecords];
				System.arraycopy(mp.packetData, 4, data, 0,
						numBytesForRecords);
				return data;
			}
			else if (mp != null && mp.replyCommand == CMD_ACK_OK)
			{
				// Large result: the reply carries the total data length,
				// which is then requested with CMD_READ_DATA
				long dataLen = MWUtils.convertToLong(mp.packetData, 1, 4);
				byte[] startReadCmd = new byte[8];
				System.arraycopy(MWUtils.GETLONG(dataLen), 0, startReadCmd, 4,
						4);
				myReplyId = sendMessage(CMD_READ_DATA, startReadCmd);
				// The list of packets follows
				mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
				if (mp != null && mp.replyCommand == CMD_PREPARE_DATA)
				{
					long expectToRead = MWUtils
							.convertToLong(mp.packetData, 0, 4);
					long packetSize = MWUtils
							.convertToLong(mp.packetData, 4, 4);
					// Rounded up, e.g. 10000 bytes in 1024-byte packets means 10 CMD_DATA packets.
					int numPacketsToRead = (int) Math.ceil(expectToRead
							/ (double) packetSize);
					List<MyInfoPacket> packets = new ArrayList<MyInfoPacket>();
					int readLength = 0;
					for (int i = 0; i < numPacketsToRead; i++)
					{
						// Every data packet carries the reply id of the CMD_READ_DATA request, so
						// the same id is waited on again.
						mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
						if (mp == null || mp.replyCommand != CMD_DATA)
							return null;
						readLength += mp.dataLength;
						packets.add(mp);
					}
					mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
					if (mp == null || mp.replyCommand != CMD_ACK_OK)
						return null;
					// Else suck out the data
					if (readLength != dataLen) // Not all the data read
						return null;
					byte[] data = new byte[readLength];
					int dataOffset = 0;
					for (int i = 0; i < packets.size(); i++)
					{
						mp = packets.get(i);
						System.arraycopy(mp.packetData, 0, data, dataOffset,
								mp.dataLength);
						dataOffset += mp.dataLength;
					}
					// Chop off the CMD_DATA heading
					byte[] data2 = new byte[data.length - 4];
					System.arraycopy(data, 4, data2, 0, data.length - 4);
					return data2;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			hpMW.getLog()
					.error("ZKPunch: (" + localPort + ", " + remotePort + ")",
							"queryData", e);
			return null;
		}
		finally
		{
			// Always - to get rid of the data on the device
			freeData();
		}
	}

	public synchronized List<UserRecord> queryUsers()
	{
		byte compress = 1;
		byte readType = 9;
		byte type = 5;
		// The device is disabled for the read and re-enabled in finally, even when the result is
		// null.
		disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToUsers(data);
		}
		finally
		{
			enableDevice();
		}
	}

	public synchronized boolean updateUser(UserRecord ur)
	{
		// A record with both ids zero counts as written without being sent.
		if (ur.getBadgeId() == 0 && ur.getPin2() == 0) // Skip blank records
			// Always return true
			return true;
		int myReplyId = sendMessage(CMD_USER_WRQ, ur.mydata);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}

	/**
	 * Re-reads the punches while the device stays disabled and clears the log only if the count
	 * and the first 8 bytes of each record match oldPunches. That keeps punches recorded since
	 * oldPunches was read from being erased. The re-read uses extended records, so oldPunches must
	 * be extended too: 160 bytes give 10 extended but 20 plain records, sizes differ and nothing
	 * is cleared.
	 */
	public synchronized void clearAttentionLogs(List<Punch> oldPunches)
	{
		disableDevice();
		try
		{
			// bDisable is false so the nested read does not re-enable the device in its finally
			// before the clear is sent.
			List<Punch> newPunches = queryAttentionLogs(false, true);
			if (newPunches == null)
				// Couldn't read them- leave punches untouched
				return;
			if (newPunches.size() != oldPunches.size())
				// something bad happened
				return;
			for (int i = 0; i < newPunches.size(); i++)
			{
				Punch punchOld = oldPunches.get(i);
				Punch punchNew = newPunches.get(i);
				for (int j = 0; j < 8; j++)
					if (punchOld.mydata[j] != punchNew.mydata[j]) // Punches
						// don't
						// match
						// -
						// something
						// happened
						return;
			}
			// Ok, this is the very end, do the clear
			sendBooleanMessage(CMD_CLEAR_ATTLOG);
		}
		finally
		{
			enableDevice();
		}
	}

	public synchronized List<Punch> queryAttentionLogs(boolean bExt)
	{
		return queryAttentionLogs(true, bExt);
	}

	/**
	 * Pass bDisable false when the caller has already disabled the device and must keep it
	 * disabled.
	 */
	public synchronized List<Punch> queryAttentionLogs(boolean bDisable,
			boolean bExt)
	{
		byte compress = 1;
		byte readType = 13;
		byte type = 0;
		if (bDisable)
			disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToPunches(data, bExt);
		}
		finally
		{
			if (bDisable)
				enableDevice();
		}
	}

	/**
	 * Works like clearAttentionLogs but compares all 16 bytes of each op record.
	 */
	public synchronized void clearOps(List<OpRecord> oldOps)
	{
		disableDevice();
		try
		{
			List<OpRecord> newOps = queryOps(false);
			if (newOps == null)
				// Couldn't read them- leave ops untouched
				return;
			if (newOps.size() != oldOps.size())
				// something bad happened
				return;
			for (int i = 0; i < newOps.size(); i++)
			{
				OpRecord opOld = oldOps.get(i);
				OpRecord opNew = newOps.get(i);
				for (int j = 0; j < 16; j++)
					if (opOld.mydata[j] != opNew.mydata[j]) // Ops don't
						// match - something
						// happened
						return;
			}
			// Ok, this is the very end, do the clear
			sendBooleanMessage(CMD_CLEAR_OPLOG);
		}
		finally
		{
			enableDevice();
		}
	}

	public synchronized List<OpRecord> queryOps()
	{
		return queryOps(true);
	}

	public synchronized List<OpRecord> queryOps(boolean bDisable)
	{
		byte compress = 1;
		byte readType = 34;
		byte type = 0;
		if (bDisable)
			disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToOps(data);
		}
		finally
		{
			if (bDisable)
				enableDevice();
		}
	}

	/**
	 * Decodes seconds counted from 2000 with 31-day months and 12-month years, the inverse of
	 * hereIsTime's encoding. For example, 0 gives "1/1/2000 0:0:0" and 86400 gives "1/2/2000
	 * 0:0:0"; fields are not zero-padded.
	 */
	public static String decodeTime(long t)
	{
		int sec = (int) (t % 60);
		t /= 60;
		int min = (int) (t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int mday = (int) (t % 31) + 1;
		t /= 31;
		int mon = (int) (t % 12) + 1;
		t /= 12;
		int year = (int) (t + 2000);
		if (min < 0)
			min = 0;

		String ret = mon + "/" + mday + "/" + year + " " + hour + ":" + min
				+ ":" + sec;

		return ret;
	}

	/**
	 * Same split as decodeTime, but the year is left as a count without adding 2000. Each field
	 * goes through padLeft with width 2 and '0' and the fields are joined as month, day, year,
	 * hour, minute, second.
	 */
	public static String decodeTime2(long t)
	{
		int sec = (int) (t % 60);
		t /= 60;
		int min = (int) (t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int mday = (int) (t % 31) + 1;
		t /= 31;
		int mon = (int) (t % 12) + 1;
		t /= 12;
		int year = (int) (t);
		if (min < 0)
			min = 0;

		String ret = MWUtils.padLeft(mon, 2, '0')
				+ MWUtils.padLeft(mday, 2, '0')
				+ MWUtils.padLeft(year, 2, '0')
				+ MWUtils.padLeft(hour, 2, '0') + MWUtils.padLeft(min, 2, '0')
				+ MWUtils.padLeft(sec, 2, '0');
		return ret;
	}

	public synchronized boolean hereIsTime(String timeZone) throws Exception
	{
		Date curDate = new Date();
		log("hereIsTime:currentTimeMillis = " + System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = " + curDate.getTimezoneOffset());
		// In Java, "EST" is a fixed offset; the region id also follows daylight saving. An
		// unrecognized id makes TimeZone.getTimeZone fall back to GMT.
		if (timeZone.equals("EST"))
			timeZone = "America/New_York";
		log("hereIsTime:TZ = " + timeZone);
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DATE);
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		// Device time: seconds since 2000 with 31-day months and 12-month years
		long timeToSend = ((year % 100) * 12 * 31 + (month - 1) * 31
				+ (day - 1))
				* 24 * 3600 + (hr * 60 + min) * 60 + sec;

		int myReplyId = sendMessage(CMD_SET_TIME, MWUtils.GETLONG(timeToSend));
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}

	/**
	 * Returns "????" on failure, otherwise the 4-byte value decoded by decodeTime.
	 */
	public synchronized String getTime() throws Exception
	{
		int myReplyId = sendMessage(CMD_GET_TIME);
		if (myReplyId < 0)
			return "????";
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null || mp.dataLength < 4)
			return "????";

		long t = MWUtils.MAKELONG(MWUtils.MAKEINT(mp.packetData[0],
				mp.packetData[1]), MWUtils.MAKEINT(mp.packetData[2],
				mp.packetData[3]));
		return decodeTime(t);

	}

	/**
	 * Asks for fingers 0 to 9, one request each, with the badge in the first two payload bytes.
	 * Only CMD_ACK_OK replies with data are kept. A send failure or missing reply returns null and
	 * drops what was collected.
	 */
	public synchronized List<FingerPrint> getUserFingerPrints(int badgeId)
	{
		byte[] data = new byte[3];
		data[0] = MWUtils.GETINT(badgeId)[0];
		data[1] = MWUtils.GETINT(badgeId)[1];
		List<FingerPrint> ret = new ArrayList<FingerPrint>();
		for (int i = 0; i < 10; i++)
		{
			data[2] = (byte) i;
			int myReplyId = sendMessage(CMD_USERTEMP_RRQ, data);
			if (myReplyId < 0)
				return null;
			MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
			if (mp == null)
				return null;
			if (mp.replyCommand == CMD_ACK_OK && mp.dataLength > 0) // Not empty
				ret.add(new FingerPrint(i, mp.packetData));
			// Else its just not there
		}

		return ret;
	}

	public synchronized boolean uploadUserFingerPrint(int badgeId,
			int fingerNum, byte[] template)
	{
		if (badgeId == 0) // Badge 0 is skipped
			return true;
		// The payload holds the badge in two bytes, the finger number in one, the template length
		// in two, then the template.
		byte[] data = new byte[5 + template.length];
		MWUtils.GETINT(data, 0, badgeId);
		data[2] = (byte) fingerNum;
		MWUtils.GETINT(data, 3, template.length);
		System.arraycopy(template, 0, data, 5, template.length);
		int myReplyId = sendMessage(CMD_USERTEMP_WRQ, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null)
			return false;
		if (mp.packetSession == 4) // Template already on the device
		{
			log("Duplicate template: " + badgeId + ", " + fingerNum);
			return true;
		}
		if (mp.replyCommand != CMD_ACK_OK)
			return false;
		return true;
	}

	/**
	 * Any reply counts as success, whatever its command.
	 */
	public synchronized boolean deleteUserTemplate(int badgeId, int finger)
	{
		if (badgeId < 0)
			return false;
		byte[] data = new byte[3];
		data[0] = MWUtils.GETINT(badgeId)[0];
		data[1] = MWUtils.GETINT(badgeId)[1];
		data[2] = (byte) finger;
		int myReplyId = sendMessage(CMD_DELETE_USERTEMP, data);
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null)
			return false;
		return true;
	}

	public synchronized boolean deleteUser(int badgeId)
	{
		if (badgeId < 0)
			return false;

		byte[] data = new byte[3];
		data[0] = MWUtils.GETINT(badgeId)[0];
		data[1] = MWUtils.GETINT(badgeId)[1];
		// Delete all the Users templates
		List<FingerPrint> allTemplates = getUserFingerPrints(badgeId);
		for (int i = 0; allTemplates != null && i < allTemplates.size(); i++)
		{
			FingerPrint fp = allTemplates.get(i);
			data[2] = (byte) fp.getFinger();
			int myReplyId = sendMessage(CMD_DELETE_USERTEMP, data);
			if (myReplyId < 0)
				return false;
			MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
			if (mp == null)
				return false;
		}

		int myReplyId = sendMessage(CMD_DELETE_USER, MWUtils.GETINT(badgeId));
		if (myReplyId < 0)
			return false;
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if (mp == null)
			return false;
		return true;
	}

	/**
	 * Prints the wire bytes of every command code.
	 */
	public static void main(String[] s)
	{
		System.out.println("CMD_USER_WRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_USER_WRQ)));
		System.out.println("CMD_USERTEMP_WRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_USERTEMP_WRQ)));
		System.out.println("CMD_USERTEMP_RRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_USERTEMP_RRQ)));
		System.out.println("CMD_APPEND_USER: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_APPEND_USER)));
		System.out.println("CMD_APPEND_USERTEMP: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_APPEND_USERTEMP)));
		System.out.println("CMD_DELETE_USER: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_DELETE_USER)));
		System.out.println("CMD_DELETE_USERTEMP: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_DELETE_USERTEMP)));
		System.out.println("CMD_CLEAR_ADMIN: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CLEAR_ADMIN)));
		System.out.println("CMD_CLEAR_OPLOG: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CLEAR_OPLOG)));
		System.out.println("CMD_CONNECT: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CONNECT)));

		System.out.println("CMD_GET_VERSION: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_GET_VERSION)));

		System.out.println("CMD_OPTIONS_RRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_OPTIONS_RRQ)));
		System.out.println("CMD_OPTIONS_WRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_OPTIONS_WRQ)));
		System.out.println("CMD_SMS_RRQ: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_SMS_RRQ)));
		System.out.println("CMD_ENABLEDEVICE: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ENABLEDEVICE)));
		System.out.println("CMD_DISABLEDEVICE: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_DISABLEDEVICE)));
		System.out.println("CMD_RESTART: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_RESTART)));
		System.out.println("CMD_POWEROFF: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_POWEROFF)));
		System.out.println("CMD_CLEAR_LCD: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CLEAR_LCD)));
		System.out.println("CMD_GET_TIME: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_GET_TIME)));
		System.out.println("CMD_SET_TIME: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_SET_TIME)));
		System.out.println("CMD_GET_FREE_SIZES: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_GET_FREE_SIZES)));
		System.out.println("CMD_PREPARE_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_PREPARE_DATA)));
		System.out.println("CMD_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_DATA)));
		System.out.println("CMD_FREE_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_FREE_DATA)));
		System.out.println("CMD_QUERY_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_QUERY_DATA)));
		System.out.println("CMD_READ_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_READ_DATA)));
		System.out.println("CMD_CLEAR_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CLEAR_DATA)));
		System.out.println("CMD_CLEAR_ATTLOG: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CLEAR_ATTLOG)));
		System.out.println("CMD_ACK_OK: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_OK)));
		System.out.println("CMD_ACK_ERROR: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_ERROR)));
		System.out.println("CMD_ACK_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_DATA)));
		System.out.println("CMD_ACK_RETRY: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_RETRY)));
		System.out.println("CMD_ACK_REPEAT: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_REPEAT)));
		System.out.println("CMD_ACK_UNAUTH: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_UNAUTH)));
		System.out.println("CMD_ACK_UNKNOWN: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_UNKNOWN)));
		System.out.println("CMD_ACK_ERROR_INIT: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_ERROR_INIT)));
		System.out.println("CMD_ACK_ERROR_DATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_ACK_ERROR_DATA)));
		System.out.println("CMD_REFRESHDATA: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_REFRESHDATA)));
		System.out.println("CMD_REFRESHOPTION: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_REFRESHOPTION)));
		System.out.println("CMD_CANCELCAPTURE: "
				+ MWUtils.getHexString(MWUtils.GETINT(CMD_CANCELCAPTURE)));
	}
}
