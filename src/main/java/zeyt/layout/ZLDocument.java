/*
 * Holds a named document's pages keyed by insertion order and can swap finished pages out to JSON
 * files so that only some stay in memory. Pages are added with addPage, marked finished with
 * doneWithPage, and fetched with getPage, which reloads a swapped page from its file and puts it
 * back in the map. writeToDisk and getPage share the file name Page<key>.json inside a
 * per-instance folder, and toJSON walks every index through getPage so swapped pages are included.
 */
package zeyt.layout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.BasicInOutUtil;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class ZLDocument {
    protected String documentName="";

    public ZLDocument(String name) {
        documentName = name;
    }

    public String getName() {
        return documentName;
    }

    public void setName(String n) {
        documentName = n;
    }

    public int getNumPages() {
        return numPages;
    }

    public void addPage(ZLPage p) {
        // The key is the count before incrementing, so pages get keys 0, 1, 2 in the order added;
        // the page's own page number is not used here.
        zlPages.put(Util.primToObj(numPages), p);
        ++numPages;
    }

    protected int numPages = 0;
    protected int adjustPageNumbersBy = 0;

    public ZLPage getPage(int pageNum) {
        Integer iPageNum = Util.primToObj(pageNum);
        ZLPage p = zlPages.get(iPageNum);
        if (p == null) {
            File f = new File(folder,"Page" + pageNum + ".json");
            try {
                String s = BasicInOutUtil.toString(f);
                JSONObject j = new JSONObject(s);
                p = new ZLPage(j);
                zlPages.put(iPageNum,p);
                // Passing an Integer calls remove(Object), dropping that page number from the done
                // queue so a reloaded page is not written again until it is marked done anew.
                pagesOkToWriteToDisk.remove(iPageNum);
            } catch (IOException e) {
                return null;
            }
        }
        return p;
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("n",documentName);
        if (getNumPages() > 0) {
            JSONArray c = new JSONArray();
            ret.put("p",c);
            for (int i = 0; i < getNumPages(); ++i) {
                ZLPage pe = getPage(i);
                c.put(pe.toJSON());
            }
        }
        ret.put("ap",adjustPageNumbersBy);
        return ret;
    }


    public ZLDocument(JSONObject obj) {
        documentName = obj.getString("n");
        adjustPageNumbersBy = obj.getInt("ap");
        if (obj.has("p")) {
            JSONArray c = obj.getJSONArray("p");
            for (int i = 0; i < c.length(); ++i) {
                JSONObject o = c.getJSONObject(i);
                ZLPage p = new ZLPage(o);
                addPage(p);
            }
        }
    }


    /**
     * A 15-character random folder name per instance keeps each document's swapped pages apart
     * under temp/report/export.
     */
    protected String genDocFolder = StringUtils.generateRandomString(15);
    protected String exportDir = "temp/report/export/" + genDocFolder;
    protected File folder;

    protected void createFolders() {
        if (folder == null) {
            folder = new File(exportDir);
            folder.mkdirs();
        }
    }

    protected Map<Integer,ZLPage> zlPages = new HashMap<Integer,ZLPage>();
    protected LinkedList<Integer> pagesOkToWriteToDisk = new LinkedList<Integer>();

    protected void writeToDisk(ZLPage p) {
        createFolders();
        Integer key = keyOf(p);
        File f = new File(folder,"Page" + key + ".json");
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(p.toJSON().toString());
            fw.close();
            zlPages.remove(key);
        } catch(IOException e) {
        }
    }

    /**
     * Finds the key by identity, scanning every map entry; a page no longer in the map falls back
     * to its own page number.
     */
    private Integer keyOf(ZLPage p) {
        for (Map.Entry<Integer,ZLPage> e : zlPages.entrySet()) {
            if (e.getValue() == p) {
                return e.getKey();
            }
        }
        return Util.primToObj(p.getPageNum());
    }

    public void doneWithPage(ZLPage p) {
        pagesOkToWriteToDisk.add(keyOf(p));
        // once 20 pages are done, swap the oldest out to disk until 10 remain in memory
        if (pagesOkToWriteToDisk.size() >= 20) {
            while(pagesOkToWriteToDisk.size() > 10) {
                int pageNum = pagesOkToWriteToDisk.get(0);
                // With an int literal this is remove(int index), taking the head of the queue
                // rather than the value 0.
                pagesOkToWriteToDisk.remove(0);
                writeToDisk(getPage(pageNum));
            }
        }
    }

    public int getAdjustPageNumbersBy() {
        return adjustPageNumbersBy;
    }

    public void setAdjustPageNumbersBy(int adjustPageNumbersBy) {
        this.adjustPageNumbersBy = adjustPageNumbersBy;
    }

}
