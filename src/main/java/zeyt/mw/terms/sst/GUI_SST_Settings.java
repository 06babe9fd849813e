/*
 * Builds a fixed-layout Swing form for one device's reader settings and moves its values to and
 * from an MWDeviceInfo. init first builds every widget through createMainPanel, then either loads
 * stored values, using fallbacks for missing keys, or fills a few starting values for a new
 * device. doSave checks the numeric and time fields, marks each bad one yellow and writes every
 * value back only when all checks pass. The keys read in init and written in doSave must match,
 * and combo boxes are stored by selected index, not by text. init must run before doSave, because
 * doSave reads devInfo and widgets that init creates.
 */
package zeyt.mw.terms.sst;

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

public class GUI_SST_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = 4255753946459212841L;

	/**
	 * True when the panel is for a device being added; init then skips loading from devInfo and
	 * fills starting values instead.
	 */
	protected boolean bNew = false;

	/**
	 * Store read by init and written only by a doSave whose checks all pass.
	 */
	protected MWDeviceInfo devInfo;

	protected JTextField ssPort;
	protected JTextField ssReadTimeOut;
	protected JCheckBox ssRelayOpenOnSwipeOK;
	protected JCheckBox ssAccessControlOnly;
	protected JCheckBox ssSendEmpsOnChange;
	protected JTextField ssMessageDisplayTime;
	protected JTextField ssRelayOpenTime;
	protected JTextField ssDM0;
	protected JTextField ssDM1;
	protected JTextField ssDM2;
	protected JTextField ssDM3;
	protected JTextField ssDM5;
	protected JTextField ssD0_Valid;
	protected JTextField ssD1_Valid;
	protected JTextField ssD0_Invalid;
	protected JTextField ssD1_Invalid;

	/**
	 * Stored as index: for ssBadgeFrom the index equals the number shown, 0 to 19.
	 */
	protected JComboBox ssBadgeFrom;
	/**
	 * Index 0 shows "End" and index n for n from 1 to 19 shows n, so the stored index is the
	 * length except that 0 means "End".
	 */
	protected JComboBox ssBadgeLength;
	/**
	 * Index order follows the items added in createMainPanel: 0 Barcode, 1 Track I, 2 Track II, 3
	 * Proximity.
	 */
	protected JComboBox ssReaderType;

	/**
	 * Holds hh:mm entries separated by commas or spaces; doSave skips its check when splitting
	 * yields no entries.
	 */
	protected JTextField txtUpdateTimes;

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		this.devInfo = _devInfo;
		this.bNew = bAddNew;

		// With a null layout every component is placed by its own setSize and setLocation, and the
		// panel has no computed size, so the preferred size is set by hand.
		setLayout(null);
		setPreferredSize(new Dimension(420, 530));
		// Must come before the loading below, which writes into the fields this call creates.
		createMainPanel();
		// load
		if (!this.bNew) {
			// Reader type, badge skip and badge length are read as int indices with fallback 0,
			// the first item of each combo.
			this.ssReaderType.setSelectedIndex(this.devInfo.getValue("SS_READER_TYPE", 0));
			this.ssPort.setText(this.devInfo.getValue("SS_PORT", ""));
			this.ssReadTimeOut.setText(this.devInfo.getValue("SS_READ_TIME_OUT", ""));
			// Missing keys fall back to these values, so an existing device without
			// SS_RELAY_OPEN_ON_SWIPE_OK shows the box checked.
			this.ssRelayOpenOnSwipeOK.setSelected(this.devInfo.getValue("SS_RELAY_OPEN_ON_SWIPE_OK", true));
			this.ssAccessControlOnly.setSelected(this.devInfo.getValue("SS_ACCESS_CONTROL_ONLY", false));
			this.ssSendEmpsOnChange.setSelected(this.devInfo.getValue("SS_SEND_EMPS_ON_CHANGE", true));
			this.ssMessageDisplayTime.setText(this.devInfo.getValue("SS_MSG_DISPLAYED_TIME", "5"));
			this.ssRelayOpenTime.setText(this.devInfo.getValue("SS_RELAY_OPEN_TIME", "5"));

			this.ssDM0.setText(this.devInfo.getValue("SS_DM0", "Punch OK"));
			this.ssDM1.setText(this.devInfo.getValue("SS_DM1", "Off Line"));
			this.ssDM2.setText(this.devInfo.getValue("SS_DM2", "Save f/Validation"));
			this.ssDM3.setText(this.devInfo.getValue("SS_DM3", "Off Line Invalid"));
			this.ssDM5.setText(this.devInfo.getValue("SS_DM5", "Swipe Card"));
			this.ssD0_Valid.setText(this.devInfo.getValue("SS_D0_VALID", ""));
			this.ssD1_Valid.setText(this.devInfo.getValue("SS_D1_VALID", "Punch OK"));
			this.ssD0_Invalid.setText(this.devInfo.getValue("SS_D0_INVALID", ""));
			this.ssD1_Invalid.setText(this.devInfo.getValue("SS_D1_INVALID", "Invalid Badge Id"));
			this.ssBadgeFrom.setSelectedIndex(this.devInfo.getValue("SS_BADGE_SKIP", 0));
			this.ssBadgeLength.setSelectedIndex(this.devInfo.getValue("SS_BADGE_LENGTH", 0));
			this.txtUpdateTimes.setText(this.devInfo.getValue("SS_UPDATE_TIMES", ""));
		} else {
			// Only these four fields get values here; for a new device the check boxes keep
			// Swing's default of unchecked, the other text fields stay empty and the combos stay
			// at index 0.
			this.ssPort.setText("2323");
			this.ssReadTimeOut.setText("600");
			this.ssMessageDisplayTime.setText("5");
			this.ssRelayOpenTime.setText("5");
		}
	}

	@Override
	public boolean doSave() {
		// Every check below runs even after one fails, so one press of save marks all bad fields
		// at once.
		boolean bOK = true;

		// Text that does not parse gives 0, which fails this range check and the three after it.
		int ssPortValue = MWUtils.parseInt(this.ssPort.getText(), 0);
		// The port must be 26 to 65000; 2323 passes, while 25 and 65001 fail and the field is
		// cleared.
		if (ssPortValue <= 25 || ssPortValue > 65000) {
			bOK = false;
			this.ssPort.setBackground(Color.YELLOW);
			this.ssPort.setText("");
		} else {
			this.ssPort.setBackground(Color.WHITE);
		}

		int ssReadTimeOutValue = MWUtils.parseInt(this.ssReadTimeOut.getText(), 0);
		// There is no upper limit; a value below 600 is replaced by 600, but this save still
		// fails, so the user must save again to keep it.
		if (ssReadTimeOutValue < 600) {
			bOK = false;
			this.ssReadTimeOut.setBackground(Color.YELLOW);
			this.ssReadTimeOut.setText("600");
		} else {
			this.ssReadTimeOut.setBackground(Color.WHITE);
		}

		int ssMessageDisplayLenValue = MWUtils.parseInt(this.ssMessageDisplayTime.getText(), 0);
		// Seconds from 1 to 15 inclusive, the same range as the relay open time below.
		if (ssMessageDisplayLenValue < 1 || ssMessageDisplayLenValue > 15) {
			bOK = false;
			this.ssMessageDisplayTime.setBackground(Color.YELLOW);
			this.ssMessageDisplayTime.setText("");
		} else {
			this.ssMessageDisplayTime.setBackground(Color.WHITE);
		}

		int ssRelayOpenTimeValue = MWUtils.parseInt(this.ssRelayOpenTime.getText(), 0);
		if (ssRelayOpenTimeValue < 1 || ssRelayOpenTimeValue > 15) {
			bOK = false;
			this.ssRelayOpenTime.setBackground(Color.YELLOW);
			this.ssRelayOpenTime.setText("");
		} else {
			this.ssRelayOpenTime.setBackground(Color.WHITE);
		}

		// Each entry is then split on the colon and checked on its own.
		String[] dialAtTimes = MWUtils.splitString(txtUpdateTimes.getText(), ",| ");
		if (dialAtTimes.length != 0) {
			boolean bDTOK = true;
			for (int i = 0; i < dialAtTimes.length; i++) {
				String[] s = MWUtils.splitString(dialAtTimes[i], ":");
				// Each entry must have exactly two parts, so "8" or "8:30:00" fails.
				if (s.length != 2) {
					bOK = false;
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
				// A fallback of -1 makes a part that does not parse fail the h < 0 or m < 0 test.
				int h = MWUtils.parseInt(s[0], -1);
				int m = MWUtils.parseInt(s[1], -1);
				// Hours may be 0 to 24 and minutes 0 to 59, with hour 24 allowed only as 24:00.
				// For example, "08:30,17:00" passes, while "25:00", "24:30" or "12:60" fails.
				// The loop stops at the first bad entry.
				if (h < 0 || m < 0 || h > 24 || m > 59 || (h == 24 && m > 0)) {
					bOK = false;
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
			}
			// The background is reset to white only when every entry passed.
			if (bDTOK) {
				txtUpdateTimes.setBackground(Color.WHITE);
			}
		}

		// All-or-nothing: when any check failed, nothing is written and devInfo keeps its earlier
		// values.
		if (bOK) {
			this.devInfo.setValue("SS_UPDATE_TIMES", txtUpdateTimes.getText());
			// Combo values are saved as indices, matching how init restores them with
			// setSelectedIndex.
			this.devInfo.setValue("SS_READER_TYPE", this.ssReaderType.getSelectedIndex());
			this.devInfo.setValue("SS_PORT", this.ssPort.getText());
			this.devInfo.setValue("SS_READ_TIME_OUT", this.ssReadTimeOut.getText());
			this.devInfo.setValue("SS_RELAY_OPEN_ON_SWIPE_OK", this.ssRelayOpenOnSwipeOK.isSelected());
			this.devInfo.setValue("SS_ACCESS_CONTROL_ONLY", this.ssAccessControlOnly.isSelected());
			this.devInfo.setValue("SS_SEND_EMPS_ON_CHANGE", this.ssSendEmpsOnChange.isSelected());
			this.devInfo.setValue("SS_MSG_DISPLAYED_TIME", this.ssMessageDisplayTime.getText());
			this.devInfo.setValue("SS_RELAY_OPEN_TIME", this.ssRelayOpenTime.getText());

			this.devInfo.setValue("SS_DM0", this.ssDM0.getText());
			this.devInfo.setValue("SS_DM1", this.ssDM1.getText());
			this.devInfo.setValue("SS_DM2", this.ssDM2.getText());
			this.devInfo.setValue("SS_DM3", this.ssDM3.getText());
			this.devInfo.setValue("SS_DM5", this.ssDM5.getText());

			this.devInfo.setValue("SS_D0_VALID", this.ssD0_Valid.getText());
			this.devInfo.setValue("SS_D1_VALID", this.ssD1_Valid.getText());
			this.devInfo.setValue("SS_D0_INVALID", this.ssD0_Invalid.getText());
			this.devInfo.setValue("SS_D1_INVALID", this.ssD1_Invalid.getText());
			this.devInfo.setValue("SS_BADGE_SKIP", this.ssBadgeFrom.getSelectedIndex());
			this.devInfo.setValue("SS_BADGE_LENGTH", this.ssBadgeLength.getSelectedIndex());
		} else {
			// The beep is the only sign of failure besides the yellow fields; the caller gets
			// false.
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}

	/**
	 * Lays rows 20 pixels high, 25 pixels apart from y = 5, with labels at x = 5 and controls at x
	 * = labelWidth.
	 */
	@SuppressWarnings("static-access")
	protected void createMainPanel() {
		int labelWidth = 220;
		int curTop = 5;

		JLabel ssReaderTypeLabel = new JLabel("Reader Type ");
		ssReaderTypeLabel.setSize(labelWidth, 20);
		ssReaderTypeLabel.setLocation(5, curTop);
		add(ssReaderTypeLabel);

		this.ssReaderType = new JComboBox();
		// The order of these items fixes the index saved as SS_READER_TYPE.
		this.ssReaderType.addItem("Barcode");
		this.ssReaderType.addItem("Magnetic: Track I");
		this.ssReaderType.addItem("Magnetic: Track II");
		this.ssReaderType.addItem("Proximity");
		this.ssReaderType.setSize(150, 20);
		this.ssReaderType.setLocation(labelWidth, curTop);
		add(this.ssReaderType);
		curTop += 25;

		JLabel ssPortLabel = new JLabel("Port To Wait On: ");
		ssPortLabel.setSize(labelWidth, 20);
		ssPortLabel.setLocation(5, curTop);
		add(ssPortLabel);

		this.ssPort = new JTextField();
		this.ssPort.setSize(50, 20);
		this.ssPort.setLocation(labelWidth, curTop);
		add(this.ssPort);
		curTop += 25;

		JLabel ssReadTimeOutLabel = new JLabel("Read Time Out (Sec): ");
		ssReadTimeOutLabel.setSize(labelWidth, 20);
		ssReadTimeOutLabel.setLocation(5, curTop);
		add(ssReadTimeOutLabel);

		this.ssReadTimeOut = new JTextField();
		this.ssReadTimeOut.setSize(40, 20);
		this.ssReadTimeOut.setLocation(labelWidth, curTop);
		add(this.ssReadTimeOut);
		curTop += 25;

		// The field is added before its label, which does not matter because every position is set
		// absolutely.
		txtUpdateTimes = new JTextField();
		txtUpdateTimes.setSize(180, 20);
		txtUpdateTimes.setLocation(labelWidth, curTop);
		add(txtUpdateTimes);
		JLabel ssUpdateTimesLabel = new JLabel("Update Times (hh:mm, hh:mm): ");
		ssUpdateTimesLabel.setSize(labelWidth, 20);
		ssUpdateTimesLabel.setLocation(5, curTop);
		add(ssUpdateTimesLabel);
		curTop += 25;

		// This note is wider than a normal label and indented to x = 20, so it takes a row of its
		// own.
		JLabel ssUpdateTimesNoteLabel = new JLabel("Note: If above field is left blank system will update through out the day");
		ssUpdateTimesNoteLabel.setSize(400, 20);
		ssUpdateTimesNoteLabel.setLocation(20, curTop);
		add(ssUpdateTimesNoteLabel);
		curTop += 25;

		JLabel ssOpenRelayOnSwipeOKLabel = new JLabel("Open Relay on Valid Swipe: ");
		ssOpenRelayOnSwipeOKLabel.setSize(labelWidth, 20);
		ssOpenRelayOnSwipeOKLabel.setLocation(5, curTop);
		add(ssOpenRelayOnSwipeOKLabel);

		this.ssRelayOpenOnSwipeOK = new JCheckBox();
		this.ssRelayOpenOnSwipeOK.setSize(20, 20);
		this.ssRelayOpenOnSwipeOK.setLocation(labelWidth, curTop);
		add(this.ssRelayOpenOnSwipeOK);
		curTop += 25;

		JLabel ssAccessControlOnlyLabel = new JLabel("Access Control Only: ");
		ssAccessControlOnlyLabel.setSize(labelWidth, 20);
		ssAccessControlOnlyLabel.setLocation(5, curTop);
		add(ssAccessControlOnlyLabel);

		this.ssAccessControlOnly = new JCheckBox();
		this.ssAccessControlOnly.setSize(20, 20);
		this.ssAccessControlOnly.setLocation(labelWidth, curTop);
		add(this.ssAccessControlOnly);
		curTop += 25;

		JLabel ssSendEmpsOnChangeLabel = new JLabel("Upload Employees On Change: ");
		ssSendEmpsOnChangeLabel.setSize(labelWidth, 20);
		ssSendEmpsOnChangeLabel.setLocation(5, curTop);
		add(ssSendEmpsOnChangeLabel);

		this.ssSendEmpsOnChange = new JCheckBox();
		this.ssSendEmpsOnChange.setSize(20, 20);
		this.ssSendEmpsOnChange.setLocation(labelWidth, curTop);
		add(this.ssSendEmpsOnChange);
		curTop += 25;

		JLabel ssMessageDisplaydTimeLabel = new JLabel("Swipe Message Display Time (Sec): ");
		ssMessageDisplaydTimeLabel.setSize(labelWidth, 20);
		ssMessageDisplaydTimeLabel.setLocation(5, curTop);
		add(ssMessageDisplaydTimeLabel);

		this.ssMessageDisplayTime = new JTextField();
		this.ssMessageDisplayTime.setSize(40, 20);
		this.ssMessageDisplayTime.setLocation(labelWidth, curTop);
		add(this.ssMessageDisplayTime);
		curTop += 25;

		JLabel ssRelayOpenTimeLabel = new JLabel("Relay Open Time (Sec): ");
		ssRelayOpenTimeLabel.setSize(labelWidth, 20);
		ssRelayOpenTimeLabel.setLocation(5, curTop);
		add(ssRelayOpenTimeLabel);

		this.ssRelayOpenTime = new JTextField();
		this.ssRelayOpenTime.setSize(40, 20);
		this.ssRelayOpenTime.setLocation(labelWidth, curTop);
		add(this.ssRelayOpenTime);
		curTop += 25;

		JLabel ssDM5Label = new JLabel("Prompt Message Line: ");
		ssDM5Label.setSize(labelWidth, 20);
		ssDM5Label.setLocation(5, curTop);
		add(ssDM5Label);

		this.ssDM5 = new JTextField();
		this.ssDM5.setSize(180, 20);
		this.ssDM5.setLocation(labelWidth, curTop);
		add(this.ssDM5);
		curTop += 25;

		JLabel ssDM0Label = new JLabel("Access Granted Msg Line 1 (Offline): ");
		ssDM0Label.setSize(labelWidth, 20);
		ssDM0Label.setLocation(5, curTop);
		add(ssDM0Label);

		this.ssDM0 = new JTextField();
		this.ssDM0.setSize(180, 20);
		this.ssDM0.setLocation(labelWidth, curTop);
		add(this.ssDM0);
		curTop += 25;

		JLabel ssDM1Label = new JLabel("Access Granted Msg Line 2 (Offline): ");
		ssDM1Label.setSize(labelWidth, 20);
		ssDM1Label.setLocation(5, curTop);
		add(ssDM1Label);

		this.ssDM1 = new JTextField();
		this.ssDM1.setSize(180, 20);
		this.ssDM1.setLocation(labelWidth, curTop);
		add(this.ssDM1);
		curTop += 25;

		JLabel ssDM2Label = new JLabel("Access Denied Msg Line 1 (Offline): ");
		ssDM2Label.setSize(labelWidth, 20);
		ssDM2Label.setLocation(5, curTop);
		add(ssDM2Label);

		this.ssDM2 = new JTextField();
		this.ssDM2.setSize(180, 20);
		this.ssDM2.setLocation(labelWidth, curTop);
		add(this.ssDM2);
		curTop += 25;

		JLabel ssDM3Label = new JLabel("Access Denied Msg Line 2 (Offline): ");
		ssDM3Label.setSize(labelWidth, 20);
		ssDM3Label.setLocation(5, curTop);
		add(ssDM3Label);

		this.ssDM3 = new JTextField();
		this.ssDM3.setSize(180, 20);
		this.ssDM3.setLocation(labelWidth, curTop);
		add(this.ssDM3);
		curTop += 25;

		JLabel ssD0_ValidLabel = new JLabel("Access Granted Msg Line 1 (Online): ");
		ssD0_ValidLabel.setSize(labelWidth, 20);
		ssD0_ValidLabel.setLocation(5, curTop);
		add(ssD0_ValidLabel);

		this.ssD0_Valid = new JTextField();
		this.ssD0_Valid.setSize(180, 20);
		this.ssD0_Valid.setLocation(labelWidth, curTop);
		add(this.ssD0_Valid);
		curTop += 25;

		JLabel ssD1_ValidLabel = new JLabel("Access Granted Msg Line 2 (Online): ");
		ssD1_ValidLabel.setSize(labelWidth, 20);
		ssD1_ValidLabel.setLocation(5, curTop);
		add(ssD1_ValidLabel);

		this.ssD1_Valid = new JTextField();
		this.ssD1_Valid.setSize(180, 20);
		this.ssD1_Valid.setLocation(labelWidth, curTop);
		add(this.ssD1_Valid);
		curTop += 25;

		JLabel ssD0_InvalidLabel = new JLabel("Access Denied Msg Line 1 (Online): ");
		ssD0_InvalidLabel.setSize(labelWidth, 20);
		ssD0_InvalidLabel.setLocation(5, curTop);
		add(ssD0_InvalidLabel);

		this.ssD0_Invalid = new JTextField();
		this.ssD0_Invalid.setSize(180, 20);
		this.ssD0_Invalid.setLocation(labelWidth, curTop);
		add(this.ssD0_Invalid);
		curTop += 25;

		JLabel ssD1_InvalidLabel = new JLabel("Access Denied Msg Line 2 (Online): ");
		ssD1_InvalidLabel.setSize(labelWidth, 20);
		ssD1_InvalidLabel.setLocation(5, curTop);
		add(ssD1_InvalidLabel);

		this.ssD1_Invalid = new JTextField();
		this.ssD1_Invalid.setSize(180, 20);
		this.ssD1_Invalid.setLocation(labelWidth, curTop);
		add(this.ssD1_Invalid);
		curTop += 25;

		JLabel ssBadgeOffsetLabel = new JLabel("Badge Skip First: ");
		ssBadgeOffsetLabel.setSize(labelWidth, 20);
		ssBadgeOffsetLabel.setLocation(5, curTop);
		add(ssBadgeOffsetLabel);

		this.ssBadgeFrom = new JComboBox();
		// Adding "0" to "19" in order keeps the index equal to the number shown.
		for (int i = 0; i < 20; i++) {
			this.ssBadgeFrom.addItem(i + "");
		}
		this.ssBadgeFrom.setSize(50, 20);
		this.ssBadgeFrom.setLocation(labelWidth, curTop);
		add(this.ssBadgeFrom);
		curTop += 25;

		JLabel ssBadgeLengthLabel = new JLabel("Badge Length: ");
		ssBadgeLengthLabel.setSize(labelWidth, 20);
		ssBadgeLengthLabel.setLocation(5, curTop);
		add(ssBadgeLengthLabel);

		// This is the last row: 21 rows put it at y = 5 + 20 × 25 = 505, ending at 525, inside the
		// 530 preferred height.
		this.ssBadgeLength = new JComboBox();
		this.ssBadgeLength.addItem("End");
		for (int i = 1; i < 20; i++) {
			this.ssBadgeLength.addItem(i + "");
		}
		this.ssBadgeLength.setSize(50, 20);
		this.ssBadgeLength.setLocation(labelWidth, curTop);
		add(this.ssBadgeLength);
	}
}
