/*
 * Keeps one root preference node in a TreeMap that mirrors a properties file. The map is loaded
 * from the file when the node is built, and the whole map is rewritten to the file after each put
 * or remove. The node has no children and cannot be removed.
 */
package zeyt.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * A root preference node kept in a plain properties file. Every change is written to the file
 * at once, since its users never flush. The file is MWPreferences.properties in the working
 * directory, or the path in the system property zeyt.prefs.file.
 */
public class FilePreferences extends AbstractPreferences {
	public static final String FILE_PROPERTY = "zeyt.prefs.file";

	private final TreeMap<String, String> values = new TreeMap<String, String>();
	/**
	 * Field initializers run after super(parent, name) and before syncSpi, so the path is fixed
	 * when the node is built; the system property has to be set before then.
	 */
	private final File file = getPrefsFile();

	public FilePreferences(AbstractPreferences parent, String name) throws BackingStoreException {
		super(parent, name);
		// A missing file leaves values empty rather than failing.
		syncSpi();
	}

	public static File getPrefsFile() {
		return new File(System.getProperty(FILE_PROPERTY, "MWPreferences.properties"));
	}

	protected synchronized void putSpi(String key, String value) {
		values.put(key, value);
		try {
			flushSpi();
		} catch (BackingStoreException e) {
			// putSpi cannot throw a checked exception, so a failed write reaches the caller as
			// IllegalStateException wrapping the BackingStoreException.
			throw new IllegalStateException(e);
		}
	}

	protected synchronized String getSpi(String key) {
		return values.get(key);
	}

	protected synchronized void removeSpi(String key) {
		values.remove(key);
		try {
			flushSpi();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void removeNodeSpi() throws BackingStoreException {
		throw new BackingStoreException("The root node cannot be removed");
	}

	protected synchronized String[] keysSpi() {
		return values.keySet().toArray(new String[values.size()]);
	}

	protected String[] childrenNamesSpi() {
		return new String[0];
	}

	protected AbstractPreferences childSpi(String name) {
		throw new UnsupportedOperationException("FilePreferences has no child nodes");
	}

	protected synchronized void syncSpi() throws BackingStoreException {
		if (!file.isFile())
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
			throw new BackingStoreException(e);
		}
		// Clearing comes only after the file has loaded, so a read error leaves the current values
		// in place.
		values.clear();
		for (String k : p.stringPropertyNames())
			values.put(k, p.getProperty(k));
	}

	protected synchronized void flushSpi() throws BackingStoreException {
		Properties p = new Properties();
		// The sorted map is copied into a fresh Properties and stored whole, so each change
		// rewrites the entire file.
		p.putAll(values);
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "Middleware preferences");
		} catch (Exception e) {
			throw new BackingStoreException(e);
		}
	}
}
