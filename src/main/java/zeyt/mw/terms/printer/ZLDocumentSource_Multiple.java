/*
 * Document source over ZLDocument objects copied in order at construction, so a document's index
 * is its list position.
 */
package zeyt.mw.terms.printer;

import java.util.Collection;

import zeyt.layout.ZLDocument;

public class ZLDocumentSource_Multiple extends ZLDocumentSource_MultipleBase<ZLDocument> {
	
	public ZLDocumentSource_Multiple(Collection<? extends ZLDocument> docs) {
		this.addAll(docs);
	}
	
	@Override
	public ZLDocument getDocument(int docIndex) {
		return get( docIndex );
	}
}
