/*
 * Renders a one-page printer test sheet. It draws a rounded frame, then label/value rows with the
 * terminal's printer settings and the middleware identity, then a signature image in the lower
 * right. Below the rows it prints a ladder of text sizes, each paired with a sample in the
 * Printer's MICR font. The values come from the Printer's device info and the middleware
 * preferences; any page index other than 0 reports no page.
 */
package zeyt.mw.terms.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.print.attribute.standard.MediaTray;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class SamplePage implements Printable {

	protected Printer myPrinter;
	protected MediaTray tray;

	public SamplePage(Printer printer, MediaTray mediaTray) {
		myPrinter = printer;
		tray = mediaTray;
	}
	
	public MWDeviceInfo getDevInfo() {
		return myPrinter.getDevInfo();
	}
	
	/**
	 * The print system may call this more than once for page 0, so drawing depends only on the
	 * arguments and fields.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		Graphics2D g2d = (Graphics2D)g;
		if (pageIndex == 0) {
			g2d.setColor(Color.black);
			// The frame spans x 13 to 599 and y 13 to 779; those right and bottom edges are reused
			// below to place the image.
			int top = 13;
			int left = 13;
			int w_ = 586;
			int h_ = 766;
			int ovalWidth = 15;
			int ovalHeight = 15;
			g2d.drawRoundRect( left, top, w_, h_, ovalWidth, ovalHeight );

			// Rows start at y 40 and step down by 15, with labels at x 40 and values at x 200. The
			// tray row appears only when a tray was given, which shifts every later row down.
			int curTop = 40;
			g2d.setFont( new Font("Times New Roman", Font.BOLD, 11) );
			g2d.drawString( "Terminal Name:", 40, curTop );
			g2d.drawString( getDevInfo().getName(), 200, curTop );
			curTop += 15;
			g2d.drawString( "Printer Name:", 40, curTop );
			g2d.drawString( getDevInfo().getValue("PRINTER_NAME",""), 200, curTop );
			if (tray != null) {
				curTop += 15;
				g2d.drawString( "Tray:", 40, curTop );
				g2d.drawString( PrinterUtils.getMediaTrayName(tray), 200, curTop );
			}
			curTop += 15;
			g2d.drawString( "Check Interval (Min):", 40, curTop );
			// Shows 5 and "12.0" when the device info has no value for these keys.
			g2d.drawString( getDevInfo().getValue("PRINTER_CHECK_INTERVAL",5) + "", 200, curTop );
			curTop += 15;
			g2d.drawString( "MICR Size:", 40, curTop );
			g2d.drawString( getDevInfo().getValue("PRINTER_MICR_SIZE","12.0") + "", 200, curTop );
			curTop += 15;
			g2d.drawString( "Middleware IP:", 40, curTop );
			g2d.drawString( myPrinter.getHandPunchMW().getWebAppsConnection().getMyIP(), 200, curTop );
			curTop += 15;
			g2d.drawString( "Middleware Version:", 40, curTop );
			g2d.drawString( HandPunchMW.VERSION, 200, curTop );
			curTop += 15;
			g2d.drawString( "Company Name:", 40, curTop );
			g2d.drawString( myPrinter.getHandPunchMW().getPreferences().getCompId(), 200, curTop );
			curTop += 15;
			g2d.drawString( "Middleware Installation Name:", 40, curTop );
			g2d.drawString( myPrinter.getHandPunchMW().getPreferences().getDescription(), 200, curTop );
			curTop += 15;
			g2d.drawString( "Middleware Installation Id:", 40, curTop );
			g2d.drawString( "" + myPrinter.getHandPunchMW().getPreferences().getInstallationId(), 200, curTop );
			
			// Leaves a 50-unit gap between the info rows and the font ladder.
			curTop += 50;
			try {
				// Places the image so its bottom-right corner sits 5 units inside the frame corner
				// (599, 779). Any failure, including a null image, is logged and the rest of the
				// page still prints.
				Image image = myPrinter.loadImage( "John_Hancock_signature.gif" );
				g2d.drawImage( image,  599- image.getWidth(null) - 5, 779 - image.getHeight(null) - 5, null );
			}
			catch (Exception e) {
				myPrinter.debug( "Could not print image: " + e ); 
			}

			// The ladder covers sizes 4 to 20 (1+i for i from 3 to 19). At size 12 it instead
			// steps in tenths, from 12.0 to 12.9. Each label is right-aligned to end 10 units left
			// of x 300, and the MICR digits start at x 300; without a MICR font only the labels
			// print.
			Font  micr = myPrinter.getMICR();
			for( int i=3; i<20; i++ ) {
				if (i==11) {
					for( int j=0; j<10; j++ ) {
						Font f = new Font("Times New Roman", Font.BOLD, 1+i );
						float fSize = 1+i+(j/10f);
						g2d.setFont( f.deriveFont(fSize) );
						String s = "Font Size (" + fSize + ")"; 
						int fWidth = g2d.getFontMetrics().stringWidth( s );
						g2d.drawString( s, 300 - fWidth - 10, curTop );
						if (micr!=null) {
							g2d.setFont( micr.deriveFont(fSize) );
							g2d.drawString( "1234567890", 300, curTop );
						}
						// Row height comes from the last font set, which is the MICR font when
						// present, plus 5.
						curTop+=5+g2d.getFontMetrics().getHeight();
					}
				}
				else {
					Font f = new Font("Times New Roman", Font.BOLD, 1+i );
					g2d.setFont( f );
					String s = "Font Size (" + (1+i) + ")"; 
					int fWidth = g2d.getFontMetrics().stringWidth( s );
					g2d.drawString( s, 300 - fWidth - 10, curTop );
					if (micr!=null) {
						g2d.setFont( micr.deriveFont(1f+i) );
						g2d.drawString( "1234567890", 300, curTop );
					}
					curTop+=5+g2d.getFontMetrics().getHeight();
				}
			}
			
			return Printable.PAGE_EXISTS;
		}

		return Printable.NO_SUCH_PAGE;
	}	
}
