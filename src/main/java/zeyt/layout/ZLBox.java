/*
 * Rectangular page element with a width and height, a border width and colour for each side, a
 * rounded-border flag and an optional tooltip. It is serialised to JSON under short keys, and the
 * JSON constructor reads those keys back. Subclasses call the protected toJSON(ret) to get the box
 * keys and then add their own keys and zlType. Helper setters apply one colour or width to all
 * four sides. adjustDimentions scales the size and then passes the same factors to the parent
 * element.
 */
package zeyt.layout;

import org.json.JSONObject;

import zeyt.util.StringUtils;

public class ZLBox extends ZLPageElement {
	protected double width;
	protected double height;

	protected double borderTopWidth;
	protected double borderRightWidth;
	protected double borderBottomWidth;
	protected double borderLeftWidth;

	protected ZLColor borderTopColor;
	protected ZLColor borderRightColor;
	protected ZLColor borderBottomColor;
	protected ZLColor borderLeftColor;
	protected boolean bRoundedBorders = false;
	protected String toolTip=null;

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		// Fills in the box keys through the overridable toJSON(ret) and then sets the type;
		// ZLChart calls toJSON(ret) itself so it can set its own zlType.
		toJSON(ret);
		ret.put("zlType", "ZLBox");
		return ret;
	}
	
	@Override
	protected void toJSON(final JSONObject ret) {
		super.toJSON(ret);
		put(ret, "w", width);
		put(ret, "h", height);
		put(ret, "btw", borderTopWidth);
		put(ret, "brw", borderRightWidth);
		put(ret, "bbw", borderBottomWidth);
		put(ret, "blw", borderLeftWidth);
		// The flag is stored as 1 or 0, and the JSON constructor treats only 1 as true.
		ret.put("rb", bRoundedBorders?1:0);
		// A null colour is not written at all, and the JSON constructor leaves a side null when
		// its key is absent.
		if (borderTopColor != null)
			ret.put("btc", borderTopColor.toJSON());
		if (borderRightColor != null)
			ret.put("brc", borderRightColor.toJSON());
		if (borderBottomColor != null)
			ret.put("bbc", borderBottomColor.toJSON());
		if (borderLeftColor != null)
			ret.put("blc", borderLeftColor.toJSON());
		// A blank tooltip is not written, so after reading back it is null.
		if(!StringUtils.isBlank(toolTip))
			ret.put("tt", toolTip);

	}

	public ZLBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		// getDouble throws if a key is absent, so every size and width key must be present.
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		borderTopWidth = obj.getDouble("btw");
		borderRightWidth = obj.getDouble("brw");
		borderBottomWidth = obj.getDouble("bbw");
		borderLeftWidth = obj.getDouble("blw");
		// getInt requires "rb"; any value other than 1 reads as false.
		bRoundedBorders = (obj.getInt("rb")==1)?true:false;
		if (obj.has("btc"))
			borderTopColor = new ZLColor(obj.getJSONObject("btc"));
		if (obj.has("brc"))
			borderRightColor = new ZLColor(obj.getJSONObject("brc"));
		if (obj.has("bbc"))
			borderBottomColor = new ZLColor(obj.getJSONObject("bbc"));
		if (obj.has("blc"))
			borderLeftColor = new ZLColor(obj.getJSONObject("blc"));
		if (obj.has("tt"))
			toolTip = obj.getString("tt");
	}

	public void setRoundBorder(boolean b){
		 bRoundedBorders = b;
	}
	public boolean isRoundBorder(){
		return bRoundedBorders;
	}
	
	/**
	 * Border widths start at 0, colours at null and rounded borders off, through the field
	 * defaults.
	 */
	public ZLBox(ZLPage p, ZLPageElement parentElement, double w, double h) {
		super(p, parentElement);
		this.width = w;
		this.height = h;
	}

	public void setWidth(double w) {
		this.width = w;
	}

	public double getWidth() {
		return width;
	}

	public void setHeight(double h) {
		this.height = h;
	}

	public double getHeight() {
		return height;
	}

	public void setBorderTopColor(ZLColor c) {
		this.borderTopColor = c;
	}

	public ZLColor getBorderTopColor() {
		return borderTopColor;
	}

	public void setBorderRightColor(ZLColor c) {
		this.borderRightColor = c;
	}

	public ZLColor getBorderRightColor() {
		return borderRightColor;
	}

	public void setBorderBottomColor(ZLColor c) {
		this.borderBottomColor = c;
	}

	public ZLColor getBorderBottomColor() {
		return borderBottomColor;
	}

	public void setBorderLeftColor(ZLColor c) {
		this.borderLeftColor = c;
	}

	public ZLColor getBorderLeftColor() {
		return borderLeftColor;
	}

	/**
	 * The same ZLColor instance is assigned to all four sides.
	 */
	public void setBorderColor(ZLColor c) {
		setBorderTopColor(c);
		setBorderRightColor(c);
		setBorderBottomColor(c);
		setBorderLeftColor(c);
	}

	/**
	 * Sets the colour first and then the width, each on all four sides.
	 */
	public void setBorder(ZLColor c, double w) {
		setBorderColor(c);
		setBorderWidth(w);
	}

	public void setBorderTopWidth(double w) {
		this.borderTopWidth = w;
	}

	public double getBorderTopWidth() {
		return borderTopWidth;
	}

	public void setBorderRightWidth(double w) {
		this.borderRightWidth = w;
	}

	public double getBorderRightWidth() {
		return borderRightWidth;
	}

	public void setBorderBottomWidth(double w) {
		this.borderBottomWidth = w;
	}

	public double getBorderBottomWidth() {
		return borderBottomWidth;
	}

	public void setBorderLeftWidth(double w) {
		this.borderLeftWidth = w;
	}

	public double getBorderLeftWidth() {
		return borderLeftWidth;
	}

	/**
	 * Sets all four sides to the same width; for example, 2 gives top, right, bottom and left each
	 * 2.
	 */
	public void setBorderWidth(double i) {
		setBorderTopWidth(i);
		setBorderRightWidth(i);
		setBorderBottomWidth(i);
		setBorderLeftWidth(i);
	}

	public String getToolTip(){
		return toolTip;
	}
	
	public void setToolTip(String toolTip){
		this.toolTip=toolTip;
	}
	
	/**
	 * Example: a 100 x 50 box with mX = 0.5 and mY = 2 becomes 50 x 100. Border widths are not
	 * scaled here. The parent then applies the same factors to its own fields.
	 */
	public void adjustDimentions(double mX, double mY) {
		width *= mX;
		height *= mY;
		super.adjustDimentions(mX, mY);
	}

}
