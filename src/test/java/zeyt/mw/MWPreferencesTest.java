/*
 * Checks that values one MWPreferences instance writes are read back by a fresh instance from the
 * file named by the FilePreferences system property, and that the file does not hold the password
 * in plain text.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zeyt.util.prefs.FilePreferences;

class MWPreferencesTest {

	@Test
	void plainAndEncryptedPreferencesReadBackFromTheFile(@TempDir Path dir) throws Exception {
		File f = dir.resolve("prefs.properties").toFile();
		// The store is pointed at the temp file; the finally block clears the property so later
		// tests do not write to this file.
		System.setProperty(FilePreferences.FILE_PROPERTY, f.getPath());
		try {
			MWPreferences p = new MWPreferences(3);
			p.setWebappsIP("localhost");
			p.setSystemPassword("s3cret");

			MWPreferences again = new MWPreferences(3);
			assertEquals("localhost", again.getWebappsIP());
			assertEquals("s3cret", again.getSystemPassword());
			String text = new String(Files.readAllBytes(f.toPath()));
			// The 3 passed to the constructor shows up in the stored key.
			assertTrue(text.contains("WebApps.3.WebappsIP=localhost"));
			assertFalse(text.contains("s3cret"), "the password is stored encrypted");
		} finally {
			System.clearProperty(FilePreferences.FILE_PROPERTY);
		}
	}
}
