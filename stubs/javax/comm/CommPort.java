// Stand-in for the Java Communications API (javax.comm), which no registry serves. The work is
// handed on to the served jSerialComm library.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
	protected String name;

	public String getName() {
		return name;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

	public abstract void close();
}
