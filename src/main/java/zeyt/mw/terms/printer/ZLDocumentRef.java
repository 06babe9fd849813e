/*
 * Wraps one document of another ZLDocumentSource, named by its index, and exposes it as a
 * one-document source. The document is fetched from the underlying source on each call rather than
 * held.
 */
package zeyt.mw.terms.printer;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public class ZLDocumentRef implements ZLDocumentSource {

	private final ZLDocumentSource docSource;
	private final int docNum;

	public ZLDocumentRef( ZLDocumentSource _docSource, int _docNum ) {
		this.docSource = _docSource;
		this.docNum = _docNum;
	}

	public ZLDocument getDocument() {
		return docSource.getDocument(docNum);
	}

	public ZLDocumentSource getDocumentSource() {
		return docSource;
	}

	public int getDocumentNum() {
		return docNum;
	}
	
	/**
	 * Refs are equal when they point at equal sources with the same index; hashCode uses the same
	 * two fields to stay consistent.
	 */
	public boolean equals(Object o) {
		if (o instanceof ZLDocumentRef)
			return equals((ZLDocumentRef)o);
		
		return false;
	}
	
	public boolean equals(ZLDocumentRef o) {
		// A null argument here throws NullPointerException, while the Object overload returns
		// false for null.
		return o.docSource.equals(this.docSource) && o.docNum == this.docNum;  
	}
	
	public int hashCode() {
		return this.docSource.hashCode() ^ this.docNum;
	}
	
	@Override
	public int getNumPages() {
		return getDocument().getNumPages();
	}

	@Override
	public int getNumDocuments() {
		return 1;
	}

	@Override
	public ZLDocument getDocument(int docIndex) {
		// Only index 0 is valid, since this source holds exactly one document.
		if (docIndex!=0) 
			throw new IndexOutOfBoundsException(docIndex + " not valid, docIndex >= 0 && pageIndex<1");
		return getDocument();
	}

	@Override
	public ZLDocument getDocumentAtPage(int pageIndex) {
		// Checks bounds against the referenced document's page count: with 3 pages, indexes 0 to 2
		// return the document and 3 throws.
		if (pageIndex >=0 && pageIndex < getDocument().getNumPages())
			return getDocument();
		throw new IndexOutOfBoundsException(pageIndex + " not valid, pageIndex >= 0 && pageIndex<" + getDocument().getNumPages());
	}

	@Override
	public ZLPage getPage(int pageIndex) {
		return getDocument().getPage(pageIndex);
	}
}
