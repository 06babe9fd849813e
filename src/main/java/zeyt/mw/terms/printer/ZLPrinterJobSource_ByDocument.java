/*
 * Turns a document source into one print job per document, and each job prints that single
 * document through a ZLDocumentRef. Paper size comes from the document's first page, while the
 * imageable area, portrait orientation and the device's default tray are the same for every job. A
 * document without a first page is logged and gets no job.
 */
package zeyt.mw.terms.printer;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLPrinterJobSource_ByDocument implements ZLPrinterJobSource {
    List<MyPrintJob> printJobs = new ArrayList<MyPrintJob>();
    private Printer printer;

    public ZLPrinterJobSource_ByDocument(Printer myPrinter, String sBaseName, ZLDocumentSource zlDocSource) {
        this.printer = myPrinter;
        int numDoc = zlDocSource.getNumDocuments();
        for (int iDoc = 0; iDoc < numDoc; iDoc++) {
            ZLDocument zlDoc = zlDocSource.getDocument(iDoc);
            ZLPage zlPage = zlDoc.getPage(0);
            // The name is built before the missing-page check, so numbering follows source
            // positions, e.g. "Batch 3 of 5" stays so even when document 2 was skipped.
            String sName = sBaseName + " " + (iDoc + 1) + " of " + numDoc;
            if (zlPage == null) {
                myPrinter.error("Missing page for " + sName);
                continue;
            }
            ZLPrintJobProperties props = new ZLPrintJobProperties();
            // Both branches pass the smaller page dimension first, which Paper.setSize takes as
            // width, so the paper is always taller than wide; e.g. a page 792 wide and 612 high
            // gives paper 612 wide and 792 high.
            if (zlPage.getActualHeight() < zlPage.getActualWidth()) {
                props.setSize(zlPage.getActualHeight(), zlPage.getActualWidth());
                // The imageable area is the same fixed rectangle whatever the page size.
                props.setImageableArea(13, 13, 586, 982);
                props.setOrientation(PageFormat.PORTRAIT);
                // The tray comes from the printer's device info, with null passed as the fallback.
                props.setMediaTray(printer.getDevInfo().getValue("PRINTER_MEDIA_TRAY_DEFAULT", null));
            } else {
                props.setSize(zlPage.getActualWidth(), zlPage.getActualHeight());
                props.setImageableArea(13, 13, 586, 982);
                props.setOrientation(PageFormat.PORTRAIT);
                props.setMediaTray(printer.getDevInfo().getValue("PRINTER_MEDIA_TRAY_DEFAULT", null));
            }
            MyPrintJob currentPrintJob = new MyPrintJob(sName, props, new ZLDocumentRef(zlDocSource, iDoc));
            printJobs.add(currentPrintJob);
        }
    }

    /**
     * Job with a fixed name and fixed properties; it always asks for one copy.
     */
    private class MyPrintJob implements ZLPrinterJob {
        private final String name;
        private final ZLPrintJobProperties props;
        private final ZLDocumentRef docRef;

        public MyPrintJob(String name, ZLPrintJobProperties props, ZLDocumentRef docRef) {
            this.name = name;
            this.props = props;
            this.docRef = docRef;
        }

        @Override
        public String getMediaTray() {
            return props.getMediaTray();
        }

        @Override
        public Paper getPaper() {
            return props.getPaper();
        }

        @Override
        public int getOrientation() {
            return props.getOrientation();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getNumCopies() {
            return 1;
        }

        @Override
        public ZLDocumentSource getDocumentSource() {
            return docRef;
        }
    }

    @Override
    public int getNumberPrintJobs() {
        return printJobs.size();
    }

    @Override
    public ZLPrinterJob getPrintJob(int i) {
        MyPrintJob myPrintJob = printJobs.get(i);
        return myPrintJob;
    }

    @Override
    public Printer getPrinter() {
        return printer;
    }
}
