/*
 * Builds the settings panel for a modem-connected RSI reader and moves its values to and from the
 * device's key/value settings. init must run first. It stores the device, builds the absolutely
 * positioned widgets, and then either loads the saved values or fills in defaults for a new
 * device. doSave checks the reader id, baud, COM port, phone and dial times, and marks each bad
 * field yellow. It writes every setting back only when all checks pass; otherwise it beeps and
 * returns false.
 */
package zeyt.mw.terms.rsi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_RSI_Modem_Settings extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = -8227239599092365053L;
	/**
	 * True when the panel edits a device that is being added, so init fills in defaults instead of
	 * reading saved keys.
	 */
	protected boolean bNew = false;
	/**
	 * Settings store that init reads and doSave writes; doSave depends on init having set it and
	 * created the widgets.
	 */
	protected MWDeviceInfo devInfo;
	//Main panel
	protected JTextField rsiReaderId;
	protected JTextField rsiPhone;
	protected JTextField rsiDialAtTimes;
	protected JCheckBox rsiUseBadgeId;
	protected JComboBox rsiCollectCostCodeType;
	protected JTextField rsiComPort;
	protected JTextField rsiModemInit;
	protected JTextField rsiBaud;
	protected JCheckBox rsiSynchronizeHandTemplates;
	protected JCheckBox rsiBackupHandTemplates;


	/**
	 * Must be called before doSave, because the widgets exist only after createMainPanel. The
	 * HandPunchMW argument is not kept.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		devInfo = _devInfo;
		bNew = bAddNew;

		// With a null layout, every widget relies on the fixed size and position given in
		// createMainPanel.
		setLayout(null);
		setPreferredSize(new Dimension(320, 260));
		createMainPanel();

		if (!bNew)
		{
			// When the job-costing flag is off, the '- Not Enabled -' entry is selected whatever
			// type is stored, so the combo index alone encodes both the flag and the tree.
			boolean bEnableCC = devInfo.getValue("RSI_CC_ENABLED", false);
			if (bEnableCC)
			{
				// Default index skips the '- Not Enabled -' entry.
				rsiCollectCostCodeType.setSelectedIndex(devInfo.getValue("RSI_CC_TYPE", 1));
			}
			else
			{
				rsiCollectCostCodeType.setSelectedIndex(0);
			}
			rsiReaderId.setText(devInfo.getValue("RSI_READER_ID", ""));
			rsiPhone.setText(devInfo.getValue("RSI_PHONE", ""));
			rsiDialAtTimes.setText(devInfo.getValue("RSI_DIAL_AT_TIMES", ""));
			rsiUseBadgeId.setSelected(devInfo.getValue("RSI_USE_BADGE", false));
			rsiComPort.setText(devInfo.getValue("RSI_COM", ""));
			// When no baud is stored it falls back to 9600, the same value used for new devices
			// below.
			rsiBaud.setText(devInfo.getValue("RSI_BAUD", "9600"));
			rsiModemInit.setText(devInfo.getValue("RSI_MODEM_INIT", ""));
			rsiSynchronizeHandTemplates.setSelected(devInfo.getValue("RSI_SYNC_HAND_TEMPLATES", true));
			rsiBackupHandTemplates.setSelected(devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true));
		}
		else
		{
			// New devices start with reader id 1, baud 9600 and both template options on. The
			// other fields stay empty, and the combo keeps '- Not Enabled -', which Swing selects
			// when the first item is added.
			rsiReaderId.setText("1");
			rsiBaud.setText("9600");
			rsiSynchronizeHandTemplates.setSelected(true);
			rsiBackupHandTemplates.setSelected(true);
		}
	}

	/**
	 * Runs every check even after one fails, so all bad fields are highlighted at once. It returns
	 * true only if all checks pass, and only then writes to devInfo, so a failed save leaves the
	 * stored settings untouched. The modem init string and the check boxes are not checked.
	 */
	public boolean doSave()
	{
		boolean bOK = true;

		//--- Reader Id
		int rsiReaderIdValue = MWUtils.parseInt(rsiReaderId.getText(), -1);
		// A negative parse result, including the -1 fallback given for unparsable text, fails the
		// field and replaces it with "0". For example, "abc" becomes a yellow "0", which passes on
		// the next save because 0 is not negative.
		if (rsiReaderIdValue < 0) { bOK = false; rsiReaderId.setBackground(Color.YELLOW); rsiReaderId.setText("0"); }
		else { rsiReaderId.setBackground(Color.WHITE); }

		//--- Baud
		int iBaud = MWUtils.parseInt(rsiBaud.getText(), -1);
		// Baud follows the same rule: text such as "fast" becomes a yellow "9600".
		if (iBaud < 0) { bOK = false; rsiBaud.setBackground(Color.YELLOW); rsiBaud.setText("9600"); }
		else { rsiBaud.setBackground(Color.WHITE); }

		//--- Com Port
		String comPort = rsiComPort.getText();
		// Text made only of whitespace counts as empty and is cleared.
		if ((comPort == null) || (comPort.trim().length() == 0))
		{
			bOK = false; rsiComPort.setBackground(Color.YELLOW); rsiComPort.setText("");
		}
		else { rsiComPort.setBackground(Color.WHITE); }

		//--- Phone
		if (MWUtils.isBlank(rsiPhone.getText()))
		{
			// Unlike the fields above, a blank phone keeps its text when it is flagged.
			bOK = false; rsiPhone.setBackground(Color.YELLOW);
		} else { rsiPhone.setBackground(Color.WHITE); }

		//--- Times to dial
		String dialAtTimes[] = MWUtils.splitString(rsiDialAtTimes.getText(), ",| ");
		if (dialAtTimes.length != 0)
		{
			boolean bDTOK = true;
			for (int i=0; i<dialAtTimes.length; i++)
			{
				String s[] = MWUtils.splitString(dialAtTimes[i], ":");
				// The first malformed entry stops the loop, so later entries are not checked.
				if (s.length != 2) { bOK = false; bDTOK = false; rsiDialAtTimes.setBackground(Color.YELLOW); break; }

				int h = MWUtils.parseInt(s[0], -1);
				int m = MWUtils.parseInt(s[1], -1);
				// Hours are accepted from 0 to 24 inclusive and minutes from 0 to 59, with hour 24
				// allowed only as 24:00. For example,
				// "8:30, 17:05" passes and "25:00" fails.
				if ((h < 0) || (m < 0) || (h > 24) || m > 59 || (h == 24 && m > 0)) { bOK = false; bDTOK = false; rsiDialAtTimes.setBackground(Color.YELLOW); break; }
			}
			// White is restored only when every entry has passed.
			if (bDTOK) { rsiDialAtTimes.setBackground(Color.WHITE); }
		}
		else
		{
			// An empty list fails and puts "0:00" in the field, so the next save has a valid
			// value.
			bOK = false;
			rsiDialAtTimes.setBackground(Color.YELLOW);
			rsiDialAtTimes.setText("0:00");
		}
		if (bOK)
		{
			devInfo.setValue("RSI_COM", rsiComPort.getText());
			devInfo.setValue("RSI_MODEM_INIT", rsiModemInit.getText());
			devInfo.setValue("RSI_READER_ID", rsiReaderId.getText());
			devInfo.setValue("RSI_PHONE", rsiPhone.getText());
			devInfo.setValue("RSI_DIAL_AT_TIMES", rsiDialAtTimes.getText());
			// Booleans are written as the strings "1" and "0".
			devInfo.setValue("RSI_USE_BADGE", rsiUseBadgeId.isSelected() ? "1" : "0");
			// Index 0 is '- Not Enabled -', so choosing any tree sets the flag. The raw index is
			// also stored, even when it is 0, but init reads it back only when the flag is set.
			devInfo.setValue("RSI_CC_ENABLED", (rsiCollectCostCodeType.getSelectedIndex() > 0) ? "1" : "0");
			devInfo.setValue("RSI_CC_TYPE", rsiCollectCostCodeType.getSelectedIndex());
			devInfo.setValue("RSI_BAUD", rsiBaud.getText());
			devInfo.setValue("RSI_SYNC_HAND_TEMPLATES", rsiSynchronizeHandTemplates.isSelected() ? "1" : "0");
			devInfo.setValue("RSI_BACKUP_HAND_TEMPLATES", rsiBackupHandTemplates.isSelected() ? "1" : "0");
		}
		else { Toolkit.getDefaultToolkit().beep(); }
		return bOK;
	}

	/**
	 * Lays out rows from top to bottom, 25 pixels apart starting at y 5 (5, 30, 55 ... 230).
	 * Labels sit at x 5 and inputs at x 190, which is also the label width. Check boxes sit 4
	 * pixels further left so they line up with the text fields.
	 */
	protected void createMainPanel()
	{
		int labelWidth = 190;
		int curTop = 5;
		// --- Reader Id
		JLabel rsiReaderIdLabel = new JLabel("Reader Id: ");
		rsiReaderIdLabel.setSize(labelWidth, 20);
		rsiReaderIdLabel.setLocation(5, curTop);
		add(rsiReaderIdLabel);
		rsiReaderId = new JTextField();
		rsiReaderId.setSize(30, 20);
		rsiReaderId.setLocation(labelWidth, curTop);
		add(rsiReaderId);

		curTop += 25;
		// --- Phone
		JLabel ipLabel = new JLabel("Phone: ");
		ipLabel.setSize(labelWidth, 20);
		ipLabel.setLocation(5, curTop);
		add(ipLabel);
		rsiPhone = new JTextField();
		rsiPhone.setSize(100, 20);
		rsiPhone.setLocation(labelWidth, curTop);
		add(rsiPhone);

		curTop += 25;
		// --- Com Port
		JLabel comPortLabel = new JLabel("Com Port: ");
		comPortLabel.setSize(labelWidth, 20);
		comPortLabel.setLocation(5, curTop);
		add(comPortLabel);
		rsiComPort = new JTextField();
		rsiComPort.setSize(50, 20);
		rsiComPort.setLocation(labelWidth, curTop);
		add(rsiComPort);
		curTop += 25;
		// --- Modem Init String
		JLabel modemInitLabel = new JLabel("Modem Init String: ");
		modemInitLabel.setSize(labelWidth, 20);
		modemInitLabel.setLocation(5, curTop);
		add(modemInitLabel);
		rsiModemInit = new JTextField();
		rsiModemInit.setSize(200, 20);
		rsiModemInit.setLocation(labelWidth, curTop);
		add(rsiModemInit);

		curTop += 25;
		// --- Baud
		JLabel rsiBaudLabel = new JLabel("Modem Baud: ");
		rsiBaudLabel.setSize(labelWidth, 20);
		rsiBaudLabel.setLocation(5, curTop);
		add(rsiBaudLabel);
		rsiBaud = new JTextField();
		rsiBaud.setSize(40, 20);
		rsiBaud.setLocation(labelWidth, curTop);
		add(rsiBaud);

		curTop += 25;
		// --- Dial At Times
		JLabel rsiDialAtLabel = new JLabel("Dial At Times (hh:mm, hh:mm): ");
		rsiDialAtLabel.setSize(labelWidth, 20);
		rsiDialAtLabel.setLocation(5, curTop);
		add(rsiDialAtLabel);
		rsiDialAtTimes = new JTextField();
		rsiDialAtTimes.setSize(200, 20);
		rsiDialAtTimes.setLocation(labelWidth, curTop);
		add(rsiDialAtTimes);

		curTop += 25;
		// --- Use Badge Id
		JLabel rsiUseBadgeIdLabel = new JLabel("Use Badge Id");
		rsiUseBadgeIdLabel.setSize(labelWidth, 20);
		rsiUseBadgeIdLabel.setLocation(5, curTop);
		add(rsiUseBadgeIdLabel);
		rsiUseBadgeId = new JCheckBox();
		rsiUseBadgeId.setSize(20, 20);
		rsiUseBadgeId.setLocation(labelWidth-4, curTop);
		add(rsiUseBadgeId);

		curTop += 25;
		// --- option to add hand templates into the RSI database
		JLabel lblSynchronizeHandTemplates = new JLabel("Synchronize Hand Templates");
		lblSynchronizeHandTemplates.setSize(labelWidth, 20);
		lblSynchronizeHandTemplates.setLocation(5, curTop);
		add(lblSynchronizeHandTemplates);
		rsiSynchronizeHandTemplates = new JCheckBox();
		rsiSynchronizeHandTemplates.setSize(20, 20);
		rsiSynchronizeHandTemplates.setLocation(labelWidth-4, curTop);
		add(rsiSynchronizeHandTemplates);

		curTop += 25;
		// --- option to back up hand templates
		JLabel lblBackupHandTemplates = new JLabel("Backup Hand Templates");
		lblBackupHandTemplates.setSize(labelWidth, 20);
		lblBackupHandTemplates.setLocation(5, curTop);
		add(lblBackupHandTemplates);
		rsiBackupHandTemplates = new JCheckBox();
		rsiBackupHandTemplates.setSize(20, 20);
		rsiBackupHandTemplates.setLocation(labelWidth-4, curTop);
		add(rsiBackupHandTemplates);

		curTop += 25;
		// --- Job Costing
		JLabel rsiJobCostingLabel = new JLabel("Job Costing: ");
		rsiJobCostingLabel.setSize(labelWidth, 20);
		rsiJobCostingLabel.setLocation(5, curTop);
		add(rsiJobCostingLabel);
		rsiCollectCostCodeType = new JComboBox();
		rsiCollectCostCodeType.addItem("- Not Enabled -");
		rsiCollectCostCodeType.addItem("Cost Center Tree #1");
		rsiCollectCostCodeType.addItem("Cost Center Tree #2");
		rsiCollectCostCodeType.addItem("Cost Center Tree #3");
		rsiCollectCostCodeType.addItem("Cost Center Tree #4");
		rsiCollectCostCodeType.addItem("Cost Center Tree #5");
		rsiCollectCostCodeType.setSize(160, 20);
		rsiCollectCostCodeType.setLocation(labelWidth, curTop);
		add(rsiCollectCostCodeType);

		// The note sits only 20 pixels below the job costing row, at y 250, as a caption under it
		// rather than a new row.
		curTop += 20;
		JLabel rsiJobCostingNoteLabel = new JLabel("Note: Codes Would NOT Be Validated At A Time Of Collection");
		rsiJobCostingNoteLabel.setSize(400, 20);
		rsiJobCostingNoteLabel.setLocation(20, curTop);
		add(rsiJobCostingNoteLabel);
	}//createMainPanel()

}//class
