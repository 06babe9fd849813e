/*
 * Builds a JFreeChart category bar chart from values kept in a plain list, and writes its settings
 * and data to JSON and reads them back. Values come from addValue or the JSON constructor and land
 * in dataset1. createBarChart copies them into a fresh DefaultCategoryDataset and sets up axes,
 * renderer, series colours and margins. It also attaches an Annotation that reads dataset1 again
 * at paint time to draw the per-bar text labels. Because of that, the bar values are fixed when
 * the chart is built, while the label text follows the list as it is when drawn.
 */
package zeyt.layout.chart;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.layout.ZLFont;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Title, axis-visibility and legend flags, axis labels, decorate and the JSON base fields all come
 * from the Graph hierarchy.
 */
public class BarGraph extends Graph {

	// the orientation
	
	/** ORIENTATION_VERTICAL defines a vertical orientation */
	public static final int ORIENTATION_VERTICAL = 1;
	/** ORIENTATION_HORIZONTAL defines a horizontal orientation */
	public static final int ORIENTATION_HORIZONTAL = 2;
	/**
	 * Defaults to ORIENTATION_VERTICAL; createBarChart maps any value other than
	 * ORIENTATION_VERTICAL to a horizontal plot.
	 */
	protected int orientation = 1;

	// possible positions for category labels

	protected static final int CATEGORY_LABEL_POSITION_STANDARD = 1;
	protected static final int CATEGORY_LABEL_POSITION_UP_90 = 2;
	protected static final int CATEGORY_LABEL_POSITION_DOWN_90 = 3;
	protected static final int CATEGORY_LABEL_POSITION_UP_45 = 4;
	protected static final int CATEGORY_LABEL_POSITION_DOWN_45 = 5;
	/**
	 * STANDARD, like any unknown value, matches no case of the switch in createBarChart, so the
	 * axis keeps JFreeChart's default label positions.
	 */
	protected int categoryLabelPosition = CATEGORY_LABEL_POSITION_STANDARD;

	/**
	 * Per-series overrides keyed by series index; createBarChart applies them after
	 * defSeriesColors, so an override wins over the default for the same index.
	 */
	protected Map<Integer,ZLColor> seriesColors = new HashMap<>();
	/**
	 * Filled for indices 0 to 9 by initDefColors in both constructors; it is never written to
	 * JSON, so only seriesColors is persisted.
	 */
	protected Map<Integer,ZLColor> defSeriesColors = new HashMap<>();
	
	protected boolean drawBarOutline = true;
	/**
	 * A negative value leaves the renderer's own item margin in place and is not written to JSON.
	 */
	protected double itemMargin = 0.15;

	/**
	 * Used both for the renderer's item labels and for the Annotation text, each time through
	 * getFont(1.1), so the two kinds of label look alike.
	 */
	protected ZLFont labelFont = new ZLFont(9.0, ZLColor.BLACK, 2, false, false);
	/**
	 * Each of these three flags turns the matching annotation label (top, middle or bottom) to an
	 * angle of -π/2 in Annotation.draw.
	 */
	protected boolean showLabelsVertically_Top = false;
	protected boolean showLabelsVertically_Mid = false;
	protected boolean showLabelsVertically_Bottom = false;
	
	/**
	 * Always passed to the category axis, but written to JSON only when it is non-negative.
	 */
	protected double categoryMargin = 0.05;
	
	/**
	 * Starts with an empty dataset and no colour overrides; only the default palette is filled.
	 */
	public BarGraph() {
		initDefColors();

	}
	private void initDefColors() {
		defSeriesColors.put(Util.primToObj(0),new ZLColor(66, 113, 165));
		defSeriesColors.put(Util.primToObj(1),new ZLColor(181, 73, 74));
		defSeriesColors.put(Util.primToObj(2),new ZLColor(140, 166, 74));
		defSeriesColors.put(Util.primToObj(3),new ZLColor(115, 89, 148));
		defSeriesColors.put(Util.primToObj(4),new ZLColor(66, 154, 181));
		defSeriesColors.put(Util.primToObj(5),new ZLColor(222, 134, 57));
		defSeriesColors.put(Util.primToObj(6),new ZLColor(148, 170, 206));
		defSeriesColors.put(Util.primToObj(7),new ZLColor(214, 146, 148));
		defSeriesColors.put(Util.primToObj(8),new ZLColor(189, 207, 148));
		defSeriesColors.put(Util.primToObj(9),new ZLColor(173, 154, 189));
	}
	public double getItemMargin() {
		return itemMargin;
	}
	/**
	 * sets the item margin
	 * @param itemMargin the new item margin (can be negative, meaning that the value will be ignored)
	 */
	public void setItemMargin(double itemMargin) {
		this.itemMargin = itemMargin;
	}
	public boolean isDrawBarOutline() {
		return drawBarOutline;
	}
	/**
	 * defines if bar outlines should be drawn
	 */
	public void setDrawBarOutline(boolean drawBarOutline) {
		this.drawBarOutline = drawBarOutline;
	}
	public int getOrientation() {
		return orientation;
	}
	/**
	 * sets the orientation of the graph, either ORIENTATION_VERTICAL or ORIENTATION_HORIZONTAL
	 * @param orientation the new orientation
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	@Override
	public int getCategoryLabelPosition() {
		return categoryLabelPosition;
	}
	@Override
	public void setCategoryLabelPosition(int categoryLabelPosition) {
		this.categoryLabelPosition = categoryLabelPosition;
	}
	/**
	 * The keys orient, drawBarOutline and the three showLabelsVertically flags are required, and
	 * getInt/getBoolean throw JSONException when they are missing. seriesColors, itemMargin,
	 * categoryMargin, dataset1 and labelFont are optional; when one is missing, its field keeps
	 * its initializer value.
	 */
	public BarGraph(JSONObject json) {
		super(json);
		initDefColors();
		orientation = json.getInt("orient");
		drawBarOutline = json.getBoolean("drawBarOutline");
		if(json.has("seriesColors")) {
			JSONObject m = json.getJSONObject("seriesColors");
			{
				// Entries sit under consecutive keys p0 to p(num-1), each holding a series index i
				// and a colour c. A gap in the keys throws, and a repeated index keeps the last
				// colour read.
				int num = m.getInt("num");
				for(int i = 0 ; i < num ; ++i) {
					JSONObject o = m.getJSONObject("p" + i);
					int key = o.getInt("i");
					ZLColor c = new ZLColor(o.getJSONObject("c"));
					seriesColors.put(Util.primToObj(key), c);
				}
			}
		}
		if(json.has("itemMargin"))
			itemMargin = json.getDouble("itemMargin");
		if(json.has("categoryMargin"))
			categoryMargin = json.getDouble("categoryMargin");
		if(json.has("dataset1")) {
			JSONObject ds1 = json.getJSONObject("dataset1");
			{
				// Entries d0 to d(num-1) are replayed through addValue in order, so the list order
				// matches what toJSON wrote.
				int num = ds1.getInt("num");
				for(int i = 0 ; i < num ; ++i) {
					JSONObject jd = ds1.getJSONObject("d" + i);
					// item labels may be null and are then not stored
					addValue(jd.getDouble("d"), jd.getString("r"), jd.getString("c"), jd.optString("lt", null), jd.optString("lm", null), jd.optString("lb", null));
				}
			}
		}
		// When the key is absent, the field keeps its initializer font, so a graph saved with a
		// null labelFont comes back with the default font, not null.
		if(json.has("labelFont"))
			labelFont = new ZLFont(json.getJSONObject("labelFont"));
		showLabelsVertically_Top = json.getBoolean("showLabelsVertically_Top");
		showLabelsVertically_Mid = json.getBoolean("showLabelsVertically_Mid");
		showLabelsVertically_Bottom = json.getBoolean("showLabelsVertically_Bottom");
	}
	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("type", "BarGraph");
		ret.put("orient", orientation);
		ret.put("drawBarOutline", drawBarOutline);
		if(seriesColors.size() > 0) {
			JSONObject map = new JSONObject();
			ret.put("seriesColors", map);
			// num counts written entries, so the keys are always consecutive whatever the series
			// indices are. For example, overrides for series 3 and 7 become p0 and p1 with num 2,
			// in HashMap iteration order.
			int num = 0;
			Iterator<Integer> itr = seriesColors.keySet().iterator();
			while(itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = seriesColors.get(i);
				JSONObject o = new JSONObject();
				o.put("i",i.intValue());
				o.put("c",c.toJSON());
				map.put("p" + num, o);
				++num;
			}
			map.put("num",num);
		}
		if(itemMargin >= 0)
			ret.put("itemMargin", itemMargin);
		if(categoryMargin >= 0)
			ret.put("categoryMargin", categoryMargin);
		// An empty list writes no dataset1 key; reading then skips the block and also ends with an
		// empty list.
		if(dataset1 != null && dataset1.size() > 0) {
			JSONObject ds1 = new JSONObject();
			ret.put("dataset1", ds1);
			ds1.put("num",dataset1.size());
			for(int i = 0 ; i < dataset1.size() ; ++i) {
				Data1 d = dataset1.get(i);
				JSONObject jd = new JSONObject();
				ds1.put("d"+i,jd);
				jd.put("d", d.d);
				jd.put("r", d.rowKey);
				jd.put("c", d.columnKey);
				// org.json's put with a null value removes the key, so labels that are absent are
				// simply left out and come back as null through optString.
				jd.put("lt", d.itemLabelTop);
				jd.put("lm", d.itemLabelMid);
				jd.put("lb", d.itemLabelBottom);
			}
		}
		if(labelFont != null)
			ret.put("labelFont",labelFont.toJSON());
		ret.put("showLabelsVertically_Top", showLabelsVertically_Top);
		ret.put("showLabelsVertically_Mid", showLabelsVertically_Mid);
		ret.put("showLabelsVertically_Bottom", showLabelsVertically_Bottom);
		return ret;
	}

	// Java dataset

	/** Data1 defines an entry */
	protected class Data1 {
		/**
		 * One stored entry: the first argument is handed to the chart dataset as the bar value,
		 * and the three optional strings are the annotation labels for the bottom, middle and top
		 * of that bar.
		 */
		public Data1(double d, String rowKey, String columnKey, String itemLabelTop, String itemLabelMid, String itemLabelBottom) {
			this.d = d;
			this.rowKey = rowKey;
			this.columnKey = columnKey;
			this.itemLabelTop = itemLabelTop;
			this.itemLabelMid = itemLabelMid;
			this.itemLabelBottom = itemLabelBottom;
		}
		double d;
		String rowKey;
		String columnKey;
		String itemLabelTop;
		String itemLabelMid;
		String itemLabelBottom;
	}
	/**
	 * Insertion order is kept: it sets the d0, d1… keys in JSON and the order in which annotation
	 * labels are painted.
	 */
	protected List<Data1> dataset1 = new ArrayList<>();
	
	/**
	 * adds a value to to dataset
	 * @param d value
	 * @param rowKey row key
	 * @param columnKey column key
	 * @param itemLabelTop value to be show at the top of the bar (can be null)
	 * @param itemLabelMid value to be show in the middle of the bar (can be null)
	 * @param itemLabelBottom value to be show at the bottom of the bar (can be null)
	 */
	public void addValue(double d, String rowKey, String columnKey, String itemLabelTop, String itemLabelMid, String itemLabelBottom) {
		// Stored exactly as given, with no checks. A repeated row/column pair becomes two entries:
		// DefaultCategoryDataset keeps only the later value for the bar, but Annotation draws the
		// labels of both entries.
		dataset1.add(new Data1(d,rowKey,columnKey,itemLabelTop,itemLabelMid,itemLabelBottom));
	}
	protected DefaultCategoryDataset getData1() {
		// A new dataset is built on each call. rowKey becomes the series and columnKey the
		// category, in list order.
		DefaultCategoryDataset ret = new DefaultCategoryDataset();
		for(int i = 0 ; i < dataset1.size() ; ++i) {
			Data1 d = dataset1.get(i);
			ret.addValue(d.d, d.rowKey, d.columnKey);
		}
		return ret;
	}
	public void setSeriesColor(int pos, ZLColor c) {
		// Passing null removes the override, so for indices 0 to 9 the default palette colour
		// applies again on the next build.
		if(c == null)
			seriesColors.remove(Util.primToObj(pos));
		else
			seriesColors.put(Util.primToObj(pos), c);
	}
	public ZLFont getLabelFont() {
		return labelFont;
	}
	public void setLabelFont(ZLFont labelFont) {
		this.labelFont = labelFont;
	}
	public boolean isShowLabelsVertically_Top() {
		return showLabelsVertically_Top;
	}
	public void setShowLabelsVertically_Top(boolean showLabelsVertically_Top) {
		this.showLabelsVertically_Top = showLabelsVertically_Top;
	}
	public boolean isShowLabelsVertically_Mid() {
		return showLabelsVertically_Mid;
	}
	public void setShowLabelsVertically_Mid(boolean showLabelsVertically_Mid) {
		this.showLabelsVertically_Mid = showLabelsVertically_Mid;
	}
	public boolean isShowLabelsVertically_Bottom() {
		return showLabelsVertically_Bottom;
	}
	public void setShowLabelsVertically_Bottom(boolean showLabelsVertically_Bottom) {
		this.showLabelsVertically_Bottom = showLabelsVertically_Bottom;
	}
	public double getCategoryMargin() {
		return categoryMargin;
	}
	public void setCategoryMargin(double categoryMargin) {
		this.categoryMargin = categoryMargin;
	}
	/**
	 * An annotation that will be drawn over a bar plot to show the data value labels.
	 */
	protected class Annotation extends CategoryTextAnnotation {

		/**
		 * The base text, category and value stay empty because draw ignores them and takes
		 * everything from dataset1.
		 */
		public Annotation() {
			super("","",0.0);
		}
		
		public static final int LOC_BOTTOM = 0;
		public static final int LOC_MIDDLE = 1;
		public static final int LOC_TOP = 2;
		
		/**
		 * For each entry, draws the non-blank labels in the order bottom, middle, top, so where
		 * labels overlap, top is painted last.
		 */
		public void draw(Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea, CategoryAxis domainAxis, ValueAxis rangeAxis) {
			for(int i = 0 ; i < dataset1.size() ; ++i) {
				Data1 d = dataset1.get(i);
				if(!StringUtils.isBlank(d.itemLabelBottom))
					draw(g2,plot,dataArea,domainAxis,rangeAxis,d.columnKey,d.rowKey,d.itemLabelBottom,d.d,LOC_BOTTOM);
				if(!StringUtils.isBlank(d.itemLabelMid))
					draw(g2,plot,dataArea,domainAxis,rangeAxis,d.columnKey,d.rowKey,d.itemLabelMid,d.d,LOC_MIDDLE);
				if(!StringUtils.isBlank(d.itemLabelTop))
					draw(g2,plot,dataArea,domainAxis,rangeAxis,d.columnKey,d.rowKey,d.itemLabelTop,d.d,LOC_TOP);
			}
		}
		
		protected void draw(Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea, CategoryAxis domainAxis, ValueAxis rangeAxis,
				String cat, String series, String text, double value, int loc) {
	        CategoryDataset dataset = plot.getDataset();
	        float anchorX = 0.0f;
	        float anchorY = 0.0f;
	        PlotOrientation orientation = plot.getOrientation();
	        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);
	        RectangleEdge rangeEdge = Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), orientation);
	        // Uses the renderer's item margin so that getCategorySeriesMiddle puts the label on
	        // the same bar centre the renderer used. The field is used only when the renderer is
	        // not a BarRenderer.
	        double margin = plot.getRenderer() instanceof BarRenderer ? ((BarRenderer) plot.getRenderer()).getItemMargin() : itemMargin;
	        g2.setFont(getFont());
	        g2.setPaint(getPaint());
	        if (orientation == PlotOrientation.HORIZONTAL) {
	            // In horizontal orientation the categories run down the y axis, so the series
	            // middle gives y and the value gives x.
	            anchorY = (float) domainAxis.getCategorySeriesMiddle(cat, series, 
	                    dataset, margin, dataArea, domainEdge);
	            anchorX = (float) rangeAxis.valueToJava2D(10000, dataArea,
	                    rangeEdge);
	            // With the default centre text anchor, the bottom label is centred half its width
	            // plus 3 pixels right of the zero line. Text 40 pixels wide is centred 23 pixels
	            // right, filling 3 to 43 pixels. The division is integer, so a width of 41 also
	            // gives 20.
	            if(loc == LOC_BOTTOM) {
		            anchorX = (float) rangeAxis.valueToJava2D(0.0, dataArea,
		                    rangeEdge) + (g2.getFontMetrics().stringWidth(text) / 2 + 3);
	            }
	            else if(loc == LOC_MIDDLE)
		            anchorX = (float) rangeAxis.valueToJava2D(value / 2.0, dataArea,
		                    rangeEdge) - g2.getFontMetrics().stringWidth(text) / 8;
	            else
		            anchorX = (float) rangeAxis.valueToJava2D(value, dataArea,
		                    rangeEdge) + g2.getFontMetrics().stringWidth(text) / 2 + 3;
	        }
	        else if (orientation == PlotOrientation.VERTICAL) {
	            // In vertical orientation the series middle gives x. Java2D y grows downward, so
	            // subtracting half the font height lifts the bottom and top labels. With a
	            // 12-pixel font, a top label on a positive bar is centred 6 pixels above the bar
	            // end.
	            anchorX = (float) domainAxis.getCategorySeriesMiddle(cat, series, 
	                    dataset, margin, dataArea, domainEdge);
	            if(loc == LOC_BOTTOM)
		            anchorY = (float) rangeAxis.valueToJava2D(0.0, dataArea,
		                    rangeEdge) - g2.getFontMetrics().getHeight() / 2;
	            else if(loc == LOC_MIDDLE)
		            anchorY = (float) rangeAxis.valueToJava2D(value / 2.0, dataArea,
		                    rangeEdge);
	            else
		            anchorY = (float) rangeAxis.valueToJava2D(value, dataArea,
		                    rangeEdge) - g2.getFontMetrics().getHeight() / 2;
	        }
	        // The annotation's own rotation angle applies unless the flag for this label's
	        // position asks for the fixed -π/2 angle.
	        double angle = getRotationAngle();
	        if(loc == LOC_BOTTOM && showLabelsVertically_Bottom)
	        	angle = -Math.PI/2;
	        else if(loc == LOC_MIDDLE && showLabelsVertically_Mid)
	        	angle = -Math.PI/2;
	        else if(loc == LOC_TOP && showLabelsVertically_Top)
	        	angle = -Math.PI/2;
	        TextUtilities.drawRotatedString(text, g2, anchorX, anchorY, getTextAnchor(), angle, getRotationAnchor());
	    }
		
	}
	/**
	 * creates a JFreeChart bar chart
	 * @param categoryAxisLabel the label of the category axis
	 * @param valueAxisLabel the label of the value axis
	 * @return a bar chart
	 */
	public JFreeChart createBarChart(String categoryAxisLabel, String valueAxisLabel) {

        // Only ORIENTATION_VERTICAL gives a vertical plot; every other value gives a horizontal
        // one.
        PlotOrientation orientation = getOrientation() == ORIENTATION_VERTICAL ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
        CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
        switch(categoryLabelPosition) {
        	case CATEGORY_LABEL_POSITION_UP_90 : 
        		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        		break;
        	case CATEGORY_LABEL_POSITION_DOWN_90: 
        		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
        		break;
        	case CATEGORY_LABEL_POSITION_UP_45: 
        		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        		break;
        	case CATEGORY_LABEL_POSITION_DOWN_45: 
        		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
        		break;
        }
        ValueAxis valueAxis = new NumberAxis(valueAxisLabel);

        DefaultCategoryDataset dataset = getData1();

        BarRenderer renderer = null;
        // With one row there is only series 0. Indexing paint by column instead gives each bar its
        // own colour: three columns use the paints of series 0, 1 and 2.
        if(dataset.getRowCount() > 1) { 
        	//with several rows the colours are assigned per series
            renderer = new BarRenderer();
        } else {
        	//with a single row each column gets its own series colour
            renderer = new BarRenderer() {
                public Paint getItemPaint(int row, int column) { 
                    return lookupSeriesPaint(column); 
                }
            };
        }

        // These positions place the renderer's own item labels, not the annotation labels drawn by
        // Annotation.
        if(orientation == PlotOrientation.HORIZONTAL) {
        	//we put the item labels on the right hand side of the bar in horizontal orientation
            ItemLabelPosition position1 = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT);
            renderer.setBasePositiveItemLabelPosition(position1);
            ItemLabelPosition position2 = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT);
            renderer.setBaseNegativeItemLabelPosition(position2);
        } else if(orientation == PlotOrientation.VERTICAL) {
        	//we put the item labels on the top of the bar in vertical orientation
            ItemLabelPosition position1 = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
            renderer.setBasePositiveItemLabelPosition(position1);
            ItemLabelPosition position2 = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
            renderer.setBaseNegativeItemLabelPosition(position2);
        }

        if(!isShowXAxis())
           categoryAxis.setVisible(false);
        if(!isShowYAxis())
           valueAxis.setVisible(false);
        
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        JFreeChart chart = new JFreeChart(getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend());
	    // Everything configured after this line comes after the theme, so these settings take
	    // precedence over any the theme sets on the same properties.
	    ChartFactory.getChartTheme().apply(chart);
	    
	    // Defaults go in first; the loop below then replaces any index that also has an override.
	    Iterator<Integer> itr = defSeriesColors.keySet().iterator();
	    while(itr.hasNext()) {
	    	Integer i = itr.next();
	    	ZLColor c = defSeriesColors.get(i);
	    	renderer.setSeriesPaint(i, c.getAWTColor());
	    }

        itr = this.seriesColors.keySet().iterator();
	    while(itr.hasNext()) {
	    	Integer i = itr.next();
	    	ZLColor c = seriesColors.get(i);
	    	renderer.setSeriesPaint(i, c.getAWTColor());
	    }
        renderer.setDrawBarOutline(drawBarOutline);
        renderer.setShadowVisible(false);
        // A negative margin keeps the renderer's default margin.
        if(itemMargin >= 0.0)
        	renderer.setItemMargin(itemMargin);
        if(labelFont != null) {
            // The same font and paint are given to the annotation below, so renderer labels and
            // annotation labels match.
            renderer.setBaseItemLabelFont(labelFont.getFont(1.1));
            renderer.setBaseItemLabelPaint(labelFont.getColor().getAWTColor());
        }
        categoryAxis.setCategoryMargin(categoryMargin);
        // A single annotation draws every text label in dataset1; it has no category or value of
        // its own.
        Annotation annot = new Annotation();
        if(labelFont != null) {
            annot.setFont(labelFont.getFont(1.1));
            annot.setPaint(labelFont.getColor().getAWTColor());
        }
        plot.addAnnotation(annot);
        return chart;
    }
	@Override
	public JFreeChart getChart() {
		// Builds the chart with the configured axis labels, then lets the base class's decorate
		// finish it.
		JFreeChart chart = createBarChart(getAxisLabelX(),getAxisLabelY());
		decorate(chart);
		return chart;
	}

}
