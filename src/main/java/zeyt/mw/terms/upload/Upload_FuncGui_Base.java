/*
 * Shared base for upload function dialogs that adds nothing to FuncGui_Base and forwards the
 * parent, device info and title to it.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.terms.gui.FuncGui_Base;

public class Upload_FuncGui_Base extends FuncGui_Base {
	private static final long serialVersionUID = 4462491271542896702L;

	public Upload_FuncGui_Base(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, String title) {
		super(parent, _hpMW, _devInfo, title);
	}
}
