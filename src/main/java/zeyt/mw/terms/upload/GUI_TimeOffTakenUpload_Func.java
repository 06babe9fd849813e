/*
 * Time-off-taken upload dialog that passes its arguments unchanged to the shared upload dialog
 * base and adds only a fixed title.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_TimeOffTakenUpload_Func extends Upload_FuncGui_Base {
	private static final long serialVersionUID = -890985257745155943L;

	public GUI_TimeOffTakenUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Time Off Taken Upload Functionality");
	}
}
