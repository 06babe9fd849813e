/*
 * Passes each MWDevice call on to the wrapped device and catches any Throwable it throws. The
 * error is logged under the name of the method, and the call returns null, false or nothing
 * instead, so no exception reaches the caller.
 */
package zeyt.mw;

public class MWDevice_Wrapper implements MWDevice {
	MWDevice d;
	MWLogger l;
	public MWDevice_Wrapper(MWDevice _d, MWLogger _l) {
		d = _d;
		l = _l;
	}
	
	/**
	 * Logs the error under the class name "MWDevice_Wrapper" and the method name passed in.
	 */
	private void handle(String location, Throwable e) {
		l.error("MWDevice_Wrapper", location, e);
	}
	
	public void stopRunning() {
		try {
			d.stopRunning();
		} catch (Throwable e) {
			handle("stopRunning", e);
		}		
	}
	public Object sendMessage(String msg, String args) {
		try {
			return d.sendMessage(msg, args);
		} catch (Throwable e) {
			handle("sendMessage", e);
			// On failure the caller gets null, the same as a device that really returned null.
			return null;
		}		
	}
	public MWDeviceInfo getDevInfo() {
		try {
			return d.getDevInfo();
		} catch (Throwable e) {
			handle("getDevInfo", e);
			return null;
		}		
	}
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		try {
			return d.init(_devInfo, _hpMW, _mwLog, _mwPrefs);
		} catch (Throwable e) {
			handle("init", e);
			return false;
		}		
	}
	/**
	 * Gives the wrapped device itself, whose calls are no longer guarded.
	 */
	public MWDevice getDevice() { return d; }
}
