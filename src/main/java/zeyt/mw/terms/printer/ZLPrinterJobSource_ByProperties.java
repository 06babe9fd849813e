/*
 * Groups documents into print jobs by their print settings and starts a new job whenever a
 * document's settings differ from the current job's, so only runs of adjacent documents share a
 * job. Settings come from each document's first page, built the same way as in the per-document
 * source. Documents without a first page are logged and skipped without ending the current run.
 * Each job hands out its documents through a newly built ZLDocumentSource_ZLDocumentRef.
 */
package zeyt.mw.terms.printer;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLPrinterJobSource_ByProperties implements ZLPrinterJobSource {
    List<MyPrintJob> printJobs = new ArrayList<MyPrintJob>();
    private Printer printer;

    public ZLPrinterJobSource_ByProperties(Printer myPrinter, String sName, ZLDocumentSource zlDocSource) {
        this.printer = myPrinter;
        int numDoc = zlDocSource.getNumDocuments();
        MyPrintJob currentPrintJob = null;
        for (int iDoc = 0; iDoc < numDoc; iDoc++) {
            ZLDocument zlDoc = zlDocSource.getDocument(iDoc);
            ZLPage zlPage = zlDoc.getPage(0);
            if (zlPage == null) {
                myPrinter.error("Missing page for " + sName + " " + (iDoc + 1) + " of " + numDoc);
                continue;
            }
            ZLPrintJobProperties props = new ZLPrintJobProperties();
            if (zlPage.getActualHeight() < zlPage.getActualWidth()) {
                props.setSize(zlPage.getActualHeight(), zlPage.getActualWidth());
                props.setImageableArea(13, 13, 586, 982);
                props.setOrientation(PageFormat.PORTRAIT);
                props.setMediaTray(printer.getDevInfo().getValue("PRINTER_MEDIA_TRAY_DEFAULT", null));
            } else {
                props.setSize(zlPage.getActualWidth(), zlPage.getActualHeight());
                props.setImageableArea(13, 13, 586, 982);
                props.setOrientation(PageFormat.PORTRAIT);
                props.setMediaTray(printer.getDevInfo().getValue("PRINTER_MEDIA_TRAY_DEFAULT", null));
            }
            // E.g. documents 1 and 2 on one size, 3 on another and 4 back on the first give three
            // jobs, "Jobs 1-2 of 4", "Jobs 3 of 4" and "Jobs 4 of 4"; document 4 does not rejoin
            // the first job.
            if (null == currentPrintJob || !currentPrintJob.props.equals(props)) {
                currentPrintJob = new MyPrintJob(sName, iDoc, numDoc, props);
                printJobs.add(currentPrintJob);
            }
            currentPrintJob.addMyDoc(iDoc, new ZLDocumentRef(zlDocSource, iDoc));
        }
    }

    private class MyPrintJob implements ZLPrinterJob {
        ZLPrintJobProperties props;

        /**
         * iFrom is the 0-based position of the job's first document; iTo is set by addMyDoc, which
         * the constructor calls right after creating the job.
         */
        MyPrintJob(String _sName, int _iFrom, int _numDoc, ZLPrintJobProperties _props) {
            sBaseName = _sName;
            iFrom = _iFrom;
            numDocs = _numDoc;
            props = _props;
        }

        List<ZLDocumentRef> myDocList = new ArrayList<ZLDocumentRef>();
        String sBaseName;
        int iFrom;
        int iTo;
        int numDocs;

        /**
         * Documents arrive in ascending order, so iTo ends as the position of the last document
         * added.
         */
        void addMyDoc(int num, ZLDocumentRef myDoc) {
            myDocList.add(myDoc);
            iTo = num;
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
            // Positions are shown 1-based, and a range appears only when the job spans more than
            // one position; a skipped document inside the run still falls within the range, e.g.
            // positions 0 and 2 give "X 1-3 of n".
            String s = sBaseName + " " + (iFrom + 1);
            if (iTo > iFrom)
                s = s + "-" + (iTo + 1);
            s = s + " of " + numDocs;
            return s;
        }

        @Override
        public int getNumCopies() {
            return 1;
        }

        @Override
        public ZLDocumentSource getDocumentSource() {
            // A new source is built on every call from the job's document references.
            ZLDocumentSource_ZLDocumentRef ds = new ZLDocumentSource_ZLDocumentRef();
            ds.addZLDocumentRefs(myDocList);
            return ds;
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
