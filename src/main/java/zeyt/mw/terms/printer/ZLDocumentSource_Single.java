/*
 * Document source for exactly one ZLDocument: only document index 0 is valid, and page indexes
 * pass straight to the document.
 */
package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLDocumentSource_Single implements ZLDocumentSource {

	private final ZLDocument zlDoc;

	public ZLDocumentSource_Single(ZLDocument _zlDoc) {
		this.zlDoc = _zlDoc; 
	}

	@Override
	public int getNumPages() {
		return zlDoc.getNumPages();
	}

	@Override
	public int getNumDocuments() {
		return 1;
	}

	@Override
	public ZLDocument getDocument(int docIndex) {
		if (docIndex!=0) 
			throw new IndexOutOfBoundsException(docIndex + " not valid, docIndex >= 0 && pageIndex < 1");
		return zlDoc;
	}

	@Override
	public ZLDocument getDocumentAtPage(int pageIndex) {
		// Checks the page range here, unlike getPage, which leaves bounds to the document itself.
		if (pageIndex >=0 && pageIndex < zlDoc.getNumPages())
			return zlDoc;
		throw new IndexOutOfBoundsException(pageIndex + " not valid, pageIndex >= 0 && pageIndex<" + zlDoc.getNumPages());
	}

	@Override
	public ZLPage getPage(int pageIndex) {
		return zlDoc.getPage(pageIndex);
	}
}
