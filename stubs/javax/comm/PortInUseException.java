// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public String currentOwner;

	public PortInUseException(String owner) {
		super("Port in use" + (owner == null ? "" : " by " + owner));
		currentOwner = owner;
	}
}
