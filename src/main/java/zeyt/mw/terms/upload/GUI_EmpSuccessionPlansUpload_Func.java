package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show employee upload status for Succession Plans Upload.
 */
public class GUI_EmpSuccessionPlansUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = 8837403500488454753L;

	/**
	 * Status dialog for employee succession plan uploads; only the title passed to the base
	 * differs.
	 */
	public GUI_EmpSuccessionPlansUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Employee Succession Plans Upload Functionality");
    }

}
