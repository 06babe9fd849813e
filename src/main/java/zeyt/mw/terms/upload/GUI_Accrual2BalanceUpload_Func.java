/*
 * Dialog for running Accrual 2 balance uploads; it only hands its parent, services and title to
 * Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for performing Accrual 2 balance uploads
 */
public class GUI_Accrual2BalanceUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = -2393364468605401603L;

	public GUI_Accrual2BalanceUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Accrual 2 Balances Upload Functionality");
	}
}
