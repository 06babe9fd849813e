/*
 * Swing settings panel for one smart clock device that loads its options from a key/value device
 * record, lets the user edit them, and writes them back. init stores the device record and the
 * HandPunchMW, builds every widget through createMainPanel, then fills the widgets either from
 * stored keys or from fixed defaults for a new device. doSave checks every field, marks bad ones
 * yellow (often resetting them to a default) and writes all keys only when every check passes;
 * otherwise it beeps and returns false. isSerial decides whether the connection rows are IP/port
 * or COM port/baud, and layout, loading, checking and saving each consult it.
 */
package zeyt.mw.terms.smartclock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.PayCatComboItem;
import zeyt.mw.PayCategories;
import zeyt.mw.PayCategory;

public class GUI_SmartClock_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -7948785223696680601L;

	/**
	 * True when the panel edits a device being added; init then applies defaults instead of
	 * reading stored keys.
	 */
	protected boolean bNew = false;
	/**
	 * Key/value store read in init and written in doSave; it is touched only after every field has
	 * passed validation.
	 */
	protected MWDeviceInfo devInfo;
	/**
	 * Source of pay categories, needed both while building the money combo and when reselecting
	 * the stored category.
	 */
	protected HandPunchMW hpMW;

	protected JTextField txtIP;
	protected JTextField txtCheckInt;
	protected JTextField txtUpdateTimes;
	protected JTextField txtPort;

	protected JCheckBox chkTimeAMPM;
	protected JTextField txtMoneyPrompt;
	protected JCheckBox chkCollectMoney;
	protected JComboBox cmbMoneyPC;
	protected JComboBox cmbCollectCostCode1Type;
	protected JComboBox cmbCollectCostCode2Type;
	protected JComboBox cmbCollectCostCode3Type;
	protected JTextField txtCollectCostCode1Msg;
	protected JTextField txtCollectCostCode2Msg;
	protected JTextField txtCollectCostCode3Msg;
	protected JCheckBox chkValidateEmps;
	protected JCheckBox chkCollectCostCode1Validate;
	protected JCheckBox chkCollectCostCode2Validate;
	protected JCheckBox chkCollectCostCode3Validate;


	/**
	 * Serial connection fields; createMainPanel always creates them but adds them to the panel
	 * only in serial mode, so init can set rsiBaud even for network devices.
	 */
	protected JTextField rsiComPort;
	protected JTextField rsiBaud;

	/**
	 * Base behaviour is network mode. A subclass overriding this must return the same value on
	 * every call, since layout, loading, validation and saving each ask separately and must agree
	 * on which fields exist on screen.
	 */
	protected boolean isSerial() {
		return false;
	}

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		this.devInfo = _devInfo;
		// hpMW must be set before createMainPanel, which asks it for pay categories.
		this.hpMW = _hpMW;
		bNew = bAddNew;

		// With a null layout every child is placed by explicit setSize and setLocation calls in
		// createMainPanel.
		this.setLayout(null);
		this.setPreferredSize(new Dimension(320, 600));

		createMainPanel();

		if (!bNew) {
			txtCheckInt.setText(devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", ""));
			txtUpdateTimes.setText(devInfo.getValue("SMART_CLOCK_UPDATE_TIMES", ""));
			chkTimeAMPM.setSelected(devInfo.getValue("SMART_CLOCK_TIME_AM_PM", false));
			txtMoneyPrompt.setText(devInfo.getValue("SMART_CLOCK_COLLECT_MONEY_PROMPT", ""));
			chkCollectMoney.setSelected(devInfo.getValue("SMART_CLOCK_COLLECT_MONEY", false));
			// Wraps the looked-up category in a new item; JComboBox selects it only if it equals
			// an existing item, and otherwise leaves the selection unchanged, which is the leading
			// empty item.
			cmbMoneyPC.setSelectedItem(new PayCatComboItem(hpMW.getPayCategories().getPayCategory(
					devInfo.getValue("SMART_CLOCK_COLLECT_MONEY_PAY_CATEGORY", ""))));
            // The stored value is a combo index: 0 is "- Not Enabled -" and 1 to 5 are the cost
            // center trees. JComboBox rejects an index outside 0..5 with an exception.
            cmbCollectCostCode1Type.setSelectedIndex(devInfo.getValue("SMART_CLOCK_CC1_TYPE", 0));
            cmbCollectCostCode2Type.setSelectedIndex(devInfo.getValue("SMART_CLOCK_CC2_TYPE", 0));
            cmbCollectCostCode3Type.setSelectedIndex(devInfo.getValue("SMART_CLOCK_CC3_TYPE", 0));
            txtCollectCostCode1Msg.setText(devInfo.getValue("SMART_CLOCK_CC1_PROMPT", "COST CENTER 1"));
            txtCollectCostCode2Msg.setText(devInfo.getValue("SMART_CLOCK_CC2_PROMPT", "COST CENTER 2"));
            txtCollectCostCode3Msg.setText(devInfo.getValue("SMART_CLOCK_CC3_PROMPT", "COST CENTER 3"));
            chkCollectCostCode1Validate.setSelected(devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false));
            chkCollectCostCode2Validate.setSelected(devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false));
            chkCollectCostCode3Validate.setSelected(devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false));
            // Employee validation defaults to on when the key is absent, unlike the cost code
            // validate flags.
            chkValidateEmps.setSelected(devInfo.getValue("SMART_CLOCK_VALIDATE_EMPS", true));

			// Only the keys for the active connection type are loaded; the other pair of fields
			// stays empty.
			if (isSerial()) {
				rsiComPort.setText(devInfo.getValue("COM", ""));
				rsiBaud.setText(devInfo.getValue("BAUD", "9600"));
			} else {
				txtIP.setText(devInfo.getValue("SMART_CLOCK_IP", ""));
				txtPort.setText(devInfo.getValue("SMART_CLOCK_PORT", "10001"));
			}
		} else {
			// Defaults for a new device: port 10001, 30 second check interval, AM/PM on, and
			// generic prompts.
			txtPort.setText("10001");
			chkTimeAMPM.setSelected(true);
			txtCheckInt.setText("30");
			txtMoneyPrompt.setText("Enter Tips");
            txtCollectCostCode1Msg.setText("COST CENTER 1");
            txtCollectCostCode2Msg.setText("COST CENTER 2");
            txtCollectCostCode3Msg.setText("COST CENTER 3");
            chkValidateEmps.setSelected(true);
			rsiBaud.setText("9600");			
		}
	}

	@Override
	public boolean doSave() {
		boolean bOK = true;

		// These locals serve only validation; the values saved later are re-read from the widgets.
		int iBaud = 9600;
		String comPort = "";
		int portValue = -1;

		if (isSerial()) {
			// An unparsable baud parses to -1 and is rejected, and the field is reset to 9600 so
			// the next try has a usable value.
			iBaud = MWUtils.parseInt(rsiBaud.getText(), -1);
			comPort = rsiComPort.getText();
			if (iBaud < 0) {
				bOK = false;
				rsiBaud.setBackground(Color.YELLOW);
				rsiBaud.setText("9600");
			} else {
				rsiBaud.setBackground(Color.WHITE);
			}

			// A COM port of only spaces counts as empty.
			if (comPort == null || comPort.trim().length() == 0) {
				bOK = false;
				rsiComPort.setBackground(Color.YELLOW);
				rsiComPort.setText("");
			} else {
				rsiComPort.setBackground(Color.WHITE);
			}
		} else {
			// Accepts ports 26 through 65000. For example, "25" fails and "10001" passes. Text
			// that does not parse becomes 0 and fails, and the field is then replaced with 3734.
			portValue = MWUtils.parseInt(txtPort.getText(), 0);
			if (portValue <= 25 || portValue > 65000) {
				bOK = false;
				txtPort.setBackground(Color.YELLOW);
				txtPort.setText("3734");
			} else {
				txtPort.setBackground(Color.WHITE);
			}

			// IP.parseIP returning null is treated as invalid; unlike the port, the bad text is
			// left in place for the user to correct.
			if (IP.parseIP(txtIP.getText()) == null) {
				bOK = false;
				txtIP.setBackground(Color.YELLOW);
			} else {
				txtIP.setBackground(Color.WHITE);
			}
		}

		// A blank prompt fails and is refilled with "Enter Tips".
		if (MWUtils.isBlank(txtMoneyPrompt.getText())) {
			bOK = false;
			txtMoneyPrompt.setBackground(Color.YELLOW);
			txtMoneyPrompt.setText("Enter Tips");
		} else {
			// A longer prompt is cut to 16 characters and written back even if other checks fail.
			// For example, "Enter Your Tips Here" becomes "Enter Your Tips ".
			String moneyPrompt = txtMoneyPrompt.getText();
			if( txtMoneyPrompt.getText().length()> 16 )
				   moneyPrompt = moneyPrompt.substring(0, 16);
			   	txtMoneyPrompt.setText(moneyPrompt);
			txtMoneyPrompt.setBackground(Color.WHITE);
		}

		// The interval must be a positive integer; unparsable text parses to -1. On failure the
		// field is reset to 5.
		int checkIntValue = MWUtils.parseInt(txtCheckInt.getText(), -1);
		if (checkIntValue <= 0) {
			bOK = false;
			txtCheckInt.setBackground(Color.YELLOW);
			txtCheckInt.setText("5");
		} else {
			txtCheckInt.setBackground(Color.WHITE);
		}
		// When the update times list yields no entries it is accepted without checks. The
		// on-screen note says blank means updates through the day.
		String[] dialAtTimes = MWUtils.splitString(txtUpdateTimes.getText(), ",| ");
		if (dialAtTimes.length != 0) {
			boolean bDTOK = true;
			for (int i = 0; i < dialAtTimes.length; i++) {
				// Each entry must split into exactly two parts on ':'.
				String[] s = MWUtils.splitString(dialAtTimes[i], ":");
				if (s.length != 2) {
					bOK = false;
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					// Checking stops at the first bad entry, since one yellow mark covers the
					// whole field.
					break;
				}
				int h = MWUtils.parseInt(s[0], -1);
				int m = MWUtils.parseInt(s[1], -1);
				// Hours 0 to 24 and minutes 0 to 59 are allowed, so 24:00 and 6:30 pass while
				// 25:00 and 6:60 fail.
				if ((h < 0) || (m < 0) || (h > 24) || (m > 59)) {
					bOK = false;
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
			}
			if (bDTOK)
				txtUpdateTimes.setBackground(Color.WHITE);
		}

		// Writing happens only after all checks pass, so a failed save leaves devInfo exactly as
		// it was.
		if (bOK) {

			if (isSerial()) {
				// Only the active connection type's keys are written; the other type's stored keys
				// are not touched.
				devInfo.setValue("COM", rsiComPort.getText());
				devInfo.setValue("BAUD", rsiBaud.getText());
			} else {
				devInfo.setValue("SMART_CLOCK_IP", txtIP.getText());
				devInfo.setValue("SMART_CLOCK_PORT", txtPort.getText());
			}
			devInfo.setValue("SMART_CLOCK_CHECK_INTERVAL", txtCheckInt.getText());
			devInfo.setValue("SMART_CLOCK_UPDATE_TIMES", txtUpdateTimes.getText());
            // Boolean options are stored as the strings "1" and "0".
            devInfo.setValue("SMART_CLOCK_VALIDATE_EMPS", chkValidateEmps.isSelected() ? "1" : "0");
			devInfo.setValue("SMART_CLOCK_TIME_AM_PM", chkTimeAMPM.isSelected() ? "1" : "0");
			devInfo.setValue("SMART_CLOCK_COLLECT_MONEY_PROMPT", txtMoneyPrompt.getText());
			devInfo.setValue("SMART_CLOCK_COLLECT_MONEY", chkCollectMoney.isSelected() ? "1" : "0");
			// The leading empty combo item has no category, so "no category" is saved as an empty
			// id.
			String moneyPayCatId = "";
			PayCatComboItem monayPayCategory = (PayCatComboItem)cmbMoneyPC.getSelectedItem();
			if (monayPayCategory != null && monayPayCategory.getPayCategory() != null)
				moneyPayCatId = monayPayCategory.getPayCategory().getId() + "";
			devInfo.setValue("SMART_CLOCK_COLLECT_MONEY_PAY_CATEGORY", moneyPayCatId);
            // The combo's selected index is stored as an int, matching the index init restores.
            devInfo.setValue("SMART_CLOCK_CC1_TYPE", cmbCollectCostCode1Type.getSelectedIndex() );
            devInfo.setValue("SMART_CLOCK_CC2_TYPE", cmbCollectCostCode2Type.getSelectedIndex() );
            devInfo.setValue("SMART_CLOCK_CC3_TYPE", cmbCollectCostCode3Type.getSelectedIndex() );
            devInfo.setValue("SMART_CLOCK_CC1_PROMPT", txtCollectCostCode1Msg.getText() );
            devInfo.setValue("SMART_CLOCK_CC2_PROMPT", txtCollectCostCode2Msg.getText() );
            devInfo.setValue("SMART_CLOCK_CC3_PROMPT", txtCollectCostCode3Msg.getText() );
            // The cost code validate flags are written as ints 1 or 0 rather than strings.
            devInfo.setValue("SMART_CLOCK_CC1_DO_VALIDATE", chkCollectCostCode1Validate.isSelected() ? 1 : 0 );
            devInfo.setValue("SMART_CLOCK_CC2_DO_VALIDATE", chkCollectCostCode2Validate.isSelected() ? 1 : 0 );
            devInfo.setValue("SMART_CLOCK_CC3_DO_VALIDATE", chkCollectCostCode3Validate.isSelected() ? 1 : 0 );

		} else {
			// An audible beep is the only signal besides the yellow fields; the caller learns of
			// failure through the false return.
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}

	/**
	 * Builds the panel top-down. curTop advances 25 pixels per row, labels sit at x=5 and inputs
	 * at x=185. The connection fields are created before the mode check so that init and doSave
	 * can always reference them.
	 */
	protected void createMainPanel() {

		int labelWidth = 185;
		int curTop = 5;

		rsiComPort = new JTextField();
		rsiComPort.setSize(50, 20);
		rsiBaud = new JTextField();
		rsiBaud.setSize(40, 20);
		txtIP = new JTextField();
		txtIP.setSize(100, 20);
		txtPort = new JTextField();
		txtPort.setSize(50, 20);

		if (isSerial()) {
			JLabel comPortLabel = new JLabel("Com Port: ");
			comPortLabel.setSize(labelWidth, 20);
			comPortLabel.setLocation(5, curTop);
			this.add(comPortLabel);
			rsiComPort.setLocation(labelWidth, curTop);
			this.add(rsiComPort);
			curTop += 25;

			JLabel rsiBaudLabel = new JLabel("Baud: ");
			rsiBaudLabel.setSize(labelWidth, 20);
			rsiBaudLabel.setLocation(5, curTop);
			this.add(rsiBaudLabel);
			rsiBaud.setLocation(labelWidth, curTop);
			this.add(rsiBaud);
			curTop += 25;

		} else {
			JLabel lblIP = new JLabel("IP: ");
			lblIP.setSize(labelWidth, 20);
			lblIP.setLocation(5, curTop);
			this.add(lblIP);
			txtIP.setLocation(labelWidth, curTop);
			this.add(txtIP);
			curTop += 25;

			JLabel lblPort = new JLabel("Port: ");
			lblPort.setSize(labelWidth, 20);
			lblPort.setLocation(5, curTop);
			this.add(lblPort);
			txtPort.setLocation(labelWidth, curTop);
			this.add(txtPort);
			curTop += 25;
		}

		JLabel lblCheckInt = new JLabel("Check Interval (Sec): ");
		lblCheckInt.setSize(labelWidth, 20);
		lblCheckInt.setLocation(5, curTop);
		this.add(lblCheckInt);
		txtCheckInt = new JTextField();
		txtCheckInt.setSize(40, 20);
		txtCheckInt.setLocation(labelWidth, curTop);
		this.add(txtCheckInt);
		curTop += 25;

		JLabel lblUpdateTimes = new JLabel("Update Times (hh:mm, hh:mm): ");
		lblUpdateTimes.setSize(labelWidth, 20);
		lblUpdateTimes.setLocation(5, curTop);
		this.add(lblUpdateTimes);
		txtUpdateTimes = new JTextField();
		txtUpdateTimes.setSize(180, 20);
		txtUpdateTimes.setLocation(labelWidth, curTop);
		this.add(txtUpdateTimes);
		curTop += 25;
		// The note spans 400 pixels and is indented under the update times row instead of using
		// the label column.
		JLabel lblUpdateTimesNote = new JLabel("Note: If above field is left blank system will update through out the day"); 
		lblUpdateTimesNote.setSize(400, 20);
		lblUpdateTimesNote.setLocation(20, curTop);
		this.add(lblUpdateTimesNote);
		curTop += 25;

        JLabel lblValidateEmps = new JLabel("Validate Employees: ");
        lblValidateEmps.setSize(labelWidth, 20);
        lblValidateEmps.setLocation(5, curTop);
        this.add(lblValidateEmps);
        chkValidateEmps = new JCheckBox();
        chkValidateEmps.setSize(40, 20);
        chkValidateEmps.setLocation(labelWidth, curTop);
        this.add(chkValidateEmps);
        curTop += 25;

		JLabel lblTimeAMPM = new JLabel("Time AM/PM: ");
		lblTimeAMPM.setSize(labelWidth, 20);
		lblTimeAMPM.setLocation(5, curTop);
		this.add(lblTimeAMPM);
		chkTimeAMPM = new JCheckBox();
		chkTimeAMPM.setSize(40, 20);
		chkTimeAMPM.setLocation(labelWidth, curTop);
		this.add(chkTimeAMPM);
		curTop += 25;

		// The nested panel has its own null layout, so curF4Top is relative to it; starting at 25
		// keeps rows clear of the titled border.
		int curF4Top = 25;
		JPanel f4Panel = new JPanel(null);
		f4Panel.setLocation(10, curTop);
		f4Panel.setSize(410, 280);
		f4Panel.setBorder(new TitledBorder("Function #4"));
		this.add(f4Panel);
		JLabel lblJobCosting1 = new JLabel("Job Costing Level 1: ");
		lblJobCosting1.setSize(labelWidth, 20);
		lblJobCosting1.setLocation(10, curF4Top);
		f4Panel.add(lblJobCosting1);
		cmbCollectCostCode1Type = new JComboBox();
		cmbCollectCostCode1Type.addItem("- Not Enabled -");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode1Type.setSize(160, 20);
		cmbCollectCostCode1Type.setLocation(labelWidth, curF4Top);
		f4Panel.add(cmbCollectCostCode1Type);
		curF4Top += 25;
		JLabel lblCollectCostCode1 = new JLabel("Prompt: ");
		lblCollectCostCode1.setSize(labelWidth, 20);
		lblCollectCostCode1.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode1);
		txtCollectCostCode1Msg = new JTextField();
		txtCollectCostCode1Msg.setSize(160, 20);
		txtCollectCostCode1Msg.setLocation(labelWidth, curF4Top);
		f4Panel.add(txtCollectCostCode1Msg);
		curF4Top += 25;
		JLabel lblCollectCostCode1Validate = new JLabel("Validate: ");
		lblCollectCostCode1Validate.setSize(labelWidth, 20);
		lblCollectCostCode1Validate.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode1Validate);
		chkCollectCostCode1Validate = new JCheckBox();
		chkCollectCostCode1Validate.setSize(160, 20);
		chkCollectCostCode1Validate.setLocation(labelWidth, curF4Top);
		f4Panel.add(chkCollectCostCode1Validate);
		// Each job costing group takes three rows. The extra 10 pixels (35 instead of 25) separate
		// one group from the next.
		curF4Top += 35;
		JLabel lblJobCosting2 = new JLabel("Job Costing Level 2: ");
		lblJobCosting2.setSize(labelWidth, 20);
		lblJobCosting2.setLocation(10, curF4Top);
		f4Panel.add(lblJobCosting2);
		cmbCollectCostCode2Type = new JComboBox();
		cmbCollectCostCode2Type.addItem("- Not Enabled -");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode2Type.setSize(160, 20);
		cmbCollectCostCode2Type.setLocation(labelWidth, curF4Top);
		f4Panel.add(cmbCollectCostCode2Type);
		curF4Top += 25;
		JLabel lblCollectCostCode2 = new JLabel("Prompt: ");
		lblCollectCostCode2.setSize(labelWidth, 20);
		lblCollectCostCode2.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode2);
		txtCollectCostCode2Msg = new JTextField();
		txtCollectCostCode2Msg.setSize(160, 20);
		txtCollectCostCode2Msg.setLocation(labelWidth, curF4Top);
		f4Panel.add(txtCollectCostCode2Msg);
		curF4Top += 25;
		JLabel lblCollectCostCode2Validate = new JLabel("Validate: ");
		lblCollectCostCode2Validate.setSize(labelWidth, 20);
		lblCollectCostCode2Validate.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode2Validate);
		chkCollectCostCode2Validate = new JCheckBox();
		chkCollectCostCode2Validate.setSize(160, 20);
		chkCollectCostCode2Validate.setLocation(labelWidth, curF4Top);
		f4Panel.add(chkCollectCostCode2Validate);
		curF4Top += 35;
		JLabel lblJobCosting3 = new JLabel("Job Costing Level 3: ");
		lblJobCosting3.setSize(labelWidth, 20);
		lblJobCosting3.setLocation(10, curF4Top);
		f4Panel.add(lblJobCosting3);
		cmbCollectCostCode3Type = new JComboBox();
		cmbCollectCostCode3Type.addItem("- Not Enabled -");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode3Type.setSize(160, 20);
		cmbCollectCostCode3Type.setLocation(labelWidth, curF4Top);
		f4Panel.add(cmbCollectCostCode3Type);
		curF4Top += 25;
		JLabel lblCollectCostCode3 = new JLabel("Prompt: ");
		lblCollectCostCode3.setSize(labelWidth, 20);
		lblCollectCostCode3.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode3);
		txtCollectCostCode3Msg = new JTextField();
		txtCollectCostCode3Msg.setSize(160, 20);
		txtCollectCostCode3Msg.setLocation(labelWidth, curF4Top);
		f4Panel.add(txtCollectCostCode3Msg);
		curF4Top += 25;
		JLabel lblCollectCostCode3Validate = new JLabel("Validate: ");
		lblCollectCostCode3Validate.setSize(labelWidth, 20);
		lblCollectCostCode3Validate.setLocation(10, curF4Top);
		f4Panel.add(lblCollectCostCode3Validate);
		chkCollectCostCode3Validate = new JCheckBox();
		chkCollectCostCode3Validate.setSize(160, 20);
		chkCollectCostCode3Validate.setLocation(labelWidth, curF4Top);
		f4Panel.add(chkCollectCostCode3Validate);

		// Advances past the 280-pixel Function #4 panel so Function #5 starts below it.
		curTop += 280;

		int curF5Top = 25;
		JPanel f5Panel = new JPanel(null);
		f5Panel.setLocation(10, curTop);
		f5Panel.setSize(410, 120);
		f5Panel.setBorder(new TitledBorder("Function #5"));
		this.add(f5Panel);

		JLabel lblCollectMoney = new JLabel("Collect Money: ");
		lblCollectMoney.setSize(labelWidth, 20);
		lblCollectMoney.setLocation(10, curF5Top);
		f5Panel.add(lblCollectMoney);
		chkCollectMoney = new JCheckBox();
		chkCollectMoney.setSize(40, 20);
		chkCollectMoney.setLocation(labelWidth, curF5Top);
		f5Panel.add(chkCollectMoney);
		curF5Top += 25;

		JLabel lblCollectMoneyPrompt = new JLabel("Money Prompt: ");
		lblCollectMoneyPrompt.setSize(labelWidth, 20);
		lblCollectMoneyPrompt.setLocation(10, curF5Top);
		f5Panel.add(lblCollectMoneyPrompt);
		txtMoneyPrompt = new JTextField();
		txtMoneyPrompt.setSize(160, 20);
		// Setting 16 columns matches the 16-character limit doSave applies to the prompt.
		txtMoneyPrompt.setColumns(16);
		txtMoneyPrompt.setLocation(labelWidth, curF5Top);
		f5Panel.add(txtMoneyPrompt);
		curF5Top += 25;

		JLabel lblMoneyPC = new JLabel("Money Store As: ");
		lblMoneyPC.setSize(labelWidth, 20);
		lblMoneyPC.setLocation(10, curF5Top);
		f5Panel.add(lblMoneyPC);
		cmbMoneyPC = new JComboBox();
		// A first item without a category lets the user choose none; it is selected until init
		// picks a stored category.
		cmbMoneyPC.addItem(new PayCatComboItem(null));
		PayCategories pcs = hpMW.getPayCategories();
		List<PayCategory> l = pcs.getPayCategories();
		for (int i = 0; i < l.size(); i++) {
			PayCategory pc = l.get(i);
			// Only categories flagged as extra pay categories are offered for storing money.
			if (pc.isExtraPayCategory())
				cmbMoneyPC.addItem(new PayCatComboItem(pc));
		}
		cmbMoneyPC.setSize(160, 20);
		cmbMoneyPC.setLocation(labelWidth, curF5Top);
		f5Panel.add(cmbMoneyPC);
		curTop += 100;
	}

}
