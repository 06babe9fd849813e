/*
 * Subclass of GUI_RSI_Serial_Func whose constructor passes the owner frame, middleware and device
 * info unchanged to the superclass.
 */
package zeyt.mw.terms.rsi;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_RSI4000_Serial_Func extends GUI_RSI_Serial_Func {
	private static final long serialVersionUID = -6353586146897313476L;

	public GUI_RSI4000_Serial_Func(Frame parent, HandPunchMW _hpMW,MWDeviceInfo _devInfo) {
		super(parent,_hpMW,_devInfo);
	}

}
