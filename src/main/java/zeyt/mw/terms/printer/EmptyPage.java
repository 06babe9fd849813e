/*
 * A Printable that draws nothing and reports only page index 0 as existing, so printing it yields
 * one blank page. It keeps the Printer and MediaTray it was built with and reads device info
 * through the printer.
 */
package zeyt.mw.terms.printer;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.print.attribute.standard.MediaTray;

import zeyt.mw.MWDeviceInfo;

public class EmptyPage implements Printable {
	protected Printer myPrinter;
	protected MediaTray tray;
	public EmptyPage(Printer printer, MediaTray mediaTray) {
		myPrinter = printer;
		tray = mediaTray;
	}
	public MWDeviceInfo getDevInfo() {
		return myPrinter.getDevInfo();
	}

	public int print(Graphics graphics, PageFormat pageFormat,
		int pageIndex) throws PrinterException {
		if(pageIndex == 0) {
			return(PAGE_EXISTS);
		}
		return(NO_SUCH_PAGE);
	}
}
