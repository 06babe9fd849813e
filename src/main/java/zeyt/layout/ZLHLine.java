/*
 * A horizontal line element with a length, a thickness defaulting to 1 and an optional color,
 * positioned like any page element and stored under the type name ZLHLine.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZLHLine extends ZLPageElement {
    protected double length = 0d;
    protected double thickness = 1d;
    protected ZLColor color;

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        super.toJSON(ret);
        // This type name must match the class name, since the parent's JSON constructor rebuilds
        // children by reflection from it.
        ret.put("zlType","ZLHLine");
        put(ret,"len",length);
        put(ret,"bw",thickness);
        if (color != null) ret.put("bc",color.toJSON());
        return ret;
    }
    public ZLHLine(ZLPage p,ZLPageElement parentElement,JSONObject obj) {
        super(p,parentElement,obj);
        length = obj.getDouble("len");
        thickness = obj.getDouble("bw");
        if(obj.has("bc")) color = new ZLColor(obj.getJSONObject("bc"));
    }

    public ZLHLine(ZLPage p,ZLPageElement parentElement) {
        super(p,parentElement);
    }

    /**
     * x and y become left and top, which are offsets from the parent element rather than page
     * coordinates.
     */
    public ZLHLine(ZLPage p,ZLPageElement parentElement,double x,double y,double len) {
        super(p,parentElement);
        top = y;
        left = x;
        length = len;
    }

    /**
     * A line yields no sub-elements; each call returns a new empty list.
     */
    public List<ZLPageElement> getPageElements(double mult) {
        List<ZLPageElement> ret = new ArrayList<ZLPageElement>();
        return ret;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double borderWidth) {
        this.thickness = borderWidth;
    }

    public ZLColor getColor() {
        return color;
    }

    public void setColor(ZLColor borderColor) {
        this.color = borderColor;
    }

    public void adjustDimentions(double mX,double mY) {
        // Only length is scaled here, by the horizontal factor; thickness stays unchanged.
        length *= mX;
        super.adjustDimentions(mX,mY);
    }

}
