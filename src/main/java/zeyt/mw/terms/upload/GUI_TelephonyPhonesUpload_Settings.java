/*
 * Adds an "Allow Overriding" checkbox to the scheduler-based upload settings panel and stores its
 * state under prefix + "_FORCE_UPDATE". createCommonSettingsPanel places the checkbox below the
 * base controls, init loads the flag for existing entries, and doSave writes it.
 */
package zeyt.mw.terms.upload;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_TelephonyPhonesUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 8610437501789361821L;
	protected JCheckBox chkForceUpdate;

	public GUI_TelephonyPhonesUpload_Settings(){
		super("TELEPHONY_PHONES_UPLOAD", false);
	}

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		super.init(_hpMW, _devInfo, bAddNew);

		if(!bAddNew){
			// New entries keep the checkbox unselected, and existing entries with no stored flag
			// read false.
			chkForceUpdate.setSelected(devInfo.getValue(prefix.concat("_FORCE_UPDATE"), false));
		}
	}

	@Override
	public boolean doSave() {
		boolean bOK = super.doSave();
		// The flag is stored only when the base save succeeds, so a rejected save leaves the old
		// value.
		if(bOK){
			devInfo.setValue(prefix.concat("_FORCE_UPDATE"), chkForceUpdate.isSelected());
		}
		return bOK;
	}

	@Override
	protected void createCommonSettingsPanel() {
		super.createCommonSettingsPanel();

		int curTopLocal =  curTop;
		
		int labelWidth = 290;
		int uploadBoxWidth = 100;
		
		curTopLocal += 15;
		
		chkForceUpdate = new JCheckBox();
		chkForceUpdate.setSize(uploadBoxWidth, 20);
		// x = 290 - 4 = 286, near the right end of the 290-wide label row.
		chkForceUpdate.setLocation(labelWidth-4, curTopLocal);
		add(chkForceUpdate);

		JLabel skipRecordsWithNoDataLabel = new JLabel("Allow Overriding");
		skipRecordsWithNoDataLabel.setSize(labelWidth, 20);
		skipRecordsWithNoDataLabel.setLocation(5, curTopLocal);
		add(skipRecordsWithNoDataLabel);

		curTopLocal += 25;
		// Later layout code continues below this row, which is 20 pixels high plus a 5-pixel gap.
		curTop = curTopLocal;
	}
}
