/*
 * Relays HTTP requests received by the ATSProxy server to the URL of HandPunchMW's web apps
 * connection and streams the reply back to the caller. proxy rebuilds the request parameters as a
 * form-encoded body, sends it, copies the answer line by line and reports 0 or -1. service logs
 * the outcome and turns -1 into a 502.
 */
package zeyt.mw.terms.ats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.Encoder;

public class ATSProxyServlet extends HttpServlet {
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected MWDeviceInfo cached_devInfo;

	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	public ATSProxyServlet(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		this.cached_devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
	}

	/**
	 * The proxy call runs first; the log line then reports its result with the MySerial,
	 * InstallationId and Command parameters. A failed call answers 502 unless part of the reply
	 * has gone out.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int res = proxy(request, response);
		String ip = request.getRemoteAddr();
		String serial = request.getParameter("MySerial");
		String installationId = request.getParameter("InstallationId");
		String command = request.getParameter("Command");
		if (res == 0) {
			mwLog.log("ATSProxy", "Request OK: (" + ip + "): " + command + ": Serial#" + serial + ", MW#" + installationId);
		} else {
			mwLog.error("ATSProxy", "Request ERROR: (" + ip + "): " + command + ": Serial#" + serial + ", MW#" + installationId);
			if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
		}
	}

	private int proxy(final HttpServletRequest request, final HttpServletResponse response) {
		String url = hpMW.getWebAppsConnection().getURL();
		try {
			URL u = new URL(url);
			URLConnection uConn = u.openConnection();
			// A Proxy-Authorization header with Basic credentials is added only when a proxy port
			// above zero and a non-blank proxy server are both configured.
			if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
				String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
				uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}
			// Enabling output makes an HTTP connection send a POST that carries the body written
			// below.
			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(uConn.getOutputStream());
			Enumeration<?> enm = request.getParameterNames();
			int prmNum = 0;
			while (enm.hasMoreElements()) {
				// Puts & before every parameter except the first, e.g. MySerial=AB1&Command=Ping.
				// Names are written unencoded, and only the first value of a repeated parameter is
				// sent.
				if (prmNum > 0) out.print("&");
				String prm = (String) enm.nextElement();
				String val = request.getParameter(prm);
				out.print(prm);
				out.print('=');
				out.print(Encoder.URL.encode(val));
				prmNum++;
			}
			out.flush();
			out.close();
			// Reading the reply sends the request. For HTTP, an error status makes getInputStream
			// throw, so proxy returns -1 and the client gets a 502.
			BufferedReader inFromServer = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
			OutputStream outputStream = response.getOutputStream();
			try {
				String inputLine = null;
				while ((inputLine = inFromServer.readLine()) != null) {
					// Lines are re-encoded with the platform default charset and each one ends
					// with a plain newline, so carriage returns in the reply are dropped.
					outputStream.write(inputLine.getBytes());
					outputStream.write('\n');
				}
				outputStream.flush();
			} finally {
				// Both streams are closed even when copying fails, and errors from close are
				// ignored.
				try { inFromServer.close(); } catch (Exception ex) { }
				try { outputStream.close(); } catch (Exception ex) { }
			}
			return 0;
		} catch (IOException e) {
			mwLog.error("ATSProxy", "Internal exception", e);
			return -1;
		} catch (Exception e) {
			mwLog.error("ATSProxy", "Internal exception", e);
			return -1;
		}
	}
}
