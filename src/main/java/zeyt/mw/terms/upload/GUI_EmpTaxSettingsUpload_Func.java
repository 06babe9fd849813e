package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show employee upload status for Tax Settings Upload.
 */
public class GUI_EmpTaxSettingsUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = -3540195798911084415L;

    /**
     * Status dialog for employee tax settings uploads; only the title passed to the base differs.
     */
    public GUI_EmpTaxSettingsUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Employee Tax Settings Upload Functionality");
    }

}
