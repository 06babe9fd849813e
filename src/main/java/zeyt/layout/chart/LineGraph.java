/*
 * Builds a JFreeChart line chart from one of two data stores: category values kept as a list of
 * Data1 records, or named XY series kept in mapOfSeries and datasetXY. createChart picks the XY
 * plot whenever any XY value was added, otherwise a category plot, and getChart then hands the
 * result to the superclass decorate step. The JSON constructor reads back the keys that toJSON
 * writes, so the two must stay in step. Axis ranges, number formats and tick units come from
 * buildAxis, buildNumberFormat and applySingleBound. Series colours are applied as defaults first,
 * then per-index overrides.
 */
package zeyt.layout.chart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class LineGraph extends Graph {
	/**
	 * createChart maps ORIENTATION_VERTICAL to a vertical plot and any other value, not only
	 * ORIENTATION_HORIZONTAL, to a horizontal plot.
	 */
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HORIZONTAL = 2;

	protected int orientation = ORIENTATION_VERTICAL;
	
	/**
	 * Per-series-index colour overrides, keyed by series position. They are applied after
	 * defSeriesColors, so an entry here wins for the same index.
	 */
	protected Map<Integer,ZLColor> seriesColors = new HashMap<Integer, ZLColor>();
	

	/**
	 * Fallback palette by series index. The no-arg constructor fills indices 0 to 9. The JSON
	 * constructor does not run that constructor, so there this map holds only what the
	 * "defSeriesColors" key supplies.
	 */
	protected Map<Integer,ZLColor> defSeriesColors = new HashMap<Integer, ZLColor>();	
	
	protected boolean bDrawBarOutline = true;
	/**
	 * The value -1 means unset. toJSON writes the margin only when it is zero or more.
	 */
	protected double itemMargin = -1;
	
	protected boolean showShapes = true;
	
	protected boolean showXLabelsVertically = false;
	
	/**
	 * Double.MIN_VALUE and Double.MAX_VALUE act as "no bound" markers. buildAxis and
	 * applySingleBound compare against these exact values.
	 */
	protected double xRangeFrom = Double.MIN_VALUE, xRangeTo = Double.MAX_VALUE;
	protected double yRangeFrom = Double.MIN_VALUE, yRangeTo = Double.MAX_VALUE;
	
	/**
	 * A null type gives the general number format. "integer", "money" and "percent" are matched
	 * case-insensitively, and any other text also falls back to the general format.
	 */
	protected String xAxisType = null, yAxisType = null;
	
	/**
	 * The value -1 means unset. buildNumberFormat applies a limit only when it is 1 or more, so 0
	 * leaves the format's own default.
	 */
	protected int   xMinIntDigits = -1, xMaxIntDigits = -1;
	protected int   xMinFractDigits = -1, xMaxFractDigits = -1;

	protected int   yMinIntDigits = -1, yMaxIntDigits = -1;
	protected int   yMinFractDigits = -1, yMaxFractDigits = -1;
	
	/**
	 * A value of zero or less keeps automatic tick selection, with no fixed unit.
	 */
	protected double xTickInterval = -1, yTickInterval = -1;

	
	public double getxRangeFrom() {
		return xRangeFrom;
	}

	public void setxRangeFrom(double xRangeFrom) {
		this.xRangeFrom = xRangeFrom;
	}

	public double getxRangeTo() {
		return xRangeTo;
	}

	public void setxRangeTo(double xRangeTo) {
		this.xRangeTo = xRangeTo;
	}

	public double getyRangeFrom() {
		return yRangeFrom;
	}

	public void setyRangeFrom(double yRangeFrom) {
		this.yRangeFrom = yRangeFrom;
	}

	public double getyRangeTo() {
		return yRangeTo;
	}

	public void setyRangeTo(double yRangeTo) {
		this.yRangeTo = yRangeTo;
	}

	
	public String getxAxisType() {
		return xAxisType;
	}

	public void setxAxisType(String xAxisType) {
		this.xAxisType = xAxisType;
	}

	public String getyAxisType() {
		return yAxisType;
	}

	public void setyAxisType(String yAxisType) {
		this.yAxisType = yAxisType;
	}

	
	
	public int getxMinIntDigits() {
		return xMinIntDigits;
	}

	public void setxMinIntDigits(int xMinIntDigits) {
		this.xMinIntDigits = xMinIntDigits;
	}

	public int getxMaxIntDigits() {
		return xMaxIntDigits;
	}

	public void setxMaxIntDigits(int xMaxIntDigits) {
		this.xMaxIntDigits = xMaxIntDigits;
	}

	public int getxMinFractDigits() {
		return xMinFractDigits;
	}

	public void setxMinFractDigits(int xMinFractDigits) {
		this.xMinFractDigits = xMinFractDigits;
	}

	public int getxMaxFractDigits() {
		return xMaxFractDigits;
	}

	public void setxMaxFractDigits(int xMaxFractDigits) {
		this.xMaxFractDigits = xMaxFractDigits;
	}

	public int getyMinIntDigits() {
		return yMinIntDigits;
	}

	public void setyMinIntDigits(int yMinIntDigits) {
		this.yMinIntDigits = yMinIntDigits;
	}

	public int getyMaxIntDigits() {
		return yMaxIntDigits;
	}

	public void setyMaxIntDigits(int yMaxIntDigits) {
		this.yMaxIntDigits = yMaxIntDigits;
	}

	public int getyMinFractDigits() {
		return yMinFractDigits;
	}

	public void setyMinFractDigits(int yMinFractDigits) {
		this.yMinFractDigits = yMinFractDigits;
	}

	public int getyMaxFractDigits() {
		return yMaxFractDigits;
	}

	public void setyMaxFractDigits(int yMaxFractDigits) {
		this.yMaxFractDigits = yMaxFractDigits;
	}

	
	public double getxTickInterval() {
		return xTickInterval;
	}

	public void setxTickInterval(double xTickInterval) {
		this.xTickInterval = xTickInterval;
	}

	public double getyTickInterval() {
		return yTickInterval;
	}

	public void setyTickInterval(double yTickInterval) {
		this.yTickInterval = yTickInterval;
	}



	/**
	 * Series added with an index beyond 9 get no palette entry from this map.
	 */
	public LineGraph() {

		defSeriesColors.put(Util.primToObj(0), new ZLColor( 66, 113, 165));
		defSeriesColors.put(Util.primToObj(1), new ZLColor(181,  73,  74));
		defSeriesColors.put(Util.primToObj(2), new ZLColor(140, 166,  74));
		defSeriesColors.put(Util.primToObj(3), new ZLColor(115,  89, 148));
		defSeriesColors.put(Util.primToObj(4), new ZLColor( 66, 154, 181));
		defSeriesColors.put(Util.primToObj(5), new ZLColor(222, 134,  57));
		defSeriesColors.put(Util.primToObj(6), new ZLColor(148, 170, 206));
		defSeriesColors.put(Util.primToObj(7), new ZLColor(214, 146, 148));
		defSeriesColors.put(Util.primToObj(8), new ZLColor(189, 207, 148));
		defSeriesColors.put(Util.primToObj(9), new ZLColor(173, 154, 189));
	}

	/**
	 * Returns the live map, so changes made by a caller show up in later charts and in toJSON.
	 */
	public Map<Integer,ZLColor> getDefSeriesColors() {
		return defSeriesColors;
	}

	
	public double getItemMargin() {
		return itemMargin;
	}

	public void setItemMargin(double itemMargin) {
		this.itemMargin = itemMargin;
	}

	public boolean isDrawBarOutline() {
		return bDrawBarOutline;
	}

	public void setDrawBarOutline(boolean drawBarOutline) {
		bDrawBarOutline = drawBarOutline;
	}



	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}



	/**
	 * "orient", "drawBarOutline", "showShapes" and "showXLabelsVertically" are read with getInt
	 * and getBoolean, which throw when the key is missing. Every other key is optional and keeps
	 * the field default when absent.
	 */
	public LineGraph(JSONObject json) {
		super(json);

		this.orientation   = json.getInt    ("orient");
		this.bDrawBarOutline = json.getBoolean("drawBarOutline");
		// Expected shape: {"num":2,"p0":{"i":3,"c":{...}},"p1":{...}}. Entries p0 to p(num-1) must
		// all exist, because getJSONObject throws on a missing one.
		if (json.has("seriesColors")) {
			JSONObject m = json.getJSONObject("seriesColors");
			int num = m.getInt("num");
			for (int i = 0; i < num; i++) {
				JSONObject o = m.getJSONObject("p" + i);
				int key = o.getInt("i");
				ZLColor c = new ZLColor(o.getJSONObject("c"));
				seriesColors.put(Util.primToObj(key), c);
			}
		}

		if (json.has("itemMargin"))
			this.itemMargin = json.getDouble("itemMargin");
		
		this.showShapes = json.getBoolean("showShapes");
		
		// Entries d0 to d(num-1) are replayed through the category addValue in index order, which
		// rebuilds dataset1 in its saved order.
		if (json.has("dataset1")) {
			JSONObject ds1 = json.getJSONObject("dataset1");
			int num = ds1.getInt("num");
			for(int i = 0; i < num; i++) {
				JSONObject jd = ds1.getJSONObject("d" + i);
				this.addValue(jd.getDouble("d"), jd.getString("r"), jd.getString("c"));
			}
		}
		this.showXLabelsVertically = json.getBoolean("showXLabelsVertically");

		if (json.has("xAxisFormat")) {
			this.xAxisFormat = json.getString("xAxisFormat");
		}
		if (json.has("xRangeFrom")) {
			this.xRangeFrom = json.getDouble("xRangeFrom");
		}
		if (json.has("xRangeTo")) {
			this.xRangeTo = json.getDouble("xRangeTo");
		}
		if (json.has("yRangeFrom")) {
			this.yRangeFrom = json.getDouble("yRangeFrom");
		}
		if (json.has("yRangeTo")) {
			this.yRangeTo = json.getDouble("yRangeTo");
		}
		if (json.has("xAxisType")) {
			this.xAxisType = json.getString("xAxisType");
		}
		if (json.has("yAxisType")) {
			this.yAxisType = json.getString("yAxisType");
		}
		if (json.has("xMinIntDigits")) {
			this.xMinIntDigits = json.getInt("xMinIntDigits");
		}
		if (json.has("xMaxIntDigits")) {
			this.xMaxIntDigits = json.getInt("xMaxIntDigits");
		}
		if (json.has("xMinFractDigits")) {
			this.xMinFractDigits = json.getInt("xMinFractDigits");
		}
		if (json.has("xMaxFractDigits")) {
			this.xMaxFractDigits = json.getInt("xMaxFractDigits");
		}
		if (json.has("yMinIntDigits")) {
			this.yMinIntDigits = json.getInt("yMinIntDigits");
		}
		if (json.has("yMaxIntDigits")) {
			this.yMaxIntDigits = json.getInt("yMaxIntDigits");
		}
		if (json.has("yMinFractDigits")) {
			this.yMinFractDigits = json.getInt("yMinFractDigits");
		}
		if (json.has("yMaxFractDigits")) {
			this.yMaxFractDigits = json.getInt("yMaxFractDigits");
		}
		if (json.has("xTickInterval")) {
			this.xTickInterval = json.getDouble("xTickInterval");
		}
		if (json.has("yTickInterval")) {
			this.yTickInterval = json.getDouble("yTickInterval");
		}
		// Restoring any XY series creates datasetXY, and that alone switches createChart to the XY
		// branch.
		jsonToMapOfSeries(json);

		// Keys must be decimal integers, since Integer.valueOf throws NumberFormatException
		// otherwise. Each entry replaces the colour for that index.
		if (json.has("defSeriesColors")) {
			JSONObject defSeriesColorsJSON = json.getJSONObject("defSeriesColors");
			Iterator<?> it = defSeriesColorsJSON.keys();
			while(it.hasNext()) {
				String strKey = (String)it.next();
				String rgbHEX = defSeriesColorsJSON.getString(strKey);
				defSeriesColors.put(Integer.valueOf(strKey), new ZLColor(rgbHEX));
			}
		}


	}
	
	/**
	 * Each key is a series name whose "x" and "y" arrays are paired by position up to the shorter
	 * length. For example, x=[1,2,3] and y=[5,6] add only (1,5) and (2,6). A non-numeric element
	 * fails the Number cast.
	 */
	private void jsonToMapOfSeries(final JSONObject root) {
		if (root.has("mapOfSeries")) {
			JSONObject mapOfSeriesJSON = root.getJSONObject("mapOfSeries");
			Iterator<?> it = mapOfSeriesJSON.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONObject seriaJSON = mapOfSeriesJSON.getJSONObject(key);
				double[] x = seriaJSON.getJSONArray("x").toList().stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
				double[] y = seriaJSON.getJSONArray("y").toList().stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
				for (int i = 0; i < x.length && i < y.length; i++) {
					this.addValue(x[i], y[i], key);
				}
			}
		}		
	}

	/**
	 * Superclass fields are written first, then the "type" tag and this class's fields. Range,
	 * digit and tick fields are always written, even at their unset markers, so a reload restores
	 * the same markers.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);

		ret.put("type", "LineGraph");
		ret.put("orient", orientation);
		ret.put("drawBarOutline", bDrawBarOutline);
		Iterator<Integer> itr;
		// num counts the written entries, so the keys run p0, p1 and so on with no gaps. This
		// matches the loop in the JSON constructor.
		if (seriesColors.size() > 0) {
			JSONObject m = new JSONObject();
			ret.put("seriesColors", m);
			int num = 0;
			itr = seriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = seriesColors.get(i);
				JSONObject o = new JSONObject();
				o.put("i", i.intValue());
				o.put("c", c.toJSON());
				m.put("p" + num, o);
				num++;
			}
			m.put("num", num);
		}
		
		if (itemMargin >= 0.0)
			ret.put("itemMargin", itemMargin);
		
		ret.put("showShapes", showShapes);
		
		if (this.dataset1 != null && this.dataset1.size() > 0) {
			JSONObject ds1 = new JSONObject();
			ret.put("dataset1", ds1);
			ds1.put("num", this.dataset1.size());
			for(int i = 0; i < this.dataset1.size(); i++) {
				Data1 d = this.dataset1.get(i);
				JSONObject jd = new JSONObject();
				ds1.put("d" + i, jd);
				jd.put("d", d.d);
				jd.put("r", d.rowKey);
				jd.put("c", d.columnKey);
			}
		}
		ret.put("showXLabelsVertically", showXLabelsVertically);

		if (!StringUtils.isBlank(xAxisFormat)) {
			ret.put("xAxisFormat", xAxisFormat);
		}
		
		ret.put("xRangeFrom", xRangeFrom);
		ret.put("xRangeTo",   xRangeTo);
		ret.put("yRangeFrom", yRangeFrom);
		ret.put("yRangeTo",   yRangeTo);
		
		// org.json drops a key whose value is put as null. A null axis type is therefore omitted,
		// and the constructor's has() check then leaves it null.
		ret.put("xAxisType", xAxisType);		
		ret.put("yAxisType", yAxisType);

		ret.put("xMinIntDigits",   xMinIntDigits);
		ret.put("xMaxIntDigits",   xMaxIntDigits);
		ret.put("xMinFractDigits", xMinFractDigits);
		ret.put("xMaxFractDigits", xMaxFractDigits);

		ret.put("yMinIntDigits",   yMinIntDigits);
		ret.put("yMaxIntDigits",   yMaxIntDigits);
		ret.put("yMinFractDigits", yMinFractDigits);
		ret.put("yMaxFractDigits", yMaxFractDigits);

		ret.put("xTickInterval", xTickInterval);
		ret.put("yTickInterval", yTickInterval);
		
		mapOfSeriesToJSON(ret);
		
		// Colours are stored as hex strings keyed by the decimal series index. The JSON
		// constructor parses them back with Integer.valueOf and new ZLColor(String).
		if (defSeriesColors != null && !defSeriesColors.isEmpty()) {
			JSONObject defSeriesColorsJSON = new JSONObject();
			ret.put("defSeriesColors", defSeriesColorsJSON);
			Iterator<Integer> it = defSeriesColors.keySet().iterator();
			while(it.hasNext()) {
				Integer key = it.next();
				ZLColor zlColor = defSeriesColors.get(key);
				defSeriesColorsJSON.put(String.valueOf(key), zlColor.getRGBHex());
			}
		}
		
		return ret;
	}

	/**
	 * XYSeries.toArray returns a 2×N array with x values in row 0 and y values in row 1. Each
	 * series is saved as parallel "x" and "y" arrays under its name.
	 */
	private void mapOfSeriesToJSON(final JSONObject root) {
		if (datasetXY != null && mapOfSeries != null && !mapOfSeries.isEmpty()) {
			
			JSONObject mapOfSeriesJSON = new JSONObject();
			root.put("mapOfSeries", mapOfSeriesJSON);
			
			Iterator<String> it = mapOfSeries.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				
				JSONObject seriaKeyJSON = new JSONObject();
				mapOfSeriesJSON.put(key, seriaKeyJSON);
				
				XYSeries s = mapOfSeries.get(key);

				double[][] seriaValuesArray = s.toArray();
				
				seriaKeyJSON.put("x", new JSONArray(seriaValuesArray[0]));
				seriaKeyJSON.put("y", new JSONArray(seriaValuesArray[1]));
			}
		}
	}

	/**
	 * Stays null until the first XY addValue. createChart uses exactly this null check to choose
	 * between the XY and category charts.
	 */
	protected XYSeriesCollection datasetXY = null;

	
	/**
	 * One category-chart value: the number plus its row (series) key and column (category) key.
	 */
	protected class Data1 {
		double d;
		String rowKey, columnKey;
		public Data1(double d, String rowKey, String columnKey) {
			super();
			this.d = d;
			this.rowKey = rowKey;
			this.columnKey = columnKey;
		}
	}
	
	protected List<Data1> dataset1 = new ArrayList<Data1>();

	/**
	 * Duplicates are kept in the list. When getData1 builds the dataset, a later value for the
	 * same row and column replaces the earlier one. For example, adding 3 then 7 for ("A","Jan")
	 * plots 7.
	 */
	public void addValue(double d, String rowKey, String columnKey) {
		this.dataset1.add(new Data1(d, rowKey, columnKey));
	}
	
	/**
	 * Builds a new dataset from the list on every call, so values added after a chart was made
	 * reach only charts built afterwards.
	 */
	protected DefaultCategoryDataset getData1() {
		DefaultCategoryDataset ret;
        ret = new DefaultCategoryDataset();
        for(int i = 0; i < this.dataset1.size(); i++) {
        	Data1 d = this.dataset1.get(i);
        	ret.addValue(d.d, d.rowKey, d.columnKey);
        }
        return ret;
	}
	
	
	
	
	
	/**
	 * Holds the same XYSeries objects that are inside datasetXY, looked up by name. Series are
	 * added to the collection in first-seen order, and that position is the index used by the
	 * colour maps.
	 */
	protected Map<String, XYSeries> mapOfSeries = new HashMap<String, XYSeries>();

	/**
	 * Creates the collection on first use and a series the first time a name appears. For example,
	 * (1,2,"A"), (3,4,"B"), (5,6,"A") gives "A" at index 0 with two points and "B" at index 1 with
	 * one.
	 */
	public void addValue(double x, double y, String series) {
		if (datasetXY == null) {
			datasetXY = new XYSeriesCollection();
		}
		XYSeries s = mapOfSeries.get(series);
		if (s == null) {
			s = new XYSeries(series);
			datasetXY.addSeries(s);
			mapOfSeries.put(series, s);
		}
		s.add(x, y);
	}
	

	
	
	
	
	/**
	 * Passing null removes the override, so the default palette colour for that index applies
	 * again.
	 */
	public void setSeriesColor(int pos, ZLColor c) {
		if (c == null) {
			seriesColors.remove(Util.primToObj(pos));
		} else {
			seriesColors.put(Util.primToObj(pos), c);
		}
	}
	
	
	
	
	
	
	/**
	 * Used only in the XY branch of createChart, where it is set after buildAxis and so replaces
	 * any formatter chosen from xAxisType.
	 */
	protected String xAxisFormat = null;
	/**
	 * Formato (patrón de DecimalFormat) del eje X.
	 * Ejemplos de parámetro: 
	 *   Number -> #############
	 *   Money -> $#############.##
	 */
	public void setZAxisFormat(String f) {
		this.xAxisFormat = f;
	}

	/**
	 * Instances follow the default locale. For example, type "percent" with maxFractDigits 1 shows
	 * 0.256 as 25.6%, because the percent format multiplies by 100.
	 */
	private NumberFormat buildNumberFormat(String type,
			int minIntDigits, int maxIntDigits, int minFractDigits, int maxFractDigits) {
	
		NumberFormat nformat = null;
		if (type == null) {
			nformat = NumberFormat.getNumberInstance();
		} else if (type.equalsIgnoreCase("integer")) {
			nformat = NumberFormat.getIntegerInstance();
		} else if (type.equalsIgnoreCase("money")) {
			nformat = NumberFormat.getCurrencyInstance();
		} else if (type.equalsIgnoreCase("percent")) {
			nformat = NumberFormat.getPercentInstance();
		} else {
			nformat = NumberFormat.getNumberInstance();
		}
		
		if (minIntDigits >= 1) {
			nformat.setMinimumIntegerDigits(minIntDigits);
		}
		if (maxIntDigits >= 1) {
			nformat.setMaximumIntegerDigits(maxIntDigits);
		}
		
		if (minFractDigits >= 1) {
			nformat.setMinimumFractionDigits(minFractDigits);
		}
		if (maxFractDigits >= 1) {
			nformat.setMaximumFractionDigits(maxFractDigits);
		}
		
		return nformat;
	}
	
	/**
	 * Builds one numeric axis from the range markers, type and digit limits shared by the x and y
	 * fields. createChart calls it before the plot exists.
	 */
	private NumberAxis buildAxis(final String axisLabel, double rangeFrom, double rangeTo, String axisType,
			int minIntDigits, int maxIntDigits, int minFractDigits, int maxFractDigits, double tickInterval)
	{
        NumberAxis axis = new NumberAxis(axisLabel);

        // A range is applied here only when both bounds differ from their markers. A single bound
        // is applied by createChart once the plot has computed the automatic range for the other.
        if (rangeFrom != Double.MIN_VALUE && rangeTo != Double.MAX_VALUE) {
	        axis.setRange(
	        	rangeFrom,
	        	rangeTo
	        );
        }
        
        // A fixed interval carries its formatter inside the tick unit and turns off automatic tick
        // sizing. For example, interval 10 with type "money" places a currency-labelled tick every
        // 10 units. Without an interval, a formatter is installed only when a type was given;
        // otherwise JFreeChart's default labels stay.
        if (tickInterval > 0.0) {
        	NumberFormat formatter = buildNumberFormat(axisType, minIntDigits, maxIntDigits, minFractDigits, maxFractDigits);
	        axis.setTickUnit(new NumberTickUnit(tickInterval, formatter));
        } else if (axisType != null) {
        	NumberFormat formatter = buildNumberFormat(axisType, minIntDigits, maxIntDigits, minFractDigits, maxFractDigits);
	        axis.setNumberFormatOverride(formatter);
        }

        return axis;
	}

	/**
	 * Acts only when exactly one bound is set; with both or neither it does nothing. For example,
	 * yRangeFrom=0 with yRangeTo unset fixes the lower bound at 0 and keeps the upper bound the
	 * plot had computed. That is why createChart calls it after the axes are attached to the plot.
	 */
	private void applySingleBound(NumberAxis axis, double rangeFrom, double rangeTo) {
		if (rangeFrom != Double.MIN_VALUE && rangeTo == Double.MAX_VALUE) {
			axis.setLowerBound(rangeFrom);
		} else if (rangeFrom == Double.MIN_VALUE && rangeTo != Double.MAX_VALUE) {
			axis.setUpperBound(rangeTo);
		}
	}
	
	/**
	 * Crea un gráfico XY si hay series XY; si no, un gráfico de líneas por categorías.
	 */
	public JFreeChart createChart(final String categoryAxisLabel, final String valueAxisLabel) {
		
		PlotOrientation orientation = getOrientation() == ORIENTATION_VERTICAL ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

		JFreeChart chart = null;
		// XY mode is taken whenever any XY value exists, even if category values were also added;
		// those are then not drawn. This branch labels the axes with the superclass fields
		// axisLabelX and axisLabelY, so the method parameters are used only in the category
		// branch.
		if (datasetXY != null) {
			
			NumberAxis xAxis = buildAxis(axisLabelX, xRangeFrom, xRangeTo, xAxisType,
					xMinIntDigits, xMaxIntDigits, xMinFractDigits, xMaxFractDigits, xTickInterval);
			// Only the x axis is told not to stretch its automatic range to zero. The y axis keeps
			// the NumberAxis default, which does include zero.
			xAxis.setAutoRangeIncludesZero(false);
			
			NumberAxis yAxis = buildAxis(axisLabelY, yRangeFrom, yRangeTo, yAxisType,
					yMinIntDigits, yMaxIntDigits, yMinFractDigits, yMaxFractDigits, yTickInterval);
					

	        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);

	        XYPlot plot = new XYPlot(datasetXY, xAxis, yAxis, renderer);
	        applySingleBound(xAxis, xRangeFrom, xRangeTo);
	        applySingleBound(yAxis, yRangeFrom, yRangeTo);
			plot.setOrientation(orientation);
	
	        chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend());
	        ChartFactory.getChartTheme().apply(chart);		
	
	        if (!isShowXAxis()) {
	        	xAxis.setVisible(false);
	        }
	        
	        // Replaces any formatter set by buildAxis for the x axis whenever a pattern is
	        // present.
	        if (!StringUtils.isBlank(xAxisFormat)) {
		        DecimalFormat formatter = new DecimalFormat(xAxisFormat);
		        xAxis.setNumberFormatOverride(formatter);
	        }
	        
	        
	        if (!isShowYAxis()) {
	        	yAxis.setVisible(false);
	        }

			// Defaults are painted first, and then overrides are painted over the same indices.
			// For example, setSeriesColor(0, red) turns series 0 red while series 1 keeps its
			// palette colour.
			Iterator<Integer> itr;
			itr = defSeriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = defSeriesColors.get(i);
				renderer.setSeriesPaint(i.intValue(), c.getAWTColor());
			}			

			itr = seriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = seriesColors.get(i);
				renderer.setSeriesPaint(i.intValue(), c.getAWTColor());
			}
			// This only turns shapes on. When showShapes is false, the renderer keeps the
			// no-shapes setting it was built with.
			if (showShapes) {
		        renderer.setBaseShapesVisible(true);
		        renderer.setBaseShapesFilled(true);
			}
	        
	        

		} else {

			// The category branch uses the given labels and ignores the range, type, digit, tick
			// and xAxisFormat settings.
			final CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
			final ValueAxis valueAxis = new NumberAxis(valueAxisLabel);
			final LineAndShapeRenderer renderer = new LineAndShapeRenderer(true, false);
	
			final CategoryPlot plot = new CategoryPlot(getData1(), categoryAxis, valueAxis, renderer);
			plot.setOrientation(orientation);
	
			chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend());
	        ChartFactory.getChartTheme().apply(chart);
	
	        if (!isShowXAxis()) {
	        	categoryAxis.setVisible(false);
	        }
	        if (!isShowYAxis()) {
	        	valueAxis.setVisible(false);
	        }
	
			Iterator<Integer> itr;
			itr = defSeriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = defSeriesColors.get(i);
				renderer.setSeriesPaint(i.intValue(), c.getAWTColor());
			}

			itr = seriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = seriesColors.get(i);
				renderer.setSeriesPaint(i.intValue(), c.getAWTColor());
			}
			if (showShapes) {
		        renderer.setBaseShapesVisible(true);
		        renderer.setBaseShapesFilled(true);
			}
			
	        // Zero margins put the first and last categories right at the axis ends.
	        categoryAxis.setUpperMargin(0.0);
	        categoryAxis.setLowerMargin(0.0);
	        
	        // UP_90 turns the category labels a quarter turn so that long names do not overlap.
	        if (this.showXLabelsVertically) {
		        categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
	        }
		}
        return chart;
	}

	/**
	 * Passes the superclass axis labels to createChart, then applies the superclass decorate step
	 * to the finished chart.
	 */
	@Override
	public JFreeChart getChart() {
        JFreeChart chart = createChart(getAxisLabelX(), getAxisLabelY());
        decorate(chart);

        return chart;
	}

	public boolean isShowShapes() {
		return showShapes;
	}

	public void setShowShapes(boolean showShapes) {
		this.showShapes = showShapes;
	}


	public boolean isShowXLabelsVertically() {
		return showXLabelsVertically;
	}

	public void setShowXLabelsVertically(boolean showXLabelsVertically) {
		this.showXLabelsVertically = showXLabelsVertically;
	}

	
}
