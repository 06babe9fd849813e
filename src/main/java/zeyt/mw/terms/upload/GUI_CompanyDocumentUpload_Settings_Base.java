/*
 * Builds an absolutely positioned Swing panel for editing one document upload configuration,
 * stored in MWDeviceInfo under keys made of the prefix plus a fixed suffix. init must run before
 * anything else. It lays out the common fields, then the local/FTP radio row, then both location
 * sub-panels at the running offset curTop. When the entry is not new it loads the saved values,
 * then shows the sub-panel that matches the stored location. doSave checks every required field
 * and highlights blanks in yellow; it writes values only when all checks pass and beeps otherwise.
 * The isAdmin flag swaps the company name and password fields for the two file-name pattern
 * fields.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_FtpFile;

/**
* A base class for company document upload settings.
*/
public abstract class GUI_CompanyDocumentUpload_Settings_Base extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = 3897751044124379467L;

	/**
	 * True when the panel edits a new entry, in which case init leaves the fields empty instead of
	 * loading stored values.
	 */
	protected boolean bNew = false;
	/**
	 * Store read by init and written by doSave; each key is prefix plus a suffix such as "_TYPE".
	 */
	protected MWDeviceInfo devInfo;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	// common elements (not shown for admin settings)
	protected JTextField ui_CompUploadShortName;
	protected JTextField ui_CompUploadPassword;
	
	// user interface selected type
	protected JComboBox ui_Type;
	/**
	 * Parallel to _TypesMessageValues: the combo box shows entry i and the stored value is entry i
	 * of the other array, e.g. "Tax Document" at index 2 is stored as "TAX_DOCUMENT".
	 */
	private final String[] _Types = {"", "Company Document", "Tax Document", "ACH Notifications"};
	/**
	 * Index 0 maps to the empty string, which doSave treats as no type chosen.
	 */
	private final String[] _TypesMessageValues = {"", "HR_DOCUMENT", "TAX_DOCUMENT", "ACH_NOTIFICATIONS"};
	protected JTextField ui_DocumentCategory;
	protected JTextField ui_DocumentType;
	/**
	 * This field and the next are created only in admin mode.
	 */
	protected JTextField ui_FileNameInputPattern;
	protected JTextField ui_DocumentNameOutputPattern;

	// Selected file location option.  Possible values are LOCAL and FTP.
	protected String fileLocation;
	// Radio buttons for selecting file location
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	protected ButtonGroup saveLocation;
	/**
	 * The two sub-panels share one position, and only one is visible at a time.
	 */
	protected Form_Local localDirectoryPanel;
	protected Form_FtpFile ftpDirectoryPanel;
	
	// Variables for the local file options
	private class Form_Local extends JPanel {

		/**
		 * Store from which the local directory is read and to which it is written.
		 */
		protected MWDeviceInfo devInfo;
		/**
		 * Prefix for this panel's key, e.g. a prefix of DOC gives the key DOC_LOCAL_DIRECTORY.
		 */
		protected String fieldName;
		protected JFileChooser fileChooser;
		protected JTextField localDirectoryName;
		protected JPanel localFilePanel;
		/**
		 * Vertical offset inside the parent panel at which this sub-panel is placed.
		 */
		protected int curTop;

		public Form_Local(String field, int top, MWDeviceInfo _devInfo) {
			init(field, top, _devInfo);
		}
		protected void init(String field, int top, MWDeviceInfo _devInfo) {
			fieldName = field;
			curTop = top;
			devInfo = _devInfo;
		}
		/**
		 * Builds a new panel on each call and keeps it in localFilePanel. It must run before
		 * getValues, checkValues, writeValues or setVisibility, because they use the components
		 * created here.
		 */
		public JPanel getPanel() {
			int labelWidth = 200;
			int curTopLocal = 5;
			
			localFilePanel = new JPanel();
			// Needs an explicit size and location because the parent panel has a null layout.
			localFilePanel.setSize(400, 250);
			localFilePanel.setLocation(0, curTop);

			JLabel fileNameLabel = new JLabel("Directory Name: ");
			fileNameLabel.setSize(labelWidth, 20);
			fileNameLabel.setLocation(5, curTopLocal);
			localFilePanel.add(fileNameLabel);

			localDirectoryName = new JTextField();
			localDirectoryName.setSize(200, 20);
			localDirectoryName.setLocation(labelWidth, curTopLocal);
			localFilePanel.add(localDirectoryName);
			curTopLocal += 25;
			
			// Limited to directories because the field holds a directory, not a file.
			fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			JButton browseButton = new JButton("Browse");
			browseButton.setSize(80, 20);
			browseButton.setLocation(labelWidth, curTopLocal);
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Starts the chooser at the current entry. A path that is not a directory
					// falls back to its parent, and getParentFile can return null for a bare name,
					// hence the null check.
					String previousFilename = localDirectoryName.getText();
					if ( ! zeyt.mw.MWUtils.isBlank(previousFilename)) {
						File file = new File(previousFilename);
						if ( ! file.isDirectory()) {
							file = file.getParentFile();
						}
						if (file != null) {
							fileChooser.setCurrentDirectory(file);
						}
					}
					// The dialog is modal. Only an approved choice replaces the text, so
					// cancelling keeps the previous value.
					int returnVal = fileChooser.showOpenDialog(Form_Local.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String filename = fileChooser.getSelectedFile().getAbsolutePath();
						localDirectoryName.setText(filename);
						}
					}
				});
			localFilePanel.add(browseButton);
			curTopLocal += 25;
			
			// Null layout so that the setSize and setLocation calls above decide placement.
			localFilePanel.setLayout(null);
			return localFilePanel;
		}
		/**
		 * Loads the stored directory, or an empty string if none is stored.
		 */
		public void getValues() {
			localDirectoryName.setText(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));
		}
		/**
		 * A blank directory fails and is marked yellow; a filled one is reset to white so that an
		 * earlier warning is cleared.
		 */
		public boolean checkValues() {
			boolean ok = true;
			if (zeyt.mw.MWUtils.isBlank(localDirectoryName.getText())) {
				ok = false;
				localDirectoryName.setBackground(Color.YELLOW);
			}
			else {
				localDirectoryName.setBackground(Color.WHITE);
			}
			return ok;
		}
		/**
		 * Writes the text as it stands, without checking it.
		 */
		public void writeValues() {
			devInfo.setValue(fieldName + "_LOCAL_DIRECTORY", localDirectoryName.getText());
		}
		public void setVisibility(boolean visible) {
			localFilePanel.setVisible(visible);
		}
	}
	
	/**
	 * Running y offset shared by the layout methods. createCommonSettingsPanel sets it,
	 * createFileSourceOption draws at it and adds 25, and the sub-panels are placed at the result.
	 * With five common rows it goes 5 + 5×25 = 130, then 155.
	 */
	protected int curTop = 5;	
	HandPunchMW hpMW;
	
	/**
	 * Start of every key this panel reads or writes.
	 */
	private final String prefix;
	private final boolean isAdmin;
	
	/**
	 * Only records the settings; the components are built in init.
	 */
	public GUI_CompanyDocumentUpload_Settings_Base(String prefix, String logPrefix, boolean isAdmin) {
		this.prefix = prefix;
		this.isAdmin = isAdmin;
	}

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;
		// Null layout: every child is placed with setSize and setLocation.
		setLayout(null);
		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();
		
		// 320×200 fits the local view; the FTP view enlarges it to 320×320.
		setPreferredSize(new Dimension(320, 200));
		// The order matters: the common panel sets curTop before the radio row and the sub-panels
		// read it.
		createCommonSettingsPanel();
		createFileSourceOption();

		// Create panels for local and ftp file upload
		localDirectoryPanel = new Form_Local(prefix, curTop, devInfo);
		add(localDirectoryPanel.getPanel());
		ftpDirectoryPanel = new Form_FtpFile(prefix, curTop, devInfo);
		add(ftpDirectoryPanel.getPanel());
		
		if (bNew == false) {
			if (!isAdmin) {
				ui_CompUploadShortName.setText(devInfo.getValue(prefix + "_COMP_SHORT_NAME", ""));
				ui_CompUploadPassword.setText(devInfo.getValue(prefix + "_UPLOAD_PWD", ""));
			}
			
			// Maps the stored type back to a combo index; a missing or unknown value leaves index
			// 0, which doSave then rejects. For example, "ACH_NOTIFICATIONS" selects index 3.
			int index = 0;
			String type = devInfo.getValue(prefix + "_TYPE", "");
			for (int i = 0; i < _TypesMessageValues.length; i++) {
				if (type.equals(_TypesMessageValues[i])) {
					index = i;
					break;
				}
			}
			ui_Type.setSelectedIndex(index);
			ui_DocumentCategory.setText(devInfo.getValue(prefix + "_DOCUMENT_CATEGORY", ""));
			ui_DocumentType.setText(devInfo.getValue(prefix + "_DOCUMENT_TYPE", ""));
			if (isAdmin) {
				ui_FileNameInputPattern.setText(devInfo.getValue(prefix + "_FILE_NAME_INPUT_PATTERN", ""));
				ui_DocumentNameOutputPattern.setText(devInfo.getValue(prefix + "_DOCUMENT_NAME_OUTPUT_PATTERN", ""));
			}

			// Read the file location values
			localDirectoryPanel.getValues();
			ftpDirectoryPanel.getValues();
		}

		// Read the file location option from device info
		fileLocation = devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL");
		// Check whether local or ftp is chosen
		if (fileLocation.equals("LOCAL")) {
			localFileButton.setSelected(true);
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		}
		else {
			// Hide the local directory panel and deselect the option
			setPreferredSize(new Dimension(320, 320));
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
			localFileButton.setSelected(false);
			ftpFileButton.setSelected(true);
		}
		
	} // init
	
	
	/** Actions taken when save button is pressed
	 *  Returns true for success or false for failure. */
	public boolean doSave() { 
		// Every check runs even after an earlier one fails, so all blank fields are highlighted at
		// once; nothing is written unless bOK is still true at the end.
		boolean bOK = true;
		
		if (!isAdmin) {
			if (zeyt.mw.MWUtils.isBlank(ui_CompUploadShortName.getText())) {
				bOK = false;
				ui_CompUploadShortName.setBackground(Color.YELLOW);
			} else
				ui_CompUploadShortName.setBackground(Color.WHITE);

			if (zeyt.mw.MWUtils.isBlank(ui_CompUploadPassword.getText())) {
				bOK = false;
				ui_CompUploadPassword.setBackground(Color.YELLOW);
			} else
				ui_CompUploadPassword.setBackground(Color.WHITE);
		}
		
		// The -1 test comes first so that short-circuiting stops the array from being indexed with
		// -1. Index 0 fails because its value is blank.
		if (ui_Type.getSelectedIndex() == -1 || zeyt.mw.MWUtils.isBlank(_TypesMessageValues[ui_Type.getSelectedIndex()])) {
			bOK = false;
			ui_Type.setBackground(Color.YELLOW);
		}
		else {
			ui_Type.setBackground(Color.WHITE);
		}

		// Only the input pattern is required; the output pattern may be left blank.
		if (isAdmin) {
			if (zeyt.mw.MWUtils.isBlank(ui_FileNameInputPattern.getText())) {
				bOK = false;
				ui_FileNameInputPattern.setBackground(Color.YELLOW);
			} else
				ui_FileNameInputPattern.setBackground(Color.WHITE);
		}
		// Check local or ftp directory panels as required
		if (localFileButton.isSelected()) {
			if (!localDirectoryPanel.checkValues()) {
				bOK = false;
			}
		}
		else {
			if (!ftpDirectoryPanel.checkValues()) {
				bOK = false;
			}
		}

		if (bOK) {
			if (!isAdmin) {
				devInfo.setValue(prefix + "_COMP_SHORT_NAME", ui_CompUploadShortName.getText());
				devInfo.setValue(prefix + "_UPLOAD_PWD",ui_CompUploadPassword.getText());
			}
			devInfo.setValue(prefix + "_TYPE", _TypesMessageValues[ui_Type.getSelectedIndex()]);
			devInfo.setValue(prefix + "_DOCUMENT_CATEGORY", ui_DocumentCategory.getText());
			devInfo.setValue(prefix + "_DOCUMENT_TYPE", ui_DocumentType.getText());
			
			if (isAdmin) {
				devInfo.setValue(prefix + "_FILE_NAME_INPUT_PATTERN", ui_FileNameInputPattern.getText());
				devInfo.setValue(prefix + "_DOCUMENT_NAME_OUTPUT_PATTERN", ui_DocumentNameOutputPattern.getText());
			}
			
			// As checks passed, write the local or ftp file upload options
			localDirectoryPanel.writeValues();
			ftpDirectoryPanel.writeValues();
			// Record which file location option was chosen
			if (localFileButton.isSelected()) {
				devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
			}
			else {
				devInfo.setValue(prefix + "_FILE_LOCATION", "FTP");
			}
		}
		else {
			// show alert
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
		return (bOK);
	} // doSave	
	
	
	/**  Controls for the common upload settings */
	protected void createCommonSettingsPanel() {
		// Input fields start at x = labelWidth, to the right of the labels.
		int labelWidth = 200;
		int curTopLocal = 5;

		// Non-admin mode adds two rows before the type row.
		if (!isAdmin) {
			JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
			uiUpdCompShortNameLabel.setSize(labelWidth, 20);
			uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
			add(uiUpdCompShortNameLabel);
	
			ui_CompUploadShortName = new JTextField();
			ui_CompUploadShortName.setSize(100, 20);
			ui_CompUploadShortName.setLocation(labelWidth, curTopLocal);
			add(ui_CompUploadShortName);
			curTopLocal += 25;
	
			JLabel uiUpdCompPasswordLabel = new JLabel("Information Import Password: ");
			uiUpdCompPasswordLabel.setSize(labelWidth, 20);
			uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
			add(uiUpdCompPasswordLabel);
	
			ui_CompUploadPassword = new JTextField();
			ui_CompUploadPassword.setSize(100, 20);
			ui_CompUploadPassword.setLocation(labelWidth, curTopLocal);
			add(ui_CompUploadPassword);
			curTopLocal += 25;
		}
		
		JLabel uiTypeLabel = new JLabel("Type of Upload: ");
		uiTypeLabel.setSize(labelWidth, 20);
		uiTypeLabel.setLocation(5, curTopLocal);
		add(uiTypeLabel);

		// Built from _Types, so its indices line up with _TypesMessageValues.
		ui_Type = new JComboBox<String>(_Types);
		ui_Type.setSize(150, 20);
		ui_Type.setLocation(labelWidth, curTopLocal);
		add(ui_Type);
		curTopLocal += 25;

		JLabel uiDocCategoryLabel = new JLabel("Document Category: ");
		uiDocCategoryLabel.setSize(labelWidth, 20);
		uiDocCategoryLabel.setLocation(5, curTopLocal);
		add(uiDocCategoryLabel);

		ui_DocumentCategory = new JTextField();
		ui_DocumentCategory.setSize(150, 20);
		ui_DocumentCategory.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentCategory);
		curTopLocal += 25;

		JLabel uiDocTypeLabel = new JLabel("Document Type: ");
		uiDocTypeLabel.setSize(labelWidth, 20);
		uiDocTypeLabel.setLocation(5, curTopLocal);
		add(uiDocTypeLabel);

		ui_DocumentType = new JTextField();
		ui_DocumentType.setSize(150, 20);
		ui_DocumentType.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentType);
		curTopLocal += 25;

		if (isAdmin) {
			JLabel uiLabel = new JLabel("File Name Input Pattern: ");
			uiLabel.setSize(labelWidth, 20);
			uiLabel.setLocation(5, curTopLocal);
			add(uiLabel);

			ui_FileNameInputPattern = new JTextField();
			ui_FileNameInputPattern.setSize(200, 20);
			ui_FileNameInputPattern.setLocation(labelWidth, curTopLocal);
			add(ui_FileNameInputPattern);
			curTopLocal += 25;

			uiLabel = new JLabel("Document Name Output Pattern: ");
			uiLabel.setSize(labelWidth, 20);
			uiLabel.setLocation(5, curTopLocal);
			add(uiLabel);

			ui_DocumentNameOutputPattern = new JTextField();
			ui_DocumentNameOutputPattern.setSize(200, 20);
			ui_DocumentNameOutputPattern.setLocation(labelWidth, curTopLocal);
			add(ui_DocumentNameOutputPattern);
			curTopLocal += 25;
		}
		
		// Publishes the final offset for createFileSourceOption and the sub-panels.
		curTop = curTopLocal;
	}


	/**  Radio buttons to choose a local or FTP upload directory */
	protected void createFileSourceOption() {
		// Positions advance along x: 5, 165, 265, 290, 390 for the heading, local label, local
		// button, FTP label and FTP button.
		int labelWidth = 100;
		int curLeft = 5;
		
		JLabel fileLocationLabel = new JLabel("Upload Directory Location: ");
		fileLocationLabel.setSize(170, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		
		// Options for the radio buttons
		curLeft += 160;
		JLabel localFileLabel = new JLabel("Local Directory: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setHorizontalAlignment(JLabel.RIGHT);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);

		curLeft += 100;
		// At 20 px wide the button has no room for its own text; the right-aligned label to its
		// left names the option.
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		// Clicking the button swaps the visible sub-panel straight away; the choice is saved only
		// by doSave.
		localFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("local");
			}
		});

		curLeft += 25;
		JLabel ftpFileLabel = new JLabel("FTP server: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setHorizontalAlignment(JLabel.RIGHT);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		
		curLeft += 100;
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("ftp");
			}
		});
		
		// Grouping makes selecting one button deselect the other.
		saveLocation = new ButtonGroup();
		saveLocation.add(ftpFileButton);
		saveLocation.add(localFileButton);
		
		// Group the radio buttons
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);
		// Moves the offset below the radio row so that the sub-panels start beneath it.
		curTop += 25;
	}
	
	/** Show the local file upload panel or ftp upload panel depending on option */
	protected void showFileUploadPanel(String location) {
		// Only "local" and "ftp" have an effect; any other string leaves the display unchanged.
		if (location.equals("local")) {
			setPreferredSize(new Dimension(320, 200));
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		}
		else if (location.equals("ftp")) {
			setPreferredSize(new Dimension(320, 320));
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
		}
	}
}
