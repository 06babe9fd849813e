/*
 * A column on a page backed by a box, tracking how far it has been filled through currentTop and a
 * separately set total height.
 */
package zeyt.layout;

public class ZLPageColumn {
    protected ZLBox box;
    protected int pageNum;
    protected double currentTop;
    protected double totalHeight;
    protected int colNum=0;
    protected ZLPage page;
    protected boolean bDispFootnoteOnLeft = false;

    public boolean isDispFootnoteOnLeft() {
        return bDispFootnoteOnLeft;
    }

    public void setDispFootnoteOnLeft(boolean dispFootnoteOnLeft) {
        this.bDispFootnoteOnLeft = dispFootnoteOnLeft;
    }

    public ZLPageColumn(ZLBox b,int colNum) {
        // The page and its number are taken once from the box; currentTop starts at 0.
        this.page = b.getPage();
        pageNum = page.getPageNum();
        box = b;
        this.colNum = colNum;
    }

    public ZLBox getBox() {
        return box;
    }

    public ZLPage getPage() {
        return page;
    }


    public int getPageNum() {
        return pageNum;
    }

    public double getWidth() {
        return box.getWidth();
    }

    public double getCurrentTop() {
        return currentTop;
    }

    public void setCurrentTop(double currentTop) {
        this.currentTop = currentTop;
    }
    /**
     * Moves the fill position down by d, e.g. from 100 to 112 after a 12-unit line.
     */
    public void addCurrentTop(double d) {
        currentTop += d;
    }

    public double getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(double totalHeight) {
        this.totalHeight = totalHeight;
    }

    public int getColNum() {
        return colNum;
    }
}
