/*
 * Runs an embedded Jetty server for one configured device and hands every request ending in .jsp
 * to an ATSProxyServlet. init stores the device info and services and then starts the server, so
 * it must run before the other methods, all of which reach the device info through getDevInfo.
 * getDevInfo prefers the current info that HandPunchMW holds for the cached device id and falls
 * back to the cached copy.
 */
package zeyt.mw.terms.ats;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;

public class ATSProxy implements MWDevice {
	protected MWDeviceInfo cached_devInfo;

	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected Server server = null;

	public void startServer() throws Exception {
		MWDeviceInfo devInfo = getDevInfo();
		// The port comes from the device setting PORT_TO_WAIT_ON, or 7878 when it is unset, the
		// same default GUI_ATSProxy_Settings shows.
		server = new Server(devInfo.getValue("PORT_TO_WAIT_ON", 7878));
		server.setAttribute("Test", Boolean.FALSE);
		ServletContextHandler root = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
		server.setHandler(root);
		ATSProxyServlet atsProxyServlet = new ATSProxyServlet(devInfo, hpMW, mwLog, mwPrefs);
		root.addServlet(new ServletHolder(atsProxyServlet), "*.jsp");
		server.start();
	}

	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		try {
			startServer();
		} catch (Exception ex) {
			error("Could not start server", ex);
			return false;
		}
		// true only if startServer returned and Jetty reports the server as started.
		return server != null && server.isStarted();
	}

	public void stopRunning() {
		try {
			server.stop();
		} catch (Exception ex) {
			error("Could not stop server", ex);
		}
	}

	public Object sendMessage(String messageType, String data) {
		// Returns null for every message type.
		Object objToRet = null;
		return objToRet;
	}

	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}

	public void log(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		// The log source reads ATSProxy- followed by the current device name.
		mwLog.log("ATSProxy" + "-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("ATSProxy" + "-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("ATSProxy" + "-" + devInfo.getName(), msg, e);
	}
}
