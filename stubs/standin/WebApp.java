// Stand-in for the central web application (a server that commands other machines; it is not
// rebuilt here). A plain local HTTP server on loopback that answers the middleware's requests from
// a data folder a user edits, and records every message it receives under <data>/received/.
//
// Run: java -cp target/classes standin.WebApp [port (8080)] [data folder (run/webapp)]
// The data folder is laid out as in stubs/webapp-data (README describes each file).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebApp {

	/** Request fields that are sent as they are; every other field is hex of the value's bytes. */
	private static final List<String> PLAIN_FIELDS = Arrays.asList("Command", "CompName", "PWD", "Version",
			"ExternalId", "InstallationId", "MessageId", "MyIP", "MyTZ", "MyTime", "MyStartTime");
	/** Commands whose answer carries the device list and the Settings line. */
	private static final List<String> DEVICE_LIST_COMMANDS = Arrays.asList("GET_AVAILABLE_DEVICES", "GET_UPDATE",
			"GET_SIMPLE_UPDATE", "ENABLE_DEVICE", "DISABLE_DEVICE", "UPDATED_DEVICE_INFO");

	protected final File data;
	private HttpServer server;

	public WebApp(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "run/webapp");
		new WebApp(data).start(port);
		System.out.println("Stand-in web application on http://localhost:" + port + ", data in " + data.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/ta/mw/MW.jsp", ex -> handle(ex, text(this::mwPage)));
		server.createContext("/ta/CurrentTime.jsp", ex -> handle(ex, text((f, out) -> out.print(System.currentTimeMillis()
				+ 1000L * Long.parseLong(load(new File(data, "webapp.properties")).getProperty("ClockOffsetSeconds", "0"))))));
		server.createContext("/ta/export/PayrollFile.jsp", ex -> handle(ex, this::payrollPage));
		server.createContext("/ta/export/MWFilesToDeliver.jsp", ex -> handle(ex, (f, body, buf) -> jobPage(f, buf, "delivery")));
		server.createContext("/ta/export/MWDocumentsToPrint.jsp", ex -> handle(ex, (f, body, buf) -> jobPage(f, buf, "print")));
		server.createContext("/ta/", ex -> handle(ex, this::soapPage));
		server.createContext("/images/", ex -> handle(ex, (f, body, buf) -> buf.write(Files.readAllBytes(
				new File(data, "images/" + new File(ex.getRequestURI().getPath()).getName()).toPath()))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A page: the form fields (query and body), the raw body, and the answer's bytes. */
	interface Page {
		void answer(Map<String, String> fields, String body, ByteArrayOutputStream buf) throws IOException;
	}

	interface TextPage {
		void answer(Map<String, String> fields, PrintWriter out) throws IOException;
	}

	static Page text(TextPage p) {
		return (f, body, buf) -> {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(buf, StandardCharsets.ISO_8859_1));
			p.answer(f, out);
			out.flush();
		};
	}

	private void handle(HttpExchange ex, Page page) throws IOException {
		try {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			parseForm(ex.getRequestURI().getRawQuery(), fields);
			if (!body.startsWith("<"))
				parseForm(body, fields);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			synchronized (this) {
				page.answer(fields, body, buf);
			}
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, buf.size());
			ex.getResponseBody().write(buf.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static void parseForm(String s, Map<String, String> fields) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			fields.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ /ta/mw/MW.jsp

	private void mwPage(Map<String, String> f, PrintWriter out) throws IOException {
		String cmd = f.get("Command");
		Map<String, byte[]> values = decodeValues(f);
		record(cmd, f, values);

		Properties app = load(new File(data, "webapp.properties"));
		if (!app.getProperty("CompId", "").equals(f.get("CompName"))) {
			out.println("Response|ERROR");
			out.println("ErrorCode|NO_SUCH_COMPANY");
			return;
		}
		if (!app.getProperty("Password", "").equals(f.get("PWD"))) {
			out.println("Response|ERROR");
			out.println("ErrorCode|INVALID_REMOTE_PASSWORD");
			return;
		}

		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("Response", "OK");
		answer.put("TerminalTypes", terminalTypes());
		switch (cmd == null ? "" : cmd) {
		case "GET_NEW_INSTALLATION_ID": {
			int id = Integer.parseInt(app.getProperty("NextInstallationId", "1"));
			app.setProperty("NextInstallationId", String.valueOf(id + 1));
			save(app, new File(data, "webapp.properties"));
			answer.put("InstallationId", String.valueOf(id));
			break;
		}
		case "ENABLE_DEVICE":
		case "DISABLE_DEVICE":
			setActive(app, text(values, "Terminal.Id"), cmd.equals("ENABLE_DEVICE"));
			break;
		case "UPDATED_DEVICE_INFO": {
			String id = saveDevice(app, values);
			if ("1".equals(text(values, "Enable")))
				setActive(app, id, true);
			break;
		}
		case "SEND_ACCOUNTS":
			putRecords(answer, "Account", "accounts", split(text(values, "Accounts")));
			break;
		case "RELOAD_ALL_ACCOUNTS":
			putRecords(answer, "Account", "accounts", null);
			break;
		case "GET_TRANZ330_COMPANY_ACCOUNTS_NEW":
			putCompanies(answer, text(values, "CompIdsToLoad"), "1".equals(text(values, "Purge")));
			break;
		case "SEND_COST_CENTERS":
			putRecords(answer, "CostCenter", "costcenters", split(text(values, "CostCenters")));
			break;
		case "RELOAD_ALL_COST_CENTERS":
			putRecords(answer, "CostCenter", "costcenters", null);
			break;
		case "MESSAGE_PROCESSED": {
			File msg = new File(data, "terminalmessages/" + text(values, "TerminalMessageId") + ".properties");
			File done = new File(data, "terminalmessages/processed");
			done.mkdirs();
			msg.renameTo(new File(done, msg.getName()));
			break;
		}
		case "GET_CONVERSION_PROFILES_LIST":
			putNames(answer, "ConvProfile", "ProfName", "conversionprofiles.properties");
			break;
		case "GET_IMPORT_PROCESSORS_LIST":
			putNames(answer, "ImportProc", "ProcName", "importprocessors.properties");
			break;
		case "CHECK_VERSION": {
			// A new version is one whose Version.txt differs from the version the middleware runs.
			if (lines(new File(data, "update/classes/Version.txt")).contains(f.get("Version")))
				break;
		}
		// fall through
		case "SEND_NEW_CODE":
			putUpdateFiles(answer);
			break;
		default:
			break;
		}
		if (DEVICE_LIST_COMMANDS.contains(cmd)) {
			app = load(new File(data, "webapp.properties"));
			putDevices(answer);
			answer.put("Settings", settings(app));
		}
		if ("GET_UPDATE".equals(cmd) || "GET_SIMPLE_UPDATE".equals(cmd))
			putTerminalMessages(answer);
		for (Map.Entry<String, String> e : answer.entrySet())
			out.println(e.getKey() + "|" + e.getValue());
	}

	private String terminalTypes() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : lines(new File(data, "terminaltypes.txt"))) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(line);
		}
		return sb.toString();
	}

	private String settings(Properties app) {
		StringBuilder sb = new StringBuilder();
		for (String k : new TreeMap<Object, Object>(app).keySet().toArray(new String[0])) {
			if (!k.startsWith("Setting."))
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(k.substring(8)).append('=').append(app.getProperty(k));
		}
		return sb.toString();
	}

	private void setActive(Properties app, String id, boolean on) throws IOException {
		List<String> active = new ArrayList<String>(split(app.getProperty("Setting.ActiveDevices", "").replace('|', ',')));
		active.remove(id);
		if (on)
			active.add(id);
		app.setProperty("Setting.ActiveDevices", String.join("|", active));
		save(app, new File(data, "webapp.properties"));
	}

	/** Stores a device sent by the middleware; id -1 is a new device and gets the next id. */
	private String saveDevice(Properties app, Map<String, byte[]> values) throws IOException {
		String id = text(values, "Terminal.Id");
		if (id == null || id.equals("-1")) {
			int next = Integer.parseInt(app.getProperty("NextDeviceId", "100"));
			id = String.valueOf(next);
			app.setProperty("NextDeviceId", String.valueOf(next + 1));
			save(app, new File(data, "webapp.properties"));
		}
		File f = new File(data, "devices/" + id + ".properties");
		Properties dev = load(f);
		for (String k : new ArrayList<String>(dev.stringPropertyNames()))
			if (k.startsWith("ExtraInfo."))
				dev.remove(k);
		dev.setProperty("Type", text(values, "Terminal.Type"));
		dev.setProperty("ExternalId", nz(text(values, "Terminal.ExternalId")));
		dev.setProperty("Name", nz(text(values, "Terminal.Name")));
		dev.setProperty("TZ", nz(text(values, "Terminal.TZ")));
		for (String k : values.keySet())
			if (k.startsWith("Terminal.ExtraInfo."))
				dev.setProperty(k.substring(9), text(values, k));
		f.getParentFile().mkdirs();
		save(dev, f);
		return id;
	}

	private void putDevices(Map<String, String> answer) throws IOException {
		File[] files = listSorted(new File(data, "devices"), ".properties");
		answer.put("NumAvailableDevices", String.valueOf(files.length));
		for (int i = 0; i < files.length; i++) {
			Properties dev = load(files[i]);
			String p = "Terminal." + (i + 1) + ".";
			answer.put(p + "Id", files[i].getName().replace(".properties", ""));
			for (String k : new String[] { "Type", "ExternalId", "Name", "TZ", "Accounts", "CostCenters" })
				answer.put(p + k, dev.getProperty(k, ""));
			for (String k : new TreeMap<Object, Object>(dev).keySet().toArray(new String[0]))
				if (k.startsWith("UseBadge") || k.startsWith("ExtraInfo."))
					answer.put(p + k, dev.getProperty(k));
		}
	}

	/** prefix.id.field = hex for the records of folder (all of them when ids is null). */
	private void putRecords(Map<String, String> answer, String prefix, String folder, List<String> ids) throws IOException {
		for (File f : listSorted(new File(data, folder), ".properties")) {
			String id = f.getName().replace(".properties", "");
			if (ids != null && !ids.contains(id))
				continue;
			Properties p = load(f);
			for (String k : new TreeMap<Object, Object>(p).keySet().toArray(new String[0]))
				answer.put(prefix + "." + id + "." + k, hex(p.getProperty(k).getBytes(StandardCharsets.ISO_8859_1)));
		}
	}

	/**
	 * Company.id.field, VerifonDevInfo.id.serial.field and Account.* of the companies' accounts
	 * (all companies when ids is blank); AllBadges, unless the company file gives it, joins the
	 * accounts' badges.
	 */
	private void putCompanies(Map<String, String> answer, String ids, boolean purge) throws IOException {
		List<String> wanted = ids.isEmpty() ? null : Arrays.asList(ids.split("\\|"));
		putRecords(answer, "Company", "companies", wanted);
		for (File f : listSorted(new File(data, "verifone"), ".properties")) {
			String name = f.getName().replace(".properties", "");
			if (wanted != null && !wanted.contains(name.substring(0, name.indexOf('.'))))
				continue;
			Properties p = load(f);
			for (String k : p.stringPropertyNames())
				answer.put("VerifonDevInfo." + name + "." + k, hex(p.getProperty(k).getBytes(StandardCharsets.ISO_8859_1)));
		}
		if (purge)
			answer.put("VerifonDevInfo.Purge", "OLD");
		List<String> accounts = new ArrayList<String>();
		Map<String, String> badges = new TreeMap<String, String>();
		for (File f : listSorted(new File(data, "accounts"), ".properties")) {
			Properties p = load(f);
			String comp = p.getProperty("CompId", "");
			if (wanted != null && !wanted.contains(comp))
				continue;
			accounts.add(f.getName().replace(".properties", ""));
			badges.merge(comp, p.getProperty("BadgeId", ""), (a, b) -> a + "|" + b);
		}
		putRecords(answer, "Account", "accounts", accounts);
		for (Map.Entry<String, String> b : badges.entrySet())
			if (new File(data, "companies/" + b.getKey() + ".properties").exists())
				answer.putIfAbsent("Company." + b.getKey() + ".AllBadges", hex(b.getValue().getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** prefix.id.field = hex(name) for each id=name line of file. */
	private void putNames(Map<String, String> answer, String prefix, String field, String file) throws IOException {
		Properties p = load(new File(data, file));
		for (String id : new TreeMap<Object, Object>(p).keySet().toArray(new String[0]))
			answer.put(prefix + "." + id + "." + field, hex(p.getProperty(id).getBytes(StandardCharsets.ISO_8859_1)));
	}

	private void putTerminalMessages(Map<String, String> answer) throws IOException {
		for (File f : listSorted(new File(data, "terminalmessages"), ".properties")) {
			String id = f.getName().replace(".properties", "");
			Properties p = load(f);
			answer.put("TerminalMessage." + id + ".TermId", p.getProperty("TermId", ""));
			answer.put("TerminalMessage." + id + ".Type", p.getProperty("Type", ""));
			answer.put("TerminalMessage." + id + ".Data", p.getProperty("Data", ""));
		}
	}

	/** File.n.Name / File.n.Data (hex of a one-entry zip) for each file under update/. */
	private void putUpdateFiles(Map<String, String> answer) throws IOException {
		File root = new File(data, "update");
		List<File> files = new ArrayList<File>();
		collect(root, files);
		int n = 1;
		for (File f : files) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(zip)) {
				z.putNextEntry(new ZipEntry(f.getName()));
				z.write(Files.readAllBytes(f.toPath()));
				z.closeEntry();
			}
			answer.put("File." + n + ".Name", root.toPath().relativize(f.toPath()).toString());
			answer.put("File." + n + ".Data", hex(zip.toByteArray()));
			n++;
		}
	}

	private static void collect(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				collect(f, out);
			else
				out.add(f);
		}
	}

	// ------------------------------------------------------------------ /ta/export/PayrollFile.jsp

	/**
	 * Payroll files a user puts in payroll/: ListFiles gives "name,digest" lines, Download the
	 * file, MarkAsDownloaded (with the digest of what was received) moves it to payroll/downloaded/.
	 * File names on disk are URL-encoded names (a%2Fb.csv is listed as a/b.csv).
	 */
	private void payrollPage(Map<String, String> f, String body, ByteArrayOutputStream buf) throws IOException {
		recordRequest("PayrollFile.jsp", f);
		File dir = new File(data, "payroll");
		Properties app = load(new File(data, "webapp.properties"));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(buf, StandardCharsets.ISO_8859_1));
		if (!app.getProperty("CompId", "").equals(f.get("Company_Name"))
				|| !app.getProperty("PayrollPassword", "").equals(f.get("Company_Password"))) {
			out.println("Error: Invalid company or download password");
		} else if ("ListFiles".equals(f.get("Action"))) {
			for (File file : listSorted(dir, ""))
				if (file.isFile())
					out.println(java.net.URLDecoder.decode(file.getName(), StandardCharsets.UTF_8) + ","
							+ md5(Files.readAllBytes(file.toPath())));
		} else {
			File file = new File(dir, java.net.URLEncoder.encode(nz(f.get("FileName")), StandardCharsets.UTF_8));
			if (!file.isFile()) {
				out.println("Error: No such file " + f.get("FileName"));
			} else if ("Download".equals(f.get("Action"))) {
				out.flush();
				buf.write(Files.readAllBytes(file.toPath()));
			} else if ("MarkAsDownloaded".equals(f.get("Action"))) {
				out.println(moveIfDigest(file, f.get("Digest"), new File(dir, "downloaded")));
			}
		}
		out.flush();
	}

	/** "OK" and the file moved to done when digest is the MD5 of the file, else an error line. */
	private static String moveIfDigest(File file, String digest, File done) throws IOException {
		if (!md5(Files.readAllBytes(file.toPath())).equalsIgnoreCase(nz(digest)))
			return "Error: Digest does not match";
		done.mkdirs();
		Files.move(file.toPath(), new File(done, file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return "OK";
	}

	// ------------------------------------------------------------------ job pages (file delivery, printing)

	/**
	 * Job zips a user puts in <kind>/<device id>/<delivery id>.zip: ListFiles gives
	 * "id&file&description" lines, Download the zip, MarkAsDownloaded (with the zip's digest) moves
	 * it to downloaded/, MarkAsFailed to failed/.
	 */
	private void jobPage(Map<String, String> f, ByteArrayOutputStream buf, String kind) throws IOException {
		recordRequest(kind + " jobs", f);
		Properties app = load(new File(data, "webapp.properties"));
		File dir = new File(data, kind + "/" + nz(f.get("TerminalId")));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(buf, StandardCharsets.ISO_8859_1));
		if (!app.getProperty("CompId", "").equals(f.get("Company")) || !app.getProperty("Password", "").equals(f.get("Password"))) {
			out.println("Error: Invalid company or password");
		} else if ("ListFiles".equals(f.get("Action"))) {
			for (File zip : listSorted(dir, ".zip")) {
				String id = zip.getName().replace(".zip", "");
				out.println(id + "&" + java.net.URLEncoder.encode(zip.getName(), StandardCharsets.UTF_8) + "&"
						+ java.net.URLEncoder.encode(kind + " job " + id, StandardCharsets.UTF_8));
			}
		} else {
			File zip = new File(dir, new File(nz(f.get("DeliveryId"))).getName() + ".zip");
			if (!zip.isFile()) {
				out.println("Error: No such job " + f.get("DeliveryId"));
			} else if ("Download".equals(f.get("Action"))) {
				out.flush();
				buf.write(Files.readAllBytes(zip.toPath()));
			} else if ("MarkAsDownloaded".equals(f.get("Action"))) {
				out.println(moveIfDigest(zip, f.get("Digest"), new File(dir, "downloaded")));
			} else if ("MarkAsFailed".equals(f.get("Action"))) {
				File failed = new File(dir, "failed");
				failed.mkdirs();
				zip.renameTo(new File(failed, zip.getName()));
				out.println("OK");
			}
		}
		out.flush();
	}

	// ------------------------------------------------------------------ /ta/<company>.soap

	/**
	 * The report API: runReport_BySettingId answers the text of reports/<settingId>.txt as
	 * reportData, listAvailableReports the reports/<settingId>.properties (Name, Category,
	 * SavedName, Owner). The Username/Password header must match ApiUser/ApiPassword.
	 */
	private void soapPage(Map<String, String> f, String body, ByteArrayOutputStream buf) throws IOException {
		Map<String, byte[]> none = new LinkedHashMap<String, byte[]>();
		none.put("request", body.getBytes(StandardCharsets.ISO_8859_1));
		record("SOAP", new LinkedHashMap<String, String>(), none);
		Properties app = load(new File(data, "webapp.properties"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\"><soapenv:Body>");
		if (!app.getProperty("ApiUser", "").equals(element(body, "Username"))
				|| !app.getProperty("ApiPassword", "").equals(element(body, "Password"))) {
			sb.append("<ta:errorMessage>Invalid user name or password</ta:errorMessage>");
		} else if (body.contains("runReport_BySettingId")) {
			File report = new File(data, "reports/" + new File(element(body, "ta:settingId")).getName() + ".txt");
			if (report.isFile())
				sb.append("<ta:runReport_BySettingIdResponse><ta:reportData>")
						.append(xml(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8)))
						.append("</ta:reportData></ta:runReport_BySettingIdResponse>");
			else
				sb.append("<ta:errorMessage>No report with setting id ").append(xml(element(body, "ta:settingId"))).append("</ta:errorMessage>");
		} else if (body.contains("listAvailableReports")) {
			sb.append("<ta:listAvailableReportsResponse>");
			for (File r : listSorted(new File(data, "reports"), ".properties")) {
				Properties p = load(r);
				sb.append("<ta:reportInfo><ta:settingId>").append(r.getName().replace(".properties", ""))
						.append("</ta:settingId><ta:category>").append(xml(p.getProperty("Category", "")))
						.append("</ta:category><ta:name>").append(xml(p.getProperty("Name", "")))
						.append("</ta:name><ta:savedName>").append(xml(p.getProperty("SavedName", "")))
						.append("</ta:savedName><ta:ownerFullName>").append(xml(p.getProperty("Owner", "")))
						.append("</ta:ownerFullName></ta:reportInfo>");
			}
			sb.append("</ta:listAvailableReportsResponse>");
		} else {
			sb.append("<ta:errorMessage>Unknown request</ta:errorMessage>");
		}
		sb.append("</soapenv:Body></soapenv:Envelope>");
		buf.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The text of the first element named tag in xml, unescaped; "" when absent. */
	static String element(String xml, String tag) {
		int i = xml.indexOf("<" + tag + ">"), j = xml.indexOf("</" + tag + ">");
		if (i < 0 || j < i)
			return "";
		return xml.substring(i + tag.length() + 2, j).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(byte[] b) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void recordRequest(String page, Map<String, String> f) throws IOException {
		Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, String> e : f.entrySet())
			if (!e.getKey().toLowerCase().contains("password"))
				values.put(e.getKey(), e.getValue().getBytes(StandardCharsets.ISO_8859_1));
		record(page, f, values);
	}

	// ------------------------------------------------------------------ the record of received messages

	/** The hex-encoded fields of a request, decoded. */
	static Map<String, byte[]> decodeValues(Map<String, String> f) {
		Map<String, byte[]> ret = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (PLAIN_FIELDS.contains(e.getKey()) || e.getKey().startsWith("TC."))
				continue;
			try {
				ret.put(e.getKey(), unhex(e.getValue()));
			} catch (IllegalArgumentException ignore) {
				ret.put(e.getKey(), e.getValue().getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return ret;
	}

	/**
	 * Appends the command and its decoded fields to received/messages.log; binary payloads (a log
	 * zip, an uploaded file) are saved under received/files/ and the log names the file.
	 */
	protected void record(String cmd, Map<String, String> f, Map<String, byte[]> values) throws IOException {
		File dir = new File(data, "received");
		File files = new File(dir, "files");
		files.mkdirs();
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(new Date()).append("  ").append(cmd);
		if (f.containsKey("MessageId"))
			sb.append("  MessageId=").append(f.get("MessageId"));
		sb.append('\n');
		for (Map.Entry<String, byte[]> e : values.entrySet()) {
			byte[] v = e.getValue();
			if (isText(v) && v.length < 2000) {
				sb.append("    ").append(e.getKey()).append('=').append(new String(v, StandardCharsets.ISO_8859_1)).append('\n');
			} else {
				File out = new File(files, stamp + "_" + cmd + "_" + e.getKey().replaceAll("[^A-Za-z0-9._-]", "_")
						+ (isZip(v) ? ".zip" : ".bin"));
				Files.write(out.toPath(), v);
				sb.append("    ").append(e.getKey()).append("=<").append(v.length).append(" bytes saved as files/")
						.append(out.getName()).append(">\n");
			}
		}
		try (OutputStream o = new FileOutputStream(new File(dir, "messages.log"), true)) {
			o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!"GET_SIMPLE_UPDATE".equals(cmd))
			System.out.print(sb);
	}

	private static boolean isZip(byte[] v) {
		return v.length > 3 && v[0] == 'P' && v[1] == 'K';
	}

	private static boolean isText(byte[] v) {
		for (byte b : v)
			if ((b < 0x20 && b != '\t' && b != '\r' && b != '\n') || b == 0x7F)
				return false;
		return true;
	}

	// ------------------------------------------------------------------ helpers

	static String text(Map<String, byte[]> values, String key) {
		byte[] b = values.get(key);
		return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static List<String> split(String s) {
		List<String> ret = new ArrayList<String>();
		if (s != null)
			for (String t : s.split(","))
				if (!t.trim().isEmpty())
					ret.add(t.trim());
		return ret;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd length");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not hex");
			b[i] = (byte) (hi * 16 + lo);
		}
		return b;
	}

	public static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		return p;
	}

	static void save(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	static List<String> lines(File f) throws IOException {
		List<String> ret = new ArrayList<String>();
		if (f.isFile())
			for (String l : Files.readAllLines(f.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#"))
					ret.add(l.trim());
		return ret;
	}

	static File[] listSorted(File dir, String suffix) {
		File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
		if (files == null)
			return new File[0];
		Arrays.sort(files, (a, b) -> {
			String x = a.getName().replace(suffix, ""), y = b.getName().replace(suffix, "");
			try {
				return Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		});
		return files;
	}
}
