// Stand-in for a SmartClock time clock (a device; it is not rebuilt here). It speaks the clock's
// ASCII protocol, one command a line ending in CR, each reply ending in CR, over TCP on loopback
// or over a serial line (the device end of a socat pty pair). The transactions it hands out are the
// lines of a data file a user edits; "R" (reset) removes the ones handed out. It prints every
// command it receives: settings, employees, codes, bells and the time it is set to.
//
// Run: java -cp target/classes standin.SmartClockStandIn <port | device path> <transactions file>
// A transaction line: YYMMDDhhmm, 2 characters, the badge in 8 digits, 1 character, the type
// (0 punch, 4 job codes: 9 characters a level follow, 5 amount: the amount follows).
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartClockStandIn {
	private final File transactions;
	private final List<String> employees = new ArrayList<String>();
	private final List<String> bells = new ArrayList<String>();
	/** The list being walked by A after D, TEC or TBC; null when no list is open. */
	private List<String> listing;
	private int handedOut = 0;
	private String timeSet = null;

	public SmartClockStandIn(File transactions) {
		this.transactions = transactions;
	}

	public static void main(String[] args) throws Exception {
		SmartClockStandIn clock = new SmartClockStandIn(new File(args[1]));
		if (args[0].matches("\\d+")) {
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
				System.out.println("SmartClock stand-in on 127.0.0.1:" + server.getLocalPort());
				while (true) {
					try (Socket s = server.accept()) {
						clock.serve(s.getInputStream(), s.getOutputStream());
					} catch (IOException e) {
						System.out.println("connection closed: " + e.getMessage());
					}
				}
			}
		} else {
			System.out.println("SmartClock stand-in on " + args[0]);
			clock.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
		}
	}

	/** Answers commands until the stream ends. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder cmd = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			if (c != '\r') {
				if (c != '\n')
					cmd.append((char) c);
				continue;
			}
			String reply = answer(cmd.toString());
			cmd.setLength(0);
			if (reply != null) {
				out.write((reply + "\r").getBytes());
				out.flush();
			}
		}
	}

	/** The reply to one command, or null for the commands the clock does not answer. */
	synchronized String answer(String cmd) throws IOException {
		System.out.println("<- " + cmd);
		if (cmd.startsWith("S") && cmd.length() == 3)
			return cmd;
		if (cmd.equals("?"))
			return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		if (cmd.equals("P"))
			return "W";
		if (cmd.equals("1234"))
			return "A";
		if (cmd.equals("V"))
			return "STANDIN 1.0";
		if (cmd.equals("ME"))
			return "1500";
		if (cmd.equals("MB"))
			return "50";
		if (cmd.equals("D")) {
			List<String> records = records();
			handedOut = records.size();
			return startListing(records);
		}
		if (cmd.equals("TEC"))
			return startListing(new ArrayList<String>(employees));
		if (cmd.equals("TBC"))
			return startListing(new ArrayList<String>(bells));
		if (cmd.equals("A"))
			return listing == null ? null : next();
		if (cmd.equals("X"))
			return null;
		if (cmd.equals("R")) {
			List<String> records = records();
			Files.write(transactions.toPath(), records.subList(Math.min(handedOut, records.size()), records.size()));
			System.out.println("   transactions reset: " + handedOut + " removed");
			handedOut = 0;
			return null;
		}
		if (cmd.startsWith("T7")) {
			timeSet = cmd.substring(2);
			System.out.println("   time set to " + timeSet);
			return null;
		}
		if (cmd.equals("TER"))
			employees.clear();
		else if (cmd.equals("TBR"))
			bells.clear();
		else if (cmd.startsWith("TE="))
			employees.add(cmd.substring(3));
		else if (cmd.startsWith("TB="))
			bells.add(cmd.substring(3));
		return "A";
	}

	private String startListing(List<String> list) {
		listing = list;
		return next();
	}

	private String next() {
		if (listing.isEmpty()) {
			listing = null;
			return "E";
		}
		return listing.remove(0);
	}

	private List<String> records() throws IOException {
		List<String> ret = new ArrayList<String>();
		if (transactions.isFile())
			for (String l : Files.readAllLines(transactions.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					ret.add(l.trim());
		return ret;
	}

	public synchronized String getTimeSet() {
		return timeSet;
	}

	public synchronized List<String> getEmployees() {
		return new ArrayList<String>(employees);
	}
}
