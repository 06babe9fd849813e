/*
 * Defines a positioned text element with a font, a width and height, an alignment and an optional
 * tooltip. It serialises to JSON tagged "ZLTextBox" and can be rebuilt from that JSON. Scaling
 * multiplies its size and then passes the same factors to the base element.
 */
package zeyt.layout;

import org.json.JSONObject;

import zeyt.util.StringUtils;

public class ZLTextBox extends ZLPageElement {
	protected String text;
	protected ZLFont font;
	protected double width;
	protected double height;

	/**
	 * The values stored in align and in the "a" JSON key.
	 */
	public static final int ALIGN_Left = 1;
	public static final int ALIGN_Right = 2;
	public static final int ALIGN_Center = 3;
	protected boolean isTemplate = false;
	protected int align = ALIGN_Left;
	
	protected String toolTip = null;
	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLTextBox");
		this.put(ret, "w", this.width);
		this.put(ret, "h", this.height);
		ret.put("a", this.align);
		ret.put("t", this.text);
		if (this.font != null) {
			ret.put("ff", this.font.toJSON());
		}
		// The "i" key is written only for templates, so its value is always 1. When reading, a
		// missing key leaves isTemplate false.
		if (this.isTemplate) {
			ret.put("i", this.isTemplate ? 1 : 0);
		}
		
		if (!StringUtils.isBlank(toolTip)) {
			ret.put("tt", this.toolTip);
		}		
		return ret;
	}

	public ZLTextBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		this.width = obj.getDouble("w");
		this.height = obj.getDouble("h");
		this.align = obj.getInt("a");
		// getString requires the key, which toJSON always writes because setText turns null text
		// into "".
		this.text = obj.getString("t");
		if (obj.has("ff")) {
			this.font = new ZLFont(obj.getJSONObject("ff"));
		}
		if (obj.has("i")) {
			this.isTemplate = obj.getInt("i") == 1;
		}
		if (obj.has("tt")) {
			this.toolTip = obj.getString("tt");
		}	
	}

	public ZLTextBox(ZLPage p, ZLPageElement parentElement, String t, ZLFont f, double w, double h) {
		super(p, parentElement);
		setText(t);
		this.font = f;
		this.width = w;
		this.height = h;
	}

	public void setAlign(int i) {
		this.align = i;
	}

	public int getAlign() {
		return this.align;
	}

	public void setText(String s) {
		if (s == null)
			s = "";
		this.text = s;
	}

	public String getText() {
		return this.text;
	}

	public void setFont(ZLFont f) {
		this.font = f;
	}

	public ZLFont getFont() {
		return this.font;
	}

	public void setWidth(double w) {
		this.width = w;
	}

	public double getWidth() {
		return this.width;
	}

	public void setHeight(double h) {
		this.height = h;
	}

	public double getHeight() {
		return this.height;
	}

	public boolean isTemplate() {
		return isTemplate;
	}

	public void setTemplate(boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	@Override
	public void adjustDimentions(double mX, double mY) {
		// Width follows the horizontal factor and height the vertical one; for example, mX 2 and
		// mY 0.5 turn 100 by 20 into 200 by 10.
		this.width *= mX;
		this.height *= mY;
		super.adjustDimentions(mX, mY);
	}

}
