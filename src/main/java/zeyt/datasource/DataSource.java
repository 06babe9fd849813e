/*
 * Named source of bytes that can be opened as a stream and asked to delete itself.
 */
package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
	abstract public InputStream getInputStream() throws IOException;

	abstract public String getName();

	abstract public boolean delete();
}
