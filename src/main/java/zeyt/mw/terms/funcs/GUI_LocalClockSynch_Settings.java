/*
 * Settings panel for a device's local clock synchronisation: check interval, maximum allowed
 * correction, and a choice between a URL time server and an NTP server. init builds the controls,
 * then either loads the device's stored values or fills defaults for a new device. doSave checks
 * the fields, marks bad ones yellow and beeps, and writes all five values back to the device only
 * when every check passes. The value keys used in init and doSave must stay in step.
 */
package zeyt.mw.terms.funcs;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_LocalClockSynch_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -7706771442389607067L;
	
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	
	protected JTextField LocalClockSynch_CheckInterval;
	protected JRadioButton Type_NTP;
	protected JRadioButton Type_URL;
	protected JComboBox LocalClockSynch_NTP;
	protected JComboBox LocalClockSynch_URL;
	protected JTextField LocalClockSynch_MaxDrift;
	protected ButtonGroup Type;
	protected HandPunchMW hpMW;
	
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		// Must be set before createMainPanel, which adds defaultURL as the only URL choice; until
		// then the field holds its empty initial value.
		defaultURL= hpMW.getWebAppsConnection().getServerURL()+"/ta/CurrentTime.jsp";
		devInfo = _devInfo;
		bNew = bAddNew;
		setLayout(null);
		createMainPanel();
		
		if (!bNew) {
			LocalClockSynch_CheckInterval.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", ""));			
			// A missing type counts as URL, so an existing device with no stored type gets the URL
			// button selected.
			Type_URL.setSelected("URL".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
			Type_NTP.setSelected("NTP".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
			// The boxes are not editable, so a stored server that is not in the list leaves the
			// selection unchanged.
			LocalClockSynch_URL.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", ""));
			LocalClockSynch_NTP.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", ""));
			LocalClockSynch_MaxDrift.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", ""));
		}
		else {
			// set default values...
			loadDefaultValues();
		}
	}

	String defaultURL ="";
	/**
	 * Fills only blank fields: interval 5, drift 15, the server's default URL, and the first NTP
	 * host, so values already present are kept.
	 */
	void loadDefaultValues() {
		if (MWUtils.isBlank(LocalClockSynch_CheckInterval.getText())) 
			LocalClockSynch_CheckInterval.setText("5");
		if (MWUtils.isBlank(LocalClockSynch_URL.getSelectedItem())) 
			LocalClockSynch_URL.setSelectedItem(defaultURL);
		if (MWUtils.isBlank(LocalClockSynch_NTP.getSelectedItem())) 
			LocalClockSynch_NTP.setSelectedItem(ntpServers[0]);
		if (MWUtils.isBlank(LocalClockSynch_MaxDrift.getText())) 
			LocalClockSynch_MaxDrift.setText("15");
	}
	
	public boolean doSave() {
		boolean bOK = true;
		// Blank or non-numeric text parses to -1 and is rejected; the interval must be at least 1,
		// while the drift check below accepts 0.
		int checkIntValue = MWUtils.parseInt(LocalClockSynch_CheckInterval.getText(), -1);
		if ( checkIntValue <= 0) {
			bOK = false;
			LocalClockSynch_CheckInterval.setBackground(Color.YELLOW);
			LocalClockSynch_CheckInterval.setText("");
		}
		else LocalClockSynch_CheckInterval.setBackground(Color.WHITE);
		
		String timeServerURL = (String)LocalClockSynch_URL.getSelectedItem();
		// A server is required only for the selected type, so a blank URL is accepted while NTP is
		// chosen.
		if ( Type_URL.isSelected() && MWUtils.isBlank(timeServerURL)){
			bOK = false;
			LocalClockSynch_URL.setBackground(Color.YELLOW);
		}
		else LocalClockSynch_URL.setBackground(Color.WHITE);
		
		String timeServerNTP = (String)LocalClockSynch_NTP.getSelectedItem();
		if (Type_NTP.isSelected() && MWUtils.isBlank(timeServerNTP)) {
			bOK = false;
			LocalClockSynch_NTP.setBackground(Color.YELLOW);
		}
		else LocalClockSynch_NTP.setBackground(Color.WHITE);
		
		int maxDriftValue = MWUtils.parseInt(LocalClockSynch_MaxDrift.getText(), -1);
		if (maxDriftValue < 0) {
			bOK = false;
			LocalClockSynch_MaxDrift.setBackground(Color.YELLOW);
			LocalClockSynch_MaxDrift.setText("");
		}
		else LocalClockSynch_MaxDrift.setBackground(Color.WHITE);
		
		// On any failure nothing is stored, so a partly valid form leaves the device's values
		// unchanged.
		if (bOK) {
			devInfo.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", LocalClockSynch_CheckInterval.getText());
			// If neither button is selected, URL is saved.
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TYPE", Type_NTP.isSelected()?"NTP":"URL");
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", (String)LocalClockSynch_URL.getSelectedItem());
			devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", (String)LocalClockSynch_NTP.getSelectedItem());
			devInfo.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", LocalClockSynch_MaxDrift.getText());
		}
		else Toolkit.getDefaultToolkit().beep();
			
		return bOK;
	}	

	
	/**
	 * Rows are 25 pixels apart; labels take the left column and inputs start after labelWidth.
	 */
	protected void createMainPanel() {
		int labelWidth = 140;
		int curTop = 5;

		
		JLabel LocalClockSynchChkInternalLabel = new JLabel("Check Interval (Min): ");
		LocalClockSynchChkInternalLabel.setSize(labelWidth, 20);
		LocalClockSynchChkInternalLabel.setLocation(5, curTop);
		add(LocalClockSynchChkInternalLabel);
		LocalClockSynch_CheckInterval = new JTextField();
		LocalClockSynch_CheckInterval.setSize(30, 20);
		LocalClockSynch_CheckInterval.setLocation(labelWidth,curTop);
		add(LocalClockSynch_CheckInterval);

		curTop += 25;

		JLabel LocalClockSynch_MaxDriftLabel = new JLabel("Max Allowed Correction (Min):");
		LocalClockSynch_MaxDriftLabel.setSize(labelWidth+50, 20);
		LocalClockSynch_MaxDriftLabel.setLocation(5, curTop);
		add(LocalClockSynch_MaxDriftLabel);
		LocalClockSynch_MaxDrift = new JTextField();
		LocalClockSynch_MaxDrift.setSize(50, 20);
		LocalClockSynch_MaxDrift.setLocation(labelWidth+50,curTop);
		add(LocalClockSynch_MaxDrift);
		
		curTop += 25;
		// 
		// URL
		//
		Type = new ButtonGroup();
		Type_URL = new JRadioButton();
		Type_URL.setSize(20, 20);
		Type_URL.setLocation(5, curTop);
		add(Type_URL);
		JLabel LocalClockSynch_URLLabel = new JLabel("Time Server (URL): ");
		LocalClockSynch_URLLabel.setSize(labelWidth, 20);
		LocalClockSynch_URLLabel.setLocation(25, curTop);
		add(LocalClockSynch_URLLabel);
		LocalClockSynch_URL = new JComboBox();
		LocalClockSynch_URL.setEditable(false);
		LocalClockSynch_URL.setSize(280, 20);
		LocalClockSynch_URL.setLocation(labelWidth+10, curTop);
		LocalClockSynch_URL.addItem(defaultURL);
		add(LocalClockSynch_URL);
		Type.add(Type_URL);
		
		curTop += 25;
		//
		// NTP
		//
		Type_NTP = new JRadioButton();
		Type_NTP.setSize(20, 20);
		Type_NTP.setLocation(5, curTop);
		add(Type_NTP);
		Type.add(Type_NTP);
		JLabel LocalClockSynch_NTPLabel = new JLabel ("Time Server (NTP): ");
		LocalClockSynch_NTPLabel.setSize(labelWidth, 20);
		LocalClockSynch_NTPLabel.setLocation(25, curTop);
		add(LocalClockSynch_NTPLabel);
		
		LocalClockSynch_NTP = new JComboBox();
		LocalClockSynch_NTP.setEditable(false);
		LocalClockSynch_NTP.setSize(280, 20);
		LocalClockSynch_NTP.setLocation(labelWidth+10,curTop);
		// Items keep the array's order, so ntpServers[0] is both the first choice and the default.
		for (int i=0; i<ntpServers.length; i++)  LocalClockSynch_NTP.addItem(ntpServers[i]);
		add(LocalClockSynch_NTP);
	}
	
	/**
	 * NTP hosts offered in the server box, in display order.
	 */
	static final String[] ntpServers = new String[] {
		"time-a.nist.gov", "time-b.nist.gov", "time-a.timefreq.bldrdoc.gov", "time-b.timefreq.bldrdoc.gov",
		 "time-c.timefreq.bldrdoc.gov", "utcnist.colorado.edu", "time.nist.gov", "time-nw.nist.gov",
		 "nist1.symmetricom.com", "nist1-dc.WiTime.net", "nist1-ny.WiTime.net", "nist1-sj.WiTime.net",
		 "nist1.columbiacountyga.gov", "nist.expertsmi.com"	
	};
	
}
