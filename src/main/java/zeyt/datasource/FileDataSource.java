package zeyt.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file offered under a target name (the name it gets where it is sent).
 */
public class FileDataSource implements DataSource {
	private final File file;
	private final String name;

	public FileDataSource(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public String getName() {
		return name;
	}

	public boolean delete() {
		return file.delete();
	}
}
