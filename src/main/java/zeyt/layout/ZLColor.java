/*
 * RGB colour whose components are normally 0 to 255. It can be built from three ints, a six-digit
 * hex string or compact JSON. Colours are ordered by red, then green, then blue, and equality and
 * hash use all three components. The setRed, setGreen and setBlue methods return a new colour and
 * leave this one unchanged.
 */
package zeyt.layout;

import java.awt.Color;

import org.json.JSONObject;

import zeyt.util.StringUtils;
import zeyt.util.Util;

public class ZLColor implements Comparable<ZLColor> {
	protected int red;
	protected int green;
	protected int blue;
	
	public ZLColor(int r,int g,int b){
		red=r;green=g;blue=b;
	}
	
	public ZLColor(String hex) {
		try {
			if (hex.startsWith("#"))
				hex = hex.substring(1);
			// A wrong length after the optional "#", or any parse error, leaves all components at
			// 0, which is black.
			if (hex.length() != 6)
				return;
			String r = hex.substring(0, 2);
			String g = hex.substring(2, 4);
			String b = hex.substring(4, 6);
			red = StringUtils.getHexByteArray(r)[0];
			green = StringUtils.getHexByteArray(g)[0];
			blue = StringUtils.getHexByteArray(b)[0];
			// Java bytes are signed, so hex values above 7f come back negative; for example, -1
			// becomes 256 + -1 = 255.
			if (red < 0)
				red = 256 + red;
			if (green < 0)
				green = 256 + green;
			if (blue < 0)
				blue = 256 + blue;
		} catch (Exception e) {
			return;
		}

	}

	public int getRed(){
		return red;
	}
	
	public int getGreen(){
		return green;
	}
	
	public int getBlue(){
		return blue;
	}
	
	/**
	 * Returns a copy with only red replaced; the green and setBlue variants below work the same
	 * way.
	 */
	public ZLColor setRed(int r){return new ZLColor(r,green,blue);}
	public ZLColor setGreen(int g){return new ZLColor(red,g,blue);}
	public ZLColor setBlue(int b){return new ZLColor(red,green,b);}
	
	public final static ZLColor RED=new ZLColor(255,0,0);
	public final static ZLColor GREEN=new ZLColor(0,255,0);
	public final static ZLColor BLUE=new ZLColor(0,0,255);
	public final static ZLColor BLACK=new ZLColor(0,0,0);
	public final static ZLColor WHITE=new ZLColor(255,255,255);

	public String getRGBHex(){
		return StringUtils.getHexString((byte)red)+""+StringUtils.getHexString((byte)green)+""+StringUtils.getHexString((byte)blue);
	}
	
	public Color getAWTColor(){
		return new Color(red,green,blue);
	}
	
	public int compareTo(ZLColor c) {
		// The result is the difference of the first component that differs; for example, red 10
		// against red 3 gives 7.
		int ret = red - c.red;
		if (ret != 0)
			return ret;
		ret = green - c.green;
		if (ret != 0)
			return ret;
		ret = blue - c.blue;
		return ret;
	}
	
	public boolean equals(Object o){
		if (o instanceof ZLColor)
		{
			ZLColor c = (ZLColor)o;
			return red == c.red && green == c.green && blue == c.blue;
		}
		return false;
	}
	
	public int hashCode(){
		return Util.hashCode(red,green,blue);
	}
	
	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		// Equal components are stored as a single "m"; for example, (128,128,128) becomes
		// {"m":128}.
		if(red==green && red==blue)
		{
			ret.put("m", red);
			return ret;
		}
		// Only components above zero are written; for example, pure red becomes {"r":255}.
		if(red>0)
			ret.put("r", red);
		if(green>0)
			ret.put("g", green);
		if(blue>0)
			ret.put("b", blue);
		return ret;
	}
	
	public ZLColor(JSONObject obj)
	{
		if(obj.has("m"))
		{
			// A grey value sets all three components to the same number.
			red = obj.getInt("m");
			green = red;
			blue = red;
		}
		else
		{
			// toJSON leaves out zero components
			red = obj.optInt("r");
			green = obj.optInt("g");
			blue = obj.optInt("b");	
		}
	}

	public boolean isWhite() {
		return(red==255 && green==255 && blue==255);
	}
}
