/*
 * Keeps an ordered list of documents and a lazily built page index that maps each overall page
 * number to a document and a page within it. Subclasses add documents through add or addAll, which
 * drop the index. They also supply getDocument, which turns a stored element into a ZLDocument.
 */
package zeyt.mw.terms.printer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;

public abstract class ZLDocumentSource_MultipleBase<D> implements ZLDocumentSource {

	private List<D> docList = new ArrayList<D>(10);
	
	/* Page index: maps each overall page to its document and page within that document */ 
	private List<MyPage> pageIndex;
	
	protected final void add(D doc) {
		docList.add(doc);
		pageIndex = null; //Regenerate lazy-loaded cache! 
	}
	
	protected final void addAll(Collection<? extends D> docs) {
		for( D doc : docs ) {
			add(doc);
		}
	}

	@Override
	public final int getNumPages() {
		return getPages().size();
	}
	
	@Override
	public final int getNumDocuments() {
		return docList.size();
	}

	@Override
	public final ZLDocument getDocumentAtPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);
		return getDocument(p.docNumber);
	}
	
	@Override
	public final ZLPage getPage(int pageIndex) {
		MyPage p = getMyPage(pageIndex);
		ZLDocument zlDoc = getDocument(p.docNumber);
		ZLPage zlPage = zlDoc.getPage(p.docPageNumber);
		return zlPage;
	}

	protected final D get(int docIndex) {
		return docList.get(docIndex);
	}
	
	@Override
	public abstract ZLDocument getDocument(int docIndex);
	
	//======== Indexing ========
	
	private List<MyPage> getPages() {
		// Built on first use after a change. Page counts are read at build time, so a page count
		// that changes later is missed until the next add. For example, documents with 2 and 3
		// pages give (0,0), (0,1), (1,0), (1,1), (1,2), so overall page 3 is page 1 of document 1.
		if (pageIndex == null) {
			int numDoc = getNumDocuments();
			//Approx x3 pages per document 
			pageIndex = new ArrayList<MyPage>(numDoc*3);  
			for(int docIndex = 0; docIndex < numDoc; docIndex++) {
				ZLDocument zlDoc = getDocument(docIndex);
				for(int docPageIndex = 0; docPageIndex<zlDoc.getNumPages(); docPageIndex++) {
					MyPage myPage = new MyPage(docIndex,docPageIndex);
					pageIndex.add(myPage);
				}
			}
		}
		return pageIndex;
	}
	
	private static class MyPage {
		final int docNumber;
		final int docPageNumber;
		
		MyPage(int docNumber,int docPageNumber) {
			this.docNumber=docNumber;
			this.docPageNumber=docPageNumber;
		}
	}

	private MyPage getMyPage(int pageIndex) {
		// An out-of-range index throws IndexOutOfBoundsException with a message stating the valid
		// range.
		if (pageIndex >=0 && pageIndex < getNumPages()) {
			MyPage page = getPages().get( pageIndex ); 
			return page;
		}
		throw new IndexOutOfBoundsException(pageIndex + " not valid, index >= 0 && index<" + getNumPages());
	}
}
