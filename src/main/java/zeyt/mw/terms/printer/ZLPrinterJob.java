/*
 * Describes one print job: its paper, orientation and tray, a display name, a copy count, and the
 * documents to print.
 */
package zeyt.mw.terms.printer;

import java.awt.print.Paper;

public interface ZLPrinterJob {
    public String getMediaTray();

    public Paper getPaper();

    public int getOrientation();

    public String getName();

    public int getNumCopies();

    public ZLDocumentSource getDocumentSource();
}
