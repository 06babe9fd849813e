/*
 * Contract for a middleware device: it is set up with its info, the middleware, the logger and the
 * preferences, then takes text messages and is stopped.
 */
package zeyt.mw;

public interface MWDevice {
	public void stopRunning();
	public Object sendMessage(String msg, String args);
	public MWDeviceInfo getDevInfo();
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs);
}
