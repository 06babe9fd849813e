// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int DATA_AVAILABLE = 1;

	private final int eventType;

	public SerialPortEvent(SerialPort src, int eventType, boolean oldValue, boolean newValue) {
		super(src);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
