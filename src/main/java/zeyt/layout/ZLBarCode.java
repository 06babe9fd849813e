/*
 * Page element holding a barcode's value and type, plus a page type (cover or instructional) and
 * an orientation (portrait or landscape). It is written to JSON under the keys p, t, pt and o with
 * zlType "ZLBarCode", and the JSON constructor reads those same keys back. The field constructor
 * checks page type and orientation through the setters.
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLBarCode extends ZLPageElement {
	protected String value;
	protected String type;
	public final static int COVER_PAGE = 1;
	public final static int INSTRUCTIONAL_PAGE = 2;
	protected int pageType;
	public final static int PAGE_ORIENTATION_PORTRAIT = 0;
	public final static int PAGE_ORIENTATION_LANDSCAPE = 1;
	protected int orientation;

	public ZLBarCode(ZLPage p, ZLPageElement parentElement, String value, String type, int pageType, int orientation) {
		super(p, parentElement);
		this.value = value;
		this.type = type;
		// Going through the setters makes this constructor reject any page type or orientation
		// other than the declared constants.
		setPageType(pageType);
		setOrientation(orientation);

	}

	public ZLBarCode(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		// getString and getInt throw if a key is missing, so all four keys are required.
		value = obj.getString("p");
		type = obj.getString("t");
		// These values are assigned directly, so they are not checked against the constants the
		// setters accept.
		pageType = obj.getInt("pt");
		orientation = obj.getInt("o");
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		// The superclass writes the shared element fields into ret first; this class then adds its
		// own keys.
		super.toJSON(ret);
		ret.put("zlType", "ZLBarCode");
		ret.put("p", value);
		ret.put("t", type);
		ret.put("pt", pageType);
		ret.put("o", orientation);
		return ret;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		// Accepts only COVER_PAGE (1) or INSTRUCTIONAL_PAGE (2); for example, 0 throws.
		if (pageType != COVER_PAGE && pageType != INSTRUCTIONAL_PAGE) {
			throw new IllegalArgumentException("Barcode page type is invalid: " + pageType);
		}
		this.pageType = pageType;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		// Accepts only PAGE_ORIENTATION_PORTRAIT (0) or PAGE_ORIENTATION_LANDSCAPE (1).
		if (orientation != PAGE_ORIENTATION_LANDSCAPE && orientation != PAGE_ORIENTATION_PORTRAIT) {
			throw new IllegalArgumentException("Barcode orientation is invalid: " + orientation);
		}
		this.orientation = orientation;
	}

}
