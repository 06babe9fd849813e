package zeyt.mw.terms.download;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;

/**
 * Settings tab of the payroll download plugin.
 */

public class GUI_PayrollFile_Settings extends SettingsGuiScheduler_Base
{
	private static final long serialVersionUID = -2794024248817173939L;
	
	//GUI components
	protected JTextField txtCompDownloadShortName;
	protected JTextField txtCompDownloadPassword;
	protected JTextField txtPayrollExportFormatName;
	protected JTextField txtPayrollDownloadPassword;
	
	/**
	 * Constructor
	 */
	public GUI_PayrollFile_Settings()
	{
		// The prefix for every stored key. PayrollFile reads the same keys with the literal
		// "PAYROLLDOWNLOAD_" prefix, so the two must change together.
		super("PAYROLLDOWNLOAD");
	}
	
	/**
	 * The Init method is called when the Settings Panel is to be displayed
	 * this method builds the settings in a Swing GUI.
	 * 
	 * @param _hpMW		- reference to the HandPunchMW
	 * @param _devInfo	- Device info for this plugin
	 * @param bAddNew	- flag to indicate that this is a new Device. If False - the settings are from an existing device
	 */
	public void init
	(
		HandPunchMW	_hpMW,
		MWDeviceInfo _devInfo,
		boolean bAddNew
	) {
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		this.hpMW = _hpMW;
		
		setLayout(null);
		
		// createCommonSettingsPanel leaves curTop below its four rows. The panels that follow are
		// laid out from curTop, so this call must come first.
		createCommonSettingsPanel();
		createSchedulerSourceOption();
		
		createFileSourceOption();
		
		/* Assign the check interval if Edit */
		if (!bNew)
		{
			// Stored values are loaded only when editing. A new device starts with empty fields.
			checkInterval.setText(devInfo.getValue(prefix + "_CHECK_INTERVAL", ""));
		}
		
		// The stored location is read, but initFileTransfer below always selects the local file
		// option.
		fileLocation = devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL");
		localFilePanel.getValues();
		/* Set the enabled/disabled options for FileSource Panel 
		 * according to the selected settings
		 */
		initFileTransfer();
		
		// Defaults to "OLD", the same default CheckThread.run uses to choose the fixed-minute
		// loop.
		schedulerType = devInfo.getValue(prefix + "_SCHEDULER_TYPE", "OLD");
		schedulerPanel.getValues();
		specificSchedulerPanel.getValues();
		/* 
		 * Set the visibilities of the Scheduler Panel 
		 * according to the selected settings
		 */
		initScheduler();
		
		/* Set the size of the panel */
		setPreferredSize(new java.awt.Dimension(320,490));
		
		/* Set the specific settings of the Payroll Download Functionality */
		if (! bNew)
		{
			// These keys must match the ones PayrollFile sends to the server.
			txtCompDownloadShortName.setText(devInfo.getValue(prefix + "_COMP_SHORT_NAME", ""));
			txtCompDownloadPassword.setText(devInfo.getValue(prefix + "_DOWNLOAD_PWD", ""));
			
			txtPayrollExportFormatName.setText(devInfo.getValue(prefix + "_FORMAT_NAME", ""));
			txtPayrollDownloadPassword.setText(devInfo.getValue(prefix + "_FORMAT_DOWNLOAD_PASSWORD", ""));
		}
	}

	/**
	 * Called when the user clicks [OK] on the Settings dialog
	 * The content of the fields is saved by calling devInfo.setValue(string, xxx)
	 */
	public boolean doSave()
	{
		// The device-specific fields are written only when the base save succeeded. The base
		// result is returned unchanged.
		boolean doSave = super.doSave();
		
		/* Save the specific settings of the Payroll File Functionality */
		if (doSave)
		{
			devInfo.setValue(prefix + "_COMP_SHORT_NAME", txtCompDownloadShortName.getText());
			devInfo.setValue(prefix + "_DOWNLOAD_PWD", txtCompDownloadPassword.getText());
			
			devInfo.setValue(prefix + "_FORMAT_NAME", txtPayrollExportFormatName.getText());
			devInfo.setValue(prefix + "_FORMAT_DOWNLOAD_PASSWORD", txtPayrollDownloadPassword.getText());
		}
		
		return doSave;
	}

	/**
	 * Call parent implementation and set check for the specific settings 
	 * to the global settings validation
	 */
	protected boolean validateUploadSettings()
	{
		// Every field is checked without stopping at the first failure. All blank fields turn
		// yellow at once, and a field that has been corrected goes back to white.
		boolean result = super.validateUploadSettings();
		
		if (MWUtils.isBlank(txtCompDownloadShortName.getText())) {
			result = false;
			txtCompDownloadShortName.setBackground(Color.YELLOW);
		} else txtCompDownloadShortName.setBackground(Color.WHITE);
		
		if (MWUtils.isBlank(txtCompDownloadPassword.getText())) {
			result = false;
			txtCompDownloadPassword.setBackground(Color.YELLOW);
		} else txtCompDownloadPassword.setBackground(Color.WHITE);
		
		if (MWUtils.isBlank(txtPayrollExportFormatName.getText())) {
			result = false;
			txtPayrollExportFormatName.setBackground(Color.YELLOW);
		} else txtPayrollExportFormatName.setBackground(Color.WHITE);
		
		if (MWUtils.isBlank(txtPayrollDownloadPassword.getText())) {
			result = false;
			txtPayrollDownloadPassword.setBackground(Color.YELLOW);
		} else txtPayrollDownloadPassword.setBackground(Color.WHITE);
		
		return result;
	}

	/**
	 * Set components for specific settings definition of the Download 
	 * functionality here.
	 */
	protected void createCommonSettingsPanel()
	{
		// Absolute layout: rows are 20 px high and 25 px apart, with labels at x=5 and fields at
		// x=200. Four rows starting at 5 leave curTop at 105.
		int labelWidth = 200;
		int curTopLocal = 5;
		
		JLabel empUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		empUpdCompShortNameLabel.setSize(labelWidth, 20);
		empUpdCompShortNameLabel.setLocation(5, curTopLocal);
		add(empUpdCompShortNameLabel);
		
		txtCompDownloadShortName = new JTextField();
		txtCompDownloadShortName.setSize(100, 20);
		txtCompDownloadShortName.setLocation(labelWidth, curTopLocal);
		add(txtCompDownloadShortName);
		
		curTopLocal += 25;
		
		JLabel empUpdCompPasswordLabel = new JLabel("Company Export Password: ");
		empUpdCompPasswordLabel.setSize(labelWidth, 20);
		empUpdCompPasswordLabel.setLocation(5, curTopLocal);
		add(empUpdCompPasswordLabel);
		
		txtCompDownloadPassword = new JTextField();
		txtCompDownloadPassword.setSize(100, 20);
		txtCompDownloadPassword.setLocation(labelWidth, curTopLocal);
		add(txtCompDownloadPassword);
		
		curTopLocal += 25;
		
		//payroll Export Format Name 
		JLabel payrollFormatLabel = new JLabel("Payroll Export Format Name: ");
		payrollFormatLabel.setSize(labelWidth, 20);
		payrollFormatLabel.setLocation(5, curTopLocal);
		add(payrollFormatLabel);
		
		txtPayrollExportFormatName = new JTextField();
		txtPayrollExportFormatName.setSize(100, 20);
		txtPayrollExportFormatName.setLocation(labelWidth, curTopLocal);
		add(txtPayrollExportFormatName);
		
		curTopLocal += 25;
		
		//payroll Export Format Password 
		JLabel payrollFormatPasswordLabel = new JLabel("Payroll Export Format Password: ");
		payrollFormatPasswordLabel.setSize(labelWidth, 20);
		payrollFormatPasswordLabel.setLocation(5, curTopLocal);
		add(payrollFormatPasswordLabel);
		
		txtPayrollDownloadPassword = new JTextField();
		txtPayrollDownloadPassword.setSize(100, 20);
		txtPayrollDownloadPassword.setLocation(labelWidth, curTopLocal);
		add(txtPayrollDownloadPassword);
		curTopLocal += 25;
		
		curTop = curTopLocal;
	}
	
	/**
	 * File Source Option with the local file as the only choice.
	 * The plugin always saves to a local file.
	 */
	protected void createFileSourceOption()
	{
		// Horizontal positions: curLeft goes 5, then 140 for the "Local file" label, then 195 for
		// the radio button, then 220.
		int labelWidth = 60;
		int curLeft = 5;
		
		JLabel fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		
		curLeft += 135;
		
		//Select File Source
		JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		
		curLeft += 55;
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener
		(	
			new ActionListener() 
			{ 
				public void actionPerformed(ActionEvent evt)  {  
					showFileUploadPanel("local");
				}
			}
		);
		
		curLeft += 25;
		
		// The group holds a single button, so the local option cannot be deselected.
		fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		
		add(localFileLabel);
		add(localFileButton);
		
		curTop += 25;
		
		//Define local file source local frame and add it
		localFilePanel = new Form_LocalFile(prefix, curTop, devInfo);
		add(localFilePanel.getPanel());
	}
	
	protected void showFileUploadPanel(String location)
	{ 
			return;
	}
	
	protected boolean validateFileTransferSettings()
	{
		boolean result = true;
		// The local button is always selected, so the local panel's checkValues decides the
		// result.
		if (localFileButton.isSelected())
		{
			if (! localFilePanel.checkValues())
				result = false;
		}
		
		return result;
	}
	
	/**
	 * Ignores the stored fileLocation. The local panel is always shown and selected.
	 */
	protected void initFileTransfer()
	{
		//No other options
		localFilePanel.getValues();
		localFilePanel.setVisibility(true);
		localFileButton.setSelected(true);
	}
	
	/**
	 * "LOCAL" is written whatever value was stored before.
	 */
	protected void saveFileTransfer()
	{
		//Always save as local file
		devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
		
		localFilePanel.writeValues();
	}
}
