package zeyt.mw.terms.smartclock;

import java.net.InetSocketAddress;
import java.net.Socket;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

/**
 * SmartClock reached over TCP: the sibling of SmartClockPunchSerial.
 */
public class SmartClockPunchIP extends SmartClockPunch {

	protected String ip;
	protected int port;

	protected Socket socket = null;

	public SmartClockPunchIP(HandPunchMW hp, String _ip, int _port, int rId, String name) {
		super(hp, rId, name);
		ip = _ip;
		port = _port;
	}

	@Override
	public String getDevId() {
		return ip;
	}

	@Override
	public synchronized boolean connect() {

		// reuse the open socket if the reader still answers
		if (in != null) {
			try {
				String resp = _sendMessage("S" + readerId, 3);
				if (MWUtils.equals(resp, ("S" + readerId))) return true;
			} catch (Exception e) {}
		}

		disconnect();

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 5000);
			// A reader that stops answering ends a read after 10 seconds instead of blocking.
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			return true;
		} catch (Exception e) {
			disconnect();
		}
		return false;
	}

	@Override
	public void disconnect() {
		if (socket != null) try {
			socket.close();
		} catch (Exception e) {}

		socket = null;
		in = null;
		out = null;
	}

}
