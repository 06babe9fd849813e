package zeyt.mw.terms.rsi;

import java.io.IOException;

import zeyt.mw.MWLogger;
import zeyt.mw.StatusConsumer;

/**
 * An RSIPunchSerial that reaches the reader through a Hayes modem on the port: connect sends the
 * init string and dials phone, and the commands run once the modem reports CONNECT; disconnect
 * hangs up.
 */
public class RSIPunchModem extends RSIPunchSerial {
	protected static final int DIAL_TIMEOUT_MS = 60000;

	public String phone;
	protected String modemInit;

	public RSIPunchModem(MWLogger mwLog, String termId, int readerId, String phone, String com, String modemInit, int baud) {
		super(mwLog, termId, readerId, com, baud);
		this.phone = phone;
		this.modemInit = modemInit;
	}

	@Override
	public synchronized boolean connect(StatusConsumer sc) {
		if (!super.connect(sc))
			return false;
		try {
			setStatus(sc, "Initializing Modem");
			String init = modemInit == null || modemInit.trim().length() == 0 ? "ATZ" : modemInit.trim();
			if (!"OK".equals(at(init, READ_TIMEOUT_MS))) {
				setStatus(sc, "Modem did not answer " + init);
				disconnect(null);
				return false;
			}
			setStatus(sc, "Dialing " + phone);
			String res = at("ATDT" + phone, DIAL_TIMEOUT_MS);
			if (res == null || !res.startsWith("CONNECT")) {
				setStatus(sc, "Not Connected: " + res);
				disconnect(null);
				return false;
			}
			setStatus(sc, "Connected: " + res);
			// the rest of the result line is not part of the reader's first frame
			Thread.sleep(200);
			dropInput();
			return true;
		} catch (IOException | InterruptedException e) {
			setStatus(sc, "Could not dial: " + e);
			disconnect(null);
			return false;
		}
	}

	@Override
	public synchronized boolean disconnect(StatusConsumer sc) {
		if (isConnected()) {
			try {
				setStatus(sc, "Hanging Up");
				Thread.sleep(1000);
				out.write("+++".getBytes());
				out.flush();
				Thread.sleep(1000);
				at("ATH0", READ_TIMEOUT_MS);
			} catch (Exception e) {
				setStatus(sc, "Hang up: " + e);
			}
		}
		return super.disconnect(sc);
	}

	/**
	 * Sends an AT command and returns the first result line other than its echo, or null when
	 * none comes within timeoutMS. Input waiting before the command is dropped.
	 */
	protected String at(String cmd, long timeoutMS) throws IOException {
		// answers to earlier commands (e.g. the escape) are not this command's result
		dropInput();
		out.write((cmd + "\r").getBytes());
		out.flush();
		long end = System.currentTimeMillis() + timeoutMS;
		StringBuilder line = new StringBuilder();
		while (System.currentTimeMillis() < end) {
			int c = in.read();
			if (c < 0)
				continue;
			if (c != '\r' && c != '\n') {
				line.append((char) c);
				continue;
			}
			String l = line.toString().trim();
			line.setLength(0);
			if (l.length() > 0 && !l.equalsIgnoreCase(cmd))
				return l;
		}
		return null;
	}

	/** Drops the input already waiting. */
	protected void dropInput() throws IOException {
		while (in.available() > 0)
			in.read();
	}
}
