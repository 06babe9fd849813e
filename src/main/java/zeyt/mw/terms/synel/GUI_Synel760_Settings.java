/*
 * Synel settings variant whose only change is that isFunctionKeySep always returns true.
 */
package zeyt.mw.terms.synel;

import zeyt.mw.MWDeviceSettings;

public class GUI_Synel760_Settings extends GUI_Synel_Settings implements MWDeviceSettings {
	
	private static final long serialVersionUID = -6425566483749790130L;

	@Override
	protected boolean isFunctionKeySep() {
		return true;
	}
	
}
