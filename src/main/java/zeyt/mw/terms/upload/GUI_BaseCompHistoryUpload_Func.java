/*
 * Dialog for running base compensation history uploads; it passes only its parent, services and
 * title to Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * GUI class for performing base compensation history uploads
 */
public class GUI_BaseCompHistoryUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = 6537083984918989757L;

	public GUI_BaseCompHistoryUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Base Compensation History Upload Functionality");
	}
}
