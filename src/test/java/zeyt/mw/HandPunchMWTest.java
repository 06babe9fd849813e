/*
 * Runs one HandPunchMW instance end to end against a WebApp server on a loopback port and the
 * device classes under standin. Results are checked through the server's received/messages.log and
 * through files the middleware writes. The start method prepares the working directory and a copy
 * of stubs/webapp-data, then points the preferences file at that copy before it creates the
 * middleware. Tests add devices by writing device files and extending Setting.ActiveDevices. The
 * fields data, webApp and mw are shared by every test, and so is the message log, which only
 * grows; JUnit runs the tests by @Order value, not by their position in the file.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.WebApp;
import zeyt.mw.terms.rsi.RSIReaderInfo;
import zeyt.mw.terms.rsi.RSIUserRecord;
import zeyt.util.prefs.FilePreferences;

/**
 * The middleware started headless, as HandPunchMW.main does, against the stand-in web application
 * on a loopback port: instance 5, so its status page is on 7782.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HandPunchMWTest {
	/**
	 * Sets the preference prefix WebApps.<n>. written in start, and, added to 7777, gives the port
	 * the first test reads the status page from.
	 */
	static final int INSTANCE = 5;
	/**
	 * A temporary copy of stubs/webapp-data that the WebApp serves; tests change what the server
	 * reports by editing files in it.
	 */
	static Path data;
	static WebApp webApp;
	/**
	 * The single middleware every test drives. The stop method stops only webApp.
	 */
	static HandPunchMW mw;

	@BeforeAll
	static void start() throws Exception {
		// The working directory (target/test-run) holds the run's files: start from none.
		new File("../logs").mkdirs();
		// Files the middleware keeps in the working directory: the last good configuration, which
		// the first test expects to be written again, and known_hosts.
		new File("StartupProperties.dat").delete();
		new File("known_hosts").delete();
		// listFiles returns null when accounts does not exist, and the loop condition allows for
		// that. Only the folder's direct entries are deleted.
		File[] accounts = new File("accounts").listFiles();
		for (int i = 0; accounts != null && i < accounts.length; i++)
			accounts[i].delete();
		// Every entry in the working directory whose name begins with RSIMessage is deleted.
		for (File held : new File(".").listFiles((d, n) -> n.startsWith("RSIMessage")))
			held.delete();
		data = Files.createTempDirectory("webapp");
		// The basedir property gives the project folder when it is set; otherwise the template is
		// looked up relative to the working directory.
		Path template = Paths.get(System.getProperty("basedir", "."), "stubs/webapp-data");
		// Files.walk lists a folder before its contents, so each directory is created before its
		// files are copied. The first path is the template itself: its relative path is empty and
		// resolves to data, which already exists.
		try (Stream<Path> files = Files.walk(template)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(template.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		// Port 0 lets the server choose a free port, which getPort reads back for the preferences
		// and for device URLs.
		webApp = new WebApp(data.toFile());
		webApp.start(0);
		// Only device 101 is active at first. writeDevice later adds ids to this list, separated
		// by bars.
		edit("webapp.properties", "Setting.ActiveDevices", "101");
		// Device 101 gets its time from the WebApp's CurrentTime page, so the clock test can shift
		// the time it sees through ClockOffsetSeconds in webapp.properties.
		edit("devices/101.properties", "ExtraInfo.LOCAL_CLOCK_SYNCH_TIME_SERVER_URL",
				"http://localhost:" + webApp.getPort() + "/ta/CurrentTime.jsp");
		edit("devices/101.properties", "ExtraInfo.LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", "600");

		File prefs = data.resolve("mw-prefs.properties").toFile();
		Properties p = new Properties();
		// Every key takes the form WebApps.5.Name, one set per middleware instance number.
		String k = "WebApps." + INSTANCE + ".";
		p.setProperty(k + "WebappsIP", "localhost");
		// Uses the port the server chose, so this must come after webApp.start. The ATS test later
		// restarts the server on this same port.
		p.setProperty(k + "WebappsPort", String.valueOf(webApp.getPort()));
		p.setProperty(k + "SystemCompId", "demo");
		p.setProperty(k + "SystemPassword", "demo");
		p.setProperty(k + "SmallUpdateInterval", "1");
		// No sync-clock prompt: it is modal and would hold the connection loop while the device is off.
		p.setProperty(k + "SyncClockCheckWasRun", "1");
		try (FileOutputStream out = new FileOutputStream(prefs)) {
			p.store(out, null);
		}
		// Must be set before HandPunchMW is created, because FilePreferences fixes its file path
		// when the node is built.
		System.setProperty(FilePreferences.FILE_PROPERTY, prefs.getPath());
		mw = new HandPunchMW(INSTANCE);
	}

	@AfterAll
	static void stop() {
		webApp.stop();
	}

	/**
	 * Rewrites the whole properties file. Properties.store writes the keys in hash-table order
	 * under a timestamp comment, so the file's earlier comments and key order are lost. A file
	 * that does not exist makes newInputStream throw.
	 */
	static void edit(String file, String key, String value) throws Exception {
		File f = data.resolve(file).toFile();
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			p.load(in);
		}
		p.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	static String received() throws Exception {
		// The checks below read this file as the record of what the server received. Before the
		// first message it does not exist, which counts as an empty log. It is decoded with the
		// platform charset.
		File log = data.resolve("received/messages.log").toFile();
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/**
	 * The default wait is 30 seconds.
	 */
	static void await(String what, BooleanSupplier cond) throws Exception {
		await(what, 30, cond);
	}

	/**
	 * Polls cond every 200 ms. The deadline is checked only after a false result, so a condition
	 * that becomes true on the last poll still passes. On timeout, fail throws with the whole
	 * received log in its message, which shows what did arrive. For example, 30 seconds sets the
	 * end 30000 ms ahead, about 150 polls.
	 */
	static void await(String what, int seconds, BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what + "; the stand-in received:\n" + received());
			Thread.sleep(200);
		}
	}

	/** True when a message of this type holds the field line. */
	static boolean receivedContains(String type, String field) {
		// Matches a line holding type followed by a space, then, lazily, any number of lines
		// indented by four spaces, then a line that is exactly four spaces and field. This ties
		// the field to the indented lines under that header. type and field go into the pattern as
		// regular expressions, so characters such as dot or plus in them are not literal.
		return java.util.regex.Pattern.compile(type + " .*\\n(    .*\\n)*?    " + field + "\\n").matcher(receivedOrNone()).find();
	}

	static boolean receivedContains(String s) {
		return receivedOrNone().contains(s);
	}

	/**
	 * Turns a read error into an empty log, so the check can be used inside BooleanSupplier
	 * lambdas, which cannot throw checked exceptions.
	 */
	static String receivedOrNone() {
		try {
			return received();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	@Order(1)
	void startsGetsAnInstallationAndActivatesTheListedDevice() throws Exception {
		// The conditions are joined with &&, so getDevice is never passed a null info; a device
		// counts as running once it has both its info and a device object.
		await("an active sync clock", () -> mw.getDeviceInfos() != null && mw.getMWDeviceInfo(101) != null
				&& mw.getDevice(mw.getMWDeviceInfo(101)) != null);
		await("SYSTEM_INFO", () -> receivedContains("SYSTEM_INFO"));
		// A null connection status counts as no error.
		assertNull(mw.getWebAppsConnectionStatus(), "status OK");
		assertEquals(1, mw.getPreferences().getPrefInt("InstallationId", -1));
		// Polled until the page says OK, then fetched once more so a failed assertion can show the
		// page text.
		await("the status page", () -> {
			try {
				return new String(new URL("http://localhost:" + (7777 + INSTANCE) + "/").openStream().readAllBytes()).contains("OK");
			} catch (Exception e) {
				return false;
			}
		});
		String page = new String(new URL("http://localhost:" + (7777 + INSTANCE) + "/").openStream().readAllBytes());
		assertTrue(page.contains("OK"), page);
		// StartupProperties.dat was deleted in start. More than 100 bytes is taken to mean that
		// the configuration was written, not just that an empty file was created.
		await("the last good configuration", () -> new File("StartupProperties.dat").length() > 100);
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("StartupProperties.dat"))) {
			saved.load(in);
		}
		// At this point only device 101 is active, so it must be listed as the first terminal.
		assertEquals("101", saved.getProperty("Terminal.1.Id"));
	}

	@Test
	@Order(2)
	void disablingAndEnablingADeviceGoesThroughTheServer() throws Exception {
		// Stopped means the middleware still knows the device's info but has no running device for
		// it, and its active-device list reads empty.
		mw.deviceDisabled(mw.getMWDeviceInfo(101));
		await("the device stopped", () -> mw.getMWDeviceInfo(101) != null && mw.getDevice(mw.getMWDeviceInfo(101)) == null
				&& "".equals(mw.getActiveDevices()));
		mw.deviceEnabled(mw.getMWDeviceInfo(101));
		await("the device running again", () -> mw.getMWDeviceInfo(101) != null && mw.getDevice(mw.getMWDeviceInfo(101)) != null);
		// Saving a device's settings keeps its zone.
		MWDeviceInfo zoned = mw.getMWDeviceInfo(101);
		zoned.setTimeZone("Africa/Johannesburg");
		GUIDeviceSettings dialog = new GUIDeviceSettings(null, mw, zoned, false);
		dialog.doSave();
		assertTrue(dialog.isChangesMade());
		assertEquals("Africa/Johannesburg", zoned.getTimeZone());
		zoned.setTimeZone("US/Eastern");
	}

	@Test
	@Order(3)
	void serverSettingsSendLogsAndReloadEmployeesOnce() throws Exception {
		// Both server settings are raised to 7. The test then expects a log file message, an
		// account reload and SendLogsVersion stored as 7.
		edit("webapp.properties", "Setting.SendLogs", "7");
		edit("webapp.properties", "Setting.ReloadEmps", "7");
		// Either of the two message types counts as the log having been handled.
		await("a log zip", () -> receivedContains("HERE_IS_LOG_FILE") || receivedContains("LOG_FILE_CURRUPTED"));
		await("the reload", () -> receivedContains("RELOAD_ALL_ACCOUNTS"));
		// Account2.dat in the accounts folder, which start emptied, shows that the reloaded
		// accounts were stored.
		await("accounts stored", () -> new File("accounts/Account2.dat").exists());
		assertEquals(7, mw.getPreferences().getPrefInt("SendLogsVersion", 0));
	}

	@Test
	@Order(4)
	void aTerminalMessageReachesItsDeviceAndIsMarkedProcessed() throws Exception {
		// A properties file named 77 under terminalmessages is a message for terminal 101. Its id
		// must come back as TerminalMessageId=77, and the file must move to processed/.
		Files.createDirectories(data.resolve("terminalmessages"));
		Files.write(data.resolve("terminalmessages/77.properties"), "TermId=101\nType=SYNC\nData=\n".getBytes());
		await("MESSAGE_PROCESSED", () -> receivedContains("TerminalMessageId=77"));
		await("the message moved", () -> data.resolve("terminalmessages/processed/77.properties").toFile().exists());
	}

	/** Adds a device to the stand-in and makes it active; extra holds KEY=VALUE settings. */
	static void addDevice(int id, int type, String... extra) throws Exception {
		// Returns only once the middleware runs a device for the id, and fails after 30 s.
		writeDevice(id, type, null, extra);
		await("device " + id + " running", () -> mw.getMWDeviceInfo(id) != null && mw.getDevice(mw.getMWDeviceInfo(id)) != null);
	}

	/** Writes a device (with these account ids, when not null) to the stand-in and makes it active. */
	static void writeDevice(int id, int type, String accounts, String... extra) throws Exception {
		// Each device file carries the type, a name built from the id, the zone US/Eastern and an
		// empty ExternalId.
		StringBuilder sb = new StringBuilder("Type=" + type + "\nName=Dev" + id + "\nTZ=US/Eastern\nExternalId=\n");
		if (accounts != null)
			sb.append("Accounts=").append(accounts).append('\n');
		// Settings that begin with UseBadge are written as they are; every other setting gets the
		// ExtraInfo. prefix, so COM=x is written as ExtraInfo.COM=x.
		for (String e : extra)
			sb.append(e.startsWith("UseBadge") ? "" : "ExtraInfo.").append(e).append('\n');
		Files.write(data.resolve("devices/" + id + ".properties"), sb.toString().getBytes());
		// The list is read back and extended each time; for example, 101 becomes 101|113. An id
		// that is already listed is added a second time.
		Properties app = WebApp.load(data.resolve("webapp.properties").toFile());
		edit("webapp.properties", "Setting.ActiveDevices", app.getProperty("Setting.ActiveDevices") + "|" + id);
	}

	@Test
	@Order(5)
	void aBadgeReadOnAGenericSerialReaderBeepsAndBecomesAPunch() throws Exception {
		Path dir = Files.createTempDirectory("pty");
		// socat joins two pseudo-terminals. The middleware opens the reader end as its serial
		// port, while the test writes to and reads from the badge end.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("reader"),
				"pty,raw,echo=0,link=" + dir.resolve("badge")).start();
		try {
			await("the pty pair", () -> dir.resolve("reader").toFile().exists() && dir.resolve("badge").toFile().exists());
			// Device type 13 on that port, with USE_BADGE=1 written as ExtraInfo.USE_BADGE.
			addDevice(113, 13, "COM=" + dir.resolve("reader"), "USE_BADGE=1");
			// Two streams on the same pty end: one writes the badge text, the other receives what
			// the middleware sends back to the reader.
			try (FileOutputStream badge = new FileOutputStream(dir.resolve("badge").toFile());
					InputStream back = new java.io.FileInputStream(dir.resolve("badge").toFile())) {
				Thread.sleep(1500);
				// The badge text 1001 followed by a carriage return; the punch must then arrive as
				// BadgeId=1001.
				badge.write("1001\r".getBytes());
				badge.flush();
				await("the punch", () -> receivedContains("BadgeId=1001"));
				StringBuilder got = new StringBuilder();
				long end = System.currentTimeMillis() + 5000;
				String okBeep = "\u001bW8\r\u001bB\r\u001bW0\r";
				// A byte is read only when available reports one, so the loop never blocks past
				// its 5-second limit. Each byte is appended as a char, which keeps control bytes
				// such as ESC unchanged for the match.
				while (got.indexOf(okBeep) < 0 && System.currentTimeMillis() < end) {
					if (back.available() > 0)
						got.append((char) back.read());
					else
						Thread.sleep(20);
				}
				assertTrue(got.indexOf(okBeep) >= 0, "OK beep for a known badge: " + got);
			}
			mw.deviceDisabled(mw.getMWDeviceInfo(113));
			// getAllStackTraces covers every live thread. The check looks only at each thread's
			// class name.
			await("the read dialog's close thread ended", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("$MyCloseThread")));
		} finally {
			socat.destroy();
		}
	}

	@Test
	@Order(6)
	void aMacSemaPunchFileIsSentWholeAndAsPunches() throws Exception {
		// A folder in the working directory. The file name carries sn4321, which must come back as
		// DevSN=4321 in the sent message.
		File dir = new File("MacSema_DataFile");
		dir.mkdirs();
		File f = new File(dir, "macsema_sn4321_dt261217101010_DATA_C.txt");
		Files.write(f.toPath(), "0\t12/17/26\t10:10\tW1\tK\tWH\tIN\t1002\n".getBytes());
		addDevice(112, 12, "MACSEMA_CHECK_INTERVAL=1");
		// The file must be sent whole as MACSEMA_DATA_FILE and also as a punch for badge 1002, the
		// last field of its one line.
		await("the file", () -> receivedContains("MACSEMA_DATA_FILE"));
		await("the punch", () -> receivedContains("BadgeId=1002"));
		// Only the file's absence from the folder is checked, not where it moved.
		await("the file moved to done", () -> !f.exists());
		assertTrue(received().contains("DevSN=4321"));
	}

	@Test
	@Order(98)
	void anAtsProxyForwardsRequestsAndAnswersAnErrorWhenTheServerFails() throws Exception {
		// A port free for UDP at this moment, used for the proxy's TCP listener.
		int port = freePort();
		addDevice(190, 26, "PORT_TO_WAIT_ON=" + port);
		// A request to the proxy with the path and query of the middleware's GET_SIMPLE_UPDATE
		// command. A reply starting with Response|OK shows that it reached the WebApp.
		URL page = new URL("http://127.0.0.1:" + port + "/ta/mw/MW.jsp?Command=GET_SIMPLE_UPDATE&CompName=demo&PWD=demo");
		try (InputStream in = page.openStream()) {
			assertTrue(new String(in.readAllBytes()).startsWith("Response|OK"));
		}
		int webPort = webApp.getPort();
		// With the WebApp stopped, the proxy must still answer, with status 502. The finally block
		// restarts the server on the same port, because the preferences written in start name that
		// port.
		webApp.stop();
		try {
			assertEquals(502, ((java.net.HttpURLConnection) page.openConnection()).getResponseCode());
		} finally {
			webApp = new WebApp(data.toFile());
			webApp.start(webPort);
		}
	}

	@Test
	@Order(99) // last: stopping the agent takes 30 s, and every later device change would stop it
	void efficientRewritesItsAgentConfigAndStartsTheAgent() throws Exception {
		// The agent config is found under the middleware's root directory, not under data.
		File config = new File(WebAppsConnection.getRootDirectory(), "lib/SaaSHrAccessControl.j4n.dll.config");
		addDevice(127, 27);
		// The expected path holds the same values as the SystemCompId written in start and the
		// InstallationId that the first test asserts.
		String expected = "/ta/efficient/demo/1";
		await("the rewritten config", () -> {
			try {
				return new String(Files.readAllBytes(config.toPath())).contains(expected);
			} catch (Exception e) {
				return false;
			}
		});
		String text = new String(Files.readAllBytes(config.toPath()));
		// The rewritten config must hold the admin value and an Interval of 1 next to the new
		// path.
		assertTrue(text.contains("value=\"effadmin\""), text);
		assertTrue(text.contains("key=\"Interval\" value=\"1\""), text);
	}

	static String cmdLog() throws Exception {
		// Cmd.log in the working directory. If it is missing, no command has run yet, which is
		// read as an empty log.
		File f = new File("Cmd.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	@Order(8)
	void clockSynchSetsTheClockOnlyForADriftWithinTheLimit() throws Exception {
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Only hours 1 through 21 run the test; at other hours the assumption skips it instead of
		// failing. For example, at 23:30 HOUR_OF_DAY is 23, which is not below 22.
		org.junit.jupiter.api.Assumptions.assumeTrue(now.get(java.util.Calendar.HOUR_OF_DAY) > 0
				&& now.get(java.util.Calendar.HOUR_OF_DAY) < 22, "the device skips corrections near midnight");
		// Deleted first, so the line count at the end covers only this test.
		new File("Cmd.log").delete();
		MWDeviceInfo clock = mw.getMWDeviceInfo(101);
		// The server time is moved 120 s ahead.
		edit("webapp.properties", "ClockOffsetSeconds", "120");
		mw.sendMessage(clock, "SYNC", null);
		java.util.Calendar server = java.util.Calendar.getInstance();
		server.add(java.util.Calendar.SECOND, 120);
		// Only the hour of now plus 120 s is compared, so any minute passes. For example, at
		// 09:58:30 the target is 10:00:30, and the log must contain Cmd /c Time 10:.
		String expected = "Cmd /c Time " + server.get(java.util.Calendar.HOUR_OF_DAY) + ":";
		await("Cmd run", () -> {
			try {
				return cmdLog().contains(expected);
			} catch (Exception e) {
				return false;
			}
		});
		// Beyond the 15-minute limit, and within a second: both refused.
		for (String offset : new String[] { "3600", "0" }) {
			edit("webapp.properties", "ClockOffsetSeconds", offset);
			mw.sendMessage(clock, "SYNC", null);
		}
		Thread.sleep(1000);
		// split drops trailing empty strings, so a single line ending in a newline gives length 1;
		// a second command run would give 2.
		assertEquals(1, cmdLog().split("\n").length, cmdLog());
	}

	@Test
	@Order(9)
	void automaticUpdateAsksForANewVersion() throws Exception {
		addDevice(117, 17);
		// An automatic-update device of type 17, told to check for updates, must ask the server
		// with a CHECK_VERSION message.
		mw.sendMessage(mw.getMWDeviceInfo(117), "DO_CHECKUPDATE", null);
		await("CHECK_VERSION", () -> receivedContains("CHECK_VERSION"));
	}

	static boolean exists(Path p) {
		return p.toFile().exists();
	}

	@Test
	@Order(10)
	void exportReportSavesTheReportAndNothingOnAnError() throws Exception {
		Path out = Files.createTempDirectory("report");
		// The settings both report devices share. Each device appends only its report id and
		// output file name through concat.
		String[] common = { "EXPORTREPORT_COMP_ID=demo", "EXPORTREPORT_USER_LOGIN=api", "EXPORTREPORT_USER_PASSWORD=api",
				"EXPORTREPORT_FILE_LOCATION=LOCAL", "EXPORTREPORT_SAVE_DIRECTORY=" + out, "EXPORTREPORT_SCHEDULER_TYPE=OLD",
				"EXPORTREPORT_CHECK_INTERVAL=600" };
		addDevice(124, 24, concat(common, "EXPORTREPORT_REPORT_ID=1001", "EXPORTREPORT_OUTPUT_SAVE_NAME=hours.csv"));
		await("the saved report", () -> exists(out.resolve("hours.csv")));
		// Report 1001 must be saved byte for byte as the WebApp serves it.
		assertEquals("Employee,Hours\n1001,40.00\n1002,38.50\n", new String(Files.readAllBytes(out.resolve("hours.csv"))));

		addDevice(125, 24, concat(common, "EXPORTREPORT_REPORT_ID=999", "EXPORTREPORT_OUTPUT_SAVE_NAME=missing.csv"));
		// Report 999 is requested, which is seen through its settingId in the request. After one
		// more second, missing.csv must still not exist.
		await("the request for report 999", () -> receivedContains("<ta:settingId>999</ta:settingId>"));
		Thread.sleep(1000);
		assertFalse(exists(out.resolve("missing.csv")));
	}

	static String[] concat(String[] a, String... b) {
		// copyOf pads a with nulls to the full length, and arraycopy then fills the tail with b.
		// For example, {x, y} and z give {x, y, z}.
		String[] ret = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	@Test
	@Order(11)
	void payrollFilesAreDownloadedAndMarkedButNotOutsideTheFolder() throws Exception {
		Path out = Files.createTempDirectory("payroll");
		// The stored name holds %2F, so on disk it is a single file, while the listing the
		// middleware receives gives FileName=sub/../../escape.csv. Resolved under out, that path
		// would land in out's parent, which is checked below.
		Files.write(data.resolve("payroll/sub%2F..%2F..%2Fescape.csv"), "x\n".getBytes());
		addDevice(126, 18, "PAYROLLDOWNLOAD_COMP_SHORT_NAME=demo", "PAYROLLDOWNLOAD_DOWNLOAD_PWD=payroll",
				"PAYROLLDOWNLOAD_FORMAT_NAME=ADP", "PAYROLLDOWNLOAD_SAVE_DIRECTORY=" + out, "PAYROLLDOWNLOAD_SCHEDULER_TYPE=OLD",
				"PAYROLLDOWNLOAD_CHECK_INTERVAL=1");
		// The regular payroll file must arrive in out and then be marked by moving to
		// payroll/downloaded in the WebApp data.
		await("the payroll file", () -> exists(out.resolve("PR_20261217.csv")));
		await("marked downloaded", () -> exists(data.resolve("payroll/downloaded/PR_20261217.csv")));
		// The test waits for the pass that lists the escaping name, then one more second, before
		// checking that nothing was written or marked.
		await("the second pass", () -> receivedContains("FileName=sub/../../escape.csv"));
		Thread.sleep(1000);
		assertFalse(exists(out.getParent().resolve("escape.csv")));
		assertFalse(exists(data.resolve("payroll/downloaded/sub%2F..%2F..%2Fescape.csv")));
	}

	static void zip(Path zip, String... namesAndTexts) throws Exception {
		Files.createDirectories(zip.getParent());
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
			// Arguments alternate entry name and entry text; an odd count fails with an index
			// error after the earlier entries are written. Names are stored exactly as given, so
			// ../escape.txt becomes an entry that points above the target folder.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				z.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
				z.write(namesAndTexts[i + 1].getBytes());
			}
		}
	}

	@Test
	@Order(12)
	void fileDeliveryDeliversAJobsFilesAndFailsBadJobs() throws Exception {
		Path out = Files.createTempDirectory("delivery");
		Path jobs = data.resolve("delivery/128");
		// Job 1 has Meta.txt with NumFiles=1, a Document1.txt and the paystub. Only paystub.txt
		// may be delivered; Document1.txt must never appear in out.
		zip(jobs.resolve("1.zip"), "Meta.txt", "NumFiles=1\n", "Document1.txt", "skip", "paystub.txt", "Pay stub");
		// Job 2 has no Meta.txt and job 3 names an entry above the target folder; both must end in
		// failed/.
		zip(jobs.resolve("2.zip"), "paystub.txt", "no meta");
		zip(jobs.resolve("3.zip"), "Meta.txt", "NumFiles=1\n", "../escape.txt", "out");
		addDevice(128, 23, "FILE_DELIVERY_FILE_LOCATION=LOCAL", "FILE_DELIVERY_SAVE_DIRECTORY=" + out,
				"FILE_DELIVERY_SCHEDULER_TYPE=OLD", "FILE_DELIVERY_CHECK_INTERVAL=1");
		await("the delivered file", () -> exists(out.resolve("paystub.txt")));
		await("job 1 marked downloaded", () -> exists(jobs.resolve("downloaded/1.zip")));
		// A failed job ends the pass: job 3 comes on the next one.
		await("jobs 2 and 3 marked failed", 90, () -> exists(jobs.resolve("failed/2.zip")) && exists(jobs.resolve("failed/3.zip")));
		// This is where ../escape.txt would land if job 3 were unpacked into out.
		assertFalse(exists(out.getParent().resolve("escape.txt")));
		assertFalse(exists(out.resolve("Document1.txt")));
	}

	/**
	 * The FTP and SFTP servers are shared by every test that calls startFileServers and are
	 * started at most once.
	 */
	static org.mockftpserver.fake.FakeFtpServer ftp;
	static org.apache.sshd.server.SshServer sftp;
	static Path sftpRoot;

	/** An FTP server (user ftpuser/ftppass, home /home) and an SFTP server (sftpuser/sftppass) on loopback. */
	static void startFileServers() throws Exception {
		// Returns at once if the servers are already up, so several tests can call it safely in
		// any order.
		if (ftp != null)
			return;
		ftp = new org.mockftpserver.fake.FakeFtpServer();
		// Port 0 lets the FTP server choose a free control port, which getServerControlPort reads
		// back.
		ftp.setServerControlPort(0);
		org.mockftpserver.fake.filesystem.UnixFakeFileSystem fs = new org.mockftpserver.fake.filesystem.UnixFakeFileSystem();
		fs.add(new org.mockftpserver.fake.filesystem.DirectoryEntry("/home"));
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new org.mockftpserver.fake.UserAccount("ftpuser", "ftppass", "/home"));
		ftp.start();
		// A new, empty SFTP root. host.ser in data holds the first host key.
		sftpRoot = Files.createTempDirectory("sftp");
		startSftp(0, "host.ser");
	}

	/** The SFTP server on this port (0: any), with the host key kept in this file. */
	static void startSftp(int port, String hostKey) throws Exception {
		sftp = org.apache.sshd.server.SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(port);
		// SimpleGeneratorHostKeyProvider keeps the host key in the named file, so a different file
		// name gives the server a different key; the upload test uses host2.ser for that.
		sftp.setKeyPairProvider(new org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider(data.resolve(hostKey)));
		sftp.setPasswordAuthenticator((user, pwd, session) -> "sftpuser".equals(user) && "sftppass".equals(pwd));
		sftp.setSubsystemFactories(java.util.Collections.singletonList(new org.apache.sshd.sftp.server.SftpSubsystemFactory()));
		// Every SFTP session sees sftpRoot as its root, so a file the tests write there is the
		// file a client sees.
		sftp.setFileSystemFactory(new org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory(sftpRoot));
		sftp.start();
	}

	@Test
	@Order(13)
	void exportReportStoresTheReportOnFtpAndSftp() throws Exception {
		startFileServers();
		String[] common = { "EXPORTREPORT_COMP_ID=demo", "EXPORTREPORT_USER_LOGIN=api", "EXPORTREPORT_USER_PASSWORD=api",
				"EXPORTREPORT_REPORT_ID=1001", "EXPORTREPORT_OUTPUT_SAVE_NAME=hours.csv", "EXPORTREPORT_SCHEDULER_TYPE=OLD",
				"EXPORTREPORT_CHECK_INTERVAL=600" };
		// The same report stored over FTP. The port comes from the running server, which chose it
		// at start.
		addDevice(130, 24, concat(common, "EXPORTREPORT_FILE_LOCATION=FTP", "EXPORTREPORT_FTP_SERVER=127.0.0.1",
				"EXPORTREPORT_FTP_PORT=" + ftp.getServerControlPort(), "EXPORTREPORT_FTP_USER=ftpuser", "EXPORTREPORT_FTP_PASSWORD=ftppass"));
		// Checked in the FTP server's in-memory file system, under /home, the account's home.
		await("the report on FTP", () -> ftp.getFileSystem().exists("/home/hours.csv"));
		addDevice(131, 24, concat(common, "EXPORTREPORT_FILE_LOCATION=SFTP", "EXPORTREPORT_SFTP_SERVER=127.0.0.1",
				"EXPORTREPORT_SFTP_PORT=" + sftp.getPort(), "EXPORTREPORT_SFTP_USER=sftpuser", "EXPORTREPORT_SFTP_PASSWORD=sftppass"));
		await("the report on SFTP", () -> exists(sftpRoot.resolve("hours.csv")));
		// The SFTP copy must hold the report's content, including the line for employee 1002.
		assertTrue(new String(Files.readAllBytes(sftpRoot.resolve("hours.csv"))).contains("1002,38.50"));
	}

	/** The entry names of the newest zip the stand-in saved for command cmd. */
	static java.util.List<String> lastZip(String cmd) throws Exception {
		// Picks the files in received/files whose names contain _<cmd>_File, sorts them by path
		// and opens the last one. With no match, the index -1 throws; a missing folder makes
		// listFiles return null.
		File[] files = data.resolve("received/files").toFile().listFiles((d, n) -> n.contains("_" + cmd + "_File"));
		java.util.Arrays.sort(files);
		java.util.List<String> names = new java.util.ArrayList<String>();
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(files[files.length - 1])) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	static void xls(File f) throws Exception {
		// A one-sheet workbook with a header row and one data row, written through jxl. write must
		// come before close for the cells to be saved.
		jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(f);
		jxl.write.WritableSheet sheet = wb.createSheet("Sheet1", 0);
		sheet.addCell(new jxl.write.Label(0, 0, "Code"));
		sheet.addCell(new jxl.write.Label(1, 0, "Name"));
		sheet.addCell(new jxl.write.Label(0, 1, "WH"));
		sheet.addCell(new jxl.write.Label(1, 1, "Warehouse"));
		wb.write();
		wb.close();
	}

	static String[] upload(String prefix, String file, String... extra) {
		return concat(new String[] { prefix + "_FILE_LOCATION=LOCAL", prefix + "_FILE_NAME=" + file, prefix + "_SCHEDULER_TYPE=OLD",
				prefix + "_CHECK_INTERVAL=600", prefix + "_COMP_SHORT_NAME=demo", prefix + "_UPLOAD_PWD=up" }, extra);
	}

	@Test
	@Order(20)
	void anUploadFileIsSentOnceZippedAndRenamed() throws Exception {
		Path dir = Files.createTempDirectory("up");
		Files.write(dir.resolve("emp.csv"), "Id,Name\n1003,Ann Lee\n".getBytes());
		// Device type 45 picks up emp.csv from the local folder.
		addDevice(140, 45, upload("EMPUPLOAD", dir.resolve("emp.csv").toString()));
		await("the upload", () -> receivedContains("EMP_UPLOAD_FILE"));
		// The zip sent must hold exactly one entry, the original file name.
		assertEquals(java.util.Arrays.asList("emp.csv"), lastZip("EMP_UPLOAD_FILE"));
		assertTrue(received().contains("CompShortName=demo"));
		// Once sent, the file is renamed to digits followed by _emp.csv, so the folder holds just
		// that one file.
		await("the file renamed", () -> !exists(dir.resolve("emp.csv")) && dir.toFile().list().length == 1);
		assertTrue(dir.toFile().list()[0].matches("\\d+_emp\\.csv"));

		// Identical content is written under the same name again, and DO_LOAD asks for a pass. The
		// event must call it a repeat, and no second upload message may be sent.
		Files.write(dir.resolve("emp.csv"), "Id,Name\n1003,Ann Lee\n".getBytes());
		mw.sendMessage(mw.getMWDeviceInfo(140), "DO_LOAD", null);
		await("the duplicate event", () -> receivedContains("New upload file is same as previous file"));
		// Splitting on the message header gives n + 1 parts for n occurrences, as long as the
		// header is not at the very end of the log; so one message gives 1.
		assertEquals(1, received().split("  EMP_UPLOAD_FILE  MessageId").length - 1);
	}

	@Test
	@Order(21)
	void uploadTypesAddTheirOwnFieldsAndConvertExcel() throws Exception {
		Path dir = Files.createTempDirectory("up");
		Files.write(dir.resolve("punch.txt"), "1001,08:00\n".getBytes());
		// PUNCHUPLOAD_FILE_TYPE=4 must add an ImportType field to the TIME_UPLOAD_FILE message.
		addDevice(141, 57, upload("PUNCHUPLOAD", dir.resolve("punch.txt").toString(), "PUNCHUPLOAD_FILE_TYPE=4"));
		await("the punch upload", () -> receivedContains("TIME_UPLOAD_FILE"));
		assertTrue(received().contains("ImportType=Avaya"));

		xls(dir.resolve("cc.xls").toFile());
		// A cost-center upload of type Excel_CC is converted before sending. The message says
		// CSV_CC, and the zip holds cc.xls.csv, the file name with .csv appended.
		addDevice(142, 36, upload("CCPUPLOAD", dir.resolve("cc.xls").toString(), "CCPUPLOAD_FILE_TYPE=Excel_CC"));
		await("the cost center upload", () -> receivedContains("CC_UPLOAD_FILE"));
		assertTrue(received().contains("UploadFileType=CSV_CC"));
		assertEquals(java.util.Arrays.asList("cc.xls.csv"), lastZip("CC_UPLOAD_FILE"));

		Files.write(dir.resolve("accrual.csv"), "1001,8\n".getBytes());
		// FORCE_UPDATE=1 must show as CanForceUpdate=1 inside SpecificImportParams, with the other
		// two parameters empty.
		addDevice(143, 30, upload("ABALANCE_PERSONAL_UPLOAD", dir.resolve("accrual.csv").toString(),
				"ABALANCE_PERSONAL_UPLOAD_FORCE_UPDATE=1"));
		await("the accrual upload", () -> receivedContains("ACCRUAL_BALANCE_PERSONAL_UPLOAD_FILE"));
		assertTrue(received().contains("SpecificImportParams=CanForceUpdate=1&DefaultStartType=&DefaultTimeTitledType=&"));
	}

	@Test
	@Order(22)
	void aFilteredFolderPicksMatchingFilesOnly() throws Exception {
		Path dir = Files.createTempDirectory("filtered");
		Path in = Files.createDirectories(dir.resolve("in"));
		xls(in.resolve("emp_week.xls").toFile());
		Files.write(in.resolve("other.csv"), "x\n".getBytes());
		// The folder, name and extension filters are given as the numbers 1, 3 and 1 with the
		// values in, emp and xls. Only emp_week.xls may be picked; it is sent converted as
		// emp_week.xls.csv, while other.csv stays in place.
		addDevice(144, 40, "EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE_LOCATION=LOCAL",
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE_CHOOSE_TYPE=FILTERED_FILE",
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FOLDER_NAME=" + in, "EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FOLDER_NAME_FILTER=1",
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FILE_NAME=emp", "EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FILE_NAME_FILTER=3",
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FILE_EXTENSION=xls", "EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILTERED_FILE_EXTENSION_FILTER=1",
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_SCHEDULER_TYPE=OLD");
		await("the filtered upload", () -> receivedContains("EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE"));
		assertEquals(java.util.Arrays.asList("emp_week.xls.csv"), lastZip("EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE"));
		assertTrue(exists(in.resolve("other.csv")));
	}

	@Test
	@Order(23)
	void uploadsFetchTheFileFromFtpAndSftpAndRemoveIt() throws Exception {
		startFileServers();
		Path tmp = Files.createTempDirectory("ftptemp");
		// Uploads reach FTP servers on the standard port only.
		org.mockftpserver.fake.FakeFtpServer ftp21 = new org.mockftpserver.fake.FakeFtpServer();
		// ftp21 shares ftp's file system, and has the same account, so files added through ftp are
		// what it serves.
		ftp21.setServerControlPort(21);
		ftp21.setFileSystem(ftp.getFileSystem());
		ftp21.addUserAccount(new org.mockftpserver.fake.UserAccount("ftpuser", "ftppass", "/home"));
		ftp21.start();
		// Placed under /home, the home of the FTP account.
		ftp.getFileSystem().add(new org.mockftpserver.fake.filesystem.FileEntry("/home/deductions.csv", "1001,25.00\n"));
		// Passive mode, a temporary folder for the fetched copy, and the remote name
		// deductions.csv.
		addDevice(145, 41, "EMPLOYEE_DEDUCTION_UPLOAD_FILE_LOCATION=FTP", "EMPLOYEE_DEDUCTION_UPLOAD_FTP_SERVER=127.0.0.1",
				"EMPLOYEE_DEDUCTION_UPLOAD_FTP_USER=ftpuser", "EMPLOYEE_DEDUCTION_UPLOAD_FTP_PASSWORD=ftppass",
				"EMPLOYEE_DEDUCTION_UPLOAD_FTP_FILE_NAME=deductions.csv", "EMPLOYEE_DEDUCTION_UPLOAD_FTP_TEMP=" + tmp,
				"EMPLOYEE_DEDUCTION_UPLOAD_FTP_PASSIVE=1", "EMPLOYEE_DEDUCTION_UPLOAD_SCHEDULER_TYPE=OLD");
		// The fetched file goes up in the same pass.
		await("the FTP upload", () -> receivedContains("EMPLOYEE_DEDUCTION_UPLOAD_FILE"));
		// Fetching removes the file from the server.
		assertFalse(ftp.getFileSystem().exists("/home/deductions.csv"));
		// A document folder with no processed/ yet: every document goes on the first pass.
		ftp.getFileSystem().add(new org.mockftpserver.fake.filesystem.FileEntry("/home/docs/policy.pdf", "%PDF-1.4 policy"));
		// A company document device that reads the docs folder over FTP.
		addDevice(149, 37, "COMPANY_DOCUMENT_UPLOAD_FILE_LOCATION=FTP", "COMPANY_DOCUMENT_UPLOAD_FTP_SERVER=127.0.0.1",
				"COMPANY_DOCUMENT_UPLOAD_FTP_USER=ftpuser", "COMPANY_DOCUMENT_UPLOAD_FTP_PASSWORD=ftppass",
				"COMPANY_DOCUMENT_UPLOAD_FTP_DIRECTORY=docs", "COMPANY_DOCUMENT_UPLOAD_COMP_SHORT_NAME=demo",
				"COMPANY_DOCUMENT_UPLOAD_UPLOAD_PWD=up", "COMPANY_DOCUMENT_UPLOAD_DOCUMENT_CATEGORY=Policies");
		await("the FTP document", () -> receivedContains("policy.pdf"));
		// processed must then hold one entry, the document moved after it was sent.
		assertEquals(1, ftp.getFileSystem().listNames("/home/docs/processed").size());
		ftp21.stop();

		Files.write(sftpRoot.resolve("deposits.csv"), "1001,checking\n".getBytes());
		// A direct-deposit device that fetches deposits.csv over SFTP on the running server's
		// port.
		addDevice(146, 42, "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_FILE_LOCATION=SFTP", "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_SERVER=127.0.0.1",
				"EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_PORT=" + sftp.getPort(), "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_USER=sftpuser",
				"EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_PASSWORD=sftppass", "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_FILE_NAME=deposits.csv",
				"EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SFTP_TEMP=" + tmp, "EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_SCHEDULER_TYPE=OLD");
		await("the SFTP file removed", () -> !exists(sftpRoot.resolve("deposits.csv")));
		// Once the removal is seen, DO_LOAD asks for another pass, and the upload message is then
		// awaited.
		mw.sendMessage(mw.getMWDeviceInfo(146), "DO_LOAD", null);
		await("the SFTP upload", () -> receivedContains("EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_FILE"));
		// The same host with another key is refused, and its file left there.
		sftp.stop();
		// The port argument is read before the new server is assigned, so the new server takes the
		// same port but a key from host2.ser.
		startSftp(sftp.getPort(), "host2.ser");
		Files.write(sftpRoot.resolve("deposits.csv"), "1001,savings\n".getBytes());
		mw.sendMessage(mw.getMWDeviceInfo(146), "DO_LOAD", null);
		// Checked straight after sendMessage returns, with no wait: the file must still be on the
		// server.
		assertTrue(exists(sftpRoot.resolve("deposits.csv")));
	}

	@Test
	@Order(24)
	void batchUploadsNameTheirProfileAndTheSettingsPanelListsProfiles() throws Exception {
		Path dir = Files.createTempDirectory("up");
		Files.write(dir.resolve("sched.csv"), "1001,Mon\n".getBytes());
		// Conversion profile 7 and import procedure 3 are set on a group ACL upload.
		addDevice(147, 50, upload("GROUP_ACL_UPLOAD", dir.resolve("sched.csv").toString(), "GROUP_ACL_UPLOAD_CONV_PROFILE_ID=7",
				"GROUP_ACL_UPLOAD_IMPORT_PROC_ID=3"));
		await("the batch upload", () -> receivedContains("BATCH_UPLOAD_FILE"));
		// The BATCH_UPLOAD_FILE message must name its conversion profile.
		assertTrue(received().contains("ConvProfileId=7"));

		MWDeviceInfo devInfo = mw.getMWDeviceInfo(147);
		zeyt.mw.terms.upload.GUI_BaseCompHistoryUpload_Settings panel = new zeyt.mw.terms.upload.GUI_BaseCompHistoryUpload_Settings();
		// A settings panel built for the device, filled through init before its fields are set.
		panel.init(mw, devInfo, false);
		for (String f : new String[] { "compUploadShortName", "compUploadPassword" }) {
			// The two text fields are declared on Upload_SettingsGuiScheduler_Base, so
			// getDeclaredField is called on that class, not on the panel's own class.
			java.lang.reflect.Field field = zeyt.mw.terms.upload.Upload_SettingsGuiScheduler_Base.class.getDeclaredField(f);
			field.setAccessible(true);
			((javax.swing.JTextField) field.get(panel)).setText("demo");
		}
		// getConversionProfiles is not public, so it is called by reflection with the short name
		// and password just typed. It must map profile ids 7 and 9 to their names.
		java.lang.reflect.Method get = zeyt.mw.terms.upload.Upload_SettingsGuiScheduler_Base.class.getDeclaredMethod("getConversionProfiles");
		get.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.Map<String, String> profiles = (java.util.Map<String, String>) get.invoke(panel);
		assertEquals("Payroll CSV", profiles.get("7"));
		assertEquals("Hours CSV", profiles.get("9"));
	}

	@Test
	@Order(25)
	void companyDocumentsAreSentOneByOneAndLargeOnesRefused() throws Exception {
		Path docs = Files.createTempDirectory("docs");
		Files.write(docs.resolve("handbook.pdf"), "%PDF-1.4 handbook".getBytes());
		// 10 * 1024 * 1024 = 10,485,760 zero bytes, a file that must be refused as too large.
		Files.write(docs.resolve("huge.pdf"), new byte[10 * 1024 * 1024]);
		addDevice(148, 37, "COMPANY_DOCUMENT_UPLOAD_FILE_LOCATION=LOCAL", "COMPANY_DOCUMENT_UPLOAD_LOCAL_DIRECTORY=" + docs,
				"COMPANY_DOCUMENT_UPLOAD_COMP_SHORT_NAME=demo", "COMPANY_DOCUMENT_UPLOAD_UPLOAD_PWD=up",
				"COMPANY_DOCUMENT_UPLOAD_DOCUMENT_CATEGORY=Policies");
		// The small document is sent under its own file name.
		await("the document", () -> receivedContains("Filename=handbook.pdf"));
		// A refused file is not sent, but moved to processed/ like a sent one.
		await("both moved", () -> docs.resolve("processed").toFile().list() != null && docs.resolve("processed").toFile().list().length == 2);
		await("the refusal event", () -> receivedContains("File too large: huge.pdf"));
		// The large file appears only in the refusal event, never as a sent file name.
		assertFalse(received().contains("Filename=huge.pdf"));
	}

	@Test
	@Order(26)
	void everyOtherUploadTypeLoadsAndSendsItsOwnMessage() throws Exception {
		Path dir = Files.createTempDirectory("all");
		java.util.Map<String, String> expected = new java.util.TreeMap<String, String>();
		StringBuilder active = new StringBuilder();
		int id = 160;
		// Each line of terminaltypes.txt is split on ~. A line is used when it has at least four
		// fields and the fourth is upload; field 0 gives the device type and field 2 the class
		// name under zeyt.mw.terms.upload. CompanyDocument classes are skipped.
		for (String line : Files.readAllLines(data.resolve("terminaltypes.txt"))) {
			String[] t = line.split("~");
			if (t.length < 4 || !"upload".equals(t[3]) || t[2].contains("CompanyDocument"))
				continue;
			// An instance made with the no-argument constructor gives, through the field helper,
			// the settings prefix fieldName and the message type mwMessageType.
			Object dev = Class.forName("zeyt.mw.terms.upload." + t[2]).getDeclaredConstructor().newInstance();
			String prefix = (String) field(dev, "fieldName"), type = (String) field(dev, "mwMessageType");
			// Each class gets its own folder with a one-line data.csv naming the class.
			Path f = Files.createDirectories(dir.resolve(t[2])).resolve("data.csv");
			Files.write(f, (t[2] + "\n").getBytes());
			StringBuilder sb = new StringBuilder("Type=" + t[0] + "\nName=" + t[2] + "\nTZ=US/Eastern\nExternalId=\n");
			for (String e : upload(prefix, f.toString()))
				sb.append("ExtraInfo.").append(e).append('\n');
			// Ids count up from 160, one per class. The device files are written directly, without
			// writeDevice, so that the list can be extended once.
			Files.write(data.resolve("devices/" + id + ".properties"), sb.toString().getBytes());
			active.append('|').append(id++);
			expected.put(t[2], type);
		}
		Properties app = WebApp.load(data.resolve("webapp.properties").toFile());
		// All the devices are activated with one edit, which appends |160|161 and so on to the
		// list.
		edit("webapp.properties", "Setting.ActiveDevices", app.getProperty("Setting.ActiveDevices") + active);
		// The TreeMap visits the classes in name order. Each gets up to 60 s for its message type
		// to appear between two-space separators, as the log writes message headers.
		for (java.util.Map.Entry<String, String> e : expected.entrySet())
			await(e.getKey() + " sending " + e.getValue(), 60, () -> receivedContains("  " + e.getValue() + "  MessageId"));
	}

	static javax.swing.AbstractButton button(java.awt.Container c, String text) {
		// Depth-first search through nested containers; returns the first button whose text
		// matches exactly, or null.
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) k).getText()))
				return (javax.swing.AbstractButton) k;
			javax.swing.AbstractButton b = k instanceof java.awt.Container ? button((java.awt.Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, so a field declared in a
		// subclass hides one of the same name higher up. If no class declares it,
		// NoSuchFieldException is thrown.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static zeyt.mw.terms.printer.Printer printer() throws Exception {
		// A Printer named Render with PRINTER_COVER_OR_INSTRUCTION_PAGE on, set up with the
		// middleware's log and preferences. It is never added to the device list.
		MWDeviceInfo devInfo = new MWDeviceInfo();
		devInfo.setName("Render");
		devInfo.setValue("PRINTER_COVER_OR_INSTRUCTION_PAGE", true);
		zeyt.mw.terms.printer.Printer printer = new zeyt.mw.terms.printer.Printer();
		printer.init(devInfo, mw, mw.getLog(), mw.getPreferences());
		return printer;
	}

	/** Dark pixels of page 0 of the document rendered through ZLDocumentPrinter. */
	static int darkPixels(zeyt.layout.ZLDocument doc, java.awt.Rectangle area) throws Exception {
		// 612 by 792 is a letter page in points. The page is filled white first, so only what the
		// printer draws can be dark.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(612, 792, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		// Page 0 must exist, or the count below would measure a blank page.
		assertEquals(java.awt.print.Printable.PAGE_EXISTS, new zeyt.mw.terms.printer.ZLDocumentPrinter(printer(),
				new zeyt.mw.terms.printer.ZLDocumentSource_Single(doc)).print(g, new java.awt.print.PageFormat(), 0));
		int n = 0;
		for (int x = area.x; x < area.x + area.width; x++)
			for (int y = area.y; y < area.y + area.height; y++)
				if ((img.getRGB(x, y) & 0xFF) < 128)
					n++;
		return n;
	}

	@Test
	@Order(30)
	void aProducedDocumentSurvivesJsonAndRendersItsElementsBelowTheTopMargin() throws Exception {
		// The assertion messages read the first argument as a 100 pt top margin.
		zeyt.layout.ZLPageProducer pp = new zeyt.layout.ZLPageProducer(100, 20, 20, 20);
		zeyt.layout.ZLPage page = pp.newPage();
		zeyt.layout.ZLTextBox text = new zeyt.layout.ZLTextBox(page, page.getPageBox(), "Pay stub for John Smith",
				new zeyt.layout.ZLFont(14.0, zeyt.layout.ZLColor.BLACK, 2, true, false), 300, 30);
		// The elements sit at offsets 0, 40 and 60 from the top of the page box. Below the margin,
		// they land near 100, 140 and 160, and the second line of the two-line box falls around
		// 180.
		text.setPosition(0, 0);
		new zeyt.layout.ZLHLine(page, page.getPageBox(), 0, 40, 400);
		zeyt.layout.ZLTextBox lines = new zeyt.layout.ZLTextBox(page, page.getPageBox(), "Hours\nRate",
				new zeyt.layout.ZLFont(14.0, zeyt.layout.ZLColor.BLACK, 2, true, false), 300, 40);
		lines.setPosition(0, 60);
		// Serialised to a string and parsed again, so the document is rendered only from its JSON.
		zeyt.layout.ZLDocument doc = new zeyt.layout.ZLDocument(new org.json.JSONObject(pp.getDocument().toJSON().toString()));
		assertEquals(1, doc.getNumPages());
		assertTrue(darkPixels(doc, new java.awt.Rectangle(20, 100, 400, 50)) > 50, "text and line below the 100 pt top margin");
		assertTrue(darkPixels(doc, new java.awt.Rectangle(20, 180, 400, 16)) > 20, "the second line of a text box below the first");
		// No dark pixel is allowed in the band above the margin.
		assertEquals(0, darkPixels(doc, new java.awt.Rectangle(20, 0, 400, 95)), "nothing above the top margin");
	}

	@Test
	@Order(31)
	void everyChartTypeSurvivesItsJsonRoundTrip() throws Exception {
		zeyt.layout.chart.BarGraph bar = new zeyt.layout.chart.BarGraph();
		bar.addValue(40, "Hours", "Mon", null, null, null);
		zeyt.layout.chart.LineGraph line = new zeyt.layout.chart.LineGraph();
		line.addValue(1, 2, "trend");
		line.addValue(2, 3, "trend");
		zeyt.layout.chart.PieGraph pie = new zeyt.layout.chart.PieGraph();
		pie.addValue(3, "Sick");
		pie.addValue(5, "Vacation");
		// For each chart type, the chart's JSON is parsed back into a new ZLChart. The graph's
		// class, its JSON, its title and its hidden legend must all survive.
		for (zeyt.layout.chart.Graph g : new zeyt.layout.chart.Graph[] { bar, line, pie }) {
			g.setTitle("Title of " + g.getClass().getSimpleName());
			g.setShowLegend(false);
			zeyt.layout.ZLPage page = new zeyt.layout.ZLPageProducer().newPage();
			zeyt.layout.ZLChart chart = new zeyt.layout.ZLChart(page, page.getPageBox(), 200, 100);
			chart.setGraph(g);
			zeyt.layout.ZLChart back = new zeyt.layout.ZLChart(page, page.getPageBox(), new org.json.JSONObject(chart.toJSON().toString()));
			assertEquals(g.getClass(), back.getGraph().getClass());
			assertEquals(g.toJSON().toString(), back.getGraph().toJSON().toString());
			// The title is read back through the chart object that the graph builds.
			assertEquals(g.getTitle(), back.getGraph().getChart().getTitle().getText());
			assertFalse(back.getGraph().isShowLegend());
		}
	}

	@Test
	@Order(40)
	void aSmartClockOverTcpDeliversPunchesAmountsAndCodesAndGetsEmployeesAndTime() throws Exception {
		Path file = Files.createTempFile("transactions", ".txt");
		// Three transaction records for the SmartClockStandIn to serve.
		Files.write(file, ("2612171015000000100100\n" + "2612171020000000100205" + "1250\n"
				+ "2612171025000000100104" + "000000123000000456\n").getBytes());
		standin.SmartClockStandIn clock = new standin.SmartClockStandIn(file.toFile());
		// Backlog 5, on the loopback address only. The thread accepts one connection at a time and
		// serves it fully before the next.
		java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// When server.close makes accept throw, the exception is swallowed, the loop test sees
			// the socket closed and the thread ends; as a daemon it never keeps the JVM alive.
			while (!server.isClosed()) {
				try (java.net.Socket s = server.accept()) {
					clock.serve(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		Properties a = new Properties();
		a.setProperty("EmployeeId", "1007");
		a.setProperty("BadgeId", "X7");
		a.setProperty("BadgeId2", "1007");
		// Account 7's first badge is not a number, while its second one is.
		try (FileOutputStream out = new FileOutputStream(data.resolve("accounts/7.properties").toFile())) {
			a.store(out, null);
		}
		// UseBadge1 and UseBadge2 go in without the ExtraInfo prefix, and accounts 1, 2 and 7 are
		// assigned. SMART_CLOCK_CC1_TYPE and SMART_CLOCK_CC2_TYPE are set to 1 and 2.
		writeDevice(149, 14, "1,2,7", "UseBadge1=1", "UseBadge2=1", "SMART_CLOCK_IP=127.0.0.1", "SMART_CLOCK_PORT=" + server.getLocalPort(),
				"SMART_CLOCK_CHECK_INTERVAL=1", "SMART_CLOCK_CC1_TYPE=1", "SMART_CLOCK_CC2_TYPE=2");
		await("the amount punch", 60, () -> receivedContains("Amount1=1250"));
		await("the code punch", () -> receivedContains("Code1=000000123"));
		String r = received();
		assertTrue(r.contains("PunchTime=121726101500"), r);
		// The punches must carry both in/out types 8 and 3.
		assertTrue(r.contains("InOutType=8") && r.contains("InOutType=3"));
		// An emptied transaction file is the sign that the clock was reset.
		await("the clock reset after the digest check", () -> file.toFile().length() == 0);
		@SuppressWarnings("unchecked")
		java.util.List<String[]> status = (java.util.List<String[]>) mw.sendMessage(mw.getMWDeviceInfo(149), "GET_STATUS", null);
		assertEquals("STANDIN 1.0", status.get(1)[1]);
		// Uploading waits until the middleware has loaded account 7.
		await("account 7", () -> mw.getAccounts().getAccount(7) != null);
		mw.sendMessage(mw.getMWDeviceInfo(149), "UPLOAD_EMPLOYEES", null);
		// Three employees for the three assigned accounts. The entry at index 2 must begin with
		// badge 1007 padded to nine digits, 000001007.
		assertTrue(clock.getEmployees().size() == 3, clock.getEmployees().toString());
		assertTrue(clock.getEmployees().get(2).startsWith("000001007"), "the second badge of an account whose first is not a number");
		// Closing the server also ends the accept thread.
		server.close();
	}

	@Test
	@Order(41)
	void anSstReaderGetsPunchesTakenTimeSetEmployeesAndValidation() throws Exception {
		int port;
		// A free TCP port, found by binding port 0 and closing the socket at once.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// SST_BELLS begins with the current minute in US/Eastern, so a bell is due during the
		// test. The anonymous SimpleDateFormat subclass sets its zone in an instance initializer.
		writeDevice(150, 8, "1,2", "SS_PORT=" + port, "SS_D1_INVALID=Unknown badge", "SST_BELLS="
				+ new java.text.SimpleDateFormat("HH:mm") {{ setTimeZone(java.util.TimeZone.getTimeZone("US/Eastern")); }}.format(new java.util.Date())
				+ "-127-5");
		await("the reader device", 60, () -> mw.getMWDeviceInfo(150) != null && mw.getDevice(mw.getMWDeviceInfo(150)) != null);
		Path file = Files.createTempFile("sst", ".txt");
		Files.write(file, "1 2026/12/17 08:00:00 Granted 1001\naccept 1002\naccept 9999\n".getBytes());
		java.io.ByteArrayOutputStream transcript = new java.io.ByteArrayOutputStream();
		// A one-second pause before talkTo connects to the device's port.
		Thread.sleep(1000);
		// talkTo writes a transcript: lines starting with -> are what the reader sent, and lines
		// starting with <- are what it received.
		standin.SSTReaderStandIn.talkTo("127.0.0.1", port, file.toFile(), new java.io.PrintStream(transcript, true));
		String t = transcript.toString();
		await("the logged punch", () -> receivedContains("PunchTime=121726080000"));
		assertTrue(t.contains("<- +"), "time set: " + t);
		assertTrue(t.contains("<- AN0001001"), "employees: " + t);
		// Each reply is searched for only after its question. Badge 1002 must get the punch-OK
		// reply, and 9999 must get the )05 reply followed by the SS_D1_INVALID text.
		int valid = t.indexOf("-> Accept 1002?"), invalid = t.indexOf("-> Accept 9999?");
		assertTrue(t.indexOf("<- D105Punch OK", valid) > valid, t);
		assertTrue(t.indexOf("<- )05", invalid) > invalid && t.indexOf("Unknown badge", invalid) > invalid, t);
		assertTrue(t.contains("<- !05"), "the bell due now rings for 5 seconds: " + t);

		// Port 23 on loopback. REBOOT is given the address as its data, and the command must
		// arrive on this listener.
		try (java.net.ServerSocket commands = new java.net.ServerSocket(23, 5, java.net.InetAddress.getLoopbackAddress())) {
			java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try {
					standin.SSTReaderStandIn.acceptCommands(commands, new java.io.PrintStream(got, true));
				} catch (Exception e) {
				}
			});
			reader.start();
			mw.sendMessage(mw.getMWDeviceInfo(150), "REBOOT", "127.0.0.1");
			// join gives up after 5 s, and the assertion then checks whatever arrived.
			reader.join(5000);
			assertTrue(got.toString().contains("<- NRUu"), got.toString());
		}
	}

	@Test
	@Order(32)
	void aPrinterWithoutItsQueueTakesNoJobs() throws Exception {
		Path jobs = data.resolve("print/151");
		Files.createDirectories(jobs);
		// A sample job copied from the template into the device's print folder.
		Files.copy(Paths.get(System.getProperty("basedir", "."), "stubs/webapp-data/samples/printjob.zip"), jobs.resolve("1.zip"));
		// NoSuchQueue names a printer queue that must not exist on the machine.
		addDevice(151, 22, "PRINTER_NAME=NoSuchQueue", "PRINTER_CHECK_INTERVAL=1");
		mw.sendMessage(mw.getMWDeviceInfo(151), "CHECK_FOR_JOBS", null);
		Thread.sleep(3000);
		// After three seconds, no message may carry TerminalId=151, and the job must still be
		// waiting.
		assertFalse(receivedContains("TerminalId=151"), "the job list is not even asked for");
		assertTrue(exists(jobs.resolve("1.zip")));
	}

	static int freePort() throws Exception {
		// The number was free for UDP when checked; the socket is closed before the caller uses
		// the port.
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Disables a ZK device while its terminal still answers: stopping one whose terminal is gone waits
	 * out its pending calls, about 20 s, and every later device change stops it again.
	 */
	static void stopBeforeClosing(int id) throws Exception {
		mw.deviceDisabled(mw.getMWDeviceInfo(id));
		await("device " + id + " stopped", 60, () -> mw.getDevice(mw.getMWDeviceInfo(id)) == null);
	}

	/** A ZK terminal stand-in of the layout, serving punches, and a device of type on it. */
	static standin.ZKStandIn zkDevice(int id, int type, boolean v2, Path file) throws Exception {
		// Port 0 lets the ZKStandIn choose its port, which getPort reads back. ZK_PORT_LOCAL gets
		// another number from freePort.
		standin.ZKStandIn zk = new standin.ZKStandIn(0, file.toFile(), v2);
		// A daemon thread, so a ZKStandIn that is still serving never keeps the JVM alive.
		Thread t = new Thread(zk::serve);
		t.setDaemon(true);
		t.start();
		writeDevice(id, type, "1,2", "ZK_IP=127.0.0.1", "ZK_PORT_REMOTE=" + zk.getPort(), "ZK_PORT_LOCAL=" + freePort(),
				"ZK_CHECK_INTERVAL=1", "ZK_CC_ENABLED=1");
		return zk;
	}

	@Test
	@Order(42)
	void zkTerminalsDeliverPunchesWithWorkCodesAndAreCleared() throws Exception {
		// The second log line ends in 7, which must come back as Code1=7.
		Path file = Files.write(Files.createTempFile("zk", ".txt"), "1001 2026-12-17 08:00:00 0 0\n1002 2026-12-17 08:05:00 1 7\n".getBytes());
		standin.ZKStandIn zk = zkDevice(152, 25, false, file);
		await("the work code punch", 60, () -> receivedContains("Code1=7"));
		String r = received();
		// The first line's date and time come back as PunchTime in the form month, day, two-digit
		// year, hour, minute, second.
		assertTrue(r.contains("PunchTime=121726080000") && r.contains("BadgeId=1001"), r);
		await("the log cleared", () -> file.toFile().length() == 0);
		await("the employees written", () -> zk.userDescriptions().contains("badge 1001, name Smith"));
		// ZK_CC_ENABLED=1 must turn the terminal's WorkCode option on.
		assertEquals("1", zk.getOptions().get("WorkCode"));
		await("the fingerprint written", () -> zk.fingerprints().contains("1001/0"));
		@SuppressWarnings("unchecked")
		java.util.List<zeyt.mw.terms.zksoftware.UserRecord> users = (java.util.List<zeyt.mw.terms.zksoftware.UserRecord>) mw
				.sendMessage(mw.getMWDeviceInfo(152), "QUERY_USERS", null);
		assertEquals("Smith", users.get(0).getName());
		// Query Users: a password edited and saved goes to the ZK terminal at once.
		zeyt.mw.terms.zksoftware.GUI_Users dialog = new zeyt.mw.terms.zksoftware.GUI_Users(null, "Users", mw, mw.getMWDeviceInfo(152), users, 200);
		((java.util.Map<?, javax.swing.JTextField>) field(dialog, "passwordBoxes")).get("1001").setText("4321");
		// passwordBoxes maps badge numbers to the dialog's password fields. The Save button is
		// found by its text and clicked, and the new password must then be on the terminal.
		button(dialog.getContentPane(), "Save").doClick();
		@SuppressWarnings("unchecked")
		java.util.List<zeyt.mw.terms.zksoftware.UserRecord> edited = (java.util.List<zeyt.mw.terms.zksoftware.UserRecord>) mw
				.sendMessage(mw.getMWDeviceInfo(152), "QUERY_USERS", null);
		// Trimmed before comparing, because the password field the terminal returns can carry
		// padding.
		assertEquals("4321", edited.get(0).getPassword().trim());
		mw.sendMessage(mw.getMWDeviceInfo(152), "BACKUP_USERS", null);
		await("the user backup", () -> receivedContains("ZK_HERE_IS_ACCOUNT_INFO"));
		// The device is stopped while the ZKStandIn still answers; only then is the ZKStandIn
		// closed.
		stopBeforeClosing(152);
		zk.close();
	}

	@Test
	@Order(43)
	void zkV2SendsTheBadgeNotTheSlotAndDeletesUsersByBadge() throws Exception {
		Path file = Files.write(Files.createTempFile("zk", ".txt"), "1003 2026-12-17 09:00:00 0\n".getBytes());
		standin.ZKStandIn zk = zkDevice(153, 21, true, file);
		await("the punch", 60, () -> receivedContains("BadgeId=1003"));
		// A v2 user description ends with the badge, not the slot.
		await("the employees written", () -> zk.userDescriptions().stream().anyMatch(u -> u.endsWith("badge 1002")));
		assertTrue(zk.userDescriptions().stream().anyMatch(u -> u.endsWith("name Smith, card 5001001, badge 1001")), zk.userDescriptions().toString());
		await("the fingerprint written", () -> zk.fingerprints().stream().anyMatch(f -> f.endsWith("/0")));
		// The log already holds the backup from the earlier ZK test, so only text after this
		// length is searched.
		int before = received().length();
		mw.sendMessage(mw.getMWDeviceInfo(153), "BACKUP_USERS", null);
		await("the user backup", () -> receivedOrNone().substring(before).contains("FingerPrints=0=0A0B0C0D0E0F"));
		assertTrue(received().substring(before).contains("CardNum=5001001"), received().substring(before));
		// The user is deleted by badge 1002; the check follows straight away, and badge 1001 must
		// remain.
		mw.sendMessage(mw.getMWDeviceInfo(153), "DELETE_USER", "1002");
		assertTrue(zk.userDescriptions().stream().noneMatch(u -> u.endsWith("badge 1002")), zk.userDescriptions().toString());
		assertTrue(zk.userDescriptions().stream().anyMatch(u -> u.endsWith("badge 1001")), zk.userDescriptions().toString());
		mw.sendMessage(mw.getMWDeviceInfo(153), "UPLOAD_SETTINGS", null);
		// UPLOAD_SETTINGS must leave VoiceOn at 1 on the terminal.
		assertEquals("1", zk.getOptions().get("VoiceOn"));
		stopBeforeClosing(153);
		zk.close();
	}

	@Test
	@Order(44)
	void aSynelClockDeliversBothRecordFormatsAndGetsTimeTablesAndReprogram() throws Exception {
		// One line in the new format, holding two punches, and one in the old format.
		Path file = Files.write(Files.createTempFile("synel", ".txt"), ("HEAD0120261217|P00010000001001$0000000007$0$080000$0$3"
				+ "|P00010000001002$5$5$083000$1250$3\n" + "OLD00120261217A0010000001003084500\n").getBytes());
		standin.SynelStandIn clock = new standin.SynelStandIn(0, file.toFile());
		Thread t = new Thread(clock::serve);
		t.setDaemon(true);
		t.start();
		// The key length and code version are what the driver learns from these records, so it has
		// nothing to report back.
		writeDevice(154, 9, "1,2", "SYNEL_IP=127.0.0.1", "SYNEL_PORT=" + clock.getPort(), "SYNEL_CHECK_INTERVAL=1",
				"SYNEL_KEY_LEN=10", "SYNEL_CODE_VERSION=3");
		// Up to 90 s for the new-format records, and 180 s for the old-format one.
		await("the new-format punches", 90, () -> receivedContains("Amount1=1250"));
		assertTrue(received().contains("PunchTime=121726080000"), received());
		// Old-format records are queued and delivered on the next empty poll, after the idle uploads.
		await("the old-format punch", 180, () -> receivedContains("PunchTime=121726084500"));
		await("every record acknowledged", () -> file.toFile().length() == 0);
		MWDeviceInfo dev = mw.getMWDeviceInfo(154);
		// The checks follow each sendMessage with no wait, so each call must have finished on the
		// clock before it returns.
		mw.sendMessage(dev, "SYNC_TIME", null);
		assertNotNull(clock.getTimeSet());
		mw.sendMessage(dev, "REPROGRAM", null);
		java.util.Map<String, String> tables = clock.getTables();
		// REPROGRAM must write all five tables, and the d001 table must hold the swipe prompt.
		assertTrue(tables.keySet().containsAll(java.util.Arrays.asList("g001", "j001", "v001", "p001", "d001")), tables.keySet().toString());
		assertTrue(tables.get("d001").contains("#Swipe Badge     @X"), tables.get("d001"));
		await("the employee table", () -> clock.getTables().containsKey("V200"));
		clock.close();
		// A clock that no longer answers is called again after its check interval, not at once.
		File log = java.util.Arrays.stream(new File("../logs").listFiles((d, n) -> n.startsWith("MWPunch")))
				.max(java.util.Comparator.comparingLong(File::lastModified)).get();
		// The newest MWPunch log by modification time. Its length when the clock closed marks
		// where new text begins, so the search sees only later lines.
		long closedAt = log.length();
		await("a failed call", 60, () -> {
			try {
				byte[] all = Files.readAllBytes(log.toPath());
				// The int casts hold for logs under 2 GB.
				return new String(all, (int) closedAt, all.length - (int) closedAt).contains("Could not read Synel BR");
			} catch (java.io.IOException e) {
				return false;
			}
		});
		long size = log.length();
		Thread.sleep(3000);
		// Three seconds may add less than 1,000,000 bytes to the log, which rules out immediate
		// retries filling it.
		assertTrue(log.length() - size < 1000000, "the log grew by " + (log.length() - size));
	}

	static standin.RSIReaderStandIn rsiReader(Path log) throws Exception {
		// A reader on a TCP port the OS chooses; getPort reads it back.
		standin.RSIReaderStandIn reader = new standin.RSIReaderStandIn(log.toFile(), 0, false);
		reader.listen(0);
		// Served on a daemon thread, so the test never waits for it at exit.
		Thread t = new Thread(reader::serve);
		t.setDaemon(true);
		t.start();
		return reader;
	}

	/** An account of the stand-in with this employee id and hand template (ISO-8859-1 characters). */
	static void handAccount(int id, String employeeId, String template) throws Exception {
		Properties a = new Properties();
		a.setProperty("EmployeeId", employeeId);
		a.setProperty("BadgeId", employeeId);
		a.setProperty("HandTemplate", template);
		a.setProperty("FirstName", "Ann");
		a.setProperty("LastName", "Lee");
		try (FileOutputStream out = new FileOutputStream(data.resolve("accounts/" + id + ".properties").toFile())) {
			a.store(out, null);
		}
	}

	@Test
	@Order(45)
	void anRsiReaderDeliversPunchesAndEnrolmentsAndGetsUsersSetupTimeAndReports() throws Exception {
		handAccount(3, "1003", "ABCDEFGHI");
		// RSITimeZone 2 must reappear as byte 15 of the stored user record.
		edit("accounts/3.properties", "RSITimeZone", "2");
		Path log = Files.write(Files.createTempFile("rsi", ".txt"), ("7 20261217080000 1001 1 0\n"
				+ "7 20261217080100 1001 0x34 1250\n" + "7 20261217090000 1002 3 0\n"
				+ "1 20261217090500 1006 0102030405060708F9\n").getBytes());
		standin.RSIReaderStandIn reader = rsiReader(log);
		// Device 155 lists only account 3. RSI_READY_STRING is written with bars around HELLO, and
		// the reader must end up holding HELLO without them.
		writeDevice(155, 1, "3", "RSI_READER_ID=0", "RSI_IP=127.0.0.1", "RSI_PORT=" + reader.getPort(), "RSI_CHECK_INTERVAL=1",
				"RSI_READY_STRING=|HELLO|", "RSI_GLOBAL_REJECT=120", "RSI_BELLS=0800,1200");
		// Amounts arrive as 8 digits and employee ids as 10, so 1250 reads 00001250 and 1002 reads
		// 0000001002.
		await("the punch with its amount", 60, () -> receivedContains("Amount1=00001250"));
		await("the out punch, delivered by the enrolment", () -> receivedContains("EmployeeId=0000001002"));
		String r = received();
		// DevID is the reader's address for a reader reached over TCP.
		assertTrue(r.contains("InOutType=8") && r.contains("InOutType=2") && r.contains("DevID=127.0.0.1"), r);
		await("the enrolment", () -> receivedContains("RSI_IdUsed=0000001006"));
		await("the reports", () -> receivedContains("RSI_HERE_IS_DATA_BANK") && receivedContains("RSI_HERE_IS_STATUS")
				&& receivedContains("RSI_HERE_IS_SETUP_DATA") && receivedContains("RSI_HERE_IS_EXT_SETUP_DATA"));
		await("the account written", () -> reader.getUsers().containsKey("1003"));
		// Bytes 5 to 13 of the stored record hold the 9-character template.
		assertEquals("ABCDEFGHI", new String(reader.getUsers().get("1003"), 5, 9));
		assertEquals(2, reader.getUsers().get("1003")[15], "the account's zone, with schedules off");
		await("setup written", () -> reader.getRejectThreshold() == 120 && "HELLO".equals(reader.getReadyString()));
		assertEquals("0800,1200", reader.getBells());
		assertNotNull(reader.getTimeSet());
		assertEquals((byte) 0xFF, reader.getMenu()[0], "nothing configured clears the menu");
		// The reader's log file must be empty once every entry has been taken.
		assertEquals(0, log.toFile().length(), "every entry taken");
		// A template of zeros removes the user.
		handAccount(3, "1003", "\0\0\0\0\0\0\0\0\0");
		// ReloadEmps is raised from the 7 set in the earlier test to 8. The reader must then drop
		// user 1003 within 60 s.
		edit("webapp.properties", "Setting.ReloadEmps", "8");
		await("the user removed", 60, () -> !reader.getUsers().containsKey("1003"));
		// Saving the settings panel without edits must keep RSI_GLOBAL_REJECT at 120.
		MWDeviceSettings panel = new zeyt.mw.terms.rsi.GUI_RSI_Settings();
		panel.init(mw, mw.getMWDeviceInfo(155), false);
		assertTrue(panel.doSave());
		assertEquals("120", mw.getMWDeviceInfo(155).getValue("RSI_GLOBAL_REJECT", ""));
		reader.close();
	}

	@Test
	@Order(46)
	void anRsi4000OnAKeptConnectionGetsExtendedRecordsAndAnswersTheFunctionsDialog() throws Exception {
		handAccount(4, "1004", "JKLMNOPQR");
		// A punch is held until the next one (or two idle minutes), so a second one delivers the first.
		Path log = Files.write(Files.createTempFile("rsi", ".txt"), "7 20261217100000 1004 1 0\n7 20261217170000 1004 3 0\n".getBytes());
		// A kept connection with badges: the punch arrives as BadgeId, not as EmployeeId.
		standin.RSIReaderStandIn reader = rsiReader(log);
		writeDevice(156, 2, "4", "RSI_IP=127.0.0.1", "RSI_PORT=" + reader.getPort(), "RSI_CHECK_INTERVAL=1",
				"RSI_KEEP_CONNECTION_OPEN=true", "RSI_USE_BADGE=true");
		await("the badge punch", 60, () -> receivedContains("BadgeId=0000001004"));
		await("the extended record", () -> reader.getUsers().containsKey("1004"));
		byte[] rec = reader.getUsers().get("1004");
		// An extended record is 77 bytes long. Bytes 30 to 36 hold the last name, a comma and the
		// first name, seven characters for this account.
		assertEquals(77, rec.length);
		assertEquals("Lee,Ann", new String(rec, 30, 7));
		MWDeviceInfo dev = mw.getMWDeviceInfo(156);
		RSIReaderInfo info = (RSIReaderInfo) mw.sendMessage(dev, "GET_READER_INFORMATION", null);
		// The reader reports room for 1000 users.
		assertEquals(1000, info.getMaxNumUsers());
		RSIUserRecord ur = (RSIUserRecord) mw.sendMessage(dev, "GET_USER_INFORMATION_LOCAL", "1004");
		assertEquals("JKLMNOPQR", new String(ur.getTemplate()));
		// BACKUP_USERS returns text: the 10-digit employee id followed by the template in
		// upper-case hex, where J, K and L give 4A4B4C.
		assertTrue(((String) mw.sendMessage(dev, "BACKUP_USERS", null)).startsWith("0000001004" + "4A4B4C"));
		mw.sendMessage(dev, "CLEAR_USER_DB", null);
		// Checked straight after the call, with no wait.
		assertTrue(reader.getUsers().isEmpty());
		reader.close();
	}

	@Test
	@Order(47)
	void anRsiReadOnlyReaderReportsWithoutTakingPunches() throws Exception {
		Path log = Files.write(Files.createTempFile("rsi", ".txt"), "7 20261217110000 1007 1 0\n".getBytes());
		standin.RSIReaderStandIn reader = rsiReader(log);
		// No accounts are assigned, and RSI_IS_HP4000=false is set.
		writeDevice(157, 7, null, "RSI_IP=127.0.0.1", "RSI_PORT=" + reader.getPort(), "RSI_IS_HP4000=false");
		// Matched with the two-argument receivedContains, so only reports carrying
		// RSI_TerminalId=157 count, not those from the earlier readers.
		for (String m : new String[] { "RSI_HERE_IS_STATUS", "RSI_HERE_IS_SETUP_DATA", "RSI_HERE_IS_EXT_SETUP_DATA", "RSI_HERE_IS_DATA_BANK" })
			await(m, () -> receivedContains(m, "RSI_TerminalId=157"));
		assertFalse(receivedContains("0000001007"));
		// The punch for 1007 must never be sent, and the log keeps its entry.
		assertTrue(log.toFile().length() > 0);
		reader.close();
	}

	/** A device stand-in serving one end of a serial line. */
	interface SerialDevice {
		/**
		 * Gets the device end's streams and runs until it returns or throws.
		 */
		void serve(InputStream in, java.io.OutputStream out) throws Exception;
	}

	/** A socat pty pair in dir: the stand-in serves the "device" end; the middleware opens "port". */
	static Process ptyDevice(Path dir, SerialDevice device) throws Exception {
		// Links named port and device in dir. raw with echo=0 passes bytes unchanged and echoes
		// nothing back.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("port"),
				"pty,raw,echo=0,link=" + dir.resolve("device")).start();
		await("the pty pair", () -> dir.resolve("port").toFile().exists() && dir.resolve("device").toFile().exists());
		File end = dir.resolve("device").toFile();
		Thread t = new Thread(() -> {
			try {
				// Any exception ends the serving thread without a report; the daemon flag keeps it
				// from holding the JVM open.
				device.serve(new java.io.FileInputStream(end), new FileOutputStream(end));
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// The caller destroys the returned process in a finally block, which ends the pair.
		return socat;
	}

	@Test
	@Order(48)
	void anRsiReaderOnASerialPortDeliversPunchesAndIsUpdatedAtItsTimes() throws Exception {
		handAccount(5, "1008", "STUVWXYZA");
		edit("accounts/5.properties", "RSITimeZone", "3");
		Path log = Files.write(Files.createTempFile("rsi", ".txt"), "7 20261217120000 1008 5 0\n".getBytes());
		// A reader served over the pty instead of a TCP port.
		standin.RSIReaderStandIn reader = new standin.RSIReaderStandIn(log.toFile(), 1, false);
		Path dir = Files.createTempDirectory("pty");
		Process socat = ptyDevice(dir, reader::serve);
		try {
			// At least 30 s ahead, as activating every listed device again can take seconds.
			String next = java.time.ZonedDateTime.now(java.time.ZoneId.of("US/Eastern")).plusSeconds(90)
					.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
			// The HH:mm format drops up to 59 s, so the minute named in RSI_UPDATE_AT_TIMES starts
			// between 31 and 90 s from now. For example, 10:00:59 plus 90 s is 10:02:29, written
			// as 10:02, which begins 61 s later.
			writeDevice(158, 5, "5", "RSI_COM=" + dir.resolve("port"), "RSI_UPDATE_AT_TIMES=" + next);
			// Either in/out type 11 or the padded employee id counts as the punch having arrived.
			await("the punch", 60, () -> receivedContains("InOutType=11") || receivedContains("EmployeeId=0000001008"));
			await("the account written", () -> reader.getUsers().containsKey("1008"));
			// Account 5's RSITimeZone 3 must be in byte 15 of the stored record.
			assertEquals(3, reader.getUsers().get("1008")[15], "the account's zone, with schedules off");
			// Up to 120 s, enough for the minute chosen above to come round.
			await("the update at " + next, 120, () -> reader.getTimeSet() != null);
			await("the backup", () -> receivedContains("RSI_HERE_IS_DATA_BANK", "RSI_TerminalId=158"));
		} finally {
			socat.destroy();
		}
	}

	@Test
	@Order(49)
	void anRsiReaderByModemIsDialledForAFullUpdateAndHungUp() throws Exception {
		handAccount(6, "1010", "BCDEFGHIJ");
		Path log = Files.write(Files.createTempFile("rsi", ".txt"), "7 20261217130000 1009 1 0\n".getBytes());
		standin.RSIReaderStandIn reader = new standin.RSIReaderStandIn(log.toFile(), 1, true);
		Path dir = Files.createTempDirectory("pty");
		Process socat = ptyDevice(dir, reader::serve);
		try {
			// RSI_PHONE is the number dialled, and the punch must carry it as DevID.
			writeDevice(159, 3, "6", "RSI_COM=" + dir.resolve("port"), "RSI_PHONE=5551234");
			await("the modem device", () -> mw.getMWDeviceInfo(159) != null && mw.getDevice(mw.getMWDeviceInfo(159)) != null);
			// FULL_UPDATE makes the middleware dial the reader; the punch, time set, account write
			// and report must all follow.
			mw.sendMessage(mw.getMWDeviceInfo(159), "FULL_UPDATE", null);
			await("the punch", 60, () -> receivedContains("DevID=5551234"));
			await("the update done", () -> reader.getTimeSet() != null && receivedContains("RSI_HERE_IS_EXT_SETUP_DATA", "RSI_TerminalId=159"));
			assertTrue(reader.getUsers().containsKey("1010"));
			zeyt.mw.terms.rsi.RSI_Modem modem = (zeyt.mw.terms.rsi.RSI_Modem) mw.getDevice(mw.getMWDeviceInfo(159));
			// The call must hang up on its own before the Functions checks begin.
			await("the call ended", () -> !modem.isConnected());
			// The Functions dialog drives the device itself.
			List<String> status = new java.util.ArrayList<String>();
			// status::add collects each status line the device reports, so the later assertions
			// can look for Beep OK and Users Cleared.
			assertTrue(modem.connect(status::add), status.toString());
			// The record's employee id is compared with its leading zeros removed.
			assertEquals("1010", zeyt.mw.MWUtils.removePrecedingZeros(modem.getUserRecord("1010").getEmployeeId()));
			modem.beep(status::add);
			modem.clearUserDB(status::add);
			assertTrue(status.containsAll(java.util.Arrays.asList("Beep OK", "Users Cleared")), status.toString());
			assertTrue(reader.getUsers().isEmpty());
			modem.disconnect(status::add);
			// After disconnect, isConnected must read false.
			assertFalse(modem.isConnected());
		} finally {
			socat.destroy();
		}
	}

	@Test
	@Order(50)
	void aTranz330CallDeliversPunchesProgramsTheTerminalAndDownloadsCode() throws Exception {
		// Starts empty. The test writes lines into it later and then waits for the messages of a
		// call.
		Path call = Files.createTempFile("tranz", ".txt");
		standin.Tranz330StandIn terminal = new standin.Tranz330StandIn(call.toFile());
		Path dir = Files.createTempDirectory("pty");
		Process socat = ptyDevice(dir, terminal::serve);
		try {
			writeDevice(160, 11, null, "TRANZ330_COM=" + dir.resolve("port"));
			// Before any call, the middleware must know terminal 7654321 of company 1, and company
			// 1 itself.
			await("the companies' terminals and accounts", () -> mw.getTranzDevInfos().getTranzDevInfo("1", "7654321") != null
					&& mw.getCompanies().getCompany("1") != null);
			// A HEAD line naming terminal 7654321 and company 1, then two PUNCH lines. The first
			// must come back as BadgeId=1001 with its PunchTime, and the second as Code1=77.
			Files.write(call, ("HEAD|7654321|1|EST|0|V3|0|5551234\n" + "PUNCH|1|1001-1-0-1-1217260800\n" + "PUNCH|1|77-C1\n").getBytes());
			await("the call", 90, () -> receivedContains("TRANZ330_DISCONNECTED"));
			String r = received();
			assertTrue(r.contains("TRANZ330_CONNECTED") && r.contains("BadgeId=1001") && r.contains("Code1=77")
					&& r.contains("PunchTime=1217260800"), r);
			List<String> got = terminal.getReceived();
			// The programming sent to the terminal must include these two exact command strings.
			assertTrue(got.stream().anyMatch(c -> c.contains("R'0100'U124")), "dial window: " + got);
			assertTrue(got.stream().anyMatch(c -> c.contains("R'1001'+GB.4GR'1002'+G")), "badges: " + got);

			// A VFI line for the same terminal is followed by a code download, which must finish
			// with DOWNLOAD DONE and with no line flagged for a bad check byte.
			Files.write(call, "VFI.7654321,TRANZ-330\n".getBytes());
			await("the code download", 90, () -> terminal.getReceived().contains("*MDOWNLOAD DONE"));
			assertTrue(terminal.getReceived().contains("001PLACEHOLDER"), terminal.getReceived().toString());
			assertFalse(terminal.getReceived().stream().anyMatch(c -> c.endsWith("(bad check byte)")));
			// The two-argument check ties the DISCONNECTED message to CallType=2.
			await("the download call ended", () -> receivedContains("TRANZ330_DISCONNECTED", "CallType=2"));
			assertTrue(mw.getCompanies().getCompany("1").getValue("AllBadges").contains("1001"));
			// Occurrences are counted by splitting; the count must grow after TRANZ330_SEND_EMPS
			// asks for the accounts again.
			int asked = received().split("GET_TRANZ330_COMPANY_ACCOUNTS_NEW").length;
			mw.sendMessage(mw.getMWDeviceInfo(160), "TRANZ330_SEND_EMPS", null);
			await("the accounts asked again", () -> receivedOrNone().split("GET_TRANZ330_COMPANY_ACCOUNTS_NEW").length > asked);
			MWDeviceSettings panel = new zeyt.mw.terms.tranz.GUI_Tranz330_Settings();
			panel.init(mw, mw.getMWDeviceInfo(160), false);
			// Saving the settings panel without edits must keep TRANZ330_COM as the pty's port
			// path.
			assertTrue(panel.doSave());
			assertEquals(dir.resolve("port").toString(), mw.getMWDeviceInfo(160).getValue("TRANZ330_COM", ""));
		} finally {
			socat.destroy();
		}
	}
}
