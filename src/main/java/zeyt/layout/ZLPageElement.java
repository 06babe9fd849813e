/*
 * Base of the positioned elements that form a tree on a page: each element keeps a position
 * relative to its parent, a z-order, an optional background color and its children. Creating an
 * element with a parent attaches it to that parent, so construction alone builds the tree. Page
 * coordinates are found by summing offsets up the parent chain, serialization writes the subtree
 * recursively and restores children by reflection on their zlType, and adjustDimentions scales
 * positions through the whole subtree.
 */
package zeyt.layout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.Util;

public abstract class ZLPageElement implements Comparable<ZLPageElement> {
    protected double top;
    protected double left;
    protected int zOrder;
    protected ZLColor backGroundColor;
    protected ZLPageElement parent;
    protected ZLPage page;
    protected List<ZLPageElement> children;

    public ZLPageElement(ZLPage p,ZLPageElement parentElement) {
        page = p;
        parent = parentElement;
        if (parentElement != null) parentElement.addChild(this);
    }

    public double getPageX() {
        double d = left;
        // Offsets add up the chain: left 10 inside a parent at 50 whose own parent is at 0 gives
        // 60.
        if (parent != null) d += parent.getPageX();
        return d;
    }
    public double getPageY() {
        double d = top;
        if (parent != null) d += parent.getPageY();
        return d;
    }

    public void setTop(double t) {
        top = t;
    }

    public double getTop() {
        return top;
    }

    public void setLeft(double l) {
        left = l;
    }

    public double getLeft() {
        return left;
    }

    public void setPosition(double l,double t) {
        left = l;
        top = t;
    }

    public void setZOrder(int z) {
        zOrder = z;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setBackGroundColor(ZLColor bg) {
        backGroundColor = bg;
    }

    public ZLColor getBackGroundColor() {
        return backGroundColor;
    }

    public List<ZLPageElement> getChildren() {
        return children;
    }
    private void addChild(ZLPageElement pe) {
        if (children == null) children = new ArrayList<ZLPageElement>();
        pe.parent = this;
        children.add(pe);
    }

    public void addChild(ZLPageElementProducer pe,double left,double top) {
       // The producer is handed this page and this element as parent, so the elements it builds
       // attach here at the given offsets.
       pe.getPageElements(getPage(),this,left,top);
    }

    public int compareTo(ZLPageElement pe) {
        return Util.compare(zOrder,pe.zOrder);
    }

    /**
     * Subclasses must write a zlType equal to their simple class name in this package and offer a
     * public (ZLPage, ZLPageElement, JSONObject) constructor, or their JSON cannot be restored as
     * a child.
     */
    public abstract JSONObject toJSON();
    protected void toJSON( JSONObject ret) {
        put(ret,"x",left);
        put(ret,"y",top);
        ret.put("zo",zOrder);
        if (backGroundColor != null) ret.put("bgcol",backGroundColor.toJSON());
        // A null or empty child list writes no "chdrn" key.
        if (children != null) {
            if (children.size() > 0) {
                JSONArray c = new JSONArray();
                ret.put("chdrn",c);
                for(int i = 0; i < children.size(); ++i) {
                    ZLPageElement pe = children.get(i);
                    c.put(pe.toJSON());
                }
            }
        }
    }
    protected void put(JSONObject ret,String n,double d) {
        // keep 3 degits after the decemal point :
        int i = (int)(d * 1000.0d);
        ret.put(n,(i /1000.0d));
    }
    public ZLPageElement(ZLPage p,ZLPageElement parentElement,JSONObject obj) {
        // Registers with the parent first, so this element is in the tree before its own children
        // are built.
        this(p,parentElement);
        left = obj.getDouble("x");
        top = obj.getDouble("y");
        zOrder = obj.getInt("zo");
        if (obj.has("bgcol")) backGroundColor = new ZLColor(obj.getJSONObject("bgcol"));
        if (obj.has("chdrn")) {
            JSONArray c = obj.getJSONArray("chdrn");
            for(int i = 0; i < c.length(); ++i) {
                JSONObject o = c.getJSONObject(i);
                String type = o.getString("zlType");
                try {
                    // children register themselves with this element through their constructor
                    Class<?> cls = Class.forName("zeyt.layout." + type);
                    Constructor<?> cons = cls.getConstructor(ZLPage.class,ZLPageElement.class,JSONObject.class);
                    cons.newInstance(page,this,o);
                } catch (Exception e) {
                    // Any reflective failure, such as an unknown type or a missing constructor, is
                    // rethrown with the type name attached.
                    throw new RuntimeException("Cannot restore child element of type " + type,e);
                }
            }
        }
    }

    public ZLPage getPage() {
        return page;
    }

    public void adjustDimentions(double mX,double mY) {
        // Scales position only; e.g. mX 2 and mY 0.5 turn left 10, top 10 into 20 and 5, and
        // subclasses scale their own sizes before calling this.
        top *= mY;
        left *= mX;
        if (children != null) {
            for(int i = 0; i < children.size(); ++i) {
                ZLPageElement pe = children.get(i);
                pe.adjustDimentions(mX,mY);
            }
        }
    }

}
