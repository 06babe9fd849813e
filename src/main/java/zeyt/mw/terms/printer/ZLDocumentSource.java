/*
 * Gives document-level and page-level access to a set of laid-out documents.
 */
package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public interface ZLDocumentSource {
	
	public int getNumPages();

	public int getNumDocuments();

	public ZLDocument getDocument(int docIndex);

	public ZLDocument getDocumentAtPage(int pageIndex);

	public ZLPage getPage(int pageIndex);
}
