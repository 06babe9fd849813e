/*
 * Builds a Swing settings panel for a scheduled report export: the user enters a company short
 * name, a login and a password, downloads the list of reports that account can run, picks one, and
 * sets an output name and format. createCommonSettingsPanel creates and places every widget, and
 * init then fills them from the device's saved key/value settings and attaches listeners, so the
 * layout must exist before init touches the fields. The "Get Available Reports" button calls
 * getAvailableReports, which posts a SOAP request, receives the reply as a temporary file and
 * hands it to parseSOAPResponse, where the SaxReportList handler turns each reportInfo element
 * into a ReportDescriptor. validateUploadSettings and doSave later read the same widgets back and
 * write them under keys built from the inherited prefix.
 */
package zeyt.mw.terms.download;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;
import zeyt.net.SOAPUtils;
import zeyt.util.Util;

public class GUI_ExportReport_Settings extends SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 3251756023383693333L;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected JTextField txtCompId;
	/**
	 * Last company text seen by the caret listener, compared against the field to tell a real edit
	 * from a mere cursor move.
	 */
	private String currCompId;
	protected JTextField txtUserLogin;
	private String currUserLogin;
	protected JPasswordField pwdUserPassword;
	private String currUserPassword;
	/**
	 * Starts empty, holds the single restored descriptor when editing, and is replaced by the
	 * button's download result, which may be null.
	 */
	private List<ReportDescriptor> reports;
	protected JCheckBox chkShowOthers;
	protected JComboBox cmbReportsAvailable;
	protected JTextField txtOutputSaveName;
	protected JComboBox cmbOutputFormat;

	protected String logPrefix = "ExportReport";

	public GUI_ExportReport_Settings() {
		super("EXPORTREPORT");
		reports = new ArrayList<ReportDescriptor>();
	}

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		super.init(_hpMW, _devInfo, bAddNew);
		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();

		this.setPreferredSize(new Dimension(320, 600));

		// An existing entry is rebuilt from its stored saved name and id alone, so the combo can
		// show the saved choice without contacting the server; category, name and owner stay null
		// in this descriptor.
		if (!bNew) {
			ReportDescriptor r = new ReportDescriptor(devInfo.getValue(prefix + "_REPORT_NAME", ""), devInfo.getValue(prefix
					+ "_REPORT_ID", ""));
			reports.clear();
			reports.add(r);
		}

		// Add the report that is currently set
		for (int i = 0; i < reports.size(); i++) {
			cmbReportsAvailable.addItem(reports.get(i));
		}

		// Falls back to "CSV" when no format is stored; because the combo is not editable, a
		// stored value missing from its three entries leaves the current selection unchanged.
		cmbOutputFormat.setSelectedItem(devInfo.getValue(prefix + "_OUTPUT_FORMAT", "CSV"));

		if (!bNew) {
			// Set the Comp ID
			txtCompId.setText(devInfo.getValue(prefix + "_COMP_ID", ""));
			// Remembering the loaded text means the caret listeners below do not treat the
			// restored values as edits and wipe the restored report.
			currCompId = txtCompId.getText();

			// Set the User Login
			txtUserLogin.setText(devInfo.getValue(prefix + "_USER_LOGIN", ""));
			currUserLogin = txtUserLogin.getText();

			// Set the User Password
			pwdUserPassword.setText(devInfo.getValue(prefix + "_USER_PASSWORD", ""));
			currUserPassword = new String(pwdUserPassword.getPassword());

			// Reports
			cmbReportsAvailable.setSelectedIndex(0);

			txtOutputSaveName.setText(devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", ""));
		}

		// Code to clear reports list.
		txtCompId.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent evt) {
				// Caret events also fire when the cursor only moves, so the list is cleared only
				// when the text really changed; a cleared combo fails validation until the reports
				// are fetched again for the new credentials.
				if (!txtCompId.getText().equals(currCompId)) {
					cmbReportsAvailable.removeAllItems();
					cmbReportsAvailable.setSelectedIndex(-1);

					currCompId = txtCompId.getText();
				}
			}
		});

		txtUserLogin.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent evt) {
				if (!txtUserLogin.getText().equals(currUserLogin)) {
					cmbReportsAvailable.removeAllItems();
					cmbReportsAvailable.setSelectedIndex(-1);

					currUserLogin = txtUserLogin.getText();
				}
			}
		});

		pwdUserPassword.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent evt) {
				// Same rule as the login field, comparing the password characters as a String.
				if (!new String(pwdUserPassword.getPassword()).equals(currUserPassword)) {
					cmbReportsAvailable.removeAllItems();
					cmbReportsAvailable.setSelectedIndex(-1);

					currUserPassword = new String(pwdUserPassword.getPassword());
				}
			}
		});
	}

	public boolean doSave() {
		// Nothing is written unless the base class reports the settings valid.
		boolean validate = super.doSave();
		if (validate) {
			devInfo.setValue(prefix + "_COMP_ID", txtCompId.getText());
			devInfo.setValue(prefix + "_USER_LOGIN", txtUserLogin.getText());
			devInfo.setValue(prefix + "_USER_PASSWORD", new String(pwdUserPassword.getPassword()));
			ReportDescriptor r = (ReportDescriptor) cmbReportsAvailable.getSelectedItem();
			// The id and the descriptor's display text, which is its saved name, are stored as a
			// pair; init reads them back to rebuild the two-argument descriptor.
			devInfo.setValue(prefix + "_REPORT_ID", r.getId());
			devInfo.setValue(prefix + "_REPORT_NAME", r.toString());
			devInfo.setValue(prefix + "_OUTPUT_SAVE_NAME", txtOutputSaveName.getText());
			devInfo.setValue(prefix + "_OUTPUT_FORMAT", cmbOutputFormat.getSelectedItem().toString());
		}
		return validate;
	}

	protected boolean validateUploadSettings() {
		// Starts from the base result and only ever sets it to false, and every field is checked
		// even after one fails, so all invalid fields turn yellow at once while valid ones are
		// reset to white.
		boolean result = super.validateUploadSettings();

		// Validate Company ID
		if (MWUtils.isBlank(txtCompId.getText())) {
			result = false;
			txtCompId.setBackground(Color.YELLOW);
		} else {
			txtCompId.setBackground(Color.WHITE);
		}

		// Validate User Login
		if (MWUtils.isBlank(txtUserLogin.getText())) {
			result = false;
			txtUserLogin.setBackground(Color.YELLOW);
		} else {
			txtUserLogin.setBackground(Color.WHITE);
		}

		// Validate User Password
		if (MWUtils.isBlank(new String(pwdUserPassword.getPassword()))) {
			result = false;
			pwdUserPassword.setBackground(Color.YELLOW);
		} else {
			pwdUserPassword.setBackground(Color.WHITE);
		}

		// Validate Report Selected
		if (cmbReportsAvailable.getSelectedIndex() < 0) {
			result = false;
			cmbReportsAvailable.setBackground(Color.YELLOW);
		} else {
			cmbReportsAvailable.setBackground(Color.WHITE);
		}

		// Validate Output Save Name
		if (MWUtils.isBlank(txtOutputSaveName.getText())) {
			result = false;
			txtOutputSaveName.setBackground(Color.YELLOW);
		} else {
			txtOutputSaveName.setBackground(Color.WHITE);
		}

		// Validate Output File Format
		if (cmbOutputFormat.getSelectedIndex() < 0) {
			result = false;
			cmbOutputFormat.setBackground(Color.YELLOW);
		} else {
			cmbOutputFormat.setBackground(Color.WHITE);
		}

		return result;
	}

	@Override
	protected void createCommonSettingsPanel() {
		// Absolute layout: labels sit at x=5, inputs at x=200, and each row is 20 pixels high and
		// 25 below the last, so the header is at y=5, company at 30, login 55, password 80,
		// checkbox 105, button and combo 130, save name 155 and format 180, leaving curTop at 205.
		int labelWidth = 200;
		int curTopLocal = 5;

		// new Label indicating that SOAP Feature must be enabled
		JLabel requiresSOAPHeader = new JLabel("Requires Premium Feature: Web Services (SOAP)");
		requiresSOAPHeader.setSize(400, 20);
		requiresSOAPHeader.setLocation(5, curTopLocal);
		this.add(requiresSOAPHeader);
		curTopLocal += 25;

		// Add a new Label for the Company ID
		JLabel compIDLabel = new JLabel("Company Short Name: ");
		compIDLabel.setSize(labelWidth, 20);
		compIDLabel.setLocation(5, curTopLocal);
		this.add(compIDLabel);

		// Text Field for the Company ID
		txtCompId = new JTextField();
		txtCompId.setSize(100, 20);
		txtCompId.setLocation(labelWidth, curTopLocal);
		this.add(txtCompId);
		curTopLocal += 25;

		// Add a new Label for the User Login
		JLabel userLoginLabel = new JLabel("Run Report As Username: ");
		userLoginLabel.setSize(labelWidth, 20);
		userLoginLabel.setLocation(5, curTopLocal);
		this.add(userLoginLabel);

		// Text Field for the User Login
		txtUserLogin = new JTextField();
		txtUserLogin.setSize(100, 20);
		txtUserLogin.setLocation(labelWidth, curTopLocal);
		this.add(txtUserLogin);
		curTopLocal += 25;

		// Add a new Label for the User Password
		JLabel userPasswordLabel = new JLabel("Username Password: ");
		userPasswordLabel.setSize(labelWidth, 20);
		userPasswordLabel.setLocation(5, curTopLocal);
		this.add(userPasswordLabel);

		// Password Field for the User Password
		pwdUserPassword = new JPasswordField();
		pwdUserPassword.setSize(100, 20);
		pwdUserPassword.setLocation(labelWidth, curTopLocal);
		this.add(pwdUserPassword);
		curTopLocal += 25;

		// Width of the 'Get Available Reports' button
		int buttonWidth = 160;

		// Add a new Label for the 'Show Others' checkbox
		JLabel chkShowOthersLabel = new JLabel("Show Others' Reports:");
		chkShowOthersLabel.setSize(labelWidth, 20);
		chkShowOthersLabel.setLocation(5, curTopLocal);
		this.add(chkShowOthersLabel);

		// 'Show Others' Checkbox
		chkShowOthers = new JCheckBox();
		chkShowOthers.setSize(20, 20);
		chkShowOthers.setLocation(labelWidth, curTopLocal);
		chkShowOthers.setSelected(false);
		this.add(chkShowOthers);
		curTopLocal += 25;

		// Create the 'Get Available Reports' Button
		JButton getAvailReports = new JButton("Get Available Reports");
		getAvailReports.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The button takes the left side of the row whose right side, from x=200, holds the report
		// combo created below.
		getAvailReports.setBounds(5, curTopLocal, buttonWidth, 20);
		this.add(getAvailReports);

		// Listener to run the available report task
		getAvailReports.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				// Determine if a report is already selected
				String selectedId = null;
				ReportDescriptor r = (ReportDescriptor) cmbReportsAvailable.getSelectedItem();

				if (r != null) {
					selectedId = r.getId();
				}

				cmbReportsAvailable.removeAllItems();
				cmbReportsAvailable.setSelectedIndex(-1);

				List<ReportDescriptor> reports = getAvailableReports();
				// The field is overwritten even with null, which is what getAvailableReports
				// returns after it has already shown an error popup.
				GUI_ExportReport_Settings.this.reports = reports;

				if (reports == null) {
					return;
				}

				// Sorting uses ReportDescriptor.compareTo: category, then name, then saved name,
				// then owner.
				Collections.sort(reports);
				int reportCount = 0;
				for (int i = 0; i < reports.size(); i++) {
					r = reports.get(i);
					// With the checkbox clear, only reports whose owner text is exactly "My" are
					// listed.
					if (!chkShowOthers.isSelected()) {
						if (r.isMine()) {
							cmbReportsAvailable.addItem(r);
							reportCount++;
						}
					} else {
						cmbReportsAvailable.addItem(r);
						reportCount++;
					}

				}

				// Since the combo was emptied first, reportCount equals the number of items now in
				// it, which is why the loop below indexes the combo up to that count.
				if (reportCount == 0) {
					errorPopup("Selected User Has No Reports Visible");
					cmbReportsAvailable.setSelectedIndex(-1);
				} else {
					if (selectedId != null) {
						boolean reportPresent = false;
						for (int i = 0; i < reportCount; i++) {
							r = (ReportDescriptor) cmbReportsAvailable.getItemAt(i);
							// Reports are matched by id, not by display name, so a renamed saved
							// report is still reselected.
							if (r.getId().equals(selectedId)) {
								cmbReportsAvailable.setSelectedItem(r);

								reportPresent = true;
								break;
							}
						}

						if (!reportPresent) {
							cmbReportsAvailable.setSelectedIndex(-1);
						}
					} else {
						// Without a prior choice nothing is preselected, so the user must pick a
						// report before validation passes.
						cmbReportsAvailable.setSelectedIndex(-1);
					}

					infoPopup("Report List Downloaded Successfully", "");
				}
			}
		});

		// Create the ComboBox of available reports
		cmbReportsAvailable = new JComboBox<ReportDescriptor>();
		cmbReportsAvailable.setSize(220, 20);
		cmbReportsAvailable.setLocation(labelWidth, curTopLocal);
		this.add(cmbReportsAvailable);
		curTopLocal += 25;

		JLabel outputSaveNameLabel = new JLabel("Output Save Name: ");
		outputSaveNameLabel.setSize(labelWidth, 20);
		outputSaveNameLabel.setLocation(5, curTopLocal);
		this.add(outputSaveNameLabel);

		txtOutputSaveName = new JTextField();
		txtOutputSaveName.setSize(200, 20);
		txtOutputSaveName.setLocation(labelWidth, curTopLocal);
		this.add(txtOutputSaveName);
		curTopLocal += 25;

		JLabel outputFormatLabel = new JLabel("Output Format: ");
		outputFormatLabel.setSize(labelWidth, 20);
		outputFormatLabel.setLocation(5, curTopLocal);
		this.add(outputFormatLabel);

		cmbOutputFormat = new JComboBox();
		cmbOutputFormat.addItem("CSV");
		cmbOutputFormat.addItem("TXT");
		cmbOutputFormat.addItem("XML");
		cmbOutputFormat.setSize(100, 20);
		cmbOutputFormat.setLocation(labelWidth, curTopLocal);
		this.add(cmbOutputFormat);
		curTopLocal += 25;

		curTop = curTopLocal;
	}

	/**
	 * Retrieve a list of all available reports from the web services server
	 */
	protected List<ReportDescriptor> getAvailableReports() {
		// Validate the User Input
		boolean missingInfo = false;
		// Collects every missing-field message before failing; the messages are joined with no
		// separator, so a blank company and password yield "Company Short Name Required.User
		// Password Required.".
		StringBuffer msg = new StringBuffer(200);

		// Validate the Company Short Name
		if (MWUtils.isBlank(txtCompId.getText())) {
			txtCompId.setBackground(Color.YELLOW);
			msg.append("Company Short Name Required.");
			missingInfo = true;
		} else {
			txtCompId.setBackground(Color.WHITE);
		}

		// Validate the User Login
		if (MWUtils.isBlank(txtUserLogin.getText())) {
			txtUserLogin.setBackground(Color.YELLOW);
			msg.append("User Login Required.");
			missingInfo = true;
		} else {
			txtUserLogin.setBackground(Color.WHITE);
		}

		// Validate the User Password
		if (MWUtils.isBlank(new String(pwdUserPassword.getPassword()))) {
			pwdUserPassword.setBackground(Color.YELLOW);
			msg.append("User Password Required.");
			missingInfo = true;
		} else {
			pwdUserPassword.setBackground(Color.WHITE);
		}

		if (missingInfo) {
			errorPopup(msg.toString());
			// Each failure path shows its own popup and returns null, so callers only need to
			// check for null.
			return null;
		}

		// Code to retrieve report info
		// SOAP User Name
		String username = txtUserLogin.getText();

		// SOAP Password
		String password = new String(pwdUserPassword.getPassword());

		StringBuffer sb = new StringBuffer(2000);
		// The credentials travel in the SOAP header after escapeXml; the optional category and
		// name filters are sent empty.
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
		sb.append("  <soapenv:Header>\n");
		sb.append("    <Username>" + escapeXml(username) + "</Username>\n");
		sb.append("    <Password>" + escapeXml(password) + "</Password>\n");
		sb.append("  </soapenv:Header>\n");
		sb.append("  <soapenv:Body>\n");
		sb.append("    <ta:listAvailableReports>\n");
		sb.append("      <ta:version>1</ta:version>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:reportCategory></ta:reportCategory>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:reportName></ta:reportName>\n");
		sb.append("    </ta:listAvailableReports>\n");
		sb.append("  </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>\n");
		String request = sb.toString();

		// Open the connection and pass the request
		URLConnection conn;
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		// The endpoint is the web apps server URL followed by "/ta/", the company short name and
		// ".soap", so a company "acme" produces "<server>/ta/acme.soap".
		String url = wac.getServerURL() + "/ta/" + txtCompId.getText() + ".soap";

		// Opening, sending and receiving sit in separate try blocks so the popup names the stage
		// that failed.
		try {
			conn = SOAPUtils.getConnection(url, mwPrefs);
		} catch (IOException e) {
			errorPopup("Error Opening Connection");
			return null;
		}

		try {
			SOAPUtils.sendSOAPReq(conn, request);
		} catch (IOException e) {
			errorPopup("Error Sending SOAP Request");
			return null;
		}

		// Retrieve the response
		File response;

		try {
			response = SOAPUtils.getSOAPResponse(conn);
			// A null response file is treated as a login problem, and all three credential fields
			// are marked yellow.
			if (response == null) {
				txtUserLogin.setBackground(Color.YELLOW);
				pwdUserPassword.setBackground(Color.YELLOW);
				txtCompId.setBackground(Color.YELLOW);

				errorPopup("Empty Response Received, Check Login Information");
				return null;
			}
		} catch (IOException e) {
			errorPopup("Error Receiving SOAP Response");
			return null;
		}

		// Parse the response
		List<ReportDescriptor> tempReports = parseSOAPResponse(response);
		// The temporary response file is deleted once parseSOAPResponse returns, whether it
		// produced a list or null.
		response.delete();
		return tempReports;
	}

	// Escapes XML special characters so user input cannot alter the request structure
	private static String escapeXml(String s) {
		// Each of the five XML special characters becomes its entity and all other characters pass
		// through, so "a<b&c" becomes "a&lt;b&amp;c".
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	protected List<ReportDescriptor> parseSOAPResponse(File soapOutput) {
		List<ReportDescriptor> reportList = null;
		// The first line is kept outside the try so the catch blocks can show the server's own
		// text in place of a parser message.
		String firstLine = null;

		try {

			BufferedReader br = new BufferedReader(new FileReader(soapOutput));
			firstLine = br.readLine();
			br.close();
			// A reply whose first line is exactly "Feature Not Enabled" is plain text rather than
			// XML, so it is reported before any parsing.
			if ("Feature Not Enabled".equals(firstLine)) {
				errorPopup("SOAP Premium Feature Is Not Enabled.");
				return null;
			}

			FileInputStream fis = new FileInputStream(soapOutput);
			try {
				InputSource src = new InputSource(fis);
				SaxReportList saxUms = new SaxReportList();
				// The Xerces SAX parser is requested by class name, and with doctype declarations
				// disallowed, a reply containing a DOCTYPE fails with a SAXException.
				XMLReader rdr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				rdr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				// The handler collects results during parse, so its list is complete only after
				// parse returns.
				rdr.setContentHandler(saxUms); // pass incoming xml data to saxUms
				rdr.parse(src);
				reportList = saxUms.getReportsAvailable(); // get parsed xml data from saxUms
			} finally {
				fis.close();
			}

		} catch (FileNotFoundException e) {
			String error = e.getMessage();
			// "Content is not allowed in prolog." is the parser's message when the file does not
			// begin with XML; the server's first line is shown in its place because it usually
			// explains the reply better.
			if ("Content is not allowed in prolog.".equals(error)) {
				error = firstLine;
			}
			errorPopup(error);
		} catch (IOException e) {
			String error = e.getMessage();
			if ("Content is not allowed in prolog.".equals(error)) {
				error = firstLine;
			}
			errorPopup(error);
		} catch (SAXException e) {
			String error = e.getMessage();
			if ("Content is not allowed in prolog.".equals(error)) {
				error = firstLine;
			}
			errorPopup(error);
		}
		// Null after an error or a disabled feature; otherwise the parsed list, which is empty
		// when the reply holds no reportInfo elements.
		return reportList;
	}

	public void errorPopup(String msg) {
		// Modal, and every error shown by this panel carries the title "Error Retrieving Reports".
		JOptionPane.showMessageDialog(this, msg, "Error Retrieving Reports", JOptionPane.ERROR_MESSAGE);
	}

	public void infoPopup(String msg, String title) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/* Inner class to parse XML data using SAX parser with event callbacks. */
	class SaxReportList extends DefaultHandler {
		/**
		 * While a field element is open its StringBuffer sits on top of the stack; at its end tag
		 * it is replaced by the finished String, so the five values of one report pile up until
		 * reportInfo closes.
		 */
		private final Stack<CharSequence> stack = new Stack<CharSequence>();

		/**
		 * True only between the start tag of one of the five field elements and the next end tag
		 * of any element, so text outside those fields is never collected.
		 */
		private boolean isStackReady;

		@SuppressWarnings("unused")
		private Locator locator;

		private final List<ReportDescriptor> reportsAvail = new ArrayList<ReportDescriptor>();

		public SaxReportList() {
			isStackReady = false;
		}

		public List<ReportDescriptor> getReportsAvailable() {
			return reportsAvail;
		}

		public void setDocumentLocator(Locator rhs) {
			locator = rhs;
		}

		public void startElement(String uri, String localName, String qName, Attributes attribs) {

			// A field start tag is ignored while another field is still collecting, so only one
			// buffer is open at a time.
			if (!isStackReady) {
				if (localName.equals("settingId")) {
					stack.push(new StringBuffer());
					isStackReady = true;
				} else if (localName.equals("category")) {
					stack.push(new StringBuffer());
					isStackReady = true;
				} else if (localName.equals("name")) {
					stack.push(new StringBuffer());
					isStackReady = true;
				} else if (localName.equals("savedName")) {
					stack.push(new StringBuffer());
					isStackReady = true;
				} else if (localName.equals("ownerFullName")) {
					stack.push(new StringBuffer());
					isStackReady = true;
				} else if (localName.equals("created")) // created
				{
					isStackReady = false;
				}
			}
		}

		public void endElement(String uri, String localName, String qName) {
			String s = null;
			// Every end tag stops collection, whichever element it closes.
			isStackReady = false;

			if (localName.equals("reportInfo")) {
				// Values are popped in reverse push order, so this expects the fields inside
				// reportInfo in the order settingId, category, name, savedName, ownerFullName.
				String owner = ((String) stack.pop()).trim();
				String savedName = ((String) stack.pop()).trim();
				String name = ((String) stack.pop()).trim();
				String category = ((String) stack.pop()).trim();
				String settingId = ((String) stack.pop()).trim();

				ReportDescriptor r = new ReportDescriptor(category, name, savedName, owner, settingId);
				reportsAvail.add(r);
			} else if (localName.equals("settingId")) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push(s);
			} else if (localName.equals("category")) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push(s);
			} else if (localName.equals("name")) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push(s);
			} else if (localName.equals("savedName")) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push(s);
			} else if (localName.equals("ownerFullName")) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push(s);
			} else if (localName.equals("created")) // created
			{

			}
		}

		/**
		 * SAX may deliver an element's text in several chunks, so each chunk is appended to the
		 * open buffer rather than replacing it.
		 */
		public void characters(char[] data, int start, int length) {
			if (isStackReady) {
				((StringBuffer) stack.peek()).append(data, start, length);
			}
		}
	}

	/**
	 * Describes one report; toString returns the saved name, which is what the combo displays and
	 * what doSave stores as the report name.
	 */
	public class ReportDescriptor implements Comparable<ReportDescriptor> {
		private String category;
		private String name;
		private final String saveName;
		private String owner;
		private final String id;

		public String getCategory() {
			return category;
		}

		public String getName() {
			return name;
		}

		public String getSaveName() {
			return saveName;
		}

		public String getOwner() {
			return owner;
		}

		public String getId() {
			return id;
		}

		/**
		 * Used only when restoring a saved setting, leaving category, name and owner null.
		 */
		public ReportDescriptor(String sn, String i) {
			saveName = sn;
			id = i;
		}

		public ReportDescriptor(String c, String n, String sn, String o, String i) {
			category = c;
			name = n;
			saveName = sn;
			owner = o;
			id = i;
		}

		@Override
		public String toString() {
			return saveName;
		}

		/**
		 * The owner text "My" marks the current user's own reports, which drives the checkbox
		 * filter.
		 */
		public boolean isMine() {
			return owner.equals("My");
		}

		/**
		 * Compares field by field in the order category, name, saved name, owner, returning the
		 * first non-zero result.
		 */
		public int compareTo(ReportDescriptor r) {
			int x;
			if ((x = category.compareTo(r.getCategory())) != 0) {
				return x;
			} else if ((x = name.compareTo(r.getName())) != 0) {
				return x;
			} else if ((x = saveName.compareTo(r.getSaveName())) != 0) {
				return x;
			} else {
				return owner.compareTo(r.getOwner());
			}
		}

		/** Reports are equal when their ids match */
		public boolean equals(Object obj) {
			// Only ids are compared; a descriptor with a null id is never equal to another.
			if (obj == null) {
				return false;
			}
			ReportDescriptor r = (ReportDescriptor) obj;
			String rId = r.getId();
			if (rId != null) {
				return id.equals(rId);
			} else {
				return false;
			}
		}

		public int hashCode() {
			// Derived from the id alone, matching equals.
			return Util.hashCode(id);
		}

	}

}
