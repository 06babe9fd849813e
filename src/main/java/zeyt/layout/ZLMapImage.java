/*
 * A page element for a map of an address, sized 280 by 280 unless set, serialized under the type
 * name ZLMapImage.
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLMapImage extends ZLPageElement {
    protected String address;
    /**
     * Width and height are not touched by the inherited adjustDimentions, so scaling moves the map
     * but keeps its size.
     */
    protected int height=280;
    protected int width=280;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ZLMapImage(ZLPage p,ZLPageElement parentElement,String _address) {
        super(p,parentElement);
        address = _address;
    }

    public String getAddress() {
        return address;
    }

    public void setHeight(int i) {
        this.height = i;
    }

    public int getHeight() {
        return height;
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        super.toJSON(ret);
        ret.put("zlType","ZLMapImage");
        // The address uses key "p", the same key ZLImage uses for its path; "w" and "h" are
        // required when reading back.
        ret.put("p",address);
        ret.put("w",width);
        ret.put("h",height);
        return ret;
    }
    public ZLMapImage(ZLPage p,ZLPageElement parentElement,JSONObject obj) {
        super(p,parentElement,obj);
        address = obj.getString("p");
        width = obj.getInt("w");
        height = obj.getInt("h");
    }

}
