// Stand-in for a Synel time clock (a device; it is not rebuilt here). It answers the clock's
// ASCII protocol on a loopback TCP port: a frame is the command letter, the multidrop id, the data
// and a 4-character CRC, ended by EOT (0x04); a reply is ACK (0x06) or a type letter, the multidrop
// id, the data and 4 CRC characters, ended by EOT. The punch records it hands out are the lines of a
// data file a user edits (old or new record format, as the clock would store them), each removed
// when the driver acknowledges it; it prints the tables (employees, codes, settings, messages), and
// the time it receives.
//
// Run: java -cp target/classes standin.SynelStandIn <port> <records file>
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynelStandIn {
	static final int EOT = 4, ACK = 6;

	private final File records;
	private final ServerSocket server;
	/** Tables received, by type and id (e.g. "V200"), as the text of their blocks. */
	private final Map<String, String> tables = new TreeMap<String, String>();
	private final Map<String, StringBuilder> receiving = new TreeMap<String, StringBuilder>();
	private String timeSet;

	public SynelStandIn(int port, File records) throws IOException {
		this.records = records;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		SynelStandIn clock = new SynelStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Synel stand-in on 127.0.0.1:" + clock.getPort());
		clock.serve();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Takes connections (the driver opens one for each command or exchange) until closed. */
	public void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				// A connection that stays silent is dropped, as the clock does, to serve the next.
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0;) {
					if (c != EOT) {
						frame.write(c);
						continue;
					}
					String f = frame.toString("ISO-8859-1");
					frame.reset();
					String reply = answer(f.charAt(0), f.substring(2, Math.max(2, f.length() - 4)));
					out.write(reply.getBytes("ISO-8859-1"));
					out.write(EOT);
					out.flush();
				}
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("connection closed: " + e.getMessage());
			}
		}
	}

	/** The reply to one command: the reply type or ACK, the multidrop id "0", data, a CRC. */
	synchronized String answer(char cmd, String data) throws IOException {
		switch (cmd) {
		case 'B': {
			List<String> r = lines();
			return r.isEmpty() ? reply('n', "") : reply('d', r.get(0));
		}
		case 'F': {
			List<String> r = lines();
			if (!r.isEmpty()) {
				System.out.println("record acknowledged: " + r.get(0));
				Files.write(records.toPath(), r.subList(1, r.size()));
			}
			return reply((char) ACK, "");
		}
		case 'E':
			timeSet = data;
			System.out.println("time set to " + data);
			return reply((char) ACK, "");
		case 'D':
			// Model, version, terminal id, version date, function, buffer counters, table memory,
			// station type, power, user field, protocol, polling interval.
			return reply('s', "72" + "00001" + "1217260800" + "A" + "001" + "000" + "000" + "099" + "00512" + "N" + "1"
					+ "0000" + "T" + "05");
		case 'I':
			return table(data);
		default:
			System.out.println("command " + cmd + " " + data);
			return reply((char) ACK, "");
		}
	}

	/** A table operation: delete ("V200D", "@@@D" for all tables), or one block of a table ("V200R..."). */
	private String table(String data) {
		if ((data.length() >= 5 && data.charAt(4) == 'D') || data.equals("@@@D")) {
			System.out.println("table deleted: " + data.substring(0, 4));
			if (data.startsWith("@@@"))
				tables.clear();
			else
				tables.remove(data.substring(0, 4));
			return reply((char) ACK, "");
		}
		if (data.length() >= 9 && data.charAt(4) == 'R') {
			String name = data.substring(0, 4);
			int count = sn(data.substring(5, 7)), number = sn(data.substring(7, 9));
			StringBuilder sb = receiving.computeIfAbsent(name, k -> new StringBuilder());
			if (number == 1)
				sb.setLength(0);
			sb.append(data.substring(9));
			if (number == count) {
				tables.put(name, sb.toString());
				receiving.remove(name);
				System.out.println("table " + name + " received: " + sb);
			}
			return reply('t', "");
		}
		return reply((char) ACK, "");
	}

	/** The driver's 2-character block numbers (digits up to 99). */
	static int sn(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String reply(char type, String data) {
		return type + "0" + data + "0000";
	}

	private List<String> lines() throws IOException {
		List<String> ret = new ArrayList<String>();
		if (records.isFile())
			for (String l : Files.readAllLines(records.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					ret.add(l);
		return ret;
	}

	public synchronized Map<String, String> getTables() {
		return new TreeMap<String, String>(tables);
	}

	public synchronized String getTimeSet() {
		return timeSet;
	}
}
