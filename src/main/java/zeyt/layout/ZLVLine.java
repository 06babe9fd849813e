/*
 * A vertical line element with a length, a thickness and an optional colour. It serialises to JSON
 * tagged "ZLVLine" and can be rebuilt from it. The length scales only with the vertical factor.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZLVLine extends ZLPageElement {

	protected double length = 0;

	protected double thickness = 1;

	protected ZLColor color;
	
	
	@Override
	public JSONObject toJSON(){
		JSONObject ret=new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLVLine");
		this.put(ret, "len", this.length);
		this.put(ret, "bw", this.thickness);
		if (this.color != null) {
			ret.put("bc", this.color.toJSON());
		}		
		return ret;
	}
	
	public ZLVLine(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		this.length = obj.getDouble("len");
		this.thickness = obj.getDouble("bw");
		if (obj.has("bc"))
			this.color = new ZLColor(obj.getJSONObject("bc"));
	}
	
	public ZLVLine(ZLPage p, ZLPageElement parentElement) {
		super(p, parentElement);

	}

	/**
	 * x and y go into the inherited left and top, so the line starts at that point and extends
	 * over len.
	 */
	public ZLVLine(ZLPage p, ZLPageElement parentElement, double x, double y, double len) {
		super(p, parentElement);
		this.top = y;
		this.left = x;
		this.length = len;
	}

	/**
	 * Returns a new empty list on each call.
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

	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	public ZLColor getColor() {
		return color;
	}

	public void setColor(ZLColor borderColor) {
		this.color = borderColor;
	}
	

	@Override
	public void adjustDimentions(double mX, double mY) {
		// Only the vertical factor applies, since length runs vertically; thickness is not scaled
		// here.
		this.length *= mY;
		super.adjustDimentions(mX, mY);
	}

}
