/*
 * Multiple-document source whose entries are ZLDocumentRef objects, so pages can be gathered from
 * documents held by other sources. Each document is resolved through its ref when requested.
 */
package zeyt.mw.terms.printer;

import java.util.Collection;

import zeyt.layout.ZLDocument;

public class ZLDocumentSource_ZLDocumentRef extends ZLDocumentSource_MultipleBase<ZLDocumentRef> {
	
	public void addZLDocumentRef(ZLDocumentRef dRef) {
		add(dRef);
	}
	
	public void addZLDocumentRefs(Collection<ZLDocumentRef> col) {
		addAll(col);
	}

	public ZLDocumentRef getDocumentRef( int docIndex ) {
		return get( docIndex );
	}

	@Override
	public ZLDocument getDocument(int docIndex) {
		ZLDocumentRef docRef = getDocumentRef(docIndex);
		return docRef.getDocument();
	}
}
