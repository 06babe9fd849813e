/*
 * Serves an HTML status page for the middleware, after first acting on an optional ACTION request
 * parameter that shows or hides the GUI of the HandPunchMW instance passed to the constructor. The
 * page lists connection status, JVM and user system properties, pending message count,
 * installation details and every print service found by PrinterJob.lookupPrintServices, each as a
 * label/value table row written by writeInfo.
 */
package zeyt.mw;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PrintWriter;

import javax.print.PrintService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 5640288019677562016L;

	/**
	 * Main instance
	 */
	protected HandPunchMW hpMW = null;

	/**
	 * Logger
	 */
	protected MWLogger mwLog = null;

	/**
	 * Preferences
	 */
	protected MWPreferences mwPrefs = null;

	/**
	 * Constructor
	 */
	public ConfigServlet(HandPunchMW hpMw, MWLogger logger, MWPreferences prefs) {
		hpMW  = hpMw;
		mwLog = logger;
		mwPrefs = prefs;
	}

	/**
	 * Writes one three-cell table row: the label right-aligned in bold with a trailing colon, a
	 * spacer cell, then the value; both strings are written as given.
	 */
	public void writeInfo(PrintWriter out, String label, String val) {
		out.write("<tr><td align=right style='font-size:12px;font-weight:bold'>");
		out.write(label);
		out.write(":</td><td>&nbsp</td><td style='font-size:12px'>");
		out.write(val);
		out.write("</td></tr>");
	}
	/**
	 * Standard Servlet service call. Shows or hides the GUI on request and writes a status page.
	 *
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.write("<html>");
		out.write("<title>WebApps Middleware v"+HandPunchMW.VERSION+"</title>");
		out.write("<body>");

		// Let the user setup some settings ...
		if (request.getParameter("ACTION") != null) {
			String sACTION = request.getParameter("ACTION");
			// Matching ignores case, so SHOW or show both work; any other value changes nothing
			// and the page is still written.
			if ("SHOW".equalsIgnoreCase(sACTION)) {
				hpMW.showGUI();
			} else if ("HIDE".equalsIgnoreCase(sACTION)) {
				hpMW.getGUI().doHide();
			}
		}

		out.write("<center>");
		out.write("<div style='margin-top:80px;border:1px solid #aaa;width:500px;padding:5px;text-align:left;'>");

		out.write("<fieldset style='padding:10px'><legend>Information</legend>");

		String status = hpMW.getWebAppsConnectionStatus();
		out.write("<table cellpadding=0 cellspacing=0>");

		// A null status from getWebAppsConnectionStatus is shown as "OK"; any non-null string is
		// shown as it is.
		writeInfo(out, "Status", (status == null ? "OK" : status));
		writeInfo(out, "JVM", System.getProperty("java.vm.version"));
		writeInfo(out, "Java Home", System.getProperty("java.home"));
		writeInfo(out, "User Directory", System.getProperty("user.dir"));
		writeInfo(out, "User Home", System.getProperty("user.home"));
		writeInfo(out, "User Timezone", System.getProperty("user.timezone"));
		writeInfo(out, "User Name", System.getProperty("user.name"));
		writeInfo(out, "# Pending Messages", "" + hpMW.getNumPendingMessages());
		writeInfo(out, "Installation", "" + mwPrefs.getDescription());
		writeInfo(out, "Installation Id", "" + mwPrefs.getInstallationId());
		writeInfo(out, "Instance Id", "" + hpMW.getId());

		out.write("</table>");
		out.write("</fieldset>");
		out.write("<br>");
		out.write("<fieldset style='padding:10px'><legend>Printers</legend>");
		out.write("<table cellpadding=0 cellspacing=0>");

		PrintService[] psList = PrinterJob.lookupPrintServices();
		// Printers are numbered from 1 in the order lookupPrintServices returns them; with no
		// printers the table is empty.
		for(int i=0;i<psList.length;i++) {
			writeInfo(out, (i+1)+"", psList[i].getName());
		}
		out.write("</table>");
		out.write("</fieldset>");
		out.write("</div>");
		out.write("</center>");

		out.write("</body>");
		out.write("</html>");
	}
}
