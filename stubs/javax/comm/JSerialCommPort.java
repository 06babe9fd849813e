// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
// The open port: reads block until at least one byte by default; enableReceiveTimeout makes
// read() return -1 once the time passes; DATA_AVAILABLE events come from jSerialComm's listener.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

class JSerialCommPort extends SerialPort {
	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;
	private boolean notify = false;

	JSerialCommPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
	}

	public InputStream getInputStream() {
		return port.getInputStreamWithSuppressedTimeoutExceptions();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void enableReceiveTimeout(int ms) {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0);
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		// Any value but STOPBITS_2 gives one stop bit here, while javax.comm also has a separate
		// 1.5 stop-bit setting.
		int sb = stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		if (!port.setComPortParameters(baud, dataBits, sb, parity))
			throw new UnsupportedCommOperationException("Unsupported parameters " + baud + " " + dataBits);
	}

	/**
	 * The mode is ignored and flow control is always turned off, unlike javax.comm, which applies
	 * the mode it is given, such as RTS/CTS.
	 */
	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		if (!port.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED))
			throw new UnsupportedCommOperationException("Unsupported flow control " + mode);
	}

	public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
				SerialPortEventListener target = listener;
				if (notify && target != null)
					target.serialEvent(new SerialPortEvent(JSerialCommPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
			}
		});
	}

	public synchronized void removeEventListener() {
		port.removeDataListener();
		listener = null;
	}

	public void notifyOnDataAvailable(boolean b) {
		notify = b;
	}

	public void close() {
		port.removeDataListener();
		port.closePort();
	}
}
