// Stand-in for a ZK attendance terminal (a device; it is not rebuilt here). It answers the UDP
// protocol the ZK and ZKV2 drivers speak on a loopback port: an 8-byte header (command, checksum,
// session, reply id; little-endian) and a payload. Attendance records come from a data file a user
// edits and are removed when the driver clears the log; it keeps the users, fingerprints and
// options written to it and prints them, and prints the time it is set to.
//
// Run: java -cp target/classes standin.ZKStandIn <port> <punches file> [v1|v2]
// v1 is the ZK layout (28-byte users, 16-byte punches), v2 the ZKV2 layout (72-byte users,
// 40-byte punches). A punch line: <badge> <yyyy-MM-dd> <HH:mm:ss> [in/out state] [work code].
package standin;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZKStandIn {
	static final int CMD_CONNECT = 1000, CMD_GET_TIME = 201, CMD_SET_TIME = 202, CMD_GET_FREE_SIZES = 50,
			CMD_QUERY_DATA = 1503, CMD_DATA = 1501, CMD_CLEAR_ATTLOG = 15, CMD_USER_WRQ = 8, CMD_USERTEMP_RRQ = 9,
			CMD_USERTEMP_WRQ = 10, CMD_DELETE_USER = 18, CMD_OPTIONS_RRQ = 11, CMD_OPTIONS_WRQ = 12,
			CMD_GET_VERSION = 1100, CMD_RESTART = 1004, CMD_ACK_OK = 2000, CMD_PREPARE_DATA = 1500;
	static final int SESSION = 0x2A2A;

	private final File punchesFile;
	private final boolean v2;
	/** Users by their 2-byte id (the badge for v1, the device slot for v2). */
	private final Map<Integer, byte[]> users = new TreeMap<Integer, byte[]>();
	private final Map<String, byte[]> templates = new TreeMap<String, byte[]>();
	private final Map<String, String> options = new TreeMap<String, String>();
	/** The terminal's clock less this machine's, in ms, from the last time set. */
	private long clockOffset;
	private final DatagramSocket socket;

	public ZKStandIn(int port, File punchesFile, boolean v2) throws Exception {
		this.punchesFile = punchesFile;
		this.v2 = v2;
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		ZKStandIn zk = new ZKStandIn(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 && "v2".equals(args[2]));
		System.out.println("ZK stand-in (" + (zk.v2 ? "v2" : "v1") + ") on 127.0.0.1:" + zk.getPort());
		zk.serve();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	/** Answers datagrams until the socket is closed. */
	public void serve() {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (p.getLength() < 8)
					continue;
				int cmd = word(buf, 0), replyId = word(buf, 6);
				byte[] payload = Arrays.copyOfRange(buf, 8, p.getLength());
				byte[][] reply = answer(cmd, payload);
				for (byte[] r : reply) {
					byte[] out = packet(word(r, 0), replyId, Arrays.copyOfRange(r, 2, r.length));
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				if (!socket.isClosed())
					System.out.println("error: " + e);
			}
		}
	}

	/** The replies to one request, each as command (2 bytes) followed by the payload. */
	synchronized byte[][] answer(int cmd, byte[] p) throws Exception {
		switch (cmd) {
		case CMD_GET_TIME: {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
			return ok(le(encodeTime(c), 4));
		}
		case CMD_SET_TIME: {
			String time = decodeTime(word(p, 0) | ((long) word(p, 2) << 16));
			clockOffset = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() - System.currentTimeMillis();
			System.out.println("time set to " + time);
			return ok();
		}
		case CMD_GET_FREE_SIZES: {
			byte[] sizes = new byte[v2 ? 92 : 80]; // 20 or 23 counters
			System.arraycopy(le(users.size(), 4), 0, sizes, 4 * 4, 4);
			System.arraycopy(le(punches().size(), 4), 0, sizes, 8 * 4, 4);
			return ok(sizes);
		}
		case CMD_QUERY_DATA: {
			byte[] records = p[1] == 13 ? punchRecords() : p[1] == 9 ? userRecords() : new byte[0];
			return new byte[][] { concat(le(CMD_DATA, 2), le(records.length, 4), records) };
		}
		case CMD_CLEAR_ATTLOG:
			Files.write(punchesFile.toPath(), new byte[0]);
			System.out.println("attendance log cleared");
			return ok();
		case CMD_USER_WRQ:
			users.put(word(p, 0), p);
			System.out.println("user written: " + describeUser(p));
			return ok();
		case CMD_DELETE_USER:
			System.out.println("user deleted: id " + word(p, 0) + (users.remove(word(p, 0)) == null ? " (not on the terminal)" : ""));
			return ok();
		case CMD_USERTEMP_RRQ: {
			byte[] t = templates.get(word(p, 0) + "/" + p[2]);
			if (t == null)
				return ok();
			if (!v2)
				return ok(t);
			// v2 sends a template as a transfer: its size and chunk size, the data, then OK.
			return new byte[][] { concat(le(CMD_PREPARE_DATA, 2), le(t.length, 4), le(t.length, 4)), concat(le(CMD_DATA, 2), t), ok()[0] };
		}
		case CMD_USERTEMP_WRQ:
			templates.put(word(p, 0) + "/" + p[2], Arrays.copyOfRange(p, 5, p.length));
			System.out.println("fingerprint written: id " + word(p, 0) + " finger " + p[2] + " (" + (p.length - 5) + " bytes)");
			return ok();
		case CMD_OPTIONS_WRQ: {
			String kv = new String(p, StandardCharsets.ISO_8859_1).trim().replace("\0", "");
			int i = kv.indexOf('=');
			if (i > 0)
				options.put(kv.substring(0, i), kv.substring(i + 1));
			System.out.println("option set: " + kv);
			return ok();
		}
		case CMD_OPTIONS_RRQ: {
			String name = new String(p, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
			return ok((name + "=" + options.getOrDefault(name, "") + "\0").getBytes(StandardCharsets.ISO_8859_1));
		}
		case CMD_GET_VERSION:
			return ok("Ver 6.60 stand-in\0".getBytes(StandardCharsets.ISO_8859_1));
		case CMD_RESTART:
			System.out.println("restart requested");
			return ok();
		default:
			return ok();
		}
	}

	static byte[][] ok(byte[]... payload) {
		return new byte[][] { concat(le(CMD_ACK_OK, 2), payload.length == 0 ? new byte[0] : payload[0]) };
	}

	private String describeUser(byte[] u) {
		if (v2)
			return "slot " + word(u, 0) + ", name " + text(u, 11, 24) + ", card " + (word(u, 35) | (long) word(u, 37) << 16) + ", badge " + text(u, 48, 24);
		return "badge " + word(u, 0) + ", name " + text(u, 8, 8);
	}

	private byte[] userRecords() {
		int size = v2 ? 72 : 28;
		byte[] ret = new byte[users.size() * size];
		int i = 0;
		for (byte[] u : users.values())
			System.arraycopy(u, 0, ret, size * i++, Math.min(size, u.length));
		return ret;
	}

	private List<String[]> punches() throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		if (punchesFile.isFile())
			for (String l : Files.readAllLines(punchesFile.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					ret.add(l.trim().split("\\s+"));
		return ret;
	}

	private byte[] punchRecords() throws Exception {
		List<String[]> punches = punches();
		int size = v2 ? 40 : 16;
		byte[] ret = new byte[punches.size() * size];
		for (int n = 0; n < punches.size(); n++) {
			String[] f = punches.get(n);
			Calendar c = Calendar.getInstance();
			c.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[1] + " " + f[2]));
			byte[] time = le(encodeTime(c), 4);
			int state = f.length > 3 ? Integer.parseInt(f[3]) : 0;
			int off = n * size;
			if (v2) {
				System.arraycopy(le(slotOf(f[0]), 2), 0, ret, off, 2);
				byte[] badge = f[0].getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy(badge, 0, ret, off + 2, Math.min(24, badge.length));
				System.arraycopy(time, 0, ret, off + 27, 4);
				ret[off + 31] = (byte) state;
			} else {
				System.arraycopy(le(Long.parseLong(f[0]), 4), 0, ret, off, 4);
				System.arraycopy(time, 0, ret, off + 4, 4);
				ret[off + 8] = (byte) state;
				System.arraycopy(le(f.length > 4 ? Long.parseLong(f[4]) : 0, 4), 0, ret, off + 12, 4);
			}
		}
		return ret;
	}

	/** The v2 slot of the user with this badge, 0 when the terminal does not know it. */
	private int slotOf(String badge) {
		for (Map.Entry<Integer, byte[]> e : users.entrySet())
			if (badge.equals(text(e.getValue(), 48, 24)))
				return e.getKey();
		return 0;
	}

	public synchronized List<String> userDescriptions() {
		List<String> ret = new ArrayList<String>();
		for (byte[] u : users.values())
			ret.add(describeUser(u));
		return ret;
	}

	/** "id/finger" of each fingerprint held. */
	public synchronized List<String> fingerprints() {
		return new ArrayList<String>(templates.keySet());
	}

	public synchronized Map<String, String> getOptions() {
		return new TreeMap<String, String>(options);
	}

	// ------------------------------------------------------------ encoding

	/** Seconds in the terminal's calendar of 31-day months from 2000. */
	static long encodeTime(Calendar c) {
		return ((long) ((c.get(Calendar.YEAR) % 100) * 12 + c.get(Calendar.MONTH)) * 31 + c.get(Calendar.DAY_OF_MONTH) - 1) * 86400
				+ c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	static String decodeTime(long t) {
		long s = t % 60, m = t / 60 % 60, h = t / 3600 % 24, d = t / 86400 % 31 + 1, mon = t / 86400 / 31 % 12 + 1,
				y = t / 86400 / 31 / 12;
		return String.format("20%02d-%02d-%02d %02d:%02d:%02d", y, mon, d, h, m, s);
	}

	static byte[] packet(int cmd, int replyId, byte[] payload) {
		byte[] out = concat(le(cmd, 2), le(0, 2), le(SESSION, 2), le(replyId, 2), payload);
		long sum = 0;
		for (int i = 0; i < out.length; i += 2)
			sum += (out[i] & 0xFF) | (i + 1 < out.length ? (out[i + 1] & 0xFF) << 8 : 0);
		while ((sum >> 16) != 0)
			sum = (sum & 0xFFFF) + (sum >> 16);
		System.arraycopy(le(~sum & 0xFFFF, 2), 0, out, 2, 2);
		return out;
	}

	static int word(byte[] b, int off) {
		return off + 1 < b.length ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : 0;
	}

	static String text(byte[] b, int off, int len) {
		if (b.length < off + len)
			return "";
		int end = off;
		while (end < off + len && b[end] != 0)
			end++;
		return new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
	}

	static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] ret = new byte[n];
		int i = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, ret, i, p.length);
			i += p.length;
		}
		return ret;
	}
}
