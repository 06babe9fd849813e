/*
 * Describes a text font as size, numeric face code, bold and italic flags and an optional color,
 * stores it as compact JSON, and turns it into a java.awt.Font scaled by a multiplier.
 */
package zeyt.layout;

import java.awt.Font;

import org.json.JSONObject;

public class ZLFont {
    public static final int FACE_Verdana         = 1;
    public static final int FACE_Arial           = 2;
    public static final int FACE_Courier         = 3;
    public static final int FACE_TimesNewRoman   = 4;
    public static final int FACE_Georgia         = 5;
    public static final int FACE_MICR            = 6;

    protected ZLColor color;
    protected double size;
    protected int face;
    protected boolean italic;
    protected boolean bold;

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        put(ret,"s",size);
        ret.put("f",face);
        ret.put("i",italic ? 1 : 0);
        ret.put("b",bold ? 1 : 0);
        if (color != null) ret.put("c",color.toJSON());
        return ret;
    }
    protected void put(JSONObject ret,String n,double d) {
        // keep 3 degits after the decemal point :
        int i = (int)(d * 1000.0d);
        ret.put(n,(i /1000.0d));
    }
    public ZLFont(JSONObject obj) {
        size = obj.getDouble("s");
        face = obj.getInt("f");
        // Flags are written as 1 or 0; any value other than 1 reads back as false.
        italic = obj.getInt("i")==1;
        bold = obj.getInt("b")==1;
        // Color is optional both ways: written only when set and read only when present.
        if (obj.has("c")) color = new ZLColor(obj.getJSONObject("c"));
    }

    public ZLFont(double size,ZLColor color,int face,boolean bold,boolean italic) {
        this.size = size;
        this.color = color;
        this.face = face;
        this.bold = bold;
        this.italic = italic;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean b) {
        italic = b;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean b) {
        bold = b;
    }

    public void setColor(ZLColor c) {
        this.color = c;
    }

    public ZLColor getColor() {
        return color;
    }

    public void setSize(double i) {
        size = i;
    }

    public double getSize() {
        return size;
    }

    public void setFace(int i) {
        this.face = i;
    }

    public int getFace() {
        return face;
    }

    public java.awt.Font getFont(double fontMult) {
        // Face codes without a case, such as FACE_MICR or an unknown number, keep this Arial
        // default.
        String f ="Arial";
        switch(getFace()) {
        case FACE_Verdana : f = "Verdana"; break;
        case FACE_Arial : f = "Arial"; break;
        case FACE_Courier : f = "Courier"; break;
        case FACE_TimesNewRoman : f = "Times New Roman"; break;
        case FACE_Georgia : f = "Georgia"; break;
        }
        // The scaled size is truncated to whole points, e.g. 7.0 times 1.5 gives 10.5 and then 10.
        int s = (int)(getSize() * fontMult);
        // Zero is Font.PLAIN; the bold and italic bits are ORed in, giving BOLD|ITALIC when both
        // are set.
        int style = 0;
        if (isBold()) style |= java.awt.Font.BOLD;
        if (isItalic()) style |= java.awt.Font.ITALIC;
        return new java.awt.Font(f,style,s);
    }
}
