// Stand-in for an RSI hand reader (a device; it is not rebuilt here). It answers the framed
// commands of zeyt.mw.terms.rsi.RSIPunch, whose command codes, frame and CRC it follows (they are
// not checked against a physical reader), on a loopback TCP port or on the device end of a socat
// pty pair; with "modem" it first answers a Hayes modem's AT commands (OK, CONNECT on ATDT) and
// goes back to them on "+++". The data-log entries it hands out are the lines of a data file a
// user edits, each removed once the driver asks for the next one; it keeps the user records, time
// zones, setup, bells and menu written to it and prints them.
//
// Run: java -cp target/classes standin.RSIReaderStandIn <port | device path> <data log file> [reader id] [modem]
// A data-log line: <format> <yyyyMMddHHmmss> <id> [<TA type> <code>], or for an enrolment
// 1 <yyyyMMddHHmmss> <id> <template, 18 hex digits>. Format 7 is a punch (TA type 1 in, 3 out,
// 2 in/meal, 5 out/meal, 7 code; 0x34 an amount, 0x40-0x44 cost centers, 0x20-0x25 exceptions,
// added to the punch before them), 3 an unknown identity. Lines starting with # are skipped.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zeyt.mw.terms.rsi.RSIPunch;

public class RSIReaderStandIn {
	private final File dataLog;
	private final int readerId;
	private final boolean modem;
	/** User records as written (16 bytes, or 77 for an extended record), by id. */
	private final Map<String, byte[]> users = new TreeMap<String, byte[]>();
	private final byte[] setup = new byte[RSIPunch.RSI_LEN_SETUP];
	private final byte[] extSetup = new byte[RSIPunch.RSI_LEN_EXT_SETUP];
	private byte[] timeZones, menu;
	private String bells, timeSet;
	private boolean handedOut = false;
	private ServerSocket server;

	public RSIReaderStandIn(File dataLog, int readerId, boolean modem) {
		this.dataLog = dataLog;
		this.readerId = readerId;
		this.modem = modem;
		setup[62] = 100; // reject threshold
		byte[] ready = "   ENTER ID   ".getBytes();
		System.arraycopy(ready, 0, extSetup, 0, ready.length);
	}

	public static void main(String[] args) throws Exception {
		RSIReaderStandIn reader = new RSIReaderStandIn(new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0,
				args.length > 3 && args[3].equals("modem"));
		if (args[0].matches("\\d+")) {
			reader.listen(Integer.parseInt(args[0]));
			System.out.println("RSI reader stand-in on 127.0.0.1:" + reader.getPort());
			reader.serve();
		} else {
			System.out.println("RSI reader stand-in on " + args[0]);
			reader.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
		}
	}

	public void listen(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Takes connections (one for each command, or one kept open) until closed. */
	public void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("connection closed: " + e.getMessage());
			}
		}
	}

	/** Answers until the stream ends. */
	public void serve(InputStream input, OutputStream out) throws IOException {
		PushbackInputStream in = new PushbackInputStream(input);
		boolean connected = !modem;
		while (true) {
			if (!connected) {
				String cmd = readLine(in);
				if (cmd == null)
					return;
				System.out.println("<- " + cmd);
				connected = cmd.toUpperCase().startsWith("ATD");
				out.write((connected ? "\r\nCONNECT 9600\r\n" : "\r\nOK\r\n").getBytes());
				out.flush();
				continue;
			}
			int c = in.read();
			if (c < 0)
				return;
			if (modem && c == '+') {
				in.read();
				in.read();
				System.out.println("<- +++");
				out.write("\r\nOK\r\n".getBytes());
				out.flush();
				connected = false;
				continue;
			}
			in.unread(c);
			int[] len = new int[1];
			byte[] reply = answer(RSIPunch.readFrame(in, len), len[0]);
			if (reply != null) {
				out.write(reply);
				out.flush();
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\r';) {
			if (c < 0)
				return null;
			if (c != '\n')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** The reply frame to one request frame, or null when it is not addressed to this reader. */
	synchronized byte[] answer(byte[] frame, int len) throws IOException {
		int start = 0;
		while (frame[start] != 0x0A)
			start++;
		int crc = 0;
		for (int i = start + 1; i < frame.length - 2; i++)
			crc = RSIPunch.getCRC(frame[i], crc);
		if ((frame[start + 1] & 0xFF) != readerId || frame[frame.length - 2] != (byte) crc
				|| frame[frame.length - 1] != (byte) (crc >> 8))
			return null;
		byte cmd = (byte) (frame[start + 2] & 0x7F);
		byte[] p = Arrays.copyOfRange(frame, frame.length - 2 - len, frame.length - 2);
		String id = p.length >= 5 ? RSIPunch.UNPACK_NUM(p, 5).replaceFirst("^0+", "") : "";
		byte[] data = new byte[] { 0 };
		switch (cmd) {
		case RSIPunch.RSI_CMD_STATUS_CRC:
		case RSIPunch.RSI_CMD_IDLE:
		case RSIPunch.RSI_CMD_RESUME:
			break;
		case RSIPunch.RSI_CMD_DATA_LOG:
			data = dataLogElement(p[0] == 1);
			break;
		case RSIPunch.RSI_CMD_SEND_USER:
		case RSIPunch.RSI_CMD_SEND_LAST_USER:
		case RSIPunch.RSI_CMD_SEND_EXT_USER:
			int size = cmd == RSIPunch.RSI_CMD_SEND_EXT_USER ? RSIPunch.RSI_LEN_EXT_USER : RSIPunch.RSI_LEN_USER;
			data = Arrays.copyOf(users.getOrDefault(id, new byte[size]), size);
			if (cmd == RSIPunch.RSI_CMD_SEND_LAST_USER && !users.containsKey(id))
				System.arraycopy(p, 0, data, 0, 5);
			break;
		case RSIPunch.RSI_CMD_HERE_IS_USER:
		case RSIPunch.RSI_CMD_HERE_IS_EXT_USER:
			users.put(id, p);
			System.out.println("user " + id + ": " + hex(p));
			break;
		case RSIPunch.RSI_CMD_REMOVE_USER:
			users.remove(id);
			System.out.println("user " + id + " removed");
			break;
		case RSIPunch.RSI_CMD_CLEAR_USERS:
			users.clear();
			System.out.println("users cleared");
			break;
		case RSIPunch.RSI_CMD_TIME_ZONES:
			timeZones = p;
			System.out.println("time zones: " + hex(p));
			break;
		case RSIPunch.RSI_CMD_READER_INFO:
			data = new byte[RSIPunch.RSI_LEN_READER_INFO];
			data[0] = 2; // model HP-4000
			byte[] name = "Stand-in reader".getBytes();
			System.arraycopy(name, 0, data, 22, name.length);
			data[44] = (byte) 0xE8; // 1000 users
			data[45] = 3;
			data[48] = (byte) users.size();
			break;
		case RSIPunch.RSI_CMD_SEND_SETUP:
			data = setup;
			break;
		case RSIPunch.RSI_CMD_HERE_IS_SETUP:
			System.arraycopy(p, 0, setup, 0, setup.length);
			System.out.println("setup: reject threshold " + (setup[62] & 0xFF) + ", am/pm " + setup[104] + ", accounting "
					+ setup[88]);
			break;
		case RSIPunch.RSI_CMD_SEND_EXT_SETUP:
			data = extSetup;
			break;
		case RSIPunch.RSI_CMD_HERE_IS_EXT_SETUP:
			System.arraycopy(p, 0, extSetup, 0, extSetup.length);
			System.out.println("ready string: " + getReadyString());
			break;
		case RSIPunch.RSI_CMD_DATA_BANK:
			data = dataBank((p[0] & 0xFF) | (p[1] & 0xFF) << 8);
			break;
		case RSIPunch.RSI_CMD_BEEP:
			System.out.println("beep " + p[0] + " x" + p[1]);
			break;
		case RSIPunch.RSI_CMD_BELLS:
			bells = new String(p, "ISO-8859-1");
			System.out.println("bells: " + bells);
			break;
		case RSIPunch.RSI_CMD_FKEY_DATA:
			menu = p;
			System.out.println("menu: " + (p[0] == (byte) 0xFF ? "cleared" : p.length + " bytes"));
			break;
		case RSIPunch.RSI_CMD_TIME:
			timeSet = String.format("20%02d-%02d-%02d %02d:%02d:%02d", p[5], p[4], p[3], p[2], p[1], p[0]);
			System.out.println("time set: " + timeSet);
			break;
		default:
			cmd = RSIPunch.RSI_REPLY_NAK;
			data = new byte[] { 1 };
		}
		System.out.println("<- " + (char) cmd + " (" + len + " bytes)");
		byte[] reply = RSIPunch.getFrame(0xFF, cmd, data);
		// a reply starts at the 0x0A sync byte
		return Arrays.copyOfRange(reply, 1, reply.length);
	}

	private List<String> entries() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(dataLog.toPath()))
			if (l.trim().length() > 0 && !l.startsWith("#"))
				lines.add(l.trim());
		return lines;
	}

	/** The first entry of the log (after removing the one handed out unless sendPrev), or an empty record. */
	private byte[] dataLogElement(boolean sendPrev) throws IOException {
		List<String> lines = entries();
		if (!sendPrev && handedOut && !lines.isEmpty()) {
			lines.remove(0);
			Files.write(dataLog.toPath(), lines);
		}
		byte[] d = new byte[RSIPunch.RSI_LEN_DATA_LOG];
		handedOut = !lines.isEmpty();
		if (!handedOut)
			return d;
		String[] f = lines.get(0).split("\\s+");
		d[0] = (byte) readerId;
		String t = f[1];
		for (int i = 0; i < 6; i++) // second, minute, hour, day, month, year
			d[1 + i] = (byte) Integer.parseInt(t.substring(12 - 2 * i, 14 - 2 * i));
		d[7] = (byte) Integer.parseInt(f[0]);
		System.arraycopy(RSIPunch.PACK_NUM(f[2], 5), 0, d, 8, 5);
		if (d[7] == 1 && f.length > 3) {
			byte[] rec = new byte[RSIPunch.RSI_LEN_USER];
			System.arraycopy(d, 8, rec, 0, 5);
			for (int i = 0; i < 9; i++)
				rec[5 + i] = (byte) Integer.parseInt(f[3].substring(2 * i, 2 * i + 2), 16);
			users.put(f[2], rec);
		} else if (f.length > 4) {
			d[13] = (byte) (int) Integer.decode(f[3]);
			System.arraycopy(RSIPunch.PACK_NUM(f[4], 4), 0, d, 14, 4);
		}
		return d;
	}

	/** Bank n of the user records laid end to end, filled with 0xFF. */
	private byte[] dataBank(int n) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] u : users.values())
			all.write(u, 0, u.length);
		byte[] bank = new byte[RSIPunch.RSI_LEN_DATA_BANK];
		Arrays.fill(bank, (byte) 0xFF);
		byte[] b = all.toByteArray();
		if (n * bank.length < b.length)
			System.arraycopy(b, n * bank.length, bank, 0, Math.min(bank.length, b.length - n * bank.length));
		return bank;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	public synchronized Map<String, byte[]> getUsers() {
		return new TreeMap<String, byte[]>(users);
	}

	public synchronized String getReadyString() {
		return new String(extSetup, 0, 14).trim();
	}

	public synchronized int getRejectThreshold() {
		return setup[62] & 0xFF;
	}

	public synchronized byte[] getTimeZones() {
		return timeZones;
	}

	public synchronized byte[] getMenu() {
		return menu;
	}

	public synchronized String getBells() {
		return bells;
	}

	public synchronized String getTimeSet() {
		return timeSet;
	}
}
