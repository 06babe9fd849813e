/*
 * Dialog for running accrual schedule uploads by hand; it passes only its parent, services and
 * title to Upload_FuncGui_Base and adds nothing else.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for manually performing accrual schedule uploads
 */
public class GUI_ABalancePersonalUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = 9198387704703803731L;

	public GUI_ABalancePersonalUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Accrual Schedule Upload Functionality");
	}
}
