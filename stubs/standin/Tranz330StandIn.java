// Stand-in for a Hayes modem with a Tranz 330 terminal dialling in behind it (devices; they are not
// rebuilt here). It serves the device end of a socat pty pair: as the modem it answers the AT
// commands with OK, rings when a call is waiting, answers ATA with CONNECT and ends a call with
// NO CARRIER; as the terminal it sends the frames of the call, STX text ETX and the XOR check byte,
// with "|" in the file standing for the field separator FS. The call is the lines of a file a user
// edits: the first (HEAD, or VFI for a code download) goes on the middleware's ENQ, each next one on
// its ACK, then "DATA?" for each command it is sent, until EOT; the file is emptied when the call
// ends. A call the middleware leaves unanswered for 30 seconds is dropped and rung again. In a
// code download each frame ends with a CRC16 (high byte first), checked and acknowledged.
// It prints what it receives.
//
// Run: java -cp target/classes standin.Tranz330StandIn <device path> <call file>
// A call: HEAD|<serial>|<company id>|<time zone>|<employee digest>|V3|<code digest>|<phone>, then
// PUNCH|1|<badge>-<in/out>-<type>-<valid>-<time> lines, a code or amount for the punch before it as
// PUNCH|1|<value>-C<n> or PUNCH|1|<value>-A<n>. A code download: VFI.<serial>,TRANZ-330.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Tranz330StandIn {
	static final int STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 0x15, FS = 0x1C;

	private final File calls;
	private OutputStream out;
	private boolean connected = false, upload = false;
	private List<String> call;
	private int next;
	private long lastInput;
	private byte[] lastFrame;
	/** The frames received in calls, FS shown as "|", marked when their check byte is wrong. */
	private final List<String> received = new ArrayList<String>();

	public Tranz330StandIn(File calls) {
		this.calls = calls;
	}

	public static void main(String[] args) throws Exception {
		File port = new File(args[0]);
		System.out.println("Tranz 330 stand-in on " + args[0]);
		new Tranz330StandIn(new File(args[1])).serve(new FileInputStream(port), new FileOutputStream(port));
	}

	/** Answers until the stream ends; rings every 2 seconds while a call waits in the file. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		this.out = out;
		Thread ringer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(2000);
					ringIfWaiting();
				} catch (Exception e) {
					return;
				}
			}
		});
		ringer.setDaemon(true);
		ringer.start();
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			lastInput = System.currentTimeMillis();
			if (!connected) {
				if (c != '\r') {
					line.append((char) c);
					continue;
				}
				atCommand(line.toString().trim());
				line.setLength(0);
			} else if (c == STX) {
				frame(in);
			} else if (c == ENQ && call != null && next == 0) {
				send(call.get(next++));
			} else if (c == ACK && call != null && !upload) {
				send(next < call.size() ? call.get(next++) : "DATA?");
			} else if (c == NAK && lastFrame != null) {
				write(lastFrame);
			} else if (c == EOT) {
				System.out.println("<- EOT");
				Files.write(calls.toPath(), new byte[0]);
				connected = false;
				call = null;
				write("\r\nNO CARRIER\r\n".getBytes());
			}
		}
		ringer.interrupt();
	}

	private synchronized void atCommand(String cmd) throws IOException {
		if (cmd.isEmpty())
			return;
		System.out.println("<- " + cmd);
		if (cmd.toUpperCase().startsWith("ATA") && call != null) {
			connected = true;
			next = 0;
			write("\r\nCONNECT 1200\r\n".getBytes());
		} else {
			write("\r\nOK\r\n".getBytes());
		}
	}

	private synchronized void ringIfWaiting() throws IOException {
		if (connected && System.currentTimeMillis() - lastInput > 30000) {
			// the middleware went quiet (a closed port drops the line): the call is lost, not done
			System.out.println("-- no answer for 30 s, hanging up");
			connected = false;
		}
		if (connected)
			return;
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(calls.toPath()))
			if (!l.trim().isEmpty())
				lines.add(l.trim());
		if (lines.isEmpty())
			return;
		call = lines;
		upload = lines.get(0).startsWith("VFI");
		write("\r\nRING\r\n".getBytes());
	}

	/** Reads a frame after its STX: a command of the call, or in a code download a line of code. */
	private void frame(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int c;
		while (((c = in.read()) & 0x7F) != ETX) {
			if (c < 0)
				throw new IOException("closed");
			text.write(c);
		}
		byte[] t = text.toByteArray();
		boolean ok;
		if (upload) {
			long crc = 0;
			for (byte b : t)
				crc = crc16(b, crc);
			crc = crc16(c, crc);
			ok = ((in.read() << 8) | in.read()) == crc;
		} else {
			int lrc = ETX;
			for (byte b : t)
				lrc ^= b;
			ok = in.read() == lrc;
		}
		String s = new String(t, "ISO-8859-1").replace((char) FS, '|') + (ok ? "" : " (bad check byte)");
		System.out.println("<- " + s);
		synchronized (this) {
			received.add(s);
		}
		if (upload)
			write(new byte[] { (byte) (ok ? ACK : NAK) });
		else
			send("DATA?");
	}

	/** CRC16 step of the code download frames. */
	static long crc16(int data, long crc) {
		data &= 0xFF;
		long tmp = 0xFFFF & ((crc >> 8) ^ data);
		tmp = 0xFFFF & ((tmp >> 4) ^ tmp);
		tmp = 0xFFFF & ((tmp >> 2) ^ tmp);
		tmp = 0xFFFF & ((tmp >> 1) ^ tmp);
		tmp = 0xFFFF & ((tmp << 2) ^ tmp);
		tmp = 0xFFFF & ((tmp << 15) ^ tmp);
		return 0xFFFF & ((crc << 8) ^ tmp);
	}

	/** Sends text as a terminal frame with its XOR check byte. */
	private void send(String text) throws IOException {
		byte[] t = text.replace('|', (char) FS).getBytes("ISO-8859-1");
		byte[] f = new byte[t.length + 3];
		f[0] = STX;
		System.arraycopy(t, 0, f, 1, t.length);
		f[t.length + 1] = ETX;
		for (int i = 1; i <= t.length + 1; i++)
			f[t.length + 2] ^= f[i];
		System.out.println("-> " + text);
		lastFrame = f;
		write(f);
	}

	/** Writes after a pause, so the middleware reads each reply on its own. */
	private synchronized void write(byte[] b) throws IOException {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		out.write(b);
		out.flush();
	}

	public synchronized List<String> getReceived() {
		return new ArrayList<String>(received);
	}
}
