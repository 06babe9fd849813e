package zeyt.layout.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.json.JSONObject;

/**
 * Base of the graphs a ZLChart carries: title, axis labels and the legend and axis flags, which
 * toJSON(JSONObject) writes and the JSON constructor reads back. Subclasses add their data and
 * build the chart in getChart.
 */
public abstract class Graph {

	protected String title = null;
	protected String axisLabelX = null;
	protected String axisLabelY = null;
	protected boolean showLegend = true;
	protected boolean showXAxis = true;
	protected boolean showYAxis = true;
	protected int categoryLabelPosition = 0;

	public Graph() {
	}

	/** Reads the common keys; each is optional and keeps its default when absent. */
	public Graph(JSONObject json) {
		title = json.optString("title", null);
		axisLabelX = json.optString("axisLabelX", null);
		axisLabelY = json.optString("axisLabelY", null);
		showLegend = json.optBoolean("showLegend", showLegend);
		showXAxis = json.optBoolean("showXAxis", showXAxis);
		showYAxis = json.optBoolean("showYAxis", showYAxis);
	}

	/** Writes the common keys into ret. */
	protected void toJSON(JSONObject ret) {
		if (title != null)
			ret.put("title", title);
		if (axisLabelX != null)
			ret.put("axisLabelX", axisLabelX);
		if (axisLabelY != null)
			ret.put("axisLabelY", axisLabelY);
		ret.put("showLegend", showLegend);
		ret.put("showXAxis", showXAxis);
		ret.put("showYAxis", showYAxis);
	}

	public abstract JSONObject toJSON();

	public abstract JFreeChart getChart();

	/** Applies the graph-level settings to a finished chart: a white, antialiased background. */
	protected void decorate(JFreeChart chart) {
		chart.setBackgroundPaint(Color.WHITE);
		chart.setAntiAlias(true);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAxisLabelX() {
		return axisLabelX;
	}

	public void setAxisLabelX(String axisLabelX) {
		this.axisLabelX = axisLabelX;
	}

	public String getAxisLabelY() {
		return axisLabelY;
	}

	public void setAxisLabelY(String axisLabelY) {
		this.axisLabelY = axisLabelY;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean isShowXAxis() {
		return showXAxis;
	}

	public void setShowXAxis(boolean showXAxis) {
		this.showXAxis = showXAxis;
	}

	public boolean isShowYAxis() {
		return showYAxis;
	}

	public void setShowYAxis(boolean showYAxis) {
		this.showYAxis = showYAxis;
	}

	public int getCategoryLabelPosition() {
		return categoryLabelPosition;
	}

	public void setCategoryLabelPosition(int categoryLabelPosition) {
		this.categoryLabelPosition = categoryLabelPosition;
	}
}
