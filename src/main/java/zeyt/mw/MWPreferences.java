/*
 * Keeps settings as string entries in a file-backed Preferences store and reads each through typed
 * getters with defaults. Keys are prefixed with "WebApps.", plus the instance id when it is not 0,
 * so several instances can share one store. When the preferences file is missing, entries are
 * first copied from the Java system preferences root, or from the user root when the system root
 * cannot be written. Booleans are kept as "1"/"0" and numbers as decimal text, and password values
 * go through StringUtilsEx for encryption.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import zeyt.util.StringUtilsEx;
import zeyt.util.prefs.FilePreferences;

public class MWPreferences {
	protected Preferences pref = null;
	protected String externalId;
	/**
	 * 0 selects the plain key prefix; any other value is added to every key.
	 */
	protected int myId = 0;

	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Any failure in creating, importing or test-writing the store is only printed, so the object
	 * is still built.
	 */
	public MWPreferences(int id) {
		myId = id;

		try {
			pref = new FilePreferences(null, "");
			importPropertiesFromRegistryIfNeeded(pref);
			testPref(pref); //Test
		}
		catch (Exception e) {
			//Cannot read from preference
			handlePrefException(e);
		}
	}
	
	// Move Registry properties to a file if not already there
	private void importPropertiesFromRegistryIfNeeded(Preferences pref) {
		// Runs only when the preferences file is missing or is a directory; once the file exists
		// the registry is not read again.
		File configFile = FilePreferences.getPrefsFile();
		if (!configFile.exists() || configFile.isDirectory()) {
			try {
				Preferences registryPref = getPrefsFromRegistry();
				Logger.getLogger(MWPreferences.class.getName()).info("Missing preferences file, importing properties from Registry (" + (registryPref.isUserNode() ? "User" : "System") + " node)...");
				// Keys are copied as they stand, without getKey, so entries keep the exact names
				// they had in the registry node.
				for (String key : registryPref.keys()) {
					String value = registryPref.get(key, null);
					if (value != null) {
						pref.put(key, value);
					}
				}
			}
			catch (BackingStoreException e) {
				handlePrefException(e);
			}
			catch (Exception e) {
				handlePrefException(e);
			}
		}
	}

	// Get the existing Registry Preferences node (if any)
	private Preferences getPrefsFromRegistry() throws Exception {
		Preferences pref;
		try {
			// The test write decides the node: a system root that cannot be written falls back to
			// the user root. If that write fails too, the exception reaches the caller, which
			// prints it and imports nothing.
			pref = Preferences.systemRoot(); //Default to system level if possible
			testPref(pref); //Test
		}
		catch (Exception e) {
			//Cannot read from system area
			//Revert to user area
			handlePrefException(e);
			pref = Preferences.userRoot();
			testPref(pref); //Test
		}
		return pref;
	}

	private void testPref(Preferences pref) throws Exception {
		// Leaves a Test=1 entry in whichever store it probes.
		pref.put("Test", "1"); //Test
	}

	private void handlePrefException(Exception e) {
        e.printStackTrace();
	}
	
	/**
	 * For example key "Debug" becomes "WebApps.Debug" when myId is 0 and "WebApps.3.Debug" when it
	 * is 3.
	 */
	protected String getKey(String key) {
		if (myId == 0)
			return "WebApps." + key;
		else return "WebApps." + myId + "." + key;
	}
	public String getPref(String key, String defValue) {
		return pref.get(getKey(key), defValue);
	}
	/**
	 * Only "1" reads as true, so a stored "true" or "yes" comes back false; an absent key yields
	 * the default.
	 */
	public boolean getPref(String key, boolean defValue) {
		String s = pref.get(getKey(key), defValue?"1":"0");
		return "1".equals(s);
	}
	/**
	 * A stored value that does not parse, such as "abc", returns the default instead of throwing.
	 */
	public int getPrefInt(String key, int defValue) {
		String s = pref.get(getKey(key), defValue+"");
		try {
			return Integer.parseInt(s);
		}
		catch (Exception e) {
			return defValue;
		}
	}
	/**
	 * Same rule as getPrefInt, for long values.
	 */
	public long getPrefLong(String key, long defValue) {
		String s = pref.get(getKey(key), defValue+"");
		try {
			return Long.parseLong(s);
		}
		catch (Exception e) {
			return defValue;
		}
	}
	/**
	 * Returns decrypted text for an encrypted entry. A plain entry that differs from the default
	 * is stored encrypted but returned as read, so the next call takes the decrypt branch; the
	 * default itself is never written.
	 */
	public String getPrefD(String key, String defValue) {
		String val = getPref(key, defValue);
		if (StringUtilsEx.isStringEncrypted(val)) {
			return StringUtilsEx.getStringD(val);
		}
		//If not encrypted and not the defValue, store it encrypted
		else if (val != null && !val.equals(defValue)) {
			setPrefE(key, val);
		}
		return val;
	}
	public void setPref(String key, String val) {
		pref.put(getKey(key), val);
	}
	public void setPref(String key, boolean val) {
		pref.put(getKey(key), val?"1":"0");
	}
	public void setPrefInt(String key, int val) {
		pref.put(getKey(key), Integer.toString(val));
	}
	public void setPrefLong(String key, long val) {
		pref.put(getKey(key), Long.toString(val));
	}
	/**
	 * All encrypted setters go through here, so getPrefD can recognize the stored form.
	 */
	public void setPrefE(String key, String val) {
		setPref(key, StringUtilsEx.getStringE(val));
	}

	/// GeneratedMWId ///////////////////////////////////////////////////////////////////////////
	public String getGeneratedMWId() {
		return getMWId();
	}
	/**
	 * Synchronized so two first callers cannot generate and store two different ids; once stored,
	 * the same 128-character string comes back each time.
	 */
	protected synchronized String getMWId() {
		String s = getPref("GeneratedId", null);
		if (s == null) {
			s = generateRandomString(128);
			setPref("GeneratedId", s);
		}
		return s;
	}
	/// UseHTTPS ////////////////////////////////////////////////////////////////////////////////
	public boolean isUseHTTPS() {
		return getPref("UseHTTPS", false);
	}
	public void setUseHTTPS(boolean b) {
		setPref("UseHTTPS", b);
	}
	/// Debug ///////////////////////////////////////////////////////////////////////////////////
	public boolean isDebug() {
		return getPref("Debug", false);
	}
	public void setDebug(boolean b) {
		setPref("Debug", b);
	}
	/// ProxyServer /////////////////////////////////////////////////////////////////////////////
	public void setProxyServer(String s) {
		setPref("ProxyServer", s);
	}
	public String getProxyServer() {
		return getPref("ProxyServer", "");
	}
	/// ProxyUser ///////////////////////////////////////////////////////////////////////////////
	public void setProxyUser(String s) {
		setPref("ProxyUser", s);
	}
	public String getProxyUser() {
		return getPref("ProxyUser", "");
	}
	/// ProxyPassword ///////////////////////////////////////////////////////////////////////////
	public void setProxyPassword(String s) {
		setPrefE("ProxyPassword", s);
	}
	public String getProxyPassword() {
		return getPrefD("ProxyPassword", "");
	}
	/// ProxyPort ///////////////////////////////////////////////////////////////////////////////
	public int getProxyPort() {
		// -1 is returned when no port is stored.
		return getPrefInt("ProxyPort", -1);
	}
	public void setProxyPort(int i) {
		setPrefInt("ProxyPort", i);
	}
	/// WebappsIP ///////////////////////////////////////////////////////////////////////////////
	public String getWebappsIP() {
		// Without a stored address, reads the first line of a defaultserver.txt resource, found
		// through GUI's class loader and then the system loader, and stores it. getFile gives the
		// URL's path, so the read works only when the resource lies on the file system; otherwise,
		// or when it is absent, the fixed host is returned and not stored. An empty file gives the
		// same host but stores it.
		String ip = null;
		ip = getPref("WebappsIP", null);
		if (ip == null) {
			URL defIPFile = GUI.class.getClassLoader().getResource("defaultserver.txt");
			if (defIPFile == null) {
				defIPFile = ClassLoader.getSystemResource("defaultserver.txt");				
			}
			try {
				BufferedReader br = new BufferedReader(new FileReader(defIPFile.getFile()));
				String line = br.readLine();
				if (line == null) {
					ip = "middleware.example";
				}
				else {
					ip = line;
				}
				br.close();
				setWebappsIP(ip);
			} catch (Exception e) {
				ip = "middleware.example";
			}
		}
		return ip;
	}
	public void setWebappsIP(String s) {
		setPref("WebappsIP", s);
	}
	/// LatestLibrary ///////////////////////////////////////////////////////////////////////////
	public String getLatestLibraryDigest() {
		return getPref("LatestLibraryDigest", null);
	}
	public void setLatestLibraryDigest(String s) {
		setPref("LatestLibraryDigest", s);
	}
	/// WebappsPort /////////////////////////////////////////////////////////////////////////////
	public int getWebappsPort() {
		String ip = getWebappsIP();
		if (isDev(ip)) {
			return getPrefInt("WebappsPort", 8080);
		}
		else {
			return 443;
		}
	}
	public void setWebappsPort(int i) {
		setPrefInt("WebappsPort", i);
	}
	/// LastConnectedIP /////////////////////////////////////////////////////////////////////////
	public String getLastConnectedIP() {
		return getPref("LastConnectedIP", null);
	}
	public void setLastConnectedIP(String s) {
		setPref("LastConnectedIP", s);
	}
	/// LastConnectedPort ///////////////////////////////////////////////////////////////////////
	public int getLastConnectedPort() {
		String ip = getLastConnectedIP();
		if (isDev(ip)) {
			return getPrefInt("LastConnectedPort", 8080);
		}
		else {
			return 443;
		}
	}
	public void setLastConnectedPort(int i) {
		setPrefInt("LastConnectedPort", i);
	}
	/**
	 * Prefixes match case-sensitively; only localhost ignores case. Null counts as not
	 * development.
	 */
	private boolean isDev(String ip) {
		return ip != null && 
				(ip.startsWith("dev") || ip.startsWith("wfrmw") || ip.startsWith("kap-wfr") || ip.equalsIgnoreCase("localhost"));
	}
	/// CompId //////////////////////////////////////////////////////////////////////////////////
	public String getCompId() {
		return getPref("SystemCompId", null);
	}
	public void setCompId(String s) {
		setPref("SystemCompId", s);
	}
	/// SystemPassword //////////////////////////////////////////////////////////////////////////
	public String getSystemPassword() {
		return getPrefD("SystemPassword", null);
	}
	public void setSystemPassword(String s) {
		setPrefE("SystemPassword", s);
	}
	/// LogFileName /////////////////////////////////////////////////////////////////////////////
	public String getLogFileName() {
		return getPref("LogFileName", null);
	}
	public void setLogFileName(String s) {
		setPref("LogFileName", s);
	}
	/// DeleteLogFilesAfter /////////////////////////////////////////////////////////////////////
	public int getDeleteLogFilesAfter() {
		// Default 30 days; MWLogger takes this value in init.
		return getPrefInt("DeleteLogFilesAfter", 30);
	}
	public void setDeleteLogFilesAfter(int i) {
		setPrefInt("DeleteLogFilesAfter", i);
	}
	/// FullUpdateInterval //////////////////////////////////////////////////////////////////////
	public int getFullUpdateInterval() {
		return getPrefInt("FullUpdateInterval", 600);
	}
	public void setFullUpdateInterval(int i) {
		setPrefInt("FullUpdateInterval", i);
	}
	/// SmallUpdateInterval /////////////////////////////////////////////////////////////////////
	public int getSmallUpdateInterval() {
		return getPrefInt("SmallUpdateInterval", 60);
	}
	public void setSmallUpdateInterval(int i) {
		setPrefInt("SmallUpdateInterval", i);
	}
	/// MessagesToIgnore ////////////////////////////////////////////////////////////////////////
	public String getMessagesToIgnore() {
		// The default holds two message codes separated by a pipe.
		return getPref("MessagesToIgnore", "NO_SUCH_ACCOUNT|UNKNOWN_DEVICE_TYPE");
	}
	public void setMessagesToIgnore(String s) {
		setPref("MessagesToIgnore", s);
	}
	/// ProcessingPage //////////////////////////////////////////////////////////////////////////
	public String getProcessingPage() {
		return getPref("ProcessingPage", "/ta/mw/MW.jsp");
	}
	public void setProcessingPage(String s) {
		setPref("ProcessingPage", s);
	}
	/// InstallationId //////////////////////////////////////////////////////////////////////////
	public long getInstallationId() {
		return getPrefLong("InstallationId", -1);
	}
	public void setInstallationId(long l) {
		setPrefLong("InstallationId", l);
	}
	/// GUIVisible //////////////////////////////////////////////////////////////////////////////
	public boolean isGUIVisible() {
		return getPref("GUIVisible", true);
	}
	public void setGUIVisible(boolean b) {
		setPref("GUIVisible", b);
	}
	/// MainWindowSize //////////////////////////////////////////////////////////////////////////
	public int getMainWindowSize() {
		return getPrefInt("GUIMainWindowSize", 450);
	}
	public void setMainWindowSize(int i) {
		setPrefInt("GUIMainWindowSize", i);
	}
	/// MaxSizeOfLogsInMB ///////////////////////////////////////////////////////////////////////
	public int getMaxSizeOfLogsInMB() {
		return getPrefInt("MaxSizeOfLogsInMB", 100);
	}
	public void setMaxSizeOfLogsInMB(int maxLogSize) {
		setPrefInt("MaxSizeOfLogsInMB", maxLogSize);
	}
	/**
	 * nextInt(25) yields 0 to 24, so adding 65 gives character codes 65 to 89, the letters A
	 * through Y; the result has exactly len letters.
	 */
	public String generateRandomString(int len) {
		StringBuffer ret = new StringBuffer();
		for (int i=0; i<len; i++) {
			ret.append((char)(RANDOM.nextInt(25)+65));
		}
		return ret.toString();
	}
	/// Description /////////////////////////////////////////////////////////////////////////////
	public String getDescription() {
		// Stored under the key spelled MWDescrption; changing that spelling would stop reading
		// values already saved.
		return getPref("MWDescrption", "");
	}
	public void setDescription(String s) {
		setPref("MWDescrption", s);
	}
}
