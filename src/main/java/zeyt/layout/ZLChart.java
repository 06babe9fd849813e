/*
 * Box that can carry a bar, pie or line graph. The graph is serialised as a nested "graph" object,
 * and its "type" string decides which graph class is built when the JSON is read back.
 */
package zeyt.layout;

import org.json.JSONObject;

import zeyt.layout.chart.BarGraph;
import zeyt.layout.chart.Graph;
import zeyt.layout.chart.LineGraph;
import zeyt.layout.chart.PieGraph;
import zeyt.util.Util;

public class ZLChart extends ZLBox {
	
	public ZLChart(ZLPage p, ZLPageElement parentElement, double w, double h) {
		super(p, parentElement, w, h);
	}
	
	public ZLChart(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		// toJSON omits the graph when none is set
		JSONObject g = obj.optJSONObject("graph");
		if (g == null)
			return;
		// getString throws if "type" is absent; a type matching none of the three names leaves
		// myGraph null.
		if (Util.equals(g.getString("type"), "BarGraph"))
			myGraph = new BarGraph(g);
		else if (Util.equals(g.getString("type"), "PieGraph"))
			myGraph = new PieGraph(g);
		else if (Util.equals(g.getString("type"), "LineGraph"))
			myGraph = new LineGraph(g);
	}

	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		// toJSON(ret) writes only the box keys, so the zlType set next is ZLChart and not ZLBox.
		super.toJSON(ret);
		ret.put("zlType", "ZLChart");
		if (myGraph == null)
			return ret;
		ret.put("graph", myGraph.toJSON());
		return ret;
	}

	/**
	 * Stays null until setGraph is called or the JSON holds a known graph type; toJSON then writes
	 * no graph key.
	 */
	protected Graph myGraph = null;

	public void setGraph(Graph cd) {
		myGraph = cd;
	}

	public Graph getGraph() {
		return myGraph;
	}

}
