/*
 * An image element holding a path, an optional encoded image string and an integer height,
 * serialized under the type name ZLImage.
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLImage extends ZLPageElement {
    protected String path;
    protected int height;
    private String imageStream;

    public ZLImage(ZLPage p,ZLPageElement parentElement,String _path) {
        super(p,parentElement);
        path = _path;
    }

    public void setPath(String p) {
        path = p;
    }

    public String getPath() {
        return path;
    }

    public String getImageStream() {
        return imageStream;
    }

    public void setImageStream(String imageStream) {
        this.imageStream = imageStream;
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
        ret.put("zlType","ZLImage");
        ret.put("p",path);
        // With org.json, putting a null value removes the key, so "image" is left out when no
        // stream is set.
        ret.put("image",imageStream);
        return ret;
    }
    /**
     * "p" is read as a required key; "image" is optional.
     */
    public ZLImage(ZLPage p,ZLPageElement parentElement,JSONObject obj) {
        super(p,parentElement,obj);
        path = obj.getString("p");
        imageStream = obj.optString("image", null);
    }

    public void adjustDimentions(double mX,double mY) {
        // Compound assignment casts back to int, truncating: a height of 101 scaled by 0.5 becomes
        // 50.
        height *= mY;
        super.adjustDimentions(mX,mY);
    }
}
