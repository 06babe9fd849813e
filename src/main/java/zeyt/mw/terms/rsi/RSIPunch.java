package zeyt.mw.terms.rsi;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;

import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;

/**
 * Talks to one RSI reader at ip:port, addressed by readerId. Each command opens its own
 * connection and closes it after the reply (RSIPunch_KeepConnection keeps it open); the
 * synchronized exchange runs one command at a time.
 *
 * A request is framed as the replies are (see RSIResponse.parseData): 0xFF, 0x0A, the reader
 * address, the command, the payload length (two bytes, low first, when the command has bit 0x80),
 * the payload and the CRC low and high over address through payload. The reader answers with the
 * command as the reply type: the requested data, or one status byte (0 = done) for a command that
 * only writes; RSI_REPLY_NAK carries the reader's error code.
 */
public class RSIPunch {
	public static final byte RSI_CMD_STATUS_CRC			= 'V';
	public static final byte RSI_CMD_DATA_LOG			= 'D'; // payload: 1 = send the same element again, 0 = next
	public static final byte RSI_CMD_SEND_USER			= 'U';
	public static final byte RSI_CMD_HERE_IS_USER		= 'u';
	public static final byte RSI_CMD_SEND_EXT_USER		= 'X';
	public static final byte RSI_CMD_HERE_IS_EXT_USER	= 'x';
	public static final byte RSI_CMD_SEND_LAST_USER		= 'L';
	public static final byte RSI_CMD_REMOVE_USER		= 'R';
	public static final byte RSI_CMD_TIME_ZONES			= 'Z';
	public static final byte RSI_CMD_READER_INFO		= 'S';
	public static final byte RSI_CMD_SEND_SETUP			= '9';
	public static final byte RSI_CMD_HERE_IS_SETUP		= '8';
	public static final byte RSI_CMD_SEND_EXT_SETUP		= 'A';
	public static final byte RSI_CMD_HERE_IS_EXT_SETUP	= 'a';
	public static final byte RSI_CMD_IDLE				= 'I';
	public static final byte RSI_CMD_RESUME				= 'G';
	public static final byte RSI_CMD_DATA_BANK			= '6'; // payload: bank number, 2 bytes
	public static final byte RSI_CMD_BEEP				= 'B'; // payload: duration, count
	public static final byte RSI_CMD_CLEAR_USERS		= 'C';
	public static final byte RSI_CMD_BELLS				= 'E'; // payload: the bell schedule text
	public static final byte RSI_CMD_FKEY_DATA			= 'K';
	public static final byte RSI_CMD_TIME				= 'T'; // payload: second, minute, hour, day, month, year % 100
	public static final byte RSI_REPLY_NAK				= 0x15;

	public static final int RSI_LEN_STATUS				= 1;
	public static final int RSI_LEN_DATA_LOG			= 18;
	public static final int RSI_LEN_USER				= 16;
	public static final int RSI_LEN_EXT_USER			= 77;
	public static final int RSI_LEN_READER_INFO			= 67;
	public static final int RSI_LEN_SETUP				= 105;
	public static final int RSI_LEN_EXT_SETUP			= 37;
	public static final int RSI_LEN_DATA_BANK			= 4096;

	protected static final int READ_TIMEOUT_MS			= 10000;

	public String ip;
	protected int port;
	protected int readerId;
	protected int delayOnDisconnectMS;
	protected String termId;
	protected MWLogger mwLog;

	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;

	public RSIPunch(MWLogger mwLog, String termId, String ip, int port, int readerId, int delayOnDisconnectMS) {
		this.mwLog = mwLog;
		this.termId = termId;
		this.ip = ip;
		this.port = port;
		this.readerId = readerId;
		this.delayOnDisconnectMS = delayOnDisconnectMS;
	}

	/** One step of the CRC-16 (polynomial 0x1021, high bit first) over byte c; start with 0. */
	public static int getCRC(byte c, int crc) {
		crc ^= (c & 0xFF) << 8;
		for (int i = 0; i < 8; i++)
			crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		return crc & 0xFFFF;
	}

	/** The digits of s packed two a byte, high nibble first, right-aligned in len bytes. */
	public static byte[] PACK_NUM(String s, int len) {
		byte[] b = new byte[len];
		String digits = s == null ? "" : s.replaceAll("\\D", "");
		for (int i = 0; i < 2 * len && i < digits.length(); i++) {
			int nibble = 2 * len - 1 - i;
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			b[nibble / 2] |= (nibble % 2 == 0) ? d << 4 : d;
		}
		return b;
	}

	/** The 2 * len digits packed in b; nibbles above 9 (blank bytes) are left out. */
	public static String UNPACK_NUM(byte[] b, int len) {
		StringBuilder sb = new StringBuilder(2 * len);
		for (int i = 0; i < len; i++) {
			for (int d : new int[] { (b[i] >> 4) & 0x0F, b[i] & 0x0F })
				if (d <= 9)
					sb.append((char) ('0' + d));
		}
		return sb.toString();
	}

	/** The request frame for a command to reader address addr. */
	public static byte[] getFrame(int addr, byte cmd, byte[] payload) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		int len = payload == null ? 0 : payload.length;
		boolean bLongLength = len > 0x7F;
		f.write(0xFF);
		f.write(0x0A);
		f.write(addr);
		f.write(bLongLength ? cmd | 0x80 : cmd);
		f.write(len);
		if (bLongLength)
			f.write(len >> 8);
		if (payload != null)
			f.write(payload, 0, len);
		byte[] b = f.toByteArray();
		int crc = 0;
		for (int i = 2; i < b.length; i++)
			crc = getCRC(b[i], crc);
		f.write(crc);
		f.write(crc >> 8);
		return f.toByteArray();
	}

	/** Reads one frame, from the sync bytes to the CRC; returns its bytes and its payload length in len[0]. */
	public static byte[] readFrame(InputStream in, int[] len) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		int c;
		do {
			c = readByte(in);
			raw.write(c);
		} while (c != 0x0A);
		raw.write(readByte(in)); // address
		int type = readByte(in);
		raw.write(type);
		len[0] = readByte(in);
		raw.write(len[0]);
		if ((type & 0x80) != 0) {
			int h = readByte(in);
			raw.write(h);
			len[0] |= h << 8;
		}
		for (int i = 0; i < len[0] + 2; i++)
			raw.write(readByte(in));
		return raw.toByteArray();
	}

	protected static int readByte(InputStream in) throws IOException {
		int c = in.read();
		if (c < 0)
			throw new EOFException("No reply from the reader");
		return c;
	}

	protected void open() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), READ_TIMEOUT_MS);
		socket.setSoTimeout(READ_TIMEOUT_MS);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** Closes the connection, then waits the delay on disconnect when bWait. */
	protected void close(boolean bWait) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {}
		socket = null;
		in = null;
		out = null;
		if (bWait && delayOnDisconnectMS > 0) {
			try {
				Thread.sleep(delayOnDisconnectMS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Sends one command on its own connection and returns the parsed reply. */
	protected synchronized RSIResponse exchange(byte cmd, byte[] payload, int replyLen) throws IOException {
		open();
		try {
			return transfer(cmd, payload, replyLen);
		} finally {
			close(true);
		}
	}

	/**
	 * Sends one command on the open streams. A reply of another type or length than the command
	 * expects, a NAK or a non-zero status stays an error.
	 */
	protected RSIResponse transfer(byte cmd, byte[] payload, int replyLen) throws IOException {
		out.write(getFrame(readerId, cmd, payload));
		out.flush();
		int[] len = new int[1];
		RSIResponse resp = new RSIResponse(readFrame(in, len), len[0]);
		try {
			resp.parseData();
		} catch (Exception e) {
			throw new IOException("Invalid reply: " + MWUtils.getHexString(resp.getData()), e);
		}
		if (resp.isError())
			return resp;
		if (resp.getType() == RSI_REPLY_NAK && len[0] > 0)
			resp.rv = 0xFF & resp.parse_data[0];
		else if (resp.getType() != cmd || len[0] != replyLen)
			resp.rv = 6;
		else if (replyLen == RSI_LEN_STATUS && resp.parse_data[0] != 0)
			resp.rv = 0xFF & resp.parse_data[0];
		return resp;
	}

	/** A command that writes: the reply is its status. */
	protected RSIResponse command(byte cmd, byte[] payload) throws IOException {
		RSIResponse resp = exchange(cmd, payload, RSI_LEN_STATUS);
		return resp.isError() ? resp : new RSIResponseSuccess(resp);
	}

	public RSIResponse rsiSendStatusCRC() throws IOException {
		return command(RSI_CMD_STATUS_CRC, null);
	}

	public RSIResponse rsiGetDataLogElement(boolean bSendPrev) throws IOException {
		RSIResponse resp = exchange(RSI_CMD_DATA_LOG, new byte[] { (byte) (bSendPrev ? 1 : 0) }, RSI_LEN_DATA_LOG);
		return resp.isError() ? resp : new RSIResponseDataLog(resp);
	}

	public RSIResponse rsiSendUserRecord(String id) throws IOException {
		RSIResponse resp = exchange(RSI_CMD_SEND_USER, PACK_NUM(id, RSIUserRecord.RSI_LEN_ID), RSI_LEN_USER);
		return resp.isError() ? resp : new RSIResponseUserRecord(resp);
	}

	/** The record of the last hand read, for an id the reader did not know. */
	public RSIResponse rsiSendLastUserRecord(String id) throws IOException {
		RSIResponse resp = exchange(RSI_CMD_SEND_LAST_USER, PACK_NUM(id, RSIUserRecord.RSI_LEN_ID), RSI_LEN_USER);
		return resp.isError() ? resp : new RSIResponseUserRecord(resp);
	}

	public RSIResponse rsiSendExtendedUserRecord(String id) throws IOException {
		RSIResponse resp = exchange(RSI_CMD_SEND_EXT_USER, PACK_NUM(id, RSIUserRecord.RSI_LEN_ID), RSI_LEN_EXT_USER);
		return resp.isError() ? resp : new RSIResponseExtendedUserRecord(resp);
	}

	public RSIResponse rsiHereIsUserRecord(RSIUserRecord ur) throws IOException {
		return command(RSI_CMD_HERE_IS_USER, ur.getData());
	}

	public RSIResponse rsiHereIsExtendedUserRecord(RSIExtendedUserRecord ur) throws IOException {
		return command(RSI_CMD_HERE_IS_EXT_USER, ur.getData());
	}

	public RSIResponse rsiRemoveUserRecord(String id) throws IOException {
		return command(RSI_CMD_REMOVE_USER, PACK_NUM(id, RSIUserRecord.RSI_LEN_ID));
	}

	/** Sends the zone table; once the reader has it, the record is marked updated. */
	public RSIResponse rsiHereAreTimeZones(RSITimeZonesRecord tz) throws IOException {
		RSIResponse resp = command(RSI_CMD_TIME_ZONES, tz.getData());
		if (!resp.isError())
			tz.setUpdated(true);
		return resp;
	}

	public RSIResponse rsiSendReaderInfo() throws IOException {
		RSIResponse resp = exchange(RSI_CMD_READER_INFO, null, RSI_LEN_READER_INFO);
		return resp.isError() ? resp : new RSIReaderInfo(resp);
	}

	public RSIResponse rsiSendSetup() throws IOException {
		RSIResponse resp = exchange(RSI_CMD_SEND_SETUP, null, RSI_LEN_SETUP);
		return resp.isError() ? resp : new RSISetupData(resp);
	}

	public RSIResponse rsiHereIsSetupData(RSISetupData setup) throws IOException {
		return command(RSI_CMD_HERE_IS_SETUP, setup.getParsedData());
	}

	public RSIResponse rsiSendExtSetup() throws IOException {
		RSIResponse resp = exchange(RSI_CMD_SEND_EXT_SETUP, null, RSI_LEN_EXT_SETUP);
		return resp.isError() ? resp : new RSIExtSetupData(resp);
	}

	public RSIResponse rsiHereIsExtSetupData(RSIExtSetupData setup) throws IOException {
		return command(RSI_CMD_HERE_IS_EXT_SETUP, setup.getParsedData());
	}

	public RSIResponse rsiEnterIdleMode() throws IOException {
		return command(RSI_CMD_IDLE, null);
	}

	public RSIResponse rsiResume() throws IOException {
		return command(RSI_CMD_RESUME, null);
	}

	public RSIResponse rsiSendDataBank(int bank) throws IOException {
		RSIResponse resp = exchange(RSI_CMD_DATA_BANK, MWUtils.GETINT(bank), RSI_LEN_DATA_BANK);
		return resp.isError() ? resp : new RSIUserDataBank(resp);
	}

	public RSIResponse rsiBeep(int duration, int count) throws IOException {
		return command(RSI_CMD_BEEP, new byte[] { (byte) duration, (byte) count });
	}

	public RSIResponse rsiClearUserDataBase() throws IOException {
		return command(RSI_CMD_CLEAR_USERS, null);
	}

	public RSIResponse rsiHereIsBellScheduleTable(String bells) throws IOException {
		return command(RSI_CMD_BELLS, bells.getBytes("ISO-8859-1"));
	}

	public RSIResponse rsiHereIsFkeyData(byte[] data) throws IOException {
		return command(RSI_CMD_FKEY_DATA, data);
	}

	/** Sets the reader's clock to the time now in the time zone tz. */
	public RSIResponse rsiHereIsTime(String tz) throws IOException {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
		RSITime t = new RSITime();
		t.second = (byte) c.get(Calendar.SECOND);
		t.minute = (byte) c.get(Calendar.MINUTE);
		t.hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		t.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		t.month = (byte) (c.get(Calendar.MONTH) + 1);
		t.year = (byte) (c.get(Calendar.YEAR) % 100);
		mwLog.log("RSI " + termId, "Setting Time: " + t);
		return command(RSI_CMD_TIME, new byte[] { t.second, t.minute, t.hour, t.day, t.month, t.year });
	}

	/** Closes the connection to the reader, waiting the delay on disconnect when bWait. */
	public void rsiSendMessage_disconnect(boolean bWait) {
		close(bWait);
	}
}
