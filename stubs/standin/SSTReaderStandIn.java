// Stand-in for an SST (NBR) badge reader (a device; it is not rebuilt here). The real reader
// connects to the middleware, sends its punch log and asks the middleware to validate badges; it
// also takes commands from the middleware's Functions dialog on its port 23.
//
// Run: java -cp target/classes standin.SSTReaderStandIn <middleware host> <port> <data file> [command port]
// It connects to the middleware, sends the punch log lines of the data file between "NBR<id>" and
// "END", then one "Accept <badge>?" request per "accept <badge>" line, printing everything the
// middleware answers; it answers the time set and each employee with one character. Then it
// listens on 127.0.0.1:<command port> (default 23), prints the commands it receives and answers
// "PN" (the parameters) with a listing that ends with its response time-out.
// Data file lines: "<n> yyyy/MM/dd HH:mm:ss Granted|Denied <badge>" (the log), "accept <badge>".
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SSTReaderStandIn {

	public static void main(String[] args) throws Exception {
		talkTo(args[0], Integer.parseInt(args[1]), new File(args[2]), System.out);
		try (ServerSocket server = new ServerSocket(args.length > 3 ? Integer.parseInt(args[3]) : 23, 5,
				InetAddress.getLoopbackAddress())) {
			System.out.println("SST reader stand-in: commands on 127.0.0.1:" + server.getLocalPort());
			while (true)
				acceptCommands(server, System.out);
		}
	}

	/** Sends the punch log and the accept requests of the data file; everything is printed to log. */
	public static void talkTo(String host, int port, File dataFile, PrintStream log) throws Exception {
		List<String> punches = new ArrayList<String>(), accepts = new ArrayList<String>();
		for (String l : Files.readAllLines(dataFile.toPath())) {
			if (l.trim().isEmpty() || l.startsWith("#"))
				continue;
			if (l.startsWith("accept "))
				accepts.add(l.substring(7).trim());
			else
				punches.add(l.trim());
		}
		try (Socket s = new Socket(host, port)) {
			OutputStream out = s.getOutputStream();
			Thread reader = new Thread(() -> answer(s, out, log));
			reader.setDaemon(true);
			reader.start();
			// The middleware frames by read, so each part goes in a write of its own.
			send(out, "NBR1 STANDIN\r\n", log);
			for (String p : punches)
				send(out, p + "\r\n", log);
			send(out, "END\r\n", log);
			Thread.sleep(3000);
			for (String badge : accepts) {
				send(out, "Accept " + badge + "?\r\n", log);
				Thread.sleep(1500);
			}
		}
	}

	private static void send(OutputStream out, String text, PrintStream log) throws Exception {
		log.print("-> " + text.replace("\r\n", "\n"));
		out.write(text.getBytes());
		out.flush();
		Thread.sleep(200);
	}

	/** Prints the middleware's lines and answers the time set and each employee with "A". */
	private static void answer(Socket s, OutputStream out, PrintStream log) {
		try {
			InputStream in = s.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) >= 0;) {
				if (c == '\r')
					continue;
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				log.println("<- " + line);
				if (line.length() > 0 && (line.charAt(0) == '+' || line.toString().startsWith("AN000"))) {
					out.write('A');
					out.flush();
				} else if (line.toString().equals("PN")) {
					// The parameter listing, which ends with the response time-out.
					out.write("unit: STANDIN\r\nresp.timeout: 5\r\n".getBytes());
					out.flush();
				}
				line.setLength(0);
			}
		} catch (IOException e) {
		}
	}

	/** Takes one connection of the Functions dialog and prints its commands. */
	public static void acceptCommands(ServerSocket server, PrintStream log) throws IOException {
		try (Socket s = server.accept()) {
			answer(s, s.getOutputStream(), log);
		}
	}
}
