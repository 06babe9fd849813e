package zeyt.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Small stream and file helpers.
 */
public final class BasicInOutUtil {
	private BasicInOutUtil() {
	}

	/** The file's text in the platform charset, as FileWriter wrote it. */
	public static String toString(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Copies in to out with a buffer of bufSize and returns the byte count; closes neither. */
	public static int move(InputStream in, OutputStream out, int bufSize) throws IOException {
		byte[] buf = new byte[bufSize];
		int total = 0;
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** Closes c quietly; null is allowed. */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
