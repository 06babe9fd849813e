/*
 * Presents one entry of an open zip archive as a DataSource, reading its bytes through the archive
 * and reporting the entry name; delete always returns false.
 */
package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntryDataSource implements DataSource {
	private final ZipFile zipFile;
	private final ZipEntry zipEntry;

	public ZipEntryDataSource(ZipFile zipFile, ZipEntry zipEntry) {
		// Both arguments are checked here, so a null fails at construction instead of at the first
		// read.
		if (zipFile == null) {
			throw new NullPointerException("zipFile");
		}
		if (zipEntry == null) {
			throw new NullPointerException("zipEntry");
		}
		this.zipFile = zipFile;
		this.zipEntry = zipEntry;
	}

	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream that the caller must close, and zipFile must still be open.
		return zipFile.getInputStream(zipEntry);
	}

	public String getName() {
		return zipEntry.getName();
	}

	public boolean delete() {
		return false;// refuse to delete ZipEntrys.
	}
}
