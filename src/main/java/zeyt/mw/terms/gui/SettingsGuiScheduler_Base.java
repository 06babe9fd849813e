package zeyt.mw.terms.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_FtpFile;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.mw.terms.forms.Form_SftpFile;

public class SettingsGuiScheduler_Base extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -5608854490478643381L;

	protected boolean bNew = false;		// If new

	protected MWDeviceInfo devInfo;		// Device settings, used for data in/out
	protected HandPunchMW hpMW;
	
	// Members for the schedule
	protected String schedulerType;			// Type of scheduler option
	protected JRadioButton oldSchedulerButton;			// Old check-interval
	protected JRadioButton intervalSchedulerButton;		// Additional interval scheduler
	protected JRadioButton specificTimeButton;			// Additional specific-time scheduler
	protected ButtonGroup schedulerTypeGroup;        	// Button group of the scheduler type options
	
	// Members for the old scheduler
	protected JLabel chkInternalLabel;
	protected JTextField checkInterval;		// Textbox for collection interval

	// Members for the scheduler panel
	protected Form_Scheduler schedulerPanel;		// Current scheduler panel
	protected Form_Scheduler specificSchedulerPanel;		// specific-time panel

	protected String fileLocation;		// Type of file source
	
	// Members for file transfer 
	protected JRadioButton localFileButton;        	// Text file option button
	protected JRadioButton ftpFileButton;          	// FTP option button
	protected JRadioButton sftpFileButton;		    // SFTP option button
	protected ButtonGroup fileLocationGroup;        	// Button Group text file, ftp and sftp options
	
	protected Form_LocalFile localFilePanel;         // Local file option panel
	protected Form_FtpFile ftpFilePanel;           	// FTP file option panel
	protected Form_SftpFile sftpFilePanel;           	// SFTP file option panel

	//Set the common setting panel name and the current top
	protected int curTop = 5;  //current top for all panels	
	protected final String prefix;
	
	public SettingsGuiScheduler_Base(String _prefix) {
		prefix = _prefix;
	}
	
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew= bAddNew;
		hpMW = _hpMW;
		
		// With a null layout every control must get an explicit size and location, or it has no
		// size and does not show.
		setLayout(null); // Use absolute displacement
		
		// init all panels
		createCommonSettingsPanel();
		// The scheduler section must be built before the file section, because each builder places
		// its rows at curTop and then advances it. Starting from 5, the scheduler row sits at 5
		// and its panels at 30, then curTop becomes 130, so the file row lands at 130 and its
		// panels at 155.
		createSchedulerSourceOption();
		createFileSourceOption();

		// For a new device the check interval starts empty and no stored value is read.
		if (!bNew) {
			//get data from devInfo and set controls
			checkInterval.setText(devInfo.getValue(prefix.concat("_CHECK_INTERVAL"), ""));
		}

		//Initialize the file transfer panel
		fileLocation = devInfo.getValue(prefix.concat("_FILE_LOCATION"), "LOCAL");
		// Each panel loads its stored values before initFileTransfer picks which one to show.
		localFilePanel.getValues();
		ftpFilePanel.getValues();
		sftpFilePanel.getValues();
		initFileTransfer();

		//Initialize the scheduler panel
		schedulerType = devInfo.getValue(prefix.concat("_SCHEDULER_TYPE"), "OLD");  
		schedulerPanel.getValues() ;
		specificSchedulerPanel.getValues();
		initScheduler();

		setPreferredSize(new Dimension(320,490));
	}
	
    public boolean doSave() {
    
		// Nothing is written unless both file and scheduler settings pass; a failure only beeps.
		boolean bOK = validateUploadSettings();
		if (bOK) {
			//Set the scheduling values
			saveScheduler();
			//Set the fileTransfer values
			saveFileTransfer();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}
	
	//Initializes the visibility and control selection of the FileTransfer panel
	protected void initFileTransfer()
	{
		// A stored location other than LOCAL, FTP or SFTP changes no visibility or selection here,
		// so the local button stays selected as it was created.
		if (fileLocation.equals("LOCAL")) {
			localFilePanel.setVisibility(true);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(false);
			localFileButton.setSelected(true);
			ftpFileButton.setSelected(false);
			sftpFileButton.setSelected(false);
		} else if (fileLocation.equals("FTP")) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
			sftpFilePanel.setVisibility(false);
			localFileButton.setSelected(false);
			ftpFileButton.setSelected(true);
			sftpFileButton.setSelected(false);
		} else if (fileLocation.equals("SFTP")) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(true);
			localFileButton.setSelected(false);
			ftpFileButton.setSelected(false);
			sftpFileButton.setSelected(true);
		}
	}

	//Initializes the visibility and control selection of the scheduler panel
	protected void initScheduler()
	{
		// Any stored type other than INTERVAL or OLD is shown as specific time, which
		// saveScheduler stores as SPECIFIC.
		if (schedulerType.equals("INTERVAL")) {
			//Select the interval scheduler
			intervalSchedulerButton.setSelected(true);
			oldSchedulerButton.setSelected(false);
			specificTimeButton.setSelected(false);
			
			//Hide the Specific Scheduler panel
			specificSchedulerPanel.setVisibility(false);
			
			schedulerPanel.setVisibility(true);
			checkInterval.setVisible(false);
			chkInternalLabel.setVisible(false);
		} else if (schedulerType.equals("OLD")) {
			//Show Old Scheduler panel - with the check Interval control
			schedulerPanel.setVisibility(false);
			specificSchedulerPanel.setVisibility(false);
			intervalSchedulerButton.setSelected(false);
			specificTimeButton.setSelected(false);
			oldSchedulerButton.setSelected(true);
			checkInterval.setVisible(true);
			chkInternalLabel.setVisible(true);
		} else {//Specific Time Scheduler
			schedulerPanel.setVisibility(false);
			specificSchedulerPanel.setVisibility(true);
			intervalSchedulerButton.setSelected(false);
			specificTimeButton.setSelected(true);
			oldSchedulerButton.setSelected(false);
			checkInterval.setVisible(false);
			chkInternalLabel.setVisible(false);
		}
	}

	protected void saveFileTransfer() {
		// The panels of the locations not chosen are cleared and then written, so the stored
		// settings keep values only for the chosen location. If no button is selected, nothing is
		// written.
		if (localFileButton.isSelected()) {
			devInfo.setValue(prefix.concat("_FILE_LOCATION"), "LOCAL");
			localFilePanel.writeValues();
			ftpFilePanel.clear(); ftpFilePanel.writeValues();
			sftpFilePanel.clear(); sftpFilePanel.writeValues();
		} else if (ftpFileButton.isSelected()) {
			devInfo.setValue(prefix.concat("_FILE_LOCATION"), "FTP");
			ftpFilePanel.writeValues();
			localFilePanel.clear(); localFilePanel.writeValues();
			sftpFilePanel.clear(); sftpFilePanel.writeValues();
		}
		else if (sftpFileButton.isSelected()) {
			devInfo.setValue(prefix.concat("_FILE_LOCATION"), "SFTP");
			sftpFilePanel.writeValues();
			localFilePanel.clear(); localFilePanel.writeValues();
			ftpFilePanel.clear(); ftpFilePanel.writeValues();
		}
	}

	// Saving scheduler options
	protected void saveScheduler()
	{
		//Call the write values on all scheduler panels
		schedulerPanel.writeValues();
		specificSchedulerPanel.writeValues();

		//Now save the type of scheduler options
		if (intervalSchedulerButton.isSelected()) {
			devInfo.setValue(prefix + "_SCHEDULER_TYPE", "INTERVAL");
		} else if (specificTimeButton.isSelected()) {
			devInfo.setValue(prefix + "_SCHEDULER_TYPE", "SPECIFIC");
		} else {
			devInfo.setValue(prefix + "_SCHEDULER_TYPE", "OLD");
			devInfo.setValue(prefix.concat("_CHECK_INTERVAL"), checkInterval.getText());
		}
	}

	protected boolean validateUploadSettings() {
		boolean result = true;		
		// The non-short-circuit &= runs both validations even after the first fails, so each
		// section can mark its own bad fields in one pass.
		result &= validateFileTransferSettings();
		result &= validateSchedulerSettings();
		return result;
	}

	protected boolean validateFileTransferSettings() {
		boolean result = true;	
		//Check file transfer control values
		if (localFileButton.isSelected()) {
			if (!localFilePanel.checkValues()) {
				result = false;
			}
		} else if (ftpFileButton.isSelected()) {
			if (!ftpFilePanel.checkValues()) {
				result = false;
			}
		} else if (!sftpFilePanel.checkValues()) {
			result = false;
		}
		return result;
	}

	protected boolean validateSchedulerSettings() {
		boolean result = true;
		//Check the scheduler control values
		if (intervalSchedulerButton.isSelected()) {
			if (!schedulerPanel.checkValues()) {
				result = false;
			}
		} else 	if (specificTimeButton.isSelected()) {
			if (!specificSchedulerPanel.checkValues()) {
				result = false;
			}
		} else {
			// Here the plain check interval field is validated, and it may be rewritten.
			result &= validateCheckIntervalField();
		}
		return result;
	}
	
	protected void createCommonSettingsPanel()
	{
		// No common controls
	}

	protected void createFileSourceOption()
	{
		// Example of the file row positions: the label at 5, then the local label at 140 and its
		// button at 195, the FTP label at 220 and its button at 268, the SFTP label at 293 and its
		// button at 348.
		int labelWidth = 60;
		//Create the file location label
		int curLeft = 5;
		JLabel fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);

		// Create the local text file button
		curLeft += 135;
		JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);

		curLeft += 55;
		localFileButton = new JRadioButton("localFile");
		// Local is preselected so the group starts with a selection before initFileTransfer runs.
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showFileUploadPanel("local");
				};
			});
		curLeft += 25;
		JLabel ftpFileLabel = new JLabel("FTP file: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		
		curLeft += 48;
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showFileUploadPanel("ftp");
				};
			});
		
		curLeft += 25;
		JLabel sftpFileLabel = new JLabel("SFTP file: ");
		sftpFileLabel.setSize(labelWidth, 20);
		sftpFileLabel.setLocation(curLeft, curTop);
		add(sftpFileLabel);
		
		curLeft += 55;
		sftpFileButton = new JRadioButton("sftpFile");
		sftpFileButton.setSize(20, 20);
		sftpFileButton.setLocation(curLeft, curTop);
		sftpFileButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showFileUploadPanel("sftp");
				};
			});

		//Add to the common Location group
		curLeft += 25;
		fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		fileLocationGroup.add(sftpFileButton);

		add(localFileLabel); add(localFileButton);
		add(ftpFileLabel);   add(ftpFileButton);
		add(sftpFileLabel);  add(sftpFileButton);
		
		//Create the local file panel.
		curTop = curTop + 25; //new line	
		localFilePanel = new Form_LocalFile(prefix, curTop, devInfo);	
		add(localFilePanel.getPanel());

		//Create the ftp panel.
		ftpFilePanel = new Form_FtpFile(prefix, curTop, devInfo);	
		add(ftpFilePanel.getPanel());

		//Create the sftp panel.
		sftpFilePanel = new Form_SftpFile(prefix, curTop, devInfo);	
		add(sftpFilePanel.getPanel());
	}


	//Handle the display of the proper file panel
	protected void showFileUploadPanel(String location)
	{
		// These lowercase tags come only from the radio button listeners; the stored values use
		// LOCAL, FTP and SFTP.
		if (location.equals("local")) {
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		} else if (location.equals("ftp")) {
			localFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);			
		} else if (location.equals("sftp")) {
			localFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(true);
			ftpFilePanel.setVisibility(false);	
		}
	}
	
	protected void createSchedulerSourceOption()
	{
		int labelWidth = 90;

		//Create the scheduler label
		int curLeft = 5;
		JLabel schedulerTypeLabel = new JLabel("Scheduler Type: ");
		schedulerTypeLabel.setSize(120, 20);
		schedulerTypeLabel.setLocation(curLeft, curTop);
		add(schedulerTypeLabel);
		
		// Create the interval type button and label
		curLeft += 95;
		JLabel oldSchedulerLabel = new JLabel("Interval (Min): ");
		oldSchedulerLabel.setSize(labelWidth , 20);
		// Right alignment keeps each label's text next to the button that follows it.
		oldSchedulerLabel.setHorizontalAlignment(JLabel.RIGHT);
		oldSchedulerLabel.setLocation(curLeft, curTop);
		// The old-scheduler label is added to the panel only at the grouping step below.
		curLeft += 90;
		oldSchedulerButton = new JRadioButton("oldScheduler");
		oldSchedulerButton.setSize(20, 20);
		oldSchedulerButton.setLocation(curLeft, curTop);
		oldSchedulerButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showSchedulerPanel("old");
				};
			});
		curLeft += 20;
		JLabel intervalSchedulerLabel = new JLabel("Interval (Hrs): ");
		intervalSchedulerLabel.setSize(labelWidth , 20);
		intervalSchedulerLabel.setHorizontalAlignment(JLabel.RIGHT);
		intervalSchedulerLabel.setLocation(curLeft, curTop);
		add(intervalSchedulerLabel);
		curLeft += 90;
		intervalSchedulerButton = new JRadioButton("intervalScheduler");
		intervalSchedulerButton.setSize(20, 20);
		intervalSchedulerButton.setLocation(curLeft, curTop);
		intervalSchedulerButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showSchedulerPanel("interval");
				};
			});
		

		//Create the specific time type button and label
		curLeft += 20;
		JLabel specificTimeLabel = new JLabel("Specific Time: ");
		specificTimeLabel.setSize(labelWidth , 20);
		specificTimeLabel.setHorizontalAlignment(JLabel.RIGHT);
		specificTimeLabel.setLocation(curLeft, curTop);
		add(specificTimeLabel);
		curLeft += 90;
		specificTimeButton = new JRadioButton("SpecificTimeScheduler");
		specificTimeButton.setSize(20, 20);
		specificTimeButton.setLocation(curLeft, curTop);
		specificTimeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt) {
					showSchedulerPanel("specific");
				};
			});

		//Group the types of scheduler
		schedulerTypeGroup = new ButtonGroup();
		schedulerTypeGroup.add(oldSchedulerButton);
		schedulerTypeGroup.add(specificTimeButton);
		schedulerTypeGroup.add(intervalSchedulerButton);

		curLeft += 25;
		add(oldSchedulerLabel); add(oldSchedulerButton);
		add(intervalSchedulerLabel); add(intervalSchedulerButton);
		add(specificTimeLabel);   add(specificTimeButton);
		
		//Create the suplimental controls for scheduler
		curTop = curTop + 25; //new line

		// This is the old scheduler - fixed interval - an edit box for collection interval
		chkInternalLabel = getCheckIntervalLabel();
		add(chkInternalLabel);
		checkInterval = getCheckIntervalField();
		add(checkInterval);

		//Create a panel for the interval scheduler
		schedulerPanel = new Form_Scheduler_Upload(prefix, curTop, devInfo, false);
		add(schedulerPanel.getPanel());
		
		//Create a panel for the Specific Time scheduler
		specificSchedulerPanel = new Form_Scheduler_Upload(prefix, curTop, devInfo, true);
		add(specificSchedulerPanel.getPanel());

		// This reserves 100 pixels of height for the scheduler panels before the file section
		// starts.
		curTop = curTop + 100; //new top		
	}

	//Handle the display of the proper scheduler panel
	protected void showSchedulerPanel(String type)
	{
		// The "old" tag maps to the stored type OLD.
		if (type.equals("interval")) {
			specificSchedulerPanel.setVisibility(false);
			schedulerPanel.setVisibility(true);
			checkInterval.setVisible(false);
			chkInternalLabel.setVisible(false);
		} else if (type.equals("specific")) {
			schedulerPanel.setVisibility(false);
			specificSchedulerPanel.setVisibility(true);
			checkInterval.setVisible(false);
			chkInternalLabel.setVisible(false);
		} else if (type.equals("old")) {
			schedulerPanel.setVisibility(false);
			specificSchedulerPanel.setVisibility(false);
			checkInterval.setVisible(true);
			chkInternalLabel.setVisible(true);
		}
	}

	//For the old scheduler mode - frequency
	protected JLabel getCheckIntervalLabel() {
		JLabel label = new JLabel("Check Interval: ");
		label.setSize(155, 20);
		// This sits 5 pixels below the row that the scheduler panels start on.
		label.setLocation(5, curTop+5);
		return label;
	}
	
	protected JTextField getCheckIntervalField() {
		JTextField field = new JTextField();
		field.setSize(30, 20);
		field.setLocation(155, curTop+5);
		return field;
	}
	
	// Invalid or non-positive values are flagged and reset to 5
	protected boolean validateCheckIntervalField() {
		boolean result = true;
		// Any result at or below zero fails, including the -1 passed as the fallback to parseInt.
		int checkIntValue = MWUtils.parseInt(checkInterval.getText(), -1);			
		if (checkIntValue <= 0) {
			result = false;
			checkInterval.setBackground(Color.YELLOW);
			// After a failure the field holds 5, so a second save attempt without editing passes
			// with an interval of 5.
			checkInterval.setText("5");
		} else {
			checkInterval.setBackground(Color.WHITE);
		}
		return result;
		
	}
}
