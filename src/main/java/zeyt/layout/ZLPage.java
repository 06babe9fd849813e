/*
 * Models one page: its content area is the given size minus the margins, covered by a root box
 * placed at 0,0, with page number, margins, an optional border, a footnote font, header and footer
 * flags and a list of columns. The box tree is serialized together with the size, number, margins
 * and border; the producer, columns, footnote font and header/footer flags are not written, so a
 * page rebuilt from JSON has a null producer, no columns and the initial values of the others.
 * Actual page size is recovered by adding the margins back.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZLPage {
    protected double width;
    protected double height;
    protected int pageNum;
    protected ZLBox pageBox;
    protected ZLPageProducer pageProducer;
    protected ZLFont footNoteFont = new ZLFont(7.0,ZLColor.BLACK,ZLFont.FACE_TimesNewRoman,false,false);
    protected List<ZLPageColumn> columns = new ArrayList<ZLPageColumn>();
    protected boolean addHeader = true;
    protected boolean addFooter = true;

    public void addColumn(ZLPageColumn p) {
        columns.add(p);
    }
    public ZLPageColumn getColumn(int i) {
        return columns.get(i);
    }

    public int getPageNum() {
        return pageNum;
    }

    public ZLBox getPageBox() {
        return pageBox;
    }

    protected double marginTop;
    protected double marginRight;
    protected double marginBottom;
    protected double marginLeft;

    public ZLPage(ZLPageProducer pp,int pageNumber,double w,double h,double mTop,double mRight,double mBottom,double mLeft) {
        pageProducer = pp;
        pageNum = pageNumber;
        marginTop = mTop;
        marginRight = mRight;
        marginBottom = mBottom;
        marginLeft = mLeft;
        // E.g. a width of 612 with left and right margins of 36 leaves a content width of 540;
        // getActualWidth adds the 72 back to give 612.
        width = w - mLeft - mRight;
        height = h - mTop - mBottom;
        // The root box gets no parent element and spans the whole content area.
        pageBox = new ZLBox(this,null,width,height);
        pageBox.setPosition(0d,0d);
    }

    public ZLPageProducer getPageProducer() {
        return pageProducer;
    }

    public double getActualHeight() {
        return height + marginTop + marginBottom;
    }
    public double getActualWidth() {
        return width + marginLeft + marginRight;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("zlType","ZLPage");
        // Width and height are truncated to three decimals, while the margins below are written
        // with full precision.
        put(ret,"w",width);
        put(ret,"h",height);
        ret.put("pn",pageNum);
        ret.put("mt",marginTop);
        ret.put("mr",marginRight);
        ret.put("mb",marginBottom);
        ret.put("ml",marginLeft);
        ret.put("bw",borderWidth);
        if (borderColor != null) ret.put("bc",borderColor.toJSON());
        ret.put("pb",pageBox.toJSON());
        return ret;
    }
    protected void put(JSONObject ret,String n,double d) {
        // keep 3 degits after the decemal point :
        int i = (int)(d * 1000.0d);
        ret.put(n,(i /1000.0d));
    }
    /**
     * Field initializers, including borderWidth and borderColor declared further down, run before
     * this body, so values read here override them.
     */
    public ZLPage(JSONObject obj) {
        width = obj.getDouble("w");
        height = obj.getDouble("h");
        pageNum = obj.getInt("pn");
        marginTop = obj.getDouble("mt");
        marginRight = obj.getDouble("mr");
        marginBottom = obj.getDouble("mb");
        marginLeft = obj.getDouble("ml");
        borderWidth = obj.getDouble("bw");
        if (obj.has("bc")) borderColor = new ZLColor(obj.getJSONObject("bc"));
        pageBox = new ZLBox(this,null,obj.getJSONObject("pb"));
    }


    public ZLFont getFootNoteFont() {
        return footNoteFont;
    }

    public void setFootNoteFont(ZLFont footNoteFont) {
        this.footNoteFont = footNoteFont;
    }

    protected double borderWidth = 0d;
    protected ZLColor borderColor = null;

    public void setBorderWidth(double pageBorderWidth) {
        this.borderWidth = pageBorderWidth;
    }

    public double getBorderWidth() {
        return borderWidth;
    }

    public void setBorderColor(ZLColor pageBorderColor) {
        this.borderColor = pageBorderColor;
    }

    public ZLColor getBorderColor() {
        return borderColor;
    }

    public boolean hasBorder() {
        // A border needs both a color and a positive width; width 2 with no color counts as no
        // border.
        return borderColor != null && borderWidth > 0d;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public double getMarginLeft() {
        return marginLeft;
    }


    public boolean isAddHeader() {
        return addHeader;
    }

    public void setAddHeader(boolean addHeader) {
        this.addHeader = addHeader;
    }

    public boolean isAddFooter() {
        return addFooter;
    }

    public void setAddFooter(boolean addFooter) {
        this.addFooter = addFooter;
    }
}
