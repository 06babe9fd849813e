/*
 * Builds a JFreeChart pie chart from a list of value/key pairs and restores or saves its settings
 * as JSON. The JSON constructor and toJSON use the same keys, so a saved graph can be rebuilt from
 * its output. Values added with addValue are kept in order and turned into a DefaultPieDataset
 * only when createChart runs. createChart then applies the label, 3D, outline and colour settings
 * to the plot. getChart wraps createChart and passes the result to the inherited decorate step.
 */
package zeyt.layout.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.layout.ZLFont;
import zeyt.util.Util;

public class PieGraph extends Graph{

    /**
     * Only LABEL_TYPE_NONE and LABEL_TYPE_NEXT_TO_GRAPH are tested in createChart; every other
     * value, including LABEL_TYPE_ON_GRAPH, gets simple labels.
     */
    public static final int LABEL_TYPE_NONE = 0;
    public static final int LABEL_TYPE_ON_GRAPH = 1;
    public static final int LABEL_TYPE_NEXT_TO_GRAPH= 2;
    
    /**
     * Per-section colour overrides keyed by the section's position in the dataset; a position with
     * no override falls back to defSeriesColors, which holds ten entries for positions 0 to 9.
     */
    protected Map<Integer, ZLColor> seriesColors = new HashMap<>();
    protected Map<Integer, ZLColor> defSeriesColors = new HashMap<>();

    protected boolean bDrawOutline = true;

    protected boolean b3D = true;
    protected boolean bShowCategoryOnLabel = false;
    protected int labelType = LABEL_TYPE_NEXT_TO_GRAPH;
    /**
     * A null font is allowed: createChart then leaves the plot's label font alone and toJSON omits
     * the key.
     */
    protected ZLFont labelFont = new ZLFont( 10.0, ZLColor.BLACK, 2, false, false );

    public PieGraph() {
        super();
        initDefColors();
    }

    private void initDefColors() {
        defSeriesColors.put( Util.primToObj( 0 ), new ZLColor( 82, 195, 222 ) );
        defSeriesColors.put( Util.primToObj( 1 ), new ZLColor( 247, 138, 57 ) );
        defSeriesColors.put( Util.primToObj( 2 ), new ZLColor( 57, 113, 181 ) );
        defSeriesColors.put( Util.primToObj( 3 ), new ZLColor( 173, 52, 49 ) );
        defSeriesColors.put( Util.primToObj( 4 ), new ZLColor( 140, 174, 66 ) );
        defSeriesColors.put( Util.primToObj( 5 ), new ZLColor( 115, 81, 148 ) );
        defSeriesColors.put( Util.primToObj( 6 ), new ZLColor( 148, 170, 206 ) );
        defSeriesColors.put( Util.primToObj( 7 ), new ZLColor( 214, 146, 148 ) );
        defSeriesColors.put( Util.primToObj( 8 ), new ZLColor( 189, 207, 148 ) );
        defSeriesColors.put( Util.primToObj( 9 ), new ZLColor( 173, 154, 189 ) );
    }
    
    /**
     * drawOutline, b3D, showCategoryOnLabel and labelType are read with getBoolean/getInt, so a
     * JSON object missing any of them makes org.json throw a JSONException. seriesColors,
     * labelFont and dataset1 are optional.
     */
    public PieGraph(JSONObject json){
        super( json );
        
        initDefColors();
        
        this.bDrawOutline = json.getBoolean( "drawOutline" );

        // Expected shape: {"num":2,"p0":{"i":3,"c":{...}},"p1":{...}}, where "i" is the section
        // position and "c" a serialized ZLColor.
        if ( json.has(  "seriesColors" ) ){
            JSONObject m = json.getJSONObject( "seriesColors" );
            int num = m.getInt( "num" );
            for(int i=0;i<num;i++){
                JSONObject o = m.getJSONObject( "p" + i );
                int key = o.getInt( "i" );
                ZLColor c = new ZLColor( o.getJSONObject("c")  );
                seriesColors.put( Util.primToObj( key ), c );
            }
        }

        this.b3D = json.getBoolean( "b3D" );
        this.bShowCategoryOnLabel = json.getBoolean( "showCategoryOnLabel" );
        this.labelType = json.getInt( "labelType" );
        if ( json.has( "labelFont" ) ){
            this.labelFont = new ZLFont( json.getJSONObject("labelFont") );
        }

        // Entries "d0" to "d(num-1)" are added in index order, each with "d" as the value and "k"
        // as the key, so section order survives a round trip.
        if ( json.has( "dataset1" ) ){
            JSONObject ds1 = json.getJSONObject( "dataset1" );
            int num = ds1.getInt("num");
            for (int i = 0; i < num; i++) {
                JSONObject jd = ds1.getJSONObject( "d" + i );
                this.addValue( jd.getDouble( "d" ), jd.getString("k") );
            }
        }

    }

    public JSONObject toJSON(){
        JSONObject ret = new JSONObject();
        
        // The superclass writes its own fields into ret first; the keys below are then added
        // beside them.
        super.toJSON( ret );
        
        ret.put( "type", "PieGraph" );
        ret.put( "drawOutline", bDrawOutline );
        
        // num counts the entries actually written. The "p" indices follow HashMap iteration order
        // and need not match the section position, which is why each entry carries its own "i".
        if ( seriesColors.size() > 0 ){
            JSONObject m = new JSONObject();
            ret.put( "seriesColors", m );
            int num = 0;
            for (Iterator<Integer> itr = seriesColors.keySet().iterator(); itr.hasNext();) {
                Integer i = itr.next();
                ZLColor c = seriesColors.get( i );
                JSONObject o = new JSONObject();
                o.put( "i", i.intValue() );
                o.put( "c", c.toJSON() );
                m.put( "p" + num, o );
                num++;
            }
            m.put( "num", num );
        }
        
        ret.put( "b3D", b3D );
        ret.put( "showCategoryOnLabel", bShowCategoryOnLabel );
        ret.put( "labelType", labelType );
        if ( labelFont != null ){
            ret.put( "labelFont", labelFont.toJSON() );
        }
        
        // An empty dataset writes no "dataset1" key, and the JSON constructor then adds nothing.
        if ( dataset1 != null && dataset1.size() > 0 ){
            JSONObject ds1 = new JSONObject();
            ret.put( "dataset1", ds1 );
            
            ds1.put( "num", dataset1.size() );
            for (int i = 0; i < dataset1.size(); i++) {
                Data1 d = dataset1.get( i );
                JSONObject jd = new JSONObject();
                ds1.put( "d" + i, jd );
                jd.put( "d", d.value );
                jd.put( "k", d.key );
            }
        }
        
        return ret;
    }

    
    public boolean is3D() {
        return b3D;
    }

    public void set3D( boolean b3d ) {
        this.b3D = b3d;
    }

    public boolean isShowCategoryOnLabel() {
        return bShowCategoryOnLabel;
    }

    public void setShowCategoryOnLabel( boolean showCategoryOnLabel ) {
        this.bShowCategoryOnLabel = showCategoryOnLabel;
    }

    public int getLabelType() {
        return labelType;
    }

    public void setLabelType( int labelType ) {
        this.labelType = labelType;
    }

    public ZLFont getLabelFont() {
        return labelFont;
    }

    public void setLabelFont( ZLFont labelFont ) {
        this.labelFont = labelFont;
    }

    public boolean isDrawOutline() {
        return bDrawOutline;
    }

    public void setDrawOutline( boolean drawOutline ) {
        this.bDrawOutline = drawOutline;
    }

    /**
     * Passing null removes the override, so populateColors goes back to the default colour for
     * that position.
     */
    public void setSeriesColor( int pos, ZLColor c ) {
        if ( c == null ){
            this.seriesColors.remove( Util.primToObj( pos ) );
        }
        else{
            this.seriesColors.put( Util.primToObj( pos ), c );
        }
    }

    /**
     * For each dataset item i, takes the override at i, else the default at i. With eleven
     * sections and no overrides, section 10 has neither and keeps the paint JFreeChart chose.
     */
    protected void populateColors(  PiePlot plot ) {
        for (int i = 0; i < plot.getDataset().getItemCount(); i++) {
            ZLColor color = seriesColors.get( Util.primToObj( i ) );
            if ( color == null ){
                color = defSeriesColors.get( Util.primToObj( i ) );
            }
            if ( color != null ){
                plot.setSectionPaint( plot.getDataset().getKey( i ), color.getAWTColor() );
            }
        }
    }



    /**
     * List order is the order the pie sections are created in.
     */
    protected List<Data1> dataset1 = new ArrayList<>();
    protected class Data1{
        protected double value;
        protected String key;
        
        public Data1( double value, String key ) {
            this.value = value;
            this.key = key;
        }
    }
    
    public void addValue( double value, String key ) {
        this.dataset1.add( new Data1( value, key ) );
    }
    
    /**
     * Builds a fresh dataset on every call. DefaultPieDataset.setValue with a key already present
     * updates that section's value instead of adding a second one, so repeated keys collapse into
     * one section.
     */
    protected DefaultPieDataset getData1() {
        DefaultPieDataset ret = new DefaultPieDataset();
        for (int i = 0; i < dataset1.size(); i++) {
            Data1 d = dataset1.get( i );
            ret.setValue( d.key, d.value );
        }
        return ret;
    }
    
    /**
     * Builds the chart with the legend flag from the superclass and tooltips and URLs turned off.
     */
    public JFreeChart createChart() {
        JFreeChart chart = null;
        if ( b3D ){
            chart = ChartFactory.createPieChart3D( getTitle(), getData1(), isShowLegend(), false, false );
        }
        else{
            chart = ChartFactory.createPieChart( getTitle(), getData1(), isShowLegend(), false, false );
        }

        PiePlot plot = (PiePlot) chart.getPlot();
        if ( bShowCategoryOnLabel ){
            // In StandardPieSectionLabelGenerator, {0} is the section key and {2} its percentage;
            // for example, key "A" at a quarter of the total shows as "A (25%)".
            plot.setLabelGenerator( new StandardPieSectionLabelGenerator( "{0} ({2})" ) );
        }
        else{
            plot.setLabelGenerator( new StandardPieSectionLabelGenerator( "{2}" ) );
        }
        if ( b3D ){
            // Half-transparent sections are used only for the 3D variant.
            plot.setForegroundAlpha( 0.5f );
        }
        
        populateColors( plot );
        plot.setSectionOutlinesVisible( bDrawOutline );
        
        // Clearing shadow, background and outline paints leaves each label as bare text.
        plot.setLabelShadowPaint( null );
        plot.setLabelBackgroundPaint( null );
        plot.setLabelOutlinePaint( null );
        if ( labelFont != null ){
            plot.setLabelFont( labelFont.getFont( 1.1 ) );
        }

        // This runs after the generator was set above, so LABEL_TYPE_NONE removes labels whatever
        // showCategoryOnLabel says.
        if ( labelType == LABEL_TYPE_NONE ){
            plot.setLabelGenerator( null );
        }
        else{
            if ( labelType == LABEL_TYPE_NEXT_TO_GRAPH ){
                plot.setSimpleLabels( false );
            }
            else{
                plot.setSimpleLabels( true );
            }
        }
        
        return chart;
    }

    /**
     * The decorate step sees the chart only after all the pie-specific settings are applied.
     */
    public JFreeChart getChart() {
        JFreeChart chart = createChart();
        decorate( chart );
        return chart;
    }

}
