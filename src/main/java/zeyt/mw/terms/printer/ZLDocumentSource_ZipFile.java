/*
 * Reads a print batch from a zip archive: a Meta.txt properties entry plus JSON entries that
 * become ZLDocument objects, whose pages are either embedded or stored as separate Page entries.
 * The constructor parses every entry in archive order, numbers each one that loads from 1, and
 * files it as a document, a cover page or an instruction page, with a destination for each cover
 * and instruction entry. Document lookups then use a 0-based position in sorted key order. A flat
 * page list is built from those documents on first use, and a positional cache sits in front of
 * document lookup.
 */
package zeyt.mw.terms.printer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import zeyt.layout.ZLDocument;
import zeyt.layout.ZLPage;
import zeyt.mw.MWUtils;

public class ZLDocumentSource_ZipFile implements ZLDocumentSource {

    private final ZipFile zf;
    private final Printer myPrinter;
    private static final String COVER_PAGE = "CoverPage";
    private static final String INSTRUCTION_PAGE = "InstructionPage";
    private static final String COVER_DESTINATION = "CoverDestination";
    private static final String INSTRUCTION_DESTINATION = "InstructionDestination";
    /**
     * Count of entries kept as documents, taken from documentIndexMap after loading; the
     * NumDocuments value in Meta.txt is only logged.
     */
    private final int numDocuments;
    private int payrollJobType;

    /**
     * Keys are the 1-based entry numbers assigned in the constructor, so they can have gaps where
     * a number went to a cover, instruction or other entry that is not kept here.
     */
    private Map<Integer, ZLDocument> documentIndexMap = new HashMap<Integer, ZLDocument>();
    /**
     * Built lazily by loadDocument from the documentIndexMap values in ascending key order.
     */
    private List<ZLDocument> documents;

    private Map<Integer, ZLDocument> coverPages = new HashMap<Integer, ZLDocument>();
    private Map<Integer, ZLDocument> instructionpages = new HashMap<Integer, ZLDocument>();
    /**
     * Keyed by the same entry numbers as coverPages and instructionpages; each value is the
     * destination read from Meta.txt, with 0 passed as the fallback when the property is missing.
     */
    private Map<Integer, Long> overriddenDestinations = new HashMap<Integer, Long>();

    public ZLDocumentSource_ZipFile(Printer _myPrinter, ZipFile _zf) throws IOException {
        zf = _zf;
        myPrinter = _myPrinter;
        Properties props = new Properties();
        debug("Loading Meta.txt");
        InputStream metaIn = zf.getInputStream(zf.getEntry("Meta.txt"));
        try {
            props.load(metaIn);
        } finally {
            metaIn.close();
        }
        debug("Meta.txt Loaded");
        int totalNumDocuments = MWUtils.parseInt(props.getProperty("NumDocuments"), 0);
        debug("Meta.txt: NumDocuments: " + totalNumDocuments);
        boolean hasOverriddenCoverOrInstructionDestinations = false;
        // Overrides count as present if slot 0 to 5 of either property holds anything other than
        // "0"; a missing property defaults to "0" and does not count.
        for (int i = 0; i < 6; i++) {
            if (!"0".equals(props.getProperty(COVER_DESTINATION + i, "0")) || !"0".equals(props.getProperty(INSTRUCTION_DESTINATION + i, "0"))) {
                hasOverriddenCoverOrInstructionDestinations = true;
                break;
            }
        }

        // Entry number handed to loadZipEntry; it only advances after an entry loads, so an entry
        // that fails passes its number on to the next entry.
        int index = 1;
        Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>) zf.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry zeZipEntry = enumeration.nextElement();
            ZLDocument zlDocument = loadZipEntry(index, zeZipEntry);
            if (null == zlDocument)
                continue;
            // With no overrides, every entry that loadZipEntry returns a document for is kept as a
            // document; with overrides, entries are sorted by the markers in their names.
            if (hasOverriddenCoverOrInstructionDestinations) {
                String entryName = zeZipEntry.getName();
                if (entryName.contains(COVER_PAGE)) {
                    coverPages.put(index, zlDocument);
                    // The single character right after the marker picks the destination slot, e.g.
                    // an entry named CoverPage3.txt reads CoverDestination3; a name that ends at
                    // the marker makes substring throw StringIndexOutOfBoundsException.
                    int startIndex = entryName.indexOf(COVER_PAGE) + COVER_PAGE.length();
                    String destinationIndex = entryName.substring(startIndex, startIndex + 1);
                    overriddenDestinations.put(index, MWUtils.parseLong(props.getProperty(COVER_DESTINATION + destinationIndex), 0L));
                } else if (entryName.contains(INSTRUCTION_PAGE)) {
                    instructionpages.put(index, zlDocument);
                    int startIndex = entryName.indexOf(INSTRUCTION_PAGE) + INSTRUCTION_PAGE.length();
                    String destinationIndex = entryName.substring(startIndex, startIndex + 1);
                    overriddenDestinations.put(index, MWUtils.parseLong(props.getProperty(INSTRUCTION_DESTINATION + destinationIndex), 0L));
                } else if (("Document" + index + ".txt").equals(zeZipEntry.getName())) {
                    documentIndexMap.put(index, zlDocument);
                }
            } else {
                documentIndexMap.put(index, zlDocument);
            }
            index = index + 1;
        }
        this.numDocuments = documentIndexMap.size();
        // -1 is passed as the fallback when JobType is missing.
        payrollJobType = MWUtils.parseInt(props.getProperty("JobType"), -1);
        if (payrollJobType == 0)
            debug("Meta.txt: JobType: " + payrollJobType);
    }

    private List<MyPage> pages;

    private List<MyPage> getPages() {
        if (pages == null) {
            // The initial capacity assumes about three pages per document; the list grows as
            // needed.
            pages = new ArrayList<MyPage>(numDocuments * 3);
            // Each element maps a flat page index to a document position and a page within that
            // document; documents are fetched in ascending order, which also fills the cache in
            // position order.
            for (int docIndex = 0; docIndex < numDocuments; docIndex++) {
                ZLDocument zlDoc = getDocument(docIndex);
                for (int docPageIndex = 0; docPageIndex < zlDoc.getNumPages(); docPageIndex++) {
                    MyPage myPage = new MyPage(docIndex, docPageIndex);
                    pages.add(myPage);
                }
            }
        }
        return pages;
    }

    @Override
    public int getNumPages() {
        return getPages().size();
    }

    @Override
    public int getNumDocuments() {
        return numDocuments;
    }

    private final List<MyDocument> cacheDocuments = new ArrayList<MyDocument>();

    /**
     * Cache record that pairs a document with its position, so the cache list can be searched by
     * position.
     */
    class MyDocument {
        final int docIndex;
        final ZLDocument zlDoc;

        MyDocument(int _docIndex, ZLDocument _zlDoc) {
            docIndex = _docIndex;
            zlDoc = _zlDoc;
        }
    }

    /**
     * Linear search by position; a hit found away from its own slot is moved to index docIndex, so
     * list order follows positions.
     */
    private ZLDocument getCacheDocument(int docIndex) {
        for (int i = 0; i < cacheDocuments.size(); i++) {
            MyDocument myDoc = cacheDocuments.get(i);
            if (myDoc.docIndex == docIndex) {
                // keep the entry at the position of its document index
                if (i != docIndex) {
                    cacheDocuments.remove(i);
                    cacheDocuments.add(docIndex, myDoc);
                }
                return myDoc.zlDoc;
            }
        }
        return null;
    }

    /**
     * List.add at docIndex requires docIndex to be no larger than the cache size, so first-time
     * lookups must come in order: on an empty cache, getDocument(0) then getDocument(1) works, but
     * getDocument(1) first throws IndexOutOfBoundsException.
     */
    private void putCacheDocument(ZLDocument zlDoc, int docIndex) {
        cacheDocuments.add(docIndex, new MyDocument(docIndex, zlDoc));
    }

    /**
     * single threaded
     */
    private ZLDocument loadDocument(int docIndex) {
        // Positions are 0-based over sorted keys, e.g. keys {1, 3, 4} give position 0 for key 1,
        // position 1 for key 3 and position 2 for key 4; a position at or past the count throws
        // IndexOutOfBoundsException.
        if (null == documents) {
            documents = new ArrayList<ZLDocument>();
            List<Integer> indices = new ArrayList<Integer>(documentIndexMap.keySet());
            Collections.sort(indices);
            for (Integer index : indices) {
                documents.add(documentIndexMap.get(index));
            }
        }
        return documents.get(docIndex);
    }

    /**
     * Single Threaded
     */
    private ZLDocument loadZipEntry(int docIndex, ZipEntry zeZipEntry) {
        String jsonString = null;
        try {
            InputStream in = zf.getInputStream(zeZipEntry);
            try {
                jsonString = MWUtils.toString(in);
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            myPrinter.error("", e);
            return null;
        }
        JSONObject json = null;
        // Meta.txt is loaded as a properties file elsewhere, so here its lines are joined with
        // commas and wrapped in braces before JSON parsing.
        if ("Meta.txt".equals(zeZipEntry.getName())) {
            jsonString = "{\n" + jsonString.replaceAll("\n", ",\n") + "\n}";
        }
        try {
            json = new JSONObject(jsonString);
        } catch (Throwable e) {
            myPrinter.error("", e);
            return null;
        }
        jsonString = null; // helping garbage collector

        ZLDocument zlDoc = new ZLDocument(json);

        // A document without page 0 takes its pages from Page<i>Document<docIndex>.txt, reading i
        // = 0, 1, … until the first missing name, up to 10000 pages.
        if (zlDoc.getPage(0) == null) {
            // load pages stored as separate entries
            for (int i = 0; i < 10000; i++) {
                try {
                    ZipEntry ze = zf.getEntry("Page" + i + "Document" + docIndex + ".txt");
                    if (ze == null)
                        break;
                    InputStream in = zf.getInputStream(ze);
                    try {
                        jsonString = MWUtils.toString(in);
                    } finally {
                        in.close();
                    }
                    JSONObject jsonPage = null;
                    // A page that is not valid JSON discards the whole document by returning null,
                    // while any other failure, such as a read error, is logged and ends the loop
                    // but keeps the pages already added.
                    try {
                        jsonPage = new JSONObject(jsonString);
                    } catch (Throwable e) {
                        myPrinter.error("", e);
                        return null;
                    }
                    jsonString = null; // helping garbage collector
                    zlDoc.addPage(new ZLPage(jsonPage));
                    jsonPage = null; // helping garbage collector
                } catch (Throwable e) {
                    myPrinter.error("", e);
                    break;
                }
            }
        }
        return zlDoc;
    }

    @Override
    public ZLDocument getDocument(int docIndex) {
        ZLDocument zlDoc = getCacheDocument(docIndex);
        if (zlDoc == null) {
            zlDoc = loadDocument(docIndex);
            putCacheDocument(zlDoc, docIndex);
        }
        return zlDoc;
    }

    /**
     * Looks up by the constructor's 1-based entry number, not by document position; a cover page
     * is checked before an instruction page, and null means the entry is neither or no overrides
     * were present.
     */
    public ZLDocument getCoverOrInstructionDocument(int docIndex) {

        if (null != coverPages.get(docIndex)) {
            return coverPages.get(docIndex);
        }
        if (null != instructionpages.get(docIndex)) {
            return instructionpages.get(docIndex);
        }
        return null;
    }

    private class MyPage {
        final int docNumber;
        final int docPageNumber;

        MyPage(int _docNumber, int _docPageNumber) {
            docNumber = _docNumber;
            docPageNumber = _docPageNumber;
        }
    }

    @Override
    public ZLDocument getDocumentAtPage(int pageIndex) {
        MyPage p = getMyPage(pageIndex);
        return getDocument(p.docNumber);
    }

    private MyPage getMyPage(int pageIndex) {
        // getNumPages builds the page list on first use, so this check alone can load every
        // document.
        if (pageIndex < 0 || pageIndex >= getNumPages())
            throw new IndexOutOfBoundsException(pageIndex + " not valid, index >= 0 && index<" + getNumPages());
        MyPage page = getPages().get(pageIndex);
        return page;
    }

    @Override
    public ZLPage getPage(int pageIndex) {
        MyPage p = getMyPage(pageIndex);
        ZLDocument zlDoc = getDocument(p.docNumber);
        // docPageNumber is the page's index within its own document, not the flat index.
        ZLPage zlPage = zlDoc.getPage(p.docPageNumber);
        return zlPage;
    }

    /**
     * Returns the field itself, so changes made by a caller change this source.
     */
    public Map<Integer, ZLDocument> getDocuments() {
        return documentIndexMap;
    }

    public Map<Integer, ZLDocument> getCoverPages() {
        return coverPages;
    }

    public Map<Integer, ZLDocument> getInstructionpages() {
        return instructionpages;
    }

    public Map<Integer, Long> getOverriddenDestinations() {
        return overriddenDestinations;
    }

    /**
     * True only when overrides were detected and at least one cover or instruction entry was
     * found.
     */
    public boolean hasOverriddenDestinations() {
        return !overriddenDestinations.isEmpty();
    }

    private void debug(String s) {
        myPrinter.debug(s);
    }

    public int getPayrollJobType() {
        return payrollJobType;
    }
}
