/*
 * Opens the company information upload function window by passing the parent frame, main
 * application object, device info and a fixed label string to Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * Functionality GUI to show company information upload status.
 */
public class GUI_CompanyInformationUpload_Func extends Upload_FuncGui_Base {
	
	private static final long serialVersionUID = 5837887290152910697L;

    public GUI_CompanyInformationUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
    	super(parent, _hpMW, _devInfo, "Company Information Upload Functionality");
    }

}
