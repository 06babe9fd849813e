/*
 * Builds a grid of cells and lays it out as page boxes. Row heights, column widths and per-row
 * footnotes are kept in parallel arrays indexed by position. Cells are stored sparsely in a map
 * keyed "row_col". Setters fetch or create a cell through getCell, which grows the arrays first,
 * so any row or column index can be addressed without sizing the table in advance. getPageElements
 * walks the rows top to bottom and hands each one to displayRow, which turns every present cell
 * into a ZLBox holding either a nested producer or a ZLTextBox. toJSON and the JSONObject
 * constructor write and read the same short keys.
 */
package zeyt.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import zeyt.util.ArrayUtil;
import zeyt.util.StringUtils;

/**
 * The running row and column counts are kept alongside the arrays; addRow and addColumn bump both
 * together, so they stay equal to the array lengths that getNumRows and getNumCols return.
 */
public class ZLTable implements ZLPageElementProducer {
	protected int numRows = 0;
	protected int numCols = 0;
	protected double defColWidth = 0;
	protected double defRowHeight = 0;
	protected double[] rowHeights;
	protected double[] colWidths;
	protected String[] rowFootNote;
	/**
	 * Applied to every cell whose own four paddings are all zero; the order is top, right, bottom,
	 * left, matching setDefPadding.
	 */
	protected double[] defPadding = new double[] { 0, 0, 0, 0 };
	protected boolean bDispFootnoteOnLeft = false;

	public boolean isDispFootnoteOnLeft() {
		return bDispFootnoteOnLeft;
	}

	public void setDispFootnoteOnLeft(boolean dispFootnoteOnLeft) {
		this.bDispFootnoteOnLeft = dispFootnoteOnLeft;
	}

	public ZLTable() {
		this(0, 0, 300, 300);
	}

	public ZLTable(int rows, int cols) {
		this(rows, cols, 300, 300);
	}

	/**
	 * @param defColW
	 *            default Col width
	 * @param defRowH
	 *            default Row height
	 */
	public ZLTable(int rows, int cols, double defColW, double defRowH) {
		numRows = rows;
		numCols = cols;
		defColWidth = defColW;
		defRowHeight = defRowH;
		rowHeights = new double[rows];
		rowFootNote = new String[rows];
		colWidths = new double[cols];
		if (rows > 1000)
			return;
		if (cols > 1000)
			return;
		for (int row = 0; row < numRows; row++) {
			rowHeights[row] = defRowHeight;
		}
		for (int col = 0; col < numCols; col++) {
			colWidths[col] = defColWidth;
		}
	}

	/**
	 * New rows get the current default height and an empty footnote, so setDefRowHeight only
	 * affects rows added after it is called.
	 */
	public void addRow() {
		numRows++;
		rowHeights = ArrayUtil.add(rowHeights, defRowHeight);
		rowFootNote = ArrayUtil.add(rowFootNote, "");
	}

	public void addColumn() {
		numCols++;
		colWidths = ArrayUtil.add(colWidths, defColWidth);
	}

	@Override
	public double getHeight() {
		double h = 0;
		for (int row = 0; row < numRows; row++) {
			h += rowHeights[row];
		}
		return h;
	}

	@Override
	public double getWidth() {
		double w = 0;
		for (int col = 0; col < numCols; col++) {
			w += colWidths[col];
		}
		return w;
	}

	public void setRowHeight(int row, double height) {
		rowHeights[row] = height;
	}

	public void setColWidth(int col, double width) {
		colWidths[col] = width;
	}

	public void setRowFootnote(int row, String fn) {
		rowFootNote[row] = fn;
	}

	public String getRowFootnote(int row) {
		return rowFootNote[row];
	}

	/**
	 * Only as many leading columns as the array holds are set; a longer array than the table
	 * indexes past colWidths, because setColWidth does not grow it.
	 */
	public void setColWidths(double[] width) {
		for (int i = 0; i < width.length; i++) {
			setColWidth(i, width[i]);
		}
	}

	public void setRowHeights(double[] height) {
		for (int i = 0; i < height.length; i++) {
			setRowHeight(i, height[i]);
		}
	}

	public double getRowHeight(int row) {
		return rowHeights[row];
	}

	public double getColWidth(int col) {
		return colWidths[col];
	}

	public int getNumRows() {
		return rowHeights.length;
	}

	public int getNumCols() {
		return colWidths.length;
	}

	/**
	 * Shared by reference with every cell given text through the addCell overloads that take no
	 * font, or that are passed a null font.
	 */
	protected ZLFont defaultFont = new ZLFont(7, ZLColor.BLACK, 4, false, false);

	public void setDefaultFont(ZLFont f) {
		this.defaultFont = f;
	}

	public void setDefaultBGColor(ZLColor c) {
		this.defaultBgColor = c;
	}

	/**
	 * the tooltip will be displayed over the cell
	 */
	public ZLTable setCellToolTip(int row, int col, String toolTip) {
		Cell c = getCell(row, col, true);
		c.toolTip = toolTip;
		return this;
	}

	/**
	 * Copied into each Cell when it is constructed, so changing it later does not recolour cells
	 * that already exist.
	 */
	protected ZLColor defaultBgColor = null;

	/**
	 * Non-static so that a new cell can pick up the table's defaultBgColor. Array slots 0 to 3 of
	 * padding, borderColors and borderWidths mean top, right, bottom and left. A cell made through
	 * getCell keeps colSpan 0, which displayRow treats the same as 1.
	 */
	public class Cell {
		public Cell() {

		}

		protected int row;
		protected int col;
		protected ZLFont font;
		protected int colSpan;
		protected String text;

		protected ZLPageElementProducer peProducer;
		protected double[] padding = new double[4];
		protected int textAlign = ZLTextBox.ALIGN_Left;
		protected ZLColor bgColor = defaultBgColor;
		protected ZLColor borderColors[] = new ZLColor[4];
		protected double borderWidths[] = new double[4];
		protected String toolTip;

		/**
		 * Keys cs, p0 to p3, bw0 to bw3 and ta are read with required getters, so a cell object
		 * lacking any of them fails to load. toJSON always writes these keys.
		 */
		public Cell(JSONObject ret) {
			this.row = ret.getInt("r");
			this.col = ret.getInt("c");
			if (ret.has("f"))
				this.font = new ZLFont(ret.getJSONObject("f"));
			this.colSpan = ret.getInt("cs");
			this.text = ret.optString("t", null);
			for (int i = 0; i < 4; i++) {
				this.padding[i] = ret.getDouble("p" + i);
				if (ret.has("bc" + i)) {
					this.borderColors[i] = new ZLColor(ret.getJSONObject("bc" + i));
				}
				this.borderWidths[i] = ret.getDouble("bw" + i);
			}
			this.textAlign = ret.getInt("ta");
			if (ret.has("bgc")) {
				this.bgColor = new ZLColor(ret.getJSONObject("bgc"));
			}
			if (ret.has("tt")) {
				this.toolTip = ret.getString("tt");
			}
		}

		public JSONObject toJSON() {
			JSONObject ret = new JSONObject();
			ret.put("r", this.row);
			ret.put("c", this.col);
			if (this.font != null) {
				ret.put("f", this.font.toJSON());
			}
			ret.put("cs", this.colSpan);
			ret.put("t", this.text);
			for (int i = 0; i < 4; i++) {
				ret.put("p" + i, this.padding[i]);
				if (this.borderColors[i] != null) {
					ret.put("bc" + i, this.borderColors[i].toJSON());
				}
				ret.put("bw" + i, this.borderWidths[i]);
			}
			ret.put("ta", this.textAlign);
			if (this.bgColor != null) {
				ret.put("bgc", this.bgColor.toJSON());
			}
			// A blank tooltip is dropped, so after a round trip it comes back as null.
			if (!StringUtils.isBlank(this.toolTip)) {
				ret.put("tt", this.toolTip);
			}
			return ret;
		}
	}

	/**
	 * Any all-zero set of paddings makes the cell fall back to defPadding at display time, so zero
	 * here cannot override a nonzero default.
	 */
	public ZLTable setCellPadding(int row, int col, double paddingTop, double paddingRight, double paddingBottom,
			double paddingLeft) {
		Cell c = getCell(row, col, true);
		c.padding[0] = paddingTop;
		c.padding[1] = paddingRight;
		c.padding[2] = paddingBottom;
		c.padding[3] = paddingLeft;
		return this;
	}

	public ZLTable addCell(int row, int col, ZLFont font, String text) {
		return addCell(row, col, font, 1, text);
	}

	public ZLTable addCell(int row, int col, String text) {
		return addCell(row, col, defaultFont, 1, text);
	}

	public ZLTable addCells(int row, int firstCol, String[] text) {
		for (int col = 0; col < text.length; col++) {
			addCell(row, col + firstCol, defaultFont, 1, text[col]);
		}
		return this;
	}

	public ZLTable addCells(int row, int firstCol, ZLFont font, String[] text) {
		for (int col = 0; col < text.length; col++) {
			addCell(row, col + firstCol, font, 1, text[col]);
		}
		return this;
	}

	public ZLTable setCellBackground(int row, int col, ZLColor bg) {
		Cell c = getCell(row, col, true);
		c.bgColor = bg;
		return this;
	}

	public ZLTable setCellAlign(int row, int col, int align) {
		Cell c = getCell(row, col, true);
		c.textAlign = align;
		return this;
	}

	public ZLTable setCellFont(int row, int col, ZLFont font) {
		Cell c = getCell(row, col, true);
		c.font = font;
		return this;
	}

	/**
	 * colTo is exclusive; for example colFrom 1 and colTo 4 sets columns 1, 2 and 3.
	 */
	public ZLTable setCellAlign(int row, int colFrom, int colTo, int align) {
		for (int col = colFrom; col < colTo; col++) {
			setCellAlign(row, col, align);
		}
		return this;
	}

	public ZLTable setCellFont(int row, int colFrom, int colTo, ZLFont f) {
		for (int col = colFrom; col < colTo; col++) {
			setCellFont(row, col, f);
		}
		return this;
	}

	public ZLTable setCellBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row, col, true);
		for (int i = 0; i < 4; i++) {
			c.borderColors[i] = color;
			c.borderWidths[i] = width;
		}
		return this;
	}

	public ZLTable setCellTopBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row, col, true);
		c.borderColors[0] = color;
		c.borderWidths[0] = width;
		return this;
	}

	public ZLTable setCellRightBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row, col, true);
		c.borderColors[1] = color;
		c.borderWidths[1] = width;
		return this;
	}

	public ZLTable setCellBottomBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row, col, true);
		c.borderColors[2] = color;
		c.borderWidths[2] = width;
		return this;
	}

	public ZLTable setCellBottomBorder(int row, int colFrom, int colTo, ZLColor color, double width) {
		for (int col = colFrom; col < colTo; col++) {
			setCellBottomBorder(row, col, color, width);
		}
		return this;
	}

	public ZLTable setCellLeftBorder(int row, int col, ZLColor color, double width) {
		Cell c = getCell(row, col, true);
		c.borderColors[3] = color;
		c.borderWidths[3] = width;
		return this;
	}

	protected Map<String, Cell> cells = new HashMap<String, Cell>();

	/**
	 * Growth happens even when bCreate is false. For example, asking for row 5 on a 3-row table
	 * adds rows 3, 4 and 5 with the default height before the lookup.
	 */
	protected Cell getCell(int row, int col, boolean bCreate) {
		while (row + 1 > getNumRows()) {
			addRow();
		}
		while (col + 1 > getNumCols()) {
			addColumn();
		}
		// The key format must match the one in addCell(Cell) and the keys read back by the JSON
		// constructor.
		String key = row + "_" + col;
		Cell c = cells.get(key);
		if (c == null && bCreate) {
			c = new Cell();
			c.row = row;
			c.col = col;
			cells.put(key, c);
		}
		return c;
	}

	protected void addCell(Cell c) {
		String key = c.row + "_" + c.col;
		cells.put(key, c);
	}

	/**
	 * Reuses an existing cell, so earlier padding, borders and background set on that cell are
	 * kept; only font, span and text are replaced.
	 */
	public ZLTable addCell(int row, int col, ZLFont font, int colSpan, String text) {
		Cell c = getCell(row, col, true);
		c.row = row;
		c.col = col;
		c.font = font;
		if (c.font == null) {
			c.font = defaultFont;
		}
		c.colSpan = colSpan;
		c.text = text;
		return this;
	}

	public ZLTable addCell(int row, int col, ZLPageElementProducer peProducer) {
		return addCell(row, col, 1, peProducer);
	}

	/**
	 * The font is filled in only if missing, but displayRow gives peProducer priority over text,
	 * so a cell with both draws only the producer.
	 */
	public ZLTable addCell(int row, int col, int colSpan, ZLPageElementProducer peProducer) {
		Cell c = getCell(row, col, true);
		c.row = row;
		c.col = col;
		if (c.font == null) {
			c.font = defaultFont;
		}
		c.colSpan = colSpan;
		c.peProducer = peProducer;
		return this;
	}

	/**
	 * Covers columns 0 to numCols - 1 as they stand when this is called; columns added later are
	 * not affected.
	 */
	public ZLTable makeHeaderRow(int row) {
		setCellBottomBorder(row, 0, numCols, ZLColor.BLACK, 1);
		setCellAlign(row, 0, numCols, ZLTextBox.ALIGN_Center);
		return this;
	}

	/**
	 * curLeft is a local copy. It moves right by one column width per column, whether that column
	 * holds a cell or not. A spanning cell draws wider but advances only its own column, so the
	 * columns it covers are still visited next and, if they hold no cell, just add their widths.
	 */
	public void displayRow(ZLPage p, ZLPageElement parent, int row, double curLeft, double curTop) {
		ZLBox lastBox = null;
		ZLBox firstBox = null;
		for (int col = 0; col < numCols; col++) {
			Cell c = getCell(row, col, false);
			if (c == null) {
				curLeft += colWidths[col];
				continue;
			}
			double cellWidth = colWidths[col];
			// For example, colSpan 3 at column 1 with widths 50, 40 and 30 in columns 1 to 3 gives
			// a box 120 wide.
			if (c.colSpan > 1) {
				for (int cc = 1; cc < c.colSpan; cc++) {
					cellWidth += colWidths[col + cc];
				}
			}

			double cellHeight = rowHeights[row];
			ZLBox b = new ZLBox(p, parent, cellWidth, cellHeight);
			b.setToolTip(c.toolTip);
			b.setPosition(curLeft, curTop);
			lastBox = b;
			if (firstBox == null)
				firstBox = b;
			double[] pad = c.padding;
			if (pad == null
					|| ((pad[0] == 0 && pad[1] == 0 && pad[2] == 0 && pad[3] == 0))) {
				pad = defPadding;
			}

			// The content area is the box minus the left and right padding, and minus the top and
			// bottom padding. For example, a 100 by 20 cell with padding 2 on each side gets a 96
			// by 16 text box placed at 2, 2 inside the box.
			double width = (cellWidth - pad[3] - pad[1]);
			double height = (cellHeight - pad[0] - pad[2]);

			if (c.peProducer != null) {
				c.peProducer.getPageElements(p, b, pad[3],
						pad[0]);
			} else if (c.font != null && !StringUtils.isBlank(c.text)) {
				ZLTextBox tb = new ZLTextBox(p, b, c.text, c.font, width, height);
				tb.setPosition(pad[3], pad[0]);
				tb.setAlign(c.textAlign);
				tb.setToolTip(c.toolTip);
			}
			if (c.bgColor != null) {
				b.setBackGroundColor(c.bgColor);
			}
			// A border side is applied only when it has both a colour and a positive width.
			if (c.borderColors[0] != null && c.borderWidths[0] > 0) {
				b.setBorderTopColor(c.borderColors[0]);
				b.setBorderTopWidth(c.borderWidths[0]);
			}
			if (c.borderColors[1] != null && c.borderWidths[1] > 0) {
				b.setBorderRightColor(c.borderColors[1]);
				b.setBorderRightWidth(c.borderWidths[1]);
			}
			if (c.borderColors[2] != null && c.borderWidths[2] > 0) {
				b.setBorderBottomColor(c.borderColors[2]);
				b.setBorderBottomWidth(c.borderWidths[2]);
			}
			if (c.borderColors[3] != null && c.borderWidths[3] > 0) {
				b.setBorderLeftColor(c.borderColors[3]);
				b.setBorderLeftWidth(c.borderWidths[3]);
			}
			curLeft += colWidths[col];
		}
		// The footnote is a 9 by 9 centred text box on the page box, positioned in page
		// coordinates. On the left it sits 8 left of and 3 above the first drawn cell; otherwise
		// it starts at the right edge of the last drawn cell, 3 above it.
		String fn = getRowFootnote(row);
		if (!StringUtils.isBlank(fn)) {
			double l = 0, t = 0;
			if (this.isDispFootnoteOnLeft()) {
				l = firstBox.getPageX() - 8;
				t = firstBox.getPageY() - 3;
			} else {
				l = lastBox.getPageX() + lastBox.getWidth();
				t = lastBox.getPageY() - 3;
			}
			ZLTextBox footNoteBox = new ZLTextBox(p, p.getPageBox(), fn, p.getFootNoteFont(), 9, 9);
			footNoteBox.setPosition(l, t);
			footNoteBox.setAlign(ZLTextBox.ALIGN_Center);
		}
	}

	@Override
	public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top) {
		double curTop = top;

		for (int row = 0; row < numRows; row++) {
			displayRow(p, parent, row, left, curTop);
			curTop += rowHeights[row];
		}
		return;
	}

	public double getDefColWidth() {
		return defColWidth;
	}

	public void setDefColWidth(double defColWidth) {
		this.defColWidth = defColWidth;
	}

	public double getDefRowHeight() {
		return defRowHeight;
	}

	public void setDefRowHeight(double defRowHeight) {
		this.defRowHeight = defRowHeight;
	}

	/**
	 * set the default padding for the boxes of all the cells
	 * 
	 * @param padding
	 */
	public void setDefPadding(double padding) {
		setDefPadding(padding, padding, padding, padding);
	}

	/**
	 * set the default padding for the boxes of all the cells
	 */
	public void setDefPadding(double paddingTop, double paddingRight, double paddingBottom, double paddingLeft) {
		double[] pad = { paddingTop, paddingRight, paddingBottom, paddingLeft };
		this.defPadding = pad;
	}

	/**
	 * Does not chain to another constructor, so fields not read here keep their declaration
	 * defaults. Colours are set before the cells are built so that cells without a "bgc" key take
	 * the loaded default background.
	 */
	public ZLTable(JSONObject ret) {
		this.bDispFootnoteOnLeft = ret.getBoolean("fnol");
		if (ret.has("dbg")) {
			this.defaultBgColor = new ZLColor(ret.getJSONObject("dbg"));
		}
		if (ret.has("df")) {
			this.defaultFont = new ZLFont(ret.getJSONObject("df"));
		}
		this.defColWidth = ret.getDouble("dcf");
		this.defRowHeight = ret.getDouble("drh");
		this.numCols = ret.getInt("nc");
		this.numRows = ret.getInt("nr");
		colWidths = new double[this.numCols];
		for (int i = 0; i < this.numCols; i++) {
			colWidths[i] = ret.getDouble("cw" + i);
		}

		rowFootNote = new String[this.numRows];
		rowHeights = new double[this.numRows];
		for (int i = 0; i < this.numRows; i++) {
			this.rowFootNote[i] = ret.optString("rfn" + i, null);
			rowHeights[i] = ret.getDouble("rh" + i);
		}
		for (int i = 0; i < this.defPadding.length; i++) {
			this.defPadding[i] = ret.getDouble("dp" + i);
		}
		JSONObject cls = ret.getJSONObject("cells");
		Iterator<?> itr = cls.keys();
		while (itr.hasNext()) {
			String key = itr.next().toString();
			// Cells are stored under the JSON key as written, not a key rebuilt from the cell's r
			// and c values.
			Cell c = new Cell(cls.getJSONObject(key));
			cells.put(key, c);
		}
	}

	/**
	 * Arrays are written one element per key (cw0, rh0, rfn0, and so on) using the counts nc and
	 * nr, which the JSON constructor reads first to size them.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("fnol", this.bDispFootnoteOnLeft);
		if (this.defaultBgColor != null) {
			ret.put("dbg", this.defaultBgColor.toJSON());
		}
		if (this.defaultFont != null) {
			ret.put("df", this.defaultFont.toJSON());
		}
		ret.put("dcf", this.defColWidth);
		ret.put("drh", this.defRowHeight);
		ret.put("nc", this.numCols);
		ret.put("nr", this.numRows);
		for (int i = 0; i < this.numCols; i++) {
			ret.put("cw" + i, this.colWidths[i]);
		}
		for (int i = 0; i < this.numRows; i++) {
			ret.put("rfn" + i, this.rowFootNote[i]);
			ret.put("rfn" + i, this.rowFootNote[i]);
			ret.put("rh" + i, this.rowHeights[i]);
		}
		for (int i = 0; i < this.defPadding.length; i++) {
			ret.put("dp" + i, this.defPadding[i]);
		}
		JSONObject cls = new JSONObject();
		ret.put("cells", cls);
		Iterator<String> itr = cells.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			Cell c = cells.get(key);
			cls.put(key, c.toJSON());
		}
		return ret;
	}
}
