package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show employee upload status for Direct Deposit Upload.
 */
public class GUI_EmpDirectDepositUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = -458980195056903747L;

    /**
     * Status dialog for employee direct deposit uploads; only the title passed to the base
     * differs.
     */
    public GUI_EmpDirectDepositUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Employee Direct Deposit Upload Functionality");
    }

}
