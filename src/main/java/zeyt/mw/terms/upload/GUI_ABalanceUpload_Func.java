/*
 * Dialog for running accrual balance uploads by hand; it only passes its title and services to
 * Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for manually performing accrual balance uploads
 */
public class GUI_ABalanceUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = -2393364468605401602L;

	public GUI_ABalanceUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Accrual Balances Upload Functionality");
	}
}
