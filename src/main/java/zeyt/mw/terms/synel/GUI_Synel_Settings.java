/*
 * A settings panel that edits one time-clock terminal's configuration, held as key/value entries
 * in an MWDeviceInfo. init stores the host, device record and new-device flag, and builds every
 * widget through createMainPanel. It then fills the widgets either from stored keys (with
 * fallbacks) or from hard-coded defaults for a new device. doSave checks and normalises the
 * widgets, marking failures yellow. It writes all keys back only when every check passed, and
 * beeps otherwise. init must run first, because doSave reads widgets that only createMainPanel
 * creates, and createMainPanel needs hpMW for its pay category lists.
 */
package zeyt.mw.terms.synel;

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

/**
 * Uses a null layout, so every widget is placed by pixel coordinates in createMainPanel. The
 * protected widget fields are the state shared by the three methods: created once, loaded by init
 * and read back by doSave.
 */
public class GUI_Synel_Settings extends JPanel  implements MWDeviceSettings
{
	private static final long serialVersionUID = -4765292896543551768L;
	/**
	 * doSave consults this. While it returns false, enabling the keyboard together with any of the
	 * F1 to F3 functions fails validation. A subclass that overrides it to return true lifts that
	 * rule.
	 */
	protected boolean isFunctionKeySep() { return false;}
	/**
	 * Set by init; when true the widgets get built-in defaults instead of values looked up in
	 * devInfo.
	 */
	protected boolean bNew = false;
	/**
	 * Read in init, and written in doSave only when every check passes, so a failed save leaves
	 * the stored keys unchanged.
	 */
	protected MWDeviceInfo devInfo;
	/**
	 * Supplies the pay categories listed in both pay category combos, so it must be set before
	 * createMainPanel runs.
	 */
	protected HandPunchMW hpMW;
	protected JTextField txtIP;
	/**
	 * Seconds; doSave accepts only a positive integer and resets anything else to 5.
	 */
	protected JTextField txtCheckInt;  
	/**
	 * Optional list of hh:mm times; a blank field passes validation.
	 */
	protected JTextField txtUpdateTimes;
	/**
	 * doSave accepts 26 through 65000 and resets anything else to 3734.
	 */
	protected JTextField txtPort;
	protected JCheckBox chkTimeAMPM;
	protected JCheckBox chkBeep;
	protected JCheckBox chkEnableKey;
	protected JCheckBox chkCollectCostCode;
	/**
	 * A combo box despite its prefix. Index 0 is the "- Please Select -" placeholder and 1 to 5
	 * are the trees; the selected index itself is what gets stored.
	 */
	protected JComboBox chkCollectCostCodeType;
	protected JTextField txtCCPrompt;
	
	protected JCheckBox chkAccessControlOnly;
	protected JTextField txtRelayOpenTime;
	protected JCheckBox chkRelayOpenOnSwipeOK;
	
	protected JCheckBox chkScheduled;
	protected JTextField txtNotSchMsg;
	
	protected JCheckBox chkValidateEmployee;
	protected JCheckBox chkPromptInOut;
	
	/**
	 * The stored value is the item index, so the item order set in createMainPanel is part of the
	 * stored format.
	 */
	protected JComboBox cmbCardType;
	
	/**
	 * Both combos hold "0" to "19", so the stored index equals the number shown.
	 */
	protected JComboBox chkBadgeLength;
	protected JComboBox chkBadgeOffset;
	protected JTextField txtBadgePrepend;
	
	
	protected JTextField txtMoneyPrompt;
	protected JCheckBox chkCollectMoney;
	/**
	 * Its first item wraps null and stands for no category; that item is saved as an empty id.
	 */
	protected JComboBox cmbMoneyPC;
	
	protected JCheckBox chkDisableInOutSwipe;
	
	//fn1 Extra Pay
	protected JTextField txtF1PromptBadge;
	protected JTextField txtF1PromptAmount;
	/**
	 * Built from the same filtered pay category list as cmbMoneyPC, with the same leading null
	 * entry.
	 */
	protected JComboBox cmbF1ExtraPayPC;

	//fn2 Open Relay
	protected JTextField txtF2PromptBadge;

	//fn3 Change CC
	protected JTextField txtF3PromptBadge;
	protected JTextField txtF3PromptCC;
	
	/**
	 * These three boxes take part in the keyboard and job costing checks in doSave, besides being
	 * saved under their own keys.
	 */
	protected JCheckBox chkF1Enabled;
	protected JCheckBox chkF2Enabled;
	protected JCheckBox chkF3Enabled;
	
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		// These are stored before createMainPanel runs because it reads hpMW to fill the pay
		// category combos.
		devInfo = _devInfo;
		hpMW = _hpMW;
		bNew = bAddNew;
		
		setLayout(null);
		// A null layout computes no preferred size from its children, so a fixed one is given; the
		// lowest panel ends at y=920.
		setPreferredSize(new Dimension(320,930));
		
		// Must come before the loading below, which dereferences every widget field this creates.
		createMainPanel();
		
		if(!bNew)
		{
			// Existing device: each widget reads its own key, and the second argument is the value
			// used when the key is absent.
			txtIP.setText(devInfo.getValue("SYNEL_IP", ""));
			txtCheckInt.setText(devInfo.getValue("SYNEL_CHECK_INTERVAL", "")); 
			txtUpdateTimes.setText(devInfo.getValue("SYNEL_UPDATE_TIMES", ""));
			txtPort.setText(devInfo.getValue("SYNEL_PORT", ""));
			
			// A stored but blank port falls back to the same 3734 used for new devices.
			if(MWUtils.isBlank(txtPort.getText())) { txtPort.setText("3734"); }
			
			chkTimeAMPM.setSelected(devInfo.getValue("SYNEL_TIME_AM_PM", false));
			chkBeep.setSelected(devInfo.getValue("SYNEL_BEEP", true));
			chkScheduled.setSelected(devInfo.getValue("CHECK_SCHEDULE", false));
			txtNotSchMsg.setText(devInfo.getValue("NOT_SCHEDULED_MSG", "Not Scheduled"));
			chkEnableKey.setSelected(devInfo.getValue("SYNEL_KEY_ENABLED", false));
			chkAccessControlOnly.setSelected(devInfo.getValue("ACCESS_CONTROL_ONLY", false));
			chkRelayOpenOnSwipeOK.setSelected(devInfo.getValue("RELAY_OPEN_ON_SWIPE_OK", true));
			chkDisableInOutSwipe.setSelected(devInfo.getValue("DISABLE_IN_OUT_SWIPE", false));
			chkCollectCostCode.setSelected(devInfo.getValue("SYNEL_CC_ENABLED", false));
			// The fallback 1 selects "Cost Center Tree #1" rather than the placeholder. Swing's
			// setSelectedIndex throws IllegalArgumentException for a stored index outside 0 to 5.
			chkCollectCostCodeType.setSelectedIndex(devInfo.getValue("SYNEL_CC_TYPE", 1));
			txtCCPrompt.setText(devInfo.getValue("SYNEL_ENTER_CC_PROMPT", "Enter Department"));
			
			chkValidateEmployee.setSelected(devInfo.getValue("SYNEL_VALIDATE_EMP", true));
			chkPromptInOut.setSelected(devInfo.getValue("SYNEL_PROMPT_IN_OUT", false));
			// The index maps to the item order in createMainPanel: 0 Barcode 3/9, 1 Proximity, 2
			// Magnetic, 3 Barcode 2/5.
			cmbCardType.setSelectedIndex(devInfo.getValue("SYNEL_CARD_TYPE", 0));
			
			chkBadgeLength.setSelectedIndex(devInfo.getValue("SYNEL_BADGE_LENGTH", 0));
			chkBadgeOffset.setSelectedIndex(devInfo.getValue("SYNEL_BADGE_OFFSET", 0));
			txtBadgePrepend.setText(devInfo.getValue("SYNEL_BADGE_PREPEND", ""));

			txtMoneyPrompt.setText(devInfo.getValue("SYNEL_COLLECT_MONEY_PROMPT", ""));
			chkCollectMoney.setSelected(devInfo.getValue("SYNEL_COLLECT_MONEY", false));
			// Rebuilds a wrapper around the category looked up by the stored id. A non-editable
			// JComboBox only changes selection when a list item equals the given object, so this
			// depends on PayCatComboItem equality; with no match the leading empty entry stays
			// selected.
			cmbMoneyPC.setSelectedItem(new PayCatComboItem(hpMW.getPayCategories().getPayCategory(devInfo.getValue("SYNEL_COLLECT_MONEY_PAY_CATEGORY", ""))));
			
			chkF1Enabled.setSelected(devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY", false));
			// The key ending in _PROMPT_2 holds the badge prompt and the plain _PROMPT key holds
			// the amount prompt; doSave writes them the same way round.
			txtF1PromptBadge.setText(devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT_2", ""));
			txtF1PromptAmount.setText(devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT", ""));
			cmbF1ExtraPayPC.setSelectedItem(new PayCatComboItem(hpMW.getPayCategories().getPayCategory(devInfo.getValue("SYNEL_COLLECT_EXTRA_PAY_PAY_CATEGORY", ""))));
			chkF2Enabled.setSelected(devInfo.getValue("SYNEL_F2_ENABLED", false));
			txtF2PromptBadge.setText(devInfo.getValue("SYNEL_F2_PROMPT_1", ""));
			chkF3Enabled.setSelected(devInfo.getValue("SYNEL_F3_ENABLED", false));
			// F3 prompts fall back to the same texts used for a new device.
			txtF3PromptBadge.setText(devInfo.getValue("SYNEL_F3_PROMPT_1", "Function (F3)"));
			txtF3PromptCC.setText(devInfo.getValue("SYNEL_F3_PROMPT_2", "Enter Department"));
		}
		else
		{
			// New device: widgets not set here keep their freshly built state, meaning unchecked
			// boxes, first combo item and empty text.
			txtPort.setText("3734");
			chkTimeAMPM.setSelected(true);
			txtCheckInt.setText("30");
			txtMoneyPrompt.setText("Enter Tips");
			txtF1PromptBadge.setText("Function (F1)");
			txtF1PromptAmount.setText("Amount?");
			txtNotSchMsg.setText("Not Scheduled");
			txtF2PromptBadge.setText("Function (F2)");
			txtF3PromptBadge.setText("Function (F3)");
			txtF3PromptCC.setText("Enter Department");
		}
	}
	
	@Override
	public boolean doSave()
	{
		// Cleared by any failing check. Every check still runs after a failure, so all bad fields
		// are marked in one pass.
		boolean bOK = true;
		
		//validate
		int synelPortValue = MWUtils.parseInt(txtPort.getText(), 0);
		
		// For example, "3734" passes and turns white, while "25" or "70000" fails.
		if(synelPortValue > 25 && synelPortValue <= 65000)
		{
			txtPort.setBackground(Color.WHITE);
		}
		else
		{
			bOK = false;
			txtPort.setBackground(Color.YELLOW);
			// The field is refilled with a valid port, but this save still fails, so the user must
			// save again.
			txtPort.setText("3734");
		}
		
		// A null result from IP.parseIP marks the address as unusable; the text itself is left as
		// typed.
		if(IP.parseIP(txtIP.getText()) == null)
		{
			bOK = false;
			txtIP.setBackground(Color.YELLOW);
		}
		else
		{
			txtIP.setBackground(Color.WHITE);
		}

		// Checked whether or not money collection is enabled; a blank prompt fails and is refilled
		// with "Enter Tips".
		if(MWUtils.isBlank(txtMoneyPrompt.getText()))
		{
			bOK = false;
			txtMoneyPrompt.setBackground(Color.YELLOW);
			txtMoneyPrompt.setText("Enter Tips");
		}
		else
		{
			String moneyPrompt = txtMoneyPrompt.getText();
			// Longer prompts are cut to 16 characters without failing, matching the 16-column
			// field. For example, a 20-character entry keeps its first 16.
			if(txtMoneyPrompt.getText().length() > 16)
			{
				moneyPrompt = moneyPrompt.substring(0,16);
			}
			txtMoneyPrompt.setText(moneyPrompt);
			
			txtMoneyPrompt.setBackground(Color.WHITE);
		}
		
		// The fallback -1 makes blank or non-numeric input fail, and 0 fails too. The reset value
		// 5 differs from the new-device default of 30.
		int synelCheckIntValue = MWUtils.parseInt(txtCheckInt.getText(), -1);
		
		if(synelCheckIntValue <= 0)
		{
			bOK = false;
			txtCheckInt.setBackground(Color.YELLOW);
			txtCheckInt.setText("5");
		}
		else
		{
			txtCheckInt.setBackground(Color.WHITE);
		}
		
		// Unlike the other checks, a blank message is silently replaced and never fails the save.
		if(MWUtils.isBlank(txtNotSchMsg.getText()))
		{
			txtNotSchMsg.setText("Not Scheduled");
		}
		
		// Longer messages are cut to the first 32 characters, again without failing.
		if(txtNotSchMsg.getText().length()>32)
		{
			txtNotSchMsg.setText(txtNotSchMsg.getText().substring(0,32));
		}
		
		String[] dialAtTimes = MWUtils.splitString(txtUpdateTimes.getText(), ",| ");
			
		// An empty split (a blank field) skips the check entirely, which matches the note label
		// that blank means updating throughout the day.
		if(dialAtTimes.length !=0)
		{
			boolean bDTOK = true;
			
			for(int i=0 ; i<dialAtTimes.length ; i++)
			{
				// Each entry must be exactly an hour and a minute separated by one colon. "0800"
				// or "8:00:00" stops the loop with a failure.
				String[] s = MWUtils.splitString(dialAtTimes[i], ":");
				
				if(s.length != 2)
				{
					bOK = false; 
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
				
				int h = MWUtils.parseInt(s[0], -1);
				int m = MWUtils.parseInt(s[1], -1);
				
				// Hours 0 to 24 and minutes 0 to 59 pass, so "24:30" is accepted while "25:00" or
				// "8:75" fails. The first bad entry ends the loop.
				if(h<0 || m<0 || h>24 || m>59)
				{
					bOK = false; 
					bDTOK = false;
					txtUpdateTimes.setBackground(Color.YELLOW);
					break;
				}
			}
			
			// Only turns the field white when no entry failed, so it never hides the yellow mark
			// set inside the loop.
			if(bDTOK)
			{
				txtUpdateTimes.setBackground(Color.WHITE);
			}
		}
		
		//JobCosting
		chkCollectCostCodeType.setBackground(Color.WHITE);
		// Job costing and the F3 function both need a real tree. The placeholder (index 0) or no
		// selection (-1) fails, and the background reset just above clears a mark left by an
		// earlier attempt.
		if((chkCollectCostCode.isSelected() || chkF3Enabled.isSelected()) && chkCollectCostCodeType.getSelectedIndex() <= 0)
		{
			chkCollectCostCodeType.setBackground(Color.YELLOW);
			bOK = false;
		}

		// If system defines function keys as extra pay and open relay leave enable keyboard unset.
		chkEnableKey.setBackground(Color.WHITE);
		// For example, F2 checked together with Enable Keyboard fails here, unless a subclass
		// reports separate function keys.
		if(!isFunctionKeySep() && (chkF2Enabled.isSelected() || chkF1Enabled.isSelected() || chkF3Enabled.isSelected()) && chkEnableKey.isSelected())
		{
			chkEnableKey.setBackground(Color.YELLOW);
			bOK = false;
		}
		
		//CollectMoney - Enable In/Out
		chkPromptInOut.setBackground(Color.WHITE);
		// Collecting money requires the in/out prompt. The box is ticked automatically but this
		// save still fails, so a second save succeeds.
		if(chkCollectMoney.isSelected() && !chkPromptInOut.isSelected())
		{
			chkPromptInOut.setBackground(Color.YELLOW);
			chkPromptInOut.setSelected(true);
			bOK = false;
		}
		
		if(bOK)
		{
			// Values are read after the normalisation above, so the truncated prompts and messages
			// are what get stored.
			devInfo.setValue("SYNEL_IP", txtIP.getText());
			devInfo.setValue("SYNEL_CHECK_INTERVAL", txtCheckInt.getText());
			devInfo.setValue("SYNEL_UPDATE_TIMES",txtUpdateTimes.getText());
			devInfo.setValue("SYNEL_PORT", txtPort.getText());
			// Most flags are stored as "1"/"0" text. ACCESS_CONTROL_ONLY and
			// RELAY_OPEN_ON_SWIPE_OK below go through the boolean setValue overload instead.
			devInfo.setValue("SYNEL_TIME_AM_PM", chkTimeAMPM.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_BEEP", chkBeep.isSelected() ? "1" : "0");
			devInfo.setValue("CHECK_SCHEDULE", chkScheduled.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_KEY_ENABLED", chkEnableKey.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_CC_ENABLED", chkCollectCostCode.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_ENTER_CC_PROMPT", txtCCPrompt.getText());
			
			// Combo selections are stored as their int index through a separate setValue overload.
			devInfo.setValue("SYNEL_CC_TYPE", chkCollectCostCodeType.getSelectedIndex());
			devInfo.setValue("ACCESS_CONTROL_ONLY", chkAccessControlOnly.isSelected());
			devInfo.setValue("RELAY_OPEN_ON_SWIPE_OK", chkRelayOpenOnSwipeOK.isSelected());
			devInfo.setValue("SYNEL_VALIDATE_EMP", chkValidateEmployee.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_PROMPT_IN_OUT", chkPromptInOut.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_CARD_TYPE", cmbCardType.getSelectedIndex());
			
			devInfo.setValue("SYNEL_BADGE_LENGTH", chkBadgeLength.getSelectedIndex());
			devInfo.setValue("SYNEL_BADGE_OFFSET", chkBadgeOffset.getSelectedIndex());
			devInfo.setValue("SYNEL_BADGE_PREPEND", txtBadgePrepend.getText());
			devInfo.setValue("NOT_SCHEDULED_MSG", txtNotSchMsg.getText());
			devInfo.setValue("DISABLE_IN_OUT_SWIPE", chkDisableInOutSwipe.isSelected() ? "1" : "0");
			
			devInfo.setValue("SYNEL_COLLECT_MONEY_PROMPT", txtMoneyPrompt.getText());
			devInfo.setValue("SYNEL_COLLECT_MONEY", chkCollectMoney.isSelected() ? "1" : "0");
			
			// Stays empty when the leading null entry is chosen; init looks this id up again to
			// restore the selection.
			String moneyPayCatId = "";
			PayCatComboItem monayPayCategory = (PayCatComboItem)cmbMoneyPC.getSelectedItem();
			if(monayPayCategory != null && monayPayCategory.getPayCategory() != null )
			{
				// Concatenating with "" turns the category id into the text form that devInfo
				// stores.
				moneyPayCatId = monayPayCategory.getPayCategory().getId() + "";
			}
			devInfo.setValue("SYNEL_COLLECT_MONEY_PAY_CATEGORY", moneyPayCatId);
			
			//FN1 - Extra Pay
			devInfo.setValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT_2", txtF1PromptBadge.getText());
			devInfo.setValue("SYNEL_COLLECT_EXTRA_PAY_PROMPT", txtF1PromptAmount.getText());
			devInfo.setValue("SYNEL_COLLECT_EXTRA_PAY", chkF1Enabled.isSelected() ? "1" : "0");
			
			//FN2 - Open Relay
			devInfo.setValue("SYNEL_F2_ENABLED", chkF2Enabled.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_F2_PROMPT_1", txtF2PromptBadge.getText());

			//FN3 - Change CC
			devInfo.setValue("SYNEL_F3_ENABLED", chkF3Enabled.isSelected() ? "1" : "0");
			devInfo.setValue("SYNEL_F3_PROMPT_1", txtF3PromptBadge.getText());
			devInfo.setValue("SYNEL_F3_PROMPT_2", txtF3PromptCC.getText());
			
			// The same empty-or-id rule as the money category, applied to the F1 extra pay combo.
			String epPayCatId = "";
			PayCatComboItem epPayCategory = (PayCatComboItem)cmbF1ExtraPayPC.getSelectedItem();
			if(epPayCategory != null && epPayCategory.getPayCategory() != null )
			{
				epPayCatId = epPayCategory.getPayCategory().getId() + "";
			}
			
			devInfo.setValue("SYNEL_COLLECT_EXTRA_PAY_PAY_CATEGORY", epPayCatId);
			
		}
		else
		{
			// Audible cue that nothing was stored; the yellow fields show which inputs need
			// attention.
			Toolkit.getDefaultToolkit().beep();
		}
	
		// True only when every check passed and all keys were written.
		return bOK;
	}
	
	/**
	 * Lays out one column of rows 25 pixels apart. Top-level rows sit at y = 25 * row + 5, with
	 * labels at x=5 and inputs at x=labelWidth. Each titled sub-panel keeps its own row counter
	 * with y = 25 * row + 20 to clear its border. After a sub-panel, the main counter is advanced
	 * past the rows it covers.
	 */
	protected void createMainPanel()
	{
		int labelWidth = 185;
		// Row counter for the main panel. For example, row 3 gives y = 25 * 3 + 5 = 80.
		int synelItemNum = 0;
		JLabel synelIpLabel = new JLabel("IP: ");
		synelIpLabel.setSize(labelWidth, 20);
		synelIpLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelIpLabel);
		
		txtIP = new JTextField();
		txtIP.setSize(100, 20);
		txtIP.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtIP);
		
		synelItemNum++;
		JLabel synelPortLabel = new JLabel("Port: ");
		synelPortLabel.setSize(labelWidth, 20);
		synelPortLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelPortLabel);
		
		txtPort = new JTextField();
		txtPort.setSize(50, 20);
		txtPort.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtPort);
		
		synelItemNum++;
		JLabel synelCheckIntLabel = new JLabel("Check Interval (Sec): ");
		synelCheckIntLabel.setSize(labelWidth, 20);
		synelCheckIntLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelCheckIntLabel);
		
		txtCheckInt = new JTextField();
		txtCheckInt.setSize(40, 20);
		txtCheckInt.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtCheckInt);
		
		synelItemNum++;  
		JLabel synelUpdateTimesLabel = new JLabel("Update Times (hh:mm, hh:mm): ");
		synelUpdateTimesLabel.setSize(labelWidth, 20);
		synelUpdateTimesLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelUpdateTimesLabel);
		
		txtUpdateTimes = new JTextField();
		txtUpdateTimes.setSize(180, 20);
		txtUpdateTimes.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtUpdateTimes);
		
		synelItemNum++;  
		JLabel synelUpdateTimesNoteLabel = new JLabel("Note: If above field is left blank system will update through out the day");
		// The note is wider than the normal label width and indented to x=20, so it spans under
		// the row above.
		synelUpdateTimesNoteLabel.setSize(400, 20);
		synelUpdateTimesNoteLabel.setLocation(20, 25 * synelItemNum + 5);
		add(synelUpdateTimesNoteLabel);
		
		synelItemNum++;
		JLabel synelCardTypeLabel = new JLabel("Card Type: ");
		synelCardTypeLabel.setSize(labelWidth, 20);
		synelCardTypeLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelCardTypeLabel);
		
		cmbCardType = new JComboBox();
		// This item order defines the stored SYNEL_CARD_TYPE index.
		cmbCardType.addItem("Barcode 3/9");
		cmbCardType.addItem("Proximity");		
		cmbCardType.addItem("Magnetic");
		cmbCardType.addItem("Barcode 2/5");
		cmbCardType.setSize(140, 20);
		cmbCardType.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(cmbCardType);
		
		synelItemNum++;
		JLabel ssAccessControlOnlyLabel = new JLabel("Access Control Only: ");
		ssAccessControlOnlyLabel.setSize(labelWidth, 20);
		ssAccessControlOnlyLabel.setLocation(5, 25 * synelItemNum + 5);
		add(ssAccessControlOnlyLabel);
		
		chkAccessControlOnly = new JCheckBox();
		chkAccessControlOnly.setSize(20, 20);
		chkAccessControlOnly.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkAccessControlOnly);
				
		synelItemNum++;
		JLabel lblOpenRelayOnSwipeOKLabel = new JLabel("Open Relay on Valid Swipe: ");
		lblOpenRelayOnSwipeOKLabel.setSize(labelWidth, 20);
		lblOpenRelayOnSwipeOKLabel.setLocation(5, 25 * synelItemNum + 5);
		add(lblOpenRelayOnSwipeOKLabel);
				
		chkRelayOpenOnSwipeOK = new JCheckBox();
		chkRelayOpenOnSwipeOK.setSize(20, 20);
		chkRelayOpenOnSwipeOK.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkRelayOpenOnSwipeOK);
		
		synelItemNum++;
		JLabel synelEnableKeyLabel = new JLabel("Enable Keyboard: ");
		synelEnableKeyLabel.setSize(labelWidth, 20);
		synelEnableKeyLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelEnableKeyLabel);
		
		chkEnableKey = new JCheckBox();
		chkEnableKey.setSize(40, 20);
		chkEnableKey.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkEnableKey);
		
		JLabel synelTimeAMPMLabel = new JLabel("Time AM/PM: ");
		synelTimeAMPMLabel.setSize(labelWidth, 20);
		// A second column on the same row: label at x=235 and checkbox at x=355, so this row holds
		// two settings.
		synelTimeAMPMLabel.setLocation(labelWidth + 50, 25 * synelItemNum + 5);
		add(synelTimeAMPMLabel);
		
		chkTimeAMPM = new JCheckBox();
		chkTimeAMPM.setSize(40, 20);
		chkTimeAMPM.setLocation(labelWidth + 170, 25 * synelItemNum + 5);
		add(chkTimeAMPM);
		
		synelItemNum++;
		JLabel synelEnableValidateEmp = new JLabel("Validate Employee: ");
		synelEnableValidateEmp.setSize(labelWidth, 20);
		synelEnableValidateEmp.setLocation(5, 25 * synelItemNum + 5);
		add(synelEnableValidateEmp);
		
		chkValidateEmployee = new JCheckBox();
		chkValidateEmployee.setSize(40, 20);
		chkValidateEmployee.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkValidateEmployee);
		
		JLabel synelBeepLabel = new JLabel("Beep On Swipe OK: ");
		synelBeepLabel.setSize(labelWidth, 20);
		synelBeepLabel.setLocation(labelWidth + 50, 25 * synelItemNum + 5);
		add(synelBeepLabel);
		
		chkBeep = new JCheckBox();
		chkBeep.setSize(110, 20);
		chkBeep.setLocation(labelWidth + 170, 25 * synelItemNum + 5);
		add(chkBeep);
		
		synelItemNum++;
		JLabel synelPromptInOutLabel = new JLabel("Prompt In/Out: ");
		synelPromptInOutLabel.setSize(labelWidth, 20);
		synelPromptInOutLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelPromptInOutLabel);
		
		chkPromptInOut = new JCheckBox();
		chkPromptInOut.setSize(40, 20);
		chkPromptInOut.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkPromptInOut);
				
		synelItemNum++;
		JLabel collectCostCodeLabel = new JLabel("Enable Job Costing: ");
		collectCostCodeLabel.setSize(labelWidth, 20);
		collectCostCodeLabel.setLocation(5, 25 * synelItemNum + 5);
		add(collectCostCodeLabel);
		
		chkCollectCostCode = new JCheckBox();
		chkCollectCostCode.setSize(40, 20);
		chkCollectCostCode.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkCollectCostCode);
		
		synelItemNum++;
		JLabel synelJobCostingLabel = new JLabel("Job Costing (Tree): ");
		synelJobCostingLabel.setSize(labelWidth, 20);
		synelJobCostingLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelJobCostingLabel);
		
		chkCollectCostCodeType = new JComboBox();
		// Must stay first: doSave treats index 0 as "nothing chosen" when job costing or F3 is on.
		chkCollectCostCodeType.addItem("- Please Select -");
		chkCollectCostCodeType.addItem("Cost Center Tree #1");
		chkCollectCostCodeType.addItem("Cost Center Tree #2");
		chkCollectCostCodeType.addItem("Cost Center Tree #3");
		chkCollectCostCodeType.addItem("Cost Center Tree #4");
		chkCollectCostCodeType.addItem("Cost Center Tree #5");
		chkCollectCostCodeType.setSize(160, 20);
		chkCollectCostCodeType.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkCollectCostCodeType);

		synelItemNum++;
		JLabel synelJobCostingPromptLabel = new JLabel("Job Costing Prompt: ");
		synelJobCostingPromptLabel.setSize(labelWidth, 20);
		synelJobCostingPromptLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelJobCostingPromptLabel);
		
		txtCCPrompt = new JTextField();
		txtCCPrompt.setSize(160, 20);
		txtCCPrompt.setColumns(16);
		txtCCPrompt.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtCCPrompt);
		
		int curNonStandardBadgesTop = 0;
		synelItemNum++;		
		// The badge panel starts at row 14, so y=355, and being 120 high it ends at y=475.
		JPanel fNSPanel = new JPanel(null);
		fNSPanel.setLocation(5, 25 * synelItemNum + 5);
		fNSPanel.setSize(420, 120);
		fNSPanel.setBorder(new TitledBorder("Non Standard Badges (Consult Your Provider)"));
		add(fNSPanel);
				
		JLabel synelBadgeLengthLabel = new JLabel("Badge Length: ");
		synelBadgeLengthLabel.setSize(labelWidth, 20);
		synelBadgeLengthLabel.setLocation(15, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(synelBadgeLengthLabel);
		
		chkBadgeLength = new JComboBox();
		// Items "0" through "19", so each index equals its number.
		for(int i=0 ; i<20 ; i++)
		{
			chkBadgeLength.addItem(i + "");
		}
		chkBadgeLength.setSize(50, 20);
		chkBadgeLength.setLocation(labelWidth, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(chkBadgeLength);
		
		curNonStandardBadgesTop++;
		JLabel synelBadgeOffsetLabel = new JLabel("Badge Offset: ");
		synelBadgeOffsetLabel.setSize(labelWidth, 20);
		synelBadgeOffsetLabel.setLocation(15, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(synelBadgeOffsetLabel);
		
		chkBadgeOffset = new JComboBox();
		for(int i=0 ; i<20 ; i++)
		{
			chkBadgeOffset.addItem(i + "");
		}
		chkBadgeOffset.setSize(50, 20);
		chkBadgeOffset.setLocation(labelWidth, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(chkBadgeOffset);
		
		curNonStandardBadgesTop++;
		JLabel synelBadgePrependLabel = new JLabel("Badge Prepend: ");
		synelBadgePrependLabel.setSize(labelWidth, 20);
		synelBadgePrependLabel.setLocation(15, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(synelBadgePrependLabel);
		
		txtBadgePrepend = new JTextField();
		txtBadgePrepend.setSize(60, 20);
		txtBadgePrepend.setLocation(labelWidth, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(txtBadgePrepend);

		curNonStandardBadgesTop++;
		JLabel ssDisableInOutSwipeLabel = new JLabel("Disable In/Out/Swipe: ");
		ssDisableInOutSwipeLabel.setSize(labelWidth, 20);
		ssDisableInOutSwipeLabel.setLocation(15, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(ssDisableInOutSwipeLabel);
		
		chkDisableInOutSwipe = new JCheckBox();
		chkDisableInOutSwipe.setSize(20, 20);
		chkDisableInOutSwipe.setLocation(labelWidth, 25 * curNonStandardBadgesTop + 20);
		fNSPanel.add(chkDisableInOutSwipe);
		
		// skip the rows covered by the badges panel
		synelItemNum++;
		// Together with the increment above, this moves from row 14 to row 19 (y=480), just below
		// the badge panel's bottom at 475.
		synelItemNum++;
		synelItemNum++;
		synelItemNum++;
		synelItemNum++;

		JLabel synelCollectMoneyLabel = new JLabel("Collect Money: ");
		synelCollectMoneyLabel.setSize(labelWidth, 20);
		synelCollectMoneyLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelCollectMoneyLabel);
		
		chkCollectMoney = new JCheckBox();
		chkCollectMoney.setSize(40, 20);
		chkCollectMoney.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkCollectMoney);
				
		synelItemNum++;
		JLabel synelCollectMoneyPromptLabel = new JLabel("Money Prompt: ");
		synelCollectMoneyPromptLabel.setSize(labelWidth, 20);
		synelCollectMoneyPromptLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelCollectMoneyPromptLabel);
		
		txtMoneyPrompt = new JTextField();
		txtMoneyPrompt.setSize(160, 20);
		txtMoneyPrompt.setColumns(16);
		txtMoneyPrompt.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtMoneyPrompt);
		
		synelItemNum++;
		JLabel synelMoneyPCLabel = new JLabel("Money Store As: ");
		synelMoneyPCLabel.setSize(labelWidth, 20);
		synelMoneyPCLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelMoneyPCLabel);
		
		cmbMoneyPC = new JComboBox();
		
		// The null-wrapped entry comes first, so "no category" is both selectable and the initial
		// selection.
		cmbMoneyPC.addItem(new PayCatComboItem(null));
		PayCategories pcs = hpMW.getPayCategories();
		// Only extra pay categories are added. This list is reused for the F1 combo below, so both
		// combos offer the same choices.
		List<PayCategory> l = pcs.getPayCategories();
		
		for(int i=0 ; i<l.size() ; i++)
		{
			PayCategory pc = l.get(i);
			
			if(pc.isExtraPayCategory())
			{
				cmbMoneyPC.addItem(new PayCatComboItem(pc));
			}
		}
		cmbMoneyPC.setSize(160, 20);
		cmbMoneyPC.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(cmbMoneyPC);
		
		synelItemNum++;
		JLabel synelChckSchLabel = new JLabel("Check Schedules: ");
		synelChckSchLabel.setSize(labelWidth, 20);
		synelChckSchLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelChckSchLabel);
		
		chkScheduled = new JCheckBox();
		chkScheduled.setSize(40, 20);
		chkScheduled.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(chkScheduled);
		
		synelItemNum++;
		JLabel synelNotSchLabel = new JLabel("Not Scheduled Message: ");
		synelNotSchLabel.setSize(labelWidth, 20);
		synelNotSchLabel.setLocation(5, 25 * synelItemNum + 5);
		add(synelNotSchLabel);
		
		txtNotSchMsg = new JTextField();
		txtNotSchMsg.setSize(160, 20);
		txtNotSchMsg.setColumns(16);
		txtNotSchMsg.setLocation(labelWidth, 25 * synelItemNum + 5);
		add(txtNotSchMsg);
		
		int curF1Top = 0;
		synelItemNum++;		
		// The F1 panel sits at row 24 (y=605) and, being 125 high, ends at y=730.
		JPanel f1Panel = new JPanel(null);
		f1Panel.setLocation(5, 25 * synelItemNum + 5);
		f1Panel.setSize(420, 125);
		f1Panel.setBorder(new TitledBorder("F1 Function (Extra Pay)"));
		add(f1Panel);
		
		JLabel f1EnabledLabel = new JLabel("Enabled: ");
		f1EnabledLabel.setSize(labelWidth, 20);
		f1EnabledLabel.setLocation(15, 25 * curF1Top + 20);
		f1Panel.add(f1EnabledLabel);
		
		chkF1Enabled = new JCheckBox();
		chkF1Enabled.setSize(40, 20);
		chkF1Enabled.setLocation(labelWidth, 25 * curF1Top + 20);
		f1Panel.add(chkF1Enabled);
		
		curF1Top++;
		JLabel f1PromptLabel = new JLabel("Badge Prompt: ");
		f1PromptLabel.setSize(labelWidth, 20);
		f1PromptLabel.setLocation(15, 25 * curF1Top + 20);
		f1Panel.add(f1PromptLabel);
		
		txtF1PromptBadge = new JTextField();
		txtF1PromptBadge.setSize(160, 20);
		txtF1PromptBadge.setColumns(16);
		txtF1PromptBadge.setLocation(labelWidth, 25 * curF1Top + 20);
		f1Panel.add(txtF1PromptBadge);
		
		curF1Top++;
		JLabel fNSPromptLabel = new JLabel("Amount Prompt: ");
		fNSPromptLabel.setSize(labelWidth, 20);
		fNSPromptLabel.setLocation(15, 25 * curF1Top + 20);
		f1Panel.add(fNSPromptLabel);
				
		txtF1PromptAmount = new JTextField();
		txtF1PromptAmount.setSize(160, 20);
		txtF1PromptAmount.setColumns(16);
		txtF1PromptAmount.setLocation(labelWidth, 25 * curF1Top + 20);
		f1Panel.add(txtF1PromptAmount);
		
		curF1Top++;
		JLabel f1StoreAsLabel = new JLabel("Store As: ");
		f1StoreAsLabel.setSize(labelWidth, 20);
		f1StoreAsLabel.setLocation(15, 25 * curF1Top + 20);
		f1Panel.add(f1StoreAsLabel);
		
		cmbF1ExtraPayPC = new JComboBox();
		
		cmbF1ExtraPayPC.addItem(new PayCatComboItem(null));
		// Same filter over the same list as cmbMoneyPC, giving this combo its own item set.
		for(int i=0 ; i<l.size() ; i++)
		{
			PayCategory pc = l.get(i);
			
			if(pc.isExtraPayCategory())
			{
				cmbF1ExtraPayPC.addItem(new PayCatComboItem(pc));
			}
		}
		cmbF1ExtraPayPC.setSize(160, 20);
		cmbF1ExtraPayPC.setLocation(labelWidth, 25 * curF1Top + 20);
		f1Panel.add(cmbF1ExtraPayPC);

		// skip the rows covered by the F1 panel
		synelItemNum++;
		// Five increments in all take the counter from row 24 to row 29, whose y=730 is exactly
		// the F1 panel's bottom edge.
		synelItemNum++;
		synelItemNum++;
		synelItemNum++;
		int curF2Top = 0;
		synelItemNum++;		
		JPanel f2Panel = new JPanel(null);
		f2Panel.setLocation(5, 25 * synelItemNum + 5);
		// At row 29 this panel spans y=730 to 805 and holds only two rows.
		f2Panel.setSize(420, 75);
		f2Panel.setBorder(new TitledBorder("F2 Function (Open Relay)"));
		add(f2Panel);

		JLabel f2EnabledLabel = new JLabel("Enabled: ");
		f2EnabledLabel.setSize(labelWidth, 20);
		f2EnabledLabel.setLocation(15, 25 * curF2Top + 20);
		f2Panel.add(f2EnabledLabel);
			
		chkF2Enabled = new JCheckBox();
		chkF2Enabled.setSize(40, 20);
		chkF2Enabled.setLocation(labelWidth, 25 * curF2Top + 20);
		f2Panel.add(chkF2Enabled);
			
		curF2Top++;
		JLabel f2PromptLabel = new JLabel("Badge Prompt: ");
		f2PromptLabel.setSize(labelWidth, 20);
		f2PromptLabel.setLocation(15, 25 * curF2Top + 20);
		f2Panel.add(f2PromptLabel);
			
		txtF2PromptBadge = new JTextField();
		txtF2PromptBadge.setSize(160, 20);
		txtF2PromptBadge.setColumns(16);
		txtF2PromptBadge.setLocation(labelWidth, 25 * curF2Top + 20);
		f2Panel.add(txtF2PromptBadge);
		
		// skip the rows covered by the F2 panel
		synelItemNum++;
		// Three increments in all take the counter from 29 to 32, whose y=805 is the F2 panel's
		// bottom edge.
		synelItemNum++;
		int curF3Top = 0;
		synelItemNum++;		
		JPanel f3Panel = new JPanel(null);
		f3Panel.setLocation(5, 25 * synelItemNum + 5);
		// At y=805 and 115 high, this panel ends at y=920, the lowest point of the layout and
		// within the 930 height set in init.
		f3Panel.setSize(420, 115);
		f3Panel.setBorder(new TitledBorder("F3 Function (Change CC)"));
		add(f3Panel);

		JLabel f3EnabledLabel = new JLabel("Enabled: ");
		f3EnabledLabel.setSize(labelWidth, 20);
		f3EnabledLabel.setLocation(15, 25 * curF3Top + 20);
		f3Panel.add(f3EnabledLabel);
			
		chkF3Enabled = new JCheckBox();
		chkF3Enabled.setSize(40, 20);
		chkF3Enabled.setLocation(labelWidth, 25 * curF3Top + 20);
		f3Panel.add(chkF3Enabled);
			
		curF3Top++;
		JLabel f3PromptLabel = new JLabel("Badge Prompt: ");
		f3PromptLabel.setSize(labelWidth, 20);
		f3PromptLabel.setLocation(15, 25 * curF3Top + 20);
		f3Panel.add(f3PromptLabel);
			
		txtF3PromptBadge = new JTextField();
		txtF3PromptBadge.setSize(160, 20);
		txtF3PromptBadge.setColumns(16);
		txtF3PromptBadge.setLocation(labelWidth, 25 * curF3Top + 20);
		f3Panel.add(txtF3PromptBadge);

		curF3Top++;
		JLabel f4PromptLabel = new JLabel("CC Prompt: ");
		f4PromptLabel.setSize(labelWidth, 20);
		f4PromptLabel.setLocation(15, 25 * curF3Top + 20);
		f3Panel.add(f4PromptLabel);
			
		txtF3PromptCC = new JTextField();
		txtF3PromptCC.setSize(160, 20);
		txtF3PromptCC.setColumns(16);
		txtF3PromptCC.setLocation(labelWidth, 25 * curF3Top + 20);
		f3Panel.add(txtF3PromptCC);
		
		synelItemNum++;
		synelItemNum++;
		synelItemNum++;
	}
}
