/*
 * Contract for a device settings editor: it is set up with the middleware, the device and whether
 * the device class may be edited, and doSave() returns a boolean result.
 */
package zeyt.mw;

public interface MWDeviceSettings {
	public void init(HandPunchMW hpMW, MWDeviceInfo dev, boolean aAllowEditDeviceClass);
	public boolean doSave();
}
