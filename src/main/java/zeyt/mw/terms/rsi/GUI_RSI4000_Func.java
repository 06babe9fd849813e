/*
 * Subclass of GUI_RSI_Func that passes the owner frame, middleware and device info straight to the
 * superclass.
 */
package zeyt.mw.terms.rsi;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_RSI4000_Func extends GUI_RSI_Func {
	private static final long serialVersionUID = -174900015068250276L;

	public GUI_RSI4000_Func(Frame parent, HandPunchMW _hpMW,MWDeviceInfo _devInfo) {
		super(parent,_hpMW,_devInfo);
	}

}
