/*
 * Settings panel for automatic update that only shows a fixed label describing the schedule, with
 * nothing to edit. init stores hpMW and the device, takes the log and preferences from hpMW, and
 * places the label by absolute position.
 */
package zeyt.mw.terms.funcs;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.terms.forms.Form_Scheduler;

public class GUI_AutomaticUpdate_Settings extends JPanel implements MWDeviceSettings {

	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected Form_Scheduler schedulerPanel;
	
	protected int curTop = 5;
	HandPunchMW hpMW;
	
	private String prefix = "AUTOMATICUPDATE";
	protected String logPrefix = "AutomaticUpdate";
	
	
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;
		setLayout(null);
		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();
		
		JLabel labelExplanation = new JLabel("Runs Every Saturday At 5:00 AM.");
		labelExplanation.setSize(200, 20);
		labelExplanation.setLocation(125, 5);
		add(labelExplanation);
	}

	public boolean doSave() {
		// Always succeeds and stores nothing, since the schedule is fixed in the worker thread.
		boolean bOK = true;
		
		return bOK;
	}	
}
