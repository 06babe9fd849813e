/*
 * Dialog for running cost center list uploads; it passes only its parent, services and title to
 * Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for performing Cost Center List uploads
 */
public class GUI_CCListUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = 1838715574942479661L;

	public GUI_CCListUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "CCList Upload Functionality");
	}
}
