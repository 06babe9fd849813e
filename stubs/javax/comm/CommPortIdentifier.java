// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
// A port name is a device path (a pty from socat works) or an alias from the system property
// javax.comm.ports, e.g. -Djavax.comm.ports=COM1=/dev/pts/3,COM2=/tmp/ttyV0.
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class CommPortIdentifier {
	private final String name;
	private final String path;

	private CommPortIdentifier(String name, String path) {
		this.name = name;
		this.path = path;
	}

	private static Map<String, String> aliases() {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (String entry : System.getProperty("javax.comm.ports", "").split(",")) {
			int i = entry.indexOf('=');
			if (i > 0)
				ret.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
		}
		return ret;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ret = new Vector<CommPortIdentifier>();
		for (Map.Entry<String, String> e : aliases().entrySet())
			ret.add(new CommPortIdentifier(e.getKey(), e.getValue()));
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ret.add(new CommPortIdentifier(p.getSystemPortPath(), p.getSystemPortPath()));
		return ret.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		String path = aliases().get(name);
		if (path == null)
			path = name;
		if (name == null || !new File(path).exists())
			throw new NoSuchPortException("No such port: " + name);
		return new CommPortIdentifier(name, path);
	}

	public String getName() {
		return name;
	}

	public CommPort open(String appName, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort p;
		try {
			p = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		} catch (SerialPortInvalidPortException e) {
			throw new PortInUseException(null);
		}
		if (!p.openPort())
			throw new PortInUseException("another program");
		return new JSerialCommPort(name, p);
	}
}
