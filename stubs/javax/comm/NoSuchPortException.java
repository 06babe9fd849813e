// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
package javax.comm;

public class NoSuchPortException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchPortException(String msg) {
		super(msg);
	}
}
