package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show employee upload status for Benefit Plans Upload.
 */
public class GUI_EmpBenefitPlansUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = 3724890314678338513L;

    /**
     * Status dialog for employee benefit plan uploads; only the title passed to the base differs.
     */
    public GUI_EmpBenefitPlansUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Employee Benefit Plans Upload Functionality");
    }

}
