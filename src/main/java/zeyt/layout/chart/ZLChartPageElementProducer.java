/*
 * Holds a fixed width, height and Graph, and on each getPageElements call creates a ZLChart of
 * that size on the given page and parent, placed at the given offset and showing the current
 * graph.
 */
package zeyt.layout.chart;

import zeyt.layout.ZLChart;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLPageElement;
import zeyt.layout.ZLPageElementProducer;

public class ZLChartPageElementProducer implements ZLPageElementProducer{

    protected double width = 0.0;
    protected double height = 0.0;
    
    public ZLChartPageElementProducer( double w,double h, Graph g ) {
        width = w;
        height = h;
        myGraph = g;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    protected Graph myGraph = null;
    
    public void setGraph( Graph graph ){
        myGraph = graph;
    }

    public Graph getGraph() {
        return myGraph;
    }
    
    
    /**
     * Returns nothing: the new ZLChart is built from the page and parent passed in, and the graph
     * set here is shared by reference, not copied.
     */
    public void getPageElements( ZLPage p, ZLPageElement parent, double left, double top ) {
        ZLChart chart = new ZLChart( p, parent, width, height );
        chart.setPosition( left, top );
        chart.setGraph( myGraph );
    }

}
