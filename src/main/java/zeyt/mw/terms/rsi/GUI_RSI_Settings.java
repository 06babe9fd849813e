/*
 * Shows and edits the settings of one RSI device as a Swing form, backed by the key/value store in
 * MWDeviceInfo. init stores the device and HandPunchMW references, then builds every widget at
 * fixed pixel positions through createMainPanel. For an existing device it loads each widget from
 * devInfo; for a new device it sets a small set of defaults. doSave checks the reader id, IP and
 * check interval, marks failing fields yellow and beeps, and writes all values back to devInfo
 * only when all three checks pass, normalising a few values on the way. The widget fields are the
 * state shared by all three steps, so createMainPanel must run before either loading or saving.
 */
package zeyt.mw.terms.rsi;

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

import zeyt.mw.CompanyException;
import zeyt.mw.CompanyExceptionComboItem;
import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.PayCatComboItem;
import zeyt.mw.PayCategories;
import zeyt.mw.PayCategory;

/**
 * Settings panel driven through MWDeviceSettings: init is called first, and doSave is called later
 * to validate the form and store it into the same devInfo.
 */
public class GUI_RSI_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -6095151002677566566L;

	/**
	 * True when init was called for a device being added; it selects the defaults branch instead
	 * of reading values from devInfo.
	 */
	protected boolean bNew = false;
	/**
	 * Key/value store read by init and written by doSave; doSave writes nothing to it when
	 * validation fails.
	 */
	protected MWDeviceInfo devInfo;
	/**
	 * Supplies the pay category and company exception lists that fill the combo boxes in
	 * createMainPanel and the lookups in init.
	 */
	protected HandPunchMW hpMW;
	
	/**
	 * On save the reader id must parse to an integer of 0 or more, and the IP text must be
	 * accepted by IP.parseIP.
	 */
	protected JTextField rsiReaderId, rsiIP;
	/**
	 * The check interval must parse to a value above 0; the disconnect delay is never rejected and
	 * is stored as 0 when it is negative or unparseable.
	 */
	protected JTextField rsiCheckInt, rsiDelayOnDisconnectMS;
	protected JCheckBox rsiUseBadgeId;
	/**
	 * Index 0 means not enabled and indexes 1 to 5 mean trees #1 to #5; the index is stored as
	 * RSI_CC_TYPE and RSI_CC_ENABLED is derived from it being above 0.
	 */
	protected JComboBox rsiCollectCostCodeType;
	protected JCheckBox chkScheduled;

	protected JCheckBox chkAmPm;
	/**
	 * Idle message sent as RSI_READY_STRING; doSave limits it to 16 characters and replaces blank
	 * text with "ENTER ID".
	 */
	protected JTextField txtReadyString;
	/**
	 * Parsed and clamped by doSave to the range 20 to 200 before it is stored.
	 */
	protected JTextField txtGlobalReject;
	protected JCheckBox chkAccountMode;
	protected JCheckBox chkKeepConnectionOpen;
	
	protected JTextField txtMoneyPrompt;
	protected JCheckBox chkCollectMoney;
	/**
	 * Holds PayCatComboItem entries; the first wraps null and stands for no pay category, which is
	 * stored as an empty id.
	 */
	protected JComboBox cmbMoneyPC;

	/**
	 * Same six entries as rsiCollectCostCodeType, stored by selected index as RSI_CC1_TYPE to
	 * RSI_CC3_TYPE.
	 */
	protected JComboBox cmbCollectCostCode1Type, cmbCollectCostCode2Type, cmbCollectCostCode3Type;
	protected JTextField txtCollectCostCode1Msg, txtCollectCostCode2Msg, txtCollectCostCode3Msg;

	/**
	 * The first entry of each exception combo is the plain String "- Not Enabled -"; every later
	 * entry is a CompanyExceptionComboItem, which is what getCompanyException checks for.
	 */
	protected JComboBox cmbF1_Exception1Type, cmbF1_Exception2Type, cmbF1_Exception3Type;
	protected JTextField txtF1_CollectException1Msg, txtF1_CollectException2Msg, txtF1_CollectException3Msg;

	protected JComboBox cmbF2_Exception1Type, cmbF2_Exception2Type, cmbF2_Exception3Type;
	protected JTextField txtF2_CollectException1Msg, txtF2_CollectException2Msg, txtF2_CollectException3Msg;

	/**
	 * Entries are the strings "", "F1" and "F2"; the chosen string itself is stored as
	 * FORCE_F_ON_PUNCH.
	 */
	protected JComboBox cmbForceFunctionOnPunch;

	/**
	 * Both template options are checked for new devices and default to checked when an existing
	 * device has no stored value.
	 */
	protected JCheckBox rsiSynchronizeHandTemplates;
	protected JCheckBox rsiBackupHandTemplates;

	/**
	 * Sets up the panel for one device: stores the references, builds the widgets, and then loads
	 * stored values or applies new-device defaults.
	 */
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;
		// hpMW has to be assigned before createMainPanel runs, because building the pay category
		// and exception combos reads their lists from it.
		hpMW = _hpMW;

		// With a null layout every child is placed by its own setSize and setLocation calls in
		// createMainPanel.
		setLayout(null);
		createMainPanel();
		// 1180 equals the final curTop that createMainPanel reaches, and 420 equals the right edge
		// of its 410-wide panels placed at x 10. An enclosing scroll pane needs this size to
		// scroll the full form.
		setPreferredSize(new Dimension(420, 1180));
		
		if (bNew == false) {
			// Each getValue call pairs a devInfo key with a fallback value of the type the widget
			// takes, whether boolean, int or String.
			boolean bEnableCC = devInfo.getValue("RSI_CC_ENABLED", false);
			
			// RSI_CC_TYPE is read only when RSI_CC_ENABLED is set, so a disabled device always
			// shows "- Not Enabled -". For example, enabled with type 3 selects "Cost Center Tree
			// #3".
			if (bEnableCC)
				rsiCollectCostCodeType.setSelectedIndex(devInfo.getValue("RSI_CC_TYPE", 1));
			else
				rsiCollectCostCodeType.setSelectedIndex(0);
			
			rsiReaderId.setText(devInfo.getValue("RSI_READER_ID", ""));
			rsiIP.setText(devInfo.getValue("RSI_IP", ""));
			rsiCheckInt.setText(devInfo.getValue("RSI_CHECK_INTERVAL", ""));
			rsiDelayOnDisconnectMS.setText(devInfo.getValue("RSI_DELAY_ON_DISCONNECT_MS", ""));
			rsiUseBadgeId.setSelected(devInfo.getValue("RSI_USE_BADGE", false));
			chkScheduled.setSelected(devInfo.getValue("CHECK_SCHEDULE", false));
			
			// Money prompt, idle message and cost-code prompts get readable fallback text here, so
			// an existing device with no stored prompt shows these strings instead of empty
			// fields.
			txtMoneyPrompt.setText(devInfo.getValue("RSI_COLLECT_MONEY_PROMPT", "ENTER AMOUNT"));
			chkCollectMoney.setSelected(devInfo.getValue("RSI_COLLECT_MONEY", false));
			// JComboBox.setSelectedItem selects only an entry in the list that equals the new
			// wrapper; if none matches, the selection stays on the first, null entry. Ids of pay
			// categories that are not extra are never in the list, so they cannot be selected.
			cmbMoneyPC.setSelectedItem(new PayCatComboItem(hpMW.getPayCategories().getPayCategory(devInfo.getValue("RSI_COLLECT_MONEY_PAY_CATEGORY", ""))));
			
			// Stored indexes must lie between 0 and 5, because JComboBox.setSelectedIndex throws
			// IllegalArgumentException for an index outside the six entries.
			cmbCollectCostCode1Type.setSelectedIndex(devInfo.getValue("RSI_CC1_TYPE", 0));
			cmbCollectCostCode2Type.setSelectedIndex(devInfo.getValue("RSI_CC2_TYPE", 0));
			cmbCollectCostCode3Type.setSelectedIndex(devInfo.getValue("RSI_CC3_TYPE", 0));

			chkAccountMode.setSelected(devInfo.getValue("RSI_ACCOUNTING_MODE", false));
			chkKeepConnectionOpen.setSelected(devInfo.getValue("RSI_KEEP_CONNECTION_OPEN", false));
			txtReadyString.setText(devInfo.getValue("RSI_READY_STRING", "ENTER ID"));
			// The global reject fallback "100" is the same value doSave uses when the text cannot
			// be parsed.
			txtGlobalReject.setText(devInfo.getValue("RSI_GLOBAL_REJECT", "100"));
			chkAmPm.setSelected(devInfo.getValue("RSI_DISP_AM_PM", false));

			txtCollectCostCode1Msg.setText(devInfo.getValue("RSI_CC1_PROMPT", "COST CENTER 1"));
			txtCollectCostCode2Msg.setText(devInfo.getValue("RSI_CC2_PROMPT", "COST CENTER 2"));
			txtCollectCostCode3Msg.setText(devInfo.getValue("RSI_CC3_PROMPT", "COST CENTER 3"));
			
			txtF1_CollectException1Msg.setText(devInfo.getValue("RSI_F1_CE1_PROMPT", "EXCEPTION 1"));
			txtF1_CollectException2Msg.setText(devInfo.getValue("RSI_F1_CE2_PROMPT", "EXCEPTION 2"));
			txtF1_CollectException3Msg.setText(devInfo.getValue("RSI_F1_CE3_PROMPT", "EXCEPTION 3"));

			txtF2_CollectException1Msg.setText(devInfo.getValue("RSI_F2_CE1_PROMPT", "EXCEPTION 1"));
			txtF2_CollectException2Msg.setText(devInfo.getValue("RSI_F2_CE2_PROMPT", "EXCEPTION 2"));
			txtF2_CollectException3Msg.setText(devInfo.getValue("RSI_F2_CE3_PROMPT", "EXCEPTION 3"));

			// Each stored exception id is looked up and wrapped, then matched against the wrappers
			// added by populateCompanyExceptions. When no entry matches, for example with an empty
			// id, "- Not Enabled -" stays selected.
			cmbF1_Exception1Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F1_CE1_ID", ""))));
			cmbF1_Exception2Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F1_CE2_ID", ""))));
			cmbF1_Exception3Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F1_CE3_ID", ""))));
			cmbF2_Exception1Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F2_CE1_ID", ""))));
			cmbF2_Exception2Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F2_CE2_ID", ""))));
			cmbF2_Exception3Type.setSelectedItem(new CompanyExceptionComboItem(hpMW.getCompanyExceptions().getCompanyException(devInfo.getValue("RSI_F2_CE3_ID", ""))));
			
			rsiSynchronizeHandTemplates.setSelected(devInfo.getValue("RSI_SYNC_HAND_TEMPLATES", true));
			rsiBackupHandTemplates.setSelected(devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES", true));
			
			// The stored string is matched against "", "F1" and "F2"; any other value leaves the
			// first, empty entry selected.
			cmbForceFunctionOnPunch.setSelectedItem(devInfo.getValue("FORCE_F_ON_PUNCH", ""));
		}
		else {
			// Only these widgets get defaults for a new device; the IP is left empty, so doSave
			// rejects the form until an address is entered.
			rsiSynchronizeHandTemplates.setSelected(true);
			rsiBackupHandTemplates.setSelected(true);
			
			rsiReaderId.setText("0");
			rsiCheckInt.setText("30");
			
			chkAccountMode.setSelected(false);
			chkKeepConnectionOpen.setSelected(false);
			txtReadyString.setText("ENTER ID");
			txtGlobalReject.setText("100");			
		}
	}

	/**
	 * Validates the three required fields, then either writes every widget value into devInfo and
	 * returns true, or beeps and returns false with nothing written.
	 */
	@Override
	public boolean doSave() {
		boolean bOK = true;
		
		// The -1 fallback makes unparseable text fail the same way as a negative number. For
		// example, "abc" gives -1, so the field turns yellow and is reset to "0".
		int rsiReaderIdValue = MWUtils.parseInt(rsiReaderId.getText(), -1);
		if (rsiReaderIdValue < 0) {
			bOK = false;
			rsiReaderId.setBackground(Color.YELLOW);
			rsiReaderId.setText("0");
		}
		else
			rsiReaderId.setBackground(Color.WHITE);

		// A null result from IP.parseIP is taken as a rejected address; the text is left as typed
		// so the user can correct it.
		if (IP.parseIP(rsiIP.getText()) == null) {
			bOK = false;
			rsiIP.setBackground(Color.YELLOW);
		}
		else
			rsiIP.setBackground(Color.WHITE);

		// Zero fails as well as a negative or unparseable value. The field is reset to "5" so that
		// a second save can pass if the other fields are valid.
		int rsiCheckIntValue = MWUtils.parseInt(rsiCheckInt.getText(), -1);
		if (rsiCheckIntValue <= 0) {
			bOK = false;
			rsiCheckInt.setBackground(Color.YELLOW);
			rsiCheckInt.setText("5");
		}
		else
			rsiCheckInt.setBackground(Color.WHITE);

		// The delay never blocks a save. For example, "-50" and "x" are both stored as 0, and
		// "250" is stored as 250.
		int vDelayOnDisconnectMS = MWUtils.parseInt(rsiDelayOnDisconnectMS.getText(), 0);
		if (vDelayOnDisconnectMS <= 0)
			vDelayOnDisconnectMS = 0;

		// All or nothing: the rest of devInfo is written only when the reader id, IP and check
		// interval all passed in this call.
		if (bOK) {
			devInfo.setValue("RSI_READER_ID", rsiReaderId.getText());
			devInfo.setValue("RSI_IP", rsiIP.getText());
			devInfo.setValue("RSI_CHECK_INTERVAL", rsiCheckInt.getText());
			devInfo.setValue("RSI_USE_BADGE", rsiUseBadgeId.isSelected() ? "1" : "0");
			// The enabled flag and the type are both derived from one index, which keeps them
			// consistent for init. Index 0 stores enabled "0" and type 0.
			devInfo.setValue("RSI_CC_ENABLED", rsiCollectCostCodeType.getSelectedIndex() > 0 ? "1" : "0");
			devInfo.setValue("RSI_CC_TYPE", rsiCollectCostCodeType.getSelectedIndex());
			devInfo.setValue("CHECK_SCHEDULE", chkScheduled.isSelected() ? "1" : "0");
			devInfo.setValue("RSI_DELAY_ON_DISCONNECT_MS", vDelayOnDisconnectMS);
			
			// Blank text becomes "ENTER ID". Otherwise the 16-character test uses the trimmed
			// length, but the cut is taken from the untrimmed text. Unlike the money prompt, the
			// result is not written back to the field.
			String readyString = txtReadyString.getText();
			if (MWUtils.isBlank(readyString))
				readyString = "ENTER ID";
			else if (readyString.trim().length() > 16)
				readyString = readyString.substring(0, 16);
		
			// Unparseable text becomes 100, values below 10 become 20, and values above 200 become
			// 200. For example, "5" is stored as 20, "250" as 200, and "150" as 150.
			int globalReject = MWUtils.parseInt(txtGlobalReject.getText(), 100);
			if (globalReject < 10)
				globalReject = 20;
			else if (globalReject > 200)
				globalReject = 200;
			
			devInfo.setValue("RSI_ACCOUNTING_MODE", chkAccountMode.isSelected() ? "1" : "0");
			devInfo.setValue("RSI_KEEP_CONNECTION_OPEN", chkKeepConnectionOpen.isSelected() ? "1" : "0");
			devInfo.setValue("RSI_READY_STRING", readyString);
			devInfo.setValue("RSI_GLOBAL_REJECT", globalReject+"");
			devInfo.setValue("RSI_DISP_AM_PM", chkAmPm.isSelected() ? "1" : "0");
		
			// Same blank and 16-character rule as the idle message, but here the normalised text
			// is also put back in the field, so the user sees exactly what was stored.
			String moneyPrompt = txtMoneyPrompt.getText();
			if (MWUtils.isBlank(moneyPrompt))
				moneyPrompt = "ENTER AMOUNT";
			else if (moneyPrompt.trim().length() > 16)
				moneyPrompt = moneyPrompt.substring(0, 16);

			txtMoneyPrompt.setText(moneyPrompt);
		
			devInfo.setValue("RSI_COLLECT_MONEY_PROMPT", moneyPrompt);
			devInfo.setValue("RSI_COLLECT_MONEY", chkCollectMoney.isSelected() ? "1" : "0");
			
			// Stays empty when the null first entry is selected, or when no entry is selected at
			// all.
			String moneyPayCatId = "";
			PayCatComboItem monayPayCategory = (PayCatComboItem)cmbMoneyPC.getSelectedItem();
			if (monayPayCategory != null && monayPayCategory.getPayCategory() != null)
				moneyPayCatId = monayPayCategory.getPayCategory().getId()+"";
			devInfo.setValue("RSI_COLLECT_MONEY_PAY_CATEGORY", moneyPayCatId);
			
			// Stored as integer indexes, which init passes straight back to setSelectedIndex.
			devInfo.setValue("RSI_CC1_TYPE", cmbCollectCostCode1Type.getSelectedIndex());
			devInfo.setValue("RSI_CC2_TYPE", cmbCollectCostCode2Type.getSelectedIndex());
			devInfo.setValue("RSI_CC3_TYPE", cmbCollectCostCode3Type.getSelectedIndex());

			// Prompts are stored exactly as typed, with no blank check and no length limit, unlike
			// the idle message and the money prompt.
			devInfo.setValue("RSI_CC1_PROMPT", txtCollectCostCode1Msg.getText());
			devInfo.setValue("RSI_CC2_PROMPT", txtCollectCostCode2Msg.getText());
			devInfo.setValue("RSI_CC3_PROMPT", txtCollectCostCode3Msg.getText());
			
			devInfo.setValue("RSI_F1_CE1_PROMPT", txtF1_CollectException1Msg.getText());
			devInfo.setValue("RSI_F1_CE2_PROMPT", txtF1_CollectException2Msg.getText());
			devInfo.setValue("RSI_F1_CE3_PROMPT", txtF1_CollectException3Msg.getText());

			devInfo.setValue("RSI_F2_CE1_PROMPT", txtF2_CollectException1Msg.getText());
			devInfo.setValue("RSI_F2_CE2_PROMPT", txtF2_CollectException2Msg.getText());
			devInfo.setValue("RSI_F2_CE3_PROMPT", txtF2_CollectException3Msg.getText());
			
			// getCompanyException returns "" for the "- Not Enabled -" entry, so init later finds
			// no match and shows not enabled again.
			devInfo.setValue("RSI_F1_CE1_ID", getCompanyException(cmbF1_Exception1Type));
			devInfo.setValue("RSI_F1_CE2_ID", getCompanyException(cmbF1_Exception2Type));
			devInfo.setValue("RSI_F1_CE3_ID", getCompanyException(cmbF1_Exception3Type));

			devInfo.setValue("RSI_F2_CE1_ID", getCompanyException(cmbF2_Exception1Type));
			devInfo.setValue("RSI_F2_CE2_ID", getCompanyException(cmbF2_Exception2Type));
			devInfo.setValue("RSI_F2_CE3_ID", getCompanyException(cmbF2_Exception3Type));
			
			// Stores the string form of the selected entry, which is one of "", "F1" and "F2".
			devInfo.setValue("FORCE_F_ON_PUNCH", cmbForceFunctionOnPunch.getSelectedItem()+"");

			devInfo.setValue("RSI_SYNC_HAND_TEMPLATES", rsiSynchronizeHandTemplates.isSelected() ? "1" : "0");
			devInfo.setValue("RSI_BACKUP_HAND_TEMPLATES", rsiBackupHandTemplates.isSelected() ? "1" : "0");
		}
		else {
			// Audible signal that the save was refused; the yellow backgrounds set above show
			// which fields failed.
			Toolkit.getDefaultToolkit().beep();
		}
		
		return bOK;
	}

	/**
	 * Builds the whole form with absolute coordinates. curTop is the running y position on this
	 * panel, and each titled sub-panel keeps its own local y, starting at 25 so rows sit below the
	 * border title. Rows are usually 25 pixels apart, with 35 pixels between groups.
	 */
	protected void createMainPanel() {
    	// Used both as the width of every label and as the x position of every input, so all
    	// inputs line up in one column.
    	int labelWidth = 190;
    	
		// Tracing curTop: the eight top rows and the note end at 200, the F1 panel starts at 225,
		// the F2 panel at 615, the Functions panel at 910 and the Non Standard panel at 980.
		int curTop = 5;
	
		JLabel rsiReaderIdLabel = new JLabel("Reader Id: ");
		rsiReaderIdLabel.setSize(labelWidth, 20);
		rsiReaderIdLabel.setLocation(5, curTop);
		add(rsiReaderIdLabel);
		
		rsiReaderId = new JTextField();
		rsiReaderId.setSize(30, 20);
		rsiReaderId.setLocation(labelWidth, curTop);
		add(rsiReaderId);
		
		curTop += 25;

		JLabel ipLabel = new JLabel("IP: ");
		ipLabel.setSize(labelWidth, 20);
		ipLabel.setLocation(5, curTop);
		add(ipLabel);
		
		rsiIP = new JTextField();
		rsiIP.setSize(100, 20);
		rsiIP.setLocation(labelWidth, curTop);
		add(rsiIP);
		
		curTop += 25;
		
		JLabel rsiCheckIntLabel = new JLabel("Check Interval (Sec): ");
		rsiCheckIntLabel.setSize(labelWidth, 20);
		rsiCheckIntLabel.setLocation(5, curTop);
		add(rsiCheckIntLabel);
		
		rsiCheckInt = new JTextField();
		rsiCheckInt.setSize(40, 20);
		rsiCheckInt.setLocation(labelWidth, curTop);
		add(rsiCheckInt);
		
		curTop += 25;
	
		JLabel rsiUseBadgeIdLabel = new JLabel("Use Badge Id");
		rsiUseBadgeIdLabel.setSize(labelWidth, 20);
		rsiUseBadgeIdLabel.setLocation(5, curTop);
		add(rsiUseBadgeIdLabel);

		rsiUseBadgeId = new JCheckBox();
		rsiUseBadgeId.setSize(20, 20);
		rsiUseBadgeId.setLocation(labelWidth-4, curTop);
		add(rsiUseBadgeId);
		
		curTop += 25;

		JLabel lblSynchronizeHandTemplates = new JLabel("Synchronize Hand Templates");
		lblSynchronizeHandTemplates.setSize(labelWidth, 20);
		lblSynchronizeHandTemplates.setLocation(5, curTop);
		add(lblSynchronizeHandTemplates);

		rsiSynchronizeHandTemplates = new JCheckBox();
		rsiSynchronizeHandTemplates.setSize(20, 20);
		rsiSynchronizeHandTemplates.setLocation(labelWidth-4, curTop);
		add(rsiSynchronizeHandTemplates);
		
		curTop += 25;

		JLabel lblBackupHandTempaltes = new JLabel("Backup Hand Templates");
		lblBackupHandTempaltes.setSize(labelWidth, 20);
		lblBackupHandTempaltes.setLocation(5, curTop);
		add(lblBackupHandTempaltes);

		rsiBackupHandTemplates = new JCheckBox();
		rsiBackupHandTemplates.setSize(20, 20);
		rsiBackupHandTemplates.setLocation(labelWidth-4, curTop);
		add(rsiBackupHandTemplates);
		
		curTop += 25;
		
		JLabel rsiJobCostingLabel = new JLabel("Job Costing: ");
		rsiJobCostingLabel.setSize(labelWidth, 20);
		rsiJobCostingLabel.setLocation(5, curTop);
		add(rsiJobCostingLabel);
		
		// The order of these entries defines the meaning of the indexes stored as RSI_CC_TYPE, so
		// inserting or reordering entries would change what existing stored values select.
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

		// Only 20 pixels, so the note sits directly under the job costing combo.
		curTop += 20;
		
		JLabel rsiJobCostingNoteLabel = new JLabel("Note: Codes Would NOT Be Validated At A Time Of Collection");
		rsiJobCostingNoteLabel.setSize(400, 20);
		rsiJobCostingNoteLabel.setLocation(20, curTop);
		add(rsiJobCostingNoteLabel);
		
		curTop += 25;
	
		JLabel synelChckSchLabel = new JLabel("Check Schedules: ");
		synelChckSchLabel.setSize(labelWidth, 20);
		synelChckSchLabel.setLocation(5, curTop);
		add(synelChckSchLabel);
		
		chkScheduled = new JCheckBox();
		chkScheduled.setSize(40, 20);
		chkScheduled.setLocation(labelWidth, curTop);
		add(chkScheduled);

		curTop += 25;

		//
		// F1 Functions
		//
		int curF1Top = 25;
		// The F1 rows run from local y 25 to 350. The last row ends at 370, inside the 380-pixel
		// height.
		JPanel f1Panel = new JPanel(null);
		f1Panel.setLocation(10, curTop);
		f1Panel.setSize(410, 380);
		f1Panel.setBorder(new TitledBorder("F1 Functions (Not Available on HP1000)"));
		add(f1Panel);
		
		JLabel lblJobCosting1 = new JLabel("Job Costing Level 1: ");
		lblJobCosting1.setSize(labelWidth, 20);
		lblJobCosting1.setLocation(10, curF1Top);
		f1Panel.add(lblJobCosting1);
		
		cmbCollectCostCode1Type = new JComboBox();
		cmbCollectCostCode1Type.addItem("- Not Enabled -");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode1Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode1Type.setSize(160, 20);
		cmbCollectCostCode1Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbCollectCostCode1Type);

		curF1Top += 25;
		JLabel lblCollectCostCode1 = new JLabel("Prompt: ");
		lblCollectCostCode1.setSize(labelWidth, 20);
		lblCollectCostCode1.setLocation(10, curF1Top);
		f1Panel.add(lblCollectCostCode1);
		
		txtCollectCostCode1Msg = new JTextField();
		txtCollectCostCode1Msg.setSize(160, 20);
		txtCollectCostCode1Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtCollectCostCode1Msg);
		
		curF1Top += 35;
		JLabel lblJobCosting2 = new JLabel("Job Costing Level 2: ");
		lblJobCosting2.setSize(labelWidth, 20);
		lblJobCosting2.setLocation(10, curF1Top);
		f1Panel.add(lblJobCosting2);
		
		cmbCollectCostCode2Type = new JComboBox();
		cmbCollectCostCode2Type.addItem("- Not Enabled -");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode2Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode2Type.setSize(160, 20);
		cmbCollectCostCode2Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbCollectCostCode2Type);
		
		curF1Top += 25;
		JLabel lblCollectCostCode2 = new JLabel("Prompt: ");
		lblCollectCostCode2.setSize(labelWidth, 20);
		lblCollectCostCode2.setLocation(10, curF1Top);
		f1Panel.add(lblCollectCostCode2);
		
		txtCollectCostCode2Msg = new JTextField();
		txtCollectCostCode2Msg.setSize(160, 20);
		txtCollectCostCode2Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtCollectCostCode2Msg);

		curF1Top += 35;
		JLabel lblJobCosting3 = new JLabel("Job Costing Level 3: ");
		lblJobCosting3.setSize(labelWidth, 20);
		lblJobCosting3.setLocation(10, curF1Top);
		f1Panel.add(lblJobCosting3);
		
		cmbCollectCostCode3Type = new JComboBox();
		cmbCollectCostCode3Type.addItem("- Not Enabled -");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #1");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #2");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #3");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #4");
		cmbCollectCostCode3Type.addItem("Cost Center Tree #5");
		cmbCollectCostCode3Type.setSize(160, 20);
		cmbCollectCostCode3Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbCollectCostCode3Type);
		
		curF1Top += 25;
		JLabel lblCollectCostCode3 = new JLabel("Prompt: ");
		lblCollectCostCode3.setSize(labelWidth, 20);
		lblCollectCostCode3.setLocation(10, curF1Top);
		f1Panel.add(lblCollectCostCode3);
		
		txtCollectCostCode3Msg = new JTextField();
		txtCollectCostCode3Msg.setSize(160, 20);
		txtCollectCostCode3Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtCollectCostCode3Msg);

		curF1Top += 35;
		JLabel lblException1 = new JLabel("Exception 1: ");
		lblException1.setSize(labelWidth, 20);
		lblException1.setLocation(10, curF1Top);
		f1Panel.add(lblException1);

		cmbF1_Exception1Type = new JComboBox();
		// Fills the combo from hpMW, which is why hpMW must already be set when createMainPanel
		// runs.
		populateCompanyExceptions(cmbF1_Exception1Type);
		
		cmbF1_Exception1Type.setSize(160, 20);
		cmbF1_Exception1Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbF1_Exception1Type);

		curF1Top += 25;
		JLabel lblException1Prompt = new JLabel("Prompt: ");
		lblException1Prompt.setSize(labelWidth, 20);
		lblException1Prompt.setLocation(10, curF1Top);
		f1Panel.add(lblException1Prompt);
		
		txtF1_CollectException1Msg = new JTextField();
		txtF1_CollectException1Msg.setSize(160, 20);
		txtF1_CollectException1Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtF1_CollectException1Msg);

		curF1Top += 35;
		JLabel lblException2 = new JLabel("Exception 2: ");
		lblException2.setSize(labelWidth, 20);
		lblException2.setLocation(10, curF1Top);
		f1Panel.add(lblException2);

		cmbF1_Exception2Type = new JComboBox();
		populateCompanyExceptions(cmbF1_Exception2Type);
		
		cmbF1_Exception2Type.setSize(160, 20);
		cmbF1_Exception2Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbF1_Exception2Type);

		curF1Top += 25;
		JLabel lblException2Prompt = new JLabel("Prompt: ");
		lblException2Prompt.setSize(labelWidth, 20);
		lblException2Prompt.setLocation(10, curF1Top);
		f1Panel.add(lblException2Prompt);
		
		txtF1_CollectException2Msg = new JTextField();
		txtF1_CollectException2Msg.setSize(160, 20);
		txtF1_CollectException2Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtF1_CollectException2Msg);
		

		curF1Top += 35;
		JLabel lblException3 = new JLabel("Exception 3: ");
		lblException3.setSize(labelWidth, 20);
		lblException3.setLocation(10, curF1Top);
		f1Panel.add(lblException3);

		cmbF1_Exception3Type = new JComboBox();
		populateCompanyExceptions(cmbF1_Exception3Type);
		
		cmbF1_Exception3Type.setSize(160, 20);
		cmbF1_Exception3Type.setLocation(labelWidth, curF1Top);
		f1Panel.add(cmbF1_Exception3Type);

		curF1Top += 25;
		JLabel lblException3Prompt = new JLabel("Prompt: ");
		lblException3Prompt.setSize(labelWidth, 20);
		lblException3Prompt.setLocation(10, curF1Top);
		f1Panel.add(lblException3Prompt);
		
		txtF1_CollectException3Msg = new JTextField();
		txtF1_CollectException3Msg.setSize(160, 20);
		txtF1_CollectException3Msg.setLocation(labelWidth, curF1Top);
		f1Panel.add(txtF1_CollectException3Msg);

		// 365 plus 25 moves 390 pixels past the F1 panel's top at 225, to 615. That leaves 10
		// pixels below the panel's 380-pixel height.
		curTop += 365;
		curTop += 25;
		int curF2Top = 25;
		JPanel f2Panel = new JPanel(null);
		f2Panel.setLocation(10, curTop);
		// The F2 rows run from local y 25 to 255, so the last row ends at 275, inside the
		// 295-pixel height.
		f2Panel.setSize(410, 295);
		f2Panel.setBorder(new TitledBorder("F2 Functions (Not Available on HP1000)"));
		add(f2Panel);
		
		JLabel synelCollectMoneyLabel = new JLabel("Collect Money: ");
		synelCollectMoneyLabel.setSize(labelWidth, 20);
		synelCollectMoneyLabel.setLocation(10, curF2Top);
		f2Panel.add(synelCollectMoneyLabel);
		
		chkCollectMoney = new JCheckBox();
		chkCollectMoney.setSize(40, 20);
		chkCollectMoney.setLocation(labelWidth, curF2Top);
		f2Panel.add(chkCollectMoney);

		curF2Top += 25;
		JLabel synelCollectMoneyPromptLabel = new JLabel("Money Prompt: ");
		synelCollectMoneyPromptLabel.setSize(labelWidth, 20);
		synelCollectMoneyPromptLabel.setLocation(10, curF2Top);
		f2Panel.add(synelCollectMoneyPromptLabel);
		
		txtMoneyPrompt = new JTextField();
		txtMoneyPrompt.setSize(160, 20);
		// Sixteen columns matches the 16-character limit doSave applies to the money prompt; under
		// the null layout the setSize width still decides the drawn size.
		txtMoneyPrompt.setColumns(16);
		txtMoneyPrompt.setLocation(labelWidth, curF2Top);
		f2Panel.add(txtMoneyPrompt);

		curF2Top += 25;
		JLabel synelMoneyPCLabel = new JLabel("Money Store As: ");
		synelMoneyPCLabel.setSize(labelWidth, 20);
		synelMoneyPCLabel.setLocation(10, curF2Top);
		f2Panel.add(synelMoneyPCLabel);
		
		cmbMoneyPC = new JComboBox();
		// A wrapper around null goes first so that "no pay category" can be selected; doSave
		// stores it as an empty id.
		cmbMoneyPC.addItem(new PayCatComboItem(null));
		
		PayCategories pcs = hpMW.getPayCategories();
		List<PayCategory> l = pcs.getPayCategories();
		// Only extra pay categories are offered, kept in the order the list returns them.
		for (int i = 0; i < l.size(); i++) {
			PayCategory pc = l.get(i);
			
			if (pc.isExtraPayCategory())
				cmbMoneyPC.addItem(new PayCatComboItem(pc));
		}
		cmbMoneyPC.setSize(160, 20);
		cmbMoneyPC.setLocation(labelWidth, curF2Top);
		f2Panel.add(cmbMoneyPC);

		curF2Top += 35;
		JLabel lblF2_Exception1 = new JLabel("Exception 1: ");
		lblF2_Exception1.setSize(labelWidth, 20);
		lblF2_Exception1.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception1);

		cmbF2_Exception1Type = new JComboBox();
		populateCompanyExceptions(cmbF2_Exception1Type);
		
		cmbF2_Exception1Type.setSize(160, 20);
		cmbF2_Exception1Type.setLocation(labelWidth, curF2Top);
		f2Panel.add(cmbF2_Exception1Type);

		curF2Top += 25;
		JLabel lblF2_Exception1Prompt = new JLabel("Prompt: ");
		lblF2_Exception1Prompt.setSize(labelWidth, 20);
		lblF2_Exception1Prompt.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception1Prompt);
		
		txtF2_CollectException1Msg = new JTextField();
		txtF2_CollectException1Msg.setSize(160, 20);
		txtF2_CollectException1Msg.setLocation(labelWidth, curF2Top);
		f2Panel.add(txtF2_CollectException1Msg);

		curF2Top += 35;
		JLabel lblF2_Exception2 = new JLabel("Exception 2: ");
		lblF2_Exception2.setSize(labelWidth, 20);
		lblF2_Exception2.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception2);

		cmbF2_Exception2Type = new JComboBox();
		populateCompanyExceptions(cmbF2_Exception2Type);
		
		cmbF2_Exception2Type.setSize(160, 20);
		cmbF2_Exception2Type.setLocation(labelWidth, curF2Top);
		f2Panel.add(cmbF2_Exception2Type);

		curF2Top += 25;
		JLabel lblF2_Exception2Prompt = new JLabel("Prompt: ");
		lblF2_Exception2Prompt.setSize(labelWidth, 20);
		lblF2_Exception2Prompt.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception2Prompt);
		
		txtF2_CollectException2Msg = new JTextField();
		txtF2_CollectException2Msg.setSize(160, 20);
		txtF2_CollectException2Msg.setLocation(labelWidth, curF2Top);
		f2Panel.add(txtF2_CollectException2Msg);
		

		curF2Top += 35;
		JLabel lblF2_Exception3 = new JLabel("Exception 3: ");
		lblF2_Exception3.setSize(labelWidth, 20);
		lblF2_Exception3.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception3);

		cmbF2_Exception3Type = new JComboBox();
		populateCompanyExceptions(cmbF2_Exception3Type);
		
		cmbF2_Exception3Type.setSize(160, 20);
		cmbF2_Exception3Type.setLocation(labelWidth, curF2Top);
		f2Panel.add(cmbF2_Exception3Type);

		curF2Top += 25;
		JLabel lblF2_Exception3Prompt = new JLabel("Prompt: ");
		lblF2_Exception3Prompt.setSize(labelWidth, 20);
		lblF2_Exception3Prompt.setLocation(10, curF2Top);
		f2Panel.add(lblF2_Exception3Prompt);
		
		txtF2_CollectException3Msg = new JTextField();
		txtF2_CollectException3Msg.setSize(160, 20);
		txtF2_CollectException3Msg.setLocation(labelWidth, curF2Top);
		f2Panel.add(txtF2_CollectException3Msg);

		// 270 plus 25 moves 295 pixels from 615 to 910, which is exactly the F2 panel's bottom
		// edge, so the Functions panel touches it.
		curTop += 270;
		curTop += 25;
		int curFunctionsTop = 25;
		JPanel nonFunctionsPanel = new JPanel(null);
		nonFunctionsPanel.setLocation(10, curTop);
		nonFunctionsPanel.setSize(410, 60);
		nonFunctionsPanel.setBorder(new TitledBorder("Functions"));
		add(nonFunctionsPanel);

		JLabel foceOnPunch = new JLabel("Force On Punch: ");
		foceOnPunch.setSize(labelWidth, 20);
		foceOnPunch.setLocation(10, curFunctionsTop);
		nonFunctionsPanel.add(foceOnPunch);

		cmbForceFunctionOnPunch = new JComboBox();
		// The empty first entry means no function is forced; the strings here must equal stored
		// values for init to reselect them.
		cmbForceFunctionOnPunch.addItem("");
		cmbForceFunctionOnPunch.addItem("F1");
		cmbForceFunctionOnPunch.addItem("F2");
		cmbForceFunctionOnPunch.setSize(80, 20);
		cmbForceFunctionOnPunch.setLocation(labelWidth, curFunctionsTop);
		nonFunctionsPanel.add(cmbForceFunctionOnPunch);

		// The Functions panel is 60 high at y 910, so moving 70 leaves a 10-pixel gap before the
		// Non Standard panel at 980.
		curTop += 70;
		int curNonStandardTop = 25;
		JPanel nonStandardPanel = new JPanel(null);
		nonStandardPanel.setLocation(10, curTop);
		// Six rows at local y 25 to 150 end at 170, inside the 175-pixel height.
		nonStandardPanel.setSize(410, 175);
		nonStandardPanel.setBorder(new TitledBorder("Non Standard  (Consult Your Provider)"));
		add(nonStandardPanel);

		JLabel accountingModeLabel = new JLabel("Accounting Mode: ");
		accountingModeLabel.setSize(labelWidth, 20);
		accountingModeLabel.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(accountingModeLabel);

		chkAccountMode = new JCheckBox();
		chkAccountMode.setSize(40, 20);
		chkAccountMode.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(chkAccountMode);

		curNonStandardTop += 25;
		JLabel keepConnectionOpenLabel = new JLabel("Keep Connection Open: ");
		keepConnectionOpenLabel.setSize(labelWidth, 20);
		keepConnectionOpenLabel.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(keepConnectionOpenLabel);

		chkKeepConnectionOpen = new JCheckBox();
		chkKeepConnectionOpen.setSize(40, 20);
		chkKeepConnectionOpen.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(chkKeepConnectionOpen);

		curNonStandardTop += 25;
		JLabel idleMessageLabel = new JLabel("Idle Message: ");
		idleMessageLabel.setSize(labelWidth, 20);
		idleMessageLabel.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(idleMessageLabel);

		txtReadyString = new JTextField();
		txtReadyString.setSize(160, 20);
		txtReadyString.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(txtReadyString);

		curNonStandardTop += 25;
		JLabel gloablRejectLabel = new JLabel("Global Reject: ");
		gloablRejectLabel.setSize(labelWidth, 20);
		gloablRejectLabel.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(gloablRejectLabel);

		txtGlobalReject = new JTextField();
		txtGlobalReject.setSize(160, 20);
		txtGlobalReject.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(txtGlobalReject);

		curNonStandardTop += 25;
		JLabel ampmLabel = new JLabel("Am/Pm Display: ");
		ampmLabel.setSize(labelWidth, 20);
		ampmLabel.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(ampmLabel);

		chkAmPm = new JCheckBox();
		chkAmPm.setSize(40, 20);
		chkAmPm.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(chkAmPm);

		curNonStandardTop += 25;
		JLabel lblDelayOnDisconnectMS = new JLabel("Delay On Disconnect (MS): ");
		lblDelayOnDisconnectMS.setSize(labelWidth, 20);
		lblDelayOnDisconnectMS.setLocation(10, curNonStandardTop);
		nonStandardPanel.add(lblDelayOnDisconnectMS);
		
		rsiDelayOnDisconnectMS = new JTextField();
		rsiDelayOnDisconnectMS.setSize(40, 20);
		rsiDelayOnDisconnectMS.setLocation(labelWidth, curNonStandardTop);
		nonStandardPanel.add(rsiDelayOnDisconnectMS);
		
		// This takes curTop to 980 + 175 + 25 = 1180, the preferred height that init sets.
		curTop += nonStandardPanel.getHeight();
		curTop += 25;
	}

	/**
	 * Adds "- Not Enabled -" as a plain String first, then one wrapper per company exception in
	 * list order. The three F1 and three F2 combos each receive their own wrappers.
	 */
	protected void populateCompanyExceptions(JComboBox cmb) {
		cmb.addItem("- Not Enabled -");

		List<CompanyException> allExceptions = hpMW.getCompanyExceptions().getAllCompanyExceptions();
		
		for (int i = 0; i < allExceptions.size(); i++) {
			CompanyException ce = allExceptions.get(i);
			cmb.addItem(new CompanyExceptionComboItem(ce));
		}
	}

	// Id of the selected company exception, or "" when none is chosen
	private String getCompanyException(JComboBox cmb) {
		String ret = "";
		// instanceof is false for the "- Not Enabled -" String and for a null selection, so both
		// give an empty id.
		if (cmb.getSelectedItem() instanceof CompanyExceptionComboItem) {
			CompanyExceptionComboItem ce = (CompanyExceptionComboItem)cmb.getSelectedItem();
			// A wrapper whose company exception is null also gives an empty id.
			if (ce != null && ce.getCompanyException() != null)
				ret = ce.getCompanyException().getId()+"";
		}
		
		// The id is turned into text by string concatenation, which is the form init passes back
		// to getCompanyException for lookup.
		return ret;
	}
	
}
