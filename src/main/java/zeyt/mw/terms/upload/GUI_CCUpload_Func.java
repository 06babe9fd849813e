/*
 * Dialog for running cost center uploads; it passes only its parent, services and title to
 * Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for performing Cost Center uploads
 */
public class GUI_CCUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = -9085433604090215162L;

	public GUI_CCUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Cost Center Upload Functionality");
	}
}
