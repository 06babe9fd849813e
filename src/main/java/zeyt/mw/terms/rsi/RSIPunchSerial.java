package zeyt.mw.terms.rsi;

import java.io.IOException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import zeyt.mw.MWLogger;
import zeyt.mw.StatusConsumer;

/**
 * An RSIPunch on a serial port (8 data bits, no parity, 1 stop bit). The port stays open from
 * connect to disconnect; commands sent while it is closed fail with an IOException.
 */
public class RSIPunchSerial extends RSIPunch {
	protected String com;
	protected int baud;
	protected SerialPort portToUse = null;

	public RSIPunchSerial(MWLogger mwLog, String termId, int readerId, String com, int baud) {
		super(mwLog, termId, null, 0, readerId, 0);
		this.com = com;
		this.baud = baud;
	}

	protected void setStatus(StatusConsumer sc, String s) {
		mwLog.log("RSI " + termId, s);
		if (sc != null)
			sc.setStatus(s);
	}

	/** Opens the port; false when it cannot be opened. */
	public synchronized boolean connect(StatusConsumer sc) {
		disconnect(null);
		try {
			setStatus(sc, "Opening " + com);
			portToUse = (SerialPort) CommPortIdentifier.getPortIdentifier(com).open("PunchMW", 1000);
			portToUse.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			portToUse.enableReceiveTimeout(READ_TIMEOUT_MS);
			in = portToUse.getInputStream();
			out = portToUse.getOutputStream();
			return true;
		} catch (Exception e) {
			setStatus(sc, "Could not open " + com + ": " + e);
			disconnect(null);
			return false;
		}
	}

	public synchronized boolean disconnect(StatusConsumer sc) {
		if (portToUse != null) {
			setStatus(sc, "Closing " + com);
			portToUse.close();
		}
		portToUse = null;
		in = null;
		out = null;
		return true;
	}

	public boolean isConnected() {
		return portToUse != null;
	}

	@Override
	protected synchronized RSIResponse exchange(byte cmd, byte[] payload, int replyLen) throws IOException {
		if (!isConnected())
			throw new IOException("Not connected: " + com);
		return transfer(cmd, payload, replyLen);
	}
}
