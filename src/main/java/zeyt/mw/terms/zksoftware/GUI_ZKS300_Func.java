/*
 * Subclass that opens the shared ZK function dialog unchanged for its device, adding no behavior.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ZKS300_Func extends GUI_ZK_Func {
	public GUI_ZKS300_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo);
	}
}
