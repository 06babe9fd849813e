/*
 * Supplies an indexed list of print jobs and the printer they target.
 */
package zeyt.mw.terms.printer;

public interface ZLPrinterJobSource {
    public int getNumberPrintJobs();

    public ZLPrinterJob getPrintJob(int i);

    public Printer getPrinter();
}
