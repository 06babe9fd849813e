package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show employee upload status for Deduction Upload.
 */
public class GUI_EmpDeductionUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = 616870040639190814L;

    /**
     * Status dialog for employee deduction uploads; only the title passed to the base differs.
     */
    public GUI_EmpDeductionUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Employee Deductions Upload Functionality");
    }

}
