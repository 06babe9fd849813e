package zeyt.mw.terms.smartclock;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

public class SmartClockPunchSerial extends SmartClockPunch {

	// com port name "com1", "com2", etc.
	protected String com;
	protected int baud;

	@Override
	public String getDevId() {
		return com;
	}

	/**
	 * Instantiates a new smart clock punch.
	 * 
	 * @param hp
	 *        the main class instance
	 * @param _com
	 *        the com
	 * @param _baud
	 *        the baud
	 * @param rId
	 *        the reader id
	 * @param name
	 *        the my name
	 */
	public SmartClockPunchSerial(HandPunchMW hp, String _com, int _baud, int rId, String name) {
		super(hp, rId, name);
		com = _com;
		baud = _baud;

		readerId = MWUtils.leftPad(rId + "", 2, '0');
		hpMW = hp;
		myName = name;
	}

	// the comm port to use. Class variable since we want to be able to close it
	protected SerialPort portToUse = null;

	@Override
	public synchronized boolean connect() {

		// reuse the open port if the reader still answers
		if (in != null) {
			try {
				String resp = _sendMessage("S" + readerId, 3);
				if (MWUtils.equals(resp, ("S" + readerId))) return true;
			} catch (Exception e) {}
		}

		// close ports
		if (in != null) try {
			in.close();
		} catch (Exception e) {}

		if (out != null) try {
			out.close();
		} catch (Exception e) {}

		if (portToUse != null) try {
			portToUse.close();
		} catch (Exception e) {}

		try {

			// find the port and open a connection
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(com);

			// The port is opened with a 1000 ms timeout to obtain it; any failure while opening or
			// configuring returns false.
			portToUse = (SerialPort) portId.open("PunchMW", 1000);
			in = portToUse.getInputStream();
			out = portToUse.getOutputStream();

			// set the communication port attributes
			portToUse.setFlowControlMode(0);
			// The clock is driven at 7 data bits, even parity and 1 stop bit, with flow control
			// mode 0.
			portToUse.setSerialPortParams(baud, SerialPort.DATABITS_7, SerialPort.STOPBITS_1,
					SerialPort.PARITY_EVEN);
			return true;
		} catch (Exception e) {}
		return false;
	}

	@Override
	public void disconnect() {
		if (in != null) try {
			in.close();
		} catch (Exception e) {}

		if (out != null) try {
			out.close();
		} catch (Exception e) {}

		if (portToUse != null) try {
			portToUse.close();
		} catch (Exception e) {}

		// Fields are nulled so the next connect() opens the port fresh instead of probing closed
		// streams.
		portToUse = null;
		in = null;
		out = null;
	}

}
